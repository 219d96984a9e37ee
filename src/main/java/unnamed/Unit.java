package unnamed;

/**
 * Base class for world entities.
 */
public abstract class Unit extends GameObject {

	public int health;
	/** Full health of a PursuitUnit's kind, from its stage-table row. */
	public int maxHealth;
	/**
	 * Starts at 0x1 in the constructor.
	 */
	public int frame;

	/**
	 * -1 in the constructor, read as "no target".
	 */
	public int state;
	
	public int step;

	public GameplayScene world;
	
	// Bounds stored by setBounds
	public int clipX, clipY, clipWidth, clipHeight;
	
	public static final Matrix helper = new Matrix();

	public static final int[] tempIndices = new int[3];
	public static final int[] tempPair = new int[2];

	/**
	 * Passes -1 as the first GameObject argument; every counter starts from a fixed value so a new
	 * unit has no pending work and no target.
	 */
	public Unit(GameplayScene world, int x, int y, int z, int heading, int triggerId, int pathId) {
		super(-1, x, y, z, heading, triggerId, pathId);

		this.world = world;

		this.health = 0;
		this.frame = 0x1;
		this.state = -1;
		this.step = 0;
	}

	/**
	 * Drops the world reference; world-based methods such as updateTile or hasLineOfSight will
	 * throw NullPointerException after this.
	 */
	public void release() {
		this.world = null;
	}

	public void reset() {
		super.reset();
	}

	public final boolean isBlocked() {
		return super.shape.isKindOf(64);
	}

	public final boolean isHostile() {
		return super.shape.isKindOf(4);
	}
	
	public final boolean isSpawner() {
		return super.shape.isKindOf(3);
	}

	public final boolean isMountedGun() {
		return super.shape.isKindOf(27);
	}

	public final boolean isTank() {
		return super.shape.isKindOf(39);
	}

	public final void updateTile() {
		this.cellIndex = world.grid.tileAt(posX, posY, posZ);
	}

	public void onContact(int damage, int kind, Unit source) {
	}

	/**
	 * A unit counts as dead once health has dropped to zero or below.
	 */
	public boolean isDead() {
		return health <= 0;
	}

	public boolean isDying() {
		return false;
	}

	public boolean canTakeCover() {
		return true;
	}

	public boolean isFlinching() {
		return false;
	}

	public boolean isTargetable() {
		return true;
	}
	
	public final void setBounds(int x, int z, int width, int depth) {
		this.clipX = x;
		this.clipY = z;
		this.clipWidth = width;
		this.clipHeight = depth;
	}

	public int getX() {
		return posX;
	}

	public int getY() {
		return posY;
	}

	public int getZ() {
		return posZ;
	}
	
	/**
	 * Offsets coord by a random amount in [-range, range]. A range of 0 or less is added
	 * unchanged, so jitter(100, 0) is 100 and jitter(100, -3) is 97.
	 */
	public final int jitter(int coord, int range) {
		if (range > 0) {
			range = world.owner.randomInt(-range, range);
		}

		return coord + range;
	}
	
	/**
	 * Tests the X/Z plane only; the height coordinate posY is ignored.
	 */
	public final boolean hasLineOfSight(Unit target) {
		return world.grid.lineClear(
			posX, posZ, target.posX, target.posZ, 512);
	}
	
	public static final boolean isKnockbackKind(int damageKind) {
		final int GRENADE_BLAST = 0x02;
		final int AIRSTRIKE_BLAST = 0x03;
		final int BARREL_BLAST = 0x05;

		return (damageKind == GRENADE_BLAST || damageKind == AIRSTRIKE_BLAST ||
				damageKind == BARREL_BLAST);
	}
	
	/**
	 * Units that cannot walk may only move when shape.kind is 0 (the player) and it is guarding
	 * (walking, state 1); the cast needs such units to implement Pathed.
	 */
	public final boolean takesCoverFrom(int x, int y) {
		if (!canTakeCover()) {
			if (super.shape.kind != 0) {
				return false;
			} else if (!((Pathed) this).isWalking()) {
				return false;
			}
		}
		
		return isCoveredFrom(x, y);
	}
	
	/**
	 * Passes x and y as the trace start and the unit's own posX and posZ as the cell to test.
	 */
	public final boolean isCoveredFrom(int x, int y) {
		return hasCoverAt(x, y, posX, posZ);
	}
	
	/**
	 * The cell checked is the one holding (x, y); fromX and fromY are only handed to traceCell.
	 */
	public final boolean hasCoverAt(int fromX, int fromY, int x, int y) {
		TileMap level = world.grid;
		int tx = level.toColumn(x);
		int ty = level.toRow(y);
		
		// Flag 4 on the cell rules it out; otherwise trace and test the passage
		if ((level.flagsAt(tx, ty) & 4) == 0 && isInCover()) {
			int exitCell = level.traceCell(fromX, fromY, x, y, 2);
			int exitCol = level.columnOf(exitCell);
			int exitRow = level.rowOf(exitCell);
			
			return level.coverFaces(tx, ty, exitCol, exitRow);
		}

		return false;
	}
	
	/**
	 * True when coverDirAt finds a cover direction (anything but -1) for the unit's current X/Z cell.
	 */
	public final boolean isInCover() {
		TileMap level = world.grid;
		int tx = level.toColumn(posX);
		int ty = level.toRow(posZ);

		if (level.coverDirAt(tx, ty, 2) != -1) {
			return true;
		}

		return false;
	}
}

package unnamed;

/**
 * Base class for world entities.
 */
public abstract class Unit extends GameObject {

	public int pending;
	/** Full health of a PursuitUnit's kind, from its stage-table row. */
	public int maxPending;
	/**
	 * Starts at 0x1 in the constructor.
	 */
	public int frame;

	/**
	 * -1 in the constructor, read as "no target".
	 */
	public int targetIndex;
	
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
	public Unit(GameplayScene level, int depth, int x, int y, int z, int rx, int ry) {
		super(-1, depth, x, y, z, rx, ry);

		this.world = level;

		this.pending = 0;
		this.frame = 0x1;
		this.targetIndex = -1;
		this.step = 0;
	}

	/**
	 * Drops the world reference; world-based methods such as updateTile or hasLineOfSight will
	 * throw NullPointerException after this.
	 */
	public void release() {
		this.world = null;
	}

	public void deactivate() {
		super.deactivate();
	}

	public final boolean isBlocked() {
		return super.shape.hasFlag(64);
	}

	public final boolean isAirborne() {
		return super.shape.hasFlag(4);
	}
	
	public final boolean isOnGround() {
		return super.shape.hasFlag(3);
	}

	public final boolean isFrozen() {
		return super.shape.hasFlag(27);
	}

	public final boolean isStunned() {
		return super.shape.hasFlag(39);
	}

	public final void updateTile() {
		this.animIndex = world.grid.tileAt(posX, posY, posZ);
	}

	public void onContact(int collisionType, int direction, Unit other) {
	}

	/**
	 * A unit counts as active once pending has dropped to zero or below.
	 */
	public boolean isActive() {
		return pending <= 0;
	}

	public boolean canSwim() {
		return false;
	}

	public boolean canWalk() {
		return true;
	}

	public boolean canFly() {
		return false;
	}

	public boolean isTargetable() {
		return true;
	}
	
	public final void setBounds(int x, int y, int width, int height) {
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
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
	 * unchanged, so jitter(100, 0) is 100 and jitter(100, -3) is 97. The world must be a Screen,
	 * or the cast fails.
	 */
	public final int jitter(int coord, int range) {
		if (range > 0) {
			range = ((Screen) world).owner.randomInt(-range, range);
		}

		return coord + range;
	}
	
	/**
	 * Tests the X/Z plane only; the height coordinate posY is ignored.
	 */
	public final boolean hasLineOfSight(Unit target) {
		TileMap level = world.grid;

		return level.lineClear(
			posX, posZ, target.posX, target.posZ, 512);
	}
	
	public static final boolean isMovementCode(int actionCode) {
		final int ACTION_CODE_RUN = 0x02;
		final int ACTION_CODE_WALK = 0x03;
		final int ACTION_CODE_MOVE = 0x05;

		return (actionCode == ACTION_CODE_RUN || actionCode == ACTION_CODE_WALK ||
				actionCode == ACTION_CODE_MOVE);
	}
	
	/**
	 * Units that cannot walk may only move when shape.kind is 0 (the player) and it is guarding
	 * (walking, state 1); the cast needs such units to implement Pathed.
	 */
	public final boolean canMoveTo(int x, int y) {
		if (!canWalk()) {
			if (super.shape.kind != 0) {
				return false;
			} else if (!((Pathed) this).isGuarding()) {
				return false;
			}
		}
		
		return canPlaceAt(x, y);
	}
	
	/**
	 * Passes x and y as the trace start and the unit's own posX and posZ as the cell to test.
	 */
	public final boolean canPlaceAt(int x, int y) {
		return isReachable(x, y, posX, posZ);
	}
	
	/**
	 * The cell checked is the one holding (x, y); fromX and toX are only handed to traceCell.
	 */
	public final boolean isReachable(int fromX, int toX, int x, int y) {
		TileMap level = world.grid;
		int tx = level.toColumn(x);
		int ty = level.toRow(y);
		
		// Flag 4 on the cell rules it out; otherwise trace and test the passage
		if ((level.flagsAt(tx, ty) & 4) == 0 && hasTile()) {
			int sticky = level.traceCell(fromX, toX, x, y, 2);
			int wrappedX = level.cellX(sticky);
			int wrappedY = level.cellY(sticky);
			
			return level.canPass(tx, ty, wrappedX, wrappedY);
		}

		return false;
	}
	
	/**
	 * True when findEdge finds an edge (anything but -1) for the unit's current X/Z cell.
	 */
	public final boolean hasTile() {
		TileMap level = world.grid;
		int tx = level.toColumn(posX);
		int ty = level.toRow(posZ);

		if (level.findEdge(tx, ty, 2) != -1) {
			return true;
		}

		return false;
	}
}

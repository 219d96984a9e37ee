package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game scene: loads the mission, holds its map, player, enemies, props and effects, ticks and
 * draws them, turns keys into the player's actions and ends the mission.
 */
public final class GameplayScene extends Screen {
   /**
    * Per mission: text ids of its name and description, then the resources of its map grid, map
    * header, map model container and map texture.
    */
   public static final short[][] missions = {
      {79, 85, 20, 21, 22, 38},
      {80, 86, 23, 24, 25, 39},
      {81, 87, 26, 27, 28, 40},
      {82, 88, 29, 30, 31, 38},
      {83, 89, 32, 33, 34, 39},
      {84, 90, 35, 36, 37, 40}
   };

   /** Top of the HUD band, in screen pixels. */
   public static int hudTop;

   // Key bits as GameCanvas.mapKeyCode gives them.
   private static final int KEYS_UP = 8192 | 4;
   private static final int KEYS_DOWN = 16384 | 256;
   private static final int KEYS_LEFT = 32768 | 16;
   private static final int KEYS_RIGHT = 65536 | 64;
   private static final int KEYS_FIRE = 4096 | 32;
   private static final int KEYS_SWITCH = 2 | 2048;
   private static final int KEYS_KICK = 8 | 1024;
   /** The soft-key command that opens the pause menu (its label is text 21). */
   private static final int COMMAND_PAUSE = 11;
   /** Retry and back after a failed mission (labels "Retry" and "Back"). */
   private static final int COMMAND_RETRY = 2;
   private static final int COMMAND_BACK = 3;

   /** Item 5 can be used at the aim marker (Pathed draws the green or the red cursor). */
   public boolean markerUsable;

   public TileMap grid;
   public AnimationSet animSet;
   public Lookup sprites;
   public Pathed player;
   /** Enemies and allies. */
   public Vector units = new Vector();
   /** Props and projectiles. */
   public Vector props = new Vector();
   /** Effects (ParticleSystem). */
   public Vector effects = new Vector();
   public Unit aimMarker;
   public Unit focus;
   public Motion propMotion;
   public Motion unitMotion;
   public FrameCursor aimCursorAnim;
   public FrameCursor targetMarkerAnim;
   public BitmapFont hud;
   public ChaseSprite slowZone;
   public Unit pendingTarget;
   public int nearFoeCount;
   public int launchIndex = -1;
   public int lastDropKind;
   public int spawnCounter;
   public int hitsTaken;
   /** Damage the player has taken. */
   public int damageTaken;
   /** Damage the enemies have taken. */
   public int enemyDamage;

   public ModelData models;
   public MapLoader mapModel;
   private RotationNode camera;
   private final Matrix view = new Matrix();
   private final Counter skyColor = new Counter();
   private TexturePart effectSurface;
   private ChaseSprite overlay;
   /** The mission's camera intro: from its objective to the player. */
   private Timeline intro;
   private final int[] introValues = new int[6];
   private Vector activeUnits = new Vector();

   private int keys;
   private boolean aiming;
   private boolean fireLatched;
   private int camX;
   private int camY;
   private int camZ;
   /** 1 when the camera looks along +z, -1 when along -z (a mission starting to the south). */
   private int camFacing = 1;
   private int camPitch;
   private int camLift;
   /** A unit's aim view, for this frame: the point the camera looks at. */
   private boolean lookSet;
   private int lookX;
   private int lookZ;
   private int cue = -1;
   private int promptTimer;
   private int missionTime;
   private int kills;
   private int foesTotal;
   private int shotsFired;
   private int shotsHit;
   private int objectives;
   private int objectivesDone;
   /** 0 while playing, 1 complete, 2 failed. */
   public int result;
   private int resultTimer;

   public GameplayScene(GameCanvas owner, Lookup sprites, AnimationSet animSet) {
      super(owner);
      this.sprites = sprites;
      this.animSet = animSet;
   }

   // ============== Lifecycle ==============

   /**
    * Loads mission owner.unlockedMap through the overlay (object table and figures, map model,
    * map grid), places the player at the map's start and every object the map places.
    */
   public final void onEnter() {
      GameCanvas game = super.owner;
      game.loadAssets(1);
      short[] row = missions[game.unlockedMap];
      Overlay overlays = game.g_overlay;
      // The previous mission's overlays and pooled particles are cleared before this one loads.
      overlays.clearAll();
      ParticleSystem.clearPool();
      this.models = overlays.newModels(41, 42);
      this.mapModel = overlays.newMapModel(row[3], row[4], row[5]);
      this.grid = overlays.newMap(row[2], this.mapModel, this.models, this, 0);
      this.effectSurface = this.models.getFrame(0).node;
      this.hud = game.getFont(2);
      this.aimCursorAnim = new FrameCursor(this.sprites);
      this.aimCursorAnim.setSequence(0, true, true);
      this.targetMarkerAnim = new FrameCursor(this.sprites);
      this.targetMarkerAnim.setSequence(0, true, true);
      this.sprites.hudCursor.running = false;
      this.propMotion = this.animSet.getMotion(5);
      this.unitMotion = this.animSet.getMotion(6);
      this.propMotion.play(0, true, true);
      this.unitMotion.play(0, true, true);
      this.camera = new RotationNode();
      this.camera.setAngle(60.0F, 0.0F, 0.0F, 0.0F);
      this.skyColor.count = 0x405060;

      int heading = this.grid.startHeading;
      // Headings are degrees in 16.16, and 5898240 and 17694720 are 90 and 270 degrees. A start
      // heading strictly between them faces south, so the camera looks along -z.
      this.camFacing = heading > 5898240 && heading < 17694720 ? -1 : 1;
      this.player = new Pathed(this, this.grid.startX, this.grid.startY, this.grid.startZ, this.grid.startHeading, -1, -1);
      this.player.shape = this.grid.shapeFor(0);
      this.player.reset();
      this.aimMarker = new ChaseSprite(this, this.grid.startX, this.grid.startY, this.grid.startZ, 0, -1, -1);
      this.aimMarker.shape = this.grid.shapeFor(74);

      for (int i = 0; i < this.grid.objectCount; ++i) {
         int[] o = this.grid.objects[i];
         GameObject placed = place(this.grid.shapeFor(o[TileMap.OBJ_KIND]), o[TileMap.OBJ_X], o[TileMap.OBJ_Y], o[TileMap.OBJ_Z],
               o[TileMap.OBJ_HEADING], o[TileMap.OBJ_TRIGGER], o[TileMap.OBJ_PATH]);
         // Only hostile PursuitUnits count towards the foes total; the other placed objects do
         // not.
         if (placed != null && placed.shape.isKindOf(4) && placed instanceof PursuitUnit) {
            ++this.foesTotal;
         }
         if (placed != null && placed.shape.hasBit(8)) {
            ++this.objectives;
         }
         if (placed != null && placed.shape.isKindOf(61)) {
            // A placed pickup lies ready (state 0) with no timeout, until it is collected.
            ((ChaseSprite) placed).state = 0;
         }
      }
      // The order matters. The camera is first put behind the player, then startIntro moves it to
      // the objective when there is one, then followCamera builds the view before the first frame
      // is drawn.
      setCameraLocked();
      startIntro();
      followCamera();
      game.setMenuState(-1);
      game.setSoftKeys(COMMAND_PAUSE, 0);
      game.g_setDrawZone(0, 0, game.getWidth(), game.getHeight());
   }

   /**
    * The camera first shows the mission's objective (a bit-8 objective or the wave spawner), holds
    * on it, then pans back to the player.
    */
   private void startIntro() {
      for (int i = 0; i < this.props.size(); ++i) {
         ChaseSprite sprite = (ChaseSprite) this.props.elementAt(i);
         if (sprite.shape.hasBit(8) || sprite.shape.kind == 59) {
            Pathed p = this.player;
            this.intro = new Timeline(this.grid);
            this.intro.reset(2);
            Segment hold = new Segment(1, 1500, false, 0, 0);
            hold.setValues(sprite.posX, sprite.posY, sprite.posZ, 0, 0, 0);
            Segment pan = new Segment(2, 1500, false, 0, 0);
            pan.setValues(p.posX, p.posY, p.posZ, 0, 0, 0);
            this.intro.addSegment(hold);
            this.intro.addSegment(pan);
            this.intro.setInitial(sprite.posX, sprite.posY, sprite.posZ, 0, 0, 0);
            this.intro.setFinal(p.posX, p.posY, p.posZ, 0, 0, 0);
            this.intro.listener = super.owner.g_SoundPlayer;
            this.intro.rewind(false);
            this.intro.readValues(this.introValues);
            this.camX = this.introValues[0];
            // The camera sits 14 units behind the point along the facing, as in followCamera.
            this.camZ = this.introValues[2] - this.camFacing * (14 << 16);
            return;
         }
      }
   }

   /** Called when the canvas is hidden: the pause menu is open when it comes back. */
   public final void onHide() {
      // The pause menu is forced only during play and only when no menu is already open.
      if (this.result == 0 && super.owner.menuState == -1) {
         super.owner.setMenuState(3);
      }
   }

   public final void onShow() {
   }

   /** Called when the scene is left for another. */
   public final void onLeave() {
      super.owner.unloadAssets(1);
      super.owner.g_SoundPlayer.stopAll();
      super.owner.g_overlay.clearAll();
      ParticleSystem.clearPool();
   }

   // ============== Spawning ==============

   public final GameObject spawn(int kind, int x, int y, int z, int heading) {
      return spawn(this.grid.shapeFor(kind), x, y, z, heading);
   }

   public final GameObject spawn(Shape shape, int x, int y, int z, int heading) {
      return place(shape, x, y, z, heading, -1, -1);
   }

   /**
    * Builds the object of a shape: a ParticleSystem for the effect family (77), a PursuitUnit for
    * the unit kinds (28..56), a ChaseSprite for everything else; speed is its trigger id and frames
    * its path id.
    */
   private GameObject place(Shape shape, int x, int y, int z, int heading, int speed, int frames) {
      if (shape == null) {
         return null;
      }
      if (shape.isKindOf(77)) {
         ParticleSystem fx = new ParticleSystem(this.effectSurface);
         fx.shape = shape;
         GameObject.resetState(fx, x, y, z, heading, speed, frames);
         this.effects.addElement(fx);
         return fx;
      }
      if (shape.kind >= 28 && shape.kind <= 56) {
         PursuitUnit unit = new PursuitUnit(this, x, y, z, heading, speed, frames);
         unit.shape = shape;
         unit.reset();
         this.units.addElement(unit);
         return unit;
      }
      ChaseSprite sprite = new ChaseSprite(this, x, y, z, heading, speed, frames);
      sprite.shape = shape;
      GameObject.resetState(sprite, x, y, z, heading, speed, frames);
      this.props.addElement(sprite);
      return sprite;
   }

   /**
    * Drops the weapon of slot type by the player: its pickup falls with a crate's short hop and is
    * gone (timed out) before it lands, so it cannot be collected.
    */
   public final GameObject dropWeapon(int type) {
      // The pickup kind is 61 plus the weapon slot type.
      ChaseSprite gun = (ChaseSprite) spawn(61 + type, this.player.posX, this.player.posY, this.player.posZ, 0);
      gun.setLaunch(0, 0, 0, 128679, 500, 4);
      gun.delay = 400;
      return gun;
   }

   public final void addActive(Unit unit) {
      // A unit is listed at most once.
      if (!this.activeUnits.contains(unit)) {
         this.activeUnits.addElement(unit);
      }
   }

   public final void removeActive(Unit unit) {
      this.activeUnits.removeElement(unit);
   }

   public final void addUnit(PursuitUnit unit) {
      if (!this.units.contains(unit)) {
         this.units.addElement(unit);
      }
   }

   /** A unit leaves the world when it dies; a hostile one counts as a kill. */
   public final void removeUnit(PursuitUnit unit) {
      // removeElement is true only when the unit was listed, so removing a unit twice counts a
      // single kill.
      if (this.units.removeElement(unit) && unit.shape.isKindOf(4)) {
         ++this.kills;
      }
   }

   /** A pickup was collected. */
   public final void collectPickup(ChaseSprite sprite) {
      if (sprite.shape.isKindOf(61)) {
         this.player.pickUp(sprite.shape.kind);
      }
      sprite.finished = true;
   }

   // ============== World queries ==============

   /**
    * The index in props of a solid prop (a door, family 18) standing in the cell of (x, z), or -1:
    * units do not step into such a cell, and one caught inside it dies.
    */
   public final int findBlocker(int x, int z, PursuitUnit self) {
      int col = this.grid.toColumn(x);
      int row = this.grid.toRow(z);
      for (int i = 0; i < this.props.size(); ++i) {
         ChaseSprite sprite = (ChaseSprite) this.props.elementAt(i);
         // A door counts only while it is not finished.
         if (sprite.shape.isKindOf(18) && !sprite.finished && this.grid.toColumn(sprite.posX) == col && this.grid.toRow(sprite.posZ) == row) {
            return i;
         }
      }
      return -1;
   }

   /** True when a wall (512) or a live unit other than self stands between the two points. */
   public final boolean checkLine(int x0, int z0, int x1, int z1, PursuitUnit self) {
      // lineClear being false means a wall (mask 512) cuts the line.
      if (!this.grid.lineClear(x0, z0, x1, z1, 512)) {
         return true;
      }
      int dx = x1 - x0;
      int dz = z1 - z0;
      int length = FixedMath.length2(dx, dz);
      for (int i = 0; i < this.units.size(); ++i) {
         PursuitUnit unit = (PursuitUnit) this.units.elementAt(i);
         // On a zero-length line no unit can block.
         if (unit == self || unit.isDying() || length <= 0) {
            continue;
         }
         // along is the unit's offset projected onto the line. Units within 1.0 of either end are
         // skipped, so a unit standing at the shooter or at the target does not block.
         int along = FixedMath.div(FixedMath.mul(unit.posX - x0, dx) + FixedMath.mul(unit.posZ - z0, dz), length);
         if (along <= 65536 || along >= length - 65536) {
            continue;
         }
         // across is the unit's signed distance from the line; closer than 1.0 blocks the line.
         int across = FixedMath.div(FixedMath.mul(unit.posX - x0, dz) - FixedMath.mul(unit.posZ - z0, dx), length);
         if (Math.abs(across) < 65536) {
            return true;
         }
      }
      return false;
   }

   /** Projects world (x, y, z) to screen (x, y) through the camera, as the renderer places it. */
   public final void projectPoint(int[] screen, int[] world) {
      int[] m = this.view.m;
      int x = FixedMath.mul(m[0], world[0]) + FixedMath.mul(m[1], world[1]) + FixedMath.mul(m[2], world[2]) + m[3];
      int y = FixedMath.mul(m[4], world[0]) + FixedMath.mul(m[5], world[1]) + FixedMath.mul(m[6], world[2]) + m[7];
      int z = FixedMath.mul(m[8], world[0]) + FixedMath.mul(m[9], world[1]) + FixedMath.mul(m[10], world[2]) + m[11];
      int width = super.owner.getWidth();
      // The focal length of a 60 degree view: half the width over tan 30 degrees.
      int focal = (width * 56756) >> 16;
      // Depth is clamped to 1.0, so points at or behind the camera never divide by zero.
      if (z < 65536) {
         z = 65536;
      }
      screen[0] = (width >> 1) + (int) ((long) x * focal / z);
      // Screen y grows downwards, so view y is subtracted from the centre.
      screen[1] = (super.owner.getHeight() >> 1) - (int) ((long) y * focal / z);
   }

   /** A hostile unit (family 4) that is neither dying (state 18) nor dead (state 19, a wreck). */
   private static boolean isFoe(PursuitUnit unit) {
      return unit.shape.isKindOf(4) && !unit.isDying() && !unit.isDead();
   }

   public final boolean hasDeferred() {
      return false;
   }

   /** True while the objective camera is not held by a destroyed objective. */
   public final boolean hasEscort() {
      return this.activeUnits.size() > 0;
   }

   /** True when the area is clear: no hostile unit is alive. */
   public final boolean isAreaClear() {
      for (int i = 0; i < this.units.size(); ++i) {
         PursuitUnit unit = (PursuitUnit) this.units.elementAt(i);
         if (isFoe(unit)) {
            return false;
         }
      }
      return true;
   }

   /** Units keep ticking while the mission is being played. */
   public final boolean isAlive() {
      return this.result == 0;
   }

   public final boolean isInPlay() {
      return this.result == 0 && !this.player.isDead();
   }

   // ============== Camera and HUD services ==============

   public final void setFocus(Unit unit) {
      this.focus = unit;
   }

   /** A unit's aim view: for this frame the camera looks at (x, z), tilted by pitch degrees and lifted. */
   public final void setCamera(int pitch, int lift, int x, int z) {
      this.camPitch = pitch;
      this.camLift = lift;
      this.lookSet = true;
      this.lookX = x;
      this.lookZ = z;
   }

   /** The camera locks back onto the player at once, as when the rifle's view is left. */
   public final void setCameraLocked() {
      this.camX = this.player.posX;
      this.camY = this.player.posY + (10 << 16);
      this.camZ = this.player.posZ - this.camFacing * (14 << 16);
   }

   /** Shows the current weapon's name for a while. */
   public final void setPromptDelay() {
      this.promptTimer = 1500;
   }

   public final void setOverlay(ChaseSprite sprite) {
      this.overlay = sprite;
   }

   public final void notifyObjective(int mode) {
      if (mode == 1) {
         ++this.objectivesDone;
      }
   }

   public final void addShotTrail(int x0, int z0, int x1, int z1) {
      // The trail effect is placed at the far end of the shot, one unit above the ground there.
      spawn(78, x1, this.grid.heightAt(x1, 0, z1) + 65536, z1, 0);
   }

   /** The HUD is drawn whole every frame, so no part of it needs marking. */
   public final void markDirty(byte flags) {
   }

   /** The reload cue of weapon slot cue, or -1 when the reload ends. */
   public final void playCue(int cue) {
      this.cue = cue;
   }

   /** Firing must start again with a new press. */
   public final void resetShots() {
      this.fireLatched = false;
   }

   public final void requestRecheck() {
   }

   public final void onTap(int kind) {
   }

   /** After a blast: the camera shakes for a moment. */
   public final void shakeCamera() {
      // The lift is halved every frame in followCamera, so the shake fades out within a few
      // frames.
      this.camLift = 65536;
   }

   /** The wave has been beaten: the mission is complete. */
   public final void endRound() {
      if (this.result == 0) {
         this.result = 1;
         this.resultTimer = 0;
      }
   }

   // ============== Input ==============

   public final boolean fireAgain() {
      WeaponDef item = this.player.currentItem;
      // A repeat shot needs fire held, a shot already latched by a press, and charges left.
      if ((this.keys & KEYS_FIRE) == 0 || !this.fireLatched || item.charges <= 0) {
         return false;
      }
      item.begin();
      resolveShot();
      markDirty((byte) 16);
      return true;
   }

   public final boolean isAiming() {
      return this.aiming;
   }

   public final boolean isThrowing() {
      return this.player.isThrowing();
   }

   public final int getHorizontalInput() {
      if (this.aiming) {
         return 0;
      }
      // camFacing flips the arrows when the camera looks along -z, so they still move the player
      // as seen on screen.
      return this.camFacing * (((this.keys & KEYS_RIGHT) != 0 ? 1 : 0) - ((this.keys & KEYS_LEFT) != 0 ? 1 : 0));
   }

   public final int getVerticalInput() {
      if (this.aiming) {
         return 0;
      }
      return this.camFacing * (((this.keys & KEYS_UP) != 0 ? 1 : 0) - ((this.keys & KEYS_DOWN) != 0 ? 1 : 0));
   }

   public final void onInput(int keys, int command) {
      GameCanvas game = super.owner;
      this.keys = keys;
      if (game.menuState != -1) {
         game.handleInput(keys, command);
         if (game.menuState == -1) {
            game.setSoftKeys(COMMAND_PAUSE, 0);
         }
         // Keys are cleared so a press handled by the menu does not also act in the game.
         this.keys = 0;
         return;
      }
      // After a failure only retry and back are handled.
      if (this.result == 2) {
         if (command == COMMAND_RETRY) {
            game.g_pendingScene = 1;
         } else if (command == COMMAND_BACK || (keys & GameCanvas.KEY_BACK) != 0) {
            game.titleStartState = 5;
            game.g_pendingScene = 0;
         }
         return;
      }
      if (command == COMMAND_PAUSE || (keys & GameCanvas.KEY_BACK) != 0) {
         // The back press is released so the same press that opens the menu does not act on it
         // too.
         game.releaseKeys(GameCanvas.KEY_BACK);
         game.resetInput();
         game.setMenuState(3);
         this.keys = 0;
         return;
      }
      // A dead player, or a finished mission, takes no control input.
      if (!isInPlay()) {
         return;
      }
      Pathed p = this.player;
      if ((keys & KEYS_SWITCH) != 0) {
         // The key is released, so holding it switches only once.
         game.releaseKeys(KEYS_SWITCH);
         p.switchItem();
      }
      if ((keys & KEYS_KICK) != 0) {
         game.releaseKeys(KEYS_KICK);
         kick();
      }
      int type = p.currentItem.type;
      boolean fire = (keys & KEYS_FIRE) != 0;
      if (type == 4 || type == 5) {
         // Grenades and the beacon: hold fire to aim the marker with the arrows, release to throw.
         if (fire && !this.aiming && p.state <= 1) {
            this.aiming = true;
            // Heading h faces (sin h, cos h).
            int angle = FixedMath.toRadians(p.heading);
            // The marker starts 14 units ahead of the player.
            placeMarker(p.posX + FixedMath.mul(FixedMath.sin(angle), 14 << 16), p.posZ + FixedMath.mul(FixedMath.cos(angle), 14 << 16));
         } else if (fire && this.aiming) {
            // Each held tick moves the marker half a unit. camFacing flips the step so the arrows
            // match the screen.
            int step = this.camFacing << 15;
            int dx = ((keys & KEYS_RIGHT) != 0 ? step : 0) - ((keys & KEYS_LEFT) != 0 ? step : 0);
            int dz = ((keys & KEYS_UP) != 0 ? step : 0) - ((keys & KEYS_DOWN) != 0 ? step : 0);
            placeMarker(this.aimMarker.posX + dx, this.aimMarker.posZ + dz);
         } else if (!fire && this.aiming) {
            this.aiming = false;
            p.throwAt(type == 4 ? 68 : 69, this.aimMarker.posX, this.aimMarker.posY, this.aimMarker.posZ);
         }
      } else if (fire && !this.fireLatched && p.state <= 2 && p.currentItem.charges > 0) {
         this.fireLatched = true;
         p.attack();
         resolveShot();
      } else if (!fire) {
         this.fireLatched = false;
      }
      // While aiming, the arrows move the marker, so the walk state is left as it is.
      if (this.aiming) {
         return;
      }
      boolean moving = getHorizontalInput() != 0 || getVerticalInput() != 0;
      // Walking starts only from state 0 and idling only from state 1.
      if (moving && p.state == 0) {
         p.startWalking();
      } else if (!moving && p.state == 1) {
         p.enterIdle();
      }
   }

   private void placeMarker(int x, int z) {
      int y = this.grid.heightAt(x, 0, z);
      this.aimMarker.setPosition(x, y, z);
      this.aimMarker.updateTile();
      // The marker is usable on walkable ground within 20 units of the player.
      this.markerUsable = this.grid.isWalkable(x, y, z) && this.player.inRange(x, z, 20 << 16);
      this.player.setTarget(this.player.currentTarget, x, y, z);
   }

   /** Kicks the nearest hostile unit within reach. */
   private void kick() {
      for (int i = 0; i < this.units.size(); ++i) {
         PursuitUnit unit = (PursuitUnit) this.units.elementAt(i);
         if (isFoe(unit) && unit.isNear(this.player, 3 << 16)) {
            this.player.startKick();
            unit.onKicked();
            return;
         }
      }
   }

   /**
    * The current weapon's shot at the player's target: within its range (in world units) and
    * with a clear line, it hits with its hitChance (%) for its damage; a blast weapon hits as a
    * blast.
    */
   private void resolveShot() {
      WeaponDef item = this.player.currentItem;
      Unit target = this.player.currentTarget;
      // Every shot counts as fired, including those that cannot reach.
      ++this.shotsFired;
      if (target == null || target.isDying() || !this.player.isNear(target, item.range << 16)
            || checkLine(this.player.posX, this.player.posZ, target.posX, target.posZ, target instanceof PursuitUnit ? (PursuitUnit) target : null)) {
         return;
      }
      // The shot hits when a roll from 1 to 100 is at or below hitChance.
      if (super.owner.randomInt(1, 100) <= item.hitChance) {
         ++this.shotsHit;
         target.onContact(item.damage, item.blast ? 4 : 0, this.player);
      }
   }

   /** Auto-aim: the nearest live hostile unit within the weapon's range and in sight. */
   private void chooseTarget() {
      Pathed p = this.player;
      if (this.aiming || p.isThrowing()) {
         return;
      }
      int range = p.currentItem.range << 16;
      PursuitUnit best = null;
      int bestDistance = Integer.MAX_VALUE;
      for (int i = 0; i < this.units.size(); ++i) {
         PursuitUnit unit = (PursuitUnit) this.units.elementAt(i);
         if (!isFoe(unit) || unit.isSpawner() || !p.isNear(unit, range) || !p.hasLineOfSight(unit)) {
            continue;
         }
         // Foes are ranked by x plus z distance, not true distance.
         int distance = Math.abs(unit.posX - p.posX) + Math.abs(unit.posZ - p.posZ);
         if (distance < bestDistance) {
            bestDistance = distance;
            best = unit;
         }
      }
      if (best != null) {
         p.setTarget(best, best.posX, best.posY, best.posZ);
      } else if (p.currentTarget != null) {
         // A stale target is dropped, and the aim point returns to the player.
         p.setTarget(null, p.posX, p.posY, p.posZ);
      }
   }

   // ============== Tick ==============

   public final void onTick(int dt) {
      GameCanvas game = super.owner;
      if (game.menuState != -1) {
         return;
      }
      // Once a result is set, mission time stops. A completed mission finishes 2.5 s later; a
      // failed one waits for retry or back.
      if (this.result != 0) {
         this.resultTimer += dt;
         if (this.result == 1 && this.resultTimer > 2500) {
            finish();
            // The return keeps the scene from ticking after finish has switched scenes.
            return;
         }
      } else {
         this.missionTime += dt;
      }
      if (this.promptTimer > 0) {
         this.promptTimer -= dt;
      }
      this.aimCursorAnim.tick(dt);
      this.targetMarkerAnim.tick(dt);
      this.sprites.hudCursor.tick(dt);
      this.propMotion.advance(dt);
      if (this.intro != null) {
         this.intro.advance(dt);
         if (this.intro.isFinished()) {
            this.intro = null;
         }
      }
      this.unitMotion.advance(dt);
      chooseTarget();

      this.player.tickPlayer(dt);
      tickAll(this.units, dt);
      tickAll(this.props, dt);
      tickAll(this.effects, dt);

      // Finished objects leave the world.
      for (int i = this.props.size() - 1; i >= 0; --i) {
         ChaseSprite sprite = (ChaseSprite) this.props.elementAt(i);
         if (sprite.finished) {
            this.props.removeElementAt(i);
            if (sprite == this.overlay) {
               this.overlay = null;
            }
            if (sprite == this.focus) {
               this.focus = null;
            }
            sprite.release();
         }
      }
      for (int i = this.effects.size() - 1; i >= 0; --i) {
         if (((GameObject) this.effects.elementAt(i)).finished) {
            this.effects.removeElementAt(i);
         }
      }
      this.nearFoeCount = 0;
      for (int i = 0; i < this.units.size(); ++i) {
         PursuitUnit unit = (PursuitUnit) this.units.elementAt(i);
         if (isFoe(unit) && unit.isNear(this.player, 30 << 16)) {
            ++this.nearFoeCount;
         }
      }
      followCamera();

      if (this.result == 0) {
         if (this.player.isDead()) {
            this.result = 2;
            this.resultTimer = 0;
            game.setSoftKeys(COMMAND_BACK, COMMAND_RETRY);
         } else if (this.objectives > 0 && this.objectivesDone >= this.objectives && this.focus == null) {
            endRound();
         }
      }
   }

   private static void tickAll(Vector objects, int dt) {
      // The snapshot lets objects spawn or leave during the ticks; new ones first tick on the next
      // frame.
      GameObject[] list = new GameObject[objects.size()];
      objects.copyInto(list);
      for (int i = 0; i < list.length; ++i) {
         GameObject object = list[i];
         object.enabled = true;
         object.onEvent(dt);
      }
   }

   /**
    * The mission is complete: its figures go to the totals and the mission-select page, the next
    * mission is unlocked, and the title scene opens on mission select.
    */
   private void finish() {
      GameCanvas game = super.owner;
      // For example, 5 kills, 1 objective, 20 hits and 60 health score 500 + 500 + 200 + 60 =
      // 1260.
      int score = this.kills * 100 + this.objectivesDone * 500 + this.shotsHit * 10 + this.player.health;
      game.addTotals(score, this.kills, this.shotsFired, this.damageTaken);
      game.recordResult(score, this.kills, this.foesTotal);
      game.titleStartState = 5;
      game.g_pendingScene = 0;
      // Result 3 keeps onTick from calling finish again.
      this.result = 3;
   }

   /** The camera follows the focus, or the player, from behind and above, looking down. */
   private void followCamera() {
      Unit target = this.focus != null ? this.focus : this.player;
      if (this.aiming) {
         target = this.aimMarker;
      }
      int x = target.posX;
      int y = target.posY;
      int z = target.posZ;
      if (this.intro != null) {
         this.intro.readValues(this.introValues);
         x = this.introValues[0];
         y = this.introValues[1];
         z = this.introValues[2];
      } else if (this.lookSet) {
         x = this.lookX;
         z = this.lookZ;
      }
      // The camera closes a quarter of the remaining distance each frame.
      this.camX += (x - this.camX) >> 2;
      this.camY += (y + (10 << 16) + this.camLift - this.camY) >> 2;
      this.camZ += (z - this.camFacing * (14 << 16) - this.camZ) >> 2;
      this.camLift >>= 1;
      int pitch = 35 + this.camPitch;
      this.view.setIdentity();
      // The pitch is turned into 16.16 degrees and tilts the view about x.
      this.view.rotate(-pitch << 16, 65536, 0, 0);
      if (this.camFacing < 0) {
         // -11796480 is -180 degrees in 16.16: this turns the view round for a camera facing -z.
         this.view.rotate(-11796480, 0, 65536, 0);
      }
      this.view.translate(-this.camX, -this.camY, -this.camZ);
      // A unit's aim tilt and look point last one frame only and must be set again each tick.
      this.camPitch = 0;
      this.lookSet = false;
   }

   // ============== Drawing ==============

   public final void render(Graphics g) {
      GameCanvas game = super.owner;
      int width = game.getWidth();
      int height = game.getHeight();
      g.setClip(0, 0, width, height);
      Renderer renderer = Renderer.getInstance();
      renderer.bindCanvas(g);
      renderer.setClip(0, 0, width, height);
      renderer.setCamera(this.camera, this.view);
      renderer.fillColor(this.skyColor);
      Matrix place = Unit.helper;
      // There are seven passes, 1, 2, 4 up to 64; the map itself is drawn only in the first.
      for (int pass = 1; pass <= 64; pass <<= 1) {
         if (pass == 1) {
            place.setIdentity();
            place.translate(this.mapModel.offsetX, 0, this.mapModel.offsetY);
            renderer.drawNode(this.mapModel.getNode(0), place);
         }
         this.player.render(renderer, this.models, pass);
         if (pass == 32) {
            this.player.renderCursor(renderer, this.models, pass);
         }
         drawAll(this.units, renderer, pass);
         drawAll(this.props, renderer, pass);
         drawAll(this.effects, renderer, pass);
         drawAll(this.grid.actors, renderer, pass);
      }
      renderer.flushGraphics();
      renderer.release();
      g.setClip(0, 0, width, height);
      drawHud(g, width, height);
   }

   private void drawAll(Vector objects, Renderer renderer, int pass) {
      for (int i = 0; i < objects.size(); ++i) {
         ((GameObject) objects.elementAt(i)).render(renderer, this.models, pass);
      }
   }

   private void drawHud(Graphics g, int width, int height) {
      GameCanvas game = super.owner;
      BitmapFont font = game.getFont(0);
      Pathed p = this.player;
      // Health bar.
      g.setColor(0);
      g.fillRect(2, hudTop + 2, 52, 8);
      // The bar turns red at or below a quarter of p.frame.
      g.setColor(p.health > p.frame / 4 ? 0x40C040 : 0xD04040);
      // The fill is 50 pixels scaled by health over p.frame. The max calls keep negative health at
      // zero and avoid dividing by zero.
      g.fillRect(3, hudTop + 3, 50 * Math.max(0, p.health) / Math.max(1, p.frame), 6);
      // The objective: the objectives met, or the enemies beaten.
      byte[][] objective = this.objectives > 0
            ? new byte[][] {game.getString(66).getBytes(), game.encodeText(" "), game.intToDigits(this.objectivesDone), game.encodeText("/"), game.intToDigits(this.objectives)}
            : new byte[][] {game.getString(27).getBytes(), game.encodeText(" "), game.intToDigits(this.kills)};
      game.drawLines(g, objective, font, 2, hudTop + 12, Graphics.TOP | Graphics.LEFT);
      // Weapon and its ammo: magazine / reserve, or the reload.
      WeaponDef item = p.currentItem;
      int textX = width - 2;
      if (this.cue != -1 && p.isTimed()) {
         game.drawStoredText(g, 74, font, textX, hudTop + 2, Graphics.TOP | Graphics.RIGHT);
      } else if (item.infinite) {
         game.drawBytes(g, game.intToDigits(item.charges), font, textX, hudTop + 2, Graphics.TOP | Graphics.RIGHT);
      } else {
         byte[][] ammo = {game.intToDigits(item.charges), game.encodeText("/"), game.intToDigits(item.count)};
         game.drawLines(g, ammo, font, textX, hudTop + 2, Graphics.TOP | Graphics.RIGHT);
      }
      // The weapon name shows during the prompt delay and while reloading.
      if (this.promptTimer > 0 || this.cue != -1 && p.isTimed()) {
         game.drawStoredText(g, 91 + item.type, font, textX, hudTop + 14, Graphics.TOP | Graphics.RIGHT);
      }
      FrameCursor icon = this.sprites.hudCursor;
      if (icon.running) {
         this.sprites.drawSprite(g, icon.index, icon.frame, width - 12, hudTop + 34);
      }
      if (this.overlay != null && !this.overlay.finished) {
         this.overlay.paintHud(g);
      }
      // The mission name shows for the first 4 s of play.
      if (this.result == 0 && game.subtitlesEnabled && this.missionTime < 4000) {
         game.drawStoredText(g, missions[game.unlockedMap][0], font, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
      }
      if (this.result == 1) {
         game.drawStoredText(g, 72, font, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
      } else if (this.result == 2) {
         game.drawStoredText(g, 73, font, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
      }
      if (game.menuState != -1) {
         game.drawMenuScreen(g);
      }
      game.drawSoftKeys(g);
   }
}

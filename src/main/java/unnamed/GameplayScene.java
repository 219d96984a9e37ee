package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game scene: holds the mission's map, player, enemies, props and effects, ticks and draws
 * them.
 */
public final class GameplayScene extends Screen {
   /** Item 5 can be used at the aim marker (Pathed draws the green or the red cursor). */
   public boolean canAttack;

   /** Per mission: text ids of its name and description. */
   public static final short[][] menuLayout = new short[6][2];

   /** Top of the HUD band, in screen pixels. */
   public static int hudTop;

   public TileMap grid;
   public AnimationSet animSet;
   public Lookup sprites;
   public Pathed player;
   /** Enemies and allies. */
   public Vector pursuers = new Vector();
   /** Props and projectiles. */
   public Vector chasers = new Vector();
   public GameObject aimMarker;
   public Unit focus;
   public Motion cameraMotion;
   public Motion spriteCache;
   public FrameCursor ambience;
   public FrameCursor soundFx;
   public BitmapFont hud;
   public ChaseSprite slowZone;
   public Unit pendingTarget;
   public int activeFoeCount;
   public int launchIndex = -1;
   public int toggleId;
   public int spawnCounter;
   public int hitCount;
   /** Damage the player has taken. */
   public int damageDealt;
   /** Damage the enemies have taken. */
   public int damageTotal;

   public GameplayScene(GameCanvas owner, Lookup sprites, AnimationSet animSet) {
      super(owner);
      this.sprites = sprites;
      this.animSet = animSet;
   }

   public final void onEnter() {
   }

   public final void onExit() {
   }

   public final void onPause() {
   }

   public final void onResume() {
   }

   public final void render(Graphics g) {
   }

   public final void onKey(int dt) {
   }

   public final void onPointer(int keys, int command) {
   }

   public final GameObject spawn(int kind, int x, int y, int z, int heading) {
      return null;
   }

   public final GameObject spawn(Shape shape, int x, int y, int z, int heading) {
      return null;
   }

   public final GameObject spawnEffect(int kind) {
      return null;
   }

   public final void addActive(Unit unit) {
   }

   public final void removeActive(Unit unit) {
   }

   public final void addUnit(PursuitUnit unit) {
   }

   public final void removeUnit(PursuitUnit unit) {
   }

   public final void retire(ChaseSprite sprite) {
   }

   public final int findBlocker(int x, int z, PursuitUnit self) {
      return -1;
   }

   public final boolean checkLine(int x0, int z0, int x1, int z1, PursuitUnit self) {
      return false;
   }

   public final void projectPoint(int[] screen, int[] world) {
   }

   public final void setFocus(Unit unit) {
   }

   public final void setCamera(int pitch, int lift, int x, int z) {
   }

   public final void setCameraLocked() {
   }

   public final void setPromptDelay() {
   }

   public final void setOverlay(ChaseSprite sprite) {
   }

   public final void setMode(int mode) {
   }

   public final void addShotTrail(int x0, int z0, int x1, int z1) {
   }

   public final void markDirty(byte flags) {
   }

   public final void playCue(int cue) {
   }

   public final void resetShots() {
   }

   public final void requestRecheck() {
   }

   public final void onTap(int kind) {
   }

   public final void reset() {
   }

   public final void endRound() {
   }

   public final boolean hasDeferred() {
      return false;
   }

   public final boolean hasEscort() {
      return false;
   }

   public final boolean hasRoom() {
      return true;
   }

   public final boolean isAlive() {
      return true;
   }

   public final boolean isInPlay() {
      return true;
   }

   public final boolean isFiring() {
      return false;
   }

   public final boolean isAiming() {
      return false;
   }

   public final boolean isThrowing() {
      return false;
   }

   public final int getHorizontalInput() {
      return 0;
   }

   public final int getVerticalInput() {
      return 0;
   }
}

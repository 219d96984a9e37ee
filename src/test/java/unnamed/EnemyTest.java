package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Issue 8: enemies (PursuitUnit) as the game scene drives them. Mission 1's map: the player starts
 * at (23, 31) facing -z; a wall block stands at x 20..24, z 18..24. Units are placed by the scene.
 */
public class EnemyTest {
  /**
   * MIDP key codes: 53 is KEY_NUM5 (fire), 51 is KEY_NUM3 (kick).
   */
  private static final int KEY_FIRE = 53;
  private static final int KEY_KICK = 51;
  /** Stage table columns (GameCanvas.levels, 30 per row): strike chance in percent. */
  private static final int STRIKE = 4;

  private GameCanvas canvas;
  private GameplayScene scene;
  private Pathed player;

  /** Mission 1 with the map's own units taken away (clear = true) or kept. */
  private void startMission(boolean clear) throws Exception {
    canvas = Device.start();
    // Each test starts from a new canvas, so settings changed earlier do not carry over.
    scene = Device.mission(canvas, 0);
    player = scene.player;
    if (clear) {
      // Without the map's units, only units spawned by the test act and count as targets.
      scene.units.removeAllElements();
    }
  }

  /** Places a unit of kind at whole units (x, z) on the floor, heading in degrees. */
  private PursuitUnit spawn(int kind, int x, int z, int heading) {
    // World positions are 16.16 fixed point: 23 << 16 = 1507328. Height comes from the floor at
    // (x, z) and the heading is shifted the same way.
    return (PursuitUnit) scene.spawn(kind, x << 16, scene.grid.heightAt(x << 16, 0, z << 16), z << 16, heading << 16);
  }

  /** Runs up to n frames until unit enters state; true when it did. */
  private boolean reaches(PursuitUnit unit, int state, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      Device.frame(canvas);
      // Checked only between frames; a state entered and left within one frame is not seen.
      if (unit.state == state) {
        return true;
      }
    }
    return false;
  }

  private int countKind(int kind) {
    int n = 0;
    for (int i = 0; i < scene.props.size(); i++) {
      if (((GameObject) scene.props.elementAt(i)).shape.kind == kind) {
        n++;
      }
    }
    return n;
  }

  // Patrol: a map soldier on route 0 walks from its cell toward the route's next point along +x.
  @Test
  public void soldierPatrolsItsRoute() throws Exception {
    startMission(false);
    // Index 2 depends on the order of units in mission 1's map.
    PursuitUnit soldier = (PursuitUnit) scene.units.elementAt(2);
    assertEquals(31, soldier.shape.kind);
    assertEquals(17 << 16, soldier.posX);
    Device.frames(canvas, 20);
    assertTrue("walked along the route", soldier.posX >= 20 << 16);
    // The route leg runs along x, so z must not change.
    assertEquals(7 << 16, soldier.posZ);
  }

  // Sight: a soldier with the player in range and a clear line turns to it; one as near behind
  // the wall knows of it but does not see it and holds its fire.
  @Test
  public void soldierSeesThePlayerOnlyWithAClearLine() throws Exception {
    startMission(true);
    // At z 29 the soldier at (29, 25) has a clear line, while the one at (23, 17) stands north of
    // the wall block (z 18..24).
    player.setPosition(23 << 16, player.posY, 29 << 16);
    PursuitUnit seen = spawn(32, 29, 25, 0);
    PursuitUnit hidden = spawn(32, 23, 17, 180);
    for (int i = 0; i < 10 && seen.currentTarget == null; i++) {
      Device.frame(canvas);
    }
    assertSame(player, seen.currentTarget);
    assertEquals(seen.angleTo(player.posX, player.posZ), seen.heading);
    assertSame(player, hidden.currentTarget);
    // The hidden one knows its target but keeps its spawn heading, as it has no line to turn on.
    assertEquals(180 << 16, hidden.heading);
    for (int i = 0; i < 10; i++) {
      Device.frame(canvas);
      // States 9 and 10 are the firing states; neither may occur in any of these frames.
      assertFalse(hidden.state == 9 || hidden.state == 10);
    }
  }

  // Pursuit: a flanker north of the wall block finds a way around it to the player in the south.
  @Test
  public void flankerPursuesAroundTheWall() throws Exception {
    startMission(true);
    PursuitUnit flanker = spawn(55, 23, 15, 0);
    // At (23, 15) the wall block lies between the flanker and the player at (23, 31).
    assertFalse(flanker.hasLineOfSight(player));
    boolean closeInSight = false;
    for (int i = 0; i < 100 && !closeInSight; i++) {
      Device.frame(canvas);
      assertTrue("never inside a wall", scene.grid.isWalkable(flanker.posX, 0, flanker.posZ));
      // Succeeds only once the flanker is both within 6 units and has a clear line.
      closeInSight = flanker.hasLineOfSight(player) && flanker.isNear(player, 6 << 16);
    }
    assertTrue(closeInSight);
  }

  // Pursuit: a route search that went stale is not run again while the player stands as it was
  // at the search (position and facing); a move lifts it.
  @Test
  public void staleRouteWaitsForThePlayerToMove() throws Exception {
    startMission(true);
    PursuitUnit flanker = spawn(55, 23, 15, 0);
    java.lang.reflect.Method repath = PursuitUnit.class.getDeclaredMethod("repath");
    java.lang.reflect.Method stalk = PursuitUnit.class.getDeclaredMethod("updateStalk", int.class, boolean.class);
    java.lang.reflect.Field stale = PursuitUnit.class.getDeclaredField("pathStale");
    repath.setAccessible(true);
    stalk.setAccessible(true);
    stale.setAccessible(true);
    // repath records how the player stands at the search; marking the route stale afterwards sets
    // up the wait.
    repath.invoke(flanker);
    stale.setBoolean(flanker, true);
    stalk.invoke(flanker, 0, false);
    assertTrue(stale.getBoolean(flanker));
    // One whole unit along x counts as a move.
    player.setPosition(player.posX + (1 << 16), player.posY, player.posZ);
    stalk.invoke(flanker, 0, false);
    assertFalse(stale.getBoolean(flanker));
  }

  // Shooting: a soldier fires at the player in sight; its strike chance decides the hits (100%
  // always hits for its damage, 0% never).
  @Test
  public void soldierShootsWithItsStrikeChance() throws Exception {
    startMission(true);
    // Row 1, strike column: at 100 every shot hits, at 0 none does.
    canvas.levels[1 * 30 + STRIKE] = 100;
    PursuitUnit soldier = spawn(32, 29, 25, 0);
    assertTrue(reaches(soldier, 10, 60));
    assertTrue(scene.damageTaken > 0);

    startMission(true);
    canvas.levels[1 * 30 + STRIKE] = 0;
    soldier = spawn(32, 29, 25, 0);
    assertTrue(reaches(soldier, 10, 60));
    // Extra frames let any shot in flight land before damage is checked.
    Device.frames(canvas, 20);
    assertEquals(0, scene.damageTaken);
  }

  // Damage: the player's shots hurt a soldier, it reacts (state 14), dies (18) and leaves the world.
  @Test
  public void soldierTakesDamageReactsAndDies() throws Exception {
    startMission(true);
    // 100 covers the whole 0..99 roll, so every shot hits.
    canvas.getWeapon(0).hitChance = 100;
    PursuitUnit soldier = spawn(31, 23, 25, 0);
    Device.frame(canvas);
    assertSame(soldier, player.currentTarget);
    Device.press(canvas, KEY_FIRE);
    // One press fires one shot; the spawned soldier starts at 100 health.
    assertEquals(100 - canvas.getWeapon(0).damage, soldier.health);
    assertTrue(soldier.state == 14 || soldier.state == 15);
    // Fire is held so shots repeat at the weapon's interval until the soldier dies.
    canvas.keyPressed(KEY_FIRE);
    assertTrue(reaches(soldier, 18, 30));
    canvas.keyReleased(KEY_FIRE);
    // Leaves time for the death to run out and the unit to be removed.
    Device.frames(canvas, 40);
    assertFalse(scene.units.contains(soldier));
  }

  // Drop: a soldier kicked down (3) dies and leaves its weapon as a pickup.
  @Test
  public void kickedSoldierDiesAndDropsAPickup() throws Exception {
    startMission(true);
    // Two units in front of the player, who faces -z, within kick reach.
    PursuitUnit soldier = spawn(53, 23, 29, 0);
    canvas.keyPressed(KEY_KICK);
    Device.frame(canvas);
    canvas.keyReleased(KEY_KICK);
    // 17 is the knocked-down state, and the player is in its kick state 5.
    assertEquals(17, soldier.state);
    assertEquals(5, player.state);
    assertTrue(reaches(soldier, 18, 10));
    assertEquals(1, countKind(62));
  }

  // Mounted gun: one with the player in its sector (+z) fires (a sure shot hits); one with the
  // player behind it never fires.
  @Test
  public void mountedGunFiresOnlyInItsSector() throws Exception {
    startMission(true);
    canvas.levels[9 * 30 + STRIKE] = 100;
    // The player at (23, 31) lies on the +z side of this gun and on the -z side of the one at (17,
    // 33).
    PursuitUnit facing = spawn(28, 23, 25, 0);
    PursuitUnit behind = spawn(28, 17, 33, 0);
    boolean behindFired = false;
    boolean facingFired = false;
    for (int i = 0; i < 40; i++) {
      Device.frame(canvas);
      facingFired |= facing.state == 10;
      behindFired |= behind.state == 9 || behind.state == 10;
    }
    assertTrue(facingFired);
    assertTrue("a sure shot hits", scene.damageTaken > 0);
    assertFalse(behindFired);
  }

  // Tank: an air strike's blast destroys it into its wreck, which stays and is no foe: the
  // player does not aim at it and the area is clear.
  @Test
  public void destroyedTankIsAWreckAndNoFoe() throws Exception {
    startMission(true);
    PursuitUnit tank = spawn(39, 35, 25, 0);
    Device.frame(canvas);
    assertSame(tank, player.currentTarget);
    assertEquals("drawn intact", 0, tank.frame);
    // An air strike on the tank, as a bomber (kind 11) calls it in: its blast is of kind 4.
    ((ChaseSprite) scene.aimMarker).spawnPair(tank.posX, tank.posY, tank.posZ, 500);
    Device.frames(canvas, 30);
    assertTrue(tank.isDead());
    assertEquals("shows its wreck", 1, tank.frame);
    assertTrue("the wreck stays", scene.units.contains(tank));
    // A wreck is dead, so it is neither targeted nor left counting against the cleared area.
    assertNull(player.currentTarget);
    assertTrue(scene.isAreaClear());
  }

  // The scene's shared clips run: the tank's figure, posed from one of them, changes frame, and
  // so does the other clip.
  @Test
  public void sharedClipsPoseFiguresOverTime() throws Exception {
    startMission(true);
    spawn(39, 35, 25, 0);
    final int[] posed = {-1, -1};
    // The stub records frames: the first update fills posed[0] and every later one overwrites
    // posed[1].
    scene.models.figures[51] = new Part() {
      public void render(Graphics3D g, int x, int y, FigureLayout layout, Effect3D effect) {
      }

      public void update(int frame) {
        posed[posed[0] < 0 ? 0 : 1] = frame;
      }
    };
    int camera = scene.propMotion.frame;
    Device.frames(canvas, 3);
    assertTrue(posed[1] >= 0 && posed[1] != posed[0]);
    assertTrue(scene.propMotion.frame != camera);
  }

  // Spawner: woken by the player within its sight range, it releases a child (41) while the
  // player is in its line of sight; one as near behind the wall releases nothing.
  @Test
  public void spawnerReleasesChildrenOnlyInThePlayersSight() throws Exception {
    startMission(true);
    // (23, 15) is behind the wall from the player; (11, 25) has a clear line.
    PursuitUnit hidden = spawn(47, 23, 15, 0);
    PursuitUnit inSight = spawn(47, 11, 25, 0);
    Device.frames(canvas, 40);
    int nearHidden = 0;
    int nearSeen = 0;
    for (int i = 0; i < scene.units.size(); i++) {
      PursuitUnit u = (PursuitUnit) scene.units.elementAt(i);
      if (u.shape.kind == 41) {
        // A child within 4 units of a spawner is taken as its own.
        nearHidden += u.isNear(hidden, 4 << 16) ? 1 : 0;
        nearSeen += u.isNear(inSight, 4 << 16) ? 1 : 0;
      }
    }
    assertTrue(nearSeen > 0);
    assertEquals(0, nearHidden);
  }

  // Target choice: the nearest live hostile in range and sight; not an ally, not one behind a wall,
  // not a dying one.
  @Test
  public void playerTargetsTheNearestLiveHostileInSight() throws Exception {
    startMission(true);
    player.setPosition(23 << 16, player.posY, 26 << 16);
    // Behind the wall; the kind 41 unit next to the player is not hostile and must be passed over.
    spawn(31, 23, 17, 0);
    spawn(41, 25, 26, 0);
    PursuitUnit far = spawn(31, 11, 31, 0);
    Device.frame(canvas);
    assertSame(far, player.currentTarget);
    PursuitUnit near = spawn(31, 27, 29, 0);
    Device.frame(canvas);
    assertSame(near, player.currentTarget);
    // 1000 damage is lethal, so near is dying and must no longer be chosen.
    near.onContact(1000, 0, player);
    Device.frame(canvas);
    assertSame(far, player.currentTarget);
  }

  // Line of sight: a unit standing between a mounted gun and the player takes the shot's line, so
  // a sure shot does not hurt the player.
  @Test
  public void aUnitInTheLineBlocksAShot() throws Exception {
    startMission(true);
    canvas.levels[9 * 30 + STRIKE] = 100;
    PursuitUnit gun = spawn(28, 23, 25, 0);
    // Paused so it stays between the gun at z 25 and the player at z 31.
    spawn(31, 23, 28, 0).setPaused(true);
    assertTrue(reaches(gun, 10, 40));
    Device.frames(canvas, 10);
    assertEquals(0, scene.damageTaken);
  }

  // Damage rules: the tank takes only blasts (kind 4); a dying unit takes no more damage; a
  // mounted gun that is hit dismounts into a soldier (34).
  @Test
  public void damageRules() throws Exception {
    startMission(true);
    PursuitUnit tank = spawn(39, 35, 25, 0);
    // Every kind except 4; none may lower the tank's health.
    int[] kinds = {0, 1, 2, 3, 5, 6};
    for (int i = 0; i < kinds.length; i++) {
      tank.onContact(50, kinds[i], player);
    }
    assertEquals(tank.maxHealth, tank.health);
    tank.onContact(50, 4, null);
    assertEquals(tank.maxHealth - 50, tank.health);

    PursuitUnit soldier = spawn(31, 11, 31, 0);
    soldier.onContact(500, 0, player);
    assertTrue(soldier.isDying());
    int total = scene.enemyDamage;
    soldier.onContact(50, 4, player);
    // Health stays at -1 after the lethal hit, and the later hit adds nothing to enemyDamage.
    assertEquals(-1, soldier.health);
    assertEquals(total, scene.enemyDamage);

    PursuitUnit gun = spawn(28, 23, 25, 0);
    // Any hit, however small, turns the mounted gun into a soldier of kind 34.
    gun.onContact(10, 0, player);
    assertEquals(34, gun.shape.kind);
  }
}

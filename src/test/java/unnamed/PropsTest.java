package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Props, pickups, explosions and effects (issue 9), through the game scene of mission 1: the player
 * starts at (23, 31) facing -z on open floor (key 4 walks toward +x there), the map's objectives
 * (kind 16) stand at (5, 19) and (43, 11), its wave spawner (59) at (23, 3).
 */
public class PropsTest {
  /**
   * One world unit in 16.16 fixed point, so map coordinates in units are multiplied by U. For
   * example, the player's start x of 23 becomes 1507328.
   */
  private static final int U = 65536;
  private GameCanvas canvas;
  private GameplayScene scene;

  private GameplayScene start() throws Exception {
    canvas = Device.start();
    Device.frames(canvas, 3);
    scene = Device.mission(canvas, 0);
    return scene;
  }

  /** Spawns kind on the floor at (x, z), in world units. */
  private GameObject spawn(int kind, int x, int z) {
    // The object is placed at the map's floor height under (x, z), so it rests on ramps and blocks
    // instead of at y 0.
    return scene.spawn(kind, x * U, scene.grid.heightAt(x * U, 0, z * U), z * U, 0);
  }

  /** A pickup dropped as a crate or a dispenser drops it: a 500 ms arc. */
  private ChaseSprite drop(int kind, int x, int z) {
    ChaseSprite pickup = (ChaseSprite) spawn(kind, x, z);
    pickup.setLaunch(0, 0, 0, 128679, 500, 4);
    return pickup;
  }

  /** A grenade or beacon landing where it was thrown from, as Pathed throws it. */
  private ChaseSprite lob(int kind, int x, int z) {
    ChaseSprite sprite = (ChaseSprite) spawn(kind, x, z);
    // The flight takes 1000 ms, so the tests wait 11 or more 100 ms frames before they expect the
    // blast.
    sprite.setLaunch(0, 0, 0, 180151, 1000, 8);
    return sprite;
  }

  /**
   * Every element is cast to GameObject, so the vector must hold only game objects.
   */
  private static int count(Vector objects, int kind) {
    int n = 0;
    for (int i = 0; i < objects.size(); i++) {
      if (((GameObject) objects.elementAt(i)).shape.kind == kind) {
        n++;
      }
    }
    return n;
  }

  /** Holds a key down for n frames, then releases it over one more. */
  private void hold(int key, int n) throws Exception {
    // One call advances n + 1 frames: n with the key down and one for the release.
    canvas.keyPressed(key);
    Device.frames(canvas, n);
    canvas.keyReleased(key);
    Device.frame(canvas);
  }

  /** A figure that counts how often it is drawn. */
  static final class CountingPart extends Part {
    int draws;

    public void render(Graphics3D g, int x, int y, FigureLayout layout, Effect3D effect) {
      draws++;
    }

    public void update(int frame) {
    }
  }

  // Job: a landed pickup blinks (drawn about 500 ms, hidden 100 ms), and walking over it collects it.
  @Test
  public void pickupBlinksAndIsCollectedWhenWalkedOver() throws Exception {
    start();
    ChaseSprite pickup = drop(62, 31, 31);
    // Six 100 ms frames cover the 500 ms arc, so the pickup has landed before the blinks are
    // counted.
    Device.frames(canvas, 6);
    CountingPart figure = new CountingPart();
    scene.models.figures[pickup.shape.partIds[0]] = figure;
    int shown = 0;
    int hidden = 0;
    // Twelve frames span two 600 ms blink cycles, about 10 shown and 2 hidden. The check allows
    // for where the cycle starts.
    for (int i = 0; i < 12; i++) {
      figure.draws = 0;
      Device.frame(canvas);
      if (figure.draws > 0) {
        shown++;
      } else {
        hidden++;
      }
    }
    assertTrue("blinks: shown " + shown + " hidden " + hidden, hidden >= 2 && shown >= 4 * hidden);
    assertTrue(scene.props.contains(pickup));
    assertEquals(0, scene.player.currentItem.type);
    // Key 52 is '4', which walks toward +x here, from x 23 to the pickup at x 31.
    hold(52, 3);
    Device.frames(canvas, 2);
    assertFalse("collected", scene.props.contains(pickup));
    assertEquals("the pickup's gun is in hand", 1, scene.player.currentItem.type);
  }

  // Rule: a pickup is not collected in flight, only once landed, and one left lying expires 20 s
  // after landing.
  @Test
  public void pickupIsCollectableOnlyLandedAndExpires() throws Exception {
    start();
    // This pickup is dropped on the player's start, so it can be collected as soon as it lands.
    // After 3 frames it is still in flight; after 6 it has landed.
    ChaseSprite onPlayer = drop(65, 23, 31);
    // This one is 12 units from the player, so nothing collects it and it can expire.
    ChaseSprite far = drop(65, 35, 31);
    Device.frames(canvas, 3);
    assertTrue("in flight", scene.props.contains(onPlayer));
    Device.frames(canvas, 3);
    assertFalse("landed on the player", scene.props.contains(onPlayer));
    assertEquals("one grenade", 1, canvas.getWeapon(4).count());
    // 6 + 185 = 191 frames from the drop is 18.6 s after the 500 ms landing. Another 15 frames
    // reach 20.1 s, which is past the 20 s expiry.
    Device.frames(canvas, 185);
    assertTrue("still there 18 s after landing", scene.props.contains(far));
    Device.frames(canvas, 15);
    assertFalse("expired", scene.props.contains(far));
  }

  // Rule: a pickup the map places (mission 1's health pack) does not expire; it still lies there
  // after a minute, and the player then collects it.
  @Test
  public void placedPickupStaysUntilCollected() throws Exception {
    start();
    ChaseSprite pack = null;
    for (int i = 0; i < scene.props.size(); i++) {
      if (((ChaseSprite) scene.props.elementAt(i)).shape.kind == 67) {
        pack = (ChaseSprite) scene.props.elementAt(i);
      }
    }
    // 600 frames is 60 s, three times the expiry of a dropped pickup.
    Device.frames(canvas, 600);
    assertTrue(scene.props.contains(pack));
    scene.player.setPosition(pack.posX, pack.posY, pack.posZ);
    Device.frames(canvas, 2);
    assertFalse("collected", scene.props.contains(pack));
  }

  // Job: the player throws a grenade (hold 5, move the marker with 2, release): it flies its arc
  // for a second, explodes at the marker, hurts the unit there and shows its blast effect.
  @Test
  public void thrownGrenadeFliesExplodesHurtsAndShowsItsEffect() throws Exception {
    start();
    // Dropping a grenade pickup (65) on the player gives it one grenade to throw.
    drop(65, 23, 31);
    Device.frames(canvas, 6);
    Device.press(canvas, 49);
    assertEquals("grenade in hand", 4, scene.player.currentItem.type);
    Device.frames(canvas, 4);
    // Key 53 ('5') is held to aim. Key 50 ('2') moves the marker toward -z, more than 13 units
    // away, so the player stays outside the 12-unit blast.
    canvas.keyPressed(53);
    Device.frames(canvas, 2);
    canvas.keyPressed(50);
    Device.frames(canvas, 2);
    canvas.keyReleased(50);
    Device.frame(canvas);
    int aimX = scene.aimMarker.posX;
    int aimZ = scene.aimMarker.posZ;
    assertTrue("the marker moved out of the blast's reach", scene.player.posZ - aimZ > 13 * U);
    // The unit is 2 units from the marker, well inside the blast radius.
    PursuitUnit target = (PursuitUnit) scene.spawn(33, aimX + 2 * U, 0, aimZ, 0);
    canvas.keyReleased(53);
    Device.frames(canvas, 3);
    assertEquals("thrown", 1, count(scene.props, 68));
    assertEquals("used up", 0, canvas.getWeapon(4).count());
    ChaseSprite grenade = null;
    for (int i = 0; i < scene.props.size(); i++) {
      if (((ChaseSprite) scene.props.elementAt(i)).shape.kind == 68) {
        grenade = (ChaseSprite) scene.props.elementAt(i);
      }
    }
    Device.frames(canvas, 4);
    // Seven frames after the throw is mid-way through the 1000 ms flight, so no blast effect
    // exists yet.
    assertTrue("in flight toward the marker", grenade.posZ < scene.player.posZ - 3 * U && grenade.posZ > aimZ + 3 * U);
    assertEquals(0, count(scene.effects, 79));
    Device.frames(canvas, 8);
    assertFalse("exploded", scene.props.contains(grenade));
    // It lands one 100 ms tick of its flight past the marker (setLaunch's rounded step).
    assertEquals("at the marker", aimX, grenade.posX, 2 * U);
    assertEquals(aimZ, grenade.posZ, 2 * U);
    assertTrue("the unit there is hurt", target.health < 100);
    assertEquals("the thrower is not", 1000, scene.player.health);
    assertEquals("its blast effect", 1, count(scene.effects, 79));
  }

  // Rule: a blast does max(25, 1550 - 1550 d^2 / r^2) at distance d within its radius r (12 for a
  // grenade) and nothing beyond.
  @Test
  public void blastDamageFallsOffWithDistance() throws Exception {
    start();
    // All units stand at x 3 and the grenade lands at (3, 33), so each distance is measured along
    // z alone.
    int[] distances = {0, 6, 11, 13};
    PursuitUnit[] units = new PursuitUnit[distances.length];
    for (int i = 0; i < units.length; i++) {
      units[i] = (PursuitUnit) spawn(33, 3, 33 - distances[i]);
      // Tough enough to live through it, so that health shows the whole damage.
      units[i].health = 2000;
    }
    lob(68, 3, 33);
    Device.frames(canvas, 11);
    // With r 12: d 6 gives 1550 - 387 = 1163, and d 11 gives 1550 - 1302 = 248. d 13 lies beyond
    // the radius. The floor of 25 does not come into play at these distances.
    int[] expected = {1550, 1550 - 1550 * 36 / 144, 1550 - 1550 * 121 / 144, 0};
    for (int i = 0; i < units.length; i++) {
      assertEquals("at distance " + distances[i], expected[i], 2000 - units[i].health, 8);
    }
  }

  // Job: a barrel is not set off by gunfire, but a blast sets it off 300 ms later, and its own
  // blast (15 units) hurts what the first one did not reach.
  @Test
  public void barrelExplodesFromABlast() throws Exception {
    start();
    ChaseSprite barrel = (ChaseSprite) spawn(24, 5, 28);
    barrel.onContact(50, 0, scene.player);
    Device.frames(canvas, 5);
    assertTrue("gunfire leaves it", scene.props.contains(barrel));
    // This unit is 17 units from the grenade at z 33, beyond its 12, but 12 units from the barrel
    // at z 28, inside the barrel's 15.
    PursuitUnit beyond = (PursuitUnit) spawn(33, 5, 16);
    lob(68, 5, 33);
    Device.frames(canvas, 11);
    assertEquals("the grenade goes off", 1, count(scene.effects, 79));
    assertTrue(scene.props.contains(barrel));
    assertEquals("out of the grenade's reach", 100, beyond.health);
    // Four more frames cover the barrel's 300 ms delay.
    Device.frames(canvas, 4);
    assertFalse("the barrel goes off", scene.props.contains(barrel));
    assertEquals(2, count(scene.effects, 79));
    assertTrue("its blast reaches further", beyond.health < 100);
  }

  // Job: an objective withstands a grenade but an airstrike destroys it; with both of the map's
  // objectives destroyed the mission is complete.
  @Test
  public void objectiveIsDestroyedByAnAirstrike() throws Exception {
    start();
    ChaseSprite first = null;
    ChaseSprite second = null;
    // Objectives are taken in props order; the first one is at (5, 19).
    for (int i = 0; i < scene.props.size(); i++) {
      ChaseSprite c = (ChaseSprite) scene.props.elementAt(i);
      if (c.shape.kind == 16) {
        if (first == null) {
          first = c;
        } else {
          second = c;
        }
      }
    }
    // The grenade lands 2 units from the first objective, inside its blast.
    lob(68, 7, 19);
    Device.frames(canvas, 12);
    assertEquals("a grenade leaves it standing", 0, first.state);
    lob(69, 5, 19);
    lob(69, 43, 11);
    // After 58 frames neither airstrike has gone off; 3 more frames set off both.
    Device.frames(canvas, 58);
    assertEquals(0, first.state);
    assertEquals(0, scene.result);
    Device.frames(canvas, 3);
    assertTrue("destroyed", first.isDying() && second.isDying());
    assertTrue("the wreck stays", scene.props.contains(first));
    assertEquals("mission complete", 1, scene.result);
    Device.frames(canvas, 28);
    assertTrue("back to the title", Device.scene(canvas) instanceof TitleScene);
  }

  // Job: a door waits for the area to be clear, holds the camera for 3 s, then the player walks up,
  // kicks it open, and it leaves the world 750 ms later.
  @Test
  public void doorOpensOnThePlayersKick() throws Exception {
    start();
    ChaseSprite door = (ChaseSprite) spawn(19, 31, 31);
    // Its trigger id, as a map OBJ line gives it (no GATE line: the gate is clear).
    door.triggerId = 0;
    Device.frames(canvas, 3);
    assertEquals("shut while hostile units live", 0, door.state);
    // The area is cleared: the map's wave spawner and units leave.
    for (int i = scene.props.size() - 1; i >= 0; i--) {
      if (((ChaseSprite) scene.props.elementAt(i)).shape.kind == 59) {
        scene.props.removeElementAt(i);
      }
    }
    scene.units.removeAllElements();
    Device.frame(canvas);
    assertSame("takes the camera", door, scene.focus);
    // 1 + 31 frames is 3.2 s, past the 3 s camera hold.
    Device.frames(canvas, 31);
    assertNull(scene.focus);
    assertTrue("shut until the player comes", scene.findBlocker(door.posX, door.posZ, null) >= 0);
    // The player walks from x 23 toward the door at x 31. The 12 frames cover the walk, the kick
    // and the 750 ms before removal.
    hold(52, 2);
    Device.frames(canvas, 12);
    assertFalse("kicked open and gone", scene.props.contains(door));
    assertEquals(-1, scene.findBlocker(door.posX, door.posZ, null));
  }

  // Job: the wave spawner sends 11 units from its spawn points, one at a point at a time, and ends
  // the round (mission complete, back to the title) once they and the map's units are down.
  @Test
  public void waveSpawnerSendsItsEnemiesThenEndsTheRound() throws Exception {
    start();
    ChaseSprite wave = null;
    for (int i = 0; i < scene.props.size(); i++) {
      if (((ChaseSprite) scene.props.elementAt(i)).shape.kind == 59) {
        wave = (ChaseSprite) scene.props.elementAt(i);
      }
    }
    assertEquals("one at each of its two points", 2, wave.spawnCount);
    // Downing every unit each frame frees the spawn points for the next unit. The loop stops after
    // 300 frames if the count never reaches 11.
    for (int i = 0; i < 300 && wave.spawnCount < 11; i++) {
      for (int k = 0; k < scene.units.size(); k++) {
        ((PursuitUnit) scene.units.elementAt(k)).onContact(1000, 0, null);
      }
      Device.frame(canvas);
    }
    assertEquals(11, wave.spawnCount);
    Device.frames(canvas, 5);
    assertEquals("no more than 11", 11, wave.spawnCount);
    assertEquals("not while one of them lives", 0, scene.result);
    // Up to 20 frames are allowed for the last units to go down and the round to end.
    for (int i = 0; i < 20 && scene.result == 0; i++) {
      for (int k = 0; k < scene.units.size(); k++) {
        ((PursuitUnit) scene.units.elementAt(k)).onContact(1000, 0, null);
      }
      Device.frame(canvas);
    }
    assertEquals("mission complete", 1, scene.result);
    Device.frames(canvas, 28);
    assertTrue("back to the title", Device.scene(canvas) instanceof TitleScene);
  }

  // The mission's intro (its Timeline): the camera first shows the objective, holds on it, then
  // pans back to the player.
  @Test
  public void introShowsTheObjectiveThenThePlayer() throws Exception {
    start();
    // This assumes the first prop is the objective; the hasBit(8) check below confirms it.
    GameObject objective = (GameObject) scene.props.elementAt(0);
    assertTrue(objective.shape.hasBit(8));
    int centre = canvas.getWidth() / 2;
    int[] at = new int[2];
    scene.projectPoint(at, new int[] {objective.posX, objective.posY, objective.posZ});
    assertEquals(centre, at[0], 2);
    Pathed p = scene.player;
    scene.projectPoint(at, new int[] {p.posX, p.posY, p.posZ});
    assertTrue(Math.abs(at[0] - centre) > 20);
    Device.frames(canvas, 40);
    scene.projectPoint(at, new int[] {p.posX, p.posY, p.posZ});
    assertEquals(centre, at[0], 2);
  }
}

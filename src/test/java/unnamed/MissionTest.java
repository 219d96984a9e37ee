package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 6: playing a mission through the game scene as GameCanvas builds it, keys as the device sends them. */
public class MissionTest {
  private static final int KEY_UP = 50;
  private static final int KEY_DOWN = 56;
  private static final int KEY_FIRE = 53;
  private static final int SOFT_RIGHT = -7;
  private static final int BACK = -8;

  // Mission 2, with a mounted gun, played to its end: its gunner, hit, lands on floor that the
  // player can reach; once every hostile unit is beaten the wave ends, the result shows and the
  // next mission is unlocked.
  @Test
  public void missionWithAMountedGunEnds() throws Exception {
    GameCanvas canvas = Device.start();
    canvas.resetStats();
    GameplayScene scene = Device.mission(canvas, 1);
    Pathed player = scene.player;
    TileMap map = scene.grid;
    PursuitUnit gun = null;
    for (int i = 0; i < scene.units.size(); i++) {
      PursuitUnit unit = (PursuitUnit) scene.units.elementAt(i);
      if (unit.shape.kind == 28) {
        gun = unit;
      }
    }
    // A light hit turns the gun, kind 28, into its gunner, kind 34.
    gun.onContact(10, 0, player);
    assertEquals(34, gun.shape.kind);
    assertNotNull("the gunner can be reached", map.findPath(map.toColumn(player.posX), map.toRow(player.posZ),
        map.toColumn(gun.posX), map.toRow(gun.posZ)));
    // Each frame, every hostile unit that is still alive takes 1000; the cap of 400 frames stops a
    // wave that never ends. Result 1 is a win.
    for (int i = 0; i < 400 && scene.result == 0; i++) {
      for (int j = 0; j < scene.units.size(); j++) {
        PursuitUnit unit = (PursuitUnit) scene.units.elementAt(j);
        if (unit.shape.isKindOf(4) && !unit.isDying() && !unit.isDead()) {
          unit.onContact(1000, 0, player);
        }
      }
      Device.frame(canvas);
    }
    assertEquals(1, scene.result);
    // Forty frames cover the result screen and the move back to the title.
    Device.frames(canvas, 40);
    assertTrue(Device.scene(canvas) instanceof TitleScene);
    assertEquals(2, canvas.unlockedLevel);
  }

  // Firing at an enemy in view hurts and kills it; the magazine falls, and an empty one reloads.
  @Test
  public void firingKillsAnEnemyAndReloads() throws Exception {
    GameCanvas canvas = Device.start();
    // Invulnerability keeps return fire from ending the mission before the reload is checked.
    canvas.invulnerable = true;
    GameplayScene scene = Device.mission(canvas, 0);
    Pathed player = scene.player;
    PursuitUnit enemy = (PursuitUnit) spawnInSight(scene, 31, 6);
    WeaponDef rifle = player.currentItem;
    int magazine = rifle.charges;
    canvas.keyPressed(KEY_FIRE);
    // Fire stays held: the loop first waits for the kill, then the next loop waits for an empty
    // magazine.
    for (int i = 0; i < 100 && scene.units.contains(enemy); i++) {
      Device.frame(canvas);
    }
    assertFalse("the enemy died and left", scene.units.contains(enemy));
    assertTrue(rifle.charges < magazine);
    for (int i = 0; i < 100 && rifle.charges > 0; i++) {
      Device.frame(canvas);
    }
    canvas.keyReleased(KEY_FIRE);
    // reloadTime is in ms and a frame is 100 ms; the extra 10 frames are a margin.
    Device.frames(canvas, rifle.reloadTime / 100 + 10);
    assertEquals(rifle.capacity, rifle.charges);
  }

  // Enemies see and shoot the player: health falls; the player's death fails the mission and
  // the retry soft key starts it again.
  @Test
  public void enemiesShootThePlayerAndDeathFailsTheMission() throws Exception {
    GameCanvas canvas = Device.start();
    canvas.invulnerable = false;
    GameplayScene scene = Device.mission(canvas, 0);
    Pathed player = scene.player;
    // From cover the player might never be hit, so the loop would stop only at its 600-frame cap.
    // 1000 is full health.
    leaveCover(scene);
    spawnInSight(scene, 31, 8);
    for (int i = 0; i < 600 && player.health == 1000; i++) {
      Device.frame(canvas);
    }
    assertTrue(player.health < 1000);
    // 5000 is more than any health the player can have, so the player dies. The scene result 2
    // marks the failure.
    player.onContact(5000, 0, null);
    Device.frames(canvas, 40);
    assertTrue(player.isDead());
    assertEquals(2, scene.result);
    // LSK on the failure screen retries; it must build a new scene, not reuse the old one.
    Device.press(canvas, -6);
    assertNotSame(scene, Device.scene(canvas));
    assertTrue(Device.scene(canvas) instanceof GameplayScene);
  }

  // The pause soft key opens the pause menu; a help page shows and back returns; resume plays on.
  @Test
  public void pauseMenuHelpAndResume() throws Exception {
    GameCanvas canvas = Device.start();
    GameplayScene scene = Device.mission(canvas, 1);
    Device.press(canvas, SOFT_RIGHT);
    assertEquals(3, canvas.menuState);
    // player.step serves as the clock for checking that the world stands still.
    int time = scene.player.step;
    Device.press(canvas, KEY_DOWN);
    Device.press(canvas, KEY_FIRE);
    assertEquals(4, canvas.menuState);
    Device.press(canvas, BACK);
    assertEquals(3, canvas.menuState);
    assertEquals("the world stands still while paused", time, scene.player.step);
    Device.press(canvas, KEY_UP);
    Device.press(canvas, KEY_FIRE);
    assertEquals(-1, canvas.menuState);
    Device.frames(canvas, 2);
    assertTrue(scene.player.step > time);
  }

  // Meeting the objective completes the mission: mission select shows the next mission unlocked
  // and the mission's figures, and they are still there after a restart.
  @Test
  public void completedMissionUnlocksTheNextAndIsSaved() throws Exception {
    GameCanvas canvas = Device.start();
    canvas.resetStats();
    GameplayScene scene = Device.mission(canvas, 0);
    scene.endRound();
    Device.frames(canvas, 30);
    assertTrue(Device.scene(canvas) instanceof TitleScene);
    assertEquals(1, canvas.unlockedLevel);
    assertEquals(1, canvas.unlockedMap);
    assertTrue(canvas.bestScores[0] > 0);
    assertTrue(canvas.foeCounts[0] > 0);
    int best = canvas.bestScores[0];
    GameCanvas restarted = Device.start();
    assertEquals(1, restarted.unlockedLevel);
    assertEquals(best, restarted.bestScores[0]);
  }

  /**
   * Places a unit of kind about distance units from the player, on open floor in its sight and
   * where the player has no cover from it.
   */
  static GameObject spawnInSight(GameplayScene scene, int kind, int distance) {
    Pathed p = scene.player;
    TileMap map = scene.grid;
    for (int dx = 0; dx <= 16; dx++) {
      for (int sign = -1; sign <= 1; sign += 2) {
        // Positions are 16.16 fixed point, so << 16 is one unit. Columns are tried left, then
        // right, at a fixed distance ahead in -z.
        int x = p.posX + sign * (dx << 16);
        int z = p.posZ - (distance << 16);
        // The spot must have a clear line to the player and a free 2 by 2 unit square around it.
        if (map.lineClear(p.posX, p.posZ, x, z, 512) && !map.isBlockedRect(x - 65536, z - 65536, 131072, 131072, 256)
            && !p.isCoveredFrom(x, z)) {
          return scene.spawn(kind, x, map.heightAt(x, 0, z), z, 0);
        }
      }
    }
    throw new AssertionError("no open spot in sight");
  }

  /** Moves the player to the nearest open floor cell without cover. */
  static void leaveCover(GameplayScene scene) {
    TileMap map = scene.grid;
    int col = map.toColumn(scene.player.posX);
    int row = map.toRow(scene.player.posZ);
    // Rows ahead of the player are searched first, widening by one column each step; only flags
    // exactly 1 count. If no such cell is found, the player stays where it is.
    for (int d = 0; d < 6; d++) {
      for (int c = col - d; c <= col + d; c++) {
        int flags = map.flagsAt(c, row - d);
        if (flags == 1) {
          int x = map.xOfCol(c) + 65536;
          int z = map.zOfRow(row - d) + 65536;
          scene.player.setPosition(x, map.heightAt(x, 0, z), z);
          return;
        }
      }
    }
  }
}

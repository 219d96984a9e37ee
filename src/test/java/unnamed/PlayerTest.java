package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 7: the player (Pathed) and its weapons as the game scene drives them, keys as the device sends them. */
public class PlayerTest {
  private static final int KEY_SWITCH = 49;
  private static final int KEY_FIRE = 53;

  private GameCanvas canvas;
  private GameplayScene scene;
  private Pathed player;

  /** Mission 1; the player stands at its start (cell 11, 15), facing -z, open floor around it. */
  private void startMission() throws Exception {
    canvas = Device.start();
    scene = Device.mission(canvas, 0);
    player = scene.player;
  }

  private int countKind(int kind) {
    int n = 0;
    for (int i = 0; i < scene.props.size(); i++) {
      if (((ChaseSprite) scene.props.elementAt(i)).shape.kind == kind) {
        n++;
      }
    }
    return n;
  }

  /** Holds fire until the magazine is empty (at most 60 frames). */
  private void fireUntilEmpty() throws Exception {
    canvas.keyPressed(KEY_FIRE);
    // The 60-frame cap stops a gun that never empties.
    for (int i = 0; i < 60 && player.currentItem.charges > 0; i++) {
      Device.frame(canvas);
    }
    // The release and one more frame let the scene see the trigger let go.
    canvas.keyReleased(KEY_FIRE);
    Device.frame(canvas);
  }

  // Fire: each shot takes a round (state 3); an empty magazine starts the reload, which refills it.
  @Test
  public void firesReloadsAndRefills() throws Exception {
    startMission();
    WeaponDef gun = player.currentItem;
    int full = gun.charges;
    assertTrue(gun.infinite && full > 1);
    canvas.keyPressed(KEY_FIRE);
    // One frame with fire held gives exactly one shot.
    Device.frame(canvas);
    assertEquals(3, player.state);
    assertEquals(full - 1, gun.charges);
    // The release separates this single shot from the held fire in fireUntilEmpty.
    canvas.keyReleased(KEY_FIRE);
    Device.frame(canvas);
    fireUntilEmpty();
    assertEquals(0, gun.charges);
    Device.frames(canvas, 5);
    assertTrue("reload running", player.isTimed());
    Device.frames(canvas, gun.reloadTime / 100 + 1);
    assertFalse(player.isTimed());
    assertEquals(full, gun.charges);
  }

  // Pick up: the weapon a broken crate drops is collected when it lands by the player and equipped.
  @Test
  public void picksUpWhatACrateDrops() throws Exception {
    startMission();
    // The crate, kind 5, is placed 3 units ahead; 15 frames let it break and drop its item, and
    // the item reach the player.
    scene.spawn(5, player.posX, player.posY, player.posZ - (3 << 16), 0);
    Device.frames(canvas, 15);
    assertEquals(0, countKind(62));
    WeaponDef gun = canvas.getWeapon(1);
    assertSame(gun, player.currentItem);
    assertEquals(gun.capacity, gun.charges);
  }

  // Damage and regeneration: a hit costs health (state 10); 3 s later health comes back at 20/s.
  @Test
  public void takesDamageAndRegenerates() throws Exception {
    startMission();
    player.onContact(100, 0, null);
    assertEquals(900, player.health);
    Device.frame(canvas);
    assertEquals(10, player.state);
    // Frame 1 and 29 more make 3 s, or 30 frames, with no regeneration.
    Device.frames(canvas, 29);
    assertEquals("no regeneration in the first 3 s", 900, player.health);
    Device.frames(canvas, 11);
    assertTrue(player.health > 900);
    // At 20/s, or 2 a frame, the missing 100 comes back within 50 frames.
    Device.frames(canvas, 50);
    assertEquals(1000, player.health);
  }

  // Rule: an empty magazine with reserve reloads from it; without reserve a kept pickup gun
  // gives way to the base gun, and a drop-when-empty gun is dropped at the player's feet, where
  // it gives no rounds back.
  @Test
  public void reloadsFromReserveOrDropsTheEmptyGun() throws Exception {
    startMission();
    player.pickUp(62);
    Device.frames(canvas, 20);
    WeaponDef rifle = canvas.getWeapon(1);
    assertSame(rifle, player.currentItem);
    int reserve = rifle.count;
    fireUntilEmpty();
    Device.frames(canvas, rifle.reloadTime / 100 + 3);
    assertEquals(rifle.capacity, rifle.charges);
    // The reload takes one full magazine from the reserve.
    assertEquals(reserve - rifle.capacity, rifle.count);

    // With no reserve the kept pickup gun gives way to gun 0, and no kind 62 prop is left behind.
    rifle.count = 0;
    fireUntilEmpty();
    Device.frames(canvas, 3);
    assertEquals(0, player.currentItem.type);
    assertEquals(0, countKind(62));

    player.pickUp(64);
    Device.frames(canvas, 20);
    WeaponDef launcher = canvas.getWeapon(3);
    assertSame(launcher, player.currentItem);
    launcher.count = 0;
    fireUntilEmpty();
    // After its last shot the launcher is dropped at the player's feet; the 12 extra frames give
    // it time to land.
    Device.frames(canvas, launcher.fireInterval / 100 + 12);
    assertEquals(0, player.currentItem.type);
    assertEquals(0, countKind(64));
    assertEquals(0, launcher.charges + launcher.count);
  }

  // Rule: the view anchor follows the player only while it stands or walks (states 0 and 1).
  @Test
  public void viewAnchorFollowsOnlyAStandingOrWalkingPlayer() throws Exception {
    startMission();
    int x = scene.grid.viewX;
    player.onContact(100, 0, null);
    // A hurt player, in state 10, is moved 4 units; viewX must stay where it was.
    player.setPosition(player.posX + (4 << 16), player.posY, player.posZ);
    Device.frame(canvas);
    assertEquals(10, player.state);
    assertEquals(x, scene.grid.viewX);
  }

  // Rule: switching skips empty slots, pickup guns the player does not carry, and the carried
  // item (5) while a foe is near.
  @Test
  public void switchSkipsUnavailableSlots() throws Exception {
    startMission();
    canvas.getWeapon(3).refill();
    canvas.getWeapon(4).setCount(1);
    player.pickUp(66);
    Device.frames(canvas, 20);
    assertEquals(5, player.currentItem.type);
    assertTrue(scene.nearFoeCount > 0);
    // Starting from item 5, slots 1 to 3 and item 5 are skipped while a foe is near.
    int[] expected = {0, 4, 0};
    for (int i = 0; i < expected.length; i++) {
      Device.press(canvas, KEY_SWITCH);
      assertEquals(expected[i], player.currentItem.type);
    }
    assertFalse("no HUD animation without item 5", canvas.g_resourceTable.hudCursor.running);
    scene.units.removeAllElements();
    // Removing every unit clears the near foe, so two presses from 0 go through 4 and reach 5.
    Device.press(canvas, KEY_SWITCH);
    Device.press(canvas, KEY_SWITCH);
    assertEquals(5, player.currentItem.type);
    assertTrue("item 5 in hand plays its HUD animation", canvas.g_resourceTable.hudCursor.running);
    assertEquals(43, canvas.g_resourceTable.hudCursor.index);
  }

  // Rule: a second hit during the regeneration delay starts the delay again.
  @Test
  public void aHitRestartsTheRegenerationDelay() throws Exception {
    startMission();
    player.onContact(100, 0, null);
    Device.frames(canvas, 20);
    player.onContact(100, 0, null);
    // By now 45 frames have passed since the first hit, which is past its 30-frame delay, but only
    // 25 since the second; health must not have returned yet.
    Device.frames(canvas, 25);
    assertEquals(800, player.health);
    Device.frames(canvas, 10);
    assertTrue(player.health > 800);
  }
}

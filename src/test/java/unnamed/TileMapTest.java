package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The level map on the shipped mission maps, as the scene builds it (Overlay.newMap). Mission 1
 * (resource 20) has a wall block at cols 10-11, rows 9-11 (x 20..24, z 18..24), walls at row 4
 * cols 6-10 and 13-16, at col 6 rows 2-3, and low walls ('o') at row 7 cols 4-7.
 */
public class TileMapTest {
  private static final int U = 65536;

  private static TileMap mission1() throws Exception {
    return Device.mission(Device.start(), 0).grid;
  }

  private static boolean isWall(TileMap map, int x, int z) {
    // Bit 256 marks a cell as a wall. World x and z are converted to column and row first.
    return (map.flagsAt(map.toColumn(x), map.toRow(z)) & 256) != 0;
  }

  // isBlockedRect blocks at walls and off the map; slide stops flush and moves the free axis.
  @Test
  public void boxesCollideWithWallsAndSlideAlongThem() throws Exception {
    TileMap map = mission1();
    // Cells are 2 units wide, so the row 4 wall spans z 8..10. A 2×2 box at z 10 touches it flush
    // and is free, while one at 10 * U - 1 overlaps it.
    assertFalse(map.isBlockedRect(16 * U, 10 * U, 2 * U, 2 * U, 256));
    assertTrue(map.isBlockedRect(16 * U, 10 * U - 1, 2 * U, 2 * U, 256));
    // The box at (8, 14) covers col 4, row 7, a low wall. A low wall carries bit 256 but not 512.
    assertTrue(map.isBlockedRect(8 * U, 14 * U, 2 * U, 2 * U, 256));
    assertFalse(map.isBlockedRect(8 * U, 14 * U, 2 * U, 2 * U, 512));
    assertTrue(map.isBlockedRect(-2 * U, 10 * U, 2 * U, 2 * U, 256));

    // slide takes the target point, then the start point, then the box's offset and size. Offset
    // -U and size 2U centre the box on the point, so a point at z 11 has its edge on z 10. It
    // returns true only when the move was cut short.
    int[] out = new int[2];
    // Toward -z into the row 4 wall: x moves, z stops with the box's edge on z = 10.
    assertTrue(map.slide(out, 19 * U, 9 * U, 17 * U, 11 * U, -U, -U, 2 * U, 2 * U, 256));
    assertEquals(19 * U, out[0]);
    assertEquals(11 * U, out[1]);
    // Toward +x into the col 6 wall: x stops with the box's edge on x = 12, z moves.
    assertTrue(map.slide(out, 13 * U, 5 * U, 11 * U, 7 * U, -U, -U, 2 * U, 2 * U, 256));
    assertEquals(11 * U, out[0]);
    assertEquals(5 * U, out[1]);
    // Nothing in the way.
    assertFalse(map.slide(out, 17 * U, 13 * U, 17 * U, 11 * U, -U, -U, 2 * U, 2 * U, 256));
    assertEquals(13 * U, out[1]);
  }

  // lineClear: blocked by a wall of the mask (512), clear over floor and low walls (256 only).
  @Test
  public void linesAreClearUnlessAWallOfTheMaskCrossesThem() throws Exception {
    TileMap map = mission1();
    // Row z 21 from x 19 to 25 crosses the wall block at x 20..24, which carries bit 512.
    assertFalse(map.lineClear(19 * U, 21 * U, 25 * U, 21 * U, 512));
    assertTrue(map.lineClear(3 * U, 25 * U, 45 * U, 25 * U, 512));
    // This line crosses the row 7 low wall, so it is clear under mask 512 and blocked under 256.
    assertTrue(map.lineClear(11 * U, 13 * U, 11 * U, 17 * U, 512));
    assertFalse(map.lineClear(11 * U, 13 * U, 11 * U, 17 * U, 256));
  }

  // findPath: king steps after the start around walls and marked cells; none to a wall.
  @Test
  public void pathsGoAroundWallsAndMarkedCells() throws Exception {
    TileMap map = mission1();
    // The wall block at cols 10-11 stands between cols 9 and 12 on row 10, so the route has to go
    // around it. The route is flat (col, row) pairs that exclude the start and end on the goal.
    int[] route = map.findPath(9, 10, 12, 10);
    assertNotNull(route);
    assertEquals(12, route[route.length - 2]);
    assertEquals(10, route[route.length - 1]);
    assertTrue(route.length / 2 > 3);
    for (int i = 0; i < route.length; i += 2) {
      int c = route[i];
      int r = route[i + 1];
      int dc = c - (i == 0 ? 9 : route[i - 2]);
      int dr = r - (i == 0 ? 10 : route[i - 1]);
      assertTrue(Math.abs(dc) <= 1 && Math.abs(dr) <= 1 && (dc != 0 || dr != 0));
      assertEquals(0, map.flagsAt(c, r) & 256);
      // On a diagonal step both orthogonal neighbours must be free, so the route never cuts a wall
      // corner.
      assertEquals(0, map.flagsAt(c - dc, r) & 256);
      assertEquals(0, map.flagsAt(c, r - dr) & 256);
    }

    // The index is kept even so that it points at a column entry.
    int mid = (route.length / 4) * 2;
    map.markCell(route[mid], route[mid + 1]);
    int[] around = map.findPath(9, 10, 12, 10);
    assertNotNull(around);
    for (int i = 0; i < around.length; i += 2) {
      assertFalse(around[i] == route[mid] && around[i + 1] == route[mid + 1]);
    }
    // After the marks are cleared, the same search gives the same route again.
    map.resetOccupancy();
    assertArrayEquals(route, map.findPath(9, 10, 12, 10));

    // (10, 10) lies inside the wall block.
    assertNull(map.findPath(9, 10, 10, 10));
  }

  // setup on all six shipped maps: size, a free start, objects on free cell centres, built, a flare crate.
  @Test
  public void setupReadsEveryShippedMissionMap() throws Exception {
    GameCanvas canvas = Device.start();
    for (int m = 0; m < 6; m++) {
      GameplayScene scene = Device.mission(canvas, m);
      TileMap map = scene.grid;
      assertEquals(24, map.width);
      assertEquals(18, map.height);
      assertFalse(isWall(map, map.startX, map.startZ));
      assertEquals(map.startX, scene.player.posX);
      assertEquals(map.startZ, scene.player.posZ);
      assertTrue(map.objectCount > 5);
      boolean flareCrate = false;
      for (int i = 0; i < map.objectCount; i++) {
        int[] o = map.objects[i];
        flareCrate |= o[TileMap.OBJ_KIND] == 9;
        assertFalse("mission " + m + " object " + i, isWall(map, o[TileMap.OBJ_X], o[TileMap.OBJ_Z]));
        // Objects sit on cell centres, an odd number of units from the origin: U past a multiple
        // of 2U.
        assertEquals(U, (o[TileMap.OBJ_X] - map.originX) % (2 * U));
        assertEquals(U, (o[TileMap.OBJ_Z] - map.originZ) % (2 * U));
        assertEquals(map.heightAt(o[TileMap.OBJ_X], 0, o[TileMap.OBJ_Z]), o[TileMap.OBJ_Y]);
        assertTrue("mission " + m + " kind " + o[TileMap.OBJ_KIND], hasKind(scene, o[TileMap.OBJ_KIND]));
      }
      assertTrue("mission " + m + " places the flare crate", flareCrate);
    }
    TileMap first = Device.mission(canvas, 0).grid;
    assertEquals(23 * U, first.startX);
    assertEquals(31 * U, first.startZ);
    // The heading is in degrees in 16.16 (180 << 16), facing -z.
    assertEquals(180 << 16, first.startHeading);
    assertEquals(33, first.objects[0][TileMap.OBJ_KIND]);
    assertEquals(11 * U, first.objects[0][TileMap.OBJ_X]);
    assertEquals(13 * U, first.objects[0][TileMap.OBJ_Z]);
    assertEquals(4, first.countPath(0));
  }

  private static boolean hasKind(GameplayScene scene, int kind) {
    java.util.Vector[] lists = {scene.units, scene.props, scene.effects};
    for (int l = 0; l < lists.length; l++) {
      for (int i = 0; i < lists[l].size(); i++) {
        if (((GameObject) lists[l].elementAt(i)).shape.kind == kind) {
          return true;
        }
      }
    }
    return false;
  }

  // Job: the player driven into the wall block never enters it and slides past its corner.
  @Test
  public void playerCannotWalkThroughAWallAndSlidesAlongIt() throws Exception {
    GameCanvas canvas = Device.start();
    GameplayScene scene = Device.mission(canvas, 0);
    Pathed p = scene.player;
    // Walking toward -z from x 23 runs into the wall block at x 20..24, so x has to change for the
    // player to get past.
    canvas.keyPressed('2');
    for (int i = 0; i < 20; i++) {
      Device.frame(canvas);
      assertFalse(scene.grid.isBlockedRect(p.posX - U, p.posZ - U, 2 * U, 2 * U, 256));
    }
    canvas.keyReleased('2');
    assertTrue(p.posX != 23 * U);
    assertEquals(3 * U, p.posZ);
  }

  // Job: the player walks over a ramp and the block on mission 4; units stand at map height.
  @Test
  public void unitsStandAtTheMapsHeight() throws Exception {
    GameCanvas canvas = Device.start();
    GameplayScene scene = Device.mission(canvas, 3);
    TileMap map = scene.grid;
    Pathed p = scene.player;
    p.setPosition(35 * U, 0, 18 * U);
    int highest = 0;
    canvas.keyPressed('6');
    for (int i = 0; i < 10; i++) {
      Device.frame(canvas);
      assertEquals(map.heightAt(p.posX, 0, p.posZ), p.posY);
      highest = Math.max(highest, p.posY);
      for (int k = 0; k < scene.units.size(); k++) {
        PursuitUnit unit = (PursuitUnit) scene.units.elementAt(k);
        assertEquals(map.heightAt(unit.posX, 0, unit.posZ), unit.posY);
      }
    }
    canvas.keyReleased('6');
    assertEquals(U, highest);
    assertTrue(p.posX < 16 * U);
  }
}

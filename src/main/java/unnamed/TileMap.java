package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The level's grid of cells: walls, cover, heights, lines of sight, paths and placed objects.
 */
public final class TileMap {
   public int width;
   public int height;
   /** x of the view, set from the player each tick followPlayer runs; Pathed culls against it. */
   public int viewX;

   /** A cell is 2 world units (131072 in 16.16) on each side. */
   public static final int CELL_SHIFT = 17;
   /** Where a placed object's fields sit in objects[i]. */
   public static final int OBJ_KIND = 0;
   public static final int OBJ_X = 1;
   public static final int OBJ_Y = 2;
   public static final int OBJ_Z = 3;
   public static final int OBJ_HEADING = 4;
   /** The trigger id (-1 none): the object's GameObject.speed. */
   public static final int OBJ_TRIGGER = 5;
   /** The path id (-1 none): the object's GameObject.frames. */
   public static final int OBJ_PATH = 6;
   /** Column and row steps of the eight directions: 0 is +x, 2 is +z, 4 is -x, 6 is -z. */
   private static final int[] DIR_DC = {1, 1, 0, -1, -1, -1, 0, 1};
   /**
    * Odd indices are the diagonals; index d pairs DIR_DC[d] with DIR_DR[d].
    */
   private static final int[] DIR_DR = {0, 1, 1, 1, 0, -1, -1, -1};
   /** findPath's buffers, shared by every map until resetShared. */
   private static int[] sharedPrev;
   private static int[] sharedQueue;

   public ModelData models;
   public GameplayScene scene;
   /** World x and z of the corner of cell (0, 0). */
   public int originX;
   public int originZ;
   /** Per cell (row * width + col): flags, height (16.16), cover direction (-1 none). */
   public int[] flags;
   public int[] heights;
   private byte[] coverDirs;
   private boolean[] occupied;
   /** Per path id: x, z pairs of its points (cell centres), or null. */
   public int[][] paths;
   /** Gate flags per id, read by gateFlags. */
   public int[] gates;
   /** Placed objects: objects[i] = {kind, x, y, z, heading (16.16), speed, frames}. */
   public int[][] objects;
   public int objectCount;
   /** The player's start (startIdx-th START line, or the first). */
   public int startX;
   public int startY;
   public int startZ;
   public int startHeading;
   /** Objects a Timeline has put on the map; the scene draws them. */
   public Vector actors = new Vector();

   public TileMap(MapLoader loader, ModelData models, GameplayScene scene) {
      this.models = models;
      this.scene = scene;
   }

   /**
    * Reads the map grid resource resourceId (text, see the mission files: MAP, ORIGIN, ROW, HEIGHT,
    * START, OBJ, PATH, GATE lines) and takes its startIdx-th start as the player's start.
    */
   public final void setup(int resourceId, int startIdx) {
      InputStream in = this.getClass().getResourceAsStream(ResourceLoader.getResourcePath(resourceId));
      StringBuffer text = new StringBuffer();
      try {
         int b;
         while ((b = in.read()) != -1) {
            // Each byte becomes one char, so only single-byte text reads correctly.
            text.append((char) b);
         }
         in.close();
      } catch (IOException e) {
      }

      Vector objs = new Vector();
      Vector starts = new Vector();
      Vector pathList = new Vector();
      Vector gateList = new Vector();
      int row = 0;
      int hRow = 0;
      String all = text.toString();
      int pos = 0;
      // Lines end at '\n'. A trailing '\r' is whitespace to split, so CRLF files work.
      while (pos < all.length()) {
         int end = all.indexOf('\n', pos);
         if (end < 0) {
            end = all.length();
         }
         String[] t = split(all.substring(pos, end));
         pos = end + 1;
         if (t.length == 0) {
            continue;
         }
         String key = t[0];
         if (key.equals("MAP")) {
            // MAP must come before any ROW or HEIGHT line, because those write into the arrays
            // allocated here.
            this.width = Integer.parseInt(t[1]);
            this.height = Integer.parseInt(t[2]);
            this.flags = new int[this.width * this.height];
            this.heights = new int[this.width * this.height];
            this.coverDirs = new byte[this.width * this.height];
            this.occupied = new boolean[this.width * this.height];
         } else if (key.equals("ORIGIN")) {
            // ORIGIN is in world units, turned into 16.16. Cells are converted only after every
            // line is read, so ORIGIN may appear anywhere.
            this.originX = Integer.parseInt(t[1]) << 16;
            this.originZ = Integer.parseInt(t[2]) << 16;
         } else if (key.equals("ROW")) {
            // Characters past width are ignored, and a short row leaves the rest at 0.
            for (int c = 0; c < this.width && c < t[1].length(); ++c) {
               this.flags[row * this.width + c] = flagsOf(t[1].charAt(c));
            }
            ++row;
         } else if (key.equals("HEIGHT")) {
            // A digit or letter n is a height of n quarter units.
            for (int c = 0; c < this.width && c < t[1].length(); ++c) {
               // Base 36: '9' is 9 and 'a' is 10. Shifting by 14 gives quarter units, so 'a' is
               // 2.5 units, or 163840.
               this.heights[hRow * this.width + c] = Character.digit(t[1].charAt(c), 36) << 14;
            }
            ++hRow;
         } else if (key.equals("START")) {
            starts.addElement(new int[]{Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])});
         } else if (key.equals("OBJ")) {
            int[] o = new int[7];
            o[OBJ_KIND] = Integer.parseInt(t[1]);
            o[OBJ_X] = Integer.parseInt(t[2]);
            o[OBJ_Z] = Integer.parseInt(t[3]);
            // Headings are given in degrees and kept as 16.16.
            o[OBJ_HEADING] = Integer.parseInt(t[4]) << 16;
            // The trigger and path columns are optional and default to -1.
            o[OBJ_TRIGGER] = t.length > 5 ? Integer.parseInt(t[5]) : -1;
            o[OBJ_PATH] = t.length > 6 ? Integer.parseInt(t[6]) : -1;
            objs.addElement(o);
         } else if (key.equals("PATH")) {
            // PATH lines read: id, then col, row pairs.
            int[] p = new int[t.length - 1];
            for (int i = 1; i < t.length; ++i) {
               p[i - 1] = Integer.parseInt(t[i]);
            }
            pathList.addElement(p);
         } else if (key.equals("GATE")) {
            gateList.addElement(new int[]{Integer.parseInt(t[1]), Integer.parseInt(t[2])});
         }
      }

      // Cover direction: toward a blocking neighbour, the four sides before the diagonals.
      for (int r = 0; r < this.height; ++r) {
         for (int c = 0; c < this.width; ++c) {
            int dir = -1;
            for (int k = 0; k < 8 && dir == -1; ++k) {
               // k 0..3 gives d 0, 2, 4, 6 (the sides); k 4..7 gives 1, 3, 5, 7.
               int d = (k < 4 ? k << 1 : ((k - 4) << 1) + 1);
               // Neighbours off the map have flags 0, so the map edge gives no cover.
               if ((flagsAt(c + DIR_DC[d], r + DIR_DR[d]) & 256) != 0) {
                  dir = d;
               }
            }
            this.coverDirs[r * this.width + c] = (byte) dir;
         }
      }

      // Objects and starts are given in cells; they stand at the cell centre on its height.
      this.objectCount = objs.size();
      this.objects = new int[this.objectCount][];
      for (int i = 0; i < this.objectCount; ++i) {
         int[] o = (int[]) objs.elementAt(i);
         // Adding 1 << 16, half a cell, moves the point to the cell centre.
         int x = xOfCol(o[OBJ_X]) + (1 << (CELL_SHIFT - 1));
         int z = zOfRow(o[OBJ_Z]) + (1 << (CELL_SHIFT - 1));
         o[OBJ_X] = x;
         o[OBJ_Z] = z;
         // Any y in the file is not read; the height at the cell centre is used.
         o[OBJ_Y] = heightAt(x, 0, z);
         this.objects[i] = o;
      }

      if (starts.size() > 0) {
         // An out-of-range startIdx falls back to the first START. With no START line, the start
         // stays at 0.
         int[] s = (int[]) starts.elementAt(startIdx >= 0 && startIdx < starts.size() ? startIdx : 0);
         this.startX = xOfCol(s[0]) + (1 << (CELL_SHIFT - 1));
         this.startZ = zOfRow(s[1]) + (1 << (CELL_SHIFT - 1));
         this.startY = heightAt(this.startX, 0, this.startZ);
         this.startHeading = s[2] << 16;
      }

      int maxPath = -1;
      for (int i = 0; i < pathList.size(); ++i) {
         maxPath = Math.max(maxPath, ((int[]) pathList.elementAt(i))[0]);
      }
      // The array is sized by the largest path id. Unused ids stay null, and countPath gives 0 for
      // them.
      this.paths = new int[maxPath + 1][];
      for (int i = 0; i < pathList.size(); ++i) {
         int[] p = (int[]) pathList.elementAt(i);
         int[] points = new int[p.length - 1];
         // A column left without a row is skipped.
         for (int j = 1; j + 1 < p.length; j += 2) {
            points[j - 1] = xOfCol(p[j]) + (1 << (CELL_SHIFT - 1));
            points[j] = zOfRow(p[j + 1]) + (1 << (CELL_SHIFT - 1));
         }
         // When two lines share an id, the later one wins; the same holds for gates.
         this.paths[p[0]] = points;
      }

      int maxGate = -1;
      for (int i = 0; i < gateList.size(); ++i) {
         maxGate = Math.max(maxGate, ((int[]) gateList.elementAt(i))[0]);
      }
      this.gates = new int[maxGate + 1];
      for (int i = 0; i < gateList.size(); ++i) {
         int[] g = (int[]) gateList.elementAt(i);
         this.gates[g[0]] = g[1];
      }
   }

   private static String[] split(String line) {
      Vector words = new Vector();
      int i = 0;
      int n = line.length();
      while (i < n) {
         // Any char up to ' ', including tab and '\r', separates words.
         while (i < n && line.charAt(i) <= ' ') {
            ++i;
         }
         int start = i;
         while (i < n && line.charAt(i) > ' ') {
            ++i;
         }
         if (i > start) {
            words.addElement(line.substring(start, i));
         }
      }
      // A ';' line is a comment.
      if (words.size() > 0 && ((String) words.elementAt(0)).startsWith(";")) {
         words.removeAllElements();
      }
      String[] out = new String[words.size()];
      words.copyInto(out);
      return out;
   }

   /**
    * The flags of a map character: '#' wall (256 | 512), 'o' low wall (256, seen over), '.' floor
    * (1, items may land), 'c' cover floor (1 | 2), 'x' floor where cover is off (1 | 4), '~' water
    * (1024), ',' bare floor (0), '<' and '>' edge floor (1 | 64, 1 | 128).
    */
   private static int flagsOf(char ch) {
      switch (ch) {
         case '#':
            return 256 | 512;
         case 'o':
            return 256;
         case '.':
            return 1;
         case 'c':
            return 1 | 2;
         case 'x':
            return 1 | 4;
         case '~':
            return 1024;
         case '<':
            return 1 | 64;
         case '>':
            return 1 | 128;
         default:
            return 0;
      }
   }

   public static final void resetShared() {
      sharedPrev = null;
      sharedQueue = null;
   }

   /**
    * The direction index (0..7, as dirTo counts them: 0 is +x, 2 is +z) nearest to a heading,
    * which faces (sin h, cos h).
    */
   public static final int angleIndex(int heading) {
      // 23592960 is 360 << 16; this normalises the heading to 0..360 degrees.
      int h = heading % 23592960;
      if (h < 0) {
         h += 23592960;
      }
      // 2949120 is 45 degrees, 1474560 is 22.5.
      int k = (h + 1474560) / 2949120;
      // Heading 0 faces +z (index 2), and the index falls as the heading grows. +16 keeps the
      // value positive before & 7. Example: 90 degrees gives k = 2, index 0 (+x); 180 gives 6
      // (-z).
      return (2 - k + 16) & 7;
   }

   public final int toColumn(int x) {
      // The arithmetic shift floors, so x one unit left of originX gives column -1, not 0.
      return (x - this.originX) >> CELL_SHIFT;
   }

   public final int toRow(int z) {
      return (z - this.originZ) >> CELL_SHIFT;
   }

   public final int xOfCol(int col) {
      return this.originX + (col << CELL_SHIFT);
   }

   public final int zOfRow(int row) {
      return this.originZ + (row << CELL_SHIFT);
   }

   public final int cellWidth() {
      return 1 << CELL_SHIFT;
   }

   public final int cellDepth() {
      return 1 << CELL_SHIFT;
   }

   private boolean inside(int col, int row) {
      return col >= 0 && row >= 0 && col < this.width && row < this.height;
   }

   /** The cell's flags; 0 outside the map (isBlockedRect, slide and lineClear block there). */
   public final int flagsAt(int col, int row) {
      return inside(col, row) ? this.flags[row * this.width + col] : 0;
   }

   /** The flags of the cell holding world point (x, z). */
   public final int flagsAt(int x, int y, int z) {
      return flagsAt(toColumn(x), toRow(z));
   }

   /** Gate flags of id (a placed object's extra int) masked by mask; 0 for an unknown id. */
   public final int gateFlags(int id, int mask) {
      return id >= 0 && id < this.gates.length ? this.gates[id] & mask : 0;
   }

   /** The cell's cover direction (0..7, toward its wall) when it has a flag of mask, else -1. */
   public final int coverDirAt(int col, int row, int mask) {
      if ((flagsAt(col, row) & mask) == 0) {
         return -1;
      }
      int dir = this.coverDirs[row * this.width + col];
      // A cell with the flag but no blocking neighbour reports 0 (+x), not -1.
      return dir < 0 ? 0 : dir;
   }

   public final int heightAt(int x, int y, int z) {
      int col = toColumn(x);
      int row = toRow(z);
      return inside(col, row) ? this.heights[row * this.width + col] : 0;
   }

   /** The index of the cell holding (x, z), or -1 outside the map. */
   public final int tileAt(int x, int y, int z) {
      int col = toColumn(x);
      int row = toRow(z);
      return inside(col, row) ? row * this.width + col : -1;
   }

   /** True when a cell under the rectangle (x, z, w wide, d deep) has a flag of mask or is off the map. */
   public final boolean isBlockedRect(int x, int z, int w, int d, int mask) {
      // The - 1 makes the far edge exclusive: a box of exactly one cell's width placed at
      // xOfCol(3) covers column 3 only.
      int c1 = toColumn(x + w - 1);
      int r0 = toRow(z);
      int r1 = toRow(z + d - 1);
      for (int c = toColumn(x); c <= c1; ++c) {
         if (columnBlocked(c, r0, r1, mask)) {
            return true;
         }
      }
      return false;
   }

   private boolean columnBlocked(int c, int r0, int r1, int mask) {
      for (int r = r0; r <= r1; ++r) {
         // Cells off the map count as blocked.
         if (!inside(c, r) || (this.flags[r * this.width + c] & mask) != 0) {
            return true;
         }
      }
      return false;
   }

   private boolean rowBlocked(int r, int c0, int c1, int mask) {
      for (int c = c0; c <= c1; ++c) {
         if (!inside(c, r) || (this.flags[r * this.width + c] & mask) != 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Moves a box (offX, offZ from the position, w by d) from (fromX, fromZ) toward (toX, toZ), x
    * first and then z, each stopping flush against the first cell with a flag of mask. The end
    * goes to out[0], out[1]; true when the box was stopped short.
    */
   public final boolean slide(int[] out, int toX, int toZ, int fromX, int fromZ, int offX, int offZ, int w, int d, int mask) {
      int x = toX;
      int r0 = toRow(fromZ + offZ);
      int r1 = toRow(fromZ + offZ + d - 1);
      if (toX > fromX) {
         int last = toColumn(toX + offX + w - 1);
         // Only columns the leading edge newly enters are checked, starting one past the column it
         // is in now.
         for (int c = toColumn(fromX + offX + w - 1) + 1; c <= last; ++c) {
            if (columnBlocked(c, r0, r1, mask)) {
               // Puts the box's right edge flush with the blocked column's left side. max keeps
               // the box from being pushed back past where it started.
               x = Math.max(fromX, xOfCol(c) - offX - w);
               break;
            }
         }
      } else if (toX < fromX) {
         int last = toColumn(toX + offX);
         for (int c = toColumn(fromX + offX) - 1; c >= last; --c) {
            if (columnBlocked(c, r0, r1, mask)) {
               // Puts the box's left edge flush with the right side of column c.
               x = Math.min(fromX, xOfCol(c + 1) - offX);
               break;
            }
         }
      }

      int z = toZ;
      // The z pass uses the columns at the already clamped x, so a box stopped on x can still
      // slide along z.
      int c0 = toColumn(x + offX);
      int c1 = toColumn(x + offX + w - 1);
      if (toZ > fromZ) {
         int last = toRow(toZ + offZ + d - 1);
         for (int r = toRow(fromZ + offZ + d - 1) + 1; r <= last; ++r) {
            if (rowBlocked(r, c0, c1, mask)) {
               z = Math.max(fromZ, zOfRow(r) - offZ - d);
               break;
            }
         }
      } else if (toZ < fromZ) {
         int last = toRow(toZ + offZ);
         for (int r = toRow(fromZ + offZ) - 1; r >= last; --r) {
            if (rowBlocked(r, c0, c1, mask)) {
               z = Math.min(fromZ, zOfRow(r + 1) - offZ);
               break;
            }
         }
      }

      out[0] = x;
      out[1] = z;
      // True when either axis was cut short.
      return x != toX || z != toZ;
   }

   /** True when the cell holding (x, z) is on the map and not a wall (256). */
   public final boolean isWalkable(int x, int y, int z) {
      int col = toColumn(x);
      int row = toRow(z);
      return inside(col, row) && (this.flags[row * this.width + col] & 256) == 0;
   }

   /** True when no cell along the segment, sampled every quarter cell, has a flag of mask. */
   public final boolean lineClear(int x0, int z0, int x1, int z1, int mask) {
      int dx = x1 - x0;
      int dz = z1 - z0;
      // A sample every quarter cell (1 << 15); + 1 still samples both ends of a short segment.
      // Four cells (524288) give 17 steps and 18 samples.
      int steps = (Math.max(Math.abs(dx), Math.abs(dz)) >> (CELL_SHIFT - 2)) + 1;
      for (int i = 0; i <= steps; ++i) {
         // The long keeps dx * i from overflowing.
         int col = toColumn(x0 + (int) ((long) dx * i / steps));
         int row = toRow(z0 + (int) ((long) dz * i / steps));
         if (!inside(col, row) || (this.flags[row * this.width + col] & mask) != 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * True when cell (toCol, toRow) lies within 45 degrees of the cover direction of cell (col,
    * row), so the cover there stands between the two.
    */
   public final boolean coverFaces(int col, int row, int toCol, int toRow) {
      int edge = coverDirAt(col, row, 2);
      // A cell has no direction to itself.
      if (edge == -1 || (col == toCol && row == toRow)) {
         return false;
      }
      // Col maps to x and row to z. The << 16 only scales them into dirTo's units, since only the
      // direction matters.
      int dir = dirTo(col << 16, row << 16, toCol << 16, toRow << 16);
      // One direction step either side of the cover direction is plus or minus 45 degrees.
      return dir == edge || dir == ((edge + 1) & 7) || dir == ((edge + 7) & 7);
   }

   /**
    * Walks from (x, z) toward (fromX, fromZ) and returns the first cell (row * width + col) past
    * the start cell without a flag of mask; the start cell when there is none.
    */
   public final int traceCell(int fromX, int fromZ, int x, int z, int mask) {
      int start = tileAt(x, 0, z);
      int dx = fromX - x;
      int dz = fromZ - z;
      int steps = (Math.max(Math.abs(dx), Math.abs(dz)) >> (CELL_SHIFT - 2)) + 1;
      // Starts at i = 1, one sample away from (x, z), and gives up at the map edge.
      for (int i = 1; i <= steps; ++i) {
         int cell = tileAt(x + (int) ((long) dx * i / steps), 0, z + (int) ((long) dz * i / steps));
         if (cell == -1) {
            break;
         }
         if (cell != start && (this.flags[cell] & mask) == 0) {
            return cell;
         }
      }
      return start;
   }

   public final int columnOf(int cell) {
      return cell < 0 ? -1 : cell % this.width;
   }

   public final int rowOf(int cell) {
      return cell < 0 ? -1 : cell / this.width;
   }

   /** The direction index 0..7 (0 is +x, 2 is +z, 4 is -x, 6 is -z) nearest to from -> to. */
   public final int dirTo(int fromX, int fromZ, int toX, int toZ) {
      long dx = toX - fromX;
      long dz = toZ - fromZ;
      long ax = Math.abs(dx);
      long az = Math.abs(dz);
      // 27146 / 65536 is tan(22.5 degrees).
      if (az * 65536 <= ax * 27146) {
         return dx >= 0 ? 0 : 4;
      }
      if (ax * 65536 <= az * 27146) {
         return dz >= 0 ? 2 : 6;
      }
      if (dx > 0) {
         return dz > 0 ? 1 : 7;
      }
      return dz > 0 ? 3 : 5;
   }

   public final void resetOccupancy() {
      for (int i = 0; i < this.occupied.length; ++i) {
         this.occupied[i] = false;
      }
   }

   /** Marks a cell that findPath then routes around. */
   public final void markCell(int col, int row) {
      if (inside(col, row)) {
         this.occupied[row * this.width + col] = true;
      }
   }

   public final int countPath(int pathId) {
      return pathId >= 0 && pathId < this.paths.length && this.paths[pathId] != null ? this.paths[pathId].length >> 1 : 0;
   }

   /** out[0], out[1], out[2] = x, height, z of point index of path pathId. */
   public final void getPathPoint(int[] out, int pathId, int index) {
      int[] p = this.paths[pathId];
      out[0] = p[index << 1];
      out[2] = p[(index << 1) + 1];
      out[1] = heightAt(out[0], 0, out[2]);
   }

   private boolean pathBlocked(int col, int row) {
      // Walls, marked cells and cells off the map all block a path.
      return !inside(col, row) || (this.flags[row * this.width + col] & 256) != 0 || this.occupied[row * this.width + col];
   }

   /**
    * A shortest route over the eight neighbours around walls (256) and marked cells, as (col, row)
    * pairs from the first step after the start cell to the goal (PursuitUnit walks to the first
    * pair at once); diagonal steps need both side cells free. Null when
    * the goal is a wall, off the map or cannot be reached.
    */
   public final int[] findPath(int fromCol, int fromRow, int toCol, int toRow) {
      // Only the goal is checked; the start cell may be a wall or marked.
      if (!inside(fromCol, fromRow) || !inside(toCol, toRow) || (this.flags[toRow * this.width + toCol] & 256) != 0) {
         return null;
      }
      int n = this.width * this.height;
      // The buffers grow to the largest map seen and never shrink, until resetShared.
      if (sharedPrev == null || sharedPrev.length < n) {
         sharedPrev = new int[n];
         sharedQueue = new int[n];
      }
      int[] prev = sharedPrev;
      int[] queue = sharedQueue;
      for (int i = 0; i < n; ++i) {
         prev[i] = -1;
      }
      int start = fromRow * this.width + fromCol;
      int goal = toRow * this.width + toCol;
      // The start points to itself, which marks it visited and ends the walk back.
      prev[start] = start;
      queue[0] = start;
      int head = 0;
      int tail = 1;
      // Each cell is queued at most once, so a queue of n cells is enough.
      while (head < tail && prev[goal] == -1) {
         int cur = queue[head++];
         int c = cur % this.width;
         int r = cur / this.width;
         for (int d = 0; d < 8; ++d) {
            int nc = c + DIR_DC[d];
            int nr = r + DIR_DR[d];
            if (!inside(nc, nr) || prev[nr * this.width + nc] != -1) {
               continue;
            }
            int next = nr * this.width + nc;
            // The goal may be a marked cell, but never a wall.
            if (next != goal && pathBlocked(nc, nr) || (this.flags[next] & 256) != 0) {
               continue;
            }
            // A diagonal step may not cut the corner of a wall.
            if ((d & 1) != 0 && ((this.flags[r * this.width + nc] & 256) != 0 || (this.flags[nr * this.width + c] & 256) != 0)) {
               continue;
            }
            prev[next] = cur;
            queue[tail++] = next;
         }
      }
      if (prev[goal] == -1) {
         return null;
      }
      int count = 0;
      // The start is not counted; when start equals goal, the result is an empty array, not null.
      for (int cell = goal; cell != start; cell = prev[cell]) {
         ++count;
      }
      int[] route = new int[count << 1];
      int i = count - 1;
      for (int cell = goal; cell != start; cell = prev[cell]) {
         route[i << 1] = cell % this.width;
         route[(i << 1) + 1] = cell / this.width;
         --i;
      }
      return route;
   }

   /** Called each tick the player stands or walks: the view follows its x. */
   public final void followPlayer(Pathed player) {
      this.viewX = player.posX;
   }

   /** The first shape of the object table whose kind is kind, or null. */
   public final Shape shapeFor(int kind) {
      Shape[] parts = this.models.parts;
      for (int i = 0; i < parts.length; ++i) {
         if (parts[i] != null && parts[i].kind == kind) {
            return parts[i];
         }
      }
      return null;
   }

   public final void addObject(GameObject object) {
      // An object already on the map is not added twice.
      if (!this.actors.contains(object)) {
         this.actors.addElement(object);
      }
   }

   public final void removeObject(GameObject object) {
      this.actors.removeElement(object);
   }

   /** Has the scene spawn an object of kind at (x, y, z). */
   public final GameObject spawnEffect(int kind, int x, int y, int z) {
      return this.scene.spawn(kind, x, y, z, 0);
   }

   /**
    * Takes a finished effect (finished set, the removed mark) off the map; the scene drops its own
    * removed objects.
    */
   public final void releaseEffect(GameObject effect) {
      this.actors.removeElement(effect);
   }
}

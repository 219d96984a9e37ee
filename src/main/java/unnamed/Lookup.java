package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 2D sprites: a sprite table (resource 1, loadMks) of frames cut from sprite sheets
 * (resources 56..66, loaded and dropped by group through loadSprite/unloadSprite), and a colour
 * table (resource 2, loadMky). A sprite id doubles as a frame sequence for FrameCursor.
 *
 * Resource 1: u16 sheet count, per sheet (s16 resource, u8 resident); u16 sprite count, per
 * sprite (u8 sheet, u8 frame count, per frame (s16 x, y, width, height, anchor x, anchor y,
 * duration ms, u8 point count, per point (s16 x, y))). Resource 2: u16 count, count x s32 RGB.
 */
public final class Lookup {
   /** The HUD's sprite animation: Pathed.switchItem plays sequence 43 while item 5 is held. */
   public final FrameCursor hudCursor = new FrameCursor(this);

   /** Stops the HUD animation of sequence id on its current frame. */
   public final void select(int id) {
      if (this.hudCursor.index == id) {
         this.hudCursor.running = false;
      }
   }

   public final void play(int id, boolean restart, boolean loop) {
      this.hudCursor.setSequence(id, restart, loop);
   }

   private static final int FRAME_X = 0;
   private static final int FRAME_Y = 1;
   private static final int FRAME_W = 2;
   private static final int FRAME_H = 3;
   private static final int FRAME_AX = 4;
   private static final int FRAME_AY = 5;
   private static final int FRAME_TIME = 6;
   private static final int FRAME_SIZE = 7;

   private short[] sheetIds;
   private boolean[] resident;
   private Image[] sheets;
   private byte[] spriteSheet;
   // Per sprite, FRAME_SIZE shorts per frame.
   private short[][] frames;
   // Per sprite and frame, the extra points as x, y pairs (the mission markers of the map).
   private short[][][] points;
   private int[] colors;

   public final boolean loadMks(ResourceLoader loader) {
      try {
         InputStream raw = loader.openStream(1);
         if (raw == null) {
            return false;
         }
         DataInputStream in = new DataInputStream(raw);
         int sheetCount = in.readUnsignedShort();
         this.sheetIds = new short[sheetCount];
         this.resident = new boolean[sheetCount];
         this.sheets = new Image[sheetCount];
         for (int i = 0; i < sheetCount; i++) {
            this.sheetIds[i] = in.readShort();
            this.resident[i] = in.readUnsignedByte() != 0;
         }
         int spriteCount = in.readUnsignedShort();
         this.spriteSheet = new byte[spriteCount];
         this.frames = new short[spriteCount][];
         this.points = new short[spriteCount][][];
         for (int s = 0; s < spriteCount; s++) {
            this.spriteSheet[s] = in.readByte();
            int frameCount = in.readUnsignedByte();
            short[] data = new short[frameCount * FRAME_SIZE];
            this.frames[s] = data;
            this.points[s] = new short[frameCount][];
            for (int f = 0; f < frameCount; f++) {
               for (int k = 0; k < FRAME_SIZE; k++) {
                  data[f * FRAME_SIZE + k] = in.readShort();
               }
               int pointCount = in.readUnsignedByte();
               short[] p = new short[pointCount << 1];
               for (int k = 0; k < p.length; k++) {
                  p[k] = in.readShort();
               }
               this.points[s][f] = p;
            }
         }
         in.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final boolean loadMky(ResourceLoader loader) {
      try {
         InputStream raw = loader.openStream(2);
         if (raw == null) {
            return false;
         }
         DataInputStream in = new DataInputStream(raw);
         int count = in.readUnsignedShort();
         this.colors = new int[count];
         for (int i = 0; i < count; i++) {
            this.colors[i] = in.readInt();
         }
         in.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Loads the sheets that belong to no load group and so stay in memory for the whole run.
    */
   public final void loadAll(ResourceLoader loader) {
      if (this.sheetIds == null) {
         return;
      }
      for (int i = 0; i < this.sheetIds.length; i++) {
         if (this.resident[i]) {
            loadSprite(loader, this.sheetIds[i]);
         }
      }
   }

   /**
    * Loads the sheet stored as resource resId; an already loaded sheet is kept.
    */
   public final void loadSprite(ResourceLoader loader, int resId) {
      int i = sheetIndex(resId);
      if (i >= 0 && this.sheets[i] == null) {
         this.sheets[i] = loader.loadImage(resId);
      }
   }

   public final void unloadSprite(ResourceLoader loader, int resId) {
      int i = sheetIndex(resId);
      if (i >= 0) {
         this.sheets[i] = null;
      }
   }

   private int sheetIndex(int resId) {
      if (this.sheetIds != null) {
         for (int i = 0; i < this.sheetIds.length; i++) {
            if (this.sheetIds[i] == resId) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Draws a frame with its anchor at (x, y). Nothing is drawn while its sheet is not loaded.
    */
   public final void drawSprite(Graphics g, int id, int frame, int x, int y) {
      Image sheet = this.sheets[this.spriteSheet[id]];
      if (sheet == null) {
         return;
      }
      short[] data = this.frames[id];
      int o = frame * FRAME_SIZE;
      int w = data[o + FRAME_W];
      int h = data[o + FRAME_H];
      if (w <= 0 || h <= 0) {
         return;
      }
      g.drawRegion(sheet, data[o + FRAME_X], data[o + FRAME_Y], w, h, 0,
            x - data[o + FRAME_AX], y - data[o + FRAME_AY], Graphics.TOP | Graphics.LEFT);
   }

   public final int spriteWidth(int id, int frame) {
      return this.frames[id][frame * FRAME_SIZE + FRAME_W];
   }

   public final int spriteHeight(int id, int frame) {
      return this.frames[id][frame * FRAME_SIZE + FRAME_H];
   }

   /**
    * X of point n of a frame, relative to the frame's top-left corner.
    */
   public final int anchorX(int id, int frame, int n) {
      return this.points[id][frame][n << 1];
   }

   public final int anchorY(int id, int frame, int n) {
      return this.points[id][frame][(n << 1) + 1];
   }

   public final void applyColor(Graphics g, int n) {
      g.setColor(this.colors[n]);
   }

   public final int frameCount(int seq) {
      return this.frames[seq].length / FRAME_SIZE;
   }

   public final int durationOf(int seq, int frame) {
      return this.frames[seq][frame * FRAME_SIZE + FRAME_TIME];
   }
}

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
      // Only the sequence now playing is stopped; for any other id the running animation keeps
      // going.
      if (this.hudCursor.index == id) {
         this.hudCursor.running = false;
      }
   }

   public final void play(int id, boolean restart, boolean loop) {
      this.hudCursor.setSequence(id, restart, loop);
   }

   private short[] sheetIds;
   private boolean[] resident;
   private Image[] sheets;
   /**
    * Per sprite: index = its sheet, widths and heights per frame, tileIndices[frame] = {x, y in
    * the sheet, duration ms}, tileOffsets[frame] = {anchor x, anchor y, then the frame's points as
    * x, y pairs (the mission markers of the map)}.
    */
   private TileData[] sprites;
   private int[] colors;

   /**
    * Returns false when resource 1 is missing or a read fails. A failure part way leaves sheetIds,
    * resident and sheets set while sprites may still be null or partly filled.
    */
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
         this.sprites = new TileData[spriteCount];
         for (int s = 0; s < spriteCount; s++) {
            // The sheet index is read as a signed byte and later indexes sheets in drawSprite.
            TileData sprite = new TileData(in.readByte());
            int frameCount = in.readUnsignedByte();
            sprite.widths = new short[frameCount];
            sprite.heights = new short[frameCount];
            sprite.tileIndices = new short[frameCount][3];
            sprite.tileOffsets = new short[frameCount][];
            for (int f = 0; f < frameCount; f++) {
               short x = in.readShort();
               short y = in.readShort();
               sprite.widths[f] = in.readShort();
               sprite.heights[f] = in.readShort();
               short anchorX = in.readShort();
               short anchorY = in.readShort();
               short[] tile = sprite.tileIndices[f];
               tile[0] = x;
               tile[1] = y;
               tile[2] = in.readShort();
               // Two shorts for the anchor plus an x, y pair per point: 3 points give 8 shorts.
               short[] offsets = new short[2 + (in.readUnsignedByte() << 1)];
               offsets[0] = anchorX;
               offsets[1] = anchorY;
               for (int k = 2; k < offsets.length; k++) {
                  offsets[k] = in.readShort();
               }
               sprite.tileOffsets[f] = offsets;
            }
            this.sprites[s] = sprite;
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
      // Does nothing until loadMks has read the sheet list.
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
      // An unknown resId is ignored, and a sheet that is already loaded is not read again.
      if (i >= 0 && this.sheets[i] == null) {
         this.sheets[i] = loader.loadImage(resId);
      }
   }

   /**
    * Frames on a dropped sheet then draw nothing until loadSprite brings it back. An unknown resId
    * is ignored.
    */
   public final void unloadSprite(ResourceLoader loader, int resId) {
      int i = sheetIndex(resId);
      if (i >= 0) {
         this.sheets[i] = null;
      }
   }

   /**
    * Linear search; the first sheet with this resource wins, and -1 means none.
    */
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
      TileData sprite = this.sprites[id];
      Image sheet = this.sheets[sprite.index];
      if (sheet == null) {
         return;
      }
      int w = sprite.widths[frame];
      int h = sprite.heights[frame];
      // A frame with no width or height draws nothing.
      if (w <= 0 || h <= 0) {
         return;
      }
      short[] tile = sprite.tileIndices[frame];
      short[] offsets = sprite.tileOffsets[frame];
      // The top-left corner is the draw point minus the frame's anchor: anchor (8, 16) drawn at
      // (100, 50) puts the corner at (92, 34).
      g.drawRegion(sheet, tile[0], tile[1], w, h, 0, x - offsets[0], y - offsets[1], Graphics.TOP | Graphics.LEFT);
   }

   public final int spriteWidth(int id, int frame) {
      return this.sprites[id].widths[frame];
   }

   public final int spriteHeight(int id, int frame) {
      return this.sprites[id].heights[frame];
   }

   /**
    * X of point n of a frame, relative to the frame's top-left corner.
    */
   public final int anchorX(int id, int frame, int n) {
      // Points follow the anchor pair, so point n sits at 2 + 2n: point 1's x is entry 4.
      return this.sprites[id].tileOffsets[frame][2 + (n << 1)];
   }

   public final int anchorY(int id, int frame, int n) {
      return this.sprites[id].tileOffsets[frame][3 + (n << 1)];
   }

   public final void applyColor(Graphics g, int n) {
      g.setColor(this.colors[n]);
   }

   public final int frameCount(int seq) {
      return this.sprites[seq].widths.length;
   }

   public final int durationOf(int seq, int frame) {
      // The duration shares the tile entry with the sheet x and y, as its third value.
      return this.sprites[seq].tileIndices[frame][2];
   }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The fade overlay: darkens its area by a grey tint. A tint of 0xFFFFFF leaves the picture as it
 * is, 0 makes it black; between, black is laid over with alpha 255 minus the tint's low byte.
 */
public final class Backdrop {
   private int tint = 0xFFFFFF;
   private int x;
   private int y;
   private int width;
   private int height;
   private int[] row = new int[0];

   public final void setTint(int rgb) {
      this.tint = rgb;
   }

   public final void setBounds(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
   }

   public final void draw(Graphics g) {
      int level = this.tint & 0xFF;
      // The level is at most 255 after the mask, so a tint with low byte 0xFF leaves the picture
      // as it is. An empty area draws nothing.
      if (level >= 255 || this.width <= 0 || this.height <= 0) {
         return;
      }
      if (level == 0) {
         g.setColor(0);
         g.fillRect(this.x, this.y, this.width, this.height);
         return;
      }
      // The row buffer only grows and is reused between frames.
      if (this.row.length < this.width) {
         this.row = new int[this.width];
      }
      // For example, level 0x80 gives black at alpha 0x7F.
      int argb = (255 - level) << 24;
      for (int i = 0; i < this.width; i++) {
         this.row[i] = argb;
      }
      for (int j = 0; j < this.height; j++) {
         // One row is drawn at a time, so the buffer holds only width ints, not width times
         // height.
         g.drawRGB(this.row, 0, this.width, this.x, this.y + j, this.width, 1, true);
      }
   }
}

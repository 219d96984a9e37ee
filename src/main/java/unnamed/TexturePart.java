/*
 * Carries a micro3d Texture with a tile index and a colour index. FigureNode.render reads the
 * texture through the holder's texture reference; update does nothing.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

public final class TexturePart extends Object3D {
   public Texture texture;
   public int tileIndex;
   public int colorIndex;

   public TexturePart(Texture texture, int tileIndex, int colorIndex) {
      this.texture = texture;
      this.tileIndex = tileIndex;
      this.colorIndex = colorIndex;
   }

   public final void update(int time) {
   }
}

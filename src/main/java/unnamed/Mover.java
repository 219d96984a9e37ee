package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * A sprite node: draws a rectangle of its texture as one point sprite at the node's origin. The
 * holder keeps the texture (its NodeRef) and the blend level (its Level, added to the command).
 */
public class Mover extends Part {
   /**
    * The single point sprite sits at the node's origin. The array is all zeros and is never
    * written.
    */
   private static final int[] ORIGIN = new int[3];

   public ModelHolder holder;
   /** Point-sprite parameters: width, height, angle, u0, v0, u1, v1, mode. */
   private final int[] sprite = {64, 64, 0, 0, 0, 0, 0, 0};

   public Mover(boolean flags, TexturePart texture, ModelHolder holder) {
      this.holder = holder;
      // render reads the texture back from slot 0.
      holder.setTextureRef(0, new NodeRef(texture));
   }

   /** The texture rectangle: corner (u, v), size w by h; a negative size mirrors it. */
   public final void setFrames(int u, int v, int w, int h) {
      this.sprite[3] = u;
      this.sprite[4] = v;
      // The far corner is u + w, so a negative w puts u1 left of u and mirrors the image.
      this.sprite[5] = u + w;
      this.sprite[6] = v + h;
   }

   public void update(int time) {
   }

   public void render(Graphics3D graphics, int x, int y, FigureLayout layout, Effect3D effect) {
      NodeRef ref = this.holder.getTextureRef(0);
      int level = this.holder.model != null ? this.holder.model.level : 0;
      // The blend level is ORed into the command. Without a texture ref or node, null is passed as
      // the texture.
      graphics.renderPrimitives(ref != null && ref.node != null ? ref.node.texture : null, x, y, layout, effect,
            Graphics3D.PRIMITVE_POINT_SPRITES | level, 1, ORIGIN, null, this.sprite, null);
   }
}

/*
 * Wraps a micro3d Figure as a Part. update poses it from action 0 of its action table at a time in
 * milliseconds, and render first gives the figure the texture of the holder's first texture
 * reference, then draws it with the caller's layout and effect.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class FigureNode extends Part {
   private ModelHolder holder;
   private Figure figure;
   private ActionTable actionTable;

   public FigureNode(Figure figure, ModelHolder holder, ActionTable actionTable) {
      this.figure = figure;
      this.holder = holder;
      this.actionTable = actionTable;
   }

   /**
    * The index is ignored; the one holder is always returned.
    */
   public final ModelHolder getPose(int index) {
      return this.holder;
   }

   public final void update(int time) {
      // For example 100 ms gives (100 << 13) / 5 = 163840, frame 2.5; the long keeps the shift
      // from overflowing for large times.
      if (this.figure != null && this.actionTable != null) {
         // The time in ms times 8192/5 (65536 / Motion.FRAME_MS) gives the 16.16 frame.
         this.figure.setPosture(this.actionTable, 0, (int)(((long)time << 13) / 5L));
      }

   }

   public final void render(Graphics3D graphics, int x, int y, FigureLayout layout, Effect3D effect) {
      TexturePart texturePart;
      // When the reference holds no node, the figure keeps whatever texture it had last.
      if ((texturePart = this.holder.getTextureRef(0).node) != null) {
         this.figure.setTexture(texturePart.texture);
      }

      graphics.renderFigure(this.figure, x, y, layout, effect);
   }
}

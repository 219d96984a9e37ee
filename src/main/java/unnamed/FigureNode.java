package unnamed;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class FigureNode extends Part {
   private ModelHolder pose;
   private Figure figure;
   private ActionTable actionTable;

   public FigureNode(Figure figure, ModelHolder pose, ActionTable actionTable) {
      this.figure = figure;
      this.pose = pose;
      this.actionTable = actionTable;
   }

   /**
    * The index is ignored; the one pose is always returned.
    */
   public final ModelHolder getPose(int index) {
      return this.pose;
   }

   public final void update(int frame) {
      if (this.figure != null && this.actionTable != null) {
         // Frame is multiplied by 8192/5 to get the action time value.
         this.figure.setPosture(this.actionTable, 0, (int)(((long)frame << 13) / 5L));
      }

   }

   public final void render(Graphics3D graphics, int x, int y, FigureLayout layout, Effect3D effect) {
      TexturePart texturePart;
      // The texture is set before each draw, since the figure may be shared.
      if ((texturePart = this.pose.getCurrent(0).node) != null) {
         this.figure.setTexture(texturePart.texture);
      }

      graphics.renderFigure(this.figure, x, y, layout, effect);
   }
}

/*
 * Extends the loader's node base with drawing, so a node takes an action time through update and
 * then renders itself.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * A drawable node of a model.
 */
public abstract class Part extends Object3D {
   /**
    * Mover passes x, y, layout and effect straight to Graphics3D.renderPrimitives.
    */
   public abstract void render(Graphics3D graphics, int x, int y, FigureLayout layout, Effect3D effect);
}

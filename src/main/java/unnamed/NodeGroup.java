/*
 * A Part that passes render and update on to its children in list order, handing each the same
 * position, layout, effect or time. With no children, both do nothing.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Vector;

public final class NodeGroup extends Part {
   private Vector children = new Vector();

   public final Part getChild(int index) {
      // An index past the end throws from Vector.
      return (Part)this.children.elementAt(index);
   }

   public final void render(Graphics3D graphics, int x, int y, FigureLayout layout, Effect3D effect) {
      int count = this.children.size();

      for(int i = 0; i < count; ++i) {
         ((Part)this.children.elementAt(i)).render(graphics, x, y, layout, effect);
      }

   }

   public final void update(int time) {
      int count = this.children.size();

      for(int i = 0; i < count; ++i) {
         ((Part)this.children.elementAt(i)).update(time);
      }

   }
}

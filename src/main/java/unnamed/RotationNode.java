package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Leaf node that only carries an angle; update and render do nothing, so adding it to a group
 * draws nothing.
 */
public final class RotationNode extends Part {
   public int angle;

   // Converts degrees to micro3d's 4096-unit circle; only the first value is used.
   public final void setAngle(float degrees, float second, float third, float fourth) {
      // Example: 90 degrees gives 1024, a quarter of the 4096-unit circle.
      this.angle = (int)(degrees * 4096.0F / 360.0F);
   }

   public final void update(int time) {
   }

   public final void render(Graphics3D graphics, int x, int y, FigureLayout layout, Effect3D effect) {
   }
}

/*
 * One shared front end to the micro3d Graphics3D. Calls go in order: bindCanvas, then setClip and
 * setCamera, then drawNode and fillColor, and finally release. drawNode puts the camera and object
 * matrices into one affine transform in the shared layout, so the clip centre, perspective and
 * transparency set earlier apply to every figure.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

public final class Renderer {
   private static Renderer instance;
   public Graphics3D graphics3D;
   private Graphics canvas;
   private RotationNode camera;
   private Matrix cameraTransform;
   private Matrix worldTransform;
   private AffineTrans affine;
   private FigureLayout layout;
   private Effect3D effect;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;

   private Renderer() {
      this.graphics3D = new Graphics3D();
      this.cameraTransform = new Matrix();
      this.worldTransform = new Matrix();
      this.affine = new AffineTrans();
      this.layout = new FigureLayout();
      this.effect = new Effect3D();
      this.effect.setTransparency(true);
   }

   public static final Renderer getInstance() {
      if (instance == null) {
         instance = new Renderer();
      }

      return instance;
   }

   public final void bindCanvas(Graphics graphics) {
      this.canvas = graphics;
      this.graphics3D.bind(graphics);
   }

   public final void flushGraphics() {
      this.graphics3D.flush();
   }

   public final void drawNode(Part part, Matrix transform) {
      // The camera matrix is copied, then multiplied by the object's matrix. The work matrix and
      // affine are reused, so each call overwrites the last call's transform.
      this.worldTransform.set(this.cameraTransform);
      this.worldTransform.multiply(transform);
      this.worldTransform.toAffineTrans(this.affine);
      this.layout.setAffineTrans(this.affine);
      part.render(this.graphics3D, 0, 0, this.layout, this.effect);
   }

   public final void setClip(int x, int y, int width, int height) {
      this.canvas.setClip(x, y, width, height);
      // Projection is centred on the clip: a 240x320 clip at 0,0 centres at (120, 160).
      this.layout.setCenter(x + (width >> 1), y + (height >> 1));
      this.clipX = x;
      this.clipY = y;
      this.clipWidth = width;
      this.clipHeight = height;
   }

   public final void setCamera(RotationNode camera, Matrix transform) {
      this.camera = camera;
      this.cameraTransform.set(transform);
      // Near 1024 and far 12288; the angle is the camera's, in the 4096-unit circle.
      this.layout.setPerspective(1024, 12288, this.camera.angle);
   }

   public final void fillColor(Counter color) {
      // Queued 3D drawing is flushed first, so the fill is ordered after everything drawn so far.
      this.graphics3D.flush();
      this.canvas.setColor(color.count);
      this.canvas.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
   }

   public final void release() {
      this.graphics3D.flush();
      // After this, drawing needs a new bindCanvas.
      this.graphics3D.release(this.canvas);
      this.canvas = null;
   }
}

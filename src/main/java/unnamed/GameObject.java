/*
 * A placed game entity. Public fields hold its type, position, heading and collision shape.
 * getTransform rebuilds its world matrix from position and heading only after a setter has marked
 * it stale. render draws the figure looked up by type, posed from the optional motion, only when
 * called for the object's own layer. finish, isDead and reset share one end flag, and onHit and
 * onEvent do nothing here.
 */
package unnamed;

public class GameObject {
   public int type;
   public int renderLayer;
   public int posX;
   public int posY;
   public int posZ;
   public int heading;
   public Shape shape;
   public int cellIndex;
   public int triggerId;
   public int pathId;
   /**
    * Set by the constructor, each setter and resetState. Writing posX, posY, posZ or heading
    * directly leaves the cached matrix stale until one of these runs.
    */
   private boolean dirty;
   private Matrix transformCache;
   public boolean finished;
   public boolean enabled;
   public int[] scratch;
   public Motion motion;

   public GameObject(int type, int posX, int posY, int posZ, int heading, int triggerId, int pathId) {
      this.type = type;
      this.renderLayer = 16;
      if (type == 94) {
         this.renderLayer = 1;
      }

      this.posX = posX;
      this.posY = posY;
      this.posZ = posZ;
      this.heading = heading;
      this.shape = null;
      this.cellIndex = -1;
      this.triggerId = triggerId;
      this.pathId = pathId;
      this.dirty = true;
      this.transformCache = new Matrix();
      this.finished = false;
      this.enabled = true;
   }

   public static final void resetState(GameObject object, int posX, int posY, int posZ, int heading, int triggerId, int pathId) {
      object.posX = posX;
      object.posY = posY;
      object.posZ = posZ;
      object.heading = heading;
      object.triggerId = triggerId;
      object.pathId = pathId;
      object.dirty = true;
      // Also clears the finished flag through reset, so the object can be reused with new
      // coordinates.
      object.scratch = null;
      object.reset();
   }

   public static final Matrix getTransform(GameObject object) {
      // Rebuilt in place: translate to the position, then rotate by heading about (0, 65536, 0),
      // the unit Y axis. The same Matrix is returned on every call, so a kept reference changes
      // when the object moves.
      if (object.dirty) {
         Matrix transform;
         (transform = object.transformCache).setIdentity();
         transform.translate(object.posX, object.posY, object.posZ);
         transform.rotate(object.heading, 0, 65536, 0);
         object.dirty = false;
      }

      return object.transformCache;
   }

   public final boolean hitsAt(int mask) {
      return this.shape != null ? this.shape.hitsAt(mask) : false;
   }

   public final boolean hitsWith(int mask) {
      return this.shape != null ? this.shape.hitsWith(mask) : false;
   }

   public void onHit(int value) {
   }

   public void finish() {
      this.finished = true;
   }

   public boolean isDead() {
      return this.finished;
   }

   public void reset() {
      this.finished = false;
   }

   public final void setPosition(int x, int y, int z) {
      this.posX = x;
      this.posY = y;
      this.posZ = z;
      this.dirty = true;
   }

   public final void setHeading(int heading) {
      // Only one turn is taken off, and only above 23592960; negative headings are stored as
      // given.
      this.heading = heading;
      // 23592960 is 360 degrees in 16.16 fixed point
      if (this.heading > 23592960) {
         this.heading -= 23592960;
      }

      this.dirty = true;
   }

   public void onEvent(int dt) {
   }

   public void render(Renderer renderer, ModelData models, int layer) {
      // Layer 1 holds type 94 and layer 16 every other type. Without a motion, the figure is drawn
      // in whatever pose it last had.
      if (layer != this.renderLayer) {
         return;
      } else {
         Part figure;
         if ((figure = models.getFigure(this.type)) != null) {
            if (this.motion != null) {
               figure.update(this.motion.frame);
            }

            renderer.drawNode(figure, getTransform(this));
         }

      }
   }

   public final boolean isNear(GameObject other, int distance) {
      // Compares X and Z only, so height differences never matter.
      return this.inRange(other.posX, other.posZ, distance);
   }

   public final void setMotion(int type, int motionIndex, int animation, boolean loop) {
      this.type = type;
      // The same layer rule as the constructor: type 94 draws in layer 1, others in layer 16.
      this.renderLayer = type == 94 ? 1 : 16;
      if (motionIndex >= 0 && animation >= 0) {
         this.motion = GameCanvas.getInstance().g_animSet.getMotion(motionIndex);
         this.motion.play(animation, true, loop);
      } else {
         this.motion = null;
      }
   }

   public final void advanceMotion(int dt) {
      if (this.motion != null) {
         this.motion.advance(dt);
      }

   }

   public final int angleTo(int x, int z) {
      int angle;
      // atan2 of (dz, dx), in degrees, is taken from 90 degrees (5898240) and folded into one
      // turn. A target along +Z gives about 0 and one along +X gives 5898240.
      if ((angle = 5898240 - FixedMath.toDegreesAlt(FixedMath.atan2(z - this.posZ, x - this.posX))) < 0) {
         angle += 23592960;
      }

      if (angle > 23592960) {
         angle -= 23592960;
      }

      return angle;
   }

   public final boolean inRange(int x, int z, int distance) {
      int deltaX;
      // A box test rejects first. A point exactly at distance counts as out.
      if (Math.abs(deltaX = this.posX - x) > distance) {
         return false;
      } else {
         int deltaZ;
         if (Math.abs(deltaZ = this.posZ - z) > distance) {
            return false;
         } else {
            // Scaled down to keep the squares in range.
            int scaledX = deltaX >> 8;
            int scaledZ = deltaZ >> 8;
            int scaledDistance = distance >> 8;
            if (FixedMath.lengthSquared2(scaledX, scaledZ) < FixedMath.mul(scaledDistance, scaledDistance)) {
               return true;
            } else {
               return false;
            }
         }
      }
   }
}

package unnamed;

/**
 * Base of every node the model loader builds.
 */
public abstract class Object3D {
   /** Sets the node's animation to an action time in ms. */
   public abstract void update(int time);
}

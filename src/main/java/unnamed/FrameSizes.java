package unnamed;

/**
 * Table of four ints; the shown code never reads it.
 */
public interface FrameSizes {
   int[] sizes = new int[]{13, 15, 17, 19};
}

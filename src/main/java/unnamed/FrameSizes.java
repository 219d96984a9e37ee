package unnamed;

/**
 * Font image resources, by the descriptor index a font resource starts with (read by
 * BitmapFont.loadWithOptions).
 */
public interface FrameSizes {
   int[] sizes = new int[]{13, 15, 17, 19};
}

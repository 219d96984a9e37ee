package unnamed;

/**
 * The sound slots SoundPlayer loads: per slot its resource and its format, an index into
 * SoundPlayer.MIME_TYPES (3 is audio/midi).
 */
public interface SoundTable {

   /**
    * Entry i here and entry i of formatIndices describe the same slot, so both arrays keep the
    * same length and order.
    */
   static final short[] resourceIds = new short[]{
         43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55
   };

   static final byte[] formatIndices = new byte[]{
         3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
   };
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The model animation data, handing out a Motion per set.
 */
public final class AnimationSet {
   /** Per set: two ints per clip, its start and length in ms. */
   private int[][] sets = new int[0][];

   /**
    * Layout: 3 skipped bytes, a u8 set count, then per set a u8 clip count and per clip a u16
    * start and a u16 length (ms). False when the resource is missing or short.
    */
   public final boolean loadAnims(ResourceLoader loader, int resource) {
      InputStream stream = loader.openStream(resource);
      if (stream == null) {
         return false;
      }

      DataInputStream in = new DataInputStream(stream);
      try {
         in.skip(3L);
         int count = in.readUnsignedByte();
         int[][] loaded = new int[count][];
         for (int i = 0; i < count; ++i) {
            // Each clip takes two ints, its start and its length, so 3 clips give a table of 6
            // ints.
            int[] clips = new int[in.readUnsignedByte() << 1];
            for (int j = 0; j < clips.length; ++j) {
               clips[j] = in.readUnsignedShort();
            }

            loaded[i] = clips;
         }

         in.close();
         // The table is replaced only after the whole resource has been read, so a short resource
         // keeps the previous sets.
         this.sets = loaded;
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /** A new player for the set's clips; the players share the clip table. */
   public final Motion getMotion(int set) {
      return new Motion(this.sets[set]);
   }
}

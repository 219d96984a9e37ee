/*
 * Resolves resource indices through the path and value tables. It opens the named resources
 * through Class.getResourceAsStream, which returns null for a missing path.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader implements ConstTable, FrameSizes, DataTables, SoundTable, ControlCodes, ListTable {
   public static final int getSoundId(int index) {
      return DataTables.lookupValues[index];
   }

   public static final String getResourcePath(int index) {
      return DataTables.resourcePaths[index];
   }

   public final Image loadImage(int index) {
      try {
         // Any failure, including a missing path, is printed and turned into null.
         return Image.createImage(getResourcePath(index));
      } catch (Throwable e) {
         System.out.println("Exception in loadImage: ");
         e.printStackTrace();
         return null;
      }
   }

   public final InputStream openStream(int index) {
      return this.getClass().getResourceAsStream(getResourcePath(index));
   }
}

/*
 * Loads one map's node list. An optional texture comes first, then a data resource whose header,
 * after 3 skipped bytes, holds two floats kept as 16.16 offsets and a node count. The first count
 * objects of the model resource become the nodes.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapLoader {
   private Part[] nodes;
   public int offsetX;
   public int offsetY;

   public MapLoader() {
      this.nodes = null;
      this.offsetX = 0;
      this.offsetY = 0;
   }

   public final Part getNode(int index) {
      return this.nodes[index];
   }

   public final void loadModel(int dataResource, int modelResource, int textureResource) {
      Texture texture = null;
      // Index -1 means no texture; a texture that fails to load is also left null.
      if (textureResource != -1) {
         try {
            texture = ModelLoader.loadTexture(ResourceLoader.getResourcePath(textureResource));
         } catch (IOException e) {
         }
      }

      DataInputStream stream = new DataInputStream(GameCanvas.getInstance().g_resourceLoader.openStream(dataResource));

      // Read errors are swallowed, so after a failure nodes may be null or hold null entries, and
      // getNode can throw.
      try {
         stream.skip(3L);
         this.offsetX = FixedMath.fromFloat(stream.readFloat());
         this.offsetY = FixedMath.fromFloat(stream.readFloat());
         int count = stream.readUnsignedShort();
         this.nodes = new Part[count];
         Object3D[] parts = ModelLoader.load(ResourceLoader.getResourcePath(modelResource), texture);

         for(int i = 0; i < count; ++i) {
            this.nodes[i] = (Part)parts[i];
         }
      } catch (IOException e) {
      }
      try {
         stream.close();
      } catch (IOException e) {
      }
   }
}

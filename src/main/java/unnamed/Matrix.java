package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;

/**
 * A 4x4 transform in 16.16 fixed point, row-major in m (m[3], m[7], m[11] hold the translation in
 * 16.16 world units; the bottom row stays 0 0 0 1). Every operation post-multiplies, so
 * setIdentity, translate, rotate gives T * R: a point is rotated first, then moved.
 */
public final class Matrix {
   public final int[] m = new int[16];
   /**
    * Scratch buffers reused by every operation, so no call allocates.
    */
   private final int[] temp = new int[16];
   private final int[] op = new int[16];

   public Matrix() {
      setIdentity();
   }

   public final void setIdentity() {
      makeIdentity(this.m);
   }

   private static void makeIdentity(int[] a) {
      for (int i = 0; i < 16; ++i) {
         // Indices 0, 5, 10 and 15 are the diagonal; 65536 is 1.0.
         a[i] = (i % 5 == 0) ? 65536 : 0;
      }
   }

   public final void set(Matrix other) {
      System.arraycopy(other.m, 0, this.m, 0, 16);
   }

   /** Post-multiplies: this = this * other. */
   public final void multiply(Matrix other) {
      multiply(other.m);
   }

   private void multiply(int[] b) {
      int[] a = this.m;
      int[] t = this.temp;
      for (int r = 0; r < 16; r += 4) {
         for (int c = 0; c < 4; ++c) {
            // Row r/4 of this matrix against column c of b, stepping 4 through b.
            t[r + c] = FixedMath.dotStrided(a, r, b, c, 4);
         }
      }
      // The product is built in temp because a is still read while it is computed; writing into a
      // directly would corrupt later entries.
      System.arraycopy(t, 0, a, 0, 16);
   }

   /** Translation in 16.16 units. */
   public final void translate(int x, int y, int z) {
      int[] o = this.op;
      makeIdentity(o);
      o[3] = x;
      o[7] = y;
      o[11] = z;
      multiply(o);
   }

   /** Translation in world units. */
   public final void translate(float x, float y, float z) {
      translate(FixedMath.fromFloat(x), FixedMath.fromFloat(y), FixedMath.fromFloat(z));
   }

   /** Rotation by a 16.16 angle in degrees about a 16.16 unit axis. */
   public final void rotate(int angle, int ax, int ay, int az) {
      int radians = FixedMath.toRadians(angle);
      rotate(FixedMath.cos(radians), FixedMath.sin(radians), ax, ay, az);
   }

   /** Rotation by an angle in degrees about a unit axis. */
   public final void rotate(float angle, float ax, float ay, float az) {
      // Degrees to radians for Math.cos and Math.sin.
      double radians = angle * Math.PI / 180.0;
      rotate(FixedMath.fromFloat((float)Math.cos(radians)), FixedMath.fromFloat((float)Math.sin(radians)),
            FixedMath.fromFloat(ax), FixedMath.fromFloat(ay), FixedMath.fromFloat(az));
   }

   /** Right-handed rotation (about Y, +Z turns towards +X) from the 16.16 cosine and sine. */
   private void rotate(int c, int s, int x, int y, int z) {
      int[] o = this.op;
      makeIdentity(o);
      // t is 1 - cos. The axis must be unit length, or the result also scales.
      int t = 65536 - c;
      o[0] = FixedMath.mul(FixedMath.mul(t, x), x) + c;
      o[1] = FixedMath.mul(FixedMath.mul(t, x), y) - FixedMath.mul(s, z);
      o[2] = FixedMath.mul(FixedMath.mul(t, x), z) + FixedMath.mul(s, y);
      o[4] = FixedMath.mul(FixedMath.mul(t, x), y) + FixedMath.mul(s, z);
      o[5] = FixedMath.mul(FixedMath.mul(t, y), y) + c;
      o[6] = FixedMath.mul(FixedMath.mul(t, y), z) - FixedMath.mul(s, x);
      o[8] = FixedMath.mul(FixedMath.mul(t, x), z) - FixedMath.mul(s, y);
      o[9] = FixedMath.mul(FixedMath.mul(t, y), z) + FixedMath.mul(s, x);
      o[10] = FixedMath.mul(FixedMath.mul(t, z), z) + c;
      multiply(o);
   }

   public final void scale(float x, float y, float z) {
      int[] o = this.op;
      makeIdentity(o);
      o[0] = FixedMath.fromFloat(x);
      o[5] = FixedMath.fromFloat(y);
      o[10] = FixedMath.fromFloat(z);
      multiply(o);
   }

   /**
    * The rotation part goes from 16.16 to the renderer's 4096 = 1.0; the translation goes from
    * 16.16 world units to 64 renderer units per world unit.
    */
   public final void toAffineTrans(AffineTrans out) {
      int[] a = this.m;
      // 65536 >> 4 = 4096, the renderer's 1.0.
      out.m00 = a[0] >> 4;
      out.m01 = a[1] >> 4;
      out.m02 = a[2] >> 4;
      // 65536 >> 10 = 64 per world unit: a translation of 2.0 (131072) becomes 128.
      out.m03 = a[3] >> 10;
      out.m10 = a[4] >> 4;
      out.m11 = a[5] >> 4;
      out.m12 = a[6] >> 4;
      out.m13 = a[7] >> 10;
      out.m20 = a[8] >> 4;
      out.m21 = a[9] >> 4;
      out.m22 = a[10] >> 4;
      out.m23 = a[11] >> 10;
   }
}

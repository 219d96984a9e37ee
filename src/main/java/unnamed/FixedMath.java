/*
 * Integer math on 16.16 fixed-point values, where 65536 is 1.0. Products and dot products are
 * summed in a long and shifted right 16, and division shifts the dividend left 16 first. sin works
 * on quarter turns and cos shifts into it; acos and asin use series in the middle and call each
 * other near ±1; atan2 is built on acos. sqrt, used by the length helpers and the inverse
 * functions, searches by halving.
 */
package unnamed;

// Helpers for 16.16 fixed-point values.
public final class FixedMath {
   private static final int[] sqrtTable;

   static {
      sqrtTable = new int[]{0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448};
   }

   public static final int degToRad(int value) {
      // Scales by 1144/65536: 90 << 16 = 5898240 gives 102960, close to the 102943 that cos adds
      // as pi/2.
      return mul(value, 1144);
   }

   public static final int toDegrees(int value) {
      // Scales by 3754936/65536, about 57.3: 102943 gives 5898199, just under 90 << 16.
      return mul(value, 3754936);
   }

   public static final int mul(int a, int b) {
      return (int)((long)a * (long)b >> 16);
   }

   public static final int mulHalf(int a, int b) {
      return (int)((long)a * (long)b >> 15);
   }

   public static final int dot3(int[] a, int[] b) {
      return (int)((long)a[0] * (long)b[0] + (long)a[1] * (long)b[1] + (long)a[2] * (long)b[2] >> 16);
   }

   public static final int dot4(int[] a, int[] b) {
      return (int)((long)a[0] * (long)b[0] + (long)a[1] * (long)b[1] + (long)a[2] * (long)b[2] + (long)a[3] * (long)b[3] >> 16);
   }

   public static final int dot4At(int[] a, int offset, int[] b) {
      return (int)((long)a[0 + offset] * (long)b[0] + (long)a[1 + offset] * (long)b[1] + (long)a[2 + offset] * (long)b[2] + (long)a[3 + offset] * (long)b[3] >> 16);
   }

   public static final int dotStrided(int[] a, int offset, int[] b, int start, int stride) {
      // b is read at start, start + stride, start + 2*stride and start + 3*stride, so one routine
      // serves both contiguous and spaced-out operands.
      return (int)((long)a[0 + offset] * (long)b[0 * stride + start] + (long)a[1 + offset] * (long)b[1 * stride + start] + (long)a[2 + offset] * (long)b[2 * stride + start] + (long)a[3 + offset] * (long)b[3 * stride + start] >> 16);
   }

   public static final int lengthSquared2(int x, int y) {
      return (int)((long)x * (long)x + (long)y * (long)y >> 16);
   }

   public static final int length2(int x, int y) {
      return sqrt((int)((long)x * (long)x + (long)y * (long)y >> 16));
   }

   public static final int length3(int x, int y, int z) {
      return sqrt((int)((long)x * (long)x + (long)y * (long)y + (long)z * (long)z >> 16));
   }

   public static final int lengthSquared(int[] vector) {
      return dot4(vector, vector);
   }

   public static final int div(int a, int b) {
      // A zero divisor throws ArithmeticException from the long division; div(65536, 131072) is
      // 32768, one half.
      return (int)(((long)a << 16) / (long)b);
   }

   // Reduces the angle to a quadrant, then evaluates a polynomial series.
   public static final int sin(int angle) {
      int sign = angle >= 0 ? 1 : -1;
      // 20861 is about 1/pi, so with the doubling the angle becomes quarter-turn units; one quarter
      // is taken off, since sin(x) = cos(x - pi/2), and masking with 262143 keeps four quarters.
      int reduced = mul(sign * angle << 1, 20861) - 65536 & 262143;
      int quadrant = reduced >> 16;
      int fraction = reduced & '\uffff';
      int resultSign = 1;
      // The series below runs on a fraction of one quarter turn, so odd quadrants mirror the
      // fraction and flip the sign, and quadrants 2 and 3 flip it again. sin(0) gives reduced
      // 196608, quadrant 3, fraction 0; the mirror makes it 65536, both flips cancel, and the
      // series runs at x = 102943, where it is near 0.
      if (((quadrant &= 3) & 1) != 0) {
         resultSign = -1;
         fraction = 65536 - fraction;
      }

      if ((quadrant & 2) != 0) {
         resultSign = -resultSign;
      }

      // Halving the fraction and multiplying by 205887 turns a quarter turn into radians. The
      // series is 1 - x^2/2 + x^4/24 - ..., each term the last one times x^2 and divided by 12,
      // 30, 56 and 90; 5461, 2185, 1170 and 728 are 65536 over those.
      int x = mul(fraction >> 1, 205887);
      int square = mul(x, x);
      int term = square >> 1;
      int result = 65536 - term;
      term = mul(mul(square, term), 5461);
      result += term;
      term = mul(mul(square, term), 2185);
      result -= term;
      term = mul(mul(square, term), 1170);
      result += term;
      // sin is odd, so the sign of the angle is put back.
      return (result - mul(mul(square, term), 728)) * resultSign * sign;
   }

   public static final int acos(int value) {
      int result;
      if (value <= -65536) {
         result = 205887;
      } else if (value >= 65536) {
         result = 0;
      } else if (value < -52429) {
         result = 205887 - asin(sqrt(65536 - mul(value, value)));
      } else if (value > 52429) {
         result = asin(sqrt(65536 - mul(value, value)));
      } else {
         // pi/2 - v - v^3/6 - 3v^5/40 - 5v^7/112, with the div calls giving 1/6, 3/40 and 5/112.
         int sum = 102943;
         int square = mul(value, value);
         sum -= value;
         int power = mul(value, square);
         sum -= mul(power, div(65536, 393216));
         power = mul(power, square);
         sum -= mul(power, div(196608, 2621440));
         power = mul(power, square);
         result = sum - mul(power, div(327680, 7340032));
      }

      return result;
   }

   public static final int cos(int angle) {
      // Shifts by pi/2: cos(x) = sin(x + pi/2).
      return sin(angle + 102943);
   }

   public static final int asin(int value) {
      int result;
      if (value <= -65536) {
         result = -102943;
      } else if (value >= 65536) {
         result = 102943;
      } else if (value > 52429) {
         result = acos(sqrt(65536 - mul(value, value)));
      } else if (value < -52429) {
         result = -acos(sqrt(65536 - mul(value, value)));
      } else {
         // Series v + v^3/6 + 3v^5/40 + 5v^7/112, with 10923, 4915 and 2926 as those fractions of
         // 65536.
         int square = mul(value, value);
         result = 0 + value;
         int power = mul(value, square);
         result += mul(10923, power);
         power = mul(power, square);
         result += mul(4915, power);
         power = mul(power, square);
         result += mul(2926, power);
      }

      return result;
   }

   public static final int atan2(int y, int x) {
      int result;
      if (y == 0) {
         result = 0;
         if (x < 0) {
            result = 205887;
         }
      } else if (x == 0) {
         if (y < 0) {
            result = -102943;
         } else {
            result = 102943;
         }
      } else {
         int cosine;
         int length;
         // 8323072 is 127.0: at that size the two squares sum to 32258 << 16, which still fits the
         // int that length2 casts to.
         if (Math.abs(y) <= 8323072 && Math.abs(x) <= 8323072) {
            length = length2(y, x);
            cosine = length > 0 ? div(x < 0 ? -x : x, length) : (x < 0 ? -x : x);
         } else {
            // Large inputs are scaled down to avoid overflow.
            length = length2(y >> 8, x >> 8);
            // Both inputs were shifted by 8 but |x| was not, so div returns 256 times the cosine,
            // and the shift by 8 takes that back.
            cosine = (length > 0 ? div(x < 0 ? -x : x, length) : (x < 0 ? -x : x)) >> 8;
         }

         // acos of |x|/length is the angle from the X axis in [0, pi/2]; the branches below move
         // it into the quadrant of (x, y), so the result runs from -205887 to 205887.
         int angle = acos(cosine);
         result = angle;
         if (y < 0 && x < 0) {
            result = angle - 205887;
         } else if (y < 0 && x > 0) {
            result = -angle;
         } else if (y > 0 && x < 0) {
            result = 205887 - angle;
         }
      }

      return result;
   }

   public static final int sqrt(int value) {
      if (value < 0) {
         return 0;
      } else if (value < 33) {
         return sqrtTable[value];
      } else {
         int scaled = value;
         // Inputs under 16384 (0.25) are multiplied by 16 and those over 536870912 (8192.0)
         // divided by 16; the root is then divided or multiplied by 4 to match.
         if (value < 16384) {
            scaled = value << 4;
         } else if (value > 536870912) {
            scaled = value >> 4;
         }

         int result = scaled;
         // Near 1.0 the root is taken as (s + 1) / 2: value 4096 (0.0625) is scaled to 65536,
         // gives 65536, and after the shift 16384, which is 0.25.
         if (scaled > 65000) {
            result = scaled;
            if (scaled < 66000) {
               result = scaled + 65536 >> 1;
               if (value < 16384) {
                  result >>= 2;
               } else if (value > 536870912) {
                  result <<= 2;
               }

               return result;
            }
         }

         // Binary search for the root.
         int guess = (scaled >> 3) + 131072;
         // The bracket runs from 16384 (0.25) up to scaled/8 + 2.0, capped at 128.0. Ten halvings
         // each keep the half whose square, taken in a long, still brackets scaled.
         int high = guess;
         if (guess > 8388608) {
            high = 8388608;
         }

         int low = 16384;
         guess = high + 16384 >> 1;

         for(int step = 0; step < 10; guess = low + high >> 1) {
            result = guess;
            if ((int)((long)result * (long)result >> 16) > scaled) {
               high = guess;
            } else {
               low = guess;
            }

            ++step;
         }

         result = guess;
         if (value < 16384) {
            result = guess >> 2;
         } else {
            result = guess;
            if (value > 536870912) {
               result = guess << 2;
            }
         }

         return result;
      }
   }

   public static final int smoothStep(int start, int end, int value) {
      int result;
      if (value < start) {
         result = 0;
      } else if (value >= end) {
         result = 65536;
      } else {
         // Only reached when start <= value < end, so end - start is positive and div never sees
         // zero; the result is 3t^2 - 2t^3.
         int t = div(value - start, end - start);
         int square = mul(t, t);
         result = -2 * mul(square, t) + 3 * square;
      }

      return result;
   }

   public static final int ramp(int start, int end, int value) {
      int result = 0;
      if (value >= start) {
         if (value >= end) {
            result = 65536;
         } else {
            // The clamps keep end - start from being zero here; ramp(0, 4, 1) is 16384.
            result = div(value - start, end - start);
         }
      }

      return result;
   }

   public static final int toRadians(int value) {
      return mul(1144, value);
   }

   public static final int toDegreesAlt(int value) {
      return mul(3754936, value);
   }

   public static final int wrapAngle(int angle) {
      if (angle > 11796480) {
         // Takes off the quotient plus one whole turns of 23592960: 200 << 16 = 13107200 loses one
         // turn and comes back as -10485760, which is -160 degrees.
         angle -= (angle / 23592960 + 1) * 23592960;
      } else if (angle <= -11796480) {
         angle += (-angle / 23592960 + 1) * 23592960;
      }

      return angle;
   }

   public static final int fromFloat(float value) {
      return (int)(value * 65536.0F);
   }

   public static final float toFloat(int value) {
      return (float)value / 65536.0F;
   }
}

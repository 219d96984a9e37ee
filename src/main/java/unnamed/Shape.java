package unnamed;

/**
 * One entry of the object-type table: its kind, parent family, parameters and figures. The kind
 * is the entry's index in the table; the params are the figure ids the kind draws (partIds); id
 * holds bit flags: bits 0-7 for hasBit, bits 8-15 for hitsAt, bits 16-23 for hitsWith.
 */
public final class Shape {
   public final Shape parent;
   public final int flagBits;
   public int kind;
   public int[] partIds;

   public Shape(int kind, Shape parent, int[] partIds, int flags) {
      this.parent = parent;
      this.flagBits = flags;
      this.kind = kind;
      this.partIds = partIds;
   }

   /** True when this shape or an ancestor is of kind n. */
   public final boolean isKindOf(int n) {
      // Includes this shape itself, then walks up the parent chain.
      for (Shape s = this; s != null; s = s.parent) {
         if (s.kind == n) {
            return true;
         }
      }

      return false;
   }

   public final boolean hasBit(int mask) {
      return (this.flagBits & mask) != 0;
   }

   public final boolean hitsAt(int mask) {
      // Bits 8-15 are shifted down first, so mask 1 tests bit 8.
      return (this.flagBits >> 8 & mask) != 0;
   }

   /** A blast reaches props whose shape has hitsWith(16). */
   public final boolean hitsWith(int mask) {
      // Bits 16-23 are shifted down first, so mask 16 tests bit 20.
      return (this.flagBits >> 16 & mask) != 0;
   }
}

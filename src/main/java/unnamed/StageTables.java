package unnamed;

/**
 * The last two columns of a stage table row are indices into these: controlTable1 gives the
 * unit's variant (its bomb kind, 0 for none), controlTable2 the unit kind a spawner sends out.
 */
public interface StageTables {

   /**
    * Stage rows store indices into these tables, so inserting an entry shifts every later index.
    */
   static final short[] controlTable1 = new short[]{
         0, 1, 2, 3, 4
   };

   static final short[] controlTable2 = new short[]{
         -1, 32, 33, 34, 35, 36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 53, 54, 55
   };
}

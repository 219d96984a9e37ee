/*
 * Exposes a fixed short table named dirs and a flag set once from initTables, which builds two
 * local int arrays and always returns true.
 */
package unnamed;

public interface ConstTable
{
	public static final short dirs[] = 
	{
		56, 66, 64, 63, 58, 62, 61, 59, 60, 57, 65
	};

	/**
	 * Evaluated once, when the interface is initialized, by calling initTables.
	 */
	public static final boolean initialized = initTables();

	static boolean initTables()
	{
		int dirAngles[] = 
		{
			5114, 9582, 1868, 2210, 2330, 11700, 4414, 1480, 2374, 1455, 1973
		};

		int weaponRanges[] = 
		{
			107, 107, 128, 160, 88, 53, 166, 19, 124, 22, 176, 167, 32, 552, 85, 9, 30, 118, 84, 14, 128, 27
		};

		return true;
	}

}

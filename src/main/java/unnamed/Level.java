/*
 * Mutable holder for a single level number, starting at 65.
 */
package unnamed;

public final class Level {

	public int level = 65;
	
}

/*
 * Holds constant short tables of direction codes and fire codes.
 */
package unnamed;

public interface ControlCodes {

	static final short[] directionCodes = new short[]{
			4, 1, 2, 3, -1
	};

	static final short[] fireCodes = new short[] {
			31, 33, 35, 53
	};

}

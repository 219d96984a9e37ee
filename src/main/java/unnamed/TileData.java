/*
 * Holds a fixed index plus public width, height, tile-index and tile-offset arrays.
 */
package unnamed;

public final class TileData {
	
	public final int                 index;
    public short[]  widths;
    public short[]  heights;
    public short[][] tileIndices;
    public short[][] tileOffsets;
	
	public TileData(int index) {
		this.index = index;
	}
	
}

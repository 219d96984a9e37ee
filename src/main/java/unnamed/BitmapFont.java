/*
 * Draws and measures text from glyphs cut out of one image. In fixed-grid mode glyph n sits at
 * column n % columns and row n / columns; in variable mode each glyph has its own {x, y, width}
 * rectangle, with optional pair kerning. loadWithOptions reads a descriptor stream from
 * ResourceLoader, picks the image through FrameSizes.sizes, and builds the font through
 * createFixed or createVariable. drawBytes clamps the range at the first negative byte or the
 * array end, shifts the origin by the anchor using byteStringWidth, then draws glyph by glyph.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Character font loaded from a lookup resource + image strip/grid.
 */
public final class BitmapFont {

	/**
	 * These values match the font type short read by loadWithOptions; any other type yields null.
	 */
	public static final int MODE_IMAGE = 1;
	public static final int MODE_FIXED_GRID = 0;

	private int mode;

	private Image image;
	public int cellHeight;
	public int spacing;

	private int cellWidth;
	private int columns;

	private boolean kerning;
	/**
	 * Per glyph code, {x, y, width} in the image; createFixed passes null here.
	 */
	private int[][] glyphRects;

	/**
	 * Only alignment and glyphCount are accepted here; the constructor does not store them.
	 */
	public static final BitmapFont createFixed(Image image, int cellHeight, int spacing,
			byte alignment, int glyphCount, int cellWidth, int columns) {
		return new BitmapFont(MODE_FIXED_GRID, image, cellHeight, spacing, alignment, glyphCount, cellWidth, columns, null, false);
	}

	public static final BitmapFont createVariable(Image image, int cellHeight, int spacing, byte alignment,
			int glyphCount, int[][] glyphRects, boolean kerning) {
		return new BitmapFont(MODE_IMAGE, image, cellHeight, spacing, alignment, glyphCount, -1, -1, glyphRects, kerning);
	}

	private BitmapFont(int mode, Image image, int cellHeight, int spacing,
			byte alignment, int glyphCount, int cellWidth, int columns,
			int[][] glyphRects, boolean kerning) {
		this.mode = mode;
		this.image = image;
		this.cellHeight = cellHeight;
		this.spacing = spacing;

		// MODE_FIXED_GRID falls through into the MODE_IMAGE case, so a grid font also stores the
		// null rects and false kerning that createFixed passes.
		switch (mode) {
		case MODE_FIXED_GRID:
			this.cellWidth = cellWidth;
			this.columns = columns;
		case MODE_IMAGE:
			this.glyphRects = glyphRects;
			this.kerning = kerning;
			break;
		}
	}

	public final void drawBytes(Graphics g, byte[] text, int start, int length, int x, int y, int anchor) {
		int safeStart = (start >= 0) ? start : 0;
		int safeLength = clampLength(text, start, length);
		int drawX = alignX(text, safeStart, safeLength, x, anchor);

		// Vertical anchors move y up by half or all of cellHeight; horizontal anchors were already
		// applied by alignX.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= cellHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= cellHeight;
		}

		if (mode == MODE_FIXED_GRID) {
			int stride = cellWidth + spacing;
			for (int i = 0; i < safeLength; i++) {
				int glyph = text[safeStart + i];
				drawGlyph(g, glyph, drawX + (i * stride), y);
			}
			return;
		}

		// Each glyph is drawn shifted by its kern against the previous glyph, and the pen then
		// advances by width + kern + spacing.
		int currentKern = 0;
		int glyphAdvance = 0;

		for (int i = 0; i < safeLength; i++) {
			int glyph = text[safeStart + i];
			if (i > 0 && kerning) {
				currentKern = kerningPair(text[safeStart + i - 1], glyph);
			}

			glyphAdvance = drawGlyphVariable(g, glyph, drawX + currentKern, y);
			drawX += glyphAdvance + currentKern + spacing;
		}
	}

	public final void drawGlyph(Graphics g, int glyph, int x, int y) {
		if (mode == MODE_FIXED_GRID) {
			int width = cellWidth;
			// Example: with 16 columns, glyph 35 sits at column 3, row 2, so the source corner is
			// (3 * cellWidth, 2 * cellHeight).
			int col = glyph % columns;
			int row = glyph / columns;
			int sx = col * width;
			int sy = row * cellHeight;
			g.drawRegion(image, sx, sy, width, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}

		drawGlyphVariable(g, glyph, x, y);
	}

	private final int drawGlyphVariable(Graphics g, int glyph, int x, int y) {
		int[] rect = glyphRects[glyph];
		int width = rect[2];
		g.drawRegion(image, rect[0], rect[1], width, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
		return width;
	}

	public final int getGlyphWidth(int glyph) {
		if (glyph < 0) {
			return 0;
		}

		if (mode == MODE_FIXED_GRID) {
			return cellWidth;
		}

		return glyphWidthOf(this, glyph);
	}

	private final static int glyphWidthOf(BitmapFont font, int glyph) {
		return font.glyphRects[glyph][2];
	}

	public final int stringWidth(String text) {
		if (mode == MODE_FIXED_GRID) {
			// n glyphs add n - 1 spacings. Example: 3 chars, cellWidth 8, spacing 1 gives 3 * 9 -
			// 1 = 26.
			return (text.length() * (cellWidth + spacing)) - spacing;
		}

		int length;
		if ((length = text.length()) == 0) {
			return 0;
		}

		// Starting at -spacing cancels the spacing added after the last glyph.
		int width = -spacing;
		int kernOffset = 0;

		for (int i = 0; i < length; i++) {
			char glyph = text.charAt(i);
			if (i > 0 && kerning) {
				kernOffset = kerningPair(text.charAt(i - 1), glyph);
			}

			width += glyphRects[glyph][2] + kernOffset + spacing;
		}

		return width;
	}

	public final int byteStringWidth(byte[] text, int start, int length) {
		if (mode == MODE_FIXED_GRID) {
			if (length == 0) {
				return 0;
			}

			return (length * (cellWidth + spacing)) - spacing;
		}

		if (length == 0) {
			return 0;
		}

		int width = -spacing;
		int kernOffset = 0;

		for (int i = 0; i < length; i++) {
			// start is advanced here, so text[start - 2] below is the previous byte; a negative
			// byte ends the measurement early.
			byte glyph = text[start++];
			if (glyph < 0) {
				break;
			}

			if (i > 0 && kerning) {
				kernOffset = kerningPair(text[start - 2], glyph);
			}

			width += glyphRects[glyph][2] + kernOffset + spacing;
		}

		return width;
	}

	public final int clampLength(byte[] text, int start, int length) {
		// If the text has a terminating control code (negative byte) within
		// the given length, the terminating position is used instead.

		int count = 0;
		// Example: text of length 10, start 6, length 8 and no negative bytes stops count at 4
		// when index 10 is reached; 6 + 4 is not below 10, so 10 - 6 = 4 is returned.
		while (count < length) {
			if (((start + count) >= text.length) || text[start + count] < 0) {
				break;
			}
			count++;
		}
		if (count < length) {
			length = count;
		}

		if ((start + length) < text.length) {
			return length;
		} else {
			return text.length - start;
		}
	}

	public final int alignX(byte[] text, int start, int length, int x, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= byteStringWidth(text, start, length);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= byteStringWidth(text, start, length) >> 1;
		}
		return x;
	}

	public final int kerningPair(int left, int right) {
		// Left codes 81 to 106 are shifted down by 49 before matching, so 81 is looked up as 32.
		if (left >= 49 + 32 && left <= 49 + 57) {
			left -= 49;
		}

		if (mode == MODE_FIXED_GRID) {
			return 0;
		}
		int offset = 0;

		// Negative offsets pull the right glyph closer; any pair not listed gets 0.
		switch (left) {
		case '+':
			switch (right) {
			case '3':
			case '8':
				offset = -2;
				break;
			case '"':
			case '&':
			case '5':
				offset = -1;
				break;
			}
			break;
		case '#':
		case '2':
			switch (right) {
			case '3':
			case '5':
			case '8':
				offset = -1;
				break;
			}
			break;
		case ' ':
			switch (right) {
			case '3':
			case '8':
				offset = -2;
				break;
			case '"':
			case '&':
			case '5':
				offset = -1;
				break;
			}
			break;
		case '/':
		case '3':
		case '8':
			switch (right) {
			case ' ':
			case ')':
			case '\u0017':
			case '\u0015':
				offset = -2;
				break;
			}
			break;
		}

		return offset;
	}

	/**
	 * Builds without kerning; extraSpace becomes the spacing added after each glyph.
	 */
	public final static BitmapFont load(ResourceLoader resourceLoader, int index, int extraSpace) {
		int alignment[] = { 0, 0, 0, 0 };
		return loadWithOptions(resourceLoader, index, extraSpace, alignment, false);
	}

	public final static BitmapFont loadWithOptions(ResourceLoader resourceLoader,
			int index, int extraSpace, int alignment[], boolean kerning) {
		DataInputStream stream = null;
		try {
			// Read order: descriptor short, font type, cell height, then after the type check an
			// alignment byte and glyph count, then two shorts (cell width, columns) for a grid or
			// three shorts per glyph (x, y, width) for variable mode.
			short descriptorIndex = (stream = new DataInputStream(resourceLoader.openStream(index))).readShort();
			int imageIndex = FrameSizes.sizes[descriptorIndex];

			short fontType = stream.readShort();
			short cellHeight = stream.readShort();

			Image image = resourceLoader.loadImage(imageIndex);

			if(fontType != MODE_IMAGE && fontType != MODE_FIXED_GRID) {
				return null;
			}

			byte alignmentCode = stream.readByte();
			short glyphCount = stream.readShort();

			switch (fontType) {
			case MODE_FIXED_GRID:
				short cellWidth = stream.readShort();
				short columns = stream.readShort();
				return createFixed(image, cellHeight, extraSpace, alignmentCode, glyphCount, cellWidth, columns);
			case MODE_IMAGE:
				int glyphRects[][] = new int[glyphCount][3];
				for (int glyph = 0; glyph < glyphCount; glyph++) {
					for (int field = 0; field < 3; field++) {
						glyphRects[glyph][field] = stream.readShort();
					}
				}
				return createVariable(image, cellHeight, extraSpace,
						alignmentCode, glyphCount, glyphRects, kerning);
			default:
				return null;
			}
		} catch (IOException ex) {
			// A read failure is printed and ends in the null return after the stream is closed.
			ex.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		return null;
	}
}

/*
 * Measures and draws text from one font image, using a table of 256 packed entries loaded from a
 * resource after a one-byte line height. charWidth, stringWidth and drawString decode the same
 * entry fields, and image must be assigned before drawString runs.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private int[] glyphs;
	public int lineHeight;
	public Image image;

	public BitmapFont(final String path) {
		try {
			final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
			this.lineHeight = resourceAsStream.read();
			this.glyphs = new int[256];
			for (int i = 0; i < 256; ++i) {
				// Each entry is a big-endian 16-bit value: bits 13 to 15 pick the image row, bits
				// 8 to 12 give the width (0 to 31), and the low byte gives the glyph's x position
				// in the image.
				this.glyphs[i] = resourceAsStream.read() << 8;
				this.glyphs[i] += resourceAsStream.read();
			}
			resourceAsStream.close();
		} catch (IOException ex) {
		}
	}

	public final int charWidth(final char c) {
		final int code = c;
		if (c == ' ') {
			// A space is not looked up; it is half the line height, so a height of 17 gives 8.
			return this.lineHeight >> 1;
		}
		// Cyrillic letters map onto the upper half of the glyph table; Ё and ё use the glyphs of Е and е
		int index;
		if (code > 1039 && code < 1104) {
			index = code - 848;
		} else if (code == 1105) {
			index = 229;
		} else if (code == 1025) {
			index = 197;
		} else {
			if (code < 0 || code >= 256) {
				return 0;
			}
			index = code;
		}
		return (this.glyphs[index] & 0x1F00) >> 8;
	}

	public final int stringWidth(final String s) {
		if (s == null) {
			return 0;
		}
		int width = 0;
		for (int length = s.length(), i = 0; i < length; ++i) {
			width += this.charWidth(s.charAt(i));
		}
		return width;
	}

	public final void drawString(final Graphics graphics, final int x, final int y, final String s) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		int penX = x;
		for (int length = s.length(), i = 0; i < length; ++i) {
			int code;
			if ((code = s.charAt(i)) == 32) {
				if (this.lineHeight == 17) {
					// With line height 17 a space advances (17 >> 1) - 3 = 5 pixels instead of 8.
					penX += (this.lineHeight >> 1) - 3;
				} else {
					penX += this.lineHeight >> 1;
				}
			} else if (code == 13) {
				penX += this.lineHeight >> 1;
			} else {
				int index;
				if (code > 1039 && code < 1104) {
					index = code - 848;
				} else if (code == 1105) {
					index = 229;
				} else if (code == 1025) {
					index = 197;
				} else {
					if (code < 32 || code >= 256) {
						continue;
					}
					index = code;
				}
				int glyphWidth = (this.glyphs[index] & 0x1F00) >> 8;
				// This is computed before any trimming, so the image stays aligned when the clip's
				// left edge moves. For example, entry 0x2705 gives row 1, width 7 and imageX =
				// penX - 5.
				final int imageX = penX - (this.glyphs[index] & 0xFF);
				if (penX < clipX) {
					if (penX + glyphWidth <= clipX) {
						penX += glyphWidth;
						continue;
					}
					glyphWidth -= clipX - penX;
					penX = clipX;
				}
				if (penX + glyphWidth > clipX + clipWidth) {
					if (penX >= clipX + clipWidth) {
						// Once the pen is past the clip's right edge no later glyph can show, so
						// drawing stops.
						break;
					}
					glyphWidth = clipX + clipWidth - penX;
				}
				graphics.setClip(penX, y, glyphWidth, this.lineHeight);
				graphics.drawImage(this.image, imageX, y - (this.glyphs[index] >> 13) * this.lineHeight, Graphics.TOP | Graphics.LEFT);
				penX += glyphWidth;
			}
		}
		// The caller's clip is restored because each glyph replaced it.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}

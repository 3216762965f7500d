/*
 * Splits one image into an equal grid of frames and draws a single frame by clipping to its cell.
 */
package app.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public Image image;
	public byte rows;
	public byte columns;
	public int frameHeight;
	public int frameWidth;

	public SpriteSheet(final String path, final byte columns, final byte rows) throws IOException {
		this.image = Image.createImage(path);
		this.columns = columns;
		this.rows = rows;
		// Integer division drops leftover pixels, so a 100 px wide image with 3 columns gives 33
		// px frames.
		this.frameWidth = this.image.getWidth() / columns;
		this.frameHeight = this.image.getHeight() / rows;
	}

	public SpriteSheet(final Image image) {
		this.image = image;
		this.rows = (this.columns = 1);
		this.frameWidth = this.image.getWidth();
		this.frameHeight = this.image.getHeight();
	}

	public final void drawFrame(final Graphics graphics, final int row, final int column, final int x, final int y) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, this.frameWidth, this.frameHeight);
		// The image is shifted so the chosen cell lands at x, y: column 2 with 16 px frames draws
		// the image at x - 32.
		graphics.drawImage(this.image, x - column * this.frameWidth, y - row * this.frameHeight, 0);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}

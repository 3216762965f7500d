/*
 * Draws a vertical scroll thumb while visible: a top cap image, a three-pixel-wide white body and
 * a bottom cap image, all shifted down the track in proportion to scrollOffset.
 */
package box;

import javax.microedition.lcdui.Graphics;

import app.layout.ScrollBar;
import app.layout.ScrollPanel;

final class ScrollIndicator extends ScrollBar {
	public ScrollIndicator(ScrollPanel panel) {
		super(panel);
	}

	public final void paint(Graphics g) {
		if (visible) {
			// The thumb top is posY + scrollOffset*(height-thumbSize)/scrollRange, multiplied
			// before the integer division; height 100, thumbSize 20, scrollRange 40 and offset 20
			// give 20*80/40 = 40 pixels down.
			g.drawImage(AppController.Screen.sprites[9].image, posX, posY
					+ scrollOffset * (height - thumbSize) / scrollRange, 0);

			g.setColor(0xffffff);
			// A drawRect of width 0 draws a one-pixel column, so the three calls fill posX to
			// posX+2 below the top cap.
			g.drawRect(posX, posY + scrollOffset * (height - thumbSize)
					/ scrollRange + AppController.Screen.sprites[9].image.getHeight(), 0,
					thumbSize - AppController.Screen.sprites[9].image.getHeight());

			g.setColor(0xffffff);
			g.drawRect(posX + 1, posY + scrollOffset * (height - thumbSize)
					/ scrollRange + AppController.Screen.sprites[9].image.getHeight(), 0,
					thumbSize - AppController.Screen.sprites[9].image.getHeight());

			g.setColor(0xffffff);
			g.drawRect(posX + 2, posY + scrollOffset * (height - thumbSize)
					/ scrollRange + AppController.Screen.sprites[9].image.getHeight(), 0,
					thumbSize - AppController.Screen.sprites[9].image.getHeight());

			g.drawImage(AppController.Screen.sprites[10].image, posX, posY
					+ scrollOffset * (height - thumbSize) / scrollRange
					+ thumbSize, 0);
		}
	}

}

/*
 * Hooks that GameView calls each frame, when shown, and after its loop.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public interface GameScene {
	void update();

	void render(Graphics graphics);

	void onShow();

	void onStop();
}

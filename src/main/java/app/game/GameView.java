/*
 * Full-screen canvas that reports a fixed 176 by 220 size, runs the scene on its own thread and
 * collects key presses. run calls update, render and flushGraphics while holding the scene's lock.
 * getKeyStates hands over the bits gathered by keyPressed and clears them. scene must be set
 * before the thread starts or the canvas is shown.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
	public GameScene scene;
	private Graphics graphics;
	public boolean stopped;
	private int keyStates;

	public final int getWidth() {
		// The size is fixed and does not come from the device screen.
		return 176;
	}

	@Override
	public final int getHeight() {
		return 220;
	}

	public GameView() {
		super(false);
		setFullScreenMode(true);
		// The canvas graphics is fetched once and reused every frame; flushGraphics copies what
		// was drawn to the display.
		this.graphics = getGraphics();
	}

	public final void startThread() {
		new Thread(this).start();
	}

	@Override
	public final void run() {
		// Runs about one frame per 20 ms while shown and only yields while hidden. The loop ends
		// once stopped is true, and then onStop is called.
		while (!this.stopped) {
			if (isShown()) {
				// Locking the scene lets other threads that synchronize on the same object avoid
				// changing it in the middle of a frame.
				synchronized (scene) {
					scene.update();
					scene.render(this.graphics);
					this.flushGraphics();
				}
				try {
					Thread.sleep(20L);
				} catch (Exception ex) {
				}
				continue;
			} else {
				Thread.yield();
			}
		}
		scene.onStop();
	}

	@Override
	protected final void showNotify() {
		scene.onShow();
	}

	@Override
	protected final void hideNotify() {
	}

	@Override
	protected final void sizeChanged(final int width, final int height) {
	}

	// Returns the keys pressed since the last call and clears them.
	public final synchronized int getKeyStates() {
		final int keyStates = this.keyStates;
		this.keyStates = 0;
		return keyStates;
	}

	@Override
	protected final synchronized void keyPressed(final int keyCode) {
		int keyBit = 0;
		// Maps key codes to single bits: digit d maps to 1024 << d, so '5' maps to 32768. Unknown
		// codes add nothing.
		switch (keyCode) {
			case -1: {
				keyBit = 16;
				break;
			}
			case -2: {
				keyBit = 32;
				break;
			}
			case -3: {
				keyBit = 64;
				break;
			}
			case -4: {
				keyBit = 128;
				break;
			}
			case -5: {
				keyBit = 1;
				break;
			}
			case -6: {
				keyBit = 2;
				break;
			}
			case -7:
			case -11: {
				keyBit = 4;
				break;
			}
			case -8: {
				keyBit = 8;
				break;
			}
			case Canvas.KEY_STAR: {
				keyBit = 256;
				break;
			}
			case Canvas.KEY_POUND: {
				keyBit = 512;
				break;
			}
			case Canvas.KEY_NUM0: {
				keyBit = 1024;
				break;
			}
			case Canvas.KEY_NUM1: {
				keyBit = 2048;
				break;
			}
			case Canvas.KEY_NUM2: {
				keyBit = 4096;
				break;
			}
			case Canvas.KEY_NUM3: {
				keyBit = 8192;
				break;
			}
			case Canvas.KEY_NUM4: {
				keyBit = 16384;
				break;
			}
			case Canvas.KEY_NUM5: {
				keyBit = 32768;
				break;
			}
			case Canvas.KEY_NUM6: {
				keyBit = 65536;
				break;
			}
			case Canvas.KEY_NUM7: {
				keyBit = 131072;
				break;
			}
			case Canvas.KEY_NUM8: {
				keyBit = 262144;
				break;
			}
			case Canvas.KEY_NUM9: {
				keyBit = 524288;
				break;
			}
			default: {
				keyBit = 0;
				break;
			}
		}
		// Bits are ORed in, so several keys pressed between two polls are all reported, and a
		// repeated key sets its bit only once.
		this.keyStates |= keyBit;
	}

	@Override
	protected final void keyRepeated(final int keyCode) {
		this.keyPressed(keyCode);
	}

	/**
	 * Releases clear nothing; a bit stays set until getKeyStates reads it.
	 */
	@Override
	protected final void keyReleased(final int keyCode) {
	}
}

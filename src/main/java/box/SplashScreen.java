/*
 * Shows a centered image on a black screen as a GameScene and times its display with a Timer.
 * start clears both flags and schedules a PollTask after the given delay; finish blocks the
 * calling thread, yielding, until ready is true, then sets done and cancels the timer. ready
 * becomes true only through setReady, and isDone lets other code check whether finish has
 * completed.
 */
package box;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameScene;
import app.game.GameView;

final class SplashScreen
  implements GameScene
{
  public Image image;
  private GameView display;
  /**
   * Volatile because finish spins on ready while another thread may set it; without it the loop
   * might never see the change.
   */
  private volatile boolean ready;
  private volatile boolean done;
  private Timer timer;

  public SplashScreen(GameView display)
  {
    this.display = display;
  }

  static boolean setReady(SplashScreen screen, boolean value) {
    screen.ready = true;
    return true;
  }

  static boolean isDone(SplashScreen screen) {
    return screen.done;
  }

  public final void start(int timeout) {
    ready = false;
    done = false;
    // A new Timer is created on every call, the task fires after timeout ms, and finish cancels it.
    timer = new Timer();
    timer.schedule(new PollTask(this), timeout);
  }

  public final void finish()
  {
    while (!ready) {
      Thread.yield();
    }
    done = true;
    timer.cancel();
  }

  /**
   * image must be assigned before the first render.
   */
  public final void render(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, display.getWidth(), display.getHeight());
    graphics.drawImage(image, display.getWidth() / 2, display.getHeight() / 2, 
      Graphics.HCENTER | Graphics.VCENTER);
  }

  public final void update()
  {
  }

  public final void onShow()
  {
  }

  public final void onStop()
  {
  }
}

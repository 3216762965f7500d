/*
 * Timer task that marks its splash screen ready, then yields the thread until that screen reports
 * done.
 */
package box;

import java.util.TimerTask;

final class PollTask extends TimerTask
{
	private final SplashScreen screen;

	PollTask(final SplashScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		SplashScreen.setReady(this.screen, true);
		while (!SplashScreen.isDone(this.screen)) {
			Thread.yield();
		}
	}
}

package box;

import java.util.TimerTask;

final class FlagTask extends TimerTask
{
  private final ProgressBar owner;

  public FlagTask(ProgressBar bar)
  {
    owner = bar;
  }

  /**
   * Runs on the Timer thread and only sets the flag; the bar polls it.
   */
  public final void run()
  {
    owner.ready = true;
  }
}

package box;

import java.util.TimerTask;

final class FlagTask extends TimerTask
{
  private final ProgressBar owner;

  public FlagTask(ProgressBar session)
  {
    owner = session;
  }

  /**
   * Runs on the Timer thread and only sets the flag; the session polls it.
   */
  public final void run()
  {
    owner.ready = true;
  }
}

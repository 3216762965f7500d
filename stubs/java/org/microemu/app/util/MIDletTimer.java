/*
 * Stand-in for the host's org.microemu.app.util.MIDletTimer, the class that the emulator's class
 * loader puts in place of java.util.Timer in the MIDlet. The emulator's own one scans its tasks
 * and then waits under two separate locks, so a task scheduled in between is never run (about one
 * new timer in 250 here): the splash screen or a download's progress bar then waits forever. This
 * one scans and waits under one lock. It shadows the emulator's class, so it comes before the
 * emulator's jars on the class path.
 */
package org.microemu.app.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.WeakHashMap;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class MIDletTimer extends Timer implements Runnable {
	/** The timers of each MIDlet, ended with it. */
	private static final Map timers = new WeakHashMap();

	/** The scheduled MIDletTimerTasks; MIDletTimerTask.cancel removes from it. */
	List tasks = new ArrayList();

	private boolean cancelled;

	public MIDletTimer() {
		super(true);
		MIDletContext context = MIDletBridge.getMIDletContext();
		synchronized (timers) {
			Vector list = (Vector) timers.get(context);
			if (list == null) {
				timers.put(context, list = new Vector());
			}
			list.addElement(this);
		}
		new MIDletThread(this, "Timer").start();
	}

	public void schedule(TimerTask task, long delay) {
		add(task, System.currentTimeMillis() + delay, -1);
	}

	public void schedule(TimerTask task, Date time) {
		add(task, time.getTime(), -1);
	}

	public void schedule(TimerTask task, long delay, long period) {
		add(task, System.currentTimeMillis() + delay, period);
	}

	public void schedule(TimerTask task, Date firstTime, long period) {
		add(task, firstTime.getTime(), period);
	}

	public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
		add(task, System.currentTimeMillis() + delay, period);
	}

	public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
		add(task, firstTime.getTime(), period);
	}

	private void add(TimerTask task, long time, long period) {
		MIDletTimerTask timerTask = (MIDletTimerTask) task;
		synchronized (tasks) {
			if (cancelled) {
				throw new IllegalStateException("Timer already cancelled.");
			}
			timerTask.timer = this;
			timerTask.time = time;
			timerTask.period = period;
			tasks.add(timerTask);
			tasks.notifyAll();
		}
	}

	public void cancel() {
		synchronized (tasks) {
			cancelled = true;
			tasks.clear();
			tasks.notifyAll();
		}
	}

	public void run() {
		while (true) {
			MIDletTimerTask next = null;
			synchronized (tasks) {
				while (next == null) {
					if (cancelled) {
						return;
					}
					long now = System.currentTimeMillis();
					MIDletTimerTask first = null;
					for (int i = 0; i < tasks.size(); i++) {
						MIDletTimerTask task = (MIDletTimerTask) tasks.get(i);
						if (first == null || task.time < first.time) {
							first = task;
						}
					}
					if (first != null && first.time <= now) {
						next = first;
						tasks.remove(next);
					} else {
						try {
							tasks.wait(first == null ? 0 : first.time - now);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
			try {
				next.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			synchronized (tasks) {
				if (next.period > 0 && !cancelled) {
					next.time = System.currentTimeMillis() + next.period;
					tasks.add(next);
				} else {
					next.oneTimeTaskExcecuted = true;
				}
			}
		}
	}

	/** Called by MIDletThread when a MIDlet ends: its timers end too. */
	public static void contextDestroyed(MIDletContext context) {
		Vector list;
		synchronized (timers) {
			list = (Vector) timers.remove(context);
		}
		for (int i = 0; list != null && i < list.size(); i++) {
			((MIDletTimer) list.elementAt(i)).cancel();
		}
	}
}

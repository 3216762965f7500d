/*
 * Stand-in for the JSR-135 Manager (no implementation is served and there is no sound device
 * here). It shadows microemu-midp's Manager, so it comes before the emulator's jars on the class
 * path. createPlayer gives a silent player: it reads all the bytes, goes through the Player
 * states, keeps its volume level and stays STARTED for the data's playing time, taken from the
 * bitrate in the first MPEG audio frame header.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager {
	/** Layer III bitrates in kbit/s by index: MPEG-1, then MPEG-2 and 2.5. */
	private static final int[][] BITRATES = {
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0;) {
			data.write(buffer, 0, n);
		}
		byte[] bytes = data.toByteArray();
		for (int i = 0; i + 2 < bytes.length; i++) {
			int b1 = bytes[i + 1] & 0xFF;
			int index = (bytes[i + 2] & 0xFF) >> 4;
			// frame sync, Layer III, a valid bitrate index
			if ((bytes[i] & 0xFF) == 0xFF && (b1 & 0xE0) == 0xE0 && (b1 & 0x06) == 0x02 && index > 0 && index < 15) {
				int kbits = BITRATES[(b1 & 0x18) == 0x18 ? 0 : 1][index];
				return new SilentPlayer(type, bytes.length * 8L / kbits);
			}
		}
		throw new MediaException("no MPEG audio frame in " + type);
	}

	static final class SilentPlayer implements Player, VolumeControl {
		private final String type;
		private final long durationMillis;
		private int state = UNREALIZED;
		private long playedMillis;
		private long startedAt;
		private int level = 100;
		private boolean muted;

		SilentPlayer(String type, long durationMillis) {
			this.type = type;
			this.durationMillis = durationMillis;
		}

		private long position() {
			long position = playedMillis + (state == STARTED ? System.currentTimeMillis() - startedAt : 0);
			return Math.min(position, durationMillis);
		}

		public synchronized int getState() {
			if (state == STARTED && position() >= durationMillis) {
				playedMillis = durationMillis;
				state = PREFETCHED;
			}
			return state;
		}

		public synchronized void realize() throws MediaException {
			if (state == CLOSED) {
				throw new IllegalStateException("closed");
			}
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public synchronized void prefetch() throws MediaException {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public synchronized void start() throws MediaException {
			prefetch();
			if (getState() != STARTED) {
				if (playedMillis >= durationMillis) {
					playedMillis = 0;
				}
				startedAt = System.currentTimeMillis();
				state = STARTED;
			}
		}

		public synchronized void stop() throws MediaException {
			if (getState() == STARTED) {
				playedMillis = position();
				state = PREFETCHED;
			}
		}

		public synchronized void deallocate() {
			if (getState() == STARTED || state == PREFETCHED) {
				playedMillis = position();
				state = REALIZED;
			}
		}

		public synchronized void close() {
			state = CLOSED;
		}

		public synchronized long setMediaTime(long now) throws MediaException {
			playedMillis = Math.max(0, Math.min(now / 1000, durationMillis));
			startedAt = System.currentTimeMillis();
			return playedMillis * 1000;
		}

		public synchronized long getMediaTime() {
			return position() * 1000;
		}

		public long getDuration() {
			return durationMillis * 1000;
		}

		public String getContentType() {
			return type;
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener playerListener) {
		}

		public void removePlayerListener(PlayerListener playerListener) {
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Control getControl(String controlType) {
			return controlType.endsWith("VolumeControl") ? this : null;
		}

		public void setMute(boolean mute) {
			muted = mute;
		}

		public boolean isMuted() {
			return muted;
		}

		public int setLevel(int newLevel) {
			level = Math.max(0, Math.min(100, newLevel));
			return level;
		}

		public int getLevel() {
			return level;
		}
	}
}

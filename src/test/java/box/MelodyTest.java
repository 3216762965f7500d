package box;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

import app.sound.SoundPlayer;

/**
 * Opens melodies from the second main-menu row to check play, pause, resume and the end at the
 * melody's length, the volume limits of 0 and 12, that a downloaded melody is requested once and
 * then played from the cache, and that SoundPlayer starts only the slot asked for.
 */
public class MelodyTest extends MidletHarness {
	/** Opens the melodies list and the melody in row. */
	void open(int row) throws Exception {
		choose(2);
		// In table mode the row adds the length in seconds to the name.
		assertEquals("Jingle Bells 5 c", get(((Vector) get(controller(), "focusableItems")).elementAt(0), "text"));
		choose(row);
		waitState(4);
	}

	int playState() throws Exception {
		return ((Number) get("AudioPlayer", "state")).intValue();
	}

	@Test
	public void playsPausesResumesAndEndsAtItsLength() throws Exception {
		open(0);
		assertEquals(0, playState());
		Thread.sleep(1300);
		// Fire pauses: state 0 while playing becomes 1, and the time stays at 00:01 during the
		// pause.
		key(FIRE);
		assertEquals(1, playState());
		assertEquals("00:01/00:05", call("AudioPlayer", "formatPlayTime"));
		Thread.sleep(1200);
		assertEquals("00:01/00:05", call("AudioPlayer", "formatPlayTime"));
		key(FIRE);
		// Waits up to 6 seconds for playback to reach its end, state 2.
		for (int i = 0; i < 60 && playState() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, playState());
		key(BACK);
		waitState(1);
	}

	@Test
	public void volumeStopsAtZeroAndTwelve() throws Exception {
		open(0);
		// The volume is already at 12, so a further step up keeps it there.
		key(RIGHT);
		assertEquals(12, get("AudioPlayer", "volume"));
		for (int i = 0; i < 13; i++) {
			key(LEFT);
		}
		assertEquals(0, get("AudioPlayer", "volume"));
		Object player = get(get("AudioPlayer", "player"), "player");
		assertEquals(0, ((javax.microedition.media.control.VolumeControl) ((javax.microedition.media.Controllable) player)
				.getControl("VolumeControl")).getLevel());
		key(RIGHT);
		assertEquals(1, get("AudioPlayer", "volume"));
	}

	@Test
	public void downloadsAMelodyOnceThenPlaysItFromTheCache() throws Exception {
		open(2);
		assertEquals(0, playState());
		assertEquals("00:00/00:06", call("AudioPlayer", "formatPlayTime"));
		key(BACK);
		waitState(1);
		// Back kept the melody's row focused, so fire reopens the same melody; a single request
		// for its file shows the second opening came from the cache.
		key(FIRE);
		waitState(4);
		assertEquals(0, playState());
		assertEquals(1, requests("/melody/3.mp3"));
		assertEquals(23, ((Vector) get("SmsMenu", "resourceIds")).elementAt(0));
	}

	@Test
	public void soundPlayerPlaysTheSoundAskedForAndNothingWhereNoneLoaded() throws Exception {
		// Playing a slot with nothing loaded must not throw.
		new SoundPlayer(1).play(0, 1, true);
		byte[] mp3 = Files.readAllBytes(new File("src/main/resources/data/21").toPath());
		SoundPlayer sounds = new SoundPlayer(3);
		sounds.load(mp3, "audio/mpeg", 0);
		Player first = sounds.player;
		sounds.load(mp3, "audio/mpeg", 1);
		Player second = sounds.player;
		// Sixteen zero bytes go into slot 2; playing slot 2 leaves the player of slot 1 only
		// realized, and playing slot 1 starts it while slot 0 stays realized.
		sounds.load(new byte[16], "audio/mpeg", 2);
		sounds.play(2, 1, true);
		assertEquals(Player.REALIZED, second.getState());
		sounds.play(1, 1, true);
		assertEquals(Player.STARTED, second.getState());
		assertEquals(Player.REALIZED, first.getState());
	}
}

package app.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public Player player;
	public long startTime;
	private Player[] players;
	private int[] playStates;
	private int loadIndex;
	private int lastPlayState;
	private int volume;

	public SoundPlayer(final int soundNum) {
		startTime = 0L;
		loadIndex = 0;
		lastPlayState = -1;
		volume = 70;
		players = new Player[soundNum];
		playStates = new int[soundNum];
	}

	/**
	 * Does nothing while volume is 0 or less. A started player is not interrupted by a sound whose
	 * playStates value is lower than that of the last sound played. index counts the loads from
	 * 0; where that load failed, the started player is stopped and nothing plays.
	 */
	public final void play(final int index, final int mode, final boolean flag) {
		if (volume <= 0) {
			return;
		}
		if (player != null && player.getState() == Player.STARTED && playStates[index] < lastPlayState) {
			return;
		}
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (MediaException ex) {}
		}
		if (players[index] == null) {
			return;
		}
		player = players[index];
		try {
			player.prefetch();
			// Plays once, without looping. Exceptions from prefetch and start are ignored.
			player.setLoopCount(1);
			player.start();
		} catch (MediaException ex2) {}
		lastPlayState = playStates[index];
	}

	/**
	 * Records the player in the next slot, sets its volume when it is realized, and leaves it in
	 * player. If creation fails, the slot stays null but loadIndex still advances.
	 */
	public final void load(final byte[] data, final String mimeType, final int index) {
		playStates[loadIndex] = 1;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
			player.realize();
			final VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null) {
				// VolumeControl levels run from 0 to 100, so 70 is 70% of full volume.
				volumeControl.setLevel(volume);
			}
			players[loadIndex] = player;
		} catch (Exception ex) {}
		++loadIndex;
	}
}

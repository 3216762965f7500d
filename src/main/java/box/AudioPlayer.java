/*
 * Plays one audio resource at a time through a shared static SoundPlayer, and keeps its own play
 * clock from the system timer instead of asking the player. prepareResource locates the bytes and
 * leaves them in SmsMenu.resourceData: they come from the record store through the parallel
 * resourceIds/recordIds vectors, or from a bundled /data/<id> stream for kind 2. startPlayback
 * loads those bytes, and must run before play, pause, stop, the polling methods or the volume
 * methods, which all dereference player. state is 0 after play, 1 after pause, and 2 after stop or
 * a detected end.
 */
package box;

import java.io.DataInputStream;
import java.io.IOException;

import app.sound.SoundPlayer;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class AudioPlayer {

  private static SoundPlayer player;
  public static SmsRecord currentResource;
  /**
   * Volume step from 0 to 12, where each step below 12 is worth 8 level units and step 12 maps to
   * level 100.
   */
  public static int volume = 12;
  private static int durationSeconds;
  private static int positionSeconds;
  /**
   * Playing time banked at each pause; startPlayback and the end-of-track reset clear it.
   */
  private static long elapsedMillis;
  /**
   * Starts at 2, the same value stop sets, so the player begins in the stopped state.
   */
  public static byte state = 2;

  /**
   * Looks up the resource by id in the stored ids; with load false it only reports whether the
   * data can be found.
   */
  public static boolean prepareResource(SmsRecord resource, boolean load) {
     // Entry i of resourceIds pairs with entry i of recordIds, so the matching index selects the
     // record to load.
     for(int index = 0, size = SmsMenu.resourceIds.size(); index < size; ++index) {
        if(resource.id == ((Integer)SmsMenu.resourceIds.elementAt(index)).intValue()) {
           if(load == true) {
              byte[] stored;
              // A null record counts as unavailable even though the id matched.
              if((stored = SmsProtocol.loadRecord(((Integer)SmsMenu.recordIds.elementAt(index)).intValue())) == null){
                 return false;
              }

              SmsMenu.resourceData = stored;
           }

           return true;
        }
     }

     // Only kind 2 falls back to a bundled "/data/<id>" resource; other kinds not in the store
     // are unavailable.
     if(resource.kind != 2) {
        return false;
     } else {
        if(load == true) {
           try {
              SmsMenu.resourceData = new byte[resource.size];
              // Reads exactly resource.size bytes; an IOException is only printed, and the method
              // still returns true with whatever the buffer holds.
              DataInputStream in = new DataInputStream((new Object()).getClass().getResourceAsStream(new StringBuffer().append("/data/").append(resource.id).toString()));
              in.readFully(SmsMenu.resourceData, 0, resource.size);
              in.close();
           } catch (IOException ex) {
              ex.printStackTrace();
           }
        }

        return true;
     }
  }

  /**
   * Builds "MM:SS/MM:SS", with the duration taken as size / 2000 seconds. For example, size
   * 250000 gives 125 s, and position 65 gives "01:05/02:05".
   */
  public static String formatPlayTime() {
     String text = "";
     // The duration is recomputed on every call and the position is clamped to it, so the left
     // half never exceeds the right.
     durationSeconds = currentResource.size / 2000;
     if(positionSeconds > durationSeconds) {
        positionSeconds = durationSeconds;
     }

     text = positionSeconds / 60 < 10?new StringBuffer().append(text).append("0").append(Integer.toString(positionSeconds / 60)).append(":").toString():new StringBuffer().append(text).append(Integer.toString(positionSeconds / 60)).append(":").toString();
     // The seconds part is the remainder after whole minutes, e.g. 125 gives 125 - 2*60 = 5,
     // padded to "05"; minutes above 99 simply print with more digits.
     text = positionSeconds - positionSeconds / 60 * 60 < 10?new StringBuffer().append(text).append("0").append(Integer.toString(positionSeconds - positionSeconds / 60 * 60)).append("/").toString():new StringBuffer().append(text).append(Integer.toString(positionSeconds - positionSeconds / 60 * 60)).append("/").toString();
     text = durationSeconds / 60 < 10?new StringBuffer().append(text).append("0").append(Integer.toString(durationSeconds / 60)).append(":").toString():new StringBuffer().append(text).append(Integer.toString(durationSeconds / 60)).append(":").toString();
     text = durationSeconds - durationSeconds / 60 * 60 < 10?new StringBuffer().append(text).append("0").append(Integer.toString(durationSeconds - durationSeconds / 60 * 60)).toString():new StringBuffer().append(text).append(Integer.toString(durationSeconds - durationSeconds / 60 * 60)).toString();
     return text;
  }

  public static void startPlayback() {
     player = new SoundPlayer(1);
     player.load(SmsMenu.resourceData, "audio/mpeg", 1);
     // Resets the clock so a new track starts at 00:00.
     elapsedMillis = 0L;
     positionSeconds = 0;
  }

  public static void play() {
     VolumeControl control = (VolumeControl)player.player.getControl("VolumeControl");
     // Step 12 gives 100 and lower steps give 8*volume, e.g. step 5 gives 40 and step 11 gives 88.
     if(volume == 12) {
        control.setLevel(100);
     } else {
        control.setLevel(8 * volume);
     }

     // When the clock sits at a nonzero duration, startTime is left as it was; otherwise it is
     // stamped now, and updatePosition counts from here plus elapsedMillis.
     if(positionSeconds == durationSeconds && positionSeconds != 0) {
        player.play(0, 1, true);
     } else {
        player.startTime = System.currentTimeMillis();
        player.play(0, 1, true);
     }

     state = 0;
  }

  public static void pause() {
     state = 1;
     // Banks the time since the last start, so resuming later continues the clock instead of
     // restarting it.
     elapsedMillis = elapsedMillis + System.currentTimeMillis() - player.startTime;
     // only a started player is stopped
     if(player.player != null && player.player.getState() == Player.STARTED) {
        try {
           player.player.stop();
        } catch (MediaException ignored) {
        }
     }
  }

  public static void stop() {
     state = 2;
     if(player.player != null) {
        player.player.close();
     }

     // Once player is null, startPlayback must run again before any other call here.
     player = null;
  }

  public static void updateEndState() {
     // While the player runs, the state stays playing; once it stops with the clock at or past the
     // duration, the clock is rewound to zero and the state becomes stopped.
     if(player.player.getState() == Player.STARTED) {
        state = 0;
     } else if(positionSeconds >= durationSeconds) {
        state = 2;
        positionSeconds = durationSeconds;
        elapsedMillis = 0L;
        positionSeconds = 0;
     }

  }

  public static boolean updatePosition() {
     // For example, with startTime 10000 ms ago and elapsedMillis 3500, the position is 13 s; the
     // method returns true only when the whole-second value changes, at most once per second.
     if((System.currentTimeMillis() - player.startTime + elapsedMillis) / 1000L != positionSeconds) {
        positionSeconds = (int)((System.currentTimeMillis() - player.startTime + elapsedMillis) / 1000L);
        return true;
     } else {
        return false;
     }
  }

  public static boolean volumeUp() {
     // The new level is applied at once only while the player is started; otherwise play applies
     // it on the next start.
     if(volume < 12) {
        ++volume;
        VolumeControl control;
        if(player.player != null && player.player.getState() == Player.STARTED) {
           control = (VolumeControl)player.player.getControl("VolumeControl");
           if(volume == 12) {
              control.setLevel(100);
           } else {
              control.setLevel(8 * volume);
           }
        }

        return true;
     } else {
        return false;
     }
  }

  public static boolean volumeDown() {
     // After the decrement volume is at most 11, so 8*volume never needs the step-12 case.
     if(volume > 0) {
        --volume;
        if(player.player != null && player.player.getState() == Player.STARTED) {
           ((VolumeControl)player.player.getControl("VolumeControl")).setLevel(8 * volume);
        }

        return true;
     } else {
        return false;
     }
  }
}

/*
 * Holds 18 sound slots loaded from an archive and plays at most one at a time through the MIDP
 * media API. A descriptor's low 16 bits name the slot and its high bits carry the priority. A new
 * play is dropped while a started sound of equal or higher priority is current, or within 100 ms
 * of the last accepted play. updateVolume steps volume fades and, through updateFade, starts or
 * switches the looping background sound chosen with setActive.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   private static final String[] MIME_TYPES;
   private Player player;
   /**
    * Priority of this sound's last accepted play; while started it blocks plays of equal or lower
    * priority.
    */
   private int priority;
   private byte[] data;
   private int formatIndex;
   private int playCount;
   public static SoundPlayer nextSound;
   public static int soundFlags;
   private static SoundPlayer[] sounds;
   private static SoundPlayer current;
   /**
    * Set when the current sound's slot is released while it plays, so that stopCurrent disposes it
    * once it stops.
    */
   private static boolean pendingStop;
   private static VolumeControl volumeControl;
   private static int currentVolume;
   /**
    * Volume step per updateVolume call; a negative step fades out and then stops, a positive step
    * fades in up to the format maximum.
    */
   private static int volumeDelta;
   private static long lastPlayTime;
   /**
    * Maximum volume for each format, indexed like MIME_TYPES.
    */
   private static final int[] VOLUME_LEVELS;

   static {
      VOLUME_LEVELS = new int[]{100, 100, 100, 100};
      MIME_TYPES = new String[]{"audio/amr", "audio/midi", "audio/x-tone-seq", "audio/x-wav"};
      current = null;
      pendingStop = false;
      volumeControl = null;
      currentVolume = 0;
      volumeDelta = 0;
      lastPlayTime = 0L;
      nextSound = null;
      soundFlags = 0;
      sounds = null;
      sounds = new SoundPlayer[18];
   }

   private SoundPlayer(int slot, byte[] audioData, int format) throws IOException {
      this.player = null;
      this.priority = 0;
      this.data = null;
      this.formatIndex = -1;
      this.playCount = 0;
      this.data = audioData;
      this.formatIndex = format;
   }

   // The low 16 bits of a descriptor select the slot, the high bits carry the priority.
   public static final void load(int descriptor, Archive archive, int baseIdx) throws IOException {
      int idx = descriptor & 0xFFFF;
      int entry = idx + baseIdx;
      // Archive record types 6, 3, 7 and 8 map to the four MIME types in order; any other type
      // leaves the slot empty.
      int type = mimeTypeIndex(archive.getRecordType(entry));
      sounds[idx] = type >= 0?new SoundPlayer(descriptor, archive.getBytes(entry), type):null;
   }

   /**
    * An idle sound, or any sound under force, is disposed at once. A started current sound is only
    * marked for stopCurrent to dispose. A started sound that is not current is just dropped from
    * the table.
    */
   public static final void release(int descriptor, boolean force) {
      int slot = descriptor & 0xFFFF;
      if(sounds[slot] != null) {
         if(force || !sounds[slot].isStarted()) {
            sounds[slot].dispose();
         } else if(sounds[slot] == current) {
            pendingStop = true;
         }

         sounds[slot] = null;
      }

   }

   /**
    * The descriptor's high bits become the priority; empty slots are ignored.
    */
   public static final void play(int descriptor, boolean loop, int fadeRate) {
      int slot = descriptor & 0xFFFF;
      if(sounds[slot] != null) {
         sounds[slot].startPlayback(loop, descriptor >>> 16, fadeRate);
      }

   }

   public static final boolean isLoaded(int slot) {
      return sounds[slot & 0xFFFF] != null;
   }

   private static int mimeTypeIndex(int format) {
      return format == 6?0:(format == 3?1:(format == 7?2:(format == 8?3:-1)));
   }

   /**
    * Stops the sound first if it is current, clears it as the next background sound and frees its
    * player and data, so later plays do nothing.
    */
   private void dispose() {
      if(this == current) {
         stopCurrent();
      }

      if(this == nextSound) {
         nextSound = null;
      }

      if(this.player != null) {
         this.player.deallocate();
         this.player.close();
         this.player = null;
      }

      this.data = null;
   }

   private void startPlayback(boolean loop, int priority, int fadeRate) {
      if(this.data != null && Archive.isEnabled(0)) {
         try {
            if(current != null && current.priority >= priority && current.isStarted()) {
               return;
            }

            // Requests within 100 ms of the last accepted play are dropped.
            if(GameView.nowMillis - lastPlayTime < 100L) {
               return;
            }

            lastPlayTime = GameView.nowMillis;
            GameView.lastLoopMillis = 0L;
            this.priority = priority;
            // If this sound is current, stopCurrent closes its player, and a new one is created
            // below.
            this.stopCurrent();
            if(this.player == null) {
               this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), MIME_TYPES[this.formatIndex]);
            }

            current = this;
            if(this.player != null) {
               // 400 is Player.STARTED; a started player is deallocated before it is realized and
               // prefetched again.
               if(this.player.getState() == 400) {
                  this.player.deallocate();
               }

               this.player.realize();
               this.player.prefetch();

               // Busy-waits until the player reports PREFETCHED (300).
               while(this.player.getState() != 300) {
                  Thread.yield();
               }

               volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
               setVolumeDelta(fadeRate);
               this.player.start();
               // A fade-in starts at volume 0 and rises by fadeRate on each updateVolume call.
               if(fadeRate > 0) {
                  setVolume(0);
               } else {
                  restoreVolume();
               }
            }
         } catch (Exception e) {
            GameView.lastError = e;
         }

         ++this.playCount;
      }
   }

   private boolean isStarted() {
      return this.player != null && this.player.getState() == 400;
   }

   /**
    * Waits while the player still reports STARTED before closing it, then clears current and the
    * volume control; a pending release finishes by disposing the stopped sound.
    */
   public static final void stopCurrent() {
      if(current != null) {
         if(current.player != null) {
            try {
               current.player.stop();
               current.player.deallocate();

               while(current.player.getState() == 400) {
                  Thread.yield();
               }

               current.player.close();
               current.player = null;
            } catch (Exception e) {
               GameView.lastError = e;
            }
         }

         SoundPlayer stopped = current;
         current = null;
         volumeControl = null;
         if(pendingStop) {
            stopped.dispose();
         }
      }

      pendingStop = false;
   }

   private static int maxVolume() {
      return VOLUME_LEVELS[current.formatIndex];
   }

   public static final void restoreVolume() {
      if(volumeControl != null && current != null) {
         currentVolume = maxVolume();
         volumeControl.setLevel(currentVolume);
      }

   }

   public static final void setVolume(int level) {
      if(volumeControl != null) {
         currentVolume = level;
         volumeControl.setLevel(level);
      }

   }

   public static final void resetTimer() {
      lastPlayTime = GameView.nowMillis;
      stopCurrent();
   }

   public static final void setVolumeDelta(int delta) {
      volumeDelta = delta;
   }

   /**
    * Example: a fade-out from 100 with step -5 reaches 0 on the twentieth call, which stops the
    * sound and clears the step.
    */
   public static final void updateVolume() {
      updateFade();
      if(current != null) {
         if(volumeControl != null) {
            if(volumeDelta != 0) {
               int level = currentVolume + volumeDelta;
               if(volumeDelta < 0) {
                  if(level > 0) {
                     setVolume(level);
                  }

                  if(level <= 0) {
                     stopCurrent();
                     volumeDelta = 0;
                  }
               } else {
                  // A fade-in is clamped at the format maximum, and the step is then cleared.
                  int max = maxVolume();
                  if(level > max) {
                     level = max;
                     volumeDelta = 0;
                  }

                  setVolume(level);
               }
            }
         } else if(volumeDelta < 0) {
            stopCurrent();
            volumeDelta = 0;
         }
      }

   }

   public static final void setActive(int descriptor, int flags) {
      if(descriptor >= 0) {
         // A negative descriptor clears the background choice.
         nextSound = sounds[descriptor & 0xFFFF];
      } else {
         nextSound = null;
      }

      soundFlags = flags;
   }

   // Flag 1 disables fading, flag 2 requests switching away from the current sound,
   // flag 4 keeps an already selected sound from being restarted.
   private static void updateFade() {
      boolean playing = false;
      boolean fadeOut = (soundFlags & 1) == 0;
      // A switch happens only when flag 2 is set and a started sound differs from nextSound; flag
      // 2 is then cleared, so it acts once.
      if(current != null && (playing = current.isStarted()) && (soundFlags & 2) != 0 && current != nextSound) {
         if(fadeOut) {
            setVolumeDelta(-5);
         } else {
            stopCurrent();
            playing = false;
         }

         soundFlags &= -3;
      }

      // The next sound starts looping at priority 127 only when nothing is playing, and not when
      // it is already current with flag 4 set. A fade-out leaves playing true, so the switch waits
      // until the fade stops the old sound.
      if(!playing && nextSound != null && (nextSound != current || (soundFlags & 4) == 0)) {
         nextSound.startPlayback(true, 127, fadeOut?5:0);
      }

   }
}

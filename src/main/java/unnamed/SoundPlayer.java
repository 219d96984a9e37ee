/*
 * Keeps one MMAPI Player per sound table entry and lets only one sound play at a time. load
 * creates and prefetches a player; play starts it only when no sound is marked playing. The
 * listener callback or stop clears that mark, so the next play can start. pause unloads the
 * playing sound and remembers its index, so resumeLast can load it again, without starting it.
 * play does nothing while suspendCount is positive or sound is disabled.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
   private static final String[] MIME_TYPES = new String[]{"audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi"};
   public boolean enabled;
   private ResourceLoader resources;
   /**
    * Index of the one sound marked playing, or -1.
    */
   private int playingIndex;
   /**
    * Set only by pause and read by resumeLast.
    */
   private int lastPlayedIndex;
   private int[] priorities;
   private int suspendCount;
   private Player[] players;

   public SoundPlayer(ResourceLoader resources) {
      this.enabled = false;
      this.playingIndex = -1;
      this.lastPlayedIndex = -1;
      this.suspendCount = 0;
      this.resources = resources;
      int count = SoundTable.resourceIds.length;
      this.priorities = new int[count];
      this.players = new Player[count];
   }

   public final synchronized void playerUpdate(Player player, String event, Object eventData) {
      // A stop event of the playing sound clears the playing slot, which is what lets play start
      // another sound; a late event of a sound stopped before is ignored.
      if ((event.equals("endOfMedia") || event.equals("stopped") || event.equals("stoppedAtTime"))
            && this.playingIndex != -1 && player == this.players[this.playingIndex]) {
         this.playingIndex = -1;
      }

   }

   public final boolean load(int index, int mode, int priority) {
      if (index < 0 || index >= this.players.length || this.players[index] != null) {
         // An index out of range or already loaded counts as success, so nothing is replaced.
         return true;
      } else {
         InputStream stream = null;
         try {
            short resourceId = SoundTable.resourceIds[index];
            // formatIndices picks the MIME type: 0 to 3 give AMR, MPEG, QCELP and MIDI.
            String mimeType = MIME_TYPES[SoundTable.formatIndices[index]];
            stream = this.resources.openStream(resourceId);
            this.players[index] = Manager.createPlayer(stream, mimeType);
            this.players[index].addPlayerListener(this);
            this.players[index].prefetch();
            this.priorities[index] = priority;
            System.gc();
            return true;
         } catch (Exception e) {
            // On failure what was opened is closed, and the slot is left empty so a later load
            // can retry.
            try {
               stream.close();
               this.players[index].close();
            } catch (Exception closing) {
            }
            this.players[index] = null;
            return false;
         }
      }
   }

   public final void unload(int index) {
      if (index < 0 || index >= this.players.length || this.players[index] == null) {
         return;
      }

      // Stopping first clears the playing mark if this sound held it, before the player is freed.
      this.stop(index);
      this.players[index].deallocate();
      this.players[index].removePlayerListener(this);
      this.players[index].close();
      this.players[index] = null;
      System.gc();
   }

   public final synchronized void play(int index) {
      if (this.suspendCount > 0) {
         return;
      }

      if (this.enabled && index >= 0 && index < this.players.length) {
         if (this.players[index] == null) {
            return;
         }

         // A sound already marked playing wins; the new one is dropped, not queued.
         if (this.playingIndex != -1) {
            return;
         }

         try {
            // If start throws, the mark is cleared again so later plays are not blocked.
            this.playingIndex = index;
            VolumeControl volume;
            if ((volume = (VolumeControl)this.players[index].getControl("VolumeControl")) != null) {
               // 100 is the top of VolumeControl's 0 to 100 scale.
               volume.setLevel(100);
            }

            this.players[index].start();
            return;
         } catch (Throwable e) {
            this.playingIndex = -1;
         }
      }

   }

   public final synchronized void stop(int index) {
      if (index >= 0 && index < this.players.length) {
         if (this.players[index] == null) {
            return;
         }

         try {
            this.players[index].stop();
         } catch (Throwable e) {
         }

         // Stopping some other sound leaves the playing mark alone.
         if (index == this.playingIndex) {
            this.playingIndex = -1;
         }

      }
   }

   public final void releaseSuspend(int amount) {
      if (this.suspendCount > 0) {
         // play blocks only while the count stays above zero.
         this.suspendCount -= amount;
      }

   }

   public final synchronized void pause() {
      if (this.playingIndex != -1) {
         this.lastPlayedIndex = this.playingIndex;
         // unload calls the synchronized stop inside this lock, which Java's re-entrant monitors
         // allow.
         this.unload(this.playingIndex);
      }

      this.stopAll();
   }

   public final synchronized void resumeLast() {
      if (this.lastPlayedIndex != -1) {
         this.load(this.lastPlayedIndex, 1, 0);
      }

   }

   public final synchronized void stopAll() {
      for(int i = 0; i < this.players.length; ++i) {
         this.stop(i);
      }

      this.playingIndex = -1;
   }

   public final boolean isPlaying(int index) {
      if (index >= 0 && index < this.players.length) {
         if (this.players[index] == null) {
            return false;
         } else {
            // Asks the player's own state, not the playing mark.
            return this.players[index].getState() == Player.STARTED;
         }
      } else {
         return false;
      }
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (!this.enabled) {
         this.stopAll();
      }

   }
}

package unnamed;

/**
 * A player of one animation set's clips. A clip is a stretch of the figure's action: a start and
 * a length in ms. Times are in ms; a frame is FRAME_MS of them.
 */
public final class Motion {
   /** ms per frame; FigureNode turns the action time into frames at the same rate. */
   public static final int FRAME_MS = 40;

   /** The current action time in ms (clip start + time), handed to Part.update. */
   public int frame;

   /** Two ints per clip: start and length in ms. */
   private final int[] clips;
   private int clip = -1;
   private int start;
   private int length;
   private int time;
   private boolean playing;
   private boolean looping;
   private boolean paused;
   private boolean reversed;
   private boolean started;

   public Motion(int[] clips) {
      this.clips = clips;
   }

   /** Starts clip; the same clip without reset goes on from where it is. */
   public final void play(int clip, boolean reset, boolean loop) {
      if (reset || clip != this.clip) {
         this.clip = clip;
         // Clips are pairs of start and length, so clip 3 reads clips[6] and clips[7].
         this.start = this.clips[clip << 1];
         this.length = this.clips[(clip << 1) + 1];
         // A reversed clip starts at its end, so setReversed must be called before play.
         this.time = this.reversed ? this.length : 0;
         this.started = false;
      }

      this.looping = loop;
      this.playing = true;
      // frame is the absolute action time, not an index into the clip.
      this.frame = this.start + this.time;
   }

   public final void advance(int dt) {
      if (!this.playing || this.paused) {
         return;
      }

      this.started = true;
      this.time += this.reversed ? -dt : dt;
      if (this.time >= this.length || this.time < 0) {
         // A looping clip of length 0 is clamped and stopped, which avoids a modulo by zero.
         if (this.looping && this.length > 0) {
            // Java's % keeps the sign of the dividend. With a length of 400, 430 wraps to 30, and
            // -20 wraps to -20 and then to 380.
            this.time %= this.length;
            if (this.time < 0) {
               this.time += this.length;
            }
         } else {
            // A clip that does not loop is held at the end it ran past and stops.
            this.time = this.time < 0 ? 0 : this.length;
            this.playing = false;
         }
      }

      this.frame = this.start + this.time;
   }

   /** False once a clip that does not loop has ended, and while paused. */
   public final boolean isPlaying() {
      return this.playing && !this.paused;
   }

   public final boolean isAtEnd() {
      // A looping clip is never at its end.
      return !this.looping && (this.reversed ? this.time <= 0 : this.time >= this.length);
   }

   public final boolean isLooping() {
      return this.looping;
   }

   public final boolean isPaused() {
      return this.paused;
   }

   public final void setPaused(boolean paused) {
      this.paused = paused;
   }

   /** True once the clip has advanced since it was started. */
   public final boolean isStarted() {
      return this.started;
   }

   /** Goes to a frame of the clip and plays on from there; frames outside the clip wrap. */
   public final void seek(int frame) {
      // Frame 12 is 480 ms; in a 400 ms clip that wraps to 80. A negative frame wraps from the
      // end.
      this.time = this.length > 0 ? (frame * FRAME_MS) % this.length : 0;
      if (this.time < 0) {
         this.time += this.length;
      }

      this.playing = true;
      this.frame = this.start + this.time;
   }

   public final void setLooping(boolean loop) {
      this.looping = loop;
   }

   public final void setReversed(boolean reversed) {
      this.reversed = reversed;
   }

   /** The frame of the clip the motion is at. */
   public final int getFrame() {
      // Truncates: 79 ms is frame 1.
      return this.time / FRAME_MS;
   }

   /** ms into the clip. */
   public final int getTime() {
      return this.time;
   }

   /** The clip's length in ms. */
   public final int getDuration() {
      return this.length;
   }
}

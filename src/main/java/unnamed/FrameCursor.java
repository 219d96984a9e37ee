/*
 * Tracks a playback position (sequence index, frame, elapsed time) in sequences whose frame counts
 * and durations come from a Lookup table. setSequence picks a sequence and starts running; tick
 * adds time and, once elapsed exceeds the current frame's duration, steps one frame forward or,
 * with reverse set, backward. At either end the cursor wraps when looping, otherwise it stops on
 * the end frame and clears running.
 */
package unnamed;

public final class FrameCursor {
	
	public int                 index = -1;
	public int                 frame;
	private int                 elapsed;
	public boolean               running;
	private  boolean              loops;
	public boolean               reverse;

	private Lookup table;
	
	public FrameCursor(Lookup table) {
		this.index = -1;
		this.frame = 0;
		this.elapsed = 0;
		this.running = false;
		this.loops = false;
		this.reverse = false;

		this.table = table;
	}
	
	/*
	 * Playback Functions
	 */
	
	public final void tick(int time) {
		if (!running && table != null) {
			return;
		}
			
		elapsed += time;
		
		// At most one frame step happens per tick; the step subtracts the old frame's duration, so
		// the overshoot carries into the new frame.
		if (elapsed > table.durationOf(index, frame)) {
			if (reverse) {
				prevFrame();
			} else {
				nextFrame();
			}
		}
	}
	
	public final void nextFrame() {

		elapsed -= table.durationOf(index, frame);

		if (elapsed < 0) {
			elapsed = 0;
		}
		
		this.frame++;
		
		if (this.frame >= table.frameCount(index)) {
			if (loops) {
				this.frame = 0;
			} else {
				this.frame = table.frameCount(index) - 1;
				this.running = false;
			}
		}	
	}

	public final void prevFrame() {

		elapsed -= table.durationOf(index, frame);

		if (elapsed < 0) {
			elapsed = 0;
		}
		
		this.frame--;
		
		if (this.frame < 0) {
			if (loops) {
				this.frame = table.frameCount(index) - 1;
			} else {
				this.frame = 0;
				this.running = false;
			}
		}	
	}
	
	public final void setSequence(int index, boolean restart, boolean looping) {
		// With the same index and no restart, the current frame is kept and only pulled back into
		// range.
		if (restart || this.index != index) {
			this.index = index;
			if (reverse) {
				this.frame = (table.frameCount(this.index) - 1);
			} else {
				this.frame = 0;
			}

			elapsed = 0;
		} else {
			if (this.frame >= table.frameCount(this.index)) {
				this.frame = 0;
			} else if (this.frame < 0) {
				this.frame = (table.frameCount(this.index) - 1);
			}
		}

		this.running = true;
		this.loops = looping;
	}
	
}

/*
 * Steps a Mover through a track of timed steps. trackFrames holds each step's duration, and
 * frameTimes holds one pair of values per step that is passed to Mover.setFrames along with first
 * and last. start applies the current step's pair and sets playing; advance adds elapsed time and
 * moves on at most one step per call. The constructor passes a fresh ModelHolder to Mover and
 * stores a new Level in it, which getTrack and setTrack read and replace through the inherited
 * holder.
 */
package unnamed;

public final class Animator extends Mover {
	
	private int                 first;
	private int                 last;
	public int[]               frameTimes;
	
	private int[]               trackFrames;
	private int                 trackTime;
	private int                 trackIndex;
	public boolean               playing;
	private  boolean              looping;

	public Animator(boolean modifierFlags, TexturePart rootNode, int first, int last, int[] frameTimes,
			int[] trackFrames) {
		super(modifierFlags, rootNode, new ModelHolder());
		
		this.first = first;
		this.last = last;
		
		this.frameTimes = frameTimes;
		
		this.trackTime = 0;
		this.trackIndex = 0;
		this.playing = false;
		this.looping = false;
		
		setTrackLengths(trackFrames);
		setTrack(new Level());
	}
	
	public final Level getTrack() {
		ModelHolder holder = (ModelHolder) super.holder;
		return holder.model;
	}
	
	public final void setTrack(Level model) {
		ModelHolder holder = (ModelHolder) super.holder;
		holder.model = model;
	}
	
	public final void setTrackLengths(int[] frames) {
		trackFrames = frames;
		
		int trackLength = 0;
		int trackDuration = 0;
	}
	
	/**
	 * Example: trackFrames {100, 200}, trackTime 90, advance(30) gives 120, which exceeds 100, so
	 * 20 carries into step 1 and frameTimes[2], frameTimes[3] are applied; a total exactly equal
	 * to the duration does not step.
	 */
	public final void advance(int time) {
		int referenceTime = trackTime;
		int referenceStep = trackIndex;
		int[] envelope = trackFrames;
		
		if ((referenceTime = (referenceTime + time) ) > envelope[referenceStep]) {
			int remaining = referenceTime - envelope[referenceStep]; // Find the remaining time interval for this frame
			referenceTime = remaining;

			referenceStep++;
			
			// Past the last step a looping track wraps to 0; otherwise it stays on the last step
			// and playing turns false.
			if (referenceStep >= envelope.length) {
				if (this.looping) {
					referenceStep = 0;
				} else {
					referenceStep = envelope.length - 1;
					this.playing = false;
				}
			}
			
			// Clamp the left over time to the new frame's length
			if (referenceTime > envelope[referenceStep]) {
				referenceTime = envelope[referenceStep];
			}
						
			super.setFrames(frameTimes[referenceStep << 1], frameTimes[(referenceStep << 1) + 1], first, last);		
			this.trackIndex = referenceStep;
		}
		
		this.trackTime = referenceTime;
	}
	
	public final void start(boolean clearTime, boolean looping) {
		if (clearTime) {
			this.trackTime = 0;
			this.trackIndex = 0;
		}
		
		this.looping = looping;
		super.setFrames(frameTimes[trackIndex << 1], frameTimes[(trackIndex << 1) + 1], first, last);
		this.playing = true;
	}

}

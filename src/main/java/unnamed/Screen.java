package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for a top-level screen/state in the application flow.
 *
 * Each screen owns its tick logic, input handling, and rendering.
 */
public abstract class Screen {

	/** Outer system that owns global resources. */
	public final GameCanvas owner;

	/**
	 * Set by subclasses to ask to quit on the next tick.
	 */
	public boolean exitRequested = false;

	/**
	 * -1 means nothing is selected.
	 */
	public int selected = -1;

	public boolean active = false;
	public int timer = 0;

	public Screen(GameCanvas owner) {
		this.owner = owner;
	}

	public abstract void onEnter();
	public abstract void onHide();
	
	public abstract void onShow();
	public abstract void onLeave();

	public abstract void render(Graphics g);

	public abstract void onTick(int timeMillis);
	public abstract void onInput(int keys, int command);

	/**
	 * Clears active while onEnter runs, so the screen reads as inactive during setup, then starts
	 * the owner's fade-in.
	 */
	public final void refresh() {
		active = false;
		onEnter();
		active = true;

		owner.fadeIn();
	}

}

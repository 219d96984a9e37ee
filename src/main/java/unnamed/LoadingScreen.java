/*
 * Runs the start-up flow: a prompt that turns sound on or off, then two 3-second splash images,
 * then a loading stage that unloads start-up assets, loads sounds and sprites a little each tick,
 * and finally sets the canvas's pending scene to 0. State changes go through queueState, which
 * fades out; onTick applies the queued state once the fade finishes and fades back in. Input is
 * ignored while fading or loading, and the canvas menu takes over drawing and input whenever
 * menuState is positive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Screen {

    private int state;
    private int stateTimer;

    /**
     * StateNull means nothing is queued; any other value is applied by onTick when the fade ends.
     */
    private byte nextState;

    /**
     * loadPhase runs 0 to 3 during StateLoading; loadIndex walks the GameCanvas.MENU_ACTIONS pairs
     * in phase 2.
     */
    private int loadPhase = 0;
    private int loadIndex = 0;

    /**
     * Sound ids loaded one per tick in phase 1, indexed by the inherited timer.
     */
    private short loadSteps[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12 };
	
	public LoadingScreen(GameCanvas owner) {
		super(owner);
        nextState = StateNull;
	}

    @Override
	public final void onEnter() {
		owner.g_SoundPlayer.load(8, 1, 0);
		owner.loadAssets(16777216);

        // state starts at 0, the same value as StateSoundPrompt, so without this reset setState
        // would return early and the prompt text and soft keys would never be set.
        this.state = StateNull;
        
        setState(StateSoundPrompt);

		if (GameCanvas.localeIndex < 0) {
			owner.setMenuState(2);
		}

        owner.g_setDrawZone(0, 0, owner.getWidth(), owner.getHeight());

		owner.fadeIn();
	}

    @Override
	public final void onHide() {
	}

    @Override
	public final void onShow() {
	}

    @Override
	public final void onLeave() {
	}

    @Override
	public final void render(Graphics g) {
        switch (state) {
            case StateSoundPrompt:
            case StateInput1:
                drawMenuBackground(g);
                owner.drawChrome(g);
                owner.drawSoftKeys(g);
            break;

            /*
             * Splash Screen #0
             */
            case StateIntro0:
                g.setClip(0, 0, owner.getWidth(), owner.getHeight());
                g.setColor(0xFF000000);
                g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
                owner.g_resourceTable.drawSprite(g, 41,
                    0, owner.getCenterX(), owner.getCenterY());
            break;

            /*
             * Splash Screen #1
             */
            case StateIntro1:
                g.setClip(0, 0, owner.getWidth(), owner.getHeight());
                g.setColor(0xFF000000);
                g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
                owner.g_resourceTable.drawSprite(g, 4,
                    0, owner.getCenterX(), owner.getCenterY());
            break;

            case StateLoading:
                drawLoadingBar(g);
                break;
        }

        // Drawn after the state's own content so the menu lies on top of it.
        if (owner.menuState > 0) {
            owner.drawMenuScreen(g);
            owner.drawChrome(g);
            owner.drawSoftKeys(g);
            return;
        }
	}

    @Override
	public final void onTick(int timeMillis) {
        // A pause request from soft key 10 disables sound and quits instead of ticking.
        if (exitRequested) {
            owner.g_SoundPlayer.setEnabled(false);
            owner.quit();
            return;
        }

		// A queued state is applied only after the fade-out has finished; the tick then ends, so
		// the new state starts with a zeroed stateTimer.
		if (owner.isFadeFinished()) {
			if (nextState != StateNull) {
				setState(nextState);
				owner.fadeIn();
				nextState = StateNull;
				return;
			}
		}

        // Loading keeps no time of its own: one loading step runs per tick.
        if (state == StateLoading) {
            updateLoading(timeMillis);
            return;
        }

        stateTimer += timeMillis;

        if (state == StateIntro0) {
            final int splashDuration = 3000;

            if (stateTimer >= splashDuration) {
				// stateTimer keeps growing during the fade-out, so this check stops queueState and
				// its fadeOut from firing again every tick.
				if (nextState == StateNull) {
					queueState(StateIntro1);
					return;
				}
            }
        } else if (state == StateIntro1) {
            final int splashDuration = 3000;

            // Starts sound 8 during the second splash if it is not playing.
            if (!owner.g_SoundPlayer.isPlaying(8)) {
                owner.g_SoundPlayer.play(8);
            }

            if (stateTimer >= splashDuration) {
                if (nextState == StateNull) {
                    queueState(StateLoading);
                }
            }
		}
	}

    @Override
	public final void onInput(int keys, int command) {
		if (owner.isFading() || state == StateLoading) {
			return;
		}

        if (owner.menuState > 0) {
            owner.handleInput(keys, command);
            return;
        }

        switch (state) {
            case StateSoundPrompt:
            case StateInput1:
                handlePrompt(keys, command);
                break;
        }
	}
	
	/*
	 * State Management
	 */
	
	/*
	 * Process the next state
	 */
    public final void setState(int newState) {
        // Returning early leaves stateTimer and held keys untouched when the state does not
        // change.
        if (newState == state) {
            return;
        }

        switch (newState) {
            case StateSoundPrompt:
                showTitle();
                break;

            case StateInput1:
                owner.layoutText(34,
                    owner.getFont(2),
                    owner.getWidth() - 26);

                owner.setSoftKeys(10, 9);
                break;

            // timer is zeroed because phase 1 uses it as the loadSteps index and the bar reads it
            // as a percentage.
            case StateLoading:
                timer = 0;
                owner.setSoftKeys(0, 0);
                break;
        }

        // The byte casts of newState here and in queueState rely on state ids fitting in a byte.
        state = (byte) newState;

        stateTimer = 0;
        owner.clearHeldKeys();
    }

	public final void queueState(int nextState) {
		this.nextState = (byte) nextState;

        owner.g_setDrawZone(0, 0, owner.getWidth(), owner.getHeight());
		owner.fadeOut();
	}

	public final void handlePrompt(int keys, int command) {
		// Only the command is examined; 9 and 4 act as one command.
		switch (command) {
			case 9:
			case 4:
				owner.resetInput();
				if (state == StateInput1) {
					queueState(StateSoundPrompt);
				} else if (state == StateSoundPrompt) {
					owner.g_SoundPlayer.setEnabled(true);
					queueState(StateIntro0);
				}

				break;

			case 10:
                owner.resetInput();
				if (state == StateInput1) {
                    // Honoured on the next onTick call.
                    exitRequested = true;
                    
				} else if (state == StateSoundPrompt) {
                    owner.g_SoundPlayer.setEnabled(false);
					queueState(StateIntro0);
				}

				break;
		}
	}

	/*
	 * State Rendering
	 */
	 
	/*
	 * Render the background to the menus
	 */
	public final void drawMenuBackground(Graphics g) {
		GameCanvas canvas = owner;
		
		g.setColor(0x0000);
		g.fillRect(0, 0, canvas.getWidth(), canvas
				.getHeight());
		canvas.drawLineBlock(g, canvas.getFont(2),
				10,
				canvas.getCenterX(), canvas.getCenterY(),
				Graphics.VCENTER | Graphics.HCENTER);
	}

	/*
	 * Lay out the first prompt text and its soft keys.
	 */
	public final void showTitle() {
		GameCanvas canvas = owner;

		canvas.layoutText(33,
				canvas.getFont(2),
				canvas.getWidth() - 26);
				
		canvas.setSoftKeys(10,
			9);
	}
	
	/*
	 * Process the next loading task
	 */
	private void updateLoading(int timeMillis) {
        switch (loadPhase) {
            case 0:
                owner.unloadAssets(16777216);
                loadPhase++;
                break;

            case 1:
                SoundPlayer sound = owner.g_SoundPlayer;
                // Each tick loads one sound; once timer reaches 12 the phase advances, leaving
                // timer at 12, which the bar shows as 10 pixels.
                if (timer < loadSteps.length) {
                    sound.load(loadSteps[timer], 1, 0);
                    timer++;
                    break;
                }
                loadPhase++;
                break;

            case 2:
                // Load the sprite entries, one per tick (progress 25% to 95%)
                Lookup sprites = owner.g_resourceTable;
                int loadedThisTick = 0;
                int maxPerTick = 1;
                // Entries whose flag is not 134217728 are skipped without counting, so one tick
                // may pass several of them but loads at most one sprite. Example: menuItemCount 20
                // and loadIndex 10 make timer 25 + 700 / 20 = 60.
                while (loadedThisTick < maxPerTick && loadIndex < owner.menuItemCount) {
                    int slot = loadIndex << 1;
                    int resId = GameCanvas.MENU_ACTIONS[slot];
                    int actionFlag = GameCanvas.MENU_ACTIONS[slot + 1];
                    if (actionFlag == 134217728) {
                        sprites.loadSprite(owner.g_resourceLoader, resId);
                        loadedThisTick++;
                    }
                    loadIndex++;
                    // Map 0-100% load progress to 25-95%
                    timer = 25 + 70 * loadIndex / owner.menuItemCount;
                }
                // All entries processed, move to the next phase
                if (loadIndex >= owner.menuItemCount) {
                    loadPhase++;
                }
                break;

            // The final phase repeats every tick, setting the pending scene to 0 each time.
            case 3:
                owner.g_pendingScene = 0;
                break;
        }
	}

    /**
	 * Draw the loading text and the progress bar.
	 */
	private void drawLoadingBar(Graphics g) {

		GameCanvas canvas = owner;
		g.setColor(0x000000);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		canvas.drawStoredText(g, 70,
		  	canvas.getFont(2), 
			canvas.getCenterX(), canvas.getCenterY(), Graphics.VCENTER | Graphics.HCENTER);
			
		int barX = canvas.getCenterX() - 45;
		int barY = canvas.getCenterY() + 15;
        // Scales timer 0 to 100 onto 0 to 86 pixels, leaving a one-pixel margin inside the 88-wide
        // dark fill; timer 60 gives 51.
        int fillW = (timer * 86) / 100;

        g.setColor(0x803533);
        g.drawRect(barX, barY, 89, 8);
        g.setColor(0x131211);
        g.fillRect(barX + 1, barY + 1, 88, 7);
        g.setColor(0x70706C);
        g.fillRect(barX + 2, barY + 2, fillW, 5);

        canvas.drawChrome(g);
        canvas.drawSoftKeys(g);
	}

    /*
    * All possible game-states
    */
    private static final int StateSoundPrompt = 0;
    private static final int StateInput1 = 1;
    private static final int StateIntro0 = 2;
    private static final int StateIntro1 = 3;
    private static final int StateLoading = 4;
	private static final int StateNull = 5;

}

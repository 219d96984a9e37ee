/*
 * Runs the title flow as a small state machine: 1 is the main menu, 2 and 4 are menu dialogs drawn
 * by the canvas, 3 is paged version text, 5 is mission select with a scrolling map, 6 is a text
 * dialog, and 8 hands off to scene 1. onInput routes keys to the handler for the current state,
 * render draws that state, and onTick applies pending changes. A change through setState fades out
 * first, and onTick enters the new state once the fade ends; enterState switches at once.
 * syncCommand keeps playing the one sound id chosen by the current state and stops the one started
 * before it.
 */
package unnamed;

import game.MOHApp;

import javax.microedition.lcdui.Graphics;

// Title menu with its story pages, mission select and the info dialog.
public final class TitleScene extends Screen {
    /**
     * Current state number; render and onInput both switch on it, and only enterState sets it.
     */
    private byte state = 0;
    /**
     * Milliseconds since the current state was entered, reset by enterState; it drives the
     * marker's colour pulse.
     */
    private int elapsed = 0;
    /**
     * 9 is the "nothing pending" marker. onTick and onInput compare against it, so no real state
     * may use the value 9.
     */
    private byte pendingState = 9;
    /**
     * Index into menuItems; it wraps at both ends.
     */
    private int cursor = 0;

    /**
     * String ids of the main-menu entries, built once on the first entry to state 1; the same ids
     * choose the action in handleFocusMove.
     */
    private short[] menuItems;
    // Marks savedState as holding no state.
    private static final int INTRO_DEFAULT = 9;
    /**
     * State that the dialog returns to when dismissed; enterState(6) records it.
     */
    private int savedState = INTRO_DEFAULT;
    /**
     * Mission shown in state 5; it indexes GameplayScene.missions and the score arrays.
     */
    private int selectedIndex;
    /**
     * Milliseconds added by onTick only in state 5 and set back to 0 by setSelection; both map
     * tweens read it.
     */
    private int elapsedFrames;
    /**
     * 2000 on entry to state 5, 1000 after each later selection change.
     */
    private int maxAnimTime;// clock cap for elapsedFrames
    private int scrollTime;// clock cap for the second tween
    private int scrollX;// current X offset on the selection map
    private int scrollY;// current Y offset on the selection map
    private int baseX;// map offset where the current tween starts (X)
    private int baseY;// map offset where the current tween starts (Y)
    private int ballX;// rendered X of the marker, smoothed
    private int ballY;// rendered Y of the marker, smoothed
    private int prevBallX;// marker X where the current tween starts
    private int prevBallY;// marker Y where the current tween starts
    /**
     * Best-score line: a label, then the digits filled in by setSelection.
     */
    private byte[][] pageLabels;
    /**
     * Kill line: label, kills, "/", foe count; for example label 3/10.
     */
    private byte[][] detailLabels;
    private byte[][] indexLabels;// label drawn in each row of the index list
    /**
     * Page indicator parts; slot 2 holds the page number digits.
     */
    private byte[][] pageText;
    private byte pageIndex;
    private byte pageCount;
    /**
     * Number of text lines that fit on one page of state 3, computed from the screen height.
     */
    private byte linesPerPage;

    // Id requested by the current state.
    private int cachedCommand = -1;
    // Sound id last started (with g_SoundPlayer.play); it is stopped when the state asks for another.
    private int activeCommand = -1;

    // Set when exiting had to disable the enabled settings first.
    public static boolean quitRequested = false;

    // Width of the label box inside the index list, measured from the
    // label string and the current font in setSelection.
    private int labelWidth;

    public TitleScene(GameCanvas host) {
        super(host);
        // Left null so that the first enterState(1) builds the menu.
        menuItems = null;
    }

    // ============== Lifecycle ==============

    public final void onEnter() {
        final GameCanvas game = super.owner;
        // onLeave unloads this same asset set.
        game.loadAssets(33554432);
        // enterState(1) sets this too, but the value also covers a first state that does not set
        // it.
        cachedCommand = 8;
        // titleStartState picks the state to open with, and -1 means the main menu;
        // handleSelectList sets it to 5 so a later return lands on mission select.
        int phase = game.titleStartState;
        if (phase == -1) {
            phase = 1;
        }
        enterState(phase);

        // Full-screen draw zone before the fade-in, matching the one used by setState.
        game.g_setDrawZone(0, 0, ((javax.microedition.lcdui.Canvas) game).getWidth(), ((javax.microedition.lcdui.Canvas) game).getHeight());
        game.fadeIn();
    }

    public final void onHide() {
    }

    public final void onShow() {
    }

    /**
     * Releases the asset set loaded in onEnter and silences every sound.
     */
    public final void onLeave() {
        super.owner.unloadAssets(33554432);
        super.owner.g_SoundPlayer.stopAll();
    }

    public final void render(Graphics g) {
        final GameCanvas game = super.owner;
        // The clip is reset every frame, so no state depends on a clip left by an earlier one.
        g.setClip(0, 0, ((javax.microedition.lcdui.Canvas) game).getWidth(), ((javax.microedition.lcdui.Canvas) game).getHeight());

        switch (state) {
            case 2:
            case 4:
                // States 2 and 4 draw the menu dialog over the title backdrop.
                {
                    Lookup res = game.g_resourceTable;
                    g.setColor(0xff000000);
                    g.fillRect(0, 0, ((javax.microedition.lcdui.Canvas) game).getWidth(), ((javax.microedition.lcdui.Canvas) game).getHeight());
                    res.drawSprite(g, 3, 0, game.getCenterX(), game.getCenterY());
                    game.drawBars(g, res.spriteHeight(13, 0), 0);
                    res.drawSprite(g, 13, 0, game.getCenterX(), 0);
                    game.drawMenuScreen(g);
                    game.drawFrame(g);
                }
                break;
            case 1:
                paintMap(g);

                game.drawFrame(g);
                break;
            case 3:
                paintMenuList(g);

                game.drawFrame(g);
                break;
            case 5:
                paintSelectionScreen(g);

                game.drawFrame(g);
                break;
            case 6:
                paintExitDialog(g);

                game.drawChrome(g);
                game.drawSoftKeys(g);
                break;
            // State 8 draws nothing while the scene hands off.
            case 8:
                break;
        }
    }

    // ============== Input dispatch ==============

    public final void onTick(int dt) {
        // Checks run in order: exit request, then a finished fade with a pending state, then the
        // state 8 hand-off, then sound sync and the selection clock.
        elapsed += dt;
        final GameCanvas game = super.owner;

        if (super.exitRequested) {
            game.quit();
            return;
        }

        // Completes a setState: the new state is entered only after the fade-out ends, it is
        // followed by a fade-in, and the rest of this tick is skipped.
        if (game.isFadeFinished() && pendingState != 9) {
            enterState(pendingState);
            game.fadeIn();
            pendingState = 9;
            return;
        }

        // Waits until no fade is running, then stops all sounds and asks again for scene 1, which
        // enterState(8) already requested.
        if (state == 8 && !game.isFading()) {
            game.g_SoundPlayer.stopAll();
            game.g_pendingScene = 1;
            return;
        }

        // Sound sync is skipped in state 8, so nothing restarts during the hand-off.
        if (state != 8) {
            syncCommand();
        }

        if (state == 5) {
            elapsedFrames += dt;
        }
    }

    public final void onInput(int x, int y) {
        // Input is ignored while fading or while a state is pending, so keys cannot act on a
        // screen that is fading out.
        if (super.owner.isFading() || pendingState != 9) {
            return;
        }
        final GameCanvas game = super.owner;

        switch (state) {
            case 3:
                handlePicker(x, y);
                break;
            case 6:
                handleExitDialog(x, y);
                break;
            case 2:
            case 4:
                // A menu state of -1 closes the dialog and returns to the menu.
                game.handleInput(x, y);
                if (game.menuState == -1) {
                    enterState(1);
                }
                break;
            case 5:
                handleSelectList(x, y);
                break;
            case 1:
                handleFocusMove(x, y);
                break;
            default:
                break;
        }
    }

    // ============== Commit / level-change ==============

    // Fades out; the state is entered once the fade has finished.
    public final void setState(int to) {
        // Stored as a byte, so only small state numbers fit. The state is entered later, by onTick.
        pendingState = (byte) to;
        // Full-screen draw zone so the fade covers the whole display.
        super.owner.g_setDrawZone(0, 0, ((javax.microedition.lcdui.Canvas) super.owner).getWidth(), ((javax.microedition.lcdui.Canvas) super.owner).getHeight());
        super.owner.fadeOut();
    }

    // Sets up the given state and switches to it.
    public final void enterState(int to) {
        final GameCanvas game = super.owner;
        switch (to) {
            case 1:
                // The list is built only once, so the exit entry reflects exitAllowed at that
                // first entry.
                if (menuItems == null) {
                    // Item 32 is only offered when the app allows exiting.
                    menuItems = new short[5 + (MOHApp.instance.exitAllowed ? 1 : 0)];
                    int b = 0;
                    // Order on screen: example with exit allowed: 24, 29, 30, 31, 32, 17 (6
                    // entries); without it, 5 entries and 17 fills the last slot.
                    menuItems[b++] = 24;
                    menuItems[b++] = 29;
                    menuItems[b++] = 30;
                    menuItems[b++] = 31;
                    if (MOHApp.instance.exitAllowed) {
                        menuItems[b++] = 32;
                    }
                    menuItems[b]   = 17;
                }
                // Brings back sound id 8 after state 5 set it to -1.
                cachedCommand = 8;
                game.setSoftKeys(7, 6);
                break;
            case 2:
                // States 2 and 4 differ only in the starting menu state; both are drawn by
                // drawMenuScreen and closed when menuState becomes -1.
                game.setMenuState(0);
                break;
            case 3:
                // Fills the text and lineCount that this page layout splits.
                game.buildVersionInfoText();
                // Height left after the header sprite, margins and arrow sprite, at 10 px per
                // line. Example: height 320, header 40, arrow 16 gives (320-40-18-16-16-32)/10 =
                // 19 lines.
                linesPerPage = (byte) ((((javax.microedition.lcdui.Canvas) game).getHeight()
                        - game.g_resourceTable.spriteHeight(13, 0) - 18 - 16
                        - game.g_resourceTable.spriteHeight(11, 0) - 32) / 10);
                // Ceiling division. Example: 45 lines at 19 per page gives 44/19+1 = 3 pages; 0
                // lines gives -1/19+1 = 1 page, since Java truncates toward zero.
                pageCount = (byte) ((game.lineCount - 1) / linesPerPage + 1);
                pageIndex = 0;
                // Page indicator: label, separator and the current page
                // number (replaced on each flip).
                pageText = new byte[][] {
                        game.getString(68).getBytes(),
                        game.encodeText(" "),
                        game.intToDigits(pageIndex + 1)
                };
                game.setSoftKeys(3, 0);
                break;
            case 4:
                game.setMenuState(3);
                break;
            case 5:
                game.setSoftKeys(3, 6);
                {
                    // The marker and the map start at the last played mission; setSelection then
                    // tweens both toward unlockedMap.
                    short visible = game.lastPlayedLevel;
                    int x = game.g_resourceTable.anchorX(10, 0, visible);
                    int y = game.g_resourceTable.anchorY(10, 0, visible);

                    // Negation binds before the shift, so this is minus half the map sprite's
                    // size, rounded down.
                    baseX = scrollX = -game.g_resourceTable.spriteWidth(10, 0) >> 1;
                    baseY = scrollY = -game.g_resourceTable.spriteHeight(10, 0) >> 1;
                    prevBallX = ballX = x;
                    prevBallY = ballY = y;

                    // The null slots and the one-byte buffer are filled later, by setSelection and
                    // paintSelectionScreen.
                    pageLabels   = new byte[][] { game.getString(78).getBytes(), null };
                    detailLabels = new byte[][] { game.getString(77).getBytes(), null, game.encodeText("/"), null };
                    indexLabels  = new byte[][] { game.getString(65).getBytes(), game.encodeText(" "), new byte[1] };

                    // setSelection fills the value slots of the label arrays.
                    cachedCommand = -1;
                    // setSelection sets maxAnimTime to 1000 and scrollTime to 500; the two lines
                    // below override those values, so the first slide on entry runs twice as long.
                    setSelection(game.unlockedMap);

                    maxAnimTime = 2000;
                    scrollTime  = 1000;
                }
                break;
            case 6:
                // state still holds the calling state here, because it is changed only at the end
                // of enterState.
                savedState = state;

                // Wraps text 35 to the screen width minus 26 in font 2; paintExitDialog draws the
                // result.
                game.layoutText(35, game.getFont((byte)2), ((javax.microedition.lcdui.Canvas) game).getWidth() - 26);
                game.setSoftKeys(10, 9);
                break;
            case 8:
                // Requests scene 1 and blanks the soft keys; onTick completes the hand-off once
                // the fade ends.
                game.g_pendingScene = 1;
                game.setSoftKeys(0, 0);
                break;
        }

        // Clears held keys so the key that caused the change does not act again in the new state.
        game.clearHeldKeys();
        state = (byte) to;
        elapsed = 0;
    }

    // ============== Per-state handlers ==============

    // Keys of the info dialog (state 6).
    public final void handleExitDialog(int held, int pressed) {
        // Press codes 9 and 4 confirm; held bit 0x080000 or code 10 dismisses the dialog; any
        // other input does nothing.
        if (pressed != 9 && pressed != 4) {
            if ((held & 0x080000) != 0 || pressed == 10) {
                // Dismiss the dialog and return to the state it was opened from.
                super.owner.resetInput();
                super.owner.releaseKeys(0x080000);

                enterState(savedState);
                // Marks savedState as empty again once it has been used.
                savedState = INTRO_DEFAULT;
            }
            return;
        }

        // Input is reset before the confirm action runs.
        super.owner.resetInput();

        switch (state) {

            case 6:
                // With exitRequested set, the next onTick calls game.quit() and skips everything else.
                super.owner.g_SoundPlayer.setEnabled(false);
                super.exitRequested = true;
                break;

            // Exits only when exitAllowed is set; sound is switched off first and quitRequested
            // records that, and any exception from exit is swallowed.
            case 7:
                try {
                    if (MOHApp.instance.exitAllowed) {
                        if (super.owner.g_SoundPlayer.enabled) {
                            super.owner.g_SoundPlayer.setEnabled(false);
                            quitRequested = true;
                        }
                        MOHApp.instance.exit();
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    public final void handleFocusMove(int held, int pressed) {
        final GameCanvas game = super.owner;
        // Opens the dialog without returning, so the checks below still run on the same input.
        if ((held & 0x080000) != 0 || pressed == 7) {
            super.owner.releaseKeys(0x080000);
            game.resetInput();

            enterState(6);
        }

        if ((held & 0x2004) != 0) {
            final GameCanvas g0 = game;
            g0.releaseKeys(0x2004);
            final int len = menuItems.length;
            // Moves back with wrap-around; adding len keeps the operand non-negative for %.
            // Example: 6 entries at cursor 0 gives (0+6-1)%6 = 5.
            cursor = (cursor + len - 1) % len;
        }
        if ((held & 0x4100) != 0) {
            final GameCanvas g1 = game;
            g1.releaseKeys(0x4100);
            final int len2 = menuItems.length;
            // Moves forward with wrap-around: cursor 5 of 6 goes to 0.
            cursor = (cursor + 1) % len2;
        }

        if ((held & 0x1020) != 0 || pressed == 6) {
            final GameCanvas g2 = game;
            g2.releaseKeys(0x1020);
            // The entry id picks the action; only 24 (mission select) goes through setState and
            // its fade, and the others switch at once or exit.
            switch (menuItems[cursor]) {
                case 24:
                    setState(5);
                    break;
                case 29:
                    enterState(2);
                    break;
                case 30:
                    enterState(4);
                    break;
                case 31:
                    enterState(3);
                    break;
                case 17:
                    enterState(6);
                    break;
                case 32:
                    try {
                        if (MOHApp.instance.exitAllowed) {
                            if (super.owner.g_SoundPlayer.enabled) {
                                quitRequested = true;
                                super.owner.g_SoundPlayer.setEnabled(false);
                            }
                            MOHApp.instance.exit();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
            }
        }
    }

    public final void paintExitDialog(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, ((javax.microedition.lcdui.Canvas) super.owner).getWidth(), ((javax.microedition.lcdui.Canvas) super.owner).getHeight());
        // Draws the text laid out in enterState(6), centred on the screen with anchor 3.
        super.owner.drawLineBlock(g, super.owner.getFont((byte)2), 10, super.owner.getCenterX(), super.owner.getCenterY(), 3);
    }

    public final void paintMap(Graphics g) {
        Lookup res = super.owner.g_resourceTable;
        g.setColor(0xff000000);
        g.fillRect(0, 0, ((javax.microedition.lcdui.Canvas) super.owner).getWidth(), ((javax.microedition.lcdui.Canvas) super.owner).getHeight());
        res.drawSprite(g, 3, 0, super.owner.getCenterX(), super.owner.getCenterY());

        // The bars are drawn at the header sprite's height before the header itself is drawn over
        // them.
        int h = res.spriteHeight(13, 0);
        super.owner.drawBars(g, h, 0);
        res.drawSprite(g, 13, 0, super.owner.getCenterX(), 0);
        // Every menu entry is drawn, from index 0, with the cursor entry highlighted.
        super.owner.drawMenu(g, 55,
                menuItems, cursor, 0, menuItems.length);
    }

    public final void handlePicker(int held, int pressed) {
        // The back bit or code 3 returns to the main menu and skips page flipping.
        if ((held & 0x080000) != 0 || pressed == 3) {
            super.owner.releaseKeys(0x080000);
            super.owner.resetInput();

            enterState(1);
            return;
        }

        if ((held & 0x8010) != 0) {
            super.owner.releaseKeys(0x8010);
            // Page flips are clamped, not wrapped. Example: with 3 pages, "next" on page index 2
            // stays at 2.
            if (pageIndex > 0) pageIndex--;
        }
        if ((held & 0x10040) != 0) {
            super.owner.releaseKeys(0x10040);
            if (pageIndex < pageCount - 1) pageIndex++;
        }
        // Rebuilt on every call, so the indicator always matches pageIndex.
        pageText[2] = super.owner.intToDigits(pageIndex + 1);
    }

    public final void paintMenuList(Graphics g) {
        Lookup res = super.owner.g_resourceTable;
        // The body box starts 8 px below the header; the page indicator
        // sits inside its bottom edge.
        int top = res.spriteHeight(13, 0) + 8;
        int stripW = ((javax.microedition.lcdui.Canvas) super.owner).getWidth() - 28;
        // Box height below the header, minus 18 px for the bottom bar and an 8 px gap. Example:
        // height 320, header 40 gives top 48, rowH 246 and pageY 282.
        int rowH  = ((javax.microedition.lcdui.Canvas) super.owner).getHeight() - top - 18 - 8;
        int arrowY = top + rowH - 11;
        int pageY = top + rowH - 12;

        g.setClip(0, 0, ((javax.microedition.lcdui.Canvas) super.owner).getWidth(), ((javax.microedition.lcdui.Canvas) super.owner).getHeight());
        g.setColor(0xff000000);
        g.fillRect(0, 0, ((javax.microedition.lcdui.Canvas) super.owner).getWidth(), ((javax.microedition.lcdui.Canvas) super.owner).getHeight());
        res.drawSprite(g, 3, 0, super.owner.getCenterX(), super.owner.getCenterY());

        res.drawSprite(g, 13, 0, super.owner.getCenterX(), 0);

        super.owner.drawPanel(g, 31, top, stripW, rowH);

        // Lines of the current page only.
        super.owner.drawLineRange(g, super.owner.getFont((byte)1), 10, super.owner.getCenterX(), top + (rowH >> 1), 3,
                pageIndex * linesPerPage, linesPerPage);

        // The indicator and arrows are drawn only when there is more than one page.
        if (pageCount > 1) {
            super.owner.drawLines(g, pageText, super.owner.getFont((byte)1),
                    super.owner.getCenterX(), pageY, 3);

            // Frame 1 is the dimmed arrow on the first and last page.
            int prevF = pageIndex > 0
                    ? 0
                    : 1;
            int nextF = pageIndex < pageCount - 1
                    ? 0
                    : 1;
            // Arrows sit 28 px left and right of centre, below the page indicator.
            res.drawSprite(g, 1,    prevF, super.owner.getCenterX() - 28, arrowY);
            res.drawSprite(g, 2,   nextF, super.owner.getCenterX() + 28, arrowY);
        }
    }

    public final void setSelection(int slot) {
        // Row width in paintSelectionScreen depends on this, so it must run before state 5 is
        // first drawn; enterState(5) calls it.
        labelWidth = super.owner.getFont((byte)0).stringWidth(super.owner.getString(65)) + 8;
        selectedIndex = slot;
        // Restarting the clock and taking the current offsets as the new bases lets a change
        // mid-slide continue smoothly from where the map and marker are.
        elapsedFrames = 0;
        maxAnimTime = 1000;
        scrollTime  = 500;
        // Both tweens restart from the current map offset and marker.
        baseX = scrollX;
        baseY = scrollY;
        prevBallX = ballX;
        prevBallY = ballY;

        // Label digits come from the canvas arrays at the new slot.
        pageLabels[1] = super.owner.intToDigits(super.owner.bestScores[selectedIndex]);
        detailLabels[1] = super.owner.intToDigits(super.owner.bestKills[selectedIndex]);
        detailLabels[3] = super.owner.intToDigits(super.owner.foeCounts[selectedIndex]);
    }

    public final void handleSelectList(int held, int pressed) {
        // Back returns to the main menu without returning, so the checks below still run.
        if ((held & 0x080000) != 0 || pressed == 3) {
            super.owner.releaseKeys(0x080000);

            super.owner.resetInput();
            enterState(1);
        }

        // Number of selectable missions: unlockedLevel plus one. Example: unlockedLevel 3 gives k
        // 4, and "up" from 0 wraps to 3.
        int k = super.owner.unlockedLevel + 1;

        // Moving needs at least two selectable missions.
        if ((held & 0x2004) != 0 && k > 1) {
            super.owner.releaseKeys(0x2004);
            setSelection((selectedIndex + k - 1) % k);
        }
        if ((held & 0x4100) != 0 && k > 1) {
            super.owner.releaseKeys(0x4100);
            setSelection((selectedIndex + 1) % k);
        }

        if ((held & 0x1020) != 0 || pressed == 6) {
            super.owner.releaseKeys(0x1020);

            super.owner.setSlot(selectedIndex);

            // Set so that the title comes back to mission select after play.
            super.owner.titleStartState = 5;

            // Fades out before state 8 hands off to the next scene.
            setState(8);
        }
    }

    public final void paintSelectionScreen(Graphics g) {
        // The clip is saved because the map pane narrows it below; it is restored at the end.
        final int ox = g.getClipX();
        final int oy = g.getClipY();
        final int ow = g.getClipWidth();
        final int oh = g.getClipHeight();

        g.setColor(0xff000000);
        g.fillRect(0, 0, ((javax.microedition.lcdui.Canvas) super.owner).getWidth(), ((javax.microedition.lcdui.Canvas) super.owner).getHeight());
        Lookup res = super.owner.g_resourceTable;
        BitmapFont f = super.owner.getFont((byte)0);

        // Layout follows the font's cell height and labelWidth.
        final BitmapFont labelFont = super.owner.getFont((byte)0);
        final int rowPitch = labelFont.cellHeight + 2;       // 1 px gap between rows
        final int rowInner = rowPitch - 1;                 // inset for border
        final int panelMargin = 2;
        final int rowX   = panelMargin + 2;                 // 4
        // Row box width from the measured label. Example: cellHeight 10 and labelWidth 50 give
        // rowPitch 12, rowW 56 and mapX 64.
        final int rowW   = labelWidth + 2 + 4;
        final int mapX   = rowX + rowW + 4;                 // 4 px gap between list and map
        final int mapW   = ((javax.microedition.lcdui.Canvas) super.owner).getWidth() - mapX - panelMargin;

        // The list holds six rows; the map pane is at least getCenterY() tall.
        final int listH = (6 * rowPitch - 1) + 4;
        final int listY = 20;
        final int mapH  = listH < super.owner.getCenterY() ? super.owner.getCenterY() : listH;
        final int bodyTop  = listY + mapH + panelMargin;
        final int bodyW    = ((javax.microedition.lcdui.Canvas) super.owner).getWidth() - (panelMargin << 1);
        final int bodyH    = ((javax.microedition.lcdui.Canvas) super.owner).getHeight() - 18 - bodyTop - panelMargin;
        final int detailY  = bodyTop + panelMargin;
        final int detail2Y = detailY + 5;
        final int index1Y  = detail2Y + 5;
        final int index2Y  = index1Y  + 5 + 3;
        final int bestY    = index2Y  + 5 + 3;
        short slot = super.owner.unlockedLevel;

        // -- Body box (left) ---------------------------------------------
        res.applyColor(g, 4);
        g.drawRect(panelMargin, bodyTop, bodyW, bodyH);

        int id = GameplayScene.missions[selectedIndex][1];
        int nr = GameplayScene.missions[selectedIndex][0];
        byte[][] lines = {
                super.owner.getString(67).getBytes(),
                super.owner.getString(nr).getBytes()
        };

        super.owner.drawStoredText(g, id, f, 4, detailY,  20);
        super.owner.drawLines   (g, lines, f, 4, index1Y, 20);
        // The best line appears only for a score above 0, and the kill line only when the foe
        // count is not -1.
        if (selectedIndex <= super.owner.unlockedLevel) {
            int best  = super.owner.bestScores[selectedIndex];
            int debts = super.owner.foeCounts[selectedIndex];
            if (best > 0)     super.owner.drawLines(g, pageLabels, f, 4, bestY,  20);
            if (debts != -1)  super.owner.drawLines(g, detailLabels, f, 4, index2Y, 20);
        }

        // -- Index list (middle) -----------------------------------------
        g.drawRect(panelMargin, listY, rowW + 3, mapH - 1);
        int rowY = listY + 2;
        // One row for each mission from 0 to unlockedLevel inclusive; the selected row uses
        // colours 7 and 9, the others 8 and 10.
        for (int i = 0; i <= slot; i++) {
            if (i == selectedIndex) {
                res.applyColor(g, 7);
                g.fillRect(rowX, rowY, rowW, rowInner);
                res.applyColor(g, 9);
                g.drawRect(rowX, rowY, rowW - 1, rowInner - 1);
            } else {
                res.applyColor(g, 8);
                g.fillRect(rowX, rowY, rowW, rowInner);
                res.applyColor(g, 10);
                g.drawRect(rowX, rowY, rowW - 1, rowInner - 1);
            }
            // Writes i+1 as a single raw byte into the one-byte label slot for this row.
            indexLabels[2][0] = (byte) (i + 1);
            super.owner.drawLines(g, indexLabels, labelFont, rowX + 1, rowY + 1, 20);
            rowY += rowPitch;
        }

        // -- Header (top) ------------------------------------------------
        super.owner.drawChrome(g);
        super.owner.drawStoredText(g, 69, super.owner.getFont((byte)2), ((javax.microedition.lcdui.Canvas) super.owner).getWidth() >> 1, 9, 3);
        // -- Map and marker (right) --------------------------------------
        final int mapFull = res.spriteWidth(10, 0);
        final int mapH_   = res.spriteHeight(10, 0);
        // Clips to the map pane so the map sprite and the rings do not spill over the list.
        g.setClip(mapX, listY, mapW, mapH);

        final int markerCX = res.anchorX(10, 0, selectedIndex);
        final int markerCY = res.anchorY(10, 0, selectedIndex);
        int cx = markerCX;
        // Clamps the view centre so the pane stays inside the map sprite. Example: map width 400
        // and pane 160 limit cx to 80..320, so an anchor at 30 becomes 80.
        if (cx < (mapW >> 1)) cx = mapW >> 1;
        else if (cx > mapFull - (mapW >> 1)) cx = mapFull - (mapW >> 1);
        int cy = markerCY;
        if (cy < (mapH >> 1)) cy = mapH >> 1;
        else if (cy > mapH_ - (mapH >> 1)) cy = mapH_ - (mapH >> 1);

        // Distance from the tween's base offset to the offset that centres cx.
        int dx = -cx - baseX;
        int dy = -cy - baseY;

        int cyc = FixedMath.smoothStep(0, maxAnimTime, elapsedFrames);
        // The eased fraction of maxAnimTime scales the distance. When the tween completes, scrollX
        // is -cx and px is mapX + mapW/2 - cx, which puts cx at the pane centre.
        scrollX = baseX + FixedMath.mul(dx, cyc);
        scrollY = baseY + FixedMath.mul(dy, cyc);
        int px = scrollX + (mapW >> 1) + mapX;
        int py = scrollY + (mapH >> 1) + listY;

        res.drawSprite(g, 10, selectedIndex, px, py);

        // Marker drifts to (markerCX, markerCY) on its own
        // smoothStep ramp of scrollTime.
        final int ddx = markerCX - prevBallX;
        final int ddy = markerCY - prevBallY;
        final int bcyc = FixedMath.smoothStep(0, scrollTime, elapsedFrames);
        ballX = prevBallX + FixedMath.mul(ddx, bcyc);
        ballY = prevBallY + FixedMath.mul(ddy, bcyc);

        // Ring around the target that shrinks while the map scrolls.
        int halo = 100 - FixedMath.mul(100, cyc);
        int haloH = 70 - FixedMath.mul(70, cyc);
        g.setColor(0xffff0000);
        g.drawArc(markerCX + px - (halo >> 1), markerCY + py - (haloH >> 1), halo, haloH, 0, 360);

        // Pulse over 512 ms: red brightens toward white in the first 256 and fades back in the
        // second. Example: elapsed 300 gives fade 44 and colour 0xffffd3d3.
        int fade = elapsed % 256;
        g.setColor(0xffaa0000);
        // A darker copy one pixel lower acts as a shadow under the pulsing marker.
        g.fillArc(ballX + px - 4, ballY + py - 2 + 1, 8, 4, 0, 360);

        if (elapsed % 512 < 256)
            g.setColor(0xffff0000 | (fade << 8) | fade);
        else
            g.setColor(0xffff0000 | ((255 - fade) << 8) | (255 - fade));

        g.fillArc(ballX + px - 4, ballY + py - 2, 8, 4, 0, 360);

        res.applyColor(g, 4);
        g.drawRect(mapX, listY, mapW - 1, mapH - 1);
        // Restores the clip saved at entry.
        g.setClip(ox, oy, ow, oh);
    }

    // ============== Command sync ==============

    // Starts the id requested by the current state and stops the one
    // started before it.
    public final void syncCommand() {
        // With sound disabled, the active id is stopped and nothing plays.
        if (!super.owner.g_SoundPlayer.enabled) {
            clearCommand();
            return;
        }
        // A change of requested id stops the old one first.
        if (activeCommand != cachedCommand) {
            clearCommand();
        }
        // Starts the id only if it is set, not already playing, and the state is not 8; an id that
        // finished is started again on a later tick.
        if (cachedCommand != -1 && !super.owner.g_SoundPlayer.isPlaying(cachedCommand)
                && state != 8) {
            super.owner.g_SoundPlayer.play(cachedCommand);
        }
        // Recorded even when nothing was started, so clearCommand knows what to stop.
        activeCommand = cachedCommand;
    }

    public final void clearCommand() {
        // activeCommand is reset only when the sound was still playing; otherwise syncCommand
        // overwrites it right after.
        if (activeCommand != -1 && super.owner.g_SoundPlayer.isPlaying(activeCommand)) {
            super.owner.g_SoundPlayer.stop(activeCommand);
            activeCommand = -1;
        }
    }
}

/*
 * Runs the game on a single MIDP canvas. A 15 ms Timer task calls tick, which applies any pending
 * scene change, turns queued key events into a held-key mask and a soft-key command, and passes
 * them to the current Screen; repaint then draws that scene into a back buffer, with an optional
 * fade. The canvas also holds the shared services (resource loader, sprite table, sounds, fonts),
 * loads the current language's text into byte tables and wraps it into fixed rows. It keeps
 * settings and progress in two record stores and drives the option menus and paged text screens
 * through setMenuState, handleInput and drawMenuScreen. The constructor must run first, because it
 * loads all data and opens scene 2.
 */
package unnamed;

import game.MOHApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas
  extends Canvas {
  /**
   * Bit masks for the soft keys and the back key. They sit above the bits mapKeyCode uses for
   * number keys and game actions, so all of them can share one int in g_keys.
   */
  static final int KEY_LSK = 131072;
  static final int KEY_RSK = 262144;
  static final int KEY_BACK = 524288;
  /**
   * Sign of the fade step: a positive value raises g_fadeColor toward 16777215 and a negative one
   * lowers it toward 0. paint multiplies it by g_fadeRate once per frame.
   */
  private static final byte FADE_DIR_IN = 2;
  private static final byte FADE_DIR_OUT = -2;

  public MOHApp g_application;
  /**
   * Bits of the keys currently held. tick builds it from queued presses and clears the released
   * keys only after the scene's onInput has run.
   */
  private int g_keys;
  /**
   * Soft-key command for this frame. It is taken from g_softKeyRight or g_softKeyLeft when a soft
   * key is pressed, and zeroed by a soft or back release or by resetInput.
   */
  private int g_softKeyCommand;
  /**
   * Filled by keyPressed and keyReleased between ticks. Positive entries are presses, negative
   * entries are releases, and zero is an unmapped key. It holds 16 events, and further events in
   * the same frame are dropped.
   */
  private int[] g_keyEvents = new int[16];
  private int g_keyEventCount;
  /**
   * Soft-key command numbers set through setSoftKeys; -1 or 0 shows no label, see
   * getSoftKeyGlyphId.
   */
  public int g_softKeyLeft;
  public int g_softKeyRight;
  public ResourceLoader g_resourceLoader;
  public Lookup g_resourceTable;
  public AnimationSet g_animSet;
  public Overlay g_overlay;
  public SoundPlayer g_SoundPlayer;
  private Random g_rng;
  private BitmapFont g_fontMain;
  private BitmapFont g_fontNotice;
  private BitmapFont g_fontListItem;
  private BitmapFont g_fontListDigits;
  /**
   * Number of wrapped rows in wTextLine as counted by the layout methods; drawLineBlock and
   * drawLineRange draw only these rows.
   */
  public int lineCount;
  /**
   * Rows filled by wrapText. Each row ends with a -1 byte after its text, so a 55-byte row holds
   * at most 54 text bytes.
   */
  private byte[][] wTextLine;
  /**
   * Active scene. It is null between scenes and for scene numbers that setScene does not build.
   */
  private Screen g_currentState;
  /**
   * Scene requested from outside a tick; tick applies it at its start and sets this back to -1.
   */
  public int g_pendingScene;
  /**
   * Text bytes of the current language, plus a start offset and length pair per text index;
   * loadTextData fills both.
   */
  private byte[] g_textData;
  private int[] g_textOffsets;
  /**
   * Millisecond clock truncated to int, used by tick to measure frame time.
   */
  private int g_lastTickTime;
  private int g_frameCounter;
  private int g_fpsTimer;
  private boolean g_gameRunning;
  public boolean g_ready;
  /**
   * Fade state. g_fadeColor runs between 0 and 16777215 in steps of g_fadeDir times g_fadeRate,
   * advanced once per paint, and only its low byte reaches the backdrop tint.
   */
  private boolean g_fading;
  private int g_fadeColor;
  private byte g_fadeDir;
  private int g_fadeRate;
  /**
   * Rectangle handed to the backdrop for fades. It starts as the full canvas and changes through
   * g_setDrawZone.
   */
  private int g_displayX;
  private int g_displayY;
  private int g_displayWidth;
  private int g_displayHeight;
  public int g_log;
  /**
   * logWithLevel prints only levels that share a bit with this mask, and only while g_log is 0.
   */
  public int g_logFilterMask;
  private boolean g_logEnabled;
  /**
   * Progress values. unlockedMap is the slot to play or just played, unlockedLevel the highest
   * slot reached, and lastPlayedLevel the slot last recorded; all three index the six-entry arrays
   * below.
   */
  public short lastPlayedLevel;
  public short unlockedMap;
  public short unlockedLevel;
  public int totalScore;
  private int totalKills;
  private int totalShots;
  private int totalDamageTaken;
  /**
   * Per-slot records for six slots, saved in the progress record; foeCounts holds -1 for a slot
   * that has no result yet.
   */
  public int[] bestScores;
  public int[] bestKills;
  public int[] foeCounts;
  private boolean g_vibrationEnabled;
  public boolean subtitlesEnabled;
  public static byte localeIndex;
  public WeaponDef[] g_weapons;
  /**
   * Stage table of 30 shorts per stage, filled by loadStageTable.
   */
  public short[] levels;
  public boolean noClip;
  public boolean invulnerable;
  public int titleStartState;
  public int menuState;
  /**
   * Selected row in the list menus, and a row limit that is -1 when the whole list is shown.
   */
  private int g_menuSelection;
  private int g_menuMaxItems;
  private short[] menuEntriesMain;
  private short[] menuEntriesLanguage;
  private short[] menuEntriesPause;
  private byte[][] creditsPageIndicatorBytes; // Pre-encoded page indicator text
  private byte creditsCurrentPage; // Currently displayed page index
  private byte creditsPageCount;
  private byte creditsLinesPerPage; // Number of text lines displayed per page
  /**
   * Number of sprite/mask pairs in MENU_ACTIONS before the -1 end marker, counted in the
   * constructor.
   */
  public final short menuItemCount;

  // Pairs of sprite id and load-group mask, terminated by -1
  public static final int[] MENU_ACTIONS = {64, 67108864, 65, 67108864, 66, 16777216, 56, 16777216, 62, 33554432,
      58, 1, 63, 1, 60, 1, 57, 1, 59, 1, -1};

  // Text resource per language index
  private static final short[] TEXT_RES_IDS = {7, 9, 10, 6, 8};

  /**
   * The constructor sets this itself, so getInstance already returns the object while the
   * constructor is still running, before createInstance's assignment completes.
   */
  private static GameCanvas g_instance = null;
  public Backdrop g_backdrop = new Backdrop();
  /**
   * Set by pauseForHide. While it is true the frame timer skips ticks, and showNotify resumes the
   * game.
   */
  public boolean g_pausedByHide = false;
  private Timer g_frameTimer = null;
  /**
   * True from the start of a tick until paint has drawn that frame. The timer task skips ticks
   * while it is set, so ticks cannot run ahead of paints.
   */
  private boolean g_frameReady = false;
  /**
   * Off-screen image the scene is drawn into; it is recreated whenever the canvas size changes.
   */
  private Image g_backBuffer = null;

  /**
   * True while a fade is set up and has not yet reached its end value; drawFrame hides the soft
   * keys during that time.
   */
  public final boolean isFading() {
    return this.g_fading && !isFadeFinished();
  }

  /**
   * handleInput clears the key bits it has used, so a press acts once instead of on every tick
   * while the key is held.
   */
  public final void releaseKeys(int releaseMask) {
    this.g_keys &= ~releaseMask;
  }

  public final void clearHeldKeys() {
    this.g_keys = 0;
  }

  /**
   * Drops the soft-key command and the held soft-key bits (KEY_LSK plus KEY_RSK is 393216), but
   * keeps KEY_BACK and all other held keys.
   */
  public final void resetInput() {
    this.g_softKeyCommand = 0;
    releaseKeys(393216);
  }

  public final int getCenterX() {
    return getWidth() >> 1;
  }

  public final int getCenterY() {
    return getHeight() >> 1;
  }

  /**
   * Adds one play's figures to the running totals; saveProgress, called from saveSettings, writes
   * them out.
   */
  public final void addTotals(int a, int b, int c, int d) {
    this.totalScore += a;
    this.totalKills += b;
    this.totalShots += c;
    this.totalDamageTaken += d;
  }

  public static final void createInstance(MOHApp paramMOHApp) {
    g_instance = new GameCanvas(paramMOHApp);
  }

  public static final GameCanvas getInstance() {
    return g_instance;
  }

  /**
   * Order matters here. The resource loader is created first because sound, the sprite table,
   * animations, fonts, weapons and stages all read from it, and the sprite table must be loaded
   * before loadAssets. resetStats and resetOptions set defaults that loadSettings then overwrites
   * from storage, and setLanguage needs the localeIndex that load produced. Scene 2 is opened
   * last.
   */
  private GameCanvas(MOHApp ap) {
    g_instance = this;
    this.g_application = ap;
    this.g_keys = 0;
    this.g_softKeyCommand = 0;
    this.g_keyEventCount = 0;
    // getSoftKeyGlyphId returns -1 for these, so no labels show until setSoftKeys is called.
    this.g_softKeyLeft = -1;
    this.g_softKeyRight = -1;
    this.g_rng = new Random();
    this.lineCount = 0;
    this.g_currentState = null;
    this.g_pendingScene = -1;
    this.g_lastTickTime = 0;
    this.g_frameCounter = 0;
    this.g_fpsTimer = 0;
    this.g_gameRunning = false;
    this.g_ready = false;
    this.g_fading = false;
    this.g_fadeColor = 0;
    this.g_fadeDir = 0;
    this.g_fadeRate = 3158064;
    this.g_logEnabled = true;
    // Mask 2 matches the level that log passes, so plain log calls print by default.
    this.g_logFilterMask = 2;
    this.titleStartState = -1;
    this.g_resourceLoader = new ResourceLoader();
    this.g_SoundPlayer = new SoundPlayer(this.g_resourceLoader);
    this.g_resourceTable = new Lookup();
    this.g_animSet = new AnimationSet();
    this.g_overlay = new Overlay();
    this.g_log = 0;
    this.g_logFilterMask = 2;
    this.g_SoundPlayer.setEnabled(false);
    this.wTextLine = new byte[115][55];
    if (!this.g_resourceTable.loadMks(this.g_resourceLoader)) {
      System.out.println("Error reading MKS data from input stream");
    }
    if (!this.g_resourceTable.loadMky(this.g_resourceLoader)) {
      System.out.println("Error reading MKY data from input stream");
    }

    if (!this.g_animSet.loadAnims(this.g_resourceLoader, 0)) {
      System.out.println("Error reading model anims data from input stream");
    }

    this.g_resourceTable.loadAll(this.g_resourceLoader);

    short c;

    // Counts the pairs before the -1 marker; with the current table this gives 10.
    for (c = 0; MENU_ACTIONS[c << 1] != -1; c++) {
      ;
    }

    this.menuItemCount = c;

    // Loads the MENU_ACTIONS sprites whose mask contains 67108864, which are 64 and 65.
    loadAssets(67108864);

    this.g_fontMain = BitmapFont.load(this.g_resourceLoader, 12, 1);
    this.g_fontNotice = BitmapFont.load(this.g_resourceLoader, 14, 1);
    this.g_fontListItem = BitmapFont.load(this.g_resourceLoader, 18, 0);
    this.g_fontListDigits = BitmapFont.load(this.g_resourceLoader, 16, 0);

    for (int i = 0; i < 16; i++) {
      this.g_keyEvents[i] = 0;
    }

    // Restarted after the loading above, so that loading time does not count toward the first
    // tick's frame time.
    this.g_lastTickTime = (int) System.currentTimeMillis();
    this.g_frameCounter = 0;
    this.g_fpsTimer = 0;
    resetStats();
    resetOptions();
    loadSettings();

    this.noClip = false;
    this.invulnerable = false;
    // The weapon and stage tables come from resources 67 and 11.
    loadWeapons(67);

    loadStageTable(11);

    this.g_displayX = 0;
    this.g_displayY = 0;
    this.g_displayWidth = getWidth();
    this.g_displayHeight = getHeight();

    // Text indices of the main menu rows. 36, 37 and 38 are the toggle rows that drawMenuItems and
    // handleInput treat as sound, vibration and subtitles, while 13, 1 and 39 change the menu
    // state.
    this.menuEntriesMain = new short[6];

    this.menuEntriesMain[0] = 13;
    this.menuEntriesMain[1] = 36;
    this.menuEntriesMain[2] = 37;
    this.menuEntriesMain[3] = 38;
    this.menuEntriesMain[4] = 1;
    this.menuEntriesMain[5] = 39;
    // Language rows in localeIndex order, so selecting row i picks TEXT_RES_IDS[i].
    this.menuEntriesLanguage = new short[5];

    this.menuEntriesLanguage[0] = 2;
    this.menuEntriesLanguage[1] = 3;
    this.menuEntriesLanguage[2] = 4;
    this.menuEntriesLanguage[3] = 5;
    this.menuEntriesLanguage[4] = 6;

    // Pause menu rows; in handleInput, 62, 64 and 63 open text pages 4, 5 and 6.
    this.menuEntriesPause = new short[4];

    this.menuEntriesPause[0] = 13;
    this.menuEntriesPause[1] = 62;
    this.menuEntriesPause[2] = 64;
    this.menuEntriesPause[3] = 63;

    // Uses the saved localeIndex, or picks a language from the device when it is -1.
    setLanguage(localeIndex);

    setScene(2);
    this.g_gameRunning = true;
  }

  /**
   * One frame of logic, run by the timer task. It is synchronized with key queueing and paint, so
   * no event can be added halfway through the queue scan. Frame time is capped at 100 ms so a
   * stall does not jump the scene forward, and a negative difference is passed to the sound player
   * as 0.
   */
  private synchronized void tick() {
    if (this.g_pendingScene != -1) {
      setScene(this.g_pendingScene);
      this.g_pendingScene = -1;
    }
    int tickTime = (int) System.currentTimeMillis();
    int dt = tickTime - this.g_lastTickTime;
    this.g_lastTickTime = tickTime;
    this.g_fpsTimer += dt;
    // Each second of accumulated time restarts the frame count.
    if (this.g_fpsTimer > 1000) {
      this.g_fpsTimer = 0;
      this.g_frameCounter = 0;
    }
    if (dt > 100) {
      dt = 100;
    }
    this.g_SoundPlayer.releaseSuspend(dt > 0 ? dt : 0);

    // Presses are applied newest first. A negative entry is a release; releasing a soft key or the
    // back key clears the soft-key command.
    for (int i = this.g_keyEventCount - 1; i >= 0; i--) {
      if (this.g_keyEvents[i] < 0) {
        if ((-this.g_keyEvents[i] == KEY_LSK) || (-this.g_keyEvents[i] == KEY_RSK) || (-this.g_keyEvents[i] == KEY_BACK)) {
          this.g_softKeyCommand = 0;
        }
      } else if (this.g_keyEvents[i] > 0) {
        this.g_keys |= this.g_keyEvents[i];
        // A KEY_LSK press takes the command stored in g_softKeyRight. This matches drawSoftKeys,
        // which draws g_softKeyRight's label at the screen's left edge.
        if (this.g_keyEvents[i] == KEY_LSK) {
          this.g_softKeyCommand = this.g_softKeyRight;
        } else if (this.g_keyEvents[i] == KEY_RSK) {
          this.g_softKeyCommand = this.g_softKeyLeft;
        }
      }
    }

    // Keys released during this frame
    int kpk = 0;

    // Scans from oldest to newest, so the last event for a key wins. A press followed by a release
    // leaves the key in kpk to be dropped, while a release followed by a press removes it, so the
    // key stays held. Each slot is zeroed for the next frame.
    for (int i = 0; i < this.g_keyEventCount; i++) {
      if (this.g_keyEvents[i] < 0) {
        kpk |= -this.g_keyEvents[i];
      } else if (this.g_keyEvents[i] > 0) {
        kpk &= ~this.g_keyEvents[i];
      }
      this.g_keyEvents[i] = 0;
    }

    this.g_keyEventCount = 0;

    // Released keys are dropped only after onInput has seen g_keys, so a press and release
    // within one frame still reaches the scene once.
    if (this.g_currentState != null) {
      this.g_currentState.onInput(this.g_keys, this.g_softKeyCommand);
      releaseKeys(kpk);
      this.g_currentState.onTick(dt);
    }
    else {
      releaseKeys(kpk);
    }

    this.g_frameCounter += 1;
  }

  /**
   * Returns a value from a to b inclusive. The sign bit is masked off, so the remainder is never
   * negative. For a=3 and b=5 the divisor is 3 and the result is 3, 4 or 5. b must not be less
   * than a.
   */
  public final int randomInt(int a, int b) {
    return a + (this.g_rng.nextInt() & 0x7FFFFFFF) % (b - a + 1);
  }

  /**
   * Vibrates for 500 ms when vibration is enabled; any exception from the display is swallowed.
   */
  public final void vibrate() {
    if (this.g_vibrationEnabled) {
      try
      {
        Display.getDisplay(this.g_application).vibrate(500);
      }
      catch (Exception localException) {}
    }
  }

  public final void log(String n) {
    logWithLevel(n, 2);
  }

  /**
   * Prints n only when logging is on, level shares a bit with g_logFilterMask, and g_log is 0.
   */
  public final void logWithLevel(String n, int level) {
    if (!this.g_logEnabled) {
      return;
    }
    if ((this.g_logFilterMask & level) == 0) {
      return;
    }

    if (this.g_log == 0) {
      System.out.println(n);
    }
  }

  /**
   * The old scene gets onLeave before being dropped. The gc and the short sleep run before the
   * new scene is built, so both scenes are not held in memory at once. Scene numbers other than
   * 0–2 leave no scene, and tick and paint then skip scene calls.
   */
  public final void setScene(int num) {
    if (this.g_currentState != null) {
      this.g_currentState.onLeave();
    }
    // Cleared before the gc call so the old scene can be collected.
    this.g_currentState = null;
    System.gc();

    try {
      Thread.sleep(25L);
    }
    catch (InterruptedException localInterruptedException) {}

    // A fade started in the old scene is dropped, so the new scene must start its own.
    cancelFade();

    switch (num) {
    case 0:
      this.g_currentState = new TitleScene(this);
      this.g_currentState.refresh();
      break;
    case 1:
      this.g_currentState = new GameplayScene(this, this.g_resourceTable, this.g_animSet);
      this.g_currentState.refresh();
      break;
    case 2:
      this.g_currentState = new LoadingScreen(this);
      this.g_currentState.refresh();
      break;
    }

    // Keys held during the switch do not carry over into the new scene.
    clearHeldKeys();
    resetInput();
  }

  /**
   * Stops sounds, saves settings and progress, and clears g_gameRunning; the timer task sees this
   * on its next run, cancels itself and destroys the application.
   */
  public final void quit() {
    this.g_SoundPlayer.stopAll();
    clearHeldKeys();
    saveSettings();
    this.g_gameRunning = false;
  }

  /**
   * foeCounts uses -1 to mean "not yet recorded"; recordResult relies on this.
   */
  public final void resetStats() {
    lastPlayedLevel = 0;
    unlockedMap = 0;
    unlockedLevel = 0;
    totalScore = 0;
    totalKills = 0;
    totalShots = 0;
    totalDamageTaken = 0;
    bestScores = new int[6];
    bestKills = new int[6];
    foeCounts = new int[6];
    for (int i = 0; i < 6; i++) {
      bestScores[i] = 0;
      bestKills[i] = 0;
      foeCounts[i] = -1;
    }
  }

  /**
   * localeIndex -1 makes setLanguage choose from the Force-Locale property or the device locale.
   */
  public final void resetOptions() {
    this.g_vibrationEnabled = true;
    this.subtitlesEnabled = true;
    localeIndex = -1;
  }

  /**
   * Writes a 7-byte settings record (format number 7, vibration, subtitles, locale byte) as record
   * 1 of "gamesett", adding it when the store is empty, and then always saves progress too. Each
   * close step is tried even after an earlier failure, and the result is false if any step failed,
   * saveProgress included.
   */
  public final boolean saveSettings() {
    RecordStore store = null;
    boolean error = false;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(output);
    try {
      out.writeInt(7);
      out.writeBoolean(this.g_vibrationEnabled);
      out.writeBoolean(this.subtitlesEnabled);
      out.writeByte(localeIndex);
      byte[] data = output.toByteArray();
      store = RecordStore.openRecordStore("gamesett", true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      }
      else {
        store.setRecord(1, data, 0, data.length);
      }
    }
    catch (Exception e) {
      error = true;
    }
    try {
      out.close();
    }
    catch (Exception e) {
      error = true;
    }
    try {
      output.close();
    }
    catch (Exception e) {
      error = true;
    }
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {
      error = true;
    }
    if (!saveProgress()) {
      error = true;
    }
    return !error;
  }

  /**
   * Writes the progress record that loadProgress reads back in the same order: int 7, short
   * unlockedLevel, four int totals, then best score, best kills and foe count for each slot. That
   * is 94 bytes, stored as record 1 of "gamedata".
   */
  private boolean saveProgress() {
    RecordStore store = null;
    boolean error = false;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(output);
    try {
      out.writeInt(7);
      out.writeShort(unlockedLevel);
      out.writeInt(totalScore);
      out.writeInt(totalKills);
      out.writeInt(totalShots);
      out.writeInt(totalDamageTaken);
      for (int i = 0; i < 6; i++) {
        out.writeInt(bestScores[i]);
        out.writeInt(bestKills[i]);
        out.writeInt(foeCounts[i]);
      }
      byte[] data = output.toByteArray();
      store = RecordStore.openRecordStore("gamedata", true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      }
      else
        store.setRecord(1, data, 0, data.length);
    }
    catch (Exception e) {
      error = true;
    }
    try {
      out.close();
    }
    catch (Exception e) {
      error = true;
    }
    try {
      output.close();
    }
    catch (Exception e) {
      error = true;
    }
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {
      error = true;
    }
    return !error;
  }

  /**
   * Reads record 1 of "gamesett". A matching format number loads the options and then the progress
   * store. A different number resets the options and rewrites the store, and a missing store
   * resets progress and writes fresh records. Any other failure keeps the current values, and the
   * close calls below may run on null streams, with their exceptions swallowed.
   */
  public final void loadSettings() {
    RecordStore store = null;
    ByteArrayInputStream input = null;
    DataInputStream in = null;
    try {
      store = RecordStore.openRecordStore("gamesett", false);
      byte[] data = store.getRecord(1);
      input = new ByteArrayInputStream(data);
      in = new DataInputStream(input);

      int v = in.readInt();
      if (v == 7) {
        this.g_vibrationEnabled = in.readBoolean();
        this.subtitlesEnabled = in.readBoolean();
        localeIndex = in.readByte();
        loadProgress();
      }
      else {
        resetOptions();
        saveSettings();
      }
    }
    catch (RecordStoreNotFoundException e) {
      resetStats();
      saveSettings();
    }
    catch (Exception localException) {}
    try
    {
      in.close();
    }
    catch (Exception localException1) {}
    try
    {
      input.close();
    }
    catch (Exception localException2) {}
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception localException3) {}
  }

  /**
   * Only unlockedLevel is stored, so unlockedMap and lastPlayedLevel restart from it. A format
   * mismatch or a missing store resets progress and writes it back through saveSettings. The
   * arrays must already exist, which the constructor ensures by calling resetStats before
   * loadSettings.
   */
  private void loadProgress() {
    RecordStore store = null;
    ByteArrayInputStream input = null;
    DataInputStream in = null;
    try {
      store = RecordStore.openRecordStore("gamedata", false);
      byte[] data = store.getRecord(1);
      input = new ByteArrayInputStream(data);
      in = new DataInputStream(input);

      int v = in.readInt();
      if (v == 7) {
        unlockedLevel = in.readShort();
        unlockedMap = unlockedLevel;
        lastPlayedLevel = unlockedMap;
        totalScore = in.readInt();
        totalKills = in.readInt();
        totalShots = in.readInt();
        totalDamageTaken = in.readInt();
        for (int i = 0; i < 6; i++) {
          bestScores[i] = in.readInt();
          bestKills[i] = in.readInt();
          foeCounts[i] = in.readInt();
        }
      }
      else {
        resetStats();
        saveSettings();
      }
    }
    catch (RecordStoreNotFoundException e) {
      resetStats();
      saveSettings();
    }
    catch (Exception localException) {}
    try
    {
      in.close();
    }
    catch (Exception localException1) {}
    try
    {
      input.close();
    }
    catch (Exception localException2) {}
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception localException3) {}
  }

  /**
   * Starts at 16777215 and steps down with FADE_DIR_OUT until it reaches 0, lowering the backdrop
   * tint level each frame.
   */
  public final void fadeOut() {
    this.g_fadeColor = 16777215;
    this.g_fadeDir = FADE_DIR_OUT;
    this.g_fading = true;
  }

  /**
   * Starts at 0 and steps up to 16777215, raising the tint level each frame.
   */
  public final void fadeIn() {
    this.g_fadeColor = 0;
    this.g_fadeDir = FADE_DIR_IN;
    this.g_fading = true;
  }

  public final void cancelFade() {
    this.g_fading = false;
  }

  /**
   * Finished once the value has reached the end its direction moves toward; with direction 0 this
   * is false.
   */
  public final boolean isFadeFinished() {
    return ((this.g_fadeDir > 0) && (this.g_fadeColor >= 16777215)) || ((this.g_fadeDir < 0) && (this.g_fadeColor <= 0));
  }

  public final void g_setDrawZone(int x, int y, int w, int h) {
    this.g_displayX = x;
    this.g_displayY = y;
    this.g_displayWidth = w;
    this.g_displayHeight = h;
  }

  /**
   * Resets input first so a soft key held on the previous screen does not fire the new command.
   */
  public final void setSoftKeys(int pf1, int pf2) {
    resetInput();
    this.g_softKeyLeft = pf1;
    this.g_softKeyRight = pf2;
  }

  public final int getLeftSoftKeyGlyph() {
    return getSoftKeyGlyphId(this.g_softKeyLeft);
  }

  public final int getRightSoftKeyGlyph() {
    return getSoftKeyGlyphId(this.g_softKeyRight);
  }

  // Maps a soft key command to its text index
  public final int getSoftKeyGlyphId(int id) {
    switch (id) {
    case 0:
      return -1;
    case 1:
      return 9;
    case 2:
      return 12;
    case 3:
      return 13;
    case 4:
      return 14;
    case 5:
      return 15;
    case 6:
      return 16;
    case 7:
      return 17;
    case 8:
      return 18;
    case 9:
      return 19;
    case 10:
      return 20;
    case 11:
      return 21;
    case 12:
      return 22;
    case 13:
      return 10;
    case 14:
      return 11;
    }

    return -1;
  }

  /**
   * Draws only a bottom bar (the top band has height 0), with sprite 5 centred at the bar's top
   * edge.
   */
  public final void drawFrame(Graphics g) {
    drawBars(g, 0, 18);
    this.g_resourceTable.drawSprite(g, 5, 0, getCenterX(), getHeight() - 18);

    if (isFading()) {
      return;
    }

    drawSoftKeys(g);
  }

  /**
   * Both labels share one width: the larger measured width, but at least 27, so the two sides
   * match. When that width exceeds 70, each side uses its own width instead. For example, widths
   * 20 and 40 both draw at 40, while widths 30 and 80 draw at 30 and 80. The right command's label
   * goes at the left edge and the left one at the right edge, matching tick.
   */
  public final void drawSoftKeys(Graphics g) {
    int leftKeyId = getLeftSoftKeyGlyph();
    int rightKeyId = getRightSoftKeyGlyph();
    BitmapFont font = getFont(0);
    int rightKeyWidth = rightKeyId != -1 ? measureText(rightKeyId, font) : 0;
    int leftKeyWidth = leftKeyId != -1 ? measureText(leftKeyId, font) : 0;
    boolean rightWider = rightKeyWidth > leftKeyWidth;
    int maxWidth = rightWider ? rightKeyWidth : leftKeyWidth;
    int minWidth = maxWidth > 27 ? maxWidth : 27;

    if (rightKeyId != -1) {
      int labelWidth = minWidth;
      if (minWidth > 70) {
        labelWidth = rightKeyWidth;
      }
      int w = drawSoftKeyLabel(g, 0, getHeight(), labelWidth, false);
      // Text is anchored bottom-centre (Graphics HCENTER|BOTTOM, 33) in the drawn label, 3 px left
      // of its middle.
      drawStoredText(g, rightKeyId, font, (w >> 1) - 3, getHeight() - 2, 33);
    }

    if (leftKeyId != -1) {
      int labelWidth = minWidth;
      if (minWidth > 70) {
        labelWidth = leftKeyWidth;
      }
      int w = drawSoftKeyLabel(g, getWidth(), getHeight(), labelWidth, true);
      drawStoredText(g, leftKeyId, font, getWidth() - (w >> 1), getHeight() - 2, 33);
    }
  }

  /**
   * Builds a label from a left cap (sprite 35), a middle (sprite 34) clipped to w+8 pixels and a
   * right cap (sprite 36), with its bottom at y. When right is true, x is the right edge, and w
   * below 24 is raised to 24. Returns the total width, which callers use to centre the text.
   */
  public final int drawSoftKeyLabel(Graphics g, int x, int y, int w, boolean right) {
    if (w < 24) {
      w = 24;
    }

    int labelWidth = w + 8;
    int leftWidth = g_resourceTable.spriteWidth(35, 0);
    int rightWidth = g_resourceTable.spriteWidth(36, 0);
    int frameWidth = leftWidth + labelWidth;
    int h = g_resourceTable.spriteHeight(35, 0);
    int totalWidth = leftWidth + labelWidth + rightWidth;

    if (right) {
      x -= totalWidth;
    }

    y -= h;

    int oldClipX = g.getClipX();
    int oldClipW = g.getClipWidth();
    int oldClipY = g.getClipY();
    int oldClipH = g.getClipHeight();
    g_resourceTable.drawSprite(g, 35, 0, x, y);
    // The clip cuts the middle sprite to the label width, and the old clip is restored before the
    // right cap is drawn.
    g.setClip(x + leftWidth, y, labelWidth, oldClipH);
    g_resourceTable.drawSprite(g, 34, 0, x + leftWidth, y);
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    g_resourceTable.drawSprite(g, 36, 0, x + frameWidth, y);

    return totalWidth;
  }

  /**
   * Draws 18 px bars at top and bottom, with sprites 6 and 5 centred at their inner edges.
   */
  public final void drawChrome(Graphics g)
  {
    drawBars(g, 18, 18);
    g_resourceTable.drawSprite(g, 6, 0, getCenterX(), 18);
    g_resourceTable.drawSprite(g, 5, 0, getCenterX(), getHeight() - 18);
  }

  /**
   * Fills black bands of height top at the top and height bottom at the bottom, then three
   * one-pixel rows in different colours along the inner edge of each band. With top at 0, the
   * upper rows fall above the canvas.
   */
  public final void drawBars(Graphics g, int top, int bottom) {
    int w = getWidth();
    int y = getHeight() - bottom;
    g.setColor(0);
    g.fillRect(0, 0, w, top);
    g.fillRect(0, y, w, bottom);
    g.setColor(3284766);
    g.fillRect(0, top - 1, w, 1);
    g.fillRect(0, y, w, 1);
    g.setColor(9384243);
    g.fillRect(0, top - 2, w, 1);
    g.fillRect(0, y + 1, w, 1);
    g.setColor(3675156);
    g.fillRect(0, top - 3, w, 1);
    g.fillRect(0, y + 2, w, 1);
  }

  /**
   * Draws a box of the given width, centred horizontally, from y down to y+height. Sprite 11 tops
   * it and sprite 12 closes the bottom, with filled bands behind both, a body fill inset 3 px from
   * the sides and dark edge lines. A width below the header sprite's width is raised to it, and
   * the title text is centred near the top.
   */
  public final void drawPanel(Graphics g, int titleTextIndex, int y, int width, int height) {
    int cornerW = g_resourceTable.spriteWidth(11, 0);
    int cornerH = g_resourceTable.spriteHeight(11, 0);
    int footerH = g_resourceTable.spriteHeight(12, 0);

    if (width < cornerW) {
      width = cornerW;
    }

    int x = getWidth() - width >> 1;
    int centerY = height - cornerH - footerH;
    int titleY = y + (cornerH >> 1) + 2;

    g.setColor(131586);
    g.fillRect(x, y, width, cornerH);
    g.fillRect(x, y + height - footerH, width, footerH);
    g_resourceTable.drawSprite(g, 11, 0, x + (width >> 1), y);
    g_resourceTable.drawSprite(g, 12, 0, x + (width >> 1), y + height);
    g.setColor(10064489);
    g.fillRect(x + 3, y + cornerH, width - 6, centerY);
    g.setColor(4539717);
    g.fillRect(x, y + 1, 1, height - 1);
    g.fillRect(x + width - 1, y + 1, 1, height - 1);
    g.setColor(131586);
    g.fillRect(x + 1, y + cornerH, 2, centerY);
    g.fillRect(x + width - 3, y + cornerH, 2, centerY);

    drawStoredText(g, titleTextIndex, getFont(0), getCenterX(), titleY, 3);
  }

  /**
   * Uses font 2 for the selected row and font 3 for the others, with rows 8 px apart.
   */
  public final void drawMenu(Graphics g, int titleTextIndex, short[] entries, int index, int visibleStart, int visibleCount) {
    drawMenuItems(g, titleTextIndex, entries, index, visibleStart, visibleCount, getFont(2), getFont(3), 8);
  }

  /**
   * The panel height comes from the visible row count: each row takes spacing+6 px plus 31 px of
   * padding, so 6 rows at spacing 8 give 84+31=115 px below the header. The panel is centred
   * vertically between the sprite-13 height at the top and an 18 px bottom bar. p4 is the selected
   * index, p5 the first row shown (raised to 0 if negative) and p6 the row count, cut off at the
   * end of entries.
   */
  public final void drawMenuItems(Graphics g, int titleTextIndex, short[] entries, int p4, int p5, int p6, BitmapFont selectedFont, BitmapFont normalFont, int spacing)
  {
    int panelWidth = this.g_resourceTable.spriteWidth(11, 0);
    int panelHeight = this.g_resourceTable.spriteHeight(11, 0);
    int footerHeight = this.g_resourceTable.spriteHeight(12, 0);
    int navHeight = this.g_resourceTable.spriteHeight(13, 0);

    if (p5 < 0) {
      p5 = 0;
    }

    int endIndex = p5 + p6;

    if (endIndex > entries.length) {
      endIndex = entries.length;
    }

    int visibleCount = endIndex - p5;
    int listHeight = visibleCount * (spacing + 6) + 3 + 3 + 12 + 7;
    int panelWidthScaled = panelWidth;

    int panelX = getWidth() - panelWidthScaled >> 1;
    int totalHeight = panelHeight + footerHeight + listHeight;
    int panelY = navHeight + (getHeight() - totalHeight - navHeight - 18 >> 1);

    int optionTop = panelY + panelHeight + 12;
    int optionCenterX = panelX + (panelWidthScaled >> 1);
    int itemSpan = panelWidthScaled - 48;
    int itemLeft = optionCenterX - (itemSpan >> 1);
    int itemRight = optionCenterX + (itemSpan >> 1);
    int selSpan = panelWidthScaled - 46;
    int selLeft = optionCenterX - (selSpan >> 1);
    int selRight = optionCenterX + (selSpan >> 1);
    int selEdgeInset = this.g_resourceTable.spriteWidth(14, 0) - 1;

    drawPanel(g, titleTextIndex, panelY, getWidth() - 28, totalHeight);

    int y = optionTop;

    for (int i = p5; i < endIndex; i++) {
      boolean isSelected = i == p4;
      BitmapFont font = isSelected ? selectedFont : normalFont;

      // The selected row gets a frame line above and below it, each adding 3 px, which pushes the
      // following rows 6 px further down.
      if (isSelected) {
        this.g_resourceTable.drawSprite(g, 14, 0, selLeft, y);
        this.g_resourceTable.drawSprite(g, 15, 0, selRight, y);
        g.setColor(12402753);
        g.fillRect(selLeft + selEdgeInset, y - 1, selSpan - selEdgeInset, 1);
        g.setColor(3219488);
        g.fillRect(selLeft + selEdgeInset, y, selSpan - selEdgeInset, 1);
        y += 3;
      }

      short textIndex = entries[i];

      // Toggle entries show their state on the right
      if (textIndex != 36 && textIndex != 37 && textIndex != 38) {
        drawStoredText(g, textIndex, font, optionCenterX, y, 17);
      }
      else
      {
        // The toggle label is left-aligned (LEFT|TOP, 20) and its on/off text, 40 or 41,
        // right-aligned (RIGHT|TOP, 24).
        drawStoredText(g, textIndex, font, itemLeft, y, 20);

        boolean enabled;
        // 36 falls through to the default and shows the sound player's state.
        switch (textIndex) {
        case 37:
          enabled = this.g_vibrationEnabled;
          break;
        case 38:
          enabled = this.subtitlesEnabled;
          break;
        default:
          enabled = this.g_SoundPlayer.enabled;
          break;
        }

        drawStoredText(g, enabled ? 40 : 41, font, itemRight, y, 24);
      }

      y += spacing;
      if (isSelected) {
        y += 3;
        this.g_resourceTable.drawSprite(g, 14, 0, selLeft, y);
        this.g_resourceTable.drawSprite(g, 15, 0, selRight, y);
        g.setColor(12402753);
        g.fillRect(selLeft + selEdgeInset, y - 1, selSpan - selEdgeInset, 1);
        g.setColor(3219488);
        g.fillRect(selLeft + selEdgeInset, y, selSpan - selEdgeInset, 1);
      }

      y += 6;
    }
  }

  /**
   * Sizes the panel for lineCount rows, but at least 4, at 14 px each plus 19 px of padding.
   * textIndex titles it, and the rows already wrapped into wTextLine are centred in the body with
   * font 1, so layoutText must run first.
   */
  public final void drawTextBox(Graphics g, int textIndex) {
    int navHeight = this.g_resourceTable.spriteHeight(13, 0);
    int panelWidth = this.g_resourceTable.spriteWidth(11, 0);
    int panelHeight = this.g_resourceTable.spriteHeight(11, 0);
    int footerHeight = this.g_resourceTable.spriteHeight(12, 0);

    int lines = lineCount < 4 ? 4 : lineCount;

    int listHeight = lines * 14 + 1 + 2 + 9 + 7;
    int totalPanelHeight = panelHeight + footerHeight + listHeight;

    int panelX = getWidth() - panelWidth >> 1;
    int panelY = navHeight + (getHeight() - totalPanelHeight - navHeight - 18 >> 1);
    int centerY = totalPanelHeight - panelHeight - footerHeight;
    int contentY = panelY + (panelHeight >> 1);

    g_resourceTable.drawSprite(g, 11, 0, panelX + (panelWidth >> 1), panelY);
    g_resourceTable.drawSprite(g, 12, 0, panelX + (panelWidth >> 1), panelY + totalPanelHeight);
    g.setColor(10064489);
    g.fillRect(panelX + 3, panelY + panelHeight, panelWidth - 6, centerY);
    g.setColor(4539717);
    g.fillRect(panelX, panelY + panelHeight, 1, centerY);
    g.fillRect(panelX + panelWidth - 1, panelY + panelHeight, 1, centerY);
    g.setColor(131586);
    g.fillRect(panelX + 1, panelY + panelHeight, 2, centerY);
    g.fillRect(panelX + panelWidth - 3, panelY + panelHeight, 2, centerY);

    drawStoredText(g, textIndex, getFont(0), getCenterX(), contentY, 3);
    int lineY = panelY + panelHeight + (listHeight >> 1);

    drawLineBlock(g, getFont(1), 14, panelX + (panelWidth >> 1), lineY, 3);
  }

  /**
   * Only the low byte of level is used, so a fade value of 16777215 gives tint level 255. The
   * backdrop covers the zone set by g_setDrawZone.
   */
  public final void drawBackdrop(Graphics g, int color, int level) {
    level &= 0xFF;
    this.g_backdrop.setTint(level << 16 | level << 8 | level); // Grey level used for the fade
    this.g_backdrop.setBounds(this.g_displayX, this.g_displayY, this.g_displayWidth, this.g_displayHeight);
    this.g_backdrop.draw(g);
  }

  /**
   * Reads a short count and then 13 shorts per weapon in the order below. The tenth short is read
   * and discarded so the stream stays aligned, and each WeaponDef is initialised after its fields
   * are set. An IOException leaves the table partly filled.
   */
  private void loadWeapons(int resId)
  {
    InputStream raw = this.g_resourceLoader.openStream(resId);
    try
    {
      if (raw == null) {
        System.out.println("Error loading weapons binary file");
      }
      DataInputStream in = new DataInputStream(raw);

      short count = in.readShort();
      this.g_weapons = new WeaponDef[count];

      for (int i = 0; i != count; i++) {
        WeaponDef weapon = new WeaponDef();
        this.g_weapons[i] = weapon;
        weapon.type = in.readShort();
        weapon.autoAim = (in.readShort() != 0);
        weapon.reloadTime = in.readShort();
        weapon.damage = in.readShort();
        weapon.range = in.readShort();
        weapon.fireInterval = in.readShort();
        weapon.hitChance = in.readShort();
        weapon.rewindOnShot = in.readShort();
        weapon.capacity = in.readShort();
        in.readShort();
        weapon.refillReserve = in.readShort();
        weapon.blast = (in.readShort() != 0);
        weapon.carryMode = in.readShort();
        weapon.init();
      }
    }
    catch (IOException ex) {}
    try {
      raw.close();
    }
    catch (Exception ex) {}
  }

  /**
   * Loads level data from binary resource.
   */
  private void loadStageTable(int resId) {
    InputStream raw = this.g_resourceLoader.openStream(11);
    try {
      DataInputStream in = new DataInputStream(raw);

      // Each stage takes 30 shorts. 28 are read directly; the next two values read serve as
      // indices into StageTables.controlTable1 and controlTable2, whose entries go into slots 28
      // and 29. Stage i begins at levels[i*30].
      short count = in.readShort();
      this.levels = new short[count * 30];
      int offset = 0;
      for (int i = 0; i < count; i++) {
        int j;
        for (j = 0; j < 28; j++) {
          this.levels[(offset + j)] = in.readShort();
        }
        // After the inner loop, j is 28.
        this.levels[(offset + j)] = StageTables.controlTable1[in.readShort()];
        this.levels[(offset + j + 1)] = StageTables.controlTable2[in.readShort()];
        offset += 30;
      }
    }
    catch (IOException ex) {}
    try {
      raw.close();
    }
    catch (Exception ex) {}
  }

  public final WeaponDef getWeapon(int idx) {
    return this.g_weapons[idx];
  }

  /**
   * Uses unlockedMap as the index into the six-entry arrays, so it must be in 0..5. Best score and
   * kills are kept as maxima. The foe count is recorded only the first time, while it is still -1. After
   * slot 5 the slot wraps to 0. Otherwise it advances, and unlockedLevel follows it.
   */
  public final void recordResult(int score, int kills, int foes) {
    if (bestScores[unlockedMap] < score) {
      bestScores[unlockedMap] = score;
    }
    if (bestKills[unlockedMap] < kills) {
      bestKills[unlockedMap] = kills;
    }
    if (this.foeCounts[unlockedMap] == -1) {
      this.foeCounts[unlockedMap] = foes;
    }
    lastPlayedLevel = unlockedMap;
    if (unlockedMap < 5) {
      unlockedMap++;
      if (unlockedMap > unlockedLevel) {
        unlockedLevel = unlockedMap;
      }
    }
    else {
      unlockedMap = 0;
      this.titleStartState = -1;
    }
    saveSettings();
  }

  /**
   * Sets the slot to play. unlockedLevel is raised only for slots below 6, but any value still
   * becomes unlockedMap.
   */
  public final void setSlot(int playerNum) {
    unlockedMap = (short) playerNum;
    if ((unlockedMap > unlockedLevel) && (unlockedMap < 6)) {
      unlockedLevel = unlockedMap;
    }
  }

  public final synchronized void clearPausedFlag()
  {
    this.g_pausedByHide = false;
  }

  /**
   * Polls every 20 ms until the current scene reports ready, then calls its onLeave. Any
   * exception from the wait ends the polling.
   */
  public final synchronized void waitForStop()
  {
    this.g_gameRunning = false;

    if (this.g_currentState != null) {
      boolean waiting = !this.g_currentState.active;
      while (waiting) {
        try {
          wait(20L);
          waiting = !this.g_currentState.active;
        }
        catch (Exception localException) {
          waiting = false;
        }
      }
      this.g_currentState.onLeave();
    }
  }

  /**
   * MIDP calls this when the canvas becomes visible; the game resumes and gets a new frame timer
   * only if hideNotify had paused it.
   */
  public final void showNotify()
  {
    if (this.g_pausedByHide) {
      resumeGame();
      startFrameTimer();
    }
  }

  public final void hideNotify() {
    pauseForHide();
  }

  /**
   * Cancels any running timer so two timers never tick the game, then runs the task every 15 ms
   * starting now.
   */
  public final void startFrameTimer()
  {
    this.g_gameRunning = true;
    if (this.g_frameTimer != null) {
      this.g_frameTimer.cancel();
      this.g_frameTimer = null;
    }
    this.g_frameTimer = new Timer();
    this.g_frameTimer.schedule(new TimerTask() {
      public final void run() {
        try {
          // Once g_gameRunning is cleared, by quit or waitForStop, the next tick stops the timer
          // and destroys the application.
          if (!g_gameRunning) {
            g_frameTimer.cancel();
            g_application.destroyApp(true);
            return;
          }

          // Skips while hidden, or while the last tick has not yet been painted.
          if (!g_pausedByHide && !g_frameReady)
          {
            g_frameReady = true;
            tick();
            GameCanvas.this.repaint();
          }
        }
        catch (Throwable t)
        {
          // Exceptions are caught and printed here, because an exception escaping a
          // java.util.Timer task would end the timer thread.
          System.out.println("Exception: " + t.toString());
          t.printStackTrace();
        }
      }
    }, 0L, 15L);
  }

  /**
   * Clears input, pauses sound and notifies the scene before setting the flag that stops ticks.
   */
  public final void pauseForHide()
  {
    resetInput();
    clearHeldKeys();

    if (this.g_SoundPlayer != null) {
      this.g_SoundPlayer.pause();
    }
    if (this.g_currentState != null) {
      this.g_currentState.onHide();
    }
    this.g_pausedByHide = true;
  }

  /**
   * Sound resumes before the scene's onShow. The key queue is emptied, so keys pressed while
   * hidden are dropped.
   */
  public final void resumeGame()
  {
    if (this.g_SoundPlayer != null) {
      this.g_SoundPlayer.resumeLast();
    }
    if ((this.g_currentState != null) && (this.g_currentState.active)) {
      this.g_currentState.onShow();
    }
    resetInput();
    clearHeldKeys();
    this.g_keyEventCount = 0;
    this.g_pausedByHide = false;
  }

  /**
   * The scene and fade are drawn into the buffer only while the scene is active; otherwise the
   * previous buffer contents are shown again. Clearing g_frameReady at the end lets the timer run
   * the next tick.
   */
  public final synchronized void paint(Graphics g) {
    if ((this.g_backBuffer == null) || (this.g_backBuffer.getWidth() != getWidth()) || (this.g_backBuffer.getHeight() != getHeight())) {
      this.g_backBuffer = Image.createImage(getWidth(), getHeight());
    }

    Graphics g1 = this.g_backBuffer.getGraphics();

    if ((this.g_currentState != null) && (this.g_currentState.active)) {
      this.g_currentState.render(g1);

      if (this.g_fading) {
        // Fade trace for fadeIn with g_fadeRate 3158064: successive paints draw tint levels 0, 96
        // and 192, then the value is clamped to 16777215 and level 255 is drawn. isFadeFinished
        // then ends the fade, so the end value is drawn once before g_fading is cleared.
        drawBackdrop(g1, 0, this.g_fadeColor & 0xFF);

        if (isFadeFinished()) {
          this.g_fading = false;
        }

        if (this.g_fading) {
          this.g_fadeColor += this.g_fadeDir * this.g_fadeRate;

          if ((this.g_fadeDir > 0) && (this.g_fadeColor >= 16777215)) {
            this.g_fadeColor = 16777215;
          }
          else if ((this.g_fadeDir < 0) && (this.g_fadeColor <= 0)) {
            this.g_fadeColor = 0;
          }
        }
      }
    }

    g.drawImage(this.g_backBuffer, 0, 0, 0);
    this.g_frameReady = false;
  }

  /**
   * Queues the mapped key. The method is synchronized with tick, so the queue is not read while it
   * is being filled, and events beyond 16 per frame are lost.
   */
  public final synchronized void keyPressed(int k) {
    if (this.g_keyEventCount < this.g_keyEvents.length) {
      this.g_keyEvents[this.g_keyEventCount] = mapKeyCode(k);
      this.g_keyEventCount += 1;
    }
  }

  public final synchronized void keyReleased(int k)
  {
    if (this.g_keyEventCount < this.g_keyEvents.length) {
      // A release is stored negated; an unmapped key gives 0, which tick ignores.
      this.g_keyEvents[this.g_keyEventCount] = (-mapKeyCode(k));
      this.g_keyEventCount += 1;
    }
  }

  /**
   * Number keys '0' to '9' (char codes 48 to 57) map to bits 1 to 512, '#' to 1024 and '*' to
   * 2048. Key codes -6 or 21, -7 or 22, and -8 map to KEY_LSK, KEY_RSK and KEY_BACK. Only other
   * keys reach getGameAction, whose UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) map to 8192,
   * 32768, 65536, 16384 and 4096. Anything else gives 0.
   */
  private final int mapKeyCode(int kc)
  {
    switch (kc) {
    case -8:
      return 524288;
    case -7:
    case 22:
      return 262144;
    case -6:
    case 21:
      return 131072;
    case 35:
      return 1024;
    case 42:
      return 2048;
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    }

    switch (getGameAction(kc)) {
    case 1:
      return 8192;
    case 2:
      return 32768;
    case 5:
      return 65536;
    case 6:
      return 16384;
    case 8:
      return 4096;
    }

    return 0;
  }

  /**
   * Draws the byte strings side by side on one row, font.spacing apart. For a centre or right
   * anchor, the total width is measured first and x is moved left so the row can be drawn
   * left-anchored. For example, widths 20 and 10 with spacing 2 give -2+22+12=32, so centring at
   * x=100 starts at 84.
   */
  public final void drawLines(Graphics g, byte[][] lines, BitmapFont font, int x, int y, int anchor) {
    int spacing = font.spacing;
    int lx = x;

    if ((anchor & 0x1) != 0 || (anchor & 0x8) != 0) {
      int totalWidth = -spacing;

      for (int i = 0; i < lines.length; i++) {
        byte[] line = lines[i];
        totalWidth += font.byteStringWidth(line, 0, line.length) + spacing;
      }

      if ((anchor & 0x1) != 0) {
        lx -= (totalWidth >> 1);
        anchor = anchor & ~0x1 | 0x4;
      }
      else if ((anchor & 0x8) != 0) {
        lx -= totalWidth;
        anchor = anchor & ~0x8 | 0x4;
      }
    }

    for (int i = 0;
        i < lines.length; i++) {
      byte[] line = lines[i];

      font.drawBytes(g, line, 0, line.length, lx, y, anchor);
      lx += font.byteStringWidth(line, 0, line.length) + spacing;
    }
  }

  public final void drawBytes(Graphics g, byte[] buf, BitmapFont font, int x, int y, int anchor) {
    font.drawBytes(g, buf, 0, buf.length, x, y, anchor);
  }

  public final void drawStoredText(Graphics g, int textIdx, BitmapFont font, int x, int y, int anchor) {
    font.drawBytes(g, this.g_textData, getTextStart(textIdx), getTextLength(textIdx), x, y, anchor);
  }

  /**
   * Upper-cases the string and converts it to glyph indices with encodeText, so characters missing
   * from its table become index 0.
   */
  public final void drawText(Graphics g, String str, BitmapFont font, int x, int y, int anchor) {
    byte[] buf = encodeText(str.toUpperCase());
    font.drawBytes(g, buf, 0, buf.length, x, y, anchor);
  }

  /**
   * Draws all lineCount rows, spacing px apart. A bottom (0x20) or vertical-centre (0x2) anchor
   * becomes a top anchor by moving the start up by the block height, cellHeight +
   * spacing*(rows-1). For example, 4 rows with cellHeight 10 and spacing 14 give 52, so centring
   * at y=100 starts at 74. Rows outside the clip are skipped, and drawing stops once a row lies
   * wholly below it.
   */
  public final void drawLineBlock(Graphics g, BitmapFont font, int spacing, int x, int y, int anchor)
  {
    if (lineCount <= 0) {
      return;
    }

    int pos = y;

    if ((anchor & 0x20) != 0) {
      pos = pos - (font.cellHeight + spacing * (lineCount - 1));
      anchor = anchor & ~0x20 | 0x10;
    }
    else if ((anchor & 0x2) != 0) {
      pos = pos - (font.cellHeight + spacing * (lineCount - 1) >> 1);
      anchor = anchor & ~0x2 | 0x10;
    }

    int min = g.getClipY();
    int max = min + g.getClipHeight();
    int h = font.cellHeight;

    for (int i = 0; i < lineCount; i++)
    {
      if ((pos + h > min) && (pos - h < max)) {
        font.drawBytes(g, wTextLine[i], 0, 55, x, pos, anchor);
      }

      if (pos - h > max) {
        return;
      }

      pos += spacing;
    }
  }

  /**
   * Works like drawLineBlock, but draws at most maxLines rows starting at startLine. It centres by
   * the height of min(lineCount, maxLines) rows, so a shorter last page keeps the same top
   * position as full pages.
   */
  public final void drawLineRange(Graphics g, BitmapFont font, int lineHeightPx, int x, int y, int textAnchor, int startLine, int maxLines)
  {
    if (lineCount <= 0) {
      return;
    }

    int pos = y;

    int numLines = maxLines;
    if (lineCount < maxLines) {
      numLines = lineCount;
    }

    if ((textAnchor & 0x20) != 0) {
      pos = pos - (font.cellHeight + lineHeightPx * (numLines - 1));
      textAnchor = textAnchor & ~0x20 | 0x10;
    }
    else if ((textAnchor & 0x2) != 0) {
      pos = pos - (font.cellHeight + lineHeightPx * (numLines - 1) >> 1);
      textAnchor = textAnchor & ~0x2 | 0x10;
    }

    int min = g.getClipY();
    int max = min + g.getClipHeight();
    int h = font.cellHeight;

    int endLine = startLine + maxLines;
    if (endLine > lineCount) {
      endLine = lineCount;
    }

    for (int i = startLine; i < endLine; i++)
    {
      if ((pos + h > min) && (pos - h < max)) {
        font.drawBytes(g, wTextLine[i], 0, 55, x, pos, textAnchor);
      }

      if (pos - h > max) {
        return;
      }

      pos += lineHeightPx;
    }
  }

  /**
   * Wraps text entry textIdx from row 0, replacing earlier rows, and stores the row count in
   * lineCount.
   */
  public final int layoutText(int textIdx, BitmapFont font, int maxWidth)
  {
    lineCount = wrapText(this.g_textData, getTextStart(textIdx), getTextLength(textIdx), font, maxWidth, 0);

    return lineCount;
  }

  /**
   * Wraps starting at row lineCount. wrapText's count leaves out the empty row it writes last, so
   * the appended text begins on that row and overwrites it.
   */
  public final int appendText(int textIdx, BitmapFont font, int maxWidth)
  {
    lineCount += wrapText(this.g_textData, getTextStart(textIdx), getTextLength(textIdx), font, maxWidth, lineCount);

    return lineCount;
  }

  /**
   * Breaks text into lines of at most maxWidth pixels, stored from firstLine on.
   * '\177' forces a line break, '\n' and '\026' are allowed break points.
   */
  public final int wrapText(byte[] text, int start, int length, BitmapFont font, int maxWidth, int firstLine)
  {
    int numLines = 0;
    int currentStart = start;
    int currentWidth = 0;
    int currentEnd = 0;
    boolean more;

    do
    {
      // Each pass scans from currentStart, measuring the bytes before pos. A break point records
      // the width and end reached so far: '\026' and the final byte stay in the row, while '\177'
      // and '\n' do not. Once the width exceeds maxWidth, the row ends at the last break point, or
      // at pos if there was none.
      int pos = currentStart;
      while (pos < start + length) {
        int charWidth = font.byteStringWidth(text, currentStart, pos - currentStart);

        if (charWidth <= maxWidth) {
          char c = (char) text[pos];
          if ((c == '\177') || (c == '\n') || (c == '\026') || (pos == start + length - 1)) {
            currentWidth = charWidth;
            currentEnd = pos;

            if (((char) text[pos] == '\026') || (pos == start + length - 1)) {
              currentWidth += font.getGlyphWidth(text[pos]);
              currentEnd++;
            }

            if ((char) text[pos] == '\177') {
              break;
            }
          }
          pos++;
          continue;
        }

        if (currentWidth == 0) {
          currentWidth = charWidth;
          currentEnd = pos;
        }
        break;
      }

      // A pass that found nothing ends the loop and takes whatever remains. For text "AB" that
      // fits, the first pass stores "AB" and sets more; the second pass finds nothing and stores
      // an empty row, so two rows are written and 1 is returned.
      if ((currentWidth == 0) && ((currentEnd >= start + length - 1) || ((char) text[currentEnd] != '\177'))) {
        currentEnd = start + length;
        more = false;
      }
      else {
        more = true;
      }

      int dest = 0;
      int src = currentStart;
      while (src < currentEnd) {
        wTextLine[(firstLine + numLines)][(dest++)] = text[src++];
      }

      int line = firstLine + numLines++;
      wTextLine[line][dest] = -1;

      // The next row starts past a '\177' or '\n' break byte, which is dropped. Otherwise it
      // starts right at currentEnd, so no byte after an overflow cut or a '\026' is lost.
      currentStart = currentEnd + 1;

      if ((currentEnd > start) && (currentEnd < text.length) && ((char) text[currentEnd] != '\177') && ((char) text[currentEnd] != '\n')) {
        currentStart--;
      }

      currentWidth = 0;
      currentEnd = currentStart;
    } while (more);

    return numLines - 1;
  }

  /**
   * Converts a non-negative number to digit glyph indices 0 to 9, the same indices encodeText
   * gives '0' to '9'; 42 gives {4, 2}.
   */
  public final byte[] intToDigits(int n) {
    String str = String.valueOf(n);
    byte[] data = new byte[str.length()];
    for (int i = data.length - 1; i >= 0; i--) {
      data[i] = ((byte)(str.charAt(i) - '0'));
    }
    return data;
  }

  /**
   * Maps each character to a glyph index: digits to 0–9, space to 10, punctuation up to 31, 'A' to
   * 'Z' to 32–57, accented capitals from 60, 'a' to 'z' to 81–106, accented small letters up to
   * 126 and '|' to 127. Any character not listed becomes 0, the same index as '0'.
   */
  public final byte[] encodeText(String text) {
    byte[] data = new byte[text.length()];
    for (int i = data.length - 1; i >= 0; i--) {
      byte id;
      switch (text.charAt(i)) {
      case '0':
        id = 0;
        break;
      case '1':
        id = 1;
        break;
      case '2':
        id = 2;
        break;
      case '3':
        id = 3;
        break;
      case '4':
        id = 4;
        break;
      case '5':
        id = 5;
        break;
      case '6':
        id = 6;
        break;
      case '7':
        id = 7;
        break;
      case '8':
        id = 8;
        break;
      case '9':
        id = 9;
        break;
      case ' ':
        id = 10;
        break;
      case '!':
        id = 11;
        break;
      case '#':
        id = 12;
        break;
      case '$':
        id = 13;
        break;
      case '%':
        id = 14;
        break;
      case '&':
        id = 15;
        break;
      case '\'':
        id = 16;
        break;
      case '(':
        id = 17;
        break;
      case ')':
        id = 18;
        break;
      case '*':
        id = 19;
        break;
      case '+':
        id = 20;
        break;
      case ',':
        id = 21;
        break;
      case '-':
        id = 22;
        break;
      case '.':
        id = 23;
        break;
      case '/':
        id = 24;
        break;
      case ':':
        id = 25;
        break;
      case ';':
        id = 26;
        break;
      case '<':
        id = 27;
        break;
      case '=':
        id = 28;
        break;
      case '>':
        id = 29;
        break;
      case '?':
        id = 30;
        break;
      case '@':
        id = 31;
        break;
      case 'A':
        id = 32;
        break;
      case 'B':
        id = 33;
        break;
      case 'C':
        id = 34;
        break;
      case 'D':
        id = 35;
        break;
      case 'E':
        id = 36;
        break;
      case 'F':
        id = 37;
        break;
      case 'G':
        id = 38;
        break;
      case 'H':
        id = 39;
        break;
      case 'I':
        id = 40;
        break;
      case 'J':
        id = 41;
        break;
      case 'K':
        id = 42;
        break;
      case 'L':
        id = 43;
        break;
      case 'M':
        id = 44;
        break;
      case 'N':
        id = 45;
        break;
      case 'O':
        id = 46;
        break;
      case 'P':
        id = 47;
        break;
      case 'Q':
        id = 48;
        break;
      case 'R':
        id = 49;
        break;
      case 'S':
        id = 50;
        break;
      case 'T':
        id = 51;
        break;
      case 'U':
        id = 52;
        break;
      case 'V':
        id = 53;
        break;
      case 'W':
        id = 54;
        break;
      case 'X':
        id = 55;
        break;
      case 'Y':
        id = 56;
        break;
      case 'Z':
        id = 57;
        break;
      case '[':
        id = 58;
        break;
      case ']':
        id = 59;
        break;
      case 'À':
        id = 60;
        break;
      case 'Á':
        id = 61;
        break;
      case 'Ä':
        id = 62;
        break;
      case 'Æ':
        id = 63;
        break;
      case 'Ç':
        id = 64;
        break;
      case 'È':
        id = 65;
        break;
      case 'É':
        id = 66;
        break;
      case 'Ê':
        id = 67;
        break;
      case 'Ì':
        id = 68;
        break;
      case 'Í':
        id = 69;
        break;
      case 'Î':
        id = 70;
        break;
      case 'Ñ':
        id = 71;
        break;
      case 'Ò':
        id = 72;
        break;
      case 'Ó':
        id = 73;
        break;
      case 'Ö':
        id = 74;
        break;
      case 'Ù':
        id = 75;
        break;
      case 'Ú':
        id = 76;
        break;
      case 'Ü':
        id = 77;
        break;
      case 'Œ':
        id = 78;
        break;
      case '¡':
        id = 79;
        break;
      case '¿':
        id = 80;
        break;
      case 'a':
        id = 81;
        break;
      case 'b':
        id = 82;
        break;
      case 'c':
        id = 83;
        break;
      case 'd':
        id = 84;
        break;
      case 'e':
        id = 85;
        break;
      case 'f':
        id = 86;
        break;
      case 'g':
        id = 87;
        break;
      case 'h':
        id = 88;
        break;
      case 'i':
        id = 89;
        break;
      case 'j':
        id = 90;
        break;
      case 'k':
        id = 91;
        break;
      case 'l':
        id = 92;
        break;
      case 'm':
        id = 93;
        break;
      case 'n':
        id = 94;
        break;
      case 'o':
        id = 95;
        break;
      case 'p':
        id = 96;
        break;
      case 'q':
        id = 97;
        break;
      case 'r':
        id = 98;
        break;
      case 's':
        id = 99;
        break;
      case 't':
        id = 100;
        break;
      case 'u':
        id = 101;
        break;
      case 'v':
        id = 102;
        break;
      case 'w':
        id = 103;
        break;
      case 'x':
        id = 104;
        break;
      case 'y':
        id = 105;
        break;
      case 'z':
        id = 106;
        break;
      case 'ß':
        id = 107;
        break;
      case 'à':
        id = 108;
        break;
      case 'á':
        id = 109;
        break;
      case 'ä':
        id = 110;
        break;
      case 'æ':
        id = 111;
        break;
      case 'ç':
        id = 112;
        break;
      case 'è':
        id = 113;
        break;
      case 'é':
        id = 114;
        break;
      case 'ê':
        id = 115;
        break;
      case 'ì':
        id = 116;
        break;
      case 'í':
        id = 117;
        break;
      case 'î':
        id = 118;
        break;
      case 'ñ':
        id = 119;
        break;
      case 'ò':
        id = 120;
        break;
      case 'ó':
        id = 121;
        break;
      case 'ö':
        id = 122;
        break;
      case 'ù':
        id = 123;
        break;
      case 'ú':
        id = 124;
        break;
      case 'ü':
        id = 125;
        break;
      case 'œ':
        id = 126;
        break;
      case '|':
        id = 127;
        break;
      default:
        id = 0;
      }

      data[i] = id;
    }
    return data;
  }

  /**
   * Font slots by use: 0 for titles and soft keys, 1 for wrapped text, 2 for the selected menu row
   * and 3 for the other rows. Other numbers return null.
   */
  public final BitmapFont getFont(int r) {
    switch (r) {
    case 0:
      return this.g_fontMain;
    case 1:
      return this.g_fontNotice;
    case 2:
      return this.g_fontListItem;
    case 3:
      return this.g_fontListDigits;
    }
    return null;
  }

  /**
   * Builds a String from the stored bytes using the platform's default character encoding.
   */
  public final String getString(int textIdx) {
    return new String(this.g_textData, getTextStart(textIdx), getTextLength(textIdx));
  }

  /**
   * Entry i occupies positions 2i and 2i+1 of g_textOffsets.
   */
  public final int getTextStart(int textIdx) {
    return this.g_textOffsets[(textIdx << 1)];
  }

  public final int getTextLength(int textIdx) {
    return this.g_textOffsets[((textIdx << 1) + 1)];
  }

  public final int measureText(int textIdx, BitmapFont font) {
    return font.byteStringWidth(this.g_textData, getTextStart(textIdx), getTextLength(textIdx));
  }

  /**
   * With b = -1 the language comes from the "Force-Locale" application property, or from the
   * device locale when that property is missing, "auto", or names no supported language. "auto-xx"
   * uses xx only when the device reports no locale. Indices are en 0, fr 1, it 2, de 3 and es 4,
   * matching TEXT_RES_IDS. When nothing matches, as with a "menu" value, the index-0 text is
   * loaded and localeIndex stays -1. For example, "auto-fr" with no device locale gives index 1.
   */
  public final void setLanguage(byte b) {
    if (b == -1) {
      String forcedLocale = null;
      try {
        // A missing property makes toLowerCase throw a NullPointerException, which is caught here
        // and leaves null; the next step turns null into "auto".
        forcedLocale = this.g_application.getAppProperty("Force-Locale").toLowerCase();
      }
      catch (NullPointerException localNullPointerException) {}

      if ((forcedLocale == null) || (forcedLocale.length() == 0)) {
        forcedLocale = "auto";
      }

      // Fall back to the device locale unless a supported language is forced
      if ((forcedLocale.startsWith("auto")) ||
        (!forcedLocale.startsWith("de") && !forcedLocale.startsWith("en") && !forcedLocale.startsWith("es") && !forcedLocale.startsWith("fr") && !forcedLocale.startsWith("it") && !forcedLocale.startsWith("menu"))) {
        String locale = System.getProperty("microedition.locale");
        if ((locale != null) && (locale.length() != 0)) {
          forcedLocale = locale.toLowerCase();
        }
        else if (forcedLocale.startsWith("auto-")) {
          forcedLocale = forcedLocale.substring(5);
        }
        else {
          forcedLocale = null;
        }
      }

      if ((forcedLocale != null) && (forcedLocale.length() != 0)) {
        if (forcedLocale.startsWith("de")) {
          b = 3;
        }
        else if (forcedLocale.startsWith("en")) {
          b = 0;
        }
        else if (forcedLocale.startsWith("es")) {
          b = 4;
        }
        else if (forcedLocale.startsWith("fr")) {
          b = 1;
        }
        else if (forcedLocale.startsWith("it")) {
          b = 2;
        }
      }
    }

    if ((b >= 0) && (b < TEXT_RES_IDS.length)) {
      loadTextData(this.g_resourceLoader.openStream(TEXT_RES_IDS[b]));
      localeIndex = b;
      return;
    }
    loadTextData(this.g_resourceLoader.openStream(TEXT_RES_IDS[0]));
    localeIndex = -1;
  }

  /**
   * Format: an unused unsigned short, the entry count and the text byte size, then a signed short
   * start and a signed short length per entry, then the text bytes. One extra 0 byte is appended
   * after the text, and an IOException leaves the tables partly filled.
   */
  public final void loadTextData(InputStream input) {
    try {
      DataInputStream in = new DataInputStream(input);

      in.readUnsignedShort();

      int recordCount = in.readUnsignedShort();

      int textByteSize = in.readUnsignedShort();

      // Pairs of start offset and length per text entry
      this.g_textOffsets = new int[recordCount << 1];

      for (int i = 0; i < recordCount << 1; i += 2) {
        this.g_textOffsets[i] = in.readShort();
        this.g_textOffsets[(i + 1)] = in.readShort();
      }

      this.g_textData = new byte[textByteSize + 1];
      for (int i = 0; i < textByteSize; i++) {
        this.g_textData[i] = in.readByte();
      }
      this.g_textData[textByteSize] = 0;
    }
    catch (IOException ex) {}
    try {
      input.close();
    }
    catch (Exception ex) {}
  }

  /**
   * Wraps text 46, then text 47 followed by the MIDlet-Version property converted to glyph
   * indices, then text 48, all into wTextLine at the screen width minus 10 px. Each part starts on
   * the empty row the previous wrap left, see appendText.
   */
  public final void buildVersionInfoText()
  {
    int w = getWidth() - 10;
    BitmapFont displayFont = getFont(2);

    layoutText(46, displayFont, w);

    byte[] version = encodeText(this.g_application.getAppProperty("MIDlet-Version"));
    byte[] verString = getString(47).getBytes();
    byte[] result = new byte[version.length + verString.length];

    System.arraycopy(verString, 0, result, 0, verString.length);
    System.arraycopy(version, 0, result, verString.length, version.length);
    lineCount += wrapText(result, 0, result.length, displayFont, w, lineCount);

    appendText(48, displayFont, w);
  }

  /**
   * States 0–3 are list menus (main, reduced main, language, pause), states 4–6 are paged text
   * screens, and state 7 is a paged text with two soft commands. -1 matches no case, and
   * drawMenuScreen and handleInput then do nothing. The new state is stored last, so case 3 can
   * still see the previous one.
   */
  public final void setMenuState(int newState)
  {
    this.g_menuMaxItems = -1;

    switch (newState) {
    case 1:
      // Main menu without its last two entries, otherwise as state 0
      this.g_menuMaxItems = (this.menuEntriesMain.length - 1);
      // This gives 4, so only rows 13, 36, 37 and 38 show; there is no break, so case 0's setup
      // follows.
      this.g_menuMaxItems--;

    case 0:
      this.g_menuSelection = 0;
      setSoftKeys(3, 6);
      break;

    case 2:
      // The language list starts on the current language.
      this.g_menuSelection = (localeIndex == -1 ? 0 : localeIndex);

      setSoftKeys(0, 6);
      break;

    case 3:
      // The selection resets only when entering from no menu; returning from a text page keeps it.
      if (this.menuState == -1) {
        this.g_menuSelection = 0;
      }
      setSoftKeys(3, 6);
      break;

    case 4:
    case 5:
    case 6:
      try {
        layoutText(newState == 5 ? 50 : newState == 6 ? 51 : 49, getFont(1), getWidth() - 10);

        // Rows per page = (height − sprite-13 height − 18 − 16 − sprite-11 height − 32) / 10. With
        // height 320 and sprites 20 and 30 px tall this gives 204/10 = 20 rows, and 45 wrapped
        // rows make 44/20+1 = 3 pages. The page indicator is text 68, a space glyph and the page
        // number.
        this.creditsLinesPerPage = ((byte)((getHeight() - this.g_resourceTable.spriteHeight(13, 0) - 18 - 16 - this.g_resourceTable.spriteHeight(11, 0) - 32) / 10));
        this.creditsPageCount = ((byte)((lineCount - 1) / this.creditsLinesPerPage + 1));
        this.creditsCurrentPage = 0;

        this.creditsPageIndicatorBytes = new byte[][] {
          getString(68).getBytes(),
          encodeText(" "),
          intToDigits(this.creditsCurrentPage + 1) };
      }
      catch (Exception localException) {}
      setSoftKeys(3, 0);
      break;

    case 7:
      // Wrapped 26 px narrower than states 4–6. Soft commands 10 and 9 are the ones handleInput
      // treats as leave and reset progress.
      layoutText(52, getFont(1), getWidth() - 36);

      this.creditsLinesPerPage = ((byte)((getHeight() - this.g_resourceTable.spriteHeight(13, 0) - 18 - 16 - this.g_resourceTable.spriteHeight(11, 0) - 32) / 10));
      this.creditsPageCount = ((byte)((lineCount - 1) / this.creditsLinesPerPage + 1));
      this.creditsCurrentPage = 0;

      this.creditsPageIndicatorBytes = new byte[][] {
        getString(68).getBytes(),
        encodeText(" "),
        intToDigits(this.creditsCurrentPage + 1) };
      setSoftKeys(10, 9);
      break;
    }

    this.menuState = newState;
  }

  /**
   * List states draw their entries under a title chosen per list, limited to g_menuMaxItems rows
   * when that is set. Text states draw a panel between the sprite-13 header and the 18 px bottom
   * bar, with the current page's rows centred in it. With more than one page they also draw the
   * page indicator and arrows, and an arrow uses frame 1 when no page lies in its direction.
   */
  public final void drawMenuScreen(Graphics g)
  {
    switch (this.menuState) {
    case 0:
    case 1:
    case 2:
    case 3: {
      short[] entries;
      int titleTxt;
      if (this.menuState != 0 && this.menuState != 1) {
        if (this.menuState == 2) {
          entries = this.menuEntriesLanguage;
          titleTxt = 1;
        } else {
          entries = this.menuEntriesPause;
          titleTxt = 56;
        }
      } else {
        entries = this.menuEntriesMain;
        titleTxt = 57;
      }

      if (this.g_menuMaxItems != -1) {
        drawMenu(g, titleTxt, entries, this.g_menuSelection, 0, this.g_menuMaxItems);
        return;
      }
      drawMenu(g, titleTxt, entries, this.g_menuSelection, 0, entries.length);
      return;
    }
    case 4:
    case 5:
    case 6:
    case 7: {
      int titleTxt = 30;

      switch (this.menuState) {
      case 4:
        titleTxt = 62;
        break;
      case 5:
        titleTxt = 64;
        break;
      case 6:
        titleTxt = 63;
        break;
      case 7:
        titleTxt = 39;
        break;
      }

      int y = this.g_resourceTable.spriteHeight(13, 0) + 8;
      int width = getWidth() - 28;
      int height = getHeight() - y - 18 - 8;
      int arrowY = y + height - 11;
      int indY = y + height - 12;
      try {
        drawPanel(g, titleTxt, y, width, height);
        drawLineRange(g, getFont(1), 10, getCenterX(), y + (height >> 1), 3, this.creditsCurrentPage * this.creditsLinesPerPage, this.creditsLinesPerPage);
      }
      catch (Exception localException) {}

      if (this.creditsPageCount > 1) {
        drawLines(g, this.creditsPageIndicatorBytes, getFont(1), getCenterX(), indY, 3);
        this.g_resourceTable.drawSprite(g, 1, this.creditsCurrentPage > 0 ? 0 : 1, getCenterX() - 28, arrowY);
        this.g_resourceTable.drawSprite(g, 2, this.creditsCurrentPage < this.creditsPageCount - 1 ? 0 : 1, getCenterX() + 28, arrowY);
      }
      break;
    }
    }
  }

  /**
   * p1 is the held-key mask and p2 the soft-key command, as tick passes them to scenes, and each
   * key group is released after use so a held key acts once. In lists, UP or '2' and DOWN or '8'
   * move the selection with wraparound: UP from row 0 of 4 gives (0+4−1)%4 = 3. LEFT, RIGHT, FIRE
   * and '4' to '6' act on the row, but only FIRE, '5' or command 6 count as select, and toggle
   * rows flip on any of them.
   */
  public final void handleInput(int p1, int p2) {
    if (this.menuState != 0 && this.menuState != 1 && this.menuState != 2 && this.menuState != 3) {
      if (this.menuState == 7) {
        if (p2 == 9) {
          resetStats();
          saveSettings();
          resetInput();
          setMenuState(0);
          return;
        }
        // KEY_BACK or command 10 returns to the main menu without resetting progress.
        if (((p1 & 0x80000) != 0) || (p2 == 10)) {
          releaseKeys(524288);
          resetInput();
          setMenuState(0);
          return;
        }
      }
      else if (this.menuState == 4 || this.menuState == 5 || this.menuState == 6) {
        // On text pages, KEY_BACK or command 3 returns to the pause list, while LEFT or '4' and
        // RIGHT or '6' turn pages within range.
        if (((p1 & 0x80000) != 0) || (p2 == 3)) {
          releaseKeys(524288);
          resetInput();
          setMenuState(3);
        }
        // Previous page
        if ((p1 & 0x8010) != 0) {
          releaseKeys(32784);

          if (this.creditsCurrentPage > 0) {
            this.creditsCurrentPage -= 1;
            // Only the digits part of the page indicator changes when the page turns.
            this.creditsPageIndicatorBytes[2] = intToDigits(this.creditsCurrentPage + 1);
          }
        }

        // Next page
        if ((p1 & 0x10040) != 0) {
          releaseKeys(65600);

          if (this.creditsCurrentPage < this.creditsPageCount - 1) {
            this.creditsCurrentPage += 1;
            this.creditsPageIndicatorBytes[2] = intToDigits(this.creditsCurrentPage + 1);
          }
        }
      }
    }
    else {
      short[] entries = this.menuState == 3 ? this.menuEntriesPause : this.menuEntriesMain;

      if (this.menuState == 2) {
        entries = this.menuEntriesLanguage;
      }

      int max = entries.length;
      if (this.g_menuMaxItems != -1) {
        max = this.g_menuMaxItems;
      }

      if ((p1 & 0x2004) != 0) {
        releaseKeys(8196);

        this.g_menuSelection = ((this.g_menuSelection + max - 1) % max);
        if (this.menuState == 2) {
          // Moving through the language list loads each language at once, so the menu redraws in
          // it.
          setLanguage((byte) this.g_menuSelection);
        }
      }

      if ((p1 & 0x4100) != 0) {
        releaseKeys(16640);

        this.g_menuSelection = ((this.g_menuSelection + 1) % max);
        if (this.menuState == 2) {
          setLanguage((byte) this.g_menuSelection);
        }
      }

      if (((p1 & 0x19070) != 0) || (p2 == 6)) {
        releaseKeys(102512);

        resetInput();

        boolean select = ((p1 & 0x1020) != 0) || (p2 == 6);
        boolean playSound = true;

        // Row actions by text index: 1 opens the language list, 2–6 pick a language, 13 closes the
        // menu, 36–38 toggle a setting and save it, 39 opens state 7, and 62, 64 and 63 open
        // states 4, 5 and 6.
        switch (entries[this.g_menuSelection]) {
        case 1:
          if (select) {
            setMenuState(2);
          }
          break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          if (select) {
            localeIndex = ((byte) this.g_menuSelection);
            saveSettings();
            // During the loading screen, a chosen language closes the menu and shows the title;
            // elsewhere it returns to the main menu.
            if (this.g_currentState instanceof LoadingScreen) {
              setMenuState(-1);
              ((LoadingScreen) this.g_currentState).showTitle();
              break;
            }
            setMenuState(0);
          }
          break;
        case 13:
          if (select) {
            setMenuState(-1);
          }
          break;
        case 36:
          this.g_SoundPlayer.setEnabled(!this.g_SoundPlayer.enabled);
          saveSettings();
          break;
        case 37:
          this.g_vibrationEnabled = !this.g_vibrationEnabled;
          if (this.g_vibrationEnabled) {
            vibrate();
          }
          saveSettings();
          break;
        case 38:
          this.subtitlesEnabled = !this.subtitlesEnabled;
          saveSettings();
          break;
        case 39:
          if (select) {
            setMenuState(7);
          }
          break;
        case 62:
          if (select) {
            setMenuState(4);
          }
          break;
        case 63:
          if (select) {
            setMenuState(6);
          }
          break;
        case 64:
          if (select) {
            setMenuState(5);
          }
          break;
        default:
          playSound = false;
          break;
        }

        // Every known row plays sound 7, including toggles and rows whose select was not pressed;
        // unknown rows stay silent.
        if (playSound) {
          this.g_SoundPlayer.play(7);
        }
      }
      // Back in the language list leaves the state unchanged but still plays the sound.
      if (((p1 & 0x80000) != 0) || (p2 == 3)) {
        releaseKeys(524288);

        resetInput();
        if (this.menuState != 2) {
          setMenuState(-1);
        }
        this.g_SoundPlayer.play(7);
        return;
      }
    }
  }

  /**
   * Loads each MENU_ACTIONS sprite whose mask shares a bit with flags; flags 1 loads 58, 63, 60,
   * 57 and 59.
   */
  public final void loadAssets(int flags) {
    for (int i = 0; MENU_ACTIONS[(i << 1)] != -1; i++) {
      if ((MENU_ACTIONS[((i << 1) + 1)] & flags) != 0) {
        this.g_resourceTable.loadSprite(this.g_resourceLoader, MENU_ACTIONS[(i << 1)]);
      }
    }
  }

  /**
   * Unloads the same selection of sprites, then calls System.gc and sleeps 16 ms, as setScene does
   * with 25 ms.
   */
  public final void unloadAssets(int flags) {
    for (int i = 0; MENU_ACTIONS[(i << 1)] != -1; i++) {
      if ((MENU_ACTIONS[((i << 1) + 1)] & flags) != 0) {
        this.g_resourceTable.unloadSprite(this.g_resourceLoader, MENU_ACTIONS[(i << 1)]);
      }
    }
    System.gc();
    try {
      Thread.sleep(16L);
    }
    catch (InterruptedException localInterruptedException) {}
  }
}

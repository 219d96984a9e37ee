package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import org.microemu.app.Common;

/** Issue 3: the start, the title menus and their rules, through the GameCanvas the MIDlet builds. */
public class FrontTest {
  /**
   * Device key codes: the soft keys arrive as negative codes, and the others are the MIDP
   * number-key codes for 2, 8, 4, 5 and 6.
   */
  private static final int LSK = -6;
  private static final int RSK = -7;
  private static final int UP = 50;
  private static final int DOWN = 56;
  private static final int LEFT = 52;
  private static final int FIRE = 53;
  private static final int RIGHT = 54;

  private GameCanvas c;

  // The record stores outlive Device.start() within the JVM: leave none behind.
  @After
  public void clearStores() {
    for (String name : new String[] {"gamesett", "gamedata"}) {
      // A store that does not exist makes the delete throw, which is expected after a test that
      // saved nothing.
      try {
        RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
    }
    // The locale is static, so it outlives the canvas; -1 is the "no language chosen" value the
    // first-start tests expect.
    GameCanvas.localeIndex = -1;
  }

  /** A first start: no saved settings or progress. */
  private GameCanvas fresh() throws Exception {
    // The stores are cleared between two starts, so the canvas that is kept is one that found no
    // saved data.
    Device.start();
    clearStores();
    c = Device.start();
    return c;
  }

  /** Runs frames through a fade out, the switch and the fade in. */
  private void settle() throws Exception {
    // Ten frames cover the whole transition; fewer would leave the old scene or a half-faded new
    // one in place.
    Device.frames(c, 10);
  }

  /** A fresh start handed to the title menu as the loading screen's last phase does. */
  private TitleScene title() throws Exception {
    fresh();
    // Scene 0 is picked up on the next frame; after the transition it is the TitleScene that is
    // cast below.
    c.g_pendingScene = 0;
    Device.frame(c);
    settle();
    return (TitleScene) Device.scene(c);
  }

  /** Picks title menu item n (0 Play, 1 Options, 2 Help, 3 About, 4 Quit game, 5 Exit). */
  private void choose(int n) throws Exception {
    // This counts from item 0, so the selection must sit on the first item when the menu opens.
    for (int i = 0; i < n; i++) {
      Device.press(c, DOWN);
    }
    Device.press(c, LSK);
    settle();
  }

  private static Object get(Object o, String name) throws Exception {
    // getDeclaredField sees only the class's own fields, so the search walks up the superclasses
    // and rethrows once none is left.
    for (Class k = o.getClass(); ; k = k.getSuperclass()) {
      try {
        java.lang.reflect.Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        if (k.getSuperclass() == null) {
          throw e;
        }
      }
    }
  }

  private static int num(Object o, String name) throws Exception {
    // Going through Number lets byte, short and int fields all be read the same way.
    return ((Number) get(o, name)).intValue();
  }

  /** Wrapped line i, up to its -1 end. */
  private byte[] line(int i) throws Exception {
    byte[] row = ((byte[][]) get(c, "wTextLine"))[i];
    int n = 0;
    // A row with no -1 end would run past its end and throw.
    while (row[n] != -1) {
      n++;
    }
    return Arrays.copyOf(row, n);
  }

  // First start: no saved language and the jad's Force-Locale "menu" open the language menu.
  @Test
  public void firstStartOpensLanguageMenu() throws Exception {
    fresh();
    assertEquals("menu", c.g_application.getAppProperty("Force-Locale"));
    Device.frame(c);
    assertTrue(Device.scene(c) instanceof LoadingScreen);
    assertEquals(-1, GameCanvas.localeIndex);
    assertEquals(2, c.menuState);
    assertEquals(6, c.g_softKeyRight);
  }

  // Choosing a language in that menu loads its text and keeps it; the sound prompt follows.
  @Test
  public void choosingLanguageLoadsItsText() throws Exception {
    fresh();
    settle();
    // This is the text before the choice; the second language must give a different string 24.
    String english = c.getString(24);
    Device.press(c, DOWN);
    Device.press(c, LSK);
    assertEquals(1, GameCanvas.localeIndex);
    assertEquals(-1, c.menuState);
    assertFalse(english.equals(c.getString(24)));
    assertEquals(9, c.g_softKeyRight);
    assertEquals(10, c.g_softKeyLeft);
  }

  // The sound prompt: the right soft key says no, the left one yes; either starts the splashes.
  @Test
  public void soundPromptTakesYesOrNo() throws Exception {
    fresh();
    settle();
    // The first language is taken so that the sound prompt opens; RSK then answers it.
    Device.press(c, LSK);
    Device.press(c, RSK);
    assertFalse(c.g_SoundPlayer.enabled);
    Device.frames(c, 6);
    assertEquals(2, num(Device.scene(c), "state"));
    // A restart without clearing the stores keeps the saved language, so the menu state differs
    // from a first start.
    c = Device.start();
    settle();
    assertEquals("the saved language skips the language menu", 0, c.menuState);
    Device.press(c, LSK);
    assertTrue(c.g_SoundPlayer.enabled);
    Device.frames(c, 6);
    assertEquals(2, num(Device.scene(c), "state"));
  }

  // Both splash screens show, about 3 s each, before loading starts.
  @Test
  public void bothSplashScreensShow() throws Exception {
    fresh();
    settle();
    Device.press(c, LSK);
    Device.press(c, LSK);
    StringBuilder seen = new StringBuilder();
    int frames = 0;
    // s starts at -1 so the first state is recorded. The 200-frame cap ends the loop if state 4
    // never comes.
    for (int s = -1; s != 4 && frames < 200; frames++) {
      Device.frame(c);
      int now = num(Device.scene(c), "state");
      if (now != s) {
        seen.append(now);
        s = now;
      }
    }
    assertEquals("0234", seen.toString());
    // At 100 ms a frame, two splashes of about 3 s come to about 60 frames; 80 leaves room for the
    // transitions.
    assertTrue(frames >= 60 && frames < 80);
  }

  // The loading bar fills to its end, then the title menu opens with its soft keys.
  @Test
  public void loadingBarFillsThenTitleOpens() throws Exception {
    c = Device.start();
    LoadingScreen loading = (LoadingScreen) Device.scene(c);
    // This jumps straight to the loading phase, without the language and sound prompts.
    loading.queueState(4);
    int last = 0;
    for (int i = 0; i < 100 && Device.scene(c) == loading; i++) {
      Device.frame(c);
      // The bar may pause but must never go back.
      assertTrue(loading.timer >= last);
      last = loading.timer;
    }
    assertEquals(95, last);
    // One more frame is needed for the switch to the title scene.
    Device.frame(c);
    assertTrue(Device.scene(c) instanceof TitleScene);
    assertEquals(1, num(Device.scene(c), "state"));
    assertEquals(7, c.g_softKeyLeft);
    assertEquals(6, c.g_softKeyRight);
  }

  // Options: sound, vibration and subtitles toggle; back returns to the title menu.
  @Test
  public void optionsToggles() throws Exception {
    TitleScene t = title();
    choose(1);
    assertEquals(2, num(t, "state"));
    assertEquals(0, c.menuState);
    boolean sound = c.g_SoundPlayer.enabled;
    boolean vibration = (Boolean) get(c, "g_vibrationEnabled");
    boolean subtitles = c.subtitlesEnabled;
    // The first item is passed over. FIRE, RIGHT and LEFT are each used once, so all three ways of
    // toggling are covered.
    Device.press(c, DOWN);
    Device.press(c, FIRE);
    Device.press(c, DOWN);
    Device.press(c, RIGHT);
    Device.press(c, DOWN);
    Device.press(c, LEFT);
    assertEquals(!sound, c.g_SoundPlayer.enabled);
    assertEquals(!vibration, get(c, "g_vibrationEnabled"));
    assertEquals(!subtitles, c.subtitlesEnabled);
    Device.press(c, RSK);
    assertEquals(1, num(t, "state"));
  }

  // Options: reset progress asks first; no keeps the progress, yes clears it and saves.
  @Test
  public void resetProgressConfirm() throws Exception {
    title();
    c.setSlot(3);
    c.bestScores[1] = 500;
    c.saveSettings();
    choose(1);
    // UP from the first item wraps to the last one, reset progress.
    Device.press(c, UP);
    Device.press(c, LSK);
    assertEquals(7, c.menuState);
    Device.press(c, RSK);
    assertEquals(0, c.menuState);
    assertEquals(3, c.unlockedLevel);
    // After "no" the selection is on the first item again, so UP is needed once more.
    Device.press(c, UP);
    Device.press(c, LSK);
    Device.press(c, LSK);
    assertEquals(0, c.menuState);
    assertEquals(0, c.unlockedLevel);
    assertEquals(0, c.bestScores[1]);
    // A new start reads the stores, so this shows that the reset was saved and not only applied in
    // memory.
    assertEquals(0, Device.start().unlockedLevel);
  }

  // Help: the list opens each of its three paged pages; back returns to the list, then the title.
  @Test
  public void helpListAndPages() throws Exception {
    TitleScene t = title();
    choose(2);
    assertEquals(3, c.menuState);
    for (int page = 4; page <= 6; page++) {
      // Each pass goes one item further down, so the selection must be kept when a page is left
      // with back.
      Device.press(c, DOWN);
      Device.press(c, LSK);
      assertEquals(page, c.menuState);
      // Turning to page 1 requires every help page to span at least two pages.
      Device.press(c, RIGHT);
      assertEquals(1, num(c, "creditsCurrentPage"));
      Device.press(c, RSK);
      assertEquals(3, c.menuState);
    }
    Device.press(c, RSK);
    assertEquals(1, num(t, "state"));
  }

  // About: its pages hold the jad's MIDlet-Version; pages turn and clamp; back to the title.
  @Test
  public void aboutPagesShowVersion() throws Exception {
    TitleScene t = title();
    choose(3);
    assertEquals(3, num(t, "state"));
    byte[] version = c.encodeText(c.g_application.getAppProperty("MIDlet-Version"));
    assertArrayEquals(c.encodeText("1.0.0"), version);
    boolean found = false;
    for (int i = 0; i < c.lineCount; i++) {
      // ISO-8859-1 maps each byte to exactly one char, so String.contains searches the raw encoded
      // bytes.
      found |= new String(line(i), "ISO-8859-1").contains(new String(version, "ISO-8859-1"));
    }
    assertTrue(found);
    int pages = num(t, "pageCount");
    // One press more than needed reaches the last page and then checks that paging clamps there.
    for (int i = 0; i <= pages; i++) {
      Device.press(c, RIGHT);
    }
    assertEquals(pages - 1, num(t, "pageIndex"));
    assertArrayEquals(c.intToDigits(pages), ((byte[][]) get(t, "pageText"))[2]);
    Device.press(c, LEFT);
    // With a single page, LEFT stays on page 0.
    assertEquals(Math.max(0, pages - 2), num(t, "pageIndex"));
    Device.press(c, RSK);
    assertEquals(1, num(t, "state"));
  }

  // Mission select: only the unlocked missions, the map marker moves to the chosen one, its stats.
  @Test
  public void missionSelect() throws Exception {
    TitleScene t = title();
    // Slot 2 unlocks missions 0 to 2. The list opens on the highest one and wraps past the bottom.
    c.setSlot(2);
    c.bestScores[0] = 1234;
    choose(0);
    assertEquals(5, num(t, "state"));
    assertEquals(2, num(t, "selectedIndex"));
    Device.press(c, DOWN);
    assertEquals("three unlocked rows wrap", 0, num(t, "selectedIndex"));
    assertArrayEquals(c.intToDigits(1234), ((byte[][]) get(t, "pageLabels"))[1]);
    // The marker moves over several frames; ten frames let it reach the chosen mission.
    Device.frames(c, 10);
    Lookup ui = c.g_resourceTable;
    assertEquals(ui.anchorX(10, 0, 0), num(t, "ballX"));
    assertEquals(ui.anchorY(10, 0, 0), num(t, "ballY"));
    Device.press(c, UP);
    Device.frames(c, 10);
    assertEquals(2, num(t, "selectedIndex"));
    assertEquals(ui.anchorX(10, 0, 2), num(t, "ballX"));
    Device.press(c, RSK);
    assertEquals(1, num(t, "state"));
  }

  // Choosing a mission reaches the game scene on it without an exception.
  @Test
  public void choosingMissionStartsGame() throws Exception {
    title();
    c.setSlot(1);
    choose(0);
    Device.press(c, LSK);
    // The cap of 20 frames stops a switch that never happens; the three frames after it run the
    // game scene.
    for (int i = 0; i < 20 && !(Device.scene(c) instanceof GameplayScene); i++) {
      Device.frame(c);
    }
    assertTrue(Device.scene(c) instanceof GameplayScene);
    assertEquals(1, c.unlockedMap);
    Device.frames(c, 3);
  }

  // Exit asks first: no returns to the menu; yes (from the soft key or the Exit item) saves and stops.
  @Test
  public void exitConfirm() throws Exception {
    TitleScene t = title();
    // On the title menu, RSK opens the exit prompt; a second RSK answers no.
    Device.press(c, RSK);
    assertEquals(6, num(t, "state"));
    Device.press(c, RSK);
    assertEquals(1, num(t, "state"));
    assertTrue((Boolean) get(c, "g_gameRunning"));
    // UP from the first item wraps to Exit, the last item.
    Device.press(c, UP);
    Device.press(c, LSK);
    assertEquals(6, num(t, "state"));
    // This change is made only in memory; the restart below shows that exiting saved it.
    c.subtitlesEnabled = false;
    Device.press(c, LSK);
    assertFalse((Boolean) get(c, "g_gameRunning"));
    assertFalse(Device.start().subtitlesEnabled);
  }

  // Stopping waits for a scene that is not ready yet, polling until it is.
  @Test
  public void waitForStopWaitsUntilTheSceneIsReady() throws Exception {
    final TitleScene t = title();
    t.active = false;
    new Thread() {
      public void run() {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        // The flag is set under the canvas monitor after 100 ms; waitForStop must return only
        // after that.
        synchronized (c) {
          t.active = true;
        }
      }
    }.start();
    c.waitForStop();
    assertTrue(t.active);
    assertFalse((Boolean) get(c, "g_gameRunning"));
  }

  // The direct exit item, offered as the MIDlet allows exiting, stops at once.
  @Test
  public void directExitItem() throws Exception {
    TitleScene t = title();
    // choose(4) depends on the exit item being at index 4.
    assertEquals(32, ((short[]) get(t, "menuItems"))[4]);
    choose(4);
    assertFalse((Boolean) get(c, "g_gameRunning"));
  }

  // Wrap: '\177' forces a break, '\n' (space) breaks and is cut, '\026' ('-') breaks and stays,
  // a word wider than the line is split; layoutText/appendText keep lineCount.
  @Test
  public void wrapTextRules() throws Exception {
    c = Device.start();
    BitmapFont f = c.getFont(1);
    byte[] aaaa = c.encodeText("AAAA");
    int w = f.byteStringWidth(aaaa, 0, 4);
    // '|' encodes to the forced break. Width 1000 is wide enough that nothing else breaks.
    byte[] t = c.encodeText("AB|CD");
    assertEquals(2, c.wrapText(t, 0, t.length, f, 1000, 0));
    assertArrayEquals(c.encodeText("AB"), line(0));
    assertArrayEquals(c.encodeText("CD"), line(1));
    t = c.encodeText("AAAA BBBB");
    // Width w holds exactly "AAAA", so the space is where the break falls, and the space is
    // dropped.
    assertEquals(2, c.wrapText(t, 0, t.length, f, w, 0));
    assertArrayEquals(aaaa, line(0));
    assertArrayEquals(c.encodeText("BBBB"), line(1));
    t = c.encodeText("AAAA-BBBB");
    // The width adds the glyph width of '-' (t[4]), so "AAAA-" fits on one line and the hyphen
    // stays.
    assertEquals(2, c.wrapText(t, 0, t.length, f, w + f.getGlyphWidth(t[4]), 0));
    assertArrayEquals(c.encodeText("AAAA-"), line(0));
    assertArrayEquals(c.encodeText("BBBB"), line(1));
    t = c.encodeText("AAAAAAAA");
    // Eight A's in the width of four force a split inside the word.
    assertEquals(2, c.wrapText(t, 0, t.length, f, w, 0));
    assertTrue(line(0).length > 0 && line(1).length > 0);
    assertEquals("split, nothing lost", 8, line(0).length + line(1).length);
    int n = c.layoutText(46, f, 166);
    assertEquals(n, c.lineCount);
    assertTrue(c.appendText(48, f, 166) > n);
  }

  // Pages: setMenuState(4..7) counts ceil(lines / lines per page) pages; paging clamps at both ends.
  @Test
  public void pagingRules() throws Exception {
    c = Device.start();
    for (int s = 4; s <= 7; s++) {
      c.setMenuState(s);
      int pages = num(c, "creditsPageCount");
      int per = num(c, "creditsLinesPerPage");
      assertTrue(per > 0);
      // This means pages = ceil(lines / per), with at least one page. For example, 10 lines at 4
      // per page give 3 pages, since 8 < 10 <= 12.
      assertTrue((pages - 1) * per < Math.max(1, c.lineCount) && c.lineCount <= pages * per);
    }
    c.setMenuState(4);
    // 0x8010 holds the LEFT bit 16; on page 0 it does not move.
    c.handleInput(0x8010, 0);
    assertEquals(0, num(c, "creditsCurrentPage"));
    int pages = num(c, "creditsPageCount");
    for (int i = 0; i <= pages; i++) {
      // 0x10040 holds the RIGHT bit 64. One press more than the page count checks the clamp at the
      // last page.
      c.handleInput(0x10040, 0);
    }
    assertEquals(pages - 1, num(c, "creditsCurrentPage"));
  }

  // Record stores: settings and progress round-trip; a stored version other than 7 resets them.
  @Test
  public void recordStoreRoundTripAndVersion() throws Exception {
    fresh();
    c.subtitlesEnabled = false;
    GameCanvas.localeIndex = 3;
    c.setSlot(4);
    c.foeCounts[4] = 5;
    assertTrue(c.saveSettings());
    c.resetOptions();
    c.resetStats();
    c.loadSettings();
    assertFalse(c.subtitlesEnabled);
    assertEquals(3, GameCanvas.localeIndex);
    assertEquals(4, c.unlockedLevel);
    assertEquals(4, c.lastPlayedLevel);
    assertEquals(5, c.foeCounts[4]);
    // Only the version is wrong here; the 100 zero bytes behind it give loadSettings a full-length
    // record.
    store("gamedata", 6);
    c.loadSettings();
    assertEquals("old progress is dropped", 0, c.unlockedLevel);
    assertEquals(-1, c.foeCounts[4]);
    store("gamesett", 6);
    c.loadSettings();
    assertTrue("old settings are reset", c.subtitlesEnabled);
    assertEquals(-1, GameCanvas.localeIndex);
    RecordStore rs = RecordStore.openRecordStore("gamesett", false);
    // writeInt is big-endian, so version 7 is stored as 0, 0, 0, 7 and byte 3 holds it.
    assertEquals("and rewritten", 7, rs.getRecord(1)[3]);
    rs.closeRecordStore();
  }

  /** Overwrites record 1 of a store with a record of version v. */
  private static void store(String name, int v) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(v);
    out.write(new byte[100]);
    RecordStore rs = RecordStore.openRecordStore(name, true);
    rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
    rs.closeRecordStore();
  }

  // Menus wrap up and down modulo their entry count; setMenuState(1) cuts the last two entries.
  @Test
  public void menuWrapAround() throws Exception {
    c = Device.start();
    c.setMenuState(0);
    // 0x2004 holds the UP bit 4, and 0x4100 holds the DOWN bit 256. Six entries take UP from 0 to
    // 5, and four take it to 3.
    c.handleInput(0x2004, 0);
    assertEquals(5, num(c, "g_menuSelection"));
    c.handleInput(0x4100, 0);
    assertEquals(0, num(c, "g_menuSelection"));
    c.setMenuState(1);
    c.handleInput(0x2004, 0);
    assertEquals(3, num(c, "g_menuSelection"));
    c.handleInput(0x4100, 0);
    assertEquals(0, num(c, "g_menuSelection"));
  }

  // Keys: device codes map to one bit each while held; the left soft key runs g_softKeyRight's
  // command and the right one g_softKeyLeft's, until released.
  @Test
  public void keyMapping() throws Exception {
    c = Device.start();
    c.setScene(3);
    int[] codes = {-6, -7, -8, 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    // The bits are 1 << 17 to 1 << 19 for the soft keys and back, 1 << 10 and 1 << 11 for '#' and
    // '*', and 1 << 0 to 1 << 9 for digits 0 to 9.
    int[] bits = {131072, 262144, 524288, 1024, 2048, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    for (int i = 0; i < codes.length; i++) {
      c.keyPressed(codes[i]);
      // Key state reaches g_keys only through a frame.
      Device.frame(c);
      assertEquals(bits[i], num(c, "g_keys"));
      c.keyReleased(codes[i]);
      Device.frame(c);
      assertEquals(0, num(c, "g_keys"));
    }
    c.setSoftKeys(5, 8);
    // The soft keys are crossed: LSK yields the second argument, 8, and RSK yields the first, 5.
    c.keyPressed(LSK);
    Device.frame(c);
    assertEquals(8, num(c, "g_softKeyCommand"));
    c.keyReleased(LSK);
    Device.frame(c);
    assertEquals(0, num(c, "g_softKeyCommand"));
    c.keyPressed(RSK);
    Device.frame(c);
    assertEquals(5, num(c, "g_softKeyCommand"));
  }
}

package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import game.MOHApp;

/**
 * Boots the emulator's default device in-process with no display, record stores in memory, and
 * the game's jad as the application properties; then builds the MIDlet and its GameCanvas as
 * MOHApp.startApp does, without the frame timer, so that a test drives the frames itself.
 */
final class Device {
  /**
   * Booted once per JVM and shared by every start(); each call still builds a new MIDlet and
   * canvas.
   */
  private static Common emulator;

  static GameCanvas start() {
    if (emulator == null) {
      EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
          return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
          return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
          return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
          return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
          // A name without a leading slash resolves relative to this class's package.
          return Device.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
          // Platform requests are refused, so nothing is opened outside the process.
          return false;
        }
      };
      emulator = new Common(context);
      // In-memory record stores keep runs from seeing each other's saves; the jad path is relative
      // to the working directory.
      List args = new ArrayList();
      args.add("--rms");
      args.add("memory");
      args.add("--propertiesjad");
      args.add("src/main/jad/moh.jad");
      emulator.initParams(args, new DeviceEntry("Default device", null,
          "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      // The bridge must point at the emulator before any MIDlet is constructed.
      MIDletBridge.setMicroEmulator(emulator);
      // The emulator reads the jad only when it launches the MIDlet itself: read it as it does.
      try {
        // These are private members of Common, reached by name; loadJadProperties is static, hence
        // invoke(null, ...).
        java.lang.reflect.Method load = Common.class.getDeclaredMethod("loadJadProperties", String.class);
        load.setAccessible(true);
        java.lang.reflect.Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        java.lang.reflect.Field url = Common.class.getDeclaredField("propertiesJad");
        url.setAccessible(true);
        jad.set(emulator, load.invoke(null, url.get(emulator)));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    // Each start gets a new context on this thread, set before MOHApp is constructed.
    MIDletBridge.setThreadMIDletContext(new MIDletContext());
    MOHApp app = new MOHApp();
    MIDletBridge.setCurrentMIDlet(app);
    // Replaces the canvas singleton, so every start() begins from a new game state.
    GameCanvas.createInstance(app);
    GameCanvas canvas = GameCanvas.getInstance();
    canvas.setFullScreenMode(true);
    // A seeded generator, so that every run of a test plays the same game.
    try {
      // Swapped in after construction, so only draws made from here on follow seed 1.
      java.lang.reflect.Field rng = GameCanvas.class.getDeclaredField("g_rng");
      rng.setAccessible(true);
      rng.set(canvas, new java.util.Random(1));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return canvas;
  }

  /**
   * Runs one frame as the frame timer does, 100 ms after the last one (the longest step tick
   * takes): tick, then paint into an off-screen image.
   */
  static void frame(GameCanvas canvas) throws Exception {
    java.lang.reflect.Field last = GameCanvas.class.getDeclaredField("g_lastTickTime");
    last.setAccessible(true);
    // Setting the stamp 100 ms back makes tick see a 100 ms step whatever the wall time between
    // test frames.
    last.setInt(canvas, (int) System.currentTimeMillis() - 100);
    java.lang.reflect.Method tick = GameCanvas.class.getDeclaredMethod("tick");
    tick.setAccessible(true);
    tick.invoke(canvas);
    // The image is discarded; painting only runs the draw code as a real frame would.
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    Graphics g = image.getGraphics();
    canvas.paint(g);
  }

  /** The canvas's current scene. */
  static Screen scene(GameCanvas canvas) throws Exception {
    java.lang.reflect.Field current = GameCanvas.class.getDeclaredField("g_currentState");
    current.setAccessible(true);
    return (Screen) current.get(canvas);
  }

  /** Starts mission m as mission select does, and returns its scene after the first frame. */
  static GameplayScene mission(GameCanvas canvas, int m) throws Exception {
    // Slots count from 0: mission(canvas, 0) starts mission 1. The pending scene is taken up by
    // the next tick.
    canvas.setSlot(m);
    canvas.g_pendingScene = 1;
    frame(canvas);
    // The cast fails if that frame did not switch to the gameplay scene.
    return (GameplayScene) scene(canvas);
  }

  /** Runs n frames. */
  static void frames(GameCanvas canvas, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      frame(canvas);
    }
  }

  /** Presses and releases a key (a MIDP key code) over one frame, as the device sends it. */
  static void press(GameCanvas canvas, int keyCode) throws Exception {
    // Release comes a frame later so tick sees the key held for exactly one frame.
    canvas.keyPressed(keyCode);
    frame(canvas);
    canvas.keyReleased(keyCode);
    frame(canvas);
  }
}

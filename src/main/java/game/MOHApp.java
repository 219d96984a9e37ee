package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: creates the game canvas once, shows it full screen and starts its frame timer.
 */
public class MOHApp extends MIDlet {
  public static MOHApp instance;

  /** Whether the title menu offers its own exit item. */
  public boolean exitAllowed = true;

  private boolean started;

  public MOHApp() {
    instance = this;
  }

  protected void startApp() {
    // startApp is called again after pauseApp, so only the first call creates and shows the
    // canvas; later calls resume the game and restart its timer.
    if (!this.started) {
      this.started = true;
      GameCanvas.createInstance(this);
      GameCanvas canvas = GameCanvas.getInstance();
      // The game draws its own soft-key labels.
      canvas.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startFrameTimer();
    } else {
      GameCanvas.getInstance().resumeGame();
      GameCanvas.getInstance().startFrameTimer();
    }
  }

  protected void pauseApp() {
    // The game is paused here, and startApp later resumes it.
    GameCanvas.getInstance().pauseForHide();
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  /** Saves and stops the game; its frame timer then destroys the application. */
  public void exit() {
    GameCanvas.getInstance().quit();
  }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
  @Test
  public void startsOnTheLoadingScreen() throws Exception {
    GameCanvas canvas = Device.start();
    for (int i = 0; i < 5; i++) {
      Device.frame(canvas);
    }
    assertEquals(176, canvas.getWidth());
  }
}

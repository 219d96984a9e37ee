package unnamed;

import static org.junit.Assert.*;

import com.mascotcapsule.micro3d.v3.AffineTrans;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {
  private static void assertNear(int expected, int actual, int tolerance) {
    assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
  }

  // Matrix: translate then rotate, int and float forms alike, into the renderer's AffineTrans;
  // FixedMath's sine is odd and zero at 0, its cosine one at 0.
  @Test
  public void matrixTranslateThenRotateGivesTheRendererItsTransform() {
    // FixedMath takes radians in 16.16: -102943 is about -π/2 × 65536, whose sine is -1.
    assertNear(0, FixedMath.sin(0), 16);
    assertNear(-65536, FixedMath.sin(-102943), 16);
    assertNear(65536, FixedMath.cos(0), 16);
    Matrix a = new Matrix();
    a.translate(2 << 16, 0, 3 << 16);
    // Matrix.rotate takes degrees in 16.16 and an axis in 16.16.
    a.rotate(90 << 16, 0, 65536, 0);
    AffineTrans t = new AffineTrans();
    a.toAffineTrans(t);
    // Rotating about Y turns +Z to +X and +X to -Z; the move is not turned.
    assertNear(4096, t.m02, 64);
    assertNear(0, t.m22, 64);
    assertNear(-4096, t.m20, 64);
    assertNear(0, t.m00, 64);
    // In AffineTrans, 1.0 is 4096, and the move 2 << 16 arrives as 128, divided by 1024.
    assertEquals(4096, t.m11);
    assertEquals(128, t.m03);
    assertEquals(0, t.m13);
    assertEquals(192, t.m23);

    Matrix b = new Matrix();
    b.translate(2.0F, 0.0F, 3.0F);
    b.rotate(90.0F, 0.0F, 1.0F, 0.0F);
    // The 12 entries are a 3×4 matrix. The float forms must agree with the int forms to within 64.
    for (int i = 0; i < 12; i++) {
      assertNear(a.m[i], b.m[i], 64);
    }
  }

  // Renderer: a figure straight ahead of the camera is drawn at the centre of a clip taller than
  // it is wide.
  @Test
  public void figureAheadIsDrawnAtTheClipCentre() {
    Device.start();
    ModelData models = new ModelData();
    models.load(41, 42);
    // A new mutable image is white, so a non-white pixel at the clip centre (88, 110) means the
    // figure was drawn there.
    Image image = Image.createImage(176, 220);
    Renderer renderer = Renderer.getInstance();
    renderer.bindCanvas(image.getGraphics());
    renderer.setClip(0, 0, 176, 220);
    RotationNode camera = new RotationNode();
    camera.setAngle(60.0F, 0.0F, 0.0F, 0.0F);
    renderer.setCamera(camera, new Matrix());
    Matrix ahead = new Matrix();
    ahead.translate(0, 0, 20 << 16);
    renderer.drawNode(models.getFigure(0), ahead);
    renderer.release();
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, 88, 110, 1, 1);
    assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xFFFFFF) != 0xFFFFFF);
  }

  // FrameCursor: a looping sequence played backwards shows each frame down to frame 0, then wraps
  // to the last.
  @Test
  public void frameCursorLoopsBackwardsThroughFrameZero() {
    Lookup table = Device.start().g_resourceTable;
    FrameCursor cursor = new FrameCursor(table);
    cursor.reverse = true;
    // Played in reverse, the sequence starts on its last frame.
    cursor.setSequence(43, true, true);
    int last = table.frameCount(43) - 1;
    assertEquals(last, cursor.frame);
    for (int f = last; f >= 0; f--) {
      // Ticking 1 ms past a frame's duration moves the cursor exactly one frame.
      cursor.tick(table.durationOf(43, f) + 1);
      assertEquals(f > 0 ? f - 1 : last, cursor.frame);
    }
  }

  // Shape on the shipped table: family tests over parents, hasBit/hitsWith fields, partIds.
  @Test
  public void shapesOfTheShippedTableAnswerFamilyAndBitTests() {
    Device.start();
    ModelData models = new ModelData();
    models.load(41, 42);
    assertEquals(88, models.parts.length);

    Shape unit = models.getPart(56);
    assertEquals(56, unit.kind);
    assertTrue(unit.isKindOf(56));
    // isKindOf holds for a shape's own kind and its ancestors (56, 55, 4) and not for a
    // descendant: part 4 is not a kind of 55.
    assertTrue(unit.isKindOf(55));
    assertTrue(unit.isKindOf(4));
    assertFalse(unit.isKindOf(3));
    assertFalse(models.getPart(4).isKindOf(55));
    assertFalse(models.getPart(0).isKindOf(4));
    assertTrue(models.getPart(64).isKindOf(61));

    Shape objective = models.getPart(13);
    assertTrue(objective.hasBit(8));
    assertFalse(objective.hasBit(16));
    assertTrue(objective.hitsWith(16));
    assertFalse(models.getPart(14).hitsWith(16));

    assertArrayEquals(new int[] {0, 1}, models.getPart(0).partIds);
    assertArrayEquals(new int[] {40, 42, 43}, models.getPart(15).partIds);
  }

  // Motion from the shipped resource 0: a clip plays, goes on unreset, ends, and loops.
  @Test
  public void motionClipPlaysLoopsAndEnds() {
    GameCanvas canvas = Device.start();
    AnimationSet set = new AnimationSet();
    assertTrue(set.loadAnims(canvas.g_resourceLoader, 0));
    Motion m = set.getMotion(0);

    m.play(14, true, false);
    assertEquals(11800, m.frame);
    // Motion.frame counts ms from the resource's start. Clip 14 starts at 11800, and getFrame
    // counts frames from the clip's start.
    m.advance(600);
    assertEquals(12400, m.frame);
    assertEquals(600 / Motion.FRAME_MS, m.getFrame());
    m.play(14, false, false);
    assertEquals(12400, m.frame);
    assertTrue(m.isPlaying());

    // Clip 14 lasts 1600 ms, so a non-looping play stops at 13400 instead of running past it.
    m.advance(2000);
    assertEquals(11800 + 1600, m.frame);
    assertFalse(m.isPlaying());
    assertTrue(m.isAtEnd());

    m.play(1, true, true);
    // Clip 1 starts at 800 and lasts 400 ms, so 500 ms of looping wraps to 100.
    m.advance(500);
    assertEquals(800 + 100, m.frame);
    assertTrue(m.isPlaying());
    assertFalse(m.isAtEnd());
  }

  // ModelLoader/ModelData: the shipped container and table give 96 figures and 88 shapes.
  @Test
  public void shippedModelFilesLoadIntoFiguresAndShapes() throws Exception {
    Device.start();
    assertEquals(96, ModelLoader.load(ResourceLoader.getResourcePath(42)).length);
    ModelData models = new ModelData();
    models.load(41, 42);
    assertEquals(96, models.figures.length);
    assertEquals(88, models.parts.length);
    assertNotNull(models.getFrame(0).node.texture);
    // An index past the 96 figures gives null.
    assertNull(models.getFigure(96));
  }

  // Job: the scene draws a unit's figures, and the camera projects the unit on the screen and
  // follows it when it moves.
  @Test
  public void sceneDrawsFiguresWhereTheCameraSeesThem() throws Exception {
    GameCanvas canvas = Device.start();
    GameplayScene scene = Device.mission(canvas, 0);
    Device.frames(canvas, 3);
    PursuitUnit unit = (PursuitUnit) scene.units.elementAt(0);
    PropsTest.CountingPart counting = new PropsTest.CountingPart();
    for (int i = 0; i < unit.shape.partIds.length; i++) {
      scene.models.figures[unit.shape.partIds[i]] = counting;
    }
    Device.frame(canvas);
    assertTrue(counting.draws > 0);
    int[] at = new int[2];
    scene.projectPoint(at, new int[] {unit.posX, unit.posY, unit.posZ});
    assertTrue(at[0] > 0 && at[0] < canvas.getWidth() && at[1] > 0 && at[1] < canvas.getHeight());

    // The projection is taken again without a new frame, so it follows the unit's position
    // directly.
    unit.setPosition(unit.posX - (4 << 16), unit.posY, unit.posZ);
    int[] moved = new int[2];
    scene.projectPoint(moved, new int[] {unit.posX, unit.posY, unit.posZ});
    assertTrue(moved[0] != at[0]);
  }
}

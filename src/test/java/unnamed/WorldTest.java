package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import com.mascotcapsule.micro3d.v3.AffineTrans;

import org.junit.Test;

public class WorldTest {
  /** Colour of a textured figure's marker as the Micro3D stand-in draws it. */
  private static final int FIGURE = 0xC0A060;

  /** Paints the current scene into an image and returns its pixels (RGB). */
  private static int[] paint(GameCanvas canvas) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    Image image = Image.createImage(w, h);
    canvas.paint(image.getGraphics());
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] &= 0xFFFFFF;
    }
    return rgb;
  }

  /** A private or package-private field of the stand-in or of a node. */
  private static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  private static void assertNear(int expected, int actual, int tolerance) {
    assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
  }

  // Matrix: translate then rotate, int and float forms alike, into the renderer's AffineTrans.
  @Test
  public void matrixTranslateThenRotateGivesTheRendererItsTransform() {
    Matrix a = new Matrix();
    a.translate(2 << 16, 0, 3 << 16);
    a.rotate(90 << 16, 0, 65536, 0);
    AffineTrans t = new AffineTrans();
    a.toAffineTrans(t);
    // Rotating about Y turns +Z to +X and +X to -Z; the move is not turned.
    assertNear(4096, t.m02, 64);
    assertNear(0, t.m22, 64);
    assertNear(-4096, t.m20, 64);
    assertNear(0, t.m00, 64);
    assertEquals(4096, t.m11);
    assertEquals(128, t.m03);
    assertEquals(0, t.m13);
    assertEquals(192, t.m23);

    Matrix b = new Matrix();
    b.translate(2.0F, 0.0F, 3.0F);
    b.rotate(90.0F, 0.0F, 1.0F, 0.0F);
    for (int i = 0; i < 12; i++) {
      assertNear(a.m[i], b.m[i], 64);
    }
  }

  // Matrix: operations post-multiply; ParticleSystem's scale(15, 15, 15) scales by 15.
  @Test
  public void matrixPostMultipliesAndScalesByWholeFactors() {
    Matrix r = new Matrix();
    r.rotate(90 << 16, 0, 65536, 0);
    Matrix t = new Matrix();
    t.translate(0, 0, 1 << 16);

    Matrix rt = new Matrix();
    rt.set(r);
    rt.multiply(t);
    assertNear(65536, rt.m[3], 64);
    assertNear(0, rt.m[11], 64);

    Matrix tr = new Matrix();
    tr.set(t);
    tr.multiply(r);
    assertEquals(0, tr.m[3]);
    assertEquals(65536, tr.m[11]);

    Matrix s = new Matrix();
    s.translate(1 << 16, 0, 0);
    s.scale(15, 15, 15);
    AffineTrans a = new AffineTrans();
    s.toAffineTrans(a);
    assertEquals(15 * 4096, a.m00);
    assertEquals(15 * 4096, a.m22);
    assertEquals(64, a.m03);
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
    assertTrue(unit.hasFlag(56));
    assertTrue(unit.hasFlag(55));
    assertTrue(unit.hasFlag(4));
    assertFalse(unit.hasFlag(3));
    assertFalse(models.getPart(4).hasFlag(55));
    assertFalse(models.getPart(0).hasFlag(4));
    assertTrue(models.getPart(64).hasFlag(61));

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
    m.advance(600);
    assertEquals(12400, m.frame);
    assertEquals(600 / Motion.FRAME_MS, m.getFrame());
    m.play(14, false, false);
    assertEquals(12400, m.frame);
    assertTrue(m.isPlaying());

    m.advance(2000);
    assertEquals(11800 + 1600, m.frame);
    assertFalse(m.isPlaying());
    assertTrue(m.isAtEnd());

    m.play(1, true, true);
    m.advance(500);
    assertEquals(800 + 100, m.frame);
    assertTrue(m.isPlaying());
    assertFalse(m.isAtEnd());
  }

  // ModelLoader/ModelData: the shipped container and table give 96 figures and 88 shapes.
  @Test
  public void shippedModelFilesLoadIntoFiguresAndShapes() throws Exception {
    Device.start();
    Object3D[] nodes = ModelLoader.load(ResourceLoader.getResourcePath(42));
    assertEquals(96, nodes.length);
    for (int i = 0; i < nodes.length; i++) {
      Object figure = field(nodes[i], "figure");
      assertEquals("FIG:" + i, new String((byte[]) field(figure, "data")));
      assertNotNull(field(nodes[i], "actionTable"));
    }

    ModelData models = new ModelData();
    models.load(41, 42);
    assertEquals(96, models.figures.length);
    assertNotNull(models.getFrame(0).node.texture);
    assertNull(models.getFigure(96));
  }

  // Job: the scene draws a unit's figure where the camera projects it, and follows it.
  @Test
  public void sceneDrawsFiguresWhereTheCameraSeesThem() throws Exception {
    GameCanvas canvas = Device.start();
    GameplayScene scene = Device.mission(canvas, 0);
    Device.frames(canvas, 3);
    int w = canvas.getWidth();
    PursuitUnit unit = (PursuitUnit) scene.pursuers.elementAt(0);
    int[] at = new int[2];
    scene.projectPoint(at, new int[] {unit.posX, unit.posY, unit.posZ});
    assertTrue(at[0] > 0 && at[0] < w && at[1] > 0 && at[1] < canvas.getHeight());
    assertEquals(FIGURE, paint(canvas)[at[1] * w + at[0]]);

    unit.setPosition(unit.posX - (4 << 16), unit.posY, unit.posZ);
    int[] moved = new int[2];
    scene.projectPoint(moved, new int[] {unit.posX, unit.posY, unit.posZ});
    int[] rgb = paint(canvas);
    assertEquals(FIGURE, rgb[moved[1] * w + moved[0]]);
    assertTrue(rgb[at[1] * w + at[0]] != FIGURE);
  }

  // Job: an animated figure is posed from its Motion, and the pose changes as it advances.
  @Test
  public void animatedFigurePostureFollowsItsMotion() throws Exception {
    GameCanvas canvas = Device.start();
    GameplayScene scene = Device.mission(canvas, 0);
    Object figure = field(scene.models.getFigure(scene.player.shape.partIds[1]), "figure");
    int[] postures = new int[2];
    for (int i = 0; i < 2; i++) {
      Device.frame(canvas);
      // Action time in 16.16 frames: ms * 65536 / 40.
      assertEquals((int) (((long) scene.player.bodyAnim.frame << 13) / 5), ((Integer) field(figure, "frame")).intValue());
      postures[i] = ((Integer) field(figure, "frame")).intValue();
    }
    assertTrue(postures[0] != postures[1]);
    assertNotNull(field(figure, "action"));
  }
}

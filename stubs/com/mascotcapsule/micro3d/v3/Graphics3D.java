/*
 * STAND-IN for the phone's MascotCapsule Micro3D v3 renderer, which no package registry serves.
 * It holds only the members the game calls and does no real 3D rendering.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * Draws each figure (and each point sprite) as a small marker where its origin projects through
 * the layout's view transform and perspective (the view looks along +Z, +Y up, 64 units to a
 * world unit), so that the 3D world can be seen.
 */
public class Graphics3D {
    /** Command for renderPrimitives: one point sprite per vertex. */
    public static final int PRIMITVE_POINT_SPRITES = 0x05000000;

    private Graphics target;

    public final void bind(Graphics g) {
        this.target = g;
    }

    public final void release(Graphics g) {
        this.target = null;
    }

    /**
     * Does nothing in this stub, since markers are drawn at once; the library draws its rendered
     * frame to the bound target on flush.
     */
    public final void flush() {
    }

    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        AffineTrans a = layout.affine;
        mark(a.m03, a.m13, a.m23, x, y, layout, figure.texture != null ? 0xC0A060 : 0x40C040);
    }

    /** Draws a marker where each vertex (in the layout's model space) projects; the rest is kept. */
    public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords, int[] colors) {
        AffineTrans a = layout.affine;
        for (int i = 0; i < numPrimitives; i++) {
            int vx = vertexCoords[i * 3], vy = vertexCoords[i * 3 + 1], vz = vertexCoords[i * 3 + 2];
            mark((a.m00 * vx + a.m01 * vy + a.m02 * vz) / 4096 + a.m03,
                    (a.m10 * vx + a.m11 * vy + a.m12 * vz) / 4096 + a.m13,
                    (a.m20 * vx + a.m21 * vy + a.m22 * vz) / 4096 + a.m23, x, y, layout, 0xE07030);
        }
    }

    /** A marker at view-space (vx, vy, vz), skipped outside near..far. */
    private void mark(int vx, int vy, int vz, int x, int y, FigureLayout layout, int color) {
        if (target == null || vz < layout.near || vz > layout.far) {
            return;
        }
        // Focal length from the field of view: half the screen width over tan(angle / 2).
        double half = Math.PI * layout.angle / 4096.0;
        double focal = layout.centerX / Math.max(0.01, Math.tan(half));
        int sx = layout.centerX + x + (int) (vx * focal / vz);
        int sy = layout.centerY + y - (int) (vy * focal / vz);
        int size = Math.max(2, (int) (4 * focal / vz * 64));
        size = Math.min(size, 12);
        target.setColor(color);
        target.fillRect(sx - size / 2, sy - size / 2, size, size);
        target.setColor(0);
        target.drawRect(sx - size / 2, sy - size / 2, size, size);
    }
}

/*
 * STAND-IN for the phone's MascotCapsule Micro3D v3 renderer, which no package registry serves.
 * It holds only the members the game calls and does no real 3D rendering.
 */
package com.mascotcapsule.micro3d.v3;

/** The placement of the next figure: its view transform, the screen centre and the perspective. */
public class FigureLayout {
    AffineTrans affine = new AffineTrans();
    int centerX;
    int centerY;
    int near = 1;
    int far = 32767;
    int angle = 1024;

    public final void setAffineTrans(AffineTrans trans) {
        this.affine = trans;
    }

    public final void setCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    /** angle is the field of view in 4096ths of a full turn. */
    public final void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}

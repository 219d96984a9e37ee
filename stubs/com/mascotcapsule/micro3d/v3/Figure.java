/*
 * STAND-IN for the phone's MascotCapsule Micro3D v3 renderer, which no package registry serves.
 * It holds only the members the game calls and does no real 3D rendering.
 */
package com.mascotcapsule.micro3d.v3;

/** Keeps the figure data as an opaque blob, and the posture and texture last set. */
public class Figure {
    final byte[] data;
    ActionTable action;
    int actionIndex;
    int frame;
    Texture texture;

    public Figure(byte[] data) {
        this.data = data;
    }

    public final void setPosture(ActionTable action, int actionIndex, int frame) {
        this.action = action;
        this.actionIndex = actionIndex;
        this.frame = frame;
    }

    public final void setTexture(Texture texture) {
        this.texture = texture;
    }
}

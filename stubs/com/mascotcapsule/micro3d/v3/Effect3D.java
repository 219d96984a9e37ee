/*
 * STAND-IN for the phone's MascotCapsule Micro3D v3 renderer, which no package registry serves.
 * It holds only the members the game calls and does no real 3D rendering.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    boolean transparency;

    public final void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}

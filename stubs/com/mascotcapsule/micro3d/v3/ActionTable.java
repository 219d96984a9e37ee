/*
 * STAND-IN for the phone's MascotCapsule Micro3D v3 renderer, which no package registry serves.
 * It holds only the members the game calls and does no real 3D rendering.
 */
package com.mascotcapsule.micro3d.v3;

/** Keeps the action data it is given; the stand-in does not interpret it. */
public class ActionTable {
    final byte[] data;

    public ActionTable(byte[] data) {
        this.data = data;
    }
}

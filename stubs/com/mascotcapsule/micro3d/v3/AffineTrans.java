/*
 * STAND-IN for the phone's MascotCapsule Micro3D v3 renderer, which no package registry serves.
 * It holds only the members the game calls and does no real 3D rendering.
 */
package com.mascotcapsule.micro3d.v3;

/** A 3x4 affine matrix, 4096 = 1.0 in the rotation part; the last column is the translation. */
public class AffineTrans {
    public int m00 = 4096, m01, m02, m03;
    public int m10, m11 = 4096, m12, m13;
    public int m20, m21, m22 = 4096, m23;
}

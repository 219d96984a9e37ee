/*
 * STAND-IN for the phone's MascotCapsule Micro3D v3 renderer, which no package registry serves.
 * It holds only the members the game calls and does no real 3D rendering.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Keeps the texture data as an opaque blob. */
public class Texture {
    final byte[] data;
    final boolean forModel;

    public Texture(byte[] data, boolean forModel) {
        this.data = data;
        this.forModel = forModel;
    }

    /** Reads the named resource; throws IOException when it is missing. */
    public Texture(String name, boolean forModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        this.data = out.toByteArray();
        this.forModel = forModel;
    }
}

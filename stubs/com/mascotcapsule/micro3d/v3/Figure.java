/*
 * Stand-in for the phone maker's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry
 * serves: only the members the game calls, drawing nothing.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
    // Opens the figure's resource, as the phone does; a missing one throws IOException.
    public Figure(String path) throws IOException {
        // Only checks that the resource opens, while the real class parses the figure.
        open(path);
    }

    static void open(String path) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        in.close();
    }

    public final void setTexture(Texture texture) {
    }
}

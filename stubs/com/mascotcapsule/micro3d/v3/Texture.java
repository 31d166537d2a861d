/*
 * Stand-in for the phone maker's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry
 * serves: only the members the game calls, drawing nothing.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    // Opens the texture's resource, as the phone does; a missing one throws IOException.
    public Texture(String path, boolean forModel) throws IOException {
        // forModel is ignored and only the opening is checked, while the real class loads the
        // texture with it.
        Figure.open(path);
    }
}

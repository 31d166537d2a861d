/*
 * Stand-in for the phone maker's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry
 * serves: only the members the game calls, drawing nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public final void setTransparency(boolean enabled) {
    }

    public final void setLight(Light light) {
    }
}

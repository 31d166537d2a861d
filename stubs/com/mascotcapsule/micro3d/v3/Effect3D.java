/*
 * Stand-in for the phone maker's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry
 * serves: only the members the game calls, drawing nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private boolean transparency;
    private Light light;

    public final void setTransparency(boolean enabled) {
        transparency = enabled;
    }

    public final void setLight(Light light) {
        this.light = light;
    }
}

/*
 * Stand-in for the phone maker's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry
 * serves: only the members the game calls, drawing nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    public final void setAmbientIntensity(int value) {
    }

    public final void setParallelLightIntensity(int value) {
    }

    public final void setDirection(Vector3D direction) {
    }

    public final void setParallelLightDirection(Vector3D direction) {
    }
}

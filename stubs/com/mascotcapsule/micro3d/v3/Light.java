/*
 * Stand-in for the phone maker's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry
 * serves: only the members the game calls, drawing nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    private int ambient;
    private int intensity;
    private Vector3D direction = new Vector3D();

    public final void setAmbientIntensity(int value) {
        ambient = value;
    }

    public final void setParallelLightIntensity(int value) {
        intensity = value;
    }

    public final void setDirection(Vector3D v) {
        direction.set(v.x, v.y, v.z);
    }

    public final void setParallelLightDirection(Vector3D v) {
        setDirection(v);
    }
}

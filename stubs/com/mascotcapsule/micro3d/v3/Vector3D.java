/*
 * Stand-in for the phone maker's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry
 * serves: only the members the game calls, drawing nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // scales to length 4096, the renderer's unit
    public final void unit() {
        long len = (long) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (len != 0) {
            set((int) (x * 4096L / len), (int) (y * 4096L / len), (int) (z * 4096L / len));
        }
    }
}

/*
 * Stand-in for the phone maker's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry
 * serves: only the members the game calls, drawing nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public final void setAffineTrans(AffineTrans trans) {
    }

    public final void setPerspective(int near, int far, int angle) {
    }

    public final void setCenter(int x, int y) {
    }
}

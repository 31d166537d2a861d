package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race world: the stage's ground and objects, contact physics, the camera and painting.
 */
public final class Solver {
    public final void init() {
    }

    public final void setViewport(int x, int y, int width, int height) {
    }

    public final void loadStage(int stage) {
    }

    public final void restart() {
    }

    public final void update(boolean snap) {
    }

    public final void step() {
    }

    public final void paint(Graphics g) {
    }

    public final int[] getViewOffset() {
        return null;
    }

    public final int toProgress(int x) {
        return 0;
    }

    public final int getScrollPosition() {
        return 0;
    }

    public final int getMarker(int n) {
        return 0;
    }

    public final void refresh(boolean all) {
    }

    public final void clear() {
    }

    public final void fillBounds(int[] bounds) {
    }

    public final void paintPreview(Graphics g, int stage) {
    }

    public final void paintItem(Graphics g, int item) {
    }

    public final int groundHeight(int x) {
        return 0;
    }

    public final int collide(int[] point, int[] axis, int grip, int scale) {
        return 0;
    }

    public final int sweepSegment(Vector3 pos, Vector3 prev, Vector3 offset, int radius, int grip) {
        return 0;
    }

    public final void beginPlacement(GhostCar car) {
    }

    public final void endPlacement(GhostCar car) {
    }

    public final void onCrash(GhostCar car) {
    }

    public final void addBodies(byte[] flags, Vector3[] positions, Vector3[] velocities) {
    }
}

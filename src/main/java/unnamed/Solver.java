package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race world: the stage's ground and objects, contact physics, the camera and painting.
 * Positions are in the 1/1024 units of GhostCar; the tables give them in 1/32 units, the unit of
 * the 3D view too (SlotArray keeps its poses shifted right by 5).
 */
public final class Solver {
    private FigureRenderer renderer;
    private SlotArray slots;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private final int[] viewOffset = new int[2];
    // row of table 328
    private int layout;
    private int[] groundX;
    private int[] groundY;
    private int startX;
    private int finishX;
    private int markX;
    // table of the stage's figures: row of table 211, x, y, z
    private int placements;
    private int[] objectX;
    private int[] objectY;
    // row of table 334
    private int[] objectKind;
    // objects each unit has taken, one bit per row of the stage's list
    private final int[] taken = new int[2];
    // unit direction of the ground at the last clearance test
    private int tangentX;
    private int tangentY;
    // point and previous point after the last resolve
    private int outX;
    private int outY;
    private int outPrevX;
    private int outPrevY;
    private int cameraX;
    private int cameraY;
    // rest length of each rider segment of table 338, in 1/1024 units
    private int[] limbLengths;
    // points flagged since the last paint: x and y in 1/32 units
    private final int[] marks = new int[2 * 32];
    private int markCount;
    private boolean discard;
    private final Vector3 eye = new Vector3();
    private final Vector3 target = new Vector3();
    private final Vector3 place = new Vector3();

    public final void init() {
        renderer = new FigureRenderer();
        renderer.loadFigures();
        // The renderer takes the viewport stored by any setViewport call made before init.
        renderer.setViewport(viewX, viewY, viewWidth, viewHeight);
        slots = new SlotArray(2);
        slots.allocate(2);
        limbLengths = new int[8];
        Vector3 start = Vector3.scratchA;
        Vector3 end = Vector3.scratchB;
        for (int j = 0; j < 8; j++) {
            restPoint(start, ResourceManager.getPixel(338, j, 0));
            restPoint(end, ResourceManager.getPixel(338, j, 1));
            end.subtract(start);
            limbLengths[j] = end.length();
        }
    }

    // the rider point in a row of table 337, in its rest pose
    private static void restPoint(Vector3 v, int row) {
        int point = ResourceManager.getPixel(337, row, 0);
        v.set(ResourceManager.getPixel(322, point, 0) << 10, ResourceManager.getPixel(322, point, 1) << 10,
                ResourceManager.getPixel(337, row, 1) << 10);
    }

    public final void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        viewOffset[0] = x;
        // getViewOffset hands out this array itself, so holders see later changes.
        viewOffset[1] = y;
        if (renderer != null) {
            renderer.setViewport(x, y, width, height);
        }
    }

    public final void loadStage(int stage) {
        layout = ResourceManager.getPixel(332, stage, 2);
        int ground = ResourceManager.getPixel(328, layout, 0);
        int n = ResourceManager.getResourceHeight(ground);
        groundX = new int[n];
        groundY = new int[n];
        for (int i = 0; i < n; i++) {
            groundX[i] = ResourceManager.getPixel(ground, i, 0) << 5;
            groundY[i] = ResourceManager.getPixel(ground, i, 1) << 5;
        }
        startX = ResourceManager.getPixel(328, layout, 1) << 5;
        finishX = ResourceManager.getPixel(328, layout, 2) << 5;
        markX = ResourceManager.getPixel(328, layout, 3) << 5;
        GhostCar.minX = ResourceManager.getPixel(328, layout, 4) << 5;
        GhostCar.maxX = ResourceManager.getPixel(328, layout, 5) << 5;
        slots.setBounds(GhostCar.minX, GhostCar.maxX);
        placements = ResourceManager.getPixel(328, layout, 8);
        int list = ResourceManager.getPixel(332, stage, 4);
        // A negative list id means the stage has no objects.
        n = list < 0 ? 0 : ResourceManager.getResourceHeight(list);
        objectX = new int[n];
        objectY = new int[n];
        objectKind = new int[n];
        for (int i = 0; i < n; i++) {
            // the list names kinds by their id in column 2 of table 334
            objectKind[i] = ResourceManager.indexOfPixel(334, 2, ResourceManager.getPixel(list, i, 0));
            objectX[i] = ResourceManager.getPixel(list, i, 1) << 5;
            // The list gives each object's height above the ground at its x.
            objectY[i] = groundHeight(objectX[i]) + (ResourceManager.getPixel(list, i, 2) << 5);
        }
    }

    public final void restart() {
        taken[0] = 0;
        taken[1] = 0;
        markCount = 0;
    }

    /**
     * Moves the camera a quarter of the way to the primary unit, or onto it when snap is set; a
     * crashed unit is followed by its rider's body.
     */
    public final void update(boolean snap) {
        GhostCar car = TrackManager.getPrimaryUnit();
        int x = car.trackX;
        int y = car.trackY;
        if (!car.isDriving()) {
            // When crashed, the camera follows the rider's head instead of the bike.
            Vector3 body = slots.getHead(TrackManager.indexOfUnit(car));
            x = body.x;
            y = body.y;
        }
        if (snap) {
            cameraX = x;
            cameraY = y;
        } else {
            // The shift binds after the difference. It is an arithmetic shift, so it rounds toward
            // minus infinity in both directions.
            cameraX += x - cameraX >> 2;
            cameraY += y - cameraY >> 2;
        }
    }

    public final void step() {
        for (int i = 0, n = TrackManager.getUnitCount(); i < n; i++) {
            GhostCar car = TrackManager.getUnit(i);
            car.updateCountdown();
            car.step();
            if (car.isDriving()) {
                touchObjects(car, i);
            } else {
                slots.stepBodies(i);
            }
            // The slots are updated after the step, so the pose follows the new positions.
            slots.update(i);
        }
    }

    // An object is touched when its x lies within the unit's body; it stays taken until restart.
    private void touchObjects(GhostCar car, int unit) {
        // boundsAll holds left, top, right, bottom
        int left = car.boundsAll[0];
        int right = car.boundsAll[2];
        for (int k = 0; k < objectX.length; k++) {
            // The bit keeps each object from acting twice on the same unit until restart.
            if ((taken[unit] & 1 << k) == 0 && objectX[k] >= left && objectX[k] <= right) {
                taken[unit] |= 1 << k;
                TrackManager.applyCommand(car, ResourceManager.getPixel(334, objectKind[k], 4));
                TrackManager.onUnitTouched(car);
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(ResourceManager.getPixel(328, layout, 7));
        g.fillRect(viewX, viewY, viewWidth, viewHeight);
        // The eye stands 200 units in front of the units' plane, looking at the camera point.
        Scene scene = renderer.getScene();
        eye.set(cameraX >> 5, cameraY >> 5, 6400);
        target.set(cameraX >> 5, cameraY >> 5, 0);
        scene.placeCamera(eye, target);
        scene.updateCamera();
        // the light is set before render turns it into the view's space
        renderer.applyLighting(ResourceManager.getPixel(328, layout, 6));
        renderer.render(g);
        for (int i = 0, n = ResourceManager.getResourceHeight(placements); i < n; i++) {
            place.set(ResourceManager.getPixel(placements, i, 1), ResourceManager.getPixel(placements, i, 2),
                    ResourceManager.getPixel(placements, i, 3));
            drawFigure(ResourceManager.getPixel(placements, i, 0), Matrix3.identity, place);
        }
        // objects the player has not taken, as sprites of table 210 (334 column 6), three units up
        for (int k = 0; k < objectX.length; k++) {
            // Only the objects unit 0 has taken vanish from view.
            if ((taken[0] & 1 << k) == 0) {
                renderer.drawSprite(ResourceManager.getPixel(334, objectKind[k], 6), 128, objectX[k] >> 5, (objectY[k] >> 5) + 96, 0);
            }
        }
        int count = TrackManager.getUnitCount();
        for (int i = 0; i < count; i++) {
            GhostCar car = TrackManager.getUnit(i);
            // a ghost the settings hide is not drawn
            if (!car.shown) {
                continue;
            }
            // columns 2 and 3 of table 325: the figure rows of the bike and its wheels
            drawFigure(car.tuning[2], slots.getMatrix(i, false), slots.getPosition(i));
            drawFigure(car.tuning[3], slots.getWheelRotation(i), slots.getWheel(i, false));
            drawFigure(car.tuning[3], slots.getWheelRotation(i), slots.getWheel(i, true));
            int rider = ResourceManager.getPixel(336, car.getRider(), 2);
            for (int j = 0; j < 8; j++) {
                place.copyFrom(slots.getSegmentStart(i, j));
                place.shiftRight(5);
                drawFigure(rider + ResourceManager.getPixel(338, j, 2), slots.getSegmentFrame(i, j), place);
            }
            int depth = slots.getPosition(i).z;
            for (int k = 0; k < 10; k++) {
                if (car.flags[k] != 0) {
                    addMark(car.getPointX(k) >> 5, car.getPointY(k) >> 5, depth, car.flags[k]);
                    car.flags[k] = 0;
                }
            }
            if (!car.isDriving()) {
                slots.draw(this, i);
            }
        }
        renderer.present(g);
        // The 3D renderer may draw nothing, so the ground, objects and units are drawn plainly
        // as well.
        int bottom = viewY + viewHeight;
        int lastX = 0;
        int lastY = 0;
        for (int i = 0; i < groundX.length; i++) {
            int x = toScreenX(groundX[i]);
            int y = toScreenY(groundY[i]);
            if (i > 0) {
                g.setColor(0x8a6a3a);
                // Two triangles fill each segment down to the bottom of the view.
                g.fillTriangle(lastX, lastY, x, y, lastX, bottom);
                g.fillTriangle(lastX, bottom, x, y, x, bottom);
                g.setColor(0x2a7a2a);
                g.drawLine(lastX, lastY, x, y);
            }
            lastX = x;
            lastY = y;
        }
        // the stage's figures as posts, but for the ground strip drawn as primitives
        g.setColor(0xc0c0c0);
        for (int i = 0, n = ResourceManager.getResourceHeight(placements); i < n; i++) {
            if (ResourceManager.getResourceType(ResourceManager.getPixel(211, ResourceManager.getPixel(placements, i, 0), 2)) != 4) {
                int x = toScreenX(ResourceManager.getPixel(placements, i, 1) << 5);
                int y = toScreenY(ResourceManager.getPixel(placements, i, 2) << 5);
                g.fillRect(x - 1, y - 24, 3, 24);
            }
        }
        for (int k = 0; k < objectX.length; k++) {
            if ((taken[0] & 1 << k) == 0) {
                paintObject(g, objectKind[k], toScreenX(objectX[k]), toScreenY(objectY[k]));
            }
        }
        // Units are drawn from the last one back, so unit 0 ends up on top.
        for (int i = count - 1; i >= 0; i--) {
            if (TrackManager.getUnit(i).shown) {
                paintUnit(g, i, i == 0 ? 0x101010 : 0x909090);
            }
        }
        g.setColor(0xffff00);
        for (int k = 0; k < markCount; k += 2) {
            g.fillRect(toScreenX(marks[k] << 5) - 2, toScreenY(marks[k + 1] << 5) - 2, 5, 5);
        }
        // Marks last for one paint only.
        markCount = 0;
    }

    private int toScreenX(int x) {
        // One unit maps to one pixel (>> 10). The camera point sits a third of the way across the
        // view.
        return viewX + viewWidth / 3 + (x - cameraX >> 10);
    }

    private int toScreenY(int y) {
        // The camera point sits 3/5 of the way down the view, and y grows upward on screen.
        return viewY + viewHeight * 3 / 5 - (y - cameraY >> 10);
    }

    // Draws a row of table 211 as a figure or, when its resource is an int table, as primitives.
    private void drawFigure(int row, Matrix3 rot, Vector3 translation) {
        if (ResourceManager.getResourceType(ResourceManager.getPixel(211, row, 2)) == 4) {
            renderer.drawPrimitives(row, rot, translation);
        } else {
            renderer.drawFigure(row, rot, translation);
        }
    }

    private void addMark(int x, int y, int z, int sprite) {
        // the sprite is three units wide
        renderer.drawSprite(sprite, 96, x, y, z);
        // Beyond 32 marks the sprite is still drawn, but no plain square is kept.
        if (markCount < marks.length) {
            marks[markCount++] = x;
            marks[markCount++] = y;
        }
    }

    // the bike from its SlotArray pose, wheels five units round, and the rider as segments
    private void paintUnit(Graphics g, int i, int color) {
        g.setColor(color);
        Vector3 body = slots.getPosition(i);
        Matrix3 rotation = slots.getMatrix(i, false);
        int upX = rotation.axisY.x * 5;
        int upY = rotation.axisY.y * 5;
        int x = toScreenX(body.x << 5);
        int y = toScreenY(body.y << 5);
        for (int w = 0; w < 2; w++) {
            Vector3 wheel = slots.getWheel(i, w != 0);
            int wx = toScreenX((wheel.x << 5) + upX);
            int wy = toScreenY((wheel.y << 5) + upY);
            g.drawArc(wx - 5, wy - 5, 10, 10, 0, 360);
            g.drawLine(wx, wy, x, y);
        }
        for (int j = 0; j < 8; j++) {
            Vector3 start = slots.getSegmentStart(i, j);
            Vector3 axis = slots.getSegmentFrame(i, j).axisX;
            int sx = toScreenX(start.x);
            int sy = toScreenY(start.y);
            // Both the axis and the limb length are in 1/1024 units, so the product is shifted
            // back by 10.
            int ex = toScreenX(start.x + (axis.x * limbLengths[j] >> 10));
            int ey = toScreenY(start.y + (axis.y * limbLengths[j] >> 10));
            g.drawLine(sx, sy, ex, ey);
            // segment 1 ends at the head
            if (j == 1) {
                g.drawArc(ex - 3, ey - 3, 6, 6, 0, 360);
            }
        }
    }

    // an object kind of table 334: a pole for the target, a square in its colour otherwise
    private static void paintObject(Graphics g, int kind, int x, int y) {
        g.setColor(ResourceManager.getPixel(334, kind, 7));
        if (ResourceManager.getPixel(334, kind, 3) == 2) {
            g.fillRect(x - 1, y - 40, 3, 40);
            g.fillRect(x + 2, y - 40, 12, 8);
        } else {
            g.fillRect(x - 4, y - 8, 8, 8);
        }
    }

    public final int[] getViewOffset() {
        return viewOffset;
    }

    public final int toProgress(int x) {
        // Progress is 0 at the start line and 1024 at the finish. With start 0 and finish 10240, x
        // 5120 gives 512.
        return (int) (((long) x - startX << 10) / (finishX - startX));
    }

    public final int getScrollPosition() {
        return cameraX;
    }

    public final int getMarker(int n) {
        return n == 0 ? startX : markX;
    }

    // The view is drawn whole each frame; a refresh only puts the camera back on the unit.
    public final void refresh(boolean all) {
        update(true);
    }

    // drops what the last race left in the world: the objects taken and the hit marks
    public final void clear() {
        restart();
    }

    public final void fillBounds(int[] bounds) {
        bounds[0] = GhostCar.minX;
        bounds[1] = GhostCar.maxX;
    }

    /**
     * Draws the stage's ground from its left to its right end across the top quarter of the
     * current clip, above the stage list that the menus put at its bottom.
     */
    public final void paintPreview(Graphics g, int stage) {
        int ground = ResourceManager.getPixel(328, ResourceManager.getPixel(332, stage, 2), 0);
        int n = ResourceManager.getResourceHeight(ground);
        int from = ResourceManager.getPixel(ground, 0, 0);
        int to = ResourceManager.getPixel(ground, n - 1, 0);
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            int y = ResourceManager.getPixel(ground, i, 1);
            low = Math.min(low, y);
            high = Math.max(high, y);
        }
        int clipX = g.getClipX() + 4;
        int width = g.getClipWidth() - 9;
        int band = g.getClipHeight() >> 2;
        int base = g.getClipY() + 4 + band;
        g.setColor(0xffffff);
        int lastX = 0;
        int lastY = 0;
        for (int i = 0; i < n; i++) {
            int x = clipX + (ResourceManager.getPixel(ground, i, 0) - from) * width / (to - from);
            // Math.max keeps flat ground from dividing by zero. Such ground is drawn along the
            // bottom of the band.
            int y = base - (ResourceManager.getPixel(ground, i, 1) - low) * band / Math.max(1, high - low);
            if (i > 0) {
                g.drawLine(lastX, lastY, x, y);
            }
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Draws the object kind whose id (column 2 of table 334) menu 30 holds, standing on the middle
     * of the content area, above the text the menu puts at its bottom.
     */
    public final void paintItem(Graphics g, int item) {
        int kind = ResourceManager.indexOfPixel(334, 2, item);
        int x = GameMain.getScreenWidth() >> 1;
        // This is the middle of the content top and the message base; the shift binds after the
        // sum.
        int y = GameLifecycle.getContentTop() + GameMain.getMessageBaseY() >> 1;
        g.drawImage(ResourceManager.getImage(ResourceManager.getPixel(334, kind, 5)), x, y, Graphics.BOTTOM | Graphics.HCENTER);
        paintObject(g, kind, x, y);
    }

    public final int groundHeight(int x) {
        return heightOn(segmentAt(x), x);
    }

    // height at x of ground segment i
    private int heightOn(int i, int x) {
        // The product is done in long so a long segment times a large rise cannot overflow int.
        return groundY[i] + (int) ((long) (x - groundX[i]) * (groundY[i + 1] - groundY[i]) / (groundX[i + 1] - groundX[i]));
    }

    // the ground segment under x; the end segments carry on past the ends
    private int segmentAt(int x) {
        int i = 0;
        int last = groundX.length - 2;
        // last is length - 2, so i + 1 always names a ground point. The ground therefore needs at
        // least two points.
        while (i < last && x >= groundX[i + 1]) {
            i++;
        }
        return i;
    }

    // Distance of (x, y) above the ground along its normal, less the radius; leaves the ground's
    // unit direction in tangentX and tangentY.
    private int clearance(int x, int y, int radius) {
        int i = segmentAt(x);
        int dx = groundX[i + 1] - groundX[i];
        int dy = groundY[i + 1] - groundY[i];
        int length = GameMain.fixedLength(dx, dy);
        tangentX = (int) (((long) dx << 10) / length);
        tangentY = (int) (((long) dy << 10) / length);
        // Scaling the vertical gap by the tangent's x gives the distance along the normal. On a
        // 45-degree slope tangentX is about 724, so a point 1024 above the ground is 724 away.
        return (int) ((long) (y - heightOn(i, x)) * tangentX >> 10) - radius;
    }

    /**
     * Pushes a point depth out along the ground normal and sets its previous position so that it
     * keeps no speed into the ground and loses grip/scale of its speed along it.
     */
    private void resolve(int x, int y, int prevX, int prevY, int depth, int grip, int scale) {
        // The normal is the tangent turned a quarter to the left, which points up from ground
        // running left to right.
        int normalX = -tangentY;
        int normalY = tangentX;
        long vx = x - prevX;
        long vy = y - prevY;
        long along = vx * tangentX + vy * tangentY >> 10;
        long across = vx * normalX + vy * normalY >> 10;
        // Motion into the ground is dropped, and motion away from it is kept.
        if (across < 0) {
            across = 0;
        }
        // A grip of 256 out of 1024 keeps three quarters of the speed along the ground.
        along -= along * grip / scale;
        outX = x + (normalX * depth >> 10);
        outY = y + (normalY * depth >> 10);
        // Putting the previous point behind the pushed-out one gives the next Verlet step exactly
        // this velocity.
        outPrevX = outX - (int) (along * tangentX + across * normalX >> 10);
        outPrevY = outY - (int) (along * tangentY + across * normalY >> 10);
    }

    /**
     * Collides a GhostCar point {x, y, prevX, prevY, ...} with the ground. Returns 0 when clear;
     * in contact, minus one more than the depth in 1/32 units, and the ground's direction in axis.
     */
    public final int collide(int[] point, int[] axis, int grip, int scale) {
        int depth = -clearance(point[0], point[1], 0);
        // A depth of 0 counts as contact.
        if (depth < 0) {
            return 0;
        }
        resolve(point[0], point[1], point[2], point[3], depth, grip, scale);
        point[0] = outX;
        point[1] = outY;
        point[2] = outPrevX;
        point[3] = outPrevY;
        axis[0] = tangentX;
        axis[1] = tangentY;
        // Touching at depth 0 still returns -1, so any result below 0 means contact. A depth of
        // 100 gives -1 - 3 = -4.
        return -1 - (depth >> 5);
    }

    /**
     * Collides pos + offset, with its previous position prev, against the ground (z plays no
     * part), radius given in 1/32 units and grip out of 1024. Returns the clearance in 1/32 units, below 0 when the
     * point was in the ground and has been pushed out.
     */
    public final int sweepSegment(Vector3 pos, Vector3 prev, Vector3 offset, int radius, int grip) {
        // The radius is shifted into 1/1024 units, and the gap is returned in 1/32 units.
        int gap = clearance(pos.x + offset.x, pos.y + offset.y, radius << 5);
        if (gap >= 0) {
            return gap >> 5;
        }
        resolve(pos.x + offset.x, pos.y + offset.y, prev.x + offset.x, prev.y + offset.y, -gap, grip, 1024);
        pos.x = outX - offset.x;
        pos.y = outY - offset.y;
        prev.x = outPrevX - offset.x;
        prev.y = outPrevY - offset.y;
        // the ground runs on in depth, so the grip takes off motion in z as well
        int vz = pos.z - prev.z;
        prev.z = pos.z - (vz - vz * grip / 1024);
        return gap >> 5;
    }

    public final void beginPlacement(GhostCar car) {
        // Hits the crashed bodies flagged and no paint has shown yet belong to the crash, not to
        // the new place.
        discard = true;
        slots.draw(this, TrackManager.indexOfUnit(car));
        discard = false;
    }

    public final void endPlacement(GhostCar car) {
        // twice, so the bodies' last pose is the placed one and they start at rest
        int i = TrackManager.indexOfUnit(car);
        slots.update(i);
        slots.update(i);
    }

    public final void onCrash(GhostCar car) {
        slots.seedBodies(car);
    }

    public final void addBodies(byte[] flags, Vector3[] positions, Vector3[] prevPositions) {
        for (int k = 0; k < flags.length; k++) {
            if (flags[k] != 0) {
                // The flag is cleared even when the mark is discarded, so the same hit is not
                // marked later.
                if (!discard) {
                    Vector3 p = positions[k];
                    addMark(p.x >> 5, p.y >> 5, p.z >> 5, flags[k]);
                }
                flags[k] = 0;
            }
        }
    }
}

package unnamed;

/**
 * The bike's free body while its unit is crashed, the twin of Vehicle: eight points that keep
 * their distances, moved by Verlet steps under gravity against the ground.
 */
public final class Palette {
    public static int minLimit = Integer.MIN_VALUE;
    public static int maxLimit = Integer.MAX_VALUE;
    public byte[] flags;
    public Vector3[] positions;
    public Vector3[] prevPositions;
    private static final Vector3 zeroVec = new Vector3();
    // Body frame of the points, in 1/1024 units: the pivot, the tips of its three axes one unit
    // out, the rear and front wheels and the rear and front body points (table 322 rows 2, 3, 0,
    // 1, taken about the middle of rows 0 and 1, where SlotArray puts the bike's position).
    private final int[] local;
    // each link: first point, second point, rest length
    private final int[] links;
    private final int grip;
    private final Matrix3 rotation = new Matrix3();

    public Palette(int grip) {
        this.grip = grip;
        flags = new byte[8];
        positions = new Vector3[8];
        prevPositions = new Vector3[8];
        for (int i = 0; i < 8; i++) {
            positions[i] = new Vector3();
            prevPositions[i] = new Vector3();
        }
        // The shift binds after the sum, so (x0 + x1) << 9 is their middle in 1/1024 units. For
        // example, 10 and 30 give 20480, which is 20 units.
        int cx = ResourceManager.getPixel(322, 0, 0) + ResourceManager.getPixel(322, 1, 0) << 9;
        int cy = ResourceManager.getPixel(322, 0, 1) + ResourceManager.getPixel(322, 1, 1) << 9;
        local = new int[] {0, 0, 0, 1024, 0, 0, 0, 1024, 0, 0, 0, 1024, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] rows = {2, 3, 0, 1};
        for (int i = 0; i < 4; i++) {
            local[12 + i * 3] = (ResourceManager.getPixel(322, rows[i], 0) << 10) - cx;
            local[13 + i * 3] = (ResourceManager.getPixel(322, rows[i], 1) << 10) - cy;
        }
        // There is one link per pair of the 8 points (8 * 7 / 2 = 28), so the whole body keeps its
        // shape.
        links = new int[28 * 3];
        Vector3 delta = Vector3.scratchA;
        int j = 0;
        for (int a = 0; a < 8; a++) {
            for (int b = a + 1; b < 8; b++) {
                delta.set(local[b * 3] - local[a * 3], local[b * 3 + 1] - local[a * 3 + 1], local[b * 3 + 2] - local[a * 3 + 2]);
                links[j++] = a;
                links[j++] = b;
                links[j++] = delta.length();
            }
        }
    }

    public final Matrix3 getRotation() {
        return rotation;
    }

    public final Vector3 getPosition() {
        return positions[0];
    }

    public final Vector3 getRearWheel() {
        return positions[4];
    }

    public final Vector3 getFrontWheel() {
        return positions[5];
    }

    /**
     * Places the points by the last driving pose and the one before it, so the body leaves with
     * the bike's motion.
     */
    public final void seed(Vector3 pos, Matrix3 rot, Vector3 prevPos, Matrix3 prevRot) {
        for (int i = 0; i < 8; i++) {
            Vector3 point = positions[i];
            point.setFromArray(local, i * 3);
            rot.transformPoint(point, pos);
            Vector3 prev = prevPositions[i];
            prev.setFromArray(local, i * 3);
            prevRot.transformPoint(prev, prevPos);
        }
        rotation.copyFrom(rot);
    }

    public final void solve() {
        Vector3 saved = Vector3.scratchA;
        Vector3 velocity = Vector3.scratchB;
        for (int i = 0; i < 8; i++) {
            Vector3 pos = positions[i];
            saved.copyFrom(pos);
            velocity.setDifference(pos, prevPositions[i]);
            // Gravity takes 256, a quarter unit, off the y motion each step.
            velocity.y -= 256;
            pos.add(velocity);
            // Only x is held between the limits.
            if (pos.x < minLimit) {
                pos.x = minLimit;
            }
            if (pos.x > maxLimit) {
                pos.x = maxLimit;
            }
            prevPositions[i].copyFrom(saved);
        }
        // There are three passes, each ending in a ground test.
        relax();
        relax();
        relax();
        // The axis tips stay one unit from the pivot, so their offsets are the body's axes.
        rotation.setAxesFromTips(positions[0], positions[1], positions[2], positions[3]);
        try {
            rotation.rebuildBasis();
        } catch (Exception ex) {
            // a failed rebuild keeps the axes as measured
        }
    }

    private void relax() {
        Vector3 delta = Vector3.scratchA;
        int j = 0;
        for (int i = 0; i < 28; i++) {
            Vector3 first = positions[links[j++]];
            Vector3 second = positions[links[j++]];
            // The length is widened to long so restLength << 10 cannot overflow.
            long restLength = links[j++];
            delta.setDifference(second, first);
            // the same correction as Vehicle.relax: 0 at rest length
            delta.scale((int) ((restLength << 10) / (delta.length() + restLength)) - 512);
            // When stretched, the factor is below 0 and both ends move toward each other. At twice
            // the rest length it is 1024 / 3 - 512 = -171.
            first.subtract(delta);
            second.add(delta);
        }
        Solver solver = TrackManager.getScene();
        for (int i = 0; i < 8; i++) {
            // A point pushed out from more than 2 units inside the ground (-64 in 1/32 units) is
            // flagged for a hit mark. Solver.addBodies clears the flag.
            if (solver.sweepSegment(positions[i], prevPositions[i], zeroVec, 0, grip) < -64) {
                flags[i] = 1;
            }
        }
    }
}

package unnamed;

/**
 * The bike's free body while its unit is crashed, the twin of Vehicle.
 */
public final class Palette {
    public static int minLimit = Integer.MIN_VALUE;
    public static int maxLimit = Integer.MAX_VALUE;
    public byte[] flags;
    public Vector3[] positions;
    public Vector3[] velocities;

    public Palette(int count) {
    }

    public final Matrix3 getRotation() {
        return null;
    }

    public final Vector3 getOffset() {
        return null;
    }

    public final Vector3 getTangent() {
        return null;
    }

    public final Vector3 getScale() {
        return null;
    }

    public final void evaluate(Vector3 pos, Matrix3 rot, Vector3 prevPos, Matrix3 prevRot) {
    }

    public final void clearState() {
    }
}

package unnamed;

/**
 * Integer 3D vector in 1/1024 fixed point, as Matrix3 and the race world use it.
 */
public final class Vector3 {
    public int x;
    public int y;
    public int z;
    /**
     * 1024 stands for 1.0, so these are unit axes. They are shared instances with public fields,
     * so no caller may write to them.
     */
    public static final Vector3 UNIT_X = new Vector3(1024, 0, 0);
    public static final Vector3 UNIT_Y = new Vector3(0, 1024, 0);
    public static final Vector3 UNIT_Z = new Vector3(0, 0, 1024);
    public static final Vector3 NEG_Z = new Vector3(0, 0, -1024);
    // Axes of a half turn about Y, which SlotArray applies to a reversed car so its model faces
    // the other way.
    public static final Vector3 unitX = new Vector3(-1024, 0, 0);
    public static final Vector3 unitY = new Vector3(0, 1024, 0);
    public static final Vector3 unitZ = new Vector3(0, 0, -1024);
    // shared temporaries; a caller must not hold one across a call that may use it too
    public static final Vector3 scratchA = new Vector3();
    public static final Vector3 scratchB = new Vector3();
    public static final Vector3 scratchC = new Vector3();

    public Vector3() {
    }

    public Vector3(int x, int y, int z) {
        set(x, y, z);
    }

    public Vector3(Vector3 v) {
        set(v);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    public final void copyFrom(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    /**
     * Reads data[offset] to data[offset + 2]; fewer than three ints from offset throw
     * ArrayIndexOutOfBoundsException.
     */
    public final void setFromArray(int[] data, int offset) {
        set(data[offset], data[offset + 1], data[offset + 2]);
    }

    public final void loadFrom(int[] data, int offset) {
        setFromArray(data, offset);
    }

    public final void add(int dx, int dy, int dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public final void add(Vector3 v) {
        add(v.x, v.y, v.z);
    }

    public final void subtract(Vector3 v) {
        add(-v.x, -v.y, -v.z);
    }

    // this = a - b
    public final void subtract(Vector3 a, Vector3 b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public final void setDifference(Vector3 a, Vector3 b) {
        subtract(a, b);
    }

    // this = a x b, with the 1024 scale taken out once
    public final void cross(Vector3 a, Vector3 b) {
        // Products run in long because two components of 50000 already give 2.5e9, past the int
        // range. All inputs are read before set, so this may also be a or b.
        long ax = a.x, ay = a.y, az = a.z;
        long bx = b.x, by = b.y, bz = b.z;
        set((int) (ay * bz - az * by >> 10), (int) (az * bx - ax * bz >> 10), (int) (ax * by - ay * bx >> 10));
    }

    public final void setCross(Vector3 a, Vector3 b) {
        cross(a, b);
    }

    public final int dot(Vector3 v) {
        // The shift takes one 1024 scale out, so UNIT_X.dot(UNIT_X) is 1048576 >> 10 = 1024, that
        // is 1.0.
        return (int) ((long) x * v.x + (long) y * v.y + (long) z * v.z >> 10);
    }

    // same rounding as GameMain.fixedLength, in three dimensions
    public final int length() {
        long lx = x, ly = y, lz = z;
        // Squares are summed in long and shifted back to 1/1024 units before the root: for UNIT_X
        // the sum 1048576 becomes 1024.
        return GameMain.fixedSqrt((int) (lx * lx + ly * ly + lz * lz >> 10));
    }

    // Scales to length 1024; a zero vector stays zero.
    public final void unit() {
        int len = length();
        if (len != 0) {
            set((int) (((long) x << 10) / len), (int) (((long) y << 10) / len), (int) (((long) z << 10) / len));
        }
    }

    public final void normalize() {
        unit();
    }

    // multiplies by a factor in 1/1024 units
    public final void scale(int factor) {
        set((int) ((long) x * factor >> 10), (int) ((long) y * factor >> 10), (int) ((long) z * factor >> 10));
    }

    /**
     * Bits shifted past the top are lost without any error.
     */
    public final void shiftLeft(int bits) {
        set(x << bits, y << bits, z << bits);
    }

    /**
     * The arithmetic shift rounds toward negative infinity: -3 >> 1 is -2, not -1.
     */
    public final void shiftRight(int bits) {
        set(x >> bits, y >> bits, z >> bits);
    }
}

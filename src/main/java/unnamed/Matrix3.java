/*
 * Holds a 3×3 rotation as three axis vectors that act as the matrix columns, with 1024 as one, so
 * every transform multiplies and then shifts right 10. setIdentity, setAxes, loadFrom and the
 * rotation setters fill the axes directly. orthonormalize and rebuildBasis derive an orthonormal
 * basis, and the transform methods apply the matrix to single vectors or to packed xyz triples.
 * concatenate uses the static tmp matrix as scratch space.
 */
package unnamed;

public final class Matrix3 {
    public Vector3 axisX;
    public Vector3 axisY;
    public Vector3 axisZ;
    public static final Matrix3 identity = new Matrix3();
    public static final Matrix3 spare = new Matrix3();
    private static final Matrix3 tmp = new Matrix3();

    public Matrix3() {
        axisX = new Vector3(Vector3.UNIT_X);
        axisY = new Vector3(Vector3.UNIT_Y);
        axisZ = new Vector3(Vector3.UNIT_Z);
    }

    public final void setIdentity() {
        axisX.set(Vector3.UNIT_X);
        axisY.set(Vector3.UNIT_Y);
        axisZ.set(Vector3.UNIT_Z);
    }

    public final String toString() {
        return null;
    }

    public final void setAxes(Vector3 x, Vector3 y, Vector3 z) {
        axisX.set(x);
        axisY.set(y);
        axisZ.set(z);
    }

    public final void setAxesFromTips(Vector3 pivot, Vector3 x, Vector3 y, Vector3 z) {
        axisX.subtract(x, pivot);
        axisY.subtract(y, pivot);
        axisZ.subtract(z, pivot);
    }

    public final void copyFrom(Matrix3 src) {
        axisX.set(src.axisX);
        axisY.set(src.axisY);
        axisZ.set(src.axisZ);
    }

    /**
     * Reads nine ints in axis order, starting with X's three components.
     */
    public final void loadFrom(int[] data, int offset) {
        int idx = offset;
        axisX.x = data[idx++];
        axisX.y = data[idx++];
        axisX.z = data[idx++];
        axisY.x = data[idx++];
        axisY.y = data[idx++];
        axisY.z = data[idx++];
        axisZ.x = data[idx++];
        axisZ.y = data[idx++];
        axisZ.z = data[idx];
    }

    /**
     * Points Z from origin toward target, then builds X = Y × Z from upHint and Y = Z × X, and
     * normalizes all three. When the difference has length 0, it returns early and leaves Y as
     * upHint.
     */
    public final void orthonormalize(Vector3 origin, Vector3 upHint, Vector3 target) {
        axisY.set(upHint);
        axisZ.subtract(target, origin);

        int len = axisZ.length();
        // A length above 2048 is divided by 16, which makes the scaled axis 16 times longer;
        // unit() below normalizes it either way.
        if (len > 2048) {
            len >>= 4;
        }
        if (len == 0) {
            return;
        }

        axisZ.x <<= 10;
        axisZ.x /= len;
        axisZ.y <<= 10;
        axisZ.y /= len;
        axisZ.z <<= 10;
        axisZ.z /= len;

        axisX.cross(axisY, axisZ);
        axisY.cross(axisZ, axisX);

        axisX.unit();
        axisY.unit();
        axisZ.unit();
    }

    /**
     * cosVal and sinVal use the same 1024 scale as the axes.
     */
    public final void setRotationY(int cosVal, int sinVal) {
        axisX.x = cosVal;
        axisX.y = 0;
        axisX.z = -sinVal;
        axisY.set(Vector3.UNIT_Y);
        axisZ.x = sinVal;
        axisZ.y = 0;
        axisZ.z = cosVal;
    }

    public final void setRotationZ(int cosVal, int sinVal) {
        axisX.x = cosVal;
        axisX.y = sinVal;
        axisX.z = 0;
        axisY.x = -sinVal;
        axisY.y = cosVal;
        axisY.z = 0;
        axisZ.set(Vector3.UNIT_Z);
    }

    // Rebuilds Y and Z from the current Z and X axes via cross products
    public final void rebuildBasis() {
        long zx = axisZ.x;
        long zy = axisZ.y;
        long zz = axisZ.z;
        long xx = axisX.x;
        long xy = axisX.y;
        long xz = axisX.z;

        // Longs keep the products of two scaled components from overflowing int. y = Z × X and the
        // new Z = X × y are both computed from X as it was before axisX.unit().
        long yx = zy * xz - zz * xy >> 10;
        long yy = zz * xx - zx * xz >> 10;
        long yz = zx * xy - zy * xx >> 10;

        long nx = xy * yz - xz * yy >> 10;
        long ny = xz * yx - xx * yz >> 10;
        long nz = xx * yy - xy * yx >> 10;

        axisX.unit();

        long len = GameMain.fixedSqrtLong(yx * yx + yy * yy + yz * yz >> 10);
        // A zero length is replaced by 1 so the division cannot throw.
        if (len == 0) len = 1;
        axisY.x = (int)((yx << 10) / len);
        axisY.y = (int)((yy << 10) / len);
        axisY.z = (int)((yz << 10) / len);

        len = GameMain.fixedSqrtLong(nx * nx + ny * ny + nz * nz >> 10);
        if (len == 0) len = 1;
        axisZ.x = (int)((nx << 10) / len);
        axisZ.y = (int)((ny << 10) / len);
        axisZ.z = (int)((nz << 10) / len);
    }

    /**
     * With equal offsets, src and dst may be the same array, because each triple is read
     * completely before it is written.
     */
    public final void transformVertices(int[] src, int srcOff, int[] dst, int dstOff, int count, int _pad) {
        int ax = axisX.x;
        int ay = axisX.y;
        int az = axisX.z;
        int bx = axisY.x;
        int by = axisY.y;
        int bz = axisY.z;
        int cx = axisZ.x;
        int cy = axisZ.y;
        int cz = axisZ.z;

        for (int i = 0; i < count; i++) {
            int x = src[srcOff++];
            int y = src[srcOff++];
            int z = src[srcOff++];
            dst[dstOff++] = x * ax + y * bx + z * cx >> 10;
            dst[dstOff++] = x * ay + y * by + z * cy >> 10;
            dst[dstOff++] = x * az + y * bz + z * cz >> 10;
        }
    }

    public final void transformVector(Vector3 v) {
        int x = v.x;
        int y = v.y;
        int z = v.z;
        v.x = x * axisX.x + y * axisY.x + z * axisZ.x >> 10;
        v.y = x * axisX.y + y * axisY.y + z * axisZ.y >> 10;
        v.z = x * axisX.z + y * axisY.z + z * axisZ.z >> 10;
    }

    /**
     * Multiplies by the transpose, which undoes transformVector when the matrix is orthonormal.
     */
    public final void transformVectorTransposed(Vector3 v) {
        int x = v.x;
        int y = v.y;
        int z = v.z;
        v.x = x * axisX.x + y * axisX.y + z * axisX.z >> 10;
        v.y = x * axisY.x + y * axisY.y + z * axisY.z >> 10;
        v.z = x * axisZ.x + y * axisZ.y + z * axisZ.z >> 10;
    }

    public final void transformPoint(Vector3 v, Vector3 offset) {
        int x = v.x;
        int y = v.y;
        int z = v.z;
        v.x = (x * axisX.x + y * axisY.x + z * axisZ.x >> 10) + offset.x;
        v.y = (x * axisX.y + y * axisY.y + z * axisZ.y >> 10) + offset.y;
        v.z = (x * axisX.z + y * axisY.z + z * axisZ.z >> 10) + offset.z;
    }

    // this = transform times this
    public final void transformBy(Matrix3 transform) {
        transform.transformVector(axisX);
        transform.transformVector(axisY);
        transform.transformVector(axisZ);
    }

    /**
     * Sets this = this × other. tmp copies other first, so passing this itself also works.
     */
    public final void concatenate(Matrix3 other) {
        tmp.copyFrom(other);
        tmp.transformBy(this);
        copyFrom(tmp);
    }
}

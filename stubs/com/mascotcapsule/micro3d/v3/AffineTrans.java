/*
 * Stand-in for the phone maker's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry
 * serves: only the members the game calls, drawing nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public final void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    public final void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    // this = this * a, rotations in 4096 units
    public final void mul(AffineTrans a) {
        int[] r = {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23};
        int[] b = {a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23};
        int[] o = new int[12];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                long v = (long) r[i * 4] * b[j] + (long) r[i * 4 + 1] * b[4 + j] + (long) r[i * 4 + 2] * b[8 + j];
                o[i * 4 + j] = (int) (v >> 12) + (j == 3 ? r[i * 4 + 3] : 0);
            }
        }
        m00 = o[0]; m01 = o[1]; m02 = o[2]; m03 = o[3];
        m10 = o[4]; m11 = o[5]; m12 = o[6]; m13 = o[7];
        m20 = o[8]; m21 = o[9]; m22 = o[10]; m23 = o[11];
    }

    // A view transform: rows are the camera axes (z along look, y toward up) and the last column
    // moves the position to the origin.
    public final void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D z = new Vector3D(look.x, look.y, look.z);
        z.unit();
        Vector3D x = cross(up, z);
        x.unit();
        Vector3D y = cross(z, x);
        m00 = x.x; m01 = x.y; m02 = x.z;
        m10 = y.x; m11 = y.y; m12 = y.z;
        m20 = z.x; m21 = z.y; m22 = z.z;
        m03 = -dot(x, position);
        m13 = -dot(y, position);
        m23 = -dot(z, position);
    }

    private static Vector3D cross(Vector3D a, Vector3D b) {
        return new Vector3D((int) ((long) a.y * b.z - (long) a.z * b.y >> 12),
                (int) ((long) a.z * b.x - (long) a.x * b.z >> 12),
                (int) ((long) a.x * b.y - (long) a.y * b.x >> 12));
    }

    private static int dot(Vector3D a, Vector3D b) {
        return (int) ((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z >> 12);
    }
}

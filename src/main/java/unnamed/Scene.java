/*
 * Holds the camera, an eye position and a Matrix3 rotation, and culls bounding spheres against its
 * view volume. setViewport derives six plane normals in camera space from the screen aspect.
 * updateCamera must follow setViewport and every camera move: it rotates those normals into world
 * space, stores each plane's offset and fits a sphere around the volume. computeVisibility tests a
 * sphere first against that enclosing sphere and then against the six planes.
 */
package unnamed;

public final class Scene {
    private Vector3 eye;
    private Matrix3 rotation;

    private int width;
    private int height;

    private int unitScale = 1024;
    private int centerX;
    private int centerY;

    private static int farLimit = 32768;
    private int bias = 1024;

    private Vector3 cameraPos;
    private Vector3 targetPos;
    private int clipRadius;
    // the root of clipRadius, the view sphere's radius, taken once per camera update
    private int clipReach;

    private Vector3[] baseAxes;
    private Vector3[] axes;
    private Vector3[] scratchAxes;
    private int[] axisThresholds;

    public Scene() {
        eye = new Vector3();
        rotation = new Matrix3();
        rotation.axisX.set(Vector3.UNIT_X);
        rotation.axisY.set(Vector3.UNIT_Y);
        rotation.axisZ.set(Vector3.UNIT_Z);

        Vector3 tmpA = new Vector3();
        Matrix3 tmpM = new Matrix3();
        Vector3 tmpB = new Vector3();
        Vector3 tmpC = new Vector3();
        Vector3 tmpD = new Vector3();

        baseAxes = new Vector3[6];
        axes = new Vector3[6];
        scratchAxes = new Vector3[6];
        for (int i = 0; i < 6; i++) {
            baseAxes[i] = new Vector3();
            axes[i] = new Vector3();
            scratchAxes[i] = new Vector3();
        }
        axisThresholds = new int[6];

        targetPos = new Vector3();
        cameraPos = new Vector3();
    }

    public final Matrix3 getRotation() { return rotation; }
    public final Vector3 getEye() { return eye; }

    /**
     * centerX is always 512, and centerY is 512 scaled by height over width: w 240 and h 320 give
     * aspect 1365 and centerY 682.
     */
    public final void setViewport(int w, int h) {
        width = w;
        height = h;
        int m = unitScale >> 1;
        int aspect = (h << 10) / w;
        centerX = m;
        centerY = m * aspect >> 10;

        // Plane normals of the view volume in camera space
        Vector3 va = baseAxes[0];
        va.set(-1024, 0, centerX);
        va.unit();

        Vector3 vb = baseAxes[1];
        vb.set(1024, 0, centerX);
        vb.unit();

        Vector3 vc = baseAxes[3];
        vc.set(0, 1024, centerY);
        vc.unit();

        Vector3 vd = baseAxes[2];
        vd.set(0, -1024, centerY);
        vd.unit();

        Vector3 ve = baseAxes[4];
        ve.set(Vector3.UNIT_Z);

        Vector3 vf = baseAxes[5];
        vf.set(Vector3.NEG_Z);
    }

    public final void placeCamera(Vector3 eye, Vector3 target) {
        this.eye.set(eye);
        rotation.orthonormalize(this.eye, Vector3.UNIT_Y, target);
    }

    public final void updateCamera() {
        Vector3 eye = this.eye;
        Matrix3 rotation = this.rotation;

        int cx = eye.x;
        int cy = eye.y;
        int cz = eye.z;
        int zx = rotation.axisZ.x;
        int zy = rotation.axisZ.y;
        int zz = rotation.axisZ.z;
        // Addition binds before the shift, so with the initial values this is (15872 + 1024) >> 10
        // = 16, placing targetPos about midway between depths bias and farLimit.
        int d = ((farLimit - bias) >> 1) + bias >> 10;

        int tx = cx + zx * d;
        int ty = cy + zy * d;
        int tz = cz + zz * d;
        targetPos.set(tx, ty, tz);

        Vector3 v = this.cameraPos;
        // v is the ray through the view corner at depth 1024. Scaled by 32 it reaches the far
        // corner, and clipRadius is that corner's squared distance from targetPos, shifted right
        // 10.
        v.set(centerX, centerY, 1024);
        rotation.transformVector(v);

        int far = farLimit >> 10;
        int fx = cx + v.x * far;
        int fy = cy + v.y * far;
        int fz = cz + v.z * far;

        int dx = fx - tx;
        int dy = fy - ty;
        int dz = fz - tz;
        clipRadius = (int)(((long)dx * dx + (long)dy * dy + (long)dz * dz) >> 10);
        clipReach = GameMain.fixedSqrt(clipRadius);

        cameraPos.set(fx, fy, fz);

        Vector3 eye2 = this.eye;
        Matrix3 rm = this.rotation;
        Vector3[] axes = this.axes;
        int[] planes = this.axisThresholds;
        Vector3[] base = baseAxes;
        for (int i = 0; i < 6; i++) {
            axes[i].set(base[i]);
            rm.transformVector(axes[i]);
            planes[i] = -64 + eye2.dot(axes[i]);
        }
        // With these offsets, a point's signed distance to the near and far planes is positive
        // only between depths of about bias and farLimit.
        planes[4] += bias;
        planes[5] -= farLimit;
    }

    // Returns -1 when the sphere lies outside the view volume, otherwise a mask of the planes it touches
    public final int computeVisibility(Vector3 v, int radius, Matrix3 rot, Vector3 translation) {
        // v is overwritten in place with its world position, rot·v + translation.
        rot.transformPoint(v, translation);
        Vector3 t = targetPos;
        int dx = t.x - v.x;
        int dy = t.y - v.y;
        int dz = t.z - v.z;
        // This is a coarse sphere test against the sphere around the view target, done before the
        // six plane tests: the two spheres meet while the distance is at most the sum of their
        // radii, both of which are kept squared.
        long reach = clipReach + GameMain.fixedSqrt(radius);
        if (((long)dx * dx + (long)dy * dy + (long)dz * dz) > reach * reach) {
            return -1;
        }

        int mask = 0;
        int vx = v.x;
        int vy = v.y;
        int vz = v.z;
        Vector3[] axes = this.axes;
        int[] planes = this.axisThresholds;
        for (int i = 0; i < 6; i++) {
            Vector3 ax = axes[i];
            // s − plane is the signed distance to plane i, positive inside, and its square shifted
            // right 10 is compared with the squared radius. Radius 1024 at distance 40 gives 1600
            // >> 10 = 1, so bit i is set.
            int s = ax.x * vx + ax.y * vy + ax.z * vz >> 10;
            int plane = planes[i];
            long v2 = (long) s - plane;
            long sq = v2 * v2 >> 10;
            if (sq > radius) {
                if (v2 < 0) return -1;
            } else {
                mask |= 1 << i;
            }
        }
        return mask;
    }
}

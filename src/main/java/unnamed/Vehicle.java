/*
 * Simulates a car body as thirteen points with position-based integration. solve moves each point
 * by its last displacement minus gravity in y and clamps x to the shared limits. It then runs
 * relax three times to restore link lengths, push points out of the scene and keep shape
 * constraints. Eight spring points and constraint matrices, rebuilt from the points, give the
 * frames SlotArray reads. setup lays points and frames out from a driving car in its local frame,
 * and attach carries the frames into world space. seed restarts the simulation from a car's
 * current and previous point sets, so the body keeps the car's motion.
 */
package unnamed;

public final class Vehicle
{
    private int[] wheelIndices;
    private Vector3 pelvis;
    private Vector3 prevPelvis;
    public byte[] flags;
    public Vector3[] wheelPos;
    public Vector3[] wheelPrev;
    private Vector3[] springs;
    private Matrix3[] constraints;
    private static final Vector3 zeroVec = new Vector3();
    /**
     * Two triples of point indices. In each triple, relax resets the first point to the midpoint
     * of the other two.
     */
    private static final int[] wheelOrder = { 0, 1, 2, 3, 5, 6 };
    private GhostCar owner;
    /**
     * Subtracted from each point's y velocity on every solve step.
     */
    private int gravity;
    /**
     * These are static, so SlotArray.setBounds sets them for every Vehicle, and only x is clamped.
     */
    public static int minLimit = Integer.MIN_VALUE;
    public static int maxLimit = Integer.MAX_VALUE;

    public Vehicle()
    {
        gravity = 256;
        pelvis = new Vector3();
        prevPelvis = new Vector3();
        springs = new Vector3[8];
        constraints = new Matrix3[8];
        for (int i = 0; i < 8; ++i)
        {
            springs[i] = new Vector3();
            constraints[i] = new Matrix3();
        }
        // Thirteen points each keep a current position and a previous one; wheelPrev holds previous
        // positions, not velocities.
        wheelPos = new Vector3[13];
        wheelPrev = new Vector3[13];
        for (int i = 0; i < 13; ++i)
        {
            wheelPos[i] = new Vector3();
            wheelPrev[i] = new Vector3();
        }
        flags = new byte[13];
        for (int i = 0; i < 13; ++i)
        {
            // Each point takes x and y from a base point in table 322 and its own z from table
            // 337, all scaled by 1024.
            int point = ResourceManager.getPixel(337, i, 0);
            int z = ResourceManager.getPixel(337, i, 1) << 10;
            int x = ResourceManager.getPixel(322, point, 0) << 10;
            int y = ResourceManager.getPixel(322, point, 1) << 10;
            wheelPos[i].set(x, y, z);
            wheelPrev[i].set(x, y, z);
        }
        Vector3 delta = Vector3.scratchA;
        // each link: first wheel, second wheel, rest length
        wheelIndices = new int[42];
        for (int i = 0; i < 14; ++i)
        {
            int base = i * 3;
            int first = ResourceManager.getPixel(339, i, 0);
            int second = ResourceManager.getPixel(339, i, 1);
            delta.setDifference(wheelPos[first], wheelPos[second]);
            wheelIndices[base] = first;
            wheelIndices[base + 1] = second;
            wheelIndices[base + 2] = delta.length();
        }
    }

    public final void seed(GhostCar car, int i, Matrix3 prevTransform, Matrix3 transform)
    {
        owner = car;
        int centerX = car.allCenterX;
        int centerY = car.allCenterY;
        int prevCenterX = car.prevAllCenterX;
        int prevCenterY = car.prevAllCenterY;
        int direction = car.direction;
        // prevPelvis mirrors the last move backwards. For example, a previous centre of 100 and a
        // centre of 110 give 90, so the pelvis carries a velocity of 10.
        pelvis.set(prevCenterX, prevCenterY, 0);
        prevPelvis.set(prevCenterX - (centerX - prevCenterX), prevCenterY - (centerY - prevCenterY), 0);
        int[][] points = car.points;
        for (int wheel = 0; wheel < 13; ++wheel)
        {
            int point = ResourceManager.getPixel(337, wheel, 0);
            int z = ResourceManager.getPixel(337, wheel, 1) << 10;
            // Points are measured from the car's centre, mirrored in x for a reversed car, turned
            // by the transform and moved back. The previous set uses the previous centre and
            // transform, so the gap between the two sets becomes the starting velocity.
            int x = (points[point][0] - centerX) * direction;
            int y = points[point][1] - centerY;
            int prevX = (points[point][2] - prevCenterX) * direction;
            int prevY = points[point][3] - prevCenterY;
            Vector3 pos = wheelPos[wheel];
            pos.set(x, y, z);
            transform.transformVector(pos);
            pos.add(centerX, centerY, 0);
            Vector3 prev = wheelPrev[wheel];
            prev.set(prevX, prevY, z);
            prevTransform.transformVector(prev);
            prev.add(prevCenterX, prevCenterY, 0);
        }
    }

    public final void solve()
    {
        Vector3 saved = Vector3.scratchA;
        Vector3 velocity = Vector3.scratchB;
        for (int i = 0; i < 13; ++i)
        {
            Vector3 pos = wheelPos[i];
            Vector3 prev = wheelPrev[i];
            // saved holds the position from before the step, so it becomes the previous position
            // afterwards and the motion is carried into the next step.
            saved.copyFrom(pos);
            velocity.setDifference(pos, prev);
            velocity.y -= gravity;
            pos.add(velocity);
            // A clamped x still feeds the next step's velocity through the previous position.
            if (pos.x < minLimit)
                pos.x = minLimit;
            if (pos.x > maxLimit)
                pos.x = maxLimit;
            wheelPrev[i].copyFrom(saved);
        }
        // Each pass only partly corrects the links, so three passes bring them closer to rest
        // length.
        relax();
        relax();
        relax();
        prevPelvis.copyFrom(pelvis);
        // pelvis follows point 0, and prevPelvis keeps its value from before this step.
        pelvis.copyFrom(wheelPos[0]);
        for (int i = 0; i < 8; ++i)
        {
            int point = ResourceManager.getPixel(338, i, 0);
            // The spring points take the first point of each table 338 pair, and applyConstraints
            // then rebuilds their frames.
            springs[i].copyFrom(wheelPos[point]);
        }
        applyConstraints();
    }

    private void relax()
    {
        Vector3 delta = Vector3.scratchA;
        int j = 0;
        for (int i = 0; i < 14; ++i)
        {
            Vector3 first = wheelPos[wheelIndices[j++]];
            Vector3 second = wheelPos[wheelIndices[j++]];
            delta.setDifference(second, first);
            long restLength = wheelIndices[j++];
            // The factor is 1024 * rest / (length + rest) - 512, which is zero at rest length. A
            // stretched link gives a negative factor and a compressed one a positive factor, e.g.
            // length 200 with rest 100 gives 341 - 512 = -171.
            delta.scale((int) ((restLength << 10) / (delta.length() + restLength)) - 512);
            first.subtract(delta);
            second.add(delta);
        }
        Solver solver = TrackManager.getScene();
        for (int i = 0; i < 13; ++i)
        {
            int dist;
            // Point 3 takes no collision sweep.
            if (i == 3)
                continue;
            // A non-negative sweep result means no contact. On contact, the owner car is revived,
            // and a depth below -64 marks the point's flag while bit 0 of trackFlags is clear.
            if ((dist = solver.sweepSegment(wheelPos[i], wheelPrev[i], zeroVec, 48, 512)) >= 0)
                continue;
            if (owner != null)
                owner.reviveCar();
            if (dist < -64 && (TrackManager.trackFlags & 1) == 0)
                flags[i] = 1;
        }
        j = 0;
        for (int i = 0; i < 2; ++i)
        {
            Vector3 target = wheelPos[wheelOrder[j++]];
            Vector3 first = wheelPos[wheelOrder[j++]];
            Vector3 second = wheelPos[wheelOrder[j++]];
            target.copyFrom(first);
            target.add(second);
            // Shifting the sum right by one halves it, which gives the midpoint.
            target.shiftRight(1);
        }
        // Frames are rebuilt after the points move, so the shape pass below uses the current
        // orientations.
        applyConstraints();
        Vector3 axis = Vector3.scratchA;
        Vector3 point = Vector3.scratchB;
        j = 0;
        int[] links = ResourceManager.getInts(341);
        byte[] pairs = ResourceManager.getBytes(338);
        // Table 341 holds seven rows of three ints: a constraint index, a spring pair from table
        // 338, and a shape table of xyz rows. Each shape point is turned by the constraint frame
        // and tested against the pair's axis.
        for (int i = 0; i < 7; ++i)
        {
            Matrix3 constraint = constraints[links[j]];
            int pair = links[j + 1];
            byte startIndex = pairs[pair * 3];
            byte endIndex = pairs[pair * 3 + 1];
            Vector3 start = wheelPos[startIndex];
            Vector3 end = wheelPos[endIndex];
            axis.setDifference(end, start);
            axis.normalize();
            int shape;
            int[] shapePoints = ResourceManager.getInts(shape = links[j + 2]);
            int count = ResourceManager.getResourceHeight(shape);
            for (int k = 0; k < count; ++k)
            {
                point.setFromArray(shapePoints, k * 3);
                constraint.transformVector(point);
                int push;
                // push the segment ends apart when the point lies behind the axis
                if ((push = point.dot(axis) >> 1) < 0)
                {
                    // push is half the projection, so a point that faces against the axis moves
                    // both ends by its scaled offset.
                    point.scale(push);
                    end.subtract(point);
                    start.add(point);
                }
            }
            j += 3;
        }
    }

    /**
     * Axes whose table entry starts below zero fall back to the chassis side vectors, and z to
     * their normal, so a constraint can always be built.
     */
    private void applyConstraints()
    {
        Vector3 sideX = Vector3.scratchA;
        Vector3 sideY = Vector3.scratchB;
        Vector3 normal = Vector3.scratchC;
        // sideX runs from point 0 to point 1, sideY from point 0 to point 3, and normal is their
        // cross product.
        sideX.copyFrom(wheelPos[1]);
        sideX.subtract(wheelPos[0]);
        sideY.copyFrom(wheelPos[3]);
        sideY.subtract(wheelPos[0]);
        normal.setCross(sideX, sideY);
        int j = 0;
        // Eight rows of seven ints: a constraint index, then from/to point pairs for the x, y and
        // z axes.
        int[] table = ResourceManager.getInts(340);
        for (int i = 0; i < 8; ++i)
        {
            int index = table[j];
            int fromX = table[j + 1];
            int toX = table[j + 2];
            int fromY = table[j + 3];
            int toY = table[j + 4];
            int fromZ = table[j + 5];
            int toZ = table[j + 6];
            Matrix3 constraint = constraints[index];
            if (fromX >= 0)
                constraint.axisX.setDifference(wheelPos[toX], wheelPos[fromX]);
            else
                constraint.axisX.copyFrom(sideX);
            if (fromY >= 0)
                constraint.axisY.setDifference(wheelPos[toY], wheelPos[fromY]);
            else
                constraint.axisY.copyFrom(sideY);
            if (fromZ >= 0)
                constraint.axisZ.setDifference(wheelPos[toZ], wheelPos[fromZ]);
            else
                constraint.axisZ.copyFrom(normal);
            try
            {
                constraint.rebuildBasis();
            }
            catch (Exception ex)
            {
                // a failed rebuild is ignored
            }
            j += 7;
        }
    }

    public final Vector3 getPelvis()
    {
        return pelvis;
    }

    public final Vector3 getPrevPelvis()
    {
        return prevPelvis;
    }

    public final Vector3 getSegmentStart(int i)
    {
        return springs[i];
    }

    public final Matrix3 getSegmentFrame(int i)
    {
        return constraints[i];
    }

    public final void setup(GhostCar car, Matrix3 matrix)
    {
        // Points are measured from the car's track position and turned into its local frame by the
        // transposed matrix. Each spring starts at the first point of its pair, with a z rotation
        // along the pair's x-y direction.
        int trackX = car.trackX;
        int trackY = car.trackY;
        for (int i = 0; i < 13; ++i)
        {
            int point = ResourceManager.getPixel(337, i, 0);
            int z = ResourceManager.getPixel(337, i, 1) << 10;
            int x = car.getPointX(point) - trackX;
            int y = car.getPointY(point) - trackY;
            Vector3 pos = wheelPos[i];
            pos.set(x, y, z);
            matrix.transformVectorTransposed(pos);
        }
        for (int i = 0; i < 8; ++i)
        {
            int from = ResourceManager.getPixel(338, i, 0);
            int to = ResourceManager.getPixel(338, i, 1);
            Vector3 start = wheelPos[from];
            Vector3 end = wheelPos[to];
            springs[i].copyFrom(start);
            int dx = end.x - start.x;
            int dy = end.y - start.y;
            int length = GameMain.fixedLength(dx, dy);
            // A zero length leaves dx and dy unscaled, which avoids dividing by zero. Otherwise
            // they are scaled to 1024 over the length, e.g. dx 30 with length 50 becomes 614.
            if (length != 0)
            {
                dx = (dx << 10) / length;
                dy = (dy << 10) / length;
            }
            constraints[i].setRotationZ(dx, dy);
        }
    }

    /**
     * Carries each spring point and frame from the local frame into world space. Calling it twice
     * without a new setup would transform them twice.
     */
    public final void attach(Vector3 position, Matrix3 matrix)
    {
        for (int i = 0; i < 8; ++i)
        {
            matrix.transformPoint(springs[i], position);
            constraints[i].transformBy(matrix);
        }
    }

}

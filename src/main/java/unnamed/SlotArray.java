/*
 * Keeps the pose and physics state of each car slot in parallel static arrays created by allocate.
 * For each slot, update first saves the previous matrix, position and spin. It then rebuilds the
 * forward matrix, spin, wheel vectors and end matrix from the GhostCar while it drives, or copies
 * them from the slot's Palette otherwise. seedBodies starts that Palette and Vehicle from the
 * saved and current poses. stepBodies advances both, and draw passes their point lists to a
 * Solver. Stored vectors are shifted right by shift and shifted back before seeding.
 */
package unnamed;

public final class SlotArray
{
    /**
     * The constructor sets this to 5, so stored positions are divided by 32.
     */
    private int shift;
    private static Vector3 tmpVecA;
    private static Vector3 tmpVecB;
    private static Vector3[] positions;
    private static Matrix3[] matrices;
    private static Matrix3[] spins;
    private static Matrix3[] jointTransforms;
    private static Vector3[] centers;
    private static Matrix3[] axes;
    private static Vector3[] headVecs;
    private static Vector3[] tailVecs;
    private static Matrix3[] endMatrices;
    /**
     * The arrays are static, so every SlotArray instance shares the same slots, and allocate
     * replaces them for all instances.
     */
    private static Vehicle[] vehicles;
    private static Palette[] palettes;

    public SlotArray(int count)
    {
        shift = 5;
    }

    /**
     * The limits go into static fields of Palette and Vehicle, so they apply to every body of both
     * types.
     */
    public final void setBounds(int minLimit, int maxLimit)
    {
        Palette.minLimit = minLimit;
        Palette.maxLimit = maxLimit;
        Vehicle.minLimit = minLimit;
        Vehicle.maxLimit = maxLimit;
    }

    /**
     * Index i in each array belongs to TrackManager unit i. This must run before the other
     * methods, because the arrays are null until then.
     */
    public final void allocate(int count)
    {
        vehicles = new Vehicle[count];
        palettes = new Palette[count];
        positions = new Vector3[count];
        matrices = new Matrix3[count];
        spins = new Matrix3[count];
        centers = new Vector3[count];
        jointTransforms = new Matrix3[count];
        axes = new Matrix3[count];
        headVecs = new Vector3[count];
        tailVecs = new Vector3[count];
        endMatrices = new Matrix3[count];
        for (int i = 0; i < count; i++)
        {
            vehicles[i] = new Vehicle();
            palettes[i] = new Palette(129);
            positions[i] = new Vector3();
            matrices[i] = new Matrix3();
            spins[i] = new Matrix3();
            centers[i] = new Vector3();
            jointTransforms[i] = new Matrix3();
            axes[i] = new Matrix3();
            headVecs[i] = new Vector3();
            tailVecs[i] = new Vector3();
            endMatrices[i] = new Matrix3();
        }
    }

    public final void update(int i)
    {
        GhostCar car = TrackManager.getUnit(i);
        Vehicle vehicle = vehicles[i];
        Vector3 position = positions[i];
        Matrix3 matrix = matrices[i];
        Matrix3 spin = SlotArray.spins[i];
        Vector3 head = headVecs[i];
        Vector3 tail = tailVecs[i];
        Matrix3 endMatrix = SlotArray.endMatrices[i];
        // keep the previous state
        jointTransforms[i].copyFrom(matrix);
        centers[i].copyFrom(position);
        axes[i].copyFrom(spin);
        // Matrix3.spare is a shared scratch matrix that is overwritten at each use below.
        Matrix3 spare = Matrix3.spare;
        int trackX = car.trackX;
        int trackY = car.trackY;
        // Each slot gets its own depth. With shift 5, slot 2 sits at -2 * 16384 = -32768, which
        // the shift at the end turns back into -1024.
        int depth = -i * (512 << shift);
        if (car.isDriving())
        {
            int dirX = car.dirX;
            int dirY = car.dirY;
            int direction = car.direction;
            // The z rotation comes from the car's direction vector, negated for a reversed car.
            matrix.setRotationZ(dirX * direction, dirY * direction);
            position.set(trackX, trackY, depth);
            spin.copyFrom(Matrix3.identity);
            // A reversed car gets one more axis change applied to both the matrix and its spin,
            // so the pair stays consistent.
            if (car.direction < 0)
            {
                spare.setAxes(Vector3.unitX, Vector3.unitY, Vector3.unitZ);
                spin.concatenate(spare);
                matrix.concatenate(spare);
            }
            // Tail and head are points 2 and 3, measured from the car's track position and taken
            // into its local frame before any pitch is added.
            tail.set(car.getPointX(2) - trackX, car.getPointY(2) - trackY, 0);
            matrix.transformVectorTransposed(tail);
            head.set(car.getPointX(3) - trackX, car.getPointY(3) - trackY, 0);
            matrix.transformVectorTransposed(head);
            // setup runs before the pitch rotation, so the Vehicle points use the unpitched
            // matrix.
            vehicle.setup(car, matrix);
            if (car.maxPending > 0)
            {
                int angle;
                // maxPending is used as an angle, and a positive value pitches both matrix and
                // spin about y.
                spare.setRotationY(GameMain.cosFixed(angle = car.maxPending), GameMain.sinFixed(angle));
                spin.concatenate(spare);
                matrix.concatenate(spare);
            }
            matrix.transformPoint(tail, position);
            matrix.transformPoint(head, position);
            int tilt;
            // The tilt is the tail's x divided by 32. The end matrix turns by it, with the sign
            // flipped for a reversed car, and is then combined with the car matrix.
            int sin = GameMain.sinFixed(tilt = tail.x >> 5);
            int cos = GameMain.cosFixed(tilt);
            endMatrix.setRotationZ(cos, -sin * car.direction);
            endMatrix.transformBy(matrix);
            vehicle.attach(position, matrix);
        }
        else
        {
            // A car that is not driving follows its Palette's simulated pose instead.
            Palette palette = palettes[i];
            matrix.copyFrom(palette.getRotation());
            position.copyFrom(palette.getPosition());
            tail.copyFrom(palette.getRearWheel());
            head.copyFrom(palette.getFrontWheel());
            endMatrix.copyFrom(palette.getRotation());
        }
        // All stored vectors are scaled down by shift here; seedBodies shifts them left again, so
        // any value needing more than 31 - shift bits is lost.
        position.shiftRight(shift);
        tail.shiftRight(shift);
        head.shiftRight(shift);
    }

    public final void seedBodies(GhostCar car)
    {
        // This must follow update for the same slot. The Palette gets the current and saved
        // position and matrix, scaled back up by shift, and the Vehicle gets the saved spin and
        // the current spin.
        int i = TrackManager.indexOfUnit(car);
        Palette palette = palettes[i];
        Vector3 position = positions[i];
        Vector3 center = centers[i];
        Matrix3 matrix = matrices[i];
        Matrix3 joint = jointTransforms[i];
        // tmpVecA and tmpVecB are shared static scratch vectors, so the stored positions
        // themselves stay shifted.
        tmpVecA.copyFrom(position);
        tmpVecA.shiftLeft(shift);
        tmpVecB.copyFrom(center);
        tmpVecB.shiftLeft(shift);
        palette.seed(tmpVecA, matrix, tmpVecB, joint);
        Vehicle vehicle = vehicles[i];
        Matrix3 spin = spins[i];
        vehicle.seed(car, 0, axes[i], spin);
    }

    public final void stepBodies(int i)
    {
        palettes[i].solve();
        vehicles[i].solve();
    }

    /**
     * The head is the Vehicle's pelvis, the tail is its pelvis from the previous step, and the
     * limb is the Palette position.
     */
    public final Vector3 getHead(int i)
    {
        return vehicles[i].getPelvis();
    }

    public final Vector3 getTail(int i)
    {
        return vehicles[i].getPrevPelvis();
    }

    public final Vector3 getLimb(int i)
    {
        return palettes[i].getPosition();
    }

    public final void draw(Solver solver, int i)
    {
        // The Vehicle's points are registered before the Palette's.
        solver.addBodies(vehicles[i].flags, vehicles[i].wheelPos, vehicles[i].wheelPrev);
        solver.addBodies(palettes[i].flags, palettes[i].positions, palettes[i].prevPositions);
    }

    public final Vector3 getPosition(int i)
    {
        return positions[i];
    }

    /**
     * A true flag returns the spin and a false flag the forward matrix.
     */
    public final Matrix3 getMatrix(int i, boolean flag)
    {
        return flag ? spins[i] : matrices[i];
    }

    /**
     * true gives the head vector, taken from point 3 while driving; false gives the tail vector,
     * from point 2.
     */
    public final Vector3 getWheel(int i, boolean flag)
    {
        return flag ? headVecs[i] : tailVecs[i];
    }

    public final Matrix3 getWheelRotation(int i)
    {
        return endMatrices[i];
    }

    public final Vector3 getSegmentStart(int i, int j)
    {
        return vehicles[i].getSegmentStart(j);
    }

    public final Matrix3 getSegmentFrame(int i, int j)
    {
        return vehicles[i].getSegmentFrame(j);
    }

    static{
        tmpVecA = new Vector3();
        tmpVecB = new Vector3();
    }
}

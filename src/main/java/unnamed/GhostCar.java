/*
 * Simulates a body of mass points with Verlet integration, distance and angle constraints, ground
 * collision and a state machine driven by a packed input byte, and records or replays those bytes.
 * initTrack builds the points and constraint data first. setCarType fills tuning, and resetState
 * places the body on the ground of the scene from TrackManager.getScene(). Each step then logs or
 * reads inputs, applies drive, steering and effect impulses, integrates, solves constraints, poses
 * the rider points, resolves collisions and recomputes bounds. Crash, trick and airtime results
 * collect in counters and flags for TrackManager.scoreTricks. saveRecording wraps the recorded
 * bytes in a header, and loadRecording unwraps it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Car body simulated as ten mass points, with recording and playback of its inputs.
 */
public final class GhostCar {
	static final int MBOOSTER_MAX_INSTANCES = 2;
	/**
	 * Cleared only by resetCounters(false), which startRun calls; resetState and crashes pass true
	 * and leave it untouched.
	 */
	public final int[] stats = new int[18];
	/**
	 * One slot per state index, raised when that state finishes. Slots 13 and 8 take the halves
	 * and odd remainder of maxPending >> 9. Slots 14 and 15 take the frames beyond 35 and 30 spent
	 * on a single grounded wheel, and slots 16 and 17 the negative and positive drift bonuses.
	 */
	public final int[] counters = new int[18];
	private int eventCount;
	/**
	 * Stack of queued combo states with stackTop as its index; -1 means empty, and requestState
	 * pushes only while stackTop < 4, so it holds at most five.
	 */
	private final int[] pendingStates = new int[5];
	private int stackTop;
	protected int hitCount;
	protected int dropCount;
	protected int comboCount;
	public byte[] flags;
	/**
	 * Indices of the six points that poseRider drives; riderCoordCount is the twelve x,y values
	 * stored per animation frame.
	 */
	private static final int[] riderPoints = {4, 5, 6, 7, 8, 9};
	private static final int riderCoordCount = riderPoints.length << 1;
	private int[] riderTarget;
	private int rider;
	public int score;
	public int trickPoints;
	public int penalty;
	public boolean shown;
	private boolean stopped;
	private int centerX;
	private int centerY;
	private int stateTime;
	private int state;
	private int stateFrames;
	private boolean landingCrashes;
	private int pending;
	public int maxPending;
	/**
	 * Groups of four: point a, point b, rest length (overwritten by initConstraints with squared
	 * distance >> 10), and stiffness out of 1024, so 980 scales each correction by 980/1024.
	 */
	private final int[] edgeTableA = {0, 1, 0, 1024, 1, 0, 0, 1024, 0, 2, 0, 1024, 1, 3, 0, 1024, 2, 1, 0, 980, 0, 3, 0, 1000};
	private static final int[] edgeTableB = {4, 9, 0, 1024, 4, 6, 0, 1024, 4, 5, 0, 1024, 5, 8, 0, 1024, 8, 7, 0, 1024, 9, 5, 0, 512, 4, 8, 0, 128, 5, 7, 0, 128, 4, 7, 0, 128};
	/**
	 * Groups of five: two point indices, two slots that initConstraints fills with the pair's
	 * perpendicular scaled to 1024, and a minimum separation that solveConstraints enforces along
	 * the normal of that axis.
	 */
	private static final int[] edgeTableC = {0, 2, 0, 0, 7680, 1, 3, 0, 0, 7680};
	private static final int[] emptyTableA = {};
	private static final int[] emptyTableB = {};
	/**
	 * Groups of five: points a, b and c, a strength slot filled by initConstraints from the b–c
	 * pair via GameMain.reciprocalLength, and an offset limit.
	 */
	private static final int[] edgeTableD = {8, 5, 7, 0, 128, 5, 8, 4, 0, 128, 6, 4, 7, 0, 128, 9, 4, 5, 0, 128, 4, 5, 8, 0, 2048};
	/**
	 * Each row has seven ints: [0],[1] the current x,y in fixed point with 10 fraction bits;
	 * [2],[3] the previous position; [4],[5] an impulse consumed by the next integration; [6] the
	 * weight used by solveConstraints.
	 */
	public int[][] points;
	/**
	 * Contact axes handed to solver.collide: axisNormalA belongs to point 2, axisNormalB to point
	 * 3, and this one is shared by the other points.
	 */
	private int[] axisNormal;
	private int[] axisNormalA;
	private int[] axisNormalB;
	private boolean onGround;
	private boolean frontGrounded;
	private int timer;
	public boolean frozen;
	public int lastPos;
	public int direction;
	private boolean flipped;
	private boolean scorePending;
	public int[] tuning;
	private int drive;
	private int gripLimit;
	public int airborneFrames;
	public long startTime;
	public int airTime;
	public int stuckFrames;
	private int steer;
	private boolean steerSet;
	private int[] boundsA;
	private int[] boundsB;
	public final int[] boundsAll;
	public int boundsCenterX;
	public int boundsCenterY;
	public int allCenterX;
	public int allCenterY;
	public int trackX;
	public int trackY;
	public int dirX;
	public int dirY;
	private int prevDirY;
	private int prevDirX;
	public int prevTrackX;
	public int prevTrackY;
	public int prevAllCenterX;
	public int prevAllCenterY;
	/**
	 * Static horizontal limits shared by every instance; step clamps each point's new x into this
	 * range.
	 */
	public static int minX;
	public static int maxX;
	public int boost;
	private int baseline;
	private int drift;
	private int carType;
	private int stage;
	private int recordState;
	private int inputs;
	private int[] effectTimers;
	/**
	 * One row per effect timer: [1] is the frame count startEffect loads. An effect whose [0] is
	 * -1 still counts down but never sets effectActive. Timer 1 pushes points 0 and 1 along the
	 * body, 2 doubles steering and spin growth, 3 halves gravity, and 4 blocks repeated state-7
	 * requests.
	 */
	public static final short[][] effectTable = {{92, 150}, {90, 10}, {91, 50}, {93, 80}, {-1, 15}};
	private boolean effectActive;
	private boolean ready;
	protected int markDistance;
	protected int frontAirFrames;
	protected int rearAirFrames;
	private boolean baselineSet;
	private int frameIndex;
	private int recordEnd;
	private int lastIndex;
	private int lastInputs;
	private byte[] recording;
	private ByteArrayOutputStream recordBuffer;
	private DataOutputStream recordWriter;
	private DataInputStream recordReader;

	/**
	 * flags holds one byte per simulated point, because resolveCollisions indexes it with the
	 * point number.
	 */
	public GhostCar() {
		axisNormal = new int[2];
		this.axisNormalA = new int[2];
		this.axisNormalB = new int[2];
		direction = 1;
		boundsA = new int[4];
		boundsB = new int[4];
		boundsAll = new int[4];
		effectTimers = new int[5];
		flags = new byte[10];
	}

	public final void setReady(boolean value) {
		ready = value;
	}

	/**
	 * Reads one row per point from resource 322. x and y are shifted into fixed point, so 3
	 * becomes 3072, and the third column becomes the weight. Rest lengths and axle normals are
	 * derived from these initial positions. Previous positions stay zero here until resetState
	 * sets them.
	 */
	public final void initTrack() {
		tuning = new int[7];
		int rows = ResourceManager.getResourceHeight(322);
		points = new int[rows][7];
		for (int i = 0; i < rows; i++) {
			int[] p = points[i];
			int x = ResourceManager.getPixel(322, i, 0);
			int y = ResourceManager.getPixel(322, i, 1);
			int z = ResourceManager.getPixel(322, i, 2);
			p[0] = x << 10;
			p[1] = y << 10;
			p[6] = z;
		}
		initConstraints(edgeTableA, edgeTableC, emptyTableB);
		initConstraints(edgeTableB, emptyTableA, edgeTableD);
		riderTarget = new int[riderCoordCount];
	}

	/**
	 * timer = 1 makes the next updateCountdown reach 0 and call resetState. resetCounters(false)
	 * also clears stats.
	 */
	public final void startRun(int runMode) {
		stage = runMode;
		direction = 1;
		pending = 0;
		flipped = false;
		timer = 1;
		frozen = false;
		trickPoints = 0;
		score = 0;
		markDistance = 0;
		penalty = 0;
		boost = 0;
		frameIndex = 0;
		stopped = false;
		startTime = 0;
		resetCounters(false);
	}

	/**
	 * tuning must already exist from initTrack. Indices 4, 5 and 6 are read by step as
	 * acceleration, top speed and steering torque.
	 */
	public final void setCarType(int type) {
		carType = type;
		int i = 7;
		while (--i >= 0) {
			tuning[i] = ResourceManager.getPixel(325, type, i);
		}
	}

	public final void setRider(int row) {
		rider = row;
	}

	public final int getRider() {
		return rider;
	}

	/**
	 * stopped makes every later step return at once. Only in playback mode is the reader closed
	 * and the recording dropped, so startPlayback then does nothing until loadRecording runs.
	 */
	public final void stopPlayback() {
		stopped = true;
		if (hasRecording() && recordState == 2) {
			recordState = 0;
			if (hasRecording()) {
				ResourceManager.closeQuietly(recordReader);
			}
			recordReader = null;
			recording = null;
		}
	}

	public final boolean isStopped() {
		return stopped;
	}

	public final boolean isDriving() {
		return state != 9 && state != 12;
	}

	public final boolean isCrashed() {
		return state == 9;
	}

	/**
	 * The rest length is kept as squared length >> 10 because solveConstraints compares it with
	 * dx*dx+dy*dy >> 10 on the same scale. For example, dx = 1024 and dy = 0 gives 1024.
	 */
	private void initConstraints(int[] links, int[] metaA, int[] metaB) {
		for (int i = 0, n = links.length; i < n; i += 4) {
			int[] a = points[links[i]];
			int[] b = points[links[i + 1]];
			int dx = b[0] - a[0];
			int dy = b[1] - a[1];
			links[i + 2] = dx * dx + dy * dy >> 10;
		}
		for (int i = 0, n = metaA.length; i < n; i += 5) {
			int[] a = points[metaA[i]];
			int[] b = points[metaA[i + 1]];
			int dx = b[0] - a[0];
			int dy = b[1] - a[1];
			int dist = GameMain.fixedSqrt((dx * dx + dy * dy) >> 10);
			// The perpendicular (dy, -dx) is divided by the length from GameMain.fixedSqrt, so it
			// is stored with magnitude near 1024.
			int px = (dy << 10) / dist;
			int py = -((dx << 10) / dist);
			metaA[i + 2] = px;
			metaA[i + 3] = py;
		}
		for (int i = 0, n = metaB.length; i < n; i += 5) {
			int[] a = points[metaB[i + 1]];
			int[] b = points[metaB[i + 2]];
			metaB[i + 3] = GameMain.reciprocalLength(b[1] - a[1], b[0] - a[0]);
		}
	}

	/**
	 * Shifting previous positions by the same amount keeps the implicit Verlet velocity unchanged.
	 */
	public final void translate(int dx, int dy) {
		for (int i = 0, n = points.length; i < n; i++) {
			int[] p = points[i];
			int[] q = p;
			q[0] += dx;
			q[1] += dy;
			q[2] += dx;
			q[3] += dy;
		}
	}

	/**
	 * Bits accumulate until the next step, which clears them unless a recording is being replayed.
	 */
	public final void addInput(int value) {
		inputs |= value;
	}

	/**
	 * Reversing the lean first zeroes it. Each call then adds 128, or 256 while effect 2 runs,
	 * clamped to ±1024. For example, steer 256 with dir -1 becomes 0 and then -128.
	 */
	private void applySteer(int dir) {
		if (isAlive()) {
			if (steer * dir < 0) {
				steer = 0;
			}
			int impulse = dir << 7;
			steer += impulse;
			if (effectTimers[2] > 0) {
				steer += impulse;
			}
			if (steer < -1024) {
				steer = -1024;
			}
			if (steer > 1024) {
				steer = 1024;
			}
			steerSet = true;
		}
	}

	public final void resetState() {
		onGround = false;
		frontGrounded = false;
		pending = 0;
		maxPending = 0;
		airTime = 0;
		stuckFrames = 0;
		stackTop = -1;
		hitCount = 0;
		dropCount = 0;
		comboCount = 0;
		dirY = 0;
		dirX = 0;
		steer = 0;
		steerSet = false;
		axisNormalA[0] = 0;
		axisNormalA[1] = 0;
		axisNormalB[0] = 0;
		axisNormalB[1] = 0;
		axisNormal[0] = 0;
		axisNormal[1] = 1;
		drive = 0;
		gripLimit = 0;
		steerSet = false;
		clearEffects();
		resetMode();
		resetCounters(true);
		boost >>= 1;
		inputs = 0;
		// Keeps the respawn x at least 71680 fixed-point units inside minX and maxX.
		lastPos = GameMain.clamp(lastPos, minX + 71680, maxX - 71680);
		int px = lastPos;
		int[] fa = points[2];
		int[] fb = points[3];
		// Half the x distance between rows 0 and 1 of resource 322. Facing left mirrors x about it
		// as 2*dx - x. With rows at x 0 and 20, dx is 10240, so 4096 maps to 16384.
		int dx = ResourceManager.getPixel(322, 1, 0) - ResourceManager.getPixel(322, 0, 0) << 10 >> 1;
		for (int i = 0; i < 10; i++) {
			int[] p = points[i];
			int x = ResourceManager.getPixel(322, i, 0) << 10;
			int y = ResourceManager.getPixel(322, i, 1) << 10;
			if (direction < 0) {
				x = dx + (dx - x);
			}
			p[2] = p[0] = x + px;
			p[3] = p[1] = y;
			p[4] = 0;
			p[5] = 0;
		}
		int x0 = fa[0];
		int x1 = fb[0];
		int y0 = fa[1];
		int y1 = fb[1];
		Solver solver = TrackManager.getScene();
		int h0 = solver.groundHeight(x0) + 512;
		int h1 = solver.groundHeight(x1) + 512;
		int[] pa;
		int xa;
		int ya;
		int hy;
		// Chooses the wheel point, 2 or 3, over the higher ground. The body is then lifted so that
		// wheel sits 1024 units above that ground.
		if (h1 <= h0) {
			hy = h0;
			ya = y0;
			pa = fa;
			xa = x0;
		} else {
			hy = h1;
			ya = y1;
			pa = fb;
			xa = x1;
		}
		translate(0, hy - ya + 512);
		updateBounds();
		solver.beginPlacement(this);
		// Nine settling passes. Each presses both wheels down, pins the chosen wheel's x, and runs
		// step plus an extra solve and collision pass. timer = 0 keeps step from recording and
		// makes setInputBits ignore crash requests meanwhile.
		int iter = 10;
		while (--iter > 0) {
			fa[5] = -512;
			fb[5] = -512;
			pa[0] = xa;
			timer = 0;
			step();
			solveConstraints(edgeTableA, edgeTableC, emptyTableB);
			resolveCollisions();
		}
		// Copying current to previous positions zeroes every velocity left by the settling passes.
		for (int i = 0; i < 10; i++) {
			int[] p = points[i];
			p[2] = p[0];
			p[3] = p[1];
		}
		// timer becomes -1, the live value that enables recording, playback and setInputBits.
		timer--;
		int f = 10;
		while (--f >= 0) {
			flags[f] = 0;
		}
		frontAirFrames = 0;
		rearAirFrames = 0;
		airborneFrames = 0;
		updateBounds();
		TrackManager.getScene().endPlacement(this);
	}

	/**
	 * frozen pins timer at the live value -1. A positive timer, such as the 75 set on a crash,
	 * counts down one per call and calls resetState on reaching 0.
	 */
	public final void updateCountdown() {
		if (frozen) {
			timer = -1;
			return;
		}
		if (timer == 0) {
			return;
		}
		if (--timer == 0) {
			resetState();
		}
	}

	public final void step() {
		if (stopped) {
			return;
		}
		// A flip first rotates every point about the midpoint of points 0 and 1 by the inverse of
		// the body direction. It then mirrors current x about that midpoint and rotates back.
		// Current positions go to trackX/trackY with dirX/dirY, and previous positions are rebuilt
		// from the mirrored shape with the previous direction and track centre, so motion carries
		// over.
		if (flipped) {
			direction = -direction;
			int[][] pts = this.points;
			int x = pts[0][0] + pts[1][0] >> 1;
			int y = pts[0][1] + pts[1][1] >> 1;
			int a = -dirY;
			int b = dirX;
			int i = 10;
			while (--i >= 0) {
				int[] p = pts[i];
				int dx = p[0] - x;
				int dy = p[1] - y;
				p[0] = (dx * b - dy * a >> 10) + x;
				p[1] = (dx * a + dy * b >> 10) + y;
				dx = p[2] - x;
				dy = p[3] - y;
				p[2] = (dx * b - dy * a >> 10) + x;
				p[3] = (dx * a + dy * b >> 10) + y;
			}
			// mirror around the centre of the two body points
			x = pts[0][0] + pts[1][0] >> 1;
			i = 10;
			while (--i >= 0) {
				pts[i][0] = x + (x - pts[i][0]);
			}
			int offX = -(pts[0][0] + pts[1][0]) >> 1;
			int offY = -(pts[0][1] + pts[1][1]) >> 1;
			int dyX = dirY;
			int dxX = dirX;
			int pdyX = prevDirY;
			int pdxX = prevDirX;
			int tX = trackX;
			int tY = trackY;
			int pTX = prevTrackX;
			int pTY = prevTrackY;
			i = 10;
			while (--i >= 0) {
				int[] p = pts[i];
				int px = p[0] + offX;
				int py = p[1] + offY;
				int nx = px * dxX - py * dyX >> 10;
				int ny = px * dyX + py * dxX >> 10;
				int pnx = px * pdxX - py * pdyX >> 10;
				int pny = px * pdyX + py * pdxX >> 10;
				p[0] = nx + tX;
				p[1] = ny + tY;
				p[2] = pnx + pTX;
				p[3] = pny + pTY;
			}
			flipped = false;
		}
		// Clearing one frame after updatePending or a crash flags it lets that frame's scoring see
		// the values first.
		if (scorePending) {
			maxPending = 0;
			pending = 0;
			scorePending = false;
		}
		if (timer < 0) {
			if (recordState == 1) {
				// Entries are written only on frame 0, on an input change, or after 255 frames.
				// The stream is therefore inputs, then repeated delta and inputs pairs, and every
				// delta fits one unsigned byte.
				int delta = frameIndex - lastIndex;
				if (frameIndex == 0 || inputs != lastInputs || delta >= 255) {
					try {
						lastIndex = frameIndex;
						if (delta != 0) {
							recordWriter.writeByte(delta);
						}
						recordWriter.writeByte(inputs);
					} catch (Exception localException) {
					}
					lastInputs = inputs;
				}
			} else if (recordState == 2) {
				// Playback reads the inputs and then the gap to the next change into recordEnd. At
				// the end of the stream the read fails, recordEnd becomes Integer.MAX_VALUE and
				// the last inputs persist.
				if (recordEnd <= frameIndex) {
					try {
						inputs = recordReader.readUnsignedByte();
						recordEnd += recordReader.readUnsignedByte();
					} catch (Exception localException1) {
						recordEnd = Integer.MAX_VALUE;
					}
				}
			}
			frameIndex++;
		}
		// The low four bits request a state and are consumed here. Bits 0x80 and 0x40 drive, and
		// 0x20 and 0x10 steer.
		int input = inputs;
		if ((input & 0xf) != 0) {
			requestState(input & 0xf, false);
			inputs &= ~0xf;
		}
		int driveInput = inputs & 0xc0;
		drive = 0;
		gripLimit = 512;
		int[] fa = points[2];
		int vx = fa[0] - fa[2];
		int vy = fa[1] - fa[3];
		if (isAlive()) {
			if ((driveInput & 0x80) != 0) {
				if (onGround) {
					// v is the absolute speed of point 2 along axisNormalA. ratio is the remaining
					// fraction of top speed in 1024ths. With maxSpeed 8000 and v 2000, ratio is
					// 768, above 756, so drive is accel/2. At v 6000 ratio is 256 and drive is
					// accel/4. Above top speed, ratio and drive turn negative.
					int v = axisNormalA[0] * vx + axisNormalA[1] * vy >> 10;
					if (v < 0) {
						v = -v;
					}
					int maxSpeed = tuning[5];
					int accel = tuning[4];
					// Both drive bits together with boost left add 500 acceleration and 4000 top
					// speed, using up one boost unit per frame.
					if ((driveInput & 0xc0) == 192 && boost > 0) {
						accel += 500;
						maxSpeed += 4000;
						boost--;
						setIfFree(2, 2, true);
					}
					int ratio = (maxSpeed - v << 10) / maxSpeed;
					if (ratio > 1024) {
						ratio = 1024;
					}
					if (ratio > 756) {
						drive = accel * 512 >> 10;
					} else {
						drive = ratio * accel >> 10;
					}
				}
			} else if ((driveInput & 0x40) == 64) {
				// Only 0x40 without 0x80 raises the wheel grip passed to collide from 512 to 8192.
				gripLimit = 8192;
			}
		}
		if (effectTimers[1] > 0) {
			int dx = dirX << 11 >> 10;
			int dy = dirY << 11 >> 10;
			int[] p0 = points[0];
			p0[4] += dx;
			p0[5] += dy;
			int[] p1 = points[1];
			p1[4] += dx;
			p1[5] += dy;
			setIfFree(0, 2, true);
		}
		if ((input & 0x20) != 0) {
			applySteer(1);
		}
		if ((input & 0x10) != 0) {
			applySteer(-1);
		}
		// During playback, inputs must keep their value between recorded changes, so only other
		// modes clear them.
		if (recordState != 2) {
			inputs = 0;
		}
		int[][] pts = points;
		if (onGround) {
			int[] p = pts[2];
			p[4] += drive * direction * axisNormalA[0] >> 10;
			p[5] += drive * direction * axisNormalA[1] >> 10;
		}
		// Equal and opposite impulses on points 0 and 1 along the body normal. Without a new
		// applySteer, steer decays to 768/1024 each frame. Adding 1 to negative values lets them
		// reach 0, since -1 * 768 >> 10 stays -1.
		if (steer != 0) {
			int[] p0 = pts[0];
			int[] p1 = pts[1];
			int nx = -dirY;
			int ny = dirX;
			int torque = tuning[6] * steer >> 10;
			int sfx = nx * torque >> 10;
			int sfy = ny * torque >> 10;
			p0[4] += sfx;
			p0[5] += sfy;
			p1[4] -= sfx;
			p1[5] -= sfy;
			if (!steerSet) {
				steer = steer * 768 >> 10;
				steer += steer < 0 ? 1 : 0;
			}
			steerSet = false;
		}
		int index = 0;
		int left = minX;
		int right = maxX;
		int gravity = 256;
		if (effectTimers[3] > 0) {
			gravity = 128;
		}
		// Verlet integration of all points with gravity and horizontal clamping
		int i = 10;
		// Each new position is x + (x - previous) + impulse, minus gravity on y. Hitting either x
		// limit resets frontAirFrames.
		while (--i >= 0) {
			int[] p = pts[index++];
			int x = p[0];
			int y = p[1];
			int nx = x + (x - p[2] + p[4]);
			int ny = y + (y - p[3] + p[5]) - gravity;
			p[4] = 0;
			p[5] = 0;
			if (nx < left) {
				nx = left;
				frontAirFrames = 0;
			}
			if (nx > right) {
				nx = right;
				frontAirFrames = 0;
			}
			p[0] = nx;
			p[1] = ny;
			p[2] = x;
			p[3] = y;
		}
		solveConstraints(edgeTableA, edgeTableC, emptyTableB);
		// The rider links are solved only in states 9 and 12. Otherwise poseRider places those
		// points.
		if (!isDriving()) {
			solveConstraints(edgeTableB, emptyTableA, edgeTableD);
		}
		if (state >= 0 && state != 9 && state != 12) {
			// Row state of resource 324 supplies the shape, trigger row, column 5, the offset used
			// against the last frame, and the flags in columns 6, 7 and 10.
			int shape = ResourceManager.getPixel(324, state, 3);
			int laps = ResourceManager.getPixel(324, state, 5);
			int lapOffset = ResourceManager.getPixel(324, state, 9);
			if (state == 0) {
				// While idle, stateTime follows steering: a full left or right lean maps to the
				// first or last frame of the state animation.
				stateTime = (steer * direction + 1024 >> 1) * (stateFrames - 1);
			}
			int progress = stateTime >> 10;
			int max = stateFrames - 1;
			// When true, any landing within 8 airborne frames requests a crash in
			// resolveCollisions.
			landingCrashes = laps == 1 && progress < max - lapOffset;
			landingCrashes |= pending > 0 && maxPending > 192 && pending - maxPending > 192;
			poseRider(shape, progress);
			int trigger = ResourceManager.getPixel(324, state, 4);
			// The trigger row of resource 323 holds two frame, point and impulse triples. On the
			// matching frame the impulse << 10 is added to that point's vertical impulse.
			if (trigger >= 0) {
				if (progress == ResourceManager.getPixel(323, trigger, 0)) {
					int pointIndex = ResourceManager.getPixel(323, trigger, 1);
					int impulse = ResourceManager.getPixel(323, trigger, 2);
					pts[pointIndex][5] += impulse << 10;
				}
				if (progress == ResourceManager.getPixel(323, trigger, 3)) {
					int pointIndex = ResourceManager.getPixel(323, trigger, 4);
					int impulse = ResourceManager.getPixel(323, trigger, 5);
					pts[pointIndex][5] += impulse << 10;
				}
			}
			updatePending();
			advanceStateTime(max);
		}
		resolveCollisions();
		updateBounds();
		effectActive = false;
		// effectActive ends up true only if a counting timer has an id other than -1.
		for (i = 0; i < effectTimers.length; i++) {
			if (effectTimers[i] > 0) {
				effectTimers[i]--;
				if (effectTable[i][0] != -1) {
					effectActive = true;
				}
			}
		}
	}

	public final boolean isEffectActive() {
		return effectActive;
	}

	public final void startEffect(int index) {
		effectTimers[index] = effectTable[index][1];
	}

	public final int getEffectTimer(int index) {
		return effectTimers[index];
	}

	private void clearEffects() {
		for (int i = 0; i < effectTimers.length; i++) {
			effectTimers[i] = 0;
		}
	}

	/**
	 * Previous values are saved first, because a flip in step rebuilds previous positions from
	 * them. boundsB covers points 0–3, boundsA points 4–9, and boundsAll their union.
	 */
	private void updateBounds() {
		prevTrackX = trackX;
		prevTrackY = trackY;
		prevAllCenterX = allCenterX;
		prevAllCenterY = allCenterY;
		prevDirX = dirX;
		prevDirY = dirY;
		int[][] pts = this.points;
		int minA = Integer.MAX_VALUE;
		int minB = Integer.MAX_VALUE;
		int maxA = Integer.MIN_VALUE;
		int maxB = Integer.MIN_VALUE;
		int i = 0;
		while (i < 4) {
			int[] p = pts[i++];
			int x = p[0];
			int y = p[1];
			minA = x < minA ? x : minA;
			maxA = x > maxA ? x : maxA;
			minB = y < minB ? y : minB;
			maxB = y > maxB ? y : maxB;
		}
		ResourceManager.setRect(boundsB, minA, minB, maxA - minA, maxB - minB);
		minA = Integer.MAX_VALUE;
		minB = Integer.MAX_VALUE;
		maxA = Integer.MIN_VALUE;
		maxB = Integer.MIN_VALUE;
		i = 4;
		while (i < 10) {
			int[] p = pts[i++];
			int x = p[0];
			int y = p[1];
			minA = x < minA ? x : minA;
			maxA = x > maxA ? x : maxA;
			minB = y < minB ? y : minB;
			maxB = y > maxB ? y : maxB;
		}
		ResourceManager.setRect(boundsA, minA, minB, maxA - minA, maxB - minB);
		ResourceManager.copyRect(boundsAll, boundsB);
		ResourceManager.unionRect(boundsAll, boundsA);
		boundsCenterX = boundsB[0] + boundsB[2] >> 1;
		boundsCenterY = boundsB[1] + boundsB[3] >> 1;
		allCenterX = boundsA[0] + boundsA[2] >> 1;
		allCenterY = boundsA[1] + boundsA[3] >> 1;
		int[] front = pts[0];
		int[] rear = pts[1];
		// trackX/trackY is the midpoint of points 0 and 1, the pivot used by flips and respawns.
		trackX = rear[0] + front[0] >> 1;
		trackY = rear[1] + front[1] >> 1;
	}

	private void solveConstraints(int[] links, int[] axles, int[] metaC) {
		// Two relaxation passes. Each pass runs link lengths, then axles, then angle limits, and
		// recomputes the body direction in between.
		for (int iter = 0; iter < 2; iter++) {
			int[][] pts = this.points;
			int i = 0;
			int n = links.length;
			while (i < n) {
				int[] a = pts[links[i++]];
				int[] b = pts[links[i++]];
				long restLength = links[i++];
				int stiff = links[i++];
				long dx = b[0] - a[0];
				long dy = b[1] - a[1];
				// This is a square-root-free correction: rest*1024/(current+rest) - 512 is 0 at
				// rest length and positive when the pair is too close. For example, rest 1024 and
				// current 256 give 819 - 512 = 307. Longs prevent overflow when squaring.
				int ratio = (int) ((restLength << 10) / ((dx * dx + dy * dy >> 10) + restLength)) - 512;
				int wa = a[6];
				int wb = b[6];
				// With unequal weights, ratio is divided by their sum and each point moves by its
				// own share. With weights 1 and 3, a moves 1/4 and b moves 3/4. Equal weights move
				// both fully.
				if (wa != wb) {
					ratio /= wa + wb;
				} else {
					wa = 1;
					wb = 1;
				}
				if (stiff != 1024) {
					ratio = ratio * stiff >> 10;
				}
				dx = dx * ratio >> 10;
				dy = dy * ratio >> 10;
				a[0] -= (int) dx * wa;
				a[1] -= (int) dy * wa;
				b[0] += (int) dx * wb;
				b[1] += (int) dy * wb;
			}
			int[] p0 = pts[0];
			int[] p1 = pts[1];
			int ddx = p1[0] - p0[0];
			int ddy = p1[1] - p0[1];
			int len = GameMain.fixedLength(ddx, ddy);
			dirX = (ddx << 10) / len;
			dirY = (ddy << 10) / len;
			centerX = p0[0] + p1[0] >> 1;
			centerY = p0[1] + p1[1] >> 1;
			int px = dirX;
			int py = dirY;
			i = 0;
			n = axles.length;
			while (i < n) {
				int[] a = pts[axles[i++]];
				int[] b = pts[axles[i++]];
				int dir = axles[i++] * direction;
				int x = axles[i++];
				int y = axles[i++];
				// The stored axis is rotated by the body direction and mirrored by direction.
				// Projection of b - a onto it is removed half from each point. Along the axis
				// normal the pair is then pushed apart whenever it is closer than the fifth value.
				int lx = dir * px - x * py >> 10;
				int ly = dir * py + x * px >> 10;
				long delta = (long) (b[0] - a[0]) * lx + (long) (b[1] - a[1]) * ly >> 10;
				int sfx = (int) (lx * delta >> 11);
				int sfy = (int) (ly * delta >> 11);
				a[0] += sfx;
				a[1] += sfy;
				b[0] -= sfx;
				b[1] -= sfy;
				int nx = -ly;
				int ny = lx;
				delta = ((long) (b[0] - a[0]) * nx + (long) (b[1] - a[1]) * ny >> 10) - y;
				if (delta < 0L) {
					sfx = (int) delta * nx >> 11;
					sfy = (int) delta * ny >> 11;
					a[0] += sfx;
					a[1] += sfy;
					b[0] -= sfx;
					b[1] -= sfy;
				}
			}
			i = 0;
			n = metaC.length;
			while (i < n) {
				int[] a = pts[metaC[i++]];
				int[] b = pts[metaC[i++]];
				int[] c = pts[metaC[i++]];
				long strength = metaC[i++];
				long limit = metaC[i++];
				long dxc = b[0] - a[0];
				long dyc = b[1] - a[1];
				// u is the perpendicular of b - c scaled by strength. When b - a projected on u
				// falls on the side opposite to direction relative to the limit, only point a
				// moves by that offset.
				long ux = -(b[1] - c[1]) * strength >> 10;
				long uy = (b[0] - c[0]) * strength >> 10;
				long offset = (dxc * ux + dyc * uy >> 10) - limit;
				if (offset * direction < 0L) {
					a[0] = (int) (a[0] + (offset * ux >> 10));
					a[1] = (int) (a[1] + (offset * uy >> 10));
				}
			}
		}
	}

	private void resolveCollisions() {
		Solver solver = TrackManager.getScene();
		// While alive only points 0–4 collide. When crashed, every point except 9 does. Wheels 2
		// and 3 use gripLimit, and points 5 and up get eight times the grip.
		int count = state != 9 ? 5 : 10;
		for (int k = 0; k < count; k++) {
			if (k == 9) {
				continue;
			}
			int sfx = (k != 2 && k != 3) ? 0 : 1;
			int[] axis = axisNormal;
			if (k == 2) {
				axis = axisNormalA;
			} else if (k == 3) {
				axis = axisNormalB;
			}
			int grip = sfx != 0 ? gripLimit : 512;
			if (k >= 5) {
				grip <<= 3;
			}
			int depth = -solver.collide(points[k], axis, grip >> 5, 1024);
			// A penetration over 32 sets the point's flag to 1 unless TrackManager.stateFlags bit
			// 0 is set.
			if (depth != 0 && depth > 32) {
				setIfFree(k, 1, false);
			}
			boolean contact = depth > 0;
			if (k == 2) {
				onGround = contact;
			}
			if (k == 3) {
				frontGrounded = contact;
			}
			// Point 4 touching ground while live requests the crash state 9.
			if (k == 4 && contact && timer < 0) {
				setInputBits(9);
			}
		}
		airborneFrames++;
		if (onGround | frontGrounded) {
			airborneFrames = 0;
		} else {
			// While both wheels are off the ground, drift sums signed quadrant changes of the
			// wheel axis. Steps 3→0 and 0→3 count as ±1 like adjacent ones, so a full turn with
			// direction 1 gives +4.
			if (!baselineSet) {
				drift = 0;
				baseline = getQuadrant();
				baselineSet = true;
			}
			if (baselineSet) {
				int q = getQuadrant();
				if (baseline != q) {
					if (Math.abs(q - baseline) == 1) {
						drift += (q - baseline) * direction;
					} else if (q > baseline) {
						drift -= direction;
					} else {
						drift += direction;
					}
					baseline = q;
				}
			}
		}
		if (isSettling() && landingCrashes) {
			setInputBits(9);
		}
		if (state != 9) {
			if (onGround && !frontGrounded) {
				frontAirFrames++;
				rearAirFrames = 0;
			}
			if (!onGround && frontGrounded) {
				rearAirFrames++;
				frontAirFrames = 0;
			}
			if (onGround && frontGrounded) {
				// Frames beyond 35 with only point 2 down, or beyond 30 with only point 3 down,
				// are stored when both wheels land.
				if (frontAirFrames > 35) {
					int over = frontAirFrames - 35;
					counters[14] = over;
				}
				if (rearAirFrames > 30) {
					int over = rearAirFrames - 30;
					counters[15] = over;
				}
				if (baselineSet) {
					int bonus = 0;
					if (baselineSet) {
						baselineSet = false;
						// Rounding away from zero before dividing by 4 counts a nearly full turn.
						// For example, 3 becomes 4 and gives bonus 1, and 7 gives 2.
						if (drift > 0) {
							drift++;
						}
						if (drift < 0) {
							drift--;
						}
						bonus = drift / 4;
					}
					if (bonus > 0) {
						counters[17] += bonus;
					}
					if (bonus < 0) {
						counters[16] -= bonus;
					}
				}
				TrackManager.scoreTricks(this);
				frontAirFrames = 0;
				rearAirFrames = 0;
				comboCount = dropCount;
				dropCount = 0;
				hitCount = 0;
				eventCount = 0;
			}
		}
	}

	/**
	 * Moves state 12 straight to 9 without calling onCrash, and starts the 75-frame countdown to
	 * resetState.
	 */
	public final void reviveCar() {
		if (state == 12) {
			timer = 75;
			state = 9;
		}
	}

	private boolean isAlive() {
		return state != 9;
	}

	/**
	 * airborneFrames counts consecutive frames with neither wheel grounded, because
	 * resolveCollisions zeroes it on any contact.
	 */
	public final boolean isSettling() {
		return airborneFrames < 8;
	}

	public final boolean isStableEnough() {
		return airborneFrames >= 4;
	}

	public final boolean hasStarted() {
		return state != 0;
	}

	public final boolean isReady() {
		return ready;
	}

	private void clearRecordState() {
		frameIndex = 0;
		recordEnd = 0;
		lastIndex = 0;
		inputs = 0;
		lastInputs = 0;
	}

	/**
	 * Bytes are written only while timer < 0, during live frames.
	 */
	public final void startRecording() {
		clearRecordState();
		recordBuffer = new ByteArrayOutputStream();
		recordWriter = new DataOutputStream(recordBuffer);
		recordState = 1;
	}

	/**
	 * Needs a recording from loadRecording or stopRecording.
	 */
	public final void startPlayback() {
		if (hasRecording()) {
			clearRecordState();
			recordReader = ResourceManager.openByteStream(recording);
			recordState = 2;
		}
	}

	public final boolean isRecording() {
		return recordState == 1;
	}

	private boolean hasRecording() {
		return recording != null;
	}

	/**
	 * Both ints are skipped. On any read error recording becomes null, so startPlayback is
	 * ignored. setCarType needs tuning from initTrack.
	 */
	public final void loadRecording(byte[] data) {
		recordState = 0;
		DataInputStream in = ResourceManager.openByteStream(data);
		try {
			in.readInt();
			stage = in.readUnsignedByte();
			setCarType(in.readUnsignedByte());
			rider = in.readUnsignedByte();
			in.readInt();
			recording = new byte[in.readInt()];
			in.readFully(recording);
		} catch (Exception localException) {
			recording = null;
			return;
		} finally {
			ResourceManager.closeQuietly(in);
		}
	}

	public final byte[] saveRecording() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try {
			// File header: this magic int, then stage, car type and rider as bytes, the score, then
			// the input data length and bytes. loadRecording reads the same order and skips both
			// ints.
			out.writeInt(1313822035);
			out.writeByte(stage);
			out.writeByte(carType);
			out.writeByte(rider);
			out.writeInt(score);
			out.writeInt(recording.length);
			out.write(recording);
		} catch (Exception localException) {
		} finally {
			ResourceManager.closeQuietly(out);
		}
		// The recording is dropped after saving, so replaying it needs loadRecording.
		recording = null;
		return baos.toByteArray();
	}

	/**
	 * Only while live; replaces the low four state bits and keeps the drive and steering bits, and
	 * the next step passes them to requestState.
	 */
	public final void setInputBits(int value) {
		if (timer < 0) {
			inputs &= ~0xf;
			inputs |= value;
		}
	}

	private final void setByte(int index, int value) {
		flags[index] = (byte) value;
	}

	/**
	 * With onlyIfMissing, an existing nonzero flag is kept.
	 */
	private final void setIfFree(int index, int value, boolean onlyIfMissing) {
		if ((TrackManager.stateFlags & 1) != 0) {
			return;
		}
		if (!onlyIfMissing || flags[index] == 0) {
			setByte(index, value);
		}
	}

	private void requestState(int newState, boolean force) {
		// In states 9 and 12, only a new crash request is accepted.
		if (!isDriving() && newState != 9) {
			return;
		}
		// State 7 is refused while effect 4 runs. Otherwise effect 4 starts, and the request is
		// still dropped when |dirX| is below 724 out of 1024.
		if (newState == 7) {
			if (effectTimers[4] > 0) {
				return;
			}
			startEffect(4);
			if (Math.abs(dirX) < 724) {
				return;
			}
		}
		boolean a = ResourceManager.getPixel(324, state, 6) != 0;
		boolean b = ResourceManager.getPixel(324, newState, 6) != 0;
		// Unforced combo states are pushed while driving when neither the current nor the new
		// state has column 6 set. They start only when advanceStateTime pops them. Forced requests
		// skip this queueing.
		if (!force) {
			boolean combo = ResourceManager.getPixel(324, newState, 7) != 0;
			if (combo && stackTop < 4) {
				hitCount++;
			}
			if (combo && isDriving() && !a && !b) {
				if (stackTop < 4) {
					pendingStates[++stackTop] = newState;
				}
				return;
			}
		}
		// State 8 adds 512 to pending, which updatePending turns into spins.
		if (newState == 8) {
			pending += 512;
			return;
		}
		if (state != newState) {
			// A crash clears counters but keeps stats. It stops effects, starts the 75-frame
			// respawn countdown and stores trackX as the respawn x used by resetState.
			if (newState == 9) {
				resetCounters(true);
				clearEffects();
				timer = 75;
				if (pending > maxPending) {
					scorePending = true;
				}
				lastPos = trackX;
				TrackManager.getScene().onCrash(this);
			} else if (newState == 12) {
				TrackManager.getScene().onCrash(this);
			} else {
				stateFrames = lookupStateLimit(newState);
			}
			state = newState;
			stateTime = 0;
		}
	}

	private void resetMode() {
		state = 0;
		stateTime = 0;
		stateFrames = lookupStateLimit(state);
	}

	/**
	 * stateTime gains 1024 per frame, so a state with max 3 shows progress 0, 1, 2 and 3 and ends
	 * on the fourth advance.
	 */
	private void advanceStateTime(int max) {
		if (state == 0) {
			return;
		}
		stateTime += 1024;
		// The state ends once stateTime passes its last frame; its counter then rises and any
		// queued state starts.
		if (stateTime <= max << 10) {
			return;
		}
		counters[state]++;
		eventCount++;
		if (ResourceManager.getPixel(324, state, 10) > 0) {
			setByte(4, 3);
		}
		if (ResourceManager.getPixel(324, state, 7) != 0) {
			hitCount--;
			dropCount++;
		}
		// States 10 and 11 score immediately and are followed by the forced state 12.
		if (state == 10 || state == 11) {
			TrackManager.scoreTricks(this);
			resetMode();
			lastPos = trackX;
			requestState(12, true);
			return;
		}
		resetMode();
		if (stackTop >= 0) {
			requestState(pendingStates[stackTop], true);
			stackTop--;
		}
	}

	/**
	 * maxPending climbs 32 per frame, or 64 with effect 2, until it equals pending. Both are
	 * multiples of 32, so it lands exactly. Then n = maxPending >> 9: for pending 1536, n is 3, so
	 * one unit goes to each of counters[13] and counters[8], and the odd count sets flipped.
	 */
	private void updatePending() {
		if (pending > maxPending) {
			maxPending += 32;
			if (effectTimers[2] > 0) {
				maxPending += 32;
				return;
			}
			return;
		}
		if (pending <= 0 || maxPending < pending) {
			return;
		}
		flipped = ((maxPending >> 9) & 1) != 0;
		scorePending = true;
		counters[13] += (maxPending >> 9) >> 1;
		counters[8] += ((maxPending >> 9) & 1);
		if ((maxPending >> 9) > 0) {
			eventCount++;
		}
	}

	private void poseRider(int shape, int frame) {
		if (shape < 0) {
			return;
		}
		int[] buffer = riderTarget;
		int w = dirX * direction;
		int h = dirY * direction;
		int cx = centerX;
		int cy = centerY;
		short[] data = ResourceManager.getShorts(shape);
		// data[0] plus 1 is the base index, and data[frame+1] selects a record of twelve shorts.
		int idx = data[0] + 1 + data[frame + 1] * riderCoordCount;
		int i = 0;
		int end = idx + riderCoordCount;
		while (idx < end) {
			int x = data[idx++] * direction;
			int y = -data[idx++];
			// Targets are rotated by the body direction, with >> 9 doubling the stored offsets,
			// and mirrored by direction. Each point then moves half the x gap and the full y gap
			// toward its target.
			buffer[i++] = (x * w - y * h >> 9) + cx;
			buffer[i++] = (x * h + y * w >> 9) + cy;
		}
		i = 0;
		int[][] pts = this.points;
		for (int index : riderPoints) {
			int[] p = pts[index];
			int x = p[0];
			int y = p[1];
			int dx = buffer[i++] - x >> 1;
			int dy = buffer[i++] - y;
			p[0] = x + dx;
			p[1] = y + dy;
		}
	}

	/**
	 * Only in record mode; the closed buffer becomes recording for startPlayback or saveRecording.
	 */
	public final void stopRecording(boolean unused) {
		if (recordState == 1) {
			ResourceManager.closeQuietly(recordWriter);
			recording = recordBuffer.toByteArray();
			recordWriter = null;
			recordBuffer = null;
			recordState = 0;
		}
	}

	/**
	 * The frame count is the first raw value of the shape that column 3 of resource 324 names.
	 */
	private static int lookupStateLimit(int index) {
		return ResourceManager.getRawPixel(ResourceManager.getPixel(324, index, 3), 0);
	}

	public final int getPointX(int index) {
		return points[index][0];
	}

	public final int getPointY(int index) {
		return points[index][1];
	}

	public final int getState() {
		return state;
	}

	/**
	 * Numbers the quadrant of the vector from point 2 to point 3 around the circle (0, 1, 2, 3),
	 * so neighbours differ by 1 except between 3 and 0.
	 */
	private final int getQuadrant() {
		int[] a = points[2];
		int[] b = points[3];
		int dx = b[0] - a[0];
		int dy = b[1] - a[1];
		if (dy <= 0) {
			return dx >= 0 ? 0 : 1;
		}
		return dx >= 0 ? 3 : 2;
	}

	private void resetCounters(boolean keepStats) {
		baselineSet = false;
		eventCount = 0;
		frontAirFrames = 0;
		rearAirFrames = 0;
		int i = 0;
		int n = counters.length;
		while (i < n) {
			// Stats are kept except on a fresh run, which resets them.
			if (!keepStats) {
				stats[i] = 0;
			}
			counters[i] = 0;
			i++;
		}
	}
}

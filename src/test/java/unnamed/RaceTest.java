package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race world in the running game: a crash and its respawn, a climb from rest after a bail-out
 * on a hill, stage 0 ridden to its flag, each frame of both painted once more where an exception
 * can be seen, its replay and ghost, the stage preview, and the culling of the 3D view.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    // key codes of MicroEmulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Track positions are fixed point with 1024 per unit, so trackX / UNIT gives whole units.
     * HILL_FOOT below is 4800 / 32 = 150 units, which is 153600, and HILL_TOP is 250 units, which
     * is 256000.
     */
    static final int UNIT = 1024;
    // stage 0's first hill in track units (layout 0's ground, table 180: 4800 to 8000 in 32-unit steps)
    static final int HILL_FOOT = 4800 / 32 * UNIT, HILL_TOP = 8000 / 32 * UNIT;

    /**
     * Tests run in name order and share one booted game. c_ starts from the result menus that b_
     * leaves and reads b_'s unit 0, so renaming or reordering the tests breaks them. Each race
     * test begins at menu 0 of phase 1.
     */
    @BeforeClass
    public static void boot() {
        Emulator.boot();
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameLifecycle.getPhase() == 1 && GameLifecycle.getCurrentMenu() == 0;
            }
        });
    }

    static void waitFor(Emulator.Condition condition) {
        Emulator.waitFor(condition, 60000);
    }

    /** Main menu to a race: Play, level 1, the stage, Race, the bike; then the start key. */
    static GhostCar enter(int stage) {
        Emulator.press(FIRE, 3);
        Emulator.press(FIRE, 3);
        // The stage list starts at stage 0, so stage is the number of DOWN presses.
        for (int i = 0; i < stage; i++) {
            Emulator.press(DOWN, 3);
        }
        Emulator.press(FIRE, 3);
        Emulator.press(FIRE, 3);
        Emulator.press(FIRE, 3);
        // Phase 2 is reached before the start key, so a menu press that went astray fails here
        // instead of in a wait that runs out.
        assertEquals(2, GameLifecycle.getPhase());
        Emulator.press(FIRE, 3);
        return TrackManager.getUnit(0);
    }

    /**
     * Lets the race run until the condition holds, painting each new frame once more through
     * TrackManager.render on an image of its own, on the display's event thread where the game
     * paints too; GameMain swallows what its own paint throws, this does not.
     */
    static void raceUntil(final Emulator.Condition done, final Image image) {
        // A one-slot array lets the paint Runnable hand its failure to the polling thread.
        final Throwable[] failure = new Throwable[1];
        final Runnable paint = new Runnable() {
            public void run() {
                try {
                    // The phase is checked again on the event thread, since it can leave 2 between
                    // the queueing and the run.
                    if (GameLifecycle.getPhase() == 2) {
                        TrackManager.render(image.getGraphics());
                    }
                } catch (Throwable t) {
                    // The failure is kept rather than thrown, because the event thread would lose
                    // it; the next poll rethrows it on the test thread.
                    failure[0] = t;
                }
            }
        };
        waitFor(new Emulator.Condition() {
            // Starts at -1 so the first poll queues a paint.
            int frame = -1;

            public boolean holds() {
                if (failure[0] != null) {
                    throw new AssertionError(failure[0]);
                }
                // There is one extra paint per new game frame; polls that find the same frame
                // queue none.
                if (frame != GameMain.getFrameCount()) {
                    frame = GameMain.getFrameCount();
                    Display.getDisplay(GameMidlet.instance).callSerially(paint);
                }
                return done.holds();
            }
        });
    }

    static SlotArray slots() throws Exception {
        // getDeclaredField sees only the fields declared by the class it is given, so Solver must
        // be named here, not the scene's own class.
        return (SlotArray) field(TrackManager.getScene(), Solver.class, "slots");
    }

    static int aboveGround(Vector3 v) {
        // The shift binds after the subtraction, giving whole units of height over the ground at
        // v.x, negative below it.
        return v.y - TrackManager.getScene().groundHeight(v.x) >> 10;
    }

    @Test
    public void a_aCrashedUnitsBodiesFallAndItRespawnsWhereItCrashedThenClimbsFromRest() throws Exception {
        final GhostCar car = enter(0);
        // throttle and leaning back until the bike goes over
        Emulator.canvas().keyPressed(FIRE);
        Emulator.canvas().keyPressed(LEFT);
        Image image = Image.createImage(240, 320);
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                return car.isCrashed();
            }
        }, image);
        Emulator.canvas().keyReleased(LEFT);
        Emulator.canvas().keyReleased(FIRE);
        // lastPos is the position kept at the crash; trackX moves on with the respawn.
        int crashedAt = car.lastPos;
        final SlotArray slots = slots();
        // the rider and the bike come to rest on the ground before the respawn
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                // The unit must still not be driving, so the bodies settle before the respawn: the
                // head under 4 units, the limb under 12.
                return !car.isDriving() && aboveGround(slots.getHead(0)) < 4 && aboveGround(slots.getLimb(0)) < 12;
            }
        }, image);
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                return car.isDriving();
            }
        }, image);
        assertEquals(0, car.getState());
        // The respawn must be within 40 units of the crash, 40960 in track positions, on either
        // side.
        assertTrue("respawned at " + car.trackX / UNIT + ", crashed at " + crashedAt / UNIT,
                Math.abs(car.trackX - crashedAt) < 40 * UNIT);
        // ridden onto the first hill, bailed out there: the bike respawns at rest on the slope
        Emulator.canvas().keyPressed(FIRE);
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                // Going 16 units past the foot makes the bail-out happen on the slope, not at its
                // foot.
                return car.trackX > HILL_FOOT + 16 * UNIT;
            }
        }, image);
        Emulator.canvas().keyReleased(FIRE);
        // The star key bails out.
        Emulator.press(Canvas.KEY_STAR, 1);
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                return car.isCrashed();
            }
        }, image);
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                return car.isDriving();
            }
        }, image);
        assertTrue("respawned at " + car.trackX / UNIT, car.trackX > HILL_FOOT && car.trackX < HILL_TOP);
        // from rest, the held throttle takes it over the top
        final int end = GameMain.getFrameCount() + 160;
        Emulator.canvas().keyPressed(FIRE);
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                return car.trackX > HILL_TOP || GameMain.getFrameCount() > end;
            }
        }, image);
        Emulator.canvas().keyReleased(FIRE);
        assertTrue("stayed at " + car.trackX / UNIT, car.trackX > HILL_TOP);
        // pause, quit the race, yes
        Emulator.press(LEFT_SOFT, 3);
        Emulator.press(UP, 3);
        Emulator.press(FIRE, 3);
        Emulator.press(LEFT_SOFT, 3);
        // Back at menu 0, where the next enter starts.
        assertEquals(0, GameLifecycle.getCurrentMenu());
    }

    @Test
    public void b_stage0IsRiddenToItsFlagTouchingEachObjectOnce() {
        final GhostCar car = enter(0);
        int startX = car.trackX;
        Emulator.canvas().keyPressed(FIRE);
        Image image = Image.createImage(240, 320);
        // the flag's command 2 ends the run: the unit stops
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                return car.isStopped();
            }
        }, image);
        Emulator.canvas().keyReleased(FIRE);
        // More than 1100 units past the start, which is 1126400 in track positions.
        assertTrue(car.trackX > startX + 1100 * UNIT);
        // the bike spans the cone for several steps, yet it costs one penalty
        assertEquals(1, car.penalty);
        // the view shows ground and the bike
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        // count compares RGB only; the alpha byte that getRGB returns is masked off.
        assertTrue(count(rgb, 0x8a6a3a) > 1000);
        assertTrue(count(rgb, 0x101010) > 20);
        // The game leaves the race on its own after the flag; c_ starts from menu 20.
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameLifecycle.getPhase() == 1 && GameLifecycle.getCurrentMenu() == 20;
            }
        });
        // a time between the second and the best threshold of table 332 is the middle tier
        assertTrue(GameLifecycle.isBitSet(13, 0) && !GameLifecycle.isBitSet(15, 0));
    }

    @Test
    public void c_theReplayAndTheGhostRideTheRecordedRunAgain() {
        // There is no enter here: unit 0 still holds the run b_ finished and its score.
        final GhostCar car = TrackManager.getUnit(0);
        int score = car.score;
        // Continue, past the record prompt and the offer to race again, to the menu after a result
        Emulator.press(LEFT_SOFT, 3);
        Emulator.press(FIRE, 3);
        Emulator.press(RIGHT_SOFT, 3);
        assertEquals(15, GameLifecycle.getCurrentMenu());
        // Watch replay: unit 0 plays the saved run back to the same time at the flag
        Emulator.press(DOWN, 3);
        Emulator.press(FIRE, 3);
        Emulator.press(FIRE, 3);
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                return car.isStopped();
            }
        }, Image.createImage(240, 320));
        // Replaying the saved run must give the unit the same score.
        assertEquals(score, car.score);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameLifecycle.getPhase() == 1 && GameLifecycle.getCurrentMenu() == 15;
            }
        });
        // Retry: the stage's record comes back as a ghost, unit 1, that rides to the flag alone
        Emulator.press(UP, 3);
        Emulator.press(UP, 3);
        Emulator.press(FIRE, 3);
        Emulator.press(FIRE, 3);
        Emulator.press(FIRE, 3);
        // The ghost is added as a second unit beside the player's.
        assertEquals(2, TrackManager.getUnitCount());
        final GhostCar ghost = TrackManager.getUnit(1);
        raceUntil(new Emulator.Condition() {
            public boolean holds() {
                return ghost.isStopped();
            }
        }, Image.createImage(240, 320));
        assertEquals(GameLifecycle.getRecord(0, 0), ghost.score);
        assertTrue(!car.isStopped());
    }

    @Test
    public void d_thePreviewDrawsInsideItsClip() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The drawing may only fall in x 20 to 139 and y 100 to 179.
        g.setClip(20, 100, 120, 80);
        TrackManager.getScene().paintPreview(g, 1);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int inside = 0;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                // Any non-black pixel counts as drawn, with alpha ignored.
                if ((rgb[y * 240 + x] & 0xffffff) != 0) {
                    assertTrue(x + "," + y, x >= 20 && x < 140 && y >= 100 && y < 180);
                    inside++;
                }
            }
        }
        // the profile spans the clip's width
        assertTrue(inside >= 110);
    }

    @Test
    public void e_aFigureOverTheViewsFarCornerIsNotCulled() throws Exception {
        // The fields are private: the renderer is reached through Solver, and the positions
        // through Scene.
        Scene scene = ((FigureRenderer) field(TrackManager.getScene(), Solver.class, "renderer")).getScene();
        Vector3 target = (Vector3) field(scene, Scene.class, "targetPos");
        Vector3 corner = (Vector3) field(scene, Scene.class, "cameraPos");
        // a sphere centred half its radius past the far corner, away from the view's centre
        Vector3 out = new Vector3();
        // out points from targetPos to cameraPos.
        out.setDifference(corner, target);
        // r is 8 units, 8192. The centre lies r / 2, which is 4096, past cameraPos along out,
        // whatever out's length. The squared radius passed below is 8192 * 8192 >> 10 = 65536. The
        // test reads -1 from computeVisibility as culled.
        int r = 8 * UNIT;
        long reach = out.length();
        Vector3 centre = new Vector3(corner.x + (int) (out.x * (r / 2) / reach),
                corner.y + (int) (out.y * (r / 2) / reach), corner.z + (int) (out.z * (r / 2) / reach));
        // the radius in the squared scale of table 211's spheres
        assertTrue(scene.computeVisibility(centre, (int) ((long) r * r >> 10), Matrix3.identity, new Vector3()) != -1);
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int count(int[] rgb, int color) {
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                n++;
            }
        }
        return n;
    }
}

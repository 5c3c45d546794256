/*
 * Plays one game for the whole class and drives the table with the phone's keys. The plunger key
 * pulls and launches the ball, the flipper keys raise the flippers and switch their poses, and the
 * nudge keys push the ball, shake the view and finally tilt the table. Balls are placed with
 * setBall in world units, 65536 across the 176 px table, and each test starts in play with the
 * tilt cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Launch, flippers, nudge and tilt, played with the phone's keys on a one-player game. */
public class PlayJobsTest {
    /**
     * There are 65536 / 176 world units per pixel, truncated to 372, so 70 * PX is 26040, about 25
     * units left of the exact 70 px.
     */
    static final int PX = 65536 / 176;
    /**
     * Holds the array from MainCanvas.balls, taken in play(); index 1 is y, index 2 the x speed
     * and index 3 the y speed.
     */
    static int[] ball;

    @BeforeClass
    public static void startAGame() {
        GameDriver.toMainMenu(true);
        GameDriver.newGame(1);
    }

    @Before
    public void play() {
        // State 2 is a ball in play; key 53 brings the game there when an earlier test left it in
        // another state.
        if (MainCanvas.gameState != 2)
            GameDriver.press(53);
        ball = MainCanvas.balls;
        // a tilt lasts until the ball is lost; each test starts untilted
        MainCanvas.tilted = false;
        MainCanvas.tiltMeter = -1;
    }

    @Test
    public void aPulledPlungerLaunchesTheBallUpTheShooterLane() {
        // 65024 and 112640 units are about 174 and 302 px: the ball rests, with no speed, in the
        // shooter lane at the right edge.
        MainCanvas.setBall(0, 65024, 112640, 0, 0, -1, false);
        MainCanvas.ballInShooterLane = true;
        GameDriver.hold(53);
        // A y offset above 9216 units, about 24 px, on the plunger's image counts as a full pull.
        GameDriver.await("a full pull", () -> MainCanvas.entityOffsets[9 * 2 + 1] > 9216);
        assertTrue("platform 34 moves down", MainCanvas.platformOffsets[34 * 2 + 1] > 0);
        assertTrue("and its image with it", MainCanvas.entityOffsets[9 * 2 + 1] > 0);
        int pull = MainCanvas.plungerPull;
        GameDriver.release(53);
        // The launch goes upward, faster than half the pull measured just before release.
        assertTrue("the speed comes from the pull", ball[3] < -pull / 2);
        assertEquals("the first ball's message", MainCanvas.messages[73], MainCanvas.messageLines[0]);
        // 26000 units is about 69 px down; by then the lane flag is cleared and platform 34 is
        // back at offset 0.
        GameDriver.await("the ball to leave the shooter lane", () -> ball[1] < 26000);
        assertFalse(MainCanvas.ballInShooterLane);
        assertEquals(0, MainCanvas.platformOffsets[34 * 2 + 1]);
    }

    @Test
    public void flippersStrikeABallInTheirSweepAndDropWhenLetGo() {
        // held where the left flipper sweeps, over its resting pose
        MainCanvas.setBall(0, 70 * PX, 300 * PX, 0, 0, 100000, false);
        GameDriver.hold(49);
        assertTrue("struck upward", ball[3] < -3000);
        // State 1 means up while the key is held: platform 10, the up pose, stops the ball, and
        // platform 9, the resting pose, is switched off.
        assertEquals(1, MainCanvas.flipperStates[0]);
        assertTrue("the up pose stops the ball now", MainCanvas.platformEnabled[10]);
        assertFalse(MainCanvas.platformEnabled[9]);
        assertEquals("its up image shows", 1, MainCanvas.slotStates[1]);
        assertEquals(0, MainCanvas.slotStates[0]);
        assertEquals("the upper left flipper goes with it", 1, MainCanvas.flipperStates[2]);
        assertEquals("the right ones stay", 0, MainCanvas.flipperStates[1]);

        // a ball inside the sweep keeps the flipper up until it leaves
        MainCanvas.setBall(0, 70 * PX, 300 * PX, 0, 0, 100000, false);
        // Let go while the ball is still inside the sweep, the flipper moves to state 2 and stays
        // up until the ball is moved away to (20, 150).
        GameDriver.release(49);
        assertEquals(2, MainCanvas.flipperStates[0]);
        assertTrue(MainCanvas.platformEnabled[10]);
        MainCanvas.setBall(0, 20 * PX, 150 * PX, 0, 0, 100000, false);
        GameDriver.await("the flipper to drop", () -> MainCanvas.flipperStates[0] == 0);
        assertTrue(MainCanvas.platformEnabled[9]);
        assertFalse(MainCanvas.platformEnabled[10]);
        assertEquals(1, MainCanvas.slotStates[0]);

        GameDriver.hold(51);
        assertEquals("3 lifts the right flippers", 1, MainCanvas.flipperStates[1]);
        assertEquals(1, MainCanvas.flipperStates[3]);
        GameDriver.release(51);
        assertEquals(0, MainCanvas.flipperStates[1]);
    }

    @Test
    public void nudgesPushTheBallShakeTheViewAndTheThirdTilts() {
        MainCanvas.setBall(0, 88 * PX, 150 * PX, 0, 0, -1, false);
        GameDriver.press(52);
        assertTrue("4 pushes left", ball[2] < 0);
        // shakeDirection is 0 after key 52, 3 after 50, 1 after 54 and 2 after 56, as the asserts
        // below show.
        assertTrue("and shakes the view sideways", MainCanvas.shakeTimer > 0 && MainCanvas.shakeDirection == 0);
        GameDriver.press(50);
        assertEquals("2 pushes up", 3, MainCanvas.shakeDirection);
        assertEquals("a second nudge in a row warns", MainCanvas.messages[95], MainCanvas.messageLines[0]);
        assertFalse(MainCanvas.tilted);
        GameDriver.press(54);
        assertEquals(1, MainCanvas.shakeDirection);
        assertTrue("the third tilts", MainCanvas.tilted);
        assertEquals(MainCanvas.messages[94], MainCanvas.messageLines[0]);
        GameDriver.press(56);
        assertEquals(2, MainCanvas.shakeDirection);
        assertTrue("a tilted table keeps its nudges short", MainCanvas.tiltMeter <= 80);

        int score = MainCanvas.score;
        // handleEvent(0, 6, 1) is called directly as a scoring event; while the table is tilted,
        // the score does not move.
        MainCanvas.handleEvent(0, 6, 1);
        assertEquals("a tilted ball scores nothing", score, MainCanvas.score);
    }
}

/*
 * Tests the table's parts one at a time without the game loop. Each test pauses the game in state
 * 4, reloads a fresh player state, places the ball with setBall and steps moveBall by 33 ms
 * itself. Scores, lamp states in slotStates, counters, messages and platform switches are then
 * read after the ball has met a wall, bumper, slingshot, lane, ramp, hole, kicker, lock or saucer.
 * Positions are written in pixels and turned into world units, 65536 across 176 px. The ball array
 * holds x, y, x speed, y speed and lane at indices 0 to 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table's rules: a ball is put before an edge of the table (setBall) and moved by the game's
 * own physics step, while the game itself stands paused.
 */
public class TableRulesTest {
    static int[] ball;

    @BeforeClass
    public static void startAGame() {
        GameDriver.toMainMenu(true);
        GameDriver.newGame(1);
    }

    @Before
    public void freshBallOnAPausedTable() {
        // In state 4 the loop leaves the ball alone between the test's own steps; settle lets two
        // frames pass so that the loop has taken the pause.
        MainCanvas.gameState = 4;
        GameDriver.settle();
        // Reloads a fresh player state, since every test asserts scores from 0 and counter 1 from
        // 20.
        MainCanvas.loadPlayerState(true);
        ball = MainCanvas.balls;
    }

    /** Puts the ball at (x, y) pixels with the given speed, on lane 0. */
    static void ball(int x, int y, int vx, int vy) {
        // Pixels become world units: 88 px gives 88 * 65536 / 176 = 32768, the middle of the
        // table.
        MainCanvas.setBall(0, x * 65536 / 176, y * 65536 / 176, vx, vy, -1, false);
        // A ramp sets the lane to 1; this puts the ball back on lane 0.
        ball[4] = 0;
    }

    /**
     * Moves the ball by steps of 33 ms until the condition holds (at most n steps); false once an
     * edge has taken the ball or holds it for a while, as the game's tick then leaves it.
     */
    static boolean run(int n, BooleanSupplier until) {
        // Also returns true when n steps pass without the condition holding, so callers assert the
        // condition again themselves.
        for (int i = 0; i < n && !until.getAsBoolean(); i++)
            if (!MainCanvas.moveBall(0, 33) || MainCanvas.ballTimers[0] > 0)
                return false;
        return true;
    }

    static boolean run(int n) {
        return run(n, () -> false);
    }

    /** Lets the lamps' time pass. */
    static void time(int ms) {
        MainCanvas.animateSlots(ms);
    }

    static int px(int world) {
        // World units back to pixels, truncated: 32768 gives 88.
        return world * 176 / 65536;
    }

    static String message() {
        return MainCanvas.messageLines[0];
    }

    @Test
    public void theViewSnapsToTheBallOnANewTurnThenEasesAfterIt() {
        ball(88, 40, 0, 0);
        MainCanvas.updateCamera(33);
        int top = MainCanvas.cameraY;
        // Straight after the fresh player state, the first update puts cameraY on its target at
        // once.
        assertEquals("a new turn snaps", MainCanvas.cameraTargetY, top);
        ball(88, 300, 0, 0);
        MainCanvas.updateCamera(33);
        assertTrue("it moves toward the ball", MainCanvas.cameraY > top);
        assertTrue("but not all the way in one frame", MainCanvas.cameraY < MainCanvas.cameraTargetY);
    }

    @Test
    public void wallsStopTheBallAndSensorsLetItPass() {
        ball(88, 20, 0, -3000);
        run(10);
        assertTrue("the top wall sends it back", ball[3] > 0);
        assertTrue(px(ball[1]) >= 4);
        ball(88, 150, 0, 3000);
        run(5);
        assertTrue("the saucer's sensor lets it through", px(ball[1]) > 150);
    }

    @Test
    public void bumpersPushAndScoreAndSoundPlaysOnlyWhenOn() {
        ball(60, 80, 0, 3000);
        // Runs until the y speed turns upward, so the asserts look at the step right after the
        // hit.
        run(10, () -> ball[3] < 0);
        assertEquals(1000, MainCanvas.score);
        assertTrue("pushed back up", ball[3] < 0);
        assertEquals("its light flashes", 2, MainCanvas.slotStates[107]);
        // The bumper's sound plays at priority 128, with its length taken from indexInts at 107 +
        // 19.
        assertEquals(128, MainCanvas.soundPriority);
        assertEquals(MainCanvas.indexInts[107 + 19], MainCanvas.soundLength);
        MainCanvas.options[0] = 0;
        // stopPlayer(19) ends the first hit's sound, so a priority of 0 after the second hit comes
        // from sound being off.
        MainCanvas.stopPlayer(19);
        ball(100, 80, 0, 3000);
        run(10, () -> ball[3] < 0);
        assertEquals(2000, MainCanvas.score);
        assertEquals("no sound with sound off", 0, MainCanvas.soundPriority);
        // Sound is switched back on for the tests that follow in this JVM.
        MainCanvas.options[0] = 1;
    }

    @Test
    public void slingshotsKickBack() {
        ball(30, 262, -3000, 0);
        run(10);
        // The left slingshot at 30 px scores 100 and flashes lamp 12; the right one at 138 px adds
        // another 100 and flashes lamp 13.
        assertEquals(100, MainCanvas.score);
        assertTrue("kicked to the right", ball[2] > 0);
        assertEquals(2, MainCanvas.slotStates[12]);
        ball(138, 262, 3000, 0);
        run(10);
        assertEquals(200, MainCanvas.score);
        assertTrue(ball[2] < 0);
        assertEquals(2, MainCanvas.slotStates[13]);
    }

    @Test
    public void noBallComesToRestOnTheInlaneGuidesOrTheClosedOutlaneGates() {
        for (int x : new int[] {30, 138}) {
            ball(x, 283, 0, 0);
            // 100 steps of 33 ms give the resting ball 3.3 s to roll off the guide, below 312 px.
            run(100, () -> px(ball[1]) > 312);
            assertTrue("the inlane guide at " + x + " hands the ball on past the flipper", px(ball[1]) > 312);
        }
        for (int x : new int[] {8, 160}) {
            ball(x, 239, 0, 0);
            // Starting from rest at the outer edge, x 8 or 160, the ball has to roll inward to
            // between 16 and 152 px.
            run(100, () -> px(ball[0]) > 16 && px(ball[0]) < 152);
            assertTrue("the closed gate at " + x + " lets the ball roll off", px(ball[0]) > 16 && px(ball[0]) < 152);
        }
    }

    @Test
    public void rolloversTargetsAndRampTargetsLightTheLaneBonus() {
        ball(60, 15, 0, 2000);
        run(5);
        assertEquals("rollover A", 1, MainCanvas.slotStates[76]);
        assertEquals(2000, MainCanvas.score);
        // Rollover A scores 2000 and adds 3000 to the bonus.
        assertEquals(3000, MainCanvas.bonusPoints);
        ball(60, 15, 0, 2000);
        run(5);
        // A second pass over the lit rollover A scores nothing, so the score stays at 2000.
        assertEquals("a lit lamp scores once", 2000, MainCanvas.score);
        time(500);
        ball(80, 30, 0, -2000);
        run(5);
        assertEquals("rollover B", 1, MainCanvas.slotStates[77]);
        // Side lanes at x 12 moving left, at 160 moving right, and two spots at y 232 hit from
        // below; together with A and B they must light lamps 72 to 79.
        int[][] shots = {{12, 135, -3000, 0}, {12, 105, -3000, 0}, {160, 105, 3000, 0}, {160, 115, 3000, 0},
                {134, 232, 0, -3000}, {146, 232, 0, -3000}};
        for (int[] s : shots) {
            time(500);
            ball(s[0], s[1], s[2], s[3]);
            run(5);
        }
        // A lamp counts when it is steady on (1) or has the blinking value 2 set; counters[3] then
        // reaches 8, and lamp 82 blinks for the full set.
        for (int slot = 72; slot <= 79; slot++)
            assertTrue("lamp " + slot, MainCanvas.slotStates[slot] == 1 || (MainCanvas.slotStates[slot] & 2) == 2);
        assertEquals(8, MainCanvas.counters[3]);
        assertEquals("the set is complete", 2, MainCanvas.slotStates[82] & 2);
    }

    @Test
    public void rampsLiftTheBallToLaneOneAndTheExitsBringItBack() {
        ball(22, 232, 0, -6000);
        // Sent up the left ramp at 6000, the ball runs until it is lifted to lane 1, then on until
        // it drops back to lane 0 at the exit.
        run(20, () -> ball[4] == 1);
        assertEquals("lifted", 1, ball[4]);
        run(40, () -> ball[4] == 0);
        assertEquals("back on lane 0 at the exit", 0, ball[4]);
        assertEquals("its target", 1, MainCanvas.slotStates[80]);
        assertEquals(1, MainCanvas.slotStates[69]);
        // The score is 5000, asserted as 2000 + 3000, and the exit brakes the ball to a y speed
        // under 400.
        assertEquals(2000 + 3000, MainCanvas.score);
        assertEquals(MainCanvas.messages[84], message());
        assertTrue("caught at the exit", Math.abs(ball[3]) < 400);

        time(1100);
        ball(34, 232, 0, -6000);
        run(30);
        // The second ramp target, hit from x 34, completes the pair: counters[5] goes to 1 and
        // message 80 shows.
        assertEquals("both ramp targets light the saucer", 1, MainCanvas.counters[5]);
        assertEquals(MainCanvas.messages[80], message());

        ball(146, 232, 0, -6000);
        run(30);
        assertEquals(1, MainCanvas.slotStates[68]);
        // Up the right ramp, lamp 68 lights and lamp 83 takes the blinking value 2.
        assertEquals("both ramps unlock the next bonus", 2, MainCanvas.slotStates[83]);
        assertEquals(MainCanvas.messages[62], message());
    }

    @Test
    public void theHoleOpensTheOutlanesWhoseGatesKickTheBallBackOnce() {
        ball(114, 150, 0, 2000);
        // run returns false because the hole keeps the ball: either moveBall stopped or
        // ballTimers[0] was set.
        assertFalse("the hole takes the ball", run(10));
        assertEquals(2000, MainCanvas.score);
        assertEquals(MainCanvas.messages[66], message());
        // 48256 units is about 129 px across, where the hole puts the ball before kicking it out
        // to the left.
        assertEquals(48256, ball[0]);
        assertTrue("and kicks it out after a while", MainCanvas.ballTimers[0] > 0 && ball[2] < 0);
        // The first visit to the hole swaps platforms 1 and 2 and lights lamp 10; the second visit
        // swaps 3 and 4 on the right.
        assertFalse(MainCanvas.platformEnabled[1]);
        assertTrue(MainCanvas.platformEnabled[2]);
        assertEquals(1, MainCanvas.slotStates[10]);
        ball(114, 150, 0, 2000);
        run(10);
        assertEquals("the second opens the right lane", MainCanvas.messages[67], message());
        assertFalse(MainCanvas.platformEnabled[3]);
        assertTrue(MainCanvas.platformEnabled[4]);

        ball(8, 240, 0, 3000);
        // Falling into the open left outlane, the ball is kicked back up, and platform 2 turns off
        // as platform 1 comes back.
        run(60, () -> !MainCanvas.platformEnabled[2]);
        assertTrue("kicked back up", ball[3] < 0);
        assertTrue("the gates switch back", MainCanvas.platformEnabled[1]);
        assertFalse(MainCanvas.pendingLeft);
        assertEquals(0, MainCanvas.slotStates[10]);
        ball(8, 240, 0, 3000);
        run(60, () -> px(ball[1]) > 320);
        assertFalse("a closed outlane keeps the ball out", MainCanvas.pendingLeft);

        ball(160, 240, 0, 3000);
        run(60, () -> !MainCanvas.platformEnabled[4]);
        assertTrue(ball[3] < 0);
        assertTrue(MainCanvas.platformEnabled[3]);
        assertEquals(0, MainCanvas.slotStates[11]);
    }

    @Test
    public void theKickerRelaunchesAndRaisesTheBonusMultiplier() {
        // Lamp 83 is queued with blinking, the state both ramps leave it in, so the kicker can
        // raise the multiplier; afterwards it is steady at 1.
        MainCanvas.enqueueItem(83, 0, 4194303);
        ball(12, 236, -3000, 0);
        assertFalse(run(5));
        assertEquals(2000, MainCanvas.score);
        assertEquals(MainCanvas.messages[76], message());
        // The kicker relaunches the ball from 60544, 11904 units, about 162 and 31 px, moving left
        // faster than 2000.
        assertEquals(60544, ball[0]);
        assertEquals(11904, ball[1]);
        assertTrue(ball[2] < -2000 && MainCanvas.ballTimers[0] > 0);
        assertEquals("the kicker lamp blinks", 2, MainCanvas.slotStates[45]);
        ball(12, 236, -3000, 0);
        run(5);
        assertEquals("a blinking kicker raises the multiplier", 2, MainCanvas.counters[2]);
        assertEquals("Bonus x2", message());
        assertEquals(1, MainCanvas.slotStates[83]);
        // The total of 9000 is asserted as the first visit's 2000 plus 2000 and 5000 from the
        // second.
        assertEquals(2000 + 2000 + 5000, MainCanvas.score);
    }

    @Test
    public void theLockCountsDownToTheJackpotAndClosesTheGateLane() {
        ball(90, 62, 0, -3000);
        assertFalse(run(5));
        // The lock keeps the ball, counts counters[1] down from 20 to 19, scores 11000 and raises
        // the jackpot to 15500.
        assertEquals(19, MainCanvas.counters[1]);
        assertEquals(11000, MainCanvas.score);
        assertEquals(15500, MainCanvas.jackpot);
        assertEquals(MainCanvas.messages[59], message());
        // y 3200 units is about 8 px, so the ball is put back near the top.
        assertEquals("relaunched from the top", 3200, ball[1]);
        assertEquals("the moving target stops", 0, MainCanvas.targetDirection);

        // With counters[1] at 2 this lock visit pays: the score grows by exactly the 15500
        // jackpot, and the jackpot falls back to 10000.
        MainCanvas.counters[1] = 2;
        ball(90, 62, 0, -3000);
        run(5);
        assertEquals(MainCanvas.messages[58], message());
        assertEquals("the jackpot pays the stored bonus", 11000 + 15500, MainCanvas.score);
        assertEquals(10000, MainCanvas.jackpot);

        // the gate lane is closed now: its door sends the ball back and opens, refilling the count
        ball(128, 70, 0, -3000);
        run(5);
        assertTrue(ball[3] > 0);
        assertEquals(20, MainCanvas.counters[1]);
        assertTrue("the moving target moves again", MainCanvas.targetDirection != 0);
        ball(128, 70, 0, -3000);
        run(5);
        assertTrue("open now", px(ball[1]) < 62);
    }

    @Test
    public void theGateLaneRaisesTheModeAndTheModeTimesOut() {
        // Four passes up the gate lane at 4000, six steps each, raise the mode to 1.
        for (int i = 0; i < 4; i++) {
            ball(128, 66, 0, -4000);
            run(6);
        }
        assertEquals(1, MainCanvas.counters[0]);
        assertEquals("its lamps run", 2, MainCanvas.slotStates[56]);
        assertEquals(MainCanvas.messages[63], message());
        // 25000 in all, asserted as 3 * 5000 + 10000.
        assertEquals(3 * 5000 + 10000, MainCanvas.score);
        assertTrue("the lane slows the ball", ball[3] > -4000 / 4);
        // Setting counters[4] 60001 ms behind gameTime makes one 33 ms update find the mode over:
        // counter 0 returns to 0 and message 86 shows.
        MainCanvas.counters[4] = MainCanvas.gameTime - 60001;
        MainCanvas.updateGame(33);
        assertEquals(0, MainCanvas.counters[0]);
        assertEquals(MainCanvas.messages[86], message());
    }

    @Test
    public void theSaucerScoresHoldsTheBallAndGivesTheExtraBall() {
        ball(88, 152, 0, -2000);
        run(3);
        assertEquals(2500, MainCanvas.score);
        // counters[5] is set by hand. From 1, a saucer visit makes 2 and lights lamp 94; from 9,
        // the next visit gives the extra ball, holds the ball with no x speed and resets the count
        // to 0.
        MainCanvas.counters[5] = 1;
        ball(88, 140, 0, 2000);
        run(3);
        assertEquals(2, MainCanvas.counters[5]);
        assertEquals(1, MainCanvas.slotStates[94]);
        MainCanvas.counters[5] = 9;
        ball(88, 140, 0, 2000);
        assertFalse("held", run(3));
        assertEquals(1, MainCanvas.extraBalls);
        assertEquals(MainCanvas.messages[57], message());
        assertEquals(0, ball[2]);
        assertEquals(0, MainCanvas.counters[5]);
    }

    @Test
    public void theMovingTargetMovesWithItsImage() {
        int x = MainCanvas.platformOffsets[22 * 2];
        MainCanvas.updateGame(33);
        // One 33 ms update moves the target platform 22 by 4 units per ms, 132 units, and its
        // image, entity 8, copies the offset.
        assertEquals(x + 4 * 33, MainCanvas.platformOffsets[22 * 2]);
        assertEquals(MainCanvas.platformOffsets[22 * 2], MainCanvas.entityOffsets[8 * 2]);
        // 44 px plus the target's offset in pixels; index 44 is the same x field, 22 * 2.
        ball(44 + px(MainCanvas.platformOffsets[44]), 75, 0, -3000);
        run(5);
        assertEquals(MainCanvas.messages[78], message());
        assertTrue(ball[3] > 0);
    }

    @Test
    public void lampsBlinkByTheirPatternsUntilTheirTimeRunsOut() {
        MainCanvas.enqueueItem(10, 0, 1000);
        MainCanvas.animateSlots(0);
        // A blinking lamp carries the value 2, and the value 1 is lit, so 3 is blinking and on and
        // 2 is blinking and off.
        assertEquals("first frame on", 3, MainCanvas.slotStates[10]);
        MainCanvas.animateSlots(250);
        assertEquals("second frame off", 2, MainCanvas.slotStates[10]);
        MainCanvas.animateSlots(800);
        // 250 + 800 = 1050 ms passes the 1000 ms queued, so the lamp clears to 0.
        assertEquals("time out clears it", 0, MainCanvas.slotStates[10]);
        // With the flag set, lamp 11 is steady at 1 after 200 ms instead of blinking or clearing.
        MainCanvas.enqueueItemWithFlag(11, 8, 0, true);
        MainCanvas.animateSlots(200);
        assertEquals("a flagged one stays lit", 1, MainCanvas.slotStates[11]);
    }
}

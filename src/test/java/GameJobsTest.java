/*
 * Plays whole games on the running MIDlet and checks turns, rounds, the end of a game, pausing,
 * continuing and hiding. Each test starts on the main menu's New game row: the @Before ends any
 * game a test left on the table, then walks the cursor there. The helpers take shortcuts: drain
 * drops the ball straight into the drain, and scores and counters are set directly on MainCanvas's
 * static fields instead of being earned on the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Turns, game end, pause, continue and leaving, played from the main menu. */
public class GameJobsTest {
    @BeforeClass
    public static void start() {
        // Answering yes turns sound on; the soundPriority check in the last test is made with
        // sound on.
        GameDriver.toMainMenu(true);
    }

    @Before
    public void fromTheMainMenu() {
        // A test that stopped mid-game leaves the table up; the in-game menu's End game, confirmed
        // with the left soft key, leads back to the main menu.
        if (MainCanvas.inGame) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
            select("End game");
            GameDriver.press(GameDriver.SOFT_LEFT);
        }
        GameDriver.await("the main menu", () -> !MainCanvas.inGame && GameDriver.menu() == 8);
        // The cursor keeps its row across tests, and UP wraps at the top, so walking up reaches
        // New game from any row.
        while (!"New game".equals(GameDriver.selected()))
            GameDriver.press(GameDriver.UP);
    }

    /** Launches the current player's ball and lets it fall into the drain. */
    static void drain() {
        GameDriver.press(53);
        // 88 * 65536 / 176 = 32768 units is 88 px across, the middle of the 176 px table; the ball
        // sits 320 px down and falls at 2000, so it leaves by the drain.
        MainCanvas.setBall(0, 88 * 65536 / 176, 320 * 65536 / 176, 0, 2000, -1, false);
        GameDriver.await("the end of the turn", () -> MainCanvas.gameState == 3);
    }

    static void nextTurn() {
        // State 1 is the next player's table; state 5 is the results once the last ball is gone.
        GameDriver.await("the next turn", () -> MainCanvas.gameState == 1 || MainCanvas.gameState == 5);
        GameDriver.settle();
    }

    static void select(String label) {
        // At most ten DOWN presses, so a label that never shows ends in a failed assert instead of
        // an endless loop.
        for (int i = 0; i < 10 && !label.equals(GameDriver.selected()); i++)
            GameDriver.press(GameDriver.DOWN);
        assertEquals(label, GameDriver.selected());
        GameDriver.press(GameDriver.SELECT);
    }

    @Test
    public void turnsPassBetweenPlayersWhoKeepTheirState() {
        GameDriver.newGame(2);
        GameDriver.press(53);
        MainCanvas.addScore(1500);
        MainCanvas.counters[1] = 15;
        drain();
        assertEquals(MainCanvas.messages[69], MainCanvas.messageLines[0]);
        // counters[1] is read after the drain, so whatever the end of the turn did to it is what
        // has to come back on player one's next turn.
        int kept = MainCanvas.counters[1];
        nextTurn();
        assertEquals("the second player", 1, MainCanvas.currentPlayer);
        // The second player starts from score 0, counter 1 at 20 and three rounds left; none of
        // player one's state carries over.
        assertEquals(0, MainCanvas.score);
        assertEquals("a fresh state", 20, MainCanvas.counters[1]);
        assertEquals(3, MainCanvas.roundsLeft);
        drain();
        nextTurn();
        assertEquals(0, MainCanvas.currentPlayer);
        // Rounds left stays at 3 through the first player's turn and drops to 2 only once both
        // players have played.
        assertEquals("a round is used up", 2, MainCanvas.roundsLeft);
        assertEquals(1500, MainCanvas.score);
        assertEquals("the first player's state is back", kept, MainCanvas.counters[1]);
        assertEquals(1500, MainCanvas.playerScores[0]);
    }

    @Test
    public void aFullMessageQueueMovesOnWhenItsHeadExpires() {
        StringBuffer lines = new StringBuffer("1");
        for (int i = 2; i <= 20; i++)
            lines.append('\n').append(i);
        MainCanvas.showMessage(lines.toString());
        assertEquals(20, MainCanvas.messageCount);
        // 800 ms is enough for the head line to expire: one line leaves, and the second moves to
        // the front.
        MainCanvas.updateMessages(800);
        assertEquals(19, MainCanvas.messageCount);
        assertEquals("2", MainCanvas.messageLines[0]);
        // Empties the queue so that later tests reading messageLines see only their own lines.
        MainCanvas.clearMessages();
    }

    @Test
    public void anExtraBallLetsTheSamePlayerGoAgain() {
        GameDriver.newGame(2);
        GameDriver.press(53);
        // One extra ball, set directly: the drain uses it up, so the same player goes again with
        // rounds still at 3, and the next drain passes the turn.
        MainCanvas.extraBalls = 1;
        drain();
        assertEquals(MainCanvas.messages[72], MainCanvas.messageLines[3]);
        nextTurn();
        assertEquals(0, MainCanvas.currentPlayer);
        assertEquals(3, MainCanvas.roundsLeft);
        drain();
        nextTurn();
        assertEquals(1, MainCanvas.currentPlayer);
    }

    @Test
    public void theLastBallShowsTheResultsThenTheStoredTable() throws Exception {
        GameDriver.newGame(2);
        // With one round left, both players' drains end the game, and nextTurn then sees state 5.
        MainCanvas.roundsLeft = 1;
        GameDriver.press(53);
        MainCanvas.addScore(1200000);
        drain();
        assertEquals(MainCanvas.messages[68], MainCanvas.messageLines[0]);
        nextTurn();
        GameDriver.press(53);
        MainCanvas.addScore(1200000);
        drain();
        nextTurn();
        GameDriver.await("this game's results", () -> MainCanvas.gameState == 5 && MainCanvas.textReady);
        assertEquals("a tie keeps the player order", "1. Player1 1200000", MainCanvas.lineTexts[1]);
        assertEquals("2. Player2 1200000", MainCanvas.lineTexts[2]);
        // 321 = 287 + 8 * 4 + 2 is the third field of menu item 8, Continue, the field
        // MenuJobsTest sets to 1 to grey a row. Here 2 goes with no kept game and a hidden item,
        // while the continue test reads 0 with the item shown.
        assertEquals("the game is no longer kept", 2, MainCanvas.indexShorts[321]);

        GameDriver.press(GameDriver.SELECT);
        GameDriver.await("the stored table", () -> MainCanvas.gameState == 6 && MainCanvas.textReady);
        assertEquals("9. Player1 1200000", MainCanvas.lineTexts[9]);
        assertEquals("the equal later score goes below", "10. Player2 1200000", MainCanvas.lineTexts[10]);
        // lineGroups is -1 for an older stored row and something else for this game's rows, so row
        // 8 stays -1.
        assertNotEquals("this game's rows are marked", -1, MainCanvas.lineGroups[9]);
        assertNotEquals(-1, MainCanvas.lineGroups[10]);
        assertEquals(-1, MainCanvas.lineGroups[8]);
        // Record 4200 is read as ints; after skipping nine of them, the tenth is 1200000.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord("4200")));
        in.skipBytes(9 * 4);
        assertEquals(1200000, in.readInt());

        GameDriver.press(GameDriver.SELECT);
        GameDriver.await("the main menu", () -> !MainCanvas.inGame && GameDriver.menu() == 8);
        assertFalse("continue is hidden again", java.util.Arrays.asList(
                MainCanvas.menuItems[0], MainCanvas.menuItems[1], MainCanvas.menuItems[2]).contains(8));
    }

    @Test
    public void backPausesTheGameAndEndGameAfterYesLeavesIt() {
        GameDriver.newGame(1);
        GameDriver.press(53);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("the in-game menu", 10, GameDriver.menu());
        assertFalse(MainCanvas.inGame);
        select("Back to game");
        GameDriver.await("the table", () -> MainCanvas.inGame);
        assertEquals("paused until a key", 4, MainCanvas.gameState);
        // clone keeps the ball's numbers as they stood; 300 ms later its y must be unchanged,
        // because the paused table does not move it.
        int[] ball = MainCanvas.balls.clone();
        GameDriver.sleep(300);
        assertEquals(ball[1], MainCanvas.balls[1]);
        GameDriver.press(48);
        assertEquals(2, MainCanvas.gameState);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        select("End game");
        assertEquals("End game?", MainCanvas.confirmText);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.await("the main menu", () -> !MainCanvas.inGame && GameDriver.menu() == 8);
    }

    @Test
    public void continueResumesTheKeptGame() {
        GameDriver.newGame(2);
        GameDriver.press(53);
        MainCanvas.addScore(700);
        drain();
        nextTurn();
        assertEquals("kept after each turn", 0, MainCanvas.indexShorts[321]);
        byte[] kept = MainCanvas.readRecord("flicontinue");
        // a new start: the kept game is read back before the main menu
        MainCanvas.gamePlayerCount = 0;
        MainCanvas.currentPlayer = 0;
        MainCanvas.playerScores[0] = 0;
        // The three fields were cleared first, so the values asserted next can only come from the
        // flicontinue record.
        MainCanvas.loadGame();
        assertEquals(2, MainCanvas.gamePlayerCount);
        assertEquals(1, MainCanvas.currentPlayer);
        assertEquals(700, MainCanvas.playerScores[0]);
        assertEquals(3, MainCanvas.roundsLeft);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        select("End game");
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.await("the main menu", () -> !MainCanvas.inGame && GameDriver.menu() == 8);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("Continue", GameDriver.selected());
        GameDriver.press(GameDriver.SELECT);
        GameDriver.await("the table", () -> MainCanvas.inGame && MainCanvas.gameTime > 0);
        assertEquals("the same player", 1, MainCanvas.currentPlayer);
        assertEquals("Player2", MainCanvas.playerNames[MainCanvas.currentPlayer]);
        assertEquals(700, MainCanvas.playerScores[0]);
        // The continued turn starts with a live score of 0, while player one's 700 stays in
        // playerScores.
        assertEquals(0, MainCanvas.score);
        assertEquals(3, MainCanvas.roundsLeft);
        assertEquals(kept.length, MainCanvas.readRecord("flicontinue").length);
    }

    @Test
    public void hidingTheGameStopsSoundsAndOpensTheMenu() {
        GameDriver.newGame(1);
        GameDriver.press(53);
        MainCanvas.playSoundEffect(2, 250, 1);
        assertEquals(250, MainCanvas.soundPriority);
        // hideNotify is the Canvas callback for being hidden; it is called directly here, and
        // settle then lets the loop react.
        MainCanvas.instance.hideNotify();
        GameDriver.settle();
        // Hiding stops the sound, bringing priority back to 0, and leaves the game in menu 10
        // instead of on the table; the right soft key returns to it.
        assertEquals(0, MainCanvas.soundPriority);
        assertEquals(10, GameDriver.menu());
        assertFalse(MainCanvas.inGame);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.await("the table", () -> MainCanvas.inGame);
    }
}

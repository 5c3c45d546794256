/*
 * Stores a names record, then works the players screen. The count row wraps between 1 and 4, names
 * are typed with the digit keys, and SELECT on the top row stores the names and starts the game.
 * The mrgdefnames record is a count byte followed by that many UTF strings, both as written here
 * and as read back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PlayersScreenTest {
    @Test
    public void countNamesAndConfirmStartTheGame() throws Exception {
        GameDriver.toMainMenu(true);
        // the names an earlier start kept: the screen opens with their count
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(saved);
        out.writeByte(3);
        for (String name : new String[] {"Player1", "Player2", "cy"})
            out.writeUTF(name);
        MainCanvas.writeRecord("mrgdefnames", saved.toByteArray());
        GameDriver.press(GameDriver.SELECT);
        assertEquals(0, GameDriver.menu());
        // nameCursor -2 is the top row, where SELECT starts the game, as the last steps show; the
        // count of 3 comes from the record.
        assertEquals(-2, MainCanvas.nameCursor);
        assertEquals("the kept count", 3, MainCanvas.playerCount);
        assertEquals("cy", MainCanvas.playerNames[2]);
        GameDriver.press(GameDriver.DOWN);
        // From 3, RIGHT goes to 4 and then wraps to 1; LEFT from 1 wraps to 4 and counts down to
        // 2, the count the game starts with.
        for (int expected : new int[] {4, 1})
            assertEquals(expected, pressAndCount(GameDriver.RIGHT));
        assertEquals("less wraps to the most", 4, pressAndCount(GameDriver.LEFT));
        assertEquals(3, pressAndCount(GameDriver.LEFT));
        assertEquals(2, pressAndCount(GameDriver.LEFT));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("a default name is cleared for typing", "", MainCanvas.playerNames[0]);
        type(52, 52, 52, 54);
        assertEquals("the same digit within a second cycles its letters", "im", MainCanvas.playerNames[0]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("back deletes", "i", MainCanvas.playerNames[0]);
        // "i" plus nine keys that alternate would make ten characters, but the name stops at
        // eight, so only seven are added.
        type(50, 51, 50, 51, 50, 51, 50, 51, 50);
        assertEquals("at most eight characters", "iadadada", MainCanvas.playerNames[0]);
        GameDriver.press(GameDriver.SELECT);

        // DOWN reaches the second name. The first SELECT clears Player2 for typing, and the second
        // ends the edit with nothing typed.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("an empty name gets the default", "Player2", MainCanvas.playerNames[1]);

        // Three UPs climb from the second name, past the first name and the count row, to the top
        // row.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(-2, MainCanvas.nameCursor);
        GameDriver.press(GameDriver.SELECT);
        // Starting the game rewrote the record with the new count, 2, and only the two names in
        // use.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord("mrgdefnames")));
        assertEquals(2, in.readByte());
        assertEquals("iadadada", in.readUTF());
        assertEquals("Player2", in.readUTF());
        GameDriver.await("the table", () -> MainCanvas.inGame && MainCanvas.gameState == 1);
        assertEquals(2, MainCanvas.gamePlayerCount);
        assertEquals(3, MainCanvas.roundsLeft);
        assertTrue(MainCanvas.gameInProgress);
    }

    private static int pressAndCount(int key) {
        GameDriver.press(key);
        return MainCanvas.playerCount;
    }

    private static void type(int... digits) {
        for (int d : digits)
            GameDriver.press(d);
    }
}

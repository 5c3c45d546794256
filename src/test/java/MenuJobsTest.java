/*
 * Checks the main menu and its sub-menus on the running MIDlet. The tests cover moving the cursor,
 * skipping greyed or hidden rows, opening and leaving sub-menus, scrolling text pages, declining a
 * question, and storing options and scores in records. The @Before drops any open question and
 * sub-menu and puts the cursor on New game, so each test starts from the same row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus outside a game, played from the main menu. */
public class MenuJobsTest {
    @BeforeClass
    public static void startAndSayYes() {
        GameDriver.toMainMenu(true);
        assertEquals("yes turns sound on", 1, MainCanvas.options[0]);
    }

    @Before
    public void backToTheMainMenu() {
        // The right soft key answers no, so a question left open by a failed test is dropped
        // rather than confirmed.
        while (MainCanvas.confirming)
            GameDriver.press(GameDriver.SOFT_RIGHT);
        // In a sub-menu the same key goes back one level per press, until menuLevel is 0.
        while (MainCanvas.menuLevel > 0)
            GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(8, GameDriver.menu());
        while (!"New game".equals(GameDriver.selected()))
            GameDriver.press(GameDriver.UP);
    }

    @Test
    public void upAndDownSkipHiddenItemsAndWrap() {
        // no game is kept, so continue is hidden
        assertEquals("New game", GameDriver.selected());
        GameDriver.press(GameDriver.DOWN);
        assertEquals("High scores", GameDriver.selected());
        // From High scores the first UP returns to New game and the second wraps from the top row
        // to Exit; DOWN from Exit wraps back to New game.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals("Exit", GameDriver.selected());
        GameDriver.press(GameDriver.DOWN);
        assertEquals("New game", GameDriver.selected());
    }

    @Test
    public void greyedItemsAreSkipped() {
        // 287 + 1 * 4 + 2 is the third field of item 1, the High scores row. Setting it to 1 greys
        // that row, so DOWN from New game skips to Options.
        MainCanvas.indexShorts[287 + 1 * 4 + 2] = 1;
        try {
            GameDriver.press(GameDriver.DOWN);
            assertEquals("Options", GameDriver.selected());
        } finally {
            // The change is undone in finally, because the menu tables stay in memory for every
            // later test in this JVM.
            MainCanvas.indexShorts[287 + 1 * 4 + 2] = 0;
        }
    }

    @Test
    public void selectOpensSubMenusAndBackReturns() {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, GameDriver.menu());
        assertEquals("Sound", GameDriver.selected());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(8, GameDriver.menu());
        assertEquals("the cursor comes back where it was", "Options", GameDriver.selected());
    }

    @Test
    public void helpAndAboutPagesScroll() {
        select("Help");
        assertEquals(3, GameDriver.menu());
        assertTrue("the help text needs more than one page", MainCanvas.scrollMax > 0);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, MainCanvas.textScroll);
        // One DOWN more than scrollMax would pass the last line if scrolling did not stop there.
        for (int i = 0; i <= MainCanvas.scrollMax; i++)
            GameDriver.press(GameDriver.DOWN);
        assertEquals("scrolling stops at the last line", MainCanvas.scrollMax, MainCanvas.textScroll);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        select("About");
        assertEquals(11, GameDriver.menu());
        assertTrue("the about page ends with the version", MainCanvas.pageText.endsWith(MainCanvas.messages[2]));
    }

    @Test
    public void noDropsAConfirmedItem() {
        select("Exit");
        assertTrue(MainCanvas.confirming);
        assertEquals("Exit?", MainCanvas.confirmText);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(MainCanvas.confirming);
        assertTrue("the game still runs", MainCanvas.gameThread != null);
        assertEquals(8, GameDriver.menu());
    }

    @Test
    public void optionsToggleAndAreStored() {
        select("Options");
        GameDriver.press(GameDriver.SELECT);
        assertEquals(0, MainCanvas.options[0]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(0, MainCanvas.options[1]);
        // The ropt record holds one byte per option, three in all; the third is never touched and
        // stays 0.
        assertArrayEquals(new byte[] {0, 0, 0}, MainCanvas.readRecord("ropt"));
        // Dropping the options from memory makes loadOptions read them back from the record.
        MainCanvas.options = null;
        MainCanvas.loadOptions();
        assertArrayEquals("the next start reads them back", new byte[] {0, 0, 0}, MainCanvas.options);
        // The cursor is still on the second row, so these presses set options 1 and 0 back to 1
        // and leave sound on for later tests.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        assertArrayEquals(new byte[] {1, 1, 0}, MainCanvas.readRecord("ropt"));
    }

    @Test
    public void highScoresListTheStoredTableAndResetRestoresIt() {
        // An entry of 9000000 becomes the first row, and the ten rows then end with a default
        // entry, Mr.G.
        MainCanvas.addScoreEntry(0, "Tester", 9000000, 0, 0, "");
        select("High scores");
        assertEquals(1, GameDriver.menu());
        assertEquals("ten rows", 10, MainCanvas.lineCount);
        assertEquals("1 Tester", MainCanvas.lineTexts[0]);
        assertEquals("9000000", MainCanvas.lineRightTexts[0]);
        assertEquals("10 Mr.G", MainCanvas.lineTexts[9]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        select("Options");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("Reset scores", GameDriver.selected());
        GameDriver.press(GameDriver.SELECT);
        assertEquals("Reset scores?", MainCanvas.confirmText);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // Clearing scoreTable makes loadScores read the stored table, which after the reset starts
        // again with Mr.G at 5000000.
        MainCanvas.scoreTable = null;
        MainCanvas.loadScores(0);
        assertEquals("Mr.G", MainCanvas.scoreNames[0]);
        assertEquals(5000000, MainCanvas.scoreTable[0]);
    }

    private static void select(String label) {
        for (int i = 0; i < 10 && !label.equals(GameDriver.selected()); i++)
            GameDriver.press(GameDriver.DOWN);
        assertEquals(label, GameDriver.selected());
        GameDriver.press(GameDriver.SELECT);
    }
}

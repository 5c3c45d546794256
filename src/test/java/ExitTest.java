/*
 * Checks that Exit, reached by pressing UP from the main menu's first row and confirmed with yes,
 * destroys the MIDlet and stops its game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAfterYesDestroysTheMidlet() {
        GameDriver.toMainMenu(true);
        GameDriver.press(GameDriver.UP);
        assertEquals("Exit", GameDriver.selected());
        GameDriver.press(GameDriver.SELECT);
        assertEquals("Exit?", MainCanvas.confirmText);
        // These are raw key calls rather than press, because press waits for two more frames, and
        // a stopped game loop never paints them.
        MainCanvas.instance.keyPressed(GameDriver.SOFT_LEFT);
        MainCanvas.instance.keyReleased(GameDriver.SOFT_LEFT);
        GameDriver.await("the MIDlet to be destroyed", () -> GameMidlet.gameCanvas == null);
        assertNull("the game loop has stopped", MainCanvas.gameThread);
        assertNull(GameMidlet.display);
    }
}

/*
 * Plays a first start. Answering no to the sound question leaves option 0 at 0, and the intro
 * loads its title, runs and ends by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void noLeavesSoundOffAndTheIntroEndsInTheMainMenu() {
        GameDriver.start();
        assertEquals("Sound on?", MainCanvas.confirmText);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, MainCanvas.options[0]);
        GameDriver.await("the intro", () -> MainCanvas.showSplash);
        assertNotNull("the intro's title is loaded", MainCanvas.images[MainCanvas.indexShorts[71 + 3]]);
        // no key: the intro presses its own key when it is over
        GameDriver.await("the end of the intro", () -> !MainCanvas.showSplash);
        // Menu 8 is the main menu, which still has to open after the intro is gone.
        GameDriver.await("the main menu", () -> GameDriver.menu() == 8);
        assertEquals(3, MainCanvas.screenState);
        assertTrue(MainCanvas.itemCount > 0);
    }
}

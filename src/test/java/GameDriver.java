import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Runs GameMidlet in MicroEmulator's headless host inside the test JVM and plays it through the
 * canvas's key callbacks, with the codes the game's own device sends.
 */
final class GameDriver {
    /**
     * These are the codes the game's own device sends: soft keys are positive, directions
     * negative. SELECT is 5, not the 5 key, which sends 53.
     */
    static final int SOFT_LEFT = 57345, SOFT_RIGHT = 57346, UP = -57377, DOWN = -57378;
    static final int LEFT = -57379, RIGHT = -57380, SELECT = 5;

    private GameDriver() {
    }

    /** Starts the MIDlet once per JVM and waits for the first-run question. */
    static void start() {
        // Only the first test class in the JVM starts the MIDlet. Later classes go on with the
        // running game and its stored records, not with a fresh start.
        if (MainCanvas.instance == null) {
            // Frames at a phone's rate: the table moves by the time between two frames.
            EventDispatcher.maxFps = 30;
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        }
        // The question's text must be ready too, or the first key could come before the dialog can
        // take it.
        await("the first-run question", () -> MainCanvas.confirming && MainCanvas.pendingItem == 17
                && MainCanvas.textReady);
        int frame = MainCanvas.frameCounter;
        // Two more frames show that the loop is running before any key is sent.
        await("the game loop", () -> MainCanvas.frameCounter >= frame + 2);
    }

    /** Answers the question, skips the intro and waits for the main menu. */
    static void toMainMenu(boolean soundOn) {
        start();
        press(soundOn ? SOFT_LEFT : SOFT_RIGHT);
        await("the intro", () -> MainCanvas.showSplash);
        press(SOFT_LEFT);
        await("the main menu", () -> !MainCanvas.showSplash && MainCanvas.menuLevel == 0 && menu() == 8);
    }

    /** Starts a game with the given number of players from the main menu. */
    static void newGame(int players) {
        press(SELECT);
        await("the players screen", () -> menu() == 0);
        press(DOWN);
        // The count is stepped right until it matches. A count the screen cannot reach would loop
        // here.
        while (MainCanvas.playerCount != players)
            press(RIGHT);
        press(UP);
        press(SELECT);
        await("the table", () -> MainCanvas.inGame && MainCanvas.gameState == 1 && MainCanvas.gameTime > 0);
    }

    static int menu() {
        // Gives -1 when no menu is open, so the lookup never indexes menuStack with a negative
        // level.
        return MainCanvas.menuLevel < 0 ? -1 : MainCanvas.menuStack[MainCanvas.menuLevel];
    }

    static String label(int item) {
        // There are four shorts per menu item, starting at 287. The fourth holds the index of the
        // item's message.
        return MainCanvas.messages[MainCanvas.indexShorts[287 + item * 4 + 3]];
    }

    /** The label of the highlighted row of the current menu. */
    static String selected() {
        return label(MainCanvas.menuItems[MainCanvas.selectedItem]);
    }

    /** A key as the phone sends it: pressed and let go, then handled by the game loop. */
    static void press(int code) {
        MainCanvas.instance.keyPressed(code);
        MainCanvas.instance.keyReleased(code);
        settle();
    }

    static void hold(int code) {
        MainCanvas.instance.keyPressed(code);
        settle();
    }

    static void release(int code) {
        MainCanvas.instance.keyReleased(code);
        settle();
    }

    /** Waits until the game loop has taken the queued keys and painted twice more. */
    static void settle() {
        // The queue must be empty first. The frames counted after that show the handled keys on
        // screen.
        await("the keys to be handled", () -> MainCanvas.keyCount == 0);
        int frame = MainCanvas.frameCounter;
        await("two more frames", () -> MainCanvas.frameCounter >= frame + 2);
    }

    static void await(String what, BooleanSupplier condition) {
        // Each wait gets 20 seconds. A timeout fails the test and names what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting the wait end early.
            throw new AssertionError(e);
        }
    }
}

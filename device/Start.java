/**
 * Opens the game in MicroEmulator's window on the plain device of this folder. MicroEmulator
 * paints as fast as the host allows, while the game moves its table by the time between two
 * frames: the frames are held to a phone's rate, as on the phones the game was made for.
 */
public class Start {
    public static void main(String[] args) {
        // Set before the emulator starts, so its first frames are already held to 30 per second.
        org.microemu.device.ui.EventDispatcher.maxFps = 30;
        org.microemu.app.Main.main(new String[] {"--device", "pinball/device.xml", "GameMidlet"});
    }
}

/*
 * Runs the game as a MIDlet: the constructor builds the canvas and starts its thread, startApp
 * shows it, and pause and destroy hide or stop it through shared static fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet{

	public static MainCanvas gameCanvas;
	public static Display display;

	
	public final void startApp() { display.setCurrent(gameCanvas); }

	public final void pauseApp() { 
		if (gameCanvas != null) gameCanvas.hideNotify();
		// Runs after hideNotify, so the canvas handles being hidden before the app reports itself
		// paused.
		notifyPaused(); 
	}

	public final void destroyApp(boolean unconditional) { 
		// The guard skips stopGame when canvas creation failed in the constructor.
		if (gameCanvas != null) MainCanvas.stopGame();
		gameCanvas = null;
		if (display != null) display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}
	
	public final void quit() { destroyApp(false); }
	
	public GameMidlet() {
		
		display = Display.getDisplay(this);
		try {
			// create the canvas and start its game loop thread
			gameCanvas = new MainCanvas(this); 
		    MainCanvas.gameThread.start();	
		} catch (Exception e) { e.printStackTrace(); }

	}
}

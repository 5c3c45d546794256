import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas
	implements Runnable
{

	public static final byte[] paletteTag = "PLTE".getBytes();

	public static final byte[] trnsChunk = "tRNS".getBytes();

	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

	public static short[][] shortTable;

	public static boolean initialized = false;
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] buffer12359 = new byte[12359];

	public static byte[] patternBlock = new byte[12359];

	public static Image[] images = new Image[79];
	public static int[] imageSizes = new int[79];

	public static int cursor = 0;

	public static boolean[] flagArray;

	public static boolean drawing = false;

	public static Font smallFont = Font.getFont(0, 0, 8);

	public static Font boldFont = Font.getFont(64, 1, 0);

	public static Font largeFont = Font.getFont(64, 1, 16);

	public static Font fontSmall = Font.getFont(0, 0, 8);

	public static int textColor;

	public static int selectedIndex = -1;

	public static int lastFontTick = -1;

	public static Graphics backBuffer = null;

	public static int clipX = 0;
	public static int clipY = 0;
	public static int screenWidth = 176;
	public static int clipH = 180;
	public static int cameraX;
	public static int currentTime;
	public static int activeTime;
	public static int frameDelta;
	public static boolean blinkPhase;
	public static int blinkStart;
	public static boolean paused2;
	public static int elapsedMs;
	public static int lastTime;
	public static int health;
	public static int avgFrame;
	public static int bonusScore;
	public static int[] dpadState = new int[4];
	public static byte[] options;
	public static byte[] headerData;
	public static short[] flags;
	public static int[] frameOffsets;
	public static boolean inputLocked;
	public static boolean paused;
	public static int loadProgress;
	public static DataInputStream dataInput;
	public static String[] messages = new String[106];
	public static int[] costs = new int[20];
	public static boolean[] keyDown = new boolean[60];
	public static boolean[] entryFlags = new boolean[20];
	public static int keyCount = 0;
	public static boolean dirty3;
	public static Graphics graphics;

	public static boolean inMenu = false;
	public static boolean gameOver;
	public static boolean atRoot;
	public static boolean inGame;
	public static boolean loadingScreen;
	public static boolean fireHeld;
	public static GameMidlet menu;
	public static Thread gameThread;
	public static MainCanvas instance;
	public static boolean exitRequested;
	public static boolean inDialog;
	public static boolean editing;
	public static boolean sessionFlag;
	public static boolean autoFire;
	public static int counter;
	public static String editText;
	public static int itemCount;
	public static String statusText;
	public static int animFrame;
	public static int deathCount;
	public static int bulletCount;
	public static int scrollThumbY;
	public static int cursorY;
	public static int nameVisibleRows;
	public static int jumpTimer;
	public static int currentTableId;
	public static int[] choiceIndexes;
	public static int comboCount;
	public static int savedValue;
	public static int drawMode;
	public static int cameraShake;
	public static int boxWidth;
	public static int boxHeight;
	public static String pendingText;
	public static int pendingValue;
	public static int monthOfYear;
	public static int bgIndex;
	public static boolean dirty2;
	public static int stateValue;
	public static int auxValue;
	public static int canvasWidth;
	public static int lastValue;
	public static int nextState;
	public static int viewBottom;
	public static int countdown;
	public static int pendingKey;

	// Pick a dimension by flag bits: half of it for bit 0, all of it for bit 3, otherwise zero.
	public static final int scaleByFlagOne(int s, int x) {
		// Bits 1 and 8 match Graphics.HCENTER and Graphics.RIGHT, giving the offset from an anchor
		// to the left edge.
		return (s & 1) != 0 ? (x >> 1) : (s & 8) != 0 ? x : 0;
	}

	// Second variant of flag-scaled dimension (bit 1 = half-size, bit 5 = full size).
	public static final int scaleByFlagTwo(int s, int x) {
		// Bits 2 and 32 match Graphics.VCENTER and Graphics.BOTTOM, giving the offset to the top
		// edge.
		return (s & 2) != 0 ? (x >> 1) : (s & 32) != 0 ? x : 0;
	}

	// Draw a string with the font from the flags, optionally upper/lower-cased, with a shadow (0x200) or outline (0x400).
	public static final void drawText(int flags, String text, int x, int y, int anchor) {		if ((flags & 8192) != 0)
			text = text.toUpperCase();

		// When both case bits are set the result ends lower-case.
		if ((flags & 16384) != 0)
			text = text.toLowerCase();

		setFontFor(graphics, flags & 0x7f);
		// The caller's color is kept for the main text; shadow and outline use textColor.
		int itemCount = graphics.getColor();
		graphics.setColor(textColor);

		if ((flags & 512) != 0)
			graphics.drawString(text, x - 1, y + 1, anchor);

		if ((flags & 1024) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}	graphics.setColor(itemCount);
		graphics.drawString(text, x, y, anchor);	}

	// Get the pixel width of a rendered text string for the given font flags.
	public static final int textWidth(int flags, String text) {		Font font = fontFor(flags);		return font.stringWidth(text);
	}

	// Return the Font object for the given font selector index (0=small, 1=bold, 2=large, 16=second small font).
	public static final Font fontFor(int flags) {
		// Only the low 7 bits choose the font, so flag words like 1024 select the small font;
		// unknown selectors give null.
		switch (flags & 127) {
			case 0:
				return smallFont;

			case 1:
				return boldFont;

			case 2:
				return largeFont;

			default:
				if ((flags & 127) == 16)
					return fontSmall;

				return null;
		}
	}

	// Set the font on the target, skipping the call when the same font was already set on it this frame.
	public static final void setFontFor(Graphics target, int flags) {		flags &= 127;		if (backBuffer != target || lastFontTick != cameraX || selectedIndex != flags) {
			backBuffer = target;
			lastFontTick = cameraX;
			selectedIndex = flags;
			target.setFont(fontFor(selectedIndex));		}
	}

	// Return the pixel height of a font for the given font flags.
	public static final int fontHeight(int flags) {
		switch (flags & 127) {
			case 0:
				return smallFont.getHeight();

			case 1:
				return boldFont.getHeight();

			case 2:
				return largeFont.getHeight();
		}

		if ((flags & 127) == 16)
			return fontSmall.getHeight();

		// Unknown selectors give -1 instead of a height.
		return -1;
	}

	public static final void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		screenWidth = width;
		clipH = height;
		applyClip();
	}

	public static final void applyClip() {
		graphics.setClip(clipX, clipY, screenWidth, clipH);	}

	// Draw a horizontal line by filling a 1-pixel tall rectangle between the two X positions at row y.
	public static final void drawHLine(int x1, int y, int x2) {
		// The width is x2 - x1, so column x2 is not filled and equal ends draw nothing.
		if (x2 < x1) {
			int t = x1;
			x1 = x2;
			x2 = t;
		}	graphics.fillRect(x1, y, x2 - x1, 1);
	}

	// Rasterizes a triangle by sorting its vertices by Y and filling horizontal scanlines between the two edge walkers using 8.8 fixed-point deltas (bounds-checked against the 180px viewport).
	public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Three compare-and-swaps order the vertices so that y1 <= y2 <= y3.
		if (y2 < y1) {
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;		}
		if (y3 < y2) {
			int t = y3;
			y3 = y2;
			y2 = t;
			t = x3;
			x3 = x2;
			x2 = t;		}
		if (y2 < y1) {
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;		}
		// Nothing is drawn when the whole triangle lies above row 0 or below row 180.
		if (y3 < 0 || y1 > 180)
			return;

		int dy12 = y2 - y1;
		int dy13 = y3 - y1;
		int dy23 = y3 - y2;
		int step12 = 0;
		int step13 = 0;
		int step23 = 0;
		// Edge slopes are x per row in 8.8 fixed point, e.g. x 0 to 10 over 4 rows gives 640, so
		// offsets >> 8 step 0, 2, 5, 7; zero-height edges keep 0.
		if (dy12 != 0)
			step12 = ((x2 - x1) << 8) / dy12;
		if (dy13 != 0)
			step13 = ((x3 - x1) << 8) / dy13;
		if (dy23 != 0)
			step23 = ((x3 - x2) << 8) / dy23;
		int offsetA = 0;
		int offsetB = 0;
		for (int row = y1; row < y2; row++) {
			drawHLine(x1 + (offsetA >> 8), row, x1 + (offsetB >> 8));
			offsetA += step12;
			offsetB += step13;		}
		// Only the short edge restarts at vertex 2; the long edge 1-3 continues, and row y3 itself
		// is not drawn.
		offsetA = 0;
		for (int row = y2; row < y3; row++) {
			drawHLine(x2 + (offsetA >> 8), row, x1 + (offsetB >> 8));
			offsetA += step23;
			offsetB += step13;		}
	}

	// Reset the animation/timing state: frame counter, timer history, paused flag.
	public static final void resetTiming() {
		cameraX = 0;
		elapsedMs = 0;
		lastTime = 0;
		health = 0;
		bonusScore = (int)System.currentTimeMillis();
		frameDelta = 0;
		activeTime = 0;
		currentTime = 0;
		paused2 = false;
		for (int i = 0; i < 4; i++)
			dpadState[i] = 0;

		blinkPhase = true;
		blinkStart = 0;
	}

	// Advance one animation tick: sync system clock deltas and update timing state.
	public static final void updateTiming() {
		// bonusScore is the clock base, so elapsedMs counts from the last resetTiming; int
		// truncation is harmless because differences wrap consistently.
		cameraX++;		lastTime = currentTime;
		elapsedMs = (int)System.currentTimeMillis() - bonusScore;

		int i = elapsedMs - lastTime;
		// A jump of more than one second (clock change, suspend) moves the base so that elapsedMs
		// carries on from lastTime instead of leaping.
		if (i < -1000 || i > 1000) {
			bonusScore += i;
			elapsedMs = (int)System.currentTimeMillis() - bonusScore;		}
		// dpadState holds the last four elapsedMs samples, oldest first; health counts how many
		// are valid, up to 4.
		for (int j = 0; j < 3; j++)
			dpadState[j] = dpadState[j + 1];

		dpadState[3] = elapsedMs;
		if (health < 4)
			health++;
		// Mean step over the history, e.g. samples 0,16,32,48 with health 4 give (48-0)/4 = 12.
		avgFrame = (elapsedMs - dpadState[4 - health]) / health;
		currentTime += avgFrame;
		// The shift binds looser than the minus, so this moves currentTime a quarter of the way
		// toward the real clock, e.g. 100 toward 140 adds 10.
		currentTime += elapsedMs - currentTime >> 2;
		frameDelta = currentTime - lastTime;
		// activeTime only advances while in game and not paused2.
		if (inGame && !paused2)
			activeTime += frameDelta;
		if (currentTime - blinkStart > 300) {
			blinkPhase = !blinkPhase;
			blinkStart = currentTime;		}
	}

	// Load options from persistent storage or set defaults.
	public static final void loadOptions() {
		options = readRecord("ropt");
		// Anything but exactly three bytes is replaced by defaults {1, 1, 0}.
		if (options == null || options.length != 3) {
			options = new byte[3];
			for (int i = 0; i < 3; i++)
				options[i] = 0;

			options[0] = 1;
			options[1] = 1;		}
	}

	// Persist the options byte array to the 'ropt' record store.
	public static final void saveOptions() {
		writeRecord("ropt", options);
	}

	// Load the main resource table ('i' file): header bytes, 395-short flag table, and 161-int string offset table.
	public static final void loadResources() {
		try {
			// Layout of "i": 27 header bytes, 395 big-endian shorts, 161 big-endian ints; a read
			// error leaves the arrays partly filled.
			openResource("i", 0L);			headerData = new byte[27];
			readFully(0, 27, headerData);
			flags = new short[395];
			for (int i = 0; i < 395; i++)
				flags[i] = dataInput.readShort();
			frameOffsets = new int[161];
			for (int j = 0; j < 161; j++)
				frameOffsets[j] = dataInput.readInt();
			closeStream();		}
		catch (IOException ioexception) { return; }	}

	// Dispatch a repaint to the appropriate draw handler (loading indicator, playing frame, menu or game scene).
	public static final void drawFrame() {
		if (loadingScreen) {
			if (paused) {				String s = messages[45];
				// One to three dots, cycling with loadProgress.
				for (int i = 0; i < 1 + loadProgress % 3; i++)
					s = new StringBuffer().append(s).append('.').toString();

				// Measured with the full "..." so the box and the text's left edge stay put as
				// dots change; the box is the width plus a quarter, e.g. 80 gives 100.
				loadProgress++;				int textW = textWidth(1024, new StringBuffer().append(messages[45]).append("...").toString());
				int boxW = textW + (textW >> 2);
				int lineH = smallFont.getHeight();
				int boxY = 90 - (lineH >> 1) - lineH;
				graphics.setColor(0);
				// Centered on 88,90 with a black drop shadow offset by -1,+2.
				graphics.fillRect(88 - (boxW >> 1) - 1, boxY + 2, boxW, lineH << 1);
				graphics.setColor(15117872);
				graphics.fillRect(88 - (boxW >> 1), boxY, boxW, lineH << 1);
				graphics.setColor(0xffffff);
				graphics.drawRect(88 - (boxW >> 1), boxY, boxW, lineH << 1);
				graphics.setColor(0xffffff);
				drawText(0x400, s, 88 - (textWidth(1024, new StringBuffer().append(messages[45]).append("...").toString()) >> 1), 90, 36);
				// Cleared so that only the requested paint draws the box.
				paused = false;
				return;			}
			drawPlayingFrame();
			return;		}
		if (!inGame) {			paint2();
			return;		}
		renderScene();
	}

	// Advance the timer and forward the values to handleTick once initialization is done.
	public static final void tick(int dx, int dy) {
		// inputLocked is set by startGame, so ticks before that are ignored; openResource also
		// ticks through here.
		if (!inputLocked)
			return;
		updateTiming();		handleTick(dx, dy);
	}

	// Request the loading indicator and wait until it has been painted.
	public static final void showLoading() {
		paused = true;
		waitForPaint();
	}

	public final void hideNotify() {
		stopAllSounds();
		if (inGame) {
			pauseGame2();
		}
	}

	public final void showNotify() {
		clearKeys();
		fireHeld = true;
	}

	// Read the first record of a named RMS record store, or null if it cannot be read.
	public static final byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] result = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// Only record 1 is used; a missing store gives null.
			result = store.getRecord(1);
		}
		catch (Exception ignored) {}
		try {
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception ignored) {}		return result;
	}

	// Write data into a named RMS record store (creates it if absent).
	public static final boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			buffer.write(data, 0, data.length);
			byte[] result = buffer.toByteArray();

			// The first record added to a fresh store gets id 1, which later calls overwrite.
			if (store.getNumRecords() == 0)
				store.addRecord(result, 0, result.length);
			else
				store.setRecord(1, result, 0, result.length);		}
		catch (Exception ignored) {
			ok = false;		}		try {
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception ignored) {}		return ok;
	}

	// Delete a named RMS record store.
	public static final void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
			return;		}
		catch (Exception exception) { return; }	}

	// Close and release the current open resource stream.
	public static final void closeStream() {
		if (dataInput != null) {
			try {
				dataInput.close();
			}
			catch (Exception ignored) {}
			dataInput = null;
		}
	}

	// Open a named resource bundle file and seek to the given byte offset.
	public static final void openResource(String prefix, long offset) {
		try {
			// Only one resource stream is open at a time; the previous one is closed first.
			tick(4, (int)offset);			closeStream();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(prefix).toString()));
			// skip may move fewer bytes than asked, so it is repeated.
			while (offset > 0L)
				offset -= stream.skip(offset);
			dataInput = stream;		}
		catch (Exception exception) { return; }	}

	// Read exactly 'count' bytes from the current stream into buf starting at offset.
	public static final void readFully(int offset, int count, byte[] buf) throws IOException {		while (count > 0) {
			// read may return fewer bytes than asked, so the loop continues until count is done.
			int n = dataInput.read(buf, offset, count);
			offset += n;
			count -= n;
		}
	}

	// Skip exactly 'skip' bytes in the current stream.
	public static final void skipFully(long skip) throws IOException {
		while (skip > 0L)
			skip -= dataInput.skip(skip);
	}

	// Load a raw byte chunk from a numbered resource file.
	public static final byte[] readBytesChunk(int chunkId, int offset, int size, byte[] buf) {
		if (buf == null || buf.length < size)
			buf = new byte[size];
		try {
			openResource(new StringBuffer("b").append(chunkId).toString(), offset);
			readFully(0, size, buf);
			closeStream();		}
		catch (IOException ioexception) {}
		return buf;
	}

	// Load a big-endian int chunk from a numbered resource file.
	public static final int[] readIntChunk(int chunkId, int offset, int size, int[] buf) {
		// size is in bytes, so size 10 reads 2 ints and ignores the last 2 bytes; the buffer is
		// reused when large enough.
		if (buf == null || buf.length < size >> 2)
			buf = new int[size >> 2];
		try {
			openResource(new StringBuffer("b").append(chunkId).toString(), offset);
			for (int i = 0; i < size >> 2; i++)
				buf[i] = dataInput.readInt();

			closeStream();
			return buf;		}
		catch (IOException ioexception) {}
		return buf;
	}

	// Load a big-endian short chunk from a numbered resource file.
	public static final short[] readShortChunk(int chunkId, int offset, int size, short[] buf) {
		if (buf == null || buf.length < size >> 1)
			buf = new short[size >> 1];
		try {
			openResource(new StringBuffer("b").append(chunkId).toString(), offset);
			for (int i = 0; i < size >> 1; i++)
				buf[i] = dataInput.readShort();

			closeStream();
			return buf;
		}
		catch (Exception exception) {}
		return buf;
	}

	// Vibrate the device for `duration` ms if vibration option is enabled (options[1] != 0).
	public static final void vibrate(int duration) {
		if (options[1] != 0)
			GameMidlet.display.vibrate(duration);
	}

	public static final void clearStrings(int idx) {
		// flags[37 + idx] up to flags[38 + idx] is the message index range of group idx.
		for (int i = flags[37 + idx]; i < flags[37 + (idx + 1)]; i++)
			messages[i] = null;
	}

	// Load a string group from resource by index into the messages array.
	public static final void loadStrings(int idx) {
		// A group counts as loaded when its first slot is filled; clearStrings empties it so it
		// reloads.
		if (messages[flags[37 + idx]] != null)
			return;
		try {
			// frameOffsets[idx] is the byte offset of the group in "l"; strings use readUTF's
			// length-prefixed form.
			openResource("l", frameOffsets[idx]);
			for (int i = flags[37 + idx]; i < flags[37 + (idx + 1)]; i++)
				messages[i] = dataInput.readUTF();
			closeStream();
			return;
		}
		catch (Exception exception) { return; }
	}

	// Replace the first occurrence of %N (1-based index idx) in s with replacement and return the result.
	public static final String replacePlaceholder(String s, String replacement, int idx) {
		int i = s.indexOf(new StringBuffer("%").append(idx).toString());		if (i == -1)
			return s;

		// Two characters are cut at the match, so the marker is "%" plus one digit, e.g. "Hi %1!"
		// with "Bob" gives "Hi Bob!".
		s = new StringBuffer().append(s.substring(0, i)).append(replacement).append(s.substring(i + 2, s.length())).toString();
		return s;	}

	// Replace %1, %2, ... placeholders in s with the corresponding strings from pList and return the formatted result.
	public static final String formatPlaceholders(String s, String[] pList) {
		// Replacements are applied in order, so a "%2" inside the first replacement is itself
		// replaced later.
		for (int i = 0; i < pList.length; i++)
			s = replacePlaceholder(s, pList[i], i + 1);

		return s;
	}

	public static final void clearKeys() {
		keyCount = 0;
		for (int i = 0; i < 60; i++)
			keyDown[i] = false;
	}

	// lcdui callback for a key-press event: release held keys and queue the press for the game loop.
	public final void keyPressed(int event) {		if (event >= 60 | event < 0)
			return;
		dirty3 = true;

		// The queue arrays hold 20 entries; at 19 the whole queue and held-key state are dropped
		// rather than overflowing.
		if (keyCount >= 19) {
			clearKeys();
		}

		event += 0;
		// Every key still marked down gets a release queued before the new press.
		for (int i = 0; i < 60; i++) {
			if (keyDown[i])
				keyReleased(i);
		}

		for (int i = 0; i < keyCount; i++) {
			if (entryFlags[i]) {
				// A press at the tail of the queue is removed so the new press takes its place.
				if (i == keyCount - 1)
					keyCount--;
				else
					entryFlags[keyCount] = false;			}
		}

		costs[keyCount] = event;
		entryFlags[keyCount] = true;
		keyCount++;	}

	// lcdui callback for a key-release event: map special key codes to presses, otherwise queue the release.
	public final void keyReleased(int event) {
		// These raw codes are turned into presses of queue keys 21, 22 and 1 to 4 instead of
		// releases.
		if (event == 57345) {
			keyPressed(21);
			return;
		}

		if (event == 57346) {
			keyPressed(22);
			return;
		}

		if (event == -57377) {
			keyPressed(1);
			return;
		}

		if (event == -57378) {
			keyPressed(2);
			return;
		}

		if (event == -57379) {
			keyPressed(3);
			return;
		}

		if (event == -57380) {
			keyPressed(4);
			return;
		}

		// Only codes 0 to 59 fit keyDown; others are dropped.
		if (event >= 60 | event < 0)
			return;
		dirty3 = true;

		if (keyCount >= 19) {
			clearKeys();
		}

		event += 0;
		costs[keyCount] = event;
		entryFlags[keyCount] = false;
		keyCount++;	}

	// Drain the pending input queue and dispatch each event to handleKey (menu) or handleKeyInput (in-game).
	public final void processKeys() {
		for (int i = 0; i < keyCount; i++) {
			int event = costs[i];

			if (entryFlags[i]) {
				// Presses go to handleKey in the menu and handleKeyInput in game.
				keyDown[event] = true;
				if (!inGame)
					handleKey(event);
				else
					handleKeyInput(event);			}
			else if (keyDown[event]) {
				keyDown[event] = false;
				if (inGame)
					applySelection(event);			}
		}

		// The queue is emptied after each pass; key state persists in keyDown.
		keyCount = 0;	}

	// Values below 65536 are compared directly; otherwise the high 16 bits give a count and the low 16 bits a start index into the flags table.
	public static final boolean containsShort(int target, int packed) {
		if (packed < 65536) {
			boolean found = false;
			if (target == packed)
				found = true;
			return found;
		}

		// e.g. packed (3 << 16) | 100 checks flags[100] to flags[102].
		for (int i = 0; i < packed >> 16; i++)
			if (flags[(packed & (char)-1) + i] == target)
				return true;

		return false;
	}

	// Convert character code c to its decimal digit value 0-9, or return -1 if non-numeric.
	public static final int digitValue(int c) {
		int v = c - 48;		if (v >= 0 && v <= 9)
			return v;

		return -1;
	}

	// Request a repaint and wait until it has been serviced.
	public final void requestRepaint() {
		// inMenu means a paint is wanted and gameOver means it has finished; paint ignores calls
		// made while inMenu is false.
		gameOver = false;		inMenu = true;		repaint();
		serviceRepaints();
	}

	// Standard lcdui paint override: call drawFrame when a repaint was requested.
	public final void paint(Graphics g) {
		// A new Graphics may arrive each paint, so the font cache in setFontFor is forced to miss.
		selectedIndex = -1;
		if (!inMenu)
			return;		inMenu = false;
		graphics = g;
		drawFrame();
		gameOver = true;	}

	// Paint the loading screen and spin-wait until painting has finished.
	public static final void waitForPaint() {
		// If a requested paint has not finished yet, no second one is queued.
		if (!gameOver)
			return;
		fireHeld = false;
		// drawFrame shows the loading indicator while this flag is set.
		loadingScreen = true;
		instance.requestRepaint();
		do {
			try {
				Thread.yield();
			}
			catch (Exception exception) {}
		}
		while (!gameOver);
		loadingScreen = false;
	}

	// One-time initialization: load options and string group 1, then reset the state.
	public static final void startGame() {
		if (inputLocked)
			return;		loadOptions();
		bgIndex = -1;		loadStrings(1);
		inputLocked = true;
		resetState();
		initGame2();	}

	public final void run() {
		inputLocked = false;
		currentTableId = -1;
		// Set so that the first waitForPaint is not skipped.
		gameOver = true;
		loadResources();
		startGame();
		atRoot = false;
		inGame = false;
		loadingScreen = false;
		fireHeld = false;
		paused = false;
		updateLayout();
		clearKeys();
		while (gameThread != null) {
			updateTiming();
			processKeys();
			// stopGame can clear gameThread from another thread, so it is checked after every step
			// that may take time.
			if (gameThread == null)
				return;			if (inGame) {
				// tickFrame returning false leaves the game and rebuilds the menu.
				if (!tickFrame()) {
					if (gameThread == null)
						return;					pauseGame();
					resetTiming();
					atRoot = false;
					inGame = false;
					fireHeld = false;
					updateLayout();
					clearKeys();				}
			}
			else if (!updateScroll()) {
				if (gameThread == null)
					return;				fireHeld = false;
				inGame = true;
				if (!atRoot) {
					clearText();
					resetTiming();
					atRoot = true;
					resetGame();				}
				else if (pendingText != null)
					layoutText(cameraShake, pendingText, boxWidth, boxHeight, false);
				clearKeys();
			}
			if (gameThread == null)
				return;			if (fireHeld) {
				instance.requestRepaint();
				// Waits until the paint is done and no key event arrived during the wait, since
				// key callbacks set dirty3.
				do {
					dirty3 = false;					try {
						Thread.yield();
					}
					catch (Exception exception) {}
				}
				while (!gameOver || dirty3);
				fireHeld = false;
				continue;			}
			if (gameThread == null)
				return;			try {
				Thread.yield();
			}
			catch (Exception exception) {}
		}	}

	// Stop the game thread, stop sounds and save the options.
	public static final void stopGame() {
		gameThread = null;
		stopAllSounds();
		saveOptions();
	}

	// Forward to the MIDlet's quit handler.
	public static final void closeMenu() {
		menu.quit();
	}

	// Leave game mode and rebuild the menu layout.
	public static final void pauseGame2() {
		inGame = false;
		updateLayout();
	}

	// Reset the lifecycle flags and pending menu ids.
	public static final void resetState() {
		inDialog = true;
		sessionFlag = false;
		autoFire = false;
		animFrame = -1;
		deathCount = -1;
		scrollThumbY = -1;
		editing = false;
		jumpTimer = 1;	}

	// Reconfigure the scrollable menu area: compute bulletCount visible rows, reset the menu,
	// and enter the main menu or a pending sub-menu.
	public static final void updateLayout() {		if (inDialog) {
			// While inDialog, which resetState sets, the layout opens edit screen 17 instead of a
			// menu.
			loadFrames(11);
			loadStrings(3);
			options[0] = 0;
			beginEdit(17);
			return;		} else {
			// Rows of small text left after header and footer, e.g. height 14 gives (180 - 20 -
			// 23) / 14 = 9.
			bulletCount = ((180 - (fontHeight(1024) + 6)) - (fontHeight(0) + 8 + 1)) / fontHeight(0);
			exitRequested = false;
			resetMenu();
			if (atRoot) {
				if (deathCount != -1) {
					enterMenu(deathCount);
					deathCount = -1;
				} else {
					enterMenu(10);
				}
				stopAllSounds();
				return;
			} else {			loadStrings(0);				if (!autoFire) {
					initGame3();
					autoFire = true;
				}				enterMenu(8);
				if (animFrame != -1) {
					enterMenu(animFrame);
					animFrame = -1;
				}
			}		}	}

	// Release string group 0 and clear the status text and edit buffer.
	public static final void clearText() {		clearStrings(0);
		statusText = null;
		editText = null;
	}

}

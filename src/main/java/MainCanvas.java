import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import java.util.TimeZone;
import java.util.Vector;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static int[] crcTable;
	
	public static int crc;

	public static Image[] images = new Image[79];
	public static int lastFont = -1;
	public static int clipX = 0;
	public static int clipY = 0;
	public static int currentTime;
	public static int lastTime;
	public static boolean loadingBoxRequested;
	public static int loadProgress;
	public static int blinkTimer = 0;
	public static Graphics graphics;
	public static boolean exitRequested;
	public static Thread gameThread;
	public static MainCanvas instance;
	public static boolean paintDone;
	public static int score;
	public static int textX;
	public static int textY;
	public static int textScroll;
	public static int frameCounter;
	public static int pendingMainMenu;
	public static String statusText;
	public static Random random;
	public static boolean turnEndRequested;

	/**
	 * Builds the standard reflected CRC-32 table (polynomial 0xEDB88320), as used by PNG chunk
	 * checksums.
	 */
	public static final void buildCrcTable() {
		crcTable = new int[256];
		for(int i=0; i < 256; i++) {
			int c = i;
			for(int k=0; k < 8; k++) {
				if((c & 0x00000001) != 0)
					c = 0xEDB88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[i] = c;
		}
	}

	/**
	 * Folds size bytes into the running crc and builds the table on first use. The caller seeds
	 * crc with -1 and inverts the result, as writeChunk does.
	 */
	public static final void updateCrc(byte[] data, int size) {
		if(crcTable == null)
			buildCrcTable();
		for(int i=0; i < size; i++)
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
	}

	public static byte[] chunkBuffer = new byte[4096];

	/**
	 * Writes big-endian, as PNG length and size fields require. offset + 3 must stay below 4096.
	 */
	public static final void writeIntToChunk(int offset, int value) {
		chunkBuffer[offset + 0] = (byte)(value >>> 24);
		chunkBuffer[offset + 1] = (byte)(value >>> 16 & 0xFF);
		chunkBuffer[offset + 2] = (byte)(value >>> 8 & 0xFF);
		chunkBuffer[offset + 3] = (byte)(value & 0xFF);
	}

	/**
	 * decodeFrame parks the packed frame at the tail of this array, and the PNG is built from
	 * index 0 upward in the same array. Writing past the end throws, and decodeFrame swallows
	 * that, leaving the image slot null.
	 */
	public static byte[] pngBuffer = new byte[12359];
	public static int outPos;

	/**
	 * Writes big-endian and advances outPos by 4.
	 */
	public static final void appendInt(int value) {
		pngBuffer[outPos++] = (byte)(value >>> 24);
		pngBuffer[outPos++] = (byte)(value >>> 16);
		pngBuffer[outPos++] = (byte)(value >>> 8);
		pngBuffer[outPos++] = (byte)(value);
	}

	public static final void appendBytes(byte[] data, int size) {
		for(int i=0; i < size; i++)
			pngBuffer[outPos++] = data[i];
	}

	public static final byte[] IHDR_CHUNK = "IHDR".getBytes();
	
	public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
	

	// Appends a PNG chunk (length, type, data from chunkBuffer, CRC) to pngBuffer
	public static final void writeChunk(byte[] type, int size) {
		// The CRC covers the type and data but not the length. The -1 seed and final inversion
		// give the standard CRC-32.
		crc = -1;
		appendInt(size);
		appendBytes(type,4);
		appendBytes(chunkBuffer,size);
		updateCrc(type, 4);
		updateCrc(chunkBuffer, size);
		appendInt(~crc);
	}

	public static final byte[] IEND_CHUNK = "IEND".getBytes();

	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

	public static int tileOffset;
	public static int tileWidth;
	public static int tileHeight;
	public static int tileDataLength;

	public static byte[] tileCopy = new byte[12359];

	// Keeps a copy of the packed tile so that transformed variants can be built from it
	public static final void copyTile(int tilePos, int tileSize) {
		// Packed frame header: bytes 0-1 hold the width and bytes 2-3 the height, both big-endian.
		// Byte 4 selects the palette in palettes.
		tileOffset = tilePos;
		tileWidth = readUnsignedShort(tilePos);
		tileHeight = readUnsignedShort(tilePos + 2);
		// Every transform rewrites pngBuffer in place, so each variant reads its source header
		// and pixels from this copy.
		for(int i=0; i < tileSize; i++)
			tileCopy[i] = pngBuffer[i + tilePos];
	}

	/**
	 * reverseX mirrors left-right and reverseY mirrors top-bottom. Pixels start tileDataLength bytes
	 * after the header.
	 */
	public static final void flipTile(boolean reverseX, boolean reverseY) {
		int stride = 1;
		int offset = 0;
		int rowIndex = tileOffset + tileDataLength;
		int pixelIndex = tileDataLength;
		if(reverseX) {
			stride = -1;
			rowIndex += tileWidth - 1;
			// offset jumps from where one row ends to where the next starts. With width 4 mirrored
			// left-right only, a row is written at 3,2,1,0 and ends at -1, so +8 lands on 7, the
			// last pixel of the next row. With both flags set, stride -1 runs straight through and
			// offset stays 0.
			if(!reverseY)
				offset = tileWidth * 2;
		}
		if(reverseY) {
			rowIndex += tileWidth * (tileHeight - 1);
			if(!reverseX)
				offset = -tileWidth * 2;
		}
		for(int y=0; y < tileHeight; y++) {
			for(int x=0; x < tileWidth; x++) {
				pngBuffer[rowIndex] = tileCopy[pixelIndex];
				rowIndex += stride;
				pixelIndex += 1;
			}
			rowIndex += offset;
		}
	}

	// Swaps width and height in the header and writes the pixels rotated
	public static final void rotateTile(boolean reverseX, boolean reverseY) {
		pngBuffer[tileOffset] = tileCopy[2];
		pngBuffer[tileOffset + 1] = tileCopy[3];
		pngBuffer[tileOffset + 2] = tileCopy[0];
		pngBuffer[tileOffset + 3] = tileCopy[1];
		// The default is a transpose: source pixel (x, y) lands at x*height + y, which is column y
		// of an image height wide. For width 3 and height 2, a row ends at y + 6, and yStride 1 -
		// 6 moves it to y + 1, the top of the next column.
		int xStride = tileHeight;
		int yStride = 1 - tileWidth * tileHeight;
		int rowIndex = tileOffset + tileDataLength;
		int pixelIndex = tileDataLength;
		// The flags reverse the destination along one or both axes of the transposed image. Width
		// and height were already swapped above, so encodePng reads the new size.
		if(reverseX && reverseY) {
			xStride = -tileHeight;
			yStride = tileHeight * tileWidth - 1;
			rowIndex += tileWidth * tileHeight - 1;
		} else if(reverseX) {
			yStride = -tileHeight * tileWidth - 1;
			rowIndex += tileHeight - 1;
		} else if(reverseY) {
			yStride = tileHeight * tileWidth + 1;
			xStride = -tileHeight;
			rowIndex += tileHeight * (tileWidth - 1);
		}
		for(int y=0; y < tileHeight; y++) {
			for(int x=0; x < tileWidth; x++) {
				pngBuffer[rowIndex] = tileCopy[pixelIndex];
				rowIndex += xStride;
				pixelIndex += 1;
			}
			rowIndex += yStride;
		}
	}

	public static final void transformTile(int transform) throws Exception {
		// Restores the header bytes from the copy, undoing any width and height swap left by an
		// earlier rotation.
		for(int i=0; i < tileDataLength; i++)
			pngBuffer[i + tileOffset] = tileCopy[i];
		switch(transform) {
			case 1: 
				rotateTile(true,false);
				break;
			case 2: 
				flipTile(true,true);
				break;
			case 3: 
				rotateTile(false,true);
				break;
			case 4: 
				flipTile(true,false);
				break;
			case 5: 
				flipTile(false,true);
				break;
			case 6: 
				rotateTile(false,false);
				break;
			case 7: 
				rotateTile(true,true);
				break;
			default:
				break;
		}
		encodePng(tileOffset);
	}

	/**
	 * Reads a big-endian unsigned value in the range 0-65535. Java bytes are signed, hence the
	 * +256 corrections.
	 */
	public static final int readUnsignedShort(int pos) {
		int hi = pngBuffer[pos];
		int lo = pngBuffer[pos + 1];
		if(hi < 0)
			hi += 256;
		if(lo < 0)
			lo += 256;
		return hi << 8 & 0xFF00 | lo & 0xFF;
	}

	public static boolean palettesLoaded = false;
	public static short[][] palettes;
	
	// Reads the RGB565 palettes from resource "p"
	public static final void loadPalettes() {
		// Loads only once. A failed read leaves palettesLoaded false, so the next call retries.
		if(palettesLoaded)
			return;
		try {
			openResource("p", 0L);
			// The palette count and each palette length are unsigned bytes, 0-255.
			int count = dataInput.readByte();
			if(count < 0)
				count += 256;
			int startPos = 1;
			palettes = new short[count][];
			for(int i=0; i < count; i++) {
				int palLength = dataInput.readByte();
				if(palLength < 0)
					palLength += 256;
				palettes[i] = new short[palLength];
				// Entry 0 is never read from the stream and stays 0. It is the index marked
				// transparent by tRNS in encodePng.
				for(int k=startPos; k < palLength; k++) {
					palettes[i][k] = dataInput.readShort();
				}
			}
			palettesLoaded = true;
		} catch(Exception e) {
		}
	}

	public static int pngLength;
	
	public static final Image createImage(byte[] buffer, int offset, int length) {
		return Image.createImage(buffer, offset, length);
	}

	// Builds a complete PNG file in pngBuffer from the packed tile at pos; returns the position after the pixel data
	public static final int encodePng(int pos) throws Exception {
		outPos = 0;
		byte[] tag = new byte[]{-119,80,78,71,13,10,26,10};
		appendBytes(tag,8);
		int width = readUnsignedShort(pos);
		pos += 2;
		int height = readUnsignedShort(pos);
		pos += 2;
		int palette = pngBuffer[pos];
		pos += 1;
		if(palette < 0)
			palette += 256;
		writeIntToChunk(0, width);
		writeIntToChunk(4, height);
		// IHDR: bit depth 8, colour type 3 (indexed), with default compression, filter and
		// interlace.
		chunkBuffer[8] = 8;
		chunkBuffer[9] = 3;
		chunkBuffer[10] = 0;
		chunkBuffer[11] = 0;
		chunkBuffer[12] = 0;
		writeChunk(IHDR_CHUNK, 13);
		for(int i=1; i < palettes[palette].length; i++) {
			short color = palettes[palette][i];
			// Expands RGB565 to 8 bits per channel by repeating the top bits in the low bits. This
			// maps 31 and 63 to 255 and keeps 0 at 0.
			int r = color >> 11 & 31;
			chunkBuffer[i * 3] = (byte)((r << 3) + (r >> 2));
			int g = color >> 5 & 63;
			chunkBuffer[i * 3 + 1] = (byte)((g << 2) + (g >> 4));
			int b = color & 31;
			chunkBuffer[i * 3 + 2] = (byte)((b << 3) + (b >> 2));
		}
		writeChunk(PLTE_CHUNK, palettes[palette].length * 3 + 3);
		// One-byte tRNS. chunkBuffer[0] still holds the top byte of the width from IHDR, which is
		// 0 because the width is at most 65535. Palette index 0 therefore gets alpha 0.
		writeChunk(TRNS_CHUNK, 1);
		// This is the packed header length (5 bytes), which the transforms use to find where the
		// pixels start.
		tileDataLength = pos - tileOffset;
		// zlib header 0x78 0xDA. The zlib stream is split across several IDAT chunks, which PNG
		// concatenates.
		chunkBuffer[0] = 120;
		chunkBuffer[1] = (byte)218;
		writeChunk(IDAT_CHUNK, 2);
		int a = 1;
		int b = 0;
		int idatOffset = 0;
		// Each scanline is a filter byte 0 (none) followed by width palette indices. Width 10 and
		// height 4 give 44 bytes.
		int remaining = (width + 1) * height;
		// Pixel data goes out as stored deflate blocks, with an Adler-32 checksum at the end
		do {
			// Caps n at 4087 so the 5 block-header bytes plus data fit the 4096-byte chunkBuffer.
			int n = remaining > 4087 ? 4087 : remaining;
			remaining -= n;
			for(int k=0; k < n; k++) {
				int pix = 0;
				// The first byte of every scanline is the filter byte, not a pixel.
				if(idatOffset % (width + 1) != 0) {
					pix = pngBuffer[pos];
					pos += 1;
				}
				idatOffset += 1;
				chunkBuffer[5 + k] = (byte)pix;
				if(pix < 0)
					pix += 256;
				// Adler-32 runs over the uncompressed bytes, filter bytes included.
				a += pix;
				b += a;
				a %= 65521;
				b %= 65521;
			}
			// Stored deflate block: BFINAL is set only on the last block, followed by LEN and its
			// complement NLEN, both little-endian. The do-while still emits one final block when
			// there is no pixel data.
			if(remaining == 0) {
				chunkBuffer[0] = 1;
			} else {
				chunkBuffer[0] = 0;
			}
			chunkBuffer[1] = (byte)(n & 0xFF);
			chunkBuffer[2] = (byte)(n >>> 8 & 0xFF);
			chunkBuffer[3] = (byte)(~n & 0xFF);
			chunkBuffer[4] = (byte)(~n >>> 8 & 0xFF);
			writeChunk(IDAT_CHUNK, n + 5);
		} while(remaining > 0);
		// The zlib trailer is the Adler-32 big-endian, sent as its own IDAT chunk.
		writeIntToChunk(0, (b << 16) + a);
		writeChunk(IDAT_CHUNK, 4);
		writeChunk(IEND_CHUNK, 0);
		// Total PNG length, which callers pass to createImage.
		pngLength = outPos;
		// Points past the pixel data, where decodeFrame reads the variant count.
		return pos;
	}

	// Finds the image slot of a frame; a non-zero transform selects the variant made with that transform
	public static final int frameIndex(int frameIdx, int transform) {
		// variantCodes[base + i] holds the transform code of variant i, whose image sits at
		// images[base + i + 1]. The value 15 ends the list. A matching code returns that variant's
		// image slot, and an unknown code stops at the 15 marker.
		int index = indexShorts[71 + frameIdx];
		if(transform != 0) {
			int code;
			do {
				if((code = variantCodes[index]) == 15) {
					return index;
				}
				index++;
			} while(code != transform);
		}
		return index;
	}
	
	public static final int frameHeight(int frame) {
		int index = frameIndex(frame, 0);
		return images[index].getHeight();
	}

	public static final int frameWidth(int frame) {
		int index = frameIndex(frame, 0);
		return images[index].getWidth();
	}

	public static final void loadFrames(int spriteId) {
		short count = indexShorts[43 + spriteId];
		int imgIndex = indexShorts[57 + spriteId];
		loadPalettes();
		int index = frameIndex(imgIndex, 0);
		// Frames are decoded only when the first frame's base slot is empty. The resource holds
		// count frames in sequence.
		if(images[index] == null)
			try {
				openResource("g" + spriteId, 0L);
				for(int i=0; i < count; i++) {
					loadingStep(2,imgIndex);
					decodeFrame(imgIndex);
					imgIndex++;
				}
				closeStream();
			} catch(Exception e) {
			}
	}

	public static final void decodeFrame(int frame) {
		try {
			int size = indexInts[5 + frame];
			// Reads the packed frame into the tail of pngBuffer, keeping the front free for the
			// PNG built from it.
			int position = 12359 - size - 1;
			readFully(position,size, pngBuffer);
			copyTile(position,size);
			int framePos = encodePng(position);
			images[indexShorts[71 + frame]] = createImage(pngBuffer,0,pngLength);
			int variantCount;
			// The low 4 bits give the variant count, followed by one transform-code byte per
			// variant.
			if((variantCount = pngBuffer[framePos] & 15) > 0) {
				framePos += 1;
				
				int[] transforms = new int[variantCount];
				for(int i=0; i < variantCount; i++) {
					transforms[i] = pngBuffer[framePos];
					framePos += 1;
				}
				for(int i=0; i < variantCount; i++) {
					transformTile(transforms[i]);
					images[indexShorts[71 + frame] + i + 1] = createImage(pngBuffer,0,pngLength);
					variantCodes[indexShorts[71 + frame] + i] = transforms[i];
				}
				// 15 terminates the code list that frameIndex scans.
				variantCodes[indexShorts[71 + frame] + variantCount] = 15;
			}
		} catch(Exception e) {
		}
	}
	
	public static int[] variantCodes = new int[79];

	public static final void drawFrame(int frame, int x, int y, int anchor, int transform) {
		int width = frameWidth(frame);
		int height = frameHeight(frame);
		int px = x - anchorOffsetX(anchor,width);
		int py = y - anchorOffsetY(anchor,height);
		int index = frameIndex(frame, transform);
		// Anchor 0 means top-left in MIDP.
		graphics.drawImage(images[index], px, py, 0);
	}

	public static final void unloadFrames(int spriteId) {
		short imgIndexStart = indexShorts[57 + spriteId];
		int imgIndexEnd = imgIndexStart + indexShorts[43 + spriteId] - 1;
		short index = indexShorts[71 + imgIndexStart];
		short indexEnd = indexShorts[71 + imgIndexEnd];
		for(int i = index; i <= indexEnd; i++)
			images[i] = null;
	}

	public static DataInputStream dataInput;
	
	public static short[] indexShorts;
	public static byte[] options;
	public static byte[] soundTypes;
	public static int[] indexInts;

	public static final void loadSound(int index) {
		if(!soundReady) {
			initSound();
		}
		// Covers groups 0 and 1. If any read fails, the group stays marked unloaded so a later
		// call retries it.
		if(!soundGroupLoaded[index]) {
			short start = indexShorts[148 + index];
			short count = indexShorts[146 + index];
			int pos = indexInts[80 + start];
			try {
				openResource("s", pos);
				for(int i = start; i < start + count; i++) {
					byte soundType = soundTypes[i];
					int soundSize = indexInts[134 + i];
					// Type 1 is MIDI and type 11 a tone sequence. Other types are skipped to keep
					// the stream aligned with the next entry.
					if(soundType == 1) {
						short idx = indexShorts[150 + i];
						if(players[idx] == null) {
							byte[] buff = new byte[soundSize];
							readFully(0,soundSize, buff);
							players[idx] = Manager.createPlayer(new ByteArrayInputStream(buff,0,soundSize), "audio/midi");
							players[idx].prefetch();
							players[idx].addPlayerListener(playerListener);
						} else
							skipFully(soundSize);
					} else if(soundType == 11) {
						short idx = indexShorts[150 + i];
						if(players[idx] == null) {
							byte[] buff = new byte[soundSize];
							readFully(0,soundSize, buff);
							players[idx] = Manager.createPlayer("device://tone");
							players[idx].realize();
							toneControls[idx] = (ToneControl)players[idx].getControl("ToneControl");
							toneControls[idx].setSequence(buff);
						} else
							skipFully(soundSize);
					} else
						skipFully(soundSize);
				}
				soundGroupLoaded[index] = true;
			} catch(Exception e) {
			}
		}
	}
	
	public static final void initSound() {
		soundGroupLoaded = new boolean[2];
		playerListener = 	new PlayerListener() {
			public final void playerUpdate(Player player, String event, Object eventData) {
				
			}
		};
		players = new Player[26];
		toneControls = new ToneControl[26];
		for(int i=0; i < 2; i++) {
			soundGroupLoaded[i] = false;
		}
		// Marks sound as set up, so initSound runs only before the first load.
		soundReady = true;
	}
	
	public static boolean[] soundGroupLoaded;
	public static Player[] players;
	public static ToneControl[] toneControls;
	public static PlayerListener playerListener;
	public static boolean soundReady = false;

	public static final void releaseSound(int index) {
		if(!soundReady)
			return;
		stopSound(index);
		if(soundGroupLoaded[index]) {
			short start = indexShorts[148 + index];
			short count = indexShorts[146 + index];
			for(int i = start; i < start + count; i++) {
				loadingStep(3,i);
				byte type = soundTypes[i];
				if(type == 1 || type == 11) {
					short idx = indexShorts[150 + i];
					if(players[idx] != null) {
						players[idx].close();
						players[idx] = null;
					}
				}
			}
			soundGroupLoaded[index] = false;
		}
	}

	// A count of 0 loops forever, 1 plays once
	public static final void playSound(int idx, int count) {
		try {
			// Per MMAPI, setLoopCount(-1) repeats indefinitely. 1 is the default, so no call is
			// needed for it. Exceptions are swallowed.
			if(count != 1) {
				if(count == 0) {
					count = -1;
				}
				players[idx].setLoopCount(count);
			}
			players[idx].start();
		} catch(Exception e) {
		}
	}

	public static final void startPlayer(int idx, int unused) {
		try {
			players[idx].start();
		} catch(Exception e) {
		}
	}

	public static int soundStartTick = 0;
	public static int soundPriority = 0;
	public static int soundLength = 0;

	// Starts a sound unless a higher-priority one is still playing
	public static final void playSoundEffect(int index, int priority, int loop) {
		byte soundType = soundTypes[index];
		// options[0] of 0 turns sound effects off. Type 0 entries have nothing to play.
		if(options[0] == 0 || soundType == 0)
			return;
		// A new sound replaces the current one if its priority is at least as high, or if the
		// current sound's length (soundLength) has elapsed. Example: a sound started at 1000 with
		// length 500 and priority 3 drops a priority 1 request at 1400 but lets it play at 1500.
		if(priority >= soundPriority || currentTime >= soundStartTick + soundLength) {
			stopAllSounds();
			soundStartTick = currentTime;
			soundPriority = priority;
			soundLength = indexInts[107 + index];
			if(soundType == 1) {
				short idx = indexShorts[150 + index];
				playSound(idx,loop);
			}
			if(soundType == 11) {
				short id = indexShorts[150 + index];
				startPlayer(id,loop);
			}
		}
	}

	public static final void stopPlayer(int index) {
		short idx = indexShorts[150 + index];
		byte type = soundTypes[index];
		if(type == 1) {
			// Clears the priority tracking so any sound may start next.
			soundStartTick = 0;
			soundPriority = 0;
			soundLength = 0;
			try {
				players[idx].stop();
			} catch(Exception e) {
			}
		}
		if(type == 11) {
			soundStartTick = 0;
			soundPriority = 0;
			soundLength = 0;
			try {
				players[idx].stop();
			} catch(Exception e) {
			}
		}
	}

	public static final void stopSound(int index) {
		if(soundGroupLoaded[index]) {
			short start = indexShorts[148 + index];
			short count = indexShorts[146 + index];
			for(int i = start; i < start + count; i++)
				stopPlayer(i);
		}
	}

	public static final void stopAllSounds() {
		if(soundReady) {
			// Covers both sound groups.
			for(int i=0; i < 2; i++) {
				stopSound(i);
			}
		}
	}

	public static int shadowColor;


	public static int lastFontFrame = -1;

	public static Graphics lastFontTarget = null;

	public static int clipWidth = 176;
	public static int clipHeight = 180;
	public static int activeTime;
	public static int frameDelta;
	public static boolean blinkPhase;
	public static int blinkStart;
	public static boolean timePaused;
	public static int elapsedMs;
	public static int sampleCount;
	public static int avgFrame;
	public static int clockBase;
	public static int[] timeSamples = new int[4];
	public static boolean startupDone;
	public static String[] messages = new String[106];
	public static int[] queuedKeys = new int[20];
	public static boolean[] keyDown = new boolean[60];
	public static boolean[] queuedPresses = new boolean[20];
	public static int keyCount = 0;
	public static boolean keyEventArrived;

	public static boolean paintRequested = false;
	public static boolean gameInProgress;
	public static boolean inGame;
	public static boolean loadingScreen;
	public static boolean needsRepaint;
	public static GameMidlet midlet;
	public static boolean firstRunQuestion;
	public static boolean confirming;
	public static boolean sessionFlag;
	public static boolean savedGameChecked;
	public static String confirmText;
	public static int itemCount;
	public static int pendingGameMenu;
	public static int itemVisibleRows;
	public static int highlightY;
	public static int nameVisibleRows;
	public static int playerCount;
	public static int currentTableId;
	public static int storedFont;
	public static int storedWidth;
	public static int storedHeight;
	public static String storedText;
	public static int monthOfYear;
	public static int timeZoneOffset;
	public static boolean ballInShooterLane;
	public static int viewExtentX;
	public static int viewExtentY;
	public static int tiltMeter;
	public static int cameraY;

	// Pick a dimension by flag bits: half of it for bit 0, all of it for bit 3, otherwise zero.
	public static final int anchorOffsetX(int anchor, int size) {
		// Bits 1 and 8 match Graphics.HCENTER and Graphics.RIGHT, giving the offset from an anchor
		// to the left edge.
		return (anchor & Graphics.HCENTER) != 0 ? (size >> 1) : (anchor & Graphics.RIGHT) != 0 ? size : 0;
	}

	// Second variant of flag-scaled dimension (bit 1 = half-size, bit 5 = full size).
	public static final int anchorOffsetY(int anchor, int size) {
		// Bits 2 and 32 match Graphics.VCENTER and Graphics.BOTTOM, giving the offset to the top
		// edge.
		return (anchor & Graphics.VCENTER) != 0 ? (size >> 1) : (anchor & Graphics.BOTTOM) != 0 ? size : 0;
	}

	// Draw a string with the font from the flags, optionally upper/lower-cased, with a shadow (0x200) or outline (0x400).
	public static final void drawText(int flags, String text, int x, int y, int anchor) {		if ((flags & 8192) != 0)
			text = text.toUpperCase();

		// When both case bits are set the result ends lower-case.
		if ((flags & 16384) != 0)
			text = text.toLowerCase();

		setFontFor(graphics, flags & 0x7f);
		// The caller's color is kept for the main text; shadow and outline use shadowColor.
		int color = graphics.getColor();
		graphics.setColor(shadowColor);

		if ((flags & 512) != 0)
			graphics.drawString(text, x - 1, y + 1, anchor);

		if ((flags & 1024) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}	graphics.setColor(color);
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
	public static final void setFontFor(Graphics target, int flags) {		flags &= 127;		if (lastFontTarget != target || lastFontFrame != frameCounter || lastFont != flags) {
			lastFontTarget = target;
			lastFontFrame = frameCounter;
			lastFont = flags;
			target.setFont(fontFor(lastFont));		}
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
		clipWidth = width;
		clipHeight = height;
		applyClip();
	}

	public static final void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);	}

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
		frameCounter = 0;
		elapsedMs = 0;
		lastTime = 0;
		sampleCount = 0;
		clockBase = (int)System.currentTimeMillis();
		frameDelta = 0;
		activeTime = 0;
		currentTime = 0;
		timePaused = false;
		for (int i = 0; i < 4; i++)
			timeSamples[i] = 0;

		blinkPhase = true;
		blinkStart = 0;
	}

	// Advance one animation tick: sync system clock deltas and update timing state.
	public static final void updateTiming() {
		// clockBase is the time origin, so elapsedMs counts from the last resetTiming; int
		// truncation is harmless because differences wrap consistently.
		frameCounter++;		lastTime = currentTime;
		elapsedMs = (int)System.currentTimeMillis() - clockBase;

		int i = elapsedMs - lastTime;
		// A jump of more than one second (clock change, suspend) moves the base so that elapsedMs
		// carries on from lastTime instead of leaping.
		if (i < -1000 || i > 1000) {
			clockBase += i;
			elapsedMs = (int)System.currentTimeMillis() - clockBase;		}
		// timeSamples holds the last four elapsedMs samples, oldest first; sampleCount counts how many
		// are valid, up to 4.
		for (int j = 0; j < 3; j++)
			timeSamples[j] = timeSamples[j + 1];

		timeSamples[3] = elapsedMs;
		if (sampleCount < 4)
			sampleCount++;
		// Mean step over the history, e.g. samples 0,16,32,48 with sampleCount 4 give (48-0)/4 = 12.
		avgFrame = (elapsedMs - timeSamples[4 - sampleCount]) / sampleCount;
		currentTime += avgFrame;
		// The shift binds looser than the minus, so this moves currentTime a quarter of the way
		// toward the real clock, e.g. 100 toward 140 adds 10.
		currentTime += elapsedMs - currentTime >> 2;
		frameDelta = currentTime - lastTime;
		// activeTime only advances while in game and not timePaused.
		if (inGame && !timePaused)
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
			openResource("i", 0L);			soundTypes = new byte[27];
			readFully(0, 27, soundTypes);
			indexShorts = new short[395];
			for (int i = 0; i < 395; i++)
				indexShorts[i] = dataInput.readShort();
			indexInts = new int[161];
			for (int j = 0; j < 161; j++)
				indexInts[j] = dataInput.readInt();
			closeStream();		}
		catch (IOException ioexception) { return; }	}

	// Dispatch a repaint to the appropriate draw handler (loading indicator, playing frame, menu or game scene).
	public static final void drawScreen() {
		if (loadingScreen) {
			if (loadingBoxRequested) {				String s = messages[45];
				// One to three dots, cycling with loadProgress.
				for (int i = 0; i < 1 + loadProgress % 3; i++)
					s = s + '.';

				// Measured with the full "..." so the box and the text's left edge stay put as
				// dots change; the box is the width plus a quarter, e.g. 80 gives 100.
				loadProgress++;				int textW = textWidth(1024, messages[45] + "...");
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
				drawText(0x400, s, 88 - (textWidth(1024, messages[45] + "...") >> 1), 90, 36);
				// Cleared so that only the requested paint draws the box.
				loadingBoxRequested = false;
				return;			}
			drawLoading();
			return;		}
		if (!inGame) {			paintMenu();
			return;		}
		renderScene();
	}

	// Advance the timer and forward the values to handleTick once initialization is done.
	public static final void loadingStep(int kind, int value) {
		// startupDone is set by startUp, so ticks before that are ignored; openResource also
		// ticks through here.
		if (!startupDone)
			return;
		updateTiming();		paintLoadingStep(kind, value);
	}

	// Request the loading indicator and wait until it has been painted.
	public static final void showLoading() {
		loadingBoxRequested = true;
		waitForPaint();
	}

	public final void hideNotify() {
		stopAllSounds();
		if (inGame) {
			pauseGame();
		}
	}

	public final void showNotify() {
		clearKeys();
		needsRepaint = true;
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
			loadingStep(4, (int)offset);			closeStream();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + prefix));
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
			openResource("b" + chunkId, offset);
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
			openResource("b" + chunkId, offset);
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
			openResource("b" + chunkId, offset);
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
		// indexShorts[37 + idx] up to indexShorts[38 + idx] is the message index range of group idx.
		for (int i = indexShorts[37 + idx]; i < indexShorts[37 + (idx + 1)]; i++)
			messages[i] = null;
	}

	// Load a string group from resource by index into the messages array.
	public static final void loadStrings(int idx) {
		// A group counts as loaded when its first slot is filled; clearStrings empties it so it
		// reloads.
		if (messages[indexShorts[37 + idx]] != null)
			return;
		try {
			// indexInts[idx] is the byte offset of the group in "l"; strings use readUTF's
			// length-prefixed form.
			openResource("l", indexInts[idx]);
			for (int i = indexShorts[37 + idx]; i < indexShorts[37 + (idx + 1)]; i++)
				messages[i] = dataInput.readUTF();
			closeStream();
			return;
		}
		catch (Exception exception) { return; }
	}

	// Replace the first occurrence of %N (1-based index idx) in s with replacement and return the result.
	public static final String replacePlaceholder(String s, String replacement, int idx) {
		int i = s.indexOf("%" + idx);		if (i == -1)
			return s;

		// Two characters are cut at the match, so the marker is "%" plus one digit, e.g. "Hi %1!"
		// with "Bob" gives "Hi Bob!".
		s = s.substring(0, i) + replacement + s.substring(i + 2, s.length());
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
		keyEventArrived = true;

		// The queue arrays hold 20 entries; at 19 the whole queue and held-key state are dropped
		// rather than overflowing.
		if (keyCount >= 19) {
			clearKeys();
		}

		// Every key still marked down gets a release queued before the new press.
		for (int i = 0; i < 60; i++) {
			if (keyDown[i])
				keyReleased(i);
		}

		for (int i = 0; i < keyCount; i++) {
			if (queuedPresses[i]) {
				// A press at the tail of the queue is removed so the new press takes its place.
				if (i == keyCount - 1)
					keyCount--;
				else
					queuedPresses[keyCount] = false;			}
		}

		queuedKeys[keyCount] = event;
		queuedPresses[keyCount] = true;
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
		keyEventArrived = true;

		if (keyCount >= 19) {
			clearKeys();
		}

		queuedKeys[keyCount] = event;
		queuedPresses[keyCount] = false;
		keyCount++;	}

	// Drain the pending input queue and dispatch each event to handleKey (menu) or handleKeyInput (in-game).
	public final void processKeys() {
		for (int i = 0; i < keyCount; i++) {
			int event = queuedKeys[i];

			if (queuedPresses[i]) {
				// Presses go to handleKey in the menu and handleKeyInput in game.
				keyDown[event] = true;
				if (!inGame)
					handleKey(event);
				else
					handleKeyInput(event);			}
			else if (keyDown[event]) {
				keyDown[event] = false;
				if (inGame)
					handleKeyRelease(event);			}
		}

		// The queue is emptied after each pass; key state persists in keyDown.
		keyCount = 0;	}

	// Values below 65536 are compared directly; otherwise the high 16 bits give a count and the low 16 bits a start index into the indexShorts table.
	public static final boolean keyMatches(int target, int packed) {
		if (packed < 65536) {
			boolean found = false;
			if (target == packed)
				found = true;
			return found;
		}

		// e.g. packed (3 << 16) | 100 checks indexShorts[100] to indexShorts[102].
		for (int i = 0; i < packed >> 16; i++)
			if (indexShorts[(packed & 0xFFFF) + i] == target)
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
		// paintRequested means a paint is wanted and paintDone means it has finished; paint ignores calls
		// made while paintRequested is false.
		paintDone = false;		paintRequested = true;		repaint();
		serviceRepaints();
	}

	// Standard lcdui paint override: call drawScreen when a repaint was requested.
	public final void paint(Graphics g) {
		// A new Graphics may arrive each paint, so the font cache in setFontFor is forced to miss.
		lastFont = -1;
		if (!paintRequested)
			return;		paintRequested = false;
		graphics = g;
		drawScreen();
		paintDone = true;	}

	// Paint the loading screen and spin-wait until painting has finished.
	public static final void waitForPaint() {
		// If a requested paint has not finished yet, no second one is queued.
		if (!paintDone)
			return;
		needsRepaint = false;
		// drawFrame shows the loading indicator while this flag is set.
		loadingScreen = true;
		instance.requestRepaint();
		do {
			try {
				Thread.yield();
			}
			catch (Exception exception) {}
		}
		while (!paintDone);
		loadingScreen = false;
	}

	// One-time initialization: load options and string group 1, then reset the state.
	public static final void startUp() {
		if (startupDone)
			return;		loadOptions();
		timeZoneOffset = -1;		loadStrings(1);
		startupDone = true;
		resetState();
		initTable();	}

	public final void run() {
		startupDone = false;
		currentTableId = -1;
		// Set so that the first waitForPaint is not skipped.
		paintDone = true;
		loadResources();
		startUp();
		gameInProgress = false;
		inGame = false;
		loadingScreen = false;
		needsRepaint = false;
		loadingBoxRequested = false;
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
						return;					unloadTableResources();
					resetTiming();
					gameInProgress = false;
					inGame = false;
					needsRepaint = false;
					updateLayout();
					clearKeys();				}
			}
			else if (!updateMenu()) {
				if (gameThread == null)
					return;				needsRepaint = false;
				inGame = true;
				if (!gameInProgress) {
					clearText();
					resetTiming();
					gameInProgress = true;
					resetGame();				}
				else if (storedText != null)
					layoutText(storedFont, storedText, storedWidth, storedHeight, false);
				clearKeys();
			}
			if (gameThread == null)
				return;			if (needsRepaint) {
				instance.requestRepaint();
				// Waits until the paint is done and no key event arrived during the wait, since
				// key callbacks set keyEventArrived.
				do {
					keyEventArrived = false;					try {
						Thread.yield();
					}
					catch (Exception exception) {}
				}
				while (!paintDone || keyEventArrived);
				needsRepaint = false;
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
	public static final void exitApplication() {
		midlet.quit();
	}

	// Leave game mode and rebuild the menu layout.
	public static final void pauseGame() {
		inGame = false;
		updateLayout();
	}

	// Reset the lifecycle flags and pending menu ids.
	public static final void resetState() {
		firstRunQuestion = true;
		sessionFlag = false;
		savedGameChecked = false;
		pendingMainMenu = -1;
		pendingGameMenu = -1;
		highlightY = -1;
		confirming = false;
		playerCount = 1;	}

	// Reconfigure the scrollable menu area: compute itemVisibleRows visible rows, reset the menu,
	// and enter the main menu or a pending sub-menu.
	public static final void updateLayout() {		if (firstRunQuestion) {
			// While firstRunQuestion, which resetState sets, the layout opens edit screen 17 instead of a
			// menu.
			loadFrames(11);
			loadStrings(3);
			options[0] = 0;
			confirmItem(17);
			return;		} else {
			// Rows of small text left after header and footer, e.g. height 14 gives (180 - 20 -
			// 23) / 14 = 9.
			itemVisibleRows = ((180 - (fontHeight(1024) + 6)) - (fontHeight(0) + 8 + 1)) / fontHeight(0);
			exitRequested = false;
			resetMenu();
			if (gameInProgress) {
				if (pendingGameMenu != -1) {
					enterMenu(pendingGameMenu);
					pendingGameMenu = -1;
				} else {
					enterMenu(10);
				}
				stopAllSounds();
				return;
			} else {			loadStrings(0);				if (!savedGameChecked) {
					checkSavedGame();
					savedGameChecked = true;
				}				enterMenu(8);
				if (pendingMainMenu != -1) {
					enterMenu(pendingMainMenu);
					pendingMainMenu = -1;
				}
			}		}	}

	// Release string group 0 and clear the status text and edit buffer.
	public static final void clearText() {		clearStrings(0);
		statusText = null;
		confirmText = null;
	}


// Main canvas of the game: menu state, key handling, player name entry and menu painting.
// Menu items are stored in indexShorts from offset 287, four shorts per item:
// type, target, state and label text index.
	public static int textShift;
	public static int lastMoveTime;
	public static boolean hideSoftkeys;
	public static boolean showSplash;
	public static boolean splashInitialized;
	public static int pendingItem;
	// Stack of the menu ids currently opened
	public static int[] menuStack = new int[5];
	// Stack that memorizes the cursor positions for ancestor menus
	public static int[] cursorStack = new int[5];
	// Menu item ids of the current menu
	public static int[] menuItems = new int[8];
	public static int menuLevel;
	public static int selectedItem;
	public static int menuType;
	public static int menuTitle;
	public static int itemOffset;
	public static String pageText;
	public static String[] playerNames;
	// Focused entry on the name screen (-2 is the confirm item, -1 the player count item)
	public static int nameCursor;
	public static int nameEditMode;
	public static int lastKey;
	public static int lastKeyTick;
	public static byte charIndex;
	public static int nameOffset;
	public static int maxPlayers;
	public static int confirmScroll;

	public static final boolean updateMenu() {
		if (showSplash) {
			if (!splashInitialized && !confirming) {
				startIntro();
				splashInitialized = true;
			}
			needsRepaint = true;
			return true;
		}
		if (exitRequested) {
			return false;
		}
		// Keeps selectedItem inside the visible window itemOffset to itemOffset + itemVisibleRows
		// - 1.
		while (itemOffset > selectedItem) {
			itemOffset--;
		}
		while (itemOffset + itemVisibleRows <= selectedItem) {
			itemOffset++;
		}
		if (menuType == 0) {
			// The header takes fontHeight + 9 pixels. With a font height of 16, the third visible
			// row gives 25 + 2 * 16 = 57.
			highlightY = fontHeight(0) + 8 + 1 + (selectedItem - itemOffset) * fontHeight(0);
		} else if (menuType == 3) {
			// nameOffset can go negative because the name screen has two fixed rows, -2 and -1,
			// above the player rows.
			while (nameOffset > nameCursor) {
				nameOffset--;
			}
			while (nameOffset + nameVisibleRows <= nameCursor) {
				nameOffset++;
			}
			highlightY = fontHeight(0) + 8 + 1 + (nameCursor - nameOffset) * fontHeight(0);
		} else {
			highlightY = -1;
		}
		if (confirming) {
			highlightY = -1;
		}
		needsRepaint = true;
		return true;
	}

	// Opens the confirmation text for items that need one; returns true when the item may run now
	public static final boolean confirmItem(int item) {
		// A target of 1 on a command item means it asks for confirmation first; the item runs
		// later through item 22, or is dropped by item 23.
		short target = indexShorts[287 + (item * 4 + 1)];
		if (!confirming && target == 1) {
			confirming = true;
			pendingItem = item;
			confirmText = replacePlaceholder(messages[30], messages[indexShorts[287 + (item * 4 + 3)]], 1);
			// The text area is the 180-pixel screen minus the softkey band (softkey font height +
			// 6) and the header.
			layoutText(0, confirmText, 176, 180 - (fontHeight(1024) + 6) - (fontHeight(0) + 8 + 1), false);
			confirmScroll = 0;
			return false;
		}
		return true;
	}

	public static final void activateItem(int item, int command) {
		short type = indexShorts[287 + item * 4];
		short target = indexShorts[287 + (item * 4 + 1)];
		if (type == 1 && command == 1) {
			enterMenu(target);
		}
		if (type == 4 && command == 1) {
			// Flips an option between 0 and 1, which requires stored values to be 0 or 1. Option 0
			// drives sound and option 1 vibration.
			options[target] = (byte) (1 - options[target]);
			saveOptions();
			if (target == 0) {
				playStartSound();
			}
			if (target == 1 && options[1] != 0) {
				vibrate(300);
			}
		}
		if (type == 2 && command == 1 && confirmItem(item)) {
			runMenuCommand(item);
		}
		if (type == 3 && command == 1 && confirmItem(item)) {
			handleCommand(item);
		}
	}

	public static final void runMenuCommand(int item) {
		if (item == 19) {
			exitRequested = true;
		}
		if (item == 13) {
			exitApplication();
		}
		if (item == 21) {
			leaveMenu();
		}
		if (item == 22) {
			// Runs the deferred item while confirming is still true, so confirmItem lets it through
			// instead of reopening the confirmation; confirming is cleared only afterwards.
			activateItem(pendingItem, 1);
			confirming = false;
		}
		if (item == 23) {
			confirming = false;
		}
		if (item == 15) {
			resetScores();
		}
		if (item == 17) {
			options[0] = 1;
		}
		// The first-run question, once answered, hands over to the intro.
		if (firstRunQuestion && !confirming) {
			firstRunQuestion = false;
			showSplash = true;
		}
	}

	public static final void handleKey(int key) {
		// First character of each digit key in keyChars
		byte[] keyStarts = new byte[] { 0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51 };
		char[] keyChars = { ' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>', 'a', 'b',
				'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r',
				's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};
		if (confirming) {
			if (keyMatches(key, 196612)) {
				activateItem(22, 1);
			}
			if (keyMatches(key, 22)) {
				activateItem(23, 1);
			}
			if (keyMatches(key, 131072) && --confirmScroll < 0) {
				confirmScroll = 0;
			}
			if (keyMatches(key, 131074) && ++confirmScroll >= pageCount - 1) {
				confirmScroll = pageCount - 1;
			}
			return;
		}
		if (showSplash) {
			if (keyMatches(key, 262153)) {
				showSplash = false;
				unloadFrames(11);
				setScreenState(3);
				updateLayout();
				clearKeys();
			}
			return;
		}
		switch (menuType) {
			case 0:
				{
					int step = 0;
					if (keyMatches(key, 131072)) {
						step = -1;
					}
					if (keyMatches(key, 131074)) {
						step = 1;
					}
					// Move on, skipping items whose state is not 0
					while (step != 0) {
						needsRepaint = true;
						lastMoveTime = currentTime;
						selectedItem += step;
						if (selectedItem < 0) {
							selectedItem = itemCount - 1;
						}
						if (selectedItem >= itemCount) {
							selectedItem = 0;
						}
						if (indexShorts[287 + (menuItems[selectedItem] * 4 + 2)] == 0) {
							step = 0;
						}
					}
					int item = menuItems[selectedItem];
					// Only the select keys go on: 196612 gives command 1, 131085 command 2 and
					// 131087 command 3.
					if (!keyMatches(key, 196612) && !keyMatches(key, 131085) && !keyMatches(key, 131087)) {
						break;
					}
					int command = 1;
					if (!keyMatches(key, 196612)) {
						if (keyMatches(key, 131085)) {
							command = 2;
						} else if (keyMatches(key, 131087)) {
							command = 3;
						}
					}
					activateItem(item, command);
					break;
				}
			case 1:
				if (keyMatches(key, 131074)) {
					textScroll++;
				}
				if (keyMatches(key, 131072)) {
					textScroll--;
				}
				if (textScroll > scrollMax) {
					textScroll = scrollMax;
				}
				if (textScroll < 0) {
					textScroll = 0;
				}
				break;
			case 3:
				{
					if (nameEditMode == 1) {
						if (keyMatches(key, 22)) {
							activateItem(21, 1);
							return;
						}
						if (keyMatches(key, 131072)) {
							// The name cursor cycles through -2 (confirm), -1 (player count) and 0
							// to playerCount - 1.
							nameCursor--;
							if (nameCursor < -2) {
								nameCursor = playerCount - 1;
							}
							needsRepaint = true;
						} else if (keyMatches(key, 131074)) {
							nameCursor++;
							if (nameCursor == playerCount) {
								nameCursor = -2;
							}
							needsRepaint = true;
						} else if (nameCursor == -1) {
							if (keyMatches(key, 131087)) {
								// The player count cycles within 1 to maxPlayers in both
								// directions.
								if (--playerCount == 0) {
									playerCount = maxPlayers;
								}
								needsRepaint = true;
							} else if (keyMatches(key, 131085) || keyMatches(key, 196612)) {
								if (++playerCount > maxPlayers) {
									playerCount = 1;
								}
								needsRepaint = true;
							}
						} else if (keyMatches(key, 196612)) {
							if (nameCursor == -2) {
								// Record layout: one byte with the player count, then that many
								// UTF names. Empty names are stored as the default label plus
								// their 1-based number.
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								DataOutputStream out = new DataOutputStream(bytes);
								try {
									out.writeByte(playerCount);
									for (int index = 0; index < playerCount; index++) {
										String name = playerNames[index];
										if ("".equals(name)) {
											name = messages[55] + (index + 1);
										}
										out.writeUTF(name);
									}
								} catch (Exception e) {}
								writeRecord("mrgdefnames", bytes.toByteArray());
								activateItem(menuItems[0], 1);
								return;
							}
							if (nameCursor >= 0) {
								// A default name is cleared on entering edit mode, so typing
								// starts from an empty name.
								if (playerNames[nameCursor].startsWith(messages[55])) {
									playerNames[nameCursor] = "";
								}
								nameEditMode = 2;
								charIndex = 0;
							}
						}
						return;
					}
					if (keyMatches(key, 4)) {
						// Forgetting the last key makes the next press start a new character, even
						// on the same digit.
						lastKey = -1;
						return;
					}
					int digit;
					if ((digit = digitValue(key)) != -1) {
						String name = playerNames[nameCursor];
						// Multi-tap: pressing the same digit again within 1000 ms swaps the last
						// character for the next one in that digit's group, wrapping to the first.
						// Pressing 2 twice quickly turns "a" into "b".
						if (lastKey == digit && currentTime - lastKeyTick < 1000) {
							// Same key pressed again quickly: cycle the last character
							if (++charIndex == keyStarts[digit + 1] - keyStarts[digit]) {
								charIndex = 0;
							}
							if (name.length() > 0) {
								name = name.substring(0, name.length() - 1);
							}
							playerNames[nameCursor] = name + keyChars[keyStarts[digit] + charIndex];
						} else if (lastKey != digit || currentTime - lastKeyTick >= 1000) {
							charIndex = 0;
							// Names hold at most 8 characters; at 8 the new character replaces the
							// last one instead of being appended.
							if (name.length() == 8) {
								name = name.substring(0, name.length() - 1);
							}
							playerNames[nameCursor] = name + keyChars[keyStarts[digit] + charIndex];
						}
						lastKeyTick = currentTime;
						lastKey = digit;
						return;
					}
					if (keyMatches(key, 196612)) {
						// Leaving edit mode with an empty name restores the default label for that
						// slot.
						if (playerNames[nameCursor].length() == 0) {
							playerNames[nameCursor] = messages[55] + (nameCursor + 1);
						}
						nameEditMode = 1;
						needsRepaint = true;
						return;
					}
					if (keyMatches(key, 22)) {
						if (playerNames[nameCursor].length() > 0) {
							playerNames[nameCursor] = playerNames[nameCursor].substring(0, playerNames[nameCursor].length() - 1);
							charIndex = 0;
							needsRepaint = true;
						}
						lastKeyTick = currentTime;
						lastKey = -1;
					}
					return;
				}
			default:
				break;
		}
		// Back at the root runs item 19 when a game is in progress and item 13 otherwise; deeper
		// levels go up one menu.
		if (keyMatches(key, 22)) {
			if (menuLevel == 0) {
				if (gameInProgress) {
					activateItem(19, 1);
				} else {
					activateItem(13, 1);
				}
				return;
			}
			activateItem(21, 1);
		}
	}

	public static final void resetMenu() {
		menuLevel = -1;
	}

	public static final void loadMenu() {
		int menuId = menuStack[menuLevel];
		// indexShorts[269 + menuId] gives the start of the menu's record, read relative to 177: type,
		// parameter, then type-specific fields.
		short menuStart = indexShorts[269 + menuId];
		menuType = indexShorts[177 + menuStart];
		menuTitle = indexShorts[177 + (menuStart + 1)];
		itemCount = 0;
		itemOffset = 0;
		if (menuType == 0) {
			// The field at +2 holds the item count and item ids start at +3. Entries of -1 and
			// items with state 2 are left out. list holds 8 ids, so at most 8 may remain.
			for (int index = 3; index < indexShorts[177 + (menuStart + 2)] + 3; index++) {
				short item;
				if ((item = indexShorts[177 + (menuStart + index)]) != -1 && indexShorts[287 + (item * 4 + 2)] != 2) {
					menuItems[itemCount] = item;
					itemCount++;
				}
			}
			return;
		}
		if (menuType == 1) {
			short textKind = indexShorts[177 + (menuStart + 2)];
			short textId = indexShorts[177 + (menuStart + 3)];
			switch (textKind) {
				case 1:
					pageText = messages[textId];
					if (menuId == 11) {
						pageText = pageText + "\n\n" + messages[2];
					}
					break;
				case 2:
					if (textId < 256) {
						pageText = formatScores(textId);
					}
					break;
				default:
					break;
			}
			layoutText(0, pageText, 176, 180 - (fontHeight(1024) + 6) - (fontHeight(0) + 8 + 1), false);
			textScroll = 0;
			// A text page counts as a single item.
			itemCount++;
			return;
		}
		if (menuType == 3) {
			maxPlayers = indexShorts[177 + (menuStart + 2)];
			// The confirm item is kept in menuItems[0] and itemCount stays 0. paintMenu reads the label
			// of menuItems[0] for the -2 row.
			menuItems[itemCount] = indexShorts[177 + (menuStart + 4)];
			if (playerNames == null) {
				playerNames = new String[8];
			}
			nameCursor = -2;
			nameEditMode = 1;
			lastKey = -1;
			lastKeyTick = currentTime;
			// Starting at -2 shows the confirm row and the player count row at the top of the
			// first screen.
			nameOffset = -2;
			nameVisibleRows = (180 - (fontHeight(1024) + 6) - (fontHeight(0) + 8 + 1)) / fontHeight(0);
			byte savedCount = 0;
			try {
				byte[] record;
				if ((record = readRecord("mrgdefnames")) != null) {
					ByteArrayInputStream bytes = new ByteArrayInputStream(record);
					DataInputStream in;
					savedCount = (in = new DataInputStream(bytes)).readByte();
					// If reading fails part way, savedCount falls back to 0 and the loop below
					// overwrites every slot with a default name.
					for (int index = 0; index < savedCount; index++) {
						playerNames[index] = in.readUTF();
					}
					playerCount = savedCount;
				}
			} catch (Exception e) {
				savedCount = 0;
			}
			// Slots not filled from the record get the default label plus their 1-based number, so
			// all 8 entries are non-null.
			for (int index = savedCount; index < 8; index++) {
				playerNames[index] = messages[55] + (index + 1);
			}
			return;
		}
	}

	public static final void enterMenu(int menuId) {
		// menuLevel is -1 after resetMenu, so opening the root menu saves no cursor. menuStack and
		// cursorStack allow 5 nested menus.
		if (menuLevel >= 0) {
			cursorStack[menuLevel] = selectedItem;
		}
		menuLevel++;
		menuStack[menuLevel] = menuId;
		selectedItem = 0;
		loadMenu();
	}

	public static final void leaveMenu() {
		menuLevel--;
		// Restores the cursor of the parent; loadMenu resets itemOffset and updateMenu scrolls it
		// back into view.
		selectedItem = cursorStack[menuLevel];
		loadMenu();
	}

	public static final void drawScrollArrows(boolean up, boolean down) {
		if (hideSoftkeys) {
			return;
		}
		int y = 179 - fontHeight(1024) + (fontHeight(0) >> 1);
		int height = fontHeight(0) >> 1;
		int offset = 0;
		int halfWidth = height;
		// Shadow first, then the arrows one pixel up and right
		graphics.setColor(3151106);
		if (up) {
			fillTriangle(88 - halfWidth, y - 1, 88, y - height - 1, 88 + halfWidth, y - 1);
		}
		if (down) {
			fillTriangle(88 - halfWidth, y + 1, 88, y + height + 1, 88 + halfWidth, y + 1);
		}
		y--;
		graphics.setColor(16577030);
		if (up) {
			fillTriangle(89 - halfWidth, y - 1, 89, y - height - 1, 89 + halfWidth, y - 1);
		}
		if (down) {
			fillTriangle(89 - halfWidth, y + 1, 89, y + height + 1, 89 + halfWidth, y + 1);
		}
	}

	public static final void drawSoftkeys(int leftLabel, int rightLabel) {
		if (hideSoftkeys) {
			return;
		}
		textShift = 0;
		graphics.setColor(16577030);
		if (leftLabel != -1) {
			drawText(1024, messages[leftLabel], 2, 179 - fontHeight(1024), 20);
		}
		if (rightLabel != -1) {
			drawText(1024, messages[rightLabel], 174, 179 - fontHeight(1024), 24);
		}
	}

	public static final void paintMenu() {
		setClipRect(0, 0, 176, 180);
		if (confirming) {
			drawMenuBackground();
			int top = fontHeight(0) + 8 + 1;
			graphics.setColor(16777215);
			drawTextLines(0, 0, top, confirmScroll * linesPerPage);
			boolean up = false;
			if (confirmScroll > 0) {
				up = true;
			}
			boolean down = false;
			if (confirmScroll < pageCount - 1) {
				down = true;
			}
			drawScrollArrows(up, down);
			drawSoftkeys(28, 29);
			return;
		}
		if (showSplash) {
			animateIntro();
			drawSoftkeys(88, -1);
			return;
		}
		drawMenuBackground();
		int y = fontHeight(0) + 8 + 1;
		int leftLabel = -1;
		int spare = 0;
		boolean up = false;
		boolean down = false;
		int rightLabel;
		if (menuLevel > 0) {
			rightLabel = 32;
		} else if (gameInProgress) {
			rightLabel = 35;
		} else {
			rightLabel = 34;
		}
		switch (menuType) {
			case 0:
				for (int row = itemOffset; row < itemCount && row - itemOffset < itemVisibleRows; row++) {
					int base = menuItems[row] * 4;
					short type = indexShorts[287 + base];
					short target = indexShorts[287 + (base + 1)];
					short state = indexShorts[287 + (base + 2)];
					short label = indexShorts[287 + (base + 3)];
					String text = messages[label];
					int color = 3151106;
					if (type == 4) {
						String prefix = text + " : ";
						if (options[target] == 1) {
							text = prefix + messages[36];
						} else {
							text = prefix + messages[37];
						}
					}
					// Items with state 1 are drawn in their own color and never set the left
					// softkey, even when selected.
					if (state == 1) {
						color = 14277081;
					} else if (row == selectedItem) {
						color = 16777215;
						if (type != 4 && type != 5) {
							leftLabel = 31;
						} else {
							leftLabel = 33;
						}
					}
					textShift = 0;
					graphics.setColor(color);
					drawText(0, text, 88, y, 17);
					y += fontHeight(0);
				}
				if (itemOffset > 0) {
					up = true;
				}
				if (itemOffset < itemCount - itemVisibleRows) {
					down = true;
				}
				drawScrollArrows(up, down);
				drawSoftkeys(leftLabel, rightLabel);
				return;
			case 1:
				{
					graphics.setColor(3151106);
					drawTextLines(0, 0, fontHeight(0) + 8 + 1, textScroll);
					if (textScroll > 0) {
						up = true;
					}
					if (textScroll < scrollMax) {
						down = true;
					}
					drawScrollArrows(up, down);
					drawSoftkeys(-1, rightLabel);
					break;
				}
			case 3:
				{
					int lineY = fontHeight(0) + 8 + 1;
					int row = nameOffset;
					if (nameOffset == -2) {
						if (nameCursor == -2) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(3151106);
						}
						drawText(0, messages[indexShorts[287 + (menuItems[0] * 4 + 3)]], 88, lineY, 17);
						lineY += fontHeight(0);
						row++;
					}
					if (nameOffset <= -1) {
						if (nameCursor == -1) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(3151106);
						}
						drawText(0, replacePlaceholder(messages[8], String.valueOf(playerCount), 1), 88, lineY, 17);
						lineY += fontHeight(0);
						row++;
					}
					if (row < 0) {
						row = 0;
					}
					int endRow = nameOffset + nameVisibleRows;
					// Rows stop at the softkey band. Slots from playerCount up to maxPlayers are
					// shown as dashes.
					for (; row < maxPlayers && row < endRow && lineY < 180 - (fontHeight(1024) + 6); lineY += fontHeight(0), row++) {
						String name = row < playerCount ? playerNames[row] : null;
						// In edit mode the focused name gets a trailing underscore as a caret.
						if (nameEditMode == 2 && row == nameCursor) {
							name = name + '_';
						} else if (name == null) {
							name = "--------";
						}
						if (row == nameCursor) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(3151106);
						}
						drawText(0, name, 88, lineY, 17);
					}
					int left = 104;
					if (nameEditMode == 1) {
						left = nameCursor == -2 ? 31 : 33;
					}
					int right = nameEditMode == 1 ? 32 : 105;
					drawScrollArrows(true, true);
					drawSoftkeys(left, right);
					return;
				}
			default:
				break;
		}
	}


    /**
     * Proportional face, bold style, large size.
     */
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Same as smallFont: FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
     */
    public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static DataOutputStream dataOut;
    /**
     * When set, no loading screen is shown while text is laid out.
     */
    public static boolean loadingHidden;
    /**
     * Score table: score, rank, value, timestamp and id, ten entries each.
     */
    public static int[] scoreTable;
    /**
     * Score table names followed by their extra texts, ten entries each.
     */
    public static String[] scoreNames;
    /**
     * Number of text lines that fit on one page.
     */
    public static int linesPerPage;
    /**
     * Number of laid out text lines.
     */
    public static int lineCount;
    /**
     * Number of text pages.
     */
    public static int pageCount;
    /**
     * Highest first line that can be scrolled to.
     */
    public static int scrollMax;
    /**
     * Per line: alignment tag, or -0xffff for a two-column line.
     */
    public static int[] lineAligns = new int[100];
    /**
     * Per line: its text, or the left column of a two-column line.
     */
    public static String[] lineTexts = new String[100];
    /**
     * Right column of two-column lines.
     */
    public static String[] lineRightTexts = new String[100];
    /**
     * Per line: row group number, or -1 for none.
     */
    public static int[] lineGroups = new int[100];
    /**
     * True once a text layout is complete.
     */
    public static boolean textReady;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    public static int maxLineWidth;
    public static int textFont;
    public static int scrollLine;
    /**
     * Width available for a text line.
     */
    public static int lineWidth;
    /**
     * Seconds of the day of the date being formatted.
     */
    public static int secondOfDay;
    public static int dayOfMonth;
    public static int year;
    /**
     * The formatted date as it is being evaluated.
     */
    public static String dateText;
    public static boolean pendingLeft;
    public static boolean pendingRight;
    public static int selectedSlot;
    public static boolean[] platformEnabled;
    public static boolean tilted;
    public static int[] counters;

    public static final int addScoreEntry(int table, String name, int score, int value, int id, String extra) {
        // Load the table when another one or none is loaded.
        if (currentTableId != table || scoreTable == null) {
            loadScores(table);
        }

        int i, j, k;
        int index = -1;
        // Finds the first row whose score is strictly lower, so a new equal score goes below the
        // older one.
        for (i = 0; i < 10; i++) {
            if (score > scoreTable[i]) {
                if (id == 0) {
                    // Shifting from row 8 down drops row 9, the lowest entry.
                    for (j = 8; j >= i; j--) {
                        for (k = 0; k < 5; k++) {
                            scoreTable[j + 1 + 10 * k] = scoreTable[j + 10 * k];
                        }
                        for (k = 0; k < 2; k++) {
                            scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                        }
                    }
                } else {
                    int p;
                    p = -1;
                    // The last row that has the same nonzero id wins.
                    for (j = 0; j < 10; j++) {
                        if (scoreTable[j + 40] == id) {
                            p = j;
                        }
                    }
                    if (p == -1) {
                        for (j = 8; j >= i; j--) {
                            for (k = 0; k < 5; k++) {
                                scoreTable[j + 1 + 10 * k] = scoreTable[j + 10 * k];
                            }
                            for (k = 0; k < 2; k++) {
                                scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                            }
                        }
                    } else if (p < i) {
                        // The id already holds a better row, so nothing is inserted and -1 is
                        // returned without saving.
                        break;
                    } else if (p > i) {
                        // Only rows i..p-1 move down, so the id's old row p is overwritten rather
                        // than duplicated.
                        for (j = (p - 1); j >= i; j--) {
                            for (k = 0; k < 5; k++) {
                                scoreTable[j + 1 + 10 * k] = scoreTable[j + 10 * k];
                            }
                            for (k = 0; k < 2; k++) {
                                scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                            }
                        }
                    }
                }
                if (name == null) {
                    int date;
                    setEpochSeconds(date = (int) (System.currentTimeMillis() / 1000L));
                    if (timeZoneOffset == -1) {
                        // Arguments are era AD, year, 0-based month, day, day of week 1 and
                        // milliseconds of the day. The offset comes back in milliseconds and is
                        // kept in seconds, computed only while timeZoneOffset is -1.
                        timeZoneOffset = TimeZone.getDefault().getOffset(1, year, monthOfYear - 1,
                                dayOfMonth, 1, (secondOfDay * 1000)) / 1000;
                    }
                    setEpochSeconds(date + timeZoneOffset);
                    name = formatDate(messages[27]);
                }
                scoreTable[i] = score;
                scoreTable[i + 10] = i;
                scoreTable[i + 20] = value;
                scoreTable[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                scoreTable[i + 40] = id;

                scoreNames[i] = name;
                // saveScores uses writeUTF, which throws on null, so no name or extra text may be
                // null.
                scoreNames[i + 10] = (extra == null ? "" : extra);
                index = i;
                break;
            }
        }
        if (index < 0) {
            return -1;
        }
        // Entries with an id share the rank of an equal score above them.
        j = 1;
        int prevScore = -1;
        // Example: scores 500, 500, 300 with an id on the second row give ranks 1, 1, 3.
        for (i = 0; i < 10; i++) {
            if (scoreTable[i] == prevScore && scoreTable[i + 40] != 0) {
                scoreTable[i + 10] = j;
            } else {
                scoreTable[i + 10] = i + 1;
                j = i + 1;
                prevScore = scoreTable[i];
            }
        }
        saveScores();
        return index;
    }

    public static final boolean loadScores(final int type) {
        if (scoreTable == null) {
            scoreTable = new int[10 * 5];
            scoreNames = new String[10 * 2];
        }
        currentTableId = type;

        byte[] sd;
        // The record name is "420" plus the table id and must match saveScores.
        if ((sd = readRecord("420" + currentTableId)) != null) {
            try {
                DataInputStream dataIS = new DataInputStream(
                        new ByteArrayInputStream(sd));
                // Read order must match saveScores: 50 ints, then 20 UTF strings.
                for (int i = 0; i < scoreTable.length; i++) {
                    scoreTable[i] = dataIS.readInt();
                }
                for (int i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = dataIS.readUTF();
                }
            } catch (Exception e) {
            }
            return true;
        }
        // No record yet: defaults are built and written.
        initScores(type);
        return false;
    }

    public static final boolean saveScores() {
        // A negative table id is never stored.
        if (currentTableId < 0) {
            return false;
        }
        ByteArrayOutputStream sd;
        DataOutputStream dataOS;
        try {
            sd = new ByteArrayOutputStream();
            dataOS = new DataOutputStream(sd);
            for (int i = 0; i < scoreTable.length; i++) {
                dataOS.writeInt(scoreTable[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                dataOS.writeUTF(scoreNames[i]);
            }
        } catch (Exception e) {
            return false;
        }
        return writeRecord("420" + currentTableId, sd
                .toByteArray());
    }

    public static final void resetScores() {
        final int ct = currentTableId;
        for (int i = 0; i < 1; i++) {
            initScores(i);
        }
        // initScores changes currentTableId, so the previous id is put back.
        currentTableId = ct;
    }

    public static final void initScores(final int type) {
        if (scoreTable == null) {
            scoreTable = new int[10 * 5];
            scoreNames = new String[10 * 2];
        }
        currentTableId = type;

        // reset the high scores
        for (int i = 0; i < 10; i++) {
            scoreTable[i + 10] = i + 1;
            scoreTable[i] = defaultScore(type, i);

            scoreTable[i + 20] = defaultValue(type, i);
            scoreNames[i] = defaultName(type, i);
            // Id 0 never matches an entry that has an id in addScoreEntry.
            scoreTable[i + 40] = 0;
            scoreTable[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[i + 10] = "";
        }
        saveScores();
    }

    public static final String formatScores(final int type) {
        if (currentTableId != type || scoreTable == null) {
            loadScores(type);
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // layoutText ends a line at each char 20, so entries need no newline; char 21 puts the
            // score into the second column.
            text.append((char) 20);
            text.append(scoreTable[i + 10]);
            text.append(' ');
            text.append(scoreNames[i]);
            text.append((char) 21);
            text.append(scoreTable[i]);
        }
        return text.toString();
    }

    /**
     * Splits the text into lines that fit the given width. Char 20 and 22 change
     * the alignment, char 21 starts a second column, char 24 marks a row group.
     */
    public static final void layoutText(final int font, String text, int w, int h, boolean storeSettings) {
        if (storeSettings) {
            // Store settings for later use during relayout operations.
            storedFont = font;
            storedText = text;
            storedWidth = w;
            storedHeight = h;
        }

        int i = 0;
        int start = -1;
        // the last found space char
        int lastBreak = -1;
        int lastTag = 17;

        // let's clean up
        for (int k = 0; k < 100; k++) {
            lineTexts[k] = null;
            lineRightTexts[k] = null;
        }
        System.gc();

        // the width available for the text
        lineWidth = w;
        linesPerPage = h / fontHeight(font);

        if (linesPerPage < 1) {
            linesPerPage = 1;
        }

        lineCount = 0;
        maxLineWidth = 0;

        String twoColumnRemainder = null;
        int twoColumnPos = -1;
        boolean textStarted = false;

        // clear the row group list
        for (int k = 0; k < 100; k++) {
            lineGroups[k] = -1;
        }

        int columnCount = 0;
        int lastMark = (int) System.currentTimeMillis();
        // Stays false during layout, so drawText draws nothing from half-built lines, for example
        // while showLoading runs.
        textReady = false;

        for (; i < text.length(); i++) {
            try {
                // Each character costs at least 5 ms, leaving time for the loading screen.
                Thread.sleep(5);
            } catch (Exception ignored) {
            }

            if (!loadingHidden && (int) (System.currentTimeMillis() - lastMark) > 250) {
                showLoading();
                lastMark = (int) System.currentTimeMillis();
            }

            boolean bBreak = true;
            boolean bLineBreak = false;
            int j = i;
            int tag = -1;
            char breakChar;
            if ((breakChar = text.charAt(i)) == '\n') {
                // A newline ends the line.
            } else if (breakChar == '\u0014') {
                tag = 20;
            } else if (breakChar == '\u0016') {
                tag = 17;
            } else if (breakChar == '\u0015') {
                // Only the first char 21 after a char 20 splits the line into columns. It then
                // counts as a space, so a width break may fall on it.
                if (lastTag == 20 && twoColumnPos < 0) {
                    twoColumnRemainder = text.substring(start + 1, i);
                    twoColumnPos = i;
                    bBreak = false;
                    breakChar = ' ';
                } else {
                    tag = 24;
                }
            } else {
                textStarted = true;
                bBreak = false;
            }

            // Tags before any text only set the alignment and are skipped by moving start.
            if (!textStarted && tag != -1) {
                lastTag = tag;
                bBreak = false;
                tag = -1;
                start++;
            } else if (!bBreak && textWidth(font, text.substring(start + 1, i + 1)) >= lineWidth) {
                bBreak = true;
                if (twoColumnPos >= 0) {
                    j = twoColumnPos;
                    twoColumnPos = -1;
                    tag = 24;
                } // if there was a space char, break after that space char
                else if (lastBreak != -1) {
                    j = lastBreak;
                } // there was no space, break here
                else {
                    // No space to break at: the line stops before char i-1, and start is stepped
                    // back below so that char opens the next line.
                    j = i - 1;
                    bLineBreak = true;
                }
            }

            // if the current char is a space char, make it the new terminal char
            if (breakChar == ' ') {
                lastBreak = i;
            }

            // the end of the text ends the last line
            if (!bBreak && i == text.length() - 1) {
                bBreak = true;
                j = text.length();
            }

            if (bBreak) {
                // store the text
                if (twoColumnPos >= 0) {
                    lineTexts[lineCount] = twoColumnRemainder;
                    lineRightTexts[lineCount] = text.substring(twoColumnPos + 1, j);
                    lineAligns[lineCount] = -0xffff;
                    twoColumnPos = -1;
                } else {
                    // When breaking after a space, the line ends before it and start moves onto
                    // it, so the space is dropped.
                    lineTexts[lineCount] = text.substring(start + 1, j);
                    lineAligns[lineCount] = lastTag;
                }
                start = j;
                i = j;

                if (bLineBreak) {
                    start--;
                }

                int sep;
                // A line holding char 24 opens a row group and is its first row.
                if ((sep = lineTexts[lineCount].indexOf(24)) != -1) {
                    columnCount++;
                    // remove the separator
                    lineTexts[lineCount] = lineTexts[lineCount].substring(0, sep)
                            + lineTexts[lineCount].substring(sep + 1);
                    lineGroups[lineCount] = columnCount;
                }
                // one more line finished
                lineCount++;

                lastBreak = -1;
                textStarted = false;
                if (tag != -1) {
                    lastTag = tag;
                }
                int tmpWidth;
                if ((tmpWidth = textWidth(font, lineTexts[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = tmpWidth;
                }
            }
        }
        pageCount = 0;
        // Pages rounded up: 23 lines at 10 per page give 3; no lines give 0.
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        // Negative when the text fits one page.
        scrollMax = lineCount - linesPerPage;
        textReady = true;
        System.gc();
    }

    public static final void drawTextLines(int font, int x, int y, int firstLine) {
        if (!textReady) {
            return;
        }
        int line = firstLine;
        while (line < firstLine + linesPerPage && line < lineCount) {
            // Lines outside the arrays are skipped without moving y.
            if (line >= 0 && line < 100) {
                int align = lineAligns[line];
                int lineX = x;
                boolean twoColumns = false;
                // -0xffff marks a two-column line: left part drawn with tag 20, right part with
                // tag 24 at the right edge.
                if (align == -0xffff) {
                    align = 20;
                    twoColumns = true;
                }
                if ((align & 1) != 0) {
                    lineX = x + (lineWidth >> 1);
                }
                if ((align & 8) != 0) {
                    lineX = x + lineWidth;
                }
                int lineHeight = fontHeight(font);
                if (lineGroups[line] != -1) {
                    highlightRow(lineGroups[line], y, lineHeight);
                }
                drawText(font, lineTexts[line], lineX, y, align);
                if (twoColumns) {
                    drawText(font, lineRightTexts[line], lineX + lineWidth, y, 24);
                }
                y += fontHeight(font);
                line++;
                continue;
            }
            line++;
        }
    }

    public static final void setupTextBox(int font, String text, int x, int y, int width, int height, int padX,
            int padY, int align, boolean storeSettings) {
        layoutText(font, text, width - (padX << 1), height - (padY << 1), storeSettings);
        textBoxX = x + padX;
        textBoxY = y + padY;
        textBoxWidth = width - (padX << 1);
        textBoxHeight = height - (padY << 1);
        textX = textBoxX;
        textY = textBoxY;
        int textHeight;
        // center the text vertically when it is shorter than the box
        if ((textHeight = lineCount * fontHeight(font)) < textBoxHeight) {
            textY = textY + (textBoxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            // shrink the box to the text
            if (pageCount == 1) {
                int spareHeight = height - (padY << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    textBoxY += spareHeight >> 1;
                    textBoxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    textY = textBoxY + textBoxHeight - textHeight;
                    textBoxY = textY;
                    textBoxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textY = textBoxY;
                    textBoxHeight = textHeight;
                }
            }
            // Example: width 200, padX 10, widest line 120 gives 60 spare. With bits 1 and 2 the
            // box moves 30 right and becomes 120 wide, 140 after padding.
            int spareWidth = width - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                textBoxWidth -= spareWidth >> 1;
            }
        }
        // Padding is added back so the box includes it.
        textBoxX -= padX;
        textBoxY -= padY;
        textBoxWidth += padX << 1;
        textBoxHeight += padY << 1;
        textFont = font;
        scrollLine = 0;
    }

    public static final boolean scrollText(int key) {
        // Key 2 advances the first line, key 4 moves it back. Both return false at a limit, and
        // other keys change nothing.
        if (key == 2 && ++scrollLine > scrollMax) {
            scrollLine = scrollMax;
            return false;
        }
        if (key == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Splits a count of seconds into year, month, day and seconds of the day.
     */
    public static final void setEpochSeconds(int seconds) {
        // Day count shifted so each counted year starts on 1 March and its leap day comes last.
        // Example: 0 seconds gives 719483 here, then year 1969, day 306, month index 10, which
        // ends as 1970-01-01.
        dayOfMonth = seconds / 86400 + 718812 + 730 - 28 - 31;
        // Java division truncates toward zero, so a negative count gives a negative time of day.
        secondOfDay = seconds % 86400;
        // 1461 days are four years, so every fourth counted year has a leap day.
        year = (dayOfMonth * 4 + 3) / 1461;
        dayOfMonth -= year * 1461 / 4;
        // 153 days span the five months March to July, which makes this a month index 0..11
        // counted from March.
        monthOfYear = (dayOfMonth * 5 + 2) / 153;
        dayOfMonth += 1 - (monthOfYear * 153 + 2) / 5;
        // Indexes 10 and 11 are January and February, which belong to the next calendar year.
        int yearCarry = monthOfYear / 10;
        monthOfYear += 3 - 12 * yearCarry;
        year += yearCarry;
    }

    public static final void formatDateField(int field, int value, int width) {
        String s = String.valueOf(value);
        while (s.length() < width) {
            s = "0" + s;
        }
        dateText = replacePlaceholder(dateText, s, field);
    }

    public static final String formatDate(String pattern) {
        dateText = pattern;
        // Fields 1 to 6 are year, month, day, hour, minute and second.
        formatDateField(1, year, 4);
        formatDateField(2, monthOfYear, 2);
        formatDateField(3, dayOfMonth, 2);
        formatDateField(4, secondOfDay / 3600, 2);
        formatDateField(5, secondOfDay / 60 % 60, 2);
        formatDateField(6, secondOfDay % 60, 2);
        return dateText;
    }

    public static final int abs(int value) {
        // For Integer.MIN_VALUE the negation overflows and the result stays Integer.MIN_VALUE.
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final int randomPositive() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    public static final void resetGameState() {
        // Flags 14.. and 24.. hold the tens and units digits of counters[1]. The old pair is
        // cleared before the value changes. Example: 18 clears 15 and 32, becomes 20 and sets 16
        // and 24.
        dequeueAndClear(46);
        dequeueAndClear(47);
        dequeueAndClear(14 + counters[1] / 10);
        dequeueAndClear(24 + counters[1] % 10);
        counters[1] += 4;
        // Capped at 20, so the tens flag stays within 14..16.
        if (counters[1] > 20) {
            counters[1] = 20;
        }
        dequeueAndMarkReady(14 + counters[1] / 10);
        dequeueAndMarkReady(24 + counters[1] % 10);
        for (int i = 72; i <= 79; i++) {
            dequeueAndClear(i);
        }
        dequeueAndClear(70);
        dequeueAndClear(71);
        counters[3] = 0;
        dequeueAndClear(82);
        dequeueAndClear(80);
        dequeueAndClear(81);
        platformEnabled[2] = false;
        platformEnabled[1] = true;
        dequeueAndClear(10);
        dequeueAndClear(92);
        pendingLeft = false;
        platformEnabled[4] = false;
        platformEnabled[3] = true;
        dequeueAndClear(11);
        dequeueAndClear(93);
        pendingRight = false;
        if (!tilted) {
            disableEdges(36, 6);
        }
        for (int i = 94; i <= 97; i++) {
            dequeueAndClear(i);
        }
        selectedSlot = -1;
        for (int i = 56; i <= 59; i++) {
            dequeueAndClear(i);
        }
        for (int i = 0; i <= 4; i++) {
            dequeueAndClear(i + 60);
            dequeueAndClear(i + 64);
            dequeueAndClear(i + 41);
        }
        counters[0] = 0;
        counters[4] = 0;
        dequeueAndClear(68);
        dequeueAndClear(69);
        dequeueAndClear(45);
    }

    public static final void setGroupTimers(int duration) {
        for (int i = 48; i <= 55; i++) {
            enqueueItemWithFlag(i, 2, duration, false);
        }
    }

    public static final void unlockNextSlot() {
        // Unlocks only the first slot whose slotStates[83 + i] is 0. When all five are set nothing
        // happens.
        for (int i = 0; i < 5; i++) {
            if (slotStates[83 + i] == 0) {
                enqueueItem(i + 36, 0, 4194303);
                enqueueItem(i + 83, 0, 4194303);
                // Flags 88.. exist for the first four slots only.
                if (i < 4) {
                    enqueueItem(i + 88, 0, 4194303);
                }
                return;
            }
        }
    }

    public static final void hitBumper(int id) {
        // Example: counters[0] = 2 gives 5000 points, also given as bonus points because
        // counters[0] > 0.
        int points = 1000 + 2000 * counters[0];
        vibrate(100);
        enqueueItem(id, 8, 115);
        if (!tilted) {
            addScore(points);
            if (counters[0] > 0) {
                addJackpot(points);
            }
            if (!tilted) {
                playSoundEffect(19, 128, 1);
            }
        }
    }

    public static final void hitTarget(int id) {
        int soundId = -1;
        // While tilted, a pickup changes no flags, points or counters.
        if (!tilted) {
            dequeueAndMarkReady(id);
            soundId = 25;
            addScore(2000);
            addBonus(3000);
            counters[3]++;
            // Flags already at 1 keep their state.
            for (int i = 72; i <= 79; i++) {
                if (slotStates[i] != 1) {
                    enqueueItemWithFlag(i, 2, 400, false);
                }
            }
            // all eight collected: mark the set as complete once
            if ((slotStates[82] & 2) != 2 && counters[3] == 8) {
                for (int i = 72; i <= 79; i++) {
                    // Timer modes cycle through 4..7 across the eight flags.
                    enqueueItemWithFlag(i, i % 4 + 4, 1000, true);
                }
                enqueueItem(82, 2, 4194303);
            }
        }
        if (!tilted && soundId >= 0) {
            playSoundEffect(soundId, 128, 1);
        }
    }

   /**
    * The ASCII-only literals give the same bytes under any default encoding. These are the PNG
    * chunk type names.
    */
   public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
   /**
    * System face, plain style, small size.
    */
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static boolean messageBarShown;
   public static int modeStartTime;
   public static short[] sinTable;
   public static int targetDirection;
   public static int heldTargetDirection;
   public static int bonusCountStart;
   public static int jackpot;
   public static boolean extraBallTurn;
   public static int extraBalls;
   public static int gameTime;

   // Handles an event of the given type for one object and plays its sound, if any.
   public static final boolean handleEvent(int ball, int platform, int tag) {
      int soundId = -1;
      int soundLevel = 128;
      boolean result = true;
      switch (platform) {
         case 0:
            // A gate only switches on a two-step input: arg 4 or 5 arms a side, and a later arg 1
            // or 3 for that same side consumes it. A lone 1 or 3 does nothing.
            if (tag == 4) {
               pendingLeft = true;
            } else if (tag == 5) {
               pendingRight = true;
            }

            if (tag == 1 && pendingLeft) {
               platformEnabled[1] = true;
               platformEnabled[2] = false;
               pendingLeft = false;
               dequeueAndClear(10);
               dequeueAndClear(92);
               soundId = 21;
            } else if (tag == 3 && pendingRight) {
               platformEnabled[3] = true;
               platformEnabled[4] = false;
               pendingRight = false;
               dequeueAndClear(11);
               dequeueAndClear(93);
               soundId = 21;
            }

            if (tag == 2) {
               resetGameState();
               endTurn();
               result = false;
            }
            break;
         case 6:
            hitBumper(107);
            break;
         case 7:
            hitBumper(109);
            break;
         case 8:
            hitBumper(111);
            break;
         case 11:
            addScore(2000);
            if (tag == 1) {
               int delay = 0;
               // Bit 2 of a flag byte is tested apart from the value 1, which other checks compare
               // against directly.
               if ((slotStates[45] & 2) == 2 && !tilted) {
                  soundId = 17;
                  soundLevel = 160;
                  if (slotStates[87] != 1) {
                     for(int slot = 0; slot < 5; ++slot) {
                        // Only the first slot with bit 2 set is taken, because of the break.
                        // counters[2] becomes 2, 4, ..., 10 for slots 0..4.
                        if ((slotStates[83 + slot] & 2) == 2) {
                           if (slotStates[87] != 1) {
                              counters[2] = 2 + slot * 2;
                              delay = showMessageTimed(replacePlaceholder(messages[60], counters[2] + "", 1), 0);
                              dequeueAndMarkReady(88 + slot);
                           }

                           dequeueAndMarkReady(36 + slot);
                           dequeueAndMarkReady(83 + slot);
                           break;
                        }
                     }
                  }

                  enqueueItem(45, 8, delay);
                  dequeueAndClear(68);
                  dequeueAndClear(69);
                  if (slotStates[87] == 1) {
                     addScore(20000);
                  } else {
                     addScore(5000);
                  }
               } else if (!tilted) {
                  enqueueItemWithFlag(45, 3, 600, false);
                  if (slotStates[87] != 1) {
                     delay = showMessage(messages[76]);
                  }

                  soundId = 22;
               }

               // For a non-negative random int, shifting by 28 keeps three bits (0..7), so speed
               // falls between -2500 and -9668.
               int speed = -(2500 + (randomPositive() >> 28 << 10));
               // Once tilted, every relaunch uses a fixed 500 delay and a fixed -3500 speed.
               if (tilted) {
                  delay = 500;
                  speed = -3500;
               }

               setBall(ball, 60544, 11904, speed, 0, delay + 750, false);
               result = false;
            }
            break;
         case 20:
            if ((tag == 4 || tag == 1) && slotStates[76] == 0) {
               hitTarget(76);
            } else if ((tag == 3 || tag == 2) && slotStates[77] == 0) {
               hitTarget(77);
            }
            break;
         case 21:
            if (tag == 1) {
               String prefix = "";
               addScore(2000);
               if (slotStates[92] == 1 && slotStates[93] == 0 && !tilted) {
                  prefix = messages[67] + '\n';
                  platformEnabled[3] = false;
                  platformEnabled[4] = true;
                  dequeueAndMarkReady(11);
                  dequeueAndMarkReady(93);
               }

               if (slotStates[92] == 0 && !tilted) {
                  prefix = messages[66] + '\n';
                  platformEnabled[1] = false;
                  platformEnabled[2] = true;
                  dequeueAndMarkReady(10);
                  dequeueAndMarkReady(92);
               }

               int delay;
               if ((slotStates[82] & 2) == 2 && !tilted) {
                  soundId = 11;
                  soundLevel = 160;
                  enqueueItem(82, 8, 3000);

                  for(int item = 72; item <= 79; ++item) {
                     // 7 - item % 4 gives the values 7, 6, 5, 4, repeating over items 72..79.
                     enqueueItem(item, 7 - item % 4, 3000);
                  }

                  bonusCountStart = gameTime;
                  delay = 3000 + showMessageTimed(prefix + messages[61], 0);
                  counters[3] = 0;
               } else {
                  delay = showMessage(prefix + messages[77]);
                  if (!tilted) {
                     enqueueItem(82, 0, delay);
                     soundId = 22;
                  }
               }

               // Here the shift by 7 gives 0..896, so speed falls between -2500 and -3396.
               int speed = -(2500 + (randomPositive() >> 28 << 7));
               if (tilted) {
                  delay = 500;
                  speed = -3500;
               }

               setBall(ball, 48256, 62592, speed, speed - 200, delay + 750, false);
               result = false;
            }
            break;
         case 22:
            if (targetDirection != 0) {
               showMessage(messages[78]);
               vibrate(100);
               soundId = 19;
            }
            break;
         case 23: {
            enableEdges(36, 6);
            if (targetDirection != 0) {
               heldTargetDirection = targetDirection;
               targetDirection = 0;
            }

            int delay = 0;
            if (!tilted) {
               // counters[1] is shown as two digits: tens in slots 14.., units in slots 24... The
               // old digits are cleared before the value changes and the new ones are marked
               // after.
               dequeueAndClear(14 + counters[1] / 10);
               dequeueAndClear(24 + counters[1] % 10);
               int tens = counters[1] / 10;
               int units = counters[1] % 10;
               // counters[1] never drops below 1. Once it reaches 1, the branch at 244 runs on
               // every later hit until case 36 refills it to 20.
               if (counters[1] > 1) {
                  --counters[1];
               }

               // Slots 34 and 35 are queued only for a digit that actually changed, so 15 to 14
               // queues 35 alone.
               if (tens != counters[1] / 10) {
                  enqueueItemWithFlag(34, 8, 300, false);
               }

               if (units != counters[1] % 10) {
                  enqueueItemWithFlag(35, 8, 300, false);
               }

               dequeueAndMarkReady(14 + counters[1] / 10);
               dequeueAndMarkReady(24 + counters[1] % 10);
               if (counters[1] > 1) {
                  // The bonus grows as the counter falls: 11000 at 19 and 28000 at 2. Half of it
                  // also goes to the high score.
                  int bonus = 10000 + (20 - counters[1]) * 1000;
                  delay = showMessageTimed(messages[59] + '\n' + formatPlaceholders(messages[79], new String[]{counters[1] + "", counters[1] - 1 + ""}), 0);
                  addScore(bonus);
                  addJackpot(bonus / 2);
                  soundId = 2;
                  soundLevel = 170;
               } else if (counters[1] == 1) {
                  delay = showMessageTimed(messages[58], 0);
                  // jackpot is paid out, then starts again from 10000.
                  addScore(jackpot);
                  jackpot = 10000;
                  soundId = 3;
                  soundLevel = 190;
                  setGroupTimers(delay);
               }
            }

            if (tilted) {
               delay = 500;
            }

            if (tag == 1) {
               // balls holds six ints per ball. Offsets 0 and 1 are passed through as the
               // first two setBall values, offsets 2 and 3 are the next pair, and offset 4 is a
               // 0/1 flag.
               setBall(ball, balls[ball * 6], 3200, 1000, 3000, delay, false);
               result = false;
            } else if (tag == 2) {
               setBall(ball, balls[ball * 6], 3200, 1000, 3000, delay, false);
               result = false;
            } else if (tag == 3) {
               setBall(ball, balls[ball * 6], 3200, 1000, 3000, delay, false);
               result = false;
            }
            break;
         }
         case 25:
            if (tag == 1) {
               vibrate(100);
               soundId = 18;
               if (!tilted) {
                  addScore(100);
               }

               enqueueItem(12, 8, 125);
            }
            break;
         case 26:
            if (tag == 3) {
               balls[ball * 6 + 4] = 1;
            }

            // Targets 80 and 81 form a pair. Hitting one marks it and, unless the other already
            // has bit 2 set or equals 1, queues the other. The completion check reads the flag
            // that was just marked.
            if (tag == 1 && slotStates[80] == 0 && !tilted) {
               dequeueAndMarkReady(80);
               soundId = 25;
               addScore(2000);
               if ((slotStates[81] & 2) != 2 && slotStates[81] != 1) {
                  enqueueItemWithFlag(81, 1, 1000, false);
               }

               if (slotStates[80] == 1 && slotStates[81] == 1) {
                  soundId = 14;
                  soundLevel = 160;
                  enqueueItemWithFlag(80, 0, 2000, true);
                  enqueueItemWithFlag(81, 1, 2000, true);

                  for(int item = 0; item < 4; ++item) {
                     enqueueItem(94 + item, 4 + item % 4, 4194303);
                  }

                  if (slotStates[132] == 1) {
                     showMessage(messages[81]);
                  } else {
                     showMessage(messages[80]);
                  }

                  // Starting counters[5] at 1 opens the first stage of case 38.
                  counters[5] = 1;
               }
            } else if (tag == 2 && slotStates[81] == 0 && !tilted) {
               dequeueAndMarkReady(81);
               soundId = 25;
               addScore(2000);
               if ((slotStates[80] & 2) != 2 && slotStates[80] != 1) {
                  enqueueItemWithFlag(80, 0, 1000, false);
               }

               if (slotStates[80] == 1 && slotStates[81] == 1) {
                  soundId = 14;
                  soundLevel = 160;
                  enqueueItemWithFlag(80, 0, 2000, true);
                  enqueueItemWithFlag(81, 1, 2000, true);

                  for(int item = 0; item < 4; ++item) {
                     enqueueItem(94 + item, 4 + item % 4, 4194303);
                  }

                  if (slotStates[132] == 1) {
                     showMessage(messages[81]);
                  } else {
                     showMessage(messages[80]);
                  }

                  counters[5] = 1;
               }
            }
            break;
         case 27:
            if (tag != 1 && tag != 2) {
               if (tag == 3 || tag == 4) {
                  // A bonus is paid only while the item has bit 2 set and its gate flag is still
                  // 0. The gate then advances once.
                  if ((slotStates[70] & 2) == 2 && slotStates[72] == 0 && !tilted) {
                     dequeueAndClear(70);
                     showMessageTimed(messages[74], 3);
                     addScore(10000);
                     soundId = 13;
                  }

                  if (slotStates[72] == 0) {
                     hitTarget(72);
                  }
               }
            } else {
               if ((slotStates[71] & 2) == 2 && slotStates[73] == 0 && !tilted) {
                  dequeueAndClear(71);
                  showMessageTimed(messages[74], 3);
                  addScore(10000);
                  soundId = 13;
               }

               if (slotStates[73] == 0) {
                  hitTarget(73);
               }
            }
            break;
         case 30:
            if (tag == 1) {
               balls[ball * 6 + 4] = 0;
            }

            if (tag == 2) {
               soundId = 12;
               soundLevel = 160;
               balls[ball * 6 + 4] = 0;
               // The unary minus binds before the shift, so each value passed is the magnitude
               // divided by 32 and is never negative; -3200 gives 100.
               setBall(ball, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6 + 2] > 0 ? balls[ball * 6 + 2] >> 5 : -balls[ball * 6 + 2] >> 5, balls[ball * 6 + 3] > 0 ? balls[ball * 6 + 3] >> 5 : -balls[ball * 6 + 3] >> 5, 80, false);
               if (!tilted) {
                  if (slotStates[87] == 1) {
                     addScore(6000);
                  } else {
                     addScore(3000);
                  }

                  // Flags 68 and 69 are set by the mirrored cases 31 and 30. Only the hit that
                  // finds the partner already at 1 shows messages[62] and unlocks the next item.
                  if (slotStates[69] == 0) {
                     dequeueAndMarkReady(69);
                     if (slotStates[68] == 1) {
                        if (slotStates[87] != 1) {
                           showMessageTimed(messages[62], 1);
                           unlockNextSlot();
                        }

                        enqueueItem(45, 0, 4194303);
                     } else {
                        showMessage(messages[84]);
                        enqueueItem(45, 0, 1000);
                     }
                  }
               }
            }
            break;
         case 31:
            if (tag == 2) {
               balls[ball * 6 + 4] = 0;
            }

            if (tag == 1) {
               soundId = 12;
               soundLevel = 160;
               balls[ball * 6 + 4] = 0;
               setBall(ball, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6 + 2] > 0 ? balls[ball * 6 + 2] >> 5 : -balls[ball * 6 + 2] >> 5, balls[ball * 6 + 3] > 0 ? balls[ball * 6 + 3] >> 5 : -balls[ball * 6 + 3] >> 5, 80, false);
               if (!tilted) {
                  if (slotStates[87] == 1) {
                     addScore(6000);
                  } else {
                     addScore(3000);
                  }

                  if (slotStates[68] == 0) {
                     dequeueAndMarkReady(68);
                     if (slotStates[69] == 1) {
                        if (slotStates[87] != 1) {
                           showMessageTimed(messages[62], 1);
                           unlockNextSlot();
                        }

                        enqueueItem(45, 0, 4194303);
                     } else {
                        showMessage(messages[84]);
                        enqueueItem(45, 0, 1000);
                     }
                  }
               }
            }
            break;
         case 32:
            if (tag == 1) {
               vibrate(100);
               soundId = 18;
               addScore(100);
               enqueueItem(13, 8, 125);
            }
            break;
         case 33:
            if (tag == 3) {
               balls[ball * 6 + 4] = 1;
            }

            if (tag == 1 && slotStates[78] == 0) {
               hitTarget(78);
            } else if (tag == 2 && slotStates[79] == 0) {
               hitTarget(79);
            }
            break;
         case 35:
            if (tag == 1) {
               ballInShooterLane = true;
            } else if (tag == 2) {
               ballInShooterLane = false;
            }
            break;
         case 36:
            if (tag == 6) {
               if (!tilted && counters[1] == 1) {
                  dequeueAndClear(14 + counters[1] / 10);
                  dequeueAndClear(24 + counters[1] % 10);
                  // The refill to 20 happens only when the counter has run down to 1.
                  counters[1] = 20;
                  dequeueAndMarkReady(14 + counters[1] / 10);
                  dequeueAndMarkReady(24 + counters[1] % 10);
                  enqueueItemWithFlag(34, 8, 300, false);
                  enqueueItemWithFlag(35, 8, 300, false);
               }

               disableEdges(36, 6);
               targetDirection = heldTargetDirection;
               heldTargetDirection = targetDirection;
            }

            if (tag == 3 && !tilted) {
               for(int item = 48; item <= 55; ++item) {
                  enqueueItem(item, 4 + item % 4, 5000);
               }
            }

            if (tag == 4) {
               // The arithmetic shift divides by 8 but rounds toward negative infinity, so -1
               // stays -1 rather than reaching 0.
               balls[ball * 6 + 2] = balls[ball * 6 + 2] >> 3;
               balls[ball * 6 + 3] = balls[ball * 6 + 3] >> 3;
               if ((slotStates[48] & 2) == 2) {
                  for(int item = 48; item <= 55; ++item) {
                     dequeueAndClear(item);
                  }

                  // Flags 56..58 are taken in order, one per hit. After that, each hit raises the
                  // level in counters[0], which stops at 5.
                  if (slotStates[56] == 0) {
                     dequeueAndMarkReady(56);
                     addScore(5000);
                     soundId = 16;
                  } else if (slotStates[57] == 0) {
                     dequeueAndMarkReady(57);
                     addScore(5000);
                     soundId = 16;
                  } else if (slotStates[58] == 0) {
                     dequeueAndMarkReady(58);
                     addScore(5000);
                     soundId = 16;
                  } else if (slotStates[59] == 0) {
                     int item;
                     if (counters[0] < 5) {
                        for(item = 0; item < 4; ++item) {
                           enqueueItem(56 + item, 7 - item % 4, 1250);
                        }

                        // Per-level slots 41.., 60.. and 64.. exist only for levels 0..3, hence
                        // the bound of 4.
                        if (counters[0] < 4) {
                           enqueueItem(41 + counters[0], 0, 4194303);
                           enqueueItem(60 + counters[0], 0, 4194303);
                           enqueueItem(64 + counters[0], 0, 4194303);
                        }

                        ++counters[0];
                     }

                     if (counters[0] == 1) {
                        showMessageTimed(messages[63], 0);
                        soundId = 9;
                        soundLevel = 170;
                     } else if (counters[0] == 5) {
                        soundId = 10;
                        soundLevel = 180;
                        showMessageTimed(replacePlaceholder(messages[65], counters[0] + "", 1), 0);

                        for(item = 0; item < 4; ++item) {
                           enqueueItem(56 + item, 7 - item % 4, 4194303);
                           enqueueItem(41 + item, 4 + item % 4, 4194303);
                           enqueueItem(60 + item, 4 + item % 4, 4194303);
                           enqueueItem(64 + item, 4 + item % 4, 4194303);
                        }
                     } else {
                        showMessageTimed(replacePlaceholder(messages[64], counters[0] + "", 1), 0);
                        soundId = 9;
                        soundLevel = 170;
                     }

                     if (counters[0] > 1 && counters[0] < 5) {
                        // Slots of the levels already passed are marked ready. Level 3 marks the
                        // slots for levels 0 and 1.
                        for(item = 1; item < counters[0]; ++item) {
                           dequeueAndMarkReady(41 + item - 1);
                           dequeueAndMarkReady(60 + item - 1);
                           dequeueAndMarkReady(64 + item - 1);
                        }
                     }

                     counters[4] = gameTime;
                     // The payout scales with the level: 10000 at level 1 and 30000 at level 5.
                     addScore(5000 + 5000 * counters[0]);
                  }
               } else {
                  for(int item = 48; item <= 55; ++item) {
                     dequeueAndClear(item);
                  }
               }
            }
            break;
         case 38:
            if (tag == 1) {
               int delay = 1000;
               // counters[5] runs in two stages: 1..4, then 5..9. It returns to 0 when a stage
               // ends with the completion branch.
               if (counters[5] >= 1 && counters[5] < 5) {
                  for(int item = 0; item < counters[5]; ++item) {
                     dequeueAndMarkReady(94 + item);
                  }

                  ++counters[5];
                  if (slotStates[132] != 1) {
                     for(int item = 0; item < 5; ++item) {
                        if (slotStates[97 + item] == 1 && item == 0) {
                           // modeStartTime equal to -1 means no timed mode is running, so the start time is
                           // taken only once until it is reset to -1.
                           if (modeStartTime == -1) {
                              soundId = 6;
                              soundLevel = 160;
                              modeStartTime = gameTime;
                              setBall(ball, balls[ball * 6], balls[ball * 6 + 1], 0, 0, delay, false);
                              delay = 0;
                           }

                           enqueueItem(128 + item, 0, 4194303);
                        } else {
                           enqueueItem(128 + item, 0, 500);
                        }
                     }
                  } else if (slotStates[132] == 1 && slotStates[97] == 1) {
                     soundId = 8;
                     soundLevel = 170;
                     int messageDelay = showMessageAt(messages[82], 1000, 0);

                     for(int item = 0; item < 4; ++item) {
                        enqueueItemWithFlag(94 + item, 7 - item % 4, messageDelay, false);
                     }

                     for(int item = 0; item < 2; ++item) {
                        enqueueItemWithFlag(80 + item, item % 2, messageDelay, false);
                     }

                     addScore(15000);
                     counters[5] = 0;
                     modeStartTime = -1;
                     setBall(ball, balls[ball * 6], balls[ball * 6 + 1], 0, 0, messageDelay, false);
                  }
               } else if (counters[5] >= 5 && counters[5] < 10) {
                  soundId = 25;

                  // At stage 5 this marks slot 128. Queuing 129 + item is limited to item < 4 so
                  // it stays within slots 128..132.
                  for(int item = 0; item < counters[5] - 4; ++item) {
                     dequeueAndMarkReady(128 + item);
                     if (item < 4) {
                        enqueueItem(128 + 1 + item, 0, 4194303);
                     }
                  }

                  if (slotStates[132] == 1 && !extraBallTurn) {
                     int messageDelay = showMessageAt(messages[57], 1000, 0);

                     for(int item = 0; item < 5; ++item) {
                        enqueueItemWithFlag(128 + item, 4 + item % 4, messageDelay, true);
                     }

                     for(int item = 0; item < 4; ++item) {
                        enqueueItemWithFlag(94 + item, 7 - item % 4, messageDelay, false);
                     }

                     for(int item = 0; item < 2; ++item) {
                        enqueueItemWithFlag(80 + item, item % 2, messageDelay, false);
                     }

                     soundId = 7;
                     soundLevel = 160;
                     ++extraBalls;
                     addScore(20000);
                     counters[5] = 0;
                     modeStartTime = -1;
                     setBall(ball, balls[ball * 6], balls[ball * 6 + 1], 0, 0, messageDelay, false);
                  } else {
                     // The count shown is 9 - counters[5]: 4 at stage 5 and 0 at stage 9. The
                     // payout grows by 2500 per stage, from 5000 at stage 5.
                     int messageDelay = showMessage(replacePlaceholder(messages[75], 5 - (counters[5] - 5 + 1) + "", 1));
                     addScore(5000 + 2500 * (counters[5] - 5));
                     setBall(ball, balls[ball * 6], balls[ball * 6 + 1], 0, 0, messageDelay, false);
                     ++counters[5];
                  }
               }
            }

            if (tag == 2) {
               if (counters[5] == 0 && !tilted) {
                  addScore(2500);
               }

               soundId = 15;
               soundLevel = 155;
            }
            break;
         case 39:
            if (tag == 1 && slotStates[74] == 0) {
               hitTarget(74);
            } else if (tag == 2 && slotStates[75] == 0) {
               hitTarget(75);
            }
            break;
         default:
            break;
      }

      if (!tilted && soundId >= 0) {
         playSoundEffect(soundId, soundLevel, 1);
      }

      return result;
   }

   // Fills the first quadrant with a cosine recurrence, mirrors it to a full turn,
   // then shifts by 270 degrees so each entry holds the sine scaled by 16384.
   public static final void initSineTable() {
      // The table is built only once; later calls keep the existing array.
      if (sinTable == null) {
         int[] table = new int[360];
         // Seeds the cosine recurrence in 2^30 fixed point: 1073741824 is cos 0 times 2^30 and
         // 1073578287 is cos 1 degree times 2^30, so the table advances one degree per entry.
         long previous = 1073741824L;
         long current = 1073578287L;
         table[0] = (int)(previous >> 14);
         table[1] = (int)(current >> 14);

         for(int i = 2; i < 90; ++i) {
            // Uses cos((n+1)d) = 2cos(d)cos(nd) - cos((n-1)d); 2147156574 is 2cos(1 degree) times
            // 2^30, so the product is shifted back by 30. It stays below 2^62 and cannot overflow
            // a long.
            long next = (current * 2147156574L >> 30) - previous;
            // The shift by 14 turns 2^30 into 2^16, so table[0] is 65536 and table[60] is about
            // 32768.
            table[i] = (int)(next >> 14);
            previous = current;
            current = next;
         }

         // Exact zero is written here rather than produced by the recurrence, so rounding drift
         // cannot leave a small nonzero value at 90 degrees.
         table[90] = 0;

         int i;
         for(i = 89; i > 0; --i) {
            // cos(90+i) equals -cos(90-i), so this half is mirrored and negated from the first
            // quadrant.
            table[i + 90] = -table[90 - i];
         }

         table[180] = -65536;

         for(i = 179; i > 0; --i) {
            // cos(180+i) equals cos(180-i), which fills 181..359 from the upper half already
            // built.
            table[i + 180] = table[180 - i];
         }

         sinTable = new short[360];

         for(i = 0; i < 360; ++i) {
            // cos(i+270) equals sin(i), and the shift by 2 brings the range to -16384..16384,
            // which fits a short. For example, sinTable[30] reads table[300], which equals
            // table[60], about 32768, and that gives 8192.
            sinTable[i] = (short)(table[(i + 270) % 360] >> 2);
         }

      }
   }


  // Fields used by buildGridIndex()
  public static int gridColumns;
  public static int gridRows;
  public static short[][] collisionMap;

  // Fields used by addCandidate() and sweepCollision()
  public static int[] hitPoint;
  public static int[] candidates;
  public static int candidateCount;
  public static int collisionResult;
  public static int collisionPlatform;
  public static int collisionEdge;

  // Fields set by initTable() and resetGame()
  public static boolean cameraFollowsTarget;
  public static int[] playerScores;
  public static byte[] flipperGroup;
  public static byte[] startSpriteSets;
  public static int scoreTableId;
  public static int savedProgress;
  public static boolean continuing;

  // Fields set by initTable()
  public static int mapViewWidth;
  public static int mapViewHeight;


  // Table geometry, balls and slots
  public static short[] pointTable;
  public static short[] edgeData;
  public static int[] platformEdges;
  public static int platformCount;
  public static int[] platformBounds;
  public static short[] platformLanes;
  public static int[] platformOffsets;
  public static int[] entityOffsets;
  public static int slotQueueCount;
  public static int[] ballTimers;
  public static byte[] ballFlags;
  public static int[] ballTimerSounds;
  public static short[] entityData;
  public static int ballCount;

  // Game state
  public static int shakeDirection;
  public static int shakeTimer;
  public static int gameState;
  public static boolean gameDone;
  public static int currentStage;

  // Buckets each collision segment into every 8192-unit grid cell it touches
  public static final void buildGridIndex() {
    // The grid is 9 columns by 17 rows of 8192-unit cells, 153 in all.
    gridColumns = 9;
    gridRows = 9 * 2 - 1;
    collisionMap = new short[gridColumns * gridRows][];
    Vector[] cellSegments = new Vector[gridColumns * gridRows];
    int minCol;
    int maxCol;
    int minRow;
    int maxRow;
    int i;
    for (int p = 0; p < platformCount; p++) {
      for (int g = 0; g < platformEdges[platformCount + p]; g++) {
        // Segment g of platform p is the record edgeData[platformEdges[p] + 5g ..]: start point index,
        // end point index, normal x, normal y, flags. platformEdges[platformCount + p] is the segment
        // count. Points are pointTable pairs shifted left 4, plus the platform offset in
        // platformOffsets.
        int x = (pointTable[edgeData[platformEdges[p] + g * 5] << 1] << 4) + platformOffsets[2 * p];
        int y = (pointTable[(edgeData[platformEdges[p] + g * 5] << 1) + 1] << 4) + platformOffsets[2 * p + 1];
        int x2 = (pointTable[edgeData[platformEdges[p] + g * 5 + 1] << 1] << 4) + platformOffsets[2 * p];
        int y2 = (pointTable[(edgeData[platformEdges[p] + g * 5 + 1] << 1) + 1] << 4) + platformOffsets[2 * p + 1];

        // Clamping puts points off the grid into edge cells. The swaps below make the ranges run
        // low to high whichever way the segment points.
        minCol = min(gridColumns - 1, max(0, x / 8192));
        maxCol = min(gridColumns - 1, max(0, x2 / 8192));
        minRow = min(gridRows - 1, max(0, y / 8192));
        maxRow = min(gridRows - 1, max(0, y2 / 8192));
        if (maxCol < minCol) {
          i = minCol;
          minCol = maxCol;
          maxCol = i;
        }
        if (maxRow < minRow) {
          i = minRow;
          minRow = maxRow;
          maxRow = i;
        }

        for (int r = minRow; r <= maxRow; r++) {
          for (int m = minCol; m <= maxCol; m++) {
            // The box can include cells the segment only passes diagonally, and this test leaves
            // those out.
            if (segmentInRect((pointTable[edgeData[platformEdges[p] + g * 5] << 1] << 4) + platformOffsets[2 * p], (pointTable[(edgeData[platformEdges[p] + g * 5] << 1) + 1] << 4) + platformOffsets[2 * p + 1], (pointTable[edgeData[platformEdges[p] + g * 5 + 1] << 1] << 4) + platformOffsets[2 * p], (pointTable[(edgeData[platformEdges[p] + g * 5 + 1] << 1) + 1] << 4) + platformOffsets[2 * p + 1], m * 8192, r * 8192, (m + 1) * 8192, (r + 1) * 8192)) {
              if (cellSegments[r * gridColumns + m] == null) {
                cellSegments[r * gridColumns + m] = new Vector(2, 2);
              }
              // Platform goes in the high byte and segment in the low byte, so segment indices
              // must stay below 256.
              cellSegments[r * gridColumns + m].addElement(new Short((short) (p << 8 | g)));

            }

          }

        }

      }

    }

    // cell walks row-major, equal to r*gridColumns+m. Empty cells stay null, and sweepCollision skips
    // them.
    int cell = 0;
    for (int r = 0; r < gridRows; r++) {
      for (int m = 0; m < gridColumns; m++) {
        if (cellSegments[cell] != null) {
          collisionMap[cell] = new short[cellSegments[cell].size()];
          for (i = 0; i < collisionMap[cell].length; i++) {
            collisionMap[cell][i] = ((Short) cellSegments[cell].elementAt(i));

          }
        } else {
          collisionMap[cell] = null;
        }
        cell++;
      }
    }
  }

  public static final void nudge(int direction) {
    // magnitude equals angle, since the *256 and >>8 cancel: 768 plus a random part.
    int angle = 256 * 3 + (randomPositive() >> 22);
    int magnitude = angle * 256 >> 8;
    // Only balls with a negative ballTimers entry are pushed. Directions 0/1 lower/raise x velocity
    // and 2/3 raise/lower y velocity.
    for (int i = 0; i < ballCount; i++) {
      if (ballTimers[i] >= 0) {
        continue;
      }
      if (direction == 0) {
        balls[i * 6 + 2] -= magnitude;
      } else if (direction == 1) {
        balls[i * 6 + 2] += magnitude;
      } else if (direction == 2) {
        balls[i * 6 + 3] += magnitude;
      } else if (direction == 3) {
        balls[i * 6 + 3] -= magnitude;
      }
    }
    shakeDirection = direction;
    shakeTimer = 16;
    // Each nudge adds 40 if tiltMeter has not dropped in between. The second reaches 80 and shows
    // messages[95]. The third passes 80, saves the player state, shows messages[94] and sets tilted.
    // After that tiltMeter is capped at 80.
    if (tiltMeter < 0) {
      tiltMeter = 40;
    } else {
      tiltMeter += 40;
    }
    if (tilted) {
      if (tiltMeter > 256 * 5 / 16) {
        tiltMeter = 256 * 5 / 16;
      }
    } else if (tiltMeter > 80) {
      savePlayerState();
      showMessageTimed(messages[94], 0);
      tiltMeter = -1;
      tilted = true;
    } else if (tiltMeter > 60) {
      showMessageTimed(messages[95], 0);
    }
  }

  // Whether the segment (x1,y1)-(x2,y2) touches the given rectangle
  public static final boolean segmentInRect(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
    // Both ends past the same side of the rectangle means no contact. Failing that, an endpoint
    // inside is a hit; else the segment must cross an edge.
    if ((x1 < left && x2 < left) || (x1 >= right && x2 >= right) || (y1 < top && y2 < top) || (y1 >= bottom && y2 >= bottom)) {
      return false;
    }
    if ((x1 >= left && x1 < right && y1 >= top && y1 < bottom) || (x2 >= left && x2 < right && y2 >= top && y2 < bottom)) {
      return true;
    }
    int x = intersectX(top, x1, y1, x2, y2);
    if (x != -16000000 && x >= left && x < right) {
      return true;
    }
    x = intersectX(bottom, x1, y1, x2, y2);
    if (x != -16000000 && x >= left && x < right) {
      return true;
    }
    int y = intersectY(left, x1, y1, x2, y2);
    if (y != -16000000 && y >= top && y < bottom) {
      return true;
    }
    y = intersectY(right, x1, y1, x2, y2);
    if (y != -16000000 && y >= top && y <= bottom) {
      return true;
    }
    return false;

  }

  public static final int intersectX(int y, int x1, int y1, int x2, int y2) {
    // With this half-open test a level segment (y1 == y2) always returns early, so the division
    // never sees zero. -16000000 means no crossing.
    if ((y1 < y && y2 < y) || (y1 >= y && y2 >= y)) {
      return -16000000;
    }
    return x1 + (y - y1) * (x2 - x1) / (y2 - y1);

  }

  public static final int intersectY(int x, int x1, int y1, int x2, int y2) {
    // The same half-open test means x1 == x2 never reaches the division.
    if ((x1 < x && x2 < x) || (x1 >= x && x2 >= x)) {
      return -16000000;
    }
    return y1 + (x - x1) * (y2 - y1) / (x2 - x1);

  }

  /**
   * Finds the nearest blocking segment on the move from (x,y) to (newX,newY). collisionResult is
   * -1 for none, -2 when stopped by handleEvent, and otherwise the hit distance; collisionPlatform and
   * collisionEdge then name the platform and segment.
   */
  public static final void sweepCollision(int ball, int x, int y, int newX, int newY) {
    candidateCount = 0;
    int x1 = 0;
    int y1 = 0;
    int x2 = 0;
    int y2 = 0;
    // The lookup covers the move's bounding box, clamped to the grid.
    int minCol = min(gridColumns - 1, max(0, x / 8192));
    int maxCol = min(gridColumns - 1, max(0, newX / 8192));
    int minRow = min(gridRows - 1, max(0, y / 8192));
    int maxRow = min(gridRows - 1, max(0, newY / 8192));
    int i;
    if (maxCol < minCol) {
      i = minCol;
      minCol = maxCol;
      maxCol = i;
    }
    if (maxRow < minRow) {
      i = minRow;
      minRow = maxRow;
      maxRow = i;
    }
    for (int r = minRow; r <= maxRow; r++) {
      for (int m = minCol; m <= maxCol; m++) {
        int n = r * gridColumns + m;
        if (collisionMap[n] == null) {
          continue;
        }
        for (int j = 0; j < collisionMap[n].length; j++) {
          int p = collisionMap[n][j] >> 8;
          int g = collisionMap[n][j] & 255;
          // The grid serves only platforms whose offset is zero; shifted platforms are checked in
          // the next loop. Bit 0 of the flags enables a segment.
          if (platformOffsets[2 * p] == 0 && platformOffsets[2 * p + 1] == 0 && platformEnabled[p] && (edgeData[platformEdges[p] + g * 5 + 4] & 1) == 1) {
            addCandidate(x, y, newX, newY, p, g);
          }
        }
      }
    }
    int j;
    // Here the platform box platformBounds[4p..4p+3], moved by its offset, is tested against the
    // move. Each enabled segment of an overlapping box is tried.
    for (int p = 0; p < platformCount; p++) {
      int m = 4 * p;
      int l = 2 * p;
      if (platformOffsets[l] == 0 && platformOffsets[l + 1] == 0) {
        continue;
      }
      if (!platformEnabled[p]) {
        continue;
      }
      if ((x >= platformBounds[m] + platformOffsets[l] || newX >= platformBounds[m] + platformOffsets[l]) && (x <= platformBounds[m + 2] + platformOffsets[l] || newX <= platformBounds[m + 2] + platformOffsets[l])) {
        if ((y >= platformBounds[m + 1] + platformOffsets[l + 1] || newY >= platformBounds[m + 1] + platformOffsets[l + 1]) && (y <= platformBounds[m + 3] + platformOffsets[l + 1] || newY <= platformBounds[m + 3] + platformOffsets[l + 1])) {
          for (j = 0; j < platformEdges[platformCount + p]; j++) {
            if ((edgeData[platformEdges[p] + j * 5 + 4] & 1) != 1) {
              continue;
            }
            addCandidate(x, y, newX, newY, p, j);
          }
        }
      }
    }
    // Candidates come nearest first. A segment counts only if its platform's platformLanes matches the
    // ball's lane in balls[ball*6+4]. handleEvent gets the flags' high byte. Only flag bit 6 or
    // 7 stops the move; other segments are passed through.
    for (i = 0; i < candidateCount; i++) {
      if (platformLanes[candidates[i * 3 + 1]] != balls[ball * 6 + 4]) {
        continue;
      }
      if (!handleEvent(ball, candidates[i * 3 + 1], edgeData[platformEdges[candidates[i * 3 + 1]] + candidates[i * 3 + 2] * 5 + 4] >> 8)) {
        collisionResult = -2;
        return;
      }
      if ((edgeData[platformEdges[candidates[i * 3 + 1]] + candidates[i * 3 + 2] * 5 + 4] & 192) != 0) {
        collisionResult = candidates[i * 3];
        collisionPlatform = candidates[i * 3 + 1];
        collisionEdge = candidates[i * 3 + 2];
        return;
      }
    }
    collisionResult = -1;
  }

  // Inserts a hit segment into the candidate list, sorted by distance
  public static final void addCandidate(int x1, int y1, int x2, int y2, int p, int g) {
    int x = (pointTable[edgeData[platformEdges[p] + g * 5] << 1] << 4) + platformOffsets[2 * p];
    int y = (pointTable[(edgeData[platformEdges[p] + g * 5] << 1) + 1] << 4) + platformOffsets[2 * p + 1];
    int newX = (pointTable[edgeData[platformEdges[p] + g * 5 + 1] << 1] << 4) + platformOffsets[2 * p];
    int newY = (pointTable[(edgeData[platformEdges[p] + g * 5 + 1] << 1) + 1] << 4) + platformOffsets[2 * p + 1];
    if (!segmentsIntersect(x1, y1, x2, y2, x, y, newX, newY)) {
      return;
    }
    if (!lineIntersection(hitPoint, x1, y1, x2, y2, x, y, newX, newY)) {
      return;
    }
    // This is the squared distance from the move start to the hit point, shifted right 8.
    // lineIntersection leaves the hit point in hitPoint[0] and [1].
    int l = (hitPoint[0] - x1) * (hitPoint[0] - x1) + (hitPoint[1] - y1) * (hitPoint[1] - y1) >> 8;
    int j = 0;
    // This is an insertion sort, and a new entry goes after equal distances. j = -1 marks it as
    // placed. candidates holds 32 triples of distance, platform and segment.
    for (j = 0; j < candidateCount; j++) {
      if (candidates[j * 3] > l) {
        for (int m = candidateCount; m > j; m--) {
          candidates[m * 3] = candidates[(m - 1) * 3];
          candidates[m * 3 + 1] = candidates[(m - 1) * 3 + 1];
          candidates[m * 3 + 2] = candidates[(m - 1) * 3 + 2];
        }
        candidates[j * 3] = l;
        candidates[j * 3 + 1] = p;
        candidates[j * 3 + 2] = g;
        j = -1;
        break;
      }
    }
    if (j > -1) {
      candidates[candidateCount * 3] = l;
      candidates[candidateCount * 3 + 1] = p;
      candidates[candidateCount * 3 + 2] = g;
    }
    candidateCount++;
  }

  public static final boolean moveBall(int ball, int timeStep) {
    int time = 256;
    while (time > 0) {
      // time is the budget left, from 256 (the whole step) down. Displacement is velocity times
      // timeStep times time, shifted right 14. For example, timeStep 4, vx 800 and time 256 give
      // 800*4*256>>14 = 50.
      int newX = timeStep * balls[ball * 6 + 2] * time >> 14;
      int newY = timeStep * balls[ball * 6 + 3] * time >> 14;
      int gravity = timeStep * 340 * time >> 14;
      // movement is the displacement length divided by 16: (3200,0) gives isqrt(40000) = 200. Zero
      // means there is nothing to sweep, so only gravity is applied.
      int movement = isqrt(newX * newX + newY * newY >> 8);
      if (movement == 0) {
        balls[ball * 6 + 3] += gravity;
        return true;
      }
      sweepCollision(ball, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + newX, balls[ball * 6 + 1] + newY);
      // -1 means nothing was hit and the whole move is taken. -2 means handleEvent refused, and
      // the move is dropped with false returned.
      if (collisionResult < 0) {
        if (collisionResult == -1) {
          balls[ball * 6] += newX;
          balls[ball * 6 + 1] += newY;

          balls[ball * 6 + 3] += gravity;
          return true;
        }
        return false;
      }
      short nx = edgeData[platformEdges[collisionPlatform] + collisionEdge * 5 + 2];
      short ny = edgeData[platformEdges[collisionPlatform] + collisionEdge * 5 + 3];
      // This is the normal part of the velocity. The shifts here and in vx/vy (28 in total) treat
      // the normal as 16384 long. A positive value means moving away, so the ball stays put and
      // only gains gravity.
      int speed = nx * balls[ball * 6 + 2] + ny * balls[ball * 6 + 3] >> 6;
      if (speed > 0) {
        balls[ball * 6 + 3] += gravity;

        return true;
      }
      int vx = (speed >> 6) * (nx >> 6) >> 10;
      int vy = (speed >> 6) * (ny >> 6) >> 10;

      // Removes 320/256 of the normal velocity: the inward part is cancelled and a quarter of it
      // is reversed.
      balls[ball * 6 + 2] -= 320 * vx >> 8;
      balls[ball * 6 + 3] -= 320 * vy >> 8;
      // Bit 7 of the flags marks a pushing segment, bits 1-6 give its strength, and a random part
      // is added. None of this applies once tilted is set.
      if (!tilted && (edgeData[platformEdges[collisionPlatform] + collisionEdge * 5 + 4] & 128) != 0) {
        int force = (300 * (edgeData[platformEdges[collisionPlatform] + collisionEdge * 5 + 4] & 126) >> 2) + (randomPositive() >> 23);
        balls[ball * 6 + 2] += force * nx >> 14;
        balls[ball * 6 + 3] += force * ny >> 14;

      }
      // This is a unit direction scaled to 4096, since movement is length/16: (3200,0) gives xlen
      // 4096. Each probe step moves 4096 units and adds 256 to parameter.
      int xlen = newX * 256 / movement;
      int ylen = newY * 256 / movement;

      int parameter = 0;
      int x0 = balls[ball * 6];
      int y0 = balls[ball * 6 + 1];
      int xa = (pointTable[edgeData[platformEdges[collisionPlatform] + collisionEdge * 5] << 1] << 4) + platformOffsets[collisionPlatform * 2];
      int ya = (pointTable[(edgeData[platformEdges[collisionPlatform] + collisionEdge * 5] << 1) + 1] << 4) + platformOffsets[collisionPlatform * 2 + 1];
      int xb = (pointTable[edgeData[platformEdges[collisionPlatform] + collisionEdge * 5 + 1] << 1] << 4) + platformOffsets[collisionPlatform * 2];
      int yb = (pointTable[(edgeData[platformEdges[collisionPlatform] + collisionEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[collisionPlatform * 2 + 1];
      // The probe runs only when heading into the segment. It steps until it is behind the line
      // (cross product negative), then backs off two steps. At least one step is always taken.
      if (nx * xlen + ny * ylen <= 0) {
        do {
          x0 += xlen;
          y0 += ylen;
          parameter += 256;
        } while (crossProduct(xa, ya, xb, yb, x0, y0) >= 0);
        x0 -= xlen << 1;
        y0 -= ylen << 1;

      }
      balls[ball * 6] = x0;
      balls[ball * 6 + 1] = y0;
      // parameter/movement is the fraction of the displacement covered, so this subtracts that
      // share of the 256 budget. The +1 makes the loop end even when no step was taken.
      time -= (256 * parameter / movement) + 1;

    }
    return true;
  }

  public static final boolean segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
    if (ax2 - ax1 >= 0) {
      if (bx2 - bx1 >= 0) {
        if (bx2 < ax1 || bx1 > ax2) {
          return false;
        }
      } else if (bx1 < ax1 || bx2 > ax2) {
        return false;
      }
    } else {
      if (bx2 - bx1 >= 0) {
        if (bx2 < ax2 || bx1 > ax1) {
          return false;
        }
      } else if (bx1 < ax2 || bx2 > ax1) {
        return false;
      }
    }
    if (ay2 - ay1 >= 0) {
      if (by2 - by1 >= 0) {
        if (by2 < ay1 || by1 > ay2) {
          return false;
        }
      } else if (by1 < ay1 || by2 > ay2) {
        return false;
      }
    } else {
      if (by2 - by1 >= 0) {
        if (by2 < ay2 || by1 > ay1) {
          return false;
        }
      } else if (by1 < ay2 || by2 > ay1) {
        return false;
      }
    }
    // This test is one-sided. a's start must lie strictly on the positive side of b and its end on
    // or past the line. A path coming from the back of a segment is not a hit. The probe in
    // moveBall uses the same sign.
    return crossProduct(bx1, by1, bx2, by2, ax1, ay1) > 0 && crossProduct(bx1, by1, bx2, by2, ax2, ay2) <= 0 && crossProduct(ax1, ay1, ax2, ay2, bx2, by2) >= 0 && crossProduct(ax1, ay1, ax2, ay2, bx1, by1) <= 0;

  }

  /**
   * The sign tells which side of the line through the first two points the third lies on; it is
   * zero when collinear.
   */
  public static final int crossProduct(int x1, int y1, int x2, int y2, int x3, int y3) {
    return (x3 - x1) * (y3 - y2) - (x3 - x2) * (y3 - y1);
  }

  public static final void setBall(int ball, int x, int y, int vx, int vy, int state, boolean hideWhileWaiting) {
    setBall(ball, x, y, vx, vy, state, hideWhileWaiting, -1);
  }

  public static final void setBall(int ball, int x, int y, int vx, int vy, int state, boolean hideWhileWaiting, int timerSound) {
    setBall(ball, x, y, vx, vy, state, hideWhileWaiting, timerSound, false);
  }

  public static final void setBall(int ball, int x, int y, int vx, int vy, int state, boolean hideWhileWaiting, int timerSound, boolean unclampedTimer) {
    // balls holds 6 ints per ball: x, y, vx, vy, and the lane at index 4. The arrays fit 10
    // balls.
    balls[ball * 6] = x;
    balls[ball * 6 + 1] = y;
    balls[ball * 6 + 2] = vx;
    balls[ball * 6 + 3] = vy;
    ballTimers[ball] = state;
    ballTimerSounds[ball] = timerSound;
    // Bit 0 marks hideWhileWaiting and bit 1 unclampedTimer. The byte is cleared first so a reused slot drops
    // old bits.
    ballFlags[ball] = 0;
    if (hideWhileWaiting) {
      ballFlags[ball] |= 1;
    }
    if (unclampedTimer) {
      ballFlags[ball] |= 2;
    }
  }

  public static final void initTable() {
    mapViewWidth = 11 * 16;
    mapViewHeight = 22 * 16;
    viewExtentX = mapViewWidth;
    viewExtentY = mapViewHeight;
    scoreTableId = 0;
    savedProgress = -1;
    currentStage = -1;
    shakeDirection = 0;
    tiltMeter = -1;
    shakeTimer = -1;
    tilted = false;
    loadFrames(11);
    loadFrames(12);
    loadPolygons(readShortChunk(0, 1581, 4588, null));
    loadTables();
    playerScores = new int[8];
    counters = new int[6];
    playerStates = new byte[71 * 4];
    ballTimers = new int[10];
    ballFlags = new byte[10];
    ballTimerSounds = new int[10];
    candidates = new int[96];
    balls = new int[60];
    hitPoint = new int[2];
    slotQueue = new int[64];
    for (int i = 2; i < startSpriteSets.length; i++) {
      loadFrames(startSpriteSets[i]);
    }
    // resetTable sets 40 entries here, so platformCount must be at least 40.
    platformEnabled = new boolean[platformCount];
    flipperStates = new byte[4];
    slotStates = new byte[4 * 33 + 1];
    flipperGroup = new byte[4];
    buildFlipperOutlines();
    resetMessageBar();
    resetTableState();
  }

  public static final void resetTable() {
    for (int i = 0; i < 40; i++) {
      platformEnabled[i] = true;
    }
    for (int i = 0; i < 4 * 33 + 1; i++) {
      slotStates[i] = (byte) ((entityData[2 + i * 5 + 4] & 1) == 1 ? 1 : 0);
    }
    for (int i = 0; i < 4; i++) {
      lowerFlipper(i);
    }
    for (int i = 0; i < platformCount; i++) {
      for (int g = 0; g < platformEdges[platformCount + i]; g++) {
        // Re-enables every segment, since sweepCollision skips any without bit 0.
        edgeData[platformEdges[i] + g * 5 + 4] |= 1;
      }
    }
    // With all offsets zero, sweepCollision finds every platform through the grid.
    for (int i = 0; i < 4 * 20; i++) {
      platformOffsets[i] = 0;
    }
    for (int i = 0; i < 266; i++) {
      entityOffsets[i] = 0;
    }
    slotQueueCount = 0;
    // A negative ballTimers value lets nudge push ball 0, and ballCount 1 limits nudge to it.
    ballTimers[0] = -1;
    ballCount = 1;
    for (int i = 0; i < 4; i++) {
      lowerFlipper(i);
    }
    tilted = false;
  }

  public static final void resetGame() {
    gameTime = 0;
    endTransition();
    resetTable();
    cameraFollowsTarget = false;
    clearMessages();
    turnEndRequested = false;
    extraBallTurn = false;
    loadPlayerState(!continuing);
    saveGame();
    gameState = 1;
    loadTableResources();
    gameDone = false;
  }

  public static final void requestSuspend() {
    pauseGame();
  }

  public static final void setDone() {
    gameDone = true;
  }

    /**
     * Proportional face, bold style, medium size.
     */
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static ByteArrayOutputStream saveBuffer;

    public static DataInputStream dataIn;

    public static boolean popupShown;

    public static int screenState;

    public static boolean sineTableReleased;

    public static int introStartTime;

    public static boolean plungerHeld;

    public static int plungerPull;


    public static int launchCount;

    public static int alPos;

    public static int countdownValue;

    public static int countdownSteps;

    public static String[] messageLines = new String[20];

    public static int bonusPoints;

    public static int roundsLeft;


    public static int bannerStartTime;

    /**
     * Renders a vertical gradient-filled rectangle.
     * Skips it entirely when it lies outside the 176x180 screen or has a negative size.
     * Loops through rows using fixed-point interpolation to compute gradient colors.
     * Applies graphics.fillRect() for each row.
     * Stops rendering at the bottom of the screen if needed.
     */
    public static final void fillGradientRect(int x, int y, int width, int height, int color1, int color2, int steps) {
        if (x < 176 && x + width >= 0 && y < 180 && y + height >= 0 && width >= 0 && height >= 0) {
            // Band height in 8.8 fixed point; steps must not be zero. For height 180 and 32 steps
            // this is 1440, i.e. 5.625 rows per band.
            int stepFraction = ((height << 8) / steps);
            // The band is one row taller than its whole-pixel height, so fractional bands overlap
            // instead of leaving gaps. In the 180 / 32 case that is 6 rows.
            int rectHeight = ((stepFraction >> 8) + 1);

            int r1 = ((color1 >> 16) & 0xFF);
            int g1 = ((color1 >> 8) & 0xFF);
            int b1 = (color1 & 0xFF);

            int r2 = ((color2 >> 16) & 0xFF);
            int g2 = ((color2 >> 8) & 0xFF);
            int b2 = (color2 & 0xFF);

            // Per-band colour change in 8.8 fixed point. Integer division truncates toward zero,
            // so the last band can stop slightly short of color2.
            int rStep = (((r2 - r1) << 8) / steps);
            int gStep = (((g2 - g1) << 8) / steps);
            int bStep = (((b2 - b1) << 8) / steps);

            int r = (r1 << 8);
            int g = (g1 << 8);
            int b = (b1 << 8);

            for (int yFixed = (y << 8); yFixed < ((y + height) << 8); yFixed += stepFraction) {
                int yCurrent = (yFixed >> 8);

                if (yCurrent >= 180) break;

                // r and b hold 8.8 fixed-point channels, so r << 8 puts the whole part in the red
                // byte and b >> 8 puts it in the blue byte. g is used as is because its whole part
                // already sits in bits 8-15.
                int currentColor = ((((r << 8)) & 0xFF0000) | ((g) & 0x00FF00) | ((b >> 8) & 0x0000FF));

                graphics.setColor(currentColor);
                graphics.fillRect(x, yCurrent, width, rectHeight);

                r += rStep;
                g += gStep;
                b += bStep;
            }
        }
    }

    /**
     * Blends two colors based on a 0–256 blend factor
     */
    public static final int blendColor(int colorA, int colorB, int blend) {
        // Blend 0 returns colorA and 256 returns colorB. Each channel stays within 0-255, so the
        // three are added without carry. Example: 0x000000 and 0xFFFFFF at 128 give 0x7F7F7F. The
        // top byte of both inputs is dropped.
        int inv = (256 - blend);

        int b = ((((colorA & 0xFF) * inv) + ((colorB & 0xFF) * blend)) >> 8);
        int g = (((((colorA & 0xFF00) >> 8) * inv) + (((colorB & 0xFF00) >> 8) * blend)) >> 8);
        int r = (((((colorA & 0xFF0000) >> 16) * inv) + (((colorB & 0xFF0000) >> 16) * blend)) >> 8);

        return (b + (g << 8) + (r << 16));
    }

    /**
     * Draws horizontal bands at the top and bottom of the screen with vertical gradients.
     */
    public static final void drawBorderBands(int v) {
        // v is the band height. The bottom band mirrors the top one from 180 - v, so a v above 90
        // makes them overlap.
        int yStart = v;
        int yEnd = (180 - v);

        graphics.setColor(0xD69A29);
        graphics.fillRect(0, 0, 176, yStart);
        graphics.fillRect(0, yEnd, 176, yStart);

        // Gradients cover only the inner half of each band, brightening toward the centre of the
        // screen.
        fillGradientRect(0, (yStart / 2), 176, (yStart / 2), 0xD69A29, 0xFCF206, 16);

        fillGradientRect(0, yEnd, 176, (yStart / 2), 0xFCF206, 0xD69A29, 16);
    }

    /**
     * Draws the message screen including animated bars, gradient, and optional text message.
     */
    public static final void drawMenuBackground() {
        int bannerHeight = (fontHeight(9216) + 4);

        graphics.setColor(0xE6AE30);
        graphics.fillRect(0, 0, 176, 180);

        // Resets the start so the elapsed time below is never negative when currentTime is behind
        // it.
        if (bannerStartTime > currentTime) bannerStartTime = currentTime;
        int streakGate, lineSlide, streakPos;

        // -1 means no start is recorded. The sliding phases stay at 0, but bandHeight below still
        // uses currentTime + 1 as the elapsed time.
        if (bannerStartTime == -1) {
            streakGate = (lineSlide = (streakPos = 0));
        } else {
            // One clock drives three speeds. The lines slide in at 1 px per 3 units, the streak
            // moves 1 per 12, and streakGate reaches 176 after 1056 units, which enables the streak.
            streakGate = ((currentTime - bannerStartTime) / 6);
            lineSlide = ((currentTime - bannerStartTime) / 3);
            streakPos = ((currentTime - bannerStartTime) / 12);
        }

        if (streakGate > 176) streakGate = 176;
        if (lineSlide > 176) lineSlide = 176;
        if (streakPos > 176) streakPos = 176;

        // The bands open to bannerHeight over 512 units. With bannerHeight = 20 they are 10 rows tall after
        // 256 units.
        int bandHeight = ((bannerHeight * (currentTime - bannerStartTime)) / 512);

        if (bandHeight > bannerHeight) bandHeight = bannerHeight;
        if (bandHeight < 0) bandHeight = 0;
        // Kept even; an odd bannerHeight lets this exceed bannerHeight by one.
        if ((bandHeight % 2) != 0) bandHeight++;

        if ((messages[menuTitle]) != null) {
            graphics.setColor(0x000000);
            graphics.fillRect((176 - lineSlide), (180 - bandHeight - 2), 176, 1);
            graphics.setColor(0xFCF206);
            graphics.fillRect((176 - lineSlide), (180 - bandHeight - 1), 176, 1);

            if (streakGate >= 176) {
                graphics.setColor(0xFFFFFF);
                // The streak starts when streakPos = 88, at x -11 with width 11. At streakPos = 100 it
                // is at x 19 with width 41.
                graphics.fillRect(((((streakPos - 88) * 10) / 4) - 11), (180 - bandHeight - 1), (((((streakPos - 88) * 10) / 4) + 11)), 1);
            }

            graphics.setColor(0x000000);
            graphics.fillRect((176 - lineSlide), (bandHeight + 1), 176, 1);
            graphics.setColor(0xFCF206);
            graphics.fillRect((176 - lineSlide), bandHeight, 176, 1);

            if (streakGate >= 176) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(((((streakPos - 88) * 10) / 4) - 11), bandHeight, ((((streakPos - 88) * 10) / 4) + 11), 1);
            }

            drawBorderBands(bandHeight);

            // The text appears only once the bands have fully opened.
            if (bandHeight >= bannerHeight) {
                graphics.setColor(0xFFFFFF);
                drawText(9216, messages[menuTitle], 88, 4, 17);
            }
        }

        // Same as (!confirming || !inGame). The black row behind highlightY is one pixel taller
        // than the font.
        if ((!confirming || (!inGame && confirming)) && (!(popupShown)) && (!(firstRunQuestion)) && ((screenState == 0) || (screenState == 3))) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, highlightY - 1,
                    176, (highlightY + fontHeight(0)) - highlightY + 1);
        }
    }

    public static final void setScreenState(int state) {
        screenState = state;
    }

    public static final void startIntro() {
        sineTableReleased = false;
        introStartTime = -1;
        loadFrames(3);
        loadFrames(11);
        playSoundEffect(26, 128, 1);
        initSineTable();
    }

    /**
     * Animates the intro with logo, fading background, and sprite movement.
     * Uses the sine table for wobble and bounce motion,
     * and color blending for gradients and transitions.
     */
    public static final void animateIntro() {
        int logoY = 68;
        int actorX = 88;
        int actorY = 72;
        int actor2X = 88;
        int titleX = 88;
        int taglineX = 64;

        // startIntro sets -1. The first call after it only records the start time and draws
        // nothing.
        if (introStartTime == -1) {
            introStartTime = currentTime;
            return;
        }

        int timeDiff = (currentTime - introStartTime);
        if (timeDiff >= 0) {
            // The default background fades in over the first 1024 units, when timeDiff / 4 reaches
            // 256.
            int bgAlpha = (timeDiff / 4);
            // Background timeline: 5232-5744 the top colour turns yellow, 5744-6000 the screen
            // flashes to white, 6000-6256 it fades back, then the full gradient holds until 9732,
            // after which it fades to flat 0xE6AE30 over 768 units.
            if ((timeDiff >= 5232) && (timeDiff < 5744)) {
                int alpha = (((timeDiff - 5232) / 2));
                if (alpha > 256) alpha = 256;
                if (alpha < 0) alpha = 0;
                if (alpha > 0)
                    fillGradientRect(0, 0, 176, 180, blendColor(0xE6AE30, 0xFCF206, alpha),
                            0xFCF206, 32);
            } else if ((timeDiff >= 5744) && (timeDiff <= 6000)) {
                int alpha = ((timeDiff - 5744));
                if (alpha > 256) alpha = 256;
                if (alpha < 0) alpha = 0;
                if (alpha > 0)
                    fillGradientRect(0, 0, 176, 180, blendColor(0xFCF206, 0xFFFFFF, alpha),
                            blendColor(0xFCF206, 0xFFFFFF, alpha), 32);
            } else if ((timeDiff >= 6000) && (timeDiff <= 6256)) {
                int alpha = ((timeDiff - 6000));
                if (alpha > 256) alpha = 256;
                if (alpha < 0) alpha = 0;
                if (alpha > 0)
                    fillGradientRect(0, 0, 176, 180, blendColor(0xE6AE30, 0xFFFFFF, (256 - alpha)),
                            blendColor(0xFCF206, 0xFFFFFF, (256 - alpha)), 32);
            } else if (timeDiff >= 9732) {
                int alpha = ((timeDiff - 9732) / 3);
                if (alpha > 256) alpha = 256;
                if (alpha < 0) alpha = 0;
                if (alpha > 0)
                    fillGradientRect(0, 0, 176, 180, 0xE6AE30,
                            blendColor(0xE6AE30, 0xFCF206, (256 - alpha)), 32);
            } else {
                if (bgAlpha > 256) bgAlpha = 256;
                if (bgAlpha < 0) bgAlpha = 0;
                if (bgAlpha > 0)
                    fillGradientRect(0, 0, 176, 180, 0xE6AE30,
                            blendColor(0xE6AE30, 0xFCF206, bgAlpha), 32);
            }

            int colorA = 0xE6AE30, colorB = 0xFCF206;
            int bandTop = 0;
            int bandOffset = 0;
            int bandWidth = 22;

            // Because of the else-if order, the 7280 branch only applies from 7536 to 8964.
            if ((timeDiff >= 7024) && (timeDiff < 7536)) {
                // Alpha stays clamped at 256 (pure white) for the first 64 units, then falls to 32
                // by 512. Meanwhile the bands rise from the bottom edge to the top.
                int alpha = (32 + (256 - (timeDiff - 7024) / 2));
                if (alpha > 256) alpha = 256;
                if (alpha < 32) alpha = 32;
                colorA = blendColor(0xE6AE30, 0xFFFFFF, alpha);
                colorB = blendColor(0xFCF206, 0xFFFFFF, alpha);
                bandTop = 180 - (timeDiff - 7024) * 180 / 512;
                bandOffset = 0;
            } else if (timeDiff >= 8964) {
                // Alpha drops by one only every 1536 units, so alpha / 8 stays near 32 while the
                // bands move apart.
                int alpha = (256 - (timeDiff - 8964) / 1536);
                if (alpha > 256) alpha = 256;
                if (alpha < 0) alpha = 0;
                colorA = blendColor(0xE6AE30, 0xFFFFFF, (alpha / 8));
                colorB = blendColor(
                        blendColor(0xE6AE30, 0xFCF206, alpha),
                        0xFFFFFF,
                        (alpha / 8));
                int spread = ((timeDiff - 8964) * 88 / 1536);
                // Quadratic spread. After 1536 units spread is 88, so each band has moved 117 px
                // outward and widened by the same.
                bandOffset = (spread * spread) / 66;
                bandWidth = 22 + bandOffset;
                bandTop = 0;
            } else if (timeDiff >= 7280) {
                colorA = blendColor(0xE6AE30, 0xFFFFFF, 0x20);
                colorB = blendColor(0xFCF206, 0xFFFFFF, 0x20);
                bandOffset = 0;
                bandTop = 0;
            }

            if (timeDiff >= 7024) {
                // With width 22 and no offset the bands sit at x 55-77 and 99-121, leaving a 22 px
                // gap centred on x 88.
                fillGradientRect(88 - bandWidth * 2 + bandWidth / 2 - bandOffset, bandTop,
                        bandWidth, 180 - bandTop, colorA, colorB, 32);
                fillGradientRect(88 + bandWidth - bandWidth / 2 + bandOffset, bandTop,
                        bandWidth, 180 - bandTop, colorA, colorB, 32);
            }
        }

        if (timeDiff < 6000) {
            if ((timeDiff >= 0) && (timeDiff < 500)) {
                // 180 px below the rest positions 68 and 72, so the logo starts off screen.
                logoY = 248;
                actorY = 252;
            } else if ((timeDiff > 500) && (timeDiff < 2500)) {
                // Rises over 2000 units; at timeDiff 1500 the offset is 90. Exactly 500, and the
                // gap from 2500 to 3500, fall through to the rest positions.
                int offset2 = (((2000 - (timeDiff - 500)) * 180) / 2000);
                logoY = (68 + offset2);
                actorY = (72 + offset2);
            } else if ((timeDiff > 3500) && (timeDiff < 4075)) {
                if ((timeDiff > 3550) && (timeDiff < 3800)) {
                    actorX = (88 - ((timeDiff - 3550) * (176) / 250));
                }
                int offset3;
                if (timeDiff < 3600) {
                    offset3 = (((100 - (timeDiff - 3500)) * (176)) / 100);
                } else if (timeDiff >= 3600) {
                    // Assumes sinTable values scaled by 16384 and at least 360 entries. The wobble
                    // peaks at 24 px and decays to 0 over 475 units.
                    offset3 = ((((16384 + sinTable[(timeDiff - 3600) / 2 % 360])
                            * (475 - (timeDiff - 3600))) * 12) / 475) >> 14;
                } else {
                    offset3 = 176;
                }
                actor2X = (88 + offset3);

                if ((timeDiff > 3575) && (timeDiff < 4075)) {
                    // Logo bounce of up to 10 px, decaying over 500 units.
                    logoY = (68 + (
                            ((((16384 - sinTable[(timeDiff - 3575) * 2 % 360])
                                    * (500 - (timeDiff - 3575))) * 5) / 500) >> 14));
                }
            } else if ((timeDiff > 4500) && (timeDiff < 6000)) {
                int offset2;
                if (timeDiff < 5500) {
                    // The wobble grows to at most 48 px by 5500. The largest product, 32768 * 1000
                    // * 24, stays under 2^31.
                    offset2 = ((((16384 + sinTable[(timeDiff - 3600) / 4 % 360])
                            * (timeDiff - 4500)) * 24) / 1000) >> 14;
                } else {
                    // From 5500 the logo accelerates upward to y -213 at 6000, while the second
                    // sprite leaves to the left, reaching x -152.
                    logoY = (68 - ((((timeDiff - 5500) * 225) / 500) *
                            (((timeDiff - 5500) * 225) / 500) / 180));
                    offset2 = (24 - ((timeDiff - 5500) * 264) / 500);
                }
                actor2X = (88 + offset2);
            }

            if (timeDiff < 6000) {
                drawFrame(56, 84, logoY, 3, 0);
                if (timeDiff < 3800) {
                    drawFrame(57, actorX, actorY + 55, 17, 0);
                }
                if (timeDiff > 3500) {
                    drawFrame(58, actor2X, 125, 17, 0);
                }
            }
        } else {
            // Rebased so the title timeline starts at 0.
            timeDiff -= 6000;
            if (timeDiff < 250) {
                titleX = (88 - 176);
                taglineX = 240;
            } else if ((timeDiff >= 250) && (timeDiff < 700)) {
                // Title and tagline slide in from opposite sides over 450 units, ending at 66 and
                // 93.
                titleX = (66 - (((450 - (timeDiff - 250)) * (176)) / 450));
                taglineX = (33 + 60 + (((450 - (timeDiff - 250)) * (176)) / 450));
            } else if ((timeDiff > 700) && (timeDiff < 3000)) {
                // Slow drift. At 3000 it has moved 2300 * 176 / 13000 = 31 px, which is why the
                // next phase starts from 31.
                titleX = (66 + (((timeDiff - 700) * 176) / 13000));
                taglineX = (33 + 60 - (((timeDiff - 700) * 176) / 13000));
            } else if ((timeDiff >= 3000) && (timeDiff < 3350)) {
                // Exit phase: each moves a further 176 px in 350 units, then stays off screen.
                titleX = (66 + (31 + ((timeDiff - 3000) * (176)) / 350));
                taglineX = (33 + 60 - (31 + ((timeDiff - 3000) * (176)) / 350));
            } else if (timeDiff >= 3350) {
                titleX = (88 - 176);
                taglineX = 240;
            }

            // The titles show for 4500 units after the switch, i.e. until timeDiff 10500 overall.
            if (timeDiff <= 4500) {
                drawFrame(55, taglineX, 108, 20, 0);
                drawFrame(3, titleX, 90, 3, 0);
            } else {
                // intro finished: simulate the key that leaves it
                instance.keyPressed(indexShorts[4]);
            }
        }
    }

    public static final void paintLoadingStep(int kind, int value) {
        waitForPaint();
    }

    public static final void drawLoading() {
        String dots = "";

        // Adds a dot every 16 units, cycling through four states. A negative currentTime gives a
        // negative remainder and no dots.
        switch ((currentTime >> 4) % 4) {
            case 0:
                dots = "";
                break;
            case 1:
                dots = ".";
                break;
            case 2:
                dots = "..";
                break;
            case 3:
                dots = "...";
                break;
        }

        graphics.setColor(0xE6AE30);
        graphics.fillRect(0, 0, 176, 180);
        graphics.setColor(0xFFFFFF);

        drawText(1024, (messages[45]) + dots, 0,
                180 - fontHeight(9216), 20);
    }

    public static final void pullPlunger() {
        plungerHeld = true;
        gameState = 2;
    }

    public static final void releasePlunger() {
        if (!(plungerHeld)) {
            return;
        }
        // Only acts while ballInShooterLane is set. plungerHeld is cleared either way, so each call consumes the
        // request.
        if (ballInShooterLane) {
            // Clamped to 100-10000 before being stored negated in balls[3].
            if (plungerPull > 10000)
                plungerPull = 10000;
            if (plungerPull < 100)
                plungerPull = 100;
            balls[3] = -plungerPull;
            if (roundsLeft == 3) {
                showMessageTimed(messages[73], 1);
            } else {
                showMessage(String.valueOf(score));
            }
            // Flag 71 takes precedence; at most one of the two is requeued.
            if (slotStates[71] == 1) {
                dequeueAndClear(71);
                enqueueItem(71, 0, 10000);
            } else if (slotStates[70] == 1) {
                dequeueAndClear(70);
                enqueueItem(70, 0, 10000);
            }
            // The sound plays only for the first request since launchCount was last reset.
            if (launchCount == 0) {
                stopAllSounds();
                playSoundEffect(1, 160, 1);
            }
            launchCount = launchCount + 1;
        }
        plungerHeld = false;
    }

    public static final void showTimeLeft(int timeMs) {
        // Shown only when the queue is empty, so repeated updates don't pile up.
        if (isQueueEmpty())
            showMessageAt(replacePlaceholder(messages[83],
                            String.valueOf(timeMs / 1000), 1), 1000,
                    -1);
    }

    public static final void updateCountdown(int targetScore, int duration) {
        // The first call only arms 20 steps and returns; counting starts on the next call.
        if (countdownSteps == 0) {
            countdownSteps = (20);
            countdownValue = targetScore;
            return;
        }

        if (countdownValue <= 0) {
            bonusCountStart = -1;
            countdownValue = 0;
            countdownSteps = 0;
            // The full targetScore is added regardless of the step values shown. bonusCountStart -1
            // stops updateGame from calling this again.
            addScore(targetScore);
            showMessageWith(String.valueOf(score), 1000, 0, 0);
            bonusPoints = 0;
        } else if (isQueueEmpty()) {
            // Shows the remaining value and the running total. With targetScore 1000 each step
            // removes 50, and as called from updateGame each message lasts 2000 / 20 = 100.
            showMessageWith(countdownValue + " : " + (score + (targetScore - countdownValue)),
                    duration / countdownSteps, -1, 1);
            countdownValue -= (targetScore / countdownSteps);
        }
    }

    public static final void updateGame(int delta) {
        // Direction flips at the entityOffsets[16] bounds 0 and 12800. A zero targetDirection stays zero, and
        // then nothing moves.
        if (targetDirection != 0) {
            if (entityOffsets[16] > 12800) {
                targetDirection = -1;
            } else if (entityOffsets[16] <= 0) {
                targetDirection = 1;
            }
        }

        int dx = ((delta << 2) * (targetDirection));
        offsetPlatform(22, dx, 0);
        offsetEntity(8, dx, 0);

        if (tilted) {
            dequeueAndClear(46);
            if ((slotStates[47] & 0x2) != 0x2) {
                resetGameState();
                enqueueItem(47, 3, 0x3FFFFF);
            }
        } else if ((tiltMeter > 60) && (tiltMeter < 80)) {
            if (((slotStates[47] & 0x2) != 0x2) && ((slotStates[46] & 0x2) != 0x2)) {
                enqueueItem(46, 0, 0x3FFFFF);
            }
        } else if (tiltMeter < 2) {
            dequeueAndClear(46);
        }

        if (plungerHeld) {
            ballInShooterLane = true;

            // While held, movement is 16 per delta and stops once entityOffsets[19] passes 9216.
            // plungerPull keeps the total for releasePlunger.
            int dy = (delta << 4);
            if (entityOffsets[19] > 9216) {
                dy = 0;
            }

            offsetPlatform(34, 0, dy);
            offsetEntity(9, 0, dy);
            plungerPull += dy;
        } else {
            resetPlatform(34);
            resetEntity(9);
            plungerPull = 0;
        }

        // Within the tolerance of the rest position 65024, 112640, the ball snaps back when not
        // held. Moving out of range clears ballInShooterLane, which makes releasePlunger ignore requests.
        if (((balls[1] - 112640) >= -10) && ((balls[0] - 65024) >= -5)) {
            if (!plungerHeld && ((balls[0] - 65024) > -5)) {
                balls[1] = 112640;
                balls[0] = 65024;
            }
        } else {
            ballInShooterLane = false;
        }

        if ((modeStartTime != -1) && ((counters[5]) > 0)
                && ((modeStartTime + 30000) < gameTime)) {
            counters[5] = 0;
            stopPlayer(6);
            modeStartTime = -1;

            if ((slotStates[94] & 0x2) != 0x2) {
                for (int cnt = 0; cnt < 5; ++cnt) {
                    // Durations follow Java's signed remainder. cnt 0-4 gives 1000, 1400, 1200,
                    // 1000 and 800, since (3 - 4) % 3 is -1.
                    enqueueItemWithFlag(cnt + 128, 1 + cnt % 5, 1000 + ((3 - cnt) % 3) * 200, false);
                }

                for (int cnt = 0; cnt < 4; ++cnt) {
                    enqueueItemWithFlag(cnt + 94, 1 + cnt % 4, 1000 + ((3 - cnt) % 3) * 200, false);
                }

                for (int cnt = 0; cnt < 2; ++cnt) {
                    enqueueItemWithFlag(cnt + 80, 1 + cnt % 2, 1000 + ((3 - cnt) % 3) * 200, false);
                }
            }

            showMessage(messages[85]);
        }

        if ((modeStartTime != -1) && (!tilted) && (bonusCountStart == -1)) {
            // showTimeLeft shows whole seconds, truncated: 29999 shows as 29.
            showTimeLeft(30000 - ((gameTime - modeStartTime)));
        }

        if ((counters[0]) > 0) {
            // The counters[4] window is 60000; finishing ends it early.
            if (((counters[4]) + 60000) < gameTime || tilted) {
                for (int cnt = 0; cnt < 4; ++cnt) {
                    enqueueItemWithFlag(cnt + 41, 2, 500, false);
                    enqueueItemWithFlag(cnt + 60, 2, 500, false);
                    enqueueItemWithFlag(cnt + 64, 2, 500, false);
                }

                for (int hnd = 56; hnd <= 59; ++hnd) {
                    enqueueItemWithFlag(hnd, 2, 500, false);
                }

                counters[0] = 0;
                counters[4] = 0;
                showMessage(messages[86]);

            } else if (!tilted) {
                if (bonusCountStart == -1) {
                    showTimeLeft(60000 - ((gameTime - counters[4])));
                }
            }
        }

        if (bonusCountStart != -1) {
            updateCountdown((bonusPoints * counters[2]), 2000);
        }
    }

    public static final void playStartSound() {
        stopAllSounds();
        playSoundEffect(0, 128, 1);
    }

    public static final void resetTableState() {
        plungerHeld = false;
        plungerPull = 0;
        ballInShooterLane = true;
        targetDirection = 1;
        heldTargetDirection = targetDirection;
        bonusCountStart = -1;
        countdownValue = 0;
        countdownSteps = 0;
        alPos = -1;
        launchCount = 0;
        pendingLeft = false;
        pendingRight = false;
        modeStartTime = -1;

        loadStrings(4);
        loadSound(1);
        loadStrings(2);
    }

    public static final void loadTableResources() {
        alPos = -1;
        // The sine table is released only the first time. startIntro rebuilds it through
        // initSineTable.
        if (!(sineTableReleased)) {
            sineTableReleased = true;
            sinTable = null;
        }

        // unloadTableResources undoes these loads and reloads frame set 3.
        unloadFrames(3);
        releaseSound(1);

        loadFrames(8);
        loadFrames(7);
        loadFrames(6);
        loadFrames(5);
        loadFrames(4);
        loadFrames(2);
        loadFrames(1);
        loadFrames(0);

        loadSound(0);

        playStartSound();
    }

    public static final void unloadTableResources() {
        releaseSound(0);

        unloadFrames(8);
        unloadFrames(7);
        unloadFrames(6);
        unloadFrames(5);
        unloadFrames(4);
        unloadFrames(2);
        unloadFrames(1);
        unloadFrames(0);

        loadFrames(3);
    }

    public static final void endTurn() {
        showTurnEndMessage();
        requestTurnEnd();
    }

    public static final void processKeyInput(int key) {
        // Leaving state 4 applies a pending request at once if ballInShooterLane is set.
        if (gameState == 4) {
            gameState = 2;
            if (ballInShooterLane) {
                releasePlunger();
            }
        }
        if (keyMatches(key, 53)) {
            pullPlunger();
        }
        // Each direction is tested separately, so one key value can trigger several nudge calls.
        if (keyMatches(key, 131091)) {
            nudge(0);
        }
        if (keyMatches(key, 131093)) {
            nudge(1);
        }
        if (keyMatches(key, 131095)) {
            nudge(2);
        }
        if (keyMatches(key, 131097)) {
            nudge(3);
        }

    }

    public static final void handlePlungerRelease(int key) {
        if (keyMatches(key, 53)) {
            releasePlunger();
        }
    }

    public static final void resetPlayerState() {
        launchCount = 0;
        targetDirection = 1;
        heldTargetDirection = targetDirection;
        counters[0] = 0;
        counters[2] = 1;
        counters[4] = 0;
        counters[3] = 0;
        counters[5] = 0;
        counters[1] = 20;
        // The loop uses the previous ballCount, so every ball in use is reset before the count
        // drops to 1. The sixth value of each ball is left as is.
        for (int k = 0; k < ballCount; ++k) {
            balls[k * 6] = 65024;
            balls[k * 6 + 1] = 112640;
            balls[k * 6 + 2] = 0;
            balls[k * 6 + 3] = 0;
            balls[k * 6 + 4] = 0;
        }
        ballCount = 1;
        messageBarShown = true;
        ballInShooterLane = true;
        plungerHeld = false;
        disableEdges(36, 6);
        tilted = false;
        // Picks 70 or 71 by the parity of gameTime / 16.
        if (gameTime / 16 % 2 == 0)
            dequeueAndMarkReady(70);
        else
            dequeueAndMarkReady(71);
        platformEnabled[2] = false;
        platformEnabled[1] = true;
        platformEnabled[4] = false;
        platformEnabled[3] = true;
    }

   public static ByteArrayInputStream loadBuffer;
   public static int resultsStartTime;
   public static String statusLine;
	public static int[] queuedDurations;
	public static int[] queuedTypes;
	public static int messageCount;
	public static int queueDelay;
	public static boolean messageBarDirty;
   public static boolean blinkOn;
	public static int messageBarWidth;
	public static int marginX;

   public static int[] patternTable;
  public static short[] stageOrigins;
  public static byte[] flipperGroups;

  public static int gamePlayerCount;
  public static int currentPlayer;

  public static final void readPlayerState(boolean isNew) {
    // Any read failure is swallowed. Fields read before it keep their loaded values, and later
    // ones stay as the reset calls left them.
    try  {
	  resetTable();
	  selectStage(0);
	  resetPlayerState();
	  // Fields are read in exactly the order writePlayerState writes them: one flag byte, 14 item bytes
	  // (36-40, 83-87, 88-91), then three ints, 27 bytes in all.
	  if (!isNew) {
	   bonusPoints = 0;

	   int i;
	   extraBallTurn = false;
	   if (dataIn.readByte() == 1) extraBallTurn = true;
	   for (i = 0; i < 5; i++) {
	    slotStates[i + 36] 		 	= dataIn.readByte();
	    slotStates[i + 83]		 	= dataIn.readByte();
	    if (i < 4) slotStates[i + 88] 	= dataIn.readByte();
	   }
	   jackpot 				= dataIn.readInt();
	   counters[1] 				= dataIn.readInt();
	   counters[2] 				= dataIn.readInt();

	   // Passes the tens and units digits of counters[1], offset by 14 and 24. For example,
	   // counters[1] = 37 gives 17 and 31.
	   dequeueAndMarkReady(14 + counters[1] / 10);
	   dequeueAndMarkReady(24 + counters[1] % 10);
	   if (extraBallTurn) {
	    for (i = 0; i < 5; i++) {
	     dequeueAndMarkReady(128 + i);
	    }
	   }
	  } else {
          score = 0;
	   jackpot = 10000;
	   bonusPoints = 0;
	   resetGameState();
    }

	 counters[0] = 0;
	 counters[4] = 0;
	 counters[3] = 0;
	 counters[5] = 0;
	} catch (Exception e) {
    }
  }

  public static final void writePlayerState() {
    try {
     // Items 70 and 71 alternate every 16 ticks of gameTime: ticks 0-15 set 70, and ticks 16-31 set
     // 71.
     if ((gameTime / 16) % 2 == 0) {
	   slotStates[71] = 0;
	   slotStates[70] = 1;
	  } else {
	   slotStates[70] = 0;
	   slotStates[71] = 1;
	  }


	  // The flag byte is 1 only when item 132 is set and extraBallTurn is still off. readPlayerState turns
	  // extraBallTurn on from it.
	  if (slotStates[132] == 1 && !extraBallTurn) {
	   dataOut.writeByte(1);
	  } else {
	   dataOut.writeByte(0);
	  }
     for (int i = 0; i < 5; i++) {
      dataOut.writeByte(slotStates[i + 36]);
      dataOut.writeByte(slotStates[i + 83]);
      if (i < 4) dataOut.writeByte(slotStates[i + 88]);
     }
	  dataOut.writeInt(jackpot);
	  dataOut.writeInt(counters[1]);
	  dataOut.writeInt(counters[2]);
	} catch (Exception e) {
	 }
  }

  public static final void showTurnEndMessage() {
   String suffix = "";
   if (extraBalls > 0) suffix = "\n" + messages[72];
	stopAllSounds();
   if (roundsLeft <= 1 && extraBalls <= 0) {
    if (currentPlayer >= gamePlayerCount - 1) {
     playSoundEffect(5, 200, 1);
    } else {
     playSoundEffect(4, 200, 1);
    }
    showMessageTimed(messages[68] + '\n' + playerNames[currentPlayer] + '\n' +
	    replacePlaceholder(messages[71], score + "", 1) + suffix,0);

   } else {
    playSoundEffect(4, 200, 1);
    showMessageTimed(messages[69] + '\n' + playerNames[currentPlayer] + '\n' +
	    replacePlaceholder(messages[70], score + "", 1) + suffix,0);
   }
	}

	public static final boolean animateResultsPanel() {
	 int width;
	 // A value of -1 marks no start time, so the first call starts the 1500-tick timer.
	 if (resultsStartTime == -1) resultsStartTime = gameTime;
	 int elapsed = gameTime - resultsStartTime;
	 // The fill grows 180 pixels over 1500 ticks, less the header height, and is capped at 180. At
	 // elapsed 750 it is 90 minus the header.
	 width = 180 * elapsed / 1500;
	 width -= (fontHeight(8192) + 4);
	 int lineSlide=0, streakGate=0, streakPos=0;
	 if (width > 180) width = 180;
	 if (resultsStartTime != -1) {
	  // Three speeds: lineSlide reaches the 176 cap at elapsed 528, streakGate at 1056, and streakPos at
	  // 2112.
	  lineSlide    = elapsed / 3;
	  streakGate    = elapsed / 6;
	  streakPos     = elapsed / 12;
	 }
	 if (streakGate > 176) streakGate = 176;
	 if (lineSlide > 176) lineSlide = 176;
	 if (streakPos > 176) streakPos = 176;
	 if (gameState == 5) {
	  showMessageTimed(messages[68],0);
   } else if (gameState == 6) {
    showMessageTimed(messages[56],0);
   }

   updateMessages(1);
   drawMessageBar(false);

   setClipRect(0, fontHeight(8192) + 4,
	  176, 180 - (fontHeight(8192) + 4));
	 graphics.setColor(0xe6ae30);
	 graphics.fillRect(0, fontHeight(8192)+4, 176, width);

   graphics.setColor(0x0);
	 graphics.fillRect(176-lineSlide, 4+fontHeight(8192)+1,176,1);
   graphics.setColor(0xfcf206);
   graphics.fillRect(176-lineSlide, 4+fontHeight(8192),176,1);

   // This is drawn only once streakGate is capped, when streakPos is at least 88. The white line therefore
   // starts at x = -11 and moves 2.5 pixels per streakPos step.
   if (streakGate >= 176) {
	  graphics.setColor(0xffffff);
	  graphics.fillRect((((streakPos - 88) * 10) / 4) - 11, fontHeight(8192) + 4,
	   ((streakPos-88)*10/4)+11, 1);
	 }
   // Returns true once more than 1500 ticks have passed since the first call.
   if (resultsStartTime + 1500 < gameTime) return true;
   return false;
	}

  public static final boolean clearBottomBar() {
	 graphics.setColor(0xe6ae30);
	 // The height reduces to fontHeight(1024) + 2, the strip at the bottom.
	 graphics.fillRect(0, 180 - (2 + fontHeight(1024)),
		176, 180 - (180 - (fontHeight(1024)+2)));
	 return true;

   }

  public static final void highlightRow(int group, int y, int height) {
    if (needsRepaint) {
	   int color;
	   // The previous colour is restored so callers keep theirs.
	   color = graphics.getColor();
	   graphics.setColor(11141120);
	   graphics.fillRect(0,y,176,height*2);
	   graphics.setColor(color);
	  }
 	}

	public static final int min(int x, int y) {
	 return (x < y ? x : y);
	}

	public static final int max(int x, int y) {
	 return (x > y ? x : y);
	}

  // Square root in 8.8 fixed point; large inputs are scaled down first.
  public static final int isqrt(int n) {
		int m = 0x4000;
		int x = 0x0, y = 0x0;
		int shift = 0;

		// Inputs of 0x400000 and up are divided by 4 per step so y * y below stays inside int.
		// Each step doubles the result at the end, since the square root of 4 is 2.
		while (n >= 0x400000) {
			n = n >> 2;
			shift++;
		}

		for (int i = 14; i >= 0; i--) {
			y = x | m;
			// Keeps the largest x with x * x / 256 strictly below n, so the result is about sqrt(n
			// * 256). For example, n = 1024 gives 511, not 512.
			if ((y * y >> 0x8) < n)
				x = y;
			m = m >> 1;
		}

		return x << shift;
	}

  public static final long crossProduct(long ax,
   long ay, long bx, long by) {
	 // 2D cross product of (ax, ay) and (bx, by). The shift drops 8 fraction bits from
	 // the product.
	 return ((ax) * (by)
		- (ay) * (bx)) >> 8;
	}

  // Intersection of the line v0-v1 with the line v2-v3, computed around their common centre.
  public static final boolean lineIntersection(int[] pt,
    int v0x, int v0y, int v1x, int v1y, int v2x,
     int v2y, int v3x, int v3y) {
		// A line with equal end points has no direction, so false is returned and pt is left
		// untouched.
		if ((v0x == v1x && v0y == v1y) || (v2x == v3x && v2y == v3y))
			return false;
		long crossA, crossB, divisor;
		int  cx, cy;
		// Coordinates are taken relative to the average of the four points and added back at the
		// end, which keeps the intermediate products small.
		cx = (v0x + v1x + v2x + v3x) >> 2;
		cy = (v0y + v1y + v2y + v3y) >> 2;

		int  aX = v0x - cx, aY = v0y - cy,
			bX = v1x - cx, bY = v1y - cy,
			cX = v2x - cx, cY = v2y - cy,
			dX = v3x - cx, dY = v3y - cy;

		crossA = crossProduct(aX, aY,
									bX, bY);
		crossB = crossProduct(cX, cY,
									dX, dY);
		divisor = crossProduct((aX - bX), (aY - bY),
						 (cX - dX), (cY - dY));
		// Parallel or collinear lines give a zero divisor and have no single intersection.
		if (divisor == 0)
        	return false;
		// The extra << 8 undoes the >> 8 inside crossProduct, which puts the ratio back in input
		// units.
		pt[0] = (int) ((crossProduct(crossA, (aX - bX),
									crossB, (cX - dX)) << 8) / divisor);
        pt[1] = (int) ((crossProduct(crossA, (aY - bY),
									crossB, (cY - dY)) << 8) / divisor);
        pt[0] += cx;
		pt[1] += cy;
 		return true;
	}

  public static final void resetMessageBar() {
	queuedDurations = new int[20];
	queuedTypes = new int[20];
   messageCount = 0;
   messageBarDirty = false;
   blinkOn = true;
   blinkTimer = 100;
	queueDelay = 0;
	messageBarWidth = 176;
   marginX = 0;
   // Narrow maps are centred. For example, mapViewWidth 160 gives messageBarWidth 160 and marginX 16 / 2
   // + 1 = 9.
   if (messageBarWidth > mapViewWidth) {
    messageBarWidth = mapViewWidth;
    marginX = (176 - messageBarWidth) / 2;
    marginX++;
   }
   }

	public static final int showMessage(String string) {
	 return showMessageWith(string, 750, -1, 0);
	}

   public static final int showMessageTimed(String string, int duration) {
	  return showMessageWith(string, 750, duration, 0);
	}

   public static final int showMessageAt(String string,
     int duration, int type) {
		return showMessageWith(string, duration , type, 0);
	}

  public static final int showMessageWith(String string, int duration, int type,
							  int keepQueue) {
	 return wrapText(string, duration,  type, keepQueue, 0);
	}

  // Splits the text at newlines and, where too wide, at spaces, and queues each line.
  public static final int wrapText(String string, int duration, int type,
									int keepQueue, int recursed) {
			int newline;
			int space;
		 int result = 0;
			// Only the outermost call clears the queue (unless keepQueue is set) and restarts the
			// blink timer. Recursive pieces append to the queue.
			if (recursed == 0) {
			 if (keepQueue == 0)
				clearMessages();
			 blinkTimer = 100;
		  }
			if ((newline = string.indexOf('\n')) >= 0) {
			 wrapText(string.substring(0,newline), duration,  type,
					keepQueue, 1);
			 result = wrapText(string.substring(newline + 1), duration,
					type, keepQueue, 1);
			}
			else if (textWidth(8192, string) > messageBarWidth - 4) {
			 // Walks back through spaces until the head fits within messageBarWidth - 4 pixels. The head
			 // is queued and the tail is wrapped again.
			 space = string.lastIndexOf(' ');
			 while (space != -1 && textWidth(8192,
				  string.substring(0, space)) > messageBarWidth - 4) {
			  space = string.lastIndexOf(' ', space - 1);
			 }
			 if (space > 0) {
			  wrapText(string.substring(0, space), duration,  type,
					keepQueue, 1);
			  result = wrapText(string.substring(space + 1), duration,
					type, keepQueue, 1);
			 }
			} else if (messageCount < 20) {
				// Each line is queued with its display time (duration) and its type. The queue
				// holds at most 20 lines, and further lines are dropped.
				queueDelay += duration;
			  result = queueDelay;
			  // The first line into an empty queue zeroes the running delay, so later results
			  // count from it.
			  if (messageCount == 0) {
			   queuedDurations[messageCount] = duration;
			   queuedTypes[messageCount++] = type;
				messageLines[messageCount - 1] = string;
				queueDelay = 0;
				messageBarDirty = true;
			  } else {
			   queuedDurations[messageCount] = duration;
			   queuedTypes[messageCount++] = type;
				messageLines[messageCount - 1] = string;
			 }
			}
		  return result;
		}

  public static final void updateMessages(int time) {
	 int i;
	 if (messageCount > 0) {
       // The head line's time is counted down by time. Once it drops below zero, the remaining
       // lines shift forward one slot.
       if ((queuedDurations[0] -= time) < 0) {
	      for (i = 0; i < messageCount - 1; i++) {
	       messageLines[i] = messageLines[i + 1];
		    queuedTypes[i] = queuedTypes[i + 1];
		    queuedDurations[i] = queuedDurations[i + 1];
	      }
       if (queuedTypes[0] != -1)
		    blinkOn = !blinkOn;
	      messageBarDirty = true;
		   messageCount--;
		   return ;
	     }
	   }
	  // With an empty queue, states 1 and 4 requeue their standing text.
	  if (messageCount == 0) {
	   if (gameState == 1) {
		  if (roundsLeft > 1)
			 statusLine = replacePlaceholder(messages[97],
				  roundsLeft + "", 1);
		  else statusLine = messages[98];
		  showMessageTimed(playerNames[currentPlayer] + '\n' +
			 statusLine + '\n' +
			 replacePlaceholder(messages[70],
			 score + "", 1) + '\n' + messages[99], -1);
		  messageBarDirty = true;
		} else if (gameState == 4) {
	   showMessage(messages[101]);
		 messageBarDirty = true;
	  }
	   return ;
	 }
    // Lines of type -1 never blink. Other types flip blinkOn every 100 units of time.
    if (queuedTypes[0] != -1) {
     messageBarDirty = true;
	  if ((blinkTimer -= time) <= 0) {
	   blinkOn = !blinkOn;
	   blinkTimer = 100;
	  }
	 }
	}
  public static final void clearMessages() {
	 for (int i = 0; i < messageCount - 1; i++) {
	  messageLines[i] = "";
	  queuedDurations[i] = 0;
	  queuedTypes[i] = -1;
	 }
    messageCount = 0;
	 messageBarDirty=true;
	}

	public static final boolean isQueueEmpty() {
	 if (messageCount > 0) return false;
	 return true;
	}


  public static final void drawMessageBar(boolean lit) {
			int type = -1;
			int i;
			String title;
		// While tilted, the death text replaces queued lines, except in states 3 to 6.
		if (tilted && (gameState != 3)
			&& gameState != 5 && gameState != 6
			&& gameState != 4) {
			 title = messages[94];
		} else {
		 if (messageCount > 0) {
		  title = messageLines[0];
			type = queuedTypes[0];
		 } else if (gameState == 1 || gameState == 4)
		  title = "";
		 else
		  title = score+"";
		}

    setClipRect(0, 0, 176, fontHeight(8192) + 4);
    if (lit) {
		 if (type == -1 || type == 1 || type == 3) graphics.setColor(0x0);
		 else if (type == 0) graphics.setColor(0xff9900);
		 else if (type == 2) graphics.setColor(0xff9900);
		 else graphics.setColor(0xff9900);
    } else
		 graphics.setColor(0x0);
    graphics.fillRect(0,0,176, fontHeight(8192) + 4);

     if (lit) {
      if (type == -1 || type == 1 || type == 3) graphics.setColor(0x3d1300);
      else if (type == 0) graphics.setColor(0xff9900);
      else if (type == 2) shadowColor = 0x6d3900;
      else graphics.setColor(0xff9900);
      } else
			graphics.setColor(0x3d1300);
     for (i = 0; i < (4+fontHeight(8192))/2; i++) {
      graphics.drawLine(0,1+i*2, 176, 1+i*2);
     }
		 if (lit) {
		  if (type == -1 || type == 3) shadowColor = 0x6d3900;
      else shadowColor = 0xff9900;
      } else
		  shadowColor = 0x6d3900;
		// The title is drawn twice at the same spot, first with 9216 and then with 8192 on top,
		// each in its own colour.
		drawText(9216,
			title, 88, 2, Graphics.TOP | Graphics.HCENTER);
   	 if (lit) {
		  if (type == -1) graphics.setColor(0xff9900);
		  else if (type == 0 || type == 3) graphics.setColor(0x6d3900);
		  else if (type == 1) graphics.setColor(0x0);
		  else if (type == 2) graphics.setColor(0x6d3900);
		  else graphics.setColor(0x6d3900);
		 } else
		  graphics.setColor(0xff9900);
		 drawText(8192,
			title, 88, 2, Graphics.TOP | Graphics.HCENTER);
		  // Blacks out the side margins that resetMessageBar leaves when the map is narrower than 176.
		  if (gameState != 5 && gameState != 6
				&& marginX > 0) {
		   graphics.setColor(0);
       graphics.fillRect(0, 0, marginX, fontHeight(8192)+4);
			  graphics.fillRect(marginX + messageBarWidth, 0,176-marginX-mapViewWidth,
				  fontHeight(8192) + 4);
		  }

	   // Marks the bar as drawn. Queue changes set messageBarDirty again.
	   messageBarDirty = false;
	}

  public static final void addBonus(int points) {
   bonusPoints += points;
  }

  public static final void addScore(int points) {
  score += points;
  // The score pops up only when no other line is queued.
  if (messageCount < 1)
   showMessage(score + "");
  }
  public static final void addJackpot(int points) {
	 jackpot += points;
  }
   public static final int defaultScore(int table, int row) {
   return (5000000 - 500000 * row);
  }
   public static final String defaultName(int table, int row) {
   return "Mr.G";
  }
   public static final int defaultValue(int table, int row) {
   return -1;
    }
  public static final void loadTables() {
          startSpriteSets = readBytesChunk(0,158,13,null);
          stageOrigins = readShortChunk(0,171,4,null);
          flipperGroups = readBytesChunk(0,0,6,null);
          entityData = readShortChunk(0,247,1334,null);
          flipperData = readIntChunk(0,6,152,null);
          patternTable = readIntChunk(0,175,72,null);
        // Fields 1 and 2 of each of the 133 five-short records after a two-short header are raised
        // by one. The last index touched is 664.
        for (int i = 0; i < 133; i++) {
          entityData[2 + 5 * i + 1]++;
          entityData[2 + 5 * i + 2]++;
        }

        }
  // Reads the points, then per polygon its edges with their normals and bounding box.
  public static final void loadPolygons(short[] data) {
	 int off = 0;
	 int n;
	 int k, m;
	  int x, y;
	  short polyIdx;
	  int edgeIdx = 0;
	  short startPt = 0;
	  int len = 0;
     // Data layout: a point count, then x,y per point, then a polygon count. Each polygon then has
     // a platformLanes value, an edge count n, and runs of (run length, start point, then flags and end
     // point per edge).
     pointTable = new short[(data[off++]) << 1];
  for (int i = 0; i < pointTable.length; i++)
	  pointTable[i] = data[off++];
  platformCount = data[off++];
	 // Fixed room for 515 edges of 5 shorts each.
	 edgeData = new short[2575];
  platformEdges = new int[platformCount << 1];
  platformLanes = new short[platformCount];
  platformBounds = new int[platformCount << 2];
	 platformOffsets = new int[platformCount << 1];
	 entityOffsets = new int[133 << 1];
	 for (int i = (platformCount << 1) - 1; i >= 0; i--)
      platformOffsets[i] = 0;
	 for (int i = 0; i < platformCount; i++) {
      platformLanes[i] = data[off++];
      n  = data[off++];
      // platformEdges holds each polygon's first edge offset, and at i + platformCount its edge count.
      platformEdges[i] = edgeIdx;
      platformEdges[i + platformCount] = n;
      m = 0;
      while (m < n) {
	polyIdx = data[off++];
	startPt = data[off++];
	for (k = 0; k < polyIdx; k++) {
	 // Edge record layout: start point, end point, normal x, normal y, flags. The flags always get
	 // bit 0 set.
	 edgeData[edgeIdx + m * 5 + 4] = data[off++];
	 edgeData[edgeIdx + m * 5 + 4] |= 1;
	 edgeData[edgeIdx + m * 5]     = startPt;
	 // Each edge starts where the previous one in the run ended.
	 edgeData[edgeIdx + m * 5 + 1] = (startPt = data[off++]);

	 x = pointTable[edgeData[platformEdges[i] + m * 5 + 1] << 1];
	    // Points are scaled by 16 and shifted by the polygon's platformOffsets offset, which is zero at
	    // load.
	    x=(x<<4)+platformOffsets[i*2];
    y = pointTable[(edgeData[platformEdges[i] + m * 5 + 1] << 1) + 1];
	 y=(y<<4)+platformOffsets[i*2+1];
	    y-=(pointTable[(edgeData[platformEdges[i] + 5 * m] << 1) + 1] << 4) + platformOffsets[i * 2 + 1];
	 // y is negated so that the stored pair (-dy, dx) is perpendicular to the edge, at a length of
	 // 16384.
	 y = -y;
	    x-=(pointTable[edgeData[platformEdges[i] + 5 * m] << 1] << 4) + platformOffsets[i * 2 + 0];
	    long c = x * x + y * y;
	    // isqrt(c >> 8) is about sqrt(c). For example, a 10-unit edge along x gives x = 160, len =
	    // 159 and a normal component of 16487.
	    len = isqrt((int) (c >> 8));
	    // Zero-length edges get a zero normal instead of dividing by zero.
	    if (len == 0) edgeData[(platformEdges[i] + m * 5) + 2 + 0] =
			  edgeData[(platformEdges[i] + m * 5) + 2 + 1] = 0;
	 else {
		 edgeData[(platformEdges[i] + m * 5) + 2 + 0] = (short) ((y << 14) / len);
		 edgeData[(platformEdges[i] + m * 5) + 2 + 1] = (short) ((x << 14) / len);
	 }
	 m++;
		}
       }
       if (n > 0) {
         // platformBounds holds minX, minY, maxX, maxY per polygon, taken over both ends of every edge,
         // in the same scaled units.
         int base=i<<2;
        for (k=0;k<n;k++) {
	 x = pointTable[edgeData[(platformEdges[i]+k*5)]<<1];
	 y = pointTable[(edgeData[(platformEdges[i]+k*5)]<<1)+1];
	 x=(x<<4)+platformOffsets[i*2];
	 y=(y<<4)+platformOffsets[i*2+1];
         // The first edge seeds the bounding box.
         if (k == 0) platformBounds[base+0] = platformBounds[base+0+2] = x;
	 if (k == 0) platformBounds[base+1] = platformBounds[3+base] = y;

	if (x < platformBounds[base + 0]) platformBounds[base + 0] = x;
	  if (x > platformBounds[base + 0 + 2]) platformBounds[base + 0 + 2] = x;
	 if (y < platformBounds[1 + base]) platformBounds[1 + base] = y;
	 if (y > platformBounds[3 + base]) platformBounds[base + 3] = y;
         x = pointTable[(edgeData[(platformEdges[i]+k*5)+1]<<1)];
         y = pointTable[(edgeData[(platformEdges[i]+k*5)+1]<<1)+1];
	 x=(x<<4)+platformOffsets[i*2];
	 y=(y<<4)+platformOffsets[i*2+1];

	if (x < platformBounds[base + 0]) platformBounds[base + 0] = x;
	  if (x > platformBounds[base + 0 + 2]) platformBounds[base + 0 + 2] = x;
	if (y < platformBounds[1 + base]) platformBounds[1 + base] = y;
	 if (y > platformBounds[base + 3]) platformBounds[base + 3] = y;
         }
        }
       edgeIdx += n * 5;
       }

	 buildGridIndex();

       }

    /**
     * Slot state: 0 clear, 1 ready, 2 queued.
     */
    public static byte[] slotStates;
    public static int[] flipperOutlines;
    /**
     * Flipper state: 0 idle, 1 moved, 2 release blocked by a ball.
     */
    public static byte[] flipperStates;
    /**
     * Each flipper has 9 ints from offset 2 + flipper * 9: pivot x and y, first and second platform,
     * two queue slots, the two edge tags, and the turning speed.
     */
    public static int[] flipperData;
    /**
     * Each ball has 6 ints: x, y, velocity x and y, and the lane at index 4.
     */
    public static int[] balls;

    // Each of the 4 flippers gets 15 ints in flipperOutlines: bounding box (0..3),
    // five outline points (4..13, the last repeating the first) and a radius (14).
    public static final void buildFlipperOutlines() {
        // flipperGroups[0] and flipperGroups[1] count the flipper indices listed from flipperGroups[2] that
        // go into turning group 0 and group 1.
        for (int i = 2; i < 2 + flipperGroups[0]; ++i) {
            flipperGroup[flipperGroups[i]] = 0;
        }
        for (int i = 2 + flipperGroups[0]; i < 2 + flipperGroups[0] + flipperGroups[1]; ++i) {
            flipperGroup[flipperGroups[i]] = 1;
        }
        // pivot coordinates to 8-bit fixed point, centred on the pixel
        for (int flipper = 0; flipper < 4; flipper++) {
            flipperData[2 + flipper * 9] = (flipperData[2 + flipper * 9] << 8) + 128;
            flipperData[2 + flipper * 9 + 1] = (flipperData[2 + flipper * 9 + 1] << 8) + 128;
        }
        // The array is freshly allocated as 4 flippers times 15 ints, so a radius left unassigned
        // stays 0.
        flipperOutlines = new int[60];
        for (int flipper = 0; flipper < 4; flipper++) {
            int first = flipperData[2 + flipper * 9 + 2];
            int second = flipperData[2 + flipper * 9 + 3];
            int firstEdge = 0;
            int secondEdge = 0;
            int firstLongest = 0;
            for (int edge = 0; edge < platformEdges[platformCount + first]; ++edge) {
                if (edgeData[platformEdges[first] + edge * 5 + 4] >> 8 == flipperData[2 + flipper * 9 + 6]) {
                    // A vertex position is its pointTable entry times 16 plus the platform's
                    // offset in platformOffsets.
                    int dx = (pointTable[edgeData[platformEdges[first] + edge * 5 + 1] << 1] << 4) + platformOffsets[first * 2] - ((pointTable[edgeData[platformEdges[first] + edge * 5] << 1] << 4) + platformOffsets[first * 2]);
                    int dy = (pointTable[(edgeData[platformEdges[first] + edge * 5 + 1] << 1) + 1] << 4) + platformOffsets[first * 2 + 1] - ((pointTable[(edgeData[platformEdges[first] + edge * 5] << 1) + 1] << 4) + platformOffsets[first * 2 + 1]);
                    int lengthSq;
                    // Using >= makes the last of several equally long matching edges win. If no
                    // edge carries the wanted tag, edge 0 is used.
                    if ((lengthSq = (dx * dx + dy * dy >> 8)) >= firstLongest) {
                        firstLongest = lengthSq;
                        firstEdge = edge;
                    }
                }
            }
            int secondLongest = 0;
            for (int edge = 0; edge < platformEdges[platformCount + second]; edge++) {
                if (edgeData[platformEdges[second] + edge * 5 + 4] >> 8 == flipperData[2 + flipper * 9 + 7]) {
                    int dx = (pointTable[edgeData[platformEdges[second] + edge * 5 + 1] << 1] << 4) + platformOffsets[second * 2] - ((pointTable[edgeData[platformEdges[second] + edge * 5] << 1] << 4) + platformOffsets[second * 2]);
                    int dy = (pointTable[(edgeData[platformEdges[second] + edge * 5 + 1] << 1) + 1] << 4) + platformOffsets[second * 2 + 1] - ((pointTable[(edgeData[platformEdges[second] + edge * 5] << 1) + 1] << 4) + platformOffsets[second * 2 + 1]);
                    int lengthSq;
                    if ((lengthSq = (dx * dx + dy * dy >> 8)) >= secondLongest) {
                        secondLongest = lengthSq;
                        secondEdge = edge;
                    }
                }
            }
            // This vector is perpendicular to the gap from the first edge's end to the second
            // edge's start.
            int normalDx = -((pointTable[(edgeData[platformEdges[second] + secondEdge * 5] << 1) + 1] << 4) + platformOffsets[second * 2 + 1] - ((pointTable[(edgeData[platformEdges[first] + firstEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[first * 2 + 1]));
            int normalDy = (pointTable[edgeData[platformEdges[second] + secondEdge * 5] << 1] << 4) + platformOffsets[second * 2] - ((pointTable[edgeData[platformEdges[first] + firstEdge * 5 + 1] << 1] << 4) + platformOffsets[first * 2]);
            int normalLength = isqrt(normalDx * normalDx + normalDy * normalDy >> 8);
            int normalX = (normalDx << 8) / normalLength;
            int normalY = (normalDy << 8) / normalLength;
            int otherDx = -((pointTable[(edgeData[platformEdges[first] + firstEdge * 5] << 1) + 1] << 4) + platformOffsets[first * 2 + 1] - ((pointTable[(edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[second * 2 + 1]));
            int otherDy = (pointTable[edgeData[platformEdges[first] + firstEdge * 5] << 1] << 4) + platformOffsets[first * 2] - ((pointTable[edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1] << 4) + platformOffsets[second * 2]);
            int otherLength = isqrt(otherDx * otherDx + otherDy * otherDy >> 8);
            int otherNormalX = (otherDx << 8) / otherLength;
            int otherNormalY = (otherDy << 8) / otherLength;
            int firstExtent = 0;
            // The extent starts at 0, so it is never negative. It is the farthest projection of
            // any vertex of either platform, measured from the second edge's start.
            for (int pass = 0; pass < 2; pass++) {
                int platform = pass == 0 ? first : second;
                for (int edge = 0; edge < platformEdges[platformCount + platform]; edge++) {
                    int projection;
                    if ((projection = ((pointTable[edgeData[platformEdges[platform] + edge * 5] << 1] << 4) + platformOffsets[platform * 2] - ((pointTable[edgeData[platformEdges[second] + secondEdge * 5] << 1] << 4) + platformOffsets[second * 2])) * normalX + ((pointTable[(edgeData[platformEdges[platform] + edge * 5] << 1) + 1] << 4) + platformOffsets[platform * 2 + 1] - ((pointTable[(edgeData[platformEdges[second] + secondEdge * 5] << 1) + 1] << 4) + platformOffsets[second * 2 + 1])) * normalY >> 8) > firstExtent) {
                        firstExtent = projection;
                    }
                }
            }
            int secondExtent = 0;
            for (int pass = 0; pass < 2; pass++) {
                int platform = pass == 0 ? first : second;
                for (int edge = 0; edge < platformEdges[platformCount + platform]; edge++) {
                    int projection;
                    if ((projection = ((pointTable[edgeData[platformEdges[platform] + edge * 5] << 1] << 4) + platformOffsets[platform * 2] - ((pointTable[edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1] << 4) + platformOffsets[second * 2])) * otherNormalX + ((pointTable[(edgeData[platformEdges[platform] + edge * 5] << 1) + 1] << 4) + platformOffsets[platform * 2 + 1] - ((pointTable[(edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[second * 2 + 1])) * otherNormalY >> 8) > secondExtent) {
                        secondExtent = projection;
                    }
                }
            }
            // The outer line runs through the gap endpoints, pushed out by firstExtent along the
            // normal. The inner line below uses secondExtent and the other normal.
            int outerStartX = (pointTable[edgeData[platformEdges[first] + firstEdge * 5 + 1] << 1] << 4) + platformOffsets[first * 2] + (firstExtent * normalX >> 8);
            int outerStartY = (pointTable[(edgeData[platformEdges[first] + firstEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[first * 2 + 1] + (firstExtent * normalY >> 8);
            int outerEndX = (pointTable[edgeData[platformEdges[second] + secondEdge * 5] << 1] << 4) + platformOffsets[second * 2] + (firstExtent * normalX >> 8);
            int outerEndY = (pointTable[(edgeData[platformEdges[second] + secondEdge * 5] << 1) + 1] << 4) + platformOffsets[second * 2 + 1] + (firstExtent * normalY >> 8);
            int innerStartX = (pointTable[edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1] << 4) + platformOffsets[second * 2] + (secondExtent * otherNormalX >> 8);
            int innerStartY = (pointTable[(edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[second * 2 + 1] + (secondExtent * otherNormalY >> 8);
            int innerEndX = (pointTable[edgeData[platformEdges[first] + firstEdge * 5] << 1] << 4) + platformOffsets[first * 2] + (secondExtent * otherNormalX >> 8);
            int innerEndY = (pointTable[(edgeData[platformEdges[first] + firstEdge * 5] << 1) + 1] << 4) + platformOffsets[first * 2 + 1] + (secondExtent * otherNormalY >> 8);
            int base = flipper * 15;
            // Corners 2 to 5 come from the inner and outer lines crossed with the first edge, then
            // the outer and inner lines crossed with the second edge. This order fixes the
            // winding.
            lineIntersection(hitPoint, innerStartX, innerStartY, innerEndX, innerEndY, (pointTable[edgeData[platformEdges[first] + firstEdge * 5] << 1] << 4) + platformOffsets[first * 2], (pointTable[(edgeData[platformEdges[first] + firstEdge * 5] << 1) + 1] << 4) + platformOffsets[first * 2 + 1], (pointTable[edgeData[platformEdges[first] + firstEdge * 5 + 1] << 1] << 4) + platformOffsets[first * 2], (pointTable[(edgeData[platformEdges[first] + firstEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[first * 2 + 1]);
            flipperOutlines[base + 4] = hitPoint[0];
            flipperOutlines[base + 4 + 1] = hitPoint[1];
            lineIntersection(hitPoint, outerStartX, outerStartY, outerEndX, outerEndY, (pointTable[edgeData[platformEdges[first] + firstEdge * 5] << 1] << 4) + platformOffsets[first * 2], (pointTable[(edgeData[platformEdges[first] + firstEdge * 5] << 1) + 1] << 4) + platformOffsets[first * 2 + 1], (pointTable[edgeData[platformEdges[first] + firstEdge * 5 + 1] << 1] << 4) + platformOffsets[first * 2], (pointTable[(edgeData[platformEdges[first] + firstEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[first * 2 + 1]);
            flipperOutlines[base + 6] = hitPoint[0];
            flipperOutlines[base + 6 + 1] = hitPoint[1];
            lineIntersection(hitPoint, outerStartX, outerStartY, outerEndX, outerEndY, (pointTable[edgeData[platformEdges[second] + secondEdge * 5] << 1] << 4) + platformOffsets[second * 2], (pointTable[(edgeData[platformEdges[second] + secondEdge * 5] << 1) + 1] << 4) + platformOffsets[second * 2 + 1], (pointTable[edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1] << 4) + platformOffsets[second * 2], (pointTable[(edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[second * 2 + 1]);
            flipperOutlines[base + 8] = hitPoint[0];
            flipperOutlines[base + 8 + 1] = hitPoint[1];
            lineIntersection(hitPoint, innerStartX, innerStartY, innerEndX, innerEndY, (pointTable[edgeData[platformEdges[second] + secondEdge * 5] << 1] << 4) + platformOffsets[second * 2], (pointTable[(edgeData[platformEdges[second] + secondEdge * 5] << 1) + 1] << 4) + platformOffsets[second * 2 + 1], (pointTable[edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1] << 4) + platformOffsets[second * 2], (pointTable[(edgeData[platformEdges[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + platformOffsets[second * 2 + 1]);
            flipperOutlines[base + 10] = hitPoint[0];
            flipperOutlines[base + 10 + 1] = hitPoint[1];
            // Corner 6 repeats corner 2 to close the outline. The box minimum and maximum are
            // seeded from corner 2 before corners 3 to 6 widen them.
            flipperOutlines[base + 2] = flipperOutlines[base + 12] = flipperOutlines[base + 4];
            flipperOutlines[base] = flipperOutlines[base + 2] = flipperOutlines[base + 12];
            flipperOutlines[base + 2 + 1] = flipperOutlines[base + 12 + 1] = flipperOutlines[base + 4 + 1];
            flipperOutlines[base + 1] = flipperOutlines[base + 2 + 1] = flipperOutlines[base + 12 + 1];
            int corner = 3;
            while (corner < 7) {
                int offset = corner * 2;
                if (flipperOutlines[base + offset] < flipperOutlines[base]) {
                    flipperOutlines[base] = flipperOutlines[base + offset];
                }
                if (flipperOutlines[base + offset] > flipperOutlines[base + 2]) {
                    flipperOutlines[base + 2] = flipperOutlines[base + offset];
                }
                if (flipperOutlines[base + offset + 1] < flipperOutlines[base + 1]) {
                    flipperOutlines[base + 1] = flipperOutlines[base + offset + 1];
                }
                if (flipperOutlines[base + offset + 1] > flipperOutlines[base + 2 + 1]) {
                    flipperOutlines[base + 2 + 1] = flipperOutlines[base + offset + 1];
                }
                corner++;
            }
            int pivotX = flipperData[2 + flipper * 9];
            int pivotY = flipperData[2 + flipper * 9 + 1];
            int radius = 0;
            // Only corners 2 to 5 are measured, because corner 6 repeats corner 2.
            for (int point = 2; point < 6; ++point) {
                int offsetX = flipperOutlines[base + point * 2] - pivotX;
                int offsetY = flipperOutlines[base + point * 2 + 1] - pivotY;
                int distance;
                if ((distance = isqrt(offsetX * offsetX + offsetY * offsetY >> 8)) > radius) {
                    radius = distance;
                    flipperOutlines[base + 14] = distance;
                }
            }
        }
    }

    public static final boolean isPointInFlipper(int x, int y, int flipper) {
        int flipperBase = flipper * 15;
        // The box test is half-open, with minimum inclusive and maximum exclusive, and it rejects
        // most points before the four edge tests.
        if (x >= flipperOutlines[flipperBase] && x < flipperOutlines[flipperBase + 2] && y >= flipperOutlines[flipperBase + 1] && y < flipperOutlines[flipperBase + 2 + 1]) {
            int i = 3;
            while (true) {
                if (i < 7) {
                    // A negative cross product puts the point outside one edge, and a point
                    // exactly on an edge counts as inside. This relies on corners 2 to 6 keeping
                    // the winding they get in buildFlipperOutlines.
                    if (pointSide(flipperOutlines[flipperBase + (i - 1) * 2], flipperOutlines[flipperBase + (i - 1) * 2 + 1], flipperOutlines[flipperBase + i * 2], flipperOutlines[flipperBase + i * 2 + 1], x, y) < 0) {
                        return false;
                    }
                    i++;
                } else {
            return true;
                }
            }
        }
        return false;
    }

    public static final int pointSide(int x1, int y1, int x2, int y2, int px, int py) {
        return (px - x1) * (y2 - y1) - (x2 - x1) * (py - y1);
    }

    public static final boolean raiseFlipper(int flipper) {
        if (flipperStates[flipper] > 0) {
            return false;
        }
        // A flipper cannot move while its slot's scroll offset in entityOffsets is non-zero;
        // resetEntity clears it.
        if (entityOffsets[flipperData[2 + flipper * 9 + 4] * 2] != 0 || entityOffsets[flipperData[2 + flipper * 9 + 4] * 2 + 1] != 0) {
            return false;
        }
        boolean moved = false;
        for (int ball = 0; ball < ballCount; ++ball) {
            // Only balls in the first platform's lane and inside the outline are pushed.
            if (platformLanes[flipperData[2 + flipper * 9 + 2]] == balls[ball * 6 + 4] && isPointInFlipper(balls[ball * 6], balls[ball * 6 + 1], flipper)) {
                int offsetX = balls[ball * 6] - flipperData[2 + flipper * 9];
                int offsetY = balls[ball * 6 + 1] - flipperData[2 + flipper * 9 + 1];
                // The velocity is replaced, not added to.
                balls[ball * 6 + 2] = 0;
                balls[ball * 6 + 3] = 0;
                // push perpendicular to the offset from the pivot, in the flipper's turning direction
                if (flipperGroup[flipper] == 0) {
                    balls[ball * 6 + 2] += offsetY * flipperData[2 + flipper * 9 + 8] >> 8;
                    balls[ball * 6 + 3] -= offsetX * flipperData[2 + flipper * 9 + 8] >> 8;
                } else {
                    balls[ball * 6 + 2] -= offsetY * flipperData[2 + flipper * 9 + 8] >> 8;
                    balls[ball * 6 + 3] += offsetX * flipperData[2 + flipper * 9 + 8] >> 8;
                }
                int base = flipper * 15;
                // The ball's step, from its position to position plus velocity, is tested against
                // the line through corners 8 and 10; the result point is read back from
                // hitPoint[0..1].
                if (lineIntersection(hitPoint, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + balls[ball * 6 + 2], balls[ball * 6 + 1] + balls[ball * 6 + 3], flipperOutlines[base + 8], flipperOutlines[base + 8 + 1], flipperOutlines[base + 10], flipperOutlines[base + 10 + 1])) {
                    int hitX = hitPoint[0];
                    int hitY = hitPoint[1];
                    // If that point lies outside either side line (6 to 8 or 10 to 12), it is
                    // recomputed on the outer side for group 0 or the inner side for group 1.
                    if (pointSide(flipperOutlines[base + 6], flipperOutlines[base + 6 + 1], flipperOutlines[base + 8], flipperOutlines[base + 8 + 1], hitX, hitY) < 0 || pointSide(flipperOutlines[base + 10], flipperOutlines[base + 10 + 1], flipperOutlines[base + 12], flipperOutlines[base + 12 + 1], hitX, hitY) < 0) {
                        if (flipperGroup[flipper] == 0) {
                            lineIntersection(hitPoint, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + balls[ball * 6 + 2], balls[ball * 6 + 1] + balls[ball * 6 + 3], flipperOutlines[base + 6], flipperOutlines[base + 6 + 1], flipperOutlines[base + 8], flipperOutlines[base + 8 + 1]);
                        } else {
                            lineIntersection(hitPoint, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + balls[ball * 6 + 2], balls[ball * 6 + 1] + balls[ball * 6 + 3], flipperOutlines[base + 10], flipperOutlines[base + 10 + 1], flipperOutlines[base + 12], flipperOutlines[base + 12 + 1]);
                        }
                        hitX = hitPoint[0];
                        hitY = hitPoint[1];
                    }
                    balls[ball * 6] = hitX;
                    balls[ball * 6 + 1] = hitY;
                }
                moved = true;
            }
        }
        // The state change and slot swap happen even when no ball was caught; moved only reports
        // whether one was.
        flipperStates[flipper] = 1;
        dequeueAndClear(flipperData[2 + flipper * 9 + 4]);
        dequeueAndMarkReady(flipperData[2 + flipper * 9 + 5]);
        platformEnabled[flipperData[2 + flipper * 9 + 2]] = false;
        platformEnabled[flipperData[2 + flipper * 9 + 3]] = true;
        return moved;
    }

    public static final void lowerFlipper(int flipper) {
        flipperStates[flipper] = 0;
        // Unlike raiseFlipper, any ball inside the outline blocks the release whatever its lane,
        // leaving state 2 and the slots unchanged.
        for (int ball = 0; ball < ballCount; ++ball) {
            if (isPointInFlipper(balls[ball * 6], balls[ball * 6 + 1], flipper)) {
                flipperStates[flipper] = 2;
            }
        }
        if (flipperStates[flipper] == 0) {
            dequeueAndMarkReady(flipperData[2 + flipper * 9 + 4]);
            dequeueAndClear(flipperData[2 + flipper * 9 + 5]);
            platformEnabled[flipperData[2 + flipper * 9 + 2]] = true;
            platformEnabled[flipperData[2 + flipper * 9 + 3]] = false;
        }
    }

    public static final void dequeueAndMarkReady(int slotIdx) {
        if ((slotStates[slotIdx] & 2) == 2) {
            for (int entry = 0; entry < slotQueueCount; ++entry) {
                // Only the first entry with this slot is removed, and the later entries shift down
                // so queue order is kept.
                if ((slotQueue[entry << 1] >> 20) != slotIdx) continue;
                for (int next = entry + 1; next < slotQueueCount; ++next) {
                    slotQueue[next - 1 << 1] = slotQueue[next << 1];
                    slotQueue[(next - 1 << 1) + 1] = slotQueue[(next << 1) + 1];
                }
                slotQueueCount--;
                break;
            }
        }
        // The slot is marked ready even if it was never queued.
        slotStates[slotIdx] = 1;
    }

    public static final void dequeueAndClear(int slotIdx) {
        if ((slotStates[slotIdx] & 2) == 2) {
            for (int entry = 0; entry < slotQueueCount; ++entry) {
                if ((slotQueue[entry << 1] >> 20) != slotIdx) continue;
                for (int next = entry + 1; next < slotQueueCount; ++next) {
                    slotQueue[next - 1 << 1] = slotQueue[next << 1];
                    slotQueue[(next - 1 << 1) + 1] = slotQueue[(next << 1) + 1];
                }
                slotQueueCount--;
                break;
            }
        }
        slotStates[slotIdx] = 0;
    }

    // Entries take two ints: the slot in the top bits, then flag (sign bit), pattern and timeout.
    public static final void enqueueItemWithFlag(int slotIdx, int patternIdx, int timeout, boolean flag) {
        if (timeout < 0) {
            return;
        }
        // The slot is dequeued before the capacity check, so with 32 entries already queued the
        // call drops any earlier entry for the slot and leaves its flagByte at 0.
        dequeueAndClear(slotIdx);
        // slotQueue must hold at least 64 ints for the 32 entries of two words each.
        if (slotQueueCount < 32) {
            if (timeout == 0) {
                // A zero timeout is taken from the pattern as its low 6 bits times the bits above
                // them: a pattern word of 0x143 gives 3 * 5 = 15.
                timeout = (patternTable[patternIdx << 1] & 0x3f) * (patternTable[patternIdx << 1] >> 6);
            }
            slotQueue[slotQueueCount << 1] = slotIdx << 20;
            // The second word packs the flag into the sign bit, the pattern into bits 22 to 30 and
            // the timeout into the low 22 bits, so a timeout of 4194304 or more would run into the
            // pattern bits.
            slotQueue[(slotQueueCount << 1) + 1] = (flag ? Integer.MIN_VALUE : 0) | patternIdx << 22 | timeout;
            slotQueueCount++;
            slotStates[slotIdx] = 2;
            return;
        }
    }

    public static final void enqueueItem(int slotIdx, int patternIdx, int timeout) {
        enqueueItemWithFlag(slotIdx, patternIdx, timeout, false);
    }

    public static final void offsetEntity(int index, int dx, int dy) {
        entityOffsets[index * 2] += dx;
        entityOffsets[index * 2 + 1] += dy;
    }

    public static final void offsetPlatform(int index, int dx, int dy) {
        platformOffsets[index * 2] += dx;
        platformOffsets[index * 2 + 1] += dy;
    }

    public static final void resetEntity(int index) {
        // Adding the negated offsets leaves both values at 0.
        offsetEntity(index, -entityOffsets[index * 2], -entityOffsets[index * 2 + 1]);
    }

    public static final void resetPlatform(int index) {
        offsetPlatform(index, -platformOffsets[index * 2], -platformOffsets[index * 2 + 1]);
    }

    public static final void disableEdges(int platform, int tag) {
        for (int edge = 0; edge < platformEdges[platformCount + platform]; ++edge) {
            if (edgeData[platformEdges[platform] + edge * 5 + 4] >> 8 == tag) {
                // Masking the promoted value and narrowing back to short clears only bit 0 and
                // keeps the slot tag in the high byte.
                edgeData[platformEdges[platform] + edge * 5 + 4] &= 0xfffe;
            }
        }
    }

    public static final void enableEdges(int platform, int tag) {
        for (int edge = 0; edge < platformEdges[platformCount + platform]; ++edge) {
            if (edgeData[platformEdges[platform] + edge * 5 + 4] >> 8 == tag) {
                edgeData[platformEdges[platform] + edge * 5 + 4] |= 1;
            }
        }
    }

    /**
     * This holds two ints per active entry. The layout is described in animateSlots.
     */
    public static int[] slotQueue;
    public static int stateBeforePause;
    public static int cameraX;
    public static boolean snapCamera;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean clampCameraTarget;
    /**
     * It holds four header bytes (players, current player, rounds left, extra turns), then 35
     * bytes per player.
     */
    public static byte[] playerStates;
    public static boolean inTransition;
    public static boolean drawInTransition;
    public static int transitionTime;
    public static int viewOriginX;
    public static int viewOriginY;

    /**
     * Handles a key press for the current game state.
     */
    public static final void handleKeyInput(int key) {
        int i;
        if (gameState == 4) {
            clearMessages();
            // While paused, any key resumes the state stored by handleCommand.
            gameState = stateBeforePause;
        }
        if (keyMatches(key, 22)) {
            pauseGame();
            return;
        }
        // Score table screens: scroll or leave
        if (gameState == 5 || gameState == 6) {
            if (keyMatches(key, 131099)) { scrollText(4); return; }
            if (keyMatches(key, 131101)) { scrollText(2); return; }
            if (keyMatches(key, 262153)) {
                clearKeys();
                // The game's own results (state 5) lead to the stored table (state 6), which then
                // ends the game.
                if (gameState == 5) { gameState = 6; showScoreTable(); return; }
                setDone(); return;
            }
        }
        // On the title, EXE starts play
        if (keyMatches(key, 131089) && gameState == 1) {
            gameState = 2;
        }
        if (gameState == 2) {
            if (keyMatches(key, 49) && !inTransition && !tilted) {
                // flipperGroups[0] and flipperGroups[1] are the sizes of two groups listed back to back
                // from index 2. Key 49 acts on the first group and key 51 on the second.
                for (i = 2; i < 2 + flipperGroups[0]; i++) {
                    raiseFlipper(flipperGroups[i]);
                }
            }
            if (keyMatches(key, 51) && !inTransition && !tilted) {
                for (i = 2 + flipperGroups[0]; i < 2 + flipperGroups[0] + flipperGroups[1]; i++) {
                    raiseFlipper(flipperGroups[i]);
                }
            }
            processKeyInput(key);
        }
    }

    /**
     * Handles a key release: releases the grouped entries and passes the key on.
     */
    public static final void handleKeyRelease(int key) {
        int i;
        if (keyMatches(key, 49)) {
            for (i = 2; i < 2 + flipperGroups[0]; i++) {
                lowerFlipper(flipperGroups[i]);
            }
        }
        if (keyMatches(key, 51)) {
            for (i = 2 + flipperGroups[0]; i < 2 + flipperGroups[0] + flipperGroups[1]; i++) {
                lowerFlipper(flipperGroups[i]);
            }
        }
        handlePlungerRelease(key);
    }

    /**
     * Advances the game by one tick. Returns false once the game is done.
     */
    public static final boolean tickFrame() {
        int step = frameDelta;
        // The step is held between 1 and 150, so a long stall cannot move things far in a single
        // tick.
        if (step < 1) {
            step = 1;
        }
        if (step > 150) {
            step = 150;
        }
        gameTime += step;
        updateMessages(step);
        if (gameState == 2) {
            updateGame(step);
            if (!inTransition) {
                int i;
                for (i = 0; i < ballCount; i++) {
                    if (ballTimers[i] > 0) {
                        // Balls with bit 1 of ballFlags set count down by the raw frame time, without
                        // the clamp.
                        if ((ballFlags[i] & 2) != 0) {
                            ballTimers[i] -= frameDelta;
                        } else {
                            ballTimers[i] -= step;
                        }
                        // The sound plays once, on the tick the timer falls from above zero to
                        // zero or below. It plays only for ids of 0 or more.
                        if (ballTimers[i] <= 0 && ballTimerSounds[i] >= 0) {
                            playSoundEffect(ballTimerSounds[i], 128, 1);
                        }
                    } else {
                        // A timer at exactly zero is counted down once more. After that it is
                        // negative and stays put.
                        if (ballTimers[i] >= 0) {
                            if ((ballFlags[i] & 2) != 0) {
                                ballTimers[i] -= frameDelta;
                            } else {
                                ballTimers[i] -= step;
                            }
                        }
                        int prev = ballCount;
                        moveBall(i, step);
                        // moveBall may remove the ball and shrink ballCount. When it does, the
                        // same index is visited again.
                        if (ballCount < prev) {
                            i--;
                        }
                    }
                }
                animateSlots(step);
                for (i = 0; i < 4; i++) {
                    if (flipperStates[i] == 2) {
                        lowerFlipper(i);
                    }
                }
            } else if ((transitionTime -= step) <= 0) {
                endTransition();
            }
            // A turn end requested through requestTurnEnd is carried out here, inside the tick.
            if (turnEndRequested) {
                gameState = 3;
                clearMessages();
                showTurnEndMessage();
            }
            updateCamera(step);
            if (shakeTimer >= 0) {
                // These count down at a reduced rate. A step of 100 takes 4 off shakeTimer and 7
                // off tiltMeter. Both stop once they go negative.
                shakeTimer -= (step >> 5) + 1;
            }
            if (tiltMeter >= 0) {
                tiltMeter -= (step >> 4) + 1;
            }
        } else if (gameState == 1) {
            updateCamera(step);
        } else if (gameState == 3) {
            // After the end message, the next turn starts only once the message queue is empty.
            if (isQueueEmpty()) {
                gameState = 1;
                nextTurn();
            }
            updateCamera(step);
        }
        needsRepaint = true;
        return !gameDone;
    }

    /**
     * Stores the current player's score and moves on to the next turn; once all
     * rounds are used the game ends with the score table.
     */
    public static final void nextTurn() {
        turnEndRequested = false;
        // The state must be stored before currentPlayer changes, because the slot offset comes from
        // currentPlayer.
        if (!tilted) {
            savePlayerState();
        }
        playerScores[currentPlayer] = score;
        boolean firstRound;
        // While extra turns remain, the same player goes again with extraBallTurn set. Otherwise play
        // passes on, and each full pass over the players uses up one round.
        if (extraBalls-- <= 0) {
            currentPlayer++;
            if (currentPlayer >= gamePlayerCount) {
                currentPlayer = 0;
                roundsLeft--;
            }
            extraBalls = 0;
            // A new game starts roundsLeft at 3, so this is true only on each player's first
            // turn. That turn starts from a fresh state.
            firstRound = roundsLeft == 3;
            extraBallTurn = false;
        } else {
            firstRound = false;
            extraBallTurn = true;
        }
        // When the rounds run out, every player's score is entered, the game in progress is
        // deleted and the sorted results are shown.
        if (roundsLeft <= 0) {
            int i;
            for (i = 0; i < gamePlayerCount; i++) {
                addScoreEntry(scoreTableId, playerNames[i], playerScores[i], 0, 0, null);
            }
            clearSave();
            indexShorts[321] = 2;
            gameState = 5;
            showScoreTable();
            return;
        }
        resetTable();
        loadPlayerState(firstRound);
        saveGame();
        score = playerScores[currentPlayer];
        refreshDisplay();
    }

    /**
     * Builds and draws the score table: this game's results sorted by score in
     * state 5, otherwise the stored best scores.
     */
    public static final void showScoreTable() {
        int i;
        // This is an insertion sort of player indices by score, highest first. Ties keep the lower
        // index first. Indices are bytes, so gamePlayerCount must stay below 128.
        byte[] order = new byte[gamePlayerCount];
        for (i = 0; i < gamePlayerCount; i++) {
            order[i] = (byte) i;
            for (int j = i; j > 0 && playerScores[order[j - 1]] < playerScores[i]; j--) {
                byte t = order[j - 1];
                order[j - 1] = order[j];
                order[j] = t;
            }
        }
        StringBuffer sb = new StringBuffer();
        if (gameState == 5) {
            sb.append("\n");
            for (i = 0; i < gamePlayerCount; i++) {
                byte v = order[i];
                String[] params = new String[3];
                params[0] = String.valueOf(i + 1);
                params[1] = playerNames[v];
                params[2] = String.valueOf(playerScores[v]);
                sb.append(formatPlaceholders(messages[52], params));
                if (i + 1 < gamePlayerCount) {
                    sb.append("\n");
                }
            }
        } else {
            sb.append("\n");
            for (i = 0; i < 10; i++) {
                String[] params = new String[3];
                // In the stored table, scoreTable 0 to 9 are the scores and 10 to 19 are the
                // values shown in the first column.
                params[0] = String.valueOf(scoreTable[i + 10]);
                params[1] = scoreNames[i];
                params[2] = String.valueOf(scoreTable[i]);
                // Mark entries that came from this game
                for (int j = 0; j < gamePlayerCount; j++) {
                    if (scoreNames[i].equals(playerNames[j]) && scoreTable[i] == playerScores[j]) {
                        // The marker goes in front of the row of an entry that matches both a name
                        // and a score from this game.
                        sb.append('\u0018');
                        break;
                    }
                }
                sb.append(formatPlaceholders(messages[52], params));
                if (i + 1 < 10) {
                    sb.append("\n");
                }
            }
        }
        setupTextBox(0, sb.toString(), 0, fontHeight(0) + 8, 176, 180 - (fontHeight(1024) + 2) - (fontHeight(0) + 8), 0, 0, 8, true);
    }

    /**
     * Steps the animated entries through their bit patterns and removes the
     * ones whose time has run out.
     */
    public static final void animateSlots(int dt) {
        for (int i = 0; i < slotQueueCount; i++) {
            // Each entry takes two ints. The first holds the target index from bit 20 up, the time
            // spent in the current frame in bits 6 to 19, and the frame number in bits 0 to 5.
            int idx = slotQueue[i << 1] >> 20;
            // The second holds a flag in bit 31, the pattern number in bits 22 to 29 and the
            // remaining time in bits 0 to 21.
            int pattern = slotQueue[(i << 1) + 1] >> 22 & 255;
            int frameTime = (slotQueue[i << 1] >> 6) & 16383;
            int frame = slotQueue[i << 1] & 63;
            int timer = slotQueue[(i << 1) + 1] & 4194303;
            boolean readyAtEnd = ((slotQueue[(i << 1) + 1] & Integer.MIN_VALUE) != 0);
            // A pattern is two ints. The first has the frame count in its low 6 bits and the frame
            // length above them. The second has one bit per frame.
            int data = patternTable[(pattern << 1) + 1];
            int frames = patternTable[pattern << 1] & 63;
            int frameDur = patternTable[pattern << 1] >> 6;
            // A timer of 4194303 never runs out
            if (timer >= 4194303 || (timer -= dt) >= 0) {
                frameTime += dt;
                while (frameTime >= frameDur) {
                    frameTime -= frameDur;
                    frame++;
                }
                while (frame >= frames) {
                    frame -= frames;
                }
                // Frame 0 reads the highest of the pattern's bits. With 4 frames and bits 1010,
                // frames 0 and 2 store 3, which has bit 0 set and is drawn. Frames 1 and 3 store
                // 2.
                slotStates[idx] = (byte) (((data & 1L << frames - 1 - frame) > 0L ? 1 : 0) + 2);
                // Values must fit their fields when packed back: frame time below 16384 and timer
                // below 4194304. Larger values spill into the neighbouring fields.
                slotQueue[i << 1] = frameTime << 6 | idx << 20 | frame;
                slotQueue[(i << 1) + 1] = (readyAtEnd ? Integer.MIN_VALUE : 0) | pattern << 22 | timer;
            } else if (readyAtEnd) {
                dequeueAndMarkReady(idx);
                i--;
            } else {
                dequeueAndClear(idx);
                i--;
            }
        }
    }

    /**
     * Works out the camera target, keeps it inside the map and moves the camera
     * to it: at once after loadPlayerState, else dt / 256 of the way.
     */
    public static final void updateCamera(int dt) {
        int targetX;
        int targetY;
        if (cameraFollowsTarget) {
            targetX = cameraTargetX;
            targetY = cameraTargetY;
        } else {
            // balls is scaled from 256 units to 176 pixels and kept in 8.8 form. For example,
            // 25600 gives 17600, which is 68 pixels plus a fraction.
            targetX = balls[0] * 176 >> 8;
            targetY = balls[1] * 176 >> 8;
        }
        if (!cameraFollowsTarget || clampCameraTarget) {
            if (176 > viewExtentX) {
                // This keeps the target at least 88 pixels (half the screen) from both edges of
                // the extent viewExtentX, measured from the origin viewOriginX. When viewExtentX is
                // under 176 the two limits swap, so the target stays between viewExtentX - 88 and
                // 88. Positions are 8.8 fixed point: >> 8 gives pixels and << 8 turns pixels back.
                if (-((targetX >> 8) - viewOriginX) + viewExtentX > 88) {
                    targetX = viewOriginX + viewExtentX - 88 << 8;
                } else if (88 - ((targetX >> 8) - viewOriginX) < 0) {
                    targetX = 88 + viewOriginX << 8;
                }
            } else if (176 < viewExtentX) {
                if (-((targetX >> 8) - viewOriginX) + viewExtentX < 88) {
                    targetX = viewOriginX + viewExtentX - 88 << 8;
                } else if (88 - ((targetX >> 8) - viewOriginX) > 0) {
                    targetX = 88 + viewOriginX << 8;
                }
            }
            // The vertical axis works the same way. It uses half the play area's height, which is
            // the 180-pixel screen minus the top bar of fontHeight(8192) + 4 pixels.
            if (180 - (fontHeight(8192) + 4) > viewExtentY) {
                if (-((targetY >> 8) - viewOriginY) + viewExtentY > 180 - (fontHeight(8192) + 4) >> 1) {
                    targetY = viewOriginY + viewExtentY - (180 - (fontHeight(8192) + 4) >> 1) << 8;
                } else if ((180 - (fontHeight(8192) + 4) >> 1) - ((targetY >> 8) - viewOriginY) < 0) {
                    targetY = (180 - (fontHeight(8192) + 4) >> 1) + viewOriginY << 8;
                }
            } else if (180 - (fontHeight(8192) + 4) < viewExtentY) {
                if (-((targetY >> 8) - viewOriginY) + viewExtentY < 180 - (fontHeight(8192) + 4) >> 1) {
                    targetY = viewOriginY + viewExtentY - (180 - (fontHeight(8192) + 4) >> 1) << 8;
                } else if ((180 - (fontHeight(8192) + 4) >> 1) - ((targetY >> 8) - viewOriginY) > 0) {
                    targetY = (180 - (fontHeight(8192) + 4) >> 1) + viewOriginY << 8;
                }
            }
            // The clamped target is written back, so a followed position stays within the limits
            // too.
            cameraTargetX = targetX;
            cameraTargetY = targetY;
        }
        if (snapCamera) {
            cameraX = targetX;
            cameraY = targetY;
            snapCamera = false;
        } else {
            cameraX += (((targetX - cameraX) * dt >> 8) * 256) >> 8;
            cameraY += (((targetY - cameraY) * dt >> 8) * 256) >> 8;
        }
    }

    /**
     * Draws the map layers, the depth-sorted entries and the balls, or the text
     * panel in states 5 and 6.
     */
    public static final void renderScene() {
        if (gameState == 5 || gameState == 6) {
            if (animateResultsPanel()) {
                graphics.setColor(3151106);
                drawTextLines(textFont, textX, textY, scrollLine);
                clearBottomBar();
                drawSoftkeys(51, -1);
                drawScrollArrows(scrollLine > 0, scrollLine < scrollMax);
            }
            return;
        }
        if (inTransition && !drawInTransition) {
            return;
        }
        // The camera point is centred at x 88. A map narrower than 176 is centred instead. A wider
        // map is clamped so nothing outside it shows.
        int offX = 88 - (cameraX >> 8);
        // The play area starts under the top bar, so its vertical centre and limits are shifted
        // down by the bar height.
        int offY = (180 - (fontHeight(8192) + 4) >> 1) - (cameraY >> 8) + (fontHeight(8192) + 4);
        if (176 > mapViewWidth) {
            offX = (176 - mapViewWidth) >> 1;
        } else if (offX > 0) {
            offX = 0;
        } else if (offX < 176 - mapViewWidth) {
            offX = 176 - mapViewWidth;
        }
        if (180 - (fontHeight(8192) + 4) > mapViewHeight) {
            offY = ((180 - (fontHeight(8192) + 4) - mapViewHeight) >> 1) + (fontHeight(8192) + 4);
        } else if (offY > fontHeight(8192) + 4) {
            offY = fontHeight(8192) + 4;
        } else if (offY < 180 - mapViewHeight) {
            offY = 180 - mapViewHeight;
        }
        // The play area is cleared only when the extents do not exceed the view in both
        // directions.
        if (176 >= viewExtentX || 180 - (fontHeight(8192) + 4) >= viewExtentY) {
            graphics.setColor(0);
            graphics.fillRect(0, fontHeight(8192) + 4, 176, 180 - (fontHeight(8192) + 4));
        }
        setClipRect(0, fontHeight(8192) + 4, 176, 180 - (fontHeight(8192) + 4));
        // Shake the view along the hit direction while the timer runs
        if (shakeTimer > 0) {
            // The shake moves 0 to 3 pixels, cycling with the timer. For example, shakeTimer 13
            // gives (13 & 7) >> 1 = 2. shakeDirection 0 and 1 shift left and right, 2 and 3 shift up
            // and down, and other values do not shift.
            int damp = (shakeTimer & 7) >> 1;
            offX += (shakeDirection == 0) ? -damp : (shakeDirection == 1 ? damp : 0);
            offY += (shakeDirection == 2) ? -damp : (shakeDirection == 3 ? damp : 0);
        }
        int i;
        int j;
        int k;
        // Layers other than the current one
        for (j = 0; j >= 0; j--) {
            if (j == currentStage) {
                continue;
            }
            // Each entry is five shorts starting at index 2: frame, x, y, draw parameter and a
            // depth word. A negative frame or a clear bit 0 in slotStates hides the entry.
            for (i = entityData[j]; i < entityData[j] + entityData[1 + j]; i++) {
                if (entityData[2 + i * 5] < 0 || (slotStates[i] & 1) != 1) {
                    continue;
                }
                // entityOffsets holds a 16.16 offset in the 256-unit scale. For example, 65536 becomes
                // 176 pixels.
                int sx = offX + entityData[2 + i * 5 + 1] + (176 * entityOffsets[i * 2] >> 16);
                int sy = offY + entityData[2 + i * 5 + 2] + (176 * entityOffsets[i * 2 + 1] >> 16);
                if (sx < 176 && sy < 180 && sx + frameWidth(entityData[2 + i * 5]) > 0 && sy + frameHeight(entityData[2 + i * 5]) > 0) {
                    drawFrame(entityData[2 + i * 5], sx, sy, 20, entityData[2 + i * 5 + 3]);
                }
            }
        }
        // Current layer by depth, with the balls of each depth drawn after it
        i = entityData[currentStage];
        // The current layer's entries must be sorted by depth (depth word >> 1, from 0 to 7). The
        // walk only advances while the next entry's depth equals k. An entry out of order, or
        // deeper than 7, stops the rest of the layer from being drawn.
        for (k = 0; k <= 7; k++) {
            while (i < entityData[currentStage] + entityData[currentStage + 1] && k == (entityData[2 + i * 5 + 4] >> 1)) {
                if (entityData[2 + i * 5] >= 0 && (slotStates[i] & 1) == 1) {
                    int sx2 = offX + entityData[2 + i * 5 + 1] + (176 * entityOffsets[i * 2] >> 16);
                    int sy2 = offY + entityData[2 + i * 5 + 2] + (176 * entityOffsets[i * 2 + 1] >> 16);
                    if (sx2 < 176 && sy2 < 180 && sx2 + frameWidth(entityData[2 + i * 5]) > 0 && sy2 + frameHeight(entityData[2 + i * 5]) > 0) {
                        drawFrame(entityData[2 + i * 5], sx2, sy2, 20, entityData[2 + i * 5 + 3]);
                    }
                }
                i++;
            }
            if (gameState != 3) {
                for (j = 0; j < ballCount; j++) {
                    // Balls sit in balls in groups of six. Slot 4 is the depth after which a
                    // ball is drawn.
                    if (balls[j * 6 + 4] == k) {
                        // When bit 0 of ballFlags is set, a ball is hidden while its timer is 200 or
                        // more.
                        if (ballTimers[j] < 200 || (ballFlags[j] & 1) == 0) {
                            // Half the frame size in 8.8 form (<< 7) is subtracted, so the stored
                            // position is the frame's centre.
                            drawFrame(59, offX + ((balls[j * 6] * 176 >> 8) - (frameWidth(59) << 7) >> 8), offY + ((balls[j * 6 + 1] * 176 >> 8) - (frameHeight(59) << 7) >> 8), 20, 0);
                        }
                    }
                }
            }
        }
        if (messageBarShown) {
            drawMessageBar(blinkOn);
        }
    }

    /**
     * Sets the map offset from the given coordinates, scaled to the screen.
     */
    public static final void setViewOrigin(int x, int y) {
        // 256 map units span 176 pixels, so an x of 512 gives 352.
        viewOriginX = x * 176 >> 8;
        viewOriginY = y * 176 >> 8;
    }

    /**
     * Switches to the given layer and moves the view origin to it.
     */
    public static final void selectStage(int n) {
        if (currentStage == n) {
            return;
        }
        setViewOrigin(stageOrigins[n * 2], stageOrigins[n * 2 + 1]);
        currentStage = n;
    }

    /**
     * Asks for the current turn to end; handled on the next tick.
     */
    public static final void requestTurnEnd() {
        turnEndRequested = true;
    }

    public static final void endTransition() {
        inTransition = false;
    }

    public static final void refreshDisplay() {
        needsRepaint = true;
    }

    /**
     * Restores the current player's state from the shared save buffer, or
     * starts it afresh and stores it there.
     */
    public static final void loadPlayerState(boolean firstRound) {
        try {
            if (firstRound) {
                readPlayerState(true);
                savePlayerState();
            } else {
                byte[] tmp = new byte[35];
                // Each player's state takes 35 bytes after the 4 header bytes, so the player at
                // index 2 starts at byte 74.
                System.arraycopy(playerStates, 4 + currentPlayer * 35, tmp, 0, 35);
                loadBuffer = new ByteArrayInputStream(tmp);
                dataIn = new DataInputStream(loadBuffer);
                readPlayerState(false);
                loadBuffer = null;
                dataIn = null;
            }
        } catch (Exception e) {
        }
        snapCamera = true;
    }

    /**
     * Saves the current player's state into the shared save buffer in memory.
     */
    public static final void savePlayerState() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            writePlayerState();
            byte[] tmp = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            // State longer than 35 bytes is cut off. Shorter state leaves the slot's old trailing
            // bytes in place.
            System.arraycopy(tmp, 0, playerStates, 4 + currentPlayer * 35, tmp.length < 35 ? tmp.length : 35);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the game in progress, with the players' names and scores, to the
     * record store.
     */
    public static final void saveGame() {
        try {
            // The header is stored as signed bytes, so these counts must stay at or below 127.
            playerStates[0] = (byte) gamePlayerCount;
            playerStates[1] = (byte) currentPlayer;
            playerStates[2] = (byte) roundsLeft;
            playerStates[3] = (byte) extraBalls;
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            dataOut.writeInt(playerStates.length);
            int i;
            for (i = 0; i < playerStates.length; i++) {
                dataOut.writeByte(playerStates[i]);
            }
            // All eight names must be non-null. Otherwise writeUTF throws, the exception is
            // swallowed and no record is written.
            for (i = 0; i < 8; i++) {
                dataOut.writeUTF(playerNames[i]);
                dataOut.writeInt(playerScores[i]);
            }
            byte[] tmp = saveBuffer.toByteArray();
            writeRecord("flicontinue", tmp);
            saveBuffer = null;
            dataOut = null;
            indexShorts[321] = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the game in progress back from the record store, if there is one.
     */
    public static final void loadGame() {
        try {
            byte[] tmp = readRecord("flicontinue");
            if (tmp != null) {
                loadBuffer = new ByteArrayInputStream(tmp);
                dataIn = new DataInputStream(loadBuffer);
                // If the stored length is larger than playerStates, reading stops at the overflow
                // and the remaining fields are not read.
                int n = dataIn.readInt();
                int i;
                for (i = 0; i < n; i++) {
                    playerStates[i] = dataIn.readByte();
                }
                gamePlayerCount = playerStates[0];
                currentPlayer = playerStates[1];
                roundsLeft = playerStates[2];
                extraBalls = playerStates[3];
                if (playerNames == null) {
                    playerNames = new String[8];
                }
                for (i = 0; i < 8; i++) {
                    playerNames[i] = dataIn.readUTF();
                    playerScores[i] = dataIn.readInt();
                }
                loadBuffer = null;
                dataIn = null;
                indexShorts[321] = 0;
            } else {
                // indexShorts[321] is 2 when no game in progress is stored. It is 0 once one has been
                // written or read.
                indexShorts[321] = 2;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the game in progress from the record store.
     */
    public static final void clearSave() {
        deleteRecord("flicontinue");
        indexShorts[321] = 2;
    }

    /**
     * Keeps the current time and loads the game in progress.
     */
    public static final void checkSavedGame() {
        unloadFrames(11);
        savedProgress = currentTime;
        loadGame();
    }

    /**
     * Runs a menu command: quit, pause, continue a saved game or start a new one.
     */
    public static final void handleCommand(int action) {
        if (action == 20) {
            exitRequested = true;
            setDone();
        }
        if (action == 19) {
            if (gameState == 2) {
                // The state is kept in stateBeforePause so the next key in handleKeyInput can return to
                // it.
                stateBeforePause = gameState;
                clearMessages();
                gameState = 4;
            }
            exitRequested = true;
        }
        if (action == 8) {
            continuing = true;
            // Continuing resumes with the score stored for the saved current player.
            score = playerScores[currentPlayer];
            exitRequested = true;
        }
        if (action == 24) {
            continuing = false;
            // playerCount gives the number of players, and each player gets three rounds.
            gamePlayerCount = playerCount;
            currentPlayer = 0;
            roundsLeft = 3;
            extraBalls = 0;
            for (int i = 0; i < 8; i++) {
                playerScores[i] = 0;
            }
            exitRequested = true;
            return;
        }
    }

    public MainCanvas() {
        // Passing false lets key events reach the canvas's key handlers as usual.
        super(false);
    }

    public MainCanvas(GameMidlet g) {
        super(false);
        midlet = g;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}

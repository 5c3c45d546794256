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

public final class MainCanvas extends GameCanvas implements Runnable {
	public static int[] crcTable;
	
	public static int crc;

	public static Image[] images = new Image[79];
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font boldFont = Font.getFont(64, 1, 0);
	public static Font largeBoldFont = Font.getFont(64, 1, 16);
	public static Font plainFont = Font.getFont(0, 0, 8);
	public static int lineHeight;
	public static int selectedIndex = -1;
	public static int previousIndex = -1;
	public static Graphics bufferGraphics = null;
	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipWidth = 176;
	public static int clipHeight = 180;
	public static int frameCounter;
	public static int currentTime;
	public static int lastTime;
	public static int elapsedTime;
	public static boolean running;
	public static int state;
	public static boolean paused;
	public static int menuIndex;
	public static int scrollOffset;
	public static int keyCode;
	public static int keyState;
	public static int pressedKeys;
	public static int[] rectValues = new int[4];
	public static boolean active;
	public static boolean visible;
	public static int loadProgress;
	public static String[] texts = new String[106];
	public static int[] intSlots = new int[20];
	public static boolean[] unlockFlags = new boolean[60];
	public static boolean[] stateFlags = new boolean[20];
	public static int messageTimer = 0;
	public static boolean redraw;
	public static Graphics graphics;
	public static boolean repaintPending = false;
	public static boolean initDone;
	public static ByteArrayOutputStream byteOutput;
	public static DataOutputStream dataOutput;
	public static ByteArrayInputStream byteInput;
	public static DataInputStream recordInput;
	public static boolean saveRequested;
	public static boolean loadRequested;
	public static boolean exitRequested;
	public static boolean interrupted;
	public static GameMidlet midlet;
	public static Thread gameThread;
	public static MainCanvas instance;
	public static boolean menuOpen;
	public static boolean dialogOpen;
	public static boolean gameOver;
	public static boolean levelComplete;
	public static boolean confirmPending;
	public static int dialogType;
	public static String dialogText;
	public static int[] highScores = new int[5];
	public static int[] highLevels = new int[5];
	public static int[] keyMap = new int[8];
	public static int score;
	public static int level;
	public static int lives;
	public static int bonus;
	public static int stage;
	public static int targetScore;
	public static String titleText;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int lineCount;
	public static int textScroll;
	public static String[] wrappedLines;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static byte direction;
	public static int playerX;
	public static int playerY;
	public static int playerSpeed;
	public static int playerFrame;
	public static int playerState;
	public static int playerTimer;
	public static int[] itemCounts;
	public static String[] menuItems;
	public static int menuCount;
	public static int menuTop;
	public static int menuSelection;
	public static int menuScroll;
	public static int[] entryValues = new int[100];
	public static String[] entryNames = new String[100];
	public static String[] entryLabels = new String[100];
	public static int[] entryIds = new int[100];
	public static boolean listChanged;
	public static int listSize;
	public static int listTop;
	public static int listBottom;
	public static int cameraX;
	public static int cameraY;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileSize;
	public static int viewWidth;
	public static int viewHeight;
	public static int scrollX;
	public static int scrollY;
	public static int animFrame;
	public static String statusText;
	public static int statusTimer;
	public static int statusX;
	public static int statusY;
	public static int statusColor;
	public static String inputText;
	public static int inputLength;
	public static Random random;
	public static boolean vibrationOn;
	public static boolean musicOn;
	public static int volume;
	public static short[] mapData;
	public static boolean mapLoaded;
	public static int objectCount;
	public static boolean objectsLoaded;
	public static int enemyCount;
	public static boolean bossActive;
	public static int bossHealth;
	public static int bossX;
	public static int bossY;
	public static int bossState;
	public static int bossTimer;
	public static int spawnTimer;
	public static int spawnIndex;
	public static String[] messageQueue = new String[20];
	public static String currentMessage;
	public static int[] objectX;
	public static int[] objectY;
	public static int hitCount;
	public static int comboCount;
	public static boolean shaking;
	public static boolean flashing;
	public static int shakeTimer;
	public static int flashTimer;
	public static int fadeLevel;
	public static int fadeStep;
	public static int ticks;
	public static int tickDelay;
	public static int frameTime;
	public static int sleepTime;
	public static int fps;
	public static int loadStep;
	public static int loadTotal;
	public static short[][] layerData;
	public static int layerCount;
	public static int layerIndex;
	public static short[] tileMap;
	public static short[] tileFlags;
	public static int[] objectTypes;
	public static int activeCount;
	public static short[] objectFrames;
	public static boolean[] objectAlive;
	public static int[] objectSpeedX;
	public static int[] objectSpeedY;
	public static int[] objectStates;
	public static int pathLength;
	public static int[] pathX;
	public static byte[] pathDirections;
	public static int[] pathY;
	public static byte[] triggerTypes;
	public static byte[] triggerFlags;
	public static int[] triggerValues;
	public static byte[] itemTypes;
	public static short[] itemX;
	public static byte[] itemStates;
	public static short[] itemY;
	public static int[] itemValues;
	public static int particleCount;
	public static int particleTimer;
	public static int particleIndex;
	public static boolean particlesOn;
	public static int effectCount;
	public static int[] effectX;
	public static int effectIndex;
	public static int effectTimer;
	public static int effectType;
	public static int[] effectY;
	public static int[] effectFrames;
	public static int bulletCount;
	public static int[] bulletX;
	public static byte[] bulletTypes;
	public static int[] bulletY;
	public static int bulletSpeed;
	public static int bulletIndex;
	public static int reloadTimer;
	public static int ammo;
	public static int[] weaponLevels;
	public static int weaponIndex;
	public static int weaponTimer;
	public static int powerUpTimer;
	public static boolean powerUpActive;
	public static int powerUpType;
	public static int shieldTimer;
	public static boolean shieldOn;
	public static boolean invincible;
	public static boolean dying;
	public static boolean respawning;
	public static boolean victory;
	public static int deathTimer;
	public static int respawnTimer;
	public static int victoryTimer;
	public static byte[] saveData;
	public static int[] settings;
	public static boolean settingsChanged;
	public static boolean saveChanged;
	public static int loadingIndex;
	public static int splashTimer;
	public static int introStep;
	public static int creditsScroll;
	public static boolean creditsShown;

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
	public static byte[] buffer12359 = new byte[12359];
	public static int outPos;

	/**
	 * Writes big-endian and advances outPos by 4.
	 */
	public static final void appendInt(int value) {
		buffer12359[outPos++] = (byte)(value >>> 24);
		buffer12359[outPos++] = (byte)(value >>> 16);
		buffer12359[outPos++] = (byte)(value >>> 8);
		buffer12359[outPos++] = (byte)(value);
	}

	public static final void appendBytes(byte[] data, int size) {
		for(int i=0; i < size; i++)
			buffer12359[outPos++] = data[i];
	}

	public static final byte[] IHDR_TYPE = "IHDR".getBytes();
	
	public static final byte[] paletteTag = "PLTE".getBytes();
	
	public static final byte[] trnsChunk = "tRNS".getBytes();

	// Appends a PNG chunk (length, type, data from chunkBuffer, CRC) to buffer12359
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
	public static int frameTick;
	public static int tileDataLength;

	public static byte[] altBuffer = new byte[12359];

	// Keeps a copy of the packed tile so that transformed variants can be built from it
	public static final void setTileBuffer(int tilePos, int tileSize) {
		// Packed frame header: bytes 0-1 hold the width and bytes 2-3 the height, both big-endian.
		// Byte 4 selects the palette in shortTable.
		tileOffset = tilePos;
		tileWidth = readUnsignedShort(tilePos);
		frameTick = readUnsignedShort(tilePos + 2);
		// Every transform rewrites buffer12359 in place, so each variant reads its source header
		// and pixels from this copy.
		for(int i=0; i < tileSize; i++)
			altBuffer[i] = buffer12359[i + tilePos];
	}

	/**
	 * param1 mirrors left-right and param2 mirrors top-bottom. Pixels start tileDataLength bytes
	 * after the header.
	 */
	public static final void drawTileFlipped(boolean param1, boolean param2) {
		int stride = 1;
		int offset = 0;
		int rowIndex = tileOffset + tileDataLength;
		int pixelIndex = tileDataLength;
		if(param1) {
			stride = -1;
			rowIndex += tileWidth - 1;
			// offset jumps from where one row ends to where the next starts. With width 4 mirrored
			// left-right only, a row is written at 3,2,1,0 and ends at -1, so +8 lands on 7, the
			// last pixel of the next row. With both flags set, stride -1 runs straight through and
			// offset stays 0.
			if(!param2)
				offset = tileWidth * 2;
		}
		if(param2) {
			rowIndex += tileWidth * (frameTick - 1);
			if(!param1)
				offset = -tileWidth * 2;
		}
		for(int y=0; y < frameTick; y++) {
			for(int x=0; x < tileWidth; x++) {
				buffer12359[rowIndex] = altBuffer[pixelIndex];
				rowIndex += stride;
				pixelIndex += 1;
			}
			rowIndex += offset;
		}
	}

	// Swaps width and height in the header and writes the pixels rotated
	public static final void drawTileRotated(boolean param1, boolean param2) {
		buffer12359[tileOffset] = altBuffer[2];
		buffer12359[tileOffset + 1] = altBuffer[3];
		buffer12359[tileOffset + 2] = altBuffer[0];
		buffer12359[tileOffset + 3] = altBuffer[1];
		// The default is a transpose: source pixel (x, y) lands at x*height + y, which is column y
		// of an image height wide. For width 3 and height 2, a row ends at y + 6, and yStride 1 -
		// 6 moves it to y + 1, the top of the next column.
		int xStride = frameTick;
		int yStride = 1 - tileWidth * frameTick;
		int rowIndex = tileOffset + tileDataLength;
		int pixelIndex = tileDataLength;
		// The flags reverse the destination along one or both axes of the transposed image. Width
		// and height were already swapped above, so encodePng reads the new size.
		if(param1 && param2) {
			xStride = -frameTick;
			yStride = frameTick * tileWidth - 1;
			rowIndex += tileWidth * frameTick - 1;
		} else if(param1) {
			yStride = -frameTick * tileWidth - 1;
			rowIndex += frameTick - 1;
		} else if(param2) {
			yStride = frameTick * tileWidth + 1;
			xStride = -frameTick;
			rowIndex += frameTick * (tileWidth - 1);
		}
		for(int y=0; y < frameTick; y++) {
			for(int x=0; x < tileWidth; x++) {
				buffer12359[rowIndex] = altBuffer[pixelIndex];
				rowIndex += xStride;
				pixelIndex += 1;
			}
			rowIndex += yStride;
		}
	}

	public static final void drawTileTransformed(int extraTile) throws Exception {
		// Restores the header bytes from the copy, undoing any width and height swap left by an
		// earlier rotation.
		for(int i=0; i < tileDataLength; i++)
			buffer12359[i + tileOffset] = altBuffer[i];
		switch(extraTile) {
			case 1: 
				drawTileRotated(true,false);
				break;
			case 2: 
				drawTileFlipped(true,true);
				break;
			case 3: 
				drawTileRotated(false,true);
				break;
			case 4: 
				drawTileFlipped(true,false);
				break;
			case 5: 
				drawTileFlipped(false,true);
				break;
			case 6: 
				drawTileRotated(false,false);
				break;
			case 7: 
				drawTileRotated(true,true);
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
		int hi = buffer12359[pos];
		int lo = buffer12359[pos + 1];
		if(hi < 0)
			hi += 256;
		if(lo < 0)
			lo += 256;
		return hi << 8 & 0xFF00 | lo & 0xFF;
	}

	public static boolean initialized = false;
	public static short[][] shortTable;
	
	// Reads the RGB565 palettes from resource "p"
	public static final void loadPalettes() {
		// Loads only once. A failed read leaves initialized false, so the next call retries.
		if(initialized)
			return;
		try {
			openResource("p", 0L);
			// The palette count and each palette length are unsigned bytes, 0-255.
			int count = dataInput.readByte();
			if(count < 0)
				count += 256;
			int startPos = 1;
			shortTable = new short[count][];
			for(int i=0; i < count; i++) {
				int palLength = dataInput.readByte();
				if(palLength < 0)
					palLength += 256;
				shortTable[i] = new short[palLength];
				// Entry 0 is never read from the stream and stays 0. It is the index marked
				// transparent by tRNS in encodePng.
				for(int k=startPos; k < palLength; k++) {
					short short0 = dataInput.readShort();
					shortTable[i][k] = short0;
				}
			}
			initialized = true;
		} catch(Exception exception6) {
		}
	}

	public static int animTimer;
	
	public static final Image createImage(byte[] buffer, int offset, int length) {
		return Image.createImage(buffer, offset, length);
	}

	// Builds a complete PNG file in buffer12359 from the packed tile at pos; returns the position after the pixel data
	public static final int encodePng(int pos) throws Exception {
		outPos = 0;
		byte[] tag = new byte[]{-119,80,78,71,13,10,26,10};
		appendBytes(tag,8);
		int width = readUnsignedShort(pos);
		pos += 2;
		int height = readUnsignedShort(pos);
		pos += 2;
		int transData = buffer12359[pos];
		pos += 1;
		if(transData < 0)
			transData += 256;
		writeIntToChunk(0, width);
		writeIntToChunk(4, height);
		// IHDR: bit depth 8, colour type 3 (indexed), with default compression, filter and
		// interlace.
		chunkBuffer[8] = 8;
		chunkBuffer[9] = 3;
		chunkBuffer[10] = 0;
		chunkBuffer[11] = 0;
		chunkBuffer[12] = 0;
		writeChunk(IHDR_TYPE, 13);
		for(int i=1; i < shortTable[transData].length; i++) {
			short color = shortTable[transData][i];
			// Expands RGB565 to 8 bits per channel by repeating the top bits in the low bits. This
			// maps 31 and 63 to 255 and keeps 0 at 0.
			int r = color >> 11 & 31;
			chunkBuffer[i * 3] = (byte)((r << 3) + (r >> 2));
			int g = color >> 5 & 63;
			chunkBuffer[i * 3 + 1] = (byte)((g << 2) + (g >> 4));
			int b = color & 31;
			chunkBuffer[i * 3 + 2] = (byte)((b << 3) + (b >> 2));
		}
		writeChunk(paletteTag, shortTable[transData].length * 3 + 3);
		// One-byte tRNS. chunkBuffer[0] still holds the top byte of the width from IHDR, which is
		// 0 because the width is at most 65535. Palette index 0 therefore gets alpha 0.
		writeChunk(trnsChunk, 1);
		// This is the packed header length (5 bytes), which the transforms use to find where the
		// pixels start.
		tileDataLength = pos - tileOffset;
		// zlib header 0x78 0xDA. The zlib stream is split across several IDAT chunks, which PNG
		// concatenates.
		chunkBuffer[0] = (byte)120;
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
			int n;
			// Caps n at 4087 so the 5 block-header bytes plus data fit the 4096-byte chunkBuffer.
			for(n = remaining; n > 4087; n = 4087) {
			}
			remaining -= n;
			for(int k=0; k < n; k++) {
				int pix = 0;
				// The first byte of every scanline is the filter byte, not a pixel.
				if(idatOffset % (width + 1) != 0) {
					pix = buffer12359[pos];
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
				chunkBuffer[0] = (byte)1;
			} else {
				chunkBuffer[0] = (byte)0;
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
		animTimer = outPos;
		// Points past the pixel data, where decodeFrame reads the variant count.
		return pos;
	}

	// Finds the image slot of a frame; a non-zero width selects the variant made with that transform
	public static final int frameIndex(int frameIdx, int width) {
		// imageSizes[base + i] holds the transform code of variant i, whose image sits at
		// images[base + i + 1]. The value 15 ends the list. A matching code returns that variant's
		// image slot, and an unknown code stops at the 15 marker.
		int index = flags[71 + frameIdx];
		if(width != 0) {
			int width2;
			do {
				if((width2 = imageSizes[index]) == 15) {
					return index;
				}
				index++;
			} while(width2 != width);
		}
		return index;
	}
	
	public static final int frameHeight(int frame) {
		int index = frameIndex(frame, 0);
		int height = images[index].getHeight();
		return height;
	}

	public static final int frameWidth(int frame) {
		int index = frameIndex(frame, 0);
		int width = images[index].getWidth();
		return width;
	}

	public static final void loadFrames(int spriteId) {
		short count = flags[43 + spriteId];
		int imgIndex = flags[57 + spriteId];
		loadPalettes();
		int index = frameIndex(imgIndex, 0);
		// Frames are decoded only when the first frame's base slot is empty. The resource holds
		// count frames in sequence.
		if(images[index] == null)
			try {
				openResource(new StringBuffer().append("g").append(spriteId).toString(), 0L);
				for(int i=0; i < count; i++) {
					tick(2,imgIndex);
					decodeFrame(imgIndex);
					imgIndex++;
				}
				closeStream();
			} catch(Exception exception5) {
			}
	}

	public static final void decodeFrame(int frame) {
		try {
			int size = frameOffsets[5 + frame];
			// Reads the packed frame into the tail of buffer12359, keeping the front free for the
			// PNG built from it.
			int position = 12359 - size - 1;
			readFully(position,size, buffer12359);
			setTileBuffer(position,size);
			int framePos = encodePng(position);
			images[flags[71 + frame]] = createImage(buffer12359,0,animTimer);
			int extraTiles;
			// The low 4 bits give the variant count, followed by one transform-code byte per
			// variant.
			if((extraTiles = buffer12359[framePos] & 15) > 0) {
				framePos += 1;
				
				int[] tileSizes = new int[extraTiles];
				for(int i=0; i < extraTiles; i++) {
					tileSizes[i] = buffer12359[framePos];
					framePos += 1;
				}
				for(int i=0; i < extraTiles; i++) {
					drawTileTransformed(tileSizes[i]);
					images[flags[71 + frame] + i + 1] = createImage(buffer12359,0,animTimer);
					imageSizes[flags[71 + frame] + i] = tileSizes[i];
				}
				// 15 terminates the code list that frameIndex scans.
				imageSizes[flags[71 + frame] + extraTiles] = 15;
			}
		} catch(Exception exception5) {
		}
	}
	
	public static int[] imageSizes = new int[79];

	public static final void drawFrame(int spriteIntedx, int x, int y, int flipFlags, int subTile) {
		int centerx = frameWidth(spriteIntedx);
		int centery = frameHeight(spriteIntedx);
		int px = x - scaleByFlagOne(flipFlags,centerx);
		int py = y - scaleByFlagTwo(flipFlags,centery);
		int index = frameIndex(spriteIntedx, subTile);
		// Anchor 0 means top-left in MIDP.
		graphics.drawImage(images[index], px, py, 0);
	}

	public static final void unloadFrames(int spriteId) {
		short imgIndexStart = flags[57 + spriteId];
		int imgIndexEnd = imgIndexStart + flags[43 + spriteId] - 1;
		short index = flags[71 + imgIndexStart];
		short indexEnd = flags[71 + imgIndexEnd];
		for(int i = index; i <= indexEnd; i++)
			images[i] = null;
	}

	public static DataInputStream dataInput;
	
	public static short[] flags;
	public static byte[] options;
	public static byte[] headerData;
	public static int[] frameOffsets;

	public static final void loadSound(int index) {
		if(!drawing) {
			initSound();
		}
		// Covers groups 0 and 1. If any read fails, the group stays marked unloaded so a later
		// call retries it.
		if(!flagArray[index]) {
			short start = flags[148 + index];
			short count = flags[146 + index];
			int pos = frameOffsets[80 + start];
			try {
				openResource("s", (long)pos);
				for(int i = start; i < start + count; i++) {
					byte soundType = headerData[i];
					int soundSize = frameOffsets[134 + i];
					// Type 1 is MIDI and type 11 a tone sequence. Other types are skipped to keep
					// the stream aligned with the next entry.
					if(soundType == 1) {
						short idx = flags[150 + i];
						if(players[idx] == null) {
							byte[] buff = new byte[soundSize];
							readFully(0,soundSize, buff);
							players[idx] = Manager.createPlayer(new ByteArrayInputStream(buff,0,soundSize), "audio/midi");
							players[idx].prefetch();
							players[idx].addPlayerListener(playerListener);
						}
					} else if(soundType == 11) {
						short idx = flags[150 + i];
						if(players[idx] == null) {
							byte[] buff = new byte[soundSize];
							readFully(0,soundSize, buff);
							players[idx] = Manager.createPlayer("device://tone");
							players[idx].realize();
							toneControls[idx] = (ToneControl)players[idx].getControl("ToneControl");
							toneControls[idx].setSequence(buff);
						}
					} else
						skipFully((long)soundSize);
				}
				flagArray[index] = true;
			} catch(Exception exception10) {
			}
		}
	}
	
	public static final void initSound() {
		flagArray = new boolean[2];
		playerListener = 	new PlayerListener() {
			public final void playerUpdate(Player player, String event, Object eventData) {
				
			}
		};
		players = new Player[26];
		for(int i=0; i < 2; i++) {
			flagArray[i] = false;
		}
		// Marks sound as set up, so initSound runs only before the first load.
		drawing = true;
	}
	
	public static boolean[] flagArray;
	public static Player[] players;
	public static ToneControl[] toneControls;
	public static PlayerListener playerListener;
	public static boolean drawing = false;

	public static final void releaseSound(int index) {
		if(!drawing)
			return;
		stopSound(index);
		if(flagArray[index]) {
			short start = flags[148 + index];
			short count = flags[146 + index];
			for(int i = start; i < start + count; i++) {
				tick(3,i);
				byte type = headerData[i];
				if(type == 1) {
					short idx = flags[150 + i];
					if(players[idx] != null) {
						players[idx].close();
						players[idx] = null;
					}
				}
			}
			flagArray[index] = false;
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
		} catch(Exception exception5) {
		}
	}

	public static final void startPlayer(int idx, int unused) {
		try {
			players[idx].start();
		} catch(Exception exception3) {
		}
	}

	public static int soundStartTick = 0;
	public static int soundPriority = 0;
	public static int cursor = 0;

	// Starts a sound unless a higher-priority one is still playing
	public static final void playSoundEffect(int index, int priority, int loop) {
		byte sound_type = headerData[index];
		// options[0] of 0 turns sound effects off. Type 0 entries have nothing to play.
		if(options[0] == 0 || sound_type == 0)
			return;
		// A new sound replaces the current one if its priority is at least as high, or if the
		// current sound's length (cursor) has elapsed. Example: a sound started at 1000 with
		// length 500 and priority 3 drops a priority 1 request at 1400 but lets it play at 1500.
		if(priority >= soundPriority || currentTime >= soundStartTick + cursor) {
			stopAllSounds();
			soundStartTick = currentTime;
			soundPriority = priority;
			cursor = frameOffsets[107 + index];
			if(sound_type == 1) {
				short idx = flags[150 + index];
				playSound(idx,loop);
			}
			if(sound_type == 11) {
				short id = flags[150 + index];
				startPlayer(id,loop);
			}
		}
	}

	public static final void stopPlayer(int index) {
		short idx = flags[150 + index];
		byte type = headerData[index];
		if(type == 1) {
			// Clears the priority tracking so any sound may start next.
			soundStartTick = 0;
			soundPriority = 0;
			cursor = 0;
			try {
				players[idx].stop();
			} catch(Exception exception8) {
			}
		}
		if(type == 11) {
			soundStartTick = 0;
			soundPriority = 0;
			cursor = 0;
			try {
				players[idx].stop();
			} catch(Exception exception7) {
			}
		}
	}

	public static final void stopSound(int index) {
		if(flagArray[index]) {
			short start = flags[148 + index];
			short count = flags[146 + index];
			for(int i = start; i < start + count; i++)
				stopPlayer(i);
		}
	}

	public static final void stopAllSounds() {
		if(drawing) {
			// Covers both sound groups.
			for(int i=0; i < 2; i++) {
				stopSound(i);
			}
		}
	}
}

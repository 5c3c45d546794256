import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
  implements Runnable  {

  public static final byte[] IHDR_TYPE	= "IHDR".getBytes();
  public static final byte[] trnsChunk	= "tRNS".getBytes();
  public static final byte[] IEND_CHUNK	= "IEND".getBytes();
  public static final byte[] IDAT_CHUNK	= "IDAT".getBytes();

  public static short[][] tileMap;
  public static boolean initialized = false;
  public static byte[]	chunkBuffer   = new byte[4096];
  public static Font smallFont	      = Font.getFont(Font.FACE_SYSTEM,
    Font.STYLE_PLAIN,Font.SIZE_SMALL);

  public static Font boldFont        = Font.getFont(Font.FACE_PROPORTIONAL,
    Font.STYLE_BOLD,Font.SIZE_LARGE);
  public static int  fillColor;
  public static int lastKey           = -1;

  public static Graphics  backBuffer = null;
  public static int       clipX       = 0;
  public static boolean  fireHeld;
  public static String[]   messages   = new String[106];

  public static int[]      scoreList   = new int[20];
  public static boolean[]  flagList    = new boolean[20];

  public static boolean pendingReset = false;

   public static Graphics rg;
  public static boolean audioPlaying;
   public static ByteArrayOutputStream messageBuffer;
   public static DataOutputStream dataOut;
   public static ByteArrayInputStream loadBuffer;
   public static DataInputStream dataIn;
   public static boolean mapReady;
   public static int itemCount;
	public static int messageIndex;
   public static int deathCount;
   public static String[] playerNames;
	public static int gridWidth;
	public static int elapsedFrames;
   public static String pendingText;
   public static int lastScreen;
	public static String[] menuTitles = new String[20];
   public static String currentMusic;
	public static int[] queuedDurations;
	public static int[] queuedTypes;
	public static int dashTimer;
	public static int queueDelay;
	public static boolean resetNeeded;
   public static boolean blinkOn;
	public static int hudAlpha;
	public static int marginX;
	public static int messageTimer;

  public static int score;
  public static int multiplier;
   public static int highScore;
  public static int mapViewWidth;
  public static short[] pointTable;
  public static short[] edgeData;
  public static int[]  platformX;
  public static int    platformY;
  public static short[] carLane;
  public static int[]  animTimes;
  public static int[]  animFrames;
  public static int[]  timers;
   public static byte[]  itemFlags;
   public static int[] patternTable;
  public static byte[] byteTable;
  public static short[] bridgeIndexes;
  public static byte[] byteLookup;
  public static short[] entityData;
  public static int[] chestStates;

   public static boolean dead;
  public static int maxPages;
  public static int pageIndex;
   public static int inputState;
  public static int[] counters;
   public static int mode;
   public static boolean doubleJump;
   public static int extraCount;
   public static int nowTime;
   public static int gameMode;

  public static final void loadSave(boolean isNew) {
    // Any read failure is swallowed. Fields read before it keep their loaded values, and later
    // ones stay as the reset calls left them.
    try  {
	  resetState2();
	  selectStage(0);
	  resetElapsed();
	  // Fields are read in exactly the order saveState writes them: one flag byte, 14 item bytes
	  // (36-40, 83-87, 88-91), then three ints, 27 bytes in all.
	  if (!isNew) {
	   multiplier = 0;

	   int i;
	   doubleJump = false;
	   if (dataIn.readByte() == 1) doubleJump = true;
	   for (i = 0; i < 5; i++) {
	    itemFlags[i + 36] 		 	= dataIn.readByte();
	    itemFlags[i + 83]		 	= dataIn.readByte();
	    if (i < 4) itemFlags[i + 88] 	= dataIn.readByte();
	   }
	   highScore 				= dataIn.readInt();
	   counters[1] 				= dataIn.readInt();
	   counters[2] 				= dataIn.readInt();

	   // Passes the tens and units digits of counters[1], offset by 14 and 24. For example,
	   // counters[1] = 37 gives 17 and 31.
	   dequeueAndMarkReady(14 + counters[1] / 10);
	   dequeueAndMarkReady(24 + counters[1] % 10);
	   if (doubleJump) {
	    for (i = 0; i < 5; i++) {
	     dequeueAndMarkReady(128 + i);
	    }
	   }
	  } else {
          score = 0;
	   highScore = 10000;
	   multiplier = 0;
	   initGame();
    }

	 counters[0] = 0;
	 counters[4] = 0;
	 counters[3] = 0;
	 counters[5] = 0;
	} catch (Exception e) {
    }
  }

  public static final void saveState() {
    try {
     // Items 70 and 71 alternate every 16 ticks of nowTime: ticks 0-15 set 70, and ticks 16-31 set
     // 71.
     if ((nowTime / 16) % 2 == 0) {
	   itemFlags[71] = 0;
	   itemFlags[70] = 1;
	  } else {
	   itemFlags[70] = 0;
	   itemFlags[71] = 1;
	  }


	  // The flag byte is 1 only when item 132 is set and doubleJump is still off. loadSave turns
	  // doubleJump on from it.
	  if (itemFlags[132] == 1 && !doubleJump) {
	   dataOut.writeByte(1);
	  } else {
	   dataOut.writeByte(0);
	  }
     for (int i = 0; i < 5; i++) {
      dataOut.writeByte(itemFlags[i + 36]);
      dataOut.writeByte(itemFlags[i + 83]);
      if (i < 4) dataOut.writeByte(itemFlags[i + 88]);
     }
	  dataOut.writeInt(highScore);
	  dataOut.writeInt(counters[1]);
	  dataOut.writeInt(counters[2]);
	} catch (Exception e) {
	 }
  }

  public static final void showEndMessage() {
   String suffix = "";
   if (extraCount > 0) suffix = "\n" + messages[72];
	stopAllSounds();
   if (mode <= 1 && extraCount <= 0) {
    if (pageIndex >= maxPages - 1) {
     playSoundEffect(5, 200, 1);
    } else {
     playSoundEffect(4, 200, 1);
    }
    showMessageTimed(messages[68] + '\n' + playerNames[pageIndex] + '\n' +
	    replacePlaceholder(messages[71], score + "", 1) + suffix,0);

   } else {
    playSoundEffect(4, 200, 1);
    showMessageTimed(messages[69] + '\n' + playerNames[pageIndex] + '\n' +
	    replacePlaceholder(messages[70], score + "", 1) + suffix,0);
   }
	}

	public static final boolean updateProgress() {
	 int baseX;
	 int width;
	 // A value of -1 marks no start time, so the first call starts the 1500-tick timer.
	 if (lastScreen == -1) lastScreen = nowTime;
	 int elapsed = nowTime - lastScreen;
	 baseX = 0;
	 // The fill grows 180 pixels over 1500 ticks, less the header height, and is capped at 180. At
	 // elapsed 750 it is 90 minus the header.
	 width = 180 * elapsed / 1500;
	 width -= (fontHeight(8192) + 4);
	 int secPos=0, minPos=0, msPos=0;
	 if (width > 180) width = 180;
	 if (lastScreen != -1) {
	  // Three speeds: secPos reaches the 176 cap at elapsed 528, minPos at 1056, and msPos at
	  // 2112.
	  secPos    = elapsed / 3;
	  minPos    = elapsed / 6;
	  msPos     = elapsed / 12;
	 }
	 if (minPos > 176) minPos = 176;
	 if (secPos > 176) secPos = 176;
	 if (msPos > 176) msPos = 176;
	 if (inputState == 5) {
	  showMessageTimed(messages[68],0);
   } else if (inputState == 6) {
    showMessageTimed(messages[56],0);
   }

   updateMessages(1);
   drawMessageBar(false);

   setClipRect(0, fontHeight(8192) + 4,
	  176, 180 - (fontHeight(8192) + 4));
	 rg.setColor(0xe6ae30);
	 rg.fillRect(0, fontHeight(8192)+4, 176, width);

   rg.setColor(0x0);
	 rg.fillRect(176-secPos, 4+fontHeight(8192)+1,176,1);
   rg.setColor(0xfcf206);
   rg.fillRect(176-secPos, 4+fontHeight(8192),176,1);

   // This is drawn only once minPos is capped, when msPos is at least 88. The white line therefore
   // starts at x = -11 and moves 2.5 pixels per msPos step.
   if (minPos >= 176) {
	  rg.setColor(0xffffff);
	  rg.fillRect((((msPos - 88) * 10) / 4) - 11, fontHeight(8192) + 4,
	   ((msPos-88)*10/4)+11, 1);
	 }
   // Returns true once more than 1500 ticks have passed since the first call.
   if (lastScreen + 1500 < nowTime) return true;
   return false;
	}

  public static final boolean clearBottomBar() {
	 rg.setColor(0xe6ae30);
	 // The height reduces to fontHeight(1024) + 2, the strip at the bottom.
	 rg.fillRect(0, 180 - (2 + fontHeight(1024)),
		176, 180 - (180 - (fontHeight(1024)+2)));
	 return true;

   }

  public static final void highlightRow(int y1, int y2, int n) {
    if (fireHeld) {
	   int color;
	   // The previous colour is restored so callers keep theirs.
	   color = rg.getColor();
	   rg.setColor(11141120);
	   rg.fillRect(0,y2,176,n*2);
	   rg.setColor(color);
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

  public static final long crossProduct(long coeff1,
   long minA, long coeff2, long minB) {
	 // 2D cross product of (coeff1, minA) and (coeff2, minB). The shift drops 8 fraction bits from
	 // the product.
	 return ((coeff1) * (minB)
		- (minA) * (coeff2)) >> 8;
	}

  // Intersection of the line v0-v1 with the line v2-v3, computed around their common centre.
  public static final boolean bilinearInterpolate(int[] pt,
    int v0x, int v0y, int v1x, int v1y, int v2x,
     int v2y, int v3x, int v3y) {
		// A line with equal end points has no direction, so false is returned and pt is left
		// untouched.
		if ((v0x == v1x && v0y == v1y) || (v2x == v3x && v2y == v3y))
			return false;
		long displtTriA, displtTriB, divisor;
		int  cx, cy;
		// Coordinates are taken relative to the average of the four points and added back at the
		// end, which keeps the intermediate products small.
		cx = (v0x + v1x + v2x + v3x) >> 2;
		cy = (v0y + v1y + v2y + v3y) >> 2;

		int  aX = v0x - cx, aY = v0y - cy,
			bX = v1x - cx, bY = v1y - cy,
			cX = v2x - cx, cY = v2y - cy,
			dX = v3x - cx, dY = v3y - cy;

		displtTriA = crossProduct(aX, aY,
									bX, bY);
		displtTriB = crossProduct(cX, cY,
									dX, dY);
		divisor = crossProduct((aX - bX), (aY - bY),
						 (cX - dX), (cY - dY));
		// Parallel or collinear lines give a zero divisor and have no single intersection.
		if (divisor == 0)
        	return false;
		// The extra << 8 undoes the >> 8 inside crossProduct, which puts the ratio back in input
		// units.
		pt[0] = (int) ((crossProduct(displtTriA, (aX - bX),
									displtTriB, (cX - dX)) << 8) / divisor);
        pt[1] = (int) ((crossProduct(displtTriA, (aY - bY),
									displtTriB, (cY - dY)) << 8) / divisor);
        pt[0] += cx;
		pt[1] += cy;
 		return true;
	}

  public static final void resetLayout() {
	queuedDurations = new int[20];
	queuedTypes = new int[20];
   dashTimer = 0;
   resetNeeded = false;
   blinkOn = true;
   messageTimer = 100;
	queueDelay = 0;
	hudAlpha = 176;
   marginX = 0;
   // Narrow maps are centred. For example, mapViewWidth 160 gives hudAlpha 160 and marginX 16 / 2
   // + 1 = 9.
   if (hudAlpha > mapViewWidth) {
    hudAlpha = mapViewWidth;
    marginX = (176 - hudAlpha) / 2;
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

  public static final int showMessageWith(String string, int opacity, int width,
							  int alignTop) {
	 return wrapText(string, opacity,  width, alignTop, 0);
	}

  // Splits the text at newlines and, where too wide, at spaces, and queues each line.
  public static final int wrapText(String string, int opacity, int width,
									int alignTop, int recursed) {
			int newline;
			int space;
		 int result = 0;
			// Only the outermost call clears the queue (unless alignTop is set) and restarts the
			// blink timer. Recursive pieces append to the queue.
			if (recursed == 0) {
			 if (alignTop == 0)
				clearMessages();
			 messageTimer = 100;
		  }
			if ((newline = string.indexOf('\n')) >= 0) {
			 wrapText(string.substring(0,newline), opacity,  width,
					alignTop, 1);
			 result = wrapText(string.substring(newline + 1), opacity,
					width, alignTop, 1);
			}
			else if (textWidth(8192, string) > hudAlpha - 4) {
			 // Walks back through spaces until the head fits within hudAlpha - 4 pixels. The head
			 // is queued and the tail is wrapped again.
			 space = string.lastIndexOf(' ');
			 while (space != -1 && textWidth(8192,
				  string.substring(0, space)) > hudAlpha - 4) {
			  space = string.lastIndexOf(' ', space - 1);
			 }
			 if (space > 0) {
			  wrapText(string.substring(0, space), opacity,  width,
					alignTop, 1);
			  result = wrapText(string.substring(space + 1), opacity,
					width, alignTop, 1);
			 }
			} else if (dashTimer < 20) {
				// opacity is queued as the line's display time and width as its type. The queue
				// holds at most 20 lines, and further lines are dropped.
				queueDelay += opacity;
			  result = queueDelay;
			  // The first line into an empty queue zeroes the running delay, so later results
			  // count from it.
			  if (dashTimer == 0) {
			   queuedDurations[dashTimer] = opacity;
			   queuedTypes[dashTimer++] = width;
				menuTitles[dashTimer - 1] = string;
				queueDelay = 0;
				resetNeeded = true;
			  } else {
			   queuedDurations[dashTimer] = opacity;
			   queuedTypes[dashTimer++] = width;
				menuTitles[dashTimer - 1] = string;
			 }
			}
		  return result;
		}

  public static final void updateMessages(int time) {
	 int i;
	 if (dashTimer > 0) {
       // The head line's time is counted down by time. Once it drops below zero, the remaining
       // lines shift forward one slot.
       if ((queuedDurations[0] -= time) < 0) {
	      for (i = 0; i < dashTimer - 1; i++) {
	       menuTitles[i] = menuTitles[i + 1];
		    queuedTypes[i] = queuedTypes[i + 1];
		    queuedDurations[i] = queuedDurations[i + 1];
	      }
       if (queuedTypes[dashTimer] != -1)
		    blinkOn = !blinkOn;
	      resetNeeded = true;
		   dashTimer--;
		   return ;
	     }
	   }
	  // With an empty queue, states 1 and 4 requeue their standing text.
	  if (dashTimer == 0) {
	   if (inputState == 1) {
		  if (mode > 1)
			 currentMusic = replacePlaceholder(messages[97],
				  mode + "", 1);
		  else currentMusic = messages[98];
		  showMessageTimed(playerNames[pageIndex] + '\n' +
			 currentMusic + '\n' +
			 replacePlaceholder(messages[70],
			 score + "", 1) + '\n' + messages[99], -1);
		  resetNeeded = true;
		} else if (inputState == 4) {
	   showMessage(messages[101]);
		 resetNeeded = true;
	  }
	   return ;
	 }
    // Lines of type -1 never blink. Other types flip blinkOn every 100 units of time.
    if (queuedTypes[0] != -1) {
     resetNeeded = true;
	  if ((messageTimer -= time) <= 0) {
	   blinkOn = !blinkOn;
	   messageTimer = 100;
	  }
	 }
	}
  public static final void clearMessages() {
	 for (int i = 0; i < dashTimer - 1; i++) {
	  menuTitles[i] = "";
	  queuedDurations[i] = 0;
	  queuedTypes[i] = -1;
	 }
    dashTimer = 0;
	 resetNeeded=true;
	}

	public static final boolean isQueueEmpty() {
	 if (dashTimer > 0) return false;
	 return true;
	}


  public static final void drawMessageBar(boolean routine) {
			int type = -1;
			int i;
			String title;
		// While dead, the death text replaces queued lines, except in states 3 to 6.
		if (dead && (inputState != 3)
			&& inputState != 5 && inputState != 6
			&& inputState != 4) {
			 title = messages[94];
		} else {
		 if (dashTimer > 0) {
		  title = menuTitles[0];
			type = queuedTypes[0];
		 } else if (inputState == 1 || inputState == 4)
		  title = "";
		 else
		  title = score+"";
		}

    setClipRect(0, 0, 176, fontHeight(8192) + 4);
    if (routine) {
		 if (type == -1 || type == 1 || type == 3) rg.setColor(0x0);
		 else if (type == 0) rg.setColor(0xff9900);
		 else if (type == 2) rg.setColor(0xff9900);
		 else rg.setColor(0xff9900);
    } else
		 rg.setColor(0x0);
    rg.fillRect(0,0,176, fontHeight(8192) + 4);

     if (routine) {
      if (type == -1 || type == 1 || type == 3) rg.setColor(0x3d1300);
      else if (type == 0) rg.setColor(0xff9900);
      else if (type == 2) fillColor = 0x6d3900;
      else rg.setColor(0xff9900);
      } else
			rg.setColor(0x3d1300);
     for (i = 0; i < (4+fontHeight(8192))/2; i++) {
      rg.drawLine(0,1+i*2, 176, 1+i*2);
     }
		 if (routine) {
		  if (type == -1 || type == 3) fillColor = 0x6d3900;
      else fillColor = 0xff9900;
      } else
		  fillColor = 0x6d3900;
		// The title is drawn twice at the same spot, first with 9216 and then with 8192 on top,
		// each in its own colour.
		drawText(9216,
			title, 88, 2, Graphics.TOP | Graphics.HCENTER);
   	 if (routine) {
		  if (type == -1) rg.setColor(0xff9900);
		  else if (type == 0 || type == 3) rg.setColor(0x6d3900);
		  else if (type == 1) rg.setColor(0x0);
		  else if (type == 2) rg.setColor(0x6d3900);
		  else rg.setColor(0x6d3900);
		 } else
		  rg.setColor(0xff9900);
		 drawText(8192,
			title, 88, 2, Graphics.TOP | Graphics.HCENTER);
		  // Blacks out the side margins that resetLayout leaves when the map is narrower than 176.
		  if (inputState != 5 && inputState != 6
				&& marginX > 0) {
		   rg.setColor(0);
       rg.fillRect(0, 0, marginX, fontHeight(8192)+4);
			  rg.fillRect(marginX + hudAlpha, 0,176-marginX-mapViewWidth,
				  fontHeight(8192) + 4);
		  }

	   // Marks the bar as drawn. Queue changes set resetNeeded again.
	   resetNeeded = false;
	}

  public static final void addElapsed(int i) {
   multiplier += i;
  }

  public static final void addMoves(int i) {
  score += i;
  // The score pops up only when no other line is queued.
  if (dashTimer < 1)
   showMessage(score + "");
  }
  public static final void addHighScore(int i) {
	 highScore += i;
  }
   public static final int scoreForLevel(int level, int players) {
   return (5000000 - 500000 * players);
  }
   public static final String getPlayerName(int level, int position) {
   return "Mr.G";
  }
   public static final int getDefaultIndex(int level, int index) {
   return -1;
    }
  public static final void loadTables() {
          byteTable = readBytesChunk(0,158,13,null);
          bridgeIndexes = readShortChunk(0,171,4,null);
          byteLookup = readBytesChunk(0,0,6,null);
          entityData = readShortChunk(0,247,1334,null);
          chestStates = readIntChunk(0,6,152,null);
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
     // a carLane value, an edge count n, and runs of (run length, start point, then flags and end
     // point per edge).
     pointTable = new short[(data[off++]) << 1];
  for (int i = 0; i < pointTable.length; i++)
	  pointTable[i] = data[off++];
  platformY = data[off++];
	 // Fixed room for 515 edges of 5 shorts each.
	 edgeData = new short[2575];
  platformX = new int[platformY << 1];
  carLane = new short[platformY];
  animTimes = new int[platformY << 2];
	 animFrames = new int[platformY << 1];
	 timers = new int[133 << 1];
	 for (int i = (platformY << 1) - 1; i >= 0; i--)
      animFrames[i] = 0;
	 for (int i = 0; i < platformY; i++) {
      carLane[i] = data[off++];
      n  = data[off++];
      // platformX holds each polygon's first edge offset, and at i + platformY its edge count.
      platformX[i] = edgeIdx;
      platformX[i + platformY] = n;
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

	 x = pointTable[edgeData[platformX[i] + m * 5 + 1] << 1];
	    // Points are scaled by 16 and shifted by the polygon's animFrames offset, which is zero at
	    // load.
	    x=(x<<4)+animFrames[i*2];
    y = pointTable[(edgeData[platformX[i] + m * 5 + 1] << 1) + 1];
	 y=(y<<4)+animFrames[i*2+1];
	    y-=(pointTable[(edgeData[platformX[i] + 5 * m] << 1) + 1] << 4) + animFrames[i * 2 + 1];
	 // y is negated so that the stored pair (-dy, dx) is perpendicular to the edge, at a length of
	 // 16384.
	 y = -y;
	    x-=(pointTable[edgeData[platformX[i] + 5 * m] << 1] << 4) + animFrames[i * 2 + 0];
	    long c = x * x + y * y;
	    // isqrt(c >> 8) is about sqrt(c). For example, a 10-unit edge along x gives x = 160, len =
	    // 159 and a normal component of 16487.
	    len = isqrt((int) (c >> 8));
	    // Zero-length edges get a zero normal instead of dividing by zero.
	    if (len == 0) edgeData[(platformX[i] + m * 5) + 2 + 0] =
			  edgeData[(platformX[i] + m * 5) + 2 + 1] = 0;
	 else {
		 edgeData[(platformX[i] + m * 5) + 2 + 0] = (short) ((y << 14) / len);
		 edgeData[(platformX[i] + m * 5) + 2 + 1] = (short) ((x << 14) / len);
	 }
	 m++;
		}
       }
       if (n > 0) {
         // animTimes holds minX, minY, maxX, maxY per polygon, taken over both ends of every edge,
         // in the same scaled units.
         int base=i<<2;
        for (k=0;k<n;k++) {
	 x = pointTable[edgeData[(platformX[i]+k*5)]<<1];
	 y = pointTable[(edgeData[(platformX[i]+k*5)]<<1)+1];
	 x=(x<<4)+animFrames[i*2];
	 y=(y<<4)+animFrames[i*2+1];
         // The first edge seeds the bounding box.
         if (k == 0) animTimes[base+0] = animTimes[base+0+2] = x;
	 if (k == 0) animTimes[base+1] = animTimes[3+base] = y;

	if (x < animTimes[base + 0]) animTimes[base + 0] = x;
	  if (x > animTimes[base + 0 + 2]) animTimes[base + 0 + 2] = x;
	 if (y < animTimes[1 + base]) animTimes[1 + base] = y;
	 if (y > animTimes[3 + base]) animTimes[base + 3] = y;
         x = pointTable[(edgeData[(platformX[i]+k*5)+1]<<1)];
         y = pointTable[(edgeData[(platformX[i]+k*5)+1]<<1)+1];
	 x=(x<<4)+animFrames[i*2];
	 y=(y<<4)+animFrames[i*2+1];

	if (x < animTimes[base + 0]) animTimes[base + 0] = x;
	  if (x > animTimes[base + 0 + 2]) animTimes[base + 0 + 2] = x;
	if (y < animTimes[1 + base]) animTimes[1 + base] = y;
	 if (y > animTimes[base + 3]) animTimes[base + 3] = y;
         }
        }
       edgeIdx += n * 5;
       }

	 buildGridIndex();

       }

}

import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable {
  public static int[] intTable;
  public static int auxCount;
  public static final byte[] trnsChunk = "tRNS".getBytes();
  public static final byte[] IEND_CHUNK = "IEND".getBytes();
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static short[][] tileMap;
  public static boolean initialized = false;
  public static byte[] chunkBuffer = new byte[4096];
  public static int unusedCounter;
  public static PlayerListener playerListener;
  public static boolean optionFlag = false;
  public static int modeIndex = 0;
  public static boolean stateFlag;
  public static byte[] dataBuffer;
  public static String[] messages = new String[106];
  public static int[] slotValues = new int[20];
  public static boolean activeFlag;
  public static GameMidlet menu;
  public static Thread gameThread;
  public static MainCanvas instance;
  public static int frameCount;
  public static int menuIndex;
  public static int offsetX;
  public static int offsetY;
  public static int keyStates;
  public static int lastKey;
  public static int tickTimer;

  // Fields used by buildGridIndex()
  public static int bombCount;
  public static int coinValue;
  public static short[][] collisionMap;

  // Fields used by addCandidate() and sweepCollision()
  public static int[] itemPickups;
  public static int[] candidates;
  public static int candidateCount;
  public static int collisionResult;
  public static int collisionCar;
  public static int collisionSeg;

  // Fields set by initGame2() and resetGame()
  public static boolean followPlayer;
  public static boolean invincible;
  public static int[] counters;
  public static boolean doubleJump;
  public static int[] hudValues;
  public static byte[] saveBuffer2;
  public static byte[] lengthBuffer;
  public static byte[] crcBuffer;
  public static byte[] byteTable;
  public static int gameMode;
  public static int savedProgress;
  public static boolean hasLantern;

  // Fields set by initGame2()
  public static int mapViewWidth;
  public static int mapViewHeight;
  public static int viewRight;
  public static int viewBottom;

  public static int[] particles;
  public static int nowTime;

  // Shared geometry/sprite data (also referenced elsewhere in MainCanvas)
  public static short[] pointTable;
  public static short[] edgeData;
  public static int[] platformX;
  public static int platformY;
  public static int[] platformBounds;
  public static short[] carLane;
  public static boolean[] carActive;
  public static int[] animTimes;
  public static int[] animFrames;
  public static int[] flagBits;
  public static int activeCount;
  public static int[] flagTimers;
  public static byte[] bossFlags;
  public static byte[] carBits;
  public static int[] carIds;
  public static short[] entityData;
  public static int playerCount;

  // Game state (accessed elsewhere in MainCanvas)
  public static int bulletSpeed;
  public static int bombTimer;
  public static int countdown;
  public static boolean finished;
  public static int gameState;
  public static boolean doneFlag;
  public static int currentStage;

  // Buckets each collision segment into every 8192-unit grid cell it touches
  public static final void buildGridIndex() {
    // The grid is 9 columns by 17 rows of 8192-unit cells, 153 in all.
    bombCount = 9;
    coinValue = 9 * 2 - 1;
    collisionMap = new short[bombCount * coinValue][];
    Vector[] temp = new Vector[bombCount * coinValue];
    int minCol;
    int maxCol;
    int minRow;
    int maxRow;
    int i;
    for (int p = 0; p < platformY; p++) {
      for (int g = 0; g < platformX[platformY + p]; g++) {
        // Segment g of platform p is the record edgeData[platformX[p] + 5g ..]: start point index,
        // end point index, normal x, normal y, flags. platformX[platformY + p] is the segment
        // count. Points are pointTable pairs shifted left 4, plus the platform offset in
        // animFrames.
        int x = (pointTable[edgeData[platformX[p] + g * 5] << 1] << 4) + animFrames[2 * p];
        int y = (pointTable[(edgeData[platformX[p] + g * 5] << 1) + 1] << 4) + animFrames[2 * p + 1];
        int x2 = (pointTable[edgeData[platformX[p] + g * 5 + 1] << 1] << 4) + animFrames[2 * p];
        int y2 = (pointTable[(edgeData[platformX[p] + g * 5 + 1] << 1) + 1] << 4) + animFrames[2 * p + 1];

        // Clamping puts points off the grid into edge cells. The swaps below make the ranges run
        // low to high whichever way the segment points.
        minCol = min(bombCount - 1, max(0, x / 8192));
        maxCol = min(bombCount - 1, max(0, x2 / 8192));
        minRow = min(coinValue - 1, max(0, y / 8192));
        maxRow = min(coinValue - 1, max(0, y2 / 8192));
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
            if (segmentInRect((pointTable[edgeData[platformX[p] + g * 5] << 1] << 4) + animFrames[2 * p], (pointTable[(edgeData[platformX[p] + g * 5] << 1) + 1] << 4) + animFrames[2 * p + 1], (pointTable[edgeData[platformX[p] + g * 5 + 1] << 1] << 4) + animFrames[2 * p], (pointTable[(edgeData[platformX[p] + g * 5 + 1] << 1) + 1] << 4) + animFrames[2 * p + 1], m * 8192, r * 8192, (m + 1) * 8192, (r + 1) * 8192)) {
              if (temp[r * bombCount + m] == null) {
                temp[r * bombCount + m] = new Vector(2, 2);
              }
              // Platform goes in the high byte and segment in the low byte, so segment indices
              // must stay below 256.
              temp[r * bombCount + m].addElement(new Short((short) (p << 8 | g)));

            }

          }

        }

      }

    }

    // i2 walks row-major, equal to r*bombCount+m. Empty cells stay null, and sweepCollision skips
    // them.
    int i2 = 0;
    for (int r = 0; r < coinValue; r++) {
      for (int m = 0; m < bombCount; m++) {
        if (temp[i2] != null) {
          collisionMap[i2] = new short[temp[i2].size()];
          for (i = 0; i < collisionMap[i2].length; i++) {
            collisionMap[i2][i] = ((Short) temp[i2].elementAt(i));

          }
        } else {
          collisionMap[i2] = null;
        }
        i2++;
      }
    }
    ;
  }

  public static final void steer(int direction) {
    // magnitude equals angle, since the *256 and >>8 cancel: 768 plus a random part.
    int angle = 256 * 3 + (nextRandomPositive() >> 22);
    int magnitude = angle * 256 >> 8;
    // Only cars with a negative flagTimers entry are pushed. Directions 0/1 lower/raise x velocity
    // and 2/3 raise/lower y velocity.
    for (int i = 0; i < playerCount; i++) {
      if (flagTimers[i] >= 0) {
        continue;
      }
      if (direction == 0) {
        animTimes[i * 6 + 2] -= magnitude;
      } else if (direction == 1) {
        animTimes[i * 6 + 2] += magnitude;
      } else if (direction == 2) {
        animTimes[i * 6 + 3] += magnitude;
      } else if (direction == 3) {
        animTimes[i * 6 + 3] -= magnitude;
      }
    }
    bulletSpeed = direction;
    bombTimer = 16;
    // Each steer adds 40 if countdown has not dropped in between. The second reaches 80 and shows
    // messages[95]. The third passes 80, saves page state, shows messages[94] and sets finished.
    // After that countdown is capped at 80.
    if (countdown < 0) {
      countdown = 40;
    } else {
      countdown += 40;
    }
    if (finished) {
      if (countdown > 256 * 5 / 16) {
        countdown = 256 * 5 / 16;
      }
    } else if (countdown > 80) {
      savePageState();
      showMessageTimed(messages[94], 0);
      countdown = -1;
      finished = true;
    } else if (countdown > 60) {
      showMessageTimed(messages[95], 0);
    }
    ;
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
   * -1 for none, -2 when stopped by handleEvent, and otherwise the hit distance; collisionCar and
   * collisionSeg then name the platform and segment.
   */
  public static final void sweepCollision(int car, int x, int y, int newX, int newY) {
    candidateCount = 0;
    int x1 = 0;
    int y1 = 0;
    int x2 = 0;
    int y2 = 0;
    // The lookup covers the move's bounding box, clamped to the grid.
    int minCol = min(bombCount - 1, max(0, x / 8192));
    int maxCol = min(bombCount - 1, max(0, newX / 8192));
    int minRow = min(coinValue - 1, max(0, y / 8192));
    int maxRow = min(coinValue - 1, max(0, newY / 8192));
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
        int n = r * bombCount + m;
        if (collisionMap[n] == null) {
          continue;
        }
        for (int j = 0; j < collisionMap[n].length; j++) {
          int p = collisionMap[n][j] >> 8;
          int g = collisionMap[n][j] & 255;
          // The grid serves only platforms whose offset is zero; shifted platforms are checked in
          // the next loop. Bit 0 of the flags enables a segment.
          if (animFrames[2 * p] == 0 && animFrames[2 * p + 1] == 0 && carActive[p] && (edgeData[platformX[p] + g * 5 + 4] & 1) == 1) {
            addCandidate(x, y, newX, newY, p, g);
          }
        }
      }
    }
    int j;
    // Here the platform box platformBounds[4p..4p+3], moved by its offset, is tested against the
    // move. Each enabled segment of an overlapping box is tried.
    for (int p = 0; p < platformY; p++) {
      int m = 4 * p;
      int l = 2 * p;
      if (animFrames[l] == 0 && animFrames[l + 1] == 0) {
        continue;
      }
      if (!carActive[p]) {
        continue;
      }
      if ((x >= platformBounds[m] + animFrames[l] || newX >= platformBounds[m] + animFrames[l]) && (x <= platformBounds[m + 2] + animFrames[l] || newX <= platformBounds[m + 2] + animFrames[l])) {
        if ((y >= platformBounds[m + 1] + animFrames[l + 1] || newY >= platformBounds[m + 1] + animFrames[l + 1]) && (y <= platformBounds[m + 3] + animFrames[l + 1] || newY <= platformBounds[m + 3] + animFrames[l + 1])) {
          for (j = 0; j < platformX[platformY + p]; j++) {
            if ((edgeData[platformX[p] + j * 5 + 4] & 1) != 1) {
              continue;
            }
            addCandidate(x, y, newX, newY, p, j);
          }
        }
      }
    }
    // Candidates come nearest first. A segment counts only if its platform's carLane matches the
    // car's lane in animTimes[car*6+4]. handleEvent gets the flags' high byte. Only flag bit 6 or
    // 7 stops the move; other segments are passed through.
    for (i = 0; i < candidateCount; i++) {
      if (carLane[candidates[i * 3 + 1]] != animTimes[car * 6 + 4]) {
        continue;
      }
      if (!handleEvent(car, candidates[i * 3 + 1], edgeData[platformX[candidates[i * 3 + 1]] + candidates[i * 3 + 2] * 5 + 4] >> 8)) {
        collisionResult = -2;
        return;
      }
      if ((edgeData[platformX[candidates[i * 3 + 1]] + candidates[i * 3 + 2] * 5 + 4] & 192) != 0) {
        collisionResult = candidates[i * 3];
        collisionCar = candidates[i * 3 + 1];
        collisionSeg = candidates[i * 3 + 2];
        return;
      }
    }
    collisionResult = -1;
  }

  // Inserts a hit segment into the candidate list, sorted by distance
  public static final void addCandidate(int x1, int y1, int x2, int y2, int p, int g) {
    int x = (pointTable[edgeData[platformX[p] + g * 5] << 1] << 4) + animFrames[2 * p];
    int y = (pointTable[(edgeData[platformX[p] + g * 5] << 1) + 1] << 4) + animFrames[2 * p + 1];
    int newX = (pointTable[edgeData[platformX[p] + g * 5 + 1] << 1] << 4) + animFrames[2 * p];
    int newY = (pointTable[(edgeData[platformX[p] + g * 5 + 1] << 1) + 1] << 4) + animFrames[2 * p + 1];
    if (!segmentsIntersect(x1, y1, x2, y2, x, y, newX, newY)) {
      return;
    }
    if (!bilinearInterpolate(itemPickups, x1, y1, x2, y2, x, y, newX, newY)) {
      return;
    }
    // This is the squared distance from the move start to the hit point, shifted right 8.
    // bilinearInterpolate leaves the hit point in itemPickups[0] and [1].
    int l = (itemPickups[0] - x1) * (itemPickups[0] - x1) + (itemPickups[1] - y1) * (itemPickups[1] - y1) >> 8;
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

  public static final boolean moveCar(int car, int timeStep) {
    int time = 256;
    while (time > 0) {
      // time is the budget left, from 256 (the whole step) down. Displacement is velocity times
      // timeStep times time, shifted right 14. For example, timeStep 4, vx 800 and time 256 give
      // 800*4*256>>14 = 50.
      int newX = timeStep * animTimes[car * 6 + 2] * time >> 14;
      int newY = timeStep * animTimes[car * 6 + 3] * time >> 14;
      int gravity = timeStep * 340 * time >> 14;
      // movement is the displacement length divided by 16: (3200,0) gives isqrt(40000) = 200. Zero
      // means there is nothing to sweep, so only gravity is applied.
      int movement = isqrt(newX * newX + newY * newY >> 8);
      if (movement == 0) {
        animTimes[car * 6 + 3] += gravity;
        return true;
      }
      sweepCollision(car, animTimes[car * 6], animTimes[car * 6 + 1], animTimes[car * 6] + newX, animTimes[car * 6 + 1] + newY);
      // -1 means nothing was hit and the whole move is taken. -2 means handleEvent refused, and
      // the move is dropped with false returned.
      if (collisionResult < 0) {
        if (collisionResult == -1) {
          animTimes[car * 6] += newX;
          animTimes[car * 6 + 1] += newY;

          animTimes[car * 6 + 3] += gravity;
          return true;
        }
        return false;
      }
      short nx = edgeData[platformX[collisionCar] + collisionSeg * 5 + 2];
      short ny = edgeData[platformX[collisionCar] + collisionSeg * 5 + 3];
      // This is the normal part of the velocity. The shifts here and in vx/vy (28 in total) treat
      // the normal as 16384 long. A positive value means moving away, so the car stays put and
      // only gains gravity.
      int speed = nx * animTimes[car * 6 + 2] + ny * animTimes[car * 6 + 3] >> 6;
      if (speed > 0) {
        animTimes[car * 6 + 3] += gravity;

        return true;
      }
      int vx = (speed >> 6) * (nx >> 6) >> 10;
      int vy = (speed >> 6) * (ny >> 6) >> 10;

      // Removes 320/256 of the normal velocity: the inward part is cancelled and a quarter of it
      // is reversed.
      animTimes[car * 6 + 2] -= 320 * vx >> 8;
      animTimes[car * 6 + 3] -= 320 * vy >> 8;
      // Bit 7 of the flags marks a pushing segment, bits 1-6 give its strength, and a random part
      // is added. None of this applies once finished is set.
      if (!finished && (edgeData[platformX[collisionCar] + collisionSeg * 5 + 4] & 128) != 0) {
        int force = (300 * (edgeData[platformX[collisionCar] + collisionSeg * 5 + 4] & 126) >> 2) + (nextRandomPositive() >> 23);
        animTimes[car * 6 + 2] += force * nx >> 14;
        animTimes[car * 6 + 3] += force * ny >> 14;

      }
      // This is a unit direction scaled to 4096, since movement is length/16: (3200,0) gives xlen
      // 4096. Each probe step moves 4096 units and adds 256 to parameter.
      int xlen = newX * 256 / movement;
      int ylen = newY * 256 / movement;

      int parameter = 0;
      int x0 = animTimes[car * 6];
      int y0 = animTimes[car * 6 + 1];
      int xa = (pointTable[edgeData[platformX[collisionCar] + collisionSeg * 5] << 1] << 4) + animFrames[collisionCar * 2];
      int ya = (pointTable[(edgeData[platformX[collisionCar] + collisionSeg * 5] << 1) + 1] << 4) + animFrames[collisionCar * 2 + 1];
      int xb = (pointTable[edgeData[platformX[collisionCar] + collisionSeg * 5 + 1] << 1] << 4) + animFrames[collisionCar * 2];
      int yb = (pointTable[(edgeData[platformX[collisionCar] + collisionSeg * 5 + 1] << 1) + 1] << 4) + animFrames[collisionCar * 2 + 1];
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
      animTimes[car * 6] = x0;
      animTimes[car * 6 + 1] = y0;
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
    int t1 = 0;
    int t2 = 0;
    // This test is one-sided. a's start must lie strictly on the positive side of b and its end on
    // or past the line. A path coming from the back of a segment is not a hit. The probe in
    // moveCar uses the same sign.
    return (t1 = crossProduct(bx1, by1, bx2, by2, ax1, ay1)) > 0 && crossProduct(bx1, by1, bx2, by2, ax2, ay2) <= 0 && (t2 = crossProduct(ax1, ay1, ax2, ay2, bx2, by2)) >= 0 && crossProduct(ax1, ay1, ax2, ay2, bx1, by1) <= 0;

  }

  /**
   * The sign tells which side of the line through the first two points the third lies on; it is
   * zero when collinear.
   */
  public static final int crossProduct(int x1, int y1, int x2, int y2, int x3, int y3) {
    return (x3 - x1) * (y3 - y2) - (x3 - x2) * (y3 - y1);
  }

  public static final void initCar(int car, int x, int y, int vx, int vy, int state, boolean underwater) {
    initCar(car, x, y, vx, vy, state, underwater, -1);
  }

  public static final void initCar(int car, int x, int y, int vx, int vy, int state, boolean underwater, int subtype) {
    initCar(car, x, y, vx, vy, state, underwater, subtype, false);
  }

  public static final void initCar(int car, int x, int y, int vx, int vy, int state, boolean underwater, int subtype, boolean frozen) {
    // animTimes holds 6 ints per car: x, y, vx, vy, and the lane at index 4. The arrays fit 10
    // cars.
    animTimes[car * 6] = x;
    animTimes[car * 6 + 1] = y;
    animTimes[car * 6 + 2] = vx;
    animTimes[car * 6 + 3] = vy;
    flagTimers[car] = state;
    carIds[car] = subtype;
    // Bit 0 marks underwater and bit 1 frozen. The byte is cleared first so a reused slot drops
    // old bits.
    carBits[car] = 0;
    if (underwater) {
      carBits[car] |= 1;
    }
    if (frozen) {
      carBits[car] |= 2;
    }
  }

  public static final void initGame2() {
    mapViewWidth = 11 * 16;
    mapViewHeight = 22 * 16;
    viewRight = mapViewWidth;
    viewBottom = mapViewHeight;
    gameMode = 0;
    savedProgress = -1;
    currentStage = -1;
    bulletSpeed = 0;
    countdown = -1;
    bombTimer = -1;
    finished = false;
    loadFrames(11);
    loadFrames(12);
    loadPolygons(readShortChunk(0, 1581, 4588, (short[]) null));
    loadTables();
    hudValues = new int[8];
    counters = new int[6];
    saveBuffer2 = new byte[71 * 4];
    flagTimers = new int[10];
    carBits = new byte[10];
    carIds = new int[10];
    candidates = new int[96];
    animTimes = new int[60];
    itemPickups = new int[2];
    particles = new int[64];
    for (int i = 2; i < byteTable.length; i++) {
      loadFrames(byteTable[i]);
    }
    ;
    // resetState2 sets 40 entries here, so platformY must be at least 40.
    carActive = new boolean[platformY];
    lengthBuffer = new byte[4];
    bossFlags = new byte[4 * 33 + 1];
    crcBuffer = new byte[4];
    buildSpriteBounds();
    resetLayout();
    initFields();
  }

  public static final void resetState2() {
    for (int i = 0; i < 40; i++) {
      carActive[i] = true;
    }
    for (int i = 0; i < 4 * 33 + 1; i++) {
      bossFlags[i] = (byte) ((entityData[2 + i * 5 + 4] & 1) == 1 ? 1 : 0);
    }
    for (int i = 0; i < 4; i++) {
      updateSpriteState(i);
    }
    for (int i = 0; i < platformY; i++) {
      for (int g = 0; g < platformX[platformY + i]; g++) {
        // Re-enables every segment, since sweepCollision skips any without bit 0.
        edgeData[platformX[i] + g * 5 + 4] |= 1;
      }
    }
    // With all offsets zero, sweepCollision finds every platform through the grid.
    for (int i = 0; i < 4 * 20; i++) {
      animFrames[i] = 0;
    }
    for (int i = 0; i < 266; i++) {
      flagBits[i] = 0;
    }
    activeCount = 0;
    // A negative flagTimers value lets steer push car 0, and playerCount 1 limits steer to it.
    flagTimers[0] = -1;
    playerCount = 1;
    for (int i = 0; i < 4; i++) {
      updateSpriteState(i);
    }
    finished = false;
  }

  public static final void resetGame() {
    nowTime = 0;
    endTransition();
    resetState2();
    followPlayer = false;
    clearMessages();
    invincible = false;
    doubleJump = false;
    loadPageState(!hasLantern);
    saveGame();
    gameState = 1;
    startRound();
    doneFlag = false;
  }

  public static final void requestSuspend() {
    suspendGame();
  }

  public static final void setDone() {
    doneFlag = true;
  }
}

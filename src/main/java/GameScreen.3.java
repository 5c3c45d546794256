import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas implements Runnable {

    public static int[] valueTable;
    public static int stateCounter;
    public static final byte[] trnsChunk = "tRNS".getBytes();
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static short[][] shortTables;
    public static int currentIndex = 0;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static boolean stateFlag;
    public static boolean optionFlag;
    public static DataInputStream dataInput;
    public static boolean[] slotFlags = new boolean[60];
    public static DataInputStream resourceInput;
    public static String currentText;
    public static String[] textLines;
    public static boolean modeFlag;
    public static String[] textBuffer = new String[20];
    public static short[] pointTable;
    public static short[] edgeData;
    public static int[] platformX;
    public static int platformY;
    public static short[] carLane;
    public static boolean[] carActive;
    public static int[] animFrames;
    public static int[] flagBits;
    public static int queueCount;
    public static int[] queueEntries;
    /**
     * Slot state: 0 clear, 1 ready, 2 queued.
     */
    public static byte[] flagBytes;
    public static int[] doorStates;
    public static byte[] crcBuffer;
    /**
     * Sprite state: 0 idle, 1 moved, 2 release blocked by an arrow.
     */
    public static byte[] lengthBuffer;
    public static int[] patternTable;
    public static byte[] byteLookup;
    /**
     * Each sprite has 9 ints from offset 2 + sprite * 9: pivot x and y, first and second platform,
     * two queue slots, the two edge tags, and the turning speed.
     */
    public static int[] chestStates;
    public static int arrowCount;
    /**
     * Each arrow has 6 ints: x, y, velocity x and y, and the lane at index 4.
     */
    public static int[] arrowTimes;
    public static int[] itemPickups;

    // Each of the 4 sprites gets 15 ints in doorStates: bounding box (0..3),
    // five outline points (4..13, the last repeating the first) and a radius (14).
    public static final void buildSpriteBounds() {
        // byteLookup[0] and byteLookup[1] count the sprite indices listed from byteLookup[2] that
        // go into turning group 0 and group 1.
        for (int i = 2; i < 2 + byteLookup[0]; ++i) {
            crcBuffer[byteLookup[i]] = 0;
        }
        for (int i = 2 + byteLookup[0]; i < 2 + byteLookup[0] + byteLookup[1]; ++i) {
            crcBuffer[byteLookup[i]] = 1;
        }
        // pivot coordinates to 8-bit fixed point, centred on the pixel
        for (int sprite = 0; sprite < 4; sprite++) {
            chestStates[2 + sprite * 9] = (chestStates[2 + sprite * 9] << 8) + 128;
            chestStates[2 + sprite * 9 + 1] = (chestStates[2 + sprite * 9 + 1] << 8) + 128;
        }
        // The array is freshly allocated as 4 sprites times 15 ints, so a radius left unassigned
        // stays 0.
        doorStates = new int[60];
        for (int sprite = 0; sprite < 4; sprite++) {
            int first = chestStates[2 + sprite * 9 + 2];
            int second = chestStates[2 + sprite * 9 + 3];
            int firstEdge = 0;
            int secondEdge = 0;
            int firstLongest = 0;
            for (int edge = 0; edge < platformX[platformY + first]; ++edge) {
                if (edgeData[platformX[first] + edge * 5 + 4] >> 8 == chestStates[2 + sprite * 9 + 6]) {
                    // A vertex position is its pointTable entry times 16 plus the platform's
                    // offset in animFrames.
                    int dx = (pointTable[edgeData[platformX[first] + edge * 5 + 1] << 1] << 4) + animFrames[first * 2] - ((pointTable[edgeData[platformX[first] + edge * 5] << 1] << 4) + animFrames[first * 2]);
                    int dy = (pointTable[(edgeData[platformX[first] + edge * 5 + 1] << 1) + 1] << 4) + animFrames[first * 2 + 1] - ((pointTable[(edgeData[platformX[first] + edge * 5] << 1) + 1] << 4) + animFrames[first * 2 + 1]);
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
            for (int edge = 0; edge < platformX[platformY + second]; edge++) {
                if (edgeData[platformX[second] + edge * 5 + 4] >> 8 == chestStates[2 + sprite * 9 + 7]) {
                    int dx = (pointTable[edgeData[platformX[second] + edge * 5 + 1] << 1] << 4) + animFrames[second * 2] - ((pointTable[edgeData[platformX[second] + edge * 5] << 1] << 4) + animFrames[second * 2]);
                    int dy = (pointTable[(edgeData[platformX[second] + edge * 5 + 1] << 1) + 1] << 4) + animFrames[second * 2 + 1] - ((pointTable[(edgeData[platformX[second] + edge * 5] << 1) + 1] << 4) + animFrames[second * 2 + 1]);
                    int lengthSq;
                    if ((lengthSq = (dx * dx + dy * dy >> 8)) >= secondLongest) {
                        secondLongest = lengthSq;
                        secondEdge = edge;
                    }
                }
            }
            // This vector is perpendicular to the gap from the first edge's end to the second
            // edge's start.
            int normalDx = -((pointTable[(edgeData[platformX[second] + secondEdge * 5] << 1) + 1] << 4) + animFrames[second * 2 + 1] - ((pointTable[(edgeData[platformX[first] + firstEdge * 5 + 1] << 1) + 1] << 4) + animFrames[first * 2 + 1]));
            int normalDy = (pointTable[edgeData[platformX[second] + secondEdge * 5] << 1] << 4) + animFrames[second * 2] - ((pointTable[edgeData[platformX[first] + firstEdge * 5 + 1] << 1] << 4) + animFrames[first * 2]);
            int normalLength = isqrt(normalDx * normalDx + normalDy * normalDy >> 8);
            int normalX = (normalDx << 8) / normalLength;
            int normalY = (normalDy << 8) / normalLength;
            int otherDx = -((pointTable[(edgeData[platformX[first] + firstEdge * 5] << 1) + 1] << 4) + animFrames[first * 2 + 1] - ((pointTable[(edgeData[platformX[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + animFrames[second * 2 + 1]));
            int otherDy = (pointTable[edgeData[platformX[first] + firstEdge * 5] << 1] << 4) + animFrames[first * 2] - ((pointTable[edgeData[platformX[second] + secondEdge * 5 + 1] << 1] << 4) + animFrames[second * 2]);
            int otherLength = isqrt(otherDx * otherDx + otherDy * otherDy >> 8);
            int otherNormalX = (otherDx << 8) / otherLength;
            int otherNormalY = (otherDy << 8) / otherLength;
            int firstExtent = 0;
            // The extent starts at 0, so it is never negative. It is the farthest projection of
            // any vertex of either platform, measured from the second edge's start.
            for (int pass = 0; pass < 2; pass++) {
                int platform = pass == 0 ? first : second;
                for (int edge = 0; edge < platformX[platformY + platform]; edge++) {
                    int projection;
                    if ((projection = ((pointTable[edgeData[platformX[platform] + edge * 5] << 1] << 4) + animFrames[platform * 2] - ((pointTable[edgeData[platformX[second] + secondEdge * 5] << 1] << 4) + animFrames[second * 2])) * normalX + ((pointTable[(edgeData[platformX[platform] + edge * 5] << 1) + 1] << 4) + animFrames[platform * 2 + 1] - ((pointTable[(edgeData[platformX[second] + secondEdge * 5] << 1) + 1] << 4) + animFrames[second * 2 + 1])) * normalY >> 8) > firstExtent) {
                        firstExtent = projection;
                    }
                }
            }
            int secondExtent = 0;
            for (int pass = 0; pass < 2; pass++) {
                int platform = pass == 0 ? first : second;
                for (int edge = 0; edge < platformX[platformY + platform]; edge++) {
                    int projection;
                    if ((projection = ((pointTable[edgeData[platformX[platform] + edge * 5] << 1] << 4) + animFrames[platform * 2] - ((pointTable[edgeData[platformX[second] + secondEdge * 5 + 1] << 1] << 4) + animFrames[second * 2])) * otherNormalX + ((pointTable[(edgeData[platformX[platform] + edge * 5] << 1) + 1] << 4) + animFrames[platform * 2 + 1] - ((pointTable[(edgeData[platformX[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + animFrames[second * 2 + 1])) * otherNormalY >> 8) > secondExtent) {
                        secondExtent = projection;
                    }
                }
            }
            // The outer line runs through the gap endpoints, pushed out by firstExtent along the
            // normal. The inner line below uses secondExtent and the other normal.
            int outerStartX = (pointTable[edgeData[platformX[first] + firstEdge * 5 + 1] << 1] << 4) + animFrames[first * 2] + (firstExtent * normalX >> 8);
            int outerStartY = (pointTable[(edgeData[platformX[first] + firstEdge * 5 + 1] << 1) + 1] << 4) + animFrames[first * 2 + 1] + (firstExtent * normalY >> 8);
            int outerEndX = (pointTable[edgeData[platformX[second] + secondEdge * 5] << 1] << 4) + animFrames[second * 2] + (firstExtent * normalX >> 8);
            int outerEndY = (pointTable[(edgeData[platformX[second] + secondEdge * 5] << 1) + 1] << 4) + animFrames[second * 2 + 1] + (firstExtent * normalY >> 8);
            int innerStartX = (pointTable[edgeData[platformX[second] + secondEdge * 5 + 1] << 1] << 4) + animFrames[second * 2] + (secondExtent * otherNormalX >> 8);
            int innerStartY = (pointTable[(edgeData[platformX[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + animFrames[second * 2 + 1] + (secondExtent * otherNormalY >> 8);
            int innerEndX = (pointTable[edgeData[platformX[first] + firstEdge * 5] << 1] << 4) + animFrames[first * 2] + (secondExtent * otherNormalX >> 8);
            int innerEndY = (pointTable[(edgeData[platformX[first] + firstEdge * 5] << 1) + 1] << 4) + animFrames[first * 2 + 1] + (secondExtent * otherNormalY >> 8);
            int base = sprite * 15;
            // Corners 2 to 5 come from the inner and outer lines crossed with the first edge, then
            // the outer and inner lines crossed with the second edge. This order fixes the
            // winding.
            bilinearInterpolate(itemPickups, innerStartX, innerStartY, innerEndX, innerEndY, (pointTable[edgeData[platformX[first] + firstEdge * 5] << 1] << 4) + animFrames[first * 2], (pointTable[(edgeData[platformX[first] + firstEdge * 5] << 1) + 1] << 4) + animFrames[first * 2 + 1], (pointTable[edgeData[platformX[first] + firstEdge * 5 + 1] << 1] << 4) + animFrames[first * 2], (pointTable[(edgeData[platformX[first] + firstEdge * 5 + 1] << 1) + 1] << 4) + animFrames[first * 2 + 1]);
            doorStates[base + 4] = itemPickups[0];
            doorStates[base + 4 + 1] = itemPickups[1];
            bilinearInterpolate(itemPickups, outerStartX, outerStartY, outerEndX, outerEndY, (pointTable[edgeData[platformX[first] + firstEdge * 5] << 1] << 4) + animFrames[first * 2], (pointTable[(edgeData[platformX[first] + firstEdge * 5] << 1) + 1] << 4) + animFrames[first * 2 + 1], (pointTable[edgeData[platformX[first] + firstEdge * 5 + 1] << 1] << 4) + animFrames[first * 2], (pointTable[(edgeData[platformX[first] + firstEdge * 5 + 1] << 1) + 1] << 4) + animFrames[first * 2 + 1]);
            doorStates[base + 6] = itemPickups[0];
            doorStates[base + 6 + 1] = itemPickups[1];
            bilinearInterpolate(itemPickups, outerStartX, outerStartY, outerEndX, outerEndY, (pointTable[edgeData[platformX[second] + secondEdge * 5] << 1] << 4) + animFrames[second * 2], (pointTable[(edgeData[platformX[second] + secondEdge * 5] << 1) + 1] << 4) + animFrames[second * 2 + 1], (pointTable[edgeData[platformX[second] + secondEdge * 5 + 1] << 1] << 4) + animFrames[second * 2], (pointTable[(edgeData[platformX[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + animFrames[second * 2 + 1]);
            doorStates[base + 8] = itemPickups[0];
            doorStates[base + 8 + 1] = itemPickups[1];
            bilinearInterpolate(itemPickups, innerStartX, innerStartY, innerEndX, innerEndY, (pointTable[edgeData[platformX[second] + secondEdge * 5] << 1] << 4) + animFrames[second * 2], (pointTable[(edgeData[platformX[second] + secondEdge * 5] << 1) + 1] << 4) + animFrames[second * 2 + 1], (pointTable[edgeData[platformX[second] + secondEdge * 5 + 1] << 1] << 4) + animFrames[second * 2], (pointTable[(edgeData[platformX[second] + secondEdge * 5 + 1] << 1) + 1] << 4) + animFrames[second * 2 + 1]);
            doorStates[base + 10] = itemPickups[0];
            doorStates[base + 10 + 1] = itemPickups[1];
            // Corner 6 repeats corner 2 to close the outline. The box minimum and maximum are
            // seeded from corner 2 before corners 3 to 6 widen them.
            doorStates[base + 2] = doorStates[base + 12] = doorStates[base + 4];
            doorStates[base] = doorStates[base + 2] = doorStates[base + 12];
            doorStates[base + 2 + 1] = doorStates[base + 12 + 1] = doorStates[base + 4 + 1];
            doorStates[base + 1] = doorStates[base + 2 + 1] = doorStates[base + 12 + 1];
            int corner = 3;
            while (corner < 7) {
                int offset = corner * 2;
                if (doorStates[base + offset] < doorStates[base]) {
                    doorStates[base] = doorStates[base + offset];
                }
                if (doorStates[base + offset] > doorStates[base + 2]) {
                    doorStates[base + 2] = doorStates[base + offset];
                }
                if (doorStates[base + offset + 1] < doorStates[base + 1]) {
                    doorStates[base + 1] = doorStates[base + offset + 1];
                }
                if (doorStates[base + offset + 1] > doorStates[base + 2 + 1]) {
                    doorStates[base + 2 + 1] = doorStates[base + offset + 1];
                }
                corner++;
            }
            int pivotX = chestStates[2 + sprite * 9];
            int pivotY = chestStates[2 + sprite * 9 + 1];
            int radius = 0;
            // Only corners 2 to 5 are measured, because corner 6 repeats corner 2.
            for (int point = 2; point < 6; ++point) {
                int offsetX = doorStates[base + point * 2] - pivotX;
                int offsetY = doorStates[base + point * 2 + 1] - pivotY;
                int distance;
                if ((distance = isqrt(offsetX * offsetX + offsetY * offsetY >> 8)) > radius) {
                    radius = distance;
                    doorStates[base + 14] = distance;
                }
            }
        }
    }

    public static final boolean isPointInSpriteBounds(int x, int y, int spriteIdx) {
        int spriteBase = spriteIdx * 15;
        // The box test is half-open, with minimum inclusive and maximum exclusive, and it rejects
        // most points before the four edge tests.
        if (x >= doorStates[spriteBase] && x < doorStates[spriteBase + 2] && y >= doorStates[spriteBase + 1] && y < doorStates[spriteBase + 2 + 1]) {
            int i = 3;
            while (true) {
                if (i < 7) {
                    // A negative cross product puts the point outside one edge, and a point
                    // exactly on an edge counts as inside. This relies on corners 2 to 6 keeping
                    // the winding they get in buildSpriteBounds.
                    if (crossProduct2(doorStates[spriteBase + (i - 1) * 2], doorStates[spriteBase + (i - 1) * 2 + 1], doorStates[spriteBase + i * 2], doorStates[spriteBase + i * 2 + 1], x, y) < 0) {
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

    public static final int crossProduct2(int x1, int y1, int x2, int y2, int px, int py) {
        return (px - x1) * (y2 - y1) - (x2 - x1) * (py - y1);
    }

    public static final boolean tryMoveSprite(int spriteIdx) {
        if (lengthBuffer[spriteIdx] > 0) {
            return false;
        }
        // A sprite cannot move while its slot's scroll offset in flagBits is non-zero;
        // resetScrollPosition clears it.
        if (flagBits[chestStates[2 + spriteIdx * 9 + 4] * 2] != 0 || flagBits[chestStates[2 + spriteIdx * 9 + 4] * 2 + 1] != 0) {
            return false;
        }
        boolean moved = false;
        for (int arrow = 0; arrow < arrowCount; ++arrow) {
            // Only arrows in the first platform's lane and inside the outline are pushed.
            if (carLane[chestStates[2 + spriteIdx * 9 + 2]] == arrowTimes[arrow * 6 + 4] && isPointInSpriteBounds(arrowTimes[arrow * 6], arrowTimes[arrow * 6 + 1], spriteIdx)) {
                int offsetX = arrowTimes[arrow * 6] - chestStates[2 + spriteIdx * 9];
                int offsetY = arrowTimes[arrow * 6 + 1] - chestStates[2 + spriteIdx * 9 + 1];
                // The velocity is replaced, not added to.
                arrowTimes[arrow * 6 + 2] = 0;
                arrowTimes[arrow * 6 + 3] = 0;
                // push perpendicular to the offset from the pivot, in the sprite's turning direction
                if (crcBuffer[spriteIdx] == 0) {
                    arrowTimes[arrow * 6 + 2] += offsetY * chestStates[2 + spriteIdx * 9 + 8] >> 8;
                    arrowTimes[arrow * 6 + 3] -= offsetX * chestStates[2 + spriteIdx * 9 + 8] >> 8;
                } else {
                    arrowTimes[arrow * 6 + 2] -= offsetY * chestStates[2 + spriteIdx * 9 + 8] >> 8;
                    arrowTimes[arrow * 6 + 3] += offsetX * chestStates[2 + spriteIdx * 9 + 8] >> 8;
                }
                int base = spriteIdx * 15;
                // The arrow's step, from its position to position plus velocity, is tested against
                // the line through corners 8 and 10; the result point is read back from
                // itemPickups[0..1].
                if (bilinearInterpolate(itemPickups, arrowTimes[arrow * 6], arrowTimes[arrow * 6 + 1], arrowTimes[arrow * 6] + arrowTimes[arrow * 6 + 2], arrowTimes[arrow * 6 + 1] + arrowTimes[arrow * 6 + 3], doorStates[base + 8], doorStates[base + 8 + 1], doorStates[base + 10], doorStates[base + 10 + 1])) {
                    int hitX = itemPickups[0];
                    int hitY = itemPickups[1];
                    // If that point lies outside either side line (6 to 8 or 10 to 12), it is
                    // recomputed on the outer side for group 0 or the inner side for group 1.
                    if (crossProduct2(doorStates[base + 6], doorStates[base + 6 + 1], doorStates[base + 8], doorStates[base + 8 + 1], hitX, hitY) < 0 || crossProduct2(doorStates[base + 10], doorStates[base + 10 + 1], doorStates[base + 12], doorStates[base + 12 + 1], hitX, hitY) < 0) {
                        if (crcBuffer[spriteIdx] == 0) {
                            bilinearInterpolate(itemPickups, arrowTimes[arrow * 6], arrowTimes[arrow * 6 + 1], arrowTimes[arrow * 6] + arrowTimes[arrow * 6 + 2], arrowTimes[arrow * 6 + 1] + arrowTimes[arrow * 6 + 3], doorStates[base + 6], doorStates[base + 6 + 1], doorStates[base + 8], doorStates[base + 8 + 1]);
                        } else {
                            bilinearInterpolate(itemPickups, arrowTimes[arrow * 6], arrowTimes[arrow * 6 + 1], arrowTimes[arrow * 6] + arrowTimes[arrow * 6 + 2], arrowTimes[arrow * 6 + 1] + arrowTimes[arrow * 6 + 3], doorStates[base + 10], doorStates[base + 10 + 1], doorStates[base + 12], doorStates[base + 12 + 1]);
                        }
                        hitX = itemPickups[0];
                        hitY = itemPickups[1];
                    }
                    arrowTimes[arrow * 6] = hitX;
                    arrowTimes[arrow * 6 + 1] = hitY;
                }
                moved = true;
            }
        }
        // The state change and slot swap happen even when no arrow was caught; moved only reports
        // whether one was.
        lengthBuffer[spriteIdx] = 1;
        dequeueAndClear(chestStates[2 + spriteIdx * 9 + 4]);
        dequeueAndMarkReady(chestStates[2 + spriteIdx * 9 + 5]);
        carActive[chestStates[2 + spriteIdx * 9 + 2]] = false;
        carActive[chestStates[2 + spriteIdx * 9 + 3]] = true;
        return moved;
    }

    public static final void releaseSprite(int spriteIdx) {
        lengthBuffer[spriteIdx] = 0;
        // Unlike tryMoveSprite, any arrow inside the outline blocks the release whatever its lane,
        // leaving state 2 and the slots unchanged.
        for (int arrow = 0; arrow < arrowCount; ++arrow) {
            if (isPointInSpriteBounds(arrowTimes[arrow * 6], arrowTimes[arrow * 6 + 1], spriteIdx)) {
                lengthBuffer[spriteIdx] = 2;
            }
        }
        if (lengthBuffer[spriteIdx] == 0) {
            dequeueAndMarkReady(chestStates[2 + spriteIdx * 9 + 4]);
            dequeueAndClear(chestStates[2 + spriteIdx * 9 + 5]);
            carActive[chestStates[2 + spriteIdx * 9 + 2]] = true;
            carActive[chestStates[2 + spriteIdx * 9 + 3]] = false;
        }
    }

    public static final void dequeueAndMarkReady(int slotIdx) {
        if ((flagBytes[slotIdx] & 2) == 2) {
            for (int entry = 0; entry < queueCount; ++entry) {
                // Only the first entry with this slot is removed, and the later entries shift down
                // so queue order is kept.
                if ((queueEntries[entry << 1] >> 20) != slotIdx) continue;
                for (int next = entry + 1; next < queueCount; ++next) {
                    queueEntries[next - 1 << 1] = queueEntries[next << 1];
                    queueEntries[(next - 1 << 1) + 1] = queueEntries[(next << 1) + 1];
                }
                queueCount--;
                break;
            }
        }
        // The slot is marked ready even if it was never queued.
        flagBytes[slotIdx] = 1;
    }

    public static final void dequeueAndClear(int slotIdx) {
        if ((flagBytes[slotIdx] & 2) == 2) {
            for (int entry = 0; entry < queueCount; ++entry) {
                if ((queueEntries[entry << 1] >> 20) != slotIdx) continue;
                for (int next = entry + 1; next < queueCount; ++next) {
                    queueEntries[next - 1 << 1] = queueEntries[next << 1];
                    queueEntries[(next - 1 << 1) + 1] = queueEntries[(next << 1) + 1];
                }
                queueCount--;
                break;
            }
        }
        flagBytes[slotIdx] = 0;
    }

    // Entries take two ints: the slot in the top bits, then flag (sign bit), pattern and timeout.
    public static final void enqueueItemWithFlag(int slotIdx, int patternIdx, int timeout, boolean flag) {
        if (timeout < 0) {
            return;
        }
        // The slot is dequeued before the capacity check, so with 32 entries already queued the
        // call drops any earlier entry for the slot and leaves its flagByte at 0.
        dequeueAndClear(slotIdx);
        // queueEntries must hold at least 64 ints for the 32 entries of two words each.
        if (queueCount < 32) {
            if (timeout == 0) {
                // A zero timeout is taken from the pattern as its low 6 bits times the bits above
                // them: a pattern word of 0x143 gives 3 * 5 = 15.
                timeout = (patternTable[patternIdx << 1] & 0x3f) * (patternTable[patternIdx << 1] >> 6);
            }
            queueEntries[queueCount << 1] = slotIdx << 20;
            // The second word packs the flag into the sign bit, the pattern into bits 22 to 30 and
            // the timeout into the low 22 bits, so a timeout of 4194304 or more would run into the
            // pattern bits.
            queueEntries[(queueCount << 1) + 1] = (flag ? Integer.MIN_VALUE : 0) | patternIdx << 22 | timeout;
            queueCount++;
            flagBytes[slotIdx] = 2;
            return;
        }
    }

    public static final void enqueueItem(int slotIdx, int patternIdx, int timeout) {
        enqueueItemWithFlag(slotIdx, patternIdx, timeout, false);
    }

    public static final void offsetScrollPosition(int index, int i, int j) {
        flagBits[index * 2] += i;
        flagBits[index * 2 + 1] += j;
    }

    public static final void offsetBasePosition(int index, int i, int j) {
        animFrames[index * 2] += i;
        animFrames[index * 2 + 1] += j;
    }

    public static final void resetScrollPosition(int index) {
        // Adding the negated offsets leaves both values at 0.
        offsetScrollPosition(index, -flagBits[index * 2], -flagBits[index * 2 + 1]);
    }

    public static final void resetBasePosition(int index) {
        offsetBasePosition(index, -animFrames[index * 2], -animFrames[index * 2 + 1]);
    }

    public static final void clearFlagForSlot(int platform, int slotIdx) {
        for (int edge = 0; edge < platformX[platformY + platform]; ++edge) {
            if (edgeData[platformX[platform] + edge * 5 + 4] >> 8 == slotIdx) {
                // Masking the promoted value and narrowing back to short clears only bit 0 and
                // keeps the slot tag in the high byte.
                edgeData[platformX[platform] + edge * 5 + 4] &= 0xfffe;
            }
        }
    }

    public static final void setFlagForSlot(int platform, int slotIdx) {
        for (int edge = 0; edge < platformX[platformY + platform]; ++edge) {
            if (edgeData[platformX[platform] + edge * 5 + 4] >> 8 == slotIdx) {
                edgeData[platformX[platform] + edge * 5 + 4] |= 1;
            }
        }
    }
}

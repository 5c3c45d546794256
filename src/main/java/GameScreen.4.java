import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] trnsChunk = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static short[][] shortTable;
    public static byte[] chunkBuffer = new byte[4096];
    public static Image[] images = new Image[79];
    public static int[] imageSizes = new int[79];
    public static int cursor = 0;
    public static boolean drawing = false;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static int selectedIndex = -1;
    public static Graphics backBuffer = null;
    public static int screenWidth = 176;
    public static int cameraX;
    public static int currentTime;
    public static int frameDelta;
    public static int blinkStart;
    public static boolean paused2;
    public static byte[] headerData;
    public static short[] flags;
    public static boolean inputLocked;
    public static String[] messages = new String[106];
    public static int[] costs = new int[20];
    public static boolean[] entryFlags = new boolean[20];
    public static boolean dirty3;
    public static Graphics graphics;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream dataIn;
    public static boolean loadingScreen;
    public static boolean fireHeld;
    public static GameMidlet menu;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean exitRequested;
    public static boolean inDialog;
    public static int bonusTimer;
    public static int exitX;
    public static String statusText;
    public static int animFrame;
    public static int deathCount;
    public static String[] playerNames;
    public static int cursorY;
    public static int lastFrameTicks;
    public static int nameVisibleRows;
    public static int jumpTimer;
    public static int[] choiceIndexes;
    public static String[] rankNames;
    public static int difficulty;
    public static int elapsedFrames;
    public static int anchorY;
    public static int drawMode;
    public static int goalX;
    public static int bestScore;
    public static boolean dirty2;
    public static boolean dirty;
    public static boolean blinkOn;
    public static int currentScore;
    public static int elapsed;
    public static int currentStage;
    public static int mapViewWidth;
    public static int mapViewHeight;
    public static int nextState;
    public static int viewBottom;
    public static int[] flagBits;
    public static int activeCount;
    /**
     * This holds two ints per active entry. The layout is described in updateParticles.
     */
    public static int[] particles;
    public static byte[] flagBytes;
    public static byte[] lengthBuffer;
    public static int[] patternTable;
    public static short[] leftStages;
    public static byte[] byteLookup;
    public static short[] entityData;
    public static int bulletSpeed;
    public static int bombTimer;
    public static int countdown;
    public static boolean finished;
    public static int playerCount;
    public static int[] arrowTimes;
    public static int[] carFlags;
    public static byte[] carBits;
    public static int[] carIds;
    public static int maxPages;
    public static int pageIndex;
    public static int gameState;
    public static int musicTimer;
    public static int attemptCount;
    public static int menuOption;
    public static int pendingKey;
    public static boolean pauseMenu;
    public static int killStreak;
    public static int dropChance;
    public static boolean followPlayer;
    public static boolean clampView;
    public static boolean invincible;
    public static boolean doneFlag;
    public static boolean doubleJump;
    public static int extraCount;
    public static int currentTime2;
    public static int gameMode;
    /**
     * It holds four header bytes (players, current player, rounds left, extra turns), then 35
     * bytes per player.
     */
    public static byte[] saveBuffer2;
    public static int[] hudValues;
    public static boolean hasKey;
    public static boolean allowPan;
    public static int boxCount;
    public static int doorCount;
    public static int chestCount;
    public static int savedProgress;
    public static boolean hasLantern;

    /**
     * Handles a key press for the current game state.
     */
    public static final void handleKeyInput(int key) {
        int i;
        if (gameState == 4) {
            clearMessages();
            // While paused, any key resumes the state stored by handleCommand.
            gameState = musicTimer;
        }
        if (containsShort(key, 22)) {
            pauseGame2();
            return;
        }
        // Score table screens: scroll or leave
        if (gameState == 5 || gameState == 6) {
            if (containsShort(key, 131099)) { scroll(4); return; }
            if (containsShort(key, 131101)) { scroll(2); return; }
            if (containsShort(key, 262153)) {
                clearKeys();
                // The game's own results (state 5) lead to the stored table (state 6), which then
                // ends the game.
                if (gameState == 5) { gameState = 6; showScoreTable(); return; }
                setFinished(); return;
            }
        }
        // On the title, EXE starts play
        if (containsShort(key, 131089) && gameState == 1) {
            gameState = 2;
        }
        if (gameState == 2) {
            if (containsShort(key, 49) && !hasKey && !finished) {
                // byteLookup[0] and byteLookup[1] are the sizes of two groups listed back to back
                // from index 2. Key 49 acts on the first group and key 51 on the second.
                for (i = 2; i < 2 + byteLookup[0]; i++) {
                    tryMoveSprite(byteLookup[i]);
                }
            }
            if (containsShort(key, 51) && !hasKey && !finished) {
                for (i = 2 + byteLookup[0]; i < 2 + byteLookup[0] + byteLookup[1]; i++) {
                    tryMoveSprite(byteLookup[i]);
                }
            }
            handleDirectionKey(key);
        }
    }

    /**
     * Handles a key release: releases the grouped entries and passes the key on.
     */
    public static final void applySelection(int key) {
        int i;
        if (containsShort(key, 49)) {
            for (i = 2; i < 2 + byteLookup[0]; i++) {
                updateSpriteState(byteLookup[i]);
            }
        }
        if (containsShort(key, 51)) {
            for (i = 2 + byteLookup[0]; i < 2 + byteLookup[0] + byteLookup[1]; i++) {
                updateSpriteState(byteLookup[i]);
            }
        }
        handleOtherKey(key);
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
        currentTime2 += step;
        updateMessages(step);
        if (gameState == 2) {
            updateTimers(step);
            if (!hasKey) {
                int i;
                for (i = 0; i < playerCount; i++) {
                    if (carFlags[i] > 0) {
                        // Cars with bit 1 of carBits set count down by the raw frame time, without
                        // the clamp.
                        if ((carBits[i] & 2) != 0) {
                            carFlags[i] -= frameDelta;
                        } else {
                            carFlags[i] -= step;
                        }
                        // The sound plays once, on the tick the timer falls from above zero to
                        // zero or below. It plays only for ids of 0 or more.
                        if (carFlags[i] <= 0 && carIds[i] >= 0) {
                            playSoundEffect(carIds[i], 128, 1);
                        }
                    } else {
                        // A timer at exactly zero is counted down once more. After that it is
                        // negative and stays put.
                        if (carFlags[i] >= 0) {
                            if ((carBits[i] & 2) != 0) {
                                carFlags[i] -= frameDelta;
                            } else {
                                carFlags[i] -= step;
                            }
                        }
                        int prev = playerCount;
                        moveCar(i, step);
                        // moveCar may remove the car and shrink playerCount. When it does, the
                        // same index is visited again.
                        if (playerCount < prev) {
                            i--;
                        }
                    }
                }
                updateParticles(step);
                for (i = 0; i < 4; i++) {
                    if (lengthBuffer[i] == 2) {
                        updateSpriteState(i);
                    }
                }
            } else if ((boxCount -= step) <= 0) {
                endTransition();
            }
            // A turn end requested through markNextPage is carried out here, inside the tick.
            if (invincible) {
                gameState = 3;
                clearMessages();
                showEndMessage();
            }
            updateCamera(step);
            if (bombTimer >= 0) {
                // These count down at a reduced rate. A step of 100 takes 4 off bombTimer and 7
                // off countdown. Both stop once they go negative.
                bombTimer -= (step >> 5) + 1;
            }
            if (countdown >= 0) {
                countdown -= (step >> 4) + 1;
            }
        } else if (gameState == 1) {
            updateCamera(step);
        } else if (gameState == 3) {
            // After the end message, the next turn starts only once the message queue is empty.
            if (isQueueEmpty()) {
                gameState = 1;
                advancePage();
            }
            updateCamera(step);
        }
        fireHeld = true;
        return !doneFlag;
    }

    /**
     * Stores the current player's score and moves on to the next turn; once all
     * rounds are used the game ends with the score table.
     */
    public static final void advancePage() {
        invincible = false;
        // The state must be stored before pageIndex changes, because the slot offset comes from
        // pageIndex.
        if (!finished) {
            savePageState();
        }
        hudValues[pageIndex] = currentScore;
        boolean firstRound;
        // While extra turns remain, the same player goes again with doubleJump set. Otherwise play
        // passes on, and each full pass over the players uses up one round.
        if (extraCount-- <= 0) {
            pageIndex++;
            if (pageIndex >= maxPages) {
                pageIndex = 0;
                attemptCount--;
            }
            extraCount = 0;
            // A new game starts attemptCount at 3, so this is true only on each player's first
            // turn. That turn starts from a fresh state.
            firstRound = attemptCount == 3;
            doubleJump = false;
        } else {
            firstRound = false;
            doubleJump = true;
        }
        // When the rounds run out, every player's score is entered, the game in progress is
        // deleted and the sorted results are shown.
        if (attemptCount <= 0) {
            int i;
            for (i = 0; i < maxPages; i++) {
                addScoreEntry(gameMode, playerNames[i], hudValues[i], 0, 0, null);
            }
            clearSave();
            flags[321] = 2;
            gameState = 5;
            showScoreTable();
            return;
        }
        resetState2();
        loadPageState(firstRound);
        saveGame();
        currentScore = hudValues[pageIndex];
        refreshDisplay();
    }

    /**
     * Builds and draws the score table: this game's results sorted by score in
     * state 5, otherwise the stored best scores.
     */
    public static final void showScoreTable() {
        int i;
        // This is an insertion sort of player indices by score, highest first. Ties keep the lower
        // index first. Indices are bytes, so maxPages must stay below 128.
        byte[] order = new byte[maxPages];
        for (i = 0; i < maxPages; i++) {
            order[i] = (byte) i;
            for (int j = i; j > 0 && hudValues[order[j - 1]] < hudValues[i]; j--) {
                byte t = order[j - 1];
                order[j - 1] = order[j];
                order[j] = t;
            }
        }
        StringBuffer sb = new StringBuffer();
        if (gameState == 5) {
            sb.append("\n");
            for (i = 0; i < maxPages; i++) {
                byte v = order[i];
                String[] params = new String[3];
                params[0] = new StringBuffer().append(i + 1).toString();
                params[1] = playerNames[v];
                params[2] = new StringBuffer().append(hudValues[v]).toString();
                sb.append(formatPlaceholders(messages[52], params));
                if (i + 1 < maxPages) {
                    sb.append("\n");
                }
            }
        } else {
            sb.append("\n");
            for (i = 0; i < 10; i++) {
                String[] params = new String[3];
                // In the stored table, choiceIndexes 0 to 9 are the scores and 10 to 19 are the
                // values shown in the first column.
                params[0] = new StringBuffer().append(choiceIndexes[i + 10]).toString();
                params[1] = rankNames[i];
                params[2] = new StringBuffer().append(choiceIndexes[i]).toString();
                // Mark entries that came from this game
                for (int j = 0; j < maxPages; j++) {
                    if (rankNames[i].equals(playerNames[j]) && choiceIndexes[i] == hudValues[j]) {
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
        drawTextBox(0, sb.toString(), 0, fontHeight(0) + 8, 176, 180 - (fontHeight(1024) + 2) - (fontHeight(0) + 8), 0, 0, 8, true);
    }

    /**
     * Steps the animated entries through their bit patterns and removes the
     * ones whose time has run out.
     */
    public static final void updateParticles(int dt) {
        for (int i = 0; i < activeCount; i++) {
            // Each entry takes two ints. The first holds the target index from bit 20 up, the time
            // spent in the current frame in bits 6 to 19, and the frame number in bits 0 to 5.
            int idx = particles[i << 1] >> 20;
            // The second holds a flag in bit 31, the pattern number in bits 22 to 29 and the
            // remaining time in bits 0 to 21.
            int spec = particles[(i << 1) + 1] >> 22 & 255;
            int frameTime = (particles[i << 1] >> 6) & 16383;
            int frame = particles[i << 1] & 63;
            int timer = particles[(i << 1) + 1] & 4194303;
            boolean one3 = ((particles[(i << 1) + 1] & Integer.MIN_VALUE) != 0);
            // A pattern is two ints. The first has the frame count in its low 6 bits and the frame
            // length above them. The second has one bit per frame.
            int data = patternTable[(spec << 1) + 1];
            int frames = patternTable[spec << 1] & 63;
            int frameDur = patternTable[spec << 1] >> 6;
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
                flagBytes[idx] = (byte) (((data & 1L << frames - 1 - frame) > 0L ? 1 : 0) + 2);
                // Values must fit their fields when packed back: frame time below 16384 and timer
                // below 4194304. Larger values spill into the neighbouring fields.
                particles[i << 1] = frameTime << 6 | idx << 20 | frame;
                particles[(i << 1) + 1] = (one3 ? Integer.MIN_VALUE : 0) | spec << 22 | timer;
            } else if (one3) {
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
     * to it.
     */
    public static final void updateCamera(int dt) {
        pauseMenu = true;
        int targetX;
        int targetY;
        if (followPlayer) {
            targetX = killStreak;
            targetY = dropChance;
        } else {
            // arrowTimes is scaled from 256 units to 176 pixels and kept in 8.8 form. For example,
            // 25600 gives 17600, which is 68 pixels plus a fraction.
            targetX = arrowTimes[0] * 176 >> 8;
            targetY = arrowTimes[1] * 176 >> 8;
        }
        if (!followPlayer || clampView) {
            if (176 > nextState) {
                // This keeps the target at least 88 pixels (half the screen) from both edges of
                // the extent nextState, measured from the origin doorCount. When nextState is
                // under 176 the two limits swap, so the target stays between nextState - 88 and
                // 88. Positions are 8.8 fixed point: >> 8 gives pixels and << 8 turns pixels back.
                if (-((targetX >> 8) - doorCount) + nextState > 88) {
                    targetX = doorCount + nextState - 88 << 8;
                } else if (88 - ((targetX >> 8) - doorCount) < 0) {
                    targetX = 88 + doorCount << 8;
                }
            } else if (176 < nextState) {
                if (-((targetX >> 8) - doorCount) + nextState < 88) {
                    targetX = doorCount + nextState - 88 << 8;
                } else if (88 - ((targetX >> 8) - doorCount) > 0) {
                    targetX = 88 + doorCount << 8;
                }
            }
            // The vertical axis works the same way. It uses half the play area's height, which is
            // the 180-pixel screen minus the top bar of fontHeight(8192) + 4 pixels.
            if (180 - (fontHeight(8192) + 4) > viewBottom) {
                if (-((targetY >> 8) - chestCount) + viewBottom > 180 - (fontHeight(8192) + 4) >> 1) {
                    targetY = chestCount + viewBottom - (180 - (fontHeight(8192) + 4) >> 1) << 8;
                } else if ((180 - (fontHeight(8192) + 4) >> 1) - ((targetY >> 8) - chestCount) < 0) {
                    targetY = (180 - (fontHeight(8192) + 4) >> 1) + chestCount << 8;
                }
            } else if (180 - (fontHeight(8192) + 4) < viewBottom) {
                if (-((targetY >> 8) - chestCount) + viewBottom < 180 - (fontHeight(8192) + 4) >> 1) {
                    targetY = chestCount + viewBottom - (180 - (fontHeight(8192) + 4) >> 1) << 8;
                } else if ((180 - (fontHeight(8192) + 4) >> 1) - ((targetY >> 8) - chestCount) > 0) {
                    targetY = (180 - (fontHeight(8192) + 4) >> 1) + chestCount << 8;
                }
            }
            // The clamped target is written back, so a followed position stays within the limits
            // too.
            killStreak = targetX;
            dropChance = targetY;
        }
        if (pauseMenu) {
            menuOption = targetX;
            pendingKey = targetY;
            pauseMenu = false;
        } else {
            menuOption += (((targetX - menuOption) * dt >> 8) * 256) >> 8;
            pendingKey += (((targetY - pendingKey) * dt >> 8) * 256) >> 8;
        }
    }

    /**
     * Draws the map layers, the depth-sorted entries and the cars, or the text
     * panel in states 5 and 6.
     */
    public static final void renderScene() {
        if (gameState == 5 || gameState == 6) {
            if (shouldDrawPanel()) {
                graphics.setColor(3151106);
                drawPanel(drawMode, elapsedFrames, anchorY, goalX);
                drawPanelText();
                drawSoftKeys(51, -1);
                drawScrollArrows(goalX > 0, goalX < difficulty);
            }
            return;
        }
        if (hasKey && !allowPan) {
            return;
        }
        // The camera point is centred at x 88. A map narrower than 176 is centred instead. A wider
        // map is clamped so nothing outside it shows.
        int offX = 88 - (menuOption >> 8);
        // The play area starts under the top bar, so its vertical centre and limits are shifted
        // down by the bar height.
        int offY = (180 - (fontHeight(8192) + 4) >> 1) - (pendingKey >> 8) + (fontHeight(8192) + 4);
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
        if (176 >= nextState || 180 - (fontHeight(8192) + 4) >= viewBottom) {
            graphics.setColor(0);
            graphics.fillRect(0, fontHeight(8192) + 4, 176, 180 - (fontHeight(8192) + 4));
        }
        setClipRect(0, fontHeight(8192) + 4, 176, 180 - (fontHeight(8192) + 4));
        // Shake the view along the hit direction while the timer runs
        if (bombTimer > 0) {
            // The shake moves 0 to 3 pixels, cycling with the timer. For example, bombTimer 13
            // gives (13 & 7) >> 1 = 2. bulletSpeed 0 and 1 shift left and right, 2 and 3 shift up
            // and down, and other values do not shift.
            int damp = (bombTimer & 7) >> 1;
            offX += (bulletSpeed == 0) ? -damp : (bulletSpeed == 1 ? damp : 0);
            offY += (bulletSpeed == 2) ? -damp : (bulletSpeed == 3 ? damp : 0);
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
            // depth word. A negative frame or a clear bit 0 in flagBytes hides the entry.
            for (i = entityData[j]; i < entityData[j] + entityData[1 + j]; i++) {
                if (entityData[2 + i * 5] < 0 || (flagBytes[i] & 1) != 1) {
                    continue;
                }
                // flagBits holds a 16.16 offset in the 256-unit scale. For example, 65536 becomes
                // 176 pixels.
                int sx = offX + entityData[2 + i * 5 + 1] + (176 * flagBits[i * 2] >> 16);
                int sy = offY + entityData[2 + i * 5 + 2] + (176 * flagBits[i * 2 + 1] >> 16);
                if (sx < 176 && sy < 180 && sx + frameWidth(entityData[2 + i * 5]) > 0 && sy + frameHeight(entityData[2 + i * 5]) > 0) {
                    drawFrame(entityData[2 + i * 5], sx, sy, 20, entityData[2 + i * 5 + 3]);
                }
            }
        }
        // Current layer by depth, with the cars of each depth drawn after it
        i = entityData[currentStage];
        // The current layer's entries must be sorted by depth (depth word >> 1, from 0 to 7). The
        // walk only advances while the next entry's depth equals k. An entry out of order, or
        // deeper than 7, stops the rest of the layer from being drawn.
        for (k = 0; k <= 7; k++) {
            while (i < entityData[currentStage] + entityData[currentStage + 1] && k == (entityData[2 + i * 5 + 4] >> 1)) {
                if (entityData[2 + i * 5] >= 0 && (flagBytes[i] & 1) == 1) {
                    int sx2 = offX + entityData[2 + i * 5 + 1] + (176 * flagBits[i * 2] >> 16);
                    int sy2 = offY + entityData[2 + i * 5 + 2] + (176 * flagBits[i * 2 + 1] >> 16);
                    if (sx2 < 176 && sy2 < 180 && sx2 + frameWidth(entityData[2 + i * 5]) > 0 && sy2 + frameHeight(entityData[2 + i * 5]) > 0) {
                        drawFrame(entityData[2 + i * 5], sx2, sy2, 20, entityData[2 + i * 5 + 3]);
                    }
                }
                i++;
            }
            if (gameState != 3) {
                for (j = 0; j < playerCount; j++) {
                    // Cars sit in arrowTimes in groups of six. Slot 4 is the depth after which a
                    // car is drawn.
                    if (arrowTimes[j * 6 + 4] == k) {
                        // When bit 0 of carBits is set, a car is hidden while its timer is 200 or
                        // more.
                        if (carFlags[j] < 200 || (carBits[j] & 1) == 0) {
                            // Half the frame size in 8.8 form (<< 7) is subtracted, so the stored
                            // position is the frame's centre.
                            drawFrame(59, offX + ((arrowTimes[j * 6] * 176 >> 8) - (frameWidth(59) << 7) >> 8), offY + ((arrowTimes[j * 6 + 1] * 176 >> 8) - (frameHeight(59) << 7) >> 8), 20, 0);
                        }
                    }
                }
            }
        }
        if (dirty) {
            drawMessageBar(blinkOn);
        }
    }

    /**
     * Sets the map offset from the given coordinates, scaled to the screen.
     */
    public static final void setViewOrigin(int x, int y) {
        // 256 map units span 176 pixels, so an x of 512 gives 352.
        doorCount = x * 176 >> 8;
        chestCount = y * 176 >> 8;
    }

    /**
     * Switches to the given layer and moves the view origin to it.
     */
    public static final void selectStage(int n) {
        if (currentStage == n) {
            return;
        }
        setViewOrigin(leftStages[n * 2], leftStages[n * 2 + 1]);
        currentStage = n;
    }

    /**
     * Asks for the current turn to end; handled on the next tick.
     */
    public static final void markNextPage() {
        invincible = true;
    }

    public static final void endTransition() {
        hasKey = false;
    }

    /**
     * Restores the current player's state from the shared save buffer, or
     * starts it afresh and stores it there.
     */
    public static final void loadPageState(boolean firstRound) {
        try {
            if (firstRound) {
                loadSave(true);
                savePageState();
            } else {
                byte[] tmp = new byte[35];
                // Each player's state takes 35 bytes after the 4 header bytes, so the player at
                // index 2 starts at byte 74.
                System.arraycopy(saveBuffer2, 4 + pageIndex * 35, tmp, 0, 35);
                loadBuffer = new ByteArrayInputStream(tmp);
                dataIn = new DataInputStream(loadBuffer);
                loadSave(false);
                loadBuffer = null;
                dataIn = null;
            }
        } catch (Exception e) {
        }
        pauseMenu = true;
    }

    /**
     * Saves the current player's state into the shared save buffer in memory.
     */
    public static final void savePageState() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            saveState();
            byte[] tmp = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            // State longer than 35 bytes is cut off. Shorter state leaves the slot's old trailing
            // bytes in place.
            System.arraycopy(tmp, 0, saveBuffer2, 4 + pageIndex * 35, tmp.length < 35 ? tmp.length : 35);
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
            saveBuffer2[0] = (byte) maxPages;
            saveBuffer2[1] = (byte) pageIndex;
            saveBuffer2[2] = (byte) attemptCount;
            saveBuffer2[3] = (byte) extraCount;
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            dataOut.writeInt(saveBuffer2.length);
            int i;
            for (i = 0; i < saveBuffer2.length; i++) {
                dataOut.writeByte(saveBuffer2[i]);
            }
            // All eight names must be non-null. Otherwise writeUTF throws, the exception is
            // swallowed and no record is written.
            for (i = 0; i < 8; i++) {
                dataOut.writeUTF(playerNames[i]);
                dataOut.writeInt(hudValues[i]);
            }
            byte[] tmp = saveBuffer.toByteArray();
            writeRecord("flicontinue", tmp);
            saveBuffer = null;
            dataOut = null;
            flags[321] = 0;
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
                // If the stored length is larger than saveBuffer2, reading stops at the overflow
                // and the remaining fields are not read.
                int n = dataIn.readInt();
                int i;
                for (i = 0; i < n; i++) {
                    saveBuffer2[i] = dataIn.readByte();
                }
                maxPages = saveBuffer2[0];
                pageIndex = saveBuffer2[1];
                attemptCount = saveBuffer2[2];
                extraCount = saveBuffer2[3];
                if (playerNames == null) {
                    playerNames = new String[8];
                }
                for (i = 0; i < 8; i++) {
                    playerNames[i] = dataIn.readUTF();
                    hudValues[i] = dataIn.readInt();
                }
                loadBuffer = null;
                dataIn = null;
                flags[321] = 0;
            } else {
                // flags[321] is 2 when no game in progress is stored. It is 0 once one has been
                // written or read.
                flags[321] = 2;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the game in progress from the record store.
     */
    public static final void clearSave() {
        deleteRecord("flicontinue");
        flags[321] = 2;
    }

    /**
     * Keeps the current time and loads the game in progress.
     */
    public static final void initGame3() {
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
            setFinished();
        }
        if (action == 19) {
            if (gameState == 2) {
                // The state is kept in musicTimer so the next key in handleKeyInput can return to
                // it.
                musicTimer = gameState;
                clearMessages();
                gameState = 4;
            }
            exitRequested = true;
        }
        if (action == 8) {
            hasLantern = true;
            // Continuing resumes with the score stored for the saved current player.
            currentScore = hudValues[pageIndex];
            exitRequested = true;
        }
        if (action == 24) {
            hasLantern = false;
            // jumpTimer gives the number of players, and each player gets three rounds.
            maxPages = jumpTimer;
            pageIndex = 0;
            attemptCount = 3;
            extraCount = 0;
            for (int i = 0; i < 8; i++) {
                hudValues[i] = 0;
            }
            exitRequested = true;
            return;
        }
    }

    public GameScreen() {
        // Passing false lets key events reach the canvas's key handlers as usual.
        super(false);
    }

    public GameScreen(GameMidlet g) {
        super(false);
        menu = g;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}

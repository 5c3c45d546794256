import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] valueTable;

    /**
     * PNG chunk type names as bytes.
     */
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();

    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();

    public static final byte[] CHUNK_IEND = "IEND".getBytes();

    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();

    public static short[][] shortTables;

    public static byte[] dataBuffer = new byte[12359];

    public static int vol;

    public static int timeMultiplier = 0;

    public static int stepCount = 0;

    public static boolean fadeRequested = false;

    /**
     * MIDP font constants: system face, plain style, small size.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Proportional face, bold style, medium size.
     */
    public static Font boldFont = Font.getFont(64, 1, 0);

    /**
     * Proportional face, bold style, large size.
     */
    public static Font largeFont = Font.getFont(64, 1, 16);

    public static int selectedIndex = -1;

    public static int screenWidth = 176;

    public static int scrollOffset;

    public static int currentTime;

    public static boolean blinkPhase;

    public static boolean repaintPending;

    public static int loadProgress;

    public static short[] keyCodes;

    public static int[] soundBuffers;

    public static boolean initialized;

    public static String[] messages = new String[106];

    public static int[] slotValues = new int[20];

    public static boolean[] slotFlags = new boolean[20];

    public static int leaveOffset = 0;

    public static Graphics graphics;

    public static boolean paused;

    public static ByteArrayOutputStream saveBuffer;

    public static DataInputStream dataIn;

    public static boolean editing;

    public static boolean inGame;

    public static GameScreen instance;

    public static boolean exitRequested;

    public static boolean inDialog;

    public static boolean popupShown;

    public static int screenState;

    public static int messageIndex;

    public static int scrollThumbY;

    public static int cursorY;

    public static int cursorX;

    public static int scrollY;

    public static int leaveTimer;

    public static boolean pendingLeft;

    public static boolean pendingRight;

    public static int fadeTimer;

    public static short[] sinTable;

    public static boolean introReleased;

    public static int introStartTime;

    public static boolean fireHeld;

    public static int tickCounter;

    public static boolean dirty2;

    public static int wallCount;

    public static int alPos;

    public static int knockback;

    public static int lavaTimer;

    public static int checkpointTime;

    public static int countdownValue;

    public static int countdownSteps;

    public static String[] menuTitles = new String[20];

    public static boolean dirty;

    public static int stageIndex;

    public static int currentScore;

    public static int elapsed;

    public static int optionIndex;

    public static boolean[] carActive;

    public static int[] timers;

    public static byte[] flagBytes;

    public static int countdown;

    public static boolean finished;

    public static int arrowCount;

    public static int[] ballState;

    public static int gameState;

    public static int[] counters;

    public static int attemptCount;

    public static int currentTime2;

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
    public static final void drawScoreScreen() {
        int frame56 = (fontHeight(9216) + 4);

        graphics.setColor(0xE6AE30);
        graphics.fillRect(0, 0, 176, 180);

        // Resets the start so the elapsed time below is never negative when currentTime is behind
        // it.
        if (bannerStartTime > currentTime) bannerStartTime = currentTime;
        int phase_1, phase_2, phase_3;

        // -1 means no start is recorded. The sliding phases stay at 0, but s5Height below still
        // uses currentTime + 1 as the elapsed time.
        if (bannerStartTime == -1) {
            phase_1 = (phase_2 = (phase_3 = 0));
        } else {
            // One clock drives three speeds. The lines slide in at 1 px per 3 units, the streak
            // moves 1 per 12, and phase_1 reaches 176 after 1056 units, which enables the streak.
            phase_1 = ((currentTime - bannerStartTime) / 6);
            phase_2 = ((currentTime - bannerStartTime) / 3);
            phase_3 = ((currentTime - bannerStartTime) / 12);
        }

        if (phase_1 > 176) phase_1 = 176;
        if (phase_2 > 176) phase_2 = 176;
        if (phase_3 > 176) phase_3 = 176;

        // The bands open to frame56 over 512 units. With frame56 = 20 they are 10 rows tall after
        // 256 units.
        int s5Height = ((frame56 * (currentTime - bannerStartTime)) / 512);

        if (s5Height > frame56) s5Height = frame56;
        if (s5Height < 0) s5Height = 0;
        // Kept even; an odd frame56 lets this exceed frame56 by one.
        if ((s5Height % 2) != 0) s5Height++;

        if ((messages[messageIndex]) != null) {
            graphics.setColor(0x000000);
            graphics.fillRect((176 - phase_2), (180 - s5Height - 2), 176, 1);
            graphics.setColor(0xFCF206);
            graphics.fillRect((176 - phase_2), (180 - s5Height - 1), 176, 1);

            if (phase_1 >= 176) {
                graphics.setColor(0xFFFFFF);
                // The streak starts when phase_3 = 88, at x -11 with width 11. At phase_3 = 100 it
                // is at x 19 with width 41.
                graphics.fillRect(((((phase_3 - 88) * 10) / 4) - 11), (180 - s5Height - 1), (((((phase_3 - 88) * 10) / 4) + 11)), 1);
            }

            graphics.setColor(0x000000);
            graphics.fillRect((176 - phase_2), (s5Height + 1), 176, 1);
            graphics.setColor(0xFCF206);
            graphics.fillRect((176 - phase_2), s5Height, 176, 1);

            if (phase_1 >= 176) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(((((phase_3 - 88) * 10) / 4) - 11), s5Height, ((((phase_3 - 88) * 10) / 4) + 11), 1);
            }

            drawBorderBands(s5Height);

            // The text appears only once the bands have fully opened.
            if (s5Height >= frame56) {
                graphics.setColor(0xFFFFFF);
                drawText(9216, messages[messageIndex], 88, 4, 17);
            }
        }

        // Same as (!editing || !inGame). The black row behind scrollThumbY is one pixel taller
        // than the font.
        if ((!editing || (!inGame && editing)) && (!(popupShown)) && (!(inDialog)) && ((screenState == 0) || (screenState == 3))) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, scrollThumbY - 1,
                    176, (scrollThumbY + fontHeight(0)) - scrollThumbY + 1);
        }
    }

    public static final void resetPlayState() {
        introReleased = false;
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

        // resetPlayState sets -1. The first call after it only records the start time and draws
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
                instance.keyPressed(keyCodes[4]);
            }
        }
    }

    public static final void handleAction(int keyCode, int action) {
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

    public static final void requestPause() {
        fireHeld = true;
        gameState = 2;
    }

    public static final void applyPauseRequest() {
        if (!(fireHeld)) {
            return;
        }
        // Only acts while dirty2 is set. fireHeld is cleared either way, so each call consumes the
        // request.
        if (dirty2) {
            // Clamped to 100-10000 before being stored negated in ballState[3].
            if (tickCounter > 10000)
                tickCounter = 10000;
            if (tickCounter < 100)
                tickCounter = 100;
            ballState[3] = -tickCounter;
            if (attemptCount == 3) {
                showMessageTimed(messages[73], 1);
            } else {
                showMessage(String.valueOf(currentScore));
            }
            // Flag 71 takes precedence; at most one of the two is requeued.
            if (flagBytes[71] == 1) {
                dequeueAndClear(71);
                enqueueItem(71, 0, 10000);
            } else if (flagBytes[70] == 1) {
                dequeueAndClear(70);
                enqueueItem(70, 0, 10000);
            }
            // The sound plays only for the first request since wallCount was last reset.
            if (wallCount == 0) {
                stopAllSounds();
                playSoundEffect(1, 160, 1);
            }
            wallCount = wallCount + 1;
        }
        fireHeld = false;
    }

    public static final void showTimeLeft(int time_ms) {
        // Shown only when the queue is empty, so repeated updates don't pile up.
        if (isQueueEmpty())
            showMessageAt(replacePlaceholder(messages[83],
                            String.valueOf(time_ms / 1000), 1), 1000,
                    -1);
    }

    public static final void updateCountdown(int targetScore, int coinIncrement) {
        // The first call only arms 20 steps and returns; counting starts on the next call.
        if (countdownSteps == 0) {
            countdownSteps = (20);
            countdownValue = targetScore;
            return;
        }

        if (countdownValue <= 0) {
            checkpointTime = -1;
            countdownValue = 0;
            countdownSteps = 0;
            // The full targetScore is added regardless of the step values shown. checkpointTime -1
            // stops updateGame from calling this again.
            addMoves(targetScore);
            showMessageWith(String.valueOf(currentScore), 1000, 0, 0);
            elapsed = 0;
        } else if (isQueueEmpty()) {
            // Shows the remaining value and the running total. With targetScore 1000 each step
            // removes 50, and as called from updateGame each message lasts 2000 / 20 = 100.
            showMessageWith(countdownValue + " : " + (currentScore + (targetScore - countdownValue)),
                    coinIncrement / countdownSteps, -1, 1);
            countdownValue -= (targetScore / countdownSteps);
        }
    }

    public static final void updateGame(int delta) {
        // Direction flips at the timers[16] bounds 0 and 12800. A zero knockback stays zero, and
        // then nothing moves.
        if (knockback != 0) {
            if (timers[16] > 12800) {
                knockback = -1;
            } else if (timers[16] <= 0) {
                knockback = 1;
            }
        }

        int dx = ((delta << 2) * (knockback));
        offsetBasePosition(22, dx, 0);
        offsetScrollPosition(8, dx, 0);

        if (finished) {
            dequeueAndClear(46);
            if ((flagBytes[47] & 0x2) != 0x2) {
                initGame();
                enqueueItem(47, 3, 0x3FFFFF);
            }
        } else if ((countdown > 60) && (countdown < 80)) {
            if (((flagBytes[47] & 0x2) != 0x2) && ((flagBytes[46] & 0x2) != 0x2)) {
                enqueueItem(46, 0, 0x3FFFFF);
            }
        } else if (countdown < 2) {
            dequeueAndClear(46);
        }

        if (fireHeld) {
            dirty2 = true;

            // While held, movement is 16 per delta and stops once timers[19] passes 9216.
            // tickCounter keeps the total for applyPauseRequest.
            int dy = (delta << 4);
            if (timers[19] > 9216) {
                dy = 0;
            }

            offsetBasePosition(34, 0, dy);
            offsetScrollPosition(9, 0, dy);
            tickCounter += dy;
        } else {
            resetBasePosition(34);
            resetScrollPosition(9);
            tickCounter = 0;
        }

        // Within the tolerance of the rest position 65024, 112640, the ball snaps back when not
        // held. Moving out of range clears dirty2, which makes applyPauseRequest ignore requests.
        if (((ballState[1] - 112640) >= -10) && ((ballState[0] - 65024) >= -5)) {
            if (!fireHeld && ((ballState[0] - 65024) > -5)) {
                ballState[1] = 112640;
                ballState[0] = 65024;
            }
        } else {
            dirty2 = false;
        }

        if ((fadeTimer != -1) && ((counters[5]) > 0)
                && ((fadeTimer + 30000) < currentTime2)) {
            counters[5] = 0;
            stopPlayer(6);
            fadeTimer = -1;

            if ((flagBytes[94] & 0x2) != 0x2) {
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

        if ((fadeTimer != -1) && (!finished) && (checkpointTime == -1)) {
            // showTimeLeft shows whole seconds, truncated: 29999 shows as 29.
            showTimeLeft(30000 - ((currentTime2 - fadeTimer)));
        }

        if ((counters[0]) > 0) {
            // The counters[4] window is 60000; finishing ends it early.
            if (((counters[4]) + 60000) < currentTime2 || finished) {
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

            } else if (!finished) {
                if (checkpointTime == -1) {
                    showTimeLeft(60000 - ((currentTime2 - counters[4])));
                }
            }
        }

        if (checkpointTime != -1) {
            updateCountdown((elapsed * counters[2]), 2000);
        }
    }

    public static final void resetScreen() {
        stopAllSounds();
        playSoundEffect(0, 128, 1);
    }

    public static final void resetLevel() {
        fireHeld = false;
        tickCounter = 0;
        dirty2 = true;
        knockback = 1;
        lavaTimer = knockback;
        checkpointTime = -1;
        countdownValue = 0;
        countdownSteps = 0;
        alPos = -1;
        wallCount = 0;
        pendingLeft = false;
        pendingRight = false;
        fadeTimer = -1;

        loadStrings(4);
        loadSound(1);
        loadStrings(2);
    }

    public static final void prepareMenu() {
        alPos = -1;
        // The sine table is released only the first time. resetPlayState rebuilds it through
        // initSineTable.
        if (!(introReleased)) {
            introReleased = true;
            sinTable = null;
        }

        // clearMenu undoes these loads and reloads frame set 3.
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

        resetScreen();
    }

    public static final void clearMenu() {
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

    public static final void refresh() {
        showEndMessage();
        markNextPage();
    }

    public static final void processKeyInput(int key) {
        // Leaving state 4 applies a pending request at once if dirty2 is set.
        if (gameState == 4) {
            gameState = 2;
            if (dirty2) {
                applyPauseRequest();
            }
        }
        if (containsShort(key, 53)) {
            requestPause();
        }
        // Each direction is tested separately, so one key value can trigger several steer calls.
        if (containsShort(key, 131091)) {
            steer(0);
        }
        if (containsShort(key, 131093)) {
            steer(1);
        }
        if (containsShort(key, 131095)) {
            steer(2);
        }
        if (containsShort(key, 131097)) {
            steer(3);
        }

    }

    public static final void handleConfirmKey(int key) {
        if (containsShort(key, 53)) {
            applyPauseRequest();
        }
    }

    public static final void restartRun() {
        wallCount = 0;
        knockback = 1;
        lavaTimer = knockback;
        counters[0] = 0;
        counters[2] = 1;
        counters[4] = 0;
        counters[3] = 0;
        counters[5] = 0;
        counters[1] = 20;
        // The loop uses the previous arrowCount, so every ball in use is reset before the count
        // drops to 1. The sixth value of each ball is left as is.
        for (int k = 0; k < arrowCount; ++k) {
            ballState[k * 6] = 65024;
            ballState[k * 6 + 1] = 112640;
            ballState[k * 6 + 2] = 0;
            ballState[k * 6 + 3] = 0;
            ballState[k * 6 + 4] = 0;
        }
        arrowCount = 1;
        dirty = true;
        dirty2 = true;
        fireHeld = false;
        clearFlagForSlot(36, 6);
        finished = false;
        // Picks 70 or 71 by the parity of currentTime2 / 16.
        if (currentTime2 / 16 % 2 == 0)
            dequeueAndMarkReady(70);
        else
            dequeueAndMarkReady(71);
        carActive[2] = false;
        carActive[1] = true;
        carActive[4] = false;
        carActive[3] = true;
    }
}

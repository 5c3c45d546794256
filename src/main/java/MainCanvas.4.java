import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class MainCanvas extends GameCanvas implements Runnable {

    public static int frameCounter;
    public static final byte[] trnsChunk = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static short[][] shortTable;
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * 0x40, 1 and 0x10 are FACE_PROPORTIONAL, STYLE_BOLD and SIZE_LARGE.
     */
    public static Font largeFont = Font.getFont(0x40, 1, 0x10);
    /**
     * Same as smallFont: FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
     */
    public static Font fontSmall = Font.getFont(0x0, 0x0, 0x8);
    public static int selectedIndex = -1;
    public static boolean paused2;
    public static int stateIndex;
    public static int[] dpadState = new int[4];
    public static short[] flags;
    public static boolean paused;
    public static String[] messages = new String[106];
    public static int[] costs = new int[20];
    public static boolean redrawRequested;
    public static boolean soundReady;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream dataIn;
    /**
     * When set, no loading screen is shown while text is laid out.
     */
    public static boolean loadingHidden;
    public static int[] itemList = new int[8];
    public static int itemCount;
    public static int currentTableId;
    /**
     * Score table: score, rank, value, timestamp and id, ten entries each.
     */
    public static int[] choiceIndexes;
    /**
     * Score table names followed by their extra texts, ten entries each.
     */
    public static String[] rankNames;
    /**
     * Number of text lines that fit on one page.
     */
    public static int gridWidth;
    /**
     * Number of laid out text lines.
     */
    public static int attackTimer;
    /**
     * Number of text pages.
     */
    public static int explodeTime;
    /**
     * Highest first line that can be scrolled to.
     */
    public static int difficulty;
    /**
     * Per line: alignment tag, or -0xffff for a two-column line.
     */
    public static int[] entityX = new int[100];
    /**
     * Per line: its text, or the left column of a two-column line.
     */
    public static String[] entityNames = new String[100];
    /**
     * Right column of two-column lines.
     */
    public static String[] entityTexts = new String[100];
    /**
     * Per line: row group number, or -1 for none.
     */
    public static int[] entityY = new int[100];
    /**
     * True once a text layout is complete.
     */
    public static boolean bossActive;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int textFont;
    public static int scrollLine;
    /**
     * Width available for a text line.
     */
    public static int goalY;
    public static int yPos;
    public static int baseX;
    public static int rowH;
    public static String currentMsg;
    /**
     * Seconds of the day of the date being formatted.
     */
    public static int dPos;
    public static int dayOfMonth;
    public static int monthOfYear;
    public static int gemCount;
    /**
     * The formatted date as it is being evaluated.
     */
    public static String dateText;
    public static int bgIndex;
    public static Random random;
    public static boolean boostActive;
    public static boolean shieldActive;
    public static int selectedSlot;
    public static boolean stateChanged;
    public static boolean layoutChanged;
    public static boolean[] carActive;
    public static byte[] flagBytes;
    public static boolean replayMode;
    public static int[] counters;

    public static final int addScoreEntry(int nr, String name, int score, int l, int h, String extra) {
        // Load the table when another one or none is loaded.
        if (currentTableId != nr || choiceIndexes == null) {
            loadScores(nr);
        }

        int i, j, k;
        int index = -1;
        // Finds the first row whose score is strictly lower, so a new equal score goes below the
        // older one.
        for (i = 0; i < 10; i++) {
            if (score > choiceIndexes[i]) {
                if (h == 0) {
                    // Shifting from row 8 down drops row 9, the lowest entry.
                    for (j = 8; j >= i; j--) {
                        for (k = 0; k < 5; k++) {
                            choiceIndexes[j + 1 + 10 * k] = choiceIndexes[j + 10 * k];
                        }
                        for (k = 0; k < 2; k++) {
                            rankNames[j + 1 + 10 * k] = rankNames[j + 10 * k];
                        }
                    }
                } else {
                    int p;
                    p = -1;
                    // The last row that has the same nonzero id wins.
                    for (j = 0; j < 10; j++) {
                        if (choiceIndexes[j + 40] == h) {
                            p = j;
                        }
                    }
                    if (p == -1) {
                        for (j = 8; j >= i; j--) {
                            for (k = 0; k < 5; k++) {
                                choiceIndexes[j + 1 + 10 * k] = choiceIndexes[j + 10 * k];
                            }
                            for (k = 0; k < 2; k++) {
                                rankNames[j + 1 + 10 * k] = rankNames[j + 10 * k];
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
                                choiceIndexes[j + 1 + 10 * k] = choiceIndexes[j + 10 * k];
                            }
                            for (k = 0; k < 2; k++) {
                                rankNames[j + 1 + 10 * k] = rankNames[j + 10 * k];
                            }
                        }
                    }
                }
                if (name == null) {
                    int date;
                    setEpochSeconds(date = (int) (System.currentTimeMillis() / 1000L));
                    if (bgIndex == -1) {
                        // Arguments are era AD, year, 0-based month, day, day of week 1 and
                        // milliseconds of the day. The offset comes back in milliseconds and is
                        // kept in seconds, computed only while bgIndex is -1.
                        bgIndex = TimeZone.getDefault().getOffset(1, gemCount, monthOfYear - 1,
                                dayOfMonth, 1, (dPos * 1000)) / 1000;
                    }
                    setEpochSeconds(date + bgIndex);
                    name = formatDate(messages[27]);
                }
                choiceIndexes[i] = score;
                choiceIndexes[i + 10] = i;
                choiceIndexes[i + 20] = l;
                choiceIndexes[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                choiceIndexes[i + 40] = h;

                rankNames[i] = name;
                // saveScores uses writeUTF, which throws on null, so no name or extra text may be
                // null.
                rankNames[i + 10] = (extra == null ? "" : extra);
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
            if (choiceIndexes[i] == prevScore && choiceIndexes[i + 40] != 0) {
                choiceIndexes[i + 10] = j;
            } else {
                choiceIndexes[i + 10] = i + 1;
                j = i + 1;
                prevScore = choiceIndexes[i];
            }
        }
        saveScores();
        return index;
    }

    public static final boolean loadScores(final int type) {
        if (choiceIndexes == null) {
            choiceIndexes = new int[10 * 5];
            rankNames = new String[10 * 2];
        }
        currentTableId = type;

        byte[] sd;
        // The record name is "420" plus the table id and must match saveScores.
        if ((sd = readRecord(new StringBuffer("420").append(currentTableId).toString())) != null) {
            try {
                DataInputStream dataIS = new DataInputStream(
                        new ByteArrayInputStream(sd));
                // Read order must match saveScores: 50 ints, then 20 UTF strings.
                for (int i = 0; i < choiceIndexes.length; i++) {
                    choiceIndexes[i] = dataIS.readInt();
                }
                for (int i = 0; i < rankNames.length; i++) {
                    rankNames[i] = dataIS.readUTF();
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
            for (int i = 0; i < choiceIndexes.length; i++) {
                dataOS.writeInt(choiceIndexes[i]);
            }
            for (int i = 0; i < rankNames.length; i++) {
                dataOS.writeUTF(rankNames[i]);
            }
        } catch (Exception e) {
            return false;
        }
        return writeRecord(new StringBuffer("420").append(currentTableId).toString(), sd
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
        if (choiceIndexes == null) {
            choiceIndexes = new int[10 * 5];
            rankNames = new String[10 * 2];
        }
        currentTableId = type;

        // reset the high scores
        for (int i = 0; i < 10; i++) {
            choiceIndexes[i + 10] = i + 1;
            choiceIndexes[i] = scoreForLevel(type, i);

            choiceIndexes[i + 20] = getDefaultIndex(type, i);
            rankNames[i] = getPlayerName(type, i);
            // Id 0 never matches an entry that has an id in addScoreEntry.
            choiceIndexes[i + 40] = 0;
            choiceIndexes[i + 30] = ((int) (System.currentTimeMillis() / 1000L));
            rankNames[i + 10] = "";
        }
        saveScores();
    }

    public static final String formatScores(final int type) {
        if (currentTableId != type || choiceIndexes == null) {
            loadScores(type);
        }
        StringBuffer cName = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // layoutText ends a line at each char 20, so entries need no newline; char 21 puts the
            // score into the second column.
            cName.append((char) 20);
            cName.append(choiceIndexes[i + 10]);
            cName.append(' ');
            cName.append(rankNames[i]);
            cName.append((char) 21);
            cName.append(choiceIndexes[i]);
        }
        return cName.toString();
    }

    /**
     * Splits the text into lines that fit the given width. Char 20 and 22 change
     * the alignment, char 21 starts a second column, char 24 marks a row group.
     */
    public static final void layoutText(final int font, String text, int w, int h, boolean initWidgetPositions) {
        if (initWidgetPositions) {
            // Store settings for later use during relayout operations.
            yPos = font;
            currentMsg = text;
            baseX = w;
            rowH = h;
        }

        int i = 0;
        int start = -1;
        // the last found space char
        int lastBreak = -1;
        int lastTag = 17;

        // let's clean up
        for (int k = 0; k < 100; k++) {
            entityNames[k] = null;
            entityTexts[k] = null;
        }
        System.gc();

        // the width available for the text
        goalY = w;
        gridWidth = h / fontHeight(font);

        if (gridWidth < 1) {
            gridWidth = 1;
        }

        attackTimer = 0;

        String twoColumnRemainder = null;
        int twoColumnPos = -1;
        boolean textStarted = false;

        // clear the row group list
        for (int k = 0; k < 100; k++) {
            entityY[k] = -1;
        }

        int columnCount = 0;
        int consecutiveRows = 0;
        int columnStart = -1;
        int lastMark = (int) System.currentTimeMillis();
        // Stays false during layout, so drawText draws nothing from half-built lines, for example
        // while showLoading runs.
        bossActive = false;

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
                // At a newline the lines since the row-group mark get the group number, which
                // drawText shows as a row background.
                if (columnStart != -1 && consecutiveRows != 0) {
                    consecutiveRows--;
                    for (; consecutiveRows > 0; consecutiveRows--) {
                        entityY[columnStart + (consecutiveRows - 1)] = columnCount;
                    }
                }
                consecutiveRows = 0;
                columnStart = -1;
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
            } else if (!bBreak && textWidth(font, text.substring(start + 1, i + 1)) >= goalY) {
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
                    entityNames[attackTimer] = twoColumnRemainder;
                    entityTexts[attackTimer] = text.substring(twoColumnPos + 1, j);
                    entityX[attackTimer] = -0xffff;
                    twoColumnPos = -1;
                } else {
                    // When breaking after a space, the line ends before it and start moves onto
                    // it, so the space is dropped.
                    entityNames[attackTimer] = text.substring(start + 1, j);
                    entityX[attackTimer] = lastTag;
                }
                start = j;
                i = j;

                if (bLineBreak) {
                    start--;
                }

                int sep;
                // A line holding char 24 opens a row group. It is not counted, so the next line
                // takes its slot.
                if ((sep = entityNames[attackTimer].indexOf(24)) != -1) {
                    columnCount++;
                    // remove the separator
                    entityNames[attackTimer] = new StringBuffer().append(entityNames[attackTimer].substring(0, sep))
                            .append(entityNames[attackTimer].substring(sep + 1)).toString();
                    columnStart = attackTimer;
                    attackTimer--;
                }
                consecutiveRows++;
                // one more line finished
                attackTimer++;

                lastBreak = -1;
                textStarted = false;
                if (tag != -1) {
                    lastTag = tag;
                }
                int tmpWidth;
                if ((tmpWidth = textWidth(font, entityNames[attackTimer - 1])) > maxLineWidth) {
                    maxLineWidth = tmpWidth;
                }
            }
        }
        explodeTime = 0;
        // Pages rounded up: 23 lines at 10 per page give 3; no lines give 0.
        while (explodeTime * gridWidth < attackTimer) {
            explodeTime++;
        }
        // Negative when the text fits one page.
        difficulty = attackTimer - gridWidth;
        bossActive = true;
        System.gc();
    }

    public static final void drawText(int font, int x, int y, int firstLine) {
        if (!bossActive) {
            return;
        }
        int line = firstLine;
        while (line < firstLine + gridWidth && line < attackTimer) {
            // Lines outside the arrays are skipped without moving y.
            if (line >= 0 && line < 100) {
                int align = entityX[line];
                int lineX = x;
                boolean twoColumns = false;
                // -0xffff marks a two-column line: left part drawn with tag 20, right part with
                // tag 24 at the right edge.
                if (align == -0xffff) {
                    align = 20;
                    twoColumns = true;
                }
                if ((align & 1) != 0) {
                    lineX = x + (goalY >> 1);
                }
                if ((align & 8) != 0) {
                    lineX = x + goalY;
                }
                int lineHeight = fontHeight(font);
                if (entityY[line] != -1) {
                    drawRowBackground(entityY[line], y, lineHeight);
                }
                drawString(font, entityNames[line], lineX, y, align);
                if (twoColumns) {
                    drawString(font, entityTexts[line], lineX + goalY, y, 24);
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
        if ((textHeight = attackTimer * fontHeight(font)) < textBoxHeight) {
            textY = textY + (textBoxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            // shrink the box to the text
            if (explodeTime == 1) {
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
        if (key == 2 && ++scrollLine > difficulty) {
            scrollLine = difficulty;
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
        dPos = seconds % 86400;
        // 1461 days are four years, so every fourth counted year has a leap day.
        gemCount = (dayOfMonth * 4 + 3) / 1461;
        dayOfMonth -= gemCount * 1461 / 4;
        // 153 days span the five months March to July, which makes this a month index 0..11
        // counted from March.
        monthOfYear = (dayOfMonth * 5 + 2) / 153;
        dayOfMonth += 1 - (monthOfYear * 153 + 2) / 5;
        // Indexes 10 and 11 are January and February, which belong to the next calendar year.
        int yearCarry = monthOfYear / 10;
        monthOfYear += 3 - 12 * yearCarry;
        gemCount += yearCarry;
    }

    public static final void formatDateField(int field, int value, int width) {
        String s = new StringBuffer().append(value).toString();
        dateText = insertField(dateText, s, field);
    }

    public static final String formatDate(String pattern) {
        dateText = pattern;
        // Fields 1 to 6 are year, month, day, hour, minute and second.
        formatDateField(1, gemCount, 4);
        formatDateField(2, monthOfYear, 2);
        formatDateField(3, dayOfMonth, 2);
        formatDateField(4, dPos / 3600, 2);
        formatDateField(5, dPos / 60 % 60, 2);
        formatDateField(6, dPos % 60, 2);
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
        clearFlag(46);
        clearFlag(47);
        clearFlag(14 + counters[1] / 10);
        clearFlag(24 + counters[1] % 10);
        counters[1] += 4;
        // Capped at 20, so the tens flag stays within 14..16.
        if (counters[1] > 20) {
            counters[1] = 20;
        }
        setFlag(14 + counters[1] / 10);
        setFlag(24 + counters[1] % 10);
        for (int i = 72; i <= 79; i++) {
            clearFlag(i);
        }
        clearFlag(70);
        clearFlag(71);
        counters[3] = 0;
        clearFlag(82);
        clearFlag(80);
        clearFlag(81);
        carActive[2] = false;
        carActive[1] = true;
        clearFlag(10);
        clearFlag(92);
        boostActive = false;
        carActive[4] = false;
        carActive[3] = true;
        clearFlag(11);
        clearFlag(93);
        shieldActive = false;
        if (!replayMode) {
            unlockFlag(36, 6);
        }
        for (int i = 94; i <= 97; i++) {
            clearFlag(i);
        }
        selectedSlot = -1;
        for (int i = 56; i <= 59; i++) {
            clearFlag(i);
        }
        for (int i = 0; i <= 4; i++) {
            clearFlag(i + 60);
            clearFlag(i + 64);
            clearFlag(i + 41);
        }
        counters[0] = 0;
        counters[4] = 0;
        clearFlag(68);
        clearFlag(69);
        clearFlag(45);
    }

    public static final void setGroupTimers(int duration) {
        for (int i = 48; i <= 55; i++) {
            setFlagTimer(i, 2, duration, false);
        }
    }

    public static final void unlockNextSlot() {
        // Unlocks only the first slot whose flagBytes[83 + i] is 0. When all five are set nothing
        // happens.
        for (int i = 0; i < 5; i++) {
            if (flagBytes[83 + i] == 0) {
                addFlagBits(i + 36, 0, 4194303);
                addFlagBits(i + 83, 0, 4194303);
                // Flags 88.. exist for the first four slots only.
                if (i < 4) {
                    addFlagBits(i + 88, 0, 4194303);
                }
                return;
            }
        }
    }

    public static final void awardBonus(int id) {
        // Example: counters[0] = 2 gives 5000 points, also given as bonus points because
        // counters[0] > 0.
        int points = 1000 + 2000 * counters[0];
        startEffect(100);
        addFlagBits(id, 8, 115);
        if (!replayMode) {
            addPoints(points);
            if (counters[0] > 0) {
                addBonusPoints(points);
            }
            if (!replayMode) {
                playSound(19, 128, 1);
            }
        }
    }

    public static final void collectPickup(int id) {
        int soundId = -1;
        // In replay mode a pickup changes no flags, points or counters.
        if (!replayMode) {
            setFlag(id);
            soundId = 25;
            addPoints(2000);
            addExtraPoints(3000);
            counters[3]++;
            // Flags already at 1 keep their state.
            for (int i = 72; i <= 79; i++) {
                if (flagBytes[i] != 1) {
                    setFlagTimer(i, 2, 400, false);
                }
            }
            // all eight collected: mark the set as complete once
            if ((flagBytes[82] & 2) != 2 && counters[3] == 8) {
                for (int i = 72; i <= 79; i++) {
                    // Timer modes cycle through 4..7 across the eight flags.
                    setFlagTimer(i, i % 4 + 4, 1000, true);
                }
                addFlagBits(82, 2, 4194303);
            }
        }
        if (!replayMode && soundId >= 0) {
            playSound(soundId, 128, 1);
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Main canvas of the game: menu state, key handling, player name entry and menu painting.
// Menu items are stored in menuData from offset 287, four shorts per item:
// type, target, state and label text index.
public final class MainCanvas extends GameCanvas implements Runnable {
	public static int tick;
	public static final byte[] paletteTag = "PLTE".getBytes();
	public static final byte[] trnsChunk = "tRNS".getBytes();
	public static short[][] shortTables;
	public static byte[] dataBuffer = new byte[12359];
	public static int dataOffset = 0;
	public static boolean[] soundLoaded;
	public static Player[] players;
	public static Font boldFont = Font.getFont(64, 1, 0);
	public static Font largeBoldFont = Font.getFont(64, 1, 16);
	public static int textShift;
	public static int canvasHeight = 180;
	public static int currentTime;
	public static boolean needsRepaint;
	public static int lastMoveTime;
	public static boolean paused;
	public static byte[] options;
	public static short[] menuData;
	public static boolean hideSoftkeys;
	public static String[] messages = new String[106];
	public static int[] slotValues = new int[20];
	public static int stateCounter = 0;
	public static Graphics g;
	public static boolean inGame;
	public static boolean menuUpdated;
	public static boolean exitRequested;
	public static boolean showSplash;
	public static boolean editing;
	public static boolean splashInitialized;
	public static int pendingItem;
	public static String editText;
	// Stack of the menu ids currently opened
	public static int[] levels = new int[5];
	// Stack that memorizes the cursor positions for ancestor menus
	public static int[] posMatrix = new int[5];
	// Menu item ids of the current menu
	public static int[] list = new int[8];
	public static int curLev;
	public static int selectedItem;
	public static int itemCount;
	public static int menuType;
	public static int menuParam;
	public static int itemOffset;
	public static String pageText;
	public static int textScroll;
	public static int itemVisibleRows;
	public static int cursorY;
	public static String[] playerNames;
	// Focused entry on the name screen (-2 is the confirm item, -1 the player count item)
	public static int nameCursor;
	public static int nameEditMode;
	public static int lastKey;
	public static int lastKeyTick;
	public static byte charIndex;
	public static int nameOffset;
	public static int nameVisibleRows;
	public static int playerCount;
	public static int maxPlayers;
	public static int macroScroll;
	public static int[] offsetTable;
	public static int linesPerPage;
	public static int pageCount;
	public static int scrollMax;
	public static String[] extraTexts = new String[100];
	public static int startTick;
	public static int delayTicks;
	public static boolean running;
	public static int levelIndex;
	public static int score;
	public static int bonus;

	public static final boolean updateMenu() {
		if (showSplash) {
			if (!splashInitialized && !editing) {
				initSplash();
				splashInitialized = true;
			}
			menuUpdated = true;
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
			cursorY = fontHeight(0) + 8 + 1 + (selectedItem - itemOffset) * fontHeight(0);
		} else if (menuType == 3) {
			// nameOffset can go negative because the name screen has two fixed rows, -2 and -1,
			// above the player rows.
			while (nameOffset > nameCursor) {
				nameOffset--;
			}
			while (nameOffset + nameVisibleRows <= nameCursor) {
				nameOffset++;
			}
			cursorY = fontHeight(0) + 8 + 1 + (nameCursor - nameOffset) * fontHeight(0);
		} else {
			cursorY = -1;
		}
		if (editing) {
			cursorY = -1;
		}
		menuUpdated = true;
		return true;
	}

	// Opens the confirmation text for items that need one; returns true when the item may run now
	public static final boolean beginEdit(int item) {
		// A target of 1 on a command item means it asks for confirmation first; the item runs
		// later through item 22, or is dropped by item 23.
		short target = menuData[287 + (item * 4 + 1)];
		if (!editing && target == 1) {
			editing = true;
			pendingItem = item;
			editText = replacePlaceholder(messages[30], messages[menuData[287 + (item * 4 + 3)]], 1);
			// The text area is the 180-pixel screen minus the softkey band (softkey font height +
			// 6) and the header.
			layoutText(0, editText, 176, 180 - (fontHeight(1024) + 6) - (fontHeight(0) + 8 + 1), false);
			macroScroll = 0;
			return false;
		}
		return true;
	}

	public static final void activateItem(int item, int command) {
		short type = menuData[287 + item * 4];
		short target = menuData[287 + (item * 4 + 1)];
		if (type == 1 && command == 1) {
			enterMenu(target);
		}
		if (type == 4 && command == 1) {
			// Flips an option between 0 and 1, which requires stored values to be 0 or 1. Option 0
			// drives sound and option 1 vibration.
			options[target] = (byte) (1 - options[target]);
			saveOptions();
			if (target == 0) {
				applySoundOption();
			}
			if (target == 1 && options[1] != 0) {
				vibrate(300);
			}
		}
		if (type == 2 && command == 1 && beginEdit(item)) {
			runMenuCommand(item);
		}
		if (type == 3 && command == 1 && beginEdit(item)) {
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
			// Runs the deferred item while editing is still true, so beginEdit lets it through
			// instead of reopening the confirmation; editing is cleared only afterwards.
			activateItem(pendingItem, 1);
			editing = false;
		}
		if (item == 23) {
			editing = false;
		}
		if (item == 15) {
			resetScores();
		}
		if (item == 17) {
			options[0] = 1;
		}
	}

	public static final void handleKey(int keys) {
		// First character of each digit key in keyChars
		byte[] keyStarts = new byte[] { 0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51 };
		char[] keyChars = { ' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>', 'a', 'b',
				'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r',
				's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};
		if (editing) {
			if (keyMatches(keys, 196612)) {
				activateItem(22, 1);
			}
			if (keyMatches(keys, 22)) {
				activateItem(23, 1);
			}
			if (keyMatches(keys, 131072) && --macroScroll < 0) {
				macroScroll = 0;
			}
			if (keyMatches(keys, 131074) && ++macroScroll >= pageCount - 1) {
				macroScroll = pageCount - 1;
			}
			return;
		}
		if (showSplash) {
			if (keyMatches(keys, 262153)) {
				showSplash = false;
				unloadFrames(11);
				setGameState(3);
				updateLayout();
				clearKeys();
			}
			return;
		}
		switch (menuType) {
			case 0:
				{
					int step = 0;
					if (keyMatches(keys, 131072)) {
						step = -1;
					}
					if (keyMatches(keys, 131074)) {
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
						short state;
						if ((state = menuData[287 + (list[selectedItem] * 4 + 2)]) == 0) {
							step = 0;
						}
					}
					int item = list[selectedItem];
					// Only the select keys go on: 196612 gives command 1, 131085 command 2 and
					// 131087 command 3.
					if (!keyMatches(keys, 196612) && !keyMatches(keys, 131085) && !keyMatches(keys, 131087)) {
						break;
					}
					int command = 1;
					if (!keyMatches(keys, 196612)) {
						if (keyMatches(keys, 131085)) {
							command = 2;
						} else if (keyMatches(keys, 131087)) {
							command = 3;
						}
					}
					activateItem(item, command);
					break;
				}
			case 1:
				if (keyMatches(keys, 131074)) {
					textScroll++;
				}
				if (keyMatches(keys, 131072)) {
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
						if (keyMatches(keys, 22)) {
							activateItem(21, 1);
							return;
						}
						if (keyMatches(keys, 131072)) {
							// The name cursor cycles through -2 (confirm), -1 (player count) and 0
							// to playerCount - 1.
							nameCursor--;
							if (nameCursor < -2) {
								nameCursor = playerCount - 1;
							}
							needsRepaint = true;
						} else if (keyMatches(keys, 131074)) {
							nameCursor++;
							if (nameCursor == playerCount) {
								nameCursor = -2;
							}
							needsRepaint = true;
						} else if (nameCursor == -1) {
							if (keyMatches(keys, 131087)) {
								// The player count cycles within 1 to maxPlayers in both
								// directions.
								if (--playerCount == 0) {
									playerCount = maxPlayers;
								}
								needsRepaint = true;
							} else if (keyMatches(keys, 131085) || keyMatches(keys, 196612)) {
								if (++playerCount > maxPlayers) {
									playerCount = 1;
								}
								needsRepaint = true;
							}
						} else if (keyMatches(keys, 196612)) {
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
											name = new StringBuffer().append(messages[55]).append(index + 1).toString();
										}
										out.writeUTF(name);
									}
								} catch (Exception e) {}
								writeRecord("mrgdefnames", bytes.toByteArray());
								activateItem(list[0], 1);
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
					if (keyMatches(keys, 4)) {
						// Forgetting the last key makes the next press start a new character, even
						// on the same digit.
						lastKey = -1;
						return;
					}
					int digit;
					if ((digit = digitValue(keys)) != -1) {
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
							playerNames[nameCursor] = new StringBuffer().append(name).append(keyChars[keyStarts[digit] + charIndex]).toString();
						} else if (lastKey != digit || currentTime - lastKeyTick >= 1000) {
							charIndex = 0;
							// Names hold at most 8 characters; at 8 the new character replaces the
							// last one instead of being appended.
							if (name.length() == 8) {
								name = name.substring(0, name.length() - 1);
							}
							playerNames[nameCursor] = new StringBuffer().append(name).append(keyChars[keyStarts[digit] + charIndex]).toString();
						}
						lastKeyTick = currentTime;
						lastKey = digit;
						return;
					}
					if (keyMatches(keys, 196612)) {
						// Leaving edit mode with an empty name restores the default label for that
						// slot.
						if (playerNames[nameCursor].length() == 0) {
							playerNames[nameCursor] = new StringBuffer().append(messages[55]).append(nameCursor + 1).toString();
						}
						nameEditMode = 1;
						needsRepaint = true;
						return;
					}
					if (keyMatches(keys, 22)) {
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
		if (keyMatches(keys, 22)) {
			if (curLev == 0) {
				if (inGame) {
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
		curLev = -1;
	}

	public static final void loadMenu() {
		int menuId = levels[curLev];
		// menuData[269 + menuId] gives the start of the menu's record, read relative to 177: type,
		// parameter, then type-specific fields.
		short menuStart = menuData[269 + menuId];
		menuType = menuData[177 + menuStart];
		menuParam = menuData[177 + (menuStart + 1)];
		itemCount = 0;
		itemOffset = 0;
		if (menuType == 0) {
			// The field at +2 holds the item count and item ids start at +3. Entries of -1 and
			// items with state 2 are left out. list holds 8 ids, so at most 8 may remain.
			for (int index = 3; index < menuData[177 + (menuStart + 2)] + 3; index++) {
				short item;
				if ((item = menuData[177 + (menuStart + index)]) != -1 && menuData[287 + (item * 4 + 2)] != 2) {
					list[itemCount] = item;
					itemCount++;
				}
			}
			return;
		}
		if (menuType == 1) {
			short textKind = menuData[177 + (menuStart + 2)];
			short textId = menuData[177 + (menuStart + 3)];
			switch (textKind) {
				case 1:
					pageText = messages[textId];
					if (menuId == 11) {
						pageText = new StringBuffer().append(pageText).append("\n\n").append(messages[2]).toString();
					}
					break;
				case 2:
					if (textId < 256) {
						pageText = buildPageText(textId);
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
			maxPlayers = menuData[177 + (menuStart + 2)];
			// The confirm item is kept in list[0] and itemCount stays 0. paintMenu reads the label
			// of list[0] for the -2 row.
			list[itemCount] = menuData[177 + (menuStart + 4)];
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
				}
			} catch (Exception e) {
				savedCount = 0;
			}
			// Slots not filled from the record get the default label plus their 1-based number, so
			// all 8 entries are non-null.
			for (int index = savedCount; index < 8; index++) {
				playerNames[index] = new StringBuffer().append(messages[55]).append(index + 1).toString();
			}
			return;
		}
	}

	public static final void enterMenu(int menuId) {
		// curLev is -1 after resetMenu, so opening the root menu saves no cursor. levels and
		// posMatrix allow 5 nested menus.
		if (curLev >= 0) {
			posMatrix[curLev] = selectedItem;
		}
		curLev++;
		levels[curLev] = menuId;
		selectedItem = 0;
		loadMenu();
	}

	public static final void leaveMenu() {
		curLev--;
		// Restores the cursor of the parent; loadMenu resets itemOffset and updateMenu scrolls it
		// back into view.
		selectedItem = posMatrix[curLev];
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
		g.setColor(3151106);
		if (up) {
			fillTriangle(88 - halfWidth, y - 1, 88, y - height - 1, 88 + halfWidth, y - 1);
		}
		if (down) {
			fillTriangle(88 - halfWidth, y + 1, 88, y + height + 1, 88 + halfWidth, y + 1);
		}
		y--;
		g.setColor(16577030);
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
		g.setColor(16577030);
		if (leftLabel != -1) {
			drawText(1024, messages[leftLabel], 2, 179 - fontHeight(1024), 20);
		}
		if (rightLabel != -1) {
			drawText(1024, messages[rightLabel], 174, 179 - fontHeight(1024), 24);
		}
	}

	public static final void paintMenu() {
		setClipRect(0, 0, 176, 180);
		if (editing) {
			drawBackground();
			int top = fontHeight(0) + 8 + 1;
			g.setColor(16777215);
			drawLines(0, 0, top, macroScroll * linesPerPage);
			boolean up = false;
			if (macroScroll > 0) {
				up = true;
			}
			boolean down = false;
			if (macroScroll < pageCount - 1) {
				down = true;
			}
			drawScrollArrows(up, down);
			drawSoftkeys(28, 29);
			return;
		}
		if (showSplash) {
			drawSplash();
			drawSoftkeys(88, -1);
			return;
		}
		drawBackground();
		int y = fontHeight(0) + 8 + 1;
		int leftLabel = -1;
		int spare = 0;
		boolean up = false;
		boolean down = false;
		int rightLabel;
		if (curLev > 0) {
			rightLabel = 32;
		} else if (inGame) {
			rightLabel = 35;
		} else {
			rightLabel = 34;
		}
		switch (menuType) {
			case 0:
				for (int row = itemOffset; row < itemCount && row - itemOffset < itemVisibleRows; row++) {
					int base = list[row] * 4;
					short type = menuData[287 + base];
					short target = menuData[287 + (base + 1)];
					short state = menuData[287 + (base + 2)];
					short label = menuData[287 + (base + 3)];
					String text = messages[label];
					int color = 3151106;
					if (type == 4) {
						String prefix = new StringBuffer().append(text).append(" : ").toString();
						if (options[target] == 1) {
							text = new StringBuffer().append(prefix).append(messages[36]).toString();
						} else {
							text = new StringBuffer().append(prefix).append(messages[37]).toString();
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
					g.setColor(color);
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
					Object none = null;
					g.setColor(3151106);
					drawLines(0, 0, fontHeight(0) + 8 + 1, textScroll);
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
							g.setColor(16777215);
						} else {
							g.setColor(3151106);
						}
						drawText(0, messages[menuData[287 + (list[0] * 4 + 3)]], 88, lineY, 17);
						lineY += fontHeight(0);
						row++;
					}
					if (nameOffset <= -1) {
						if (nameCursor == -1) {
							g.setColor(16777215);
						} else {
							g.setColor(3151106);
						}
						drawText(0, replacePlaceholder(messages[8], new StringBuffer().append(playerCount).toString(), 1), 88, lineY, 17);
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
							name = new StringBuffer().append(name).append('_').toString();
						} else if (name == null) {
							name = "--------";
						}
						if (row == nameCursor) {
							g.setColor(16777215);
						} else {
							g.setColor(3151106);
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
}

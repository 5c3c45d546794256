import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable {
   public static int viewY;
   /**
    * The ASCII-only literals give the same bytes under any default encoding. These are the PNG
    * chunk type names.
    */
   public static final byte[] trnsChunk = "tRNS".getBytes();
   public static final byte[] IEND_CHUNK = "IEND".getBytes();
   public static short[][] shortTable;
   public static int stateCounter = 0;
   public static PlayerListener playerListener;
   /**
    * Proportional face, bold style, large size, following the MIDP Font constants.
    */
   public static Font boldFont = Font.getFont(64, 1, 16);
   /**
    * System face, plain style, small size.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static boolean gameOver;
   public static int currentMode;
   public static boolean paused;
   public static String[] messages = new String[106];
   public static int[] costs = new int[20];
   public static boolean dirty;
   public static ByteArrayOutputStream outputBuffer;
   public static int[] itemList = new int[8];
   public static String[] textEntries;
   public static int stepCount;
   public static boolean pendingLeft;
   public static boolean pendingRight;
   public static int fadeTimer;
   public static short[] sinTable;
   public static boolean dirty2;
   public static int knockback;
   public static int lavaTimer;
   public static int checkpointTime;
   public static boolean redrawPending;
   public static int ahPos;
   public static boolean[] carActive;
   public static byte[] flagBytes;
   public static boolean finished;
   public static int[] arrowTimes;
   public static int[] counters;
   public static boolean doubleJump;
   public static int extraCount;
   public static int currentTime2;

   // Handles an event of the given type for one object and plays its sound, if any.
   public static final boolean handleEvent(int objectIndex, int eventType, int eventArg) {
      int unusedIndex = 0;
      int soundId = -1;
      int soundLevel = 128;
      int unusedValue = 0;
      boolean result = true;
      switch (eventType) {
         case 0:
            // A car only switches on a two-step input: arg 4 or 5 arms a side, and a later arg 1
            // or 3 for that same side consumes it. A lone 1 or 3 does nothing.
            if (eventArg == 4) {
               pendingLeft = true;
            } else if (eventArg == 5) {
               pendingRight = true;
            }

            if (eventArg == 1 && pendingLeft) {
               carActive[1] = true;
               carActive[2] = false;
               pendingLeft = false;
               dequeueAndClear(10);
               dequeueAndClear(92);
               soundId = 21;
            } else if (eventArg == 3 && pendingRight) {
               carActive[3] = true;
               carActive[4] = false;
               pendingRight = false;
               dequeueAndClear(11);
               dequeueAndClear(93);
               soundId = 21;
            }

            if (eventArg == 2) {
               initGame();
               resetRound();
               result = false;
            }
            break;
         case 6:
            drawStatus(107);
            break;
         case 7:
            drawStatus(109);
            break;
         case 8:
            drawStatus(111);
            break;
         case 11:
            addMoves(2000);
            if (eventArg == 1) {
               int delay = 0;
               // Bit 2 of a flag byte is tested apart from the value 1, which other checks compare
               // against directly.
               if ((flagBytes[45] & 2) == 2 && !finished) {
                  soundId = 17;
                  soundLevel = 160;
                  if (flagBytes[87] != 1) {
                     for(int slot = 0; slot < 5; ++slot) {
                        // Only the first slot with bit 2 set is taken, because of the break.
                        // counters[2] becomes 2, 4, ..., 10 for slots 0..4.
                        if ((flagBytes[83 + slot] & 2) == 2) {
                           if (flagBytes[87] != 1) {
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
                  if (flagBytes[87] == 1) {
                     addMoves(20000);
                  } else {
                     addMoves(5000);
                  }
               } else if (!finished) {
                  enqueueItemWithFlag(45, 3, 600, false);
                  if (flagBytes[87] != 1) {
                     delay = showMessage(messages[76]);
                  }

                  soundId = 22;
               }

               // For a non-negative random int, shifting by 28 keeps three bits (0..7), so speed
               // falls between -2500 and -9668.
               int speed = -(2500 + (nextRandomPositive() >> 28 << 10));
               // Once finished, every relaunch uses a fixed 500 delay and a fixed -3500 speed.
               if (finished) {
                  delay = 500;
                  speed = -3500;
               }

               initCar(objectIndex, 60544, 11904, speed, 0, delay + 750, false);
               result = false;
            }
            break;
         case 20:
            if ((eventArg == 4 || eventArg == 1) && flagBytes[76] == 0) {
               advanceTurn(76);
            } else if ((eventArg == 3 || eventArg == 2) && flagBytes[77] == 0) {
               advanceTurn(77);
            }
            break;
         case 21:
            if (eventArg == 1) {
               String prefix = "";
               int unusedDelay = 0;
               addMoves(2000);
               if (flagBytes[92] == 1 && flagBytes[93] == 0 && !finished) {
                  prefix = messages[67] + '\n';
                  carActive[3] = false;
                  carActive[4] = true;
                  dequeueAndMarkReady(11);
                  dequeueAndMarkReady(93);
               }

               if (flagBytes[92] == 0 && !finished) {
                  prefix = messages[66] + '\n';
                  carActive[1] = false;
                  carActive[2] = true;
                  dequeueAndMarkReady(10);
                  dequeueAndMarkReady(92);
               }

               int delay;
               if ((flagBytes[82] & 2) == 2 && !finished) {
                  soundId = 11;
                  soundLevel = 160;
                  enqueueItem(82, 8, 3000);

                  for(int item = 72; item <= 79; ++item) {
                     // 7 - item % 4 gives the values 7, 6, 5, 4, repeating over items 72..79.
                     enqueueItem(item, 7 - item % 4, 3000);
                  }

                  checkpointTime = currentTime2;
                  delay = 3000 + showMessageTimed(prefix + messages[61], 0);
                  counters[3] = 0;
               } else {
                  delay = showMessage(prefix + messages[77]);
                  if (!finished) {
                     enqueueItem(82, 0, delay);
                     soundId = 22;
                  }
               }

               // Here the shift by 7 gives 0..896, so speed falls between -2500 and -3396.
               int speed = -(2500 + (nextRandomPositive() >> 28 << 7));
               if (finished) {
                  delay = 500;
                  speed = -3500;
               }

               initCar(objectIndex, 48256, 62592, speed, speed - 200, delay + 750, false);
               result = false;
            }
            break;
         case 22:
            if (knockback != 0) {
               showMessage(messages[78]);
               vibrate(100);
               soundId = 19;
            }
            break;
         case 23: {
            setFlagForSlot(36, 6);
            if (knockback != 0) {
               lavaTimer = knockback;
               knockback = 0;
            }

            int delay = 0;
            int unusedSecond = 0;
            int unusedThird = 0;
            if (!finished) {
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
                  addMoves(bonus);
                  addHighScore(bonus / 2);
                  soundId = 2;
                  soundLevel = 170;
               } else if (counters[1] == 1) {
                  delay = showMessageTimed(messages[58], 0);
                  // ahPos is paid out, then starts again from 10000.
                  addMoves(ahPos);
                  ahPos = 10000;
                  soundId = 3;
                  soundLevel = 190;
                  setMenuItems(delay);
               }
            }

            if (finished) {
               delay = 500;
            }

            if (eventArg == 1) {
               // arrowTimes holds six ints per object. Offsets 0 and 1 are passed through as the
               // first two initCar values, offsets 2 and 3 are the next pair, and offset 4 is a
               // 0/1 flag.
               initCar(objectIndex, arrowTimes[objectIndex * 6], 3200, 1000, 3000, delay, false);
               result = false;
            } else if (eventArg == 2) {
               initCar(objectIndex, arrowTimes[objectIndex * 6], 3200, 1000, 3000, delay, false);
               result = false;
            } else if (eventArg == 3) {
               initCar(objectIndex, arrowTimes[objectIndex * 6], 3200, 1000, 3000, delay, false);
               result = false;
            }
            break;
         }
         case 25:
            if (eventArg == 1) {
               vibrate(100);
               soundId = 18;
               if (!finished) {
                  addMoves(100);
               }

               enqueueItem(12, 8, 125);
            }
            break;
         case 26:
            if (eventArg == 3) {
               arrowTimes[objectIndex * 6 + 4] = 1;
            }

            // Targets 80 and 81 form a pair. Hitting one marks it and, unless the other already
            // has bit 2 set or equals 1, queues the other. The completion check reads the flag
            // that was just marked.
            if (eventArg == 1 && flagBytes[80] == 0 && !finished) {
               dequeueAndMarkReady(80);
               soundId = 25;
               addMoves(2000);
               if ((flagBytes[81] & 2) != 2 && flagBytes[81] != 1) {
                  enqueueItemWithFlag(81, 1, 1000, false);
               }

               if (flagBytes[80] == 1 && flagBytes[81] == 1) {
                  soundId = 14;
                  soundLevel = 160;
                  enqueueItemWithFlag(80, 0, 2000, true);
                  enqueueItemWithFlag(81, 1, 2000, true);

                  for(int item = 0; item < 4; ++item) {
                     enqueueItem(94 + item, 4 + item % 4, 4194303);
                  }

                  if (flagBytes[132] == 1) {
                     showMessage(messages[81]);
                  } else {
                     showMessage(messages[80]);
                  }

                  // Starting counters[5] at 1 opens the first stage of case 38.
                  counters[5] = 1;
               }
            } else if (eventArg == 2 && flagBytes[81] == 0 && !finished) {
               dequeueAndMarkReady(81);
               soundId = 25;
               addMoves(2000);
               if ((flagBytes[80] & 2) != 2 && flagBytes[80] != 1) {
                  enqueueItemWithFlag(80, 0, 1000, false);
               }

               if (flagBytes[80] == 1 && flagBytes[81] == 1) {
                  soundId = 14;
                  soundLevel = 160;
                  enqueueItemWithFlag(80, 0, 2000, true);
                  enqueueItemWithFlag(81, 1, 2000, true);

                  for(int item = 0; item < 4; ++item) {
                     enqueueItem(94 + item, 4 + item % 4, 4194303);
                  }

                  if (flagBytes[132] == 1) {
                     showMessage(messages[81]);
                  } else {
                     showMessage(messages[80]);
                  }

                  counters[5] = 1;
               }
            }
            break;
         case 27:
            if (eventArg != 1 && eventArg != 2) {
               if (eventArg == 3 || eventArg == 4) {
                  // A bonus is paid only while the item has bit 2 set and its gate flag is still
                  // 0. The gate then advances once.
                  if ((flagBytes[70] & 2) == 2 && flagBytes[72] == 0 && !finished) {
                     dequeueAndClear(70);
                     showMessageTimed(messages[74], 3);
                     addMoves(10000);
                     soundId = 13;
                  }

                  if (flagBytes[72] == 0) {
                     advanceTurn(72);
                  }
               }
            } else {
               if ((flagBytes[71] & 2) == 2 && flagBytes[73] == 0 && !finished) {
                  dequeueAndClear(71);
                  showMessageTimed(messages[74], 3);
                  addMoves(10000);
                  soundId = 13;
               }

               if (flagBytes[73] == 0) {
                  advanceTurn(73);
               }
            }
            break;
         case 30:
            if (eventArg == 1) {
               arrowTimes[objectIndex * 6 + 4] = 0;
            }

            if (eventArg == 2) {
               soundId = 12;
               soundLevel = 160;
               arrowTimes[objectIndex * 6 + 4] = 0;
               // The unary minus binds before the shift, so each value passed is the magnitude
               // divided by 32 and is never negative; -3200 gives 100.
               initCar(objectIndex, arrowTimes[objectIndex * 6], arrowTimes[objectIndex * 6 + 1], arrowTimes[objectIndex * 6 + 2] > 0 ? arrowTimes[objectIndex * 6 + 2] >> 5 : -arrowTimes[objectIndex * 6 + 2] >> 5, arrowTimes[objectIndex * 6 + 3] > 0 ? arrowTimes[objectIndex * 6 + 3] >> 5 : -arrowTimes[objectIndex * 6 + 3] >> 5, 80, false);
               if (!finished) {
                  if (flagBytes[87] == 1) {
                     addMoves(6000);
                  } else {
                     addMoves(3000);
                  }

                  // Flags 68 and 69 are set by the mirrored cases 31 and 30. Only the hit that
                  // finds the partner already at 1 shows messages[62] and unlocks the next item.
                  if (flagBytes[69] == 0) {
                     dequeueAndMarkReady(69);
                     if (flagBytes[68] == 1) {
                        if (flagBytes[87] != 1) {
                           showMessageTimed(messages[62], 1);
                           unlockNextItem();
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
            if (eventArg == 2) {
               arrowTimes[objectIndex * 6 + 4] = 0;
            }

            if (eventArg == 1) {
               soundId = 12;
               soundLevel = 160;
               arrowTimes[objectIndex * 6 + 4] = 0;
               initCar(objectIndex, arrowTimes[objectIndex * 6], arrowTimes[objectIndex * 6 + 1], arrowTimes[objectIndex * 6 + 2] > 0 ? arrowTimes[objectIndex * 6 + 2] >> 5 : -arrowTimes[objectIndex * 6 + 2] >> 5, arrowTimes[objectIndex * 6 + 3] > 0 ? arrowTimes[objectIndex * 6 + 3] >> 5 : -arrowTimes[objectIndex * 6 + 3] >> 5, 80, false);
               if (!finished) {
                  if (flagBytes[87] == 1) {
                     addMoves(6000);
                  } else {
                     addMoves(3000);
                  }

                  if (flagBytes[68] == 0) {
                     dequeueAndMarkReady(68);
                     if (flagBytes[69] == 1) {
                        if (flagBytes[87] != 1) {
                           showMessageTimed(messages[62], 1);
                           unlockNextItem();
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
            if (eventArg == 1) {
               vibrate(100);
               soundId = 18;
               addMoves(100);
               enqueueItem(13, 8, 125);
            }
            break;
         case 33:
            if (eventArg == 3) {
               arrowTimes[objectIndex * 6 + 4] = 1;
            }

            if (eventArg == 1 && flagBytes[78] == 0) {
               advanceTurn(78);
            } else if (eventArg == 2 && flagBytes[79] == 0) {
               advanceTurn(79);
            }
            break;
         case 35:
            if (eventArg == 1) {
               dirty2 = true;
            } else if (eventArg == 2) {
               dirty2 = false;
            }
            break;
         case 36:
            if (eventArg == 6) {
               if (!finished && counters[1] == 1) {
                  dequeueAndClear(14 + counters[1] / 10);
                  dequeueAndClear(24 + counters[1] % 10);
                  // The refill to 20 happens only when the counter has run down to 1.
                  counters[1] = 20;
                  dequeueAndMarkReady(14 + counters[1] / 10);
                  dequeueAndMarkReady(24 + counters[1] % 10);
                  enqueueItemWithFlag(34, 8, 300, false);
                  enqueueItemWithFlag(35, 8, 300, false);
               }

               clearFlagForSlot(36, 6);
               knockback = lavaTimer;
               lavaTimer = knockback;
            }

            if (eventArg == 3 && !finished) {
               for(int item = 48; item <= 55; ++item) {
                  enqueueItem(item, 4 + item % 4, 5000);
               }
            }

            if (eventArg == 4) {
               // The arithmetic shift divides by 8 but rounds toward negative infinity, so -1
               // stays -1 rather than reaching 0.
               arrowTimes[objectIndex * 6 + 2] = arrowTimes[objectIndex * 6 + 2] >> 3;
               arrowTimes[objectIndex * 6 + 3] = arrowTimes[objectIndex * 6 + 3] >> 3;
               if ((flagBytes[48] & 2) == 2) {
                  for(int item = 48; item <= 55; ++item) {
                     dequeueAndClear(item);
                  }

                  // Flags 56..58 are taken in order, one per hit. After that, each hit raises the
                  // level in counters[0], which stops at 5.
                  if (flagBytes[56] == 0) {
                     dequeueAndMarkReady(56);
                     addMoves(5000);
                     soundId = 16;
                  } else if (flagBytes[57] == 0) {
                     dequeueAndMarkReady(57);
                     addMoves(5000);
                     soundId = 16;
                  } else if (flagBytes[58] == 0) {
                     dequeueAndMarkReady(58);
                     addMoves(5000);
                     soundId = 16;
                  } else if (flagBytes[59] == 0) {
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

                     counters[4] = currentTime2;
                     // The payout scales with the level: 10000 at level 1 and 30000 at level 5.
                     addMoves(5000 + 5000 * counters[0]);
                  }
               } else {
                  for(int item = 48; item <= 55; ++item) {
                     dequeueAndClear(item);
                  }
               }
            }
            break;
         case 38:
            if (eventArg == 1) {
               int delay = 1000;
               // counters[5] runs in two stages: 1..4, then 5..9. It returns to 0 when a stage
               // ends with the completion branch.
               if (counters[5] >= 1 && counters[5] < 5) {
                  for(int item = 0; item < counters[5]; ++item) {
                     dequeueAndMarkReady(94 + item);
                  }

                  ++counters[5];
                  if (flagBytes[132] != 1) {
                     for(int item = 0; item < 5; ++item) {
                        if (flagBytes[97 + item] == 1 && item == 0) {
                           // fadeTimer equal to -1 means no fade is running, so the start time is
                           // taken only once until it is reset to -1.
                           if (fadeTimer == -1) {
                              soundId = 6;
                              soundLevel = 160;
                              fadeTimer = currentTime2;
                              initCar(objectIndex, arrowTimes[objectIndex * 6], arrowTimes[objectIndex * 6 + 1], 0, 0, delay, false);
                              delay = 0;
                           }

                           enqueueItem(128 + item, 0, 4194303);
                        } else {
                           enqueueItem(128 + item, 0, 500);
                        }
                     }
                  } else if (flagBytes[132] == 1 && flagBytes[97] == 1) {
                     soundId = 8;
                     soundLevel = 170;
                     int messageDelay = showMessageAt(messages[82], 1000, 0);

                     for(int item = 0; item < 4; ++item) {
                        enqueueItemWithFlag(94 + item, 7 - item % 4, messageDelay, false);
                     }

                     for(int item = 0; item < 2; ++item) {
                        enqueueItemWithFlag(80 + item, item % 2, messageDelay, false);
                     }

                     addMoves(15000);
                     counters[5] = 0;
                     fadeTimer = -1;
                     initCar(objectIndex, arrowTimes[objectIndex * 6], arrowTimes[objectIndex * 6 + 1], 0, 0, messageDelay, false);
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

                  if (flagBytes[132] == 1 && !doubleJump) {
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
                     ++extraCount;
                     addMoves(20000);
                     counters[5] = 0;
                     fadeTimer = -1;
                     initCar(objectIndex, arrowTimes[objectIndex * 6], arrowTimes[objectIndex * 6 + 1], 0, 0, messageDelay, false);
                  } else {
                     // The count shown is 9 - counters[5]: 4 at stage 5 and 0 at stage 9. The
                     // payout grows by 2500 per stage, from 5000 at stage 5.
                     int messageDelay = showMessage(replacePlaceholder(messages[75], 5 - (counters[5] - 5 + 1) + "", 1));
                     addMoves(5000 + 2500 * (counters[5] - 5));
                     initCar(objectIndex, arrowTimes[objectIndex * 6], arrowTimes[objectIndex * 6 + 1], 0, 0, messageDelay, false);
                     ++counters[5];
                  }
               }
            }

            if (eventArg == 2) {
               if (counters[5] == 0 && !finished) {
                  addMoves(2500);
               }

               soundId = 15;
               soundLevel = 155;
            }
            break;
         case 39:
            if (eventArg == 1 && flagBytes[74] == 0) {
               advanceTurn(74);
            } else if (eventArg == 2 && flagBytes[75] == 0) {
               advanceTurn(75);
            }
            break;
         default:
            break;
      }

      if (!finished && soundId >= 0) {
         playSoundEffect(soundId, soundLevel, 1);
      }

      return result;
   }

   // Fills the first quadrant with a cosine recurrence, mirrors it to a full turn,
   // then shifts by 270 degrees so each entry holds the sine scaled by 16384.
   public static final void initSineTable() {
      Object unusedRef = null;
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
}

/*
 * Runs a fixed 128 by 128 game screen that switches between menu screens and live play, keyed on
 * inGame and screenState. While inGame is 0, key events set GameWorld's static held and pressed
 * flags, and paint advances and draws the world each frame. Otherwise keyPressed moves through
 * numbered menu states and drawFrame draws the matching screen. Progress, the best score per
 * difficulty and preferences go through ScoreStore records, each selected by saveProgress or
 * findEntry before the write or read. The first paint starts a Timer that runs a RepaintTask every
 * 70 ms, and frame counters in drawFrame time the splash screens, the hint blink and the border
 * pulse.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * screenState values handled here: 0 title after loading, 1 pause menu, 2 result, 3 and 7 item
 * list, 4 main menu, 5 level intro, 6 help, 8 info, 9 best scores, 11 player stats, 12 and 13
 * splash. 99 has no case in keyPressed or drawFrame, so nothing menu-related happens while it is
 * set.
 */
public final class MainCanvas extends FullCanvas {
    /**
     * Rows in the info list (drawInfoList draws 12) and rows that fit on one page. Together they
     * cap the info list cursor at 12 - 5 + 1 = 8, which puts the last row on the bottom visible
     * line.
     */
    public int lineCount = 12;
    public int pageSize = 5;

    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Index of the selected item. Its range depends on the screen: 1-3 on the pause menu, 1-8 on
     * the main menu, 0 to the last message index on the item lists, 1-2 for help and 1-8 for the
     * info list.
     */
    public int cursor = 1;
    public int redrawFlag;
    /**
     * Menu input and menu drawing run only while this exceeds centerX - 5, which is 59 at the
     * fixed width. Screen changes in keyPressed lower it by 5, 15, 25 or 120.
     */
    public int slideOffset;
    public int tick;
    /**
     * Counts frames of the loading notice in drawFrame. 0 means off, and setting it to 2 starts
     * the notice.
     */
    public short notifyTimer = 0;
    /**
     * Shared by every instance and saved to record 10 by savePreferences.
     */
    public static byte playerClass = 1;
    /**
     * Current difficulty, 1 to 3. It also picks which of records 1-3 holds the best score.
     */
    public static short difficulty = 1;
    /**
     * 1 when the main menu's continue item started the level, so the level intro restores the
     * saved player fields after initLevel.
     */
    public byte resumeFlag = 0;
    /**
     * Scratch string that the draw methods reuse for labels they build up.
     */
    public String currentText;
    /**
     * Pixels the intro text has risen; drawIntro resets it once it passes 30.
     */
    public short introOffset = 0;
    /**
     * 0 while the intro text of a freshly started level is still running.
     */
    public byte introDone = 0;
    /**
     * Time of the last accepted menu input. Several screens ignore keys until 100 ms have passed
     * since it, so one press does not pass through two screens.
     */
    public long lastInputTime = System.currentTimeMillis();
    /**
     * Text lines from /ingametextch.txt, 200 slots, read by fixed indexes in the draw methods.
     */
    public String[] texts;
    /**
     * Static line spacing in pixels; the constructor replaces it with the font height.
     */
    public static short lineHeight = 12;
    public Font font;
    public ww_Main midlet;
    /**
     * Starts at 12, the first splash screen.
     */
    public byte screenState = 12;
    /**
     * 0 during play, so keys go to GameWorld and paint runs the world. Any other value routes keys
     * and drawing to the menu screens. setScreen sets it to 1.
     */
    public byte inGame;
    /**
     * Record store for best scores, preferences and the saved player; savePreferences describes
     * the record layout.
     */
    public ScoreStore recordStore;
    /**
     * Frame timer created by the first paint; it is null until then and after stopTimer.
     */
    public Timer timer;
    private TimerTask frameTask;
    /**
     * World state, including the images and the player entity at entities[GameWorld.playerIndex]
     * that the save, load and draw code read.
     */
    public GameWorld game;
    /**
     * Level reached before the latest advance in screen 11. drawMainMenu also writes the
     * difficulty into it while drawing.
     */
    public int savedLevel;
    /**
     * Frames spent on splash screen 12 or 13. Screen 13 resets it at 30; screen 12 does not.
     */
    private int splashFrames;
    /**
     * Cycles 0 to 29 in drawFrame and gates the blinking hint line.
     */
    private int blinkCounter;
    /**
     * X position of the scrolling description in drawItemMenu. Setting it to screenWidth makes the
     * text start at the right edge.
     */
    public int textScroll;

    public MainCanvas(ww_Main m) {
        midlet = m;

        // GameWorld is built before anything below reads or writes its static level fields.
        game = new GameWorld(this);
        recordStore = new ScoreStore();
        // The store must be open before getRecordCount and the reads in loadPreferences.
        recordStore.openStore();

        // An empty store leaves playerClass and difficulty at their defaults of 1.
        if (recordStore.getRecordCount() > 0) {
            // 读取游戏保存的等级
            loadPreferences();
        }

        // continueLevel holds the level that continue resumes at. A saved level above 5 means the
        // game was finished, so it becomes 0, and continue is greyed out and skipped.
        GameWorld.continueLevel = GameWorld.level;
        if (GameWorld.continueLevel > 5) {
            GameWorld.continueLevel = 0;
        }

        try {
            // A missing or unreadable logo leaves imgLogo unset and the exception is ignored.
            // drawFrame checks imgLogo for null on the menu screens.
            game.imgLogo = Image.createImage("/dllogo.png");
        } catch (Exception ex2) {
        }

        // lineHeight follows the small system font, so all text layout below scales with the
        // device font rather than the default 12.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = (short)font.getHeight();

        // The view is fixed at 128 by 128 whatever size the canvas reports, and GameWorld gets the
        // same size.
        GameWorld.viewWidth = 128;
        screenWidth = 128;

        GameWorld.viewHeight = 128;
        screenHeight = 128;

        // With 128 pixels the centre is 64, 64.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        //加载游戏文本
        texts = loadLines("/ingametextch.txt", 200);
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences by the lead byte. Under 128 the byte is
     * taken as is; under 224 five bits are kept and one more byte is read; otherwise four bits are
     * kept and two more are read. For example, C3 A9 gives (3 << 6) | 0x29 = 0xE9. The char array
     * has one slot per byte, which is enough because each char consumes at least one byte.
     */
    private static String decodeUtf8(byte[] data) {
		int length = data.length;
		char[] chars = new char[length];
		int count = 0;

		for (int i = 0; i < length; i++) {
			// Masking with 0xFF turns the signed byte into 0..255 before the range tests.
			int code = data[i] & 0xFF;
			if (code >= 128) {
				if (code < 224) {
					code = (code & 31) << 6;
				} else {
					code = (code & 15) << 12;
					++i;
					code |= (data[i] & 63) << 6;
				}

				// Both branches end by reading the last byte here, and the loop increment then
				// steps past the whole sequence.
				++i;
				code |= data[i] & 63;
			}

			// skip byte order marks and padding
			if (code != '\uFEFF' && code != 0) {
				// Dropping zeros matters because loadLines passes its whole 80-byte buffer,
				// zero-filled after the line, so the padding vanishes here.
				chars[count++] = (char) code;
			}
		}

		return new String(chars, 0, count);
	}


	/**
	 * Reads a resource into a maxLines-slot array, one text line per slot; slots after the last stored
	 * line stay null. A line ends at \n, \r or a NUL byte, and a final line with nothing after it
	 * is not stored. A line longer than 80 bytes overruns tempBytes, and a missing resource makes
	 * getResourceAsStream return null. Either way the exception is caught below and the lines read
	 * so far are returned.
	 */
	private String[] loadLines(String path, int maxLines) {
		InputStream is;
		String[] ret = new String[maxLines];
		// One line's bytes. The buffer is zeroed after each line, so decodeUtf8 sees only the new
		// line followed by padding.
		byte[] tempBytes = new byte[80];
		int tempChar;
		// Next free slot in ret; it advances only past non-empty lines.
		int lineIndex = 0;
		int byteIndex = 0;

		try {
			is = this.getClass().getResourceAsStream(path);

			// Stops at end of stream or once maxLines non-empty lines are stored; any further
			// lines in the file are ignored.
			while ((((tempChar = is.read()) != -1) && (lineIndex < maxLines))) {

				if ((tempChar != '\n') && (tempChar != '\0') && (tempChar != '\r')) {
					tempBytes[byteIndex] = (byte) tempChar;
					byteIndex++;
				} else {
					// Terminating zero, which decodeUtf8 drops along with the rest of the padding.
					tempBytes[byteIndex] = 0;

					ret[lineIndex] = decodeUtf8(tempBytes);

					for (int i = 0; i < 80; i++) {
						tempBytes[i] = 0;
					}

					// empty lines are overwritten by the next one
					if (ret[lineIndex].length() > 0) {
						// With CR LF endings the line ends at CR, and the LF then yields an empty
						// line that stays in the same slot. Such files therefore load their text
						// lines into the same slots as LF-only ones.
						lineIndex++;
					}

					byteIndex = 0;
				}
			}

			is.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

    /**
     * Cancels the frame timer. Because timer is null again, paint creates a new one on its next
     * call.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Static, so other code can switch screens through the canvas held in ww_Main.gameCanvas. It
     * always leaves play mode by setting inGame to 1.
     */
    public static final void setScreen(byte screenId) {
        ww_Main.gameCanvas.inGame = 1;
        ww_Main.gameCanvas.screenState = screenId;
    }

    /**
     * Clears GameWorld's key state; used when the pause menu resumes play.
     */
    private static void clearKeys() {
        GameWorld.clearKeys();
    }

    /**
     * Clears only the held flags; the press flags set by setKeyState are left as they are here.
     * Digit, star and pound keys match on the raw code, and arrows on the mapped action.
     * keyToAction returns 0 for digits, so at most one of the two switches matches any key.
     */
    public final void keyReleased(int keyCode) {
        int action = keyToAction(keyCode);
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                GameWorld.keyUpLeft = false;
            	break;
        	}
        	case Canvas.KEY_NUM2: {
        	    GameWorld.key2 = false;
        	    break;
        	}
        	case Canvas.KEY_NUM3: {
        		GameWorld.keyUpRight = false;
        		break;
        	}
        	case Canvas.KEY_NUM4: {
           		GameWorld.key4 = false;
           		break;
        	}
        	case Canvas.KEY_NUM5: {
        	    GameWorld.keyFire = false;
        	    break;
        	}
        	case Canvas.KEY_NUM6: {
        	    GameWorld.key6 = false;
        	    break;
        	}
        	case Canvas.KEY_NUM7: {
        	    GameWorld.keyDownLeft = false;
        	    break;
        	}
        	case Canvas.KEY_NUM8: {
        	    GameWorld.key8 = false;
        	    break;
        	}
        	case Canvas.KEY_NUM9: {
        	    GameWorld.keyDownRight = false;
        	    break;
        	}
        	case Canvas.KEY_POUND: {
        	    GameWorld.keyInteract = false;
        	    break;
        	}
        	case Canvas.KEY_STAR: {
        	    GameWorld.keyAttack = false;
        	}
     	}

    	// Fire, code -5, has no held flag, so releasing it changes nothing.
    	switch (action) {
        	case Canvas.UP: {
            	GameWorld.keyUp = false;
            	break;
        	}
        	case Canvas.DOWN: {
        	    GameWorld.keyDown = false;
        	    break;
        	}
        	case Canvas.LEFT: {
        	    GameWorld.keyLeft = false;
        	    break;
			}
			case Canvas.RIGHT: {
				GameWorld.keyRight = false;
				return;
			}
        }
    }

    /**
     * A held key repeats the full press, so menus step the cursor again and play sets the press
     * flags again.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Play-mode handler. Each key sets its held flag, which stays true while the key is down, and
     * its press flag, which keyReleased leaves set. Key 0 sets only pressCycle, and pound sets
     * only keyInteract.
     */
    private void setKeyState(int keyCode, int action) {
        switch (keyCode) {
            // Key code -7 leaves play for the pause menu with its first item selected.
            case -7: {
                setScreen((byte) 1);
                cursor = 1;
                break;
            }
            case Canvas.KEY_NUM0: {
                GameWorld.pressCycle = true;
                break;
            }
            case Canvas.KEY_NUM1: {
                GameWorld.keyUpLeft = true;
                GameWorld.pressUpLeft = true;
                break;
            }
            case Canvas.KEY_NUM2: {
                GameWorld.key2 = true;
                GameWorld.press2 = true;
                break;
            }
            case Canvas.KEY_NUM3: {
                GameWorld.keyUpRight = true;
                GameWorld.pressUpRight = true;
                break;
            }
            case Canvas.KEY_NUM4: {
                GameWorld.key4 = true;
                GameWorld.press4 = true;
                break;
            }
            case Canvas.KEY_NUM5: {
                GameWorld.keyFire = true;
                GameWorld.pressFire = true;
                break;
            }
            case Canvas.KEY_NUM6: {
                GameWorld.key6 = true;
                GameWorld.press6 = true;
                break;
            }
            case Canvas.KEY_NUM7: {
                GameWorld.keyDownLeft = true;
                GameWorld.pressDownLeft = true;
                break;
            }
            case Canvas.KEY_NUM8: {
                GameWorld.key8 = true;
                GameWorld.press8 = true;
                break;
            }
            case Canvas.KEY_NUM9: {
                GameWorld.keyDownRight = true;
                GameWorld.pressDownRight = true;
                break;
            }
            case Canvas.KEY_STAR: {
                GameWorld.keyAttack = true;
                GameWorld.pressAttack = true;
                break;
            }
            case Canvas.KEY_POUND: {
                GameWorld.keyInteract = true;
            }
        }

        // Runs after the code switch; for arrow codes only this switch matches.
        switch (action) {
        	case Canvas.UP: {
        	    GameWorld.keyUp = true;
        	    GameWorld.pressUp = true;
        		break;
       		}
        	case Canvas.DOWN: {
        		GameWorld.keyDown = true;
        		GameWorld.pressDown = true;
				break;
       		}
        	case Canvas.LEFT: {
        		GameWorld.keyLeft = true;
        		GameWorld.pressLeft = true;
        		break;
       		}
        	case Canvas.RIGHT: {
        		GameWorld.keyRight = true;
        		GameWorld.pressRight = true;
        		return;
       		}
     	}
    }

    // maps the device's raw soft/arrow key codes to game actions
    private static int keyToAction(int keyCode) {
        switch (keyCode) {
            case -5: {
                return Canvas.FIRE;
            }
            case -4: {
                return Canvas.RIGHT;
            }
            case -3: {
                return Canvas.LEFT;
            }
            case -2: {
                return Canvas.DOWN;
            }
            case -1: {
                return Canvas.UP;
            }
        }
        // Any other code, including the digits, maps to 0, which matches no action case.
        return 0;
    }

    /**
     * In play, every key goes to setKeyState. On menu screens a key counts only while slideOffset
     * exceeds centerX - 5, and the switch on screenState picks the next screen. While slideOffset
     * is at or below that value, menu keys are ignored.
     */
    public final void keyPressed(int keyCode) {
        int action = keyToAction(keyCode);
        if (inGame == 0) {
            setKeyState(keyCode, action);
            return;
        }
        if (slideOffset > centerX - 5) {
            switch (screenState) {
                // Title after loading: a key loads the heading panel, resets the entities and
                // opens the main menu.
                case 0: {
                    // Keys within 100 ms of the last accepted one are dropped.
                    if (System.currentTimeMillis() - lastInputTime > 100) {
                        // The splash logo is released and collected before the heading image
                        // loads; a failed load leaves imgPanel as it was.
                        game.imgLogo = null;
                        System.gc();
                        try {
                            game.imgPanel = ImageLoader.loadImage("/titleheading.png");
                        } catch (Exception ex) {
                        }
                        game.resetEntities();
                        lastInputTime = System.currentTimeMillis();
                        screenState = 4;
                        redrawFlag = 1;
                        slideOffset -= 25;
                        return;
                    }
                    return;
                }
                case 1: {
                    switch (action) {
                        // The pause menu wraps: up from 1 goes to 3, and down from 3 goes to 1.
                        case Canvas.UP: {
                            --cursor;
                            if (cursor < 1) {
                                cursor = 3;
                            }
                            return;
                        }
                        case Canvas.DOWN: {
                            ++cursor;
                            if (cursor > 3) {
                                cursor = 1;
                            }
                            return;
                        }
                        case Canvas.FIRE: {
                            switch (cursor) {
                                // Resume: keys are cleared, and inGame 0 hands keys and paint back
                                // to play.
                                case 1: {
                                    redrawFlag = 1;
                                    slideOffset -= 25;
                                    clearKeys();
                                    // Hands play back as screen 5 does: state 99 draws no menu.
                                    screenState = 99;
                                    inGame = 0;
                                    return;
                                }
                                // Opens the item list from the pause menu; cursor 0 is its first
                                // entry.
                                case 2: {
                                    screenState = 3;
                                    redrawFlag = 1;
                                    slideOffset -= 25;
                                    cursor = 0;
                                    textScroll = screenWidth;
                                    return;
                                }
                                // Quits to the main menu.
                                case 3: {
                                    screenState = 4;
                                    redrawFlag = 1;
                                    slideOffset -= 25;
                                    cursor = 1;
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }
                case 2: {
                    // Result screen: a key stores the score as a best score if it qualifies, then
                    // shows the main menu.
                    if (System.currentTimeMillis() - lastInputTime > 100) {
                        this.saveGame();
                        redrawFlag = 1;
                        slideOffset -= 25;
                        lastInputTime = System.currentTimeMillis();
                        screenState = 4;
                        return;
                    }
                    return;
                }
                // Item list, pause version. The cursor stops at 0 and at the last message index
                // rather than wrapping, and the last entry is the way back.
                case 3: {
                    switch (action) {
                        case Canvas.UP: {
                            --cursor;
                            if (cursor == -1) {
                                cursor = 0;
                            }
                            textScroll = screenWidth;
                            return;
                        }
                        case Canvas.DOWN: {
                            ++cursor;
                            if (cursor == SmsCracker.messages.length) {
                                cursor = SmsCracker.messages.length - 1;
                            }
                            textScroll = screenWidth;
                            return;
                        }
                        case Canvas.FIRE: {
                            if (cursor == SmsCracker.messages.length - 1) {
                                cursor = 1;
                                redrawFlag = 1;
                                slideOffset -= 5;
                                screenState = 1;
                                return;
                            }
                            // An entry for which isEnabled reports true does nothing; the others
                            // are passed by index to ww_Main.scores.start2.
                            if (SmsCracker.isEnabled(this.cursor)) {
                                return;
                            }
                            ww_Main.scores.start2(cursor);
                            return;
                        }
                    }
                    return;
                }
                case 4: {
                    // Main menu, eight items in a ring.
                    if (System.currentTimeMillis() - lastInputTime > 100) {
                        switch (action) {
                            case Canvas.UP: {
                                --cursor;
                                // Item 2 is skipped when there is no continue level or slot2 is
                                // not enabled, so up from 3 lands on 1 and down from 1 lands on 3.
                                // Up from 1 wraps to 8, and down from 8 wraps to 1.
                                if (cursor == 2 && (GameWorld.continueLevel <= 0 || !SmsCracker.isEnabled(Settings.slot2))) {
                                    --cursor;
                                }
                                if (cursor < 1) {
                                    cursor = 8;
                                }
                                return;
                            }
                            case Canvas.DOWN: {
                                ++cursor;
                                if (cursor == 2 && (GameWorld.continueLevel <= 0 || !SmsCracker.isEnabled(Settings.slot2))) {
                                    ++cursor;
                                }
                                if (cursor > 8) {
                                    cursor = 1;
                                }
                                return;
                            }
                            case Canvas.FIRE: {
                                switch (cursor) {
                                    // New game: level 0 with reset counters, then the level intro
                                    // on screen 5.
                                    case 1: {
                                        lastInputTime = System.currentTimeMillis();
                                        screenState = 5;
                                        resumeFlag = 0;
                                        GameWorld.level = 0;
                                        GameWorld.resetCounters();
                                        redrawFlag = 1;
                                        slideOffset -= 25;
                                        return;
                                    }
                                    // Continue needs a saved level and a positive slot2 count, and
                                    // each use takes one from the count. Without both, FIRE does
                                    // nothing.
                                    case 2: {
                                        if (GameWorld.continueLevel > 0 && SmsCracker.getValue(Settings.slot2) > 0) {
                                        	lastInputTime = System.currentTimeMillis();
                                            screenState = 5;
                                            resumeFlag = 1;
                                            GameWorld.level = GameWorld.continueLevel;
                                            if (GameWorld.level == 0) {
                                                GameWorld.resetCounters();
                                            }
                                            SmsCracker.setValue(Settings.slot2,
                                                    SmsCracker.getValue(Settings.slot2) - 1);
                                            redrawFlag = 1;
                                            slideOffset -= 25;
                                            return;
                                        }
                                        return;
                                    }
                                    // Item list, main menu version (screen 7).
                                    case 3: {
                                        screenState = 7;
                                        cursor = 0;
                                        redrawFlag = 1;
                                        slideOffset -= 25;
                                        textScroll = screenWidth;
                                        return;
                                    }
                                    // Info list, opened at its first row.
                                    case 4: {
                                        screenState = 8;
                                        cursor = 1;
                                        redrawFlag = 1;
                                        slideOffset -= 25;
                                        return;
                                    }
                                    case 5: {
                                        // Changing the difficulty clears the level and the continue
                                        // level, then stores playerClass and difficulty.
                                        GameWorld.level = 0;
                                        GameWorld.continueLevel = 0;
                                        ++difficulty;
                                        // The difficulty cycles 1, 2, 3, 1.
                                        if (difficulty > 3) {
                                            difficulty = 1;
                                        }
                                        savePreferences();
                                        return;
                                    }
                                    // Best scores screen.
                                    case 6: {
                                        screenState = 9;
                                        redrawFlag = 1;
                                        slideOffset -= 25;
                                        return;
                                    }
                                    // Help screen.
                                    case 7: {
                                        screenState = 6;
                                        cursor = 1;
                                        redrawFlag = 1;
                                        slideOffset -= 25;
                                        return;
                                    }
                                    // Exit: preferences are stored before the MIDlet is destroyed.
                                    case 8: {
                                        savePreferences();
                                        this.midlet.destroyApp(false);
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                case 5: {
                    // Level intro: a key starts the level. saveGame runs first, so the score so
                    // far can become the best score.
                    if (System.currentTimeMillis() - lastInputTime > 100) {
                        lastInputTime = System.currentTimeMillis();
                        redrawFlag = 0;
                        this.saveGame();
                        // Past level 5 there is no level to start, so the result screen shows
                        // instead.
                        if (GameWorld.level > 5) {
                            this.saveGame();
                            screenState = 2;
                            return;
                        }
                        // initLevel builds the level. updateCamera is called with 1 here, while
                        // play frames call it with 0.
                        game.initLevel();
                        if (resumeFlag == 1) {
                            // loadPlayer runs after initLevel, so the saved fields are written
                            // into the player entity after initLevel has run.
                            loadPlayer();
                        }
                        resumeFlag = 0;
                        game.updateCamera(1);
                        // screenState 99 with inGame 0 switches paint to play, and introDone 0
                        // starts the intro text.
                        screenState = 99;
                        inGame = 0;
                        introDone = 0;
                        return;
                    }
                    return;
                }
                case 6: {
                    // Help: the cursor clamps to 1..2, and FIRE returns to the main menu.
                    switch (action) {
                        case Canvas.UP: {
                            --cursor;
                            if (cursor < 1) {
                                cursor = 1;
                            }
                            return;
                        }
                        case Canvas.DOWN: {
                            ++cursor;
                            if (cursor > 2) {
                                cursor = 2;
                            }
                            return;
                        }
                        case Canvas.FIRE: {
                            cursor = 1;
                            redrawFlag = 1;
                            slideOffset -= 5;
                            screenState = 4;
                            return;
                        }
                    }
                    return;
                }
                case 7: {
                    // Same list as screen 3, but the back entry returns to the main menu (4).
                    switch (action) {
                        case Canvas.UP: {
                            --cursor;
                            if (cursor == -1) {
                                cursor = 0;
                            }
                            textScroll = screenWidth;
                            return;
                        }
                        case Canvas.DOWN: {
                            ++cursor;
                            if (cursor == SmsCracker.messages.length) {
                                cursor = SmsCracker.messages.length - 1;
                            }
                            textScroll = screenWidth;
                            return;
                        }
                        case Canvas.FIRE: {
                            if (cursor == SmsCracker.messages.length - 1) {
                                cursor = 1;
                                redrawFlag = 1;
                                slideOffset -= 5;
                                screenState = 4;
                                return;
                            }
                            if (SmsCracker.isEnabled(cursor)) {
                                return;
                            }
                            ww_Main.scores.start2(cursor);
                            return;
                        }
                    }
                    return;
                }
                case 8: {
                    switch (action) {
                        case Canvas.UP: {
                            --cursor;
                            if (cursor < 1) {
                                cursor = 1;
                            }
                            return;
                        }
                        case Canvas.DOWN: {
                            ++cursor;
                            // With 12 rows and 5 per page, the cursor stops at 8.
                            if (cursor > this.lineCount - this.pageSize + 1) {
                                cursor = this.lineCount - this.pageSize + 1;
                            }
                            return;
                        }
                        case Canvas.FIRE: {
                            cursor = 1;
                            redrawFlag = 1;
                            slideOffset -= 5;
                            screenState = 4;
                            return;
                        }
                    }
                    return;
                }
                // Best scores: any key returns to the main menu.
                case 9: {
                    redrawFlag = 1;
                    slideOffset -= 5;
                    screenState = 4;
                    return;
                }
                // Player stats after a level: a key advances to the next level.
                case 11: {
                    if (System.currentTimeMillis() - lastInputTime > 100) {
                        // The finished level's tiles are dropped and collected before the next
                        // level loads.
                        if (game.tiles != null) {
                            game.tiles = null;
                            System.gc();
                        }
                        lastInputTime = System.currentTimeMillis();
                        redrawFlag = 1;
                        slideOffset -= 15;
                        savedLevel = GameWorld.level;
                        cursor = 1;
                        if (savedLevel >= 1 && !SmsCracker.isEnabled(Settings.slot1)) {
                            screenState = 7;
                            cursor = 0;
                            redrawFlag = 1;
                            slideOffset -= 25;
                            textScroll = screenWidth;
                        }
                        // Below level 5 the next level's intro follows; from 5 on, the result
                        // screen follows.
                        screenState = (byte) (savedLevel < 5 ? 5 : 2);
                        // The order matters: savePlayerState runs on the finished level, the level
                        // is raised, and savePlayer then writes the raised level into record 9.
                        // After finishing level 2, for example, record 9 holds 3.
                        game.savePlayerState();
                        ++GameWorld.level;
                        this.savePlayer();
                        // continueLevel follows the new level so continue resumes there.
                        GameWorld.continueLevel = GameWorld.level;
                        // A savedLevel above 5 also stores the score.
                        if (savedLevel > 5) {
                            this.saveGame();
                            screenState = 2;
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Splash: a key starts the loading notice at once instead of waiting 30 frames.
                case 12: {
                    if (System.currentTimeMillis() - lastInputTime > 100) {
                        notifyTimer = 2;
                        redrawFlag = 1;
                        // The notice in drawFrame runs whatever value slideOffset has.
                        slideOffset -= 120;
                        return;
                    }
                    return;
                }
                // Second splash: a key loads /logo.png and moves to splash 12 at once, leaving
                // splashFrames unchanged.
                case 13: {
                    if (System.currentTimeMillis() - lastInputTime > 100) {
                        lastInputTime = System.currentTimeMillis();
                        try {
                            game.imgLogo = Image.createImage("/logo.png");
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                        screenState = 12;
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Draws txt in textColor. When shadowOffset is 1, a copy goes one pixel down and right in
     * shadowColor first; any other value draws no shadow.
     */
    public static final void drawShadowText(Graphics g, String txt, int x, int y, int anchor, int shadowOffset, int shadowColor, int textColor) {
        if (shadowOffset == 1) {
            g.setColor(shadowColor);
            g.drawString(txt, x + 1, y + 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(txt, x, y, anchor);
    }

    /**
     * A selected item is drawn one pixel lower in selectedColor; others are drawn at y in
     * unselectedColor.
     */
    private static void drawMenuItem(Graphics g, String txt, int x, int y, int anchor, int shadowOffset, int shadowColor, int selectedColor, int unselectedColor, boolean isSelected) {
        if (isSelected) {
            drawShadowText(g, txt, x, y + 1, anchor, shadowOffset, shadowColor, selectedColor);
        } else {
            drawShadowText(g, txt, x, y, anchor, shadowOffset, shadowColor, unselectedColor);
        }
    }

    /**
     * The first call creates the frame timer, which runs a RepaintTask every 70 ms after an
     * initial 70 ms. Runtime exceptions are printed and swallowed, so one bad frame does not stop
     * later painting.
     */
    public final void paint(Graphics g) {
        try {
            if (timer == null) {
                timer = new Timer();
                frameTask = new RepaintTask(this);
                timer.schedule(frameTask, 70, 70);
            }
            g.setFont(font);
            // frameTicks counts painted frames; play and the menu border pulse are timed by it.
            game.frameTicks++;
            // Play frame order: update the world, projectiles, player and camera, then draw map
            // layer 0, projectiles 1, sorted entities, projectiles 0, map layer 1, markers and
            // HUD. Later calls paint over earlier ones.
            if (inGame != 0) {
                this.drawFrame(g);
            } else {
                game.updateAll(g);
                game.updateProjectiles();
                game.updatePlayer();
                game.updateCamera(0);
                game.drawMap(g, 0);
                game.drawProjectiles(g, 1);
                game.drawSortedEntities(g);
                game.drawProjectiles(g, 0);
                game.drawMap(g, 1);
                game.drawOffscreenMarkers(g);
                game.drawHud(g);
                // The intro text draws over the HUD until drawIntro sets introDone.
                if (introDone != 1) {
                    this.drawIntro(g);
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The text rises 2 pixels per frame from the centre. It passes 30 after 16 frames (32 pixels),
     * and then introDone stops further calls.
     */
    private void drawIntro(Graphics g) {
        introOffset += 2;
        drawShadowText(g, texts[0], centerX, centerY - introOffset, Graphics.HCENTER | Graphics.TOP, 1, 0, 0xBBBBBB);
        if (introOffset > 30) {
            introDone = 1;
            introOffset = 0;
        }
    }

    /**
     * The score goes into the record of the current difficulty only when it beats the stored one
     * or nothing is stored yet (0).
     */
    private void saveGame() {
        // findEntry must come before getScore, which reads the record it selected. Difficulty 1 to
        // 3 picks records 1 to 3.
        recordStore.findEntry(difficulty);
        int savedScore;
        if ((savedScore = recordStore.getScore()) < GameWorld.score || savedScore == 0) {
            recordStore.saveProgress(difficulty);
            recordStore.saveEntry(GameWorld.score, 0);
        }
    }

    /**
     * Record layout: 1-3 hold the best score of each difficulty, 4-8 player fields in pairs, 9 the
     * level, 10 playerClass, 11 difficulty, and 12-17 the six inventory slots. saveProgress picks
     * a record and saveEntry writes a pair, which findEntry then reads back through getScore and
     * getBonus.
     */
    private void savePreferences() {
        recordStore.saveProgress(10);
        recordStore.saveEntry(playerClass, 0);
        recordStore.saveProgress(11);
        recordStore.saveEntry(difficulty, 0);
    }

    /**
     * Writes the player entity into records 4-8 as score/bonus pairs, the level into record 9 and
     * the six inventory pairs into records 12-17. loadPlayer reads them back in the same layout.
     */
    private void savePlayer() {
        recordStore.saveProgress(4);
        recordStore.saveEntry(
                game.entities[GameWorld.playerIndex].health,
                game.entities[GameWorld.playerIndex].maxHealth);
        recordStore.saveProgress(5);
        recordStore.saveEntry(
                game.entities[GameWorld.playerIndex].mana,
                game.entities[GameWorld.playerIndex].maxMana);
        recordStore.saveProgress(6);
        recordStore.saveEntry(
                game.entities[GameWorld.playerIndex].attack,
                game.entities[GameWorld.playerIndex].friction);
        recordStore.saveProgress(7);
        recordStore.saveEntry(
                game.entities[GameWorld.playerIndex].accel,
                game.entities[GameWorld.playerIndex].maxSpeed);
        recordStore.saveProgress(8);
        recordStore.saveEntry(
                game.entities[GameWorld.playerIndex].type,
                game.entities[GameWorld.playerIndex].experience);
        recordStore.saveProgress(9);
        recordStore.saveEntry(GameWorld.level, 0);
        for (int i = 0; i < 6; i++) {
            recordStore.saveProgress(12 + i);
            recordStore.saveEntry(
                    game.entities[GameWorld.playerIndex].inventory[i][0],
                    game.entities[GameWorld.playerIndex].inventory[i][1]);
        }
    }

    /**
     * Reads the level, playerClass and difficulty back; the constructor then turns the level into
     * the continue level.
     */
    private void loadPreferences() {
        recordStore.findEntry(9);
        GameWorld.level = recordStore.getScore();
        recordStore.findEntry(10);
        playerClass = (byte)recordStore.getScore();
        recordStore.findEntry(11);
        difficulty = (short)recordStore.getScore();
    }

    /**
     * Casts each stored value back to the field's byte or short type, so only values that fit
     * those types come back unchanged.
     */
    private void loadPlayer() {
        recordStore.findEntry(4);
        game.entities[GameWorld.playerIndex].health = (short)recordStore.getScore();
        game.entities[GameWorld.playerIndex].maxHealth = (short)recordStore.getBonus();
        recordStore.findEntry(5);
        game.entities[GameWorld.playerIndex].mana = (short)recordStore.getScore();
        game.entities[GameWorld.playerIndex].maxMana = (short)recordStore.getBonus();
        recordStore.findEntry(6);
        game.entities[GameWorld.playerIndex].attack = (byte)recordStore.getScore();
        game.entities[GameWorld.playerIndex].friction = (byte)recordStore.getBonus();
        recordStore.findEntry(7);
        game.entities[GameWorld.playerIndex].accel = (byte)recordStore.getScore();
        game.entities[GameWorld.playerIndex].maxSpeed = (byte)recordStore.getBonus();
        recordStore.findEntry(8);
        game.entities[GameWorld.playerIndex].type = (byte)recordStore.getScore();
        game.entities[GameWorld.playerIndex].experience = (short)recordStore.getBonus();
        for (int i = 0; i < 6; ++i) {
            recordStore.findEntry(12 + i);
            game.entities[GameWorld.playerIndex].inventory[i][0] = (byte)recordStore.getScore();
            game.entities[GameWorld.playerIndex].inventory[i][1] = (byte)recordStore.getBonus();
        }
    }

    /**
     * Rows start at y 48, shifted up one line per cursor step. Rows above 48 are skipped, and
     * drawing stops once y passes screenHeight - 2 * lineHeight. With lineHeight 12 that limit is
     * 104, and cursor 2 hides texts[95] and starts at texts[96] on y 48.
     */
    private void drawHelpList(Graphics g) {
        int y = 48 + (-cursor + 1) * lineHeight;
        if (y >= 48) {
            drawShadowText(g, texts[95], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[96], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[97], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[98], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[99], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[100], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        if ((y += lineHeight) > screenHeight - 2 * lineHeight) {
            return;
        }
    }

    /**
     * Scrolls like drawHelpList over twelve rows: six single lines, a heading, then five
     * label/value pairs. With lineHeight 12 the rows fit at y 48, 60, 72, 84 and 96, five per
     * page, matching pageSize. Cursor 8 shows rows 8 to 12.
     */
    private void drawInfoList(Graphics g) {
        // Right margin for the value column, 4 pixels in from the edge.
        int centerX2 = screenWidth - 4;
        int y = 48 + (-cursor + 1) * lineHeight;
        if (y >= 48) {
            drawShadowText(g, texts[188], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[189], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[190], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[191], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[192], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[193], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[1], centerX, y, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            // In two-column rows the label is left-aligned at x 5 and the value right-aligned at
            // the margin.
            drawShadowText(g, texts[2], 5, y, Graphics.LEFT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        if (y >= 48) {
            drawShadowText(g, texts[3], centerX2, y, Graphics.RIGHT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[4], 5, y, Graphics.LEFT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        if (y >= 48) {
            drawShadowText(g, texts[5], centerX2, y, Graphics.RIGHT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        y += lineHeight;
        if (y > screenHeight - 2 * lineHeight) {
            return;
        }
        if (y >= 48) {
            drawShadowText(g, texts[6], 5, y, Graphics.LEFT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        if (y >= 48) {
            drawShadowText(g, texts[7], centerX2, y, Graphics.RIGHT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
        if ((y += lineHeight) > screenHeight - 2 * lineHeight) {
            return;
        }
        drawShadowText(g, texts[8], 5, y, Graphics.LEFT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        drawShadowText(g, texts[9], centerX2, y, Graphics.RIGHT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        if ((y += lineHeight) > screenHeight - 2 * lineHeight) {
            return;
        }
        drawShadowText(g, texts[10], 5, y, Graphics.LEFT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        drawShadowText(g, texts[11], centerX2, y, Graphics.RIGHT | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
    }

    /**
     * Only the selected item is drawn, centred, with arrow marks above and below it; up and down
     * in keyPressed change which item that is.
     */
    private void drawMainMenu(Graphics g) {
        int cx = centerX;
        int cy = centerY;
        switch (cursor) {
            case 1: {
                drawMenuItem(g, texts[13], cx, cy,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
                        0xBBBBBB, cursor == 1);
                break;
            }
            case 2: {
                // The label shows continueLevel + 1. It is greyed (0x8C8C8C) and never highlighted
                // when there is no saved level.
                drawMenuItem(g, texts[14] + (GameWorld.continueLevel + 1), cx, cy,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
                        GameWorld.continueLevel > 0 ? 0xBBBBBB : 0x8C8C8C,
                        cursor == 2 && GameWorld.continueLevel > 0);
                break;
            }
            case 3: {
	            // Item 3 uses a literal label rather than a texts entry.
	            drawMenuItem(g, "增值服务", cx, cy,
	                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
	                    0xBBBBBB, cursor == 3);
	            break;
        	}
            case 4: {
                drawMenuItem(g, texts[15], cx, cy,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
                        0xBBBBBB, cursor == 4);
                break;
            }
            case 5: {
                // savedLevel is reused here to hold the difficulty; 3, and any other value,
                // shows texts[18].
                savedLevel = difficulty;
                String difficultyStr = savedLevel == 1 ? texts[16] :
                        (savedLevel == 2 ? texts[17] : texts[18]);
                // texts[19] is the label prefix, and the difficulty name follows it.
                currentText = texts[19] + difficultyStr;
                drawMenuItem(g, currentText, cx, cy,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
                        0xBBBBBB, cursor == 5);
                break;
            }
            case 6: {
                drawMenuItem(g, texts[23], cx, cy,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
                        0xBBBBBB, cursor == 6);
                break;
            }
            case 7: {
                drawMenuItem(g, texts[187], cx, cy,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
                        0xBBBBBB, cursor == 7);
                break;
            }
            case 8: {
                drawMenuItem(g, texts[24], cx, cy,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
                        0xBBBBBB, cursor == 8);
                break;
            }
        }
        // The upper mark ends 3 pixels above the item, and the lower one starts 3 pixels below
        // its line.
        g.drawString("\u2227", centerX, centerY - 3, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("\u2228", centerX, centerY + lineHeight + 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Shows the message at cursor: column 1 when isEnabled reports false and column 2 when it
     * reports true. Every entry but the last (back) one is followed by its counter out of 2.
     */
    private void drawItemMenu(Graphics g) {
        int cx = centerX;
        int itemY = centerY + 2;
        int selectedCursor = cursor;
        String label;
        if (selectedCursor < SmsCracker.messages.length) {
            if (!SmsCracker.isEnabled(selectedCursor)) {
                label = SmsCracker.messages[selectedCursor][1];
            } else {
                label = SmsCracker.messages[selectedCursor][2];
            }
            String usageStr = selectedCursor < SmsCracker.messages.length - 1 ?
                    SmsCracker.counters[selectedCursor] + "/2" : " ";
            drawMenuItem(g, label + " " + usageStr,
                    cx, itemY, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
                    0xBBBBBB, true);
            // The description goes one and a half lines below the label.
            itemY += lineHeight * 3 / 2;
        }
        // scrolling description line
        if (5 < SmsCracker.messages[this.cursor].length &&
                SmsCracker.messages[this.cursor][5] != null) {
            textScroll -= 3;
            if (textScroll <= -font.stringWidth(SmsCracker.messages[this.cursor][5])) {
                textScroll = screenWidth;
            }
            drawMenuItem(g, SmsCracker.messages[this.cursor][5],
                    textScroll, itemY, Graphics.LEFT | Graphics.TOP, 1, 0x444444, 0xFFFFFF,
                    0xBBBBBB, true);
        }
        g.drawString("\u2227", centerX, centerY - 3, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("\u2228", centerX, centerY + lineHeight + 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Shows the intro text for GameWorld.level 0 to 5: a header image at y 13 and seven lines for
     * level 0 or eight for the others, with the second line grey. Text starts three and a half
     * lines above centre, at y 22 with lineHeight 12. Any other level draws nothing.
     */
    private void drawStartScreen(Graphics g) {
        int drawY = centerY - lineHeight * 3 - lineHeight / 2;
        switch (GameWorld.level) {
            case 0: {
                // Levels 0 and 5 use the title image as their header; levels 1 to 4 each use their
                // own icon field.
                g.drawImage(game.imgTitle, centerX, 13, Graphics.HCENTER | Graphics.VCENTER);
                drawShadowText(g, texts[25], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[26], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
                drawY += lineHeight;
                drawShadowText(g, texts[27], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[28], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[29], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[30], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[31], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                break;
            }
            case 1: {
                g.drawImage(game.iconYellow, centerX, 13, Graphics.HCENTER | Graphics.VCENTER);
                drawShadowText(g, texts[32], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[33], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
                drawY += lineHeight;
                drawShadowText(g, texts[34], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[35], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[36], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[37], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[38], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[39], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                break;
            }
            case 2: {
                g.drawImage(game.iconGreen, centerX, 13, Graphics.HCENTER | Graphics.VCENTER);
                drawShadowText(g, texts[40], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[41], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
                drawY += lineHeight;
                drawShadowText(g, texts[42], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[43], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[44], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[45], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[46], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[47], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                break;
            }
            case 3: {
                g.drawImage(game.iconBlue, centerX, 13, Graphics.HCENTER | Graphics.VCENTER);
                drawShadowText(g, texts[48], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[49], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
                drawY += lineHeight;
                drawShadowText(g, texts[50], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[51], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[52], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[53], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[54], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[55], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                break;
            }
            case 4: {
                g.drawImage(game.iconOrange, centerX, 13, Graphics.HCENTER | Graphics.VCENTER);
                drawShadowText(g, texts[56], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[57], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
                drawY += lineHeight;
                drawShadowText(g, texts[58], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[59], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[60], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[61], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[62], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[63], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                break;
            }
            case 5: {
                g.drawImage(game.imgTitle, centerX, 13, Graphics.HCENTER | Graphics.VCENTER);
                drawShadowText(g, texts[64], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[65], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
                drawY += lineHeight;
                drawShadowText(g, texts[66], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[67], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[68], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[69], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[70], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                drawY += lineHeight;
                drawShadowText(g, texts[71], centerX, drawY,
                        Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
                break;
            }
        }
    }

    /**
     * Shows the stored best score of difficulties 1 to 3, records 1 to 3.
     */
    private void drawStats(Graphics g) {
        drawShadowText(g, texts[72], centerX, centerY - lineHeight * 1,
                Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
        // Each findEntry selects the record that the following getScore reads.
        recordStore.findEntry(1);
        drawShadowText(g, texts[73] + recordStore.getScore(), centerX,
                centerY, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        recordStore.findEntry(2);
        drawShadowText(g, texts[74] + recordStore.getScore(), centerX,
                centerY + lineHeight, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        recordStore.findEntry(3);
        drawShadowText(g, texts[75] + recordStore.getScore(), centerX,
                centerY + lineHeight * 2, Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
    }

    /**
     * Pause menu: three left-aligned items from x 48, with a sprite marker at x 36 beside the
     * selected one. The marker's y, centerY + cursor * lineHeight - lineHeight / 2, is the middle
     * of the row cursor - 1 lines below centerY.
     */
    private void drawTitleMenu(Graphics g) {
        int menuX = centerX - 16;
        drawShadowText(g, texts[76], centerX, centerY - lineHeight * 1,
                Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
        drawMenuItem(g, texts[77], menuX, centerY, Graphics.LEFT | Graphics.TOP, 1,
                0x444444, 0xFFFFFF, 0xBBBBBB, cursor == 1);
        drawMenuItem(g, "增值服务", menuX, centerY + lineHeight, Graphics.LEFT | Graphics.TOP, 1,
                0x444444, 0xFFFFFF, 0xBBBBBB, cursor == 2);
        drawMenuItem(g, texts[78], menuX, centerY + lineHeight * 2, Graphics.LEFT | Graphics.TOP, 1,
                0x444444, 0xFFFFFF, 0xBBBBBB, cursor == 3);
        g.drawImage(game.spriteFrames[34][0], centerX - 28,
                centerY + cursor * lineHeight - lineHeight / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Above level 5 this shows the ending and also sets continueLevel to 0, so once the ending is
     * drawn, continue is unavailable.
     */
    private void drawResult(Graphics g) {
        g.drawImage(game.imgTitle, centerX, 26, Graphics.HCENTER | Graphics.VCENTER);
        if (GameWorld.level > 5) {
            GameWorld.continueLevel = 0;
            drawShadowText(g, texts[79], centerX, centerY - lineHeight * 2,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
            drawShadowText(g, texts[80], centerX, centerY,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
            drawShadowText(g, texts[81], centerX, centerY + lineHeight,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
            drawShadowText(g, texts[82], centerX, centerY + lineHeight * 2,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        } else {
            g.drawImage(game.imgTitle, centerX, 26, Graphics.HCENTER | Graphics.VCENTER);
            drawShadowText(g, texts[83], centerX, centerY - lineHeight * 2,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
            drawShadowText(g, texts[84], centerX, centerY,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
            drawShadowText(g, texts[85], centerX, centerY + lineHeight,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
            drawShadowText(g, texts[86], centerX, centerY + lineHeight * 2,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
            drawShadowText(g, texts[87], centerX, centerY + lineHeight * 3,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
            drawShadowText(g, texts[88], centerX, centerY + lineHeight * 4,
                    Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
        }
    }

    /**
     * Live values of the player entity, one stat per line starting two lines above the centre,
     * each in its own colour.
     */
    private void drawPlayerInfo(Graphics g) {
        drawShadowText(g, texts[89], centerX, centerY - lineHeight * 2 - 2,
                Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xBBBBBB);
        currentText = texts[90] + game.entities[GameWorld.playerIndex].health +
                "/" + game.entities[GameWorld.playerIndex].maxHealth;
        drawShadowText(g, currentText, centerX, centerY - lineHeight,
                Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFF8080);
        currentText = texts[91] + game.entities[GameWorld.playerIndex].mana +
                "/" + game.entities[GameWorld.playerIndex].maxMana;
        drawShadowText(g, currentText, centerX, centerY,
                Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0x8080FF);
        currentText = texts[92] + game.entities[GameWorld.playerIndex].attack;
        drawShadowText(g, currentText, centerX, centerY + lineHeight,
                Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0x40FF40);
        currentText = texts[93] + game.entities[GameWorld.playerIndex].maxSpeed;
        drawShadowText(g, currentText, centerX, centerY + lineHeight * 2,
                Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFF40);
        // experience is shown as experience / 8 + 1, so 17 shows 3.
        currentText = texts[94] + (game.entities[GameWorld.playerIndex].experience / 8 + 1);
        drawShadowText(g, currentText, centerX, centerY + lineHeight * 3,
                Graphics.HCENTER | Graphics.TOP, 1, 0x444444, 0xFFFFFF);
    }

    /**
     * Clears to white and centres imgLogo.
     */
    private void drawSplash(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(game.imgLogo, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Fills black down to 16 rows past the 128-pixel view, then draws the shared backdrop, the
     * screen's content, the blinking hint and the loading notice. They go in that order so each
     * later part paints over the earlier ones.
     */
    private void drawFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight + 16);
        // Splash screens draw their own white backdrop. The logo and heading panel are also left
        // off the intro (5) and result (2) screens, and each image is drawn only when loaded.
        if (screenState != 12 && screenState != 13) {
            if (screenState != 5 && screenState != 2 &&
                    game.imgLogo != null) {
                g.drawImage(game.imgLogo, centerX, this.screenHeight - 54, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (screenState != 5 && screenState != 2 &&
                    game.imgPanel != null) {
                g.drawImage(game.imgPanel, centerX, 3, Graphics.HCENTER | Graphics.TOP);
            }
            // Every screen but 0 gets an outer dark red frame and an inner frame whose colour
            // follows frameTicks % 16.
            if (screenState != 0) {
                g.setColor(0x800000);
                g.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
                // pulsing inner border colour
                int pulse = game.frameTicks % 16;
                if (pulse > 1) {
                    g.setColor(0x904020);
                }
                if (pulse > 2) {
                    g.setColor(0xA04020);
                }
                if (pulse > 3) {
                    g.setColor(0xB05030);
                }
                if (pulse > 4) {
                    g.setColor(0xC05030);
                }
                if (pulse > 5) {
                    g.setColor(0xD06040);
                }
                if (pulse > 6) {
                    g.setColor(0xE06040);
                }
                if (pulse > 7) {
                    g.setColor(0xF07050);
                }
                if (pulse > 8) {
                    g.setColor(0xFF7050);
                }
                if (pulse > 9) {
                    g.setColor(0xF07050);
                }
                if (pulse > 10) {
                    g.setColor(0xE06040);
                }
                if (pulse > 11) {
                    g.setColor(0xD06040);
                }
                if (pulse > 12) {
                    g.setColor(0xC05030);
                }
                if (pulse > 13) {
                    g.setColor(0xB05030);
                }
                if (pulse > 14) {
                    g.setColor(0xA04020);
                }
                g.drawRect(4, 4, screenWidth - 8, screenHeight - 8);
            }
        }
        if (screenState == 0) {
            g.setColor(0xEEEEEE);
        }
        // Content and hint draw only while slideOffset exceeds centerX - 5, the same gate
        // keyPressed uses.
        if (slideOffset > centerX - 5) {
            switch (screenState) {
                case 1: {
                    drawTitleMenu(g);
                    break;
                }
                case 2: {
                    drawResult(g);
                    break;
                }
                case 3: {
                    drawItemMenu(g);
                    break;
                }
                case 4: {
                    drawMainMenu(g);
                    break;
                }
                case 5: {
                    drawStartScreen(g);
                    break;
                }
                case 6: {
                    drawHelpList(g);
                    break;
                }
                case 7: {
                    drawItemMenu(g);
                    break;
                }
                case 8: {
                    drawInfoList(g);
                    break;
                }
                case 9: {
                    drawStats(g);
                    break;
                }
                case 11: {
                    drawPlayerInfo(g);
                    break;
                }
                case 12: {
                    // After 30 frames on splash 12 the loading notice starts, just as a key would
                    // start it. splashFrames keeps counting past 30, so this fires once.
                    ++splashFrames;
                    if (splashFrames == 30) {
                        notifyTimer = 2;
                        redrawFlag = 1;
                        slideOffset -= 120;
                    }
                    drawSplash(g);
                    break;
                }
                case 13: {
                    ++splashFrames;
                    // Splash 13 lasts 30 frames, then loads /logo.png and hands over to splash 12
                    // with the frame count back at 0.
                    if (splashFrames == 30) {
                        splashFrames = 0;
                        lastInputTime = System.currentTimeMillis();
                        try {
                            game.imgLogo = Image.createImage("/logo.png");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        screenState = 12;
                    }
                    drawSplash(g);
                    break;
                }
            }
            // The hint shows on counts 11 to 29, about two thirds of each 30-frame cycle.
            ++blinkCounter;
            if (blinkCounter == 30) {
                blinkCounter = 0;
            }
            // The list screens 4, 1, 7 and 3 share hint texts[186]; help and info use texts[184];
            // every other screen uses texts[185].
            if (screenState == 4 || screenState == 1 ||
                    screenState == 7 || screenState == 3) {
                if (blinkCounter > 10) {
                    drawShadowText(g, texts[186], centerX,
                            screenHeight - lineHeight - 3, Graphics.HCENTER | Graphics.TOP,
                            1, 0, 0xFFFFFF);
                }
            } else if (screenState == 8 ||
                    screenState == 6) {
                if (blinkCounter > 10) {
                    drawShadowText(g, texts[184], centerX,
                            screenHeight - lineHeight - 3, Graphics.HCENTER | Graphics.TOP,
                            1, 0, 0xFFFFFF);
                }
            } else if (blinkCounter > 10) {
                drawShadowText(g, texts[185], centerX,
                        screenHeight - lineHeight - 3, Graphics.HCENTER | Graphics.TOP,
                        1, 0, 0xFFFFFF);
            }
        }
        // The notice shows while notifyTimer rises from 3 to 6, which lasts four frames. At 6 the
        // title logo is dropped, GameWorld's pak loads, /titlechar.png becomes imgLogo, and screen
        // 0 begins with keys cleared.
        if (notifyTimer > 1) {
            ++notifyTimer;
            drawShadowText(g, texts[102], centerX,
                    centerY - lineHeight * 2 + 4, Graphics.HCENTER | Graphics.TOP,
                    1, 0, 0xFFFFFF);
            if (notifyTimer > 5) {
                game.imgLogo = null;
                // Setting lastInputTime makes screen 0 ignore keys for the next 100 ms.
                lastInputTime = System.currentTimeMillis();
                screenState = 0;
                GameWorld.clearKeys();
                game.loadPak();
                try {
                    game.imgLogo = ImageLoader.loadImage("/titlechar.png");
                } catch (Exception ex) {
                }
                notifyTimer = 0;
            }
        }
    }
}

/*
 * Runs the game's front-end screens. Per-frame updates, painting, key input, menu building and
 * staged loading all arrive as integer state or action codes. Each code is either handled here or
 * passed on to LevelController, ScreenManager, PuzzleGame, the trial reminder or the static
 * ChoiceMenu fields. The constructor restores language, sound level and a seen-flag from a
 * four-byte "settings" record, and saveSettings writes the same layout back. enterState records
 * the active menu and switches background music, tick advances the active screen and returns a
 * transition code, and paintState draws the same groups of states. getLoaderSteps and
 * getStateSteps report step counts that loadResource and loadStateStep consume, and
 * releaseResource and releaseLevel undo them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Besides its own fields, this class reads and writes shared static state in ChoiceMenu,
 * LevelController and PuzzleGame, so work that starts in one method is often finished by another.
 */
public final class MainScreen {
    private DCThrillNY midlet;
    private FrameImage splashSprite;
    /**
     * Milliseconds left on the timed screens 12 and 13. tick subtracts the frame time and returns
     * -2 once the value drops below zero. It starts at 3000, enterState resets it to 5000 for
     * action 13, and an action key sets it to 0 so the screen ends on the next tick.
     */
    private int idleTimeout = 3000;
    private FrameImage overlaySprite;
    private FrameImage headerSprite;
    private FrameImage bannerSprite;
    private Menu currentMenu;
    /**
     * Set by markPendingRepeat and cleared by the next tick. If that tick is for state 19, it
     * returns 12 before anything else runs.
     */
    private boolean pendingRepeat;
    /**
     * Set true by command 5 and false by commands -261 and 4.
     */
    public static boolean sessionActive;
    /**
     * Music mode most recently started by enterState; -1 means none. Setting it to -1 forces the
     * next enterState with a music mode to start playback even if the mode repeats.
     */
    private int lastMode = -1;
    /**
     * Set by tick when the choice screen ends after a link opened (result 1). While true,
     * enterState leaves the music alone whenever the event type or action is 15.
     */
    private boolean exitRequested;
    private boolean moreGamesSeen;
    private int lastEventType;
    /**
     * Chosen language index, with -1 meaning none chosen yet. Condition 44 and allowsMenu test for
     * -1, and it is stored as byte 0 of the settings record.
     */
    private int langIndex = -1;
    /**
     * True when config 5, the separated list of links that loadStateStep parses, is present.
     * isItemShown uses it to offer the link items.
     */
    private boolean hasLinks;
    /**
     * True when the trial reminder is enabled or has returned 4. It is passed to
     * ScreenManager.setHardMode and swaps the key of the first label on action 0x1000a.
     */
    private boolean highDetail = false;
    private TrialReminder menuController;
    /**
     * Cleared by every enterState and set only for action 19. While it is false, each tick sets
     * GameState.repaintRequested.
     */
    private boolean keyHandled;
    /**
     * Result of menuController.handleCommand(2) from loading step (3, 0). It decides whether step
     * (3, 1) builds the trial screens and is the answer to condition 45.
     */
    private boolean featureFlag;
    /**
     * When armed by armSkipNextKey, the next tick returns 0 at once, before the cheat timer or any
     * screen is advanced.
     */
    private boolean swallowNextKey;
    private BitmapFont labelRenderer;
    private boolean initialized;
    /**
     * Set on entering action 13. Once set, setActive adds the header sprite's height to
     * headerHeight.
     */
    private boolean showHeader;
    /**
     * Computed by setActive(true) and read by paintProgress to place the fallback progress bar.
     */
    private int headerHeight;
    private CheatDetector cheatDetector;

    
    /**
     * The setup order matters: menuController must be fetched before highDetail is derived from
     * it. The stored settings record is applied last and overrides any language picked from
     * config.
     */
    public MainScreen(DCThrillNY midlet, BitmapFont renderer) {
        this.midlet = midlet;
        Display.loadSound(655360);
        Display.loadSound(786432);
        this.cheatDetector = new CheatDetector();
        this.hasLinks = Display.getConfig(5) != null;
        this.menuController = Display.getTrialReminder();
        // (enabled ? 4 : 2) == 4 reduces to highDetail = enabled, using the same value 4 that tick
        // later treats as the high-detail result.
        this.highDetail = (this.menuController.enabled ? 4 : 2) == 4;
        ScreenManager.setHardMode(this.highDetail);
        
        try {
            // If the font constructor throws IOException, labelRenderer stays null, and
            // applyItemValue hands that null to menus for actions 3 and 4.
            this.labelRenderer = new BitmapFont(null, null, Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException ex) {
        }
        
        this.lastMode = -1;
        
        // Config 7 present means the platform's language index is used. Otherwise a single
        // available language is taken as index 0. With several languages and no config, the index
        // stays -1 so the language menu is offered.
        if (Display.getConfig(7) != null) {
            this.langIndex = Display.getLanguageIndex();
        } else if (Display.getLanguages().length == 1) {
            this.langIndex = 0;
        }
        
        // Bytes 0, 1 and 3 of the record are read: language, sound level, and the seen-flag (1
        // means true).
        byte[] settings = Display.loadRecord("settings");
        if (settings != null) {
            // The byte is signed, so a -1 written by saveSettings comes back as -1 and still means
            // no language.
            this.langIndex = settings[0];
            this.midlet.setLanguage(langIndex);
            Display.setSoundLevel(settings[1]);
            this.moreGamesSeen = settings[3] == 1;
        }
    }


    /**
     * Also drops lastMode to -1, so the next enterState restarts music even if it asks for the
     * same mode.
     */
    public final void markPendingRepeat() {
        pendingRepeat = true;
        lastMode = -1;
    }


    /**
     * Returns -1 when the current screen goes on. Other values are passed back as transitions: 0,
     * -2, -3, a state number such as 12, 14 or 15, or LevelController's own result for the level
     * states.
     */
    public final int tick(int state, int elapsed) {
        if (!keyHandled) {
            GameState.repaintRequested = true;
        }
        
        // This early return also freezes the cheat message timer and the screen for that one call.
        if (swallowNextKey) {
            swallowNextKey = false;
            return 0;
        }
        
        // The flag is cleared for every state, but only state 19 turns it into a return of 12.
        if (pendingRepeat) {
            pendingRepeat = false;
            if (state == 19) {
                return 12;
            }
        }
        
        // count down the cheat message and close it once its time is up
        if (cheatDetector.messageTimer > 0) {
            // The message times out by frame time; for example, 2000 ms with 100 ms frames closes
            // on the 20th tick.
            cheatDetector.messageTimer -= elapsed;
            if (cheatDetector.messageTimer <= 0) {
                if (cheatDetector.messageMenu != null) {
                    cheatDetector.messageMenu.dispose();
                    cheatDetector.messageMenu = null;
                    CheatDetector.messageShown = false;
                }
            }
        }
        
        int result;
        switch (state) {
            case 12:
                // Example: with 3000 ms and 50 ms frames, the value reaches 0 after 60 ticks,
                // which is not below zero, so the 61st tick (-50) returns -2.
                this.idleTimeout -= elapsed;
                if (idleTimeout < 0) return -2;
                splashSprite.advance(elapsed);
                break;

            case 13:
                // Same countdown as state 12, but with no animation; enterState(action 13) sets
                // the budget to 5000 ms.
                this.idleTimeout -= elapsed;
                if (idleTimeout < 0) return -2;
                break;

            case 14:
            // Link choice screen. ChoiceMenu.selectedIndex names the panel to show: 0 or more is a
            // list item, -1 the cancel panel, -2 the confirm panel. A newly selected panel is
            // opened and made pending; the pending panel is updated until it returns a command.
            case 15: {
                GameState.repaintRequested = true;
                int status = 0;
                ChoiceMenu.elapsedTime += elapsed;
                // With no labels at all, the screen ends at once with result 2, so tick returns -3
                // and exitRequested becomes false.
                if (ChoiceMenu.labels.length == 0) {
                    result = 2;
                } else {
                    Menu shown = null;
                    if (ChoiceMenu.selectedIndex >= 0) {
                        shown = ChoiceMenu.items[ChoiceMenu.selectedIndex];
                    } else if (ChoiceMenu.selectedIndex == -1) {
                        shown = ChoiceMenu.cancelButton;
                    } else if (ChoiceMenu.selectedIndex == -2) {
                        shown = ChoiceMenu.confirmButton;
                    }
                    if (ChoiceMenu.pendingItem != null && ChoiceMenu.pendingItem == shown) {
                        int[] command;
                        if ((command = ChoiceMenu.pendingItem.update(elapsed)) != null) {
                            // A finished confirm panel (-2) goes back to the item saved in
                            // returnIndex. A finished cancel panel (-1) closes the screen with
                            // status 2.
                            if (ChoiceMenu.pendingIndex < 0) {
                                if (ChoiceMenu.pendingIndex == -2) {
                                    ChoiceMenu.selectedIndex = ChoiceMenu.returnIndex;
                                } else {
                                    status = 2;
                                }
                            } else if (command[1] == ChoiceMenu.itemHeight) {
                                // A "nolink" label leads to the confirm panel, remembering the
                                // item in returnIndex. Any other label is opened: success gives
                                // status 1, and failure shows the cancel panel.
                                if ((ChoiceMenu.currentLink = ChoiceMenu.labels[ChoiceMenu.pendingIndex]).equals("nolink")) {
                                    ChoiceMenu.returnIndex = ChoiceMenu.pendingIndex;
                                    ChoiceMenu.selectedIndex = -2;
                                } else {
                                    boolean opened = GameState.openLink(ChoiceMenu.currentLink);
                                    if (opened) {
                                        status = 1;
                                    } else {
                                        ChoiceMenu.selectedIndex = -1;
                                    }
                                }
                            } else {
                                status = 2;
                            }
                        }
                    } else {
                        // The panel to show differs from the pending one, so it becomes pending
                        // and is opened; updating starts on the next tick.
                        ChoiceMenu.pendingIndex = ChoiceMenu.selectedIndex;
                        ChoiceMenu.pendingItem = shown;
                        shown.open();
                    }
                    // Any non-zero status tears the screen down. The shared ChoiceMenu fields are
                    // nulled, so loadStateStep must rebuild them before states 14 or 15 are ticked
                    // or painted again.
                    if (status != 0) {
                        ChoiceMenu.pendingIndex = 0;
                        ChoiceMenu.selectedIndex = 0;
                        Display.freeMemory();
                        ChoiceMenu.pendingItem = null;
                        ChoiceMenu.items = null;
                        ChoiceMenu.cancelButton = null;
                        ChoiceMenu.confirmButton = null;
                        ChoiceMenu.leftArrow = null;
                        ChoiceMenu.rightArrow = null;
                    }
                    result = status;
                }
                if (result != 0) {
                    // The value is recorded before leaving, so enterState can keep the music
                    // unchanged around screen 15 after a link was opened.
                    exitRequested = (result == 1);
                    return -3;
                }
                break;
            }

            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
                // Trial reminder screens end on any non-zero result. Result 4 switches high detail
                // on, any other result switches it off, and state 18 returns -3 while the others
                // return -2.
                if ((result = menuController.nextAction(elapsed)) != 0) {
                    highDetail = (result == 4);
                    ScreenManager.setHardMode(highDetail);
                    if (state == 18) return -3;
                    return -2;
                }
                break;

            case 19:
                // Result 1 gives 12, 4 gives 15 and 2 gives 14; any other result keeps the level
                // running with -1.
                if ((result = LevelController.tick(elapsed)) == 1) {
                    return 12;
                }
                if (result == 4) return 15;
                if (result == 2) return 14;
                break;

            case 22:
                // Only LevelController result 2 leaves this state.
                if ((result = LevelController.tick(elapsed)) == 2) {
                    return -2;
                }
                break;

            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                // These states pass LevelController's result back unchanged, including -1.
                return LevelController.tick(elapsed);

            case 24:
                // Result 2 clears the puzzle's chosen-level flag before leaving, which lets
                // releaseLevel(24) release the puzzle. Result 3 leaves with -3.
                if ((result = LevelController.tick(elapsed)) == 2) {
                    PuzzleGame.clearLevelChosen();
                    return -2;
                }
                if (result == 3) return -3;
                break;
        }
        
        // Nine more level states are handled outside the switch and, like the group above, return
        // LevelController's result unchanged.
        if (state == 33 || state == 43 || state == 32 || state == 31 ||
            state == 30 || state == 29 || state == 42 || state == 34 || 
            state == 41) {
            return LevelController.tick(elapsed);
        }
        
        return -1;
    }


    /**
     * Draws the same state groups that tick advances, so a new state number needs a case in both
     * methods.
     */
    public final void paintState(int state, Graphics graphics) {
        ScreenCanvas screen = Display.getCanvas();
        // The canvas wrapper must get this frame's Graphics before any of its drawing calls.
        screen.setGraphics(graphics);
        
        switch (state) {
            case 12:
                screen.resetColor();
                screen.fillRect(0, 0, Display.width(), Display.height());
                // The splash animation is drawn centred: >> 1 halves the screen width and height.
                splashSprite.drawAt(Display.width() >> 1, Display.height() >> 1);
                break;

            case 13:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, Display.width(), Display.height());
                // White background, with the overlay sprite centred on it.
                overlaySprite.draw(graphics, Display.width() >> 1, Display.height() >> 1);
                break;

            case 14:
            case 15:
                paintBackground(graphics);
                // While a cancel or confirm panel is pending, only that panel is painted, without
                // the item or the arrows.
                if (ChoiceMenu.pendingIndex < 0) {
                    if (ChoiceMenu.pendingIndex == -1) {
                        ChoiceMenu.cancelButton.paint(graphics, 0, 0);
                    }
                    if (ChoiceMenu.pendingIndex == -2) {
                        ChoiceMenu.confirmButton.paint(graphics, 0, 0);
                    }
                    break;
                }
                if (ChoiceMenu.pendingItem != null) {
                    int offsetX = 0;
                    if (ChoiceMenu.labelCount > 1) {
                        // With more than one label, the item is shifted right by the arrow's width
                        // plus 5 px to leave room for the left arrow.
                        offsetX = ChoiceMenu.rightArrow.getWidth() + 5;
                    }
                    ChoiceMenu.pendingItem.paint(graphics, offsetX, 0);
                    if (ChoiceMenu.pendingIndex > -1 && ChoiceMenu.labelCount > 1) {
                        // arrows bounce sideways over time
                        int bounce = ChoiceMenu.elapsedTime / 120 % 5;
                        // The bounce steps 0 to 4 every 120 ms; at elapsedTime 1450, 1450 / 120 =
                        // 12 and 12 % 5 = 2, so the arrows sit at x = 3 and width - 3. Anchors 6
                        // (VCENTER | LEFT) and 10 (VCENTER | RIGHT) centre them vertically.
                        graphics.drawImage(ChoiceMenu.leftArrow, 5 - bounce, Display.height() / 2, 6);
                        graphics.drawImage(ChoiceMenu.rightArrow, Display.width() - 5 + bounce,
                                Display.height() / 2, 10);
                    }
                }
                break;

            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
                paintBackground(graphics);
                // The trial menu is painted only when the reminder is enabled and has built a
                // menu; otherwise only the gradient shows.
                if (menuController.enabled && menuController.currentMenu != null) {
                    menuController.currentMenu.paint(graphics, 0, 0);
                }
                break;

            case 19:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                LevelController.paint(graphics);
                break;
        }
        
        if (state == 33 || state == 43 || state == 32 || state == 31 ||
            state == 30 || state == 29 || state == 42 || state == 34 || 
            state == 41) {
            LevelController.paint(graphics);
        }
    }

    
    /**
     * Called on each screen change with an event type and the new action. It may save settings,
     * does per-screen setup, picks the music and records the menu that runCommand and handleKey
     * later read.
     */
    public final void enterState(int eventType, int action, Menu menu) {
        this.keyHandled = false;
        
        // Settings are written for these pairs: action 0 or 0x10003 with event type 2, 42,
        // 0x10001, 6 or 0x10005, and action 48 with event type 35.
        if ((action == 0 || action == 0x10003) && (eventType == 2 || eventType == 42 || eventType == 0x10001) ||
            action == 48 && eventType == 35 ||
            (action == 0 || action == 0x10003) && (eventType == 6 || eventType == 0x10005)) {
            saveSettings();
        }
        
        switch (action) {
            case 0:
                if (eventType == 15) {
                    // Focus index 6 here and 4 for action 0x10003 are the items that isItemShown
                    // shows only when links exist and the seen-flag is set.
                    menu.setFocus(6);
                }
                break;

            case 13: // 0xd
                // The first entry loads the overlay and header sprites. Later entries, once
                // releaseResource(4) has not cleared the overlay, only wrap the text with the menu
                // font. Both paths reset the timeout to 5000 ms and turn showHeader on.
                if (overlaySprite == null) {
                    overlaySprite = new FrameImage(ImageLoader.load(1114120, true), true);
                    headerSprite = new FrameImage(ImageLoader.load(1114118, true), true);
                } else {
                    Menu.wrapText(Display.getText(2), DCThrillNY.menuFont, Display.width() - 12);
                }
                this.idleTimeout = 5000;
                this.showHeader = true;
                break;
                
            case 19:
                LevelController.enterScreen(eventType, action);
                // Only action 19 marks keys as handled, which stops tick from asking for a repaint
                // on every frame.
                this.keyHandled = true;
                break;

            case 22: // 0x16
            case 23: // 0x17
            case 24: // 0x18
            case 25: // 0x19
            case 26: // 0x1a
            case 27: // 0x1b
            case 28: // 0x1c
            case 35: // 0x23
            case 36: // 0x24
            case 37: // 0x25
            case 38: // 0x26
            case 39: // 0x27
            case 40: // 0x28
                LevelController.enterScreen(eventType, action);
                break;
                
            case 0x10003:
                if (eventType == 15) {
                    menu.setFocus(4);
                }
                break;
        }
        
        if (action == 33 || action == 43 || action == 32 || action == 31 ||
            action == 30 || action == 29 || action == 42 || action == 34 || 
            action == 41) {
            // The same nine extra level actions that tick and paintState route to LevelController.
            LevelController.enterScreen(eventType, action);
        }
        
        // Because this is written first, the inner check of lastEventType below reads this call's
        // eventType.
        this.lastEventType = eventType;
        
        // Together the two tests skip the music change when exitRequested is set and either the
        // event type or the action is 15.
        if (!exitRequested || eventType != 15) {
            if (!exitRequested || action != 15 && lastEventType != 15) {
                int mode = -1;
                // Each action maps to one of two music modes or to -1 for silence. Actions not
                // listed stop the music.
                switch (action) {
                    case 0:
                    case 0x10003:
                    case 0x10004:
                    case 0x10006:
                    case 0x10007:
                    case 0x10008:
                    case 0x10009:
                    case 0x1000a:
                    case 0x1000b:
                    case 1:
                    case 9:
                    case 11:
                    case 0xd: // 13
                    case 23: // 0x17
                    case 25: // 0x19
                    case 26: // 0x1a
                    case 28: // 0x1c
                    case 29: // 0x1d
                    case 30: // 0x1e
                    case 31: // 0x1f
                    case 32: // 0x20
                    case 33: // 0x21
                    case 34: // 0x22
                    case 40: // 0x28
                        mode = 0xa0000;
                        break;

                    case 19: // 0x13
                    case 22: // 0x16
                    case 24: // 0x18
                    case 27: // 0x1b
                    case 36: // 0x24
                    case 37: // 0x25
                    case 38: // 0x26
                    case 39: // 0x27
                    case 10:
                    case 8:
                    case 0x10002:
                        mode = 0xc0000;
                        break;
                }
                
                // A mode equal to lastMode is not restarted. For example, going from action 0 to
                // action 13 (both 0xa0000) keeps the same track playing.
                if (mode == -1) {
                    Display.stopSound();
                } else if (mode != this.lastMode) {
                    Display.playSound(mode, -1);
                }
                
                this.lastMode = mode;
            }
        }
        // Kept for runCommand and handleKey, which read its selectedIndex and itemValues.
        this.currentMenu = menu;
    }


    public final void handleKey(int action, int key, int eventType) {
        int keyChar = Display.getAction(key);
        // An action key is either a press (event 0) mapped to 53, or an event 3 whose mapped
        // action is 0. It only matters on the timed screens 12 and 13.
        boolean isActionKey = (eventType == 0 && keyChar == 53) || (eventType == 3 && Display.getAction(key) == 0);
        
        switch (action) {
            case 0:
            case 0x10003: {
                // the last key presses are kept in a ring buffer and compared to the cheat code
                if (eventType == 0 && Display.getConfig(16) != null) {
                    // The history is allocated lazily, one slot per code entry.
                    if (cheatDetector.keyHistory == null) {
                        cheatDetector.keyHistory = new int[cheatDetector.cheatCode.length];
                    }
                    // Each press is written at keyCount % n. The loop below then reads from
                    // keyCount + 1, which is oldest to newest. With n = 4 and keyCount = 5, it
                    // writes slot 1 and compares slots 2, 3, 0, 1. Until n keys have been pressed,
                    // the unfilled slots hold 0.
                    cheatDetector.keyHistory[cheatDetector.keyCount % cheatDetector.cheatCode.length] = keyChar;
                    boolean mismatch = false;
                    for (int i = 0; i < cheatDetector.cheatCode.length && !mismatch; i++) {
                        int pressed = cheatDetector.keyHistory[(cheatDetector.keyCount + i + 1)
                                % cheatDetector.cheatCode.length];
                        if (pressed != cheatDetector.cheatCode[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        // Only the first full match acts; later matches find cheatsEnabled already
                        // true and do nothing.
                        if (!cheatDetector.cheatsEnabled) {
                            LevelController.enableCheats();
                            cheatDetector.cheatsEnabled = true;
                            System.out.println("smCheatEnabled: " + cheatDetector.cheatsEnabled);
                            System.out.println("Cheats enabled");
                            // The message box takes three quarters of the width and of the height
                            // minus the soft key bar, centred. On 176x208 with a 20 px bar: boxW
                            // 132, boxH 208 - 52 - 20 = 136, boxX (176 - 132) >> 1 = 22, boxY (208
                            // - 136) >> 1 = 36.
                            int boxW = Display.width() - (Display.width() >> 2);
                            int boxH = Display.height() - (Display.height() >> 2) - Display.getSoftKeyHeight();
                            int boxX = Display.width() - boxW >> 1;
                            int boxY = Display.height() - boxH >> 1;
                            // tick counts this 2000 ms down and then disposes the message menu.
                            cheatDetector.messageTimer = 2000;
                            cheatDetector.messageMenu = new Menu();
                            cheatDetector.messageMenu.configure(1, 1, 3);
                            cheatDetector.messageMenu.setItem(0, 1, Display.getText(131125), null, -1);
                            cheatDetector.messageMenu.softKeys[0] = 1;
                            cheatDetector.messageMenu.setStyle(4);
                            cheatDetector.messageMenu.setBounds(boxX, boxY, boxW, boxH);
                            CheatDetector.messageShown = true;
                        }
                    }
                    // The counter advances on every press, whether or not it matched, and is only
                    // ever used modulo the code length.
                    cheatDetector.keyCount++;
                }
                break;
            }

            case 4:
                // Key 50 or 56 loads the language of the item currently selected in the menu
                // recorded by enterState.
                if (eventType == 0 && (keyChar == 50 || keyChar == 56)) {
                    int ai = currentMenu.selectedIndex;
                    Display.loadLanguage(Display.getLanguages()[ai][1]);
                }
                break;

            case 12:
            case 13:
                if (isActionKey) {
                    // Setting the timeout to 0 ends the screen on the next tick only if that
                    // tick's elapsed is above zero, since tick tests for a value below zero.
                    this.idleTimeout = 0;
                }
                break;
                
            case 14:
            case 15:
                // Keys 52 and 54 move the selection with wrap-around, and only while a list item
                // (not a panel) is pending. With 3 items, index 0 plus key 52 becomes 2. tick then
                // opens the newly selected item, and the pending item still receives the raw key.
                if (ChoiceMenu.pendingItem != null) {
                    if (ChoiceMenu.items != null) {
                        int keyInfo = 0;
                        if (eventType == 0) {
                            keyInfo = Display.getAction(key);
                        }
                        if (ChoiceMenu.pendingIndex >= 0) {
                            if (keyInfo == 52) {
                                if (--ChoiceMenu.selectedIndex < 0) {
                                    ChoiceMenu.selectedIndex = ChoiceMenu.items.length - 1;
                                }
                            } else if (keyInfo == 54 && ++ChoiceMenu.selectedIndex > ChoiceMenu.items.length - 1) {
                                ChoiceMenu.selectedIndex = 0;
                            }
                        }
                    }
                    ChoiceMenu.pendingItem.handleInput(key, eventType);
                }
                break;
                
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
                // Keys reach the trial menu only while it is enabled, not exiting and built.
                if (menuController.enabled && !menuController.exitRequested && menuController.currentMenu != null) {
                    menuController.currentMenu.handleInput(key, eventType);
                }
                break;
        }
        
        // Level screens get their keys in a second pass, after any menu handling above.
        switch (action) {
            case 19:
            case 22: // 0x16
            case 23: // 0x17
            case 24: // 0x18
            case 25: // 0x19
            case 26: // 0x1a
            case 27: // 0x1b
            case 28: // 0x1c
            case 35: // 0x23
            case 36: // 0x24
            case 37: // 0x25
            case 38: // 0x26
            case 39: // 0x27
            case 40: // 0x28
                LevelController.handleKey(key, eventType);
                break;
        }
        
        if (action == 33 || action == 43 || action == 32 || action == 31 ||
            action == 30 || action == 29 || action == 42 || action == 34 || 
            action == 41) {
            LevelController.handleKey(key, eventType);
        }
    }

    
    /**
     * Some conditions are pure checks, but 53 to 56, 58 to 61 and 63 also change the screen id or
     * game flags. Evaluating a condition can therefore change state.
     */
    public final boolean checkCondition(int condition) {
        switch (condition) {
            case 44:
                // True while no language has been chosen.
                if (langIndex == -1) return true;
                return false;
                
            case 45:
                return featureFlag;
                
            case 46:
                return true;
                
            case 47:
                return menuController.handleCommand(3);
                
            case 48:
                return menuController.handleCommand(5);
                
            case 49:
                return false;
                
            case 50:
                return LevelController.firstRun;
                
            case 51:
            case 52:
                // Conditions 51 and 52 both mean more than one player.
                if (LevelController.playerCount > 1) return true;
                return false;
                
            case 53:
                boolean result;
                // True once every player has had a round. With 2 players, round 2 returns false
                // and shows the summary, while round 3 returns true.
                if (!(result = LevelController.roundNumber > LevelController.playerCount)) {
                    ScreenManager.showSummary();
                }
                return result;
                
            case 54:
                // Single-player sends the flow to screen 15 and answers false.
                result = LevelController.playerCount > 1;
                if (!result) {
                    ScreenManager.setScreenId(15);
                }
                return result;
                
            case 55:
                // Same test as the first half of condition 62, but this one also selects screen
                // 11.
                if (!LevelController.finished && LevelController.canContinue && !LevelController.allPerfect) {
                    ScreenManager.setScreenId(11);
                    return true;
                }
                return false;
                
            case 56:
                // Same test as the second half of condition 62, with screen 12 selected as a side
                // effect.
                if (!LevelController.allDone && LevelController.allPerfect) {
                    ScreenManager.setScreenId(12);
                    return true;
                }
                return false;
                
            case 57:
                return true;
                
            case 58:
                // Any single unlock flag equal to 1 is enough to select screen 16.
                for (int i = 0; i < GameController.unlockedFlags.length; i++) {
                    if (GameController.unlockedFlags[i] == 1) {
                        ScreenManager.setScreenId(16);
                        return true;
                    }
                }
                return false;
                
            case 59:
                // While input is locked the answer is true and the screen is left alone; otherwise
                // screen 13 is selected and the answer is false.
                if (LevelController.inputLocked) return true;
                ScreenManager.setScreenId(13);
                return false;
                
            case 60:
                // Sets a flag that condition 61 consumes.
                if (PuzzleGame.getState() == 2 && PuzzleGame.getSelectedColumn() == 11) {
                    PuzzleGame.exitRequested = true;
                    return true;
                }
                return false;
                
            case 61:
                // Consumes the flag set by condition 60. A completed stage is first copied into
                // LevelController.lastRow.
                if (PuzzleGame.exitRequested) {
                    if (PuzzleGame.stageComplete) {
                        LevelController.lastRow = PuzzleGame.getCurrentStage();
                    }
                    PuzzleGame.exitRequested = false;
                    return true;
                }
                return false;
                
            case 62:
                // Side-effect-free version of conditions 55 and 56 combined.
                if (!LevelController.finished && LevelController.canContinue && !LevelController.allPerfect) {
                    return true;
                }
                if (!LevelController.allDone && LevelController.allPerfect) {
                    return true;
                }
                return false;
                
            case 63:
                // Only completed stages 3 and 6, with column 11 selected, branch to screens 19 and
                // 20; every other stage answers false.
                if (PuzzleGame.stageComplete && PuzzleGame.getCurrentStage() < 9 && PuzzleGame.getSelectedColumn() == 11) {
                    if (PuzzleGame.getCurrentStage() == 3) {
                        LevelController.lastRow = PuzzleGame.getCurrentStage();
                        ScreenManager.setScreenId(19);
                        return true;
                    }
                    if (PuzzleGame.getCurrentStage() == 6) {
                        LevelController.lastRow = PuzzleGame.getCurrentStage();
                        ScreenManager.setScreenId(20);
                        return true;
                    }
                }
                return false;
                
            default:
                return false;
        }
    }

    
    /**
     * The cheat message box is drawn over the two main menus, the same actions whose keys feed the
     * cheat history.
     */
    public final void paintMenu(int action, Graphics graphics, Menu menu) {
        menu.paint(graphics);
        if ((action == 0 || action == 0x10003) && cheatDetector.messageMenu != null) {
            cheatDetector.messageMenu.paint(graphics);
        }
    }


    /**
     * Fills the screen with a gradient between the two sky colours of the row in
     * LevelController.selRow, so selRow must index skyPalette.
     */
    private static void paintBackground(Graphics graphics) {
        Menu.drawGradient(graphics, 0, 0, Display.width(), Display.height(),
                TrackRenderer.skyPalette[LevelController.selRow][0],
                TrackRenderer.skyPalette[LevelController.selRow][1], 1);
    }

    
    /**
     * Several negative codes share a case with a positive one and so run the same action.
     */
    public final void runCommand(int command) {
        switch (command) {
            case -271:
            case 25:
                LevelController.startReplay();
                break;
                
            case -270:
            case 21:
            case 33:
                LevelController.retryRound();
                break;
                
            case -269:
            case 24:
                if (PuzzleGame.stageComplete) {
                    LevelController.lastRow = PuzzleGame.getCurrentStage();
                }
                LevelController.clearRoundFlags();
                break;
                
            case -265:
                GameState.instance.exitRequested = true;
                break;
                
            // Commands -264 and -263, like 17, do nothing.
            case -264:
            case -263:
                break;
                
            case -261:
            case 4:
                // Starts a one-player session at round 1 with a fresh puzzle state. Screen 7 is
                // selected only on the first run.
                sessionActive = false;
                LevelController.playerCount = 1;
                LevelController.roundNumber = 1;
                PuzzleGame.resetState();
                PuzzleGame.requestAdvance();
                if (LevelController.firstRun) {
                    ScreenManager.setScreenId(7);
                }
                break;
                
            case -260:
            case 3:
                // Persisting the seen-flag swaps which link item isItemShown offers in the two
                // main menus.
                moreGamesSeen = true;
                saveSettings();
                break;
                
            case -259:
            case 20:
            case 40:
                LevelController.resetProgress();
                GameController.clearLevels();
                break;
                
            case 2:
                LevelController.lastRow = PuzzleGame.findLastClearedStage();
                break;
                
            case 5:
                sessionActive = true;
                PuzzleGame.resetState();
                PuzzleGame.requestAdvance();
                break;
                
            case 6:
                ScreenManager.setScreenId(8);
                break;
                
            case 9:
                ScreenManager.setScreenId(9);
                LevelController.lastRow = PuzzleGame.getCurrentStage() - 1;
                break;
                
            // Case 27 falls through into case 10, so it also copies selRow into lastRow after
            // selecting screen 14.
            case 27:
                ScreenManager.setScreenId(14);
            case 10:
                LevelController.lastRow = LevelController.selRow;
                break;
                
            case 11:
                // The title message is shown and then dismissed at once.
                LevelController.showMessage(LevelController.levelTitle(), true);
                LevelController.dismissMessage();
                break;
                
            case 12:
                LevelController.showingResult = false;
                break;
                
            case 16:
                ScreenManager.repaintMenu();
                ScreenManager.setScreenId(10);
                break;
                
            case 17:
                break;
                
            case 18:
            case 19:
            case 0x26: // 38
            case 0x27: // 39
                // Command 39 reads itemValues[1]; commands 18, 19 and 38 read itemValues[2]. These
                // are the slots applyItemValue fills with the sound level. A sample then plays
                // once as feedback.
                int index = (command == 39) ? 1 : 2;
                Display.setSoundLevel(this.currentMenu.itemValues[index]);
                Display.playSound(720896, 1);
                break;
                
            case 23:
            case 0x20: // 32
                LevelController.recordScore();
                break;
                
            case 26: // 0x1a
                PuzzleGame.requestStart();
                break;
                
            case 28: // 0x1c
                LevelController.roundNumber = 1;
                ScreenManager.showSummary();
                ScreenManager.setScreenId(9);
                break;
                
            case 29: // 0x1d
                // Commands 29, 30 and 31 pick 2, 3 or 4 players and restart at round 1.
                LevelController.playerCount = 2;
                LevelController.roundNumber = 1;
                break;
                
            case 30: // 0x1e
                LevelController.playerCount = 3;
                LevelController.roundNumber = 1;
                break;
                
            case 31: // 0x1f
                LevelController.playerCount = 4;
                LevelController.roundNumber = 1;
                break;
                
            case 35: // 0x23
                LevelController.firstRun = false;
                break;
                
            case 36: // 0x24
                LevelController.updateMessage(Display.getText(131079), false);
                break;
                
            case 41: // 0x29
                // Command 41 saves and applies only when the choice differs from the current
                // language, while command 48 always does both.
                langIndex = this.currentMenu.selectedIndex;
                if (langIndex != Display.getLanguageIndex()) {
                    this.midlet.setLanguage(langIndex);
                    saveSettings();
                }
                break;
                
            case 42: // 0x2a
                ScreenManager.setScreenId(2);
                break;
                
            case 43: // 0x2b
                ScreenManager.setScreenId(3);
                break;
                
            case 44: // 0x2c
                ScreenManager.setScreenId(4);
                break;
                
            case 45: // 0x2d
                ScreenManager.setScreenId(5);
                break;
                
            case 46: // 0x2e
                setAudioMode(true);
                break;
                
            case 47: // 0x2f
                setAudioMode(false);
                break;
                
            case 48: // 0x30
                langIndex = this.currentMenu.selectedIndex;
                this.midlet.setLanguage(langIndex);
                saveSettings();
                break;
        }
    }


    /**
     * Resolves a menu label's text key. A few entries are remapped first, and some indices return
     * the trial link URL or null instead of text.
     */
    public final String getLabel(int action, int key, int index) {
        // In high detail, the first label of action 0x1000a uses a different text key.
        if (action == 0x1000a && index == 0 && highDetail) {
            key = 0x20034;
        }
        
        if (action == 0x10003) {
            if (index == 0) {
                // Index 0 of the two main menus shows the trial link URL, the same item
                // isItemShown shows only when that URL is not null.
                return menuController.getLinkUrl();
            }
            if (index == 6) {
                return null;
            }
        } else if (action == 0) {
            if (index == 0) {
                return menuController.getLinkUrl();
            }
            if (index == 10) {
                return null;
            }
        } else if (action == 2 && index == 0) {
            if (key == 0x30005) {
                key = 0x30006;
            }
        }
        
        return Display.getText(key);
    }


    /**
     * Kind 0 does nothing. Kind 1 gives language menus 3 and 4 the bitmap font. Kind 2 loads the
     * current sound level into the itemValues slot that runCommand reads back for the sound
     * commands.
     */
    public final void applyItemValue(int action, Menu menu, int kind) {
        if (kind == 0) {
            return;
        }
        
        if (kind == 1) {
            switch (action) {
                case 3:
                    menu.setFonts(null, labelRenderer, labelRenderer);
                    break;
                case 4:
                    menu.setFonts(null, labelRenderer, labelRenderer);
                    break;
            }
            return;
        }
        
        if (kind == 2) {
            int value = Display.getSoundLevel();
            switch (action) {
                case 2:        
                    menu.itemValues[1] = value;
                    break;
                case 6:
                case 0x10005:
                    menu.itemValues[2] = value;
                    break;
            }
        }
    }


    /**
     * Language menus 4 and 5 are refused when only one language exists. Menu 4 is also refused
     * once a language has been chosen.
     */
    public final boolean allowsMenu(int action) {
        if (action == 4 || action == 5) {
            if (action == 4 && langIndex != -1) return false;
            if (Display.getLanguages().length == 1) return false;
        }
        return true;
    }


    /**
     * Fixed allow-list: value 1 for kinds 0 and 2, value 6 for kind 0, values 7 to 9 for kind 2,
     * and value 12 for kind 6.
     */
    public static boolean isAllowed(int kind, int value) {
        if (value == 1) {
            if (kind == 0 || kind == 2) return true;
            return false;
        }
        if (kind == 0) {
            if (value == 6) return true;
            return false;
        }
        if (kind == 2) {
            if (value == 7 || value == 8 || value == 9) return true;
            return false;
        }
        if (kind == 6) {
            if (value == 0xc) return true;
            return false;
        }
        return false;
    }


    /**
     * Step counts for loadResource. For index 0 a fresh start gives 1 + 10 = 11, which is stored
     * in LevelController.pendingCode and returned as 14; with everything already loaded it returns
     * 3.
     */
    public final int getLoaderSteps(int index) {
        int total = 0;
        
        switch (index) {
            case 0:
                total += this.initialized ? 0 : 1;
                total += CarouselView.imagesLoaded ? 0 : 0xa;
                
                LevelController.pendingCode = total;
                ScreenManager.setScreenId(21);
                return total + 3;
                
            case 1:
                ScreenManager.setScreenId(1);
                return 3;
                
            case 3:
                return 4;
                
            case 4:
                return 1;
                
            case 2:
            case 5:
            case 11:
            case 13:
                return LevelController.getLoaderSteps(index);
        }
        
        return 0;
    }

    
    /**
     * Performs one loading step of a sequence whose length getLoaderSteps reported.
     */
    public final void loadResource(int index, int value) {
        int slot;
        
        switch (index) {
            case 0:
                if (!this.initialized) {
                    this.initialized = true;
                }
                
                // Slots 0 to 8 each load one carousel image, and slot 9 marks the set complete.
                // That gives the ten steps counted by getLoaderSteps, and later calls skip the
                // images.
                slot = value;
                if (!CarouselView.imagesLoaded) {
                    switch (slot) {
                        case 0:
                            CarouselView.primaryImagesA = new FrameImage(ImageLoader.loadImage(1245188));
                            break;
                        case 1:
                            CarouselView.primaryImagesB = new FrameImage(ImageLoader.loadImage(1441795));
                            break;
                        case 2:
                            CarouselView.primaryImagesC = new FrameImage(ImageLoader.loadImage(1441794));
                            break;
                        case 3:
                            CarouselView.primaryImagesD = new FrameImage(ImageLoader.loadImage(1441796));
                            break;
                        case 4:
                            CarouselView.secondaryImagesA = new FrameImage(ImageLoader.loadImage(1441793));
                            break;
                        case 5:
                            CarouselView.secondaryImagesB = new FrameImage(ImageLoader.loadImage(2097167));
                            break;
                        case 6:
                            CarouselView.secondaryImagesC = new FrameImage(ImageLoader.loadImage(2097166));
                            break;
                        case 7:
                            CarouselView.secondaryImagesD = new FrameImage(ImageLoader.loadImage(2097168));
                            break;
                        case 8:
                            CarouselView.secondaryImagesE = new FrameImage(ImageLoader.loadImage(2097169));
                            break;
                        case 9:
                            CarouselView.imagesLoaded = true;
                            break;
                    }
                }
                
                // Every index-0 step also goes to ScreenManager with the count saved by
                // getLoaderSteps.
                ScreenManager.buildScreen(LevelController.pendingCode, value);
                return;
                
            case 3:
                if (value == 0) {
                    // Step 0 must run before step 1, which reads the flag it sets.
                    this.featureFlag = this.menuController.handleCommand(2);
                    return;
                }
                if (value == 1) {
                    if (this.featureFlag) {
                        this.menuController.buildScreens();
                    }
                    return;
                }
                if (value == 2) {
                    // The splash sprite created here is animated in state 12 and released by
                    // releaseResource(3).
                    splashSprite = new FrameImage(2097159);
                    bannerSprite = null;
                    bannerSprite = new FrameImage(1703948);
                    return;
                }
                break;
                
            case 4:
                LevelController.loadProgress();
                return;
                
            case 1:
            case 2:
            case 5:
            case 11:
            case 13:
                LevelController.loadResource(index, value);
                break;
        }
    }

    
    /**
     * Undoes loadResource per index.
     */
    public final void releaseResource(int index) {
        switch (index) {
            case 0:
                // Clearing initialized makes the next getLoaderSteps(0) count its setup step
                // again.
                this.initialized = false;
                ScreenManager.disposeAll();
                return;
                
            case 3:
                // The splash must still be loaded at this point; it is released and then dropped.
                splashSprite.release();
                splashSprite = null;
                return;
                
            case 4:
                // With the overlay gone, the next enterState(13) reloads both the overlay and the
                // header sprites.
                overlaySprite = null;
                return;
                
            case 1:
            case 2:
            case 5:
            case 11:
            case 13:
                LevelController.releaseForScreen(index);
                break;
        }
    }


    /**
     * Step counts for loadStateStep, keyed by state; states not listed need no steps.
     */
    public static int getStateSteps(int index) {
        switch (index) {
            case 14:
            case 15:
            case 18:
                return 100;
            case 27:
            case 28:
            case 38:
            case 39:
            case 40:
                return 3;
            case 43:
                return 3;
            case 37:
                return 4;
            default:
                return 0;
        }
    }


    /**
     * Activation stops the music and resets lastMode, so the next enterState restarts playback. It
     * then recomputes headerHeight as the optional header height + 12 + the bar height. The bar
     * height is max(height * 8 / 208, 5): 208 px gives 8, 320 gives 12, and 100 gives 3, which is
     * raised to 5. The method always returns false.
     */
    public final boolean setActive(boolean active) {
        if (active) {
            Display.stopSound();
            this.lastMode = -1;
            
            int logoHeight = this.showHeader ? headerSprite.getHeight() : 0;
            this.headerHeight = logoHeight + 0xc + Math.max((Display.height() << 3) / 208, 5);
        } else {
            GameState.instance.deactivate();
        }
        return false;
    }


    /**
     * Runs one loading step for a state, using the counts from getStateSteps.
     */
    public final void loadStateStep(int kind, int value) {
        switch (kind) {
            case 14:
            case 15:
                if (value == 1) {
                    byte[] bs = Display.readResource(851970);
                    ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                    DataInputStream stream1 = new DataInputStream(stream);
                    try {
                        // The resource starts with a column count, followed by four ints per
                        // column. They are stored transposed in layoutGrid[row][col]. An
                        // IOException stops the read and leaves the remaining cells at 0.
                        byte count = stream1.readByte();
                        ChoiceMenu.layoutGrid = new int[4][count];
                        for (int col = 0; col < count; col++) {
                            for (int row = 0; row < 4; row++) {
                                ChoiceMenu.layoutGrid[row][col] = stream1.readInt();
                            }
                        }
                        stream1.close();
                        stream.close();
                    } catch (IOException ex) {
                    }
                    Display.registerCommand(34, 196637, null, 0);
                    String raw;
                    String[] choices;
                    if ((raw = Display.getConfig(5)) != null) {
                        // links are separated by "!.!"
                        int count = 0;
                        int sep;
                        // Counts segments: "a!.!b!.!c" gives 3, "a!.!" gives 1 because pos reaches
                        // the end after the separator, and an empty string gives 0.
                        for (int pos = 0; pos < raw.length(); pos = sep + "!.!".length()) {
                            count++;
                            if ((sep = raw.indexOf("!.!", pos)) == -1) break;
                        }
                        String[] links = new String[count];
                        int start = 0;
                        String language = Display.getText(196638);
                        for (int i = 0; i < count; i++) {
                            int end;
                            // The last segment runs to the end of the string. An empty segment
                            // becomes "nolink", "none" becomes null, and "nolink" is kept.
                            if ((end = raw.indexOf("!.!", start)) == -1) {
                                end = raw.length();
                            }
                            if (start < end) {
                                String link = raw.substring(start, end);
                                if ("none".equals(link)) {
                                    links[i] = null;
                                } else if ("nolink".equals(link)) {
                                    links[i] = "nolink";
                                } else {
                                    // append the query parameters that are still missing
                                    if (link.indexOf("aid=") == -1) {
                                        link = link + "&" + "aid" + '=' + "YOUR_APP_ID";
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = link + "&" + "clk" + '=' + "0";
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = link + "&" + "car" + '=' + Display.getConfig(2);
                                    }
                                    // This test looks for the bare substring "lng", without "=".
                                    if (link.indexOf("lng") == -1) {
                                        link = link + "&" + "lng" + '=' + language;
                                    }
                                    links[i] = link;
                                }
                            } else {
                                links[i] = "nolink";
                            }
                            String override;
                            // A non-empty application property per index replaces the parsed link.
                            // A value of "none", or one equal to config 25, becomes null.
                            if ((override = Display.getAppProperty("DCHOC-GMG-" + i)) != null && !override.equals("")) {
                                String trimmed;
                                if ((trimmed = override.trim()).equals("none") || trimmed.equals(Display.getConfig(25))) {
                                    trimmed = null;
                                }
                                links[i] = trimmed;
                            }
                            start = end + "!.!".length();
                        }
                        choices = links;
                    } else {
                        // With no link config, the menu gets a single "none" label.
                        choices = new String[]{"none"};
                    }
                    String[] finalLinks = choices;
                    // The four layout rows are passed in the order 1, 3, 0, 2, together with the
                    // links, to rebuild the shared ChoiceMenu state that tick and paintState use.
                    ChoiceMenu.build(ChoiceMenu.layoutGrid[1], ChoiceMenu.layoutGrid[3], ChoiceMenu.layoutGrid[0],
                            ChoiceMenu.layoutGrid[2], finalLinks, 34, 5);
                }
                break;
                
            case 27:
            case 28:
            case 38:
            case 39:
            case 40:
            case 43:
                ScreenManager.buildScreen(0, value);
                break;
                
            case 37:
                ScreenManager.buildPanel(value);
                return;
                
            case 18:
                // On step 1 the trial reminder is primed with command 4 and its screens are built.
                if (value == 1) {
                    this.menuController.handleCommand(4);
                    this.menuController.buildScreens();
                }
                return;
        }
    }


    public static void releaseLevel(int kind) {
        switch (kind) {
            case 24:
                // The puzzle is released only when no level was chosen; tick state 24 clears that
                // flag before leaving with -2.
                if (!PuzzleGame.isLevelChosen()) {
                    PuzzleGame.release();
                }
                LevelController.clearMessage();
                break;
                
            case 37:
                ScreenManager.disposeMenus();
                break;
                
            case 27:
            case 28:
            case 38:
            case 39:
            case 40:
                ScreenManager.disposeAll();
                return;
        }
    }


    /**
     * Turning sound on restores level 3 only when it is muted and otherwise keeps the current
     * level; turning it off sets 0.
     */
    private static void setAudioMode(boolean on) {
        int mode = Display.getSoundLevel();
        if (on) {
            if (mode == 0) {
                mode = 3;
            }
        } else {
            mode = 0;
        }
        Display.setSoundLevel(mode);
    }


    /**
     * Writes the layout the constructor reads: byte 0 the language (-1 is stored as a byte of all
     * ones and reads back as -1), byte 1 the sound level, byte 3 the seen-flag. Byte 2 stays 0.
     */
    private void saveSettings() {
        byte[] settings = new byte[4];
        settings[0] = (byte) langIndex;
        settings[1] = (byte) Display.getSoundLevel();
        settings[3] = (byte) (moreGamesSeen ? 1 : 0);
        Display.saveRecord("settings", settings);
    }


    public final void armSkipNextKey() {
        swallowNextKey = true;
    }


    /**
     * Decides whether a menu item is added. Any kind or value not listed here is shown. The link
     * items depend on hasLinks and the seen-flag, so items 1 and 6 of kind 0 (or 1 and 4 of kind
     * 0x10003) never both appear.
     */
    private boolean isItemShown(int kind, int value) {
        switch (kind) {
            case 0:
                if (value == 7) return false;
                if (value == 1) {
                    return this.hasLinks && !moreGamesSeen;
                }
                if (value == 6) {
                    return this.hasLinks && moreGamesSeen;
                }
                if (value == 3) return true;
                if (value == 4) return true;
                if (value == 0) {
                    // Item 0 appears only when the trial link URL exists, matching getLabel, which
                    // returns that URL as its text.
                    return (this.menuController.getLinkUrl() != null) ? true : false;
                }
                if (value == 10) return false;
                if (value == 4) return true;
                break;
                
            case 1:
                if (value == 2) return true;
                if (value == 3) return true;
                break;
                
            case 2:
                if (value == 0) return false;
                if (value == 1) return true;
                if (value == 2) return false;
                if (value == 3) return (Display.getLanguages().length > 1) ? true : false;
                break;
                
            case 6:
            case 0x10005:
                if (value == 0) return true;
                if (value == 1) return false;
                if (value == 2) return true;
                if (value == 3) return false;
                // This item is shown only in single-player games.
                if (value == 4) return (LevelController.playerCount == 1) ? true : false;
                break;
                
            case 0x10003:
                if (value == 5) return false;
                if (value == 1) {
                    return this.hasLinks && !moreGamesSeen;
                }
                if (value == 4) {
                    return this.hasLinks && moreGamesSeen;
                }
                if (value == 3) return true;
                if (value == 0) {
                    return (this.menuController.getLinkUrl() != null) ? true : false;
                }
                if (value == 6) return false;
                break;
                
            case 0x10004:
                if (value == 0) return true;
                break;
        }
        
        return true;
    }

    
    public final void setTitleSprite(Menu menu, String text, FrameImage image, int index) {
        // An image replaces the text title. hasTitleImage stays true once any image has been set,
        // even if a later call passes null.
        String shownText = (image == null) ? text : null;
        menu.setTitle(shownText, null, index);
        menu.hasTitleImage = menu.hasTitleImage || image != null;
        menu.titleImage = image;
    }


    public final void configureMenu(int action, Menu menu, int index, int size, int slot) {
        // Language menus get one item per available language. Item value 48 (action 4) or 41
        // (action 5) matches the runCommand cases that apply the selected index as the language.
        if (action == 4 || action == 5) {
            String[][] options = Display.getLanguages();
            menu.configure(index, options.length, slot);
            int labelKind = (action == 4) ? 48 : 41;
            for (int i = 0; i < options.length; i++) {
                menu.setItem(i, 0, options[i][0], null, labelKind);
            }
            return;
        }
        if (action == 0x10002) {
            // The ranking menu is built by LevelController instead of being configured here.
            LevelController.showRanking(menu, index, slot);
        } else {
            menu.configure(index, size, slot);
        }
    }


    public static void setTitle(Menu menu, String text, Image image, int index) {
        menu.setTitle(image == null ? text : null, image, index);
    }


    public final void setSoftKey(int action, Menu menu, int value, int slot) {
        // After the first round, soft key value 5 is not placed on menu 0x24.
        if (action == 0x24 && LevelController.roundNumber > 1 && value == 5) {
            return;
        }
        menu.softKeys[slot] = value;
    }

    
    public final void addItemText(int action, Menu menu, int index, int slot, String text,
            FrameImage image, Image[] images, int flags) {
        if (action == 0x24 && index == 0) {
            // Item 0 of menu 0x24 has the current round number formatted into its text.
            text = Display.format(text, new String[]{"" + LevelController.roundNumber});
        }
        
        if (isItemShown(action, index)) {
            if (image != null) {
                menu.setIconCell(index, slot, text, image, flags);
            } else {
                menu.setItem(index, slot, text, images, flags);
            }
        }
        
        // Item 1 of the two main menus gets timing {1900, 100}, even when isItemShown hides that
        // item. The timing table is created lazily with one row per menu row.
        if ((action == 0x10003 || action == 0) && index == 1) {
            int[] timing = {1900, 100};
            if (menu.itemTimings == null) {
                menu.itemTimings = new int[menu.rowCount][];
            }
            menu.itemTimings[index] = timing;
        }
    }


    public final void addItemOptions(int action, Menu menu, int index, String text,
            FrameImage image, Image[] images, String[] options, FrameImage optionImage, 
            Image[] optionImages, int kind) {
        if (isItemShown(action, index)) {
            // With sprites, the option item is set up without image arrays. The option column is
            // widened to the option sprite's width, and both sprites are stored per item.
            if (image != null || optionImage != null) {
                menu.setOptionItem(index, text, null, options, null, kind);
                menu.optionWidths[index] = Math.max(menu.optionWidths[index], optionImage != null ? optionImage.getWidth() : 0);
                menu.itemSprites[index] = image;
                menu.optionSprites[index] = optionImage;
            } else {
                menu.setOptionItem(index, text, images, options, optionImages, kind);
            }
        }
    }


    public final void addItemGrid(int action, Menu menu, int index, String text, FrameImage image,
            Image[] images, int cols, int rows, int flags) {
        if (isItemShown(action, index)) {
            if (image != null) {
                menu.setGridItem(index, text, null, cols, rows, flags);
                menu.itemSprites[index] = image;
            } else {
                menu.setGridItem(index, text, images, cols, rows, flags);
            }
        }
    }


    public static void setStyle(Menu menu, int index) {
        menu.setStyle(index);
    }


    /**
     * Text-box styles 4 and 5 are sized to their content and centred above the soft key bar; other
     * styles fill the screen. For a 240x300 area and a 200x100 box: x = 20, y = 100.
     */
    public final void layoutMenu(Menu menu) {
        int width = Display.width();
        int height = Display.height();
        int x = 0;
        int y = 0;
        
        boolean isTextItem = (menu.style == 4 || menu.style == 5);
        
        if (isTextItem) {
            int areaW = Display.width();
            int areaH = Display.height() - Display.getSoftKeyHeight();
            width = menu.preferredWidth(areaW);
            height = menu.measureHeight(width, areaH);
            x = areaW - width >> 1;
            y = areaH - height >> 1;
        }
        
        menu.setBounds(x, y, width, height);
    }


    /**
     * Actions 3, 4, 12, 13 and 33 load without a progress display.
     */
    public static boolean showsProgress(int action) {
        switch (action) {
            case 3:
            case 4:
            case 12:
            case 13:
            case 33:
                return false;
            default:
                return true;
        }
    }


    /**
     * Draws the loading screen. A banner sprite, when loaded, is revealed from the bottom as
     * percent rises; otherwise an outlined bar fills from the left.
     */
    public final void paintProgress(Graphics graphics, int percent) {
        int screenW = Display.width();
        int screenH = Display.height();
        int barHeight = Math.max((Display.height() << 3) / 208, 5);
        int barY = (Display.height() - this.headerHeight >> 1) + 4;
        
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenW, screenH);
        
        if (bannerSprite != null) {
            int height;
            // Revealed height is height * (percent + 1) / 100. For a 60 px banner at 49 %, 60 * 50
            // / 100 = 30 rows; at 99 % the whole banner shows.
            int clipH = ((height = bannerSprite.getHeight()) * (percent + 1)) / 100;
            int bannerY = screenH - height >> 1;
            int drawY = 0;
            
            if (bannerY >= 0) {
                drawY = bannerY + height;
            }
            
            // draw the empty frame, then the filled frame clipped to the progress
            bannerSprite.setFrame(0);
            bannerSprite.draw(graphics, screenW >> 1, drawY);
            
            // The clip keeps only the bottom clipH rows of the banner area, so the second frame
            // covers the first from the bottom up. The clip is then reset to the full screen.
            graphics.setClip(0, bannerY + height - clipH, screenW, clipH);
            bannerSprite.setFrame(1);
            bannerSprite.draw(graphics, screenW >> 1, drawY);
            
            graphics.setClip(0, 0, screenW, screenH);
        } else {
            int barW = screenW >> 1;
            int barX = screenW - barW >> 1;
            // The bar is half the screen wide and centred, with its fill inset 2 px. On a 240 px
            // screen barW is 120 and barX is 60, and at 50 % the fill is 116 * 50 / 100 = 58 px.
            int fillW = ((barW - 4) * percent) / 100;
            
            graphics.setColor(0);
            graphics.drawRect(barX, barY, barW - 1, barHeight - 1);
            graphics.setColor(0xCC6600);
            graphics.fillRect(barX + 2, barY + 2, fillW, barHeight - 4);
        }
    }
}

/*
 * Runs the game's top-level screen state machine and the music shared by every screen. Callers ask
 * for a screen with requestState, and applyPendingState later makes the switch: it releases the
 * stores tied to the old screen, prepares the new one and starts its music. Each frame, paint
 * draws the activation and exit screens (states 120 to 125) itself. It hands the other states to
 * MenuScreen or GameScreen, steps the running script and draws its overlay. It also sends keys to
 * any open popup first. handleState builds the screens, packs and script loader in load steps, and
 * later steps use what earlier ones made. Sound is static: at most one SoundPlayer is kept, and
 * starting a new one releases the old.
 */
package app.stage;

import app.data.ResourceLoader;
import app.game.ActivationClient;
import app.game.CommandHandler;
import app.game.GameCanvas;
import app.game.SaveTask;
import app.game.ScrollingText;
import app.game.SoundPlayer;
import app.resource.ColorSet;
import app.resource.ImageResource;
import app.script.ScriptInterpreter;
import app.script.ScriptLoader;
import app.screen.MenuScreen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * Told about each applied state change and called once per frame, after the current screen has
     * drawn.
     */
    private GameLogic controller;

    private GameCanvas host;
    public GameScreen world;
    /**
     * The "raw" pack loaded in load step 1. Step 11 reads its stream 5, so step 1 must have run
     * first.
     */
    public static ImageResource resources;
    /**
     * Id of the current screen. Both paint and applyPendingState switch on it, and -1 until the
     * first requested state is applied.
     */
    public static int state;
    /**
     * -1 means no change is waiting. requestState sets it and applyPendingState consumes it.
     */
    private static int pendingState = -1;
    public static int prevState = -1;
    /**
     * Reset to 0 on each applied transition that runs the release and setup steps.
     */
    public static int transitionTimer;
    public MenuScreen menu;
    /**
     * Page name copied by savePage so that restorePage can start the same loop again.
     */
    private static String savedPage = "";
    /**
     * The only live sound. Each playPage or playJingle releases it through stopSound before making
     * a new one.
     */
    private static SoundPlayer player;
    /**
     * Name of the looping page now playing, or "" when none. playPage uses it to skip restarting a
     * page that is already playing.
     */
    private static String currentPage = "";
    /**
     * When false, applyPendingState swaps the state but skips the release, setup and music steps,
     * then sets it back to true. requestState always sets it true.
     */
    private static boolean transitionEnabled = true;
    /**
     * Index of the focused main-menu item. It survives leaving state 2 because entering state 2
     * reselects it.
     */
    private int scrollPos;
    /**
     * Intro text for state 122, copied into introText. An int literal is concatenated into its
     * middle.
     */
    private static final String ad = "\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528" + 12 + "\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01";

    /**
     * Six ColorSets: the first four are built from two int pairs, the last two from a single int.
     */
    public static ColorSet[] themes = new ColorSet[]{
            new ColorSet(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new ColorSet(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new ColorSet(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new ColorSet(new int[]{10812, 4892}, new int[]{10812, 4892}),
            new ColorSet(2027768),
            new ColorSet(16777215)};
    static {
        // The width is thrown away; the call runs once, when the class is first loaded.
        GameCanvas.font.stringWidth("\u6b63");
    }

    /**
     * Made in load step 3. goTo, pauseScript and resumeScript use it without a null check, so they
     * rely on that step having run.
     */
    private ScriptLoader task;
    /**
     * Layer that the overlay renders while busy. Layer 4 means the script overlay draws the popup
     * and takes its keys.
     */
    public int layer = 0;
    /**
     * While true, paint steps the script before drawing the screen and renders the overlay after
     * it.
     */
    public boolean busy = false;
    /**
     * Set while the script waits for something it started (a load, a transition, a dialog).
     */
    public boolean paused;
    public CommandHandler overlay;
    /**
     * Item picked on the main menu, or -1 for none. It is acted on in a later frame and reset each
     * time state 2 is entered.
     */
    private int menuSelection = -1;
    private String introText = ad;
    private Image hotImage;
    private Image lastImage;
    /**
     * In state 120, a value of 2 sends an activated player back to the main menu instead of into
     * the game.
     */
    private static byte choice = -1;
    private int animTick = 0;
    private int textScroll = 0;
    /**
     * Set when state 123 is confirmed and cleared on entering state 2.
     */
    private boolean wapRequested;

    /**
     * False just before the browser request and true just after it, right before the app is
     * destroyed.
     */
    private boolean browserLaunching;
    ActivationClient client = new ActivationClient();
    /**
     * Table from breakLines for the text now on screen: entry 0 is the line count and entries 1 to
     * count are line lengths in chars.
     */
    private byte[] lineBreaks;

    public GameEngine(GameCanvas host) {
        String[] keyLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#", "s1", "s2", "s3", "\u5de6", "\u53f3", "\u4e0a", "\u4e0b"};
        String[] menuText = new String[]{"\u5f00\u59cb\u6e38\u620f"};
        this.host = host;
        // -1 matches no case in applyPendingState or paint, so no screen is drawn until a
        // requested state is applied.
        state = -1;
        this.controller = new GameLogic(this);
    }

    /**
     * loadStep / 10 picks the phase, so every value in one decade runs the same phase. For
     * example, 35 gives 3, which loads the script pack. Decade 2 and any decade that is not listed
     * do nothing. Phase 0 builds world and menu, which phase 11 then uses.
     */
    public final void handleState(int loadStep) throws IOException {
        switch(loadStep / 10) {
            case 0:
                this.world = new GameScreen(this);
                this.menu = new MenuScreen(this);
                break;
            case 1:
                // The saved record is read before the raw pack is opened.
                GameCanvas.loadRecord();
                resources = new ImageResource("raw", 1, 0);
                resources.load();
                break;
            case 2:
            default:
                break;
            case 3:
                ImageResource scriptPack = new ImageResource("script", 1, 0);
                scriptPack.load();
                // Interpreter statics are set up before the loader that runs scripts is created.
                ScriptInterpreter.initStatics();
                this.task = new ScriptLoader(this, scriptPack);
                // Loads script 0 and makes the overlay that renders the script's layers.
                this.task.load(0);
                this.overlay = new CommandHandler(this);
                break;
            case 11:
                ScrollingText.loadFont();
                // Reads stream 5 of the raw pack from phase 1.
                GameCanvas.loadTables(resources.openStream(5));
                // Needs the world built in phase 0.
                this.world.loadSaveSlots();
                break;
        }

    }

    /**
     * Does nothing if no sound has been made. At volume 0 it also stops both the sound player and
     * the canvas music, not just the player.
     */
    public static void applyVolume() {
        if (player == null) {
            return;
        }
        player.applyVolume();
        if (GameCanvas.soundVolume == 0) {
            stopSound();
            GameCanvas.stopMusic();
        }
    }

    /**
     * Starts a page as a loop. It returns early when muted, when the name is null or empty, or
     * when that page is already playing. currentPage is set only after play succeeds, so a failure
     * leaves it "" and the next call tries again.
     */
    public static void playPage(String page) {
        if (GameCanvas.soundVolume == 0) {
            return;
        }
        if (page == null || page.equals("")) {
            return;
        }
        if (currentPage.equals(page)) {
            return;
        }
        stopSound();
        try {
            player = new SoundPlayer(page);
            player.play();
            player.playLoop();
            currentPage = page;
        } catch (Exception ignored) {
        }
    }

    /**
     * Plays a page once. It does not record currentPage, so a later playPage of the loop that was
     * stopped will restart it.
     */
    public static void playJingle(String page) {
        if (GameCanvas.soundVolume == 0) {
            return;
        }
        stopSound();
        try {
            player = new SoundPlayer(page);
            player.play();
            player.playOnce();
        } catch (Exception ignored) {
        }
    }

    /**
     * Errors from release are ignored, and the player is dropped anyway. currentPage is cleared
     * even when there was no player.
     */
    public static void stopSound() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        currentPage = "";
    }

    /**
     * If nothing was saved, playPage gets "" and returns. The world is resumed only while in game
     * state 6.
     */
    public final void restorePage() {
        playPage(savedPage);
        if (state == 6) world.resume();
    }

    /**
     * currentPage must be copied before stopSound clears it, or restorePage would have nothing to
     * resume.
     */
    public final void savePage() {
        savedPage = currentPage;
        stopSound();
        if (GameCanvas.soundVolume == 0) {
        }
        // Pauses the world only in game state 6, which matches what restorePage resumes.
        if (state == 6) world.pause();
    }

    public final void dispatchKey(int keyCode) {
        // Keys that arrive before load step 0 has built the world are dropped.
        if (this.world != null) {
            this.world.pushHistory(keyCode);
        }

    }

    /**
     * Tests the key's bit in GameCanvas.heldKeys. For example, key 53 maps to index 5, so bit 5 is
     * read.
     */
    public final boolean isKeyDown(int keyCode) {
        if (keyToIndex(keyCode) > -1) {
            return (GameCanvas.heldKeys >> keyToIndex(keyCode) & 1) > 0;
        } else {
            return false;
        }
    }

    /**
     * Maps '0' to '9' (48 to 57) to 0 to 9, '*' (42) to 10, '#' (35) to 11, and codes -1 to -7 to
     * 12 to 18. Any other code gives -1. The indices follow the order of keyLabels in the
     * constructor; for example, -5 gives 14, labelled "s3".
     */
    public static int keyToIndex(int keyCode) {
        if (keyCode < 48 || keyCode > 57) {
            switch(keyCode) {
                case -7:
                    return 13;
                case -6:
                    return 12;
                case -5:
                    return 14;
                case -4:
                    return 16;
                case -3:
                    return 15;
                case -2:
                    return 18;
                case -1:
                    return 17;
                case 35:
                    return 11;
                case 42:
                    return 10;
                default:
                    return -1;
            }
        } else {
            return keyCode - 48;
        }
    }

    /**
     * Runs only when a change is waiting. It releases the old screen's stores, prepares the new
     * screen, then enters the menu and starts music, in that order.
     */
    public final void applyPendingState() {
        if (pendingState < 0) {
            return;
        }
        // prevState must be captured before state is overwritten, because the release switch below
        // keys on it.
        prevState = state;
        state = pendingState;
        pendingState = -1;
        if (!transitionEnabled) {
            transitionEnabled = true;
            return;
        }
        transitionTimer = 0;
        GameCanvas.stopMusic();
        // Frees the stores used by the screen being left. Cases 3 and 9 fall through into the
        // empty default.
        switch(prevState) {
            case 2:
                ResourceLoader.releaseStore(90);
                break;
            case 3:
            case 9:
                ResourceLoader.releaseStore(83);
                ResourceLoader.releaseStore(81);
            default:
                break;
            case 4:
                ResourceLoader.releaseStore(91);
                ResourceLoader.releaseStore(83);
                ResourceLoader.releaseStore(81);
                break;
            case 6:
                ResourceLoader.releaseStore(81);
                ResourceLoader.releaseStore(83);
                ResourceLoader.releaseStore(84);
                break;
            case 8:
                ResourceLoader.releaseStore(82);
                ResourceLoader.releaseStore(83);
                ResourceLoader.releaseStore(81);
                break;
        }

        // Setup that needs images, text tables or a network request before the new screen first
        // paints.
        switch(state) {
            case 2:
                this.wapRequested = false;
                this.lastImage = null;
                if (this.hotImage == null) {
                    try {
                        this.hotImage = Image.createImage("/logo2/hotG.png");
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 6:
                this.hotImage = null;
                break;
            case 120:
                // Wraps the activation response so that state 120 can draw it.
                this.lineBreaks = breakLines(this.client.getResponse());
                break;
            case 121:
                // Builds a fresh parameter list and starts the activation request. animTick is
                // reset so the waiting dots start empty.
                this.client.clearParams();
                this.client.addParam("sender", "202");
                this.client.addParam("cpId", "YOUR_CP_ID");
                this.client.addParam("cpServiceId", "YOUR_CP_SERVICE_ID");
                this.client.addParam("channelId", "1000");
                this.client.start2();
                this.animTick = 0;
                break;
            case 122:
                // Wraps the intro text for the scrolling screen in state 122.
                this.lineBreaks = breakLines(this.introText);
                break;
            case 123:
                if (this.lastImage == null) {
                    try {
                        this.lastImage = Image.createImage("/logo2/last.png");
                    } catch (Exception ignored) {
                    }
                }
                break;
            // Stops sound, leaves the foreground, opens the site and destroys the app.
            case 125:
                stopSound();
                GameCanvas.setForeground(false);
                this.openWapSite();
        }

        // Enters the menu and picks the music for the new screen.
        switch(state) {
            case 0:
                this.menu.resetIntro();
                this.menu.enterScreen();
                break;
            case 2:
                this.menuSelection = -1;
                this.menu.enterScreen();
                // Restores the focus kept in scrollPos. With no break, case 2 goes on to start the
                // cover music.
                this.menu.selectMenuItem(this.scrollPos);
                // falls through to start the cover music
            case 1:
                playPage("cover");
                break;
            case 3:
                this.menu.openHelp();
                playPage("bgs");
                break;
            case 8:
                playPage("bgs");
                break;
            case 9:
                this.menu.openAbout();
                playPage("bgs");
        }



        // Called only after state holds the new value.
        this.controller.onStateChange();
    }

    /**
     * Takes effect at the next applyPendingState, so the last request made before then wins.
     */
    public static void requestState(int newState) {
        transitionEnabled = true;
        pendingState = newState;
    }

    /**
     * Anchor 20 is TOP|LEFT, drawn at the bottom-left corner.
     */
    public static void drawLeftSoftkey(String label, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(label, 6, 301, 20);
    }

    /**
     * Anchor 24 is TOP|RIGHT, so the label ends at x 234.
     */
    private static void drawRightSoftkey(String label, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(label, 234, 301, 24);
    }

    /**
     * Each frame runs in this order: activation screens, script step, popup keys, current screen,
     * controller frame, script overlay, popup, key history tick.
     */
    public final void paint(Graphics graphics) {
        switch(state) {
            case 120:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                drawWrappedText(graphics, this.client.getResponse(), 120, 140, 17, 16777215, this.lineBreaks);
                if (ActivationClient.activated) {
                    drawLeftSoftkey("\u7ee7\u7eed", 16777215);
                } else {
                    drawLeftSoftkey("\u8fd4\u56de", 16777215);
                    drawRightSoftkey("\u9000\u51fa", 16777215);
                }
                // The key is handled while drawing. When not activated, the right soft key (-7)
                // quits. The left soft key, select and '5' either continue or go to the intro
                // screen.
                switch(GameCanvas.lastKey) {
                    case -7:
                        if (!ActivationClient.activated) {
                            GameCanvas.requestStop();
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (ActivationClient.activated) {
                            boolean statusFlag = this.client.statusFlag;
                            GameCanvas.saveRecord();
                            GameCanvas.setForeground(true);
                            if (choice == 2) {
                                requestState(2);
                                break;
                            }

                            requestState(6);
                            // The world gets its own state 1 and applies it at once, before the
                            // game screen first paints.
                            this.world.requestState(1);
                            this.world.changeState();
                        } else {
                            requestState(122);
                        }
                }
                break;
            case 121:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                int fontHeight = GameCanvas.fontHeight;
                // Places the label one font height above the vertical centre.
                int textY = 160 - fontHeight;
                graphics.drawString("\u6fc0\u6d3b\u4e2d", 120, textY, 17);
                // animTick cycles from 0 to 29, and animTick / 5 gives 0 to 5 dots spaced 8 px
                // apart from x 103. For example, a tick of 17 draws 3 dots, at x 103, 111 and 119.
                ++this.animTick;
                this.animTick %= 30;

                for(int i = 0; i < this.animTick / 5; ++i) {
                    graphics.fillRect(103 + (i << 3), textY + fontHeight + 5, 2, 2);
                }
                break;
            case 122:
                byte lineCount = this.lineBreaks[0];
                // overflow is true once (lineCount + 1) * 18 exceeds 320. That happens at 17 lines
                // (324), not at 16 (306).
                int textHeight = (lineCount + 1) * 18;
                boolean overflow = textHeight > 320;

                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                if (!overflow) {
                    // Starts (lineCount / 2) * 18 above the centre, using integer division. For
                    // example, 5 lines start at y 160 - 36 = 124.
                    drawWrappedText(graphics, this.introText, 120, 160 - lineCount / 2 * 18, 17, 16777215, this.lineBreaks);
                } else {
                    // Text is clipped to the band from y 18 to 288. textScroll ranges from 270 -
                    // lineCount * 18 up to 0.
                    graphics.setClip(0, 18, 240, 270);
                    drawWrappedText(graphics, this.introText, 120, 18 + this.textScroll, 17, 16777215, this.lineBreaks);
                    graphics.setClip(0, 0, 240, 320);
                    // The up arrow shows once the text has been scrolled down.
                    if (this.textScroll < 0) {
                        graphics.fillTriangle(120, 2, 114, 6, 126, 6);
                    }

                    // The down arrow shows while lines remain below the band.
                    if (this.textScroll > 270 - lineCount * 18) {
                        graphics.fillTriangle(120, 318, 114, 314, 126, 314);
                    }
                }

                drawLeftSoftkey("\u6fc0\u6d3b", 16777215);
                drawRightSoftkey("\u9000\u51fa", 16777215);
                switch(GameCanvas.lastKey) {
                    case -7:
                        GameCanvas.requestStop();
                        break;
                    case -6:
                        GameCanvas.setForeground(false);
                        requestState(121);
                        break;
                    case -2:
                    case 56:
                        // Scrolls by one line and clamps at the bottom. For example, 20 lines give
                        // a floor of 270 - 360 = -90, which five presses reach.
                        this.textScroll -= 18;
                        if (this.textScroll < 270 - lineCount * 18) {
                            this.textScroll = 270 - lineCount * 18;
                        }
                        break;
                    case -1:
                    case 50:
                        this.textScroll += 18;
                        // Clamps at the top, where the first line sits at y 18.
                        if (this.textScroll > 0) {
                            this.textScroll = 0;
                        }
                }
                break;
            case 123:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.lastImage != null) {
                    graphics.drawImage(this.lastImage, 120, 160, 3);
                }

                graphics.setColor(16777215);
                String moreGames = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                String channelText = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
                graphics.drawString("\n\nwap.gameportal.example", 120, 161, 17);
                graphics.drawString(channelText, 120, 133, 17);
                graphics.drawString(moreGames, 120, 115, 17);
                drawLeftSoftkey("\u786e\u8ba4", 16777215);
                drawRightSoftkey("\u9000\u51fa", 16777215);
                switch(GameCanvas.lastKey) {
                    case -7:
                        GameCanvas.requestStop();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Sets the flag and asks for state 125, which opens the site and exits.
                        this.wapRequested = true;
                        requestState(125);
                    default:
                }
                break;
            case 124:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 151, 17);
                drawLeftSoftkey("\u662f", 16777215);
                drawRightSoftkey("\u5426", 16777215);
                // On this yes/no screen, the right soft key returns to the main menu and confirm
                // goes on to state 123.
                switch(GameCanvas.lastKey) {
                    case -7:
                        requestState(2);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        requestState(123);
                    default:
                }
                break;
        }

        // Steps the script before anything else is drawn, so its commands act on this frame.
        if (this.busy) {
            this.task.step();
        }

        // An open popup takes the keys first, and no screen sees them. While the script overlay draws
        // the popup (layer 4), CommandHandler.afterDraw handles them instead.
        if (this.menu.isPopupOpen() && !(this.busy && this.layer == 4)) {
            this.menu.handlePopupKey();
            MenuScreen.clearKeyState();
        }

        switch(state) {
            case 0:
                this.menu.drawTitle(GameCanvas.graphics);
                break;
            case 1:
                this.menu.drawLogo(graphics);
                break;
            case 2:
                this.menu.drawMainMenu(graphics);
                if (this.menu.isMenuShown()) {
                    if (this.menu.getSelectedItem() >= 0) {
                        switch(GameCanvas.lastKey) {
                            case -2:
                            case 56:
                                // Down and '8' move the focus to the next item, and up and '2'
                                // move it back.
                                this.scrollPos = GameCanvas.nextIndex(this.scrollPos, this.menu.getMenuSize(), false);
                                this.menu.selectMenuItem(this.scrollPos);
                                break;
                            case -1:
                            case 50:
                                this.scrollPos = GameCanvas.previousIndex(this.scrollPos, this.menu.getMenuSize(), false);
                                this.menu.selectMenuItem(this.scrollPos);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Records the pick and clears the focus with -1.
                                this.menuSelection = this.menu.getMenuItem(this.scrollPos);
                                this.menu.selectMenuItem(-1);
                                break;
                            default:
                                break;
                        }
                        // While a card is focused, keys only move or pick. The pick is acted on in
                        // a later frame, once getSelectedItem drops below 0.
                        break;
                    }

                    // Only case 5 resets menuSelection here, so its popup opens once and not on
                    // every frame.
                    switch(this.menuSelection) {
                        case 0:
                            // Sets up the slot menu, starts the bgs music and runs script 1.
                            this.menu.setSlotMenuFromGame(0);
                            playPage("bgs");
                            this.goTo(1, true);
                            break;
                        case 1:
                            // Starts a new game in the world, then runs script 0.
                            this.world.newGame();
                            this.goTo(0, true);
                            break;
                        case 2:
                            requestState(8);
                            break;
                        case 3:
                            requestState(3);
                            break;
                        case 4:
                            requestState(9);
                            break;
                        case 5:
                            this.menuSelection = -1;
                            this.menu.openTextPopup(null, 11, true);
                            break;
                        case 6:
                            requestState(125);
                    }
                }
                break;
            case 3:
                this.menu.drawHelp(graphics);
                this.menu.handleHelpKey();
                break;
            case 6:
                // Logic is updated before the world, and both before rendering.
                this.world.updateLogic();
                this.world.updateWorld();
                this.world.render(graphics);
                break;
            case 8:
                this.menu.drawSoundMenu(graphics);
                this.menu.handleSoundMenuKey();
                break;
            case 9:
                this.menu.drawAbout(graphics);
                this.menu.handleAboutKey();
                break;
            default:
                break;
        }

        // Runs after the screen has drawn and before the overlay, so the overlay appears on top.
        this.controller.onFrame();
        if (this.busy) {
            this.overlay.renderLayer(graphics, this.layer);
        }
        // The popup is drawn last unless the script overlay owns it at layer 4.
        if (!(this.busy && this.layer == 4)) {
            this.menu.drawPopup(graphics);
        }

        // Advances the key history once per frame, after all drawing.
        if (this.world != null) {
            this.world.tickHistory();
        }

    }

    public final void showLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Clears busy so paint stops stepping the script and drawing its overlay.
     */
    public final void deactivate() {
        this.busy = false;
        if (this.task != null) {
            this.task.deactivate();
        }

    }

    public final void onScriptFinished() {
        deactivate();
    }

    /**
     * busy stays true, so paint keeps calling step and drawing the overlay while the task is
     * deactivated.
     */
    public final void pauseScript() {
        this.paused = true;
        this.task.deactivate();
    }

    /**
     * Resets the layer to 0 before reactivating the task.
     */
    public final void resumeScript() {
        this.paused = false;
        this.layer = 0;
        this.task.activate();
    }

    /**
     * A request for the script that is already running is ignored, so calling this every frame
     * does not restart it. Otherwise the first step runs at once, in the caller's frame.
     */
    public final void goTo(int index, boolean immediate) {
        if (index == this.task.getIndex() && this.busy) {
            return;
        }
        this.task.setIndex(index);
        this.task.activate();
        this.busy = true;
        this.task.step();
    }

    public final void showConfirm(boolean confirmed) {
        // Asks for state 123, which shows the image and two text lines.
        requestState(123);
    }

    public final void saveGame() {
        // The save runs on its own thread and not on the caller's.
        new Thread(new SaveTask()).start();
    }

    /**
     * The table drawWrappedText reads for this text: lines as wide as fit in 240 px in the font
     * it draws with.
     */
    private static byte[] breakLines(String text) {
        // The size covers entry 0, up to one break per char, and the final line.
        byte[] breaks = new byte[text.length() + 2];
        int count = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // When adding char i pushes the line past 240 px, the line ends before i and a new one
            // starts at i. For example, if chars 0 to 13 fit and char 14 does not, 14 is stored
            // and start becomes 14.
            if (GameCanvas.font.substringWidth(text, start, i - start + 1) > 240) {
                breaks[++count] = (byte) (i - start);
                start = i;
            }
        }
        // The final line takes whatever chars remain.
        breaks[++count] = (byte) (text.length() - start);
        breaks[0] = (byte) count;
        return breaks;
    }

    /**
     * Line i starts at the sum of lengths 1 to i, and the last line runs to the end of the text.
     * For example, the table [3,14,14,2] on 30 chars draws 0 to 14, 14 to 28 and 28 to 30, 18 px
     * apart and centred at x 120.
     */
    private static void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int color, byte[] breakIndices) {
        graphics.setFont(GameCanvas.font);
        graphics.setColor(color);

        int lineStart = 0;
        for (int i = 0; i < breakIndices[0]; i++) {
            if (i == 0) {
                lineStart = 0;
            } else {
                lineStart += breakIndices[i];
            }

            int lineEnd;
            if (i + 1 >= breakIndices[0]) {
                lineEnd = text.length();
            } else {
                lineEnd = lineStart + breakIndices[i + 1];
            }

            // Clamps a line end that runs past the text.
            if (lineEnd >= text.length()) {
                lineEnd = text.length();
            }

            // Empty lines are skipped but still take up their 18 px row.
            if (lineStart < lineEnd) {
                String segment = text.substring(lineStart, lineEnd);
                graphics.drawString(segment, 120, y + 18 * i, 17);
            }
        }
    }

    private void openWapSite() {
        // Asks STA.instance to open the site's address. A failed request is ignored and the app is
        // destroyed anyway.
        this.browserLaunching = false;

        String url = "http://wap.gameportal.example/?from=game";
        try {
            STA.instance.platformRequest(url);
        } catch (Exception ignored) {
        }
        this.browserLaunching = true;
        STA.instance.notifyDestroyed();
    }


}

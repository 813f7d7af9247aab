/*
 * Draws and drives the game's menu-style screens: loading bar, logo and title, main menu, sound,
 * help and about pages, a four-page status card menu, shop, save and load slots, stage banners, a
 * piece-placing puzzle, modal popups and screen transitions. Draw methods run once per frame and
 * advance counters kept in fields, several of them shared between screens. Key handlers read
 * GameCanvas.lastKey. Open or reset methods must run before their screen draws, such as
 * enterScreen, openStatusMenu, openShop, openSlotMenu and initPuzzle. openTextPopup starts a popup
 * that animates open and waits for a key; once it has closed, drawPopup acts on its id.
 */
package app.screen;

import app.actor.Animation;
import app.actor.AnimationLoader;
import app.actor.Player;
import app.data.ImageLoader;
import app.data.ResourceLoader;
import app.data.StoryData;
import app.draw.ImageDrawer;
import app.game.GameCanvas;
import app.game.ScrollingText;
import app.resource.ImageResource;
import app.sprite.frame.HudPainter;
import app.sprite.frame.SimpleGroups;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.stage.GameEngine;
import app.stage.GameScreen;
import app.stage.STA;

/**
 * One instance holds all menu state. The static gameMode, gameRegion, infoWidth and popupWidth are
 * shared by every instance and set by the constructor.
 */
public final class MenuScreen
{

    /**
     * Gives access to the world (player, stage, save slots, state changes), the script resume used
     * after popups and transitions, and the layer that drawBottomPanel checks.
     */
    private GameEngine engine;
    private HudPainter hudPainter;
    /**
     * Holds the lines of text resource 4, each split on '|' into fields. Field 0 is read as a
     * title or name, field 1 as shop description and marquee text, field 2 as a price parsed with
     * Integer.parseInt, and field 3 as the text appended in the marquee.
     */
    public ScrollingText dialogBox;
    /**
     * Shared by help, about and the shop: each opener replaces its text, so the screen opened last
     * owns its contents.
     */
    public ScrollingText infoBox;
    /**
     * Body text of the modal popup; openTextPopup lays it out and drawPopup paints it.
     */
    private ScrollingText messageBox;
    /**
     * Stays 0 unless the Game-Mode property matches; only drawSplash reads it, and only when
     * gameRegion is 1.
     */
    public static int gameMode;
    /**
     * Stays 0 unless Game-Region matches. Value 2 adds menu entry 6 in enterScreen and sends a
     * confirmed popup 11 to showConfirm; value 1 shows the version line on the splash.
     */
    public static int gameRegion;
    /**
     * The slot tables are parallel: slot i is drawn at (PUZZLE_X[i] - 60, PUZZLE_Y[i] - 20) and
     * accepts only the piece whose id is PUZZLE_PIECES[i]. Slot 0, for example, sits at (111, 58)
     * and wants id 12.
     */
    private static final int[] PUZZLE_X =
        { 171, 138, 193, 170, 214, 130, 191, 141 };
    private static final int[] PUZZLE_Y =
        { 78, 92, 102, 122, 131, 159, 185, 235 };
    /**
     * The ids are distinct and below 32, so each fits the 5-bit id field. The largest packed
     * value, id 14 with rotation 3, is 110 and stays positive in a byte until bit 7 marks the
     * piece placed.
     */
    private static final int[] PUZZLE_PIECES =
        { 12, 0, 13, 14, 1, 4, 2, 3 };
    // Each piece: bit 7 = placed, bits 5-6 = rotation, bits 0-4 = piece id
    private byte[] pieces;
    /**
     * Indexed by slot, not by piece. A true entry hides that slot's empty marker and makes
     * nextSlot and previousSlot skip it.
     */
    private boolean[] placed;
    private byte currentPiece;
    /**
     * Index into pieces for the piece centred in the bottom strip.
     */
    private int pieceCursor;
    /**
     * Index into the slot tables for the slot under the hand cursor.
     */
    private int slotCursor;
    /**
     * Frame counter shared by drawLoading, which wraps it at 42, and by status page 0 and
     * drawPuzzle, which wrap it at 40, so a screen entered after another may start mid-cycle.
     */
    private int tick;
    /**
     * transitionType 1 fades with alpha fills, 3 draws black bands and 2 draws nothing. A
     * transitionDir above 0 runs the alpha or band size down from its maximum; other values run it
     * up. transitionPhase counts from 10 down past 0.
     */
    private boolean transitionActive;
    private int transitionType;
    private int transitionDir;
    private int transitionPhase;
    /**
     * Loaded by openStatusMenu and drawn on status page 0, so that page needs the menu opened
     * first.
     */
    private Animation statusAnimation;
    /**
     * Frame counter reused by drawLogo, drawTitle and drawMainMenu; resetIntro and selectMenuItem
     * zero it to restart an animation.
     */
    private int intro;
    /**
     * Four-frame counter advanced by drawSoundMenu and drawSideArrows. On value 3 their arrows
     * step outward.
     */
    private int shakeIdx;
    /**
     * Four-frame counter advanced by drawMainMenu and drawScrollArrows for the arrow bob, so both
     * screens share its phase.
     */
    private int bobIdx;
    /**
     * Advanced mod 8 by drawSplash and mod 10 by nextBounce; the two screens share it.
     */
    private int bounceFrame;
    /**
     * Frame counters for drawCurtain, for the continue, retry and stage intro screens, and for
     * drawIntroBanner; each has a reset method that sets it to 0.
     */
    private int curtainFrame;
    private int textFrame;
    private int bannerFrame;
    /**
     * Item ids. Each id is an index into the player's item counts; its icon is image id - 1 of
     * store 93, its text is dialogBox line id - 1, and the popup shown after buying it is 16 + id.
     */
    private static final byte[] SHOP_ITEMS =
        { 1, 2, 3, 4, 6, 7, 8 };
    private static final byte SHOP_ITEM_COUNT = (byte) SHOP_ITEMS.length;
    /**
     * Text width for the shop and slot info boxes; the constructor replaces it with the screen
     * width minus 66.
     */
    private static int infoWidth = 174;
    /**
     * Cursor inside the open status page: 0 to 7 on the skill page, 0 to 11 on the item page, 0 to
     * 5 on the system page.
     */
    private int cardIndex;
    private int shopScroll;
    private int shopIndex;
    /**
     * Names and price strings indexed by shop position, in SHOP_ITEMS order; filled by openShop
     * and released by closeShop.
     */
    private String[] itemNames;
    private String[] itemCosts;
    private String cardTitle;
    private String cardDesc;
    /**
     * Each entry picks one of the seven label strips in image 22 of store 90; enterScreen builds
     * the list.
     */
    private int[] menuList;
    /**
     * Set once the main menu highlight has run its four slide-in frames; cleared by
     * selectMenuItem.
     */
    private boolean menuShown;
    /**
     * First of the three visible menu rows. itemIndex is the highlighted entry (-1 for none), and
     * prevItemIndex is the one before it, still drawn while the highlight slides.
     */
    private int itemScroll;
    private int itemIndex = -1;
    private int prevItemIndex = -1;
    /**
     * Maps a status page position to its page type: 0 is drawn inline by drawStatusMenu, 1 by
     * drawSkillPage, 2 by drawItemPage and 3 by drawSystemPage.
     */
    private static final byte[] STATUS_PAGES =
        { 0, 1, 2, 3 };
    /**
     * Current status page. While selectionOpen is set, the key handler moves cardIndex inside that
     * page instead of flipping pages.
     */
    private int menuIndex;
    private boolean selectionOpen;
    /**
     * cardPreviewMode loops the idle card animation. When it is false, cardTransPhase drives a
     * page flip whose direction flipForward holds.
     */
    private boolean cardPreviewMode;
    private int cardTransPhase;
    private boolean flipForward;
    private int helpIndex;
    /**
     * Highlighted save or load slot, 0 to 2.
     */
    private int slotIndex;
    /**
     * First visible row of the six system entries; three rows show at once.
     */
    private int menuScroll;
    /**
     * Three text lines for the info box under the highlighted slot, rebuilt by refreshSlotInfo.
     */
    private String[] slotLines;
    private int slotMenuFromGame;
    /**
     * Set when popup 19 closes; drawKeyIcon blinks the key for keyBlinkTimer frames and then
     * clears it.
     */
    private boolean keyBlink;
    private int keyBlinkTimer;
    /**
     * Each flag is on while popup 35 or 46 is shown (see setPopupState) and blinked by the status
     * or skill panel; both panels advance highlightFrame.
     */
    private boolean statusHighlight;
    private boolean skillHighlight;
    private int highlightFrame;
    private static final byte[] SYSTEM_ITEMS =
        { 0, 1, 2, 3, 4, 5 };
    private static final byte[] HELP_PAGES =
        { 0, 1, 2 };
    /**
     * Four-frame counter for drawCardCursor. Every call advances it, so several cursors drawn in
     * one frame share the cycle.
     */
    private int cursorFrame;
    private static final int[] ICON_OFFSETS =
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Horizontal offsets for the five slide-in steps of the title buttons. The last, 31, is also
     * where the main menu places its glow and spark.
     */
    private static final int[] SLIDE_OFFSETS =
        { -105, -53, 12, 44, 31 };
    /**
     * Top y of the three visible menu rows, 45 pixels apart.
     */
    private static final int[] MENU_ROWS_Y =
        { 163, 208, 253 };
    private int[] lastPicks;
    /**
     * One-entry text for drawNameplate. marqueeOffset is its x shift, and marqueeDelay counts
     * frames so the text pauses before scrolling.
     */
    private String[] marqueeLines;
    private int marqueeOffset;
    private int marqueeDelay;
    /**
     * Popup box width. The constructor sets it to the screen width minus 40, leaving 20 pixels on
     * each side.
     */
    private static int popupWidth = 200;
    /**
     * popupOpen blocks a second popup. popupState is 1 while opening, 0 while shown and 2 while
     * closing. popupTimer counts animation steps or blink frames, and popupChoice 0 means
     * confirmed.
     */
    private boolean popupOpen;
    private int popupId;
    private int popupTimer;
    private int popupState;
    private String popupExtra;
    private boolean popupConfirm;
    private int popupChoice;
    private int popupHeight;

    /**
     * Creates the three text boxes and sizes popups from the screen rectangle, whose third entry
     * the draw code uses as its width. With a width of 240 the results are 200 and 174, the same
     * as the static defaults.
     */
    public MenuScreen(GameEngine engine)
    {
        this.engine = engine;
        ImageDrawer.init();
        hudPainter = new HudPainter(this.engine);
        dialogBox = new ScrollingText();
        infoBox = new ScrollingText();
        messageBox = new ScrollingText();
        popupWidth = StoryData.getScreenRect()[2] - 40;
        infoWidth = StoryData.getScreenRect()[2] - 66;
        lastPicks = new int[2];
        lastPicks[0] = -1;
        lastPicks[1] = -1;
        String mode;
        // Properties are compared by their String hash codes ("normal", "nodead", "Japan", "Cmcc").
        // A missing property leaves the static field unchanged. Both fields are static, so their
        // values carry over to later instances.
        if ((mode = STA.theApp.getAppProperty("Game-Mode")) != null)
        {
            if (-1039745817 == mode.hashCode())
                gameMode = 1;
            else
            if (-1040170587 == mode.hashCode())
                gameMode = 2;
        }
        String region;
        if ((region = STA.theApp.getAppProperty("Game-Region")) != null)
        {
            if (71341030 == region.hashCode())
                gameRegion = 1;
            else
            if (2103914 == region.hashCode())
                gameRegion = 2;
        }
    }

    /**
     * Draws one frame of the loading screen; call it once per frame, since tick drives the dots.
     */
    public final void drawLoading(Graphics g, int percent)
    {
        GameCanvas.fillScreen(0);
        g.setColor(1300977);
        g.drawRect(15, 140, 209, 9);
        // Percent above 100 is capped so the fill never passes the 206-pixel track: 50 fills 103
        // pixels and 150 fills 206.
        g.fillRect(17, 142, 206 * (percent > 100 ? 100 : percent) / 100, 6);
        String s = StoryData.getText(7);
        // Appends tick % 7 copies of " .", so 0 to 6 dots cycle. tick wraps at 42, a multiple of
        // 7, so the cycle does not jump at the wrap.
        for (int i = 0; i < tick % 7; i++)
            s = s.concat(" .");

        ImageDrawer.drawShadowText(g, s, 90, 170, 20, 1980664, 6552063);
        tick++;
        tick %= 42;
    }

    /**
     * Plays the logo in steps of two frames (intro / 2), then requests state 0 after step 38.
     */
    public final void drawLogo(Graphics g)
    {
        // After step 7 the background switches from black to the colour 10571.
        if (intro / 2 > 7)
            GameCanvas.fillScreen(10571);
        else
            GameCanvas.fillScreen(0);
        SimpleGroups frame = ImageLoader.getTileSet(81);
        // The frame shown is the step number itself, so steps 0 to 38 walk frames 0 to 38 of tile
        // set 81; drawTitle and drawMainMenu use the frames from 39 on.
        frame.getFrame(0 + intro / 2);
        frame.drawFrame(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false);
        // Steps 0 to 3 fade in with alpha 80, 60, 40 and 20. Steps 5 and 7 blank the screen for a
        // flicker. Steps 8 to 10 overlay alpha 90, 60 and 30 and redraw frame 0 on top.
        if (intro / 2 < 4)
            drawFade(g, 0, 80 - intro / 2 * 20);
        else
        if (intro / 2 < 8)
        {
            if (intro / 2 % 2 > 0)
                GameCanvas.fillScreen(0);
        } else
        if (intro / 2 < 11)
        {
            drawFade(g, 0, 90 - (intro / 2 - 8) * 30);
            frame.getFrame(0);
            frame.drawFrame(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false);
        }
        // The footer appears from step 25 on.
        if (intro / 2 > 24)
            drawFooter(g);
        intro++;
        // intro must reach 78 before this test passes, so the state request comes 78 frames after
        // resetIntro.
        if (intro / 2 > 38)
            GameEngine.requestState(0);
    }

    /**
     * Loops the title until a key is pressed, then slides in three menu buttons and requests state
     * 2. It needs menuList, since the buttons show its first rows.
     */
    public final void drawTitle(Graphics g)
    {
        GameCanvas.fillScreen(10571);
        SimpleGroups frame = ImageLoader.getTileSet(81);
        if (intro < 28)
        {
            // Alternates frames 39 and 40 every two frames; the prompt text shows on 4 of every 7
            // frames.
            frame.getFrame(39 + intro % 4 / 2);
            frame.drawFrame(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false);
            if (intro % 7 < 4)
                ImageDrawer.drawShadowText(g, StoryData.getText(0), 120, 300, 33, 16594178, 16777215);
            intro++;
            // Keeps the idle loop within 0 to 27, so the slide-in branch is reached only through
            // the key check below.
            intro %= 28;
            // Any key other than the idle value jumps straight to the slide-in.
            if (GameCanvas.lastKey != 268435455)
                intro = 28;
        } else
        {
            // From intro 28 the frame is 46 plus the step. Buttons appear from step 3 and use
            // SLIDE_OFFSETS[step - 3] for steps 3 to 7.
            frame.getFrame(46 + (intro - 28) / 2);
            frame.drawFrame(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false);
            if ((intro - 28) / 2 > 2)
            {
                for (int i = 0; i < 3; i++)
                {
                    Image image = loadImage(90, 20, (byte) -1, 70);
                    int x;
                    // Odd rows enter from the right and even rows from the left. For a 100-wide
                    // image, the left row's centre is at -55 with offset -105 and at 81 with the
                    // final offset 31; the right row ends at 159.
                    if (i % 2 > 0)
                        x = 240 - SLIDE_OFFSETS[(intro - 28) / 2 - 3] - (image.getWidth() >> 1);
                    else
                        x = 0 + SLIDE_OFFSETS[(intro - 28) / 2 - 3] + (image.getWidth() >> 1);
                    // Anchor 17 is TOP|HCENTER in MIDP Graphics terms, so x is the button's
                    // centre.
                    g.drawImage(image, x, MENU_ROWS_Y[i], 17);
                    Image labels = getImage(90, 22);
                    int width = labels.getWidth();
                    // The label image stacks seven strips of equal height, and the row's menuList
                    // value picks the strip.
                    int height = labels.getHeight() / 7;
                    drawClipped(g, labels, x, MENU_ROWS_Y[i] + 5, 0, height * menuList[itemScroll + i], width, height, 17);
                }

            }
            intro++;
            // Step 8 is reached 16 frames after the key, and only then is state 2 requested.
            if ((intro - 28) / 2 > 7)
                GameEngine.requestState(2);
        }
        drawFooter(g);
    }

    /**
     * Rebuilds menuList. A first run leaves out entry 0, and region 2 inserts entry 6 after entry
     * 1; any other region gets the default list.
     */
    public final void enterScreen()
    {
        if (menuList != null)
            menuList = null;
        if (engine.world.isFirstRun())
        {
            if (gameRegion == 1)
                menuList = new int[]
                    { 1, 2, 3, 4, 5 };
            else
            if (gameRegion == 2)
                menuList = new int[]
                    { 1, 6, 2, 3, 4, 5 };
            else
                menuList = new int[]
                    { 1, 2, 3, 4, 5 };
        } else
        if (gameRegion == 2)
            menuList = new int[]
                { 0, 1, 6, 2, 3, 4, 5 };
        else
            menuList = new int[]
                { 0, 1, 2, 3, 4, 5 };
    }

    public final int getMenuSize()
    {
        if (menuList == null)
            return 0;
        else
            return menuList.length;
    }

    /**
     * There is no range check, so i must be below getMenuSize().
     */
    public final int getMenuItem(int i)
    {
        return menuList[i];
    }

    /**
     * enterScreen must run first, since the rows read menuList[itemScroll + 0..2].
     */
    public final void drawMainMenu(Graphics g)
    {
        // Draws the backdrop, then the highlight, then the three visible labels and the scroll
        // arrows; intro counts frames since the last selectMenuItem.
        GameCanvas.fillScreen(10571);
        SimpleGroups frame = ImageLoader.getTileSet(81);
        frame.getFrame(53);
        frame.drawFrame(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false);
        frame.getFrame(54);
        frame.drawFrameAt(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false, -1, 70);
        // During the first four frames the markers slide in. Frames 0 and 1 put them half an image
        // outside the screen rectangle and also draw the previous row's markers; frames 2 and 3
        // put them on the edges.
        if (intro < 4)
        {
            Image image = getImage(90, 7);
            if (prevItemIndex >= 0 && intro < 2)
            {
                // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the left marker starts half its
                // width left of the rectangle and the right one half its width past the right
                // edge.
                g.drawImage(image, StoryData.getScreenRect()[0] - (image.getWidth() >> 1), MENU_ROWS_Y[prevItemIndex - itemScroll] + 4, 20);
                g.drawImage(image, StoryData.getScreenRect()[0] + StoryData.getScreenRect()[2] + (image.getWidth() >> 1), MENU_ROWS_Y[prevItemIndex - itemScroll] + 4, 24);
            }
            if (itemIndex >= 0)
            {
                if (intro < 2)
                {
                    g.drawImage(image, StoryData.getScreenRect()[0] - (image.getWidth() >> 1), MENU_ROWS_Y[itemIndex - itemScroll] + 4, 20);
                    g.drawImage(image, StoryData.getScreenRect()[0] + StoryData.getScreenRect()[2] + (image.getWidth() >> 1), MENU_ROWS_Y[itemIndex - itemScroll] + 4, 24);
                } else
                if (intro < 4)
                {
                    g.drawImage(image, StoryData.getScreenRect()[0], MENU_ROWS_Y[itemIndex - itemScroll] + 4, 20);
                    g.drawImage(image, StoryData.getScreenRect()[0] + StoryData.getScreenRect()[2], MENU_ROWS_Y[itemIndex - itemScroll] + 4, 24);
                }
            }
        } else
        {
            // Once the highlight has settled, the highlighted row also gets a glow and a spark at
            // the final slide offset 31.
            if (itemIndex >= 0)
            {
                Image image = getImage(90, 7);
                g.drawImage(image, StoryData.getScreenRect()[0], MENU_ROWS_Y[itemIndex - itemScroll] + 4, 20);
                g.drawImage(image, StoryData.getScreenRect()[0] + StoryData.getScreenRect()[2], MENU_ROWS_Y[itemIndex - itemScroll] + 4, 24);
                Image glow = getImage(90, 15);
                g.drawImage(glow, 0 + SLIDE_OFFSETS[4] + (glow.getWidth() >> 1), MENU_ROWS_Y[itemIndex - itemScroll], 17);
                Image spark = getImage(90, 21);
                g.drawImage(spark, 0 + SLIDE_OFFSETS[4] + (spark.getWidth() >> 1) - 4, MENU_ROWS_Y[itemIndex - itemScroll] - 4, 17);
            }
            // Lets isMenuShown report that the highlight has settled.
            if (!menuShown)
                menuShown = true;
        }
        Image labels = getImage(90, 22);
        int width = labels.getWidth();
        int height = labels.getHeight() / 7;
        // Labels are centred at x 120. menuList must hold at least itemScroll + 3 entries.
        for (int i = 0; i < 3; i++)
            drawClipped(g, labels, 120, MENU_ROWS_Y[i] + 5, 0, height * menuList[itemScroll + i], width, height, 17);

        drawFooter(g);
        int offset = 3;
        // The arrows move one pixel further out on every fourth frame.
        if (bobIdx == 3)
            offset++;
        Image arrow = getImage(90, 19);
        // The up arrow shows only when rows are hidden above, and the down arrow only when more
        // than three entries remain from itemScroll on. With six entries and itemScroll 3 there is
        // no down arrow.
        if (itemScroll > 0)
            ImageDrawer.drawTransformed(arrow, 120, MENU_ROWS_Y[0] - offset, 33, 1);
        if (itemScroll < getMenuSize() - 3)
            g.drawImage(arrow, 120, MENU_ROWS_Y[2] + 36 + offset, 17);
        intro++;
        bobIdx++;
        bobIdx %= 4;
    }

    public final void resetIntro()
    {
        intro = 0;
    }

    /**
     * Moves the highlight, scrolls the three-row window just enough to show it, and restarts the
     * slide-in. A negative index clears the highlight without scrolling.
     */
    public final void selectMenuItem(int i)
    {
        intro = 0;
        menuShown = false;
        // Remembered so drawMainMenu can show the old row's markers during the slide.
        if (itemIndex >= 0)
            prevItemIndex = itemIndex;
        itemIndex = i;
        if (itemIndex < 0)
            return;
        // With itemScroll 0, selecting 4 sets itemScroll to 2 so rows 2 to 4 show, while selecting
        // 1 keeps the window. A scroll drops prevItemIndex, since its row may now be off screen.
        if (itemIndex < itemScroll)
        {
            itemScroll = itemIndex;
            prevItemIndex = -1;
        } else
        if (itemIndex > itemScroll + 2)
        {
            itemScroll = itemIndex - 2;
            prevItemIndex = -1;
        }
    }

    /**
     * The footer is anchored BOTTOM|HCENTER at the bottom centre of the 240 by 320 screen.
     */
    private void drawFooter(Graphics g)
    {
        g.drawImage(getImage(90, 5), 120, 319, 33);
    }

    /**
     * Splash with a window, a panel and bouncing frames 110 to 117; the version text appears only
     * in region 1 with mode 1 or 2.
     */
    public final void drawSplash(Graphics g)
    {
        GameCanvas.fillScreen(679584);
        drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 40, 40, 20);
        drawPanel(g, 120, 62, 178, 181, 17);
        if (gameRegion == 1)
        {
            if (gameMode == 1)
                ScrollingText.drawOutlinedText(g, "Normal Ver 0.3", 120, 15, 17, true, 20831, 16777215);
            else
            if (gameMode == 2)
                ScrollingText.drawOutlinedText(g, "NoDead Ver 0.3", 120, 15, 17, true, 20831, 16777215);
        }
        SimpleGroups frame = ImageLoader.getTileSet(82);
        frame.getFrame(110 + bounceFrame);
        frame.drawFrame(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false);
        // Image 0 of store 91 holds two stacked strips. The top one goes bottom-left with anchor
        // 36 (BOTTOM|LEFT), the bottom one bottom-right with anchor 40 (BOTTOM|RIGHT).
        Image image = getImage(91, 0);
        int width = image.getWidth();
        int height = image.getHeight() / 2;
        drawClipped(g, image, 10, 310, 0, 0, width, height, 36);
        drawClipped(g, image, 230, 310, 0, height, width, height, 40);
        bounceFrame++;
        bounceFrame %= 8;
    }

    /**
     * Draws the status HUD at (x, y): heart containers, filled hearts, the power level icon and an
     * experience bar, plus a blinking highlight while popup 35 is shown.
     */
    public final void drawStatusPanel(Graphics g, int x, int y)
    {
        int health = getPlayer().getHealth();
        int maxHealth = getPlayer().getMaxHealth();
        g.drawImage(getImage(85, 0), x, y, 20);
        g.drawImage(getImage(85, 2), x + 5, y + 7, 20);
        Image empty = getImage(85, 3);
        int width = empty.getWidth();
        // One container per two health points, so maxHealth 7 gives 3 containers.
        for (int i = 0; i < maxHealth / 2; i++)
            g.drawImage(empty, x + 40 + i * width, y + 10, 3);

        Image full = getImage(85, 4);
        // Health 5, for example, draws two full hearts and then a half heart for the odd point in
        // the third slot.
        for (int i = 0; i < health >> 1; i++)
            g.drawImage(full, x + 40 + i * width, y + 10, 3);

        // The half heart uses anchor 10 (VCENTER|RIGHT), so its right edge sits on the centre of
        // its slot.
        if (health % 2 > 0)
            g.drawImage(getImage(85, 5), x + 40 + (health >> 1) * width, y + 10, 10);
        g.drawImage(getImage(93, 8 + getPlayer().getPowerLevel()), x + 49, y + 32, 3);
        Image bar = getImage(85, 1);
        int maxExp = getPlayer().getMaxExp();
        // The bar is clipped to the earned share: with maxExp 100, 25 remaining and a 60-pixel
        // bar, 45 pixels show.
        ImageDrawer.setClip(g, x + 64, y + 30, (maxExp - getPlayer().getExpRemaining()) * bar.getWidth() / maxExp, bar.getHeight());
        g.drawImage(bar, x + 64, y + 30, 20);
        ImageDrawer.resetClip(g);
        // highlightFrame counts 0 to 4 and the highlight draws on 0, 1 and 2, three frames of
        // five; drawSkillPanel advances the same counter.
        if (!statusHighlight)
            return;
        highlightFrame++;
        highlightFrame %= 5;
        if (highlightFrame > 2)
            return;
        g.drawImage(getImage(85, 6), x + 61, y + 26, 20);
    }

    /**
     * Draws the skill bar centred, with its bottom edge at y: four icon slots, the current skill
     * set icon and a power bar.
     */
    public final void drawSkillPanel(Graphics g, int y)
    {
        Image panel = getImage(86, 0);
        // left and top give the panel's top-left corner, matching the BOTTOM|HCENTER draw at (120,
        // y) below.
        int left = (240 - panel.getWidth()) >> 1;
        int top = y - panel.getHeight();
        for (int i = 0; i < 4; i++)
        {
            Image icon = getImage(86, 1);
            g.drawImage(icon, left + 56 + i * (icon.getWidth() + 3), top + 20, 3);
            // Skill set 0 shows icons 4-7 gated by items 5-8, and set 1 shows icons 16-19 gated
            // by items 13-16. Any other set leaves the empty slot image.
            switch (getPlayer().getSkillSet())
            {
            case 0:
                icon = getImage(93, i + 4);
                if (getPlayer().getItemCounts()[i + 5] < 1)
                    icon = makeGrayscale(icon);
                break;

            case 1:
                icon = getImage(93, i + 16);
                if (getPlayer().getItemCounts()[i + 13] < 1)
                    icon = makeGrayscale(icon);
                break;

            default:
                break;
            }
            g.drawImage(icon, left + 56 + i * (icon.getWidth() + 3), top + 20, 3);
        }

        g.drawImage(getImage(86, 0), 120, y, 33);
        // The set icon is image 3 + skill set, so set 0 uses image 3 and set 1 image 4.
        g.drawImage(getImage(86, 3 + getPlayer().getSkillSet()), left + 19, top + 22, 3);
        Image bar = getImage(86, 2);
        // Power 0 to 100 maps to a clip 0 to 79 pixels wide: power 50 shows 39 pixels of the four
        // tiled bar copies.
        ImageDrawer.setClip(g, left + 50, top + 1, getPlayer().getPower() * 79 / 100, bar.getHeight());
        for (int i = 0; i < 4; i++)
            g.drawImage(bar, left + 50 + bar.getWidth() * i, top + 1, 20);

        ImageDrawer.resetClip(g);
        if (!skillHighlight)
            return;
        highlightFrame++;
        highlightFrame %= 5;
        if (highlightFrame > 2)
            return;
        g.drawImage(getImage(86, 5), left + 47, top - 2, 20);
    }

    /**
     * Draws the key slot and, if the player holds item 3, the key itself; after popup 19 the key
     * blinks.
     */
    public final void drawKeyIcon(Graphics g, int x, int keyX, int y)
    {
        g.drawImage(getImage(84, 8), x + 1, y - 1, 36);
        if (getPlayer().getItemCounts()[3] < 1)
            return;
        if (keyBlink)
        {
            // The timer counts down once per frame, and the frame after it reaches 0 ends the
            // blinking. The key is hidden when the timer mod 7 is above 3, which happens at 19,
            // 18, 13, 12, 11, 6, 5 and 4.
            if (keyBlinkTimer > 0)
                keyBlinkTimer--;
            else
                keyBlink = false;
            if (keyBlinkTimer % 7 > 3)
                return;
        }
        g.drawImage(getImage(84, 7), keyX - 1, y - 1, 40);
    }

    /**
     * Draws a dark translucent strip with mirrored end caps and the stage name: world text 48 +
     * world, then " - " and the level number.
     */
    public final void drawStageBanner(Graphics g, int x, int y, int width, int height)
    {
        drawAlphaFill(x, y, width, 15, 0, 35);
        Image image = getImage(84, 9);
        g.drawImage(image, x, y, 20);
        ImageDrawer.drawTransformed(image, x + width, y, 24, 2);
        ScrollingText.drawOutlinedText(g, new StringBuffer().append(StoryData.getText(48 + GameScreen.worldOf(engine.world.getStage()))).append(" - ").append(GameScreen.levelOf(engine.world.getStage())).toString(), 120, y + 7, 3, true, 16768136, 929106);
    }

    /**
     * Shows two options. The left one is marked while soundVolume is above 0 and the right one at
     * 0, with arrows drawn beside the marked option.
     */
    public final void drawSoundMenu(Graphics g)
    {
        GameCanvas.fillScreen(679584);
        drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 40, 35, 20);
        g.drawImage(getImage(82, 4), 20, 80, 20);
        Image slot = getImage(82, 3);
        g.drawImage(slot, 30, 160, 6);
        g.drawImage(slot, 210, 160, 10);
        // The arrows step one pixel outward on every fourth frame.
        int offset = shakeIdx == 3 ? 4 : 3;
        Image selected = getImage(82, 2);
        if (GameCanvas.soundVolume > 0)
        {
            g.drawImage(selected, 30, 160, 6);
            Image arrow = getImage(83, 17);
            ImageDrawer.drawTransformed(arrow, 30 - offset, 160, 10, 2);
            g.drawImage(arrow, offset + 112, 160, 6);
        } else
        {
            g.drawImage(selected, 210, 160, 10);
            Image arrow = getImage(83, 17);
            ImageDrawer.drawTransformed(arrow, 128 - offset, 160, 10, 2);
            g.drawImage(arrow, offset + 210, 160, 6);
        }
        g.drawImage(getImage(82, 0), 55, 160, 6);
        g.drawImage(getImage(82, 1), 185, 160, 10);
        drawSoftKey(g, 1, false);
        shakeIdx++;
        shakeIdx %= 4;
    }

    public final void handleSoundMenuKey()
    {
        switch (GameCanvas.lastKey)
        {
        case -7:
            // Returning to state 6 starts the stage music first.
            if (GameEngine.prevState == 6)
                engine.world.playStageMusic();
            GameEngine.requestState(GameEngine.prevState);
            break;

        // -4 with keypad 6 (54 in MIDP's Canvas key numbering), and -3 with keypad 4 (52) below,
        // do the same thing: soundVolume flips between 0 and 50, the sound stops and page "bgs" is
        // played again.
        case -4:
        case 54:
            GameCanvas.soundVolume = GameCanvas.soundVolume > 0 ? 0 : 50;
            GameEngine.stopSound();
            GameEngine.playPage("bgs");
            break;

        case -3:
        case 52:
            GameCanvas.soundVolume = GameCanvas.soundVolume > 0 ? 0 : 50;
            GameEngine.stopSound();
            GameEngine.playPage("bgs");
            break;

        default:
            break;
        }
    }

    /**
     * Starts help at its first page.
     */
    public final void openHelp()
    {
        helpIndex = 0;
        loadHelpPage();
    }

    /**
     * HELP_PAGES maps each page to a text resource: page 0 loads resource 2, page 1 loads 1 and
     * page 2 loads 3.
     */
    private void loadHelpPage()
    {
        switch (HELP_PAGES[helpIndex])
        {
        case 0:
            loadText(infoBox, 2);
            break;

        case 1:
            loadText(infoBox, 1);
            break;

        case 2:
            loadText(infoBox, 3);
            break;

        default:
            break;
        }
        infoBox.showText(168, 200, "\n", true);
        infoBox.setTextColor(16777056);
    }

    /**
     * Help page: a window, a 178 by 210 panel, the title strip for the page, side arrows and the
     * scrolling text.
     */
    public final void drawHelp(Graphics g)
    {
        GameCanvas.fillScreen(679584);
        drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 40, 35, 20);
        drawPanel(g, 120, 55, 178, 210, 17);
        Image title = getImage(84, 24);
        int height = title.getHeight() / 3;
        // The title image holds three strips, one per help page.
        drawClipped(g, title, 120, 15, 0, height * HELP_PAGES[helpIndex], title.getWidth(), height, 17);
        // Anchor 17 keeps the arrows 40 pixels either side of x 120 and moves y down by half an
        // arrow height.
        drawSideArrows(g, 120, 15, 80, 17);
        infoBox.paint(36, 60, 20, true, 5, true, false, 1, null);
        drawScrollArrows(120, 55, 210, 17, infoBox.isShifted(), infoBox.isOverflowing());
        drawSoftKey(g, 1, false);
    }

    /**
     * Back returns to prevState and restarts the stage music if that state is 6; the page keys
     * wrap around the three pages.
     */
    public final void handleHelpKey()
    {
        switch (GameCanvas.lastKey)
        {
        case -7:
            if (GameEngine.prevState == 6)
                engine.world.playStageMusic();
            GameEngine.requestState(GameEngine.prevState);
            break;

        case -4:
        case 54:
            helpIndex = GameCanvas.nextIndex(helpIndex, HELP_PAGES.length, true);
            loadHelpPage();
            break;

        case -3:
        case 52:
            helpIndex = GameCanvas.previousIndex(helpIndex, HELP_PAGES.length, true);
            loadHelpPage();
            break;

        default:
            break;
        }
    }

    /**
     * Loads text resource 0 into infoBox with the same layout as help.
     */
    public final void openAbout()
    {
        loadText(infoBox, 0);
        infoBox.showText(168, 200, "\n", true);
        infoBox.setTextColor(16777056);
    }

    public final void drawAbout(Graphics g)
    {
        GameCanvas.fillScreen(679584);
        drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 40, 35, 20);
        drawPanel(g, 120, 55, 178, 210, 17);
        Image title = getImage(84, 42);
        int height = title.getHeight() / 6;
        // height << 2 picks strip 4 of the six in image 42. drawStatusMenu uses strips 0 to 3 of
        // the same image and drawShop uses strip 5.
        drawClipped(g, title, 120, 15, 0, height << 2, title.getWidth(), height, 17);
        infoBox.paint(36, 60, 20, true, 5, true, false, 1, null);
        drawScrollArrows(120, 55, 210, 17, infoBox.isShifted(), infoBox.isOverflowing());
        drawSoftKey(g, 1, false);
    }

    /**
     * Only -7 acts here: it returns to prevState without touching the music.
     */
    public final void handleAboutKey()
    {
        switch (GameCanvas.lastKey)
        {
        case -7:
            GameEngine.requestState(GameEngine.prevState);
            break;

        default:
            break;
        }
    }

    /**
     * Must run before drawStatusMenu: it loads the page 0 animation, starts in preview mode and
     * loads dialogBox for the detail texts.
     */
    public final void openStatusMenu()
    {
        statusAnimation = AnimationLoader.loadAnimation(1, 1);
        setCardPreview(true);
        loadListItems();
    }

    /**
     * Returns to page 0 with no selection; cardIndex and menuScroll are reset when a selection
     * opens instead.
     */
    public final void resetStatusSelection()
    {
        menuIndex = 0;
        selectionOpen = false;
    }

    /**
     * Reads dialogBox line i, keeps field 0 as the title and field 3 as cardDesc, and sets the
     * marquee to field 1, three spaces and field 3. The line needs at least four fields.
     */
    private void setDetailText(int i)
    {
        String[] parts = ScrollingText.splitLines(dialogBox.getLine(i), "|");
        cardTitle = parts[0];
        cardDesc = parts[3];
        String s = new StringBuffer().append(parts[1]).append("   ").append(cardDesc).toString();
        // Resets the marquee so the new text starts unscrolled.
        clearMarquee();
        marqueeLines = new String[1];
        marqueeLines[0] = s;
    }

    /**
     * Draws one frame of the status card menu. Each call advances cardTransPhase, so page flips
     * play out over successive frames.
     */
    public final void drawStatusMenu(Graphics g)
    {
        drawFade(g, 0, 30);
        g.setColor(679584);
        g.fillRect(41, 63, 158, 203);
        g.drawImage(getImage(84, 29), 45, 60, 36);
        SimpleGroups frame = ImageLoader.getTileSet(82);
        if (cardPreviewMode)
        {
            // In preview the frames loop over 19 + 12 * page + 0..7, so each page owns a block of
            // 12 frames.
            frame.getFrame(19 + 12 * menuIndex + cardTransPhase);
            cardTransPhase++;
            cardTransPhase %= 8;
        } else
        if (cardTransPhase >= 2 && cardTransPhase <= 5)
        {
            // A forward flip shows frames 27 to 30 of the current page's block during phases 2 to
            // 5, and reaching phase 6 moves to the next page.
            if (flipForward)
            {
                frame.getFrame(27 + 12 * menuIndex + (cardTransPhase - 2));
                cardTransPhase++;
                if (cardTransPhase > 5)
                    menuIndex = GameCanvas.nextIndex(menuIndex, STATUS_PAGES.length, true);
            } else
            {
                // A backward flip shows the previous page's frames 30, 29, 28 and 27, the forward
                // flip reversed, and then moves back. From page 0 the previous page is 3, so
                // frames 66 down to 63 play.
                frame.getFrame(30 + 12 * ((menuIndex - 1 + STATUS_PAGES.length) % STATUS_PAGES.length) - (cardTransPhase - 2));
                cardTransPhase++;
                if (cardTransPhase > 5)
                    menuIndex = GameCanvas.previousIndex(menuIndex, STATUS_PAGES.length, true);
            }
        } else
        {
            // Phases 0, 1 and 6 to 8 show the still frame. After phase 8 the flip ends and preview
            // resumes at phase 0, so a whole flip takes nine frames.
            frame.getFrame(19 + 12 * menuIndex);
            cardTransPhase++;
            if (cardTransPhase > 8)
                setCardPreview(true);
        }
        frame.drawFrame(56 - frame.getOffsetX(), 60 - frame.getOffsetY(), 0, false);
        // The window is drawn with the phase already advanced, so during a flip it sees phases 1
        // to 8.
        if (cardPreviewMode)
        {
            drawWindow(g, 41, 63, 158, 203, 33, 50, 20);
            Image title = getImage(84, 42);
            int height = title.getHeight() / 6;
            drawClipped(g, title, 66, 73, 0, height * menuIndex, title.getWidth(), height, 17);
        } else
        if (cardTransPhase < 4)
        {
            // Phases 1 to 3 close the window: the top and bottom bands each grow by 20 per step,
            // and the content is clipped to the gap between them. Phase 2 gives bands of 73 and
            // 90, leaving a 40-pixel gap.
            drawWindow(g, 41, 63, 158, 203, 33 + 20 * cardTransPhase, 50 + 20 * cardTransPhase, 20);
            ImageDrawer.setClip(g, 41, 63 + (33 + 20 * cardTransPhase), 158, 203 - (33 + 20 * cardTransPhase) - (50 + 20 * cardTransPhase));
        } else
        {
            // Phases 4 to 6 show the fully closed window (93 + 110 = 203, the whole height) and
            // skip the page content.
            if (cardTransPhase <= 6)
            {
                drawWindow(g, 41, 63, 158, 203, 93, 110, 20);
                return;
            }
            // Phases 7 and 8 reopen the window using 9 - phase, repeating the sizes of phases 2
            // and 1.
            drawWindow(g, 41, 63, 158, 203, 33 + 20 * (9 - cardTransPhase), 50 + 20 * (9 - cardTransPhase), 20);
            ImageDrawer.setClip(g, 41, 63 + (33 + 20 * (9 - cardTransPhase)), 158, 203 - (33 + 20 * (9 - cardTransPhase)) - (50 + 20 * (9 - cardTransPhase)));
        }
        switch (STATUS_PAGES[menuIndex])
        {
        case 0:
        {
            g.drawImage(getImage(84, 39), 54, 101, 20);
            // The pulse alpha is 20 + 4 * tick, rising to 100 at tick 20 and falling back; tick
            // wraps at 40 below.
            g.drawImage(loadImage(84, 40, (byte) -1, 20 + (tick < 20 ? tick << 2 : (40 - tick) << 2)), 55, 102, 20);
            statusAnimation.draw(73, 143, -1, 100, 2);
            // Only full and half hearts are drawn here, 18 pixels apart, with no empty containers.
            int health = getPlayer().getHealth();
            Image full = getImage(85, 4);
            for (int i = 0; i < health >> 1; i++)
                g.drawImage(full, 102 + i * 18, 134, 3);

            if (health % 2 > 0)
                g.drawImage(getImage(85, 5), 102 + (health >> 1) * 18, 134, 10);
            Image coin = getImage(93, 24);
            g.drawImage(coin, 104, 109, 6);
            int coinX = 104 + (coin.getWidth() + 5);
            // Item count 17 is the count the shop deducts prices from.
            ScrollingText.drawOutlinedText(g, new StringBuffer().append("x ").append(getPlayer().getItemCounts()[17]).toString(), coinX, 109, 6, true, 20831, 16777215);
            Image powerSlot = getImage(83, 7);
            int powerX = (powerSlot.getWidth() >> 1) - 3;
            int powerY = 50 + (powerSlot.getHeight() >> 1);
            g.drawImage(powerSlot, powerX + 56, powerY + 101, 3);
            Image weapon = getImage(93, 3);
            if (getPlayer().getItemCounts()[4] < 1)
                weapon = makeGrayscale(weapon);
            g.drawImage(weapon, powerX + 56, powerY + 101, 3);
            g.drawImage(getImage(84, 33), 79, powerY + 101, 6);
            // The dark rectangle covers the unfilled right end of the 35-pixel bar, which ends at
            // x 151. Power 60 gives a 14-pixel cover from 137 to 151.
            int powerGap = (100 - getPlayer().getPower()) * 35 / 100;
            g.setColor(337413);
            g.fillRect(151 - powerGap, powerY + 101, powerGap, 2);
            ScrollingText.drawOutlinedText(g, new StringBuffer().append(getPlayer().getPower()).append("/").append(100).toString(), 191, powerY + 101 - 11, 10, true, 20831, 16777215);
            Image magicSlot = getImage(83, 7);
            int magicX = (magicSlot.getWidth() >> 1) - 3;
            int magicY = 77 + (magicSlot.getHeight() >> 1);
            g.drawImage(magicSlot, magicX + 56, magicY + 101, 3);
            g.drawImage(getImage(93, 8 + getPlayer().getPowerLevel()), magicX + 56, magicY + 101, 3);
            g.drawImage(getImage(84, 34), 79, magicY + 101, 6);
            int magicGap = (100 - getPlayer().getExperience()) * 35 / 100;
            g.setColor(331566);
            g.fillRect(151 - magicGap, magicY + 101, magicGap, 2);
            ScrollingText.drawOutlinedText(g, new StringBuffer().append(getPlayer().getExperience()).append("/").append(100).toString(), 191, magicY + 101 - 11, 10, true, 20831, 16777215);
            Image levelLabel = getImage(84, 37);
            g.drawImage(levelLabel, 56, 203, 20);
            int levelX = 0 + (levelLabel.getWidth() + 1);
            // The level shown is powerLevel + 1, drawn with a 10-column digit strip; attack and
            // defense use an 11-column strip.
            drawNumber(g, getImage(84, 22), 10, getPlayer().getPowerLevel() + 1, levelX + 56, 203, 20);
            Image attackLabel = getImage(84, 35);
            g.drawImage(attackLabel, 66, 231, 6);
            int attackX = 10 + (attackLabel.getWidth() + 5);
            drawNumber(g, getImage(84, 23), 11, getPlayer().getAttack(), attackX + 56, 232, 6);
            Image defenseLabel = getImage(84, 36);
            g.drawImage(defenseLabel, 136, 232, 6);
            int defenseX = 80 + (defenseLabel.getWidth() + 5);
            drawNumber(g, getImage(84, 23), 11, getPlayer().getDefense(), defenseX + 56, 233, 6);
            drawSoftKey(g, 1, false);
            tick++;
            tick %= 40;
            break;
        }

        case 1:
            drawSkillPage(g, 41, 101);
            break;

        case 2:
            drawItemPage(g, 41, 101);
            break;

        case 3:
            drawSystemPage(g, 120, 63);
            break;

        default:
            break;
        }
        // A clip is set only on the flip path, so only that path resets it.
        if (!cardPreviewMode)
            ImageDrawer.resetClip(g);
    }

    /**
     * Two rows of four. The top row shows icons 4 to 7, gated by items 5 to 8, and the bottom row
     * icons 16 to 19, gated by items 13 to 16. cardIndex 0 to 3 is the top row and 4 to 7 the
     * bottom.
     */
    private void drawSkillPage(Graphics g, int x, int y)
    {
        g.drawImage(getImage(84, 38), 49, 101, 20);
        g.setColor(10937599);
        ScrollingText.drawText(StoryData.getText(8), 52, 103, 20, true);
        for (int i = 0; i < 4; i++)
        {
            Image image;
            if (selectionOpen && cardIndex == i)
                image = getImage(83, 8);
            else
                image = getImage(83, 7);
            // Icons step by their width plus 10 from x 57 and are centred with anchor 3
            // (HCENTER|VCENTER).
            int iconX = 57 + (image.getWidth() >> 1) + (image.getWidth() + 10) * i;
            int iconY = 125 + (image.getHeight() >> 1);
            g.drawImage(image, iconX, iconY, 3);
            Image icon = getImage(93, i + 4);
            if (getPlayer().getItemCounts()[i + 5] < 1)
                icon = makeGrayscale(icon);
            g.drawImage(icon, iconX, iconY, 3);
        }

        g.drawImage(getImage(84, 38), 49, 157, 20);
        g.setColor(10937599);
        ScrollingText.drawText(StoryData.getText(9), 52, 159, 20, true);
        for (int i = 0; i < 4; i++)
        {
            Image image;
            if (selectionOpen && cardIndex == i + 4)
                image = getImage(83, 8);
            else
                image = getImage(83, 7);
            int iconX = 57 + (image.getWidth() >> 1) + (image.getWidth() + 10) * i;
            int iconY = 181 + (image.getHeight() >> 1);
            g.drawImage(image, iconX, iconY, 3);
            Image icon = getImage(93, i + 16);
            if (getPlayer().getItemCounts()[i + 13] < 1)
                icon = makeGrayscale(icon);
            g.drawImage(icon, iconX, iconY, 3);
        }

        drawSoftKey(g, 1, false);
        if (!selectionOpen)
            return;
        // A row offset of 24 or 80 from y 101 lands on the row centres at 125 and 181 used above.
        Image image = getImage(83, 7);
        int row;
        if (cardIndex < 4)
            row = 24;
        else
            row = 80;
        drawCardCursor(g, 57 + (image.getWidth() >> 1) + (image.getWidth() + 10) * (cardIndex % 4), row + 101 + (image.getHeight() >> 1), 0);
        g.setColor(340845);
        // The title is centred at y 221, and the marquee line sits one text line height below it.
        ScrollingText.drawText(cardTitle, 120, 221, 17, true);
        drawNameplate(g, 49, 120 + ScrollingText.getLineHeight(true, 3) + 101, 142, 340845);
    }

    /**
     * A 3 by 4 grid indexed by (row << 2) + col, so cardIndex 0 to 11 reads left to right and top
     * to bottom.
     */
    private void drawItemPage(Graphics g, int x, int y)
    {
        for (int row = 0; row < 3; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                Image image;
                if (selectionOpen && cardIndex == (row << 2) + col)
                    image = getImage(83, 8);
                else
                    image = getImage(83, 7);
                int iconX = 57 + (image.getWidth() >> 1) + (image.getWidth() + 10) * col;
                int iconY = 106 + (image.getHeight() >> 1) + (image.getHeight() + 10) * row;
                g.drawImage(image, iconX, iconY, 3);
                Image icon;
                // The bottom row shows icons 8, 10, 12 and 14. Its first three are grayed until
                // powerLevel / 2 reaches the column, so powerLevel 3 grays only column 2; column 3
                // is never grayed.
                if (row > 1)
                {
                    icon = getImage(93, 8 + (col << 1));
                    if (col < 3 && getPlayer().getPowerLevel() / 2 < col)
                        icon = makeGrayscale(icon);
                } else
                {
                    // Rows 0 and 1 show icons 0 to 7, gated by item counts 1 to 8, one index above
                    // the icon.
                    icon = getImage(93, 0 + (row << 2) + col);
                    if (getPlayer().getItemCounts()[1 + row * 4 + col] < 1)
                        icon = makeGrayscale(icon);
                }
                g.drawImage(icon, iconX, iconY, 3);
            }

        }

        drawSoftKey(g, 1, false);
        if (!selectionOpen)
            return;
        Image image = getImage(83, 7);
        // cardIndex % 4 and cardIndex / 4 give the cursor's column and row.
        drawCardCursor(g, 57 + (image.getWidth() >> 1) + (image.getWidth() + 10) * (cardIndex % 4), 106 + (image.getHeight() >> 1) + (image.getHeight() + 10) * (cardIndex / 4), 0);
        g.setColor(340845);
        ScrollingText.drawText(cardTitle, 120, 221, 17, true);
        drawNameplate(g, 49, 120 + ScrollingText.getLineHeight(true, 3) + 101, 142, 340845);
    }

    /**
     * Shows three of the six system entries from menuScroll on. The selected one bobs via
     * nextBounce and gets a mirrored pair of glows.
     */
    private void drawSystemPage(Graphics g, int x, int y)
    {
        for (int i = 0; i < 3; i++)
        {
            Image image = getImage(84, 30);
            int itemY = 110 + (image.getHeight() >> 1) + (image.getHeight() + 6) * i;
            if (selectionOpen && menuScroll + i == cardIndex)
            {
                itemY += nextBounce();
                Image glow = getImage(84, 32);
                g.drawImage(glow, 120, itemY, 10);
                ImageDrawer.drawTransformed(glow, 120, itemY, 6, 2);
                image = getImage(84, 31);
            }
            g.drawImage(image, 120, itemY, 3);
            Image labels = getImage(84, 41);
            int width = labels.getWidth();
            // The label image has one strip per system entry.
            int height = labels.getHeight() / SYSTEM_ITEMS.length;
            drawClipped(g, labels, 120, itemY, 0, SYSTEM_ITEMS[menuScroll + i] * height, width, height, 3);
        }

        // Arrows show when entries are hidden above or below; with menuScroll 3 only the up arrow
        // shows.
        drawScrollArrows(120, 109, 87, 17, menuScroll > 0, menuScroll < SYSTEM_ITEMS.length - 3);
        // Both soft key images are drawn, the left with label 0 and the right with label 1.
        drawSoftKey(g, 0, true);
        drawSoftKey(g, 1, false);
    }

    /**
     * With a selection open, keys are routed by page type. Otherwise they go back, open a
     * selection or flip pages. Each call handles the single key in GameCanvas.lastKey.
     */
    public final void handleStatusMenuKey()
    {
        if (selectionOpen)
        {
            switch (STATUS_PAGES[menuIndex])
            {
            case 1:
                switch (GameCanvas.lastKey)
                {
                // Keypad 2 (50) or -1 moves up a row, from cardIndex 5 to 1. From 2 the index goes
                // to -2, and the fall-through closes the selection, leaving cardIndex negative
                // until it is reopened at 0.
                case -1:
                case 50:
                    cardIndex -= 4;
                    if (cardIndex >= 0)
                    {
                        setDetailText(cardIndex < 4 ? 4 + cardIndex : 12 + (cardIndex - 4));
                        break;
                    }
                    // fall through: moving above the first row closes the selection

                case -7:
                    selectionOpen = false;
                    break;

                case -4:
                case 54:
                    cardIndex = GameCanvas.nextIndex(cardIndex, 8, false);
                    setDetailText(cardIndex < 4 ? 4 + cardIndex : 12 + (cardIndex - 4));
                    break;

                case -3:
                case 52:
                    cardIndex = GameCanvas.previousIndex(cardIndex, 8, false);
                    setDetailText(cardIndex < 4 ? 4 + cardIndex : 12 + (cardIndex - 4));
                    break;

                case -2:
                case 56:
                    // Moving down on the bottom row stays put: card 6 becomes 10 and then goes
                    // back to 6.
                    cardIndex += 4;
                    if (cardIndex > 7)
                        cardIndex -= 4;
                    setDetailText(cardIndex < 4 ? 4 + cardIndex : 12 + (cardIndex - 4));
                    break;

                default:
                    break;
                }
                break;

            case 2:
                switch (GameCanvas.lastKey)
                {
                case -1:
                case 50:
                    cardIndex -= 4;
                    if (cardIndex >= 0)
                    {
                        setDetailText(cardIndex);
                        break;
                    }
                    // fall through: moving above the first row closes the selection

                case -7:
                    selectionOpen = false;
                    break;

                case -4:
                case 54:
                    cardIndex = GameCanvas.nextIndex(cardIndex, 12, false);
                    setDetailText(cardIndex);
                    break;

                case -3:
                case 52:
                    cardIndex = GameCanvas.previousIndex(cardIndex, 12, false);
                    setDetailText(cardIndex);
                    break;

                case -2:
                case 56:
                    cardIndex += 4;
                    if (cardIndex > 11)
                        cardIndex -= 4;
                    setDetailText(cardIndex);
                    break;

                default:
                    break;
                }
                break;

            case 3:
                switch (GameCanvas.lastKey)
                {
                case -7:
                    selectionOpen = false;
                    break;

                case -6:
                case -5:
                case 53:
                    // Runs the system entry under the cursor. Entries 3 and 4 switch engine state;
                    // the rest change world state or open a confirm popup.
                    switch (SYSTEM_ITEMS[cardIndex])
                    {
                    case 0:
                        engine.world.requestState(1);
                        engine.world.changeState();
                        break;

                    case 1:
                        engine.world.requestState(14);
                        engine.world.changeState();
                        break;

                    case 2:
                        // slotMenuFromGame 1 makes the back key in the slot menu return to world mode
                        // 7 instead of the main menu.
                        slotMenuFromGame = 1;
                        engine.world.requestState(13);
                        engine.world.changeState();
                        break;

                    case 3:
                        GameEngine.requestState(8);
                        break;

                    case 4:
                        GameEngine.requestState(3);
                        break;

                    case 5:
                        if (engine.world.isFirstRun())
                            openTextPopup(null, 40, true);
                        else
                            openTextPopup(null, 12, true);
                        break;

                    default:
                        break;
                    }
                    clearKeyState();
                    break;

                case -2:
                case 56:
                    // Down clamps at the last entry and scrolls the three-row window: cardIndex 3
                    // with menuScroll 0 sets menuScroll to 1.
                    cardIndex++;
                    if (cardIndex > SYSTEM_ITEMS.length - 1)
                        cardIndex = SYSTEM_ITEMS.length - 1;
                    if (cardIndex < menuScroll)
                        menuScroll = cardIndex;
                    else
                    if (cardIndex > menuScroll + 2)
                        menuScroll = cardIndex - 2;
                    break;

                case -1:
                case 50:
                    // Moving up past the first entry closes the selection instead of wrapping.
                    cardIndex--;
                    if (cardIndex >= 0)
                    {
                        if (cardIndex < menuScroll)
                            menuScroll = cardIndex;
                        else
                        if (cardIndex > menuScroll + 2)
                            menuScroll = cardIndex - 2;
                    } else
                    {
                        selectionOpen = false;
                    }
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            return;
        }
        switch (GameCanvas.lastKey)
        {
        case -7:
            engine.world.requestState(1);
            engine.world.changeState();
            break;

        case -6:
        case -5:
        case -2:
        case 53:
        case 56:
            // Page 0 has nothing to select. Other pages open on the first card with its text,
            // except the system page, which sets no detail text.
            if (STATUS_PAGES[menuIndex] != 0)
            {
                selectionOpen = true;
                cardIndex = 0;
                menuScroll = 0;
                if (STATUS_PAGES[menuIndex] == 1)
                    setDetailText(4);
                else
                if (STATUS_PAGES[menuIndex] == 2)
                    setDetailText(0);
            }
            break;

        case -4:
        case 54:
            // Left and right restart the flip at phase 0 with preview mode off, right
            // paging forward and left back.
            setCardPreview(false);
            flipForward = true;
            break;

        case -3:
        case 52:
            setCardPreview(false);
            flipForward = false;
            break;

        default:
            break;
        }
    }

    /**
     * Shows five of the seven shop rows from shopScroll on, then the coin total, arrows, soft keys
     * and a description box under the selected row. openShop must have filled itemNames and
     * itemCosts.
     */
    public final void drawShop(Graphics g)
    {
        GameCanvas.fillScreen(679584);
        drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 40, 35, 20);
        Image title = getImage(84, 42);
        int height = title.getHeight() / 6;
        drawClipped(g, title, 120, 15, 0, height * 5, title.getWidth(), height, 17);
        int left = StoryData.getScreenRect()[0] + 3;
        for (int i = 0; i < 5; i++)
        {
            Image row = getImage(83, 16);
            int y = 65 + (row.getHeight() >> 1) + (row.getHeight() + 19) * i;
            g.drawImage(row, left, y, 6);
            Image frame;
            // Row i is highlighted when it is the selected index relative to the scroll.
            if (shopIndex - shopScroll == i)
                frame = getImage(83, 8);
            else
                frame = getImage(83, 7);
            int iconX = left + (frame.getWidth() >> 1) + 20;
            g.drawImage(frame, iconX, y, 3);
            // Owned items, those with a count above 0, are grayed and show text 10 instead of a
            // price.
            Image icon = getImage(93, 0 + SHOP_ITEMS[shopScroll + i] - 1);
            if (getPlayer().getItemCounts()[SHOP_ITEMS[shopScroll + i]] > 0)
                icon = makeGrayscale(icon);
            g.drawImage(icon, iconX, y, 3);
            ScrollingText.drawOutlinedText(g, itemNames[shopScroll + i], left + 20 + 34, y, 6, true, 20831, 16777215);
            // The price column moves right by any screen width beyond 240.
            int priceX = left + 160 + (StoryData.getScreenRect()[2] - 240);
            if (getPlayer().getItemCounts()[SHOP_ITEMS[shopScroll + i]] > 0)
            {
                ScrollingText.drawOutlinedText(g, StoryData.getText(10), priceX + 3, y, 6, true, 20831, 16777215);
            } else
            {
                Image coin = getImage(93, 24);
                g.drawImage(coin, priceX, y, 6);
                int costX = priceX + (coin.getWidth() + 5);
                ScrollingText.drawOutlinedText(g, new StringBuffer().append("x ").append(itemCosts[shopScroll + i]).toString(), costX, y, 6, true, 20831, 16777215);
            }
        }

        int moneyX = left + 90 + ((StoryData.getScreenRect()[2] - 240) >> 1);
        Image coin = getImage(93, 24);
        g.drawImage(coin, moneyX, 297, 6);
        int countX = moneyX + (coin.getWidth() + 5);
        ScrollingText.drawOutlinedText(g, new StringBuffer().append("x ").append(getPlayer().getItemCounts()[17]).toString(), countX, 297, 6, true, 20831, 16777215);
        drawScrollArrows(120, 60, 200, 17, shopScroll > 0, shopScroll < SHOP_ITEM_COUNT - 5);
        drawSoftKey(g, 2, true);
        drawSoftKey(g, 1, false);
        Image row = getImage(83, 16);
        // The box's top is the bottom of the selected row. Its height, line count times line
        // height plus 16, matches the size set in loadShopDescription.
        drawAlphaFill(left + 20, 65 + row.getHeight() + (row.getHeight() + 19) * (shopIndex - shopScroll), infoWidth + 20, infoBox.getLineCount() * ScrollingText.getLineHeight(true, 5) + 16, 6221567, 80);
        drawBottomBorder(g, left + 20, 65 + row.getHeight() + (row.getHeight() + 19) * (shopIndex - shopScroll), infoWidth + 20, infoBox.getLineCount() * ScrollingText.getLineHeight(true, 5) + 16, 20);
        infoBox.paint(left + 20 + 10, 65 + row.getHeight() + (row.getHeight() + 19) * (shopIndex - shopScroll) + 8, 20, true, 5, true, false, 0, null);
        drawCardCursor(g, left + 20 + 12, 65 + (row.getHeight() >> 1) + (row.getHeight() + 19) * (shopIndex - shopScroll), 0);
    }

    /**
     * Handles shop keys. Buying goes through popups, and only a confirmed popup 42 spends coins.
     */
    public final void handleShopKey()
    {
        switch (GameCanvas.lastKey)
        {
        case -7:
            engine.world.requestState(1);
            engine.world.changeState();
            break;

        case -6:
        case -5:
        case 53:
            // The key is consumed first, since each branch opens a popup that reads keys.
            clearKeyState();
            // An owned item opens popup 41 and too few coins open popup 25; otherwise confirm
            // popup 42 names the item. The price is parsed from field 2 of the item's line on each
            // press.
            if (getPlayer().getItemCounts()[SHOP_ITEMS[shopIndex]] > 0)
            {
                openTextPopup(null, 41, false);
                return;
            }
            int price = Integer.parseInt(itemCosts[shopIndex]);
            if (getPlayer().getItemCounts()[17] < price)
            {
                openTextPopup(null, 25, false);
                return;
            }
            openTextPopup(null, 42, true);
            break;

        case -2:
        case 56:
            shopIndex = GameCanvas.nextIndex(shopIndex, SHOP_ITEM_COUNT, false);
            loadShopDescription();
            // Keeps the five-row window on the selection: moving to index 5 from scroll 0 sets the
            // scroll to 1.
            if (shopIndex < shopScroll)
                shopScroll = shopIndex;
            else
            if (shopIndex > shopScroll + 4)
                shopScroll = shopIndex - 4;
            break;

        case -1:
        case 50:
            shopIndex = GameCanvas.previousIndex(shopIndex, SHOP_ITEM_COUNT, false);
            loadShopDescription();
            if (shopIndex < shopScroll)
                shopScroll = shopIndex;
            else
            if (shopIndex > shopScroll + 4)
                shopScroll = shopIndex - 4;
            break;

        default:
            break;
        }
    }

    /**
     * Resets the cursor, loads dialogBox and caches each item's name (field 0) and price (field
     * 2). shopScroll is 0 here, so entry i reads line SHOP_ITEMS[i] - 1.
     */
    public final void openShop()
    {
        shopIndex = 0;
        shopScroll = 0;
        loadListItems();
        // Existing arrays are reused; they are allocated again only after closeShop.
        if (itemNames == null)
            itemNames = new String[SHOP_ITEM_COUNT];
        if (itemCosts == null)
            itemCosts = new String[SHOP_ITEM_COUNT];
        for (int i = 0; i < itemNames.length; i++)
        {
            String[] parts = ScrollingText.splitLines(dialogBox.getLine(SHOP_ITEMS[shopScroll + i] - 1), "|");
            itemNames[i] = parts[0];
            itemCosts[i] = parts[2];
        }

        loadShopDescription();
    }

    /**
     * Drops the cached strings; openShop allocates them again.
     */
    public final void closeShop()
    {
        if (itemNames != null)
        {
            for (int i = 0; i < itemNames.length; i++)
                itemNames[i] = null;

            itemNames = null;
        }
        if (itemCosts != null)
        {
            for (int i = 0; i < itemCosts.length; i++)
                itemCosts[i] = null;

            itemCosts = null;
        }
    }

    /**
     * Puts field 1 of the selected item's line in infoBox, lays it out to infoWidth with a newline
     * as the break string, and sizes the box to its line count times the line height plus 16.
     */
    private void loadShopDescription()
    {
        infoBox.setText(ScrollingText.splitLines(dialogBox.getLine(SHOP_ITEMS[shopIndex] - 1), "|")[1]);
        infoBox.layoutText(infoWidth, "\n");
        infoBox.setSize(infoWidth, infoBox.getLineCount() * ScrollingText.getLineHeight(true, 5) + 16);
        infoBox.setTextColor(340845);
    }

    private void loadListItems()
    {
        loadText(dialogBox, 4);
    }

    /**
     * Reads text resource id into box. Any exception is printed and not rethrown, so the caller
     * carries on with whatever the box then holds.
     */
    private static void loadText(ScrollingText box, int id)
    {
        try
        {
            box.loadText(GameEngine.resources.openStream(id));
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Curtain opening: the window grows over frames 1 to 4 and frames 67 to 82 of tile set 82
     * play. A prompt then loops until a select key starts a fade; when the fade ends, world state
     * 1 is requested and the script resumes.
     */
    public final void drawCurtain(Graphics g)
    {
        GameCanvas.fillScreen(679584);
        // Band sizes: frame 0 uses 33 and 33, frame 2 uses 81 and 97, and frames from 5 on use 119
        // and 151.
        if (curtainFrame < 1)
            drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 33, 33, 20);
        else
        if (curtainFrame < 5)
            drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 33 + 24 * curtainFrame, 33 + 32 * curtainFrame, 20);
        else
            drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 119, 151, 20);
        SimpleGroups frame = ImageLoader.getTileSet(82);
        if (curtainFrame > 0)
        {
            if (curtainFrame < 17)
            {
                // curtainFrame 1 to 16 shows frames 67 to 82; later frames hold frame 82.
                frame.getFrame(67 + curtainFrame - 1);
                frame.drawFramePainted(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false, -1, 100, hudPainter);
            } else
            {
                frame.getFrame(82);
                frame.drawFramePainted(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false, -1, 100, hudPainter);
            }
        }
        if (curtainFrame > 16 && curtainFrame < 24)
        {
            if ((curtainFrame - 17) % 7 < 4)
                ImageDrawer.drawShadowText(g, StoryData.getText(2), 120, 300, 33, 16594178, 16777215);
            // The key is read inside the draw so the prompt loop can act on it. Setting 25 leaves
            // the loop and starts transition type 1 with dir 0, whose alpha rises from 0 to 100.
            switch (GameCanvas.lastKey)
            {
            case -6:
            case -5:
            case 53:
                curtainFrame = 25;
                startTransition(1, 0);
                break;

            default:
                break;
            }
        } else
        if (curtainFrame > 24)
        {
            // Once the fade has cleared transitionActive, the screen is filled black, the world
            // state changes and the script resumes; the method returns without advancing
            // curtainFrame.
            if (!transitionActive)
            {
                GameCanvas.fillScreen(0);
                engine.world.requestState(1);
                engine.world.changeState();
                engine.resumeScript();
                return;
            }
            drawTransition(g, 0, 0, 240, 320);
        }
        curtainFrame++;
        // Keeps the prompt phase within 17 to 23, with 24 wrapping back to 17; values from 25 on
        // are left alone.
        if (curtainFrame < 25 && curtainFrame > 16)
            curtainFrame = (curtainFrame - 17) % 7 + 17;
    }

    public final void resetCurtain()
    {
        curtainFrame = 0;
    }

    /**
     * textFrame is shared with drawStageIntro and drawRetryBanner; resetEnding zeroes it
     * for all three.
     */
    public final void drawContinueBanner(Graphics g)
    {
        // The text slides in from the right over frames 0 to 4. For a 100-pixel text x is 290,
        // 250, 210, 170 and then 125, and from frame 5 on it is 120 (TOP|HCENTER). From frame 30
        // the prompt blinks and the frames loop over 30 to 49.
        int x = 120;
        int height = ScrollingText.getLineHeight(true, 0) + 20;
        String s = StoryData.getText(73);
        if (textFrame < 5)
        {
            if (textFrame == 4)
                x += 5;
            else
                x = 120 + (((240 + ScrollingText.stringWidth(s, true)) >> 1) - textFrame * 40);
        }
        g.setColor(6221567);
        g.fillRect(0, 130, 240, height);
        g.setColor(340845);
        g.drawString(s, x, 138, 17);
        textFrame++;
        if (textFrame < 30)
            return;
        // The prompt is visible on 6 of every 10 frames.
        if ((textFrame - 30) % 10 < 6)
            ImageDrawer.drawShadowText(g, StoryData.getText(2), 120, 260, 33, 16594178, 16777215);
        textFrame = 30 + (textFrame - 30) % 20;
    }

    /**
     * The select keys act only once the banner has reached frame 30.
     */
    public final void handleContinueBannerKey()
    {
        switch (GameCanvas.lastKey)
        {
        case -6:
        case -5:
        case 53:
            if (textFrame >= 30)
                engine.world.runPendingAction();
            break;

        default:
            break;
        }
    }

    public final void resetEnding()
    {
        textFrame = 0;
    }

    /**
     * Same slide-in as the continue banner, with text 74, but at frame 30 it opens confirm popup
     * 39. The 30 to 49 loop brings frame 30 back every 20 frames, and openTextPopup ignores the
     * call while a popup is open.
     */
    public final void drawIntroBanner(Graphics g)
    {
        int x = 120;
        int height = ScrollingText.getLineHeight(true, 0) + 20;
        String s = StoryData.getText(74);
        if (bannerFrame < 5)
        {
            if (bannerFrame == 4)
                x += 5;
            else
                x = 120 + (((240 + ScrollingText.stringWidth(s, true)) >> 1) - bannerFrame * 40);
        }
        g.setColor(6221567);
        g.fillRect(0, 130, 240, height);
        g.setColor(340845);
        g.drawString(s, x, 138, 17);
        bannerFrame++;
        if (bannerFrame < 30)
            return;
        if (bannerFrame == 30)
            openTextPopup(null, 39, true);
        bannerFrame = 30 + (bannerFrame - 30) % 20;
    }

    public final void resetIntroBanner()
    {
        bannerFrame = 0;
    }

    /**
     * Stage intro: frames 91 to 104 play once, then frames 105 to 109, two frames each, loop while
     * textFrame runs 14 to 23. The same loop then continues with a blinking prompt over textFrame
     * 24 to 93.
     */
    public final void drawStageIntro(Graphics g)
    {
        SimpleGroups frame = ImageLoader.getTileSet(82);
        if (textFrame < 14)
            frame.getFrame(91 + textFrame);
        else
        if (textFrame < 24)
            frame.getFrame(105 + (textFrame - 14) % 10 / 2);
        else
        {
            frame.getFrame(105 + (textFrame - 24) % 10 / 2);
            if ((textFrame - 24) % 7 < 4)
                ImageDrawer.drawShadowText(g, StoryData.getText(2), 120, 260, 33, 16594178, 16777215);
        }
        frame.drawFrame(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false);
        textFrame++;
        // From 23, textFrame moves on to 24 and then cycles from 24 to 93.
        if (textFrame < 24)
        {
            if (textFrame > 13)
                textFrame = (textFrame - 14) % 10 + 14;
        } else
        {
            textFrame = (textFrame - 24) % 70 + 24;
        }
    }

    public final void handleStageIntroKey()
    {
        switch (GameCanvas.lastKey)
        {
        case -6:
        case -5:
        case 53:
            // The select keys work only after the intro reaches 24.
            if (textFrame >= 24)
                engine.goTo(8, true);
            break;

        default:
            break;
        }
    }

    /**
     * Same banner as drawContinueBanner, with text 75 over a filled background; its key handler
     * restarts through start((byte) 5).
     */
    public final void drawRetryBanner(Graphics g)
    {
        GameCanvas.fillScreen(6350591);
        int x = 120;
        int height = ScrollingText.getLineHeight(true, 0) + 20;
        String s = StoryData.getText(75);
        if (textFrame < 5)
        {
            if (textFrame == 4)
                x += 5;
            else
                x = 120 + (((240 + ScrollingText.stringWidth(s, true)) >> 1) - textFrame * 40);
        }
        g.setColor(6221567);
        g.fillRect(0, 130, 240, height);
        g.setColor(340845);
        g.drawString(s, x, 138, 17);
        textFrame++;
        if (textFrame < 30)
            return;
        if ((textFrame - 30) % 10 < 6)
            ImageDrawer.drawShadowText(g, StoryData.getText(2), 120, 260, 33, 16594178, 16777215);
        textFrame = 30 + (textFrame - 30) % 20;
    }

    public final void handleRetryBannerKey()
    {
        switch (GameCanvas.lastKey)
        {
        case -6:
        case -5:
        case 53:
            if (textFrame >= 30)
                engine.world.start((byte) 5);
            break;

        default:
            break;
        }
    }

    /**
     * Shows three slots with the selected one highlighted and an info box under it holding
     * slotLines; openSlotMenu must have filled them.
     */
    public final void drawSaveMenu(Graphics g)
    {
        GameCanvas.fillScreen(679584);
        drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 40, 35, 20);
        for (int i = 0; i < 3; i++)
        {
            Image image;
            if (slotIndex == i)
                image = getImage(84, 31);
            else
                image = getImage(84, 30);
            int spacing = image.getHeight() + 30;
            g.drawImage(image, 120, 90 + spacing * i, 3);
            Image labels = getImage(84, 43);
            int height = labels.getHeight() / 3;
            drawClipped(g, labels, 120, 90 + spacing * i, 0, height * i, labels.getWidth(), height, 3);
        }

        drawSoftKey(g, 0, true);
        drawSoftKey(g, 1, false);
        // The box is centred: with infoWidth 174 it is 194 wide at x 23. It starts 12 pixels below
        // the slot's centre line at 90 + 54 * slotIndex.
        drawAlphaFill((240 - infoWidth - 20) >> 1, 90 + 54 * slotIndex + 12, infoWidth + 20, 3 * ScrollingText.getLineHeight(true, 5) + 16, 6221567, 80);
        drawFrameBorder(g, (240 - infoWidth - 20) >> 1, 90 + 54 * slotIndex + 12, infoWidth + 20, 3 * ScrollingText.getLineHeight(true, 5) + 16, 20);
        g.setColor(340845);
        for (int i = 0; i < 3; i++)
            ScrollingText.drawText(slotLines[i], 120, 90 + 54 * slotIndex + 12 + 8 + i * 17, 17, true);

    }

    /**
     * Back returns to world state 7 with the stage music. Select on an occupied slot asks popup 15
     * first, and on an empty slot it saves at once and shows popup 14. Up and down wrap over the
     * three slots.
     */
    public final void handleSaveKey()
    {
        switch (GameCanvas.lastKey)
        {
        case -7:
            engine.world.playStageMusic();
            engine.world.requestState(7);
            engine.world.changeState();
            break;

        case -6:
        case -5:
        case 53:
            clearKeyState();
            // A slot value above 0 counts as occupied.
            if (engine.world.getSaveSlots()[slotIndex] > 0)
            {
                openTextPopup(null, 15, true);
                return;
            }
            GameScreen.selectSlot(slotIndex);
            engine.world.saveProgress(slotIndex);
            openTextPopup(null, 14, false);
            break;

        case -2:
        case 56:
            slotIndex = GameCanvas.nextIndex(slotIndex, 3, true);
            refreshSlotInfo();
            break;

        case -1:
        case 50:
            slotIndex = GameCanvas.previousIndex(slotIndex, 3, true);
            refreshSlotInfo();
            break;

        default:
            break;
        }
    }

    public final void handleLoadKey()
    {
        switch (GameCanvas.lastKey)
        {
        case -7:
            // slotMenuFromGame > 0 means the slot menu was reached from the system page, so back
            // returns to world mode 7. Otherwise it returns to state 2.
            if (slotMenuFromGame > 0)
            {
                engine.world.playStageMusic();
                engine.world.requestState(7);
                engine.world.changeState();
            } else
            {
                GameEngine.requestState(2);
            }
            break;

        case -6:
        case -5:
        case 53:
            // Empty slots (value 0) are ignored. selectSlot comes before loadProgress, and state 6
            // is set before restartStage.
            if (engine.world.getSaveSlots()[slotIndex] != 0)
            {
                GameScreen.selectSlot(slotIndex);
                engine.world.loadProgress(slotIndex);
                GameEngine.requestState(6);
                engine.world.restartStage();
            }
            break;

        case -2:
        case 56:
            slotIndex = GameCanvas.nextIndex(slotIndex, 3, true);
            refreshSlotInfo();
            break;

        case -1:
        case 50:
            slotIndex = GameCanvas.previousIndex(slotIndex, 3, true);
            refreshSlotInfo();
            break;

        default:
            break;
        }
    }

    /**
     * Starts on the slot given by GameScreen.readLastSlot and builds its info lines.
     */
    public final void openSlotMenu()
    {
        slotIndex = GameScreen.readLastSlot();
        refreshSlotInfo();
    }

    /**
     * Builds the three info lines for slotIndex. An occupied slot gives text 54 + world, "world
     * text - level" and the save time; an empty one shows text 60 in the middle line.
     */
    private void refreshSlotInfo()
    {
        if (slotLines == null)
            slotLines = new String[3];
        if (engine.world.getSaveSlots()[slotIndex] > 0)
        {
            slotLines[0] = StoryData.getText(54 + GameScreen.worldOf(GameScreen.getSlotStage(slotIndex)));
            slotLines[1] = new StringBuffer().append(StoryData.getText(48 + GameScreen.worldOf(GameScreen.getSlotStage(slotIndex)))).append(" - ").append(GameScreen.levelOf(GameScreen.getSlotStage(slotIndex))).toString();
            // Save time as year, month, day, hour, minute, second
            int[] time = GameScreen.readSaveTime(slotIndex);
            slotLines[2] = String.valueOf(time[0]);
            // Month, day, minute and second are zero-padded to two digits but the hour is not, so
            // hour 7 with minute 5 gives " 7:05".
            slotLines[2] = slotLines[2].concat(new StringBuffer().append("-").append(time[1] > 9 ? String.valueOf(time[1]) : new StringBuffer().append("0").append(String.valueOf(time[1])).toString()).toString());
            slotLines[2] = slotLines[2].concat(new StringBuffer().append("-").append(time[2] > 9 ? String.valueOf(time[2]) : new StringBuffer().append("0").append(String.valueOf(time[2])).toString()).toString());
            slotLines[2] = slotLines[2].concat(new StringBuffer().append(" ").append(time[3]).toString());
            slotLines[2] = slotLines[2].concat(new StringBuffer().append(":").append(time[4] > 9 ? String.valueOf(time[4]) : new StringBuffer().append("0").append(String.valueOf(time[4])).toString()).toString());
            slotLines[2] = slotLines[2].concat(new StringBuffer().append(":").append(time[5] > 9 ? String.valueOf(time[5]) : new StringBuffer().append("0").append(String.valueOf(time[5])).toString()).toString());
            return;
        }
        slotLines[0] = "";
        slotLines[1] = StoryData.getText(60);
        slotLines[2] = "";
    }

    /**
     * One puzzle frame: the board, a pulsing overlay, empty slot markers, the working piece over
     * the selected slot with cursor and hands, and a strip of five pieces around pieceCursor.
     * initPuzzle must have run.
     */
    public final void drawPuzzle(Graphics g)
    {
        g.setColor(679584);
        g.fillRect(0, 0, 240, 320);
        SimpleGroups frame = ImageLoader.getTileSet(83);
        frame.getFrame(0);
        frame.drawFrame(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false);
        frame.getFrame(1);
        // The overlay alpha rises from 0 to 100 as tick goes from 0 to 20 and falls back by 40, so
        // tick 10 gives 50.
        frame.drawFrameAt(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false, -1, tick < 20 ? tick * 5 : (40 - tick) * 5);
        frame.getFrame(2);
        frame.drawFrame(120 - frame.getOffsetX(), 160 - frame.getOffsetY(), 0, false);
        for (int i = 0; i < PUZZLE_PIECES.length; i++)
            if (!placed[i])
                g.drawImage(getImage(87, 23), -60 + PUZZLE_X[i] - 2, -20 + PUZZLE_Y[i] - 2, 20);

        // Sign extension makes >> 7 & 1 read bit 7 even from negative bytes: a placed 0x8C shifts
        // to -1, and & 1 gives 1. The working piece is shown only while the selected piece is
        // unplaced.
        if ((pieces[pieceCursor] >> 7 & 1) <= 0)
        {
            Image piece = getImage(87, currentPiece & 0x1f);
            ImageDrawer.drawTransformed(piece, -60 + PUZZLE_X[slotCursor], -20 + PUZZLE_Y[slotCursor], 20, getRotationTransform(currentPiece >> 5 & 3));
            // Cursor style 1 marks a wrong piece, or the right piece still rotated; style 2 marks
            // the exact match that select would place.
            if ((pieces[pieceCursor] & 0x1f) != PUZZLE_PIECES[slotCursor])
                drawCardCursor(g, -60 + PUZZLE_X[slotCursor] + 10, -20 + PUZZLE_Y[slotCursor] + 10, 1);
            else
            if ((currentPiece >> 5 & 3) > 0)
                drawCardCursor(g, -60 + PUZZLE_X[slotCursor] + 10, -20 + PUZZLE_Y[slotCursor] + 10, 1);
            else
                drawCardCursor(g, -60 + PUZZLE_X[slotCursor] + 10, -20 + PUZZLE_Y[slotCursor] + 10, 2);
            int bounce = nextBounce();
            Image hand = getImage(87, 24);
            g.drawImage(hand, -60 + PUZZLE_X[slotCursor] + 10 + 5, -20 + PUZZLE_Y[slotCursor] + 10 + bounce, 36);
            ImageDrawer.drawTransformed(hand, -60 + PUZZLE_X[slotCursor] + 10 - 5, -20 + PUZZLE_Y[slotCursor] + 10 + bounce, 40, 2);
            g.drawImage(getImage(87, 25), -60 + PUZZLE_X[slotCursor] + 10 - 26, -20 + PUZZLE_Y[slotCursor] + 5 + bounce, 33);
            g.drawImage(getImage(87, 25), -60 + PUZZLE_X[slotCursor] + 10 + 25, -20 + PUZZLE_Y[slotCursor] + 5 + bounce, 33);
        }
        drawWindow(g, StoryData.getScreenRect()[0], 0, StoryData.getScreenRect()[2], 320, 40, 68, 20);
        for (int i = 0; i < 5; i++)
        {
            // Indices wrap around pieces: with pieceCursor 0 and eight pieces the strip shows
            // pieces 6, 7, 0, 1 and 2 at x 60 to 180.
            int index = (pieceCursor - 2 + i + pieces.length) % pieces.length;
            if (i == 2)
            {
                g.drawImage(getImage(83, 8), 120 + 30 * (i - 2), 280, 3);
                g.drawImage(getImage(83, 4), 120 + 30 * (i - 2), 280, 3);
            } else
            {
                g.drawImage(getImage(83, 7), 120 + 30 * (i - 2), 280, 3);
            }
            Image piece = getImage(87, pieces[index] & 0x1f);
            if ((pieces[index] >> 7 & 1) > 0)
                piece = makeGrayscale(piece);
            // Strip pieces use their stored rotation, not currentPiece's, and placed ones are
            // grayed.
            ImageDrawer.drawTransformed(piece, 120 + 30 * (i - 2), 280, 3, getRotationTransform(pieces[index] >> 5 & 3));
        }

        drawSideArrows(g, 120, 280, 150, 2);
        tick++;
        tick %= 40;
    }

    /**
     * Builds a shuffled hand: each piece gets a random rotation 0 to 3 in bits 5-6 and an id drawn
     * without repeats from PUZZLE_PIECES.
     */
    public final void initPuzzle()
    {
        pieceCursor = 0;
        slotCursor = 0;
        pieces = new byte[PUZZLE_PIECES.length];
        placed = new boolean[PUZZLE_PIECES.length];
        int[] remaining = new int[pieces.length];
        for (int i = 0; i < remaining.length; i++)
            remaining[i] = PUZZLE_PIECES[i];

        for (int i = 0; i < pieces.length; i++)
        {
            pieces[i] = (byte) (GameCanvas.random() % 4 << 5);
            // remaining[0..n-1-i] holds the unused ids, and the chosen entry is replaced by the
            // last live one, so each id is used once. With 8 left and pick 2, for example,
            // remaining[2] takes remaining[7].
            int pick = GameCanvas.random() % (pieces.length - i);
            pieces[i] |= remaining[pick];
            remaining[pick] = remaining[pieces.length - 1 - i];
        }

        // currentPiece is a working copy of the selected piece. The rotation keys change only this
        // copy, not pieces[].
        currentPiece = pieces[pieceCursor];
    }

    /**
     * Ignores keys once the puzzle is solved. Select places the working piece only if it is
     * unplaced, its id matches the slot and its rotation is 0, then moves both cursors to the next
     * unplaced entries. The last placement requests world state 15.
     */
    public final void handlePuzzleKey()
    {
        if (isPuzzleSolved())
            return;
        switch (GameCanvas.lastKey)
        {
        case -6:
        case -5:
        case 53:
            if ((pieces[pieceCursor] >> 7 & 1) <= 0 && (pieces[pieceCursor] & 0x1f) == PUZZLE_PIECES[slotCursor] && (currentPiece >> 5 & 3) <= 0)
            {
                pieces[pieceCursor] |= 0x80;
                placed[slotCursor] = true;
                if (isPuzzleSolved())
                {
                    engine.world.requestState(15);
                    engine.world.changeState();
                    return;
                }
                // nextSlot and nextPiece need at least one unplaced entry, which holds here
                // because the solved case returned above.
                nextSlot();
                nextPiece();
            }
            break;

        case -4:
        case 54:
            nextPiece();
            break;

        case -3:
        case 52:
            previousPiece();
            break;

        case -2:
        case 56:
            nextSlot();
            break;

        case -1:
        case 50:
            previousSlot();
            break;

        case 49:
        case 65280:
        {
            // Keypad 1 (49) or 65280 turns the working copy one step back, and keypad 3 (51) or
            // 65281 one step forward. Mask 0x9f clears bits 5-6 and keeps the id and bit 7.
            // Rotation 0 minus 1 plus 4, mod 4, gives 3.
            int rotation = ((currentPiece >> 5 & 3) - 1 + 4) % 4 << 5;
            currentPiece &= 0x9f;
            currentPiece |= rotation;
            break;
        }

        case 51:
        case 65281:
        {
            int rotation = ((currentPiece >> 5 & 3) + 1) % 4 << 5;
            currentPiece &= 0x9f;
            currentPiece |= rotation;
            break;
        }

        default:
            break;
        }
    }

    /**
     * Maps rotations 0 to 3 to 0, 5, 3 and 6, which in MIDP's Sprite transform numbering are no
     * rotation and 90, 180 and 270 degrees.
     */
    private static int getRotationTransform(int i)
    {
        return (new int[]
            { 0, 5, 3, 6 })[i];
    }

    /**
     * Steps the slot cursor with wrapping and skips placed slots. It needs at least one unplaced
     * slot, or the loop does not end.
     */
    private void nextSlot()
    {
        do
            slotCursor = GameCanvas.nextIndex(slotCursor, PUZZLE_PIECES.length, true);
        while (placed[slotCursor]);
    }

    private void previousSlot()
    {
        do
            slotCursor = GameCanvas.previousIndex(slotCursor, PUZZLE_PIECES.length, true);
        while (placed[slotCursor]);
    }

    /**
     * Same walk for pieces. Reloading currentPiece from pieces drops any rotation applied to the
     * previous working copy.
     */
    private void nextPiece()
    {
        do
        {
            pieceCursor = GameCanvas.nextIndex(pieceCursor, pieces.length, true);
            currentPiece = pieces[pieceCursor];
        } while ((currentPiece >> 7 & 1) > 0);
    }

    private void previousPiece()
    {
        do
        {
            pieceCursor = GameCanvas.previousIndex(pieceCursor, pieces.length, true);
            currentPiece = pieces[pieceCursor];
        } while ((currentPiece >> 7 & 1) > 0);
    }

    private boolean isPuzzleSolved()
    {
        for (int i = 0; i < placed.length; i++)
            if (!placed[i])
                return false;

        return true;
    }

    public static void fillRetryBackground()
    {
        GameCanvas.fillScreen(6350591);
    }

    /**
     * Image 0 of store 83 is anchored to the bottom-right corner (anchor 40), and text 72 is
     * centred over it both across and within its height.
     */
    public final void drawWaitLabel(Graphics g)
    {
        Image image = getImage(83, 0);
        g.drawImage(image, 240, 320, 40);
        ScrollingText.drawOutlinedText(g, StoryData.getText(72), 240 - (image.getWidth() >> 1), 320 - image.getHeight() + ((image.getHeight() - ScrollingText.getLineHeight(true, 0)) >> 1), 17, true, 16777056, 485800);
    }

    public final void drawSpeechBubble(int x, int y, int anchor, int transform)
    {
        Image image = getImage(89, 0);
        ImageDrawer.drawTransformed(image, x, y, anchor, transform);
    }

    /**
     * Draws a translucent 60-pixel band at y 260 with a frame border, plus the wait label when
     * engine.layer is 1 or 2.
     */
    public final void drawBottomPanel(Graphics g, int x, int y, int width, int height)
    {
        drawAlphaFill(x, 260, width, 60, 6221567, 80);
        drawFrameBorder(g, x, 260, width, 60, 20);
        if (engine.layer == 1 || engine.layer == 2)
            drawWaitLabel(g);
    }

    /**
     * Advances the active transition one step per call. After 11 calls (phase 10 down past 0) it
     * ends, and the script resumes if the engine is paused and the world is not busy.
     */
    public final void drawTransition(Graphics g, int x, int y, int width, int height)
    {
        if (!transitionActive)
            return;
        switch (transitionType)
        {
        case 1:
            // With dir above 0 the alpha runs 100, 90, down to 0; otherwise it runs 0, 10, up to
            // 100.
            if (transitionDir > 0)
                drawAlphaFill(x, y, width, height, 0, 10 * transitionPhase);
            else
                drawAlphaFill(x, y, width, height, 0, 10 * (10 - transitionPhase));
            transitionPhase--;
            if (transitionPhase < 0)
            {
                transitionActive = false;
                if (engine.paused && !engine.world.isBusy())
                {
                    engine.resumeScript();
                    return;
                }
            }
            break;

        case 2:
            return;

        case 3:
            // Bands are 2 * phase tall, at most 20, which fills each 20-pixel row.
            if (transitionDir > 0)
                drawBlackBands(g, 0, 0, 240, 320, 20, 2 * transitionPhase);
            else
                drawBlackBands(g, 0, 0, 240, 320, 20, 2 * (10 - transitionPhase));
            transitionPhase--;
            if (transitionPhase < 0)
            {
                transitionActive = false;
                if (engine.paused && !engine.world.isBusy())
                    engine.resumeScript();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Restarts from phase 10 even if a transition is already running.
     */
    public final void startTransition(int type, int dir)
    {
        transitionActive = true;
        transitionType = type;
        transitionDir = dir;
        transitionPhase = 10;
    }

    public final Image getPopupImage(int i)
    {
        // i is GameScreen's zero-based popup index (showPopup stores the one-based id minus 1), so
        // popup 1 is image 0.
        return getImage(88, i);
    }

    public final Image getIcon(int i, int offset)
    {
        // Image 0 of store 89 is the speech bubble; actor frames (1-based) follow from image 1.
        return getImage(89, ICON_OFFSETS[i] + offset);
    }

    /**
     * Reveals the right-hand part of the gauge image in proportion to value / max: width 40, max
     * 10 and value 5 show the 20 pixels right of x. max must not be 0.
     */
    public final void drawGauge(Graphics g, int x, int y, int max, int value)
    {
        Image image = getImage(11, 72);
        int width = image.getWidth();
        int filled = value * width / max;
        int height = image.getHeight();
        ImageDrawer.setClip(g, x + (width >> 1) - filled, y - height, filled, height);
        g.drawImage(image, x, y, 33);
        ImageDrawer.resetClip(g);
    }

    public final void drawShadow(Graphics g, int x, int y)
    {
        g.drawImage(getImage(45, 12), x, y, 3);
    }

    /**
     * Opens popup id without the confirm buttons.
     */
    public final void openPopupById(int id)
    {
        openTextPopup(null, id, false);
    }

    public final void openPopup(int id, boolean flag)
    {
        openTextPopup(null, id, true);
    }

    /**
     * Opens a popup unless one is already open. It builds the message, with popups 28 and 42
     * filling "(?)" markers, lays it out, computes the box height, starts the opening animation,
     * may pause the world and calls engine.goTo(2, true).
     */
    public final void openTextPopup(String s, int id, boolean confirm)
    {
        if (popupOpen)
            return;
        popupOpen = true;
        setPopupState(1);
        popupExtra = null;
        popupConfirm = confirm;
        popupId = id;
        String message;
        switch (id)
        {
        case 28:
        {
            // Popup 28 fills in the level number and the title text 65 + powerLevel.
            String level = String.valueOf(getPlayer().getPowerLevel() + 1);
            String title = StoryData.getText(65 + getPlayer().getPowerLevel());
            message = fillTemplate(StoryData.getText(id), "(?)", new String[]
                { level, title });
            break;
        }

        case 42:
        {
            // Popup 42 names the selected shop item from field 0 of its line, so shopIndex and
            // dialogBox must be current.
            String name = ScrollingText.splitLines(dialogBox.getLine(SHOP_ITEMS[shopIndex] - 1), "|")[0];
            message = fillTemplate(StoryData.getText(id), "(?)", new String[]
                { name });
            break;
        }

        default:
            message = StoryData.getText(id);
            break;
        }
        messageBox.setText(message);
        messageBox.setTextColor(340845);
        // Lines break on the two-character sequence backslash and n, as the Java literal is
        // written, not on a newline character.
        messageBox.layoutText(popupWidth - 10, "\\n");
        // The height is 15 plus the text lines: 3 lines of 16 pixels give 63. Confirm popups add
        // 34 for the buttons, giving 97.
        popupHeight = 20 + messageBox.getLineCount() * ScrollingText.getLineHeight(true, 5) - 5;
        messageBox.setSize(popupWidth - 10, popupHeight);
        if (popupExtra != null)
            popupHeight += ScrollingText.getLineHeight(true, 5) + 10;
        if (popupConfirm)
        {
            popupHeight += 34;
            popupChoice = 0;
        }
        // The opening animation lasts ceil((height - 10) / 10) frames, so a height of 97 gives 9.
        resetPopupTimer();
        // The world is paused only in engine state 6 with world flag 1; drawPopup unpauses it
        // under flag 1 when the popup closes.
        if (GameEngine.state == 6 && engine.world.hasFlag(1))
            engine.world.setPaused(true);
        engine.goTo(2, true);
    }

    /**
     * Appends each piece that splitLines returns, followed by the value of the same index while
     * values last; extra values are dropped.
     */
    private static String fillTemplate(String template, String marker, String[] values)
    {
        String result = "";
        String[] parts = ScrollingText.splitLines(template, marker);
        for (int i = 0; i < parts.length; i++)
        {
            result = result.concat(parts[i]);
            if (values != null && i < values.length)
                result = result.concat(values[i]);
        }

        return result;
    }

    /**
     * Draws the popup and advances its animation. When closing ends, it acts on popupId and
     * returns without drawing.
     */
    public final void drawPopup(Graphics g)
    {
        if (!popupOpen)
            return;
        // The full box sits a third of the way down: a height of 97 gives a top of 74.
        int top = (320 - popupHeight) / 3;
        int height;
        int y;
        switch (popupState)
        {
        case 1:
            // Opening: the height grows by 10 per frame up to popupHeight, centred on the final
            // box, and at 0 the popup becomes shown.
            if ((height = popupHeight - popupTimer * 10) < 0)
                height = 0;
            else
            if (height > popupHeight)
                height = popupHeight;
            y = top + ((popupHeight - height) >> 1);
            popupTimer--;
            if (popupTimer <= 0)
                setPopupState(0);
            break;

        case 2:
            // Closing: the height shrinks by 10 per frame. Then the popup closes, the script
            // resumes and the action for popupId runs.
            if ((height = 10 + popupTimer * 10) > popupHeight)
                height = popupHeight;
            y = top + ((popupHeight - height) >> 1);
            popupTimer--;
            if (popupTimer <= 0)
            {
                if (engine.world.hasFlag(1))
                    engine.world.setPaused(false);
                popupOpen = false;
                engine.resumeScript();
                // Each case reads popupChoice through isConfirmed. Actions that open another popup
                // can do so because popupOpen was cleared just above.
                switch (popupId)
                {
                case 11:
                    if (isConfirmed())
                    {
                        // Region 1 and unknown regions quit straight away. Region 2 stops the music
                        // and hands over to showConfirm.
                        if (gameRegion == 1)
                        {
                            GameCanvas.requestStop();
                            return;
                        }
                        if (gameRegion == 2)
                        {
                            GameEngine.stopSound();
                            engine.showConfirm(true);
                            return;
                        }
                        GameCanvas.requestStop();
                        return;
                    }
                    // Declining leaves the main menu highlighting its last entry.
                    selectMenuItem(getMenuSize() - 1);
                    return;

                case 12:
                case 40:
                    if (isConfirmed())
                    {
                        engine.world.start((byte) 5);
                        return;
                    }
                    break;

                case 14:
                    refreshSlotInfo();
                    return;

                case 15:
                    if (isConfirmed())
                    {
                        // A confirmed overwrite saves the slot and the game, then shows popup 14,
                        // whose closing refreshes the slot lines.
                        GameScreen.selectSlot(slotIndex);
                        engine.world.saveProgress(slotIndex);
                        engine.saveGame();
                        openTextPopup(null, 14, false);
                        return;
                    }
                    break;

                case 16:
                case 34:
                case 35:
                case 37:
                case 47:
                    // These popups only end the current world event.
                    engine.world.endEvent();
                    return;

                case 19:
                    keyBlink = true;
                    keyBlinkTimer = 20;
                    return;

                case 26:
                    if (isConfirmed())
                    {
                        getPlayer().setState(41);
                        return;
                    }
                    break;

                case 29:
                    if (isConfirmed())
                    {
                        engine.world.requestState(12);
                        engine.world.changeState();
                        return;
                    }
                    break;

                case 30:
                    engine.world.endEvent();
                    getPlayer().addItem(13, 1);
                    engine.saveGame();
                    engine.world.showHint(4);
                    return;

                case 31:
                case 32:
                case 33:
                    // Popups 31 to 33 grant items 14 to 16, continuing from popup 30, which grants
                    // item 13. The unlock is marked done, or the pickup would grant the item again.
                    engine.world.endEvent();
                    getPlayer().addItem(13 + (popupId - 30), 1);
                    return;

                case 36:
                    engine.world.endEvent();
                    engine.saveGame();
                    // Popup 36 chains to confirm popup 29, whose confirmation requests world state
                    // 12.
                    openTextPopup(null, 29, true);
                    return;

                case 38:
                    // The event ends only once max health reaches 10; otherwise the popup closes
                    // without ending it.
                    if (getPlayer().getMaxHealth() >= 10)
                    {
                        engine.world.endEvent();
                        return;
                    }
                    break;

                case 39:
                    if (isConfirmed())
                    {
                        // A slotMenuFromGame of 0 makes the back key in the slot menu return to state
                        // 2 instead of world mode 7.
                        slotMenuFromGame = 0;
                        engine.world.requestState(13);
                        engine.world.changeState();
                        return;
                    }
                    engine.world.start((byte) 5);
                    return;

                case 42:
                    if (isConfirmed())
                    {
                        int price = Integer.parseInt(itemCosts[shopIndex]);
                        getPlayer().addItem(17, -price);
                        getPlayer().addItem(SHOP_ITEMS[shopIndex], 1);
                        engine.saveGame();
                        // Coins and the new item are saved before the follow-up popup 16 + item id
                        // is shown.
                        openTextPopup(null, 17 + SHOP_ITEMS[shopIndex] - 1, false);
                        return;
                    }
                    break;

                case 43:
                    engine.saveGame();
                    openTextPopup(null, 44, false);
                    return;

                case 44:
                    engine.world.endEvent();
                    return;

                case 45:
                    // Grants item 5 and saves, then opens popup 46, whose shown state turns on the
                    // skill highlight.
                    getPlayer().addItem(5, 1);
                    engine.saveGame();
                    openTextPopup(null, 46, false);
                    return;

                case 46:
                    engine.world.endEvent();
                    break;

                default:
                    break;
                }
                return;
            }
            break;

        default:
            // While shown, confirm popups cycle popupTimer over 0 to 6 for the prompt; other
            // popups count up to 15 and then loop over 15 to 21 for a blinking prompt.
            height = popupHeight;
            y = top;
            popupTimer++;
            if (popupConfirm)
            {
                popupTimer %= 7;
                break;
            }
            if (popupTimer > 14)
                popupTimer = (popupTimer - 15) % 7 + 15;
            break;
        }
        // Box background and border at the current height. The message is clipped 10 pixels
        // inside, so it is revealed as the box grows.
        drawAlphaFill(StoryData.getScreenRect()[0] + 20, y, popupWidth, height, 6221567, 80);
        drawFrameBorder(g, StoryData.getScreenRect()[0] + 20, y, popupWidth, height, 20);
        ImageDrawer.setClip(g, StoryData.getScreenRect()[0] + 20, y + 10, popupWidth, height - 20);
        messageBox.paint(120, top + 10, 17, true, 5, true, false, 0, null);
        if (!popupConfirm)
        {
            ImageDrawer.resetClip(g);
            // Text 2 blinks on 4 of every 7 frames once the timer has reached 15.
            if (popupState == 0 && popupTimer >= 15)
            {
                if ((popupTimer - 15) % 7 < 4)
                    ImageDrawer.drawShadowText(g, StoryData.getText(2), 120, 260, 33, 16594178, 16777215);
            }
            return;
        }
        Image button = getImage(94, 1);
        // The two buttons sit mirrored about x 120 near the box's bottom; images 2 and 3 of store
        // 94 go on the left and right button.
        int buttonX = StoryData.getScreenRect()[0] + 20 + 10 + (button.getWidth() >> 1);
        int buttonY = top + popupHeight - 10 - (button.getHeight() >> 1);
        g.drawImage(button, buttonX, buttonY, 3);
        g.drawImage(button, 240 - buttonX, buttonY, 3);
        g.drawImage(getImage(94, 2), buttonX, buttonY, 3);
        g.drawImage(getImage(94, 3), 240 - buttonX, buttonY, 3);
        ImageDrawer.resetClip(g);
        if (popupState != 0)
            return;
        // Text 6 shows while the cycle is below 4, on 4 of every 7 frames.
        if (popupTimer < 4)
            ImageDrawer.drawShadowText(g, StoryData.getText(6), 120, 260, 33, 16594178, 16777215);
    }

    /**
     * Keys count only while the popup is shown, and plain popups also wait until popupTimer
     * reaches 15, about 15 frames.
     */
    public final void handlePopupKey()
    {
        if (!popupOpen)
            return;
        if (popupState != 0)
            return;
        if (!popupConfirm && popupTimer < 15)
            return;
        switch (GameCanvas.lastKey)
        {
        case -7:
        case 65281:
            // -7 and 65281 decline: popupChoice 1 makes isConfirmed false.
            popupChoice = 1;
            resetPopupTimer();
            setPopupState(2);
            clearKeyState();
            break;

        case -6:
        case 65280:
            // -6 and 65280 close the popup and keep popupChoice, which openTextPopup set to 0 for
            // confirm popups.
            resetPopupTimer();
            setPopupState(2);
            clearKeyState();
            break;

        case -5:
        case 53:
            // The select keys close only plain popups; confirm popups need -6, -7, 65280 or 65281.
            if (!popupConfirm)
            {
                resetPopupTimer();
                setPopupState(2);
                clearKeyState();
            }
            break;

        default:
            break;
        }
    }

    private boolean isConfirmed()
    {
        return popupChoice == 0;
    }

    private void resetPopupTimer()
    {
        // Computes ceil((popupHeight - 10) / 10): 97 gives 87 / 10 = 8, plus 1 for the remainder,
        // so 9.
        popupTimer = (popupHeight - 10) / 10 + ((popupHeight - 10) % 10 > 0 ? 1 : 0);
    }

    /**
     * Resets the key fields to the idle value 268435455, which drawTitle treats as no key, and
     * drops the held keys, so a handled press is not seen again on later frames.
     */
    public static void clearKeyState()
    {
        GameCanvas.pressedKey = 268435455;
        GameCanvas.lastKey = 268435455;
        GameCanvas.heldKeys = 0;
    }

    /**
     * Advances bounceFrame mod 10 and returns its bob offset; drawSplash shares bounceFrame.
     */
    public final int nextBounce()
    {
        bounceFrame++;
        bounceFrame %= 10;
        return getBounceOffset(bounceFrame);
    }

    public static int getBounceOffset(int frame)
    {
        // Frames 0 to 9 give -1, -2, -2, -1, 0, 1, 2, 2, 1, 0, a smooth bob of two pixels each
        // way.
        int offset = 0;
        switch (frame)
        {
        case 0:
        case 3:
            offset = -1;
            break;

        case 1:
        case 2:
            offset = -2;
            break;

        case 5:
        case 8:
            offset = 1;
            break;

        case 6:
        case 7:
            offset = 2;
            break;

        default:
            break;
        }
        return offset;
    }

    /**
     * Draws a framed window at (x, y, width, height) with a decorated top band topHeight tall and
     * a bottom band bottomHeight tall. The middle is left to the caller, and a frame border goes
     * round the whole.
     */
    private void drawWindow(Graphics g, int x, int y, int width, int height, int topHeight, int bottomHeight, int anchor)
    {
        // Top half of the window
        int topInner = topHeight - 4;
        int innerWidth = width - 8;
        int innerY = y + 4;
        int innerX = x + 4;
        // Rows and columns of 20-pixel tiles round up, minus 2 for the caps. Width 240 gives an
        // inner width of 232, which rounds up to 12 columns, so 10 are filled; topHeight 40 gives
        // an inner height of 36 and 2 rows, so none are filled.
        int rows = topInner / 20 + (topInner % 20 > 0 ? 1 : 0) - 2;
        int cols = innerWidth / 20 + (innerWidth % 20 > 0 ? 1 : 0) - 2;
        if (rows < 0)
            rows = 0;
        if (cols < 0)
            cols = 0;
        // The fill is centred in the inner area: 232 - 200 leaves 16 pixels on each side.
        int fillX = innerX + ((innerWidth - cols * 20) >> 1);
        int fillY = innerY + ((topInner - rows * 20) >> 1);
        g.setColor(6221567);
        g.fillRect(fillX, fillY, cols * 20, rows * 20);
        Image edge = getImage(81, 1);
        for (int i = 0; i < cols; i++)
            g.drawImage(edge, fillX + i * 20, innerY, 20);

        Image side = getImage(81, 2);
        for (int i = 0; i < rows; i++)
        {
            ImageDrawer.drawTransformed(side, innerX, fillY + i * 20, 20, 2);
            g.drawImage(side, innerX + innerWidth, fillY + i * 20, 24);
        }

        Image trim = getImage(81, 7);
        // The trim skips two tiles at each end, where three corner pieces per side are drawn.
        for (int i = 0; i < cols - 4; i++)
            g.drawImage(trim, fillX + 20 * (i + 2), innerY + topInner, 36);

        for (int i = 0; i < 3; i++)
        {
            Image corner = getImage(81, 6 - i);
            g.drawImage(corner, innerX + 20 * (2 - i), innerY + topInner, 36);
            ImageDrawer.drawTransformed(corner, innerX + innerWidth - 20 * (2 - i), innerY + topInner, 40, 2);
        }

        Image cap = getImage(81, 0);
        ImageDrawer.drawTransformed(cap, innerX, innerY, 20, 2);
        g.drawImage(cap, innerX + innerWidth, innerY, 24);
        g.drawImage(getImage(81, 11), innerX + (innerWidth >> 1), innerY, 17);
        // Bottom half of the window
        int bottomInner = bottomHeight - 4;
        int bottomWidth = width - 8;
        int bottomEdge = y + height - 4;
        int bottomX = x + 4;
        int bottomTop = bottomEdge - bottomInner;
        int bottomRows = bottomInner / 20 + (bottomInner % 20 > 0 ? 1 : 0) - 2;
        int bottomCols = bottomWidth / 20 + (bottomWidth % 20 > 0 ? 1 : 0) - 2;
        if (bottomRows < 0)
            bottomRows = 0;
        if (bottomCols < 0)
            bottomCols = 0;
        int bottomFillX = bottomX + ((bottomWidth - bottomCols * 20) >> 1);
        int bottomFillY = bottomTop + ((bottomInner - bottomRows * 20) >> 1);
        g.setColor(6221567);
        g.fillRect(bottomFillX, bottomFillY, bottomCols * 20, bottomRows * 20);
        Image bottomEdgeImage = getImage(81, 1);
        for (int i = 0; i < bottomCols; i++)
            ImageDrawer.drawTransformed(bottomEdgeImage, bottomFillX + i * 20, bottomTop + bottomInner, 36, 1);

        Image bottomSide = getImage(81, 2);
        for (int i = 0; i < bottomRows; i++)
        {
            ImageDrawer.drawTransformed(bottomSide, bottomX, bottomFillY + i * 20, 20, 2);
            g.drawImage(bottomSide, bottomX + bottomWidth, bottomFillY + i * 20, 24);
        }

        // Fills a 20-pixel strip at the top of the bottom band, one tile in from each side, behind
        // the trim drawn over it next.
        g.fillRect(bottomFillX + 20, bottomTop, (bottomCols - 2) * 20, 20);
        Image bottomTrim = getImage(81, 3);
        for (int i = 0; i < bottomCols - 4; i++)
            g.drawImage(bottomTrim, bottomFillX + 20 * (i + 2), bottomTop - 20 + 4, 20);

        Image joint = getImage(81, 8);
        g.drawImage(joint, bottomX + 40, bottomTop - 20 + 4, 20);
        ImageDrawer.drawTransformed(joint, bottomX + bottomWidth - 40, bottomTop - 20 + 4, 24, 2);
        for (int i = 0; i < 2; i++)
        {
            Image corner = getImage(81, 5 - i);
            ImageDrawer.drawTransformed(corner, bottomX + 20 * (1 - i), bottomTop, 20, 1);
            ImageDrawer.drawTransformed(corner, bottomX + bottomWidth - 20 * (1 - i), bottomTop, 24, 3);
        }

        Image bottomCap = getImage(81, 0);
        ImageDrawer.drawTransformed(bottomCap, bottomX, bottomTop + bottomInner, 36, 3);
        ImageDrawer.drawTransformed(bottomCap, bottomX + bottomWidth, bottomTop + bottomInner, 40, 1);
        Image crest = getImage(81, 11);
        ImageDrawer.drawTransformed(crest, bottomX + (bottomWidth >> 1), bottomTop + bottomInner, 33, 1);
        drawFrameBorder(g, x, y, width, height, 20);
    }

    /**
     * Places 30-pixel edge tiles 6 pixels outside the box. Columns and rows cover the size beyond
     * the 68 pixels the corners take, rounded up and centred, so width 200 gives 132 / 30, rounded
     * up to 5 columns.
     */
    private void drawFrameBorder(Graphics g, int x, int y, int width, int height, int anchor)
    {
        int rows = (height - 68) / 30 + ((height - 68) % 30 > 0 ? 1 : 0);
        int cols = (width - 68) / 30 + ((width - 68) % 30 > 0 ? 1 : 0);
        if (rows < 0)
            rows = 0;
        if (cols < 0)
            cols = 0;
        int startX = x + ((width - cols * 30) >> 1);
        int startY = y + ((height - rows * 30) >> 1);
        Image edge = getImage(81, 10);
        for (int i = 0; i < cols; i++)
        {
            ImageDrawer.drawTransformed(edge, startX + i * 30, y - 6, 20, 6);
            ImageDrawer.drawTransformed(edge, startX + i * 30, y + height + 6, 36, 5);
        }

        if (rows > 0)
        {
            for (int i = 0; i < rows; i++)
            {
                ImageDrawer.drawTransformed(edge, x - 6, startY + i * 30, 20, 2);
                g.drawImage(edge, x + width + 6, startY + i * 30, 24);
            }

            Image corner = getImage(81, 9);
            ImageDrawer.drawTransformed(corner, x - 6, y - 6, 20, 2);
            g.drawImage(corner, x + width + 6, y - 6, 24);
            ImageDrawer.drawTransformed(corner, x - 6, y + height + 6, 36, 3);
            ImageDrawer.drawTransformed(corner, x + width + 6, y + height + 6, 40, 1);
            return;
        }
        // Too short for side edges: draw only the matching halves of the corners
        Image corner = getImage(81, 9);
        // Each corner is cut to half the box height, rounded up, plus 6, so the top and bottom
        // corners meet: height 40 gives 26 pixels each.
        drawClippedOnScreen(corner, x - 6, y - 6, 0, 0, corner.getWidth(), (height >> 1) + (height % 2 > 0 ? 1 : 0) + 6, 20, 2);
        drawClippedOnScreen(corner, x + width + 6, y - 6, 0, 0, corner.getWidth(), (height >> 1) + (height % 2 > 0 ? 1 : 0) + 6, 24, 0);
        drawClippedOnScreen(corner, x - 6, y + height + 6, 0, corner.getHeight() - ((height >> 1) + (height % 2 > 0 ? 1 : 0) + 6), corner.getWidth(), (height >> 1) + (height % 2 > 0 ? 1 : 0) + 6, 36, 3);
        drawClippedOnScreen(corner, x + width + 6, y + height + 6, 0, corner.getHeight() - ((height >> 1) + (height % 2 > 0 ? 1 : 0) + 6), corner.getWidth(), (height >> 1) + (height % 2 > 0 ? 1 : 0) + 6, 40, 1);
    }

    /**
     * Like drawFrameBorder without the top edge: the side tiles start at y and cover the height
     * beyond 34 pixels, rounded up.
     */
    private void drawBottomBorder(Graphics g, int x, int y, int width, int height, int anchor)
    {
        int rows = (height - 34) / 30 + ((height - 34) % 30 > 0 ? 1 : 0);
        int cols = (width - 68) / 30 + ((width - 68) % 30 > 0 ? 1 : 0);
        if (rows < 0)
            rows = 0;
        if (cols < 0)
            cols = 0;
        int startX = x + ((width - cols * 30) >> 1);
        Image edge = getImage(81, 10);
        for (int i = 0; i < cols; i++)
            ImageDrawer.drawTransformed(edge, startX + i * 30, y + height + 6, 36, 5);

        for (int i = 0; i < rows; i++)
        {
            ImageDrawer.drawTransformed(edge, x - 6, y + i * 30, 20, 2);
            g.drawImage(edge, x + width + 6, y + i * 30, 24);
        }

        Image corner = getImage(81, 9);
        ImageDrawer.drawTransformed(corner, x - 6, y + height + 6, 36, 3);
        ImageDrawer.drawTransformed(corner, x + width + 6, y + height + 6, 40, 1);
    }

    /**
     * Horizontal placement is fixed: sides at x 31 and 209 and seven edge tiles from x 50. Height
     * 181 rounds up to 10 rows, minus 2 gives 8, with the fill starting 10 pixels below y.
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height, int anchor)
    {
        int rows;
        if ((rows = height / 20 + (height % 20 > 0 ? 1 : 0) - 2) < 0)
            rows = 0;
        int fillY = y + ((height - rows * 20) >> 1);
        g.setColor(801115);
        g.fillRect(50, fillY, 140, rows * 20);
        Image edge = getImage(83, 14);
        for (int i = 0; i < 7; i++)
        {
            ImageDrawer.drawTransformed(edge, 50 + i * 20, y, 20, 6);
            ImageDrawer.drawTransformed(edge, 50 + i * 20, y + height, 36, 5);
        }

        for (int i = 0; i < rows; i++)
        {
            ImageDrawer.drawTransformed(edge, 31, fillY + 20 * i, 20, 2);
            g.drawImage(edge, 209, fillY + i * 20, 24);
        }

        Image corner = getImage(83, 15);
        ImageDrawer.drawTransformed(corner, 31, y, 20, 3);
        ImageDrawer.drawTransformed(corner, 209, y, 24, 1);
        ImageDrawer.drawTransformed(corner, 31, y + height, 36, 2);
        g.drawImage(corner, 209, y + height, 40);
    }

    /**
     * anchor & 0xd keeps the horizontal bits: LEFT moves the pair's centre to 120 + gap / 2, RIGHT
     * to 120 - gap / 2, and HCENTER keeps x. anchor & 0x32 keeps TOP, BOTTOM and VCENTER: TOP
     * moves y down half an arrow and BOTTOM moves it up.
     */
    private void drawSideArrows(Graphics g, int x, int y, int gap, int anchor)
    {
        Image arrow = getImage(83, 10);
        switch (anchor & 0xd)
        {
        case 4:
            x = 120 + (gap >> 1);
            break;

        case 8:
            x = 120 - (gap >> 1);
            break;

        default:
            break;
        }
        switch (anchor & 0x32)
        {
        case 16:
            y += arrow.getHeight() >> 1;
            break;

        case 32:
            y -= arrow.getHeight() >> 1;
            break;

        default:
            break;
        }
        // The arrows step one pixel outward every fourth frame, and the extra images sit 9 pixels
        // further out.
        int offset = shakeIdx == 3 ? 1 : 0;
        g.drawImage(arrow, x - (gap >> 1) - offset, y, 10);
        ImageDrawer.drawTransformed(arrow, x + (gap >> 1) + offset, y, 6, 2);
        g.drawImage(getImage(83, 12), x - (gap >> 1) - offset - 9, y, 10);
        g.drawImage(getImage(83, 13), x + (gap >> 1) + offset + 9, y, 6);
        shakeIdx++;
        shakeIdx %= 4;
    }

    /**
     * The up arrow's bottom sits at y and the down arrow's top at about y + height, each one pixel
     * further out every fourth frame.
     */
    private void drawScrollArrows(int x, int y, int height, int anchor, boolean up, boolean down)
    {
        Image arrow = getImage(83, 11);
        int center = y + (height >> 1);
        int offset = bobIdx == 3 ? 1 : 0;
        if (up)
            ImageDrawer.drawTransformed(arrow, x, center - (height >> 1) - offset, 33, 1);
        if (down)
            ImageDrawer.drawTransformed(arrow, x, center + (height >> 1) + offset, 17, 0);
        bobIdx++;
        bobIdx %= 4;
    }

    // Scrolls the card description horizontally when it is wider than the box
    private void drawNameplate(Graphics g, int x, int y, int width, int color)
    {
        // Text wider than 142 pixels waits 11 frames, then moves 5 pixels left per frame and
        // re-enters from x 142 once fully gone. It snaps back to 0 with a fresh pause when it
        // comes within 5 pixels of the start: from 142 it reaches 2 and snaps.
        int textWidth = ScrollingText.stringWidth(marqueeLines[0], true);
        g.setColor(color);
        ImageDrawer.setClip(g, x, y, 142, ScrollingText.getLineHeight(true, 5));
        ScrollingText.drawText(marqueeLines[0], x + marqueeOffset, y, 20, true);
        ImageDrawer.resetClip(g);
        if (textWidth > 142)
        {
            if (marqueeDelay > 10)
            {
                if (marqueeOffset >= 0 && marqueeOffset - 5 <= 0 && marqueeDelay > 11)
                {
                    marqueeOffset = 0;
                    marqueeDelay = 0;
                    return;
                }
                marqueeOffset -= 5;
                if (marqueeOffset < 0 - textWidth)
                    marqueeOffset = 142;
            }
            marqueeDelay++;
        }
    }

    /**
     * Resets the scroll and drops the old lines; setDetailText then installs new ones.
     */
    private void clearMarquee()
    {
        marqueeOffset = 0;
        marqueeDelay = 0;
        if (marqueeLines == null)
            return;
        for (int i = 0; i < marqueeLines.length; i++)
            marqueeLines[i] = null;

        marqueeLines = null;
    }

    /**
     * cursorFrame 3 shows image style + 1 and the other frames style + 4, so style 0 uses images 1
     * and 4, style 1 images 2 and 5, and style 2 images 3 and 6.
     */
    private void drawCardCursor(Graphics g, int x, int y, int style)
    {
        Image image;
        if (cursorFrame == 3)
            image = getImage(83, style + 1);
        else
            image = getImage(83, style + 4);
        g.drawImage(image, x, y, 3);
        cursorFrame++;
        cursorFrame %= 4;
    }

    /**
     * Button image 0 is mirrored for the left key. The label, one of five strips in image 18, is
     * centred on the button.
     */
    private void drawSoftKey(Graphics g, int label, boolean left)
    {
        Image button = getImage(83, 0);
        if (left)
            ImageDrawer.drawTransformed(button, 5, 315, 36, 2);
        else
            g.drawImage(button, 235, 315, 40);
        int width = button.getWidth();
        int height = button.getHeight();
        Image labels = getImage(83, 18);
        int labelWidth = labels.getWidth();
        int labelHeight = labels.getHeight() / 5;
        if (left)
        {
            drawClipped(g, labels, 5 + (width >> 1), 315 - (height >> 1), 0, labelHeight * label, labelWidth, labelHeight, 3);
            return;
        }
        drawClipped(g, labels, 235 - (width >> 1), 315 - (height >> 1), 0, labelHeight * label, labelWidth, labelHeight, 3);
    }

    /**
     * Draws sixteen bands, one per 20-pixel row of the 320-pixel screen, each centred in its row:
     * size 6 covers y 7 to 12 in row 0.
     */
    private static void drawBlackBands(Graphics g, int x, int y, int width, int height, int rowHeight, int size)
    {
        g.setColor(0);
        for (int i = 0; i < 16; i++)
            g.fillRect(0, 0 + ((20 - size) >> 1) + i * 20, 240, size);

    }

    private void drawFade(Graphics g, int color, int alpha)
    {
        drawAlphaFill(0, 0, 240, 320, 0, alpha);
    }

    /**
     * Alpha outside 1 to 255 draws nothing, so alpha 0 skips the fill.
     */
    public static void drawAlphaFill(int x, int y, int width, int height, int color, int alpha)
    {
        if (alpha >= 1 && alpha <= 255)
            ImageDrawer.fillAlpha(x, y, width, height, color, alpha);
    }

    /**
     * Draws value with a digit strip holding columns equal cells, where digit d is cell d. Anchor
     * LEFT moves x to the right edge and HCENTER to the middle; BOTTOM and VCENTER adjust y. Value
     * 25 with 8-pixel digits and LEFT adds 16 to x, then puts 5 at x + 8 and 2 at x.
     */
    public static void drawNumber(Graphics g, Image image, int columns, int value, int x, int y, int anchor)
    {
        int height = image.getHeight();
        int digitWidth = image.getWidth() / columns;
        String s = String.valueOf(value);
        int length = s.length();
        int totalWidth = digitWidth * length;
        if ((anchor & 4) > 0)
            x += totalWidth;
        else
        if ((anchor & 1) > 0)
            x += totalWidth >> 1;
        if ((anchor & 0x20) > 0)
            y -= height;
        else
        if ((anchor & 2) > 0)
            y -= height >> 1;
        // Digits are drawn right to left
        for (int i = 0; i < length; i++)
        {
            drawClipped(g, image, x - digitWidth - digitWidth * i, y, digitWidth * (value % 10), 0, digitWidth, height, 20);
            value /= 10;
        }

    }

    public static ImageResource getStore(int group)
    {
        return ResourceLoader.getStore(group);
    }

    /**
     * Loads images at alpha 100; the result is null when the store is not loaded.
     */
    private Image getImage(int group, int index)
    {
        return loadImage(group, index, (byte) -1, 100);
    }

    /**
     * Returns null when store group is not loaded; drawClipped and makeGrayscale both accept null.
     */
    private static Image loadImage(int group, int index, byte flags, int alpha)
    {
        if (ResourceLoader.getStore(group) != null)
            return ResourceLoader.getStore(group).getImage(index, (byte) -1, alpha);
        return null;
    }

    /**
     * Returns a grayscale copy with alpha kept. gray = (77r + 151g + 28b + 128) >> 8; the weights
     * sum to 256, so white stays 255, and the 128 rounds. A pixel exactly 16777215, white with
     * alpha byte 0, becomes 65535 instead.
     */
    private static Image makeGrayscale(Image image)
    {
        if (image == null)
            return null;
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++)
        {
            if (rgb[i] == 16777215)
            {
                rgb[i] = 65535;
            } else
            {
                int alpha = rgb[i] >>> 24;
                int gray = (rgb[i] >> 16 & 0xff) * 77 + (rgb[i] >> 8 & 0xff) * 151 + (rgb[i] & 0xff) * 28 + 128 >> 8;
                rgb[i] = alpha << 24 | gray << 16 | gray << 8 | gray;
            }
        }

        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Null images are skipped, so a missing store draws nothing.
     */
    public static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor)
    {
        if (image == null)
            return;
        drawRegion(g, image, x, y, srcX, srcY, width, height, anchor, 0);
    }

    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor)
    {
        drawClipped(g, image, x, y, srcX, srcY, width, height, anchor);
    }

    /**
     * Draws on the shared GameCanvas graphics with a transform; drawFrameBorder uses it for the
     * corner halves.
     */
    private static void drawClippedOnScreen(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform)
    {
        drawRegion(GameCanvas.graphics, image, x, y, 0, srcY, width, height, anchor, transform);
    }

    /**
     * Shrinks the clip to the target rectangle, draws the whole image offset by (srcX, srcY) so
     * only the source region shows, then restores the saved clip. clipRect intersects, so an outer
     * setClip still limits the draw.
     */
    private static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform)
    {
        int[] clip =
            { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
        // Rotations by 90 or 270 degrees swap width and height
        if (transform == 5 || transform == 6 || transform == 7 || transform == 4)
        {
            int swap = width;
            width = height;
            height = swap;
        }
        // The anchor bits turn (x, y) into the top-left corner: RIGHT subtracts the width and
        // HCENTER half of it; BOTTOM and VCENTER do the same for the height.
        if ((anchor & 8) > 0)
            x -= width;
        else
        if ((anchor & 1) > 0)
            x -= width >> 1;
        if ((anchor & 0x20) > 0)
            y -= height;
        else
        if ((anchor & 2) > 0)
            y -= height >> 1;
        g.clipRect(x, y, width, height);
        ImageDrawer.drawTransformed(image, x - srcX, y - srcY, 20, transform);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private Player getPlayer()
    {
        return engine.world.getPlayer();
    }

    public final boolean isMenuShown()
    {
        return menuShown;
    }

    public final int getSelectedItem()
    {
        return itemIndex;
    }

    /**
     * Always restarts at phase 0; used both to begin a flip (false) and to return to preview
     * (true).
     */
    private void setCardPreview(boolean preview)
    {
        cardPreviewMode = preview;
        cardTransPhase = 0;
    }

    public final boolean isTransitionActive()
    {
        return transitionActive;
    }

    public final boolean isPopupOpen()
    {
        return popupOpen;
    }

    public final void setSlotMenuFromGame(int fromGame)
    {
        slotMenuFromGame = fromGame;
    }

    /**
     * Entering the shown state turns on statusHighlight for popup 35 or skillHighlight for popup
     * 46, and starting to close turns it off; state 1 leaves both unchanged.
     */
    private void setPopupState(int state)
    {
        popupState = state;
        if (popupState == 2)
        {
            if (popupId == 35)
            {
                statusHighlight = false;
                return;
            }
            if (popupId == 46)
                skillHighlight = false;
        } else
        if (popupState == 0)
        {
            if (popupId == 35)
            {
                statusHighlight = true;
                return;
            }
            if (popupId == 46)
                skillHighlight = true;
        }
    }
}

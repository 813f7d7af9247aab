/*
 * Runs a game's play screen as a numeric state machine. requestState queues a state and
 * changeState commits it: it first does exit work for the state being left, mostly releasing
 * resource stores, and then entry work for the new one. updateLogic turns keys into player
 * actions, updateWorld steps collisions, enemy and boss behaviour, bullets and tile physics, and
 * render draws; all three switch on the same state field. State 3 builds a level over several
 * frames through updateLoading and setupStage before it moves to its target state. Dialog
 * portraits, tips, popups, the hit-bar HUD and save records share the player, sprites and camera
 * fields.
 */
package app.stage;

import app.actor.BulletFactory;
import app.actor.Boss;
import app.actor.Summon;
import app.actor.Pickup;
import app.actor.Mob;
import app.actor.Player;
import app.actor.Drop;
import app.actor.Actor;
import app.data.ResourceLoader;
import app.data.StoryData;
import app.game.GameCanvas;
import app.map.SpriteDrawer;
import app.map.Viewport;
import app.screen.MenuScreen;
import app.sprite.MoveState;
import app.sprite.MoveStateLoader;
import app.sprite.SpriteHolder;
import app.sprite.EntityLoader;
import app.draw.ImageDrawer;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns one level session: the player, an array of map objects built from the camera's object
 * table, at most one summon, dialog portraits and a transition animation. It also holds 21 unlock
 * flags and three save-slot markers that are persisted through GameCanvas records.
 */
public final class GameScreen
{
    /**
     * Current screen state, read by every per-frame method. In state 1 keys move the player and
     * the world simulates; state 3 loads a stage; the other values used here choose which menu,
     * banner or scene routine runs.
     */
    private int state;
    /**
     * State that was current before the last committed change, or -1 before the first one. The
     * exit switch in changeState reads it, and entering state 3 uses it to decide whether stage
     * stores are dropped.
     */
    private int previousState = -1;
    /**
     * Queued state, where -1 means nothing is queued. changeState returns at once when it is
     * negative, so calling changeState without a prior requestState does nothing.
     */
    private int pendingState = -1;
    private GameEngine host;
    /**
     * Chooses what updateLoading does during and after the load; start sets it. Modes 2 and 4
     * rebuild the map and let render draw the background under the loading bar once frameCounter
     * passes 5.
     */
    private byte loadMode;
    /**
     * True while a popup picture is shown. drawActors clips portraits to the popup area, and the
     * tip text is placed below the popup image, while this is set.
     */
    private boolean popupVisible;
    /**
     * Zero-based popup image index; showPopup stores its one-based argument minus one, and index
     * 14 has no image of its own.
     */
    private int popupIndex;
    /**
     * Offset of the popup picture from the popup window's anchor point at x 120, y 50, set by
     * setPopupOffset.
     */
    private int popupX;
    private int popupY;
    /**
     * Size of the popup window. popupHeight is also the clip height for portraits and transitions
     * in state 5, so growing it reveals more of them.
     */
    private int popupWidth;
    private int popupHeight;
    /**
     * While popupGrowCount is positive, updateWorld in state 5 adds popupGrowStep to popupHeight
     * once per frame and counts down. For example, step 10 and count 6 grow the window by 60
     * pixels over six frames.
     */
    private int popupGrowStep;
    private int popupGrowCount;
    /**
     * Screen-shake flag and its tick counter; updateShake reads both every time the world or state
     * 8 is drawn.
     */
    private boolean shaking;
    private int shakeTick;
    /**
     * Current shake amplitudes in pixels. Both drop by one every 10 ticks, and the shake stops as
     * soon as either one reaches zero.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Map view holding tiles, scroll position, view rectangle, map size and the ground offset. It
     * is created on the first stage load or prepareMap and then reused with new bounds.
     */
    private Viewport camera;
    /**
     * Image tiled along the bottom of the background, chosen by world in setupStage phase 3.
     * Entering state 3 from play or state 10 sets it to null, which stops drawBackground from
     * tiling it.
     */
    private Image groundTile;
    private StoryData levelLoader;
    /**
     * Zero-based level number. worldOf and levelOf map it to a world and a stage within that
     * world, and takeExit increases it when a level is left.
     */
    private int levelIndex = 0;
    /**
     * Copy of levelIndex taken on entering state 9. drawBackground picks its fill colour and
     * ground placement from this copy, and getStage returns it.
     */
    private int savedLevel;
    /**
     * Number of levels from StoryData; it bounds the level list drawn and scrolled in state 2.
     */
    private int levelCount;
    /**
     * Negative exit code stored by takeExit. runPendingAction later maps it to a host script jump
     * or to a level restart.
     */
    private int pendingAction;
    /**
     * Map to load and the spawn slot to enter it at. takeExit decodes them from a positive exit
     * code; resetStage takes row and column from StoryData and sets the slot to -1, and only then
     * does setupStage apply the level's ground offset.
     */
    private int mapRow;
    private int mapCol;
    private int mapSlot;
    /**
     * The controlled actor. It persists across stage loads so that items, health and switches
     * carry over; newGame replaces it.
     */
    private Player player;
    /**
     * Map objects in the same order as the camera's object table, so an object's index is stable
     * for markHit, switchIndex and riding. Each entry is a Mob, a Boss, or otherwise treated as a
     * Pickup; entries can be null, for example a switch already used.
     */
    private Actor[] sprites;
    private SpriteDrawer spriteGrid;
    /**
     * At most one summon exists at a time: spawnSummon returns while this is non-null, and
     * dismissSummon clears it.
     */
    private Summon summon;
    /**
     * Dialog portraits indexed by their own id, with 18 slots created by initActors.
     */
    private MoveState[] actors;
    /**
     * Animation played over a scene. While it is non-null isBusy reports true; once it finishes,
     * the drawing state resumes the host script and clears it.
     */
    private SpriteHolder transition;
    /**
     * Set only by playFlashTransition for kind 12 variant 10; it makes state 8 fade to white after
     * the transition's fourteenth frame.
     */
    private boolean fadeToWhite;
    /**
     * Portrait ids in the order they were added, so drawActors draws them in that order; its
     * length is the capacity given to initActors.
     */
    private int[] actorIds;
    private int actorCount;
    /**
     * Portrait that the speech bubble is attached to in dialog mode 0. advance sets it, and
     * loadScript resets it to -1.
     */
    private int activeIndex;
    /**
     * Bubble frame read from characters 4 to 5 of the current script line. When the next line
     * starts, it is given back to advance for the speaker of the line just finished.
     */
    private int activeFrame;
    /**
     * Frames spent loading. setupStage receives it as its phase number, and loading ends once it
     * passes 50.
     */
    private int frameCounter;
    /**
     * Frames to wait after a boss dies before its exit is taken; set to 70, or 30 for boss type 4,
     * when the boss's state-4 animation finishes.
     */
    private int exitDelay;
    /**
     * Flags for unlock events 1 to 20, where 1 means done. Index 0 exists for bit packing but
     * isUnlocked and setUnlocked ignore it.
     */
    private byte[] unlockedFlags;
    /**
     * Event whose popup tryUnlock last opened; endEvent marks that event as done.
     */
    private int lastUnlockIndex;
    /**
     * Index of the type-22 pickup in sprites, or -1 when the map has none. setupStage phase 5
     * removes it when its switch is already set.
     */
    private int switchIndex;
    /**
     * Three slot markers read from record 1 of slots 0 to 2; a value above zero means the slot
     * holds a save.
     */
    private byte[] saveSlots;
    /**
     * Zero-based script line now shown, and the last line of the current dialog. The dialog ends
     * when a key press moves past lastDialogLine.
     */
    private int dialogLine;
    private int lastDialogLine;
    private int animTick;
    /**
     * Dialog layout: 0 puts a speech bubble next to the active portrait, and 1 uses a text panel
     * at the bottom of the screen.
     */
    private int dialogMode;
    /**
     * Cycles 0 to 6, one step per drawn dialog or tip frame. The key prompt shows while it is
     * below 4, so it blinks on for four frames out of seven.
     */
    private int blinkTick;
    /**
     * Identity table that worldOf returns entries from; a world number therefore equals its index
     * here.
     */
    private static byte[] WORLD_IDS = new byte[] { 0, 1, 2, 3, 4, 5 };
    /**
     * Hit health-bar HUD. hitSprites holds up to two sprite indices, -1 when free; hitDone marks a
     * slot that is fading, hitTimers counts its fade frames, and hitTimer counts frames since the
     * last new entry.
     */
    private boolean hitsActive;
    private int[] hitSprites;
    private boolean[] hitDone;
    private int[] hitTimers;
    private int hitTimer;
    /**
     * Last 10 values given to pushHistory, oldest first.
     */
    private int[] history;
    /**
     * Calls to tickHistory since the last pushHistory; more than 5 makes the next push wipe the
     * history first.
     */
    private int idleFrames;
    /**
     * Wall-clock bookkeeping for power regeneration. timeRemainder carries the sub-second part
     * between frames, so short frames still add up to whole seconds.
     */
    private long lastTimeMillis;
    private long nowMillis;
    private long timeRemainder;
    private boolean paused;
    /**
     * Set on leaving state 9. Until the menu transition finishes, play-state input is ignored and
     * drawWorld keeps drawing the transition.
     */
    private boolean waitingTransition;
    /**
     * When false, changeState commits the new state but skips its exit and entry work once, then
     * sets it back to true; requestState and the constructor set it to true.
     */
    private boolean entryEnabled;

    /**
     * Only the player, the flag and slot arrays and the level count are set up here. camera and
     * sprites stay null until a stage is loaded through start, so world drawing must not run
     * before that.
     */
    public GameScreen(final GameEngine host) {
        ImageDrawer.init();
        this.history = new int[10];
        this.entryEnabled = true;
        this.host = host;
        this.levelLoader = new StoryData();
        this.levelCount = StoryData.getLevelCount();
        this.unlockedFlags = new byte[21];
        this.saveSlots = new byte[3];
        this.player = new Player();
    }

    /**
     * Commits a queued state. The exit action depends on the state being left and the entry action
     * on the new one. For example, going from 9 to 1 starts a menu transition, releases three
     * stores, restarts the power clock and writes slot 3 on exit, then unpauses if needed, starts
     * the stage music and restarts the clock on entry.
     */
    public final void changeState() {
        if (pendingState < 0) {
            return;
        }
        // pendingState is cleared before any action runs, so an action that queues another state
        // keeps that request for the next changeState call.
        previousState = state;
        state = pendingState;
        pendingState = -1;
        if (!entryEnabled) {
            entryEnabled = true;
            return;
        }
        switch (previousState) {
            case 1:
                // Leaving play pauses every live animation; paused stays set so that re-entering
                // state 1 can unpause.
                setPaused(true);
                break;
            case 7:
                ResourceLoader.releaseStore(81);
                ResourceLoader.releaseStore(84);
                break;
            case 8:
                ResourceLoader.releaseStore(88);
                ResourceLoader.releaseStore(89);
                ResourceLoader.releaseStore(11);
                ResourceLoader.releaseStore(51);
                ResourceLoader.releaseStore(54);
                break;
            case 9:
                // Leaving state 9 starts a menu transition that play input waits for. The power
                // clock is restarted so time spent here does not become power, and progress is
                // written to record slot 3, which loadProgress(3) reads back when the player
                // reaches state 41.
                waitingTransition = true;
                host.menu.startTransition(3, 1);
                ResourceLoader.releaseStore(83);
                ResourceLoader.releaseStore(81);
                ResourceLoader.releaseStore(84);
                lastTimeMillis = System.currentTimeMillis();
                timeRemainder = 0L;
                saveProgress(3);
                break;
            case 12:
                host.menu.closeShop();
                break;
            case 15:
                ResourceLoader.releaseStore(87);
                ResourceLoader.releaseStore(83);
                ResourceLoader.releaseStore(81);
                break;
            default:
                break;
        }
        switch (state) {
            case 1:
                // Unpauses only when leaving state 1 paused the world. lastTimeMillis is reset so
                // time spent elsewhere does not count toward power.
                if (paused) {
                    setPaused(false);
                }
                playStageMusic();
                lastTimeMillis = System.currentTimeMillis();
                return;
            case 3:
                GameEngine.stopSound();
                // Stage stores and the ground tile are dropped only when loading starts from play
                // or from state 10; other sources keep them loaded.
                if (previousState != 1 && previousState != 10) {
                    break;
                }
                ResourceLoader.releaseStore(11);
                ResourceLoader.releaseStore(85);
                ResourceLoader.releaseStore(92);
                ResourceLoader.releaseStore(86);
                ResourceLoader.releaseStore(93);
                groundTile = null;
                return;
            case 4:
                host.menu.initPuzzle();
                GameEngine.playPage("minigame");
                return;
            case 5:
            case 8:
                popupVisible = false;
                return;
            case 7:
                host.menu.openStatusMenu();
                return;
            case 9:
                // Freezes the level used for background colours before later exits change
                // levelIndex.
                savedLevel = levelIndex;
                host.menu.resetCurtain();
                return;
            case 10:
                host.menu.resetEnding();
                GameEngine.playJingle("win");
                return;
            case 11:
                host.menu.resetIntroBanner();
                GameEngine.playJingle("lose");
                return;
            case 12:
                host.menu.openShop();
                return;
            case 13:
            case 14:
                host.menu.openSlotMenu();
                break;
            case 15:
                host.menu.resetEnding();
                GameEngine.playJingle("win");
                return;
            case 16:
                host.menu.resetEnding();
                GameEngine.playJingle("win");
                return;
            default:
                break;
        }
    }

    /**
     * Only records the request; nothing changes until changeState runs, which is why most callers
     * here call changeState straight away.
     */
    public final void requestState(final int stateId) {
        entryEnabled = true;
        pendingState = stateId;
    }

    /**
     * Reads keys for the current state. In state 1 GameCanvas.lastKey is the key event of this
     * frame and isKeyDown the keys held. These become menu actions, skill casts and movement that
     * depends on the player's current state. Other states hand keys to the menu object.
     */
    public final void updateLogic() {
        if (host.layer == 4) {
            return;
        }
        // The label lets nested cases leave the whole state switch with break inputSwitch. A plain
        // break inside the inner player-state switch leaves only that switch, but case 1 ends in
        // return, so either way the method ends for the frame.
        inputSwitch:
        switch (state) {
            case 1: {
                // While the curtain's exit transition runs, input is dropped; on the first frame
                // after it ends, only the flag is cleared and input resumes on the next frame.
                if (waitingTransition) {
                    if (!host.menu.isTransitionActive()) {
                        waitingTransition = false;
                        return;
                    }
                    break;
                }
                // No play input at all while the host reports busy.
                if (!host.busy) {
                    // Opens the status menu at once, with its selection reset.
                    if (GameCanvas.lastKey == -6) {
                        host.menu.resetStatusSelection();
                        requestState(7);
                        changeState();
                        break;
                    }
                    // Opens popup 26 only when at least one of item 3 is owned. With none, nothing
                    // else is handled this frame because the movement code sits in the else
                    // branch.
                    if (GameCanvas.lastKey == -7) {
                        if (player.getItemCounts()[3] >= 1) {
                            host.menu.openPopup(26, true);
                            break;
                        }
                    } else {
                        // Switches between the two skill sets checked by isSkillSet(0) below, then
                        // ends the frame's input.
                        if (GameCanvas.lastKey == 48) {
                            player.toggleSkillSet();
                            break;
                        }
                        // skill keys: each costs an item and power
                        if (player.hasState(1)) {
                            // Casts only from standing state 1. With skill set 0, keys 35, 42, 55
                            // and 57 need items 8, 7, 5 and 6 and power 60, 80, 20 and 30, and
                            // enter states 24, 23, 21 and 22. The other set needs items 16, 15, 13
                            // and 14 and power 100, 60, 30 and 40, and enters 28, 27, 25 and 26. A
                            // missing item opens popup 27 and too little power popup 13. For
                            // example, key 55 with set 0, one of item 5 and power 25 enters state
                            // 21 and leaves power 5.
                            switch (GameCanvas.lastKey) {
                                case 35:
                                    if (player.isSkillSet(0)) {
                                        if (player.getItemCounts()[8] < 1) {
                                            host.menu.openPopupById(27);
                                            break;
                                        }
                                        if (player.getPower() < 60) {
                                            host.menu.openPopupById(13);
                                            break;
                                        }
                                        player.setState(24);
                                        player.addPower(-60);
                                        break;
                                    }
                                    if (player.getItemCounts()[16] < 1) {
                                        host.menu.openPopupById(27);
                                        break;
                                    }
                                    if (player.getPower() < 100) {
                                        host.menu.openPopupById(13);
                                        break;
                                    }
                                    player.setState(28);
                                    player.addPower(-100);
                                    break;
                                case 42:
                                    if (player.isSkillSet(0)) {
                                        if (player.getItemCounts()[7] < 1) {
                                            host.menu.openPopupById(27);
                                            break;
                                        }
                                        if (player.getPower() < 80) {
                                            host.menu.openPopupById(13);
                                            break;
                                        }
                                        player.setState(23);
                                        player.addPower(-80);
                                        break;
                                    }
                                    if (player.getItemCounts()[15] < 1) {
                                        host.menu.openPopupById(27);
                                        break;
                                    }
                                    if (player.getPower() < 60) {
                                        host.menu.openPopupById(13);
                                        break;
                                    }
                                    player.setState(27);
                                    player.addPower(-60);
                                    break;
                                case 55:
                                    if (player.isSkillSet(0)) {
                                        if (player.getItemCounts()[5] < 1) {
                                            host.menu.openPopupById(27);
                                            break;
                                        }
                                        if (player.getPower() < 20) {
                                            host.menu.openPopupById(13);
                                            break;
                                        }
                                        player.setState(21);
                                        player.addPower(-20);
                                        break;
                                    }
                                    if (player.getItemCounts()[13] < 1) {
                                        host.menu.openPopupById(27);
                                        break;
                                    }
                                    if (player.getPower() < 30) {
                                        host.menu.openPopupById(13);
                                        break;
                                    }
                                    player.setState(25);
                                    player.addPower(-30);
                                    break;
                                case 57:
                                    if (player.isSkillSet(0)) {
                                        if (player.getItemCounts()[6] < 1) {
                                            host.menu.openPopupById(27);
                                            break;
                                        }
                                        if (player.getPower() < 30) {
                                            host.menu.openPopupById(13);
                                            break;
                                        }
                                        player.setState(22);
                                        player.addPower(-30);
                                        break;
                                    }
                                    if (player.getItemCounts()[14] < 1) {
                                        host.menu.openPopupById(27);
                                        break;
                                    }
                                    if (player.getPower() < 40) {
                                        host.menu.openPopupById(13);
                                        break;
                                    }
                                    player.setState(26);
                                    player.addPower(-40);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Movement follows the player's state after any cast, so a cast that just
                        // set a state from 21 to 28 falls to the default case and ignores the
                        // movement keys this frame.
                        switch (player.getState()) {
                            case 1:
                                // The down key (-2 or 56) enters state 8 only when it is held and
                                // is also this frame's key event, and item 2 is owned. Otherwise
                                // the chain checks fire (-5 or 53), then the jump keys (-1, 50, 49
                                // and 51), then left and right, where -3 or 52 give direction 1
                                // and -4 or 54 give direction 2.
                                if (!isKeyDown(-2) && !isKeyDown(56) || GameCanvas.lastKey != -2 && GameCanvas.lastKey != 56) {
                                    if (!isKeyDown(-5) && !isKeyDown(53)) {
                                        // With no jump key held, one horizontal key starts
                                        // walking; with both horizontal keys held or neither, the
                                        // player keeps standing.
                                        if (!isKeyDown(-1) && !isKeyDown(50) && !isKeyDown(49) && !isKeyDown(51)) {
                                            if (!isKeyDown(-4) && !isKeyDown(54) && !isKeyDown(-3) && !isKeyDown(52)) {
                                                break;
                                            }
                                            if (!isKeyDown(-4) && !isKeyDown(54)) {
                                                setMoveDir(1);
                                                break inputSwitch;
                                            }
                                            if (!isKeyDown(-3) && !isKeyDown(52)) {
                                                setMoveDir(2);
                                                break inputSwitch;
                                            }
                                            break;
                                        }
                                        // A held jump key sets upward speed 24. Key 51 adds
                                        // direction 2 and key 49 adds direction 1. When both are
                                        // held, this frame's key event decides, and if it is
                                        // neither of them, the current facing is used. When the
                                        // event is -1 or 50, the jump stays straight.
                                        player.setState(3);
                                        player.setSpeedY(-24);
                                        if (isKeyDown(51)) {
                                            if (isKeyDown(49)) {
                                                if (GameCanvas.lastKey == 51) {
                                                    setMoveDir(2);
                                                    break inputSwitch;
                                                }
                                                if (GameCanvas.lastKey == 49) {
                                                    setMoveDir(1);
                                                    break inputSwitch;
                                                }
                                                if (GameCanvas.lastKey != -1 && GameCanvas.lastKey != 50) {
                                                    setMoveDir(player.getFacing());
                                                    break inputSwitch;
                                                }
                                                break;
                                            }
                                            if (GameCanvas.lastKey != -1 && GameCanvas.lastKey != 50) {
                                                setMoveDir(2);
                                                break inputSwitch;
                                            }
                                            break;
                                        }
                                        if (isKeyDown(49) && GameCanvas.lastKey != -1 && GameCanvas.lastKey != 50) {
                                            setMoveDir(1);
                                            break inputSwitch;
                                        }
                                        break;
                                    }
                                    // Fire starts attack state 15 only after unlock flag 1 is set.
                                    if (isUnlocked(1)) {
                                        player.setState(15);
                                        break inputSwitch;
                                    }
                                    break;
                                }
                                // The down action needs at least one of item 2.
                                if (player.getItemCounts()[2] >= 1) {
                                    player.setState(8);
                                    break inputSwitch;
                                }
                                break;
                            // While walking, fire attacks unless the player is locked. Without
                            // flag 1, fire ends input handling for the frame, so the player keeps
                            // walking unchanged.
                            case 2:
                                if (isKeyDown(-5) || isKeyDown(53)) {
                                    if (!isUnlocked(1)) {
                                        break;
                                    }
                                    if (!player.isLocked()) {
                                        player.setState(15);
                                        break inputSwitch;
                                    }
                                }
                                // With no jump key held: no horizontal key, or both held, returns
                                // to standing; exactly one keeps walking in that direction.
                                if (!isKeyDown(-1) && !isKeyDown(50) && !isKeyDown(49) && !isKeyDown(51)) {
                                    if (!isKeyDown(-4) && !isKeyDown(54) && !isKeyDown(-3) && !isKeyDown(52)) {
                                        player.setState(1);
                                        break inputSwitch;
                                    }
                                    if (!isKeyDown(-4) && !isKeyDown(54)) {
                                        setMoveDir(1);
                                        break inputSwitch;
                                    }
                                    if (!isKeyDown(-3) && !isKeyDown(52)) {
                                        setMoveDir(2);
                                        break inputSwitch;
                                    }
                                    player.setState(1);
                                    break inputSwitch;
                                }
                                // Jumping from a walk uses the same speed and key priority as
                                // jumping from a stand.
                                player.setState(3);
                                player.setSpeedY(-24);
                                if (isKeyDown(51)) {
                                    if (isKeyDown(49)) {
                                        if (GameCanvas.lastKey == 51) {
                                            setMoveDir(2);
                                            break inputSwitch;
                                        }
                                        if (GameCanvas.lastKey == 49) {
                                            setMoveDir(1);
                                            break inputSwitch;
                                        }
                                        if (GameCanvas.lastKey != -1 && GameCanvas.lastKey != 50) {
                                            setMoveDir(player.getFacing());
                                            break inputSwitch;
                                        }
                                        break;
                                    }
                                    if (GameCanvas.lastKey != -1 && GameCanvas.lastKey != 50) {
                                        setMoveDir(2);
                                        break inputSwitch;
                                    }
                                    break;
                                }
                                if (isKeyDown(49) && GameCanvas.lastKey != -1 && GameCanvas.lastKey != 50) {
                                    setMoveDir(1);
                                    break inputSwitch;
                                }
                                break;
                            // In the air, horizontal keys steer. The jump, double-jump and
                            // air-dash checks start only once upward speed has fallen to 15 or
                            // less (speedY of -15 or more).
                            case 3:
                                if (!isKeyDown(-5) && !isKeyDown(53)) {
                                    if (isKeyDown(-4) || isKeyDown(54) || isKeyDown(-3) || isKeyDown(52)) {
                                        if (!isKeyDown(-4) && !isKeyDown(54)) {
                                            setMoveDir(1);
                                        } else if (!isKeyDown(-3) && !isKeyDown(52)) {
                                            setMoveDir(2);
                                        }
                                    }
                                    if (player.getSpeedY() >= -15) {
                                        // A second jump needs this frame's key event to be a jump
                                        // key and no earlier double jump. If the event is another
                                        // key, or the player already double jumped, only the
                                        // sideways air dash is tried.
                                        if (GameCanvas.lastKey != -1 && GameCanvas.lastKey != 50 && GameCanvas.lastKey != 49 && GameCanvas.lastKey != 51
                                                || player.hasDoubleJumped()) {
                                            // double jump sideways
                                            if (player.getItemCounts()[1] >= 1 && !player.isLanded() && !player.hasAirDashed() && player.getSpeedY() <= 0
                                                    && Math.abs(player.getSpeedY()) <= 4 && (isKeyDown(49) || isKeyDown(51))) {
                                                // The dash needs item 1, airborne, no dash yet,
                                                // speed within -4 to 0 near the top of the arc, and
                                                // a diagonal key held. It must match the facing: 51
                                                // with facing 2 gives state 5 at speed 5, and 49
                                                // with facing 1 gives speed -5. When both are held,
                                                // GameCanvas.pressedKey picks which one is checked.
                                                if (isKeyDown(51)) {
                                                    if (isKeyDown(49)) {
                                                        if (GameCanvas.pressedKey == 51) {
                                                            if (player.getFacing() == 2) {
                                                                player.setState(5);
                                                                player.setSpeedX(5);
                                                                break inputSwitch;
                                                            }
                                                            break;
                                                        }
                                                        if (GameCanvas.pressedKey == 49 && player.getFacing() == 1) {
                                                            player.setState(5);
                                                            player.setSpeedX(-5);
                                                            break inputSwitch;
                                                        }
                                                        break;
                                                    }
                                                    if (player.getFacing() == 2) {
                                                        player.setState(5);
                                                        player.setSpeedX(5);
                                                        break inputSwitch;
                                                    }
                                                    break;
                                                }
                                                if (player.getFacing() == 1) {
                                                    player.setState(5);
                                                    player.setSpeedX(-5);
                                                    break inputSwitch;
                                                }
                                            }
                                            break;
                                        }
                                        // The second jump boosts to -16 with an effect only when
                                        // already falling; while still rising it just cancels the
                                        // upward speed. Either way state 4 follows, steered by the
                                        // key that triggered it.
                                        if (player.getSpeedY() > 0) {
                                            player.setSpeedY(-16);
                                            player.playEffectFacing(3, player.getX(), player.getY(), player.getFacing());
                                        } else {
                                            player.setSpeedY(0);
                                        }
                                        player.setState(4);
                                        if (GameCanvas.lastKey == 51) {
                                            setMoveDir(2);
                                            break inputSwitch;
                                        }
                                        if (GameCanvas.lastKey == 49) {
                                            setMoveDir(1);
                                            break inputSwitch;
                                        }
                                    }
                                    break;
                                }
                                // Fire in the air enters state 37, gated by flag 1 like the ground
                                // attack.
                                if (isUnlocked(1)) {
                                    player.setState(37);
                                    break inputSwitch;
                                }
                                break;
                            // After the second jump only steering and the air attack remain; no
                            // further jump is possible.
                            case 4:
                                if (!isKeyDown(-5) && !isKeyDown(53)) {
                                    if (!isKeyDown(-4) && !isKeyDown(54) && !isKeyDown(-3) && !isKeyDown(52)) {
                                        break;
                                    }
                                    if (!isKeyDown(-4) && !isKeyDown(54)) {
                                        setMoveDir(1);
                                        break inputSwitch;
                                    }
                                    if (!isKeyDown(-3) && !isKeyDown(52)) {
                                        setMoveDir(2);
                                        break inputSwitch;
                                    }
                                    break;
                                }
                                if (isUnlocked(1)) {
                                    player.setState(37);
                                    break inputSwitch;
                                }
                                break;
                            // The dash continues while the key matching its facing stays held,
                            // with vertical speed forced to 0 so it stays level; releasing the key
                            // returns to falling state 3.
                            case 5:
                                if (player.isFacing(2)) {
                                    if (isKeyDown(51)) {
                                        player.setSpeedX(5);
                                        player.setSpeedY(0);
                                        break inputSwitch;
                                    }
                                    player.setState(3);
                                    break inputSwitch;
                                }
                                if (isKeyDown(49)) {
                                    player.setSpeedX(-5);
                                    player.setSpeedY(0);
                                    break inputSwitch;
                                }
                                player.setState(3);
                                break;
                            // Releasing the down key within the first six frames of the animation
                            // skips it ahead to frame 4.
                            case 8:
                                if (!isKeyDown(-2) && !isKeyDown(56) && player.getAnimation().getElapsed() <= 6) {
                                    player.getAnimation().setFrame(4);
                                    break inputSwitch;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            }
            // Other states pass key handling to the menu object.
            case 4:
                host.menu.handlePuzzleKey();
                return;
            case 7:
                host.menu.handleStatusMenuKey();
                return;
            case 10:
                host.menu.handleContinueBannerKey();
                return;
            case 12:
                host.menu.handleShopKey();
                return;
            case 13:
                host.menu.handleLoadKey();
                break;
            case 14:
                host.menu.handleSaveKey();
                return;
            case 15:
                host.menu.handleStageIntroKey();
                return;
            case 16:
                host.menu.handleRetryBannerKey();
                return;
            default:
                break;
        }
    }

    /**
     * In state 1 this performs one simulation step in a fixed order: power clock, player contact
     * with objects, summon hits, enemy and boss behaviour with their bullets, then player physics,
     * summon effects, block contact, wall clamping and camera follow. State 3 advances loading,
     * and state 5 steps dialog portraits and grows the popup.
     */
    public final void updateWorld() {
        switch (state) {
            case 1: {
                nowMillis = System.currentTimeMillis();
                // one power point per elapsed second while the item is owned
                if ((nowMillis - lastTimeMillis + timeRemainder) / 1000L > 0L && player.getItemCounts()[4] > 0) {
                    player.addPower(1);
                }
                // Elapsed time plus the carried remainder splits into whole seconds and a
                // remainder below 1000. Only one point is added per frame however many seconds
                // passed. For example, 2300 ms since the last frame plus a remainder of 900 gives
                // 3200: one point is added and 200 is carried over.
                timeRemainder = (nowMillis - lastTimeMillis + timeRemainder) % 1000L;
                lastTimeMillis = nowMillis;
                // All contact checks are skipped while the player is in state 18, the state that
                // updatePlayer turns into screen state 11.
                if (sprites != null && !player.hasState(18)) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            // Pickup types 15 and 16 are skipped here because updateSprites treats
                            // them as blocks. Types 6 and 7 react only to bullets; every other
                            // type acts on body contact.
                            if (sprites[i] instanceof Pickup) {
                                Pickup pickup = (Pickup) sprites[i];
                                if (pickup != null && pickup.isAlive() && (!pickup.isType(15) && !pickup.isType(16))) {
                                    if (!pickup.isType(6) && !pickup.isType(7)) {
                                        if (!player.intersects(pickup)) {
                                            // Leaving a type-23 pickup re-arms it, so standing on
                                            // it triggers only once until the player steps off and
                                            // back on.
                                            if (pickup.isType(23) && !player.isAwayFromSpot()) {
                                                player.setAwayFromSpot(true);
                                            }
                                        } else if (pickup.isType(1)) {
                                            // An exit is taken only when the host is idle and the
                                            // player is not in the middle of any of the type-21,
                                            // type-22 or type-23 effects, checked through states
                                            // 43 to 45 or their airborne flags.
                                            if (!host.busy && (!player.hasState(43) && !player.isSlashing()
                                                    && (!player.hasState(44) && !player.isThrusting()) && (!player.hasState(45) && !player.isDashing()))) {
                                                takeExit(pickup.getValue());
                                            }
                                        } else if (!pickup.isType(11) && !pickup.isType(17) && !pickup.isType(18)) {
                                            // The pickup is hidden after its first use so it
                                            // triggers once. A grounded player enters state 43,
                                            // while an airborne one only gets the slashing flag.
                                            if (pickup.isType(21)) {
                                                if (!player.isSlashing() && !player.hasState(43)) {
                                                    if (player.isLanded()) {
                                                        player.setState(43);
                                                    } else {
                                                        player.setSlashing(true);
                                                    }
                                                    pickup.setVisible(false);
                                                }
                                            } else if (pickup.isType(22)) {
                                                // Works like type 21, but also records the pickup's
                                                // value in the player's switches. setupStage phase 5
                                                // reads those switches and removes this pickup on
                                                // later loads; saveProgress stores them.
                                                if (!player.isThrusting() && !player.hasState(44)) {
                                                    if (player.isLanded()) {
                                                        player.setState(44);
                                                    } else {
                                                        player.setThrusting(true);
                                                    }
                                                    pickup.setVisible(false);
                                                    player.getSwitches()[pickup.getValue()] = 1;
                                                }
                                            } else if (pickup.isType(23)) {
                                                // The first visit opens the popup for event 6; once
                                                // event 6 is done, later visits stop the player and
                                                // open popup 29.
                                                if (player.isAwayFromSpot()) {
                                                    player.setAwayFromSpot(false);
                                                    if (!isUnlocked(6)) {
                                                        tryUnlock(6);
                                                    } else {
                                                        stopPlayer();
                                                        host.menu.openPopup(29, true);
                                                    }
                                                }
                                            } else if (pickup.isType(5)) {
                                                // The pickup's value is an unlock event id.
                                                // tryUnlock ignores events already done, so the
                                                // popup opens only once per event.
                                                if (!host.busy && !host.menu.isPopupOpen()) {
                                                    tryUnlock(pickup.getValue());
                                                }
                                            } else if (pickup.isType(8) && !isUnlocked(10) && !host.busy
                                                    && (player.hasState(1) || player.hasState(2))) {
                                                // Fires once, while event 10 is not done and the
                                                // player stands or walks; the player is stopped and
                                                // the host script jumps to target 11.
                                                player.setState(1);
                                                host.goTo(11, true);
                                            }
                                        } else if (player.getHurtTimer() <= 0) {
                                            // Pickup types 11, 17 and 18 take one health point
                                            // whenever the player is not in hurt recovery.
                                            player.changeHealth(-1);
                                        }
                                    } else if (player.bulletsHit(pickup)) {
                                        // Above power level 3, a bullet hit breaks the object
                                        // once, because only an animation elapsed below 2 counts;
                                        // that gives 3 experience and 2 power. At lower levels,
                                        // bullets touching it are hidden and stopped instead.
                                        if (player.getPowerLevel() > 3) {
                                            if (pickup.getAnimation().getElapsed() < 2) {
                                                pickup.getAnimation().setFrame(2);
                                                player.addExperience(3);
                                                player.addPower(2);
                                            }
                                        } else {
                                            for (int j = 0; j < player.getBullets().length; j++) {
                                                if (player.getBullets()[j] != null && player.getBullets()[j].isAlive()
                                                        && player.getBullets()[j].intersects(pickup)) {
                                                    player.getBullets()[j].setVisible(false);
                                                    player.getBullets()[j].playEffect(2, player.getBullets()[j].getX(), player.getBullets()[j].getY());
                                                    player.getBullets()[j].setSpeedX(0);
                                                    player.getBullets()[j].setSpeedY(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (sprites[i] instanceof Mob) {
                                // Mobs in state 4 can only hurt through their bullets. Otherwise
                                // body contact or attack-box overlap hurt once, and mob bullets
                                // can hurt again in the same frame, so the player can lose twice
                                // the attack value in one frame.
                                Mob mob = (Mob) sprites[i];
                                if (mob != null && mob.isAlive()) {
                                    if (mob.hasState(4)) {
                                        if (mob.bulletsHit(player)) {
                                            bounceSprite(mob, player);
                                            player.changeHealth(-mob.getAttack());
                                        }
                                    } else {
                                        if (player.intersects(mob)) {
                                            bounceSprite(mob, player);
                                            player.changeHealth(-mob.getAttack());
                                        } else if (player.intersectsAttack(mob)) {
                                            bounceSprite(mob, player);
                                            player.changeHealth(-mob.getAttack());
                                        }
                                        if (mob.bulletsHit(player)) {
                                            bounceSprite(mob, player);
                                            player.changeHealth(-mob.getAttack());
                                        }
                                        if (player.getBullets() != null) {
                                            for (int j = 0; j < player.getBullets().length; j++) {
                                                if (player.getBullets()[j] != null && player.getBullets()[j].isAlive()
                                                        && player.getBullets()[j].intersects(mob)) {
                                                    bounceSprite(player, mob);
                                                    // Bullet damage is halved on odd power levels:
                                                    // attack 12 at level 3 deals 12 / 2 = 6, and at
                                                    // level 2 deals 12. Each hit also gives 3 experience
                                                    // and 2 power and shows the mob's health bar.
                                                    mob.changeHealth(-player.getAttack() / (1 + player.getPowerLevel() % 2));
                                                    player.addExperience(3);
                                                    player.addPower(2);
                                                    markHit(i);
                                                    mob.playEffect(2, player.getBullets()[j].getX(), player.getBullets()[j].getY());
                                                    player.removeBullet(j);
                                                    // Event 16 is offered once experience reaches 6,
                                                    // when experience / 3 first exceeds 1.
                                                    if (!isUnlocked(16) && player.getExperience() / 3 > 1) {
                                                        tryUnlock(16);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The label lets a contact during hurt recovery skip the rest of this
                            // boss's checks for the frame, including its bullets and the player's
                            // bullets against it.
                            bossCheck: {
                                if (sprites[i] instanceof Boss) {
                                    Boss boss = (Boss) sprites[i];
                                    if (boss != null && boss.isAlive()) {
                                        // A boss in state 4 can only hurt through bullets already
                                        // in flight. Bullet types 55 and 61 turn the player with
                                        // force and use takeHit; all others use the normal bounce
                                        // and health loss.
                                        if (boss.hasState(4)) {
                                            if (boss.getBullets() != null) {
                                                for (int j = 0; j < boss.getBullets().length; j++) {
                                                    if (boss.getBullets()[j] != null && boss.getBullets()[j].isAlive()
                                                            && boss.getBullets()[j].intersects(player)) {
                                                        if (boss.getBullets()[j].isType(55)) {
                                                            turnAway(boss, player, true);
                                                            player.takeHit(-boss.getAttack(), true);
                                                        } else if (boss.getBullets()[j].isType(61)) {
                                                            turnAway(boss, player, true);
                                                            player.takeHit(-boss.getAttack(), true);
                                                        } else {
                                                            bounceSprite(boss, player);
                                                            player.changeHealth(-boss.getAttack());
                                                        }
                                                        player.playEffect(2, boss.getBullets()[j].getX(), boss.getBullets()[j].getY());
                                                        boss.removeBullet(j);
                                                    }
                                                }
                                            }
                                        } else {
                                            // Body or attack-box contact deals damage only when
                                            // the player is not already recovering from a hit.
                                            if (player.intersects(boss)) {
                                                if (player.getHurtTimer() > 0) {
                                                    break bossCheck;
                                                }
                                                bounceSprite(boss, player);
                                                player.changeHealth(-boss.getAttack());
                                            } else if (player.intersectsAttack(boss)) {
                                                if (player.getHurtTimer() > 0) {
                                                    break bossCheck;
                                                }
                                                bounceSprite(boss, player);
                                                player.changeHealth(-boss.getAttack());
                                            }
                                            if (boss.getBullets() != null) {
                                                for (int j = 0; j < boss.getBullets().length; j++) {
                                                    if (boss.getBullets()[j] != null && boss.getBullets()[j].isAlive()
                                                            && boss.getBullets()[j].intersects(player)) {
                                                        if (boss.getBullets()[j].isType(55)) {
                                                            turnAway(boss, player, true);
                                                            player.takeHit(-boss.getAttack(), true);
                                                        } else if (boss.getBullets()[j].isType(61)) {
                                                            turnAway(boss, player, true);
                                                            player.takeHit(-boss.getAttack(), true);
                                                        } else {
                                                            bounceSprite(boss, player);
                                                            player.changeHealth(-boss.getAttack());
                                                        }
                                                        player.playEffect(2, boss.getBullets()[j].getX(), boss.getBullets()[j].getY());
                                                        boss.removeBullet(j);
                                                    }
                                                }
                                            }
                                            if (player.getBullets() != null) {
                                                for (int j = 0; j < player.getBullets().length; j++) {
                                                    if (player.getBullets()[j] != null && player.getBullets()[j].isAlive()
                                                            && player.getBullets()[j].intersects(boss)) {
                                                        boss.changeHealth(-player.getAttack() / (1 + player.getPowerLevel() % 2));
                                                        player.addExperience(3);
                                                        player.addPower(2);
                                                        markHit(i);
                                                        boss.playEffect(2, player.getBullets()[j].getX(), player.getBullets()[j].getY());
                                                        player.removeBullet(j);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Drops are collected on contact: kinds 18, 19 and 20 add 1, 5 and 10
                            // of item 17 with a pickup effect, and kind 21 sets the slashing flag.
                            if (sprites[i].getDrops() != null) {
                                Drop[] drops = sprites[i].getDrops();
                                if (drops != null) {
                                    for (int j = 0; j < drops.length; j++) {
                                        if (drops[j] != null && drops[j].isAlive() && player.intersects(drops[j])) {
                                            switch (drops[j].getKind()) {
                                                case 18:
                                                    drops[j].setVisible(false);
                                                    player.addItem(17, 1);
                                                    player.playEffect(5, player.getX(), player.getY());
                                                    break;
                                                case 19:
                                                    drops[j].setVisible(false);
                                                    player.addItem(17, 5);
                                                    player.playEffect(5, player.getX(), player.getY());
                                                    break;
                                                case 20:
                                                    drops[j].setVisible(false);
                                                    player.addItem(17, 10);
                                                    player.playEffect(5, player.getX(), player.getY());
                                                    break;
                                                case 21:
                                                    drops[j].setVisible(false);
                                                    player.setSlashing(true);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A type-1 summon sweeps across the view. The summonHit flag, cleared when the
                // summon spawns, limits each enemy to one hit per summon; the damage equals the
                // player's attack.
                if (summon != null && summon.isType(1) && sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null && !(sprites[i] instanceof Pickup)) {
                            if (sprites[i] instanceof Mob) {
                                if (!sprites[i].hasState(4) && !((Mob) sprites[i]).isSummonHit() && summon.intersects(sprites[i])) {
                                    bounceSprite(summon, sprites[i]);
                                    ((Mob) sprites[i]).changeHealth(-player.getAttack());
                                    ((Mob) sprites[i]).setSummonHit(true);
                                    sprites[i].playEffect(2, sprites[i].getX(), sprites[i].getY() - 10);
                                    markHit(i);
                                }
                            } else if (sprites[i] instanceof Boss && !sprites[i].hasState(4)
                                    && !((Boss) sprites[i]).isSummonHit() && summon.intersects(sprites[i])) {
                                ((Boss) sprites[i]).changeHealth(-player.getAttack());
                                ((Boss) sprites[i]).setSummonHit(true);
                                sprites[i].playEffect(2, sprites[i].getX(), sprites[i].getY() - 10);
                                markHit(i);
                            }
                        }
                    }
                }
                // Enemy behaviour and animation stop while paused, but the player and camera steps
                // below still run.
                if (sprites != null && !isPaused()) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            if (sprites[i] instanceof Mob) {
                                Mob mob = (Mob) sprites[i];
                                if (mob != null) {
                                    // State 1 waits and state 2 walks at the mob's own speed in
                                    // its facing direction; both attack when the player is in
                                    // range. A dead mob whose corpse timer has run out respawns
                                    // only while it is off screen, so respawns are never seen.
                                    switch (mob.getState()) {
                                        case 1:
                                            mob.attackIfInRange(player);
                                            if (!mob.isAlive() && mob.getCorpseTime() <= 0 && !isOnScreen(mob)) {
                                                mob.respawn();
                                            }
                                            break;
                                        case 2:
                                            switch (mob.getFacing()) {
                                                case 1:
                                                    mob.setSpeedX(-mob.getSpeed());
                                                    break;
                                                case 2:
                                                    mob.setSpeedX(mob.getSpeed());
                                                    break;
                                                default:
                                                    break;
                                            }
                                            mob.attackIfInRange(player);
                                            if (!mob.isAlive() && mob.getCorpseTime() <= 0 && !isOnScreen(mob)) {
                                                mob.respawn();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    mob.update();
                                    // Drops fall with gravity 4 per frame until the tile collision
                                    // in moveSprite lands them.
                                    if (mob.getDrops() != null) {
                                        for (int j = 0; j < mob.getDrops().length; j++) {
                                            if (mob.getDrops()[j] != null && !mob.getDrops()[j].isLanded()) {
                                                mob.getDrops()[j].setSpeedY(mob.getDrops()[j].getSpeedY() + 4);
                                                moveSprite(mob.getDrops()[j]);
                                                mob.getDrops()[j].update();
                                            }
                                        }
                                    }
                                }
                            } else if (sprites[i] instanceof Boss) {
                                Boss boss = (Boss) sprites[i];
                                if (boss != null) {
                                    // Each boss type follows its own pattern. Once dead it waits
                                    // exitDelay frames and then leaves through exit code -20 minus
                                    // its type, for example -23 for type 3, as soon as the host is
                                    // free.
                                    switch (boss.getType()) {
                                        case 1:
                                            if (!boss.isAlive()) {
                                                if (exitDelay > 0) {
                                                    exitDelay--;
                                                    break;
                                                }
                                                if (!host.busy) {
                                                    takeExit(-21);
                                                }
                                                break;
                                            }
                                            switch (boss.getState()) {
                                                case 1:
                                                    if (!boss.isLocked()) {
                                                        // The last digit of a 0 to 998 roll picks the next
                                                        // move: 0 to 4 gives state 11, 5 to 7 state 12, and
                                                        // 8 to 9 state 13.
                                                        int roll = GameCanvas.randomSmall(999);
                                                        if (roll % 10 < 5) {
                                                            boss.setState(11);
                                                        } else if (roll % 10 < 8) {
                                                            boss.setState(12);
                                                        } else {
                                                            boss.setState(13);
                                                        }
                                                    }
                                                    break;
                                                case 4:
                                                    if (boss.getAnimation().isFinished()) {
                                                        // Once the state-4 animation ends, the boss is
                                                        // launched at the view's point (120, 160) converted
                                                        // to map coordinates, and the exit countdown starts.
                                                        boss.launchAt(camera.getCameraX() - camera.getViewX() + 120,
                                                                camera.getCameraY() - camera.getViewY() + 160);
                                                        exitDelay = 70;
                                                    }
                                                    break;
                                                case 11:
                                                    if (boss.getAnimation().getElapsed() == 2) {
                                                        // On the second animation frame, the bullet kind is
                                                        // picked from the signed gap between boss and
                                                        // player. A gap above 240 gives 21, above 200 gives
                                                        // 22, above 160 gives 23, above 120 gives 24, and
                                                        // anything else, including a player to the right of
                                                        // the boss, gives 25. A boss 180 px right of the
                                                        // player fires kind 23.
                                                        if (boss.getX() - player.getX() > 240) {
                                                            boss.fireBullet(21);
                                                        } else if (boss.getX() - player.getX() > 200) {
                                                            boss.fireBullet(22);
                                                        } else if (boss.getX() - player.getX() > 160) {
                                                            boss.fireBullet(23);
                                                        } else if (boss.getX() - player.getX() > 120) {
                                                            boss.fireBullet(24);
                                                        } else {
                                                            boss.fireBullet(25);
                                                        }
                                                    }
                                                    break;
                                                case 12:
                                                    if (boss.getAnimation().getElapsed() == 8) {
                                                        // The same idea on frame 8 with four bands: above
                                                        // 180 gives 26, above 120 gives 27, above 80 gives
                                                        // 28, otherwise 29.
                                                        if (boss.getX() - player.getX() > 180) {
                                                            boss.fireBullet(26);
                                                        } else if (boss.getX() - player.getX() > 120) {
                                                            boss.fireBullet(27);
                                                        } else if (boss.getX() - player.getX() > 80) {
                                                            boss.fireBullet(28);
                                                        } else {
                                                            boss.fireBullet(29);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            if (!boss.isAlive()) {
                                                if (exitDelay > 0) {
                                                    exitDelay--;
                                                    break;
                                                }
                                                if (!host.busy) {
                                                    takeExit(-22);
                                                }
                                                break;
                                            }
                                            switch (boss.getState()) {
                                                case 1:
                                                    if (!boss.isLocked()) {
                                                        int roll = GameCanvas.randomSmall(999);
                                                        // Type 2 rolls: digits 0 to 3 give 11, 4 to 5 give
                                                        // 12, 6 gives 13, and 7 to 9 give the charge state
                                                        // 2.
                                                        if (roll % 10 < 4) {
                                                            boss.setState(11);
                                                        } else if (roll % 10 < 6) {
                                                            boss.setState(12);
                                                        } else if (roll % 10 < 7) {
                                                            boss.setState(13);
                                                        } else {
                                                            boss.setState(2);
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    // During the first two animation frames the charge
                                                    // moves 12 px per frame. At a map edge the boss is
                                                    // clamped inside and the animation skips to frame 3.
                                                    if (boss.getAnimation().getElapsed() <= 2) {
                                                        if (boss.isFacing(1)) {
                                                            if (boss.getX() - boss.boxLeft < 0) {
                                                                boss.setX(boss.boxWidth - boss.boxLeft);
                                                                boss.setSpeedX(0);
                                                                boss.getAnimation().setFrame(3);
                                                            } else {
                                                                boss.setSpeedX(-12);
                                                            }
                                                        } else if (boss.getX() + boss.boxLeft > camera.getMapWidth()) {
                                                            boss.setX(camera.getMapWidth() - boss.boxWidth + boss.boxLeft);
                                                            boss.setSpeedX(0);
                                                            boss.getAnimation().setFrame(3);
                                                        } else {
                                                            boss.setSpeedX(12);
                                                        }
                                                    }
                                                    break;
                                                case 4:
                                                    if (boss.getAnimation().isFinished()) {
                                                        boss.launchAt(camera.getCameraX() - camera.getViewX() + 120,
                                                                camera.getCameraY() - camera.getViewY() + 160);
                                                        exitDelay = 70;
                                                    }
                                                    break;
                                                case 12:
                                                    // On frame 7 the boss reappears 50 px behind the
                                                    // player, facing the way the player faces, and is
                                                    // clamped inside the map.
                                                    if (boss.getAnimation().getElapsed() == 7) {
                                                        if (player.isFacing(1)) {
                                                            boss.setFacing(1);
                                                            boss.setX(player.getX() + 50);
                                                            if (boss.getX() - boss.boxLeft + boss.boxWidth > camera.getMapWidth()) {
                                                                boss.setX(camera.getMapWidth() - boss.boxWidth + boss.boxLeft);
                                                            }
                                                            break;
                                                        }
                                                        boss.setFacing(2);
                                                        boss.setX(player.getX() - 50);
                                                        if (boss.getX() + boss.boxLeft - boss.boxWidth < 0) {
                                                            boss.setX(boss.boxWidth - boss.boxLeft);
                                                        }
                                                        break;
                                                    }
                                                    // On frame 26 it jumps to the opposite map edge,
                                                    // facing inward.
                                                    if (boss.getAnimation().getElapsed() == 26) {
                                                        if (boss.isFacing(1)) {
                                                            boss.setFacing(2);
                                                            boss.setX(boss.boxWidth - boss.boxLeft);
                                                        } else {
                                                            boss.setFacing(1);
                                                            boss.setX(camera.getMapWidth() - boss.boxWidth + boss.boxLeft);
                                                        }
                                                    }
                                                    break;
                                                case 13:
                                                    // Same edge swap as above, on frame 8.
                                                    if (boss.getAnimation().getElapsed() == 8) {
                                                        if (boss.isFacing(1)) {
                                                            boss.setFacing(2);
                                                            boss.setX(boss.boxWidth - boss.boxLeft);
                                                        } else {
                                                            boss.setFacing(1);
                                                            boss.setX(camera.getMapWidth() - boss.boxWidth + boss.boxLeft);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            if (!boss.isAlive()) {
                                                if (exitDelay > 0) {
                                                    exitDelay--;
                                                    break;
                                                }
                                                if (!host.busy) {
                                                    takeExit(-23);
                                                }
                                                break;
                                            }
                                            switch (boss.getState()) {
                                                case 1:
                                                    if (!boss.isLocked()) {
                                                        int roll = GameCanvas.randomSmall(999);
                                                        // Type 3 rolls: 0 to 2 give 11, 3 to 4 give 12, 5 to
                                                        // 7 give 13, and 8 to 9 give 2. Its charge runs
                                                        // until a map edge, then it turns around and returns
                                                        // to state 1.
                                                        if (roll % 10 < 3) {
                                                            boss.setState(11);
                                                        } else if (roll % 10 < 5) {
                                                            boss.setState(12);
                                                        } else if (roll % 10 < 8) {
                                                            boss.setState(13);
                                                        } else {
                                                            boss.setState(2);
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    if (boss.isFacing(1)) {
                                                        if (boss.getX() - boss.boxLeft < 0) {
                                                            boss.setState(1);
                                                            boss.setFacing(2);
                                                            boss.setX(boss.boxWidth - boss.boxLeft);
                                                            boss.setSpeedX(0);
                                                            break;
                                                        }
                                                        boss.setSpeedX(-12);
                                                        break;
                                                    }
                                                    if (boss.getX() + boss.boxLeft > camera.getMapWidth()) {
                                                        boss.setState(1);
                                                        boss.setFacing(1);
                                                        boss.setX(camera.getMapWidth() - boss.boxWidth + boss.boxLeft);
                                                        boss.setSpeedX(0);
                                                        break;
                                                    }
                                                    boss.setSpeedX(12);
                                                    break;
                                                case 4:
                                                    if (boss.getAnimation().isFinished()) {
                                                        boss.launchAt(camera.getCameraX() - camera.getViewX() + 120,
                                                                camera.getCameraY() - camera.getViewY() + 160);
                                                        exitDelay = 70;
                                                    }
                                                    break;
                                                case 13:
                                                    // Inside the map, a finished state-13 animation
                                                    // chooses state 2 when the player is on the side the
                                                    // boss faces away from, and repeats state 13
                                                    // otherwise. At the edge the boss is pinned in
                                                    // place. If the animation's elapsed count is below 7
                                                    // it is set to frame 8; once the animation finishes,
                                                    // the boss turns inward and idles.
                                                    if (boss.isFacing(1)) {
                                                        if (boss.getX() - boss.boxLeft > 0) {
                                                            if (boss.getAnimation().isFinished()) {
                                                                if (player.getX() > boss.getX()) {
                                                                    boss.setState(2);
                                                                } else {
                                                                    boss.setState(13);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        boss.setX(boss.boxLeft);
                                                        if (boss.getAnimation().isFinished()) {
                                                            boss.setX(boss.boxWidth - boss.boxLeft);
                                                            boss.setFacing(2);
                                                            boss.setState(1);
                                                            break;
                                                        }
                                                        if (boss.getAnimation().getElapsed() < 7) {
                                                            boss.getAnimation().setFrame(8);
                                                        }
                                                        break;
                                                    }
                                                    if (boss.getX() + boss.boxLeft < camera.getMapWidth()) {
                                                        if (boss.getAnimation().isFinished()) {
                                                            if (player.getX() < boss.getX()) {
                                                                boss.setState(2);
                                                            } else {
                                                                boss.setState(13);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    boss.setX(camera.getMapWidth() - boss.boxLeft);
                                                    if (boss.getAnimation().isFinished()) {
                                                        boss.setX(camera.getMapWidth() - boss.boxWidth + boss.boxLeft);
                                                        boss.setFacing(1);
                                                        boss.setState(1);
                                                        break;
                                                    }
                                                    if (boss.getAnimation().getElapsed() < 7) {
                                                        boss.getAnimation().setFrame(8);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            if (!boss.isAlive()) {
                                                if (exitDelay > 0) {
                                                    exitDelay--;
                                                    break;
                                                }
                                                if (!host.busy) {
                                                    takeExit(-24);
                                                }
                                                break;
                                            }
                                            switch (boss.getState()) {
                                                case 1:
                                                    if (!boss.isLocked()) {
                                                        int roll = GameCanvas.randomSmall(999);
                                                        // Type 4 rolls: 0 to 2 give 11, 3 to 5 give 12, 6 to
                                                        // 7 give 13, and 8 to 9 give 2.
                                                        if (roll % 10 < 3) {
                                                            boss.setState(11);
                                                        } else if (roll % 10 < 6) {
                                                            boss.setState(12);
                                                        } else if (roll % 10 < 8) {
                                                            boss.setState(13);
                                                        } else {
                                                            boss.setState(2);
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    if (boss.isFacing(1)) {
                                                        if (boss.getX() - boss.boxLeft < 0) {
                                                            boss.setState(1);
                                                            boss.setFacing(2);
                                                            boss.setX(boss.boxWidth - boss.boxLeft);
                                                            boss.setSpeedX(0);
                                                            break;
                                                        }
                                                        boss.setSpeedX(-12);
                                                        break;
                                                    }
                                                    if (boss.getX() + boss.boxLeft > camera.getMapWidth()) {
                                                        boss.setState(1);
                                                        boss.setFacing(1);
                                                        boss.setX(camera.getMapWidth() - boss.boxWidth + boss.boxLeft);
                                                        boss.setSpeedX(0);
                                                        break;
                                                    }
                                                    boss.setSpeedX(12);
                                                    break;
                                                case 4:
                                                    if (boss.getAnimation().isFinished()) {
                                                        boss.launchAt(camera.getCameraX() - camera.getViewX() + 120,
                                                                camera.getCameraY() - camera.getViewY() + 160);
                                                        exitDelay = 30;
                                                    }
                                                    break;
                                                case 12:
                                                    if (boss.getAnimation().getElapsed() == 8) {
                                                        // On frame 8 a kind-61 bullet is fired, and every
                                                        // kind-61 bullet is moved to the player's x. The
                                                        // scan stops at the first empty bullet slot.
                                                        boss.fireBullet(61);
                                                        if (boss.getBullets() != null) {
                                                            for (int j = 0; j < boss.getBullets().length
                                                                    && boss.getBullets()[j] != null; j++) {
                                                                if (boss.getBullets()[j].isType(61)) {
                                                                    boss.getBullets()[j].setX(player.getX());
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The boss updates before its drops and bullets are moved, so
                                    // new bullets fired above get their first physics step this
                                    // frame.
                                    boss.update();
                                    if (boss.getDrops() != null) {
                                        for (int j = 0; j < boss.getDrops().length; j++) {
                                            if (boss.getDrops()[j] != null && !boss.getDrops()[j].isLanded()) {
                                                boss.getDrops()[j].setSpeedY(boss.getDrops()[j].getSpeedY() + 4);
                                                moveSprite(boss.getDrops()[j]);
                                                boss.getDrops()[j].update();
                                            }
                                        }
                                    }
                                    if (boss.getBullets() != null) {
                                        for (int j = 0; j < boss.getBullets().length; j++) {
                                            if (boss.getBullets()[j] != null) {
                                                // vertical centre of the player, used by homing bullets
                                                int targetY = player.getY() - player.boxTop + (player.boxHeight >> 1);
                                                // Bullets hitting the ground line at y 340 minus the
                                                // ground offset are handled by kind. Kinds 21 to 25
                                                // fall with gravity 4 and kinds 31 to 35 with
                                                // gravity 2; both become kind 99, which is removed
                                                // when its animation ends. Kinds 26 to 29 and 51 to
                                                // 54 are hidden with an effect, and kinds 41 to 46
                                                // measure the bottom of their box instead.
                                                switch (boss.getBullets()[j].getKind()) {
                                                    case 21:
                                                    case 22:
                                                    case 23:
                                                    case 24:
                                                    case 25:
                                                        boss.getBullets()[j].setSpeedY(boss.getBullets()[j].getSpeedY() + 4);
                                                        if (boss.getBullets()[j].getY() + boss.getBullets()[j].getSpeedY() >= 340 - camera.getGroundOffset()) {
                                                            boss.getBullets()[j].setY(340 - camera.getGroundOffset());
                                                            boss.getBullets()[j].setSpeedX(0);
                                                            boss.getBullets()[j].setSpeedY(0);
                                                            BulletFactory.transform(boss.getBullets()[j], 99);
                                                        }
                                                        break;
                                                    case 26:
                                                    case 27:
                                                    case 28:
                                                    case 29:
                                                        // A dead bullet is removed once removable, and the
                                                        // index steps back so the same slot is examined
                                                        // again. continue skips its update.
                                                        if (!boss.getBullets()[j].isAlive()) {
                                                            if (boss.getBullets()[j].isRemovable()) {
                                                                boss.removeBullet(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        // Kinds 26 to 29 get no gravity here; they stop only
                                                        // when their next step would reach the ground line.
                                                        if (boss.getBullets()[j].getY() + boss.getBullets()[j].getSpeedY() >= 340 - camera.getGroundOffset()) {
                                                            boss.getBullets()[j].setY(340 - camera.getGroundOffset());
                                                            boss.getBullets()[j].setSpeedX(0);
                                                            boss.getBullets()[j].setSpeedY(0);
                                                            boss.getBullets()[j].setVisible(false);
                                                            boss.getBullets()[j].playEffect(2, boss.getBullets()[j].getX(), boss.getBullets()[j].getY() - 5);
                                                        }
                                                        break;
                                                    case 31:
                                                    case 32:
                                                    case 33:
                                                    case 34:
                                                    case 35:
                                                        boss.getBullets()[j].setSpeedY(boss.getBullets()[j].getSpeedY() + 2);
                                                        if (boss.getBullets()[j].getY() + boss.getBullets()[j].getSpeedY() >= 340 - camera.getGroundOffset()) {
                                                            boss.getBullets()[j].setY(340 - camera.getGroundOffset());
                                                            boss.getBullets()[j].setSpeedX(0);
                                                            boss.getBullets()[j].setSpeedY(0);
                                                            BulletFactory.transform(boss.getBullets()[j], 99);
                                                        }
                                                        break;
                                                    case 41:
                                                    case 42:
                                                    case 43:
                                                    case 44:
                                                    case 45:
                                                    case 46:
                                                        if (!boss.getBullets()[j].isAlive()) {
                                                            if (boss.getBullets()[j].isRemovable()) {
                                                                boss.removeBullet(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (boss.getBullets()[j].getY() + boss.getBullets()[j].getSpeedY() - boss.getBullets()[j].boxTop
                                                                + boss.getBullets()[j].boxHeight >= 340 - camera.getGroundOffset()) {
                                                            boss.getBullets()[j]
                                                                    .setY(340 - camera.getGroundOffset() - boss.getBullets()[j].boxHeight + boss.getBullets()[j].boxTop);
                                                            boss.getBullets()[j].setSpeedX(0);
                                                            boss.getBullets()[j].setSpeedY(0);
                                                            boss.getBullets()[j].setVisible(false);
                                                            boss.getBullets()[j].playEffect(22, boss.getBullets()[j].getX(), boss.getBullets()[j].getY());
                                                        }
                                                        break;
                                                    case 51:
                                                    case 52:
                                                    case 53:
                                                    case 54:
                                                        if (!boss.getBullets()[j].isAlive()) {
                                                            if (boss.getBullets()[j].isRemovable()) {
                                                                boss.removeBullet(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (boss.getBullets()[j].getY() + boss.getBullets()[j].getSpeedY() >= 340 - camera.getGroundOffset()) {
                                                            boss.getBullets()[j].setY(340 - camera.getGroundOffset());
                                                            boss.getBullets()[j].setSpeedX(0);
                                                            boss.getBullets()[j].setSpeedY(0);
                                                            boss.getBullets()[j].setVisible(false);
                                                            boss.getBullets()[j].playEffect(2, boss.getBullets()[j].getX(), boss.getBullets()[j].getY() - 5);
                                                        }
                                                        break;
                                                    case 61:
                                                        // Kinds 61 and 99 live exactly as long as their
                                                        // animation.
                                                        if (boss.getBullets()[j].getAnimation().isFinished()) {
                                                            boss.removeBullet(j);
                                                            j--;
                                                            continue;
                                                        }
                                                        break;
                                                    case 62:
                                                        // After three frames, a kind-62 bullet above the
                                                        // player's middle turns into a descending kind 63
                                                        // that moves along its facing at its own speed and
                                                        // lift.
                                                        if (boss.getBullets()[j].getAnimation().getElapsed() >= 3 && targetY > boss.getBullets()[j].getY()) {
                                                            BulletFactory.transform(boss.getBullets()[j], 63);
                                                            boss.getBullets()[j]
                                                                    .setSpeedX(boss.getBullets()[j].isFacing(1) ? -boss.getBullets()[j].getSpeed()
                                                                    : boss.getBullets()[j].getSpeed());
                                                            boss.getBullets()[j].setSpeedY(boss.getBullets()[j].getLift());
                                                        }
                                                        break;
                                                    case 63:
                                                        if (!boss.getBullets()[j].isAlive()) {
                                                            if (boss.getBullets()[j].isRemovable()) {
                                                                boss.removeBullet(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (boss.getBullets()[j].getY() + boss.getBullets()[j].getSpeedY() - boss.getBullets()[j].boxTop
                                                                + boss.getBullets()[j].boxHeight >= 320 - camera.getGroundOffset()) {
                                                            boss.getBullets()[j]
                                                                    .setY(320 - camera.getGroundOffset() - boss.getBullets()[j].boxHeight + boss.getBullets()[j].boxTop);
                                                            boss.getBullets()[j].setSpeedX(0);
                                                            boss.getBullets()[j].setSpeedY(0);
                                                            boss.getBullets()[j].setVisible(false);
                                                            boss.getBullets()[j]
                                                                    .playEffect(2, boss.getBullets()[j].getX(),
                                                                    boss.getBullets()[j].getY() - boss.getBullets()[j].boxTop + boss.getBullets()[j].boxHeight - 5);
                                                            continue;
                                                        }
                                                        switch (boss.getBullets()[j].getFacing()) {
                                                            case 1:
                                                                if (player.getX() > boss.getBullets()[j].getX()) {
                                                                    if (targetY > boss.getBullets()[j].getY()) {
                                                                        BulletFactory.transform(boss.getBullets()[j], 64);
                                                                        if (Math.abs(player.getX() - boss.getBullets()[j].getX()) < 10) {
                                                                            boss.getBullets()[j].setX(player.getX());
                                                                        }
                                                                        boss.getBullets()[j].setSpeedX(boss.getBullets()[j].getSpeed());
                                                                        boss.getBullets()[j].setSpeedY(boss.getBullets()[j].getLift());
                                                                    }
                                                                    break;
                                                                }
                                                                if (Math.abs(boss.getBullets()[j].getY() - targetY)
                                                                        < Math.abs(boss.getBullets()[j].getSpeedY())) {
                                                                    BulletFactory.transform(boss.getBullets()[j], 62);
                                                                    boss.getBullets()[j].setY(targetY);
                                                                    boss.getBullets()[j].setSpeedX(-boss.getBullets()[j].getSpeed());
                                                                    boss.getBullets()[j].setSpeedY(boss.getBullets()[j].getLift());
                                                                }
                                                                break;
                                                            case 2:
                                                                if (player.getX() < boss.getBullets()[j].getX()) {
                                                                    if (targetY > boss.getBullets()[j].getY()) {
                                                                        BulletFactory.transform(boss.getBullets()[j], 64);
                                                                        if (Math.abs(player.getX() - boss.getBullets()[j].getX()) < 10) {
                                                                            boss.getBullets()[j].setX(player.getX());
                                                                        }
                                                                        boss.getBullets()[j].setSpeedX(boss.getBullets()[j].getSpeed());
                                                                        boss.getBullets()[j].setSpeedY(boss.getBullets()[j].getLift());
                                                                    }
                                                                    break;
                                                                }
                                                                if (Math.abs(boss.getBullets()[j].getY() - targetY)
                                                                        < Math.abs(boss.getBullets()[j].getSpeedY())) {
                                                                    BulletFactory.transform(boss.getBullets()[j], 62);
                                                                    boss.getBullets()[j].setY(targetY);
                                                                    boss.getBullets()[j].setSpeedX(boss.getBullets()[j].getSpeed());
                                                                    boss.getBullets()[j].setSpeedY(boss.getBullets()[j].getLift());
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case 64:
                                                        // Kind 64 returns to homing kind 63 as soon as the
                                                        // player moves sideways while still below it, facing
                                                        // toward the player.
                                                        if (player.getX() != boss.getBullets()[j].getX() && targetY > boss.getBullets()[j].getY()) {
                                                            BulletFactory.transform(boss.getBullets()[j], 63);
                                                            boss.getBullets()[j].setFacing(player.getX() > boss.getBullets()[j].getX() ? 2 : 1);
                                                            boss.getBullets()[j]
                                                                    .setSpeedX(boss.getBullets()[j].isFacing(1) ? -boss.getBullets()[j].getSpeed()
                                                                    : boss.getBullets()[j].getSpeed());
                                                            boss.getBullets()[j].setSpeedY(boss.getBullets()[j].getLift());
                                                        }
                                                        break;
                                                    case 99:
                                                        if (boss.getBullets()[j].getAnimation().isFinished()) {
                                                            boss.removeBullet(j);
                                                            j--;
                                                            continue;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                boss.getBullets()[j].update();
                                            }
                                        }
                                    }
                                }
                            } else {
                                Pickup pickup = (Pickup) sprites[i];
                                if (pickup != null) {
                                    // Other objects: kind 6 plays an effect on its fifth frame,
                                    // and kinds 32, 33 and 35 drift across the map and wrap
                                    // around.
                                    switch (pickup.getKind()) {
                                        case 6:
                                            if (pickup.getAnimation().getElapsed() == 5) {
                                                pickup.playEffect(31, pickup.getX(), pickup.getY());
                                            }
                                            break;
                                        case 32:
                                            // Kind 32 re-enters at the right map edge once it is
                                            // 100 px past the left one.
                                            if (pickup.getX() + 100 < 0) {
                                                pickup.setX(camera.getMapWidth());
                                            }
                                            break;
                                        case 33:
                                            // Kind 33 wraps in both directions with a 330 px
                                            // margin, so it is fully off map before it reappears.
                                            if (pickup.getSpeedX() < 0) {
                                                if (pickup.getX() + 330 < 0) {
                                                    pickup.setX(camera.getMapWidth());
                                                }
                                                break;
                                            }
                                            if (pickup.getX() > camera.getMapWidth()) {
                                                pickup.setX(-330);
                                            }
                                            break;
                                        case 35:
                                            // Kind 35 moves back by one loop length, 512 on maps
                                            // narrower than 1000 and 1152 otherwise. A leftward
                                            // object at x -130 on a 900-wide map moves to 382.
                                            if (pickup.getSpeedX() < 0) {
                                                if (pickup.getX() + 128 <= 0) {
                                                    if (camera.getMapWidth() < 1000) {
                                                        pickup.setX(pickup.getX() + 512);
                                                        break;
                                                    }
                                                    pickup.setX(pickup.getX() + 1152);
                                                }
                                                break;
                                            }
                                            if (pickup.getX() >= camera.getMapWidth()) {
                                                if (camera.getMapWidth() < 1000) {
                                                    pickup.setX(pickup.getX() - 512);
                                                    break;
                                                }
                                                pickup.setX(pickup.getX() - 1152);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    pickup.update();
                                }
                            }
                        }
                    }
                }
                // The player moves before summon effects and block contact. collideWalls then
                // keeps the result inside the map, and followCamera runs last so the view centres
                // on the final position.
                updatePlayer();
                updateSummon();
                updateSprites();
                collideWalls();
                player.updateBounds();
                followCamera();
                player.updateEffects();
                return;
            }
            case 3:
                updateLoading();
                return;
            case 5:
                updateActors();
                // Grows the popup by one step per frame, as set by growPopup.
                if (popupGrowCount > 0) {
                    popupHeight += popupGrowStep;
                    popupGrowCount--;
                }
                break;
            default:
                break;
        }
    }

    public final void render(final Graphics g) {
        // Draws the current state. State 2 also reads keys here: it draws the level list and moves
        // its cursor.
        switch (state) {
            case 1:
                drawWorld(g);
                return;
            case 2:
                GameCanvas.fillScreen(0);
                g.setColor(16777215);
                // Levels are listed 23 px apart from y 10, centred at x 120 using the MIDP HCENTER
                // and TOP anchor.
                for (int i = 0; i < levelCount; i++) {
                    final String itemName = "\u7b2c" + (i + 1) + "\u5173";
                    g.drawString(itemName, 120, 10 + i * 23, 17);
                    if (i == levelIndex) {
                        // The shift binds after the subtraction, so the marker's right edge lands
                        // at (240 - text width) / 2, just left of the centred label.
                        g.drawString(">", 240 - GameCanvas.font.stringWidth(itemName) >> 1, 10 + i * 23, 24);
                    }
                }
                // Fire or the left soft key starts the chosen level; up and down move the cursor
                // through GameCanvas index helpers; key 48 opens state 4.
                switch (GameCanvas.lastKey) {
                    case -6:
                    case -5:
                    case 53:
                        resetStage();
                        return;
                    case -2:
                    case 56:
                        levelIndex = GameCanvas.nextIndex(levelIndex, levelCount, true);
                        return;
                    case -1:
                    case 50:
                        levelIndex = GameCanvas.previousIndex(levelIndex, levelCount, true);
                        return;
                    case 48:
                        requestState(4);
                        changeState();
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // The map exists only after setupStage phase 3, so the background is drawn under
                // the loading bar only in the map-building modes and after frame 5. The bar value
                // is twice frameCounter, about 100 when loading ends.
                if ((loadMode == 4 || loadMode == 2) && frameCounter > 5) {
                    drawBackground(g);
                }
                host.menu.drawLoading(g, frameCounter << 1);
                return;
            case 4:
                host.menu.drawPuzzle(g);
                return;
            case 5:
                // Scene state: backdrop, an optional wait label, the popup picture in a frame 5 px
                // wider on each side, then a transition clipped to the popup height, then the
                // portraits.
                MenuScreen.fillRetryBackground();
                if (host.layer == 1 || host.layer == 2) {
                    host.menu.drawWaitLabel(g);
                }
                if (popupVisible) {
                    Image popupImage = host.menu.getPopupImage(popupIndex);
                    g.setColor(16777215);
                    g.fillRect((240 - popupWidth >> 1) - 5, 45, popupWidth + 10, popupHeight + 10);
                    ImageDrawer.setClip(g, 0, 50, 240, popupHeight);
                    // Popup 15 has no picture, since showPopup narrows the map view into the popup
                    // area for it; the map is drawn instead.
                    if (popupImage == null) {
                        drawBackground(g);
                    } else {
                        g.drawImage(popupImage, 120 + popupX, 50 + popupY, 17);
                    }
                    ImageDrawer.resetClip(g);
                }
                if (transition != null) {
                    ImageDrawer.setClip(g, 0, 50, 240, popupHeight);
                    transition.draw(120, 160);
                    ImageDrawer.resetClip(g);
                    // A finished transition resumes the host script that playTransition paused,
                    // then is dropped.
                    if (transition.isFinished()) {
                        host.resumeScript();
                        transition = null;
                    }
                }
                drawActors(g);
                return;
            case 7:
                drawWorld(g);
                host.menu.drawStatusMenu(g);
                return;
            case 8:
                GameCanvas.fillScreen(16777215);
                updateShake();
                drawBackground(g);
                if (transition != null) {
                    // The transition plays at the map's centre converted to screen coordinates.
                    transition.draw(camera.getViewX() - camera.getCameraX() + (camera.getMapWidth() >> 1),
                            camera.getViewY() - camera.getCameraY() + (camera.getMapHeight() >> 1));
                    // From frame 15 of a fade-to-white transition, white is laid over the view
                    // with strength (elapsed - 15) * 20, for example 100 at frame 20.
                    if (fadeToWhite && transition.getAnimation().getElapsed() > 14) {
                        MenuScreen.drawAlphaFill(camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight(), 16777215,
                                (transition.getAnimation().getElapsed() - 15) * 20);
                    }
                    if (transition.isFinished()) {
                        host.resumeScript();
                        transition = null;
                        if (fadeToWhite) {
                            fadeToWhite = false;
                        }
                    }
                }
                return;
            case 9:
                host.menu.drawCurtain(g);
                return;
            case 10:
                drawWorld(g);
                host.menu.drawContinueBanner(g);
                return;
            case 11:
                drawWorld(g);
                host.menu.drawIntroBanner(g);
                return;
            case 12:
                host.menu.drawShop(g);
                return;
            case 13:
            case 14:
                host.menu.drawSaveMenu(g);
                break;
            case 15:
                host.menu.drawPuzzle(g);
                host.menu.drawStageIntro(g);
                return;
            case 16:
                host.menu.drawRetryBanner(g);
                return;
            default:
                break;
        }
    }

    /**
     * Begins a load in the given mode; all loading work then happens in updateLoading while state
     * 3 is current.
     */
    public final void start(final byte mode) {
        loadMode = mode;
        frameCounter = 0;
        requestState(3);
        changeState();
    }

    // loading sequence: the stage is built over the first frames, then the target state is entered
    private void updateLoading() {
        // Modes 1, 3 and 5 call setupStage only for phases 0 and 1, so they close stores but build
        // no map. Modes 2 and 4 pass every frame number, and setupStage acts on phases 1, 3, 4 and
        // 5. All modes finish once frameCounter passes 50.
        switch (loadMode) {
            case 1:
                if (frameCounter < 2) {
                    setupStage(frameCounter);
                }
                frameCounter++;
                // Modes 1 and 3 hand control back to the host script and stay in state 3.
                if (frameCounter > 50) {
                    host.resumeScript();
                    return;
                }
                break;
            case 2:
                setupStage(frameCounter);
                frameCounter++;
                if (frameCounter > 50) {
                    // Mode 2, used by resetStage, shows the curtain state 9 next; mode 4, used by
                    // exits, goes straight back to play.
                    requestState(9);
                    changeState();
                    return;
                }
                break;
            case 3:
                if (frameCounter < 2) {
                    setupStage(frameCounter);
                }
                frameCounter++;
                if (frameCounter > 50) {
                    host.resumeScript();
                    return;
                }
                break;
            case 4:
                setupStage(frameCounter);
                frameCounter++;
                if (frameCounter > 50) {
                    requestState(1);
                    changeState();
                    return;
                }
                break;
            case 5:
                if (frameCounter < 2) {
                    setupStage(frameCounter);
                }
                frameCounter++;
                if (frameCounter > 50) {
                    // Mode 5 leaves this screen: the state becomes 0, the engine is asked for
                    // state 2, and the host deactivates it.
                    requestState(0);
                    changeState();
                    GameEngine.requestState(2);
                    host.deactivate();
                }
                break;
            default:
                break;
        }
    }

    private void setupStage(final int phase) {
        // Phases must run in order, because phase 4 reads the map that phase 3 loads and phase 5
        // searches the objects that phase 4 builds.
        switch (phase) {
            case 1:
                ResourceLoader.closeAll();
                // A shake left over from the previous scene is cancelled so it does not carry into
                // the new map.
                if (shaking) {
                    shaking = false;
                    return;
                }
                break;
            case 3:
                // The view is reused across loads and only its bounds change. The ground offset is
                // set only at level start, when mapSlot is -1; a map entered through an exit keeps
                // the previous one.
                if (camera == null) {
                    camera = new Viewport(StoryData.getScreenRect());
                } else {
                    camera.setBounds(StoryData.getScreenRect());
                }
                camera.loadMap(mapRow, mapCol);
                if (mapSlot < 0) {
                    camera.setGroundOffset(StoryData.getGroundOffset(levelIndex));
                }
                // The ground strip image depends on the world: world 0 uses image 0, worlds 3 and
                // 4 use image 3, and the rest use image 1.
                switch (worldOf(levelIndex)) {
                    case 0:
                        groundTile = ResourceLoader.getStore(6).getImage(0);
                        break;
                    case 3:
                    case 4:
                        groundTile = ResourceLoader.getStore(6).getImage(3);
                        break;
                    default:
                        groundTile = ResourceLoader.getStore(6).getImage(1);
                        break;
                }
                ResourceLoader.releaseFixedStore(6);
                return;
            case 4: {
                // Each object row holds x, y, type code, a value, a zero-based kind and a facing
                // flag. Type 3 becomes a Mob, 4 a Boss, and anything else a Pickup of that kind.
                // Facing 0 maps to 1, anything else to 2.
                sprites = new Actor[camera.getObjectCount()];
                int[][] objects = camera.getObjectEntries();
                switchIndex = -1;
                for (int i = 0; i < camera.getObjectCount(); i++) {
                    if (objects[i][2] == 3) {
                        Mob mob = new Mob();
                        mob.setKind(objects[i][4] + 1);
                        if (mob.isKind(7)) {
                            mob.setPosition(objects[i][0] + mob.getSpawnOffX(), objects[i][1] + mob.getSpawnOffY());
                        } else {
                            // Grounded objects snap to the floor line of the tile row they start
                            // in. With row height 32, ground offset 8 and y 70, the result is (70
                            // / 32 + 1) * 32 - 8 = 88. Mob kind 7 keeps its raw height.
                            mob.setPosition(objects[i][0] + mob.getSpawnOffX(),
                                    ((objects[i][1] + mob.getSpawnOffY()) / camera.getRowHeight() + 1) * camera.getRowHeight() - camera.getGroundOffset());
                        }
                        mob.setFacing(objects[i][5] == 0 ? 1 : 2);
                        mob.setLimit(objects[i][3]);
                        mob.setState(2);
                        sprites[i] = mob;
                    } else if (objects[i][2] == 4) {
                        Boss boss = new Boss();
                        boss.setType(objects[i][4] + 1);
                        boss.setPosition(objects[i][0] + boss.getSpawnOffX(),
                                ((objects[i][1] + boss.getSpawnOffY()) / camera.getRowHeight() + 1) * camera.getRowHeight() - camera.getGroundOffset());
                        boss.setFacing(objects[i][5] == 0 ? 1 : 2);
                        boss.setState(1);
                        // Boss types 3 and 4 sit 10 px above the floor line; drawWorld draws their
                        // shadows back on the ground line.
                        if (boss.isType(3)) {
                            boss.setY(boss.getY() - 10);
                        } else if (boss.isType(4)) {
                            boss.setY(boss.getY() - 10);
                        }
                        sprites[i] = boss;
                    } else {
                        Pickup pickup = new Pickup();
                        pickup.setValue(objects[i][3]);
                        pickup.setKind(objects[i][2]);
                        pickup.setFacing(objects[i][5] == 0 ? 1 : 2);
                        if (pickup.isType(22)) {
                            switchIndex = i;
                        }
                        // Pickup kinds 0, 1, 14, 21 and 22 snap to the floor. Kinds 6, 7, 15, 16
                        // and 23 keep their height plus a spawn offset, and all others use the raw
                        // position.
                        switch (pickup.getKind()) {
                            case 0:
                            case 1:
                            case 14:
                            case 21:
                            case 22:
                                pickup.setPosition(objects[i][0] + pickup.getSpawnOffX(),
                                        ((objects[i][1] + pickup.getSpawnOffY()) / camera.getRowHeight() + 1) * camera.getRowHeight() - camera.getGroundOffset());
                                break;
                            case 6:
                            case 7:
                            case 15:
                            case 16:
                            case 23:
                                pickup.setPosition(objects[i][0] + pickup.getSpawnOffX(), objects[i][1] + pickup.getSpawnOffY());
                                break;
                            default:
                                pickup.setPosition(objects[i][0], objects[i][1]);
                                break;
                        }
                        sprites[i] = pickup;
                    }
                }
                spriteGrid = new SpriteDrawer(sprites);
                camera.setSpriteDrawer(spriteGrid);
                return;
            }
            case 5: {
                // The player starts at the type-0 pickup whose value equals mapSlot; if several
                // match, the last one wins, and with no match it starts at (0, 0).
                int spawnId = mapSlot;
                int[] spawn = new int[2];
                if (sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        Pickup pickup;
                        if (sprites[i] != null && !(sprites[i] instanceof Mob) && !(sprites[i] instanceof Boss)
                                && (pickup = (Pickup) sprites[i]).isType(0) && pickup.getValue() == spawnId) {
                            spawn[0] = pickup.getX();
                            spawn[1] = pickup.getY();
                        }
                    }
                }
                if (player == null) {
                    player = new Player();
                }
                player.setState(1);
                player.setPosition(spawn[0], spawn[1]);
                player.setFacing(2);
                followCamera();
                // A type-22 pickup whose switch the player already holds is removed, so it cannot
                // be collected again.
                if (switchIndex >= 0 && player.getSwitches()[((Pickup) sprites[switchIndex]).getValue()] > 0) {
                    sprites[switchIndex] = null;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws play in layers: background, objects, player with gauges, summon, object and player
     * overlays, front parts, the camera's front layer, the HUD, and the hit health bars. Map
     * positions turn into screen positions by subtracting cameraX - viewX and cameraY - viewY.
     */
    private void drawWorld(final Graphics g) {
        GameCanvas.fillScreen(16777215);
        updateShake();
        drawBackground(g);
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    // Off-screen objects are not drawn but their animations still advance, so they
                    // stay in step. Mobs in state 5 are always drawn.
                    if (!isOnScreen(sprites[i]) && (!(sprites[i] instanceof Mob) || !sprites[i].hasState(5))) {
                        if (sprites[i].getAnimation() != null && sprites[i].isAlive()) {
                            sprites[i].getAnimation().advance();
                        }
                    } else if (sprites[i] instanceof Mob) {
                        ((Mob) sprites[i]).draw(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else if (sprites[i] instanceof Boss) {
                        // Boss types 3 and 4 get a shadow on the ground line, 340 or 320 minus the
                        // ground offset, shifted 15 or 12 px toward their facing side.
                        if (((Boss) sprites[i]).isType(3) && sprites[i].isAlive()) {
                            host.menu.drawShadow(g, sprites[i].getX() + (sprites[i].isFacing(1) ? -15 : 15) - (camera.getCameraX() - camera.getViewX()),
                                    340 - camera.getGroundOffset() - (camera.getCameraY() - camera.getViewY()));
                        } else if (((Boss) sprites[i]).isType(4) && sprites[i].isAlive()) {
                            host.menu.drawShadow(g, sprites[i].getX() + (sprites[i].isFacing(1) ? -12 : 12) - (camera.getCameraX() - camera.getViewX()),
                                    320 - camera.getGroundOffset() - (camera.getCameraY() - camera.getViewY()));
                        }
                        ((Boss) sprites[i]).draw(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else {
                        ((Pickup) sprites[i]).draw(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    }
                }
            }
        }
        player.render(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        // Player state 5 shows a 70-wide gauge above the head; state 8 shows a 50-wide gauge only
        // between animation frames 3 and 6.
        if (player.hasState(5)) {
            host.menu.drawGauge(g, player.getX() - (camera.getCameraX() - camera.getViewX()),
                    player.getY() - player.boxTop - 20 - (camera.getCameraY() - camera.getViewY()), 70, player.getGaugeValue());
        } else if (player.hasState(8) && player.getAnimation().getElapsed() > 2 && player.getAnimation().getElapsed() < 7) {
            host.menu.drawGauge(g, player.getX() - (camera.getCameraX() - camera.getViewX()),
                    player.getY() - player.boxTop - 20 - (camera.getCameraY() - camera.getViewY()), 50, player.getGaugeValue());
        }
        if (summon != null) {
            summon.draw(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (sprites[i] instanceof Mob) {
                        ((Mob) sprites[i]).drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else if (sprites[i] instanceof Boss) {
                        ((Boss) sprites[i]).drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else {
                        ((Pickup) sprites[i]).drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    }
                }
            }
        }
        player.drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (sprites[i] instanceof Mob) {
                        ((Mob) sprites[i]).drawFront(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else if (sprites[i] instanceof Boss) {
                        ((Boss) sprites[i]).drawFront(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else {
                        ((Pickup) sprites[i]).drawFront(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    }
                }
            }
        }
        // Summon types 3, 4 and 22 are drawn after the camera's front layer so they cover it;
        // other summons are drawn beneath it.
        if (summon != null && !summon.isType(4) && !summon.isType(3) && !summon.isType(22)) {
            summon.drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        }
        player.drawFront(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        if (camera != null) {
            camera.drawCurrent();
        }
        if (summon != null && (summon.isType(4) || summon.isType(3) || summon.isType(22))) {
            summon.drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        }
        host.menu.drawStageBanner(g, camera.getViewX(), camera.getViewY(), camera.getViewWidth(), 15);
        host.menu.drawStatusPanel(g, camera.getViewX(), camera.getViewY() + 17);
        final int anchorX = camera.getViewX() + camera.getViewWidth();
        final int baseY = camera.getViewY() + 17;
        // health bars of recently hit enemies
        if (hitsActive && hitSprites != null && sprites != null) {
            for (int i = 0; i < hitSprites.length; i++) {
                // Each hit slot is one HUD row 25 px tall under the status panel. A sprite that
                // has entered state 4 starts fading out of its slot.
                if (hitSprites[i] >= 0 && sprites[hitSprites[i]] != null) {
                    if (sprites[hitSprites[i]] instanceof Mob) {
                        if (sprites[hitSprites[i]].hasState(4)) {
                            fadeHit(i);
                        }
                    } else if (sprites[hitSprites[i]] instanceof Boss && sprites[hitSprites[i]].hasState(4)) {
                        fadeHit(i);
                    }
                    // During fading the timer rises once per frame, and the bar is skipped on even
                    // counts above 3, which makes it blink. At 12 the slot is freed. Counts 1 to 3
                    // draw it, 4 hides it, 5 draws it, and so on.
                    if (hitDone[i]) {
                        hitTimers[i]++;
                        if (hitTimers[i] % 2 == 0 && hitTimers[i] > 3) {
                            if (hitTimers[i] == 12) {
                                hitSprites[i] = -1;
                                hitDone[i] = false;
                            }
                            continue;
                        }
                    }
                    Image icon = null;
                    if (sprites[hitSprites[i]] instanceof Mob) {
                        // The icons in store 92 hold mob kinds from image 0 and boss types from
                        // image 12 onward, both one-based.
                        icon = MenuScreen.getStore(92).getImage(0 + ((Mob) sprites[hitSprites[i]]).getKind() - 1);
                    } else if (sprites[hitSprites[i]] instanceof Boss) {
                        icon = MenuScreen.getStore(92).getImage(12 + ((Boss) sprites[hitSprites[i]]).getType() - 1);
                    }
                    if (icon != null) {
                        final int barRight = anchorX - icon.getWidth() - 3;
                        final int barTop = baseY + i * 25 + (icon.getHeight() >> 1) - 3;
                        g.drawImage(icon, anchorX, baseY + i * 25, 24);
                        MenuScreen.getStore(92).getImage(16);
                        ImageDrawer.drawTransformed(MenuScreen.getStore(92).image, barRight, barTop, 24, 2);
                        final int barInnerLeft = barRight - 2 - 49;
                        final int barInnerTop = barTop + 2;
                        g.setColor(3278110);
                        // Bar length is the share of health lost out of 49 px: max 20 with health
                        // 5 gives 49 * 15 / 20 = 36. It is drawn as three lines, cut off at the
                        // bar's right edge.
                        final int healthRatio = 49 * (sprites[hitSprites[i]].getMaxHealth() - sprites[hitSprites[i]].getHealth())
                                / sprites[hitSprites[i]].getMaxHealth();
                        for (int j = 0; j < 3 && healthRatio > 0; j++) {
                            g.drawLine(barInnerLeft, barInnerTop + j,
                                    barInnerLeft + healthRatio > barRight - 2 ? barRight - 2 - 1 : barInnerLeft + healthRatio - 1, barInnerTop + j);
                        }
                    }
                }
            }
            // The whole HUD clears 50 frames after the last newly added sprite, because markHit
            // resets hitTimer.
            hitTimer++;
            if (hitTimer > 50) {
                clearHits();
            }
        }
        player.drawHudEffect(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        host.menu.drawSkillPanel(g, camera.getViewY() + camera.getViewHeight() - 2);
        host.menu.drawKeyIcon(g, camera.getViewX(), camera.getViewX() + camera.getViewWidth(), camera.getViewY() + camera.getViewHeight());
        if (waitingTransition) {
            host.menu.drawTransition(g, camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight());
        }
        camera.clearBorders();
    }

    /**
     * The sky fill depends on savedLevel's world. The ground strip sits at y 320, except in worlds
     * 3 and 4 where it is tied to the map bottom and scrolls with the camera.
     */
    private void drawBackground(final Graphics g) {
        if (camera == null) {
            return;
        }
        if (groundTile != null) {
            int groundY = 320;
            switch (worldOf(savedLevel)) {
                case 0:
                    GameCanvas.fillScreen(11069183);
                    break;
                case 3:
                case 4:
                    GameCanvas.fillScreen(9215140);
                    groundY = camera.getMapHeight() - 220 - camera.getCameraY();
                    break;
                default:
                    GameCanvas.fillScreen(6584782);
                    break;
            }
            // Enough tiles are drawn to cover 240 px, rounded up: a 64-wide tile gives 3 + 1 = 4
            // copies. The BOTTOM and LEFT anchor hangs each tile above groundY.
            for (int i = 0; i < 240 / groundTile.getWidth() + (240 % groundTile.getWidth() > 0 ? 1 : 0); i++) {
                g.drawImage(groundTile, 0 + groundTile.getWidth() * i, groundY, 36);
            }
        }
        camera.draw(false);
    }

    /**
     * Draws the host's transition over the popup window when a popup shows, otherwise over the map
     * view; with no map loaded it draws nothing.
     */
    public final void drawPopup(final Graphics g) {
        if (popupVisible) {
            host.menu.drawTransition(g, 240 - popupWidth >> 1, 50, popupWidth, popupHeight);
            return;
        }
        if (camera == null) {
            return;
        }
        host.menu.drawTransition(g, camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight());
    }

    /**
     * Shows the current script line. Nothing is drawn or read until every visible portrait has
     * finished its timed motion.
     */
    public final void drawDialog(final Graphics g) {
        switch (dialogMode) {
            case 0: {
                if (actors != null && actors[activeIndex] != null && actorsSettled()) {
                    // The bubble is anchored beside the speaker, offset by that portrait's width
                    // toward its flipped side.
                    int drawX = actors[activeIndex].getX()
                            + (actors[activeIndex].isFlipped() ? -getWidthOf(actors[activeIndex].getId()) : getWidthOf(actors[activeIndex].getId()));
                    final int baseY = actors[activeIndex].getY();
                    final int kind = actors[activeIndex].getId();
                    int yOffset = 0;
                    // Each portrait id has its own bubble height above its base, 40 to 70 px;
                    // unknown ids get no lift.
                    switch (kind) {
                        case 0:
                        case 10:
                            yOffset = 40;
                            break;
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                            yOffset = 50;
                            break;
                        case 3:
                        case 7:
                        case 8:
                            yOffset = 60;
                            break;
                        case 9:
                            yOffset = 70;
                            break;
                        default:
                            break;
                    }
                    final int drawY = baseY - yOffset + host.menu.nextBounce();
                    if (actors[activeIndex].isFlipped()) {
                        // Clamping to 206 or 34 keeps the bubble drawn 34 px beyond the anchor
                        // inside the 240-wide screen.
                        if (drawX > 206) {
                            drawX = 206;
                        }
                        host.menu.drawSpeechBubble(drawX + 34, drawY, 40, 2);
                        host.menu.infoBox.drawPage(drawX + 34 - 11 - 94, drawY - 81 + 9, 20, true, 5, true, false, false, 1);
                    } else {
                        if (drawX < 34) {
                            drawX = 34;
                        }
                        host.menu.drawSpeechBubble(drawX - 34, drawY, 36, 0);
                        host.menu.infoBox.drawPage(drawX - 34 + 11, drawY - 81 + 9, 20, true, 5, true, false, false, 1);
                    }
                    animTick++;
                    animTick %= 10;
                    if (blinkTick < 4) {
                        ImageDrawer.drawShadowText(g, StoryData.getText(2), 120, 300, 33, 16594178, 16777215);
                    }
                    blinkTick++;
                    blinkTick %= 7;
                    // Key -7 skips the rest of the dialog. Fire shows the next page, or once the
                    // text is done moves to the next line. After lastDialogLine, the script
                    // resumes and layer 0 returns.
                    switch (GameCanvas.lastKey) {
                        case -7:
                            break;
                        case -5:
                        case 53:
                            if (host.menu.infoBox.isDone()) {
                                dialogLine++;
                                if (actors != null && activeIndex >= 0 && actors[activeIndex] != null) {
                                    // Before the next line, the finished speaker is set back to
                                    // the frame its own line named.
                                    advance(activeIndex, activeFrame);
                                }
                                if (dialogLine <= lastDialogLine) {
                                    applyScriptLine(host.menu.dialogBox.getLine(dialogLine));
                                    return;
                                }
                                break;
                            }
                            host.menu.infoBox.pageScroll(false, 1);
                            return;
                        default:
                            return;
                    }
                    host.resumeScript();
                    host.showLayer(0);
                }
                return;
            }
            case 1: {
                updateActors();
                drawActors(g);
                // Mode 1 shows portraits above a 60-tall text panel at y 260; the key prompt sits
                // above that panel.
                host.menu.drawBottomPanel(g, StoryData.getScreenRect()[0], 260, StoryData.getScreenRect()[2], 60);
                if (actorsSettled()) {
                    host.menu.infoBox.drawPage(StoryData.getScreenRect()[0] + 10, 270, 20, true, 5, true, false, false, 1);
                    if (blinkTick < 4) {
                        ImageDrawer.drawShadowText(g, StoryData.getText(2), 120, 250, 33, 16594178, 16777215);
                    }
                    blinkTick++;
                    blinkTick %= 7;
                    switch (GameCanvas.lastKey) {
                        case -7:
                            break;
                        case -5:
                        case 53:
                            if (host.menu.infoBox.isDone()) {
                                dialogLine++;
                                if (actors != null) {
                                    for (int i = 0; i < actors.length; i++) {
                                        // Each advance hides every portrait; the next script line
                                        // shows only its own speaker again.
                                        if (actors[i] != null && actors[i].isVisible()) {
                                            actors[i].setVisible(false);
                                        }
                                    }
                                }
                                if (dialogLine <= lastDialogLine) {
                                    applyScriptLine(host.menu.dialogBox.getLine(dialogLine));
                                    return;
                                }
                                break;
                            }
                            host.menu.infoBox.pageScroll(false, 1);
                            return;
                        default:
                            return;
                    }
                    host.resumeScript();
                    host.showLayer(0);
                    // Ending a mode-1 dialog also clears held keys and releases store 89.
                    MenuScreen.clearKeyState();
                    ResourceLoader.releaseStore(89);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows scrolling tip text until the info box reports it has finished, then resumes the
     * script.
     */
    public final void drawTip(final Graphics g) {
        if (host.menu.infoBox.isFinished()) {
            host.resumeScript();
            host.showLayer(0);
            return;
        }
        if (popupVisible) {
            // With a popup showing, the text starts 20 px below the popup picture.
            host.menu.infoBox.paint(StoryData.getScreenRect()[0] + 10, 50 + host.menu.getPopupImage(popupIndex).getHeight() + 20, 20, true, 5, true, false, 4, null);
        } else {
            host.menu.infoBox.paint(StoryData.getScreenRect()[0] + 10, 50, 20, true, 5, true, false, 4, null);
        }
        if (blinkTick < 4) {
            ImageDrawer.drawShadowText(g, StoryData.getText(4), 120, 315, 33, 16594178, 16777215);
        }
        blinkTick++;
        blinkTick %= 7;
        // Key -7 closes the tip; holding fire scrolls at step -5 instead of the normal -1.
        switch (GameCanvas.pressedKey) {
            case -7:
                host.resumeScript();
                host.showLayer(0);
                return;
            case -5:
            case 53:
                host.menu.infoBox.setScrollStep(-5);
                return;
            default:
                host.menu.infoBox.setScrollStep(-1);
                return;
        }
    }

    /**
     * Portraits are drawn in the order they were added, mirrored when flipped. The anchors passed
     * differ for flipped and unflipped portraits.
     */
    private void drawActors(final Graphics g) {
        if (actors == null) {
            return;
        }
        if (actorIds == null) {
            return;
        }
        if (popupVisible) {
            ImageDrawer.setClip(g, 0, 50, 240, popupHeight);
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[actorIds[i]] != null && actors[actorIds[i]].isVisible()) {
                ImageDrawer.drawTransformed(host.menu.getIcon(actorIds[i], actors[actorIds[i]].getFrame()), actors[actorIds[i]].getX(),
                        actors[actorIds[i]].getY(), actors[actorIds[i]].isFlipped() ? 40 : 36, actors[actorIds[i]].isFlipped() ? 2 : 0);
            }
        }
        if (popupVisible) {
            ImageDrawer.resetClip(g);
        }
    }

    /**
     * Restarts the current level from its start: spawn slot -1, then mode 2, which rebuilds the
     * map and shows the curtain state 9.
     */
    private void resetStage() {
        mapRow = StoryData.getMapRow(levelIndex);
        mapCol = StoryData.getMapCol(levelIndex);
        mapSlot = -1;
        start((byte) 2);
    }

    // negative codes leave the level, others encode map row, column and spawn slot
    private void takeExit(final int code) {
        // A negative exit waits until the player is on the ground; in the air the player is only
        // stopped, and the same contact retries on a later frame.
        if (code < 0) {
            if (player.isLanded()) {
                levelIndex++;
                pendingAction = code;
                // Code -24 runs its script jump at once; other level exits first put the player in
                // state 46 and show state 10.
                if (code == -24) {
                    runPendingAction();
                    return;
                }
                player.setState(46);
                requestState(10);
                changeState();
                return;
            }
            stopPlayer();
            return;
        }
        // A positive code packs row, column and slot as row * 10000 + column * 10 + slot. Code
        // 10235 gives row 1, column 23 and slot 5.
        final int row = code / 10 / 1000;
        final int col = code / 10 % 1000;
        final int slot = code % 10;
        mapRow = row;
        mapCol = col;
        mapSlot = slot;
        start((byte) 4);
    }

    /**
     * Maps the stored exit code to a host script target; code -2 restarts the level instead, and
     * unknown codes do nothing.
     */
    public final void runPendingAction() {
        switch (pendingAction) {
            case -31:
                host.goTo(12, true);
                break;
            case -24:
                host.goTo(10, true);
                return;
            case -23:
                host.goTo(9, true);
                return;
            case -22:
                host.goTo(8, true);
                return;
            case -21:
                host.goTo(13, true);
                return;
            case -15:
                host.goTo(7, true);
                return;
            case -14:
                host.goTo(6, true);
                return;
            case -13:
                host.goTo(5, true);
                return;
            case -12:
                host.goTo(4, true);
                return;
            case -11:
                host.goTo(3, true);
                return;
            case -2:
                resetStage();
                return;
            default:
                break;
        }
    }

    public final int getWorld() {
        return worldOf(levelIndex);
    }

    /**
     * Levels group into worlds by fixed bands: 0 to 1 give world 0, 2 to 3 world 1, 4 to 7 world
     * 2, 8 to 11 world 3, 12 to 15 world 4, and 16 up world 5.
     */
    public static int worldOf(final int level) {
        if (level < 2) {
            return WORLD_IDS[0];
        }
        if (level < 4) {
            return WORLD_IDS[1];
        }
        if (level < 8) {
            return WORLD_IDS[2];
        }
        if (level < 12) {
            return WORLD_IDS[3];
        }
        if (level < 16) {
            return WORLD_IDS[4];
        }
        return WORLD_IDS[5];
    }

    public final int getStageInWorld() {
        return levelOf(levelIndex);
    }

    /**
     * One-based position within the same bands: level 9 is stage 2 of world 3, and level 17 is
     * stage 2 of world 5.
     */
    public static int levelOf(final int level) {
        if (level < 2) {
            return level + 1;
        }
        if (level < 4) {
            return level - 2 + 1;
        }
        if (level < 8) {
            return level - 4 + 1;
        }
        if (level < 12) {
            return level - 8 + 1;
        }
        if (level < 16) {
            return level - 12 + 1;
        }
        return level - 16 + 1;
    }

    /**
     * Opens the popup for an event that is not yet done and stops the player. The flag itself is
     * set only later, by endEvent. Ids without a popup case are still remembered and still stop
     * the player.
     */
    private void tryUnlock(final int itemId) {
        if (isUnlocked(itemId)) {
            return;
        }
        lastUnlockIndex = itemId;
        stopPlayer();
        switch (itemId) {
            case 1:
                host.menu.openPopupById(34);
                return;
            case 2:
                host.menu.openPopupById(35);
                return;
            case 3:
                host.menu.openPopupById(30);
                return;
            case 4:
                host.menu.openPopupById(37);
                return;
            case 6:
                host.menu.openPopupById(36);
                return;
            case 9:
                host.menu.openPopupById(38);
                return;
            case 11:
                host.menu.openPopupById(16);
                return;
            case 13:
                host.menu.openPopupById(31);
                return;
            case 14:
                host.menu.openPopupById(32);
                return;
            case 15:
                host.menu.openPopupById(33);
                return;
            case 16:
                host.menu.openPopupById(43);
                return;
            case 17:
                host.menu.openPopupById(45);
                return;
            case 18:
                host.menu.openPopupById(47);
                break;
            default:
                break;
        }
    }

    /**
     * Ids outside 1 to 20, and a missing array, count as done; this is why tryUnlock never acts on
     * them.
     */
    private boolean isUnlocked(final int index) {
        if (unlockedFlags == null) {
            return true;
        }
        if (index >= 1 && index < unlockedFlags.length) {
            if (unlockedFlags[index] > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Marks the event whose popup tryUnlock opened last; if no event was remembered yet, id 0 is
     * ignored.
     */
    public final void endEvent() {
        setUnlocked(lastUnlockIndex, 1);
    }

    private void setUnlocked(final int index, final int value) {
        if (unlockedFlags == null) {
            return;
        }
        if (index >= 1 && index < unlockedFlags.length) {
            unlockedFlags[index] = (byte) value;
            return;
        }
    }

    private boolean isKeyDown(final int keyCode) {
        return host.isKeyDown(keyCode);
    }

    /**
     * Per-state physics and timed actions for the player, then the player update and bullet
     * handling. Nothing runs while paused.
     */
    private void updatePlayer() {
        if (paused) {
            return;
        }
        // Falling a full body height below the map restarts the level.
        if (player.getY() - player.boxHeight > camera.getMapHeight()) {
            resetStage();
            return;
        }
        switch (player.getState()) {
            // Rising and falling add gravity 4 per frame. The first frame only sets the airborne
            // flag, so gravity starts one frame later.
            case 3:
                if (player.isLanded()) {
                    player.setState(1);
                    break;
                }
                if (player.isAirborne()) {
                    player.setSpeedY(player.getSpeedY() + 4);
                } else {
                    player.setAirborne(true);
                }
                moveSprite(player);
                break;
            case 4:
                if (player.isLanded()) {
                    player.setState(1);
                    break;
                }
                // A pending bounce fires once the player falls faster than 4, sending them back up
                // at 16 with an effect.
                if (player.isBouncePending() && player.getSpeedY() > 4) {
                    player.setSpeedY(-16);
                    player.setBouncePending(false);
                    player.getAnimation().setFrame(2);
                    player.playEffectFacing(3, player.getX(), player.getY(), player.getFacing());
                } else if (player.isAirborne()) {
                    player.setSpeedY(player.getSpeedY() + 4);
                } else {
                    player.setAirborne(true);
                }
                moveSprite(player);
                break;
            case 6:
                setMoveDir(player.getFacing());
                break;
            // States 7, 10, 17 and 18 use their own gravity of 8, 1, 2 and 2.
            case 7:
                if (player.isLanded()) {
                    player.setState(1);
                    break;
                }
                player.setSpeedY(player.getSpeedY() + 8);
                moveSprite(player);
                break;
            case 10:
                if (player.isLanded()) {
                    player.setState(1);
                    break;
                }
                if (player.isAirborne()) {
                    player.setSpeedY(player.getSpeedY() + 1);
                } else {
                    player.setAirborne(true);
                }
                moveSprite(player);
                break;
            case 11:
                // When the state-11 animation ends, the player turns around and is knocked back:
                // after the flip, facing 1 moves at -10, with a jump of -16.
                if (player.getAnimation().isFinished()) {
                    player.setState(3);
                    player.setFacing(player.isFacing(1) ? 2 : 1);
                    player.setSpeedX(player.isFacing(1) ? -10 : 10);
                    player.setSpeedY(-16);
                }
                break;
            case 12:
                if (!player.isClimbing()) {
                    player.setState(1);
                }
                break;
            case 17:
                if (player.isLanded()) {
                    player.setSpeedX(0);
                    player.setSpeedY(0);
                    if (player.getAnimation().isFinished()) {
                        player.setState(1);
                    }
                    break;
                }
                if (player.getAnimation().isFinished()) {
                    player.setState(3);
                }
                player.setSpeedY(player.getSpeedY() + 2);
                moveSprite(player);
                break;
            case 18:
                if (player.isLanded()) {
                    player.setSpeedX(0);
                    player.setSpeedY(0);
                    if (player.getAnimation().isFinished()) {
                        // On landing or when the animation ends, state 18 switches the screen to
                        // state 11.
                        requestState(11);
                        changeState();
                    }
                    break;
                }
                if (player.getAnimation().isFinished()) {
                    requestState(11);
                    changeState();
                }
                player.setSpeedY(player.getSpeedY() + 2);
                moveSprite(player);
                break;
            case 21:
                // Most skill states create their summon on animation frame 14; state 23 does so on
                // frame 13.
                if (player.getAnimation().getElapsed() == 14) {
                    spawnSummon(1);
                    break;
                }
                if (player.getAnimation().getElapsed() > 14) {
                    // The sweeping summon is dismissed once it is 20 px past the far edge of the
                    // view.
                    if (summon.isFacing(1) && summon.getX() < camera.getCameraX() - 20) {
                        dismissSummon();
                        break;
                    }
                    if (summon.isFacing(2) && summon.getX() > camera.getCameraX() + camera.getViewWidth() + 20) {
                        dismissSummon();
                    }
                }
                break;
            case 22:
                if (player.getAnimation().getElapsed() == 14) {
                    spawnSummon(4);
                    summon.playEffectFacing(55, camera.getViewX() + (camera.getViewWidth() >> 1), camera.getViewY() + (camera.getViewHeight() >> 1), player.getFacing());
                }
                break;
            case 23:
                if (player.getAnimation().getElapsed() == 13) {
                    spawnSummon(2);
                    break;
                }
                if (player.getAnimation().getElapsed() == 21) {
                    player.playEffect(1, player.getX(), player.getY());
                    break;
                }
                if (player.getAnimation().isFinished()) {
                    dismissSummon();
                }
                break;
            case 24:
                if (player.getAnimation().getElapsed() == 14) {
                    spawnSummon(3);
                    summon.playEffectFacing(56, camera.getViewX() + (camera.getViewWidth() >> 1), camera.getViewY() + (camera.getViewHeight() >> 1), player.getFacing());
                }
                break;
            case 25:
                if (player.getAnimation().getElapsed() == 14) {
                    spawnSummon(21);
                }
                break;
            case 26:
            case 27:
            case 28:
                if (player.getAnimation().getElapsed() == 14) {
                    spawnSummon(22);
                    // Effects 52, 53 and 54 go with skill states 26, 27 and 28.
                    summon.playEffectFacing(52 + player.getState() - 26, camera.getViewX() + (camera.getViewWidth() >> 1),
                            camera.getViewY() + (camera.getViewHeight() >> 1), player.getFacing());
                }
                break;
            case 29:
                // State 29 dismisses a type-21 summon when that summon's animation finishes, and
                // any other summon once it becomes removable, but only during the first six
                // frames.
                if (player.getAnimation().getElapsed() <= 6) {
                    if (summon.isType(21)) {
                        if (summon.getAnimation().isFinished()) {
                            dismissSummon();
                        }
                        break;
                    }
                    if (summon.isRemovable()) {
                        dismissSummon();
                    }
                }
                break;
            case 31:
            case 32:
            case 33:
                // The post-event states return control and then offer event 2 through tryUnlock.
                if (player.getAnimation().isFinished()) {
                    player.setState(1);
                    tryUnlock(2);
                }
                break;
            case 34:
            case 35:
            case 36:
                if (player.isLanded()) {
                    if (player.getAnimation().isFinished()) {
                        player.setState(1);
                        tryUnlock(2);
                        break;
                    }
                    player.setSpeedY(0);
                    break;
                }
                if (player.getAnimation().isFinished()) {
                    player.setState(3);
                    player.getAnimation().setFrame(1);
                    player.setAirborne(true);
                    tryUnlock(2);
                }
                player.setSpeedY(player.getSpeedY() + 4);
                moveSprite(player);
                break;
            case 41:
                if (player.getAnimation().isFinished()) {
                    // State 41 reloads the progress stored in record slot 3 and restarts the
                    // level.
                    loadProgress(3);
                    resetStage();
                }
                break;
            case 43:
                if (player.getAnimation().getElapsed() == 1) {
                    // States 43 and 44 play effect 4 once on their first frame, placed on screen
                    // above the player; state 44 then offers event 9 when it ends.
                    player.playEffect(4, player.getX() - (camera.getCameraX() - camera.getViewX()), player.getY() - (camera.getCameraY() - camera.getViewY()) - 20);
                    player.setEffectScale(player.getY() - camera.getCameraY() - 20 - 40, player.getX() - camera.getCameraX() - 70);
                }
                break;
            case 44:
                if (player.getAnimation().getElapsed() == 1) {
                    player.playEffect(4, player.getX() - (camera.getCameraX() - camera.getViewX()), player.getY() - (camera.getCameraY() - camera.getViewY()) - 20);
                    player.setEffectScale(player.getY() - camera.getCameraY() - 20 - 40, player.getX() - camera.getCameraX() - 70);
                    break;
                }
                if (player.getAnimation().isFinished()) {
                    tryUnlock(9);
                }
                break;
            case 45:
                if (player.getAnimation().isFinished()) {
                    host.menu.openPopupById(28);
                }
                break;
            default:
                break;
        }
        // While riding a block object, that object's speed is added to the player's own.
        if (player.isRiding()) {
            player.setExtraVelX(sprites[player.getRideIndex()].getSpeedX());
            player.setExtraVelY(sprites[player.getRideIndex()].getSpeedY());
        }
        player.update();
        player.updateBounds();
        if (player.getBullets() == null) {
            return;
        }
        // Dead bullets are removed once removable. Live bullets outside the view, widened by 20 px
        // on each side, are removed; bullets entering tile codes 4 to 7 or 99 stop and are hidden
        // with an effect.
        for (int i = 0; i < player.getBullets().length; i++) {
            if (player.getBullets()[i] != null) {
                if (!player.getBullets()[i].isAlive()) {
                    if (player.getBullets()[i].isRemovable()) {
                        player.removeBullet(i);
                        i--;
                    }
                } else if (!inRange(player.getBullets()[i], camera.getViewX() - 20, camera.getViewY(), camera.getViewWidth() + 40, camera.getViewHeight())) {
                    player.removeBullet(i);
                    i--;
                } else {
                    switch (tileCodeAt(player.getBullets()[i], player.getBullets()[i].getSpeedX(), player.getBullets()[i].getSpeedY())) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 99:
                            player.getBullets()[i].setVisible(false);
                            player.getBullets()[i].playEffect(2, player.getBullets()[i].getX(), player.getBullets()[i].getY());
                            player.getBullets()[i].setSpeedX(0);
                            player.getBullets()[i].setSpeedY(0);
                            break;
                        default: {
                            if (!player.getBullets()[i].isType(3)) {
                                player.getBullets()[i].update();
                                break;
                            }
                            // homing bullet: find the nearest visible target ahead of it
                            Actor bullet = player.getBullets()[i];
                            Actor target;
                            if (sprites == null) {
                                target = null;
                            } else {
                                int nearest = -1;
                                // The start value 160000 is 400 squared, so targets farther than
                                // 400 px are ignored. Candidates must be on screen and ahead of
                                // the bullet: unbroken 6 or 7 pickups, or mobs and bosses not in
                                // state 4.
                                int bestDistance = 160000;
                                for (int k = 0; k < sprites.length; k++) {
                                    if (sprites[k] != null && sprites[k].isAlive() && isOnScreen(sprites[k]) && (bullet.isFacing(1)
                                            ? sprites[k].getX() <= bullet.getX() : !bullet.isFacing(2) || sprites[k].getX() >= bullet.getX())
                                            && (sprites[k] instanceof Pickup
                                            ? (((Pickup) sprites[k]).isType(6) || ((Pickup) sprites[k]).isType(7))
                                            && sprites[k].getAnimation().getElapsed() <= 1
                                            : sprites[k] instanceof Mob ? !sprites[k].hasState(4)
                                            : !(sprites[k] instanceof Boss) || !sprites[k].hasState(4))) {
                                        int dx = Math.abs(bullet.getX() - sprites[k].getX());
                                        int dy = Math.abs(bullet.getY() - sprites[k].getY());
                                        if (dx * dx + dy * dy < bestDistance) {
                                            bestDistance = dx * dx + dy * dy;
                                            nearest = k;
                                        }
                                    }
                                }
                                target = nearest < 0 ? null : sprites[nearest];
                            }
                            if (target == null) {
                                player.getBullets()[i].update();
                                break;
                            }
                            final int tx = target.getX();
                            final int ty = target.getY() - target.boxTop + (target.boxHeight >> 1);
                            final int dx = Math.abs(player.getBullets()[i].getX() - tx);
                            final int dy = Math.abs(player.getBullets()[i].getY() - ty);
                            // Steering uses an angle from the vertical and horizontal gaps. The
                            // vertical gap is reduced by a tenth of the distance, sin and cos are
                            // scaled by 10 / 1000, and at least 1 px of vertical step is kept.
                            // Horizontal motion keeps the bullet's facing and vertical motion
                            // heads toward the target's middle.
                            final int dist = (int) (GameCanvas.isqrt(dx * dx + dy * dy) >> 20);
                            final int adjustedDy = dy - dist / 10;
                            final int stepX = Math.abs(10 * GameCanvas.sin(GameCanvas.atan2Degrees(adjustedDy, dx)) / 1000);
                            final int stepY = Math.abs(10 * GameCanvas.cos(GameCanvas.atan2Degrees(adjustedDy, dx)) / 1000) + 1;
                            player.getBullets()[i].setSpeedX(player.getBullets()[i].isFacing(1) ? -stepX : stepX);
                            player.getBullets()[i].setSpeedY(player.getBullets()[i].getY() - ty > 0 ? -stepY : stepY);
                            player.getBullets()[i].update();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies each summon's effect at its trigger point, then updates it.
     */
    private void updateSummon() {
        if (summon == null) {
            return;
        }
        switch (summon.getType()) {
            case 2:
                // Type 2 heals 6 health on its eighth frame and plays an effect above the player.
                if (summon.getAnimation().getElapsed() == 8) {
                    player.changeHealth(6);
                    player.playEffect(4, player.getX() - (camera.getCameraX() - camera.getViewX()), player.getY() - (camera.getCameraY() - camera.getViewY()) - 20);
                    player.setEffectScale(player.getY() - camera.getCameraY() - 20 - 40, player.getX() - camera.getCameraX() - 70);
                }
                break;
            case 21:
                // Type 21 shakes the screen and hits every visible enemy for twice the attack,
                // with stun, on frame 16.
                if (summon.getAnimation().getElapsed() == 16) {
                    startShake(2, 2);
                    damageEnemies(player.getAttack() << 1, true);
                }
                break;
            default:
                // Other summons act while on target. Type 22 damage depends on the casting skill:
                // 26 gives twice the attack, 27 four times, and 28 passes -1, the special value in
                // damageEnemies. With attack 10, skill 27 deals 40.
                if (summon.isOnTarget()) {
                    if (summon.isType(22)) {
                        int damage = 0;
                        if (player.isUsingSkill(26)) {
                            damage = player.getAttack() << 1;
                        } else if (player.isUsingSkill(27)) {
                            damage = player.getAttack() << 2;
                        } else if (player.isUsingSkill(28)) {
                            damage = -1;
                        }
                        damageEnemies(damage, true);
                        break;
                    }
                    if (summon.isType(4)) {
                        damageEnemies(player.getAttack() << 1, true);
                        break;
                    }
                    damageEnemies(player.getAttack() << 1, false);
                }
                break;
        }
        summon.update();
    }

    /**
     * Steps every portrait's motion by one frame.
     */
    private void updateActors() {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].step();
            }
        }
    }

    /**
     * True when no visible portrait still has time left on its motion; dialog text waits for this.
     */
    private boolean actorsSettled() {
        if (actors == null) {
            return true;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].isVisible() && actors[i].getTimer() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the player against solid or spring-like objects they overlap; nothing happens in
     * state 18.
     */
    private void updateSprites() {
        if (sprites == null) {
            return;
        }
        if (player.hasState(18)) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].isAlive() && player.intersects(sprites[i]) && sprites[i] instanceof Pickup) {
                Pickup pickup = (Pickup) sprites[i];
                // Types 15, 16, 6 and 7 are solid blocks; after pushing against 6 or 7 the
                // player's bounds are refreshed.
                if (!pickup.isType(15) && !pickup.isType(16)) {
                    if (!pickup.isType(6) && !pickup.isType(7)) {
                        // Type 14 launches the player when they come down onto it within its first
                        // two frames, setting state 42 and snapping to it. Its early returns leave
                        // the whole method, so later objects are not checked that frame.
                        if (pickup.isType(14)) {
                            if (pickup.getAnimation().getElapsed() > 3) {
                                return;
                            }
                            if (pickup.getAnimation().getElapsed() < 2) {
                                if (!player.hasState(3) && !player.hasState(4)) {
                                    return;
                                }
                                if (player.getSpeedY() < 0) {
                                    return;
                                }
                                pickup.getAnimation().setFrame(2);
                                player.setState(42);
                                player.setPosition(pickup.getX(), pickup.getY());
                            }
                        }
                    } else {
                        hitBlock(i);
                        player.updateBounds();
                    }
                } else {
                    hitBlock(i);
                }
            }
        }
    }

    // damages every visible enemy; a negative amount means a full-health hit
    private void damageEnemies(final int damage, final boolean stun) {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].isAlive() && isOnScreen(sprites[i])) {
                if (sprites[i] instanceof Mob) {
                    // Mobs facing direction 1 are turned around first, except during a type-21
                    // summon.
                    if (sprites[i].isFacing(1) && summon != null && !summon.isType(21)) {
                        ((Mob) sprites[i]).turnAround();
                    }
                    if (damage < 0) {
                        ((Mob) sprites[i]).changeHealth(-sprites[i].getMaxHealth());
                    } else {
                        ((Mob) sprites[i]).changeHealth(-damage);
                    }
                    sprites[i].playEffect(2, sprites[i].getX(), sprites[i].getY() - 10);
                    markHit(i);
                } else if (sprites[i] instanceof Boss) {
                    // For bosses, the special negative amount means five times the player's attack
                    // instead of full health.
                    if (damage < 0) {
                        ((Boss) sprites[i]).changeHealth(-player.getAttack() * 5);
                    } else {
                        ((Boss) sprites[i]).changeHealth(-damage);
                    }
                    sprites[i].playEffect(2, sprites[i].getX(), sprites[i].getY() - 10);
                    markHit(i);
                } else {
                    Pickup pickup;
                    // With stun, unbroken 6 or 7 blocks on screen are set to their broken frame.
                    if (sprites[i] instanceof Pickup && stun && (pickup = (Pickup) sprites[i]).isAlive() && (pickup.isType(6) || pickup.isType(7))
                            && pickup.getAnimation().getElapsed() < 2) {
                        pickup.getAnimation().setFrame(2);
                    }
                }
            }
        }
    }

    /**
     * Contact damage always uses the unforced turn.
     */
    private void bounceSprite(final Actor source, final Actor target) {
        turnAway(source, target, false);
    }

    // turns the target away from the source
    private static void turnAway(final Actor source, final Actor target, final boolean force) {
        if (target.getX() < source.getX()) {
            if (target instanceof Mob) {
                if (target.isFacing(1)) {
                    ((Mob) target).turnAround();
                    return;
                }
                return;
            }
            if (!(target instanceof Player)) {
                target.setFacing(2);
                return;
            }
            if (((Player) target).blocksHit(force)) {
                return;
            }
        } else {
            if (target.getX() > source.getX()) {
                if (target instanceof Mob) {
                    if (target.isFacing(2)) {
                        ((Mob) target).turnAround();
                        return;
                    }
                    return;
                }
                if (target instanceof Player) {
                    if (!((Player) target).blocksHit(force)) {
                        target.setFacing(1);
                        return;
                    }
                    return;
                }
                target.setFacing(1);
                return;
            }
            if (source.isFacing(2)) {
                if (target instanceof Mob) {
                    if (target.isFacing(2)) {
                        ((Mob) target).turnAround();
                        return;
                    }
                    return;
                }
                if (target instanceof Player) {
                    if (!((Player) target).blocksHit(force)) {
                        target.setFacing(1);
                        return;
                    }
                    return;
                }
                target.setFacing(1);
                return;
            }
            if (!source.isFacing(1)) {
                return;
            }
            if (target instanceof Mob) {
                if (target.isFacing(1)) {
                    ((Mob) target).turnAround();
                    return;
                }
                return;
            }
            if (target instanceof Player && ((Player) target).blocksHit(force)) {
                return;
            }
        }
        target.setFacing(2);
    }

    private boolean isPaused() {
        return paused;
    }

    /**
     * Pauses or resumes the animations of live objects, their live bullets, the player and the
     * player's bullets. Pausing also clears held keys and stops a walking player so that no
     * movement is stored.
     */
    public final void setPaused(final boolean paused) {
        this.paused = paused;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i].isAlive()) {
                    if (sprites[i].getAnimation() != null) {
                        sprites[i].getAnimation().setPaused(paused);
                    }
                    if (sprites[i].getBullets() != null) {
                        for (int j = 0; j < sprites[i].getBullets().length; j++) {
                            if (sprites[i].getBullets()[j] != null && sprites[i].getBullets()[j].isAlive()) {
                                sprites[i].getBullets()[j].getAnimation().setPaused(paused);
                            }
                        }
                    }
                }
            }
        }
        if (paused) {
            MenuScreen.clearKeyState();
            if (player.hasState(2)) {
                player.setState(1);
            }
        }
        player.getAnimation().setPaused(paused);
        if (player.getBullets() != null) {
            for (int i = 0; i < player.getBullets().length; i++) {
                if (player.getBullets()[i] != null && player.getBullets()[i].isAlive()) {
                    player.getBullets()[i].getAnimation().setPaused(paused);
                }
            }
        }
    }

    /**
     * Creates the summon whose state equals the skill type. A second call while one exists does
     * nothing.
     */
    private void spawnSummon(final int type) {
        if (summon != null) {
            return;
        }
        summon = new Summon();
        summon.setState(type);
        switch (type) {
            case 1:
                // The sweeping summon starts at the view's edge behind the player and moves along
                // the player's facing. Every enemy's summon-hit flag is cleared so each can be hit
                // once.
                summon.setFacing(player.getFacing());
                summon.setY(player.getY());
                if (summon.isFacing(2)) {
                    summon.setX(camera.getCameraX());
                } else {
                    summon.setX(camera.getCameraX() + camera.getViewWidth());
                }
                if (sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            if (sprites[i] instanceof Mob) {
                                ((Mob) sprites[i]).setSummonHit(false);
                            } else if (sprites[i] instanceof Boss) {
                                ((Boss) sprites[i]).setSummonHit(false);
                            }
                        }
                    }
                }
                return;
            case 2:
                // The healing summon appears 30 px in front of the player, facing back toward
                // them.
                if (player.isFacing(2)) {
                    summon.setFacing(1);
                    summon.setPosition(player.getX() + 30, player.getY());
                    return;
                }
                if (player.isFacing(1)) {
                    summon.setFacing(2);
                    summon.setPosition(player.getX() - 30, player.getY());
                    return;
                }
                break;
            case 21:
                summon.setFacing(player.getFacing());
                summon.setX(camera.getCameraX() + (camera.getViewWidth() >> 1));
                // Type 21 starts 320 px above the middle of the view.
                summon.setY(camera.getCameraY() + (camera.getViewHeight() >> 1) - 320);
                break;
            default:
                break;
        }
    }

    /**
     * The summon is kept until the player's animation allows removal. A player in state 29 jumps
     * to frame 4; any other state returns to standing.
     */
    private void dismissSummon() {
        if (summon == null) {
            return;
        }
        if (!player.isRemovable()) {
            return;
        }
        if (player.hasState(29)) {
            player.getAnimation().setFrame(4);
        } else {
            player.setState(1);
        }
        summon = null;
    }

    // shows the health bar of a hit sprite in one of two slots
    private void markHit(final int index) {
        // Ignores sprites already shown and new sprites when both slots are full. A new entry
        // restarts the 50-frame timer.
        if (index < 0) {
            return;
        }
        if (hitSprites == null) {
            hitSprites = new int[2];
            hitDone = new boolean[2];
            hitTimers = new int[2];
            clearHits();
        }
        for (int i = 0; i < hitSprites.length; i++) {
            if (hitSprites[i] == index) {
                return;
            }
        }
        boolean added = false;
        for (int i = 0; i < hitSprites.length; i++) {
            if (hitSprites[i] < 0) {
                added = true;
                hitSprites[i] = index;
                break;
            }
        }
        if (!added) {
            return;
        }
        hitsActive = true;
        hitTimer = 0;
    }

    /**
     * Frees both slots and hides the HUD; the fade timers are left as they are, because fadeHit
     * resets them.
     */
    private void clearHits() {
        if (hitSprites == null) {
            return;
        }
        hitsActive = false;
        for (int i = 0; i < hitSprites.length; i++) {
            hitSprites[i] = -1;
        }
        for (int i = 0; i < hitDone.length; i++) {
            hitDone[i] = false;
        }
    }

    /**
     * Starts a slot's fade once; later calls for the same slot are ignored until it is freed.
     */
    private void fadeHit(final int slot) {
        if (!hitsActive) {
            return;
        }
        if (hitSprites == null) {
            return;
        }
        if (hitDone == null) {
            return;
        }
        if (hitTimers == null) {
            return;
        }
        if (hitDone[slot]) {
            return;
        }
        hitDone[slot] = true;
        hitTimers[slot] = 0;
    }

    // script line: actor id (2 digits), frame (2 digits), bubble frame (2 digits), separator, text
    private void applyScriptLine(final String line) {
        // For example, a line "030502 text" shows portrait 3 at frame 5 (stored as 4) and sets
        // activeFrame to 2. The text starts after the character at position 6.
        String head = line.substring(0, 4);
        advance(Integer.parseInt(head.substring(0, 2)), Integer.parseInt(head.substring(2)));
        activeFrame = Integer.parseInt(line.substring(4, 6));
        String text = line.substring(7);
        host.menu.infoBox.setText(text);
        switch (dialogMode) {
            case 0:
                // Mode 0 wraps text at 94 px for the bubble; mode 1 wraps at the screen width
                // minus 20.
                host.menu.infoBox.showTextWithMarker(94, 45, "\n", "|", false, true);
                host.menu.infoBox.setTextColor(0);
                return;
            case 1:
                host.menu.infoBox.showTextWithMarker(StoryData.getScreenRect()[2] - 20, 60, "\n", "|", false, true);
                host.menu.infoBox.setTextColor(340845);
                break;
            default:
                break;
        }
    }

    /**
     * Horizontal distance from a portrait's anchor to its speech bubble, by portrait id; unknown
     * ids use 0.
     */
    private static int getWidthOf(final int actorId) {
        int width = 0;
        switch (actorId) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
                width = 20;
                break;
            case 3:
            case 7:
                width = 28;
                break;
            case 6:
                width = 36;
                break;
            case 8:
            case 9:
                width = 60;
                break;
            case 10:
                width = 17;
                break;
            default:
                break;
        }
        return width;
    }

    /**
     * Even worlds and odd worlds use two alternating tracks, and stage 4 of worlds 2 to 5 uses a
     * third one. Worlds 0 and 1 have only two stages, so their stage-4 check is never true.
     */
    public final void playStageMusic() {
        String name = "";
        switch (worldOf(levelIndex)) {
            case 0:
                name = "bgbj";
                break;
            case 1:
                name = "bgjd";
                break;
            case 2:
                if (levelOf(levelIndex) == 4) {
                    name = "bgbl";
                    break;
                }
                name = "bgbj";
                break;
            case 3:
                if (levelOf(levelIndex) == 4) {
                    name = "bgbl";
                    break;
                }
                name = "bgjd";
                break;
            case 4:
                if (levelOf(levelIndex) == 4) {
                    name = "bgbl";
                    break;
                }
                name = "bgbj";
                break;
            case 5:
                if (levelOf(levelIndex) == 4) {
                    name = "bgbl";
                    break;
                }
                name = "bgjd";
                break;
            default:
                break;
        }
        GameEngine.playPage(name);
    }

    /**
     * Only indices 0 and 1 have a name.
     */
    private static String themeName(final int index) {
        String name = "";
        switch (index) {
            case 0:
                name = "st1";
                break;
            case 1:
                name = "st2";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Sets the player's speed for a direction: 1 is negative x, 2 positive x, 3 up and 4 down.
     * From standing, directions 1 and 2 start a walk, and 3 and 4 start climbing only on ladder
     * tiles; tile 32 refuses climbing up and tile 31 refuses climbing down. The speed then depends
     * on the state and the tile under the player.
     */
    private void setMoveDir(final int direction) {
        int speedX = 0;
        int speedY = 0;
        if (player.hasState(1)) {
            switch (direction) {
                case 1:
                case 2:
                    player.setState(2);
                    break;
                case 3:
                    if (!isLadder(tileCodeAt(player, 0, 0))) {
                        return;
                    }
                    if (tileCodeAt(player, 0, 0) == 32) {
                        return;
                    }
                    player.setState(12);
                    break;
                case 4:
                    if (!isLadder(tileCodeAt(player, 0, 0))) {
                        return;
                    }
                    if (tileCodeAt(player, 0, 0) == 31) {
                        return;
                    }
                    player.setState(12);
                    break;
                default:
                    break;
            }
        }
        // Facing changes immediately except in the sliding state 100, which turns only after
        // slowing down.
        if (!player.hasState(100)) {
            player.setFacing(direction);
        }
        switch (player.getState()) {
            case 2:
            case 6:
                switch (tileCodeAt(player, 0, 0)) {
                    // With no ground tile, a walking player tries a 10 px step. If that step still
                    // overlaps a block object from above, the step is undone and the player stays
                    // put; otherwise they drop into state 3 at sideways speed 7.
                    case -1: {
                        speedX = 10;
                        int oldX = player.getX();
                        player.setX(player.getX() + (direction == 2 ? 10 : -10));
                        player.updateBounds();
                        // still standing on a block object?
                        boolean onBlock = false;
                        if (sprites != null) {
                            for (int i = 0; i < sprites.length; i++) {
                                if (sprites[i] != null && sprites[i].isAlive() && player.intersects(sprites[i])
                                        && sprites[i] instanceof Pickup
                                        && player.getY() <= sprites[i].getY() - sprites[i].boxTop + 1) {
                                    onBlock = true;
                                    break;
                                }
                            }
                        }
                        if (onBlock) {
                            player.setX(oldX);
                            player.updateBounds();
                            break;
                        }
                        player.setState(3);
                        player.setSpeedY(0);
                        speedX = 7;
                        break;
                    }
                    case 1:
                    case 2:
                        speedX = 10;
                        // Walking off the edge of flat tile 1 or 2 nudges the player 3 px forward
                        // and 1 px down, then starts a fall.
                        if (tileCodeAt(player, direction == 2 ? 10 : -10, 0) == -1) {
                            player.setState(3);
                            player.setSpeedY(0);
                            player.setX(player.getX() + (direction == 2 ? 3 : -3));
                            player.setY(player.getY() + 1);
                            speedX = 7;
                        }
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // On slope tiles the speed is set along the diagonal by slideOnSlope, so
                        // the final facing switch is skipped.
                        slideOnSlope(player, 10 * GameCanvas.sin(45) / 1000);
                        return;
                    case 31:
                    case 32:
                        speedY = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 4:
                speedX = 7;
                break;
            // Entering this state from state 8 falls through into state 9's handling on purpose: 5
            // px per frame on flat ground or ladders, slope sliding at 7.
            case 8:
                player.setState(9);
            case 9:
                switch (tileCodeAt(player, 0, 0)) {
                    case 1:
                    case 2:
                        speedX = 5;
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        slideOnSlope(player, 7);
                        return;
                    case 31:
                    case 32:
                        speedX = 5;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                speedX = 3;
                break;
            case 12: {
                // Ladder movement: climbDir 1 and 2 are plain moves up and down at 5. Directions 3
                // and 4 move by 5 but snap to the row's floor line and end climbing once within 5
                // px. With tile height 32, ground offset 8 and row 3, the floor line is 120; at y
                // 123 moving up, the step becomes -3 and climbing ends.
                Actor climber = player;
                int climbDir = -1;
                switch (tileCodeAt(climber, 0, 0)) {
                    case 31:
                        if (climber.isFacing(3)) {
                            climbDir = 1;
                            break;
                        }
                        climbDir = 4;
                        break;
                    case 32:
                        if (!climber.isFacing(4)) {
                            climbDir = 3;
                            break;
                        }
                        climbDir = 2;
                        break;
                    case 33:
                        if (climber.isFacing(3)) {
                            climbDir = 1;
                            break;
                        }
                        climbDir = 2;
                        break;
                    default:
                        break;
                }
                int row = climber.getY() / camera.getTileHeight();
                switch (climbDir) {
                    case 1:
                        climber.setSpeedY(-5);
                        return;
                    case 2:
                        climber.setSpeedY(5);
                        return;
                    case 3:
                        if (climber.getY() - 5 <= (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                            climber.setSpeedY((row + 1) * camera.getTileHeight() - camera.getGroundOffset() - climber.getY());
                            climber.setClimbing(false);
                            return;
                        }
                        climber.setSpeedY(-5);
                        return;
                    case 4:
                        if (climber.getY() + 5 >= (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                            climber.setSpeedY((row + 1) * camera.getTileHeight() - camera.getGroundOffset() - climber.getY());
                            climber.setClimbing(false);
                            return;
                        }
                        climber.setSpeedY(5);
                        break;
                    default:
                        break;
                }
                return;
            }
            // State 99 speeds up by 1 per call up to 10 on flat ground, or 7 on slopes, and then
            // becomes a walk; it drops into a fall when the next step has no ground.
            case 99:
                switch (tileCodeAt(player, 0, 0)) {
                    case 1:
                    case 2:
                        if (Math.abs(player.getSpeedX()) < 10) {
                            speedX = Math.abs(player.getSpeedX()) + 1;
                        } else {
                            speedX = 10;
                            player.setState(2);
                        }
                        if (tileCodeAt(player, direction == 2 ? speedX : -speedX, 0) == -1) {
                            player.setState(3);
                            player.setSpeedY(0);
                        }
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        int step;
                        if (Math.abs(player.getSpeedX()) == Math.abs(player.getSpeedY())) {
                            if (Math.abs(player.getSpeedX()) < 7) {
                                step = Math.abs(player.getSpeedX()) + 1;
                            } else {
                                step = 7;
                                player.setState(2);
                            }
                        } else if (Math.max(Math.abs(player.getSpeedX()), Math.abs(player.getSpeedY())) < 7) {
                            step = Math.max(Math.abs(player.getSpeedX()), Math.abs(player.getSpeedY())) + 1;
                        } else {
                            step = 7;
                            player.setState(2);
                        }
                        slideOnSlope(player, step);
                        return;
                    }
                    default:
                        break;
                }
                break;
            // State 100 slows down. With no direction it loses 1 per call and stands at 0;
            // pressing its own facing switches to state 99. Pressing the other way loses 2 per
            // call, and once speed reaches 0 it turns and speeds up again.
            case 100:
                switch (tileCodeAt(player, 0, 0)) {
                    case 1:
                    case 2:
                        if (direction == 0) {
                            if (Math.abs(player.getSpeedX()) > 0) {
                                speedX = Math.abs(player.getSpeedX()) - 1;
                            } else {
                                player.setState(1);
                            }
                        } else if (player.isFacing(direction)) {
                            player.setState(99);
                        } else if (Math.abs(player.getSpeedX()) > 0 && (speedX = Math.abs(player.getSpeedX()) - 2) <= 0) {
                            player.setFacing(direction);
                            player.setState(99);
                        }
                        if (tileCodeAt(player, direction == 2 ? speedX : -speedX, 0) == -1) {
                            player.setState(3);
                            player.setSpeedY(0);
                        }
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        if (direction == 0) {
                            if (Math.abs(player.getSpeedX()) == Math.abs(player.getSpeedY())) {
                                if (Math.abs(player.getSpeedX()) > 0) {
                                    speedX = Math.abs(player.getSpeedX()) - 1;
                                } else {
                                    player.setState(1);
                                }
                            } else if (Math.max(Math.abs(player.getSpeedX()), Math.abs(player.getSpeedY())) > 0) {
                                speedX = Math.max(Math.abs(player.getSpeedX()), Math.abs(player.getSpeedY())) - 1;
                            } else {
                                player.setState(1);
                            }
                        } else if (player.isFacing(direction)) {
                            player.setState(99);
                        } else if (Math.abs(player.getSpeedX()) == Math.abs(player.getSpeedY())) {
                            if (Math.abs(player.getSpeedX()) > 0 && (speedX = Math.abs(player.getSpeedX()) - 2) <= 0) {
                                player.setFacing(direction);
                                player.setState(99);
                            }
                        } else if (Math.max(Math.abs(player.getSpeedX()), Math.abs(player.getSpeedY())) > 0
                                && (speedX = Math.max(Math.abs(player.getSpeedX()), Math.abs(player.getSpeedY())) - 2) <= 0) {
                            player.setFacing(direction);
                            player.setState(99);
                        }
                        slideOnSlope(player, speedX);
                        return;
                    default:
                        break;
                }
                break;
            // State 101 keeps its speed on flat ground as a slow-down in state 100, and speeds up
            // on slopes.
            case 101:
                switch (tileCodeAt(player, 0, 0)) {
                    case 1:
                    case 2:
                        speedX = Math.abs(player.getSpeedX());
                        player.setState(100);
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        int step;
                        if (Math.abs(player.getSpeedX()) == Math.abs(player.getSpeedY())) {
                            if (Math.abs(player.getSpeedX()) < 7) {
                                step = Math.abs(player.getSpeedX()) + 1;
                            } else {
                                step = 7;
                                player.setState(2);
                            }
                        } else if (Math.max(Math.abs(player.getSpeedX()), Math.abs(player.getSpeedY())) < 7) {
                            step = Math.max(Math.abs(player.getSpeedX()), Math.abs(player.getSpeedY())) + 1;
                        } else {
                            step = 7;
                            player.setState(2);
                        }
                        slideOnSlope(player, step);
                        return;
                    }
                    default:
                        break;
                }
                break;
            default:
                return;
        }
        switch (player.getFacing()) {
            case 1:
                player.setSpeedX(-speedX);
                return;
            case 2:
                player.setSpeedX(speedX);
                return;
            case 3:
                player.setSpeedY(-speedY);
                return;
            case 4:
                player.setSpeedY(speedY);
                break;
            default:
                break;
        }
    }

    // moves a sprite along the diagonal of the slope tile it stands on
    private void slideOnSlope(final Actor sprite, final int step) {
        // Slope types 1 to 6 combine the tile code with facing. Types 1 to 4 follow the full
        // 45-degree diagonal from one cell corner; types 5 and 6 are shallow pieces limited by the
        // ground offset.
        int slope = -1;
        switch (tileCodeAt(sprite, 0, 0)) {
            case 4:
                if (sprite.isFacing(1)) {
                    slope = 2;
                    break;
                }
                slope = 1;
                break;
            case 6:
                if (sprite.isFacing(1)) {
                    slope = 4;
                    break;
                }
                slope = 3;
                break;
            case 8:
                if (!sprite.isFacing(1)) {
                    slope = 1;
                    break;
                }
                slope = 6;
                break;
            case 9:
                if (sprite.isFacing(1)) {
                    slope = 2;
                    break;
                }
                slope = 5;
                break;
            case 10:
                if (sprite.isFacing(1)) {
                    slope = 5;
                    break;
                }
                slope = 3;
                break;
            case 11:
                if (sprite.isFacing(1)) {
                    slope = 4;
                    break;
                }
                slope = 6;
                break;
            default:
                break;
        }
        int col = sprite.getX() / camera.getTileWidth();
        int row = sprite.getY() / camera.getTileHeight();
        int cellX = col * camera.getTileWidth();
        int cellY = row * camera.getTileHeight();
        switch (slope) {
            case 1: {
                int cornerY = cellY + camera.getTileHeight();
                // On the diagonal, both axes move by step. A sprite past the diagonal has its x
                // step cut by the excess; one below it moves flat until it reaches it. With cell
                // (64, 96), tile size 32, sprite (70, 124) and step 7, the gaps are 6 and 4, so
                // the speeds are 5 and -7.
                if (Math.abs(sprite.getX() - cellX) == Math.abs(sprite.getY() - cornerY)) {
                    sprite.setSpeedX(step);
                    sprite.setSpeedY(-step);
                } else if (Math.abs(sprite.getX() - cellX) > Math.abs(sprite.getY() - cornerY)) {
                    sprite.setSpeedX(step - (Math.abs(sprite.getX() - cellX) - Math.abs(sprite.getY() - cornerY)));
                    sprite.setSpeedY(-step);
                } else {
                    sprite.setSpeedX(step);
                    if (Math.abs(sprite.getX() - cellX) + step < Math.abs(sprite.getY() - cornerY)) {
                        sprite.setSpeedY(0);
                    } else {
                        sprite.setSpeedY(Math.abs(sprite.getY() - cornerY) - Math.abs(sprite.getX() - cellX) - step);
                    }
                }
                // A move that would stop exactly on a cell corner is nudged by 1 px on each axis
                // so that the next tile lookup does not read the neighbouring cell.
                if ((sprite.getX() + sprite.getSpeedX()) % camera.getTileWidth() == 0 && (sprite.getY() + sprite.getSpeedY()) % camera.getTileHeight() == 0) {
                    sprite.setSpeedX(sprite.getSpeedX() + 1);
                    sprite.setSpeedY(sprite.getSpeedY() - 1);
                    return;
                }
                break;
            }
            case 2: {
                int cornerX = cellX + camera.getTileWidth();
                if (Math.abs(sprite.getX() - cornerX) == Math.abs(sprite.getY() - cellY)) {
                    sprite.setSpeedX(-step);
                    sprite.setSpeedY(step);
                } else if (Math.abs(sprite.getX() - cornerX) > Math.abs(sprite.getY() - cellY)) {
                    sprite.setSpeedX(Math.abs(sprite.getX() - cornerX) - Math.abs(sprite.getY() - cellY) - step);
                    sprite.setSpeedY(step);
                } else {
                    sprite.setSpeedX(-step);
                    if (Math.abs(sprite.getX() - cornerX) + step < Math.abs(sprite.getY() - cellY)) {
                        sprite.setSpeedY(0);
                    } else {
                        sprite.setSpeedY(step - (Math.abs(sprite.getY() - cellY) - Math.abs(sprite.getX() - cornerX)));
                    }
                }
                if ((sprite.getX() + sprite.getSpeedX()) % camera.getTileWidth() == 0 && (sprite.getY() + sprite.getSpeedY()) % camera.getTileHeight() == 0) {
                    sprite.setSpeedX(sprite.getSpeedX() - 1);
                    sprite.setSpeedY(sprite.getSpeedY() + 1);
                    return;
                }
                break;
            }
            case 3:
                if (Math.abs(sprite.getX() - cellX) == Math.abs(sprite.getY() - cellY)) {
                    sprite.setSpeedX(step);
                    sprite.setSpeedY(step);
                    return;
                }
                if (Math.abs(sprite.getX() - cellX) > Math.abs(sprite.getY() - cellY)) {
                    sprite.setSpeedX(step - (Math.abs(sprite.getX() - cellX) - Math.abs(sprite.getY() - cellY)));
                    sprite.setSpeedY(step);
                    return;
                }
                sprite.setSpeedX(step);
                if (Math.abs(sprite.getX() - cellX) + step < Math.abs(sprite.getY() - cellY)) {
                    sprite.setSpeedY(0);
                    return;
                }
                sprite.setSpeedY(step - (Math.abs(sprite.getY() - cellY) - Math.abs(sprite.getX() - cellX)));
                return;
            case 4: {
                int cornerX = cellX + camera.getTileWidth();
                int cornerY = cellY + camera.getTileHeight();
                if (Math.abs(sprite.getX() - cornerX) == Math.abs(sprite.getY() - cornerY)) {
                    sprite.setSpeedX(-step);
                    sprite.setSpeedY(-step);
                    return;
                }
                if (Math.abs(sprite.getX() - cornerX) > Math.abs(sprite.getY() - cornerY)) {
                    sprite.setSpeedX(Math.abs(sprite.getX() - cornerX) - Math.abs(sprite.getY() - cornerY) - step);
                    sprite.setSpeedY(-step);
                    return;
                }
                sprite.setSpeedX(-step);
                if (Math.abs(sprite.getX() - cornerX) + step < Math.abs(sprite.getY() - cornerY)) {
                    sprite.setSpeedY(0);
                    return;
                }
                sprite.setSpeedY(Math.abs(sprite.getY() - cornerY) - Math.abs(sprite.getX() - cornerX) - step);
                return;
            }
            case 5: {
                int cornerY = cellY + camera.getTileHeight();
                sprite.setSpeedX(sprite.isFacing(1) ? -step : step);
                // Shallow slopes rise by step until they reach the ground-offset height, then move
                // only the remainder.
                if (Math.abs(sprite.getY() - cornerY) + step < camera.getGroundOffset()) {
                    sprite.setSpeedY(-step);
                    return;
                }
                sprite.setSpeedY(Math.abs(sprite.getY() - cornerY) - camera.getGroundOffset());
                return;
            }
            case 6:
                sprite.setSpeedX(sprite.isFacing(1) ? -step : step);
                if (Math.abs(sprite.getY() - cellY) + step < camera.getTileHeight() - camera.getGroundOffset()) {
                    sprite.setSpeedY(step);
                    return;
                }
                sprite.setSpeedY(camera.getTileHeight() - camera.getGroundOffset() - Math.abs(sprite.getY() - cellY));
                break;
            default:
                break;
        }
    }

    // vertical collision against the tile map
    private void moveSprite(final Actor sprite) {
        // Moving up, the head's tile rows are scanned at the left and right box edges, which are
        // the same for either facing. A tile 99 ceiling places the head just below it and stops
        // the rise.
        if (sprite.getSpeedY() < 0) {
            int left;
            int right;
            if (sprite.isFacing(2)) {
                left = (sprite.getX() - sprite.boxLeft) / camera.getTileWidth();
                right = (sprite.getX() + sprite.boxLeft) / camera.getTileWidth();
            } else if (sprite.isFacing(1)) {
                left = (sprite.getX() - sprite.boxLeft) / camera.getTileWidth();
                right = (sprite.getX() + sprite.boxLeft) / camera.getTileWidth();
            } else {
                left = right = sprite.getX() / camera.getTileWidth();
            }
            int topRow = (sprite.getY() - sprite.boxTop) / camera.getTileHeight();
            int nextRow = (sprite.getY() - sprite.boxTop + sprite.getSpeedY()) / camera.getTileHeight();
            for (int row = topRow; row >= nextRow && sprite.getSpeedY() < 0; row--) {
                for (int col = left; col <= right; col++) {
                    if (tileAt(row, col) == 99) {
                        sprite.setY((row + 1) * camera.getTileHeight() + sprite.boxTop + 1);
                        sprite.setSpeedY(0);
                        break;
                    }
                }
            }
        } else {
            // Moving down, only the centre column is scanned. Every row crossed this frame is
            // checked so a fast fall cannot pass through a floor.
            int col = sprite.getX() / camera.getTileWidth();
            int firstRow = sprite.getY() / camera.getTileHeight();
            int lastRow = (sprite.getY() + sprite.getSpeedY()) / camera.getTileHeight();
            for (int row = firstRow; row <= lastRow; row++) {
                int tile = tileAt(row, col);
                boolean solid;
                switch (tile) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 31:
                    case 32:
                        solid = true;
                        break;
                    default:
                        solid = false;
                        break;
                }
                // Flat solid tiles land the sprite on the floor line (row + 1) * tileHeight -
                // groundOffset, unless the sprite already started below it.
                if (solid) {
                    if (isSlope(tile)) {
                        switch (tile) {
                            case 4:
                            case 5: {
                                // On slopes 4 and 5 the floor rises with the x offset inside the
                                // cell. With tile height 32, row 2 and offset 10, the floor is at
                                // 96 - 10 = 86; exactly on a cell boundary it lands 1 px higher.
                                int offset = sprite.getX() - sprite.getX() / camera.getTileWidth() * camera.getTileWidth();
                                if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * camera.getTileHeight() - offset) {
                                    sprite.setSpeedY((row + 1) * camera.getTileHeight() - offset - sprite.getY());
                                    if (sprite.getX() % camera.getTileWidth() == 0) {
                                        sprite.setSpeedY(sprite.getSpeedY() - 1);
                                    }
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 6:
                            case 7: {
                                // Slopes 6 and 7 fall with the x offset: the floor is the top of
                                // the row plus the offset.
                                int offset = sprite.getX() - sprite.getX() / camera.getTileWidth() * camera.getTileWidth();
                                if (sprite.getY() + sprite.getSpeedY() >= row * camera.getTileHeight() + offset) {
                                    sprite.setSpeedY(row * camera.getTileHeight() + offset - sprite.getY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 8: {
                                // Tiles 8 to 11 combine a slope and a flat part split at the
                                // ground offset, and each part lands the sprite on its own floor.
                                int cellX = sprite.getX() / camera.getTileWidth() * camera.getTileWidth();
                                int ground = camera.getGroundOffset();
                                if (sprite.getX() - cellX > ground) {
                                    int offset = sprite.getX() - cellX;
                                    if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * camera.getTileHeight() - offset) {
                                        sprite.setSpeedY((row + 1) * camera.getTileHeight() - offset - sprite.getY());
                                        if (sprite.getX() % camera.getTileWidth() == 0) {
                                            sprite.setSpeedY(sprite.getSpeedY() - 1);
                                        }
                                        landOn(sprite);
                                    }
                                    break;
                                }
                                if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * camera.getTileHeight() - camera.getGroundOffset()
                                        && sprite.getY() < (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                                    sprite.setSpeedY((row + 1) * camera.getTileHeight() - camera.getGroundOffset() - sprite.getY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 9: {
                                int cellX = sprite.getX() / camera.getTileWidth() * camera.getTileWidth();
                                int flat = camera.getTileWidth() - camera.getGroundOffset();
                                if (sprite.getX() - cellX < camera.getTileWidth() - flat) {
                                    int offset = sprite.getX() - cellX;
                                    if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * camera.getTileHeight() - offset) {
                                        sprite.setSpeedY((row + 1) * camera.getTileHeight() - offset - sprite.getY());
                                        if (sprite.getX() % camera.getTileWidth() == 0) {
                                            sprite.setSpeedY(sprite.getSpeedY() - 1);
                                        }
                                        landOn(sprite);
                                    }
                                    break;
                                }
                                if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * camera.getTileHeight() - camera.getGroundOffset()
                                        && sprite.getY() < (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                                    sprite.setSpeedY((row + 1) * camera.getTileHeight() - camera.getGroundOffset() - sprite.getY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 10: {
                                int cellX = sprite.getX() / camera.getTileWidth() * camera.getTileWidth();
                                int flat = camera.getTileWidth() - camera.getGroundOffset();
                                if (sprite.getX() - cellX > flat) {
                                    int offset = sprite.getX() - cellX;
                                    if (sprite.getY() + sprite.getSpeedY() >= row * camera.getTileHeight() + offset) {
                                        sprite.setSpeedY(row * camera.getTileHeight() + offset - sprite.getY());
                                        landOn(sprite);
                                    }
                                    break;
                                }
                                if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * camera.getTileHeight() - camera.getGroundOffset()
                                        && sprite.getY() < (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                                    sprite.setSpeedY((row + 1) * camera.getTileHeight() - camera.getGroundOffset() - sprite.getY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 11: {
                                int cellX = sprite.getX() / camera.getTileWidth() * camera.getTileWidth();
                                int ground = camera.getGroundOffset();
                                if (sprite.getX() - cellX < camera.getTileWidth() - ground) {
                                    int offset = sprite.getX() - cellX;
                                    if (sprite.getY() + sprite.getSpeedY() >= row * camera.getTileHeight() + offset) {
                                        sprite.setSpeedY(row * camera.getTileHeight() + offset - sprite.getY());
                                        landOn(sprite);
                                    }
                                    break;
                                }
                                if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * camera.getTileHeight() - camera.getGroundOffset()
                                        && sprite.getY() < (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                                    sprite.setSpeedY((row + 1) * camera.getTileHeight() - camera.getGroundOffset() - sprite.getY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * camera.getTileHeight() - camera.getGroundOffset()
                            && sprite.getY() <= (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                        sprite.setSpeedY((row + 1) * camera.getTileHeight() - camera.getGroundOffset() - sprite.getY());
                        landOn(sprite);
                    }
                }
            }
        }
        // A sprite still in the air can clip a slope tile at its destination cell from the side;
        // it is shifted onto the diagonal and landed. Tiles 12 and 13 snap the sprite to a cell
        // corner.
        if (sprite.isLanded()) {
            return;
        }
        int nextX = sprite.getX() + sprite.getSpeedX();
        int nextY = sprite.getY() + sprite.getSpeedY();
        int col = nextX / camera.getTileWidth();
        int row = nextY / camera.getTileHeight();
        int cellX = col * camera.getTileWidth();
        int cellY = row * camera.getTileHeight();
        switch (tileAt(row, col)) {
            case 4:
            case 5:
            case 8: {
                int cornerY = cellY + camera.getTileHeight();
                if (Math.abs(nextX - cellX) > Math.abs(nextY - cornerY)) {
                    sprite.setX(nextX - (Math.abs(nextX - cellX) - Math.abs(nextY - cornerY)));
                    landOn(sprite);
                    return;
                }
                break;
            }
            case 6:
            case 7:
            case 11: {
                int cornerX = cellX + camera.getTileWidth();
                int cornerY = cellY + camera.getTileHeight();
                if (Math.abs(nextX - cornerX) > Math.abs(nextY - cornerY)) {
                    sprite.setX(nextX + (Math.abs(nextX - cornerX) - Math.abs(nextY - cornerY)));
                    landOn(sprite);
                    return;
                }
                break;
            }
            case 9: {
                int cornerY = cellY + camera.getTileHeight();
                if (Math.abs(nextY - cornerY) < camera.getGroundOffset() && Math.abs(nextX - cellX) > Math.abs(nextY - cornerY)) {
                    sprite.setX(nextX - (Math.abs(nextX - cellX) - Math.abs(nextY - cornerY)));
                    landOn(sprite);
                    return;
                }
                break;
            }
            case 10: {
                int cornerX = cellX + camera.getTileWidth();
                int cornerY = cellY + camera.getTileHeight();
                if (Math.abs(nextY - cornerY) < camera.getGroundOffset() && Math.abs(nextX - cornerX) > Math.abs(nextY - cornerY)) {
                    sprite.setX(nextX + (Math.abs(nextX - cornerX) - Math.abs(nextY - cornerY)));
                    landOn(sprite);
                    return;
                }
                break;
            }
            case 12:
                sprite.setX(col * camera.getTileWidth() + 1);
                sprite.setY(row * camera.getTileHeight() - 1);
                sprite.setSpeedY(0);
                landOn(sprite);
                return;
            case 13:
                sprite.setX((col + 1) * camera.getTileWidth());
                sprite.setY(row * camera.getTileHeight());
                sprite.setSpeedY(0);
                landOn(sprite);
                break;
            default:
                break;
        }
    }

    // keeps the player inside the map and out of walls
    private void collideWalls() {
        // Keeps the player inside the map by half its box width, then pushes it out of walls in
        // its move direction across every tile row the body covers.
        if (player.getX() - (player.boxWidth >> 1) < 0) {
            player.setX(player.boxWidth >> 1);
        }
        if (player.getX() + (player.boxWidth >> 1) > camera.getMapWidth()) {
            player.setX(camera.getMapWidth() - (player.boxWidth >> 1));
        }
        int bottomRow = player.getY() / camera.getTileHeight();
        int topRow = (player.getY() - player.boxTop) / camera.getTileHeight();
        // The column checked is the leading box edge. Tile 99 always blocks, tile 2 blocks only
        // when the feet are below its floor line, and slopes block only in player state 5.
        switch (player.getMoveDirection()) {
            case 1: {
                int col;
                if (player.isFacing(1)) {
                    col = (player.getX() - player.boxLeft) / camera.getTileWidth();
                } else {
                    col = (player.getX() + player.boxLeft - player.boxWidth) / camera.getTileWidth();
                }
                for (int row = bottomRow; row >= topRow; row--) {
                    if (tileAt(row, col) == 99) {
                        if (player.isFacing(2)) {
                            player.setX((col + 1) * camera.getTileWidth() + player.boxWidth - player.boxLeft + 1);
                            return;
                        }
                        player.setX((col + 1) * camera.getTileWidth() + player.boxLeft + 1);
                        return;
                    }
                    if (tileAt(row, col) == 2) {
                        if (player.getY() > (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                            if (player.isFacing(2)) {
                                player.setX((col + 1) * camera.getTileWidth() + player.boxWidth - player.boxLeft + 1);
                            } else {
                                player.setX((col + 1) * camera.getTileWidth() + player.boxLeft + 1);
                            }
                        }
                    } else if (player.hasState(5) && isSlope(tileAt(row, col))) {
                        if (player.isFacing(2)) {
                            player.setX((col + 1) * camera.getTileWidth() + player.boxWidth - player.boxLeft + 1);
                        } else {
                            player.setX((col + 1) * camera.getTileWidth() + player.boxLeft + 1);
                        }
                    }
                }
                break;
            }
            case 2: {
                int col;
                if (player.isFacing(1)) {
                    col = (player.getX() - player.boxLeft + player.boxWidth) / camera.getTileWidth();
                } else {
                    col = (player.getX() + player.boxLeft) / camera.getTileWidth();
                }
                for (int row = bottomRow; row >= topRow; row--) {
                    if (tileAt(row, col) == 99) {
                        if (player.isFacing(2)) {
                            player.setX(col * camera.getTileWidth() - player.boxLeft - 1);
                            return;
                        }
                        player.setX(col * camera.getTileWidth() - player.boxWidth + player.boxLeft - 1);
                        return;
                    }
                    if (tileAt(row, col) == 2) {
                        if (player.getY() > (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                            if (player.isFacing(2)) {
                                player.setX(col * camera.getTileWidth() - player.boxLeft - 1);
                            } else {
                                player.setX(col * camera.getTileWidth() - player.boxWidth + player.boxLeft - 1);
                            }
                        }
                    } else if (player.hasState(5) && isSlope(tileAt(row, col))) {
                        if (player.isFacing(2)) {
                            player.setX(col * camera.getTileWidth() - player.boxLeft - 1);
                        } else {
                            player.setX(col * camera.getTileWidth() - player.boxWidth + player.boxLeft - 1);
                        }
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Scrolls so that the player is centred horizontally and the middle of its box vertically.
     */
    private void followCamera() {
        if (player.getX() - camera.getCameraX() != camera.getViewWidth() >> 1) {
            camera.scroll(player.getX() - (camera.getViewWidth() >> 1) - camera.getCameraX(), 0);
        }
        if (player.getY() - (player.boxHeight >> 1) - camera.getCameraY() != camera.getViewHeight() >> 1) {
            camera.scroll(0, player.getY() - (player.boxHeight >> 1) - (camera.getViewHeight() >> 1) - camera.getCameraY());
        }
    }

    /**
     * Landing also zeroes sideways speed, so horizontal motion must be set again after each
     * landing.
     */
    private static void landOn(final Actor sprite) {
        sprite.setSpeedX(0);
        sprite.setLanded(true);
    }

    private static boolean isSlope(final int tile) {
        switch (tile) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    private static boolean isLadder(final int tile) {
        switch (tile) {
            case 31:
            case 32:
            case 33:
                return true;
            default:
                return false;
        }
    }

    private boolean isOnScreen(final Actor sprite) {
        return inRange(sprite, camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight());
    }

    /**
     * Turns the sprite's box into screen coordinates; the left edge depends on facing. The overlap
     * test is strict, so boxes that only touch at an edge are out of range.
     */
    private boolean inRange(final Actor sprite, final int x, final int y, final int width, final int height) {
        int left = (sprite.isFacing(1) ? sprite.getX() - sprite.boxLeft : sprite.getX() + sprite.boxLeft - sprite.boxWidth) - camera.getCameraX() + camera.getViewX();
        int top = sprite.getY() - sprite.boxTop - camera.getCameraY() + camera.getViewY();
        if (left < x + width && x < left + sprite.boxWidth && top < y + height && y < top + sprite.boxHeight) {
            return true;
        }
        return false;
    }

    // resolves the player against a solid block object
    private void hitBlock(final int index) {
        // offset turns the player's x into the leading box edge, so sideways pushes place that
        // edge 1 px past the block.
        int offset = 0;
        switch (player.getMoveDirection()) {
            case 1:
                if (player.isFacing(2)) {
                    offset = player.boxLeft - player.boxWidth;
                    break;
                }
                offset = -player.boxLeft;
                break;
            case 2:
                if (player.isFacing(2)) {
                    offset = player.boxLeft;
                    break;
                }
                offset = player.boxWidth - player.boxLeft;
                break;
            default:
                break;
        }
        Pickup block = (Pickup) sprites[index];
        // Standing players whose feet are at or above the block top are left alone; lower ones are
        // pushed sideways. Types 15 and 16 are never pushed sideways, so they can be walked
        // through.
        if (player.isLanded()) {
            if (player.getY() <= block.getY() - block.boxTop + 1) {
                return;
            }
            if (!block.isType(15) && !block.isType(16)) {
                switch (player.getMoveDirection()) {
                    case 1:
                        player.setX(block.getX() - block.boxLeft + block.boxWidth - offset + 1);
                        break;
                    case 2:
                        player.setX(block.getX() - block.boxLeft - offset - 1);
                        return;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        // A rising player whose previous head position was below the block bottom bumps into it
        // and stops; otherwise a side push applies.
        if (player.getSpeedY() < 0) {
            if (!block.isType(15) && !block.isType(16)) {
                if (player.getY() - player.getSpeedY() - player.boxTop > block.getY() - block.boxTop + block.boxHeight) {
                    player.setY(block.getY() - block.boxTop + block.boxHeight + player.boxTop + 1);
                    player.setSpeedY(0);
                    return;
                }
                if (player.getY() <= block.getY() - block.boxTop + 1) {
                    return;
                }
                switch (player.getMoveDirection()) {
                    case 1:
                        player.setX(block.getX() - block.boxLeft + block.boxWidth - offset + 1);
                        break;
                    case 2:
                        player.setX(block.getX() - block.boxLeft - offset - 1);
                        return;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        // A falling player whose previous feet position was above the block top lands on it and
        // rides it. A player who came from beside a solid block is pushed sideways instead of
        // landing.
        if (player.getY() - player.getSpeedY() < block.getY() - block.boxTop) {
            if (!block.isType(15) && !block.isType(16)) {
                switch (player.getMoveDirection()) {
                    case 1:
                        if (player.getX() - player.getSpeedX() + offset > block.getX() - block.boxLeft + block.boxWidth) {
                            player.setX(block.getX() - block.boxLeft + block.boxWidth - offset + 1);
                            return;
                        }
                        break;
                    case 2:
                        if (player.getX() - player.getSpeedX() + offset < block.getX() - block.boxLeft) {
                            player.setX(block.getX() - block.boxLeft - offset - 1);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            player.setY(block.getY() - block.boxTop + 1);
            player.setRideIndex(index);
            landOn(player);
            return;
        }
        if (block.isType(15) || block.isType(16)) {
            return;
        }
        switch (player.getMoveDirection()) {
            case 1:
                player.setX(block.getX() - block.boxLeft + block.boxWidth - offset + 1);
                break;
            case 2:
                player.setX(block.getX() - block.boxLeft - offset - 1);
                return;
            default:
                break;
        }
    }

    /**
     * Tile lookup clamped to the map edges, so positions outside the map read the nearest border
     * tile; tileAt below does no clamping.
     */
    private int tileCodeAt(final Actor sprite, final int dx, final int dy) {
        int col = (sprite.getX() + dx) / camera.getTileWidth();
        int row = (sprite.getY() + dy) / camera.getTileHeight();
        if (col < 0) {
            col = 0;
        }
        if (col >= camera.getColumns()) {
            col = camera.getColumns() - 1;
        }
        if (row < 0) {
            row = 0;
        }
        if (row >= camera.getRows()) {
            row = camera.getRows() - 1;
        }
        return camera.getTile(row, col);
    }

    private int tileAt(final int row, final int col) {
        return camera.getTile(row, col);
    }

    public final void tickHistory() {
        idleFrames++;
    }

    /**
     * Keeps the last 10 values, shifting the oldest out. After more than five idle ticks, all
     * entries are set to 268435455 before the new value is stored.
     */
    public final void pushHistory(final int value) {
        // after a pause the history is reset before recording
        if (idleFrames > 5) {
            for (int i = 0; i < history.length; i++) {
                history[i] = 268435455;
            }
        } else {
            for (int i = 0; i < history.length - 1; i++) {
                history[i] = history[i + 1];
            }
        }
        history[history.length - 1] = value;
        idleFrames = 0;
    }

    /**
     * True while a transition animation is playing.
     */
    public final boolean isBusy() {
        if (transition != null) {
            return true;
        }
        return false;
    }

    /**
     * The horizontal offset flips sign every tick. The vertical one moves by +shakeY on every
     * third tick and by -shakeY on the other two. startShake(2, 2) runs 20 ticks: amplitudes
     * become 1 after 10 ticks and 0 after 20, which stops it.
     */
    private void updateShake() {
        if (!shaking) {
            return;
        }
        if (shakeTick % 2 == 0) {
            camera.scroll(shakeX, 0);
        } else {
            camera.scroll(-shakeX, 0);
        }
        if (shakeTick % 3 == 0) {
            camera.scroll(0, shakeY);
        } else {
            camera.scroll(0, -shakeY);
        }
        shakeTick++;
        if (shakeTick % 10 == 0) {
            shakeX--;
            shakeY--;
        }
        if (shakeX == 0 || shakeY == 0) {
            shaking = false;
        }
    }

    /**
     * Returning to play restarts the power clock so time spent away gives no power.
     */
    public final void resume() {
        switch (state) {
            case 1:
                lastTimeMillis = System.currentTimeMillis();
                setPaused(false);
                break;
            default:
                break;
        }
    }

    public final void pause() {
        switch (state) {
            case 1:
                setPaused(true);
                break;
            default:
                break;
        }
    }

    /**
     * Each save-time field has its own record id, read for the given slot in the order
     * saveProgress writes them.
     */
    public static int[] readSaveTime(final int slot) {
        int[] time = new int[7];
        time[0] = GameCanvas.readRecord(1284, slot);
        time[1] = GameCanvas.readRecord(1537, slot);
        time[2] = GameCanvas.readRecord(1601, slot);
        time[3] = GameCanvas.readRecord(1665, slot);
        time[4] = GameCanvas.readRecord(1729, slot);
        time[5] = GameCanvas.readRecord(1793, slot);
        time[6] = GameCanvas.readRecord(1857, slot);
        return time;
    }

    /**
     * Level index stored in a slot.
     */
    public static int getSlotStage(final int slot) {
        return GameCanvas.readRecord(897, slot);
    }

    public final void loadSaveSlots() {
        for (int i = 0; i < 3; i++) {
            saveSlots[i] = (byte) GameCanvas.readRecord(1, i);
        }
    }

    /**
     * Position 3 of record 1 holds the chosen slot number, written by selectSlot.
     */
    public static int readLastSlot() {
        return GameCanvas.readRecord(1, 3);
    }

    public static void selectSlot(final int slot) {
        GameCanvas.writeRecord(slot, 1, 3);
    }

    /**
     * True when none of the three slots is marked as used.
     */
    public final boolean isFirstRun() {
        for (int i = 0; i < 3; i++) {
            if (saveSlots[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the level, flags and player; the save slots are left alone.
     */
    public final void newGame() {
        levelIndex = 0;
        unlockedFlags = null;
        unlockedFlags = new byte[21];
        player = null;
        player = new Player();
    }

    /**
     * Marks the slot as used and writes the player's stats, item bits, the count of item 17, the
     * level, switch bits, unlock bits and the current time. Slot 3 skips the marker and keeps its
     * stats.
     */
    public final void saveProgress(final int slot) {
        if (slot < 3 && saveSlots[slot] == 0) {
            saveSlots[slot] = 1;
        }
        for (int i = 0; i < 1 && slot <= 2; i++) {
            GameCanvas.writeRecord(saveSlots[slot], 1, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(player.getMaxHealth(), 65, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(player.getHealth(), 129, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(player.getPower(), 193, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(player.getExperience(), 257, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(player.getPowerLevel(), 321, slot);
        }
        for (int i = 0; i < 1; i++) {
            // owned items packed as bits
            int bits = 0;
            // Items 1 to length-2 are stored one bit each, so loading turns every count back into
            // 0 or 1. Item 17 is stored as a count in a separate record.
            for (int k = 1; k < player.getItemCounts().length - 1; k++) {
                bits |= player.getItemCounts()[k] << k;
            }
            GameCanvas.writeRecord(bits, 388, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(player.getItemCounts()[17], 644, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(levelIndex, 897, slot);
        }
        for (int i = 0; i < 1; i++) {
            int bits = 0;
            for (int k = 0; k < player.getSwitches().length; k++) {
                bits |= player.getSwitches()[k] << k;
            }
            GameCanvas.writeRecord(bits, 961, slot);
        }
        for (int i = 0; i < 1; i++) {
            int bits = 0;
            for (int k = 0; k < unlockedFlags.length; k++) {
                bits |= unlockedFlags[k] << k;
            }
            GameCanvas.writeRecord(bits, 1028, slot);
        }
        int[] time = new int[7];
        Calendar now = Calendar.getInstance();
        time[0] = now.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added to store a month from 1 to 12.
        time[1] = now.get(Calendar.MONTH) + 1;
        time[2] = now.get(Calendar.DAY_OF_MONTH);
        time[3] = now.get(Calendar.HOUR_OF_DAY);
        time[4] = now.get(Calendar.MINUTE);
        time[5] = now.get(Calendar.SECOND);
        time[6] = now.get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(time[0], 1284, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(time[1], 1537, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(time[2], 1601, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(time[3], 1665, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(time[4], 1729, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(time[5], 1793, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(time[6], 1857, slot);
        }
        GameCanvas.saveRecord();
    }

    /**
     * Reverses saveProgress field by field. It does not touch the slot markers or the save time.
     */
    public final void loadProgress(final int slot) {
        for (int i = 0; i < 1; i++) {
            player.setMaxHealth(GameCanvas.readRecord(65, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setHealth(GameCanvas.readRecord(129, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setPower(GameCanvas.readRecord(193, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setExperience(GameCanvas.readRecord(257, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setPowerLevel(GameCanvas.readRecord(321, slot));
        }
        for (int i = 0; i < 1; i++) {
            int bits = GameCanvas.readRecord(388, slot);
            for (int k = 1; k < player.getItemCounts().length - 1; k++) {
                player.getItemCounts()[k] = bits >> k & 1;
            }
        }
        for (int i = 0; i < 1; i++) {
            player.getItemCounts()[17] = GameCanvas.readRecord(644, slot);
        }
        for (int i = 0; i < 1; i++) {
            levelIndex = GameCanvas.readRecord(897, slot);
        }
        for (int i = 0; i < 1; i++) {
            int bits = GameCanvas.readRecord(961, slot);
            for (int k = 0; k < player.getSwitches().length; k++) {
                player.getSwitches()[k] = bits >> k & 1;
            }
        }
        for (int i = 0; i < 1; i++) {
            int bits = GameCanvas.readRecord(1028, slot);
            for (int k = 0; k < unlockedFlags.length; k++) {
                unlockedFlags[k] = (byte) (bits >> k & 1);
            }
        }
    }

    /**
     * Loads a map into the view without building objects or a player.
     */
    public final void prepareMap(final int row, final int col) {
        if (camera == null) {
            camera = new Viewport(StoryData.getScreenRect());
        } else {
            camera.setBounds(StoryData.getScreenRect());
        }
        camera.loadMap(row, col);
    }

    public final void restartStage() {
        host.pauseScript();
        resetStage();
    }

    /**
     * Index 0 or below hides the popup. Popup 15 has no picture: it gets a 240x120 window, and the
     * map view is resized into that window.
     */
    public final void showPopup(final int index) {
        popupVisible = index > 0;
        popupIndex = index - 1;
        if (!popupVisible) {
            return;
        }
        popupX = 0;
        popupY = 0;
        if (popupIndex == 14) {
            if (camera == null) {
                popupWidth = 240;
            } else {
                popupWidth = 240;
                camera.setBounds(new int[] { 240 - popupWidth >> 1, 50, popupWidth, 120 });
            }
            popupHeight = 120;
            return;
        }
        popupWidth = host.menu.getPopupImage(popupIndex).getWidth();
        popupHeight = host.menu.getPopupImage(popupIndex).getHeight();
    }

    public final void setPopupOffset(final int offsetX, final int offsetY) {
        popupX = offsetX;
        popupY = offsetY;
    }

    public final void setPopupHeight(final int height) {
        popupHeight = height;
    }

    public final void growPopup(final int step, final int count) {
        popupGrowStep = step;
        popupGrowCount = count;
    }

    /**
     * Starts a new portrait set: 18 id-indexed slots and room for count ids in order of addition.
     */
    public final void initActors(final int count) {
        clearActors();
        actors = new MoveState[18];
        actorIds = null;
        actorIds = new int[count];
        actorCount = 0;
    }

    public final void clearActors() {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i] = null;
            }
        }
        actors = null;
    }

    /**
     * Stores the loaded portrait at its own id and appends the id to the draw order.
     */
    public final void addActor(final int kind, final int param) {
        if (actors == null) {
            return;
        }
        if (actorIds == null) {
            return;
        }
        MoveState actor = MoveStateLoader.loadMoveState(kind, param, true);
        actorIds[actorCount] = actor.getId();
        actorCount++;
        actors[actor.getId()] = actor;
    }

    /**
     * Replaces a portrait only if its id is already registered, so draw order and count stay the
     * same.
     */
    public final void replaceActor(final int kind, final int param) {
        if (actors == null) {
            return;
        }
        if (actorIds == null) {
            return;
        }
        MoveState actor = MoveStateLoader.loadMoveState(kind, param, false);
        for (int i = 0; i < actorCount; i++) {
            if (actors[actorIds[i]] != null && actorIds[i] == actor.getId()) {
                actors[actorIds[i]] = actor;
                return;
            }
        }
    }

    /**
     * Frame numbers are one-based. Setting a frame also makes the portrait the active speaker and
     * shows it.
     */
    public final void advance(final int index, final int frame) {
        if (actors == null) {
            return;
        }
        if (actors[index] == null) {
            return;
        }
        actors[index].setFrame(frame - 1);
        activeIndex = index;
        if (!actors[index].isVisible()) {
            actors[index].setVisible(true);
        }
    }

    public final void setActorVisible(final int index, final boolean visible) {
        if (actors == null) {
            return;
        }
        if (actors[index] == null) {
            return;
        }
        actors[index].setVisible(visible);
    }

    /**
     * Loads story text number index, one-based, into the dialog box for startDialog.
     */
    public final void loadScript(final int index) {
        host.menu.dialogBox.loadText(StoryData.openStory(index - 1));
        activeIndex = -1;
    }

    public final void startDialog(final int firstLine, final int lineCount, final int mode) {
        dialogLine = firstLine - 1;
        lastDialogLine = dialogLine + lineCount - 1;
        dialogMode = mode;
        applyScriptLine(host.menu.dialogBox.getLine(dialogLine));
        host.pauseScript();
        host.showLayer(1);
    }

    /**
     * Text is wrapped to the screen width minus 20, with less height when a popup picture takes
     * space above it; the script pauses and layer 2 shows it.
     */
    public final void showTip(final int index) {
        host.menu.infoBox.loadText(StoryData.openStory(index - 1));
        if (popupVisible) {
            host.menu.infoBox.showTextWithMarker(StoryData.getScreenRect()[2] - 20, StoryData.getScreenRect()[3] - 50 - 30 - host.menu.getPopupImage(popupIndex).getHeight() - 20,
                    "\n", "|", false, true);
        } else {
            host.menu.infoBox.showTextWithMarker(StoryData.getScreenRect()[2] - 20, StoryData.getScreenRect()[3] - 50 - 30, "\n", "|", false, true);
        }
        host.menu.infoBox.setTextColor(0);
        host.pauseScript();
        host.showLayer(2);
    }

    /**
     * Starts a transition and pauses the host script until the drawing state finishes it; if
     * nothing loads, the script keeps running.
     */
    public final void playTransition(final int kind, final int variant) {
        transition = EntityLoader.loadEntity(kind, variant);
        if (transition == null) {
            return;
        }
        host.pauseScript();
    }

    public final void playFlashTransition(final int kind, final int variant) {
        transition = EntityLoader.loadEntity(kind, variant);
        if (transition == null) {
            return;
        }
        if (kind == 12 && variant == 10) {
            fadeToWhite = true;
        } else {
            fadeToWhite = false;
        }
        host.pauseScript();
    }

    /**
     * A grounded player stands. An airborne one drops into falling state 3 from frame 1, with
     * upward speed removed, unless it is already in state 3.
     */
    public final void stopPlayer() {
        if (player == null) {
            return;
        }
        if (player.hasState(1)) {
            return;
        }
        if (player.isLanded()) {
            player.setState(1);
            return;
        }
        if (!player.hasState(3)) {
            player.setState(3);
            player.getAnimation().setFrame(1);
            if (player.getSpeedY() < 0) {
                player.setSpeedY(0);
            }
        }
    }

    public final void setPlayerState(final int newState) {
        if (player == null) {
            return;
        }
        player.setState(newState);
    }

    /**
     * Centres the view on x within the 240-wide screen and clamps it to the map. Views taller than
     * 120 shift y by 320 minus the view height before clamping.
     */
    public final void moveCamera(final int x, int y) {
        if (camera == null) {
            return;
        }
        int left = x + (240 - camera.getViewWidth() >> 1);
        if (left < 0) {
            left = 0;
        }
        if (left + camera.getViewWidth() > camera.getMapWidth()) {
            left = camera.getMapWidth() - camera.getViewWidth();
        }
        if (camera.getViewHeight() > 120) {
            y = y + 320 - camera.getViewHeight();
        }
        if (y < 0) {
            y = 0;
        }
        if (y + camera.getViewHeight() > camera.getMapHeight()) {
            y = camera.getMapHeight() - camera.getViewHeight();
        }
        camera.setScroll(left, y);
    }

    /**
     * Starts a shake; see updateShake for how long given amplitudes last.
     */
    public final void startShake(final int shakeX, final int shakeY) {
        shaking = true;
        shakeTick = 0;
        this.shakeX = shakeX;
        this.shakeY = shakeY;
    }

    public final void openTipDialog() {
        host.pauseScript();
        host.showLayer(4);
    }

    public final void playTheme(final int index) {
        GameEngine.playPage(themeName(index));
    }

    public final void playThemeJingle(final int index) {
        GameEngine.playJingle(themeName(index));
    }

    public final void showHint(final int index) {
        tryUnlock(index);
    }

    public final void setUnlockFlag(final int index, final int value) {
        setUnlocked(index, value);
    }

    public final void switchState(final int stateId) {
        requestState(stateId);
        changeState();
    }

    public final Player getPlayer() {
        return player;
    }

    public final byte[] getSaveSlots() {
        return saveSlots;
    }

    public final int getStage() {
        return savedLevel;
    }

    /**
     * True only in play state 1; the argument is not read.
     */
    public final boolean hasFlag(final int unused) {
        if (state == 1) {
            return true;
        }
        return false;
    }
}

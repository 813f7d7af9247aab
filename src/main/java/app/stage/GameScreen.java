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

public final class GameScreen
{
    private int state;
    private int previousState = -1;
    private int pendingState = -1;
    private GameEngine host;
    private byte menuMode;
    private boolean popupVisible;
    private int popupIndex;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int popupGrowStep;
    private int popupGrowCount;
    private boolean shaking;
    private int shakeTick;
    private int shakeX;
    private int shakeY;
    private Viewport camera;
    private Image groundTile;
    private StoryData levelLoader;
    private int levelIndex = 0;
    private int savedLevel;
    private int levelCount;
    private int pendingAction;
    private int mapRow;
    private int mapCol;
    private int mapSlot;
    private Player player;
    private Actor[] sprites;
    private SpriteDrawer spriteGrid;
    private Summon boss;
    private MoveState[] effects;
    private SpriteHolder transition;
    private boolean hitFlash;
    private int[] frameIndices;
    private int visibleCount;
    private int activeIndex;
    private int activeFrame;
    private int frameCounter;
    private int fireCooldown;
    private byte[] unlockedFlags;
    private int lastUnlockIndex;
    private int switchIndex;
    private byte[] saveSlots;
    private int stepCounter;
    private int stepLimit;
    private int animTick;
    private int modeType;
    private int blinkTick;
    private static byte[] WORLD_IDS = new byte[] { 0, 1, 2, 3, 4, 5 };
    private boolean hitsActive;
    private int[] hitSprites;
    private boolean[] hitDone;
    private int[] hitTimers;
    private int hitTimer;
    private int[] history;
    private int historyCount;
    private long lastTimeMillis;
    private long nowMillis;
    private long timeRemainder;
    private boolean paused;
    private boolean waitingTransition;
    private boolean skipEnter;

    public GameScreen(final GameEngine host) {
        ImageDrawer.init();
        this.history = new int[10];
        this.skipEnter = true;
        this.host = host;
        this.levelLoader = new StoryData();
        this.levelCount = StoryData.getStoryCount();
        this.unlockedFlags = new byte[21];
        this.saveSlots = new byte[3];
        this.player = new Player();
    }

    public final void changeState() {
        if (pendingState < 0) {
            return;
        }
        previousState = state;
        state = pendingState;
        pendingState = -1;
        if (!skipEnter) {
            skipEnter = true;
            return;
        }
        switch (previousState) {
            case 1:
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
                if (paused) {
                    setPaused(false);
                }
                flush();
                lastTimeMillis = System.currentTimeMillis();
                return;
            case 3:
                GameEngine.stopPlayer();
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

    public final void requestState(final int stateId) {
        skipEnter = true;
        pendingState = stateId;
    }

    public final void updateLogic() {
        if (host.frame == 4) {
            return;
        }
        inputSwitch:
        switch (state) {
            case 1: {
                if (waitingTransition) {
                    if (!host.menu.isTransitionActive()) {
                        waitingTransition = false;
                        return;
                    }
                    break;
                }
                if (!host.busy) {
                    if (GameCanvas.lastKey == -6) {
                        host.menu.resetStatusSelection();
                        requestState(7);
                        changeState();
                        break;
                    }
                    if (GameCanvas.lastKey == -7) {
                        if (player.getItemCounts()[3] >= 1) {
                            host.menu.openPopup(26, true);
                            break;
                        }
                    } else {
                        if (GameCanvas.lastKey == 48) {
                            player.toggleBlink();
                            break;
                        }
                        // skill keys: each costs an item and charge
                        if (player.hasState(1)) {
                            switch (GameCanvas.lastKey) {
                                case 35:
                                    if (player.hasForm(0)) {
                                        if (player.getItemCounts()[8] < 1) {
                                            host.menu.openPopupById(27);
                                            break;
                                        }
                                        if (player.getGuard() < 60) {
                                            host.menu.openPopupById(13);
                                            break;
                                        }
                                        player.setState(24);
                                        player.addGuard(-60);
                                        break;
                                    }
                                    if (player.getItemCounts()[16] < 1) {
                                        host.menu.openPopupById(27);
                                        break;
                                    }
                                    if (player.getGuard() < 100) {
                                        host.menu.openPopupById(13);
                                        break;
                                    }
                                    player.setState(28);
                                    player.addGuard(-100);
                                    break;
                                case 42:
                                    if (player.hasForm(0)) {
                                        if (player.getItemCounts()[7] < 1) {
                                            host.menu.openPopupById(27);
                                            break;
                                        }
                                        if (player.getGuard() < 80) {
                                            host.menu.openPopupById(13);
                                            break;
                                        }
                                        player.setState(23);
                                        player.addGuard(-80);
                                        break;
                                    }
                                    if (player.getItemCounts()[15] < 1) {
                                        host.menu.openPopupById(27);
                                        break;
                                    }
                                    if (player.getGuard() < 60) {
                                        host.menu.openPopupById(13);
                                        break;
                                    }
                                    player.setState(27);
                                    player.addGuard(-60);
                                    break;
                                case 55:
                                    if (player.hasForm(0)) {
                                        if (player.getItemCounts()[5] < 1) {
                                            host.menu.openPopupById(27);
                                            break;
                                        }
                                        if (player.getGuard() < 20) {
                                            host.menu.openPopupById(13);
                                            break;
                                        }
                                        player.setState(21);
                                        player.addGuard(-20);
                                        break;
                                    }
                                    if (player.getItemCounts()[13] < 1) {
                                        host.menu.openPopupById(27);
                                        break;
                                    }
                                    if (player.getGuard() < 30) {
                                        host.menu.openPopupById(13);
                                        break;
                                    }
                                    player.setState(25);
                                    player.addGuard(-30);
                                    break;
                                case 57:
                                    if (player.hasForm(0)) {
                                        if (player.getItemCounts()[6] < 1) {
                                            host.menu.openPopupById(27);
                                            break;
                                        }
                                        if (player.getGuard() < 30) {
                                            host.menu.openPopupById(13);
                                            break;
                                        }
                                        player.setState(22);
                                        player.addGuard(-30);
                                        break;
                                    }
                                    if (player.getItemCounts()[14] < 1) {
                                        host.menu.openPopupById(27);
                                        break;
                                    }
                                    if (player.getGuard() < 40) {
                                        host.menu.openPopupById(13);
                                        break;
                                    }
                                    player.setState(26);
                                    player.addGuard(-40);
                                    break;
                                default:
                                    break;
                            }
                        }
                        switch (player.getState()) {
                            case 1:
                                if (!isKeyDown(-2) && !isKeyDown(56) || GameCanvas.lastKey != -2 && GameCanvas.lastKey != 56) {
                                    if (!isKeyDown(-5) && !isKeyDown(53)) {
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
                                    if (isUnlocked(1)) {
                                        player.setState(15);
                                        break inputSwitch;
                                    }
                                    break;
                                }
                                if (player.getItemCounts()[2] >= 1) {
                                    player.setState(8);
                                    break inputSwitch;
                                }
                                break;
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
                                        if (GameCanvas.lastKey != -1 && GameCanvas.lastKey != 50 && GameCanvas.lastKey != 49 && GameCanvas.lastKey != 51
                                                || player.isSliding()) {
                                            // double jump sideways
                                            if (player.getItemCounts()[1] >= 1 && !player.isLanded() && !player.isShielded() && player.getSpeedY() <= 0
                                                    && Math.abs(player.getSpeedY()) <= 4 && (isKeyDown(49) || isKeyDown(51))) {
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
                                if (isUnlocked(1)) {
                                    player.setState(37);
                                    break inputSwitch;
                                }
                                break;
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
                            case 8:
                                if (!isKeyDown(-2) && !isKeyDown(56) && player.getCollider().getElapsed() <= 6) {
                                    player.getCollider().setFrame(4);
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

    public final void updateWorld() {
        switch (state) {
            case 1: {
                nowMillis = System.currentTimeMillis();
                // one charge point per elapsed second while the item is owned
                if ((nowMillis - lastTimeMillis + timeRemainder) / 1000L > 0L && player.getItemCounts()[4] > 0) {
                    player.addGuard(1);
                }
                // The leftover milliseconds carry over to the next frame. For example, 2300 ms
                // adds one point and keeps 300, so a long gap still earns only one point.
                timeRemainder = (nowMillis - lastTimeMillis + timeRemainder) % 1000L;
                lastTimeMillis = nowMillis;
                if (sprites != null && !player.hasState(18)) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            if (sprites[i] instanceof Pickup) {
                                Pickup pickup;
                                if ((pickup = (Pickup) sprites[i]) != null && pickup.isAlive() && (!pickup.isType(15) && !pickup.isType(16))) {
                                    if (!pickup.isType(6) && !pickup.isType(7)) {
                                        if (!player.intersects(pickup)) {
                                            if (pickup.isType(23) && !player.isCarrying()) {
                                                player.setCarrying(true);
                                            }
                                        } else if (pickup.isType(1)) {
                                            if (!host.busy && (!player.hasState(43) && !player.isSlashing()
                                                    && (!player.hasState(44) && !player.hasCompanionB()) && (!player.hasState(45) && !player.isDashing()))) {
                                                handleDamage(pickup.getValue());
                                            }
                                        } else if (!pickup.isType(11) && !pickup.isType(17) && !pickup.isType(18)) {
                                            if (pickup.isType(21)) {
                                                if (!player.isSlashing() && !player.hasState(43)) {
                                                    if (player.isLanded()) {
                                                        player.setState(43);
                                                    } else {
                                                        player.setCompanionA(true);
                                                    }
                                                    pickup.setVisible(false);
                                                }
                                            } else if (pickup.isType(22)) {
                                                if (!player.hasCompanionB() && !player.hasState(44)) {
                                                    if (player.isLanded()) {
                                                        player.setState(44);
                                                    } else {
                                                        player.setCompanionB(true);
                                                    }
                                                    pickup.setVisible(false);
                                                    player.getSwitches()[pickup.getValue()] = 1;
                                                }
                                            } else if (pickup.isType(23)) {
                                                if (player.isCarrying()) {
                                                    player.setCarrying(false);
                                                    if (!isUnlocked(6)) {
                                                        tryUnlock(6);
                                                    } else {
                                                        stopPlayer();
                                                        host.menu.openPopup(29, true);
                                                    }
                                                }
                                            } else if (pickup.isType(5)) {
                                                if (!host.busy && !host.menu.isPopupOpen()) {
                                                    tryUnlock(pickup.getValue());
                                                }
                                            } else if (pickup.isType(8) && !isUnlocked(10) && !host.busy
                                                    && (player.hasState(1) || player.hasState(2))) {
                                                player.setState(1);
                                                host.goTo(11, true);
                                            }
                                        } else if (player.getHurtTimer() <= 0) {
                                            player.changeHealth(-1);
                                        }
                                    } else if (player.touches(pickup)) {
                                        if (player.getLevel() > 3) {
                                            if (pickup.getCollider().getElapsed() < 2) {
                                                pickup.getCollider().setFrame(2);
                                                player.addScore(3);
                                                player.addGuard(2);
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
                                Mob enemy;
                                if ((enemy = (Mob) sprites[i]) != null && enemy.isAlive()) {
                                    if (enemy.hasState(4)) {
                                        if (enemy.touches(player)) {
                                            bounceSprite(enemy, player);
                                            player.changeHealth(-enemy.getAttack());
                                        }
                                    } else {
                                        if (player.intersects(enemy)) {
                                            bounceSprite(enemy, player);
                                            player.changeHealth(-enemy.getAttack());
                                        } else if (player.intersectsAttack(enemy)) {
                                            bounceSprite(enemy, player);
                                            player.changeHealth(-enemy.getAttack());
                                        }
                                        if (enemy.touches(player)) {
                                            bounceSprite(enemy, player);
                                            player.changeHealth(-enemy.getAttack());
                                        }
                                        if (player.getBullets() != null) {
                                            for (int j = 0; j < player.getBullets().length; j++) {
                                                if (player.getBullets()[j] != null && player.getBullets()[j].isAlive()
                                                        && player.getBullets()[j].intersects(enemy)) {
                                                    bounceSprite(player, enemy);
                                                    enemy.changeHealth(-player.getAttack() / (1 + player.getLevel() % 2));
                                                    player.addScore(3);
                                                    player.addGuard(2);
                                                    markHit(i);
                                                    enemy.playEffect(2, player.getBullets()[j].getX(), player.getBullets()[j].getY());
                                                    player.removeBullet(j);
                                                    if (!isUnlocked(16) && player.getCharge() / 3 > 1) {
                                                        tryUnlock(16);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            characterCheck: {
                                if (sprites[i] instanceof Boss) {
                                    Boss character;
                                    if ((character = (Boss) sprites[i]) != null && character.isAlive()) {
                                        if (character.hasState(4)) {
                                            if (character.getBullets() != null) {
                                                for (int j = 0; j < character.getBullets().length; j++) {
                                                    if (character.getBullets()[j] != null && character.getBullets()[j].isAlive()
                                                            && character.getBullets()[j].intersects(player)) {
                                                        if (character.getBullets()[j].isType(55)) {
                                                            spawnObject(character, player, true);
                                                            player.takeHit(-character.getAttack(), true);
                                                        } else if (character.getBullets()[j].isType(61)) {
                                                            spawnObject(character, player, true);
                                                            player.takeHit(-character.getAttack(), true);
                                                        } else {
                                                            bounceSprite(character, player);
                                                            player.changeHealth(-character.getAttack());
                                                        }
                                                        player.playEffect(2, character.getBullets()[j].getX(), character.getBullets()[j].getY());
                                                        character.removeBullet(j);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (player.intersects(character)) {
                                                if (player.getHurtTimer() > 0) {
                                                    break characterCheck;
                                                }
                                                bounceSprite(character, player);
                                                player.changeHealth(-character.getAttack());
                                            } else if (player.intersectsAttack(character)) {
                                                if (player.getHurtTimer() > 0) {
                                                    break characterCheck;
                                                }
                                                bounceSprite(character, player);
                                                player.changeHealth(-character.getAttack());
                                            }
                                            if (character.getBullets() != null) {
                                                for (int j = 0; j < character.getBullets().length; j++) {
                                                    if (character.getBullets()[j] != null && character.getBullets()[j].isAlive()
                                                            && character.getBullets()[j].intersects(player)) {
                                                        if (character.getBullets()[j].isType(55)) {
                                                            spawnObject(character, player, true);
                                                            player.takeHit(-character.getAttack(), true);
                                                        } else if (character.getBullets()[j].isType(61)) {
                                                            spawnObject(character, player, true);
                                                            player.takeHit(-character.getAttack(), true);
                                                        } else {
                                                            bounceSprite(character, player);
                                                            player.changeHealth(-character.getAttack());
                                                        }
                                                        player.playEffect(2, character.getBullets()[j].getX(), character.getBullets()[j].getY());
                                                        character.removeBullet(j);
                                                    }
                                                }
                                            }
                                            if (player.getBullets() != null) {
                                                for (int j = 0; j < player.getBullets().length; j++) {
                                                    if (player.getBullets()[j] != null && player.getBullets()[j].isAlive()
                                                            && player.getBullets()[j].intersects(character)) {
                                                        character.changeHealth(-player.getAttack() / (1 + player.getLevel() % 2));
                                                        player.addScore(3);
                                                        player.addGuard(2);
                                                        markHit(i);
                                                        character.playEffect(2, player.getBullets()[j].getX(), player.getBullets()[j].getY());
                                                        player.removeBullet(j);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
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
                                                    player.setCompanionA(true);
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
                if (boss != null && boss.isType(1) && sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null && !(sprites[i] instanceof Pickup)) {
                            if (sprites[i] instanceof Mob) {
                                if (!((Mob) sprites[i]).hasState(4) && !((Mob) sprites[i]).getGrounded() && boss.intersects(sprites[i])) {
                                    bounceSprite(boss, sprites[i]);
                                    ((Mob) sprites[i]).changeHealth(-player.getAttack());
                                    ((Mob) sprites[i]).setStunned(true);
                                    ((Mob) sprites[i]).playEffect(2, sprites[i].getX(), sprites[i].getY() - 10);
                                    markHit(i);
                                }
                            } else if (sprites[i] instanceof Boss && !((Boss) sprites[i]).hasState(4)
                                    && !((Boss) sprites[i]).isInvincible() && boss.intersects(sprites[i])) {
                                ((Boss) sprites[i]).changeHealth(-player.getAttack());
                                ((Boss) sprites[i]).setStunned(true);
                                ((Boss) sprites[i]).playEffect(2, sprites[i].getX(), sprites[i].getY() - 10);
                                markHit(i);
                            }
                        }
                    }
                }
                if (sprites != null && !isPaused2()) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            if (sprites[i] instanceof Mob) {
                                Mob enemy = (Mob) sprites[i];
                                if (enemy != null) {
                                    switch (enemy.getState()) {
                                        case 1:
                                            enemy.chase(player);
                                            if (!enemy.isAlive() && enemy.getCorpseTime() <= 0 && !isOnScreen(enemy)) {
                                                enemy.respawn();
                                            }
                                            break;
                                        case 2:
                                            switch (enemy.getFacing()) {
                                                case 1:
                                                    enemy.setSpeedX(-enemy.getSpeed());
                                                    break;
                                                case 2:
                                                    enemy.setSpeedX(enemy.getSpeed());
                                                    break;
                                                default:
                                                    break;
                                            }
                                            enemy.chase(player);
                                            if (!enemy.isAlive() && enemy.getCorpseTime() <= 0 && !isOnScreen(enemy)) {
                                                enemy.respawn();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    enemy.update();
                                    if (enemy.getDrops() != null) {
                                        for (int j = 0; j < enemy.getDrops().length; j++) {
                                            if (enemy.getDrops()[j] != null && !enemy.getDrops()[j].isLanded()) {
                                                enemy.getDrops()[j].setSpeedY(enemy.getDrops()[j].getSpeedY() + 4);
                                                moveSprite(enemy.getDrops()[j]);
                                                enemy.getDrops()[j].update();
                                            }
                                        }
                                    }
                                }
                            } else if (sprites[i] instanceof Boss) {
                                Boss character = (Boss) sprites[i];
                                if (character != null) {
                                    switch (character.getState2()) {
                                        case 1:
                                            if (!character.isAlive()) {
                                                if (fireCooldown > 0) {
                                                    fireCooldown--;
                                                    break;
                                                }
                                                if (!host.busy) {
                                                    handleDamage(-21);
                                                }
                                                break;
                                            }
                                            switch (character.getState()) {
                                                case 1:
                                                    if (!character.isLocked()) {
                                                        int roll;
                                                        if ((roll = GameCanvas.randomSmall(999)) % 10 < 5) {
                                                            character.setAnimation(11);
                                                        } else if (roll % 10 < 8) {
                                                            character.setAnimation(12);
                                                        } else {
                                                            character.setAnimation(13);
                                                        }
                                                    }
                                                    break;
                                                case 4:
                                                    if (character.getCollider().isFinished()) {
                                                        character.launchAt(camera.getCameraX() - camera.getViewX() + 120,
                                                                camera.getCameraY() - camera.getViewY() + 160);
                                                        fireCooldown = 70;
                                                    }
                                                    break;
                                                case 11:
                                                    if (character.getCollider().getElapsed() == 2) {
                                                        if (character.getX() - player.getX() > 240) {
                                                            character.setAttack(21);
                                                        } else if (character.getX() - player.getX() > 200) {
                                                            character.setAttack(22);
                                                        } else if (character.getX() - player.getX() > 160) {
                                                            character.setAttack(23);
                                                        } else if (character.getX() - player.getX() > 120) {
                                                            character.setAttack(24);
                                                        } else {
                                                            character.setAttack(25);
                                                        }
                                                    }
                                                    break;
                                                case 12:
                                                    if (character.getCollider().getElapsed() == 8) {
                                                        if (character.getX() - player.getX() > 180) {
                                                            character.setAttack(26);
                                                        } else if (character.getX() - player.getX() > 120) {
                                                            character.setAttack(27);
                                                        } else if (character.getX() - player.getX() > 80) {
                                                            character.setAttack(28);
                                                        } else {
                                                            character.setAttack(29);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            if (!character.isAlive()) {
                                                if (fireCooldown > 0) {
                                                    fireCooldown--;
                                                    break;
                                                }
                                                if (!host.busy) {
                                                    handleDamage(-22);
                                                }
                                                break;
                                            }
                                            switch (character.getState()) {
                                                case 1:
                                                    if (!character.isLocked()) {
                                                        int roll;
                                                        if ((roll = GameCanvas.randomSmall(999)) % 10 < 4) {
                                                            character.setAnimation(11);
                                                        } else if (roll % 10 < 6) {
                                                            character.setAnimation(12);
                                                        } else if (roll % 10 < 7) {
                                                            character.setAnimation(13);
                                                        } else {
                                                            character.setAnimation(2);
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    if (character.getCollider().getElapsed() <= 2) {
                                                        if (character.isFacing(1)) {
                                                            if (character.getX() - character.boxLeft < 0) {
                                                                character.setX(character.boxWidth - character.boxLeft);
                                                                character.setSpeedX(0);
                                                                character.getCollider().setFrame(3);
                                                            } else {
                                                                character.setSpeedX(-12);
                                                            }
                                                        } else if (character.getX() + character.boxLeft > camera.getMapWidth()) {
                                                            character.setX(camera.getMapWidth() - character.boxWidth + character.boxLeft);
                                                            character.setSpeedX(0);
                                                            character.getCollider().setFrame(3);
                                                        } else {
                                                            character.setSpeedX(12);
                                                        }
                                                    }
                                                    break;
                                                case 4:
                                                    if (character.getCollider().isFinished()) {
                                                        character.launchAt(camera.getCameraX() - camera.getViewX() + 120,
                                                                camera.getCameraY() - camera.getViewY() + 160);
                                                        fireCooldown = 70;
                                                    }
                                                    break;
                                                case 12:
                                                    if (character.getCollider().getElapsed() == 7) {
                                                        if (player.isFacing(1)) {
                                                            character.setFacing(1);
                                                            character.setX(player.getX() + 50);
                                                            if (character.getX() - character.boxLeft + character.boxWidth > camera.getMapWidth()) {
                                                                character.setX(camera.getMapWidth() - character.boxWidth + character.boxLeft);
                                                            }
                                                            break;
                                                        }
                                                        character.setFacing(2);
                                                        character.setX(player.getX() - 50);
                                                        if (character.getX() + character.boxLeft - character.boxWidth < 0) {
                                                            character.setX(character.boxWidth - character.boxLeft);
                                                        }
                                                        break;
                                                    }
                                                    if (character.getCollider().getElapsed() == 26) {
                                                        if (character.isFacing(1)) {
                                                            character.setFacing(2);
                                                            character.setX(character.boxWidth - character.boxLeft);
                                                        } else {
                                                            character.setFacing(1);
                                                            character.setX(camera.getMapWidth() - character.boxWidth + character.boxLeft);
                                                        }
                                                    }
                                                    break;
                                                case 13:
                                                    if (character.getCollider().getElapsed() == 8) {
                                                        if (character.isFacing(1)) {
                                                            character.setFacing(2);
                                                            character.setX(character.boxWidth - character.boxLeft);
                                                        } else {
                                                            character.setFacing(1);
                                                            character.setX(camera.getMapWidth() - character.boxWidth + character.boxLeft);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            if (!character.isAlive()) {
                                                if (fireCooldown > 0) {
                                                    fireCooldown--;
                                                    break;
                                                }
                                                if (!host.busy) {
                                                    handleDamage(-23);
                                                }
                                                break;
                                            }
                                            switch (character.getState()) {
                                                case 1:
                                                    if (!character.isLocked()) {
                                                        int roll;
                                                        if ((roll = GameCanvas.randomSmall(999)) % 10 < 3) {
                                                            character.setAnimation(11);
                                                        } else if (roll % 10 < 5) {
                                                            character.setAnimation(12);
                                                        } else if (roll % 10 < 8) {
                                                            character.setAnimation(13);
                                                        } else {
                                                            character.setAnimation(2);
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    if (character.isFacing(1)) {
                                                        if (character.getX() - character.boxLeft < 0) {
                                                            character.setAnimation(1);
                                                            character.setFacing(2);
                                                            character.setX(character.boxWidth - character.boxLeft);
                                                            character.setSpeedX(0);
                                                            break;
                                                        }
                                                        character.setSpeedX(-12);
                                                        break;
                                                    }
                                                    if (character.getX() + character.boxLeft > camera.getMapWidth()) {
                                                        character.setAnimation(1);
                                                        character.setFacing(1);
                                                        character.setX(camera.getMapWidth() - character.boxWidth + character.boxLeft);
                                                        character.setSpeedX(0);
                                                        break;
                                                    }
                                                    character.setSpeedX(12);
                                                    break;
                                                case 4:
                                                    if (character.getCollider().isFinished()) {
                                                        character.launchAt(camera.getCameraX() - camera.getViewX() + 120,
                                                                camera.getCameraY() - camera.getViewY() + 160);
                                                        fireCooldown = 70;
                                                    }
                                                    break;
                                                case 13:
                                                    if (character.isFacing(1)) {
                                                        if (character.getX() - character.boxLeft > 0) {
                                                            if (character.getCollider().isFinished()) {
                                                                if (player.getX() > character.getX()) {
                                                                    character.setAnimation(2);
                                                                } else {
                                                                    character.setAnimation(13);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        character.setX(character.boxLeft);
                                                        if (character.getCollider().isFinished()) {
                                                            character.setX(character.boxWidth - character.boxLeft);
                                                            character.setFacing(2);
                                                            character.setAnimation(1);
                                                            break;
                                                        }
                                                        if (character.getCollider().getElapsed() < 7) {
                                                            character.getCollider().setFrame(8);
                                                        }
                                                        break;
                                                    }
                                                    if (character.getX() + character.boxLeft < camera.getMapWidth()) {
                                                        if (character.getCollider().isFinished()) {
                                                            if (player.getX() < character.getX()) {
                                                                character.setAnimation(2);
                                                            } else {
                                                                character.setAnimation(13);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    character.setX(camera.getMapWidth() - character.boxLeft);
                                                    if (character.getCollider().isFinished()) {
                                                        character.setX(camera.getMapWidth() - character.boxWidth + character.boxLeft);
                                                        character.setFacing(1);
                                                        character.setAnimation(1);
                                                        break;
                                                    }
                                                    if (character.getCollider().getElapsed() < 7) {
                                                        character.getCollider().setFrame(8);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            if (!character.isAlive()) {
                                                if (fireCooldown > 0) {
                                                    fireCooldown--;
                                                    break;
                                                }
                                                if (!host.busy) {
                                                    handleDamage(-24);
                                                }
                                                break;
                                            }
                                            switch (character.getState()) {
                                                case 1:
                                                    if (!character.isLocked()) {
                                                        int roll;
                                                        if ((roll = GameCanvas.randomSmall(999)) % 10 < 3) {
                                                            character.setAnimation(11);
                                                        } else if (roll % 10 < 6) {
                                                            character.setAnimation(12);
                                                        } else if (roll % 10 < 8) {
                                                            character.setAnimation(13);
                                                        } else {
                                                            character.setAnimation(2);
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    if (character.isFacing(1)) {
                                                        if (character.getX() - character.boxLeft < 0) {
                                                            character.setAnimation(1);
                                                            character.setFacing(2);
                                                            character.setX(character.boxWidth - character.boxLeft);
                                                            character.setSpeedX(0);
                                                            break;
                                                        }
                                                        character.setSpeedX(-12);
                                                        break;
                                                    }
                                                    if (character.getX() + character.boxLeft > camera.getMapWidth()) {
                                                        character.setAnimation(1);
                                                        character.setFacing(1);
                                                        character.setX(camera.getMapWidth() - character.boxWidth + character.boxLeft);
                                                        character.setSpeedX(0);
                                                        break;
                                                    }
                                                    character.setSpeedX(12);
                                                    break;
                                                case 4:
                                                    if (character.getCollider().isFinished()) {
                                                        character.launchAt(camera.getCameraX() - camera.getViewX() + 120,
                                                                camera.getCameraY() - camera.getViewY() + 160);
                                                        fireCooldown = 30;
                                                    }
                                                    break;
                                                case 12:
                                                    if (character.getCollider().getElapsed() == 8) {
                                                        character.setAttack(61);
                                                        if (character.getBullets() != null) {
                                                            for (int j = 0; j < character.getBullets().length
                                                                    && character.getBullets()[j] != null; j++) {
                                                                if (character.getBullets()[j].isType(61)) {
                                                                    character.getBullets()[j].setX(player.getX());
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
                                    character.update();
                                    if (character.getDrops() != null) {
                                        for (int j = 0; j < character.getDrops().length; j++) {
                                            if (character.getDrops()[j] != null && !character.getDrops()[j].isLanded()) {
                                                character.getDrops()[j].setSpeedY(character.getDrops()[j].getSpeedY() + 4);
                                                moveSprite(character.getDrops()[j]);
                                                character.getDrops()[j].update();
                                            }
                                        }
                                    }
                                    if (character.getBullets() != null) {
                                        for (int j = 0; j < character.getBullets().length; j++) {
                                            if (character.getBullets()[j] != null) {
                                                // vertical centre of the player, used by homing bullets
                                                int targetY = player.getY() - player.boxTop + (player.boxHeight >> 1);
                                                switch (character.getBullets()[j].getKind()) {
                                                    case 21:
                                                    case 22:
                                                    case 23:
                                                    case 24:
                                                    case 25:
                                                        character.getBullets()[j].setSpeedY(character.getBullets()[j].getSpeedY() + 4);
                                                        if (character.getBullets()[j].getY() + character.getBullets()[j].getSpeedY() >= 340 - camera.getGroundOffset()) {
                                                            character.getBullets()[j].setY(340 - camera.getGroundOffset());
                                                            character.getBullets()[j].setSpeedX(0);
                                                            character.getBullets()[j].setSpeedY(0);
                                                            BulletFactory.transform(character.getBullets()[j], 99);
                                                        }
                                                        break;
                                                    case 26:
                                                    case 27:
                                                    case 28:
                                                    case 29:
                                                        if (!character.getBullets()[j].isAlive()) {
                                                            if (character.getBullets()[j].isRemovable()) {
                                                                character.removeBullet(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (character.getBullets()[j].getY() + character.getBullets()[j].getSpeedY() >= 340 - camera.getGroundOffset()) {
                                                            character.getBullets()[j].setY(340 - camera.getGroundOffset());
                                                            character.getBullets()[j].setSpeedX(0);
                                                            character.getBullets()[j].setSpeedY(0);
                                                            character.getBullets()[j].setVisible(false);
                                                            character.getBullets()[j].playEffect(2, character.getBullets()[j].getX(), character.getBullets()[j].getY() - 5);
                                                        }
                                                        break;
                                                    case 31:
                                                    case 32:
                                                    case 33:
                                                    case 34:
                                                    case 35:
                                                        character.getBullets()[j].setSpeedY(character.getBullets()[j].getSpeedY() + 2);
                                                        if (character.getBullets()[j].getY() + character.getBullets()[j].getSpeedY() >= 340 - camera.getGroundOffset()) {
                                                            character.getBullets()[j].setY(340 - camera.getGroundOffset());
                                                            character.getBullets()[j].setSpeedX(0);
                                                            character.getBullets()[j].setSpeedY(0);
                                                            BulletFactory.transform(character.getBullets()[j], 99);
                                                        }
                                                        break;
                                                    case 41:
                                                    case 42:
                                                    case 43:
                                                    case 44:
                                                    case 45:
                                                    case 46:
                                                        if (!character.getBullets()[j].isAlive()) {
                                                            if (character.getBullets()[j].isRemovable()) {
                                                                character.removeBullet(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (character.getBullets()[j].getY() + character.getBullets()[j].getSpeedY() - character.getBullets()[j].boxTop
                                                                + character.getBullets()[j].boxHeight >= 340 - camera.getGroundOffset()) {
                                                            character.getBullets()[j]
                                                                    .setY(340 - camera.getGroundOffset() - character.getBullets()[j].boxHeight + character.getBullets()[j].boxTop);
                                                            character.getBullets()[j].setSpeedX(0);
                                                            character.getBullets()[j].setSpeedY(0);
                                                            character.getBullets()[j].setVisible(false);
                                                            character.getBullets()[j].playEffect(22, character.getBullets()[j].getX(), character.getBullets()[j].getY());
                                                        }
                                                        break;
                                                    case 51:
                                                    case 52:
                                                    case 53:
                                                    case 54:
                                                        if (!character.getBullets()[j].isAlive()) {
                                                            if (character.getBullets()[j].isRemovable()) {
                                                                character.removeBullet(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (character.getBullets()[j].getY() + character.getBullets()[j].getSpeedY() >= 340 - camera.getGroundOffset()) {
                                                            character.getBullets()[j].setY(340 - camera.getGroundOffset());
                                                            character.getBullets()[j].setSpeedX(0);
                                                            character.getBullets()[j].setSpeedY(0);
                                                            character.getBullets()[j].setVisible(false);
                                                            character.getBullets()[j].playEffect(2, character.getBullets()[j].getX(), character.getBullets()[j].getY() - 5);
                                                        }
                                                        break;
                                                    case 61:
                                                        if (character.getBullets()[j].getCollider().isFinished()) {
                                                            character.removeBullet(j);
                                                            j--;
                                                            continue;
                                                        }
                                                        break;
                                                    case 62:
                                                        if (character.getBullets()[j].getCollider().getElapsed() >= 3 && targetY > character.getBullets()[j].getY()) {
                                                            BulletFactory.transform(character.getBullets()[j], 63);
                                                            character.getBullets()[j]
                                                                    .setSpeedX(character.getBullets()[j].isFacing(1) ? -character.getBullets()[j].getSpeed()
                                                                    : character.getBullets()[j].getSpeed());
                                                            character.getBullets()[j].setSpeedY(character.getBullets()[j].getLift());
                                                        }
                                                        break;
                                                    case 63:
                                                        if (!character.getBullets()[j].isAlive()) {
                                                            if (character.getBullets()[j].isRemovable()) {
                                                                character.removeBullet(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (character.getBullets()[j].getY() + character.getBullets()[j].getSpeedY() - character.getBullets()[j].boxTop
                                                                + character.getBullets()[j].boxHeight >= 320 - camera.getGroundOffset()) {
                                                            character.getBullets()[j]
                                                                    .setY(320 - camera.getGroundOffset() - character.getBullets()[j].boxHeight + character.getBullets()[j].boxTop);
                                                            character.getBullets()[j].setSpeedX(0);
                                                            character.getBullets()[j].setSpeedY(0);
                                                            character.getBullets()[j].setVisible(false);
                                                            character.getBullets()[j]
                                                                    .playEffect(2, character.getBullets()[j].getX(),
                                                                    character.getBullets()[j].getY() - character.getBullets()[j].boxTop + character.getBullets()[j].boxHeight - 5);
                                                            continue;
                                                        }
                                                        switch (character.getBullets()[j].getFacing()) {
                                                            case 1:
                                                                if (player.getX() > character.getBullets()[j].getX()) {
                                                                    if (targetY > character.getBullets()[j].getY()) {
                                                                        BulletFactory.transform(character.getBullets()[j], 64);
                                                                        if (Math.abs(player.getX() - character.getBullets()[j].getX()) < 10) {
                                                                            character.getBullets()[j].setX(player.getX());
                                                                        }
                                                                        character.getBullets()[j].setSpeedX(character.getBullets()[j].getSpeed());
                                                                        character.getBullets()[j].setSpeedY(character.getBullets()[j].getLift());
                                                                    }
                                                                    break;
                                                                }
                                                                if (Math.abs(character.getBullets()[j].getY() - targetY)
                                                                        < Math.abs(character.getBullets()[j].getSpeedY())) {
                                                                    BulletFactory.transform(character.getBullets()[j], 62);
                                                                    character.getBullets()[j].setY(targetY);
                                                                    character.getBullets()[j].setSpeedX(-character.getBullets()[j].getSpeed());
                                                                    character.getBullets()[j].setSpeedY(character.getBullets()[j].getLift());
                                                                }
                                                                break;
                                                            case 2:
                                                                if (player.getX() < character.getBullets()[j].getX()) {
                                                                    if (targetY > character.getBullets()[j].getY()) {
                                                                        BulletFactory.transform(character.getBullets()[j], 64);
                                                                        if (Math.abs(player.getX() - character.getBullets()[j].getX()) < 10) {
                                                                            character.getBullets()[j].setX(player.getX());
                                                                        }
                                                                        character.getBullets()[j].setSpeedX(character.getBullets()[j].getSpeed());
                                                                        character.getBullets()[j].setSpeedY(character.getBullets()[j].getLift());
                                                                    }
                                                                    break;
                                                                }
                                                                if (Math.abs(character.getBullets()[j].getY() - targetY)
                                                                        < Math.abs(character.getBullets()[j].getSpeedY())) {
                                                                    BulletFactory.transform(character.getBullets()[j], 62);
                                                                    character.getBullets()[j].setY(targetY);
                                                                    character.getBullets()[j].setSpeedX(character.getBullets()[j].getSpeed());
                                                                    character.getBullets()[j].setSpeedY(character.getBullets()[j].getLift());
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case 64:
                                                        if (player.getX() != character.getBullets()[j].getX() && targetY > character.getBullets()[j].getY()) {
                                                            BulletFactory.transform(character.getBullets()[j], 63);
                                                            character.getBullets()[j].setFacing(player.getX() > character.getBullets()[j].getX() ? 2 : 1);
                                                            character.getBullets()[j]
                                                                    .setSpeedX(character.getBullets()[j].isFacing(1) ? -character.getBullets()[j].getSpeed()
                                                                    : character.getBullets()[j].getSpeed());
                                                            character.getBullets()[j].setSpeedY(character.getBullets()[j].getLift());
                                                        }
                                                        break;
                                                    case 99:
                                                        if (character.getBullets()[j].getCollider().isFinished()) {
                                                            character.removeBullet(j);
                                                            j--;
                                                            continue;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                character.getBullets()[j].update();
                                            }
                                        }
                                    }
                                }
                            } else {
                                Pickup pickup = (Pickup) sprites[i];
                                if (pickup != null) {
                                    switch (pickup.getKind()) {
                                        case 6:
                                            if (pickup.getCollider().getElapsed() == 5) {
                                                pickup.playEffect(31, pickup.getX(), pickup.getY());
                                            }
                                            break;
                                        case 32:
                                            if (pickup.getX() + 100 < 0) {
                                                pickup.setX(camera.getMapWidth());
                                            }
                                            break;
                                        case 33:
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
                updatePlayer();
                updateBoss();
                updateSprites();
                collideWalls();
                player.updateBounds();
                followCamera();
                player.updateEffects();
                return;
            }
            case 3:
                updateIntro();
                return;
            case 5:
                updateEnemies2();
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
        switch (state) {
            case 1:
                drawWorld(g);
                return;
            case 2:
                GameCanvas.fillScreen(0);
                g.setColor(16777215);
                for (int i = 0; i < levelCount; i++) {
                    final String itemName = "\u7b2c" + (i + 1) + "\u5173";
                    g.drawString(itemName, 120, 10 + i * 23, 17);
                    if (i == levelIndex) {
                        g.drawString(">", 240 - GameCanvas.font.stringWidth(itemName) >> 1, 10 + i * 23, 24);
                    }
                }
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
                if ((menuMode == 4 || menuMode == 2) && frameCounter > 5) {
                    drawBackground(g);
                }
                host.menu.drawLoading(g, frameCounter << 1);
                return;
            case 4:
                host.menu.drawPuzzle(g);
                return;
            case 5:
                MenuScreen.fillRetryBackground();
                if (host.frame == 1 || host.frame == 2) {
                    host.menu.drawWaitLabel(g);
                }
                if (popupVisible) {
                    Image popupImage = host.menu.getCardImage(popupIndex);
                    g.setColor(16777215);
                    g.fillRect((240 - popupWidth >> 1) - 5, 45, popupWidth + 10, popupHeight + 10);
                    ImageDrawer.setClip(g, 0, 50, 240, popupHeight);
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
                    if (transition.isFinished()) {
                        host.returnToTitle();
                        transition = null;
                    }
                }
                drawEffects(g);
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
                    transition.draw(camera.getViewX() - camera.getCameraX() + (camera.getMapWidth() >> 1),
                            camera.getViewY() - camera.getCameraY() + (camera.getMapHeight() >> 1));
                    if (hitFlash && transition.getAnimation().getElapsed() > 14) {
                        MenuScreen.drawAlphaFill(camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight(), 16777215,
                                (transition.getAnimation().getElapsed() - 15) * 20);
                    }
                    if (transition.isFinished()) {
                        host.returnToTitle();
                        transition = null;
                        if (hitFlash) {
                            hitFlash = false;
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

    public final void start(final byte mode) {
        menuMode = mode;
        frameCounter = 0;
        requestState(3);
        changeState();
    }

    // loading sequence: the stage is built over the first frames, then the target state is entered
    private void updateIntro() {
        switch (menuMode) {
            case 1:
                if (frameCounter < 2) {
                    setupStage(frameCounter);
                }
                frameCounter++;
                if (frameCounter > 50) {
                    host.returnToTitle();
                    return;
                }
                break;
            case 2:
                setupStage(frameCounter);
                frameCounter++;
                if (frameCounter > 50) {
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
                    host.returnToTitle();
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
        switch (phase) {
            case 1:
                ResourceLoader.closeAll();
                if (shaking) {
                    shaking = false;
                    return;
                }
                break;
            case 3:
                if (camera == null) {
                    camera = new Viewport(StoryData.getScreenRect());
                } else {
                    camera.setBounds(StoryData.getScreenRect());
                }
                camera.loadMap(mapRow, mapCol);
                if (mapSlot < 0) {
                    camera.setGroundOffset(StoryData.getRecordInt2(levelIndex));
                }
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
                sprites = new Actor[camera.getObjectCount()];
                int[][] objects = camera.getObjectEntries();
                switchIndex = -1;
                for (int i = 0; i < camera.getObjectCount(); i++) {
                    if (objects[i][2] == 3) {
                        Mob enemy;
                        (enemy = new Mob()).setKind(objects[i][4] + 1);
                        if (enemy.isKind(7)) {
                            enemy.setPosition(objects[i][0] + enemy.getExtraA(), objects[i][1] + enemy.getExtraB());
                        } else {
                            enemy.setPosition(objects[i][0] + enemy.getExtraA(),
                                    ((objects[i][1] + enemy.getExtraB()) / camera.getRowHeight() + 1) * camera.getRowHeight() - camera.getGroundOffset());
                        }
                        enemy.setFacing(objects[i][5] == 0 ? 1 : 2);
                        enemy.setLimit(objects[i][3]);
                        enemy.setState(2);
                        sprites[i] = enemy;
                    } else if (objects[i][2] == 4) {
                        Boss character;
                        (character = new Boss()).setState(objects[i][4] + 1);
                        character.setPosition(objects[i][0] + character.getExtraA(),
                                ((objects[i][1] + character.getExtraB()) / camera.getRowHeight() + 1) * camera.getRowHeight() - camera.getGroundOffset());
                        character.setFacing(objects[i][5] == 0 ? 1 : 2);
                        character.setAnimation(1);
                        if (character.isState(3)) {
                            character.setY(character.getY() - 10);
                        } else if (character.isState(4)) {
                            character.setY(character.getY() - 10);
                        }
                        sprites[i] = character;
                    } else {
                        Pickup pickup;
                        (pickup = new Pickup()).setValue(objects[i][3]);
                        pickup.setKind(objects[i][2]);
                        pickup.setFacing(objects[i][5] == 0 ? 1 : 2);
                        if (pickup.isType(22)) {
                            switchIndex = i;
                        }
                        switch (pickup.getKind()) {
                            case 0:
                            case 1:
                            case 14:
                            case 21:
                            case 22:
                                pickup.setPosition(objects[i][0] + pickup.getExtraA(),
                                        ((objects[i][1] + pickup.getExtraB()) / camera.getRowHeight() + 1) * camera.getRowHeight() - camera.getGroundOffset());
                                break;
                            case 6:
                            case 7:
                            case 15:
                            case 16:
                            case 23:
                                pickup.setPosition(objects[i][0] + pickup.getExtraA(), objects[i][1] + pickup.getExtraB());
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
                if (switchIndex >= 0 && player.getSwitches()[((Pickup) sprites[switchIndex]).getValue()] > 0) {
                    sprites[switchIndex] = null;
                }
                break;
            }
            default:
                break;
        }
    }

    private void drawWorld(final Graphics g) {
        GameCanvas.fillScreen(16777215);
        updateShake();
        drawBackground(g);
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (!isOnScreen(sprites[i]) && (!(sprites[i] instanceof Mob) || !((Mob) sprites[i]).hasState(5))) {
                        if (sprites[i].getCollider() != null && sprites[i].isAlive()) {
                            sprites[i].getCollider().advance();
                        }
                    } else if (sprites[i] instanceof Mob) {
                        ((Mob) sprites[i]).draw(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else if (sprites[i] instanceof Boss) {
                        if (((Boss) sprites[i]).isState(3) && sprites[i].isAlive()) {
                            host.menu.drawBack(g, sprites[i].getX() + (sprites[i].isFacing(1) ? -15 : 15) - (camera.getCameraX() - camera.getViewX()),
                                    340 - camera.getGroundOffset() - (camera.getCameraY() - camera.getViewY()));
                        } else if (((Boss) sprites[i]).isState(4) && sprites[i].isAlive()) {
                            host.menu.drawBack(g, sprites[i].getX() + (sprites[i].isFacing(1) ? -12 : 12) - (camera.getCameraX() - camera.getViewX()),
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
        if (player.hasState(5)) {
            host.menu.drawStatusIcon(g, player.getX() - (camera.getCameraX() - camera.getViewX()),
                    player.getY() - player.boxTop - 20 - (camera.getCameraY() - camera.getViewY()), 70, player.getGaugeValue());
        } else if (player.hasState(8) && player.getCollider().getElapsed() > 2 && player.getCollider().getElapsed() < 7) {
            host.menu.drawStatusIcon(g, player.getX() - (camera.getCameraX() - camera.getViewX()),
                    player.getY() - player.boxTop - 20 - (camera.getCameraY() - camera.getViewY()), 50, player.getGaugeValue());
        }
        if (boss != null) {
            boss.draw(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (sprites[i] instanceof Mob) {
                        ((Mob) sprites[i]).translateOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else if (sprites[i] instanceof Boss) {
                        ((Boss) sprites[i]).drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else {
                        ((Pickup) sprites[i]).drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    }
                }
            }
        }
        player.drawGroup(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (sprites[i] instanceof Mob) {
                        ((Mob) sprites[i]).translateLinked(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else if (sprites[i] instanceof Boss) {
                        ((Boss) sprites[i]).drawFront(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    } else {
                        ((Pickup) sprites[i]).drawFront(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
                    }
                }
            }
        }
        if (boss != null && !boss.isType(4) && !boss.isType(3) && !boss.isType(22)) {
            boss.drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        }
        player.updateCompanion(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        if (camera != null) {
            camera.drawCurrent();
        }
        if (boss != null && (boss.isType(4) || boss.isType(3) || boss.isType(22))) {
            boss.drawOverlay(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        }
        host.menu.drawStageBanner(g, camera.getViewX(), camera.getViewY(), camera.getViewWidth(), 15);
        host.menu.drawStatusPanel(g, camera.getViewX(), camera.getViewY() + 17);
        final int anchorX = camera.getViewX() + camera.getViewWidth();
        final int baseY = camera.getViewY() + 17;
        // health bars of recently hit enemies
        if (hitsActive && hitSprites != null && sprites != null) {
            for (int i = 0; i < hitSprites.length; i++) {
                if (hitSprites[i] >= 0 && sprites[hitSprites[i]] != null) {
                    if (sprites[hitSprites[i]] instanceof Mob) {
                        if (((Mob) sprites[hitSprites[i]]).hasState(4)) {
                            fadeHit(i);
                        }
                    } else if (sprites[hitSprites[i]] instanceof Boss && ((Boss) sprites[hitSprites[i]]).hasState(4)) {
                        fadeHit(i);
                    }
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
                        icon = MenuScreen.getSprite(92).getImage(0 + ((Mob) sprites[hitSprites[i]]).getKind() - 1);
                    } else if (sprites[hitSprites[i]] instanceof Boss) {
                        icon = MenuScreen.getSprite(92).getImage(12 + ((Boss) sprites[hitSprites[i]]).getState2() - 1);
                    }
                    if (icon != null) {
                        final int barRight = anchorX - icon.getWidth() - 3;
                        final int barTop = baseY + i * 25 + (icon.getHeight() >> 1) - 3;
                        g.drawImage(icon, anchorX, baseY + i * 25, 24);
                        MenuScreen.getSprite(92).getImage(16);
                        ImageDrawer.drawTransformed(MenuScreen.getSprite(92).image, barRight, barTop, 24, 2);
                        final int barInnerLeft = barRight - 2 - 49;
                        final int barInnerTop = barTop + 2;
                        g.setColor(3278110);
                        final int healthRatio = 49 * (sprites[hitSprites[i]].getMaxHealth() - sprites[hitSprites[i]].getHealth())
                                / sprites[hitSprites[i]].getMaxHealth();
                        for (int j = 0; j < 3 && healthRatio > 0; j++) {
                            g.drawLine(barInnerLeft, barInnerTop + j,
                                    barInnerLeft + healthRatio > barRight - 2 ? barRight - 2 - 1 : barInnerLeft + healthRatio - 1, barInnerTop + j);
                        }
                    }
                }
            }
            hitTimer++;
            if (hitTimer > 50) {
                clearHits();
            }
        }
        player.moveCompanion(camera.getCameraX() - camera.getViewX(), camera.getCameraY() - camera.getViewY());
        host.menu.drawSkillPanel(g, camera.getViewY() + camera.getViewHeight() - 2);
        host.menu.drawKeyIcon(g, camera.getViewX(), camera.getViewX() + camera.getViewWidth(), camera.getViewY() + camera.getViewHeight());
        if (waitingTransition) {
            host.menu.drawWindow(g, camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight());
        }
        camera.clearBorders();
    }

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
            for (int i = 0; i < 240 / groundTile.getWidth() + (240 % groundTile.getWidth() > 0 ? 1 : 0); i++) {
                g.drawImage(groundTile, 0 + groundTile.getWidth() * i, groundY, 36);
            }
        }
        camera.draw(false);
    }

    public final void drawPopup(final Graphics g) {
        if (popupVisible) {
            host.menu.drawWindow(g, 240 - popupWidth >> 1, 50, popupWidth, popupHeight);
            return;
        }
        if (camera == null) {
            return;
        }
        host.menu.drawWindow(g, camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight());
    }

    public final void drawLevelClear(final Graphics g) {
        switch (modeType) {
            case 0: {
                if (effects != null && effects[activeIndex] != null && isAllClear()) {
                    int drawX = effects[activeIndex].getX()
                            + (effects[activeIndex].isFlipped() ? -getWidthOf(effects[activeIndex].getId()) : getWidthOf(effects[activeIndex].getId()));
                    final int baseY = effects[activeIndex].getY();
                    final int kind = effects[activeIndex].getId();
                    int yOffset = 0;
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
                    if (effects[activeIndex].isFlipped()) {
                        if (drawX > 206) {
                            drawX = 206;
                        }
                        host.menu.drawCardSlot2(drawX + 34, drawY, 40, 2);
                        host.menu.infoBox.drawBob(drawX + 34 - 11 - 94, drawY - 81 + 9, 20, true, 5, true, false, false, 1);
                    } else {
                        if (drawX < 34) {
                            drawX = 34;
                        }
                        host.menu.drawCardSlot2(drawX - 34, drawY, 36, 0);
                        host.menu.infoBox.drawBob(drawX - 34 + 11, drawY - 81 + 9, 20, true, 5, true, false, false, 1);
                    }
                    animTick++;
                    animTick %= 10;
                    if (blinkTick < 4) {
                        ImageDrawer.drawShadowText(g, StoryData.getText(2), 120, 300, 33, 16594178, 16777215);
                    }
                    blinkTick++;
                    blinkTick %= 7;
                    switch (GameCanvas.lastKey) {
                        case -7:
                            break;
                        case -5:
                        case 53:
                            if (host.menu.infoBox.isDone()) {
                                stepCounter++;
                                if (effects != null && activeIndex >= 0 && effects[activeIndex] != null) {
                                    advance(activeIndex, activeFrame);
                                }
                                if (stepCounter <= stepLimit) {
                                    applyScriptLine(host.menu.dialogBox.getLine(stepCounter));
                                    return;
                                }
                                break;
                            }
                            host.menu.infoBox.pageScroll(false, 1);
                            return;
                        default:
                            return;
                    }
                    host.returnToTitle();
                    host.showMenu(0);
                }
                return;
            }
            case 1: {
                updateEnemies2();
                drawEffects(g);
                host.menu.drawBottomPanel(g, StoryData.getScreenRect()[0], 260, StoryData.getScreenRect()[2], 60);
                if (isAllClear()) {
                    host.menu.infoBox.drawBob(StoryData.getScreenRect()[0] + 10, 270, 20, true, 5, true, false, false, 1);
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
                                stepCounter++;
                                if (effects != null) {
                                    for (int i = 0; i < effects.length; i++) {
                                        if (effects[i] != null && effects[i].isVisible()) {
                                            effects[i].setVisible(false);
                                        }
                                    }
                                }
                                if (stepCounter <= stepLimit) {
                                    applyScriptLine(host.menu.dialogBox.getLine(stepCounter));
                                    return;
                                }
                                break;
                            }
                            host.menu.infoBox.pageScroll(false, 1);
                            return;
                        default:
                            return;
                    }
                    host.returnToTitle();
                    host.showMenu(0);
                    MenuScreen.clearKeyState();
                    ResourceLoader.releaseStore(89);
                }
                break;
            }
            default:
                break;
        }
    }

    public final void drawGameOver(final Graphics g) {
        if (host.menu.infoBox.isFinished()) {
            host.returnToTitle();
            host.showMenu(0);
            return;
        }
        if (popupVisible) {
            host.menu.infoBox.paint(StoryData.getScreenRect()[0] + 10, 50 + host.menu.getCardImage(popupIndex).getHeight() + 20, 20, true, 5, true, false, 4, null);
        } else {
            host.menu.infoBox.paint(StoryData.getScreenRect()[0] + 10, 50, 20, true, 5, true, false, 4, null);
        }
        if (blinkTick < 4) {
            ImageDrawer.drawShadowText(g, StoryData.getText(4), 120, 315, 33, 16594178, 16777215);
        }
        blinkTick++;
        blinkTick %= 7;
        switch (GameCanvas.pressedKey) {
            case -7:
                host.returnToTitle();
                host.showMenu(0);
                return;
            case -5:
            case 53:
                host.menu.infoBox.handleKey(-5);
                return;
            default:
                host.menu.infoBox.handleKey(-1);
                return;
        }
    }

    private void drawEffects(final Graphics g) {
        if (effects == null) {
            return;
        }
        if (frameIndices == null) {
            return;
        }
        if (popupVisible) {
            ImageDrawer.setClip(g, 0, 50, 240, popupHeight);
        }
        for (int i = 0; i < visibleCount; i++) {
            if (effects[frameIndices[i]] != null && effects[frameIndices[i]].isVisible()) {
                ImageDrawer.drawTransformed(host.menu.getIcon(frameIndices[i], effects[frameIndices[i]].getFrame()), effects[frameIndices[i]].getX(),
                        effects[frameIndices[i]].getY(), effects[frameIndices[i]].isFlipped() ? 40 : 36, effects[frameIndices[i]].isFlipped() ? 2 : 0);
            }
        }
        if (popupVisible) {
            ImageDrawer.resetClip(g);
        }
    }

    private void resetStage() {
        mapRow = StoryData.getRecordInt0(levelIndex);
        mapCol = StoryData.getRecordInt1(levelIndex);
        mapSlot = -1;
        start((byte) 2);
    }

    // negative codes leave the level, others encode map row, column and spawn slot
    private void handleDamage(final int code) {
        if (code < 0) {
            if (player.isLanded()) {
                levelIndex++;
                pendingAction = code;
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
        // The code packs row, column and slot as row*10000 + col*10 + slot. For example, 20345
        // gives row 2, column 34 and slot 5.
        final int row = code / 10 / 1000;
        final int col = code / 10 % 1000;
        final int slot = code % 10;
        mapRow = row;
        mapCol = col;
        mapSlot = slot;
        start((byte) 4);
    }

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
     * The level bands are 0-1, 2-3, 4-7, 8-11, 12-15 and 16 and up. For example, level 9 is world
     * 3, and levelOf gives stage 2.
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

    private void updatePlayer() {
        if (paused) {
            return;
        }
        if (player.getY() - player.boxHeight > camera.getMapHeight()) {
            resetStage();
            return;
        }
        switch (player.getState()) {
            case 3:
                if (player.isLanded()) {
                    player.setState(1);
                    break;
                }
                if (player.isAirborne()) {
                    player.setSpeedY(player.getSpeedY() + 4);
                } else {
                    player.setLanding(true);
                }
                moveSprite(player);
                break;
            case 4:
                if (player.isLanded()) {
                    player.setState(1);
                    break;
                }
                if (player.isCrouching() && player.getSpeedY() > 4) {
                    player.setSpeedY(-16);
                    player.setCrouching(false);
                    player.getCollider().setFrame(2);
                    player.playEffectFacing(3, player.getX(), player.getY(), player.getFacing());
                } else if (player.isAirborne()) {
                    player.setSpeedY(player.getSpeedY() + 4);
                } else {
                    player.setLanding(true);
                }
                moveSprite(player);
                break;
            case 6:
                setMoveDir(player.getFacing());
                break;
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
                    player.setLanding(true);
                }
                moveSprite(player);
                break;
            case 11:
                if (player.getCollider().isFinished()) {
                    player.setState(3);
                    player.setFacing(player.isFacing(1) ? 2 : 1);
                    player.setSpeedX(player.isFacing(1) ? -10 : 10);
                    player.setSpeedY(-16);
                }
                break;
            case 12:
                if (!player.isBlocked()) {
                    player.setState(1);
                }
                break;
            case 17:
                if (player.isLanded()) {
                    player.setSpeedX(0);
                    player.setSpeedY(0);
                    if (player.getCollider().isFinished()) {
                        player.setState(1);
                    }
                    break;
                }
                if (player.getCollider().isFinished()) {
                    player.setState(3);
                }
                player.setSpeedY(player.getSpeedY() + 2);
                moveSprite(player);
                break;
            case 18:
                if (player.isLanded()) {
                    player.setSpeedX(0);
                    player.setSpeedY(0);
                    if (player.getCollider().isFinished()) {
                        requestState(11);
                        changeState();
                    }
                    break;
                }
                if (player.getCollider().isFinished()) {
                    requestState(11);
                    changeState();
                }
                player.setSpeedY(player.getSpeedY() + 2);
                moveSprite(player);
                break;
            case 21:
                if (player.getCollider().getElapsed() == 14) {
                    spawnBoss(1);
                    break;
                }
                if (player.getCollider().getElapsed() > 14) {
                    if (boss.isFacing(1) && boss.getX() < camera.getCameraX() - 20) {
                        dismissBoss();
                        break;
                    }
                    if (boss.isFacing(2) && boss.getX() > camera.getCameraX() + camera.getViewWidth() + 20) {
                        dismissBoss();
                    }
                }
                break;
            case 22:
                if (player.getCollider().getElapsed() == 14) {
                    spawnBoss(4);
                    boss.playEffectFacing(55, camera.getViewX() + (camera.getViewWidth() >> 1), camera.getViewY() + (camera.getViewHeight() >> 1), player.getFacing());
                }
                break;
            case 23:
                if (player.getCollider().getElapsed() == 13) {
                    spawnBoss(2);
                    break;
                }
                if (player.getCollider().getElapsed() == 21) {
                    player.playEffect(1, player.getX(), player.getY());
                    break;
                }
                if (player.getCollider().isFinished()) {
                    dismissBoss();
                }
                break;
            case 24:
                if (player.getCollider().getElapsed() == 14) {
                    spawnBoss(3);
                    boss.playEffectFacing(56, camera.getViewX() + (camera.getViewWidth() >> 1), camera.getViewY() + (camera.getViewHeight() >> 1), player.getFacing());
                }
                break;
            case 25:
                if (player.getCollider().getElapsed() == 14) {
                    spawnBoss(21);
                }
                break;
            case 26:
            case 27:
            case 28:
                if (player.getCollider().getElapsed() == 14) {
                    spawnBoss(22);
                    boss.playEffectFacing(52 + player.getState() - 26, camera.getViewX() + (camera.getViewWidth() >> 1),
                            camera.getViewY() + (camera.getViewHeight() >> 1), player.getFacing());
                }
                break;
            case 29:
                if (player.getCollider().getElapsed() <= 6) {
                    if (boss.isType(21)) {
                        if (boss.getCollider().isFinished()) {
                            dismissBoss();
                        }
                        break;
                    }
                    if (boss.isRemovable()) {
                        dismissBoss();
                    }
                }
                break;
            case 31:
            case 32:
            case 33:
                if (player.getCollider().isFinished()) {
                    player.setState(1);
                    tryUnlock(2);
                }
                break;
            case 34:
            case 35:
            case 36:
                if (player.isLanded()) {
                    if (player.getCollider().isFinished()) {
                        player.setState(1);
                        tryUnlock(2);
                        break;
                    }
                    player.setSpeedY(0);
                    break;
                }
                if (player.getCollider().isFinished()) {
                    player.setState(3);
                    player.getCollider().setFrame(1);
                    player.setLanding(true);
                    tryUnlock(2);
                }
                player.setSpeedY(player.getSpeedY() + 4);
                moveSprite(player);
                break;
            case 41:
                if (player.getCollider().isFinished()) {
                    loadProgress(3);
                    resetStage();
                }
                break;
            case 43:
                if (player.getCollider().getElapsed() == 1) {
                    player.playEffect(4, player.getX() - (camera.getCameraX() - camera.getViewX()), player.getY() - (camera.getCameraY() - camera.getViewY()) - 20);
                    player.setPopupAnchor(player.getY() - camera.getCameraY() - 20 - 40, player.getX() - camera.getCameraX() - 70);
                }
                break;
            case 44:
                if (player.getCollider().getElapsed() == 1) {
                    player.playEffect(4, player.getX() - (camera.getCameraX() - camera.getViewX()), player.getY() - (camera.getCameraY() - camera.getViewY()) - 20);
                    player.setPopupAnchor(player.getY() - camera.getCameraY() - 20 - 40, player.getX() - camera.getCameraX() - 70);
                    break;
                }
                if (player.getCollider().isFinished()) {
                    tryUnlock(9);
                }
                break;
            case 45:
                if (player.getCollider().isFinished()) {
                    host.menu.openPopupById(28);
                }
                break;
            default:
                break;
        }
        if (player.isJumping()) {
            player.setExtraVelX(sprites[player.getJumpTime()].getSpeedX());
            player.setExtraVelY(sprites[player.getJumpTime()].getSpeedY());
        }
        player.update();
        player.updateBounds();
        if (player.getBullets() == null) {
            return;
        }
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
                                int bestDistance = 160000;
                                for (int k = 0; k < sprites.length; k++) {
                                    if (sprites[k] != null && sprites[k].isAlive() && isOnScreen(sprites[k]) && (bullet.isFacing(1)
                                            ? sprites[k].getX() <= bullet.getX() : !bullet.isFacing(2) || sprites[k].getX() >= bullet.getX())
                                            && (sprites[k] instanceof Pickup
                                            ? (((Pickup) sprites[k]).isType(6) || ((Pickup) sprites[k]).isType(7))
                                            && sprites[k].getCollider().getElapsed() <= 1
                                            : sprites[k] instanceof Mob ? !((Mob) sprites[k]).hasState(4)
                                            : !(sprites[k] instanceof Boss) || !((Boss) sprites[k]).hasState(4))) {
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
                            final int dist = (int) (GameCanvas.isqrt((long) (dx * dx + dy * dy)) >> 20);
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

    private void updateBoss() {
        if (boss == null) {
            return;
        }
        switch (boss.getState3()) {
            case 2:
                if (boss.getCollider().getElapsed() == 8) {
                    player.changeHealth(6);
                    player.playEffect(4, player.getX() - (camera.getCameraX() - camera.getViewX()), player.getY() - (camera.getCameraY() - camera.getViewY()) - 20);
                    player.setPopupAnchor(player.getY() - camera.getCameraY() - 20 - 40, player.getX() - camera.getCameraX() - 70);
                }
                break;
            case 21:
                if (boss.getCollider().getElapsed() == 16) {
                    startShake(2, 2);
                    setEnemyOffset(player.getAttack() << 1, true);
                }
                break;
            default:
                if (boss.isOnTarget()) {
                    if (boss.isType(22)) {
                        int damage = 0;
                        if (player.isUsingSkill(26)) {
                            damage = player.getAttack() << 1;
                        } else if (player.isUsingSkill(27)) {
                            damage = player.getAttack() << 2;
                        } else if (player.isUsingSkill(28)) {
                            damage = -1;
                        }
                        setEnemyOffset(damage, true);
                        break;
                    }
                    if (boss.isType(4)) {
                        setEnemyOffset(player.getAttack() << 1, true);
                        break;
                    }
                    setEnemyOffset(player.getAttack() << 1, false);
                }
                break;
        }
        boss.update();
    }

    private void updateEnemies2() {
        if (effects == null) {
            return;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].step();
            }
        }
    }

    private boolean isAllClear() {
        if (effects == null) {
            return true;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effects[i].isVisible() && effects[i].getTimer() > 0) {
                return false;
            }
        }
        return true;
    }

    private void updateSprites() {
        if (sprites == null) {
            return;
        }
        if (player.hasState(18)) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].isAlive() && player.intersects(sprites[i]) && sprites[i] instanceof Pickup) {
                Pickup pickup;
                if (!(pickup = (Pickup) sprites[i]).isType(15) && !pickup.isType(16)) {
                    if (!pickup.isType(6) && !pickup.isType(7)) {
                        if (pickup.isType(14)) {
                            if (pickup.getCollider().getElapsed() > 3) {
                                return;
                            }
                            if (pickup.getCollider().getElapsed() < 2) {
                                if (!player.hasState(3) && !player.hasState(4)) {
                                    return;
                                }
                                if (player.getSpeedY() < 0) {
                                    return;
                                }
                                pickup.getCollider().setFrame(2);
                                player.setState(42);
                                player.setPosition(pickup.getX(), pickup.getY());
                            }
                        }
                    } else {
                        hitSprite(i);
                        player.updateBounds();
                    }
                } else {
                    hitSprite(i);
                }
            }
        }
    }

    // damages every visible enemy; a negative amount means a full-health hit
    private void setEnemyOffset(final int damage, final boolean stun) {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].isAlive() && isOnScreen(sprites[i])) {
                if (sprites[i] instanceof Mob) {
                    if (sprites[i].isFacing(1) && boss != null && !boss.isType(21)) {
                        ((Mob) sprites[i]).turnAround();
                    }
                    if (damage < 0) {
                        ((Mob) sprites[i]).changeHealth(-sprites[i].getMaxHealth());
                    } else {
                        ((Mob) sprites[i]).changeHealth(-damage);
                    }
                    ((Mob) sprites[i]).playEffect(2, sprites[i].getX(), sprites[i].getY() - 10);
                    markHit(i);
                } else if (sprites[i] instanceof Boss) {
                    if (damage < 0) {
                        ((Boss) sprites[i]).changeHealth(-player.getAttack() * 5);
                    } else {
                        ((Boss) sprites[i]).changeHealth(-damage);
                    }
                    ((Boss) sprites[i]).playEffect(2, sprites[i].getX(), sprites[i].getY() - 10);
                    markHit(i);
                } else {
                    Pickup pickup;
                    if (sprites[i] instanceof Pickup && stun && (pickup = (Pickup) sprites[i]).isAlive() && (pickup.isType(6) || pickup.isType(7))
                            && pickup.getCollider().getElapsed() < 2) {
                        pickup.getCollider().setFrame(2);
                    }
                }
            }
        }
    }

    private void bounceSprite(final Actor source, final Actor target) {
        spawnObject(source, target, false);
    }

    // turns the target away from the source
    private static void spawnObject(final Actor source, final Actor target, final boolean force) {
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
            if (((Player) target).holdsFacing(force)) {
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
                    if (!((Player) target).holdsFacing(force)) {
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
                    if (!((Player) target).holdsFacing(force)) {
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
            if (target instanceof Player && ((Player) target).holdsFacing(force)) {
                return;
            }
        }
        target.setFacing(2);
    }

    private boolean isPaused2() {
        return paused;
    }

    public final void setPaused(final boolean paused) {
        this.paused = paused;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i].isAlive()) {
                    if (sprites[i].getCollider() != null) {
                        sprites[i].getCollider().setPaused(paused);
                    }
                    if (sprites[i].getBullets() != null) {
                        for (int j = 0; j < sprites[i].getBullets().length; j++) {
                            if (sprites[i].getBullets()[j] != null && sprites[i].getBullets()[j].isAlive()) {
                                sprites[i].getBullets()[j].getCollider().setPaused(paused);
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
        player.getCollider().setPaused(paused);
        if (player.getBullets() != null) {
            for (int i = 0; i < player.getBullets().length; i++) {
                if (player.getBullets()[i] != null && player.getBullets()[i].isAlive()) {
                    player.getBullets()[i].getCollider().setPaused(paused);
                }
            }
        }
    }

    private void spawnBoss(final int type) {
        if (boss != null) {
            return;
        }
        boss = new Summon();
        boss.setState(type);
        switch (type) {
            case 1:
                boss.setFacing(player.getFacing());
                boss.setY(player.getY());
                if (boss.isFacing(2)) {
                    boss.setX(camera.getCameraX());
                } else {
                    boss.setX(camera.getCameraX() + camera.getViewWidth());
                }
                if (sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            if (sprites[i] instanceof Mob) {
                                ((Mob) sprites[i]).setStunned(false);
                            } else if (sprites[i] instanceof Boss) {
                                ((Boss) sprites[i]).setStunned(false);
                            }
                        }
                    }
                }
                return;
            case 2:
                if (player.isFacing(2)) {
                    boss.setFacing(1);
                    boss.setPosition(player.getX() + 30, player.getY());
                    return;
                }
                if (player.isFacing(1)) {
                    boss.setFacing(2);
                    boss.setPosition(player.getX() - 30, player.getY());
                    return;
                }
                break;
            case 21:
                boss.setFacing(player.getFacing());
                boss.setX(camera.getCameraX() + (camera.getViewWidth() >> 1));
                boss.setY(camera.getCameraY() + (camera.getViewHeight() >> 1) - 320);
                break;
            default:
                break;
        }
    }

    private void dismissBoss() {
        if (boss == null) {
            return;
        }
        if (!player.isRemovable()) {
            return;
        }
        if (player.hasState(29)) {
            player.getCollider().setFrame(4);
        } else {
            player.setState(1);
        }
        boss = null;
    }

    // shows the health bar of a hit sprite in one of two slots
    private void markHit(final int index) {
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
        // When both slots are taken, the new hit is dropped and the fade timer is not restarted.
        if (!added) {
            return;
        }
        hitsActive = true;
        hitTimer = 0;
    }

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
        String head = line.substring(0, 4);
        advance(Integer.parseInt(head.substring(0, 2)), Integer.parseInt(head.substring(2)));
        activeFrame = Integer.parseInt(line.substring(4, 6));
        String text = line.substring(7);
        host.menu.infoBox.setText(text);
        switch (modeType) {
            case 0:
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

    public final void flush() {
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
        if (!player.hasState(100)) {
            player.setFacing(direction);
        }
        switch (player.getState()) {
            case 2:
            case 6:
                switch (tileCodeAt(player, 0, 0)) {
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
                            climber.setBlocked(false);
                            return;
                        }
                        climber.setSpeedY(-5);
                        return;
                    case 4:
                        if (climber.getY() + 5 >= (row + 1) * camera.getTileHeight() - camera.getGroundOffset()) {
                            climber.setSpeedY((row + 1) * camera.getTileHeight() - camera.getGroundOffset() - climber.getY());
                            climber.setBlocked(false);
                            return;
                        }
                        climber.setSpeedY(5);
                        break;
                    default:
                        break;
                }
                return;
            }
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
                if (solid) {
                    if (isSlope(tile)) {
                        switch (tile) {
                            case 4:
                            case 5: {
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
                                int offset = sprite.getX() - sprite.getX() / camera.getTileWidth() * camera.getTileWidth();
                                if (sprite.getY() + sprite.getSpeedY() >= row * camera.getTileHeight() + offset) {
                                    sprite.setSpeedY(row * camera.getTileHeight() + offset - sprite.getY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 8: {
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
        if (player.getX() - (player.boxWidth >> 1) < 0) {
            player.setX(player.boxWidth >> 1);
        }
        if (player.getX() + (player.boxWidth >> 1) > camera.getMapWidth()) {
            player.setX(camera.getMapWidth() - (player.boxWidth >> 1));
        }
        int bottomRow = player.getY() / camera.getTileHeight();
        int topRow = (player.getY() - player.boxTop) / camera.getTileHeight();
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

    private void followCamera() {
        if (player.getX() - camera.getCameraX() != camera.getViewWidth() >> 1) {
            camera.scroll(player.getX() - (camera.getViewWidth() >> 1) - camera.getCameraX(), 0);
        }
        if (player.getY() - (player.boxHeight >> 1) - camera.getCameraY() != camera.getViewHeight() >> 1) {
            camera.scroll(0, player.getY() - (player.boxHeight >> 1) - (camera.getViewHeight() >> 1) - camera.getCameraY());
        }
    }

    private static void landOn(final Actor sprite) {
        sprite.setSpeedX(0);
        sprite.setActive(true);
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

    private boolean inRange(final Actor sprite, final int x, final int y, final int width, final int height) {
        int left = (sprite.isFacing(1) ? sprite.getX() - sprite.boxLeft : sprite.getX() + sprite.boxLeft - sprite.boxWidth) - camera.getCameraX() + camera.getViewX();
        int top = sprite.getY() - sprite.boxTop - camera.getCameraY() + camera.getViewY();
        if (left < x + width && x < left + sprite.boxWidth && top < y + height && y < top + sprite.boxHeight) {
            return true;
        }
        return false;
    }

    // resolves the player against a solid block object
    private void hitSprite(final int index) {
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
            player.setJumpTime(index);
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
        historyCount++;
    }

    public final void pushHistory(final int value) {
        // after a pause the history is reset before recording
        if (historyCount > 5) {
            for (int i = 0; i < history.length; i++) {
                history[i] = 268435455;
            }
        } else {
            for (int i = 0; i < history.length - 1; i++) {
                history[i] = history[i + 1];
            }
        }
        history[history.length - 1] = value;
        historyCount = 0;
    }

    public final boolean isBusy() {
        if (transition != null) {
            return true;
        }
        return false;
    }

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

    public static int[] readSaveTime(final int slot) {
        int[] time;
        (time = new int[7])[0] = GameCanvas.readRecord(1284, slot);
        time[1] = GameCanvas.readRecord(1537, slot);
        time[2] = GameCanvas.readRecord(1601, slot);
        time[3] = GameCanvas.readRecord(1665, slot);
        time[4] = GameCanvas.readRecord(1729, slot);
        time[5] = GameCanvas.readRecord(1793, slot);
        time[6] = GameCanvas.readRecord(1857, slot);
        return time;
    }

    public static int getSlotStage(final int slot) {
        return GameCanvas.readRecord(897, slot);
    }

    public final void loadSaveSlots() {
        for (int i = 0; i < 3; i++) {
            saveSlots[i] = (byte) GameCanvas.readRecord(1, i);
        }
    }

    public static int readLastSlot() {
        return GameCanvas.readRecord(1, 3);
    }

    public static void selectSlot(final int slot) {
        GameCanvas.writeRecord(slot, 1, 3);
    }

    public final boolean isFirstRun() {
        for (int i = 0; i < 3; i++) {
            if (saveSlots[i] > 0) {
                return false;
            }
        }
        return true;
    }

    public final void newGame() {
        levelIndex = 0;
        unlockedFlags = null;
        unlockedFlags = new byte[21];
        player = null;
        player = new Player();
    }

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
            GameCanvas.writeRecord(player.getGuard(), 193, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(player.getCharge(), 257, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeRecord(player.getLevel(), 321, slot);
        }
        for (int i = 0; i < 1; i++) {
            // owned items packed as bits
            int bits = 0;
            // Each item count is stored as one bit at position k. loadProgress restores each one
            // as 0 or 1.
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

    public final void loadProgress(final int slot) {
        for (int i = 0; i < 1; i++) {
            player.setMaxHealth(GameCanvas.readRecord(65, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setHealth(GameCanvas.readRecord(129, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setGuard(GameCanvas.readRecord(193, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setCharge(GameCanvas.readRecord(257, slot));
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

    public final void prepareMap(final int row, final int col) {
        if (camera == null) {
            camera = new Viewport(StoryData.getScreenRect());
        } else {
            camera.setBounds(StoryData.getScreenRect());
        }
        camera.loadMap(row, col);
    }

    public final void restartStage() {
        host.prepareScene();
        resetStage();
    }

    public final void showPopup(final int index) {
        // The index is one-based, and zero or below hides the popup.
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
        popupWidth = host.menu.getCardImage(popupIndex).getWidth();
        popupHeight = host.menu.getCardImage(popupIndex).getHeight();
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

    public final void initActors(final int count) {
        clearActors();
        effects = new MoveState[18];
        frameIndices = null;
        frameIndices = new int[count];
        visibleCount = 0;
    }

    public final void clearActors() {
        if (effects == null) {
            return;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i] = null;
            }
        }
        effects = null;
    }

    public final void addActor(final int kind, final int param) {
        if (effects == null) {
            return;
        }
        if (frameIndices == null) {
            return;
        }
        MoveState actor = MoveStateLoader.loadMoveState(kind, param, true);
        frameIndices[visibleCount] = actor.getId();
        visibleCount++;
        effects[actor.getId()] = actor;
    }

    public final void replaceActor(final int kind, final int param) {
        if (effects == null) {
            return;
        }
        if (frameIndices == null) {
            return;
        }
        MoveState actor = MoveStateLoader.loadMoveState(kind, param, false);
        for (int i = 0; i < visibleCount; i++) {
            if (effects[frameIndices[i]] != null && frameIndices[i] == actor.getId()) {
                effects[frameIndices[i]] = actor;
                return;
            }
        }
    }

    public final void advance(final int index, final int frame) {
        if (effects == null) {
            return;
        }
        if (effects[index] == null) {
            return;
        }
        effects[index].setFrame(frame - 1);
        activeIndex = index;
        if (!effects[index].isVisible()) {
            effects[index].setVisible(true);
        }
    }

    public final void setActorVisible(final int index, final boolean visible) {
        if (effects == null) {
            return;
        }
        if (effects[index] == null) {
            return;
        }
        effects[index].setVisible(visible);
    }

    public final void loadScript(final int index) {
        host.menu.dialogBox.loadText(StoryData.openStory(index + 0 - 1));
        activeIndex = -1;
    }

    public final void startDialog(final int firstLine, final int lineCount, final int mode) {
        stepCounter = firstLine - 1;
        stepLimit = stepCounter + lineCount - 1;
        modeType = mode;
        applyScriptLine(host.menu.dialogBox.getLine(stepCounter));
        host.prepareScene();
        host.showMenu(1);
    }

    public final void showTip(final int index) {
        host.menu.infoBox.loadText(StoryData.openStory(index + 0 - 1));
        if (popupVisible) {
            host.menu.infoBox.showTextWithMarker(StoryData.getScreenRect()[2] - 20, StoryData.getScreenRect()[3] - 50 - 30 - host.menu.getCardImage(popupIndex).getHeight() - 20,
                    "\n", "|", false, true);
        } else {
            host.menu.infoBox.showTextWithMarker(StoryData.getScreenRect()[2] - 20, StoryData.getScreenRect()[3] - 50 - 30, "\n", "|", false, true);
        }
        host.menu.infoBox.setTextColor(0);
        host.prepareScene();
        host.showMenu(2);
    }

    public final void playTransition(final int kind, final int variant) {
        transition = EntityLoader.loadEntity(kind, variant);
        if (transition == null) {
            return;
        }
        host.prepareScene();
    }

    public final void playFlashTransition(final int kind, final int variant) {
        transition = EntityLoader.loadEntity(kind, variant);
        if (transition == null) {
            return;
        }
        if (kind == 12 && variant == 10) {
            hitFlash = true;
        } else {
            hitFlash = false;
        }
        host.prepareScene();
    }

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
            player.getCollider().setFrame(1);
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

    public final void moveCamera(final int x, int y) {
        if (camera == null) {
            return;
        }
        int left;
        if ((left = x + (240 - camera.getViewWidth() >> 1)) < 0) {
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

    public final void startShake(final int shakeX, final int shakeY) {
        shaking = true;
        shakeTick = 0;
        this.shakeX = shakeX;
        this.shakeY = shakeY;
    }

    public final void openTipDialog() {
        host.prepareScene();
        host.showMenu(4);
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

    public final boolean hasFlag(final int unused) {
        if (state == 1) {
            return true;
        }
        return false;
    }
}

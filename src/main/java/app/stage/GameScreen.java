package app.stage;

import app.actor.BulletFactory;
import app.actor.Character;
import app.actor.Enemy;
import app.actor.Pickup;
import app.actor.Player2;
import app.actor.Player3;
import app.actor.Projectile;
import app.actor.Sprite2;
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
    private Player3 player;
    private Sprite2[] sprites;
    private SpriteDrawer spriteGrid;
    private Enemy boss;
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
        this.player = new Player3();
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
                playStageMusic();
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
                host.menu.resetContinueBanner();
                GameEngine.playFromStart("win");
                return;
            case 11:
                host.menu.resetIntroBanner();
                GameEngine.playFromStart("lose");
                return;
            case 12:
                host.menu.openShop();
                return;
            case 13:
            case 14:
                host.menu.openSlotMenu();
                break;
            case 15:
                host.menu.resetContinueBanner();
                GameEngine.playFromStart("win");
                return;
            case 16:
                host.menu.resetContinueBanner();
                GameEngine.playFromStart("win");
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
                if (!host.active) {
                    if (GameCanvas.lastKey == -6) {
                        host.menu.resetStatusSelection();
                        requestState(7);
                        changeState();
                        break;
                    }
                    if (GameCanvas.lastKey == -7) {
                        if (player.getItemCounts()[3] >= 1) {
                            host.menu.showConfirm(26, true);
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
                                    if (player.isBlinkOff(0)) {
                                        if (player.getItemCounts()[8] < 1) {
                                            host.menu.showMessage(27);
                                            break;
                                        }
                                        if (player.getGuard() < 60) {
                                            host.menu.showMessage(13);
                                            break;
                                        }
                                        player.setState(24);
                                        player.addGuard(-60);
                                        break;
                                    }
                                    if (player.getItemCounts()[16] < 1) {
                                        host.menu.showMessage(27);
                                        break;
                                    }
                                    if (player.getGuard() < 100) {
                                        host.menu.showMessage(13);
                                        break;
                                    }
                                    player.setState(28);
                                    player.addGuard(-100);
                                    break;
                                case 42:
                                    if (player.isBlinkOff(0)) {
                                        if (player.getItemCounts()[7] < 1) {
                                            host.menu.showMessage(27);
                                            break;
                                        }
                                        if (player.getGuard() < 80) {
                                            host.menu.showMessage(13);
                                            break;
                                        }
                                        player.setState(23);
                                        player.addGuard(-80);
                                        break;
                                    }
                                    if (player.getItemCounts()[15] < 1) {
                                        host.menu.showMessage(27);
                                        break;
                                    }
                                    if (player.getGuard() < 60) {
                                        host.menu.showMessage(13);
                                        break;
                                    }
                                    player.setState(27);
                                    player.addGuard(-60);
                                    break;
                                case 55:
                                    if (player.isBlinkOff(0)) {
                                        if (player.getItemCounts()[5] < 1) {
                                            host.menu.showMessage(27);
                                            break;
                                        }
                                        if (player.getGuard() < 20) {
                                            host.menu.showMessage(13);
                                            break;
                                        }
                                        player.setState(21);
                                        player.addGuard(-20);
                                        break;
                                    }
                                    if (player.getItemCounts()[13] < 1) {
                                        host.menu.showMessage(27);
                                        break;
                                    }
                                    if (player.getGuard() < 30) {
                                        host.menu.showMessage(13);
                                        break;
                                    }
                                    player.setState(25);
                                    player.addGuard(-30);
                                    break;
                                case 57:
                                    if (player.isBlinkOff(0)) {
                                        if (player.getItemCounts()[6] < 1) {
                                            host.menu.showMessage(27);
                                            break;
                                        }
                                        if (player.getGuard() < 30) {
                                            host.menu.showMessage(13);
                                            break;
                                        }
                                        player.setState(22);
                                        player.addGuard(-30);
                                        break;
                                    }
                                    if (player.getItemCounts()[14] < 1) {
                                        host.menu.showMessage(27);
                                        break;
                                    }
                                    if (player.getGuard() < 40) {
                                        host.menu.showMessage(13);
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
                                        player.setVelY(-24);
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
                                    if (!player.hasStun()) {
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
                                player.setVelY(-24);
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
                                    if (player.getVelY() >= -15) {
                                        if (GameCanvas.lastKey != -1 && GameCanvas.lastKey != 50 && GameCanvas.lastKey != 49 && GameCanvas.lastKey != 51
                                                || player.isSliding()) {
                                            // double jump sideways
                                            if (player.getItemCounts()[1] >= 1 && !player.isActive() && !player.isShielded() && player.getVelY() <= 0
                                                    && Math.abs(player.getVelY()) <= 4 && (isKeyDown(49) || isKeyDown(51))) {
                                                if (isKeyDown(51)) {
                                                    if (isKeyDown(49)) {
                                                        if (GameCanvas.pressedKey == 51) {
                                                            if (player.getFacing() == 2) {
                                                                player.setState(5);
                                                                player.setVelX(5);
                                                                break inputSwitch;
                                                            }
                                                            break;
                                                        }
                                                        if (GameCanvas.pressedKey == 49 && player.getFacing() == 1) {
                                                            player.setState(5);
                                                            player.setVelX(-5);
                                                            break inputSwitch;
                                                        }
                                                        break;
                                                    }
                                                    if (player.getFacing() == 2) {
                                                        player.setState(5);
                                                        player.setVelX(5);
                                                        break inputSwitch;
                                                    }
                                                    break;
                                                }
                                                if (player.getFacing() == 1) {
                                                    player.setState(5);
                                                    player.setVelX(-5);
                                                    break inputSwitch;
                                                }
                                            }
                                            break;
                                        }
                                        if (player.getVelY() > 0) {
                                            player.setVelY(-16);
                                            player.spawnCompanionFacing(3, player.getPosX(), player.getPosY(), player.getFacing());
                                        } else {
                                            player.setVelY(0);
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
                                        player.setVelX(5);
                                        player.setVelY(0);
                                        break inputSwitch;
                                    }
                                    player.setState(3);
                                    break inputSwitch;
                                }
                                if (isKeyDown(49)) {
                                    player.setVelX(-5);
                                    player.setVelY(0);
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
                                if ((pickup = (Pickup) sprites[i]) != null && pickup.isVisible() && (!pickup.isKind(15) && !pickup.isKind(16))) {
                                    if (!pickup.isKind(6) && !pickup.isKind(7)) {
                                        if (!player.overlapsBody(pickup)) {
                                            if (pickup.isKind(23) && !player.isSwimming()) {
                                                player.setSwimming(true);
                                            }
                                        } else if (pickup.isKind(1)) {
                                            if (!host.active && (!player.hasState(43) && !player.isSlashing()
                                                    && (!player.hasState(44) && !player.isThrusting()) && (!player.hasState(45) && !player.isDashing()))) {
                                                handleDamage(pickup.getValue());
                                            }
                                        } else if (!pickup.isKind(11) && !pickup.isKind(17) && !pickup.isKind(18)) {
                                            if (pickup.isKind(21)) {
                                                if (!player.isSlashing() && !player.hasState(43)) {
                                                    if (player.isActive()) {
                                                        player.setState(43);
                                                    } else {
                                                        player.setSlashing(true);
                                                    }
                                                    pickup.setVisible(false);
                                                }
                                            } else if (pickup.isKind(22)) {
                                                if (!player.isThrusting() && !player.hasState(44)) {
                                                    if (player.isActive()) {
                                                        player.setState(44);
                                                    } else {
                                                        player.setThrusting(true);
                                                    }
                                                    pickup.setVisible(false);
                                                    player.getTokenCounts()[pickup.getValue()] = 1;
                                                }
                                            } else if (pickup.isKind(23)) {
                                                if (player.isSwimming()) {
                                                    player.setSwimming(false);
                                                    if (!isUnlocked(6)) {
                                                        tryUnlock(6);
                                                    } else {
                                                        stopPlayer();
                                                        host.menu.showConfirm(29, true);
                                                    }
                                                }
                                            } else if (pickup.isKind(5)) {
                                                if (!host.active && !host.menu.isPopupOpen()) {
                                                    tryUnlock(pickup.getValue());
                                                }
                                            } else if (pickup.isKind(8) && !isUnlocked(10) && !host.active
                                                    && (player.hasState(1) || player.hasState(2))) {
                                                player.setState(1);
                                                host.startTask(11, true);
                                            }
                                        } else if (player.getHurtTimer() <= 0) {
                                            player.takeDamage(-1);
                                        }
                                    } else if (player.collidesWithGroup(pickup)) {
                                        if (player.getPowerLevel() > 3) {
                                            if (pickup.getCollider().getElapsed() < 2) {
                                                pickup.getCollider().setFrame(2);
                                                player.addExperience(3);
                                                player.addGuard(2);
                                            }
                                        } else {
                                            for (int j = 0; j < player.getChildren().length; j++) {
                                                if (player.getChildren()[j] != null && player.getChildren()[j].isVisible()
                                                        && player.getChildren()[j].overlapsBody(pickup)) {
                                                    player.getChildren()[j].setVisible(false);
                                                    player.getChildren()[j].spawnCompanion(2, player.getChildren()[j].getPosX(), player.getChildren()[j].getPosY());
                                                    player.getChildren()[j].setVelX(0);
                                                    player.getChildren()[j].setVelY(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (sprites[i] instanceof Player2) {
                                Player2 enemy;
                                if ((enemy = (Player2) sprites[i]) != null && enemy.isVisible()) {
                                    if (enemy.hasState(4)) {
                                        if (enemy.collidesWithGroup(player)) {
                                            bounceSprite(enemy, player);
                                            player.takeDamage(-enemy.getRotation());
                                        }
                                    } else {
                                        if (player.overlapsBody(enemy)) {
                                            bounceSprite(enemy, player);
                                            player.takeDamage(-enemy.getRotation());
                                        } else if (player.hitsHurtBox(enemy)) {
                                            bounceSprite(enemy, player);
                                            player.takeDamage(-enemy.getRotation());
                                        }
                                        if (enemy.collidesWithGroup(player)) {
                                            bounceSprite(enemy, player);
                                            player.takeDamage(-enemy.getRotation());
                                        }
                                        if (player.getChildren() != null) {
                                            for (int j = 0; j < player.getChildren().length; j++) {
                                                if (player.getChildren()[j] != null && player.getChildren()[j].isVisible()
                                                        && player.getChildren()[j].overlapsBody(enemy)) {
                                                    bounceSprite(player, enemy);
                                                    enemy.applyDamage(-player.getRotation() / (1 + player.getPowerLevel() % 2));
                                                    player.addExperience(3);
                                                    player.addGuard(2);
                                                    markHit(i);
                                                    enemy.spawnCompanion(2, player.getChildren()[j].getPosX(), player.getChildren()[j].getPosY());
                                                    player.setGroupState(j);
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
                                if (sprites[i] instanceof Character) {
                                    Character character;
                                    if ((character = (Character) sprites[i]) != null && character.isVisible()) {
                                        if (character.hasState(4)) {
                                            if (character.getChildren() != null) {
                                                for (int j = 0; j < character.getChildren().length; j++) {
                                                    if (character.getChildren()[j] != null && character.getChildren()[j].isVisible()
                                                            && character.getChildren()[j].overlapsBody(player)) {
                                                        if (character.getChildren()[j].isKind(55)) {
                                                            spawnObject(character, player, true);
                                                            player.applyDamage(-character.getRotation(), true);
                                                        } else if (character.getChildren()[j].isKind(61)) {
                                                            spawnObject(character, player, true);
                                                            player.applyDamage(-character.getRotation(), true);
                                                        } else {
                                                            bounceSprite(character, player);
                                                            player.takeDamage(-character.getRotation());
                                                        }
                                                        player.spawnCompanion(2, character.getChildren()[j].getPosX(), character.getChildren()[j].getPosY());
                                                        character.setGroupState(j);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (player.overlapsBody(character)) {
                                                if (player.getHurtTimer() > 0) {
                                                    break characterCheck;
                                                }
                                                bounceSprite(character, player);
                                                player.takeDamage(-character.getRotation());
                                            } else if (player.hitsHurtBox(character)) {
                                                if (player.getHurtTimer() > 0) {
                                                    break characterCheck;
                                                }
                                                bounceSprite(character, player);
                                                player.takeDamage(-character.getRotation());
                                            }
                                            if (character.getChildren() != null) {
                                                for (int j = 0; j < character.getChildren().length; j++) {
                                                    if (character.getChildren()[j] != null && character.getChildren()[j].isVisible()
                                                            && character.getChildren()[j].overlapsBody(player)) {
                                                        if (character.getChildren()[j].isKind(55)) {
                                                            spawnObject(character, player, true);
                                                            player.applyDamage(-character.getRotation(), true);
                                                        } else if (character.getChildren()[j].isKind(61)) {
                                                            spawnObject(character, player, true);
                                                            player.applyDamage(-character.getRotation(), true);
                                                        } else {
                                                            bounceSprite(character, player);
                                                            player.takeDamage(-character.getRotation());
                                                        }
                                                        player.spawnCompanion(2, character.getChildren()[j].getPosX(), character.getChildren()[j].getPosY());
                                                        character.setGroupState(j);
                                                    }
                                                }
                                            }
                                            if (player.getChildren() != null) {
                                                for (int j = 0; j < player.getChildren().length; j++) {
                                                    if (player.getChildren()[j] != null && player.getChildren()[j].isVisible()
                                                            && player.getChildren()[j].overlapsBody(character)) {
                                                        character.damage(-player.getRotation() / (1 + player.getPowerLevel() % 2));
                                                        player.addExperience(3);
                                                        player.addGuard(2);
                                                        markHit(i);
                                                        character.spawnCompanion(2, player.getChildren()[j].getPosX(), player.getChildren()[j].getPosY());
                                                        player.setGroupState(j);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (sprites[i].getFrames() != null) {
                                Projectile[] drops = sprites[i].getFrames();
                                if (drops != null) {
                                    for (int j = 0; j < drops.length; j++) {
                                        if (drops[j] != null && drops[j].isVisible() && player.overlapsBody(drops[j])) {
                                            switch (drops[j].getKind()) {
                                                case 18:
                                                    drops[j].setVisible(false);
                                                    player.addItem(17, 1);
                                                    player.spawnCompanion(5, player.getPosX(), player.getPosY());
                                                    break;
                                                case 19:
                                                    drops[j].setVisible(false);
                                                    player.addItem(17, 5);
                                                    player.spawnCompanion(5, player.getPosX(), player.getPosY());
                                                    break;
                                                case 20:
                                                    drops[j].setVisible(false);
                                                    player.addItem(17, 10);
                                                    player.spawnCompanion(5, player.getPosX(), player.getPosY());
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
                if (boss != null && boss.isState(1) && sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null && !(sprites[i] instanceof Pickup)) {
                            if (sprites[i] instanceof Player2) {
                                if (!((Player2) sprites[i]).hasState(4) && !((Player2) sprites[i]).getGrounded() && boss.overlapsBody(sprites[i])) {
                                    bounceSprite(boss, sprites[i]);
                                    ((Player2) sprites[i]).applyDamage(-player.getRotation());
                                    ((Player2) sprites[i]).setGrounded(true);
                                    ((Player2) sprites[i]).spawnCompanion(2, sprites[i].getPosX(), sprites[i].getPosY() - 10);
                                    markHit(i);
                                }
                            } else if (sprites[i] instanceof Character && !((Character) sprites[i]).hasState(4)
                                    && !((Character) sprites[i]).isInvincible() && boss.overlapsBody(sprites[i])) {
                                ((Character) sprites[i]).damage(-player.getRotation());
                                ((Character) sprites[i]).setInvincible(true);
                                ((Character) sprites[i]).spawnCompanion(2, sprites[i].getPosX(), sprites[i].getPosY() - 10);
                                markHit(i);
                            }
                        }
                    }
                }
                if (sprites != null && !isPaused2()) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            if (sprites[i] instanceof Player2) {
                                Player2 enemy = (Player2) sprites[i];
                                if (enemy != null) {
                                    switch (enemy.getState()) {
                                        case 1:
                                            enemy.checkCollision(player);
                                            if (!enemy.isVisible() && enemy.getStunTimer2() <= 0 && !isOnScreen(enemy)) {
                                                enemy.reset();
                                            }
                                            break;
                                        case 2:
                                            switch (enemy.getFacing()) {
                                                case 1:
                                                    enemy.setVelX(-enemy.getRecoil());
                                                    break;
                                                case 2:
                                                    enemy.setVelX(enemy.getRecoil());
                                                    break;
                                                default:
                                                    break;
                                            }
                                            enemy.checkCollision(player);
                                            if (!enemy.isVisible() && enemy.getStunTimer2() <= 0 && !isOnScreen(enemy)) {
                                                enemy.reset();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    enemy.update();
                                    if (enemy.getFrames() != null) {
                                        for (int j = 0; j < enemy.getFrames().length; j++) {
                                            if (enemy.getFrames()[j] != null && !enemy.getFrames()[j].isActive()) {
                                                enemy.getFrames()[j].setVelY(enemy.getFrames()[j].getVelY() + 4);
                                                moveSprite(enemy.getFrames()[j]);
                                                enemy.getFrames()[j].update();
                                            }
                                        }
                                    }
                                }
                            } else if (sprites[i] instanceof Character) {
                                Character character = (Character) sprites[i];
                                if (character != null) {
                                    switch (character.getState2()) {
                                        case 1:
                                            if (!character.isVisible()) {
                                                if (fireCooldown > 0) {
                                                    fireCooldown--;
                                                    break;
                                                }
                                                if (!host.active) {
                                                    handleDamage(-21);
                                                }
                                                break;
                                            }
                                            switch (character.getState()) {
                                                case 1:
                                                    if (!character.hasStun()) {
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
                                                        character.scatterParts(camera.getScrollX() - camera.getViewLeft() + 120,
                                                                camera.getScrollY() - camera.getViewTop() + 160);
                                                        fireCooldown = 70;
                                                    }
                                                    break;
                                                case 11:
                                                    if (character.getCollider().getElapsed() == 2) {
                                                        if (character.getPosX() - player.getPosX() > 240) {
                                                            character.spawnObject(21);
                                                        } else if (character.getPosX() - player.getPosX() > 200) {
                                                            character.spawnObject(22);
                                                        } else if (character.getPosX() - player.getPosX() > 160) {
                                                            character.spawnObject(23);
                                                        } else if (character.getPosX() - player.getPosX() > 120) {
                                                            character.spawnObject(24);
                                                        } else {
                                                            character.spawnObject(25);
                                                        }
                                                    }
                                                    break;
                                                case 12:
                                                    if (character.getCollider().getElapsed() == 8) {
                                                        if (character.getPosX() - player.getPosX() > 180) {
                                                            character.spawnObject(26);
                                                        } else if (character.getPosX() - player.getPosX() > 120) {
                                                            character.spawnObject(27);
                                                        } else if (character.getPosX() - player.getPosX() > 80) {
                                                            character.spawnObject(28);
                                                        } else {
                                                            character.spawnObject(29);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            if (!character.isVisible()) {
                                                if (fireCooldown > 0) {
                                                    fireCooldown--;
                                                    break;
                                                }
                                                if (!host.active) {
                                                    handleDamage(-22);
                                                }
                                                break;
                                            }
                                            switch (character.getState()) {
                                                case 1:
                                                    if (!character.hasStun()) {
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
                                                            if (character.getPosX() - character.boxLeft < 0) {
                                                                character.setPosX(character.boxWidth - character.boxLeft);
                                                                character.setVelX(0);
                                                                character.getCollider().setFrame(3);
                                                            } else {
                                                                character.setVelX(-12);
                                                            }
                                                        } else if (character.getPosX() + character.boxLeft > camera.getWidth()) {
                                                            character.setPosX(camera.getWidth() - character.boxWidth + character.boxLeft);
                                                            character.setVelX(0);
                                                            character.getCollider().setFrame(3);
                                                        } else {
                                                            character.setVelX(12);
                                                        }
                                                    }
                                                    break;
                                                case 4:
                                                    if (character.getCollider().isFinished()) {
                                                        character.scatterParts(camera.getScrollX() - camera.getViewLeft() + 120,
                                                                camera.getScrollY() - camera.getViewTop() + 160);
                                                        fireCooldown = 70;
                                                    }
                                                    break;
                                                case 12:
                                                    if (character.getCollider().getElapsed() == 7) {
                                                        if (player.isFacing(1)) {
                                                            character.setFacing(1);
                                                            character.setPosX(player.getPosX() + 50);
                                                            if (character.getPosX() - character.boxLeft + character.boxWidth > camera.getWidth()) {
                                                                character.setPosX(camera.getWidth() - character.boxWidth + character.boxLeft);
                                                            }
                                                            break;
                                                        }
                                                        character.setFacing(2);
                                                        character.setPosX(player.getPosX() - 50);
                                                        if (character.getPosX() + character.boxLeft - character.boxWidth < 0) {
                                                            character.setPosX(character.boxWidth - character.boxLeft);
                                                        }
                                                        break;
                                                    }
                                                    if (character.getCollider().getElapsed() == 26) {
                                                        if (character.isFacing(1)) {
                                                            character.setFacing(2);
                                                            character.setPosX(character.boxWidth - character.boxLeft);
                                                        } else {
                                                            character.setFacing(1);
                                                            character.setPosX(camera.getWidth() - character.boxWidth + character.boxLeft);
                                                        }
                                                    }
                                                    break;
                                                case 13:
                                                    if (character.getCollider().getElapsed() == 8) {
                                                        if (character.isFacing(1)) {
                                                            character.setFacing(2);
                                                            character.setPosX(character.boxWidth - character.boxLeft);
                                                        } else {
                                                            character.setFacing(1);
                                                            character.setPosX(camera.getWidth() - character.boxWidth + character.boxLeft);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            if (!character.isVisible()) {
                                                if (fireCooldown > 0) {
                                                    fireCooldown--;
                                                    break;
                                                }
                                                if (!host.active) {
                                                    handleDamage(-23);
                                                }
                                                break;
                                            }
                                            switch (character.getState()) {
                                                case 1:
                                                    if (!character.hasStun()) {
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
                                                        if (character.getPosX() - character.boxLeft < 0) {
                                                            character.setAnimation(1);
                                                            character.setFacing(2);
                                                            character.setPosX(character.boxWidth - character.boxLeft);
                                                            character.setVelX(0);
                                                            break;
                                                        }
                                                        character.setVelX(-12);
                                                        break;
                                                    }
                                                    if (character.getPosX() + character.boxLeft > camera.getWidth()) {
                                                        character.setAnimation(1);
                                                        character.setFacing(1);
                                                        character.setPosX(camera.getWidth() - character.boxWidth + character.boxLeft);
                                                        character.setVelX(0);
                                                        break;
                                                    }
                                                    character.setVelX(12);
                                                    break;
                                                case 4:
                                                    if (character.getCollider().isFinished()) {
                                                        character.scatterParts(camera.getScrollX() - camera.getViewLeft() + 120,
                                                                camera.getScrollY() - camera.getViewTop() + 160);
                                                        fireCooldown = 70;
                                                    }
                                                    break;
                                                case 13:
                                                    if (character.isFacing(1)) {
                                                        if (character.getPosX() - character.boxLeft > 0) {
                                                            if (character.getCollider().isFinished()) {
                                                                if (player.getPosX() > character.getPosX()) {
                                                                    character.setAnimation(2);
                                                                } else {
                                                                    character.setAnimation(13);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        character.setPosX(character.boxLeft);
                                                        if (character.getCollider().isFinished()) {
                                                            character.setPosX(character.boxWidth - character.boxLeft);
                                                            character.setFacing(2);
                                                            character.setAnimation(1);
                                                            break;
                                                        }
                                                        if (character.getCollider().getElapsed() < 7) {
                                                            character.getCollider().setFrame(8);
                                                        }
                                                        break;
                                                    }
                                                    if (character.getPosX() + character.boxLeft < camera.getWidth()) {
                                                        if (character.getCollider().isFinished()) {
                                                            if (player.getPosX() < character.getPosX()) {
                                                                character.setAnimation(2);
                                                            } else {
                                                                character.setAnimation(13);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    character.setPosX(camera.getWidth() - character.boxLeft);
                                                    if (character.getCollider().isFinished()) {
                                                        character.setPosX(camera.getWidth() - character.boxWidth + character.boxLeft);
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
                                            if (!character.isVisible()) {
                                                if (fireCooldown > 0) {
                                                    fireCooldown--;
                                                    break;
                                                }
                                                if (!host.active) {
                                                    handleDamage(-24);
                                                }
                                                break;
                                            }
                                            switch (character.getState()) {
                                                case 1:
                                                    if (!character.hasStun()) {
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
                                                        if (character.getPosX() - character.boxLeft < 0) {
                                                            character.setAnimation(1);
                                                            character.setFacing(2);
                                                            character.setPosX(character.boxWidth - character.boxLeft);
                                                            character.setVelX(0);
                                                            break;
                                                        }
                                                        character.setVelX(-12);
                                                        break;
                                                    }
                                                    if (character.getPosX() + character.boxLeft > camera.getWidth()) {
                                                        character.setAnimation(1);
                                                        character.setFacing(1);
                                                        character.setPosX(camera.getWidth() - character.boxWidth + character.boxLeft);
                                                        character.setVelX(0);
                                                        break;
                                                    }
                                                    character.setVelX(12);
                                                    break;
                                                case 4:
                                                    if (character.getCollider().isFinished()) {
                                                        character.scatterParts(camera.getScrollX() - camera.getViewLeft() + 120,
                                                                camera.getScrollY() - camera.getViewTop() + 160);
                                                        fireCooldown = 30;
                                                    }
                                                    break;
                                                case 12:
                                                    if (character.getCollider().getElapsed() == 8) {
                                                        character.spawnObject(61);
                                                        if (character.getChildren() != null) {
                                                            for (int j = 0; j < character.getChildren().length
                                                                    && character.getChildren()[j] != null; j++) {
                                                                if (character.getChildren()[j].isKind(61)) {
                                                                    character.getChildren()[j].setPosX(player.getPosX());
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
                                    if (character.getFrames() != null) {
                                        for (int j = 0; j < character.getFrames().length; j++) {
                                            if (character.getFrames()[j] != null && !character.getFrames()[j].isActive()) {
                                                character.getFrames()[j].setVelY(character.getFrames()[j].getVelY() + 4);
                                                moveSprite(character.getFrames()[j]);
                                                character.getFrames()[j].update();
                                            }
                                        }
                                    }
                                    if (character.getChildren() != null) {
                                        for (int j = 0; j < character.getChildren().length; j++) {
                                            if (character.getChildren()[j] != null) {
                                                // vertical centre of the player, used by homing bullets
                                                int targetY = player.getPosY() - player.boxTop + (player.boxHeight >> 1);
                                                switch (character.getChildren()[j].getKind()) {
                                                    case 21:
                                                    case 22:
                                                    case 23:
                                                    case 24:
                                                    case 25:
                                                        character.getChildren()[j].setVelY(character.getChildren()[j].getVelY() + 4);
                                                        if (character.getChildren()[j].getPosY() + character.getChildren()[j].getVelY() >= 340 - camera.getFrame()) {
                                                            character.getChildren()[j].setPosY(340 - camera.getFrame());
                                                            character.getChildren()[j].setVelX(0);
                                                            character.getChildren()[j].setVelY(0);
                                                            BulletFactory.loadBullet(character.getChildren()[j], 99);
                                                        }
                                                        break;
                                                    case 26:
                                                    case 27:
                                                    case 28:
                                                    case 29:
                                                        if (!character.getChildren()[j].isVisible()) {
                                                            if (character.getChildren()[j].isCompanionDone()) {
                                                                character.setGroupState(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (character.getChildren()[j].getPosY() + character.getChildren()[j].getVelY() >= 340 - camera.getFrame()) {
                                                            character.getChildren()[j].setPosY(340 - camera.getFrame());
                                                            character.getChildren()[j].setVelX(0);
                                                            character.getChildren()[j].setVelY(0);
                                                            character.getChildren()[j].setVisible(false);
                                                            character.getChildren()[j].spawnCompanion(2, character.getChildren()[j].getPosX(), character.getChildren()[j].getPosY() - 5);
                                                        }
                                                        break;
                                                    case 31:
                                                    case 32:
                                                    case 33:
                                                    case 34:
                                                    case 35:
                                                        character.getChildren()[j].setVelY(character.getChildren()[j].getVelY() + 2);
                                                        if (character.getChildren()[j].getPosY() + character.getChildren()[j].getVelY() >= 340 - camera.getFrame()) {
                                                            character.getChildren()[j].setPosY(340 - camera.getFrame());
                                                            character.getChildren()[j].setVelX(0);
                                                            character.getChildren()[j].setVelY(0);
                                                            BulletFactory.loadBullet(character.getChildren()[j], 99);
                                                        }
                                                        break;
                                                    case 41:
                                                    case 42:
                                                    case 43:
                                                    case 44:
                                                    case 45:
                                                    case 46:
                                                        if (!character.getChildren()[j].isVisible()) {
                                                            if (character.getChildren()[j].isCompanionDone()) {
                                                                character.setGroupState(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (character.getChildren()[j].getPosY() + character.getChildren()[j].getVelY() - character.getChildren()[j].boxTop
                                                                + character.getChildren()[j].boxHeight >= 340 - camera.getFrame()) {
                                                            character.getChildren()[j]
                                                                    .setPosY(340 - camera.getFrame() - character.getChildren()[j].boxHeight + character.getChildren()[j].boxTop);
                                                            character.getChildren()[j].setVelX(0);
                                                            character.getChildren()[j].setVelY(0);
                                                            character.getChildren()[j].setVisible(false);
                                                            character.getChildren()[j].spawnCompanion(22, character.getChildren()[j].getPosX(), character.getChildren()[j].getPosY());
                                                        }
                                                        break;
                                                    case 51:
                                                    case 52:
                                                    case 53:
                                                    case 54:
                                                        if (!character.getChildren()[j].isVisible()) {
                                                            if (character.getChildren()[j].isCompanionDone()) {
                                                                character.setGroupState(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (character.getChildren()[j].getPosY() + character.getChildren()[j].getVelY() >= 340 - camera.getFrame()) {
                                                            character.getChildren()[j].setPosY(340 - camera.getFrame());
                                                            character.getChildren()[j].setVelX(0);
                                                            character.getChildren()[j].setVelY(0);
                                                            character.getChildren()[j].setVisible(false);
                                                            character.getChildren()[j].spawnCompanion(2, character.getChildren()[j].getPosX(), character.getChildren()[j].getPosY() - 5);
                                                        }
                                                        break;
                                                    case 61:
                                                        if (character.getChildren()[j].getCollider().isFinished()) {
                                                            character.setGroupState(j);
                                                            j--;
                                                            continue;
                                                        }
                                                        break;
                                                    case 62:
                                                        if (character.getChildren()[j].getCollider().getElapsed() >= 3 && targetY > character.getChildren()[j].getPosY()) {
                                                            BulletFactory.loadBullet(character.getChildren()[j], 63);
                                                            character.getChildren()[j]
                                                                    .setVelX(character.getChildren()[j].isFacing(1) ? -character.getChildren()[j].getOffsetX()
                                                                    : character.getChildren()[j].getOffsetX());
                                                            character.getChildren()[j].setVelY(character.getChildren()[j].getOffsetY());
                                                        }
                                                        break;
                                                    case 63:
                                                        if (!character.getChildren()[j].isVisible()) {
                                                            if (character.getChildren()[j].isCompanionDone()) {
                                                                character.setGroupState(j);
                                                                j--;
                                                            }
                                                            continue;
                                                        }
                                                        if (character.getChildren()[j].getPosY() + character.getChildren()[j].getVelY() - character.getChildren()[j].boxTop
                                                                + character.getChildren()[j].boxHeight >= 320 - camera.getFrame()) {
                                                            character.getChildren()[j]
                                                                    .setPosY(320 - camera.getFrame() - character.getChildren()[j].boxHeight + character.getChildren()[j].boxTop);
                                                            character.getChildren()[j].setVelX(0);
                                                            character.getChildren()[j].setVelY(0);
                                                            character.getChildren()[j].setVisible(false);
                                                            character.getChildren()[j]
                                                                    .spawnCompanion(2, character.getChildren()[j].getPosX(),
                                                                    character.getChildren()[j].getPosY() - character.getChildren()[j].boxTop + character.getChildren()[j].boxHeight - 5);
                                                            continue;
                                                        }
                                                        switch (character.getChildren()[j].getFacing()) {
                                                            case 1:
                                                                if (player.getPosX() > character.getChildren()[j].getPosX()) {
                                                                    if (targetY > character.getChildren()[j].getPosY()) {
                                                                        BulletFactory.loadBullet(character.getChildren()[j], 64);
                                                                        if (Math.abs(player.getPosX() - character.getChildren()[j].getPosX()) < 10) {
                                                                            character.getChildren()[j].setPosX(player.getPosX());
                                                                        }
                                                                        character.getChildren()[j].setVelX(character.getChildren()[j].getOffsetX());
                                                                        character.getChildren()[j].setVelY(character.getChildren()[j].getOffsetY());
                                                                    }
                                                                    break;
                                                                }
                                                                if (Math.abs(character.getChildren()[j].getPosY() - targetY)
                                                                        < Math.abs(character.getChildren()[j].getVelY())) {
                                                                    BulletFactory.loadBullet(character.getChildren()[j], 62);
                                                                    character.getChildren()[j].setPosY(targetY);
                                                                    character.getChildren()[j].setVelX(-character.getChildren()[j].getOffsetX());
                                                                    character.getChildren()[j].setVelY(character.getChildren()[j].getOffsetY());
                                                                }
                                                                break;
                                                            case 2:
                                                                if (player.getPosX() < character.getChildren()[j].getPosX()) {
                                                                    if (targetY > character.getChildren()[j].getPosY()) {
                                                                        BulletFactory.loadBullet(character.getChildren()[j], 64);
                                                                        if (Math.abs(player.getPosX() - character.getChildren()[j].getPosX()) < 10) {
                                                                            character.getChildren()[j].setPosX(player.getPosX());
                                                                        }
                                                                        character.getChildren()[j].setVelX(character.getChildren()[j].getOffsetX());
                                                                        character.getChildren()[j].setVelY(character.getChildren()[j].getOffsetY());
                                                                    }
                                                                    break;
                                                                }
                                                                if (Math.abs(character.getChildren()[j].getPosY() - targetY)
                                                                        < Math.abs(character.getChildren()[j].getVelY())) {
                                                                    BulletFactory.loadBullet(character.getChildren()[j], 62);
                                                                    character.getChildren()[j].setPosY(targetY);
                                                                    character.getChildren()[j].setVelX(character.getChildren()[j].getOffsetX());
                                                                    character.getChildren()[j].setVelY(character.getChildren()[j].getOffsetY());
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case 64:
                                                        if (player.getPosX() != character.getChildren()[j].getPosX() && targetY > character.getChildren()[j].getPosY()) {
                                                            BulletFactory.loadBullet(character.getChildren()[j], 63);
                                                            character.getChildren()[j].setFacing(player.getPosX() > character.getChildren()[j].getPosX() ? 2 : 1);
                                                            character.getChildren()[j]
                                                                    .setVelX(character.getChildren()[j].isFacing(1) ? -character.getChildren()[j].getOffsetX()
                                                                    : character.getChildren()[j].getOffsetX());
                                                            character.getChildren()[j].setVelY(character.getChildren()[j].getOffsetY());
                                                        }
                                                        break;
                                                    case 99:
                                                        if (character.getChildren()[j].getCollider().isFinished()) {
                                                            character.setGroupState(j);
                                                            j--;
                                                            continue;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                character.getChildren()[j].update();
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
                                                pickup.spawnCompanion(31, pickup.getPosX(), pickup.getPosY());
                                            }
                                            break;
                                        case 32:
                                            if (pickup.getPosX() + 100 < 0) {
                                                pickup.setPosX(camera.getWidth());
                                            }
                                            break;
                                        case 33:
                                            if (pickup.getVelX() < 0) {
                                                if (pickup.getPosX() + 330 < 0) {
                                                    pickup.setPosX(camera.getWidth());
                                                }
                                                break;
                                            }
                                            if (pickup.getPosX() > camera.getWidth()) {
                                                pickup.setPosX(-330);
                                            }
                                            break;
                                        case 35:
                                            if (pickup.getVelX() < 0) {
                                                if (pickup.getPosX() + 128 <= 0) {
                                                    if (camera.getWidth() < 1000) {
                                                        pickup.setPosX(pickup.getPosX() + 512);
                                                        break;
                                                    }
                                                    pickup.setPosX(pickup.getPosX() + 1152);
                                                }
                                                break;
                                            }
                                            if (pickup.getPosX() >= camera.getWidth()) {
                                                if (camera.getWidth() < 1000) {
                                                    pickup.setPosX(pickup.getPosX() - 512);
                                                    break;
                                                }
                                                pickup.setPosX(pickup.getPosX() - 1152);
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
                player.updateBody();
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
                    Image popupImage = host.menu.getPortrait(popupIndex);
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
                        host.resetTask();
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
                    transition.draw(camera.getViewLeft() - camera.getScrollX() + (camera.getWidth() >> 1),
                            camera.getViewTop() - camera.getScrollY() + (camera.getHeight() >> 1));
                    if (hitFlash && transition.getAnimation().getElapsed() > 14) {
                        MenuScreen.drawAlphaFill(camera.getViewLeft(), camera.getViewTop(), camera.getViewWidth(), camera.getViewHeight(), 16777215,
                                (transition.getAnimation().getElapsed() - 15) * 20);
                    }
                    if (transition.isFinished()) {
                        host.resetTask();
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
                    host.resetTask();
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
                    host.resetTask();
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
                    camera = new Viewport(StoryData.getDeviceSize());
                } else {
                    camera.setBounds(StoryData.getDeviceSize());
                }
                camera.loadMap(mapRow, mapCol);
                if (mapSlot < 0) {
                    camera.setFrame(StoryData.getRecordInt2(levelIndex));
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
                sprites = new Sprite2[camera.getTileSize()];
                int[][] objects = camera.getTiles();
                switchIndex = -1;
                for (int i = 0; i < camera.getTileSize(); i++) {
                    if (objects[i][2] == 3) {
                        Player2 enemy;
                        (enemy = new Player2()).setKind(objects[i][4] + 1);
                        if (enemy.isKind(7)) {
                            enemy.setPosition(objects[i][0] + enemy.getExtraA(), objects[i][1] + enemy.getExtraB());
                        } else {
                            enemy.setPosition(objects[i][0] + enemy.getExtraA(),
                                    ((objects[i][1] + enemy.getExtraB()) / camera.getFlags() + 1) * camera.getFlags() - camera.getFrame());
                        }
                        enemy.setFacing(objects[i][5] == 0 ? 1 : 2);
                        enemy.setLimit(objects[i][3]);
                        enemy.setState(2);
                        sprites[i] = enemy;
                    } else if (objects[i][2] == 4) {
                        Character character;
                        (character = new Character()).setState(objects[i][4] + 1);
                        character.setPosition(objects[i][0] + character.getExtraA(),
                                ((objects[i][1] + character.getExtraB()) / camera.getFlags() + 1) * camera.getFlags() - camera.getFrame());
                        character.setFacing(objects[i][5] == 0 ? 1 : 2);
                        character.setAnimation(1);
                        if (character.isState(3)) {
                            character.setPosY(character.getPosY() - 10);
                        } else if (character.isState(4)) {
                            character.setPosY(character.getPosY() - 10);
                        }
                        sprites[i] = character;
                    } else {
                        Pickup pickup;
                        (pickup = new Pickup()).setValue(objects[i][3]);
                        pickup.setKind(objects[i][2]);
                        pickup.setFacing(objects[i][5] == 0 ? 1 : 2);
                        if (pickup.isKind(22)) {
                            switchIndex = i;
                        }
                        switch (pickup.getKind()) {
                            case 0:
                            case 1:
                            case 14:
                            case 21:
                            case 22:
                                pickup.setPosition(objects[i][0] + pickup.getExtraA(),
                                        ((objects[i][1] + pickup.getExtraB()) / camera.getFlags() + 1) * camera.getFlags() - camera.getFrame());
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
                        if (sprites[i] != null && !(sprites[i] instanceof Player2) && !(sprites[i] instanceof Character)
                                && (pickup = (Pickup) sprites[i]).isKind(0) && pickup.getValue() == spawnId) {
                            spawn[0] = pickup.getPosX();
                            spawn[1] = pickup.getPosY();
                        }
                    }
                }
                if (player == null) {
                    player = new Player3();
                }
                player.setState(1);
                player.setPosition(spawn[0], spawn[1]);
                player.setFacing(2);
                followCamera();
                if (switchIndex >= 0 && player.getTokenCounts()[((Pickup) sprites[switchIndex]).getValue()] > 0) {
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
                    if (!isOnScreen(sprites[i]) && (!(sprites[i] instanceof Player2) || !((Player2) sprites[i]).hasState(5))) {
                        if (sprites[i].getCollider() != null && sprites[i].isVisible()) {
                            sprites[i].getCollider().advance();
                        }
                    } else if (sprites[i] instanceof Player2) {
                        ((Player2) sprites[i]).translate(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
                    } else if (sprites[i] instanceof Character) {
                        if (((Character) sprites[i]).isState(3) && sprites[i].isVisible()) {
                            host.menu.drawBadge(g, sprites[i].getPosX() + (sprites[i].isFacing(1) ? -15 : 15) - (camera.getScrollX() - camera.getViewLeft()),
                                    340 - camera.getFrame() - (camera.getScrollY() - camera.getViewTop()));
                        } else if (((Character) sprites[i]).isState(4) && sprites[i].isVisible()) {
                            host.menu.drawBadge(g, sprites[i].getPosX() + (sprites[i].isFacing(1) ? -12 : 12) - (camera.getScrollX() - camera.getViewLeft()),
                                    320 - camera.getFrame() - (camera.getScrollY() - camera.getViewTop()));
                        }
                        ((Character) sprites[i]).draw(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
                    } else {
                        ((Pickup) sprites[i]).draw(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
                    }
                }
            }
        }
        player.render(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
        if (player.hasState(5)) {
            host.menu.drawGauge(g, player.getPosX() - (camera.getScrollX() - camera.getViewLeft()),
                    player.getPosY() - player.boxTop - 20 - (camera.getScrollY() - camera.getViewTop()), 70, player.getComboTimer());
        } else if (player.hasState(8) && player.getCollider().getElapsed() > 2 && player.getCollider().getElapsed() < 7) {
            host.menu.drawGauge(g, player.getPosX() - (camera.getScrollX() - camera.getViewLeft()),
                    player.getPosY() - player.boxTop - 20 - (camera.getScrollY() - camera.getViewTop()), 50, player.getComboTimer());
        }
        if (boss != null) {
            boss.translate(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (sprites[i] instanceof Player2) {
                        ((Player2) sprites[i]).translateOverlay(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
                    } else if (sprites[i] instanceof Character) {
                        ((Character) sprites[i]).drawBack(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
                    } else {
                        ((Pickup) sprites[i]).drawBack(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
                    }
                }
            }
        }
        player.drawGroup(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (sprites[i] instanceof Player2) {
                        ((Player2) sprites[i]).translateLinked(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
                    } else if (sprites[i] instanceof Character) {
                        ((Character) sprites[i]).drawFront(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
                    } else {
                        ((Pickup) sprites[i]).drawFront(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
                    }
                }
            }
        }
        if (boss != null && !boss.isState(4) && !boss.isState(3) && !boss.isState(22)) {
            boss.translateLinked(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
        }
        player.updateCompanion(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
        if (camera != null) {
            camera.drawCurrent();
        }
        if (boss != null && (boss.isState(4) || boss.isState(3) || boss.isState(22))) {
            boss.translateLinked(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
        }
        host.menu.drawStageBanner(g, camera.getViewLeft(), camera.getViewTop(), camera.getViewWidth(), 15);
        host.menu.drawStatusPanel(g, camera.getViewLeft(), camera.getViewTop() + 17);
        final int anchorX = camera.getViewLeft() + camera.getViewWidth();
        final int baseY = camera.getViewTop() + 17;
        // health bars of recently hit enemies
        if (hitsActive && hitSprites != null && sprites != null) {
            for (int i = 0; i < hitSprites.length; i++) {
                if (hitSprites[i] >= 0 && sprites[hitSprites[i]] != null) {
                    if (sprites[hitSprites[i]] instanceof Player2) {
                        if (((Player2) sprites[hitSprites[i]]).hasState(4)) {
                            fadeHit(i);
                        }
                    } else if (sprites[hitSprites[i]] instanceof Character && ((Character) sprites[hitSprites[i]]).hasState(4)) {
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
                    if (sprites[hitSprites[i]] instanceof Player2) {
                        icon = MenuScreen.getResource(92).getImage(0 + ((Player2) sprites[hitSprites[i]]).getKind() - 1);
                    } else if (sprites[hitSprites[i]] instanceof Character) {
                        icon = MenuScreen.getResource(92).getImage(12 + ((Character) sprites[hitSprites[i]]).getState2() - 1);
                    }
                    if (icon != null) {
                        final int barRight = anchorX - icon.getWidth() - 3;
                        final int barTop = baseY + i * 25 + (icon.getHeight() >> 1) - 3;
                        g.drawImage(icon, anchorX, baseY + i * 25, 24);
                        MenuScreen.getResource(92).getImage(16);
                        ImageDrawer.drawTransformed(MenuScreen.getResource(92).image, barRight, barTop, 24, 2);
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
        player.moveCompanion(camera.getScrollX() - camera.getViewLeft(), camera.getScrollY() - camera.getViewTop());
        host.menu.drawSkillPanel(g, camera.getViewTop() + camera.getViewHeight() - 2);
        host.menu.drawKeyIcon(g, camera.getViewLeft(), camera.getViewLeft() + camera.getViewWidth(), camera.getViewTop() + camera.getViewHeight());
        if (waitingTransition) {
            host.menu.drawTransition(g, camera.getViewLeft(), camera.getViewTop(), camera.getViewWidth(), camera.getViewHeight());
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
                    groundY = camera.getHeight() - 220 - camera.getScrollY();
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
            host.menu.drawTransition(g, 240 - popupWidth >> 1, 50, popupWidth, popupHeight);
            return;
        }
        if (camera == null) {
            return;
        }
        host.menu.drawTransition(g, camera.getViewLeft(), camera.getViewTop(), camera.getViewWidth(), camera.getViewHeight());
    }

    public final void drawLevelClear(final Graphics g) {
        switch (modeType) {
            case 0: {
                if (effects != null && effects[activeIndex] != null && isAllClear()) {
                    int drawX = effects[activeIndex].getX()
                            + (effects[activeIndex].isFacing() ? -getWidthOf(effects[activeIndex].getDy()) : getWidthOf(effects[activeIndex].getDy()));
                    final int baseY = effects[activeIndex].getY();
                    final int kind = effects[activeIndex].getDy();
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
                    if (effects[activeIndex].isFacing()) {
                        if (drawX > 206) {
                            drawX = 206;
                        }
                        host.menu.drawMarker(drawX + 34, drawY, 40, 2);
                        host.menu.infoBox.paintCursorLine(drawX + 34 - 11 - 94, drawY - 81 + 9, 20, true, 5, true, false, false, 1);
                    } else {
                        if (drawX < 34) {
                            drawX = 34;
                        }
                        host.menu.drawMarker(drawX - 34, drawY, 36, 0);
                        host.menu.infoBox.paintCursorLine(drawX - 34 + 11, drawY - 81 + 9, 20, true, 5, true, false, false, 1);
                    }
                    animTick++;
                    animTick %= 10;
                    if (blinkTick < 4) {
                        ImageDrawer.drawShadowText(g, StoryData.getString(2), 120, 300, 33, 16594178, 16777215);
                    }
                    blinkTick++;
                    blinkTick %= 7;
                    switch (GameCanvas.lastKey) {
                        case -7:
                            break;
                        case -5:
                        case 53:
                            if (host.menu.infoBox.isAtEnd()) {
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
                    host.resetTask();
                    host.setFrame(0);
                }
                return;
            }
            case 1: {
                updateEnemies2();
                drawEffects(g);
                host.menu.drawBottomPanel(g, StoryData.getDeviceSize()[0], 260, StoryData.getDeviceSize()[2], 60);
                if (isAllClear()) {
                    host.menu.infoBox.paintCursorLine(StoryData.getDeviceSize()[0] + 10, 270, 20, true, 5, true, false, false, 1);
                    if (blinkTick < 4) {
                        ImageDrawer.drawShadowText(g, StoryData.getString(2), 120, 250, 33, 16594178, 16777215);
                    }
                    blinkTick++;
                    blinkTick %= 7;
                    switch (GameCanvas.lastKey) {
                        case -7:
                            break;
                        case -5:
                        case 53:
                            if (host.menu.infoBox.isAtEnd()) {
                                stepCounter++;
                                if (effects != null) {
                                    for (int i = 0; i < effects.length; i++) {
                                        if (effects[i] != null && effects[i].isEnabled()) {
                                            effects[i].setEnabled(false);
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
                    host.resetTask();
                    host.setFrame(0);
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
            host.resetTask();
            host.setFrame(0);
            return;
        }
        if (popupVisible) {
            host.menu.infoBox.paint(StoryData.getDeviceSize()[0] + 10, 50 + host.menu.getPortrait(popupIndex).getHeight() + 20, 20, true, 5, true, false, 4, null);
        } else {
            host.menu.infoBox.paint(StoryData.getDeviceSize()[0] + 10, 50, 20, true, 5, true, false, 4, null);
        }
        if (blinkTick < 4) {
            ImageDrawer.drawShadowText(g, StoryData.getString(4), 120, 315, 33, 16594178, 16777215);
        }
        blinkTick++;
        blinkTick %= 7;
        switch (GameCanvas.pressedKey) {
            case -7:
                host.resetTask();
                host.setFrame(0);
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
            if (effects[frameIndices[i]] != null && effects[frameIndices[i]].isEnabled()) {
                ImageDrawer.drawTransformed(host.menu.getIcon(frameIndices[i], effects[frameIndices[i]].getDuration()), effects[frameIndices[i]].getX(),
                        effects[frameIndices[i]].getY(), effects[frameIndices[i]].isFacing() ? 40 : 36, effects[frameIndices[i]].isFacing() ? 2 : 0);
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
            if (player.isActive()) {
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
                host.startTask(12, true);
                break;
            case -24:
                host.startTask(10, true);
                return;
            case -23:
                host.startTask(9, true);
                return;
            case -22:
                host.startTask(8, true);
                return;
            case -21:
                host.startTask(13, true);
                return;
            case -15:
                host.startTask(7, true);
                return;
            case -14:
                host.startTask(6, true);
                return;
            case -13:
                host.startTask(5, true);
                return;
            case -12:
                host.startTask(4, true);
                return;
            case -11:
                host.startTask(3, true);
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
                host.menu.showMessage(34);
                return;
            case 2:
                host.menu.showMessage(35);
                return;
            case 3:
                host.menu.showMessage(30);
                return;
            case 4:
                host.menu.showMessage(37);
                return;
            case 6:
                host.menu.showMessage(36);
                return;
            case 9:
                host.menu.showMessage(38);
                return;
            case 11:
                host.menu.showMessage(16);
                return;
            case 13:
                host.menu.showMessage(31);
                return;
            case 14:
                host.menu.showMessage(32);
                return;
            case 15:
                host.menu.showMessage(33);
                return;
            case 16:
                host.menu.showMessage(43);
                return;
            case 17:
                host.menu.showMessage(45);
                return;
            case 18:
                host.menu.showMessage(47);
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

    public final void confirmUnlock() {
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
        if (player.getPosY() - player.boxHeight > camera.getHeight()) {
            resetStage();
            return;
        }
        switch (player.getState()) {
            case 3:
                if (player.isActive()) {
                    player.setState(1);
                    break;
                }
                if (player.isClimbing()) {
                    player.setVelY(player.getVelY() + 4);
                } else {
                    player.setClimbing(true);
                }
                moveSprite(player);
                break;
            case 4:
                if (player.isActive()) {
                    player.setState(1);
                    break;
                }
                if (player.isCrouching() && player.getVelY() > 4) {
                    player.setVelY(-16);
                    player.setCrouching(false);
                    player.getCollider().setFrame(2);
                    player.spawnCompanionFacing(3, player.getPosX(), player.getPosY(), player.getFacing());
                } else if (player.isClimbing()) {
                    player.setVelY(player.getVelY() + 4);
                } else {
                    player.setClimbing(true);
                }
                moveSprite(player);
                break;
            case 6:
                setMoveDir(player.getFacing());
                break;
            case 7:
                if (player.isActive()) {
                    player.setState(1);
                    break;
                }
                player.setVelY(player.getVelY() + 8);
                moveSprite(player);
                break;
            case 10:
                if (player.isActive()) {
                    player.setState(1);
                    break;
                }
                if (player.isClimbing()) {
                    player.setVelY(player.getVelY() + 1);
                } else {
                    player.setClimbing(true);
                }
                moveSprite(player);
                break;
            case 11:
                if (player.getCollider().isFinished()) {
                    player.setState(3);
                    player.setFacing(player.isFacing(1) ? 2 : 1);
                    player.setVelX(player.isFacing(1) ? -10 : 10);
                    player.setVelY(-16);
                }
                break;
            case 12:
                if (!player.isBlocked()) {
                    player.setState(1);
                }
                break;
            case 17:
                if (player.isActive()) {
                    player.setVelX(0);
                    player.setVelY(0);
                    if (player.getCollider().isFinished()) {
                        player.setState(1);
                    }
                    break;
                }
                if (player.getCollider().isFinished()) {
                    player.setState(3);
                }
                player.setVelY(player.getVelY() + 2);
                moveSprite(player);
                break;
            case 18:
                if (player.isActive()) {
                    player.setVelX(0);
                    player.setVelY(0);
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
                player.setVelY(player.getVelY() + 2);
                moveSprite(player);
                break;
            case 21:
                if (player.getCollider().getElapsed() == 14) {
                    spawnBoss(1);
                    break;
                }
                if (player.getCollider().getElapsed() > 14) {
                    if (boss.isFacing(1) && boss.getPosX() < camera.getScrollX() - 20) {
                        dismissBoss();
                        break;
                    }
                    if (boss.isFacing(2) && boss.getPosX() > camera.getScrollX() + camera.getViewWidth() + 20) {
                        dismissBoss();
                    }
                }
                break;
            case 22:
                if (player.getCollider().getElapsed() == 14) {
                    spawnBoss(4);
                    boss.spawnCompanionFacing(55, camera.getViewLeft() + (camera.getViewWidth() >> 1), camera.getViewTop() + (camera.getViewHeight() >> 1), player.getFacing());
                }
                break;
            case 23:
                if (player.getCollider().getElapsed() == 13) {
                    spawnBoss(2);
                    break;
                }
                if (player.getCollider().getElapsed() == 21) {
                    player.spawnCompanion(1, player.getPosX(), player.getPosY());
                    break;
                }
                if (player.getCollider().isFinished()) {
                    dismissBoss();
                }
                break;
            case 24:
                if (player.getCollider().getElapsed() == 14) {
                    spawnBoss(3);
                    boss.spawnCompanionFacing(56, camera.getViewLeft() + (camera.getViewWidth() >> 1), camera.getViewTop() + (camera.getViewHeight() >> 1), player.getFacing());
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
                    boss.spawnCompanionFacing(52 + player.getState() - 26, camera.getViewLeft() + (camera.getViewWidth() >> 1),
                            camera.getViewTop() + (camera.getViewHeight() >> 1), player.getFacing());
                }
                break;
            case 29:
                if (player.getCollider().getElapsed() <= 6) {
                    if (boss.isState(21)) {
                        if (boss.getCollider().isFinished()) {
                            dismissBoss();
                        }
                        break;
                    }
                    if (boss.isCompanionDone()) {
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
                if (player.isActive()) {
                    if (player.getCollider().isFinished()) {
                        player.setState(1);
                        tryUnlock(2);
                        break;
                    }
                    player.setVelY(0);
                    break;
                }
                if (player.getCollider().isFinished()) {
                    player.setState(3);
                    player.getCollider().setFrame(1);
                    player.setClimbing(true);
                    tryUnlock(2);
                }
                player.setVelY(player.getVelY() + 4);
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
                    player.spawnCompanion(4, player.getPosX() - (camera.getScrollX() - camera.getViewLeft()), player.getPosY() - (camera.getScrollY() - camera.getViewTop()) - 20);
                    player.setCompanionScale(player.getPosY() - camera.getScrollY() - 20 - 40, player.getPosX() - camera.getScrollX() - 70);
                }
                break;
            case 44:
                if (player.getCollider().getElapsed() == 1) {
                    player.spawnCompanion(4, player.getPosX() - (camera.getScrollX() - camera.getViewLeft()), player.getPosY() - (camera.getScrollY() - camera.getViewTop()) - 20);
                    player.setCompanionScale(player.getPosY() - camera.getScrollY() - 20 - 40, player.getPosX() - camera.getScrollX() - 70);
                    break;
                }
                if (player.getCollider().isFinished()) {
                    tryUnlock(9);
                }
                break;
            case 45:
                if (player.getCollider().isFinished()) {
                    host.menu.showMessage(28);
                }
                break;
            default:
                break;
        }
        if (player.isJumping()) {
            player.setExtraVelX(sprites[player.getJumpTime()].getVelX());
            player.setExtraVelY(sprites[player.getJumpTime()].getVelY());
        }
        player.update();
        player.updateBody();
        if (player.getChildren() == null) {
            return;
        }
        for (int i = 0; i < player.getChildren().length; i++) {
            if (player.getChildren()[i] != null) {
                if (!player.getChildren()[i].isVisible()) {
                    if (player.getChildren()[i].isCompanionDone()) {
                        player.setGroupState(i);
                        i--;
                    }
                } else if (!inRange(player.getChildren()[i], camera.getViewLeft() - 20, camera.getViewTop(), camera.getViewWidth() + 40, camera.getViewHeight())) {
                    player.setGroupState(i);
                    i--;
                } else {
                    switch (tileCodeAt(player.getChildren()[i], player.getChildren()[i].getVelX(), player.getChildren()[i].getVelY())) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 99:
                            player.getChildren()[i].setVisible(false);
                            player.getChildren()[i].spawnCompanion(2, player.getChildren()[i].getPosX(), player.getChildren()[i].getPosY());
                            player.getChildren()[i].setVelX(0);
                            player.getChildren()[i].setVelY(0);
                            break;
                        default: {
                            if (!player.getChildren()[i].isKind(3)) {
                                player.getChildren()[i].update();
                                break;
                            }
                            // homing bullet: find the nearest visible target ahead of it
                            Sprite2 bullet = player.getChildren()[i];
                            Sprite2 target;
                            if (sprites == null) {
                                target = null;
                            } else {
                                int nearest = -1;
                                int bestDistance = 160000;
                                for (int k = 0; k < sprites.length; k++) {
                                    if (sprites[k] != null && sprites[k].isVisible() && isOnScreen(sprites[k]) && (bullet.isFacing(1)
                                            ? sprites[k].getPosX() <= bullet.getPosX() : !bullet.isFacing(2) || sprites[k].getPosX() >= bullet.getPosX())
                                            && (sprites[k] instanceof Pickup
                                            ? (((Pickup) sprites[k]).isKind(6) || ((Pickup) sprites[k]).isKind(7))
                                            && sprites[k].getCollider().getElapsed() <= 1
                                            : sprites[k] instanceof Player2 ? !((Player2) sprites[k]).hasState(4)
                                            : !(sprites[k] instanceof Character) || !((Character) sprites[k]).hasState(4))) {
                                        int dx = Math.abs(bullet.getPosX() - sprites[k].getPosX());
                                        int dy = Math.abs(bullet.getPosY() - sprites[k].getPosY());
                                        if (dx * dx + dy * dy < bestDistance) {
                                            bestDistance = dx * dx + dy * dy;
                                            nearest = k;
                                        }
                                    }
                                }
                                target = nearest < 0 ? null : sprites[nearest];
                            }
                            if (target == null) {
                                player.getChildren()[i].update();
                                break;
                            }
                            final int tx = target.getPosX();
                            final int ty = target.getPosY() - target.boxTop + (target.boxHeight >> 1);
                            final int dx = Math.abs(player.getChildren()[i].getPosX() - tx);
                            final int dy = Math.abs(player.getChildren()[i].getPosY() - ty);
                            final int dist = (int) (GameCanvas.isqrt((long) (dx * dx + dy * dy)) >> 20);
                            final int adjustedDy = dy - dist / 10;
                            final int stepX = Math.abs(10 * GameCanvas.sin(GameCanvas.atan2Degrees(adjustedDy, dx)) / 1000);
                            final int stepY = Math.abs(10 * GameCanvas.cos(GameCanvas.atan2Degrees(adjustedDy, dx)) / 1000) + 1;
                            player.getChildren()[i].setVelX(player.getChildren()[i].isFacing(1) ? -stepX : stepX);
                            player.getChildren()[i].setVelY(player.getChildren()[i].getPosY() - ty > 0 ? -stepY : stepY);
                            player.getChildren()[i].update();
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
                    player.takeDamage(6);
                    player.spawnCompanion(4, player.getPosX() - (camera.getScrollX() - camera.getViewLeft()), player.getPosY() - (camera.getScrollY() - camera.getViewTop()) - 20);
                    player.setCompanionScale(player.getPosY() - camera.getScrollY() - 20 - 40, player.getPosX() - camera.getScrollX() - 70);
                }
                break;
            case 21:
                if (boss.getCollider().getElapsed() == 16) {
                    startShake(2, 2);
                    setEnemyOffset(player.getRotation() << 1, true);
                }
                break;
            default:
                if (boss.isOnTarget()) {
                    if (boss.isState(22)) {
                        int damage = 0;
                        if (player.isUsingSkill(26)) {
                            damage = player.getRotation() << 1;
                        } else if (player.isUsingSkill(27)) {
                            damage = player.getRotation() << 2;
                        } else if (player.isUsingSkill(28)) {
                            damage = -1;
                        }
                        setEnemyOffset(damage, true);
                        break;
                    }
                    if (boss.isState(4)) {
                        setEnemyOffset(player.getRotation() << 1, true);
                        break;
                    }
                    setEnemyOffset(player.getRotation() << 1, false);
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
            if (effects[i] != null && effects[i].isEnabled() && effects[i].getTimer() > 0) {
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
            if (sprites[i] != null && sprites[i].isVisible() && player.overlapsBody(sprites[i]) && sprites[i] instanceof Pickup) {
                Pickup pickup;
                if (!(pickup = (Pickup) sprites[i]).isKind(15) && !pickup.isKind(16)) {
                    if (!pickup.isKind(6) && !pickup.isKind(7)) {
                        if (pickup.isKind(14)) {
                            if (pickup.getCollider().getElapsed() > 3) {
                                return;
                            }
                            if (pickup.getCollider().getElapsed() < 2) {
                                if (!player.hasState(3) && !player.hasState(4)) {
                                    return;
                                }
                                if (player.getVelY() < 0) {
                                    return;
                                }
                                pickup.getCollider().setFrame(2);
                                player.setState(42);
                                player.setPosition(pickup.getPosX(), pickup.getPosY());
                            }
                        }
                    } else {
                        hitSprite(i);
                        player.updateBody();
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
            if (sprites[i] != null && sprites[i].isVisible() && isOnScreen(sprites[i])) {
                if (sprites[i] instanceof Player2) {
                    if (sprites[i].isFacing(1) && boss != null && !boss.isState(21)) {
                        ((Player2) sprites[i]).bounce();
                    }
                    if (damage < 0) {
                        ((Player2) sprites[i]).applyDamage(-sprites[i].getMaxHealth());
                    } else {
                        ((Player2) sprites[i]).applyDamage(-damage);
                    }
                    ((Player2) sprites[i]).spawnCompanion(2, sprites[i].getPosX(), sprites[i].getPosY() - 10);
                    markHit(i);
                } else if (sprites[i] instanceof Character) {
                    if (damage < 0) {
                        ((Character) sprites[i]).damage(-player.getRotation() * 5);
                    } else {
                        ((Character) sprites[i]).damage(-damage);
                    }
                    ((Character) sprites[i]).spawnCompanion(2, sprites[i].getPosX(), sprites[i].getPosY() - 10);
                    markHit(i);
                } else {
                    Pickup pickup;
                    if (sprites[i] instanceof Pickup && stun && (pickup = (Pickup) sprites[i]).isVisible() && (pickup.isKind(6) || pickup.isKind(7))
                            && pickup.getCollider().getElapsed() < 2) {
                        pickup.getCollider().setFrame(2);
                    }
                }
            }
        }
    }

    private void bounceSprite(final Sprite2 source, final Sprite2 target) {
        spawnObject(source, target, false);
    }

    // turns the target away from the source
    private static void spawnObject(final Sprite2 source, final Sprite2 target, final boolean force) {
        if (target.getPosX() < source.getPosX()) {
            if (target instanceof Player2) {
                if (target.isFacing(1)) {
                    ((Player2) target).bounce();
                    return;
                }
                return;
            }
            if (!(target instanceof Player3)) {
                target.setFacing(2);
                return;
            }
            if (((Player3) target).isObstructed(force)) {
                return;
            }
        } else {
            if (target.getPosX() > source.getPosX()) {
                if (target instanceof Player2) {
                    if (target.isFacing(2)) {
                        ((Player2) target).bounce();
                        return;
                    }
                    return;
                }
                if (target instanceof Player3) {
                    if (!((Player3) target).isObstructed(force)) {
                        target.setFacing(1);
                        return;
                    }
                    return;
                }
                target.setFacing(1);
                return;
            }
            if (source.isFacing(2)) {
                if (target instanceof Player2) {
                    if (target.isFacing(2)) {
                        ((Player2) target).bounce();
                        return;
                    }
                    return;
                }
                if (target instanceof Player3) {
                    if (!((Player3) target).isObstructed(force)) {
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
            if (target instanceof Player2) {
                if (target.isFacing(1)) {
                    ((Player2) target).bounce();
                    return;
                }
                return;
            }
            if (target instanceof Player3 && ((Player3) target).isObstructed(force)) {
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
                if (sprites[i] != null && sprites[i].isVisible()) {
                    if (sprites[i].getCollider() != null) {
                        sprites[i].getCollider().setPaused(paused);
                    }
                    if (sprites[i].getChildren() != null) {
                        for (int j = 0; j < sprites[i].getChildren().length; j++) {
                            if (sprites[i].getChildren()[j] != null && sprites[i].getChildren()[j].isVisible()) {
                                sprites[i].getChildren()[j].getCollider().setPaused(paused);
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
        if (player.getChildren() != null) {
            for (int i = 0; i < player.getChildren().length; i++) {
                if (player.getChildren()[i] != null && player.getChildren()[i].isVisible()) {
                    player.getChildren()[i].getCollider().setPaused(paused);
                }
            }
        }
    }

    private void spawnBoss(final int type) {
        if (boss != null) {
            return;
        }
        boss = new Enemy();
        boss.setState(type);
        switch (type) {
            case 1:
                boss.setFacing(player.getFacing());
                boss.setPosY(player.getPosY());
                if (boss.isFacing(2)) {
                    boss.setPosX(camera.getScrollX());
                } else {
                    boss.setPosX(camera.getScrollX() + camera.getViewWidth());
                }
                if (sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            if (sprites[i] instanceof Player2) {
                                ((Player2) sprites[i]).setGrounded(false);
                            } else if (sprites[i] instanceof Character) {
                                ((Character) sprites[i]).setInvincible(false);
                            }
                        }
                    }
                }
                return;
            case 2:
                if (player.isFacing(2)) {
                    boss.setFacing(1);
                    boss.setPosition(player.getPosX() + 30, player.getPosY());
                    return;
                }
                if (player.isFacing(1)) {
                    boss.setFacing(2);
                    boss.setPosition(player.getPosX() - 30, player.getPosY());
                    return;
                }
                break;
            case 21:
                boss.setFacing(player.getFacing());
                boss.setPosX(camera.getScrollX() + (camera.getViewWidth() >> 1));
                boss.setPosY(camera.getScrollY() + (camera.getViewHeight() >> 1) - 320);
                break;
            default:
                break;
        }
    }

    private void dismissBoss() {
        if (boss == null) {
            return;
        }
        if (!player.isCompanionDone()) {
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
                host.menu.infoBox.showTextWithMarker(StoryData.getDeviceSize()[2] - 20, 60, "\n", "|", false, true);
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
                        int oldX = player.getPosX();
                        player.setPosX(player.getPosX() + (direction == 2 ? 10 : -10));
                        player.updateBody();
                        // still standing on a block object?
                        boolean onBlock = false;
                        if (sprites != null) {
                            for (int i = 0; i < sprites.length; i++) {
                                if (sprites[i] != null && sprites[i].isVisible() && player.overlapsBody(sprites[i])
                                        && sprites[i] instanceof Pickup
                                        && player.getPosY() <= sprites[i].getPosY() - sprites[i].boxTop + 1) {
                                    onBlock = true;
                                    break;
                                }
                            }
                        }
                        if (onBlock) {
                            player.setPosX(oldX);
                            player.updateBody();
                            break;
                        }
                        player.setState(3);
                        player.setVelY(0);
                        speedX = 7;
                        break;
                    }
                    case 1:
                    case 2:
                        speedX = 10;
                        if (tileCodeAt(player, direction == 2 ? 10 : -10, 0) == -1) {
                            player.setState(3);
                            player.setVelY(0);
                            player.setPosX(player.getPosX() + (direction == 2 ? 3 : -3));
                            player.setPosY(player.getPosY() + 1);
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
                Sprite2 climber = player;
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
                int row = climber.getPosY() / camera.getPaletteSize();
                switch (climbDir) {
                    case 1:
                        climber.setVelY(-5);
                        return;
                    case 2:
                        climber.setVelY(5);
                        return;
                    case 3:
                        if (climber.getPosY() - 5 <= (row + 1) * camera.getPaletteSize() - camera.getFrame()) {
                            climber.setVelY((row + 1) * camera.getPaletteSize() - camera.getFrame() - climber.getPosY());
                            climber.setBlocked(false);
                            return;
                        }
                        climber.setVelY(-5);
                        return;
                    case 4:
                        if (climber.getPosY() + 5 >= (row + 1) * camera.getPaletteSize() - camera.getFrame()) {
                            climber.setVelY((row + 1) * camera.getPaletteSize() - camera.getFrame() - climber.getPosY());
                            climber.setBlocked(false);
                            return;
                        }
                        climber.setVelY(5);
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
                        if (Math.abs(player.getVelX()) < 10) {
                            speedX = Math.abs(player.getVelX()) + 1;
                        } else {
                            speedX = 10;
                            player.setState(2);
                        }
                        if (tileCodeAt(player, direction == 2 ? speedX : -speedX, 0) == -1) {
                            player.setState(3);
                            player.setVelY(0);
                        }
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        int step;
                        if (Math.abs(player.getVelX()) == Math.abs(player.getVelY())) {
                            if (Math.abs(player.getVelX()) < 7) {
                                step = Math.abs(player.getVelX()) + 1;
                            } else {
                                step = 7;
                                player.setState(2);
                            }
                        } else if (Math.max(Math.abs(player.getVelX()), Math.abs(player.getVelY())) < 7) {
                            step = Math.max(Math.abs(player.getVelX()), Math.abs(player.getVelY())) + 1;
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
                            if (Math.abs(player.getVelX()) > 0) {
                                speedX = Math.abs(player.getVelX()) - 1;
                            } else {
                                player.setState(1);
                            }
                        } else if (player.isFacing(direction)) {
                            player.setState(99);
                        } else if (Math.abs(player.getVelX()) > 0 && (speedX = Math.abs(player.getVelX()) - 2) <= 0) {
                            player.setFacing(direction);
                            player.setState(99);
                        }
                        if (tileCodeAt(player, direction == 2 ? speedX : -speedX, 0) == -1) {
                            player.setState(3);
                            player.setVelY(0);
                        }
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        if (direction == 0) {
                            if (Math.abs(player.getVelX()) == Math.abs(player.getVelY())) {
                                if (Math.abs(player.getVelX()) > 0) {
                                    speedX = Math.abs(player.getVelX()) - 1;
                                } else {
                                    player.setState(1);
                                }
                            } else if (Math.max(Math.abs(player.getVelX()), Math.abs(player.getVelY())) > 0) {
                                speedX = Math.max(Math.abs(player.getVelX()), Math.abs(player.getVelY())) - 1;
                            } else {
                                player.setState(1);
                            }
                        } else if (player.isFacing(direction)) {
                            player.setState(99);
                        } else if (Math.abs(player.getVelX()) == Math.abs(player.getVelY())) {
                            if (Math.abs(player.getVelX()) > 0 && (speedX = Math.abs(player.getVelX()) - 2) <= 0) {
                                player.setFacing(direction);
                                player.setState(99);
                            }
                        } else if (Math.max(Math.abs(player.getVelX()), Math.abs(player.getVelY())) > 0
                                && (speedX = Math.max(Math.abs(player.getVelX()), Math.abs(player.getVelY())) - 2) <= 0) {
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
                        speedX = Math.abs(player.getVelX());
                        player.setState(100);
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        int step;
                        if (Math.abs(player.getVelX()) == Math.abs(player.getVelY())) {
                            if (Math.abs(player.getVelX()) < 7) {
                                step = Math.abs(player.getVelX()) + 1;
                            } else {
                                step = 7;
                                player.setState(2);
                            }
                        } else if (Math.max(Math.abs(player.getVelX()), Math.abs(player.getVelY())) < 7) {
                            step = Math.max(Math.abs(player.getVelX()), Math.abs(player.getVelY())) + 1;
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
                player.setVelX(-speedX);
                return;
            case 2:
                player.setVelX(speedX);
                return;
            case 3:
                player.setVelY(-speedY);
                return;
            case 4:
                player.setVelY(speedY);
                break;
            default:
                break;
        }
    }

    // moves a sprite along the diagonal of the slope tile it stands on
    private void slideOnSlope(final Sprite2 sprite, final int step) {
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
        int col = sprite.getPosX() / camera.getAnimCount();
        int row = sprite.getPosY() / camera.getPaletteSize();
        int cellX = col * camera.getAnimCount();
        int cellY = row * camera.getPaletteSize();
        switch (slope) {
            case 1: {
                int cornerY = cellY + camera.getPaletteSize();
                if (Math.abs(sprite.getPosX() - cellX) == Math.abs(sprite.getPosY() - cornerY)) {
                    sprite.setVelX(step);
                    sprite.setVelY(-step);
                } else if (Math.abs(sprite.getPosX() - cellX) > Math.abs(sprite.getPosY() - cornerY)) {
                    sprite.setVelX(step - (Math.abs(sprite.getPosX() - cellX) - Math.abs(sprite.getPosY() - cornerY)));
                    sprite.setVelY(-step);
                } else {
                    sprite.setVelX(step);
                    if (Math.abs(sprite.getPosX() - cellX) + step < Math.abs(sprite.getPosY() - cornerY)) {
                        sprite.setVelY(0);
                    } else {
                        sprite.setVelY(Math.abs(sprite.getPosY() - cornerY) - Math.abs(sprite.getPosX() - cellX) - step);
                    }
                }
                if ((sprite.getPosX() + sprite.getVelX()) % camera.getAnimCount() == 0 && (sprite.getPosY() + sprite.getVelY()) % camera.getPaletteSize() == 0) {
                    sprite.setVelX(sprite.getVelX() + 1);
                    sprite.setVelY(sprite.getVelY() - 1);
                    return;
                }
                break;
            }
            case 2: {
                int cornerX = cellX + camera.getAnimCount();
                if (Math.abs(sprite.getPosX() - cornerX) == Math.abs(sprite.getPosY() - cellY)) {
                    sprite.setVelX(-step);
                    sprite.setVelY(step);
                } else if (Math.abs(sprite.getPosX() - cornerX) > Math.abs(sprite.getPosY() - cellY)) {
                    sprite.setVelX(Math.abs(sprite.getPosX() - cornerX) - Math.abs(sprite.getPosY() - cellY) - step);
                    sprite.setVelY(step);
                } else {
                    sprite.setVelX(-step);
                    if (Math.abs(sprite.getPosX() - cornerX) + step < Math.abs(sprite.getPosY() - cellY)) {
                        sprite.setVelY(0);
                    } else {
                        sprite.setVelY(step - (Math.abs(sprite.getPosY() - cellY) - Math.abs(sprite.getPosX() - cornerX)));
                    }
                }
                if ((sprite.getPosX() + sprite.getVelX()) % camera.getAnimCount() == 0 && (sprite.getPosY() + sprite.getVelY()) % camera.getPaletteSize() == 0) {
                    sprite.setVelX(sprite.getVelX() - 1);
                    sprite.setVelY(sprite.getVelY() + 1);
                    return;
                }
                break;
            }
            case 3:
                if (Math.abs(sprite.getPosX() - cellX) == Math.abs(sprite.getPosY() - cellY)) {
                    sprite.setVelX(step);
                    sprite.setVelY(step);
                    return;
                }
                if (Math.abs(sprite.getPosX() - cellX) > Math.abs(sprite.getPosY() - cellY)) {
                    sprite.setVelX(step - (Math.abs(sprite.getPosX() - cellX) - Math.abs(sprite.getPosY() - cellY)));
                    sprite.setVelY(step);
                    return;
                }
                sprite.setVelX(step);
                if (Math.abs(sprite.getPosX() - cellX) + step < Math.abs(sprite.getPosY() - cellY)) {
                    sprite.setVelY(0);
                    return;
                }
                sprite.setVelY(step - (Math.abs(sprite.getPosY() - cellY) - Math.abs(sprite.getPosX() - cellX)));
                return;
            case 4: {
                int cornerX = cellX + camera.getAnimCount();
                int cornerY = cellY + camera.getPaletteSize();
                if (Math.abs(sprite.getPosX() - cornerX) == Math.abs(sprite.getPosY() - cornerY)) {
                    sprite.setVelX(-step);
                    sprite.setVelY(-step);
                    return;
                }
                if (Math.abs(sprite.getPosX() - cornerX) > Math.abs(sprite.getPosY() - cornerY)) {
                    sprite.setVelX(Math.abs(sprite.getPosX() - cornerX) - Math.abs(sprite.getPosY() - cornerY) - step);
                    sprite.setVelY(-step);
                    return;
                }
                sprite.setVelX(-step);
                if (Math.abs(sprite.getPosX() - cornerX) + step < Math.abs(sprite.getPosY() - cornerY)) {
                    sprite.setVelY(0);
                    return;
                }
                sprite.setVelY(Math.abs(sprite.getPosY() - cornerY) - Math.abs(sprite.getPosX() - cornerX) - step);
                return;
            }
            case 5: {
                int cornerY = cellY + camera.getPaletteSize();
                sprite.setVelX(sprite.isFacing(1) ? -step : step);
                if (Math.abs(sprite.getPosY() - cornerY) + step < camera.getFrame()) {
                    sprite.setVelY(-step);
                    return;
                }
                sprite.setVelY(Math.abs(sprite.getPosY() - cornerY) - camera.getFrame());
                return;
            }
            case 6:
                sprite.setVelX(sprite.isFacing(1) ? -step : step);
                if (Math.abs(sprite.getPosY() - cellY) + step < camera.getPaletteSize() - camera.getFrame()) {
                    sprite.setVelY(step);
                    return;
                }
                sprite.setVelY(camera.getPaletteSize() - camera.getFrame() - Math.abs(sprite.getPosY() - cellY));
                break;
            default:
                break;
        }
    }

    // vertical collision against the tile map
    private void moveSprite(final Sprite2 sprite) {
        if (sprite.getVelY() < 0) {
            int left;
            int right;
            if (sprite.isFacing(2)) {
                left = (sprite.getPosX() - sprite.boxLeft) / camera.getAnimCount();
                right = (sprite.getPosX() + sprite.boxLeft) / camera.getAnimCount();
            } else if (sprite.isFacing(1)) {
                left = (sprite.getPosX() - sprite.boxLeft) / camera.getAnimCount();
                right = (sprite.getPosX() + sprite.boxLeft) / camera.getAnimCount();
            } else {
                left = right = sprite.getPosX() / camera.getAnimCount();
            }
            int topRow = (sprite.getPosY() - sprite.boxTop) / camera.getPaletteSize();
            int nextRow = (sprite.getPosY() - sprite.boxTop + sprite.getVelY()) / camera.getPaletteSize();
            for (int row = topRow; row >= nextRow; row--) {
                for (int col = left; col <= right; col++) {
                    if (tileAt(row, col) == 99) {
                        sprite.setPosY((row + 1) * camera.getPaletteSize() + sprite.boxTop + 1);
                        sprite.setVelY(0);
                        break;
                    }
                }
            }
        } else {
            int col = sprite.getPosX() / camera.getAnimCount();
            int firstRow = sprite.getPosY() / camera.getPaletteSize();
            int lastRow = (sprite.getPosY() + sprite.getVelY()) / camera.getPaletteSize();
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
                                int offset = sprite.getPosX() - sprite.getPosX() / camera.getAnimCount() * camera.getAnimCount();
                                if (sprite.getPosY() + sprite.getVelY() >= (row + 1) * camera.getPaletteSize() - offset) {
                                    sprite.setVelY((row + 1) * camera.getPaletteSize() - offset - sprite.getPosY());
                                    if (sprite.getPosX() % camera.getAnimCount() == 0) {
                                        sprite.setVelY(sprite.getVelY() - 1);
                                    }
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 6:
                            case 7: {
                                int offset = sprite.getPosX() - sprite.getPosX() / camera.getAnimCount() * camera.getAnimCount();
                                if (sprite.getPosY() + sprite.getVelY() >= row * camera.getPaletteSize() + offset) {
                                    sprite.setVelY(row * camera.getPaletteSize() + offset - sprite.getPosY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 8: {
                                int cellX = sprite.getPosX() / camera.getAnimCount() * camera.getAnimCount();
                                int ground = camera.getFrame();
                                if (sprite.getPosX() - cellX > ground) {
                                    int offset = sprite.getPosX() - cellX;
                                    if (sprite.getPosY() + sprite.getVelY() >= (row + 1) * camera.getPaletteSize() - offset) {
                                        sprite.setVelY((row + 1) * camera.getPaletteSize() - offset - sprite.getPosY());
                                        if (sprite.getPosX() % camera.getAnimCount() == 0) {
                                            sprite.setVelY(sprite.getVelY() - 1);
                                        }
                                        landOn(sprite);
                                    }
                                    break;
                                }
                                if (sprite.getPosY() + sprite.getVelY() >= (row + 1) * camera.getPaletteSize() - camera.getFrame()
                                        && sprite.getPosY() < (row + 1) * camera.getPaletteSize() - camera.getFrame()) {
                                    sprite.setVelY((row + 1) * camera.getPaletteSize() - camera.getFrame() - sprite.getPosY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 9: {
                                int cellX = sprite.getPosX() / camera.getAnimCount() * camera.getAnimCount();
                                int flat = camera.getAnimCount() - camera.getFrame();
                                if (sprite.getPosX() - cellX < camera.getAnimCount() - flat) {
                                    int offset = sprite.getPosX() - cellX;
                                    if (sprite.getPosY() + sprite.getVelY() >= (row + 1) * camera.getPaletteSize() - offset) {
                                        sprite.setVelY((row + 1) * camera.getPaletteSize() - offset - sprite.getPosY());
                                        if (sprite.getPosX() % camera.getAnimCount() == 0) {
                                            sprite.setVelY(sprite.getVelY() - 1);
                                        }
                                        landOn(sprite);
                                    }
                                    break;
                                }
                                if (sprite.getPosY() + sprite.getVelY() >= (row + 1) * camera.getPaletteSize() - camera.getFrame()
                                        && sprite.getPosY() < (row + 1) * camera.getPaletteSize() - camera.getFrame()) {
                                    sprite.setVelY((row + 1) * camera.getPaletteSize() - camera.getFrame() - sprite.getPosY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 10: {
                                int cellX = sprite.getPosX() / camera.getAnimCount() * camera.getAnimCount();
                                int flat = camera.getAnimCount() - camera.getFrame();
                                if (sprite.getPosX() - cellX > flat) {
                                    int offset = sprite.getPosX() - cellX;
                                    if (sprite.getPosY() + sprite.getVelY() >= row * camera.getPaletteSize() + offset) {
                                        sprite.setVelY(row * camera.getPaletteSize() + offset - sprite.getPosY());
                                        landOn(sprite);
                                    }
                                    break;
                                }
                                if (sprite.getPosY() + sprite.getVelY() >= (row + 1) * camera.getPaletteSize() - camera.getFrame()
                                        && sprite.getPosY() < (row + 1) * camera.getPaletteSize() - camera.getFrame()) {
                                    sprite.setVelY((row + 1) * camera.getPaletteSize() - camera.getFrame() - sprite.getPosY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            case 11: {
                                int cellX = sprite.getPosX() / camera.getAnimCount() * camera.getAnimCount();
                                int ground = camera.getFrame();
                                if (sprite.getPosX() - cellX < camera.getAnimCount() - ground) {
                                    int offset = sprite.getPosX() - cellX;
                                    if (sprite.getPosY() + sprite.getVelY() >= row * camera.getPaletteSize() + offset) {
                                        sprite.setVelY(row * camera.getPaletteSize() + offset - sprite.getPosY());
                                        landOn(sprite);
                                    }
                                    break;
                                }
                                if (sprite.getPosY() + sprite.getVelY() >= (row + 1) * camera.getPaletteSize() - camera.getFrame()
                                        && sprite.getPosY() < (row + 1) * camera.getPaletteSize() - camera.getFrame()) {
                                    sprite.setVelY((row + 1) * camera.getPaletteSize() - camera.getFrame() - sprite.getPosY());
                                    landOn(sprite);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (sprite.getPosY() + sprite.getVelY() >= (row + 1) * camera.getPaletteSize() - camera.getFrame()
                            && sprite.getPosY() <= (row + 1) * camera.getPaletteSize() - camera.getFrame()) {
                        sprite.setVelY((row + 1) * camera.getPaletteSize() - camera.getFrame() - sprite.getPosY());
                        landOn(sprite);
                    }
                }
            }
        }
        if (sprite.isActive()) {
            return;
        }
        int nextX = sprite.getPosX() + sprite.getVelX();
        int nextY = sprite.getPosY() + sprite.getVelY();
        int col = nextX / camera.getAnimCount();
        int row = nextY / camera.getPaletteSize();
        int cellX = col * camera.getAnimCount();
        int cellY = row * camera.getPaletteSize();
        switch (tileAt(row, col)) {
            case 4:
            case 5:
            case 8: {
                int cornerY = cellY + camera.getPaletteSize();
                if (Math.abs(nextX - cellX) > Math.abs(nextY - cornerY)) {
                    sprite.setPosX(nextX - (Math.abs(nextX - cellX) - Math.abs(nextY - cornerY)));
                    landOn(sprite);
                    return;
                }
                break;
            }
            case 6:
            case 7:
            case 11: {
                int cornerX = cellX + camera.getAnimCount();
                int cornerY = cellY + camera.getPaletteSize();
                if (Math.abs(nextX - cornerX) > Math.abs(nextY - cornerY)) {
                    sprite.setPosX(nextX + (Math.abs(nextX - cornerX) - Math.abs(nextY - cornerY)));
                    landOn(sprite);
                    return;
                }
                break;
            }
            case 9: {
                int cornerY = cellY + camera.getPaletteSize();
                if (Math.abs(nextY - cornerY) < camera.getFrame() && Math.abs(nextX - cellX) > Math.abs(nextY - cornerY)) {
                    sprite.setPosX(nextX - (Math.abs(nextX - cellX) - Math.abs(nextY - cornerY)));
                    landOn(sprite);
                    return;
                }
                break;
            }
            case 10: {
                int cornerX = cellX + camera.getAnimCount();
                int cornerY = cellY + camera.getPaletteSize();
                if (Math.abs(nextY - cornerY) < camera.getFrame() && Math.abs(nextX - cornerX) > Math.abs(nextY - cornerY)) {
                    sprite.setPosX(nextX + (Math.abs(nextX - cornerX) - Math.abs(nextY - cornerY)));
                    landOn(sprite);
                    return;
                }
                break;
            }
            case 12:
                sprite.setPosX(col * camera.getAnimCount() + 1);
                sprite.setPosY(row * camera.getPaletteSize() - 1);
                sprite.setVelY(0);
                landOn(sprite);
                return;
            case 13:
                sprite.setPosX((col + 1) * camera.getAnimCount());
                sprite.setPosY(row * camera.getPaletteSize());
                sprite.setVelY(0);
                landOn(sprite);
                break;
            default:
                break;
        }
    }

    // keeps the player inside the map and out of walls
    private void collideWalls() {
        if (player.getPosX() - (player.boxWidth >> 1) < 0) {
            player.setPosX(player.boxWidth >> 1);
        }
        if (player.getPosX() + (player.boxWidth >> 1) > camera.getWidth()) {
            player.setPosX(camera.getWidth() - (player.boxWidth >> 1));
        }
        int bottomRow = player.getPosY() / camera.getPaletteSize();
        int topRow = (player.getPosY() - player.boxTop) / camera.getPaletteSize();
        switch (player.getMoveDir()) {
            case 1: {
                int col;
                if (player.isFacing(1)) {
                    col = (player.getPosX() - player.boxLeft) / camera.getAnimCount();
                } else {
                    col = (player.getPosX() + player.boxLeft - player.boxWidth) / camera.getAnimCount();
                }
                for (int row = bottomRow; row >= topRow; row--) {
                    if (tileAt(row, col) == 99) {
                        if (player.isFacing(2)) {
                            player.setPosX((col + 1) * camera.getAnimCount() + player.boxWidth - player.boxLeft + 1);
                            return;
                        }
                        player.setPosX((col + 1) * camera.getAnimCount() + player.boxLeft + 1);
                        return;
                    }
                    if (tileAt(row, col) == 2) {
                        if (player.getPosY() > (row + 1) * camera.getPaletteSize() - camera.getFrame()) {
                            if (player.isFacing(2)) {
                                player.setPosX((col + 1) * camera.getAnimCount() + player.boxWidth - player.boxLeft + 1);
                            } else {
                                player.setPosX((col + 1) * camera.getAnimCount() + player.boxLeft + 1);
                            }
                        }
                    } else if (player.hasState(5) && isSlope(tileAt(row, col))) {
                        if (player.isFacing(2)) {
                            player.setPosX((col + 1) * camera.getAnimCount() + player.boxWidth - player.boxLeft + 1);
                        } else {
                            player.setPosX((col + 1) * camera.getAnimCount() + player.boxLeft + 1);
                        }
                    }
                }
                break;
            }
            case 2: {
                int col;
                if (player.isFacing(1)) {
                    col = (player.getPosX() - player.boxLeft + player.boxWidth) / camera.getAnimCount();
                } else {
                    col = (player.getPosX() + player.boxLeft) / camera.getAnimCount();
                }
                for (int row = bottomRow; row >= topRow; row--) {
                    if (tileAt(row, col) == 99) {
                        if (player.isFacing(2)) {
                            player.setPosX(col * camera.getAnimCount() - player.boxLeft - 1);
                            return;
                        }
                        player.setPosX(col * camera.getAnimCount() - player.boxWidth + player.boxLeft - 1);
                        return;
                    }
                    if (tileAt(row, col) == 2) {
                        if (player.getPosY() > (row + 1) * camera.getPaletteSize() - camera.getFrame()) {
                            if (player.isFacing(2)) {
                                player.setPosX(col * camera.getAnimCount() - player.boxLeft - 1);
                            } else {
                                player.setPosX(col * camera.getAnimCount() - player.boxWidth + player.boxLeft - 1);
                            }
                        }
                    } else if (player.hasState(5) && isSlope(tileAt(row, col))) {
                        if (player.isFacing(2)) {
                            player.setPosX(col * camera.getAnimCount() - player.boxLeft - 1);
                        } else {
                            player.setPosX(col * camera.getAnimCount() - player.boxWidth + player.boxLeft - 1);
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
        if (player.getPosX() - camera.getScrollX() != camera.getViewWidth() >> 1) {
            camera.scroll(player.getPosX() - (camera.getViewWidth() >> 1) - camera.getScrollX(), 0);
        }
        if (player.getPosY() - (player.boxHeight >> 1) - camera.getScrollY() != camera.getViewHeight() >> 1) {
            camera.scroll(0, player.getPosY() - (player.boxHeight >> 1) - (camera.getViewHeight() >> 1) - camera.getScrollY());
        }
    }

    private static void landOn(final Sprite2 sprite) {
        sprite.setVelX(0);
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

    private boolean isOnScreen(final Sprite2 sprite) {
        return inRange(sprite, camera.getViewLeft(), camera.getViewTop(), camera.getViewWidth(), camera.getViewHeight());
    }

    private boolean inRange(final Sprite2 sprite, final int x, final int y, final int width, final int height) {
        int left = (sprite.isFacing(1) ? sprite.getPosX() - sprite.boxLeft : sprite.getPosX() + sprite.boxLeft - sprite.boxWidth) - camera.getScrollX() + camera.getViewLeft();
        int top = sprite.getPosY() - sprite.boxTop - camera.getScrollY() + camera.getViewTop();
        if (left < x + width && x < left + sprite.boxWidth && top < y + height && y < top + sprite.boxHeight) {
            return true;
        }
        return false;
    }

    // resolves the player against a solid block object
    private void hitSprite(final int index) {
        int offset = 0;
        switch (player.getMoveDir()) {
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
        if (player.isActive()) {
            if (player.getPosY() <= block.getPosY() - block.boxTop + 1) {
                return;
            }
            if (!block.isKind(15) && !block.isKind(16)) {
                switch (player.getMoveDir()) {
                    case 1:
                        player.setPosX(block.getPosX() - block.boxLeft + block.boxWidth - offset + 1);
                        break;
                    case 2:
                        player.setPosX(block.getPosX() - block.boxLeft - offset - 1);
                        return;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        if (player.getVelY() < 0) {
            if (!block.isKind(15) && !block.isKind(16)) {
                if (player.getPosY() - player.getVelY() - player.boxTop > block.getPosY() - block.boxTop + block.boxHeight) {
                    player.setPosY(block.getPosY() - block.boxTop + block.boxHeight + player.boxTop + 1);
                    player.setVelY(0);
                    return;
                }
                if (player.getPosY() <= block.getPosY() - block.boxTop + 1) {
                    return;
                }
                switch (player.getMoveDir()) {
                    case 1:
                        player.setPosX(block.getPosX() - block.boxLeft + block.boxWidth - offset + 1);
                        break;
                    case 2:
                        player.setPosX(block.getPosX() - block.boxLeft - offset - 1);
                        return;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        if (player.getPosY() - player.getVelY() < block.getPosY() - block.boxTop) {
            if (!block.isKind(15) && !block.isKind(16)) {
                switch (player.getMoveDir()) {
                    case 1:
                        if (player.getPosX() - player.getVelX() + offset > block.getPosX() - block.boxLeft + block.boxWidth) {
                            player.setPosX(block.getPosX() - block.boxLeft + block.boxWidth - offset + 1);
                            return;
                        }
                        break;
                    case 2:
                        if (player.getPosX() - player.getVelX() + offset < block.getPosX() - block.boxLeft) {
                            player.setPosX(block.getPosX() - block.boxLeft - offset - 1);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            player.setPosY(block.getPosY() - block.boxTop + 1);
            player.setJumpTime(index);
            landOn(player);
            return;
        }
        if (block.isKind(15) || block.isKind(16)) {
            return;
        }
        switch (player.getMoveDir()) {
            case 1:
                player.setPosX(block.getPosX() - block.boxLeft + block.boxWidth - offset + 1);
                break;
            case 2:
                player.setPosX(block.getPosX() - block.boxLeft - offset - 1);
                return;
            default:
                break;
        }
    }

    private int tileCodeAt(final Sprite2 sprite, final int dx, final int dy) {
        int col = (sprite.getPosX() + dx) / camera.getAnimCount();
        int row = (sprite.getPosY() + dy) / camera.getPaletteSize();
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
        return camera.getTileAt(row, col);
    }

    private int tileAt(final int row, final int col) {
        return camera.getTileAt(row, col);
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

    public final boolean hasTransition() {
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
        (time = new int[7])[0] = GameCanvas.readSaveBits(1284, slot);
        time[1] = GameCanvas.readSaveBits(1537, slot);
        time[2] = GameCanvas.readSaveBits(1601, slot);
        time[3] = GameCanvas.readSaveBits(1665, slot);
        time[4] = GameCanvas.readSaveBits(1729, slot);
        time[5] = GameCanvas.readSaveBits(1793, slot);
        time[6] = GameCanvas.readSaveBits(1857, slot);
        return time;
    }

    public static int readSavedLevel(final int slot) {
        return GameCanvas.readSaveBits(897, slot);
    }

    public final void loadSaveSlots() {
        for (int i = 0; i < 3; i++) {
            saveSlots[i] = (byte) GameCanvas.readSaveBits(1, i);
        }
    }

    public static int readLastSlot() {
        return GameCanvas.readSaveBits(1, 3);
    }

    public static void writeLastSlot(final int slot) {
        GameCanvas.writeSaveBits(slot, 1, 3);
    }

    public final boolean isSaveEmpty() {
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
        player = new Player3();
    }

    public final void saveProgress(final int slot) {
        if (slot < 3 && saveSlots[slot] == 0) {
            saveSlots[slot] = 1;
        }
        for (int i = 0; i < 1 && slot <= 2; i++) {
            GameCanvas.writeSaveBits(saveSlots[slot], 1, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(player.getMaxHealth(), 65, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(player.getHealth(), 129, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(player.getGuard(), 193, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(player.getCharge(), 257, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(player.getPowerLevel(), 321, slot);
        }
        for (int i = 0; i < 1; i++) {
            // owned items packed as bits
            int bits = 0;
            // Each item count is stored as one bit at position k. loadProgress restores each one
            // as 0 or 1.
            for (int k = 1; k < player.getItemCounts().length - 1; k++) {
                bits |= player.getItemCounts()[k] << k;
            }
            GameCanvas.writeSaveBits(bits, 388, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(player.getItemCounts()[17], 644, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(levelIndex, 897, slot);
        }
        for (int i = 0; i < 1; i++) {
            int bits = 0;
            for (int k = 0; k < player.getTokenCounts().length; k++) {
                bits |= player.getTokenCounts()[k] << k;
            }
            GameCanvas.writeSaveBits(bits, 961, slot);
        }
        for (int i = 0; i < 1; i++) {
            int bits = 0;
            for (int k = 0; k < unlockedFlags.length; k++) {
                bits |= unlockedFlags[k] << k;
            }
            GameCanvas.writeSaveBits(bits, 1028, slot);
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
            GameCanvas.writeSaveBits(time[0], 1284, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(time[1], 1537, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(time[2], 1601, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(time[3], 1665, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(time[4], 1729, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(time[5], 1793, slot);
        }
        for (int i = 0; i < 1; i++) {
            GameCanvas.writeSaveBits(time[6], 1857, slot);
        }
        GameCanvas.saveRecord();
    }

    public final void loadProgress(final int slot) {
        for (int i = 0; i < 1; i++) {
            player.setMaxHealth(GameCanvas.readSaveBits(65, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setHealth(GameCanvas.readSaveBits(129, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setGuard(GameCanvas.readSaveBits(193, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setCharge(GameCanvas.readSaveBits(257, slot));
        }
        for (int i = 0; i < 1; i++) {
            player.setPowerLevel(GameCanvas.readSaveBits(321, slot));
        }
        for (int i = 0; i < 1; i++) {
            int bits = GameCanvas.readSaveBits(388, slot);
            for (int k = 1; k < player.getItemCounts().length - 1; k++) {
                player.getItemCounts()[k] = bits >> k & 1;
            }
        }
        for (int i = 0; i < 1; i++) {
            player.getItemCounts()[17] = GameCanvas.readSaveBits(644, slot);
        }
        for (int i = 0; i < 1; i++) {
            levelIndex = GameCanvas.readSaveBits(897, slot);
        }
        for (int i = 0; i < 1; i++) {
            int bits = GameCanvas.readSaveBits(961, slot);
            for (int k = 0; k < player.getTokenCounts().length; k++) {
                player.getTokenCounts()[k] = bits >> k & 1;
            }
        }
        for (int i = 0; i < 1; i++) {
            int bits = GameCanvas.readSaveBits(1028, slot);
            for (int k = 0; k < unlockedFlags.length; k++) {
                unlockedFlags[k] = (byte) (bits >> k & 1);
            }
        }
    }

    public final void prepareMap(final int row, final int col) {
        if (camera == null) {
            camera = new Viewport(StoryData.getDeviceSize());
        } else {
            camera.setBounds(StoryData.getDeviceSize());
        }
        camera.loadMap(row, col);
    }

    public final void restartStage() {
        host.pauseTask();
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
        popupWidth = host.menu.getPortrait(popupIndex).getWidth();
        popupHeight = host.menu.getPortrait(popupIndex).getHeight();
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
        frameIndices[visibleCount] = actor.getDy();
        visibleCount++;
        effects[actor.getDy()] = actor;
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
            if (effects[frameIndices[i]] != null && frameIndices[i] == actor.getDy()) {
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
        effects[index].setDyValue(frame - 1);
        activeIndex = index;
        if (!effects[index].isEnabled()) {
            effects[index].setEnabled(true);
        }
    }

    public final void setActorVisible(final int index, final boolean visible) {
        if (effects == null) {
            return;
        }
        if (effects[index] == null) {
            return;
        }
        effects[index].setEnabled(visible);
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
        host.pauseTask();
        host.setFrame(1);
    }

    public final void showTip(final int index) {
        host.menu.infoBox.loadText(StoryData.openStory(index + 0 - 1));
        if (popupVisible) {
            host.menu.infoBox.showTextWithMarker(StoryData.getDeviceSize()[2] - 20, StoryData.getDeviceSize()[3] - 50 - 30 - host.menu.getPortrait(popupIndex).getHeight() - 20,
                    "\n", "|", false, true);
        } else {
            host.menu.infoBox.showTextWithMarker(StoryData.getDeviceSize()[2] - 20, StoryData.getDeviceSize()[3] - 50 - 30, "\n", "|", false, true);
        }
        host.menu.infoBox.setTextColor(0);
        host.pauseTask();
        host.setFrame(2);
    }

    public final void playTransition(final int kind, final int variant) {
        transition = EntityLoader.loadEntity(kind, variant);
        if (transition == null) {
            return;
        }
        host.pauseTask();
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
        host.pauseTask();
    }

    public final void stopPlayer() {
        if (player == null) {
            return;
        }
        if (player.hasState(1)) {
            return;
        }
        if (player.isActive()) {
            player.setState(1);
            return;
        }
        if (!player.hasState(3)) {
            player.setState(3);
            player.getCollider().setFrame(1);
            if (player.getVelY() < 0) {
                player.setVelY(0);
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
        if (left + camera.getViewWidth() > camera.getWidth()) {
            left = camera.getWidth() - camera.getViewWidth();
        }
        if (camera.getViewHeight() > 120) {
            y = y + 320 - camera.getViewHeight();
        }
        if (y < 0) {
            y = 0;
        }
        if (y + camera.getViewHeight() > camera.getHeight()) {
            y = camera.getHeight() - camera.getViewHeight();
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
        host.pauseTask();
        host.setFrame(4);
    }

    public final void playTheme(final int index) {
        GameEngine.playPage(themeName(index));
    }

    public final void playThemeJingle(final int index) {
        GameEngine.playFromStart(themeName(index));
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

    public final Player3 getPlayer() {
        return player;
    }

    public final byte[] getSaveSlots() {
        return saveSlots;
    }

    public final int getSavedLevel() {
        return savedLevel;
    }

    public final boolean isPlaying(final int unused) {
        if (state == 1) {
            return true;
        }
        return false;
    }
}

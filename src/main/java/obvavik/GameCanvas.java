package obvavik;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 遊戲畫面
 * 遊戲核心、遊戲狀態控制、繪圖
 */
public final class GameCanvas extends Canvas implements Runnable {
    int counter;
    int selection;
    int offset;
    int limit;
    // 遊戲階段
    static int gameState2;
    // 本次攻擊已擊中的單位索引
    int[] hitTargets;
    int hitTargetCount;
    static final byte[] blockBuffer;
    static final byte[] knockbackOffsets;
    int introStep;
    static byte[] tempBytes;
    static int saveSlot;
    int messageTimer;
    static int speedLevel;
    String message;
    int cursorX;
    int cursorY;
    int cursorIndex;
    static int stageIndex;
    static int stageScroll;
    static int stageCount;
    static int lastStage;
    static int chapter;
    static int chapterMax;
    // 攻擊判定的畫面 X 範圍
    static int rangeMinX;
    static int rangeMaxX;
    static StringBuffer textBuffer;
    public static final int screenWidth;
    public static final int screenHeight;
    int listCount;
    int[] listX;
    int[] listY;
    int frameCounter;
    // 設定 (音效開關)
    static byte[] configBuffer;
    int menuIndex;
    int lastMenuIndex;
    int menuSize;
    int menuTop;
    int menuScroll;
    int menuState;
    int textIndex;
    String text;
    int textX;
    int textY;
    int textLine;
    int textSpeed;
    int textWidth;
    int textHeight;
    static int[] skillLevels;
    static GameData gameData;
    static Animator animator;
    static Transition transition;
    static ImageLoader imageLoader;
    // 場景MAP資料
    static TileMap camera;
    // 背景
    static TileMap background;
    // 目前關卡
    static int currentLevel;
    static final byte[] rowOffsets;
    static final short[] lineOffsets;
    // 遊戲主機
    private Obvavik midlet;
    static sony20.Screen drawer;
    static sony20.Sound soundPlayer2;
    static sony20.Timer audioEngine;
    static sony20.Platform input;
    Intro intro;
    int introTimer;
    static byte[] mapData;
    static Effect[] effects;
    static int effectCount;
    int spawnX;
    int spawnY;
    int spawnType;
    int spawnCount;
    int spawnTimer;
    int spawnIndex;
    int spawnDelay;
    Unit spawnUnit;
    int quakeX;
    int quakeY;
    int quakeTimer;
    int quakePower;
    static byte[] flagBits;
    static final int[] bitMasks;
    static Unit focusUnit;
    static int selectedSlot;
    static int[] slotX;
    static int[] slotY;
    static int[] slotType;
    static int[] slotState;
    static int maxEffects;
    // 畫面文字
    TextBox battleScreen;
    // 選中角色
    static ActorData gameState;
    static Unit[] units;
    static int unitCount;
    static int[][] teamStats;
    static int teamCount;
    Pickup[] pickups;
    int pickupCount;
    static Sprite[] sprites;
    static int spriteCount;
    byte[] scriptData;
    static int frameTick;
    int scriptPos;
    // 遊戲是否暫停
    public boolean paused;
    public boolean finished;
    public boolean stopped;
    static boolean debug;
    boolean visible;
    boolean attacking;
    boolean tutorial;
    boolean introSeen;
    boolean isSaving;
    // 音效開關
    boolean musicOn;
    public boolean unlocked;
    // 技能不需令旗
    public boolean freeSkills;
    boolean inMenu;
    boolean running;
    int bonus;
    int fadeLevel;
    int fadeStep;
    int fadeColor;
    Image backBuffer;
    int[] starX;
    int[] starY;
    int starCount;
    int[] rainX;
    int[] rainY;
    int rainCount;
    int bannerX;
    int bannerY;
    static Random random;
    int waveIndex;
    int waveTimer;
    int waveDelay;
    int enemyCount;
    int enemyKills;
    ActorData[] armies;
    int armyCount;
    int[] armyScores;
    int selectedArmy;
    int[] rewardIds;
    int[] rewardCounts;
    int rewardCount;
    int pageIndex;
    int pageTop;
    int pageSize;
    int resultTimer;
    int resultState;
    Unit[] companions;
    private static String[] strings;
    private static byte[] data;
    private int stringCount = 0;
    private int frame;
    private long lastTime;
    private static long startTime;
    private static MIDlet app;
    private Image offscreen;
    // 畫面緩慢移動
    private byte loopMode = 2;
    private final byte[] workBuffer = new byte[256];
    private int posX;
    private int posY;
    private int width;
    private int height;
    private int step;
    private int total;
    private int mode;
    private long elapsed;
    private int position;
    private byte[] bytes;
    private int[] pixels;
    private static int loadCount;
    private static int seed0 = 19526;
    private static long seed1 = 466153867;
    private static int seed2 = 803460601;
    private static long seed3 = 466154667;
    private static int seed4 = -779149751;
    private static long seed5 = -994759445;
    private static int seed6 = 325736617;
    private static long seed7 = 803460601;
    private static int seed8 = 23749879;
    private static long seed9 = -994759445;
    private static int seed10 = -1634563036;
    private static long seed11 = 337901053;
    private static int seed12 = 637866720;
    private static long seed13 = -1746556302;
    private static int seed14 = 163930757;
    private static long seed15 = -1492727410;
    private static int seed16 = 788965459;
    private static long seed17 = -270746416;
    private static int seed18 = 163930757;
    private static long seed19 = 19526;

    static {
        strings = new String[20];
        data = new byte[88290];
        loadCount = 0;
        input = new sony20.Platform();
        drawer = new sony20.Screen();
        audioEngine = new sony20.Timer();
        imageLoader = new ImageLoader();
        animator = new Animator();
        camera = new TileMap();
        background = new TileMap();
        gameData = new GameData();
        transition = new Transition();
        random = new Random();
        gameState2 = 0;
        textBuffer = new StringBuffer(32);
        configBuffer = new byte[]{1, 0};
        screenHeight = sony20.Screen.rgb(251, 236, 13);
        screenWidth = sony20.Screen.rgb(230, 11, 22);
        debug = false;
        skillLevels = new int[]{0, 0, 0, 0, 0};
        bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
        flagBits = new byte[32];
        frameTick = 0;
        selectedSlot = 0;
        slotX = new int[8];
        slotType = new int[8];
        slotY = new int[8];
        slotState = new int[8];
        unitCount = 0;
        units = new Unit[64];
        spriteCount = 0;
        sprites = new Sprite[128];
        focusUnit = null;
        gameState = new ActorData();
        maxEffects = 64;
        effectCount = 0;
        effects = new Effect[maxEffects];
        currentLevel = 0;
        rowOffsets = new byte[]{0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77, 84};
        lineOffsets = new short[]{0, 13, 26, 39, 52, 65, 78, 91, 104, 117, 130};
        stageCount = 5;
        stageScroll = 0;
        lastStage = -1;
        stageIndex = 0;
        saveSlot = 0;
        speedLevel = 2;
        chapter = 0;
        chapterMax = 9;
        teamCount = 0;
        teamStats = new int[8][5];
        blockBuffer = new byte[]{0, -5, -15, -15};
        knockbackOffsets = new byte[]{15, -15, 20, -20};
        Object holder = null;
        byte[] buffer = new byte[88290];
        // Any failure while reading the resource is ignored and leaves data as allocated.
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception ex) {}
    }

    public GameCanvas(Obvavik midlet) {
        stopped = false;
        finished = false;
        paused = false;
        freeSkills = false;
        unlocked = false;
        introSeen = false;
        musicOn = true;
        inMenu = false;
        attacking = false;
        tutorial = false;
        battleScreen = new TextBox();
        pickupCount = 0;
        pickups = new Pickup[64];
        introStep = 0;
        intro = null;
        frameCounter = 0;
        backBuffer = null;
        fadeLevel = 0;
        listX = new int[12];
        listY = new int[12];
        listCount = 0;
        spawnUnit = null;
        spawnIndex = 0;
        quakeTimer = 0;
        quakePower = 0;
        spawnCount = 0;
        spawnTimer = 0;
        spawnX = 0;
        spawnDelay = 0;
        resultTimer = 0;
        bonus = 0;
        pageIndex = 0;
        pageTop = 0;
        pageSize = 12;
        companions = new Unit[4];
        scriptData = null;
        resultState = 0;
        scriptPos = 0;
        textIndex = 0;
        text = null;
        textLine = 0;
        textY = 0;
        textSpeed = 8;
        menuIndex = 0;
        lastMenuIndex = -1;
        menuSize = 5;
        menuTop = 0;
        menuState = 0;
        menuScroll = 0;
        enemyCount = 0;
        armyCount = 0;
        visible = true;
        rewardCount = 0;
        enemyKills = 0;
        selectedArmy = 0;
        rewardIds = new int[3];
        rewardCounts = new int[3];
        armyScores = new int[10];
        armies = new ActorData[10];
        running = true;
        messageTimer = 0;
        message = null;
        hitTargets = new int[64];
        hitTargetCount = 0;
        waveIndex = 0;
        waveTimer = 0;
        waveDelay = 30;
        bannerX = 0;
        bannerY = -32;
        isSaving = false;
        this.midlet = midlet;
        try {
            setFullScreenMode(true);
            drawer.init(getWidth(), getHeight(), !isDoubleBuffered());
            // The 176×192 viewport is centered on the screen; a 240×320 screen puts its origin at
            // (32, 64).
            drawer.setViewport((sony20.Screen.width - 176) / 2, (sony20.Screen.height - 192) / 2, 176, 192);
            int[] soundTable = {0, 1, -1, 3, 4, -1, -1, -1, -1, -1, 10, -1, -1, -1, -1, -1, 16, -1, -1, 19};
            soundPlayer2 = sony20.Sound.create(2);
            // The count passed matches the table's 20 entries.
            soundPlayer2.setTable(soundTable, 20);
        } catch (Exception ex) {}
        input.init();
        // 讀取設定
        sony20.Platform.openRecord("cfg", configBuffer, configBuffer.length);
        sony20.Platform.readRecord(configBuffer, configBuffer.length);
        sony20.Platform.closeRecord();
        if (configBuffer[0] == 1) {
            musicOn = true;
        } else {
            musicOn = false;
        }
        soundPlayer2.load();
        soundPlayer2.setEnabled(musicOn);
        sony20.Timer.init();
        sony20.Timer.setFrameTime(15L);
        imageLoader.init(input, drawer);
        Transition.init(drawer, imageLoader);
        camera.init(input, imageLoader);
        background.init(input, imageLoader);
        animator.init(input);
        battleScreen.init(drawer, imageLoader, audioEngine, input);
        gameData.init(input, battleScreen);
        // A positive save value at index 9 unlocks content at startup.
        if (readSaveValue(9) > 0) {
            unlocked = true;
        }
        // The game always starts in state 0.
        gameState2 = 0;
    }

    /**
     * 攻擊判定，回傳後記錄命中目標於 targetIndex
     */
    private boolean checkAttack(Unit attacker, int x1, int y1, int x2, int y2, boolean multiHit, boolean stun) {
        Unit target = null;
        attacker.targetIndex = -1;
        if ((attacker.flags & 1) != 0) {
            // remaining counts down while the unit index unitCount - remaining counts up, so with
            // unitCount 3 the indices visited are 0, 1, 2.
            for (int remaining = GameCanvas.unitCount; remaining > 0; remaining--) {
                // Skips the attacker itself and any unit with a bit of 0x2018058 set; a unit
                // carrying 0x40000000 can be hit only by an attacker that also carries it.
                if ((target = units[GameCanvas.unitCount - remaining]) != attacker && (target.flags & 0x2018058) == 0
                        && ((attacker.flags & 0x40000000) != 0 || (target.flags & 0x40000000) == 0)
                        && overlaps(x1, y1, x2, y2, target)) {
                    // A target with flag 4 takes no damage and is never chosen as targetIndex. It
                    // is pushed 4 pixels away along the attacker's facing and 4 pixels up, with
                    // its action timer and speed zeroed.
                    if ((target.flags & 4) != 0) {
                        // 格擋，被擊退
                        target.flags |= 0x800000;
                        target.actionTimer = 0;
                        target.speed = 0;
                        if (attacker.facing == 0) {
                            target.x -= 4;
                        } else {
                            target.x += 4;
                        }
                        target.y -= 4;
                    } else {
                        // In multi-hit mode every overlapping unit is handled inside the loop.
                        // hitTargets keeps one index from being damaged twice, and this method
                        // never clears it, so that holds across calls until hitTargetCount is
                        // reset.
                        if (multiHit) {
                            // attackTimer is set to 6 on every hit, so a positive value means an
                            // earlier hit is still counting down and this one extends the combo.
                            if (attacker.attackTimer > 0) {
                                byte maxHits;
                                if ((maxHits = attacker.comboTable[0][0]) > 1) {
                                    attacker.comboFrame = 0;
                                }
                                attacker.comboHits++;
                                // An attacker with 0x40000000 never builds a combo: both counters
                                // are cleared on every hit.
                                if ((attacker.flags & 0x40000000) != 0) {
                                    attacker.comboHits = 0;
                                    attacker.attackTimer = 0;
                                }
                                // With maxHits 3 the third counted hit sets the target's hurtTimer
                                // to 10 (not for targets with 0x100) and the count starts over.
                                if (attacker.comboHits >= maxHits) {
                                    if ((target.flags & 0x100) == 0) {
                                        target.hurtTimer = 10;
                                    }
                                    attacker.comboHits = 0;
                                }
                            }
                            attacker.attackTimer = 6;
                            // hitTargets holds 64 indices; once full, further stunning hits in
                            // this attack skip hitUnit.
                            if (stun && (target.flags & 0x800000) == 0 && hitTargetCount < hitTargets.length) {
                                // 同一單位只計一次
                                int isNew = 1;
                                for (int i = 0; i < hitTargetCount; i++) {
                                    if (hitTargets[i] == GameCanvas.unitCount - remaining) {
                                        isNew = 0;
                                        break;
                                    }
                                }
                                if (isNew != 0) {
                                    hitTargets[hitTargetCount] = GameCanvas.unitCount - remaining;
                                    hitTargetCount++;
                                    hitUnit(attacker, target, 0);
                                }
                            }
                        }
                        // The first overlapping unit becomes the target, then any later one with a
                        // larger y replaces it.
                        if (attacker.targetIndex < 0) {
                            attacker.targetIndex = (byte) (GameCanvas.unitCount - remaining);
                        } else if (target.y > units[attacker.targetIndex].y) {
                            attacker.targetIndex = (byte) (GameCanvas.unitCount - remaining);
                        }
                    }
                }
            }
            // Without multiHit only the chosen unit is damaged, once per call.
            if (attacker.targetIndex >= 0 && !multiHit) {
                if (attacker.attackTimer > 0) {
                    byte maxHits;
                    if ((maxHits = attacker.comboTable[0][0]) > 1) {
                        attacker.comboFrame = 0;
                    }
                    attacker.comboHits++;
                    if ((attacker.flags & 0x40000000) != 0) {
                        attacker.comboHits = 0;
                        attacker.attackTimer = 0;
                    }
                    if (attacker.comboHits >= maxHits) {
                        if ((target.flags & 0x100) == 0) {
                            target.hurtTimer = 10;
                        }
                        attacker.comboHits = 0;
                    }
                }
                attacker.attackTimer = 6;
                Unit victim = units[attacker.targetIndex];
                if (stun && (victim.flags & 0x100) == 0) {
                    victim.hurtTimer = 10;
                }
                hitUnit(attacker, victim, 0);
                // Every path returns true, so a hit is told from a miss only by targetIndex, which
                // stays -1 on a miss.
                return true;
            }
            // Reached on a miss and also after every multi-hit scan, since the branch above only
            // runs when multiHit is false, so a multi-hit attack always ends with the combo count
            // and hit timer cleared.
            attacker.comboHits = 0;
            attacker.attackTimer = 0;
            return true;
        }
        // 敵軍攻擊主角
        Unit player;
        // The enemy path tests only the leader, and only while the leader has no bit of 0x40010000
        // and status bit 4 is clear.
        if (((player = gameState.leader).flags & 0x40010000) == 0 && (player.status & 4) == 0
                && overlaps(x1, y1, x2, y2, player)) {
            // This path reads the row at comboIndex, while the scan path above always reads row 0.
            byte maxHits = attacker.comboTable[attacker.comboIndex][0];
            // 0 marks a hit here; it is not looked up in units.
            attacker.targetIndex = 0;
            // Combos apply only when maxHits is 2 or 3. The hurt fires on comboHits > maxHits, one
            // hit later than in the scan path: with maxHits 2 the third hit. Until then an
            // attacker with flag 2 queues action 11.
            if (maxHits > 1 && maxHits < 4) {
                attacker.comboFrame = 0;
                attacker.comboHits++;
                if (attacker.comboHits > maxHits) {
                    if ((player.flags & 0x100) == 0) {
                        player.hurtTimer = 10;
                    }
                    attacker.comboHits = 0;
                } else if ((attacker.flags & 2) != 0) {
                    attacker.nextAction = 11;
                }
            }
            attacker.attackTimer = 6;
            if (stun && (player.flags & 0x100) == 0) {
                player.hurtTimer = 10;
            }
            hitUnit(attacker, player, 0);
        }
        return true;
    }

    private void handleInput() {
        // The text box advances even while paused or in a menu.
        battleScreen.update();
        // The menu is checked before pause so it keeps taking input while the game is paused.
        if (inMenu) {
            handleMenuInput();
            return;
        }
        if (paused) {
            return;
        }
        if (gameState2 == 0) {
            return;
        }
        if (gameState2 == 20) {
            // Keys 58 and 106 open the menu in place of play input.
            if (!input.isKeyPressed(58) && !input.isKeyPressed(106)) {
                handlePlayInput();
                return;
            }
            showMenu(1, false);
            return;
        }
        if (gameState2 == 50) {
            handleShopInput();
            return;
        }
        if (gameState2 == 2000) {
            handleResultInput();
            return;
        }
        if (gameState2 == 3000) {
            handleContinueInput();
        }
    }

    /**
     * 重玩
     */
    private void restart() {
        resetStage();
        loadLevel(1);
    }

    private void update() {
        if (inMenu) {
            updateMenu();
            return;
        }
        if (paused) {
            return;
        }
        // Companions, effects and units advance every tick before the state switch, but not while
        // a menu is open or the game is paused.
        for (int i = 0; i < companions.length; i++) {
            updateCompanion(companions[i]);
        }
        updateEffects();
        updateUnits();
        switch (gameState2) {
            case 0:
                resetStage();
                if (titleFinished()) {
                    prepareGame();
                    // The normal start runs 0 → 8888 → 10 → 18 → 20.
                    gameState2 = 8888;
                    return;
                }
                return;
            case 10:
                if (transition.isDone() && !inMenu) {
                    startStory();
                    gameState2 = 18;
                    return;
                }
                return;
            case 18:
                if (storyFinished()) {
                    gameState2 = 20;
                    return;
                }
                return;
            case 20:
                updatePlay();
                checkLevelEnd();
                return;
            case 30:
                if (transition.isDone()) {
                    // The level is loaded only after the transition finishes.
                    loadLevel(currentLevel);
                    startStory();
                    gameState2 = 18;
                    return;
                }
                return;
            case 50:
                {
                    updateShop();
                    return;
                }
            // Skill cost comes from the even entries of skillValues and damage from the odd ones
            // (skillIndex * 2 + 1), so skillIndex must stay in 0..3.
            case 51:
                {
                    // 技能所需令旗
                    int[] costs = {GameData.skillValues[0], GameData.skillValues[2], GameData.skillValues[4],
                            GameData.skillValues[6]};
                    if (freeSkills) {
                        costs[3] = 0;
                        costs[2] = 0;
                        costs[1] = 0;
                        costs[0] = 0;
                    }
                    // The cost is only checked here. It is deducted in state 57 after the
                    // animation, so both places must build the same costs array.
                    if (gameState.flagCount < costs[gameState.skillIndex]) {
                        battleScreen.show("%C2\u4ee4\u65d7\u4e0d\u5920,\u7121\u6cd5\u4f7f\u7528", 0,
                                sony20.Screen.viewHeight - 36, 0, sony20.Screen.viewHeight - 36, 0, 168, 36, 2500L, 24);
                        sony20.Timer.start(1000);
                        // State 52 waits for both the 1000 timer and the message to finish before
                        // play resumes.
                        gameState2 = 52;
                        return;
                    }
                    soundPlayer2.play(8, 1);
                    String name = GameData.skillNames[gameState.skillIndex];
                    battleScreen.show(name, 0, sony20.Screen.viewHeight - 36, 0, sony20.Screen.viewHeight - 36, 0,
                            drawer.stringWidth(name) + 24, 36, 2500L, 162);
                    gameState2 = 55;
                    return;
                }
            case 52:
                if (!sony20.Timer.isRunning() && battleScreen.isDone()) {
                    gameState2 = 20;
                    return;
                }
                return;
            case 55:
                {
                    gameState.leader.sprite.frame = 16 + (gameState.leader.facing & 1);
                    animator.update(gameState.leader.sprite);
                    int centerX = gameState.leader.x;
                    int topY = gameState.leader.y - gameState.leader.sprite.height;
                    // 四周光點聚向主角
                    for (int i = 0; i < 16; i++) {
                        Effect effect;
                        (effect = new Effect()).sprite = new Sprite();
                        effect.sprite.id = 86;
                        effect.sprite.frame = 0;
                        animator.update(effect.sprite);
                        effect.x = centerX + randomSigned(sony20.Screen.viewWidth);
                        effect.y = topY + randomSigned(sony20.Screen.viewHeight);
                        effect.life = 6 + randomInt(6);
                        // The distance to the leader is scaled by 8 and split over the effect's
                        // life, so a point 60 pixels away with life 10 gets a velocity of 48.
                        effect.velocityX = (centerX - effect.x) * 8 / effect.life;
                        effect.velocityY = (topY - effect.y) * 8 / effect.life;
                        effect.mode = 2;
                        effect.owner = gameState.leader;
                        addEffect(effect);
                    }
                    gameState2 = 56;
                    return;
                }
            case 56:
                {
                    animator.update(gameState.leader.sprite);
                    if (isAnimationDone(gameState.leader, 86)) {
                        int centerX = gameState.leader.x;
                        int topY = gameState.leader.y - gameState.leader.sprite.height;
                        Effect effect;
                        (effect = new Effect()).sprite = new Sprite();
                        effect.sprite.id = 86;
                        effect.sprite.frame = 1;
                        animator.update(effect.sprite);
                        effect.x = centerX;
                        effect.y = topY;
                        effect.life = 9;
                        effect.velocityX = 0;
                        effect.velocityY = -32;
                        effect.accelY = -30;
                        effect.mode = 6;
                        effect.owner = gameState.leader;
                        addEffect(effect);
                        gameState2 = 57;
                        return;
                    }
                    return;
                }
            case 57:
                {
                    animator.update(gameState.leader.sprite);
                    if (isAnimationDone(gameState.leader, 86)) {
                        int[] costs = {GameData.skillValues[0], GameData.skillValues[2], GameData.skillValues[4],
                                GameData.skillValues[6]};
                        if (freeSkills) {
                            costs[3] = 0;
                            costs[2] = 0;
                            costs[1] = 0;
                            costs[0] = 0;
                        }
                        // The deduction is clamped so the flag count never goes negative.
                        gameState.flagCount -= costs[gameState.skillIndex];
                        if (gameState.flagCount <= 0) {
                            gameState.flagCount = 0;
                        }
                        gameState.skillActive = true;
                        gameState.skillTimer = 15;
                        gameState.shakeX = 0;
                        gameState.shakeY = 0;
                        gameState2 = 59;
                        return;
                    }
                    return;
                }
            case 59:
                {
                    animator.update(gameState.leader.sprite);
                    gameState.skillTimer--;
                    // Damage lands only once the 15-tick skill timer runs out. It hits units with
                    // flag 2 that have no bit of 0x8000 or 0x810000 and whose screen X lies within
                    // rangeMinX..rangeMaxX.
                    if (gameState.skillTimer <= 0) {
                        gameState.skillActive = false;
                        // 技能傷害畫面內所有敵軍
                        for (int i = 0; i < unitCount; i++) {
                            int screenX;
                            if ((units[i].flags & 0x8000) == 0 && (units[i].flags & 2) != 0
                                    && (screenX = units[i].x - camera.scrollX) >= GameCanvas.rangeMinX
                                    && screenX <= GameCanvas.rangeMaxX && (units[i].flags & 0x810000) == 0) {
                                if ((units[i].flags & 0x100) == 0) {
                                    units[i].hurtTimer = 10;
                                }
                                hitUnit(gameState.leader, units[i], GameData.skillValues[gameState.skillIndex * 2 + 1]);
                            }
                        }
                        gameState2 = 20;
                        return;
                    }
                    return;
                }
            case 60:
                {
                    gameState.leader.sprite.frame = 16 + (gameState.leader.facing & 1);
                    animator.update(gameState.leader.sprite);
                    if (!sony20.Timer.isRunning() && battleScreen.isDone()) {
                        gameState2 = 20;
                        return;
                    }
                    return;
                }
            case 70:
                // 主角跳起後落下
                gameState.leader.homeX = gameState.leader.x;
                gameState.leader.homeY = gameState.leader.y;
                gameState.leader.status &= sony20.Platform.clearMask(32);
                setAnimation(gameState.leader, 84);
                // The leader is lifted by a full view height and falls back to homeY in state 71.
                gameState.leader.y -= sony20.Screen.viewHeight;
                gameState.leader.fallSpeed = 0;
                gameState.leader.flags &= sony20.Platform.clearMask(33554432);
                gameState.leader.status |= 1;
                gameState.leader.sprite.frame = 16 + (gameState.leader.facing & 1);
                gameState2 = 71;
                return;
            case 71:
                {
                    // The fall speeds up by 4 each tick up to 32, so the leader moves 20, 24, 28 …
                    // up to 48 pixels per tick; a 192-pixel drop takes 7 ticks.
                    gameState.leader.fallSpeed += 4;
                    if (gameState.leader.fallSpeed >= 32) {
                        gameState.leader.fallSpeed = 32;
                    }
                    gameState.leader.y += 16 + gameState.leader.fallSpeed;
                    animator.update(gameState.leader.sprite);
                    if (gameState.leader.y >= gameState.leader.homeY) {
                        // The landing snaps to homeY so an overshoot on the last tick leaves no
                        // offset.
                        gameState.leader.y = gameState.leader.homeY;
                        gameState.leader.fallSpeed = 0;
                        gameState.leader.speed = gameState.leader.baseSpeed;
                        // 15 ticks of invincibility follow the landing.
                        gameState.invincibleTimer = 15;
                        gameState.leader.status &= sony20.Platform.clearMask(1);
                        gameState.leader.status |= 4;
                        gameState.leader.hurtTimer = 0;
                        gameState.leader.actionTimer = 0;
                        gameState.leader.flags &= sony20.Platform.clearMask(42008576);
                        gameState.leader.sprite.frame = 0 + (gameState.leader.facing & 1);
                        // 落地震傷畫面內敵軍
                        for (int i = 0; i < unitCount; i++) {
                            int screenX;
                            if ((units[i].flags & 0x8000) == 0 && (units[i].flags & 2) != 0
                                    && (screenX = units[i].x - camera.scrollX) >= GameCanvas.rangeMinX
                                    && screenX <= GameCanvas.rangeMaxX && (units[i].flags & 0x810000) == 0) {
                                // Unlike the skill, the landing sets hurtTimer even on units with
                                // 0x100, and always deals 1.
                                units[i].hurtTimer = 10;
                                hitUnit(gameState.leader, units[i], 1);
                            }
                        }
                        gameState2 = 20;
                        return;
                    }
                    return;
                }
            case 200:
                if (endingFinished()) {
                    // Entry 9 of the level info decides between the ending menu (state 300) and a
                    // transition that reloads currentLevel through state 30.
                    if (GameData.levelInfo[currentLevel][9] > 0) {
                        showMenuAt(1, true, -1);
                        gameState2 = 300;
                        return;
                    }
                    transition.start(13);
                    gameState2 = 30;
                    return;
                }
                return;
            case 300:
                {
                    updateEnding();
                    return;
                }
            case 1000:
                if (resultFinished()) {
                    openResult();
                    gameState2 = 2000;
                    return;
                }
                return;
            case 2000:
                {
                    updateResult();
                    return;
                }
            case 3000:
                if (updateContinue()) {
                    break;
                }
                return;
            case 8888:
                if (gameReady()) {
                    showMenu(1, true);
                    transition.start(7);
                    gameState2 = 10;
                    return;
                }
                return;
            case 9999:
                if (initFinished()) {
                    if (hasSavedGame()) {
                        openContinue(1);
                        gameState2 = 3000;
                        return;
                    }
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only through the breaks: when updateContinue returns true, or when state 9999
        // finds no saved game. Both lead back to the title state.
        gameState2 = 0;
    }

    private void requestRedraw() {
        repaint();
    }

    private void updateIntro() {
        switch (introStep) {
            case 0:
                intro = new Intro();
                Intro.start();
                soundPlayer2.play(19, 1);
                introStep = 1;
                break;
            case 1:
                // Status bit 1 ends the intro step. Bit 2 additionally turns on freeSkills and
                // unlocked.
                if ((Intro.status & 1) != 0) {
                    if ((Intro.status & 2) != 0) {
                        freeSkills = true;
                        unlocked = true;
                    }
                    introStep++;
                }
                break;
            default:
                break;
        }
        // Once the intro has been created it keeps updating on every call, even after its step has
        // finished.
        if (intro == null) {
            return;
        }
        Intro.update(drawer, imageLoader);
    }

    private static int setAction(Unit unit, int action) {
        unit.action = action;
        // A new action always starts at frame 0. The action is returned so the call can be used
        // inside an expression.
        unit.actionFrame = 0;
        return action;
    }

    private static void addEffect(Effect effect) {
        // Null effects and effects past the array's capacity of maxEffects (64) are dropped
        // without notice.
        if (effect == null) {
            return;
        }
        if (effectCount >= effects.length) {
            return;
        }
        effects[effectCount] = effect;
        effectCount++;
    }

    /**
     * 產生擊中火花
     */
    private void spawnSparks(Unit owner, int x, int y, int life, int count, int damage) {
        for (int i = 0; i < count; i++) {
            Effect effect;
            (effect = new Effect()).sprite = new Sprite();
            effect.sprite.id = 83;
            effect.sprite.frame = 0;
            animator.update(effect.sprite);
            effect.x = x + randomSigned(10);
            effect.y = y + randomSigned(10);
            effect.velocityY = -16;
            // The random offsets are narrowed to byte before widening to short, so values outside
            // -128..127 would wrap.
            effect.accelX = (short) (byte) randomSigned(8);
            effect.accelY = (short) (byte) (4 + randomInt(8));
            effect.life = life + randomInt(4);
            // The hit box is centered on the sprite: a 16-pixel-wide sprite gets left -8 and right
            // 8.
            effect.left = (byte) -(effect.sprite.width >> 1);
            effect.top = (byte) -(effect.sprite.height >> 1);
            effect.right = (byte) (effect.sprite.width >> 1);
            effect.bottom = (byte) (effect.sprite.height >> 1);
            effect.kind = 2;
            // Damage is stored as a byte, so values above 127 wrap.
            effect.damage = (byte) damage;
            effect.owner = owner;
            addEffect(effect);
        }
    }
}

package obvavik;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 遊戲畫面
 * 遊戲核心、遊戲狀態控制、繪圖
 */
public final class GameCanvas extends Canvas implements Runnable {
    int hitX1;
    int hitX2;
    int hitY1;
    int hitY2;
    // 遊戲階段
    static int screenState;
    // 本次攻擊已擊中的單位索引
    int[] hitTargets;
    int hitTargetCount;
    static final byte[] knockbackStepX;
    static final byte[] knockbackStepY;
    int introStep;
    static byte[] mapRecords;
    static int menuRollStep;
    int menuPhase;
    static int keyRepeatRate;
    String helpText;
    int helpLineCount;
    int helpTopLine;
    int helpLinesPerPage;
    static int menuRoll;
    static int menuCursor;
    static int menuItemCount;
    static int menuRollFrames;
    static int menuIntroTimer;
    static int menuPanelAnim;
    // 攻擊判定的畫面 X 範圍
    static int rangeMinX;
    static int rangeMaxX;
    static StringBuffer textBuffer;
    public static final int highlightEdgeColor;
    public static final int highlightColor;
    int streaksSeeded;
    int[] streakX;
    int[] streakY;
    int bannerFrame;
    // 設定 (音效開關)
    static byte[] configBuffer;
    int rankingState;
    int newRank;
    int rankingPanelAnim;
    int continueState;
    int continuePanelAnim;
    int continueChoice;
    int endingState;
    String endingText;
    int endingLineTicks;
    int endingLineCount;
    int endingFirstLine;
    int endingVisibleLines;
    int endingLineTimer;
    int endingTextY;
    static int[] highScores;
    static DataLoader gameData;
    static ActionRunner animator;
    static TransitionEffect transition;
    static ImageCache imageLoader;
    // 場景MAP資料
    static TileMap map;
    // 背景
    static TileMap background;
    // 目前關卡
    static int currentLevel;
    static final byte[] smallDigitX;
    static final short[] largeDigitX;
    // 遊戲主機
    private Obvavik midlet;
    static sony20.Character drawer;
    static sony20.Sound soundPlayer;
    static sony20.SpriteRenderer clock;
    static sony20.MainCanvas input;
    Intro intro;
    int lastGameAction;
    static byte[] aiData;
    static SpriteData[] effects;
    static int effectCount;
    int panStepsLeft;
    int panTargetX;
    int panTargetY;
    int panDeltaX;
    int panDeltaY;
    int panMode;
    int panSpeed;
    EffectData panActor;
    int panStartX;
    int panStartY;
    int viewCenterX;
    int viewCenterY;
    static byte[] flagBits;
    static final int[] bitMasks;
    static EffectData focusUnit;
    static int areaCount;
    static int[] areaLeft;
    static int[] areaRight;
    static int[] areaTop;
    static int[] areaBottom;
    static int maxEffects;
    // 畫面文字
    TextBox textBox;
    // 選中角色
    static ActorData gameState;
    static EffectData[] units;
    static int unitCount;
    static int[][] regions;
    static int regionCount;
    SpriteData2[] overlays;
    int overlayCount;
    static Sprite[] sprites;
    static int spriteCount;
    byte[] talkData;
    static int attackCooldown;
    int gameOverState;
    // 遊戲是否暫停
    public boolean paused;
    public boolean finished;
    public boolean threadStarted;
    static boolean introDone;
    boolean saving;
    boolean shaking;
    boolean menuDirty;
    boolean flashing;
    boolean hudVisible;
    // 音效開關
    boolean musicOn;
    public boolean unlocked;
    // 技能不需令旗
    public boolean freeSkills;
    boolean inMenu;
    boolean titleMode;
    int openingState;
    int tileFadeState;
    int tileFadeFrames;
    int tileRows;
    Image tileImage;
    int[] tileStepX;
    int[] tileStepY;
    int tileCount;
    int[] tileOffsetX;
    int[] tileOffsetY;
    int tileColumns;
    int hudState;
    int hudOffsetY;
    static Random random;
    int skillMenuState;
    int skillMenuTimer;
    int skillMenuOffsetY;
    int saveState;
    int saveCursor;
    ActorData[] savedGames;
    int saveReturnState;
    int[] saveVersions;
    int savePanelAnim;
    int[] saveSlotX;
    int[] saveSlotY;
    int saveChoice;
    int charSelectState;
    int charChoice;
    int charPanelAnim;
    int stageIntroState;
    int stageClearState;
    EffectData[] talkActors;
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
        input = new sony20.MainCanvas();
        drawer = new sony20.Character();
        clock = new sony20.SpriteRenderer();
        imageLoader = new ImageCache();
        animator = new ActionRunner();
        map = new TileMap();
        background = new TileMap();
        gameData = new DataLoader();
        transition = new TransitionEffect();
        random = new Random();
        screenState = 0;
        textBuffer = new StringBuffer(32);
        configBuffer = new byte[]{1, 0};
        highlightColor = sony20.Character.rgb(251, 236, 13);
        highlightEdgeColor = sony20.Character.rgb(230, 11, 22);
        introDone = false;
        highScores = new int[]{0, 0, 0, 0, 0};
        bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
        flagBits = new byte[32];
        attackCooldown = 0;
        areaCount = 0;
        areaLeft = new int[8];
        areaTop = new int[8];
        areaRight = new int[8];
        areaBottom = new int[8];
        unitCount = 0;
        units = new EffectData[64];
        spriteCount = 0;
        sprites = new Sprite[128];
        focusUnit = null;
        gameState = new ActorData();
        maxEffects = 64;
        effectCount = 0;
        effects = new SpriteData[maxEffects];
        currentLevel = 0;
        smallDigitX = new byte[]{0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77, 84};
        largeDigitX = new short[]{0, 13, 26, 39, 52, 65, 78, 91, 104, 117, 130};
        menuItemCount = 5;
        menuCursor = 0;
        menuRollFrames = -1;
        menuRoll = 0;
        menuRollStep = 0;
        keyRepeatRate = 2;
        menuIntroTimer = 0;
        menuPanelAnim = 9;
        regionCount = 0;
        regions = new int[8][5];
        knockbackStepX = new byte[]{0, -5, -15, -15};
        knockbackStepY = new byte[]{15, -15, 20, -20};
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
        threadStarted = false;
        finished = false;
        paused = false;
        freeSkills = false;
        unlocked = false;
        flashing = false;
        musicOn = true;
        inMenu = false;
        shaking = false;
        menuDirty = false;
        textBox = new TextBox();
        overlayCount = 0;
        overlays = new SpriteData2[64];
        introStep = 0;
        intro = null;
        bannerFrame = 0;
        tileImage = null;
        tileFadeState = 0;
        streakX = new int[12];
        streakY = new int[12];
        streaksSeeded = 0;
        panActor = null;
        panMode = 0;
        viewCenterX = 0;
        viewCenterY = 0;
        panDeltaX = 0;
        panDeltaY = 0;
        panStepsLeft = 0;
        panSpeed = 0;
        stageIntroState = 0;
        openingState = 0;
        charSelectState = 0;
        charChoice = 0;
        charPanelAnim = 12;
        talkActors = new EffectData[4];
        talkData = null;
        stageClearState = 0;
        gameOverState = 0;
        endingState = 0;
        endingText = null;
        endingFirstLine = 0;
        endingLineCount = 0;
        endingVisibleLines = 8;
        rankingState = 0;
        newRank = -1;
        rankingPanelAnim = 5;
        continueState = 0;
        continueChoice = 0;
        continuePanelAnim = 0;
        saveState = 0;
        saveReturnState = 0;
        saving = true;
        saveChoice = 0;
        saveCursor = 0;
        savePanelAnim = 0;
        saveSlotX = new int[3];
        saveSlotY = new int[3];
        saveVersions = new int[10];
        savedGames = new ActorData[10];
        titleMode = true;
        menuPhase = 0;
        helpText = null;
        hitTargets = new int[64];
        hitTargetCount = 0;
        skillMenuState = 0;
        skillMenuTimer = 0;
        skillMenuOffsetY = 30;
        hudState = 0;
        hudOffsetY = -32;
        hudVisible = false;
        this.midlet = midlet;
        try {
            setFullScreenMode(true);
            drawer.init(getWidth(), getHeight(), !isDoubleBuffered());
            // The 176×192 viewport is centered on the screen; a 240×320 screen puts its origin at
            // (32, 64).
            drawer.setViewport((sony20.Character.width - 176) / 2, (sony20.Character.height - 192) / 2, 176, 192);
            int[] soundTable = {0, 1, -1, 3, 4, -1, -1, -1, -1, -1, 10, -1, -1, -1, -1, -1, 16, -1, -1, 19};
            soundPlayer = sony20.Sound.create(2);
            // The count passed matches the table's 20 entries.
            soundPlayer.setTable(soundTable, 20);
        } catch (Exception ex) {}
        input.init();
        // 讀取設定
        sony20.MainCanvas.openRecord("cfg", configBuffer, configBuffer.length);
        sony20.MainCanvas.readRecord(configBuffer, configBuffer.length);
        sony20.MainCanvas.closeRecord();
        if (configBuffer[0] == 1) {
            musicOn = true;
        } else {
            musicOn = false;
        }
        soundPlayer.load();
        soundPlayer.setEnabled(musicOn);
        sony20.SpriteRenderer.init();
        sony20.SpriteRenderer.setFrameTime(15L);
        imageLoader.initialize(input, drawer);
        TransitionEffect.bind(drawer, imageLoader);
        map.attach(input, imageLoader);
        background.attach(input, imageLoader);
        animator.load(input);
        textBox.init(drawer, imageLoader, clock, input);
        gameData.load(input, textBox);
        // A positive save value at index 9 unlocks content at startup.
        if (loadSaveSlot(9) > 0) {
            unlocked = true;
        }
        // The game always starts in state 0.
        screenState = 0;
    }

    /**
     * 攻擊判定，回傳後記錄命中目標於 targetIndex
     */
    private boolean checkAttack(EffectData attacker, int x1, int y1, int x2, int y2, boolean multiHit, boolean stun) {
        EffectData target = null;
        attacker.targetIndex = -1;
        if ((attacker.flags & 1) != 0) {
            // remaining counts down while the unit index unitCount - remaining counts up, so with
            // unitCount 3 the indices visited are 0, 1, 2.
            for (int remaining = GameCanvas.unitCount; remaining > 0; remaining--) {
                // Skips the attacker itself and any unit with a bit of 0x2018058 set; a unit
                // carrying 0x40000000 can be hit only by an attacker that also carries it.
                if ((target = units[GameCanvas.unitCount - remaining]) != attacker && (target.flags & 0x2018058) == 0
                        && ((attacker.flags & 0x40000000) != 0 || (target.flags & 0x40000000) == 0)
                        && overlapsRect(x1, y1, x2, y2, target)) {
                    // A target with flag 4 takes no damage and is never chosen as targetIndex. It
                    // is pushed 4 pixels away along the attacker's facing and 4 pixels up, with
                    // its stunTimer and hp zeroed.
                    if ((target.flags & 4) != 0) {
                        // 格擋，被擊退
                        target.flags |= 0x800000;
                        target.stunTimer = 0;
                        target.hp = 0;
                        if (attacker.direction == 0) {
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
                                if ((maxHits = attacker.attackSlots[0][0]) > 1) {
                                    attacker.cooldown = 0;
                                }
                                attacker.comboHits++;
                                // An attacker with 0x40000000 never builds a combo: both counters
                                // are cleared on every hit.
                                if ((attacker.flags & 0x40000000) != 0) {
                                    attacker.comboHits = 0;
                                    attacker.attackTimer = 0;
                                }
                                // With maxHits 3 the third counted hit sets the target's knockback
                                // to 10 (not for targets with 0x100) and the count starts over.
                                if (attacker.comboHits >= maxHits) {
                                    if ((target.flags & 0x100) == 0) {
                                        target.knockback = 10;
                                    }
                                    attacker.comboHits = 0;
                                }
                            }
                            attacker.attackTimer = 6;
                            // hitTargets holds 64 indices; once full, further stunning hits in
                            // this attack skip applyHit.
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
                                    applyHit(attacker, target, 0);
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
                EffectData victim = units[attacker.targetIndex];
                if (attacker.attackTimer > 0) {
                    byte maxHits;
                    if ((maxHits = attacker.attackSlots[0][0]) > 1) {
                        attacker.cooldown = 0;
                    }
                    attacker.comboHits++;
                    if ((attacker.flags & 0x40000000) != 0) {
                        attacker.comboHits = 0;
                        attacker.attackTimer = 0;
                    }
                    // The combo's last hit stuns the chosen unit (not the last one scanned).
                    if (attacker.comboHits >= maxHits) {
                        if ((victim.flags & 0x100) == 0) {
                            victim.knockback = 10;
                        }
                        attacker.comboHits = 0;
                    }
                }
                attacker.attackTimer = 6;
                if (stun && (victim.flags & 0x100) == 0) {
                    victim.knockback = 10;
                }
                applyHit(attacker, victim, 0);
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
        EffectData player;
        // The enemy path tests only the leader, and only while the leader has no bit of 0x40010000
        // and status bit 4 is clear.
        if (((player = gameState.leader).flags & 0x40010000) == 0 && (player.status & 4) == 0
                && overlapsRect(x1, y1, x2, y2, player)) {
            // This path reads the row at slot, while the scan path above always reads row 0.
            byte maxHits = attacker.attackSlots[attacker.slot][0];
            // 0 marks a hit here; it is not looked up in units.
            attacker.targetIndex = 0;
            // Combos apply only when maxHits is 2 or 3. The hurt fires on comboHits > maxHits, one
            // hit later than in the scan path: with maxHits 2 the third hit. Until then an
            // attacker with flag 2 queues action 11.
            if (maxHits > 1 && maxHits < 4) {
                attacker.cooldown = 0;
                attacker.comboHits++;
                if (attacker.comboHits > maxHits) {
                    if ((player.flags & 0x100) == 0) {
                        player.knockback = 10;
                    }
                    attacker.comboHits = 0;
                } else if ((attacker.flags & 2) != 0) {
                    attacker.attackState = 11;
                }
            }
            attacker.attackTimer = 6;
            if (stun && (player.flags & 0x100) == 0) {
                player.knockback = 10;
            }
            applyHit(attacker, player, 0);
        }
        return true;
    }

    private void handleInput() {
        // The text box advances even while paused or in a menu.
        textBox.handleInput();
        // The menu is checked before pause so it keeps taking input while the game is paused.
        if (inMenu) {
            handleMenuInput();
            return;
        }
        if (paused) {
            return;
        }
        if (screenState == 0) {
            return;
        }
        if (screenState == 20) {
            // Keys 58 and 106 open the menu in place of play input.
            if (!input.isKeyPressed(58) && !input.isKeyPressed(106)) {
                handlePlayInput();
                return;
            }
            openMenu(1, false);
            return;
        }
        if (screenState == 50) {
            updateSkillSelect();
            return;
        }
        if (screenState == 2000) {
            handleContinueInput();
            return;
        }
        if (screenState == 3000) {
            handleRankingInput();
        }
    }

    /**
     * 重玩
     */
    private void restart() {
        checkStart();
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
        // talkActors, effects and units advance every tick before the state switch, but not while
        // a menu is open or the game is paused.
        for (int i = 0; i < talkActors.length; i++) {
            runScript(talkActors[i]);
        }
        updateEffects();
        updatePan();
        switch (screenState) {
            case 0:
                checkStart();
                if (isIntroDone()) {
                    initTitle();
                    // The normal start runs 0 → 8888 → 10 → 18 → 20.
                    screenState = 8888;
                    return;
                }
                return;
            case 10:
                if (transition.update() && !inMenu) {
                    initStageIntro();
                    screenState = 18;
                    return;
                }
                return;
            case 18:
                if (updateStageIntro()) {
                    screenState = 20;
                    return;
                }
                return;
            case 20:
                // The skill bar closed by confirm or cancel (openSkillMenu(8)) finishes closing here:
                // it clears gameState.skillMenuOpen, which blocks attacks and reopening the bar.
                updateSkillMenu();
                updateEntities();
                updatePlayer();
                return;
            case 30:
                if (transition.update()) {
                    // The level is loaded only after the transition finishes.
                    loadLevel(currentLevel);
                    initStageIntro();
                    screenState = 18;
                    return;
                }
                return;
            case 50:
                {
                    updateSkillMenu();
                    return;
                }
            // Skill cost comes from the even entries of skillValues and damage from the odd ones
            // (skillId * 2 + 1), so skillId must stay in 0..3.
            case 51:
                {
                    // 技能所需令旗
                    int[] costs = {DataLoader.skillValues[0], DataLoader.skillValues[2], DataLoader.skillValues[4],
                            DataLoader.skillValues[6]};
                    if (freeSkills) {
                        costs[3] = 0;
                        costs[2] = 0;
                        costs[1] = 0;
                        costs[0] = 0;
                    }
                    // The cost is only checked here. It is deducted in state 57 after the
                    // animation, so both places must build the same costs array.
                    if (gameState.flagCount < costs[gameState.skillId]) {
                        textBox.setText("%C2\u4ee4\u65d7\u4e0d\u5920,\u7121\u6cd5\u4f7f\u7528", 0,
                                sony20.Character.screenHeight - 36, 0, sony20.Character.screenHeight - 36, 0, 168, 36, 2500L, 24);
                        sony20.SpriteRenderer.startTimer(1000);
                        // State 52 waits for both the 1000 timer and the message to finish before
                        // play resumes.
                        screenState = 52;
                        return;
                    }
                    soundPlayer.play(8, 1);
                    String name = DataLoader.skillNames[gameState.skillId];
                    textBox.setText(name, 0, sony20.Character.screenHeight - 36, 0, sony20.Character.screenHeight - 36, 0,
                            drawer.stringWidth(name) + 24, 36, 2500L, 162);
                    screenState = 55;
                    return;
                }
            case 52:
                if (!sony20.SpriteRenderer.isTimerRunning() && textBox.isFinished()) {
                    screenState = 20;
                    return;
                }
                return;
            case 55:
                {
                    gameState.leader.sprite.action = 16 + (gameState.leader.direction & 1);
                    animator.step(gameState.leader.sprite);
                    int centerX = gameState.leader.x;
                    int topY = gameState.leader.y - gameState.leader.sprite.height;
                    // 四周光點聚向主角
                    for (int i = 0; i < 16; i++) {
                        SpriteData effect;
                        (effect = new SpriteData()).anim = new Sprite();
                        effect.anim.actionSet = 86;
                        effect.anim.action = 0;
                        animator.step(effect.anim);
                        effect.posX = centerX + randomSigned(sony20.Character.screenWidth);
                        effect.posY = topY + randomSigned(sony20.Character.screenHeight);
                        effect.time = 6 + randomBelow(6);
                        // The distance to the leader is scaled by 8 and split over the effect's
                        // life, so a point 60 pixels away with life 10 gets a velocity of 48.
                        effect.velocityX = (centerX - effect.posX) * 8 / effect.time;
                        effect.velocityY = (topY - effect.posY) * 8 / effect.time;
                        effect.trailLife = 2;
                        effect.owner = gameState.leader;
                        addEffect(effect);
                    }
                    screenState = 56;
                    return;
                }
            case 56:
                {
                    animator.step(gameState.leader.sprite);
                    if (isFreeFor(gameState.leader, 86)) {
                        int centerX = gameState.leader.x;
                        int topY = gameState.leader.y - gameState.leader.sprite.height;
                        SpriteData effect;
                        (effect = new SpriteData()).anim = new Sprite();
                        effect.anim.actionSet = 86;
                        effect.anim.action = 1;
                        animator.step(effect.anim);
                        effect.posX = centerX;
                        effect.posY = topY;
                        effect.time = 9;
                        effect.velocityX = 0;
                        effect.velocityY = -32;
                        effect.accelY = -30;
                        effect.trailLife = 6;
                        effect.owner = gameState.leader;
                        addEffect(effect);
                        screenState = 57;
                        return;
                    }
                    return;
                }
            case 57:
                {
                    animator.step(gameState.leader.sprite);
                    if (isFreeFor(gameState.leader, 86)) {
                        int[] costs = {DataLoader.skillValues[0], DataLoader.skillValues[2], DataLoader.skillValues[4],
                                DataLoader.skillValues[6]};
                        if (freeSkills) {
                            costs[3] = 0;
                            costs[2] = 0;
                            costs[1] = 0;
                            costs[0] = 0;
                        }
                        // The deduction is clamped so the flag count never goes negative.
                        gameState.flagCount -= costs[gameState.skillId];
                        if (gameState.flagCount <= 0) {
                            gameState.flagCount = 0;
                        }
                        gameState.skillActive = true;
                        gameState.skillTimer = 15;
                        gameState.skillStep = 0;
                        gameState.skillFrame = 0;
                        screenState = 59;
                        return;
                    }
                    return;
                }
            case 59:
                {
                    animator.step(gameState.leader.sprite);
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
                                    && (screenX = units[i].x - map.cameraX) >= GameCanvas.rangeMinX
                                    && screenX <= GameCanvas.rangeMaxX && (units[i].flags & 0x810000) == 0) {
                                if ((units[i].flags & 0x100) == 0) {
                                    units[i].knockback = 10;
                                }
                                applyHit(gameState.leader, units[i], DataLoader.skillValues[gameState.skillId * 2 + 1]);
                            }
                        }
                        screenState = 20;
                        return;
                    }
                    return;
                }
            case 60:
                {
                    gameState.leader.sprite.action = 16 + (gameState.leader.direction & 1);
                    animator.step(gameState.leader.sprite);
                    if (!sony20.SpriteRenderer.isTimerRunning() && textBox.isFinished()) {
                        screenState = 20;
                        return;
                    }
                    return;
                }
            case 70:
                // 主角跳起後落下
                gameState.leader.homeX = gameState.leader.x;
                gameState.leader.homeY = gameState.leader.y;
                gameState.leader.status &= sony20.MainCanvas.invertBits(32);
                clearEffectsFor(gameState.leader, 84);
                // The leader is lifted by a full view height and falls back to homeY in state 71.
                gameState.leader.y -= sony20.Character.screenHeight;
                gameState.leader.stepY = 0;
                gameState.leader.flags &= sony20.MainCanvas.invertBits(33554432);
                gameState.leader.status |= 1;
                gameState.leader.sprite.action = 16 + (gameState.leader.direction & 1);
                screenState = 71;
                return;
            case 71:
                {
                    // The fall speeds up by 4 each tick up to 32, so the leader moves 20, 24, 28 …
                    // up to 48 pixels per tick; a 192-pixel drop takes 7 ticks.
                    gameState.leader.stepY += 4;
                    if (gameState.leader.stepY >= 32) {
                        gameState.leader.stepY = 32;
                    }
                    gameState.leader.y += 16 + gameState.leader.stepY;
                    animator.step(gameState.leader.sprite);
                    if (gameState.leader.y >= gameState.leader.homeY) {
                        // The landing snaps to homeY so an overshoot on the last tick leaves no
                        // offset.
                        gameState.leader.y = gameState.leader.homeY;
                        gameState.leader.stepY = 0;
                        gameState.leader.hp = gameState.leader.maxHp;
                        // 15 ticks of invincibility follow the landing.
                        gameState.invincibleTimer = 15;
                        gameState.leader.status &= sony20.MainCanvas.invertBits(1);
                        gameState.leader.status |= 4;
                        gameState.leader.knockback = 0;
                        gameState.leader.stunTimer = 0;
                        gameState.leader.flags &= sony20.MainCanvas.invertBits(42008576);
                        gameState.leader.sprite.action = 0 + (gameState.leader.direction & 1);
                        // 落地震傷畫面內敵軍
                        for (int i = 0; i < unitCount; i++) {
                            int screenX;
                            if ((units[i].flags & 0x8000) == 0 && (units[i].flags & 2) != 0
                                    && (screenX = units[i].x - map.cameraX) >= GameCanvas.rangeMinX
                                    && screenX <= GameCanvas.rangeMaxX && (units[i].flags & 0x810000) == 0) {
                                // Unlike the skill, the landing sets knockback even on units with
                                // 0x100, and always deals 1.
                                units[i].knockback = 10;
                                applyHit(gameState.leader, units[i], 1);
                            }
                        }
                        screenState = 20;
                        return;
                    }
                    return;
                }
            case 200:
                if (updateStageClear()) {
                    // Entry 9 of the level info decides between the ending menu (state 300) and a
                    // transition that reloads currentLevel through state 30.
                    if (DataLoader.levels[currentLevel][9] > 0) {
                        openSaveScreen(1, true, -1);
                        screenState = 300;
                        return;
                    }
                    transition.start(13);
                    screenState = 30;
                    return;
                }
                return;
            case 300:
                {
                    updateSave();
                    return;
                }
            case 1000:
                if (updateGameOver()) {
                    initContinueDialog();
                    screenState = 2000;
                    return;
                }
                return;
            case 2000:
                {
                    updateContinueDialog();
                    return;
                }
            case 3000:
                if (updateRanking()) {
                    break;
                }
                return;
            case 8888:
                if (updatePrologue()) {
                    openMenu(1, true);
                    transition.start(7);
                    screenState = 10;
                    return;
                }
                return;
            case 9999:
                if (updateEnding()) {
                    if (hasHighScore()) {
                        initRanking(1);
                        screenState = 3000;
                        return;
                    }
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only through the breaks: when updateRanking returns true, or when state 9999
        // finds no high score. Both lead back to the title state.
        screenState = 0;
    }

    private void requestRedraw() {
        repaint();
    }

    private void updateIntro() {
        switch (introStep) {
            case 0:
                intro = new Intro();
                Intro.reset();
                soundPlayer.play(19, 1);
                introStep = 1;
                break;
            case 1:
                // Status bit 1 ends the intro step. Bit 2 additionally turns on freeSkills and
                // unlocked.
                if ((Intro.flags & 1) != 0) {
                    if ((Intro.flags & 2) != 0) {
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
        Intro.render(drawer, imageLoader);
    }

    private static int jumpTo(EffectData unit, int address) {
        unit.scriptStart = address;
        // The script restarts at its new address. The address is returned so the call can be used
        // inside an expression.
        unit.scriptPos = 0;
        return address;
    }

    private static void addEffect(SpriteData effect) {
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
    private void spawnSparks(EffectData owner, int x, int y, int life, int count, int damage) {
        for (int i = 0; i < count; i++) {
            SpriteData effect;
            (effect = new SpriteData()).anim = new Sprite();
            effect.anim.actionSet = 83;
            effect.anim.action = 0;
            animator.step(effect.anim);
            effect.posX = x + randomSigned(10);
            effect.posY = y + randomSigned(10);
            effect.velocityY = -16;
            // The random offsets are narrowed to byte before widening to short, so values outside
            // -128..127 would wrap.
            effect.accelX = (byte) randomSigned(8);
            effect.accelY = (byte) (4 + randomBelow(8));
            effect.time = life + randomBelow(4);
            // The hit box is centered on the sprite: a 16-pixel-wide sprite gets left -8 and right
            // 8.
            effect.hitLeft = (byte) -(effect.anim.width >> 1);
            effect.hitTop = (byte) -(effect.anim.height >> 1);
            effect.hitRight = (byte) (effect.anim.width >> 1);
            effect.hitBottom = (byte) (effect.anim.height >> 1);
            effect.flags = 2;
            // Damage is stored as a byte, so values above 127 wrap.
            effect.damage = (byte) damage;
            effect.owner = owner;
            addEffect(effect);
        }
    }

    /*
     * Payload bytes are decrypted into data at construction, then dropped once the string table and
     * image have been built from them.
     */

    // SHA-1 compression of one 64-byte block starting at offset
    private void processBlock(byte[] data , int offset){
        int[] w = this.pixels;
        int t = 0;
        while(t < 16){
            // The first byte needs no mask because its sign-extended bits are shifted out by <<
            // 24.
            w[t] = (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
                    | (data[offset + 3] & 0xFF);
            t++;
            offset+=4;
        }
        for (int i = 16; i < 80; i++) {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (x << 1) | (x >>> 31);
        }
        int a = width;
        int b = height;
        int c = step;
        int d = total;
        int e = mode;
        int i;
        for (i = 0; i < 20; ++i) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; i < 40; ++i) {
            int temp = ((a << 5) | (a >>> 27)) + ((b ^ c ^ d)) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; i < 60; ++i) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] + -1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; i < 80; ++i) {
            int temp = ((a << 5) | (a >>> 27)) + ((b ^ c ^ d)) + e + w[i] + -899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        this.width += a;
        this.height += b;
        this.step += c;
        this.total += d;
        this.mode += e;
        // byteCount counts bits, so each 64-byte block adds 512.
        this.elapsed += 512L;
    }

    // Pads the pending block once, then writes the 20-byte digest at offset n
    private final void finishDigest(final byte[] array, final int n) {
        if (this.bytes != null) {
            int bufferOffset = this.position;
            // Total message length in bits, e.g. two full blocks plus 10 pending bytes gives 1024
            // + 80 = 1104.
            final long n2 = this.elapsed + (bufferOffset << 3);
            this.bytes[bufferOffset++] = -128;
            // Past offset 56 there is no room for the 8-byte length, so the padding spills into
            // one extra block.
            if (bufferOffset > 56) {
                while (bufferOffset < 64) {
                    this.bytes[bufferOffset++] = 0;
                }
                this.processBlock(this.bytes, 0);
                bufferOffset = 0;
            }
            while (bufferOffset < 56) {
                this.bytes[bufferOffset++] = 0;
            }
            putInt(this.bytes, 56, (int)(n2 >> 32));
            putInt(this.bytes, 60, (int)n2);
            this.processBlock(this.bytes, 0);
            // Clearing block makes later calls skip padding and only rewrite the same digest;
            // update needs a reset first, since processBlock would then read a null keyValues.
            this.bytes = null;
            this.pixels = null;
        }
        putInt(array, n, this.width);
        putInt(array, n + 4, this.height);
        putInt(array, n + 8, this.step);
        putInt(array, n + 12, this.total);
        putInt(array, n + 16, this.mode);
    }

    private final byte[] digest() {
        final byte[] array = new byte[20];
        this.finishDigest(array, 0);
        return array;
    }

    /**
     * Requires bufferOffset below 64. Full blocks are hashed straight from the caller's array, and
     * only the tail is copied into block.
     */
    private final void update(final byte[] array, int n, int i) {
        if (this.position > 0) {
            final int n2 = 64 - this.position;
            if (i >= n2) {
                System.arraycopy(array, n, this.bytes, this.position, n2);
                this.processBlock(this.bytes, 0);
                this.position = 0;
                n += n2;
                i -= n2;
            }
        }
        while (i >= 64) {
            this.processBlock(array, n);
            n += 64;
            i -= 64;
        }
        System.arraycopy(array, n, this.bytes, this.position, i);
        this.position += i;
    }

    public static Displayable currentDisplayable() {
        // Returns null until incrementDepth has been called at least once.
        return Display.getDisplay(app).getCurrent() == null ? null : (loadCount<1? null : Display.getDisplay(app).getCurrent());
    }

    private void incrementDepth() {
        loadCount++;
    }

    private static int readInt(final byte[] array, int n) {
        return (array[n] & 0xFF) << 24 | (array[++n] & 0xFF) << 16 | (array[++n] & 0xFF) << 8 | (array[++n] & 0xFF);
    }

    // Decrypts the payload with a key derived from its header and the given key, then checks its trailing digest
    private byte[] decryptAndVerify(final byte[] array, final byte[] array2) {
        final int n = array2.length;
        // Layout: byte 0 must equal loopMode, bytes 1 to 7 are mixed with the key to seed the
        // cipher, and the rest is encrypted. 36 is the minimum: 8 header bytes, 8 inner header
        // bytes and a 20-byte digest.
        if (n >= 36 && array2[0] == this.loopMode) {
            this.initDigest();
            this.update(array2, 1, 7);
            this.update(array, 0, array.length);
            this.initCipher(this.digest());
            final byte[] array3 = new byte[n - 8];
            this.crypt(array2, 8, array3, 0, n - 8);
            this.initDigest();
            this.update(array2, 0, 8);
            // For n = 100, 92 bytes are decrypted, the digest covers the outer header plus the
            // first 72 of them, and 64 payload bytes remain.
            this.update(array3, 0, n - 28);
            final byte[] digest = this.digest();
            for (int i = 0; i < 20; ++i) {
                if (digest[i] != array3[n - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            final int int1 = readInt(array3, 0);
            final int marker = readInt(array3, 4);
            // int1 must be at least n - 36 or the copy throws; any larger value leaves zeros at
            // the end.
            final byte[] array4 = new byte[int1];
            if (marker == -1) {
                System.arraycopy(array3, 8, array4, 0, n - 36);
                return array4;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptResource() {
        try {
            final byte[] array = new byte[16];
            // Any exception, including a bad digest, yields null, which loadResources treats as
            // fatal.
            System.arraycopy(decodeString("d961b=1g").getBytes(), 0, array, 0, 8);
            System.arraycopy(decodeString("2:gf483c").getBytes(), 0, array, 8, 8);
            return decryptAndVerify(array, GameCanvas.data);
        }
        catch (Exception ex) {
            return null;
        }
    }

    private void loadResources() {
        try {
            GameCanvas.data = this.decryptResource();
            int offset = 0;
            for(int i = 0; i < GameCanvas.strings.length; i++) {
                // Each 4-byte big-endian int becomes its decimal string. The image starts at byte
                // 80, so stringTable can hold at most 20 entries.
                GameCanvas.strings[i] = new StringBuffer().append("").append(((GameCanvas.data[offset] & 0xFF) << 24 | (GameCanvas.data[offset + 1] & 0xFF) << 16 | (GameCanvas.data[offset + 2] & 0xFF) << 8 | (GameCanvas.data[offset + 3] & 0xFF))).toString();
                offset += 4;
            }
            this.offscreen = Image.createImage(GameCanvas.data, 80, GameCanvas.data.length - 80);
            GameCanvas.data = null;
            if (this.offscreen == null) {
                GameCanvas.app.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            GameCanvas.data = null;
            GameCanvas.app.notifyDestroyed();
        }
    }

    private static final void DrawEffect(final Graphics graphics, final String s, final int n, final int n2) {
        graphics.setColor(0);
        // Four one-pixel offsets in black form an outline under the white text; anchor 20 is TOP |
        // LEFT.
        graphics.drawString(s, n, n2 - 1, 20);
        graphics.drawString(s, n - 1, n2, 20);
        graphics.drawString(s, n + 1, n2, 20);
        graphics.drawString(s, n, n2 + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, n, n2, 20);
    }

    public void startGame() throws Exception {
        ((Obvavik)GameCanvas.app).setupGame();
        ((Obvavik)GameCanvas.app).continueGame();
    }

    private void onStart() {
    }

    public GameCanvas(final MIDlet midlet, final int n) {
        this.loopMode = 2;
        this.frame = 64;
        this.lastTime = 2048L;
        GameCanvas.startTime = 0L;
        // midlet must be set before loadResources, whose failure path calls notifyDestroyed on it.
        GameCanvas.app = midlet;
        this.loadResources();
        Display.getDisplay(GameCanvas.app).setCurrent(this);
    }

    public synchronized void startThread() {
        new Thread(this).start();
    }

    public static boolean isTampered9() {
        // True when the hash, offset by nextFrameTime (zero from the constructor), differs from
        // the stored constant. stringTable needs at least 10 entries.
        return seed9 != (((long) hashString(strings[9])) - startTime);
    }

    public static boolean isTampered2() {
        return seed2 != (hashString(strings[2]) - startTime);
    }

    public static boolean isTampered1() {
        return seed1 != (((long) hashString(strings[1])) - startTime);
    }

  private static void readActorStats(EffectData actor, int typeId) {
    int i;
    byte[] ad = DataLoader.data;
    int dp = DataLoader.statsOffset;
    // Same header shape as the box table: the count is in the third byte, then 39-byte records
    // follow.
    int count = sony20.MainCanvas.unsignedByte(ad[dp + 2]);
    dp += 3;
    if (typeId > count)
      return; 
    int base = dp + typeId * 39 + 2;
    // Current life (hp) starts equal to the maximum (maxHp) that addLife clamps to.
    actor.maxHp = actor.hp = sony20.MainCanvas.readShort(ad, base + 0);
    actor.strength = sony20.MainCanvas.readShort(ad, base + 2);
    actor.expReward = sony20.MainCanvas.readShort(ad, base + 4);
    actor.scoreReward = sony20.MainCanvas.readShort(ad, base + 6);
    actor.cooldownTime = ad[base + 8];
    actor.cooldown = 0;
    actor.boxLeft = ad[base + 11];
    actor.boxTop = ad[base + 12];
    actor.boxRight = ad[base + 13];
    actor.boxBottom = ad[base + 14];
    actor.slotCount = ad[base + 15];
    // At most three fit: shotKinds at 16-18, slotDamage at 19-21 and 5-byte attackSlots at 22-36.
    if (actor.slotCount > 3)
      actor.slotCount = 3; 
    for (i = 0; i < actor.slotCount; i++) {
      actor.shotKinds[i] = ad[base + 16 + i];
      actor.slotDamage[i] = ad[base + 19 + i];
      if (actor.attackSlots[i] != null)
        actor.attackSlots[i] = null; 
      actor.attackSlots[i] = new byte[5];
      actor.attackSlots[i][0] = ad[base + 22 + i * 5];
      actor.attackSlots[i][1] = ad[base + 23 + i * 5];
      actor.attackSlots[i][2] = ad[base + 24 + i * 5];
      actor.attackSlots[i][3] = ad[base + 25 + i * 5];
      actor.attackSlots[i][4] = ad[base + 26 + i * 5];
    } 
    if ((actor.flags & 0x80) != 0) {
      actor.status |= 0x10;
      actor.carryLife = 1;
    } 
  }
  
  // Inserts the current score into the five-entry table; returns its rank or -1.
  private static int insertHighScore() {
    int rank = -1;
    for (int i = 0; i < 5; i++) {
      // The test is strictly greater, so an equal score ranks below the existing one.
      if (gameState.totalScore > highScores[i]) {
        rank = i;
        break;
      } 
    } 
    if (rank >= 0) {
      // Shifts entries down from index 3 and drops the last one. Inserting 350 into
      // 500,400,300,200,100 gives 500,400,350,300,200.
      for (int i = 3; i >= rank; i--)
        highScores[i + 1] = highScores[i]; 
      highScores[rank] = gameState.totalScore;
      return rank;
    } 
    return rank;
  }
  
  private void spawnFlash(int x, int y) {
    SpriteData2 flash;
    (flash = new SpriteData2()).image = imageLoader.getImage(89);
    flash.life = 3;
    flash.imageId = 89;
    // Picks frame 2, 3 or 4 from the tick count. The -8 offsets centre the 16x16 flash on the
    // point.
    flash.frame = (byte)(sony20.SpriteRenderer.blinkCounter % 3 + 2);
    flash.transform = 0;
    flash.frameWidth = 16;
    flash.frameHeight = 16;
    flash.x = (short)(x - 8);
    flash.y = (short)(y - 8);
    addOverlay(flash);
  }
  
  private int spawnCarryable(int x, int y, int direction, int hpPercent) {
    byte[] rec = new byte[] { 90, 0, 0, 0, 0, 20, 0, 0, 16, 1, 
        0, 0, 0, 0, 0 };
    // Flag 0x40 makes spawnFromRecord set carryLife to 2, which hpPercent then replaces.
    sony20.MainCanvas.writeShort((short)64, rec, 13);
    // The pixel position becomes a cell index, and spawnFromRecord puts the actor at that cell's
    // centre.
    rec[2] = (byte)(x / map.halfTileWidth);
    rec[3] = (byte)(y / map.halfTileHeight);
    rec[4] = (byte)direction;
    int id = spawnFromRecord(rec, 0);
    if (hpPercent <= 0)
      hpPercent = 0; 
    units[id].carryLife = (byte)hpPercent;
    return id;
  }
  
  private int spawnItemAt(int itemId, int x, int y) {
    byte[] rec = new byte[] { 0, 0, 0, 0, 0, 21, 0, 0, 0, 0, 
        0, 0, 0, 0, 0 };
    // Flag word 0x408 includes 8, so rec[6] (75) becomes expireDelay rather than
    // respawnDelay.
    sony20.MainCanvas.writeShort((short)1032, rec, 13);
    rec[0] = 80;
    rec[1] = (byte)itemId;
    rec[2] = (byte)(x / map.halfTileWidth);
    rec[3] = (byte)(y / map.halfTileHeight);
    rec[5] = DataLoader.items[itemId][2];
    rec[6] = 75;
    return spawnFromRecord(rec, 0);
  }
  
  private static int addPlatform(int x1, int y1, int x2, int y2) {
    // Returns -1 once the block arrays are full, otherwise the new block's index.
    if (areaCount >= areaLeft.length)
      return -1; 
    areaLeft[areaCount] = x1;
    areaTop[areaCount] = y1;
    areaRight[areaCount] = x2;
    areaBottom[areaCount] = y2;
    areaCount++;
    return areaCount - 1;
  }
  
  private void updateWave(int wave, int direction) {
    EffectData player = gameState.leader;
    // A pending viewLock resolves only once no entity with id 100 or more and flag 2 remains.
    if (gameState.viewLock != 0) {
      boolean cleared = true;
      for (int i = 0; i < unitCount; i++) {
        if ((units[i].id >= 100 && (units[i].flags & 0x2) != 0)) {
          cleared = false;
          break;
        } 
      } 
      if (cleared) {
        // unlockSide holds the stored direction. 1 fixes the left bound at the current view,
        // 0 fixes the right bound one screen past it.
        if (gameState.unlockSide == 1) {
          gameState.arrowSide = 1;
          updateCamera(map.cameraX, map.minY, map.maxX, map.maxY);
        } else if (gameState.unlockSide == 0) {
          gameState.arrowSide = 0;
          updateCamera(map.minX, map.minY, map.cameraX + sony20.Character.screenWidth, map.maxY);
        } else {
          gameState.arrowSide = -1;
        } 
        gameState.viewLock = 0;
        gameState.unlockSide = 0;
        gameState.arrowTimer = 20;
      } 
    } 
    if (wave != 0) {
      applyRecords(Math.abs(wave) + 60, true);
      map.setCell(player.x, 0, 0);
      // With viewLock 0, the camera bounds widen by two screen widths towards the direction.
      if (gameState.viewLock == 0)
        if (direction == 1) {
          updateCamera(map.cameraX, map.minY, map.cameraX + (sony20.Character.screenWidth << 1), map.maxY);
        } else if (direction == 0) {
          updateCamera(map.cameraX - (sony20.Character.screenWidth << 1), map.minY, map.cameraX + (sony20.Character.screenWidth << 1), map.maxY);
        }  
      gameState.viewLock = wave;
      gameState.unlockSide = direction;
    } 
  }
  
  // Drops falling pickups from the top of the view, each followed by a landing sprite.
  private void spawnDrops(EffectData owner, int count, int damage) {
    for (int n = 0; n < count; n++) {
      SpriteData drop;
      (drop = new SpriteData()).anim = new Sprite();
      drop.anim.actionSet = 68;
      drop.anim.action = 0;
      animator.step(drop.anim);
      // Drops start 64 pixels above the view.
      drop.posX = map.cameraX + (sony20.Character.screenWidth >> 1) + randomSigned(sony20.Character.screenWidth >> 1);
      drop.posY = map.cameraY - 64;
      drop.velocityY = 128;
      drop.accelX = 0;
      drop.accelY = (byte)(8 + randomBelow(8));
      drop.time = 6 + randomBelow(6);
      drop.markerX = drop.posX;
      drop.markerY = drop.posY;
      int speed = drop.velocityY;
      // markerY uses the same velocity integration as updateEffects. With velocityY 128, accelY 8
      // and time 6 it adds 17+18+19+20+21+22 = 117.
      for (int step = 0; step < drop.time; step++) {
        speed += drop.accelY;
        drop.markerY += speed >> 3;
      } 
      drop.hitLeft = (byte)-(drop.anim.width >> 1);
      drop.hitTop = (byte)-(drop.anim.height >> 1);
      drop.hitRight = (byte)(drop.anim.width >> 1);
      drop.hitBottom = (byte)(drop.anim.height >> 1);
      // Flags 738 include 0x80, so the landing sprite held in next is queued only when the drop is
      // removed.
      drop.flags = 738;
      drop.owner = owner;
      drop.damage = (byte)damage;
      SpriteData landing;
      (landing = new SpriteData()).anim = new Sprite();
      landing.anim.actionSet = 68;
      landing.anim.action = 2;
      animator.step(landing.anim);
      landing.time = 3;
      landing.velocityY = -64;
      landing.accelY = -8;
      landing.hitLeft = (byte)-(landing.anim.width >> 1);
      landing.hitTop = (byte)-(landing.anim.height >> 1);
      landing.hitRight = (byte)(landing.anim.width >> 1);
      landing.hitBottom = (byte)(landing.anim.height >> 1);
      // Flags 2082 include 0x800, so the landing sprite takes the drop's position when it is
      // queued.
      landing.flags = 2082;
      landing.owner = drop.owner;
      landing.damage = (byte)damage;
      drop.next = landing;
      addEffect(drop);
    } 
  }
  
  // Creates an actor from a 15-byte record; mode 1 takes raw signed cells relative to the player.
  private int spawnFromRecord(byte[] rec, int mode) {
    // Record layout: 0 id, 1 typeId, 2 and 3 cell column and row, 4 direction, 5 image id, 6
    // expire or respawn delay, 7 AI period, 8 AI script, 9 speed, 10 talk id, 11 and 12 params,
    // 13-14 flag word.
    if (rec == null)
      return -1; 
    // At most 64 actors. A full table rejects the record with -1.
    if (unitCount >= 64)
      return -1; 
    short x;
    short y;
    if (mode == 1) {
      // Cells convert to the cell centre. With halfTileWidth 16, column 3 gives 3*16+8 = 56.
      x = (short)(rec[2] * map.halfTileWidth + map.halfTileWidth / 2);
      y = (short)(rec[3] * map.halfTileHeight + map.halfTileHeight / 2);
    } else {
      x = (short)(sony20.MainCanvas.unsignedByte(rec[2]) * map.halfTileWidth + map.halfTileWidth / 2);
      y = (short)(sony20.MainCanvas.unsignedByte(rec[3]) * map.halfTileHeight + map.halfTileHeight / 2);
    } 
    // Flag 0x20 marks a camera focus point rather than an actor, so no slot is used.
    if ((sony20.MainCanvas.readShort(rec, 13) & 0x20) != 0) {
      if (rec[1] > 0)
        map.setCell(x, rec[1], rec[4]); 
      return -1;
    } 
    if (mode == 1)
      x += gameState.leader.x; 
    if (units[unitCount] != null)
      clearUnitData(units[unitCount]); 
    EffectData actor = units[unitCount] = new EffectData();
    actor.sprite = new Sprite();
    ActionRunner.reset(actor.sprite);
    actor.id = rec[0];
    actor.typeId = rec[1];
    actor.x = x;
    actor.homeX = x;
    actor.y = y;
    actor.homeY = y;
    actor.startDirection = actor.direction = rec[4];
    actor.sprite.actionSet = rec[5];
    actor.sprite.action = 0;
    actor.aiPeriod = actor.aiTimer = (byte)(rec[7] / 1);
    actor.aiScript = rec[8];
    actor.speed = rec[9];
    actor.talkId = rec[10];
    actor.drop[0] = rec[11];
    actor.drop[1] = rec[12];
    // Only the low 16 flag bits come from the record. Higher bits such as 0x20000, 0x800000 and
    // 0x10000000 are set while running.
    actor.flags = sony20.MainCanvas.toUnsignedShort(sony20.MainCanvas.readShort(rec, 13));
    if ((actor.flags & 8) != 0) {
      actor.expireDelay = actor.expireTimer = (short)sony20.MainCanvas.unsignedByte(rec[6]);
    } else {
      actor.respawnDelay = actor.respawnTimer = (short)sony20.MainCanvas.unsignedByte(rec[6]);
    } 
    // The low bit of direction picks the facing frame.
    actor.sprite.action += actor.direction & 1;
    animator.step(actor.sprite);
    // The default box spans the sprite width centred on x and its full height above y. The box
    // table or readActorStats may replace it.
    actor.boxLeft = (byte)-(actor.sprite.width >> 1);
    actor.boxTop = (byte)-actor.sprite.height;
    actor.boxRight = (byte)(actor.sprite.width >> 1);
    actor.boxBottom = 0;
    if (actor.typeId != 0)
      if ((actor.flags & 0x10) != 0) {
        byte[] boxes = DataLoader.data;
        int bp = DataLoader.boxOffset;
        int count = sony20.MainCanvas.unsignedByte(boxes[bp + 2]);
        bp += 3;
        if (actor.typeId <= count) {
          // Box entries are 6 bytes after a 3-byte header whose third byte is the count. A typeId
          // equal to the count is still read.
          int base = bp + actor.typeId * 6 + 2;
          actor.boxLeft = boxes[base + 0];
          actor.boxTop = boxes[base + 1];
          actor.boxRight = boxes[base + 2];
          actor.boxBottom = boxes[base + 3];
        } 
      } else if ((actor.flags & 3) != 0) {
        readActorStats(actor, actor.typeId);
      }  
    if ((actor.flags & 0x40) != 0)
      actor.carryLife = 2; 
    if ((actor.flags & 1) != 0) {
      // A player record for another player type is dropped. unitCount stays, so the next spawn
      // overwrites the slot.
      if (gameState.heroId != actor.id) {
        clearUnitData(units[unitCount]);
        return -1;
      } 
      short[] stats = DataLoader.loadRecord(input, 1);
      actor.power = 0;
      actor.maxPower = stats[3];
      actor.chargeLeft = actor.comboLevel = (byte)stats[4];
      gameState.leader = actor;
    } 
    unitCount++;
    return unitCount - 1;
  }
  
  private static void addGauge(EffectData actor, int amount) {
    actor.power += amount;
    if (actor.power < 0)
      actor.power = 0; 
    if (actor.power >= actor.maxPower)
      actor.power = actor.maxPower; 
  }
  
  private void spawnHitSpark(EffectData actor) {
    SpriteData spark;
    (spark = new SpriteData()).owner = null;
    spark.anim = new Sprite();
    spark.anim.actionSet = 81;
    spark.anim.action = actor.direction & 1;
    spark.posX = actor.x;
    spark.posY = actor.y - actor.sprite.height;
    spark.velocityX = 0;
    spark.velocityY = 0;
    spark.time = 2;
    addEffect(spark);
  }
  
  private void spawnImpact(int x, int y) {
    SpriteData impact;
    (impact = new SpriteData()).owner = null;
    impact.anim = new Sprite();
    impact.anim.actionSet = 88;
    impact.anim.action = 0;
    impact.posX = x;
    impact.posY = y;
    impact.velocityX = 0;
    impact.velocityY = 0;
    impact.time = 2;
    addEffect(impact);
  }
  
  private static void addLife(EffectData actor, int amount) {
    actor.hp += amount;
    if (actor.hp < 0)
      actor.hp = 0; 
    if (actor.hp >= actor.maxHp)
      actor.hp = actor.maxHp; 
  }
  
  // Amounts of 1000 or more go to the score, smaller ones to pendingScore.
  private static void addScore(int amount) {
    if (amount >= 1000) {
      gameState.totalScore += amount;
      return;
    } 
    gameState.pendingScore += amount;
  }
  
  private void addOverlay(SpriteData2 overlay) {
    SpriteData2[] list = this.overlays;
    // Fills from the top index down. With all 64 slots taken, the overlay is dropped and
    // overlayCount is unchanged.
    for (int i = 63; i >= 0; i--) {
      if (list[i] == null) {
        list[i] = overlay;
        overlayCount++;
        return;
      } 
    } 
  }
  
  private void spawnDust(EffectData owner, int x, int y, int count) {
    for (int n = 0; n < count; n++) {
      SpriteData dust;
      (dust = new SpriteData()).anim = new Sprite();
      dust.anim.actionSet = 85;
      dust.anim.action = 0;
      animator.step(dust.anim);
      dust.posX = x + randomSigned(20) * 2;
      dust.posY = y - randomBelow(10) * 2;
      dust.velocityY = -16;
      dust.accelX = (byte)randomSigned(8);
      dust.accelY = (byte)(4 + randomBelow(8));
      dust.time = 5;
      dust.trailLife = 5;
      dust.owner = owner;
      addEffect(dust);
    } 
  }
  
  private void startTalk(EffectData actor, int talkIndex) {
    // Bit 0x10000000 marks an actor already in a dialogue; it is set below.
    if ((actor.flags & 0x10000000) != 0)
      return; 
    if (talkData == null)
      talkData = input.readResource("/talks.dat"); 
    for (int i = 0; i < talkActors.length; i++) {
      // A talk id already showing is not started twice.
      if (talkActors[i] != null && talkActors[i].talkId == talkIndex)
        return; 
    } 
    int slot;
    // find the first free dialogue slot
    for (slot = 0; slot < talkActors.length && talkActors[slot] != null; slot++) {}
    if (slot >= talkActors.length)
      return; 
    talkActors[slot] = actor;
    talkActors[slot].flags |= 0x10000000;
    talkActors[slot].scriptStart = sony20.MainCanvas.readShort(talkData, talkIndex * 2);
    talkActors[slot].scriptPos = 0;
    updateCamera(map.minX, map.minY, map.maxX, map.maxY);
  }
  
  private static void clearEffects() {
    // Clears every slot up to maxEffects, not just the first effectCount.
    for (int i = maxEffects - 1; i >= 0; i--) {
      if (effects[i] != null) {
        effects[i].anim = null;
        effects[i].owner = null;
      } 
      effects[i] = null;
    } 
    effectCount = 0;
  }
  
  private void updateEffects() {
    if (effectCount <= 0)
      return; 
    SpriteData[] list = effects;
    for (int i = effectCount - 1; i >= 0; i--) {
      SpriteData sprite = list[i];
      sprite.time--;
      if (sprite.time > 0) {
        // Flag 8 sprites grow the box edge on the side of velocityX instead of moving.
        if ((sprite.flags & 8) != 0) {
          if (sprite.velocityX < 0) {
            sprite.hitLeft += sprite.velocityX >> 3;
          } else {
            sprite.hitRight += sprite.velocityX >> 3;
          } 
        } else {
          sprite.velocityX += sprite.accelX;
          sprite.velocityY += sprite.accelY;
          sprite.posX += sprite.velocityX >> 3;
          sprite.posY += sprite.velocityY >> 3;
        } 
      } else {
        sprite.flags &= sony20.MainCanvas.invertBits(2);
        sprite.linger--;
        if ((sprite.flags & 8) != 0)
          sprite.linger = 0; 
      } 
    } 
    // Removal runs backwards, so shifting later entries down never skips an unvisited sprite. The
    // order of the rest is kept.
    for (int i = effectCount - 1; i >= 0; i--) {
      SpriteData sprite;
      // A sprite goes only after both time and linger are spent.
      if ((sprite = list[i]).time <= 0 && sprite.linger <= 0) {
        if ((sprite.flags & 4) != 0)
          spawnSparks(sprite.owner, sprite.posX, sprite.posY, 4, 3, sprite.damage); 
        if ((sprite.flags & 0x80) != 0 && sprite.next != null) {
          if ((sprite.next.flags & 0x800) != 0) {
            sprite.next.posX = sprite.posX;
            sprite.next.posY = sprite.posY;
          } 
          addEffect(sprite.next);
        } 
        effects[i].anim = null;
        effects[i].owner = null;
        effects[i].next = null;
        effects[i] = null;
        for (int j = i; j < effectCount - 1; j++) {
          effects[j] = effects[j + 1];
          effects[j + 1] = null;
        } 
        effectCount--;
      } 
    } 
  }
  
  private void resetBanner() {
    bannerFrame = 0;
  }
  
  private void initRanking(int recordScore) {
    newRank = -1;
    // A zero recordScore leaves the rank at -1, so nothing is saved.
    if (recordScore != 0)
      newRank = insertHighScore(); 
    rankingPanelAnim = 12;
    rankingState = 0;
  }
  
  private void initContinueDialog() {
    continueChoice = 0;
    continuePanelAnim = 10;
    continueState = 0;
  }
  
  private void initEnding() {
    saveSlot(9);
    unlocked = true;
    endingState = 0;
  }
  
  private void initGameOver() {
    soundPlayer.play(4, 1);
    gameOverState = 0;
  }
  
  private void openMenu(int mode, boolean titleMode) {
    menuDirty = true;
    this.titleMode = titleMode;
    helpText = null;
    menuCursor = 0;
    menuRollFrames = -1;
    menuRoll = 0;
    menuRollStep = 0;
    menuPanelAnim = 10;
    // Mode 8 only sets menuPhase and leaves inMenu and paused as they were.
    if (mode == 8) {
      menuPhase = 9999;
      return;
    } 
    inMenu = true;
    if (this.titleMode) {
      menuPhase = 10;
      menuItemCount = 6;
      keyRepeatRate = 2;
      // An unlocked title menu has 7 items.
      if (unlocked) {
        menuItemCount = 7;
        return;
      } 
    } else {
      paused = true;
      menuPhase = 20;
      menuItemCount = 6;
      keyRepeatRate = 2;
    } 
  }
  
  private void initTitle() {
    soundPlayer.play(0, 0);
    openingState = 0;
  }
  
  // Splits the image into 8x8 cells for the dissolve effect.
  private void startDissolve(Image image) {
    this.tileImage = image;
    // Rounds up so partial edge cells count. A 100x60 image gives 13 by 8 = 104 cells.
    tileColumns = image.getWidth() / 8;
    if (image.getWidth() % 8 != 0)
      tileColumns++; 
    tileRows = image.getHeight() / 8;
    if (image.getHeight() % 8 != 0)
      tileRows++; 
    tileCount = tileColumns * tileRows;
    tileFadeState = 0;
  }
  
  private void slideHud(int mode) {
    if (mode == 8) {
      hudState = 80;
      return;
    } 
    hudVisible = true;
    hudState = 0;
  }
  
  private static void startAttack(EffectData actor, int state) {
    // Flag 0x20000 makes this run once per actor until it is cleared.
    if ((actor.flags & 0x20000) != 0)
      return; 
    actor.flags |= 0x20000;
    if ((actor.flags & 1) != 0) {
      if (actor.attackTimer <= 0)
        actor.comboHits = 0; 
      // The combo restarts when the attack timer has run out or the step has reached the count in
      // attackSlots[0][0].
      if (actor.comboHits >= actor.attackSlots[0][0])
        actor.comboHits = 0; 
      // Down frame is 10 plus twice the combo step plus facing, so step 1 with facing 1 gives 13.
      actor.sprite.action = 10 + (actor.comboHits << 1) + (actor.direction & 1);
      animator.step(actor.sprite);
    } 
    actor.attackState = state;
  }
  
  // A damage of 0 or less takes the attacker's own damage and plays the hit sound.
  private void applyHit(EffectData attacker, EffectData target, int damage) {
    if (attacker != null && target != null) {
      // Hits are ignored while the target has any of flags 0x818078. Every hit sets 0x800000, so
      // the target takes no further hit until that bit is cleared.
      if ((target.status & 5) == 0 && (target.flags & 0x818078) == 0) {
        // A target carrying 0x40000000 can be hit only by an attacker that also carries it.
        if ((attacker.flags & 0x40000000) == 0 && (target.flags & 0x40000000) != 0)
          return; 
        // Flag 4 targets are not damaged normally. They are marked hit, their life drops to 0 and
        // they are pushed 4 pixels away and 4 up.
        if ((target.flags & 4) != 0) {
          target.flags |= 0x800000;
          target.knockback = 0;
          target.stunTimer = 0;
          target.hp = 0;
          if (attacker.direction == 0) {
            target.x -= 4;
          } else {
            target.x += 4;
          } 
          target.y -= 4;
          return;
        } 
        if (target.sprite == null)
          return; 
        if ((target.flags & 0x100) == 0)
          if (attacker.direction == 0) {
            tryMove(target, -6, 0);
          } else {
            tryMove(target, 6, 0);
          }  
        // The sound plays only when damage is exactly 0. A negative damage still falls back to
        // damageOf(attacker) below, but silently.
        if (damage == 0)
          if ((target.flags & 1) != 0) {
            soundPlayer.play(9, 1);
          } else {
            soundPlayer.play(13, 1);
          }  
        if ((target.flags & 0x180) == 0)
          target.knockback++; 
        target.flags |= 0x800000;
        target.stunTimer = 2;
        if (target.sprite != null) {
          target.sprite.action = 4 + (target.direction & 1);
          animator.step(target.sprite);
        } 
        int amount;
        if (damage > 0) {
          amount = damage;
        } else {
          amount = damageOf(attacker);
        } 
        addLife(target, -amount);
        // The target gains half the damage as gauge and the attacker a tenth, so 25 damage gives
        // 12 and 2.
        addGauge(target, amount / 2);
        addGauge(attacker, amount / 10);
        spawnHitSpark(target);
        if (attacker != null) {
          byte spread = target.boxRight;
          // The impact is placed at the vertical middle of the attacker's current slot box: its
          // top offset plus half its height.
          int impactY = attacker.y + attacker.attackSlots[attacker.slot][2] + (attacker.attackSlots[attacker.slot][4] >> 1);
          // spread is kept at 1 or more before it goes to randomSigned.
          if (spread <= 0)
            spread = 1; 
          spawnImpact(target.x + randomSigned(spread), impactY);
        } 
        // knockback 10 marks a target whose life has run out.
        if (target.hp <= 0)
          target.knockback = 10; 
        return;
      } 
      return;
    } 
  }
  
  private void openSaveScreen(int mode, boolean saving, int returnState) {
    this.saveReturnState = returnState;
    if (mode == 8) {
      saveState = 80;
      return;
    } 
    this.saving = saving;
    saveState = 0;
  }
  
  private void initCharSelect() {
    charChoice = 0;
    charPanelAnim = 12;
    charSelectState = 0;
  }
  
  private void openSkillMenu(int mode, int phase) {
    skillMenuOffsetY = 30;
    if (mode == 8) {
      this.skillMenuState = 80;
      return;
    } 
    gameState.skillMenuOpen = true;
    this.skillMenuState = phase;
  }
  
  private void initStageIntro() {
    soundPlayer.play(2, 1);
    // Releases image bank entries 1 to 9.
    for (int i = 1; i < 10; i++)
      ImageCache.clearImage(i); 
    stageIntroState = 0;
  }
  
  private void initStageClear() {
    soundPlayer.play(3, 1);
    stageClearState = 0;
  }
  
  private void startPan(int panStepX, int panStepY, int panSteps) {
    panActor = null;
    panSpeed = 0;
    this.panStepsLeft = panSteps;
    this.panDeltaX = panStepX;
    this.panDeltaY = panStepY;
    panTargetX = panStartX = viewCenterX + panStepX * panSteps;
    panTargetY = panStartY = viewCenterY + panStepY * panSteps;
  }
  
  // Moves the view by fixed steps first, then towards the target, following the focus actor if set.
  private void updatePan() {
    if (panStepsLeft > 0) {
      panStepsLeft--;
      viewCenterX += this.panDeltaX;
      viewCenterY += this.panDeltaY;
    } else {
      int stepX = this.panDeltaX;
      int stepY = this.panDeltaY;
      if (panActor != null) {
        scrollToActor(panActor, panMode);
        int speed;
        if ((speed = this.panSpeed) <= 0)
          speed = map.halfTileWidth; 
        // While the target is more than four times speed away, the step becomes speed with the pan
        // step's sign. Y uses speed minus 2.
        if ((Math.abs(viewCenterX - panTargetX) >> 2) >= speed)
          if (stepX < 0) {
            stepX = -speed;
          } else {
            stepX = speed;
          }  
        int speedY = speed - 2;
        if ((Math.abs(viewCenterY - panTargetY) >> 2) >= speedY)
          if (stepY < 0) {
            stepY = -speedY;
          } else {
            stepY = speedY;
          }  
      } 
      viewCenterX += stepX;
      // Clamping stops the view at the target instead of overshooting it.
      if (stepX < 0) {
        if (viewCenterX <= panTargetX)
          viewCenterX = panTargetX; 
      } else if (viewCenterX >= panTargetX) {
        viewCenterX = panTargetX;
      } 
      viewCenterY += stepY;
      if (stepY < 0) {
        if (viewCenterY <= panTargetY)
          viewCenterY = panTargetY; 
      } else if (viewCenterY >= panTargetY) {
        viewCenterY = panTargetY;
      } 
    } 
    map.centerOn(viewCenterX, viewCenterY);
  }
  
  private void handleRankingInput() {
    switch (rankingState) {
      // State 20 waits for key 5, and updateRanking then finishes at 80.
      case 20:
        if (input.isAnyPressed(5))
          rankingState = 80; 
        break;
      default:
        break;
    } 
  }
  
  private boolean updateRanking() {
    switch (rankingState) {
      case 0:
        rankingState = 10;
        break;
      case 10:
        rankingState = 15;
        break;
      case 15:
        // Starting at 12 and falling by 2, the fade takes six frames.
        rankingPanelAnim -= 2;
        if (rankingPanelAnim <= 0)
          rankingState = 20; 
        break;
      case 80:
      case 100:
        menuDirty = true;
        // Only a ranked score (insertHighScore gave 0 or more) is saved.
        if (newRank >= 0)
          saveChart(); 
        if (titleMode)
          soundPlayer.play(0, 0); 
        return true;
      default:
        break;
    } 
    return false;
  }

    private void handleMenuInput() {
        if (this.menuPhase == 50) {
            if (this.input.isAnyPressed(5)) {
                // Paging. When the last page is already shown, the message closes and the menu
                // returns to state 20; otherwise the view advances one page. With 25 lines and 10
                // per page, helpTopLine goes 0 to 10 to 20, and at 20 (> 15) the message closes.
                if (this.helpTopLine > this.helpLineCount - this.helpLinesPerPage) {
                    this.menuDirty = true;
                    this.helpText = null;
                    if (this.titleMode) {
                        this.soundPlayer.play(0, 0);
                    }
                    this.menuPhase = 20;
                    return;
                }
                this.menuDirty = true;
                this.helpTopLine += this.helpLinesPerPage;
                return;
            }
        } else {
            if (this.menuPhase == 60) {
                return;
            }
            if (this.menuPhase == 70) {
                handleRankingInput();
                return;
            }
            if (this.menuPhase == 20) {
                // In title mode a cursor move sets menuRollFrames to 4. The counter then reads 3, 2,
                // 1 and 0 on the next frames, so the scroll is applied four times at 4 px each,
                // which is 16 px or one row. Cursor keys are ignored until it drops below 0.
                this.menuRollFrames--;
                if (this.menuRollFrames >= 0) {
                    // Adding 1600 * menuItemCount before the % keeps the left side non-negative,
                    // because Java's % keeps the sign of the dividend and menuRollStep can be -4.
                    // With 7 items, menuRoll 0 and step -4, this gives (0 - 4 + 11200) % 112 =
                    // 108, so menuRoll always stays in [0, 16 * menuItemCount).
                    this.menuRoll = (this.menuRoll + this.menuRollStep + 1600 * this.menuItemCount) % (16 * this.menuItemCount);
                }
                // The first key pair moves the cursor up and the second moves it down. Both are
                // accepted only once menuRollFrames < 0, that is, after the previous title-mode
                // scroll has finished.
                if ((!this.input.isRepeated(65, this.keyRepeatRate) && !this.input.isRepeated(114, this.keyRepeatRate)) || this.menuRollFrames >= 0) {
                    if ((this.input.isRepeated(70, this.keyRepeatRate) || this.input.isRepeated(120, this.keyRepeatRate)) && this.menuRollFrames < 0) {
                        this.menuCursor++;
                        // Adding menuItemCount before % wraps without going negative. With 7
                        // items, cursor 6 + 1 gives (7 + 7) % 7 = 0. Below, cursor 0 - 1
                        // gives (-1 + 7) % 7 = 6.
                        this.menuCursor = (this.menuCursor + this.menuItemCount) % this.menuItemCount;
                        this.menuRollFrames = 0;
                        if (this.titleMode) {
                            this.resetBanner();
                            this.menuRollStep = -4;
                            this.menuRollFrames = 4;
                        }
                        this.menuDirty = true;
                    }
                } else {
                    this.menuCursor--;
                    this.menuCursor = (this.menuCursor + this.menuItemCount) % this.menuItemCount;
                    this.menuRollFrames = 0;
                    if (this.titleMode) {
                        this.resetBanner();
                        this.menuRollStep = 4;
                        this.menuRollFrames = 4;
                    }
                    this.menuDirty = true;
                }
                if (!this.titleMode && (this.input.isKeyPressed(57) || this.input.isKeyPressed(115))) {
                    this.openMenu(8, false);
                    this.menuDirty = true;
                    return;
                }
                // Every confirmation plays sound 10 first, whatever entry is chosen.
                if (this.input.isKeyPressed(58) || this.input.isKeyPressed(72) || this.input.isKeyPressed(113) || this.input.isKeyPressed(117)) {
                    this.menuDirty = true;
                    this.soundPlayer.play(10, 1);
                    // In title mode this goes through states 80, 81 and 85 (fade 13, then
                    // restart). In game it plays track 1 and fades out.
                    if (this.menuCursor == 0) {
                        if (this.titleMode) {
                            this.menuPhase = 80;
                            return;
                        }
                        this.soundPlayer.play(1, 0);
                        this.openMenu(8, false);
                        return;
                    }
                    // screenState 300 routes paint to renderSave. The last openSaveScreen argument
                    // depends on title mode.
                    if (this.menuCursor == 1) {
                        if (this.titleMode) {
                            this.openSaveScreen(1, false, 10);
                        } else {
                            this.openSaveScreen(1, false, 20);
                        }
                        this.openMenu(8, false);
                        this.screenState = 300;
                        return;
                    }
                    if (this.menuCursor == 2) {
                        this.helpText = this.textBox.loadMessage(6);
                        // The line height of fontHeight + 1 and the width of 160 must match the
                        // values passed to drawTextPage in drawMenu, or the page count disagrees
                        // with what is drawn. With fontHeight 15, this gives 10 lines per page.
                        this.helpLinesPerPage = 160 / (this.drawer.fontHeight + 1);
                        this.helpLineCount = this.drawer.countLines(this.helpText, 160);
                        this.helpTopLine = 0;
                        this.menuPanelAnim = 14;
                        this.menuPhase = 50;
                        return;
                    }
                    // Toggles music. When it is switched back on, track 0 plays in title mode and
                    // track 1 plays otherwise.
                    if (this.menuCursor == 3) {
                        if (this.musicOn) {
                            this.musicOn = false;
                            this.soundPlayer.stop();
                            this.soundPlayer.setEnabled(false);
                            return;
                        }
                        this.musicOn = true;
                        this.soundPlayer.setEnabled(true);
                        if (this.titleMode) {
                            this.soundPlayer.play(0, 0);
                            return;
                        }
                        this.soundPlayer.play(1, 0);
                        return;
                    }
                    if (this.menuCursor == 4) {
                        this.initRanking(0);
                        this.menuPhase = 70;
                        return;
                    }
                    // Outside title mode this fades out to screenState 0. In title mode it quits
                    // only while finished is false.
                    if (this.menuCursor == 5) {
                        if (!this.titleMode) {
                            this.openMenu(8, false);
                            this.screenState = 0;
                            return;
                        }
                        if (!this.finished) {
                            Obvavik.quit();
                            return;
                        }
                    } else if (this.menuCursor == 6) {
                        this.initCharSelect();
                        this.menuPhase = 60;
                        return;
                    }
                }
            }
        }
    }

    private void updateMenu() {
        switch (this.menuPhase) {
            case 10:
                startDissolve(this.imageLoader.getImage(116));
                menuIntroTimer = 8;
                this.menuPhase = 11;
                return;
            case 11:
                // The four title pieces are only spawned once the tile fly-in of image 116 reports
                // done.
                if (updateFadeTiles()) {
                    // four title pieces slide in from the screen edges
                    Image bannerImg = this.imageLoader.getImage(114);
                    SpriteData sprite1;
                    (sprite1 = new SpriteData()).anim = new Sprite();
                    sprite1.anim.srcX = 0;
                    sprite1.anim.srcY = 0;
                    sprite1.anim.imageId = 114;
                    sprite1.anim.transform = 0;
                    sprite1.anim.width = (short) bannerImg.getWidth();
                    sprite1.anim.height = (short) bannerImg.getHeight();
                    sprite1.posX = bannerImg.getWidth();
                    sprite1.posY = 1;
                    // The shift binds after the subtraction, so the formula is -((viewWidth / 9 -
                    // 2) * 8). With a view width of 176: -(17 * 8) = -136.
                    sprite1.velocityX = -(sony20.Character.screenWidth / 9 - 2 << 3);
                    sprite1.accelX = -16;
                    sprite1.time = 8;
                    sprite1.linger = 100;
                    sprite1.trailLife = 5;
                    sprite1.flags = 4112;
                    addEffect(sprite1);
                    Image img111 = this.imageLoader.getImage(111);
                    SpriteData sprite2;
                    (sprite2 = new SpriteData()).anim = new Sprite();
                    sprite2.anim.srcX = 0;
                    sprite2.anim.srcY = 0;
                    sprite2.anim.imageId = 111;
                    sprite2.anim.transform = 0;
                    sprite2.anim.width = (short) img111.getWidth();
                    sprite2.anim.height = (short) img111.getHeight();
                    sprite2.posX = -sprite2.anim.width;
                    // Each slide-in sprite uses the same y as the static copy drawn in drawMenu
                    // once menuIntroTimer reaches 0 (1, 35, 38, 88). This avoids a jump when the
                    // effects are cleared. Change these values together.
                    sprite2.posY = 35;
                    sprite2.velocityX = (img111.getWidth() / 7 << 3) + 1;
                    sprite2.accelX = 16;
                    sprite2.time = 6;
                    sprite2.linger = 100;
                    sprite2.trailLife = 5;
                    sprite2.flags = 4112;
                    addEffect(sprite2);
                    Image img112 = this.imageLoader.getImage(112);
                    SpriteData sprite3;
                    (sprite3 = new SpriteData()).anim = new Sprite();
                    sprite3.anim.srcX = 0;
                    sprite3.anim.srcY = 0;
                    sprite3.anim.imageId = 112;
                    sprite3.anim.transform = 0;
                    sprite3.anim.width = (short) img112.getWidth();
                    sprite3.anim.height = (short) img112.getHeight();
                    sprite3.posX = sony20.Character.screenWidth;
                    sprite3.posY = 38;
                    // The + 1 is applied after negation, so here and for sprite4 the speed
                    // magnitude is one less than the computed value.
                    sprite3.velocityX = -(img112.getWidth() / 7 << 3) + 1;
                    sprite3.accelX = -16;
                    sprite3.time = 6;
                    sprite3.linger = 100;
                    sprite3.trailLife = 5;
                    sprite3.flags = 4112;
                    addEffect(sprite3);
                    Image img113 = this.imageLoader.getImage(113);
                    SpriteData sprite4;
                    (sprite4 = new SpriteData()).anim = new Sprite();
                    sprite4.anim.srcX = 0;
                    sprite4.anim.srcY = 0;
                    sprite4.anim.imageId = 113;
                    sprite4.anim.transform = 0;
                    sprite4.anim.width = (short) img113.getWidth();
                    sprite4.anim.height = (short) img113.getHeight();
                    sprite4.posX = sony20.Character.screenWidth + 10;
                    sprite4.posY = 88;
                    sprite4.velocityX = -(img113.getWidth() / 8 << 3) + 1;
                    sprite4.accelX = -16;
                    sprite4.time = 6;
                    sprite4.linger = 100;
                    sprite4.trailLife = 5;
                    sprite4.flags = 4112;
                    addEffect(sprite4);
                    menuIntroTimer = 8;
                    this.menuPhase = 15;
                    return;
                }
                break;
            case 15:
                // Waits 8 frames after the pieces are spawned, then clears them and opens the menu
                // in state 20.
                menuIntroTimer--;
                updateEffects();
                if (menuIntroTimer <= 0) {
                    menuIntroTimer = 0;
                    clearEffects();
                    this.menuPhase = 20;
                    return;
                }
                break;
            case 60:
                if (updateCharSelect()) {
                    openMenu(8, false);
                    return;
                }
                break;
            case 70:
                if (updateRanking()) {
                    this.menuPhase = 20;
                    return;
                }
                break;
            case 80:
                this.transition.start(13);
                this.menuPhase = 81;
                return;
            case 81:
                if (this.transition.update()) {
                    this.menuPhase = 85;
                    return;
                }
                break;
            case 85:
                // restart is called every frame until isIntroDone reports true.
                restart();
                if (isIntroDone()) {
                    openMenu(8, false);
                    return;
                }
                break;
            // One extra frame in 9999 lets drawMenu render that state once before paused and
            // inMenu are turned off.
            case 9999:
                this.menuPhase = 10000;
                return;
            case 10000:
                this.paused = false;
                this.inMenu = false;
                break;
            default:
                break;
        }
    }

    private void drawMenu() {
        if (this.menuPhase == 9999) {
            if (this.titleMode) {
                return;
            }
            drawBattle();
        } else if (this.menuPhase == 50) {
            if (this.helpText != null) {
                // The frame grows by 2 per frame from 14, which takes 7 frames. Text is drawn only
                // when the frame is fully open, and dirty stays set until then to force a repaint.
                this.menuPanelAnim -= 2;
                if (this.menuPanelAnim <= 0) {
                    this.menuPanelAnim = 0;
                } else {
                    this.menuDirty = true;
                }
                // The shift binds after the subtraction, so this centres a 168-wide panel. With a
                // view width of 176, left is 4.
                int left = sony20.Character.screenWidth - 168 >> 1;
                int top = sony20.Character.screenHeight - 180 >> 1;
                TextBox.drawFrame(left, top, 14 - this.menuPanelAnim, 15, 0);
                top += 10;
                left += 12;
                if (this.menuPanelAnim <= 0) {
                    this.drawer.drawTextPage(this.helpText, this.drawer.fontHeight + 1, 160, this.helpTopLine, this.helpLinesPerPage, left, top, 0);
                }
            }
        } else if (this.menuPhase == 60) {
            renderCharSelect();
        } else if (this.menuPhase == 70) {
            drawRankings();
        } else if (this.menuPhase >= 80 && this.menuPhase < 90) {
            if (this.menuPhase < 85) {
            }
        } else if (this.menuPhase >= 10 && this.menuPhase <= 20) {
            if (this.titleMode) {
                this.drawer.fillRect(0, 0, sony20.Character.clipWidth, sony20.Character.clipHeight, 0);
                if (menuIntroTimer <= 0) {
                    Image hudA = this.imageLoader.getImage(123);
                    Image hudB = this.imageLoader.getImage(121);
                    Image hudC = this.imageLoader.getImage(122);
                    int width = hudB.getWidth();
                    int tableX = sony20.Character.screenWidth - width >> 1;
                    // the menu entries form a rolling drum around the cursor row
                    for (int row = 0; row < this.menuItemCount; row++) {
                        int srcRow = (row + (4 + this.menuItemCount - 6)) % this.menuItemCount;
                        // This uses the same non-negative wrap as menuRoll in handleMenuInput. Row
                        // offsets stay in [0, 16 * menuItemCount), so a row pushed past the bottom
                        // reappears at the top. srcRow shifts the strip by menuItemCount - 2; with
                        // 7 items, row 0 shows strip row 5.
                        this.drawer.drawRegion(hudB, 0, srcRow * 16, width, 16, tableX, 104 + (row * 16 + GameCanvas.menuRoll + 1600 * this.menuItemCount) % (16 * this.menuItemCount));
                        // Slot 3 is the music entry, the same index toggled by menuCursor 3 in
                        // handleMenuInput. This overlay marks it as off.
                        if (srcRow == 3 && !this.musicOn) {
                            this.drawer.drawImage(hudC, tableX, 104 + (row * 16 + GameCanvas.menuRoll + 1600 * this.menuItemCount) % (16 * this.menuItemCount));
                        }
                    }
                    for (int row = 0; row < 6; row++) {
                        this.drawer.drawImage(hudA, row * 32, 112);
                    }
                    // These two fills black out everything outside the band that starts at y 112
                    // and is hudA's height tall. Together they hide the drum rows that wrapped.
                    // Everything drawn after this point (cursor icon, title art) must stay below
                    // the fills or it would be erased.
                    this.drawer.fillRect(0, 0, sony20.Character.clipWidth, 112, 0);
                    this.drawer.fillRect(0, 112 + hudA.getHeight(), sony20.Character.clipWidth, sony20.Character.clipHeight, 0);
                    this.drawBanner(tableX - 8, 149);
                    Image image3;
                    if ((image3 = this.imageLoader.getImage(116)) != null) {
                        this.drawer.drawImage(image3, sony20.Character.screenWidth - image3.getWidth() >> 1, 0);
                    }
                    Image image4;
                    if ((image4 = this.imageLoader.getImage(111)) != null) {
                        this.drawer.drawImage(image4, 11, 35);
                    }
                    Image image5;
                    if ((image5 = this.imageLoader.getImage(112)) != null) {
                        this.drawer.drawImage(image5, sony20.Character.screenWidth - image5.getWidth() - 11, 38);
                    }
                    Image image6;
                    if ((image6 = this.imageLoader.getImage(113)) != null) {
                        this.drawer.drawImage(image6, sony20.Character.screenWidth - image6.getWidth(), 88);
                    }
                    Image image7;
                    if ((image7 = this.imageLoader.getImage(114)) != null) {
                        this.drawer.drawImage(image7, 2, 1);
                    }
                } else if (this.menuPhase >= 11 && this.menuPhase <= 15) {
                    Image hudA = this.imageLoader.getImage(116);
                    this.drawBitmapAt(sony20.Character.screenWidth - hudA.getWidth() >> 1, 0);
                }
                this.drawEffects(0, 0);
                drawOverlayItems();
                Image hudD;
                if ((hudD = this.imageLoader.getImage(115)) != null) {
                    this.drawer.drawImage(hudD, (sony20.Character.screenWidth - hudD.getWidth()) / 2, sony20.Character.screenHeight - 12);
                }
            } else {
                int lineHeight = this.drawer.fontHeight + 2;
                String[] labels = {"\u7e7c\u7e8c\u904a\u6232", "\u8b80\u53d6\u9032\u5ea6", "\u904a\u6232\u8aaa\u660e", null, "\u6392 \u884c \u699c", "\u56de\u5230\u6a19\u984c"};
                String[] musicLabels = {"\u97f3\u6a02 (\u958b)", "\u97f3\u6a02 (\u95dc)"};
                // The scene is redrawn under the panel on every frame that menuPanelAnim is still >= 0
                // after the decrement, including the frame it reaches 0. Only after that does the
                // growing frame stop being repainted over the scene.
                this.menuPanelAnim -= 2;
                if (this.menuPanelAnim < 0) {
                    this.menuPanelAnim = 0;
                } else {
                    drawBattle();
                    this.menuDirty = true;
                }
                int panelX = sony20.Character.screenWidth - 144 >> 1;
                int panelY = sony20.Character.screenHeight - 168 >> 1;
                // Every label uses the x centred for labels[0], so all labels line up on that edge.
                int textX = panelX + (144 - this.drawer.stringWidth(labels[0]) >> 1);
                int textY = panelY + 16;
                if (this.menuDirty) {
                    TextBox.drawFrame(panelX, panelY, 12 - this.menuPanelAnim, 14, 0);
                    if (this.menuPanelAnim > 0) {
                        return;
                    }
                    int index = 0;
                    // labels has 6 entries, so in this branch menuItemCount must not exceed 6. Slot 3
                    // is null and is always replaced by the music label matching musicOn.
                    while (index < this.menuItemCount) {
                        String label = labels[index];
                        if (index == 3) {
                            if (this.musicOn) {
                                label = musicLabels[0];
                            } else {
                                label = musicLabels[1];
                            }
                        }
                        if (this.menuCursor == index) {
                            this.drawer.stringWidth(label);
                            this.drawer.drawTextOutlined(label, textX, textY, highlightColor, highlightEdgeColor);
                        } else {
                            this.drawer.drawText(label, textX, textY, 0);
                        }
                        index++;
                        textY += lineHeight;
                    }
                }
                this.drawCursor(textX, panelY + 16 + this.menuCursor * lineHeight);
            }
        }
        // dirty is cleared after every draw. The frame and labels are repainted only when update
        // code sets it again, while the cursor is drawn every frame.
        this.menuDirty = false;
    }

    private static void loadMapData() {
        mapRecords = null;
        mapRecords = input.readResource("/maps.dat");
    }

    private void enterLevel(int level) {
        focusUnit = null;
        this.map.loadMap(DataLoader.levels[level][2]);
        this.map.setBounds(this.map.minX, this.map.minY, this.map.maxX, this.map.maxY);
        this.map.setViewport(sony20.Character.viewX, sony20.Character.viewY, 176, 192);
        this.background.reset();
        // A column-3 value of 0 means the level has no upper layer. The layer is still reset, so
        // the previous level's layer is cleared.
        if (DataLoader.levels[level][3] != 0) {
            this.background.loadMap(DataLoader.levels[level][3]);
            this.background.setBounds(this.background.minX, this.background.minY, this.background.maxX, this.background.maxY);
            this.background.setViewport(sony20.Character.viewX, sony20.Character.viewY, 176, 192);
        }
        rangeMinX = sony20.Character.viewX - 80;
        rangeMaxX = sony20.Character.viewX + sony20.Character.screenWidth + 80;
        areaCount = 0;
        // keep the player's stats across the map load
        if (gameState.leader != null) {
            // Stats are only saved if a player existed before the load.
            gameState.savedHp = gameState.leader.hp;
            gameState.savedMaxHp = gameState.leader.maxHp;
            gameState.savedStrength = gameState.leader.strength;
            gameState.savedSpeed = gameState.leader.speed;
            gameState.savedStatus = gameState.leader.status;
            gameState.savedPower = gameState.leader.power;
            gameState.savedMaxPower = gameState.leader.maxPower;
            gameState.savedComboLevel = gameState.leader.comboLevel;
            gameState.savedCarryLife = gameState.leader.carryLife;
            gameState.savedChargeLeft = gameState.leader.chargeLeft;
        }
        loadUnits(DataLoader.levels[level][4]);
        if (gameState.leader != null) {
            // savedHp > 0 marks saved stats. Those stats are pushed onto the new player, and
            // savedFlagBits are copied into flagBits. Otherwise the direction reverses: the new
            // player's stats and flagBits become the saved state.
            if (gameState.savedHp > 0) {
                gameState.leader.hp = gameState.savedHp;
                gameState.leader.maxHp = gameState.savedMaxHp;
                gameState.leader.strength = gameState.savedStrength;
                gameState.leader.speed = gameState.savedSpeed;
                gameState.leader.status = gameState.savedStatus;
                gameState.leader.power = gameState.savedPower;
                gameState.leader.maxPower = gameState.savedMaxPower;
                gameState.leader.comboLevel = gameState.savedComboLevel;
                gameState.leader.carryLife = gameState.savedCarryLife;
                gameState.leader.chargeLeft = (byte) gameState.savedChargeLeft;
                // Ability bit 0x10 selects a frame set 20 frames further on. The same bit switches
                // the guard type, attack type and trail icons in handleInput.
                if ((gameState.leader.status & 0x10) != 0) {
                    gameState.leader.sprite.actionSet += 20;
                }
                for (int idx = 0; idx < flagBits.length; idx++) {
                    flagBits[idx] = gameState.savedFlagBits[idx];
                }
            } else {
                gameState.savedHp = gameState.leader.hp;
                gameState.savedMaxHp = gameState.leader.maxHp;
                gameState.savedStrength = gameState.leader.strength;
                gameState.savedSpeed = gameState.leader.speed;
                gameState.savedStatus = gameState.leader.status;
                gameState.savedPower = gameState.leader.power;
                gameState.savedMaxPower = gameState.leader.maxPower;
                gameState.savedComboLevel = gameState.leader.comboLevel;
                gameState.savedCarryLife = gameState.leader.carryLife;
                gameState.savedChargeLeft = gameState.leader.chargeLeft;
                for (int idx = 0; idx < flagBits.length; idx++) {
                    gameState.savedFlagBits[idx] = flagBits[idx];
                }
            }
            // Places the player at the centre of the start tile. Tile 3 with 16 px tiles gives 3 *
            // 16 + 8 = 56. The result is cast to short.
            gameState.leader.homeX = gameState.leader.x = (short) (sony20.MainCanvas.unsignedByte(DataLoader.levels[level][5]) * this.map.halfTileWidth + (this.map.halfTileWidth >> 1));
            gameState.leader.homeY = gameState.leader.y = (short) (sony20.MainCanvas.unsignedByte(DataLoader.levels[level][6]) * this.map.halfTileHeight + (this.map.halfTileHeight >> 1));
            gameState.leader.direction = DataLoader.levels[level][7];
            gameState.leader.flags &= sony20.MainCanvas.invertBits(32768);
            // Bit 0x8000 is set only when level column 7 is 2 or more.
            if (DataLoader.levels[level][7] >= 2) {
                gameState.leader.flags |= 0x8000;
            }
            // Keeps the even base of the sequence pair and uses the low bit for facing. Sequence 3
            // with facing 0 becomes 2.
            gameState.leader.sprite.action = gameState.leader.sprite.action / 2 * 2 + (gameState.leader.direction & 1);
            this.animator.step(gameState.leader.sprite);
            scrollTo(gameState.leader.x, gameState.leader.y, gameState.leader.speed, 0);
            scrollToActor(gameState.leader, 1);
            // Both the player and the saved copy are set, so the 999 values survive the stat
            // restore on the next level.
            if (this.freeSkills) {
                gameState.leader.hp = 999;
                gameState.savedHp = 999;
                gameState.leader.maxHp = 999;
                gameState.savedMaxHp = 999;
                gameState.leader.strength = 999;
                gameState.savedStrength = 999;
            }
        }
    }

    private boolean updatePrologue() {
        // The steps run 0, 10, 20, 80, 100. Step 100 returns true exactly once and rewinds to 0. A
        // column-8 value of 0 skips the event and goes straight to cleanup.
        switch (this.openingState) {
            case 0:
                if (DataLoader.levels[currentLevel][8] == 0) {
                    this.openingState = 100;
                    break;
                }
                this.transition.start(7);
                this.loadLevel(0);
                this.startTalk(gameState.leader, DataLoader.levels[currentLevel][8]);
                this.slideHud(8);
                this.openingState = 10;
                break;
            case 10:
                if (this.transition.update()) {
                    this.openingState = 20;
                }
                break;
            case 20:
                // The step holds while player state bit 0x10000000 is set, unless the skip input
                // is pressed.
                if ((gameState.leader.flags & 0x10000000) != 0 && !this.input.isAnyPressed(5)) {
                    break;
                }
                this.endTalk(DataLoader.levels[currentLevel][8]);
                this.transition.start(13);
                this.openingState = 80;
                break;
            case 80:
                if (this.transition.update()) {
                    this.openingState = 100;
                }
                break;
            case 100:
                // Talks are ended before the image caches and layers are emptied.
                this.endAllTalks();
                this.imageLoader.releaseChunks();
                ImageCache.clearImages();
                this.map.reset();
                this.background.reset();
                this.openingState = 0;
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawPrologue() {
        // Nothing is drawn at step 0 or 100.
        if (this.openingState > 0 && this.openingState < 100) {
            this.drawBattle();
            this.textBox.render();
            return;
        }
    }

    public final void paint(Graphics graphics) {
        if (loadCount < 1) {
            // decode a few strings per frame while the splash is shown
            if (stringCount < 20) {
                // Decodes one string per paint call, so 20 entries are needed before loading
                // finishes.
                strings[stringCount] = decodeString(strings[stringCount]);
                stringCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
            graphics.setColor(16777215);
            if (this.offscreen != null) {
                // Anchor 3 is HCENTER | VCENTER, which centres the splash image. 16777215 is
                // white.
                graphics.drawImage(this.offscreen, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
            }
            return;
        }
        if (finished) {
            return;
        }
        Graphics drawGraphics = this.drawer.begin(graphics);
        if (introDone) {
            if (this.inMenu) {
                drawMenu();
            } else if (this.screenState == 300) {
                this.renderSave();
            } else if (this.screenState == 2000) {
                this.drawConfirmDialog();
            } else if (this.screenState == 3000) {
                drawRankings();
            } else if (this.screenState == 8888) {
                drawPrologue();
            } else if (this.screenState == 9999) {
                drawEnding();
            } else if (this.screenState >= 18) {
                this.drawBattle();
                this.textBox.render();
            }
            // The stage-clear and game-over screens are overlays drawn on top of whatever screen was
            // drawn above.
            if (this.screenState != 18) {
                if (this.screenState == 200) {
                    this.drawStageClear();
                } else if (this.screenState == 1000) {
                    this.drawGameOver();
                }
            }
        } else {
            paintIntro(drawGraphics);
        }
        // The fader is drawn last so it covers every screen.
        this.transition.paintFrame();
        this.drawer.end();
    }

    private boolean updateFadeTiles() {
        switch (this.tileFadeState) {
            case 0:
                if (tileImage != null) {
                    // every 8x8 tile starts off at a random offset and flies back into place
                    tileOffsetX = new int[tileCount];
                    tileOffsetY = new int[tileCount];
                    tileStepX = new int[tileCount];
                    tileStepY = new int[tileCount];
                    tileFadeFrames = 16;
                    int index = 0;
                    for (int row = 0; row < tileRows; row++) {
                        int col = 0;
                        while (col < tileColumns) {
                            tileStepX[index] = randomBelow(16);
                            tileStepY[index] = randomBelow(16);
                            // Each tile starts at its home cell minus step * tileFadeFrames, so 16
                            // frames of adding step land it exactly home. For column 2 with step
                            // 5: 16 - 80 = -64, then -64 + 16 * 5 = 16. The index walk assumes
                            // tileCount == tileRows * tileColumns.
                            tileOffsetX[index] = col * 8 - tileStepX[index] * tileFadeFrames;
                            tileOffsetY[index] = row * 8 - tileStepY[index] * tileFadeFrames;
                            col++;
                            index++;
                        }
                    }
                    tileFadeState = 10;
                }
                break;
            case 10:
                tileFadeFrames--;
                for (int index = 0; index < tileCount; index++) {
                    tileOffsetX[index] += tileStepX[index];
                    tileOffsetY[index] += tileStepY[index];
                }
                if (tileFadeFrames <= 0) {
                    for (int index = 0; index < tileCount; index++) {
                        // After the last frame, every tile is snapped to its exact home cell,
                        // computed from its index.
                        tileOffsetX[index] = index % tileColumns * 8;
                        tileOffsetY[index] = index / tileColumns * 8;
                    }
                    tileFadeState = 100;
                }
                break;
            case 100:
                // The offset arrays are dropped here, and tileFadeFrames is forced to 0 so that
                // drawBitmapAt takes its whole-image path and never reads them. The state stays
                // 100, so every later call returns true again.
                tileFadeFrames = 0;
                tileOffsetX = null;
                tileOffsetY = null;
                tileStepX = null;
                tileStepY = null;
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawBitmapAt(int x, int y) {
        if (tileImage != null && tileFadeState > 0) {
            // Whole-image path, used once the fly-in is over. Before setup, tileFadeState is 0 and
            // nothing is drawn.
            if (tileFadeFrames <= 0) {
                drawer.drawImage(tileImage, x, y);
                return;
            }
            for (int i = 0; i < tileCount; i++) {
                drawer.drawRegion(tileImage, i % tileColumns * 8, i / tileColumns * 8, 8, 8, x + tileOffsetX[i], y + tileOffsetY[i]);
            }
            return;
        }
    }

    private void handlePlayInput() {
        EffectData player;
        // Any of these state bits blocks all input for the frame.
        if (((player = gameState.leader).flags & 0x1003c000) != 0) {
            return;
        }
        if ((player.flags & 0x800000) != 0 && player.stunTimer >= 1) {
            return;
        }
        // The mask is applied before the direction checks that set 0x80000. The idle check at the
        // end reads that bit.
        player.flags &= sony20.MainCanvas.invertBits(524288);
        if (this.input.isKeyPressed(112)) {
            if ((player.status & 0x20) != 0) {
                startAttack(player, 80);
                return;
            }
        } else if ((this.input.isKeyPressed(119) || this.input.isKeyPressed(121)) && !gameState.skillMenuOpen) {
            this.openSkillMenu(1, 0);
            this.screenState = 50;
            return;
        }
        if (this.input.isKeyPressed(113)) {
            if ((player.status & 0x10) != 0) {
                toggleCarry(player, 0);
                return;
            }
            toggleCarry(player, 1);
            return;
        }
        // up
        if (this.input.isKeyHeld(65) || this.input.isKeyHeld(114)) {
            player.flags |= 0x80000;
            player.sprite.action = 2 + (player.direction & 1);
            this.animator.step(player.sprite);
            // Vertical speed is speed - 2, and facing is left unchanged. With speed 6 this
            // gives 4 px vertically and 6 px horizontally, and with speed 2 there is no
            // vertical movement.
            tryMove(player, 0, -(player.speed - 2));
            if ((player.status & 0x10) != 0) {
                spawnFlash(player.x, player.y);
            }
        }
        // down
        if (this.input.isKeyHeld(70) || this.input.isKeyHeld(120)) {
            player.flags |= 0x80000;
            player.sprite.action = 2 + (player.direction & 1);
            this.animator.step(player.sprite);
            tryMove(player, 0, player.speed - 2);
            if ((player.status & 0x10) != 0) {
                spawnFlash(player.x, player.y);
            }
        }
        // left
        if (this.input.isKeyHeld(66) || this.input.isKeyHeld(116)) {
            player.flags |= 0x80000;
            player.direction = 0;
            player.sprite.action = 2;
            this.animator.step(player.sprite);
            tryMove(player, -player.speed, 0);
            if ((player.status & 0x10) != 0) {
                // The trail icon is placed 10 px behind the direction of travel.
                spawnFlash(player.x + 10, player.y);
            }
        }
        // right
        if (this.input.isKeyHeld(69) || this.input.isKeyHeld(118)) {
            player.flags |= 0x80000;
            player.direction = 1;
            player.sprite.action = 3;
            this.animator.step(player.sprite);
            tryMove(player, player.speed, 0);
            if ((player.status & 0x10) != 0) {
                spawnFlash(player.x - 10, player.y);
            }
        }
        // The attack fires on key release, not on press, and never while the skill menu is open.
        if (!gameState.skillMenuOpen && (this.input.isReleased(72) || this.input.isReleased(117))) {
            if ((player.status & 0x10) != 0) {
                player.slot = 1;
            } else {
                player.slot = 0;
            }
            startAttack(player, 10);
            return;
        }
        // not moving: back to the idle sequence
        if ((player.flags & 0x80000) == 0) {
            player.sprite.action = 0 + (player.direction & 1);
            this.animator.step(player.sprite);
        }
    }

    private void initGameState(int level) {
        // Levels 0 and 1 reset the whole game. Higher levels reset only the per-stage fields below.
        if (level <= 1) {
            gameState.heroId = 1;
            // savedFlagBits must be at least as long as flagBits.
            for (int idx = 0; idx < flagBits.length; idx++) {
                flagBits[idx] = 0;
                gameState.savedFlagBits[idx] = 0;
            }
            gameState.leader = null;
            gameState.playerLevel = 1;
            gameState.extraLives = 0;
            gameState.pendingScore = 0;
            gameState.savedPower = 0;
            gameState.savedChargeLeft = 0;
            gameState.experience = 0;
            short[] parts;
            // If loadRecord returns null, experienceNeeded, savedMaxPower and savedComboLevel keep
            // their previous values.
            if ((parts = DataLoader.loadRecord(this.input, gameState.playerLevel)) != null) {
                gameState.experienceNeeded = parts[0];
                gameState.savedMaxPower = parts[3];
                // The byte cast truncates any value outside -128..127.
                gameState.savedComboLevel = (byte) parts[4];
            }
            gameState.flagCount = 0;
            gameState.lives = 2;
            gameState.totalScore = 0;
            gameState.strengthBonus = 0;
            gameState.strengthTimer = 0;
            gameState.speedBonus = 0;
            gameState.speedTimer = 0;
            gameState.invincibleTimer = 0;
            gameState.skillId = 0;
        }
        gameState.comboTimer = 0;
        gameState.kills = 0;
        gameState.comboHits = 0;
        gameState.viewLock = 0;
        gameState.quotaTalk = 0;
        gameState.arrowSide = 0;
        gameState.killQuota = 0;
        gameState.unlockSide = 0;
        gameState.skillActive = false;
        gameState.skillMenuOpen = false;
        this.slideHud(1);
    }

    // Per-frame update of the player unit: timed buffs, level-ups, item pickups and region exits.
    private void updatePlayer() {
        EffectData leader;
        if ((leader = gameState.leader) == null) {
            return;
        }
        // No per-frame update happens while the unit has any of these state bits set.
        if ((leader.flags & 0x10004000) != 0) {
            return;
        }
        if ((leader.status & 1) != 0) {
            return;
        }
        GameCanvas.transferGold();
        storePlayerStats();
        // comboTimer counts down each frame. When it reaches 0, comboHits is cleared too.
        gameState.comboTimer--;
        if (gameState.comboTimer < 0) {
            gameState.comboHits = 0;
            gameState.comboTimer = 0;
        }
        // Timed buffs: each status bit is set while its counter runs and cleared when the counter
        // reaches 0, and speedTimer and strengthTimer also undo their stat bonus at that point.
        if ((leader.status & 4) != 0) {
            gameState.invincibleTimer--;
            if (gameState.invincibleTimer <= 0) {
                gameState.invincibleTimer = 0;
                leader.status &= sony20.MainCanvas.invertBits(4);
            }
        }
        if ((leader.status & 8) != 0) {
            gameState.speedTimer--;
            if (gameState.speedTimer <= 0) {
                leader.speed -= gameState.speedBonus;
                gameState.speedTimer = 0;
                leader.status &= sony20.MainCanvas.invertBits(8);
            }
        }
        if ((leader.status & 2) != 0) {
            gameState.strengthTimer--;
            if (gameState.strengthTimer <= 0) {
                leader.strength -= gameState.strengthBonus;
                gameState.strengthTimer = 0;
                leader.status &= sony20.MainCanvas.invertBits(2);
            }
        }
        if (leader.power >= leader.maxPower) {
            if ((leader.status & 0x20) == 0) {
                leader.status |= 0x20;
            }
        } else {
            leader.status &= sony20.MainCanvas.invertBits(32);
        }
        this.updateWave(map.getFlags(leader.x), map.getExtra(leader.x));
        if ((leader.flags & 0x40000000) != 0) {
            return;
        }
        // The level-up threshold is experienceNeeded. The record for the new level supplies the next
        // threshold in record[0] and the four stat increments.
        if (gameState.experience >= gameState.experienceNeeded) {
            gameState.experience -= gameState.experienceNeeded;
            gameState.playerLevel++;
            if (gameState.playerLevel < DataLoader.recordCount) {
                short[] record = DataLoader.loadRecord(GameCanvas.input, gameState.playerLevel);
                gameState.experienceNeeded = record[0];
                leader.maxHp += record[1];
                leader.strength += record[2];
                leader.maxPower += record[3];
                leader.comboLevel += record[4];
                leader.status &= sony20.MainCanvas.invertBits(32);
                this.clearEffectsFor(leader, 84);
                // The message lists the increments in the order record[1], record[3], record[2],
                // record[4], which differs from the order they are applied above.
                String text = new StringBuffer().append("%C2\u7b49\u7d1a").append(gameState.playerLevel).append(": ").append("\u751f\u547d").append("%C0+").append(record[1]).append(" %C2").append("\u6c23\u529b").append("%C0+").append(record[3]).append(" %C2").append("\u529b\u91cf").append("%C0+").append(record[2]).append(" %C2").append("\u9023\u64ca").append("%C0+").append(record[4]).toString();
                textBox.setText(text, 0, sony20.Character.screenHeight - 36, 0, sony20.Character.screenHeight - 36, 0, sony20.Character.screenWidth / 12 * 12, 36, 2500L, 24);
                soundPlayer.play(5, 1);
                sony20.SpriteRenderer.startTimer(2500);
                // Each event sets screenState and returns, so at most one level-up, extra-life,
                // stat message or region change is handled per call.
                screenState = 60;
                return;
            }
            // At the last level, the level stays clamped to recordCount.
            gameState.playerLevel = (byte) DataLoader.recordCount;
        }
        // extraLives stops rising after 7. Each step needs totalScore to reach the next value in
        // DataLoader.extraLifeScores.
        if (gameState.extraLives <= 6 && gameState.totalScore >= DataLoader.extraLifeScores[gameState.extraLives]) {
            gameState.extraLives++;
            gameState.lives++;
            textBox.setText("+1 UP", 0, sony20.Character.screenHeight - 36, 0, sony20.Character.screenHeight - 36, 0, drawer.stringWidth("+1 UP") + 36, 36, 2500L, 24);
            soundPlayer.play(15, 1);
            sony20.SpriteRenderer.startTimer(2500);
            screenState = 60;
            return;
        }
        int unitIndex;
        if ((unitIndex = findItem(leader)) >= 0) {
            soundPlayer.play(6, 1);
            byte itemType = DataLoader.items[units[unitIndex].typeId][0];
            // This binds as (256 + b) & 0xFF, so the 256 is masked away and the result is the
            // script byte read as unsigned, 0 to 255; a byte of -56 gives 200.
            int itemValue = 256 + DataLoader.items[units[unitIndex].typeId][1] & 0xFF;
            removeUnitAt(unitIndex);
            if (itemType == 1) {
                // The item removed above is read before removal, because removal may reuse the
                // slot.
                addLife(leader, itemValue);
                SpriteData spriteData;
                (spriteData = new SpriteData()).owner = leader;
                spriteData.anim = new Sprite();
                spriteData.anim.actionSet = 82;
                spriteData.anim.action = 0;
                spriteData.posX = leader.x;
                spriteData.posY = leader.y;
                spriteData.velocityX = 0;
                spriteData.velocityY = 0;
                spriteData.flags = 1;
                spriteData.time = 4;
                addEffect(spriteData);
            } else if (itemType == 2) {
                gameState.speedTimer = 225;
                // A repeat pickup refreshes the timer and swaps the running bonus for the new
                // one, so the bonuses never stack.
                if ((leader.status & 8) != 0) {
                    leader.speed -= gameState.speedBonus;
                }
                gameState.speedBonus = (byte) itemValue;
                leader.speed += gameState.speedBonus;
                leader.status |= 8;
            } else if (itemType == 3) {
                gameState.invincibleTimer = 300;
                leader.status |= 4;
            } else if (itemType == 4) {
                gameState.strengthTimer = 450;
                if ((leader.status & 2) != 0) {
                    leader.strength -= gameState.strengthBonus;
                }
                gameState.strengthBonus = (byte) itemValue;
                leader.strength += gameState.strengthBonus;
                leader.status |= 2;
            } else {
                if (itemType == 5) {
                    String text = new StringBuffer().append("\u529b\u91cf +").append(itemValue).toString();
                    leader.strength += itemValue;
                    textBox.setText(text, 0, sony20.Character.screenHeight - 36, 0, sony20.Character.screenHeight - 36, 0, drawer.stringWidth(text) + 36, 36, 2500L, 24);
                    sony20.SpriteRenderer.startTimer(1500);
                    screenState = 60;
                    return;
                }
                gameState.flagCount++;
                // The count is capped at 99.
                if (gameState.flagCount >= 99) {
                    gameState.flagCount = 99;
                }
            }
        }
        int region;
        // A region change only happens when viewLock is 0. A region with a positive entry 9 uses a fade,
        // otherwise a plain transition.
        if (gameState.viewLock == 0 && (region = GameCanvas.findRegion(leader.x, leader.y)) > 0) {
            currentLevel = region;
            sony20.SpriteRenderer.startTimer(1000);
            if (DataLoader.levels[currentLevel][9] > 0) {
                this.openSaveScreen(1, true, -1);
                screenState = 300;
                return;
            }
            transition.start(13);
            screenState = 30;
            return;
        }
    }

    // Each play tick it copies
    // the leader's stats into the record's snapshot fields, the first eight of the pairs that
    // enterLevel copies before a map load: savedHp = hp, savedMaxHp = maxHp,
    // savedStrength = strength, savedSpeed = speed, savedStatus = status,
    // savedPower = power, savedMaxPower = maxPower, savedComboLevel = comboLevel. The caller
    // only runs while gameState.leader exists.
    private void storePlayerStats() {
        EffectData leader = gameState.leader;
        gameState.savedHp = leader.hp;
        gameState.savedMaxHp = leader.maxHp;
        gameState.savedStrength = leader.strength;
        gameState.savedSpeed = leader.speed;
        gameState.savedStatus = leader.status;
        gameState.savedPower = leader.power;
        gameState.savedMaxPower = leader.maxPower;
        gameState.savedComboLevel = leader.comboLevel;
    }

    private static int randomBelow(int n) {
        // Masking off the sign bit keeps the result within 0 to n - 1. n must be positive.
        return (random.nextInt() & Integer.MAX_VALUE) % n;
    }

    private static int randomSigned(int n) {
        // With no sign mask, the result ranges from -(n - 1) to n - 1.
        return random.nextInt() % n;
    }

    private void applyRecords(int group, boolean spawn) {
        byte[] record = new byte[16];
        // Each record is a 2-byte marker plus 15 bytes of data, a 17-byte stride starting at the
        // offset stored at group * 2. A marker of 0x7FFF ends the list.
        for (int i = sony20.MainCanvas.readShort(mapRecords, group * 2); i < mapRecords.length; i += 15) {
            short marker = sony20.MainCanvas.readShort(mapRecords, i);
            i += 2;
            if (marker == 0x7FFF) {
                return;
            }
            // Indexes above 60 apply records in mode 1, all others in mode 0. When spawn is false,
            // the list is only walked.
            if (group > 60) {
                System.arraycopy(mapRecords, i, record, 0, 15);
                if (spawn) {
                    this.spawnFromRecord(record, 1);
                }
            } else {
                System.arraycopy(mapRecords, i, record, 0, 15);
                if (spawn) {
                    this.spawnFromRecord(record, 0);
                }
            }
        }
    }

    private static void loadAiData() {
        // Dropping the old script first lets it be reclaimed while the new one loads.
        aiData = null;
        aiData = input.readResource("/AI.dat");
    }

    // Runs the unit's AI script opcodes until one of them ends this tick.
    private boolean runAiScript(EffectData effectData) {
        // Flag 0x400000 zeroes the countdown, so a unit in that state acts on every call.
        if ((effectData.flags & 0x400000) != 0) {
            effectData.aiTimer = 0;
        }
        if ((effectData.flags & 0x24000) != 0) {
            return false;
        }
        // aiTimer is a countdown, so the script runs only once every aiPeriod calls. An
        // aiPeriod of 1 or less runs it every call.
        effectData.aiTimer--;
        if (effectData.aiTimer > 0) {
            return false;
        }
        effectData.aiTimer = effectData.aiPeriod;
        byte[] script = GameCanvas.aiData;
        // When aiStart is 0, the script start is reloaded from the 16-bit offset table at aiScript * 2,
        // and the cursor goes back to the start. This is how opcodes 2 and 17 switch scripts.
        if (effectData.aiStart == 0) {
            effectData.aiStart = sony20.MainCanvas.readShort(script, effectData.aiScript << 1);
            effectData.aiPos = 0;
        }
        boolean running = true;
        while (running) {
            // An AI record has its opcode at pos and its operands from pos + 2. Each case adds its
            // own record length to aiPos (6, 5, 4, 3, 8 or 2 bytes), so changing an operand
            // layout means changing that step too.
            int pos = effectData.aiStart + effectData.aiPos;
            byte opcode = script[pos];
            switch (opcode) {
                case 2:
                    effectData.aiScript = script[pos + 2];
                    effectData.aiStart = 0;
                    break;
                case 11:
                    if ((effectData.flags & 0x500000) == 0) {
                        int reach = script[pos + 2] * map.halfTileWidth;
                        int distX = Math.abs(gameState.leader.x - effectData.x);
                        int roll = randomBelow(100);
                        // The chase is skipped when the roll exceeds the percent operand or the
                        // player is out of reach. Flag 0x4000000, set by opcode 14, bypasses both
                        // tests.
                        if ((effectData.flags & 0x4000000) == 0 && (roll > script[pos + 5] || distX > reach)) {
                            // 786432 is 0xC0000, the same bits that a successful chase sets
                            // further down.
                            effectData.flags &= sony20.MainCanvas.invertBits(786432);
                            effectData.aiPos += 6;
                            continue;
                        }
                        int nearX = script[pos + 3] * map.halfTileWidth;
                        int nearY = script[pos + 4] * map.halfTileHeight;
                        int distY = Math.abs(gameState.leader.y - effectData.y);
                        // Inside the near box the unit stops chasing and drops its moving bits.
                        if (distX < nearX && distY < nearY) {
                            effectData.flags &= sony20.MainCanvas.invertBits(786432);
                            effectData.aiPos += 6;
                            continue;
                        }
                        if (effectData.x - gameState.leader.x < 0) {
                            // The low bit of direction is horizontal facing: 1 while the unit is left
                            // of the player. The high nibble is kept for vertical direction.
                            effectData.direction = (byte) (effectData.direction & 0xF0 | 1);
                        } else {
                            effectData.direction = (byte) (effectData.direction & 0xF0 | 0);
                        }
                        int step;
                        if ((step = effectData.speed) > 0) {
                            int travel;
                            // travel here is twice distX, since both terms are the same absolute
                            // gap. The unit steps by speed toward the player, or by the exact signed
                            // gap once travel no longer exceeds speed.
                            if ((travel = distX + Math.abs(gameState.leader.x - effectData.x)) > nearX || (effectData.flags & 0x4000000) != 0) {
                                if (travel > step) {
                                    if (gameState.leader.x < effectData.x) {
                                        step = -step;
                                    }
                                } else {
                                    step = gameState.leader.x - effectData.x;
                                }
                                tryMove(effectData, step, 0);
                            }
                            int gapY;
                            if ((gapY = Math.abs(gameState.leader.y - effectData.y)) > nearY || (effectData.flags & 0x4000000) != 0) {
                                int dy = gameState.leader.y - effectData.y;
                                int steps;
                                // The vertical step spreads the gap over gapY / speed moves. For a
                                // gap of 30 with speed 4 that is 7 moves of 30 / 7 = 4. A gap
                                // smaller than speed gives 0 moves, and the whole dy is taken at
                                // once.
                                if ((steps = gapY / effectData.speed) > 0) {
                                    tryMove(effectData, 0, dy / steps);
                                } else {
                                    tryMove(effectData, 0, dy);
                                }
                            }
                        }
                        // Moving poses use action 2 or 3 and idle poses 0 or 1, chosen by the
                        // facing bit.
                        effectData.sprite.action = 2 + (effectData.direction & 1);
                        animator.step(effectData.sprite);
                        effectData.flags |= 0xC0000;
                        effectData.idleTime = 0;
                        running = false;
                    }
                    effectData.aiPos += 6;
                    continue;
                case 12:
                    if ((effectData.flags & 0x400000) == 0) {
                        int reach = script[pos + 2] * map.halfTileWidth;
                        int distX = Math.abs(gameState.leader.x - effectData.x);
                        int roll = randomBelow(100);
                        // Flag 0x100000 forces the roll to 100, so the retreat then depends on the
                        // percent operand.
                        if ((effectData.flags & 0x100000) != 0) {
                            roll = 100;
                        }
                        if (roll > script[pos + 4] || distX > reach) {
                            effectData.flags &= sony20.MainCanvas.invertBits(1572864);
                            effectData.aiPos += 5;
                            continue;
                        }
                        if (effectData.x - gameState.leader.x < 0) {
                            effectData.direction = (byte) (effectData.direction & 0xF0 | 1);
                        } else {
                            effectData.direction = (byte) (effectData.direction & 0xF0 | 0);
                        }
                        // The unit backs away while the player is closer than keepAway, never
                        // overshooting past the player's position. Beyond that range it only drops
                        // flag 0x100000.
                        int keepAway = script[pos + 3] * map.halfTileWidth;
                        int retreat;
                        if ((retreat = effectData.speed) > 0) {
                            if (distX < keepAway) {
                                if (distX > retreat) {
                                    if (gameState.leader.x > effectData.x) {
                                        retreat = -effectData.speed;
                                    }
                                } else {
                                    retreat = -(gameState.leader.x - effectData.x);
                                }
                                tryMove(effectData, retreat, 0);
                                effectData.sprite.action = 2 + (effectData.direction & 1);
                                animator.step(effectData.sprite);
                                effectData.flags |= 0x180000;
                                effectData.idleTime = 0;
                            } else {
                                effectData.flags &= sony20.MainCanvas.invertBits(1048576);
                            }
                        }
                        running = false;
                    }
                    effectData.aiPos += 5;
                    continue;
                case 13:
                    // This triggers on a percent roll, or always while already fleeing. Flag
                    // 0x100000 blocks it.
                    if ((effectData.flags & 0x100000) == 0 && (randomBelow(100) <= script[pos + 3] || (effectData.flags & 0x400000) != 0)) {
                        int[] directions = {-2, 2};
                        // The threshold compares against carryLife when flag 0x40 is set, otherwise
                        // against the health percent.
                        int health;
                        if ((effectData.flags & 0x40) != 0) {
                            health = effectData.carryLife;
                        } else {
                            // Health as a percent of maxHp, so maxHp must be nonzero. An hp
                            // of 25 with maxHp 80 gives 31.
                            health = effectData.hp * 100 / effectData.maxHp;
                        }
                        if ((effectData.flags & 0x400000) != 0) {
                            // directions is indexed by the facing bit, so a fleeing unit moves 2 *
                            // speed per call, left for facing 0 and right for facing 1.
                            effectData.x += effectData.speed * directions[effectData.direction & 1];
                            effectData.sprite.action = 2 + (effectData.direction & 1);
                            animator.step(effectData.sprite);
                            effectData.flags |= 0x480000;
                            effectData.idleTime = 0;
                            if ((effectData.direction & 1) != 0) {
                                // Once 32 pixels past the view edge, a unit with respawnDelay > 0 is
                                // reset to its expireDelay and flagged back in through 0x8000. Without
                                // respawnDelay it is removed.
                                if (effectData.x > map.viewRight + 32) {
                                    if (effectData.respawnDelay > 0) {
                                        effectData.expireTimer = effectData.expireDelay;
                                        effectData.flags &= sony20.MainCanvas.invertBits(33554432);
                                        effectData.flags |= 0x8000;
                                        effectData.status |= 1;
                                        effectData.knockback = 0;
                                        effectData.sprite.action = 0 + (effectData.direction & 1);
                                        animator.step(effectData.sprite);
                                    } else {
                                        this.removeUnit(effectData);
                                    }
                                }
                            } else if (effectData.x < map.viewLeft - 32) {
                                if (effectData.respawnDelay > 0) {
                                    effectData.expireTimer = effectData.expireDelay;
                                    effectData.flags &= sony20.MainCanvas.invertBits(33554432);
                                    effectData.flags |= 0x8000;
                                    effectData.status |= 1;
                                    effectData.knockback = 0;
                                    effectData.sprite.action = 0 + (effectData.direction & 1);
                                    animator.step(effectData.sprite);
                                } else {
                                    this.removeUnit(effectData);
                                }
                            }
                            running = false;
                        } else if (health <= script[pos + 2]) {
                            effectData.flags |= 0x480000;
                            if ((effectData.flags & 0x40) == 0) {
                                // This sets the facing opposite to the chase in opcode 11, that
                                // is, away from the player.
                                if (effectData.x - gameState.leader.x < 0) {
                                    effectData.direction = (byte) (effectData.direction & 0xF0 | 0);
                                } else {
                                    effectData.direction = (byte) (effectData.direction & 0xF0 | 1);
                                }
                            }
                        }
                    }
                    effectData.aiPos += 4;
                    continue;
                case 14:
                    {
                        int reach = script[pos + 2] * map.halfTileWidth;
                        // This only sets the forced-chase flag and never clears it here.
                        if (Math.abs(gameState.leader.x - effectData.x) < reach) {
                            effectData.flags |= 0x4000000;
                        }
                        effectData.aiPos += 3;
                        continue;
                    }
                case 15:
                    // Same flee logic as opcode 13, but it starts when the shared attackCooldown
                    // has run out instead of on a health threshold.
                    if ((effectData.flags & 0x100000) == 0 && (randomBelow(100) <= script[pos + 2] || (effectData.flags & 0x400000) != 0)) {
                        int[] directions = {-2, 2};
                        if ((effectData.flags & 0x400000) != 0) {
                            effectData.x += effectData.speed * directions[effectData.direction & 1];
                            effectData.sprite.action = 2 + (effectData.direction & 1);
                            animator.step(effectData.sprite);
                            effectData.flags |= 0x480000;
                            effectData.idleTime = 0;
                            if ((effectData.direction & 1) != 0) {
                                if (effectData.x > map.viewRight + 32) {
                                    if (effectData.respawnDelay > 0) {
                                        effectData.expireTimer = effectData.expireDelay;
                                        effectData.flags &= sony20.MainCanvas.invertBits(33554432);
                                        effectData.flags |= 0x8000;
                                        effectData.status |= 1;
                                        effectData.knockback = 0;
                                        effectData.sprite.action = 0 + (effectData.direction & 1);
                                        animator.step(effectData.sprite);
                                    } else {
                                        this.removeUnit(effectData);
                                    }
                                }
                            } else if (effectData.x < map.viewLeft - 32) {
                                if (effectData.respawnDelay > 0) {
                                    effectData.expireTimer = effectData.expireDelay;
                                    effectData.flags &= sony20.MainCanvas.invertBits(33554432);
                                    effectData.flags |= 0x8000;
                                    effectData.status |= 1;
                                    effectData.knockback = 0;
                                    effectData.sprite.action = 0 + (effectData.direction & 1);
                                    animator.step(effectData.sprite);
                                } else {
                                    this.removeUnit(effectData);
                                }
                            }
                            running = false;
                        } else if (attackCooldown <= 0) {
                            effectData.flags |= 0x480000;
                            if ((effectData.flags & 0x40) == 0) {
                                if (effectData.x - gameState.leader.x < 0) {
                                    effectData.direction = (byte) (effectData.direction & 0xF0 | 0);
                                } else {
                                    effectData.direction = (byte) (effectData.direction & 0xF0 | 1);
                                }
                            }
                        }
                    }
                    effectData.aiPos += 3;
                    continue;
                case 16:
                    {
                        // All the percent opcodes divide by maxHp, so it must not be 0 for units
                        // whose scripts use 13, 16, 17 or 18.
                        if (effectData.hp * 100 / effectData.maxHp <= script[pos + 2]) {
                            effectData.sprite.actionSet = script[pos + 3];
                            animator.step(effectData.sprite);
                        }
                        effectData.aiPos += 4;
                        continue;
                    }
                case 17:
                    {
                        if (effectData.hp * 100 / effectData.maxHp <= script[pos + 2]) {
                            // Operands are applied from the last to the first. A new typeId reloads
                            // stats after the pose and script changes.
                            if (script[pos + 7] != 0) {
                                effectData.knockback = 10;
                                effectData.flags |= 0x800000;
                            }
                            if (script[pos + 6] != 0) {
                                // 205915135 is 0xC4603FF. Those bits are cleared before the
                                // script's own flag byte is ORed in.
                                effectData.flags &= sony20.MainCanvas.invertBits(205915135);
                                effectData.flags |= script[pos + 6];
                            }
                            if (script[pos + 5] != 0) {
                                effectData.aiScript = script[pos + 5];
                                // Clearing aiStart makes the next call reload the new script's
                                // start and zero aiPos. The += 8 below therefore does not carry
                                // into the new script.
                                effectData.aiStart = 0;
                                effectData.aiPos = 0;
                            }
                            if (script[pos + 4] != 0) {
                                effectData.sprite.actionSet = script[pos + 4];
                                animator.step(effectData.sprite);
                            }
                            if (script[pos + 3] != 0) {
                                effectData.typeId = script[pos + 3];
                                readActorStats(effectData, effectData.typeId);
                            }
                        }
                        effectData.aiPos += 8;
                        running = false;
                        continue;
                    }
                case 18:
                    {
                        if (effectData.hp * 100 / effectData.maxHp <= script[pos + 2]) {
                            this.spawnCarryable(effectData.x, effectData.y, effectData.direction, script[pos + 3]);
                        }
                        effectData.aiPos += 4;
                        running = false;
                        continue;
                    }
                case 21:
                    if ((effectData.flags & 0x540000) == 0) {
                        effectData.idleTime = 0;
                        int span = script[pos + 2] * map.halfTileWidth;
                        if ((effectData.direction & 1) == 0) {
                            // The unit patrols between homeX - span and homeX + span, turning at
                            // each end.
                            if (effectData.x <= effectData.homeX - span) {
                                effectData.direction = 1;
                            } else {
                                tryMove(effectData, -effectData.speed, 0);
                            }
                        } else if (effectData.x >= effectData.homeX + span) {
                            effectData.direction = 0;
                        } else {
                            tryMove(effectData, effectData.speed, 0);
                        }
                        effectData.flags |= 0x80000;
                        effectData.sprite.action = 2 + (effectData.direction & 1);
                        animator.step(effectData.sprite);
                        running = false;
                    }
                    effectData.aiPos += 3;
                    continue;
                case 22:
                    if ((effectData.flags & 0x540000) == 0) {
                        effectData.idleTime = 0;
                        int span = script[pos + 2] * map.halfTileHeight;
                        // The high nibble of direction holds the vertical direction, 16 for up and 32
                        // for down. The low nibble keeps the horizontal facing.
                        if ((effectData.direction & 0xF0) == 16) {
                            if (effectData.y <= effectData.homeY - span) {
                                effectData.direction = (byte) ((effectData.direction & 0xF) + 32);
                            } else {
                                tryMove(effectData, 0, -effectData.speed);
                            }
                        } else if (effectData.y >= effectData.homeY + span) {
                            effectData.direction = (byte) ((effectData.direction & 0xF) + 16);
                        } else {
                            tryMove(effectData, 0, effectData.speed);
                        }
                        effectData.flags |= 0x80000;
                        effectData.sprite.action = 2 + (effectData.direction & 1);
                        animator.step(effectData.sprite);
                        running = false;
                    }
                    effectData.aiPos += 3;
                    continue;
                case 31:
                    if ((effectData.flags & 0x400000) == 0) {
                        effectData.stepX = script[pos + 2];
                        effectData.stepY = script[pos + 3];
                        effectData.duration = script[pos + 4];
                        effectData.idleTime = 0;
                        running = false;
                    }
                    effectData.aiPos += 5;
                    continue;
                case 32:
                    {
                        // While fleeing, the path step is skipped but still ends this call.
                        if ((effectData.flags & 0x400000) != 0) {
                            effectData.aiPos += 2;
                            running = false;
                            continue;
                        }
                        // Opcode 31 loads duration N, and the unit then moves N + 1 times. With N
                        // = 3 the countdown runs 2, 1, 0, -1 and moves on each step, then the
                        // cursor advances.
                        effectData.duration--;
                        effectData.x += effectData.stepX;
                        effectData.y += effectData.stepY;
                        effectData.flags |= 0x80000;
                        effectData.idleTime = 0;
                        effectData.sprite.action = 2 + (effectData.direction & 1);
                        animator.step(effectData.sprite);
                        if (effectData.duration < 0) {
                            effectData.stepX = 0;
                            effectData.stepY = 0;
                            effectData.aiPos += 2;
                        }
                        running = false;
                        continue;
                    }
                case 35:
                    effectData.cooldown--;
                    // cooldown keeps counting below 0 while the roll fails. A
                    // successful trigger reloads it from cooldownTime.
                    if (randomBelow(100) < script[pos + 2] && effectData.cooldown <= 0) {
                        effectData.cooldown = effectData.cooldownTime;
                        effectData.idleTime = 0;
                        effectData.slot = script[pos + 3];
                        startAttack(effectData, 0);
                    }
                    effectData.aiPos += 4;
                    running = false;
                    continue;
                case 36:
                    effectData.boxLeft = 0;
                    effectData.boxTop = 0;
                    effectData.boxRight = script[pos + 2];
                    effectData.boxBottom = script[pos + 3];
                    effectData.stepX = script[pos + 4];
                    effectData.stepY = script[pos + 5];
                    // The duration is a 16-bit value at pos + 6, unlike the single-byte operands.
                    effectData.duration = sony20.MainCanvas.readShort(script, pos + 6);
                    // A slot is registered only while areaLeft has room. Otherwise blockIndex keeps
                    // its old value.
                    if (areaCount < areaLeft.length) {
                        effectData.blockIndex = (byte) addPlatform(effectData.x, effectData.y, effectData.x + effectData.boxRight * map.halfTileWidth, effectData.y + effectData.boxBottom * map.halfTileHeight);
                    }
                    running = false;
                    effectData.aiPos += 8;
                    continue;
                case 37:
                    effectData.duration--;
                    if (effectData.duration >= 0) {
                        int left = effectData.x;
                        int top = effectData.y;
                        // The carry area is the unit's cell extent plus 32 pixels to the right and
                        // bottom.
                        int right = effectData.x + effectData.boxRight * map.halfTileWidth + 32;
                        int bottom = effectData.y + effectData.boxBottom * map.halfTileHeight + 32;
                        // Carry along every other unit standing on the moving area.
                        for (int remaining = GameCanvas.unitCount; remaining > 0; remaining--) {
                            EffectData other;
                            // Other units inside the area are shifted by the same step as this
                            // unit before it moves itself, so they ride along with it.
                            if ((other = units[GameCanvas.unitCount - remaining]) != effectData && (other.flags & 0xA000) == 0 && (other.flags & 0x5F) != 0 && other.x >= left
                                    && other.y >= top && other.x <= right && other.y <= bottom) {
                                other.x += effectData.stepX;
                                other.y += effectData.stepY;
                            }
                        }
                        effectData.x += effectData.stepX;
                        effectData.y += effectData.stepY;
                        setPlatform(effectData.blockIndex, effectData.x, effectData.y, effectData.x + effectData.boxRight * map.halfTileWidth, effectData.y + effectData.boxBottom * map.halfTileHeight);
                        running = false;
                        continue;
                    }
                    // When the duration runs out, the slot is released and the cursor moves past
                    // this record.
                    removePlatform(effectData.blockIndex);
                    effectData.duration = 0;
                    effectData.aiPos += 2;
                    running = false;
                    continue;
                case 41:
                    {
                        effectData.cooldown--;
                        int halfWidth = sony20.MainCanvas.unsignedByte(script[pos + 2]);
                        int halfHeight = sony20.MainCanvas.unsignedByte(script[pos + 3]);
                        if (this.overlapsRect(effectData.x - halfWidth, effectData.y - halfHeight, effectData.x + halfWidth, effectData.y + halfHeight, gameState.leader) && randomBelow(100) < script[pos + 4] && effectData.cooldown <= 0) {
                            effectData.cooldown = effectData.cooldownTime;
                            effectData.idleTime = 0;
                            effectData.slot = script[pos + 5];
                            startAttack(effectData, 0);
                        }
                        effectData.aiPos += 6;
                        running = false;
                        continue;
                    }
                case 42:
                    // This is a one-shot trigger. It acts only while 0x8000000 is set, and the bit
                    // is cleared on every pass.
                    if ((effectData.flags & 0x8000000) != 0) {
                        effectData.cooldown = 0;
                        int halfWidth = sony20.MainCanvas.unsignedByte(script[pos + 2]);
                        int halfHeight = sony20.MainCanvas.unsignedByte(script[pos + 3]);
                        if (this.overlapsRect(effectData.x - halfWidth, effectData.y - halfHeight, effectData.x + halfWidth, effectData.y + halfHeight, gameState.leader) && randomBelow(100) < script[pos + 4]) {
                            effectData.idleTime = 0;
                            effectData.slot = script[pos + 5];
                            startAttack(effectData, 0);
                        }
                    }
                    effectData.flags &= sony20.MainCanvas.invertBits(134217728);
                    effectData.aiPos += 6;
                    running = false;
                    continue;
                case 127:
                    break;
                default:
                    continue;
            }
            // Opcodes 2 and 127 end here. The cursor rewinds to the first record and the run ends
            // for this call.
            effectData.aiPos = 0;
            running = false;
        }
        // After 6 calls with neither bit of 0x880000 set, the unit returns to its idle pose.
        effectData.idleTime++;
        if (effectData.idleTime >= 6 && (effectData.flags & 0x880000) == 0) {
            effectData.sprite.action = 0 + (effectData.direction & 1);
            animator.step(effectData.sprite);
        }
        return true;
    }

    // Runs one step of an actor's attack state machine; returns false when the actor is not active.
    private boolean updateAttack(EffectData actor) {
        // The attack timer counts down on every call, even when the actor is not active. When it
        // reaches zero the combo counter also resets, so a pause longer than the timer restarts
        // the combo at its first hit.
        actor.attackTimer--;
        if (actor.attackTimer <= 0) {
            actor.attackTimer = 0;
            actor.comboHits = 0;
        }
        if ((actor.flags & 131072) == 0) {
            return false;
        }
        // attackState is the state number. Each attackSlots row describes one attack slot: [0] the
        // attack kind, [1] a horizontal spawn offset, [2] the top of the box relative to y, [3]
        // its reach, [4] its height.
        switch (actor.attackState) {
            case 0:
                // A zero slot means none was chosen, so one is drawn at random. A preset slot is
                // stored one higher and selects one lower after the decrement. With slotCount 3,
                // a draw of 2 stores 3, and the decrement leaves slot 2.
                if (actor.slot == 0) {
                    actor.slot = (byte) (randomBelow(actor.slotCount) + 1);
                }
                actor.slot = (byte) (actor.slot - 1);
                if (actor.slot >= actor.slotCount) {
                    actor.slot = 0;
                }
                // A slot past the end falls back to slot 0, while a negative one ends the attack.
                if (actor.slot >= 0) {
                    // Animation rows come in pairs, one per facing: base + 2 * index + (direction &
                    // 1). Slot 2 facing 1 gives row 16 + 4 + 1 = 21.
                    actor.sprite.action = 16 + (actor.slot * 2) + (actor.direction & 1);
                    // Kinds 4 to 8 hand over to the dash, projectile, charge, jump and burst
                    // states. Any other value is the number of hits in a melee combo.
                    byte comboLength = actor.attackSlots[actor.slot][0];
                    if (actor.attackSlots[actor.slot][0] == 4) {
                        actor.attackState = 20;
                        break;
                    } else if (actor.attackSlots[actor.slot][0] == 5) {
                        actor.attackState = 30;
                        break;
                    } else if (actor.attackSlots[actor.slot][0] == 6) {
                        actor.attackState = 40;
                        break;
                    } else if (actor.attackSlots[actor.slot][0] == 7) {
                        actor.attackState = 50;
                        break;
                    } else if (actor.attackSlots[actor.slot][0] == 8) {
                        actor.attackState = 60;
                        break;
                    } else {
                        // With bit 2 set, the player must stand inside the chosen slot's box
                        // shrunk by 16 on every side. Otherwise a new slot is drawn from 1 to
                        // slotCount-1, never slot 0, and it is taken only when it is one of the
                        // long-range kinds; any other draw sends the actor to rest (state 100).
                        if ((actor.flags & 2) != 0) {
                            if (actor.direction == 0) {
                                // Facing 0 puts the box to the right of x and facing 1 to its
                                // left. With x 100, y 50, reach 30, top -20 and height 10,
                                // facing 0 gives x 100..130 and y 30..40, and facing 1 gives x
                                // 70..100.
                                this.hitX1 = actor.x + actor.attackSlots[actor.slot][3];
                                this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                                this.hitX2 = actor.x;
                                this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                            } else {
                                this.hitX1 = actor.x;
                                this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                                this.hitX2 = actor.x - actor.attackSlots[actor.slot][3];
                                this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                            }
                            EffectData player = gameState.leader;
                            if (!overlapsRect(this.hitX1 - 16, this.hitY1 - 16, this.hitX2 + 16, this.hitY2 + 16, player)) {
                                if (actor.slotCount > 1) {
                                    actor.slot = (byte) (1 + randomBelow(actor.slotCount - 1));
                                    if (actor.attackSlots[actor.slot][0] == 4) {
                                        actor.attackState = 20;
                                        break;
                                    } else if (actor.attackSlots[actor.slot][0] == 5) {
                                        actor.attackState = 30;
                                        break;
                                    } else if (actor.attackSlots[actor.slot][0] == 6) {
                                        actor.attackState = 40;
                                        break;
                                    } else if (actor.attackSlots[actor.slot][0] == 7) {
                                        actor.attackState = 50;
                                        break;
                                    } else if (actor.attackSlots[actor.slot][0] == 8) {
                                        actor.attackState = 60;
                                        break;
                                    }
                                }
                                actor.attackState = 100;
                                break;
                            }
                        }
                        if (actor.attackTimer <= 0) {
                            actor.comboHits = 0;
                        }
                        // The combo counter wraps at the slot's hit count, so a counter left over
                        // from a longer combo restarts at 0.
                        if (actor.comboHits >= comboLength) {
                            actor.comboHits = 0;
                        }
                        actor.sprite.action = 10 + (actor.comboHits * 2) + (actor.direction & 1);
                        animator.step(actor.sprite);
                        actor.attackState = 10;
                        break;
                    }
                } else {
                    actor.attackState = 100;
                    break;
                }
            case 10:
                actor.sprite.action = 10 + (actor.comboHits * 2) + (actor.direction & 1);
                animator.step(actor.sprite);
                // Frame flag 32 switches to the projectile state, and flags bit 1 forces slot
                // 1 for that shot. Flags 1 or 16 mark the frame where the melee box is live.
                if ((actor.sprite.cues & 32) != 0) {
                    if ((actor.flags & 1) != 0) {
                        actor.slot = 1;
                    }
                    actor.attackState = 30;
                } else if ((actor.sprite.cues & 17) != 0) {
                    if (actor.direction == 0) {
                        this.hitX1 = actor.x + actor.attackSlots[actor.slot][3];
                        this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                        this.hitX2 = actor.x;
                        this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                    } else {
                        this.hitX1 = actor.x;
                        this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                        this.hitX2 = actor.x - actor.attackSlots[actor.slot][3];
                        this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                    }
                    checkAttack(actor, this.hitX1, this.hitY1, this.hitX2, this.hitY2, false, false);
                    actor.attackState = 90;
                    break;
                }
                break;
            case 11:
                actor.attackState = 10;
                break;
            case 20:
                // The bit-2 dash covers the gap to the player in 4 steps. Integer division
                // truncates, so a gap of 83 gives 20 per step and stops 3 short. Each step is cast
                // to byte, so a gap of 512 or more wraps and points the wrong way.
                actor.duration = 4;
                if ((actor.flags & 2) != 0) {
                    actor.direction = 0;
                    if (actor.x - gameState.leader.x < 0) {
                        actor.direction = 1;
                    }
                }
                if ((actor.flags & 2) != 0) {
                    actor.stepX = (byte) ((gameState.leader.x - actor.x) / actor.duration);
                    actor.stepY = (byte) ((gameState.leader.y - actor.y) / actor.duration);
                } else {
                    // Without bit 2 the dash is a fixed 12 frames of 15 pixels along the facing.
                    // direction must be 0 or 1 here, or the array index throws.
                    actor.duration = 12;
                    actor.stepX = (byte) (15 * new int[]{-1, 1}[actor.direction]);
                    actor.stepY = 0;
                }
                // Rounding action down to even before adding the facing bit keeps the current row
                // pair and only picks the facing within it.
                actor.sprite.action = ((actor.sprite.action / 2) * 2) + (actor.direction & 1);
                // hitTargetCount is the number of hitTargets entries read back when the dash
                // ends. It starts at 0 for each dash so that entries from an earlier dash are not
                // replayed.
                this.hitTargetCount = 0;
                actor.attackState = 21;
                break;
            case 21:
                animator.step(actor.sprite);
                if ((actor.sprite.cues & 1) != 0 || (actor.sprite.cues & 16) != 0) {
                    if (actor.shotKinds[actor.slot] == 12) {
                        SpriteData dashEffect = new SpriteData();
                        dashEffect.owner = actor;
                        dashEffect.anim = new Sprite();
                        dashEffect.anim.actionSet = 75;
                        dashEffect.anim.action = actor.direction & 1;
                        dashEffect.flags = 1;
                        dashEffect.time = 13;
                        addEffect(dashEffect);
                    }
                    actor.attackState = 22;
                    break;
                } else {
                    break;
                }
            case 22:
                animator.step(actor.sprite);
                if (actor.sprite.child != null) {
                    SpriteData2 childItem = new SpriteData2();
                    childItem.life = 3;
                    childItem.imageId = actor.sprite.child.imageId;
                    childItem.frame = actor.sprite.child.frame;
                    childItem.transform = actor.sprite.child.transform;
                    childItem.frameWidth = actor.sprite.child.width;
                    childItem.frameHeight = actor.sprite.child.height;
                    childItem.x = (short) (actor.x + actor.sprite.child.offsetX);
                    childItem.y = (short) (actor.y + actor.sprite.child.offsetY);
                    addOverlay(childItem);
                }
                SpriteData2 dashItem = new SpriteData2();
                dashItem.life = 3;
                dashItem.imageId = actor.sprite.imageId;
                dashItem.frame = actor.sprite.frame;
                dashItem.transform = actor.sprite.transform;
                dashItem.frameWidth = actor.sprite.width;
                dashItem.frameHeight = actor.sprite.height;
                dashItem.x = (short) (actor.x + actor.sprite.offsetX);
                dashItem.y = (short) (actor.y + actor.sprite.offsetY);
                addOverlay(dashItem);
                SpriteData dashTrail = new SpriteData();
                dashTrail.anim = new Sprite();
                dashTrail.anim.actionSet = 87;
                dashTrail.anim.action = 0;
                animator.step(dashTrail.anim);
                dashTrail.posX = actor.x;
                dashTrail.posY = actor.y;
                dashTrail.time = 3;
                dashTrail.trailLife = 3;
                dashTrail.owner = actor;
                addEffect(dashTrail);
                tryMove(actor, actor.stepX, actor.stepY);
                // The far edge of the box is shifted against the step just taken. This widens it
                // over the ground crossed this frame when the dash runs opposite to the reach.
                if (actor.direction == 0) {
                    this.hitX1 = (actor.x + actor.attackSlots[actor.slot][3]) - actor.stepX;
                    this.hitX2 = actor.x;
                } else {
                    this.hitX1 = actor.x;
                    this.hitX2 = (actor.x - actor.attackSlots[actor.slot][3]) + actor.stepX;
                }
                this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                checkAttack(actor, this.hitX1, this.hitY1, this.hitX2, this.hitY2, true, true);
                // When the dash ends, and only with flags bit 1, every gathered entry is hit
                // at once. Each target turns to the actor's facing and gets knockback 10 unless its
                // bit 256 is set. Null entries are skipped.
                actor.duration--;
                if (actor.duration <= 0) {
                    if ((actor.flags & 1) != 0) {
                        for (int i = 0; i < this.hitTargetCount; i++) {
                            EffectData hitEntity = units[this.hitTargets[i]];
                            if (hitEntity != null) {
                                hitEntity.direction = (byte) (actor.direction & 1);
                                if ((hitEntity.flags & 256) == 0) {
                                    hitEntity.knockback = 10;
                                }
                                applyHit(actor, hitEntity, 0);
                            }
                        }
                    }
                    this.hitTargetCount = 0;
                    actor.comboHits = 0;
                    actor.attackTimer = 0;
                    actor.duration = 0;
                    actor.stepX = 0;
                    actor.stepY = 0;
                    actor.attackState = 100;
                    break;
                }
                break;
            case 30:
                animator.step(actor.sprite);
                // Any of frame flags 1, 16 or 32 fires the shot. Those flags are masked out at
                // once so the following frames do not fire again.
                if ((actor.sprite.cues & 1) != 0 || (actor.sprite.cues & 48) != 0) {
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(49);
                    SpriteData shot = new SpriteData();
                    shot.anim = new Sprite();
                    // Speeds are in eighths of a pixel, as the >> 3 below shows. The default
                    // equals halfTileWidth whole pixels.
                    int velocity = map.halfTileWidth << 3;
                    int velocityY = 0;
                    shot.flags = 2;
                    byte slot = actor.slot;
                    if (actor.shotKinds[slot] == 1) {
                        shot.flags |= 0x40;
                        shot.time = 15;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 61;
                    } else if (actor.shotKinds[slot] == 2) {
                        shot.flags |= 0x40;
                        shot.time = 12;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 62;
                    } else if (actor.shotKinds[slot] == 3) {
                        shot.flags |= 4;
                        shot.time = 12;
                        shot.linger = 20;
                        velocity = 90;
                        velocityY = -28;
                        shot.accelX = 0;
                        shot.accelY = 8;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 63;
                    } else if (actor.shotKinds[slot] == 4) {
                        shot.flags |= 8;
                        shot.time = actor.cooldownTime;
                        velocity = 48;
                        shot.linger = shot.time;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 64;
                    } else if (actor.shotKinds[slot] == 5) {
                        shot.flags |= 48;
                        shot.time = 2;
                        shot.linger = actor.cooldownTime;
                        // + binds tighter than <<, so the whole sum is shifted: the distance to
                        // the player plus randomBelow(8). A distance of 40 and a draw of 3 give
                        // 344.
                        velocity = Math.abs(actor.x - gameState.leader.x) + randomBelow(8) << 3;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 65;
                    } else if (actor.shotKinds[slot] == 6) {
                        shot.flags |= 32;
                        shot.time = 15;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 66;
                    } else if (actor.shotKinds[slot] == 7) {
                        shot.flags |= 32;
                        shot.time = 15;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 69;
                    } else if (actor.shotKinds[slot] == 9) {
                        shot.flags |= 32;
                        shot.time = 15;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 70;
                    } else if (actor.shotKinds[slot] == 10) {
                        shot.flags |= 32;
                        shot.time = 15;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 73;
                    } else if (actor.shotKinds[slot] == 11) {
                        shot.flags |= 32;
                        shot.time = 15;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 74;
                    } else {
                        shot.flags |= 0x40;
                        shot.time = 10;
                        velocity = 128;
                        velocityY = 0;
                        shot.accelX = 0;
                        shot.accelY = 8;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        shot.anim.actionSet = 67;
                    }
                    // Shots with flags bit 16 (kind 5) are placed ahead at the computed distance
                    // and get no speed. All others start at the spawn offset and move with velocityX =
                    // +velocity when facing 1 and -velocity when facing 0.
                    if ((actor.direction & 1) == 1) {
                        if ((shot.flags & 16) != 0) {
                            shot.posX = ((actor.x - actor.sprite.offsetX) + (velocity >> 3)) - actor.attackSlots[actor.slot][1];
                        } else {
                            shot.posX = (actor.x - actor.sprite.offsetX) - actor.attackSlots[actor.slot][1];
                            shot.velocityX = velocity;
                        }
                        // The byte cast sign-extends accelX into the short, and facing 0 also
                        // negates it.
                        shot.accelX = (short) ((byte) shot.accelX);
                        shot.anim.action = 1;
                    } else {
                        if ((shot.flags & 16) != 0) {
                            shot.posX = ((actor.x + actor.sprite.offsetX) - (velocity >> 3)) + actor.attackSlots[actor.slot][1];
                        } else {
                            shot.posX = (actor.x + actor.sprite.offsetX) + actor.attackSlots[actor.slot][1];
                            shot.velocityX = -velocity;
                        }
                        shot.accelX = (short) (byte) -shot.accelX;
                        shot.anim.action = 0;
                    }
                    // damage is the slot value plus strength cast to byte, so sums above 127 wrap
                    // negative.
                    shot.posY = (actor.y + actor.sprite.offsetY) + actor.attackSlots[actor.slot][2];
                    shot.owner = actor;
                    shot.velocityY = velocityY;
                    // hitLeft and hitRight hold half the reach on each side. The shift rounds toward
                    // minus infinity, so a reach of 5 gives 2 and -3.
                    shot.hitLeft = (byte) (actor.attackSlots[actor.slot][3] >> 1);
                    shot.hitTop = actor.attackSlots[actor.slot][4];
                    shot.hitRight = (byte) ((-actor.attackSlots[actor.slot][3]) >> 1);
                    shot.hitBottom = 0;
                    addEffect(shot);
                    actor.attackState = 90;
                    break;
                }
                break;
            case 40:
                if (actor.x - gameState.leader.x < 0) {
                    actor.direction = 1;
                } else {
                    actor.direction = 0;
                }
                // duration is decremented once here, so state 41 moves for 3 frames, not 4, and
                // covers three quarters of the gap to the player.
                actor.duration = 4;
                actor.stepX = (byte) ((gameState.leader.x - actor.x) / actor.duration);
                actor.stepY = (byte) ((gameState.leader.y - actor.y) / actor.duration);
                actor.sprite.action = 16 + (actor.slot * 2) + (actor.direction & 1);
                actor.duration--;
                actor.attackState = 41;
                break;
            case 41:
                animator.step(actor.sprite);
                if (actor.sprite.child != null) {
                    SpriteData2 childItem = new SpriteData2();
                    childItem.life = 3;
                    childItem.imageId = actor.sprite.child.imageId;
                    childItem.frame = actor.sprite.child.frame;
                    childItem.transform = actor.sprite.child.transform;
                    childItem.frameWidth = actor.sprite.child.width;
                    childItem.frameHeight = actor.sprite.child.height;
                    childItem.x = (short) (actor.x + actor.sprite.child.offsetX);
                    childItem.y = (short) (actor.y + actor.sprite.child.offsetY);
                    addOverlay(childItem);
                }
                SpriteData2 chargeItem = new SpriteData2();
                chargeItem.life = 3;
                chargeItem.imageId = actor.sprite.imageId;
                chargeItem.frame = actor.sprite.frame;
                chargeItem.transform = actor.sprite.transform;
                chargeItem.frameWidth = actor.sprite.width;
                chargeItem.frameHeight = actor.sprite.height;
                chargeItem.x = (short) (actor.x + actor.sprite.offsetX);
                chargeItem.y = (short) (actor.y + actor.sprite.offsetY);
                addOverlay(chargeItem);
                SpriteData chargeTrail = new SpriteData();
                chargeTrail.anim = new Sprite();
                chargeTrail.anim.actionSet = 87;
                chargeTrail.anim.action = 0;
                animator.step(chargeTrail.anim);
                chargeTrail.posX = actor.x;
                chargeTrail.posY = actor.y;
                chargeTrail.time = 3;
                chargeTrail.trailLife = 3;
                chargeTrail.owner = actor;
                addEffect(chargeTrail);
                tryMove(actor, actor.stepX, actor.stepY);
                actor.duration--;
                if (actor.duration <= 0) {
                    actor.comboHits = 0;
                    actor.attackTimer = 0;
                    actor.duration = 0;
                    actor.stepX = 0;
                    actor.stepY = 0;
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(17);
                    actor.sprite.action = 20 + (actor.direction & 1);
                    actor.attackState = 42;
                    break;
                }
                break;
            case 42:
                animator.step(actor.sprite);
                if ((actor.sprite.cues & 17) != 0) {
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(16);
                    EffectData player = gameState.leader;
                    // A player carrying bit 1073741824 is not hit by the closing blow.
                    if ((player.flags & 1073741824) == 0) {
                        if (actor.direction == 0) {
                            this.hitX1 = actor.x + actor.attackSlots[actor.slot][3];
                            this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                            this.hitX2 = actor.x;
                            this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                        } else {
                            this.hitX1 = actor.x;
                            this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                            this.hitX2 = actor.x - actor.attackSlots[actor.slot][3];
                            this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                        }
                        if (overlapsRect(this.hitX1, this.hitY1, this.hitX2, this.hitY2, player)) {
                            if ((player.flags & 256) == 0) {
                                player.knockback = 10;
                            }
                            applyHit(actor, player, 0);
                        }
                    }
                    actor.attackState = 90;
                    break;
                }
                break;
            case 50:
                if (actor.x - gameState.leader.x < 0) {
                    actor.direction = 1;
                } else {
                    actor.direction = 0;
                }
                // groundY keeps the take-off height, and state 52 overwrites it with the landing
                // height.
                actor.groundY = actor.y;
                // This is a 7-frame arc in eighths of a pixel, with accelX and accelY acting as
                // per-frame acceleration. stepY runs -90, -60, ..., 90, which moves the actor -12,
                // -8, -4, 0, 3, 7 and 11 pixels, so it lands 3 pixels above its start.
                // Horizontally it moves 11 per frame when facing 1 and 12 when facing 0, because
                // >> 3 rounds down.
                actor.duration = 7;
                actor.stepX = 90;
                if (actor.direction == 0) {
                    actor.stepX = -90;
                }
                actor.stepY = -120;
                actor.accelX = 0;
                actor.accelY = 30;
                actor.airFlags |= 1;
                actor.sprite.action = 16 + (actor.slot * 2) + (actor.direction & 1);
                actor.attackState = 51;
                break;
            case 51:
                animator.step(actor.sprite);
                if (actor.sprite.child != null) {
                    SpriteData2 childItem = new SpriteData2();
                    childItem.life = 3;
                    childItem.imageId = actor.sprite.child.imageId;
                    childItem.frame = actor.sprite.child.frame;
                    childItem.transform = actor.sprite.child.transform;
                    childItem.frameWidth = actor.sprite.child.width;
                    childItem.frameHeight = actor.sprite.child.height;
                    childItem.x = (short) (actor.x + actor.sprite.child.offsetX);
                    childItem.y = (short) (actor.y + actor.sprite.child.offsetY);
                    addOverlay(childItem);
                }
                SpriteData2 jumpItem = new SpriteData2();
                jumpItem.life = 3;
                jumpItem.imageId = actor.sprite.imageId;
                jumpItem.frame = actor.sprite.frame;
                jumpItem.transform = actor.sprite.transform;
                jumpItem.frameWidth = actor.sprite.width;
                jumpItem.frameHeight = actor.sprite.height;
                jumpItem.x = (short) (actor.x + actor.sprite.offsetX);
                jumpItem.y = (short) (actor.y + actor.sprite.offsetY);
                addOverlay(jumpItem);
                actor.stepX += actor.accelX;
                actor.stepY += actor.accelY;
                // Horizontal motion applies only when isPassable reports a positive result.
                // Vertical motion always applies.
                if (isPassable(actor, actor.stepX >> 3, actor.stepY >> 3) > 0) {
                    actor.x += actor.stepX >> 3;
                }
                actor.y += actor.stepY >> 3;
                if ((actor.sprite.cues & 16) != 0) {
                    if (actor.direction == 0) {
                        this.hitX1 = actor.x + actor.attackSlots[actor.slot][3];
                        this.hitX2 = actor.x;
                    } else {
                        this.hitX1 = actor.x;
                        this.hitX2 = actor.x - actor.attackSlots[actor.slot][3];
                    }
                    this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                    this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                    checkAttack(actor, this.hitX1, this.hitY1, this.hitX2, this.hitY2, false, true);
                }
                actor.duration--;
                if (actor.duration <= 0) {
                    actor.comboHits = 0;
                    actor.attackTimer = 0;
                    actor.duration = 0;
                    actor.stepX = 0;
                    actor.stepY = 0;
                    actor.airFlags &= sony20.MainCanvas.invertBits(1);
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(17);
                    actor.sprite.action = 20 + (actor.direction & 1);
                    actor.attackState = 52;
                    break;
                }
                break;
            case 52:
                animator.step(actor.sprite);
                if ((actor.sprite.cues & 17) != 0) {
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(16);
                    if (actor.direction == 0) {
                        this.hitX1 = actor.x + actor.attackSlots[actor.slot][3];
                        this.hitX2 = actor.x;
                    } else {
                        this.hitX1 = actor.x;
                        this.hitX2 = actor.x - actor.attackSlots[actor.slot][3];
                    }
                    this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                    this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                    checkAttack(actor, this.hitX1, this.hitY1, this.hitX2, this.hitY2, false, true);
                    actor.groundY = actor.y;
                    actor.attackState = 90;
                    break;
                }
                break;
            case 60:
                actor.sprite.action = 16 + (actor.slot * 2) + (actor.direction & 1);
                actor.attackState = 61;
                break;
            case 61:
                animator.step(actor.sprite);
                // Each flag 16 is masked out after firing, so every such frame gives exactly one
                // burst. shaking stays true until flag 1 ends the state.
                if ((actor.sprite.cues & 16) != 0) {
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(16);
                    this.shaking = true;
                    spawnDust(actor, actor.x, actor.y, 5);
                    spawnDrops(actor, 2 + randomBelow(2), actor.slotDamage[actor.slot]);
                }
                if ((actor.sprite.cues & 1) != 0) {
                    this.shaking = false;
                    actor.attackState = 90;
                    break;
                }
                break;
            case 80:
                // chargeLeft counts the remaining charge steps down from comboLevel. Bit 1073741824
                // marks the charge so that state 100 adds 5 to invincibleTimer and sets status bit 4.
                // Slot 2 carries the release.
                actor.chargeLeft = actor.comboLevel;
                actor.flags |= 1073741824;
                actor.status &= sony20.MainCanvas.invertBits(32);
                actor.slot = 2;
                actor.slotDamage[0] = 0;
                actor.slotDamage[1] = 0;
                if (actor.id == 2) {
                    actor.sprite.action = 12 + (actor.direction & 1);
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(17);
                    actor.attackState = 85;
                    break;
                } else {
                    actor.sprite.action = 20 + (actor.direction & 1);
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(17);
                    actor.attackState = 81;
                    break;
                }
            case 81:
                if (actor.chargeLeft <= 0) {
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(49);
                    actor.sprite.lastAction = -1;
                    actor.sprite.action = 20 + (actor.direction & 1);
                    actor.attackState = 82;
                    break;
                } else {
                    animator.step(actor.sprite);
                    if ((actor.sprite.cues & 1) != 0) {
                        actor.sprite.cues &= sony20.MainCanvas.invertBits(49);
                        actor.sprite.lastAction = -1;
                        actor.sprite.action = 20 + (actor.direction & 1);
                        actor.chargeLeft--;
                        SpriteData shot = new SpriteData();
                        shot.anim = new Sprite();
                        int velocity = map.halfTileWidth << 3;
                        byte slot = actor.slot;
                        actor.slotDamage[2] = 0;
                        actor.slotDamage[1] = 0;
                        actor.slotDamage[0] = 0;
                        // Each charge step's damage rises by 10 percent of strength. With strength
                        // 20 and comboLevel 5, the first step (chargeLeft 4) gives 20 * 60 / 100 = 12,
                        // and the release in state 82 gives 20 * 100 / 100 = 20. The byte cast turns
                        // any result above 127 negative.
                        actor.slotDamage[slot] = (byte) ((actor.strength * (50 + (10 * (actor.comboLevel - actor.chargeLeft)))) / 100);
                        shot.flags = 34;
                        shot.time = 15;
                        shot.damage = (byte) (actor.slotDamage[slot] + actor.strength);
                        if ((actor.status & 16) != 0) {
                            shot.anim.actionSet = 70;
                        } else {
                            shot.anim.actionSet = 67;
                        }
                        if ((actor.direction & 1) == 1) {
                            shot.posX = (actor.x - actor.sprite.offsetX) - actor.attackSlots[actor.slot][1];
                            shot.velocityX = velocity;
                            shot.accelX = (short) ((byte) shot.accelX);
                            shot.anim.action = 1;
                        } else {
                            shot.posX = (actor.x + actor.sprite.offsetX) + actor.attackSlots[actor.slot][1];
                            shot.velocityX = -velocity;
                            shot.accelX = (short) (byte) -shot.accelX;
                            shot.anim.action = 0;
                        }
                        shot.posY = (actor.y + actor.sprite.offsetY) + actor.attackSlots[actor.slot][2];
                        shot.owner = actor;
                        shot.velocityY = 0;
                        shot.hitLeft = (byte) (actor.attackSlots[actor.slot][3] >> 1);
                        shot.hitTop = actor.attackSlots[actor.slot][4];
                        shot.hitRight = (byte) ((-actor.attackSlots[actor.slot][3]) >> 1);
                        shot.hitBottom = 0;
                        addEffect(shot);
                        gameState.comboHits++;
                        gameState.comboTimer = 75;
                        break;
                    }
                }
                break;
            case 82:
                SpriteData releaseEffect = new SpriteData();
                releaseEffect.anim = new Sprite();
                releaseEffect.owner = actor;
                releaseEffect.time = 3;
                releaseEffect.anim.actionSet = 89;
                releaseEffect.anim.action = 0;
                if ((actor.direction & 1) == 1) {
                    releaseEffect.posX = (actor.x - actor.sprite.offsetX) - actor.attackSlots[actor.slot][1];
                } else {
                    releaseEffect.posX = (actor.x + actor.sprite.offsetX) + actor.attackSlots[actor.slot][1];
                }
                releaseEffect.posY = (actor.y + actor.sprite.offsetY) + actor.attackSlots[actor.slot][2];
                addEffect(releaseEffect);
                actor.slotDamage[2] = 0;
                actor.slotDamage[1] = 0;
                actor.slotDamage[0] = 0;
                actor.slotDamage[actor.slot] = (byte) ((actor.strength * (50 + (10 * actor.comboLevel))) / 100);
                actor.sprite.cues &= sony20.MainCanvas.invertBits(49);
                // The charge's own 84 effects are cleared, and the release goes out through state
                // 30 using shotKinds[2].
                clearEffectsFor(actor, 84);
                actor.power = 0;
                actor.attackState = 30;
                break;
            case 85:
                // With status bit 16 the charge skips its steps and is released at full strength
                // as a dash.
                if ((actor.status & 16) != 0) {
                    actor.slotDamage[2] = 0;
                    actor.slotDamage[1] = 0;
                    actor.slotDamage[0] = 0;
                    actor.slotDamage[actor.slot] = (byte) ((actor.strength * (50 + (10 * actor.comboLevel))) / 100);
                    actor.power = 0;
                    clearEffectsFor(actor, 84);
                    actor.sprite.action = 20 + (actor.direction & 1);
                    SpriteData dashEffect = new SpriteData();
                    dashEffect.owner = actor;
                    dashEffect.anim = new Sprite();
                    dashEffect.anim.actionSet = 75;
                    dashEffect.anim.action = actor.direction & 1;
                    dashEffect.flags = 1;
                    dashEffect.time = 13;
                    addEffect(dashEffect);
                    actor.attackState = 20;
                    break;
                } else if (actor.chargeLeft <= 0) {
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(17);
                    actor.sprite.action = 20 + (actor.direction & 1);
                    spawnDust(actor, actor.x, actor.y, 10);
                    actor.attackState = 86;
                    break;
                } else {
                    animator.step(actor.sprite);
                    if ((actor.sprite.cues & 1) != 0) {
                        actor.sprite.cues &= sony20.MainCanvas.invertBits(17);
                        actor.sprite.lastAction = -1;
                        actor.sprite.action = 12 + (actor.direction & 1);
                        actor.chargeLeft--;
                        if (actor.direction == 0) {
                            this.hitX1 = actor.x + actor.attackSlots[actor.slot][3];
                            this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                            this.hitX2 = actor.x;
                            this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                        } else {
                            this.hitX1 = actor.x;
                            this.hitY1 = actor.y + actor.attackSlots[actor.slot][2] + actor.attackSlots[actor.slot][4];
                            this.hitX2 = actor.x - actor.attackSlots[actor.slot][3];
                            this.hitY2 = actor.y + actor.attackSlots[actor.slot][2];
                        }
                        checkAttack(actor, this.hitX1, this.hitY1, this.hitX2, this.hitY2, false, true);
                        gameState.comboHits++;
                        gameState.comboTimer = 75;
                        break;
                    }
                }
                break;
            case 86:
                animator.step(actor.sprite);
                if ((actor.sprite.cues & 1) != 0 || (actor.sprite.cues & 16) != 0) {
                    actor.slotDamage[2] = 0;
                    actor.slotDamage[1] = 0;
                    actor.slotDamage[0] = 0;
                    actor.slotDamage[actor.slot] = (byte) ((actor.strength * (50 + (10 * actor.comboLevel))) / 100);
                    actor.sprite.cues &= sony20.MainCanvas.invertBits(17);
                    clearEffectsFor(actor, 84);
                    actor.power = 0;
                    actor.attackState = 30;
                    break;
                }
                break;
            case 90:
                // State 90 waits for the end-of-animation flag before resetting.
                animator.step(actor.sprite);
                if ((actor.sprite.cues & 1) != 0) {
                    actor.attackState = 100;
                    break;
                }
                break;
            case 100:
                if ((actor.flags & 1073741824) != 0) {
                    gameState.invincibleTimer += 5;
                    actor.status |= 4;
                }
                actor.attackState = 0;
                actor.targetIndex = -1;
                // 1073872896 is 1073741824 + 131072. This clears both the charge flag and the
                // active flag, so later calls return false until something sets bit 131072 again.
                actor.flags &= sony20.MainCanvas.invertBits(1073872896);
                actor.sprite.cues &= sony20.MainCanvas.invertBits(49);
                actor.sprite.action = 0 + (actor.direction & 1);
                animator.step(actor.sprite);
                break;
            // An unknown state leaves attackState unchanged, so the actor stays in it while still
            // reporting true.
            default:
                break;
        }
        // true means only that the actor was active this call, whatever state it ended in.
        return true;
    }

	// ========== 活跃单位系统 ==========
		// focusUnit: 当前活跃单位 // 正在执行动作的实体槽

		// areaCount: 阻挡矩形数量

		private void initAi() {
			loadAiData();
		}


		/**
	     * 更新单个实体
	     * @param effect 实体
	     * @return true-已处理 false-未处理
	     */
	    private static boolean updateRespawn(EffectData effect) {
	    	if (effect.respawnDelay == 0) {
	                return false;
	            }

	        // 检查状态位（bit 1-3）
	    	if ((effect.flags & 0xe) == 0) {
	                return false;
	            }

	        // 播放完毕 
	    	if ((effect.flags & 0x200000) != 0) {
	            // 尺寸>0则重置
	            if (effect.respawnDelay > 0) {
	                // 设置尺寸
	                effect.respawnTimer = effect.respawnDelay;
	                effect.expireTimer = effect.expireDelay;

	                // 清除状态位
	                effect.status &= sony20.MainCanvas.invertBits(1);
	                // 0x208000 clears both the finished bit 0x200000 and the 0x8000 bit together.
	                effect.flags &= sony20.MainCanvas.invertBits(0x208000);

	                // 重置帧数据
	                effect.direction = effect.startDirection;
	                effect.x = effect.homeX;
	                effect.y = effect.homeY;
	                effect.aiPos = 0;

	                if ((effect.flags & 0x8) == 0) {
	                    effect.hp = effect.maxHp;
	                }

	                // 恢复初始动画
	                effect.flags &= sony20.MainCanvas.invertBits(0xFFFF0000);
	                effect.sprite.cues &= sony20.MainCanvas.invertBits(1);
	                effect.sprite.action = 0 + (effect.direction & 1);

	                animator.step(effect.sprite);
	            }
	            return true;
	        }

	        // 倒计时，结束后标记播放完毕
	        if ((effect.status & 1) != 0) {
	            effect.respawnTimer--;
	            if (effect.respawnTimer <= 0) {
	                effect.status &= sony20.MainCanvas.invertBits(1);
	                effect.flags |= 0x200000;
	                return true;
	                }

	            }

	        return false;
	    }
	    
	    private boolean updateHurt(EffectData actor) {
	        // Only actors with 0x800000 or 0x10000 set are stepped here.
	        if ((actor.flags & 0x810000) == 0) {
	            return false;
	        }

	        if ((actor.flags & 0x7) == 0) {
	            return false;
	        }

	        // 自动锁定
	        if ((actor.flags & 0x2) != 0) {
	            focusUnit = actor;
	        }

	        // 清除状态
	        actor.flags &= sony20.MainCanvas.invertBits(0x20000);
	        actor.attackState = 0;
	        actor.flags |= 0x8000000;
	        actor.airFlags &= sony20.MainCanvas.invertBits(1);
	        actor.comboHits = 0;
	        actor.attackTimer = 0;

	        // A knockback of 4 or more starts a knockback: knockback becomes a 3..0 step counter and
	        // 0x810000 routes the next frames into the branch below.
	        if (actor.knockback >= 4 && (actor.flags & 0x10000) == 0) {
	            if ((actor.flags & 0x1) != 0) {
	                // 音效14
	                soundPlayer.play(14, 1);
	            }
	            actor.stunTimer = 5;
	            actor.knockback = 3;
	            actor.flags |= 0x810000;

	            actor.sprite.action = 6 + (actor.direction & 1);
	        }

	        if ((actor.flags & 0x10000) != 0) {
	            actor.flags |= 0x800000;
	            if ((actor.status & 0x10) != 0) {
	                if ((actor.flags & 0x1) != 0) {
	                    actor.carryLife--;
	                    toggleCarry(actor, 0);
	                }
	            }

	            // 按方向表移动
	            if (actor.knockback >= 0 && actor.knockback < knockbackStepX.length) {
	                // knockback & 3 picks one of four steps; direction bit 0 chooses the facing, and the x
	                // step is mirrored when it is clear.
	                byte dirX = knockbackStepX[actor.knockback & 3];
						byte dirY = knockbackStepY[actor.knockback & 3];

						if ((actor.direction & 1) != 0) {
							tryMove(actor, dirX, dirY);
						} else {
							tryMove(actor, -dirX, dirY);
						}
				}
				// knockback stops at -1 once it goes below zero, which the stunTimer expiry below checks
				// to reset it to 0.
				actor.knockback--;
				if (actor.knockback < 0) {
					actor.flags &= sony20.MainCanvas.invertBits(0x10000);
					actor.knockback = -1;
				}
			} else if (actor.hp <= 0) {
				if ((actor.flags & 0x80) != 0) {
					actor.status &= sony20.MainCanvas.invertBits(16);
					spawnCarryable(actor.x, actor.y, actor.direction, actor.carryLife - 1);
				}

				if ((actor.flags & 0x2) != 0) {
					focusUnit = null;
				}
				// Mask 0xA30000 clears bits 0x800000, 0x200000, 0x20000 and 0x10000 together.
				actor.flags &= sony20.MainCanvas.invertBits(0xA30000);

				actor.flags |= 0x2000000;
				// 音效 13
				if ((actor.flags & 0x4) != 0) {
					soundPlayer.play(13, 1);
					actor.sprite.action = 1;
				} else {
					actor.sprite.action = 8 + (actor.direction & 1);
				}
				animator.step(actor.sprite);

				if ((actor.flags & 0x1) != 0) {
					gameState.lives--;
					// lives is clamped at 0; running out sets screenState to 1000 instead of
					// 70.
					if (gameState.lives < 0) {
						gameState.lives = 0;
						initGameOver();
					screenState = 1000;
					} else
					screenState = 70;
				} else {
					// drop[0] acts as a percentage threshold for spawning drop[1] at the
					// actor's position.
					if (randomBelow(100) < actor.drop[0]) {
						spawnItemAt(actor.drop[1], actor.x, actor.y);
				}
				}

				return true;
			}

			// 激活状态
			actor.stunTimer--;
			if (actor.stunTimer <= 0) {
				// 结束攻击
				if ((actor.flags & 0x2) != 0) {
					focusUnit = null;
				}
				if (actor.knockback < 0) {
					if ((actor.flags & 0x1) != 0) {
						gameState.invincibleTimer = 0xf;

						actor.status |= 4;
					}
					actor.knockback = 0;
				}
				actor.stunTimer = 0;
				actor.sprite.action = 0 + (actor.direction & 1);

				// Clearing 0x820000 drops the actor out of updateHurt until one of 0x800000 or
				// 0x10000 is set again.
				actor.flags &= sony20.MainCanvas.invertBits(0x820000);
			}

			animator.step(actor.sprite);
			return true;
		}
	    
	    private boolean updateDeath(EffectData effect) {
	        // 删除中
	        if ((effect.flags & 0x200000) != 0) {
	            return false;
	        }

	        final int ENT_MAGIC_ACTIVE = 0x2000000;
	        final int ENT_DELETED = 0x1000000;
	        final int ENT_MAGIC = 0x800;
	        final int ENT_POISON = 0x10000000;
	        final int ENT_RUSH = 0x8000;
	        if ((effect.flags & ENT_MAGIC_ACTIVE) != 0
	                && (effect.flags & ENT_DELETED) == 0) {
	            // 更新精灵
	            animator.step(effect.sprite);

	            if ((effect.sprite.cues & 1) != 0) {
	                // 动画完成
	                if ((effect.flags & 0x2) != 0) {
	                    addScore(effect.scoreReward);
	                    gameState.experience += effect.expReward;

	                    gameState.kills += 1;
	                    gameState.comboHits += 1;
	                    gameState.comboTimer = 75;
	                }

	                if ((effect.flags & ENT_MAGIC) != 0 && (effect.flags & ENT_POISON) == 0) {
	                    effect.flags &= sony20.MainCanvas.invertBits(ENT_MAGIC_ACTIVE);
	                    startTalk(effect, effect.talkId);
	                }
	                // Only a positive killQuota works as a threshold; zero disables this check.
	                if (gameState.killQuota > 0 && gameState.kills >= gameState.killQuota) {
	                    startTalk(effect, gameState.quotaTalk);
	                }

	                // Units with a respawnDelay and neither 0x10 nor 0x40 set restart a countdown, all
	                // others are marked for deletion.
	                if (effect.respawnDelay > 0 && (effect.flags & 0x50) == 0) {
	                    effect.expireTimer = effect.expireDelay;

	                    effect.flags &= sony20.MainCanvas.invertBits(ENT_MAGIC_ACTIVE);
	                    effect.flags |= ENT_RUSH;

	                    effect.status |= 1;
	                    effect.knockback = 0;

	                    effect.sprite.action = 0 + (effect.direction & 1);
	                    animator.step(effect.sprite);
	                } else {
	                    effect.flags |= ENT_DELETED;
	                }
	            }

	            return true;
	        }

	        // 已删除
	        if ((effect.flags & ENT_DELETED) != 0) {
	            removeUnit(effect);
	            return true;
	        }

	        // expireDelay of 0 means no countdown, so the unit never enters this animation.
	        if (effect.expireDelay == 0) {
	            return false;
	        }

	        // 倒计时
	        effect.expireTimer--;
	        if (effect.expireTimer <= 0) {
	            // 更新动画
	            effect.flags |= ENT_MAGIC_ACTIVE;
	            if ((effect.flags & (0xc)) != 0) {
	                effect.sprite.action = 1;
	            } else {
	                effect.sprite.action = 8 + (effect.direction & 1);
	            }
	            animator.step(effect.sprite);

	            return true;
	        }

	        return false;
	    }
	    
	    private int tryMove(EffectData effect, int dx, int dy) {
	        // 预计新位置
	        int nx = effect.x + dx;
	        int ny = effect.y + dy;

	        // 检查阻挡
	        if (areaCount > 0) {
	            for (int i = 0; i < areaCount; i++) {
	                int left = areaLeft[i];
	                int top = areaTop[i];
	                int right = areaRight[i];
	                int bottom = areaBottom[i];

	                // 检查点是否在阻挡矩形内
	                if (effect.x > left && effect.y > top
	                        && effect.x < right && effect.y < bottom) {
	                    // 在阻挡内，检查新位置是否仍在相同阻挡内
	                    if (!(nx > left && nx < right && ny > top && ny < bottom)) {
	                        return 0;
	                    }
	                }
	            }
	        }

	        final int ENT_SURFACE = 0x100;
	        final int ENT_RUSH = 0x8000;
	        if ((effect.flags & 0x100001) != 0) {
	            // 不能移出视野范围
	            if (nx < map.viewLeft || nx > map.viewRight
	                    || ny < map.viewTop || ny > map.viewBottom) {
	                return 0;
	            }

	            // 检查与其他单位的碰撞
	            for (int i = unitCount - 1; i >= 0; i--) {
	                final EffectData other;
					if (((other = units[i]).flags & ENT_SURFACE) != 0
							&& ((other.flags & ENT_RUSH) == 0)) {
	                    if (overlapsRect(nx + effect.boxLeft, ny + effect.boxTop, nx + effect.boxRight,
	                            ny + effect.boxBottom, other)) {
	                        return 0;
	                    }
	                }
	            }
	        }

	        // 地形检测点最多偏移16
	        if (dx >= 16) {
	            nx = effect.x + 16;
	        } else if (dx <= -16) {
	            nx = effect.x - 16;
	        }

	        if (dy >= 16) {
	            ny = effect.y + 16;
	        } else if (dy <= -16) {
	            ny = effect.y - 16;
	        }
	        
	        // 碰撞检测
	        if (map.getCellBits(nx, ny) > 0) {
	            // map 阻挡
	            if (dy != 0) {
	                // 垂直方向移动
	                return 0;
	            }

	            // 水平方向，向上或向下拐角
	            int px = effect.x;
	            int py = effect.y;

	            if (dx < 0) {
	                // 向左移动
	                if (map.getCellBits(px, py - 16) > 0) {
	                    if (map.getCellBits(px, py + 16) == 0) {
	                        // 无down阻塞-对齐down角
	                        effect.y += 8;
	                    }
	                } else if (map.getCellBits(px, py - 8) == 0) {
	                    // 无up阻塞-对齐up角
	                    effect.y -= 8;
	                }
	            } else if (dx > 0) {
	                // 向右移动
	                if (map.getCellBits(px, py + 16) > 0) {
	                    if (map.getCellBits(px, py - 16) == 0) {
	                        // 无up阻塞-对齐up角
	                        effect.y -= 8;
	                    }
	                } else if (map.getCellBits(px, py + 8) == 0) {
	                    // 无down阻塞-对齐down角
	                    effect.y += 8;
	                }
	            }

	            return 0;
	        }
	        
	        // 移动成功
	        effect.x += dx;
	        effect.y += dy;

	        return 1;
	    }
	    
	    
	    private void clearEntities() {
	        // Clears all 64 slots regardless of unitCount, so units must hold at least 64
	        // entries.
	        for (int i = 63; i >= 0; i--) {
	            clearUnitData(units[i]);
	        }
	        unitCount = 0;
	    }
	    
	    private void toggleCarry(EffectData effect, int mode) {
	        final int actionSet = effect.sprite.actionSet;
	        if ((effect.status & (0x10)) != 0 && mode == 0) {
	            effect.status &= sony20.MainCanvas.invertBits((1 << 4));
	            if (actionSet > 20) {
	                effect.speed -= 2;

	                // Subtracting -17 adds 17; it undoes the -17 applied when a unit was picked
	                // up, and the actionSet offset of 20 and speed step of 2 pair up the same way.
	                effect.attackSlots[0][2] -= -17;
	                effect.boxTop -= -17;

	                effect.sprite.actionSet = actionSet - 20;
	                animator.step(effect.sprite);

	                spawnCarryable(effect.x, effect.y, effect.direction, effect.carryLife);
	            }
	        } else {
	            int index;
	            if ((index = findCarryable(effect)) >= 0
	                    && (units[index].carryLife > 0)) {
	                effect.speed += 2;

	                effect.status |= (1 << 4);
	                effect.sprite.actionSet = actionSet + 20;

	                animator.step(effect.sprite);

	                // carryLife must be copied before removeUnitAt releases the slot at index.
	                effect.carryLife = units[index].carryLife;

	                effect.attackSlots[0][2] -= 17;
	                effect.boxTop -= 17;
	                removeUnitAt(index);
	            }
	        }
	    }
	    
	    private void updateEntities() {
	        final EffectData lead;
	        if (((lead = gameState.leader).flags & 0x4000) != 0) {
	            return;
	        }

	        // attackCooldown counts down once per update and never goes below 0.
	        attackCooldown -= 1;
	        if (attackCooldown <= 0) {
	            attackCooldown = 0;
	        }

	        // 待删除单位的索引
	        int removeIndex = -1;

				// 从后往前更新激活的实体
				for (int i = unitCount - 1; i >= 0; i--) {
					EffectData entity;
					// Entities with id 0 or less are skipped entirely.
					if ((entity = units[i]).id <= 0) {
						continue;
					}

					// 标记待删除
					final int WAIT_MOVE = 1024;
					final int ENT_RUSH = 32768;
					if ((entity.flags & WAIT_MOVE) != 0
							&& (entity.flags & ENT_RUSH) != 0) {
						removeIndex = i;
					}

					// Order matters: a unit handled by updateRespawn or updateDeath skips hits, AI
					// and actions this frame.
					if (updateRespawn(entity)) {
						continue;
					}

					// 更新状态
					if (updateDeath(entity)) {
						continue;
					}

					if ((entity.flags & ENT_RUSH) != 0) {
						continue;
					}

					int slot;
					// 处理魔法效果
					if ((slot = findEffectIndex(entity)) >= 0) {
						// With no owner the entity is credited as the source of its own hit.
						if (effects[slot].owner == null) {
							applyHit(entity, entity,
									effects[slot].damage);
						} else {
							applyHit(effects[slot].owner, entity,
									effects[slot].damage);
						}

						// Bit 6 of flags makes the slot one-shot: bit 1 is cleared and time set to
						// -1 after one hit.
						if ((effects[slot].flags & (1 << 6)) != 0) {
							effects[slot].flags &= sony20.MainCanvas.invertBits(2);
							effects[slot].time = -1;
						}

					}

						if (entity.aiScript != 0) {
							runAiScript(entity);
						}

					// 更新动作
					updateAttack(entity);
					updateHurt(entity);

					final int ENT_CONTACT = 0x1000;
					final int ENT_POISON = 0x10000000;
					if ((entity.flags & ENT_CONTACT) != 0
							&& (entity.flags & ENT_POISON) == 0) {
						// 检查碰撞
						if (overlaps(lead, entity)) {
							startTalk(entity, entity.talkId);
						}
					}
				}

	        // 删除标记的单位
	        while (removeIndex >= 0) {
	            // 删除后重新查找下一个
	            removeUnitAt(removeIndex);
	            removeIndex = -1;

	            for (int i = unitCount - 1; i >= 0; i--) {
	                if ((units[i].flags & 1024) != 0
	                        && (units[i].flags & 32768) != 0) {
	                    removeIndex = i;
	                    break;
	                }
	            }
	        }
	    }
	    
	    // 读取与 level 匹配的矩形记录（类型 5）到 regions
	    private static void loadExits(int level) {

				final byte[] misc = DataLoader.data;
				final int base = DataLoader.regionOffset;
				int ptr = 0;
				// Byte 2 holds the record count and records start at byte 3; each is a 2-byte kind
				// plus 6 data bytes.
				int count = sony20.MainCanvas.unsignedByte(misc[base + 2]);
				ptr += 3;
				regionCount = 0;

				for (int i = 0; i < count; i++) {
					short kind = sony20.MainCanvas.readShort(misc, base + ptr);
					ptr += 2;
					// Scanning stops at the first record that is not kind 5 or when regions is
					// full.
					if (kind != 5 || regionCount >= regions.length) {
						break;
					}
					// Data bytes are signed, so level must be in byte range to match.
					if (misc[base + ptr + 0] == level) {
						regions[regionCount][0] = misc[base + ptr + 1]
								* map.halfTileWidth;
						regions[regionCount][1] = misc[base + ptr + 2]
								* map.halfTileHeight;
						regions[regionCount][2] = misc[base + ptr + 3]
								* map.halfTileWidth;
						regions[regionCount][3] = misc[base + ptr + 4]
								* map.halfTileHeight;
						regions[regionCount][4] = misc[base + ptr + 5];
						regionCount += 1;
					}
					ptr += 6;
				}
			}

		
			// finished: 结束标记


			public final void run() {
				// Below 1, a timed loop runs first, then startGame; the game loop below runs only
				// otherwise.
				if (loadCount < 1) {
					// 定时循环直到结束时间
					while (startTime < lastTime) {
						if (this.isShown()) {

							long nextStartTime = System.currentTimeMillis();
							this.onStart();
							this.repaint();
							this.serviceRepaints();
							int elapsed = (int) (System.currentTimeMillis() - nextStartTime);
							if (elapsed < frame) {
								try {
									Thread.sleep(frame - elapsed);
								} catch (Exception e) {
								}
								// nextFrameTime advances by one blockSize per shown frame however
								// long the frame took, and not at all while hidden.
								startTime += frame;
							} else {
								startTime += frame;
							}

						}
					}

					incrementDepth();
					try {
						startGame();
					} catch (Exception e) {
					}
					return;
				}

				// Any exception ends the loop and the thread returns.
				try {
					// Integer division gives 66 ms per frame; longer frames are not made up later.
					final int mTargetFrameInterval = 1000 / 15; // 15 FPS
					while (!finished) {
						final long frameStart = System.currentTimeMillis();

						sony20.SpriteRenderer.nextFrame();
						// While a paint is in progress keys are still polled but input, logic and
						// redraw are frozen.
						if (!sony20.Character.isPainting()) {
							// 1. 读取输入
							input.update(sony20.SpriteRenderer.frameCount());

							// 2. 更新逻辑
							handleInput();
							update();

							// 3. 渲染
							requestRedraw();

							// 4. 清除输入
							input.clear();
						}

						// 控制帧率
						final long frameEnd = System.currentTimeMillis();
						final long frameTime = frameEnd - frameStart;
						if (frameTime < mTargetFrameInterval) {
							// 等待剩余时间
							Thread.sleep(mTargetFrameInterval - frameTime);
						}
					}
					return;
				} catch (Exception e) {
				}
			}

/**
 * Runs one script step for eff. The script position is scriptStart plus scriptPos, and every opcode
 * adds its own length to both pc and scriptPos, so the position survives between calls. Returns
 * true when there is no effect or script, or when the end opcode is reached; otherwise returns
 * false.
 */
private boolean runScript(EffectData eff) {
if (eff == null || talkData == null) return true;
boolean yield = false;
int pc = eff.scriptPos + eff.scriptStart;
// A yield ends the work for this call. Opcodes that leave yield false go straight on to the next
// opcode in the same call.
while (!yield) {
EffectData actor;
EffectData other;
int amount;
short opco;
// opcodes from 8000 up mark a command that is already running; the base opcode is written back when it is done
switch (opco = sony20.MainCanvas.readShort(talkData, pc)) {
case 1:
pc = jumpTo(eff, sony20.MainCanvas.readInt(talkData, pc + 2));
break;
case 2:
// Conditional jump on a flag bit. When it is not taken, 7 bytes are skipped: a 2-byte opcode, a
// 1-byte bit index and a 4-byte target.
if (isBitSet(sony20.MainCanvas.unsignedByte(talkData[pc + 2]))) {
pc = jumpTo(eff, sony20.MainCanvas.readInt(talkData, pc + 3));
} else {
pc += 7;
eff.scriptPos += 7;
}
break;
case 3:
if (!isBitSet(sony20.MainCanvas.unsignedByte(talkData[pc + 2]))) {
pc = jumpTo(eff, sony20.MainCanvas.readInt(talkData, pc + 3));
} else {
pc += 7;
eff.scriptPos += 7;
}
break;
case 4:
setBit(sony20.MainCanvas.unsignedByte(talkData[pc + 2]));
pc += 3;
eff.scriptPos += 3;
break;
case 5:
clearBit(sony20.MainCanvas.unsignedByte(talkData[pc + 2]));
pc += 3;
eff.scriptPos += 3;
break;
case 10:
textBox.setTextById(talkData[pc + 3], 0, sony20.Character.screenHeight - 60, 0, sony20.Character.screenHeight - 60, 0, sony20.Character.screenWidth, 60, 0L, 24);
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
case 11:
// Yields on every call but only moves on once the text box has finished, so the script waits on
// the text.
if (textBox.isFinished()) {
pc += 2;
eff.scriptPos += 2;
}
yield = true;
break;
case 12:
case 8012:
if (opco < 8000) {
sony20.SpriteRenderer.startTimer(sony20.MainCanvas.readShort(talkData, pc + 2));
sony20.MainCanvas.writeShort((short) 8012, talkData, pc);
} else {
if (sony20.SpriteRenderer.isTimerRunning()) {
yield = true;
break;
}
sony20.MainCanvas.writeShort((short) 12, talkData, pc);
pc += 4;
eff.scriptPos += 4;
}
yield = true;
break;
case 24:
shaking = false;
if (talkData[pc + 2] == 1) shaking = true;
pc += 3;
eff.scriptPos += 3;
yield = true;
break;
case 25:
other = actorAt(talkData[pc + 2]);
if (talkData[pc + 3] == 1) scrollToActor(other, 1);
else scrollToActor(other, 0);
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
case 26:
scrollTo(talkData[pc + 2] * map.halfTileWidth, talkData[pc + 3] * map.halfTileHeight, map.halfTileHeight, 0);
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
case 27:
case 8027:
if (opco < 8000) {
startPan(talkData[pc + 2], talkData[pc + 3], talkData[pc + 4]);
sony20.MainCanvas.writeShort((short) 8027, talkData, pc);
} else {
if (isPanning()) {
yield = true;
break;
}
sony20.MainCanvas.writeShort((short) 27, talkData, pc);
pc += 5;
eff.scriptPos += 5;
}
yield = true;
break;
case 28:
scrollTo(talkData[pc + 2] * map.halfTileWidth, talkData[pc + 3] * map.halfTileHeight, talkData[pc + 4], 1);
pc += 5;
eff.scriptPos += 5;
yield = true;
break;
case 29:
// Waits until isPanning() returns false, then moves past the 2-byte opcode.
if (isPanning()) yield = true; else {
pc += 2;
eff.scriptPos += 2;
}
yield = true;
break;
case 30:
soundPlayer.play(talkData[pc + 2], talkData[pc + 3]);
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
case 31:
currentLevel = talkData[pc + 2];
// A value of 1 in the second operand takes the state-200 path. Otherwise column 9 of the stage
// entry chooses between a fade to state 300 and transition 13 to state 30.
if (talkData[pc + 3] == 1) {
initStageClear();
screenState = 200;
} else {
if (DataLoader.levels[currentLevel][9] > 0) {
openSaveScreen(1, true, -1);
screenState = 300;
} else {
transition.start(13);
screenState = 30;
}
}
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
case 32:
openSaveScreen(1, true, -1);
screenState = 300;
pc += 2;
eff.scriptPos += 2;
yield = true;
break;
case 39:
initEnding();
screenState = 9999;
pc += 2;
eff.scriptPos += 2;
yield = true;
break;
case 51:
actor = actorAt(talkData[pc + 2]);
if (actor == null) {
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
}
if (actor.sprite != null) {
actor.sprite.actionSet = talkData[pc + 3];
animator.step(actor.sprite);
}
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
case 52:
actor = actorAt(talkData[pc + 2]);
if (actor == null) {
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
}
if (actor.sprite != null) {
actor.sprite.lastAction = -1;
actor.sprite.action = talkData[pc + 3];
}
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
case 55:
case 8055:
actor = actorAt(talkData[pc + 2]);
if (actor == null) {
pc += 3;
eff.scriptPos += 3;
yield = true;
break;
}
if (actor.sprite == null) {
pc += 3;
eff.scriptPos += 3;
yield = true;
break;
}
if (opco < 8000) {
sony20.MainCanvas.writeShort((short) 8055, talkData, pc);
yield = true;
break;
}
animator.step(actor.sprite);
// The low bit of the sprite's cues marks that the action has finished. It is cleared before moving
// on, so the next use of this opcode waits again.
if ((actor.sprite.cues & 1) == 0) {
yield = true;
break;
}
actor.sprite.cues &= sony20.MainCanvas.invertBits(1);
sony20.MainCanvas.writeShort((short) 55, talkData, pc);
pc += 3;
eff.scriptPos += 3;
yield = true;
break;
case 56:
SpriteData effect = new SpriteData();
effect.anim = new Sprite();
effect.anim.actionSet = talkData[pc + 2];
effect.anim.action = talkData[pc + 3];
effect.posX = sony20.MainCanvas.readShort(talkData, pc + 4);
effect.posY = sony20.MainCanvas.readShort(talkData, pc + 6);
effect.velocityX = talkData[pc + 8] << 3;
effect.velocityY = talkData[pc + 9] << 3;
effect.time = sony20.MainCanvas.readShort(talkData, pc + 10);
effect.flags = 0;
effect.trailLife = talkData[pc + 12];
addEffect(effect);
pc += 13;
eff.scriptPos += 13;
yield = true;
break;
case 57:
case 8057:
if (opco < 8000) {
sony20.MainCanvas.writeShort((short) 8057, talkData, pc);
yield = true;
break;
}
if (!isFree(talkData[pc + 2], talkData[pc + 3])) {
yield = true;
break;
}
sony20.MainCanvas.writeShort((short) 57, talkData, pc);
pc += 4;
eff.scriptPos += 4;
yield = true;
break;
case 61:
actor = actorAt(talkData[pc + 2]);
if (actor != null) {
actor.destX = -1;
actor.destY = -1;
actor.stepX = talkData[pc + 3];
actor.stepY = talkData[pc + 4];
actor.duration = talkData[pc + 5];
actor.flags |= 0x80000;
}
pc += 6;
eff.scriptPos += 6;
yield = false;
break;
case 62:
actor = actorAt(talkData[pc + 2]);
if (actor != null) {
amount = talkData[pc + 5];
// Tile operands are turned into the centre of the cell by adding half a cell.
actor.destX = talkData[pc + 3] * map.halfTileWidth + map.halfTileWidth / 2;
actor.destY = talkData[pc + 4] * map.halfTileHeight + map.halfTileHeight / 2;
// The duration is the larger of the two step counts plus one. With dx 40, dy -25 and amount 8: 5
// and 3, so the duration is 6. The operand at pc+5 must not be zero.
int stepsX = Math.abs((actor.destX - actor.x) / amount);
int stepsY = Math.abs((actor.destY - actor.y) / amount);
actor.duration = stepsX;
if (stepsY > stepsX) actor.duration = stepsY;
actor.duration++;
actor.stepX = 0;
actor.stepY = 0;
actor.flags |= 0x80000000;
}
pc += 6;
eff.scriptPos += 6;
yield = false;
break;
case 63:
actor = actorAt(talkData[pc + 2]);
if (actor != null) actor.flags |= 0x4000;
slideHud(8);
pc += 3;
eff.scriptPos += 3;
yield = false;
break;
case 64:
actor = actorAt(talkData[pc + 2]);
if (actor != null) actor.flags &= sony20.MainCanvas.invertBits(16384);
pc += 3;
eff.scriptPos += 3;
yield = false;
break;
case 65:
case 8065:
if (opco < 8000) {
sony20.MainCanvas.writeShort((short) 8065, talkData, pc);
yield = true;
break;
}
// Only actors with bit 31 of flags set (a linear move) or airFlags bit 0 set (an arc) are
// advanced.
for (int idx = unitCount - 1; idx >= 0; idx--) {
actor = units[idx];
if ((actor.flags & 0x80000000) == 0 && (actor.airFlags & 1) == 0) continue;
actor.duration--;
if (actor.duration > 0) {
if ((actor.airFlags & 1) != 0) {
if (actor.sprite.child != null) {
SpriteData2 childItem = new SpriteData2();
childItem.life = 3;
childItem.imageId = actor.sprite.child.imageId;
childItem.frame = actor.sprite.child.frame;
childItem.transform = actor.sprite.child.transform;
childItem.frameWidth = actor.sprite.child.width;
childItem.frameHeight = actor.sprite.child.height;
childItem.x = (short) (actor.x + actor.sprite.child.offsetX);
childItem.y = (short) (actor.y + actor.sprite.child.offsetY);
addOverlay(childItem);
}
SpriteData2 item = new SpriteData2();
item.life = 3;
item.imageId = actor.sprite.imageId;
item.frame = actor.sprite.frame;
item.transform = actor.sprite.transform;
item.frameWidth = actor.sprite.width;
item.frameHeight = actor.sprite.height;
item.x = (short) (actor.x + actor.sprite.offsetX);
item.y = (short) (actor.y + actor.sprite.offsetX);
addOverlay(item);
// Arc motion: accelY is added to stepY each frame as gravity. Positions move by step >> 3, so steps
// are in eighths of a pixel.
actor.stepX += actor.accelX;
actor.stepY += actor.accelY;
actor.x += actor.stepX >> 3;
actor.y += actor.stepY >> 3;
} else {
if (actor.destX >= 0 && actor.destY >= 0) {
// Scaling by 1000 and dividing back gives dx / duration, then the result is cut to a byte. With dx
// 50 and duration 6: 50000 / 6 = 8333, 8333 / 1000 = 8.
actor.stepX = (byte) ((actor.destX - actor.x) * 1000 / actor.duration / 1000);
actor.stepY = (byte) ((actor.destY - actor.y) * 1000 / actor.duration / 1000);
}
// direction holds the facing: 0 when moving left, 1 otherwise. The action becomes 2 or 3 to
// match it.
if (actor.stepX < 0) actor.direction = 0;
else actor.direction = 1;
tryMove(actor, actor.stepX, actor.stepY);
actor.flags |= 0x80000000;
actor.sprite.action = 2 + (actor.direction & 1);
}
animator.step(actor.sprite);
} else {
// When the duration runs out, the actor is snapped to its destination and both motion flags are
// cleared.
actor.x = actor.destX;
actor.y = actor.destY;
actor.flags &= sony20.MainCanvas.invertBits(Integer.MIN_VALUE);
actor.airFlags &= sony20.MainCanvas.invertBits(1);
// The script moves on once, even when several actors arrive on the same tick.
if (opco == 8065) {
opco = 65;
sony20.MainCanvas.writeShort((short) 65, talkData, pc);
pc += 2;
eff.scriptPos += 2;
}
}
}
yield = true;
break;
case 66:
actor = actorAt(talkData[pc + 2]);
if (actor != null) actor.flags &= sony20.MainCanvas.invertBits(32768);
pc += 3;
eff.scriptPos += 3;
yield = false;
break;
case 67:
actor = actorAt(talkData[pc + 2]);
if (actor != null) actor.flags |= 0x8000;
pc += 3;
eff.scriptPos += 3;
yield = false;
break;
case 68:
actor = actorAt(talkData[pc + 2]);
if (actor != null) {
actor.sprite.action = actor.sprite.action / 2 * 2 + (actor.direction & 1);
animator.step(actor.sprite);
}
pc += 4;
eff.scriptPos += 4;
yield = false;
break;
case 69:
actor = actorAt(talkData[pc + 2]);
if (actor != null) {
amount = talkData[pc + 5];
actor.destX = talkData[pc + 3] * map.halfTileWidth + map.halfTileWidth / 2;
actor.destY = talkData[pc + 4] * map.halfTileHeight + map.halfTileHeight / 2;
actor.groundY = actor.y;
int stepsX = Math.abs((actor.destX - actor.x) / amount);
int riseY = (actor.destY - actor.y) / amount;
actor.duration = stepsX;
actor.duration++;
// The arc starts with stepY -120, which is 15 pixels upward per frame. The stepX operand must give
// at least 1 step, or duration / 2 is zero. Example: dx 64, amount 8, riseY 0 gives duration 9,
// stepX 56 and accelY 120 / 4 = 30, so stepY reaches 0 after 4 frames.
actor.stepX = (actor.destX - actor.x) / actor.duration << 3;
actor.stepY = -120;
if (riseY < 0) actor.stepY += riseY << 3;
actor.accelX = 0;
actor.accelY = (short) (120 / (actor.duration / 2) + (riseY / (actor.duration / 2) << 3));
actor.airFlags |= 1;
}
pc += 6;
eff.scriptPos += 6;
yield = false;
break;
case 70:
actor = actorAt(talkData[pc + 2]);
if (actor != null) {
if (talkData[pc + 3] == 0) {
// Bits 16 to 19 of status (mask 0xF0000) hold a 4-bit value. An operand of 0 just clears them.
actor.status &= sony20.MainCanvas.invertBits(983040);
} else {
actor.status &= sony20.MainCanvas.invertBits(983040);
actor.status |= talkData[pc + 3] << 16 & 983040;
}
}
pc += 4;
eff.scriptPos += 4;
yield = false;
break;
case 71:
updateWave(talkData[pc + 2], talkData[pc + 3]);
pc += 4;
eff.scriptPos += 4;
yield = false;
break;
case 72:
spawnDrops(null, talkData[pc + 2], talkData[pc + 3]);
pc += 4;
eff.scriptPos += 4;
yield = false;
break;
case 75:
updateCamera(sony20.MainCanvas.unsignedByte(talkData[pc + 2]) * map.tileWidth, map.minY, sony20.MainCanvas.unsignedByte(talkData[pc + 3]) * map.tileWidth, map.maxY);
pc += 4;
eff.scriptPos += 4;
yield = false;
break;
case 81:
gameState.killQuota = sony20.MainCanvas.unsignedByte(talkData[pc + 2]);
gameState.quotaTalk = sony20.MainCanvas.unsignedByte(talkData[pc + 3]);
pc += 4;
eff.scriptPos += 4;
yield = false;
break;
case 82:
attackCooldown = sony20.MainCanvas.readShort(talkData, pc + 2);
pc += 4;
eff.scriptPos += 4;
yield = false;
break;
case 91:
amount = sony20.MainCanvas.unsignedByte(talkData[pc + 2]);
int row = sony20.MainCanvas.unsignedByte(talkData[pc + 3]);
int rowLength = sony20.MainCanvas.unsignedByte(talkData[pc + 4]);
// The operands are bytes: column, row, run length and value. Sets cell bits on a horizontal run of
// rowLength cells. Case 92 does the same for a vertical run.
for (int col = amount; col < amount + rowLength; col++) map.setCellBits(col, row, talkData[pc + 5]);
pc += 6;
eff.scriptPos += 6;
yield = false;
break;
case 92:
amount = sony20.MainCanvas.unsignedByte(talkData[pc + 2]);
int firstRow = sony20.MainCanvas.unsignedByte(talkData[pc + 3]);
int colLength = sony20.MainCanvas.unsignedByte(talkData[pc + 4]);
for (int rowIndex = firstRow; rowIndex < firstRow + colLength; rowIndex++) map.setCellBits(amount, rowIndex, talkData[pc + 5]);
pc += 6;
eff.scriptPos += 6;
yield = false;
break;
case 95:
case 8095:
if (opco > 8000) {
// Each frame, actors inside the area are moved by the shift. The area moves with them, so the same
// actors stay inside it. shiftSteps 3 gives three shifting frames (2, 1, 0) before it reaches -1
// and the opcode ends.
gameState.shiftSteps--;
if (gameState.shiftSteps >= 0) {
int left = gameState.shiftAreaX;
int top = gameState.shiftAreaY;
int right = gameState.shiftAreaX + gameState.shiftAreaWidth;
int bottom = gameState.shiftAreaY + gameState.shiftAreaHeight;
for (int remaining = unitCount; remaining > 0; remaining--) {
other = units[unitCount - remaining];
// Only actors with no 0xa000 bits and at least one 0x5f bit in flags are shifted.
if ((other.flags & 0xa000) == 0 && (other.flags & 0x5f) != 0 && other.x >= left && other.y >= top && other.x <= right && other.y <= bottom) {
other.x += gameState.shiftDx;
other.y += gameState.shiftDy;
}
}
gameState.shiftAreaX += gameState.shiftDx;
gameState.shiftAreaY += gameState.shiftDy;
yield = true;
break;
}
gameState.shiftSteps = 0;
sony20.MainCanvas.writeShort((short) 95, talkData, pc);
pc += 9;
eff.scriptPos += 9;
yield = true;
break;
}
// The first visit stores the area in pixels and rewrites the opcode with yield false. The shifted
// form therefore runs in this same call and applies the first shift at once.
gameState.shiftAreaX = sony20.MainCanvas.unsignedByte(talkData[pc + 2]) * map.halfTileWidth;
gameState.shiftAreaY = sony20.MainCanvas.unsignedByte(talkData[pc + 3]) * map.halfTileHeight;
gameState.shiftAreaWidth = sony20.MainCanvas.unsignedByte(talkData[pc + 4]) * map.halfTileWidth;
gameState.shiftAreaHeight = sony20.MainCanvas.unsignedByte(talkData[pc + 5]) * map.halfTileHeight;
gameState.shiftDx = talkData[pc + 6];
gameState.shiftDy = talkData[pc + 7];
gameState.shiftSteps = talkData[pc + 8];
sony20.MainCanvas.writeShort((short) 8095, talkData, pc);
yield = false;
break;
case 32767:
// End of script: scriptPos is reset so the next run starts at scriptStart again, and bit 28 is cleared
// on both the effect and the leader.
eff.scriptPos = 0;
eff.flags &= sony20.MainCanvas.invertBits(268435456);
gameState.leader.flags &= sony20.MainCanvas.invertBits(268435456);
scrollToActor(gameState.leader, 1);
slideHud(1);
map.restoreBounds();
endTalk(eff.talkId);
return true;
default:
// Unknown opcodes are skipped as 2 bytes.
pc += 2;
eff.scriptPos += 2;
yield = true;
break;
}
}
return false;
}

// Save utility functions
private static void saveChart() {
byte[] buffer = new byte[256];
sony20.MainCanvas.openRecord("chart", buffer, buffer.length);
int pos = 0;
// Each entry takes 4 bytes.
for (int i = 0; i < highScores.length; i++) {
sony20.MainCanvas.writeInt(highScores[i], buffer, pos);
pos += 4;
}
// The record is written only when the data is under 256 bytes, so at most 63 entries are stored.
if (pos < buffer.length) sony20.MainCanvas.writeRecord(buffer, pos);
sony20.MainCanvas.closeRecord();
}

private void saveSlot(int slot) {
// Slot numbers past the end of savedGames are ignored.
if (slot >= savedGames.length) return;
try {
byte[] buffer = new byte[256];
sony20.MainCanvas.openRecord("save_32-" + slot, buffer, buffer.length);
int pos = 0;
// Placeholder; it is overwritten with the record length once all fields are written.
sony20.MainCanvas.writeInt(0, buffer, pos);
pos += 4;
sony20.MainCanvas.writeInt(currentLevel, buffer, pos);
pos += 4;
buffer[pos] = gameState.playerLevel;
pos++;
buffer[pos] = gameState.lives;
pos++;
buffer[pos] = gameState.flagCount;
pos++;
buffer[pos] = gameState.extraLives;
pos++;
sony20.MainCanvas.writeInt(gameState.experience, buffer, pos);
pos += 4;
sony20.MainCanvas.writeInt(gameState.experienceNeeded, buffer, pos);
pos += 4;
// pendingScore is added into totalScore before it is written, so saving changes gameState even if the write
// fails.
gameState.totalScore += gameState.pendingScore;
gameState.pendingScore = 0;
sony20.MainCanvas.writeInt(gameState.totalScore, buffer, pos);
pos += 4;
sony20.MainCanvas.writeShort(gameState.speedTimer, buffer, pos);
pos += 2;
buffer[pos] = gameState.speedBonus;
pos++;
sony20.MainCanvas.writeShort(gameState.strengthTimer, buffer, pos);
pos += 2;
buffer[pos] = gameState.strengthBonus;
pos++;
sony20.MainCanvas.writeShort(gameState.invincibleTimer, buffer, pos);
pos += 2;
// The field order and widths from here on make up the record layout.
sony20.MainCanvas.writeShort(gameState.leader.hp, buffer, pos);
pos += 2;
sony20.MainCanvas.writeShort(gameState.leader.maxHp, buffer, pos);
pos += 2;
sony20.MainCanvas.writeShort(gameState.leader.strength, buffer, pos);
pos += 2;
buffer[pos] = gameState.leader.speed;
pos++;
sony20.MainCanvas.writeInt(gameState.leader.status, buffer, pos);
pos += 4;
sony20.MainCanvas.writeShort(gameState.leader.power, buffer, pos);
pos += 2;
sony20.MainCanvas.writeShort(gameState.leader.maxPower, buffer, pos);
pos += 2;
buffer[pos] = gameState.leader.comboLevel;
pos++;
buffer[pos] = gameState.leader.carryLife;
pos++;
for (int i = 0; i < flagBits.length; i++) {
buffer[pos] = flagBits[i];
pos++;
}
// The length is stored and the record written only when everything fits in under 256 bytes.
if (pos < buffer.length) {
sony20.MainCanvas.writeInt(pos, buffer, 0);
sony20.MainCanvas.writeRecord(buffer, pos);
}
sony20.MainCanvas.closeRecord();
} catch (Exception ex) {
}
}

    /**
     * Advances the save/load screen one tick per call and returns true only on the tick it
     * finishes (phase 100). Saving asks yes/no (20–22) before showing the slot list (30). Loading
     * shows the slot list first and asks afterwards. The slot index is saveCursor, kept in 0–2.
     */
    private boolean updateSave() {
        if (gameState == null) {
            return false;
        }

        switch (saveState) {
            case 0:
                // Every entry is renewed, not just the three slots shown. updateCharSelect reads
                // savedGames[9], so the array must hold at least ten entries.
                for (int i = 0; i < savedGames.length; i++) {
                    savedGames[i] = null;
                    savedGames[i] = new ActorData();
                }
                savePanelAnim = 0;
                saveCursor = 0;
                saveChoice = 0;
                saveState = 10;
                break;
            case 10:
                saveState = 11;
                break;
            case 11:
                for (int i = 0; i < 3; i++) {
                    // A zero result marks an empty slot; both phase 50 and the slot list test for
                    // it.
                    saveVersions[i] = loadSaveSlot(i);
                }

                if (saving) {
                    // The question window opens from zero width. renderSave draws 12 - savePanelAnim
                    // cells and 2 is taken off per tick, so it is fully open after 6 ticks.
                    savePanelAnim = 12;
                    saveState = 20;
                } else {
                    // Slots start past the left edge, staggered so that later slots arrive later.
                    // At +32 per tick with width 176, slot 0 arrives after 6 ticks and slot 2 (at
                    // -272) after 9.
                    saveSlotX[0] = -sony20.Character.screenWidth;
                    saveSlotX[1] = -sony20.Character.screenWidth - 64;
                    saveSlotX[2] = -sony20.Character.screenWidth - 96;
                    saveSlotY[0] = saveSlotY[1] = saveSlotY[2] = 0;
                    saveState = 30;
                }
                break;
            case 20:
                savePanelAnim -= 2;
                if (savePanelAnim <= 0) {
                    savePanelAnim = 0;
                    saveState = 21;
                }
                break;
            case 21:
                saveState = 22;
                break;
            case 22:
                // 'q' also counts as confirm below, so it selects "yes" and confirms in the same
                // tick.
                if (input.isRepeated('B', 1) || input.isRepeated('t', 1)
                        || input.isKeyPressed('q')) {
                    // 選擇「是」
                    // select "yes"
                    saveChoice = 0;
                }

                if (input.isRepeated('E', 1) || input.isRepeated('v', 1)) {
                    // 選擇「否」
                    // Choice "No"
                    saveChoice = 1;
                }

                // 左軟選鍵按下事件動作
                // Left soft key press event action
                if (input.isKeyPressed('9') || input.isKeyPressed('s')) {
                    // The soft key cancels: the answer is forced to "no", dirty is set, and the
                    // screen goes straight to the exit phases.
                    saveChoice = 1;
                    menuDirty = true;
                    saveState = 80;
                    break;
                }

                // Stays in this phase until a confirm key arrives.
                if (!(input.isKeyPressed(':') || input.isKeyPressed('H')
                        || input.isKeyPressed('q') || input.isKeyPressed('u'))) {
                    break;
                }
                // 到正式要讀取或存檔的地方了
                // has been to the formal place where you will read or save files
                if (saveChoice == 0) {
                    // Slide positions are reset here because saving goes on to the slot list in
                    // phase 30.
                    saveSlotX[0] = -sony20.Character.screenWidth;
                    saveSlotX[1] = -sony20.Character.screenWidth - 64;
                    saveSlotX[2] = -sony20.Character.screenWidth - 96;
                    saveSlotY[0] = saveSlotY[1] = saveSlotY[2] = 0;

                    if (saving) {
                        saveState = 30;
                    } else {
                        saveState = 50;
                    }
                } else {
                    saveState = 80;
                }
                break;
            case 30:
                // 槽移動的速度控制
                // Slot movement speed control
                saveSlotX[0] += 32;
                if (saveSlotX[0] >= 0) {
                    saveSlotX[0] = 0;
                }
                saveSlotX[1] += 32;
                if (saveSlotX[1] >= 0) {
                    saveSlotX[1] = 0;
                }
                saveSlotX[2] += 32;
                if (saveSlotX[2] >= 0) {
                    saveSlotX[2] = 0;
                }

                // 等完全顯示完之後才能進行下一步
                // after waiting for full display before moving on to the next step
                if (saveSlotX[0] != 0 || saveSlotX[1] != 0 || saveSlotX[2] != 0) {
                    break;
                }

                if (input.isRepeated('A', 2) || input.isRepeated('r', 2)) {
                    saveCursor--;
                    // Adding 3 before % keeps the index in 0–2. Plain % would give -1 for 0 - 1;
                    // this wraps it to 2.
                    saveCursor = (saveCursor + 3) % 3;
                }

                if (input.isRepeated('F', 2) || input.isRepeated('x', 2)) {
                    saveCursor++;
                    saveCursor = saveCursor % 3;
                }

                // Confirming "yes" from the list saves at once when saving; when loading, it first
                // asks through the question window.
                if (input.isKeyPressed(':') || input.isKeyPressed('H')
                        || input.isKeyPressed('q') || input.isKeyPressed('u')) {
                    if (saveChoice == 0) {
                        // 到正式要讀取或存檔的地方了
                        // has been to the formal place where you will read or save files
                        if (saving) {
                            saveState = 50;
                        } else {
                            savePanelAnim = 12;
                            saveState = 20;
                        }
                    } else {
                        saveState = 80;
                    }
                }

                // 左軟選鍵按下事件動作
                // Left soft key press event action
                if (input.isKeyPressed('9') || input.isKeyPressed('s')) {
                    // This is checked after confirm, so a soft key pressed in the same tick wins
                    // and leaves through phase 80.
                    saveChoice = 1;
                    menuDirty = true;
                    saveState = 80;
                }
                break;
            case 50:
                // 讀取空的存檔時顯示提示訊息
                // Reading an empty slot shows a notice
                if (saveVersions[saveCursor] == 0 && !saving) {
                    // Loading an empty slot shows the notice until the 1500 timer runs out; phase
                    // 60 waits for it.
                    sony20.SpriteRenderer.startTimer(1500);
                    saveState = 60;
                } else if (saving) {
                    // Saving gets a phase of its own. Phase 51 is still in the 50–59 range that
                    // renderSave draws as the saving window. A non-empty load goes on to 80, and
                    // the restore happens at 100.
                    saveState = 51;
                } else {
                    saveState = 80;
                }
                break;
            case 51:
                saveSlot(saveCursor);
                saveState = 80;
                break;
            case 60:
                if (!sony20.SpriteRenderer.isTimerRunning()) {
                    saveState = 80;
                }
                break;
            case 80:
                // One tick at 80 lets renderSave draw the loading window (phases outside 20–79)
                // before phase 100.
                saveState = 100;
                break;
            case 100:
                // Saving always ends in state 30. Loading a filled slot after "yes" copies its
                // data into gameState and starts that level. Every other path sets screenState back
                // to saveReturnState.
                if (saving) {
                    transition.start(13);
                    screenState = 30;
                } else {
                    if (saveChoice == 0 && saveVersions[saveCursor] != 0) {
                        ActorData saved = savedGames[saveCursor];

                        // leader is cleared before the copy, and loadLevel runs with the restored
                        // levelIndex.
                        gameState.leader = null;
                        gameState.levelIndex = saved.levelIndex;
                        gameState.playerLevel = saved.playerLevel;
                        gameState.lives = saved.lives;
                        gameState.flagCount = saved.flagCount;
                        gameState.extraLives = saved.extraLives;
                        gameState.savedHp = saved.savedHp;
                        gameState.savedMaxHp = saved.savedMaxHp;
                        gameState.savedStrength = saved.savedStrength;
                        gameState.savedSpeed = saved.savedSpeed;
                        gameState.savedPower = saved.savedPower;
                        gameState.savedMaxPower = saved.savedMaxPower;
                        gameState.savedComboLevel = saved.savedComboLevel;
                        gameState.savedCarryLife = saved.savedCarryLife;
                        gameState.experience = saved.experience;
                        gameState.experienceNeeded = saved.experienceNeeded;
                        gameState.totalScore = saved.totalScore;
                        gameState.savedStatus = saved.savedStatus;
                        gameState.speedTimer = saved.speedTimer;
                        gameState.speedBonus = saved.speedBonus;
                        gameState.strengthTimer = saved.strengthTimer;
                        gameState.strengthBonus = saved.strengthBonus;
                        gameState.invincibleTimer = saved.invincibleTimer;

                        loadLevel(saved.levelIndex);
                        initStageIntro();
                        screenState = 18;
                    } else {
                        // Only a return to state 10 also plays music 0 and opens the menu.
                        if (saveReturnState == 10) {
                            soundPlayer.play(0, 0);
                            openMenu(1, true);
                            screenState = saveReturnState;
                        } else {
                            soundPlayer.play(1, 0);
                            screenState = saveReturnState;
                        }
                    }
                }

                // saveVersions is cleared using savedGames.length as the bound, so it must be at
                // least as long as savedGames.
                for (int i = 0; i < savedGames.length; i++) {
                    savedGames[i] = null;
                    saveVersions[i] = 0;
                }

                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws by phase range: 50–59 the saving window, 60 the empty-slot notice, 20–29 the yes/no
     * question, 30 the slot list. Phases outside 20–79 show the loading window only when loading.
     * Every other phase draws nothing.
     */
    private void renderSave() {
        int yellowColor = sony20.Character.rgb(0xfd, 0xfa, 0x05); // 黃字 // Yellow text
        int orangeColor = sony20.Character.rgb(0xfd, 0x78, 0x01); // 橘色指標 // Orange highlight

        if (saveState >= 20 && saveState < 80) {
            if (saveState >= 50 && saveState < 60) {
                // 儲存中的視窗
                // Saving window
                String s = "資料儲存中...";

                // 144 × 36 px matches the 12 × 3 cell frame, so cells are 12 px.
                int x = (sony20.Character.screenWidth - 144) >> 1;
                int y = (sony20.Character.screenHeight - 36) >> 1;

                TextBox.drawFrame(x, y, 12, 3, 0);
                drawer.drawTextShadowed(s, (sony20.Character.screenWidth - drawer.stringWidth(s)) >> 1,
                        y + ((36 - drawer.fontHeight) >> 1), sony20.Character.rgb(0xff, 0x00, 0x00), 0);

            } else if (saveState == 60) {
                // 沒有存檔時的視窗
                // Window shown when there is no save data
                String s = "沒有存檔資料...";

                int x = (sony20.Character.screenWidth - 144) >> 1;
                int y = (sony20.Character.screenHeight - 36) >> 1;

                TextBox.drawFrame(x, y, 12, 3, 0);
                drawer.drawTextShadowed(s, (sony20.Character.screenWidth - drawer.stringWidth(s)) >> 1,
                        y + ((36 - drawer.fontHeight) >> 1), sony20.Character.rgb(0xff, 0x00, 0x00), 0);

            } else if (saveState >= 20 && saveState < 30) {
                // 問是否要儲存或讀取的訊息視窗
                // Message window asking whether to save or load
                String s = saving ? "是否儲存進度" : "是否讀取進度";

                // The width follows the opening animation: savePanelAnim 6 gives 6 cells, 72 px wide,
                // centred.
                int x = (sony20.Character.screenWidth - (144 - savePanelAnim * 12)) >> 1;
                int y = (sony20.Character.screenHeight - 72) >> 1;

                TextBox.drawFrame(x, y, 12 - savePanelAnim, 6, 0);

                // Text is drawn only once the frame is fully open.
                if (savePanelAnim > 0) {
                    return;
                }

                drawer.drawTextShadowed(s, (sony20.Character.screenWidth - drawer.stringWidth(s)) >> 1, y + 6, yellowColor, orangeColor);

                // 「是」  or  「否」
                s = "是   /   否";
                x = (sony20.Character.screenWidth - drawer.stringWidth(s)) >> 1;
                y += 30;
                drawer.drawText(s, x, y, 0);
                // The plain line is drawn first. The chosen word is then drawn again over it in
                // highlight colours; for "否" it is offset by the width of the text before it.
                if (saveChoice == 0) {
                    drawer.drawTextOutlined("是", x, y, yellowColor, orangeColor);
                } else {
                    drawer.drawTextOutlined("否", x + drawer.stringWidth("是   /   "), y, yellowColor, orangeColor);
                }
            } else if (saveState == 30) {
                // The backdrop slides in with slot 0.
                drawer.fillRect(saveSlotX[0], saveSlotY[0], sony20.Character.screenWidth, sony20.Character.screenHeight, 0);

                // 顯示存檔槽
                // show save slots
                for (int slot = 0; slot < 3; slot++) {
                    ActorData saved = savedGames[slot];

                    // Slots sit in a 168 × 186 area, 62 px apart. The selected slot is nudged 4 px
                    // left.
                    int x = saveSlotX[slot] + ((sony20.Character.screenWidth - 168) >> 1) + 4;
                    int y = saveSlotY[slot] + ((sony20.Character.screenHeight - 186) >> 1) + slot * 62;

                    if (saveCursor == slot) {
                        x -= 4;
                    }

                    // 槽號
                    // slot number
                    TextBox.drawFrame(x, y, 14, 5, 0);
                    if (saveCursor == slot) {
                        drawCursor(x + 16, y - 3);
                    }
                    drawNumber(x, y, slot + 1, 1);

                    if (saveVersions[slot] == 0) {
                        String s = "( 空 )";
                        drawer.drawTextOutlined(s, (sony20.Character.screenWidth - drawer.stringWidth(s)) >> 1, y + 12,
                                0xff0000, 0);
                    } else {
                        x += 12;
                        y += 8;

                        Image image = imageLoader.getImage(16);
                        drawer.drawImage(image, x + 100, y);
                        drawNumber(x + 100 + 26, y + 2, saved.levelIndex + 1, 2);

                        y += 8;

                        // 角色頭像
                        // character portrait
                        Image portraits = imageLoader.getImage(18);
                        drawer.drawFrame(portraits, 0, 18, 22, x + 1, y + 1);
                        int barX = x + 18;
                        int barY = y + 10;

                        drawPowerBar(saved.savedPower, saved.savedMaxPower, 32, 50, barX, barY + 6);
                        drawHpBar(saved.savedHp, saved.savedMaxHp, 32, 50, barX, barY);

                        if (saved.lives > 0) {
                            drawNumber(x + 18, y + 2, 0, 10);
                            drawNumber(x + 24, y + 2, saved.lives, 2);
                        }

                        drawNumber(x + 38, y + 2, saved.totalScore, 0);

                        drawNumber(x + 1, y + 24, 0, 11);
                        drawNumber(x + 8, y + 24, saved.playerLevel, 2);

                        Image panel = imageLoader.getImage(19);
                        drawer.drawImage(panel, x + 100, y + 16);
                        drawNumber(x + 100 + 26, y + 24, saved.flagCount, 0);
                    }
                }
            }
        } else {
            if (!saving) {
                // 讀取時的進度視窗
                // progress window when reading
                String s = "資料讀取中...";

                int x = (sony20.Character.screenWidth - 144) >> 1;
                int y = (sony20.Character.screenHeight - 36) >> 1;

                TextBox.drawFrame(x, y, 12, 3, 0);
                drawer.drawTextShadowed(s, (sony20.Character.screenWidth - drawer.stringWidth(s)) >> 1,
                        y + ((36 - drawer.fontHeight) >> 1), sony20.Character.rgb(0xff, 0x00, 0x00), 0);
            }
        }
    }

    /**
     * Phases are 0 start, 10 opening animation, 20 choice, 80/100 finish. Returns true only on the
     * tick the choice is acted on.
     */
    private boolean updateCharSelect() {
        switch (charSelectState) {
            case 0:
                charChoice = 0;
                charPanelAnim = 12;
                transition.start(12);
                charSelectState = 10;
                break;
            case 10:
                charPanelAnim -= 2;
                if (charPanelAnim <= 0) {
                    charPanelAnim = 0;
                }
                // Both the transition effect and the window animation must finish before input is
                // read.
                if (transition.update() && charPanelAnim == 0) {
                    charSelectState = 20;
                }
                break;
            case 20:
                // Left is checked first, so it wins when both directions are held. The selection
                // stays within 0–1.
                if (!input.isRepeated('A', keyRepeatRate) && !input.isRepeated('r', keyRepeatRate)) {
                    if (input.isRepeated('F', keyRepeatRate) || input.isRepeated('x', keyRepeatRate)) {
                        charChoice++;
                        if (charChoice >= 1) {
                            charChoice = 1;
                        }
                    }
                } else {
                    charChoice--;
                    if (charChoice <= 0) {
                        charChoice = 0;
                    }
                }
                // 左軟選鍵按下事件動作
                // Left soft key press event action
                if (!input.isKeyPressed('9') && !input.isKeyPressed('s')) {
                    if (!input.isKeyPressed(':') && !input.isKeyPressed('H')
                            && !input.isKeyPressed('q') && !input.isKeyPressed('u')) {
                        break;
                    }
                    transition.start(13);
                    charSelectState = 80;
                    break;
                }
                // The soft key leaves to menuPhase 20, but charSelectState stays 20 and false is
                // returned.
                menuDirty = true;
                if (titleMode) {
                    soundPlayer.play(0, 0);
                }
                menuPhase = 20;
                break;
            case 80:
            case 100:
                if (transition.update()) {
                    if (charChoice >= 2) {
                        menuDirty = true;
                        if (titleMode) {
                            soundPlayer.play(0, 0);
                        }
                        menuPhase = 20;
                        charSelectState = 0;
                        return true;
                    }
                    // A result of 0 or less for slot 9 starts the chosen hero from scratch;
                    // otherwise slot 9's data is copied in.
                    if (loadSaveSlot(9) <= 0) {
                        if (charChoice == 0) {
                            gameState.heroId = 1;
                            loadLevel(51);
                        } else if (charChoice == 1) {
                            gameState.heroId = 2;
                            loadLevel(61);
                        }
                        // 依等級逐一套用成長值
                        // Apply growth values level by level
                        short[] growth;
                        // Applies growth rows for levels 1 to 10, stopping early at the first null
                        // row. Each row bumps playerLevel, sets experienceNeeded, adds to the
                        // leader's stats and refills hp to the new max. This dereferences
                        // gameState.leader, so
                        // loadLevel must leave it set.
                        for (int level = 1; level <= 10 && (growth = DataLoader.loadRecord(input, level)) != null; level++) {
                            gameState.playerLevel++;
                            gameState.experienceNeeded = growth[0];
                            gameState.leader.maxHp += growth[1];
                            gameState.leader.hp = gameState.leader.maxHp;
                            gameState.leader.strength += growth[2];
                            gameState.leader.maxPower += growth[3];
                            gameState.leader.comboLevel += growth[4];
                            gameState.leader.status &= sony20.MainCanvas.invertBits(32);
                        }
                    } else {
                        ActorData saved = savedGames[9];

                        gameState.leader = null;
                        gameState.levelIndex = saved.levelIndex;
                        gameState.playerLevel = saved.playerLevel;
                        gameState.lives = saved.lives;
                        gameState.flagCount = saved.flagCount;
                        gameState.extraLives = saved.extraLives;
                        gameState.savedHp = saved.savedHp;
                        gameState.savedMaxHp = saved.savedMaxHp;
                        gameState.savedStrength = saved.savedStrength;
                        gameState.savedSpeed = saved.savedSpeed;
                        gameState.savedPower = saved.savedPower;
                        gameState.savedMaxPower = saved.savedMaxPower;
                        gameState.savedComboLevel = saved.savedComboLevel;
                        gameState.savedCarryLife = saved.savedCarryLife;
                        gameState.experience = saved.experience;
                        gameState.experienceNeeded = saved.experienceNeeded;
                        gameState.totalScore = saved.totalScore;
                        gameState.savedStatus = saved.savedStatus;
                        gameState.speedTimer = saved.speedTimer;
                        gameState.speedBonus = saved.speedBonus;
                        gameState.strengthTimer = saved.strengthTimer;
                        gameState.strengthBonus = saved.strengthBonus;
                        gameState.invincibleTimer = saved.invincibleTimer;
                        if (charChoice == 0) {
                            gameState.heroId = 1;
                            loadLevel(51);
                        } else if (charChoice == 1) {
                            gameState.heroId = 2;
                            loadLevel(61);
                        }
                        initStageIntro();
                        screenState = 18;
                    }
                    charSelectState = 0;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void renderCharSelect() {
        if (charSelectState >= 20) {
            drawer.fillRect(0, 0, sony20.Character.screenWidth, sony20.Character.screenHeight, 0);
        }
        // Shift binds looser than minus, so this is (width - frameWidth) >> 1. The frame is 12 -
        // charPanelAnim cells of 12 px, so charPanelAnim 6 gives a 72 px frame centred on
        // screen.
        int x = sony20.Character.screenWidth - (12 - charPanelAnim) * 12 >> 1;
        int y = sony20.Character.screenHeight - 120 >> 1;
        TextBox.drawFrame(x, y, 12 - charPanelAnim, 10, 0);
        if (charSelectState >= 20) {
            String[] names = {"黃忠", "關羽"};
            int nameWidth = drawer.stringWidth(names[0]);
            int rowY = y + 16;
            String title = "-選擇角色-";
            // Same precedence: (144 - titleWidth) >> 1 centres the title inside the 144 px frame.
            int titleX = x + (144 - drawer.stringWidth(title) >> 1);
            drawer.drawTextShadowed(title, titleX, rowY, highlightEdgeColor, highlightColor);
            rowY += 30;
            Image image = imageLoader.getImage(18);
            // Centres the 18 px portrait and the name as one block inside the frame.
            int rowX = x + (144 - nameWidth - 18 >> 1);
            int index = 0;
            while (index < 2) {
                String name = names[index];
                drawer.drawFrame(image, index, 18, 22, rowX, rowY);
                if (charChoice == index) {
                    drawer.stringWidth(name);
                    drawer.drawTextOutlined(name, rowX + 18, rowY, highlightColor, highlightEdgeColor);
                } else {
                    drawer.drawText(name, rowX + 18, rowY, 0);
                }
                index++;
                rowY += 30;
            }
            // Rows start at y + 46 (16 + 30) and are 30 px apart, so the cursor lands on the
            // selected row.
            drawCursor(rowX, y + 46 + charChoice * 30);
        }
    }

    // mode 1: 負座標時沿用目前的錨點 // mode 1: negative coordinates keep the current anchor
    private void scrollTo(int targetX, int targetY, int speed, int mode) {
        // Clearing panActor makes this a scroll to a fixed point.
        panActor = null;
        this.panMode = mode;
        this.panSpeed = speed;
        panStepsLeft = -1;
        panStartX = viewCenterX;
        panStartY = viewCenterY;
        // In mode 1 the anchor is left as it is. Other modes move the anchor to the target.
        if (mode == 1) {
            if (targetX < 0) {
                this.panTargetX = panStartX = viewCenterX;
            } else {
                this.panTargetX = targetX;
            }
            if (targetY < 0) {
                this.panTargetY = panStartY = viewCenterY;
            } else {
                this.panTargetY = targetY;
            }
        } else {
            this.panTargetX = targetX;
            viewCenterX = targetX;
            this.panTargetY = targetY;
            viewCenterY = targetY;
        }
        // Equal X counts as a positive step, while equal Y gives a negative one, because the two
        // tests differ (<= 0 versus <).
        if (panStartX - this.panTargetX <= 0) {
            panDeltaX = speed;
        } else {
            panDeltaX = -speed;
        }
        if (panStartY < this.panTargetY) {
            panDeltaY = speed;
            return;
        }
        panDeltaY = -speed;
    }

    /**
     * Like scrollTo, but aimed at the actor's x/y. The step is a quarter cell rather than
     * the speed, so 24 px cells give 6 px steps.
     */
    private void scrollToActor(EffectData actor, int mode) {
        this.panActor = actor;
        this.panMode = mode;
        panSpeed = actor.speed;
        panStepsLeft = -1;
        panStartX = viewCenterX;
        panStartY = viewCenterY;
        if (mode == 1) {
            panTargetX = actor.x;
            panTargetY = actor.y;
        } else {
            viewCenterX = panTargetX = actor.x;
            viewCenterY = panTargetY = actor.y;
        }
        if (panStartX - panTargetX <= 0) {
            panDeltaX = map.halfTileWidth >> 2;
        } else {
            panDeltaX = -(map.halfTileWidth >> 2);
        }
        if (panStartY < panTargetY) {
            panDeltaY = map.halfTileHeight >> 2;
            return;
        }
        panDeltaY = -(map.halfTileHeight >> 2);
    }

    /**
     * Indices at or above areaCount are ignored silently.
     */
    private static void setPlatform(int index, int x1, int y1, int x2, int y2) {
        if (index >= areaCount) {
            return;
        }
        areaLeft[index] = x1;
        areaTop[index] = y1;
        areaRight[index] = x2;
        areaBottom[index] = y2;
    }

    /**
     * Sets the camera bounds, then clamps the leader, if there is one, into [min, max] on
     * both axes. A value equal to max passes through unchanged.
     */
    private static void updateCamera(int minX, int minY, int maxX, int maxY) {
        map.setBounds(minX, minY, maxX, maxY);

        EffectData entity;
        if ((entity = gameState.leader) == null) {
            return;
        }

        if (entity.x < map.minX) {
            entity.x = map.minX;
        }
        if (entity.x >= map.maxX) {
            entity.x = map.maxX;
        }
        if (entity.y < map.minY) {
            entity.y = map.minY;
        }
        if (entity.y >= map.maxY) {
            entity.y = map.maxY;
        }
    }

    private void clearDrawQueue() {
        // Assumes overlays has at least 64 entries.
        for (int i = 63; i >= 0; i--) {
            overlays[i] = null;
        }
        overlayCount = 0;
    }

    /**
     * On return, music restarts by state: 10 plays play(0, 0), 20 and above play(1, 0), and every
     * other state stays silent.
     */
    public final void showNotify() {
        paused = false;
        input.clearKeys();
        if (screenState == 10) {
            soundPlayer.play(0, 0);
            return;
        }
        if (screenState >= 20) {
            soundPlayer.play(1, 0);
        }
    }

    // 先畫連結的影格，再畫自己 // Draws the linked frame first, then this one
    private void drawFramePart(Sprite frame, int x, int y) {
        if (frame == null) {
            return;
        }
        // Linked offsets add up along the chain. The linked frame is drawn first, so it ends up
        // beneath this one.
        if (frame.child != null) {
            drawFramePart(frame.child, x + frame.child.attachX, y + frame.child.attachY);
        }
        // imageId above 1000 draws a module of sheet imageId - 1000; 128 to 1000 draws a whole
        // image; below 128 draws a region.
        if (frame.imageId > 1000) {
            imageLoader.drawChunk(frame.imageId - 1000, frame.frame, x + frame.offsetX, y + frame.offsetY, frame.transform);
            return;
        }
        if (frame.imageId >= 128) {
            imageLoader.drawImage(frame.imageId, x + frame.offsetX, y + frame.offsetY);
            return;
        }
        imageLoader.drawImageRegion(frame.imageId, frame.srcX, frame.srcY, frame.width, frame.height,
                x + frame.offsetX, y + frame.offsetY, frame.transform);
    }

    /**
     * 畫出進度條，長度隨最大值加長，超過上限時用基本長度。<br>
     * Draws a bar whose length grows with the maximum value; the base length is used past the limit.
     *
     * @param value     目前值 // current value
     * @param max       最大值 // maximum value
     * @param length    基本長度 // base length
     * @param maxLength 長度上限 // length limit
     * @param x         x座標 // x coordinate
     * @param y         y座標 // y coordinate
     */
    private static void drawPowerBar(int value, int max, int length, int maxLength, int x, int y) {
        int barLength;
        // The bar grows 2 px per full 100 of max, so length 32 with max 450 gives 40. Once it
        // reaches the limit (max 900 with 32/50), it drops back to the base length.
        if ((barLength = length + (max / 100 << 1)) >= maxLength) {
            barLength = length;
        }
        Image image = imageLoader.getImage(25);
        // 進度條 // Progress bar
        drawer.drawRegion(image, 0, 0, 4, 6, x, y);
        drawer.drawRegion(image, 4, 0, barLength, 6, x + 4, y);
        // The middle strip starts at source x 4 and the end cap at 92, so a barLength above 88
        // would read into the cap.
        drawer.drawRegion(image, 92, 0, 4, 6, x + barLength + 4, y);
        // 剩餘量 // Remaining amount
        int filled = (value + 1) * barLength / (max + 1);
        drawer.fillRect(x + 4, y + 2, filled, 1, 0x00ce00);
        drawer.fillRect(x + 4, y + 3, filled, 1, 0x00ff00);
    }

    /**
     * Converts world positions to screen positions through offsetX/offsetY, walking the sprites
     * from the last one down.
     */
    private void drawEffects(int originX, int originY) {
        SpriteData[] effects = GameCanvas.effects;
        int offsetX = originX - map.cameraX;
        int offsetY = originY - map.cameraY;
        // The start index is read once. Sprites added during this pass at or past the old count
        // are not drawn until the next call.
        for (int index = effectCount - 1; index >= 0; index--) {
            SpriteData sprite;
            if ((sprite = effects[index]) != null) {
                // 跟隨擁有者 // Follow the owner
                if ((sprite.flags & 1) != 0) {
                    sprite.posX = sprite.owner.x + sprite.velocityX;
                    sprite.posY = sprite.owner.y + sprite.velocityY;
                }
                int drawX = sprite.posX + offsetX;
                int drawY = sprite.posY + offsetY;
                // 螢幕座標，不隨畫面捲動 // Screen coordinates, not scrolled
                if ((sprite.flags & 0x1000) != 0) {
                    drawX = sprite.posX;
                    drawY = sprite.posY;
                }
                animator.step(sprite.anim);
                // Sprites with a trailLife are queued as SpriteData2 items instead of being drawn
                // now. For imageId below 1000 the image is resolved here and frame is set to -1.
                // Coordinates are cast to short.
                if (sprite.trailLife > 0) {
                    if (sprite.anim.child != null) {
                        SpriteData2 item;
                        (item = new SpriteData2()).life = sprite.trailLife;
                        item.imageId = sprite.anim.imageId;
                        item.frame = sprite.anim.frame;
                        if (item.imageId < 1000) {
                            item.image = imageLoader.getImage(sprite.anim.imageId);
                            item.frame = -1;
                        }
                        item.transform = sprite.anim.transform;
                        item.srcX = sprite.anim.srcX;
                        item.srcY = sprite.anim.srcY;
                        item.frameWidth = sprite.anim.width;
                        item.frameHeight = sprite.anim.height;
                        item.x = (short) (sprite.posX + sprite.anim.offsetX + originX);
                        item.y = (short) (sprite.posY + sprite.anim.offsetY + originY);
                        if ((sprite.flags & 0x1000) != 0) {
                            // Carries the screen-space flag 0x1000 onto the queued item.
                            item.flags = 4096;
                        }
                        addOverlay(item);
                    }
                    SpriteData2 item;
                    (item = new SpriteData2()).life = sprite.trailLife;
                    item.imageId = sprite.anim.imageId;
                    item.frame = sprite.anim.frame;
                    if (item.imageId < 1000) {
                        item.image = imageLoader.getImage(sprite.anim.imageId);
                        item.frame = -1;
                    }
                    item.transform = sprite.anim.transform;
                    item.srcX = sprite.anim.srcX;
                    item.srcY = sprite.anim.srcY;
                    item.frameWidth = sprite.anim.width;
                    item.frameHeight = sprite.anim.height;
                    item.x = (short) (sprite.posX + sprite.anim.offsetX + originX);
                    item.y = (short) (sprite.posY + sprite.anim.offsetY + originY);
                    if ((sprite.flags & 0x1000) != 0) {
                        item.flags = 4096;
                    }
                    addOverlay(item);
                } else {
                    if ((sprite.flags & 8) != 0) {
                        // 重複畫出中段影格，最後畫結尾影格 // Repeat the middle frame, then draw the end frame
                        int savedFrame = sprite.anim.action;
                        // (savedFrame & 1) + 2 picks frame 2 or 3, keeping the parity of the
                        // current frame.
                        sprite.anim.action = (savedFrame & 1) + 2;
                        animator.step(sprite.anim);
                        int count = 0;
                        // Draws linger - time + 1 copies, each velocityX >> 3 further along. For
                        // example, time 0, linger 3 and velocityX 64 give four copies 8 px apart and
                        // the end frame at +32. The frame is then restored so the animation
                        // carries on.
                        while (count <= sprite.linger - sprite.time) {
                            drawFramePart(sprite.anim, drawX, drawY);
                            count++;
                            drawX += sprite.velocityX >> 3;
                        }
                        sprite.anim.action = savedFrame;
                        animator.step(sprite.anim);
                        drawFramePart(sprite.anim, drawX, drawY);
                        // Skips the marker, copy and number handling for this sprite.
                        continue;
                    }
                    if ((sprite.flags & 0x200) != 0) {
                        Image image = imageLoader.getImage(87);
                        // The marker is centred on x, with its bottom edge on y.
                        drawer.drawImage(image, offsetX + sprite.markerX - (image.getWidth() >> 1),
                                offsetY + sprite.markerY - image.getHeight());
                    }
                    // Flag 0x100 spawns a copy instead of drawing this sprite. The copy clears
                    // that flag, so it does not spawn again, and it starts at this sprite's end.
                    if ((sprite.flags & 0x100) != 0) {
                        SpriteData copy;
                        (copy = new SpriteData()).owner = sprite.owner;
                        copy.anim = new Sprite();
                        copy.anim.actionSet = sprite.anim.actionSet;
                        copy.anim.action = sprite.anim.action;
                        copy.posX = sprite.posX;
                        copy.posY = sprite.posY;
                        copy.damage = sprite.damage;
                        copy.time = sprite.linger;
                        copy.flags = sprite.flags;
                        copy.flags &= sony20.MainCanvas.invertBits(256);
                        addEffect(copy);
                    } else {
                        drawFramePart(sprite.anim, drawX, drawY);
                    }
                    // Shows linger / 6 + 1 once time reaches 0, so linger 17 shows 3.
                    if ((sprite.flags & 4) != 0 && sprite.time <= 0) {
                        drawNumber(drawX, drawY - sprite.anim.height, sprite.linger / 6 + 1, 0);
                    }
                }
            }
        }
    }

    private static void drawCursor(int x, int y) {
        Image image = imageLoader.getImage(17);
        // (blinkCounter & 3) >> 1 gives 0, 0, 1, 1, so the cursor bobs by one pixel every two
        // frames.
        drawer.drawImage(image, x - 18, y + ((sony20.SpriteRenderer.blinkCounter & 3) >> 1));
    }

    private void drawBanner(int x, int y) {
        Image image = imageLoader.getImage(124);
        // Rows are 10 px tall. bannerFrame 0–1 shows row 0 and 2–3 shows row 10; it then stops at
        // 4, so row 20 stays on screen.
        drawer.drawRegion(image, 0, (bannerFrame >> 1) * 10, 90, 10, x, y);
        bannerFrame++;
        if (bannerFrame >= 4) {
            bannerFrame = 4;
        }
    }

    private static void drawHpBar(int value, int max, int baseWidth, int maxWidth, int x, int y)
    {
        int width;
        if ((width = baseWidth + (max / 100 << 1)) >= maxWidth)
        {
            width = maxWidth;
        }
        Image image = imageLoader.getImage(24);
        // Left cap is 4 px, the body is width px and the right cap starts at x + width + 4, so the
        // drawn bar is width + 8 px wide.
        drawer.drawRegion(image, 0, 0, 4, 7, x, y);
        drawer.drawRegion(image, 4, 0, width, 7, x + 4, y);
        drawer.drawRegion(image, 92, 0, 4, 7, x + width + 4, y);
        // The +1 on both sides keeps a max of 0 from dividing by zero, and value == max still
        // fills the full width. Example: width 62, max 100: value 100 gives 62, value 0 gives 0.
        int filled = (value + 1) * width / (max + 1);
        drawer.fillRect(x + 4, y + 2, filled, 1, 14155776);
        drawer.fillRect(x + 4, y + 3, filled, 2, 16711680);
    }

    private void paintIntro(Graphics graphics)
    {
        // The Graphics argument is not used; everything is drawn through drawer.
        updateIntro();
    }

    private void drawBattle()
    {
        int offsetX = 0;
        int offsetY = 0;
        if (screenState == 30)
        {
            gameState.comboHits = 0;
            // While the state is 30 only the loading text is drawn and the combo is reset to 0, so
            // no combo carries over the load.
            drawer.drawTextOutlined("\u8cc7\u6599\u8b80\u53d6\u4e2d...", sony20.Character.screenWidth - drawer.stringWidth("\u8cc7\u6599\u8b80\u53d6\u4e2d..."),
                    sony20.Character.screenHeight - drawer.fontHeight - 2, 16711680, 16777215);
            return;
        }
        // Layers are painted back to front: back layer, map, units, overlays, timed draw items,
        // then skill effects and HUD on top.
        if (screenState >= 18)
        {
            if (shaking)
            {
                // Shaking moves every battle layer by the same random offset on both axes, so the
                // whole scene jolts together.
                offsetX = 0 + randomSigned(5);
                offsetY = 0 + randomSigned(5);
            }
            background.render(drawer.graphics, offsetX, offsetY);
            map.render(drawer.graphics, offsetX, offsetY);
            drawUnits(offsetX, offsetY);
            drawEffects(offsetX, offsetY);
            drawOverlayItems();
            drawSkillEffects();
        }
    }

    /**
     * Draws a number; styles 10 and 11 draw a single symbol instead of digits.
     */
    private static void drawNumber(int x, int y, int value, int style)
    {
        // Negative values draw nothing at all.
        if (value < 0)
        {
            return;
        }
        int[] digits = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (style == 10)
        {
            Image image = imageLoader.getImage(13);
            drawer.drawRegion(image, smallDigitX[10], 0, 7, 8, x, y);
            return;
        }
        if (style == 11)
        {
            Image image = imageLoader.getImage(13);
            drawer.drawRegion(image, smallDigitX[11], 0, 7, 8, x, y);
            return;
        }
        // The loop always runs once, so 0 draws a single "0"; ten slots hold every positive int.
        // Digits are stored least significant first and drawn from the highest index.
        int count = 0;
        for (int n = 0; n < 10; n++)
        {
            digits[count] = value % 10;
            value /= 10;
            count++;
            if (value == 0)
            {
                break;
            }
        }
        // The strip image is chosen by style: image 11 + style.
        Image image = imageLoader.getImage(11 + style);
        if (style == 1)
        {
            int digit = count - 1;
            int pos = 0;
            while (digit >= 0)
            {
                drawer.drawRegion(image, largeDigitX[digits[digit]], 0, 13, 14, x + largeDigitX[pos], y);
                digit--;
                pos++;
            }
            return;
        }
        int digit = count - 1;
        int pos = 0;
        while (digit >= 0)
        {
            // Small digits are 7 px wide on an 8 px pitch (pos << 3).
            drawer.drawRegion(image, smallDigitX[digits[digit]], 0, 7, 8, x + (pos << 3), y);
            digit--;
            pos++;
        }
    }

    private void drawSkillEffects()
    {
        if (flashing)
        {
            Image image = imageLoader.getImage(94);
            // Full-screen effects tile a 6 x 6 grid of 32 px cells, covering 192 x 192 px.
            for (int col = 5; col >= 0; col--)
            {
                for (int row = 5; row >= 0; row--)
                {
                    drawer.drawFrame(image, sony20.SpriteRenderer.blinkCounter % 3, 32, 32, col << 5, row << 5);
                }
            }
        }
        if (gameState.skillActive)
        {
            if (gameState.skillId == 0)
            {
                Image image = imageLoader.getImage(91);
                // Toggles skillFrame between 0 and 1 on every call.
                gameState.skillFrame++;
                gameState.skillFrame &= 1;
                for (int col = 5; col >= 0; col--)
                {
                    for (int row = 5; row >= 0; row--)
                    {
                        drawer.drawFrame(image, gameState.skillFrame, 32, 32, col << 5, row << 5);
                    }
                }
            }
            else if (gameState.skillId == 1)
            {
                switch (gameState.skillStep)
                {
                    case 0:
                        spawnDrops(gameState.leader, 5 + randomBelow(3), DataLoader.skillValues[5]);
                        gameState.skillStep = 10;
                        break;
                    case 10:
                        shaking = false;
                        if (gameState.skillTimer < 10 && gameState.skillTimer >= 2)
                        {
                            shaking = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            else if (gameState.skillId == 2)
            {
                switch (gameState.skillStep)
                {
                    case 0:
                        shaking = true;
                        gameState.skillFrame = 0;
                        // Nine rocks (n runs 8 down to 0). Column 0..5 and row offset 2 give x =
                        // column * 32 and y = row * 32, so rocks start at y 64 or lower.
                        for (int n = 8; n >= 0; n--)
                        {
                            SpriteData rock;
                            (rock = new SpriteData()).anim = new Sprite();
                            int column = randomBelow(6);
                            int row = 2 + randomBelow(5);
                            rock.anim.actionSet = 71;
                            rock.anim.action = 0;
                            animator.step(rock.anim);
                            rock.linger = randomSigned(6) * 8;
                            rock.posX = column << 5;
                            rock.posY = row << 5;
                            rock.time = 8;
                            rock.flags = 4096;
                            addEffect(rock);
                        }
                        gameState.skillStep = 10;
                        break;
                    case 10:
                        gameState.skillFrame++;
                        if (gameState.skillFrame > 10)
                        {
                            shaking = false;
                            gameState.skillStep = 20;
                        }
                        break;
                    case 20:
                        gameState.skillFrame = 0;
                        break;
                    default:
                        break;
                }
            }
            else if (gameState.skillId == 3)
            {
                switch (gameState.skillStep)
                {
                    case 0:
                        gameState.skillFrame = 0;
                        flashing = true;
                        gameState.skillStep = 10;
                        break;
                    case 10:
                        gameState.skillFrame++;
                        // The strike fires on the 7th frame after the flash starts.
                        if (gameState.skillFrame > 6)
                        {
                            gameState.skillFrame = 0;
                            // strike every visible enemy on screen
                            for (int remaining = GameCanvas.unitCount; remaining > 0; remaining--)
                            {
                                EffectData unit;
                                int screenX;
                                // Same visibility test as drawUnits: flags 0xa000 clear, flag 2
                                // set, and screen x inside rangeMinX..rangeMaxX.
                                if (((unit = units[GameCanvas.unitCount - remaining]).flags & 0xa000) == 0 && (unit.flags & 2) != 0
                                        && (screenX = unit.x - map.cameraX) >= rangeMinX && screenX <= rangeMaxX)
                                {
                                    SpriteData bolt;
                                    (bolt = new SpriteData()).anim = new Sprite();
                                    bolt.anim.actionSet = 72;
                                    bolt.anim.action = 0;
                                    animator.step(bolt.anim);
                                    bolt.posX = unit.x;
                                    bolt.posY = unit.y;
                                    bolt.time = 6;
                                    bolt.flags = 128;
                                    bolt.owner = unit;
                                    SpriteData hit;
                                    (hit = new SpriteData()).anim = new Sprite();
                                    hit.anim.actionSet = 72;
                                    hit.anim.action = 1;
                                    animator.step(hit.anim);
                                    hit.time = 4;
                                    hit.flags = 2096;
                                    hit.owner = bolt.owner;
                                    // Only the bolt is passed to addEffect; the hit effect rides
                                    // along as bolt.next and shares the bolt's target.
                                    bolt.next = hit;
                                    addEffect(bolt);
                                }
                            }
                            gameState.skillStep = 20;
                        }
                        break;
                    case 20:
                        gameState.skillFrame++;
                        if (gameState.skillFrame >= 6)
                        {
                            flashing = false;
                            gameState.skillStep = 30;
                        }
                        break;
                    case 30:
                        gameState.skillFrame++;
                        if (gameState.skillFrame >= 6)
                        {
                            gameState.skillFrame = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        drawHud();
        drawSkillMenu();
        if (gameState.arrowTimer > 0 && gameState.arrowSide != -1)
        {
            gameState.arrowTimer--;
            int imageId = 31;
            int x = 0;
            // Centres the 17 px tall arrow vertically. Side 1 draws image 32 against the right
            // edge; any other side draws image 31 at x 0.
            int y = sony20.Character.screenHeight - 17 >> 1;
            if (gameState.arrowSide == 1)
            {
                imageId = 32;
                x = sony20.Character.screenWidth - 30;
            }
            Image image = imageLoader.getImage(imageId);
            // The low bit of the timer moves the arrow back and forth by 1 px on alternate ticks.
            drawer.drawImage(image, x + (gameState.arrowTimer & 1), y);
        }
    }

    private void drawHud()
    {
        if (!hudVisible)
        {
            return;
        }
        switch (hudState)
        {
            case 0:
                // The HUD slides in 8 px per frame from a negative offset until it reaches 0, then
                // waits in state 20.
                this.hudOffsetY += 8;
                if (this.hudOffsetY >= 0)
                {
                    this.hudOffsetY = 0;
                    hudState = 20;
                }
                break;
            case 80:
            case 100:
                // States 80 and 100 slide the HUD out to -32, then hide it; from state 100 on
                // nothing below is drawn.
                this.hudOffsetY -= 8;
                if (this.hudOffsetY <= -32)
                {
                    this.hudOffsetY = -32;
                    hudVisible = false;
                    hudState = 100;
                }
                break;
            default:
                break;
        }
        if (hudState < 100)
        {
            EffectData leader = gameState.leader;
            int offset = this.hudOffsetY;
            Image image = imageLoader.getImage(18);
            drawer.drawFrame(image, gameState.heroId - 1, 18, 22, 1, offset + 1);
            if (gameState.lives > 0)
            {
                drawNumber(20, offset + 2, 0, 10);
                drawNumber(26, offset + 2, gameState.lives, 2);
            }
            drawNumber(40, offset + 2, gameState.totalScore, 0);
            drawNumber(1, offset + 24, 0, 11);
            drawNumber(8, offset + 24, gameState.playerLevel, 2);
            if ((leader.status & 2) != 0)
            {
                Image icon = imageLoader.getImage(26);
                drawer.drawImage(icon, 20, offset + 23);
            }
            if ((leader.status & 4) != 0)
            {
                Image icon = imageLoader.getImage(27);
                drawer.drawImage(icon, 34, offset + 23);
            }
            if ((leader.status & 8) != 0)
            {
                Image icon = imageLoader.getImage(28);
                drawer.drawImage(icon, 48, offset + 23);
            }
            drawUnitGauge(leader, 20, offset + 11);
            if (focusUnit != null)
            {
                drawUnitGauge(focusUnit, focusUnit.x - 16 - map.cameraX, focusUnit.y - 4 - focusUnit.sprite.height - map.cameraY);
            }
            Image panel = imageLoader.getImage(19);
            drawer.drawImage(panel, 132, 1);
            drawNumber(158, offset + 8, gameState.flagCount, 0);
            if (gameState.comboHits >= 2)
            {
                Image comboIcon = imageLoader.getImage(20);
                drawer.drawImage(comboIcon, 149, 160);
                Image comboLabel = imageLoader.getImage(21);
                drawer.drawImage(comboLabel, 109, 179);
                // The combo number's x is chosen by digit count (110, 120 or 126) so it lines up
                // against the same right edge. The returns only skip this last step.
                if (gameState.comboHits >= 100)
                {
                    drawNumber(110, 164, gameState.comboHits, 1);
                    return;
                }
                if (gameState.comboHits >= 10)
                {
                    drawNumber(120, 164, gameState.comboHits, 1);
                    return;
                }
                drawNumber(126, 164, gameState.comboHits, 1);
            }
        }
    }

    private void drawUnits(int offsetX, int offsetY)
    {
        Image shadow = imageLoader.getImage(87);
        int baseX = offsetX - map.cameraX;
        int baseY = offsetY - map.cameraY;
        // sprites must have room for every map sprite plus every unit drawn this frame.
        GameCanvas.spriteCount = 0;
        for (int n = 0; n < map.visibleCount; n++)
        {
            // Map sprites go in first, in camera order. Units are then inserted into this list
            // by y.
            sprites[GameCanvas.spriteCount] = map.visibleObjects[n];
            GameCanvas.spriteCount++;
        }
        for (int remaining = GameCanvas.unitCount; remaining > 0; remaining--)
        {
            EffectData unit;
            if (((unit = units[GameCanvas.unitCount - remaining]).flags & 0xa000) == 0)
            {
                int screenX = baseX + unit.x;
                int screenY = baseY + unit.y;
                if (screenX >= rangeMinX && screenX <= rangeMaxX)
                {
                    if ((unit.flags & 0x43) != 0)
                    {
                        if ((unit.airFlags & 1) != 0)
                        {
                            drawer.drawImage(shadow, screenX - 12, baseY + unit.groundY - 8);
                        }
                        else
                        {
                            drawer.drawImage(shadow, screenX - 12, screenY - 8);
                        }
                    }
                    if ((unit.flags & 0x40) != 0 && (unit.flags & 0x400000) == 0)
                    {
                        Image mark = imageLoader.getImage(33);
                        drawer.drawFrame(mark, sony20.SpriteRenderer.blinkCounter & 1, 16, 12, screenX, screenY);
                    }
                    // A unit is left out on alternate frames to make it blink: status 4 blinks on
                    // odd blinkCounter unless flag 0x10000000 is set or action >= 10; flag
                    // 0x2000000 blinks on odd sprite frames.
                    if (((unit.status & 4) == 0 || (unit.flags & 0x10000000) != 0 || unit.sprite.action >= 10 || (gameState.invincibleTimer & 1) != 1)
                            && ((unit.flags & 0x2000000) == 0 || (unit.sprite.frame & 1) != 1))
                    {
                        // insert sorted by y so lower sprites are drawn on top
                        int index;
                        for (index = 0; index < GameCanvas.spriteCount; index++)
                        {
                            // The unit goes before the first entry with a larger y. Entries with
                            // equal y stay ahead of it, so the unit is drawn after them.
                            if (unit.y < sprites[index].y)
                            {
                                for (int j = GameCanvas.spriteCount; j > index; j--)
                                {
                                    sprites[j] = sprites[j - 1];
                                }
                                break;
                            }
                        }
                        sprites[index] = unit.sprite;
                        // The unit's position and status are copied onto its sprite every frame;
                        // the draw loop below reads only the sprite.
                        sprites[index].x = unit.x;
                        sprites[index].y = unit.y;
                        sprites[index].status = unit.status;
                        GameCanvas.spriteCount++;
                    }
                }
            }
        }
        for (int remaining = GameCanvas.spriteCount; remaining > 0; remaining--)
        {
            Sprite sprite = sprites[GameCanvas.spriteCount - remaining];
            drawFramePart(sprite, sprite.x + baseX, sprite.y + baseY);
            if ((sprite.status & 0xf0000) != 0)
            {
                int x = sprite.x + baseX;
                int y = sprite.y + baseY + sprite.offsetY - sprite.height - 15;
                Image bubble = imageLoader.getImage(34);
                drawer.drawImage(bubble, x, y);
                Image numbers = imageLoader.getImage(35);
                sprite.status = (sprite.status & 0xf0000) >> 16;
                drawer.drawFrame(numbers, sprite.status - 1, 7, 10, x + 4, y + 2);
            }
            if ((sprite.status & 0x20) != 0)
            {
                drawPowerAura(sprite.x + sprite.offsetX + baseX, sprite.y + sprite.offsetY + baseY);
            }
            // Each slot is cleared after drawing so the shared array holds no sprite references
            // between frames.
            sprites[GameCanvas.spriteCount - remaining] = null;
        }
    }

    private void drawPowerAura(int x, int y)
    {
        int[] xs = streakX;
        int[] ys = streakY;
        // Drop offsets are seeded only on first use (streaksSeeded); after that they carry over from
        // frame to frame.
        Image image = imageLoader.getTintedImage(85, 200, 0, 0);
        if (streaksSeeded == 0)
        {
            streaksSeeded = 1;
            for (int n = 0; n < xs.length; n++)
            {
                xs[n] = randomBelow(7) * 4;
                ys[n] = randomBelow(8);
            }
        }
        // Drops move upward by 1..4 px per frame; once at -32 or above the top they are given a
        // fresh start offset.
        for (int n = 0; n < ys.length; n++)
        {
            if (ys[n] <= -32)
            {
                ys[n] = randomBelow(8);
            }
        }
        for (int n = 0; n < ys.length; n++)
        {
            ys[n] -= randomBelow(4) + 1;
        }
        // The draw loop runs over xs but also indexes ys, so streakY must be at least as long as
        // streakX.
        for (int n = 0; n < xs.length; n++)
        {
            drawer.drawRegion(image, randomBelow(3), 0, 1, 24, x + xs[n] - 12, y + ys[n] - 24);
        }
    }

    private void drawUnitGauge(EffectData unit, int x, int y)
    {
        if (unit == null)
        {
            return;
        }
        // Units with flag 2 get a plain rounded HP bar 36 px wide plus 2 px per 100 max HP. All
        // other units get an HP bar with a power bar 6 px below it.
        if ((unit.flags & 2) != 0)
        {
            int width = 36 + (unit.maxHp / 100 << 1);
            drawer.fillRoundRect(x, y, width, 6, 3, 3, 16777215);
            width -= 2;
            drawer.fillRoundRect(x + 1, y + 1, width, 4, 2, 2, 0);
            // Same +1 fill formula as drawHpBar, so a max HP of 0 cannot divide by zero.
            drawer.fillRoundRect(x + 1, y + 1, (unit.hp + 1) * width / (unit.maxHp + 1), 4, 2, 2, 16711680);
            return;
        }
        drawPowerBar(unit.power, unit.maxPower, 60, 88, x, y + 6);
        drawHpBar(unit.hp, unit.maxHp, 60, 88, x, y);
        if (unit.power >= unit.maxPower)
        {
            int width;
            if ((width = 60 + (unit.maxPower / 100 << 1)) >= 88)
            {
                width = 88;
            }
            int tick = sony20.SpriteRenderer.blinkCounter & 7;
            sony20.SpriteRenderer.blinkCounter = tick;
            // At full power an outline around the power bar pulses outward by 0..3 px over an
            // 8-frame cycle.
            int grow = tick >> 1;
            drawer.drawRoundRect(x + 3 - grow, y + 8 - grow, width + (grow << 1), 1 + (grow << 1), 2, 2, 16777119);
        }
    }

    private void drawOverlayItems()
    {
        if (overlayCount <= 0)
        {
            return;
        }
        SpriteData2[] items = this.overlays;
        // Fixed pool of 64 slots; overlayCount counts the slots in use, so at 0 the scan is
        // skipped.
        for (int n = 63; n >= 0; n--)
        {
            SpriteData2 item;
            if ((item = items[n]) != null)
            {
                int scrollX = 0;
                int scrollY = 0;
                // items without the 0x1000 flag follow the map scroll
                if ((item.flags & 0x1000) == 0)
                {
                    scrollX = map.cameraX;
                    scrollY = map.cameraY;
                }
                // Ids above 1000 are drawn through the image bank as id - 1000. A frame >= 0 draws
                // from a frame strip; a negative frame draws the source region srcX/srcY.
                if (item.imageId > 1000)
                {
                    imageLoader.drawChunk(item.imageId - 1000, item.frame, item.x - scrollX, item.y - scrollY, item.transform);
                }
                else if (item.frame >= 0)
                {
                    drawer.drawFrame(item.image, item.frame, item.frameWidth, item.frameHeight, item.x - scrollX, item.y - scrollY, item.transform);
                }
                else
                {
                    drawer.drawRegion(item.image, item.srcX, item.srcY, item.frameWidth, item.frameHeight, item.x - scrollX, item.y - scrollY, item.transform);
                }
                // life counts down once per drawn frame; the slot is freed on the frame it reaches
                // 0.
                item.life--;
                if (item.life <= 0)
                {
                    items[n] = null;
                    overlayCount--;
                }
            }
        }
    }

    private void updateSkillSelect()
    {
        // Moving left or right wraps the selection through 0..3 and restarts the 100-tick menu
        // timer.
        if (input.isRepeated(119, 2) || input.isRepeated(66, 2))
        {
            skillMenuTimer = 100;
            gameState.skillId--;
            if (gameState.skillId < 0)
            {
                gameState.skillId = 3;
            }
        }
        if (input.isRepeated(121, 2) || input.isRepeated(69, 2))
        {
            skillMenuTimer = 100;
            gameState.skillId++;
            gameState.skillId %= 4;
        }
        // Confirm keys are checked first and move to state 51. The cancel keys only take effect
        // when no confirm key is held, and return to 20.
        if (!input.isKeyPressed(113) && !input.isKeyPressed(117) && !input.isKeyPressed(58) && !input.isKeyPressed(72))
        {
            if (input.isKeyPressed(115) || input.isKeyPressed(99) || input.isKeyPressed(57))
            {
                openSkillMenu(8, 0);
                screenState = 20;
            }
            return;
        }
        openSkillMenu(8, 0);
        screenState = 51;
    }

    private boolean updateSkillMenu()
    {
        if (!gameState.skillMenuOpen)
        {
            return false;
        }
        switch (skillMenuState)
        {
            // The menu slides in from 30 to 0 at 15 px per frame, stays open for 100 ticks, then
            // slides back out. It returns true only once, on the call that closes it.
            case 0:
                skillMenuOffsetY = 30;
                gameState.skillStep = 0;
                skillMenuState = 10;
                break;
            case 10:
                skillMenuOffsetY -= 15;
                if (skillMenuOffsetY <= 0)
                {
                    skillMenuTimer = 100;
                    skillMenuOffsetY = 0;
                    skillMenuState = 20;
                }
                break;
            case 20:
                skillMenuTimer--;
                if (skillMenuTimer <= 0)
                {
                    skillMenuState = 80;
                }
                break;
            case 80:
                skillMenuOffsetY += 15;
                if (skillMenuOffsetY >= 30)
                {
                    skillMenuOffsetY = 30;
                    skillMenuState = 100;
                }
                break;
            case 100:
                gameState.skillMenuOpen = false;
                skillMenuOffsetY = 30;
                skillMenuState = 0;
                screenState = 20;
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawSkillMenu()
    {
        if (skillMenuState <= 0)
        {
            return;
        }
        // Icons are placed right to left at x 90, 62, 34 and 6. The number drawn on each icon
        // comes from skillData[skill * 2].
        if (skillMenuOffsetY < 30)
        {
            short[] skillData = DataLoader.skillValues;
            Image image = imageLoader.getImage(22);
            int skill = 3;
            int x = 90;
            while (skill >= 0)
            {
                int y = skillMenuOffsetY + 160;
                drawer.drawFrame(image, skill, 24, 24, x, y);
                drawNumber(x, y, skillData[skill << 1], 0);
                if (skill == gameState.skillId)
                {
                    Image cursor = imageLoader.getImage(23);
                    drawer.drawImage(cursor, x - 5, y - 5);
                }
                skill--;
                x -= 28;
            }
            return;
        }
    }

    private boolean updateStageIntro()
    {
        switch (stageIntroState)
        {
            case 0:
                // Column 1 holds a 1-based title index; 0 means the stage has no title box, and
                // the intro goes straight to the end once the fade is done.
                if (DataLoader.levels[currentLevel][1] > 0)
                {
                    String title = DataLoader.levelTitles[DataLoader.levels[currentLevel][1] - 1];
                    textBox.setText(title, 0, 0, 0, 0, 0, 120, 36, 3000L, 158);
                    transition.start(12);
                    stageIntroState = 15;
                    break;
                }
                transition.start(12);
                stageIntroState = 15;
                break;
            case 15:
                if (transition.update())
                {
                    if (DataLoader.levels[currentLevel][1] > 0)
                    {
                        sony20.SpriteRenderer.startTimer(1500);
                        stageIntroState = 20;
                        break;
                    }
                    stageIntroState = 100;
                }
                break;
            case 20:
                // Waits until both the 1500 ms timer has run out and the title box has closed.
                if (!sony20.SpriteRenderer.isTimerRunning() && textBox.isFinished())
                {
                    stageIntroState = 100;
                }
                break;
            case 100:
                // The state is reset before returning true so the next stage starts its intro from
                // the beginning.
                stageIntroState = 0;
                soundPlayer.play(1, 0);
                if (DataLoader.levels[currentLevel][8] > 0)
                {
                    startTalk(gameState.leader, DataLoader.levels[currentLevel][8]);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private boolean updateStageClear()
    {
        switch (stageClearState)
        {
            case 0:
                {
                    // Action 16 or 17 is picked by the low bit of facing.
                    gameState.leader.sprite.action = 16 + (gameState.leader.direction & 1);
                    animator.step(gameState.leader.sprite);
                    sony20.SpriteRenderer.startTimer(2500);
                    stageClearState = 10;
                    break;
                }
            case 10:
                if (!sony20.SpriteRenderer.isTimerRunning())
                {
                    stageClearState = 80;
                }
                break;
            // State 80 keeps the sequence here one more frame so drawStageClear, which draws only
            // below 80, stops using image 7 before it is unloaded in state 100.
            case 80:
                stageClearState = 100;
                break;
            case 100:
                ImageCache.clearImage(7);
                stageClearState = 0;
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawStageClear()
    {
        Image image;
        // Draws nothing if image 7 is not available; otherwise the image is centred on screen.
        if (stageClearState < 80 && (image = imageLoader.getImage(7)) != null)
        {
            drawer.drawImage(image, sony20.Character.screenWidth - image.getWidth() >> 1, sony20.Character.screenHeight - image.getHeight() >> 1);
        }
    }

    /**
     * RC4 key schedule.
     */
    private void initCipher(byte[] key)
    {
        for (int n = 0; n < 256; n++)
        {
            workBuffer[n] = (byte) n;
        }
        int j = 0;
        for (int n = 0; n < 256; n++)
        {
            // Bytes are signed, but masking the sum with 0xff still gives the correct index mod
            // 256. The key must not be empty, or n % key.length throws.
            j = j + workBuffer[n] + key[n % key.length] & 0xff;
            byte swap = workBuffer[n];
            workBuffer[n] = workBuffer[j];
            workBuffer[j] = swap;
        }
        // Both indices restart at 0, so the keystream begins fresh after every key schedule.
        posX = 0;
        posY = 0;
    }

    private static final int hashString(String s)
    {
        byte[] bytes = s.getBytes();
        // Bytes are hashed from last to first, with wrapping multiply and a sign-extended xor; an
        // empty string gives 147. Example: "A" (65) gives 147 * 147 = 21609, then 21609 ^ 65 =
        // 21544.
        int hash = 147;
        try
        {
            int length = bytes.length;
            while (length > 0)
            {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        }
        catch (Exception e)
        {
            return hash;
        }
    }

    public static long currentTime()
    {
        // Until loadCount reaches 1 this always returns 0.
        if (loadCount >= 1)
        {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class c, String s)
    {
        if (loadCount >= 1)
        {
            if (c != null)
            {
                return c.getResourceAsStream(s);
            }
            // With no class given, a leading "/" is added so the name is looked up from the root
            // of the jar, not relative to a package.
            if (!s.startsWith("/"))
            {
                s = new StringBuffer().append("/").append(s).toString();
            }
            return "".getClass().getResourceAsStream(s);
        }
        // Returns null until loadCount reaches 1.
        return null;
    }

    private String decodeString(String s)
    {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = (char) 0;
        for (int n = 0; n < chars.length; n++)
        {
            // Each char has 1 subtracted and is then xored with its own index. Example: "b" at
            // index 0 becomes 'a', and at index 1 becomes '`'.
            chars[n] = (char) (chars[n] - 1 ^ key++);
        }
        return new String(chars);
    }

    /**
     * RC4 keystream applied to length bytes of src into dst.
     */
    private void crypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length)
    {
        // i and j are saved back when the call ends, so consecutive calls continue one keystream.
        // Each byte is read before it is written, so src and dst may be the same array at the same
        // offset.
        int i = posX;
        int j = posY;
        for (int n = 0; n < length; n++)
        {
            i = i + 1 & 0xff;
            j = j + workBuffer[i] & 0xff;
            byte swap = workBuffer[i];
            workBuffer[i] = workBuffer[j];
            workBuffer[j] = swap;
            dst[dstOffset + n] = (byte) (src[srcOffset + n] ^ workBuffer[workBuffer[i] + workBuffer[j] & 0xff]);
        }
        posX = i;
        posY = j;
    }

    /**
     * SHA-1 initial state.
     */
    private final void initDigest()
    {
        // These are the standard SHA-1 starting words. The buffers are re-created here, so a new
        // digest never reuses old block data.
        width = 1732584193;
        height = -271733879;
        step = -1732584194;
        total = 271733878;
        mode = 0;
        elapsed = 0L;
        position = 0;
        mode = -1009589776;
        bytes = new byte[64];
        pixels = new int[80];
    }

    /**
     * Writes value big-endian at offset.
     */
    private static void putInt(byte[] bytes, int offset, int value)
    {
        // Example: 0x01020304 is stored as the bytes 01 02 03 04, with the high byte first.
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * rankingState 11-79 shows the ranking panel, with only its frame up to 15. Any other value
     * shows the bottom bar; its text depends on whether rankingState is 10 or less.
     */
    private void drawRankings() {
        int lineHeight = drawer.fontHeight + 2;

        if (rankingState > 10 && rankingState < 80) {
            int width, height;
            int x = (sony20.Character.screenWidth - (width = 168)) >> 1;
            int y = (sony20.Character.screenHeight - (height = 180)) >> 1;
            TextBox.drawFrame(x, y, 14 - rankingPanelAnim, 15, 0);

            if (rankingState <= 15) {
                return;
            }

            Image img;
            if ((img = imageLoader.getImage(10)) != null) {
                drawer.drawImage(img, x + (width - img.getWidth()) >> 1, 0);
            }

            x += 14;
            y += 30;

            drawer.drawTextOutlined("\u6392\u540d       \u5206\u6578", x, y, sony20.Character.rgb(255, 255, 0),
                    sony20.Character.rgb(253, 120, 1));

            y += lineHeight;

            drawer.drawBox(x, y, x + sony20.Character.screenWidth - 28, y, sony20.Character.rgb(253, 120, 1));

            y += 4;

            // highlight the selected row
            if (newRank >= 0) {
                drawer.fillRect(x, y + newRank * lineHeight, sony20.Character.screenWidth - 40, lineHeight, 16711680);
            }

            for (int i = 0; i < DataLoader.rankNames.length; i++) {
                drawer.drawText(DataLoader.rankNames[i], x, y, 0);
                // delete caps its end at the buffer length, so this empties the shared buffer
                // before reuse. rankNames must not be longer than highScores.
                String score = textBuffer.delete(0, 32).append(highScores[i]).toString();
                drawer.drawText(score, x + drawer.stringWidth("\u6392\u540d       "), y, 0);
                y += lineHeight;
            }
            return;
        }

        int barY = sony20.Character.screenHeight - 20;
        int barX = 0;

        drawer.fillArea(barX, barY, barX + sony20.Character.screenWidth - 1, barY + 20, sony20.Character.rgb(255, 0, 0));
        drawer.drawBox(barX, barY, barX + sony20.Character.screenWidth - 1, barY + 20 - 1, sony20.Character.rgb(255, 255,
                0));

        String text = rankingState <= 10 ? "\u8cc7\u6599\u8b80\u53d6\u4e2d..." : "\u8cc7\u6599\u5132\u5b58\u4e2d...";

        drawer.drawTextOutlined(text, barX + ((sony20.Character.screenWidth - drawer.stringWidth(text)) >> 1),
                barY + 5, sony20.Character.rgb(255, 255, 0), sony20.Character.rgb(253, 120, 1));
    }

    /**
     * Example: base 50 with comboHits 2 gives 50 * (100 + 2 * 40) / 100 = 90, plus randomBelow(4).
     * Integer division truncates before the random part is added.
     */
    private int damageOf(EffectData unit) {
        int base = unit.strength + unit.slotDamage[unit.slot];
        int bonus = unit.comboHits;
        int damage = (base * (100 + bonus * (20 + bonus * 10))) / 100 + randomBelow(4);

        // The 140% boost applies only when status bit 0x10 is set and flags bit 0x80 is
        // clear, so 90 becomes 126.
        if ((unit.status & 0x10) != 0 && (unit.flags & 0x80) == 0) {
            damage = damage * 140 / 100;
        }

        return damage;
    }

    private void handleContinueInput() {
        // Keys are read only in step 20, after the frame has opened. The first two checks pick
        // continueChoice, and any of the last three confirms.
        switch (continueState) {
            case 20:
                if (input.isKeyHeld(66) || input.isKeyHeld(116)) {
                    continueChoice = 0;
                }

                if (input.isKeyHeld(69) || input.isKeyHeld(118)) {
                    continueChoice = 1;
                }

                if (!input.isKeyPressed(117) && !input.isKeyPressed(58) && !input.isKeyPressed(72)) {
                    break;
                }

                continueState = 80;
        }

    }

    /**
     * Step 10 lowers continuePanelAnim by 2 per tick, which drives the growing frame in
     * drawConfirmDialog. Returns true once the dialog leaves, in either direction.
     */
    private boolean updateContinueDialog() {
        switch (continueState) {
            case 0:
                continueState = 10;
                break;

            case 10:
                continuePanelAnim -= 2;

                if (continuePanelAnim <= 0) {
                    continueState = 15;
                }
                break;

            case 15:
                continueState = 20;
                break;

            case 80:
            case 100:
                continueState = 0;

                // continueChoice 0 is the first choice: the level index is reloaded and the player's
                // stats are reset before state 18.
                if (continueChoice == 0) {
                    loadLevel(currentLevel);
                    gameState.leader.hp = gameState.savedHp = gameState.savedMaxHp;
                    gameState.leader.status = gameState.savedStatus = 0;
                    gameState.leader.power = gameState.savedPower = 0;
                    gameState.comboTimer = gameState.comboHits = gameState.kills = 0;
                    gameState.killQuota = gameState.quotaTalk = gameState.totalScore = 0;
                    gameState.experience = gameState.flagCount = 0;
                    gameState.lives = 2;
                    gameState.pendingScore = gameState.savedCarryLife = gameState.extraLives = 0;
                    gameState.speedTimer = gameState.speedBonus = 0;
                    gameState.strengthTimer = gameState.strengthBonus = 0;
                    gameState.invincibleTimer = 0;
                    gameState.skillStep = 0;
                    screenState = 18;
                    return true;
                }

                if (true) {
                    map.reset();
                    ImageCache.clearImages();
                    imageLoader.releaseChunks();
                    clearEffects();
                    clearDrawQueue();
                    endAllTalks();

                    // Any other choice tears the stage down and goes to state 3000 only when the
                    // score beats a ranking entry.
                    if (hasHighScore()) {
                        initRanking(1);
                        screenState = 3000;
                    } else {
                        screenState = 0;
                    }

                    return true;
                }
                break;
        }

        return false;
    }

    private void drawConfirmDialog() {
        if (continueState < 20) {
            drawBattle();
        }

        int width = 120;
        int height = 72;
        // Width narrows by 12 per remaining continuePanelAnim step, so the frame widens as
        // continuePanelAnim falls to 0. The text is drawn only once it reaches 0.
        int x = (sony20.Character.screenWidth - (width - continuePanelAnim * 12)) >> 1;
        int y = (sony20.Character.screenHeight - height) >> 1;

        TextBox.drawFrame(x, y, 10 - continuePanelAnim, 6, 0);

        if (continuePanelAnim > 0) {
            return;
        }

        int yellowColor = sony20.Character.rgb(253, 250, 5);
        int brownColor = sony20.Character.rgb(253, 120, 1);
        String question = "\u662f\u5426\u63a5\u95dc ?";
        drawer.drawTextShadowed(question, x + ((width - drawer.stringWidth(question)) >> 1), y + 15,
                yellowColor, brownColor);

        String choices = "\u662f  /  \u5426";
        x += (width - drawer.stringWidth(choices)) >> 1;
        y += 40;
        drawer.drawText(choices, x, y, 0);

        if (continueChoice == 0) {
            drawer.drawTextOutlined("\u662f", x, y, yellowColor, brownColor);
            return;
        }

        // The second choice is offset by the width of the first choice plus the separator in the
        // full string, so it lands on top of the plain text.
        drawer.drawTextOutlined("\u5426", x + drawer.stringWidth("\u662f  /  "), y, yellowColor, brownColor);
    }

    /**
     * Moves pendingScore into totalScore a step per call: 100 while above 100, then 10, then the
     * remainder. Returns true while anything moved, so callers repeat until false. Example: 235
     * takes six calls (100, 100, 10, 10, 10, 5).
     */
    private static boolean transferGold() {
        if (gameState.pendingScore > 0) {
            // Strictly greater, so a pendingScore of exactly 100 is moved in ten steps of 10.
            if (gameState.pendingScore > 100) {
                gameState.totalScore += 100;
                gameState.pendingScore -= 100;
            } else if (gameState.pendingScore >= 10) {
                gameState.totalScore += 10;
                gameState.pendingScore -= 10;
            } else {
                gameState.totalScore += gameState.pendingScore;

                if (gameState.totalScore < 0) {
                    gameState.totalScore = 0;
                }

                gameState.pendingScore = 0;
            }

            return true;
        }

        return false;
    }

    private void endAllTalks() {
        for (int i = 0; i < talkActors.length; i++) {
            if (talkActors[i] != null) {
                endTalk(talkActors[i].talkId);
            }
        }
    }

    /**
     * Scans every slot up to maxEffects, skipping nulls. Matching effects stay in the array
     * with time and linger zeroed.
     */
    private static void clearEffectsFor(EffectData unit, int kind) {
        for (int i = maxEffects - 1; i >= 0; i--) {
            if (effects[i] != null && unit == effects[i].owner && effects[i].anim.actionSet == kind) {
                effects[i].time = 0;
                effects[i].linger = 0;
            }
        }
    }

    /**
     * Index 0 or any index at or past areaCount empties the whole list instead of removing
     * one entry.
     */
    private static void removePlatform(int index) {
        if (index > 0 && index < areaCount) {
            for (int i = index; i <= areaCount; i++) {
                areaLeft[i] = areaLeft[i + 1];
                areaTop[i] = areaTop[i + 1];
                areaRight[i] = areaRight[i + 1];
                areaBottom[i] = areaBottom[i + 1];
            }

            areaCount--;
        } else {
            areaCount = 0;
        }
    }

    /**
     * Matches by reference; only the first match is removed.
     */
    private void removeUnit(EffectData unit) {
        for (int i = 0; i < unitCount; i++) {
            if (unit == units[i]) {
                removeUnitAt(i);
                return;
            }
        }
    }

    /**
     * Entries after index shift down one place and the count drops by one; a negative index does
     * nothing.
     */
    private void removeUnitAt(int index) {
        if (index < 0) {
            return;
        }

        for (int i = index; i < unitCount; i++) {
            units[i] = units[i + 1];
        }

        unitCount--;
        clearUnitData(units[unitCount]);
    }

    /**
     * Only the first dialogue with this talkIndex is handled. Bit 1 << 28 is masked off both it and
     * the leader before the view is restored and the slot is nulled.
     */
    private void endTalk(int talkIndex) {
        if (talkActors == null) {
            return;
        }

        int i;
        for (i = 0; i < talkActors.length; i++) {
            if (talkActors[i] != null && talkActors[i].talkId == talkIndex) {
                break;
            }
        }

        if (i >= talkActors.length) {
            return;
        }

        talkActors[i].scriptPos = 0;
        talkActors[i].flags &= sony20.MainCanvas.invertBits(268435456);
        gameState.leader.flags &= sony20.MainCanvas.invertBits(268435456);
        scrollToActor(gameState.leader, 1);
        slideHud(1);
        map.restoreBounds();
        talkActors[i] = null;
    }

    /**
     * The config byte is written before the chart is saved. Setting finished first lets the
     * loop stop.
     */
    public final void saveConfig() {
        finished = true;
        sony20.MainCanvas.openRecord("cfg", configBuffer, configBuffer.length);

        if (musicOn) {
            configBuffer[0] = 1;
        } else {
            configBuffer[0] = 0;
        }

        sony20.MainCanvas.writeRecord(configBuffer, configBuffer.length);
        sony20.MainCanvas.closeRecord();
        saveChart();
        soundPlayer.stop();
        threadStarted = false;
        paused = false;
    }

    public final void pause() {
        soundPlayer.stop();
        paused = true;
    }

    /**
     * When the loop is not running it is restarted. Otherwise music resumes by state: track 0 in
     * state 10, track 1 from 20 up.
     */
    public final void resume() {
        paused = false;
        input.clearKeys();

        if (!threadStarted) {
            threadStarted = true;
            startThread();
            repaint();
            return;
        }

        if (screenState == 10) {
            soundPlayer.play(0, 0);
            return;
        }

        if (screenState >= 20) {
            soundPlayer.play(1, 0);
        }
    }

    /**
     * Text scrolls up 2 pixels per tick from near the bottom. Once endingTextY reaches 0, a line
     * is added every `endingLineTicks` ticks and endingTextY is pushed back a line. After the last
     * line plus a quarter screen, a 5000 ms wait follows.
     */
    private boolean updateEnding() {
        switch (endingState) {
            case 0:
                endingText = textBox.loadMessage(2);
                endingLineCount = drawer.countLines(endingText, sony20.Character.screenHeight);
                endingVisibleLines = sony20.Character.screenHeight / drawer.fontHeight + 1;
                endingLineTicks = drawer.fontHeight / 2 + 1;
                endingLineTimer = endingLineTicks;
                endingFirstLine = 0;
                endingTextY = sony20.Character.screenHeight - 16;
                soundPlayer.play(3, 1);
                endingState = 20;
                break;

            case 20:
                endingTextY -= 2;

                // scroll the text up by one line
                if (endingTextY <= 0) {
                    endingLineTimer--;

                    if (endingLineTimer <= 0) {
                        endingTextY += drawer.fontHeight;
                        endingLineTimer = endingLineTicks;
                        endingFirstLine++;
                    }
                }

                if (endingFirstLine >= endingLineCount + endingVisibleLines / 4) {
                    sony20.SpriteRenderer.startTimer(5000);
                    endingState = 80;
                }
                break;

            case 80:
                if (!sony20.SpriteRenderer.isTimerRunning()) {
                    endingState = 100;
                }
                break;

            case 100:
                if (true) {
                    endingText = null;
                    map.reset();
                    imageLoader.releaseChunks();
                    ImageCache.clearImages();
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Text is drawn first so the tile strips and the 16-pixel black bands cover its overflow at
     * top and bottom.
     */
    private void drawEnding() {
        drawer.fillRect(0, 0, sony20.Character.screenWidth, sony20.Character.screenHeight, 0);

        if (endingState <= 20) {
            if (endingText != null) {
                int textY = 0 + 16 + endingTextY;

                sony20.Character.setTextStyle(6, 16777215);
                drawer.drawTextPage(endingText, drawer.fontHeight + 2, sony20.Character.screenWidth - 32,
                        endingFirstLine, endingVisibleLines, 16, textY, 0);
                sony20.Character.setTextStyle(1, 0);
            }

            Image img = imageLoader.getImage(123);
            int imgW = 32;
            int imgH = 33;
            int x = 0;

            for (int i = 0; i < 6; i++) {
                drawer.drawRegion(img, 0, 0, imgW, imgH, x + i * imgW, 16);
            }

            int bottomY = sony20.Character.screenHeight - imgH - 16;

            for (int i = 0; i < 6; i++) {
                drawer.drawRegion(img, 0, imgH, imgW, imgH, x + i * imgW, bottomY);
            }

            drawer.fillRect(0, 0, sony20.Character.screenWidth, 16, 0);
            drawer.fillRect(0, sony20.Character.screenHeight - 16, sony20.Character.screenWidth, 16, 0);
            return;
        }

        if (endingState >= 80) {
            Image img;
            if ((img = imageLoader.getImage(8)) != null) {
                drawer.drawImage(img, sony20.Character.screenWidth - img.getWidth() >> 1, sony20.Character.screenHeight - img.getHeight()
                        >> 1);
            }
        }
    }

    /**
     * Byte bitIndex >> 3, bit bitIndex & 7; bitIndex 13 uses flagBits[1] with bitMasks[5].
     * Subtracting from 255 keeps every other bit only while the mask is one bit within a byte.
     */
    private static void clearBit(int bitIndex) {
        flagBits[bitIndex >> 3] &= 255 - bitMasks[bitIndex & 7];
    }

    private static void setBit(int bitIndex) {
        flagBits[bitIndex >> 3] |= bitMasks[bitIndex & 7];
    }

    private static void clearUnitData(EffectData unit) {
        if (unit == null) {
            return;
        }

        for (int i = 0; i < unit.attackSlots.length; i++) {
            unit.attackSlots[i] = null;
        }

        unit.sprite = null;
    }

    /**
     * The argument is an index into levels; the real level is column 0 of that row. Column 10
     * above 0 sets hudVisible.
     */
    private void loadLevel(int levelIndex) {
        if (levelIndex < 0) {
            return;
        }

        byte level, hudFlag;
        hudFlag = DataLoader.levels[level = DataLoader.levels[levelIndex][0]][10];
        attackCooldown = 0;
        ImageCache.clearImages();
        imageLoader.releaseChunks();

        // Images are freed and collection is requested before the new stage data allocates.
        // Interruption is ignored.
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception ex) {
        }

        paused = false;
        shaking = false;
        hudVisible = false;
        currentLevel = level;

        if (hudFlag > 0) {
            hudVisible = true;
        }

        initGameState(level);
        enterLevel(level);
        loadExits(level);
        clearEffects();
        clearDrawQueue();
        endAllTalks();
    }

    /**
     * Step 80 skips the 5000 ms wait. Step 100 frees image 6 and resets, so the next call starts
     * over.
     */
    private boolean updateGameOver() {
        switch (gameOverState) {
            case 0:
                sony20.SpriteRenderer.startTimer(5000);
                gameOverState = 20;
                break;

            case 20:
                if (!sony20.SpriteRenderer.isTimerRunning()) {
                    gameOverState = 100;
                }
                break;

            case 80:
                gameOverState = 100;
                break;

            case 100:
                gameOverState = 0;
                ImageCache.clearImage(6);
                return true;
        }

        return false;
    }

    private void drawGameOver() {
        if (gameOverState < 80) {
            Image img;
            if ((img = imageLoader.getImage(6)) != null) {
                drawer.drawImage(img, sony20.Character.screenWidth - img.getWidth() >> 1, sony20.Character.screenHeight - img.getHeight() >> 1);
            }
        }
    }

    /**
     * Units with any bit of 0x40808018 or 0x40 in flags never hit. Effects are tested newest
     * first, and the index of the first hit is returned.
     */
    private int findEffectIndex(EffectData unit) {
        if (unit == null) {
            return -1;
        }

        if ((unit.flags & 0x40808018) != 0) {
            return -1;
        }

        if ((unit.flags & 0x40) != 0) {
            return -1;
        }

        int mask = 6;

        if ((unit.flags & 1) != 0) {
            mask = 1;
        }

        for (int i = effectCount - 1; i >= 0; i--) {
            SpriteData effect;
            // Flag bit 2 marks an effect that can hit. An effect with an owner hits only units
            // whose flags share no bit with the owner's under the mask. An ownerless effect
            // hits only units with flags bit 1.
            if (((effect = effects[i]).flags & 2) != 0
                    && (effect.owner != null ? (effect.owner.flags & mask) == 0 :
                    (unit.flags & 1) != 0)
                    && overlapsRect(effect.posX + effect.hitLeft, effect.posY + effect.hitTop,
                    effect.posX + effect.hitRight, effect.posY + effect.hitBottom, unit)) {
                // Flag bit 4 makes the effect single-use: it is stopped, and particles spawn at
                // its position.
                if ((effect.flags & 4) != 0) {
                    effect.flags &= sony20.MainCanvas.invertBits(6);
                    effect.time = 0;
                    effect.linger = 0;

                    if ((unit.flags & 256) == 0) {
                        unit.knockback = 10;
                    }

                    spawnSparks(effect.owner, effect.posX, effect.posY, 4, 3, effect.damage);
                }

                if ((effect.flags & 32) != 0 && (unit.flags & 256) == 0) {
                    unit.knockback = 10;
                }

                return i;
            }
        }

        return -1;
    }

    private static boolean isBitSet(int bitIndex) {
        return (flagBits[bitIndex >> 3] & bitMasks[bitIndex & 7]) != 0;
    }

    private int findCarryable(EffectData unit) {
        for (int i = unitCount - 1; i >= 0; i--) {
            EffectData other;
            if (((other = units[i]).flags & 0x40) != 0 && overlaps(unit, other)) {
                return i;
            }
        }

        return -1;
    }

    private int findItem(EffectData unit) {
        for (int i = unitCount - 1; i >= 0; i--) {
            EffectData other;
            if (((other = units[i]).flags & 8) != 0 && overlaps(unit, other)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Bounds are inclusive, and later table entries win where regions overlap. Returns the entry's
     * fifth value, or -1.
     */
    private static int findRegion(int x, int y) {
        for (int i = regionCount - 1; i >= 0; i--) {
            int[] r;
            if (x >= (r = regions[i])[0] && x <= r[2] && y >= r[1] && y <= r[3]) {
                return r[4];
            }
        }

        return -1;
    }

    /**
     * Searches from the end, so the last actor with this id wins. Slots below unitCount must be
     * non-null.
     */
    private static EffectData actorAt(int id) {
        for (int i = unitCount - 1; i >= 0; i--) {
            if (units[i].id == id) {
                return units[i];
            }
        }

        return null;
    }

    /**
     * When loadCount is 1, the first hide is swallowed by moving it to 2. Every later hide
     * pauses.
     */
    public final void hideNotify() {
        if (loadCount == 1) {
            loadCount++;
            return;
        }

        pause();
    }

    /**
     * Slots below effectCount must be non-null; effects without an anim are skipped.
     */
    private static boolean isFree(int kind, int action) {
        for (int i = effectCount - 1; i >= 0; i--) {
            SpriteData effect;
            if ((effect = effects[i]).anim != null && effect.anim.actionSet == kind
                    && effect.anim.action == action) {
                return false;
            }
        }

        return true;
    }

    private static boolean isFreeFor(EffectData unit, int kind) {
        for (int i = effectCount - 1; i >= 0; i--) {
            SpriteData effect;
            if ((effect = effects[i]).owner == unit && effect.anim != null
                    && effect.anim.actionSet == kind) {
                return false;
            }
        }

        return true;
    }

    /**
     * With a focus actor or panStepsLeft of -1, this reports movement only when the current point
     * differs from the target. Otherwise any positive panStepsLeft counts as moved.
     */
    private boolean isPanning() {
        if (panActor != null || panStepsLeft == -1) {
            if (viewCenterX == panTargetX && viewCenterY == panTargetY) {
                return false;
            }
        } else if (panStepsLeft <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Only the first five scores count, and a tie does not qualify.
     */
    private static boolean hasHighScore() {
        for (int i = 0; i < 5; i++) {
            if (gameState.totalScore > highScores[i]) {
                return true;
            }
        }

        return false;
    }

    private static boolean isIntroDone() {
        return introDone;
    }

    /**
     * Strict comparisons, so a shared edge is not a hit.
     */
    private static boolean overlapsRect(int left, int top, int right, int bottom, EffectData unit) {
        int unitLeft = unit.x + unit.boxLeft;
        int unitTop = unit.y + unit.boxTop;
        int unitRight = unit.x + unit.boxRight;
        int unitBottom = unit.y + unit.boxBottom;
        return unitRight > left && unitBottom > top && unitLeft < right && unitTop < bottom;
    }

    /**
     * A unit never overlaps itself. The comparisons are strict, so boxes that only touch edges do
     * not overlap.
     */
    private static boolean overlaps(EffectData a, EffectData b) {
        if (a == b) {
            return false;
        }

        int aLeft = a.x + a.boxLeft;
        int aTop = a.y + a.boxTop;
        int aRight = a.x + a.boxRight;
        int aBottom = a.y + a.boxBottom;
        int bLeft = b.x + b.boxLeft;
        int bTop = b.y + b.boxTop;
        int bRight = b.x + b.boxRight;
        int bBottom = b.y + b.boxBottom;
        return bRight > aLeft && bBottom > aTop && bLeft < aRight && bTop < aBottom;
    }

    /**
     * Units with airFlags bit 1 test the row held in groundY instead of y + py. Any nonzero
     * cell bits block.
     */
    private static int isPassable(EffectData unit, int px, int py) {
        if ((unit.airFlags & 1) != 0) {
            if (map.getCellBits(unit.x + px, unit.groundY) > 0) {
                return 0;
            }
        } else if (map.getCellBits(unit.x + px, unit.y + py) > 0) {
            return 0;
        }

        return 1;
    }

    /**
     * Positive codes and -6/-7 are stored as they are; other negative codes are stored as their
     * game action. State byte 1 means pressed and 2 means released.
     */
    public final void keyPressed(int keyCode) {
        if (intro != null) {
            Intro.lastKey = keyCode;
        }

        if (keyCode > 0 || keyCode == -6 || keyCode == -7) {
            input.setKeyState(keyCode, (byte) 1);
            return;
        }

        lastGameAction = getGameAction(keyCode);
        input.setKeyState(lastGameAction, (byte) 1);
    }

    public final void keyReleased(int keyCode) {
        if (keyCode > 0 || keyCode == -6 || keyCode == -7) {
            input.setKeyState(keyCode, (byte) 2);
            return;
        }

        lastGameAction = getGameAction(keyCode);
        input.setKeyState(lastGameAction, (byte) 2);
    }

    private static void loadHighScores() {
        byte[] buf = new byte[256];

        if (!sony20.MainCanvas.openRecord("chart", buf, buf.length)) {
            sony20.MainCanvas.closeRecord();
            return;
        }

        sony20.MainCanvas.readRecord(buf, buf.length);
        sony20.MainCanvas.closeRecord();

        // A missing record or a first value of 0 or less keeps the current scores. The first value
        // is also the first score read below.
        if (sony20.MainCanvas.readInt(buf, 0) <= 0) {
            return;
        }

        int offset = 0;

        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = sony20.MainCanvas.readInt(buf, offset);
            offset += 4;
        }
    }

    /**
     * Returns the version stored in the record, or 0 when the slot is out of range, the record
     * cannot be opened or reading throws. The slot object is created on first use and overwritten
     * in place.
     */
    private int loadSaveSlot(int slot) {
        if (slot >= savedGames.length) {
            return 0;
        }

        try {
            ActorData saved;

            if (savedGames[slot] == null) {
                savedGames[slot] = new ActorData();
            }

            saved = savedGames[slot];
            byte[] buf = new byte[256];

            if (!sony20.MainCanvas.openRecord(new StringBuffer().append("save_32-").append(slot).toString(),
                    buf, buf.length)) {
                sony20.MainCanvas.closeRecord();
                return 0;
            }

            sony20.MainCanvas.readRecord(buf, buf.length);
            sony20.MainCanvas.closeRecord();
            int pos = 0;
            // Layout: version 0, levelIndex 4, four bytes 8-11, experience 12, experienceNeeded 16,
            // totalScore 20, speedTimer 24, speedBonus 26, strengthTimer 27, strengthBonus 29,
            // invincibleTimer 30, savedHp 32, savedMaxHp 34, savedStrength 36, savedSpeed 38,
            // savedStatus 39, savedPower 43, savedMaxPower 45, savedComboLevel 47,
            // savedCarryLife 48, flag bytes from 49. Any change to a field's width shifts
            // everything after it.
            int version = sony20.MainCanvas.readInt(buf, 0);
            pos += 4;
            saved.levelIndex = sony20.MainCanvas.readInt(buf, pos);
            pos += 4;
            saved.playerLevel = buf[pos++];
            saved.lives = buf[pos++];
            saved.flagCount = buf[pos++];
            saved.extraLives = buf[pos++];
            saved.experience = sony20.MainCanvas.readInt(buf, pos);
            pos += 4;
            saved.experienceNeeded = sony20.MainCanvas.readInt(buf, pos);
            pos += 4;
            saved.totalScore = sony20.MainCanvas.readInt(buf, pos);
            // pendingScore is not stored, so a loaded slot always starts with nothing left to transfer.
            saved.pendingScore = 0;
            pos += 4;
            saved.speedTimer = sony20.MainCanvas.readShort(buf, pos);
            pos += 2;
            saved.speedBonus = buf[pos++];
            saved.strengthTimer = sony20.MainCanvas.readShort(buf, pos);
            pos += 2;
            saved.strengthBonus = buf[pos++];
            saved.invincibleTimer = sony20.MainCanvas.readShort(buf, pos);
            pos += 2;
            saved.savedHp = sony20.MainCanvas.readShort(buf, pos);
            pos += 2;
            saved.savedMaxHp = sony20.MainCanvas.readShort(buf, pos);
            pos += 2;
            saved.savedStrength = sony20.MainCanvas.readShort(buf, pos);
            pos += 2;
            saved.savedSpeed = buf[pos++];
            saved.savedStatus = sony20.MainCanvas.readInt(buf, pos);
            pos += 4;
            saved.savedPower = sony20.MainCanvas.readShort(buf, pos);
            pos += 2;
            saved.savedMaxPower = sony20.MainCanvas.readShort(buf, pos);
            pos += 2;
            saved.savedComboLevel = buf[pos++];
            saved.savedCarryLife = buf[pos++];

            // the remaining bytes hold the flag bits
            for (int i = 0; i < flagBits.length && pos < buf.length; i++) {
                flagBits[i] = buf[pos++];
            }

            return version;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Runs its teardown once, only when introStep is 2; introDone blocks every later call.
     */
    private void checkStart() {
        if (introDone) {
            return;
        }

        if (introStep == 2) {
            endAllTalks();
            map.reset();
            ImageCache.clearImages();
            imageLoader.releaseChunks();
            initAi();
            loadMapData();
            loadHighScores();
            intro = null;
            introDone = true;
        }
    }

    /**
     * Records for 0 are applied before the level's, so the level's values land last; group 0
     * or below does nothing.
     */
    private void loadUnits(int group) {
        if (group <= 0) {
            return;
        }

        clearEntities();
        applyRecords(0, true);
        applyRecords(group, true);
    }
}

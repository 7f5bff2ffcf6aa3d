package obvavik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    int tick;
    int subState;
    static int gameState2;
    int waitTimer;
    static final byte[] BLOCKED_TILE_IDS;
    static byte[] blockBuffer;
    int menuState;
    static int keyRepeat;
    String message;
    int messageX;
    int messageY;
    int messageTimer;
    static int drawAreaX;
    static int drawAreaY;
    static int drawAreaWidth;
    static int drawAreaHeight;
    public static final int COLOR_PRIMARY;
    public static final int COLOR_SECONDARY;
    int[] posXs;
    int[] posYs;
    int bannerFrame;
    static Sprite spriteRenderer;
    static TransitionEffect soundPlayer;
    static ImageCache imageCache;
    static TileMap camera;
    static TileMap background;
    static int currentLevel;
    static final short[] ACTION_TABLE;
    static sony20.Renderer drawer;
    static sony20.Music soundPlayer2;
    static sony20.Device audioEngine;
    static sony20.Keys input;
    static EffectSprite[] effectSprites;
    static int effectSpriteCount;
    int scrollStep;
    int targetX;
    int targetY;
    int stepX;
    int stepY;
    int scrollMode;
    int scrollSpeed;
    EffectData focusActor; // 聚焦的單位 // Focused unit
    int prevX;
    int prevY;
    int anchorX;
    int anchorY;
    static int activeEntities; // 正在使用的數量 // Number in use
    static int[] blockLeft;
    static int[] blockRight;
    static int[] blockTop;
    static int[] blockBottom;
    static ActorData gameState;
    DrawItem[] drawQueue;
    int drawQueueSize;
    public boolean paused;
    boolean isSaving; // 是否在存檔狀態 // Whether saving (else loading)
    boolean dirty;
    boolean soundEnabled;
    int bossPhase;
    int bossTimer;        // 槽選擇的索引值 // Selected slot index
    ActorData[] bullets;  // 存檔槽資料 // Save slot data
    int bulletCount;
    int[] rowOffsets;     // 各槽是否有存檔 // Whether each slot holds a save
    int bonusCount;
    int[] bonusA;
    int[] bonusB;
    int selectedIndex;    // 0:是 1:否 // 0: yes, 1: no
    int charState;
    int charSelection;
    int charTransition;

    /**
     * Advances the save/load screen one tick per call and returns true only on the tick it
     * finishes (phase 100). Saving asks yes/no (20–22) before showing the slot list (30). Loading
     * shows the slot list first and asks afterwards. The slot index is bossTimer, kept in 0–2.
     */
    private boolean updateSave() {
        if (gameState == null) {
            return false;
        }

        switch (bossPhase) {
            case 0:
                // Every entry is renewed, not just the three slots shown. updateCharSelect reads
                // bullets[9], so the array must hold at least ten entries.
                for (int i = 0; i < bullets.length; i++) {
                    bullets[i] = null;
                    bullets[i] = new ActorData();
                }
                bonusCount = 0;
                bossTimer = 0;
                selectedIndex = 0;
                bossPhase = 10;
                break;
            case 10:
                bossPhase = 11;
                break;
            case 11:
                for (int i = 0; i < 3; i++) {
                    // A zero result marks an empty slot; both phase 50 and the slot list test for
                    // it.
                    rowOffsets[i] = loadSaveSlot(i);
                }

                if (isSaving) {
                    // The question window opens from zero width. renderSave draws 12 - bonusCount
                    // cells and 2 is taken off per tick, so it is fully open after 6 ticks.
                    bonusCount = 12;
                    bossPhase = 20;
                } else {
                    // Slots start past the left edge, staggered so that later slots arrive later.
                    // At +32 per tick with width 176, slot 0 arrives after 6 ticks and slot 2 (at
                    // -272) after 9.
                    bonusA[0] = -sony20.Renderer.width;
                    bonusA[1] = -sony20.Renderer.width - 64;
                    bonusA[2] = -sony20.Renderer.width - 96;
                    bonusB[0] = bonusB[1] = bonusB[2] = 0;
                    bossPhase = 30;
                }
                break;
            case 20:
                bonusCount -= 2;
                if (bonusCount <= 0) {
                    bonusCount = 0;
                    bossPhase = 21;
                }
                break;
            case 21:
                bossPhase = 22;
                break;
            case 22:
                // 'q' also counts as confirm below, so it selects "yes" and confirms in the same
                // tick.
                if (input.repeated('B', 1) || input.repeated('t', 1)
                        || input.pressed('q')) {
                    // 選擇「是」
                    // select "yes"
                    selectedIndex = 0;
                }

                if (input.repeated('E', 1) || input.repeated('v', 1)) {
                    // 選擇「否」
                    // Choice "No"
                    selectedIndex = 1;
                }

                // 左軟選鍵按下事件動作
                // Left soft key press event action
                if (input.pressed('9') || input.pressed('s')) {
                    // The soft key cancels: the answer is forced to "no", dirty is set, and the
                    // screen goes straight to the exit phases.
                    selectedIndex = 1;
                    dirty = true;
                    bossPhase = 80;
                    break;
                }

                // Stays in this phase until a confirm key arrives.
                if (!(input.pressed(':') || input.pressed('H')
                        || input.pressed('q') || input.pressed('u'))) {
                    break;
                }
                // 到正式要讀取或存檔的地方了
                // has been to the formal place where you will read or save files
                if (selectedIndex == 0) {
                    // Slide positions are reset here because saving goes on to the slot list in
                    // phase 30.
                    bonusA[0] = -sony20.Renderer.width;
                    bonusA[1] = -sony20.Renderer.width - 64;
                    bonusA[2] = -sony20.Renderer.width - 96;
                    bonusB[0] = bonusB[1] = bonusB[2] = 0;

                    if (isSaving) {
                        bossPhase = 30;
                    } else {
                        bossPhase = 50;
                    }
                } else {
                    bossPhase = 80;
                }
                break;
            case 30:
                // 槽移動的速度控制
                // Slot movement speed control
                bonusA[0] += 32;
                if (bonusA[0] >= 0) {
                    bonusA[0] = 0;
                }
                bonusA[1] += 32;
                if (bonusA[1] >= 0) {
                    bonusA[1] = 0;
                }
                bonusA[2] += 32;
                if (bonusA[2] >= 0) {
                    bonusA[2] = 0;
                }

                // 等完全顯示完之後才能進行下一步
                // after waiting for full display before moving on to the next step
                if (bonusA[0] != 0 || bonusA[1] != 0 || bonusA[2] != 0) {
                    break;
                }

                if (input.repeated('A', 2) || input.repeated('r', 2)) {
                    bossTimer--;
                    // Adding 3 before % keeps the index in 0–2. Plain % would give -1 for 0 - 1;
                    // this wraps it to 2.
                    bossTimer = (bossTimer + 3) % 3;
                }

                if (input.repeated('F', 2) || input.repeated('x', 2)) {
                    bossTimer++;
                    bossTimer = bossTimer % 3;
                }

                // Confirming "yes" from the list saves at once when saving; when loading, it first
                // asks through the question window.
                if (input.pressed(':') || input.pressed('H')
                        || input.pressed('q') || input.pressed('u')) {
                    if (selectedIndex == 0) {
                        // 到正式要讀取或存檔的地方了
                        // has been to the formal place where you will read or save files
                        if (isSaving) {
                            bossPhase = 50;
                        } else {
                            bonusCount = 12;
                            bossPhase = 20;
                        }
                    } else {
                        bossPhase = 80;
                    }
                }

                // 左軟選鍵按下事件動作
                // Left soft key press event action
                if (input.pressed('9') || input.pressed('s')) {
                    // This is checked after confirm, so a soft key pressed in the same tick wins
                    // and leaves through phase 80.
                    selectedIndex = 1;
                    dirty = true;
                    bossPhase = 80;
                }
                break;
            case 50:
                // 讀取空的存檔時顯示提示訊息
                // Reading an empty slot shows a notice
                if (rowOffsets[bossTimer] == 0 && !isSaving) {
                    // Loading an empty slot shows the notice until the 1500 timer runs out; phase
                    // 60 waits for it.
                    sony20.Device.startTimer(1500);
                    bossPhase = 60;
                } else if (isSaving) {
                    // Saving gets a phase of its own. Phase 51 is still in the 50–59 range that
                    // renderSave draws as the saving window. A non-empty load goes on to 80, and
                    // the restore happens at 100.
                    bossPhase = 51;
                } else {
                    bossPhase = 80;
                }
                break;
            case 51:
                saveSlot(bossTimer);
                bossPhase = 80;
                break;
            case 60:
                if (!sony20.Device.timerRunning()) {
                    bossPhase = 80;
                }
                break;
            case 80:
                // One tick at 80 lets renderSave draw the loading window (phases outside 20–79)
                // before phase 100.
                bossPhase = 100;
                break;
            case 100:
                // Saving always ends in state 30. Loading a filled slot after "yes" copies its
                // data into gameState and starts that level. Every other path sets gameState2 back
                // to bulletCount.
                if (isSaving) {
                    soundPlayer.start(13);
                    gameState2 = 30;
                } else {
                    if (selectedIndex == 0 && rowOffsets[bossTimer] != 0) {
                        ActorData entityData = bullets[bossTimer];

                        // move is cleared before the copy, and loadLevel runs with the restored
                        // unitId.
                        gameState.move = null;
                        gameState.unitId = entityData.unitId;
                        gameState.animFrame = entityData.animFrame;
                        gameState.comboCount = entityData.comboCount;
                        gameState.hitType = entityData.hitType;
                        gameState.kind = entityData.kind;
                        gameState.speed = entityData.speed;
                        gameState.spriteWidth = entityData.spriteWidth;
                        gameState.defense = entityData.defense;
                        gameState.slot = entityData.slot;
                        gameState.attack = entityData.attack;
                        gameState.dx = entityData.dx;
                        gameState.level = entityData.level;
                        gameState.element = entityData.element;
                        gameState.mp = entityData.mp;
                        gameState.targetY = entityData.targetY;
                        gameState.startFrame = entityData.startFrame;
                        gameState.total = entityData.total;
                        gameState.agility = entityData.agility;
                        gameState.group = entityData.group;
                        gameState.luck = entityData.luck;
                        gameState.mode = entityData.mode;
                        gameState.intellect = entityData.intellect;

                        loadLevel(entityData.unitId);
                        playFanfare();
                        gameState2 = 18;
                    } else {
                        // Only a return to state 10 also plays music 0 and starts a fade.
                        if (bulletCount == 10) {
                            soundPlayer2.play(0, 0);
                            startFade(1, true);
                            gameState2 = bulletCount;
                        } else {
                            soundPlayer2.play(1, 0);
                            gameState2 = bulletCount;
                        }
                    }
                }

                // rowOffsets is cleared using bullets.length as the bound, so it must be at least
                // as long as bullets.
                for (int i = 0; i < bullets.length; i++) {
                    bullets[i] = null;
                    rowOffsets[i] = 0;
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
        int i = sony20.Renderer.rgb(0xfd, 0xfa, 0x05); // 黃字 // Yellow text
        int j = sony20.Renderer.rgb(0xfd, 0x78, 0x01); // 橘色指標 // Orange highlight

        if (bossPhase >= 20 && bossPhase < 80) {
            if (bossPhase >= 50 && bossPhase < 60) {
                // 儲存中的視窗
                // Saving window
                String s = "資料儲存中...";

                // 144 × 36 px matches the 12 × 3 cell frame, so cells are 12 px.
                int x = (sony20.Renderer.width - 144) >> 1;
                int y = (sony20.Renderer.height - 36) >> 1;

                TextBox.drawFrame(x, y, 12, 3, 0);
                drawer.drawFramedString(s, (sony20.Renderer.width - drawer.stringWidth(s)) >> 1,
                        y + ((36 - drawer.fontHeight) >> 1), sony20.Renderer.rgb(0xff, 0x00, 0x00), 0);

            } else if (bossPhase == 60) {
                // 沒有存檔時的視窗
                // Window shown when there is no save data
                String s = "沒有存檔資料...";

                int x = (sony20.Renderer.width - 144) >> 1;
                int y = (sony20.Renderer.height - 36) >> 1;

                TextBox.drawFrame(x, y, 12, 3, 0);
                drawer.drawFramedString(s, (sony20.Renderer.width - drawer.stringWidth(s)) >> 1,
                        y + ((36 - drawer.fontHeight) >> 1), sony20.Renderer.rgb(0xff, 0x00, 0x00), 0);

            } else if (bossPhase >= 20 && bossPhase < 30) {
                // 問是否要儲存或讀取的訊息視窗
                // Message window asking whether to save or load
                String s = isSaving ? "是否儲存進度" : "是否讀取進度";

                // The width follows the opening animation: bonusCount 6 gives 6 cells, 72 px wide,
                // centred.
                int x = (sony20.Renderer.width - (144 - bonusCount * 12)) >> 1;
                int y = (sony20.Renderer.height - 72) >> 1;

                TextBox.drawFrame(x, y, 12 - bonusCount, 6, 0);

                // Text is drawn only once the frame is fully open.
                if (bonusCount > 0) {
                    return;
                }

                drawer.drawFramedString(s, (sony20.Renderer.width - drawer.stringWidth(s)) >> 1, y + 6, i, j);

                // 「是」  or  「否」
                s = "是   /   否";
                x = (sony20.Renderer.width - drawer.stringWidth(s)) >> 1;
                y += 30;
                drawer.drawString(s, x, y, 0);
                // The plain line is drawn first. The chosen word is then drawn again over it in
                // highlight colours; for "否" it is offset by the width of the text before it.
                if (selectedIndex == 0) {
                    drawer.drawString("是", x, y, i, j);
                } else {
                    drawer.drawString("否", x + drawer.stringWidth("是   /   "), y, i, j);
                }
            } else if (bossPhase == 30) {
                // The backdrop slides in with slot 0.
                drawer.fillRect(bonusA[0], bonusB[0], sony20.Renderer.width, sony20.Renderer.height, 0);

                // 顯示存檔槽
                // show save slots
                for (int slot = 0; slot < 3; slot++) {
                    ActorData entityData = bullets[slot];

                    // Slots sit in a 168 × 186 area, 62 px apart. The selected slot is nudged 4 px
                    // left.
                    int x = bonusA[slot] + ((sony20.Renderer.width - 168) >> 1) + 4;
                    int y = bonusB[slot] + ((sony20.Renderer.height - 186) >> 1) + slot * 62;

                    if (bossTimer == slot) {
                        x -= 4;
                    }

                    // 槽號
                    // slot number
                    TextBox.drawFrame(x, y, 14, 5, 0);
                    if (bossTimer == slot) {
                        drawCursor(x + 16, y - 3);
                    }
                    drawNumber(x, y, slot + 1, 1);

                    if (rowOffsets[slot] == 0) {
                        String s1 = "( 空 )";
                        drawer.drawString(s1, (sony20.Renderer.width - drawer.stringWidth(s1)) >> 1, y + 12,
                                0xff0000, 0);
                    } else {
                        x += 12;
                        y += 8;

                        Image image = imageCache.getImage(16);
                        drawer.drawImage(image, x + 100, y);
                        drawNumber(x + 100 + 26, y + 2, entityData.unitId + 1, 2);

                        y += 8;

                        // 角色頭像
                        // character portrait
                        Image image1 = imageCache.getImage(18);
                        drawer.drawFrame(image1, 0, 18, 22, x + 1, y + 1);
                        int barX = x + 18;
                        int barY = y + 10;

                        drawHpBar(entityData.attack, entityData.dx, 32, 50, barX, barY + 6);
                        drawProgressBar(entityData.speed, entityData.spriteWidth, 32, 50, barX, barY);

                        if (entityData.comboCount > 0) {
                            drawNumber(x + 18, y + 2, 0, 10);
                            drawNumber(x + 24, y + 2, entityData.comboCount, 2);
                        }

                        drawNumber(x + 38, y + 2, entityData.startFrame, 0);

                        drawNumber(x + 1, y + 24, 0, 11);
                        drawNumber(x + 8, y + 24, entityData.animFrame, 2);

                        Image image2 = imageCache.getImage(19);
                        drawer.drawImage(image2, x + 100, y + 16);
                        drawNumber(x + 100 + 26, y + 24, entityData.hitType, 0);
                    }
                }
            }
        } else {
            if (!isSaving) {
                // 讀取時的進度視窗
                // progress window when reading
                String s3 = "資料讀取中...";

                int x = (sony20.Renderer.width - 144) >> 1;
                int y = (sony20.Renderer.height - 36) >> 1;

                TextBox.drawFrame(x, y, 12, 3, 0);
                drawer.drawFramedString(s3, (sony20.Renderer.width - drawer.stringWidth(s3)) >> 1,
                        y + ((36 - drawer.fontHeight) >> 1), sony20.Renderer.rgb(0xff, 0x00, 0x00), 0);
            }
        }
    }

    /**
     * Phases are 0 start, 10 opening animation, 20 choice, 80/100 finish. Returns true only on the
     * tick the choice is acted on.
     */
    private boolean updateCharSelect() {
        switch (charState) {
            case 0:
                charSelection = 0;
                charTransition = 12;
                soundPlayer.start(12);
                charState = 10;
                break;
            case 10:
                charTransition -= 2;
                if (charTransition <= 0) {
                    charTransition = 0;
                }
                // Both the transition effect and the window animation must finish before input is
                // read.
                if (soundPlayer.isDone() && charTransition == 0) {
                    charState = 20;
                }
                break;
            case 20:
                // Left is checked first, so it wins when both directions are held. The selection
                // stays within 0–1.
                if (!input.repeated('A', keyRepeat) && !input.repeated('r', keyRepeat)) {
                    if (input.repeated('F', keyRepeat) || input.repeated('x', keyRepeat)) {
                        charSelection++;
                        if (charSelection >= 1) {
                            charSelection = 1;
                        }
                    }
                } else {
                    charSelection--;
                    if (charSelection <= 0) {
                        charSelection = 0;
                    }
                }
                // 左軟選鍵按下事件動作
                // Left soft key press event action
                if (!input.pressed('9') && !input.pressed('s')) {
                    if (!input.pressed(':') && !input.pressed('H')
                            && !input.pressed('q') && !input.pressed('u')) {
                        break;
                    }
                    soundPlayer.start(13);
                    charState = 80;
                    break;
                }
                // The soft key leaves to menuState 20, but charState stays 20 and false is
                // returned.
                dirty = true;
                if (soundEnabled) {
                    soundPlayer2.play(0, 0);
                }
                menuState = 20;
                break;
            case 80:
            case 100:
                if (soundPlayer.isDone()) {
                    if (charSelection >= 2) {
                        dirty = true;
                        if (soundEnabled) {
                            soundPlayer2.play(0, 0);
                        }
                        menuState = 20;
                        charState = 0;
                        return true;
                    }
                    // A result of 0 or less for slot 9 starts the chosen hero from scratch;
                    // otherwise slot 9's data is copied in.
                    if (loadSaveSlot(9) <= 0) {
                        if (charSelection == 0) {
                            gameState.hero = 1;
                            loadLevel(51);
                        } else if (charSelection == 1) {
                            gameState.hero = 2;
                            loadLevel(61);
                        }
                        // 依等級逐一套用成長值
                        // Apply growth values level by level
                        short[] growth;
                        // Applies growth rows for levels 1 to 10, stopping early at the first null
                        // row. Each row bumps animFrame, sets targetY, adds to the move's stats
                        // and refills hp to the new max. This dereferences gameState.move, so
                        // loadLevel must leave it set.
                        for (int level = 1; level <= 10 && (growth = GrowthTable.get(input, level)) != null; level++) {
                            gameState.animFrame++;
                            gameState.targetY = growth[0];
                            gameState.move.maxHp += growth[1];
                            gameState.move.hp = gameState.move.maxHp;
                            gameState.move.attack += growth[2];
                            gameState.move.defense += growth[3];
                            gameState.move.agility += growth[4];
                            gameState.move.flags &= sony20.Keys.invert(32);
                        }
                    } else {
                        ActorData entityData = bullets[9];

                        gameState.move = null;
                        gameState.unitId = entityData.unitId;
                        gameState.animFrame = entityData.animFrame;
                        gameState.comboCount = entityData.comboCount;
                        gameState.hitType = entityData.hitType;
                        gameState.kind = entityData.kind;
                        gameState.speed = entityData.speed;
                        gameState.spriteWidth = entityData.spriteWidth;
                        gameState.defense = entityData.defense;
                        gameState.slot = entityData.slot;
                        gameState.attack = entityData.attack;
                        gameState.dx = entityData.dx;
                        gameState.level = entityData.level;
                        gameState.element = entityData.element;
                        gameState.mp = entityData.mp;
                        gameState.targetY = entityData.targetY;
                        gameState.startFrame = entityData.startFrame;
                        gameState.total = entityData.total;
                        gameState.agility = entityData.agility;
                        gameState.group = entityData.group;
                        gameState.luck = entityData.luck;
                        gameState.mode = entityData.mode;
                        gameState.intellect = entityData.intellect;
                        if (charSelection == 0) {
                            gameState.hero = 1;
                            loadLevel(51);
                        } else if (charSelection == 1) {
                            gameState.hero = 2;
                            loadLevel(61);
                        }
                        playFanfare();
                        gameState2 = 18;
                    }
                    charState = 0;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void renderCharSelect() {
        if (charState >= 20) {
            drawer.fillRect(0, 0, sony20.Renderer.width, sony20.Renderer.height, 0);
        }
        // Shift binds looser than minus, so this is (width - frameWidth) >> 1. The frame is 12 -
        // charTransition cells of 12 px, so charTransition 6 gives a 72 px frame centred on
        // screen.
        int x = sony20.Renderer.width - (12 - charTransition) * 12 >> 1;
        int y = sony20.Renderer.height - 120 >> 1;
        TextBox.drawFrame(x, y, 12 - charTransition, 10, 0);
        if (charState >= 20) {
            String[] names = {"黃忠", "關羽"};
            int nameWidth = drawer.stringWidth(names[0]);
            int rowY = y + 16;
            String title = "-選擇角色-";
            // Same precedence: (144 - titleWidth) >> 1 centres the title inside the 144 px frame.
            int titleX = x + (144 - drawer.stringWidth(title) >> 1);
            drawer.drawFramedString(title, titleX, rowY, COLOR_PRIMARY, COLOR_SECONDARY);
            rowY += 30;
            Image image = imageCache.getImage(18);
            // Centres the 18 px portrait and the name as one block inside the frame.
            int rowX = x + (144 - nameWidth - 18 >> 1);
            int index = 0;
            while (index < 2) {
                String name = names[index];
                drawer.drawFrame(image, index, 18, 22, rowX, rowY);
                if (charSelection == index) {
                    drawer.stringWidth(name);
                    drawer.drawString(name, rowX + 18, rowY, COLOR_SECONDARY, COLOR_PRIMARY);
                } else {
                    drawer.drawString(name, rowX + 18, rowY, 0);
                }
                index++;
                rowY += 30;
            }
            // Rows start at y + 46 (16 + 30) and are 30 px apart, so the cursor lands on the
            // selected row.
            drawCursor(rowX, y + 46 + charSelection * 30);
        }
    }

    // mode 1: 負座標時沿用目前的錨點 // mode 1: negative coordinates keep the current anchor
    private void scrollTo(int targetX, int targetY, int speed, int mode) {
        // Clearing focusActor makes this a scroll to a fixed point.
        focusActor = null;
        this.scrollMode = mode;
        this.scrollSpeed = speed;
        scrollStep = -1;
        prevX = anchorX;
        prevY = anchorY;
        // In mode 1 the anchor is left as it is. Other modes move the anchor to the target.
        if (mode == 1) {
            if (targetX < 0) {
                this.targetX = prevX = anchorX;
            } else {
                this.targetX = targetX;
            }
            if (targetY < 0) {
                this.targetY = prevY = anchorY;
            } else {
                this.targetY = targetY;
            }
        } else {
            this.targetX = targetX;
            anchorX = targetX;
            this.targetY = targetY;
            anchorY = targetY;
        }
        // Equal X counts as a positive step, while equal Y gives a negative one, because the two
        // tests differ (<= 0 versus <).
        if (prevX - this.targetX <= 0) {
            stepX = speed;
        } else {
            stepX = -speed;
        }
        if (prevY < this.targetY) {
            stepY = speed;
            return;
        }
        stepY = -speed;
    }

    /**
     * Like scrollTo, but aimed at the actor's hitZ/counter. The step is a quarter cell rather than
     * the speed, so 24 px cells give 6 px steps.
     */
    private void scrollToActor(EffectData actor, int mode) {
        this.focusActor = actor;
        this.scrollMode = mode;
        scrollSpeed = actor.moveSpeed;
        scrollStep = -1;
        prevX = anchorX;
        prevY = anchorY;
        if (mode == 1) {
            targetX = actor.hitZ;
            targetY = actor.counter;
        } else {
            anchorX = targetX = actor.hitZ;
            anchorY = targetY = actor.counter;
        }
        if (prevX - targetX <= 0) {
            stepX = camera.cellWidth >> 2;
        } else {
            stepX = -(camera.cellWidth >> 2);
        }
        if (prevY < targetY) {
            stepY = camera.cellHeight >> 2;
            return;
        }
        stepY = -(camera.cellHeight >> 2);
    }

    /**
     * Indices at or above activeEntities are ignored silently.
     */
    private static void setSlotValues(int index, int x1, int y1, int x2, int y2) {
        if (index >= activeEntities) {
            return;
        }
        blockLeft[index] = x1;
        blockTop[index] = y1;
        blockRight[index] = x2;
        blockBottom[index] = y2;
    }

    /**
     * Sets the camera bounds, then clamps the hero's move, if there is one, into [min, max] on
     * both axes. A value equal to max passes through unchanged.
     */
    private static void updateCamera(int minX, int minY, int maxX, int maxY) {
        camera.setBounds(minX, minY, maxX, maxY);

        EffectData entity;
        if ((entity = gameState.move) == null) {
            return;
        }

        if (entity.hitZ < camera.minX) {
            entity.hitZ = camera.minX;
        }
        if (entity.hitZ >= camera.maxX) {
            entity.hitZ = camera.maxX;
        }
        if (entity.counter < camera.minY) {
            entity.counter = camera.minY;
        }
        if (entity.counter >= camera.maxY) {
            entity.counter = camera.maxY;
        }
    }

    private void clearDrawQueue() {
        // Assumes drawQueue has at least 64 entries.
        for (int i = 63; i >= 0; i--) {
            drawQueue[i] = null;
        }
        drawQueueSize = 0;
    }

    /**
     * On return, music restarts by state: 10 plays play(0, 0), 20 and above play(1, 0), and every
     * other state stays silent.
     */
    public final void showNotify() {
        paused = false;
        input.reset();
        if (gameState2 == 10) {
            soundPlayer2.play(0, 0);
            return;
        }
        if (gameState2 >= 20) {
            soundPlayer2.play(1, 0);
        }
    }

    // 先畫連結的影格，再畫自己 // Draws the linked frame first, then this one
    private void drawFramePart(AnimFrame frame, int x, int y) {
        if (frame == null) {
            return;
        }
        // Linked offsets add up along the chain. The linked frame is drawn first, so it ends up
        // beneath this one.
        if (frame.linked != null) {
            drawFramePart(frame.linked, x + frame.linked.linkX, y + frame.linked.linkY);
        }
        // imageId above 1000 draws a module of sheet imageId - 1000; 128 to 1000 draws a whole
        // image; below 128 draws a region.
        if (frame.imageId > 1000) {
            imageCache.drawModule(frame.imageId - 1000, frame.moduleId, x + frame.x, y + frame.y, frame.transform);
            return;
        }
        if (frame.imageId >= 128) {
            imageCache.drawImage(frame.imageId, x + frame.x, y + frame.y);
            return;
        }
        imageCache.drawRegion(frame.imageId, frame.srcX, frame.srcY, frame.width, frame.height,
                x + frame.x, y + frame.y, frame.transform);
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
    private static void drawHpBar(int value, int max, int length, int maxLength, int x, int y) {
        int barLength;
        // The bar grows 2 px per full 100 of max, so length 32 with max 450 gives 40. Once it
        // reaches the limit (max 900 with 32/50), it drops back to the base length.
        if ((barLength = length + (max / 100 << 1)) >= maxLength) {
            barLength = length;
        }
        Image image = imageCache.getImage(25);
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
        EffectSprite[] sprites = GameCanvas.effectSprites;
        int offsetX = originX - camera.originX;
        int offsetY = originY - camera.originY;
        // The start index is read once. Sprites added during this pass at or past the old count
        // are not drawn until the next call.
        for (int index = effectSpriteCount - 1; index >= 0; index--) {
            EffectSprite sprite;
            if ((sprite = sprites[index]) != null) {
                // 跟隨擁有者 // Follow the owner
                if ((sprite.flags & 1) != 0) {
                    sprite.x = sprite.owner.hitZ + sprite.offsetX;
                    sprite.y = sprite.owner.counter + sprite.offsetY;
                }
                int drawX = sprite.x + offsetX;
                int drawY = sprite.y + offsetY;
                // 螢幕座標，不隨畫面捲動 // Screen coordinates, not scrolled
                if ((sprite.flags & 0x1000) != 0) {
                    drawX = sprite.x;
                    drawY = sprite.y;
                }
                spriteRenderer.update(sprite.frame);
                // Sprites with a layer are queued as DrawItems instead of being drawn now. For
                // imageId below 1000 the image is resolved here and moduleId is set to -1.
                // Coordinates are cast to short.
                if (sprite.layer > 0) {
                    if (sprite.frame.linked != null) {
                        DrawItem item;
                        (item = new DrawItem()).layer = sprite.layer;
                        item.imageId = sprite.frame.imageId;
                        item.moduleId = sprite.frame.moduleId;
                        if (item.imageId < 1000) {
                            item.image = imageCache.getImage(sprite.frame.imageId);
                            item.moduleId = -1;
                        }
                        item.transform = sprite.frame.transform;
                        item.srcX = sprite.frame.srcX;
                        item.srcY = sprite.frame.srcY;
                        item.width = sprite.frame.width;
                        item.height = sprite.frame.height;
                        item.x = (short) (sprite.x + sprite.frame.x + originX);
                        item.y = (short) (sprite.y + sprite.frame.y + originY);
                        if ((sprite.flags & 0x1000) != 0) {
                            // Carries the screen-space flag 0x1000 onto the queued item.
                            item.flags = 4096;
                        }
                        addDrawItem(item);
                    }
                    DrawItem item;
                    (item = new DrawItem()).layer = sprite.layer;
                    item.imageId = sprite.frame.imageId;
                    item.moduleId = sprite.frame.moduleId;
                    if (item.imageId < 1000) {
                        item.image = imageCache.getImage(sprite.frame.imageId);
                        item.moduleId = -1;
                    }
                    item.transform = sprite.frame.transform;
                    item.srcX = sprite.frame.srcX;
                    item.srcY = sprite.frame.srcY;
                    item.width = sprite.frame.width;
                    item.height = sprite.frame.height;
                    item.x = (short) (sprite.x + sprite.frame.x + originX);
                    item.y = (short) (sprite.y + sprite.frame.y + originY);
                    if ((sprite.flags & 0x1000) != 0) {
                        item.flags = 4096;
                    }
                    addDrawItem(item);
                } else {
                    if ((sprite.flags & 8) != 0) {
                        // 重複畫出中段影格，最後畫結尾影格 // Repeat the middle frame, then draw the end frame
                        int savedFrame = sprite.frame.frame;
                        // (savedFrame & 1) + 2 picks frame 2 or 3, keeping the parity of the
                        // current frame.
                        sprite.frame.frame = (savedFrame & 1) + 2;
                        spriteRenderer.update(sprite.frame);
                        int count = 0;
                        // Draws end - start + 1 copies, each offsetX >> 3 further along. For
                        // example, start 0, end 3 and offsetX 64 give four copies 8 px apart and
                        // the end frame at +32. The frame is then restored so the animation
                        // carries on.
                        while (count <= sprite.end - sprite.start) {
                            drawFramePart(sprite.frame, drawX, drawY);
                            count++;
                            drawX += sprite.offsetX >> 3;
                        }
                        sprite.frame.frame = savedFrame;
                        spriteRenderer.update(sprite.frame);
                        drawFramePart(sprite.frame, drawX, drawY);
                        // Skips the marker, copy and number handling for this sprite.
                        continue;
                    }
                    if ((sprite.flags & 0x200) != 0) {
                        Image image = imageCache.getImage(87);
                        // The marker is centred on markX, with its bottom edge on markY.
                        drawer.drawImage(image, offsetX + sprite.markX - (image.getWidth() >> 1),
                                offsetY + sprite.markY - image.getHeight());
                    }
                    // Flag 0x100 spawns a copy instead of drawing this sprite. The copy clears
                    // that flag, so it does not spawn again, and it starts at this sprite's end.
                    if ((sprite.flags & 0x100) != 0) {
                        EffectSprite copy;
                        (copy = new EffectSprite()).owner = sprite.owner;
                        copy.frame = new AnimFrame();
                        copy.frame.animation = sprite.frame.animation;
                        copy.frame.frame = sprite.frame.frame;
                        copy.x = sprite.x;
                        copy.y = sprite.y;
                        copy.kind = sprite.kind;
                        copy.start = sprite.end;
                        copy.flags = sprite.flags;
                        copy.flags &= sony20.Keys.invert(256);
                        addEffect(copy);
                    } else {
                        drawFramePart(sprite.frame, drawX, drawY);
                    }
                    // Shows end / 6 + 1 once start reaches 0, so end 17 shows 3.
                    if ((sprite.flags & 4) != 0 && sprite.start <= 0) {
                        drawNumber(drawX, drawY - sprite.frame.height, sprite.end / 6 + 1, 0);
                    }
                }
            }
        }
    }

    private static void drawCursor(int x, int y) {
        Image image = imageCache.getImage(17);
        // (frameCount & 3) >> 1 gives 0, 0, 1, 1, so the cursor bobs by one pixel every two
        // frames.
        drawer.drawImage(image, x - 18, y + ((sony20.Device.frameCount & 3) >> 1));
    }

    private void drawBanner(int x, int y) {
        Image image = imageCache.getImage(124);
        // Rows are 10 px tall. bannerFrame 0–1 shows row 0 and 2–3 shows row 10; it then stops at
        // 4, so row 20 stays on screen.
        drawer.drawRegion(image, 0, (bannerFrame >> 1) * 10, 90, 10, x, y);
        bannerFrame++;
        if (bannerFrame >= 4) {
            bannerFrame = 4;
        }
    }
}

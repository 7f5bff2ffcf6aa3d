package obvavik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import sony20.Platform;
import sony20.Renderer;
import sony20.SoundPlayer;
import sony20.Timer;

public final class MainCanvas extends Canvas implements Runnable {
    int animFrame;
    int tickCounter;
    static int gameState2;
    int scrollOffset;
    static final byte[] DIR_DX;
    int loadStage;
    static byte[] blockBuffer;
    String message;
    int phase;
    int retryCount;
    static int bufferPos;
    static int minCol;
    static int fadeTimer;
    static int lastKey;
    static int fadeLevel2;
    static StringBuffer logBuffer;
    public static final int screenWidth;
    public static final int screenHeight;
    int initFlag;
    int[] flags;
    int[] posYs;
    int actionCount;
    static byte[] configBuffer;
    int dataPhase;
    int bonusDamage;
    int bonusTimer;
    int actionPoints;
    int commandMode;
    int lastTick;
    int introState;
    String introText;
    int facing;
    int textLines;
    int destY;
    int flagMask;
    int attackFlag;
    int prevY;
    static int[] cellCosts;
    static ActionRunner spriteRenderer;
    static ImageCache imageCache;
    static TileMap camera;
    static int currentLevel;
    static final byte[] fontData;
    static Renderer drawer;
    static SoundPlayer soundPlayer2;
    static Platform input;
    Intro hud;
    int battleCount;
    static byte[] aiScript;
    static SpriteData[] effects2;
    static int effectCount2;
    int hpTemp;
    int targetX;
    int targetY;
    EffectData focusActor;
    int bonus;
    int currentY;
    static byte[] extraData;
    static final int[] bitMasks;
    static int activeEntities;
    static int[] blockLeft;
    static int[] blockRight;
    static int[] blockTop;
    static int[] blockBottom;
    static int effectCapacity;
    TextBox battleScreen;
    static ActorData gameState;
    static EffectData[] entities;
    static int entityCount;
    static int[][] pathTable;
    static int pathCount;
    static int attackCooldown;
    int mapWidth;
    public boolean paused;
    public boolean finished;
    public boolean running;
    static boolean finished2;
    boolean attacking;
    boolean finished3;
    boolean musicOn;
    int bufferSize;
    ActorData[] bullets;
    EffectData[] dialogues;
    private static int debugEnabled;

    /**
     * dataPhase 11-79 shows the ranking panel, with only its frame up to 15. Any other value shows
     * the bottom bar; its text depends on whether dataPhase is 10 or less.
     */
    private void drawRankings() {
        int lineHeight = MainCanvas.drawer.fontHeight + 2;

        if (dataPhase > 10 && dataPhase < 80) {
            int width, height;
            int x = (Renderer.width - (width = 168)) >> 1;
            int y = (Renderer.height - (height = 180)) >> 1;
            TextBox.drawFrame(x, y, 14 - bonusTimer, 15, 0);

            if (dataPhase <= 15) {
                return;
            }

            Image img;
            if ((img = imageCache.getImage(10)) != null) {
                MainCanvas.drawer.drawImage(img, x + (width - img.getWidth()) >> 1, 0);
            }

            x += 14;
            y += 30;

            MainCanvas.drawer.drawTextOutlined("\u6392\u540d       \u5206\u6578", x, y, Renderer.rgb(255, 255, 0),
                    Renderer.rgb(253, 120, 1));

            y += lineHeight;

            MainCanvas.drawer.drawBox(x, y, x + Renderer.width - 28, y, Renderer.rgb(253, 120, 1));

            y += 4;

            // highlight the selected row
            if (bonusDamage >= 0) {
                MainCanvas.drawer.fillRect(x, y + bonusDamage * lineHeight, Renderer.width - 40, lineHeight, 16711680);
            }

            for (int i = 0; i < DataLoader.names.length; i++) {
                MainCanvas.drawer.drawText(DataLoader.names[i], x, y, 0);
                // delete caps its end at the buffer length, so this empties the shared buffer
                // before reuse. names must not be longer than cellCosts.
                String score = logBuffer.delete(0, 32).append(cellCosts[i]).toString();
                MainCanvas.drawer.drawText(score, x + MainCanvas.drawer.stringWidth("\u6392\u540d       "), y, 0);
                y += lineHeight;
            }
            return;
        }

        int dataY = Renderer.height - 20;
        int dataX = 0;

        MainCanvas.drawer.fillBox(dataX, dataY, dataX + Renderer.width - 1, dataY + 20, Renderer.rgb(255, 0, 0));
        MainCanvas.drawer.drawBox(dataX, dataY, dataX + Renderer.width - 1, dataY + 20 - 1, Renderer.rgb(255, 255,
                0));

        String data = dataPhase <= 10 ? "\u8cc7\u6599\u8b80\u53d6\u4e2d..." : "\u8cc7\u6599\u5132\u5b58\u4e2d...";

        MainCanvas.drawer.drawTextOutlined(data, dataX + ((Renderer.width - MainCanvas.drawer.stringWidth(data)) >> 1),
                dataY + 5, Renderer.rgb(255, 255, 0), Renderer.rgb(253, 120, 1));
    }

    /**
     * Example: base 50 with dataLen 2 gives 50 * (100 + 2 * 40) / 100 = 90, plus randomBelow(4).
     * Integer division truncates before the random part is added.
     */
    private int damageOf(EffectData unit) {
        int base = unit.range + unit.values[unit.flagC];
        int bonus = unit.dataLen;
        int damage = (base * (100 + bonus * (20 + bonus * 10))) / 100 + randomBelow(4);

        // The 140% boost applies only when soundId bit 0x10 is set and speedTime bit 0x80 is
        // clear, so 90 becomes 126.
        if ((unit.soundId & 0x10) != 0 && (unit.speedTime & 0x80) == 0) {
            damage = damage * 140 / 100;
        }

        return damage;
    }

    private void updateTitle2() {
        // Keys are read only in step 20, after the frame has opened. The first two checks pick
        // lastTick, and any of the last three confirms.
        switch (actionPoints) {
            case 20:
                if (input.isKeyHeld(66) || input.isKeyHeld(116)) {
                    lastTick = 0;
                }

                if (input.isKeyHeld(69) || input.isKeyHeld(118)) {
                    lastTick = 1;
                }

                if (!input.isKeyPressed(117) && !input.isKeyPressed(58) && !input.isKeyPressed(72)) {
                    break;
                }

                actionPoints = 80;
        }

    }

    /**
     * Step 10 lowers commandMode by 2 per tick, which drives the growing frame in
     * drawConfirmDialog. Returns true once the dialog leaves, in either direction.
     */
    private boolean updateState2() {
        switch (actionPoints) {
            case 0:
                actionPoints = 10;
                break;

            case 10:
                commandMode -= 2;

                if (commandMode <= 0) {
                    actionPoints = 15;
                }
                break;

            case 15:
                actionPoints = 20;
                break;

            case 80:
            case 100:
                actionPoints = 0;

                // lastTick 0 is the first choice: the level index is reloaded and the player's
                // stats are reset before state 18.
                if (lastTick == 0) {
                    loadLevel(currentLevel);
                    gameState.move.angle = gameState.speed = gameState.spriteWidth;
                    gameState.move.soundId = gameState.total = 0;
                    gameState.move.power = gameState.attack = 0;
                    gameState.posX = gameState.posY = gameState.maxHp = 0;
                    gameState.dy = gameState.targetX = gameState.startFrame = 0;
                    gameState.mp = gameState.hitType = 0;
                    gameState.comboCount = 2;
                    gameState.timer = gameState.element = gameState.kind = 0;
                    gameState.agility = gameState.group = 0;
                    gameState.luck = gameState.mode = gameState.intellect = gameState.sum = 0;
                    gameState2 = 18;
                    return true;
                }

                if (true) {
                    camera.reset();
                    ImageCache.clearImages();
                    imageCache.releaseChunks();
                    clearParticles();
                    clearRenderList();
                    removeAllEnemies();

                    // Any other choice tears the stage down and goes to state 3000 only when the
                    // score beats a ranking entry.
                    if (hasHighScore()) {
                        setCountdown(1);
                        gameState2 = 3000;
                    } else {
                        gameState2 = 0;
                    }

                    return true;
                }
                break;
        }

        return false;
    }

    private void drawConfirmDialog() {
        if (actionPoints < 20) {
            drawLoading();
        }

        int width = 120;
        int height = 72;
        // Width narrows by 12 per remaining commandMode step, so the frame widens as commandMode
        // falls to 0. The text is drawn only once it reaches 0.
        int x = (Renderer.width - (width - commandMode * 12)) >> 1;
        int y = (Renderer.height - height) >> 1;

        TextBox.drawFrame(x, y, 10 - commandMode, 6, 0);

        if (commandMode > 0) {
            return;
        }

        int yellowColor = Renderer.rgb(253, 250, 5);
        int brownColor = Renderer.rgb(253, 120, 1);
        String question = "\u662f\u5426\u63a5\u95dc ?";
        drawer.drawTextShadowed(question, x + ((width - drawer.stringWidth(question)) >> 1), y + 15,
                yellowColor, brownColor);

        String choices = "\u662f  /  \u5426";
        x += (width - drawer.stringWidth(choices)) >> 1;
        y += 40;
        drawer.drawText(choices, x, y, 0);

        if (lastTick == 0) {
            drawer.drawTextOutlined("\u662f", x, y, yellowColor, brownColor);
            return;
        }

        // The second choice is offset by the width of the first choice plus the separator in the
        // full string, so it lands on top of the plain text.
        drawer.drawTextOutlined("\u5426", x + drawer.stringWidth("\u662f  /  "), y, yellowColor, brownColor);
    }

    /**
     * Moves timer into startFrame a step per call: 100 while above 100, then 10, then the
     * remainder. Returns true while anything moved, so callers repeat until false. Example: 235
     * takes six calls (100, 100, 10, 10, 10, 5).
     */
    private static boolean transferGold() {
        if (gameState.timer > 0) {
            // Strictly greater, so a timer of exactly 100 is moved in ten steps of 10.
            if (gameState.timer > 100) {
                gameState.startFrame += 100;
                gameState.timer -= 100;
            } else if (gameState.timer >= 10) {
                gameState.startFrame += 10;
                gameState.timer -= 10;
            } else {
                gameState.startFrame += gameState.timer;

                if (gameState.startFrame < 0) {
                    gameState.startFrame = 0;
                }

                gameState.timer = 0;
            }

            return true;
        }

        return false;
    }

    private void removeAllEnemies() {
        for (int i = 0; i < dialogues.length; i++) {
            if (dialogues[i] != null) {
                removeEnemy(dialogues[i].mode);
            }
        }
    }

    /**
     * Scans every slot up to effectCapacity, skipping nulls. Matching effects stay in the array
     * with time and speed zeroed.
     */
    private static void clearEffectsFor(EffectData unit, int flag) {
        for (int i = effectCapacity - 1; i >= 0; i--) {
            if (effects2[i] != null && unit == effects2[i].owner && effects2[i].link.kind == flag) {
                effects2[i].time = 0;
                effects2[i].speed = 0;
            }
        }
    }

    /**
     * Index 0 or any index at or past activeEntities empties the whole list instead of removing
     * one entry.
     */
    private static void removePath(int index) {
        if (index > 0 && index < activeEntities) {
            for (int i = index; i <= activeEntities; i++) {
                blockLeft[i] = blockLeft[i + 1];
                blockTop[i] = blockTop[i + 1];
                blockRight[i] = blockRight[i + 1];
                blockBottom[i] = blockBottom[i + 1];
            }

            activeEntities--;
        } else {
            activeEntities = 0;
        }
    }

    /**
     * Matches by reference; only the first match is removed.
     */
    private void removeUnit(EffectData unit) {
        for (int i = 0; i < entityCount; i++) {
            if (unit == entities[i]) {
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

        for (int i = index; i < entityCount; i++) {
            entities[i] = entities[i + 1];
        }

        entityCount--;
        clearUnitData(entities[entityCount]);
    }

    /**
     * Only the first dialogue with this mode is handled. Bit 1 << 28 is masked off both it and the
     * player's move before the view is restored and the slot is nulled.
     */
    private void removeEnemy(int mode) {
        if (dialogues == null) {
            return;
        }

        int i;
        for (i = 0; i < dialogues.length; i++) {
            if (dialogues[i] != null && dialogues[i].mode == mode) {
                break;
            }
        }

        if (i >= dialogues.length) {
            return;
        }

        dialogues[i].luck = 0;
        dialogues[i].speedTime &= Platform.invertBits(268435456);
        gameState.move.speedTime &= Platform.invertBits(268435456);
        followTarget(gameState.move, 1);
        refreshHud(1);
        camera.restoreView();
        dialogues[i] = null;
    }

    /**
     * The config byte is written before the chart is saved. Clearing running afterwards lets the
     * loop stop.
     */
    public final void saveConfig() {
        finished = true;
        Platform.openRecord("cfg", configBuffer, configBuffer.length);

        if (musicOn) {
            configBuffer[0] = 1;
        } else {
            configBuffer[0] = 0;
        }

        Platform.writeRecord(configBuffer, configBuffer.length);
        Platform.closeRecord();
        saveChart();
        soundPlayer2.stop();
        running = false;
        paused = false;
    }

    public final void pause() {
        soundPlayer2.stop();
        paused = true;
    }

    /**
     * When the loop is not running it is restarted. Otherwise music resumes by state: track 0 in
     * state 10, track 1 from 20 up.
     */
    public final void resume() {
        paused = false;
        input.clearKeys();

        if (!running) {
            running = true;
            startThread2();
            repaint();
            return;
        }

        if (gameState2 == 10) {
            soundPlayer2.play(0, 0);
            return;
        }

        if (gameState2 >= 20) {
            soundPlayer2.play(1, 0);
        }
    }

    /**
     * Text scrolls up 2 pixels per tick from near the bottom. Once prevY reaches 0, a line is
     * added every `facing` ticks and prevY is pushed back a line. After the last line plus a
     * quarter screen, a 5000 ms wait follows.
     */
    private boolean updateCharSelect() {
        switch (introState) {
            case 0:
                introText = battleScreen.loadMessage(2);
                textLines = MainCanvas.drawer.countLines(introText, Renderer.height);
                flagMask = Renderer.height / MainCanvas.drawer.fontHeight + 1;
                facing = MainCanvas.drawer.fontHeight / 2 + 1;
                attackFlag = facing;
                destY = 0;
                prevY = Renderer.height - 16;
                soundPlayer2.play(3, 1);
                introState = 20;
                break;

            case 20:
                prevY -= 2;

                // scroll the text up by one line
                if (prevY <= 0) {
                    attackFlag--;

                    if (attackFlag <= 0) {
                        prevY += MainCanvas.drawer.fontHeight;
                        attackFlag = facing;
                        destY++;
                    }
                }

                if (destY >= textLines + flagMask / 4) {
                    Timer.start(5000);
                    introState = 80;
                }
                break;

            case 80:
                if (!Timer.isRunning()) {
                    introState = 100;
                }
                break;

            case 100:
                if (true) {
                    introText = null;
                    camera.reset();
                    imageCache.releaseChunks();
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
    private void drawIntro() {
        MainCanvas.drawer.fillRect(0, 0, Renderer.width, Renderer.height, 0);

        if (introState <= 20) {
            if (introText != null) {
                int textY = 0 + 16 + prevY;

                Renderer.setTextStyle(6, 16777215);
                MainCanvas.drawer.drawTextBlock(introText, MainCanvas.drawer.fontHeight + 2, Renderer.width - 32,
                        destY, flagMask, 16, textY, 0);
                Renderer.setTextStyle(1, 0);
            }

            Image img = imageCache.getImage(123);
            int imgW = 32;
            int imgH = 33;
            int x = 0;

            for (int i = 0; i < 6; i++) {
                MainCanvas.drawer.drawRegion(img, 0, 0, imgW, imgH, x + i * imgW, 16);
            }

            int bottomY = Renderer.height - imgH - 16;

            for (int i = 0; i < 6; i++) {
                MainCanvas.drawer.drawRegion(img, 0, imgH, imgW, imgH, x + i * imgW, bottomY);
            }

            MainCanvas.drawer.fillRect(0, 0, Renderer.width, 16, 0);
            MainCanvas.drawer.fillRect(0, Renderer.height - 16, Renderer.width, 16, 0);
            return;
        }

        if (introState >= 80) {
            Image img;
            if ((img = imageCache.getImage(8)) != null) {
                MainCanvas.drawer.drawImage(img, Renderer.width - img.getWidth() >> 1, Renderer.height - img.getHeight()
                        >> 1);
            }
        }
    }

    /**
     * Byte bitIndex >> 3, bit bitIndex & 7; bitIndex 13 uses extraData[1] with bitMasks[5].
     * Subtracting from 255 keeps every other bit only while the mask is one bit within a byte.
     */
    private static void clearBit(int bitIndex) {
        extraData[bitIndex >> 3] &= 255 - bitMasks[bitIndex & 7];
    }

    private static void setBit(int bitIndex) {
        extraData[bitIndex >> 3] |= bitMasks[bitIndex & 7];
    }

    private static void clearUnitData(EffectData unit) {
        if (unit == null) {
            return;
        }

        for (int i = 0; i < unit.layers.length; i++) {
            unit.layers[i] = null;
        }

        unit.target = null;
    }

    /**
     * The argument is an index into entries; the real level is column 0 of that row. Column 10
     * above 0 sets finished3.
     */
    private void loadLevel(int levelIndex) {
        if (levelIndex < 0) {
            return;
        }

        byte level, n;
        n = DataLoader.entries[level = DataLoader.entries[levelIndex][0]][10];
        attackCooldown = 0;
        ImageCache.clearImages();
        imageCache.releaseChunks();

        // Images are freed and collection is requested before the new stage data allocates.
        // Interruption is ignored.
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception ex) {
        }

        paused = false;
        attacking = false;
        finished3 = false;
        currentLevel = (int) level;

        if ((int) n > 0) {
            finished3 = true;
        }

        loadStageData((int) level);
        loadSkillData((int) level);
        loadSpriteRects((int) level);
        clearParticles();
        clearRenderList();
        removeAllEnemies();
    }

    /**
     * Step 80 skips the 5000 ms wait. Step 100 frees image 6 and resets, so the next call starts
     * over.
     */
    private boolean updateTransition() {
        switch (mapWidth) {
            case 0:
                Timer.start(5000);
                mapWidth = 20;
                break;

            case 20:
                if (!Timer.isRunning()) {
                    mapWidth = 100;
                }
                break;

            case 80:
                mapWidth = 100;
                break;

            case 100:
                mapWidth = 0;
                ImageCache.clearImage(6);
                return true;
        }

        return false;
    }

    private void drawTransition() {
        if (mapWidth < 80) {
            Image img;
            if ((img = imageCache.getImage(6)) != null) {
                MainCanvas.drawer.drawImage(img, Renderer.width - img.getWidth() >> 1, Renderer.height - img.getHeight() >> 1);
            }
        }
    }

    /**
     * Units with any bit of 0x40808018 or 0x40 in speedTime never hit. Effects are tested newest
     * first, and the index of the first hit is returned.
     */
    private int findEffectIndex(EffectData unit) {
        if (unit == null) {
            return -1;
        }

        if ((unit.speedTime & 0x40808018) != 0) {
            return -1;
        }

        if ((unit.speedTime & 0x40) != 0) {
            return -1;
        }

        int mask = 6;

        if ((unit.speedTime & 1) != 0) {
            mask = 1;
        }

        for (int i = effectCount2 - 1; i >= 0; i--) {
            SpriteData effect;
            // Frame bit 2 marks an effect that can hit. An effect with an owner hits only units
            // whose speedTime shares no bit with the owner's under the mask. An ownerless effect
            // hits only units with speedTime bit 1.
            if (((effect = effects2[i]).frame & 2) != 0
                    && (effect.owner != null ? (effect.owner.speedTime & mask) == 0 :
                    (unit.speedTime & 1) != 0)
                    && overlapsRect(effect.score + effect.direction, effect.count + effect.alpha,
                    effect.score + effect.mode, effect.count + effect.layer, unit)) {
                // Frame bit 4 makes the effect single-use: it is stopped, and particles spawn at
                // its position.
                if ((effect.frame & 4) != 0) {
                    effect.frame &= Platform.invertBits(6);
                    effect.time = 0;
                    effect.speed = 0;

                    if ((unit.speedTime & 256) == 0) {
                        unit.seed = 10;
                    }

                    spawnParticles(effect.owner, effect.score, effect.count, 4, 3, effect.kind);
                }

                if ((effect.frame & 32) != 0 && (unit.speedTime & 256) == 0) {
                    unit.seed = 10;
                }

                return i;
            }
        }

        return -1;
    }

    private static boolean isBitSet(int bitIndex) {
        return (extraData[bitIndex >> 3] & bitMasks[bitIndex & 7]) != 0;
    }

    private int findFlaggedUnit(EffectData unit) {
        for (int i = entityCount - 1; i >= 0; i--) {
            EffectData other;
            if (((other = entities[i]).speedTime & 0x40) != 0 && overlaps(unit, other)) {
                return i;
            }
        }

        return -1;
    }

    private int findTargetUnit(EffectData unit) {
        for (int i = entityCount - 1; i >= 0; i--) {
            EffectData other;
            if (((other = entities[i]).speedTime & 8) != 0 && overlaps(unit, other)) {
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
        for (int i = pathCount - 1; i >= 0; i--) {
            int[] r;
            if (x >= (r = pathTable[i])[0] && x <= r[2] && y >= r[1] && y <= r[3]) {
                return r[4];
            }
        }

        return -1;
    }

    /**
     * Searches from the end, so the last actor with this id wins. Slots below entityCount must be
     * non-null.
     */
    private static EffectData actorAt(int id) {
        for (int i = entityCount - 1; i >= 0; i--) {
            if (entities[i].priority == id) {
                return entities[i];
            }
        }

        return null;
    }

    /**
     * When debugEnabled is 1, the first hide is swallowed by moving it to 2. Every later hide
     * pauses.
     */
    public final void hideNotify() {
        if (debugEnabled == 1) {
            debugEnabled++;
            return;
        }

        pause();
    }

    /**
     * Slots below effectCount2 must be non-null; effects without a link are skipped.
     */
    private static boolean isFree(int kind, int flag) {
        for (int i = effectCount2 - 1; i >= 0; i--) {
            SpriteData effect;
            if ((effect = effects2[i]).link != null && effect.link.kind == kind
                    && effect.link.width == flag) {
                return false;
            }
        }

        return true;
    }

    private static boolean isFreeFor(EffectData unit, int flag) {
        for (int i = effectCount2 - 1; i >= 0; i--) {
            SpriteData effect;
            if ((effect = effects2[i]).owner == unit && effect.link != null
                    && effect.link.kind == flag) {
                return false;
            }
        }

        return true;
    }

    /**
     * With a focus actor or hpTemp of -1, this reports movement only when the current point
     * differs from the target. Otherwise any positive hpTemp counts as moved.
     */
    private boolean hasMoved() {
        if (focusActor != null || hpTemp == -1) {
            if (bonus == targetX && currentY == targetY) {
                return false;
            }
        } else if (hpTemp <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Only the first five scores count, and a tie does not qualify.
     */
    private static boolean hasHighScore() {
        for (int i = 0; i < 5; i++) {
            if (gameState.startFrame > cellCosts[i]) {
                return true;
            }
        }

        return false;
    }

    private static boolean isFinished() {
        return finished2;
    }

    /**
     * Strict comparisons, so a shared edge is not a hit.
     */
    private static boolean overlapsRect(int left, int top, int right, int bottom, EffectData unit) {
        int ux1 = unit.hitZ + unit.stage;
        int ux2 = unit.counter + unit.lastKey;
        int uy1 = unit.hitZ + unit.subStage;
        int uy2 = unit.counter + unit.lastValue;
        return uy1 > left && uy2 > top && ux1 < right && ux2 < bottom;
    }

    /**
     * A unit never overlaps itself. The comparisons are strict, so boxes that only touch edges do
     * not overlap.
     */
    private static boolean overlaps(EffectData a, EffectData b) {
        if (a == b) {
            return false;
        }

        int a1 = a.hitZ + a.stage;
        int a2 = a.counter + a.lastKey;
        int a3 = a.hitZ + a.subStage;
        int a4 = a.counter + a.lastValue;
        int b1 = b.hitZ + b.stage;
        int b2 = b.counter + b.lastKey;
        int b3 = b.hitZ + b.subStage;
        int b4 = b.counter + b.lastValue;
        return b3 > a1 && b4 > a2 && b1 < a3 && b2 < a4;
    }

    /**
     * Units with gravity bit 1 test the row held in friction instead of counter + py. Any nonzero
     * cell bits block.
     */
    private static int isPassable(EffectData unit, int px, int py) {
        if ((unit.gravity & 1) != 0) {
            if (camera.getCellBits(unit.hitZ + px, unit.friction) > 0) {
                return 0;
            }
        } else if (camera.getCellBits(unit.hitZ + px, unit.counter + py) > 0) {
            return 0;
        }

        return 1;
    }

    /**
     * Positive codes and -6/-7 are stored as they are; other negative codes are stored as their
     * game action. State byte 1 means pressed and 2 means released.
     */
    public final void keyPressed(int keyCode) {
        if (hud != null) {
            Intro.tick = keyCode;
        }

        if (keyCode > 0 || keyCode == -6 || keyCode == -7) {
            input.setKeyState(keyCode, (byte) 1);
            return;
        }

        battleCount = getGameAction(keyCode);
        input.setKeyState(battleCount, (byte) 1);
    }

    public final void keyReleased(int keyCode) {
        if (keyCode > 0 || keyCode == -6 || keyCode == -7) {
            input.setKeyState(keyCode, (byte) 2);
            return;
        }

        battleCount = getGameAction(keyCode);
        input.setKeyState(battleCount, (byte) 2);
    }

    private static void loadHighScores() {
        byte[] buf = new byte[256];

        if (!Platform.openRecord("chart", buf, buf.length)) {
            Platform.closeRecord();
            return;
        }

        Platform.readRecord(buf, buf.length);
        Platform.closeRecord();

        // A missing record or a first value of 0 or less keeps the current scores. The first value
        // is also the first score read below.
        if (Platform.readInt(buf, 0) <= 0) {
            return;
        }

        int offset = 0;

        for (int i = 0; i < cellCosts.length; i++) {
            cellCosts[i] = Platform.readInt(buf, offset);
            offset += 4;
        }
    }

    /**
     * Returns the version stored in the record, or 0 when the slot is out of range, the record
     * cannot be opened or reading throws. The slot object is created on first use and overwritten
     * in place.
     */
    private int loadSaveSlot(int slot) {
        if (slot >= bullets.length) {
            return 0;
        }

        try {
            ActorData saved;

            if (bullets[slot] == null) {
                bullets[slot] = new ActorData();
            }

            saved = bullets[slot];
            byte[] buf = new byte[256];

            if (!Platform.openRecord(new StringBuffer().append("save_32-").append(slot).toString(),
                    buf, buf.length)) {
                Platform.closeRecord();
                return 0;
            }

            Platform.readRecord(buf, buf.length);
            Platform.closeRecord();
            int pos = 0;
            // Layout: version 0, saveRev 4, four bytes 8-11, mp 12, targetY 16, startFrame 20,
            // agility 24, group 26, luck 27, mode 29, intellect 30, speed 32, spriteWidth 34,
            // defense 36, slot 38, total 39, attack 43, dx 45, level 47, element 48, flag bytes
            // from 49. Any change to a field's width shifts everything after it.
            int version = Platform.readInt(buf, 0);
            pos += 4;
            saved.saveRev = Platform.readInt(buf, pos);
            pos += 4;
            saved.animFrame = buf[pos++];
            saved.comboCount = buf[pos++];
            saved.hitType = buf[pos++];
            saved.kind = buf[pos++];
            saved.mp = Platform.readInt(buf, pos);
            pos += 4;
            saved.targetY = Platform.readInt(buf, pos);
            pos += 4;
            saved.startFrame = Platform.readInt(buf, pos);
            // timer is not stored, so a loaded slot always starts with nothing left to transfer.
            saved.timer = 0;
            pos += 4;
            saved.agility = Platform.readShort(buf, pos);
            pos += 2;
            saved.group = buf[pos++];
            saved.luck = Platform.readShort(buf, pos);
            pos += 2;
            saved.mode = buf[pos++];
            saved.intellect = Platform.readShort(buf, pos);
            pos += 2;
            saved.speed = Platform.readShort(buf, pos);
            pos += 2;
            saved.spriteWidth = Platform.readShort(buf, pos);
            pos += 2;
            saved.defense = Platform.readShort(buf, pos);
            pos += 2;
            saved.slot = buf[pos++];
            saved.total = Platform.readInt(buf, pos);
            pos += 4;
            saved.attack = Platform.readShort(buf, pos);
            pos += 2;
            saved.dx = Platform.readShort(buf, pos);
            pos += 2;
            saved.level = buf[pos++];
            saved.element = buf[pos++];

            // the remaining bytes hold the flag bits
            for (int i = 0; i < extraData.length && pos < buf.length; i++) {
                extraData[i] = buf[pos++];
            }

            return version;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Runs its teardown once, only when loadStage is 2; finished2 blocks every later call.
     */
    private void checkStart() {
        if (finished2) {
            return;
        }

        if (loadStage == 2) {
            removeAllEnemies();
            camera.reset();
            ImageCache.clearImages();
            imageCache.releaseChunks();
            resetState();
            clearTables();
            MainCanvas.loadHighScores();
            hud = null;
            finished2 = true;
        }
    }

    /**
     * Records for 0 are applied before the level's, so the level's values land last; levelIndex 0
     * or below does nothing.
     */
    private void restartLevel(int levelIndex) {
        if (levelIndex <= 0) {
            return;
        }

        clearEntities();
        applyRecords(0, true);
        applyRecords(levelIndex, true);
    }
}

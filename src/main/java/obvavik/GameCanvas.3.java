package obvavik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    int frameCount;
    int stepCounter;
    static int screenState;
    int[] valueTable;
    int timer;
    static final byte[] DATA_BYTES;
    static byte[] mapData;
    static int scrollStep;
    int menuState;
    static int keyRepeat;
    String message;
    int lineCount;
    int topLine;
    int linesPerPage;
    static int menuScroll;
    static int menuCursor;
    static int menuItemCount;
    static int scrollFrames;
    static int introTimer;
    static int panelAnim;
    static int visibleLeft;
    static int visibleRight;
    public static final int HIGHLIGHT_BORDER;
    public static final int HIGHLIGHT_COLOR;
    int selectedIndex;
    int[] intBuffer;
    int listOffset;
    int listCount;
    int cursorX;
    int cursorY;
    int pageIndex;
    String statusText;
    int targetX;
    int targetY;
    int stepX;
    int stepY;
    int delayCounter;
    static int[] sharedValues;
    static SpriteRenderer spriteRenderer;
    static ScreenFader fader;
    static ImageCache imageCache;
    static TileLayer mapLayer;
    static TileLayer upperLayer;
    static int currentLevel;
    static final byte[] CONFIG_BYTES;
    static final short[] CONFIG_SHORTS;
    static sony20.Drawer drawer;
    static sony20.SoundPlayer soundPlayer;
    static sony20.DataStore dataStore;
    static sony20.Device input;
    static int frameDelay;
    static byte[] extraData;
    static Actor activeUnit;
    static int activeEntities;
    MessageBox messageBox;
    static GameData gameState;
    public boolean running;
    public boolean finished;
    static boolean loaded;
    boolean dirty;
    boolean musicOn;
    public boolean cheatMode;
    boolean inMenu;
    boolean titleMode;
    int levelEndStep;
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
    private static String[] encodedStrings;
    private int decodedCount = 0;
    private Image splashImage;
    private long splashTime;
    private static int loadStage;

    private void updateMenu() {
        if (this.menuState == 50) {
            if (this.input.isAnyPressed(5)) {
                // Paging. When the last page is already shown, the message closes and the menu
                // returns to state 20; otherwise the view advances one page. With 25 lines and 10
                // per page, topLine goes 0 to 10 to 20, and at 20 (> 15) the message closes.
                if (this.topLine > this.lineCount - this.linesPerPage) {
                    this.dirty = true;
                    this.message = null;
                    if (this.titleMode) {
                        this.soundPlayer.play(0, 0);
                    }
                    this.menuState = 20;
                    return;
                }
                this.dirty = true;
                this.topLine += this.linesPerPage;
                return;
            }
        } else {
            if (this.menuState == 60) {
                return;
            }
            if (this.menuState == 70) {
                updateRanking();
                return;
            }
            if (this.menuState == 20) {
                // In title mode a cursor move sets scrollFrames to 4. The counter then reads 3, 2,
                // 1 and 0 on the next frames, so the scroll is applied four times at 4 px each,
                // which is 16 px or one row. Cursor keys are ignored until it drops below 0.
                this.scrollFrames--;
                if (this.scrollFrames >= 0) {
                    // Adding 1600 * menuItemCount before the % keeps the left side non-negative,
                    // because Java's % keeps the sign of the dividend and scrollStep can be -4.
                    // With 7 items, menuScroll 0 and step -4, this gives (0 - 4 + 11200) % 112 =
                    // 108, so menuScroll always stays in [0, 16 * menuItemCount).
                    this.menuScroll = (this.menuScroll + this.scrollStep + 1600 * this.menuItemCount) % (16 * this.menuItemCount);
                }
                // The first key pair moves the cursor up and the second moves it down. Both are
                // accepted only once scrollFrames < 0, that is, after the previous title-mode
                // scroll has finished.
                if ((!this.input.isRepeated(65, this.keyRepeat) && !this.input.isRepeated(114, this.keyRepeat)) || this.scrollFrames >= 0) {
                    if ((this.input.isRepeated(70, this.keyRepeat) || this.input.isRepeated(120, this.keyRepeat)) && this.scrollFrames < 0) {
                        this.menuCursor++;
                        // Adding menuItemCount before % wraps without going negative. With 7
                        // items, cursor 6 + 1 gives (7 + 7) % 7 = 0. At line 133, cursor 0 - 1
                        // gives (-1 + 7) % 7 = 6.
                        this.menuCursor = (this.menuCursor + this.menuItemCount) % this.menuItemCount;
                        this.scrollFrames = 0;
                        if (this.titleMode) {
                            this.resetScroll();
                            this.scrollStep = -4;
                            this.scrollFrames = 4;
                        }
                        this.dirty = true;
                    }
                } else {
                    this.menuCursor--;
                    this.menuCursor = (this.menuCursor + this.menuItemCount) % this.menuItemCount;
                    this.scrollFrames = 0;
                    if (this.titleMode) {
                        this.resetScroll();
                        this.scrollStep = 4;
                        this.scrollFrames = 4;
                    }
                    this.dirty = true;
                }
                if (!this.titleMode && (this.input.isPressed(57) || this.input.isPressed(115))) {
                    this.beginFade(8, false);
                    this.dirty = true;
                    return;
                }
                // Every confirmation plays sound 10 first, whatever entry is chosen.
                if (this.input.isPressed(58) || this.input.isPressed(72) || this.input.isPressed(113) || this.input.isPressed(117)) {
                    this.dirty = true;
                    this.soundPlayer.play(10, 1);
                    // In title mode this goes through states 80, 81 and 85 (fade 13, then
                    // initScene). In game it plays track 1 and fades out.
                    if (this.menuCursor == 0) {
                        if (this.titleMode) {
                            this.menuState = 80;
                            return;
                        }
                        this.soundPlayer.play(1, 0);
                        this.beginFade(8, false);
                        return;
                    }
                    // screenState 300 routes paint to renderSave. The last startFade argument
                    // depends on title mode.
                    if (this.menuCursor == 1) {
                        if (this.titleMode) {
                            this.startFade(1, false, 10);
                        } else {
                            this.startFade(1, false, 20);
                        }
                        this.beginFade(8, false);
                        this.screenState = 300;
                        return;
                    }
                    if (this.menuCursor == 2) {
                        this.message = this.messageBox.getText(6);
                        // The line height of fontHeight + 1 and the width of 160 must match the
                        // values passed to drawTextPage in drawMenu, or the page count disagrees
                        // with what is drawn. With fontHeight 15, this gives 10 lines per page.
                        this.linesPerPage = 160 / (this.drawer.fontHeight + 1);
                        this.lineCount = this.drawer.countLines(this.message, 160);
                        this.topLine = 0;
                        this.panelAnim = 14;
                        this.menuState = 50;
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
                        this.prepareMode(0);
                        this.menuState = 70;
                        return;
                    }
                    // Outside title mode this fades out to screenState 0. In title mode it quits
                    // only while finished is false.
                    if (this.menuCursor == 5) {
                        if (!this.titleMode) {
                            this.beginFade(8, false);
                            this.screenState = 0;
                            return;
                        }
                        if (!this.finished) {
                            Obvavik.quit();
                            return;
                        }
                    } else if (this.menuCursor == 6) {
                        this.openCharSelect();
                        this.menuState = 60;
                        return;
                    }
                }
            }
        }
    }

    private void updateMenuIntro() {
        switch (this.menuState) {
            case 10:
                showImage(this.imageCache.get(116));
                introTimer = 8;
                this.menuState = 11;
                return;
            case 11:
                // The four title pieces are only spawned once the tile fly-in of image 116 reports
                // done.
                if (updateFadeTiles()) {
                    // four title pieces slide in from the screen edges
                    Image bannerImg = this.imageCache.get(114);
                    SpriteInstance sprite1;
                    (sprite1 = new SpriteInstance()).node = new DrawNode();
                    sprite1.node.srcX = 0;
                    sprite1.node.srcY = 0;
                    sprite1.node.imageId = 114;
                    sprite1.node.transform = 0;
                    sprite1.node.width = (short) bannerImg.getWidth();
                    sprite1.node.height = (short) bannerImg.getHeight();
                    sprite1.x = bannerImg.getWidth();
                    sprite1.y = 1;
                    // The shift binds after the subtraction, so the formula is -((viewWidth / 9 -
                    // 2) * 8). With a view width of 176: -(17 * 8) = -136.
                    sprite1.velocityX = -(sony20.Drawer.viewWidth / 9 - 2 << 3);
                    sprite1.acceleration = -16;
                    sprite1.frames = 8;
                    sprite1.percent = 100;
                    sprite1.layer = 5;
                    sprite1.flags = 4112;
                    addEffect(sprite1);
                    Image img111 = this.imageCache.get(111);
                    SpriteInstance sprite2;
                    (sprite2 = new SpriteInstance()).node = new DrawNode();
                    sprite2.node.srcX = 0;
                    sprite2.node.srcY = 0;
                    sprite2.node.imageId = 111;
                    sprite2.node.transform = 0;
                    sprite2.node.width = (short) img111.getWidth();
                    sprite2.node.height = (short) img111.getHeight();
                    sprite2.x = -sprite2.node.width;
                    // Each slide-in sprite uses the same y as the static copy drawn in drawMenu
                    // once introTimer reaches 0 (1, 35, 38, 88). This avoids a jump when the
                    // effects are cleared. Change these values together.
                    sprite2.y = 35;
                    sprite2.velocityX = (img111.getWidth() / 7 << 3) + 1;
                    sprite2.acceleration = 16;
                    sprite2.frames = 6;
                    sprite2.percent = 100;
                    sprite2.layer = 5;
                    sprite2.flags = 4112;
                    addEffect(sprite2);
                    Image img112 = this.imageCache.get(112);
                    SpriteInstance sprite3;
                    (sprite3 = new SpriteInstance()).node = new DrawNode();
                    sprite3.node.srcX = 0;
                    sprite3.node.srcY = 0;
                    sprite3.node.imageId = 112;
                    sprite3.node.transform = 0;
                    sprite3.node.width = (short) img112.getWidth();
                    sprite3.node.height = (short) img112.getHeight();
                    sprite3.x = sony20.Drawer.viewWidth;
                    sprite3.y = 38;
                    // The + 1 is applied after negation, so here and at line 294 the speed
                    // magnitude is one less than the computed value.
                    sprite3.velocityX = -(img112.getWidth() / 7 << 3) + 1;
                    sprite3.acceleration = -16;
                    sprite3.frames = 6;
                    sprite3.percent = 100;
                    sprite3.layer = 5;
                    sprite3.flags = 4112;
                    addEffect(sprite3);
                    Image img113 = this.imageCache.get(113);
                    SpriteInstance sprite4;
                    (sprite4 = new SpriteInstance()).node = new DrawNode();
                    sprite4.node.srcX = 0;
                    sprite4.node.srcY = 0;
                    sprite4.node.imageId = 113;
                    sprite4.node.transform = 0;
                    sprite4.node.width = (short) img113.getWidth();
                    sprite4.node.height = (short) img113.getHeight();
                    sprite4.x = sony20.Drawer.viewWidth + 10;
                    sprite4.y = 88;
                    sprite4.velocityX = -(img113.getWidth() / 8 << 3) + 1;
                    sprite4.acceleration = -16;
                    sprite4.frames = 6;
                    sprite4.percent = 100;
                    sprite4.layer = 5;
                    sprite4.flags = 4112;
                    addEffect(sprite4);
                    introTimer = 8;
                    this.menuState = 15;
                    return;
                }
                break;
            case 15:
                // Waits 8 frames after the pieces are spawned, then clears them and opens the menu
                // in state 20.
                introTimer--;
                updateParticles();
                if (introTimer <= 0) {
                    introTimer = 0;
                    clearParticles();
                    this.menuState = 20;
                    return;
                }
                break;
            case 60:
                if (updateCharSelect()) {
                    beginFade(8, false);
                    return;
                }
                break;
            case 70:
                if (isRankingDone()) {
                    this.menuState = 20;
                    return;
                }
                break;
            case 80:
                this.fader.start(13);
                this.menuState = 81;
                return;
            case 81:
                if (this.fader.isDone()) {
                    this.menuState = 85;
                    return;
                }
                break;
            case 85:
                // initScene is called every frame until isFinished reports true.
                initScene();
                if (isFinished()) {
                    beginFade(8, false);
                    return;
                }
                break;
            // One extra frame in 9999 lets drawMenu render that state once before running and
            // inMenu are turned off.
            case 9999:
                this.menuState = 10000;
                return;
            case 10000:
                this.running = false;
                this.inMenu = false;
                break;
            default:
                break;
        }
    }

    private void drawMenu() {
        if (this.menuState == 9999) {
            if (this.titleMode) {
                return;
            }
            drawScene();
        } else if (this.menuState == 50) {
            if (this.message != null) {
                // The frame grows by 2 per frame from 14, which takes 7 frames. Text is drawn only
                // when the frame is fully open, and dirty stays set until then to force a repaint.
                this.panelAnim -= 2;
                if (this.panelAnim <= 0) {
                    this.panelAnim = 0;
                } else {
                    this.dirty = true;
                }
                // The shift binds after the subtraction, so this centres a 168-wide panel. With a
                // view width of 176, left is 4.
                int left = sony20.Drawer.viewWidth - 168 >> 1;
                int top = sony20.Drawer.viewHeight - 180 >> 1;
                MessageBox.drawFrame(left, top, 14 - this.panelAnim, 15, 0);
                top += 10;
                left += 12;
                if (this.panelAnim <= 0) {
                    this.drawer.drawTextPage(this.message, this.drawer.fontHeight + 1, 160, this.topLine, this.linesPerPage, left, top, 0);
                }
            }
        } else if (this.menuState == 60) {
            drawCharSelect();
        } else if (this.menuState == 70) {
            drawRankings();
        } else if (this.menuState >= 80 && this.menuState < 90) {
            if (this.menuState < 85) {
            }
        } else if (this.menuState >= 10 && this.menuState <= 20) {
            if (this.titleMode) {
                int offsetX = 0;
                this.drawer.fillRect(0, 0, sony20.Drawer.screenWidth, sony20.Drawer.screenHeight, 0);
                if (introTimer <= 0) {
                    Image hudA = this.imageCache.get(123);
                    Image hudB = this.imageCache.get(121);
                    Image hudC = this.imageCache.get(122);
                    int width = hudB.getWidth();
                    int unusedY = 0;
                    int tableX = sony20.Drawer.viewWidth - width >> 1;
                    int unusedCount = 0;
                    // the menu entries form a rolling drum around the cursor row
                    for (int row = 0; row < this.menuItemCount; row++) {
                        int srcRow = (row + (4 + this.menuItemCount - 6)) % this.menuItemCount;
                        // This uses the same non-negative wrap as menuScroll in updateMenu. Row
                        // offsets stay in [0, 16 * menuItemCount), so a row pushed past the bottom
                        // reappears at the top. srcRow shifts the strip by menuItemCount - 2; with
                        // 7 items, row 0 shows strip row 5.
                        this.drawer.drawRegion(hudB, 0, srcRow * 16, width, 16, tableX, 104 + (row * 16 + GameCanvas.menuScroll + 1600 * this.menuItemCount) % (16 * this.menuItemCount));
                        // Slot 3 is the music entry, the same index toggled by menuCursor 3 in
                        // updateMenu. This overlay marks it as off.
                        if (srcRow == 3 && !this.musicOn) {
                            this.drawer.drawImage(hudC, tableX, 104 + (row * 16 + GameCanvas.menuScroll + 1600 * this.menuItemCount) % (16 * this.menuItemCount));
                        }
                    }
                    for (int row = 0; row < 6; row++) {
                        this.drawer.drawImage(hudA, row * 32, 112);
                    }
                    // These two fills black out everything outside the band that starts at y 112
                    // and is hudA's height tall. Together they hide the drum rows that wrapped.
                    // Everything drawn after this point (cursor icon, title art) must stay below
                    // the fills or it would be erased.
                    this.drawer.fillRect(0, 0, sony20.Drawer.screenWidth, 112, 0);
                    this.drawer.fillRect(0, 112 + hudA.getHeight(), sony20.Drawer.screenWidth, sony20.Drawer.screenHeight, 0);
                    this.drawBlinkIcon(tableX - 8, 149);
                    Image image3;
                    if ((image3 = this.imageCache.get(116)) != null) {
                        int width1 = image3.getWidth();
                        this.drawer.drawImage(image3, sony20.Drawer.viewWidth - width1 >> 1, 0);
                    }
                    Image image4;
                    if ((image4 = this.imageCache.get(111)) != null) {
                        this.drawer.drawImage(image4, 11, 35);
                    }
                    Image image5;
                    if ((image5 = this.imageCache.get(112)) != null) {
                        this.drawer.drawImage(image5, sony20.Drawer.viewWidth - image5.getWidth() - 11, 38);
                    }
                    Image image6;
                    if ((image6 = this.imageCache.get(113)) != null) {
                        this.drawer.drawImage(image6, sony20.Drawer.viewWidth - image6.getWidth(), 88);
                    }
                    Image image7;
                    if ((image7 = this.imageCache.get(114)) != null) {
                        this.drawer.drawImage(image7, 2, 1);
                    }
                } else if (this.menuState >= 11 && this.menuState <= 15) {
                    Image hudA = this.imageCache.get(116);
                    this.drawBitmapAt(sony20.Drawer.viewWidth - hudA.getWidth() >> 1, 0);
                }
                this.drawSprites(0, 0);
                drawEffects();
                Image hudD;
                if ((hudD = this.imageCache.get(115)) != null) {
                    this.drawer.drawImage(hudD, (sony20.Drawer.viewWidth - hudD.getWidth()) / 2, sony20.Drawer.viewHeight - 12);
                }
            } else {
                int lineHeight = this.drawer.fontHeight + 2;
                String[] ss = {"\u7e7c\u7e8c\u904a\u6232", "\u8b80\u53d6\u9032\u5ea6", "\u904a\u6232\u8aaa\u660e", null, "\u6392 \u884c \u699c", "\u56de\u5230\u6a19\u984c"};
                String[] ss1 = {"\u97f3\u6a02 (\u958b)", "\u97f3\u6a02 (\u95dc)"};
                // The scene is redrawn under the panel on every frame that panelAnim is still >= 0
                // after the decrement, including the frame it reaches 0. Only after that does the
                // growing frame stop being repainted over the scene.
                this.panelAnim -= 2;
                if (this.panelAnim < 0) {
                    this.panelAnim = 0;
                } else {
                    drawScene();
                    this.dirty = true;
                }
                int panelX = sony20.Drawer.viewWidth - 144 >> 1;
                int panelY = sony20.Drawer.viewHeight - 168 >> 1;
                // Every label uses the x centred for ss[0], so all labels line up on that edge.
                int textX = panelX + (144 - this.drawer.stringWidth(ss[0]) >> 1);
                int textY = panelY + 16;
                if (this.dirty) {
                    MessageBox.drawFrame(panelX, panelY, 12 - this.panelAnim, 14, 0);
                    if (this.panelAnim > 0) {
                        return;
                    }
                    int index = 0;
                    // ss has 6 entries, so in this branch menuItemCount must not exceed 6. Slot 3
                    // is null and is always replaced by the music label matching musicOn.
                    while (index < this.menuItemCount) {
                        String label = ss[index];
                        if (index == 3) {
                            if (this.musicOn) {
                                label = ss1[0];
                            } else {
                                label = ss1[1];
                            }
                        }
                        if (this.menuCursor == index) {
                            this.drawer.stringWidth(label);
                            this.drawer.drawOutlinedString(label, textX, textY, HIGHLIGHT_COLOR, HIGHLIGHT_BORDER);
                        } else {
                            this.drawer.drawString(label, textX, textY, 0);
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
        this.dirty = false;
        Object released = null;
    }

    private static void loadMapData() {
        mapData = null;
        mapData = input.loadResource("/maps.dat");
    }

    private void enterLevel(int level) {
        activeUnit = null;
        this.mapLayer.load(SkillLoader.levelTable[level][2]);
        this.mapLayer.setBounds(this.mapLayer.boundX, this.mapLayer.boundY, this.mapLayer.boundWidth, this.mapLayer.boundHeight);
        this.mapLayer.setViewport(sony20.Drawer.viewX, sony20.Drawer.viewY, 176, 192);
        this.upperLayer.reset();
        // A column-3 value of 0 means the level has no upper layer. The layer is still reset, so
        // the previous level's layer is cleared.
        if (SkillLoader.levelTable[level][3] != 0) {
            this.upperLayer.load(SkillLoader.levelTable[level][3]);
            this.upperLayer.setBounds(this.upperLayer.boundX, this.upperLayer.boundY, this.upperLayer.boundWidth, this.upperLayer.boundHeight);
            this.upperLayer.setViewport(sony20.Drawer.viewX, sony20.Drawer.viewY, 176, 192);
        }
        visibleLeft = sony20.Drawer.viewX - 80;
        visibleRight = sony20.Drawer.viewX + sony20.Drawer.viewWidth + 80;
        activeEntities = 0;
        // keep the player's stats across the map load
        if (gameState.player != null) {
            // Stats are only saved if a player existed before the load.
            gameState.hp = gameState.player.hp;
            gameState.mp = gameState.player.mp;
            gameState.sp = gameState.player.sp;
            gameState.moveSpeed = gameState.player.moveSpeed;
            gameState.abilities = gameState.player.abilities;
            gameState.exp = gameState.player.exp;
            gameState.attack = gameState.player.attack;
            gameState.defense = gameState.player.defense;
            gameState.equipment = gameState.player.equipment;
            gameState.gold = gameState.player.gold;
        }
        loadLevel(SkillLoader.levelTable[level][4]);
        if (gameState.player != null) {
            // hp > 0 marks saved stats. Those stats are pushed onto the new player, and flags are
            // copied into extraData. Otherwise the direction reverses: the new player's stats and
            // extraData become the saved state.
            if (gameState.hp > 0) {
                gameState.player.hp = gameState.hp;
                gameState.player.mp = gameState.mp;
                gameState.player.sp = gameState.sp;
                gameState.player.moveSpeed = gameState.moveSpeed;
                gameState.player.abilities = gameState.abilities;
                gameState.player.exp = gameState.exp;
                gameState.player.attack = gameState.attack;
                gameState.player.defense = gameState.defense;
                gameState.player.equipment = gameState.equipment;
                gameState.player.gold = gameState.gold;
                // Ability bit 0x10 selects a frame set 20 frames further on. The same bit switches
                // the guard type, attack type and trail icons in handleInput.
                if ((gameState.player.abilities & 0x10) != 0) {
                    gameState.player.anim.baseFrame += 20;
                }
                for (int idx = 0; idx < extraData.length; idx++) {
                    extraData[idx] = gameState.flags[idx];
                }
            } else {
                gameState.hp = gameState.player.hp;
                gameState.mp = gameState.player.mp;
                gameState.sp = gameState.player.sp;
                gameState.moveSpeed = gameState.player.moveSpeed;
                gameState.abilities = gameState.player.abilities;
                gameState.exp = gameState.player.exp;
                gameState.attack = gameState.player.attack;
                gameState.defense = gameState.player.defense;
                gameState.equipment = gameState.player.equipment;
                gameState.gold = gameState.player.gold;
                for (int idx = 0; idx < extraData.length; idx++) {
                    gameState.flags[idx] = extraData[idx];
                }
            }
            // Places the player at the centre of the start tile. Tile 3 with 16 px tiles gives 3 *
            // 16 + 8 = 56. The result is cast to short.
            gameState.player.startX = gameState.player.x = (short) (sony20.Device.convert(SkillLoader.levelTable[level][5]) * this.mapLayer.tileWidth + (this.mapLayer.tileWidth >> 1));
            gameState.player.startY = gameState.player.y = (short) (sony20.Device.convert(SkillLoader.levelTable[level][6]) * this.mapLayer.tileHeight + (this.mapLayer.tileHeight >> 1));
            gameState.player.facing = SkillLoader.levelTable[level][7];
            gameState.player.state &= sony20.Device.convert(32768);
            // Bit 0x8000 is set only when level column 7 is 2 or more.
            if (SkillLoader.levelTable[level][7] >= 2) {
                gameState.player.state |= 0x8000;
            }
            // Keeps the even base of the sequence pair and uses the low bit for facing. Sequence 3
            // with facing 0 becomes 2.
            gameState.player.anim.sequence = gameState.player.anim.sequence / 2 * 2 + (gameState.player.facing & 1);
            this.spriteRenderer.update(gameState.player.anim);
            setMoveTarget(gameState.player.x, gameState.player.y, gameState.player.moveSpeed, 0);
            followTarget(gameState.player, 1);
            // Both the player and the saved copy are set, so the 999 values survive the stat
            // restore on the next level.
            if (this.cheatMode) {
                GameData slot = gameState;
                gameState.player.hp = 999;
                slot.hp = 999;
                GameData slot1 = gameState;
                gameState.player.mp = 999;
                slot1.mp = 999;
                GameData slot2 = gameState;
                gameState.player.sp = 999;
                slot2.sp = 999;
            }
        }
    }

    private boolean updateLevelEnd() {
        // The steps run 0, 10, 20, 80, 100. Step 100 returns true exactly once and rewinds to 0. A
        // column-8 value of 0 skips the event and goes straight to cleanup.
        switch (this.levelEndStep) {
            case 0:
                if (SkillLoader.levelTable[currentLevel][8] == 0) {
                    this.levelEndStep = 100;
                    break;
                }
                this.fader.start(7);
                this.startEvent(0);
                this.attachEvent(gameState.player, SkillLoader.levelTable[currentLevel][8]);
                this.resetPhase(8);
                this.levelEndStep = 10;
                break;
            case 10:
                if (this.fader.isDone()) {
                    this.levelEndStep = 20;
                }
                break;
            case 20:
                // The step holds while player state bit 0x10000000 is set, unless the skip input
                // is pressed.
                if ((gameState.player.state & 0x10000000) != 0 && !this.input.isAnyPressed(5)) {
                    break;
                }
                this.removeEnemy(SkillLoader.levelTable[currentLevel][8]);
                this.fader.start(13);
                this.levelEndStep = 80;
                break;
            case 80:
                if (this.fader.isDone()) {
                    this.levelEndStep = 100;
                }
                break;
            case 100:
                // Units are reloaded before the image caches and layers are emptied.
                this.reloadUnits();
                this.imageCache.clear();
                ImageCache.clearShared();
                this.mapLayer.reset();
                this.upperLayer.reset();
                this.levelEndStep = 0;
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawLevelEnd() {
        // Nothing is drawn at step 0 or 100.
        if (this.levelEndStep > 0 && this.levelEndStep < 100) {
            this.drawScene();
            this.messageBox.draw();
            return;
        }
    }

    public final void paint(Graphics graphics) {
        if (loadStage < 1) {
            // decode a few strings per frame while the splash is shown
            if (decodedCount < 20) {
                // Decodes one string per paint call, so 20 entries are needed before loading
                // finishes.
                encodedStrings[decodedCount] = decodeString(encodedStrings[decodedCount]);
                decodedCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
            graphics.setColor(16777215);
            if (this.splashImage != null) {
                // Anchor 3 is HCENTER | VCENTER, which centres the splash image. 16777215 is
                // white.
                graphics.drawImage(this.splashImage, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
            }
            return;
        }
        if (finished) {
            return;
        }
        Graphics drawGraphics = this.drawer.begin(graphics);
        if (loaded) {
            if (this.inMenu) {
                drawMenu();
            } else if (this.screenState == 300) {
                this.renderSave();
            } else if (this.screenState == 2000) {
                this.drawConfirmDialog();
            } else if (this.screenState == 3000) {
                drawRankings();
            } else if (this.screenState == 8888) {
                drawLevelEnd();
            } else if (this.screenState == 9999) {
                drawIntro();
            } else if (this.screenState >= 18) {
                this.drawScene();
                this.messageBox.draw();
            }
            // The logo and transition are overlays drawn on top of whatever screen was drawn
            // above.
            if (this.screenState != 18) {
                if (this.screenState == 200) {
                    this.drawLogo();
                } else if (this.screenState == 1000) {
                    this.drawTransition();
                }
            }
        } else {
            drawFrame(drawGraphics);
        }
        // The fader is drawn last so it covers every screen.
        this.fader.draw();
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
                            tileStepX[index] = randomInt(16);
                            tileStepY[index] = randomInt(16);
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

    private void handleInput() {
        Actor ch;
        // Any of these state bits blocks all input for the frame.
        if (((ch = gameState.player).state & 0x1003c000) != 0) {
            return;
        }
        if ((ch.state & 0x800000) != 0 && ch.stateTimer >= 1) {
            return;
        }
        // The mask is applied before the direction checks that set 0x80000. The idle check at the
        // end reads that bit.
        ch.state &= sony20.Device.convert(524288);
        if (this.input.isPressed(112)) {
            if ((ch.abilities & 0x20) != 0) {
                activateActor(ch, 80);
                return;
            }
        } else if ((this.input.isPressed(119) || this.input.isPressed(121)) && !gameState.eventActive) {
            this.openMenu(1, 0);
            this.screenState = 50;
            return;
        }
        if (this.input.isPressed(113)) {
            if ((ch.abilities & 0x10) != 0) {
                handleGuard(ch, 0);
                return;
            }
            handleGuard(ch, 1);
            return;
        }
        // up
        if (this.input.isHeld(65) || this.input.isHeld(114)) {
            ch.state |= 0x80000;
            ch.anim.sequence = 2 + (ch.facing & 1);
            this.spriteRenderer.update(ch.anim);
            // Vertical speed is moveSpeed - 2, and facing is left unchanged. With moveSpeed 6 this
            // gives 4 px vertically and 6 px horizontally, and with moveSpeed 2 there is no
            // vertical movement.
            tryMove(ch, 0, -(ch.moveSpeed - 2));
            if ((ch.abilities & 0x10) != 0) {
                addIcon(ch.x, ch.y);
            }
        }
        // down
        if (this.input.isHeld(70) || this.input.isHeld(120)) {
            ch.state |= 0x80000;
            ch.anim.sequence = 2 + (ch.facing & 1);
            this.spriteRenderer.update(ch.anim);
            tryMove(ch, 0, ch.moveSpeed - 2);
            if ((ch.abilities & 0x10) != 0) {
                addIcon(ch.x, ch.y);
            }
        }
        // left
        if (this.input.isHeld(66) || this.input.isHeld(116)) {
            ch.state |= 0x80000;
            ch.facing = 0;
            ch.anim.sequence = 2;
            this.spriteRenderer.update(ch.anim);
            tryMove(ch, -ch.moveSpeed, 0);
            if ((ch.abilities & 0x10) != 0) {
                // The trail icon is placed 10 px behind the direction of travel.
                addIcon(ch.x + 10, ch.y);
            }
        }
        // right
        if (this.input.isHeld(69) || this.input.isHeld(118)) {
            ch.state |= 0x80000;
            ch.facing = 1;
            ch.anim.sequence = 3;
            this.spriteRenderer.update(ch.anim);
            tryMove(ch, ch.moveSpeed, 0);
            if ((ch.abilities & 0x10) != 0) {
                addIcon(ch.x - 10, ch.y);
            }
        }
        // The attack fires on key release, not on press, and never during an event.
        if (!gameState.eventActive && (this.input.isReleased(72) || this.input.isReleased(117))) {
            if ((ch.abilities & 0x10) != 0) {
                ch.attackType = 1;
            } else {
                ch.attackType = 0;
            }
            activateActor(ch, 10);
            return;
        }
        // not moving: back to the idle sequence
        if ((ch.state & 0x80000) == 0) {
            ch.anim.sequence = 0 + (ch.facing & 1);
            this.spriteRenderer.update(ch.anim);
        }
    }

    private void initGameState(int mode) {
        // Modes 0 and 1 reset the whole game. Higher modes reset only the per-stage fields below.
        if (mode <= 1) {
            gameState.chapter = 1;
            // flags must be at least as long as extraData.
            for (int idx = 0; idx < extraData.length; idx++) {
                extraData[idx] = 0;
                gameState.flags[idx] = 0;
            }
            gameState.player = null;
            gameState.level = 1;
            gameState.battleCount = 0;
            gameState.killCount = 0;
            gameState.exp = 0;
            gameState.gold = 0;
            gameState.playTime = 0;
            short[] parts;
            // If loadStats returns null, maxHp, attack and defense keep their previous values.
            if ((parts = SkillLoader.loadStats(this.input, gameState.level)) != null) {
                gameState.maxHp = parts[0];
                gameState.attack = parts[3];
                // The byte cast truncates any value outside -128..127.
                gameState.defense = (byte) parts[4];
            }
            gameState.itemIndex = 0;
            gameState.lives = 2;
            gameState.score = 0;
            gameState.potions = 0;
            gameState.keys = 0;
            gameState.scrolls = 0;
            gameState.bombs = 0;
            gameState.questStep = 0;
            gameState.bonus = 0;
        }
        gameState.stageTime = 0;
        gameState.stageKills = 0;
        gameState.stageScore = 0;
        gameState.stageStep = 0;
        gameState.stageEvent = 0;
        gameState.stageFlags = 0;
        gameState.stageCounter = 0;
        gameState.stageMode = 0;
        gameState.stageCleared = false;
        gameState.eventActive = false;
        this.resetPhase(1);
    }
}

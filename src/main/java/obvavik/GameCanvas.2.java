package obvavik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  int gameMode;
  
  int subState;
  
  int frameTick;
  
  static final byte[] DATA_TABLE;
  
  static byte[] buffer;
  
  static int textTimer;
  
  int messageDuration;
  
  static int textRows;
  
  String message;
  
  int menuIndex;
  
  int menuCount;
  
  int menuTop;
  
  static int textScroll;
  
  static int textPos;
  
  static int textColumns;
  
  static int textLine;
  
  static int textWidth;
  
  static int textSpeed;
  
  static int textHeight;
  
  static int textOffset;
  
  static StringBuffer logBuffer;
  
  public static final int screenWidth;
  
  public static final int screenHeight;
  
  int fadeStep;
  
  int resultState;
  
  int currentRank;
  
  int resultFade;
  
  int optionState;
  
  int optionDelay;
  
  int optionCursor;
  
  int pauseState;
  
  String statusText;
  
  int statusValue;
  
  int titleTimer;
  
  static int[] highScores;
  
  static SpriteLoader spriteLoader;
  
  static ImageBank imageBank;
  
  static ImageCache camera;
  
  static ImageCache background;
  
  static int loadProgress;
  
  static final byte[] STAGE_TABLE;
  
  static final short[] PALETTE;
  
  static sony20.Screen drawer;
  
  static sony20.Sound soundPlayer2;
  
  static sony20.Clock audioEngine;
  
  static sony20.Device input;
  
  Intro hud;
  
  static SpriteData[] effects2;
  
  static int effectCount2;
  
  int panSteps;
  
  int panTargetX;
  
  int panTargetY;
  
  int panStepX;
  
  int panStepY;
  
  int followDelay;
  
  int panSpeed;
  
  EffectData focusActor;
  
  int panStartX;
  
  int panStartY;
  
  int viewX;
  
  int viewY;
  
  static int activeEntities;
  
  static int[] blockLeft;
  
  static int[] blockRight;
  
  static int[] blockTop;
  
  static int[] blockBottom;
  
  static int effectCapacity;
  
  static ActorData gameState;
  
  static EffectData[] entities;
  
  static int entityCount;
  
  SpriteData2[] effects;
  
  int effectCount;
  
  byte[] talkData;
  
  int gameOverState;
  
  public boolean dialogOpen;
  
  boolean bannerVisible;
  
  boolean needsRepaint;
  
  boolean fadeIn;
  
  public boolean paused;
  
  boolean messageActive;
  
  boolean systemMessage;
  
  int titleState;
  
  int dissolveStep;
  
  int dissolveRows;
  
  Image dissolveImage;
  
  int dissolveCells;
  
  int dissolveCols;
  
  int fadeLevel;
  
  int waitValue;
  
  int waitTimer;
  
  int bannerTimer;
  
  int bannerId;
  
  int creditState;
  
  int creditLine;
  
  int creditDelay;
  
  int clearState;
  
  int stageIntroState;
  
  EffectData[] dialogues;
  
  private static void readActorStats(EffectData actor, int stageId) {
    int i;
    byte[] ad = DataLoader.data;
    int dp = DataLoader.offset;
    // Same header shape as the box table: the count is in the third byte, then 39-byte records
    // follow.
    int count = sony20.Device.unsigned(ad[dp + 2]);
    dp += 3;
    if (stageId > count)
      return; 
    int base = dp + stageId * 39 + 2;
    // Current life (angle) starts equal to the maximum (offsetY) that addLife clamps to.
    actor.offsetY = actor.angle = sony20.Device.readShort(ad, base + 0);
    actor.range = sony20.Device.readShort(ad, base + 2);
    actor.zOrder = sony20.Device.readShort(ad, base + 4);
    actor.hue = sony20.Device.readShort(ad, base + 6);
    actor.shape = ad[base + 8];
    actor.tint = 0;
    actor.stage = ad[base + 11];
    actor.lastKey = ad[base + 12];
    actor.subStage = ad[base + 13];
    actor.lastValue = ad[base + 14];
    actor.layerCount = ad[base + 15];
    // At most three layers fit: keys at 16-18, values at 19-21 and 5-byte layers at 22-36.
    if (actor.layerCount > 3)
      actor.layerCount = 3; 
    for (i = 0; i < actor.layerCount; i++) {
      actor.keys[i] = ad[base + 16 + i];
      actor.values[i] = ad[base + 19 + i];
      if (actor.layers[i] != null)
        actor.layers[i] = null; 
      actor.layers[i] = new byte[5];
      actor.layers[i][0] = ad[base + 22 + i * 5];
      actor.layers[i][1] = ad[base + 23 + i * 5];
      actor.layers[i][2] = ad[base + 24 + i * 5];
      actor.layers[i][3] = ad[base + 25 + i * 5];
      actor.layers[i][4] = ad[base + 26 + i * 5];
    } 
    if ((actor.flagMask & 0x80) != 0) {
      actor.soundId |= 0x10;
      actor.loop = 1;
    } 
  }
  
  // Inserts the current score into the five-entry table; returns its rank or -1.
  private static int insertHighScore() {
    int rank = -1;
    for (int i = 0; i < 5; i++) {
      // The test is strictly greater, so an equal score ranks below the existing one.
      if (gameState.score > highScores[i]) {
        rank = i;
        break;
      } 
    } 
    if (rank >= 0) {
      // Shifts entries down from index 3 and drops the last one. Inserting 350 into
      // 500,400,300,200,100 gives 500,400,350,300,200.
      for (int i = 3; i >= rank; i--)
        highScores[i + 1] = highScores[i]; 
      highScores[rank] = gameState.score;
      return rank;
    } 
    return rank;
  }
  
  private void spawnFlash(int x, int y) {
    SpriteData2 flash;
    (flash = new SpriteData2()).image = imageBank.get(89);
    flash.mode = 3;
    flash.imageId = 89;
    // Picks frame 2, 3 or 4 from the tick count. The -8 offsets centre the 16x16 flash on the
    // point.
    flash.frame = (byte)(sony20.Clock.ticks % 3 + 2);
    flash.timer = 0;
    flash.width = 16;
    flash.height = 16;
    flash.x = (short)(x - 8);
    flash.y = (short)(y - 8);
    addOverlay(flash);
  }
  
  private int addActorAt(int col, int row, int collisionMask, int hpPercent) {
    byte[] rec = new byte[] { 90, 0, 0, 0, 0, 20, 0, 0, 16, 1, 
        0, 0, 0, 0, 0 };
    // Flag 0x40 makes spawnFromRecord set loop to 2, which hpPercent then replaces.
    sony20.Device.writeShort((short)64, rec, 13);
    // The pixel position becomes a cell index, and spawnFromRecord puts the actor at that cell's
    // centre.
    rec[2] = (byte)(col / camera.halfTileHeight);
    rec[3] = (byte)(row / camera.halfTileWidth);
    rec[4] = (byte)collisionMask;
    int id = spawnFromRecord(rec, 0);
    if (hpPercent <= 0)
      hpPercent = 0; 
    entities[id].loop = (byte)hpPercent;
    return id;
  }
  
  private int addSpriteAt(int stageId, int col, int row) {
    byte[] rec = new byte[] { 0, 0, 0, 0, 0, 21, 0, 0, 0, 0, 
        0, 0, 0, 0, 0 };
    // Flag word 0x408 includes 8, so rec[6] (75) becomes the item value rather than the point
    // value.
    sony20.Device.writeShort((short)1032, rec, 13);
    rec[0] = 80;
    rec[1] = (byte)stageId;
    rec[2] = (byte)(col / camera.halfTileHeight);
    rec[3] = (byte)(row / camera.halfTileWidth);
    rec[5] = DataLoader.scripts[stageId][2];
    rec[6] = 75;
    return spawnFromRecord(rec, 0);
  }
  
  private static int addActorSlot(int x1, int y1, int x2, int y2) {
    // Returns -1 once the block arrays are full, otherwise the new block's index.
    if (activeEntities >= blockLeft.length)
      return -1; 
    blockLeft[activeEntities] = x1;
    blockTop[activeEntities] = y1;
    blockRight[activeEntities] = x2;
    blockBottom[activeEntities] = y2;
    activeEntities++;
    return activeEntities - 1;
  }
  
  private void setPendingAction(int ticks, int direction) {
    EffectData player = gameState.move;
    // A pending turn resolves only once no entity with priority 100 or more and flag 2 remains.
    if (gameState.turn != 0) {
      boolean blocked = true;
      for (int i = 0; i < entityCount; i++) {
        if ((entities[i].priority >= 100 && (entities[i].flagMask & 0x2) != 0)) {
          blocked = false;
          break;
        } 
      } 
      if (blocked) {
        // money holds the stored direction. 1 fixes the left bound at the current view, 0 fixes
        // the right bound one screen past it.
        if (gameState.money == 1) {
          gameState.frameCount = 1;
          updateCamera(camera.cameraX, camera.minY, camera.maxX, camera.maxY);
        } else if (gameState.money == 0) {
          gameState.frameCount = 0;
          updateCamera(camera.minX, camera.minY, camera.cameraX + sony20.Screen.width, camera.maxY);
        } else {
          gameState.frameCount = -1;
        } 
        gameState.turn = 0;
        gameState.money = 0;
        gameState.timer = 20;
      } 
    } 
    if (ticks != 0) {
      adjustTimer2(Math.abs(ticks) + 60, true);
      camera.setFocus(player.x, 0, 0);
      // With no turn pending, the camera bounds widen by two screen widths towards the direction.
      if (gameState.turn == 0)
        if (direction == 1) {
          updateCamera(camera.cameraX, camera.minY, camera.cameraX + (sony20.Screen.width << 1), camera.maxY);
        } else if (direction == 0) {
          updateCamera(camera.cameraX - (sony20.Screen.width << 1), camera.minY, camera.cameraX + (sony20.Screen.width << 1), camera.maxY);
        }  
      gameState.turn = ticks;
      gameState.money = direction;
    } 
  }
  
  // Drops falling pickups from the top of the view, each followed by a landing sprite.
  private void spawnDrops(EffectData owner, int count, int team) {
    for (int n = 0; n < count; n++) {
      SpriteData drop;
      (drop = new SpriteData()).frame = new Frame();
      drop.frame.imageId = 68;
      drop.frame.index = 0;
      spriteLoader.load(drop.frame);
      // Drops start 64 pixels above the view.
      drop.x = camera.cameraX + (sony20.Screen.width >> 1) + randomBelow2(sony20.Screen.width >> 1);
      drop.y = camera.cameraY - 64;
      drop.vy = 128;
      drop.ax = 0;
      drop.ay = (short)(byte)(8 + randomBelow(8));
      drop.life = 6 + randomBelow(6);
      drop.originX = drop.x;
      drop.targetY = drop.y;
      int speed = drop.vy;
      // targetY uses the same velocity integration as updateSprites. With vy 128, ay 8 and life 6
      // it adds 17+18+19+20+21+22 = 117.
      for (int step = 0; step < drop.life; step++) {
        speed += drop.ay;
        drop.targetY += speed >> 3;
      } 
      drop.left = (byte)-(drop.frame.width >> 1);
      drop.top = (byte)-(drop.frame.height >> 1);
      drop.right = (byte)(drop.frame.width >> 1);
      drop.bottom = (byte)(drop.frame.height >> 1);
      // Flags 738 include 0x80, so the landing sprite held in next is queued only when the drop is
      // removed.
      drop.flags = 738;
      drop.owner = owner;
      drop.team = (byte)team;
      SpriteData landing;
      (landing = new SpriteData()).frame = new Frame();
      landing.frame.imageId = 68;
      landing.frame.index = 2;
      spriteLoader.load(landing.frame);
      landing.life = 3;
      landing.vy = -64;
      landing.ay = -8;
      landing.left = (byte)-(landing.frame.width >> 1);
      landing.top = (byte)-(landing.frame.height >> 1);
      landing.right = (byte)(landing.frame.width >> 1);
      landing.bottom = (byte)(landing.frame.height >> 1);
      // Flags 2082 include 0x800, so the landing sprite takes the drop's position when it is
      // queued.
      landing.flags = 2082;
      landing.owner = drop.owner;
      landing.team = (byte)team;
      drop.next = landing;
      addEffect(drop);
    } 
  }
  
  // Creates an actor from a 15-byte record; mode 1 takes raw signed cells relative to the player.
  private int spawnFromRecord(byte[] rec, int mode) {
    // Record layout: 0 priority, 1 typeId, 2 and 3 cell column and row, 4 direction, 5 image id, 6
    // point or item value, 7 speed, 8 group, 9 team, 10 talk id, 11 and 12 params, 13-14 flag
    // word.
    if (rec == null)
      return -1; 
    // At most 64 actors. A full table rejects the record with -1.
    if (entityCount >= 64)
      return -1; 
    short x;
    short y;
    if (mode == 1) {
      // Cells convert to the cell centre. With halfTileHeight 16, column 3 gives 3*16+8 = 56.
      x = (short)(rec[2] * camera.halfTileHeight + camera.halfTileHeight / 2);
      y = (short)(rec[3] * camera.halfTileWidth + camera.halfTileWidth / 2);
    } else {
      x = (short)(sony20.Device.unsigned(rec[2]) * camera.halfTileHeight + camera.halfTileHeight / 2);
      y = (short)(sony20.Device.unsigned(rec[3]) * camera.halfTileWidth + camera.halfTileWidth / 2);
    } 
    // Flag 0x20 marks a camera focus point rather than an actor, so no slot is used.
    if ((sony20.Device.readShort(rec, 13) & 0x20) != 0) {
      if (rec[1] > 0)
        camera.setFocus(x, rec[1], rec[4]); 
      return -1;
    } 
    if (mode == 1)
      x += gameState.move.x; 
    if (entities[entityCount] != null)
      clearUnitData(entities[entityCount]); 
    EffectData[] list = entities;
    int slot = entityCount;
    EffectData created = new EffectData();
    list[slot] = created;
    EffectData actor = created;
    created.sprite = new Frame();
    SpriteLoader.init(actor.sprite);
    actor.priority = rec[0];
    actor.typeId = rec[1];
    actor.x = x;
    actor.startX = x;
    actor.y = y;
    actor.startY = y;
    actor.startDirection = actor.direction = rec[4];
    actor.sprite.imageId = rec[5];
    actor.sprite.index = 0;
    actor.baseSpeed = actor.speed = (byte)(rec[7] / 1);
    actor.group = rec[8];
    actor.team = rec[9];
    actor.talkId = rec[10];
    actor.params[0] = rec[11];
    actor.params[1] = rec[12];
    // Only the low 16 flag bits come from the record. Higher bits such as 0x20000, 0x800000 and
    // 0x10000000 are set while running.
    actor.flagMask = sony20.Device.unsigned(sony20.Device.readShort(rec, 13));
    if ((actor.flagMask & 8) != 0) {
      actor.itemValueMax = actor.itemValue = (short)sony20.Device.unsigned(rec[6]);
    } else {
      actor.pointValueMax = actor.pointValue = (short)sony20.Device.unsigned(rec[6]);
    } 
    // The low bit of direction picks the facing frame.
    actor.sprite.index += actor.direction & 1;
    spriteLoader.load(actor.sprite);
    // The default box spans the sprite width centred on x and its full height above y. The box
    // table or readActorStats may replace it.
    actor.stage = (byte)-(actor.sprite.width >> 1);
    actor.lastKey = (byte)-actor.sprite.height;
    actor.subStage = (byte)(actor.sprite.width >> 1);
    actor.lastValue = 0;
    if (actor.typeId != 0)
      if ((actor.flagMask & 0x10) != 0) {
        byte[] boxes = DataLoader.data;
        int bp = DataLoader.boxOffset;
        int count = sony20.Device.unsigned(boxes[bp + 2]);
        bp += 3;
        if (actor.typeId <= count) {
          // Box entries are 6 bytes after a 3-byte header whose third byte is the count. A typeId
          // equal to the count is still read.
          int base = bp + actor.typeId * 6 + 2;
          actor.stage = boxes[base + 0];
          actor.lastKey = boxes[base + 1];
          actor.subStage = boxes[base + 2];
          actor.lastValue = boxes[base + 3];
        } 
      } else if ((actor.flagMask & 3) != 0) {
        readActorStats(actor, actor.typeId);
      }  
    if ((actor.flagMask & 0x40) != 0)
      actor.loop = 2; 
    if ((actor.flagMask & 1) != 0) {
      // A player record for another player type is dropped. entityCount stays, so the next spawn
      // overwrites the slot.
      if (gameState.playerType != actor.priority) {
        clearUnitData(entities[entityCount]);
        return -1;
      } 
      short[] stats = DataLoader.loadRecord(input, 1);
      actor.gauge = 0;
      actor.gaugeMax = stats[3];
      actor.stock = actor.stockMax = (byte)stats[4];
      gameState.move = actor;
    } 
    entityCount++;
    return entityCount - 1;
  }
  
  private static void addGauge(EffectData actor, int amount) {
    actor.gauge += amount;
    if (actor.gauge < 0)
      actor.gauge = 0; 
    if (actor.gauge >= actor.gaugeMax)
      actor.gauge = actor.gaugeMax; 
  }
  
  private void spawnHitSpark(EffectData actor) {
    SpriteData spark;
    (spark = new SpriteData()).owner = null;
    spark.frame = new Frame();
    spark.frame.imageId = 81;
    spark.frame.index = actor.direction & 1;
    spark.x = actor.x;
    spark.y = actor.y - actor.sprite.height;
    spark.vx = 0;
    spark.vy = 0;
    spark.life = 2;
    addEffect(spark);
  }
  
  private void spawnImpact(int x, int y) {
    SpriteData impact;
    (impact = new SpriteData()).owner = null;
    impact.frame = new Frame();
    impact.frame.imageId = 88;
    impact.frame.index = 0;
    impact.x = x;
    impact.y = y;
    impact.vx = 0;
    impact.vy = 0;
    impact.life = 2;
    addEffect(impact);
  }
  
  private static void addLife(EffectData actor, int amount) {
    actor.angle += amount;
    if (actor.angle < 0)
      actor.angle = 0; 
    if (actor.angle >= actor.offsetY)
      actor.angle = actor.offsetY; 
  }
  
  // Amounts of 1000 or more go to the score, smaller ones to the coin count.
  private static void addScore(int amount) {
    if (amount >= 1000) {
      gameState.score += amount;
      return;
    } 
    gameState.coins += amount;
  }
  
  private void addOverlay(SpriteData2 overlay) {
    SpriteData2[] list = this.effects;
    // Fills from the top index down. With all 64 slots taken, the overlay is dropped and
    // effectCount is unchanged.
    for (int i = 63; i >= 0; i--) {
      if (list[i] == null) {
        list[i] = overlay;
        effectCount++;
        return;
      } 
    } 
  }
  
  private void spawnDust(EffectData owner, int x, int y, int count) {
    for (int n = 0; n < count; n++) {
      SpriteData dust;
      (dust = new SpriteData()).frame = new Frame();
      dust.frame.imageId = 85;
      dust.frame.index = 0;
      spriteLoader.load(dust.frame);
      dust.x = x + randomBelow2(20) * 2;
      dust.y = y - randomBelow(10) * 2;
      dust.vy = -16;
      dust.ax = (short)(byte)randomBelow2(8);
      dust.ay = (short)(byte)(4 + randomBelow(8));
      dust.life = 5;
      dust.power = 5;
      dust.owner = owner;
      addEffect(dust);
    } 
  }
  
  private void startTalk(EffectData actor, int talkIndex) {
    // Bit 0x10000000 marks an actor already in a dialogue; it is set below.
    if ((actor.flagMask & 0x10000000) != 0)
      return; 
    if (talkData == null)
      talkData = input.loadResource("/talks.dat"); 
    for (int i = 0; i < dialogues.length; i++) {
      // A talk id already showing is not started twice.
      if (dialogues[i] != null && dialogues[i].talkId == talkIndex)
        return; 
    } 
    int slot;
    // find the first free dialogue slot
    for (slot = 0; slot < dialogues.length && dialogues[slot] != null; slot++) {}
    if (slot >= dialogues.length)
      return; 
    dialogues[slot] = actor;
    dialogues[slot].flagMask |= 0x10000000;
    dialogues[slot].talkOffset = sony20.Device.readShort(talkData, talkIndex * 2);
    dialogues[slot].talkPos = 0;
    updateCamera(camera.minX, camera.minY, camera.maxX, camera.maxY);
  }
  
  private static void clearSprites() {
    // Clears every slot up to effectCapacity, not just the first effectCount2.
    for (int i = effectCapacity - 1; i >= 0; i--) {
      if (effects2[i] != null) {
        effects2[i].frame = null;
        effects2[i].owner = null;
      } 
      effects2[i] = null;
    } 
    effectCount2 = 0;
  }
  
  private void updateSprites() {
    if (effectCount2 <= 0)
      return; 
    SpriteData[] list = effects2;
    for (int i = effectCount2 - 1; i >= 0; i--) {
      SpriteData sprite = list[i];
      sprite.life--;
      if (sprite.life > 0) {
        // Flag 8 sprites grow the box edge on the side of vx instead of moving.
        if ((sprite.flags & 8) != 0) {
          if (sprite.vx < 0) {
            sprite.left += sprite.vx >> 3;
          } else {
            sprite.right += sprite.vx >> 3;
          } 
        } else {
          sprite.vx += sprite.ax;
          sprite.vy += sprite.ay;
          sprite.x += sprite.vx >> 3;
          sprite.y += sprite.vy >> 3;
        } 
      } else {
        sprite.flags &= sony20.Device.unsigned(2);
        sprite.linger--;
        if ((sprite.flags & 8) != 0)
          sprite.linger = 0; 
      } 
    } 
    // Removal runs backwards, so shifting later entries down never skips an unvisited sprite. The
    // order of the rest is kept.
    for (int i = effectCount2 - 1; i >= 0; i--) {
      SpriteData sprite;
      // A sprite goes only after both life and linger are spent.
      if ((sprite = list[i]).life <= 0 && sprite.linger <= 0) {
        if ((sprite.flags & 4) != 0)
          spawnBurst(sprite.owner, sprite.x, sprite.y, 4, 3, sprite.team); 
        if ((sprite.flags & 0x80) != 0 && sprite.next != null) {
          if ((sprite.next.flags & 0x800) != 0) {
            sprite.next.x = sprite.x;
            sprite.next.y = sprite.y;
          } 
          addEffect(sprite.next);
        } 
        effects2[i].frame = null;
        effects2[i].owner = null;
        effects2[i].next = null;
        effects2[i] = null;
        for (int j = i; j < effectCount2 - 1; j++) {
          effects2[j] = effects2[j + 1];
          effects2[j + 1] = null;
        } 
        effectCount2--;
      } 
    } 
  }
  
  private void resetFadeStep() {
    fadeStep = 0;
  }
  
  private void initResult(int recordScore) {
    currentRank = -1;
    // A zero recordScore leaves the rank at -1, so nothing is saved.
    if (recordScore != 0)
      currentRank = insertHighScore(); 
    resultFade = 12;
    resultState = 0;
  }
  
  private void initOptions() {
    optionCursor = 0;
    optionDelay = 10;
    optionState = 0;
  }
  
  private void openPause() {
    enterState(9);
    paused = true;
    pauseState = 0;
  }
  
  private void initGameOver() {
    soundPlayer2.play(4, 1);
    gameOverState = 0;
  }
  
  private void openMessage(int mode, boolean systemMessage) {
    needsRepaint = true;
    this.systemMessage = systemMessage;
    message = null;
    textPos = 0;
    textLine = -1;
    textScroll = 0;
    textTimer = 0;
    textSpeed = 10;
    // Mode 8 only sets the duration and leaves messageActive and dialogOpen as they were.
    if (mode == 8) {
      messageDuration = 9999;
      return;
    } 
    messageActive = true;
    if (this.systemMessage) {
      messageDuration = 10;
      textColumns = 6;
      textRows = 2;
      // A system message while paused uses 7 columns.
      if (paused) {
        textColumns = 7;
        return;
      } 
    } else {
      dialogOpen = true;
      messageDuration = 20;
      textColumns = 6;
      textRows = 2;
    } 
  }
  
  private void initTitle() {
    soundPlayer2.play(0, 0);
    titleState = 0;
  }
  
  // Splits the image into 8x8 cells for the dissolve effect.
  private void startDissolve(Image image) {
    this.dissolveImage = image;
    // Rounds up so partial edge cells count. A 100x60 image gives 13 by 8 = 104 cells.
    dissolveCols = image.getWidth() / 8;
    if (image.getWidth() % 8 != 0)
      dissolveCols++; 
    dissolveRows = image.getHeight() / 8;
    if (image.getHeight() % 8 != 0)
      dissolveRows++; 
    dissolveCells = dissolveCols * dissolveRows;
    dissolveStep = 0;
  }
  
  private void initFade(int mode) {
    if (mode == 8) {
      fadeLevel = 80;
      return;
    } 
    fadeIn = true;
    fadeLevel = 0;
  }
  
  private static void markDown(EffectData actor, int param) {
    // Flag 0x20000 makes this run once per actor until it is cleared.
    if ((actor.flagMask & 0x20000) != 0)
      return; 
    actor.flagMask |= 0x20000;
    if ((actor.flagMask & 1) != 0) {
      if (actor.attackTimer <= 0)
        actor.comboStep = 0; 
      // The combo restarts when the attack timer has run out or the step has reached the count in
      // layers[0][0].
      if (actor.comboStep >= actor.layers[0][0])
        actor.comboStep = 0; 
      // Down frame is 10 plus twice the combo step plus facing, so step 1 with facing 1 gives 13.
      actor.sprite.index = 10 + (actor.comboStep << 1) + (actor.direction & 1);
      spriteLoader.load(actor.sprite);
    } 
    actor.downParam = param;
  }
  
  // A damage of 0 or less takes the attacker's own damage and plays the hit sound.
  private void applyHit(EffectData attacker, EffectData target, int damage) {
    if (attacker != null && target != null) {
      // Hits are ignored while the target has any of flags 0x818078. Every hit sets 0x800000, so
      // the target takes no further hit until that bit is cleared.
      if ((target.soundId & 5) == 0 && (target.flagMask & 0x818078) == 0) {
        // A target carrying 0x40000000 can be hit only by an attacker that also carries it.
        if ((attacker.flagMask & 0x40000000) == 0 && (target.flagMask & 0x40000000) != 0)
          return; 
        // Flag 4 targets are not damaged normally. They are marked hit, their life drops to 0 and
        // they are pushed 4 pixels away and 4 up.
        if ((target.flagMask & 4) != 0) {
          target.flagMask |= 0x800000;
          target.hitCount = 0;
          target.knockback = 0;
          target.angle = 0;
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
        if ((target.flagMask & 0x100) == 0)
          if (attacker.direction == 0) {
            tryMove(target, -6, 0);
          } else {
            tryMove(target, 6, 0);
          }  
        // The sound plays only when damage is exactly 0. A negative damage still falls back to
        // damageOf(attacker) below, but silently.
        if (damage == 0)
          if ((target.flagMask & 1) != 0) {
            soundPlayer2.play(9, 1);
          } else {
            soundPlayer2.play(13, 1);
          }  
        if ((target.flagMask & 0x180) == 0)
          target.hitCount++; 
        target.flagMask |= 0x800000;
        target.knockback = 2;
        if (target.sprite != null) {
          target.sprite.index = 4 + (target.direction & 1);
          spriteLoader.load(target.sprite);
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
          byte spread = target.subStage;
          // The impact is placed at the vertical middle of the attacker's current layer box: its
          // top offset plus half its height.
          int impactY = attacker.y + attacker.layers[attacker.layerIndex][2] + (attacker.layers[attacker.layerIndex][4] >> 1);
          // spread is kept at 1 or more before it goes to randomBelow2.
          if (spread <= 0)
            spread = 1; 
          spawnImpact(target.x + randomBelow2(spread), impactY);
        } 
        // hitCount 10 marks a target whose life has run out.
        if (target.angle <= 0)
          target.hitCount = 10; 
        return;
      } 
      return;
    } 
  }
  
  private void showBanner(int mode, boolean bannerVisible, int bannerId) {
    this.bannerId = bannerId;
    if (mode == 8) {
      bannerTimer = 80;
      return;
    } 
    this.bannerVisible = bannerVisible;
    bannerTimer = 0;
  }
  
  private void initCredits() {
    creditLine = 0;
    creditDelay = 12;
    creditState = 0;
  }
  
  private void startWait(int mode, int waitValue) {
    waitTimer = 30;
    if (mode == 8) {
      this.waitValue = 80;
      return;
    } 
    gameState.locked = true;
    this.waitValue = waitValue;
  }
  
  private void initClear() {
    soundPlayer2.play(2, 1);
    // Releases image bank entries 1 to 9.
    for (int i = 1; i < 10; i++)
      ImageBank.unload(i); 
    clearState = 0;
  }
  
  private void initStageIntro() {
    soundPlayer2.play(3, 1);
    stageIntroState = 0;
  }
  
  private void startPan(int panStepX, int panStepY, int panSteps) {
    focusActor = null;
    panSpeed = 0;
    this.panSteps = panSteps;
    this.panStepX = panStepX;
    this.panStepY = panStepY;
    panTargetX = panStartX = viewX * panStepX * panSteps;
    panTargetY = panStartY = viewY * panStepY * panSteps;
  }
  
  // Moves the view by fixed steps first, then towards the target, following the focus actor if set.
  private void updatePan() {
    if (panSteps > 0) {
      panSteps--;
      viewX += this.panStepX;
      viewY += this.panStepY;
    } else {
      int stepX = this.panStepX;
      int stepY = this.panStepY;
      if (focusActor != null) {
        followTarget(focusActor, followDelay);
        int speed;
        if ((speed = this.panSpeed) <= 0)
          speed = camera.halfTileHeight; 
        // While the target is more than four times speed away, the step becomes speed with the pan
        // step's sign. Y uses speed minus 2.
        if ((Math.abs(viewX - panTargetX) >> 2) >= speed)
          if (stepX < 0) {
            stepX = -speed;
          } else {
            stepX = speed;
          }  
        int limitY = speed - 2;
        if ((Math.abs(viewY - panTargetY) >> 2) >= limitY)
          if (stepY < 0) {
            stepY = -limitY;
          } else {
            stepY = limitY;
          }  
      } 
      viewX += stepX;
      // Clamping stops the view at the target instead of overshooting it.
      if (stepX < 0) {
        if (viewX <= panTargetX)
          viewX = panTargetX; 
      } else if (viewX >= panTargetX) {
        viewX = panTargetX;
      } 
      viewY += stepY;
      if (stepY < 0) {
        if (viewY <= panTargetY)
          viewY = panTargetY; 
      } else if (viewY >= panTargetY) {
        viewY = panTargetY;
      } 
    } 
    camera.scrollTo(viewX, viewY);
  }
  
  private void updateResultInput() {
    switch (resultState) {
      // State 20 waits for key 5, and updateResult then finishes at 80.
      case 20:
        if (input.isKeyPressed(5))
          resultState = 80; 
        break;
      default:
        break;
    } 
  }
  
  private boolean updateResult() {
    switch (resultState) {
      case 0:
        resultState = 10;
        break;
      case 10:
        resultState = 15;
        break;
      case 15:
        // Starting at 12 and falling by 2, the fade takes six frames.
        resultFade -= 2;
        if (resultFade <= 0)
          resultState = 20; 
        break;
      case 80:
      case 100:
        needsRepaint = true;
        // Only a ranked score (insertHighScore gave 0 or more) is saved.
        if (currentRank >= 0)
          saveChart(); 
        if (systemMessage)
          soundPlayer2.play(0, 0); 
        return true;
      default:
        break;
    } 
    return false;
  }
}

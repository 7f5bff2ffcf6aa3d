package obvavik;

import javax.microedition.lcdui.Canvas;

import sony20.DataUtil;
import sony20.Player;
import sony20.Screen;
import sony20.Sound;

/**
 * Main canvas for the game; holds the global game state and runs stage scripts through runScript.
 */
public final class GameCanvas extends Canvas implements Runnable {
int frame;
int step;
static int gameState;
int phase;
static final byte[] tableData;
static byte[] resourceData;
String message;
int selection;
int scroll;
int menuState;
static int globalTick;
static int pressedKeys;
static int heldKeys;
static int frameCounter;
static int delayCounter;
static StringBuffer textBuffer;
public static final int MARGIN;
public static final int SPACING;
int offsetX;
int[] values;
int mode;
int subState;
int waitTime;
int itemIndex;
int itemCount;
int pageIndex;
String title;
int listTop;
int listSize;
int boxX;
int boxY;
int boxWidth;
int boxHeight;
static int[] chartData;
static StageTable stageTable;
static ActionRunner actionRunner;
static TransitionEffect transition;
static TileMap tileMap;
static int stageIndex;
static final short[] shortTable;
static Player player;
static Sound sound;
static byte[] flagData;
TextBox textBox;
static ActorData actorData;
static EffectData[] actors;
static int actorCount;
byte[] scriptData;
static int scriptValue;
boolean attacking;
int lastKey;
ActorData[] saveSlots;

/**
 * Runs one script step for eff. The script position is endTime plus startTime, and every opcode
 * adds its own length to both pc and startTime, so the position survives between calls. Returns
 * true when there is no effect or script, or when the end opcode is reached; otherwise returns
 * false.
 */
private boolean runScript(EffectData eff) {
if (eff == null || scriptData == null) return true;
boolean yield = false;
int pc = eff.startTime + eff.endTime;
// A yield ends the work for this call. Opcodes that leave yield false go straight on to the next
// opcode in the same call.
while (!yield) {
EffectData actor;
EffectData other;
int amount;
short opco;
// opcodes from 8000 up mark a command that is already running; the base opcode is written back when it is done
switch (opco = DataUtil.readShort(scriptData, pc)) {
case 1:
pc = setActionPoints(eff, DataUtil.readInt(scriptData, pc + 2));
break;
case 2:
// Conditional jump on a flag bit. When it is not taken, 7 bytes are skipped: a 2-byte opcode, a
// 1-byte bit index and a 4-byte target.
if (isBitSet(DataUtil.unsignedByte(scriptData[pc + 2]))) {
pc = setActionPoints(eff, DataUtil.readInt(scriptData, pc + 3));
} else {
pc += 7;
eff.startTime += 7;
}
break;
case 3:
if (!isBitSet(DataUtil.unsignedByte(scriptData[pc + 2]))) {
pc = setActionPoints(eff, DataUtil.readInt(scriptData, pc + 3));
} else {
pc += 7;
eff.startTime += 7;
}
break;
case 4:
setBit(DataUtil.unsignedByte(scriptData[pc + 2]));
pc += 3;
eff.startTime += 3;
break;
case 5:
clearBit(DataUtil.unsignedByte(scriptData[pc + 2]));
pc += 3;
eff.startTime += 3;
break;
case 10:
textBox.setTextById(scriptData[pc + 3], 0, Screen.height - 60, 0, Screen.height - 60, 0, Screen.width, 60, 0L, 24);
pc += 4;
eff.startTime += 4;
yield = true;
break;
case 11:
// Yields on every call but only moves on once the text box has finished, so the script waits on
// the text.
if (textBox.isFinished()) {
pc += 2;
eff.startTime += 2;
}
yield = true;
break;
case 12:
case 8012:
if (opco < 8000) {
Sound.play(DataUtil.readShort(scriptData, pc + 2));
DataUtil.writeShort((short) 8012, scriptData, pc);
} else {
if (Sound.isPlaying()) {
yield = true;
break;
}
DataUtil.writeShort((short) 12, scriptData, pc);
pc += 4;
eff.startTime += 4;
}
yield = true;
break;
case 24:
attacking = false;
if (scriptData[pc + 2] == 1) attacking = true;
pc += 3;
eff.startTime += 3;
yield = true;
break;
case 25:
other = actorAt(scriptData[pc + 2]);
if (scriptData[pc + 3] == 1) followTarget(other, 1);
else followTarget(other, 0);
pc += 4;
eff.startTime += 4;
yield = true;
break;
case 26:
setMoveTarget(scriptData[pc + 2] * tileMap.halfTileHeight, scriptData[pc + 3] * tileMap.halfTileWidth, tileMap.halfTileWidth, 0);
pc += 4;
eff.startTime += 4;
yield = true;
break;
case 27:
case 8027:
if (opco < 8000) {
setCameraTarget(scriptData[pc + 2], scriptData[pc + 3], scriptData[pc + 4]);
DataUtil.writeShort((short) 8027, scriptData, pc);
} else {
if (hasMoved()) {
yield = true;
break;
}
DataUtil.writeShort((short) 27, scriptData, pc);
pc += 5;
eff.startTime += 5;
}
yield = true;
break;
case 28:
setMoveTarget(scriptData[pc + 2] * tileMap.halfTileHeight, scriptData[pc + 3] * tileMap.halfTileWidth, scriptData[pc + 4], 1);
pc += 5;
eff.startTime += 5;
yield = true;
break;
case 29:
// Waits until hasMoved() returns false, then moves past the 2-byte opcode.
if (hasMoved()) yield = true; else {
pc += 2;
eff.startTime += 2;
}
yield = true;
break;
case 30:
player.play(scriptData[pc + 2], scriptData[pc + 3]);
pc += 4;
eff.startTime += 4;
yield = true;
break;
case 31:
stageIndex = scriptData[pc + 2];
// A value of 1 in the second operand takes the state-200 path. Otherwise column 9 of the stage
// entry chooses between a fade to state 300 and transition 13 to state 30.
if (scriptData[pc + 3] == 1) {
stopFanfare();
gameState = 200;
} else {
if (StageTable.entries[stageIndex][9] > 0) {
startFade(1, true, -1);
gameState = 300;
} else {
transition.start(13);
gameState = 30;
}
}
pc += 4;
eff.startTime += 4;
yield = true;
break;
case 32:
startFade(1, true, -1);
gameState = 300;
pc += 2;
eff.startTime += 2;
yield = true;
break;
case 39:
resetTimerO();
gameState = 9999;
pc += 2;
eff.startTime += 2;
yield = true;
break;
case 51:
actor = actorAt(scriptData[pc + 2]);
if (actor == null) {
pc += 4;
eff.startTime += 4;
yield = true;
break;
}
if (actor.target != null) {
actor.target.kind = scriptData[pc + 3];
actionRunner.step(actor.target);
}
pc += 4;
eff.startTime += 4;
yield = true;
break;
case 52:
actor = actorAt(scriptData[pc + 2]);
if (actor == null) {
pc += 4;
eff.startTime += 4;
yield = true;
break;
}
if (actor.target != null) {
actor.target.maxHp = -1;
actor.target.timer = scriptData[pc + 3];
}
pc += 4;
eff.startTime += 4;
yield = true;
break;
case 55:
case 8055:
actor = actorAt(scriptData[pc + 2]);
if (actor == null) {
pc += 3;
eff.startTime += 3;
yield = true;
break;
}
if (actor.target == null) {
pc += 3;
eff.startTime += 3;
yield = true;
break;
}
if (opco < 8000) {
DataUtil.writeShort((short) 8055, scriptData, pc);
yield = true;
break;
}
actionRunner.step(actor.target);
// The low bit of the target's mp marks that the action has finished. It is cleared before moving
// on, so the next use of this opcode waits again.
if ((actor.target.mp & 1) == 0) {
yield = true;
break;
}
actor.target.mp &= DataUtil.complement(1);
DataUtil.writeShort((short) 55, scriptData, pc);
pc += 3;
eff.startTime += 3;
yield = true;
break;
case 56:
SpriteData effect = new SpriteData();
effect.link = new Sprite();
effect.link.tileX = scriptData[pc + 2];
effect.link.tileY = scriptData[pc + 3];
effect.score = DataUtil.readShort(scriptData, pc + 4);
effect.count = DataUtil.readShort(scriptData, pc + 6);
effect.state = scriptData[pc + 8] << 3;
effect.value = scriptData[pc + 9] << 3;
effect.time = DataUtil.readShort(scriptData, pc + 10);
effect.frame = 0;
effect.flag = scriptData[pc + 12];
addEffect(effect);
pc += 13;
eff.startTime += 13;
yield = true;
break;
case 57:
case 8057:
if (opco < 8000) {
DataUtil.writeShort((short) 8057, scriptData, pc);
yield = true;
break;
}
if (!isFree(scriptData[pc + 2], scriptData[pc + 3])) {
yield = true;
break;
}
DataUtil.writeShort((short) 57, scriptData, pc);
pc += 4;
eff.startTime += 4;
yield = true;
break;
case 61:
actor = actorAt(scriptData[pc + 2]);
if (actor != null) {
actor.destX = -1;
actor.destY = -1;
actor.stepX = scriptData[pc + 3];
actor.stepY = scriptData[pc + 4];
actor.duration = scriptData[pc + 5];
actor.speedTime |= 0x80000;
}
pc += 6;
eff.startTime += 6;
yield = false;
break;
case 62:
actor = actorAt(scriptData[pc + 2]);
if (actor != null) {
amount = scriptData[pc + 5];
// Tile operands are turned into the centre of the cell by adding half a cell.
actor.destX = scriptData[pc + 3] * tileMap.halfTileHeight + tileMap.halfTileHeight / 2;
actor.destY = scriptData[pc + 4] * tileMap.halfTileWidth + tileMap.halfTileWidth / 2;
// The duration is the larger of the two step counts plus one. With dx 40, dy -25 and amount 8: 5
// and 3, so the duration is 6. The operand at pc+5 must not be zero.
int stepsX = Math.abs((actor.destX - actor.hitZ) / amount);
int stepsY = Math.abs((actor.destY - actor.counter) / amount);
actor.duration = stepsX;
if (stepsY > stepsX) actor.duration = stepsY;
actor.duration++;
actor.stepX = 0;
actor.stepY = 0;
actor.speedTime |= 0x80000000;
}
pc += 6;
eff.startTime += 6;
yield = false;
break;
case 63:
actor = actorAt(scriptData[pc + 2]);
if (actor != null) actor.speedTime |= 0x4000;
pauseFor(8);
pc += 3;
eff.startTime += 3;
yield = false;
break;
case 64:
actor = actorAt(scriptData[pc + 2]);
if (actor != null) actor.speedTime &= DataUtil.complement(16384);
pc += 3;
eff.startTime += 3;
yield = false;
break;
case 65:
case 8065:
if (opco < 8000) {
DataUtil.writeShort((short) 8065, scriptData, pc);
yield = true;
break;
}
// Only actors with bit 31 of speedTime set (a linear move) or gravity bit 0 set (an arc) are
// advanced.
for (int idx = actorCount - 1; idx >= 0; idx--) {
actor = actors[idx];
if ((actor.speedTime & 0x80000000) == 0 && (actor.gravity & 1) == 0) continue;
actor.duration--;
if (actor.duration > 0) {
if ((actor.gravity & 1) != 0) {
if (actor.target.posX != null) {
SpriteData2 iconSprite = new SpriteData2();
iconSprite.frameTime = 3;
iconSprite.width = actor.target.posX.actionId;
iconSprite.flipType = actor.target.posX.pose;
iconSprite.dataOffset = actor.target.posX.frameIndex;
iconSprite.minX = actor.target.posX.scale;
iconSprite.frameCount = actor.target.posX.moveSpeed;
iconSprite.minY = (short) (actor.hitZ + actor.target.posX.offsetX);
iconSprite.maxY = (short) (actor.counter + actor.target.posX.offsetY);
addIconToList(iconSprite);
}
SpriteData2 iconSprite2 = new SpriteData2();
iconSprite2.frameTime = 3;
iconSprite2.width = actor.target.actionId;
iconSprite2.flipType = actor.target.pose;
iconSprite2.dataOffset = actor.target.frameIndex;
iconSprite2.minX = actor.target.scale;
iconSprite2.frameCount = actor.target.moveSpeed;
iconSprite2.minY = (short) (actor.hitZ + actor.target.offsetX);
iconSprite2.maxY = (short) (actor.counter + actor.target.offsetX);
addIconToList(iconSprite2);
// Arc motion: maxZ is added to stepY each frame as gravity. Positions move by step >> 3, so steps
// are in eighths of a pixel.
actor.stepX += actor.minZ;
actor.stepY += actor.maxZ;
actor.hitZ += actor.stepX >> 3;
actor.counter += actor.stepY >> 3;
} else {
if (actor.destX >= 0 && actor.destY >= 0) {
// Scaling by 1000 and dividing back gives dx / duration, then the result is cut to a byte. With dx
// 50 and duration 6: 50000 / 6 = 8333, 8333 / 1000 = 8.
actor.stepX = (byte) ((actor.destX - actor.hitZ) * 1000 / actor.duration / 1000);
actor.stepY = (byte) ((actor.destY - actor.counter) * 1000 / actor.duration / 1000);
}
// repeat holds the facing: 0 when moving left, 1 otherwise. The action timer becomes 2 or 3 to
// match it.
if (actor.stepX < 0) actor.repeat = 0;
else actor.repeat = 1;
tryMove(actor, actor.stepX, actor.stepY);
actor.speedTime |= 0x80000000;
actor.target.timer = 2 + (actor.repeat & 1);
}
actionRunner.step(actor.target);
} else {
// When the duration runs out, the actor is snapped to its destination and both motion flags are
// cleared.
actor.hitZ = actor.destX;
actor.counter = actor.destY;
actor.speedTime &= DataUtil.complement(Integer.MIN_VALUE);
actor.gravity &= DataUtil.complement(1);
DataUtil.writeShort((short) 65, scriptData, pc);
pc += 2;
eff.startTime += 2;
}
}
yield = true;
break;
case 66:
actor = actorAt(scriptData[pc + 2]);
if (actor != null) actor.speedTime &= DataUtil.complement(32768);
pc += 3;
eff.startTime += 3;
yield = false;
break;
case 67:
actor = actorAt(scriptData[pc + 2]);
if (actor != null) actor.speedTime |= 0x8000;
pc += 3;
eff.startTime += 3;
yield = false;
break;
case 68:
actor = actorAt(scriptData[pc + 2]);
if (actor != null) {
actor.target.timer = actor.target.timer / 2 * 2 + (actor.repeat & 1);
actionRunner.step(actor.target);
}
pc += 4;
eff.startTime += 4;
yield = false;
break;
case 69:
actor = actorAt(scriptData[pc + 2]);
if (actor != null) {
amount = scriptData[pc + 5];
actor.destX = scriptData[pc + 3] * tileMap.halfTileHeight + tileMap.halfTileHeight / 2;
actor.destY = scriptData[pc + 4] * tileMap.halfTileWidth + tileMap.halfTileWidth / 2;
actor.friction = actor.counter;
int stepsX = Math.abs((actor.destX - actor.hitZ) / amount);
int riseY = (actor.destY - actor.counter) / amount;
actor.duration = stepsX;
actor.duration++;
// The arc starts with stepY -120, which is 15 pixels upward per frame. The stepX operand must give
// at least 1 step, or duration / 2 is zero. Example: dx 64, amount 8, riseY 0 gives duration 9,
// stepX 56 and maxZ 120 / 4 = 30, so stepY reaches 0 after 4 frames.
actor.stepX = (actor.destX - actor.hitZ) / actor.duration << 3;
actor.stepY = -120;
if (riseY < 0) actor.stepY += riseY << 3;
actor.minZ = 0;
actor.maxZ = (short) (120 / (actor.duration / 2) + (riseY / (actor.duration / 2) << 3));
actor.gravity |= 1;
}
pc += 6;
eff.startTime += 6;
yield = false;
break;
case 70:
actor = actorAt(scriptData[pc + 2]);
if (actor != null) {
if (scriptData[pc + 3] == 0) {
// Bits 16 to 19 of soundId (mask 0xF0000) hold a 4-bit value. An operand of 0 just clears them.
actor.soundId &= DataUtil.complement(983040);
} else {
actor.soundId &= DataUtil.complement(983040);
actor.soundId |= scriptData[pc + 3] << 16 & 983040;
}
}
pc += 4;
eff.startTime += 4;
yield = false;
break;
case 71:
adjustBits(scriptData[pc + 2], scriptData[pc + 3]);
pc += 4;
eff.startTime += 4;
yield = false;
break;
case 72:
spawnAt((EffectData) null, (int) scriptData[pc + 2], (int) scriptData[pc + 3]);
pc += 4;
eff.startTime += 4;
yield = false;
break;
case 75:
updateCamera(DataUtil.unsignedByte(scriptData[pc + 2]) * tileMap.tileHeight, tileMap.minY, DataUtil.unsignedByte(scriptData[pc + 3]) * tileMap.tileHeight, tileMap.maxY);
pc += 4;
eff.startTime += 4;
yield = false;
break;
case 81:
actorData.dy = DataUtil.unsignedByte(scriptData[pc + 2]);
actorData.targetX = DataUtil.unsignedByte(scriptData[pc + 3]);
pc += 4;
eff.startTime += 4;
yield = false;
break;
case 82:
scriptValue = DataUtil.readShort(scriptData, pc + 2);
pc += 4;
eff.startTime += 4;
yield = false;
break;
case 91:
amount = DataUtil.readShort(scriptData, pc + 2);
int row = DataUtil.readShort(scriptData, pc + 3);
int rowLength = DataUtil.readShort(scriptData, pc + 4);
// Sets cell bits on a horizontal run of rowLength cells. Case 92 does the same for a vertical run.
for (int col = amount; col < amount + rowLength; col++) tileMap.setCellBits(col, row, scriptData[pc + 5]);
pc += 6;
eff.startTime += 6;
yield = false;
break;
case 92:
amount = DataUtil.readShort(scriptData, pc + 2);
int firstRow = DataUtil.readShort(scriptData, pc + 3);
int colLength = DataUtil.readShort(scriptData, pc + 4);
for (int rowIndex = firstRow; rowIndex < firstRow + colLength; rowIndex++) tileMap.setCellBits(amount, rowIndex, scriptData[pc + 5]);
pc += 6;
eff.startTime += 6;
yield = false;
break;
case 95:
case 8095:
if (opco > 8000) {
// Each frame, actors inside the area are moved by the shift. The area moves with them, so the same
// actors stay inside it. shiftSteps 3 gives three shifting frames (2, 1, 0) before it reaches -1
// and the opcode ends.
actorData.shiftSteps--;
if (actorData.shiftSteps >= 0) {
int left = actorData.areaX;
int top = actorData.areaY;
int right = actorData.areaX + actorData.areaWidth;
int bottom = actorData.areaY + actorData.areaHeight;
for (int remaining = actorCount; remaining > 0; remaining--) {
other = actors[actorCount - remaining];
// Only actors with no 0xa000 bits and at least one 0x5f bit in speedTime are shifted.
if ((other.speedTime & 0xa000) == 0 && (other.speedTime & 0x5f) != 0 && other.hitZ >= left && other.counter >= top && other.hitZ <= right && other.counter <= bottom) {
other.hitZ += actorData.shiftX;
other.counter += actorData.shiftY;
}
}
actorData.areaX += actorData.shiftX;
actorData.areaY += actorData.shiftY;
yield = true;
break;
}
actorData.shiftSteps = 0;
DataUtil.writeShort((short) 95, scriptData, pc);
pc += 9;
eff.startTime += 9;
yield = true;
break;
}
// The first visit stores the area in pixels and rewrites the opcode with yield false. The shifted
// form therefore runs in this same call and applies the first shift at once.
actorData.areaX = DataUtil.unsignedByte(scriptData[pc + 2]) * tileMap.halfTileHeight;
actorData.areaY = DataUtil.unsignedByte(scriptData[pc + 3]) * tileMap.halfTileWidth;
actorData.areaWidth = DataUtil.unsignedByte(scriptData[pc + 4]) * tileMap.halfTileHeight;
actorData.areaHeight = DataUtil.unsignedByte(scriptData[pc + 5]) * tileMap.halfTileWidth;
actorData.shiftX = scriptData[pc + 6];
actorData.shiftY = scriptData[pc + 7];
actorData.shiftSteps = scriptData[pc + 8];
DataUtil.writeShort((short) 8095, scriptData, pc);
yield = false;
break;
case 32767:
// End of script: startTime is reset so the next run starts at endTime again, and bit 28 is cleared
// on both the effect and the leader.
eff.startTime = 0;
eff.speedTime &= DataUtil.complement(268435456);
actorData.leader.speedTime &= DataUtil.complement(268435456);
followTarget(actorData.leader, 1);
pauseFor(1);
tileMap.restoreView();
removeEnemy(eff.volume);
return true;
default:
// Unknown opcodes are skipped as 2 bytes.
pc += 2;
eff.startTime += 2;
yield = true;
break;
}
}
return false;
}

// Save utility functions
private static void saveChart() {
Object holder = null;
byte[] buffer = new byte[256];
DataUtil.openRecord("chart", buffer, buffer.length);
int pos = 0;
// Each entry takes 4 bytes.
for (int i = 0; i < chartData.length; i++) {
DataUtil.writeInt(chartData[i], buffer, pos);
pos += 4;
}
// The record is written only when the data is under 256 bytes, so at most 63 entries are stored.
if (pos < buffer.length) DataUtil.writeRecord(buffer, pos);
DataUtil.closeRecord();
}

private void saveSlot(int slot) {
// Slot numbers past the end of saveSlots are ignored.
if (slot >= saveSlots.length) return;
try {
Object holder = null;
byte[] buffer = new byte[256];
DataUtil.openRecord("save_32-" + slot, buffer, buffer.length);
int pos = 0;
// Placeholder; it is overwritten with the record length once all fields are written.
DataUtil.writeInt(0, buffer, pos);
pos += 4;
DataUtil.writeInt(stageIndex, buffer, pos);
pos += 4;
buffer[pos] = actorData.level;
pos++;
buffer[pos] = actorData.mode;
pos++;
buffer[pos] = actorData.stage;
pos++;
buffer[pos] = actorData.flags;
pos++;
DataUtil.writeInt(actorData.score, buffer, pos);
pos += 4;
DataUtil.writeInt(actorData.playTime, buffer, pos);
pos += 4;
// pending is added into total before it is written, so saving changes actorData even if the write
// fails.
actorData.total += actorData.pending;
actorData.pending = 0;
DataUtil.writeInt(actorData.total, buffer, pos);
pos += 4;
DataUtil.writeShort(actorData.count, buffer, pos);
pos += 2;
buffer[pos] = actorData.kind;
pos++;
DataUtil.writeShort(actorData.amount, buffer, pos);
pos += 2;
buffer[pos] = actorData.rank;
pos++;
DataUtil.writeShort(actorData.points, buffer, pos);
pos += 2;
// The field order and widths from here on make up the record layout.
DataUtil.writeShort(actorData.leader.dy, buffer, pos);
pos += 2;
DataUtil.writeShort(actorData.leader.delay, buffer, pos);
pos += 2;
DataUtil.writeShort(actorData.leader.gold, buffer, pos);
pos += 2;
buffer[pos] = actorData.leader.move;
pos++;
DataUtil.writeInt(actorData.leader.soundId, buffer, pos);
pos += 4;
DataUtil.writeShort(actorData.leader.flags, buffer, pos);
pos += 2;
DataUtil.writeShort(actorData.leader.cooldown, buffer, pos);
pos += 2;
buffer[pos] = actorData.leader.defense;
pos++;
buffer[pos] = actorData.leader.targetX;
pos++;
for (int i3 = 0; i3 < flagData.length; i3++) {
buffer[pos] = flagData[i3];
pos++;
}
// The length is stored and the record written only when everything fits in under 256 bytes.
if (pos < buffer.length) {
DataUtil.writeInt(pos, buffer, 0);
DataUtil.writeRecord(buffer, pos);
}
DataUtil.closeRecord();
} catch (Exception ex) {
}
}
}

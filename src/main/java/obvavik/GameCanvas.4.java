package obvavik;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas
implements Runnable {
    int animFrame;
    int tickCounter;
    static int gameState2;
    int scrollOffset;
    static final byte[] DIR_DX;
    static byte[] blockBuffer;
    String message;
    int phase;
    int scrollY;
    int retryCount;
    static int bufferPos;
    static int cameraX;
    static int cameraY;
    static int maxRow;
    static int minCol;
    static int fadeLevel2;
    static StringBuffer logBuffer;
    public static final int screenWidth;
    public static final int screenHeight;
    int initFlag;
    int[] flags;
    int[] posYs;
    int actionCount;
    int dataPhase;
    int bonusDamage;
    int bonusTimer;
    int actionPoints;
    int commandMode;
    int lastTick;
    int introState;
    int facing;
    int flagMask;
    int attackFlag;
    static int[] cellCosts;
    static DataLoader hero;
    static ActionRunner spriteRenderer;
    static TransitionEffect soundPlayer;
    static ImageCache imageCache;
    static TileMap camera;
    static int currentLevel;
    static final byte[] fontData;
    static final short[] actionTable;
    static sony20.Drawer drawer;
    static sony20.SoundPlayer soundPlayer2;
    static sony20.AudioEngine audioEngine;
    static sony20.Resources input;
    Intro hud;
    static byte[] aiScript;
    static int activeEntities;
    static int[] blockLeft;
    TextBox battleScreen;
    static ActorData gameState;
    static EffectData[] entities;
    static int entityCount;
    static int attackCooldown;
    int bufferSize;
    static Random random;

    // Per-frame update of the player unit: timed buffs, level-ups, item pickups and region exits.
    private void updateEntity() {
        EffectData data;
        if ((data = gameState.move) == null) {
            return;
        }
        // No per-frame update happens while the unit has any of these state bits set.
        if ((data.speedTime & 0x10004000) != 0) {
            return;
        }
        if ((data.soundId & 1) != 0) {
            return;
        }
        GameCanvas.transferGold();
        updateTransition2();
        // posX counts down each frame. When it reaches 0, posY is cleared too.
        gameState.posX--;
        if (gameState.posX < 0) {
            gameState.posY = 0;
            gameState.posX = 0;
        }
        // Timed buffs: each soundId bit is set while its counter runs and cleared when the counter
        // reaches 0, and agility and luck also undo their stat bonus at that point.
        if ((data.soundId & 4) != 0) {
            gameState.intellect--;
            if (gameState.intellect <= 0) {
                gameState.intellect = 0;
                data.soundId &= sony20.Resources.invert(4);
            }
        }
        if ((data.soundId & 8) != 0) {
            gameState.agility--;
            if (gameState.agility <= 0) {
                data.flagA -= gameState.group;
                gameState.agility = 0;
                data.soundId &= sony20.Resources.invert(8);
            }
        }
        if ((data.soundId & 2) != 0) {
            gameState.luck--;
            if (gameState.luck <= 0) {
                data.range -= gameState.mode;
                gameState.luck = 0;
                data.soundId &= sony20.Resources.invert(2);
            }
        }
        if (data.power >= data.offsetX) {
            if ((data.soundId & 0x20) == 0) {
                data.soundId |= 0x20;
            }
        } else {
            data.soundId &= sony20.Resources.invert(32);
        }
        this.applyTile(camera.getFlags(data.hitZ), camera.getExtra(data.hitZ));
        if ((data.speedTime & 0x40000000) != 0) {
            return;
        }
        // The level-up threshold is targetY. The record for the new level supplies the next
        // threshold in flags[0] and the four stat increments.
        if (gameState.mp >= gameState.targetY) {
            gameState.mp -= gameState.targetY;
            gameState.animFrame++;
            if (gameState.animFrame < DataLoader.rowCount) {
                short[] flags = DataLoader.loadRecord(GameCanvas.input, gameState.animFrame);
                gameState.targetY = flags[0];
                data.offsetY += flags[1];
                data.range += flags[2];
                data.offsetX += flags[3];
                data.weight += flags[4];
                data.soundId &= sony20.Resources.invert(32);
                this.clearEffectsFor(data, 84);
                // The message lists the increments in the order flags[1], flags[3], flags[2],
                // flags[4], which differs from the order they are applied above.
                String text = new StringBuffer().append("%C2\u7b49\u7d1a").append(gameState.animFrame).append(": ").append("\u751f\u547d").append("%C0+").append(flags[1]).append(" %C2").append("\u6c23\u529b").append("%C0+").append(flags[3]).append(" %C2").append("\u529b\u91cf").append("%C0+").append(flags[2]).append(" %C2").append("\u9023\u64ca").append("%C0+").append(flags[4]).toString();
                battleScreen.setText(text, 0, sony20.Drawer.height - 36, 0, sony20.Drawer.height - 36, 0, sony20.Drawer.width / 12 * 12, 36, 2500L, 24);
                soundPlayer2.play(5, 1);
                sony20.AudioEngine.vibrate(2500);
                // Each event sets gameState2 and returns, so at most one level-up, extra-life,
                // stat message or region change is handled per call.
                gameState2 = 60;
                return;
            }
            // At the last level, the level stays clamped to rowCount.
            gameState.animFrame = (byte) DataLoader.rowCount;
        }
        // kind stops rising after 7. Each step needs startFrame to reach the next value in
        // DataLoader.values.
        if (gameState.kind <= 6 && gameState.startFrame >= DataLoader.values[gameState.kind]) {
            gameState.kind++;
            gameState.comboCount++;
            battleScreen.setText("+1 UP", 0, sony20.Drawer.height - 36, 0, sony20.Drawer.height - 36, 0, drawer.stringWidth("+1 UP") + 36, 36, 2500L, 24);
            soundPlayer2.play(15, 1);
            sony20.AudioEngine.vibrate(2500);
            gameState2 = 60;
            return;
        }
        int unitIndex;
        if ((unitIndex = findTargetUnit(data)) >= 0) {
            soundPlayer2.play(6, 1);
            byte itemType = DataLoader.scripts[entities[unitIndex].alpha][0];
            // This binds as (256 + b) & 0xFF, so the 256 is masked away and the result is the
            // script byte read as unsigned, 0 to 255; a byte of -56 gives 200.
            int itemValue = 256 + DataLoader.scripts[entities[unitIndex].alpha][1] & 0xFF;
            removeUnitAt(unitIndex);
            if (itemType == 1) {
                // The item removed above is read before removal, because removal may reuse the
                // slot.
                subtractHealth(data, itemValue);
                SpriteData spriteData;
                (spriteData = new SpriteData()).owner = data;
                spriteData.link = new Sprite();
                spriteData.link.tileX = 82;
                spriteData.link.tileY = 0;
                spriteData.score = data.hitZ;
                spriteData.count = data.counter;
                spriteData.state = 0;
                spriteData.value = 0;
                spriteData.frame = 1;
                spriteData.time = 4;
                addEffect(spriteData);
            } else if (itemType == 2) {
                gameState.agility = 225;
                gameState.group = (byte) itemValue;
                // The bonus is added only when the bit was not already set. A repeat pickup
                // refreshes the timer without stacking the bonus.
                if ((data.soundId & 8) == 0) {
                    data.flagA += gameState.group;
                }
                data.soundId |= 8;
            } else if (itemType == 3) {
                gameState.intellect = 300;
                data.soundId |= 4;
            } else if (itemType == 4) {
                gameState.luck = 450;
                gameState.mode = (byte) itemValue;
                if ((data.soundId & 2) == 0) {
                    data.range += gameState.mode;
                }
                data.soundId |= 2;
            } else {
                if (itemType == 5) {
                    String text = new StringBuffer().append("\u529b\u91cf +").append(itemValue).toString();
                    data.range += itemValue;
                    battleScreen.setText(text, 0, sony20.Drawer.height - 36, 0, sony20.Drawer.height - 36, 0, drawer.stringWidth(text) + 36, 36, 2500L, 24);
                    sony20.AudioEngine.vibrate(1500);
                    gameState2 = 60;
                    return;
                }
                gameState.hitType++;
                // The count is capped at 99.
                if (gameState.hitType >= 99) {
                    gameState.hitType = 99;
                }
            }
        }
        int region;
        // A region change only happens on turn 0. A region with a positive entry 9 uses a fade,
        // otherwise a plain transition.
        if (gameState.turn == 0 && (region = GameCanvas.findRegion(data.hitZ, data.counter)) > 0) {
            currentLevel = region;
            sony20.AudioEngine.vibrate(1000);
            if (DataLoader.entries[currentLevel][9] > 0) {
                this.startFade(1, true, -1);
                gameState2 = 300;
                return;
            }
            soundPlayer.start(13);
            gameState2 = 30;
            return;
        }
    }

    private static int randomBelow(int n) {
        // Masking off the sign bit keeps the result within 0 to n - 1. n must be positive.
        return (random.nextInt() & Integer.MAX_VALUE) % n;
    }

    private static int randomBelow2(int n) {
        // With no sign mask, the result ranges from -(n - 1) to n - 1.
        return random.nextInt() % n;
    }

    private void applyRecords(int n, boolean bl) {
        byte[] record = new byte[16];
        short start;
        // Each record is a 2-byte marker plus 15 bytes of data, a 17-byte stride starting at the
        // offset stored at n * 2. A marker of 0x7FFF ends the list.
        for (int i = start = sony20.Resources.readShort(blockBuffer, n * 2); i < blockBuffer.length; i += 15) {
            short marker = sony20.Resources.readShort(blockBuffer, i);
            i += 2;
            if (marker == 0x7FFF) {
                return;
            }
            // Indexes above 60 apply records in mode 1, all others in mode 0. When bl is false,
            // the list is only walked.
            if (n > 60) {
                System.arraycopy(blockBuffer, i, record, 0, 15);
                if (bl) {
                    this.applyRecord(record, 1);
                }
            } else {
                System.arraycopy(blockBuffer, i, record, 0, 15);
                if (bl) {
                    this.applyRecord(record, 0);
                }
            }
        }
    }

    private static void loadAiData() {
        // Dropping the old script first lets it be reclaimed while the new one loads.
        aiScript = null;
        aiScript = input.load("/AI.dat");
    }

    // Runs the unit's AI script opcodes until one of them ends this tick.
    private boolean runAiScript(EffectData effectData) {
        // Flag 0x400000 zeroes the countdown, so a unit in that state acts on every call.
        if ((effectData.speedTime & 0x400000) != 0) {
            effectData.blend = 0;
        }
        if ((effectData.speedTime & 0x24000) != 0) {
            return false;
        }
        // blend is a countdown, so the script runs only once every pauseFrames calls. A
        // pauseFrames of 1 or less runs it every call.
        effectData.blend--;
        if (effectData.blend > 0) {
            return false;
        }
        effectData.blend = effectData.pauseFrames;
        byte[] script = GameCanvas.aiScript;
        // When startY is 0, the script start is reloaded from the 16-bit offset table at type * 2,
        // and the cursor goes back to the start. This is how opcodes 2 and 17 switch scripts.
        if (effectData.startY == 0) {
            effectData.startY = sony20.Resources.readShort(script, effectData.type << 1);
            effectData.startX = 0;
        }
        boolean running = true;
        while (running) {
            // An AI record has its opcode at pos and its operands from pos + 2. Each case adds its
            // own record length to startX (6, 5, 4, 3, 8 or 2 bytes), so changing an operand
            // layout means changing that step too.
            int pos = effectData.startY + effectData.startX;
            byte opcode = script[pos];
            switch (opcode) {
                case 2:
                    effectData.type = script[pos + 2];
                    effectData.startY = 0;
                    break;
                case 11:
                    if ((effectData.speedTime & 0x500000) == 0) {
                        int reach = script[pos + 2] * camera.cellWidth;
                        int distX = Math.abs(gameState.move.hitZ - effectData.hitZ);
                        int roll = randomBelow(100);
                        // The chase is skipped when the roll exceeds the percent operand or the
                        // player is out of reach. Flag 0x4000000, set by opcode 14, bypasses both
                        // tests.
                        if ((effectData.speedTime & 0x4000000) == 0 && (roll > script[pos + 5] || distX > reach)) {
                            // 786432 is 0xC0000, the same bits that a successful chase sets
                            // further down.
                            effectData.speedTime &= sony20.Resources.invert(786432);
                            effectData.startX += 6;
                            continue;
                        }
                        int nearX = script[pos + 3] * camera.cellWidth;
                        int nearY = script[pos + 4] * camera.cellHeight;
                        int distY = Math.abs(gameState.move.counter - effectData.counter);
                        // Inside the near box the unit stops chasing and drops its moving bits.
                        if (distX < nearX && distY < nearY) {
                            effectData.speedTime &= sony20.Resources.invert(786432);
                            effectData.startX += 6;
                            continue;
                        }
                        if (effectData.hitZ - gameState.move.hitZ < 0) {
                            // The low bit of repeat is horizontal facing: 1 while the unit is left
                            // of the player. The high nibble is kept for vertical direction.
                            effectData.repeat = (byte) (effectData.repeat & 0xF0 | 1);
                        } else {
                            effectData.repeat = (byte) (effectData.repeat & 0xF0 | 0);
                        }
                        int step;
                        if ((step = effectData.flagA) > 0) {
                            int travel;
                            // travel here is twice distX, since both terms are the same absolute
                            // gap. The unit steps flagA toward the player, or by the exact signed
                            // gap once travel no longer exceeds flagA.
                            if ((travel = distX + Math.abs(gameState.move.hitZ - effectData.hitZ)) > nearX || (effectData.speedTime & 0x4000000) != 0) {
                                if (travel > step) {
                                    if (gameState.move.hitZ < effectData.hitZ) {
                                        step = -step;
                                    }
                                } else {
                                    step = gameState.move.hitZ - effectData.hitZ;
                                }
                                tryMove(effectData, step, 0);
                            }
                            int gapY;
                            if ((gapY = Math.abs(gameState.move.counter - effectData.counter)) > nearY || (effectData.speedTime & 0x4000000) != 0) {
                                int dy = gameState.move.counter - effectData.counter;
                                int steps;
                                // The vertical step spreads the gap over gapY / flagA moves. For a
                                // gap of 30 with flagA 4 that is 7 moves of 30 / 7 = 4. A gap
                                // smaller than flagA gives 0 moves, and the whole dy is taken at
                                // once.
                                if ((steps = gapY / effectData.flagA) > 0) {
                                    tryMove(effectData, 0, dy / steps);
                                } else {
                                    tryMove(effectData, 0, dy);
                                }
                            }
                        }
                        // Moving poses use tileY 2 or 3 and idle poses 0 or 1, chosen by the
                        // facing bit.
                        effectData.target.tileY = 2 + (effectData.repeat & 1);
                        spriteRenderer.step(effectData.target);
                        effectData.speedTime |= 0xC0000;
                        effectData.elapsed = 0;
                        running = false;
                    }
                    effectData.startX += 6;
                    continue;
                case 12:
                    if ((effectData.speedTime & 0x400000) == 0) {
                        int reach = script[pos + 2] * camera.cellWidth;
                        int distX = Math.abs(gameState.move.hitZ - effectData.hitZ);
                        int roll = randomBelow(100);
                        // Flag 0x100000 forces the roll to 100, so the retreat then depends on the
                        // percent operand.
                        if ((effectData.speedTime & 0x100000) != 0) {
                            roll = 100;
                        }
                        if (roll > script[pos + 4] || distX > reach) {
                            effectData.speedTime &= sony20.Resources.invert(1572864);
                            effectData.startX += 5;
                            continue;
                        }
                        if (effectData.hitZ - gameState.move.hitZ < 0) {
                            effectData.repeat = (byte) (effectData.repeat & 0xF0 | 1);
                        } else {
                            effectData.repeat = (byte) (effectData.repeat & 0xF0 | 0);
                        }
                        // The unit backs away while the player is closer than keepAway, never
                        // overshooting past the player's position. Beyond that range it only drops
                        // flag 0x100000.
                        int keepAway = script[pos + 3] * camera.cellWidth;
                        int retreat;
                        if ((retreat = effectData.flagA) > 0) {
                            if (distX < keepAway) {
                                if (distX > retreat) {
                                    if (gameState.move.hitZ > effectData.hitZ) {
                                        retreat = -effectData.flagA;
                                    }
                                } else {
                                    retreat = -(gameState.move.hitZ - effectData.hitZ);
                                }
                                tryMove(effectData, retreat, 0);
                                effectData.target.tileY = 2 + (effectData.repeat & 1);
                                spriteRenderer.step(effectData.target);
                                effectData.speedTime |= 0x180000;
                                effectData.elapsed = 0;
                            } else {
                                effectData.speedTime &= sony20.Resources.invert(1048576);
                            }
                        }
                        running = false;
                    }
                    effectData.startX += 5;
                    continue;
                case 13:
                    // This triggers on a percent roll, or always while already fleeing. Flag
                    // 0x100000 blocks it.
                    if ((effectData.speedTime & 0x100000) == 0 && (randomBelow(100) <= script[pos + 3] || (effectData.speedTime & 0x400000) != 0)) {
                        int[] directions = {-2, 2};
                        // The threshold compares against loop when flag 0x40 is set, otherwise
                        // against the health percent.
                        int health;
                        if ((effectData.speedTime & 0x40) != 0) {
                            health = effectData.loop;
                        } else {
                            // Health as a percent of offsetY, so offsetY must be nonzero. An angle
                            // of 25 with offsetY 80 gives 31.
                            health = effectData.angle * 100 / effectData.offsetY;
                        }
                        if ((effectData.speedTime & 0x400000) != 0) {
                            // directions is indexed by the facing bit, so a fleeing unit moves 2 *
                            // flagA per call, left for facing 0 and right for facing 1.
                            effectData.hitZ += effectData.flagA * directions[effectData.repeat & 1];
                            effectData.target.tileY = 2 + (effectData.repeat & 1);
                            spriteRenderer.step(effectData.target);
                            effectData.speedTime |= 0x480000;
                            effectData.elapsed = 0;
                            if ((effectData.repeat & 1) != 0) {
                                // Once 32 pixels past the view edge, a unit with cellW > 0 is
                                // reset to its scaleX and flagged back in through 0x8000. Without
                                // cellW it is removed.
                                if (effectData.hitZ > camera.viewRight + 32) {
                                    if (effectData.cellW > 0) {
                                        effectData.scaleY = effectData.scaleX;
                                        effectData.speedTime &= sony20.Resources.invert(33554432);
                                        effectData.speedTime |= 0x8000;
                                        effectData.soundId |= 1;
                                        effectData.seed = 0;
                                        effectData.target.tileY = 0 + (effectData.repeat & 1);
                                        spriteRenderer.step(effectData.target);
                                    } else {
                                        this.removeUnit(effectData);
                                    }
                                }
                            } else if (effectData.hitZ < camera.viewLeft - 32) {
                                if (effectData.cellW > 0) {
                                    effectData.scaleY = effectData.scaleX;
                                    effectData.speedTime &= sony20.Resources.invert(33554432);
                                    effectData.speedTime |= 0x8000;
                                    effectData.soundId |= 1;
                                    effectData.seed = 0;
                                    effectData.target.tileY = 0 + (effectData.repeat & 1);
                                    spriteRenderer.step(effectData.target);
                                } else {
                                    this.removeUnit(effectData);
                                }
                            }
                            running = false;
                        } else if (health <= script[pos + 2]) {
                            effectData.speedTime |= 0x480000;
                            if ((effectData.speedTime & 0x40) == 0) {
                                // This sets the facing opposite to the chase in opcode 11, that
                                // is, away from the player.
                                if (effectData.hitZ - gameState.move.hitZ < 0) {
                                    effectData.repeat = (byte) (effectData.repeat & 0xF0 | 0);
                                } else {
                                    effectData.repeat = (byte) (effectData.repeat & 0xF0 | 1);
                                }
                            }
                        }
                    }
                    effectData.startX += 4;
                    continue;
                case 14:
                    {
                        int reach = script[pos + 2] * camera.cellWidth;
                        int distX;
                        // This only sets the forced-chase flag and never clears it here.
                        if ((distX = Math.abs(gameState.move.hitZ - effectData.hitZ)) < reach) {
                            effectData.speedTime |= 0x4000000;
                        }
                        effectData.startX += 3;
                        continue;
                    }
                case 15:
                    // Same flee logic as opcode 13, but it starts when the shared attackCooldown
                    // has run out instead of on a health threshold.
                    if ((effectData.speedTime & 0x100000) == 0 && (randomBelow(100) <= script[pos + 2] || (effectData.speedTime & 0x400000) != 0)) {
                        int[] directions = {-2, 2};
                        if ((effectData.speedTime & 0x400000) != 0) {
                            effectData.hitZ += effectData.flagA * directions[effectData.repeat & 1];
                            effectData.target.tileY = 2 + (effectData.repeat & 1);
                            spriteRenderer.step(effectData.target);
                            effectData.speedTime |= 0x480000;
                            effectData.elapsed = 0;
                            if ((effectData.repeat & 1) != 0) {
                                if (effectData.hitZ > camera.viewRight + 32) {
                                    if (effectData.cellW > 0) {
                                        effectData.scaleY = effectData.scaleX;
                                        effectData.speedTime &= sony20.Resources.invert(33554432);
                                        effectData.speedTime |= 0x8000;
                                        effectData.soundId |= 1;
                                        effectData.seed = 0;
                                        effectData.target.tileY = 0 + (effectData.repeat & 1);
                                        spriteRenderer.step(effectData.target);
                                    } else {
                                        this.removeUnit(effectData);
                                    }
                                }
                            } else if (effectData.hitZ < camera.viewLeft - 32) {
                                if (effectData.cellW > 0) {
                                    effectData.scaleY = effectData.scaleX;
                                    effectData.speedTime &= sony20.Resources.invert(33554432);
                                    effectData.speedTime |= 0x8000;
                                    effectData.soundId |= 1;
                                    effectData.seed = 0;
                                    effectData.target.tileY = 0 + (effectData.repeat & 1);
                                    spriteRenderer.step(effectData.target);
                                } else {
                                    this.removeUnit(effectData);
                                }
                            }
                            running = false;
                        } else if (attackCooldown <= 0) {
                            effectData.speedTime |= 0x480000;
                            if ((effectData.speedTime & 0x40) == 0) {
                                if (effectData.hitZ - gameState.move.hitZ < 0) {
                                    effectData.repeat = (byte) (effectData.repeat & 0xF0 | 0);
                                } else {
                                    effectData.repeat = (byte) (effectData.repeat & 0xF0 | 1);
                                }
                            }
                        }
                    }
                    effectData.startX += 3;
                    continue;
                case 16:
                    {
                        int percent;
                        // All the percent opcodes divide by offsetY, so it must not be 0 for units
                        // whose scripts use 13, 16, 17 or 18.
                        if ((percent = effectData.angle * 100 / effectData.offsetY) <= script[pos + 2]) {
                            effectData.target.tileX = script[pos + 3];
                            spriteRenderer.step(effectData.target);
                        }
                        effectData.startX += 4;
                        continue;
                    }
                case 17:
                    {
                        int percent;
                        if ((percent = effectData.angle * 100 / effectData.offsetY) <= script[pos + 2]) {
                            // Operands are applied from the last to the first. A new alpha reloads
                            // stats after the pose and script changes.
                            if (script[pos + 7] != 0) {
                                effectData.seed = 10;
                                effectData.speedTime |= 0x800000;
                            }
                            if (script[pos + 6] != 0) {
                                // 205915135 is 0xC4603FF. Those bits are cleared before the
                                // script's own flag byte is ORed in.
                                effectData.speedTime &= sony20.Resources.invert(205915135);
                                effectData.speedTime |= script[pos + 6];
                            }
                            if (script[pos + 5] != 0) {
                                effectData.type = script[pos + 5];
                                // Clearing startY makes the next call reload the new script's
                                // start and zero startX. The += 8 below therefore does not carry
                                // into the new script.
                                effectData.startY = 0;
                                effectData.startX = 0;
                            }
                            if (script[pos + 4] != 0) {
                                effectData.target.tileX = script[pos + 4];
                                spriteRenderer.step(effectData.target);
                            }
                            if (script[pos + 3] != 0) {
                                effectData.alpha = script[pos + 3];
                                readActorStats(effectData, effectData.alpha);
                            }
                        }
                        effectData.startX += 8;
                        running = false;
                        continue;
                    }
                case 18:
                    {
                        int percent;
                        if ((percent = effectData.angle * 100 / effectData.offsetY) <= script[pos + 2]) {
                            this.addActorAt(effectData.hitZ, effectData.counter, effectData.repeat, script[pos + 3]);
                        }
                        effectData.startX += 4;
                        running = false;
                        continue;
                    }
                case 21:
                    if ((effectData.speedTime & 0x540000) == 0) {
                        effectData.elapsed = 0;
                        int span = script[pos + 2] * camera.cellWidth;
                        if ((effectData.repeat & 1) == 0) {
                            // The unit patrols between hitX - span and hitX + span, turning at
                            // each end.
                            if (effectData.hitZ <= effectData.hitX - span) {
                                effectData.repeat = 1;
                            } else {
                                tryMove(effectData, -effectData.flagA, 0);
                            }
                        } else if (effectData.hitZ >= effectData.hitX + span) {
                            effectData.repeat = 0;
                        } else {
                            tryMove(effectData, effectData.flagA, 0);
                        }
                        effectData.speedTime |= 0x80000;
                        effectData.target.tileY = 2 + (effectData.repeat & 1);
                        spriteRenderer.step(effectData.target);
                        running = false;
                    }
                    effectData.startX += 3;
                    continue;
                case 22:
                    if ((effectData.speedTime & 0x540000) == 0) {
                        effectData.elapsed = 0;
                        int span = script[pos + 2] * camera.cellHeight;
                        // The high nibble of repeat holds the vertical direction, 16 for up and 32
                        // for down. The low nibble keeps the horizontal facing.
                        if ((effectData.repeat & 0xF0) == 16) {
                            if (effectData.counter <= effectData.hitY - span) {
                                effectData.repeat = (byte) ((effectData.repeat & 0xF) + 32);
                            } else {
                                tryMove(effectData, 0, -effectData.flagA);
                            }
                        } else if (effectData.counter >= effectData.hitY + span) {
                            effectData.repeat = (byte) ((effectData.repeat & 0xF) + 16);
                        } else {
                            tryMove(effectData, 0, effectData.flagA);
                        }
                        effectData.speedTime |= 0x80000;
                        effectData.target.tileY = 2 + (effectData.repeat & 1);
                        spriteRenderer.step(effectData.target);
                        running = false;
                    }
                    effectData.startX += 3;
                    continue;
                case 31:
                    if ((effectData.speedTime & 0x400000) == 0) {
                        effectData.stepX = script[pos + 2];
                        effectData.stepY = script[pos + 3];
                        effectData.duration = script[pos + 4];
                        effectData.elapsed = 0;
                        running = false;
                    }
                    effectData.startX += 5;
                    continue;
                case 32:
                    {
                        // While fleeing, the path step is skipped but still ends this call.
                        if ((effectData.speedTime & 0x400000) != 0) {
                            effectData.startX += 2;
                            running = false;
                            continue;
                        }
                        // Opcode 31 loads duration N, and the unit then moves N + 1 times. With N
                        // = 3 the countdown runs 2, 1, 0, -1 and moves on each step, then the
                        // cursor advances.
                        effectData.duration--;
                        effectData.hitZ += effectData.stepX;
                        effectData.counter += effectData.stepY;
                        effectData.speedTime |= 0x80000;
                        effectData.elapsed = 0;
                        effectData.target.tileY = 2 + (effectData.repeat & 1);
                        spriteRenderer.step(effectData.target);
                        if (effectData.duration < 0) {
                            effectData.stepX = 0;
                            effectData.stepY = 0;
                            effectData.startX += 2;
                        }
                        running = false;
                        continue;
                    }
                case 35:
                    effectData.tint--;
                    // tint is a cooldown that keeps counting below 0 while the roll fails. A
                    // successful trigger reloads it from shape.
                    if (randomBelow(100) < script[pos + 2] && effectData.tint <= 0) {
                        effectData.tint = effectData.shape;
                        effectData.elapsed = 0;
                        effectData.flagC = script[pos + 3];
                        activateActor(effectData, 0);
                    }
                    effectData.startX += 4;
                    running = false;
                    continue;
                case 36:
                    effectData.stage = 0;
                    effectData.lastKey = 0;
                    effectData.subStage = script[pos + 2];
                    effectData.lastValue = script[pos + 3];
                    effectData.stepX = script[pos + 4];
                    effectData.stepY = script[pos + 5];
                    // The duration is a 16-bit value at pos + 6, unlike the single-byte operands.
                    effectData.duration = sony20.Resources.readShort(script, pos + 6);
                    // A slot is registered only while blockLeft has room. Otherwise flagD keeps
                    // its old value.
                    if (activeEntities < blockLeft.length) {
                        effectData.flagD = (byte) addActorSlot(effectData.hitZ, effectData.counter, effectData.hitZ + effectData.subStage * camera.cellWidth, effectData.counter + effectData.lastValue * camera.cellHeight);
                    }
                    running = false;
                    effectData.startX += 8;
                    continue;
                case 37:
                    effectData.duration--;
                    if (effectData.duration >= 0) {
                        int left = effectData.hitZ;
                        int top = effectData.counter;
                        // The carry area is the unit's cell extent plus 32 pixels to the right and
                        // bottom.
                        int right = effectData.hitZ + effectData.subStage * camera.cellWidth + 32;
                        int bottom = effectData.counter + effectData.lastValue * camera.cellHeight + 32;
                        // Carry along every other unit standing on the moving area.
                        for (int remaining = GameCanvas.entityCount; remaining > 0; remaining--) {
                            EffectData other;
                            // Other units inside the area are shifted by the same step as this
                            // unit before it moves itself, so they ride along with it.
                            if ((other = entities[GameCanvas.entityCount - remaining]) != effectData && (other.speedTime & 0xA000) == 0 && (other.speedTime & 0x5F) != 0 && other.hitZ >= left
                                    && other.counter >= top && other.hitZ <= right && other.counter <= bottom) {
                                other.hitZ += effectData.stepX;
                                other.counter += effectData.stepY;
                            }
                        }
                        effectData.hitZ += effectData.stepX;
                        effectData.counter += effectData.stepY;
                        setSlotValues(effectData.flagD, effectData.hitZ, effectData.counter, effectData.hitZ + effectData.subStage * camera.cellWidth, effectData.counter + effectData.lastValue * camera.cellHeight);
                        running = false;
                        continue;
                    }
                    // When the duration runs out, the slot is released and the cursor moves past
                    // this record.
                    removePath(effectData.flagD);
                    effectData.duration = 0;
                    effectData.startX += 2;
                    running = false;
                    continue;
                case 41:
                    {
                        effectData.tint--;
                        int halfWidth = sony20.Resources.toUnsigned(script[pos + 2]);
                        int halfHeight = sony20.Resources.toUnsigned(script[pos + 3]);
                        if (this.overlapsRect(effectData.hitZ - halfWidth, effectData.counter - halfHeight, effectData.hitZ + halfWidth, effectData.counter + halfHeight, gameState.move) && randomBelow(100) < script[pos + 4] && effectData.tint <= 0) {
                            effectData.tint = effectData.shape;
                            effectData.elapsed = 0;
                            effectData.flagC = script[pos + 5];
                            activateActor(effectData, 0);
                        }
                        effectData.startX += 6;
                        running = false;
                        continue;
                    }
                case 42:
                    // This is a one-shot trigger. It acts only while 0x8000000 is set, and the bit
                    // is cleared on every pass.
                    if ((effectData.speedTime & 0x8000000) != 0) {
                        effectData.tint = 0;
                        int halfWidth = sony20.Resources.toUnsigned(script[pos + 2]);
                        int halfHeight = sony20.Resources.toUnsigned(script[pos + 3]);
                        if (this.overlapsRect(effectData.hitZ - halfWidth, effectData.counter - halfHeight, effectData.hitZ + halfWidth, effectData.counter + halfHeight, gameState.move) && randomBelow(100) < script[pos + 4]) {
                            effectData.elapsed = 0;
                            effectData.flagC = script[pos + 5];
                            activateActor(effectData, 0);
                        }
                    }
                    effectData.speedTime &= sony20.Resources.invert(134217728);
                    effectData.startX += 6;
                    running = false;
                    continue;
                case 127:
                    break;
                default:
                    continue;
            }
            // Opcodes 2 and 127 end here. The cursor rewinds to the first record and the run ends
            // for this call.
            effectData.startX = 0;
            running = false;
        }
        // After 6 calls with neither bit of 0x880000 set, the unit returns to its idle pose.
        effectData.elapsed++;
        if (effectData.elapsed >= 6 && (effectData.speedTime & 0x880000) == 0) {
            effectData.target.tileY = 0 + (effectData.repeat & 1);
            spriteRenderer.step(effectData.target);
        }
        return true;
    }
}

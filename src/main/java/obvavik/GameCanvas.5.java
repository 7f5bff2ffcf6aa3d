package obvavik;

import javax.microedition.lcdui.Canvas;

import sony20.Bits;

public final class GameCanvas extends Canvas implements Runnable {
    int RES_width;
    int RES_x2;
    int RES_height;
    int RES_y2;
    int[] activeIndices;
    int scrollOffset;
    static final byte[] BYTE_TABLE;
    static byte[] byteBuffer;
    String text;
    int param;
    static Renderer renderer;
    static Manager manager;
    static Camera camera;
    static GameState gameState;
    static EffectData[] entities;
    boolean attacking;
    int status;

    // Runs one step of an actor's attack state machine; returns false when the actor is not active.
    private boolean updateAttack(EffectData actor) {
        // The effect timer counts down on every call, even when the actor is not active. When it
        // reaches zero the combo counter also resets, so a pause longer than the timer restarts
        // the combo at its first hit.
        actor.fxTimer--;
        if (actor.fxTimer <= 0) {
            actor.fxTimer = 0;
            actor.counter = 0;
        }
        if ((actor.speedTime & 131072) == 0) {
            return false;
        }
        Object target = null;
        // dataOffset is the state number. Each layers row describes one attack slot: [0] the
        // attack kind, [1] a horizontal spawn offset, [2] the top of the box relative to posY, [3]
        // its reach, [4] its height.
        switch (actor.dataOffset) {
            case 0:
                // A zero slot means none was chosen, so one is drawn at random. A preset slot is
                // stored one higher and selects one lower after the decrement. With layerCount 3,
                // a draw of 2 stores 3, and the decrement leaves slot 2.
                if (actor.flagC == 0) {
                    actor.flagC = (byte) (randomBelow(actor.layerCount) + 1);
                }
                actor.flagC = (byte) (actor.flagC - 1);
                if (actor.flagC >= actor.layerCount) {
                    actor.flagC = 0;
                }
                // A slot past the end falls back to slot 0, while a negative one ends the attack.
                if (actor.flagC >= 0) {
                    // Animation rows come in pairs, one per facing: base + 2 * index + (repeat &
                    // 1). Slot 2 facing 1 gives row 16 + 4 + 1 = 21.
                    actor.target.tileY = 16 + (actor.flagC * 2) + (actor.repeat & 1);
                    // Kinds 4 to 8 hand over to the dash, projectile, charge, jump and burst
                    // states. Any other value is the number of hits in a melee combo.
                    byte comboLength = actor.layers[actor.flagC][0];
                    if (actor.layers[actor.flagC][0] == 4) {
                        actor.dataOffset = 20;
                        break;
                    } else if (actor.layers[actor.flagC][0] == 5) {
                        actor.dataOffset = 30;
                        break;
                    } else if (actor.layers[actor.flagC][0] == 6) {
                        actor.dataOffset = 40;
                        break;
                    } else if (actor.layers[actor.flagC][0] == 7) {
                        actor.dataOffset = 50;
                        break;
                    } else if (actor.layers[actor.flagC][0] == 8) {
                        actor.dataOffset = 60;
                        break;
                    } else {
                        // With bit 2 set, the player must stand inside the chosen slot's box
                        // shrunk by 16 on every side. Otherwise a new slot is drawn from 1 to
                        // layerCount-1, never slot 0, and it is taken only when it is one of the
                        // long-range kinds.
                        if ((actor.speedTime & 2) != 0) {
                            if (actor.repeat == 0) {
                                // Facing 0 puts the box to the right of hitZ and facing 1 to its
                                // left. With hitZ 100, posY 50, reach 30, top -20 and height 10,
                                // facing 0 gives x 100..130 and y 30..40, and facing 1 gives x
                                // 70..100.
                                this.RES_width = actor.hitZ + actor.layers[actor.flagC][3];
                                this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                                this.RES_x2 = actor.hitZ;
                                this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                            } else {
                                this.RES_width = actor.hitZ;
                                this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                                this.RES_x2 = actor.hitZ - actor.layers[actor.flagC][3];
                                this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                            }
                            EffectData player = gameState.move;
                            if (!overlaps(this.RES_width - 16, this.RES_height - 16, this.RES_x2 + 16, this.RES_y2 + 16, player)) {
                                if (actor.layerCount > 1) {
                                    actor.flagC = (byte) (1 + randomBelow(actor.layerCount - 1));
                                    if (actor.layers[actor.flagC][0] == 4) {
                                        actor.dataOffset = 20;
                                        break;
                                    } else if (actor.layers[actor.flagC][0] == 5) {
                                        actor.dataOffset = 30;
                                        break;
                                    } else if (actor.layers[actor.flagC][0] == 6) {
                                        actor.dataOffset = 40;
                                        break;
                                    } else if (actor.layers[actor.flagC][0] == 7) {
                                        actor.dataOffset = 50;
                                        break;
                                    } else if (actor.layers[actor.flagC][0] == 8) {
                                        actor.dataOffset = 60;
                                        break;
                                    }
                                }
                                actor.dataOffset = 100;
                            }
                        }
                        if (actor.fxTimer <= 0) {
                            actor.counter = 0;
                        }
                        // The combo counter wraps at the slot's hit count, so a counter left over
                        // from a longer combo restarts at 0.
                        if (actor.counter >= comboLength) {
                            actor.counter = 0;
                        }
                        actor.target.tileY = 10 + (actor.counter * 2) + (actor.repeat & 1);
                        renderer.animate(actor.target);
                        actor.dataOffset = 10;
                        break;
                    }
                } else {
                    actor.dataOffset = 100;
                    break;
                }
            case 10:
                actor.target.tileY = 10 + (actor.counter * 2) + (actor.repeat & 1);
                renderer.animate(actor.target);
                // Frame flag 32 switches to the projectile state, and speedTime bit 1 forces slot
                // 1 for that shot. Flags 1 or 16 mark the frame where the melee box is live.
                if ((actor.target.dir & 32) != 0) {
                    if ((actor.speedTime & 1) != 0) {
                        actor.flagC = 1;
                    }
                    actor.dataOffset = 30;
                } else if ((actor.target.dir & 17) != 0) {
                    if (actor.repeat == 0) {
                        this.RES_width = actor.hitZ + actor.layers[actor.flagC][3];
                        this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                        this.RES_x2 = actor.hitZ;
                        this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                    } else {
                        this.RES_width = actor.hitZ;
                        this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                        this.RES_x2 = actor.hitZ - actor.layers[actor.flagC][3];
                        this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                    }
                    resolveHits(actor, this.RES_width, this.RES_height, this.RES_x2, this.RES_y2, false, false);
                    actor.dataOffset = 90;
                    break;
                }
                break;
            case 11:
                actor.dataOffset = 10;
                break;
            case 20:
                // The bit-2 dash covers the gap to the player in 4 steps. Integer division
                // truncates, so a gap of 83 gives 20 per step and stops 3 short. Each step is cast
                // to byte, so a gap of 512 or more wraps and points the wrong way.
                actor.duration = 4;
                if ((actor.speedTime & 2) != 0) {
                    actor.repeat = 0;
                    if (actor.hitZ - gameState.move.hitZ < 0) {
                        actor.repeat = 1;
                    }
                }
                if ((actor.speedTime & 2) != 0) {
                    actor.stepX = (byte) ((gameState.move.hitZ - actor.hitZ) / actor.duration);
                    actor.stepY = (byte) ((gameState.move.posY - actor.posY) / actor.duration);
                } else {
                    // Without bit 2 the dash is a fixed 12 frames of 15 pixels along the facing.
                    // repeat must be 0 or 1 here, or the array index throws.
                    actor.duration = 12;
                    actor.stepX = (byte) (15 * new int[]{-1, 1}[actor.repeat]);
                    actor.stepY = 0;
                }
                // Rounding tileY down to even before adding the facing bit keeps the current row
                // pair and only picks the facing within it.
                actor.target.tileY = ((actor.target.tileY / 2) * 2) + (actor.repeat & 1);
                // scrollOffset is the number of activeIndices entries read back when the dash
                // ends. It starts at 0 for each dash so that entries from an earlier dash are not
                // replayed.
                this.scrollOffset = 0;
                actor.dataOffset = 21;
                break;
            case 21:
                renderer.animate(actor.target);
                if ((actor.target.dir & 1) != 0 || (actor.target.dir & 16) != 0) {
                    if (actor.keys[actor.flagC] == 12) {
                        SpriteData spriteData = new SpriteData();
                        spriteData.owner = actor;
                        spriteData.link = new Sprite();
                        spriteData.link.tileX = 75;
                        spriteData.link.tileY = actor.repeat & 1;
                        spriteData.frame = 1;
                        spriteData.time = 13;
                        addEffect(spriteData);
                    }
                    actor.dataOffset = 22;
                    break;
                } else {
                    break;
                }
            case 22:
                renderer.animate(actor.target);
                if (actor.target.parent != null) {
                    SpriteData2 parentIcon = new SpriteData2();
                    parentIcon.frameTime = 3;
                    parentIcon.width = actor.target.parent.actionId;
                    parentIcon.flipType = actor.target.parent.pose;
                    parentIcon.dataOffset = actor.target.parent.frameIndex;
                    parentIcon.maxY = actor.target.parent.scale;
                    parentIcon.frameCount = actor.target.parent.moveSpeed;
                    parentIcon.minY = (short) (actor.hitZ + actor.target.parent.offsetX);
                    parentIcon.posX = (short) (actor.posY + actor.target.parent.offsetY);
                    addIconToList(parentIcon);
                }
                SpriteData2 item = new SpriteData2();
                item.frameTime = 3;
                item.width = actor.target.actionId;
                item.flipType = actor.target.pose;
                item.dataOffset = actor.target.frameIndex;
                item.maxY = actor.target.scale;
                item.frameCount = actor.target.moveSpeed;
                item.minY = (short) (actor.hitZ + actor.target.offsetX);
                item.posX = (short) (actor.posY + actor.target.offsetY);
                addIconToList(item);
                SpriteData spriteData2 = new SpriteData();
                spriteData2.link = new Sprite();
                spriteData2.link.tileX = 87;
                spriteData2.link.tileY = 0;
                renderer.animate(spriteData2.link);
                spriteData2.x = actor.hitZ;
                spriteData2.count = actor.posY;
                spriteData2.time = 3;
                spriteData2.flag = 3;
                spriteData2.owner = actor;
                addEffect(spriteData2);
                tryMove(actor, actor.stepX, actor.stepY);
                // The far edge of the box is shifted against the step just taken. This widens it
                // over the ground crossed this frame when the dash runs opposite to the reach.
                if (actor.repeat == 0) {
                    this.RES_width = (actor.hitZ + actor.layers[actor.flagC][3]) - actor.stepX;
                    this.RES_x2 = actor.hitZ;
                } else {
                    this.RES_width = actor.hitZ;
                    this.RES_x2 = (actor.hitZ - actor.layers[actor.flagC][3]) + actor.stepX;
                }
                this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                resolveHits(actor, this.RES_width, this.RES_height, this.RES_x2, this.RES_y2, true, true);
                // When the dash ends, and only with speedTime bit 1, every gathered entry is hit
                // at once. Each target turns to the actor's facing and gets timer 10 unless its
                // bit 256 is set. Null entries are skipped.
                actor.duration--;
                if (actor.duration <= 0) {
                    if ((actor.speedTime & 1) != 0) {
                        for (int i = 0; i < this.scrollOffset; i++) {
                            EffectData hitEntity = entities[this.activeIndices[i]];
                            if (hitEntity != null) {
                                hitEntity.repeat = (byte) (actor.repeat & 1);
                                if ((hitEntity.speedTime & 256) == 0) {
                                    hitEntity.timer = 10;
                                }
                                applyHit(actor, hitEntity, 0);
                            }
                        }
                    }
                    this.scrollOffset = 0;
                    actor.counter = 0;
                    actor.fxTimer = 0;
                    actor.duration = 0;
                    actor.stepX = 0;
                    actor.stepY = 0;
                    actor.dataOffset = 100;
                    break;
                }
                break;
            case 30:
                renderer.animate(actor.target);
                // Any of frame flags 1, 16 or 32 fires the shot. Those flags are masked out at
                // once so the following frames do not fire again.
                if ((actor.target.dir & 1) != 0 || (actor.target.dir & 48) != 0) {
                    actor.target.dir &= Bits.invert(49);
                    SpriteData spriteData3 = new SpriteData();
                    spriteData3.link = new Sprite();
                    // Speeds are in eighths of a pixel, as the >> 3 below shows. The default
                    // equals halfTileHeight whole pixels.
                    int velocity = camera.halfTileHeight << 3;
                    int offsetX = 0;
                    spriteData3.frame = 2;
                    byte slot = actor.flagC;
                    if (actor.keys[slot] == 1) {
                        spriteData3.frame |= 0x40;
                        spriteData3.time = 15;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 61;
                    } else if (actor.keys[slot] == 2) {
                        spriteData3.frame |= 0x40;
                        spriteData3.time = 12;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 62;
                    } else if (actor.keys[slot] == 3) {
                        spriteData3.frame |= 4;
                        spriteData3.time = 12;
                        spriteData3.speed = 20;
                        velocity = 90;
                        offsetX = -28;
                        spriteData3.width = 0;
                        spriteData3.height = 8;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 63;
                    } else if (actor.keys[slot] == 4) {
                        spriteData3.frame |= 8;
                        spriteData3.time = actor.shape;
                        velocity = 48;
                        spriteData3.speed = spriteData3.time;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 64;
                    } else if (actor.keys[slot] == 5) {
                        spriteData3.frame |= 48;
                        spriteData3.time = 2;
                        spriteData3.speed = actor.shape;
                        // + binds tighter than <<, so the whole sum is shifted: the distance to
                        // the player plus randomBelow(8). A distance of 40 and a draw of 3 give
                        // 344.
                        velocity = Math.abs(actor.hitZ - gameState.move.hitZ) + randomBelow(8) << 3;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 65;
                    } else if (actor.keys[slot] == 6) {
                        spriteData3.frame |= 32;
                        spriteData3.time = 15;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 66;
                    } else if (actor.keys[slot] == 7) {
                        spriteData3.frame |= 32;
                        spriteData3.time = 15;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 69;
                    } else if (actor.keys[slot] == 9) {
                        spriteData3.frame |= 32;
                        spriteData3.time = 15;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 70;
                    } else if (actor.keys[slot] == 10) {
                        spriteData3.frame |= 32;
                        spriteData3.time = 15;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 73;
                    } else if (actor.keys[slot] == 11) {
                        spriteData3.frame |= 32;
                        spriteData3.time = 15;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 74;
                    } else {
                        spriteData3.frame |= 0x40;
                        spriteData3.time = 10;
                        velocity = 128;
                        offsetX = 0;
                        spriteData3.width = 0;
                        spriteData3.height = 8;
                        spriteData3.kind = (byte) (actor.values[slot] + actor.range);
                        spriteData3.link.tileX = 67;
                    }
                    // Shots with frame bit 16 (kind 5) are placed ahead at the computed distance
                    // and get no speed. All others start at the spawn offset and move with state =
                    // +velocity when facing 1 and -velocity when facing 0.
                    if ((actor.repeat & 1) == 1) {
                        if ((spriteData3.frame & 16) != 0) {
                            spriteData3.x = ((actor.hitZ - actor.target.offsetX) + (velocity >> 3)) - actor.layers[actor.flagC][1];
                        } else {
                            spriteData3.x = (actor.hitZ - actor.target.offsetX) - actor.layers[actor.flagC][1];
                            spriteData3.state = velocity;
                        }
                        // The byte cast sign-extends width into the short, and facing 0 also
                        // negates it.
                        spriteData3.width = (short) ((byte) spriteData3.width);
                        spriteData3.link.tileY = 1;
                    } else {
                        if ((spriteData3.frame & 16) != 0) {
                            spriteData3.x = ((actor.hitZ + actor.target.offsetX) - (velocity >> 3)) + actor.layers[actor.flagC][1];
                        } else {
                            spriteData3.x = (actor.hitZ + actor.target.offsetX) + actor.layers[actor.flagC][1];
                            spriteData3.state = -velocity;
                        }
                        spriteData3.width = (short) (byte) -spriteData3.width;
                        spriteData3.link.tileY = 0;
                    }
                    // kind is the slot value plus range cast to byte, so sums above 127 wrap
                    // negative.
                    spriteData3.count = (actor.posY + actor.target.offsetY) + actor.layers[actor.flagC][2];
                    spriteData3.owner = actor;
                    spriteData3.value = offsetX;
                    // direction and mode hold half the reach on each side. The shift rounds toward
                    // minus infinity, so a reach of 5 gives 2 and -3.
                    spriteData3.direction = (byte) (actor.layers[actor.flagC][3] >> 1);
                    spriteData3.alpha = actor.layers[actor.flagC][4];
                    spriteData3.mode = (byte) ((-actor.layers[actor.flagC][3]) >> 1);
                    spriteData3.layer = 0;
                    addEffect(spriteData3);
                    actor.dataOffset = 90;
                    break;
                }
                break;
            case 40:
                if (actor.hitZ - gameState.move.hitZ < 0) {
                    actor.repeat = 1;
                } else {
                    actor.repeat = 0;
                }
                // duration is decremented once here, so state 41 moves for 3 frames, not 4, and
                // covers three quarters of the gap to the player.
                actor.duration = 4;
                actor.stepX = (byte) ((gameState.move.hitZ - actor.hitZ) / actor.duration);
                actor.stepY = (byte) ((gameState.move.posY - actor.posY) / actor.duration);
                actor.target.tileY = 16 + (actor.flagC * 2) + (actor.repeat & 1);
                actor.duration--;
                actor.dataOffset = 41;
                break;
            case 41:
                renderer.animate(actor.target);
                if (actor.target.parent != null) {
                    SpriteData2 parentIcon2 = new SpriteData2();
                    parentIcon2.frameTime = 3;
                    parentIcon2.width = actor.target.parent.actionId;
                    parentIcon2.flipType = actor.target.parent.pose;
                    parentIcon2.dataOffset = actor.target.parent.frameIndex;
                    parentIcon2.maxY = actor.target.parent.scale;
                    parentIcon2.frameCount = actor.target.parent.moveSpeed;
                    parentIcon2.minY = (short) (actor.hitZ + actor.target.parent.offsetX);
                    parentIcon2.posX = (short) (actor.posY + actor.target.parent.offsetY);
                    addIconToList(parentIcon2);
                }
                SpriteData2 item2 = new SpriteData2();
                item2.frameTime = 3;
                item2.width = actor.target.actionId;
                item2.flipType = actor.target.pose;
                item2.dataOffset = actor.target.frameIndex;
                item2.maxY = actor.target.scale;
                item2.frameCount = actor.target.moveSpeed;
                item2.minY = (short) (actor.hitZ + actor.target.offsetX);
                item2.posX = (short) (actor.posY + actor.target.offsetY);
                addIconToList(item2);
                SpriteData spriteData15 = new SpriteData();
                spriteData15.link = new Sprite();
                spriteData15.link.tileX = 87;
                spriteData15.link.tileY = 0;
                renderer.animate(spriteData15.link);
                spriteData15.x = actor.hitZ;
                spriteData15.count = actor.posY;
                spriteData15.time = 3;
                spriteData15.flag = 3;
                spriteData15.owner = actor;
                addEffect(spriteData15);
                tryMove(actor, actor.stepX, actor.stepY);
                actor.duration--;
                if (actor.duration <= 0) {
                    actor.counter = 0;
                    actor.fxTimer = 0;
                    actor.duration = 0;
                    actor.stepX = 0;
                    actor.stepY = 0;
                    actor.target.dir &= Bits.invert(17);
                    actor.target.tileY = 20 + (actor.repeat & 1);
                    actor.dataOffset = 42;
                    break;
                }
                break;
            case 42:
                renderer.animate(actor.target);
                if ((actor.target.dir & 17) != 0) {
                    actor.target.dir &= Bits.invert(16);
                    EffectData player = gameState.move;
                    // A player carrying bit 1073741824 is not hit by the closing blow.
                    if ((player.speedTime & 1073741824) == 0) {
                        if (actor.repeat == 0) {
                            this.RES_width = actor.hitZ + actor.layers[actor.flagC][3];
                            this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                            this.RES_x2 = actor.hitZ;
                            this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                        } else {
                            this.RES_width = actor.hitZ;
                            this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                            this.RES_x2 = actor.hitZ - actor.layers[actor.flagC][3];
                            this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                        }
                        if (overlaps(this.RES_width, this.RES_height, this.RES_x2, this.RES_y2, player)) {
                            if ((player.speedTime & 256) == 0) {
                                player.timer = 10;
                            }
                            applyHit(actor, player, 0);
                        }
                    }
                    actor.dataOffset = 90;
                    break;
                }
                break;
            case 50:
                if (actor.hitZ - gameState.move.hitZ < 0) {
                    actor.repeat = 1;
                } else {
                    actor.repeat = 0;
                }
                // friction keeps the take-off height, and state 52 overwrites it with the landing
                // height.
                actor.friction = actor.posY;
                // This is a 7-frame arc in eighths of a pixel, with minZ and maxZ acting as
                // per-frame acceleration. stepY runs -90, -60, ..., 90, which moves the actor -12,
                // -8, -4, 0, 3, 7 and 11 pixels, so it lands 3 pixels above its start.
                // Horizontally it moves 11 per frame when facing 1 and 12 when facing 0, because
                // >> 3 rounds down.
                actor.duration = 7;
                actor.stepX = 90;
                if (actor.repeat == 0) {
                    actor.stepX = -90;
                }
                actor.stepY = -120;
                actor.minZ = 0;
                actor.maxZ = 30;
                actor.gravity |= 1;
                actor.target.tileY = 16 + (actor.flagC * 2) + (actor.repeat & 1);
                actor.dataOffset = 51;
                break;
            case 51:
                renderer.animate(actor.target);
                if (actor.target.parent != null) {
                    SpriteData2 parentIcon3 = new SpriteData2();
                    parentIcon3.frameTime = 3;
                    parentIcon3.width = actor.target.parent.actionId;
                    parentIcon3.flipType = actor.target.parent.pose;
                    parentIcon3.dataOffset = actor.target.parent.frameIndex;
                    parentIcon3.maxY = actor.target.parent.scale;
                    parentIcon3.frameCount = actor.target.parent.moveSpeed;
                    parentIcon3.minY = (short) (actor.hitZ + actor.target.parent.offsetX);
                    parentIcon3.posX = (short) (actor.posY + actor.target.parent.offsetY);
                    addIconToList(parentIcon3);
                }
                SpriteData2 item3 = new SpriteData2();
                item3.frameTime = 3;
                item3.width = actor.target.actionId;
                item3.flipType = actor.target.pose;
                item3.dataOffset = actor.target.frameIndex;
                item3.maxY = actor.target.scale;
                item3.frameCount = actor.target.moveSpeed;
                item3.minY = (short) (actor.hitZ + actor.target.offsetX);
                item3.posX = (short) (actor.posY + actor.target.offsetY);
                addIconToList(item3);
                actor.stepX += actor.minZ;
                actor.stepY += actor.maxZ;
                // Horizontal motion applies only when isPassable reports a positive result.
                // Vertical motion always applies.
                if (isPassable(actor, actor.stepX >> 3, actor.stepY >> 3) > 0) {
                    actor.hitZ += actor.stepX >> 3;
                }
                actor.posY += actor.stepY >> 3;
                if ((actor.target.dir & 16) != 0) {
                    if (actor.repeat == 0) {
                        this.RES_width = actor.hitZ + actor.layers[actor.flagC][3];
                        this.RES_x2 = actor.hitZ;
                    } else {
                        this.RES_width = actor.hitZ;
                        this.RES_x2 = actor.hitZ - actor.layers[actor.flagC][3];
                    }
                    this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                    this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                    resolveHits(actor, this.RES_width, this.RES_height, this.RES_x2, this.RES_y2, false, true);
                }
                actor.duration--;
                if (actor.duration <= 0) {
                    actor.counter = 0;
                    actor.fxTimer = 0;
                    actor.duration = 0;
                    actor.stepX = 0;
                    actor.stepY = 0;
                    actor.gravity &= Bits.invert(1);
                    actor.target.dir &= Bits.invert(17);
                    actor.target.tileY = 20 + (actor.repeat & 1);
                    actor.dataOffset = 52;
                    break;
                }
                break;
            case 52:
                renderer.animate(actor.target);
                if ((actor.target.dir & 17) != 0) {
                    actor.target.dir &= Bits.invert(16);
                    if (actor.repeat == 0) {
                        this.RES_width = actor.hitZ + actor.layers[actor.flagC][3];
                        this.RES_x2 = actor.hitZ;
                    } else {
                        this.RES_width = actor.hitZ;
                        this.RES_x2 = actor.hitZ - actor.layers[actor.flagC][3];
                    }
                    this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                    this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                    resolveHits(actor, this.RES_width, this.RES_height, this.RES_x2, this.RES_y2, false, true);
                    actor.friction = actor.posY;
                    actor.dataOffset = 90;
                    break;
                }
                break;
            case 60:
                actor.target.tileY = 16 + (actor.flagC * 2) + (actor.repeat & 1);
                actor.dataOffset = 61;
                break;
            case 61:
                renderer.animate(actor.target);
                // Each flag 16 is masked out after firing, so every such frame gives exactly one
                // burst. attacking stays true until flag 1 ends the state.
                if ((actor.target.dir & 16) != 0) {
                    actor.target.dir &= Bits.invert(16);
                    this.attacking = true;
                    spawnSparks(actor, actor.hitZ, actor.posY, 5);
                    spawnBurst(actor, 2 + randomBelow(2), actor.values[actor.flagC]);
                }
                if ((actor.target.dir & 1) != 0) {
                    this.attacking = false;
                    actor.dataOffset = 90;
                    break;
                }
                break;
            case 80:
                // rank counts the remaining charge steps down from weight. Bit 1073741824 marks
                // the charge so that state 100 adds 5 intellect and sets soundId bit 4. Slot 2
                // carries the release.
                actor.rank = actor.weight;
                actor.speedTime |= 1073741824;
                actor.soundId &= Bits.invert(32);
                actor.flagC = 2;
                actor.values[0] = 0;
                actor.values[1] = 0;
                if (actor.priority == 2) {
                    actor.target.tileY = 12 + (actor.repeat & 1);
                    actor.target.dir &= Bits.invert(17);
                    actor.dataOffset = 85;
                    break;
                } else {
                    actor.target.tileY = 20 + (actor.repeat & 1);
                    actor.target.dir &= Bits.invert(17);
                    actor.dataOffset = 81;
                    break;
                }
            case 81:
                if (actor.rank <= 0) {
                    actor.target.dir &= Bits.invert(49);
                    actor.target.startY = -1;
                    actor.target.tileY = 20 + (actor.repeat & 1);
                    actor.dataOffset = 82;
                    break;
                } else {
                    renderer.animate(actor.target);
                    if ((actor.target.dir & 1) != 0) {
                        actor.target.dir &= Bits.invert(49);
                        actor.target.startY = -1;
                        actor.target.tileY = 20 + (actor.repeat & 1);
                        actor.rank--;
                        SpriteData spriteData16 = new SpriteData();
                        spriteData16.link = new Sprite();
                        int velocity = camera.halfTileHeight << 3;
                        int offsetX2 = 0;
                        byte slot = actor.flagC;
                        actor.values[2] = 0;
                        actor.values[1] = 0;
                        actor.values[0] = 0;
                        // Each charge step's strength rises by 10 percent of range. With range 20
                        // and weight 5, the first step (rank 4) gives 20 * 60 / 100 = 12, and the
                        // release in state 82 gives 20 * 100 / 100 = 20. The byte cast turns any
                        // result above 127 negative.
                        actor.values[slot] = (byte) ((actor.range * (50 + (10 * (actor.weight - actor.rank)))) / 100);
                        spriteData16.frame = 34;
                        spriteData16.time = 15;
                        spriteData16.kind = (byte) (actor.values[slot] + actor.range);
                        if ((actor.soundId & 16) != 0) {
                            spriteData16.link.tileX = 70;
                        } else {
                            spriteData16.link.tileX = 67;
                        }
                        if ((actor.repeat & 1) == 1) {
                            spriteData16.x = (actor.hitZ - actor.target.offsetX) - actor.layers[actor.flagC][1];
                            spriteData16.state = velocity;
                            spriteData16.width = (short) ((byte) spriteData16.width);
                            spriteData16.link.tileY = 1;
                        } else {
                            spriteData16.x = (actor.hitZ + actor.target.offsetX) + actor.layers[actor.flagC][1];
                            spriteData16.state = -velocity;
                            spriteData16.width = (short) (byte) -spriteData16.width;
                            spriteData16.link.tileY = 0;
                        }
                        spriteData16.count = (actor.posY + actor.target.offsetY) + actor.layers[actor.flagC][2];
                        spriteData16.owner = actor;
                        spriteData16.value = 0;
                        spriteData16.direction = (byte) (actor.layers[actor.flagC][3] >> 1);
                        spriteData16.alpha = actor.layers[actor.flagC][4];
                        spriteData16.mode = (byte) ((-actor.layers[actor.flagC][3]) >> 1);
                        spriteData16.layer = 0;
                        addEffect(spriteData16);
                        gameState.posY++;
                        gameState.posX = 75;
                        break;
                    }
                }
                break;
            case 82:
                SpriteData spriteData17 = new SpriteData();
                spriteData17.link = new Sprite();
                spriteData17.owner = actor;
                spriteData17.time = 3;
                spriteData17.link.tileX = 89;
                spriteData17.link.tileY = 0;
                if ((actor.repeat & 1) == 1) {
                    spriteData17.x = (actor.hitZ - actor.target.offsetX) - actor.layers[actor.flagC][1];
                } else {
                    spriteData17.x = (actor.hitZ + actor.target.offsetX) + actor.layers[actor.flagC][1];
                }
                spriteData17.count = (actor.posY + actor.target.offsetY) + actor.layers[actor.flagC][2];
                addEffect(spriteData17);
                actor.values[2] = 0;
                actor.values[1] = 0;
                actor.values[0] = 0;
                actor.values[actor.flagC] = (byte) ((actor.range * (50 + (10 * actor.weight))) / 100);
                actor.target.dir &= Bits.invert(49);
                // The charge's own 84 effects are cleared, and the release goes out through state
                // 30 using slot 2's key.
                clearEffectsFor(actor, 84);
                actor.power = 0;
                actor.dataOffset = 30;
                break;
            case 85:
                // With soundId bit 16 the charge skips its steps and is released at full strength
                // as a dash.
                if ((actor.soundId & 16) != 0) {
                    actor.values[2] = 0;
                    actor.values[1] = 0;
                    actor.values[0] = 0;
                    actor.values[actor.flagC] = (byte) ((actor.range * (50 + (10 * actor.weight))) / 100);
                    actor.power = 0;
                    clearEffectsFor(actor, 84);
                    actor.target.tileY = 20 + (actor.repeat & 1);
                    SpriteData spriteData18 = new SpriteData();
                    spriteData18.owner = actor;
                    spriteData18.link = new Sprite();
                    spriteData18.link.tileX = 75;
                    spriteData18.link.tileY = actor.repeat & 1;
                    spriteData18.frame = 1;
                    spriteData18.time = 13;
                    addEffect(spriteData18);
                    actor.dataOffset = 20;
                    break;
                } else if (actor.rank <= 0) {
                    actor.target.dir &= Bits.invert(17);
                    actor.target.tileY = 20 + (actor.repeat & 1);
                    spawnSparks(actor, actor.hitZ, actor.posY, 10);
                    actor.dataOffset = 86;
                    break;
                } else {
                    renderer.animate(actor.target);
                    if ((actor.target.dir & 1) != 0) {
                        actor.target.dir &= Bits.invert(17);
                        actor.target.startY = -1;
                        actor.target.tileY = 12 + (actor.repeat & 1);
                        actor.rank--;
                        if (actor.repeat == 0) {
                            this.RES_width = actor.hitZ + actor.layers[actor.flagC][3];
                            this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                            this.RES_x2 = actor.hitZ;
                            this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                        } else {
                            this.RES_width = actor.hitZ;
                            this.RES_height = actor.posY + actor.layers[actor.flagC][2] + actor.layers[actor.flagC][4];
                            this.RES_x2 = actor.hitZ - actor.layers[actor.flagC][3];
                            this.RES_y2 = actor.posY + actor.layers[actor.flagC][2];
                        }
                        resolveHits(actor, this.RES_width, this.RES_height, this.RES_x2, this.RES_y2, false, true);
                        gameState.posY++;
                        gameState.posX = 75;
                        break;
                    }
                }
                break;
            case 86:
                renderer.animate(actor.target);
                if ((actor.target.dir & 1) != 0 || (actor.target.dir & 16) != 0) {
                    actor.values[2] = 0;
                    actor.values[1] = 0;
                    actor.values[0] = 0;
                    actor.values[actor.flagC] = (byte) ((actor.range * (50 + (10 * actor.weight))) / 100);
                    actor.target.dir &= Bits.invert(17);
                    clearEffectsFor(actor, 84);
                    actor.power = 0;
                    actor.dataOffset = 30;
                    break;
                }
                break;
            case 90:
                // State 90 waits for the end-of-animation flag before resetting.
                renderer.animate(actor.target);
                if ((actor.target.dir & 1) != 0) {
                    actor.dataOffset = 100;
                    break;
                }
                break;
            case 100:
                if ((actor.speedTime & 1073741824) != 0) {
                    gameState.intellect += 5;
                    actor.soundId |= 4;
                }
                actor.dataOffset = 0;
                actor.flagB = -1;
                // 1073872896 is 1073741824 + 131072. This clears both the charge flag and the
                // active flag, so later calls return false until something sets bit 131072 again.
                actor.speedTime &= Bits.invert(1073872896);
                actor.target.dir &= Bits.invert(49);
                actor.target.tileY = 0 + (actor.repeat & 1);
                renderer.animate(actor.target);
                break;
            // An unknown state leaves dataOffset unchanged, so the actor stays in it while still
            // reporting true.
            default:
                break;
        }
        // true means only that the actor was active this call, whatever state it ended in.
        return true;
    }
}

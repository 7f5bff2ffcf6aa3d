package obvavik;

import javax.microedition.lcdui.Canvas;

import sony20.Dialog;
import sony20.Input;
import sony20.KeyBuffer;
import sony20.Sound;

public final class GameCanvas extends Canvas implements Runnable {
	int facing;
	int flagMask;
	static int gameState2;
	int attackFlag;
	static final byte[] DIR_DX;
	static final byte[] DIR_DY;
	static byte[] buffer;
	String message;
	int cursor;
	int selection;
	static int autoCollide;
	static int attackPoint;
	static int prevAuto;
	static int viewX;
	static int viewY;
	int menuIndex;
	int menuCount;
	int pageIndex;
	int pageCount;
	int timer;
	int step;
	int phase;
	static int[] valueTable;
	static DataLoader dataLoader;
	static ActionRunner spriteRenderer;
	static TileMap camera;
	static final short[] OFFSETS;
	static Sound soundPlayer2;
	static KeyBuffer keyBuffer;
	static Input input;
	static EffectSlot[] effects2;
	static int[] blockLeft;
	static int[] blockRight;
	static int[] blockTop;
	static int[] blockBottom;
	static GameState gameState;
	static EffectData[] entities;
	static int entityCount;
	static int[][] pathTable;
	static int pathCount;
	private int blockSize;
	private int frameIndex;
	private int cleanupFlag;
	private static int debugEnabled;

	
	// ========== 活跃单位系统 ==========
		static EffectData activeUnit; // 当前活跃单位 // 正在执行动作的实体槽

		static int activeEntities; // 阻挡矩形数量

		private void resetState() {
			loadAiData();
		}

		static int attackCooldown;

		/**
	     * 更新单个实体
	     * @param effect 实体
	     * @return true-已处理 false-未处理
	     */
	    private static boolean stepMovement(EffectData effect) {
	    	if (effect.cellW == 0) {
	                return false;
	            }

	        // 检查状态位（bit 1-3）
	    	if ((effect.speedTime & 0xe) == 0) {
	                return false;
	            }

	        // 播放完毕 
	    	if ((effect.speedTime & 0x200000) != 0) {
	            // 尺寸>0则重置
	            if (effect.cellW > 0) {
	                // 设置尺寸
	                effect.cellH = effect.cellW;
	                effect.scaleY = effect.scaleX;

	                // 清除状态位
	                effect.soundId &= Input.invert(1);
	                // 0x208000 clears both the finished bit 0x200000 and the 0x8000 bit together.
	                effect.speedTime &= Input.invert(0x208000);

	                // 重置帧数据
	                effect.repeat = effect.flagE;
	                effect.hitZ = effect.hitX;
	                effect.counter = effect.hitY;
	                effect.startX = 0;

	                if ((effect.speedTime & 0x8) == 0) {
	                    effect.angle = effect.offsetY;
	                }

	                // 恢复初始动画
	                effect.speedTime &= Input.invert(0xFFFF0000);
	                effect.target.dir &= Input.invert(1);
	                effect.target.tileY = 0 + (effect.repeat & 1);

	                spriteRenderer.step(effect.target);
	            }
	            return true;
	        }

	        // 倒计时，结束后标记播放完毕
	        if ((effect.soundId & 1) != 0) {
	            effect.cellH--;
	            if (effect.cellH <= 0) {
	                effect.soundId &= Input.invert(1);
	                effect.speedTime |= 0x200000;
	                return true;
	                }

	            }

	        return false;
	    }
	    
	    private boolean updateAction(EffectData actor) {
	        // Only actors with 0x800000 or 0x10000 set are stepped here.
	        if ((actor.speedTime & 0x810000) == 0) {
	            return false;
	        }

	        if ((actor.speedTime & 0x7) == 0) {
	            return false;
	        }

	        // 自动锁定
	        if ((actor.speedTime & 0x2) != 0) {
	            activeUnit = actor;
	        }

	        // 清除状态
	        actor.speedTime &= Input.invert(0x20000);
	        actor.dataOffset = 0;
	        actor.speedTime |= 0x8000000;
	        actor.gravity &= Input.invert(1);
	        actor.dataLen = 0;
	        actor.fxTimer = 0;

	        // A seed of 4 or more starts a knockback: seed becomes a 3..0 step counter and
	        // 0x810000 routes the next frames into the branch below.
	        if (actor.seed >= 4 && (actor.speedTime & 0x10000) == 0) {
	            if ((actor.speedTime & 0x1) != 0) {
	                // 音效14
	                soundPlayer2.play(14, 1);
	            }
	            actor.effectId = 5;
	            actor.seed = 3;
	            actor.speedTime |= 0x810000;

	            actor.target.tileY = 6 + (actor.repeat & 1);
	        }

	        if ((actor.speedTime & 0x10000) != 0) {
	            actor.speedTime |= 0x800000;
	            if ((actor.soundId & 0x10) != 0) {
	                if ((actor.speedTime & 0x1) != 0) {
	                    actor.loop--;
	                    handleGuard(actor, 0);
	                }
	            }

	            // 按方向表移动
	            if (actor.seed >= 0 && actor.seed < DIR_DX.length) {
	                // seed & 3 picks one of four steps; repeat bit 0 chooses the facing, and the x
	                // step is mirrored when it is clear.
	                byte dirX = DIR_DX[actor.seed & 3];
						byte dirY = DIR_DY[actor.seed & 3];

						if ((actor.repeat & 1) != 0) {
							tryMove(actor, dirX, dirY);
						} else {
							tryMove(actor, -dirX, dirY);
						}
				}
				// seed stops at -1 once it goes below zero, which the effectId expiry below checks
				// to reset it to 0.
				actor.seed--;
				if (actor.seed < 0) {
					actor.speedTime &= Input.invert(0x10000);
					actor.seed = -1;
				}
			} else if (actor.angle <= 0) {
				if ((actor.speedTime & 0x80) != 0) {
					actor.soundId &= Input.invert(16);
					addActorAt(actor.hitZ, actor.counter, actor.repeat, actor.loop - 1);
				}

				if ((actor.speedTime & 0x2) != 0) {
					activeUnit = null;
				}
				// Mask 0xA30000 clears bits 0x800000, 0x200000, 0x20000 and 0x10000 together.
				actor.speedTime &= Input.invert(0xA30000);

				actor.speedTime |= 0x2000000;
				// 音效 13
				if ((actor.speedTime & 0x4) != 0) {
					soundPlayer2.play(13, 1);
					actor.target.tileY = 1;
				} else {
					actor.target.tileY = 8 + (actor.repeat & 1);
				}
				spriteRenderer.step(actor.target);

				if ((actor.speedTime & 0x1) != 0) {
					gameState.comboCount--;
					// comboCount is clamped at 0; running out sets gameState2 to 1000 instead of
					// 70.
					if (gameState.comboCount < 0) {
						gameState.comboCount = 0;
						resetSound();
					gameState2 = 1000;
					} else
					gameState2 = 70;
				} else {
					// keyBuf[0] acts as a percentage threshold for spawning keyBuf[1] at the
					// actor's position.
					if (randomBelow(100) < actor.keyBuf[0]) {
						spawnAt(actor.keyBuf[1], actor.hitZ, actor.counter);
				}
				}

				return true;
			}

			// 激活状态
			actor.effectId--;
			if (actor.effectId <= 0) {
				// 结束攻击
				if ((actor.speedTime & 0x2) != 0) {
					activeUnit = null;
				}
				if (actor.seed < 0) {
					if ((actor.speedTime & 0x1) != 0) {
						gameState.intellect = 0xf;

						actor.soundId |= 4;
					}
					actor.seed = 0;
				}
				actor.effectId = 0;
				actor.target.tileY = 0 + (actor.repeat & 1);

				// Clearing 0x820000 drops the actor out of updateAction until one of 0x800000 or
				// 0x10000 is set again.
				actor.speedTime &= Input.invert(0x820000);
			}

			spriteRenderer.step(actor.target);
			return true;
		}
	    
	    private boolean updateStatus(EffectData effect) {
	        // 删除中
	        if ((effect.speedTime & 0x200000) != 0) {
	            return false;
	        }

	        final int ENT_MAGIC_ACTIVE = 0x2000000;
	        final int ENT_DELETED = 0x1000000;
	        final int ENT_MAGIC = 0x800;
	        final int ENT_POISON = 0x10000000;
	        final int ENT_RUSH = 0x8000;
	        if ((effect.speedTime & ENT_MAGIC_ACTIVE) != 0
	                && (effect.speedTime & ENT_DELETED) == 0) {
	            // 更新精灵
	            spriteRenderer.step(effect.target);

	            if ((effect.target.dir & 1) != 0) {
	                // 动画完成
	                if ((effect.speedTime & 0x2) != 0) {
	                    addScore(effect.hue);
	                    gameState.mp += effect.zOrder;

	                    gameState.maxHp += 1;
	                    gameState.posY += 1;
	                    gameState.posX = 75;
	                }

	                if ((effect.speedTime & ENT_MAGIC) != 0 && (effect.speedTime & ENT_POISON) == 0) {
	                    effect.speedTime &= Input.invert(ENT_MAGIC_ACTIVE);
	                    drawActorStep(effect, effect.volume);
	                }
	                // Only a positive dy works as a threshold; zero disables this check.
	                if (gameState.dy > 0 && gameState.maxHp >= gameState.dy) {
	                    drawActorStep(effect, gameState.targetX);
	                }

	                // Units with a size and neither 0x10 nor 0x40 set restart a countdown, all
	                // others are marked for deletion.
	                if (effect.cellW > 0 && (effect.speedTime & 0x50) == 0) {
	                    effect.scaleY = effect.scaleX;

	                    effect.speedTime &= Input.invert(ENT_MAGIC_ACTIVE);
	                    effect.speedTime |= ENT_RUSH;

	                    effect.soundId |= 1;
	                    effect.seed = 0;

	                    effect.target.tileY = 0 + (effect.repeat & 1);
	                    spriteRenderer.step(effect.target);
	                } else {
	                    effect.speedTime |= ENT_DELETED;
	                }
	            }

	            return true;
	        }

	        // 已删除
	        if ((effect.speedTime & ENT_DELETED) != 0) {
	            removeUnit(effect);
	            return true;
	        }

	        // scaleX of 0 means no countdown, so the unit never enters this animation.
	        if (effect.scaleX == 0) {
	            return false;
	        }

	        // 倒计时
	        effect.scaleY--;
	        if (effect.scaleY <= 0) {
	            // 更新动画
	            effect.speedTime |= ENT_MAGIC_ACTIVE;
	            if ((effect.speedTime & (0xc)) != 0) {
	                effect.target.tileY = 1;
	            } else {
	                effect.target.tileY = 8 + (effect.repeat & 1);
	            }
	            spriteRenderer.step(effect.target);

	            return true;
	        }

	        return false;
	    }
	    
	    private int tryMove(EffectData effect, int dx, int dy) {
	        // 预计新位置
	        int nx = effect.hitZ + dx;
	        int ny = effect.counter + dy;

	        // 检查阻挡
	        if (activeEntities > 0) {
	            for (int i = 0; i < activeEntities; i++) {
	                int left = blockLeft[i];
	                int top = blockTop[i];
	                int right = blockRight[i];
	                int bottom = blockBottom[i];

	                // 检查点是否在阻挡矩形内
	                if (effect.hitZ > left && effect.counter > top
	                        && effect.hitZ < right && effect.counter < bottom) {
	                    // 在阻挡内，检查新位置是否仍在相同阻挡内
	                    if (!(nx > left && nx < right && ny > top && ny < bottom)) {
	                        return 0;
	                    }
	                }
	            }
	        }

	        final int ENT_SURFACE = 0x100;
	        final int ENT_RUSH = 0x8000;
	        if ((effect.speedTime & 0x100001) != 0) {
	            // 不能移出视野范围
	            if (nx < camera.viewLeft || nx > camera.viewRight
	                    || ny < camera.viewTop || ny > camera.viewBottom) {
	                return 0;
	            }

	            // 检查与其他单位的碰撞
	            for (int i = entityCount - 1; i >= 0; i--) {
	                final EffectData other;
					if (((other = entities[i]).speedTime & ENT_SURFACE) != 0
							&& ((other.speedTime & ENT_RUSH) == 0)) {
	                    if (overlapsRect(nx + effect.stage, ny + effect.lastKey, nx + effect.subStage,
	                            ny + effect.lastValue, other)) {
	                        return 0;
	                    }
	                }
	            }
	        }

	        // 地形检测点最多偏移16
	        if (dx >= 16) {
	            nx = effect.hitZ + 16;
	        } else if (dx <= -16) {
	            nx = effect.hitZ - 16;
	        }

	        if (dy >= 16) {
	            ny = effect.counter + 16;
	        } else if (dy <= -16) {
	            ny = effect.counter - 16;
	        }
	        
	        // 碰撞检测
	        if (camera.getCellBits(nx, ny) > 0) {
	            // camera 阻挡
	            if (dy != 0) {
	                // 垂直方向移动
	                return 0;
	            }

	            // 水平方向，向上或向下拐角
	            int px = effect.hitZ;
	            int py = effect.counter;

	            if (dx < 0) {
	                // 向左移动
	                if (camera.getCellBits(px, py - 16) > 0) {
	                    if (camera.getCellBits(px, py + 16) == 0) {
	                        // 无down阻塞-对齐down角
	                        effect.counter += 8;
	                    }
	                } else if (camera.getCellBits(px, py - 8) == 0) {
	                    // 无up阻塞-对齐up角
	                    effect.counter -= 8;
	                }
	            } else if (dx > 0) {
	                // 向右移动
	                if (camera.getCellBits(px, py + 16) > 0) {
	                    if (camera.getCellBits(px, py - 16) == 0) {
	                        // 无up阻塞-对齐up角
	                        effect.counter -= 8;
	                    }
	                } else if (camera.getCellBits(px, py + 8) == 0) {
	                    // 无down阻塞-对齐down角
	                    effect.counter += 8;
	                }
	            }

	            return 0;
	        }
	        
	        // 移动成功
	        effect.hitZ += dx;
	        effect.counter += dy;

	        return 1;
	    }
	    
	    
	    private void clearEntities() {
	        // Clears all 64 slots regardless of entityCount, so entities must hold at least 64
	        // entries.
	        for (int i = 63; i >= 0; i--) {
	            clearUnitData(entities[i]);
	        }
	        entityCount = 0;
	    }
	    
	    private void handleGuard(EffectData effect, int mode) {
	        final int nen = effect.target.tileX;
	        if ((effect.soundId & (0x10)) != 0 && mode == 0) {
	            effect.soundId &= Input.invert((1 << 4));
	            if (nen > 20) {
	                effect.flagA -= 2;

	                // Subtracting -17 adds 17; it undoes the -17 applied when a unit was picked
	                // up, and the tileX offset of 20 and flagA step of 2 pair up the same way.
	                effect.layers[0][2] -= -17;
	                effect.lastKey -= -17;

	                effect.target.tileX = nen - 20;
	                spriteRenderer.step(effect.target);

	                addActorAt(effect.hitZ, effect.counter, effect.repeat, effect.loop);
	            }
	        } else {
	            int index;
	            if ((index = findFlaggedUnit(effect)) >= 0
	                    && (entities[index].loop > 0)) {
	                effect.flagA += 2;

	                effect.soundId |= (1 << 4);
	                effect.target.tileX = nen + 20;

	                spriteRenderer.step(effect.target);

	                // loop must be copied before removeUnitAt releases the slot at index.
	                effect.loop = entities[index].loop;

	                effect.layers[0][2] -= 17;
	                effect.lastKey -= 17;
	                removeUnitAt(index);
	            }
	        }
	    }
	    
	    private void updateEntities() {
	        final EffectData lead;
	        if (((lead = gameState.move).speedTime & 0x4000) != 0) {
	            return;
	        }

	        // attackCooldown counts down once per update and never goes below 0.
	        attackCooldown -= 1;
	        if (attackCooldown <= 0) {
	            attackCooldown = 0;
	        }

	        // 待删除单位的索引
	        int auto = -1;

				// 从后往前更新激活的实体
				for (int i = entityCount - 1; i >= 0; i--) {
					EffectData entity;
					// Entities with priority 0 or less are skipped entirely.
					if ((entity = entities[i]).priority <= 0) {
						continue;
					}

					// 标记待删除
					final int WAIT_MOVE = 1024;
					final int ENT_RUSH = 32768;
					if ((entity.speedTime & WAIT_MOVE) != 0
							&& (entity.speedTime & ENT_RUSH) != 0) {
						auto = i;
					}

					// Order matters: a unit handled by stepMovement or updateStatus skips hits, AI
					// and actions this frame.
					if (stepMovement(entity)) {
						continue;
					}

					// 更新状态
					if (updateStatus(entity)) {
						continue;
					}

					if ((entity.speedTime & ENT_RUSH) != 0) {
						continue;
					}

					int slot;
					// 处理魔法效果
					if ((slot = findEffectIndex(entity)) >= 0) {
						// With no owner the entity is credited as the source of its own hit.
						if (effects2[slot].owner == null) {
							applyHit(entity, entity,
									effects2[slot].kind);
						} else {
							applyHit(effects2[slot].owner, entity,
									effects2[slot].kind);
						}

						// Bit 6 of frame makes the slot one-shot: bit 1 is cleared and time set to
						// -1 after one hit.
						if ((effects2[slot].frame & (1 << 6)) != 0) {
							effects2[slot].frame &= Input.invert(2);
							effects2[slot].time = -1;
						}

					}

						if (entity.type != 0) {
							runAiScript(entity);
						}

					// 更新动作
					updateEntity(entity);
					updateAction(entity);

					final int ENT_CONTACT = 0x1000;
					final int ENT_POISON = 0x10000000;
					if ((entity.speedTime & ENT_CONTACT) != 0
							&& (entity.speedTime & ENT_POISON) == 0) {
						// 检查碰撞
						if (overlaps(lead, entity)) {
							drawActorStep(entity, entity.volume);
						}
					}
				}

	        // 删除标记的单位
	        while (auto >= 0) {
	            // 删除后重新查找下一个
	            removeUnitAt(auto);
	            auto = -1;

	            for (int i = entityCount - 1; i >= 0; i--) {
	                if ((entities[i].speedTime & 1024) != 0
	                        && (entities[i].speedTime & 32768) != 0) {
	                    auto = i;
	                    break;
	                }
	            }
	        }
	    }
	    
	    // 读取与 kind2 匹配的矩形记录（类型 5）到 pathTable
	    private static void loadSpriteRects(int kind2) {

				final byte[] s1 = DataLoader.data;
				final int s2 = DataLoader.baseIndex;
				int ptr = 0;
				// Byte 2 holds the record count and records start at byte 3; each is a 2-byte kind
				// plus 6 data bytes.
				int count = Input.unsignedByte(s1[s2 + 2]);
				ptr += 3;
				pathCount = 0;

				for (int i = 0; i < count; i++) {
					short kind = Input.readShort(s1, s2 + ptr);
					ptr += 2;
					// Scanning stops at the first record that is not kind 5 or when pathTable is
					// full.
					if (kind != 5 || pathCount >= pathTable.length) {
						break;
					}
					// Data bytes are signed, so kind2 must be in byte range to match.
					if (s1[s2 + ptr + 0] == kind2) {
						pathTable[pathCount][0] = s1[s2 + ptr + 1]
								* camera.halfTileHeight;
						pathTable[pathCount][1] = s1[s2 + ptr + 2]
								* camera.halfTileWidth;
						pathTable[pathCount][2] = s1[s2 + ptr + 3]
								* camera.halfTileHeight;
						pathTable[pathCount][3] = s1[s2 + ptr + 4]
								* camera.halfTileWidth;
						pathTable[pathCount][4] = s1[s2 + ptr + 5];
						pathCount += 1;
					}
					ptr += 6;
				}
			}

		
			private long endTimeMs;
			public boolean finished; // 结束标记

			private byte loopMode = 2;
			private static long nextFrameTime;

			public final void run() {
				// Below 1, a timed loop runs first, then startGame; the game loop below runs only
				// otherwise.
				if (debugEnabled < 1) {
					// 定时循环直到结束时间
					while (nextFrameTime < endTimeMs) {
						if (this.isShown()) {

							long nextStartTime = System.currentTimeMillis();
							this.onStart();
							this.repaint();
							this.serviceRepaints();
							int elapsed = (int) (System.currentTimeMillis() - nextStartTime);
							if (elapsed < blockSize) {
								try {
									Thread.sleep(blockSize - elapsed);
								} catch (Exception e) {
								}
								// nextFrameTime advances by one blockSize per shown frame however
								// long the frame took, and not at all while hidden.
								nextFrameTime += blockSize;
							} else {
								nextFrameTime += blockSize;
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

				long T1 = 0;
				long T2 = 0;
				long T3 = 0;

				// Any exception ends the loop and the thread returns.
				try {
					// Integer division gives 66 ms per frame; longer frames are not made up later.
					final int mTargetFrameInterval = 1000 / 15; // 15 FPS
					while (!finished) {
						final long frameStart = System.currentTimeMillis();

						KeyBuffer.poll();
						// While a dialog is shown keys are still polled but input, logic and
						// redraw are frozen.
						if (!Dialog.isShowing()) {
							// 1. 读取输入
							input.update(KeyBuffer.read());

							// 2. 更新逻辑
							updateScene();
							updateState();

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

}

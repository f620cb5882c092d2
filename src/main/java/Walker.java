import javax.microedition.lcdui.Graphics;

/**
 * 걷고 점프하는 캐릭터를 정의하는 클래스.
 * 물리 연산(관성, 중력, 마찰), 애니메이션 처리, 충돌 판정 로직을 담당하며,
 * 타입별로 이동 및 점프 물리 상수가 다르게 적용되는 것이 특징.
 */
public final class Walker extends Actor {
	// 캐릭터 타입별 동작 플래그 (traits에 설정되며, 하위 7비트는 collisionFlags가 됨)
	private static int[] typeFlags = new int[] { 797, 4096, 4096 };
	// 캐릭터 타입별 Y축 마찰 계수 (/256)
	private static final int[] yFriction = new int[] { 208, 227, 227 };
	// 캐릭터 타입별 X축 마찰 계수 (/256)
	private static final int[] xFriction = new int[] { 160, 227, 227 };
	// 캐릭터 타입별 공중 이동 가속도
	private static final int[] airAccel = new int[] { 14, 14, 14 };
	// 캐릭터 타입별 지면 이동 가속도
	private static final int[] groundAccel = new int[] { 14, 14, 14 };
	// 캐릭터 타입별 점프 세기
	private static final int[] jumpForce = new int[] { 128, 128, 128 };
	// 캐릭터 타입별로 bounciness에 설정되는 값
	private static final int[] bounce = new int[] { 0, 240, 240 };
	// 캐릭터 타입별로 moveAndBounce에 전달되는 값
	private static final int[] landingSpeed = new int[] { 0, 32, 32 };
	// 각 상태(motion)별 애니메이션 루프 허용 여부
	private static final boolean[] wrapFrames = new boolean[] { true, false, false, true, false };
	// 각 상태(motion)별로 애니메이션을 바닥 위 이동 속도에 맞춰 진행할지 여부
	private static final boolean[] speedStates = new boolean[] { true, false, false, false, false };
	// 각 상태(motion)별로 바라보는 방향에 따라 다른 프레임을 쓸지 여부
	private static final boolean[] flipStates = new boolean[] { true, true, true, false, false };
	// 현재 애니메이션 프레임 위치 (>> 6 하면 프레임 인덱스)
	public int animOffset;
	// 현재 애니메이션 시퀀스의 시작 인덱스
	public int animBase;
	// 현재 캐릭터의 좌우 방향 반전 여부
	public boolean facingLeft;
	// 켜져 있으면 점프가 더 높아짐
	public boolean highJump;
	// 현재 캐릭터의 구체적인 상태
	public int motion;
	/**
	 * This is set by loadFrame; update and the anchor lookups dereference it, so loadFrame must
	 * run before the first update.
	 */
	private Sprite sheet;

	public Walker() {
		this.highJump = false;
		super.state = 1;
		this.motion = 0;
	}

	/**
	 * 스프라이트 시트 참조를 해제합니다.
	 */
	public final void unlinkNext() {
		this.sheet = null;
	}

	/**
	 * 매 프레임마다 호출되어 캐릭터의 물리 상태와 애니메이션을 갱신합니다.
	 */
	public final void update() {
		if (super.active) {
			// 상태 전이는 타입 0에서만 처리됨
			if (super.type == 0) {
				switch (this.motion) {
					case 0:
						// While on the ground, a speed under 4 switches state 0 to state 3.
						if (Math.abs(super.velX) < 4 && super.bounced) {
							this.setState(3);
							break;
						}

						break;
					case 1:
					case 4:
						if (super.velY > 0) {
							this.setState(0);
						}

						break;
					case 2:
						// State 2 lasts for the lifetime of 10 ticks set in setState, then falls
						// back to state 3.
						--super.lifetime;
						if (super.lifetime < 0) {
							this.setState(3);
						} else { // 속도를 기반으로 좌우 방향 전환
							if (super.velX < -3) {
								this.facingLeft = false;
							} else if (super.velX > 3) {
								this.facingLeft = true;
							}
						}
						break;
					case 3:
						if (Math.abs(super.velX) > 4) {
							this.setState(0);
						}
						break;
				}

				// In a state driven by movement, the frame position advances by velX only while
				// grounded, so the animation runs backward when velX is negative.
				if (speedStates[this.motion]) {
					if (super.bounced) {
						this.animOffset += super.velX;
					}
				} else if (this.motion == 3 && super.next != null) {
					this.animOffset = 0;
				} else {
					this.animOffset += 32;
				}

				int animLength = this.sheet.imageData[this.animBase].length;
				if (wrapFrames[this.motion]) {
					if (this.animOffset < 0) {
						// animOffset holds the frame index times 64, so a sequence of 4 frames
						// wraps at 256.
						this.animOffset += animLength << 6;
					}

					if (this.animOffset >= animLength << 6) {
						this.animOffset -= animLength << 6;
					}
				} else {
					if (this.animOffset < 0) {
						this.animOffset = 0;
					}

					if (this.animOffset >= animLength << 6) {
						// States that do not loop stop on the last frame, for example (4-1)<<6 =
						// 192 for a sequence of 4 frames.
						this.animOffset = animLength - 1 << 6;
					}
				}

				if (super.pendingTarget != null) {
					// A pending attach happens only when nothing is attached yet, and the pending
					// reference is cleared right after that attach.
					if (super.next == null) {
						super.pendingTarget.attachTo(this, 0, -super.originY);
						if (super.pendingTarget.state == 2) {
							((Enemy) super.pendingTarget).timers[0] = 0;
							GameScreen.queueSound(196613);
							if (super.pendingTarget.type == 2) {
								GameScreen.placing = true;
								GameScreen.pieceType = ((Enemy) super.pendingTarget).timers[1];
								GameScreen.pieceVariant = ((Enemy) super.pendingTarget).timers[2];
								GameScreen.tutorialEvent(1);
							} else if (GameScreen.tutorial) {
								GameScreen.tutorialEvent(9);
							}
						}

						super.pendingTarget = null;
					}
				} else if (super.next != null
						&& super.next.state == 2
						&& super.next.type == 2) {
					((Enemy) super.next).timers[1] = GameScreen.pieceType;
					((Enemy) super.next).timers[2] = GameScreen.pieceVariant;
				}
			}

			// Only a walker that is not attached to another object moves by itself; an attached
			// one is marked clean instead.
			if (super.prev == null) {
				if ((super.traits & 256) != 0) {
					super.velY += super.gravity;
				}

				super.x += super.velX;
				super.y += super.velY;
				if ((super.traits & 512) != 0) {
					// Friction is a fraction of 256: 160/256 ≈ 0.63 on X for type 0. Speeds under
					// 8 snap to 0 so the walker comes fully to rest.
					super.velX = super.velX * xFriction[super.type] >> 8;
					super.velY = super.velY * yFriction[super.type] >> 8;
					if (Math.abs(super.velX) < 8) {
						super.velX = 0;
					}

					if (Math.abs(super.velY) < 8) {
						super.velY = 0;
					}
				}

				super.bounced = false;
				if ((super.collisionFlags & 1) != 0
						&& this.moveAndBounce(landingSpeed[super.type])
						&& (super.type == 1 || super.type == 2)) {
					if (super.bounced) {
						GameScreen.shakeRandom(64, 64);
						GameScreen.queueSound(589832);
						super.active = false;
						if (GameScreen.state == 0) {
							GameScreen.score += 1000;
						}

						GameScreen.setStat(3, GameScreen.stats[3] + 1, true);
					} else {
						GameScreen.queueSound(458759);
					}
				}

				if ((super.traits & 4) != 0) {
					GameScreen.bucket.resolveCollision(this);
				}

				if (super.collisionFlags != 0) {
					super.dirty = true;
				}

				if (super.next != null) {
					if (flipStates[this.motion]) {
						// In states that flip, the anchor comes from animBase+2 when facing left
						// and from animBase+1 otherwise.
						super.attachX = this.sheet.points[this.animBase + (this.facingLeft ? 2 : 1)][0];
						super.attachY = this.sheet.points[this.animBase + (this.facingLeft ? 2 : 1)][1];
					} else {
						super.attachX = this.sheet.points[this.animBase + 1][0];
						super.attachY = this.sheet.points[this.animBase + 1][1];
					}
				}

				super.update();
			} else {
				super.dirty = false;
			}
		}

		// pendingTarget is cleared even when the walker is inactive, so a stale target never
		// carries over to the next tick.
		super.pendingTarget = null;
	}

	public final void render(Graphics graphics, boolean skipAttached) {
		if (!skipAttached || super.prev == null) {
			if (super.active && super.collided) {
				if (this.sheet != null) {
					switch (super.type) {
						case 0:
							if (flipStates[this.motion]) {
								this.sheet.drawFrame(graphics,
										super.screenX,
										super.screenY,
										this.sheet.imageData[this.animBase + (this.facingLeft ? 1 : 0)][this.animOffset >> 6],
										0);
							} else {
								this.sheet.drawFrame(graphics,
										super.screenX,
										super.screenY,
										this.sheet.imageData[this.animBase][this.animOffset >> 6],
										0);
							}
							break;
						default:
					}
				}
			}

			super.render(graphics, skipAttached);
		}
	}

	public final void moveLeft() {
		if (this.motion != 2) {
			if (super.bounced) {
				super.velX -= groundAccel[super.type];
			} else {
				super.velX -= airAccel[super.type];
			}

			this.facingLeft = true;
		}
	}

	public final void moveRight() {
		if (this.motion != 2) {
			if (super.bounced) {
				super.velX += groundAccel[super.type];
			} else {
				super.velX += airAccel[super.type];
			}

			this.facingLeft = false;
		}
	}

	public final void jump() {
		if (this.motion != 2) {
			if (super.bounced) {
				if (!this.highJump) {
					super.velY -= jumpForce[super.type];
				} else {
					// With highJump the upward impulse is scaled by 320/256, for example 128
					// becomes 160.
					super.velY -= jumpForce[super.type] * 320 >> 8;
				}
			}

			if (this.motion != 1) {
				this.setState(1);
			}

		}
	}

	public final void hop(int strength) {
		// A hop works only while not rising (velY >= 0), and it sets bounced to false.
		if (this.motion != 2 && super.velY >= 0) {
			super.velY -= jumpForce[super.type] * strength >> 8;
			super.bounced = false;
		}
	}

	public final void setState(int newState) {
		// 현재 state와 새로운 state가 다를 때만 실행
		if (this.motion != newState) {
			this.motion = newState;
			switch (this.motion) {
				case 0:
					this.animBase = 0;
					break;
				case 1:
					this.animBase = 4;
					break;
				case 2:
					this.animBase = 2;
					super.lifetime = 10;
					break;
				case 3:
					this.animBase = 7;
					break;
				case 4:
					this.animBase = 6;
					break;
			}

			// Any change of state restarts the animation at the first frame of the new sequence.
			this.animOffset = 0;
		}
	}

	public final boolean onCollide(Actor other) {
		return false;
	}

	public final void setType(int type) {
		super.setType(type);
		super.traits = typeFlags[type];
		super.bounciness = bounce[type];
		// The low 7 bits of the type value become collisionFlags; bits 256, 512 and 4 select gravity,
		// friction and goal tracking.
		super.collisionFlags = super.traits & 127;
	}

	public final void loadFrame(Sprite sheet, int frame, boolean flag) {
		this.sheet = sheet;
		super.loadFrame(sheet, frame, flag);
	}

	public final void pushAway(int distSq, int range, Actor target) {
		int strength = 256;
		switch (super.type) {
			case 0:
				this.setState(2);
				strength = 64;
			// For type 0 the case falls through on purpose, so it shares the push below at
			// strength 64 instead of 256.
			default:
				super.velX = super.x - super.prevX;
				super.velY = super.y - super.prevY;
				int dist = (int) GameObject.sqrt(distSq) >> 8;
				// 거리가 가까울수록 커지는 가중치
				int weight = (range - dist << 8) / range;
				int dx = (super.x - target.x) * weight;
				int dy = (super.y - target.y) * weight;
				// The push is applied only when dist is positive, which also avoids a division by
				// zero.
				if (dist > 0) {
					super.velX += (dx / dist) * strength >> 8;
					super.velY += (dy / dist) * strength >> 8;
				}
		}
	}
}

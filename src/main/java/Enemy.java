/*
 * An actor whose type indexes seven-entry tables that give its trait flags, friction and bounce.
 * On each update a free enemy counts down its timers and lifetime, applies gravity, velocity and
 * friction, and advances its animation. It then collides with the bucket or the tiles, and some
 * types die on impact. When a type 1 enemy dies, it shakes the screen, clears an area, queues a
 * sound and pushes nearby walkers. render draws each enemy by its type and then its attached
 * chain. setType must be called before update, because it fills traits, collisionFlags and
 * bounciness.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor {
   /**
    * The low 7 bits of each entry become collisionFlags, and the high bits are behaviour flags in
    * traits.
    */
   private static int[] typeFlags = new int[]{0, 5901, 520, 520, 528, 1043, 0};
   /**
    * With trait 1024, this is the velocity kept per update, out of 256; type 1 keeps 232/256 on x.
    */
   private static final int[] xFriction = new int[]{0, 232, 232, 232, 232, 0, 0};
   private static final int[] yFriction = new int[]{0, 220, 179, 179, 179, 248, 0};
   /**
    * Becomes bounciness: type 5 keeps half its speed on a bounce, and types 2 to 4 keep all of it.
    */
   private static final int[] yBounce = new int[]{0, 248, 256, 256, 256, 128, 0};
   private Sprite sprite;
   public boolean wasOnGround;
   /**
    * When slot 0 counts down to zero it turns on gravity and friction. Slots 1 and 2 pick the
    * shape for type 2, and slot 3 is the animation step for types 3 and 4.
    */
   public int[] timers;

   public Enemy() {
      this.timers = new int[5];
      super.state = 2;
   }

   public final void unlinkNext() {
      this.sprite = null;
      this.timers = null;
   }

   /**
    * Runs only while active, and only on a chain head unless trait 4096 is set; attached enemies
    * stop after the timer and lifetime steps and leave movement to followParent.
    */
   public final void update() {
      if(super.active && (super.prev == null || (super.traits & 4096) != 0)) {
         switch(super.type) {
         case 2:
         case 3:
         case 4:
            // Reaching zero adds traits 1280, which is 256 (gravity) plus 1024 (friction).
            if(this.timers[0] > 0) {
               --this.timers[0];
               if(this.timers[0] == 0) {
                  super.traits |= 1280;
               }
            }
            break;
         default:
            break;
         }

         // A lifetime below zero kills the enemy before it moves.
         if((super.traits & 512) != 0) {
            --super.lifetime;
            if(super.lifetime < 0) {
               this.die();
               return;
            }
         }

         if(super.prev != null) {
            return;
         }

         if((super.traits & 256) != 0) {
            super.velY += super.gravity;
         }

         super.x += super.velX;
         super.y += super.velY;
         if((super.traits & 1024) != 0) {
            if(super.velX < 0) {
               // Friction acts on the magnitude, so negative speeds also shrink toward zero: velX
               // -100 with 232 becomes -90.
               super.velX = -(-super.velX * xFriction[super.type] >> 8);
            } else {
               super.velX = super.velX * xFriction[super.type] >> 8;
            }

            if(super.velY < 0) {
               // As on x, friction is applied to the magnitude, so an upward speed decays to zero.
               super.velY = -(-super.velY * yFriction[super.type] >> 8);
            } else {
               super.velY = super.velY * yFriction[super.type] >> 8;
            }
         }

         // The frame advances only while lifetime is even. The enemy deactivates once the frame
         // passes its sequence length, or passes the frame count counted from frameStart.
         if((super.traits & 2048) != 0 && this.sprite != null && (super.lifetime & 1) == 0) {
            ++super.frame;
            if(super.hasFrames) {
               if(super.frame > this.sprite.imageData[super.animSlot].length) {
                  super.active = false;
               }
            } else if(super.frame - super.frameStart > this.sprite.frameCount) {
               super.active = false;
            }
         }

         // Cleared so that moveAndBounce can report a landing on this update.
         super.bounced = false;
         // With trait 4, the bucket handles the collision first, and tiles are tested only when it
         // reports no collision.
         if((super.collisionFlags & 1) != 0) {
            if((super.traits & 4) != 0) {
               if(!GameScreen.bucket.resolveCollision(this)) {
                  if(this.moveAndBounce(64)) {
                     if((super.traits & 8192) != 0) {
                        this.die();
                     } else if((!super.bounced || !this.wasOnGround) && super.type == 1) {
                        GameScreen.queueSound(131075);
                     }
                  }
               } else if(super.velY < -16 && super.type == 1) {
                  GameScreen.queueSound(131075);
               }
            } else {
               this.moveAndBounce(64);
            }
         }

         if(super.collisionFlags != 0) {
            super.dirty = true;
         }

         // Kept for the next update's sound check.
         this.wasOnGround = super.bounced;
         super.update();
      }
   }

   /**
    * Type 4 gives a state 1, type 0 actor the high jump and disappears. Type 5 acts as a block for
    * such actors. It returns true when it handled the contact.
    */
   public final boolean onCollide(Actor other) {
      switch(super.type) {
      case 4:
         if(other.state == 1 && other.type == 0) {
            ((Walker)other).highJump = true;
            GameScreen.tutorialEvent(3);
            super.active = false;
            return true;
         }
         break;
      case 5:
         if(other.state == 1 && other.type == 0 && this.overlaps(other)) {
            // If the other actor's previous y was greater, it is snapped to this y; it stays there
            // when its previous x is within hitBox[4] of this one, and otherwise it is also pushed
            // sideways.
            if(other.prevY > this.prevY) {
               other.y = this.y;
               if(Math.abs(this.prevX - other.prevX) < super.hitBox[4]) {
                  return true;
               }
            }

            // Pushes the other actor out to the nearer side, half the hit box width from this
            // center.
            if(other.x < this.x) {
               other.x = this.x - super.hitBox[2];
            } else {
               other.x = this.x + super.hitBox[2];
            }

            return true;
         }
      }

      return false;
   }

   public final void die() {
      // Repeated calls on an inactive enemy do nothing, so the effects run once; the enemy is
      // detached from its parent first.
      if(super.active) {
         this.detach();
         super.active = false;
         if(super.type == 1) {
            GameScreen.shakeRandom(128, 128);
            GameScreen.bucket.clearArea(this, 3);
            GameScreen.queueSound(393217);
            GameObject.game.setFlag(512, true);

            // Alert nearby walkers to the blast.
            for(int index = 0; index < GameScreen.actors.length; ++index) {
               // State 1 actors within 512 units (262144 is 512 squared) are pushed away and given
               // the squared distance.
               if(GameScreen.actors[index] != null && GameScreen.actors[index].state == 1) {
                  int distance;
                  if((distance = GameScreen.actors[index].distanceSquared(this)) < 262144) {
                     ((Walker)GameScreen.actors[index]).pushAway(distance, 512, this);
                  }
               }
            }

            GameScreen.tutorialEvent(11);
         }

      }
   }

   public final void checkCollision() {
      super.checkCollision();
      // Trait 16384 kills an enemy once its bounds leave the active rectangle.
      if((super.traits & 16384) != 0 && !super.collided) {
         this.die();
      }

   }

   public final void render(Graphics g, boolean firstOnly) {
      if(!firstOnly || super.prev == null) {
         // Draws only when active and when the last checkCollision found the enemy inside the
         // active rectangle.
         if(this.sprite != null && super.active && super.collided) {
            switch(super.type) {
            case 2: {
               this.sprite.drawFrame(g, super.screenX, super.screenY, this.sprite.imageData[0][0], 0);
               int left = super.screenX;
               int top = super.screenY;
               // The layout row gives the row count in entry 0, the size in cells in entries 1 and
               // 2, and the color in entry 3, then a width and x-offset pair for each row from
               // entry 4. Cells share one-pixel borders: 3 cells of grid 8 measure 1 + 3 * 7 = 22
               // pixels.
               int layout = GameScreen.PIECES[this.timers[1] << 1] + this.timers[2];
               int width = 1 + GameScreen.SHAPES[layout][1] * (GameScreen.enemyGridWidth - 1);
               int height = 1 + GameScreen.SHAPES[layout][2] * (GameScreen.enemyGridHeight - 1);
               // Centers the shape within the frame of sprites[2].
               left += GameScreen.sprites[2].frameSize[2] - width >> 1;
               top += GameScreen.sprites[2].frameSize[3] - height >> 1;
               int column = 4;

               int rowWidth;
               for(int row = 0; row < GameScreen.SHAPES[layout][0]; ++row) {
                  rowWidth = 1 + GameScreen.SHAPES[layout][column + 0] * (GameScreen.enemyGridWidth - 1);
                  int rowX = left + GameScreen.SHAPES[layout][column + 1] * (GameScreen.enemyGridWidth - 1);
                  g.setColor(GameScreen.DARK_COLORS[GameScreen.SHAPES[layout][3]]);
                  g.fillRect(rowX, top, rowWidth, GameScreen.enemyGridHeight);
                  g.setColor(GameScreen.LIGHT_COLORS[GameScreen.SHAPES[layout][3]]);
                  g.fillRect(rowX + 1, top + 1, rowWidth - 2, GameScreen.enemyGridHeight - 2);
                  // Rows step by one less than the cell height, so their borders overlap.
                  top += GameScreen.enemyGridHeight - 1;
                  column += 2;
               }

               this.drawTimers(g);
               break;
            }
            case 3:
            case 4: {
               // Types 3 and 4 cycle through imageData[0] one step per render, then draw a second
               // frame chosen by type.
               ++this.timers[3];
               if(this.timers[3] >= this.sprite.imageData[0].length) {
                  this.timers[3] = 0;
               }

               byte frameId = this.sprite.imageData[0][this.timers[3]];
               this.sprite.drawFrame(g, super.screenX, super.screenY, frameId, 0);
               this.sprite.drawFrame(g, super.screenX, super.screenY, this.sprite.imageData[1][super.type == 4?0:1], 0);
               this.drawTimers(g);
               break;
            }
            default: {
               int frameIndex = 0;
               // Sequence frames past the sprite's frame count fall back to frame 0; without
               // sequences the frame counts from frameStart + 1.
               if(super.hasFrames) {
                  if(super.frame < this.sprite.imageData[super.animSlot].length) {
                     frameIndex = this.sprite.imageData[super.animSlot][super.frame];
                     if(frameIndex > this.sprite.frameCount) {
                        frameIndex = 0;
                     }
                  }
               } else {
                  frameIndex = super.frame + super.frameStart + 1;
               }

               if(super.type == 6) {
                  this.sprite.drawTiled(g, super.screenX, super.screenY, frameIndex, 0, 0, 1);
               } else {
                  this.sprite.drawFrame(g, super.screenX, super.screenY, frameIndex, 0);
               }
            }
            }

            super.render(g, false);
         }

      }
   }

   /**
    * While timers[0] runs, bits 2 and 3 pick one of four overlay frames drawn above the sprite, so
    * the frame changes every four ticks: timer 13 gives frame 3.
    */
   private void drawTimers(Graphics g) {
      if(this.timers[0] > 0) {
         int blink = this.timers[0] >> 2 & 3;
         byte overlay = this.sprite.imageData[2][blink];
         this.sprite.drawFrame(g, super.screenX, super.screenY - this.sprite.frameSize[3], overlay, 0);
      }

   }

   /**
    * Type 1's 5901 splits into collisionFlags 13 (bits 1, 4 and 8) and trait bits 256, 512, 1024
    * and 4096.
    */
   public final void setType(int type) {
      super.setType(type);
      super.traits = typeFlags[type];
      super.collisionFlags = super.traits & 127;
      super.bounciness = yBounce[type];
   }

   /**
    * Keeps the sprite for rendering; hasFrames tells update and render whether to use the
    * sequences in imageData or frames relative to frameStart.
    */
   public final void loadFrame(Sprite sprite, int frameIdx, boolean setHitBox) {
      if(sprite != null) {
         this.sprite = sprite;
         super.loadFrame(sprite, frameIdx, setHitBox);
         if(sprite.imageData != null) {
            super.hasFrames = true;
         } else {
            super.hasFrames = false;
         }
      }

   }
}

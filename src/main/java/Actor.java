/*
 * Actors keep fixed-point world positions, 256 units per tile and drawn at 24 pixels per tile, and
 * link into doubly linked chains through next and prev. An attached actor takes its parent's
 * position plus an offset, and its velocity, each time the chain head runs checkCollision. update
 * records bit masks of the tiles an actor spans. checkCollision tests the bounds against the
 * active screen rectangle and refreshes screen coordinates. moveAndBounce pushes an actor out of
 * solid tiles crossed since its last saved position and reflects its velocity, scaled by
 * bounciness.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends GameObject {
   /**
    * A value of 3 makes update skip the tile masks and makes checkCollision test the bounds
    * without the origin offset; renderAttached only draws children in state 1.
    */
   public int state;
   public boolean active;
   public boolean collided;
   public int collisionFlags;
   public boolean dirty;
   public boolean bounced;
   /**
    * Child in the attachment chain; followParent, render and checkCollision walk down through it.
    */
   public Actor next;
   /**
    * Parent in the chain; null marks a chain head, and only a head recomputes its tile masks in
    * update.
    */
   public Actor prev;
   /**
    * Offset set by attachTo; followParent places a child at its parent's position plus the
    * parent's attachX and attachY.
    */
   public int attachX;
   public int attachY;
   /**
    * Anchor taken from the first region of the loaded frame, subtracted before tile masking and
    * screen conversion.
    */
   public int originX;
   public int originY;
   /**
    * Position at the last savePosition or setPosition, which moveAndBounce uses as the start of
    * the move.
    */
   public int prevX;
   public int prevY;
   /**
    * maskX shifted left by the current tile column; see computeMasks.
    */
   public int tileMaskX;
   public int tileMaskY;
   public int velX;
   public int velY;
   /**
    * Share of speed kept after a bounce, out of 256: 128 keeps half and 256 keeps all of it.
    */
   public int bounciness;
   public int lifetime;
   public int frame;
   public int frameStart;
   public int screenX;
   public int screenY;
   public int gravity;
   public int maskX;
   public int maskY;
   public int type;
   public int traits;
   public int animSlot;
   /**
    * Six slots filled by setBounds: x min, y min, width, height, half width and half height.
    */
   public int[] bounds;
   /**
    * Five slots filled by setHitBox: x offset, y offset, half width, height and half height.
    */
   public int[] hitBox;
   public boolean hasFrames;
   public Actor pendingTarget;
   private static int TILE_SHIFT = 8;

   public Actor() {
      this.state = 0;
      this.bounds = new int[]{0, 0, 0, 0, 0, 0};
      this.hitBox = new int[]{0, 0, 0, 0, 0};
      this.gravity = 10;
      this.dirty = false;
      this.collisionFlags = 0;
   }

   public void unlinkNext() {
      this.next = null;
   }

   public final void savePosition() {
      this.prevX = this.x;
      this.prevY = this.y;
   }

   /**
    * The shift is the tile index of the origin-adjusted position: x - originX = 0x350 gives tile
    * 3, so tileMaskX = maskX << 3. pendingTarget is cleared on every call, whatever the state.
    */
   public void update() {
      if(this.prev == null && this.state != 3) {
         this.tileMaskX = this.maskX << (this.x - this.originX >> TILE_SHIFT);
         this.tileMaskY = this.maskY << (this.y - this.originY >> TILE_SHIFT);
      }

      this.pendingTarget = null;
   }

   public void checkCollision() {
      int dx = 0;
      int dy = 0;
      if(this.state != 3) {
         dx = this.x - this.originX;
         dy = this.y - this.originY;
      }

      // Children are repositioned before the visibility test, so they follow the head even while
      // it is off screen.
      if(this.next != null) {
         this.next.followParent();
      }

      // Screen coordinates are refreshed only when the bounds meet the active rectangle.
      if(GameObject.boxesCollide(this.bounds, dx, dy, GameScreen.activeRect)) {
         this.collided = true;
         this.updateScreen();
      } else {
         this.collided = false;
      }
   }

   // Copies velocity and offset position from the parent, then propagates down the chain.
   public final void followParent() {
      this.dirty = false;
      this.velX = this.prev.velX;
      this.velY = this.prev.velY;
      this.x = this.prev.x + this.prev.attachX;
      this.y = this.prev.y + this.prev.attachY;
      // Unlike update, these masks come from the raw position without subtracting the origin.
      this.tileMaskX = this.maskX << (this.x >> TILE_SHIFT);
      this.tileMaskY = this.maskY << (this.y >> TILE_SHIFT);
      this.updateScreen();
      if(this.next != null) {
         this.next.followParent();
      }

   }

   /**
    * Draws nothing itself and only renders the attached chain; with firstOnly set, a non-head
    * actor skips even that, so each chain is drawn once from its head.
    */
   public void render(Graphics g, boolean firstOnly) {
      if(!firstOnly || this.prev == null) {
         if(this.next != null) {
            this.next.render(g, false);
         }

      }
   }

   public void renderAttached(Graphics g) {
      if(this.state == 1 && this.next != null) {
         this.next.render(g, false);
      }

   }

   /**
    * Regions of frame frameIdx + 1 supply the origin, falling back to the sprite's shared points,
    * and frameIdx -1 uses the whole frame size. Pixels become world units as p * 256 / 24, so a
    * 24-pixel width becomes 256, one tile.
    */
   public void loadFrame(Sprite sprite, int frameIdx, boolean setHitBox) {
      if(sprite != null) {
         this.frameStart = frameIdx;
         short[][] boxes;
         if((boxes = sprite.getRegions(frameIdx + 1)) == null) {
            boxes = sprite.points;
         }

         if(boxes != null && boxes[0] != null) {
            this.originX = boxes[0][0];
            this.originY = boxes[0][1];
         }

         short[] rect;
         if(frameIdx == -1) {
            rect = sprite.frameSize;
         } else {
            rect = sprite.getBounds(frameIdx + 1);
         }

         // Pixel rectangle converted to fixed-point world units.
         this.setBounds((rect[0] << 8) / 24, (rect[1] << 8) / 24, (rect[2] << 8) / 24, (rect[3] << 8) / 24, setHitBox);
      }
   }

   /**
    * With setHitBox the hit box takes the full width and height at zero offset; width 300 stores
    * 150 as its half.
    */
   public final void setBounds(int xMin, int yMin, int width, int height, boolean setHitBox) {
      this.bounds[0] = xMin;
      this.bounds[1] = yMin;
      this.bounds[2] = width;
      this.bounds[3] = height;
      this.bounds[4] = width >> 1;
      this.bounds[5] = height >> 1;
      if(setHitBox) {
         this.setHitBox(0, 0, this.bounds[2], height);
      }
   }

   /**
    * x is measured from a center using the half width, and y upward from the actor's y using the
    * height and its half, as intersects and overlaps expect.
    */
   public final void setHitBox(int xMin, int yMin, int width, int height) {
      this.hitBox[0] = xMin;
      this.hitBox[1] = yMin;
      this.hitBox[2] = width >> 1;
      this.hitBox[3] = height;
      this.hitBox[4] = height >> 1;
   }

   /**
    * Counts the tiles each axis can touch, one more than the whole tiles in the extent, and builds
    * a run of bits two longer. Width 300 gives tilesX 2, and (4 << 2) - 1 = 15, four set bits.
    */
   public final void computeMasks() {
      int tilesX = 1 + (this.bounds[2] >> TILE_SHIFT);
      int tilesY = 1 + (this.bounds[3] >> TILE_SHIFT);
      this.maskX = (4 << tilesX) - 1;
      this.maskY = (4 << tilesY) - 1;
   }

   /**
    * Setting prevX and prevY as well means the next moveAndBounce sees no crossing from this jump.
    */
   public final void setPosition(int x, int y, boolean dirtyFlag) {
      this.x = x;
      this.y = y;
      this.prevX = x;
      this.prevY = y;
   }

   public final void setVelocity(int vx, int vy) {
      this.velX = vx;
      this.velY = vy;
   }

   public void setType(int type) {
      this.type = type;
   }

   /**
    * Converts world units to pixels as value * 24 / 256, relative to the active rectangle, then
    * adds the view origin; x - originX = 512 gives 48 pixels.
    */
   public final void updateScreen() {
      this.screenX = ((this.x - this.originX) * 24 >> 8) - GameScreen.activeRectX + GameView.originX;
      this.screenY = ((this.y - this.originY) * 24 >> 8) - GameScreen.activeRectY + GameView.originY;
   }

   public final void attachTo(Actor parent, int offX, int offY) {
      // Inserts this actor directly after parent and keeps any existing child behind it.
      if(parent.next != null) {
         parent.next.prev = this;
         this.next = parent.next;
         parent.next = this;
         this.prev = parent;
      } else {
         parent.next = this;
         this.prev = parent;
      }

      this.attachX = offX;
      this.attachY = offY;
      this.x = parent.x + offX;
      this.y = parent.y + offY;
      this.velX = parent.velX;
      this.velY = parent.velY;
      this.bounced = false;
   }

   /**
    * Clearing the parent's next also drops anything behind this actor from the parent's chain,
    * while this actor keeps its own next.
    */
   public final void detach() {
      if(this.prev != null) {
         this.prev.next = null;
         this.prev = null;
      }
   }

   /**
    * Splits the chain after this actor and returns the head of the removed part, or null when
    * there is none.
    */
   public final Actor popNext() {
      if(this.next != null) {
         this.next.prev = null;
         Actor detached = this.next;
         this.next = null;
         return detached;
      } else {
         return null;
      }
   }

   /**
    * Box test: the centers must lie within the sum of the half widths on x and within the sum of
    * the half heights on y.
    */
   public final boolean intersects(Actor other) {
      int centerX = this.x + this.hitBox[0];
      int otherCenterX = other.x + other.hitBox[0];
      if(Math.abs(otherCenterX - centerX) <= this.hitBox[2] + other.hitBox[2]) {
         int centerY = this.y + this.originY - this.hitBox[4];
         int otherCenterY = other.y + this.originY - other.hitBox[4];
         if(Math.abs(otherCenterY - centerY) <= this.hitBox[4] + other.hitBox[4]) {
            return true;
         }
      }

      return false;
   }

   public boolean onCollide(Actor other) {
      return false;
   }

   /**
    * Point test: the other actor's position must lie within half the width of this center on x,
    * and between y minus the height and y.
    */
   public final boolean overlaps(Actor other) {
      int centerX = this.x + this.hitBox[0];
      if(Math.abs(other.x - centerX) <= this.hitBox[2]) {
         int centerY = this.y - this.hitBox[4];
         if(Math.abs(other.y - centerY) <= this.hitBox[4]) {
            return true;
         }
      }

      return false;
   }

   // Resolves tile crossings since the last saved position; for diagonal moves the
   // sign of the cross term decides which axis is tested first.
   public final boolean moveAndBounce(int threshold) {
      int tileX = this.x >> 8;
      int tileY = this.y >> 8;
      int prevTileX = this.prevX >> 8;
      int prevTileY = this.prevY >> 8;
      int dx = this.x - this.prevX;
      int dy = this.y - this.prevY;
      // A move that stays inside one tile returns false without any tile lookup.
      if(tileX == prevTileX && tileY == prevTileY) {
         return false;
      } else if(tileX != prevTileX && tileY != prevTileY) {
         // The edges of the old tile that the move crosses.
         int edgeX = tileX < prevTileX?prevTileX << 8:prevTileX + 1 << 8;
         int edgeY = tileY < prevTileY?prevTileY << 8:prevTileY + 1 << 8;
         // The sign of this cross product picks which axis is resolved first. It is negated when
         // both axes move the same way, so a positive side always means the x edge comes first.
         int side = (edgeX - this.prevX) * dy - (edgeY - this.prevY) * dx;
         if(tileY > prevTileY == tileX > prevTileX) {
            side = -side;
         }

         // Example: a move from (496, 496) to (528, 560) gives side (16 * 64 - 16 * 32) = 512,
         // negated to -512, so y is tested first because it crosses its edge earlier. When the
         // first axis hits, the second axis is tested from the old tile; otherwise it is tested in
         // the new tile.
         if(side > 0) {
            if(this.bounceX(tileX, prevTileX, prevTileY)) {
               this.bounceY(prevTileX, tileY, prevTileY, threshold);
               return true;
            } else {
               return this.bounceY(tileX, tileY, prevTileY, threshold);
            }
         } else if(this.bounceY(prevTileX, tileY, prevTileY, threshold)) {
            this.bounceX(tileX, prevTileX, prevTileY);
            return true;
         } else {
            return this.bounceX(tileX, prevTileX, tileY);
         }
      } else {
         // Only one axis changed tile.
         return tileX != prevTileX?this.bounceX(tileX, prevTileX, tileY):this.bounceY(tileX, tileY, prevTileY, threshold);
      }
   }

   /**
    * On a solid column, x is put one unit inside the old tile on the side it came from, and velX
    * is reversed and scaled: velX 200 with bounciness 128 becomes -100.
    */
   private boolean bounceX(int xTileNew, int xTileOld, int yTile) {
      if(GameScreen.isSolid(xTileNew, yTile)) {
         if(xTileOld < xTileNew) {
            this.x = (xTileOld + 1 << 8) - 1;
         } else {
            this.x = (xTileOld << 8) + 1;
         }

         this.velX = -(this.velX * this.bounciness >> 8);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Hitting a solid tile while moving down sets bounced if the reflected speed is at most
    * gravityThreshold; Enemy keeps that flag as wasOnGround.
    */
   private boolean bounceY(int xTile, int yTileNew, int yTileOld, int gravityThreshold) {
      if(GameScreen.isSolid(xTile, yTileNew)) {
         this.velY = -(this.velY * this.bounciness >> 8);
         if(yTileOld < yTileNew) {
            this.y = (yTileOld + 1 << 8) - 1;
            if(Math.abs(this.velY) <= gravityThreshold) {
               this.bounced = true;
            }

            return true;
         } else {
            this.y = (yTileOld << 8) + 1;
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Squared distance in world units, or -1 when other is null.
    */
   public final int distanceSquared(Actor other) {
      if(other != null) {
         int dx = this.x - other.x;
         int dy = this.y - other.y;
         return dx * dx + dy * dy;
      } else {
         return -1;
      }
   }
}

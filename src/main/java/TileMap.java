/*
 * Falling-block playfield stored as a row-major grid of packed cells, where each horizontal run is
 * a head cell followed by continuation cells. Each update lets runs fall a quarter row at a time
 * and scores partly filled rows lying beneath occupied ones. After a 15-update shake it clears one
 * row, or clears the bottom row at once when the stack is too tall. The GameScreen piece in
 * pieceFrame is aimed by locateCursor, tested and positioned by canPlace, outlined by
 * renderAttached and written in by placeAndCountRows. resolveCollision pushes actors out of
 * occupied cells, while fillNeighbors and clearArea add or remove cells around an actor.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap extends Actor {

    // per cell: bits 0-3 run length (15 marks a continuation cell), bits 4-6 tile style, bits 8-15 fall offset
    public int[] cells;
    public int width;
    public int height;
    /**
     * Rebuilt each update as 1 + emptyCells/4 for every partly filled row directly below an
     * occupied row. Above 6 it starts the row clear, and it is forced to 7 when the stack is too
     * tall.
     */
    public int fillScore;
    /**
     * Stack height in rows allowed before the bottom row is force-cleared; setSize sets it to
     * height - 10.
     */
    public int dangerRow = 5;
    /**
     * Highest occupied row found by the bottom-up scan. The bottom row always counts as occupied,
     * so this is at most height - 1.
     */
    public int topRow;
    public boolean hasTarget;
    public int cursorCol;
    public int cursorRow;
    /**
     * Row cleared when the shake ends: the lowest partly filled row lying below an occupied row,
     * or -1 when there is none.
     */
    public int firstFilledRow;
    private Sprite sprites;
    public boolean animating;
    /**
     * Counts shake updates from 0 to 15; reaching 15 triggers the clear.
     */
    public int animFrame;
    /**
     * Random bits giving each drawn cell a one-pixel horizontal jitter while shaking.
     */
    public int animSeed;
    /**
     * Top-left cell of the piece. canPlace sets it from the cursor, and renderAttached and
     * placeAndCountRows read it.
     */
    public int pieceCol;
    public int pieceRow;

    public TileMap() {
        this.state = 4;
    }

    public final void unlinkNext() {
        // render checks sprites for null, but update reads cells whenever active is set.
        this.cells = null;
        this.sprites = null;
    }

    public final void update() {
        if (this.active) {
            int skip;
            this.fillScore = 0;
            this.firstFilledRow = -1;
            this.topRow = 0;
            // skip carries the number of empty cells in the row just below the one being scanned.
            skip = 0;

            // Walks rows bottom-up and stops before row 0. Runs only ever move into an already
            // scanned row, so none moves twice in one update.
            for (int row = this.height - 1; row > 0; row--) {
                int filledCount = 0;
                int rowHasCell = 0;
                int rowBase = row * this.width;
                int col = 0;

                while (col < this.width) {
                    // Cells are visited run by run: a head's low nibble says how far to advance,
                    // and an empty cell advances by one.
                    int cell = this.cells[rowBase];
                    int step = cell & 15;

                    // The bottom row never moves and always counts as occupied; its runs only add
                    // to the fill total.
                    if (row == this.height - 1) {
                        rowHasCell = 1;
                        filledCount += step;
                    } else if (step != 0) {
                        filledCount += step;
                        rowHasCell = 1;

                        // A continuation value found where a head is expected has lost its head,
                        // so it is cleared.
                        if (step == 15) {
                            this.cells[rowBase] = 0;
                        } else {
                            int blocked = 0;

                            // A run can fall only if every cell directly below it is empty.
                            for (int s = 0; s < step; s++) {
                                if (this.cells[rowBase + this.width + s] != 0) {
                                    blocked = 1;
                                    break;
                                }
                            }

                            // Fall offset in 1/256 of a row: the run is drawn this far above its
                            // stored row.
                            int dir = (this.cells[rowBase] >> 8) & 255;

                            // A blocked run stays in place, and its offset shrinks by 64 per
                            // update until it reaches 0.
                            if (blocked != 0) {
                                if (dir != 0) {
                                    dir -= 64;
                                    if (dir < 0) {
                                        dir = 0;
                                    }
                                    // 524543 keeps the low byte and bit 19 and clears the offset
                                    // byte, so the new offset can be put in.
                                    this.cells[rowBase] = (this.cells[rowBase] & 524543) | ((dir & 255) << 8);
                                }
                            } else {
                                // A free run's offset drops by 64 per update. When it goes
                                // negative, the run moves one row down and the offset wraps: 0 −
                                // 64 becomes 192, which draws 192 × 6 >> 8 = 4 pixels above the
                                // new row. So a run drops one row every four updates.
                                dir -= 64;
                                if (dir < 0) {
                                    dir += 256;

                                    // Landing above the bottom row keeps the wrapped offset for
                                    // smooth drawing. Landing on the bottom row drops the offset
                                    // and marks continuations with 255, whose low nibble is still
                                    // 15.
                                    if (row < this.height - 2) {
                                        this.cells[rowBase + this.width] = (this.cells[rowBase] & 524543) | ((dir & 255) << 8);
                                        this.cells[rowBase] = 0;

                                        for (int i = 1; i < step; i++) {
                                            this.cells[rowBase + this.width + i] = 524543;
                                            this.cells[rowBase + i] = 0;
                                        }
                                    } else {
                                        this.cells[rowBase + this.width] = this.cells[rowBase] & 524543;
                                        this.cells[rowBase] = 0;

                                        for (int i = 1; i < step; i++) {
                                            this.cells[rowBase + this.width + i] = 255;
                                            this.cells[rowBase + i] = 0;
                                        }
                                    }
                                } else {
                                    this.cells[rowBase] = (this.cells[rowBase] & 524543) | ((dir & 255) << 8);
                                }
                            }
                        }
                    }

                    // Column and flat index advance together to the next run head.
                    col += step == 0 ? 1 : step;
                    rowBase += step == 0 ? 1 : step;
                }

                // Rows go upward, so topRow ends as the highest occupied row.
                if (rowHasCell != 0) {
                    this.topRow = row;

                    // Scores the row below when it was partly filled. For width 10 with 7 cells
                    // filled, skip is 3 and the score rises by 1 + (3 >> 2) = 1.
                    if (skip > 0) {
                        this.fillScore += 1 + (skip >> 2);
                    }

                    // Only the first such row found, which is the lowest, is kept for clearing.
                    if (skip != 0 && this.firstFilledRow == -1) {
                        this.firstFilledRow = row + 1;
                    }
                }

                // A completely empty or completely full row sets skip to 0, so it never scores.
                if (filledCount != 0 && filledCount < this.width) {
                    skip = this.width - filledCount;
                } else {
                    skip = 0;
                }
            }

            // Stack too tall: height 20 gives dangerRow 10, so topRow 9 makes 20 − 9 = 11 > 10.
            // Forcing fillScore 7 and animFrame 15 clears the bottom row in this same update.
            if (this.height - this.topRow > this.dangerRow) {
                this.fillScore = 7;
                this.firstFilledRow = this.height - 1;
                this.animFrame = 15;
            }

            // fillScore is recomputed every update, so dropping back to 6 or less cancels the
            // shake and resets the counter. Otherwise 15 updates shake (animFrame 0 to 14), and
            // the update that finds 15 clears firstFilledRow.
            if (this.fillScore > 6) {
                if (this.animFrame < 15) {
                    this.animating = true;
                    this.animSeed = random.nextInt();
                    this.animFrame++;
                } else {
                    this.animating = false;
                    this.animFrame = 0;
                    int rowBase = this.width * this.firstFilledRow;
                    GameScreen.queueSound(327680);
                    GameScreen.stageTicks++;

                    // The row is emptied in place; runs above fall into it on later updates.
                    for (int i = 0; i < this.width; i++) {
                        this.cells[rowBase + i] = 0;
                    }
                }
            } else {
                this.animating = false;
                this.animFrame = 0;
            }

            super.update();
        }
    }

    public final void render(Graphics g, boolean onlyIfNoPrev) {
        // With onlyIfNoPrev set, the map is drawn only when prev is null.
        if (!onlyIfNoPrev || this.prev == null) {

            if (this.sprites != null && this.active && this.collided) {
                // Drawing starts from the bottom row at screenY + 6 × height − 8 and moves up 6
                // pixels per row until topRow.
                int screenY = this.screenY + 6 * this.height - 8;
                int rowBase = this.width * (this.height - 1);

                for (int row = this.height - 1; row >= this.topRow; row--) {
                    // Rows at or below clipBottom are not drawn, but the row index and y still
                    // advance.
                    if (screenY < GameView.clipBottom) {
                        int rowOffset = rowBase;
                        int col = this.screenX;

                        for (int i = 0; i < this.width; i++) {
                            // Only run heads of width 1 to 3 are drawn, with one sprite frame
                            // covering the whole run; empty cells (0) and continuations (15) are
                            // skipped.
                            int cellType = this.cells[rowOffset] & 15;
                            int blockCount;

                            if (cellType != 0 && cellType < 4) {
                                blockCount = col + cellType * 6;

                                // A run is drawn only if its right edge reaches past clipX.
                                if (blockCount > GameView.clipX) {
                                    // The frame index is the width plus three times the style, so
                                    // style 2 with width 3 gives frame 9.
                                    int frameBase = ((this.cells[rowOffset] >> 4) & 7) * 3;
                                    // Fall offset scaled to pixels: an offset of 128 gives 128 × 6
                                    // >> 8 = 3 pixels higher.
                                    int yOffset = ((this.cells[rowOffset] >> 8) & 255) * 6 >> 8;

                                    // While shaking, rows at or above firstFilledRow shift right
                                    // by 0 or 1 pixel, taken from bit (index & 31) of animSeed.
                                    if (this.animating && row <= this.firstFilledRow) {
                                        this.sprites.drawFrame(g, col + ((this.animSeed >> (rowOffset & 31)) & 1), screenY - yOffset, cellType + frameBase, 0);
                                    } else {
                                        this.sprites.drawFrame(g, col, screenY - yOffset, cellType + frameBase, 0);
                                    }
                                }
                            }

                            // Every cell steps 6 pixels, head or continuation, so runs keep their
                            // grid position; the row stops at clipRight.
                            col += 6;

                            if (col >= GameView.clipRight) {
                                break;
                            }

                            rowOffset++;
                        }
                    }

                    rowBase -= this.width;
                    screenY -= 6;
                }

            }
        }
    }

    public final void renderAttached(Graphics g) {
        // Outlines the piece in white, one 6-pixel-high rectangle per shape row. SHAPES[frame][2]
        // gives the row count, and each pair from index 4 gives a run width and a column offset in
        // cells.
        if (GameScreen.placementFound) {
            int rowOffset = 4;
            int x = this.screenX + this.pieceCol * 6;
            int y = this.screenY + this.pieceRow * 6;
            g.setColor(16777215);

            for (int row = 0; row < GameScreen.SHAPES[GameScreen.pieceFrame][2]; row++) {
                g.drawRect(x + GameScreen.SHAPES[GameScreen.pieceFrame][rowOffset + 1] * 6, y, GameScreen.SHAPES[GameScreen.pieceFrame][rowOffset + 0] * 6, 6);
                y += 6;
                rowOffset += 2;
            }

        }
    }

    public final void loadFrame(Sprite sprite, int frameIndex, boolean setHitBox) {
        // Only the sprite sheet is kept; it supplies the tile frames that render draws.
        this.sprites = sprite;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.dangerRow = height - 10;
        this.cells = new int[this.width * this.height];
        // Converts cells to fixed-point units at 6 × 256 / 24 = 64 units per cell, so width 10
        // gives 640. The collision code inverts this with (rel × 24 >> 8) / 6.
        int pxW = ((width * 6) << 8) / 24;
        int pxH = ((height * 6) << 8) / 24;
        this.originX = pxW >> 1;
        this.originY = pxH;
        this.setBounds(0, 0, pxW, pxH, true);
        this.traits = 128;
    }

    public final boolean resolveCollision(Actor actor) {
        if (!this.overlaps(actor)) {
            return false;
        } else {
            // Current and previous positions are taken relative to the grid corner at x −
            // bounds[4], y − bounds[3].
            int relX = actor.x - (this.x - this.bounds[4]);
            int relY = actor.y - (this.y - this.bounds[3]);
            int prevRelX = actor.prevX - (this.x - this.bounds[4]);
            int prevRelY = actor.prevY - (this.y - this.bounds[3]);
            int dx = actor.x - actor.prevX;
            int dy = actor.y - actor.prevY;
            int ox = this.x - this.bounds[4];
            int oy = this.y - this.bounds[3];
            // At 64 units per cell, relX 200 gives (200 × 24 >> 8) / 6 = 18 / 6 = 3.
            int col = ((relX * 24 >> 8) / 6);
            int row = ((relY * 24 >> 8) / 6);
            int prevCol = ((prevRelX * 24 >> 8) / 6);
            int prevRow = ((prevRelY * 24 >> 8) / 6);

            // Rows are clamped to the last row, but columns are used as computed.
            if (row >= this.height) {
                row = this.height - 1;
            }

            if (prevRow >= this.height) {
                prevRow = this.height - 1;
            }

            if (col != prevCol || row != prevRow) {
                // For a diagonal move into a new cell, the sign of a cross product between the
                // motion and the crossed corner decides which axis is resolved first.
                if (col != prevCol && row != prevRow) {
                    int edgeX;

                    if (col < prevCol) {
                        // Edge of the previous cell in the direction of travel, in fixed units:
                        // prevCol 2 moving right gives 3 × 64 = 192.
                        edgeX = ((prevCol << 8) * 6) / 24;
                    } else {
                        edgeX = (((prevCol + 1) << 8) * 6) / 24;
                    }

                    int edgeY;

                    if (row < prevRow) {
                        edgeY = ((prevRow << 8) * 6) / 24;
                    } else {
                        edgeY = (((prevRow + 1) << 8) * 6) / 24;
                    }

                    int t = (edgeX - prevRelX) * dy - (edgeY - prevRelY) * dx;

                    // Flips the sign for down-right and up-left moves, so the sign of t means the
                    // same thing in all four diagonal directions.
                    if (row > prevRow == col > prevCol) {
                        t = -t;
                    }

                    // If the first axis hits, the other axis is tested from the previous cell on
                    // the first axis; otherwise the second axis is tested at the new cell.
                    if (t > 0) {
                        if (this.collideX(actor, col, prevCol, prevRow, ox)) {
                            this.collideY(actor, prevCol, row, prevRow, oy);
                            return true;
                        } else {
                            return this.collideY(actor, col, row, prevRow, oy);
                        }
                    } else if (this.collideY(actor, prevCol, row, prevRow, oy)) {
                        this.collideX(actor, col, prevCol, prevRow, ox);
                        return true;
                    } else {
                        return this.collideX(actor, col, prevCol, row, ox);
                    }
                } else if (col != prevCol) {
                    return this.collideX(actor, col, prevCol, row, ox);
                } else {
                    return this.collideY(actor, col, row, prevRow, oy);
                }
            } else if (this.cells[col + row * this.width] != 0) {
                if (actor.state == 1 && actor.velY >= 0) {
                    ((Walker) actor).hop(256);
                }
                return true;
            }
            return false;
        }
    }

    private boolean collideX(Actor actor, int col, int prevCol, int row, int offsetX) {
        // When the target cell is occupied, the actor is placed one unit inside the previous
        // cell's edge on the side it moved toward. velX is reversed and scaled by bounciness/256,
        // so bounciness 128 turns 100 into −50.
        if (col < this.width && row <= this.height) {
            if (this.cells[col + row * this.width] != 0) {
                if (prevCol < col) {
                    actor.x = offsetX + ((prevCol + 1) * 6 << 8) / 24 - 1;
                } else {
                    actor.x = offsetX + (prevCol * 6 << 8) / 24 + 1;
                }

                actor.velX = -(actor.velX * actor.bounciness >> 8);
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean collideY(Actor actor, int col, int row, int prevRow, int originY) {
        // velY is reversed before the direction check. Moving down, the actor rests one unit above
        // the cell row and is marked bounced once velY reaches 0. Moving up, it is placed one unit
        // below, except for state-1 actors, which get false with velY already reversed.
        if (this.cells[col + row * this.width] != 0) {
            actor.velY = -(actor.velY * actor.bounciness >> 8);

            if (prevRow < row) {
                actor.y = originY + ((prevRow + 1) * 6 << 8) / 24 - 1;

                if (actor.velY == 0) {
                    actor.bounced = true;
                }

                return true;
            }

            if (actor.state != 1) {
                actor.y = originY + (prevRow * 6 << 8) / 24 + 1;
                return true;
            }
        }
        return false;
    }

    public final boolean locateCursor(Actor actor, int range) {
        // hasTarget is cleared first, so a false return always leaves it false.
        this.hasTarget = false;
        int x = actor.x;
        int y = actor.y;

        if (this.overlaps(actor) && GameScreen.placing) {
            int ox = this.x - this.bounds[4];
            int oy = this.y - this.bounds[3];
            int relX = x - ox;
            int relY = y - oy;

            // Shapes of even width are aimed half a cell (32 of 64 units) further left.
            if ((GameScreen.SHAPES[GameScreen.pieceFrame][1] & 1) == 0) {
                relX -= 32;
            }

            this.cursorCol = ((relX * 24 >> 8) / 6);
            this.cursorRow = ((relY * 24 >> 8) / 6);
            int endRow = this.cursorRow + range < this.height ? this.cursorRow + range : this.height;

            // Searches down the cursor column for up to range rows. The first occupied row becomes
            // the target, and reaching the last row without one targets the floor, row height.
            for (int row = this.cursorRow; row < endRow; row++) {
                if (this.cells[this.cursorCol + row * this.width] != 0) {
                    this.cursorRow = row;
                    this.hasTarget = true;
                    break;
                }

                if (row == this.height - 1) {
                    this.cursorRow = row + 1;
                    this.hasTarget = true;
                }
            }

            if (this.hasTarget) {
                // Lifts the cursor so a SHAPES[frame][2]-row shape ends on the target row, then
                // clamps it: occupied row 12 with a 2-row shape gives rows 11 and 12. At the floor
                // of a 20-row map, 20 − 1 = 19 is clamped to 18.
                this.cursorRow -= GameScreen.SHAPES[GameScreen.pieceFrame][2] - 1;
                this.cursorRow = this.cursorRow > this.height - GameScreen.SHAPES[GameScreen.pieceFrame][2] ? this.height - GameScreen.SHAPES[GameScreen.pieceFrame][2] : this.cursorRow;
            }
        }

        return this.hasTarget;
    }

    public final boolean canPlace(int shapeIndex, int col, int row) {
        int shapeW = GameScreen.SHAPES[shapeIndex][1];
        int shapeH = GameScreen.SHAPES[shapeIndex][2];
        int c = col;
        // Centres the shape on col, so width 3 at col 5 starts at 4; the start is then clamped
        // into the grid.
        c -= shapeW - 1 >> 1;

        if (c < 0) {
            c = 0;
        }

        if (c + shapeW > this.width) {
            c = this.width - shapeW;
        }

        if (c + shapeW <= this.width && row + shapeH <= this.height) {
            boolean fits = true;
            int baseCol = c;
            int rowBase = row * this.width;
            int offset = 4;
            // pieceCol and pieceRow come from the cursor and pieceFrame, not from the arguments,
            // and are set before the fit test whatever its result.
            this.pieceCol = this.cursorCol - (GameScreen.SHAPES[GameScreen.pieceFrame][1] - 1 >> 1);
            this.pieceRow = this.cursorRow;

            if (this.pieceCol < 0) {
                this.pieceCol = 0;
            }

            if (this.pieceCol > this.width - GameScreen.SHAPES[GameScreen.pieceFrame][1]) {
                this.pieceCol = this.width - GameScreen.SHAPES[GameScreen.pieceFrame][1];
            }

            // Each of the SHAPES[shapeIndex][0] row entries is a run of width [offset] starting
            // [offset + 1] cells right of the start column; any occupied cell under it rejects the
            // placement.
            for (int rr = 0; rr < GameScreen.SHAPES[shapeIndex][0]; rr++) {
                for (int rc = 0; rc < GameScreen.SHAPES[shapeIndex][offset + 0]; rc++) {
                    if (this.cells[baseCol + rowBase + rc + GameScreen.SHAPES[shapeIndex][offset + 1]] != 0) {
                        fits = false;
                        break;
                    }
                }

                offset += 2;
                rowBase += this.width;

                if (!fits) {
                    break;
                }
            }

            return fits;
        } else {
            return false;
        }
    }

    public final int placeAndCountRows() {
        // Expects pieceCol and pieceRow from canPlace, and writes the runs without an overlap
        // check.
        int rowBase = this.pieceRow * this.width;
        int fillIndex = GameScreen.SHAPES[GameScreen.pieceFrame][3];

        for (int r = 0; r < GameScreen.SHAPES[GameScreen.pieceFrame][0]; r++) {
            int cellOffset = this.pieceCol + rowBase + GameScreen.SHAPES[GameScreen.pieceFrame][5 + (r << 1)];
            int width = GameScreen.SHAPES[GameScreen.pieceFrame][4 + (r << 1)];
            // Each head gets bit 19, the style from SHAPES[frame][3] in bits 4 and up, the width
            // in the low nibble and offset 0. Its continuations get 524303, which is bit 19 plus
            // the continuation value 15.
            this.cells[cellOffset] = 0x80000 | (fillIndex << 4) | width;

            for (int w = 1; w < width; w++) {
                this.cells[cellOffset + w] = 524303;
            }

            rowBase += this.width;
        }

        // Adds the number of row entries to stat 1.
        GameScreen.setStat(1, GameScreen.stats[1] + GameScreen.SHAPES[GameScreen.pieceFrame][0], true);
        rowBase = this.pieceRow * this.width;
        int completedRows = 0;

        // Counts full rows among the SHAPES[frame][2] rows the piece spans; it does not clear
        // them.
        for (int r = 0; r < GameScreen.SHAPES[GameScreen.pieceFrame][2]; r++) {
            boolean allFilled = true;

            for (int col = 0; col < this.width; col++) {
                if (this.cells[rowBase + col] == 0) {
                    allFilled = false;
                    break;
                }
            }

            if (allFilled) {
                completedRows++;
            }

            rowBase += this.width;
        }

        return completedRows;
    }

    public final boolean fillNeighbors(Actor actor) {
        if (this.overlaps(actor)) {
            int x = actor.x;
            int y = actor.y;
            int ox = this.x - this.bounds[4];
            int oy = this.y - this.bounds[3];
            int relX = x - ox;
            int relY = y - oy;
            int centerCol = ((relX * 24 >> 8) / 6);
            int centerRow = ((relY * 24 >> 8) / 6);
            int startRow, endRow;

            // Fills from up to five rows below the actor's row (or the last row) up to the actor's
            // row, over columns centre − 3 to centre + 2 clipped to the grid; centre column 1
            // gives columns 0 to 3.
            if (centerRow + 5 < this.height) {
                endRow = centerRow + 5;
            } else {
                endRow = this.height - 1;
            }

            startRow = endRow;
            int startCol = centerCol - 3;
            int endCol = centerCol + 3;

            if (startCol < 0) {
                startCol = 0;
            }

            if (endCol > this.width) {
                endCol = this.width;
            }

            int count = 0;
            int rowBase = startRow * this.width;
            // Each new cell is a single-cell run head whose style is LIGHT_COLORS.length.
            int cellValue = 0x80000 | (GameScreen.LIGHT_COLORS.length << 4) | 1;

            for (int row = startRow; row >= centerRow; row--) {
                for (int col = startCol; col < endCol; col++) {
                    if (this.cells[rowBase + col] == 0) {
                        this.cells[rowBase + col] = cellValue;
                        count++;
                    }

                    // Filling stops as soon as six cells have been filled.
                    if (count >= 6) {
                        break;
                    }
                }

                rowBase -= this.width;

                if (count >= 6) {
                    break;
                }
            }

            // The sound plays and true is returned whenever the actor overlaps, even if no empty
            // cell was found.
            GameScreen.queueSound(262148);
            return true;
        }

        return false;
    }

    public final void clearArea(Actor actor, int size) {
        if (this.intersects(actor)) {
            int relX = actor.x - (this.x - this.bounds[4]);
            int relY = actor.y - (this.y - this.bounds[3]);
            // Covers a size × size square starting size/2 cells up and left of the actor's cell,
            // with edges past the grid trimmed; size 3 at cell (5, 5) covers rows and columns 4 to
            // 6.
            int col = (((relX * 24) >> 8) / 6) - (size >> 1);
            int row = (((relY * 24) >> 8) / 6) - (size >> 1);
            int width = size;
            int height = size;

            if (col < 0) {
                width += col;
                col = 0;
            } else if (col + width > this.width) {
                width = this.width - col;
            }

            if (row < 0) {
                height += row;
                row = 0;
            } else if (row + height > this.height) {
                height = this.height - row;
            }

            for (int r = 0; r < height; r++) {
                int rowBase = (r + row) * this.width;

                for (int c = 0; c < width; c++) {
                    int cellIndex = c + col + rowBase;

                    if (this.cells[cellIndex] != 0) {
                        // Walks left over continuation cells to the run head, so a run only partly
                        // inside the square is removed whole.
                        while ((this.cells[cellIndex] & 15) == 15) {
                            cellIndex--;
                        }

                        int cellSize = this.cells[cellIndex] & 15;

                        for (int s = 0; s < cellSize; s++) {
                            this.cells[cellIndex + s] = 0;
                        }
                    }
                }
            }
        }
    }
}

/*
 * Describes one entry of a menu layout and measures, paints and feeds key input to it, with the
 * entry's behaviour chosen by the kind field that an init method sets. A caller inits an item,
 * then calls layout with the width it may use, which sets width, height and the laid-out flag
 * 0x400000. After that the item is painted with renderAt or paintAt, and key input is passed
 * through handleEvent. A kind-7 group owns an array of child items and forwards layout, painting,
 * focus, events and input to them, tracking its selected child in subIndex. Setting and
 * key-binding kinds read and write their value through Archive by cell index, and onEvent clears
 * the laid-out flag when an item must be measured again.
 */
import javax.microedition.lcdui.Graphics;

public final class LayoutItem extends GameObject {
    /**
     * Selects how the item measures, paints and reacts; layout and paintAt handle 0, 1, 2, 3, 6,
     * 7, 8, 9, 10 and 11, and kind 0 measures as an empty box.
     */
    private int kind;
    public int itemId;
    /**
     * Payload for the kind: record data for kind 2, the GameObject for kind 6, the Sprite for kind
     * 11 and the child LayoutItem array for kind 7; the other init methods clear it.
     */
    private Object value;
    /**
     * Per-kind extra: the sprite frame for kind 11, the selected child index or -1 for kind 7, and
     * for kind 10 the packed shape size, point count, animation offset and direction bit.
     */
    public int subIndex;
    public int cell;
    /**
     * -1 means no action; any other value, negative ones included, goes to MenuScreen.setResult
     * when the focused item is confirmed.
     */
    private int actionCode = -1;
    private int altActionCode = -1;
    /**
     * Key bits that, when newly pressed, make handleEvent report result -2; 0 disables this.
     */
    public int eventMask = 0;
    /**
     * Padding is held in bytes, so each side keeps values from -128 to 127 and larger arguments
     * wrap.
     */
    private byte padLeft = 0;
    private byte padTop = 0;
    private byte padRight = 0;
    private byte padBottom = 0;
    /**
     * After layout this is maxWidth when the content fits, or the natural unclamped width when it
     * overflowed and width was clamped.
     */
    private int fitWidth = 0;
    public int width;
    public int height;
    /**
     * Allocated only by initGroup for a scrolling group; selectChild writes slots 0, 1 and 3, and
     * paintAt adds slot 0 to the group's x.
     */
    private int[] scrollOffsets = null;

    public LayoutItem() {
    }

    /**
     * Arguments follow setPadding's order: top, bottom, left, right.
     */
    public LayoutItem(int vMargin, int bottom, int hMargin, int right) {

        setPadding(vMargin, bottom, hMargin, right);
    }

    /**
     * Always adds the 0x400 centring flag, and picks kind 8 with preset actions when the cell's
     * descriptor begins with -102, otherwise kind 1.
     */
    public final LayoutItem initCell(int cell, int alignFlags) {
        resetFlags();
        setFlag(0x400 | alignFlags, true);
        value = null;
        itemId = 0;
        subIndex = 0;
        this.cell = cell;

        if (Archive.descriptors[cell][0] == -102) {
            kind = 8;
            setActions(-24, -1);
        } else {
            kind = 1;
        }

        return this;
    }

    public final LayoutItem initNumber(int cell, int numberId, int alignFlags) {
        resetFlags();
        setFlag(alignFlags, true);
        kind = 9;
        itemId = numberId;
        value = null;
        subIndex = 0;
        this.cell = cell;

        return this;
    }

    public final LayoutItem initText(int cell, int textId, int alignFlags) {
        resetFlags();
        setFlag(alignFlags, true);
        kind = 3;
        itemId = textId;
        value = null;
        subIndex = 0;
        this.cell = cell;

        return this;
    }

    public final LayoutItem initRecord(int cell, Object data, int recordId, int alignFlags) {
        resetFlags();
        setFlag(alignFlags, true);
        kind = 2;
        itemId = recordId;
        value = data;
        subIndex = 0;
        this.cell = cell;

        return this;
    }

    /**
     * Here cell holds paramValue rather than an Archive cell index; the target is measured,
     * painted and updated through its own methods.
     */
    public final LayoutItem initComponent(int paramValue, GameObject target, int alignFlags) {
        resetFlags();
        setFlag(alignFlags, true);
        kind = 6;
        itemId = 0;
        value = target;
        subIndex = 0;
        cell = paramValue;

        return this;
    }

    public final LayoutItem initSprite(int cell, Sprite sprite, int frame, int alignFlags) {
        resetFlags();
        setFlag(alignFlags, true);
        kind = 0xb;
        itemId = 0;
        value = sprite;
        subIndex = frame;
        this.cell = cell;

        return this;
    }

    public final LayoutItem initGroup(int cell, LayoutItem[] items, int alignFlags) {
        resetFlags();
        setFlag(alignFlags, true);
        kind = 7;
        itemId = -1;
        value = items;
        subIndex = -1;
        this.cell = cell;

        int i;
        // The group takes 0x2000 and starts with the first non-null child carrying 0x2000
        // selected; subIndex stays -1 when none does.
        for (i = 0; i < items.length; ++i) {
            if ((items[i] != null) && items[i].hasAllFlags(0x2000)) {
                setFlag(0x2000, true);
                subIndex = i;

                break;
            }
        }

        // 532480 is 0x80000 together with 0x2000, so offsets exist only for a scrolling group that
        // found a selectable child.
        if (hasAllFlags(532480)) {
            scrollOffsets = new int[]{0, 0, 0, 0};
        }

        return this;
    }

    /**
     * The first argument becomes the top and the third the left padding.
     */
    public final void setPadding(int vertical, int bottom, int horizontal, int right) {
        padLeft = (byte) horizontal;
        padTop = (byte) vertical;
        padRight = (byte) right;
        padBottom = (byte) bottom;
    }

    public final void setActions(int actionCode, int altActionCode) {
        this.actionCode = actionCode;
        this.altActionCode = altActionCode;
    }

    /**
     * A group reports its selected child's action, recursing through nested groups; with no
     * selection it falls back to its own field.
     */
    public final int getActionCode() {
        if (kind == 7) {
            if (subIndex >= 0) {
                return ((LayoutItem[]) value)[subIndex].getActionCode();
            }
        } else if ((kind == 8) && hasAllFlags(0x1000)) {
            return -1;
        }

        return actionCode;
    }

    /**
     * Mirrors getActionCode, except that a waiting kind-8 item returns -22.
     */
    public final int getAltActionCode() {
        if (kind == 7) {
            if (subIndex >= 0) {
                return ((LayoutItem[]) value)[subIndex].getAltActionCode();
            }
        } else if ((kind == 8) && hasAllFlags(0x1000)) {
            return -22;
        }

        return altActionCode;
    }

    /**
     * Measures the item within maxWidth; the stored width and height include padding and any arrow
     * or quote decoration.
     */
    public final void layout(int maxWidth) {
        fitWidth = maxWidth;

        // Room for an arrow sprite on each side when either bit of 0x6000 is set, and for a quote
        // glyph on each side under 0x800000.
        int extraR = hasAnyFlag(0x6000) ? (GameView.arrowSprites.frameSize[2] << 1) : 0;
        int extraL = hasAllFlags(0x800000) ? (Font.getGlyphAdvance(Font.indexOfChar('\"', 0), 0) << 1) : 0;

        int available = maxWidth - (extraR + extraL + padLeft + padRight);
        if (kind == 0) {
            width = 0;
            height = 0;
        } else if (kind == 10) {
            // subIndex packs the size in the low 16 bits and the amplitude in bits 16..23
            int type = itemId;
            int n_points = ((subIndex >>> 16) & 0xff);
            int size = (subIndex & 0xffff);

            // For size 5 and n_points 3, types 0 to 3 measure 8 wide by 9 high and other types 9
            // by 8.
            switch (type) {
                default:
                    width = (size << 1) - 1;
                    height = size + n_points;

                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                    width = size + n_points;
                    height = (size << 1) - 1;
            }
        } else if ((kind == 1) || (kind == 8)) {
            // The label is wrapped to the width without arrow room, while each value line is
            // measured with arrow room added.
            Font.layoutText(Archive.labelIds[cell], 0, maxWidth - (extraL + padLeft + padRight));
            width = Font.getMaxLineWidth(Archive.labelIds[cell]);

            int n;
            int[] descriptor = Archive.descriptors[cell];

            if (kind == 1) {
                // Every option of the descriptor is measured, so the width fits whichever value is
                // stepped to.
                for (n = 0; n < descriptor.length; ++n) {
                    int i = Font.measureWidth(Archive.createValue(descriptor, n), -1) + extraR;

                    if (i > width) {
                        width = i;
                    }
                }
            } else if (kind == 8) {
                n = Font.measureWidth(Archive.valueAt(cell), -1) + extraR;

                if (n > width) {
                    width = n;
                }
            }

            // Two lines: label above, value below.
            height = Font.lineHeights[0] + Font.lineHeights[0];
            // Arrow room is already inside the value widths, so it is not added again below.
            extraR = 0;
        } else if (kind == 3) {
            Font.layoutText(itemId, 0, available);
            width = Font.getMaxLineWidth(itemId);
            height = Font.getTextHeight(itemId);
        } else if (kind == 9) {
            width = Font.getGlyphAdvance(itemId, 0);
            height = Font.lineHeights[0];
        } else if (kind == 2) {
            width = Font.measureWidth(value, itemId);
            height = Font.measureHeight(value);
        } else if (kind == 6) {
            GameObject obj = (GameObject) value;

            width = obj.getWidth();
            height = obj.getHeight();
        } else if (kind == 0xb) {
            Sprite spr = (Sprite) value;

            width = spr.frameSize[2];
            height = spr.frameSize[3];
        } else if (kind == 7) {
            height = 0;
            width = 0;

            LayoutItem[] items = (LayoutItem[]) value;
            boolean horizontal = hasAllFlags(0x10000);
            boolean clip = !hasAllFlags(0x80000);
            // Children get the width minus padLeft; in a clipping row each child's width is then
            // taken off what later children may use.
            int childWidth = maxWidth - padLeft;

            int iter = 0;

            // first pass lays out the fixed items, second pass the selectable ones
            while (iter < 2) {
                for (int i = 0; i < items.length; ++i) {
                    // The XOR picks non-selectable children on the first pass and selectable ones
                    // (kinds 2, 3 and 7) on the second, so in a clipping row fixed items claim
                    // width first. With maxWidth 100 and no padding, a 40-wide fixed child leaves
                    // 60 for a text child whatever their order in the array.
                    if ((items[i] != null) && ((iter == 0) ^ items[i].isSelectable())) {
                        items[i].layout(childWidth);

                        int y_tmp = items[i].height;
                        int x_tmp = items[i].width;

                        if (horizontal) {
                            if (y_tmp > height) {
                                height = y_tmp;
                            }

                            width += x_tmp;

                            if (clip) {
                                childWidth -= x_tmp;
                            }
                        } else {
                            if (x_tmp > width) {
                                width = x_tmp;
                            }

                            height += y_tmp;
                        }
                    }
                }

                ++iter;
            }
            // A group gets no arrow room of its own, and paintAt draws no arrows for it.
            extraR = 0;
        }

        width += extraR + extraL + padLeft + padRight;
        height += padTop + padBottom;

        // 0x20000 stretches the item to the full width offered.
        if (hasAllFlags(0x20000) && (maxWidth > width)) {
            width = maxWidth;
        }

        // On overflow the natural width moves to fitWidth and width is clamped, so the parent
        // never receives more than maxWidth.
        boolean overflow = width > maxWidth;

        if (overflow) {
            fitWidth = width;
            width = maxWidth;
            GameView.wobbleX = 0;
        }

        setFlag(0x8000, overflow);
        // Marks the measurement as current; onEvent clears this flag when the item must be
        // measured again.
        setFlag(0x400000, true);

        // 0x90000 is a scrolling horizontal group; reselecting the current child recomputes its
        // scroll offset for the new width.
        if ((kind == 7) && hasAllFlags(0x90000)) {
            if (subIndex >= 0) {
                selectChild(subIndex, false);
            }
        }
    }

    /**
     * Text, record and group items count as selectable; group layout uses this to order its two
     * passes.
     */
    public final boolean isSelectable() {
        return ((kind == 3) || (kind == 2) || (kind == 7));
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Sum of the widths of the children before index count, skipping nulls, which is that child's
     * x offset within a row.
     */
    private int sumWidthBefore(int count) {
        int width = 0;
        LayoutItem[] items = (LayoutItem[]) value;

        for (int j = 0; j < count; ++j) {
            if (items[j] != null) {
                width += items[j].width;
            }
        }

        return width;
    }

    /**
     * Moves focus from the old child to the new one and, for a scrolling group, sets an offset
     * that puts the new child at the left edge, or centres it under 0x100000. For widths 20, 30
     * and 25, choosing index 2 in a 60-wide box gives -50, plus (60 - 25) >> 1 = 17 when centred,
     * so -33.
     */
    private void selectChild(int newIndex, boolean triggerEvent) {
        LayoutItem[] items = (LayoutItem[]) value;

        if (subIndex >= 0) {
            items[subIndex].setFocused(false);
        }

        items[(subIndex = newIndex)].setFocused(true);

        if (hasAllFlags(0x80000)) {
            scrollOffsets[1] = -sumWidthBefore(subIndex);

            if (hasAllFlags(0x100000)) {
                // Both branches give the maxWidth of the last layout: fitWidth when it fit, the
                // clamped width when it overflowed.
                int boxWidth = hasAllFlags(0x8000) ? width : fitWidth;

                scrollOffsets[1] += (boxWidth - items[subIndex].width) >> 1;
            }

            // paintAt reads slot 0, so copying slot 1 into it makes the new offset show on the
            // next paint.
            scrollOffsets[0] = scrollOffsets[1];
            scrollOffsets[3] = 0;
        }
    }

    /**
     * Focus passes down through the selected child of a group, so a focused group also focuses the
     * selected child at each level below it.
     */
    public final void setFocused(boolean focused) {
        setFlag(0x4000, focused);

        if (kind == 7) {
            if (subIndex >= 0) {
                ((LayoutItem[]) value)[subIndex].setFocused(focused);
            }
        }
    }

    public final void handleEvent(MenuScreen menuScreen) {
        // Children handle their keys before this item does.
        if (kind == 7) {
            LayoutItem[] items = (LayoutItem[]) value;

            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    items[i].handleEvent(menuScreen);
                }
            }
        }

        int keysDown = GameView.getNewKeys();
        int newValue;

        // Runs whether or not the item is focused.
        if ((eventMask != 0) && ((keysDown & eventMask) != 0)) {
            menuScreen.setResult(this, -2);
        }

        if (hasAllFlags(0x4000)) {
            if (keysDown != 0) {
                // Confirm keys: a kind-8 item starts waiting for a key instead of reporting its
                // action.
                if ((keysDown & (0x2000000 | 0x300)) != 0) {
                    if (kind == 8) {
                        setFlag(0x1000, true);
                        GameView.armKeyInput();
                    } else if ((actionCode != -1) && (menuScreen != null)) {
                        menuScreen.setResult(this, actionCode);
                    }
                } else if ((keysDown & 0x400) != 0) {
                    if ((altActionCode != -1) && (menuScreen != null)) {
                        menuScreen.setResult(this, altActionCode);
                    }
                } else if ((keysDown & (0x4000000 | 0x1000000 | 0x20 | 0x4)) != 0) {
                    // 0x1000000 and 0x4 step backward; 0x4000000 and 0x20 step forward.
                    boolean backward = (keysDown & (0x1000000 | 0x4)) != 0;

                    if (kind == 1) {
                        // A kind-1 setting steps through its descriptor's values and writes the
                        // new one to its cell.
                        newValue = Archive.step(Archive.descriptors[cell], Archive.currentValues[cell], backward);
                        Archive.setValue(cell, newValue, 0, false, true);
                    } else if (kind == 7) {
                        // Only a horizontal group moves its selection with these keys.
                        if (hasAllFlags(0x10000)) {
                            LayoutItem[] items = (LayoutItem[]) value;
                            int newSelectIdx = subIndex;

                            // Walks with wraparound to the next non-null child carrying 0x2000;
                            // returning to the current index means no other child qualifies. From
                            // index 2 of 4 going forward with only index 0 eligible, it visits 3,
                            // then 0.
                            do {
                                if (backward) {
                                    --newSelectIdx;

                                    if (newSelectIdx < 0) {
                                        newSelectIdx = items.length - 1;
                                    }
                                } else {
                                    ++newSelectIdx;

                                    if (newSelectIdx >= items.length) {
                                        newSelectIdx = 0;
                                    }
                                }
                            } while ((newSelectIdx != subIndex) && ((items[newSelectIdx] == null) || !items[newSelectIdx].hasAllFlags(0x2000)));

                            if (newSelectIdx != subIndex) {
                                selectChild(newSelectIdx, true);
                            }
                        }
                    }
                }
            } else if (hasAllFlags(0x1000) && (GameView.lastKey != 0)) {
                // waiting for a key to bind to this setting
                if (Archive.isAllowed(Archive.descriptors[cell], GameView.lastKey)) {
                    // Reached only when no key bit was new this call; an allowed key becomes the
                    // cell's value and ends the wait.
                    Archive.setValue(cell, GameView.lastKey, 0, false, true);
                    setFlag(0x1000, false);
                } else {
                    int action = GameView.mapKeyCode(GameView.lastKey);

                    // A key whose mapped action lacks 0x400 re-arms the wait; one with 0x400 ends
                    // it without changing the value.
                    if ((action & 0x400) == 0) {
                        GameView.armKeyInput();
                    } else {
                        setFlag(0x1000, false);
                    }
                }
            }
        }

        // A component item is updated on every call, focused or not.
        if (kind == 6) {
            ((GameObject) value).update();
        }
    }

    /**
     * Paints with the colour and y offset held by GameObject.
     */
    public final void renderAt(Graphics g, int x, int y) {
        paintAt(g, x, y, getColor(), getOffsetY());
    }

    /**
     * With 0x400 set, x is the item's centre rather than its left edge; col colours kind-10 shapes
     * and is passed on to children, while offsetY is only passed on.
     */
    public final void paintAt(Graphics g, int x, int y, int col, int offsetY) {
        boolean centered = hasAllFlags(0x400);

        if (centered) {
            x -= width >> 1;
        }

        int extraL = 0;
        int extraL2 = 0;

        y += padTop;
        x += padLeft;

        // Inner height and width once padding is removed.
        int tmp_h = (height - (padTop + padBottom));
        int tmp_w = (width - (padLeft + padRight));

        // Draws a quote glyph at each end and narrows the inner area to the space between them.
        if (hasAllFlags(0x800000)) {
            int tmp_id = Font.indexOfChar('"', 0);

            extraL = Font.getGlyphAdvance(tmp_id, 0);
            Font.drawGlyph(g, tmp_id, 0, x, y);
            Font.drawGlyph(g, tmp_id, 0, x + tmp_w - extraL, y);
            tmp_w = tmp_w - (extraL << 1);
            x += extraL;
        }

        final boolean focused = hasAllFlags(0x4000);

        if (kind == 1 || kind == 8) {
            // Label and value are drawn centred on the middle of the inner area.
            x += tmp_w >> 1;

            Font.drawIndexed(g, Archive.labelIds[cell], x, y, true, tmp_w);
            y += Font.lineHeights[0];

            // A kind-8 item that is both focused and waiting (0x5000) shows zero-width arrows
            // instead of its value.
            if ((kind != 8) || !hasAllFlags(0x5000)) {
                Object valueText = Archive.valueAt(cell);
                int i;

                // When focused, arrow room is taken off and the width shrinks to the value text,
                // so the arrows are drawn at the text's width.
                if (focused) {
                    tmp_w -= GameView.arrowSprites.frameSize[2] << 1;
                    i = Font.measureWidth(valueText, -1);

                    if (i < tmp_w) {
                        tmp_w = i;
                    }

                    GameView.drawArrows(g, x, y, tmp_w, Font.lineHeights[0], kind == 8, true, false);
                }

                Font.drawText(g, valueText, -1, 0, x, y, true, tmp_w);
            } else {
                GameView.drawArrows(g, x, y, 0, Font.lineHeights[0], true, true, false);
            }
        } else if (kind == 7) {
            LayoutItem[] items = (LayoutItem[]) value;
            int extraL3 = 0;
            boolean horizontal = hasAllFlags(0x10000);

            if (horizontal) {
                // A scrolling row is shifted by the offset selectChild last stored.
                if (hasAllFlags(0x80000)) {
                    x += scrollOffsets[0];
                }
            }

            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    int tmp_x = items[i].width;
                    int tmp_y = items[i].height;

                    if (horizontal) {
                        // In a row, a child with 0x80 is centred vertically; otherwise the group's
                        // 0x100 bottom-aligns it.
                        if (items[i].hasAllFlags(0x80)) {
                            extraL2 = ((tmp_h - tmp_y) >> 1);
                        } else {
                            extraL2 = hasAllFlags(0x100) ? (tmp_h - tmp_y) : 0;
                        }

                        items[i].paintAt(g, x, y + extraL2, col, offsetY);
                        x += tmp_x;
                    } else {
                        // In a column, a centred child gets the middle of the inner width, since
                        // its own paintAt treats x as its centre; otherwise 0x200 right-aligns it.
                        if (items[i].hasAllFlags(0x400)) {
                            extraL3 = tmp_w >> 1;
                        } else {
                            extraL3 = hasAllFlags(0x200) ? (tmp_w - tmp_x) : 0;
                        }

                        items[i].paintAt(g, x + extraL3, y, col, offsetY);
                        y += tmp_y;
                    }
                }
            }
        } else {
            boolean hasArrows = hasAnyFlag(0x6000);

            // A centred leaf paints from the middle; an uncentred one with arrow flags leaves one
            // arrow width on the left.
            if (centered) {
                x += tmp_w >> 1;
            } else if (hasArrows) {
                x += GameView.arrowSprites.frameSize[2];
            }

            // tmp_w is the width later handed to drawArrows, and each branch below may shrink it
            // to the content.
            if (focused) {
                tmp_w -= GameView.arrowSprites.frameSize[2] << 1;
            }

            if (kind == 9) {
                extraL = Font.getGlyphAdvance(itemId, 0);

                if (focused && (extraL < tmp_w)) {
                    tmp_w = extraL;
                }

                if (centered) {
                    x -= extraL >> 1;
                }

                Font.drawGlyph(g, itemId, 0, x, y);
            } else if (kind == 3) {
                if (focused) {
                    extraL = Font.getMaxLineWidth(itemId);

                    if (extraL < tmp_w) {
                        tmp_w = extraL;
                    }
                } else {
                    // Unfocused, the text may also use the right padding.
                    tmp_w += padRight;
                }

                Font.drawIndexed(g, itemId, x, y, centered, tmp_w);
            } else if (kind == 2) {
                if (focused) {
                    extraL2 = Font.measureWidth(value, itemId);

                    if (extraL2 < tmp_w) {
                        tmp_w = extraL2;
                    }
                } else {
                    tmp_w += padRight;
                }

                Font.drawText(g, value, itemId, 0, x, y, centered, tmp_w);
            } else if (kind == 6) {
                GameObject obj = (GameObject) value;

                obj.renderAt(g, centered ? x - (obj.getWidth() >> 1) : x, y);
            } else if (kind == 0xb) {
                Sprite spr = (Sprite) value;

                spr.drawFrame(g, centered ? x - (spr.frameSize[2] >> 1) : x, y, subIndex, 0);
            } else if (kind == 10) {
                int type = itemId;
                int n_points = ((subIndex >>> 16) & 0xff);
                int dir = ((subIndex >>> 24) & 0x7f);
                int backward = ((subIndex >>> 31) & 1);
                int size = (subIndex & 0xffff);
                int shapeWidth = 0;
                int nx = x;

                // bounce the offset between 0 and n_points, reversing at either end
                if (backward == 0) {
                    // Each paint advances the animation one step; with n_points 3 the painted
                    // offsets run 1, 2, 3, 2, 1, 0, 1 and so on.
                    ++dir;

                    if (dir >= n_points) {
                        backward = 1;
                    }
                } else {
                    --dir;

                    if (dir <= 0) {
                        backward = 0;
                    }
                }

                // Keeps size and point count in the low 24 bits and stores the new offset in bits
                // 24 to 30 and the direction in bit 31.
                subIndex &= 0xffffff;
                subIndex |= ((dir << 24) | (backward << 31));

                // Types 0 to 3 are shifted sideways by the offset; other types are drawn in place.
                switch (type) {
                    default:
                        shapeWidth = (size << 1) - 1;

                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        shapeWidth = size + n_points;
                        nx += dir;
                }

                g.setColor(col);
                GameView.fillTriangle(g, type, centered ? nx - (shapeWidth >> 1) : nx, y, size);
            }

            // Arrows frame the possibly shrunk tmp_w; the 0x40000 flag is passed inverted.
            if (focused) {
                GameView.drawArrows(g, x, y, tmp_w, tmp_h, !hasAllFlags(0x40000), centered, false);
            }
        }
    }

    /**
     * Marks items for re-measuring and adds progress to GameView once, since children receive 0.
     */
    public final void onEvent(int eventId, int param, int progress) {
        // An item not yet laid out, or already marked, stays marked.
        boolean refresh = !hasAllFlags(0x400000);

        if (kind == 7) {
            LayoutItem[] items = (LayoutItem[]) value;

            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    items[i].onEvent(eventId, param, 0);
                    // A child needing layout makes its group need layout too.
                    refresh |= !items[i].hasAllFlags(0x400000);
                }
            }
        }

        // Event 3 marks every text and setting item; an event equal to the item's cell marks a
        // kind-8 item, as the combined test holds only for kind 8.
        if ((eventId == 3) && ((kind == 1) || (kind == 8) || (kind == 3))) {
            refresh = true;
        } else if ((eventId == cell) && ((kind == 1) || (kind == 8)) && (kind == 8)) {
            refresh = true;
        }

        // Clearing 0x400000 here is what makes the item be measured again; layout sets it back.
        setFlag(0x400000, !refresh);
        GameView.addProgress(progress);
    }
}

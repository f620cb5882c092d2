/*
 * Builds and runs modal menus: each static entry point fills a MenuScreen with LayoutItem rows,
 * runs it with show or enterName, and then reads back result or focus. setItems joins an optional
 * title row and the items into one group and picks the focused item. During the scene, update
 * moves the focus, publishes the focused item's action codes in GameView slots 0 and 1, and passes
 * the keys to the group, whose items may call setResult. render centres or scrolls the group over
 * either a filled background or the overlay scene. While name is set, update hands every key to
 * editName, and render also draws the name with a cursor bar.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A menu scene: a title above a vertical list of items, run by GameView.runScene. Up and down move
 * the focus between focusable items; the focused item handles left, right, confirm and alt
 * itself and closes the menu through setResult.
 */
public final class MenuScreen extends GameObject {
    /**
     * Background colours for menus with flag 64, indexed by GameScreen.world, so the world must be
     * 0 to 3.
     */
    public static int[] palette = {0x1a2a6c, 0x0f4c3a, 0x5a1a1a, 0x3a2a5a};
    /**
     * The two commands offered by askYesNo and by the options' confirmation; only 18 counts as
     * yes.
     */
    public static int[] yesNoCommands = {18, 19};
    /**
     * The main menu's items, kept between runMainMenu calls until resetMainMenu clears them;
     * setItems clears their focused state again on each show.
     */
    private static LayoutItem[] mainItems = null;
    /**
     * The scene drawn beneath the menu when flag 64 is clear; it is updated only while flag
     * 0x80000 is set.
     */
    public GameObject overlay = null;
    /**
     * Stays -1 unless setResult is called before the scene ends.
     */
    private int result = -1;
    private LayoutItem[] items;
    private LayoutItem group;
    private Object title;
    /**
     * Action for items that have none of their own, and the code a confirm key reports when no
     * item can take the focus.
     */
    private int actionCode;
    private int altActionCode;
    /**
     * Index into items, or -1 when no item carries flag 0x2000.
     */
    private int focus;
    // The name being edited by enterName, its length, the cursor and the widest it may grow.
    private byte[] name = null;
    private int nameLength;
    private int cursor;
    private int maxWidth;

    /**
     * Also resolves each item's actions and picks the focus, so it must run before showFor,
     * arrange or update use the group or focus.
     */
    public final void setItems(LayoutItem[] items, Object title, int actionCode, int altActionCode, int flags, int focus) {
        this.items = items;
        this.title = title;
        this.actionCode = actionCode;
        this.altActionCode = altActionCode;
        this.flags = flags;
        // Slot 0 is kept for the title row and stays null when there is no title.
        LayoutItem[] rows = new LayoutItem[items.length + 1];
        if (title != null) {
            rows[0] = new LayoutItem(0, 4, 0, 0).initRecord(0, title, -1, 0x400);
        }
        this.focus = -1;
        for (int i = 0; i < items.length; i++) {
            rows[i + 1] = items[i];
            items[i].setFocused(false);
            int own = items[i].getActionCode();
            // An item keeps its own action code if it has one, but once either of its codes is -1
            // its alt code becomes the menu's; an item with both codes set is left alone.
            if (own == -1 || items[i].getAltActionCode() == -1) {
                items[i].setActions(own == -1 ? actionCode : own, altActionCode);
            }
            // The focus goes to the requested index if that item is focusable, otherwise to the
            // first focusable item: with focusable items 1, 2 and 4, a request for 2 gives 2 and a
            // request for 3 gives 1.
            if (items[i].hasAllFlags(0x2000) && (this.focus < 0 || i == focus)) {
                this.focus = i;
            }
        }
        if (this.focus >= 0) {
            items[this.focus].setFocused(true);
        }
        group = new LayoutItem().initGroup(0, rows, 0x400);
    }

    /**
     * Wraps an int[] title (its text id) 24 pixels narrower than the screen and the group 16
     * narrower; both showFor and a relayout after onEvent call it.
     */
    private void arrange() {
        if (title instanceof int[]) {
            Font.layoutText(((int[]) title)[0], 0, GameView.width - 24);
        }
        group.layout(GameView.width - 16);
    }

    /**
     * closeOnKey sets flag 16, as SplashScreen does so that a key ends its scene; millis is passed
     * on to runScene with a 70 ms tick.
     */
    public final void showFor(boolean closeOnKey, int millis) {
        GameView.layoutView();
        arrange();
        setFlag(16, closeOnKey);
        GameView.runScene(this, 70, 1, millis);
    }

    public final void finishShow(boolean clearSlots) {
        if (clearSlots) {
            GameView.clearSlots();
        }
        // The key that closed the menu is not seen again by the scene that goes on after it.
        GameView.clearNewKeys();
    }

    /**
     * Flag 1 is the same flag SplashScreen sets to end its scene; the code stays in result for the
     * caller.
     */
    public final void setResult(LayoutItem item, int code) {
        result = code;
        setFlag(1 | 0x200000, true);
    }

    public final void update() {
        if (overlay != null && hasAllFlags(0x80000)) {
            overlay.update();
        }
        int keys = GameView.getNewKeys();
        // While a name is edited, the keys go only to editName and the group gets no event this
        // tick.
        if (name != null) {
            editName(keys);
            return;
        }
        if (focus >= 0) {
            // Up (UP, 2) and down (DOWN, 8) step to the previous or next focusable item, wrapping.
            int step = (keys & 0x400002) != 0 ? -1 : (keys & 0x10000040) != 0 ? 1 : 0;
            if (step != 0) {
                int next = focus;
                // Adding items.length keeps the index non-negative: from 0 with step -1, (0 - 1 +
                // n) % n gives n - 1. The loop ends because the current item is itself focusable.
                do {
                    next = (next + step + items.length) % items.length;
                } while (!items[next].hasAllFlags(0x2000));
                items[focus].setFocused(false);
                items[focus = next].setFocused(true);
            }
            // The slots follow the focused item, so they change as the focus moves.
            GameView.setSlot(0, items[focus].getActionCode());
            GameView.setSlot(1, items[focus].getAltActionCode());
        } else {
            GameView.setSlot(0, actionCode);
            GameView.setSlot(1, altActionCode);
            // With no focusable item, the menu closes itself: a key in 0x2000300 reports
            // actionCode, and a key in 0x400 reports altActionCode unless that is -1.
            if ((keys & 0x2000300) != 0) {
                setResult(null, actionCode);
            } else if ((keys & 0x400) != 0 && altActionCode != -1) {
                setResult(null, altActionCode);
            }
        }
        // Runs after the slots are set, so an item that reacts to this tick's keys sees the codes
        // of the current focus.
        group.handleEvent(this);
    }

    public final void render(Graphics g) {
        // Flag 64 paints a plain background with no box; without it, the overlay scene and its
        // overlay layer show through around the box.
        if (hasAllFlags(64)) {
            GameView.fillClip(g, palette[GameScreen.world]);
        } else if (overlay != null) {
            overlay.render(g);
            overlay.renderOverlay(g);
        }
        // Centred by default: the group's top edge lies half its height above the screen centre.
        int top = GameView.centerY - (group.height >> 1);
        int room = GameView.height - 24;
        if (group.height > room && focus >= 0) {
            // A list taller than the screen scrolls so that the focused item sits in the middle.
            int focusY = group.height + (items[focus].height >> 1);
            // Subtracting the heights of the focused item and every item below it leaves the
            // focused item's centre measured from the group's top.
            for (int i = focus; i < items.length; i++) {
                focusY -= items[i].height;
            }
            // Clamped so that the list never leaves more than a 12-pixel gap at either end. For
            // example, with originY 0, bottomEdge 320, centerY 160, a group 500 high and focusY
            // 400, max(-240, -192) gives -192 and min(12, -192) keeps it, so the last row ends 12
            // pixels above the bottom edge.
            top = Math.min(GameView.originY + 12, Math.max(GameView.centerY - focusY, GameView.bottomEdge - 12 - group.height));
        }
        if (!hasAllFlags(64)) {
            // The box reaches 6 pixels beyond the group on every side.
            GameView.drawRoundedRect(g, GameView.centerX - (group.width >> 1) - 6, top - 6, group.width + 12, group.height + 12, 2, 0x202040, 0xffffff);
        }
        group.paintAt(g, GameView.centerX, top, 0xffffff, 0);
        if (name != null) {
            // The name sits centred below the title; a bar marks the character at the cursor.
            int width = Font.measureRange(name, 0, 0, nameLength, false, false);
            int x = GameView.centerX - (width >> 1);
            int y = top + group.height;
            Font.drawText(g, name, nameLength, 0, x, y, false, 0);
            // Past the first character, the font's first point value, read as a signed byte,
            // shifts the bar to line up with the drawn glyph.
            int spacing = cursor > 0 ? (byte) Font.fonts[0].points[0][0] : 0;
            g.setColor(0xffffff);
            // The bar is as wide as the glyph at the cursor, 2 pixels high, just below the text
            // line.
            g.fillRect(x + Font.measureRange(name, 0, 0, cursor, false, false) + spacing, y + Font.lineHeights[0], Font.getGlyphAdvance(name[cursor], 0), 2);
        }
    }

    public final void onEvent(int id, int value, int progress) {
        // Event 3 loads font resource value; a failure is stored in GameView.lastError instead of
        // escaping the scene.
        if (id == 3) {
            try {
                Font.loadFontResource(value, progress);
            } catch (IOException e) {
                GameView.lastError = e;
            }
            // The group then receives progress 0, and the cleared slots are set again by the next
            // update.
            progress = 0;
            GameView.clearSlots();
        }
        group.onEvent(id, value, progress);
        // The group and title are laid out again unless the group carries flag 0x400000.
        if (!group.hasAllFlags(0x400000)) {
            arrange();
        }
    }

    /**
     * Keys in 0x2000300 end editing with result 0. Up and down change the character at the cursor
     * modulo the char map's length, so with 40 characters, index 0 stepped by -1 gives (0 - 1 +
     * 40) % 40 = 39. 0x1000004 moves the cursor back, and 0x4000020 moves it forward or grows the
     * name. Each change must keep the drawn width within maxWidth.
     */
    private void editName(int keys) {
        int count = Font.charMaps[0].length();
        byte previous = name[cursor];
        if ((keys & 0x2000300) != 0) {
            setResult(null, 0);
        } else if ((keys & 0x400002) != 0 || (keys & 0x10000040) != 0) {
            // Up and down step the character at the cursor through the font's char map.
            name[cursor] = (byte) ((previous + ((keys & 0x400002) != 0 ? 1 : -1) + count) % count);
            // A character that makes the name too wide is undone, so the name never grows wider
            // than maxWidth.
            if (Font.measureRange(name, 0, 0, nameLength, false, false) > maxWidth) {
                name[cursor] = previous;
            }
        } else if ((keys & 0x1000004) != 0 && cursor > 0) {
            cursor--;
        } else if ((keys & 0x4000020) != 0) {
            // A new character is added only at the end, and only while the 16-byte buffer has
            // room.
            if (cursor + 1 < nameLength) {
                cursor++;
            } else if (nameLength < name.length) {
                // Moving past the end adds a copy of the last character, if it still fits.
                name[nameLength] = previous;
                if (Font.measureRange(name, 0, 0, nameLength + 1, false, false) <= maxWidth) {
                    cursor = nameLength++;
                } else {
                    // The trial character is cleared again when it does not fit, so the bytes past
                    // nameLength stay 0.
                    name[nameLength] = 0;
                }
            }
        }
    }

    /**
     * One focusable text row per id, whose action is the id itself; the alt code of -1 is replaced
     * in setItems by the menu's alt code.
     */
    private static LayoutItem[] commands(int[] ids) {
        LayoutItem[] list = new LayoutItem[ids.length];
        for (int i = 0; i < ids.length; i++) {
            list[i] = new LayoutItem().initText(0, ids[i], 0x2400);
            list[i].setActions(ids[i], -1);
        }
        return list;
    }

    /** Shows a menu over overlay until it has a result, or for millis. */
    private static MenuScreen show(LayoutItem[] items, Object title, int actionCode, int altActionCode, GameObject overlay, int flags, int focus, boolean closeOnKey, int millis) {
        MenuScreen menu = new MenuScreen();
        menu.overlay = overlay;
        menu.setItems(items, title, actionCode, altActionCode, flags, focus);
        menu.showFor(closeOnKey, millis);
        menu.finishShow(true);
        return menu;
    }

    /**
     * Runs the menu with action -24 and returns its result, or -1 if nothing set one.
     */
    private static int run(LayoutItem[] items, Object title, int altActionCode, GameObject overlay, int flags, int focus) {
        return show(items, title, -24, altActionCode, overlay, flags, focus, false, 0).result;
    }

    public static final void loadMenu(int progress) {
        GameScreen.loadHighScores(GameScreen.gameMode, progress);
    }

    /**
     * Lists one record per Font.entryData entry and returns the index focused when the menu
     * closed, not the result.
     */
    public static final int pickLanguage(Object title, int focus) {
        LayoutItem[] list = new LayoutItem[Font.entryData.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = new LayoutItem().initRecord(0, Font.entryData[i], -1, 0x2400);
        }
        return show(list, title, -24, -1, null, 64, focus, false, 0).focus;
    }

    public static final int chooseCommand(int textId, int[] commands, GameObject overlay, int focus) {
        // The title's text id is ORed with 0x10000, as FontTest does for texts laid out with
        // wrapping. A filled background is used only when there is no overlay.
        return run(commands(commands), new int[] {textId | 0x10000}, -1, overlay, overlay == null ? 64 : 0, focus);
    }

    public static final boolean askYesNo(boolean cleared) {
        // Text 24 or 23 is shown with the first command focused; anything other than 18, including
        // -1 or -22, gives false.
        return chooseCommand(cleared ? 24 : 23, yesNoCommands, null, 0) == 18;
    }

    public static final void lockInput() {
        GameView.clearKeys();
    }

    public static final void resetMainMenu() {
        mainItems = null;
    }

    /**
     * Loops until an item that does not open a submenu is chosen, and returns its code. Items 4,
     * 12 and 13 return to the main menu afterwards.
     */
    public static final int runMainMenu() {
        while (true) {
            if (mainItems == null) {
                mainItems = commands(new int[] {29, 4, 12, 13, 14});
            }
            int result = run(mainItems, null, -1, null, 64, 0);
            if (result == 29) {
                // Without a saved blob 0, the choice between 2 and 3 is skipped and 3 is taken
                // directly.
                int choice = Archive.getBlob(0) != null ? run(commands(new int[] {2, 3}), null, -22, null, 64, 0) : 3;
                if (choice == 2) {
                    GameScreen.loadGame();
                    return 29;
                }
                // The mode list starts on the current game mode. A result of -22, or any other
                // result below 73, falls through and the main menu is shown again.
                int mode = choice == 3 ? run(commands(new int[] {73, 74, 75}), new int[] {30}, -22, null, 64, GameScreen.gameMode) : -1;
                if (mode >= 73) {
                    // The modes 73, 74 and 75 map to game modes 0, 1 and 2.
                    GameScreen.newGame(mode - 73, true);
                    return 29;
                }
            } else if (result == 4) {
                showOptions(1, null);
            } else if (result == 12) {
                showHighScores();
            } else if (result == 13) {
                // A mask of -1 sets every bit, so every listed achievement is shown.
                showAchievements(null, 64 | 16, false, -1);
            } else {
                return result;
            }
        }
    }

    /**
     * Lists the options whose Archive.kinds bits meet kind: options with a descriptor become
     * focusable cells, and option 4, if it has none, becomes a command. The list is reshown,
     * keeping the focus, until a result other than 9 comes back.
     */
    private static void showOptions(int kind, GameObject overlay) {
        int count = 0;
        LayoutItem[] rows = new LayoutItem[Archive.kinds.length];
        for (int i = 0; i < rows.length; i++) {
            if ((Archive.kinds[i] & kind) != 0) {
                if (Archive.descriptors[i] != null) {
                    rows[count++] = new LayoutItem(0, 3, 0, 0).initCell(i, 0x2000);
                } else if (i == 4) {
                    rows[count] = new LayoutItem().initText(0, Archive.labelIds[i], 0x2400);
                    rows[count++].setActions(Archive.labelIds[i], -22);
                }
            }
        }
        // The list is trimmed to the rows actually filled, because setItems and update expect no
        // null items.
        LayoutItem[] items = new LayoutItem[count];
        System.arraycopy(rows, 0, items, 0, count);
        int focus = 0;
        while (true) {
            MenuScreen menu = show(items, new int[] {4}, -1, -22, overlay, overlay == null ? 64 : 0, focus, false, 0);
            focus = menu.focus;
            if (menu.result != 9) {
                return;
            }
            // The confirmation starts on the second command, 19, so an immediate confirm keeps the
            // data.
            if (chooseCommand(22, yesNoCommands, overlay, 1) == 18) {
                Archive.initialize(GameView.startProgress());
                GameView.endProgress(true);
            }
        }
    }

    /**
     * Shows the high score table of one mode at a time, starting from the current game mode.
     */
    private static void showHighScores() {
        int mode = GameScreen.gameMode;
        while (true) {
            GameScreen.loadHighScores(mode, 0);
            LayoutItem[] items = new LayoutItem[GameScreen.highScores.length + 1];
            items[0] = new LayoutItem(0, 4, 0, 0).initText(0, 73 + mode, 0x2400);
            // Left and right (or 4 and 6) report -2, and the table of the next mode is shown.
            items[0].eventMask = 0x5000024;
            for (int i = 1; i < items.length; i++) {
                Object name = GameScreen.highScoreNames[i - 1];
                int length = Font.measureLength(name);
                // The score is written one position after the end of the name.
                Object row = Font.writeInt(GameScreen.highScores[i - 1], 1, Font.appendBytes(name, null, 0), length + 1);
                items[i] = new LayoutItem().initRecord(0, row, -1, 0x400);
            }
            // Only the header's -2 keeps the loop going; any other result leaves.
            if (run(items, new int[] {12}, -22, null, 64, 0) != -2) {
                return;
            }
            // Holding 0x1000004 adds 2, which is one step back modulo 3: from mode 0 it goes to 2,
            // while other keys go from 0 to 1.
            mode = (mode + ((GameView.getHeldKeys() & 0x1000004) != 0 ? 2 : 1)) % 3;
        }
    }

    public static final void showPauseMenu() {
        while (true) {
            // Drawn over the running game. Command 4 opens the in-game options and returns here,
            // while 16 finishes the game first; every other result, 15 or -22, just returns.
            int choice = run(commands(new int[] {15, 4, 16}), null, -22, GameObject.game, 0, 0);
            if (choice == 4) {
                showOptions(2, GameObject.game);
            } else {
                if (choice == 16) {
                    GameScreen.finish();
                }
                return;
            }
        }
    }

    public static final void showMessage(int textId, int millis, int flags, GameObject overlay) {
        // With no items, there is no focus, so a confirm key reports -24.
        show(new LayoutItem[0], new int[] {textId}, -24, -1, overlay, flags, 0, false, millis);
    }

    public static final void showStageIntro(int stage, int world) {
        // Text 20 is followed, after a one-position gap, by the stage number counted from 1.
        Object text = Font.appendSlice(20, null, 0);
        text = Font.writeInt(stage + 1, 1, text, Font.lastLength + 1);
        // Flag 16 lets a key close the intro before its 2000 ms are up.
        show(new LayoutItem[0], text, -24, -1, GameObject.game, 0, 0, true, 2000);
    }

    public static final void showAchievements(GameObject overlay, int flags, boolean notice, int mask) {
        int count = 0;
        LayoutItem[] rows = new LayoutItem[GameScreen.LISTED_ACHIEVEMENT_COUNT];
        for (int i = 0; i < rows.length; i++) {
            // Bit i of mask selects achievement i; the shift binds tighter than the &.
            if ((mask & 1 << i) != 0) {
                // The icon uses state 1 when the achievement is unlocked and 2 otherwise.
                GameObject icon = GameScreen.createAchievementIcon(i, GameView.iconSprites, (GameScreen.unlockedAchievements & 1 << i) != 0 ? 1 : 2);
                rows[count++] = new LayoutItem(1, 1, 0, 0).initGroup(0, new LayoutItem[] {
                        new LayoutItem(0, 0, 0, 4).initComponent(0, icon, 0x80),
                        new LayoutItem().initRecord(0, GameScreen.achievementText(i), -1, 0x2080)}, 0x12000);
            }
        }
        LayoutItem[] items = new LayoutItem[count];
        System.arraycopy(rows, 0, items, 0, count);
        // As a notice, the list is shown for 3000 ms.
        show(items, new int[] {13}, -22, -22, overlay, flags, 0, false, notice ? 3000 : 0);
    }

    public static final void prepareNameEntry() {
        showMessage(21, 0, 64 | 16, null);
    }

    /**
     * Returns the whole 16-byte buffer; the bytes past the name are 0. The given name must fit in
     * those 16 bytes, or the arraycopy throws.
     */
    public static final Object enterName(Object title, int maxWidth, Object name) {
        MenuScreen menu = new MenuScreen();
        menu.setItems(new LayoutItem[0], title != null ? title : new int[] {25}, -24, -1, 64, 0);
        menu.name = new byte[16];
        menu.nameLength = Font.measureLength(name);
        if (menu.nameLength > 0) {
            System.arraycopy(name, 0, menu.name, 0, menu.nameLength);
        } else {
            // An empty name starts as the single character 'A', so the cursor always has a
            // character to work on.
            menu.name[0] = (byte) Font.indexOfChar('A', 0);
            menu.nameLength = 1;
        }
        menu.maxWidth = maxWidth;
        menu.showFor(false, 0);
        menu.finishShow(true);
        return menu.name;
    }
}

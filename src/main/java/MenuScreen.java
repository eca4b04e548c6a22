/*
 * Shows and drives the menus the Engine opens. open fills items for a menu id, keyPressed moves
 * the selection or calls choose, and paint draws a centred box with the title and the visible
 * rows. The main menu leads to a game's level menu, and that menu starts the game through the
 * Engine; the in-game menu resumes or quits. keyPressed and paint both read items, so open must
 * run before either of them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menus: the main menu, a game's level menu, the in-game menu and the hiscore table.
 * 2 and 8 move, 5 or the left soft key choose.
 */
public final class MenuScreen {

    /**
     * Menu ids; a level menu's id less LEVEL_MENUS is the game index, so ids 1 to 3 lie between
     * MAIN and IN_GAME.
     */
    static final byte MAIN = 0;
    /** The level menus of the games 0, 1 and 2 are 1, 2 and 3. */
    static final byte LEVEL_MENUS = 1;
    static final byte IN_GAME = 7;
    static final byte HISCORES = 8;

    /**
     * Ids for AnimationLib.getText; the three game names follow GAME_TEXTS in game order.
     */
    private static final int TITLE_TEXT = 1;
    private static final int CONTINUE_TEXT = 6;
    private static final int EXIT_TEXT = 5;
    private static final int GAME_TEXTS = 7;
    private static final int LEVEL_TEXT = 10;
    private static final int ALL_LEVELS_TEXT = 11;
    private static final int HISCORES_TEXT = 12;
    private static final int PAUSE_TEXT = 15;

    private final Engine engine;
    private byte id;
    /** The rows: text ids, or levels in a level menu. */
    private int[] items;
    private int selected;
    /**
     * The soft keys shown before the in-game menu opened, put back when Continue is chosen.
     */
    private int savedLeft;
    private int savedRight;

    public MenuScreen(Engine engine) {
        this.engine = engine;
    }

    public void open(byte menuId) {
        id = menuId;
        selected = 0;
        if (id == IN_GAME) {
            savedLeft = Engine.softLeft;
            savedRight = Engine.softRight;
        }
        if (id == MAIN) {
            // Rows 0 to 2 are the game names in game order, so choose can open level menu
            // LEVEL_MENUS + selected.
            items = new int[] { GAME_TEXTS, GAME_TEXTS + 1, GAME_TEXTS + 2, EXIT_TEXT };
        } else if (id == IN_GAME) {
            items = new int[] { CONTINUE_TEXT, EXIT_TEXT };
        } else if (id == HISCORES) {
            items = Engine.hiscores;
        } else {
            // One row per level, plus a last row 100 for all levels; with 3 levels the rows are 0,
            // 1, 2, 100.
            items = new int[Engine.LEVELS[id - LEVEL_MENUS] + 1];
            for (int i = 0; i < items.length - 1; i++) items[i] = i;
            items[items.length - 1] = 100;
        }
        Engine.setSoftKeys(2, 0);
    }

    void keyPressed(int key) {
        if (id == HISCORES) {
            open(MAIN);
        } else if (key == 50) {
            // Adding the length keeps the sum from going negative before %, so moving up from row
            // 0 of 4 rows lands on row 3.
            selected = (selected + items.length - 1) % items.length;
        } else if (key == 56) {
            selected = (selected + 1) % items.length;
        } else if (key == 53 || key == -1) {
            choose();
        }
    }

    private void choose() {
        if (id == MAIN) {
            if (items[selected] == EXIT_TEXT) engine.exit();
            else open((byte) (LEVEL_MENUS + selected));
        } else if (id == IN_GAME) {
            if (items[selected] == CONTINUE_TEXT) {
                // Clearing the menu resumes the game, and the saved soft keys replace the ones
                // open set.
                engine.menu = null;
                Engine.setSoftKeys(savedLeft, savedRight);
            } else {
                engine.quitGame();
            }
        } else {
            // The level row's value, or 100 for the all-levels row, goes to the game whose index
            // is id - LEVEL_MENUS.
            engine.startGame(id - LEVEL_MENUS, items[selected]);
        }
    }

    private String row(int i) {
        if (id == HISCORES) return (i + 1) + ". " + items[i];
        if (id == MAIN || id == IN_GAME) return AnimationLib.getText(items[i]);
        if (items[i] == 100) return AnimationLib.getText(ALL_LEVELS_TEXT);
        return AnimationLib.getText(LEVEL_TEXT) + " " + (items[i] + 1);
    }

    void paint(Graphics g) {
        String title;
        if (id == MAIN) title = AnimationLib.getText(TITLE_TEXT);
        else if (id == IN_GAME) title = AnimationLib.getText(PAUSE_TEXT);
        else if (id == HISCORES) title = AnimationLib.getText(HISCORES_TEXT);
        else title = AnimationLib.getText(GAME_TEXTS + id - LEVEL_MENUS);
        int line = AnimationLib.fontHeights[0] + 1;
        int room = 130 - Engine.uiFrames[17].height;
        // The rows that fit below the title; a longer menu scrolls with the selection.
        int rows = Math.min(items.length, (room - 8) / line - 1);
        // Once the selection passes the window, it stays on the last visible row: with 7 rows and
        // row 9 selected, rows 3 to 9 show. The hiscore table leaves selected at 0, so it never
        // scrolls.
        int first = Math.max(0, selected - rows + 1);
        int height = line * (rows + 1) + 8;
        // The 8 px are 4 above the title and 4 below the last row.
        int top = (room - height) / 2;
        // Only with no game is the whole screen cleared; over a game, just the box is drawn and
        // the game shows around it.
        if (engine.game == null) {
            g.setColor(0x203060);
            g.fillRect(0, 0, 130, 130);
        }
        g.setColor(0x102040);
        g.fillRect(10, top, 110, height);
        g.setColor(0xffffff);
        // drawRect covers one pixel more than its width and height, so 109 and height - 1 match
        // the filled box.
        g.drawRect(10, top, 109, height - 1);
        AnimationLib.drawText(g, 65 - AnimationLib.textWidth(title, 1) / 2, top + 4, title, 1);
        for (int i = first; i < first + rows; i++) {
            int y = top + 4 + line * (i - first + 1);
            boolean marked = id == HISCORES ? i == Engine.newRank : i == selected;
            if (marked) {
                g.setColor(0x3060a0);
                g.fillRect(12, y, 106, line);
                g.setColor(0xffffff);
            }
            String text = row(i);
            AnimationLib.drawText(g, 65 - AnimationLib.textWidth(text, 0) / 2, y + 1, text, 0);
        }
    }
}

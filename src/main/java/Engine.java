/*
 * Runs the game on its own thread. Every 50 ms, run calls tick, which moves the shared clock
 * frameTime, passes keys queued by the event thread to the open menu or the running game, and
 * updates the game; then it repaints. A menu opened over a running game stops the clock, and a
 * game whose update reports its end is replaced by the hiscore menu. paint draws the loading bar
 * while loading is below 100; otherwise it draws the game, the menu, and the bottom panel with
 * soft-key labels. Static state shared with the games holds the dialog, drawn once into an
 * offscreen image by showDialog and layoutDialog and shown by drawDialog, and the hiscore table
 * that openHiscores reads and submitScore writes to the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's full-screen canvas: it runs the menus and the running mini-game, translates keys,
 * draws dialogs and the bottom panel, and keeps the hiscore tables.
 */
public final class Engine extends Canvas implements Runnable {

    static final int DANCE = 0;
    static final int CATCH = 1;
    static final int ROAD = 2;
    /** Levels per game; the selection 100 plays the last one. */
    static final int[] LEVELS = { 6, 6, 5 };
    /**
     * Text ids of each game's intro, indexed by DANCE, CATCH and ROAD.
     */
    private static final int[] INTRO_TEXTS = { 30, 31, 32 };
    private static final int PAUSE_TEXT = 33;
    /**
     * First of the road game's level texts; level n uses id 36 + n.
     */
    private static final int ROAD_LEVEL_TEXTS = 36;
    private static final int SCORE_TEXT = 13;
    private static final int LOADING_TEXT = 14;

    /**
     * Target length of one loop step in ms.
     */
    private static final int TICK = 50;
    private static final int DIALOG_OPEN_TIME = 300;
    /**
     * Key value queued for any key release, whichever key it was.
     */
    private static final int RELEASE = 0;
    private static final int BACK_COLOR = 0x102040;
    private static final int TEXT_COLOR = 0xffffff;

    /**
     * The games' clock in ms. It starts at the system time and advances only in tick, so time
     * spent paused under a menu never passes for the game.
     */
    public static long frameTime;
    /**
     * Canvas width, measured once after switching to full-screen mode.
     */
    public static int screenWidth;
    public static SpriteSheet uiSheet;
    public static Frame[] uiFrames;

    // The dialog
    public static Image promptImage;
    /**
     * False while an animated dialog is still opening.
     */
    public static boolean dialogReady;
    public static int dialogHeight;
    /**
     * Dialog-relative y of the text body's top; textBottom is its bottom edge.
     */
    public static int textTop;
    public static int textBottom;
    /**
     * Whether the first option is selected; showDialog selects it whenever options are given.
     */
    public static boolean retrySelected;
    private static String dialogTitle;
    /**
     * Wrapped lines of the dialog text; dialogScroll is the index of the first one shown.
     */
    static String[] dialogLines;
    static int dialogScroll;
    private static int visibleLines;
    private static long dialogStart;
    private static boolean dialogAnimated;
    private static boolean dialogArrows;
    private static int option1;
    private static int option2;

    /**
     * Text ids of the soft-key labels that paint shows, 0 for none.
     */
    static int softLeft;
    static int softRight;

    // Hiscores of the running game
    public static boolean hiscoreReady;
    /**
     * Five best scores, highest first. newRank is the index where submitScore last placed a score,
     * -1 for none.
     */
    static int[] hiscores;
    static int newRank = -1;

    /**
     * Keys queued by the event thread and drained by tick. Vector's methods are synchronized, and
     * tick also locks the vector to read and remove the head as one step.
     */
    private static final Vector keys = new Vector();
    static int gameIndex;
    private static int level;

    public MenuScreen menu;
    GameCallback game;
    /**
     * Percent loaded; below 100, paint shows only the loading bar.
     */
    private int loading = 100;
    /**
     * Real time of the previous tick, 0 before the first.
     */
    private long lastReal;
    /**
     * Volatile because stop can be called from a thread other than the loop that reads it.
     */
    private volatile boolean running;
    private final MIDlet midlet;

    public Engine(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Read after full-screen mode is set, so the width covers the whole display.
        screenWidth = getWidth();
        // The UI sheet must be ready before menus or dialogs draw frames from it.
        AnimationLib.openPackage("ui.obj");
        AnimationLib.addImage("ui.obj", "ui.png", AnimationLib.loadImage("ui.png"));
        uiSheet = AnimationLib.getSheet("ui.obj", "ui.png");
        uiFrames = uiSheet.frames;
        AnimationLib.loadAnimation("pre.anm2");
        AnimationLib.loadTexts("text.txt");
        // The game clock starts at the real time.
        frameTime = System.currentTimeMillis();
        menu = new MenuScreen(this);
        menu.open(MenuScreen.MAIN);
    }

    // The loop --------------------------------------------------------------------------------

    void start() {
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    void exit() {
        stop();
        midlet.notifyDestroyed();
    }

    public void run() {
        while (running) {
            long started = System.currentTimeMillis();
            tick(started);
            repaint();
            // serviceRepaints blocks until the pending paint is done, so each frame is drawn
            // before the sleep and the next tick.
            serviceRepaints();
            // The sleep takes what is left of the 50 ms step, at least 1 ms: a step that took 30
            // ms sleeps 20, one that took 70 ms sleeps 1.
            long rest = TICK - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException ex) {
                // Interrupting the thread ends the loop.
                return;
            }
        }
    }

    /**
     * Advances the clock to real time, except while a menu is open over a running game, hands
     * the queued keys on and updates the game.
     */
    void tick(long real) {
        // The first tick only records the time. While both a menu and a game exist, frameTime
        // stays put, so the game's timers resume where they stopped.
        if (lastReal != 0 && (menu == null || game == null)) {
            frameTime += real - lastReal;
        }
        lastReal = real;
        while (true) {
            int key;
            // The head is read and removed under the vector's lock; the loop ends once the queue
            // is empty.
            synchronized (keys) {
                if (keys.isEmpty()) break;
                key = ((Integer) keys.elementAt(0)).intValue();
                keys.removeElementAt(0);
            }
            // Menus get presses only, with releases dropped. Keys reach the game only when no menu
            // is open.
            if (menu != null) {
                if (key != RELEASE) menu.keyPressed(key);
            } else if (game != null) {
                gameKey(key);
            }
        }
        // When updateGame returns true the game ends: the dialog closes, hiscoreReady is cleared,
        // and a new menu opens on the hiscores.
        if (game != null && menu == null && updateGame()) {
            game = null;
            hiscoreReady = false;
            closeDialog();
            menu = new MenuScreen(this);
            menu.open(MenuScreen.HISCORES);
        }
    }

    private void gameKey(int key) {
        // DanceScreen receives releases as keyReleased and GameScene ignores them. Otherwise the
        // game is the road game, whose static input is cleared on release.
        if (game instanceof DanceScreen) {
            if (key == RELEASE) ((DanceScreen) game).keyReleased();
            else ((DanceScreen) game).keyPressed(key);
        } else if (game instanceof GameScene) {
            if (key != RELEASE) GameScene.handleKey(key);
        } else if (key == RELEASE) {
            RoadGame.clearKey();
        } else {
            RoadGame.onKey(key);
        }
    }

    private boolean updateGame() {
        // Each update gets the pausable clock and returns true once the game has ended.
        if (game instanceof DanceScreen) return ((DanceScreen) game).update(frameTime);
        if (game instanceof GameScene) return ((GameScene) game).update(frameTime);
        return ((RoadGame) game).update(frameTime);
    }

    void startGame(int index, int lvl) {
        menu = null;
        gameIndex = index;
        level = lvl;
        // Setting loading to 0 makes paint show the loading bar until the game reports 100 through
        // setLoadingProgress.
        loading = 0;
        hiscoreReady = false;
        // Clears the labels and drops keys pressed before the game existed.
        setSoftKeys(0, 0);
        resetInput();
        // Each game starts at the current frameTime with lvl, which may be the selection 100 for
        // the last level.
        if (index == DANCE) {
            DanceScreen dance = new DanceScreen(this);
            game = dance;
            dance.start(frameTime, lvl);
        } else if (index == CATCH) {
            game = new GameScene(this);
            GameScene.startGame(frameTime, lvl);
        } else {
            game = new RoadGame(this);
            RoadGame.initGame(frameTime, lvl);
        }
    }

    /** Leaves the running game without a score: it frees itself, then the main menu opens. */
    void quitGame() {
        // menu must be non-null here, as when a menu is open over the game, since the main menu is
        // reopened on it rather than created.
        if (game instanceof DanceScreen) ((DanceScreen) game).release();
        else if (game instanceof GameScene) GameScene.release();
        else RoadGame.release();
        // Also drops the movie and any drawing clip the game left set.
        AnimationLib.releaseAll();
        game = null;
        closeDialog();
        menu.open(MenuScreen.MAIN);
    }

    public void setLoadingProgress(int progress) {
        // Painted at once, so a game loading inside tick shows its progress before the step ends.
        loading = progress;
        repaint();
        serviceRepaints();
    }

    // Keys ------------------------------------------------------------------------------------

    /** The device's codes as the games read them: left soft key -1, arrows 2/8/4/6, select 5. */
    static int translateKey(int code) {
        // The values 50, 56, 52, 54 and 53 are the character codes of '2', '8', '4', '6' and '5',
        // so the navigation keys act like the number pad. Other codes, such as digit keys, pass
        // unchanged.
        switch (code) {
            case -6: return -1;
            case -1: return 50;
            case -2: return 56;
            case -3: return 52;
            case -4: return 54;
            case -5: return 53;
            default: return code;
        }
    }

    protected void keyPressed(int keyCode) {
        keys.addElement(new Integer(translateKey(keyCode)));
    }

    protected void keyReleased(int keyCode) {
        // Only a release marker is queued, without which key was released.
        keys.addElement(new Integer(RELEASE));
    }

    public static void resetInput() {
        keys.removeAllElements();
    }

    // Painting --------------------------------------------------------------------------------

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        // Resets any clip that a previous paint or the game narrowed.
        g.setClip(0, 0, w, h);
        if (loading < 100) {
            g.setColor(BACK_COLOR);
            g.fillRect(0, 0, w, h);
            g.setColor(TEXT_COLOR);
            String text = AnimationLib.getText(LOADING_TEXT);
            // Example with width 130 and loading 50: the bar is outlined from x 10 and filled (130
            // - 20) * 50 / 100 = 55 pixels wide.
            AnimationLib.drawText(g, (w - AnimationLib.textWidth(text, 1)) / 2, h / 2 - 20, text, 1);
            g.drawRect(10, h / 2, w - 21, 6);
            g.fillRect(10, h / 2, (w - 20) * loading / 100, 7);
            return;
        }
        if (game instanceof DanceScreen) ((DanceScreen) game).paint(g);
        else if (game instanceof GameScene) GameScene.render(g);
        else if (game != null) ((RoadGame) game).render(g);
        // The game may leave a narrower clip; the menu and panel are drawn over the full screen.
        g.setClip(0, 0, w, h);
        if (menu != null) menu.paint(g);
        // During play without a dialog, the game draws its own bottom strip, so the panel is
        // skipped.
        if (game != null && menu == null && promptImage == null) return; // the game's own bottom strip
        // Frame 17 of the UI sheet is the bottom panel. Labels use the bold font, centred
        // vertically in it; the left label sits at x 2 and the right one ends 2 pixels from the
        // right edge.
        int panelY = h - uiFrames[17].height;
        AnimationLib.drawFrame(g, uiSheet, 17, 0, panelY);
        g.setColor(TEXT_COLOR);
        int textY = panelY + (uiFrames[17].height - AnimationLib.fontHeights[1]) / 2;
        if (softLeft != 0) AnimationLib.drawText(g, 2, textY, AnimationLib.getText(softLeft), 1);
        if (softRight != 0) {
            String text = AnimationLib.getText(softRight);
            AnimationLib.drawText(g, w - 2 - AnimationLib.textWidth(text, 1), textY, text, 1);
        }
    }

    /** Text ids of the soft-key labels, 0 for none. */
    public static void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    /** While active, a bar above the bottom panel shows the share of duration left since since. */
    public static void drawTimeBar(Graphics g, long since, long duration, boolean active) {
        if (!active) return;
        // Time left is clamped to 0..duration and scaled to a bar up to 130 pixels wide, placed 3
        // pixels above a panel-high strip measured up from y 130. Example: duration 2000 and 500
        // ms since since leave 1500, a bar 97 wide. duration must be positive.
        long left = duration - (frameTime - since);
        if (left < 0) left = 0;
        if (left > duration) left = duration;
        int y = 130 - uiFrames[17].height - 3;
        g.setColor(BACK_COLOR);
        g.fillRect(0, y, 130, 3);
        g.setColor(0xffd020);
        g.fillRect(0, y, (int) (130 * left / duration), 3);
    }

    // Dialogs ---------------------------------------------------------------------------------

    /**
     * Lays out a dialog: a title bar, the text wrapped to width (0: a default) in a body of at
     * least minHeight in all (0: fit the text), and a bottom bar with the options (text ids, 0
     * none). An animated dialog opens over a short time from time.
     */
    public static void showDialog(int minHeight, int width, String title, String text, long time,
            boolean animated, boolean arrows, int opt1, int opt2) {
        // The default width leaves room on each side for the scroll arrow (frame 33) plus 2
        // pixels.
        if (width == 0) width = 130 - 2 * (uiFrames[33].width + 2);
        // The margin kept around the title, text and options: the height of corner frame 26 plus
        // 2.
        int border = 2 + uiFrames[26].height;
        int lineHeight = AnimationLib.fontHeights[0];
        int titleHeight = lineHeight + 2 * border;
        int bottomHeight = uiFrames[80].height + 2 * border;
        dialogLines = wrap(text, width - 2 * border, 0);
        // The body is capped by twice (65 minus the panel height), less both bars, rounded down to
        // whole lines. With 12-pixel lines and 70 pixels of room, the body is 60 and shows 5
        // lines; longer text scrolls.
        int maxBody = 2 * (65 - uiFrames[17].height) - titleHeight - bottomHeight;
        int body = Math.min(dialogLines.length * lineHeight, maxBody - maxBody % lineHeight);
        // minHeight can only enlarge the body, leaving empty space under the text.
        body = Math.max(body, minHeight - titleHeight - bottomHeight);
        visibleLines = body / lineHeight;
        dialogHeight = titleHeight + body + bottomHeight;
        textTop = titleHeight;
        textBottom = titleHeight + body;
        dialogTitle = title;
        dialogScroll = 0;
        dialogStart = time;
        dialogAnimated = animated;
        dialogArrows = arrows;
        option1 = opt1;
        option2 = opt2;
        if (opt1 != 0) retrySelected = true;
        // Animated dialogs report ready only once drawDialog has finished opening them.
        dialogReady = !animated;
        // The image is sized to the dialog and redrawn by layoutDialog on each scroll; drawDialog
        // only copies it to the screen.
        promptImage = Image.createImage(width, dialogHeight);
        layoutDialog();
    }

    /** Draws the dialog's frame, title and visible text into promptImage. */
    private static void layoutDialog() {
        int w = promptImage.getWidth();
        int border = 2 + uiFrames[26].height;
        Graphics g = promptImage.getGraphics();
        g.setColor(BACK_COLOR);
        g.fillRect(0, 0, w, dialogHeight);
        g.setColor(0x3060a0);
        // The title bar above textTop and the option bar below textBottom get the lighter fill,
        // and each corner gets frame 26.
        g.fillRect(0, 0, w, textTop);
        g.fillRect(0, textBottom, w, dialogHeight - textBottom);
        g.setColor(TEXT_COLOR);
        g.drawRect(0, 0, w - 1, dialogHeight - 1);
        int cw = uiFrames[26].width;
        AnimationLib.drawFrame(g, uiSheet, 26, 0, 0);
        AnimationLib.drawFrame(g, uiSheet, 26, w - cw, 0);
        AnimationLib.drawFrame(g, uiSheet, 26, 0, dialogHeight - uiFrames[26].height);
        AnimationLib.drawFrame(g, uiSheet, 26, w - cw, dialogHeight - uiFrames[26].height);
        g.setColor(TEXT_COLOR);
        AnimationLib.drawText(g, (w - AnimationLib.textWidth(dialogTitle, 0)) / 2, border, dialogTitle, 0);
        // Only visibleLines lines from dialogScroll are drawn, fewer at the end of the text.
        for (int i = 0; i < visibleLines && dialogScroll + i < dialogLines.length; i++) {
            AnimationLib.drawText(g, border, textTop + i * AnimationLib.fontHeights[0],
                    dialogLines[dialogScroll + i], 0);
        }
    }

    /** Splits text into lines no wider than width, breaking between words. */
    static String[] wrap(String text, int width, int font) {
        Vector lines = new Vector();
        String line = "";
        int i = 0;
        while (i < text.length()) {
            // Words are split at single spaces. The width check is skipped for the first word of a
            // line, so a word wider than width still gets a line of its own.
            int end = text.indexOf(' ', i);
            if (end < 0) end = text.length();
            String word = text.substring(i, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && AnimationLib.textWidth(joined, font) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            i = end + 1;
        }
        if (line.length() > 0) lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Moves the dialog's text by lines, within its length. */
    public static void scrollText(int lines) {
        if (promptImage == null) return;
        // Scrolling stays within 0..lines - visible: 10 lines with 4 visible allow 0 to 6, and
        // text that fits stays at 0. The image is redrawn only when the position changes.
        int scroll = Math.max(0, Math.min(dialogScroll + lines, dialogLines.length - visibleLines));
        if (scroll != dialogScroll) {
            dialogScroll = scroll;
            layoutDialog();
        }
    }

    public static void closeDialog() {
        promptImage = null;
        dialogReady = false;
    }

    /** Draws the dialog centred on cx, cy; returns whether it is open. */
    public static boolean drawDialog(Graphics g, int cx, int cy, long now) {
        if (promptImage == null) return false;
        int w = promptImage.getWidth();
        int x = cx - w / 2, y = cy - dialogHeight / 2;
        // An animated dialog that is still opening shows a band centred on cy that grows linearly
        // for 300 ms: a dialog 90 high shows 45 pixels at 150 ms. The method returns false until
        // the dialog is fully open, then marks it ready.
        if (dialogAnimated && !dialogReady) {
            long opened = now - dialogStart;
            if (opened < DIALOG_OPEN_TIME) {
                int shown = (int) (dialogHeight * Math.max(opened, 0) / DIALOG_OPEN_TIME);
                int ox = g.getClipX(), oy = g.getClipY(), ow = g.getClipWidth(), oh = g.getClipHeight();
                g.clipRect(x, cy - shown / 2, w, shown);
                g.drawImage(promptImage, x, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(ox, oy, ow, oh);
                return false;
            }
            dialogReady = true;
        }
        g.drawImage(promptImage, x, y, Graphics.TOP | Graphics.LEFT);
        // Options sit at a quarter and three quarters of the width in the bottom bar; the selected
        // one has frame 80 behind its label.
        if (option1 != 0) {
            int barY = y + textBottom + 2 + uiFrames[26].height;
            drawOption(g, option1, x + w / 4, barY, retrySelected);
            drawOption(g, option2, x + 3 * w / 4, barY, !retrySelected);
        }
        if (dialogArrows) {
            // Arrows beside the dialog show that text lies above (left, at the top) or below
            // (right, at the bottom).
            if (dialogScroll > 0) {
                AnimationLib.drawFrame(g, uiSheet, 33, x - uiFrames[33].width - 1, y + textTop);
            }
            if (dialogScroll + visibleLines < dialogLines.length) {
                AnimationLib.drawFrame(g, uiSheet, 33, x + w + 1, y + textBottom - uiFrames[33].height);
            }
        }
        g.setColor(TEXT_COLOR);
        return true;
    }

    private static void drawOption(Graphics g, int textId, int cx, int y, boolean selected) {
        String text = AnimationLib.getText(textId);
        if (selected) AnimationLib.drawFrame(g, uiSheet, 80, cx - uiFrames[80].width / 2, y);
        g.setColor(TEXT_COLOR);
        AnimationLib.drawText(g, cx - AnimationLib.textWidth(text, 0) / 2,
                y + (uiFrames[80].height - AnimationLib.fontHeights[0]) / 2, text, 0);
    }

    // Texts -----------------------------------------------------------------------------------

    public String formatScore(int score) {
        return AnimationLib.getText(SCORE_TEXT) + " " + score;
    }

    public static int getIntroTextId() {
        // gameIndex holds DANCE, CATCH or ROAD, as recorded by startGame.
        return INTRO_TEXTS[gameIndex];
    }

    /** Only the road game has level texts; the selection 100 shows its last level's. */
    public static int getLevelTextId() {
        // Example: level 100 gives 36 + min(100, 4) = 40, the same as level 4.
        return ROAD_LEVEL_TEXTS + Math.min(level, LEVELS[ROAD] - 1);
    }

    public static int pauseTextId() {
        return PAUSE_TEXT;
    }

    // Hiscores --------------------------------------------------------------------------------

    /** Loads the running game's table of the five best and reports it ready for a score. */
    public static void openHiscores() {
        hiscores = new int[5];
        newRank = -1;
        try {
            // Each game has its own store; passing true creates it if missing, leaving a table of
            // zeros. Record 1 holds five ints.
            RecordStore store = RecordStore.openRecordStore("hiscores" + gameIndex, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < hiscores.length; i++) hiscores[i] = in.readInt();
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            System.out.println("Cannot read hiscores");
        } catch (IOException ex) {
            System.out.println("Cannot read hiscores");
        }
        hiscoreReady = true;
    }

    /** Enters score in the table opened by openHiscores, in order, and stores the table. */
    public static void submitScore(int score) {
        int rank = hiscores.length;
        while (rank > 0 && hiscores[rank - 1] < score) rank--;
        if (rank == hiscores.length) return;
        // Shifts the entries from rank down one place, dropping the last.
        System.arraycopy(hiscores, rank, hiscores, rank + 1, hiscores.length - rank - 1);
        hiscores[rank] = score;
        newRank = rank;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < hiscores.length; i++) out.writeInt(hiscores[i]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("hiscores" + gameIndex, true);
            // Record 1 is overwritten if present; in a new store, addRecord creates it as record
            // 1, the id RMS gives a store's first record.
            if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
            else store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            System.out.println("Cannot store hiscores");
        } catch (IOException ex) {
            System.out.println("Cannot store hiscores");
        }
    }
}

/*
 * Runs a three-row, side-scrolling catching game on a 130-pixel screen, with every piece of state
 * held in static fields. startGame loads the graphics, sizes the grid from the sprite frames,
 * pre-draws a tiled back buffer and opens the first dialog phase. The host then calls update with
 * the current time, render to draw and handleKey for keys, and all phase changes go through
 * changeState. During play, gridCells scrolls left and dropPiece takes whatever reaches the
 * catcher's row, sends it flying to a slot or a life icon, and onPieceHit settles progress, lives
 * and the end of play. update returns true only after it has called release.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so one scene runs at a time and the constructor only stores the host.
 * states[0] holds the phase: 1 and 2 wait for key 5, 3 plays the intro, 4 is play, 5 shows the
 * result, and 6 waits for Engine.hiscoreReady before release.
 */
public final class GameScene implements GameCallback
{
    /**
     * Latest time passed to startGame or update; every timer, dialog and animation call measures
     * from it.
     */
    private static long now;
    private static int score;
    private static int levelId;
    private static int durationSec;
    private static int speed;
    /**
     * Percent of the level time already used, never below 25; update spawns a piece in a row when
     * random(70) is below it, so the grid fills up as the clock runs.
     */
    private static int spawnChance;
    /**
     * Indexed by piece type minus one to get the sheet frame for a piece in the grid.
     */
    private static int[] spriteIds;
    private static int[] iconIds;
    /**
     * Holds three frames per type at index (type - 1) * 3 + k; render picks k from how far a
     * flying piece has travelled.
     */
    private static int[] cellSpriteIds;
    private static boolean started;
    /**
     * Row-major grid of 3 rows by columnCount cells; 0 means empty, any other value is a piece
     * type from 1 to 5.
     */
    private static byte[] gridCells;
    private static int rowHeight;
    private static int halfRow;
    private static int halfCellWidth;
    private static int halfCellHeight;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * X offset of the leftmost column from viewport.x; it shrinks over time from scrollBase and
     * jumps back by colStep each time a column leaves.
     */
    private static int scrollOffset;
    private static int scrollBase;
    /**
     * Ten percent of the viewport width; it is both the catcher's x position and the right edge of
     * the zone where pieces are taken.
     */
    private static int scrollLimit;
    private static long scrollStartTime;
    private static int columnCount;
    private static int columnsUsed;
    /**
     * Distance between column centres, two cell widths, so each piece has one empty cell width
     * beside it.
     */
    private static int colStep;
    private static int slotWidth;
    private static int slotHeight;
    private static int slotBaseX;
    private static int slotBaseY;
    /**
     * Only states[0], the phase, is switched on; exitState still walks every index above the one
     * being closed.
     */
    private static int[] states;
    /**
     * Time each phase was entered, or -1 once it has been exited.
     */
    private static long[] stateTimes;
    private static boolean resultShown;
    private static int iconWidth;
    private static int iconHeight;
    /**
     * Piece types the level asks for, with typeMax the count needed per type and typeProgress the
     * count collected, all kept index-aligned.
     */
    static int[] typeIds;
    static int[] typeMax;
    static int[] typeProgress;
    /**
     * Decoy types that spawn only in rows other than the target row.
     */
    static int[] typeOrder;
    private static int textHeight;
    private static boolean running;
    private static Engine host;
    /**
     * The catcher's y inside the viewport, normally the centre of a row; fromRow and toRow are the
     * start and end of a row change, also in pixels.
     */
    private static int current;
    private static int fromRow;
    private static int toRow;
    private static long rowMoveStartTime;
    private static int livesX;
    private static int livesY;
    /**
     * Starts at 3 each play; onPieceHit lowers it per wrong piece, and play ends when it drops
     * below zero.
     */
    private static int livesLeft;
    /**
     * Type of the piece that is currently flying, or of the last one that flew.
     */
    private static int selectedType;
    private static boolean isMoving;
    private static int moveX;
    private static int moveY;
    private static int startX;
    private static int startY;
    private static int targetX;
    private static int targetY;
    private static long moveStartTime;
    /**
     * Time of the last catch, passed to the catcher animation when it is drawn.
     */
    private static long hitTime;
    /**
     * Half width and half height of three frames, used to centre every flying piece on its path
     * point.
     */
    private static int[] hitOffsets;
    private static long startTime;
    private static Image backBuffer;
    private static SpriteSheet spriteSheet;
    private static Frame viewport;
    private static int lastRow;
    private static boolean levelComplete;
    /**
     * render sets this to the negation of drawAnimation's result for the intro, and update enters
     * play as soon as it is true.
     */
    private static boolean introRunning;

    /**
     * Only stores the host; startGame does all other setup, and every field is shared by all
     * instances.
     */
    public GameScene(Engine engine)
    {
        host = engine;
    }

    /**
     * Does nothing once release has cleared states. The old phase is closed first because
     * exitState reads states[index] before it is overwritten.
     */
    private static void changeState(int index, int state)
    {
        if(states == null)
            return;
        // Closes the old phase, and recursively any higher index, before the new phase's entry
        // actions run.
        exitState(index);
        switch(index)
        {
        case 0:
            switch(state)
            {
            case 1:
                resultShown = false;
                // Phase 1 opens the intro text dialog at the inner content width.
                Engine.showDialog(0, contentWidth(), AnimationLib.getText(29), AnimationLib.getText(Engine.getIntroTextId()), now, true, true, 0, 0);
                break;

            case 6:
                Engine.openHiscores();
                break;

            case 5:
                resultShown = false;
                // The result dialog shows the formatted score after a win; after a loss it shows a
                // fixed text with two choices and plays a sound.
                if(levelComplete)
                {
                    Engine.setSoftKeys(2, 0);
                    Engine.showDialog(0, 0, "", host.formatScore(score), now, false, true, 0, 0);
                } else
                {
                    Engine.setSoftKeys(3, 4);
                    Engine.showDialog(0, 0, "", AnimationLib.getText(35), now, false, true, 3, 4);
                    SoundPlayer.play(2);
                }
                break;

            case 3:
                introRunning = false;
                AnimationLib.startAnimation("10", "pre.anm2", now);
                break;

            case 2:
                Engine.setSoftKeys(2, 0);
                // Entering phase 2 rebuilds the level, so a retry from phase 5 starts with fresh
                // targets, and level 5 rolls new random types.
                initLevel(levelId);
                // Dialog size is the sum of a font line, frame heights and two cell heights, used
                // for both width and height.
                int dialogSize = AnimationLib.fontHeights[0] + 2 * (2 + Engine.uiFrames[26].height);
                dialogSize += Engine.uiFrames[80].height + 2 * (2 + Engine.uiFrames[26].height);
                dialogSize += 2 * cellHeight + 2;
                resultShown = false;
                Engine.showDialog(dialogSize, dialogSize, AnimationLib.getText(26), "", now, false, true, 0, 0);
                // Total width of all target slots plus a gap of frame 36's height between
                // neighbours.
                slotBaseX = slotWidth * typeIds.length + (typeIds.length - 1) * spriteSheet.frames[36].height;
                // The shift binds after the minus, so this is (130 - total) / 2, centring the
                // slots; for a total of 85 it gives 22.
                slotBaseX = 130 - slotBaseX >> 1;
                slotBaseY = 0;
                break;

            case 4:
                score = 0;
                levelComplete = false;
                running = true;
                started = false;
                livesLeft = 3;
                lastRow = -1;
                hitTime = 0L;
                isMoving = false;
                // A new array is all zeros, so play starts with an empty grid.
                gridCells = new byte[3 * columnCount];
                scrollOffset = 0;
                scrollBase = 0;
                // The background movie restarts here and again on the first update tick of play.
                AnimationLib.restartMovie("myv", now);
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // Stored after the entry actions; render uses stateTimes[0] as the movie start time during
        // play.
        states[index] = state;
        stateTimes[index] = now;
    }

    private static int contentWidth()
    {
        // Inner width of a dialog: 130 minus two border frames of frame 33's height and a further
        // 2 pixels.
        return 130 - 2 * Engine.uiFrames[33].height - 2;
    }

    private static void initLevel(int level)
    {
        {
            // Levels without a case keep these two zeroed entries, along with whatever speed,
            // duration and typeOrder were set before.
            typeIds = new int[2];
            typeProgress = new int[typeIds.length];
            typeMax = new int[typeIds.length];
            switch(level)
            {
            case 1:
                // Speed is a percentage of the 130-pixel width; update applies it as pixels per
                // second.
                speed = AnimationLib.percent(130, 26);
                durationSec = 50;
                typeIds = new int[1];
                typeProgress = new int[typeIds.length];
                typeMax = new int[typeIds.length];
                typeIds[0] = 1;
                typeMax[0] = 30;
                typeOrder = new int[2];
                typeOrder[0] = 3;
                typeOrder[1] = 5;
                break;

            case 0:
                speed = AnimationLib.percent(130, 22);
                durationSec = 45;
                typeIds = new int[1];
                typeProgress = new int[typeIds.length];
                typeMax = new int[typeIds.length];
                typeIds[0] = 3;
                typeMax[0] = 20;
                typeOrder = new int[1];
                typeOrder[0] = 2;
                break;

            case 2:
                speed = AnimationLib.percent(130, 30);
                durationSec = 55;
                typeIds = new int[2];
                typeProgress = new int[typeIds.length];
                typeMax = new int[typeIds.length];
                typeIds[0] = 1;
                typeMax[0] = 15;
                typeIds[1] = 2;
                typeMax[1] = 15;
                typeOrder = new int[2];
                typeOrder[0] = 3;
                typeOrder[1] = 4;
                break;

            case 3:
                speed = AnimationLib.percent(130, 33);
                durationSec = 65;
                typeIds = new int[2];
                typeProgress = new int[typeIds.length];
                typeMax = new int[typeIds.length];
                typeIds[0] = 4;
                typeMax[0] = 20;
                typeIds[1] = 5;
                typeMax[1] = 20;
                typeOrder = new int[3];
                typeOrder[0] = 2;
                typeOrder[1] = 1;
                typeOrder[2] = 3;
                break;

            case 4:
                speed = AnimationLib.percent(130, 35);
                durationSec = 75;
                typeIds = new int[2];
                typeProgress = new int[typeIds.length];
                typeMax = new int[typeIds.length];
                typeIds[0] = 3;
                typeMax[0] = 30;
                typeIds[1] = 1;
                typeMax[1] = 30;
                typeOrder = new int[3];
                typeOrder[0] = 2;
                typeOrder[1] = 4;
                typeOrder[2] = 5;
                break;

            case 5:
                speed = AnimationLib.percent(130, 35);
                durationSec = 75;
                typeIds = new int[2];
                typeProgress = new int[typeIds.length];
                typeMax = new int[typeIds.length];
                // Level 5 draws two different target types, redrawing the second until it differs
                // from the first.
                typeIds[0] = 1 + AnimationLib.random(5);
                typeMax[0] = 30;
                do
                    typeIds[1] = 1 + AnimationLib.random(5);
                while(typeIds[1] == typeIds[0]);
                typeMax[1] = 30;
                typeOrder = new int[3];
                // Each decoy is redrawn until it is neither a target nor an earlier decoy; with
                // two targets among five types, the three decoys are then the other three types.
                do
                    typeOrder[0] = 1 + AnimationLib.random(5);
                while(containsType(typeOrder[0]));
                do
                    typeOrder[1] = 1 + AnimationLib.random(5);
                while(containsType(typeOrder[1]) || typeOrder[1] == typeOrder[0]);
                do
                    typeOrder[2] = 1 + AnimationLib.random(5);
                while(containsType(typeOrder[2]) || typeOrder[2] == typeOrder[1] || typeOrder[2] == typeOrder[0]);
                break;
            }
        }
    }

    private static void exitState(int index)
    {
        // Exits run from the highest index down to this one.
        for(int i = states.length - 1; i > index; i--)
            exitState(i);

        switch(index)
        {
        case 0:
            switch(states[0])
            {
            case 1:
            case 2:
            case 5:
                Engine.closeDialog();
                stateTimes[index] = -1L;
                break;

            // The default branch also covers phase 0, which release uses, and phases 3 and 6.
            default:
                stateTimes[index] = -1L;
                break;

            case 4:
                if(levelComplete)
                {
                    // bonus for the time left, counted in scrolled columns
                    long distance = durationSec * 1000;
                    // Time left in milliseconds, which is 1000 * duration - (now - startTime).
                    distance -= now;
                    distance += startTime;
                    // Multiplying by speed and dividing by 1000 gives pixels still to scroll, and
                    // dividing by colStep gives columns; each column is worth 10 points, since 20
                    // is halved. For example, 10 s left at 33 px/s is 330 px, which is 8 columns
                    // of 40 and adds 80.
                    distance *= speed;
                    distance /= 1000L;
                    int n = (int)distance / colStep;
                    n *= 20;
                    score += n >> 1;
                } else
                {
                    // Leaving play without a win clears the score.
                    score = 0;
                }
                stateTimes[index] = -1L;
                break;
            }
            break;

        case 1:
        case 2:
        case 3:
        default:
            stateTimes[index] = -1L;
            break;
        }
    }

    static void startGame(long time, int select)
    {
        // Selection 100 maps to level 5, the one with random types.
        levelId = select == 100 ? 5 : select;
        AnimationLib.openPackage("gfx.obj");
        host.setLoadingProgress(20);
        AnimationLib.addImage("gfx.obj", "ingame.png", AnimationLib.loadImage("ingame.png"));
        host.setLoadingProgress(40);
        AnimationLib.loadMovie("actor.mov2");
        AnimationLib.prepareMovie("myv");
        host.setLoadingProgress(60);
        spriteIds = new int[5];
        iconIds = new int[5];
        // Three frames per type, so five types need fifteen entries.
        cellSpriteIds = new int[spriteIds.length * 3];
        spriteIds[1] = 1;
        iconIds[1] = 25;
        spriteIds[0] = 2;
        iconIds[0] = 26;
        spriteIds[2] = 3;
        iconIds[2] = 27;
        spriteIds[3] = 4;
        iconIds[3] = 24;
        spriteIds[4] = 5;
        iconIds[4] = 28;
        cellSpriteIds[3] = 1;
        cellSpriteIds[0] = 2;
        cellSpriteIds[6] = 3;
        cellSpriteIds[9] = 4;
        cellSpriteIds[12] = 5;
        cellSpriteIds[4] = 43;
        cellSpriteIds[1] = 44;
        cellSpriteIds[7] = 45;
        cellSpriteIds[10] = 46;
        cellSpriteIds[13] = 47;
        cellSpriteIds[5] = 48;
        cellSpriteIds[2] = 49;
        cellSpriteIds[8] = 50;
        cellSpriteIds[11] = 51;
        cellSpriteIds[14] = 52;
        spriteSheet = AnimationLib.getSheet("gfx.obj", "ingame.png");
        Frame as[] = spriteSheet.frames;
        states = new int[3];
        stateTimes = new long[states.length];
        // All six offsets come from cellSpriteIds[3..5], which are type 2's three frames, and they
        // are reused for every type.
        hitOffsets = new int[6];
        hitOffsets[0] = as[cellSpriteIds[3]].width >> 1;
        hitOffsets[1] = as[cellSpriteIds[3]].height >> 1;
        hitOffsets[2] = as[cellSpriteIds[4]].width >> 1;
        hitOffsets[3] = as[cellSpriteIds[4]].height >> 1;
        hitOffsets[4] = as[cellSpriteIds[5]].width >> 1;
        hitOffsets[5] = as[cellSpriteIds[5]].height >> 1;
        AnimationLib.loadAnimation("dop_anim.anm2");
        host.setLoadingProgress(80);
        // Row height is the height of tile frame 8, the same frame drawTiles repeats.
        rowHeight = as[8].height;
        halfRow = rowHeight >> 1;
        // The viewport is three rows tall and ends 17 pixels above the bottom of the screen.
        int viewportY = 130 - 17;
        viewportY -= 3 * rowHeight;
        viewport = new Frame(0, viewportY, 130, 3 * rowHeight);
        cellWidth = as[spriteIds[0]].width;
        cellHeight = as[spriteIds[0]].height;
        halfCellWidth = cellWidth >> 1;
        halfCellHeight = cellHeight >> 1;
        textHeight = as[36].height;
        running = false;
        scrollLimit = AnimationLib.percent(viewport.width, 10);
        // The catcher starts at the centre of the top row with no row change pending.
        fromRow = toRow = current = halfRow;
        now = rowMoveStartTime = time;
        livesY = livesX = 1;
        iconWidth = as[iconIds[0]].width;
        iconHeight = as[iconIds[0]].height;
        slotWidth = as[23].width;
        slotHeight = as[23].height;
        // columnsUsed is width / colStep rounded up, and one extra column lets a column enter from
        // the right while the leftmost one leaves; for example, 130 / 40 leaves 10, giving 4 used
        // and 5 in all.
        columnsUsed = viewport.width / (colStep = cellWidth * 2) + (viewport.width % colStep != 0 ? 1 : 0);
        columnCount = columnsUsed + 1;
        backBuffer = null;
        // The tiled background is drawn once here, so render only copies one image each frame.
        backBuffer = AnimationLib.createImage(130, viewport.height);
        Graphics g = backBuffer.getGraphics();
        g.setColor(0x32303d);
        g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        drawTiles(g, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), spriteSheet);
        now = time;
        // now is set first because changeState stamps it into stateTimes and passes it to the
        // dialog.
        changeState(0, 1);
        host.setLoadingProgress(100);
    }

    private static void drawTiles(Graphics g, int x, int y, int w, int h, SpriteSheet sheet)
    {
        // Steps by the tile size and clips each tile to the rectangle, so edge tiles that only
        // partly fit do not spill out.
        for(int posX = x; posX < x + w; posX += sheet.frames[8].width)
        {
            for(int posY = y; posY < y + h; posY += sheet.frames[8].height)
                AnimationLib.drawFrameClipped(g, sheet, 8, posX, posY, x, y, w, h);

        }

    }

    /**
     * Returns true only in phase 6 once the hiscore table is ready; by then release has cleared
     * the statics.
     */
    final boolean update(long time)
    {
        now = time;
        boolean done = false;
        switch(states[0])
        {
        case 3:
            if(introRunning)
                changeState(0, 4);
            break;

        case 4:
            if(running)
            {
                if(!started)
                {
                    // The level clock and the scroll both start on the first tick of play, not
                    // when the phase was entered.
                    scrollStartTime = startTime = now;
                    AnimationLib.startAnimation("xv", "dop_anim.anm2", now);
                    AnimationLib.restartMovie("myv", now);
                    started = true;
                }
                if(isMoving)
                {
                    if(moveX != targetX)
                        moveX = AnimationLib.moveTowards(startX, targetX, 1000L, now - moveStartTime, 20L);
                    if(moveY != targetY)
                        moveY = AnimationLib.moveTowards(startY, targetY, 1000L, now - moveStartTime, 20L);
                    if(moveX == targetX && moveY == targetY)
                    {
                        // On arrival the hit is counted before isMoving is cleared.
                        onPieceHit(selectedType);
                        isMoving = false;
                    }
                }
                spawnChance = (int)((now - startTime) / 1000L);
                // For example, 20 s into a 50 s level this gives 40, so a new cell holds a piece
                // when random(70) is below 40.
                spawnChance = AnimationLib.toPercent(spawnChance, durationSec);
                spawnChance = Math.max(spawnChance, 25);
                // Moves left linearly from scrollBase; at speed 33, after 500 ms the offset is
                // scrollBase - 16, by integer division.
                scrollOffset = (int)(scrollBase - ((now - scrollStartTime) * speed) / 1000L);
                int n = scrollOffset + halfCellWidth;
                // While the first column's centre is inside the catch zone, dropPiece runs every
                // tick; it clears the cell it takes, so each cell is caught at most once.
                if(n < viewport.x + scrollLimit && n > viewport.x)
                    dropPiece();
                // Once the first column is half a row past the left edge, the grid shifts one
                // column and the offset and time are rebased, so the motion continues without a
                // jump.
                if(n + halfRow < viewport.x)
                {
                    scrollOffset = scrollBase = scrollOffset + colStep;
                    scrollStartTime = now;
                    int targetRow;
                    if(lastRow < 0)
                    {
                        targetRow = AnimationLib.random(3);
                    } else
                    {
                        // After the first column, the target row moves at most one row at a time,
                        // so the catcher can always follow it.
                        do
                            targetRow = AnimationLib.random(3);
                        while(Math.abs(targetRow - lastRow) > 1);
                    }
                    lastRow = targetRow;
                    int row = 0;
                    int rowStart = 0;
                    while(row < 3) 
                    {
                        int cellIndex = rowStart;
                        // A target piece scrolling out uncaught costs 20 points, but only while
                        // the score is above 20.
                        if(containsType(gridCells[cellIndex]) && score > 20)
                            score -= 20;
                        // Shifts the row left by one cell and leaves the last cell to be refilled.
                        System.arraycopy(gridCells, cellIndex + 1, gridCells, cellIndex, columnCount - 1);
                        int newVal = 0;
                        if(AnimationLib.random(70) < spawnChance)
                            newVal = row != targetRow ? typeOrder[AnimationLib.random(typeOrder.length)] : typeIds[AnimationLib.random(typeIds.length)];
                        gridCells[cellIndex + columnCount - 1] = (byte)newVal;
                        rowStart = cellIndex + columnCount;
                        row++;
                    }
                }
                if(toRow != current)
                    current = AnimationLib.moveTowards(fromRow, toRow, 200L, now - rowMoveStartTime, 10L);
                if(now - startTime > 1000 * durationSec)
                {
                    // When time runs out the level counts as lost.
                    levelComplete = false;
                    changeState(0, 5);
                }
            } else
            {
                // running is cleared only by onPieceHit on a game over, and the result shown
                // depends on the levelComplete value it left.
                changeState(0, 5);
            }
            break;

        case 6:
            if(Engine.hiscoreReady)
            {
                Engine.submitScore(score);
                done = true;
            }
            break;
        }
        if(done)
            release();
        return done;
    }

    /**
     * Linear search over typeIds.
     */
    private static boolean containsType(int type)
    {
        for(int i = 0; i < typeIds.length; i++)
            if(typeIds[i] == type)
                return true;

        return false;
    }

    private static void dropPiece()
    {
        // The row comes from the catcher's centre y; for a row height of 30, current 45 gives row
        // 1, and idx is that row's leftmost cell.
        int row = current / rowHeight;
        int idx = columnCount * row;
        int cell;
        if((cell = gridCells[idx]) == 0)
            return;
        gridCells[idx] = 0;
        hitTime = now;
        // A piece still in flight is counted at once, so a new catch never loses the previous one.
        if(isMoving)
            onPieceHit(selectedType);
        selectedType = cell;
        boolean found = false;
        int typeIdx;
        for(typeIdx = 0; typeIdx < typeIds.length; typeIdx++)
            if(typeIds[typeIdx] == cell)
            {
                found = true;
                break;
            }

        // The flight starts at the catcher's position on screen.
        moveX = startX = viewport.x + scrollLimit;
        moveY = startY = viewport.y + current;
        moveStartTime = now;
        isMoving = true;
        if(found)
        {
            // A target piece scores 20 only while its type is still short of the count needed, and
            // it flies to the centre of its slot near the top.
            if(typeProgress[typeIdx] < typeMax[typeIdx])
                score += 20;
            targetX = slotBaseX + (slotWidth + spriteSheet.frames[36].height) * typeIdx + slotWidth / 2;
            targetY = slotBaseY + (slotHeight - textHeight) / 2;
        } else
        {
            if(score > 10)
                score -= 10;
            // A wrong piece flies to the rightmost remaining life icon. Lives are drawn left to
            // right from livesX, one frame 37 width apart.
            targetX = livesX + (livesLeft - 1) * spriteSheet.frames[37].width + spriteSheet.frames[37].width / 2;
            targetY = livesY + spriteSheet.frames[37].height / 2;
            // With no lives left the wrong piece is resolved at once, and onPieceHit's decrement
            // to -1 ends play.
            if(livesLeft == 0)
                onPieceHit(selectedType);
        }
        if(!found)
            SoundPlayer.play(4);
    }

    /**
     * Counts a landed piece: target types add progress, and any other type costs a life.
     */
    private static synchronized void onPieceHit(int type)
    {
        int typeIdx;
        for(typeIdx = 0; typeIdx < typeIds.length; typeIdx++)
            if(typeIds[typeIdx] == type)
                break;

        boolean gameOver = true;
        if(typeIdx != typeIds.length)
        {
            typeProgress[typeIdx]++;
            // Progress is capped at typeMax; the level is won only when every type is full, and
            // the same case ends play.
            if(typeProgress[typeIdx] >= typeMax[typeIdx])
            {
                typeProgress[typeIdx] = typeMax[typeIdx];
                levelComplete = true;
                for(int i = 0; i < typeIds.length; i++)
                    if(typeProgress[i] != typeMax[i])
                    {
                        gameOver = false;
                        levelComplete = false;
                        break;
                    }

            } else
            {
                gameOver = false;
            }
        } else
        {
            SummerHot.vibrate(150);
            // Three wrong pieces bring lives to 0 while play goes on; a fourth takes them below
            // zero and ends play.
            livesLeft--;
            if(livesLeft >= 0)
                gameOver = false;
        }
        // Stopping here makes update move to phase 5 on its next tick.
        if(gameOver)
        {
            running = false;
            started = false;
        }
        isMoving = false;
    }

    static void release()
    {
        // The phase is exited while states still exists, because changeState does nothing once it
        // is null.
        changeState(0, 0);
        AnimationLib.closePackage("gfx.obj");
        AnimationLib.unloadAnimation("dop_anim.anm2");
        AnimationLib.releaseAll();
        states = null;
        stateTimes = null;
        typeOrder = null;
        hitOffsets = null;
        cellSpriteIds = null;
        gridCells = null;
        viewport = null;
        typeProgress = null;
        typeIds = null;
        typeMax = null;
        iconIds = null;
        spriteIds = null;
        backBuffer = null;
        spriteSheet = null;
    }

    static boolean render(Graphics g)
    {
        Frame as[] = spriteSheet.frames;
        // Clears the full screen with the current colour before the movie and back buffer are
        // drawn.
        g.fillRect(0, 0, 130, 130);
        boolean inGame = states[0] == 4;
        // During play the movie runs from the time play was entered; in other phases it is drawn
        // at its starting time.
        if(inGame)
            AnimationLib.drawMovie(g, "myv", 0, viewport.y, now, stateTimes[0], true);
        else
            AnimationLib.drawMovie(g, "myv", 0, viewport.y, now, now, true);
        g.drawImage(backBuffer, 0, viewport.y, Graphics.TOP | Graphics.LEFT);
        switch(states[0])
        {
        case 3:
            introRunning = !AnimationLib.drawAnimation(g, "10", "pre.anm2", 65, 65, now, -1L, false);
            break;

        case 4:
            if(running)
            {
                // Pieces are clipped to the viewport so columns entering or leaving are cut at its
                // edges.
                AnimationLib.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
                int grid = 0;
                for(int row = 0; row < 3; row++)
                {
                    int py = viewport.y + row * rowHeight + halfRow;
                    // Column centres start at scrollOffset + halfRow, the same point update tests
                    // when shifting the grid.
                    int rx = viewport.x + scrollOffset + halfRow;
                    for(int i = 0; i < columnCount; i++)
                    {
                        if(gridCells[grid] != 0)
                            AnimationLib.drawFrame(g, spriteSheet, spriteIds[gridCells[grid] - 1], rx - halfCellWidth, py - cellHeight / 2);
                        grid++;
                        rx += colStep;
                    }

                }

                AnimationLib.endClip();
                int lx = livesX;
                for(int i = 0; i < livesLeft; i++)
                {
                    AnimationLib.drawFrame(g, spriteSheet, 37, lx, livesY);
                    lx += as[37].width;
                }

                int sx = slotBaseX;
                for(int i = 0; i < typeIds.length; i++)
                {
                    // Frame 82 marks a full slot and frame 23 one still open, with the type icon
                    // and a collected/needed label inside.
                    if(typeProgress[i] == typeMax[i])
                        AnimationLib.drawFrame(g, spriteSheet, 82, sx, slotBaseY);
                    else
                        AnimationLib.drawFrame(g, spriteSheet, 23, sx, slotBaseY);
                    int iconId = iconIds[typeIds[i] - 1];
                    int iconX = sx + (slotWidth - iconWidth) / 2;
                    int iconY = slotBaseY + (slotHeight - iconHeight - textHeight) / 2;
                    AnimationLib.drawFrame(g, spriteSheet, iconId, iconX, iconY);
                    String info = typeProgress[i] + "/" + typeMax[i];
                    int infoWidth = AnimationLib.textWidth(info, 0);
                    int infoTextX = sx + (slotWidth - infoWidth) / 2;
                    int infoTextY = slotBaseY + slotHeight - textHeight + (textHeight - AnimationLib.fontHeights[0]) / 2;
                    AnimationLib.drawText(g, infoTextX, infoTextY, info, 0);
                    // Moves by one slot plus the same gap used when slotBaseX was centred.
                    sx += as[23].width + as[36].height;
                }

                // The catcher is drawn at its catch point, with hitTime as the animation's second
                // time value.
                AnimationLib.drawAnimation(g, "xv", "dop_anim.anm2", viewport.x + scrollLimit, viewport.y + current, now, hitTime, false);
                g.setColor(0);
                if(isMoving)
                {
                    // Chooses one of the type's three frames from the share of vertical travel
                    // already done; the try block skips this frame's drawing if that lookup
                    // throws.
                    int dirIndex = AnimationLib.percent(2, AnimationLib.toPercent(startY - moveY, startY - targetY));
                    int mx = moveX;
                    int my = moveY;
                    try
                    {
                        mx -= hitOffsets[dirIndex * 2];
                        my -= hitOffsets[dirIndex * 2 + 1];
                        AnimationLib.drawFrame(g, spriteSheet, cellSpriteIds[(selectedType - 1) * 3 + dirIndex], mx, my);
                    }
                    catch(Exception exception) { }
                }
            }
            break;

        default:
            break;
        }
        // The time bar gets the level's start and length, plus whether play is running.
        Engine.drawTimeBar(g, startTime, durationSec * 1000, states[0] == 4);
        switch(states[0])
        {
        case 1:
            resultShown = Engine.drawDialog(g, 65, 65, now);
            break;

        case 5:
            resultShown = Engine.drawDialog(g, 65, 65, now);
            break;

        case 2:
            resultShown = Engine.drawDialog(g, 65, 65, now);
            if(resultShown)
            {
                int rewardWidth = 0;
                String[] s = new String[typeIds.length];
                int[] sw = new int[s.length];
                for(int i = 0; i < typeIds.length; i++)
                {
                    // Adds up each sprite, its " :count" label and half-cell gaps between entries
                    // to centre the list; for two entries with 20-pixel cells and 15-pixel labels,
                    // the width is 80 and it starts at x 25.
                    rewardWidth += cellWidth;
                    s[i] = " :" + typeMax[i];
                    sw[i] = AnimationLib.textWidth(s[i], 1);
                    rewardWidth += sw[i];
                    if(i != typeIds.length - 1)
                        rewardWidth += halfCellWidth;
                }

                int sx = 65 - (rewardWidth >> 1);
                int sy = 65 - Engine.dialogHeight / 2;
                // The list sits halfway between the dialog's text top and text bottom.
                sy += Engine.textTop + (Engine.textBottom - Engine.textTop) / 2;
                for(int i = 0; i < typeIds.length; i++)
                {
                    int spriteId = spriteIds[typeIds[i] - 1];
                    AnimationLib.drawFrame(g, spriteSheet, spriteId, sx, sy - halfCellHeight);
                    sx += cellWidth;
                    AnimationLib.drawText(g, sx, sy - AnimationLib.fontHeights[1] / 2, s[i], 1);
                    sx += sw[i];
                    if(i < typeIds.length - 1)
                        sx += halfCellWidth;
                }

            }
            break;

        case 3:
        case 4:
        default:
            break;
        }
        return false;
    }

    static void handleKey(int keyCode)
    {
        // Keys 53 and -1 confirm, and 50 and 56 scroll the dialog text or move the catcher;
        // dialogs accept a confirm only once Engine.dialogReady is set.
        switch(states[0])
        {
        case 1:
            int delta;
            switch(keyCode)
            {
            case -1: 
            case 53: // '5'
                if(!Engine.dialogReady)
                    return;
                changeState(0, 2);
                return;

            case 50: // '2'
                delta = -1;
                break;

            case 56: // '8'
                delta = 1;
                break;

            default:
                return;
            }
            Engine.scrollText(delta);
            break;

        case 2:
            int step;
            switch(keyCode)
            {
            case -1: 
            case 53: // '5'
                if(!Engine.dialogReady)
                    return;
                changeState(0, 3);
                return;

            case 50: // '2'
                step = -1;
                break;

            case 56: // '8'
                step = 1;
                break;

            default:
                return;
            }
            Engine.scrollText(step);
            break;

        case 3:
            switch(keyCode)
            {
            case -1: 
            case 53: // '5'
                // Confirming during the intro goes straight to play.
                changeState(0, 4);
                break;

            default:
                break;
            }
            break;

        case 4:
            if(!running)
                break;
            switch(keyCode)
            {
            default:
                break;

            case 50: // '2'
                // Moving up is allowed only when no row change is in progress and the catcher is
                // below the top row; for a row height of 30, 45 becomes 15.
                if(current == toRow && current > halfRow)
                {
                    fromRow = current;
                    toRow = ((current / rowHeight) - 1) * rowHeight + halfRow;
                    rowMoveStartTime = now;
                }
                break;

            case 56: // '8'
                // Moving down is allowed only below the bottom row's centre, which is 3 *
                // rowHeight - halfRow.
                if(current == toRow && current < 3 * rowHeight - halfRow)
                {
                    fromRow = current;
                    toRow = ((current / rowHeight) + 1) * rowHeight + halfRow;
                    rowMoveStartTime = now;
                }
                break;

            case -1: 
                // Opens the in-game menu while play state is kept as it is.
                host.menu = new MenuScreen(host);
                host.menu.open((byte)7);
                break;
            }
            break;

        case 5:
            switch(keyCode)
            {
            case -1: 
            case 53: // '5'
                if(!Engine.dialogReady)
                    return;
                // Retry is offered only after a failure, when Engine.retrySelected is set; keys 2 and 8 toggle
                // it.
                if(!levelComplete)
                {
                    if(Engine.retrySelected)
                        changeState(0, 2);
                    else
                        changeState(0, 6);
                } else
                {
                    changeState(0, 6);
                }
                break;

            case 50: // '2'
            case 56: // '8'
                Engine.retrySelected = !Engine.retrySelected;
                break;

            default:
                break;
            }
            break;
        }
    }
}

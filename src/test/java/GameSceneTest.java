/*
 * Plays GameScene through Play, reading and setting its static fields by reflection, since the
 * scene keeps its state in statics. play reaches state 4 past the dialogs and the count-in;
 * catchPiece waits for a column at the catch window, plants a piece in the selected row and waits
 * until it is taken. The tests cover goal and wrong pieces, failure, completion with the time
 * bonus and random goals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameSceneTest {

    private static int state() {
        return ((int[]) Play.get(GameScene.class, "states"))[0];
    }

    private static int get(String name) {
        return Play.getInt(GameScene.class, name);
    }

    /** Main menu > Catch > level, past the intro and level dialogs and the count-in. */
    private static Play play(int level) {
        Play p = new Play();
        p.startGame(Engine.CATCH, level);
        assertEquals(1, state());
        p.step(400);
        p.press(-5);
        assertEquals(2, state());
        p.press(-5);
        assertEquals(3, state());
        p.step(3100);
        assertEquals(4, state());
        return p;
    }

    /**
     * Waits for the next column to come up to the catch window, puts a piece of type first in the
     * selected row, and lets it be caught.
     */
    private static void catchPiece(Play p, int type) {
        // Up to 40 ticks, 2 s, until the column's centre reaches scrollLimit.
        for (int i = 0; i < 40 && get("scrollOffset") + get("halfCellWidth") < get("scrollLimit"); i++) {
            p.step(50);
        }
        byte[] grid = (byte[]) Play.get(GameScene.class, "gridCells");
        // current / rowHeight is the selected row, and times columnCount it gives that row's first
        // cell index.
        int first = get("current") / get("rowHeight") * get("columnCount");
        grid[first] = (byte) type;
        for (int i = 0; i < 40 && grid[first] != 0; i++) p.step(50);
        assertEquals(0, grid[first]);
    }

    @Test
    public void levelFromTheMainMenuCatchesAGoalThenRunsOutOfTime() {
        Play p = play(0);
        assertEquals(3, GameScene.typeIds[0]);
        p.press(-2);
        // -2 moves the selection down one row, to current 45.
        p.step(250);
        assertEquals(45, get("current"));
        catchPiece(p, 3);
        assertEquals(20, get("score"));
        assertEquals(0, GameScene.typeProgress[0]);
        // A caught goal scores at once but counts toward its goal only when its 1.1 s flight ends.
        p.step(1100);
        assertEquals(1, GameScene.typeProgress[0]);
        p.step(45000);
        assertEquals(5, state());
        assertEquals(0, get("score"));
        p.press(-2);
        p.press(-5);
        p.step(100);
        assertNull(p.engine.game);
    }

    @Test
    public void aWrongPieceCostsTenAndFliesToALife() {
        Play p = play(0);
        catchPiece(p, 3);
        catchPiece(p, 2);
        // A wrong piece takes 10 from the 20 and, after its flight, one life; goal progress stays.
        assertEquals(10, get("score"));
        assertEquals(3, get("livesLeft"));
        p.step(1100);
        assertEquals(2, get("livesLeft"));
        assertEquals(1, GameScene.typeProgress[0]);
    }

    @Test
    public void theFourthWrongPieceFailsTheRoundAndRetryShowsTheLevel() {
        Play p = play(1);
        // A stray piece that reaches the catch window first may take a life too.
        for (int i = 0; i < 4 && state() == 4; i++) {
            catchPiece(p, 5);
            p.step(1100);
        }
        assertEquals(5, state());
        assertTrue(Engine.retrySelected);
        p.press(-5);
        assertEquals(2, state());
    }

    @Test
    public void meetingEveryGoalEndsTheRoundWithTheTimeBonus() {
        Play p = play(2);
        // With goal 0 complete and goal 1 one short, a single caught piece completes the level.
        GameScene.typeProgress[0] = GameScene.typeMax[0];
        GameScene.typeProgress[1] = GameScene.typeMax[1] - 1;
        catchPiece(p, GameScene.typeIds[1]);
        long elapsed = Engine.frameTime - ((Long) Play.get(GameScene.class, "startTime")).longValue();
        p.step(1100);
        assertEquals(5, state());
        assertTrue(((Boolean) Play.get(GameScene.class, "levelComplete")).booleanValue());
        // 55 s at 39 px/s, less the time played, in 32 px columns worth 10 points each.
        long left = (55000 - elapsed - 1100) * 39 / 1000;
        int bonus = get("score") - 20;
        assertTrue(bonus >= (left - 39) / 32 * 10 && bonus <= left / 32 * 10);
        p.press(-5);
        p.step(100);
        assertNull(p.engine.game);
        assertEquals(20 + bonus, Engine.hiscores[Engine.newRank]);
    }

    @Test
    public void levelHundredPlaysRandomDistinctGoals() {
        play(100);
        int[] goals = GameScene.typeIds;
        int[] others = GameScene.typeOrder;
        assertEquals(2, goals.length);
        assertEquals(3, others.length);
        // Each of the five types is new when it is seen, so none repeats among the goals and the
        // others.
        boolean[] seen = new boolean[6];
        for (int i = 0; i < 5; i++) {
            int type = i < 2 ? goals[i] : others[i - 2];
            assertFalse(seen[type]);
            seen[type] = true;
        }
    }
}

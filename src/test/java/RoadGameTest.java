/*
 * Drives RoadGame through Play and its static fields by reflection: state[0] is the run's state,
 * traffic holds four ints per car and each item list three ints per item. drive passes the intro
 * dialogs, the level dialog and the count-in to state 4; clearRoad, lane and itemBesideTheCar
 * stage or read positions so that each test can set up a pickup, a crash, the goal or the timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class RoadGameTest {

    private static int[] state() {
        return (int[]) Play.get(RoadGame.class, "state");
    }

    private static int get(String name) {
        return Play.getInt(RoadGame.class, name);
    }

    /** Main menu > Road > level, past the two intro dialogs, the level dialog and the count-in. */
    private static Play drive(int level) {
        Play p = new Play();
        p.startGame(Engine.ROAD, level);
        assertEquals(1, state()[0]);
        p.step(400);
        p.press(-5);
        assertEquals(2, state()[1]);
        p.step(400);
        p.press(-5);
        assertEquals(2, state()[0]);
        p.press(-5);
        assertEquals(3, state()[0]);
        p.step(3100);
        assertEquals(4, state()[0]);
        return p;
    }

    /** Moves every car of the traffic far behind, for an empty road. */
    private static void clearRoad() {
        int[] traffic = (int[]) Play.get(RoadGame.class, "traffic");
        for (int i = 0; i < traffic.length; i += 4) {
            traffic[i + 1] = -100000;
            traffic[i + 2] = -100000;
        }
    }

    private static int lane() {
        // With carX at roadLeft plus twice laneWidth, the lane is 2.
        return (get("carX") - get("roadLeft")) / get("laneWidth");
    }

    /** Puts an item of the given side beside the car, as the first one there. */
    private static void itemBesideTheCar(String side) {
        int[] items = (int[]) Play.get(RoadGame.class, side);
        // Entry 0 is the item's scroll position and entry 1 its taken flag, which a pickup sets to
        // 1.
        items[0] = get("scrollY");
        items[1] = 0;
    }

    @Test
    public void levelFromTheMainMenuPicksUpAnItemThenRunsOutOfTime() {
        Play p = drive(0);
        p.press(52);
        p.step(1500);
        assertEquals(0, lane());
        int[] items = (int[]) Play.get(RoadGame.class, "leftItems");
        int next = 0;
        while (items[next] < get("scrollY") - get("carHalfHeight")) next += 3;
        p.engine.keyPressed(50);
        // Holds 50 until that item is within the car's half height, for at most 40 s.
        for (int i = 0; i < 800 && items[next] > get("scrollY") + get("carHalfHeight") - 2; i++) p.step(50);
        p.engine.keyReleased(50);
        p.press(53);
        assertEquals(1, get("collected"));
        assertEquals(1, items[next + 1]);
        // Nothing more is collected, so the time runs out; -2 then -5 then leaves the game.
        p.step(41000);
        assertEquals(5, state()[0]);
        assertEquals(0, get("score"));
        p.press(-2);
        p.press(-5);
        p.step(100);
        assertNull(p.engine.game);
    }

    private static int bottomPixel(Play p) {
        int[] rgb = new int[1];
        p.screen.getRGB(rgb, 0, 1, 60, 129, 1, 1);
        return rgb[0];
    }

    @Test
    public void theBottomPanelCoversTheGamesOwnStripOnlyUnderAMenuOrADialog() {
        Play p = drive(0);
        p.press(-6);
        int panel = bottomPixel(p);
        p.press(-5);
        // Under the menu the bottom row shows the panel, in play the game draws its own strip
        // there, and the end dialog brings the panel back.
        assertTrue(bottomPixel(p) != panel);
        p.step(41000);
        assertEquals(5, state()[0]);
        assertEquals(panel, bottomPixel(p));
    }

    @Test
    public void theRoadReachesTheTopOfTheScreenWhereverItsTilesStand() {
        Play p = drive(0);
        int roadHeight = get("roadHeight");
        // A scroll one pixel short of ten road heights, offset by panelY; the road's top pixel
        // must no longer be the magenta fill, read back with full alpha as 0xffff00ff.
        Play.set(RoadGame.class, "scrollY", new Integer(10 * roadHeight - 1 - Layout.panelY));
        Graphics g = p.screen.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, 130, 130);
        p.engine.paint(g);
        int[] rgb = new int[1];
        p.screen.getRGB(rgb, 0, 1, get("roadLeft") + 1, 0, 1, 1);
        assertTrue(rgb[0] != 0xffff00ff);
    }

    @Test
    public void onlyAnOuterLaneReachesTheItemsBesideIt() {
        Play p = drive(1);
        clearRoad();
        itemBesideTheCar("leftItems");
        itemBesideTheCar("rightItems");
        // From the middle lane neither side's item is reached; only after moving to lane 2 does
        // the right item score 45.
        p.press(53);
        assertEquals(0, get("score"));
        p.press(54);
        p.step(1500);
        assertEquals(2, lane());
        itemBesideTheCar("rightItems");
        p.press(53);
        assertEquals(45, get("score"));
        assertEquals(1, get("collected"));
    }

    @Test
    public void runningIntoACarAheadCostsAndDropsTheSpeed() {
        Play p = drive(0);
        clearRoad();
        int[] traffic = (int[]) Play.get(RoadGame.class, "traffic");
        // With three lanes of four ints per car, perLane is the cars per lane, and index perLane *
        // 4 is the first car of lane 1.
        int perLane = traffic.length / 12;
        int ahead = get("scrollY") + get("carHalfHeight") + 20;
        // The car's start is set back by the distance lane 1's speed has carried it since
        // stateTimes[0], so it stands 20 px ahead of the car's front now; at speed 60 after 2000
        // ms that is 120 px back.
        traffic[perLane * 4 + 1] = ahead - (int) ((Engine.frameTime - ((long[]) Play.get(RoadGame.class, "stateTimes"))[0])
                * ((int[]) Play.get(RoadGame.class, "laneSpeeds"))[1] / 1000);
        traffic[perLane * 4 + 3] = 12;
        p.engine.keyPressed(50);
        for (int i = 0; i < 100 && get("carMode") != 5; i++) p.step(50);
        assertEquals(5, get("carMode"));
        assertEquals(-22, get("score"));
        assertEquals(1, get("crashes"));
        assertEquals(((int[]) Play.get(RoadGame.class, "laneSpeeds"))[1], get("startSpeed"));
    }

    @Test
    public void theGoalEndsTheRunWithTimeBonusAndCrashMultiplier() {
        Play p = drive(0);
        clearRoad();
        // Three items and two crashes are set beforehand, so the next pickup is the fourth and
        // ends the run.
        Play.set(RoadGame.class, "collected", new Integer(3));
        Play.set(RoadGame.class, "crashes", new Integer(2));
        p.step(21000);
        p.press(52);
        p.step(1500);
        long start = ((long[]) Play.get(RoadGame.class, "stateTimes"))[0];
        itemBesideTheCar("leftItems");
        p.press(53);
        assertEquals(5, state()[0]);
        long elapsed = ((long[]) Play.get(RoadGame.class, "stateTimes"))[0] - start;
        // 40000 ms for 4 items; two crashes leave 94 percent.
        assertEquals((45 + (int) (elapsed / 10000 >> 1)) * 94 / 100, get("score"));
        p.press(-5);
        p.step(100);
        assertNull(p.engine.game);
        assertEquals(get("score"), Engine.hiscores[Engine.newRank]);
    }

    @Test
    public void theEndOfTimeFailsTheRunAndRetryShowsTheLevel() {
        Play p = drive(100);
        assertEquals(15, get("goal"));
        // Level 100 needs 15 items, so 120.1 s without a pickup runs out the time.
        p.step(120100);
        assertEquals(5, state()[0]);
        assertTrue(Engine.retrySelected);
        p.press(-5);
        assertEquals(2, state()[0]);
    }
}

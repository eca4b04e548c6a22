/*
 * Checks the Engine's behaviour shared by the games: start-up through the MIDlet, the in-game menu
 * stopping the game clock, quitting a game, dialog wrapping and scrolling, and hiscores kept in a
 * RecordStore. All tests but the first drive an Engine through Play without its thread; the first
 * starts the real loop and stops it again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EngineTest {

    @Test
    public void phoneStartsTheEngineOnTheMainMenu() throws Exception {
        SummerHot midlet = MicroEmu.use(new SummerHot());
        midlet.startApp();
        try {
            // Gives the engine's own loop time to open the main menu.
            Thread.sleep(200);
            Engine engine = (Engine) Display.getDisplay(midlet).getCurrent();
            assertNotNull(engine.menu);
            assertNull(engine.game);
            assertEquals(2, Engine.softLeft);
        } finally {
            // Stopping in finally keeps the loop out of later tests even when an assert fails.
            midlet.destroyApp(true);
            Thread.sleep(100); // the loop's last tick is over before the next test
        }
    }

    /** Dance level 1 from the main menu, past its intro and pause dialogs and the count-in. */
    private static Play danceInPlay() {
        Play p = new Play();
        p.startGame(Engine.DANCE, 0);
        assertTrue(p.engine.game instanceof DanceScreen);
        p.step(400);
        p.press(-5);
        p.press(-5);
        p.press(53);
        return p;
    }

    @Test
    public void leftSoftKeyReachesTheRunningGameAndItsMenuStopsTheClock() {
        Play p = danceInPlay();
        assertNull(p.engine.menu);
        // While the menu is open frameTime stands still, so after Continue it is ahead only by the
        // 500 ms stepped since.
        p.press(-6);
        assertNotNull(p.engine.menu);
        long stopped = Engine.frameTime;
        p.step(1000);
        assertEquals(stopped, Engine.frameTime);
        p.press(-5);
        assertNull(p.engine.menu);
        p.step(500);
        assertEquals(stopped + 500, Engine.frameTime);
    }

    @Test
    public void inGameMenuExitFreesTheGameWithoutAScore() {
        Play p = danceInPlay();
        p.press(-6);
        // -2 selects the exit row; quitting clears the game, its prompt image and its sheet, and
        // two presses from the main menu start Dance again.
        p.press(-2);
        p.press(-5);
        assertNull(p.engine.game);
        assertNull(Engine.promptImage);
        assertNull(AnimationLib.getSheet("dance_gfx.obj", "dance.png"));
        p.press(-5);
        p.press(-5);
        assertTrue(p.engine.game instanceof DanceScreen);
    }

    @Test
    public void dialogWrapsScrollsAndPicksTheFirstOption() {
        new Play();
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen "
                + "fifteen sixteen seventeen eighteen nineteen twenty";
        Engine.retrySelected = false;
        Engine.showDialog(0, 80, "Title", text, 0, false, true, 3, 4);
        assertTrue(Engine.retrySelected);
        assertTrue(Engine.dialogReady);
        // Each line fits the dialog width less a border on both sides, and the lines joined with
        // single spaces give the text back, so wrapping breaks only at spaces and drops no word.
        int border = 2 + Engine.uiFrames[26].height;
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < Engine.dialogLines.length; i++) {
            assertTrue(AnimationLib.textWidth(Engine.dialogLines[i], 0) <= 80 - 2 * border);
            joined.append(i == 0 ? "" : " ").append(Engine.dialogLines[i]);
        }
        assertEquals(text, joined.toString());
        int visible = (Engine.textBottom - Engine.textTop) / AnimationLib.fontHeights[0];
        assertTrue(visible < Engine.dialogLines.length);
        // scrollText clamps: below 0 it stops at 0, and past the end it stops with the last line
        // in view.
        Engine.scrollText(1);
        assertEquals(1, Engine.dialogScroll);
        Engine.scrollText(-5);
        assertEquals(0, Engine.dialogScroll);
        Engine.scrollText(100);
        assertEquals(Engine.dialogLines.length - visible, Engine.dialogScroll);
        Engine.showDialog(200, 0, "", "", 0, true, false, 0, 0);
        assertEquals(200, Engine.dialogHeight);
        assertTrue(!Engine.dialogReady);
    }

    @Test
    public void scoresEnterTheTableInOrderAndStayForANewEngine() throws Exception {
        new Play();
        try {
            // The store is deleted so the table starts empty; the exception when none exists yet
            // is ignored.
            RecordStore.deleteRecordStore("hiscores" + Engine.ROAD);
        } catch (Exception noStoreYet) {
            // nothing stored yet
        }
        Engine.gameIndex = Engine.ROAD;
        Engine.openHiscores();
        Engine.submitScore(300);
        Engine.submitScore(500);
        Engine.submitScore(100);
        // 100 ranks third of the three, index 2; a new Engine reads the table back sorted, with
        // zeros in unused places.
        assertEquals(2, Engine.newRank);
        new Play();
        Engine.gameIndex = Engine.ROAD;
        Engine.openHiscores();
        assertTrue(Engine.hiscoreReady);
        assertArrayEquals(new int[] { 500, 300, 100, 0, 0 }, Engine.hiscores);
    }
}

/*
 * Checks AnimationLib in the headless emulator against real resources: animation timing and its
 * playing flag, sheets added under a package, numbered texts and the integer maths helpers. device
 * runs once for the class, so every test shares the loaded package, images, animation and texts.
 * leftEdgeAt draws one frame on a black screen and returns the first lit column on row 95, which
 * moves as the frames shift left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationLibTest {

    @BeforeClass
    public static void device() {
        // A current MIDlet must exist before any image loads.
        MicroEmu.use(new SummerHot());
        // Images are added under the package name they were opened with, and getSheet later finds
        // them by that pair.
        AnimationLib.openPackage("dance_gfx.obj");
        AnimationLib.addImage("dance_gfx.obj", "moryachok.png", AnimationLib.loadImage("/moryachok.png"));
        AnimationLib.addImage("dance_gfx.obj", "interface.png", AnimationLib.loadImage("interface.png"));
        AnimationLib.loadAnimation("moryachok.anm2");
        AnimationLib.loadTexts("text.txt");
    }

    /** Draws the animation at 65, 100 on a black screen; returns the column of its left edge. */
    private static int leftEdgeAt(long elapsed, boolean[] playing, boolean loop) {
        Image screen = Image.createImage(130, 130);
        screen.getGraphics().fillRect(0, 0, 130, 130);
        // With 1000 as the start, elapsed is the time into the animation; the returned flag tells
        // whether it is still playing.
        playing[0] = AnimationLib.drawAnimation(screen.getGraphics(), "1", "moryachok.anm2", 65, 100,
                1000 + elapsed, 1000, loop);
        int[] row = new int[130];
        screen.getRGB(row, 0, 130, 0, 95, 130, 1);
        for (int x = 0; x < 130; x++) {
            // getRGB puts alpha in the top byte, so only the colour bits are tested.
            if ((row[x] & 0xffffff) != 0) return x;
        }
        return -1;
    }

    @Test
    public void animationShowsTheFrameForItsTimeThenHoldsTheLastOrLoops() {
        boolean[] playing = new boolean[1];
        // "1" is four frames of 250 ms, each 4 px further left: dx -8, -12, -16, -20.
        assertEquals(AnimationLib.getAnimation("moryachok.anm2", "1", false).frameCount, 20);
        // Traced from 65: 250 ms reaches the second frame, 65 - 12 = 53; 999 ms is still the
        // fourth, 45; at 5000 ms without looping the last frame stays and playing turns false;
        // when looping, 1250 ms wraps to 250 and shows 53 again.
        assertEquals(57, leftEdgeAt(0, playing, false));
        assertTrue(playing[0]);
        assertEquals(53, leftEdgeAt(250, playing, false));
        assertEquals(45, leftEdgeAt(999, playing, false));
        assertTrue(playing[0]);
        assertEquals(45, leftEdgeAt(5000, playing, false));
        assertFalse(playing[0]);
        assertEquals(53, leftEdgeAt(1250, playing, true));
        assertTrue(playing[0]);
    }

    @Test
    public void animationStartedEarlierPlaysFromItsRecordedStart() {
        boolean[] playing = new boolean[1];
        // A start of -1 uses the one recorded here, 1500: at 2400 the animation is 900 ms in and
        // playing, and at 2500 its 1000 ms are over. An explicit start still wins, as the last
        // check shows.
        AnimationLib.startAnimation("1", "moryachok.anm2", 1000 + 500);
        Image screen = Image.createImage(130, 130);
        assertTrue(AnimationLib.drawAnimation(screen.getGraphics(), "1", "moryachok.anm2", 0, 0, 2400, -1L, false));
        assertFalse(AnimationLib.drawAnimation(screen.getGraphics(), "1", "moryachok.anm2", 0, 0, 2500, -1L, false));
        assertEquals(57, leftEdgeAt(0, playing, false));
    }

    @Test
    public void packageFrameTableReachesTheSheetUntilClosed() {
        SpriteSheet panel = AnimationLib.getSheet("dance_gfx.obj", "interface.png");
        assertEquals(80, panel.frames[2].width);
        assertEquals(14, panel.frames[2].height);
        assertEquals(8, panel.frames[7].width);
        assertEquals(8, panel.frames.length);
        AnimationLib.openPackage("gfx.obj");
        AnimationLib.addImage("gfx.obj", "ingame.png", AnimationLib.loadImage("ingame.png"));
        assertEquals(30, AnimationLib.getSheet("gfx.obj", "ingame.png").frames[8].height);
        // Closing a package drops the sheets added to it.
        AnimationLib.closePackage("gfx.obj");
        assertNull(AnimationLib.getSheet("gfx.obj", "ingame.png"));
    }

    @Test
    public void textsAreNumberedByLine() {
        assertEquals("OK", AnimationLib.getText(2));
        assertEquals("", AnimationLib.getText(0));
    }

    @Test
    public void mathsAtTheEdges() {
        // 130 * 60 / 100 = 78 and 100 * 1 / 3 = 33, truncated.
        assertEquals(78, AnimationLib.percent(130, 60));
        assertEquals(33, AnimationLib.toPercent(1, 3));
        assertEquals(0, AnimationLib.random(1));
        assertEquals(0, AnimationLib.random(0));
        for (int i = 0; i < 200; i++) {
            int above = AnimationLib.randomAround(100, 25, 1);
            int below = AnimationLib.randomAround(100, 25, -1);
            int either = AnimationLib.randomAround(100, 25, 0);
            assertTrue(above >= 100 && above <= 125);
            assertTrue(below >= 75 && below <= 100);
            assertTrue(either >= 75 && either <= 125);
        }
        // sin takes degrees and returns thousandths; sqrt truncates, so 15 gives 3.
        assertEquals(0, AnimationLib.sin(0));
        assertEquals(500, AnimationLib.sin(30));
        assertEquals(1000, AnimationLib.sin(90));
        assertEquals(0, AnimationLib.sqrt(0));
        assertEquals(3, AnimationLib.sqrt(15));
        assertEquals(4, AnimationLib.sqrt(16));
        assertEquals(1000, AnimationLib.sqrt(1000000));
        // Frames that only touch do not intersect: x 10 is the first column past a 10-wide frame
        // at 0.
        assertTrue(AnimationLib.intersects(new Frame(0, 0, 10, 10), new Frame(9, 9, 5, 5)));
        assertFalse(AnimationLib.intersects(new Frame(0, 0, 10, 10), new Frame(10, 0, 5, 5)));
        assertFalse(AnimationLib.intersects(new Frame(0, 0, 10, 10), new Frame(0, 10, 5, 5)));
    }

    @Test
    public void moveLandsExactlyOnTheTargetInSteps() {
        // From 15 to 45 over 200 ms: 15 at the start, exactly 45 at 200 ms, and a time past the
        // end gives the target, as the last call shows with 5.
        assertEquals(15, AnimationLib.moveTowards(15, 45, 200, 0, 10));
        assertEquals(30, AnimationLib.moveTowards(15, 45, 200, 105, 10));
        assertEquals(43, AnimationLib.moveTowards(15, 45, 200, 199, 10));
        assertEquals(45, AnimationLib.moveTowards(15, 45, 200, 200, 10));
        assertEquals(5, AnimationLib.moveTowards(45, 5, 1000, 5000, 20));
    }
}

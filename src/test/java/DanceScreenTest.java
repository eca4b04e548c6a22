/*
 * Plays DanceScreen from the main menu through Play and reads its private fields by reflection.
 * play walks the menus and dialogs to state 8, and balance stands in for the player by holding
 * keys, so the tests can check scoring, falls off the track, lives and the hiscore at the end of a
 * stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DanceScreenTest {

    /** The track's centre, in position units: 74 px of 500000 units, halved. */
    private static final long CENTRE = 74L * 500000 / 2;

    private static int state(Play p) {
        return Play.getInt(p.engine.game, "state");
    }

    /** Main menu > Dance > level, past the intro and pause dialogs and the count-in. */
    private static Play play(int level) {
        Play p = new Play();
        p.startGame(Engine.DANCE, level);
        assertEquals(1, state(p));
        // -2 then -5 answers the first dialog and reaches state 9; one more -5 starts the
        // count-in, state 2, which ends within 3.1 s.
        p.step(400);
        p.press(-2);
        p.press(-5);
        assertEquals(9, state(p));
        p.press(-5);
        assertEquals(2, state(p));
        p.step(3100);
        assertEquals(8, state(p));
        return p;
    }

    /** Holds 4 or 6, whichever brings the sailor towards the centre where he will be in 400 ms. */
    private static void balance(Play p, long ms) {
        int held = 0;
        for (long t = 0; t < ms && state(p) == 8; t += 50) {
            // Predicts the offset from the centre 400 ms ahead, so a drift is countered before it
            // builds; a positive offset holds 52, otherwise 54.
            long ahead = ((Long) Play.get(p.engine.game, "position")).longValue() - CENTRE
                    + 400 * ((Long) Play.get(p.engine.game, "velocity")).longValue();
            int want = ahead > 0 ? 52 : 54;
            // A key changes only when the wanted one does, and the old one is released first, so
            // the game sees a held key rather than repeated presses.
            if (want != held) {
                if (held != 0) p.engine.keyReleased(held);
                p.engine.keyPressed(want);
                held = want;
            }
            p.step(50);
        }
    }

    @Test
    public void stagePlayedOnTheMarkScoresAndEntersTheHiscoreTable() {
        Play p = play(0);
        balance(p, 61000);
        assertEquals(6, state(p));
        int score = Play.getInt(p.engine.game, "score");
        assertEquals(1200, score);
        // Leaving the finished stage records its score; three more presses lead back through the
        // menus into a new dance.
        p.press(-5);
        p.step(100);
        assertNull(p.engine.game);
        assertEquals(score, Engine.hiscores[Engine.newRank]);
        p.press(-5);
        p.press(-5);
        p.press(-5);
        assertTrue(p.engine.game instanceof DanceScreen);
    }

    @Test
    public void theRunOnTheMarkScoresEachFullFiveSeconds() {
        Play p = play(0);
        // No points at 4.9 s and 100 at 5.5 s: only a full five seconds counts.
        balance(p, 4900);
        assertEquals(0, Play.getInt(p.engine.game, "score"));
        balance(p, 600);
        assertEquals(100, Play.getInt(p.engine.game, "score"));
    }

    @Test
    public void leavingTheTrackAtEitherEdgeCostsALifeAndCountsInAgain() {
        Play p = play(100);
        assertEquals(180000L, ((Long) Play.get(p.engine.game, "holdLimit")).longValue());
        // Without keys the sailor leaves the track within 1.5 s and loses a life, and 1.1 s later
        // the count-in starts again; holding 52 sends him off in state 3 instead.
        p.step(1500);
        assertEquals(4, state(p));
        assertEquals(2, Play.getInt(p.engine.game, "lives"));
        p.step(1100);
        assertEquals(2, state(p));
        p.step(3100);
        assertEquals(8, state(p));
        p.engine.keyPressed(52);
        p.step(1500);
        assertEquals(3, state(p));
        assertEquals(1, Play.getInt(p.engine.game, "lives"));
    }

    @Test
    public void theThirdFallEndsTheRunWithRetryOrLeave() {
        Play p = play(0);
        // Each round waits out a fall, the 1.1 s after it, and the count-in; after the third fall
        // there is no count-in, only the retry-or-leave state 7.
        for (int fall = 0; fall < 3; fall++) {
            p.step(3100);
            p.step(1100);
            if (fall < 2) p.step(3100);
        }
        assertEquals(7, state(p));
        p.press(-5);
        assertEquals(1, state(p));
        assertEquals(3, Play.getInt(p.engine.game, "lives"));
        p.step(400);
        p.press(-5);
        p.press(-5);
        for (int fall = 0; fall < 3; fall++) {
            p.step(3100 + 1100 + 3100);
        }
        assertEquals(7, state(p));
        p.press(-2);
        p.press(-5);
        p.step(100);
        assertNull(p.engine.game);
        assertNotNull(p.engine.menu);
    }
}

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Sounds are short tones: 2 game over, 4 miss or crash, 5 item collected.
 */
public final class SoundPlayer {

    private SoundPlayer() {
    }

    public static void play(int id) {
        int note = 72;
        int duration = 100;
        if (id == 2) {
            note = 48;
            duration = 400;
        } else if (id == 4) {
            note = 55;
            duration = 200;
        } else if (id == 5) {
            note = 84;
        }
        try {
            Manager.playTone(note, duration, 80);
        } catch (MediaException ex) {
            // No tone on this phone; the game goes on silently.
        }
    }
}

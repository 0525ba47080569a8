/**
 * The plain sound player, for phones without javax.microedition.media: it keeps the enabled flag and
 * plays nothing. MediaSoundPlayer replaces it where that API exists.
 */
public class SoundPlayer {

    public boolean enabled = true;

    public void init() {
    }

    public void play(int type, int volume, int loops, int x) {
    }

    public void stop(int a, int b) {
    }
}

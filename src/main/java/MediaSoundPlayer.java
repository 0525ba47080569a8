import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player of phones with javax.microedition.media. BattleCanvas looks it up by name, so
 * that a phone without that API still runs.
 */
public class MediaSoundPlayer extends SoundPlayer {

    // The sound of each type: 0 is the menu music
    public static String[] files = {"/menu.mid"};

    public Player player;

    public void play(int type, int volume, int loops, int x) {
        if (!enabled) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(files[type]), "audio/midi");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            // No sound device: the game goes on silently
        }
    }

    public void stop(int a, int b) {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
        }
        player = null;
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound switch and music. load keeps one MIDI player per SpriteBank entry; a player that the host
 * cannot open is skipped, and playing its entry then stays silent.
 */
public class MenuHandler {
    private static boolean soundEnabled = true;
    private static Hashtable players = new Hashtable();
    private static Player current = null;

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopMusic();
        }
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void load(byte[] data, int id, String fileName) {
        try {
            InputStream in = data != null ? new ByteArrayInputStream(data) : GameLoop.midlet.getClass().getResourceAsStream(fileName);
            Player player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            players.put(new Integer(id), player);
        } catch (Throwable ex) {
        }
    }

    /**
     * Stops the playing track and starts entry id; loops -1 repeats it until stopped.
     */
    public static synchronized void playMusic(int id, int loops) {
        if (!soundEnabled) {
            return;
        }
        stopMusic();
        Player player = (Player) players.get(new Integer(id));
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loops);
            player.start();
            current = player;
        } catch (Throwable ex) {
        }
    }

    /**
     * Halts the playing track where it is.
     */
    public static synchronized void pauseMusic() {
        try {
            if (current != null) {
                current.stop();
            }
        } catch (Throwable ex) {
        }
    }

    public static synchronized void stopMusic() {
        pauseMusic();
        try {
            if (current != null) {
                current.setMediaTime(0);
            }
        } catch (Throwable ex) {
        }
        current = null;
    }

    public static synchronized void release(int id) {
        Player player = (Player) players.remove(new Integer(id));
        if (player == null) {
            return;
        }
        if (player == current) {
            stopMusic();
        }
        player.close();
    }
}

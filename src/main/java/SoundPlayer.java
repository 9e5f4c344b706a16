/*
 * Plays the .ott ringtones of the jar through the phone's Nokia sound API; a sound is loaded once
 * and then named by its handle.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import com.nokia.mid.sound.Sound;

public final class SoundPlayer {
    /**
     * Loaded sounds; a handle is the index into this list.
     */
    private static Vector sounds = new Vector();
    /**
     * Sound started last, which stop ends.
     */
    private static Sound current;

    /**
     * @return the handle of the sound, or -1 when the resource can't be read
     */
    public static int load(String name) {
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            sounds.addElement(new Sound(bytes.toByteArray(), Sound.FORMAT_TONE));
            return sounds.size() - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Stops the sound playing and starts the given one; GameManager.soundPlaying tells the game
     * that a sound plays.
     */
    public static void play(int handle, int loops) {
        if (handle < 0) {
            return;
        }
        stop();
        current = (Sound) sounds.elementAt(handle);
        current.play(loops);
        GameManager.soundPlaying = 1;
    }

    public static void stop() {
        if (current != null) {
            current.stop();
        }
    }
}

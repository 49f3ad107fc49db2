/*
 * Holds one MIDI player for background music. load closes any previous player, builds a new one
 * from a resource, realizes and prefetches it, then applies the volume. playLoop and playOnce
 * start the player only from PREFETCHED, and close it instead when volume is zero or less.
 * createPlayer builds separate WAV players that this object does not keep.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {

    Player player;
    public String mediaPath;
    public boolean enabled;
    public int volume;
    public VolumeControl volumeControl;

    public MidiPlayer() {
        player = null;
        enabled = false;
        volumeControl = null;
    }

    public void load(String path) {
        close();
        try {
            mediaPath = path;
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            if (player != null && player.getState() != Player.CLOSED) {
                player.realize();
                player.prefetch();
            }
            applyVolume();
        } catch (Exception ex) {}
    }

    public void applyVolume() {
        if (player != null) {
            volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            // A volume of 4 maps to level 100, the top of VolumeControl's 0–100 scale.
            volumeControl.setLevel(volume * 25);
        }
    }

    public void playLoop() {
        if (volume <= 0) {
            // close also clears mediaPath, so reload cannot bring the track back after this; load
            // must be called with the path again.
            close();
            return;
        }
        try {
            if (player != null && player.getState() == Player.PREFETCHED) {
                // A loop count of -1 repeats the track indefinitely.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception ex) {}
    }

    public void playOnce() {
        if (volume <= 0) {
            close();
            return;
        }
        try {
            if (player != null && player.getState() == Player.PREFETCHED) {
                player.setLoopCount(1);
                player.start();
            }
        } catch (Exception ex) {}
    }

    public Player createPlayer(String path) {
        Player p = null;
        try {
            p = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
            if (p != null && p.getState() != Player.CLOSED) {
                p.realize();
                p.prefetch();
            }
            return p;
        } catch (Exception ex) {
            // On failure, a partly built player is closed, enabled is cleared and null is
            // returned; a player that is returned belongs to the caller.
            if (p != null) {
                p.close();
            }
            enabled = false;
            return null;
        }
    }

    public void stop() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception ex) {}
    }

    public void close() {
        if (player != null) {
            player.close();
            player = null;
            mediaPath = null;
        }
    }

    public void reload() {
        // Rebuilds from mediaPath only while a player exists, is not playing, and volume is above
        // zero.
        if (player != null && player.getState() != Player.STARTED && volume > 0) {
            load(mediaPath);
        }
    }
}

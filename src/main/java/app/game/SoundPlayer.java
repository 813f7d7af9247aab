/*
 * Loads a sound resource into memory and plays it through one Player shared by all instances. play
 * stops whatever is playing, builds a new player from the stored bytes in the format given by the
 * resource's first byte, and sets its volume. playOnce or playLoop must follow to start playback,
 * and when a one-shot track ends the listener closes the player.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
    private byte[] data;
    private int format;
    /**
     * Static, so starting any sound closes the one before it.
     */
    public static Player player;
    private boolean loop;
    private VolumeControl volumeControl = null;

    /**
     * Reads "/<name>.b" from the application resources.
     */
    public SoundPlayer(String name) throws IOException {
        this.format = 1;
        final InputStream resourceAsStream = SoundPlayer.class.getResourceAsStream("/" + name + ".b");
        // First byte selects the audio format, the rest is the sound data
        this.format = resourceAsStream.read();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = resourceAsStream.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        this.data = out.toByteArray();
        resourceAsStream.close();
    }
    
    /**
     * Each call makes a fresh input stream over the same bytes, so one loaded sound can be
     * replayed. The format byte must be 0 to 3, meaning wav, MIDI, AMR or MPEG.
     */
    public final boolean play() throws IOException, MediaException {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.data);
        stopAll();
        switch (this.format) {
            case 0: {
                SoundPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                break;
            }
            case 1: {
                SoundPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                break;
            }
            case 2: {
                SoundPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/amr");
                break;
            }
            case 3: {
                SoundPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/mpeg");
                break;
            }
        }
        SoundPlayer.player.addPlayerListener(this);
        SoundPlayer.player.realize();
        SoundPlayer.player.prefetch();
        // A new player has its own VolumeControl, so the cached one is dropped before applyVolume
        // looks it up again.
        this.volumeControl = null;
        this.applyVolume();
        return true;
    }
    
    public static void stopAll() throws MediaException {
        if (SoundPlayer.player == null) {
            return;
        }
        SoundPlayer.player.stop();
        SoundPlayer.player.deallocate();
        SoundPlayer.player.close();
        SoundPlayer.player = null;
    }
    
    /**
     * Sets a loop count of 10000 rather than looping without end; play must have run first.
     */
    public final boolean playLoop() throws MediaException {
        this.loop = true;
        SoundPlayer.player.setLoopCount(10000);
        SoundPlayer.player.start();
        return true;
    }
    
    public final boolean playOnce() throws MediaException {
        this.loop = false;
        SoundPlayer.player.setLoopCount(1);
        SoundPlayer.player.start();
        return true;
    }
    
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        // The player check stops an end event from an earlier, already replaced player from
        // closing the current one; looping tracks are left playing.
        if (event == PlayerListener.END_OF_MEDIA && !this.loop && player == SoundPlayer.player) {
            try {
                stopAll();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * The control is looked up once per player and cached; a player without one skips setting the
     * level.
     */
    public final void applyVolume() {
        try {
            if (this.volumeControl == null) {
                this.volumeControl = (VolumeControl)SoundPlayer.player.getControl("VolumeControl");
            }
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(GameCanvas.soundVolume);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops the sound data, so this instance cannot play again. It also closes the shared player
     * even if another instance started it.
     */
    public final void release() {
        try {
            this.data = null;
            this.volumeControl = null;
            if (SoundPlayer.player != null) {
                SoundPlayer.player.stop();
                SoundPlayer.player.deallocate();
                SoundPlayer.player.close();
                SoundPlayer.player = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

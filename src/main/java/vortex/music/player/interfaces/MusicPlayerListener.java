/*
 * Player callbacks; SongsFragment uses them to redraw its list.
 */
package vortex.music.player.interfaces;

public interface MusicPlayerListener {
    void onTrackChanged();

    void prepare();

    void onStateChanged();
}

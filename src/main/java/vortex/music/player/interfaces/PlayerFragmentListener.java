/*
 * Adds a hidePanel callback to the song list click callbacks.
 */
package vortex.music.player.interfaces;

public interface PlayerFragmentListener extends OnAdapterClickListener {
    void hidePanel();
}

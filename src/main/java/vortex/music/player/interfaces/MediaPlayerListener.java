/*
 * Adds an init hook and a title-and-artist callback to the player callbacks.
 */
package vortex.music.player.interfaces;

public interface MediaPlayerListener extends MusicPlayerListener {
    void init();

    void metadataUpdated(String title, String artist);
}

/*
 * Player control callbacks: close, back, next, start and stop.
 */
package vortex.music.player.interfaces;

public interface OnButtonsClickListener {
    void close();

    void back();

    void next();

    void startPlay();

    void stopPlay();
}

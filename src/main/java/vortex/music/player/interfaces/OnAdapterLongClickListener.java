/*
 * Two callbacks, handed over when a long-press selection starts.
 */
package vortex.music.player.interfaces;

public interface OnAdapterLongClickListener {
    void deleted();

    void clearAll();
}

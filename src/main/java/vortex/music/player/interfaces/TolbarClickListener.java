/*
 * Toolbar menu clicks plus panel item position and navigation item callbacks.
 */
package vortex.music.player.interfaces;

import android.support.v7.widget.Toolbar;

public interface TolbarClickListener extends Toolbar.OnMenuItemClickListener {
    void onPanelItemClick(int position);

    void onNavigationItemClick();
}

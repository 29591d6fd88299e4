/*
 * An empty Fragment subclass that adds no fields, methods or behaviour.
 */
package vortex.music.player.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {



}

/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package vortex.music.player;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE ="vortex.music.player.permission.C2D_MESSAGE";
    }
}

/*
 * Maps a preset position to five integer band levels through a switch. Each call builds a new
 * array, so callers can change it without affecting later calls.
 */
package vortex.music.player.mediaplayer;

public class EqualizerPresets {

    // Returns a fresh array of five band levels; unknown presets yield all zeros.
    public static int[] getPresetBandLevel(int position) {
        // Java fills a new int array with zeros, which is how positions outside 0 to 9, negatives
        // included, come back as all zeros.
        int[] levels = new int[5];
        switch (position) {
            // Element i holds band i; position 0 yields 60, 50, 50, 50, 60, with the two outer
            // bands ten above the middle three.
            case 0:
                levels[0] = 60;
                levels[1] = 50;
                levels[2] = 50;
                levels[3] = 50;
                levels[4] = 60;
                break;

            case 1:
                levels[0] = 67;
                levels[1] = 60;
                levels[2] = 43;
                levels[3] = 63;
                levels[4] = 63;
                break;

            case 2:
                levels[0] = 70;
                levels[1] = 50;
                levels[2] = 57;
                levels[3] = 63;
                levels[4] = 53;
                break;

            case 3:
                levels[0] = 50;
                levels[1] = 50;
                levels[2] = 50;
                levels[3] = 50;
                levels[4] = 50;
                // Position 3 sets every band to 50; across the other presets, levels range from 43
                // to 80.
                break;

            case 4:
                levels[0] = 60;
                levels[1] = 50;
                levels[2] = 50;
                levels[3] = 57;
                levels[4] = 47;
                break;

            case 5:
                levels[0] = 63;
                levels[1] = 53;
                levels[2] = 80;
                levels[3] = 60;
                levels[4] = 50;
                break;

            case 6:
                levels[0] = 67;
                levels[1] = 60;
                levels[2] = 50;
                levels[3] = 53;
                levels[4] = 60;
                break;

            case 7:
                levels[0] = 63;
                levels[1] = 57;
                levels[2] = 43;
                levels[3] = 57;
                levels[4] = 67;
                break;

            case 8:
                levels[0] = 67;
                levels[1] = 60;
                levels[2] = 47;
                levels[3] = 60;
                levels[4] = 67;
                break;

            case 9:
                levels[0] = 70;
                levels[1] = 50;
                levels[2] = 57;
                levels[3] = 63;
                levels[4] = 53;
                break;

            default:
                break;
        }
        // The array the switch just filled is returned; nothing is cached between calls.
        return levels;
    }

}

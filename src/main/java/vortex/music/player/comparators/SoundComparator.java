/*
 * Orders Sound objects by artist, title or duration, chosen at construction by one of the three
 * int constants, ascending or descending according to the flag. Text fields compare
 * case-insensitively, and descending order swaps the operands rather than negating the result.
 */
package vortex.music.player.comparators;

import java.util.Comparator;

import vortex.music.player.db.tables.Sound;

public class SoundComparator implements Comparator<Sound> {

    public static final int ARTIST = 0;
    public static final int TITLE = 1;
    public static final int DURATION = 2;

    private final boolean isUpSort;
    private final int type;

    public SoundComparator(int comparingFiledType, boolean isUpSorted) {
        this.type = comparingFiledType;
        this.isUpSort = isUpSorted;
    }

    @Override
    public int compare(Sound lhs, Sound rhs) {
        int result;
        // An unrecognised type code makes every pair compare as equal.
        switch (type) {
            case ARTIST:
                result = compare(lhs.getArtist(), rhs.getArtist());
                break;
            case TITLE:
                result = compare(lhs.getTitle(), rhs.getTitle());
                break;
            case DURATION:
                // Boxing sends durations to the Integer overload; ascending, 120 against 90 gives
                // a positive result, so the 120-second sound sorts after.
                result = compare(Integer.valueOf(lhs.getDuration()), Integer.valueOf(rhs.getDuration()));
                break;
            default:
                result = 0;
        }
        return result;
    }

    public int compare(String lhs, String rhs) {
        // Artists and titles must be non-null, or compareToIgnoreCase throws a
        // NullPointerException.
        return isUpSort ? lhs.compareToIgnoreCase(rhs) : rhs.compareToIgnoreCase(lhs);
    }

    public int compare(Integer lhs, Integer rhs) {
        return isUpSort ? lhs.compareTo(rhs) : rhs.compareTo(lhs);
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }
}

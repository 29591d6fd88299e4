package vortex.music.player.utils;

import java.util.TreeMap;

/**
 * Maps a group's name (artist, album or folder) to its sounds. Keys stay sorted, so the groups
 * are listed in name order.
 */
public class SoundMap<K, V> extends TreeMap<K, V> {
}

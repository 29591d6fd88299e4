/*
 * Declares no fields or methods, so it provides no behavior.
 */
package vortex.music.player.utils;

public class SortUtils {
}

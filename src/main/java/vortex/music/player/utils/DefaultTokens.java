package vortex.music.player.utils;

/**
 * The JSON array text that SharedPreferences.getTokens() parses.
 */
public class DefaultTokens {
    public static final String tokens = "[]";
}

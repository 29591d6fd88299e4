package vortex.music.player.utils;

import java.io.File;

public class UtilsFile {

    // returns the file path with each single quote doubled
    public static String getPathFile(File file) {
        String path=file.getPath();
        if (file.getPath().contains("'")) {
            path = "";
            // Limit -1 keeps trailing empty pieces, so x' splits into [x, ""] and becomes x'', and
            // a'b becomes a''b.
            String[] pathS = file.getPath().split("'", -1);
            for (int i = 0; i < pathS.length; i++) {
                if (i != (pathS.length - 1)) {
                    path += pathS[i] + "''";
                } else {
                    path += pathS[i];
                }
            }
        }
        return path;
    }
}

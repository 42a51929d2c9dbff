package com.teldefen.mdinativeshelllib;

import java.io.File;

public class Utils {

    /**
     * Get the local assets folder (the application's files directory)
     * @return File local assets folder
     */
    public static File getLocalAssetsFolder() {
        File dir = null;
        NativeShellActivity activity = NativeShellActivity.getSharedInstance();
        // Needs NativeShellActivity's shared instance to exist; returns the app's private internal
        // files directory.
        dir = activity.getApplicationContext().getFilesDir();
        return dir;
    }
}

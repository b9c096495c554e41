/*
 * Finds a screen's title by its position in the activity_000_classes array. It builds a string
 * resource name from the array entry and resolves that name at run time.
 */
package com.garsafen.mp3.chanson;

import android.content.Context;

public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * The title of the screen at index in the activity list (string "NAME_activity_title"), or the
     * app's label for an index outside it.
     */
    public static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // Example: an entry "Home" looks up "Home_activity_title". getIdentifier returns 0
            // when no such string exists, and that case falls through to the app label, as does a
            // negative or too large index.
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

/*
 * Wraps the platform WallpaperManager, taken from the application context, to set a bitmap as the
 * wallpaper and to read the wallpaper's desired minimum width and height. Each method catches any
 * exception, prints its stack trace and returns a fallback result instead of throwing.
 */
package com.zaltetec.cards.churches.base;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

public class WallpaperUtil {
    public static boolean setWallpaper(Context ctx, Bitmap bmp) {
        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(ctx.getApplicationContext());
        boolean setSuccess = false;

        // The result is true only when setBitmap returns without throwing; any exception leaves it
        // false.
        try {
            myWallpaperManager.setBitmap(bmp);
            setSuccess = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return setSuccess;
    }

    public static int getWallpaperPreferredWidth(Context ctx) {
        WallpaperManager wallPaperManager = WallpaperManager.getInstance(ctx.getApplicationContext());
        // If the query throws, 0 is returned, the same as the starting value.
        int width = 0;
        try {
            width = wallPaperManager.getDesiredMinimumWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return width;
    }
    public static int getWallpaperPreferredHeight(Context ctx) {
        WallpaperManager wallPaperManager = WallpaperManager.getInstance(ctx.getApplicationContext());
        int height = 0;
        try {
            height = wallPaperManager.getDesiredMinimumHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }
}

/*
 * Host part: the phone's wallpaper. Robolectric 4.18.1's own WallpaperManager shadow names an
 * Android 16 class that SDK 35 lacks and fails to load, so this one stands in: the desired size is
 * the screen's, and setBitmap sets the wallpaper that getBitmap gives back.
 */
package stubs;

import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    private Bitmap wallpaper;

    @Implementation
    protected int getDesiredMinimumWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
    }

    @Implementation
    protected Bitmap getBitmap() {
        return wallpaper;
    }
}

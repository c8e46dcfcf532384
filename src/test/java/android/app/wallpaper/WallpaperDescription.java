package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in a signature, so on SDK 35
 * WallpaperManager fails to load without it. Test class path only; nothing uses it.
 */
public final class WallpaperDescription {
}

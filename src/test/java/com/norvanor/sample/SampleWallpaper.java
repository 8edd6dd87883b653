/*
 * Wallpaper service that logs each engine request and builds a plain Engine on the
 * WallpaperService returned by getWallpaperService.
 */
package com.norvanor.sample;

import android.service.wallpaper.WallpaperService;

import com.norvanor.IASWallpaperService;

public class SampleWallpaper extends IASWallpaperService {
    @Override
    public WallpaperService.Engine onCreateEngine() {
        Events.add("engine made");
        WallpaperService service = getWallpaperService();
        return service.new Engine();
    }
}

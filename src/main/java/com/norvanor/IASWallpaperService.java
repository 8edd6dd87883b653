package com.norvanor;

import android.service.wallpaper.WallpaperService;

/**
 * Live wallpaper facade of a target. Engines are inner classes of the platform's
 * WallpaperService, so a target makes them on getWallpaperService().
 */
public abstract class IASWallpaperService extends IASService {

    private WallpaperService wallpaperService;

    public void setServiceProxy(WallpaperServiceProxy service) {
        super.setServiceProxy(service);
        this.wallpaperService = service;
    }

    public WallpaperService getWallpaperService() {
        return wallpaperService;
    }

    public abstract WallpaperService.Engine onCreateEngine();

    @Override
    public final android.os.IBinder onBind(android.content.Intent intent) {
        return wallpaperService.onBind(intent);
    }
}

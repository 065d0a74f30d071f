/*
 * Declares a started service that cannot be bound and exposes a static IMediaPlayer through
 * getPlayer; createIntent builds the explicit intent that startPlayerService hands to
 * startService.
 */
package com.cn21.ehome.pro.x_services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MediaPlayerService extends Service{

    private static IMediaPlayer player;         //播放器实例

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        return intent;
    }

    public static void startPlayerService(Context context) {
        context.startService(createIntent(context));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    public static IMediaPlayer getPlayer() {
        return player;
    }
}

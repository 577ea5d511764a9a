package com.gallelio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 4)
public class MusicService extends Service {
    public void playNext() {
    }

    public void playPrev() {
    }

    public void setPlayPause() {
    }

    public void stopForegroundNotification() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Turns notification button broadcasts into calls on the music service held by FolioActivity. Each
 * known action string maps to exactly one playback call.
 */
package com.folioreader.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.folioreader.ui.activity.FolioActivity

class NotificationBroadcast : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        Log.e("onReceive",intent.action!!)
        // Actions other than the four listed here fall through and do nothing.
        when (intent.action) {
            "NOTIFY_NEXT" -> {
                FolioActivity.musicSrv!!.playNext()
            }
            "NOTIFY_PREVIOUS" -> {
                FolioActivity.musicSrv!!.playPrev()
            }
            "NOTIFY_DELETE" -> {
                FolioActivity.musicSrv!!.stopForegroundNotification()
            }
            "NOTIFY_PLAY_TOGGLE" -> {
                FolioActivity.musicSrv!!.setPlayPause()
            }
        }
    }
}

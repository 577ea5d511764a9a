/*
 * Callbacks that report song playback events: play/pause, next, previous, prepared (with paused
 * state) and failure.
 */
package com.folioreader.service

interface SongListener {

    fun onSongPlayPause()
    fun onSongPlayNext()
    fun onSongPlayPrev()
    fun onSongPrepared(paused : Boolean)
    fun onSongFailed()


}

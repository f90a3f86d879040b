/*
 * Keeps one app-wide handle to a bound MusicService and forwards player commands to it.
 * bindToService starts the service, binds through a ServiceBinder and records that binder under
 * the returned token's context. When the connection is made, ServiceBinder stores the service in
 * the shared mService, and clears it on disconnect. Every playback call reads mService, so until a
 * connection exists they do nothing and return null, false or 0. stopMusicService ends every
 * recorded binding and stops the service.
 */
package com.dalvivik.gaanapehchana.utility

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.dalvivik.gaanapehchana.enums.PlayerType
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.services.MusicService

import java.util.WeakHashMap

object MusicPlayer {

    /**
     * Keys are weakly held, so an entry lasts only while its ServiceToken, which holds the
     * wrapper, stays reachable.
     */
    private val mConnectionMap = WeakHashMap<Context, ServiceBinder>()
    /**
     * Written only by ServiceBinder and stopMusicService.
     */
    var mService: MusicService? = null

    fun bindToService(context: Context?, callback: ServiceConnection): ServiceToken? {

        if (context == null) return null
        // A nested activity binds through its parent, so the binding follows the outer screen.
        var realActivity: Activity? = (context as Activity).parent
        if (realActivity == null) {
            realActivity = context
        }
        val contextWrapper = ContextWrapper(realActivity)
        // The bind below passes flags 0, without BIND_AUTO_CREATE, so this start call is what
        // creates the service and keeps it running after unbinding.
        contextWrapper.startService(Intent(contextWrapper, MusicService::class.java))

        val binder = ServiceBinder(callback)

        // Each call wraps a new ContextWrapper, so repeated binds from one activity get separate
        // entries and tokens.
        if (contextWrapper.bindService(Intent().setClass(contextWrapper, MusicService::class.java), binder, 0)) {
            mConnectionMap[contextWrapper] = binder
            return ServiceToken(contextWrapper)
        }
        return null
    }

    fun unbindFromService(token: ServiceToken?) {

        if (token == null) return
        val contextWrapper = token.mWrappedContext
        val mBinder = mConnectionMap.remove(contextWrapper) ?: return
        contextWrapper.unbindService(mBinder)
    }

    fun registerServicePlayerListener(playerServiceListener: MusicService.PlayerServiceListener) {
        mService?.registerServicePlayerListener(playerServiceListener)
    }

    fun unregisterServicePlayerListener(playerServiceListener: MusicService.PlayerServiceListener) {
        mService?.unregisterServicePlayerListener(playerServiceListener)
    }

    fun pause() = mService?.pause()

    fun next() = mService?.next()

    fun previous() = mService?.prev()

    fun seekTo(time: Int) = mService?.seekTo(time)

    fun play(songsIndex: Int) = mService?.play(songsIndex)

    /**
     * Reports false, and duration and position report 0L, while no service is connected.
     */
    val isPlaying get() = mService?.isPlaying() ?: false

    val isShuffling get() = mService?.isShuffling ?: false

    val isRepeating get() = mService?.isRepeating ?: false

    fun stop() = mService?.stop()

    val duration get() = mService?.getDuration() ?: 0L




    /**
     * Unlike the getters above, this and songPosition give null when not connected.
     */
    val currentAudio get() = mService?.getCurrentAudio()


    val currentPosition get() = mService?.getCurrentPosition() ?: 0L

    val songPosition get() = mService?.getSongPosition()

    fun repeatSongs(isRepeat: Boolean) = mService?.repeatSongs(isRepeat)

    fun shuffleSongs(isShuffling: Boolean) = mService?.shuffleSongs(isShuffling)

    /**
     * The setter is dropped without notice if no service is connected.
     */
    var playList: ArrayList<PlayList>?
        get() = mService?.getPlayList()
        set(list) { mService?.setPlayList(list) }

    var playListName: String?
        get() = mService?.getPlayListName()
        set(name) { mService?.setPlayListName(name) }

    var playListId: String?
        get() = mService?.getPlayListId()
        set(id) { mService?.setPlayListId(id) }

    var playerType: PlayerType?
        get() = mService?.getPlayerType()
        set(playerType) { mService?.setPlayerType(playerType) }

    fun stopMusicService() {
        // Playback halts while the service is still reachable.
        stop()
        // Each screen's connection is unbound here, so unbindFromService finds no binder for
        // earlier tokens and returns without unbinding again.
        mConnectionMap.forEach { (context, binder) -> context.unbindService(binder) }
        mConnectionMap.clear()
        // Android does not call onServiceDisconnected for a normal unbind, so mService is cleared
        // by hand here.
        mService?.stopSelf()
        mService = null
    }

    class ServiceBinder internal constructor(private val mCallback: ServiceConnection?) : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Assumes the binder came from MusicService's PlayerServiceBinder.
            mService = (service as MusicService.PlayerServiceBinder).getService()

            // mService is set first, so the callback can already use MusicPlayer.
            mCallback?.onServiceConnected(className, service)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // The callback runs before mService is cleared and can still read player state.
            mCallback?.onServiceDisconnected(className)
            mService = null
        }

    }

    class ServiceToken internal constructor(var mWrappedContext: ContextWrapper)

}

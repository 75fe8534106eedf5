package expo.modules.flacdiumaudioengine

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class FlacdiumPlaybackService : MediaSessionService() {
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        PlaybackController.activeSession

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Syncing first makes the service's sessions match the controller's current session before
        // the base class handles the command.
        syncSession()
        return super.onStartCommand(intent, flags, startId)
    }

    // Called when the user swipes the app out of the recents screen.
    // Runs the controller's teardown hook, if any, then stops the service.
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Teardown runs before the foreground notification is removed and the service stops.
        PlaybackController.onTaskRemovedTeardown?.invoke()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    private fun syncSession() {
        val ours = PlaybackController.activeSession
        // Compared by identity: any session other than the current one is removed, including all
        // of them when there is none.
        sessions.forEach { if (it !== ours) removeSession(it) }
        if (ours != null && sessions.none { it === ours }) addSession(ours)
    }
}

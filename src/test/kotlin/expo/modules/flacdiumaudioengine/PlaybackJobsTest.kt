/*
 * Drives the audio engine module through EngineHarness under Robolectric. Each test calls module
 * functions by name, then checks the emitted events, the session player's playlist and the status
 * snapshot. Tests build WAV files or serve them from a TestServer, then step the main looper with
 * runUntil and ticks until an expected event count appears. Event counts are cumulative within a
 * test, so later expectations such as onTrackEnd == 2, 3 or 4 build on the earlier loads in that
 * same test. PlaybackController.activeSession and the media cache are process-wide, unlike the
 * harness, which is why the @After step releases and clears them.
 */
package expo.modules.flacdiumaudioengine

import android.os.Bundle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
  /**
   * JUnit builds a new instance for each test method, so every test gets a fresh harness.
   */
  private val h = EngineHarness()

  // A session left open would keep its id taken for the next test's session, and the process-wide
  // cache would stay in this test's cacheDir.
  @After fun release() {
    h.call("release")
    h.call("clearMediaCache")
  }

  /**
   * Reads the position in seconds: a seekTo of 0.3 reads back as 0.3. The cast throws if the
   * snapshot holds anything but a Double.
   */
  private fun position() = h.snapshot()["currentTime"] as Double

  /**
   * Lists the mediaId of every item in the session player's playlist, in order, to show what
   * setNext staged or trimmed.
   */
  private fun ids() = (0 until h.sessionPlayer.mediaItemCount).map { h.sessionPlayer.getMediaItemAt(it).mediaId }

  @Test
  fun e1PlaysALocalFileAndAnHttpUrlToTheirEnd() {
    // Only this test calls initialize before its first load; the other tests load without it.
    h.call("initialize")
    h.load(h.wav("local.wav", 0.8).absolutePath, "local")
    // Right after an autoplay load the player is buffering: the snapshot is read live.
    assertEquals(
      mapOf("currentTime" to 0.0, "duration" to null, "playing" to true, "isBuffering" to true,
        "didJustFinish" to false, "bitPerfectActive" to false),
      h.snapshot(),
    )
    // Pausing first, then waiting for STATE_READY, means the seek lands on a prepared player and
    // the snapshot reads playing false.
    h.call("pause")
    h.runUntil("ready") { h.sessionPlayer.playbackState == Player.STATE_READY }
    h.call("seekTo", 0.3)
    h.ticks(2)
    assertEquals(false, h.snapshot()["playing"])
    // A delta of 0.0 demands the exact seek target, which holds because the player is paused.
    assertEquals(0.3, position(), 0.0)
    // Once the player is ready, the last event carries the file's duration, 0.8.
    assertEquals(0.8, h.events.last().second!!["duration"])

    // While repeat-one is on, playing through produces no onTrackEnd; switching it off lets the
    // same playthrough end exactly once.
    h.call("setRepeatOne", true)
    h.call("play")
    h.ticks(12)
    assertEquals(0, h.count("onTrackEnd"))
    h.call("setRepeatOne", false)
    h.runUntil("end") { h.count("onTrackEnd") == 1 }
    assertTrue(h.events.any { it.first == "onStatus" && it.second!!["playing"] == true })
    h.ticks(2)
    val end = h.snapshot()
    assertEquals(true, end["didJustFinish"])
    assertEquals(false, end["playing"])

    // The second load is an HTTP URL, so the total onTrackEnd count reaches 2.
    TestServer(h.wav("remote.wav", 0.8).readBytes()).use { server ->
      h.load(server.url("/tracks/remote.wav"), "remote")
      h.runUntil("remote end") { h.count("onTrackEnd") == 2 }
      // The whole file came from a single request.
      assertEquals(1, server.requests.get())
    }
    // Streaming leaves .exo cache files under cacheDir/media, which is where the @After
    // clearMediaCache acts.
    assertTrue(File(h.app.cacheDir, "media").walk().any { it.isFile && it.name.endsWith(".exo") })
  }

  @Test
  fun e2TheStagedTrackFollowsAndAdvanceFallsBackToALoad() {
    h.load(h.wav("a.wav", 0.4).absolutePath, "a")
    // setNext takes a URI, a header map, a mediaId and a further map; staging appends the item
    // after the current one.
    h.call("setNext", h.wav("b.wav", 0.4).absolutePath, emptyMap<String, String>(), "b", emptyMap<String, String>())
    assertEquals(listOf("a", "b"), ids())
    // A natural end of a moves to the staged b and emits onAdvance with b's mediaId.
    h.runUntil("advance") { h.count("onAdvance") == 1 }
    assertEquals(mapOf("mediaId" to "b"), h.events.first { it.first == "onAdvance" }.second)
    // The window is trimmed: the new current item is at index 0.
    assertEquals(listOf("b"), ids())
    assertEquals(0, h.sessionPlayer.currentMediaItemIndex)

    val c = h.wav("c.wav", 0.4).absolutePath
    h.call("setNext", c, emptyMap<String, String>(), "c", emptyMap<String, String>())
    // advance with the URI already staged moves to the staged item and emits onAdvance, as a
    // natural end does.
    h.load(c, "c", function = "advance")
    h.runUntil("advance to c") { h.count("onAdvance") == 2 }
    assertEquals(mapOf("mediaId" to "c"), h.events.last { it.first == "onAdvance" }.second)
    assertEquals(listOf("c"), ids())

    // With nothing staged, advance loads d in place of the playlist and emits no onAdvance; the
    // final count of 2 checks this.
    h.load(h.wav("d.wav", 0.4).absolutePath, "d", function = "advance")
    assertEquals(listOf("d"), ids())
    h.call("setNext", c, emptyMap<String, String>(), "c", emptyMap<String, String>())
    assertEquals(listOf("d", "c"), ids())
    // A null URI and mediaId remove the staged item.
    h.call("setNext", null, emptyMap<String, String>(), null, emptyMap<String, String>())
    assertEquals(listOf("d"), ids())
    h.runUntil("d ends") { h.count("onTrackEnd") >= 1 }
    assertEquals(2, h.count("onAdvance"))
  }

  @Test
  fun e3BackgroundPauseRebuildReleaseAndCacheClear() {
    val track = h.wav("t.wav", 0.4).absolutePath
    h.load(track, "t", autoplay = false)
    h.runUntil("ready") { h.sessionPlayer.playbackState == Player.STATE_READY }
    // The backgrounded pause leaves the player idle. Resuming prepares it again and plays, even
    // though the load used autoplay false.
    h.call("stopForBackgroundedPause")
    assertEquals(Player.STATE_IDLE, h.sessionPlayer.playbackState)
    h.call("resumeFromBackgroundedPause")
    h.runUntil("played on to the end") { h.count("onTrackEnd") == 1 }

    val session = PlaybackController.activeSession
    // Loading with a different bufferSeconds builds a new session rather than reusing the old one.
    h.load(track, "t", bufferSeconds = 30.0)
    assertNotSame(session, PlaybackController.activeSession)
    h.runUntil("the rebuilt player plays to the end") { h.count("onTrackEnd") == 2 }

    // The shadow is taken before release so that the service stop release causes can be read from
    // it.
    val service = shadowOf(h.app)
    h.call("release")
    assertNull(PlaybackController.activeSession)
    assertEquals(FlacdiumPlaybackService::class.java.name, service.nextStoppedService.component!!.className)
    // A second of main-looper time after release adds no onStatus, so the status updates stop with
    // release.
    val ticks = h.count("onStatus")
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    assertEquals(ticks, h.count("onStatus"))

    TestServer(h.wav("r.wav", 0.4).readBytes()).use { server ->
      h.load(server.url("/r.wav"), "r1")
      h.runUntil("first stream ends") { h.count("onTrackEnd") == 3 }
      val cache = File(h.app.cacheDir, "media")
      assertTrue(cache.walk().any { it.name.endsWith(".exo") })
      // Clearing removes the cached spans, so the same URL must be fetched again: 2 requests in
      // total, and new .exo files afterwards.
      h.call("clearMediaCache")
      assertTrue(cache.walk().none { it.name.endsWith(".exo") })
      h.load(server.url("/r.wav"), "r2")
      h.runUntil("second stream ends") { h.count("onTrackEnd") == 4 }
      assertEquals(2, server.requests.get())
      assertTrue(cache.walk().any { it.name.endsWith(".exo") })
    }
  }

  @Test
  fun e7RemoteCommandsReachJavaScriptAndTheServiceServesTheSession() {
    h.load(h.wav("q.wav", 0.4).absolutePath, "q", autoplay = false)
    val staged = h.wav("n.wav", 0.4).absolutePath
    h.call("setNext", staged, emptyMap<String, String>(), "n", emptyMap<String, String>())
    h.runUntil("ready") { h.sessionPlayer.playbackState == Player.STATE_READY }
    val session = PlaybackController.activeSession!!
    // A MediaController on the session token stands in for a system remote or notification.
    val future = MediaController.Builder(h.app, session.token).buildAsync()
    h.runUntil("connected") { future.isDone }
    val remote = future.get()

    // Remote next and previous are passed on to JavaScript as events only: the playlist and index
    // stay unchanged.
    remote.seekToNext()
    h.runUntil("next") { h.count("onRemoteNext") == 1 }
    remote.seekToPrevious()
    h.runUntil("previous") { h.count("onRemotePrev") == 1 }
    assertEquals(listOf("q", "n"), ids())
    assertEquals(0, h.sessionPlayer.currentMediaItemIndex)

    // A remote play emits onRemotePlay but leaves playWhenReady false, and a remote pause leaves a
    // playing player playing; the JavaScript side decides.
    remote.play()
    h.runUntil("play toggle") { h.count("onRemotePlay") == 1 }
    h.ticks(2)
    assertEquals(false, h.sessionPlayer.playWhenReady)
    h.call("play")
    remote.pause()
    h.runUntil("pause toggle") { h.count("onRemotePause") == 1 }
    h.ticks(2)
    assertEquals(true, h.sessionPlayer.playWhenReady)
    remote.release()

    // The service returns the module's active session to any controller, and onTaskRemoved
    // releases it.
    val service = Robolectric.buildService(FlacdiumPlaybackService::class.java).create().get()
    val caller = MediaSession.ControllerInfo.createTestOnlyControllerInfo("caller", 0, 0, 0, 0, false, Bundle.EMPTY)
    assertSame(session, service.onGetSession(caller))
    service.onTaskRemoved(null)
    assertNull(PlaybackController.activeSession)
    // The module's controller is gone: a transport call finds none and leaves no session behind.
    h.call("play")
    assertNull(PlaybackController.activeSession)
  }

  // What the jobs rest on.

  @Test
  fun ioErrorsAreRetriedThreeTimesThenLeftAlone() {
    // Every request to this server gets a 500 with an empty body.
    TestServer(ByteArray(0), status = 500).use { server ->
      h.load(server.url("/gone.wav"), "gone")
      val errors = mutableListOf<Int>()
      h.sessionPlayer.addListener(object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) { errors += error.errorCode }
      })
      // Each prepare asks four times (the load policy's own retries); each failure re-prepares.
      h.runUntil("four player errors", 60_000) { errors.size == 4 }
      // A further 20 s on the looper adds no fifth error, which shows the re-prepares stop after
      // three.
      ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
      assertEquals(List(4) { PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS }, errors)
      // 4 prepares × 4 requests each = 16.
      assertEquals(16, server.requests.get())
    }
  }

  @Test
  fun trackEndIsSentOncePerTrack() {
    h.load(h.wav("once.wav", 0.4).absolutePath, "once")
    h.runUntil("end") { h.count("onTrackEnd") == 1 }
    // Seeking back after the end replays the track to a second end.
    h.call("seekTo", 0.1)
    val replay = h.events.size
    // Waits for didJustFinish to go false and then true again in the events that follow the seek.
    h.runUntil("ended again") {
      val after = h.events.drop(replay).map { it.second?.get("didJustFinish") }
      after.contains(false) && after.last() == true
    }
    assertEquals(1, h.count("onTrackEnd"))
  }

  @Test
  fun bufferTargetIsClampedToSixtySeconds() {
    // The loader asks whether to go on every megabyte, about 6 s of this audio.
    h.load(h.wav("long.wav", 70.0).absolutePath, "long", autoplay = false, bufferSeconds = 90.0)
    // Unclamped, 90 s would buffer the whole 70 s file. Clamped, it stops near 60 s, and the upper
    // bound of 66 s leaves room for one more megabyte chunk.
    h.runUntil("buffered") { h.sessionPlayer.bufferedPosition >= 55_000 && !h.sessionPlayer.isLoading }
    h.ticks(4)
    assertTrue(h.sessionPlayer.bufferedPosition in 60_000..66_000)
  }
}

package expo.modules.flacdiumaudioengine

import android.app.DownloadManager
import android.content.Intent
import android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM
import android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST
import android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST
import android.media.MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER
import android.media.MediaMetadataRetriever.METADATA_KEY_DATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_SAMPLERATE
import android.media.MediaMetadataRetriever.METADATA_KEY_TITLE
import android.media.MediaMetadataRetriever.METADATA_KEY_YEAR
import android.net.Uri
import android.os.Environment
import android.os.StrictMode
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class LocalFilesJobsTest {
  /**
   * JUnit builds a new instance for each test method, so each test gets its own harness and its
   * own events list.
   */
  private val h = EngineHarness()
  /**
   * 300 bytes of a fixed pattern (index × 7, wrapped to a byte), so an artwork round trip can be
   * compared exactly.
   */
  private val cover = ByteArray(300) { (it * 7).toByte() }

  /** Registers the tags that the device's parser would read from [file], and gives its file:// URI. */
  private fun tagged(file: File, vararg tags: Pair<Int, String>) = Uri.fromFile(file).toString().also { uri ->
    for ((key, value) in tags) ShadowMediaMetadataRetriever.addMetadata(uri, key, value)
  }

  /**
   * The cast is unchecked, so a value of the wrong type shows only when its entry is compared; the
   * printout shows the whole map.
   */
  @Suppress("UNCHECKED_CAST")
  private fun metadata(uri: String) = (h.call("readLocalMetadata", uri) as Map<String, Any?>).also { println("readLocalMetadata $it") }

  /**
   * The cast is nullable because a file with no picture gives null.
   */
  private fun artwork(uri: String) = (h.call("extractLocalArtwork", uri) as String?).also { println("extractLocalArtwork $it") }

  @Test fun e9_localTagsBitDepthAndArtwork() {
    // 0.2 s at 96 kHz is 19,200 frames, which the harness writes as five FLAC frames, the last one
    // short.
    val flac = h.flac("night.flac", 0.2, rate = 96_000, bits = 24, picture = cover)
    // The tags follow the parser's format: duration in milliseconds, track and disc as "n/total",
    // and the date as a full date.
    val flacUri = tagged(flac, METADATA_KEY_TITLE to "Night", METADATA_KEY_ARTIST to "Band", METADATA_KEY_ALBUM to "Dark",
      METADATA_KEY_ALBUMARTIST to "Various", METADATA_KEY_DURATION to "200", METADATA_KEY_SAMPLERATE to "96000",
      METADATA_KEY_CD_TRACK_NUMBER to "3/12", METADATA_KEY_DISC_NUMBER to "2/2", METADATA_KEY_DATE to "2019-05-01")
    // The expected map converts the tags: 200 ms becomes 0.2 s, "3/12" becomes 3, "2/2" becomes 2
    // and "2019-05-01" becomes 2019. bitDepth 24 and hasArt true come with no tag for either.
    assertEquals(
      mapOf("title" to "Night", "artist" to "Band", "album" to "Dark", "albumArtist" to "Various", "durationSeconds" to 0.2,
        "sampleRate" to 96_000, "bitDepth" to 24, "trackNumber" to 3, "discNumber" to 2, "year" to 2019, "hasArt" to true),
      metadata(flacUri),
    )
    // Both YEAR (2001) and DATE (1999) are registered; the expected year is 2001, so YEAR is
    // preferred when both exist.
    val wavUri = tagged(h.wav("take.wav", 0.2), METADATA_KEY_TITLE to "Take", METADATA_KEY_YEAR to "2001", METADATA_KEY_DATE to "1999")
    val wav = metadata(wavUri)
    // 16 matches the harness's 16-bit WAV. The file has no picture and no track tag, so hasArt is
    // false and trackNumber is null.
    assertEquals(listOf("Take", 16, 2001, false, null), listOf(wav["title"], wav["bitDepth"], wav["year"], wav["hasArt"], wav["trackNumber"]))
    // The same FLAC bytes under an .ogg name give no bit depth, so the depth read depends on the
    // extension and not on the content alone.
    val renamed = flac.copyTo(File(h.app.cacheDir, "night.ogg"))
    assertNull(metadata(Uri.fromFile(renamed).toString())["bitDepth"])

    val url = artwork(flacUri)!!
    // The URL must name a file under cacheDir/localart with a lowercase hex name and the .img
    // suffix.
    assertTrue(url, Regex(Regex.escape("file://${File(h.app.cacheDir, "localart")}/") + "[0-9a-f]+\\.img").matches(url))
    // The stored file holds exactly the picture block's data, with no PICTURE header bytes.
    assertArrayEquals(cover, File(Uri.parse(url).path!!).readBytes())
    // The WAV has no picture, so no artwork file and no URL.
    assertNull(artwork(wavUri))
  }

  @Test fun wavChunkWalkSkipsPaddedChunkBeforeFmt() {
    // The first 12 bytes are "RIFF", the size field and "WAVE"; the LIST chunk is inserted right
    // after them.
    val plain = h.wav("plain.wav", 0.1).readBytes()
    // An odd-sized LIST chunk (5 bytes and one pad byte) between "WAVE" and "fmt ".
    val list = "LIST".toByteArray() + byteArrayOf(5, 0, 0, 0) + "INFOx".toByteArray() + 0
    val file = File(h.app.cacheDir, "listed.wav").apply { writeBytes(plain.copyOfRange(0, 12) + list + plain.copyOfRange(12, plain.size)) }
    // 16 means the walk skipped 8 header bytes, 5 data bytes and the pad byte and landed on "fmt
    // ".
    assertEquals(16, metadata(Uri.fromFile(file).toString())["bitDepth"])
  }

  @Test fun artworkRewrittenOnlyWhenItsSizeDiffers() {
    val uri = Uri.fromFile(h.flac("cover.flac", 0.1, picture = cover)).toString()
    // The first extraction writes the cover and gives its file URL.
    val stored = File(Uri.parse(artwork(uri)).path!!)
    val sameSize = ByteArray(cover.size) { 1 }
    // Same length, different bytes.
    stored.writeBytes(sameSize)
    artwork(uri)
    // The stored file was not rewritten, so a file of the right size is kept without comparing its
    // content.
    assertArrayEquals(sameSize, stored.readBytes())
    stored.writeBytes(ByteArray(10))
    // A 10-byte file differs from the 300-byte cover in size, so it is rewritten under the same
    // URL.
    assertEquals("file://$stored", artwork(uri))
    assertArrayEquals(cover, stored.readBytes())
  }

  @Suppress("UNCHECKED_CAST")
  @Test fun e10_apkDownloadAndInstall() {
    val app = shadowOf(h.app)
    // The update target is a fixed name in the app's external Downloads directory.
    val target = File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "flacmusic-update.apk")
    target.parentFile!!.mkdirs()
    // A stale file from an earlier update, which the enqueue must remove.
    target.writeText("older update")
    val id = h.call("startSystemApkDownload", "http://127.0.0.1:8/app.apk", "Flac update") as Long
    assertFalse(target.exists())
    val downloads = shadowOf(h.app.getSystemService(DownloadManager::class.java))
    val request = shadowOf(downloads.getRequest(id))
    println("enqueued $id: ${request.uri} -> ${request.destination}, ${request.title}, ${request.mimeType}")
    // The request must carry the URL, the target file as its destination, the title and the APK
    // MIME type.
    assertEquals(listOf(Uri.parse("http://127.0.0.1:8/app.apk"), Uri.fromFile(target), "Flac update", "application/vnd.android.package-archive"),
      listOf(request.uri, request.destination, request.title, request.mimeType))

    // Robolectric runs no download, so the request's fields are set as DownloadManager would
    // report them.
    request.status = DownloadManager.STATUS_RUNNING
    request.bytesSoFar = 1200
    request.totalSize = 4800
    val status = h.call("getDownloadStatus", id.toDouble()) as Map<String, Any?>
    println("getDownloadStatus $status")
    // Byte counts come back as Doubles: 1200 of 4800.
    assertEquals(mapOf("status" to "running", "downloaded" to 1200.0, "total" to 4800.0), status)
    // An id that was never enqueued gives "unknown", 0 bytes and a total of -1.
    assertEquals(mapOf("status" to "unknown", "downloaded" to 0.0, "total" to -1.0), h.call("getDownloadStatus", (id + 50).toDouble()))

    assertEquals(false, h.call("installDownloadedApk", id.toDouble())) // not finished: no file yet
    assertNull(app.nextStartedActivity)
    request.status = DownloadManager.STATUS_SUCCESSFUL
    // Once the download has succeeded, the same call starts an activity and returns true.
    assertEquals(true, h.call("installDownloadedApk", id.toDouble()))
    val installer = app.nextStartedActivity
    println("installDownloadedApk started $installer")
    assertEquals(listOf(Intent.ACTION_VIEW, "content://downloads/all_downloads/$id", "application/vnd.android.package-archive",
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
      listOf(installer.action, installer.dataString, installer.type, installer.flags))

    // As on a device from Android 7, a file:// URI handed to another app is refused.
    val policy = StrictMode.getVmPolicy()
    StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build())
    val apk = File(h.app.cacheDir, "app.apk").apply { writeText("apk bytes") }
    // finally restores the earlier VM policy even if the call throws.
    try { h.call("installApk", Uri.fromFile(apk).toString()) } finally { StrictMode.setVmPolicy(policy) }
    val view = app.nextStartedActivity
    // The file is shared through the <package>.flacdium.apkprovider authority under the path
    // cache/app.apk.
    assertEquals(listOf(Intent.ACTION_VIEW, "content://${h.app.packageName}.flacdium.apkprovider/cache/app.apk", "application/vnd.android.package-archive",
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION), listOf(view.action, view.dataString, view.type, view.flags))
    // Reading through the content resolver shows the provider serves the file's bytes.
    assertEquals("apk bytes", h.app.contentResolver.openInputStream(view.data!!)!!.reader().readText())

    // Robolectric's package manager starts with canRequestPackageInstalls false; the shadow flag
    // drives the answer.
    assertEquals(false, h.call("canInstallApks"))
    shadowOf(h.app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, h.call("canInstallApks"))

    h.call("openUnknownSourcesSettings")
    val settings = app.nextStartedActivity
    println("openUnknownSourcesSettings started $settings")
    // The settings screen opens for this package only, through a package: URI.
    assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${h.app.packageName}"), listOf(settings.action, settings.dataString))
  }
}

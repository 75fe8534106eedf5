// Stand-in for a piece of the device: the media parser's embedded-picture lookup, which
// Robolectric's MediaMetadataRetriever lacks. Registered in robolectric.properties; tags still come
// from Robolectric's ShadowMediaMetadataRetriever.addMetadata.
package expo.modules.flacdium.device

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.DataInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(MediaMetadataRetriever::class)
class DeviceMediaMetadataRetriever : ShadowMediaMetadataRetriever() {
  private var source: Pair<Context, Uri>? = null

  @Implementation
  override fun setDataSource(context: Context, uri: Uri) {
    super.setDataSource(context, uri)
    source = context to uri
  }

  /** The picture data of the file's first FLAC PICTURE block; null for other files. */
  @Implementation
  protected fun getEmbeddedPicture(): ByteArray? {
    val (context, uri) = source ?: return null
    return context.contentResolver.openInputStream(uri)?.use { stream ->
      val input = DataInputStream(stream)
      val magic = ByteArray(4).also { input.readFully(it) }
      if (String(magic, Charsets.US_ASCII) != "fLaC") return null
      do {
        val header = input.readInt() // last-block flag, block type, 24-bit length
        if (header shr 24 and 0x7F == 6) {
          input.skipBytes(4) // picture type
          input.skipBytes(input.readInt()) // MIME type
          input.skipBytes(input.readInt()) // description
          input.skipBytes(16) // width, height, colour depth, colours used
          return ByteArray(input.readInt()).also { input.readFully(it) }
        }
        input.skipBytes(header and 0xFFFFFF)
      } while (header >= 0)
      null
    }
  }
}

/*
 * Chooses, on each open, which source serves a DataSpec, and sends read, getUri,
 * getResponseHeaders and close to that choice until the next open. Listeners are kept in a list so
 * an encrypted source created later gets every earlier one; that source is made once and reused.
 */
package expo.modules.flacdiumaudioengine

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

// Routes "flacenc" URIs to an EncryptedFileDataSource and everything else to the default source.
@OptIn(UnstableApi::class)
internal class EncryptionAwareDataSource(
    private val defaultSource: DataSource,
) : DataSource {
    private val transferListeners = mutableListOf<TransferListener>()
    private var encrypted: EncryptedFileDataSource? = null
    /**
     * Starts as defaultSource, so read or close before any open goes to it.
     */
    private var active: DataSource = defaultSource

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners.add(transferListener)
        defaultSource.addTransferListener(transferListener)
        encrypted?.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val source = if (dataSpec.uri.scheme == ENCRYPTED_DOWNLOAD_SCHEME) {
            encrypted ?: EncryptedFileDataSource().also { ds ->
                transferListeners.forEach { ds.addTransferListener(it) }
                encrypted = ds
            }
        } else {
            defaultSource
        }
        // Set before open, so a failing open still leaves close routed to the source that was
        // tried.
        active = source
        return source.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        active.read(buffer, offset, length)

    override fun getUri(): Uri? = active.uri

    override fun getResponseHeaders(): MutableMap<String, MutableList<String>> =
        active.responseHeaders

    override fun close() = active.close()
}

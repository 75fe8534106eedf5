package expo.modules.flacdiumaudioengine

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.AesFlushingCipher
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import javax.crypto.Cipher

@OptIn(UnstableApi::class)
internal class EncryptedFileDataSource : DataSource {

    private val upstream = FileDataSource()
    private var cipher: AesFlushingCipher? = null

    override fun addTransferListener(transferListener: TransferListener) =
        upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        // Opening fails with IOException until a key is set in DownloadDecryptionKeyStore, so
        // nothing is read without one.
        val key = DownloadDecryptionKeyStore.keyBytes
            ?: throw IOException("EncryptedFileDataSource: no download decryption key set")

        // The nonce comes from the file's own header through a separate handle, before upstream
        // opens the file.
        val nonce = readNonce(dataSpec.uri)

        // Skip the 16-byte header so upstream delivers only ciphertext from the start of the audio data.
        val ciphertextSpec = dataSpec
            .buildUpon()
            .setPosition(dataSpec.position + IV_HEADER_SIZE_BYTES)
            .build()

        // Because the position is shifted past the header, the returned length counts ciphertext
        // bytes only.
        val length = upstream.open(ciphertextSpec)

        // AesFlushingCipher's offset parameter accounts for the AES-CTR block counter so that
        // seeks mid-stream derive the correct keystream block for the new output position.
        cipher = AesFlushingCipher(Cipher.DECRYPT_MODE, key, nonce, dataSpec.position)

        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val n = upstream.read(buffer, offset, length)
        // End of input goes back untouched so the cipher never sees a negative length.
        if (n == C.RESULT_END_OF_INPUT) return C.RESULT_END_OF_INPUT
        cipher?.updateInPlace(buffer, offset, n)
        return n
    }

    override fun getUri(): Uri? = upstream.uri

    override fun close() {
        // Dropping the cipher makes the next open build a new one for its own position.
        cipher = null
        upstream.close()
    }

    // The nonce is the first 8 bytes of the 16-byte file header.
    private fun readNonce(uri: Uri): Long {
        val path = uri.path ?: throw IOException("EncryptedFileDataSource: uri has no path: $uri")
        return RandomAccessFile(path, "r").use { raf ->
            val header = ByteArray(IV_HEADER_SIZE_BYTES)
            // readFully throws EOFException if the file is shorter than 16 bytes.
            raf.readFully(header)
            // Reads bytes 0–7 big-endian (ByteBuffer's default order). Bytes 8–15 are skipped.
            ByteBuffer.wrap(header, 0, NONCE_LENGTH_BYTES).long
        }
    }

    companion object {
        private const val IV_HEADER_SIZE_BYTES = 16
        private const val NONCE_LENGTH_BYTES = 8
    }
}

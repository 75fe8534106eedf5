package expo.modules.flacdiumaudioengine

import android.util.Base64
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 音声ファイルを AES で暗号化するユーティリティ。
 * 形式: 先頭 16 バイトが CTR の IV、以降が AES/CTR/NoPadding の暗号文。
 */
object AesFileCrypto {
    private const val TAG = "AesFileCrypto"
    private const val KEY_LENGTH_BYTES = 32
    private const val CTR_IV_LENGTH_BYTES = 16
    private const val CTR_NONCE_LENGTH_BYTES = 8
    private const val STREAM_BUFFER_SIZE = 64 * 1024
    private const val FLAC_MAGIC = "664c6143" // "fLaC"

    /**
     * Returns the hex of up to the first four bytes, looping because one read may return fewer
     * bytes than asked. A shorter file gives a shorter string and any error gives an empty one,
     * and both fail the FLAC check.
     */
    private fun magic4(file: File): String = runCatching {
        file.inputStream().use { input ->
            val buf = ByteArray(4)
            var n = 0
            while (n < 4) {
                val r = input.read(buf, n, 4 - n)
                if (r == -1) break
                n += r
            }
            buf.copyOf(n).joinToString("") { "%02x".format(it) }
        }
    }.getOrDefault("")

    /**
     * Returns random bytes as Base64 without line breaks; a length of 32 yields a key that
     * decodeKeyBytes accepts.
     */
    fun randomBytesBase64(length: Int): String {
        val bytes = ByteArray(length)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun encryptFile(srcPath: String, destPath: String, keyBase64: String) {
        val key = decodeKey(keyBase64)

        // 暗号化前に入力が本当に FLAC かを確認
        val srcMagic = magic4(srcPath.toJavaFile())
        Log.i(TAG, "encryptFile src magic=$srcMagic (expect 'fLaC')")
        check(srcMagic == FLAC_MAGIC) { "encryptFile: source is not FLAC (magic=$srcMagic) — download likely failed" }

        // CTR の IV は 16 バイト（ブロック長）。上位 8 バイトをランダム nonce、下位 8 バイトを 0 カウンタ開始とする。
        val iv = ByteArray(CTR_IV_LENGTH_BYTES)
        val nonce = ByteArray(CTR_NONCE_LENGTH_BYTES)
        SecureRandom().nextBytes(nonce)
        nonce.copyInto(iv, destinationOffset = 0, startIndex = 0, endIndex = CTR_NONCE_LENGTH_BYTES)
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))

        // If any write fails, the partial destination file is deleted before the error is
        // rethrown.
        val destFile = destPath.toJavaFile().also { it.parentFile?.mkdirs() }
        runCatching {
            destFile.outputStream().use { fileOut ->
                fileOut.write(iv)
                // The IV is written unencrypted at offset 0, before the cipher stream wraps
                // fileOut. With CTR and no padding, a 1000-byte source yields a 1016-byte file.
                CipherOutputStream(fileOut, cipher).use { cipherOut ->
                    srcPath.toJavaFile().inputStream().use { fileIn -> fileIn.copyStream(cipherOut) }
                }
            }
        }.onFailure { e -> destFile.delete(); throw e }
    }

    @Throws(IOException::class)
    private fun InputStream.copyStream(output: OutputStream) {
        val buffer = ByteArray(STREAM_BUFFER_SIZE)
        while (true) {
            val read = this.read(buffer)
            if (read == -1) break
            output.write(buffer, 0, read)
        }
    }

    private fun decodeKey(keyBase64: String): SecretKeySpec {
        return SecretKeySpec(decodeKeyBytes(keyBase64), "AES")
    }

    /** Base64 の鍵を raw 32 バイトにする */
    fun decodeKeyBytes(keyBase64: String): ByteArray {
        val keyBytes = Base64.decode(keyBase64, Base64.NO_WRAP)
        // Any other length is rejected, for example a 16-byte key, so only AES-256 keys pass.
        require(keyBytes.size == KEY_LENGTH_BYTES) {
            "AesFileCrypto: key must be $KEY_LENGTH_BYTES bytes, got ${keyBytes.size}"
        }
        return keyBytes
    }

    private fun String.toJavaFile(): File {
        val withoutScheme = if (startsWith("file://")) removePrefix("file://") else this
        return File(withoutScheme)
    }
}

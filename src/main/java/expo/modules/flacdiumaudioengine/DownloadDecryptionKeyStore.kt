/*
 * Holds one process-wide key; if setKeyBase64 gets input that does not decode to 32 bytes, it
 * throws and the old key stays.
 */
package expo.modules.flacdiumaudioengine

/**
 * Base64 で渡された復号鍵を raw バイトで保持する。
 */
object DownloadDecryptionKeyStore {
    @Volatile
    var keyBytes: ByteArray? = null
        private set

    fun setKeyBase64(keyBase64: String) {
        keyBytes = AesFileCrypto.decodeKeyBytes(keyBase64)
    }
}

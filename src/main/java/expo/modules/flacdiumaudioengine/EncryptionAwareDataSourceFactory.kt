/*
 * Each created source is its own EncryptionAwareDataSource wrapping one source made by
 * defaultFactory.
 */
package expo.modules.flacdiumaudioengine

import androidx.media3.datasource.DataSource

class EncryptionAwareDataSourceFactory(
    private val defaultFactory: DataSource.Factory,
) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        EncryptionAwareDataSource(defaultFactory.createDataSource())
}

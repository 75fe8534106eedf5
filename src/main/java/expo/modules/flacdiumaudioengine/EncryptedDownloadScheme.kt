/*
 * Defines one shared string constant, ENCRYPTED_DOWNLOAD_SCHEME, for use across the module.
 */
package expo.modules.flacdiumaudioengine

const val ENCRYPTED_DOWNLOAD_SCHEME = "flacenc"

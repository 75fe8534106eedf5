/*
 * Carries three device capability values as an Expo record: the Android version and two support
 * flags.
 */
package expo.modules.flacdiumusbaudio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class BitPerfectCapabilityRecord : Record {
  @Field
  var androidVersion: Int = 0

  @Field
  var hasApi34Mixer: Boolean = false

  @Field
  var usbHostSupported: Boolean = false
}

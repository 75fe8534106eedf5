/*
 * Expo record returned by FrameworkBitPerfectController, holding a status string plus availability
 * and applied flags, defaulting to "unsupported-os", false and false.
 */
package expo.modules.flacdiumusbaudio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class FrameworkBitPerfectResultRecord : Record {
  @Field
  var status: String = "unsupported-os"

  @Field
  var bitPerfectAvailable: Boolean = false

  @Field
  var applied: Boolean = false
}

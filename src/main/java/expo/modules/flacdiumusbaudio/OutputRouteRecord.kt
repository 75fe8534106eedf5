/*
 * Expo record for the reported output route; its defaults remain when OutputRouteResolver cannot
 * obtain an AudioManager.
 */
package expo.modules.flacdiumusbaudio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class OutputRouteRecord : Record {
  @Field
  var type: String = "unknown"

  @Field
  var name: String = "Unknown"

  @Field
  var mixerSampleRate: Int = 48000
}

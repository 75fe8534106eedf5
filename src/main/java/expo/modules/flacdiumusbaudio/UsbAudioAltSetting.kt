package expo.modules.flacdiumusbaudio

// value type used during Usb Audio Class descriptor parsing.

internal class UsbAudioAltSetting(
  // usb interface number for this alt setting.
  val interfaceNumber: Int,
  val altSetting: Int
) {
  var channels: Int = 0
  var bitResolution: Int = 0
  var subslotSize: Int = 0
  // 0 = endpoint not yet seen in the parser.
  var isoDataEndpoint: Int = 0
  // 0 = not yet seen in the parser.
  var isoMaxPacketSize: Int = 0
  // 0 = unknown.
  var isoInterval: Int = 0
  // 0 means no feedback endpoint.
  var feedbackEndpoint: Int = 0
  /**
   * a set, so a sample rate listed more than once for this alt setting is kept only once.
   */
  val formatSampleRates: MutableSet<Int> = mutableSetOf()
}

package expo.modules.flacdiumusbaudio

/**
 * sets collapse rates and depths repeated across alt settings; 0 and null mean nothing parsed yet.
 */
internal class ParsedUsbAudioDescriptors {
  var uacVersion: Int = 0
  val sampleRates: MutableSet<Int> = mutableSetOf()
  val bitDepths: MutableSet<Int> = mutableSetOf()
  val altSettings: MutableList<UsbAudioAltSetting> = mutableListOf()
  var clockSourceId: Int? = null
  // interface number of the audio control (AC) interface that owns clockSourceId;
  // used as the low byte of wIndex in clock source control requests.
  var audioControlInterfaceNumber: Int? = null
  var audioStreamingInterfaceNumber: Int? = null
  var hasFeedbackEndpoint: Boolean = false
}

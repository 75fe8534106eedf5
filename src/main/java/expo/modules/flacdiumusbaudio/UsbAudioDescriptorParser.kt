/*
 * Walks a raw USB configuration descriptor blob one descriptor at a time and fills a
 * ParsedUsbAudioDescriptors with audio-class facts: UAC version, control and streaming interface
 * numbers, the first clock source, bit depths, sample rates, and one UsbAudioAltSetting for each
 * audio-streaming interface descriptor. Each interface descriptor sets a context (audio control,
 * audio streaming or neither), and that context decides how the class-specific and endpoint
 * descriptors after it are read. Results therefore depend on descriptor order: the UAC2 layouts
 * are chosen only if the control header was seen before the streaming format descriptors. Format
 * and endpoint details go to whichever alt setting was opened most recently.
 */
package expo.modules.flacdiumusbaudio

/**
 * UAC1/UAC2 USB descriptor parser (saf Kotlin).
 */
internal object UsbAudioDescriptorParser {
  private const val DESC_INTERFACE = 0x04
  private const val DESC_ENDPOINT = 0x05
  private const val DESC_CS_INTERFACE = 0x24

  private const val USB_CLASS_AUDIO = 0x01
  private const val SUBCLASS_AUDIOCONTROL = 0x01
  private const val SUBCLASS_AUDIOSTREAMING = 0x02

  private const val AC_SUBTYPE_HEADER = 0x01
  private const val AC_SUBTYPE_CLOCK_SOURCE = 0x0a
  private const val AS_SUBTYPE_GENERAL = 0x01
  private const val AS_SUBTYPE_FORMAT_TYPE = 0x02

  fun parse(raw: ByteArray): ParsedUsbAudioDescriptors {
    val out = ParsedUsbAudioDescriptors()
    try {
      var offset = 0
      var currentInterfaceNumber = -1
      var inAudioControl = false
      var inAudioStreaming = false
      var currentAltSetting: UsbAudioAltSetting? = null
      var lastInterfaceWasIsoOut = false

      // Each pass reads the length and type bytes, handles that descriptor, then jumps ahead by
      // its length.
      while (offset + 2 <= raw.size) {
        val length = raw[offset].toInt() and 0xff
        // A zero length or a descriptor running past the buffer ends the scan, because no later
        // offset could be trusted.
        if (length <= 0 || offset + length > raw.size) break
        val type = raw[offset + 1].toInt() and 0xff
        val atNext = offset + length

        when (type) {
          DESC_INTERFACE -> {
            if (length >= 8) {
              val interfaceNumber = raw[offset + 2].toInt() and 0xff
              val altSetting = raw[offset + 3].toInt() and 0xff
              val interfaceClass = raw[offset + 5].toInt() and 0xff
              val interfaceSubclass = raw[offset + 6].toInt() and 0xff
              currentInterfaceNumber = interfaceNumber
              inAudioControl = interfaceClass == USB_CLASS_AUDIO && interfaceSubclass == SUBCLASS_AUDIOCONTROL
              inAudioStreaming = interfaceClass == USB_CLASS_AUDIO && interfaceSubclass == SUBCLASS_AUDIOSTREAMING
              if (inAudioStreaming) {
                // Overwritten by every streaming interface, so the last one in the blob wins.
                out.audioStreamingInterfaceNumber = interfaceNumber
                currentAltSetting = UsbAudioAltSetting(
                  interfaceNumber = interfaceNumber,
                  altSetting = altSetting,
                ).also {
                  out.altSettings.add(it)
                }
              } else {
                currentAltSetting = null
              }
            }
            // Reset on every interface descriptor, even a short one, so a feedback endpoint is
            // matched only to an OUT endpoint within the same interface block.
            lastInterfaceWasIsoOut = false
          }
          DESC_CS_INTERFACE -> {
            if (length >= 3) {
              val subtype = raw[offset + 2].toInt() and 0xff
              if (inAudioControl && subtype == AC_SUBTYPE_HEADER) {
                out.audioControlInterfaceNumber = currentInterfaceNumber
                out.uacVersion = parseHeaderUacVersion(raw, offset, length)
              } else if (inAudioControl && subtype == AC_SUBTYPE_CLOCK_SOURCE && out.clockSourceId == null) {
                if (length >= 4) {
                  out.clockSourceId = raw[offset + 3].toInt() and 0xff
                }
              } else if (inAudioStreaming && subtype == AS_SUBTYPE_GENERAL) {
                // The channel count sits at offset 10 only in the UAC2 layout; for UAC1 it comes
                // from the format type descriptor instead.
                if (out.uacVersion == 2 && length >= 11) {
                  currentAltSetting?.channels = raw[offset + 10].toInt() and 0xff
                }
              } else if (inAudioStreaming && subtype == AS_SUBTYPE_FORMAT_TYPE) {
                parseFormatType(raw, offset, length, out, currentAltSetting)
              }
            }
          }
          DESC_ENDPOINT -> {
            if (inAudioStreaming && length >= 7) {
              val endpointAddress = raw[offset + 2].toInt() and 0xff
              val attributes = raw[offset + 3].toInt() and 0xff
              // Bit 7 of the address gives the direction, and clear means OUT (host to device);
              // attribute bits 0-1 give the transfer type (1 = isochronous) and bits 4-5 the usage
              // type (1 = feedback).
              val outbound = (endpointAddress and 0x80) == 0
              val transferType = attributes and 0x03
              val usageType = (attributes ushr 4) and 0x03
              val isochronous = transferType == 0x01
              when {
                isochronous && outbound -> {
                  val maxPktSizeRaw = (raw[offset + 4].toInt() and 0xff) or
                    ((raw[offset + 5].toInt() and 0xff) shl 8)
                  // wMaxPacketSize keeps the size in bits 0-10 and the extra transactions in bits
                  // 11-12; e.g. 0x0B00 gives 768 bytes times multiplier 2 = 1536.
                  val multiplier = ((maxPktSizeRaw ushr 11) and 0x03) + 1
                  currentAltSetting?.isoDataEndpoint = endpointAddress
                  currentAltSetting?.isoMaxPacketSize = (maxPktSizeRaw and 0x7ff) * multiplier
                  currentAltSetting?.isoInterval = raw[offset + 6].toInt() and 0xff
                  lastInterfaceWasIsoOut = true
                }
                // An isochronous IN endpoint counts as feedback only when an isochronous OUT came
                // earlier in the same interface block.
                isochronous && !outbound && usageType == 0x01 && lastInterfaceWasIsoOut -> {
                  out.hasFeedbackEndpoint = true
                  currentAltSetting?.feedbackEndpoint = endpointAddress
                }
              }
            }
          }
        }
        offset = atNext
      }
    } catch (error: Throwable) {
      // Descriptor parsing best-effort; o ana kadar cozulenler dondurulur.
    }
    return out
  }

  /**
   * Maps the byte at offset 4 of the control header to 1 or 2; any other value, or a header
   * shorter than 5 bytes, yields 0.
   */
  private fun parseHeaderUacVersion(raw: ByteArray, offset: Int, length: Int): Int {
    if (length < 5) return 0
    return when (raw[offset + 4].toInt() and 0xff) {
      1 -> 1
      2 -> 2
      else -> 0
    }
  }

  private fun parseFormatType(
    raw: ByteArray,
    offset: Int,
    length: Int,
    details: ParsedUsbAudioDescriptors,
    altSetting: UsbAudioAltSetting?,
  ) {
    // A uacVersion of 2 selects the UAC2 layout, with subslot size and bit resolution at offsets 4
    // and 5 and no rate list; for UAC2, rates are read later through the clock source by the
    // resolver.
    if (details.uacVersion == 2) {
      if (length >= 6) {
        val subslot = raw[offset + 4].toInt() and 0xff
        val bitResolution = raw[offset + 5].toInt() and 0xff
        details.bitDepths.add(bitResolution)
        altSetting?.subslotSize = subslot
        altSetting?.bitResolution = bitResolution
      }
      return
    }
    // UAC1 layout: channels, subslot size, bit resolution and the rate-count byte sit at offsets
    // 4-7, followed by 3-byte rates.
    if (length < 8) return
    val channels = raw[offset + 4].toInt() and 0xff
    val subslotSize = raw[offset + 5].toInt() and 0xff
    val bitResolution = raw[offset + 6].toInt() and 0xff
    details.bitDepths.add(bitResolution)
    altSetting?.channels = channels
    altSetting?.subslotSize = subslotSize
    altSetting?.bitResolution = bitResolution
    val sampleFrequencyType = raw[offset + 7].toInt() and 0xff
    var sampleOffset = offset + 8
    val end = offset + length
    // A rate count of 0 means a continuous range given as a min and a max, which is passed to
    // RateRangeExpander.expand; any other count says how many discrete rates follow.
    if (sampleFrequencyType == 0) {
      if (sampleOffset + 6 <= end) {
        val minRate = readUInt24LE(raw, sampleOffset)
        val maxRate = readUInt24LE(raw, sampleOffset + 3)
        val expanded = RateRangeExpander.expand(minRate, maxRate)
        details.sampleRates.addAll(expanded)
        altSetting?.formatSampleRates?.addAll(expanded)
      }
      return
    }
    for (index in 0 until sampleFrequencyType) {
      // Stops early if the descriptor is shorter than its rate count claims, and keeps the rates
      // already read.
      if (sampleOffset + 3 > end) break
      val rate = readUInt24LE(raw, sampleOffset)
      details.sampleRates.add(rate)
      altSetting?.formatSampleRates?.add(rate)
      sampleOffset += 3
    }
  }

  /**
   * Little-endian 24-bit read; e.g. the bytes 0x44 0xAC 0x00 give 0xAC44 = 44100. The caller
   * checks that all three bytes are in range.
   */
  private fun readUInt24LE(bytes: ByteArray, offset: Int): Int {
    return (bytes[offset].toInt() and 0xff) or
      ((bytes[offset + 1].toInt() and 0xff) shl 8) or
      ((bytes[offset + 2].toInt() and 0xff) shl 16)
  }
}

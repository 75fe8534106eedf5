/*
 * Picks the first attached device that has an audio-streaming interface and builds a
 * UsbDacInfoRecord from its name and vendor and product IDs. Only when USB permission is already
 * granted does it then open the device, parse the raw descriptors, and copy the version, feedback
 * flag, bit depths and rates into the record. For UAC2 devices, the descriptor rates are merged
 * with rates read from the clock source over the open connection.
 */
package expo.modules.flacdiumusbaudio

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

/**
 * Sistemdeki ilk UAC device'i (class=1, subclass=2) metadata record'una
 * cozer. Izin almaz; rawDescriptors yalnizca USB izni varsa okunur.
 */
internal object UsbAudioDeviceResolver {
  private const val USB_CLASS_AUDIO = 0x01
  private const val SUBCLASS_AUDIOSTREAMING = 0x02

  fun resolve(context: Context): UsbDacInfoRecord? {
    val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
    val device = runCatching {
      // deviceList is a map, so when several audio devices are attached, which one is picked
      // depends on the map's iteration order.
      usbManager.deviceList.values.firstOrNull { isUsbAudioDevice(it) }
    }.getOrNull() ?: return null

    val record = UsbDacInfoRecord().apply {
      // A blank or unreadable name falls back to a fixed label.
      productName = runCatching { device.productName?.toString()?.trim() }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: "USB Audio Device"
      vendorId = device.vendorId
      productId = device.productId
    }
    applyDescriptorDetails(usbManager, device, record)
    return record
  }

  fun isUsbAudioDevice(device: UsbDevice): Boolean {
    return runCatching {
      (0 until device.interfaceCount).any { index ->
        val usbInterface = device.getInterface(index)
        usbInterface.interfaceClass == USB_CLASS_AUDIO &&
          usbInterface.interfaceSubclass == SUBCLASS_AUDIOSTREAMING
      }
    }.getOrElse { false }
  }

  private fun applyDescriptorDetails(
    usbManager: UsbManager,
    device: UsbDevice,
    record: UsbDacInfoRecord,
  ) {
    // Without permission the record keeps only the name and IDs; no permission is requested here.
    if (!usbManager.hasPermission(device)) return

    var connection: UsbDeviceConnection? = null
    try {
      connection = usbManager.openDevice(device) ?: return
      val rawDescriptors = connection.rawDescriptors ?: return
      val details = UsbAudioDescriptorParser.parse(rawDescriptors)
      record.uacVersion = details.uacVersion
      record.hasFeedbackEndpoint = details.hasFeedbackEndpoint
      record.supportedBitDepths = details.bitDepths.sorted()
      // A set merges descriptor rates and clock-source rates without duplicates before they are
      // sorted.
      val resolvedRates = details.sampleRates.toMutableSet()
      val clockSourceId = details.clockSourceId
      val audioControlInterfaceNumber = details.audioControlInterfaceNumber
      // The clock read needs both the first clock source ID and the control interface number from
      // the parse; if either is missing, it is skipped.
      if (details.uacVersion == 2 &&
        clockSourceId != null &&
        audioControlInterfaceNumber != null
      ) {
        val clockRateRanges = UsbAudioClockRangeReader.readSupportedRates(
          connection,
          clockSourceId,
          audioControlInterfaceNumber,
        )
        resolvedRates.addAll(clockRateRanges)
      }
      // Assigned last, so if the clock read throws, the fields above stay set but supportedRates
      // does not.
      record.supportedRates = resolvedRates.sorted()
    } catch (error: Throwable) {
      // Descriptor detayi best-effort'tir; cozulemese metadata ile devam.
    } finally {
      // Closed on every path, including the early returns inside the try.
      connection?.close()
    }
  }
}

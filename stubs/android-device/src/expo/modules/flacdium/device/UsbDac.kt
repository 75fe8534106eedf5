// Stand-in for a device: a USB DAC. Its UsbDevice (Android's own classes) is built from the raw
// configuration descriptors its caller gives; plugged in, the USB manager lists it, the audio
// manager gains its USB output, and the attach broadcast goes out. Its connection (the shadow
// below, registered in robolectric.properties) returns those descriptors, answers the UAC2 clock
// GET_RANGE request with the sample-rate subranges its caller gives, and has a file descriptor
// that reads back the descriptors, as a usbfs device node does, for the native library.
package expo.modules.flacdium.device

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/** [clockRanges]: the (min, max, resolution) subranges, in Hz, its UAC2 clock sources report. */
class UsbDac(
  val productName: String,
  val vendorId: Int,
  val productId: Int,
  val descriptors: ByteArray,
  val clockRanges: List<IntArray> = emptyList(),
) {
  private val number = next++

  /** wIndex values of its clocks: clock id << 8 | AudioControl interface number. */
  private val clocks = mutableSetOf<Int>()

  val device: UsbDevice = buildDevice()

  /** Its output in the audio manager, named after the product, with an id of its own. */
  val output: AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build().also {
    val port = ReflectionHelpers.getField<AudioPort>(it, "mPort")
    ReflectionHelpers.setField(AudioPort::class.java, port, "mName", productName)
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", 100 + number)
  }

  init {
    dacs[device] = this
  }

  fun plugIn(context: Context, permission: Boolean = true) {
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
    shadowOf(context.getSystemService(AudioManager::class.java)).addOutputDevice(output, true)
    context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
  }

  fun unplug(context: Context) {
    shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
    shadowOf(context.getSystemService(AudioManager::class.java)).removeOutputDevice(output, true)
    context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
  }

  /** GET_RANGE of the sampling-frequency control (class request to an interface, device to host). */
  internal fun answer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int): Int {
    if (requestType != 0xA1 || request != 0x02 || value != 0x0100 || index !in clocks) return -1
    val reply = ByteBuffer.allocate(2 + 12 * clockRanges.size).order(ByteOrder.LITTLE_ENDIAN)
    reply.putShort(clockRanges.size.toShort())
    for ((min, max, res) in clockRanges) reply.putInt(min).putInt(max).putInt(res)
    val n = minOf(length, reply.capacity(), buffer.size)
    System.arraycopy(reply.array(), 0, buffer, 0, n)
    return n
  }

  /** Configurations, interfaces and endpoints as their descriptors list them. */
  private fun buildDevice(): UsbDevice {
    val configurations = mutableListOf<Pair<UsbConfiguration, MutableList<Pair<UsbInterface, MutableList<UsbEndpoint>>>>>()
    var audioControl = -1
    var offset = 0
    while (offset + 2 <= descriptors.size && u8(descriptors, offset) > 0) {
      val d = descriptors.copyOfRange(offset, minOf(descriptors.size, offset + u8(descriptors, offset)))
      offset += d.size
      when (u8(d, 1)) {
        0x02 -> configurations += UsbConfiguration(u8(d, 5), null, u8(d, 7), u8(d, 8)) to mutableListOf()
        0x04 -> {
          configurations.last().second += UsbInterface(u8(d, 2), u8(d, 3), null, u8(d, 5), u8(d, 6), u8(d, 7)) to mutableListOf()
          audioControl = if (u8(d, 5) == 1 && u8(d, 6) == 1) u8(d, 2) else -1
        }
        0x05 -> configurations.last().second.last().second += UsbEndpoint(u8(d, 2), u8(d, 3), u8(d, 4) or (u8(d, 5) shl 8), u8(d, 6))
        // CLOCK_SOURCE in the AudioControl interface.
        0x24 -> if (audioControl >= 0 && u8(d, 2) == 0x0A) clocks += u8(d, 3) shl 8 or audioControl
      }
    }
    for ((configuration, interfaces) in configurations) {
      for ((usbInterface, endpoints) in interfaces) usbInterface.setEndpoints(endpoints.toTypedArray())
      configuration.setInterfaces(interfaces.map { it.first }.toTypedArray())
    }
    return UsbDevice.Builder(
      "/dev/bus/usb/001/%03d".format(2 + number), vendorId, productId, 0, 0, 0, "Flacdium test", productName, "1.00",
      configurations.map { it.first }.toTypedArray(), "$number", true, false, false, false, false,
    ).build(IUsbSerialReader.Default())
  }

  private fun u8(bytes: ByteArray, at: Int) = if (at < bytes.size) bytes[at].toInt() and 0xFF else 0

  companion object {
    private var next = 0
    private val dacs: MutableMap<UsbDevice, UsbDac> = Collections.synchronizedMap(WeakHashMap())

    internal fun of(device: UsbDevice): UsbDac? = dacs[device]
  }
}

/** The connection UsbManager.openDevice gives for a [UsbDac]. */
@Implements(UsbDeviceConnection::class)
class UsbDacConnection : ShadowUsbDeviceConnection() {
  @RealObject private lateinit var connection: UsbDeviceConnection

  private val dac get() = UsbDac.of(ReflectionHelpers.getField(connection, "mDevice"))

  @Implementation
  protected fun getRawDescriptors(): ByteArray? = dac?.descriptors?.clone()

  /** The device node, opened by the first getFileDescriptor. */
  private var node: RandomAccessFile? = null

  @Implementation
  protected fun getFileDescriptor(): Int {
    val dac = dac ?: return -1
    val file = node ?: File.createTempFile("usbdac", null).run {
      writeBytes(dac.descriptors)
      RandomAccessFile(this, "r").also { delete() }
    }
    node = file
    return ReflectionHelpers.getField(file.fd, "fd")
  }

  @Implementation
  protected fun close() {
    node?.close()
    node = null
  }

  @Implementation
  override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
    dac?.takeIf { buffer != null }?.answer(requestType, request, value, index, buffer!!, length) ?: -1
}

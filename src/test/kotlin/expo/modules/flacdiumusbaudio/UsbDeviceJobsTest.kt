/*
 * Checks the USB module's device queries: output route, USB descriptors, capability and strategy,
 * framework bit-perfect mixer attributes, the global EQ and device-change events. It also calls
 * the descriptor parser directly. Devices are UsbHarness's simulated DACs together with
 * Robolectric shadows of AudioManager and PackageManager. record yields a function's result as a
 * map (or null), while call returns it raw. Where a test changes Build.VERSION.SDK_INT by
 * reflection, a finally block sets it back to 35, and the EQ test reads FlacdiumAudioMultibandEq's
 * private static effect by reflection.
 */
package expo.modules.flacdiumusbaudio

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioMixerAttributes
import android.media.audiofx.DynamicsProcessing
import android.os.Build
import expo.modules.flacdium.device.DeviceAudioMixer
import expo.modules.flacdiumusbaudio.UsbHarness.Companion.audioInterface
import expo.modules.flacdiumusbaudio.UsbHarness.Companion.bytes
import expo.modules.flacdiumusbaudio.UsbHarness.Companion.configuration
import expo.modules.flacdiumusbaudio.UsbHarness.Companion.endpoint
import expo.modules.flacdiumusbaudio.UsbHarness.Companion.uac1Dac
import expo.modules.flacdiumusbaudio.UsbHarness.Companion.uac2Control
import expo.modules.flacdiumusbaudio.UsbHarness.Companion.uac2Dac
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UsbDeviceJobsTest {
  private val h = UsbHarness()

  @After fun destroy() = h.usb.destroy()

  /**
   * Builds a fake AudioDeviceInfo of the given type for the shadow AudioManager's device list.
   */
  private fun output(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  @Test
  fun u1OutputRouteIsTheHighestPriorityOutput() {
    val speaker = output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    // A speaker and wired headphones are present, and the plugged-in DAC still becomes the route.
    shadowOf(h.audioManager).setOutputDevices(listOf(speaker, output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)))
    val dac = uac2Dac().apply { plugIn(h.app) }
    val usb = h.record("getOutputRoute")
    println("U1 getOutputRoute with speaker, headphones, DAC: $usb")
    // Robolectric reports no primary output rate, so the property is absent.
    assertEquals(mapOf("type" to "usb", "name" to "Hi-Res DAC", "mixerSampleRate" to 48_000), usb)

    // After unplugging the DAC and leaving only the speaker, the route falls back to
    // builtin_speaker.
    dac.unplug(h.app)
    shadowOf(h.audioManager).setOutputDevices(listOf(speaker))
    val builtin = h.record("getOutputRoute")!!
    println("U1 getOutputRoute with the speaker alone: $builtin")
    // An unnamed port's product name is the device model (Build.MODEL), as on a phone.
    assertEquals(mapOf("type" to "builtin_speaker", "name" to Build.MODEL, "mixerSampleRate" to 48_000), builtin)
  }

  @Test
  fun u2UsbAudioDeviceIsReadFromItsDescriptorsAndClock() {
    // With no USB device attached, the result is null rather than an empty map.
    assertNull(h.call("getUsbAudioDevice"))

    // A granted UAC2 DAC yields its rates and bit depths from its descriptors, along with a
    // feedback endpoint.
    val uac2 = uac2Dac().apply { plugIn(h.app) }
    val info = h.record("getUsbAudioDevice")
    println("U2 UAC2 DAC, granted: $info")
    assertEquals(
      mapOf(
        "vendorId" to 0x20B1, "productId" to 0x3008, "productName" to "Hi-Res DAC", "uacVersion" to 2,
        "supportedRates" to listOf(44_100, 48_000, 88_200, 96_000, 176_400, 192_000),
        "supportedBitDepths" to listOf(16, 24), "hasFeedbackEndpoint" to true,
      ),
      info,
    )
    uac2.unplug(h.app)

    val uac1 = uac1Dac().apply { plugIn(h.app) }
    val uac1Info = h.record("getUsbAudioDevice")!!
    println("U2 UAC1 DAC, granted: $uac1Info")
    // The UAC1 DAC gives version 1, two rates, 16 bits only and no feedback endpoint.
    assertEquals(listOf(1, listOf(44_100, 48_000), listOf(16), false),
      listOf(uac1Info["uacVersion"], uac1Info["supportedRates"], uac1Info["supportedBitDepths"], uac1Info["hasFeedbackEndpoint"]))
    uac1.unplug(h.app)

    // Without permission, only the USB device's ids and name are read: the version is 0 and the
    // lists are empty.
    uac2Dac().plugIn(h.app, permission = false)
    val denied = h.record("getUsbAudioDevice")
    println("U2 UAC2 DAC, no permission: $denied")
    assertEquals(
      mapOf(
        "vendorId" to 0x20B1, "productId" to 0x3008, "productName" to "Hi-Res DAC", "uacVersion" to 0,
        "supportedRates" to emptyList<Int>(), "supportedBitDepths" to emptyList<Int>(), "hasFeedbackEndpoint" to false,
      ),
      denied,
    )
  }

  @Test
  fun u3CapabilityAndStrategyFollowTheSdkAndUsbHostFeature() {
    // At SDK 35 with USB host, the strategy is framework; at SDK 33 without it, native-ndk. Both
    // conditions change together here.
    shadowOf(h.app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
    val capability = h.record("getBitPerfectCapability")
    println("U3 at SDK 35 with USB host: $capability, strategy ${h.call("getBitPerfectStrategy")}")
    assertEquals(mapOf("androidVersion" to 35, "hasApi34Mixer" to true, "usbHostSupported" to true), capability)
    assertEquals("framework", h.call("getBitPerfectStrategy"))

    shadowOf(h.app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, false)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
    try {
      val older = h.record("getBitPerfectCapability")
      println("U3 at SDK 33 without USB host: $older, strategy ${h.call("getBitPerfectStrategy")}")
      assertEquals(mapOf("androidVersion" to 33, "hasApi34Mixer" to false, "usbHostSupported" to false), older)
      assertEquals("native-ndk", h.call("getBitPerfectStrategy"))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun u4FrameworkBitPerfectSetsAndClearsTheUsbMixerAttribute() {
    // With no DAC attached, nothing is applied.
    assertEquals("no-usb-device", h.record("setFrameworkBitPerfect", true, 96_000.0)!!["status"])

    val dac = uac2Dac().apply { plugIn(h.app) }
    // Builds a 24-bit packed stereo mixer attribute at the given rate and mixer behaviour.
    fun attribute(rate: Int, behavior: Int) = AudioMixerAttributes.Builder(
      AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_24BIT_PACKED)
        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build(),
    ).setMixerBehavior(behavior).build()
    val (cd, hiRes) = listOf(44_100, 96_000).map { attribute(it, AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT) }
    val mixed = attribute(48_000, AudioMixerAttributes.MIXER_BEHAVIOR_DEFAULT)
    // The shadow mixer offers three attributes on the DAC: 48000 mixed, 44100 and 96000
    // bit-perfect.
    Shadow.extract<DeviceAudioMixer>(h.audioManager).offer(dac.output, listOf(mixed, cd, hiRes))
    val media = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()
    fun preferredRate() = h.audioManager.getPreferredMixerAttributes(media, dac.output)?.format?.sampleRate

    // A bit-perfect attribute at exactly 96000 becomes the preferred mixer attribute for media.
    val exact = h.record("setFrameworkBitPerfect", true, 96_000.0)
    println("U4 enable at 96000: $exact, preferred rate ${preferredRate()}")
    assertEquals(mapOf("status" to "applied", "bitPerfectAvailable" to true, "applied" to true), exact)
    assertEquals(96_000, preferredRate())

    // 48000 is offered only as a mixed (non bit-perfect) attribute.
    val fallback = h.record("setFrameworkBitPerfect", true, 48_000.0)
    println("U4 enable at 48000: $fallback, preferred rate ${preferredRate()}")
    assertEquals("applied-rate-mismatch-fallback", fallback!!["status"])
    // The fallback sets the bit-perfect 44100 attribute instead.
    assertEquals(44_100, preferredRate())

    // Disabling clears the preference, so the preferred attribute reads null.
    val cleared = h.record("setFrameworkBitPerfect", false, 0.0)
    println("U4 disable: $cleared, preferred rate ${preferredRate()}")
    assertEquals(mapOf("status" to "cleared", "bitPerfectAvailable" to false, "applied" to true), cleared)
    assertNull(preferredRate())
  }

  /** The global EQ's effect, as FlacdiumAudioMultibandEq holds it. */
  private fun effect() = FlacdiumAudioMultibandEq::class.java.getDeclaredField("dynamicsProcessor")
    .apply { isAccessible = true }.get(null) as DynamicsProcessing?

  private fun curve(effect: DynamicsProcessing) = (0 until effect.getPreEqByChannelIndex(0).bandCount).map {
    effect.getPreEqBandByChannelIndex(0, it).let { band -> band.cutoffFrequency.toDouble() to band.gain.toDouble() }
  }

  @Test
  fun u5GlobalEqPutsTheCurveOnTheOutputMix() {
    assertEquals(true, h.call("isEqSupported"))
    assertEquals(true, h.call("setEqBands", listOf(3.0, -2.0, 6.0)))
    assertEquals(true, h.call("setEqPreamp", -4.0))
    // While the EQ is disabled, bands and preamp are only stored and no effect exists.
    assertNull("stored only while disabled", effect())

    assertEquals(true, h.call("setEqEnabled", true))
    val first = effect()!!
    println("U5 enabled: bands ${curve(first)}, input gain ${first.getInputGainByChannelIndex(0)}, enabled ${first.enabled}")
    // Three bands are spaced logarithmically from 20 to 20000 Hz: the middle one is √(20 × 20000)
    // ≈ 632.456.
    assertEquals(listOf(20.0, 632.456, 20_000.0), curve(first).map { Math.round(it.first * 1000) / 1000.0 })
    assertEquals(listOf(3.0, -2.0, 6.0), curve(first).map { it.second })
    // The preamp becomes the input gain, on channel 1 as well as channel 0.
    assertEquals(listOf(-4f, true), listOf(first.getInputGainByChannelIndex(1), first.enabled))

    assertEquals(true, h.call("setEqBands", listOf(1.0, 2.0)))
    assertEquals(true, h.call("setEqPreamp", -1.0))
    // Changing the settings while enabled builds a new effect: two bands sit at 20 and 20000 Hz,
    // and the old effect is released.
    val second = effect()!!
    println("U5 reapplied: bands ${curve(second)}, input gain ${second.getInputGainByChannelIndex(0)}")
    assertEquals(listOf(20.0 to 1.0, 20_000.0 to 2.0), curve(second))
    assertEquals(-1f, second.getInputGainByChannelIndex(0))
    assertThrows("the replaced effect is released", IllegalStateException::class.java) { first.enabled }

    // An empty band list is refused with false.
    assertEquals(false, h.call("setEqBands", emptyList<Double>()))
    // Destroying the module releases the effect and clears the field.
    h.usb.destroy()
    assertNull(effect())
    assertThrows("OnDestroy releases it", IllegalStateException::class.java) { second.enabled }
  }

  @Test
  fun u6DeviceChangesAreSentWhileObserved() {
    h.usb.create()
    h.idle()
    // Android reports the present devices to a callback as it is registered.
    println("U6 after OnCreate: ${h.events}")
    assertEquals(1, h.events.size)
    val dac = uac2Dac().apply { plugIn(h.app) }
    h.idle()
    println("U6 after OnCreate, DAC plugged in: ${h.events}")
    // One plug-in fires both the device callback and the attach broadcast.
    assertEquals(List(3) { "onAudioDevicesChanged" }, h.events)

    // While unobserved, unplugging sends nothing, so the count stays at 3.
    h.usb.stopObserving("onAudioDevicesChanged")
    dac.unplug(h.app)
    h.idle()
    assertEquals(3, h.events.size)

    // Restarting observation, adding headphones and a detach broadcast bring three more events,
    // for 6 in total.
    h.usb.startObserving("onAudioDevicesChanged")
    shadowOf(h.audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), true)
    h.idle()
    h.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
    h.idle()
    println("U6 events after OnStopObserving, unplug, OnStartObserving, headphones, detach broadcast: ${h.events}")
    assertEquals(6, h.events.size)
  }

  @Test
  fun descriptorParsingStopsAtABadLengthAndReadsPacketSizesAndContinuousRanges() {
    // The format descriptor (CS_INTERFACE 0x24, FORMAT_TYPE 0x02) gives a 4-byte subslot with 24
    // bits.
    val iso = uac2Control() + audioInterface(1, 1, 0x02, 1, 0x20) + bytes(6, 0x24, 0x02, 0x01, 4, 24)
    // A zero-length descriptor ends parsing: the endpoint after it is not read.
    val zero = UsbAudioDescriptorParser.parse(configuration(1, iso, bytes(0, 0x05), endpoint(0x01, 0x05, 0x0310)))
    // The bit depth was read before the zero-length descriptor, but the endpoint after it was not,
    // so the data endpoint stays 0.
    assertEquals(listOf(0, setOf(24)), listOf(zero.altSettings.single().isoDataEndpoint, zero.bitDepths))
    // Bits 12..11 of wMaxPacketSize add transactions per microframe: 0x0A00 is 2 x 512 bytes.
    val highBandwidth = UsbAudioDescriptorParser.parse(configuration(1, iso, endpoint(0x01, 0x05, 0x0A00)))
    // Of 0x0A00, the low 11 bits give 512 and bits 12..11 add one transaction: 2 × 512 = 1024.
    assertEquals(1024, highBandwidth.altSettings.single().isoMaxPacketSize)

    // A UAC1 format with a continuous range (bSamFreqType 0) gives the standard rates inside it.
    val uac1 = configuration(
      1, audioInterface(0, 0, 0x01, 0, 0), bytes(9, 0x24, 0x01, 0x00, 0x01, 0x1E, 0x00, 1, 1),
      audioInterface(1, 1, 0x02, 0, 0), bytes(14, 0x24, 0x02, 0x01, 2, 3, 24, 0, 0x44, 0xAC, 0x00, 0x00, 0x77, 0x01),
    )
    val continuous = UsbAudioDescriptorParser.parse(uac1)
    // The continuous range yields only the standard rates inside it, so 176400 and 192000 are left
    // out.
    assertEquals(listOf(44_100, 48_000, 88_200, 96_000), continuous.sampleRates.sorted())
    // A descriptor that claims more bytes than are left is not read at all.
    val truncated = UsbAudioDescriptorParser.parse(uac1.copyOf(uac1.size - 2))
    // The version still reads 1 from the control header before the cut, but the overrunning format
    // descriptor gives no bits or rates.
    assertEquals(listOf(1, emptySet<Int>(), emptySet<Int>()), listOf(truncated.uacVersion, truncated.bitDepths, truncated.sampleRates))
  }
}

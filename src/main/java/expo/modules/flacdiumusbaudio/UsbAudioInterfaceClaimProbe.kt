/*
 * Finds the first attached USB audio device and obtains USB permission for it, asking the user
 * through a broadcast-backed PendingIntent when needed. It then picks an AudioStreaming interface
 * and passes the file descriptor of an opened connection to the native claim probe. Each early
 * exit and caught exception becomes a status string in a UsbInterfaceProbeResultRecord built by
 * result(), so callers get a record instead of an exception. The connection opened for the native
 * call is closed in the finally block, whether the probe returns or throws.
 */
package expo.modules.flacdiumusbaudio

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

private const val LOG_TAG = "FlacdiumUsbProbe"

private const val ACTION_USB_PERMISSION = "expo.modules.flacdiumusbaudio.USB_PERMISSION"

object UsbAudioInterfaceClaimProbe {
    private const val USB_CLASS_AUDIO = 0x01
    private const val SUBCLASS_AUDIOSTREAMING = 0x02

    suspend fun probe(context: Context): UsbInterfaceProbeResultRecord {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return result("no-usb-manager")

        // If enumerating devices throws, the probe treats it the same as finding no device and
        // returns the status no-device.
        val device = try {
            usbManager.deviceList.values.firstOrNull {
                UsbAudioDeviceResolver.isUsbAudioDevice(it)
            }
        } catch (_: Throwable) {
            null
        } ?: return result("no-device")

        if (usbManager.hasPermission(device)) {
            Log.i(LOG_TAG, "permission: already-granted")
        } else {
            // If the permission request fails or throws, the probe counts it as denied and stops
            // with need-permission-denied.
            val granted = try {
                requestPermission(context, usbManager, device)
            } catch (_: Throwable) {
                false
            }
            Log.i(LOG_TAG, "permission: requested->${if (granted) "granted" else "denied"}")
            if (!granted) return result("need-permission-denied")
        }

        val ifaceNum = findStreamingInterfaceNumber(device)
            ?: return result("no-streaming-interface")

        // If the resolver fails, the result carries UAC version 0 and an empty rate list, and the
        // probe still goes on to open the device.
        val dacInfo = try {
            UsbAudioDeviceResolver.resolve(context)
        } catch (_: Throwable) {
            null
        }
        val uacVersion = dacInfo?.uacVersion ?: 0
        val rates = dacInfo?.supportedRates ?: emptyList<Int>()

        var conn: UsbDeviceConnection? = null
        return try {
            // This return inside try still runs finally, but conn is still null at that point, so
            // nothing is closed.
            conn = usbManager.openDevice(device)
                ?: return result("open-failed", ifaceNum, uacVersion, rates)

            val r = UsbInterfaceProbe.nativeProbeClaim(conn.fileDescriptor, ifaceNum)
            Log.i(LOG_TAG, "probeInterfaceClaim iface=$ifaceNum result=$r")
            result("ok", ifaceNum, uacVersion, rates, nativeResult = r)
        } catch (e: Throwable) {
            Log.i(LOG_TAG, "probeInterfaceClaim failed: ${e.message}")
            // The exception message is folded into the status, so a null message gives error:null.
            result("error:${e.message}", ifaceNum, uacVersion, rates)
        } finally {
            conn?.close()
        }
    }

    /** Prefers an AudioStreaming interface with a non-zero alternate setting, else the first one found. */
    private fun findStreamingInterfaceNumber(device: UsbDevice): Int? {
        var firstAudioInterface: Int? = null
        // Example: for AudioStreaming interfaces id 1 alt 0 followed by id 1 alt 1, the loop
        // returns 1 at the second one. If only alt 0 entries exist, the first such id is returned.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass != USB_CLASS_AUDIO) continue
            if (iface.interfaceSubclass == SUBCLASS_AUDIOSTREAMING) {
                if (iface.alternateSetting != 0) return iface.id
                if (firstAudioInterface == null) firstAudioInterface = iface.id
            }
        }
        return firstAudioInterface
    }

    internal suspend fun requestPermission(
        context: Context,
        usbManager: UsbManager,
        device: UsbDevice,
    ): Boolean = suspendCancellableCoroutine { cont ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Other broadcasts are ignored. The receiver unregisters itself on the first
                // matching broadcast, so it handles at most one answer.
                if (intent == null || intent.action != ACTION_USB_PERMISSION) return
                try { context.unregisterReceiver(this) } catch (_: Throwable) {}
                // If cancellation has already completed the continuation, resuming it a second
                // time would throw.
                if (!cont.isActive) return
                // Falls back to asking UsbManager directly when the extra is missing or false.
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ||
                    usbManager.hasPermission(device)
                cont.resume(granted)
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // From API 33 the receiver is registered as not exported. The answer still reaches it
        // through the package-scoped PendingIntent below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }
        cont.invokeOnCancellation { try { context.unregisterReceiver(receiver) } catch (_: Throwable) {} }
        // From API 31 a PendingIntent needs an explicit mutability flag. It is mutable so the
        // system can add the grant extra to the intent.
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else 0
        val pi = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            piFlags,
        )
        // The continuation resumes only from onReceive, and nothing here times out, so the
        // coroutine waits until the user answers or the caller cancels.
        usbManager.requestPermission(device, pi)
    }

    /**
     * Defaults mark values not yet known: interface -1, UAC version 0, no rates, and no native
     * result.
     */
    private fun result(
        status: String,
        interfaceNumber: Int = -1,
        uacVersion: Int = 0,
        supportedRates: List<Int> = emptyList(),
        nativeResult: String? = null,
    ): UsbInterfaceProbeResultRecord =
        UsbInterfaceProbeResultRecord().apply {
            this.status = status
            this.interfaceNumber = interfaceNumber
            this.uacVersion = uacVersion
            this.supportedRates = supportedRates
            this.nativeResult = nativeResult
        }
}

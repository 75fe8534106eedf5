// Stand-in for expo-modules-core's AppContext (the Expo module host cannot run here):
// only the members the modules use.
package expo.modules.kotlin

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppContext(val reactContext: Context?) {
  /** Where the modules launch their background work, as Expo's own modules queue. */
  val modulesQueue: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}

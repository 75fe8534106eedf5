/*
 * Loads both modules as the host would, with an AppContext over the Robolectric application, then
 * calls one function of each through its definition and checks its name and answer.
 */
package expo.modules

import expo.modules.flacdiumaudioengine.FlacdiumAudioEngineModule
import expo.modules.flacdiumusbaudio.FlacdiumUsbAudioModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModulesLoadTest {
  /**
   * Unlike the example's host, no create() is called: the definition alone is enough to look up
   * and call functions.
   */
  private fun load(module: Module) = module.run {
    appContext = AppContext(RuntimeEnvironment.getApplication())
    definition()
  }

  @Test
  fun bothModulesLoadAndAnswerThroughTheirDefinitions() {
    val usb = load(FlacdiumUsbAudioModule())
    assertEquals("FlacdiumUsbAudio", usb.name)
    assertEquals("framework", usb.call("getBitPerfectStrategy"))

    val engine = load(FlacdiumAudioEngineModule())
    assertEquals("FlacdiumAudioEngine", engine.name)
    // A JavaScript number arrives as a Double.
    val key = engine.call("generateRandomBytes", 32.0) as String
    // 32 bytes make 44 Base64 characters: 32 = 10 × 3 + 2, so 11 groups of four, the last padded
    // with one '='.
    assertEquals(44, key.length)
    assertEquals(32, Base64.getDecoder().decode(key).size)
  }
}

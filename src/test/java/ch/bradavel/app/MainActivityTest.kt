/*
 * Checks that opening MainActivity applies AppTheme, shows the main component, registers exactly
 * the two Expo modules and sets BradavelAnrufModule.instanz. It also checks what a back press does
 * depending on the SDK.
 */
package ch.bradavel.app

import android.os.Build
import android.view.ViewGroup
import ch.bradavel.AppTestBasis
import ch.bradavel.anruf.BradavelAnrufModule
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class MainActivityTest : AppTestBasis() {

  @Test
  fun oeffnenStartetHauptkomponenteUndModule() {
    val aktivitaet = oeffnen().get()
    assertEquals(R.style.AppTheme, shadowOf(aktivitaet).callGetThemeResId())
    // The delegate's onCreate sets a plain view tagged with the component name as the content's
    // first child.
    assertEquals("main", aktivitaet.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
    assertEquals(setOf("BradavelAnruf", "BradavelBewegung"), AppContext.current!!.modules.keys)
    assertNotNull(BradavelAnrufModule.instanz)
  }

  @Test
  fun zurueck() {
    val aktivitaet = oeffnen().get()
    // On Android 11 (R) a back press must leave the activity running, while on the default SDK it
    // finishes it.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      aktivitaet.onBackPressed()
      assertFalse(aktivitaet.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    aktivitaet.onBackPressed()
    assertTrue(aktivitaet.isFinishing)
  }
}

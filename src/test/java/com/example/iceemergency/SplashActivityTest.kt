/*
 * Tests SplashActivity's permission gate for camera, phone calls and notifications. With all three
 * granted it starts MainActivity and finishes. When the result comes back with a denial, or empty,
 * it shows a non-cancelable 'Permessi Obbligatori' dialog, whose buttons open the app's settings
 * page or finish the splash. Starts are read from Robolectric's queue, so each assertNull proves
 * there was no further start.
 */
package com.example.iceemergency

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val permessi = arrayOf(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)

    // A splash waiting on the system's permission request, whose own start is already taken.
    private fun splashInAttesa() = Robolectric.buildActivity(SplashActivity::class.java).setup()
        .also { shadowOf(it.get()).nextStartedActivity }

    private fun SplashActivity.rispondi(vararg esiti: Int) {
        val richiesta = shadowOf(this).lastRequestedPermission
        // Replays the last recorded request with one result per permission, in the order the
        // request listed them.
        onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, esiti)
    }

    @Test
    fun permessiConcessiApronoMainActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permessi)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun permessoNegatoMostraDialogoObbligatorio() {
        val controller = splashInAttesa()
        val splash = controller.get()
        // Only the second permission is denied, and that alone brings up the dialog.
        splash.rispondi(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)

        val dialog = ultimoDialog()
        assertEquals("Permessi Obbligatori", dialog.titolo())
        assertFalse(shadowOf(dialog).isCancelable)
        assertNull(shadowOf(splash).nextStartedActivity)
        dialog.premi(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).nextStartedActivity.action)

        // Back from the settings with everything granted opens the main screen.
        shadowOf(splash.application).grantPermissions(*permessi)
        // Pausing and resuming models the return from settings; the check in onResume sees the new
        // grants.
        controller.pause().resume()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun permessiConcessiNelDialogoApronoMainActivityUnaVolta() {
        val controller = splashInAttesa()
        val splash = controller.get()
        controller.pause() // the system dialog covers the splash
        shadowOf(splash.application).grantPermissions(*permessi)
        splash.rispondi(*IntArray(permessi.size) { PackageManager.PERMISSION_GRANTED })
        controller.resume() // the result arrives before onResume
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        // The permission result and onResume both see everything granted, yet MainActivity is
        // started only once.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun richiestaInterrottaNonApreMainActivity() {
        val splash = splashInAttesa().get()
        val richiesta = shadowOf(splash).lastRequestedPermission
        // An interrupted request comes back with no result data: an empty map.
        splash.activityResultRegistry.dispatchResult(richiesta.requestCode, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(splash).nextStartedActivity)
        val dialog = ultimoDialog()
        assertEquals("Permessi Obbligatori", dialog.titolo())
        dialog.premi(AlertDialog.BUTTON_NEGATIVE) // "Esci"
        assertTrue(splash.isFinishing)
    }
}

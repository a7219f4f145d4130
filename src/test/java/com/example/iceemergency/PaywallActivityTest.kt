/*
 * Runs PaywallActivity against a local HTTP server from LicenseServerStub, whose address goes into
 * the ice.license.server system property before each test and is cleared afterwards. Opening the
 * screen sends verify_license.php with the device's ANDROID_ID, so apri waits for that request and
 * its reply. Later presses either reach the server, whose recorded requests and purchase intents
 * are compared, or stop at an input check that only shows a toast.
 */
package com.example.iceemergency

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.example.iceemergency.stubs.LicenseServerStub
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaywallActivityTest {
    /**
     * JUnit creates one instance per test, so each test gets its own server, which ferma stops.
     */
    private val server = LicenseServerStub.avvia()

    @Before
    fun puntaLoStandIn() {
        System.setProperty("ice.license.server", server.indirizzo)
        // A fixed ANDROID_ID makes device_id predictable in every request: device-42.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-42")
    }

    @After
    fun ferma() {
        server.ferma()
        System.clearProperty("ice.license.server")
    }

    private fun apri(): PaywallActivity {
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java).setup().get()
        aspettaFinche { server.richieste.isNotEmpty() }
        lasciaRispondere()
        return paywall
    }

    private fun PaywallActivity.scrivi(id: Int, testo: String) = findViewById<EditText>(id).setText(testo)
    private fun PaywallActivity.premi(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun laVerificaAllAperturaLasciaNascostaLaCardLicenza() {
        assertEquals(View.GONE, apri().findViewById<View>(R.id.cardLicenzaAttiva).visibility)
        // single() also fails if opening sent more than one request.
        assertEquals("verify_license.php" to mapOf("device_id" to "device-42"), server.richieste.single())
    }

    @Test
    fun attivareUnCodiceMostraIlRifiutoDelServer() {
        val paywall = apri()
        paywall.scrivi(R.id.etCodiceLicenza, "ABC-123")
        paywall.premi(R.id.btnAttivaCodice)
        // The reply arrives asynchronously, so the test polls for the toast instead of asserting
        // straight away.
        aspettaFinche { ultimoToast() == "Nessuna licenza valida per questo dispositivo" }
        assertEquals("ABC-123", server.richieste.last().second["codice_licenza"])
        assertEquals("1.0", server.richieste.last().second["app_version"])
    }

    @Test
    fun acquistaRegistraLIntentoPoiAprePaypal() {
        val paywall = apri()
        paywall.scrivi(R.id.etEmailPersonaleNuovo, " anna+ice@example.com ")
        paywall.premi(R.id.btnPaypal)
        var paypal: Intent? = null
        // The purchase intent must reach the server before PayPal opens. The first activity
        // started is kept in paypal.
        aspettaFinche { shadowOf(paywall).nextStartedActivity?.also { paypal = it } != null }
        assertEquals(listOf(LicenseServerStub.IntentoAcquisto("anna+ice@example.com", "device-42")), server.intentiAcquisto)
        assertEquals(Intent.ACTION_VIEW, paypal!!.action)
        // The trimmed email goes into the custom parameter. In the raw query, + and @ are encoded
        // as %2B and %40, so it decodes back unchanged.
        assertEquals("anna+ice@example.com", Uri.parse(paypal!!.dataString).getQueryParameter("custom"))
        assertTrue(paypal!!.dataString!!.contains("custom=anna%2Bice%40example.com"))
    }

    @Test
    fun unInputNonValidoDaSoloUnToast() {
        val paywall = apri()
        paywall.scrivi(R.id.etEmailPersonaleNuovo, "non-una-email")
        paywall.premi(R.id.btnPaypal)
        assertEquals("Inserisci un'email personale valida", ultimoToast())

        paywall.scrivi(R.id.etEmailPersonaleRipristino, "anna@example.com")
        paywall.scrivi(R.id.etEmailPaypalRipristino, "anna@")
        paywall.premi(R.id.btnVerificaLicenza)
        assertEquals("Inserisci entrambe le e-mail in un formato valido", ultimoToast())

        paywall.premi(R.id.btnAttivaCodice)
        assertEquals("Inserisci un codice valido", ultimoToast())

        lasciaRispondere()
        assertEquals(1, server.richieste.size) // only the check made on opening
        assertNull(shadowOf(paywall).nextStartedActivity)
    }

    @Test
    fun senzaServerCompareErroreRete() {
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so the connection fails and the screen must show a network error.
        val portaChiusa = ServerSocket(0).use { it.localPort }
        System.setProperty("ice.license.server", "http://127.0.0.1:$portaChiusa/app_api")
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java).setup().get()
        paywall.scrivi(R.id.etEmailPersonaleRipristino, "anna@example.com")
        paywall.scrivi(R.id.etEmailPaypalRipristino, "anna.paypal@example.com")
        paywall.premi(R.id.btnVerificaLicenza)
        aspettaFinche { ultimoToast()?.startsWith("Errore rete") == true }
    }

    @Test
    fun esciEIndietroChiudonoLApp() {
        val paywall = apri()
        paywall.premi(R.id.btnEsci)
        assertTrue(paywall.isFinishing)
        val altra = apri()
        // Back goes through the dispatcher, the same path as the system back action, and must
        // finish the screen just as Esci does.
        altra.onBackPressedDispatcher.onBackPressed()
        assertTrue(altra.isFinishing)
    }
}

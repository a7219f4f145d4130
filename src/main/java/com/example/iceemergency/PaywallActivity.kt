package com.example.iceemergency

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.card.MaterialCardView

import java.net.URLEncoder

import org.json.JSONObject

class PaywallActivity : AppCompatActivity() {

    companion object {
        // Base address of the licence server for all three calls. The JVM property
        // ice.license.server replaces it; runs under Robolectric point it at the stand-in in stubs/.
        private val SERVER_LICENZE: String
            get() = System.getProperty("ice.license.server") ?: "https://www.license-server.example/app_api"
    }

    private lateinit var cardLicenzaAttiva: MaterialCardView
    private lateinit var tvDettagliLicenza: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)

        // 0. Inizializzazione della card della licenza attiva
        cardLicenzaAttiva = findViewById(R.id.cardLicenzaAttiva)
        tvDettagliLicenza = findViewById(R.id.tvDettagliLicenza)

        // Verifica immediata sul server se questo dispositivo specifico è già registrato e valido
        controllaStatoLicenzaServer()

        // 1. Riferimenti alle viste della Sezione 1 (Nuovo Acquisto)
        val etEmailPersonaleNuovo = findViewById<EditText>(R.id.etEmailPersonaleNuovo)
        val btnPaypal = findViewById<Button>(R.id.btnPaypal)

        // 2. Riferimenti alle viste della Sezione 2 (Verifica / Ripristino)
        val etEmailPersonaleRipristino = findViewById<EditText>(R.id.etEmailPersonaleRipristino)
        val etEmailPaypalRipristino = findViewById<EditText>(R.id.etEmailPaypalRipristino)
        val btnVerificaLicenza = findViewById<Button>(R.id.btnVerificaLicenza)

        // 3. Riferimenti alle viste della Sezione 3 (Codice Licenza)
        val etCodice = findViewById<EditText>(R.id.etCodiceLicenza)
        val btnAttiva = findViewById<Button>(R.id.btnAttivaCodice)

        // 4. Riferimento al tasto uscita in fondo
        val btnEsci = findViewById<Button>(R.id.btnEsci)

        // --- LOGICA SEZIONE 1: NUOVO ACQUISTO ---
        btnPaypal?.setOnClickListener {
            // The text is trimmed before validation, so stray spaces around a valid address still
            // pass and are not sent.
            val emailPersonale = etEmailPersonaleNuovo?.text?.toString()?.trim() ?: ""

            if (Patterns.EMAIL_ADDRESS.matcher(emailPersonale).matches()) {
                // 1. Prima notifichiamo il server silenziosamente (con fallback safe)
                registraIntentoAcquistoServer(emailPersonale) {
                    // 2. Una volta conclusa la richiesta di rete, apriamo PayPal!
                    val emailEncoded = URLEncoder.encode(emailPersonale, "UTF-8")
                    val paypalUrl = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=HOSTED_BUTTON_ID_PLACEHOLDER&custom=$emailEncoded"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(paypalUrl))
                    startActivity(intent)
                }
            } else {
                Toast.makeText(this, "Inserisci un'email personale valida", Toast.LENGTH_SHORT).show()
            }
        }

        // --- LOGICA SEZIONE 2: RIPRISTINO LICENZA ESISTENTE ---
        btnVerificaLicenza?.setOnClickListener {
            val emailPersonale = etEmailPersonaleRipristino?.text?.toString()?.trim() ?: ""
            val emailPaypal = etEmailPaypalRipristino?.text?.toString()?.trim() ?: ""

            if (Patterns.EMAIL_ADDRESS.matcher(emailPersonale).matches() && Patterns.EMAIL_ADDRESS.matcher(emailPaypal).matches()) {
                // Invia i parametri al server per trovare il record ATTIVATO legato a questo device_id
                attivaLicenzaServer(emailPersonale, emailPaypal, "")
            } else {
                Toast.makeText(this, "Inserisci entrambe le e-mail in un formato valido", Toast.LENGTH_SHORT).show()
            }
        }

        // --- LOGICA SEZIONE 3: ATTIVAZIONE CODICE LICENZA ---
        btnAttiva?.setOnClickListener {
            val codice = etCodice?.text?.toString()?.trim() ?: ""
            // Any non-empty code is accepted here; only the server decides whether it is valid.
            if (codice.isNotEmpty()) {
                attivaLicenzaServer("", "", codice)
            } else {
                Toast.makeText(this, "Inserisci un codice valido", Toast.LENGTH_SHORT).show()
            }
        }

        // --- LOGICA USCITA ---
        btnEsci?.setOnClickListener {
            // finishAffinity closes every activity in the task, so exiting never returns to the
            // screen that opened the paywall.
            finishAffinity()
        }

        // --- INTERCETTA IL TASTO INDIETRO ---
        onBackPressedDispatcher.addCallback(this) {
            // Back behaves like the exit button; the paywall cannot be dismissed to reach earlier
            // screens.
            finishAffinity()
        }
    }

    // --- VERIFICA LO STATO DELLA LICENZA SUL SERVER ---
    private fun controllaStatoLicenzaServer() {
        // ANDROID_ID is the only device identity sent, so a license bound to it no longer matches
        // after a factory reset or a change of app signing key.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val url = "$SERVER_LICENZE/verify_license.php"

        val queue: RequestQueue = Volley.newRequestQueue(this)
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            { response ->
                try {
                    val json = JSONObject(response)
                    // The card is shown if either field reports a valid license: status "SUCCESS"
                    // or stato "attiva" in any letter case.
                    val status = json.optString("status")
                    val statoTabella = json.optString("stato") // Estraiamo la validità dalla riga PHP
                    val emailTrovata = json.optString("email_personale")

                    // Controlliamo se la licenza è valida o se è stata flaggata con stato "Attiva"
                    if (status == "SUCCESS" || statoTabella.equals("attiva", ignoreCase = true)) {
                        // MOSTRIAMO la card all'utente
                        cardLicenzaAttiva.visibility = View.VISIBLE
                        tvDettagliLicenza.text = "Licenza associata a: $emailTrovata\nStato: Attiva e Regolare"
                    } else {
                        // Se non c'è nulla a database o questo device non è registrato, nasconde il contenitore
                        cardLicenzaAttiva.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    // A body that is not valid JSON is handled like "no license found", and the
                    // card stays hidden.
                    cardLicenzaAttiva.visibility = View.GONE
                }
            },
            {
                // Errore HTTP o di rete: nasconde la card
                cardLicenzaAttiva.visibility = View.GONE
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // Passa solo il device_id: niente emailPersonale!
                params["device_id"] = deviceId
                return params
            }
        }

        stringRequest.setShouldCache(false)
        // No retry policy is set here, so Volley's default short timeout applies; a slow server
        // simply leaves the card hidden.
        queue.add(stringRequest)
    }

    // --- REGISTRA L'INTENTO DI ACQUISTO SUL SERVER ---
    private fun registraIntentoAcquistoServer(emailPersonale: String, onComplete: () -> Unit) {
        // 1. Recupero l'ANDROID_ID in automatico
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // 2. Endpoint di registrazione dell'intento
        val url = "$SERVER_LICENZE/register_purchase_intent.php"

        val queue: RequestQueue = Volley.newRequestQueue(this)
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            { response ->
                Log.d("VolleySuccess", "Intento salvato: $response")
                // Volley delivers this callback on the main thread, which is why startActivity in
                // onComplete can run directly here.
                onComplete() // Sblocca PayPal
            },
            { error ->
                Log.e("VolleyError", "Errore registraIntento: ", error)
                // The error path also calls onComplete, so PayPal opens even when the server is
                // unreachable and no purchase intent gets saved.
                onComplete() // Sblocca PayPal comunque
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["email_personale"] = emailPersonale
                params["device_id"] = deviceId
                return params
            }

            // User-Agent di un browser Firefox mobile
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["User-Agent"] = "Mozilla/5.0 (Android; Mobile; rv:120.0) Gecko/120.0 Firefox/120.0"
                return headers
            }
        }

        stringRequest.setShouldCache(false)
        queue.add(stringRequest)
    }

    // --- FUNZIONE ATTIVAZIONE LICENZA SUL SERVER ---
    private fun attivaLicenzaServer(emailPersonale: String, emailPaypal: String, codice: String) {
        // 1. Recupero dell'ANDROID_ID del dispositivo
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // 2. Recupero automatico della versione dalla risorsa testuale del tuo progetto
        val rawVersion = getString(R.string.footer_version_text)
        // Only the literal "Vers." prefix is removed, so "Vers. 1.2.3" becomes "1.2.3"; any other
        // format is sent as it stands.
        val appVersion = rawVersion.replace("Vers.", "").trim()

        // 3. Endpoint del server
        val url = "$SERVER_LICENZE/verify_license.php"

        val queue: RequestQueue = Volley.newRequestQueue(this)

        // 4. Chiamata Volley
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            { response ->
                try {
                    Log.d("VolleyResponse", "Risposta: $response")
                    val json = JSONObject(response)
                    val status = json.optString("status")

                    if (status == "SUCCESS") {
                        Toast.makeText(this, "Licenza attivata con successo!", Toast.LENGTH_LONG).show()

                        cardLicenzaAttiva.visibility = View.VISIBLE
                        tvDettagliLicenza.text = "Licenza attivata con successo su questo dispositivo."

                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                        // Finishing the paywall means Back from MainActivity does not come back
                        // here after a successful activation.
                        finish()
                    } else {
                        // The server's message is shown as it is; the fallback text only appears
                        // when the "message" key is absent.
                        val message = json.optString("message", "Nessuna licenza trovata o codice non valido")
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Errore nella risposta del server", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                val causa = if (error.networkResponse != null) {
                    "HTTP ${error.networkResponse.statusCode}"
                } else if (error.cause != null) {
                    error.cause?.message // Estrae il vero motivo del blocco netto dal sistema
                } else {
                    error.message
                }

                Log.e("VolleyError", "Dettaglio Errore: ", error)
                Toast.makeText(this, "Errore rete: $causa", Toast.LENGTH_LONG).show()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["device_id"] = deviceId
                params["app_version"] = appVersion

                // Empty strings mean "not provided": restore sends both emails and no code, code
                // activation sends only the code, and device_id and app_version are always sent.
                if (codice.isNotEmpty()) {
                    params["codice_licenza"] = codice
                }
                if (emailPersonale.isNotEmpty()) {
                    params["email_personale"] = emailPersonale
                }
                if (emailPaypal.isNotEmpty()) {
                    params["email_paypal"] = emailPaypal
                }
                return params
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                // User-Agent di un browser Firefox mobile
                headers["User-Agent"] = "Mozilla/5.0 (Android; Mobile; rv:120.0) Gecko/120.0 Firefox/120.0"
                return headers
            }
        }

        // Imposta un timeout di 15 secondi e un solo nuovo tentativo
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                15000, // Timeout 15 secondi
                1,     // Numero di nuovi tentativi
                1.0f   // Moltiplicatore
            )
        )
        stringRequest.setShouldCache(false) // Disabilita cache per questa richiesta

        // With multiplier 1.0, Volley doubles the timeout on the retry, so a silent server can
        // take about 15 s + 30 s before the error callback runs.
        queue.add(stringRequest)
    }
}

/*
 * Runs a PIN keypad lock screen whose title, prompt, biometric button and forgot-PIN link are set
 * from the "mode" intent extra, which defaults to unlock. Digit, delete, biometric and forgot-PIN
 * clicks go to listener objects built with this activity. The PIN buffer and mode are public so
 * code holding the activity can read and change them alongside the helpers updateDots, shakeDots
 * and resetPinWithMessage. In unlock mode with strong biometrics available, the system prompt
 * opens automatically, and success runs LockActions with code 0.
 */
package site.bravotia.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.core.ActivityHost
import app.core.AppPreferencesState
import app.core.KeypadClickListener
import app.core.LockActions
import app.core.LockKeypadListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * PIN lock screen with optional biometric unlock.
 * Runs in one of three modes: "setup", "verify" or "unlock".
 */
class LockActivity : ActivityHost() {

    /**
     * Both views are assigned in onCreate, so calling updateDots or shakeDots before then throws
     * on the uninitialized lateinit property.
     */
    lateinit var promptView: TextView
    lateinit var dotsRow: LinearLayout
    /**
     * Holds the digits entered so far, and its length decides how many dots show ticks. shakeDots
     * and resetPinWithMessage empty it.
     */
    @JvmField val pinBuffer = StringBuilder()

    // "setup" = first launch, "verify" = confirm PIN, "unlock" = normal locked
    @JvmField var mode = "unlock"
    @JvmField var pendingPin: String? = null
    @JvmField var authInProgress = false

    /**
     * Main-looper handler, used here to defer the automatic biometric prompt.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)

        // An unknown string falls into the else branch below and gets unlock controls, while the
        // back handler and shakeDots still compare against the exact "setup" text.
        mode = intent.getStringExtra("mode") ?: "unlock"

        promptView = findViewById(R.id.lockPrompt)
        dotsRow    = findViewById(R.id.dotsRow)
        val titleView = findViewById<TextView>(R.id.lockTitle)
        val keypad    = findViewById<GridLayout>(R.id.keypad)

        // Keypad digit buttons
        for (i in 0 until keypad.childCount) {
            val child = keypad.getChildAt(i)
            // Each Button child gets its own listener holding that button. Other view types in the
            // grid get no listener.
            if (child is Button) child.setOnClickListener(LockKeypadListener(this, child))
        }
        // The integer tells apart the three controls sharing this listener type: 0 delete, 1
        // biometric, 2 forgot PIN.
        findViewById<ImageButton>(R.id.btnDelete).setOnClickListener(KeypadClickListener(this, 0))

        val btnBiometric = findViewById<ImageButton>(R.id.btnBiometric)
        val forgotPin    = findViewById<TextView>(R.id.forgotPin)

        when (mode) {
            "setup" -> {
                titleView.setText(R.string.setup_title)
                promptView.setText(R.string.setup_lock_prompt)
                forgotPin.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift between modes.
                btnBiometric.visibility = View.INVISIBLE
            }
            "verify" -> {
                promptView.setText(R.string.verify_pin_prompt)
                forgotPin.visibility = View.GONE
                btnBiometric.visibility = View.INVISIBLE
            }
            else -> { // "unlock"
                // The click listener is attached even when the button is hidden, but an invisible
                // view receives no clicks.
                btnBiometric.visibility = if (isBiometricEnabled()) View.VISIBLE else View.INVISIBLE
                btnBiometric.setOnClickListener(KeypadClickListener(this, 1))
                forgotPin.setOnClickListener(KeypadClickListener(this, 2))
            }
        }

        // Back is disabled in setup, backs out in verify/unlock
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Because the callback is enabled, returning here consumes the back press, so the
                // screen cannot be left in setup.
                if (mode == "setup") return
                finish()
            }
        })

        updateDots()

        // Offer biometric unlock right away on a normal unlock
        if (mode == "unlock" && isBiometricEnabled()) {
            // Posting lets onCreate finish before the prompt is shown.
            mainHandler.post { showBiometricPrompt() }
        }
    }

    // ── Biometric ────────────────────────────────────────────────────────────

    /**
     * Shows the system biometric prompt (strong biometrics only).
     * The negative button leaves the user on the PIN keypad.
     */
    fun showBiometricPrompt() {
        // The negative button reuses the verify-PIN prompt string as its label.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.scanner_title))
            .setNegativeButtonText(getString(R.string.verify_pin_prompt))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        val uiExecutor = ContextCompat.getMainExecutor(this)
        val prompt     = BiometricPrompt(this, uiExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                LockActions(this@LockActivity, 0).run()   // Biometric success → open app without PIN entry
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Cancellation closes the activity.
                when (errorCode) {
                    // Pressing the negative button reports ERROR_NEGATIVE_BUTTON, which is not
                    // listed, so the activity stays open on the keypad.
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_CANCELED -> finish()
                }
                // All other errors → stay on keypad, let user try PIN
            }
            override fun onAuthenticationFailed() {
                // A non-matching finger leaves the keypad up for another try or PIN entry.
            }
        })
        prompt.authenticate(promptInfo)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun isBiometricEnabled(): Boolean {
        // The default of true means biometrics count as enabled until the "bio" preference is
        // written as false.
        return AppPreferencesState.prefs.getBoolean("bio", true) &&
            BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun updateDots() {
        // Dot i shows a tick when i is below the buffer length. For example, 3 entered digits tick
        // dots 0 to 2 and leave the rest undone.
        for (i in 0 until dotsRow.childCount) {
            (dotsRow.getChildAt(i) as ImageView).setImageResource(
                if (i < pinBuffer.length) R.drawable.ic_tick else R.drawable.ic_lock_undone)
        }
        // Tells screen readers the progress, for example "3 / 6". The 6 is fixed and does not
        // follow the number of dots.
        dotsRow.contentDescription = "${pinBuffer.length} / 6"
    }

    fun shakeDots() {
        dotsRow.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // Three chained 60 ms moves (right 18, left 18, back to 0) take about 180 ms, and the
        // ticks stay visible until the last move ends.
        dotsRow.animate().translationX(18f).setDuration(60).withEndAction {
            dotsRow.animate().translationX(-18f).setDuration(60).withEndAction {
                dotsRow.animate().translationX(0f).setDuration(60).withEndAction {
                    // Only setup mode changes the prompt text here. In the other modes it keeps
                    // its text.
                    pinBuffer.setLength(0); updateDots(); if (mode == "setup") promptView.text = getString(R.string.setup_failed)
                }.start()
            }.start()
        }
    }

    fun resetPinWithMessage(msg: String) {
        // The buffer is emptied before updateDots, so every dot redraws as undone.
        pinBuffer.setLength(0); promptView.text = msg; updateDots()
    }
}

/*
 * Derives PIN hashes off the UI thread using PBKDF2-HMAC-SHA256 with 120000 iterations and 256-bit
 * output, and keeps the brute-force counters in the shared preferences. Kind 0 saves a random salt
 * and the resulting hash. The other kind recomputes the hash with the stored salt, compares it in
 * constant time, and updates the fail count and the lock time. Salt and hash are stored as Base64
 * text, so writing and reading must use the same flag.
 */
package app.core;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.LockActivity;

/**
 * kind 0 stores the PIN as a new salted hash and reports through LockActions kind 0. Any other
 * value verifies it and posts a LockActivityRunnable. Runs off the UI thread, so results go back
 * through the activity's handler.
 */
public final class PinVerifier implements Runnable {

    public final int kind;

    public final String pin;

    public final LockActivity activity;

    public PinVerifier(String pin, LockActivity activity, int kind) {
        this.kind = kind;
        this.pin = pin;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            LockActivity lockActivity = this.activity;
            String pin = this.pin;
            switch (this.kind) {
                case 0: {
                    // stores a new PIN as a salted PBKDF2 hash
                    byte[] salt = new byte[16];
                    // Sixteen random bytes give each stored PIN its own salt, so two equal PINs
                    // produce different hashes.
                    new SecureRandom().nextBytes(salt);
                    // Verification decodes with the same NO_WRAP flag.
                    AppPreferencesState.setPinSalt(Base64.encodeToString(salt, Base64.NO_WRAP));
                    char[] chars = pin.toCharArray();
                    Intrinsics.checkNotNullExpressionValue(chars, "toCharArray(...)");
                    // The key length is given in bits, so 256 yields 32 encoded bytes;
                    // verification must use the same iteration count and length to reproduce the
                    // hash.
                    PBEKeySpec spec = new PBEKeySpec(chars, salt, 120000, 256);
                    byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
                            .getEncoded();
                    Intrinsics.checkNotNullExpressionValue(encoded, "getEncoded(...)");
                    AppPreferencesState.setPinHash(Base64.encodeToString(encoded, Base64.NO_WRAP));
                    // Storing a new PIN also clears any earlier failures and any active lockout.
                    AppPreferencesState.setFailCount(0);
                    AppPreferencesState.setLockUntil(0L);
                    lockActivity.mainHandler.post(new LockActions(lockActivity, 0));
                    return;
                }
                default: {
                    // checks the entered PIN against the stored hash
                    SharedPreferences prefs = AppPreferencesState.prefs;
                    if (prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sp");
                        throw null;
                    }
                    // A missing salt or hash means no PIN is set; the attempt then counts as a
                    // mismatch and the counters are left untouched.
                    String saltText = prefs.getString("pin_salt", null);
                    boolean equal;
                    if (saltText != null) {
                        byte[] salt = Base64.decode(saltText, Base64.NO_WRAP);
                        SharedPreferences prefs1 = AppPreferencesState.prefs;
                        if (prefs1 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sp");
                            throw null;
                        }
                        String hashText = prefs1.getString("pin_hash", null);
                        if (hashText != null) {
                            byte[] hash = Base64.decode(hashText, Base64.NO_WRAP);
                            Intrinsics.checkNotNull(salt);
                            char[] chars = pin.toCharArray();
                            Intrinsics.checkNotNullExpressionValue(chars, "toCharArray(...)");
                            PBEKeySpec spec = new PBEKeySpec(chars, salt, 120000, 256);
                            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                                    .generateSecret(spec).getEncoded();
                            Intrinsics.checkNotNullExpressionValue(encoded, "getEncoded(...)");
                            // MessageDigest.isEqual takes the same time no matter where the two
                            // arrays differ.
                            equal = MessageDigest.isEqual(encoded, hash);
                            if (equal) {
                                AppPreferencesState.setFailCount(0);
                                AppPreferencesState.setLockUntil(0L);
                            } else {
                                SharedPreferences prefs2 = AppPreferencesState.prefs;
                                if (prefs2 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("sp");
                                    throw null;
                                }
                                // failed is the count from before this attempt.
                                int failed = prefs2.getInt("failed", 0);
                                int attempts = failed + 1;
                                AppPreferencesState.setFailCount(attempts);
                                // from the fifth failure on: 30 s lockout, doubled per further failure, at most one hour
                                if (attempts >= 5) {
                                    // Example: the 5th failure reads failed as 4, giving a shift
                                    // of 0 and a 30 s lock, and the 6th gives 60 s. The shift is
                                    // capped at 7, and 30000 << 7 is 3840000 ms, which is clamped
                                    // to 3600000 from the 12th failure on.
                                    failed -= 4;
                                    long delay = 30000L << (failed > 7 ? 7 : failed);
                                    long capped = delay > 3600000L ? 3600000L : delay;
                                    // The lock time is an absolute wall-clock value in
                                    // milliseconds, so changing the device clock moves it.
                                    AppPreferencesState.setLockUntil(System.currentTimeMillis() + capped);
                                }
                            }
                        } else {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                    // A result is posted for every outcome, including when no PIN is stored, and
                    // equal carries the verdict.
                    lockActivity.mainHandler.post(new LockActivityRunnable(lockActivity, equal, 0));
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Any exception, such as an unavailable algorithm, leaves run without posting any
            // result.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

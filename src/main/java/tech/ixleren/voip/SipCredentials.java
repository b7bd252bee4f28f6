/*
 * Stores the SIP password encrypted with an AES-GCM key kept in the Android Keystore, in
 * SharedPreferences. Each entry is keyed by server address and username, and holds the IV and
 * ciphertext joined by a dot. save first clears every saved-account entry, so only one account
 * stays stored, and switches auto-login on. read falls back to the separate VALUE and IV entries
 * when no per-account entry exists; save and changeServer remove those entries.
 */
package tech.ixleren.voip;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SipCredentials {
    private static final String ALIAS = "najat-sip-login";
    private static final String VALUE = "sip_password_ciphertext";
    private static final String IV = "sip_password_iv";
    private static final String AUTO = "sip_auto_login";
    private static final String ACCOUNT = "sip_saved:";

    private SipCredentials() {
    }

    /**
     * Returns the existing key under ALIAS, or null when it is missing and create is false; read
     * passes false, so only save ever generates a key.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = (SecretKey) store.getKey(ALIAS, null);
        if (key != null || !create) return key;

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding must match the "AES/GCM/NoPadding" transformation that save and read
        // use.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    static void save(
        SharedPreferences preferences,
        String address,
        String username,
        String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates a random one; getIV() later returns it for
        // storage.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] ciphertext = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        // Entry key is "sip_saved:<address>:<username>", and the value is the Base64 IV, a dot,
        // then the Base64 ciphertext. The Base64 alphabet has no dot, so read can split on the
        // first one.
        SharedPreferences.Editor editor = clearStoredAccounts(preferences)
            .putString("sip_username", username)
            .putBoolean(AUTO, true)
            .putString(ACCOUNT + address + ":" + username,
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "."
                + Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .remove(VALUE)
            .remove(IV);
        // commit() writes synchronously, so a failed write surfaces as an exception instead of
        // being lost.
        if (!editor.commit()) throw new IOException("SIP session could not be saved");
    }

    static boolean autoLogin(SharedPreferences preferences) {
        // If the flag was never written, auto-login is on only when the older VALUE entry exists.
        return preferences.getBoolean(AUTO, preferences.contains(VALUE));
    }

    static String read(
        SharedPreferences preferences,
        String address,
        String username) throws Exception {
        String entry = preferences.getString(ACCOUNT + address + ":" + username, null);
        // Stored as "<iv>.<ciphertext>", both Base64.
        String[] parts = entry == null ? null : entry.split("\\.", 2);
        String iv = parts == null ? null : parts[0];
        // A value without a dot yields no ciphertext, and read returns null.
        String ciphertext = parts != null && parts.length == 2 ? parts[1] : null;
        // The older entries apply only when no per-account entry exists and the username matches
        // the stored sip_username.
        if (entry == null && username.equals(preferences.getString("sip_username", ""))) {
            ciphertext = preferences.getString(VALUE, null);
            iv = preferences.getString(IV, null);
        }
        if (ciphertext == null || iv == null) return null;

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit authentication tag; a wrong key or altered data makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(false),
            new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    static void pause(SharedPreferences preferences) {
        // Keeps the stored credentials and only turns auto-login off.
        preferences.edit().putBoolean(AUTO, false).apply();
    }

    static void changeServer(SharedPreferences preferences) {
        // Removes every saved account and the older entries, then disables auto-login.
        clearStoredAccounts(preferences).putBoolean(AUTO, false)
            .remove(VALUE).remove(IV).apply();
    }

    /**
     * Returns an uncommitted editor removing every key with the saved-account prefix; the caller
     * adds its own changes and commits or applies.
     */
    private static SharedPreferences.Editor clearStoredAccounts(
        SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String setting : preferences.getAll().keySet()) {
            if (setting.startsWith(ACCOUNT)) editor.remove(setting);
        }
        return editor;
    }
}

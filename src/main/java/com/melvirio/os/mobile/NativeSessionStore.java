/*
 * Keeps one paired host and its session for the native side. configure and forget change the
 * origin and always drop the session in the same commit. save encrypts a cookie's header under a
 * Keystore key made on first use, and cookie checks the plain expiry before it decrypts. Every
 * write goes through commit, which throws IllegalStateException when the preferences can't be
 * written.
 */
package com.melvirio.os.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The private host's origin and its session cookie, in the app's private preferences. The cookie
 * is kept encrypted with an AES-GCM key that never leaves the Android Keystore.
 */
final class NativeSessionStore {
  private static final String KEYSTORE = "AndroidKeyStore";
  private static final String KEY_ALIAS = "ascension-session";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final String ORIGIN = "origin";
  private static final String SESSION = "session";
  private static final String SESSION_IV = "sessionIv";
  private static final String SESSION_EXPIRES_AT = "sessionExpiresAt";
  private final SharedPreferences preferences;

  NativeSessionStore(Context context) {
    preferences = context.getSharedPreferences("ascension-native-session", Context.MODE_PRIVATE);
  }

  /**
   * Saves the origin and says whether it changed. A changed origin drops the saved session, so one
   * host's cookie never goes to another.
   */
  boolean configure(String origin) {
    if (origin.equals(origin())) return false;
    commit(withoutSession().putString(ORIGIN, origin));
    return true;
  }

  String origin() {
    return preferences.getString(ORIGIN, "");
  }

  void forget() {
    commit(withoutSession().remove(ORIGIN));
  }

  void save(NativeSessionCookie session) throws GeneralSecurityException {
    var cipher = Cipher.getInstance(TRANSFORMATION);
    // No IV is passed, so the cipher picks one. It is read back with getIV and stored beside the
    // ciphertext, which carries the GCM tag.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    var sealed = cipher.doFinal(session.header().getBytes(StandardCharsets.UTF_8));
    // The expiry is kept unencrypted, so cookie can refuse an expired session without decrypting.
    commit(preferences.edit()
      .putString(SESSION, Base64.encodeToString(sealed, Base64.NO_WRAP))
      .putString(SESSION_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .putLong(SESSION_EXPIRES_AT, session.expiresAt));
  }

  /**
   * "name=value" of the saved session, or "" when none is saved or it has expired.
   */
  String cookie(long now) throws GeneralSecurityException {
    var sealed = preferences.getString(SESSION, null);
    var iv = preferences.getString(SESSION_IV, null);
    var expiresAt = preferences.getLong(SESSION_EXPIRES_AT, 0);
    // 0 means no expiry. Otherwise a session saved at N with Max-Age=60 is gone from N + 60000 on.
    if (sealed == null || iv == null || (expiresAt != 0 && expiresAt <= now)) return "";
    try {
      var cipher = Cipher.getInstance(TRANSFORMATION);
      // 128 bits is the GCM tag length. A changed ciphertext, IV or tag fails the tag check in
      // doFinal with a GeneralSecurityException.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      return new String(cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException corrupt) {
      // Bad Base64 surfaces as IllegalArgumentException and is rethrown, so callers handle a
      // single exception type.
      throw new GeneralSecurityException("Unreadable session.", corrupt);
    }
  }

  private SecretKey key() throws GeneralSecurityException {
    var keyStore = KeyStore.getInstance(KEYSTORE);
    try {
      // load(null) opens the Android Keystore, which takes no stream or password.
      keyStore.load(null);
    } catch (IOException unavailable) {
      throw new KeyStoreException(unavailable);
    }
    var existing = keyStore.getKey(KEY_ALIAS, null);
    // Reused across calls, so only the first save or read generates a key.
    if (existing instanceof SecretKey) return (SecretKey) existing;
    var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return generator.generateKey();
  }

  private SharedPreferences.Editor withoutSession() {
    return preferences.edit().remove(SESSION).remove(SESSION_IV).remove(SESSION_EXPIRES_AT);
  }

  private static void commit(SharedPreferences.Editor editor) {
    // commit writes at once and reports failure, unlike apply.
    if (!editor.commit()) throw new IllegalStateException("Could not save the phone connection.");
  }
}

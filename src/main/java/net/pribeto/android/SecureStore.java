/*
 * Keeps string values in private SharedPreferences, encrypted with an AES-GCM key held in
 * AndroidKeyStore under a fixed alias. putString encrypts with a fresh IV chosen by the cipher and
 * stores IV and ciphertext as Base64 joined by a colon. getString splits, decodes and decrypts
 * with the same key, which also checks the GCM tag. Either call creates the key on first use.
 */
package net.pribeto.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Penyimpanan rahasia via Android Keystore (AES-GCM).
//
// • Semua nilai dienkripsi AES-GCM memakai kunci di AndroidKeyStore sebelum
//   ditulis ke SharedPreferences, disimpan sebagai "iv:ciphertext" (Base64).
public class SecureStore {
	private static final String PREF_NAME = "pribeto_secure_store";
	private static final String KEY_ALIAS = "pribeto_android_secure_key_v020";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int GCM_TAG_LENGTH = 128;

	private final SharedPreferences prefs;

	public SecureStore(Context context) {
		prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void putString(String key, String value) throws Exception {
		// A null value is stored exactly like an empty one.
		String safeValue = value == null ? "" : value;
		SecretKey secretKey = getOrCreateSecretKey();
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		// The key requires randomized encryption, so the cipher picks the IV; it is kept beside
		// the ciphertext because decryption needs it.
		byte[] iv = cipher.getIV();
		byte[] encrypted = cipher.doFinal(safeValue.getBytes(StandardCharsets.UTF_8));

		String stored = Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
		prefs.edit().putString(key, stored).apply();
	}

	public String getString(String key) throws Exception {
		String stored = prefs.getString(key, "");
		// Missing or malformed entries return an empty string instead of throwing; the split limit
		// of 2 keeps everything after the first colon as ciphertext.
		if (stored == null || stored.length() == 0 || !stored.contains(":")) return "";
		String[] parts = stored.split(":", 2);
		byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
		byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);

		SecretKey secretKey = getOrCreateSecretKey();
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
		// Throws if the tag check fails, e.g. when the stored text was altered or the key was
		// replaced.
		byte[] decrypted = cipher.doFinal(encrypted);
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	public void remove(String key) {
		prefs.edit().remove(key).apply();
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	private SecretKey getOrCreateSecretKey() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		// The existing key is reused so earlier values stay readable; a new key could not decrypt
		// them.
		if (keyStore.containsAlias(KEY_ALIAS)) {
			KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
			return entry.getSecretKey();
		}

		KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
			KEY_ALIAS,
			KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
		)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setRandomizedEncryptionRequired(true)
			.build();
		// The key material is generated inside AndroidKeyStore under the alias and is found there
		// by later calls.
		keyGenerator.init(spec, new SecureRandom());
		return keyGenerator.generateKey();
	}
}

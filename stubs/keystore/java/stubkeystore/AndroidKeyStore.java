/*
 * Stand-in for the device's key store provider "AndroidKeyStore" (android.security.keystore), which
 * Android installs in every app process and Robolectric does not have. It offers what App's
 * fingerprint login asks of it: KeyStore "AndroidKeyStore" and KeyGenerator "AES" initialised with a
 * KeyGenParameterSpec. Keys are made by the JDK's AES and kept in memory under their alias, for as long
 * as the process lives, as the device keeps them. Tests install it as the host would:
 * Security.addProvider(new AndroidKeyStore()).
 */
package stubkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AndroidKeyStore extends Provider {
	public static final String NAME = "AndroidKeyStore";

	/** The keys of the process, by alias. */
	private static final Map<String, SecretKey> mKeys = new ConcurrentHashMap<>();

	public AndroidKeyStore() {
		super(NAME, "1.0", "Stand-in for the device's key store");

		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
		putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
	}

	/** KeyStore "AndroidKeyStore": the stored keys; it loads with a null stream and has no certificates. */
	public static class Store extends java.security.KeyStoreSpi {
		@Override
		public Key engineGetKey(String sAlias, char[] cPassword) {
			return mKeys.get(sAlias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String sAlias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String sAlias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String sAlias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String sAlias, Key objKey, char[] cPassword, Certificate[] objChain) throws KeyStoreException {
			if ((objKey instanceof SecretKey) == false) {
				throw new KeyStoreException("Only secret keys are kept");
			}

			mKeys.put(sAlias, (SecretKey) objKey);
		}

		@Override
		public void engineSetKeyEntry(String sAlias, byte[] bKey, Certificate[] objChain) throws KeyStoreException {
			throw new KeyStoreException("Encoded keys are not kept");
		}

		@Override
		public void engineSetCertificateEntry(String sAlias, Certificate objCertificate) throws KeyStoreException {
			throw new KeyStoreException("Certificates are not kept");
		}

		@Override
		public void engineDeleteEntry(String sAlias) {
			mKeys.remove(sAlias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(mKeys.keySet());
		}

		@Override
		public boolean engineContainsAlias(String sAlias) {
			return mKeys.containsKey(sAlias);
		}

		@Override
		public int engineSize() {
			return mKeys.size();
		}

		@Override
		public boolean engineIsKeyEntry(String sAlias) {
			return mKeys.containsKey(sAlias);
		}

		@Override
		public boolean engineIsCertificateEntry(String sAlias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate objCertificate) {
			return null;
		}

		@Override
		public void engineStore(OutputStream osStream, char[] cPassword) {
			throw new UnsupportedOperationException("The key store cannot be written out");
		}

		@Override
		public void engineLoad(InputStream isStream, char[] cPassword) {
			if (isStream != null) {
				throw new IllegalArgumentException("The key store loads only with a null stream");
			}
		}
	}

	/** KeyGenerator "AES": a JDK AES key of the spec's size (128 by default), stored under its alias. */
	public static class AesGenerator extends javax.crypto.KeyGeneratorSpi {
		private KeyGenParameterSpec objSpec;

		@Override
		protected void engineInit(SecureRandom objRandom) {
			throw new IllegalStateException("Initialise with a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec objParams, SecureRandom objRandom) throws InvalidAlgorithmParameterException {
			if ((objParams instanceof KeyGenParameterSpec) == false) {
				throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed");
			}

			objSpec = (KeyGenParameterSpec) objParams;
		}

		@Override
		protected void engineInit(int iKeySize, SecureRandom objRandom) {
			throw new IllegalStateException("Initialise with a KeyGenParameterSpec");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			if (objSpec == null) {
				throw new IllegalStateException("Not initialised");
			}

			try {
				KeyGenerator objGenerator = KeyGenerator.getInstance("AES", "SunJCE");
				objGenerator.init((objSpec.getKeySize() > 0) ? objSpec.getKeySize() : 128);

				SecretKey objKey = objGenerator.generateKey();
				mKeys.put(objSpec.getKeystoreAlias(), objKey);

				return objKey;
			}
			catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}
}

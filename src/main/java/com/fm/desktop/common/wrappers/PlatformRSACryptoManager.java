/*
 * Keeps one RSA key pair in a JKS keystore file in the application folder and uses it to encrypt
 * and decrypt strings and streams. init() loads the pair from that file, or generates, stores and
 * reloads a new pair when the file is empty or cannot be read. Every other public operation needs
 * init() to have set both keys first, and throws NotInitializedCryptoStorageException otherwise.
 * Data goes through blockCipher, which runs the RSA cipher once per fixed-size chunk and joins the
 * outputs. String results are Base64 text, while stream results are raw bytes.
 */
package com.fm.desktop.common.wrappers;

import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.Provider;
import com.fm.lib.communication.socketIPC.utils.MD5Hash;
import com.fm.lib.platform.Interfaces.CryptoManager;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Base64;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class PlatformRSACryptoManager implements CryptoManager
{
	
	private static final String TAG = PlatformRSACryptoManager.class.getSimpleName();
	
	private static final String KEYSTORE_PROVIDER = "JKS";
	/**
	 * Resolved when the class loads, so the platform wrapper and its file storage must already be
	 * available the first time this class is used.
	 */
	private static final String KEYSTORE_PATH = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder().getPath() + "/private.store";
	private static final String KEY_ALGORITHM = "RSA";
	private static final String BC = "BC";
	private static final String BLOCK_MODE_ECB = "ECB";
	private static final String ENCRYPTION_PADDING_RSA_PKCS1 = "PKCS1Padding";
	
	/**
	 * Computed once at class load, from a byte array converted by FilesUtilsAll.
	 */
	private static final String RSA_KEY_ALIAS = determineNameForRsaKeyAlias();
	private static final int RSA_BIT_LENGTH = 2048;
	/**
	 * With a 2048-bit key, each ciphertext block is 256 bytes, and PKCS1 padding leaves room for
	 * at most 245 plaintext bytes per block, which is more than the 100 that blockCipher feeds in.
	 */
	private static final String RSA_CIPHER = KEY_ALGORITHM + "/" + BLOCK_MODE_ECB + "/" + ENCRYPTION_PADDING_RSA_PKCS1;

	private KeyStore mStore;
	private PublicKey publicKey;
	private PrivateKey privateKey;
	/**
	 * Set only in init's finally block.
	 */
	private boolean isReady = false;

	@Override
	public boolean isReady() {
		return isReady;
	}

	@Override
	public void init() throws CryptoStorageException
	{
		// A successful init makes later calls a no-op, while a failed one leaves isReady false so
		// init can be retried.
		if (isReady)
			return;
		
		isReady = false;
		publicKey = null;
		privateKey = null;

		try
		{
			mStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			// Loading null gives an empty in-memory store, so generateRSAKeys can query and change
			// it even when there is no usable file.
			mStore.load(null);

			File keystore = new File(KEYSTORE_PATH);

			// A newly created file has length 0, which marks that no keys have been saved yet.
			if (!keystore.exists())
				keystore.createNewFile();
			
			// Any load failure, such as a missing alias, a wrong entry type or an unreadable
			// store, leads to a new key pair that overwrites the stored one. Data sealed with the
			// old key then no longer decrypts. loadRSAKeys afterwards reads the freshly written
			// file back to set the key fields.
			if (keystore.length() == 0 || !tryLoadRSAKeys()) {
				generateRSAKeys();
				loadRSAKeys();
			}
		}
		catch (Exception e) {
			getAppLogger().logError(TAG, "init() failed", e);
			throw new CryptoStorageException("CryptoStorage initialize failed, " + e.getMessage());
		}
		finally {
		  // This runs on success and on failure alike, so readiness follows only from whether both
		  // keys ended up set.
		  isReady = (publicKey != null && privateKey != null);
		}
	}

	protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

	@Override
	public String encrypt(String data) throws Exception {

		if (!isReady) throw new NotInitializedCryptoStorageException();

		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// Example: a 250-byte UTF-8 string is sealed as chunks of 100, 100 and 50 bytes, giving 3
		// × 256 = 768 bytes, which is 1024 Base64 characters.
		byte[] bytes = data.getBytes("UTF-8");

		byte[] encrypted = blockCipher(bytes, Cipher.ENCRYPT_MODE, cipher);
		return Base64.getEncoder().encodeToString(encrypted);
	}

	@Override
	public String decrypt(String cryptedData) throws Exception {

		if (!isReady) throw new NotInitializedCryptoStorageException();

		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);

		// The decoded length is expected to be a multiple of 256, which is what encrypt produces.
		byte[] bts = Base64.getDecoder().decode(cryptedData);

		byte[] decrypted = blockCipher(bts, Cipher.DECRYPT_MODE, cipher);

		return new String(decrypted, "UTF-8");
	}

	@Override
	public InputStream getDecryptInputStream(InputStream inputStream) throws Exception {
		if (!isReady) throw new NotInitializedCryptoStorageException();

		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);

		// RSA opens one block per doFinal, so the whole input is read and opened in the blocks that
		// the encrypting stream writes.
		try (inputStream) {
			return new ByteArrayInputStream(blockCipher(inputStream.readAllBytes(), Cipher.DECRYPT_MODE, cipher));
		}
	}

	@Override
	public OutputStream getEncryptOutputStream(OutputStream outputStream) throws Exception {
		if (!isReady) throw new NotInitializedCryptoStorageException();

		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);

		// RSA seals one block per doFinal, so the written bytes are kept and sealed at close in the
		// blocks that encrypt() uses.
		return new FilterOutputStream(outputStream) {
			// All written bytes are held here, and nothing reaches the wrapped stream until
			// close().
			private ByteArrayOutputStream plain = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				plain.write(b);
			}

			@Override
			public void close() throws IOException {
				// Setting this to null after the first close stops a second close from sealing and
				// writing the data again. super.close() then flushes and closes the wrapped
				// stream.
				if (plain != null) {
					try {
						out.write(blockCipher(plain.toByteArray(), Cipher.ENCRYPT_MODE, cipher));
					} catch (GeneralSecurityException e) {
						throw new IOException(e);
					}
					plain = null;
				}
				super.close();
			}
		};
	}
	
	private boolean tryLoadRSAKeys() {
		boolean result = true;
		try {
			loadRSAKeys();
		}
		catch (Exception e){
			getAppLogger().logError(TAG, "tryLoadRSAKeys() failed to load keys: ", e);
			result = false;
		}
		return result;
	}

	private void loadRSAKeys() throws InvalidKeyByAliasException, KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException {
		
		// Opens the store with the password from getKeyStoreTag. Any I/O or format error is
		// rethrown unchecked, which tryLoadRSAKeys still catches as an Exception.
		try (FileInputStream fis = new FileInputStream(KEYSTORE_PATH)) {
			mStore.load(fis, getKeyStoreTag());
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		
		if (mStore.containsAlias(RSA_KEY_ALIAS)) {
        	// Only a private-key entry is accepted, and the public key is taken from that entry's
        	// certificate.
        	if (mStore.entryInstanceOf(RSA_KEY_ALIAS, KeyStore.PrivateKeyEntry.class)) {
        		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) mStore.getEntry(RSA_KEY_ALIAS, new KeyStore.PasswordProtection(getKeyStoreTag()));
        		publicKey = entry.getCertificate().getPublicKey();

                privateKey = entry.getPrivateKey();
        	}
        	else
       		   throw new InvalidKeyByAliasException("CryptoStorage.Key keyType is invalid");
        }
		else
        	throw new InvalidKeyByAliasException("CryptoStorage.Key not found by alias");
	}
	
	/**
	 * Replaces any entry under the alias and makes a 2048-bit pair with public exponent F4 (65537)
	 * through the "BC" provider, which must be registered. The whole store is then written over
	 * the keystore file.
	 */
	private void generateRSAKeys() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException {
		
		if (mStore.containsAlias(RSA_KEY_ALIAS))
			mStore.deleteEntry(RSA_KEY_ALIAS);
		
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM, BC);
		RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(RSA_BIT_LENGTH, RSAKeyGenParameterSpec.F4);
		keyGen.initialize(spec);
		
		try {
			KeyPair keyPair = keyGen.generateKeyPair();
			// A keystore private-key entry needs a certificate chain, so one self-signed
			// certificate is built for it.
			Certificate[] certChain = new Certificate[1];
			certChain[0] = generateSelfSignedCertificate(keyPair);
			mStore.setKeyEntry(RSA_KEY_ALIAS, keyPair.getPrivate(), getKeyStoreTag(), certChain);
			
			try (FileOutputStream fos = new FileOutputStream(KEYSTORE_PATH)) {
				mStore.store(fos, getKeyStoreTag());
			}
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private X509Certificate generateSelfSignedCertificate(KeyPair keyPair) throws NoSuchAlgorithmException, CertificateEncodingException, NoSuchProviderException, InvalidKeyException, SignatureException {
		
		Calendar start = Calendar.getInstance();
		// The validity runs from epoch time 0 until 25 years after the moment of generation.
		start.setTimeInMillis(0);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 25);

		X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
		cert.setSerialNumber(BigInteger.valueOf(1));
		cert.setSubjectDN(new X509Principal("CN=localhost"));
		cert.setIssuerDN(new X509Principal("CN=localhost")); //same since it is self-signed
		cert.setPublicKey(keyPair.getPublic());
		cert.setNotBefore(start.getTime());
		cert.setNotAfter(end.getTime());
		cert.setSignatureAlgorithm("SHA1WithRSAEncryption");
		PrivateKey signingKey = keyPair.getPrivate();
		return cert.generate(signingKey, "BC");
	}
	
	private char[] getKeyStoreTag() {
		// The store password and the entry password are the same character array: the result of
		// MD5Hash.getHashStr on a fixed byte array. It is recomputed identically on each call.
		byte[] keyStoreTagAsBytes = "KEYSTORE_TAG_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
		char[] result = MD5Hash.getHashStr(keyStoreTagAsBytes).toCharArray();
		return result;
	}
	
	/**
	 * Encryption feeds 100 plaintext bytes per doFinal, and decryption feeds 256 bytes, one
	 * 2048-bit RSA block. Example for 250 bytes to encrypt: at i=100 and i=200 the full buffer is
	 * sealed. At i=200, 200+100 > 250, so the last buffer shrinks to 50 bytes, and the final
	 * doFinal seals it.
	 */
	private byte[] blockCipher(byte[] bytes, int mode, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException {

		int PLAIN_BLOCK_SIZE = 100;
		int CIPHER_BLOCK_SIZE = 256;
		
		byte[] processed = new byte[]{};
		byte[] result = new byte[]{};
		
		// PLAIN_BLOCK_SIZE chunk size of normal data.
		int length = (mode == Cipher.ENCRYPT_MODE) ? PLAIN_BLOCK_SIZE : CIPHER_BLOCK_SIZE;
		// Input shorter than one chunk gets a buffer of exactly its length. Empty input gives a
		// zero-length buffer and a single doFinal on it.
		byte[] buffer = new byte[Math.min(length, bytes.length)];

		for (int i = 0; i < bytes.length; i++) {

			// if we filled up the buffer
			if (i > 0 && i % length == 0) {
				// execute the cryptographic commands
				processed = cipher.doFinal(buffer);
				// add the result to our total result.
				result = appendBlock(result, processed);

				int newlength = length;

				// if we are at the end of the data, and have a partial
				// block to process, change block size.
				if (i + length > bytes.length) {
					newlength = bytes.length - i;
				}
				buffer = new byte[newlength];
			}

			// copy next byte into buffer.
			buffer[i % length] = bytes[i];
		}

		// handles the last (possibly partial) block
		processed = cipher.doFinal(buffer);
		result = appendBlock(result, processed);
		
		return result;
	}
	
	private byte[] appendBlock(byte[] prefix, byte[] suffix) {

		// The result holds prefix bytes first, then suffix bytes. Each call allocates a new array
		// of the combined length.
		byte[] result = new byte[prefix.length + suffix.length];

		for (int i = 0; i < prefix.length; i++) {
			result[i] = prefix[i];
		}

		for (int i = 0; i < suffix.length; i++) {
			result[i + prefix.length] = suffix[i];
		}

		return result;
	}
	
	private static FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }
	
	private static String determineNameForRsaKeyAlias() {
			// The alias characters come from this byte array, converted by FilesUtilsAll.
			byte[] rsaKeyAliasLocAsUtf8Bytes = new byte[] {102,111,110,109,105,120,95,114,115,97,95,107,101,121};
			String rsaKeyAliasReaded = getFilesUtilsAll().convertBytesToString(rsaKeyAliasLocAsUtf8Bytes);
			return rsaKeyAliasReaded;
		}
}

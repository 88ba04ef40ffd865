/*
 * Static helpers for SHA-256 hashing of objects, for storing DSA keys and signatures in files, and
 * for signing and checking them. Each key or signature file holds one Base64 line: public keys in
 * X.509 form, private keys in PKCS#8 form. Signing serializes an object with Java serialization,
 * Base64-encodes the bytes and signs that string's bytes. Verifying repeats the same steps, so
 * signer and verifier must produce identical serialized bytes. Checked failures are printed to
 * standard error and become a null or false result, or are simply skipped when saving, rather than
 * being thrown.
 */
package ca.solbemex.joerg.blockchainWFMS.CA;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class CryptoUtils {
	/**
	 * Relative path, so the file is looked up in the process's working directory.
	 */
	protected static final String CAPublicKeyFileName = "CAPublic.key";
	/**
	 * Returns null when the CA key file is missing or unreadable, since readPublicKey reports
	 * those failures and returns null.
	 */
	public static PublicKey getCAPublicKey() {
		return CryptoUtils.readPublicKey(CAPublicKeyFileName);
	}
	
	/**
	 * Returns null for a null object or on any serialization or digest failure, otherwise a
	 * 32-byte SHA-256 digest.
	 */
	public static byte[] hashObject(Serializable obj) {
		// Serialize object and convert to byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (obj == null) {
			return null;
		}
		try {
			// The digest covers the whole serialization stream, including the stream header and
			// class descriptors, so equal field values give equal hashes only when the classes
			// serialize identically.
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.close();
		} catch (IOException e) {
			System.err.println("IO Error when hashing");
			return null;
		}
		byte[] content = baos.toByteArray();
		// Get SHA-256 hash
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			System.err.println("No such algorithm when hashing");
			return null;
		}
		return md.digest(content);
	}

	/**
	 * Writes getEncoded() as one Base64 line with no newline; for DSA keys this is X.509 for
	 * public and PKCS#8 for private keys, the forms the two readers expect.
	 */
	public static void saveKey(Key theKey, String theFile) {
		// Generate Base64 representation from key
		String base64 = Base64.getEncoder().encodeToString(theKey.getEncoded());
		// Writing to file
		PrintWriter writer;
		try {
			writer = new PrintWriter(theFile);
			writer.print(base64);
			writer.close();
		} catch (FileNotFoundException e) {
			System.err.println("Cannot write key file");
		}
	}

	public static PublicKey readPublicKey(String theFile){
		// read file
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(theFile));
			// Only the first line is decoded, which matches the single line written by saveKey.
			String content = reader.readLine(); 
			reader.close();
			// convert to byte array
			KeyFactory kf;
			kf = KeyFactory.getInstance("DSA");
			// The file must hold an X.509-encoded DSA public key; a private key file fails here
			// with InvalidKeySpecException and gives null.
			PublicKey result = kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(content)));
			return result;
		} catch (FileNotFoundException e) {
			System.err.println("File not found when reading key");
		} catch (IOException e) {
			System.err.println("IO error when reading key");
		} catch (NoSuchAlgorithmException e) {
			System.err.println("No such algorithm when reading key");
		} catch (InvalidKeySpecException e) {
			System.err.println("Invalid key spec when reading key");
		}
		return null;
	}

	public static PrivateKey readPrivateKey(String theFile){
		// read file
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(theFile));
			String content = reader.readLine(); 
			reader.close();
			// convert to byte array
			KeyFactory kf;
			kf = KeyFactory.getInstance("DSA");
			// Mirrors readPublicKey, but expects PKCS#8 encoding as produced for a DSA private
			// key.
			PrivateKey result = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(content)));
			return result;
		} catch (FileNotFoundException e) {
			System.err.println("File not found when reading key");
		} catch (IOException e) {
			System.err.println("IO error when reading key");
		} catch (NoSuchAlgorithmException e) {
			System.err.println("No such algorithm when reading key");
		} catch (InvalidKeySpecException e) {
			System.err.println("Invalid key spec when reading key");
		}
		return null;
	}

	
	/**
	 * Stores the raw signature bytes as one Base64 line, the format readSignature decodes.
	 */
	public static void saveSignature(byte[] theSig, String theFile) {
		PrintWriter writer;
		try {
			writer = new PrintWriter(theFile);
			writer.print(Base64.getEncoder().encodeToString(theSig));
			writer.close();
		} catch (FileNotFoundException e) {
			System.err.println("Cannot write signature file");
		}
	}
	
	public static byte[] readSignature(String theFile) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(theFile));
			String content = reader.readLine(); 
			reader.close();
			return Base64.getDecoder().decode(content);
		} catch (FileNotFoundException e) {
			System.err.println("File not found when reading key");
		} catch (IOException e) {
			System.err.println("IO error when reading key");
		}
		return null;
	}

	/**
	 * Checks a signature over the string's bytes as given. Passing the Base64 text of an object's
	 * serialization gives the same result as verifyObjectSignature with the default algorithm,
	 * because signObject signs exactly that text.
	 */
	public static boolean verifySignature(String content, byte[] signature, PublicKey key) {
	    try
	    {
	      Signature sig = Signature.getInstance("SHA1withDSA");
	      sig.initVerify(key);
	      // getBytes() uses the platform default charset, so signer and verifier must agree on it
	      // for non-ASCII content.
	      sig.update(content.getBytes());
	      return sig.verify(signature);
	    } catch (NoSuchAlgorithmException e)
	    {
	      System.err.println("No such algorithm when verifying");
	      return false;
	    } catch (InvalidKeyException e) {
	      System.err.println("Invalid key when verifying");
	      return false;
		} catch (SignatureException e) {
	      System.err.println("Signature exception when verifying");
	      return false;
		}
	}
	
	/**
	 * Uses SHA1withDSA, so the key must be a DSA private key.
	 */
	public static byte[] signObject(Serializable obj, PrivateKey key) {
		return signObject(obj, key, "SHA1withDSA");
	}

	public static byte[] signObject(Serializable obj, PrivateKey key, String algorithm) {
		// Serialize object and convert to byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Null object or key yields null before any serialization is attempted.
		if ((obj == null) || (key == null)) return null;
		try {
			
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.close();
			// convert byte array to String for signature
			String content = Base64.getEncoder().encodeToString(baos.toByteArray());
			byte[] sigbytes = null;
	        try
	        {
	          Signature sig = Signature.getInstance(algorithm);
	          sig.initSign(key);
	          sig.update(content.getBytes());
	          sigbytes = sig.sign();
	        } catch (NoSuchAlgorithmException e)
	        {
	          System.err.println("No such signature algorithm");
	          return null;
	        } catch (InvalidKeyException e) {
	          System.err.println("Invalid key");
	          return null;
			} catch (SignatureException e) {
	          System.err.println("Signature exception");
	          return null;
			}
	        // Reached only when signing succeeded; each failure path above has already returned
	        // null.
	        return sigbytes;
		} catch (IOException e) {
			System.err.println("IO Error in signObject");
			return null;
		}
	}
	
	public static boolean verifyObjectSignature(Serializable obj, byte[] signature, PublicKey key) {
		return verifyObjectSignature(obj, signature, key, "SHA1withDSA");
	}

	/**
	 * Returns false for any null argument or failure, so callers cannot tell a bad signature from
	 * an error.
	 */
	public static boolean verifyObjectSignature(Serializable obj, byte[] signature, PublicKey key, String algorithm) {
		// Serialize object and convert to byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if ((obj == null) || (key == null) || (signature == null)) return false;
		try {
			
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.close();
			// convert byte array to String for signature
			String content = Base64.getEncoder().encodeToString(baos.toByteArray());
			boolean result = false;
	        try
	        {
	          Signature sig = Signature.getInstance(algorithm);
	          sig.initVerify(key);
	          sig.update(content.getBytes());
	          result = sig.verify(signature);
	        } catch (NoSuchAlgorithmException e)
	        {
	          System.err.println("No such signature algorithm");
	          return false;
	        } catch (InvalidKeyException e) {
	          System.err.println("Invalid key");
	          return false;
			} catch (SignatureException e) {
	          System.err.println("Signature exception");
	          return false;
			}
	        return result;
		} catch (IOException e) {
			System.err.println("IO Error in signObject");
			return false;
		}
	}
	
}

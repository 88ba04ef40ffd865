package ca.solbemex.joerg.blockchainWFMS.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Base64;

import javax.tools.SimpleJavaFileObject;

/**
 * Helpers used throughout the blockchain WFMS.
 */
public class BlockChainUtils {

    /**
     * The classes that a peer or a client may send: this program's own, and the Java types that
     * their fields, payloads and keys hold. Any other class is refused before it is created.
     */
    private static final ObjectInputFilter PEER_CLASSES = ObjectInputFilter.Config.createFilter(
            "ca.solbemex.joerg.blockchainWFMS.**;java.lang.*;java.util.*;java.math.*;java.security.KeyRep*;"
            + "sun.security.provider.DSAPublicKeyImpl;sun.security.rsa.RSAPublicKeyImpl;!*");

    /**
     * @param in what a peer or a client sends
     * @return an object stream over it that reads only the classes a peer or a client may send
     */
    public static ObjectInputStream peerInputStream(InputStream in) throws IOException {
        ObjectInputStream objIn = new ObjectInputStream(in);
        objIn.setObjectInputFilter(PEER_CLASSES);
        return objIn;
    }

    /**
     * Copy an object by serializing it and reading it back.
     *
     * @param obj the object to copy
     * @return the copy, or null for null or when the object cannot be copied
     */
    public static Serializable deepCopy(Serializable obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            System.err.println("Error while copying " + obj);
            return null;
        }
    }

    /**
     * @return the last n characters of s, or all of s if it is shorter
     */
    public static String right(String s, int n) {
        return s.substring(Math.max(0, s.length() - n));
    }

    public static String to64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] from64(String s) {
        return Base64.getDecoder().decode(s);
    }

    /**
     * A Java source held in a string, for the compiler of generated code.
     */
    public static class JavaSourceFromString extends SimpleJavaFileObject {
        private final String code;

        public JavaSourceFromString(String className, String code) {
            super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
            this.code = code;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return code;
        }
    }
}

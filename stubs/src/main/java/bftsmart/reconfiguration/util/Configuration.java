// Stand-in for BFT-SMaRt's Configuration: the keys of the replicas in config/keys/, a key pair made
// and saved there the first time an id has none.
package bftsmart.reconfiguration.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class Configuration {
    private static final Path KEYS = Paths.get("config", "keys");
    private final int processId;

    /**
     * The key loader is ignored; keys are read by read below, unlike BFT-SMaRt, which loads them
     * through that loader.
     */
    public Configuration(int processId, Object keyLoader) {
        this.processId = processId;
    }

    public String getSignatureAlgorithm() {
        return "SHA256withRSA";
    }

    /**
     * Always true in this stub, while BFT-SMaRt reads system.bft from its configuration.
     */
    public boolean isBFT() {
        return true;
    }

    public PrivateKey getPrivateKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read("privatekey", processId)));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public PublicKey getPublicKey(int id) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(read("publickey", id)));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized byte[] read(String kind, int id) throws GeneralSecurityException {
        try {
            if (!Files.exists(KEYS.resolve("publickey" + id))) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                Files.createDirectories(KEYS);
                Files.writeString(KEYS.resolve("privatekey" + id), Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
                Files.writeString(KEYS.resolve("publickey" + id), Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
            }
            return Base64.getDecoder().decode(Files.readString(KEYS.resolve(kind + id)).trim());
        } catch (IOException e) {
            throw new RuntimeException("Cannot read or write keys in " + KEYS, e);
        }
    }
}

/*
 * MongoDB stand-in, not part of wschat: no MongoDB server can be had on the machines that build and
 * test this project. mongo-java-server's memory backend does the storage and query work; this class
 * adds what wschat's driver needs on top of it: the wire version of MongoDB 4.2 and SCRAM-SHA-1
 * authentication (RFC 5802) against the one user and password it was started with.
 * The tests start it in their own JVM; the README shows the command that starts it by itself.
 */
package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves an in-memory MongoDB that reports version 4.2 and handles the SCRAM-SHA-1 saslStart and
 * saslContinue steps itself. Each handshake's state is kept in conversations from the first step
 * until the second step removes it. Every other command goes to the memory backend.
 */
public class MongoStandIn extends MemoryBackend {

    private static final int ITERATIONS = 4096;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String username;
    private final String password;
    private final AtomicInteger conversationIds = new AtomicInteger();
    /** conversationId -> {client-first-message-bare, server-first-message, nonce, salted password} */
    private final Map<Integer, Object[]> conversations = new ConcurrentHashMap<>();

    public MongoStandIn(String username, String password) {
        this.username = username;
        this.password = password;
        version(new MongoVersion() {
            @Override
            public List<Integer> getVersionArray() {
                return List.of(4, 2, 0);
            }

            @Override
            public int getWireVersion() {
                return 8;
            }
        });
    }

    public static MongoServer start(String host, int port, String username, String password) {
        MongoServer server = new MongoServer(new MongoStandIn(username, password));
        server.bind(host, port);
        return server;
    }

    /** Listens on 127.0.0.1:27017 with the mongodb.username and mongodb.password of application.properties. */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = MongoStandIn.class.getResourceAsStream("/application.properties")) {
            settings.load(in);
        }
        start("127.0.0.1", 27017, settings.getProperty("mongodb.username"), settings.getProperty("mongodb.password"));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:27017");
        Thread.currentThread().join();
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        return switch (command) {
            case "saslStart" -> saslStart(query);
            case "saslContinue" -> saslContinue(query);
            // Commands other than the two SASL steps reach the backend with no check that the
            // connection has authenticated, whereas MongoDB with access control enabled refuses
            // them until it has.
            default -> super.handleCommand(channel, databaseName, command, query);
        };
    }

    private Document saslStart(Document query) {
        // Only SCRAM-SHA-1 is accepted here, while MongoDB 4.2 also offers SCRAM-SHA-256.
        if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
            return authenticationFailed();
        }
        String clientFirst = payload(query);
        String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        Map<String, String> attributes = attributes(clientFirstBare);
        String user = attributes.get("n").replace("=2C", ",").replace("=3D", "=");
        // The databaseName is never consulted, so the one configured user is accepted against any
        // authentication database, unlike MongoDB, which looks the user up in the named database.
        if (!username.equals(user)) {
            return authenticationFailed();
        }
        String nonce = attributes.get("r") + base64(randomBytes(24));
        byte[] salt = randomBytes(16);
        String serverFirst = "r=" + nonce + ",s=" + base64(salt) + ",i=" + ITERATIONS;
        int conversationId = conversationIds.incrementAndGet();
        conversations.put(conversationId, new Object[]{clientFirstBare, serverFirst, nonce, saltedPassword(salt)});
        return reply(conversationId, false, serverFirst);
    }

    private Document saslContinue(Document query) {
        int conversationId = ((Number) query.get("conversationId")).intValue();
        Object[] conversation = conversations.remove(conversationId);
        String clientFinal = payload(query);
        int proofStart = clientFinal.lastIndexOf(",p=");
        if (conversation == null || proofStart < 0) {
            return authenticationFailed();
        }
        String clientFinalWithoutProof = clientFinal.substring(0, proofStart);
        if (!conversation[2].equals(attributes(clientFinalWithoutProof).get("r"))) {
            return authenticationFailed();
        }
        byte[] saltedPassword = (byte[]) conversation[3];
        byte[] authMessage = (conversation[0] + "," + conversation[1] + "," + clientFinalWithoutProof).getBytes(StandardCharsets.UTF_8);
        byte[] storedKey = sha1(hmac(saltedPassword, "Client Key".getBytes(StandardCharsets.UTF_8)));
        byte[] clientSignature = hmac(storedKey, authMessage);
        byte[] clientKey = Base64.getDecoder().decode(clientFinal.substring(proofStart + 3));
        if (clientKey.length != clientSignature.length) {
            return authenticationFailed();
        }
        for (int i = 0; i < clientKey.length; i++) {
            clientKey[i] ^= clientSignature[i];
        }
        if (!MessageDigest.isEqual(storedKey, sha1(clientKey))) {
            return authenticationFailed();
        }
        byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key".getBytes(StandardCharsets.UTF_8)), authMessage);
        return reply(conversationId, true, "v=" + base64(serverSignature));
    }

    private byte[] saltedPassword(byte[] salt) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((username + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
            PBEKeySpec spec = new PBEKeySpec(HexFormat.of().formatHex(md5).toCharArray(), salt, ITERATIONS, 160);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> attributes(String message) {
        Map<String, String> attributes = new HashMap<>();
        for (String attribute : message.split(",")) {
            int equals = attribute.indexOf('=');
            if (equals > 0) {
                attributes.put(attribute.substring(0, equals), attribute.substring(equals + 1));
            }
        }
        return attributes;
    }

    private static String payload(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    private static Document reply(int conversationId, boolean done, String payload) {
        return new Document("conversationId", conversationId)
                .append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)))
                .append("ok", 1.0);
    }

    private static Document authenticationFailed() {
        return new Document("ok", 0.0)
                .append("errmsg", "Authentication failed.")
                .append("code", 18)
                .append("codeName", "AuthenticationFailed");
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}

/*
 * Stand-in for a MongoDB server, for running and testing the starter on machines without MongoDB.
 * Storage and queries are mongo-java-server's in-memory backend; this class adds the SCRAM-SHA-1
 * login (saslStart, saslContinue) for one user, which the starter's client always performs.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.util.DigestUtils;

/**
 * Only SCRAM-SHA-1 is accepted, and only for the single user given to the constructor, whatever
 * database the login names. A real MongoDB server also offers SCRAM-SHA-256 and looks users up in
 * their authentication database.
 */
public class MongoStandIn extends MemoryBackend {

    private static final int ITERATIONS = 10000;

    private final SecureRandom random = new SecureRandom();

    private final String userName;

    private final byte[] salt = new byte[16];

    private final byte[] storedKey;

    private final byte[] serverKey;

    private final AtomicInteger conversationIds = new AtomicInteger();

    private final Map<Integer, Conversation> conversations = new ConcurrentHashMap<>();

    public MongoStandIn(String userName, String password) {
        this.userName = userName;
        random.nextBytes(salt);
        try {
            // MongoDB salts the hex MD5 of "user:mongo:password", not the password itself
            String digest = DigestUtils.md5DigestAsHex((userName + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
            byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(digest.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
            storedKey = digest("SHA-1", hmac(saltedPassword, "Client Key"));
            serverKey = hmac(saltedPassword, "Server Key");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the stand-in on host:port (port 0 picks a free one).
     */
    public static MongoServer start(String host, int port, String userName, String password) {
        MongoServer server = new MongoServer(new MongoStandIn(userName, password));
        server.bind(host, port);
        return server;
    }

    public static void main(String[] args) {
        MongoServer server = start("127.0.0.1", Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("MongoDB stand-in ready on " + server.getConnectionString() + " for user " + args[1]);
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        if ("saslStart".equalsIgnoreCase(command)) {
            return saslStart(query);
        }
        if ("saslContinue".equalsIgnoreCase(command)) {
            return saslContinue(query);
        }
        // Every other command is served whether or not the connection has logged in. A real
        // MongoDB server with access control enabled refuses such commands until authentication
        // succeeds.
        return super.handleCommand(channel, database, command, query);
    }

    private Document saslStart(Document query) {
        if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
            throw authenticationFailed();
        }
        // client-first-message: "n,," + "n=user,r=clientNonce"
        String clientFirst = payload(query);
        String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        Map<Character, String> attributes = attributes(clientFirstBare);
        if (!userName.equals(attributes.get('n')) || attributes.get('r') == null) {
            throw authenticationFailed();
        }
        byte[] serverNonce = new byte[24];
        random.nextBytes(serverNonce);
        String nonce = attributes.get('r') + Base64.getEncoder().encodeToString(serverNonce);
        String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        int conversationId = conversationIds.incrementAndGet();
        conversations.put(conversationId, new Conversation(nonce, clientFirstBare + "," + serverFirst));
        return reply(conversationId, false, serverFirst);
    }

    private Document saslContinue(Document query) {
        Integer conversationId = (Integer) query.get("conversationId");
        Conversation conversation = conversations.remove(conversationId);
        if (conversation == null) {
            throw authenticationFailed();
        }
        if (conversation.verified) {
            // the client has checked the server signature and sent its empty last message
            return reply(conversationId, true, "");
        }
        // client-final-message: "c=biws,r=nonce,p=proof"
        String clientFinal = payload(query);
        int proofStart = clientFinal.lastIndexOf(",p=");
        if (proofStart < 0 || !conversation.nonce.equals(attributes(clientFinal).get('r'))) {
            throw authenticationFailed();
        }
        String authMessage = conversation.authMessagePrefix + "," + clientFinal.substring(0, proofStart);
        byte[] clientKey = Base64.getDecoder().decode(clientFinal.substring(proofStart + 3));
        byte[] clientSignature = hmac(storedKey, authMessage);
        if (clientKey.length != clientSignature.length) {
            throw authenticationFailed();
        }
        for (int i = 0; i < clientKey.length; i++) {
            clientKey[i] ^= clientSignature[i];
        }
        if (!MessageDigest.isEqual(storedKey, digest("SHA-1", clientKey))) {
            throw authenticationFailed();
        }
        conversation.verified = true;
        conversations.put(conversationId, conversation);
        return reply(conversationId, false, "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, authMessage)));
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "Authentication failed.");
    }

    private static Document reply(int conversationId, boolean done, String payload) {
        Document reply = new Document("conversationId", conversationId);
        reply.put("done", done);
        reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
        reply.put("ok", 1.0);
        return reply;
    }

    private static String payload(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    private static Map<Character, String> attributes(String message) {
        Map<Character, String> attributes = new HashMap<>();
        for (String attribute : message.split(",")) {
            if (attribute.length() > 1 && attribute.charAt(1) == '=') {
                attributes.put(attribute.charAt(0), attribute.substring(2));
            }
        }
        return attributes;
    }

    private static byte[] hmac(byte[] key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] input) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Conversation {

        private final String nonce;

        private final String authMessagePrefix;

        private boolean verified;

        private Conversation(String nonce, String authMessagePrefix) {
            this.nonce = nonce;
            this.authMessagePrefix = authMessagePrefix;
        }
    }
}

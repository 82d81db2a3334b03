package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The credential checks of the stand-in servers (the camera server's and the vendor's): users
 * from `user:password[:flags]` lines; HTTP Basic, and Digest (qop=auth, MD5) after a 401 that
 * offers it; and the app's own stream token, `Talvavan CR_A_B64…` or `Talvavan Basic …`.
 */
final class Auth {
    private static final String NONCE = random(16);
    private static final String OPAQUE = random(8);
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,]*))");

    /** name → {password, flags}; flags: "forbidden" (the server refuses the user, 403), "ldap" (a domain user: Basic only). */
    static Map<String, String[]> users(File file) throws IOException {
        Map<String, String[]> users = new HashMap<>();
        for (String line : StandInServer.lines(file)) {
            String[] f = line.split(":", 3);
            if (f.length >= 2) users.put(f[0], new String[]{f[1], f.length > 2 ? f[2] : ""});
        }
        return users;
    }

    /** The user that the request's credentials name, if they are good; otherwise null, after a 401 that offers Digest. */
    static String http(Conn c, Map<String, String[]> users, String realm) throws IOException {
        String auth = c.header("authorization", "");
        String name = null;
        if (auth.startsWith("Basic ")) {
            String[] up = basic(auth.substring(6));
            if (up != null && good(users, up[0], up[1])) return up[0];
        } else if (auth.startsWith("Digest ")) {
            Map<String, String> p = new HashMap<>();
            for (Matcher m = PARAM.matcher(auth.substring(7)); m.find(); )
                p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).trim());
            name = p.getOrDefault("username", "");
            String[] user = users.get(name);
            if (user != null && !user[1].contains("ldap") && NONCE.equals(p.get("nonce")) && c.target.equals(p.get("uri"))) {
                String ha1 = md5(name + ":" + realm + ":" + user[0]);
                String ha2 = md5(c.method + ":" + p.get("uri"));
                if (md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2).equals(p.get("response")))
                    return name;
            }
        }
        String challenge = "WWW-Authenticate: Digest realm=\"" + realm + "\",qop=\"auth\",nonce=\"" + NONCE + "\",opaque=\"" + OPAQUE + "\"";
        String body = Conn.obj("error", "authentication failed");
        if (name == null) {
            c.json(401, body, challenge);
        } else {
            // a domain (LDAP) user's password can only be checked in the clear
            String[] user = users.get(name);
            c.json(401, body, challenge, "x-ldap-info: " + (user != null && user[1].contains("ldap") ? "retry with BASIC" : "none"));
        }
        return null;
    }

    static boolean good(Map<String, String[]> users, String name, String password) {
        String[] user = users.get(name);
        return user != null && user[0].equals(password);
    }

    /** {user, password} from the stream's Authorization header, or null when it has none that decodes. */
    static String[] talvavan(String header) {
        if (header == null || !header.startsWith("Talvavan ")) return null;
        String value = header.substring(9).trim();
        if (value.startsWith("Basic ")) return basic(value.substring(6));
        if (!value.startsWith("CR_A_B64")) return null;
        try {
            // the app's encoding (AlertService.buildAuthorization): AES-CBC with key and IV derived from
            // the shared secret by the app's own BackgroundTask.deriveKey, over "user:password@yyyyMMddHHmmss"
            byte[][] keyIv = com.talvavan.raltenix.BackgroundTask.deriveKey(32, 16, MessageDigest.getInstance("MD5"), null,
                    "AUTH_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 2000);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(value.substring(8))), StandardCharsets.UTF_8);
            int at = plain.lastIndexOf('@');
            int colon = plain.indexOf(':');
            return at > colon && colon > 0 ? new String[]{plain.substring(0, colon), plain.substring(colon + 1, at)} : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String[] basic(String b64) {
        try {
            String s = new String(Base64.getMimeDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
            int colon = s.indexOf(':');
            return colon > 0 ? new String[]{s.substring(0, colon), s.substring(colon + 1)} : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

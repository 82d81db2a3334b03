/*
 * Checks AlertService's and BackgroundTask's helpers directly: the length-prefixed frame reader,
 * the Basic and encrypted Authorization values, the HTTP client's handling of 401 against the
 * loopback server, and the filtering of vendor messages. The last test clears AlertService's
 * static message list and logs in through ConnectionTest's helpers. After each test,
 * ConnectionTest.stop destroys the services the host started and stops the front screen.
 */
package com.talvavan.raltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.talvavan.raltenix.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules the connection rests on: the stream frames, the Authorization forms, the vendor's message filter. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        ConnectionTest.stop(host);
    }

    /**
     * Writes a 4-byte big-endian length, then the UTF-8 payload. The length is given apart from
     * the payload, so a frame can announce more bytes than it carries. frame(10, "abc") is 00 00
     * 00 0A, then abc: seven bytes short.
     */
    private static byte[] frame(int length, String payload) {
        byte[] p = payload.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + p.length).putInt(length).put(p).array();
    }

    @Test
    public void frameReaderReadsLengthPrefixedFramesUnframedHttpRepliesAndShortFrames() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(frame(2, "OK"));
        bytes.write(frame(22, "{\"CARPLATE\":\"AB123CD\"}"));
        // A framed HTTP status line comes back as it is, like any payload.
        bytes.write(frame(22, "HTTP/1.1 403 Forbidden"));
        // This reply has no length prefix. The test only requires that what is read contains the
        // status.
        bytes.write("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("OK", AlertService.readResponse(in));
        assertEquals("{\"CARPLATE\":\"AB123CD\"}", AlertService.readResponse(in));
        assertEquals("HTTP/1.1 403 Forbidden", AlertService.readResponse(in));
        assertTrue(AlertService.readResponse(in).contains("401 Unauthorized"));

        // a frame cut short: what came, padded to the announced length
        String cut = AlertService.readResponse(new DataInputStream(new ByteArrayInputStream(frame(10, "abc"))));
        // Only three bytes arrived, yet the result has the announced ten characters.
        assertEquals(10, cut.length());
        assertTrue(cut.startsWith("abc"));
    }

    @Test
    public void streamAuthorizationIsBasicForCamerasAndTheTalvavanTokenForTheServer() throws Exception {
        assertEquals("Basic YWdlbnRlOmFnZW50ZTEyMw==", AlertService.buildBasicAuth("agente", "agente123"));
        // An empty user gives an empty Authorization value rather than a token.
        assertEquals("", AlertService.buildAuthorization("", "agente123"));

        String token = AlertService.buildAuthorization("agente", "agente123");
        // The 8-character prefix marks the token. Everything after it is Base64 of the AES/CBC
        // ciphertext.
        assertTrue(token.startsWith("CR_A_B64"));
        // keyIv[0] is the AES key and keyIv[1] the CBC IV. Decrypting with them here checks the
        // token's format from outside.
        byte[][] keyIv = BackgroundTask.deriveKey(32, 16, MessageDigest.getInstance("MD5"), null, "AUTH_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 2000);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));
        String plain = new String(cipher.doFinal(Base64.getDecoder().decode(token.substring(8))), StandardCharsets.UTF_8);
        // The plain text is user:password@, then a 14-digit timestamp.
        assertTrue(plain, plain.matches("agente:agente123@\\d{14}"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // agente:agente123@ is 6 + 1 + 9 + 1 = 17 characters, so substring(17) is the timestamp.
        // Read as UTC, it must be within a minute of now.
        assertTrue(Math.abs(utc.parse(plain.substring(17)).getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void httpRequestsAnswerA401WithDigestAndDomainUsersWithBasic() throws Exception {
        AppHost.server();
        Context context = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:8080/check_vpn";
        // Right credentials give 200, and a wrong password gives 401.
        assertEquals(200, AlertService.getUrl(context, url, "agente", "agente123").code);
        assertEquals(401, AlertService.getUrl(context, url, "agente", "wrong").code);
        // a domain user's Digest is refused with "retry with BASIC"
        assertEquals(200, AlertService.getUrl(context, url, "dominio", "dominio000").code);
    }

    @Test
    public void vendorMessagesAreFilteredByServerIdVersionsDebugAndStoredUuidsAndSortedByType() throws Exception {
        AppHost.server();
        // The message list is static, so messages from earlier tests are cleared first.
        AlertService.messages.clear();
        AlertDatabase database = new AlertDatabase(RuntimeEnvironment.getApplication());
        database.open();
        // The message with this stored UUID must be left out of the loaded list.
        database.saveMessageUuid("0b7d4e21-8c3a-4f0e-b6d2-7a9e5c1f3b42");
        Activity main = ConnectionTest.connect(host);
        // Waits until the central node reads authenticated, so the stream is up before the log
        // frame is sent.
        ConnectionTest.until(host, () -> ConnectionTest.lower(main, R.string.authenticated).equals(ConnectionTest.text(main, "firstLineText")));
        AppHost.server().reading("Varco_Sud", "ZZ333ZZ", 1, null);   // a log frame: the VPN check and the messages follow
        // until gives up after 10 s. If no messages came, the key check below fails.
        ConnectionTest.until(host, () -> !AlertService.copyMessages().isEmpty());
        List<String> keys = new ArrayList<>();
        // The first 8 characters of each key are enough to tell the messages apart.
        for (Object message : AlertService.copyMessages())
            keys.add(((AlertService.Message) message).key.substring(0, 8));
        // Exactly two messages remain, in this order, and the stored one is not among them.
        assertEquals(List.of("e5a1b7c2", "6f1c2a9e"), keys);
    }
}

package com.nortanex.httpclient.apihost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.ApiServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BootstrapPayloadTest {

    private static final String HOST = "_txt.bootstrap.example";

    private final SecureRandom random = new SecureRandom();
    private final byte[] aesKey = new byte[32];
    private final KeyPair keys;

    public BootstrapPayloadTest() throws Exception {
        random.nextBytes(aesKey);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
    }

    /** A tb1 token as the contract describes it, signed for the host. */
    private String token(String host, String json) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        byte[] ciphertext = aes.doFinal(json.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(BootstrapDecoder.buildSignedData(host, iv, ciphertext));
        byte[] der = signer.sign();
        // DER for an ECDSA signature is 0x30, length, 0x02, rLength, r, 0x02, sLength, s, so
        // der[3] is r's length and s starts at 6 + rLength. For example, a 33-byte r spans bytes 4
        // to 36 and s begins at 39; P-256 signatures stay short enough for single-byte lengths.
        int rLength = der[3];
        byte[] raw = new byte[64];
        copyUnsigned(Arrays.copyOfRange(der, 4, 4 + rLength), raw, 0);
        copyUnsigned(Arrays.copyOfRange(der, 6 + rLength, der.length), raw, 32);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(iv);
        body.write(ciphertext);
        body.write(raw);
        return "tb1:" + BootstrapDecoder.base64Encode(body.toByteArray());
    }

    /**
     * BigInteger(1, ...) treats the bytes as positive, and toByteArray may then add a leading zero
     * sign byte, giving 33 bytes, which skip drops. A shorter value is right-aligned in its
     * 32-byte slot, so a 31-byte r is copied to offset + 1 with one zero byte before it.
     */
    private static void copyUnsigned(byte[] signed, byte[] out, int offset) {
        byte[] value = new BigInteger(1, signed).toByteArray();
        int skip = value.length > 32 ? value.length - 32 : 0;
        System.arraycopy(value, skip, out, offset + 32 - (value.length - skip), value.length - skip);
    }

    private byte[] publicPoint() {
        byte[] encoded = keys.getPublic().getEncoded();
        assertTrue(keys.getPublic() instanceof ECPublicKey);
        // An X.509-encoded P-256 public key ends with the 65-byte uncompressed point (0x04, X, Y),
        // which is taken from the tail.
        return Arrays.copyOfRange(encoded, encoded.length - 65, encoded.length);
    }

    /**
     * Passes only if the decode throws IllegalArgumentException; a normal return fails with the
     * given reason, and any other exception propagates.
     */
    private static void assertRejected(String why, Runnable decode) {
        try {
            decode.run();
            fail(why);
        } catch (IllegalArgumentException expected) {
            // rejected
        }
    }

    @Test
    public void decodesGoodTokensAndRejectsTamperedOrForeignOnes() throws Exception {
        String good = token(HOST, "{\"t\":1700,\"u\":[\"a.example.com\",\"https://b.example.com/\",\"http://c.example.com\",\"a.example.com\"]}");
        // The host is given with a trailing dot and the token in double quotes, and both still
        // decode.
        BootstrapDecoder.BootstrapPayload payload = BootstrapDecoder.decodePayload(HOST + ".", "\"" + good + "\"", aesKey, publicPoint());
        assertEquals(1700, payload.timestamp);
        // Of the four entries, a bare host gains https, a trailing slash is stripped, the http
        // entry is not kept and the repeated host appears once, which leaves two URLs.
        assertEquals(Arrays.asList("https://a.example.com", "https://b.example.com"), payload.urls);

        byte[] raw = BootstrapDecoder.base64Decode(good.substring(4));
        // Byte 20 lies just past the 16-byte IV, so one bit of ciphertext flips and the signature
        // must no longer verify.
        raw[20] ^= 1;
        String tampered = "tb1:" + BootstrapDecoder.base64Encode(raw);
        assertRejected("tampered", () -> BootstrapDecoder.decodePayload(HOST, tampered, aesKey, publicPoint()));
        // A validly signed token made for another host is rejected, because the host is part of
        // the signed data.
        String foreign = token("other.example", "{\"t\":1700,\"u\":[\"a.example.com\"]}");
        assertRejected("other host", () -> BootstrapDecoder.decodePayload(HOST, foreign, aesKey, publicPoint()));
        String empty = token(HOST, "{\"t\":1700,\"u\":[]}");
        assertRejected("no urls", () -> BootstrapDecoder.decodePayload(HOST, empty, aesKey, publicPoint()));
        assertRejected("not tb1", () -> BootstrapDecoder.decodePayload(HOST, "tb2:" + good.substring(4), aesKey, publicPoint()));
        assertRejected("short", () -> BootstrapDecoder.decodePayload(HOST, "tb1:AAAA", aesKey, publicPoint()));
    }

    @Test
    public void theStoreKeepsTheNewestLearnedUrlsAndTheStickyHost() {
        // Saving with timestamp 20 succeeds; saving with the older timestamp 10 returns false and
        // leaves the newer URLs stored.
        assertTrue(BootstrapStore.saveLearnedUrls(new BootstrapDecoder.BootstrapPayload(20, Arrays.asList("https://new.example"))));
        assertFalse(BootstrapStore.saveLearnedUrls(new BootstrapDecoder.BootstrapPayload(10, Arrays.asList("https://old.example"))));
        assertEquals(Collections.singletonList("https://new.example"), BootstrapStore.loadLearnedUrls());

        // Surrounding spaces are trimmed on save, and the true flag is what isStickyFromTxt
        // reports.
        BootstrapStore.saveSticky(" https://sticky.example ", true);
        assertEquals("https://sticky.example", BootstrapStore.loadStickyApi());
        assertTrue(BootstrapStore.isStickyFromTxt());
    }

    @Test
    public void aDohTxtAnswerIsReadByByteCodec() throws Exception {
        try (ApiServerStandIn doh = new ApiServerStandIn().start()) {
            // At 300 characters, the record is longer than one DNS character-string can hold (255
            // bytes), yet the assertion expects it back as a single record.
            String longRecord = String.join("", Collections.nCopies(300, "x"));
            doh.addTxtRecord(HOST, "tb1:first");
            doh.addTxtRecord(HOST, longRecord);
            OkHttpClient client = new OkHttpClient();
            ByteCodec.DnsMessage found = query(client, doh.base(), HOST);
            // Per the DNS standard, rcode 0 is NOERROR, and both records come back in the order
            // they were added.
            assertEquals(0, found.rcode);
            assertEquals(Arrays.asList("tb1:first", longRecord), found.txtRecords);
            ByteCodec.DnsMessage missing = query(client, doh.base(), "nothing.example");
            assertEquals(3, missing.rcode);
            assertTrue(missing.txtRecords.isEmpty());
        }
        // An empty label between two dots cannot be encoded, so building the query throws.
        assertRejected("bad label", () -> ByteCodec.buildDnsQuery("a..b"));
        // A message that ends partway through is rejected with IllegalArgumentException rather
        // than parsed.
        assertRejected("truncated", () -> ByteCodec.parseDnsMessage(new byte[]{0, 0, (byte) 0x81, (byte) 0x80, 0, 0, 0, 1, 0, 0, 0, 0, 3}));
    }

    private static ByteCodec.DnsMessage query(OkHttpClient client, String base, String name) throws Exception {
        String url = base + "/dns-query?dns=" + BootstrapDecoder.base64Encode(ByteCodec.buildDnsQuery(name));
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return ByteCodec.parseDnsMessage(response.body().bytes());
        }
    }
}

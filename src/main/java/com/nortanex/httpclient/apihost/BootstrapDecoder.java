/*
 * Checks and unpacks a tb1 token. It strips quotes, backslashes and whitespace, base64url-decodes
 * the rest, and splits the bytes into a 16-byte IV, the ciphertext and a 64-byte raw ECDSA
 * signature. The signature is verified over data that includes the normalized host before AES-CTR
 * decryption turns the ciphertext into JSON with a timestamp and a URL list. Every failure leaves
 * decodePayload as an IllegalArgumentException with a short reason, and BootstrapStore reuses
 * normalizeApiBase to re-check saved URLs.
 */
package com.nortanex.httpclient.apihost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * tb1 契约：
 *   token = "tb1:" + base64url(IV16 || CT || SIG64)
 *   明文 = UTF-8 JSON {"t": 时间戳, "u": ["https://...", ...]}
 *   签名内容 = "tb1\0" + host + "\0" + IV + CT
 */
public final class BootstrapDecoder {

    /**
     * toPublicKey prepends this to the 65-byte point, giving the encoding that X509EncodedKeySpec
     * expects.
     */
    private static final byte[] ecP256SpkiHeader = new byte[]{
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x02, 0x01,
            0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00};

    // base64url 字符表。
    private static final char[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    /**
     * urls holds at most 8 distinct normalized https bases in token order and is read-only through
     * this view.
     */
    public static final class BootstrapPayload {
        public final long timestamp;
        public final List<String> urls;

        BootstrapPayload(long timestamp, List<String> urls) {
            this.timestamp = timestamp;
            this.urls = Collections.unmodifiableList(urls);
        }
    }

    /**
     * 校验签名并解密 tb1 载荷，失败时抛 IllegalArgumentException。
     */
    public static BootstrapPayload decodePayload(String host, String token, byte[] aesKey, byte[] ecPublicKey) {
        String body = cleanToken(token);
        if (!body.startsWith("tb1:")) throw new IllegalArgumentException("not-tb1");
        byte[] input = base64Decode(body.substring(4));
        // 16 IV bytes plus 64 signature bytes make 80, so the minimum of 82 requires at least 2
        // ciphertext bytes; a null result from invalid characters also fails here.
        if (input == null || input.length < 82) {
            throw new IllegalArgumentException("bad-length");
        }
        byte[] iv = copyRange(input, 0, 16);
        // Example: a 120-byte input splits into IV [0,16), ciphertext [16,56) of 40 bytes, and
        // signature [56,120).
        byte[] ciphertext = copyRange(input, 16, input.length - 64);
        byte[] signature = copyRange(input, input.length - 64, input.length);

        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(toPublicKey(ecPublicKey));
            // The host is normalized first, so case and trailing dots do not change the signed
            // bytes; a token verifies only for the host it was signed for.
            verifier.update(buildSignedData(normalizeHost(host), iv, ciphertext));
            // Verification comes before decryption, so unsigned or altered bytes are never
            // decrypted.
            if (!verifier.verify(toDerSignature(signature))) throw new IllegalArgumentException("bad-signature");

            // With CTR and no padding, the plaintext has exactly the ciphertext's length.
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            String jsonStr = new String(aes.doFinal(ciphertext), StandardCharsets.UTF_8);
            JsonObject obj = JsonParser.parseString(jsonStr).getAsJsonObject();

            long ts = 0;
            JsonElement tEl = obj.get("t");
            // A missing or non-primitive "t" leaves ts at 0, which ends in empty-payload below.
            if (tEl != null && tEl.isJsonPrimitive()) ts = tEl.getAsLong();

            List<String> urls = new ArrayList<>();
            JsonElement uEl = obj.get("u");
            if (uEl != null && uEl.isJsonArray()) {
                for (JsonElement el : uEl.getAsJsonArray()) {
                    String n = el == null || !el.isJsonPrimitive() ? null : normalizeApiBase(el.getAsString());
                    // Duplicates are checked after normalization, and entries past the eighth are
                    // dropped.
                    if (n != null && !urls.contains(n) && urls.size() < 8) urls.add(n);
                }
            }
            if (ts > 0 && !urls.isEmpty()) return new BootstrapPayload(ts, urls);
            throw new IllegalArgumentException("empty-payload");
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("decode-error " + e.getClass().getSimpleName());
        }
    }

    static String cleanToken(String value) {
        // Null becomes an empty string, which then fails the tb1 prefix check. Example: "\"tb1:AB
        // CD\"" cleans to "tb1:ABCD".
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '"' && c != '\\' && !Character.isWhitespace(c)) sb.append(c);
        }
        return sb.toString();
    }

    static String normalizeHost(String host) {
        // Example: " API.Example.COM. " becomes "api.example.com"; null becomes "".
        String h = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h;
    }

    static String normalizeApiBase(String url) {
        String u = url == null ? "" : url.trim();
        if (!u.contains("://")) u = "https://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        if (!u.startsWith("https://") || u.length() > 256) return null;
        String rest = u.substring(8);
        if (rest.isEmpty() || rest.contains("/") || rest.contains(" ") || rest.contains("?") || rest.contains("#")) return null;
        return u;
    }

    static PublicKey toPublicKey(byte[] ecPublicKey) throws Exception {
        // Only a 65-byte uncompressed point starting with 0x04 is accepted.
        if (ecPublicKey == null || ecPublicKey.length != 65 || ecPublicKey[0] != 0x04) {
            throw new IllegalArgumentException("bad-public-key");
        }
        byte[] der = new byte[ecP256SpkiHeader.length + ecPublicKey.length];
        System.arraycopy(ecP256SpkiHeader, 0, der, 0, ecP256SpkiHeader.length);
        System.arraycopy(ecPublicKey, 0, der, ecP256SpkiHeader.length, ecPublicKey.length);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
    }

    static byte[] buildSignedData(String host, byte[] iv, byte[] ciphertext) {
        // Non-ASCII characters become '?' under US_ASCII encoding. The result is "tb1", a zero
        // byte, the host, a zero byte, then the IV and the ciphertext.
        byte[] hostBytes = host.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('t');
        out.write('b');
        out.write('1');
        out.write(0);
        out.write(hostBytes, 0, hostBytes.length);
        out.write(0);
        out.write(iv, 0, iv.length);
        out.write(ciphertext, 0, ciphertext.length);
        return out.toByteArray();
    }

    static byte[] toDerSignature(byte[] raw) {
        // BigInteger(1, ...) reads each 32-byte half as unsigned, and toByteArray drops leading
        // zeros and adds a zero byte when the top bit is set, giving DER INTEGERs of up to 33
        // bytes.
        byte[] r = new BigInteger(1, copyRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, copyRange(raw, 32, 64)).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        // At most 2+33+2+33 = 70, below 128, so the one-byte short-form length is always valid.
        out.write(2 + r.length + 2 + s.length);
        out.write(0x02);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(0x02);
        out.write(s.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }

    static String base64Encode(byte[] data) {
        // Output has no padding. Example: 4 input bytes give 4 characters for the first 3 bytes
        // and 2 for the last, 6 in total.
        StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int bits = (data[i] & 0xFF) << 16;
            int remaining = 1;
            if (i + 1 < data.length) {
                bits |= (data[i + 1] & 0xFF) << 8;
                remaining++;
            }
            if (i + 2 < data.length) {
                bits |= data[i + 2] & 0xFF;
                remaining++;
            }
            sb.append(base64Chars[(bits >> 18) & 0x3F]);
            sb.append(base64Chars[(bits >> 12) & 0x3F]);
            if (remaining > 1) sb.append(base64Chars[(bits >> 6) & 0x3F]);
            if (remaining > 2) sb.append(base64Chars[bits & 0x3F]);
        }
        return sb.toString();
    }

    static byte[] base64Decode(String value) {
        if (value == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length() * 3 / 4);
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int v;
            // Both the URL-safe and the standard alphabets are accepted; '=' and whitespace are
            // skipped, and any other character makes the result null.
            if (c >= 'A' && c <= 'Z') v = c - 'A';
            else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
            else if (c >= '0' && c <= '9') v = c - '0' + 52;
            else if (c == '-' || c == '+') v = 62;
            else if (c == '_' || c == '/') v = 63;
            else if (c == '=' || Character.isWhitespace(c)) continue;
            else return null;
            // acc is never masked, and high bits lost to the shift are not needed because each
            // byte is taken from the low bits. Example: "AQ" reaches 12 bits, writes (16 >> 4) &
            // 0xFF = 1 and drops the 4 leftover bits.
            acc = (acc << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((acc >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    private static byte[] copyRange(byte[] source, int start, int end) {
        // Needs 0 <= start <= end <= source.length; decodePayload's length check secures this for
        // its calls.
        byte[] result = new byte[end - start];
        System.arraycopy(source, start, result, 0, result.length);
        return result;
    }
}

/*
 * Encodes a DNS TXT question and decodes TXT answers from a DNS response for DNS over HTTPS.
 * buildDnsQuery writes a fixed header and one question; parseDnsMessage reads the header counts,
 * skips past the questions and then walks each answer record, keeping only TXT data. Every read is
 * bounds-checked, so a truncated message raises IllegalArgumentException rather than an index
 * error.
 */
package com.nortanex.httpclient.apihost;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DNS wire format for DoH (RFC 1035, RFC 8484): a TXT query, and the TXT records of an answer.
 */
final class ByteCodec {

    private static final int TYPE_TXT = 16;

    private ByteCodec() {
    }

    static final class DnsMessage {
        final int rcode;
        final List<String> txtRecords;

        DnsMessage(int rcode, List<String> txtRecords) {
            this.rcode = rcode;
            // The parsed list is exposed only as an unmodifiable view.
            this.txtRecords = Collections.unmodifiableList(txtRecords);
        }
    }

    /**
     * A recursive TXT query for the name, with id 0 as DoH asks.
     */
    static byte[] buildDnsQuery(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 12-byte header is written as fixed bytes; the id is 0.
        out.write(new byte[]{0, 0, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
        // Each label is length-prefixed: "api.example.com" becomes 3 api 7 example 3 com, then the
        // zero byte. An empty label, as from "a..b", or one over 63 bytes is refused.
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            if (bytes.length == 0 || bytes.length > 63) {
                throw new IllegalArgumentException("bad label in " + name);
            }
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        // Question type TXT (16), then the two class bytes.
        out.write(new byte[]{0, TYPE_TXT, 0, 1}, 0, 4);
        return out.toByteArray();
    }

    /**
     * The rcode and the TXT answers; the strings of one record are joined. Throws
     * IllegalArgumentException for a message that ends early.
     */
    static DnsMessage parseDnsMessage(byte[] message) {
        if (message == null || message.length < 12) {
            throw new IllegalArgumentException("short dns message");
        }
        // rcode is the low four bits of byte 3.
        int rcode = message[3] & 0x0F;
        int questions = u16(message, 4);
        int answers = u16(message, 6);
        int pos = 12;
        for (int i = 0; i < questions; i++) {
            // Each question is a name plus four bytes of type and class.
            pos = skipName(message, pos) + 4;
        }
        List<String> records = new ArrayList<>();
        for (int i = 0; i < answers; i++) {
            pos = skipName(message, pos);
            int type = u16(message, pos);
            // An answer's name is followed by type, class, a four-byte TTL and the two-byte data
            // length at offset 8, so the data starts at offset 10.
            int length = u16(message, pos + 8);
            int start = pos + 10;
            int end = start + length;
            if (end > message.length) {
                throw new IllegalArgumentException("short dns record");
            }
            if (type == TYPE_TXT) {
                StringBuilder text = new StringBuilder();
                // TXT data is a run of length-prefixed strings joined together: 03 abc 02 de gives
                // "abcde".
                for (int p = start; p < end; ) {
                    int n = message[p] & 0xFF;
                    if (p + 1 + n > end) {
                        throw new IllegalArgumentException("bad txt string");
                    }
                    text.append(new String(message, p + 1, n, StandardCharsets.UTF_8));
                    p += 1 + n;
                }
                records.add(text.toString());
            }
            // Non-TXT records are skipped by their length.
            pos = end;
        }
        return new DnsMessage(rcode, records);
    }

    private static int skipName(byte[] message, int pos) {
        while (true) {
            if (pos >= message.length) {
                throw new IllegalArgumentException("short dns name");
            }
            int n = message[pos] & 0xFF;
            if (n == 0) {
                return pos + 1;
            }
            // A compression pointer takes two bytes and ends the name, so the pointed-to name is
            // never read.
            if ((n & 0xC0) == 0xC0) {
                return pos + 2;
            }
            pos += 1 + n;
        }
    }

    private static int u16(byte[] message, int pos) {
        if (pos + 2 > message.length) {
            throw new IllegalArgumentException("short dns message");
        }
        // Big-endian: bytes 0x01 0x02 read as 258.
        return ((message[pos] & 0xFF) << 8) | (message[pos + 1] & 0xFF);
    }
}

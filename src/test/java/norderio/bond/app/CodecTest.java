/*
 * Checks the low-level codecs directly, with no Android runtime. `B64` is compared byte for byte
 * against the JDK's standard, URL-safe and MIME Base64. The JSON array splitter must return each
 * top-level element as raw text. `Blob` containers must reject any file whose size, header or
 * authenticated sections do not match. `NativeCrypto` envelopes must reject wrong labels and
 * single-bit changes. Containers are sealed through an in-memory vault and a plain file layer.
 */
package norderio.bond.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Base64, the JSON array splitter, the encrypted container and the AES-GCM envelope. */
public class CodecTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void base64MatchesTheJdkAndRejectsBrokenInput() {
        // Lengths 0 through 6 cover every input length modulo 3 at least twice, and so every
        // padding case.
        for (int n = 0; n <= 6; n++) {
            byte[] data = new byte[n];
            // The bytes are 250, 213, 176, 139, 102 and 65 cast to byte; the first four are
            // negative, so any sign-extension mistake would show.
            for (int i = 0; i < n; i++) data[i] = (byte) (250 - 37 * i);
            assertEquals(Base64.getEncoder().encodeToString(data), B64.encode(data));
            assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(data), B64.encodeUrl(data));
            // The trailing CRLF has to be skipped as whitespace for the decode to round-trip.
            assertArrayEquals(data, B64.decode(Base64.getMimeEncoder().encodeToString(data) + "\r\n"));
        }
        assertArrayEquals("fo".getBytes(StandardCharsets.US_ASCII), B64.decode("Zm\n8="));
        // Padding in the middle of the text must end the input, so characters after "==" are an
        // error.
        assertThrows(IllegalArgumentException.class, () -> B64.decode("Zg==Zg"));
        // Five characters leave one character over after a full four-character group, and a single
        // character cannot carry a whole byte.
        assertThrows(IllegalArgumentException.class, () -> B64.decode("Zm9vY"));
    }

    /**
     * Drains the splitter into a list. Errors can come either from the constructor or from `next`,
     * and both reach the caller.
     */
    private static List<String> split(String json) {
        JsonArraySplitter s = new JsonArraySplitter(json.getBytes(StandardCharsets.UTF_8));
        List<String> out = new ArrayList<>();
        while (s.hasNext()) out.add(s.next());
        return out;
    }

    @Test
    public void arraySplitterKeepsElementsWholeAndRejectsMalformedArrays() {
        assertEquals(List.of(), split(" [ ] "));
        // A bracket or an escaped quote inside a string, and a nested array, do not end an
        // element, and the whitespace around elements is dropped.
        assertEquals(List.of("{\"a\":[1,\"]\"]}", "\"x\\\"]\"", "-2.5e3", "null"),
                split("[{\"a\":[1,\"]\"]}, \"x\\\"]\" ,-2.5e3,null]"));
        // Covers empty input, a non-array, unclosed arrays, empty elements, a missing comma,
        // trailing text, mismatched nesting and an unterminated string.
        for (String bad : new String[]{"", "{}", "[", "[1", "[1,]", "[,1]", "[1 2]", "[1] x", "[{\"a\":1]", "[\"abc]"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> split(bad));
        }
    }

    @Test
    public void containersMustBeWholeAndAuthentic() throws Exception {
        TestStores.MemoryVault vault = new TestStores.MemoryVault();
        File file = folder.newFile();
        // The final two arguments pick a slice of the payload: offset 2, length 7 cuts "payload"
        // out of "xxpayloadxx".
        Blob.write(new TestStores.PlainFiles(), vault, file, "ns", "ns|m", "ns|p",
                "meta".getBytes(StandardCharsets.UTF_8), "xxpayloadxx".getBytes(StandardCharsets.UTF_8), 2, 7);
        assertTrue(Blob.isContainer(file));
        assertEquals("meta", new String(Blob.readMeta(vault, file, "ns", "ns|m"), StandardCharsets.UTF_8));
        assertEquals("payload", new String(Blob.readPayload(vault, file, "ns", "ns|p"), StandardCharsets.UTF_8));
        // the payload is bound to its label: swapping sections fails authentication
        assertThrows(Vault.CorruptDataException.class, () -> Blob.readPayload(vault, file, "ns", "ns|m"));

        // Dropping the last byte or adding one more must both make the container invalid, so the
        // size must match exactly.
        byte[] whole = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), java.util.Arrays.copyOf(whole, whole.length - 1));
        assertFalse(Blob.isContainer(file));
        assertThrows(Vault.CorruptDataException.class, () -> Blob.readMeta(vault, file, "ns", "ns|m"));
        Files.write(file.toPath(), java.util.Arrays.copyOf(whole, whole.length + 1));
        assertFalse(Blob.isContainer(file));
        // Changing the first header byte must also be detected.
        whole[0] = 'X';
        Files.write(file.toPath(), whole);
        assertFalse(Blob.isContainer(file));
        assertFalse(Blob.isContainer(new File(folder.getRoot(), "missing")));

        // A header with four marker bytes and two big-endian section lengths, 27 and 28. The file
        // is then sized to exactly 12 + 27 + 28 bytes of zeros, so a matching size alone must not
        // make a file count as a container.
        Files.write(file.toPath(), new byte[]{'J', 'K', 'B', '2', 0, 0, 0, 27, 0, 0, 0, 28});
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) { raf.setLength(12 + 27 + 28); }
        assertFalse(Blob.isContainer(file));
    }

    @Test
    public void envelopesFailSafelyWhenTruncatedOrTampered() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        byte[] plain = "draft".getBytes(StandardCharsets.UTF_8);
        byte[] envelope = NativeCrypto.encrypt(key, "a:outbox", plain);
        // The envelope holds the IV, then the ciphertext (same length as the plaintext), then a
        // 16-byte tag; for "draft" that is `IV_BYTES` + 5 + 16.
        assertEquals(NativeCrypto.IV_BYTES + plain.length + 16, envelope.length);
        assertArrayEquals(plain, NativeCrypto.decrypt(key, "a:outbox", envelope));
        // Each call uses a fresh IV, so encrypting the same plaintext twice gives different bytes.
        assertFalse(java.util.Arrays.equals(envelope, NativeCrypto.encrypt(key, "a:outbox", plain)));

        assertThrows(Vault.CorruptDataException.class, () -> NativeCrypto.decrypt(key, "a:outbox", new byte[27]));
        assertThrows(Vault.CorruptDataException.class, () -> NativeCrypto.decrypt(key, "a:outbox", null));
        // The label is bound into the envelope, so the correct key with another label must still
        // fail.
        assertThrows(Vault.CorruptDataException.class, () -> NativeCrypto.decrypt(key, "b:outbox", envelope));
        // Flips one bit in three places: the first IV byte, the first ciphertext byte and the last
        // tag byte.
        for (int index : new int[]{0, NativeCrypto.IV_BYTES, envelope.length - 1}) {
            byte[] tampered = envelope.clone();
            tampered[index] ^= 1;
            assertThrows(Vault.CorruptDataException.class, () -> NativeCrypto.decrypt(key, "a:outbox", tampered));
        }
    }
}

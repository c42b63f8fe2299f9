package norderio.bond.app;

/** Decodes a base64 photo export and checks that it is a JPEG within the size limit. */
final class PhotoExportImage {
    static byte[] decode(String base64, int maxBytes) {
        // Length is bounded before decoding, allowing ceil(n/3)*4 characters plus 4 slack. For 12
        // MiB that is 16777216 + 4 = 16777220.
        if (base64 == null || base64.isEmpty()
                || base64.length() > (((long) maxBytes + 2) / 3) * 4 + 4) {
            throw new IllegalArgumentException("Photo export exceeds size limit");
        }
        byte[] jpeg = B64.decode(base64);
        if (jpeg.length < 4 || jpeg.length > maxBytes
                || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            throw new IllegalArgumentException("Photo export must be JPEG");
        }
        return jpeg;
    }
}

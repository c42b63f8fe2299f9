/*
 * Splits a top-level JSON array held as UTF-8 bytes into the raw text of each element, without
 * parsing the elements. The constructor consumes '['; callers then alternate hasNext and next,
 * which share position. next copies one element and consumes the comma after it. hasNext consumes
 * ']' and allows only whitespace after it. Malformed input raises IllegalArgumentException.
 */
package norderio.bond.app;

import java.nio.charset.StandardCharsets;

final class JsonArraySplitter {
    private final byte[] data;
    private int position;
    private boolean finished;

    JsonArraySplitter(byte[] data) {
        this.data = data;
        skipWhitespace();
        // Rejects empty or all-whitespace input and anything that does not start with '['.
        if (position >= data.length || data[position] != '[') {
            throw malformed("array expected");
        }
        position++;
    }

    /**
     * Once finished is set, the method keeps returning false without rescanning.
     */
    boolean hasNext() {
        if (finished) {
            return false;
        }
        skipWhitespace();
        if (position >= data.length) {
            throw malformed("unterminated array");
        }
        if (data[position] == ']') {
            position++;
            skipWhitespace();
            if (position != data.length) {
                throw malformed("trailing data");
            }
            finished = true;
            return false;
        }
        return true;
    }

    String next() {
        skipWhitespace();
        int start = position;
        // scanValue only finds where the element ends; the element's text is returned as written.
        int end = scanValue();
        String element = new String(data, start, end - start, StandardCharsets.UTF_8);
        position = end;
        skipWhitespace();
        if (position >= data.length) {
            throw malformed("unterminated array");
        }
        if (data[position] == ',') {
            position++;
            skipWhitespace();
            // Rejects a comma directly before ']', as in [1,]; for [1,2], this step consumes the
            // comma so the next call starts at 2.
            if (position < data.length && data[position] == ']') {
                throw malformed("trailing comma");
            }
        } else if (data[position] != ']') {
            throw malformed("comma expected");
        }
        return element;
    }

    private int scanValue() {
        int i = position;
        if (i >= data.length) {
            throw malformed("value expected");
        }
        byte first = data[i];
        if (first == '"') {
            return scanString(i);
        }
        if (first == '{' || first == '[') {
            // One depth counter covers both bracket kinds, and quoted strings are skipped whole,
            // so {"a":"]"} ends only at its last brace.
            int depth = 0;
            while (i < data.length) {
                byte c = data[i];
                if (c == '"') {
                    i = scanString(i);
                    continue;
                }
                if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    depth--;
                    if (depth == 0) {
                        return i + 1;
                    }
                    if (depth < 0) {
                        throw malformed("unbalanced");
                    }
                }
                i++;
            }
            throw malformed("unterminated value");
        }
        // A scalar runs until a comma, closing bracket or whitespace.
        while (i < data.length) {
            byte c = data[i];
            if (
                c == ',' || c == ']' || c == '}' || c == ' '
                    || c == '\n' || c == '\r' || c == '\t'
            ) {
                break;
            }
            i++;
        }
        if (i == position) {
            throw malformed("empty value");
        }
        return i;
    }

    private int scanString(int start) {
        int i = start + 1;
        while (i < data.length) {
            byte c = data[i];
            if (c == '\\') {
                // A backslash skips the escaped character, so \" does not end the string.
                i += 2;
            } else if (c == '"') {
                return i + 1;
            } else {
                i++;
            }
        }
        throw malformed("unterminated string");
    }

    private void skipWhitespace() {
        while (position < data.length) {
            byte c = data[position];
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                position++;
            } else {
                return;
            }
        }
    }

    private static IllegalArgumentException malformed(String detail) {
        return new IllegalArgumentException("Malformed JSON array: " + detail);
    }
}

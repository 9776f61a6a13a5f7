// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a multipart body of any multipart/* type (the client's builder sends multipart/mixed):
 * each part's name and file name from its Content-Disposition, and its bytes.
 */
class Multipart {
    private final List<Upload> parts = new ArrayList<Upload>();

    Multipart(String contentType, byte[] body) throws ApiError, UnsupportedEncodingException {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = unquote(piece.substring("boundary=".length()));
            }
        }
        if (boundary == null) {
            throw new ApiError(ApiError.MISSING_PARAM, "multipart body without boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            pos = skipLineEnd(body, pos);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), pos);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, pos, headersEnd - pos, "UTF-8");
            int contentStart = headersEnd + 4;
            int next = indexOf(body, delimiter, contentStart);
            if (next < 0) {
                break;
            }
            int contentEnd = next;
            if (contentEnd - 2 >= contentStart && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                contentEnd -= 2;
            }
            String name = null;
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                }
            }
            if (name != null) {
                parts.add(new Upload(name, fileName, Arrays.copyOfRange(body, contentStart, contentEnd)));
            }
            pos = next;
        }
    }

    /** The bytes of the first part of that name, or null. */
    byte[] field(String name) {
        for (Upload part : parts) {
            if (name.equals(part.name)) {
                return part.data;
            }
        }
        return null;
    }

    /** Every part but "param". */
    List<Upload> files() {
        List<Upload> files = new ArrayList<Upload>();
        for (Upload part : parts) {
            if (!"param".equals(part.name)) {
                files.add(part);
            }
        }
        return files;
    }

    private static String attribute(String header, String key) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) {
                return unquote(piece.substring(key.length() + 1));
            }
        }
        return null;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static int skipLineEnd(byte[] body, int pos) {
        if (pos < body.length && body[pos] == '\r') {
            pos++;
        }
        if (pos < body.length && body[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

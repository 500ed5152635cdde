/*
 * Stream helpers for the patch code: readFully loops until exactly len bytes land in buf at off
 * and returns false if the stream ends first, while readAll drains a stream through an 8 KB buffer
 * into one byte array.
 */
package app.patch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    public static final boolean readFully(InputStream is, byte[] buf, int off, int len)
            throws IOException {
        int read = 0;
        while (read < len) {
            int ret = is.read(buf, off + read, len - read);
            if (ret < 0)
                return false;
            read += ret;
        }
        return true;
    }

    /**
     * Reads an InputStream to its end and returns the
     * data as a byte array.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = is.read(buf, 0, buf.length)) != -1) {
            baos.write(buf, 0, read);
        }
        return baos.toByteArray();
    }

}

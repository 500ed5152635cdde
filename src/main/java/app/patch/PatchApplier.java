/*
 * Rebuilds a new byte array from an old one and a patch made of a 32-byte header and three gzip
 * blocks: control triples, diff bytes and extra bytes. applyPatchToFile reads both inputs fully
 * into memory with StreamUtils.readAll, passes them to applyPatch and writes the result to a file.
 * applyPatch walks the control triples in order, each adding a run of diff bytes onto old bytes,
 * copying a run of extra bytes and moving the old position.
 */
package app.patch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class PatchApplier {
    /**
     * Returns 3 for a null oldIs, 4 for a null outputFile and 2 for a null patchIs, checked in
     * that order, and 1 once the file is written; a malformed patch throws IOException instead.
     */
    public static int applyPatchToFile(InputStream oldIs, InputStream patchIs, File outputFile) throws IOException {
        if (null == oldIs) return 3;
        if (null == outputFile) return 4;
        if (null == patchIs) return 2;

        byte[] oldBuf = StreamUtils.readAll(oldIs);
        byte[] patchBuf = StreamUtils.readAll(patchIs);
        byte[] writeBuf = applyPatch(oldBuf, oldBuf.length, patchBuf, patchBuf.length, 0);
        OutputStream os = new FileOutputStream(outputFile);
        try {
            os.write(writeBuf);
        } finally {
            os.close();
        }
        return 1;
    }

    public static byte[] applyPatch(byte[] oldbuf, int oldsize, byte[] patchbuf, int patchsize, int extraBytes)
            throws IOException {
        long controlLength;
        long diffLength;
        int newSize;
        {
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(patchbuf, 0, patchsize));
            ds.skip(8L); // Skip over the first 8 header bytes.
            controlLength = ds.readLong();
            diffLength = ds.readLong();
            long headerNewSize = ds.readLong();
            ds.close();
            // The size becomes an int array length, so values above Integer.MAX_VALUE are rejected
            // rather than cut down by the cast.
            if (controlLength < 0 || diffLength < 0 || headerNewSize < 0 || headerNewSize > Integer.MAX_VALUE)
                throw new IOException("Corrupt by wrong patch file.");
            newSize = (int) headerNewSize;
        }

        DataInputStream controlStream;
        {
            // Each block gets its own reader over the whole patch, skipped to its offset: control
            // at 32, diff at 32 + controlLength, extra after both lengths.
            ByteArrayInputStream is = new ByteArrayInputStream(patchbuf, 0, patchsize);
            //noinspection ResultOfMethodCallIgnored
            is.skip(32);
            controlStream = new DataInputStream(new GZIPInputStream(is));
        }

        InputStream diffStream;
        {
            ByteArrayInputStream is = new ByteArrayInputStream(patchbuf, 0, patchsize);
            //noinspection ResultOfMethodCallIgnored
            is.skip(32 + controlLength);
            diffStream = new GZIPInputStream(is);
        }

        InputStream extraStream;
        {
            ByteArrayInputStream is = new ByteArrayInputStream(patchbuf, 0, patchsize);
            //noinspection ResultOfMethodCallIgnored
            is.skip(32 + controlLength + diffLength);
            extraStream = new GZIPInputStream(is);
        }

        byte[] newbuf = new byte[newSize];
        int oldpos = 0, newpos = 0;
        int[] ctrl = new int[3];

        // Each triple is (diff run, extra run, old step), and ctrl[2] may be negative: newSize 10
        // with (6, 4, -2) fills bytes 0-5 from diff, 6-9 from extra and leaves oldpos at 4.
        while (newpos < newSize) {
            for (int i = 0; i <= 2; i++)
                ctrl[i] = controlStream.readInt();

            if (ctrl[0] < 0 || ctrl[0] > newSize - newpos)
                throw new IOException("Corrupt by wrong patch file."); // Corrupt wrong patch file

            if (!StreamUtils.readFully(diffStream, newbuf, newpos, ctrl[0]))
                throw new IOException("Corrupt by wrong patch file."); // Corrupt wrong patch file.

            // Addition wraps per byte, so diff 0x05 plus old 0xFE stores 0x03; where the old
            // position falls outside oldbuf the diff byte stays unchanged.
            for (int i = 0; i < ctrl[0]; i++) {
                if ((oldpos + i >= 0) && (oldpos + i < oldsize))
                    newbuf[newpos + i] += oldbuf[oldpos + i];
            }
            newpos += ctrl[0];
            oldpos += ctrl[0];

            if (ctrl[1] < 0 || ctrl[1] > newSize - newpos)
                throw new IOException("Corrupt by wrong patch file."); // Corrupt wrong patch file

            if (!StreamUtils.readFully(extraStream, newbuf, newpos, ctrl[1]))
                throw new IOException("Corrupt by wrong patch file.");

            newpos += ctrl[1];
            oldpos += ctrl[2];
        }

        controlStream.close();

        diffStream.close();

        extraStream.close();
        return newbuf;
    }

}

/*
 * Checks PatchApplier against a patch built here in the BSDIFF40 layout. The layout is an 8-byte
 * magic, then three big-endian longs giving the gzipped control length, the gzipped diff length
 * and the new size, then the three gzipped blocks. The builder writes one control triple, so the
 * whole old file goes through the diff and the rest of the new file comes as extra bytes.
 * applyPatchToFile answers a code: 1 on success, and 3, 4 or 2 for a missing old stream, output
 * file or patch stream.
 */
package app.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchApplierTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static byte[] gzip(byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
      gz.write(data);
    }
    return out.toByteArray();
  }

  /** A patch that turns old into neu: diff over the common length, the rest as extra bytes. */
  private static byte[] patch(byte[] old, byte[] neu) throws IOException {
    ByteArrayOutputStream ctrl = new ByteArrayOutputStream();
    DataOutputStream c = new DataOutputStream(ctrl);
    // The control is one triple of big-endian ints: old.length bytes to add, then neu.length -
    // old.length extra bytes, then a seek of 0.
    c.writeInt(old.length);
    c.writeInt(neu.length - old.length);
    c.writeInt(0);
    byte[] diff = new byte[old.length];
    // Each diff byte is what, added to the old byte, gives the new one; byte arithmetic wraps, so
    // it is exact, e.g. 'j' - 'h' = 2.
    for (int i = 0; i < old.length; i++) diff[i] = (byte) (neu[i] - old[i]);
    // neu must be at least as long as old, or this array size goes negative.
    byte[] extra = new byte[neu.length - old.length];
    System.arraycopy(neu, old.length, extra, 0, extra.length);
    byte[] control = gzip(ctrl.toByteArray()), diffGz = gzip(diff), extraGz = gzip(extra);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(out);
    d.write("BSDIFF40".getBytes(StandardCharsets.US_ASCII));
    d.writeLong(control.length);
    d.writeLong(diffGz.length);
    d.writeLong(neu.length);
    d.write(control);
    d.write(diffGz);
    d.write(extraGz);
    return out.toByteArray();
  }

  @Test
  public void appliesPatchToFile() throws IOException {
    byte[] old = "hello world".getBytes(StandardCharsets.UTF_8);
    // 11 old bytes and 19 new ones give the triple (11, 8, 0): 11 diff bytes, then the 8-byte tail
    // as extra.
    byte[] neu = "jello, there world!".getBytes(StandardCharsets.UTF_8);
    File out = tmp.newFile("new.bin");

    int code = PatchApplier.applyPatchToFile(
        new ByteArrayInputStream(old), new ByteArrayInputStream(patch(old, neu)), out);

    assertEquals(1, code);
    assertArrayEquals(neu, Files.readAllBytes(out.toPath()));
  }

  @Test
  public void missingInputsGiveTheirCodes() throws IOException {
    // The same empty stream stands in for every present input, so only the missing argument
    // decides the code.
    ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
    File out = tmp.newFile("unused.bin");
    assertEquals(3, PatchApplier.applyPatchToFile(null, in, out));
    assertEquals(4, PatchApplier.applyPatchToFile(in, in, null));
    assertEquals(2, PatchApplier.applyPatchToFile(in, null, out));
  }
}

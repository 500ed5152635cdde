/*
 * Runs PrinterActivity against a loopback NetPrinter and, for scanning, a UDP responder. The
 * tscPrinter system properties that point it there are set before the activity is built. Print
 * must send the first page of Download/document.pdf as a TSPL BITMAP framed by CLS and PRINT. Test
 * print must send Download/123.prn byte for byte. A scan must fill the activity's name, MAC,
 * address and status arrays from the replies. The two shadows at the end replace PdfRenderer, and
 * native graphics mode gives real bitmap pixels.
 */
package printer.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import com.xsyxsc.swms.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import printer.client.FakePrinters.NetPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PrinterActivityTest.OnePagePdf.class, PrinterActivityTest.OnePagePdfPage.class})
public class PrinterActivityTest {
  private NetPrinter printer;
  private PrinterActivity screen;
  private File download;

  @Before
  public void setUp() throws Exception {
    printer = new NetPrinter();
    System.setProperty("swms.tscPrinter.host", "127.0.0.1");
    System.setProperty("swms.tscPrinter.port", String.valueOf(printer.server.getLocalPort()));
    download = new File(Environment.getExternalStorageDirectory(), "Download");
    download.mkdirs();
    screen = Robolectric.buildActivity(PrinterActivity.class).setup().get();
  }

  @After
  public void tearDown() throws Exception {
    printer.close();
    System.clearProperty("swms.tscPrinter.port");
    System.clearProperty("swms.tscPrinter.discoveryPort");
  }

  @Test
  public void printSendsTheFirstPdfPageAsABitmapBetweenClsAndPrint() throws Exception {
    Files.write(new File(download, "document.pdf").toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
    long start = System.currentTimeMillis();
    screen.findViewById(R.id.printer_print).performClick();
    assertTrue(System.currentTimeMillis() - start < 1000); // the UI thread does not wait for the printer
    FakePrinters.await(() -> printer.closedConnections == 1);

    // a 10 x 5 pt page is 28 x 14 px: 4 bytes a row, the 8 black columns are the 0 bits
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    // In BITMAP 50,50,4,14,0 the fields are x and y, the row width in bytes, the row count and
    // mode 0.
    expected.write("CLS\r\nBITMAP 50,50,4,14,0,".getBytes(StandardCharsets.US_ASCII));
    // In each row, columns 0 to 7 are black and give the 0x00 byte. Columns 8 to 27 stay
    // transparent and columns 28 to 31 are padding, all 1 bits, which gives three 0xFF bytes.
    for (int row = 0; row < 14; row++) expected.write(new byte[] {0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
    expected.write("\r\nPRINT 1, 1\r\n".getBytes(StandardCharsets.US_ASCII));
    assertArrayEquals(expected.toByteArray(), printer.bytes());
  }

  @Test
  public void testPrintSendsTheBytesOfTheSampleFile() throws Exception {
    // é is the single byte 0xE9 in ISO-8859-1. Comparing raw bytes shows the file is sent as it
    // is, not re-encoded.
    byte[] prn = "SIZE 50 mm, 30 mm\r\nCLS\r\nTEXT 10,10,\"3\",0,1,1,\"\u00e9\"\r\nPRINT 1\r\n".getBytes(StandardCharsets.ISO_8859_1);
    Files.write(new File(download, "123.prn").toPath(), prn);
    screen.findViewById(R.id.printer_test_print).performClick();
    FakePrinters.await(() -> printer.closedConnections == 1);
    assertArrayEquals(prn, printer.bytes());
  }

  @Test
  public void testPrintOfAnEmptyFileSendsNothingAndCloses() throws Exception {
    Files.write(new File(download, "123.prn").toPath(), new byte[0]);
    screen.findViewById(R.id.printer_test_print).performClick();
    FakePrinters.await(() -> printer.closedConnections == 1);
    assertEquals(0, printer.bytes().length);
  }

  @Test
  public void aScanWithAHundredPrintersKeptDoesNotCrash() throws Exception {
    String[] hundred = new String[100];
    Arrays.fill(hundred, "TSC");
    // Sets the static scan state through reflection to 100 entries, all "TSC", with scanCount 100,
    // before the scan runs on the test thread.
    ReflectionHelpers.setStaticField(PrinterActivity.class, "scanNames", hundred);
    ReflectionHelpers.setStaticField(PrinterActivity.class, "scanCount", 100);
    try {
      screen.discoverPrinters(0); // no printer answers: it ends at the receive timeout
    } finally {
      ReflectionHelpers.setStaticField(PrinterActivity.class, "scanNames", new String[100]);
      ReflectionHelpers.setStaticField(PrinterActivity.class, "scanCount", 0);
    }
  }

  @Test
  public void scanListsEveryPrinterThatAnswersTheQuery() throws Exception {
    // The responder binds a free loopback UDP port, and the discovery properties send the
    // activity's query there.
    try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      System.setProperty("swms.tscPrinter.discoveryHost", "127.0.0.1");
      System.setProperty("swms.tscPrinter.discoveryPort", String.valueOf(responder.getLocalPort()));
      byte[][] query = new byte[1][];
      Thread answer = new Thread(() -> {
        try {
          DatagramPacket q = new DatagramPacket(new byte[1024], 1024);
          // Takes one query, keeps a copy of its bytes and answers it twice, to the address the
          // query came from.
          responder.receive(q);
          query[0] = Arrays.copyOf(q.getData(), q.getLength());
          responder.send(reply(q, "TSC TTP-244 Pro1", new int[] {0x00, 0x1B, 0x82, 0x01, 0x02, 0xA3}, new int[] {192, 168, 0, 108}, 0));
          responder.send(reply(q, "TSC TE200 label2", new int[] {0x00, 0x1B, 0x82, 0x0A, 0xBC, 0xFF}, new int[] {10, 0, 0, 7}, 0x80));
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      });
      answer.start();
      screen.findViewById(R.id.printer_scan).performClick();
      // join makes the recorded query visible to this thread, and the await then gives the
      // activity time to handle both replies.
      answer.join();
      FakePrinters.await(() -> screen.names.length == 2);

      assertEquals(512, query[0].length);
      assertArrayEquals(new byte[] {0x00, 0x20, 0x00, 0x01, 0x00, 0x01, 0x08}, Arrays.copyOf(query[0], 7));
      assertArrayEquals(new String[] {"TSC TTP-244 Pro1", "TSC TE200 label2"}, screen.names);
      assertArrayEquals(new String[] {"00:1B:82:01:02:A3", "00:1B:82:0A:BC:FF"}, screen.macs);
      assertArrayEquals(new String[] {"192.168.0.108", "10.0.0.7"}, screen.addresses);
      // Status 0x80 comes back as "-128", so the status byte is read signed, while IP bytes such
      // as 192 and 168 appear unsigned.
      assertArrayEquals(new String[] {"0", "-128"}, screen.statuses);
    }
  }

  /** A printer's answer to the discovery query: MAC at 22, status at 40, IP at 44, name at 52. */
  private static DatagramPacket reply(DatagramPacket query, String name, int[] mac, int[] ip, int status) {
    // Every other byte of the 128 stays 0. The name needs at least 16 ASCII bytes or arraycopy
    // throws, and longer names are cut to 16; both names used here are exactly 16.
    byte[] b = new byte[128];
    for (int i = 0; i < 6; i++) b[22 + i] = (byte) mac[i];
    b[40] = (byte) status;
    for (int i = 0; i < 4; i++) b[44 + i] = (byte) ip[i];
    System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, b, 52, 16);
    return new DatagramPacket(b, b.length, query.getSocketAddress());
  }

  /**
   * PdfRenderer has no PDF engine under Robolectric: in its place, a one-page document of 10 x 5
   * pt with a black band over its first 8 pixel columns; as PdfRenderer does, it leaves the rest of
   * the bitmap as it was (transparent).
   */
  @Implements(PdfRenderer.class)
  public static class OnePagePdf {
    /**
     * The Page built in openPage needs its PdfRenderer, so the shadow passes on the real object it
     * shadows.
     */
    @org.robolectric.annotation.RealObject private PdfRenderer real;

    /**
     * The body is empty and the descriptor is never read, so the bytes written to document.pdf do
     * not matter.
     */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) {}

    @Implementation
    protected int getPageCount() {
      return 1;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
      // Calls Page's (PdfRenderer, int) constructor by reflection. OnePagePdfPage empties that
      // constructor, so the page needs no native document.
      return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
          ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {}
  }

  @Implements(PdfRenderer.Page.class)
  public static class OnePagePdfPage {
    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {}

    @Implementation
    protected int getWidth() {
      return 10;
    }

    @Implementation
    protected int getHeight() {
      return 5;
    }

    /**
     * Ignores destClip, transform and renderMode. Every row of the destination gets columns 0 to 7
     * black, whatever the page size, so a destination narrower than 8 pixels makes setPixel throw.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
      for (int y = 0; y < destination.getHeight(); y++) {
        for (int x = 0; x < 8; x++) destination.setPixel(x, y, Color.BLACK);
      }
    }

    @Implementation
    protected void close() {}
  }
}

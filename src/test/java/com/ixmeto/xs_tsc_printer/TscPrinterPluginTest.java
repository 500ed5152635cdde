/*
 * Drives the TSC printer plug-in through its "xs_tsc_printer" method channel from a DartPlayer
 * bound to the app's host activity. The plug-in talks to fake Bluetooth and TCP printers from
 * FakePrinters. Replies come back through send and call, which idle the main looper and then wait.
 * The text a fake printer received is then taken apart: download reads the PNG that follows a
 * DOWNLOAD header, and pngRows checks that it is a 1-bit greyscale image and returns its pixels, 1
 * for white and 0 for black. A test that creates a BtPrinter must keep it in btPrinter so that
 * tearDown closes it.
 */
package com.ixmeto.xs_tsc_printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import io.flutter.embedding.android.DartPlayer;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import printer.client.FakePrinters;
import printer.client.FakePrinters.BtPrinter;
import printer.client.FakePrinters.NetPrinter;
import printer.client.LabelPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TscPrinterPluginTest {
  /**
   * The fake Bluetooth printer answers at this address, and the bonded-device list uses it too.
   */
  private static final String MAC = "00:11:22:33:44:55";
  /**
   * This is the status query as it appears in the printer's input; isBleConnected sends it, and
   * the fake can be told to answer it.
   */
  private static final byte[] STATUS_QUERY = {0x1B, 0x21, 0x53};
  /**
   * The fake's answer to STATUS_QUERY for which isBleConnected reports true; any other answer
   * gives false.
   */
  private static final byte[] READY = {0x02, 0x40, 0x40, 0x40, 0x40, 0x03};
  /**
   * The Bluetooth job sends this block verbatim after CLS. For gap 3 and a 40 by 30 label it reads
   * "SIZE 40 mm, 30 mm" and "GAP 3 mm". The network job sends it with \n line ends and DIRECTION
   * 1,0.
   */
  private static final String LABEL_SETUP = "SIZE 40 mm, 30 mm\r\nGAP 3 mm, 0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\n"
      + "OFFSET 0 mm\r\nSET REWIND OFF\r\nSET PEEL OFF\r\nSET CUTTER OFF\r\nSET PARTIAL_CUTTER OFF\r\n";

  private com.ixmeto.swms.MainActivity host;
  private DartPlayer dart;
  private BtPrinter btPrinter;

  @Before
  public void setUp() {
    // setup() takes the activity to the resumed state, so its Flutter engine and plug-ins are
    // attached before any call.
    host = Robolectric.buildActivity(com.ixmeto.swms.MainActivity.class).setup().get();
    dart = new DartPlayer(host);
  }

  @After
  public void tearDown() {
    // Only a test that stored its fake here gets it closed.
    if (btPrinter != null) btPrinter.close();
  }

  @Test
  public void bluetoothJobSelectsConnectsChecksPrintsAndCloses() throws Exception {
    btPrinter = new BtPrinter(MAC, "TSC Alpha");
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Two bonded devices are added, with the target last, so the dialog lists both and the test
    // must pick by name rather than by position.
    BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    shadowOf(other).setName("Other");
    shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(other, adapter.getRemoteDevice(MAC))));

    // send, not call, because the reply only comes once a dialog item is clicked.
    AtomicReference<Object> chosen = send("selectBleDevice", null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
    shadowOf(dialog).clickOnItem(items.indexOf("TSC Alpha"));
    FakePrinters.await(() -> chosen.get() != null);
    assertEquals(MAC, chosen.get());

    // Connect answers the string "1" on success and "-1" on failure.
    assertEquals("1", call("connectBlePrinter", Map.of("macAddress", MAC)));
    // The answer has to be set before isBleConnected, which sends the query and reads the reply.
    btPrinter.answer(STATUS_QUERY, READY);
    assertEquals(true, call("isBleConnected", null));

    // The 4×2 black bitmap, with imageWidth 16 and imageHeight 4, should arrive as a 16×4 PNG of
    // zeros, that is all black.
    Map<String, Object> args = printArgs(png(0xFF000000, 4, 2), 10, 20, 3, 40, 30, 16, 4);
    assertEquals(true, call("blePrint", args));
    String sent = btPrinter.awaitEnd("PRINT 1, 1\r\n");
    // The received text begins with the query that isBleConnected sent; the print job itself
    // starts at DOWNLOAD, as the dithering test shows.
    assertTrue(sent.startsWith("\u001B!S"));
    byte[] image = download(sent.substring(3), "DOWNLOAD \"xs.png\",");
    int[][] black = new int[4][16];
    assertArrayEquals(black, pngRows(image, 16, 4));
    // After the image come CLS, the setup block, PUTPNG at x 10 and y 20, and a single PRINT.
    assertEquals("CLS\r\n" + LABEL_SETUP + "PUTPNG 10,20,\"xs.png\"\r\nPRINT 1, 1\r\n",
        sent.substring(sent.indexOf("CLS\r\n")));

    assertEquals("1", call("closeBleConnect", null));
    // closeBleConnect must disconnect the printer's socket, not only answer "1".
    assertFalse(btPrinter.socket.isConnected());
  }

  @Test
  public void blePrintWritesToThePrinterOffTheMainThread() {
    FlutterEngine engine = ReflectionHelpers.callInstanceMethod(host, "getFlutterEngine");
    // The plug-in's LabelPrinter is taken from the engine so that its streams can be swapped
    // without any device.
    LabelPrinter ble = ((TscPrinterPlugin) engine.getPlugins().get(TscPrinterPlugin.class)).getBlePrinter();
    Set<Thread> writers = ConcurrentHashMap.newKeySet();
    ReflectionHelpers.setField(ble, "inputStream", new ByteArrayInputStream(new byte[0]));
    // The output stream does not keep the bytes; it only records which threads wrote to it.
    ReflectionHelpers.setField(ble, "outputStream", new OutputStream() {
      @Override public void write(int b) { writers.add(Thread.currentThread()); }
    });
    assertEquals(true, call("blePrint", printArgs(png(0xFF000000, 4, 2), 0, 0, 2, 80, 60, 4, 2)));
    assertFalse(writers.isEmpty());
    // The test thread never writes, so the print work runs on another thread even though the
    // call's reply is awaited here.
    assertFalse(writers.contains(Thread.currentThread()));
  }

  @Test
  public void callsWithoutTheImageOrAddressAnswerAFailure() {
    // A missing image gives false, while a blank MAC or a missing IP gives "-1".
    assertEquals(false, call("blePrint", Map.of()));
    assertEquals("-1", call("connectBlePrinter", Map.of("macAddress", " ")));
    assertEquals("-1", call("connectWifiPrinter", Map.of()));
  }

  @Test
  public void selectingAnswersNullWhenBluetoothIsOffOrNothingIsBonded() throws Exception {
    btPrinter = new BtPrinter(MAC, "TSC Alpha");
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // With Bluetooth off, selecting answers null and asks the system to enable Bluetooth.
    shadowOf(adapter).setEnabled(false);
    assertNull(call("selectBleDevice", null));
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host).getNextStartedActivity().getAction());

    shadowOf(adapter).setEnabled(true);
    // With Bluetooth on but nothing bonded, selecting answers null and shows no dialog.
    shadowOf(adapter).setBondedDevices(new LinkedHashSet<>());
    assertNull(call("selectBleDevice", null));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void bluetoothStatusIsFalseWhenTheConnectFailedOrThePrinterIsNotReady() throws Exception {
    btPrinter = new BtPrinter(MAC, "TSC Alpha");
    btPrinter.socket.close(); // its connect fails
    assertEquals("-1", call("connectBlePrinter", Map.of("macAddress", MAC)));
    assertEquals(false, call("isBleConnected", null));

    // Resetting ShadowBluetoothDevice lets a new fake at the same MAC start fresh after the closed
    // one.
    btPrinter.close();
    ShadowBluetoothDevice.reset();
    btPrinter = new BtPrinter(MAC, "TSC Alpha");
    assertEquals("1", call("connectBlePrinter", Map.of("macAddress", MAC)));
    btPrinter.answer(STATUS_QUERY, new byte[] {0x02, 0x45, 0x40, 0x40, 0x60, 0x03}); // head open
    // A status reply other than READY makes the status call false even though the connect
    // succeeded.
    assertEquals(false, call("isBleConnected", null));
  }

  @Test
  public void ditheringPrintsMidGreyAsFloydSteinbergAndTransparentOnABackgroundAsWhite() throws Exception {
    btPrinter = new BtPrinter(MAC, "TSC Alpha");
    assertEquals("1", call("connectBlePrinter", Map.of("macAddress", MAC)));

    // grey 128: 21R+72G+7B gives 128, at the threshold; the error spreads into a checkerboard
    assertEquals(true, call("blePrint", printArgs(png(0xFF808080, 4, 2), 0, 0, 2, 80, 60, 4, 2)));
    // No status query was sent on this connection, so the received text starts directly at
    // DOWNLOAD.
    byte[] grey = download(btPrinter.awaitEnd("PRINT 1, 1\r\n"), "DOWNLOAD \"xs.png\",");
    // imageWidth 4 and imageHeight 2 match the bitmap, so the image is not scaled and the
    // dithering pattern shows pixel by pixel.
    assertArrayEquals(new int[][] {{1, 0, 1, 0}, {0, 1, 0, 1}}, pngRows(grey, 4, 2));

    Map<String, Object> args = printArgs(png(0x00000000, 4, 2), 0, 0, 2, 80, 60, 4, 2);
    args.put("imageBackgroundColor", "#FF0000"); // any colour given: the background is white
    // The fake keeps everything from the first job, so the second job's DOWNLOAD is looked for
    // only after this many bytes.
    int before = btPrinter.bytes().length;
    assertEquals(true, call("blePrint", args));
    String sent = btPrinter.awaitEnd("PRINT 1, 1\r\n");
    byte[] white = download(sent.substring(sent.indexOf("DOWNLOAD", before)), "DOWNLOAD \"xs.png\",");
    assertArrayEquals(new int[][] {{1, 1, 1, 1}, {1, 1, 1, 1}}, pngRows(white, 4, 2));
  }

  @Test
  public void networkJobConnectsChecksPrintsAndCloses() throws Exception {
    // try-with-resources closes the fake server even when an assertion fails.
    try (NetPrinter printer = new NetPrinter()) {
      assertEquals("1", call("connectWifiPrinter", Map.of("ip", "127.0.0.1", "port", printer.server.getLocalPort())));
      assertEquals(true, call("isWifiConnected", null));
      assertEquals(true, call("wifiPrint", printArgs(png(0xFFFFFFFF, 4, 2), 5, 6, 3, 40, 30, 8, 3)));
      assertEquals("1", call("closeWifiConnect", null));
      // The server sees the connection close only some time after the reply, so the test waits for
      // it.
      FakePrinters.await(() -> printer.closedConnections == 1);

      String sent = printer.text();
      // The network job opens with its own query, which is different from the Bluetooth one, and
      // substring(3) skips it.
      assertTrue(sent.startsWith("\u001B!?"));
      byte[] image = download(sent.substring(3), "DOWNLOAD \"TEST.PNG\",");
      // The 4×2 white bitmap is scaled to imageWidth 8 and imageHeight 3, so every pixel of the
      // PNG is 1.
      assertArrayEquals(new int[][] {{1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1}},
          pngRows(image, 8, 3));
      String tail = sent.substring(sent.indexOf("SIZE"));
      // From SIZE on, the network job sends the setup with \n line ends and DIRECTION 1,0. It then
      // places TEST.PNG at x 5 and y 6, sends "PRINT 1,1" with no space, and ends with CLS.
      assertEquals(LABEL_SETUP.replace("\r\n", "\n").replace("DIRECTION 0,0", "DIRECTION 1,0")
          + "PUTPNG 5,6,\"TEST.PNG\"\r\nPRINT 1,1\r\nCLS\r\n", tail);
    }
  }

  @Test
  public void networkCallsFailWithoutAPrinter() throws Exception {
    int port;
    // Opening and at once closing a server socket yields a port that nothing listens on.
    try (ServerSocket gone = new ServerSocket(0)) {
      port = gone.getLocalPort();
    }
    assertEquals("-1", call("connectWifiPrinter", Map.of("ip", "127.0.0.1", "port", port)));
    assertEquals(false, call("isWifiConnected", null));
    assertEquals(false, call("wifiPrint", printArgs(png(0xFFFFFFFF, 4, 2), 0, 0, 2, 80, 60, 4, 2)));
  }

  @Test
  public void demoScreenPrintsTheSampleLabel() throws Exception {
    // The fake uses the address and name that the demo screen prints to.
    btPrinter = new BtPrinter("00:0C:BF:0A:EC:17", "TSC");
    // "demo" opens the plug-in's own MainActivity, not the host's, and the test builds it from the
    // started intent.
    send("demo", null);
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    MainActivity demo = Robolectric.buildActivity(MainActivity.class, started).setup().get();

    long start = System.currentTimeMillis();
    demo.findViewById(R.id.button1).performClick();
    assertTrue(System.currentTimeMillis() - start < 1000); // the UI thread does not wait for the printer
    btPrinter.awaitEnd("PRINT 1, 1\r\n");
    // The demo label mixes \r\n and \n line ends, and the comparison requires them exactly.
    assertEquals("SIZE 80 mm, 62 mm\r\nSPEED 4\r\nDENSITY 4\r\nGAP 0 mm, 0 mm\r\nCLS\r\n"
        + "SET TEAR ON\nSET COUNTER @1 1\n@1 = \"0001\"\nTEXT 100,300,\"3\",0,1,1,@1\n"
        + "BARCODE 100,100 ,\"128\" ,100 ,1 ,0 ,3 ,3 ,\"123456789\"\r\n"
        + "TEXT 100,250 ,\"3\" ,0 ,1 ,1 ,\"987654321\"\r\nPRINT 1, 1\r\n", btPrinter.text());
    // After printing, the demo screen closes its connection.
    FakePrinters.await(() -> !btPrinter.socket.isConnected());
  }

  /**
   * The returned holder stays null until the plug-in replies. A null result is stored as "null" so
   * that a wait for non-null still ends, and idling the looper runs work the plug-in posted to the
   * main thread.
   */
  private AtomicReference<Object> send(String method, Object args) {
    AtomicReference<Object> reply = new AtomicReference<>();
    dart.invokeMethod("xs_tsc_printer", method, args, new MethodChannel.Result() {
      @Override public void success(Object result) { reply.set(result == null ? "null" : result); }
      @Override public void error(String code, String message, Object details) { reply.set("error " + code); }
      @Override public void notImplemented() { reply.set("notImplemented"); }
    });
    shadowOf(getMainLooper()).idle();
    return reply;
  }

  /** Sends a call as Dart does and waits for its answer ("null" arrives as null). */
  private Object call(String method, Object args) {
    AtomicReference<Object> reply = send(method, args);
    // The reply may come from a background thread after the idle, so the test waits for it.
    FakePrinters.await(() -> reply.get() != null);
    return "null".equals(reply.get()) ? null : reply.get();
  }

  private static Map<String, Object> printArgs(byte[] image, int x, int y, int gap, int labelWidth, int labelHeight,
      int imageWidth, int imageHeight) {
    // Copying into a HashMap lets a caller add keys afterwards, as the dithering test does with
    // the background colour; a map from Map.of cannot take new keys.
    Map<String, Object> args = new HashMap<>(Map.of("image", image, "x", x, "y", y, "gap", gap, "labelWidth", labelWidth,
        "labelHeight", labelHeight, "imageWidth", imageWidth));
    args.put("imageHeight", imageHeight);
    return args;
  }

  private static byte[] png(int color, int width, int height) {
    // The test runs in NATIVE graphics mode, so the bitmap holds real pixels and compresses to a
    // real PNG in a single colour.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** The file of a DOWNLOAD command at the start of sent: the byte count it names, then the bytes. */
  private static byte[] download(String sent, String header) {
    assertTrue(sent, sent.startsWith(header));
    int comma = sent.indexOf(',', header.length());
    int length = Integer.parseInt(sent.substring(header.length(), comma));
    // ISO-8859-1 turns each char from 0 to 255 into a single byte of the same value. For example,
    // a header followed by "120," yields the 120 bytes that come after the comma.
    return sent.substring(comma + 1, comma + 1 + length).getBytes(StandardCharsets.ISO_8859_1);
  }

  /** The pixels of a 1-bit grey PNG of the given size. */
  private static int[][] pngRows(byte[] png, int width, int height) {
    PngReader reader = new PngReader(new ByteArrayInputStream(png));
    // Any other bit depth, colour mode or width fails here, before the pixels are compared.
    assertEquals(1, reader.imgInfo.bitDepth);
    assertTrue(reader.imgInfo.greyscale);
    assertEquals(width, reader.imgInfo.cols);
    int[][] rows = new int[height][];
    for (int y = 0; y < height; y++) rows[y] = ((ImageLineInt) reader.readRow()).getScanline().clone();
    // A PNG with more rows than height fails here.
    assertFalse(reader.hasMoreRows());
    reader.end();
    return rows;
  }
}

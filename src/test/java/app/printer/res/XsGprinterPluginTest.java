package app.printer.res;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import com.ixmeto.swms.MainActivity;
import com.ixmeto.xs_gprinter.printer.BluetoothDeviceList;
import com.ixmeto.xs_gprinter.printer.ConnMoreDevicesActivity;
import com.ixmeto.xs_gprinter.printer.ThreadPoolManager;
import com.xsyxsc.swms.R;
import io.flutter.embedding.android.DartPlayer;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XsGprinterPluginTest {
  private static final String CHANNEL = "xs_gprinter";
  private static final String MAC = "00:11:22:33:44:55";
  private static final Charset GB2312 = Charset.forName("GB2312");
  private static final String TSC_QUERY = "\u001b!?";
  private static final String CPCL_QUERY = "\u001bh";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private DartPlayer dart;
  private Printer printer;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
    shadowOf(device).setName("GP-1324D");
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    dart = new DartPlayer(activity);
  }

  @After
  public void tearDown() {
    controller.destroy();
    if (printer != null) printer.interrupt();
  }

  @Test
  public void connectBluetoothPicksABondedPrinterAndAnswersTrue() throws IOException {
    printer = new Printer(CPCL_QUERY);
    Object[] reply = call("connectBluetooth", null);

    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothDeviceList.class.getName(), picker.intent.getComponent().getClassName());
    pick(picker);

    await(() -> reply[0] != null);
    assertEquals(true, reply[0]);
    assertEquals("连接状态：已连接\n", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void connectBluetoothFailsWhenThePrinterAnswersNoStatusQuery() throws IOException {
    printer = new Printer(null);
    Object[] reply = call("connectBluetooth", null);
    pick(shadowOf(activity).getNextStartedActivityForResult());

    await(() -> reply[0] != null);
    assertEquals("error connection is lost", reply[0]);
    assertEquals(TSC_QUERY + CPCL_QUERY + "\u0010\u0004\u0002", printer.received());
  }

  @Test
  public void getConnectStateAnswersWhetherThePrinterIsConnected() throws IOException {
    assertEquals(false, answer("getConnectState", null));
    connect(CPCL_QUERY);
    assertEquals(true, answer("getConnectState", null));
  }

  @Test
  public void cpclPrintSendsTheDeliveryLabel() throws IOException {
    connect(CPCL_QUERY);
    Map<String, Object> args = new HashMap<>();
    args.put("deliveryDate", "2024-05-01");
    args.put("lineName", "DG-56059");
    args.put("warehouseBatchNo", "09OY-552");
    args.put("lineOrderBatchNo", "01");
    args.put("pickGroupName", "冷冻食品包装组第三小组夜班拣货员");
    args.put("barcode", "XS2024050100017");
    args.put("batchOrderTypeDesc", "整");
    args.put("printer", "张三");
    args.put("printCnt", 2);
    call("cpclPrint", args);

    await(() -> printer.received().endsWith("PRINT\r\n"));
    StringBuilder label = new StringBuilder("! 0 200 200 400 1\r\nBOX 0 10 530 390 1\r\n"
        + "TEXT 0 0 20 20 提货日期：2024-05-01\r\nTEXT 0 0 350 20 【整仓09OY-552批】\r\n"
        + "SETMAG 1 2\r\nSETBOLD 1\r\nTEXT 0 0 20 60 DG-56059 第01批\r\nSETMAG 0 0\r\nSETBOLD 0\r\n"
        + "TEXT 0 0 20 120 冷冻食品包装组第三小组夜班拣货...\r\n"
        + "SETMAG 1 2\r\nTEXT 0 0 410 90 整\r\nSETMAG 0 0\r\n");
    for (int x = 510; x >= 30; x -= 20) label.append("LINE ").append(x).append(" 160 ").append(x + 10).append(" 160 1\r\n");
    label.append("BARCODE-TEXT 5 0 4\r\nBARCODE 128 1 0 90 110 180 XS2024050100017\r\n"
        + "TEXT 0 0 20 320 打印人：张三\r\nTEXT 0 0 380 320 第2次打印\r\n"
        + "TEXT 0 0 20 360 打印时间：TIME\r\nPRINT\r\n");
    byte[] received = printer.bytes();
    Matcher time = Pattern.compile("打印时间：(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d)\r\n").matcher(new String(received, GB2312));
    assertTrue(time.find());
    assertArrayEquals((TSC_QUERY + CPCL_QUERY + label).replace("TIME", time.group(1)).getBytes(GB2312), received);
  }

  @Test
  public void printImageSendsTsplBitmapToATscPrinter() throws IOException {
    connect(TSC_QUERY);
    // 10 x 2: row 0 black at x 0-4, row 1 black at x 9 only, transparent elsewhere
    Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < 5; x++) bitmap.setPixel(x, 0, Color.BLACK);
    for (int x = 5; x < 10; x++) bitmap.setPixel(x, 0, Color.WHITE);
    bitmap.setPixel(9, 1, Color.BLACK);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    Map<String, Object> args = new HashMap<>();
    args.put("image", png.toByteArray());
    args.put("width", 10);
    call("printImage", args);

    await(() -> printer.received().endsWith("PRINT 1,1\r\n"));
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write((TSC_QUERY + "CLS\r\nBITMAP 0,0,2,2,0,").getBytes(GB2312));
    expected.write(new byte[] {0x07, (byte) 0xff, (byte) 0xff, (byte) 0xbf});
    expected.write("\r\nPRINT 1,1\r\n".getBytes(GB2312));
    assertArrayEquals(expected.toByteArray(), printer.bytes());
  }

  @Test
  public void printImageOnAnotherLanguageShowsTheCommandToast() throws IOException {
    connect(CPCL_QUERY);
    Map<String, Object> args = new HashMap<>();
    args.put("image", new byte[] {1, 2, 3});
    call("printImage", args);

    await(() -> "请选择正确的打印机指令".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(TSC_QUERY + CPCL_QUERY, printer.received());
  }

  @Test
  public void connectMoreDevicesOpensItsPicker() {
    call("connectMoreDevices", null);

    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(ConnMoreDevicesActivity.class.getName(), started.intent.getComponent().getClassName());
    Activity screen = Robolectric.buildActivity(ConnMoreDevicesActivity.class, started.intent).setup().get();
    ListView list = screen.findViewById(R.id.lv_paired_devices);
    assertEquals("GP-1324D\n" + MAC, list.getAdapter().getItem(0));
  }

  @Test
  public void connectBluetoothWhileConnectingIsRefusedAndTheFirstCallStillAnswered() throws IOException {
    printer = new Printer(null);
    Object[] first = call("connectBluetooth", null);
    pick(shadowOf(activity).getNextStartedActivityForResult());
    Object[] second = call("connectBluetooth", null);
    await(() -> first[0] != null);
    assertEquals("error refused", second[0]);
    assertEquals("error connection is lost", first[0]);
  }

  @Test
  public void connectBluetoothAnswersAnErrorWhenThePickerIsLeft() {
    Object[] reply = call("connectBluetooth", null);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    await(() -> reply[0] != null);
    assertEquals("error cancelled", reply[0]);
  }

  @Test
  public void printAndPickerCallsAreAnsweredAndAnUnknownMethodIsNotImplemented() {
    Map<String, Object> args = new HashMap<>();
    args.put("image", new byte[] {1});
    assertEquals("success", call("printImage", args)[0]);
    assertEquals("success", call("cpclPrint", args)[0]);
    assertEquals("success", call("connectMoreDevices", null)[0]);
    assertEquals("notImplemented", call("print", null)[0]);
  }

  @Test
  public void aBadArgumentIsAnsweredWithAnError() {
    Map<String, Object> args = new HashMap<>();
    args.put("width", 1.5);
    assertEquals("error exception", call("printImage", args)[0]);
  }

  @Test
  public void shutdownWhileATaskRunsWithAnotherQueuedEndsTheWorkerWithoutAnError() throws InterruptedException {
    ThreadPoolManager pool = ThreadPoolManager.getInstance();
    CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    Thread[] worker = new Thread[1];
    Throwable[] thrown = new Throwable[1];
    pool.execute(() -> {
      worker[0] = Thread.currentThread();
      worker[0].setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
      started.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    pool.execute(() -> {});
    started.await();
    pool.shutdown();
    release.countDown();
    worker[0].join(5000);
    assertEquals(null, thrown[0]);
  }

  private void connect(String query) throws IOException {
    printer = new Printer(query);
    Object[] reply = call("connectBluetooth", null);
    pick(shadowOf(activity).getNextStartedActivityForResult());
    await(() -> reply[0] != null);
    assertEquals(true, reply[0]);
  }

  /** Taps the first device of the picker and hands its result back to the app. */
  private void pick(ShadowActivity.IntentForResult picker) {
    Activity list = Robolectric.buildActivity(BluetoothDeviceList.class, picker.intent).setup().get();
    ListView view = list.findViewById(R.id.lv_paired_devices);
    view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
    assertTrue(list.isFinishing());
    shadowOf(activity).receiveResult(picker.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
  }

  private Object[] call(String method, Object args) {
    Object[] reply = new Object[1];
    dart.invokeMethod(CHANNEL, method, args, new MethodChannel.Result() {
      @Override public void success(Object result) { reply[0] = result == null ? "success" : result; }
      @Override public void error(String code, String message, Object details) { reply[0] = "error " + code; }
      @Override public void notImplemented() { reply[0] = "notImplemented"; }
    });
    shadowOf(getMainLooper()).idle();
    return reply;
  }

  private Object answer(String method, Object args) {
    Object[] reply = call(method, args);
    await(() -> reply[0] != null);
    return reply[0];
  }

  /** Runs the main looper until condition holds; the printer works on other threads. */
  private static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      shadowOf(getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * The printer at the other end of the Bluetooth socket: keeps every byte the app sends and
   * answers the status query of its own language (none if null) with a status byte 0.
   */
  private static final class Printer extends Thread {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final byte[] query;
    private final InputStream sink;
    private final OutputStream feeder;

    Printer(String query) throws IOException {
      this.query = query == null ? null : query.getBytes(GB2312);
      ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
          .createRfcommSocketToServiceRecord(UUID.randomUUID()));
      sink = socket.getOutputStreamSink();
      feeder = socket.getInputStreamFeeder();
      setDaemon(true);
      start();
    }

    @Override
    public void run() {
      try {
        for (int b; (b = sink.read()) >= 0; ) {
          byte[] all;
          synchronized (received) {
            received.write(b);
            all = received.toByteArray();
          }
          if (query != null && all.length >= query.length
              && Arrays.equals(Arrays.copyOfRange(all, all.length - query.length, all.length), query)) {
            feeder.write(0);
            feeder.flush();
          }
        }
      } catch (IOException e) {
        // the app closed the port or the test ended
      }
    }

    byte[] bytes() {
      synchronized (received) {
        return received.toByteArray();
      }
    }

    String received() {
      return new String(bytes(), GB2312);
    }
  }
}

/*
 * Drives LabelPrinter's buttons against fake bonded Bluetooth printers. Connect must send ESC ! ?,
 * read the one-byte reply and close the socket without blocking the UI thread. NFC must send its
 * two lines and close. Disconnect, and NFC after a connect that fails, must send nothing more and
 * crash no thread.
 */
package printer.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xsyxsc.swms.R;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import printer.client.FakePrinters.BtPrinter;

@RunWith(RobolectricTestRunner.class)
public class LabelPrinterTest {
  @Test
  public void connectAsksForTheReplyCodeNfcWritesTheTagAndBothClose() throws Exception {
    LabelPrinter screen = Robolectric.buildActivity(LabelPrinter.class).setup().get();

    BtPrinter printer = new BtPrinter("00:19:0E:A0:94:5D", "TSC");
    printer.answer(new byte[] {0x1B, 0x21, 0x3F}, new byte[] {0x00});
    long start = System.currentTimeMillis();
    screen.findViewById(R.id.label_printer_connect).performClick();
    assertTrue(System.currentTimeMillis() - start < 1000); // the UI thread does not wait for the printer
    // The wait ends only when the printer has received exactly the query and the app has closed
    // the socket.
    FakePrinters.await(() -> printer.text().equals("\u001B!?") && !printer.socket.isConnected());
    assertEquals(0, printer.socket.getInputStream().available()); // the reply was read
    printer.close();

    ShadowBluetoothDevice.reset(); // the next connect gets a new socket
    BtPrinter nfcPrinter = new BtPrinter("00:0C:BF:12:13:E6", "TSC NFC");
    screen.findViewById(R.id.label_printer_nfc).performClick();
    FakePrinters.await(() -> !nfcPrinter.text().isEmpty() && !nfcPrinter.socket.isConnected());
    assertEquals("NFC MODE OFF\r\nNFC WRITE \"1234\"\r\n", nfcPrinter.text());

    screen.findViewById(R.id.label_printer_disconnect).performClick();
    // The text is unchanged: disconnect sends nothing after the NFC write has already closed its
    // socket.
    assertEquals("NFC MODE OFF\r\nNFC WRITE \"1234\"\r\n", nfcPrinter.text());
    nfcPrinter.close();
  }

  @Test
  public void disconnectBeforeAnyConnectAndNfcAfterAFailedConnectDoNotCrash() throws Exception {
    LabelPrinter screen = Robolectric.buildActivity(LabelPrinter.class).setup().get();
    screen.findViewById(R.id.label_printer_disconnect).performClick(); // no connect tried yet

    BtPrinter printer = new BtPrinter("00:0C:BF:12:13:E6", "TSC NFC");
    printer.socket.close(); // its connect fails
    List<Throwable> crashes = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions on the threads the click starts do not fail the test by themselves, so the
    // default handler collects them.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    screen.findViewById(R.id.label_printer_nfc).performClick();
    // Threads missing from the snapshot are the ones the click started. Each is joined for up to 5
    // s, so their crashes are collected before the old handler is restored.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(5000);
    Thread.setDefaultUncaughtExceptionHandler(old);
    assertEquals(List.of(), crashes);
    assertEquals("", printer.text());
    printer.close();
  }
}

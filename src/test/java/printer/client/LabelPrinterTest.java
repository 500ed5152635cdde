package printer.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.xsyxsc.swms.R;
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
    screen.findViewById(R.id.label_printer_connect).performClick();
    assertEquals("\u001B!?", printer.text());
    assertEquals(0, printer.socket.getInputStream().available()); // the reply was read
    assertFalse(printer.socket.isConnected());
    printer.close();

    ShadowBluetoothDevice.reset(); // the next connect gets a new socket
    BtPrinter nfcPrinter = new BtPrinter("00:0C:BF:12:13:E6", "TSC NFC");
    screen.findViewById(R.id.label_printer_nfc).performClick();
    assertEquals("NFC MODE OFF\r\nNFC WRITE \"1234\"\r\n", nfcPrinter.text());
    assertFalse(nfcPrinter.socket.isConnected());

    screen.findViewById(R.id.label_printer_disconnect).performClick();
    assertEquals("NFC MODE OFF\r\nNFC WRITE \"1234\"\r\n", nfcPrinter.text());
    nfcPrinter.close();
  }
}

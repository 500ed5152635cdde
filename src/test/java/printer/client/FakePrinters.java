/*
 * Gives the printer tests two fake printers that record every byte the app sends and can answer a
 * query. One is a bonded Bluetooth printer read through Robolectric's socket pipes, the other a
 * TCP server on a loopback port. Both pass what they read to Printer.got, which appends it to one
 * buffer and writes the reply back on the same channel when the buffer ends with the query. Tests
 * click the app's buttons and then call await, which idles the main looper between polls until the
 * expected bytes or connection state appear.
 */
package printer.client;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** The printers of the tests: a bonded Bluetooth printer (Robolectric's socket) and a loopback TCP printer. */
public final class FakePrinters {
  private FakePrinters() {}

  /** Idles the main looper until done holds (at most 20 s). */
  public static void await(BooleanSupplier done) {
    // The deadline is checked after the condition, so a condition that holds at the last poll
    // still passes. fail throws an AssertionError, which ends the loop.
    long end = System.currentTimeMillis() + 20_000;
    while (true) {
      // Idling runs the tasks posted to the main looper so far, so work the app hands back to the
      // UI thread is done before the condition is tested.
      shadowOf(getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("timed out");
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** Keeps every byte the app sends; answers a query the app sends last with its reply. */
  public abstract static class Printer {
    /**
     * Bytes from every read, and on NetPrinter from every connection, collect here in arrival
     * order. bytes() and got both hold this object's lock while using it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    volatile byte[] query;
    volatile byte[] reply;

    public synchronized byte[] bytes() { return received.toByteArray(); }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so control bytes such as ESC survive for
     * endsWith and equals.
     */
    public String text() { return new String(bytes(), StandardCharsets.ISO_8859_1); }

    /**
     * Answers query with reply from now on. Over Bluetooth it answers one read only: Java's pipe
     * refuses writes once the thread that last read it has ended.
     */
    public void answer(byte[] query, byte[] reply) { this.query = query; this.reply = reply; }

    /** Waits until what the printer got ends with tail. */
    public String awaitEnd(String tail) {
      await(() -> text().endsWith(tail));
      return text();
    }

    void got(byte[] b, int n, OutputStream replies) throws java.io.IOException {
      byte[] all;
      synchronized (this) { received.write(b, 0, n); all = received.toByteArray(); }
      byte[] q = query;
      // Example: with query {1B,21,3F}, received bytes ending in ESC ! ? match the last three
      // bytes and the reply is written. Any later read after which the buffer again ends with the
      // query writes it again. A buffer shorter than the query never matches.
      if (q != null && all.length >= q.length && Arrays.equals(q, Arrays.copyOfRange(all, all.length - q.length, all.length))) {
        replies.write(reply);
      }
    }
  }

  /** A bonded Bluetooth printer named name at mac, Bluetooth on and its permissions granted. */
  public static final class BtPrinter extends Printer {
    public final BluetoothSocket socket;
    private final Thread drain;

    public BtPrinter(String mac, String name) throws Exception {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      shadowOf(adapter).setEnabled(true);
      BluetoothDevice device = adapter.getRemoteDevice(mac);
      shadowOf(device).setName(name);
      shadowOf(adapter).setBondedDevices(Set.of(device));
      // Robolectric hands every caller the same socket
      socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
      // What the app writes to the socket comes out of sink; whatever is written to feeder is what
      // the app reads, so replies go there.
      InputStream sink = shadowOf(socket).getOutputStreamSink();
      OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
      // the pipe holds 1024 bytes and its reader wakes late: poll it
      drain = new Thread(() -> {
        byte[] buf = new byte[4096];
        try {
          while (true) {
            int n = sink.available();
            // When nothing is waiting the thread sleeps briefly, and an interrupt during this
            // sleep throws and ends the thread.
            if (n == 0) { Thread.sleep(2); continue; }
            got(buf, sink.read(buf, 0, Math.min(n, buf.length)), feeder);
          }
        } catch (Exception stop) {
          // interrupted by close()
        }
      });
      drain.setDaemon(true);
      drain.start();
    }

    public void close() { drain.interrupt(); }
  }

  /** A network printer on a free loopback port: keeps the bytes of every connection. */
  public static final class NetPrinter extends Printer implements AutoCloseable {
    public final ServerSocket server;
    public volatile int closedConnections;

    public NetPrinter() throws Exception {
      server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
      Thread t = new Thread(() -> {
        try {
          while (true) {
            // Connections are served one at a time: the next accept waits until this connection
            // reaches end of stream and closes.
            try (Socket s = server.accept()) {
              byte[] buf = new byte[4096];
              InputStream in = s.getInputStream();
              for (int n; (n = in.read(buf)) > 0; ) got(buf, n, s.getOutputStream());
            } catch (java.io.IOException e) {
              // accept throws once close() shuts the server, which ends the thread. Any other
              // IOException only ends this connection and falls through to the count.
              if (server.isClosed()) return;
            }
            // The count rises after the connection's last read, so a test waiting for it sees
            // every byte of that connection. Only this thread writes it.
            closedConnections++;
          }
        } catch (Exception e) {
          // server closed
        }
      });
      t.setDaemon(true);
      t.start();
    }

    @Override public void close() throws Exception { server.close(); }
  }
}

/*
 * Manages up to four printer connections held in a static array of slots indexed by config id. A
 * PrinterConfig is filled in and build() puts a new PrinterDevice in its slot; openPort() then
 * connects and detects the printer's language. openPort starts a Reader thread on the input stream
 * and sends each status query in turn, waiting for any bytes to come back. The first query that
 * gets an answer fixes the language, and isConnected needs both a port and a language. Every state
 * change is broadcast with the slot id, and a Reader whose stream ends or fails closes the port
 * unless it was cancelled.
 */
package com.ixmeto.xs_gprinter.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.Vector;

/**
 * A printer in one of the slots of getDevices(), connected over Bluetooth SPP or TCP. openPort()
 * broadcasts ACTION_CONNECT_STATE with the "state" and the slot "id" as the connection goes on.
 */
public class PrinterDevice {
    /**
     * Receivers filter on this action and read the "state" extra, one of the CONN_STATE values
     * below, and the "id" extra, the slot.
     */
    public static final String ACTION_CONNECT_STATE = "action_connect_state";
    public static final int CONN_STATE_DISCONNECT = 144;
    public static final int CONN_STATE_CONNECTING = 288;
    public static final int CONN_STATE_FAILED = 576;
    public static final int CONN_STATE_CONNECTED = 1152;

    private static final String TAG = "PrinterDevice";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Applies to the TCP connect only; the Bluetooth connect() gets no timeout here.
     */
    private static final int CONNECT_TIMEOUT_MS = 4000;
    /**
     * Each status query waits up to this long, so a printer that never answers fails after about
     * 1.5 s, three queries of 500 ms each.
     */
    private static final long ANSWER_TIMEOUT_MS = 500;
    // Status queries of TSC (ESC ! ?), CPCL (ESC h) and ESC (DLE EOT 2), asked in this order: a
    // printer answers only the query of its own language.
    private static final byte[][] STATUS_QUERIES = {{0x1b, '!', '?'}, {0x1b, 'h'}, {0x10, 0x04, 0x02}};
    /**
     * LANGUAGES[i] is the answer to STATUS_QUERIES[i], so the two arrays must keep the same length
     * and order.
     */
    private static final PrinterLanguage[] LANGUAGES = {PrinterLanguage.TSC, PrinterLanguage.CPCL, PrinterLanguage.ESC};

    /**
     * Slots 0 to 3; build() with an id outside that range throws ArrayIndexOutOfBoundsException.
     */
    private static final PrinterDevice[] devices = new PrinterDevice[4];

    public enum ConnectionType { BLUETOOTH, WIFI }

    private final PrinterConfig config;
    /**
     * These fields are volatile because the Reader thread reads them through isConnected and
     * clears them through closePort while other threads use them.
     */
    public volatile Port port;
    public volatile Reader reader;
    private volatile PrinterLanguage language;

    private PrinterDevice(PrinterConfig config) {
        this.config = config;
    }

    public static PrinterDevice[] getDevices() {
        return devices;
    }

    /**
     * Every device that has a port broadcasts a disconnect for its own slot; empty slots and
     * devices without a port are skipped.
     */
    public static void closeAllPorts() {
        for (PrinterDevice device : devices) {
            if (device != null && device.port != null) device.closePort(device.config.id);
        }
    }

    /** Connects and finds the printer's language; blocks, so it runs off the main thread. */
    public void openPort() {
        broadcast(CONN_STATE_CONNECTING, config.id);
        try {
            port = new Port(config);
            port.open();
            // The reader consumes every incoming byte, so awaitAnswer learns only that some bytes
            // arrived, not what they were.
            reader = new Reader(this, port.in);
            reader.start();
            // Stops at the first query that is answered. Example: a printer that ignores the TSC
            // query but answers ESC h ends as CPCL after about 500 ms plus its reply time.
            for (int i = 0; i < STATUS_QUERIES.length && language == null; i++) {
                port.out.write(STATUS_QUERIES[i]);
                port.out.flush();
                if (reader.awaitAnswer(ANSWER_TIMEOUT_MS)) language = LANGUAGES[i];
            }
            // Silence on all three queries counts as a failed connection, so the catch below
            // closes the port and broadcasts FAILED.
            if (language == null) throw new IOException("no answer to the status queries");
            broadcast(CONN_STATE_CONNECTED, config.id);
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "openPort", e);
            // close() runs before the broadcast, so a receiver that checks isConnected already
            // sees false.
            close();
            broadcast(CONN_STATE_FAILED, config.id);
        }
    }

    /**
     * Stays false during openPort's queries, while the port exists but the language is still
     * unknown.
     */
    public boolean isConnected() {
        return port != null && language != null;
    }

    public PrinterLanguage getPrinterLanguage() {
        return language;
    }

    /**
     * Needs an open port. The Vector is unboxed into one array so the command goes out in a single
     * write; a write failure is only logged and no state is broadcast.
     */
    public void sendData(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = data.get(i);
        try {
            port.out.write(bytes);
            port.out.flush();
        } catch (IOException e) {
            Log.e(TAG, "sendData", e);
        }
    }

    /**
     * The id is used only for the broadcast; this device is closed whatever id is passed.
     */
    public void closePort(int id) {
        close();
        broadcast(CONN_STATE_DISCONNECT, id);
    }

    /** Ports are Bluetooth or TCP, so no printer here has a USB device. */
    public UsbDevice getUsbDevice() {
        return null;
    }

    /**
     * synchronized so that openPort's failure path and the Reader's closePort cannot interleave
     * their clean-up; a second caller finds the fields null and does nothing.
     */
    private synchronized void close() {
        // Cancelling first means that the Reader, woken by the closing socket, sees cancelled and
        // does not call closePort again.
        if (reader != null) reader.cancel();
        if (port != null) port.closePort();
        reader = null;
        port = null;
        language = null;
    }

    /**
     * Uses the context from ContextHolder, so init must have run before any connect or close.
     */
    private void broadcast(int state, int id) {
        ContextHolder.getContext().sendBroadcast(new Intent(ACTION_CONNECT_STATE).putExtra("state", state).putExtra("id", id));
    }

    /**
     * The device keeps this object itself and Port reads it at open(), so setter calls made later
     * change what the next openPort uses.
     */
    public static class PrinterConfig {
        private int id;
        private ConnectionType connectionType;
        private String macAddress;
        private String ip;
        /**
         * TCP port number, used only on the WIFI path; macAddress is used only for BLUETOOTH.
         */
        private int port;

        public void setId(int id) {
            this.id = id;
        }

        public void setConnectionType(ConnectionType connectionType) {
            this.connectionType = connectionType;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setPort(int port) {
            this.port = port;
        }

        /** Puts a new, unconnected device in slot id. */
        public PrinterDevice build() {
            return devices[id] = new PrinterDevice(this);
        }
    }

    /**
     * Hides either kind of socket behind plain streams; connection is kept only so closePort can
     * close it.
     */
    public static class Port {
        private final PrinterConfig config;
        private Closeable connection;
        InputStream in;
        OutputStream out;

        Port(PrinterConfig config) {
            this.config = config;
        }

        void open() throws IOException {
            // Any type other than BLUETOOTH, including null, takes the TCP path.
            if (config.connectionType == ConnectionType.BLUETOOTH) {
                BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(config.macAddress)
                        .createRfcommSocketToServiceRecord(SPP_UUID);
                // connection is set before connect(), so a connect that throws still leaves a
                // socket that closePort can close.
                connection = socket;
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } else {
                Socket socket = new Socket();
                connection = socket;
                socket.connect(new InetSocketAddress(config.ip, config.port), CONNECT_TIMEOUT_MS);
                in = socket.getInputStream();
                out = socket.getOutputStream();
            }
        }

        /**
         * Closing the socket also ends its streams, which makes a Reader blocked in read throw and
         * stop.
         */
        public void closePort() {
            try {
                if (connection != null) connection.close();
            } catch (IOException e) {
                Log.e(TAG, "closePort", e);
            }
        }
    }

    /** Reads what the printer sends; the end of the stream is a lost connection. */
    public static class Reader extends Thread {
        private final PrinterDevice device;
        private final InputStream in;
        private volatile boolean cancelled;
        /**
         * Guarded by this Reader's monitor, set in run and cleared in awaitAnswer, so it needs no
         * volatile.
         */
        private boolean answered;

        Reader(PrinterDevice device, InputStream in) {
            super("PrinterReader");
            this.device = device;
            this.in = in;
        }

        @Override
        public void run() {
            // The bytes are read and thrown away; only the fact that data arrived matters.
            byte[] buffer = new byte[64];
            try {
                // read returns -1 at the end of the stream, which ends the loop just as an
                // IOException does.
                while (in.read(buffer) >= 0) {
                    synchronized (this) {
                        answered = true;
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "reader: " + e);
            }
            // Skipped after cancel(), because close() is already under way, and during language
            // detection, because isConnected is still false then; openPort reports that failure
            // itself.
            if (!cancelled && device.isConnected()) device.closePort(device.config.id);
        }

        /** True when the printer sent something within timeoutMs; forgets it for the next wait. */
        synchronized boolean awaitAnswer(long timeoutMs) throws InterruptedException {
            // A deadline covers wakeups that bring no answer: each wait gets only the time left,
            // so with 500 ms and a wakeup at 200 ms it waits 300 ms more.
            long end = System.currentTimeMillis() + timeoutMs;
            for (long left = timeoutMs; !answered && left > 0; left = end - System.currentTimeMillis()) wait(left);
            boolean result = answered;
            answered = false;
            return result;
        }

        /**
         * interrupt() alone does not unblock a socket read; close() closes the port right after
         * this call.
         */
        public void cancel() {
            cancelled = true;
            interrupt();
        }
    }
}

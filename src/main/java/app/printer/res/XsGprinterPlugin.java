/*
 * Bridges the "xs_gprinter" method channel to a printer held in slot printerIndex of
 * PrinterDevice.getDevices(). onAttachedToEngine sets the channel and the application context, and
 * onAttachedToActivity then checks permissions and registers the broadcast receiver;
 * checkMissingPermissions reads context, so engine attachment must come first. connectBluetooth
 * launches a device picker and keeps its Result in pendingResult; onActivityResult builds a
 * Bluetooth config for the chosen address and opens the port on the thread pool, and connect-state
 * broadcasts reaching usbReceiver answer the kept Result through notifyConnectResult. Print calls
 * check the slot's connection and language and send TSC image or CPCL label data on the pool,
 * posting failures to uiHandler for toasts.
 */
package app.printer.res;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixmeto.xs_gprinter.printer.ContextHolder;
import com.ixmeto.xs_gprinter.printer.BluetoothDeviceList;
import com.ixmeto.xs_gprinter.printer.ConnMoreDevicesActivity;
import com.ixmeto.xs_gprinter.printer.DeliveryLabel;
import com.ixmeto.xs_gprinter.printer.PrinterDevice;
import com.ixmeto.xs_gprinter.printer.PrinterLanguage;
import com.ixmeto.xs_gprinter.printer.PrinterUtils;
import com.ixmeto.xs_gprinter.printer.TscCommand;
import com.ixmeto.xs_gprinter.printer.ThreadPoolManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** XsGprinterPlugin */
public class XsGprinterPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * Action the receiver treats as the reply to a USB permission request, with the device and the
     * grant flag carried as UsbManager extras.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_QUERY_PRINTER_STATE = "action_query_printer_state";
    /**
     * Broadcast whose int extras "state" and "id" carry one of the STATE_ values and the slot they
     * concern.
     */
    private static final String ACTION_CONNECT_STATE = "action_connect_state";

    // connection states sent with ACTION_CONNECT_STATE
    private static final int STATE_DISCONNECT = 144;
    private static final int STATE_CONNECTING = 288;
    private static final int STATE_FAILED = 576;
    private static final int STATE_CONNECTED = 1152;

    // message codes handled by uiHandler
    private static final int PRINTER_DISCONNECT = 7;
    private static final int PRINTER_COMMAND_ERROR = 8;
    private static final int SHOW_TOAST = 16;
    private static final int PRINTER_NOT_CONNECT = 18;
    private static final int WIFI_CONNECT = 145;
    private static final int WIFI_CONNECT_SUCCESS = 161;
    private static final int WIFI_CONNECT_FAIL = 162;

    private static final int REQUEST_PERMISSIONS = 4;
    /**
     * Request code shared by both picker launches, so onActivityResult handles a result from
     * either the same way, as a Bluetooth connect.
     */
    private static final int CONN_BLUETOOTH = 17;

    /**
     * Set in onAttachedToEngine; its name must match the channel name the Dart side opens.
     */
    private MethodChannel methodChannel;

    /**
     * Checked once per activity attachment by checkMissingPermissions.
     */
    private String[] requiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
    };
    /**
     * Filled by checkMissingPermissions; entries are only appended here, never removed.
     */
    ArrayList<String> missingPermissions = new ArrayList<>();
    // 当前连接的打印机的索引
    private int printerIndex = 0;

    /**
     * Reassigned from ThreadPoolManager.getInstance() before most uses, and shut down in
     * onDetachedFromActivity if it was ever set.
     */
    private ThreadPoolManager printerExecutor;
    /**
     * Application context from the engine binding, used for toasts and permission checks, so it
     * outlives any one activity.
     */
    private Context context;
    /**
     * Set in onAttachedToActivity; receiver registration, string lookups and picker launches all
     * go through it.
     */
    private Activity activity;
    /**
     * Static, so shared by every instance in the process; set once a picker result with data
     * starts a connection, cleared only by notifyConnectResult, and used by
     * openBluetoothDeviceList to refuse a second attempt.
     */
    public static boolean bluetoothConnecting = false;

    /**
     * Holds the connectBluetooth call until a CONNECTED or FAILED state broadcast, or leaving the
     * picker without a device, answers it.
     */
    MethodChannel.Result pendingResult;

    /**
     * Handles three of the five actions registerUsbReceiver subscribes to; the query-state and
     * attach actions match no case and are ignored.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a String throws NullPointerException if the intent has no action.
            switch (action) {
                case ACTION_USB_PERMISSION:
                    // Locks this receiver instance, not the plugin.
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing grant extra defaults to false, so it is treated as a refusal.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (usbDevice != null) {
                                PrinterUtils.showMessage("TODO：USB连接");
                            }
                        } else {
                            Log.e("XsGprinterPlugin", "No access to USB");
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    PrinterDevice detachedPrinter = PrinterDevice.getDevices()[printerIndex];
                    // A detach only counts when the removed device equals the USB device of the
                    // slot in use; the close itself is posted to uiHandler.
                    if (detachedPrinter != null && usbDevice.equals(detachedPrinter.getUsbDevice())) {
                        uiHandler.obtainMessage(PRINTER_DISCONNECT).sendToTarget();
                    }
                    break;
                case ACTION_CONNECT_STATE:
                    // Both extras default to -1, which matches no state case, so such a broadcast
                    // does nothing.
                    int state = intent.getIntExtra("state", -1);
                    int id = intent.getIntExtra("id", -1);
                    switch (state) {
                        case STATE_DISCONNECT:
                            Log.d("XsGprinterPlugin", "connection is lost");
                            // Both cases log, but only a loss on the slot in use shows a message;
                            // a loss on another id is only logged.
                            if (printerIndex == id) {
                                Log.e("XsGprinterPlugin", "connection is lost");
                                PrinterUtils.showMessage("连接状态：未连接");
                            }
                            break;
                        case STATE_CONNECTED:
                            Log.d("XsGprinterPlugin", "已连接");
                            // getConnectStateText returns an empty string, so the text shown ends
                            // with the newline.
                            PrinterUtils.showMessage("连接状态：已连接\n" + getConnectStateText());
                            // Answers the waiting connectBluetooth call with true; unlike the
                            // disconnect case, the id is not compared with printerIndex.
                            notifyConnectResult(true, "连接状态：已连接");
                            break;
                        case STATE_CONNECTING:
                            Log.d("XsGprinterPlugin", "连接中");
                            // No Result is answered here, so pendingResult keeps waiting for a
                            // connected or failed state.
                            PrinterUtils.showMessage("连接状态：连接中");
                            break;
                        case STATE_FAILED:
                            Log.d("XsGprinterPlugin", "连接失败");
                            PrinterUtils.showMessage("连接失败！");
                            // The Dart side receives an error whose code, message and details are
                            // all "connection is lost".
                            notifyConnectResult(false, "connection is lost");
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * True only when the slot exists and reports connected; the array must have at least
     * printerIndex + 1 entries or the lookup throws.
     */
    private boolean isPrinterConnected() {
        return PrinterDevice.getDevices()[printerIndex] != null && PrinterDevice.getDevices()[printerIndex].isConnected();
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_QUERY_PRINTER_STATE);
        filter.addAction(ACTION_CONNECT_STATE);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Registered on the activity, not the application context, and unregistered from the same
        // activity in onDetachedFromActivity; not exported, so other apps cannot deliver to it.
        ContextCompat.registerReceiver(activity, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Reads strings through activity, so it must run after onAttachedToActivity assigns that
     * field.
     */
    private void setupModeSpinner() {
        List<String> modeDescription = new ArrayList<>();
        modeDescription.add(activity.getString(StringIds.str_cpclmode));
        modeDescription.add(activity.getString(StringIds.str_tscmode));
        modeDescription.add(activity.getString(StringIds.str_escmode));
        ArrayAdapter<String> printerMode = new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_item,
                modeDescription);
        printerMode.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
    }

    private void requestMissingPermissions() {
        // With nothing missing no prompt is shown; otherwise toArray fills the exactly sized array
        // and all missing permissions are requested in one prompt.
        if (missingPermissions.size() > 0) {
            String[] permissionList = new String[missingPermissions.size()];
            ActivityCompat.requestPermissions(activity,
                    missingPermissions.toArray(permissionList),
                    REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data starts no connection attempt; backing out of the picker answers the
        // waiting connectBluetooth call, unless a connection is still in progress.
        if (data == null) {
            if (requestCode == CONN_BLUETOOTH && !bluetoothConnecting) notifyConnectResult(false, "cancelled");
            return false;
        }
        if (requestCode == CONN_BLUETOOTH) {
            // Set before anything else, so a connectBluetooth arriving during this attempt is
            // refused.
            bluetoothConnecting = true;
            // Closes any port still open in this slot before the slot gets a new config.
            releasePrinter();
            String address = data.getStringExtra("address");

            PrinterDevice.PrinterConfig printerConfig = new PrinterDevice.PrinterConfig();
            printerConfig.setId(printerIndex);
            printerConfig.setConnectionType(PrinterDevice.ConnectionType.BLUETOOTH);
            printerConfig.setMacAddress(address);
            printerConfig.build();
            printerExecutor = ThreadPoolManager.getInstance();
            // openPort runs on a pool thread, off the calling thread; the Dart side learns the
            // outcome only when a connected or failed state broadcast calls notifyConnectResult.
            printerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Reads the slot chosen by setId above, so the id and printerIndex must agree.
                    PrinterDevice.getDevices()[printerIndex].openPort();
                }
            });
        }
        // Every path returns false, so other registered result listeners still see the same
        // result.
        return false;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Registering first means a picker result can arrive once the activity is set below.
        binding.addActivityResultListener(this);
        activity = binding.getActivity();
        checkMissingPermissions();
        requestMissingPermissions();
        setupModeSpinner();
        registerUsbReceiver();
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "xs_gprinter");
        methodChannel.setMethodCallHandler(this);
        // The application context is kept here and handed to ContextHolder, so both see the same
        // context.
        ContextHolder.init(flutterPluginBinding.getApplicationContext());
        context = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        try {
            switch (call.method) {
                case "printImage": {
                    Map<String, Object> args = call.arguments();
                    byte[] image = (byte[]) args.get("image");
                    Integer widthInt = (Integer)args.get("width");
                    // An absent width defaults to 300; for example {"image": bytes} prints at
                    // width 300, while {"width": 576} uses 576.
                    int width = widthInt == null ? 300 : widthInt.intValue();
                    printImage(image, width);
                    // Success means the job was queued, not printed; a missing connection or wrong
                    // language shows up only as a toast.
                    result.success(null);
                    break;
                }
                case "cpclPrint": {
                    Map<String, Object> args = call.arguments();
                    // Answers success even when printCpcl only showed the not-connected toast.
                    printCpcl(args);
                    result.success(null);
                    break;
                }
                case "connectBluetooth": {
                    // The Result is kept and answered later by notifyConnectResult; a refused call is
                    // answered now and the waiting one is kept.
                    if (openBluetoothDeviceList())
                        pendingResult = result;
                    else
                        result.error("refused", "connection in progress or no activity", null);
                    break;
                }
                case "connectMoreDevices": {
                    // Uses the same request code as the Bluetooth picker, so its result starts a
                    // Bluetooth connection, but unlike connectBluetooth no Result is kept for it.
                    openConnMoreDevices();
                    result.success(null);
                    break;
                }
                case "getConnectState": {
                    result.success(isPrinterConnected());
                    break;
                }
                default:
                    // Any other method name is answered as not implemented.
                    result.notImplemented();
            }
        } catch(Exception ex) {
            // Any failure, including a bad argument cast, is printed and answered as an error.
            ex.printStackTrace();
            result.error("exception", ex.toString(), null);
        }
     }

    private void checkMissingPermissions() {
    for (String permission : requiredPermissions) {
        // Uses the context from engine attachment, so this needs onAttachedToEngine to have run.
        int result = ContextCompat.checkSelfPermission(context, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(permission);
        }
    }
}

    /**
     * Acts only when the slot has an open port: it cancels the reader, closes the port, then sets
     * port to null so a second call does nothing.
     */
    private void releasePrinter() {
        if (PrinterDevice.getDevices()[printerIndex] != null) {
            if (PrinterDevice.getDevices()[printerIndex].port != null) {
                PrinterDevice.getDevices()[printerIndex].reader.cancel();
                PrinterDevice.getDevices()[printerIndex].port.closePort();
                PrinterDevice.getDevices()[printerIndex].port = null;
            }
        }
    }

    /**
     * Launches the picker without checking bluetoothConnecting or activity, unlike
     * openBluetoothDeviceList.
     */
    public void openConnMoreDevices() {
        Intent intent = new Intent(activity, ConnMoreDevicesActivity.class);
        activity.startActivityForResult(intent, CONN_BLUETOOTH);
    }

    private void notifyConnectResult(boolean success, String message) {
        // The flag is cleared even when no call is waiting, so a later connectBluetooth is
        // accepted.
        bluetoothConnecting = false;
        if (pendingResult != null) {
            // On failure the message fills code, message and details alike; for example a cancel
            // gives error("cancelled", "cancelled", "cancelled").
            if (success)
                pendingResult.success(true);
            else
                pendingResult.error(message, message, message);
            // a Result may only be answered once
            pendingResult = null;
        }
    }

    /**
     * Returns true only if the picker was launched; false when a connection is in progress, after
     * a toast, or when there is no activity, in which case the caller answers the Result at once.
     */
    public boolean openBluetoothDeviceList() {
    if (bluetoothConnecting) {
        PrinterUtils.showMessage("蓝牙连接中，请勿重复操作");
        return false;
    }
    
    if (activity == null) {
        return false;
    }
    Intent intent = new Intent(activity, BluetoothDeviceList.class);
    activity.startActivityForResult(intent, CONN_BLUETOOTH);
    return true;
}

    private String getConnectStateText() {

        return "";
    }

    /**
     * Unlike printCpcl, both the connection and the language check run on the pool thread, so a
     * missing connection is reported through uiHandler.
     */
    public void printImage(final byte[] image, final int width) {
        printerExecutor = ThreadPoolManager.getInstance();
        printerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (PrinterDevice.getDevices()[printerIndex] == null || !PrinterDevice.getDevices()[printerIndex].isConnected()) {
                    // A pool thread cannot show a toast itself, so the message is posted to
                    // uiHandler.
                    uiHandler.obtainMessage(PRINTER_NOT_CONNECT).sendToTarget();
                    return;
                }
                // Images are sent only to a TSC printer; any other language gets the command-error
                // toast.
                if (PrinterDevice.getDevices()[printerIndex].getPrinterLanguage() == PrinterLanguage.TSC) {
                    PrinterDevice.getDevices()[printerIndex].sendData(TscCommand.fromImage(image, width));
                } else {
                    uiHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();
                }
            }
        });
    }

    public void printCpcl(final Map<String, Object> params) {
        // This check runs on the calling thread, so the toast is shown directly; only the language
        // check and send go to the pool.
        if (PrinterDevice.getDevices()[printerIndex] == null || !PrinterDevice.getDevices()[printerIndex].isConnected()) {
            PrinterUtils.showToast(context, "请先连接打印机");
            return;
        }
        printerExecutor = ThreadPoolManager.getInstance();
        printerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The slot is read again on the worker, after the check above has passed.
                if (PrinterDevice.getDevices()[printerIndex].getPrinterLanguage() == PrinterLanguage.CPCL) {
                    PrinterDevice.getDevices()[printerIndex].sendData(DeliveryLabel.buildLabel(params));
                } else {
                    uiHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the plugin, so
     * messages posted from pool threads run there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case PRINTER_COMMAND_ERROR:
                    PrinterUtils.showToast(context, "请选择正确的打印机指令");
                    break;
                case WIFI_CONNECT: {
                    // Reads "Ip" and "Port" from the message bundle; Port is parsed with
                    // Integer.parseInt, so "9100" becomes 9100, while null or non-numeric text
                    // throws NumberFormatException inside handleMessage.
                    String ip = msg.getData().getString("Ip");
                    String port = msg.getData().getString("Port");

                    PrinterDevice.PrinterConfig printerConfig = new PrinterDevice.PrinterConfig();
                    printerConfig.setConnectionType(PrinterDevice.ConnectionType.WIFI);
                    printerConfig.setIp(ip);
                    printerConfig.setId(printerIndex);
                    printerConfig.setPort(Integer.parseInt(port));
                    printerConfig.build();

                    printerExecutor = ThreadPoolManager.getInstance();
                    printerExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            PrinterDevice.getDevices()[printerIndex].openPort();
                        }
                    });
                    break;
                }
                case WIFI_CONNECT_SUCCESS:
                    Log.e("XsGprinterPlugin", "wifi connect success!");
                    break;
                case WIFI_CONNECT_FAIL: {
                    Log.e("XsGprinterPlugin", "wifi connect fail!");
                    PrinterUtils.showToast(context, "断开连接");
                    // Posts a new disconnect message instead of closing here, so the close runs on
                    // a later pass of the loop.
                    uiHandler.obtainMessage(PRINTER_DISCONNECT).sendToTarget();
                    break;
                }
                case SHOW_TOAST: {
                    // obj must be a String or the cast throws.
                    String message = (String) msg.obj;
                    PrinterUtils.showToast(context, message);
                    break;
                }
                case PRINTER_NOT_CONNECT:
                    PrinterUtils.showToast(context, "请先连接打印机");
                    break;
                case PRINTER_DISCONNECT:
                    PrinterDevice printerDevice = PrinterDevice.getDevices()[printerIndex];
                    // Closes only a connected slot, so a repeated disconnect shows no second
                    // toast.
                    if (printerDevice != null && printerDevice.isConnected()) {
                        PrinterDevice.getDevices()[printerIndex].closePort(printerIndex);
                        PrinterUtils.showToast(context, "成功断开连接");
                    }
                    break;
                // Any code without its own case builds a Wi-Fi config whose address comes from a
                // system property with a built-in fallback and whose port is fixed at 9100, and it
                // reuses printerExecutor as last assigned.
                default:
                    PrinterDevice.PrinterConfig printerConfig = new PrinterDevice.PrinterConfig();
                    printerConfig.setConnectionType(PrinterDevice.ConnectionType.WIFI);
                    printerConfig.setIp(System.getProperty("swms.gprinter.wifiIp", "192.168.2.227"));
                    printerConfig.setId(printerIndex);
                    printerConfig.setPort(9100);
                    printerConfig.build();

                    printerExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            PrinterDevice.getDevices()[printerIndex].openPort();
                        }
                    });
                    break;

            }
        }
    };


    @Override
    public void onDetachedFromActivity() {
        if (activity != null) {
            // Unregisters from the same activity the receiver was registered with; the null check
            // skips this when no activity was attached.
            activity.unregisterReceiver(usbReceiver);
        }
        // Closes every port, not just the slot in use, and then stops the pool that ran the
        // connect and print jobs.
        PrinterDevice.closeAllPorts();
        if (printerExecutor != null) {
            printerExecutor.shutdown();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Removing the handler stops further Dart calls from reaching this instance.
        methodChannel.setMethodCallHandler(null);
    }


}

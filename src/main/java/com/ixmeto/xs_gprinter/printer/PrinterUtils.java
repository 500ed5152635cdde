/*
 * Looks up attached USB devices by name and shows short on-screen messages, either through one
 * reused toast or through a new toast built on the context from ContextHolder.
 */
package com.ixmeto.xs_gprinter.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import java.util.HashMap;

public class PrinterUtils {
    public static UsbDevice getUsbDevice(Context context, String deviceName){
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        // Returns null when no attached device has this name.
        return devices.get(deviceName);
    }

    private static Toast toast = null;

    public static void showToast(Context context, String msg) {
        // The first context is kept; later calls only change the text, so a new message replaces
        // the one already showing.
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void showMessage(String message){
        if (ContextHolder.getContext() == null) { return; }
        Toast.makeText(ContextHolder.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}

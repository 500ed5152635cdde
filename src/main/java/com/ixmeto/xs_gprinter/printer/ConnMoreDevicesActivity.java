package com.ixmeto.xs_gprinter.printer;

/** The device picker opened by connectMoreDevices: its result goes the Bluetooth way as well. */
public class ConnMoreDevicesActivity extends BluetoothDeviceList {
}

/*
 * Lets the user pick a paired Bluetooth device for a caller that started this activity for a
 * result. The rows of the list and the devices list share positions, so a tapped row maps straight
 * to its device.
 */
package com.ixmeto.xs_gprinter.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.xsyxsc.swms.R;

import java.util.ArrayList;
import java.util.List;

/** Lists the bonded Bluetooth devices; a tap finishes with the device's MAC as extra "address". */
public class BluetoothDeviceList extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bluetooth_list);
        // The bonded set is copied into a list once, so positions stay fixed while the screen is
        // open.
        final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> names = new ArrayList<>();
        // Each row shows the name and then the MAC on a second line; a device with no name shows
        // as "null".
        for (BluetoothDevice device : devices) names.add(device.getName() + "\n" + device.getAddress());
        ListView list = findViewById(R.id.lv_paired_devices);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("address", devices.get(position).getAddress()));
            finish();
        });
    }
}

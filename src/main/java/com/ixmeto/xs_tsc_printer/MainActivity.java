/*
 * Shows a screen whose button prints one test label. On a background thread it connects to a
 * printer at a fixed address and sets the label layout. It then sends raw command lines, a barcode
 * and a text line, prints, and disconnects.
 */
package com.ixmeto.xs_tsc_printer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import printer.client.LabelPrinter;

import java.io.File;

public class MainActivity extends Activity {

	private static String testFileName = "test_2inch.pdf";
	private Button printButton;

	LabelPrinter printer = new LabelPrinter();

	static {
		new File(Environment.getExternalStorageDirectory().getPath() + "/Download/" + testFileName);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        printButton = (Button) findViewById(R.id.button1);

		EditText etText = (EditText)findViewById(R.id.etText);
        printButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
        		// Connecting, printing and the wait before closing run off the UI thread.
        		new Thread(new Runnable() {
        		    @Override
        		    public void run() {
        				try {
        				    // An exception from any step below goes to the catch, which only
        				    // prints the stack trace, so the user sees nothing.
        				    printer.connect("00:0C:BF:0A:EC:17");

        					printer.setLabelSetup(80, 62, 4, 4, 0, 0, 0);
        					printer.clearBuffer();
        					printer.write("SET TEAR ON\n");
        					// These lines define counter @1 with the value 0001 and place it as
        					// text at x 100, y 300. They are sent before sendPrint so that the
        					// counter is part of the same label.
        					printer.write("SET COUNTER @1 1\n");
        					printer.write("@1 = \"0001\"\n");
        					printer.write("TEXT 100,300,\"3\",0,1,1,@1\n");
        					printer.sendBarcode(100, 100, "128", 100,
        							1, 0, 3, 3, "123456789");
        					printer.sendText(100, 250, "3", 0,
        							1, 1, "987654321");
        					// Comes last so that it follows the barcode, the text and the counter
        					// lines written above.
        					printer.sendPrint(1,1);
        					printer.disconnect(5000);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        		    }
        		}).start();
            }
        });
    }
}

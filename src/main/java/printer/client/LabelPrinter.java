/*
 * Drives a Bluetooth label printer over a serial-profile RFCOMM socket from an Android screen
 * whose buttons run short connect, command and disconnect sequences on worker threads. A connect
 * method opens the socket and stores its output and input streams in fields, and every later
 * command method writes text or raw bytes to those streams. Each command method reports "1" or
 * "-1", and most return "-1" when the streams are not yet set. The read methods send a query,
 * sleep, then drain the input into a shared buffer and turn the bytes they find into a short
 * string. Callers must connect first, send commands, then disconnect, which waits before closing
 * so the last bytes can leave.
 */
package printer.client;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xsyxsc.swms.R;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class LabelPrinter extends Activity
{
    /**
     * Set by connect or connectWithDelay and closed by disconnect; a new connect overwrites it
     * without closing the previous socket.
     */
    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private String status = "";
	private Button connectButton;
	private Button nfcButton;
	private Button disconnectButton;
	/**
	 * Static, so every instance shares one 1024-byte buffer; each read overwrites it from index 0,
	 * so after draining only the last chunk's leading bytes are examined.
	 */
	private static byte[] readBuffer = new byte[1024];
	
    private void logBluetoothDisabled() {
        Log.e("THINBTCLIENT", "Bluetooth not Enable");
    }
	
    /**
     * Same sequence as connect but with a caller-chosen settle time after the streams are
     * obtained; blocks the calling thread for the connect and the sleep, so it is only called from
     * worker threads here.
     */
    public String connectWithDelay(final String address, final int delay) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter.isEnabled()) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
				return "-1";
            }
            // Discovery is cancelled before connecting because an ongoing scan slows or disrupts
            // an RFCOMM connect.
            adapter.cancelDiscovery();
			try {
				socket.connect();
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
                try {
					// Settle time before the caller starts writing; an interrupt only cuts the
					// wait short and still reports success.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return "1";
            } catch (IOException e) {
				// A failed connect leaves the socket half-open, so it is closed here and any close
				// error is ignored, since "-1" is returned either way.
				try { socket.close(); } catch (IOException e1) { }
				return "-1";
            }

        } 
		else {
            logBluetoothDisabled();
			return "-1";
        }
    }
	
    /**
     * Opens the socket to the given address with a fixed 100 ms settle time and returns "1", or
     * "-1" when Bluetooth is off, the socket cannot be created or the connect fails.
     */
    public String connect(final String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter.isEnabled()) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
				return "-1";
            }
            adapter.cancelDiscovery();
			try {
				socket.connect();
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
                try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return "1";
            } catch (IOException e) {
				try { socket.close(); } catch (IOException e1) { }
				return "-1";
            }

        } 
		else {
            logBluetoothDisabled();
			return "-1";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_printer);
		
		final String path = Environment.getExternalStorageDirectory().toString() + "/Download";
        new File(path, "test.pdf");
		
        TextView m_textNotif = (TextView)findViewById(R.id.label_printer_text);
        connectButton = (Button)findViewById(R.id.label_printer_connect);
		nfcButton = (Button)findViewById(R.id.label_printer_nfc);
        disconnectButton = (Button)findViewById(R.id.label_printer_disconnect);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bluetooth connect and read block, so the sequence runs on a new thread rather
                // than the UI thread; the connect result is not checked, and readResponseCode
                // returns "-1" when no streams were set.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connect("00:19:0E:A0:94:5D");
                        readResponseCode(300);
                        disconnect(2000);
                    }
                }).start();
            }
        });
		
        nfcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The NFC write runs only after a successful connect, while the disconnect
                        // runs in both cases and returns "-1" when nothing is connected.
                        if (connectWithDelay("00:0C:BF:12:13:E6",100).equals("1"))
                            nfcWrite( "1234" );
                        disconnect(700);
                    }
                }).start();
            }
        });
		
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Called directly on the UI thread, so the 500 ms wait inside disconnect happens
				// on that thread.
				disconnect(500);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_printer, menu);
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.e("THINBTCLIENT", "--- ON DESTROY ---");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("THINBTCLIENT", "- ON PAUSE -");

        // Flushing on pause pushes out any buffered bytes, but the connection itself stays open.
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                Log.e("THINBTCLIENT", "ON PAUSE: Couldn't flush output stream.", e);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("THINBTCLIENT", "+ ON RESUME +");
        Log.e("THINBTCLIENT", "+ ABOUT TO ATTEMPT CLIENT CONNECT +");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("THINBTCLIENT", "++ ON START ++");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("THINBTCLIENT", "-- ON STOP --");
    }


    /**
     * Sends the string's bytes in the platform default charset with nothing appended, so callers
     * add their own CRLF; unlike the other senders it does not check whether the streams are set.
     */
    public String write(final String data) {
        byte[] buffer = data.getBytes();
        try {
            outputStream.write(buffer);
			return "1";
        } catch (IOException e) {
			return "-1";
        }
    }
	
    // Sends the data in fragments of at most 65535 bytes
    public String writeBytes(final byte[] data) {
        if (outputStream != null && inputStream != null) {
			try {
				int toSend = data.length;
				int start = 0;
				int fragSize;
				while (true) {
					// Full 65535-byte fragments are sent while that many bytes remain; the last
					// fragment takes the rest. For 150000 bytes this sends 65535, 65535 and 18930
					// bytes.
					if (toSend - start >= 65535) {
						fragSize = 65535;
					}
					else {
						fragSize = data.length - start;
					}
					int end = start + fragSize;
					byte[] frag = Arrays.copyOfRange(data, start, end);
					outputStream.write(frag);
					start += fragSize;
					// After the last fragment it sleeps fragSize/10 ms (1893 ms for the 18930-byte
					// tail above) and stops. Empty data sends one empty write, sleeps 0 ms and
					// returns "1".
					if (toSend - start <= 0) {
						try {
							Thread.sleep(fragSize/10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					}
					// Only payloads of at least 65535 bytes get the 6300 ms pause between
					// fragments, so the example above waits 6300 ms twice before its tail.
					if (data.length >= 65535) {
						try {
							Thread.sleep(6300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
                }
				return "1";
			} catch (IOException e) {
				return "-1";
			}
        }
		else {
            return "-1";
        }
    }

    public String readStatus() {
		// Reset first so that a reply matching none of the patterns below returns an empty string.
		status = "";

        if (outputStream == null || inputStream == null) {
            if(outputStream == null) {
                Log.e("THINBTCLIENT", "OutputStream is null\r\n");
				return "-1";
            }
            else if(inputStream == null) {
                Log.e("THINBTCLIENT", "InputStream is null\r\n");
				return "-1";
            }
        }

		// A fresh zeroed buffer keeps a frame left from an earlier read from being taken as this
		// reply.
		readBuffer = new byte[1024];
		byte[] command = {0x1B, 0x21, 0x53};
		
		try {
			outputStream.write(command);
		} catch (IOException e) {
			Log.e("THINBTCLIENT", "Exception during write\r\n");
			e.printStackTrace();
			return "-1";
		}
		
		try {
			// The reply is not awaited; the code assumes it has arrived within 300 ms, and a later
			// reply is left unread.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			while (inputStream.available() > 0)
				inputStream.read(readBuffer);
		} catch (IOException e) {
			Log.e("THINBTCLIENT", "Exception during read\r\n");
			e.printStackTrace();
			return "-1";
		}
		
		// Status frames are STX, four status bytes, ETX
		if ((readBuffer[0] == 0x02) && (readBuffer[5] == 0x03)) {
			// Scans start offsets 0 to 7 for an exact six-byte frame, reading up to index 12, and
			// the first pattern that matches sets the status; a matched frame also replaces the
			// buffer with zeros.
			for (int k = 0; k <= 7; k++) {
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x40) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x40) && (readBuffer[k + 5] == 0x03) ) {
					status = "Ready";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x45) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x60) && (readBuffer[k + 5] == 0x03) ) {
					status = "Head Open";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x40) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x60) && (readBuffer[k + 5] == 0x03) ) {
					status = "Head Open";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x45) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x48) && (readBuffer[k + 5] == 0x03) ) {
					status = "Ribbon Jam";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x45) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x44) && (readBuffer[k + 5] == 0x03) ) {
					status = "Ribbon Empty";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x45) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x41) && (readBuffer[k + 5] == 0x03) ) {
					status = "No Paper";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x45) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x42) && (readBuffer[k + 5] == 0x03) ) {
					status = "Paper Jam";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x45) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x41) && (readBuffer[k + 5] == 0x03) ) {
					status = "Paper Empty";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x43) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x40) && (readBuffer[k + 5] == 0x03) ) {
					status = "Cutting";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x4B) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x40) && (readBuffer[k + 5] == 0x03) ) {
					status = "Waiting to Press Print Key";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x4C) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x40) && (readBuffer[k + 5] == 0x03) ) {
					status = "Waiting to Take Label";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x50) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x40) && (readBuffer[k + 5] == 0x03) ) {
					status = "Printing Batch";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x60) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x40) && (readBuffer[k + 5] == 0x03) ) {
					status = "Pause";
					readBuffer = new byte[1024];
					break;
				}
				if ((readBuffer[k] == 0x02) && (readBuffer[k + 1] == 0x45) && (readBuffer[k + 2] == 0x40) && (readBuffer[k + 3] == 0x40) && (readBuffer[k + 4] == 0x40) && (readBuffer[k + 5] == 0x03) ) {
					status = "Pause";
					readBuffer = new byte[1024];
					break;
				}
			}
		}
		return status;
    }

    public String disconnect(int delay) {
        try {
            // Sleeps first so that bytes written just before the call can be sent before the
            // socket closes.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only a connected socket is closed; a null or never-connected socket gives "-1", and the
        // stream fields keep their old values in every case.
        if (socket != null && socket.isConnected()) {
			try {
				socket.close();
			} catch (IOException e) {
				return "-1";
			}
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
			return "1";
        } 
		else {
            return "-1";
        }
    }

    /**
     * sel 0 gives GAP, sel 1 gives BLINE, and any other value sends an empty fourth line. For
     * example (50, 30, 4, 8, 0, 2, 0) sends "SIZE 50 mm, 30 mm", "SPEED 4", "DENSITY 8" and
     * "GAP 2 mm, 0 mm", each ending in CRLF.
     */
    public String setLabelSetup(int labelW, int labelH, int speed, int density, int sel, int print, int printFeedLen) {
		String SIZE = "";
		String SPEED = "";
		String DENSITY = "";
		String SET = "";
		String REFERENCE = "";

		SIZE = "SIZE " + labelW + " mm, " + labelH + " mm";
		SPEED = "SPEED " + speed;
		DENSITY = "DENSITY " + density;

		if (sel == 0){ //Gap
			SET = "GAP ";
			REFERENCE = "" + print + " mm, " + printFeedLen + " mm";
		}
		else if(sel == 1){ //Mark
			SET = "BLINE ";
			REFERENCE = "" + print + " mm, " + printFeedLen + " mm";
		}

		SET = SET + REFERENCE;
		// Four CRLF-terminated lines are sent in one write; with a sel other than 0 or 1 the
		// fourth line is empty, so just CRLF is sent.
		byte[] buffer = (SIZE + "\r\n" + SPEED + "\r\n" + DENSITY + "\r\n" + SET + "\r\n").getBytes();

		if (outputStream != null && inputStream != null) {
            try {
                outputStream.write(buffer);
                return "1";
            } catch (IOException e) {
                return "-1";
            }
        } else {
            return "-1";
        }
    }

    public String clearBuffer() {
		// Only one command is sent; whether it clears anything depends on the printer.
		byte[] buffer = ("CLS" + "\r\n").getBytes();
		if (outputStream != null && inputStream != null) {
			try {
				outputStream.write(buffer);
				return "1";
			} catch (IOException e) {
				return "-1";
			}
        } else {
            return "-1";
        }
    }

    /**
     * Builds one line from the arguments in order. For example (10, 20, "128", 100, 1, 0, 2, 2,
     * "ABC") sends BARCODE 10,20 ,"128" ,100 ,1 ,0 ,2 ,2 ,"ABC" followed by CRLF. Quotes inside
     * option or content are not escaped.
     */
    public String sendBarcode (int posX, int posY, String option, int type, int height, int red, int wide, int dir, String content) {
		String xAxis = "";
		String yAxis = "";
		String command = "";
		String vType = "";
		String vHeight = "";
		String vRed = "";
		String vWide = "";
		String vDirection = "";
		String vContent = "";
		xAxis = "" + posX;
		yAxis = "" + posY;
		vType = "" + type;
		vHeight = "" + height;
		vRed = "" + red;
		vWide = "" + wide;
		vDirection = "" + dir;
		vContent = "\"" + content + "\"";
		command = xAxis + "," + yAxis;
		command = "BARCODE " + command + " ," + "\"" + option + "\"" + " ," + vType + " ," + vHeight + " ," + vRed + " ," + vWide + " ," + vDirection + " ," + vContent + "\r\n";
		byte[] buffer = (command).getBytes();
		if (outputStream != null && inputStream != null) {
			try {
				outputStream.write(buffer);
				return "1";
			} catch (IOException e) {
				return "-1";
			}
        } else {
            return "-1";
        }
    }

    /**
     * For example (10, 20, "3", 0, 1, 1, "Hi") sends TEXT 10,20 ,"3" ,0 ,1 ,1 ,"Hi" followed by
     * CRLF; as in sendBarcode, the quoted values are not escaped.
     */
    public String sendText (int posX, int posY, String option, int size, int xMul, int yMul, String content) {
		String cPosX = "";
		String cPosY = "";
		String command = "";
		String vSize = "";
		String vXMul = "";
		String vYMul = "";
		String vContent = "";
		cPosX = "" + posX;
		cPosY = "" + posY;
		vSize = "" + size;
		vXMul = "" + xMul;
		vYMul = "" + yMul;
		vContent = "\"" + content + "\"";
		command = cPosX + "," + cPosY;
		command = "TEXT " + command + " ," + "\"" + option + "\"" + " ," + vSize + " ," + vXMul + " ," + vYMul + " ," + vContent + "\r\n";
		byte[] buffer = (command).getBytes();
		if (outputStream != null && inputStream != null) {
			try {
				outputStream.write(buffer);
				return "1";
			} catch (IOException e) {
				return "-1";
			}
        } else {
            return "-1";
        }
    }

    public String sendPrint(int sets, int copies) {
		// For example (1, 2) sends "PRINT 1, 2" and CRLF.
		byte[] buffer = ("PRINT " + sets + ", " + copies + "\r\n").getBytes();
		if (outputStream != null && inputStream != null) {
			try {
				outputStream.write(buffer);
				return "1";
			} catch (IOException e) {
				return "-1";
			}
        } else {
            return "-1";
        }
    }

	/**
	 * The bitmap is scaled to imageWidth by imageHeight pixels before conversion.
	 */
	public void downloadBitmap (Bitmap bitmap, int imageWidth, int imageHeight, String bitmapName, boolean temp) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// Scaling without filtering keeps hard pixel edges, which suits the later 1-bit threshold.
		Bitmap btmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);

		try {
			int width = btmap.getWidth();
			int height = btmap.getHeight();
			// errorArray starts at zero and collects the diffused error for each pixel before that
			// pixel is visited; all three arrays are row-major with index y*width+x.
			int pixels[] = new int[width * height];
			int errorArray[] = new int[width * height];
			int grayArray[] = new int[width * height];
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			btmap.getPixels(pixels, 0, width, 0, 0, width, height);
			int R,G,B,gray;
			for (int i=0; i<height; i++){      
				for (int j=0; j<width; j++){  
				  int nowPixel = (i)*width + (j);      
				  R = Color.red(pixels[nowPixel]);	   
				  G = Color.green(pixels[nowPixel]);
				  B = Color.blue(pixels[nowPixel]);
				  // Integer weighted luminance in 0..255; for example R=200, G=100, B=50 gives
				  // (4200+7200+350)/100 = 117.
				  gray = (21*R + 72*G + 7*B)/100;		
				  grayArray[nowPixel] = gray;     
				}		  
			}	
			// One-bit grayscale PNG without alpha or palette, encoded into memory so its byte
			// length is known before the download header is sent.
			PngWriter encoder = new PngWriter(byteOutStream, new ImageInfo(imageWidth, imageHeight, 1, false, true, false));
			ImageLineInt thRow = new ImageLineInt(encoder.imgInfo);
			// Floyd-Steinberg dithering to a 1-bit image, written row by row
			for (int y = 0; y < height; y++) {      
			  for (int x = 0; x < width; x++) {  
				  int value = grayArray[(y)*width + (x)];
				  int value2;
				  // The pixel's gray plus its carried error is compared with 128. A value below it
				  // writes 0 and carries the whole value as error; otherwise it writes 1 and
				  // carries value-255. Pure white 255 writes 1 and carries 0.
				  if ((value + errorArray[(y)*width + (x)]) < 128) {
					  value2 = value + errorArray[(y)*width + (x)];
					  thRow.getScanline()[x] = 0;
				  }
				  else
				  {
					  value2 = -255 + value + errorArray[(y)*width + (x)];
					  thRow.getScanline()[x] = 1;
				  } 

				  if (x < width - 1) {
					 // The error is spread to the right, lower-left, below and lower-right
					 // neighbours in sevenths, thirds, fifths and one-sixteenth. A carried 100
					 // adds 43, 18, 31 and 6, and integer division truncates toward zero.
					 // Neighbours outside the image are skipped.
					 errorArray[(y)*width + (x+1)] += 7 * value2 / 16;
				  }
				  if (x > 0 && y < height-1) {
					 errorArray[(y+1)*width + (x-1)] += 3 * value2 / 16;
				  }
				  if (y < height-1) {
					 errorArray[(y+1)*width + (x)] += 5 * value2 / 16;
				  }
				  if (x < width-1 && y < height-1) {
					 errorArray[(y+1)*width + (x+1)] += 1 * value2 / 16;
				  }
			  }
			 
			  // The same row object is reused, so each row must be written before the next pass
			  // overwrites the scanline.
			  encoder.writeRow(thRow, y);
			}
			encoder.end();
			byteOutStream.flush();
			byteOutStream.close();
			byte[] btData = byteOutStream.toByteArray();
			// With temp false the name gets an "F," prefix; for example "logo" with 1234 PNG bytes
			// sends DOWNLOAD F,"logo",1234, with no CRLF, and the PNG bytes follow at once through
			// writeBytes.
			String command = "DOWNLOAD " + ((temp) ? "" : "F,") + "\"" + bitmapName + "\"," + btData.length + ",";
			write(command);
			writeBytes(btData);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    public String readResponseCode(int delay) {
		// The query is sent only when both streams are set; otherwise "-1" is returned before any
		// wait.
		byte[] command = {0x1B, 0x21, 0x3F};
		if (outputStream != null && inputStream != null) {
            try {
				outputStream.write(command);
            } catch (IOException e) {
				return "-1";
            }
        }
        else {
			return "-1";
        }
		
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			// The buffer is not cleared first, so if nothing arrives in time the first byte left
			// from an earlier read is decoded.
			while (inputStream.available() > 0)
				inputStream.read(readBuffer);
		} catch (IOException e) {
			return "-1";
		}

		// Maps the first reply byte to its two-digit hex form for the listed values only, such as
		// 0x0A giving "0A" and 0x80 giving "80"; any other byte, including 0x06, gives an empty
		// string.
		return (readBuffer[0] == 0x00) ? "00" : (readBuffer[0] == 0x01) ? "01" : (readBuffer[0] == 0x02) ? "02" :
		(readBuffer[0] == 0x03) ? "03" : (readBuffer[0] == 0x04) ? "04" : (readBuffer[0] == 0x05) ? "05" : (readBuffer[0] == 0x08) ? "08" : (readBuffer[0] == 0x09) ? "09" :
		(readBuffer[0] == 0x0A) ? "0A" : (readBuffer[0] == 0x0B) ? "0B" : (readBuffer[0] == 0x0C) ? "0C" : (readBuffer[0] == 0x0D) ? "0D" : (readBuffer[0] == 0x10) ? "10" :
		(readBuffer[0] == 0x20) ? "20" : (readBuffer[0] == (byte) 0x80) ? "80" : "";
    }

    public int nfcWrite( String data ) {
        // Both lines go through write, whose results are ignored, so this always returns 1 even if
        // nothing was sent.
        write("NFC MODE OFF" + "\r\n");
        write("NFC WRITE " + "\"" + data + "\""  + "\r\n");
		return 1;
    }
}

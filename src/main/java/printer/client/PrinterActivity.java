/*
 * Drives a network label printer from an Android screen: three buttons start background threads
 * that either broadcast a UDP discovery request and collect the replies, or open a TCP socket to
 * the printer and stream text commands and raster data to it. The print path renders the first
 * page of a PDF from the Download folder, reduces it to black and white, packs it one bit per
 * pixel and sends it as a BITMAP command between CLS and PRINT. Connection state lives in the
 * socket, the stream fields and the connected flag, so connect or connectWithDelay must run before
 * any send method, and disconnect closes the socket at the end. Discovery replies collect in
 * static scan arrays and are then copied into the public name, address, MAC and status arrays.
 */
package printer.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class PrinterActivity extends Activity {
    // Network Objects

    private InputStream input = null;
    /**
     * Set together with input and socket by connect or connectWithDelay; the send methods write
     * here only while connected is 1.
     */
    private OutputStream output = null;
    private Socket socket = null;
    /**
     * Scratch space for readStatus; each read overwrites it from index 0, so only the first byte
     * of the last chunk read is decoded.
     */
    private byte[] readBuffer = new byte[1024];

    // Layout Objects
    private Button printButton = null;
    private Button scanButton = null;
    private Button testPrintButton = null;
    /**
     * Holds the discovery request in its first 32 bytes, with the rest left zero, so the whole 512
     * bytes are sent; the same array also receives the replies.
     */
    private byte[] broadcastPacket = new byte[512];
    private int[] unsignedPacket = new int[200];
    /**
     * Static and shared by the read helpers, which index fixed offsets into whatever reply
     * discoverPrinters stored here last.
     */
    private static byte[] receivedPacket = new byte[1024];
    /**
     * Hold the results of the most recent finished scan, resized to exactly the number of printers
     * found; until a scan finds one they stay 100 empty slots.
     */
    public String[] names = new String[100];
    public String[] addresses = new String[100];
    public String[] macs = new String[100];
    public String[] statuses = new String[100];
    /**
     * Static, so the count and the scan arrays outlive one activity instance; nothing in this
     * class resets scanCount, so each scan appends after the entries of earlier ones.
     */
    private static int scanCount = 0;
    private static String[] scanNames = new String[100];
    private static String[] scanAddresses = new String[100];
    private static String[] scanMacs = new String[100];
    private static String[] scanStatuses = new String[100];

    /**
     * Set to 1 by a successful connect and to 0 by a failed one; every send method returns "-1" at
     * once while it is 0.
     */
    private int connected = 0;

    // Discovery reply parsing
    private String readMacAddress()
    {
        // Reads bytes 22 to 27 of the reply as colon-separated, two-digit uppercase hex; for
        // example a byte of -1 becomes 255 and prints as "FF", and a byte of 10 prints "a",
        // upper-cased and padded to "0A".
        String output1 = "";
        for (int i = 0; i <= 5; i++)
        {
            // A colon goes before every group except the first, giving six groups joined by five
            // separators.
            if ((i == 1) || (i == 2) || (i == 3) || (i == 4) || (i == 5)) output1 = output1 + ":";
            // Java bytes are signed, so adding 256 to a negative value yields its unsigned value
            // before it is turned into hex.
            if (receivedPacket[22 + i] < 0)
            {
                String temp = Integer.toHexString(receivedPacket[22 + i] + 256).toString().toUpperCase();
                if (temp.length() < 2) temp = "0" + temp;
                output1 = output1 + temp;
            } else
            {
                String temp = Integer.toHexString(receivedPacket[22 + i]).toString().toUpperCase();
                if (temp.length() < 2) temp = "0" + temp;
                output1 = output1 + temp;
            }

        }
        return output1;
    }
    private String readDeviceName()
    {
        // Copies the 16 bytes at offsets 52 to 67 and decodes them with the platform default
        // charset; unused zero bytes are not trimmed and remain in the string as characters.
        byte bytesx[] = new byte [16];
        String ss = "";

        for (int i = 0; i <= 15; i++)
        {
            if (receivedPacket[52 + i] < 0) {
                bytesx[i] = receivedPacket[52 + i];
                ss = new String(bytesx);
            } else {
                bytesx[i] = receivedPacket[52 + i];
                ss = new String(bytesx);
            }
        }
        return ss;
    }

    private String readStatusByte()
    {
        // The byte at offset 40 is printed as a signed decimal, so values above 0x7F come out
        // negative; 0x80 gives "-128".
        return String.valueOf(receivedPacket[40]);
    }

    private String readIpAddress()
    {
        // Reads bytes 44 to 47 as a dotted decimal address, turning each signed byte to 0–255; a
        // byte of -56 is shown as 200.
        String output1 = "";
        for (int i = 0; i <= 3; i++)
        {
            if ((i == 1) || (i == 2) || (i == 3)) output1 = output1 + ".";
            if (receivedPacket[44 + i] < 0)
            {
                String temp = new String("" + (receivedPacket[44 + i] + 256));
                output1 = output1 + temp;
            } else
            {
                String temp = new String("" + (receivedPacket[44 + i]));
                output1 = output1 + temp;
            }
            if (output1 == "0.0.0.0") return output1;
        }

        return output1;
    }

    // Fills the UDP broadcast request used to find printers
    private void buildDiscoveryPacket()
    {
        // The bytes are sent exactly as set here; replies arrive in this same array, so the
        // request has to be rebuilt before each send.
        broadcastPacket[0] = 0x00;
        broadcastPacket[1] = 0x20;
        broadcastPacket[2] = 0x00;
        broadcastPacket[3] = 0x01;
        broadcastPacket[4] = 0x00;
        broadcastPacket[5] = 0x01;
        broadcastPacket[6] = 0x08;
        broadcastPacket[7] = 0x00;
        broadcastPacket[8] = 0x00;
        broadcastPacket[9] = 0x02;
        broadcastPacket[10] = 0x00;
        broadcastPacket[11] = 0x00;
        broadcastPacket[12] = 0x00;
        broadcastPacket[13] = 0x01;
        broadcastPacket[14] = 0x00;
        broadcastPacket[15] = 0x00;
        broadcastPacket[16] = 0x01;
        broadcastPacket[17] = 0x00;
        broadcastPacket[18] = 0x00;
        broadcastPacket[19] = 0x00;
        broadcastPacket[20] = 0x00;
        broadcastPacket[21] = 0x00;
        broadcastPacket[22] = (byte) 0xFF;
        broadcastPacket[23] = (byte) 0xFF;
        broadcastPacket[24] = (byte) 0xFF;
        broadcastPacket[25] = (byte) 0xFF;
        broadcastPacket[26] = (byte) 0xFF;
        broadcastPacket[27] = (byte) 0xFF;
        broadcastPacket[28] = 0x00;
        broadcastPacket[29] = 0x00;
        broadcastPacket[30] = 0x00;
        broadcastPacket[31] = 0x00;
    }


    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every button starts a new thread because Android rejects socket work on the main thread;
        // the threads share the socket fields, so two started together would use the same
        // connection.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);
        // The print button always reads document.pdf from the Download folder of external storage.
        String fpath = Environment.getExternalStorageDirectory().toString()+"/Download" ;
        String loadPath = "document.pdf";
        final File file = new File(fpath, loadPath);
        TextView pdfText = (TextView) findViewById(R.id.printer_pdf_text);

        printButton = (Button) findViewById(R.id.printer_print);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Host and port come from system properties, with fixed defaults when they
                        // are unset; the 200 ms wait after connecting runs before the first
                        // command.
                        connectWithDelay(System.getProperty("swms.tscPrinter.host", "192.168.0.108"), Integer.getInteger("swms.tscPrinter.port", 9100), 200);
                        // Order matters: CLS empties the printer's image buffer, printPdf draws
                        // the page into it, PRINT outputs it, and disconnect waits 2000 ms before
                        // closing so the written data is not cut off.
                        clearPrinter();
                        try {
                            printPdf(50,50,file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        sendPrint(1,1);
                        disconnect(2000);
                    }
                }).start();
            }
        });
        scanButton = (Button) findViewById(R.id.printer_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The 2000 ms argument is the wait before the request goes out; the
                        // receive timeout is set separately inside discoverPrinters.
                        discoverPrinters(2000);
                    }
                }).start();
            }
        });
        testPrintButton = (Button) findViewById(R.id.printer_test_print);
        testPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The test print sends the raw bytes of 123.prn from the Download folder
                        // on a fresh connection and closes after a 1000 ms wait.
                        connectWithDelay(System.getProperty("swms.tscPrinter.host", "192.168.0.108"), Integer.getInteger("swms.tscPrinter.port", 9100), 200);
                        sendFile("123.prn");
                        disconnect(1000);
                    }
                }).start();
            }
        });

    }

    /**
     * Broadcasts the discovery request and collects replies until the two-second receive timeout
     * throws; the exception path is where results are published.
     */
    public void discoverPrinters(int delay) {
        try {
            // create the broadcast packet…
            buildDiscoveryPacket();
            Thread.currentThread().sleep(delay);

            DatagramPacket discovery = new DatagramPacket(broadcastPacket,
                    broadcastPacket.length);

            // Destination host and port may be overridden by system properties; the local socket
            // below is bound to port 22368 on all interfaces.
            InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("swms.tscPrinter.discoveryHost", "255.255.255.255"));

            discovery.setAddress(broadcastAddress);

            discovery.setPort(Integer.getInteger("swms.tscPrinter.discoveryPort", 22368));

            DatagramSocket clientSocket = new DatagramSocket(22368,
                    InetAddress.getByName("0.0.0.0"));

            clientSocket.setBroadcast(true);
            clientSocket.send(discovery);

            // The loop below ends only by an exception (the receive timeout); the socket is closed
            // after it. The catch block is where the collected results are copied out.
            clientSocket.setSoTimeout(2000);

            try {
            while (true) {
                // A new zeroed array is made per reply, and only the bytes that are negative in
                // the reply are stored into it, each raised by 256.
                unsignedPacket = new int[200];

                // Receiving into the discovery packet overwrites broadcastPacket, and
                // receivedPacket then points at that same array for the read helpers.
                clientSocket.receive(discovery);
                receivedPacket = discovery.getData();

                String ip = readIpAddress();
                String deviceName = readDeviceName();
                String mac = readMacAddress();
                String status = readStatusByte();

                if (ip.equals("0.0.0.0")) {
                } else {
                    for (int i = 0; i <= 150; i++) {

                        if (receivedPacket[i] < 0)
                            unsignedPacket[i] = receivedPacket[i] + 256;
                    }
                    scanNames[scanCount] = deviceName;
                    scanAddresses[scanCount] = ip;
                    scanMacs[scanCount] = mac;
                    scanStatuses[scanCount] = status;
                    scanCount = scanCount + 1;
                }

            }
            } finally { clientSocket.close(); }
        } catch (Exception ex) {
            // Copies scan entries up to the first slot where all four arrays are null; for example
            // three stored replies give a = 3 and public arrays of length 3.
            if (scanCount > 0) {
                int a = 0;
                for (int i = 0; i <= 100; i++) {
                    // If all 100 slots are filled there is no empty slot, and the method returns
                    // without touching the public arrays.
                    if (i==100) return;
                    if (scanNames[i] == null && scanAddresses[i] == null && scanMacs[i] == null && scanStatuses[i] ==null) {
                        a = i;
                        break;
                    }
                }
                names = new String[a];
                addresses = new String[a];
                macs = new String[a];
                statuses = new String[a];
                for (int i = 0; i <= a - 1; i++) {
                    names[i] = scanNames[i];
                    addresses[i] = scanAddresses[i];
                    macs[i] = scanMacs[i];
                    statuses[i] = scanStatuses[i];
                }
                return;
            } else return;
        }
    }

    /**
     * Thresholds each pixel to pure black or white using luminance weights 0.3, 0.59 and 0.11
     * while keeping its alpha; for example (200, 100, 50) gives 60 + 59 + 5.5 = 124.5, truncated
     * to 124, which is not above 127 and so becomes black.
     */
    public Bitmap toGrayscale(Bitmap bmpOriginal)
    {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        // Works on a mutable ARGB_8888 copy, leaving the caller's bitmap unchanged, then reads and
        // writes one pixel at a time column by column.
        Bitmap bmpGrayscale = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
        for(int i=0; i<width; i++)
        {
            for(int j=0; j<height; j++)
            {
                int pixel = bmpGrayscale.getPixel(i, j);
                int alpha = pixel & 0xff000000;
                int red = (pixel & 0x00ff0000)>>16;
                int green = (pixel & 0x0000ff00)>>8;
                int blue = (pixel & 0x000000ff);
                int gray = (int)((float) red * 0.3 + (float)green * 0.59 + (float)blue * 0.11);
                if(gray > 127)
                    gray = 255;
                else
                    gray = 0;

                // Packs the gray value into the red, green and blue bytes by shifting it left 8
                // bits twice, then ORs the original alpha back into the top byte.
                int newPixel = gray;
                newPixel = newPixel << 8;
                newPixel += gray;
                newPixel = newPixel << 8;
                newPixel += gray ;
                newPixel = newPixel | alpha;
                bmpGrayscale.setPixel(i, j, newPixel);
            }
        }

        return bmpGrayscale;
    }


    /**
     * Scales the bitmap, dithers it to one bit per pixel, encodes the result as a 1-bit grayscale
     * PNG in memory and sends it behind a DOWNLOAD header; the printer connection must already be
     * open.
     */
    public void downloadDitheredBitmap(Bitmap bitmap, int width, int height, String description, boolean zipped) {
        //将图片缩放到指定高宽后在压缩
        BitmapFactory.Options options = new BitmapFactory.Options();
        // These options are set but never passed to any decode call, so they have no effect on the
        // scaling below.
        options.inPurgeable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        try {
            //抖动算法：将接近128灰度值的输出黑色，将大于128灰度值的输出白色。
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int[] pixels = new int[bitmapWidth * bitmapHeight];
            //误差缓存数组
            int[] errors = new int[bitmapWidth * bitmapHeight];
            int pixelErrorValue = 0, colorValue = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            // The PNG is declared with the requested width and height, which match the scaled
            // bitmap, at bit depth 1, with no alpha and in grayscale.
            PngWriter encoder = new PngWriter(baos, new ImageInfo(width, height, 1, false, true, false));
            ImageLineInt img = new ImageLineInt(encoder.imgInfo);

            int r, g, b;
            byte binaryValue;
            int position = 0;

            for (int line = 0; line < bitmapHeight; line++) {
                for (int row = 0; row < bitmapWidth; row++) {
                    position = (line * bitmapWidth) + row;
                    //图像灰度化处理
                    r = Color.red(pixels[position]);
                    g = Color.green(pixels[position]);
                    b = Color.blue(pixels[position]);
                    // Gray uses integer weights 21, 72 and 7 out of 100; for example (100, 200,
                    // 50) gives (2100 + 14400 + 350) / 100 = 168.
                    colorValue = (r * 21 + g * 72 + b * 7) / 100;

                    //获取抖动图像点阵
                    if ((colorValue + errors[position]) < 0x80) {
                        // The pixel plus the error it has collected is set to 0 or 1 depending on
                        // whether it falls below 128, and what remains is spread to the
                        // neighbours; for example a value of 100 with no error becomes 0 and
                        // passes on 43, 18, 31 and 6 after integer division.
                        pixelErrorValue = colorValue + errors[position];
                        binaryValue = 0;
                    } else {
                        pixelErrorValue = colorValue + errors[position] - 0xFF;
                        binaryValue = 1;
                    }
                    // One scanline buffer is refilled for every row and written by writeRow once
                    // the row is complete, so encoder rows follow the same top-to-bottom order.
                    img.getScanline()[row] = binaryValue;

                    //Floyd-steinberg 图像抖动算法
                    if (row < bitmapWidth - 1)
                        errors[row + 1 + line * bitmapWidth] += pixelErrorValue * 7 / 16;
                    if (row > 0 && line < bitmapHeight - 1)
                        errors[row - 1 + (line + 1) * bitmapWidth] += pixelErrorValue * 3 / 16;
                    if (line < bitmapHeight - 1)
                        errors[row + (line + 1) * bitmapWidth] += pixelErrorValue * 5 / 16;
                    if (row < bitmapWidth - 1 && line < bitmapHeight - 1)
                        errors[row + 1 + (line + 1) * bitmapWidth] += pixelErrorValue * 1 / 16;
                }
                encoder.writeRow(img, line);
            }

            encoder.end();
            baos.flush();
            baos.close();
            // The byte count must be read after end and close so the header carries the length of
            // the finished PNG.
            byte[] rasterBytes = baos.toByteArray();

            String ZIPPED = "";
            if (!zipped) {
                ZIPPED = "F,";
            }
            // For example, description LOGO.PNG, 300 bytes and zipped false give DOWNLOAD
            // F,"LOGO.PNG",300, followed directly by the PNG bytes.
            String metadata = "DOWNLOAD " + ZIPPED + "\"" + description + "\"," + rasterBytes.length + ",";
            sendText(metadata);

            sendBytes(rasterBytes);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Renders only page 0 of the PDF, turns it into a 1-bit raster and sends it as a BITMAP
     * command at xs, ys; it returns a list holding that rendered page, or an empty list if the
     * file has no pages or opening it fails.
     */
    public ArrayList<Bitmap> printPdf(int xs,int ys,File pdfName) throws FileNotFoundException {
        int count = 0;
        ArrayList<Bitmap> bitmapsList = new ArrayList<Bitmap>();
        try {
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdfName, ParcelFileDescriptor.MODE_READ_ONLY));
            int pageCount = renderer.getPageCount();
            if (pageCount > 0) {
                PdfRenderer.Page page = renderer.openPage(count);
                // Page size is multiplied by 72/25.4 and truncated; a page 100 units wide gives a
                // bitmap 283 pixels wide.
                Bitmap bitmapimg = Bitmap.createBitmap((int)(page.getWidth()*72/25.4), (int)(page.getHeight()*72/25.4), Bitmap.Config.ARGB_8888);
                // the page paints only its content: what it leaves must be white paper, not transparent
                bitmapimg.eraseColor(Color.WHITE);
                page.render(bitmapimg, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                bitmapsList.add(bitmapimg);
                // close the page
                page.close();
                renderer.close();
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                paint.setAntiAlias(true);
                // desaturate removes colour and toGrayscale then forces every pixel to 0 or 255,
                // so the black test further down needs only an exact zero.
                Bitmap grayimg = toGrayscale(desaturate(bitmapimg));
                // Width is sent in bytes with the last partial byte rounded up; a 203-pixel-wide
                // image gives (203 + 7) / 8 = 26 bytes per row, and the final field is 0.
                String metadata2 = "BITMAP " + xs + "," + ys + "," + Integer.toString((grayimg.getWidth() + 7) / 8) + "," + Integer.toString(grayimg.getHeight()) + "," + Integer.toString(0) + ",";
                byte[] rasterBytes = new byte[(grayimg.getWidth() + 7) / 8 * grayimg.getHeight()];
                int n = (((grayimg.getWidth() + 7) / 8)) * grayimg.getHeight();
                int width = grayimg.getWidth();
                int height = grayimg.getHeight();
                //对n个字节进行初始化为白色
                for (int i = 0; i < n; i++) {
                    rasterBytes[i] = (byte) 0xFF;
                }
                // Every bit starts at 1, and each black pixel clears its bit; for example pixel j
                // = 10 in row i uses byte 26 * i + 1 with mask 128 >> 2, which is 0x20, for a
                // 203-pixel width.
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        int pixColor = grayimg.getPixel(j, i);
                        // Alpha does not enter the average.
                        int pixA = Color.alpha(pixColor);
                        int pixR = Color.red(pixColor);
                        int pixG = Color.green(pixColor);
                        int pixB = Color.blue(pixColor);
                        int pixel = (pixR + pixG + pixB) / 3;
                        if (pixel == 0) {
                            int tmp = (width + 7) / 8;
                            rasterBytes[tmp * i + j / 8] ^= 128 >> (j % 8);
                        }
                    }
                }
                // The header, the raw raster and the closing CRLF must go out in that order with
                // nothing written between them.
                sendText(metadata2);
                sendBytes(rasterBytes);
                sendText("\r\n");
            } else renderer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapsList;
    }

    /**
     * Draws the source through a colour matrix with saturation 0 onto a new RGB_565 bitmap; that
     * format has no alpha channel, so transparency in the source is dropped.
     */
    public Bitmap desaturate(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bmpDesaturate = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmpDesaturate);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        canvas.drawBitmap(source, 0, 0, paint);
        return bmpDesaturate;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_printer, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lifecycle hooks only log, except onPause, which also flushes and closes any open
        // printer socket.
        Log.e("THINBTCLIENT", "--- ON DESTROY ---");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("THINBTCLIENT", "- ON PAUSE -");
        // Flushing before the close below sends any buffered bytes that are still waiting.
        if (output != null) {
            try {
                output.flush();
            } catch (IOException e) {
                Log.e("THINBTCLIENT", "ON PAUSE: Couldn't flush output stream.", e);
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {

                Log.e("THINBTCLIENT", "ON PAUSE: Unable to close socket.", e);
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

    // 连接指定打印机
    public String connectWithDelay(String ip_address, int port, int delay) {
        // Logs the calling thread, which is useful because the buttons call this from background
        // threads.
        Log.e("openport", Thread.currentThread().toString());
        try{
            socket = new Socket();
            // Connect gives up after 2000 ms; returns "1" on success, "-1" if connecting fails and
            // the socket then closes, and "-2" if even that close throws.
            socket.connect(new InetSocketAddress(ip_address, port),2000);

            input = socket.getInputStream();
            output = socket.getOutputStream();
            connected = 1;
        } catch (Exception e){
            try{
                socket.close();
            } catch (IOException e1) {
                connected = 0;
                return "-2";
            }
            connected = 0;
            return "-1";
        }
        try {
            // The pause uses the caller's delay; connect below is the same routine with a fixed
            // 100 ms pause instead.
            Thread.currentThread().sleep(delay);
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
        return "1";
    }

    public String clearPrinter() {
        if (connected == 0) return "-1";
        // CLS followed by CRLF, encoded with the default charset.
        byte[] change = "CLS\r\n".getBytes();
        try {
            output.write(change);
            return "1";
        } catch (IOException e) {
            return "-1";
        }
    }

    // 发送字节数组
    public String sendBytes(byte[] buffer) {
        if (connected == 0) return "-1";
        try {
            output.write(buffer);
            return "1";
        } catch (IOException e) {
            return "-1";
        }
    }

    public String sendFile(String filename) {
        if (connected == 0) return "-1";
        try{
            // Files are looked up by name in the Download folder of external storage.
            FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory().getPath()+"/Download/" + filename);
            // The buffer is sized from available() and filled by a loop, because a single read may
            // return fewer bytes than asked; it stops when the buffer is full or at end of file.
            byte[] buffer = new byte[fis.available()];
            int count = 0, n;
            while (count < buffer.length && (n = fis.read(buffer, count, buffer.length - count)) != -1) count += n;
            output.write(buffer);
            fis.close();
        } catch (Exception e){
            return "-1";
        }
        return "1";
    }

    // 查询打印机状态
    public String readStatus(int delay) {
        // Sends the three-byte query, waits delay ms for an answer, drains whatever arrived and
        // turns its first byte into a code string.
        if (connected == 0) return "-1";
        byte[] bytes = {0x1b,0x21,63};
        try {
            output.write(bytes);
        } catch (IOException ex) {
            Log.e("THINBTCLIENT", "ON RESUME: Exception during write.", ex);
        }
        try {
            Thread.currentThread().sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // Each read starts again at index 0, so readBuffer[0] ends up as the first byte of the
            // last chunk; if nothing arrives it keeps its earlier value, which is 0 before any
            // read and so gives "00".
            while (input.available() > 0) {
                input.read(readBuffer);
            }
        } catch (IOException ex) {
            return "-1";
        }
        // Only the listed byte values map to a code; any other value returns an empty string.
        return readBuffer[0] == 0 ? "00" : readBuffer[0] == 0x01 ? "01" : readBuffer[0] == 0x02 ? "02" : readBuffer[0] == 0x03 ? "03" :
                readBuffer[0] == 0x04 ? "04" : readBuffer[0] == 0x05 ? "05" : readBuffer[0] == 0x08 ? "08" :readBuffer[0] == 0x09 ? "09" :
                        readBuffer[0] == 0x0A ? "0A" : readBuffer[0] == 0x0B? "0B" : readBuffer[0] == 0x0C ? "C" :readBuffer[0] == 0x0D ? "0D" :
                                readBuffer[0] == 0x10 ? "10" : readBuffer[0] == 0x20 ? "20" :readBuffer[0] == (byte) 0x80 ? "80" : "" ;


    }

    public String disconnect(int delay) {
        try{
            // The wait runs before the connected check, so it is spent even when no connection is
            // open.
            Thread.currentThread().sleep(delay);
        } catch (InterruptedException e){
            e.printStackTrace();
        }
        if (connected == 0) return "-1";
        // Returns "-1" if not connected or if close throws, and "1" after closing and a further
        // 100 ms pause.
        try{socket.close();}
        catch(IOException e){ return "-1";}
        try{Thread.currentThread().sleep(100);}
        catch(InterruptedException e){ e.printStackTrace();}
        return "1";
    }

    public String connect(String ip_address, int port) {
        Log.e("openport", Thread.currentThread().toString());
        try{
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip_address, port),2000);

            input = socket.getInputStream();
            output = socket.getOutputStream();
            connected = 1;
        } catch (Exception e){
            try{
                socket.close();
            } catch (IOException e1) {
                connected = 0;
                return "-2";
            }
            connected = 0;
            return "-1";
        }
        try {
            Thread.currentThread().sleep(100);
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
        return "1";
    }

    // 发送文本
    public String sendText(String Text) {
        if (connected == 0) return "-1";
        // The text is encoded with the platform default charset, which sets the bytes any
        // non-ASCII characters produce.
        byte[] change = Text.getBytes();
        try {
            output.write(change);
            return "1";
        } catch (IOException e) {
            return "-1";
        }
    }

    public String sendPrint(int sets,int copies) {
        if (connected == 0) return "-1";
        // For example sets 1 and copies 1 produce the line PRINT 1, 1 followed by CRLF, which
        // prints the image already drawn in the printer's buffer.
        byte[] change = ("PRINT " + sets + ", " + copies + "\r\n").getBytes();
        try {
            output.write(change);
            return "1";
        } catch (IOException e) {
            return "-1";
        }
    }
}

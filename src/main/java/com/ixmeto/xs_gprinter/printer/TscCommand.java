/*
 * Turns an encoded image into the bytes of a TSPL print job ready for PrinterDevice.sendData. The
 * image is scaled, reduced to one bit per dot and wrapped in text commands.
 */
package com.ixmeto.xs_gprinter.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/** TSPL (TSC) commands. */
public class TscCommand {
    /**
     * Prints an encoded image (PNG, JPEG...) scaled to width dots: CLS, BITMAP at 0,0 in overwrite
     * mode (one bit a dot, 0 = black: dark opaque pixels), PRINT 1,1.
     */
    public static Vector<Byte> fromImage(byte[] image, int width) {
        Bitmap source = BitmapFactory.decodeByteArray(image, 0, image.length);
        // Integer division keeps the aspect ratio: an 800x600 image at width 384 gives 600*384/800
        // = 288 rows.
        int height = source.getHeight() * width / source.getWidth();
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true);
        // Rows are padded to whole bytes, so width 384 gives 48 bytes and width 385 gives 49.
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * height];
        // Every bit starts at 1, white, so padding bits and light pixels stay white and only dark
        // ones are cleared.
        Arrays.fill(raster, (byte) 0xff);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                // Bit 0x80 is the leftmost dot of each byte, so x = 10 clears 0x80 >> 2 = 0x20 in
                // byte 1 of the row.
                if (Color.alpha(c) >= 128 && luminance < 128) raster[y * rowBytes + x / 8] &= ~(0x80 >> (x % 8));
            }
        }
        Vector<Byte> command = new Vector<>();
        add(command, ("CLS\r\nBITMAP 0,0," + rowBytes + "," + height + ",0,").getBytes(StandardCharsets.US_ASCII));
        add(command, raster);
        add(command, "\r\nPRINT 1,1\r\n".getBytes(StandardCharsets.US_ASCII));
        return command;
    }

    private static void add(Vector<Byte> command, byte[] bytes) {
        for (byte b : bytes) command.add(b);
    }
}

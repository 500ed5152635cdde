// Stand-in for King's ML Kit camera library (com.king.mlkit.vision, served by no registry; the app
// names it obfuscated as com.king.mlkit.vision.barcode.d_2): finds barcodes in a Bitmap. The library
// runs ML Kit's native detector, which cannot run here: ZXing decodes instead, and each code found
// becomes ML Kit's own Barcode (served) with its raw value, format, corner points and bounding box.
package com.king.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.king.mlkit.vision.camera.analyze.Analyzer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeDecoder {
    /** ML Kit's format 1 << i is ZXing's FORMATS[i]. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private BarcodeDecoder() {
    }

    /** Finds the codes of any format in bitmap; the listener hears on the main thread. */
    public static void process(Bitmap bitmap, Analyzer.OnAnalyzeListener<List<Barcode>> listener) {
        List<Barcode> barcodes = decode(bitmap, Barcode.FORMAT_ALL_FORMATS);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (barcodes.isEmpty()) listener.onFailure();
            else listener.onSuccess(barcodes);
        });
    }

    /** Stand-in only: the codes in bitmap of the ML Kit formats given (FORMAT_ALL_FORMATS: any). */
    public static List<Barcode> decode(Bitmap bitmap, int... formats) {
        List<BarcodeFormat> wanted = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            for (int format : formats) {
                if (format == Barcode.FORMAT_ALL_FORMATS || (format & (1 << i)) != 0) {
                    wanted.add(FORMATS[i]);
                    break;
                }
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints)) {
                barcodes.add(new Barcode(new DecodedSource(result)));
            }
        } catch (NotFoundException e) {
            // no code in the frame
        }
        return barcodes;
    }

    /** A code ZXing decoded, as ML Kit's Barcode reads it. */
    private static final class DecodedSource implements BarcodeSource {
        private final Result result;
        private final Point[] corners;

        DecodedSource(Result result) {
            this.result = result;
            ResultPoint[] points = result.getResultPoints();
            corners = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                corners[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            }
        }

        @Override
        public int getFormat() {
            return 1 << Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
        }

        @Override
        public int getValueType() {
            // Every code reads as TYPE_TEXT in this stub, and the structured getters below all
            // give null, whereas ML Kit parses content such as URLs, Wi-Fi settings or contacts
            // into its own value types and fills the matching getter.
            return Barcode.TYPE_TEXT;
        }

        @Override
        public Rect getBoundingBox() {
            Rect box = null;
            for (Point p : corners) {
                if (box == null) box = new Rect(p.x, p.y, p.x, p.y);
                else box.union(p.x, p.y);
            }
            return box;
        }

        @Override
        public Barcode.CalendarEvent getCalendarEvent() {
            return null;
        }

        @Override
        public Barcode.ContactInfo getContactInfo() {
            return null;
        }

        @Override
        public Barcode.DriverLicense getDriverLicense() {
            return null;
        }

        @Override
        public Barcode.Email getEmail() {
            return null;
        }

        @Override
        public Barcode.GeoPoint getGeoPoint() {
            return null;
        }

        @Override
        public Barcode.Phone getPhone() {
            return null;
        }

        @Override
        public Barcode.Sms getSms() {
            return null;
        }

        @Override
        public Barcode.UrlBookmark getUrl() {
            return null;
        }

        @Override
        public Barcode.WiFi getWifi() {
            return null;
        }

        @Override
        public String getDisplayValue() {
            return result.getText();
        }

        @Override
        public String getRawValue() {
            return result.getText();
        }

        @Override
        public byte[] getRawBytes() {
            return result.getRawBytes();
        }

        @Override
        public Point[] getCornerPoints() {
            return corners;
        }
    }
}

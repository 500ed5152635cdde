// Stand-in for King's ML Kit camera library (com.king.mlkit.vision, served by no registry; the app
// names it obfuscated as com.king.mlkit.vision.barcode.g.c_2): finds the barcodes of the ML Kit
// formats given in each camera frame, with BarcodeDecoder.
package com.king.mlkit.vision.barcode.analyze;

import android.graphics.Bitmap;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.king.mlkit.vision.barcode.BarcodeDecoder;
import com.king.mlkit.vision.camera.AnalyzeResult;
import com.king.mlkit.vision.camera.analyze.Analyzer;
import java.util.List;

public class BarcodeScanningAnalyzer implements Analyzer<List<Barcode>> {
    private final int[] formats;

    public BarcodeScanningAnalyzer(int barcodeFormat, int... barcodeFormats) {
        formats = new int[barcodeFormats.length + 1];
        formats[0] = barcodeFormat;
        System.arraycopy(barcodeFormats, 0, formats, 1, barcodeFormats.length);
    }

    @Override
    public void analyze(Bitmap frame, OnAnalyzeListener<AnalyzeResult<List<Barcode>>> listener) {
        List<Barcode> barcodes = BarcodeDecoder.decode(frame, formats);
        if (barcodes.isEmpty()) listener.onFailure();
        else listener.onSuccess(new AnalyzeResult<>(frame, barcodes));
    }
}

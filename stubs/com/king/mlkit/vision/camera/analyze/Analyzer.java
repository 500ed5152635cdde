// Stand-in for King's ML Kit camera library (com.king.mlkit.vision, served by no registry; the app
// names it obfuscated as g.j.a.a.a.p.a): analyses one camera frame. The library's analyze takes a
// CameraX ImageProxy; here frames are Bitmaps, as the stand-in's camera gets them.
package com.king.mlkit.vision.camera.analyze;

import android.graphics.Bitmap;
import com.king.mlkit.vision.camera.AnalyzeResult;

public interface Analyzer<T> {
    void analyze(Bitmap frame, OnAnalyzeListener<AnalyzeResult<T>> listener);

    interface OnAnalyzeListener<T> {
        void onSuccess(T result);

        void onFailure();
    }
}

// Stand-in for King's ML Kit camera library (com.king.mlkit.vision, served by no registry; the app
// names it obfuscated as g.j.a.a.a.f_2): the frame analysed and what was found in it.
package com.king.mlkit.vision.camera;

import android.graphics.Bitmap;

public class AnalyzeResult<T> {
    private final Bitmap bitmap;
    private final T result;

    public AnalyzeResult(Bitmap bitmap, T result) {
        this.bitmap = bitmap;
        this.result = result;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public T getResult() {
        return result;
    }
}

// Stand-in for King's ML Kit camera library (com.king.mlkit.vision, served by no registry; the app
// names it obfuscated as g.j.a.a.a.j_2): a camera scan that analyses preview frames and hands what
// it finds to a callback. Only the members the app calls; BaseCameraScan does the work.
package com.king.mlkit.vision.camera;

import com.king.mlkit.vision.camera.analyze.Analyzer;
import com.king.mlkit.vision.camera.config.CameraConfig;

public abstract class CameraScan<T> {
    public abstract CameraScan<T> setAnalyzer(Analyzer<T> analyzer);

    public abstract CameraScan<T> setOnScanResultCallback(OnScanResultCallback<T> callback);

    public abstract CameraScan<T> setPlayBeep(boolean playBeep);

    public abstract CameraScan<T> setVibrate(boolean vibrate);

    public abstract CameraScan<T> setCameraConfig(CameraConfig cameraConfig);

    /** Analyses frames (true) or lets them pass (false). */
    public abstract CameraScan<T> setAnalyzeImage(boolean analyze);

    public abstract void startCamera();

    public abstract void enableTorch(boolean torch);

    public abstract boolean isTorchEnabled();

    public abstract void release();

    public interface OnScanResultCallback<T> {
        void onScanResultCallback(AnalyzeResult<T> result);
    }
}

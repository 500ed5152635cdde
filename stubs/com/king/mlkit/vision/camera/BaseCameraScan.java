// Stand-in for King's ML Kit camera library (com.king.mlkit.vision, served by no registry; the app
// names it obfuscated as g.j.a.a.a.g_2): a camera scan bound to a lifecycle and a PreviewView.
// There is no camera here: the device's camera is whoever calls showFrame (a test or a run), and
// the scan in use analyses that frame as the library analyses a preview frame. Results reach the
// callback on the main thread, with a beep and a vibration when asked for.
package com.king.mlkit.vision.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.king.mlkit.vision.camera.analyze.Analyzer;
import com.king.mlkit.vision.camera.config.CameraConfig;

public class BaseCameraScan<T> extends CameraScan<T> {
    private static BaseCameraScan<?> inUse;

    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Analyzer<T> analyzer;
    private OnScanResultCallback<T> callback;
    private boolean playBeep;
    private boolean vibrate;
    private boolean analyze = true;
    private boolean torch;

    public BaseCameraScan(Context context, LifecycleOwner lifecycleOwner, PreviewView previewView) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
    }

    @Override
    public CameraScan<T> setAnalyzer(Analyzer<T> analyzer) {
        this.analyzer = analyzer;
        return this;
    }

    @Override
    public CameraScan<T> setOnScanResultCallback(OnScanResultCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public CameraScan<T> setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    @Override
    public CameraScan<T> setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    /**
     * The config is ignored in this stub, whereas the library uses it to build the CameraX preview
     * and analysis use cases it binds.
     */
    @Override
    public CameraScan<T> setCameraConfig(CameraConfig cameraConfig) {
        return this;
    }

    @Override
    public CameraScan<T> setAnalyzeImage(boolean analyze) {
        this.analyze = analyze;
        return this;
    }

    /** Takes the device's camera; the camera closes when the lifecycle owner is destroyed. */
    @Override
    public void startCamera() {
        inUse = this;
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) release();
        });
    }

    @Override
    public void enableTorch(boolean torch) {
        // Only the flag changes in this stub, whereas the library switches the camera's torch
        // through CameraX's camera control.
        this.torch = torch;
    }

    @Override
    public boolean isTorchEnabled() {
        return torch;
    }

    @Override
    public void release() {
        analyze = false;
        torch = false;
        if (inUse == this) inUse = null;
    }

    /** Stand-in only: the scan that the device's camera feeds (started, not released), or null. */
    public static BaseCameraScan<?> inUse() {
        return inUse;
    }

    /** Stand-in only: the camera sees frame. */
    public void showFrame(Bitmap frame) {
        if (!analyze || analyzer == null) return;
        analyzer.analyze(frame, new Analyzer.OnAnalyzeListener<AnalyzeResult<T>>() {
            @Override
            public void onSuccess(AnalyzeResult<T> result) {
                mainHandler.post(() -> handleAnalyzeResult(result));
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void handleAnalyzeResult(AnalyzeResult<T> result) {
        if (!analyze || callback == null) return;
        if (playBeep) new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        if (vibrate) ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
        callback.onScanResultCallback(result);
    }
}

/*
 * Bridges a Flutter method channel to native barcode work: "scan" opens a camera scan screen,
 * "scanPhotoAlbum" opens the image picker and decodes the chosen picture, and "getQrCode" renders
 * text as a JPEG QR image. Scan and album calls first pass a permission check; when permissions
 * must be requested, the system reply arrives in onRequestPermissionsResult, which resumes the
 * same action or answers with an error. The call and result fields carry the pending request
 * across that gap, so the helpers that read them must run after onMethodCall has stored them. The
 * activity field is set on attach and then follows resumed activities, and launches, dialogs and
 * toasts use it.
 */
package app.scanplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixmeto.hanzoscanplugin.core.ScanOptions;
import com.ixmeto.hanzoscanplugin.core.XsScanActivity;
import com.ixmeto.hanzoscanplugin.core.util.PermissionUtils;
import com.ixmeto.hanzoscanplugin.core.util.IntentLauncher;
import com.ixmeto.hanzoscanplugin.core.util.QrCodeEncoder;
import com.ixmeto.hanzoscanplugin.core.util.ScanLogger;
import com.ixmeto.hanzoscanplugin.core.scan.ScanViewFactory;
import com.ixmeto.hanzoscanplugin.pick.PickScanActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Flutter plugin for the "hanzoscanplugin" channel: scanning, scanning album images and generating QR codes.
 */
public class ScanPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware,
        PluginRegistry.RequestPermissionsResultListener {

    /**
     * Set on attach and replaced by ActivityTracker when another activity resumes; permission
     * checks, launches, dialogs and toasts all go through it.
     */
    public Activity activity;

    /**
     * call and result hold only the latest scan or scanPhotoAlbum call. Permission replies go
     * through these fields when they fire; scan and gallery replies go to the call that opened them.
     */
    private MethodCall call;

    private Result result;

    private void startScan() {
        // Copied into a local so the scan callback answers this call even if a later scan call
        // replaces the field before the screen returns.
        Result result = this.result;

        // The arguments must be a HashMap holding every one of these keys: a missing Boolean or
        // Integer unboxes null and throws NullPointerException before any screen opens.
        HashMap arguments = (HashMap) call.arguments;
        boolean isFlashLight = (Boolean) arguments.get("isFlashLight");
        boolean isPhotoAlbum = (Boolean) arguments.get("isPhotoAlbum");
        boolean isBarcode = (Boolean) arguments.get("isBarcode");
        boolean isQrCode = (Boolean) arguments.get("isQrCode");
        int uiStyle = (Integer) arguments.get("uiStyle");

        // A null Intent answers an empty string; otherwise the key_scan_result extra is sent,
        // which is null if the Intent lacks it.
        IntentLauncher.ActivityResultCallback resultCallback = (requestCode, resultCode, data) -> {
            if (data == null) {
                result.success("");
                return;
            }
            String scanResult = data.getStringExtra("key_scan_result");
            result.success(scanResult);
        };
        // uiStyle 2 opens PickScanActivity; 1 and any other value open XsScanActivity, with
        // unexpected values logged first. Every branch uses request code 6 and the same options.
        switch (uiStyle) {
            case 1: {
                XsScanActivity.startForResult(activity, 6,
                        new ScanOptions(isFlashLight, isPhotoAlbum, isBarcode, isQrCode)
                        , resultCallback);
                break;
            }
            case 2: {
                PickScanActivity.startForResult(activity, 6,
                        new ScanOptions(isFlashLight, isPhotoAlbum, isBarcode, isQrCode)
                        , resultCallback);
                break;
            }
            default: {
                Log.d("HanzoscanpluginPlugin", "uiStyle = " + uiStyle);
                XsScanActivity.startForResult(activity, 6,
                        new ScanOptions(isFlashLight, isPhotoAlbum, isBarcode, isQrCode)
                        , resultCallback);
                break;
            }
        }


    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Permission replies are delivered through the activity binding, so the listener is added
        // here rather than in onAttachedToEngine.
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "hanzoscanplugin");
        channel.setMethodCallHandler(this);
        // The platform view factory receives this plugin instance, and the cast below needs the
        // application context to be an Application so ActivityTracker can follow resumed
        // activities.
        flutterPluginBinding.getPlatformViewRegistry()
                .registerViewFactory("hanzoscanplugin/scanview",
                        new ScanViewFactory(flutterPluginBinding.getBinaryMessenger(), this));
        ((Application)flutterPluginBinding.getApplicationContext())
                .registerActivityLifecycleCallbacks(new ActivityTracker());
        MessengerRegistry registry = MessengerRegistry.getInstance();
        registry.register(flutterPluginBinding.getBinaryMessenger());
    }


    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // These are stored before dispatch because the helpers read them instead of taking
        // parameters. Other calls answer at once and leave a pending scan's call in place.
        if (call.method.equals("scan") || call.method.equals("scanPhotoAlbum")) {
            this.call = call;
            this.result = result;
        }
        switch (call.method) {



            /*
            ============================================================
                                    扫码
            ============================================================
             */
            case "scan": {
                // From API 23 missing permissions are requested and the reply resumes in
                // onRequestPermissionsResult under code 2457; below that nothing is requested, and
                // a settings dialog is shown when the camera is unusable or either storage
                // permission is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean permission = PermissionUtils.hasRequiredPermissions(activity);
                    Log.i("HanzoscanpluginPlugin", "permission check " + (permission ? "success" : "failure"));
                    if (permission) {
                        startScan();
                    } else {
                        ActivityCompat.requestPermissions(activity, PermissionUtils.PERMISSIONS,
                                2457);
                    }
                } else if (PermissionUtils.isCameraUsable()) {
                    boolean hasReadStorage = PermissionUtils.hasPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    boolean hasWriteStorage = PermissionUtils.hasPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasReadStorage && hasWriteStorage) {
                        startScan();
                    } else {
                        PermissionUtils.showPermissionSettingsDialog(activity, "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限");
                    }
                } else {
                    PermissionUtils.showPermissionSettingsDialog(activity, "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限");
                }
                break;
            }

            /*
            ============================================================
                              选取手机图片扫码
            ============================================================
             */
            case "scanPhotoAlbum": {
                // Same checks as scan, but request code 2456 makes the permission reply open the
                // gallery picker instead of the scan screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean permission = PermissionUtils.hasRequiredPermissions(activity);
                    Log.i("HanzoscanpluginPlugin", "permission check " + (permission ? "success" : "failure"));
                    if (permission) {
                        pickImageFromGallery();
                    } else {
                        ActivityCompat.requestPermissions(activity, PermissionUtils.PERMISSIONS,
                                2456);
                    }
                } else if (PermissionUtils.isCameraUsable()) {
                    boolean hasReadStorage = PermissionUtils.hasPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    boolean hasWriteStorage = PermissionUtils.hasPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasReadStorage && hasWriteStorage) {
                        pickImageFromGallery();
                    } else {
                        PermissionUtils.showPermissionSettingsDialog(activity, "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限");
                    }
                } else {
                    PermissionUtils.showPermissionSettingsDialog(activity, "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限");
                }
                break;
            }


            /*
            ============================================================
                               生成二维码
            ============================================================
             */
            case "getQrCode": {
                generateQrCode(call, result);
                break;
            }
            default:
                result.notImplemented();
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
                                              int[] grantResults) {
        // Only the two request codes sent from onMethodCall are handled here; any other code is
        // reported as not handled by returning false.
        if (requestCode == 2457
                || requestCode == 2456)  {
            // Starts true, so an empty grantResults array counts as all granted and the action
            // goes ahead.
            boolean isAllGranted = true;
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_GRANTED != grantResult) {
                    isAllGranted = false;
                    break;
                }
            }
            ScanLogger.log("isAllGranted = " + isAllGranted);
            if (isAllGranted) {
                if (requestCode == 2457) {
                    startScan();
                } else {
                    pickImageFromGallery();
                }
            } else {
                // A permission still denied for which no rationale should be shown counts as
                // denied permanently; one such permission makes the error
                // PermissionDeniedPermanently, otherwise PermissionDeniedOnce.
                List<String> notAskList = new ArrayList<>();
                for (String s : permissions) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, s)
                            && ContextCompat.checkSelfPermission(activity, s) != PackageManager.PERMISSION_GRANTED) {
                        notAskList.add(s);
                    }
                }
                ScanLogger.log("notAskList = " + notAskList);
                if (notAskList.size() > 0) {
                    sendError("PermissionDeniedPermanently", "permission denied permanently",
                            "用户拒绝权限，且不再提醒");
                } else {
                    sendError("PermissionDeniedOnce", "permission denied once",
                            "用户本次拒绝权限");
                }
                // Shown after either error has been sent, so the pending call is already answered
                // while the dialog is open.
                PermissionUtils.showPermissionSettingsDialog(activity, "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限");
            }
            return isAllGranted;
        }
        return false;
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    private void pickImageFromGallery() {
        // Captured before launch because the field may be replaced by a newer scan call while the
        // picker is open.
        Result result = this.result;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        IntentLauncher launcher = new IntentLauncher(activity);
        launcher.launch(intent, 8, new IntentLauncher.ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                // Replies to the call that opened the picker.
                decodeImage(intent, result);
            }
        });

    }

    private void generateQrCode(MethodCall call, Result result) {
        // size arrives as a Number so either an Integer or a Long from the channel works, and null
        // falls back to 200. A null or empty code is answered with CodeEmpty before any bitmap is
        // made.
        String code = call.argument("code");
        Number size = call.argument("size");
        if (TextUtils.isEmpty(code)) {
            Log.e("HanzoscanpluginPlugin", "code cannot be empty");
            result.error("CodeEmpty", "code cannot be empty", null);
            return;
        }
        Bitmap bitmap = QrCodeEncoder.createQrCode(code, size == null ? 200 : size.intValue(), null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Encoded as JPEG at quality 100 and answered as a raw byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] bytes = outputStream.toByteArray();
        result.success(bytes);
    }

    private void decodeImage(Intent intent, Result readyResult) {
        try {
            // A null Intent answers an empty string, the same reply startScan gives for a null
            // Intent.
            if (intent == null) {
                readyResult.success("");
                return;
            }

            // An IOException from loading the bitmap is printed and answered as an error.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), intent.getData());

            // The reply is sent from this listener rather than from decodeImage itself: onSuccess
            // answers with the raw value of the first barcode in the list and onFailure with
            // NoCodeFound, each after a toast.
            com.king.mlkit.vision.barcode.BarcodeDecoder.process(bitmap,
                    new com.king.mlkit.vision.camera.analyze.Analyzer.OnAnalyzeListener<List<com.google.mlkit.vision.barcode.common.Barcode>>() {
                        @Override
                        public void onSuccess(List<com.google.mlkit.vision.barcode.common.Barcode> result) {
                            String content = result.get(0).getRawValue();
                            Toast.makeText(activity, "扫码结果 = " + content, Toast.LENGTH_SHORT)
                                    .show();
                            readyResult.success(content);
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(activity, "扫码失败", Toast.LENGTH_SHORT).show();
                            readyResult.error("NoCodeFound", "no code found in the image", "扫码失败");
                        }
                    });

        } catch (IOException e) {
            e.printStackTrace();
            readyResult.error("ImageLoadFailed", e.getMessage(), null);
        }
    }


    /**
     * Answers through the stored result field, so it reaches the latest scan or scanPhotoAlbum
     * call; only onRequestPermissionsResult calls it.
     */
    private void sendError(String code, String message, String details) {
        ScanLogger.log(details);
        result.error(code, message, details);
    }

    /**
     * Registered on the Application in onAttachedToEngine; only onActivityResumed does anything.
     */
    class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activityResumed) {
            // Every resumed activity except XsScanActivity becomes the plugin's activity, so while
            // that scan screen is in front, launches and dialogs keep using the activity resumed
            // before it.
            if (! XsScanActivity.class.getName().equals(activityResumed.getClass().getName())) {
                ScanPlugin.this.activity = activityResumed;
            }

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}

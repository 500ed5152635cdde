/*
 * Drives the scan plugin's method channel the way Dart would, through a DartPlayer attached to a
 * Robolectric MainActivity, and checks each reply. call sends a method and idles the main looper
 * so the plugin's posted work runs. When the plugin starts a scan screen or gallery picker for
 * result, the test feeds that result back with answer or receiveResult, and only then is the
 * pending Reply filled. Camera frames go in through BaseCameraScan.inUse().showFrame. Permissions
 * are either granted up front on the application shadow or refused through deny.
 */
package app.scanplugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.ixmeto.hanzoscanplugin.core.XsScanActivity;
import com.ixmeto.hanzoscanplugin.core.util.PermissionUtils;
import com.ixmeto.hanzoscanplugin.core.util.QrCodeEncoder;
import com.ixmeto.hanzoscanplugin.pick.PickScanActivity;
import com.ixmeto.swms.MainActivity;
import com.king.mlkit.vision.barcode.BarcodeDecoder;
import com.king.mlkit.vision.camera.BaseCameraScan;
import io.flutter.embedding.android.DartPlayer;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanPluginTest {
  /**
   * Channel name the plugin answers on; call sends every method here.
   */
  private static final String CHANNEL = "hanzoscanplugin";

  private Application app;
  private MainActivity activity;
  private DartPlayer dart;

  @Before
  public void launch() {
    app = RuntimeEnvironment.getApplication();
    // setup() takes the activity through create, start, resume and visible, so it can start
    // activities for result and receive permission results.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartPlayer(activity);
  }

  @Test
  public void scanOpensTheScanScreenAndAnswersTheCodeInView() {
    // With the permissions already held, scan goes straight to the scan screen instead of asking
    // for them.
    shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
    // uiStyle 1 leads to XsScanActivity, as asserted below; uiStyle 2 leads to PickScanActivity in
    // the next test.
    Reply reply = call("scan", scanArgs(1));

    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(XsScanActivity.class.getName(), started.intent.getComponent().getClassName());
    // Robolectric only records the started intent, so the test builds the screen from that same
    // intent to run its camera.
    Activity screen = Robolectric.buildActivity(XsScanActivity.class, started.intent).setup().get();
    // Feeds one frame with a single QR code to the camera the screen is using; idling then lets
    // detection and its callbacks run.
    BaseCameraScan.inUse().showFrame(QrCodeEncoder.createQrCode("LOT-2024-0042", 300, null));
    shadowOf(getMainLooper()).idle();

    // Finding one code finishes the screen on its own, with no user action.
    assertTrue(screen.isFinishing());
    // The reply is answered only once MainActivity receives the screen's result, not when the
    // screen finishes.
    answer(started, screen);
    assertEquals("LOT-2024-0042", reply.value);
  }

  @Test
  public void aCancelledScanAnswersEmptyAndThePickStyleLetsTheUserChooseAmongCodes() {
    shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
    Reply cancelled = call("scan", scanArgs(1));
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // A cancelled result with no data makes the plugin answer success with an empty string, not an
    // error.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    shadowOf(getMainLooper()).idle();
    assertEquals("", cancelled.value);

    Reply reply = call("scan", scanArgs(2));
    started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(PickScanActivity.class.getName(), started.intent.getComponent().getClassName());
    // PickScanActivity doesn't finish when several codes are in view; it lists them in a dialog
    // for the user to choose from.
    Activity screen = Robolectric.buildActivity(PickScanActivity.class, started.intent).setup().get();
    BaseCameraScan.inUse().showFrame(twoCodes("BIN-A1", "BIN-B2"));
    shadowOf(getMainLooper()).idle();

    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(2, list.getListView().getAdapter().getCount());
    // The test doesn't fix the order of the list items, so it looks up where BIN-B2 is: for items
    // [BIN-A1, BIN-B2] this gives 1, otherwise it assumes 0.
    int second = "BIN-B2".equals(list.getListView().getAdapter().getItem(1)) ? 1 : 0;
    // Choosing an item finishes the screen with that code as its result, which answer then
    // delivers.
    shadowOf(list).clickOnItem(second);
    answer(started, screen);
    assertEquals("BIN-B2", reply.value);
  }

  @Test
  public void refusedPermissionsAnswerOnceOrPermanentlyAndGrantedOnesResumeTheScan() {
    // Nothing is granted, so scan asks for the permissions with request code 2457 and leaves the
    // reply open.
    Reply once = call("scan", scanArgs(1));
    assertEquals(2457, shadowOf(activity).getLastRequestedPermission().requestCode);
    // With a rationale to show for every permission, a refusal counts as a one-time denial.
    for (String p : PermissionUtils.PERMISSIONS) {
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
    }
    deny(2457);
    // The plugin answers with error code PermissionDeniedOnce and also shows a dialog whose
    // message mentions the settings (设置).
    assertEquals("PermissionDeniedOnce", once.error);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("设置"));

    // scanPhotoAlbum asks with its own request code 2456, so the results of the two flows are told
    // apart.
    Reply permanently = call("scanPhotoAlbum", null);
    assertEquals(2456, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Android reports no rationale for a permission the user refused for good, so this refusal
    // yields PermissionDeniedPermanently.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
    deny(2456);
    assertEquals("PermissionDeniedPermanently", permanently.error);

    Reply granted = call("scan", scanArgs(1));
    shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
    // new int[3] is all zeros, which is PackageManager.PERMISSION_GRANTED, so every result reads
    // as granted and the waiting scan goes on to open its screen.
    activity.onRequestPermissionsResult(2457, PermissionUtils.PERMISSIONS, new int[3]);
    assertEquals(XsScanActivity.class.getName(),
        shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    // The reply stays open while the scan screen is showing; only that screen's result can answer
    // it.
    assertFalse(granted.done);
  }

  @Test
  @Config(shadows = DeviceMediaStore.class)
  public void scanPhotoAlbumAnswersTheCodeInThePickedImage() {
    shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
    Reply reply = call("scanPhotoAlbum", null);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // The album flow opens a picker with ACTION_PICK instead of a scan screen.
    assertEquals(Intent.ACTION_PICK, started.intent.getAction());

    Uri picked = Uri.parse("content://media/external/images/media/42");
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // PNG is lossless, so the decoded image still holds a readable code; Bitmap.compress ignores
    // the quality 100 for PNG.
    QrCodeEncoder.createQrCode("PALLET-7", 400, null).compress(Bitmap.CompressFormat.PNG, 100, png);
    // The content resolver shadow hands out these bytes when the picked Uri is opened.
    shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
    // The picked image's Uri travels as the result intent's data, as a gallery picker returns it.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
    shadowOf(getMainLooper()).idle();

    assertEquals("PALLET-7", reply.value);
  }

  @Test
  public void aPickedImageWithoutACodeAnswersAnError() {
    shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
    Reply reply = call("scanPhotoAlbum", null);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // Robolectric's MediaStore loads a blank image
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    shadowOf(getMainLooper()).idle();
    // A picked image with no code yields the error NoCodeFound, not an empty success.
    assertEquals("NoCodeFound", reply.error);
  }

  @Test
  public void aCallWhileTheScanScreenOrPickerIsOpenLeavesTheirAnswerToThem() {
    shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
    Map<String, Object> args = new HashMap<>();
    args.put("code", "SKU-1");
    Reply scan = call("scan", scanArgs(1));
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // getQrCode answers at once, even while the scan screen is still open.
    assertTrue(call("getQrCode", args).value instanceof byte[]);
    // The later cancel must still answer the scan's own reply with an empty string, so the
    // getQrCode call in between must not take over the pending reply.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    shadowOf(getMainLooper()).idle();
    assertEquals("", scan.value);

    Reply gallery = call("scanPhotoAlbum", null);
    started = shadowOf(activity).getNextStartedActivityForResult();
    // The same holds while the gallery picker is open.
    call("getQrCode", args);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    shadowOf(getMainLooper()).idle();
    assertEquals("", gallery.value);
  }

  @Test
  public void getQrCodeAnswersJpegBytesOfTheCodeAndAnErrorForAnEmptyCode() {
    Map<String, Object> args = new HashMap<>();
    args.put("code", "SKU-778899");
    args.put("size", 240);
    // size sets the image width in pixels, as the decode below checks.
    byte[] jpeg = (byte[]) call("getQrCode", args).value;

    // 0xFF 0xD8 is the JPEG start-of-image marker, so the bytes are JPEG, not PNG.
    assertEquals((byte) 0xFF, jpeg[0]);
    assertEquals((byte) 0xD8, jpeg[1]);
    Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertEquals(240, image.getWidth());
    // Decoding with ML Kit's QR reader shows the image holds the requested code itself.
    assertEquals("SKU-778899", BarcodeDecoder.decode(image, Barcode.FORMAT_QR_CODE).get(0).getRawValue());

    args.put("code", "");
    // An empty code is refused with the error CodeEmpty instead of producing an image.
    assertEquals("CodeEmpty", call("getQrCode", args).error);
  }

  /**
   * Builds the argument map scan reads; the tests change only uiStyle, which picks the single-code
   * screen (1) or the pick screen (2).
   */
  private Map<String, Object> scanArgs(int uiStyle) {
    Map<String, Object> args = new HashMap<>();
    args.put("isFlashLight", true);
    args.put("isPhotoAlbum", false);
    args.put("isBarcode", true);
    args.put("isQrCode", true);
    args.put("uiStyle", uiStyle);
    return args;
  }

  /**
   * Idling after sending lets an immediate answer land in the returned Reply. An answer that waits
   * on another activity arrives only after that activity's result is delivered and the looper
   * idles again.
   */
  private Reply call(String method, Object args) {
    Reply reply = new Reply();
    dart.invokeMethod(CHANNEL, method, args, reply);
    shadowOf(getMainLooper()).idle();
    return reply;
  }

  /**
   * Refuses all three results for the given request code. Whether that counts as once or permanent
   * depends on the rationale flags set before the call.
   */
  private void deny(int requestCode) {
    activity.onRequestPermissionsResult(requestCode, PermissionUtils.PERMISSIONS,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    shadowOf(getMainLooper()).idle();
  }

  /** Hands the scan screen's result back to the activity that started it. */
  private void answer(IntentForResult started, Activity screen) {
    // Forwards the result code and intent the screen set before finishing; without this step the
    // plugin never sees the scanned code.
    shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    shadowOf(getMainLooper()).idle();
  }

  /** A camera frame holding two QR codes side by side. */
  public static Bitmap twoCodes(String left, String right) {
    // 640 by 320 fits two 300-pixel codes, both from y 10 to 310. The left one spans x 0 to 300
    // and the right one x 340 to 640, leaving a 40-pixel white gap between them.
    Bitmap frame = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(frame);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(QrCodeEncoder.createQrCode(left, 300, null), 0, 10, null);
    canvas.drawBitmap(QrCodeEncoder.createQrCode(right, 300, null), 340, 10, null);
    return frame;
  }

  /**
   * Records what the plugin answered; done separates a call still waiting from one answered with a
   * null value.
   */
  static class Reply implements MethodChannel.Result {
    boolean done;
    Object value;
    String error;

    @Override public void success(Object result) { done = true; value = result; }
    /**
     * Only the error code is kept, since tests compare it with codes such as NoCodeFound.
     */
    @Override public void error(String code, String message, Object details) { done = true; error = code; }
    @Override public void notImplemented() { done = true; error = "notImplemented"; }
  }

  /**
   * Robolectric answers MediaStore's getBitmap with a blank image; a device reads the picked image:
   * run the framework's own code.
   */
  @Implements(MediaStore.Images.Media.class)
  public static class DeviceMediaStore {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
      // The @Direct reflector calls the real static MediaStore.Images.Media.getBitmap rather than
      // this shadow, so no recursion occurs and the framework reads the stream.
      return reflector(Media.class).getBitmap(resolver, uri);
    }

    @ForType(MediaStore.Images.Media.class)
    interface Media {
      @Static @Direct
      Bitmap getBitmap(ContentResolver resolver, Uri uri);
    }
  }
}

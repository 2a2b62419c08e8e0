/*
 * Robolectric tests for the DeviceActions object that MainActivity exposes as PitveraDevice. Each
 * test calls a bridge method, takes the intent or permission request that call started, feeds a
 * result back, and waits for the page function the bridge evaluates in the WebView. Photos are
 * real JPEGs drawn on a bitmap and written through the app's FileProvider. Printing goes to the
 * ShadowPrintManager stub, which is reset before each test. Native graphics mode makes bitmap
 * drawing, encoding and decoding produce real pixels, which the size checks and the text
 * recognition depend on.
 */
package com.velrotro.pitverasg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.velrotro.pitverasg.stubs.ShadowPrintManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceActionsTest {
    private MainActivity activity;
    private ShadowActivity host;
    private WebView panel;
    private DeviceActions device;

    @Before
    public void start() throws Exception {
        ShadowPrintManager.reset();
        // FileProvider keeps each authority's roots for the process; each test has a cache folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = shadowOf(activity);
        panel = MainActivityTest.panel(activity);
        // The interface is read back from the shadow WebView so that tests call the same instance
        // the activity registered.
        device = (DeviceActions) shadowOf(panel).getJavascriptInterface("PitveraDevice");
    }

    private Intent started() {
        // Idling first lets work that the bridge posted to the main looper start its activity
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivityForResult removes the entry it returns, so successive calls see
        // successive starts. null means nothing was started.
        ShadowActivity.IntentForResult next = host.getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    /** Waits for the page call to function and gives its arguments. */
    private JSONArray script(String function) throws Exception {
        // The bridge calls page functions with optional chaining, as window.name?.(args). The text
        // between this prefix and the last character is the argument list, and wrapped in brackets
        // it parses as a JSON array. For example, window.pitveraReceiveVehicleText?.("43","","x")
        // gives ["43","","x"]. Only the last evaluated script is looked at, so a later call hides
        // an earlier one.
        String prefix = "window." + function + "?.(";
        MainActivityTest.idleUntil(() -> String.valueOf(shadowOf(panel).getLastEvaluatedJavascript()).startsWith(prefix));
        String call = shadowOf(panel).getLastEvaluatedJavascript();
        return new JSONArray("[" + call.substring(prefix.length(), call.length() - 1) + "]");
    }

    /**
     * Draws text with the default black paint at size 64 on a white bitmap and writes it as a
     * quality-95 JPEG. try (output) closes the caller's stream, which completes the file before
     * the bridge reads it.
     */
    private static void jpeg(OutputStream output, int width, int height, String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        canvas.drawText(text, 40, height / 2f + 20, paint);
        try (output) { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output); }
    }

    private Uri cacheUri(String name) {
        File file = new File(activity.getCacheDir(), "qr/" + name);
        file.getParentFile().mkdirs();
        // getUriForFile throws for a file outside the roots configured for that authority, so the
        // qr folder has to be one of the provider's paths.
        return FileProvider.getUriForFile(activity, "com.velrotro.pitverasg.photos", file);
    }

    private static void assertPhotoWithin1800(JSONArray arguments) throws Exception {
        String url = arguments.getString(0);
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of "data:image/jpeg;base64,", so the substring is only the Base64
        // payload.
        byte[] bytes = Base64.decode(url.substring(23), Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header. It fills outWidth and outHeight without
        // allocating pixels, and leaves outWidth at -1 when decoding fails, which the > 0 check
        // catches.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        assertTrue(bounds.outWidth > 0 && Math.max(bounds.outWidth, bounds.outHeight) <= 1800);
    }

    @Test
    public void choosesAQrPhotoAndScalesItDown() throws Exception {
        device.chooseQrPhoto();
        Intent picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri picked = cacheUri("picked.jpg");
        // A 4000×3000 source has to come back with its longer side at most 1800.
        jpeg(activity.getContentResolver().openOutputStream(picked), 4000, 3000, "QR");
        host.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertPhotoWithin1800(script("pitveraReceiveQrPhoto"));
    }

    @Test
    public void capturesAQrPhotoWithTheCamera() throws Exception {
        // With the permission already granted, captureQrPhoto starts the camera directly and
        // requests nothing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        device.captureQrPhoto();
        Intent camera = started();
        // The bridge chooses the output location itself, a Uri under the photos authority, so the
        // test writes the camera image to that Uri.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.velrotro.pitverasg.photos", output.getAuthority());
        jpeg(activity.getContentResolver().openOutputStream(output), 2000, 1000, "QR");
        // The result data is null because the photo is read from EXTRA_OUTPUT and not from the
        // returned intent.
        host.receiveResult(camera, Activity.RESULT_OK, null);
        assertPhotoWithin1800(script("pitveraReceiveQrPhoto"));
        // The temporary photo is deleted once decoded.
        MainActivityTest.idleUntil(() -> new File(activity.getCacheDir(), "qr").list().length == 0);
    }

    @Test
    public void reportsADeniedCamera() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        device.captureQrPhoto();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the request but does not answer it, so the test delivers the answer
        // itself. -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(host.getLastRequestedPermission().requestCode, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        assertTrue(script("pitveraQrError").getString(0).startsWith("Dozvola za kameru nije odobrena."));
    }

    @Test
    public void readsVehicleTextFromAPhoto() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        device.captureVehicleText("4a");
        // The id "4a" starts no camera, while "42" below does.
        assertNull(started());
        device.captureVehicleText("42");
        Intent camera = started();
        jpeg(activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class)), 900, 200, "BG 123-AB");
        host.receiveResult(camera, Activity.RESULT_OK, null);
        // The arguments are the request id, the recognised text and an error message. Recognition
        // runs through the tesseract-backed TextRecognition stub, so the text is only checked to
        // contain the plate.
        JSONArray answer = script("pitveraReceiveVehicleText");
        assertEquals("42", answer.getString(0));
        assertTrue(answer.getString(1), answer.getString(1).contains("BG 123-AB"));
        assertEquals("", answer.getString(2));
        device.captureVehicleText("43");
        // A cancelled capture still answers with its id, with empty text and the cancellation
        // message.
        host.receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertEquals("[\"43\",\"\",\"Fotografisanje je otkazano.\"]", script("pitveraReceiveVehicleText").toString());
    }

    @Test
    public void savesATextFile() throws Exception {
        device.saveTextFile("../vozila.csv", "text/csv", "x");
        device.saveTextFile("vozila.csv", "text/html", "x");
        // Neither a name with a path part nor a text/html type opens the save dialog, so nothing
        // has been started.
        assertNull(started());
        device.saveTextFile("vozila.csv", "text/csv", "BG 123-AB;Škoda\n");
        Intent save = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("text/csv", save.getType());
        assertEquals("vozila.csv", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = cacheUri("vozila.csv");
        // The chosen target is a cache file, so the bytes written can be read back. Comparing them
        // as UTF-8 checks that Š survives the encoding.
        host.receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        MainActivityTest.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Datoteka je sačuvana.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals("BG 123-AB;Škoda\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(activity.getCacheDir(), "qr/vozila.csv").toPath()));
    }

    @Test
    public void printsLabelsOneAfterAnother() {
        device.printLabel("<p>BG 123-AB</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowPrintManager.jobs.size());
        // Each job entry in the stub holds the job name at index 0 and the PrintAttributes at
        // index 1.
        assertEquals("PITVERA SG QR", ShadowPrintManager.jobs.get(0)[0]);
        PrintAttributes.MediaSize label = ((PrintAttributes) ShadowPrintManager.jobs.get(0)[1]).getMediaSize();
        // 2953 × 2165 mils is about 75 × 55 mm (2953 × 0.0254 ≈ 75.0).
        assertEquals(2953, label.getWidthMils());
        assertEquals(2165, label.getHeightMils());
        device.printLabel("<p>NS 456-CD</p>");
        shadowOf(Looper.getMainLooper()).idle();
        // The first job has already run through finish inside the stub, so a second label makes a
        // second job instead of being dropped.
        assertEquals(2, ShadowPrintManager.jobs.size());
    }
}

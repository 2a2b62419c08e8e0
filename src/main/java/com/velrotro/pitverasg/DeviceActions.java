/*
 * Bridges a WebView page to device features: JavaScript calls pick or photograph an image for QR
 * reading, photograph text for on-device recognition, save text to a document the user chooses, or
 * print HTML as a label. Bridge methods check their arguments on the calling thread, then post to
 * the UI thread and launch a system activity whose outcome returns through onActivityResult or
 * onPermissionResult, which the owning activity must forward here. Decoding, recognition start-up
 * and file writes run on one background executor, and results reach the page through
 * evaluateJavascript on the UI thread. Fields photoFile, vehicleCaptureId, pendingText and
 * printView mark work in flight, and close() sets the flag that silences later callbacks.
 */
package com.velrotro.pitverasg;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DeviceActions {
    /**
     * Request codes shared by startActivityForResult and requestPermissions; both result handlers
     * dispatch on them and return false for any other code, leaving it to the activity.
     */
    private static final int PICK_QR = 7210, CAPTURE_QR = 7211, SAVE_TEXT = 7212, QR_CAMERA_PERMISSION = 7213, CAPTURE_VEHICLE = 7214, VEHICLE_CAMERA_PERMISSION = 7215;
    /**
     * saveTextFile accepts only these MIME types; any other value, including null, makes it return
     * silently.
     */
    private static final Set<String> TEXT_TYPES = new HashSet<>(Arrays.asList("application/json", "text/csv", "image/svg+xml"));
    private final MainActivity activity;
    private final WebView panel;
    /**
     * One thread, so writes, decodes and recognition start-up run one at a time and off the UI
     * thread; close() shuts it down.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    /**
     * Bytes waiting for the user to pick a save location; while non-null, further saves are
     * dropped until onActivityResult takes them.
     */
    private byte[] pendingText;
    /**
     * Temp file the camera app writes into, paired with photoUri; set by openCamera and cleared in
     * onActivityResult, so non-null means a capture is open.
     */
    private File photoFile;
    private Uri photoUri;
    /**
     * Off-screen WebView that renders the label; non-null while a print job runs, which blocks new
     * ones.
     */
    private WebView printView;
    /**
     * Page-side id that must receive the recognized text; set before the permission check so a
     * denial can still be reported to it.
     */
    private String vehicleCaptureId;
    /**
     * Set by close(); each UI-thread callback checks it before touching the page or showing a
     * toast.
     */
    private volatile boolean closed;

    /**
     * The activity must forward its permission and activity results to onPermissionResult and
     * onActivityResult.
     */
    DeviceActions(MainActivity activity, WebView panel) { this.activity = activity; this.panel = panel; }

    /**
     * Opens the system picker for any image; the result arrives as PICK_QR and is handled by
     * decodePhoto.
     */
    @JavascriptInterface
    public void chooseQrPhoto() {
        activity.runOnUiThread(() -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            launch(i, PICK_QR, "Nije moguće otvoriti izbor fotografije.");
        });
    }

    /**
     * Does nothing while any capture is open. Without camera permission it only asks for it;
     * onPermissionResult opens the camera once granted.
     */
    @JavascriptInterface
    public void captureQrPhoto() {
        activity.runOnUiThread(() -> {
            if (closed || photoFile != null || vehicleCaptureId != null) return;
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, QR_CAMERA_PERMISSION);
                return;
            }
            openCamera(CAPTURE_QR);
        });
    }

    @JavascriptInterface
    public void captureVehicleText(String id) {
        // The id must be 1 to 10 digits, for example "42"; anything else returns with no reply to
        // the page.
        if (id == null || !id.matches("[0-9]{1,10}")) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (closed) {
                return;
            }
            // A busy camera gets an immediate reply with empty text and an error, so the page
            // still hears back for this id.
            if (photoFile != null || vehicleCaptureId != null) {
                vehicleText(id, "", "Kamera je vec otvorena.");
                return;
            }
            vehicleCaptureId = id;
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, VEHICLE_CAMERA_PERMISSION);
                return;
            }
            openCamera(CAPTURE_VEHICLE);
        });
    }

    /**
     * Returns true when the code belongs here. Only the first grant is read, as each request asks
     * for the camera alone; an empty grants array counts as a denial.
     */
    boolean onPermissionResult(int request, int[] grants) {
        if (request == VEHICLE_CAMERA_PERMISSION) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera(CAPTURE_VEHICLE);
            } else {
                vehicleCameraError("Dozvola za kameru nije odobrena.");
            }
            return true;
        }
        if (request != QR_CAMERA_PERMISSION) return false;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) openCamera(CAPTURE_QR);
        else qrError("Dozvola za kameru nije odobrena. Možeš da izabereš postojeću fotografiju.");
        return true;
    }

    /**
     * Creates a fresh temp JPEG in the cache's qr folder, exposes it through the
     * "<package>.photos" FileProvider authority and asks the camera app to write there; ClipData
     * with the grant flags gives that app read and write access. Any failure deletes the file,
     * clears both fields and reports to whichever page flow asked.
     */
    private void openCamera(int request) {
        if (photoFile != null) return;
        try {
            File directory = new File(activity.getCacheDir(), "qr");
            // A folder that cannot be created sends control to the catch block.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
            photoFile = File.createTempFile("photo-", ".jpg", directory);
            photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".photos", photoFile);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            camera.setClipData(ClipData.newRawUri("PITVERA SG", photoUri));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(camera, request);
        } catch (Exception ignored) {
            if (photoFile != null) photoFile.delete();
            photoFile = null;
            photoUri = null;
            if (request == CAPTURE_VEHICLE) {
                vehicleCameraError("Kamera nije mogla da se otvori.");
            } else {
                qrError("Nije moguće otvoriti kameru.");
            }
        }
    }

    @JavascriptInterface
    public void saveTextFile(String filename, String mime, String content) {
        // Filename must be 1 to 100 letters, digits, underscores, dots or dashes, and content at
        // most 8,000,000 chars; failing input is dropped silently.
        if (filename == null || !filename.matches("[a-zA-Z0-9_.-]{1,100}") || !TEXT_TYPES.contains(mime) || content == null || content.length() > 8_000_000) return;
        // Each char yields at most three UTF-8 bytes, so 8,000,000 chars can become up to
        // 24,000,000 bytes.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        activity.runOnUiThread(() -> {
            // A save still waiting for a location drops this one.
            if (pendingText != null) return;
            pendingText = bytes;
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(mime);
            i.putExtra(Intent.EXTRA_TITLE, filename);
            // When no app can handle the request, the slot is freed so later saves are not
            // blocked.
            if (!launch(i, SAVE_TEXT, "Nije moguće otvoriti izbor mesta za čuvanje.")) pendingText = null;
        });
    }

    @JavascriptInterface
    public void printLabel(String html) {
        // HTML longer than 600,000 chars is ignored.
        if (html == null || html.length() > 600_000) return;
        activity.runOnUiThread(() -> {
            if (closed || printView != null) return;
            PrintManager printer = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            if (printer == null) { notifyUser("Android štampanje nije dostupno."); return; }
            // Network loads and file and content access are turned off for the label view.
            printView = new WebView(activity);
            printView.getSettings().setBlockNetworkLoads(true);
            printView.getSettings().setAllowContentAccess(false);
            printView.getSettings().setAllowFileAccess(false);
            printView.setWebViewClient(new WebViewClient() {
                // Makes sure print() starts at most once for this view, however often
                // onPageFinished fires.
                private boolean started;
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (closed || started) return;
                    started = true;
                    PrintDocumentAdapter delegate = view.createPrintDocumentAdapter("PITVERA SG QR");
                    try {
                        // The wrapper passes each call to the WebView's own adapter and also frees
                        // the view in onFinish. The media size of 2953 × 2165 mils is 75 × 55 mm,
                        // as 75 / 25.4 × 1000 ≈ 2953.
                        printer.print("PITVERA SG QR", new PrintDocumentAdapter() {
                            public void onStart() { delegate.onStart(); }
                            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) { delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata); }
                            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) { delegate.onWrite(pages, destination, cancellationSignal, callback); }
                            public void onFinish() { delegate.onFinish(); releasePrintView(); }
                        }, new PrintAttributes.Builder()
                                // Label size in mils (thousandths of an inch)
                                .setMediaSize(new PrintAttributes.MediaSize("pitvera_qr", "PITVERA QR 75 × 55 mm", 2953, 2165))
                                .build());
                    } catch (RuntimeException ex) {
                        // Frees the view here too; otherwise printView stays set and every later
                        // printLabel returns early.
                        releasePrintView();
                        notifyUser("Štampanje nije pokrenuto.");
                    }
                }
            });
            // Loading the HTML triggers onPageFinished above, which starts the print job.
            printView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        });
    }

    /**
     * Returns false and shows the fallback toast when startActivityForResult throws, for example
     * when no installed app handles the intent.
     */
    private boolean launch(Intent intent, int code, String fallback) {
        try {
            activity.startActivityForResult(intent, code);
            return true;
        } catch (RuntimeException ex) {
            notifyUser(fallback);
            return false;
        }
    }

    boolean onActivityResult(int request, int result, Intent data) {
        if (request == SAVE_TEXT) {
            byte[] bytes = pendingText;
            pendingText = null;
            Uri target = data == null ? null : data.getData();
            if (result == Activity.RESULT_OK && target != null && ContentResolver.SCHEME_CONTENT.equals(target.getScheme()) && bytes != null) files.execute(() -> {
                try (OutputStream output = activity.getContentResolver().openOutputStream(target, "wt")) {
                    if (output == null) throw new IllegalStateException();
                    output.write(bytes);
                    notifyUser("Datoteka je sačuvana.");
                } catch (Exception ex) { notifyUser("Datoteka nije sačuvana."); }
            });
            return true;
        }
        boolean camera = request == CAPTURE_QR || request == CAPTURE_VEHICLE;
        if (request != PICK_QR && request != CAPTURE_QR && request != CAPTURE_VEHICLE) return false;
        // Camera results use the URI made in openCamera; PICK_QR takes the URI from the returned
        // Intent.
        Uri uri = camera ? photoUri : data == null ? null : data.getData();
        File temporary = camera ? photoFile : null;
        // Capture state is cleared before branching so a new capture can start, and the grants
        // given to the camera app are revoked.
        if (camera) {
            photoUri = null;
            photoFile = null;
            if (uri != null) activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Vehicle captures always answer their id, with recognized text or empty text plus an
        // error; a cancelled QR pick has no temp file and sends nothing.
        if (request == CAPTURE_VEHICLE) {
            String captureId = vehicleCaptureId;
            vehicleCaptureId = null;
            if (result == Activity.RESULT_OK && uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                files.execute(() -> recognizeVehicleText(captureId, uri, temporary));
            } else {
                if (temporary != null) temporary.delete();
                vehicleText(captureId, "", "Fotografisanje je otkazano.");
            }
        } else if (result == Activity.RESULT_OK && uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) files.execute(() -> decodePhoto(uri, temporary));
        else if (temporary != null) { temporary.delete(); qrError("Fotografisanje je otkazano."); }
        return true;
    }
    /**
     * Runs on the executor. process() is asynchronous, so cleanup sits in the complete listener,
     * which runs after either success or failure; if fromFilePath or process throws first, the
     * catch does the same cleanup and reports the error.
     */
    private void recognizeVehicleText(String captureId, Uri uri, File temporary) {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        try {
            InputImage image = InputImage.fromFilePath(activity, uri);
            recognizer.process(image)
                    .addOnSuccessListener(result -> vehicleText(captureId, result.getText(), ""))
                    .addOnFailureListener(ignored -> vehicleText(captureId, "", "Tekst sa fotografije nije procitan."))
                    .addOnCompleteListener(done -> {
                        recognizer.close();
                        if (temporary != null) {
                            temporary.delete();
                        }
                    });
        } catch (Exception ignored) {
            recognizer.close();
            if (temporary != null) {
                temporary.delete();
            }
            vehicleText(captureId, "", "Fotografija nije mogla da se procita.");
        }
    }

    /**
     * Takes and clears the pending id so another capture can begin, then reports the message to
     * it.
     */
    private void vehicleCameraError(String message) {
        String captureId = vehicleCaptureId;
        vehicleCaptureId = null;
        vehicleText(captureId, "", message);
    }

    /**
     * Does nothing for a null id. Text is cut to its first 4000 chars, so 5000 becomes 4000; all
     * three values are JSON-quoted into string literals, and the ?.( call does nothing if the page
     * lacks the function.
     */
    private void vehicleText(String captureId, String text, String error) {
        if (captureId == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!closed) {
                String safeText = text.substring(0, Math.min(text.length(), 4000));
                panel.evaluateJavascript("window.pitveraReceiveVehicleText?.("
                        + JSONObject.quote(captureId) + ","
                        + JSONObject.quote(safeText) + ","
                        + JSONObject.quote(error) + ")", null);
            }
        });
    }

    /**
     * Decodes twice: bounds only to read the size, then a real decode with a power-of-two
     * inSampleSize. For 4000×3000, 4000/1 and 4000/2 exceed 1800 but 4000/4 = 1000 does not, so
     * sample 4 gives about 1000×750, re-encoded as JPEG at quality 90.
     */
    private void decodePhoto(Uri uri, File temporary) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            // A stream that is not a readable image leaves the sizes below 1 and ends in the catch
            // block.
            if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IllegalStateException();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1800) options.inSampleSize *= 2;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) throw new IllegalStateException();
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, encoded)) throw new IllegalStateException();
            callScript("pitveraReceiveQrPhoto", "data:image/jpeg;base64," + Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP));
        } catch (Exception ignored) { qrError("Fotografija nije mogla da se pročita."); }
        finally { if (bitmap != null) bitmap.recycle(); if (temporary != null) temporary.delete(); }
    }
    private void qrError(String message) { callScript("pitveraQrError", message); }
    /**
     * Values are JSON-quoted, and nothing runs once closed; the ?.( form skips a missing page
     * function.
     */
    private void callScript(String function, String value) { activity.runOnUiThread(() -> { if (!closed) panel.evaluateJavascript("window." + function + "?.(" + JSONObject.quote(value) + ")", null); }); }
    private void notifyUser(String message) { activity.runOnUiThread(() -> { if (!closed) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }); }
    private void releasePrintView() { if (printView == null) return; printView.destroy(); printView = null; }
    /**
     * closed is set first so callbacks already queued do nothing; then the print view is freed,
     * any open capture file deleted and the executor interrupted.
     */
    void close() { closed = true; releasePrintView(); if (photoFile != null) photoFile.delete(); files.shutdownNow(); }
}

/*
 * Connects a Flutter method channel to three native tasks: drawing a two-page PDF into
 * app-specific external storage, copying previously downloaded pages and audio from a legacy
 * shared-storage folder into app-specific folders, and reporting whether that legacy folder
 * exists. configureFlutterEngine installs the handler, which dispatches by method name to static
 * wrappers that call the private instance methods and return their integer result to Dart. The
 * copy task may ask for READ_EXTERNAL_STORAGE with request code 100, and
 * onRequestPermissionsResult matches that code to run the copy again once access is granted.
 * Results are small integers, where 0 means nothing was found or done.
 */
package net.cylelix.wtq2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import io.flutter.plugin.common.MethodChannel;

import kotlin.io.FilesKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class MainActivity extends FlutterActivity {
    /**
     * The Dart side must open a channel with exactly this name, or its calls never reach the
     * handler below.
     */
    private final String channelName = "wtq.cylelix.net/achannel1";

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private final int writePdf(String text) {

        PdfDocument document = new PdfDocument();
        // Builder arguments are width 300, height 600 and page number 1, with sizes in PostScript
        // points (1/72 inch).
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(300, 600, 1).create();

        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setColor(Color.BLUE);

        // The y value is the text baseline, so glyphs rise upward from y=10. The text is drawn on
        // one line with no wrapping, so anything past the right edge of the page is cut off.
        canvas.drawText(text, 10.0f, 10.0f, paint);
        document.finishPage(page);

        PdfDocument.PageInfo pageInfo2 = new PdfDocument.PageInfo.Builder(300, 600, 2).create();
        PdfDocument.Page page2 = document.startPage(pageInfo2);
        Canvas canvas2 = page2.getCanvas();
        Paint paint2 = new Paint();
        paint2.setColor(Color.BLUE);
        // With its centre at (100,100) and radius 100, the circle just touches the left and top
        // edges of the page.
        canvas2.drawCircle(100.0f, 100.0f, 100.0f, paint2);
        document.finishPage(page2);

        // getExternalFilesDir(null) is storage owned by the app, so writing here needs no storage
        // permission on KitKat and later.
        File reportsDir = new File(getContext().getExternalFilesDir(null), "/wtq/reports/");
        if (!reportsDir.exists()) {
            reportsDir.mkdirs();
        }
        // Every call writes to the same path, so each new PDF replaces the previous one.
        String pdfPath = reportsDir.getPath() + "/wtq.pdf";

        File pdfFile = new File(pdfPath);
        // try-with-resources closes the stream before document.close() releases the page data.
        try (FileOutputStream out = new FileOutputStream(pdfFile)) {
            document.writeTo(out);
            Toast.makeText(this, "WTQ Pdf Created :)", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, "Something wrong: " + e, Toast.LENGTH_LONG).show();
        }
        document.close();
        return 1;
    }

    /**
     * Returns how many of the two legacy folders were copied. For example, pages and audio copied
     * gives 1 then 2, audio only gives 1, and nothing copied gives 0. The result is also 0 when
     * the permission request is shown, because the copy then happens later in
     * onRequestPermissionsResult.
     */
    private final int copyDownloadedFiles() {
        System.out.println("Trying to copy old file using Kotlin");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //* Getting the current new data directories to copy the old files to
            File newAudioPath = new File(getContext().getExternalFilesDir(null), "/wtq/audio/");
            // Both target folders are created first, so they exist even when there is nothing to
            // copy.
            File newPagesPath = new File(getContext().getExternalFilesDir(null), "wtq/pages/aadi1/");

            //* Creating the directories (if not already exists)
            if (!newAudioPath.exists()) {
                newAudioPath.mkdirs();
            } else {
                System.out.println("New audio directory exists!");
            }
            if (!newPagesPath.exists()) {
                newPagesPath.mkdirs();
            } else {
                System.out.println("New pages directory exists!");
            }

            //* Only on devices below Android 10
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                //* Getting the old downloaded data directories
                File oldAudioPath = new File(Environment.getExternalStorageDirectory(), "/WithTheQuranApp/audio/");
                // These legacy folders are read only below Android 10, where direct paths into
                // shared storage still work.
                File oldPagesPath = new File(Environment.getExternalStorageDirectory(), "/WithTheQuranApp/pages/aadi1/");
                if (oldPagesPath.exists() || oldAudioPath.exists()) {
                    // Below Marshmallow, permissions are granted at install time, so the runtime
                    // check is skipped there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        //* Retrieve list of downloaded pages and audios contained in old directories
                        File[] oldPages = oldPagesPath.listFiles();
                        int copiedCount = 0;
                        if (oldPages != null) {
                            // Copy recursively, overwriting existing files
                            FilesKt.copyRecursively(oldPagesPath, newPagesPath, true, (file, e) -> { throw new UncheckedIOException(e); });
                            Toast.makeText(this, "Pages copied successfully!", Toast.LENGTH_SHORT).show();
                            copiedCount = 1;
                        } else {
                            System.out.println("No downloaded pages found!");
                        }
                        File[] oldAudios = oldAudioPath.listFiles();
                        if (oldAudios != null) {
                            FilesKt.copyRecursively(oldAudioPath, newAudioPath, true, (file, e) -> { throw new UncheckedIOException(e); });
                            copiedCount++;
                            Toast.makeText(this, "Audio files copied successfully!", Toast.LENGTH_SHORT).show();
                            return copiedCount;
                        }
                        System.out.println("No downloaded audios found!");
                        return copiedCount;
                    } else {
                        // Request code 100 has to match the value tested in
                        // onRequestPermissionsResult.
                        requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns 1 only on API 21 to 28 when either legacy folder exists. Every other case, including
     * newer Android versions, returns 0.
     */
    private final int oldDataExists() {
        System.out.println("Trying to know if old data exists using Kotlin");
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && sdkInt < Build.VERSION_CODES.Q) {
            File oldAudioPath = new File(Environment.getExternalStorageDirectory(), "/WithTheQuranApp/audio/");
            File oldPagesPath = new File(Environment.getExternalStorageDirectory(), "/WithTheQuranApp/pages/aadi1/");
            System.out.println("Going to check if the old directory exist");
            System.out.println(oldPagesPath);
            if (oldPagesPath.exists() || oldAudioPath.exists()) {
                System.out.println("Old data found by Kotlin");
                return 1;
            } else {
                System.out.println("Old data NOT found by Kotlin");
                return 0;
            }
        }
        return 0;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Plugins are registered before the channel handler is installed.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        new MethodChannel(dartExecutor.getBinaryMessenger(), this.channelName).setMethodCallHandler((call, result) -> {
            String errorCode;
            String errorMessage;
            int status;

            if ("copyDownloadedFiles".equals(call.method)) {
                status = copyDownloadedFiles(MainActivity.this);
                // Any status other than -1 is sent back as a success value.
                if (status != -1) {
                    result.success(status);
                    return;
                }
                errorCode = "UNAVAILABLE";
                errorMessage = "Could not copy old files";
            } else if ("createWTQPdf".equals(call.method)) {
                // The Dart caller has to pass a String argument, because any other type fails this
                // cast with ClassCastException.
                status = createWtqPdf(MainActivity.this, (String) call.arguments());
                if (status != -1) {
                    result.success(status);
                    return;
                }
                errorCode = "UNAVAILABLE";
                errorMessage = "Could not create pdf file.";
            } else if ("isOldDataExists".equals(call.method)) {
                status = oldDataExists(MainActivity.this);
                if (status != -1) {
                    result.success(status);
                    return;
                }
                errorCode = "UNAVAILABLE";
                errorMessage = "Could not check old files.";
            } else {
                result.notImplemented();
                return;
            }
            result.error(errorCode, errorMessage, null);
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // An empty grantResults array, which the platform sends when the request is cancelled,
            // counts as a denial.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                // The copy count returned here is not sent to Dart, since the original channel
                // call has already answered 0.
                copyDownloadedFiles();
            }
            Toast.makeText(this, granted ? "Downloaded files copied successfully!" : "Could not copy downloaded files. Please go to Download option.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * These static wrappers take the activity explicitly so the channel lambda can reach the
     * private instance methods through MainActivity.this.
     */
    public static final int copyDownloadedFiles(MainActivity mainActivity) {
        return mainActivity.copyDownloadedFiles();
    }
    public static final int createWtqPdf(MainActivity mainActivity, String text) {
        return mainActivity.writePdf(text);
    }

    public static final int oldDataExists(MainActivity mainActivity) {
        return mainActivity.oldDataExists();
    }

}

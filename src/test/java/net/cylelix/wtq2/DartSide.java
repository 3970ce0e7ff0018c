/*
 * Launches MainActivity under Robolectric and plays the Dart end of its method channel, steered by
 * system properties. Each entry of calls is sent through call and its answer printed. After each
 * call, a new permission request is answered from the permission property and any fresh toasts are
 * printed. Finally every file under the app's external files directory is listed, and PDF reports
 * are printed in full.
 */
package net.cylelix.wtq2;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** The start: launches MainActivity and plays the Dart side (see the README). */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /**
     * Sends one method call on the channel MainActivity registers and returns what its Result
     * received: the success value, an "error code: message" string, or "not implemented". This
     * works only because the messenger here answers before invokeMethod returns; a later answer
     * would leave null.
     */
    static Object call(MainActivity activity, String method, Object argument) {
        // A one-element array, since the anonymous Result cannot assign a local variable.
        Object[] answer = new Object[1];
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "wtq.cylelix.net/achannel1")
                .invokeMethod(method, argument, new MethodChannel.Result() {
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answer[0] = "error " + errorCode + ": " + errorMessage;
                    }

                    public void notImplemented() {
                        answer[0] = "not implemented";
                    }
                });
        return answer[0];
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("storage") != null) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup, so onCreate ran at Robolectric's own SDK level and only the calls see
        // this one.
        if (System.getProperty("api") != null) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(System.getProperty("api")));
        }
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        String permission = System.getProperty("permission", "");
        ShadowActivity.PermissionsRequest answered = null;
        int toastsPrinted = 0;
        // Entries are comma-separated, each a method name with an optional string argument after
        // the first colon: "createWTQPdf:Hi:x" sends createWTQPdf with "Hi:x", and
        // "isOldDataExists" sends null. With no calls property, one call with an empty method name
        // is still sent.
        for (String call : System.getProperty("calls", "").split(",")) {
            String[] parts = call.split(":", 2);
            System.out.println(parts[0] + " -> " + call(activity, parts[0], parts.length > 1 ? parts[1] : null));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Each request is answered once, matched by identity. An empty permission leaves it
            // pending, and any value other than allow denies it.
            if (request != null && request != answered && !permission.isEmpty()) {
                answered = request;
                boolean allow = permission.equals("allow");
                System.out.println("permission request " + request.requestCode + ": " + permission);
                if (allow) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            }
            for (; toastsPrinted < toasts.size(); toastsPrinted++) {
                System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsPrinted)), "text"));
            }
        }
        try (var files = Files.walk(activity.getExternalFilesDir(null).toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                System.out.println(file + " (" + Files.size(file) + " bytes)");
                if (file.toString().endsWith(".pdf")) {
                    // The PDF shadow writes reports as plain text lines, so they print readably.
                    System.out.print(Files.readString(file));
                }
            }
        }
    }
}

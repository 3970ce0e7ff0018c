/*
 * Checks MainActivity's channel methods through DartSide.call: finding old data, copying it with
 * and without read permission, the API 29 cutoff, the PDF report and an unknown method. Every test
 * gets a fresh temporary external storage root and a newly built activity, with SDK_INT forced to
 * 28 until tearDown restores it. old plants a file under WithTheQuranApp in that root, and copied
 * names where its copy should land under wtq in the app's external files directory.
 */
package net.cylelix.wtq2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * Read when JUnit builds the test instance, before setUp forces 28, so tearDown can restore
     * the real level.
     */
    private final int sdkInt = Build.VERSION.SDK_INT;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Points external storage at this test's temporary folder before the activity is built.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup, so onCreate itself ran at Robolectric's default level.
        api(28);
    }

    @After
    public void tearDown() {
        api(sdkInt);
    }

    private static void api(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    private Object call(String method, Object argument) {
        return DartSide.call(activity, method, argument);
    }

    /**
     * Writes the path as the file's content and creates parent folders: old("audio/1.mp3") makes
     * WithTheQuranApp/audio/1.mp3 holding the text audio/1.mp3.
     */
    private void old(String path) throws Exception {
        File file = new File(storage.getRoot(), "WithTheQuranApp/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), path);
    }

    private File copied(String path) {
        return new File(activity.getExternalFilesDir(null), "wtq/" + path);
    }

    @Test
    public void oldDataIsFoundWhenAnOldFolderExists() throws Exception {
        assertEquals(0, call("isOldDataExists", null));
        old("audio/1.mp3");
        assertEquals(1, call("isOldDataExists", null));
    }

    @Test
    public void copyWithPermissionCopiesPagesThenAudio() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        old("pages/aadi1/1.png");
        // With permission held, the copy runs at once. It answers 1 when only pages exist and 2
        // once audio exists too, and the audio toast comes last.
        assertEquals(1, call("copyDownloadedFiles", null));
        old("audio/1.mp3");
        assertEquals(2, call("copyDownloadedFiles", null));
        assertTrue(copied("pages/aadi1/1.png").isFile());
        assertTrue(copied("audio/1.mp3").isFile());
        assertEquals("Audio files copied successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyWithoutOldDataAsksNothing() {
        assertEquals(0, call("copyDownloadedFiles", null));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void copyWithoutPermissionAsksAndTheGrantedAnswerCopies() throws Exception {
        old("pages/aadi1/1.png");
        old("audio/1.mp3");
        // Without permission, the call answers 0 and requests permission with code 100. The copy
        // happens only when the result arrives, which this test delivers directly with an empty
        // permission list.
        assertEquals(0, call("copyDownloadedFiles", null));
        assertFalse(copied("pages/aadi1/1.png").exists());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(copied("pages/aadi1/1.png").isFile());
        assertTrue(copied("audio/1.mp3").isFile());
        assertEquals("Downloaded files copied successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDeniedAnswerCopiesNothing() throws Exception {
        old("pages/aadi1/1.png");
        call("copyDownloadedFiles", null);
        activity.onRequestPermissionsResult(100, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(copied("pages/aadi1/1.png").exists());
        assertEquals("Could not copy downloaded files. Please go to Download option.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fromApi29OldDataIsIgnored() throws Exception {
        // Raised from the 28 set in setUp; tearDown still restores the real level.
        api(29);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        old("pages/aadi1/1.png");
        assertEquals(0, call("isOldDataExists", null));
        // At 29 nothing is copied, though the empty audio and pages/aadi1 target folders are still
        // created.
        assertEquals(0, call("copyDownloadedFiles", null));
        assertTrue(copied("audio").isDirectory());
        assertTrue(copied("pages/aadi1").isDirectory());
        assertFalse(copied("pages/aadi1/1.png").exists());
    }

    @Test
    public void createWtqPdfWritesTheTwoPageReport() throws Exception {
        File report = copied("reports/wtq.pdf");
        assertEquals(1, call("createWTQPdf", "First"));
        // The second call overwrites the first report, so only Second appears. The expected text
        // is the line format ShadowPdfDocument writes.
        assertEquals(1, call("createWTQPdf", "Second"));
        assertEquals("page 1 300x600\ntext Second at 10.0,10.0\npage 2 300x600\ncircle at 100.0,100.0 radius 100.0\n",
                Files.readString(report.toPath()));
        assertEquals("WTQ Pdf Created :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherMethodIsNotImplemented() {
        // An unknown method gets notImplemented, which call turns into this string.
        assertEquals("not implemented", call("deleteEverything", null));
    }
}

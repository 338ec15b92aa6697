/*
 * Checks each bridge method through the helpers of RNDamPackageExample. setUp builds fresh modules
 * for every test, exports start from a PNG written to the cache directory, and results are read
 * from the shared settled array that each promise proxy fills. The tests cover the package's
 * module order and the preference and directory lookups with their failure cases. A full
 * export-then-import round trip checks the saved JPEG's bytes and pixels and that the metadata
 * comes back unchanged. Failure inputs are each checked for resolving null, resolving a message,
 * or saving nothing.
 */
package com.cytanix.myhouseofmemories;

import static com.cytanix.myhouseofmemories.RNDamPackageExample.base64;
import static com.cytanix.myhouseofmemories.RNDamPackageExample.path;
import static com.cytanix.myhouseofmemories.RNDamPackageExample.promise;
import static com.cytanix.myhouseofmemories.RNDamPackageExample.savedUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNDamPackageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RNDamLibModule lib;
    private RNDamImportExportModule importExport;
    private final Object[] settled = new Object[2];

    @Before
    public void setUp() {
        // start() also pins SDK 29 and registers the media provider, so every test begins from
        // that setup.
        Map<String, NativeModule> modules = RNDamPackageExample.start();
        lib = (RNDamLibModule) modules.get("RNDamLib");
        importExport = (RNDamImportExportModule) modules.get("RNDamImportExport");
    }

    /** An image whose left half is transparent and right half red. */
    private Bitmap picture() {
        // ARGB_8888 pixels start as 0, fully transparent, so only columns x 4 to 7 get painted
        // red; the export test expects the transparent half to come back near white.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int x = 4; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        return bitmap;
    }

    /** Exports a PNG of picture() with the metadata and answers the saved gallery URI. */
    private String export(String metaData) throws Exception {
        // Every call rewrites the same cache file, so each export reads only the latest picture.
        File png = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        importExport.export(png.getPath(), metaData);
        // Null when export logged no insert.
        return savedUri();
    }

    private Object[] importDisplay(String uri) {
        importExport.importDisplay(JavaOnlyMap.of("uri", uri), promise(settled));
        // Cloned because settled is reused by every call; otherwise a later call would change
        // arrays already returned.
        return settled.clone();
    }

    private Object[] importDisplayNew(String data) {
        // The uri is empty, so any result can only come from the base64 data.
        importExport.importDisplay_NEW(JavaOnlyMap.of("fileName", "Memory.jpg", "uri", "", "data", data),
                promise(settled));
        return settled.clone();
    }

    @Test
    public void packageGivesBothModulesAndNoViewManagers() {
        ReactApplicationContext context = new ReactApplicationContext(app);
        List<NativeModule> modules = new RNDamPackage().createNativeModules(context);
        // Order matters: index 0 must be RNDamLib and index 1 RNDamImportExport, which the
        // unmounted case below relies on.
        assertEquals(2, modules.size());
        assertEquals("RNDamLib", modules.get(0).getName());
        assertEquals("RNDamImportExport", modules.get(1).getName());
        assertTrue(new RNDamPackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void getOldArtifactsDirResolvesExternalDocumentsOrRejects() {
        lib.getOldArtifactsDir(promise(settled));
        assertArrayEquals(new Object[]{"resolve",
                app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath()}, settled);
        // Android answers null while shared storage is unmounted.
        Context unmounted = new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // ReactApplicationContext takes the context's getApplicationContext(), which the wrapper
        // overrides to answer itself, so the module sees the null directory instead of the real
        // app's.
        NativeModule unmountedLib = new RNDamPackage().createNativeModules(new ReactApplicationContext(unmounted)).get(0);
        ((RNDamLibModule) unmountedLib).getOldArtifactsDir(promise(settled));
        // Only the settle method is checked here; the rejection's argument is not.
        assertEquals("reject", settled[0]);
    }

    @Test
    public void loadFromPrefsResolvesStringOrNullAndRejectsOtherTypes() {
        // An int goes in beside the string so the read of a non-string value can be tested.
        app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("name", "Ann").putInt("count", 3).commit();
        lib.loadFromPrefs("name", promise(settled));
        assertArrayEquals(new Object[]{"resolve", "Ann"}, settled);
        lib.loadFromPrefs("missing", promise(settled));
        // A missing key resolves with null rather than rejecting.
        assertArrayEquals(new Object[]{"resolve", null}, settled);
        lib.loadFromPrefs("count", promise(settled));
        assertEquals("reject", settled[0]);
        // Reading the int stored under "count" as a string throws ClassCastException, which
        // reaches reject as its first argument.
        assertTrue(settled[1] instanceof ClassCastException);
    }

    @Test
    public void showMessageShowsToast() {
        importExport.showMessage();
        assertEquals("Native is working!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportSavesJpegOnWhiteThatImportDisplayReadsBack() throws Exception {
        String meta = "{\"title\":\"Summer\",\"people\":[\"Ann\"]}";
        String uri = export(meta);
        byte[] head = new byte[2];
        // Only the first two bytes are read: FF D8 is the JPEG start-of-image marker, so the saved
        // file is JPEG even though a PNG went in.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri))) {
            in.read(head);
        }
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        Bitmap saved = BitmapFactory.decodeFile(path(uri));
        // (1, 4) lies in the transparent left half and (6, 4) in the red right half; the
        // thresholds allow for JPEG loss but require the transparent pixel to come out near white,
        // not black.
        int transparent = saved.getPixel(1, 4);
        int red = saved.getPixel(6, 4);
        assertTrue(Color.red(transparent) > 240 && Color.green(transparent) > 240 && Color.blue(transparent) > 240);
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60);
        // The metadata string comes back exactly as it was given to export.
        assertArrayEquals(new Object[]{"resolve", meta}, importDisplay(uri));
    }

    @Test
    public void importDisplayNewResolvesTheCommentOfBase64Data() throws Exception {
        String meta = "{\"title\":\"Summer\"}";
        // Exports, reads the saved file through its DATA path and feeds the bytes as base64, so
        // importDisplay_NEW must find the same comment in the raw bytes.
        assertArrayEquals(new Object[]{"resolve", meta}, importDisplayNew(base64(path(export(meta)))));
    }

    @Test
    public void exportThenImportDisplayKeepsCharactersFollowedByHexDigits() throws Exception {
        // Non-ASCII characters here are followed by characters that are hex digits ("年1", "é1",
        // the emoji's surrogate pair then "a"), and the round trip must keep the string unchanged.
        String meta = "{\"title\":\"2019年1月 café1 \uD83D\uDE00a\"}";
        assertArrayEquals(new Object[]{"resolve", meta}, importDisplay(export(meta)));
    }

    @Test
    public void importDisplayResolvesNullOrTrimmedJson() throws Exception {
        // Id 99 is never inserted, so an unknown URI resolves with null rather than rejecting.
        assertArrayEquals(new Object[]{"resolve", null},
                importDisplay("content://media/external/images/media/99"));
        // An image inserted through MediaStore without export carries no metadata and also
        // resolves null.
        String plain = MediaStore.Images.Media.insertImage(app.getContentResolver(), picture(), "Plain", "");
        assertArrayEquals(new Object[]{"resolve", null}, importDisplay(plain));
        // The text around the JSON is dropped while the nested object comes back whole.
        assertArrayEquals(new Object[]{"resolve", "{\"a\":{\"b\":1}}"},
                importDisplay(export("note {\"a\":{\"b\":1}} end")));
    }

    @Test
    public void importDisplayNewResolvesNullWithoutCommentAndMessageOnFailure() throws Exception {
        String plain = MediaStore.Images.Media.insertImage(app.getContentResolver(), picture(), "Plain", "");
        assertArrayEquals(new Object[]{"resolve", null}, importDisplayNew(base64(path(plain))));
        // Undecodable input still resolves, with "bad base-64" as its value, instead of rejecting.
        assertArrayEquals(new Object[]{"resolve", "bad base-64"}, importDisplayNew("x"));
    }

    @Test
    public void exportOfMissingPathOrNonImageSavesNothing() throws Exception {
        // A path that does not exist.
        importExport.export(new File(app.getCacheDir(), "missing.png").getPath(), "{}");
        File text = new File(app.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        importExport.export(text.getPath(), "{}");
        // Neither export logged an insert, so nothing reached the gallery.
        assertNull(savedUri());
    }
}

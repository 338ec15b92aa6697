/*
 * Drives both bridge modules under Robolectric without a device. start() pins SDK 29, mounts the
 * media provider and collects the modules by name, and run() then calls each method in turn. Every
 * promise is a proxy that writes into one shared two-slot array, so each result is printed
 * straight after its call. Export reports its saved URI only through the log, which savedUri()
 * scans. That URI then feeds both import methods, the second with the file's own bytes read
 * through path() and base64(). RNDamPackageTest reuses these helpers.
 */
package com.cytanix.myhouseofmemories;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.android.providers.media.MediaProvider;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the program: does React Native's part and calls every @ReactMethod as the app's JavaScript
 * would, printing what each promise settles with. Input: -Dimage (a picture's path), -Dmeta
 * (metadata JSON), -Dkey (a preference key) and, to store one under it first, -Dvalue.
 */
@RunWith(RobolectricTestRunner.class)
public class RNDamPackageExample {
    /** The modules that React Native gets from RNDamPackage, by their names. */
    static Map<String, NativeModule> start() {
        // Robolectric lacks the native Os.dup and Os.lseek that export's descriptor branch (SDK 30
        // and above) needs, so export takes its path branch of SDK 29.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        // Registers MediaProvider under the "media" authority, so the MediaStore URIs that export
        // and the imports use resolve to it; this happens before any module is built.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new RNDamPackage().createNativeModules(context)) {
            // Keyed by getName(), which is how run() and the tests look modules up ("RNDamLib",
            // "RNDamImportExport").
            modules.put(module.getName(), module);
        }
        return modules;
    }

    /** A promise that keeps how it settled ("resolve" or "reject") and with what. */
    static Promise promise(Object[] settled) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    // Every Promise method lands here, so only the last method's name and its
                    // first argument are kept, and a later settle overwrites an earlier one.
                    settled[0] = method.getName();
                    settled[1] = args[0];
                    return null;
                });
    }

    /** The gallery URI of the last image that export saved, from its log. */
    static String savedUri() {
        String uri = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RNDamImportExportModule")) {
            // The last "insert url " line wins, so after several exports this gives the newest;
            // with none logged, the answer stays null.
            if (item.msg.startsWith("insert url ")) {
                uri = item.msg.substring("insert url ".length());
            }
        }
        return uri;
    }

    /**
     * Reads the row's DATA column, the file path the provider keeps for the URI, so the saved
     * bytes can be opened as a plain file.
     */
    static String path(String uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Base64.DEFAULT wraps its output, so the string carries a newline every 76 characters.
     */
    static String base64(String path) throws Exception {
        return Base64.encodeToString(Files.readAllBytes(Paths.get(path)), Base64.DEFAULT);
    }

    @Test
    public void run() throws Exception {
        String image = System.getProperty("image");
        if (image == null) {
            throw new IllegalArgumentException("give -Dimage=<picture path> -Dmeta=<JSON> -Dkey=<preference key>");
        }
        String key = System.getProperty("key", "");
        if (System.getProperty("value") != null) {
            // Written to "Cocos2dxPrefsFile", the file loadFromPrefs reads, and committed
            // synchronously so the value is in place before the modules start.
            RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
                    .edit().putString(key, System.getProperty("value")).commit();
        }
        Map<String, NativeModule> modules = start();
        RNDamLibModule lib = (RNDamLibModule) modules.get("RNDamLib");
        RNDamImportExportModule importExport = (RNDamImportExportModule) modules.get("RNDamImportExport");
        // Shared by all promises; each print reads it right after its call, so a method that
        // settled later would show the previous call's values.
        Object[] settled = new Object[2];

        lib.getOldArtifactsDir(promise(settled));
        System.out.println("getOldArtifactsDir: " + settled[0] + " " + settled[1]);
        lib.loadFromPrefs(key, promise(settled));
        System.out.println("loadFromPrefs(" + key + "): " + settled[0] + " " + settled[1]);
        importExport.showMessage();
        System.out.println("showMessage: " + ShadowToast.getTextOfLatestToast());

        importExport.export(image, System.getProperty("meta", "{}"));
        String uri = savedUri();
        System.out.println("export: " + uri);
        // No logged insert means export saved nothing, for instance for a missing or non-image
        // file, so the import calls are skipped.
        if (uri == null) {
            return;
        }
        importExport.importDisplay(JavaOnlyMap.of("uri", uri), promise(settled));
        System.out.println("importDisplay: " + settled[0] + " " + settled[1]);
        // Passes the saved file's bytes as base64 together with its URI and a fixed file name.
        importExport.importDisplay_NEW(JavaOnlyMap.of("fileName", "Memory.jpg", "uri", uri,
                "data", base64(path(uri))), promise(settled));
        System.out.println("importDisplay_NEW: " + settled[0] + " " + settled[1]);
    }
}

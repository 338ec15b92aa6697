/*
 * Exposes two promise-based lookups to JavaScript as the module "RNDamLib": the path of the app's
 * external Documents directory and a string stored in the "Cocos2dxPrefsFile" shared preferences.
 * Both read through the static context set by the constructor.
 */
package com.cytanix.myhouseofmemories;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class RNDamLibModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;
    private static final String TAG = "RNDamLibModule";
    RNDamLibModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName(){
        return "RNDamLib";
    }

    // Resolves the app-specific Documents directory in external storage, or rejects while that
    // storage is unavailable
    @ReactMethod
    public void getOldArtifactsDir(Promise promise) {
        File dir = reactContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) {
            promise.reject(TAG, "External storage is not available");
            return;
        }
        promise.resolve(dir.getPath());
    }

    /**
     * Resolves null when the key is absent; if the key holds a value of another type, getString
     * throws and the promise is rejected.
     */
    @ReactMethod
    public void loadFromPrefs(String key, Promise promise) {
        try {
            SharedPreferences sharedPref = reactContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            String str = sharedPref.getString(key, null);
            promise.resolve(str);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            promise.reject(ex);
        }

    }
}

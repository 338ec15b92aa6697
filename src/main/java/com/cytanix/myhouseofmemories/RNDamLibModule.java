package com.cytanix.myhouseofmemories;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Bridge module exposed as "RNDamLib" for an app directory path and stored preference strings.
 */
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

    // Resolves the app-specific Documents directory in external storage
    @ReactMethod
    public void getOldArtifactsDir(Promise promise) {
        promise.resolve(reactContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath());
    }

    @ReactMethod
    public void loadFromPrefs(String key, Promise promise) {
        try {
            SharedPreferences sharedPref = reactContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            // Resolves null when the key is absent. A value stored under the key with another type
            // throws, which rejects the promise.
            String str = sharedPref.getString(key, null);
            promise.resolve(str);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            promise.reject(ex);
        }

    }
}

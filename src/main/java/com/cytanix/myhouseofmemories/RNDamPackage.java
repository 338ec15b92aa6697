/*
 * Builds the two native modules React Native registers for the app's JavaScript and gives no view
 * managers, making a new list in a fixed order on every call.
 */
package com.cytanix.myhouseofmemories;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The package the app hands React Native, which gets both bridge modules from it.
 */
public class RNDamPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // RNDamLib goes first and RNDamImportExport second; the tests take the lib module by index
        // 0, so swapping these breaks them.
        modules.add(new RNDamLibModule(reactContext));
        modules.add(new RNDamImportExportModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

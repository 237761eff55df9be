package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Capacitor library (not served here): the activity that hosts the web page and
 * its bridge. Plugins registered before {@code super.onCreate} are created and loaded there; a
 * plugin registered later is not. Permission answers and activity results go to the bridge, and
 * destroying the activity tells every plugin.
 *
 * Host-facing: {@link #getBridge()}.
 */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> mInitialPlugins = new ArrayList<>();
    private Bridge mBridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        mInitialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return mBridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBridge = new Bridge(this, mInitialPlugins);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBridge != null) {
            mBridge.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

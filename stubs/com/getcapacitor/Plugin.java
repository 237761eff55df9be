package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Capacitor library (not served here): the base of a plugin. The bridge creates
 * it, calls {@link #load()}, hands it calls, and calls {@link #handleOnDestroy()} when the
 * activity goes; permission requests and activities for result go through the bridge.
 *
 * Host-facing: the plugin method {@code addListener {"eventName": ...}}, as a web page adds an
 * event listener: the call is kept alive and resolved again with each event of that name.
 */
public class Plugin {

    Bridge bridge;
    private final Map<String, List<PluginCall>> mEventListeners = new HashMap<>();

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> listeners;
        synchronized (mEventListeners) {
            List<PluginCall> calls = mEventListeners.get(eventName);
            listeners = calls == null ? new ArrayList<>() : new ArrayList<>(calls);
        }
        for (PluginCall call : listeners) {
            call.resolve(data);
        }
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        call.setKeepAlive(true);
        synchronized (mEventListeners) {
            mEventListeners.computeIfAbsent(call.getString("eventName"), k -> new ArrayList<>()).add(call);
        }
    }

    public PermissionState getPermissionState(String alias) {
        return bridge.getPermissionState(this, alias);
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, alias, call, callbackName);
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }
}

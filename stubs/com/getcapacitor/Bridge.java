package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Capacitor library (not served here): the bridge between the web page and the
 * plugins of a {@link BridgeActivity}. It creates and loads the registered plugins, calls a
 * plugin method marked {@link PluginMethod} with a {@link PluginCall} built from JSON, parks a
 * call while a permission request or an activity for result is out, and hands it on to the
 * plugin's {@link PermissionCallback} / {@link ActivityCallback} method named by the plugin.
 *
 * Host-facing: {@link #call(String, String, String, PluginCall.Listener)} (what the web page does
 * to call a plugin method).
 */
public class Bridge {

    /** A call parked until a permission answer or an activity result comes back. */
    private static final class SavedCall {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;
        final String alias;

        SavedCall(Plugin plugin, PluginCall call, String callbackName, String alias) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
            this.alias = alias;
        }
    }

    private final Activity mActivity;
    private final Map<String, Plugin> mPlugins = new LinkedHashMap<>();
    private final Map<Integer, SavedCall> mSavedCalls = new HashMap<>();
    private final Set<String> mDeniedAliases = new HashSet<>();
    private int mNextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        mActivity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin info = pluginClass.getAnnotation(CapacitorPlugin.class);
            String name = info != null && !info.name().isEmpty() ? info.name() : pluginClass.getSimpleName();
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create plugin " + name, e);
            }
            plugin.bridge = this;
            mPlugins.put(name, plugin);
            plugin.load();
        }
    }

    public Context getContext() {
        return mActivity;
    }

    public PluginCall call(String pluginName, String methodName, String json, PluginCall.Listener listener) {
        JSObject data;
        try {
            data = new JSObject(json == null || json.trim().isEmpty() ? "{}" : json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad JSON for " + pluginName + "." + methodName + ": " + json, e);
        }
        PluginCall call = new PluginCall(pluginName, methodName, data, listener);
        Plugin plugin = mPlugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
            return call;
        }
        Method method = findMethod(plugin, methodName, PluginMethod.class);
        if (method == null) {
            call.reject("\"" + pluginName + "\" plugin has no method \"" + methodName + "\"");
            return call;
        }
        // The plugin method runs right here on the caller's thread, and call returns only after it
        // has run, unlike Capacitor, which posts each plugin method call to its own background
        // plugin thread.
        invoke(method, plugin, call);
        return call;
    }

    PermissionState getPermissionState(Plugin plugin, String alias) {
        for (String permission : permissionsFor(plugin, alias)) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return mDeniedAliases.contains(plugin.getClass().getName() + "/" + alias)
                        ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    void requestPermissions(Plugin plugin, String alias, PluginCall call, String callbackName) {
        int requestCode = save(new SavedCall(plugin, call, callbackName, alias));
        mActivity.requestPermissions(permissionsFor(plugin, alias), requestCode);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SavedCall saved = mSavedCalls.remove(requestCode);
        if (saved == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        String key = saved.plugin.getClass().getName() + "/" + saved.alias;
        if (granted) {
            mDeniedAliases.remove(key);
        } else {
            mDeniedAliases.add(key);
        }
        saved.call.setSaved(false);
        Method callback = findMethod(saved.plugin, saved.callbackName, PermissionCallback.class);
        if (callback == null) {
            throw new IllegalStateException("No @PermissionCallback method " + saved.callbackName);
        }
        invoke(callback, saved.plugin, saved.call);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = save(new SavedCall(plugin, call, callbackName, null));
        try {
            // The result of this activity reaches the plugin only when the hosting BridgeActivity
            // passes it to onActivityResult below with the same request code.
            mActivity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            mSavedCalls.remove(requestCode);
            call.setSaved(false);
            throw e;
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        SavedCall saved = mSavedCalls.remove(requestCode);
        if (saved == null) {
            return;
        }
        saved.call.setSaved(false);
        Method callback = findMethod(saved.plugin, saved.callbackName, ActivityCallback.class);
        if (callback == null) {
            throw new IllegalStateException("No @ActivityCallback method " + saved.callbackName);
        }
        invoke(callback, saved.plugin, saved.call, new ActivityResult(resultCode, data));
    }

    void onDestroy() {
        for (Plugin plugin : mPlugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    private int save(SavedCall saved) {
        int requestCode = mNextRequestCode++;
        mSavedCalls.put(requestCode, saved);
        saved.call.setSaved(true);
        return requestCode;
    }

    private static String[] permissionsFor(Plugin plugin, String alias) {
        CapacitorPlugin info = plugin.getClass().getAnnotation(CapacitorPlugin.class);
        if (info != null) {
            for (Permission permission : info.permissions()) {
                if (permission.alias().equals(alias)) {
                    return permission.strings();
                }
            }
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    private static Method findMethod(Plugin plugin, String name, Class<? extends Annotation> marker) {
        for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static void invoke(Method method, Object target, Object... args) {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}

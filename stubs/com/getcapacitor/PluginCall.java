package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the Capacitor library (not served here): one call from the web page to a plugin
 * method, with its JSON data. It keeps what the plugin answers: the first resolve or reject
 * settles it, as a web page's promise settles once; a call kept alive (an event listener) passes
 * on every resolve.
 *
 * Host-facing: {@link Listener} (told of each answer), {@link #isSettled()}, {@link #isSaved()}
 * (parked by the bridge for a permission answer or an activity result), {@link #getResult()},
 * {@link #getErrorMessage()}, {@link #getPluginName()}, {@link #getMethodName()}.
 */
public class PluginCall {

    /** Told of each answer: data on resolve (null error), error message on reject. */
    public interface Listener {
        void onAnswer(PluginCall call, JSObject data, String error);
    }

    private final String mPluginName;
    private final String mMethodName;
    private final JSObject mData;
    private final Listener mListener;
    private volatile boolean mKeepAlive;
    private volatile boolean mSettled;
    private volatile boolean mSaved;
    private volatile JSObject mResult;
    private volatile String mErrorMessage;

    PluginCall(String pluginName, String methodName, JSObject data, Listener listener) {
        mPluginName = pluginName;
        mMethodName = methodName;
        mData = data;
        mListener = listener;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = mData.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = mData.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = mData.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String name) {
        Object value = mData.opt(name);
        if (!(value instanceof JSONArray)) {
            return null;
        }
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        answer(new JSObject(), null);
    }

    public void resolve(JSObject data) {
        answer(data, null);
    }

    public void reject(String msg) {
        answer(null, msg);
    }

    public void reject(String msg, Exception ex) {
        answer(null, msg);
    }

    private void answer(JSObject data, String error) {
        synchronized (this) {
            if (mSettled) {
                return;
            }
            mSettled = !mKeepAlive;
            mResult = data;
            mErrorMessage = error;
        }
        if (mListener != null) {
            mListener.onAnswer(this, data, error);
        }
    }

    void setKeepAlive(boolean keepAlive) {
        mKeepAlive = keepAlive;
    }

    void setSaved(boolean saved) {
        mSaved = saved;
    }

    public boolean isSettled() {
        return mSettled;
    }

    public boolean isSaved() {
        return mSaved;
    }

    public JSObject getResult() {
        return mResult;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getPluginName() {
        return mPluginName;
    }

    public String getMethodName() {
        return mMethodName;
    }
}

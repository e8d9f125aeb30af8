package com.welnevan.hdb.HDBApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/** Starts the app as its launcher does and reaches its plugins as Cordova's bridge does. */
class Host {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    CordovaPlugin plugin(String service) throws ReflectiveOperationException {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin(service);
    }

    /** Keeps every answer that a plugin sends. */
    static class Answers extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Answers() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The only answer's status and message, as "OK [..]". */
        String only() {
            if (results.size() != 1) {
                throw new AssertionError("answers: " + results.size());
            }
            PluginResult result = results.get(0);
            return PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
        }
    }
}

/*
 * Builds MainActivity through Robolectric's full lifecycle and finds a plugin by service name in
 * the activity's Cordova web view. It then runs that plugin's actions with a context that records
 * each answer as status name plus message, in the order sent.
 */
package com.welnevan.hdb.HDBApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Starts the app as its launcher does and calls its plugins as Cordova's bridge does. */
class Host {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    CordovaPlugin plugin(String service) throws ReflectiveOperationException {
        // The field is not public, so reflection reads it, and it is only filled once onCreate has
        // run.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin(service);
    }

    Answers execute(String service, String action, Object... args) throws Exception {
        Answers answers = new Answers();
        plugin(service).execute(action, new JSONArray(args), answers);
        return answers;
    }

    static class Answers extends CallbackContext {
        final List<String> results = new ArrayList<>();

        Answers() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // getStatus gives the enum ordinal, which is turned back into its name here.
            // getMessage gives JSON text, so string messages appear quoted, as in OK "OK".
            results.add(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        }
    }
}

/*
 * Robolectric tests of the LocationPlugin service, called through Host. They cover map-app
 * detection, the location action with its runtime-permission round trip, jumps to three map apps
 * by view intent, and refusal of unknown actions. Installed apps are faked through the shadow
 * package manager and the GPS fix through the shadow LocationManager. Robolectric shows no
 * permission dialog, so results are delivered by hand, and answers that depend on posted work only
 * appear after the main looper is idled.
 */
package com.welnevan.hdb.HDBApp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {
    /**
     * Order matters: entry i pairs with uris[i] and names[i] in the tests below.
     */
    private static final String[] JUMPS = {"jumpToBaidu", "jumpToGaode", "jumpToTencent"};
    private static final String POINT = "{\"latitude\":39.9,\"longitude\":116.4}";
    /**
     * The location failure answer: status ERROR with a JSON-quoted message.
     */
    private static final String FAILED = "ERROR \"获取位置信息失败\"";
    private final Host host = new Host();

    /**
     * Registers one PackageInfo per name, with only the package name set.
     */
    private void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(host.activity.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Plays the user's part in the permission round trip. It asserts the plugin asked for coarse
     * then fine location in one request and feeds back the given grant codes. It then idles the
     * main looper so work posted in response runs before the caller inspects answers.
     */
    private void answerPermissions(int coarse, int fine) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, request.requestedPermissions);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {coarse, fine});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detectThirdMapAppAnswersTheInstalledMapApps() throws Exception {
        // The Gaode package is left out, so only Baidu and Tencent are answered, in that order.
        install("com.baidu.BaiduMap", "com.tencent.map");
        assertEquals(asList("OK [{\"id\":\"baidu\",\"name\":\"百度地图\"},{\"id\":\"tencent\",\"name\":\"腾讯地图\"}]"),
                host.execute("LocationPlugin", "detectThirdMapApp").results);
    }

    @Test
    public void locationAsksForPermissionsThenAnswersTheGpsFix() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // The fix is set on the GPS provider only, so the passing answer shows the lookup used
        // GPS.
        shadowOf(host.activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Host.Answers answers = host.execute("LocationPlugin", "location");
        // Granting changes what permission checks report, while answerPermissions only delivers
        // the result callback.
        shadowOf(host.activity).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // Exactly one answer, carrying the fixed text in place of a city name.
        assertEquals(asList("OK {\"latitude\":39.9,\"longitude\":116.4,\"city\":\"无法定位当前城市\"}"), answers.results);
    }

    @Test
    public void locationFailsOnADeniedPermissionOrNoFix() throws Exception {
        Host.Answers denied = host.execute("LocationPlugin", "location");
        // Denying fine location alone is enough to get the failure answer.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(asList(FAILED), denied.results);
        shadowOf(host.activity).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // With permissions granted beforehand, the answer arrives after idling the looper and
        // fails because no last known fix was set.
        Host.Answers noFix = host.execute("LocationPlugin", "location");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(FAILED), noFix.results);
    }

    @Test
    public void jumpsOpenTheInstalledMapAppAtThePoint() throws Exception {
        // Regexes over the intent data, one per app's URI format, each requiring the POINT
        // coordinates. The unescaped dots match any character.
        String[] uris = {"baidumap://.*location=39.9,116.4", "androidamap://.*&dlat=39.9&dlon=116.4&.*", "qqmap://.*&tocoord=39.9,116.4&.*"};
        install("com.baidu.BaiduMap", "com.autonavi.minimap", "com.tencent.map");
        for (int i = 0; i < JUMPS.length; i++) {
            assertEquals(asList("OK \"OK\""), host.execute("LocationPlugin", JUMPS[i], POINT).results);
            // getNextStartedActivity removes the intent it returns, so each pass checks only its
            // own jump.
            Intent intent = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().matches(uris[i]));
        }
    }

    @Test
    public void jumpsFailWithoutTheMapAppOrALongitude() throws Exception {
        String[] names = {"百度", "高德", "腾讯"};
        for (int i = 0; i < JUMPS.length; i++) {
            assertEquals(asList("ERROR \"没有安装" + names[i] + "地图\""), host.execute("LocationPlugin", JUMPS[i], POINT).results);
        }
        // None of the refused jumps may have started an activity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        install("com.baidu.BaiduMap");
        // With Baidu installed the install check passes, so the missing longitude escapes execute
        // as a JSONException rather than an ERROR answer.
        assertThrows(JSONException.class, () -> host.execute("LocationPlugin", "jumpToBaidu", "{\"latitude\":39.9}"));
    }

    @Test
    public void otherActionsAreNotHandled() throws Exception {
        // Calls the plugin directly because only execute's return shows the action is unknown;
        // Cordova's bridge treats false as an invalid action.
        assertFalse(host.plugin("LocationPlugin").execute("navigate", new JSONArray(), new Host.Answers()));
    }
}

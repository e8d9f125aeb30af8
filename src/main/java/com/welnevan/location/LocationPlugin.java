/*
 * A Cordova plugin that routes JavaScript actions by name. "location" asks the Baidu
 * LocationClient for a position, requesting location permissions first when needed, and answers
 * with latitude, longitude and city. "detectThirdMapApp" lists which of three map apps are
 * installed, and the three jump actions open one of them at a given coordinate. execute stores its
 * caller in fields that the asynchronous listener and the permission callback read later. The
 * client is built on the first location request and reused after that, and unknown actions return
 * false.
 */
package com.welnevan.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends CordovaPlugin {
    private static final String TAG = "LocationPlugin";
    /**
     * Passed to requestPermissions; onRequestPermissionResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_PERMISSION_CODE = 100;
    private CallbackContext callbackContext = null;
    /**
     * Caller of the pending "location" request, kept apart from callbackContext because the answer
     * arrives later from the listener or the permission callback.
     */
    private CallbackContext locationCallbackContext = null;
    /**
     * Null until the first location request; performGetLocation then creates it and keeps it for
     * reuse.
     */
    private LocationClient mLocationClient = null;
    /**
     * Each fix is reported once, to the most recent location caller, and then the client is
     * stopped, so every "location" call gets one result per start().
     */
    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (locationCallbackContext != null) {
                try {
                    // Only these three result types count as failures; any other type is returned
                    // as a fix with whatever coordinates it carries.
                    if (bdLocation.getLocType() == BDLocation.TypeServerError
                            || bdLocation.getLocType() == BDLocation.TypeNetWorkException
                            || bdLocation.getLocType() == BDLocation.TypeCriteriaException) {
                        locationCallbackContext.error("获取位置信息失败");
                    } else {
                        JSONObject json = new JSONObject();
                        json.put("latitude", bdLocation.getLatitude());
                        json.put("longitude", bdLocation.getLongitude());
                        // A missing city is replaced with a fixed message, so the "city" key is
                        // always present in a successful reply.
                        if (bdLocation.getCity() != null) {
                            json.put("city", bdLocation.getCity());
                        } else {
                            json.put("city", "无法定位当前城市");
                        }
                        Log.i(TAG, json.toString());
                        locationCallbackContext.success(json);
                    }
                } catch (JSONException e) {
                    locationCallbackContext.error("获取位置信息失败");
                    e.printStackTrace();
                } finally {
                    // Runs even after a JSONException, so the client is stopped after every
                    // reported result and the next start() begins a fresh request.
                    mLocationClient.stop();
                }
            }
        }
    };

    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Overwritten on every call; a pending fix keeps its own caller in locationCallbackContext.
        this.callbackContext = callbackContext;
        if (action.equals("location")) {
            this.locationCallbackContext = callbackContext;
            // On Android 6.0 and later, a missing permission sends the request through
            // requestPermission; the location lookup then starts from onRequestPermissionResult
            // instead of here.
            if (!this.needsToAlertForRuntimePermission()) {
                this.performGetLocation();
            } else {
                this.requestPermission();
            }
        } else if (action.equals("detectThirdMapApp")) {
            this.detectThirdMapApp();
        } else {
            // Each jump action expects args[0] to be a JSON string, not an object, for example
            // "{\"latitude\":39.9,\"longitude\":116.4}". A missing key makes getDouble throw a
            // JSONException, which leaves execute.
            Double lat;
            Double lng;
            String coordinate;
            JSONObject corr;
            if (action.equals("jumpToBaidu")) {
                coordinate = args.getString(0);
                corr = new JSONObject(coordinate);
                lat = corr.getDouble("latitude");
                lng = corr.getDouble("longitude");
                this.jumpToBaidu(lat,lng);
            } else if (action.equals("jumpToGaode")) {
                coordinate = args.getString(0);
                corr = new JSONObject(coordinate);
                lat = corr.getDouble("latitude");
                lng = corr.getDouble("longitude");
                this.jumpToGaode(lat,lng);
            } else if (action.equals("jumpToTencent")) {
                coordinate = args.getString(0);
                corr = new JSONObject(coordinate);
                lat = corr.getDouble("latitude");
                lng = corr.getDouble("longitude");
                this.jumpToTencent(lat,lng);
            } else {
                // Returning false tells Cordova that the action name was not recognised.
                return false;
            }
        }

        return true;
    }

    private boolean needsToAlertForRuntimePermission() {
        // Below API 23, permissions are granted at install time, so this is false there. Above
        // that level, lacking either the coarse or the fine permission is enough to need a prompt.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && (!cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || !cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private void requestPermission() {
        // Only the permissions still missing are requested. The list is never empty here, because
        // this is called only when needsToAlertForRuntimePermission found one missing.
        ArrayList<String> permissionsToRequire = new ArrayList<>();
        if (!cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionsToRequire.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsToRequire.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        cordova.requestPermissions(this, REQUEST_PERMISSION_CODE, permissionsToRequire.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Results that arrive with no pending location caller are dropped.
        if (locationCallbackContext != null) {
            if (requestCode == REQUEST_PERMISSION_CODE) {
                // A single denied entry fails the whole request and ends the method without
                // starting location.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        Log.e(TAG, "请求权限被拒绝");
                        locationCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                                "获取位置信息失败"));
                        return;
                    }
                }
                // 所有权限都被允许
                performGetLocation();
            }
        }
    }

    private void performGetLocation() {
        // The listener and options are attached only once, when the client is built; later calls
        // just start it again.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(this.webView.getContext());
            mLocationClient.registerLocationListener(locationListener);
            mLocationClient.setLocOption(initLocationClientOption());
        }
        mLocationClient.start();
    }

    private LocationClientOption initLocationClientOption() {
        LocationClientOption option = new LocationClientOption();
        // Address lookup is turned on so the listener can read the city.
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        return option;
    }

    /**
     * 探测已安装的地图应用
     */
    private void detectThirdMapApp() throws JSONException {
        // callbackContext here is the caller of the same execute call that led to this method.
        if (callbackContext != null) {
            JSONArray apps = new JSONArray();
            // Each installed app adds one {id, name} object, in the order Baidu, Gaode, Tencent.
            // If none is installed, the reply is an empty array.
            if (isAppInstalled(this.webView.getContext(), "com.baidu.BaiduMap")) {
                JSONObject baidu = new JSONObject();
                baidu.put("id", "baidu");
                baidu.put("name", "百度地图");
                apps.put(baidu);
            }
            if (isAppInstalled(this.webView.getContext(), "com.autonavi.minimap")) {
                JSONObject gaode = new JSONObject();
                gaode.put("id", "iosamap");
                gaode.put("name", "高德地图");
                apps.put(gaode);
            }
            if (isAppInstalled(this.webView.getContext(), "com.tencent.map")) {
                JSONObject tencent = new JSONObject();
                tencent.put("id", "tencent");
                tencent.put("name", "腾讯地图");
                apps.put(tencent);
            }

            Log.i(TAG, "安装的app: " + apps);
            callbackContext.success(apps);
        }
    }

    /**
     * 跳转到百度地图进行定位
     */
    private void jumpToBaidu(Double lat, Double lng) {
        if (isAppInstalled(this.webView.getContext(), "com.baidu.BaiduMap")) {
            Intent naviIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/geocoder?location=" + lat + "," + lng));
            this.cordova.getActivity().startActivity(naviIntent);
            // Success is sent as soon as the activity is started, without waiting for the map app.
            callbackContext.success();
        } else {
            callbackContext.error("没有安装百度地图");
        }
    }

    /**
     * 跳转到高德地图进行定位
     */
    private void jumpToGaode(Double lat, Double lng) {
        if (isAppInstalled(this.webView.getContext(), "com.autonavi.minimap")) {
            // The start latitude and longitude are left empty, so only the destination is filled
            // in from lat and lng.
            Intent naviIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://route?sourceApplication=appName" + "&slat=" + "&slon=" + "&sname=我的位置" + "&dlat=" + lat + "&dlon=" + lng + "&dname=目的地" + "&dev=0" + "&t=2"));
            this.cordova.getActivity().startActivity(naviIntent);
            callbackContext.success();
        } else {
            callbackContext.error("没有安装高德地图");
        }
    }

    /**
     * 跳转到腾讯地图进行定位
     */
    private void jumpToTencent(Double lat, Double lng) {
        if (isAppInstalled(this.webView.getContext(), "com.tencent.map")) {
            // The start coordinate is left empty; the target is written as "lat,lng", for example
            // tocoord=39.9,116.4.
            Intent naviIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("qqmap://map/routeplan?type=drive&from=" + "&fromcoord=" + "&to=目的地&tocoord=" + lat + "," + lng + "&policy=0&referer=appName"));
            this.cordova.getActivity().startActivity(naviIntent);
            callbackContext.success();
        } else {
            callbackContext.error("没有安装腾讯地图");
        }
    }

    /**
     * 给定包名，判断是否应用已经安装
     */
    private boolean isAppInstalled(Context context, String packagename) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed; the
        // catch leaves packageInfo null, so the method returns false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // 没安装
            e.printStackTrace();
        }
        if (packageInfo == null) {
            // 没安装
            return false;
        } else {
            return true;
        }
    }

}

// Stands in for Baidu's location SDK, which needs a device and Baidu's servers: the fix comes from
// Android's LocationManager and the city from its Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        // Posts a single last-known-location lookup to the main looper instead of starting Baidu's
        // location service.
        handler.post(this::locate);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    private void locate() {
        String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the cached last fix is read and no fresh one is requested, so tests must set it
        // beforehand.
        Location fix = manager.getLastKnownLocation(provider);
        BDLocation location;
        if (fix == null) {
            location = new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null);
        } else {
            int type = option.openGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
            location = new BDLocation(type, fix.getLatitude(), fix.getLongitude(), city(fix));
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private String city(Location fix) {
        if (!option.needAddress) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getLocality();
        } catch (IOException e) {
            return null;
        }
    }
}

// Stand-in for the Tencent location SDK (com.tencent.map.geolocation), which can't run here:
// it takes fixes from Android's LocationManager (the GPS provider) and hands each on to the listener.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class TencentLocationManager {
    private final LocationManager locationManager;

    private TencentLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TencentLocationManager getInstance(Context context) {
        return new TencentLocationManager(context);
    }

    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                listener.onLocationChanged(new TencentLocation() {
                    public double getLatitude() {
                        return location.getLatitude();
                    }

                    public double getLongitude() {
                        return location.getLongitude();
                    }
                }, 0, "");
            }
        });
        return 0;
    }
}

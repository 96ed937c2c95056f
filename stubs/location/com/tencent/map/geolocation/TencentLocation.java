// Stand-in for the Tencent location SDK: a fix, as TencentLocationManager hands it on.
package com.tencent.map.geolocation;

public interface TencentLocation {
    double getLatitude();

    double getLongitude();
}

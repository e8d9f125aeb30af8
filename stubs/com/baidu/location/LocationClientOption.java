// Stands in for Baidu's location SDK, which needs a device and Baidu's servers.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    boolean needAddress;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}

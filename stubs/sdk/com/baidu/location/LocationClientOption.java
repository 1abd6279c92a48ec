// Stand-in for the location SDK: the options of LocationClient. Only isNeedAddress has an effect
// (it asks the Geocoder for country and city).
package com.baidu.location;

public class LocationClientOption {
	boolean isNeedAddress;

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
	}
}

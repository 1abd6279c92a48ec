// Stand-in for the location SDK: receives the fixes LocationClient delivers.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}

// Stand-in for the location SDK: after start, requestLocation takes Android's newest last known
// fix (any provider) and, when the option asks for an address, the Geocoder's country and city
// (left null when there is no Geocoder or no address), and hands them to the registered listeners
// on the main thread. Nothing is delivered without a fix or to a listener unregistered by then;
// after stop, requestLocation does nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private Context context;
	private LocationClientOption option = new LocationClientOption();
	private ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		// Only sets the flag, so nothing is located or delivered until requestLocation is called,
		// whereas the Baidu SDK's start begins locating by itself.
		started = true;
	}

	public void stop() {
		started = false;
	}

	public void requestLocation() {
		if (!started) {
			return;
		}
		final boolean needAddress = option.isNeedAddress;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Location fix = lastKnownFix();
				if (fix == null) {
					// Without a fix no listener is called at all, whereas the Baidu SDK still
					// calls back with a BDLocation whose location type marks the failure.
					return;
				}
				String country = null;
				String city = null;
				if (needAddress && Geocoder.isPresent()) {
					try {
						List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
						if (addresses != null && !addresses.isEmpty()) {
							country = addresses.get(0).getCountryName();
							city = addresses.get(0).getLocality();
						}
					} catch (Exception e) {
					}
				}
				final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), country, city);
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
							listener.onReceiveLocation(location);
						}
					}
				});
			}
		}.start();
	}

	private Location lastKnownFix() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException e) {
			}
		}
		return newest;
	}
}

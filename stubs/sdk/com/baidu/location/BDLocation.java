// Stand-in for the location SDK: one fix, with country and city when an address was found.
package com.baidu.location;

public class BDLocation {
	private double latitude;
	private double longitude;
	private String country;
	private String city;

	BDLocation(double latitude, double longitude, String country, String city) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.country = country;
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}
}

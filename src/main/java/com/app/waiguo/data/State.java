/*
 * Holds a state name and its list of City entries; ParseUtils gives each State an empty list
 * before adding cities.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class State {
	private String name;
	private ArrayList<City> cities;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<City> getCities() {
		return cities;
	}

	public void setCities(ArrayList<City> cities) {
		this.cities = cities;
	}
}

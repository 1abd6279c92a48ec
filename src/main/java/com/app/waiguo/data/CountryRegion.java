/*
 * A country or region with its name and a list of State entries. Both are set through setters, and
 * the list is handed out as it is, not copied.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class CountryRegion {
	private String name;
	private ArrayList<State> states;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<State> getStates() {
		return states;
	}

	public void setStates(ArrayList<State> states) {
		this.states = states;
	}
}

/*
 * Streams the asset file through an XmlPullParser and reacts only to start tags. It keeps the
 * latest CountryRegion and State as cursors, so each State joins the country opened most recently
 * before it and each City joins the latest State, whatever the nesting. Only the Name attribute is
 * read, and any error stops the walk with the lists built so far returned.
 */
package com.app.waiguo.util;

import android.content.Context;
import android.util.Xml;

import com.app.waiguo.data.City;
import com.app.waiguo.data.CountryRegion;
import com.app.waiguo.data.State;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a region list from assets: &lt;Location&gt; holding &lt;CountryRegion Name Code&gt;, each with
 * &lt;State Name Code&gt; (Name may be missing) holding &lt;City Name Code&gt;. Every country and state
 * gets a list, empty when it has no children.
 */
public class ParseUtils {

	public ArrayList<CountryRegion> getCountryRegions(Context context, String fileName) {
		ArrayList<CountryRegion> countryRegions = new ArrayList<CountryRegion>();
		// Cursors for the parent of the next State and City; they stay null until a CountryRegion
		// tag and a State tag have been seen.
		CountryRegion countryRegion = null;
		State state = null;
		try {
			InputStream in = context.getAssets().open(fileName);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					// Read for every start tag, including tags not handled below; null when the
					// attribute is absent.
					String name = parser.getAttributeValue(null, "Name");
					if ("CountryRegion".equals(tag)) {
						countryRegion = new CountryRegion();
						countryRegion.setName(name);
						countryRegion.setStates(new ArrayList<State>());
						// Added before its states are read, so a partly parsed file still returns
						// this country.
						countryRegions.add(countryRegion);
					} else if ("State".equals(tag)) {
						state = new State();
						state.setName(name);
						state.setCities(new ArrayList<City>());
						countryRegion.getStates().add(state);
					} else if ("City".equals(tag)) {
						City city = new City();
						city.setName(name);
						state.getCities().add(city);
					}
				}
				// Moves to the next event; text, end tags and unhandled tags are passed over.
				eventType = parser.next();
			}
			in.close();
		} catch (Exception e) {
			// Any IO or XML error ends parsing here, and the caller gets the countries read so
			// far, or an empty list if the file could not be opened.
			e.printStackTrace();
		}
		return countryRegions;
	}
}

/*
 * Util parses assets/nationality.json into this class with Gson and keeps its result list.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class NationalityResponse {
	private ArrayList<NationalityEntity> result;

	public ArrayList<NationalityEntity> getResult() {
		return result;
	}
}

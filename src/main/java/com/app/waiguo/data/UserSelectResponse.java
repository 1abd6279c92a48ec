/*
 * Holds two lists, goodat of GoodLanguage and learning of Learning, and has no error code.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class UserSelectResponse {
	private ArrayList<GoodLanguage> goodat;
	private ArrayList<Learning> learning;

	public ArrayList<GoodLanguage> getGoodat() {
		return goodat;
	}

	public ArrayList<Learning> getLearning() {
		return learning;
	}
}

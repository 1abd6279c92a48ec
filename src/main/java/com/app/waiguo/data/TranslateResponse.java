/*
 * Wraps a list of TranslateEntity results under trans_result.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class TranslateResponse {
	private ArrayList<TranslateEntity> trans_result;

	public ArrayList<TranslateEntity> getTrans_result() {
		return trans_result;
	}
}

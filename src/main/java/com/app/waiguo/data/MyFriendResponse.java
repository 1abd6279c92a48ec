/*
 * Collects friend lists into one outer list that only grows.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

/**
 * The friend lists of friend/get, one per language group, in the order they were added.
 */
public class MyFriendResponse {
	/**
	 * Starts empty and is never null; getArrayList returns this same list, so changes made through
	 * it show here.
	 */
	private ArrayList<ArrayList<MyFriendEntity>> arrayList = new ArrayList<ArrayList<MyFriendEntity>>();

	public void addArrayList(ArrayList<MyFriendEntity> list) {
		arrayList.add(list);
	}

	public ArrayList<ArrayList<MyFriendEntity>> getArrayList() {
		return arrayList;
	}
}

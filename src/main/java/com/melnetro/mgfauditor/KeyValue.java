/*
 * Pairs a key with a display value, read from a flat JSON object and passable through a Parcel.
 * toString returns the value, so anything that renders an item as text shows the value while the
 * key identifies it. sort and list read every member of a JSON object; sort then orders the items
 * by value. findByKey picks one item by key, and filter keeps the items whose keys appear in a
 * comma-separated list.
 */
package com.melnetro.mgfauditor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue implements Comparator<KeyValue>, Comparable<KeyValue>, Parcelable {
	String sKey;
	String sValue;

	public KeyValue(String sKey, String sValue) {
		this.sKey = sKey;
		this.sValue = sValue;
	}

	public String getKey() {
		return sKey;
	}

	public String getValue() {
		return sValue;
	}

	public void setValue(String sValue) {
		this.sValue = sValue;
	}

	@Override
	public String toString() {
		return sValue;
	}

	/**
	 * Natural order compares values case-sensitively, e.g. "Zeta" sorts before "alpha"; compare
	 * below ignores case instead.
	 */
	@Override
	public int compareTo(KeyValue kvCompare) {
		return this.sValue.compareTo(kvCompare.getValue());
	}

	@Override
	public int compare(KeyValue kvLhs, KeyValue kvRhs) {
		return kvLhs.getValue().compareToIgnoreCase(kvRhs.getValue());
	}

	/**
	 * Malformed JSON gives an empty list; each member's value is read as a string whatever its
	 * JSON type.
	 */
	public static List<KeyValue> sort(String sJsonData) {
		List<KeyValue> kvData = new ArrayList<KeyValue>();

		try {
			JSONObject jsonData = new JSONObject(sJsonData);
			Iterator<?> iKeys = jsonData.keys();

			//Reading Data Items From JSON String
			while (iKeys.hasNext()) {
				String sKey = (String)iKeys.next();
				String sValue = jsonData.getString(sKey);

				try {
					sValue = new String(sValue.getBytes(), "UTF-8");
				} catch(Exception e) {
				}

				KeyValue kvSample = new KeyValue(sKey, sValue);

				kvData.add(kvSample);
			}
		} catch (JSONException jeException) {
		}

		//Sorting Data By Its Value
		Collections.sort(kvData);

		return kvData;
	}

	/**
	 * Same reading as sort, without the sorting step.
	 */
	public static List<KeyValue> list(String sJsonData) {
		List<KeyValue> kvData = new ArrayList<KeyValue>();

		try {
			JSONObject jsonData = new JSONObject(sJsonData);
			Iterator<?> iKeys = jsonData.keys();

			//Reading Data Items From JSON String
			while (iKeys.hasNext()) {
				String sKey = (String)iKeys.next();
				String sValue = jsonData.getString(sKey);

				try {
					sValue = new String(sValue.getBytes(), "UTF-8");
				} catch(Exception e) {
				}

				KeyValue kvSample = new KeyValue(sKey, sValue);

				kvData.add(kvSample);
			}
		} catch (JSONException jeException) {
		}

		return kvData;
	}

	/**
	 * Matches keys case-insensitively and returns the first hit; no match, a null list or a null
	 * key met along the way returns null.
	 */
	public static KeyValue findByKey(String sKey, List<KeyValue> kvList) {
		try {
			for (int i=0; i<kvList.size(); i++) {
				if (kvList.get(i).getKey().equalsIgnoreCase(sKey)) {
					return kvList.get(i);
				}
			}
		} catch(Exception e) {
		}

		return null;
	}

	/**
	 * Splits sKeys on commas and drops whitespace around each comma, e.g. "a, b ,c" gives a, b and
	 * c; spaces at the very start or end of the string stay. Keys match case-sensitively and the
	 * result keeps the order of kvLists.
	 */
	public static List<KeyValue> filter(List<KeyValue> kvLists, String sKeys) {
		List<String> lsKeys = Arrays.asList(sKeys.split("\\s*,\\s*"));
		List<KeyValue> kvFilteredList = new ArrayList<KeyValue>();

		for (int i=0; i<kvLists.size(); i++) {
			if (lsKeys.contains(kvLists.get(i).getKey())) {
				kvFilteredList.add(kvLists.get(i));
			}
		}

		return kvFilteredList;
	}

	// Parcelling part
	public KeyValue(Parcel in){
		this.sKey = in.readString();
		this.sValue = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sKey);
		dest.writeString(sValue);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public KeyValue createFromParcel(Parcel in) {
		    return new KeyValue(in); 
		}

		public KeyValue[] newArray(int size) {
		    return new KeyValue[size];
		}
	};
}

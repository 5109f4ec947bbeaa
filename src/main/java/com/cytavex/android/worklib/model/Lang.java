package com.cytavex.android.worklib.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain language record filled from JSON; instances sort by name.
 */
public class Lang implements Comparable<Lang> {
	private String id;
	private String isoCode;
	private String name;
	private String nameLocale;

	/**
	 * Keys are read in this order and the first missing one stops parsing: the exception is only
	 * printed, and that field and every later one stay null.
	 */
	public Lang(JSONObject jo) {
		try {
			id = jo.getString("id");
			isoCode = jo.getString("isoCode");
			name = jo.getString("name");
			nameLocale = jo.getString("nameLocale");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public String getName() {
		return name;
	}

	/**
	 * The language's name in that language itself, e.g. "Deutsch".
	 */
	public String getNameLocale() {
		return nameLocale;
	}

	/**
	 * Ordering uses name alone, so both sides need it set.
	 */
	@Override
	public int compareTo(Lang another) {
		return name.compareTo(another.name);
	}
}

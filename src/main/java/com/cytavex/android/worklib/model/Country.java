/*
 * Holds one region's names, codes and id. It is filled either field by field through the setters
 * or in one step from a JSON object. Instances compare by the regionNameTran string, so sorting a
 * list of them orders it by that name.
 */
package com.cytavex.android.worklib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Country implements Comparable<Country> {
	private String regionName;
	private String regionCode;
	private String regionNameTran;
	private String regionNameLocal;
	private String id;
	private String isoCode2;
	private String isoCode3;

	public Country() {
	}

	/**
	 * Every key is read with getString, so a missing key throws. The exception is caught below and
	 * the constructor returns with that field and every later one still null, while earlier fields
	 * stay set.
	 */
	public Country(JSONObject jo) {
		try {
			setRegionName(jo.getString("regionName"));
			// Despite its spelling, setRegioneCode writes the regionCode field, and getRegioneCode
			// reads it back.
			setRegioneCode(jo.getString("regionCode"));
			setRegionNameTran(jo.getString("regionNameTran"));
			setRegionNameLocal(jo.getString("regionNameLocal"));
			setId(jo.getString("id"));
			setIsoCode2(jo.getString("isoCode2"));
			setIsoCode3(jo.getString("isoCode3"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public String getRegioneCode() {
		return regionCode;
	}

	public void setRegioneCode(String regioneCode) {
		this.regionCode = regioneCode;
	}

	public String getRegionNameLocal() {
		return regionNameLocal;
	}

	public void setRegionNameLocal(String regionNameLocal) {
		this.regionNameLocal = regionNameLocal;
	}

	public String getRegionNameTran() {
		return regionNameTran;
	}

	public void setRegionNameTran(String regionNameTran) {
		this.regionNameTran = regionNameTran;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIsoCode2() {
		return isoCode2;
	}

	public void setIsoCode2(String isoCode2) {
		this.isoCode2 = isoCode2;
	}

	public String getIsoCode3() {
		return isoCode3;
	}

	public void setIsoCode3(String isoCode3) {
		this.isoCode3 = isoCode3;
	}

	@Override
	public int compareTo(Country another) {
		// Uses String.compareTo, so the ordering is case-sensitive and by UTF-16 code unit. A null
		// regionNameTran on this object, or on the other object, throws NullPointerException, so
		// both must be set before sorting.
		return this.regionNameTran.compareTo(another.regionNameTran);
	}

}

/*
 * Describes a payment term by id, title, an optional dpTermId and status, plus two flags,
 * isChecked and added. It is Parcelable so Android can pass it between components. The Parcel
 * constructor reads the six values in the same order writeToParcel writes them, and CREATOR links
 * the two.
 */
package com.cytavex.android.worklib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentTerms implements Parcelable {
	String id;
	String title;
	String dpTermId;
	/**
	 * Public, so callers set it directly without a setter; it is parcelled along with the other
	 * fields.
	 */
	public boolean isChecked;
	boolean added;
	String status;
	
	public PaymentTerms(String id, String title){
		this.id = id;
		this.title = title;
	}
	
	public PaymentTerms(String id, String title, String dpTermId){
		this.id = id;
		this.title = title;
		this.dpTermId = dpTermId;
	}
	
	/**
	 * Sets only status; id, title and dpTermId stay null.
	 */
	public PaymentTerms(String status){
		setStatus(status);
	}
	
	public void setId(String id){
		this.id = id;
	}
	public String getId(){
		return id;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public String getTitle(){
		return title;
	}
	public void setDpTermID(String dpTermId){
		this.dpTermId = dpTermId;
	}
	public String getDpTermId(){
		return dpTermId; 
	}
	
	public void setStatus(String status){
		this.status = status;
	}
	
	public String getStatus(){
		return status;
	}
	
	public void setAdded(boolean added){
		this.added = added;
	}
	public boolean isAdded(){
		return added;
	}

	protected PaymentTerms(Parcel in) {
		id = in.readString();
		title = in.readString();
		dpTermId = in.readString();
		status = in.readString();
		// Each boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte
		// reads back as true.
		isChecked = in.readByte() != 0;
		added = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(dpTermId);
		dest.writeString(status);
		dest.writeByte((byte) (isChecked ? 1 : 0));
		dest.writeByte((byte) (added ? 1 : 0));
	}

	public static final Parcelable.Creator<PaymentTerms> CREATOR = new Parcelable.Creator<PaymentTerms>() {
		@Override
		public PaymentTerms createFromParcel(Parcel in) {
			return new PaymentTerms(in);
		}

		@Override
		public PaymentTerms[] newArray(int size) {
			return new PaymentTerms[size];
		}
	};
}

/*
 * Holds an ordered list of PaymentTerms with a status string and a balance string, answers lookups
 * by index, id or title, and passes between Android components as a Parcelable. Title lookups can
 * shorten a title to the text before its first semicolon, and the balance getter drops trailing
 * zero decimals. Whether any term's id equals Constants.MYBALANCE_ID is scanned once and cached in
 * withMyBalance. The parcel carries that cached answer, so the write order in writeToParcel and
 * the read order in the Parcel constructor must match.
 */
package com.cytavex.android.worklib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytavex.android.worklib.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaymentTermsList implements Parcelable {
	String status;
	String balance;
	List<PaymentTerms> terms = new ArrayList<PaymentTerms>();
	/**
	 * Null until haveMyBalance runs or the Parcel constructor fills it; isWithMyBalance reads it
	 * without scanning and gives false while it is null.
	 */
	private AtomicBoolean withMyBalance;
	
	public void setStatus( String status ) {
		this.status = status;
	}
	
	public String getStatus() {
		return status;
	}
	
	public int getCount( ) {
		return terms == null ? 0 : terms.size(); 
	}
	
	public void addTerm( PaymentTerms term ) {
		terms.add( term );
	}
	
	public PaymentTerms getTerms( int i ) {
		return terms.get( i );
	}
	
	/**
	 * With cutBody, keeps the text before the first ";" only when it sits at index 3 or later:
	 * "Card; fee" is cut at 4 to "Card", while "AB;x" (index 2) or a title with no ";" (index -1)
	 * comes back whole.
	 */
	public String getTermTitle( int num, boolean cutBody ) {
		String hint;
		if( !cutBody ) {
			hint = terms.get( num ).title;
		}
		else {
			int end = terms.get( num ).title.indexOf( ";" );
			if( end < 3 ) end = terms.get( num ).title.length();
			hint = terms.get( num ).title.substring( 0, end );
		}
		
		return hint;
	}
	
	public String getId( int num ) {
		return terms.get( num ).id;
	}
	
	public String getDpTermId( int num ) {
		return terms.get( num ).getDpTermId();
	}
	
	/**
	 * Compares full, uncut titles and returns the first match's id, or null when no title matches.
	 */
	public String findIdByTitle( String title ) {
		for( int i = 0; i < getCount(); i++ ) {
			if(  getTermTitle( i, false ).equals(  title ) ) {
				return getId( i );
			}
		}
		return null;
	}
	
	/**
	 * Returns "*unknown" rather than null when no id matches.
	 */
	public String findTitleById( String id, boolean cutBody ) {
		for( int i = 0; i < getCount(); i++ ) {
			if( getId( i ).equals( id ) ) {
				return getTermTitle( i, cutBody );
			}
		}
		return "*unknown";
	}
	
	// result is computed once and cached in withMyBalance
	public boolean haveMyBalance() {
	  if (withMyBalance == null) {
	    withMyBalance = new AtomicBoolean(true);

	    for (int i = 0; i < terms.size(); i++) {
	      if (terms.get(i).getId().equals(Constants.MYBALANCE_ID)) {
	        withMyBalance.set(true);
	        return true;
	      }
	    }
	    withMyBalance.set(false);
	    return false;
	  } else {
	    return withMyBalance.get();
	  }
	}
	
	/**
	 * Returns 0, the first index, when no id matches.
	 */
	public int findPositionById( String id ) {
		for( int i = 0; i < getCount(); i++ ) {
			if( getId( i ).equals( id ) ) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Returns the backing list itself, so changes made through it change this object.
	 */
	public List< PaymentTerms > getTermsList() {
		return terms;
	}

	public void setBalance (String balance) {
		this.balance = balance;
	}
	
	/**
	 * Null gives "0". Only decimals longer than three characters are trimmed, so "100" and "1000"
	 * stay as they are.
	 */
	public String getBalance () {
		if (balance == null) return "0";
		// For example "10.0" has four characters and a dot; its last two are ".0", its last is "0"
		// and it ends with ".0", so two are cut, giving "10".
		if (balance.length() > 3 && balance.contains(".")) {
			if(balance.substring(balance.length() - 2, balance.length()).equals("00")) {
				// if balance == 45.00, return 45
				return balance.substring(0, balance.length() - (balance.endsWith(".00") ? 3 : 2));
			} else 
			if(balance.substring(balance.length() - 1, balance.length()).equals("0")) {
				// if balance == 45.90, return 45.9
				return balance.substring(0, balance.length() - (balance.endsWith(".0") ? 2 : 1));
			}
		}
		return balance;
	}
	
	public PaymentTerms getTermById(String id) {
		if(terms != null) {
			for(PaymentTerms pTerm: terms) {
				if(pTerm.getId().equals(id)) {
					return pTerm;
				}
			}
		}
		return null;
	}
	
	public boolean isWithMyBalance() {
		return withMyBalance != null ? withMyBalance.get() : false;
	}
	
	public PaymentTermsList( ) {
		super();
	}

	public static final Parcelable.Creator<PaymentTermsList> CREATOR = new Parcelable.Creator<PaymentTermsList>() {

		@Override
		public PaymentTermsList createFromParcel(Parcel source) {
			return new PaymentTermsList(source);
		}

		@Override
		public PaymentTermsList[] newArray(int size) {
			return new PaymentTermsList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);
		dest.writeString(balance);
		dest.writeList(terms);
		// The cache is computed before it is written, so the copy reports what a scan would.
		dest.writeByte(haveMyBalance() ? (byte) 1 : (byte) 0);
	}
	
	protected PaymentTermsList(Parcel in) {
		this.status = in.readString();
		this.balance = in.readString();
		this.terms = new ArrayList<PaymentTerms>();
		in.readList(this.terms, PaymentTerms.class.getClassLoader());
		// The stored flag becomes the cache, so haveMyBalance on the copy answers without
		// scanning.
		this.withMyBalance = new AtomicBoolean(in.readByte() == (byte) 1);
	}
}

/*
 * Holds a user's profile and session data as mutable fields read and written through getters and
 * setters. The data covers id, contact details, languages, token, password, birth date, payment
 * and three subscription flags. The only logic is getBirthDateFormated, which rewrites a stored
 * date in day-month-year order.
 */
package com.cytavex.android.worklib.model;

public class User {
	String status;
	int id;
	String email;
	String firstName;
	String lastName;
	String isoCountry;
	String phone;
	String codeLang;
	String booksLang;
	String msg;
	String token;
	int title;
	String password;
	String birhdate;
	String payment;

	/**
	 * The three subscription flags start false until their setters run.
	 */
	boolean subToBook = false;
	boolean subToMusic = false;
	boolean subToPruduct = false;

	public User() {
	}

	/**
	 * Sets only status; every other field stays null, 0 or false.
	 */
	public User(String serverError) {
		setStatus(serverError);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setFirsName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setIsoCountry(String iso) {
		this.isoCountry = iso;
	}

	public String getIsoCountry() {
		return isoCountry;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setCodeLang(String lang) {
		this.codeLang = lang;
	}

	public String getCodeLang() {
		return codeLang;
	}

	public void setBooksLang(String lang) {
		this.booksLang = lang;
	}

	public String getBooksLang() {
		return booksLang;
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public String getMessage() {
		return msg;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setTitle(int title) {
		this.title = title;
	}

	public int getTitle() {
		return title;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getPayment() {
		return payment;
	}

	public void setSubToBook(boolean subscribe) {
		this.subToBook = subscribe;
	}

	public boolean isSubscribeToBook() {
		return subToBook;
	}

	public void setSubToMusic(boolean subscribe) {
		this.subToMusic = subscribe;
	}

	public boolean isSubscribeToMusic() {
		return subToMusic;
	}

	public void setSubToProduct(boolean subscribe) {
		this.subToPruduct = subscribe;
	}

	public boolean isSubscribeToProduct() {
		return subToPruduct;
	}

	public void setPassword( String password ) {
		this.password = password;
	}
	
	public String getPassword( ) {
		return password;
	}
	
	public void setBirthDate( String birhdate ) {
		this.birhdate = birhdate;
	}
	
	public String getBirthDate() {
		return birhdate;
	}
	
	/**
	 * Returns null for a null date and returns the date unchanged when it equals unknownString;
	 * any other value is split at fixed character positions, not parsed.
	 */
	public String getBirthDateFormated(String unknownString) {
		if (birhdate == null) return null;
		if (birhdate.equals(unknownString)) return birhdate;
		
		// A dash before index 4, or no dash at all (index -1), means day first: "05-11-1990" gives
		// "05-11-1990", and "05/11/1990" gives the same because only positions are read. Otherwise
		// the year comes first: "1990-11-05" has its dash at 4 and becomes "05-11-1990".
		int index = birhdate.indexOf("-");
		String day, month, year;
		// Strings shorter than the fixed positions read below throw
		// StringIndexOutOfBoundsException.
		if (index < 4) {
			day   = birhdate.substring(0, 2);
			month = birhdate.substring(3, 5);
			year  = birhdate.substring(6);
		} else {
			year  = birhdate.substring(0, 4);
			month = birhdate.substring(5, 7);
			day   = birhdate.substring(8);
		}
		
		return day + "-" + month + "-" + year;
	}
}

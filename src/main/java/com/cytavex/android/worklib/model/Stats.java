/*
 * Holds five strings (status, bag count, balance, orders count, downloads count) filled through
 * setters or the full constructor; only getBalance reshapes its value, trimming zero decimals and
 * appending " €".
 */
package com.cytavex.android.worklib.model;

public class Stats {

	private String bagCount;
	private String balance;
	private String ordersCount;
	private String downloadsCount;
	private String status;

	public Stats() {
	}

	/**
	 * Status is the first argument here, although it is the last field; each argument goes through
	 * its setter.
	 */
	public Stats(String status, String bagCount, String balance, String ordersCount, String downloadsCount) {
		setStatus(status);
		setBagCount(bagCount);
		setBalance(balance);
		setOrdersCount(ordersCount);
		setDownloadsCount(downloadsCount);
	}

	public String getBagCount() {
		return bagCount;
	}

	public void setBagCount(String bagCount) {
		this.bagCount = bagCount;
	}

	/**
	 * Trims like PaymentTermsList.getBalance, then appends " €". Null gives "0 €", and "100" gives
	 * "100 €" because only decimals longer than three characters are trimmed.
	 */
	public String getBalance() {
		if (balance == null)
			return "0 €";
		// For example "7.10" ends in "10", not "00", but its last character is "0" and it does not
		// end in ".0", so one character is cut, giving "7.1 €".
		if (balance.length() > 3 && balance.contains(".")) {
			if (balance.substring(balance.length() - 2, balance.length())
					.equals("00")) {
				// if balance == 45.00, return 45
				return balance.substring(0, balance.length() - (balance.endsWith(".00") ? 3 : 2)) + " €";
			} else if (balance.substring(balance.length() - 1, balance.length())
					.equals("0")) {
				// if balance == 45.90, return 45.9
				return balance.substring(0, balance.length() - (balance.endsWith(".0") ? 2 : 1)) + " €";
			}
		}
		return balance + " €";
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getOrdersCount() {
		return ordersCount;
	}

	public void setOrdersCount(String ordersCount) {
		this.ordersCount = ordersCount;
	}

	public String getDownloadsCount() {
		return downloadsCount;
	}

	public void setDownloadsCount(String downloadsCount) {
		this.downloadsCount = downloadsCount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}

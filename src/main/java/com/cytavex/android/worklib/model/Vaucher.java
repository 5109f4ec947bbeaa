/*
 * Carries five strings (product id, node id, bitmap path, description and price) that the
 * constructor sets and that only getters expose; the class has no setters.
 */
package com.cytavex.android.worklib.model;

public class Vaucher {
	String prodId;
	String nodeId;
	String bitmapPath;
	String description;
	String price;

	public Vaucher(String prodId, String nodeId, String bitmapPath,
			String description, String price) {
		this.prodId = prodId;
		this.nodeId = nodeId;
		this.bitmapPath = bitmapPath;
		this.description = description;
		this.price = price;
	}

	public String getProdId() {
		return prodId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getBitmapPath() {
		return bitmapPath;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}

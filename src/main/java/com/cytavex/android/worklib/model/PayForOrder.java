/*
 * Carries one pay-for-order answer as plain fields behind getters and setters. Nothing here
 * parses, checks or copies them, so a field stays null until its setter runs, and each getter
 * returns whatever was last set.
 */
package com.cytavex.android.worklib.model;

/**
 * The shop server's answer to paying an order: its status and reason, the address where the
 * payment is made, the payment term and the order.
 */
public class PayForOrder {
	/**
	 * Neither status nor reason is checked here; the values they take depend wholly on whoever
	 * fills the object.
	 */
	private String status;
	private String reason;
	private String url;
	private String paymentId;
	private String paymentTermNameReal;
	private String paymentTermNameEn;
	private OrdersBasket ordersBasket;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getPaymentTermNameReal() {
		return paymentTermNameReal;
	}

	public void setPaymentTermNameReal(String paymentTermNameReal) {
		this.paymentTermNameReal = paymentTermNameReal;
	}

	public String getPaymentTermNameEn() {
		return paymentTermNameEn;
	}

	public void setPaymentTermNameEn(String paymentTermNameEn) {
		this.paymentTermNameEn = paymentTermNameEn;
	}

	public OrdersBasket getOrdersBasket() {
		return ordersBasket;
	}

	/**
	 * Stores the caller's basket object itself, so later changes made through that reference show
	 * in getOrdersBasket.
	 */
	public void setOrdersBasket(OrdersBasket ordersBasket) {
		this.ordersBasket = ordersBasket;
	}
}

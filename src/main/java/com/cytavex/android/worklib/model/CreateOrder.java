/*
 * Carries the parts of an order between Android components as a Parcelable: a PaymentTermsList, an
 * OrdersBasket and three strings, all set through plain setters. A Parcel is read back by
 * position, so writeToParcel and the protected Parcel constructor must keep the same field order.
 * CREATOR rebuilds instances through that constructor.
 */
package com.cytavex.android.worklib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CreateOrder implements Parcelable {
	private PaymentTermsList pays;
	private OrdersBasket order;
	/**
	 * All three strings may be null; writeString and readString carry null through a Parcel
	 * unchanged.
	 */
	private String status, basketLineId, rec;

	public CreateOrder() {

	}

	public void setPaymentTermsList(PaymentTermsList pays) {
		this.pays = pays;
	}

	public void setOrdersBasket(OrdersBasket order) {
		this.order = order;
	}

	public PaymentTermsList getPaymentTermsList() {
		return pays;
	}

	public OrdersBasket getOrdersBasket() {
		return order;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public String getBasketLineId() {
		return basketLineId;
	}

	public void setBasketLineId(String basketLineId) {
		this.basketLineId = basketLineId;
	}

	public String getRec() {
		return rec;
	}

	public void setRec(String rec) {
		this.rec = rec;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue tags each object with its type, so either field may be null. Each value must
		// be of a kind writeValue supports, such as Parcelable or Serializable, or the write
		// throws.
		dest.writeValue(this.pays);
		dest.writeValue(this.order);
		dest.writeString(this.status);
		dest.writeString(this.basketLineId);
		dest.writeString(this.rec);
	}

	protected CreateOrder(Parcel in) {
		// The class loaders of the two field types let readValue rebuild those objects. The cast
		// throws ClassCastException if the parcel holds something else at that position.
		this.pays = (PaymentTermsList) in
				.readValue(PaymentTermsList.class.getClassLoader());
		this.order = (OrdersBasket) in
				.readValue(OrdersBasket.class.getClassLoader());
		this.status = in.readString();
		this.basketLineId = in.readString();
		this.rec = in.readString();
	}

	public static final Creator<CreateOrder> CREATOR = new Creator<CreateOrder>() {
		public CreateOrder createFromParcel(Parcel source) {
			return new CreateOrder(source);
		}

		public CreateOrder[] newArray(int size) {
			return new CreateOrder[size];
		}
	};
}

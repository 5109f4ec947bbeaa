/*
 * Holds one order's status, id, amount and quantity as strings, plus a list of OrderBasketLine
 * items. It is Parcelable so Android can pass it between components. writeToParcel writes the four
 * strings and then the list, and CREATOR rebuilds an instance through the Parcel constructor,
 * which reads them back in that order. getAmount formats the amount for display without changing
 * the field.
 */
package com.cytavex.android.worklib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OrderInfo implements Parcelable {
    private String status;
    private String id;
    private String amount;
    private String qty;

    /**
     * Android uses this to rebuild instances: createFromParcel hands the parcel to the Parcel
     * constructor, and newArray sizes typed arrays.
     */
    public static Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {
          @Override
          public OrderInfo[] newArray(int size) {
                    return new OrderInfo[size];
          }
          @Override
          public OrderInfo createFromParcel(Parcel source) {
                    return new OrderInfo(source);
          }
};

    /**
     * The no-argument constructor creates it empty, and the Parcel constructor fills it from the
     * parcel; getLinesSize and log both allow it to be null.
     */
    private ArrayList<OrderBasketLine> lines;

    public OrderInfo(){
        lines = new ArrayList<>();
    }
    /**
     * Reads in exactly the order writeToParcel writes: status, id, amount, qty, then the list. The
     * OrderBasketLine class loader lets the list's items be recreated.
     */
    public OrderInfo(Parcel parcel){
        this.status = parcel.readString();
        this.id = parcel.readString();
        this.amount = parcel.readString();
        this.qty = parcel.readString();
        this.lines = parcel.readArrayList(OrderBasketLine.class.getClassLoader());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Null gives "0". When the value is a decimal longer than three characters, a trailing "00" or
     * a single trailing "0" is cut for display, with a dot left at the end, e.g. "12.50" becomes
     * "12.5" and "10.00" becomes "10". Whole numbers and shorter values are returned as stored,
     * and the field itself is not changed.
     */
    public String getAmount() {
        if(amount == null){
            return "0";
        }else{
            if(amount.length() > 3 && amount.contains(".")){
                // The "00" test runs first, so "3.100" loses two characters and becomes "3.1"
                // rather than "3.10".
                if(amount.substring(amount.length()-2, amount.length()).equals("00")){
                    return amount.substring(0, amount.length() - (amount.endsWith(".00") ? 3 : 2));
                }else if(amount.substring(amount.length()-1, amount.length()).equals("0")){
                    return amount.substring(0, amount.length() - (amount.endsWith(".0") ? 2 : 1));
                }
            }
        }
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void addLine(OrderBasketLine line){
        lines.add(line);
    }
    /**
     * Throws IndexOutOfBoundsException when pos is outside 0 to getLinesSize() - 1.
     */
    public OrderBasketLine getLineAtPosition(int pos){
        return lines.get(pos);
    }
    public int getLinesSize(){
        return lines!=null? lines.size():0;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public List<OrderBasketLine> getLines() {
        return lines;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.status);
        dest.writeString(this.id);
        dest.writeString(this.amount);
        dest.writeString(this.qty);
        dest.writeList(this.lines);
    }

    /**
     * Writes the line count, or "lines is null", at error level under a fixed tag.
     */
    public void log(){
        Log.e("Order info stats = ", "lines size = "+(lines!=null? lines.size():"lines is null"));
    }
}

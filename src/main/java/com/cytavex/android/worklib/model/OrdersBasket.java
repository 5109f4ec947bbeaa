/*
 * Carries the full data of one order or basket: customer and contact details, address, payment and
 * delivery terms, totals, and two line lists of OrderBasketLine and OrderBasketLineSmall items.
 * Most members are plain get/set pairs. getQty parses its string, getAmount trims the stored
 * amount and writes the trimmed form back, and removeSmallLine subtracts the removed line's amount
 * from the total. writeToParcel and the Parcel constructor handle every field in one fixed order
 * that must match on both sides, and CREATOR connects them. getLog builds a text dump of most
 * scalar fields.
 */
package com.cytavex.android.worklib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrdersBasket implements Parcelable {
	private int regionId;
	private String paymentTerm;
	private String qty;
	private String addressComm;
	private String sellerComment;
	/**
	 * The public constructors leave it null; the Parcel constructor always gives it a list, either
	 * empty or filled from the parcel.
	 */
	ArrayList<String> properites;
	private String id;
	private String firstName;
	private String paymentSettingsPercent;
	private String addressCity;
	private String zip;
	private String number;
	private boolean basketOrder;
	private boolean haveId;
	private String contactPhone1;
	private String contactId;
	private String paymentFee;
	private int chCreator;
	private String priceCategory;
	private String contactComm;
	private String lineNum;
	private String contactFax;
	private String chCreated;
	private int userId;
	private String buyerType;
	private String currency;
	private String dpTerm;
	private String compCode;
	private String comment;
	private int compSeller;
	private String paymentSettingsAmount;
	private String deliveryPrice1;
	private String orderId;
	private int shopId;
	/**
	 * Typed as Object so any value can be stored. It is parcelled with writeValue and readValue,
	 * which handle only the value types Parcel supports.
	 */
	private Object deliveryTerm;
	private String addressId;
	private String addressPhone;
	private String contactPhone;
	private String creatorCookie;
	private String contactEmail;
	private String status;
	private String lastName;
	private String compName;
	/**
	 * Kept as a string. getAmount may rewrite it in its trimmed form, and removeSmallLine replaces
	 * it with the recalculated total.
	 */
	private String amount;
	private String orderIdString;
	private String chEdited;
	private String paymentAmount;
	private String deliveryPrice;
	private String vat;
	private String date;
	private int reciveStatus;

	private ArrayList<OrderBasketLine> lines;
	/**
	 * The OrderBasketLineSmall items that removeSmallLine and haveCard work on.
	 */
	private ArrayList<OrderBasketLineSmall> smallLines;
	/**
	 * Sets the status first, then creates the two empty line lists. Other fields keep their Java
	 * defaults of null, 0 or false.
	 */
	public OrdersBasket(String status){
		setStatus(status);
		init();
	}
	/**
	 * Creates the two empty line lists and leaves every other field at its Java default.
	 */
	public OrdersBasket(boolean isOrders){
		init();
	}
	/**
	 * Both public constructors call this, so addLine and addSmallLine never meet a null list; the
	 * Parcel constructor builds its lists itself.
	 */
	private void init(){
		lines = new ArrayList<OrderBasketLine>();
		smallLines =  new ArrayList<OrderBasketLineSmall>();
	}
	
	public void setRegionId(int regId){
		regionId = regId;
	}
	public int getRegionId(){
		return regionId;
	}
	public void setPaymentTerm(String paymentTerm){
		this.paymentTerm = paymentTerm;
	}
	public String getPaymentTerm(){
		return paymentTerm;
	}
	public void setQty(String qty){
		this.qty = qty;
	}
	/**
	 * Parses the stored string on each call. Null gives 0 and "12" gives 12, while text that is
	 * not a whole number, such as "1.5", makes Integer.valueOf throw NumberFormatException.
	 */
	public int getQty(){
		return qty==null? 0: Integer.valueOf(qty);
	}
	public void setAddressComm(String addressComm){
		this.addressComm = addressComm;
	}
	public String getAddressComm(){
		return addressComm;
	}
	public void setSellerComment(String sellerComment){
		this.sellerComment = sellerComment;
	}
	public String getSelllerComment(){
		return sellerComment;
	}
	public void setId(String id){
		this.id = id;
	}
	public String getId(){
		return id;
	}
	public void setFirstName(String firstName){
		this.firstName = firstName;
	}
	public String getFirstName(){
		return firstName;
	}
	public void setPaymentSettingsPercent(String paymentSettingsPercent){
		this.paymentSettingsPercent = paymentSettingsPercent;
	}
	public String getPaymentSettingsPercent(){
		return paymentSettingsPercent;
	}
	public void setAddressCity(String addressCity){
		this.addressCity = addressCity;
	}
	public String getAddressCity(){
		return addressCity;
	}
	public void setZIP(String zip){
		this.zip = zip;
	}
	public String getZIP(){
		return zip;
	}
	public void setNumber(String number){
		this.number = number;
	}
	public String getNumber(){
		return number;
	}
	public void setBasketOrder(boolean basketOrder){
		this.basketOrder = basketOrder;
	}
	public boolean isBasketOrder(){
		return basketOrder;
	}
	public void setHaveId(boolean haveId){
		this.haveId = haveId;
	}
	public boolean isHaveId(){
		return haveId;
	}

	public void setContactPhone1(String contactPhone1){
		this.contactPhone1 = contactPhone1;
	}
	public String getContactPhone1(){
		return contactPhone1;
	}
	public void setContactId(String contactId){
		this.contactId = contactId;
	}
	public String getContactId(){
		return contactId;
	}
	public void setPaymentFee(String paymentFee){
		this.paymentFee = paymentFee;
	}
	public String getPaymentFee(){
		return paymentFee;
	}
	public void setChCreator(int chCreator){
		this.chCreator = chCreator;
	}
	public int getChCreator(){
		return chCreator;
	}
	public void setPriceCategory(String priceCategory){
		this.priceCategory = priceCategory;
	}
	public String getPriceCategory(){
		return priceCategory;
	}
	public void setContactComm(String contactComm){
		this.contactComm = contactComm;
	}
	public String getConntactComm(){
		return contactComm;
	}
	public void setLineNum(String lineNum){
		this.lineNum = lineNum;
	}
	public String getLineNum(){
		return lineNum;
	}
	public void setContactFax(String contactFax){
		this.contactFax = contactFax;
	}
	public String getContactFax(){
		return contactFax;
	}
	public void setChCreated(String chCreated){
		this.chCreated = chCreated;
	}
	public String getChCreated(){
		return chCreated;
	}
	public void setUserId(int userId){
		this.userId = userId;
	}
	public int getUserId(){
		return userId;
	}
	public void setBuyerType(String buyerType){
		this.buyerType = buyerType;
	}
	public String getBuyerType(){
		return buyerType;
	}
	public void setCurrency(String currency){
		this.currency = currency;
	}
	public String getCurrency(){
		return currency;
	}
	public void setdpTerm(String dpTerm){
		this.dpTerm = dpTerm;
	}
	public String getdpTerm(){
		return dpTerm;
	}
	public void setCompCode(String compCode){
		this.compCode = compCode;
	}
	public String getCompCode(){
		return compCode;
	}
	public void setComment(String comment){
		this.comment = comment;
	}
	public String getComment(){
		return comment;
	}
	public void setCompSeller(int compSeller){
		this.compSeller = compSeller;
	}
	public int getCompSeller(){
		return compSeller;
	}
	public void setPaymentSettingsAmount(String paymentSettingsAmount){
		this.paymentSettingsAmount = paymentSettingsAmount;
	}
	public String getPaymentSettingsAmount(){
		return paymentSettingsAmount;
	}
	public void setDeliveryPrice1(String deliveryPrice1){
		this.deliveryPrice1 = deliveryPrice1;
	}
	public String getDeliveryPrice1(){
		return deliveryPrice1;
	}
	public void setOrderId(String orderId){
		this.orderId = orderId;
	}
	public String getOrderId(){
		return orderId;
	}
	public void setShopId(int shopId){
		this.shopId = shopId;
	}
	public int getShopId(){
		return shopId;
	}
	public void setDeliveryTerm(Object deliveryTerm){
		this.deliveryTerm = deliveryTerm;
	}
	public Object getDeliveryTerm(){
		return deliveryTerm;
	}
	public void setAddressId(String addressId){
		this.addressId = addressId;
	}
	public String getAddressId(){
		return addressId;
	}
	public void setAddressPhone(String addressPhone){
		this.addressPhone = addressPhone;
	}
	public String getAddressPhone(){
		return addressPhone;
	}
	public void setContactPhone(String contactPhone){
		this.contactPhone = contactPhone;
	}
	public String getContactPhone(){
		return contactPhone;
	}
	public void setCreatorCookie(String creatorCookie){
		this.creatorCookie = creatorCookie;
	}
	public String getCreatorCookie(){
		return creatorCookie;
	}
	public void setContactEmail(String contactEmail){
		this.contactEmail = contactEmail;
	}
	public String getContactEmail(){
		return contactEmail;
	}
	public void setStatus(String status){
		this.status = status;
	}
	public String getStatus(){
		return status;
	}
	public void setLastName(String lastName){
		this.lastName = lastName;
	}
	public String getLastName(){
		return lastName;
	}
	public void setCompName(String compName){
		this.compName = compName;
	}
	public String getCompName(){
		return compName;
	}
	public void setAmount(String amount){
		this.amount = amount;
	}
	/**
	 * Unlike a pure getter, this stores the trimmed result back in amount, so a later getLog,
	 * writeToParcel or removeSmallLine sees the shorter form. Null returns "0" but leaves the
	 * field null.
	 */
	public String getAmount(){
		if(amount == null){
			return "0";
		}else{
			// Only decimals longer than three characters are trimmed. A trailing "00" is cut,
			// otherwise a single trailing "0", with a dot left at the end, so "125.00" becomes
			// "125", "12.50" becomes "12.5" and "1500" stays as it is.
			if(amount.length() > 3 && amount.contains(".")){
				if(amount.substring(amount.length()-2, amount.length()).equals("00")){
					amount = amount.substring(0, amount.length() - (amount.endsWith(".00") ? 3 : 2));
				}else if(amount.substring(amount.length()-1, amount.length()).equals("0")){
					amount = amount.substring(0, amount.length() - (amount.endsWith(".0") ? 2 : 1));
				}
			}
			
			// A dot left as the last character is then dropped, e.g. "125." becomes "125". The
			// check uses the first dot, and the cut happens when lastIndexOf("0") is -1 or the
			// last index.
			if(amount.indexOf(".") == (amount.length() - 1)){
				if(amount.lastIndexOf("0") == amount.length() - 1 ||  amount.lastIndexOf("0") == -1){
					amount = amount.substring(0, amount.indexOf("."));
				}
			}
		}
		return amount;
	}
	public void setOrderIdString(String orderIdString){
		this.orderIdString = orderIdString;
	}
	public String getOrderIdString(){
		return orderIdString;
	}
	public void setChEdited(String chEdited){
		this.chEdited = chEdited;
	}
	public String getChEdited(){
		return chEdited;
	}
	public void setPaymentAmount(String paymentAmount){
		this.paymentAmount = paymentAmount;
	}
	public String getPaymentAmount(){
		return paymentAmount;
	}
	public void setDeliveryPrice(String deliveryPrice){
		this.deliveryPrice = deliveryPrice;
	}
	public String getDeliveryPrice(){
		return deliveryPrice;
	}
	public void setVat(String vat){
		this.vat = vat;
	}
	public String getVat(){
		return vat;
	}
	public void addLine(OrderBasketLine line){
		lines.add(line);
	}
	/**
	 * Throws IndexOutOfBoundsException for a pos outside the list; getSmallLine behaves the same
	 * way.
	 */
	public OrderBasketLine getLine(int pos){
		return lines.get(pos);
	}
	/**
	 * Appends without changing amount, unlike removeSmallLine, which adjusts it.
	 */
	public void addSmallLine(OrderBasketLineSmall line){
		smallLines.add(line);
	}
	public OrderBasketLineSmall getSmallLine(int pos){
		return smallLines.get(pos);
	}

	/**
	 * Holds this object's lock while it reads the line, rewrites amount and removes the line. The
	 * line's amount is read before the removal so it refers to the right item. A pos out of range
	 * throws from getSmallLine before amount changes.
	 */
	synchronized public void removeSmallLine(int pos){
		// With no small lines there is nothing to subtract, so amount stays as it is.
		if(getSmallLineSize() == 0){
			return ;
		}
		// Works in double: amount "100.5" minus a line of 20.25 gives 80.25, which is stored as
		// "80.25" after formatting.
		double dAmount = Double.valueOf(amount);
		double am = getSmallLine(pos).getAmount();
		dAmount -= am;
		amount = String.valueOf(dAmount);
		// The "#.##" pattern keeps at most two decimals with half-even rounding, drops trailing
		// zeros and adds no grouping, so 7.50 prints as "7.5" and 10.0 as "10".
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		amount = decimalFormat.format(Double.valueOf(amount));
		// The default locale may format with a comma as the decimal separator; this turns it back
		// into a dot so Double.valueOf can parse the value later.
		amount = amount.replace(",", ".");

		if(amount.indexOf(".")==amount.length()-1){
			amount = amount.substring(0, amount.indexOf(".")-1);
		}
		smallLines.remove(pos);
	}
	public int getSmallLineSize(){
		return smallLines.size();
	}
	public void setDate(String date){
		this.date = date;
	}
	public String getDate(){
		return date;
	}
	
	/**
	 * Joins the fields in declaration order, one per line, with null printed as "null".
	 * properites, date, reciveStatus and both line lists are left out.
	 */
	public String getLog(){
		return "output data:\n"
				+ regionId+"\n"
				+paymentTerm+"\n"
				+qty+" \n "
				+addressComm+" \n "
				+sellerComment+" \n "
				+id+" \n "
				+firstName+" \n "
				+paymentSettingsPercent+" \n "
				+addressCity+" \n "
				+zip+" \n "
				+number+" \n "
				+basketOrder+" \n "
				+haveId+" \n "
				+contactPhone1+" \n "
				+contactId+" \n "
				+paymentFee+" \n "
				+chCreator+" \n "
				+priceCategory+" \n "
				+contactComm+" \n "
				+lineNum+" \n "
				+contactFax+" \n "
				+chCreated+" \n "
				+userId+" \n "
				+buyerType+" \n "
				+currency+" \n "
				+dpTerm+" \n "
				+compCode+" \n "
				+comment+" \n "
				+compSeller+" \n "
				+paymentSettingsAmount+" \n "
				+deliveryPrice1+" \n "
				+orderId+" \n "
				+shopId+" \n "
				+deliveryTerm+" \n "
				+addressId+" \n "
				+addressPhone+" \n "
				+contactPhone+" \n "
				+creatorCookie+" \n "
				+contactEmail+" \n "
				+status+" \n "
				+lastName+" \n "
				+compName+" \n "
				+amount+" \n "
				+orderIdString+" \n "
				+chEdited+" \n "
				+paymentAmount+" \n "
				+deliveryPrice+" \n "
				+vat;
	}
	public void setReciveStatus(int reciveStatus){
		this.reciveStatus = reciveStatus;
	}
	public int getReciveStatus(){
		return reciveStatus;
	}
	
	/**
	 * Returns the list itself, so changes made through it affect this basket directly and do not
	 * adjust amount.
	 */
	public List<OrderBasketLineSmall> getAllSmallLines(){
		return smallLines;
	}
	
	/**
	 * True as soon as one small line reports isCard; an empty list gives false.
	 */
	public boolean haveCard(){
		int n = getSmallLineSize();
		for(int i=0; i<n; i++){
			if(getSmallLine(i).isCard()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads every field in exactly the order writeToParcel writes them. Adding, removing or
	 * reordering a field on one side only shifts every later read and corrupts the object.
	 */
	protected OrdersBasket(Parcel in) {
		regionId = in.readInt();
		paymentTerm = in.readString();
		qty = in.readString();
		addressComm = in.readString();
		sellerComment = in.readString();
		// A null class loader is passed because the list holds strings, which Parcel reads without
		// one.
		properites = new ArrayList<String>();
		in.readList(properites, null);
		id = in.readString();
		firstName = in.readString();
		paymentSettingsPercent = in.readString();
		addressCity = in.readString();
		zip = in.readString();
		number = in.readString();
		// Each boolean comes back from one byte; any non-zero byte means true.
		basketOrder = in.readByte() != 0;
		haveId = in.readByte() != 0;
		contactPhone1 = in.readString();
		contactId = in.readString();
		paymentFee = in.readString();
		chCreator = in.readInt();
		priceCategory = in.readString();
		contactComm = in.readString();
		lineNum = in.readString();
		contactFax = in.readString();
		chCreated = in.readString();
		userId = in.readInt();
		buyerType = in.readString();
		currency = in.readString();
		dpTerm = in.readString();
		compCode = in.readString();
		comment = in.readString();
		compSeller = in.readInt();
		paymentSettingsAmount = in.readString();
		deliveryPrice1 = in.readString();
		orderId = in.readString();
		shopId = in.readInt();
		// Rebuilds the Object from the type tag that writeValue stored before it.
		deliveryTerm = in.readValue(null);
		addressId = in.readString();
		addressPhone = in.readString();
		contactPhone = in.readString();
		creatorCookie = in.readString();
		contactEmail = in.readString();
		status = in.readString();
		lastName = in.readString();
		compName = in.readString();
		amount = in.readString();
		orderIdString = in.readString();
		chEdited = in.readString();
		paymentAmount = in.readString();
		deliveryPrice = in.readString();
		vat = in.readString();
		date = in.readString();
		reciveStatus = in.readInt();
		lines = new ArrayList<OrderBasketLine>();
		// Passes the loader that loaded OrdersBasket, which is used to recreate the line items.
		in.readList(lines, getClass().getClassLoader());
		smallLines = new ArrayList<OrderBasketLineSmall>();
		in.readList(smallLines, getClass().getClassLoader());
	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(regionId);
		dest.writeString(paymentTerm);
		dest.writeString(qty);
		dest.writeString(addressComm);
		dest.writeString(sellerComment);
		dest.writeList(properites);
		dest.writeString(id);
		dest.writeString(firstName);
		dest.writeString(paymentSettingsPercent);
		dest.writeString(addressCity);
		dest.writeString(zip);
		dest.writeString(number);
		dest.writeByte((byte) (basketOrder ? 1 : 0));
		dest.writeByte((byte) (haveId ? 1 : 0));
		dest.writeString(contactPhone1);
		dest.writeString(contactId);
		dest.writeString(paymentFee);
		dest.writeInt(chCreator);
		dest.writeString(priceCategory);
		dest.writeString(contactComm);
		dest.writeString(lineNum);
		dest.writeString(contactFax);
		dest.writeString(chCreated);
		dest.writeInt(userId);
		dest.writeString(buyerType);
		dest.writeString(currency);
		dest.writeString(dpTerm);
		dest.writeString(compCode);
		dest.writeString(comment);
		dest.writeInt(compSeller);
		dest.writeString(paymentSettingsAmount);
		dest.writeString(deliveryPrice1);
		dest.writeString(orderId);
		dest.writeInt(shopId);
		dest.writeValue(deliveryTerm);
		dest.writeString(addressId);
		dest.writeString(addressPhone);
		dest.writeString(contactPhone);
		dest.writeString(creatorCookie);
		dest.writeString(contactEmail);
		dest.writeString(status);
		dest.writeString(lastName);
		dest.writeString(compName);
		dest.writeString(amount);
		dest.writeString(orderIdString);
		dest.writeString(chEdited);
		dest.writeString(paymentAmount);
		dest.writeString(deliveryPrice);
		dest.writeString(vat);
		dest.writeString(date);
		dest.writeInt(reciveStatus);
		// The lists go last; writeList writes each element with writeValue, so the items must be
		// types Parcel can write, such as Parcelable objects.
		dest.writeList(lines);
		dest.writeList(smallLines);
	}

	/**
	 * Android uses this to rebuild instances from a parcel through the protected constructor.
	 */
	public static final Parcelable.Creator<OrdersBasket> CREATOR = new Parcelable.Creator<OrdersBasket>() {
		@Override
		public OrdersBasket createFromParcel(Parcel in) {
			return new OrdersBasket(in);
		}

		@Override
		public OrdersBasket[] newArray(int size) {
			return new OrdersBasket[size];
		}
	};
}

/*
 * Models one order line with ids, status, quantity, amount, price, bundle and parent links,
 * product details and a list of LineFormats. It is passed between components as a Parcelable. Most
 * members are plain accessors: getPrice trims decimal strings, and getTitle and getMarketingInfo
 * fall back to description. The Parcel constructor delegates to readFromParcel, which must read
 * fields in exactly the order writeToParcel writes them.
 */
package com.cytavex.android.worklib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OrderBasketLineSmall implements Parcelable {
	private String lineType;
	private String id;
	private ArrayList<LineFormats> formats;
	private String format;
	private String description;
	private String isbn;
	private String author;
	private String publisher;
	private String title;
	private String year;
	private boolean isCard;
	private String thumb;
	private String mediaCat, mediaCatGenre, mediaCatTheme;
	private String marketingInfo;
	private String bundleId;
	private String nodeId;
	private String discount;
	private int lineStatus;
	private String productId;
	private String extInfo;
	private String sectionId;
	private int qty;
	private String comment;
	private String lineId;
	private int lineNumber;
	/**
	 * amount is a double while price stays a string, and only price gets trimmed for display.
	 */
	private double amount;
	private String parentLineId;
	private String price;
	private int poLineId;

	/**
	 * Starts with an empty formats list; every other field keeps its Java default (null, 0 or
	 * false) until set.
	 */
	public OrderBasketLineSmall(boolean isOrder) {
		formats = new ArrayList<LineFormats>();
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getDiscount() {
		return discount;
	}

	public void setLineStatus(int status) {
		this.lineStatus = status;
	}

	public int getLineStatus() {
		return lineStatus;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}

	public String getExtInfo() {
		return extInfo;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public int getQty() {
		return qty;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getLineId() {
		return lineId;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getAmount() {
		return amount;
	}

	public void setLineType(String lineType) {
		this.lineType = lineType;
	}

	public String getLineType() {
		return lineType;
	}

	public void setParentLineId(String pLineId) {
		this.parentLineId = pLineId;
	}

	public String getParentLineId() {
		return parentLineId;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Unlike OrderBasketLine, a null price reads as "0". Only decimals longer than three characters
	 * are trimmed: a trailing "00" is dropped, else a trailing "0", and a dot left at the end with
	 * them. "12.50" gives "12.5" and "10.00" gives "10", while "100" and "1000" stay as they are.
	 */
	public String getPrice() {
		if (price == null)
			return "0";
		if (price.length() > 3 && price.contains(".")) {
			if (price.substring(price.length() - 2, price.length()).equals("00")) {
				return price.substring(0, price.length() - (price.endsWith(".00") ? 3 : 2));
			} else if (price.substring(price.length() - 1, price.length()).equals("0")) {
				return price.substring(0, price.length() - (price.endsWith(".0") ? 2 : 1));
			}
		}
		return price;
	}

	public void setPoLineId(int poLinvId) {
		this.poLineId = poLinvId;
	}

	public int getPoLineId() {
		return poLineId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void addFormat(LineFormats format) {
		formats.add(format);
	}

	public int getFormatsCount() {
		return formats.size();
	}

	/**
	 * An overload of the no-argument getFormat: this one returns the LineFormats at a list
	 * position. It throws IndexOutOfBoundsException outside 0 to getFormatsCount() - 1.
	 */
	public LineFormats getFormat(int position) {
		return formats.get(position);
	}

	public void setIsCard(boolean isCard) {
		this.isCard = isCard;
	}

	public boolean isCard() {
		return isCard;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Falls back to description only when title is null; an empty title is returned as it is.
	 */
	public String getTitle() {
		return title != null ? title : description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getMediaCat() {
		return mediaCat;
	}

	public void setMediaCat(String mediaCat) {
		this.mediaCat = mediaCat;
	}

	public String getMediaCatGenre() {
		return mediaCatGenre;
	}

	public void setMediaCatGenre(String mediaCatGenre) {
		this.mediaCatGenre = mediaCatGenre;
	}

	/**
	 * Unlike getTitle, an empty marketingInfo also falls back to description. The text is returned
	 * raw, not parsed as HTML the way OrderBasketLine does it.
	 */
	public String getMarketingInfo() {
		return (marketingInfo != null && !marketingInfo.equals("") ? marketingInfo : description);
	}

	public void setMarketingInfo(String marketingInfo) {
		this.marketingInfo = marketingInfo;
	}

	public String getMediaCatTheme() {
		return mediaCatTheme;
	}

	public void setMediaCatTheme(String mediaCatTheme) {
		this.mediaCatTheme = mediaCatTheme;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * This constructor does not run the boolean one, so formats is created inside readFromParcel
	 * instead.
	 */
	public OrderBasketLineSmall(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.nodeId);
		dest.writeString(this.discount);
		dest.writeInt(this.lineStatus);
		dest.writeString(this.productId);
		dest.writeString(this.extInfo);
		dest.writeString(this.sectionId);
		dest.writeInt(this.qty);
		dest.writeString(this.comment);
		dest.writeString(this.lineId);
		dest.writeInt(this.lineNumber);
		dest.writeString(this.id);
		dest.writeDouble(this.amount);
		dest.writeString(this.lineType);
		dest.writeString(this.parentLineId);
		dest.writeString(this.price);
		dest.writeInt(this.poLineId);
		dest.writeString(this.bundleId);
		dest.writeString(this.format);
		dest.writeString(this.description);
		// Formats are written after description and before isCard, and readFromParcel reads them
		// at the same point.
		dest.writeList(formats);
		// isCard travels as one byte and is read back as true for any non-zero value.
		dest.writeByte((byte) (isCard ? 1 : 0));
		dest.writeString(this.author);
		dest.writeString(this.title);
		dest.writeString(this.isbn);
		dest.writeString(this.year);
		dest.writeString(this.thumb);
		dest.writeString(this.publisher);
		dest.writeString(this.mediaCat);
		dest.writeString(this.mediaCatGenre);
		dest.writeString(this.mediaCatTheme);
		dest.writeString(this.marketingInfo);
	}

	/**
	 * Public, so it can also refill an existing instance. Each field is overwritten, and formats
	 * is replaced by a new list rather than added to.
	 */
	public void readFromParcel(Parcel in) {
		this.nodeId = in.readString();
		this.discount = in.readString();
		this.lineStatus = in.readInt();
		this.productId = in.readString();
		this.extInfo = in.readString();
		this.sectionId = in.readString();
		this.qty = in.readInt();
		this.comment = in.readString();
		this.lineId = in.readString();
		this.lineNumber = in.readInt();
		this.id = in.readString();
		this.amount = in.readDouble();
		this.lineType = in.readString();
		this.parentLineId = in.readString();
		this.price = in.readString();
		this.poLineId = in.readInt();
		this.bundleId = in.readString();
		this.format = in.readString();
		this.description = in.readString();
		// readList adds into the list it is given, so a fresh list is made first. Otherwise a null
		// list would throw and a reused instance would collect duplicate formats.
		formats = new ArrayList<LineFormats>();
		in.readList(this.formats, LineFormats.class.getClassLoader());
		this.isCard = in.readByte() != 0;
		this.author = in.readString();
		this.title = in.readString();
		this.isbn = in.readString();
		this.year = in.readString();
		this.thumb = in.readString();
		this.publisher = in.readString();
		this.mediaCat = in.readString();
		this.mediaCatGenre = in.readString();
		this.mediaCatTheme = in.readString();
		this.marketingInfo = in.readString();
	}

	/**
	 * Unparcelled instances are built through the Parcel constructor and therefore through
	 * readFromParcel.
	 */
	public static Parcelable.Creator<OrderBasketLineSmall> CREATOR = new Parcelable.Creator<OrderBasketLineSmall>() {
		@Override
		public OrderBasketLineSmall[] newArray(int size) {
			return new OrderBasketLineSmall[size];
		}

		@Override
		public OrderBasketLineSmall createFromParcel(Parcel source) {
			return new OrderBasketLineSmall(source);
		}
	};
}

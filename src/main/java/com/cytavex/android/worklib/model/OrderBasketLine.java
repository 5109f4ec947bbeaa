package com.cytavex.android.worklib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.cytavex.android.worklib.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrderBasketLine implements Parcelable {

	private String id;
	private String baksetLineId;
	private String format;
	private String price;
	private String amount;
	private String qty;
	private String prodId;
	private String nodeId;
	private boolean isCard;
	private String description;
	private String author;
	private String title;
	private String isbn;
	private String year;
	private String thumbnail;
	private String publisher;
	private ArrayList<ToDownloadDownloads> downloads;
	private ArrayList<LineFormats> formats;
	private String mediaCat, mediaCatGenre, mediaCatTheme;
	private String marketingInfo;
	/**
	 * Indexes into downloads of the entries whose status is not "over". It is built by the first
	 * getEnabelDownloadsSize call and stays null until then.
	 */
	private List<Integer> enabelDownloads;
	private String btnText;

	/**
	 * Null until isReadEnabel first runs; after that it holds the cached answer.
	 */
	private AtomicBoolean isCanBeRead;
	/**
	 * Downloads that have a local copy, collected by isReadEnabel.
	 */
	private ArrayList<ToDownloadDownloads> readDownloads;

	public OrderBasketLine() {
		formats = new ArrayList<LineFormats>();
		downloads = new ArrayList<ToDownloadDownloads>();
		// readDownloads is created only here; the Parcel constructor leaves it null, and
		// isReadEnabel allows for that.
		readDownloads = new ArrayList<ToDownloadDownloads>();
	}

	public void addFormat(LineFormats format) {
		formats.add(format);
	}

	public int getFormatSize() {
		return formats.size();
	}

	public LineFormats getLineFormatAtPosition(int position) {
		return formats.get(position);
	}

	public void addDownload(ToDownloadDownloads download) {
		downloads.add(download);
	}

	public int getDownloadsSize() {
		return downloads.size();
	}

	/**
	 * Lists of three or fewer entries are left untouched. Otherwise the method keeps only
	 * downloads whose format equals an entry of Constants.AVAILABEL_FORMATS, plus any containing
	 * "pdf" or "txt". It then moves epub, fb2, a4.pdf and a6.pdf entries into slots 0 to 3 by
	 * swapping.
	 */
	public void sortDownload() {
		if (downloads == null || downloads.size() <= 3)
			return;
		ArrayList<ToDownloadDownloads> tempDownloads = new ArrayList<ToDownloadDownloads>();
		for (int i = 0; i < downloads.size(); i++) {
			String downloadFormat = downloads.get(i).format();
			boolean iSAdded = false;
			for (int j = 0; j < Constants.AVAILABEL_FORMATS.length; j++) {
				if (Constants.AVAILABEL_FORMATS[j]
						.equals(downloadFormat)) {
					tempDownloads.add(downloads.get(i));
					iSAdded = true;
				}
			}

			// Only formats not matched above are checked here, so a pdf or txt format listed in
			// AVAILABEL_FORMATS is not added twice.
			if (!iSAdded //not added yet
					&& (downloadFormat.contains("pdf")
							|| downloadFormat.contains("txt"))
					) {
				tempDownloads.add(downloads.get(i));
			}

		}
		downloads = tempDownloads;
		// Filtering can leave three or fewer entries; those keep their filtered order without any
		// swaps. The size check also ensures that slots 0 to 3 exist for the swaps below.
		if (downloads == null || downloads.size() <= 3)
			return;
		// A single forward pass swaps each match into its fixed slot (epub 0, any fb2 1, a4.pdf 2,
		// a6.pdf 3). The item that sat in that slot moves to the match's old index, so the result
		// depends on input order. Example: for [a4.pdf, txt, epub, a6.pdf], i=0 swaps with slot 2,
		// giving [epub, txt, a4.pdf, a6.pdf]. The remaining steps then leave that order as it is.
		for (int i = 0; i < downloads.size(); i++) {
			if (downloads.get(i).format().equals("epub")) {
				Collections.swap(downloads, i, 0);
			} else if (downloads.get(i).format().equals("fb2.zip")
					|| downloads.get(i).format().contains("fb2"))
				Collections.swap(downloads, i, 1);
				else if(downloads.get(i).format().equals("a4.pdf")){
					Collections.swap(downloads, i, 2);
			} else if (downloads.get(i).format().equals("a6.pdf")) {
				Collections.swap(downloads, i, 3);
			}

		}
	}

	/**
	 * The first call builds enabelDownloads from the current downloads and returns its size. Later
	 * calls return the cached size even if downloads has changed since.
	 * getEnabelDownloadAtPosition reads that list, so this method must run first or that call
	 * throws NullPointerException.
	 */
	public int getEnabelDownloadsSize() {
		if (enabelDownloads != null) {
			return enabelDownloads.size();
		} else {
			int count = 0;
			enabelDownloads = new ArrayList<Integer>();
			for (int i = 0; i < downloads.size(); i++) {
				if (!downloads.get(i).getStatus().equals("over")) {
					count++;
					enabelDownloads.add(i);
				}
			}
			return count;
		}
	}

	public ToDownloadDownloads getDownloadAtPosition(int position) {
		return downloads.get(position);
	}

	/**
	 * position indexes the enabled list, not downloads. With statuses ["over", "a", "b"], position
	 * 0 maps to downloads index 1.
	 */
	public ToDownloadDownloads getEnabelDownloadAtPosition(int position) {
		return downloads.get(enabelDownloads.get(position));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBaksetLineId() {
		return baksetLineId;
	}

	public void setBaksetLineId(String baksetLineId) {
		this.baksetLineId = baksetLineId;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Only decimals longer than three characters are trimmed: a trailing "00" is dropped, else a
	 * trailing "0", and a dot left at the end with them. "12.50" gives "12.5", "10.00" gives "10",
	 * whole numbers such as "1000" are returned as is, and null stays null.
	 */
	public String getPrice() {
		if (price == null)
			return null;
		if (price.length() > 3 && price.contains(".")) {
			if (price.substring(price.length() - 2, price.length()).equals("00")) {
				return price.substring(0, price.length() - (price.endsWith(".00") ? 3 : 2));
			} else if (price.substring(price.length() - 1, price.length()).equals("0")) {
				return price.substring(0, price.length() - (price.endsWith(".0") ? 2 : 1));
			}
		}
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Trims the same way as getPrice: "5.50" gives "5.5" and "7.00" gives "7". "2.0" has only
	 * three characters, so it comes back unchanged.
	 */
	public String getAmount() {
		if (amount == null)
			return null;
		if (amount.length() > 3 && amount.contains(".")) {
			if (amount.substring(amount.length() - 2, amount.length()).equals("00")) {
				return amount.substring(0, amount.length() - (amount.endsWith(".00") ? 3 : 2));
			} else if (amount.substring(amount.length() - 1, amount.length()).equals("0")) {
				return amount.substring(0, amount.length() - (amount.endsWith(".0") ? 2 : 1));
			}
		}
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public String getProdId() {
		return prodId;
	}

	public void setProdId(String prodId) {
		this.prodId = prodId;
	}

	public boolean isCard() {
		return isCard;
	}

	public void setIsCard(boolean isCard) {
		this.isCard = isCard;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getTitle() {
		return title;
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

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * True when every download's status is "over". An empty list also gives true, since a count of
	 * 0 equals the size.
	 */
	public boolean isAllOver() {
		int count = 0;
		for (int i = 0; i < downloads.size(); i++) {
			if (downloads.get(i).getStatus().equals("over")) {
				count++;
			}
		}
		return count == downloads.size();
	}

	/**
	 * Returns the live list, so changes the caller makes alter this line's downloads.
	 */
	public ArrayList<ToDownloadDownloads> getAllToDownload() {
		return downloads;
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

	public String getMediaCatTheme() {
		return mediaCatTheme;
	}

	public void setMediaCatTheme(String mediaCatTheme) {
		this.mediaCatTheme = mediaCatTheme;
	}

	/**
	 * Falls back to description when marketingInfo is null or empty, and returns null when both
	 * are. The chosen text is parsed as HTML into styled text.
	 */
	public Spanned getMarketingInfo() {
		if (marketingInfo != null && !marketingInfo.equals(""))
			return Html.fromHtml(marketingInfo);
		if (description != null && !description.equals(""))
			return Html.fromHtml(description);
		return null;
	}

	public void setMarketingInfo(String marketingInfo) {
		this.marketingInfo = marketingInfo;
	}

	/**
	 * Cached on the first call. A single download with format epub gives " ( epub )", and any
	 * other count gives "". The value is also parcelled, so a copy keeps it.
	 */
	public String getBtnText() {
		if (btnText == null) {
			if (downloads != null && downloads.size() == 1) {
				btnText = " ( " + downloads.get(0).format() + " )";
			} else {
				btnText = "";
			}
		}
		return btnText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor exactly. The lists go through writeList,
	 * so their elements must be types a Parcel can write, such as the Parcelable LineFormats.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.baksetLineId);
		dest.writeString(this.format);
		dest.writeString(this.price);
		dest.writeString(this.amount);
		dest.writeString(this.qty);
		dest.writeString(this.prodId);
		dest.writeString(this.nodeId);
		dest.writeInt(this.isCard ? 1 : 0);
		dest.writeString(this.description);
		dest.writeString(this.author);
		dest.writeString(this.title);
		dest.writeString(this.publisher);
		dest.writeString(this.isbn);
		dest.writeString(this.year);
		dest.writeString(this.thumbnail);
		dest.writeString(this.mediaCat);
		dest.writeString(this.mediaCatGenre);
		dest.writeString(this.mediaCatTheme);
		dest.writeString(this.marketingInfo);
		dest.writeString(this.btnText);
		dest.writeList(formats);
		dest.writeList(downloads);
	}

	public OrderBasketLine(Parcel source) {
		this.id = source.readString();
		this.baksetLineId = source.readString();
		this.format = source.readString();
		this.price = source.readString();
		this.amount = source.readString();
		this.qty = source.readString();
		this.prodId = source.readString();
		this.nodeId = source.readString();
		this.isCard = source.readInt() == 1;
		this.description = source.readString();
		this.author = source.readString();
		this.title = source.readString();
		this.publisher = source.readString();
		this.isbn = source.readString();
		this.year = source.readString();
		this.thumbnail = source.readString();
		this.mediaCat = source.readString();
		this.mediaCatGenre = source.readString();
		this.mediaCatTheme = source.readString();
		this.marketingInfo = source.readString();
		this.btnText = source.readString();
		// readArrayList builds new lists using the given class loaders. readDownloads is not
		// restored and stays null until isReadEnabel creates it.
		this.formats = source.readArrayList(LineFormats.class.getClassLoader());
		this.downloads = source.readArrayList(ToDownloadDownloads.class.getClassLoader());
	}

	public static Parcelable.Creator<OrderBasketLine> CREATOR = new Parcelable.Creator<OrderBasketLine>() {
		@Override
		public OrderBasketLine[] newArray(int size) {
			return new OrderBasketLine[size];
		}

		@Override
		public OrderBasketLine createFromParcel(Parcel source) {
			return new OrderBasketLine(source);
		}
	};

	/**
	 * Computed once. It collects the downloads that have a non-null local copy and caches whether
	 * there are any. When all downloads are over it also swaps in that subset as downloads, so
	 * later size and position calls see only those items. An already built enabelDownloads is not
	 * rebuilt by this.
	 */
	public boolean isReadEnabel() {
		if (isCanBeRead == null) {
			isCanBeRead = new AtomicBoolean(false);
			if (readDownloads == null)
				readDownloads = new ArrayList<ToDownloadDownloads>();
			
			for (ToDownloadDownloads ds : downloads) {
				if (ds.getLocalCopy() != null) {
					readDownloads.add(ds);
				}
			}
			isCanBeRead.set(readDownloads != null && readDownloads.size() > 0);
			
			if (isAllOver()) { // every download is over: keep only the ones with a local copy
				downloads = readDownloads;
			}
			return isCanBeRead.get();
		} else {
			return isCanBeRead.get();
		}
	}

}

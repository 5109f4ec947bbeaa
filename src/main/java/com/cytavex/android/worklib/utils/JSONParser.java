/*
 * Turns parsed JSON server responses into the library's model objects for user accounts, balances,
 * vouchers, payment terms, baskets, orders and downloadable items. Each public static method takes
 * one JSONObject and reads fixed keys from it, and several share helpers: readLines fills baskets,
 * getDownloadDownloads builds single download entries, and getOrderForApp picks one of three
 * parsers from the status and the payment terms. No state is kept between calls. Most methods
 * catch JSONException, print it and return a partly filled object, null or a default, while those
 * declared to throw JSONException pass the failure to the caller. Two parsers also pass each
 * parsed line to a static method that is looked up by name at run time.
 */
package com.cytavex.android.worklib.utils;

import android.util.Log;

import com.cytavex.android.worklib.Constants;
import com.cytavex.android.worklib.model.AppDownloadModel;
import com.cytavex.android.worklib.model.CreateOrder;
import com.cytavex.android.worklib.model.LineFormats;
import com.cytavex.android.worklib.model.OrderBasketLine;
import com.cytavex.android.worklib.model.OrderBasketLineSmall;
import com.cytavex.android.worklib.model.OrderInfo;
import com.cytavex.android.worklib.model.OrderStatus;
import com.cytavex.android.worklib.model.OrdersBasket;
import com.cytavex.android.worklib.model.PayForOrder;
import com.cytavex.android.worklib.model.PaymentTerms;
import com.cytavex.android.worklib.model.PaymentTermsList;
import com.cytavex.android.worklib.model.Stats;
import com.cytavex.android.worklib.model.ToDownload;
import com.cytavex.android.worklib.model.ToDownloadDownloads;
import com.cytavex.android.worklib.model.User;
import com.cytavex.android.worklib.model.Vaucher;
import com.cytavex.android.worklib.net.NetUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	/**
	 * Response key for the status code, shared by nearly every parser and the top-level OK checks.
	 */
	public static final String STATUS = "status";
	/**
	 * Response key for quantities, used on baskets, orders, lines and the stats sections.
	 */
	public static final String QTY = "qty";
    public static final String ALL_DOWNLOADS_INFO = "allDownloadsInfo";

	public static final String ALI_STRANGE = "120319184959731942";
	String[] userTags = {""};

	/**
	 * Reads the numeric status as a code: -2 when the key is missing or JSON null, and -1 when the
	 * value can't be read as an int, since getInt then throws and the initial value is kept.
	 */
	public static int getJSONForReg(JSONObject obj) {
		int status = -1;
		try {
			if (obj.isNull(STATUS)) {
				status = -2;
			} else {
				status = obj.getInt(STATUS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;

	}

	/**
	 * Returns null only for a null input. A response with no status gives an empty User. A status
	 * other than NetUtils.STATUS_OK gives a User with only the status set.
	 */
	public static User getUserModelFromJSON(JSONObject obj) {
		User user = new User();
		if (obj == null) {
			user = null;
		} else {

			try {

				// The nested userInfo object is read only when the status equals
				// NetUtils.STATUS_OK.
				if (!obj.isNull("status")) {
					user.setStatus(obj.getString("status"));

					if (user.getStatus().equals(NetUtils.STATUS_OK)) {
						JSONObject info = obj.getJSONObject("userInfo");
						// Every key up to dateOfBirth is required. If one is missing, the
						// JSONException leaves the User filled only up to that point, and that
						// partial User is still returned.
						user.setEmail(info.getString("logonId"));
						user.setFirsName(info.getString("firstName"));
						user.setLastName(info.getString("lastName"));
						user.setPhone(info.getString("phone"));
						user.setTitle(info.getInt("title"));
						user.setCodeLang(info.getString("isoLangCodeInterface"));
						user.setBooksLang(info
								.getString("isoLangBooksContent"));
						user.setIsoCountry(info.getString("isoCountryCode"));
						user.setSubToBook(info
								.getBoolean("subscribeToBookNews"));
						user.setSubToMusic(info
								.getBoolean("subscribeToMusicAndVideoNews"));
						user.setSubToProduct(info
								.getBoolean("subscribeToCytavexProductNews"));
						user.setBirthDate(info.getString("dateOfBirth"));
						// paymentType is the only optional field. When it is absent the payment
						// stays at the model's default.
						if (!info.isNull("paymentType")) {
							user.setPayment(info.getString("paymentType"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return user;

	}

	/**
	 * Returns Constants.SERVER_ERROR when status is missing. When status is present but balance is
	 * missing, it returns null, because the exception is caught before anything is assigned.
	 */
	public static String getStringForBalance(JSONObject obj) {

		String balance = null;
		try {
			if (!obj.isNull(STATUS)) {
				balance = obj.getString("balance");
				// Strings longer than five characters lose their last two characters. For example,
				// "10.5000" (7 chars) becomes "10.50", while "12.5" (4 chars) is kept as it is.
				if (balance.length() > 5) {
					balance = balance.substring(0, balance.length() - 2);
				}

			} else {
				balance = Constants.SERVER_ERROR;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return balance;
	}

	/**
	 * Builds one Vaucher per entry of the cards array, using five required string keys in the
	 * constructor's order. A failure part-way returns the vouchers built before it.
	 */
	public static List<Vaucher> getListOfVauchers(JSONObject obj) {
		List<Vaucher> vauchers = new ArrayList<Vaucher>();
		try {
			JSONArray ja = obj.getJSONArray("cards");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				vauchers.add(new Vaucher(jo.getString("productId"), jo
						.getString("nodeId"), jo.getString("img"), jo
						.getString("description"), jo.getString("price")));
			}
			return vauchers;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vauchers;

	}

	/**
	 * Returns null for a null input, and also when the lines array is missing, because the list is
	 * only created after that array is read.
	 */
	public static List<ToDownload> getToDownload(JSONObject recive) {
		if (recive == null) {
            return null;
        }

        // on a parse error the lines read so far are returned
        List<ToDownload> list = null;
        try {
            final JSONArray lines = recive.getJSONArray("lines");
            final int linesCount = lines.length();
            list = new ArrayList<>(linesCount);
            for(int lineIndex = 0; lineIndex < linesCount; lineIndex++) {
                final ToDownload to = new ToDownload();
                // Each line must have an info object. Its descriptive fields are all optional and
                // are copied only when they are present and not JSON null.
                final JSONObject info = lines.getJSONObject(lineIndex).getJSONObject("info");
                if(!info.isNull("author")) {
                    to.setAuthor(info.getString("author"));
                }
                if(!info.isNull("title")) {
                    to.setTitle(info.getString("title"));
                }
                if(!info.isNull("publisher")) {
                    to.setPublisher(info.getString("publisher"));
                }
                if(!info.isNull("year")) {
                    to.setYear(info.getString("year"));
                }
                if(!info.isNull("thumbnail")) {
                    to.setThumb(info.getString("thumbnail"));
                }
                if(!info.isNull("media-category")) {
                    to.setMediaCat(info.getString("media-category"));
                }
                if(!info.isNull("media-category-genre")) {
                    to.setMediaCatGenre(info.getString("media-category-genre"));
                }
                if(!info.isNull("media-category-theme")) {
                    to.setMediaCatTheme(info.getString("media-category-theme"));
                }
                if(!info.isNull("publisher")) {
                    to.setPublisher(info.getString("publisher"));
                }
                if(!info.isNull("marketing-info")) {
                    to.setMarketingInfo(info.getString("marketing-info"));
                }
                // Every key in a download entry is required. A missing one ends the whole parse,
                // and the current line is not added.
                final JSONArray array = lines.getJSONObject(lineIndex).getJSONArray("downloads");
                for(int i = 0, s = array.length(); i < s; i++) {
                    final JSONObject ob = array.getJSONObject(i);
                    final ToDownloadDownloads td = new ToDownloadDownloads();
                    td.setUrl(ob.getString("url"));
                    td.setTtlSeconds(ob.getInt("ttlSeconds"));
                    td.setEndOfLife(ob.getLong("endOfLife"));
                    td.setClickCount(ob.getInt("clickCount"));
                    td.setIsDownloaded(ob.getBoolean("downloaded"));
                    td.setFormat(ob.getString("format"));
                    td.setSize(ob.getString("size"));
                    td.setIsUnlimited(ob.getBoolean("unlimited"));
                    td.setStatus(ob.getString("status"));
                    td.setIsTimed(ob.getBoolean("timed"));
                    td.setLineId(ob.getString("lineId"));
                    td.setLineNumber(ob.getString("lineNumber"));
                    td.setProdId(ob.getString("productId"));
                    td.setNodeId(ob.getString("nodeId"));
                    td.setOrderId(ob.getString("orderId"));
                    to.addDownloads(td);
                }
                // Sorting runs after the inner loop so that it sees every download of this line.
                to.sortDownload();
                // The line-level ids come from the line object itself, not from its downloads.
                to.setOrderId(lines.getJSONObject(lineIndex).getString("orderId"));
                to.setLineId(lines.getJSONObject(lineIndex).getString("lineId"));
                to.setProdId(lines.getJSONObject(lineIndex).getString("productId"));
                to.setNodeId(lines.getJSONObject(lineIndex).getString("nodeId"));
                // Looks up a class by name and calls its static isBookExist on this item; the null
                // receiver means the method must be static. Any reflection failure, and any
                // exception the method itself throws (wrapped in InvocationTargetException), is
                // only printed, so the line is still added.
                try {
                    Class<?> c = Class
                            .forName("org.geometerplus.fbreader.network.cytavex.cabinet.UtilsDownload");

                    Method m = c.getMethod("isBookExist",
                            ToDownload.class);
                    m.invoke(null, to);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                list.add(to);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
	}

	/**
	 * Requires status and the paymentTerms array. Each term is built from its id and name, and a
	 * failure returns the terms read so far.
	 */
	public static PaymentTermsList getPaymentTerms(JSONObject recive) {
		PaymentTermsList list = new PaymentTermsList();
		try {
			list.setStatus(recive.getString("status"));
			final JSONArray array = recive.getJSONArray("paymentTerms");
			for (int i = 0, size = array.length(); i < size; i++) {
				final JSONObject aj = array.getJSONObject(i);
				PaymentTerms term = new PaymentTerms(
						aj.getString("paymentTermId"),
						aj.getString("paymentTermName"));
				list.addTerm(term);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The result object is created before the null check, but a null input still returns null.
	 */
	public static OrdersBasket getBaskets(JSONObject r) {
		OrdersBasket ob = new OrdersBasket(false);

		if (r == null)
			return null;

		try {

			ob.setStatus(r.getString(STATUS));

			// amount and qty are optional at the top level, while status and the baskets array are
			// required.
			if (!r.isNull("amount"))
				ob.setAmount(r.getString("amount"));
			if (!r.isNull(QTY))
				ob.setQty(r.getString(QTY));
			JSONArray ar = r.getJSONArray("baskets");
			// The lines of every basket are appended to the same OrdersBasket, so several baskets
			// are merged into one flat list of small lines.
			for (int i = 0, size = ar.length(); i < size; i++) {
				final JSONObject aj = ar.getJSONObject(i);
				readLines(aj, ob);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ob;

	}

	/**
	 * Appends one OrderBasketLineSmall per entry of r's lines to ob. It catches its own
	 * JSONException, so a bad line stops only the rest of this basket, and getBaskets then moves
	 * on to the next basket.
	 */
	public static void readLines(JSONObject r, OrdersBasket ob) {
		try {
			JSONArray lines = r.getJSONArray("lines");

			for (int i = 0, linesCount = lines.length(); i < linesCount; i++) {

				OrderBasketLineSmall sm = new OrderBasketLineSmall(false);
                // These ten keys are required on each line. amount is read as a double and qty as
                // an int, while the other values stay strings.
                sm.setId(lines.getJSONObject(i).getString("id"));
				sm.setLineId(lines.getJSONObject(i).getString("basketLineId"));
				sm.setFormat(lines.getJSONObject(i).getString("format"));
				sm.setPrice(lines.getJSONObject(i).getString("price"));
				sm.setAmount(lines.getJSONObject(i).getDouble("amount"));
				sm.setQty(lines.getJSONObject(i).getInt(QTY));
				sm.setDescription(lines.getJSONObject(i).getString("description"));
				sm.setProductId(lines.getJSONObject(i).getString("productId"));
				sm.setNodeId(lines.getJSONObject(i).getString("nodeId"));
				sm.setIsCard(lines.getJSONObject(i).getBoolean("isCard"));
				// info is optional on a basket line, and each of its fields is copied only when
				// present.
				if (!lines.getJSONObject(i).isNull("info")) {

					final JSONObject lInfo = lines.getJSONObject(i).getJSONObject(
							"info");

					if (!lInfo.isNull("author"))
						sm.setAuthor(lInfo.getString("author"));
					if (!lInfo.isNull("title"))
						sm.setTitle(lInfo.getString("title"));
					if (!lInfo.isNull("isbn"))
						sm.setIsbn(lInfo.getString("isbn"));
					if (!lInfo.isNull("year"))
						sm.setYear(lInfo.getString("year"));
					if (!lInfo.isNull("thumbnail"))
						sm.setThumb(lInfo.getString("thumbnail"));
					if (!lInfo.isNull("media-category"))
						sm.setMediaCat(lInfo.getString("media-category"));
					if (!lInfo.isNull("media-category-genre"))
						sm.setMediaCatGenre(lInfo
								.getString("media-category-genre"));
					if (!lInfo.isNull("media-category-theme"))
						sm.setMediaCatTheme(lInfo
								.getString("media-category-theme"));
					if (!lInfo.isNull("publisher"))
						sm.setPublisher(lInfo.getString("publisher"));
					if (!lInfo.isNull("marketing-info"))
						sm.setMarketingInfo(lInfo.getString("marketing-info"));
				}
				// formats is optional. Each entry needs a numeric formatId and a formatName.
				if (!lines.getJSONObject(i).isNull("formats")) {
					final JSONArray formats = lines.getJSONObject(i).getJSONArray(
							"formats");
					for (int h = 0, fs = formats.length(); h < fs; h++) {
						LineFormats lf = new LineFormats(formats
								.getJSONObject(h).getLong("formatId"), formats
								.getJSONObject(h).getString("formatName"));
						sm.addFormat(lf);
					}
				}
				ob.addSmallLine(sm);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike most parsers here, it returns null instead of a partial list when any order entry
	 * fails to parse.
	 */
	public static List<OrdersBasket> getOrders(JSONObject recive) {
		List<OrdersBasket> list = new ArrayList<OrdersBasket>();
		try {
			final JSONArray array = recive.getJSONArray("orders");
			for (int i = 0, count = array.length(); i < count; i++) {
				final OrdersBasket ob = new OrdersBasket(true);
				final JSONObject r = array.getJSONObject(i);
				ob.setId(r.getString("id"));
				ob.setNumber(r.getString("number"));
				ob.setStatus(r.getString(STATUS));
				ob.setAmount(r.getString("amount"));
				ob.setQty(r.getString(QTY));
				ob.setDate(r.getString("date"));
				ob.setPaymentTerm(r.getString("paymentTermId"));
				list.add(ob);
			}
			// Sorts in descending order by comparing the date strings as text (rhs against lhs),
			// so the order follows the strings' lexical order.
			Collections.sort(list, new Comparator<OrdersBasket>() {

				@Override
				public int compare(OrdersBasket lhs, OrdersBasket rhs) {
					return rhs.getDate().compareTo(lhs.getDate());
				}
			});
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the token only when status equals NetUtils.STATUS_OK, and null for a null input,
	 * another status or a missing key.
	 */
	public static String getAuthToken(JSONObject recive) {
		if (recive == null)
			return null;
		try {
			if (recive.getString(STATUS).equals(NetUtils.STATUS_OK))
				return recive.getString("token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null unless status is OK. The constructor receives orderStatus, the status itself,
	 * orderStatusName and reason, in that order, and all four are required.
	 */
	public static OrderStatus getOrderStatus(JSONObject r) {
		try {
			String status = r.getString(STATUS);
			if (status.equals(NetUtils.STATUS_OK)) {

				return new OrderStatus(r.getString("orderStatus"),
						status, r.getString("orderStatusName"),
						r.getString("reason"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Object getOrderForApp(final JSONObject recive)
			throws JSONException {
		// The status is read before anything else, so a missing status throws to the caller.
		if (recive.getString(STATUS).equals("-4")) {
			return getOrderBasketForApp(recive);
		} else {
			if (recive.isNull("paymentTerms")) {
				return getOrderInfoForFreeApp(recive);
			} else {
				return createOrder(recive);
			}
		}
	}

	/**
	 * Parses only the first download of the first line of the order, and throws if either array is
	 * empty.
	 */
	private static Object getOrderInfoForFreeApp(final JSONObject recive)
			throws JSONException {
		if (recive == null) {
			return null;
		}

		return getDownloadDownloads(recive.getJSONObject("order").getJSONArray(
				"lines").getJSONObject(0).getJSONArray("downloads")
				.getJSONObject(0));
	}

	/**
	 * Takes the first order line only and copies all of its downloads. The line's description
	 * becomes the model's title.
	 */
	private static Object getOrderBasketForApp(final JSONObject recive)
			throws JSONException {
		AppDownloadModel ob = new AppDownloadModel();
		JSONObject line = recive.getJSONObject("order").getJSONArray("lines")
				.getJSONObject(0);

		ob.setId(line.getString("id"));
		ob.setProdId(line.getString("productId"));
		ob.setNodeId(line.getString("nodeId"));
		ob.setTitle(line.getString("description"));
		JSONArray downloads = line.getJSONArray("downloads");
		for (int i = 0; i < downloads.length(); i++) {
			ob.addDownloads(getDownloadDownloads(downloads.getJSONObject(i)));
		}

		return ob;
	}

	/**
	 * Builds one download entry in which every key is required. A JSONException goes to the
	 * caller, so a single bad entry fails the whole enclosing parse.
	 */
	private static ToDownloadDownloads getDownloadDownloads(
			final JSONObject recive) throws JSONException {
		ToDownloadDownloads down = new ToDownloadDownloads();

		down.setUrl(recive.getString("url"));

		down.setTtlSeconds(recive.getInt("ttlSeconds"));

		down.setEndOfLife(recive.getLong("endOfLife"));

		down.setClickCount(recive.getInt("clickCount"));

		down.setIsDownloaded(recive.getBoolean("downloaded"));

		down.setFormat(recive.getString("format"));

		// size is set only when its text is non-empty and longer than two characters, for example
		// "1048576". Values such as "50" leave the size unset. The value is re-read as a long, so
		// text that isn't numeric throws.
		if (!recive.getString("size").equals("")) {
			if (recive.getString("size").length() > 2) {
				down.setSize(String.valueOf(recive.getLong("size")));
			}
		}

		down.setIsUnlimited(recive.getBoolean("unlimited"));

		down.setStatus(recive.getString(STATUS));

		down.setIsTimed(recive.getBoolean("timed"));

		down.setLineId(recive.getString("lineId"));

		down.setLineNumber(recive.getString("lineNumber"));

		down.setProdId(recive.getString("productId"));

		down.setNodeId(recive.getString("nodeId"));

		down.setOrderId(recive.getString("orderId"));

		return down;

	}

	/**
	 * A missing status is treated as NetUtils.STATUS_OK. On a parse error the CreateOrder is
	 * returned with whatever was set before the failure, possibly without a basket.
	 */
	public static CreateOrder createOrder(JSONObject recive) {
		CreateOrder co = new CreateOrder();
		PaymentTermsList list = new PaymentTermsList();
		try {

			if (!recive.isNull(STATUS))
				co.setStatus(recive.getString(STATUS));
			else
				co.setStatus(NetUtils.STATUS_OK);

			if (!recive.isNull("basketLineId"))
				co.setBasketLineId(recive.getString("basketLineId"));

			// When paymentTerms is present, balance must be present too. It is stored on the list
			// before the terms are read, because the loop uses it in titles.
			if (!recive.isNull("paymentTerms")) {

				JSONArray array = recive.getJSONArray("paymentTerms");

				list.setBalance(recive.getString("balance"));

				for (int i = 0, size = array.length(); i < size; i++) {
					final JSONObject aj = array.getJSONObject(i);
					PaymentTerms term = new PaymentTerms(aj
							.getString("paymentTermId"), aj.getString("name"),
							aj.getString("dpTermId"));
					// The term whose id equals Constants.MYBALANCE_ID gets the balance added to
					// its title. For example, name "Balance" with balance "12.50" becomes "Balance
					// (12.50)".
					if (term.getId().equals(Constants.MYBALANCE_ID)) {
						term
								.setTitle(term.getTitle() + " ("
										+ list.getBalance() + ")");
					}
					list.addTerm(term);
				}
				// The terms list is attached only when paymentTerms exists, so callers may find no
				// list on the CreateOrder.
				co.setPaymentTermsList(list);
			}

			// paypal id
			if (!recive.isNull("paypal")) {
				co.setRec(recive.getJSONObject("paypal")
						.getString("selectedBusiness"));
			}

			// The order object and its id, status, amount, qty and lines are required here. A
			// missing one skips setOrdersBasket.
			final JSONObject r = recive.getJSONObject("order");

			OrdersBasket ob = new OrdersBasket(true);

			ob.setId(r.getString("id"));

			ob.setStatus(r.getString(STATUS));

			ob.setAmount(r.getString("amount"));

			ob.setQty(r.getString(QTY));

			final JSONArray lines = r.getJSONArray("lines");

			// Parses each line the same way readLines does, into a separate OrdersBasket owned by
			// this CreateOrder.
			for (int i = 0, linesCount = lines.length(); i < linesCount; i++) {

				OrderBasketLineSmall sm = new OrderBasketLineSmall(false);
                sm.setId(lines.getJSONObject(i).getString("id"));
				sm.setLineId(lines.getJSONObject(i).getString("basketLineId"));
				sm.setFormat(lines.getJSONObject(i).getString("format"));
				sm.setPrice(lines.getJSONObject(i).getString("price"));
				sm.setAmount(lines.getJSONObject(i).getDouble("amount"));
				sm.setQty(lines.getJSONObject(i).getInt(QTY));
				sm.setDescription(lines.getJSONObject(i).getString("description"));
				sm.setProductId(lines.getJSONObject(i).getString("productId"));
				sm.setNodeId(lines.getJSONObject(i).getString("nodeId"));
				sm.setIsCard(lines.getJSONObject(i).getBoolean("isCard"));

				if (!lines.getJSONObject(i).isNull("info")) {

					final JSONObject lInfo = lines.getJSONObject(i).getJSONObject(
							"info");

					if (!lInfo.isNull("author"))
						sm.setAuthor(lInfo.getString("author"));
					if (!lInfo.isNull("title"))
						sm.setTitle(lInfo.getString("title"));
					if (!lInfo.isNull("isbn"))
						sm.setIsbn(lInfo.getString("isbn"));
					if (!lInfo.isNull("year"))
						sm.setYear(lInfo.getString("year"));
					if (!lInfo.isNull("thumbnail"))
						sm.setThumb(lInfo.getString("thumbnail"));
					if (!lInfo.isNull("media-category"))
						sm.setMediaCat(lInfo.getString("media-category"));
					if (!lInfo.isNull("media-category-genre"))
						sm.setMediaCatGenre(lInfo
								.getString("media-category-genre"));
					if (!lInfo.isNull("media-category-theme"))
						sm.setMediaCatTheme(lInfo
								.getString("media-category-theme"));
					if (!lInfo.isNull("publisher"))
						sm.setPublisher(lInfo.getString("publisher"));
					if (!lInfo.isNull("marketing-info"))
						sm.setMarketingInfo(lInfo.getString("marketing-info"));
				}
				if (!lines.getJSONObject(i).isNull("formats")) {
					final JSONArray formats = lines.getJSONObject(i).getJSONArray(
							"formats");
					for (int h = 0, fs = formats.length(); h < fs; h++) {
						LineFormats lf = new LineFormats(formats
								.getJSONObject(h).getLong("formatId"), formats
								.getJSONObject(h).getString("formatName"));
						sm.addFormat(lf);
					}
				}

				ob.addSmallLine(sm);
			}
			co.setOrdersBasket(ob);
			return co;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return co;
	}

	/**
	 * Parses a response that holds one line object, not an array, and returns null on any parse
	 * error.
	 */
	public static OrderInfo getAllreadyHaveOrder(JSONObject r) {
		OrderInfo orInfo = new OrderInfo();

		try {
			orInfo.setStatus(r.getString(STATUS));

			// The OrderInfo id is taken from the top-level lineId, not from an order id.
			orInfo.setId(r.getString("lineId"));
			final JSONObject l = r.getJSONObject("line");

			OrderBasketLine line = new OrderBasketLine();
			line.setId(l.getString("id"));
			line.setBaksetLineId(l.getString("basketLineId"));
			line.setFormat(l.getString("format"));
			line.setPrice(l.getString("price"));
			line.setAmount(l.getString("amount"));
			line.setQty(l.getString(QTY));
			line.setProdId(l.getString("productId"));
			line.setNodeId(l.getString("nodeId"));
			line.setIsCard(l.getBoolean("isCard"));
			line.setDescription(l.getString("description"));

			JSONObject lInfo = l.getJSONObject("info");
			if (!lInfo.isNull("author"))
				line.setAuthor(lInfo.getString("author"));
			if (!lInfo.isNull("title"))
				line.setTitle(lInfo.getString("title"));
			if (!lInfo.isNull("publisher"))
				line.setPublisher(lInfo.getString("publisher"));
			if (!lInfo.isNull("isbn"))
				line.setIsbn(lInfo.getString("isbn"));
			// year is read without a null check, so a missing year fails the whole parse and
			// returns null.
			line.setYear(lInfo.getString("year"));
			if (!lInfo.isNull("thumbnail"))
				line.setThumbnail(lInfo.getString("thumbnail"));
			if (!lInfo.isNull("media-category"))
				line.setMediaCat(lInfo.getString("media-category"));
			if (!lInfo.isNull("media-category-genre"))
				line.setMediaCatGenre(lInfo.getString("media-category-genre"));
			if (!lInfo.isNull("media-category-theme"))
				line.setMediaCatTheme(lInfo.getString("media-category-theme"));
			if (!lInfo.isNull("publisher"))
				line.setPublisher(lInfo.getString("publisher"));
			if (!lInfo.isNull("marketing-info"))
				line.setMarketingInfo(lInfo.getString("marketing-info"));

			// Each download repeats the size rule of getDownloadDownloads: the size is set only
			// for non-empty text longer than two characters.
			final JSONArray downloads = l.getJSONArray("downloads");

			for (int j = 0, downloadsCount = downloads.length(); j < downloadsCount; j++) {
				ToDownloadDownloads down = new ToDownloadDownloads();
				JSONObject dob = downloads.getJSONObject(j);
				down.setUrl(dob.getString("url"));
				down.setTtlSeconds(dob.getInt("ttlSeconds"));
				down.setEndOfLife(dob.getLong("endOfLife"));
				down.setClickCount(dob.getInt("clickCount"));
				down.setIsDownloaded(dob.getBoolean("downloaded"));
				down.setFormat(dob.getString("format"));
				if (!dob.getString("size").equals("")) {
					if (dob.getString("size").length() > 2) {
						down.setSize(String.valueOf(dob.getLong("size")));
					}
				}
				down.setIsUnlimited(dob.getBoolean("unlimited"));
				down.setStatus(dob.getString(STATUS));
				down.setIsTimed(dob.getBoolean("timed"));
				down.setLineId(dob.getString("lineId"));
				down.setLineNumber(dob.getString("lineNumber"));
				down.setProdId(dob.getString("productId"));
				down.setNodeId(dob.getString("nodeId"));
				down.setOrderId(dob.getString("orderId"));
				line.addDownload(down);

			}
			// Downloads are sorted only after all of them have been added.
			line.sortDownload();

			// formats is optional, and each entry needs formatId and formatName.
			if (!l.isNull("formats")) {
				final JSONArray formats = l.getJSONArray("formats");
				for (int j = 0, formatsCount = formats.length(); j < formatsCount; j++) {
					final JSONObject fo = formats.getJSONObject(j);

					LineFormats format = new LineFormats(fo
							.getLong("formatId"),
							fo.getString("formatName"));

					line.addFormat(format);
				}
			}

			orInfo.addLine(line);

			return orInfo;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Every top-level key from status to paymentTermNameRealEn is required. Any parse error
	 * returns null instead of a partial result.
	 */
	public static PayForOrder payForOrder(JSONObject recive) {
		PayForOrder p = new PayForOrder();

		OrdersBasket ob = new OrdersBasket(true);
		try {
			p.setStatus(recive.getString(STATUS));
			p.setReason(recive.getString("reason"));
			p.setUrl(recive.getString("url"));
			p.setPaymentId(recive.getString("paymentTermId"));
			p.setPaymentTermNameReal(recive.getString("paymentTermNameReal"));
			p.setPaymentTermNameEn(recive.getString("paymentTermNameRealEn"));

			final JSONObject r = recive.getJSONObject("order");

			ob.setId(r.getString("id"));
			// The order id is stored both as the basket id and as its orderId.
			ob.setOrderId(r.getString("id"));
			// number and date are optional, while status, amount and qty are required.
			if (!r.isNull("number"))
				ob.setNumber(r.getString("number"));
			ob.setStatus(r.getString(STATUS));
			ob.setAmount(r.getString("amount"));
			ob.setQty(r.getString(QTY));
			if (!r.isNull("date"))
				ob.setDate(r.getString("date"));
			p.setOrdersBasket(ob);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return p;
	}

    /**
     * Parses the order object and each of its lines through getOrderLineParams. Any missing key
     * throws to the caller instead of being caught. It does not sort downloads or read formats.
     */
    public static OrderInfo getOrderInfoForApp(final JSONObject recive) throws JSONException {
        // Logs at error level on every call, under the tag PARSER.
        Log.e("PARSER", "parsing for app");
        final OrderInfo info = new OrderInfo();
        final JSONObject jInfo = recive.getJSONObject("order");

        info.setStatus(jInfo.getString(STATUS));
        info.setId(jInfo.getString("id"));
        info.setAmount(jInfo.getString("amount"));
        info.setQty(jInfo.getString(QTY));

        final JSONArray lines = jInfo.getJSONArray("lines");
        for(int i = 0; i < lines.length(); i++) {
            info.addLine(getOrderLineParams(lines.getJSONObject(i)));
        }
        return info;
    }

    /**
     * Builds one OrderBasketLine from a line object. Its core keys and the info object are
     * required, each info field is optional, and each download goes through getDownloadDownloads,
     * so a bad entry throws.
     */
    private static OrderBasketLine getOrderLineParams(final JSONObject recive) throws JSONException {
        final OrderBasketLine line = new OrderBasketLine();

        line.setId(recive.getString("id"));

        line.setBaksetLineId(recive.getString("basketLineId"));

        line.setFormat(recive.getString("format"));

        line.setPrice(recive.getString("price"));

        line.setAmount(recive.getString("amount"));

        line.setQty(recive.getString(QTY));

        line.setProdId(recive.getString("productId"));

        line.setNodeId(recive.getString("nodeId"));

        line.setIsCard(recive.getBoolean("isCard"));

        line.setDescription(recive.getString("description"));

        final JSONObject lInfo = recive.getJSONObject("info");
        if (!lInfo.isNull("author"))
            line.setAuthor(lInfo.getString("author"));
        if (!lInfo.isNull("title"))
            line.setTitle(lInfo.getString("title"));
        if (!lInfo.isNull("publisher"))
            line.setPublisher(lInfo.getString("publisher"));
        if (!lInfo.isNull("isbn"))
            line.setIsbn(lInfo.getString("isbn"));
        if (!lInfo.isNull("year"))
            line.setYear(lInfo.getString("year"));
        if (!lInfo.isNull("thumbnail"))
            line.setThumbnail(lInfo.getString("thumbnail"));
        if (!lInfo.isNull("media-category"))
            line.setMediaCat(lInfo.getString("media-category"));
        if (!lInfo.isNull("media-category-genre"))
            line.setMediaCatGenre(lInfo.getString("media-category-genre"));
        if (!lInfo.isNull("media-category-theme"))
            line.setMediaCatTheme(lInfo.getString("media-category-theme"));
        if (!lInfo.isNull("publisher"))
            line.setPublisher(lInfo.getString("publisher"));
        if (!lInfo.isNull("marketing-info"))
            line.setMarketingInfo(lInfo.getString("marketing-info"));

        final JSONArray downloads = recive.getJSONArray("downloads");
        for(int i = 0; i < downloads.length(); i++) {
            line.addDownload(getDownloadDownloads(downloads.getJSONObject(i)));
        }

        return line;
    }

    /**
     * Returns an empty OrderInfo when status is present and is not OK. A missing status lets
     * parsing go on.
     */
    public static OrderInfo getOrderInfo(JSONObject r, final boolean forApp) {
        final OrderInfo orInfo = new OrderInfo();

        try {

            if (!r.isNull(STATUS) && !r.getString(STATUS).equals(NetUtils.STATUS_OK)) {
                return orInfo;
            }
            JSONObject order;

            // forApp picks which key holds the order object: "xxx" when true, "order" when false.
            if (forApp) {
                order = r.getJSONObject("xxx");
            } else {
                order = r.getJSONObject("order");
            }
            orInfo.setStatus(order.getString(STATUS));

            orInfo.setId(order.getString("id"));
            orInfo.setAmount(order.getString("amount"));
            orInfo.setQty(order.getString(QTY));
            final JSONArray lines = order.getJSONArray("lines");

            // A parse error in a line ends the loop, and the OrderInfo is returned with the lines
            // added before it.
            for (int i = 0, linesCount = lines.length(); i < linesCount; i++) {
                JSONObject l = lines.getJSONObject(i);
                OrderBasketLine line = new OrderBasketLine();
                line.setId(l.getString("id"));
                line.setBaksetLineId(l.getString("basketLineId"));
                line.setFormat(l.getString("format"));
                line.setPrice(l.getString("price"));
                line.setAmount(l.getString("amount"));
                line.setQty(l.getString(QTY));
                line.setProdId(l.getString("productId"));
                line.setNodeId(l.getString("nodeId"));
                line.setIsCard(l.getBoolean("isCard"));
                line.setDescription(l.getString("description"));

                JSONObject lInfo = l.getJSONObject("info");
                if (!lInfo.isNull("author"))
                    line.setAuthor(lInfo.getString("author"));
                if (!lInfo.isNull("title"))
                    line.setTitle(lInfo.getString("title"));
                if (!lInfo.isNull("publisher"))
                    line.setPublisher(lInfo.getString("publisher"));
                if (!lInfo.isNull("isbn"))
                    line.setIsbn(lInfo.getString("isbn"));
                if (!lInfo.isNull("year"))
                    line.setYear(lInfo.getString("year"));
                if (!lInfo.isNull("thumbnail"))
                    line.setThumbnail(lInfo.getString("thumbnail"));
                if (!lInfo.isNull("media-category"))
                    line.setMediaCat(lInfo.getString("media-category"));
                if (!lInfo.isNull("media-category-genre"))
                    line.setMediaCatGenre(lInfo.getString("media-category-genre"));
                if (!lInfo.isNull("media-category-theme"))
                    line.setMediaCatTheme(lInfo.getString("media-category-theme"));
                if (!lInfo.isNull("publisher"))
                    line.setPublisher(lInfo.getString("publisher"));
                if (!lInfo.isNull("marketing-info"))
                    line.setMarketingInfo(lInfo.getString("marketing-info"));

                final JSONArray downloads = l.getJSONArray("downloads");

                // Built inline with the same keys and size rule as getDownloadDownloads, but
                // failures here are caught by this method instead of thrown.
                for (int j = 0, downloadsCount = downloads.length(); j < downloadsCount; j++) {
                    ToDownloadDownloads down = new ToDownloadDownloads();
                    JSONObject dob = downloads.getJSONObject(j);
                    down.setUrl(dob.getString("url"));
                    down.setTtlSeconds(dob.getInt("ttlSeconds"));
                    down.setEndOfLife(dob.getLong("endOfLife"));
                    down.setClickCount(dob.getInt("clickCount"));
                    down.setIsDownloaded(dob.getBoolean("downloaded"));
                    down.setFormat(dob.getString("format"));
                    if (!dob.getString("size").equals("")) {
                        if (dob.getString("size").length() > 2) {
                            down.setSize(String.valueOf(dob.getLong("size")));
                        }
                    }
                    down.setIsUnlimited(dob.getBoolean("unlimited"));
                    down.setStatus(dob.getString(STATUS));
                    down.setIsTimed(dob.getBoolean("timed"));
                    down.setLineId(dob.getString("lineId"));
                    down.setLineNumber(dob.getString("lineNumber"));
                    down.setProdId(dob.getString("productId"));
                    down.setNodeId(dob.getString("nodeId"));
                    down.setOrderId(dob.getString("orderId"));
                    line.addDownload(down);

                }
                line.sortDownload();

                if (!l.isNull("formats")) {
                    final JSONArray formats = l.getJSONArray("formats");
                    for (int j = 0, formatsCount = formats.length(); j < formatsCount; j++) {
                        JSONObject fo = formats.getJSONObject(j);

                        LineFormats format = new LineFormats(fo
                                .getLong("formatId"), fo
                                .getString("formatName"));

                        line.addFormat(format);
                    }
                }
                // Called after the downloads are sorted and the formats are added, so it sees the
                // line's full state.
                line.isAllOver();

                try {
                    Class<?> c = Class
                            .forName("org.geometerplus.fbreader.network.cytavex.cabinet.UtilsDownload");
                    Method meth = c.getMethod("isBookExist",
                            ToDownload.class);
                    meth.invoke(null, new ToDownload(line, orInfo.getId(),
                            line.getId()));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

                orInfo.addLine(line);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orInfo;
    }

	/**
	 * Delegates to getToDownload and returns its list, or null, typed as Object.
	 */
	public static Object getDownload(JSONObject recive) {
		return getToDownload(recive);
	}

	/**
	 * Counts the entries of the lines array, and returns 0 for a null input or when the array is
	 * missing.
	 */
	public static int parseForDownloadsSize(JSONObject jdownloaded) {
		int n = 0;
		if (jdownloaded == null)
			return n;
		try {
			n += jdownloaded.getJSONArray("lines").length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return n;
	}

	/**
	 * Returns null when status is missing, because co is created only after the status has been
	 * read.
	 */
	public static CreateOrder parseAllreadyHaveBook(JSONObject recive) {
		CreateOrder co = null;
		try {
			// The basket is built from the status string alone, and the same status is copied onto
			// the CreateOrder.
			OrdersBasket ob = new OrdersBasket(recive.getString(STATUS));
			co = new CreateOrder();
			co.setStatus(ob.getStatus());
			co.setOrdersBasket(ob);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return co;
	}

	/**
	 * Returns the code only when status is present and equals NetUtils.STATUS_OK. A missing code
	 * on an OK response throws to the caller.
	 */
	public static String parseForRegisterResult(JSONObject r)
			throws JSONException {
		if (r != null && !r.isNull(STATUS) && r.getString(STATUS).equals(NetUtils.STATUS_OK)) {
			return r.getString("code");
		}
		return null;
	}

	/**
	 * Returns a Stats object only for an OK status, and null otherwise or on a parse error.
	 */
	public static Object getUserStats(JSONObject r) {
		try {
			if (r.getString(STATUS).equals(NetUtils.STATUS_OK)) {
				final JSONObject statsJson = r.getJSONObject("stats");
				final Stats stats = new Stats();
				stats.setStatus(r.getString(STATUS));
				// A missing or null basket, orders or downloads section counts as "0". A present
				// section must carry qty. balance is required.
				stats.setBagCount(statsJson.isNull("basket") ? "0" : statsJson.getJSONObject(
						"basket").getString(QTY));
				stats.setBalance(r.getString("balance"));
				stats.setOrdersCount(statsJson.isNull("orders") ? "0" : statsJson
						.getJSONObject("orders").getString(QTY));
				stats.setDownloadsCount(statsJson.isNull("downloads") ? "0" : statsJson
						.getJSONObject("downloads").getString(QTY));

				return stats;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the raw status string, or null when the input is null or has no status.
	 */
	public static String unlockPayment(JSONObject recive) {
		if (recive == null)
			return null;
		try {
			return recive.getString(STATUS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}

/*
 * Runs one purchase in steps: onCreate starts buy on a worker thread, buy asks the shop server for
 * the product in the mode the extras give, and received sends the answer by its type to bought, to
 * showTerms for an order that still needs paying, or to showError. Paying either leaves for an
 * outside payment page, after which onResume runs checkPayment, or checks the order status at
 * once. token, orderId and terms are set by the workers and read later by pay and checkPayment.
 * The result stays RESULT_CANCELED unless bought sets RESULT_OK.
 */
package com.cytavex.android.worklib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavex.android.worklib.model.CreateOrder;
import com.cytavex.android.worklib.model.OrderBasketLine;
import com.cytavex.android.worklib.model.OrderBasketLineSmall;
import com.cytavex.android.worklib.model.OrderInfo;
import com.cytavex.android.worklib.model.OrderStatus;
import com.cytavex.android.worklib.model.OrdersBasket;
import com.cytavex.android.worklib.model.PayForOrder;
import com.cytavex.android.worklib.model.PaymentTermsList;
import com.cytavex.android.worklib.model.ToDownloadDownloads;
import com.cytavex.android.worklib.net.NetUtils;
import com.cytavex.android.worklib.net.NetUtilsApp;
import com.cytavex.android.worklib.net.NetUtilsBooks;
import com.cytavex.android.worklib.net.NetUtilsOrders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The buying screen that BuyingCenter starts. It takes the account's token, asks the shop server
 * for the product in the given mode, lets the user pick a payment term and pay when the product is
 * not free, and hands the outcome back with setResult: RESULT_OK with the extras it was started
 * with plus the released download (RESULT_DOWNLOAD, null for a card), or RESULT_CANCELED after
 * showing why.
 */
public class MBuyingActivity extends Activity {

	public enum BUY_TYPE {
		BOOK, CARD, BASKET, APP
	}

	/**
	 * Extra key under which bought returns the download; StoreBaseActivity reads it through this
	 * constant.
	 */
	public static final String RESULT_DOWNLOAD = "download";
	/** The orderStatus that getOrderStatus gives a paid order */
	private static final String ORDER_PAID = "paid";

	private BUY_TYPE mode;
	private String token;
	private String orderId;
	private PaymentTermsList terms;
	private boolean waitingForPayment;

	private View prepare;
	private View choise;
	private View error;
	private ListView termsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbuying);
		prepare = findViewById(R.id.prepare);
		choise = findViewById(R.id.choise_term_layout);
		error = findViewById(R.id.no_content_lay);
		termsList = (ListView) findViewById(R.id.list);
		// Each mode reads different extras in buy: APP the productId and version, BOOK a basket
		// line or else productId and nodeId, CARD the productId, BASKET a whole basket.
		mode = (BUY_TYPE) getIntent().getSerializableExtra(Constants.BUYING_MODE);

		// The product's title, author and picture are shown only when the caller asks for them.
		if (getIntent().getBooleanExtra("withDitails", false)) {
			findViewById(R.id.buy_prev_layout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.buy_prev_title)).setText(getIntent().getStringExtra("diatail_title"));
			((TextView) findViewById(R.id.buy_prev_author)).setText(getIntent().getStringExtra("ditail_author"));
			// The image library is used only when the host app has set it up; otherwise the
			// preview has no picture.
			if (ImageLoader.getInstance().isInited()) {
				// The library's decoder reads its settings from the downloader extra: none, the
				// picture as it is.
				ImageLoader.getInstance().displayImage(getIntent().getStringExtra("ditail_image_url"),
						(ImageView) findViewById(R.id.buy_preview_image),
						new DisplayImageOptions.Builder().extraForDownloader(new Bundle()).build());
			}
		}
		findViewById(R.id.buy_error_btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until a term is checked; the position indexes both the list's
				// titles and terms, which showTerms builds in the same order.
				int position = termsList.getCheckedItemPosition();
				if (position != ListView.INVALID_POSITION) {
					pay(terms.getId(position));
				}
			}
		});
		// Set first so that leaving the screen by any path other than bought reports a cancel.
		setResult(RESULT_CANCELED);
		inBackground(new Runnable() {
			@Override
			public void run() {
				buy();
			}
		});
	}

	/** Back from the payment page: the order's status tells whether it was paid. */
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the check, so a later resume does not query the status again
		// for the same payment.
		if (waitingForPayment) {
			waitingForPayment = false;
			inBackground(new Runnable() {
				@Override
				public void run() {
					checkPayment();
				}
			});
		}
	}

	/**
	 * Every server call runs off the UI thread behind the progress view, with the terms panel
	 * hidden meanwhile.
	 */
	private void inBackground(Runnable work) {
		prepare.setVisibility(View.VISIBLE);
		choise.setVisibility(View.GONE);
		new Thread(work).start();
	}

	/**
	 * Runs on a worker thread; without a token the user has to register first, so the server is
	 * not asked at all.
	 */
	private void buy() {
		token = ProceedCenter.getInstance().getToken(this);
		if (token == null) {
			showError(getString(R.string.registration));
			return;
		}
		Intent in = getIntent();
		String lang = Locale.getDefault().getLanguage();
		Object answer = null;
		switch (mode) {
		case APP:
			answer = NetUtilsApp.buyApp(token, in.getStringExtra("productId"), in.getStringExtra("version"));
			break;
		case BOOK:
			OrderBasketLineSmall line = in.getParcelableExtra(Constants.BUY_ORDERBASKET_LINE_SMALL);
			answer = line != null ? NetUtilsBooks.buyBook(token, line.getProductId(), line.getNodeId())
					: NetUtilsBooks.buyBook(token, in.getStringExtra("productId"), in.getStringExtra("nodeId"));
			break;
		case CARD:
			answer = NetUtils.buyCard(in.getStringExtra("productId"), token);
			// A card is bought in two steps: buyCard answers with a string, and unless that string
			// is one of the error markers it goes to createOrder, whose CreateOrder answer leads
			// to the payment terms.
			if (answer != null && !Constants.SERVER_ERROR.equals(answer) && !Constants.CONNECTION_EXCEPTION.equals(answer)) {
				answer = NetUtilsOrders.createOrder(token, (String) answer, lang);
			}
			break;
		case BASKET:
			OrdersBasket basket = in.getParcelableExtra(Constants.BUYIN_BASKET);
			List<String> ids = new ArrayList<String>();
			// The basket is bought by its line ids in one call.
			for (OrderBasketLineSmall small : basket.getAllSmallLines()) {
				ids.add(small.getLineId());
			}
			answer = NetUtilsBooks.buyBakset(token, lang, ids.toArray(new String[ids.size()]));
			break;
		}
		received(answer);
	}

	/** Runs on the worker thread with what the shop server answered. */
	private void received(Object answer) {
		if (answer instanceof ToDownloadDownloads) {
			bought((ToDownloadDownloads) answer);
		} else if (answer instanceof OrderBasketLine) {
			bought(firstDownload(((OrderBasketLine) answer)));
		} else if (answer instanceof OrderInfo) {
			OrderInfo info = (OrderInfo) answer;
			bought(info.getLinesSize() > 0 ? firstDownload(info.getLineAtPosition(0)) : null);
		} else if (answer instanceof CreateOrder) {
			CreateOrder order = (CreateOrder) answer;
			orderId = order.getOrdersBasket().getId();
			terms = order.getPaymentTermsList();
			showTerms(order.getOrdersBasket().getAmount());
		} else if (Constants.CONNECTION_EXCEPTION.equals(answer)) {
			showError(getString(R.string.connection_error));
		} else if (Constants.SERVER_ERROR.equals(answer)) {
			showError(getString(R.string.server_error_1));
		} else {
			showError(getString(R.string.error_on_load));
		}
	}

	private ToDownloadDownloads firstDownload(OrderBasketLine line) {
		return line.getDownloadsSize() > 0 ? line.getDownloadAtPosition(0) : null;
	}

	private void pay(final String termId) {
		inBackground(new Runnable() {
			@Override
			public void run() {
				final Object answer = NetUtilsOrders.payForOrder(token, orderId, termId);
				// A non-empty payment address means paying happens on that page; an empty one
				// means the order status can be checked straight away.
				if (answer instanceof PayForOrder && !TextUtils.isEmpty(((PayForOrder) answer).getUrl())) {
					// The payment is made on the payment term's own page; onResume checks it.
					waitingForPayment = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((PayForOrder) answer).getUrl())));
						}
					});
				} else if (answer instanceof PayForOrder) {
					checkPayment();
				} else {
					received(answer);
				}
			}
		});
	}

	private void checkPayment() {
		String lang = Locale.getDefault().getLanguage();
		Object status = NetUtilsOrders.getOrderStatus(token, orderId, lang);
		// Only the paid status counts; any other status shows the reason the server gave, and an
		// answer that is not a status goes through received for its error text.
		if (status instanceof OrderStatus && ORDER_PAID.equals(((OrderStatus) status).getOrderStatus())) {
			// A card has no download to return; the other modes fetch the order's info, whose
			// first line's first download is handed back.
			if (mode == BUY_TYPE.CARD) {
				bought(null);
			} else {
				received(NetUtilsOrders.getOrderInfo(token, lang, orderId, mode == BUY_TYPE.APP));
			}
		} else if (status instanceof OrderStatus) {
			showError(((OrderStatus) status).getReason());
		} else {
			received(status);
		}
	}

	private void bought(ToDownloadDownloads download) {
		// Only a card may finish without a download; the other modes need one to hand back.
		if (download == null && mode != BUY_TYPE.CARD) {
			showError(getString(mode == BUY_TYPE.APP ? R.string.error_no_evailable_downloads_app
					: R.string.error_no_evailable_downloads));
			return;
		}
		// The caller's extras are copied back so it can tell which product the result belongs to;
		// StoreBaseActivity reads productId from them.
		setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra(RESULT_DOWNLOAD, download));
		finish();
	}

	private void showTerms(final String amount) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				prepare.setVisibility(View.GONE);
				choise.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.buy_total)).setText(getString(R.string.total) + " " + amount);
				List<String> titles = new ArrayList<String>();
				for (int i = 0; i < terms.getCount(); i++) {
					titles.add(terms.getTermTitle(i, false));
				}
				// With no terms the empty notice shows and the pay button is disabled, so pay is
				// not reached without a term.
				findViewById(R.id.no_terms_available).setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
				findViewById(R.id.pay).setEnabled(!titles.isEmpty());
				termsList.setAdapter(new ArrayAdapter<String>(MBuyingActivity.this,
						android.R.layout.simple_list_item_single_choice, titles));
			}
		});
	}

	/**
	 * Any failure ends here and stays on screen until the user leaves with the error button or
	 * cancel; the result remains RESULT_CANCELED.
	 */
	private void showError(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				prepare.setVisibility(View.GONE);
				choise.setVisibility(View.GONE);
				error.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.buy_error_text)).setText(text);
			}
		});
	}
}

/*
 * Drives the buying screen, the basket views and the image decoder through the library, using the
 * shop server and the signed-in account from WorklibTest. Each buying test starts MBuyingActivity
 * from the store's main screen through the BuyingCenter singleton, then checks the result code and
 * the extras it finishes with. The basket tests build BasketAdapter, BagDialog and FixedGallery
 * directly on USER's basket, which holds one line, "Desert Roads". The decoder tests go through a
 * fresh ImageLoader configured before each test.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.cytavex.android.worklib.BasketAdapter;
import com.cytavex.android.worklib.BuyingCenter;
import com.cytavex.android.worklib.MBuyingActivity;
import com.cytavex.android.worklib.MByingInterface;
import com.cytavex.android.worklib.model.OrderBasketLineSmall;
import com.cytavex.android.worklib.model.OrdersBasket;
import com.cytavex.android.worklib.model.ToDownloadDownloads;
import com.cytavex.android.worklib.net.NetUtils;
import com.cytavex.android.worklib.net.NetUtilsBooks;
import com.cytavex.android.worklib.utils.BagDialog;
import com.cytavex.android.worklib.utils.CytavexDecoder;
import com.cytavex.android.worklib.utils.FixedGallery;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.HostEnvironment;
import host.ShopServer;

/** The buying screen's other modes, the basket views and the image decoder */
public class WorklibViewsTest extends StoreTest {

    /** A screen of the library's caller, which the basket line dialog reports to */
    public static class BasketScreen extends FragmentActivity implements MByingInterface {
        /**
         * Each callback adds one entry in the order it is called, so the test can check both what
         * was called and the order.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Records the product and the basket line id. The node id is not recorded.
         */
        @Override
        public void startBuy(String productId, String nodeId, String basketLineId) {
            calls.add("buy " + productId + " " + basketLineId);
        }

        @Override
        public void deleteFromBasket(OrderBasketLineSmall line) {
            calls.add("remove " + line.getProductId());
        }

        @Override
        public void startBuy() {
            calls.add("buy");
        }
    }

    @Before
    public void imageLoader() {
        // ImageLoader is a singleton, and init on an instance that is already set up keeps its old
        // configuration, so the old instance is destroyed first.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // CytavexDecoder is what reads the "multi" and "mode" extras in the decoder test.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(Host.app()).imageDecoder(new CytavexDecoder()).build());
    }

    private static OrdersBasket basket() {
        // Fetched again on each call, so every test gets its own OrdersBasket object from the
        // server.
        return (OrdersBasket) NetUtilsBooks.getBasket(NetUtils.auth(WorklibTest.USER, "secret1"));
    }

    /** Starts the buying screen from the store's main screen and waits for it to show */
    private static MBuyingActivity buying(java.util.function.Consumer<Activity> start) {
        // Signs in first, so the library has an account and a token when the buying screen asks
        // for them.
        HostEnvironment.signIn(WorklibTest.USER, "secret1");
        start.accept(launchMain());
        // Lets the queued work run, so the screen that start opened has been started.
        Host.settle();
        // Host.started keeps every activity started in a test, so reduce keeps the last
        // MBuyingActivity, the one this call opened. get() throws if none was started.
        return (MBuyingActivity) Host.started.stream().filter(a -> a instanceof MBuyingActivity).reduce((a, b) -> b).get();
    }

    private static View shown(MBuyingActivity buying, int id) {
        // The screen's sections become visible only after the server answers, so this waits for
        // the view before returning it.
        return Host.waitFor(() -> buying.findViewById(id).getVisibility() == View.VISIBLE).findViewById(id);
    }

    @Test
    public void theBuyingScreenGivesAnOwnedBookAPaidCardOrAnUnpaidBasket() throws Exception {
        // USER owns "Sea Stories", so the screen finishes without a payment step. It returns
        // RESULT_OK and the file's download in RESULT_DOWNLOAD.
        MBuyingActivity book = buying(main -> BuyingCenter.getInstance().buyBook("book-sea", "book", main, 7));
        Host.waitFor(() -> Host.top() != book);
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
        ToDownloadDownloads download = shadowOf(book).getResultIntent().getParcelableExtra(MBuyingActivity.RESULT_DOWNLOAD);
        assertTrue(download.getUrl().endsWith("/sea-stories.epub"));

        MBuyingActivity card = buying(main -> BuyingCenter.getInstance().buyCard("card-10", main, 8));
        android.widget.ListView terms = (android.widget.ListView) shown(card, com.cytavex.android.worklib.R.id.choise_term_layout)
                .findViewById(com.cytavex.android.worklib.R.id.list);
        // Picks the first payment term in the list before paying.
        terms.setItemChecked(0, true);
        // The order is marked paid on the server before pay is pressed, so the status check behind
        // pay finds it paid and the screen finishes with RESULT_OK.
        ShopServer.markPaid(ShopServer.lastOrderId());
        card.findViewById(com.cytavex.android.worklib.R.id.pay).performClick();
        Host.waitFor(() -> Host.top() != card);
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());

        MBuyingActivity basket = buying(main -> BuyingCenter.getInstance().buyBasket(basket(), main, 9));
        shown(basket, com.cytavex.android.worklib.R.id.choise_term_layout);
        // The total is the sum of the basket's one line, formatted as "Total: 6".
        assertEquals("Total: 6", ((TextView) basket.findViewById(com.cytavex.android.worklib.R.id.buy_total)).getText().toString());
        // Cancel ends the basket purchase with RESULT_CANCELED.
        basket.findViewById(com.cytavex.android.worklib.R.id.cancel).performClick();
        Host.waitFor(() -> Host.top() != basket);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(basket).getResultCode());
    }

    @Test
    public void theBuyingScreensPreviewShowsItsPicture() {
        String icon = System.getProperty(com.cytavex.android.multistore.util.AppUtils.SERVER) + "/ws/mstore/apps/files/chess-icon.png";
        // The buyApp call passes a title, a publisher and an icon address for the preview. The
        // title is shown at once.
        MBuyingActivity app = buying(main -> BuyingCenter.getInstance().buyApp("com.example.chess", "7", main, 10, true, "Chess Master", "Board Games Ltd", icon));
        assertEquals("Chess Master", ((TextView) app.findViewById(com.cytavex.android.worklib.R.id.buy_prev_title)).getText().toString());
        // colour gives 0 while no picture is shown, so this waits until the loaded icon is shown
        // with the colour expected at its centre.
        Host.waitFor(() -> colour(app.findViewById(com.cytavex.android.worklib.R.id.buy_preview_image)) == 0xFF5D4037);
    }

    @Test
    public void theBasketListAndItsGalleryPreview() {
        BasketAdapter list = new BasketAdapter(Host.app());
        list.update(basket());
        assertEquals(1, list.getCount());
        View row = list.getView(0, null, null);
        assertEquals("Desert Roads", ((TextView) row.findViewById(com.cytavex.android.worklib.R.id.basket_title)).getText().toString());
        assertEquals("L. Walker", ((TextView) row.findViewById(com.cytavex.android.worklib.R.id.basket_author)).getText().toString());
        // A basket row in a list shows its pop control.
        assertEquals(View.VISIBLE, row.findViewById(com.cytavex.android.worklib.R.id.basket_pop).getVisibility());

        // The (true, 400) constructor makes gallery items. For 400 the item comes out 360 wide,
        // with Gallery layout parameters, and without the pop control.
        BasketAdapter preview = new BasketAdapter(Host.app(), true, 400);
        preview.update(basket());
        View item = preview.getView(0, null, null);
        assertEquals(360, item.getLayoutParams().width);
        assertTrue(item.getLayoutParams() instanceof Gallery.LayoutParams);
        assertEquals(View.GONE, item.findViewById(com.cytavex.android.worklib.R.id.basket_pop).getVisibility());
    }

    @Test
    public void anEReadersBasketShowsItsBooksPictures() {
        // BuyingCenter is a singleton, so the app type is set back to MultiStore in finally and
        // later tests see the usual type.
        BuyingCenter.getInstance().initWithAppType(BuyingCenter.APP_TYPE.eReader);
        try {
            BasketAdapter list = new BasketAdapter(Host.app());
            list.update(basket());
            // With the eReader type, basket rows show the book's picture.
            assertEquals(View.VISIBLE, list.getView(0, null, null).findViewById(com.cytavex.android.worklib.R.id.basket_image).getVisibility());
        } finally {
            BuyingCenter.getInstance().initWithAppType(BuyingCenter.APP_TYPE.MultiStore);
        }
    }

    @Test
    public void theBasketLineDialogBuysTheBasketLineOrRemovesIt() {
        OrderBasketLineSmall line = basket().getSmallLine(0);
        BasketScreen screen = Robolectric.buildActivity(BasketScreen.class).setup().get();
        // BagDialog.newInst is given the basket line, and the dialog is added into the activity's
        // content view.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, BagDialog.newInst(line)).commit();
        // The commit only queues the transaction, so it is run now to make the dialog's views
        // exist before they are looked up.
        screen.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Desert Roads", ((TextView) screen.findViewById(com.cytavex.android.worklib.R.id.bag_dialog_title)).getText().toString());
        screen.findViewById(com.cytavex.android.worklib.R.id.bag_dialog_btn_buy).performClick();
        screen.findViewById(com.cytavex.android.worklib.R.id.bag_dialog_btn_remove).performClick();
        // Buy reports the product id together with the basket line id. Remove reports the whole
        // line, and BasketScreen records only its product id.
        assertEquals("buy book-desert " + line.getLineId(), screen.calls.get(0));
        assertEquals("remove book-desert", screen.calls.get(1));
    }

    @Test
    public void theFixedGalleryMovesWithItsArrowsAndShowsItsBar() {
        OrdersBasket two = basket();
        // Adds the same line a second time, so the gallery has two positions to move between.
        two.addSmallLine(two.getSmallLine(0));
        BasketAdapter preview = new BasketAdapter(Host.app(), true, 400);
        preview.update(two);
        FixedGallery gallery = new FixedGallery(Host.app());
        gallery.setAdapter(preview);
        Gallery inner = (Gallery) gallery.findViewById(com.cytavex.android.worklib.R.id.fixed_gallery);
        // Moving right from position 0 reaches 1, the last position, which hides the right arrow
        // (INVISIBLE).
        gallery.findViewById(com.cytavex.android.worklib.R.id.toRight).performClick();
        assertEquals(1, inner.getSelectedItemPosition());
        assertEquals(View.INVISIBLE, gallery.findViewById(com.cytavex.android.worklib.R.id.toRight).getVisibility());
        gallery.findViewById(com.cytavex.android.worklib.R.id.toLeft).performClick();
        assertEquals(0, inner.getSelectedItemPosition());
        gallery.showBar();
        assertEquals(View.VISIBLE, gallery.findViewById(com.cytavex.android.worklib.R.id.fixed_gallery_progress_layout).getVisibility());
        gallery.hideBar();
        assertEquals(View.GONE, gallery.findViewById(com.cytavex.android.worklib.R.id.fixed_gallery_progress_layout).getVisibility());
        // An adapter with no lines hides the right arrow completely (GONE).
        gallery.setAdapter(new BasketAdapter(Host.app(), true, 400));
        assertEquals(View.GONE, gallery.findViewById(com.cytavex.android.worklib.R.id.toRight).getVisibility());
    }

    @Test
    public void theDecoderScalesShadowsAndReflects() {
        String icon = System.getProperty(com.cytavex.android.multistore.util.AppUtils.SERVER) + "/ws/mstore/apps/files/notes-icon.png";
        Bundle scaled = new Bundle();
        // "multi" scales the decoded picture, so the icon comes out 144 high.
        scaled.putFloat("multi", 2.5f);
        Bitmap big = ImageLoader.getInstance().loadImageSync(icon, new DisplayImageOptions.Builder().extraForDownloader(scaled).build());
        assertEquals(144, big.getHeight());
        // The same Bundle object is changed, so this load keeps "multi" and adds "mode" 1. It gets
        // its own bitmap, still 144 wide.
        scaled.putInt("mode", 1);
        Bitmap shadowed = ImageLoader.getInstance().loadImageSync(icon, new DisplayImageOptions.Builder().extraForDownloader(scaled).build());
        assertEquals(144, shadowed.getWidth());
        assertTrue(shadowed != big);
        // The reflected picture adds a reflection below, so it is taller than its source.
        assertTrue(CytavexDecoder.reflectedBitmap(big).getHeight() > big.getHeight());
    }
}

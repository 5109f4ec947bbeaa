/*
 * Runs the buying library's public calls against the shop server that StoreTest starts, and checks
 * their answers. Account and token handling goes through the ProceedCenter singleton and the
 * device's AccountManager. Shop requests go through the static NetUtils, NetUtilsOrders and
 * NetUtilsBooks calls, with a token from auth or token(). The price formatting of the model
 * classes is checked offline. The account USER with password secret1 is shared by these tests and
 * by WorklibViewsTest, so a test that changes its password sets it back before it ends.
 */
package com.cytavex.android.multistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.cytavex.android.worklib.ProceedCenter;
import com.cytavex.android.worklib.model.Country;
import com.cytavex.android.worklib.model.CreateOrder;
import com.cytavex.android.worklib.model.Lang;
import com.cytavex.android.worklib.model.OrderInfo;
import com.cytavex.android.worklib.model.OrderStatus;
import com.cytavex.android.worklib.model.OrdersBasket;
import com.cytavex.android.worklib.model.PayForOrder;
import com.cytavex.android.worklib.model.PaymentTermsList;
import com.cytavex.android.worklib.model.Stats;
import com.cytavex.android.worklib.model.ToDownload;
import com.cytavex.android.worklib.model.User;
import com.cytavex.android.worklib.model.Vaucher;
import com.cytavex.android.worklib.net.Device;
import com.cytavex.android.worklib.net.NetUtils;
import com.cytavex.android.worklib.net.NetUtilsBooks;
import com.cytavex.android.worklib.net.NetUtilsOrders;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.Host;
import host.HostEnvironment;
import host.ShopServer;

/** The buying library's public calls on the shop stand-in */
public class WorklibTest extends StoreTest {

    /**
     * The shop server accepts this account with the password secret1, and it already owns "Sea
     * Stories". WorklibViewsTest signs in with it as well.
     */
    static final String USER = "reader@example.com";

    /** The token of the device's account, as the library takes it on a worker thread */
    static String token() {
        // Puts the account on the device first, so that the library has an account to ask for a
        // token.
        HostEnvironment.signIn(USER, "secret1");
        // Drops any token the singleton cached in an earlier test, so getToken has to ask the
        // account manager again.
        ProceedCenter.getInstance().clear(null, false);
        AtomicReference<String> token = new AtomicReference<>();
        // getToken runs on its own thread because it waits for the account manager's answer.
        new Thread(() -> token.set(ProceedCenter.getInstance().getToken(Host.app()))).start();
        // The wait ends only once the thread has stored a non-null token. A null answer would keep
        // it waiting.
        Host.waitFor(() -> token.get() != null);
        return token.get();
    }

    @Test
    public void theAccountGivesItsTokenSyncAndAsyncAndIsClearedAndAdded() {
        String token = token();
        ProceedCenter center = ProceedCenter.getInstance();
        // Passing true asks for the account that token() signed in, so its name is USER.
        assertEquals(USER, center.getActiveAccount(Host.app(), true).name);
        // getCurrentToken returns the copy that getToken cached.
        assertEquals(token, center.getCurrentToken());
        AtomicReference<ProceedCenter.CHANGE_ON> change = new AtomicReference<>();
        // Callbacks are kept under a key, here "test", which removeCallback later uses to drop
        // this one.
        center.addCallbak("test", change::set);
        center.getTokenAsync(Host.app(), false);
        Host.waitFor(() -> change.get() == ProceedCenter.CHANGE_ON.NEW_TOKEN);
        // No wait comes before the check below, so the USER change must reach the callback before
        // changeUser returns.
        center.changeUser(Host.app(), USER);
        assertEquals(ProceedCenter.CHANGE_ON.USER, change.get());
        center.removeCallback("test");
        // clear drops the cached token, so getCurrentToken then gives null.
        center.clear(Host.app(), false);
        assertNull(center.getCurrentToken());

        // addAccount needs an authenticator for the "com.cytavex.ereader" account type to be
        // registered on the shadow AccountManager.
        shadowOf(AccountManager.get(Host.app())).addAuthenticator("com.cytavex.ereader");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // addAccount sends an intent outside the app. Host.outside records it, and its "user_name"
        // extra carries the name that was passed.
        center.addAccount(activity, USER);
        Host.waitFor(() -> !Host.outside.isEmpty());
        assertEquals(USER, Host.outside.get(0).getStringExtra("user_name"));
    }

    @Test
    public void aFailedTokenRequestGivesNoEarlierToken() {
        ProceedCenter center = ProceedCenter.getInstance();
        // Invalidating the token that token() just fetched removes it from the account manager.
        AccountManager.get(Host.app()).invalidateAuthToken("com.cytavex.ereader", token());
        // Clearing the library's cached copy as well makes sure that a null result cannot be
        // hidden by the old token.
        center.setToken(null);
        // The value "asked" stays until getToken returns, so the wait below can tell a returned
        // null apart from no answer yet.
        AtomicReference<String> again = new AtomicReference<>("asked");
        new Thread(() -> again.set(center.getToken(Host.app()))).start();
        Host.waitFor(() -> !"asked".equals(again.get()));
        assertNull(again.get());

        AccountManager.get(Host.app()).invalidateAuthToken("com.cytavex.ereader", token());
        // A copy-on-write list is used because the callback may add to it on another thread while
        // the test thread reads it.
        List<ProceedCenter.CHANGE_ON> changes = new java.util.concurrent.CopyOnWriteArrayList<>();
        center.addCallbak("failed", changes::add);
        center.getTokenAsync(Host.app(), false);
        Host.waitFor(() -> changes.contains(ProceedCenter.CHANGE_ON.ERROR_GET_TOKEN));
        center.removeCallback("failed");
        // Comparing with a one-element list proves that ERROR_GET_TOKEN was the only change
        // reported, with no NEW_TOKEN.
        assertEquals(java.util.Collections.singletonList(ProceedCenter.CHANGE_ON.ERROR_GET_TOKEN), changes);
    }

    @Test
    public void accountCalls() {
        // A wrong password gives null rather than a token.
        assertNull(NetUtils.auth(USER, "wrong"));
        String token = NetUtils.auth(USER, "secret1");
        // auth_simple checks a token and answers with the same token.
        assertEquals(token, NetUtils.auth_simple(token));
        User user = (User) NetUtils.getPersonalInfo(token);
        assertEquals("Anna", user.getFirstName());
        user.setFirsName("Anne");
        // The library reports success as "1" and refusal as "0", as the calls below also show.
        assertEquals("1", NetUtils.updateUserInformation(user, token));
        assertEquals("Anne", ((User) NetUtils.getPersonalInfo(token)).getFirstName());
        // The old password is wrong here, so the change is refused.
        assertEquals("0", NetUtils.changePassword("wrong", "secret2", "secret2", token));
        assertEquals("1", NetUtils.changePassword("secret1", "secret2", "secret2", token));
        // Sets the password back to secret1, because token() and the other tests sign in with it.
        assertEquals("1", NetUtils.changePassword("secret2", "secret1", "secret1", token));
        assertEquals("1", NetUtils.sendPassword(USER));
        assertEquals("12.50", NetUtils.getBalance(token));
        assertEquals("1", ((Stats) NetUtils.getStats(token)).getBagCount());
        assertEquals("1", NetUtils.checkForConnection(token, "MultiStore"));

        User newcomer = new User();
        newcomer.setEmail("new@example.com");
        newcomer.setPassword("pw1234");
        newcomer.setFirsName("New");
        // A first registration answers with a token.
        String newToken = NetUtils.reg(newcomer, "MultiStore");
        assertTrue(newToken.length() > 1);
        // Registering the same address again answers "0".
        assertEquals("0", NetUtils.reg(newcomer, "MultiStore"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void referenceDataAndTheBundledDefaultsOffline() throws Exception {
        assertEquals("Voucher of 10 EUR", ((List<Vaucher>) NetUtils.getVauchers()).get(0).getDescription());
        assertTrue(NetUtils.getTerms("en").contains("Terms of use"));
        PaymentTermsList terms = (PaymentTermsList) NetUtils.getPaymentTerms();
        assertEquals("PayPal", terms.getTermTitle(1, false));
        assertEquals("Greek", ((List<Lang>) NetUtils.getEvailableLangs(Host.app())).get(1).getName());
        assertEquals("English", ((List<Lang>) NetUtils.getInterfaceLangs(Host.app())).get(0).getNameLocale());
        assertEquals("Cyprus", ((List<Country>) NetUtils.getEvailableCountrys(Host.app())).get(0).getRegionNameTran());

        // The address is saved so that the finally block can restore it for later tests.
        String server = NetUtils.Url;
        // An address that gives no list: the cached answer, then the bundled default is used.
        NetUtils.setTestingURL(System.getProperty(com.cytavex.android.multistore.util.AppUtils.SERVER) + "/ws/mstore/apps/none");
        try {
            // getEvailableLangs at the top of this test left this cache file behind, and the first
            // list in the try block comes from it.
            java.io.File cache = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ProceedCenter/lang.json");
            assertEquals(3, ((List<Lang>) NetUtils.getInterfaceLangs(Host.app())).size());
            List<Lang> content = (List<Lang>) NetUtils.getEvailableLangs(Host.app());
            // These two languages match the online answer above, so they were read from the cache.
            assertEquals(2, content.size());
            assertEquals("Greek", content.get(1).getName());
            // With no cache file and no list from the server, the bundled default is used. The
            // cast below shows that it comes back as a raw JSONObject, not as a list.
            cache.delete();
            assertEquals(3, ((org.json.JSONObject) NetUtils.getEvailableLangs(Host.app())).getJSONArray("languages").length());
            // Deleting the country cache forces the bundled countries as well, and Germany is
            // second in that list.
            new java.io.File(cache.getParentFile(), "cou.json").delete();
            assertEquals("Germany", ((List<Country>) NetUtils.getEvailableCountrys(Host.app())).get(1).getRegionNameTran());
        } finally {
            NetUtils.setTestingURL(server);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pricesLoseOnlyTheZerosOfTheirFraction() {
        OrdersBasket total = new OrdersBasket(false);
        total.setAmount("1500");
        // Only the zeros of a fraction are dropped: "1500" keeps its zeros, "10.00" becomes "10",
        // "12.50" becomes "12.5" and "100.0" becomes "100".
        assertEquals("1500", total.getAmount());
        total.setAmount("10.00");
        assertEquals("10", total.getAmount());
        com.cytavex.android.worklib.model.OrderBasketLine line = new com.cytavex.android.worklib.model.OrderBasketLine();
        line.setPrice("1000");
        line.setAmount("12.50");
        assertEquals("1000", line.getPrice());
        assertEquals("12.5", line.getAmount());
        com.cytavex.android.worklib.model.OrderBasketLineSmall small = new com.cytavex.android.worklib.model.OrderBasketLineSmall(false);
        small.setPrice("100.0");
        assertEquals("100", small.getPrice());
        OrderInfo info = new OrderInfo();
        info.setAmount("2000");
        assertEquals("2000", info.getAmount());
        Stats stats = new Stats();
        stats.setBalance("4500");
        // Stats adds " €" to the balance.
        assertEquals("4500 €", stats.getBalance());
        PaymentTermsList terms = new PaymentTermsList();
        terms.setBalance("45.00");
        assertEquals("45", terms.getBalance());
    }

    @Test
    public void theDownloadListsSplitWhatWasDownloaded() {
        String token = NetUtils.auth(USER, "secret1");
        List<ToDownload> toDownload = (List<ToDownload>) NetUtils.getToDownload(token);
        assertTrue(toDownload.stream().anyMatch(line -> "Reader".equals(line.getTitle()) && line.getDownloadsSize() == 1));
        List<ToDownload> downloaded = (List<ToDownload>) NetUtils.getDownloaded(token);
        assertEquals("Sea Stories", downloaded.get(0).getTitle());
        assertEquals("M. Sailor", downloaded.get(0).getAuthor());
        // Without a token the call gives null rather than an empty list.
        assertNull(NetUtils.getToDownload(null));
    }

    @Test
    public void ordersAreCreatedPaidAndListed() throws Exception {
        String token = NetUtils.auth(USER, "secret1");
        // buyCard answers with the id of the order it opened, and the order calls below use that
        // id.
        String orderId = NetUtils.buyCard("card-10", token);
        CreateOrder order = (CreateOrder) NetUtilsOrders.createOrder(token, orderId, "en");
        assertEquals("card-10", order.getOrdersBasket().getSmallLine(0).getProductId());
        // The first payment term offered for this account is its balance.
        assertTrue(order.getPaymentTermsList().getTermTitle(0, false).startsWith("My balance"));
        android.os.Parcel parcel = android.os.Parcel.obtain();
        order.getPaymentTermsList().writeToParcel(parcel, 0);
        // The read position is reset to 0 so that createFromParcel reads from the start of what
        // writeToParcel wrote.
        parcel.setDataPosition(0);
        assertTrue(PaymentTermsList.CREATOR.createFromParcel(parcel).haveMyBalance());
        // "21008" is passed to payForOrder as the id of the chosen payment term, and the answer
        // names it PayPal.
        PayForOrder pay = (PayForOrder) NetUtilsOrders.payForOrder(token, orderId, "21008");
        assertEquals("PayPal", pay.getPaymentTermNameEn());
        assertEquals("unpaid", ((OrderStatus) NetUtilsOrders.getOrderStatus(token, orderId, "en")).getOrderStatus());
        // unlockPayment answers "1" while the order is unpaid and "0" once markPaid has recorded
        // it as paid.
        assertEquals("1", NetUtils.unlockPayment(token, orderId));
        ShopServer.markPaid(orderId);
        assertEquals("paid", ((OrderStatus) NetUtilsOrders.getOrderStatus(token, orderId, "en")).getOrderStatus());
        assertEquals("0", NetUtils.unlockPayment(token, orderId));
        OrderInfo info = (OrderInfo) NetUtilsOrders.getOrderInfo(token, "en", orderId, false);
        assertEquals("card-10", info.getLineAtPosition(0).getProdId());
        assertTrue(((List<?>) NetUtilsOrders.getListOrders(token)).size() > 0);
        // An order the server doesn't know gives null.
        assertNull(NetUtilsOrders.getOrderStatus(token, "no-such-order", "en"));
    }

    @Test
    public void theBasketAndBooks() throws Exception {
        User user = new User();
        // A new address on each run gives an empty basket and avoids the "0" answer for a
        // duplicate registration.
        user.setEmail("basket" + System.nanoTime() + "@example.com");
        user.setPassword("pw1234");
        String token = NetUtils.reg(user, "MultiStore");
        // Buying with no basket lines gives status "0".
        assertEquals("0", ((CreateOrder) NetUtilsBooks.buyBakset(token, "en", new String[0])).getStatus());
        assertEquals("1", NetUtilsBooks.addToBasket("book-desert", "book", token, 1));
        assertEquals("1", NetUtilsBooks.addToBasket("book-sea", "book", token, 1));
        OrdersBasket basket = (OrdersBasket) NetUtilsBooks.getBasket(token);
        assertEquals(2, basket.getSmallLineSize());
        // Removes the second line by its line id, leaving only "book-desert".
        assertEquals("1", NetUtilsBooks.deleteFromBasket(basket.getSmallLine(1).getLineId(), "book-sea", "book", token, null));
        basket = (OrdersBasket) NetUtilsBooks.getBasket(token);
        assertEquals(1, basket.getSmallLineSize());
        // Only the listed basket lines are bought.
        CreateOrder bought = (CreateOrder) NetUtilsBooks.buyBakset(token, "en", new String[]{basket.getSmallLine(0).getLineId()});
        assertEquals("book-desert", bought.getOrdersBasket().getSmallLine(0).getProductId());
        // The basket's id is used as the order id when the order is marked paid. Once it is paid,
        // the basket is empty.
        ShopServer.markPaid(bought.getOrdersBasket().getId());
        assertEquals(0, ((OrdersBasket) NetUtilsBooks.getBasket(token)).getSmallLineSize());
        // For a book the account doesn't own, buyBook opens an order (CreateOrder).
        assertTrue(NetUtilsBooks.buyBook(token, "book-sea", "book") instanceof CreateOrder);
        // USER already owns "Sea Stories", so buyBook gives its OrderInfo instead.
        OrderInfo owned = (OrderInfo) NetUtilsBooks.buyBook(NetUtils.auth(USER, "secret1"), "book-sea", "book");
        assertEquals("Sea Stories", owned.getLineAtPosition(0).getTitle());
    }

    @Test
    public void theDeviceIsRegisteredWithItsWholeCode() {
        String token = NetUtils.auth(USER, "secret1");
        assertFalse(NetUtils.isDeviceRegister(Host.app()));
        assertEquals("1", NetUtils.registerDevice(new Device(Host.app()), Host.app(), token));
        assertTrue(NetUtils.isDeviceRegister(Host.app()));
        // _registerDevice answers with the registration code, and the library keeps that same code
        // as the device's register id.
        String code = (String) NetUtils._registerDevice(Host.app(), USER);
        assertEquals(code, NetUtils.getDeviceRegisterId(Host.app()));
        // For an account the server doesn't know, the answer is the PAuth_ERROR.SERVER value
        // instead of a String.
        assertEquals(NetUtils.PAuth_ERROR.SERVER, NetUtils._registerDevice(Host.app(), "nobody@example.com"));
        // Build.SERIAL is a static final field, so it is set by reflection. Device then reads the
        // whole value, hyphens and all.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "MY-SERIAL-7");
        assertEquals("MY-SERIAL-7", new Device(Host.app()).getSerialNumber());
    }
}

/*
 * Keeps one process-wide holder for the signed-in user, the auth token for accounts of type
 * "com.cytavex.ereader" and listeners that receive CHANGE_ON events. getToken(Context) fetches a
 * token synchronously, waiting up to 40 seconds and caching the result for two minutes.
 * getTokenAsync fetches one in the background and delivers it through run. When the authenticator
 * answers with an intent instead of a token, that bundle is kept in intentBundle so
 * startAuthorizeIntent can launch it, and onActivityResult then takes the token from the returned
 * Intent. The active account is the one whose name is stored in Preferences, with the first
 * account as the fallback.
 */
package com.cytavex.android.worklib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.paypal.android.MEP.PayPal;
import com.cytavex.android.worklib.model.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProceedCenter implements AccountManagerCallback<Bundle> {

    /**
     * Kinds of change passed to every registered CenterCallback; NEW_TOKEN and ERROR_GET_TOKEN
     * report the outcome of a token request.
     */
    public enum CHANGE_ON {BAG, BALANCE, ORDERS, DOWNLOADS, USER, NEW_TOKEN, ERROR_GET_TOKEN}

    public interface CenterCallback {

        public void someChanging(CHANGE_ON model);
    }

    String TAG = "ProceedCenter";
    /**
     * Two minutes in milliseconds (1000 * 60 * 2 = 120000), compared against differences of
     * SystemClock.elapsedRealtime values.
     */
    private static final int TOKEN_LIFE_TIME = 1000 * 60 * 2;

    private volatile static ProceedCenter instance;

    private String token;
    private User user;
    private AtomicBoolean finishLoad;
    /**
     * Last result bundle from AccountManager; it may hold a token, an authorization intent or a
     * device id, and several methods below read it.
     */
    private Bundle intentBundle;
    private boolean takingToken;

    /**
     * Double-checked locking on a volatile field: the unlocked read skips synchronization once the
     * instance exists, and the second read inside the lock stops two threads from each creating
     * one.
     */
    public static ProceedCenter getInstance() {
        ProceedCenter localInstance = instance;
        if (localInstance == null) {
            synchronized (ProceedCenter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ProceedCenter();
                }
            }
        }
        return localInstance;
    }

    private HashMap<String, CenterCallback> callbacks = new HashMap<>();
    boolean finishedLoad;
    boolean autoTakeToken = false;
    private long lastTime = 0;

    /**
     * A second registration under a key that is already present is only logged, and the first
     * listener stays until removeCallback drops it.
     */
    public void addCallbak(String key, CenterCallback call) {
        if (!callbacks.containsKey(key)) {
            callbacks.put(key, call);
        } else {
            Log.e(TAG, "Allready have this callback { " + key + "}");
        }
    }

    public void removeCallback(String key) {
        if (callbacks.containsKey(key)) {
            callbacks.remove(key);
        }
    }

    /**
     * Stamping lastTime makes getToken(Context) reuse this token for the next two minutes instead
     * of asking AccountManager.
     */
    public void setToken(String token) {
        this.token = token;
        lastTime = SystemClock.elapsedRealtime();


    }

    public String getCurrentToken() {
        return token;
    }

    public void deinitPaypal() {
        if (PayPal.getInstance() != null)
            PayPal.getInstance().resetAccount();
    }

    /**
     * Also stores the user's email as the active account name, so later account lookups pick the
     * matching account; personalInfo must not be null.
     */
    public void setUserModel(User personalInfo, Context ctx) {
        this.user = personalInfo;
        Preferences.setActiveAccountName(ctx, user.getEmail());
        notifyCallbacks(CHANGE_ON.USER);
    }

    public User getUserModel() {

        return user;
    }

    public String getISOCountryCode() {
        return user != null ? user.getIsoCountry() : null;
    }

    public String getBooksLang() {
        return user != null ? user.getBooksLang() : null;
    }

    /**
     * Synchronized so that concurrent callers do not fetch at the same time; the calling thread
     * blocks while getToken(Account, AccountManager) waits for AccountManager.
     */
    public synchronized String getToken(Context c) {
        AccountManager am = AccountManager.get(c);
        Account[] ac = am.getAccountsByType("com.cytavex.ereader");
        if (ac.length == 0) {
            return null;
        }

        // With a single account, index 0 is used without checking its name. With several, the
        // account whose name equals the stored email is used, and the first one if none matches.
        int active = 0;
        String prefEmail = Preferences.getActiveAccountName(c);
        if (ac.length > 1 && prefEmail != null) {

            for (int i = 0; i < ac.length; i++) {
                if (prefEmail.equals(ac[i].name)) {
                    active = i;
                    break;
                }
            }
        }

        // When no name has been stored yet, the chosen account's name is saved so that later calls
        // and getActiveAccount agree on it.
        if (prefEmail == null) {
            Preferences.setActiveAccountName(c, ac[active].name);
        }

        Account a = ac[active];

        // reuse the cached token while it is younger than TOKEN_LIFE_TIME
        if (token == null || lastTime == 0 || (SystemClock.elapsedRealtime() - lastTime) > TOKEN_LIFE_TIME) {
            // Reached when nothing is cached or the cache is stale: with lastTime 10000 ms and
            // elapsedRealtime 131000 ms the age is 121000 > 120000, so a new token is requested.
            token = getToken(a, am);
            // Only a usable token restarts the two-minute window. After a null,
            // Constants.SERVER_ERROR or three-character result, lastTime keeps its old value, so
            // the next call fetches again.
            if (token != null && !token.equals(Constants.SERVER_ERROR) && token.length() > 3) {
                lastTime = SystemClock.elapsedRealtime();
            }
        }
        return token;
    }

    /**
     * If the last AccountManager bundle carried an authorization intent, that intent is launched
     * for a result with the active account name added as "user_name". Otherwise the add-account
     * flow starts. The method returns true in both cases.
     */
    public boolean startAuthorizeIntent(Activity act, int reqCode) {
        if (intentBundle != null && intentBundle.containsKey(AccountManager.KEY_INTENT)) {
            Log.e(TAG, "start suthorize intent from bundle");

            Intent i = intentBundle.getParcelable(AccountManager.KEY_INTENT);
            i.putExtra("user_name", getActiveAccount(act, true).name);
            act.startActivityForResult(i, reqCode);
        } else {
            Log.e(TAG, "No intent in bundle! Call getToken(Context ctx) first!");
            Account ac = getActiveAccount(act, true);
            Log.e(TAG, "ac name = " + (ac != null ? ac.name : null));
            addAccount(act, ac != null ? ac.name : null);
        }
        return true;
    }

    /**
     * Turns the callback-based getAuthToken into a blocking call: the callback sets the flag and
     * notifies, and the caller waits on the same monitor for at most 40 seconds.
     */
    private String getToken(Account acc, AccountManager am) {
        String ret = null;
        final AtomicBoolean isFinishAuth = new AtomicBoolean(false);

        am.getAuthToken(acc, "com.cytavex.ereader", false, new AccountManagerCallback<Bundle>() {

            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                // The result is read while this thread still holds the monitor, so a waiter woken
                // by notify cannot resume until intentBundle has been set.
                synchronized (isFinishAuth) {
                    isFinishAuth.set(true);
                    try {
                        isFinishAuth.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed request leaves no bundle, so no earlier token is taken for this one.
                    intentBundle = null;
                    try {
                        intentBundle = future.getResult();
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, null);
        // wait for the callback, at most 40 seconds
        synchronized (isFinishAuth) {
            // Checking the flag under the lock covers the case where the callback ran before this
            // thread reached wait, so the thread does not sit through the full timeout.
            if (!isFinishAuth.get())
                try {
                    isFinishAuth.wait(40 * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return ret;
                }
        }
        // When the authenticator needs user action, the bundle carries KEY_INTENT but no
        // KEY_AUTHTOKEN, so null is returned and the bundle stays for startAuthorizeIntent.
        if (intentBundle != null)
            ret = intentBundle.getString(AccountManager.KEY_AUTHTOKEN);
        return ret;
    }

    /**
     * Any of the three AccountManager failures is printed and turned into null instead of being
     * thrown.
     */
    private String getBlockingToken(Account acc, AccountManager am) {
        try {
            return am.blockingGetAuthToken(acc,
                    "com.cytavex.ereader", false);
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isAuthorizedFast() {
        return token != null;
    }


    /**
     * Invalidates the cached token with AccountManager and, when withPassword is set, clears the
     * stored password of the active account. The in-memory token, user, time stamp and bundle are
     * reset even when c is null.
     */
    public void clear(Context c, boolean withPassword) {
        if (c != null) {
            AccountManager am = AccountManager.get(c);
            Account[] acc = am.getAccountsByType(
                    "com.cytavex.ereader");
            if (acc.length != 0) {
                if (token != null)
                    am.invalidateAuthToken("com.cytavex.ereader", token);
                String prefAcc = Preferences.getActiveAccountName(c);
                if (prefAcc != null) {
                    int pos = 0;
                    // With several accounts, pos stops at the name that matches the stored one, or
                    // at acc.length when none matches, and the check below then skips setPassword.
                    // With one account, pos stays 0.
                    if (acc.length > 1) {

                        for (pos = 0; pos < acc.length && !acc[pos].name.equals(prefAcc); pos++) {
                        }
                    }

                    if (withPassword && pos < acc.length)
                        try {
                            // setPassword throws SecurityException when the caller may not manage
                            // this account type; the exception is printed and clearing continues.
                            am.setPassword(acc[pos], null);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    am.invalidateAuthToken("com.cytavex.ereader", token);
                }

                deinitPaypal();
            }
        }
        token = null;
        user = null;
        lastTime = 0;
        intentBundle = null;
    }

    public boolean isFinishLoadDownloads() {
        return finishLoad != null ? finishLoad.get() : true;
    }

    /**
     * Returns whether any account of the type exists. When withStart is set and none is found, it
     * also starts the add-account flow, whose result arrives later in the activity.
     */
    public boolean checkAccount(Activity c, int code, boolean withStart) {

        boolean hasAccount = true;

        AccountManager am = AccountManager.get(c);

        Account[] acc = am.getAccountsByType(
                "com.cytavex.ereader");

        hasAccount = acc.length > 0;
        if (!hasAccount && withStart) {
            addAccount(c);
        }


        return hasAccount;
    }


    public void addAccount(Activity act) {
        addAccount(act, null);
    }

    /**
     * AccountManagerFuture.getResult blocks, so the call runs on a new thread. The returned
     * authenticator intent is started on the main looper with request code
     * Constants.CODE_ADD_ACCOUNT.
     */
    public void addAccount(final Activity act, final String name) {
        Log.e(TAG, "add account called");
        final Thread thread = new Thread() {
            @Override
            public void run() {
                AccountManager am = (AccountManager) act.getSystemService(Context.ACCOUNT_SERVICE);


                Bundle b;
                try {
                    b = am.addAccount("com.cytavex.ereader", "com.cytavex.ereader", null, null, null, null, null).getResult();


                    final Intent i = b.getParcelable(AccountManager.KEY_INTENT);

                    // A known name is passed under both KEY_ACCOUNT_NAME and "user_name"; when the
                    // bundle holds no intent, nothing is started.
                    if (name != null && i != null) {
                        i.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
                        i.putExtra("user_name", name);
                    }

                    if (i != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                act.startActivityForResult(i, Constants.CODE_ADD_ACCOUNT);
                            }
                        });
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                interrupt();


            }

        };
        thread.start();
    }

    /**
     * Calls each listener on the caller's thread. A listener that adds or removes callbacks while
     * this loop runs changes the map under its iterator, and HashMap rejects that with
     * ConcurrentModificationException.
     */
    protected void notifyCallbacks(CHANGE_ON change) {
        for (String key : callbacks.keySet()) {
            callbacks.get(key).someChanging(change);
        }
    }

    public Account[] getAccounts(Context c) {
        return ((AccountManager) c.getSystemService(Context.ACCOUNT_SERVICE)).getAccountsByType("com.cytavex.ereader");
    }

    public void changeUser(Context c, String accountName) {
        // Passing null makes clear skip all AccountManager work, so only the in-memory token,
        // user, time stamp and bundle are dropped before the new name is stored.
        clear(null, false);
        deinitPaypal();
        Preferences.setActiveAccountName(c, accountName);
        notifyCallbacks(CHANGE_ON.USER);
    }

    public void changeUserWithGetToken(Context c, String accountName) {
        clear(null, false);
        deinitPaypal();
        Preferences.setActiveAccountName(c, accountName);
        notifyCallbacks(CHANGE_ON.USER);
        // Blocks the same way getToken(Context) does, and NEW_TOKEN is sent whatever that call
        // returned.
        getToken(c);
        notifyCallbacks(CHANGE_ON.NEW_TOKEN);
    }

    /**
     * Finds the account whose name equals the stored one. Example: with accounts "alpha" and
     * "beta" and "gamma" stored, nothing matches, so with autoset the preference becomes "alpha"
     * and that account is returned; without autoset the result is null.
     */
    public Account getActiveAccount(Context c, boolean autoset) {
        Account acActive = null;
        AccountManager am = (AccountManager) c.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] acc = am.getAccountsByType("com.cytavex.ereader");
        if (acc.length == 0) {
            return null;
        }
        String activeAccount = Preferences.getActiveAccountName(c);
        if (activeAccount != null) {

            for (Account ac : acc) {
                if (ac.name.equals(activeAccount)) {
                    acActive = ac;
                }
            }
        }

        if (acActive == null && autoset) {
            Preferences.setActiveAccountName(c, acc[0].name);
            acActive = acc[0];
        }
        return acActive;
    }

    /**
     * Falls back to the active account, setting it if needed, and reads that account's
     * "user_device_id" user data; returns null when no account exists.
     */
    public String getDeviceInfo(Context c, Account a) {
        if (a == null) {
            a = getActiveAccount(c, true);
        }
        return a != null ? AccountManager.get(c).getUserData(a, "user_device_id") : null;
    }

    /**
     * Non-blocking: the result is delivered to run, and takingToken stays true until run or
     * notifyProblemGetToken reports an outcome. With fresh set, the cached token is first
     * invalidated so AccountManager does not hand it back from its cache.
     */
    public  void getTokenAsync(Context ctx, boolean fresh) {

        AccountManager am = (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE);
        Account ac = getActiveAccount(ctx, true);
        if (ac == null) {
            Log.e(TAG, "Account is null! Please check account first...");
            return;
        }
        if (fresh)
            am.invalidateAuthToken("com.cytavex.ereader", token);
        am.getAuthToken(ac,
                "com.cytavex.ereader", false, this, null);
        takingToken = true;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        // A failed request leaves no bundle, so an earlier token is not announced as new.
        this.intentBundle = null;
        try {
            this.intentBundle = future.getResult();

        } catch (OperationCanceledException e) {
            notifyProblemGetToken();
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            notifyProblemGetToken();
            e.printStackTrace();
        } catch (IOException e) {
            notifyProblemGetToken();
            e.printStackTrace();
        }

        // A bundle without KEY_AUTHTOKEN reports an error. A token shorter than 4 characters is
        // still stored but reported as ERROR_GET_TOKEN.
        if (intentBundle != null) {
            if (intentBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                token = intentBundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (token != null && token.length() >= 4)
                    notifyCallbacks(CHANGE_ON.NEW_TOKEN);
                else
                    notifyCallbacks(CHANGE_ON.ERROR_GET_TOKEN);
                takingToken = false;
            } else {
                notifyProblemGetToken();
            }
        }
    }

    public void notifyProblemGetToken() {
        notifyCallbacks(CHANGE_ON.ERROR_GET_TOKEN);
        takingToken = false;
    }

    /**
     * True when no token is held while a bundle from the last AccountManager answer is still kept,
     * as after an answer that carried an authorization intent instead of a token.
     */
    public boolean isPasswordExpired() {
        return token == null && intentBundle != null;
    }

    public boolean isTakingToken() {
        return takingToken;
    }

    /**
     * Prefers the stored id. Otherwise it takes "user_device_id" from the last bundle and stores
     * it only if it is longer than 3 characters, so a missing or short id is looked up again on
     * the next call.
     */
    public String getDeviceId(Context ctx) {
        String deviceId = Preferences.getDeviceId(ctx);
        if (deviceId == null) {
            if (intentBundle != null && intentBundle.containsKey("user_device_id"))
                deviceId = intentBundle.getString("user_device_id");
            else
                Log.e(TAG, "error get device id!");
            if (deviceId != null && deviceId.length() > 3)
                Preferences.setDeviceId(ctx, deviceId);
        }
        return deviceId;
    }

    /**
     * Handles the result Intent of the authorization activity. A token longer than 3 characters is
     * cached with a fresh time stamp, the device id is saved only if none is stored yet, and the
     * account name from the extras becomes active; only this path returns true. A null Intent
     * reports ERROR_GET_TOKEN, while an Intent without a token reports nothing and returns false.
     */
    public boolean onActivityResult(Context ctx, Intent i) {

        boolean ret = false;

        if (i == null) {
            notifyCallbacks(CHANGE_ON.ERROR_GET_TOKEN);
        } else if (i.hasExtra(AccountManager.KEY_AUTHTOKEN)) {
            String token = i.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            if (token != null && token.length() > 3) {
                this.token = token;
                lastTime = SystemClock.elapsedRealtime();
                if (Preferences.getDeviceId(ctx) == null)
                    Preferences.setDeviceId(ctx, i.getStringExtra("user_device_id"));
                Preferences.setActiveAccountName(ctx, i.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                notifyCallbacks(CHANGE_ON.NEW_TOKEN);
                ret = true;
            } else {
                notifyCallbacks(CHANGE_ON.ERROR_GET_TOKEN);
            }
        }

        return ret;
    }

    /**
     * Calls invalidateAuthToken with the active account's name and the cached token, but only when
     * no device id is stored yet and a token is held.
     */
    private void preTakeToken(Context ctx) {
        if (Preferences.getDeviceId(ctx) == null && token != null) {
            Account ac = getActiveAccount(ctx, true);
            AccountManager.get(ctx).invalidateAuthToken(ac != null ? ac.name : null, token);
        }
    }

    /**
     * Also clears the field, so getToken(Context) fetches a new token on its next call.
     */
    public void invalidateToken(Context ctx) {
        if (token != null) {
            AccountManager.get(ctx).invalidateAuthToken("com.cytavex.ereader", token);
            token = null;
        }
    }

}

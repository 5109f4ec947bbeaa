/*
 * Stand-in for the PayPal MEP SDK's PayPal class, which no registry serves. Billing is not rebuilt
 * here: nothing initialises the SDK, so getInstance answers null and ProceedCenter.deinitPaypal
 * does nothing, as it would without a PayPal sign-in.
 */
package com.paypal.android.MEP;

public class PayPal {

    public static PayPal getInstance() {
        return null;
    }

    public void resetAccount() {
    }
}

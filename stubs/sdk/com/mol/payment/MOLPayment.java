/*
 * Stand-in for the MOL payment SDK: only the members that the SDK calls. pay answers at once through
 * onBack with the result "UNPAID", or "A10000" (paid) once a test's own call to setPaid(true) makes it pay.
 */
package com.mol.payment;

import android.content.Context;
import android.os.Bundle;

public class MOLPayment {
    private static boolean paid = false;

    /** Only a test's own call makes payments pay. */
    public static void setPaid(boolean pays) {
        paid = pays;
    }

    public MOLPayment(Context context, String secretKey, String applicationCode) {
    }

    public void pay(Context context, Bundle inputBundle, PaymentListener listener) {
        Bundle output = new Bundle(inputBundle);
        output.putString("result", paid ? "A10000" : "UNPAID");
        listener.onBack(0, output);
    }
}

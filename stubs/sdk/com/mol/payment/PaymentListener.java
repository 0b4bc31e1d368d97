/*
 * Stand-in for the MOL payment SDK: only the members that the SDK calls.
 */
package com.mol.payment;

import android.os.Bundle;

public interface PaymentListener {
    void onBack(int action, Bundle outputBundle);
}

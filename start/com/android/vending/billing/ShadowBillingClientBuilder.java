// Robolectric has no Play Store: the program's BillingClient.newBuilder(context)...build() gives the Play Store
// stand-in (stubs/com/android/vending/billing/PlayStore) instead of the library's client, which would find no
// billing service on the device. Registered for the start and the tests in src/test/resources/robolectric.properties.
package com.android.vending.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder builder;

    @Implementation
    protected BillingClient build() throws IllegalAccessException {
        PurchasesUpdatedListener listener = null;
        for (Field field : BillingClient.Builder.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.get(builder) instanceof PurchasesUpdatedListener) listener = (PurchasesUpdatedListener) field.get(builder);
        }
        return new PlayStore(listener);
    }
}

/*
 * Reduces a list of purchases to those from the same store as the first one. It records that store
 * type and application ID, filling in defaults when the first purchase lacks them.
 */
package net.zalvovan.m.billing.raven.refer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;

public class RemainData {

    private String storeType = "";
    private String applicationId = "";
    private List<Purchase> mRemainData = new ArrayList<Purchase>();





    public RemainData(Context context, List<Purchase> remainData) {
        sortByStoreType(context, remainData);
    }



    public String getStoreType() {
        return storeType;
    }



    public String getApplicationId() {
        return applicationId;
    }



    public List<Purchase> getRemainData() {
        return mRemainData;
    }



    private void sortByStoreType(Context context, List<Purchase> remainData) {
        // A null or empty list leaves both strings empty and the kept list empty.
        if (null == remainData) return;
        if (remainData.size() <= 0) return;
        storeType = remainData.get(0).getStoreType();
        applicationId = remainData.get(0).getApplicationId();

        // Fall back to defaults when the first purchase carries no store type or application id
        if(null == storeType || storeType.length() <= 0) {
            storeType = "googleplay";
        }

        if(null == applicationId || applicationId.length() <= 0) {
            applicationId = context.getPackageName();
        }

        for (int i = 0; i < remainData.size(); i++) {
            // Matching ignores case and uses the store type after fallback, so if the first
            // purchase has an empty type, only purchases marked googleplay are kept and that first
            // purchase itself is dropped.
            if (remainData.get(i).getStoreType().equalsIgnoreCase(storeType)) {
                mRemainData.add(remainData.get(i));
            }
        }
    }

}

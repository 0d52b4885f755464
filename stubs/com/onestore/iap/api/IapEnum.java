// Stand-in for the ONE store IAP SDK's IapEnum (com.onestore.iap.api, v17 API), which no registry serves.
// Only the member the program calls: the in-app product type.
package com.onestore.iap.api;

public class IapEnum {
    public enum ProductType {
        IN_APP("inapp");

        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}

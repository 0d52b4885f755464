package net.zalvovan.m.billing.raven.refer;

@Deprecated
public enum StoreType {
    GOOGLEPLAY("googleplay");

    private final String type;

    StoreType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

package com.zalvovan.core;

/**
 * Session 상태. 선언 순서대로 진행되며 compare 로 비교.
 */
public enum SessionStatus {
    NONE,
    INITIALIZING,
    INITIALIZED,
    SIGNED;

    public int compare(SessionStatus other) {
        return this.ordinal() - other.ordinal();
    }
}

package com.zalvovan.core;

/**
 * Session 의 상태 변화를 plugin 에 전달.
 * onUpdatedSession action : 1 setWorld, 2 removeWorld, 3 new player, 4 player loaded, 5 channel linked
 */
public interface SessionCallback {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int action);
}

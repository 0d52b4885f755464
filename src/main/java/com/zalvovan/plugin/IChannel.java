package com.zalvovan.plugin;

import com.zalvovan.Session;
import com.zalvovan.core.ApplicationCallback;

/**
 * 로그인 채널 plugin (nmplugin.xml &lt;Channel&gt;).
 */
public interface IChannel extends ApplicationCallback {
    boolean checkConfiguration();

    void print();

    void initialize();

    String getName();

    String getIdKey();

    String getCode();

    boolean provideOption();

    boolean provideCancelOption();

    void autoSignIn(Session.ChannelSignInListener listener);

    void signIn(Session.ConnectToChannelListener listener);

    void setChannel(String playerID, String targetPlayerID, String gameToken, Session.ConnectToChannelListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);
}

// The Robolectric host reaches no network beyond this machine, as the workplace has none: HTTP(S) connections to any
// host other than the loopback one (the backend stand-in) are sent to a closed local port and fail as with no network.
// Outside SDKs (the Facebook SDK's app settings and gatekeepers at start) thus get a network error and no traffic
// leaves the machine.
package com.zalvovan.start;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

final class NoOutsideNetwork extends ProxySelector {
    private static final List<Proxy> CLOSED = List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));

    static void install() {
        if (!(ProxySelector.getDefault() instanceof NoOutsideNetwork)) ProxySelector.setDefault(new NoOutsideNetwork());
    }

    @Override
    public List<Proxy> select(URI uri) {
        String host = uri.getHost();
        boolean local = host != null && (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]"));
        return local ? List.of(Proxy.NO_PROXY) : CLOSED;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }
}

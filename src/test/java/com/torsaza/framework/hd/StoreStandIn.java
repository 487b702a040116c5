package com.torsaza.framework.hd;

import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.rules.ExternalResource;

/**
 * The book-store stand-in on 127.0.0.1 for one test, for tests that show the launcher's shelf:
 * when it shows, the shelf signs in (this device's account) and syncs the cloud shelf.
 */
public class StoreStandIn extends ExternalResource {
    private NBSServer server;

    @Override
    protected void before() throws Throwable {
        server = NBSServer.start(0);
        NBSConstant.setServer(server.getBaseUrl());
    }

    public NBSServer server() {
        return server;
    }

    @Override
    protected void after() {
        server.stop();
    }
}

package ru.jalnezo.simedpatientcommon;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.rules.ExternalResource;

import java.net.BindException;
import java.net.URI;

import clinicserver.ClinicServer;

/**
 * Starts the clinic server stand-in in-process, on the port of the app's server_url, with fresh data.
 * While another test run on this machine holds the port, it waits for it.
 */
public class ClinicServerRule extends ExternalResource {

    public ClinicServer server;

    @Override
    protected void before() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        int port = URI.create(context.getString(R.string.server_url)).getPort();
        long end = System.currentTimeMillis() + 30 * 60 * 1000;
        while (true) {
            try {
                server = new ClinicServer(port);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}

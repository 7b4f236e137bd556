package ru.jalnezo.simedpatientcommon;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.rules.ExternalResource;

import java.net.URI;

import clinicserver.ClinicServer;

/**
 * Starts the clinic server stand-in in-process, on the port of the app's server_url, with fresh data.
 */
public class ClinicServerRule extends ExternalResource {

    public ClinicServer server;

    @Override
    protected void before() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        server = new ClinicServer(URI.create(context.getString(R.string.server_url)).getPort());
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}

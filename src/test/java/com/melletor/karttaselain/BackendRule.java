package com.melletor.karttaselain;

import backend.BackendServer;

import org.junit.rules.ExternalResource;

/** Serves the backend stand-in, with fresh state, for the time of each test. */
public class BackendRule extends ExternalResource {

	@Override
	protected void before() throws Throwable {
		BackendServer.start();
	}

	@Override
	protected void after() {
		BackendServer.stop();
	}
}

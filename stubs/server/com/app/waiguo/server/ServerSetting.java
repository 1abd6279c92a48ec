/*
 * Stand-in for the app's backend: the setting that points the app at the stand-in server. The app's
 * addresses are fixed URLs on hosts that never resolve, so once per JVM every http/https URL is
 * opened by path against the stand-in on 127.0.0.1; the JDK's own http handler does the work.
 */
package com.app.waiguo.server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class ServerSetting {
	private static boolean installed;

	/** Starts the stand-in server and sends every http/https URL to it; returns the server. */
	public static synchronized StubServer install() {
		StubServer server = StubServer.start();
		if (!installed) {
			final URL base;
			try {
				// Made before the factory is installed, so it keeps the JDK's http handler.
				base = new URL("http://127.0.0.1:" + server.port() + "/");
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					if (!"http".equals(protocol) && !"https".equals(protocol)) {
						return null;
					}
					return new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL u) throws IOException {
							return new URL(base, u.getFile()).openConnection();
						}
					};
				}
			});
			installed = true;
		}
		return server;
	}
}

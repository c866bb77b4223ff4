/*
 * Holds the HTTP proxy host and port as plain values. A null host is stored as an empty string, so
 * toString never meets null.
 */
package com.melvitro.archive.config.webservice;

/**
 * HTTP proxy (host and port) a hospital-system web service is called through; host "" or
 * "NO_PROXY" means no proxy.
 */
public class ProxyConfig {

	private String proxyHost = "";
	private int proxyPort = 0;

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost == null ? "" : proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String toString() {
		// Only an empty host prints as none; any other host, "NO_PROXY" included, prints with its
		// port.
		return "proxy: " + (proxyHost.length() == 0 ? "none" : proxyHost + ":" + proxyPort);
	}
}

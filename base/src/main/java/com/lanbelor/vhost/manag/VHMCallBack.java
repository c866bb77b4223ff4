/*
 * Implements failover over a comma-separated host list. connect tries each non-blank name through
 * the subclass's yourConnect and returns the first success. Each failure is logged as a warning,
 * and the last one is rethrown when every host fails. The timeout set through setSuggestedTimeOut
 * is passed unchanged to every attempt.
 */
package com.lanbelor.vhost.manag;

import org.apache.log4j.Logger;

/**
 * Opens a connection to a (virtual) host through the caller's connect method: the host names of a
 * virtual host are tried in turn (comma separated in the host argument) until one connects.
 *
 * @param <T> the connection type
 */
public abstract class VHMCallBack<T> {

	private static final Logger log = Logger.getLogger(VHMCallBack.class);

	/** Read timeout suggested to the connect method (ms, 0: the caller's default). */
	private int suggestedTimeOut = 0;

	/** Connects to one host name. */
	protected abstract T yourConnect(String hostName, int suggestedTimeOut) throws Exception;

	public void setSuggestedTimeOut(int ms) {
		this.suggestedTimeOut = ms;
	}

	/**
	 * @param name what connects (for the log)
	 * @param info where to (for the log)
	 * @param host host name, or several separated by ','
	 * @return the connection of the first host that answers
	 */
	public T connect(String name, String info, String host) throws Exception {
		Exception last = null;
		// Example: "a, ,b" tries a and then b; the blank entry is skipped.
		for (String h : host.split(",")) {
			h = h.trim();
			if (h.length() == 0)
				continue;
			try {
				return yourConnect(h, suggestedTimeOut);
			} catch (Exception e) {
				log.warn(name + " " + info + ": connect to " + h + " failed: " + e);
				last = e;
			}
		}
		// Only the last exception propagates; earlier ones survive only in the warnings.
		if (last != null)
			throw last;
		// Reached when host holds no non-blank name, for example "" or " , ".
		throw new Exception(name + " " + info + ": no host given");
	}
}

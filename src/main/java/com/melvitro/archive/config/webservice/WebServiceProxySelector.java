package com.melvitro.archive.config.webservice;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends only URLs registered through addProxyConfig through an HTTP proxy; all other http(s)
 * requests connect directly.
 */
public class WebServiceProxySelector extends ProxySelector
{
  // URIs whose connection failed; these are connected directly afterwards

  private List<URI> failed = new ArrayList<URI>();

  private Map<String, ProxyConfig> proxies = new HashMap<String, ProxyConfig>();

  public void addProxyConfig(URL url, ProxyConfig proxyConfig) {
    // The key is the full URL string, so only a request whose URL form is exactly equal gets the
    // proxy. A different path or query goes direct.
    this.proxies.put(url.toString(), proxyConfig);
  }

  @Override
  public void connectFailed(URI uri, SocketAddress address,
      IOException exception)
  {
    // Once a URI has failed, it goes direct for the life of this selector. Repeated failures add
    // duplicates.
    this.failed.add(uri);
  }

  @Override
  public List<Proxy> select(URI uri)
  {
    System.out.println("Requested URI:"+uri.toString());

    // Our result container
    List<Proxy> result = new ArrayList<Proxy>();

    // Only http(s) URIs are handled
    if (!uri.getScheme().startsWith("http")) {
      return result;
    }

    ProxyConfig proxyConfig = null;

    try {
      // If the conversion throws, proxyConfig stays null and the request goes direct.
      proxyConfig = this.proxies.get(uri.toURL().toString());
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    // Connect directly if the URI failed before or has no associated ProxyConfig
    if (this.failed.contains(uri) || proxyConfig == null) {

      System.out.println("Direct connection");

      // Add Proxy.NO_PROXY to the result container
      result.add(Proxy.NO_PROXY);

      return result;
    }

    System.out.println("proxyHost: " + proxyConfig.getProxyHost());

    // InetSocketAddress resolves the proxy host name here, on every select call.
    SocketAddress proxyAddress = new InetSocketAddress(proxyConfig.getProxyHost(), proxyConfig.getProxyPort());
    Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);

    // Add the proxy for the Requested URI
    result.add(proxy);

    return result;
  }
}

/*
 * Keeps the endpoint URL, credentials and proxy settings that the concrete web-service
 * configurations load, and applies them to a JAX-WS client. setUrl parses the address and stores
 * its host. installProxy registers the proxy for that exact URL string in a per-instance selector
 * and makes it the JVM default. setupConnection writes the endpoint and optional credentials into
 * a BindingProvider's request context, and debug appends a DebugHandler. setUrl must run before
 * installProxy and setupConnection, since both read url.
 */
package com.melvitro.archive.config.webservice;

import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

public abstract class AbstractWebServiceConfig
{
  private String configName;
  String webserviceUser;
  String webservicePass;
  ProxyConfig proxyConfig = new ProxyConfig();
  WebServiceProxySelector selector = new WebServiceProxySelector();
  String host;
  String ip;
  private URL url;

  public URL getUrl()
  {
    return url;
  }

  public String getConfigName()
  {
    return configName;
  }

  public void setConfigName(String configName)
  {
    this.configName = configName;
  }

  /**
   * If the string cannot be parsed, the MalformedURLException is thrown before any field changes,
   * so url, host and ip keep their old values.
   */
  public void setUrl(String url)
  throws MalformedURLException
  {
    this.url = new URL(url);
    setHost(this.url.getHost());
    setIp(getHost());
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public String getIp()
  {
    return ip;
  }

  public void setIp(String ip)
  {
    this.ip = ip;
  }

  public void installProxy()
  {
    // Installation is skipped for a blank proxy host or for the literal NO_PROXY in any letter
    // case, e.g. "no_proxy" or "  ". Otherwise the selector replaces the JVM-wide default
    // ProxySelector.
    if (proxyConfig.getProxyHost().trim().length() > 0 && !proxyConfig.getProxyHost().equalsIgnoreCase("NO_PROXY")) {
      selector.addProxyConfig(this.url, proxyConfig);
      ProxySelector.setDefault(selector);
    }
  }

  public String getWebservicePass()
  {
    return webservicePass;
  }

  public void setWebservicePass(String webservicePass)
  {
    this.webservicePass = webservicePass;
  }
  public String getWebserviceUser() {
    return webserviceUser;
  }

  public void setWebserviceUser(String webserviceUser) {
    this.webserviceUser = webserviceUser;
  }
  public ProxyConfig getProxyConfig() {
    return proxyConfig;
  }

  public void setProxyConfig(ProxyConfig proxyConfig) {
    this.proxyConfig = proxyConfig;
  }

  public void setupConnection(BindingProvider bindingProvider) {
    Map<String, Object> reqContext = bindingProvider.getRequestContext();
    reqContext.put("javax.xml.ws.service.endpoint.address", getUrl().toString());
    // Username and password are added only for a non-blank user other than NO_USER in any case;
    // otherwise only the endpoint address is set.
    if ((this.webserviceUser != null) && (this.webserviceUser.trim().length() > 0) && (!this.webserviceUser.equalsIgnoreCase("NO_USER"))) {
      bindingProvider.getRequestContext().put("javax.xml.ws.security.auth.username", getWebserviceUser());
      bindingProvider.getRequestContext().put("javax.xml.ws.security.auth.password", getWebservicePass());
    }
  }

  public void debug(BindingProvider bindingProvider)
  {
    List<Handler> handlers = bindingProvider.getBinding().getHandlerChain();
    handlers.add(new DebugHandler());
    // The modified list must be handed back through setHandlerChain for the binding to use it.
    bindingProvider.getBinding().setHandlerChain(handlers);
  }
}

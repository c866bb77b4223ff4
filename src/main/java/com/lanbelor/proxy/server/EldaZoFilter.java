/*
 * Acts as a servlet filter that forwards a request to a target URL, chosen by matching the request
 * URI against the "ReverseProxyMap" code map. Requests that match nothing go on to the rest of the
 * filter chain. On a match it opens a connection to the mapped URL, streams the request body and
 * content type there, and copies the target's status, content type and body back into the servlet
 * response. At the finest log level both bodies are buffered in memory, so they can be logged and
 * still forwarded. One log message per request collects every step and is written when doFilter
 * finishes.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EldaZoFilter implements Filter
{	
    public void init(FilterConfig filterConfig) throws ServletException 
    {
    	System.out.println("EldaZoFilter init");
    }
 
    public void doFilter (ServletRequest request, ServletResponse rsp, FilterChain chain) throws ServletException,IOException 
    {
        String reqUri = ((HttpServletRequest)request).getRequestURI();
        
    	// The log entry is created before any processing, so the finally block can write it
    	// whatever path the request takes.
    	ArchiveLogMessage log = new ArchiveLogMessage(new Action("ReverseProxy"), "URI :" + reqUri, "EldaZo");
      try 
      {
        // Parameters are only logged; they are not forwarded to the target.
        // A form-encoded body is not parsed here, so that it is still forwarded to the target.
        Map map = isFormBody(request) ? Collections.emptyMap() : request.getParameterMap();
        
        Iterator<String> it = map.keySet().iterator();
        
        while( it.hasNext())
        {
        	String key = it.next();
        	log.addInfo("RqParam " + key + ", value :" + map.get(key));
        }
    	try
    	{
    		log.addInfo("RequestURI is " + reqUri);
            
        	CodeMap m = ProxyCodeMapper.getCodeMapper().getCodeMap("ReverseProxyMap");

        	// A missing map is not an error: the request is handed on unchanged and nothing is
        	// proxied.
        	if  ( m == null )
        	{
            	log.addInfo("NO mapping found for RequestURI -> chain.doFilter ...");
            	// ensure some other servlet might catch up this request ...
            	chain.doFilter(request, rsp);
            	return;
        	}
        	
        	// Each key is a regular expression that must match the whole URI, because
        	// String.matches anchors both ends, and the first matching key in the map's iteration
        	// order wins. For example, the key "/EldaZo/rfd/.*" matches "/EldaZo/rfd/form" but not
        	// "/x/EldaZo/rfd/form".
        	Iterator<String> itc = m.keySet().iterator ();
        	CodeItem ci = null;
        	
        	while (itc.hasNext ())
        	{
        		String code = itc.next ();
        		if  ( reqUri.matches (code) )
        		{
        			ci = (CodeItem) m .get (code);
        			break;
        		}
        	}

        	if  ( ci != null )
        	{
        		log.addInfo("Found mapping for RequestURI :" + ci);
        		log.addInfo("Found mapping for RequestURI -> connect to :" + ci.getValue());
        		
        		String urlConnect = ci.getValue ();
        		
                 //make connection to the mapped target URL
        		URL u = new URL(urlConnect);
        		// The connection is later cast to HttpURLConnection, so the mapped value has to be
        		// an http or https URL; any other scheme ends in the catch block.
        		URLConnection connect = u.openConnection();
        		
        		connect.setDoInput(true);
        		connect.setDoOutput(true);	
        		if  (request.getContentType() != null)
        			connect.setRequestProperty("Content-Type", request.getContentType());
        		connect.connect();
        		
                InputStream in = null;
                OutputStream out = null;
                ByteArrayOutputStream outB = null;
                
                in = request.getInputStream();
                
                // At finest level the request body is read fully into memory for logging. This
                // drains the servlet input stream, which is why the buffered bytes, not the
                // stream, are forwarded when outB is set.
                if  (log.shouldLogFinest())
                {
                	outB = new ByteArrayOutputStream();
                	FileSystemUtil.copyInOut(in, outB);
                	log.addFinest("received bytes at url " + reqUri + " :\n" + new String (outB.toByteArray()));
                }
                
                out = connect.getOutputStream();

                if  (outB != null)
                	FileSystemUtil.copyInOut(new ByteArrayInputStream (outB.toByteArray()) , out);                
                else
                	FileSystemUtil.copyInOut(in,out);
                
                // the target's status and content type are passed on, an error answer with its body
                int status = ((HttpURLConnection) connect).getResponseCode();
                ((HttpServletResponse) rsp).setStatus(status);
                rsp.setContentType(connect.getContentType());
                in = status >= 400 ? ((HttpURLConnection) connect).getErrorStream() : connect.getInputStream();
                
                // The target's answer is buffered the same way; outB is replaced, so the request
                // bytes buffered earlier are no longer referenced.
                if  (log.shouldLogFinest())
                {
                	outB = new ByteArrayOutputStream();
                	FileSystemUtil.copyInOut(in,outB);
                	log.addFinest("received bytes from connection '" + ci.getValue () + "' :\n" + new String (outB.toByteArray()));
                }
                               
                out = rsp.getOutputStream();
                
                if  (outB != null)
                	FileSystemUtil.copyInOut(new ByteArrayInputStream (outB.toByteArray()) , out); 
                
                FileSystemUtil.copyInOut(in,out);
                // Returning here skips the chain, so a proxied request never reaches any servlet
                // behind this filter.
                return;
        	}
        	else
        	{
            	log.addInfo("NO mapping found for RequestURI -> chain.doFilter ...");
            	// ensure some other servlet might catch up this request ...
            	chain.doFilter(request, rsp);
        	}
                
    	}
    	catch (Exception e)
    	{
    		// Any failure lands here, including one thrown by a later filter or servlet on the
    		// pass-through paths.
    		log.addError("Error SpiritReverseProxy.doPost :" + e.getMessage(), e);
    		// sendError is only allowed while the response is uncommitted; once the target's
    		// status or body has begun to reach the client, the error is only logged.
    		if  (!rsp.isCommitted())
    			((HttpServletResponse) rsp).sendError(HttpServletResponse.SC_BAD_GATEWAY);
    	}


      }
      finally
      {
          log.log ();
      }
        
    }

    public void destroy()
    {
    }

    /**
     * The check is case-insensitive and by prefix, so "application/x-www-form-urlencoded;
     * charset=UTF-8" also counts as a form body; a request without a content type does not.
     */
    private static boolean isFormBody(ServletRequest request)
    {
        String ct = request.getContentType();
        return ct != null && ct.toLowerCase().startsWith("application/x-www-form-urlencoded");
    }

}

/*
 * Contains two clients built on JDK classes. The constructor sends a whole file over a raw socket
 * and prints the reply. http opens a connection to a local service, accepts only status 200 or
 * 202, and prints the elapsed milliseconds. main calls http once, then starts one thread that
 * calls it 100 times in a row and prints the total time.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

/**
 * Uses Java standard classes
 *
 */
public class TestClient
{
    public TestClient(String host, int port, File f) throws Exception
    {
        System.out.println("TestClient start to open socket :" + host +":" + port);
        
        // The whole exchange runs inside the constructor, from connect to close.
        Socket s = new Socket(host, port);

        System.out.println("TestClient connected TO socket :" + host +":" + port);
            
        // The whole file is read into memory and sent in a single write.
        byte[] outBuffer = FileSystemUtil.readFromFile(f);
        
        System.out.println("TestClient - write output :\n" + new String(outBuffer));
        
        s.getOutputStream().write(outBuffer);
        
        InputStream in = s.getInputStream();
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        // Everything from the socket input is copied into memory, and the print below waits for
        // that copy to end.
        FileSystemUtil.copyInOut(in, out);
        
        // new String decodes with the platform default charset.
        System.out.println("TestClient - received input :\n" + new String(out.toByteArray()));
        
        in.close();
        out.close();
        
        s.close();
    }
    
    public static void http() throws Exception
    {
        // Holds the start time in ms; the final print shows the difference to the end time.
        long stop = System.currentTimeMillis();
        
        HttpURLConnection con = (HttpURLConnection)new URL("http://localhost:8081/SpiritACS/PAP").openConnection();
        con.setDoInput (true);
        con.setDoOutput(true);
        
        // The request happens here, and for an error status such as 404 HttpURLConnection throws
        // IOException before the code check below.
        InputStream  in  = con.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        try 
        {
            // check rsp code
            int resCode = con.getResponseCode();

            // Only 200 and 202 pass, so a 204 response also throws, with its code and message.
            if(resCode != HttpURLConnection.HTTP_OK && resCode != HttpURLConnection.HTTP_ACCEPTED)
                throw new Exception("Tool sendHttp rspCode != 200 (" + resCode +") , msg :" + con.getResponseMessage());
        }
        finally 
        {
            if(out != null)
                out.close();

            if(in != null)
                in.close();
        }
        
        System.out.println("done :" + (System.currentTimeMillis() -stop));
    }
    
    
    public static void main(String[] args) throws Exception
    {
        http();
        
        // The loop runs once, so exactly one worker thread is started.
        for(int i=0; i< 1; i++)
        {
            Thread td = new Thread()
            {
                public void run()
                {
                    long stop = System.currentTimeMillis();
                    
                    // 100 sequential calls. A failing call prints its stack trace and the loop
                    // continues with the next call.
                    for(int i=0; i< 100; i++)
                    {
                        try
                        {
                            http();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    
                    // The total ms for all 100 calls. main returns right after start, and the JVM
                    // keeps running until this non-daemon thread ends.
                    System.out.println("STOP :" +(System.currentTimeMillis() -stop));
                }
                
            };
            
            td.start();
        }
    }
}

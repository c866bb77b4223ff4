/*
 * Minimal test TCP server that runs as its own thread. startServer sets the running flag and
 * starts run, which binds the port and accepts connections until stopServer clears the flag and
 * closes the socket. Each connection is read on a separate thread and passed to the shared
 * DummyMessageHandler, and the handler's bytes are written back unchanged.
 */
package com.lanbelor.proxy.test.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class DummyServer extends Thread {

	/**
	 * The constructor always replaces this default with the given port.
	 */
	private int port     = 2222;
	private boolean running= false;
	private ServerSocket socket = null;
	
	
	private DummyMessageHandler messageHandler = null;
	
	public DummyServer( DummyMessageHandler messageHandler, int port) {
		this.messageHandler = messageHandler;
		this.port = port;
	}
	
	public void startServer() {
		System.out.println( "Dummy-HttpServer start");
		this.running = true;
		this.start();
		System.out.println( "Dummy-HttpServer started");
	}
	
	/**
	 * Closing the socket is what releases accept in run; clearing running alone would leave the
	 * loop waiting for one more connection. The IOException that closing causes in run is caught
	 * and printed there.
	 */
	public void stopServer() {
		System.out.println( "Dummy-HttpServer stop - closing socket ...");
		running = false;
		try {
			socket.close();
		} catch (IOException e) {}
		this.interrupt();
		System.out.println( "Dummy-HttpServer stopped");
	}
	
	public void run() {
		try {
			System.out.println( "Dummy-HttpServer - create ServerSocket on port :" + this.port);
			socket = new ServerSocket(this.port);
			System.out.println( "Dummy-HttpServer - create ServerSocket on port " + this.port + " created");
			
			while (this.running) {
				final Socket s = socket.accept();
				// each accepted connection is served on its own thread
				Thread td1 = new Thread() {
					public void run() {
						try {
							System.out.println( "Dummy-HttpServer - in accept of server socket - remote address is :" + s.getRemoteSocketAddress());
							OutputStream outS = s.getOutputStream();

							ByteArrayOutputStream out = new ByteArrayOutputStream();
							InputStream in = s.getInputStream();

							byte[] b = new byte[2048];
							int readL = 0;
							while ( (readL = in.read(b)) != -1 ) {
								System.out.println( "Dummy-HttpServer - read input :" + readL + ".bytes");
								out.write(b, 0, readL);

								// Reading ends at end of stream or when available() reports
								// nothing buffered. The request is therefore whatever bytes had
								// arrived by then, and the client need not close its side first.
								if (in.available() < 1) {
									break;
								}
							}
							System.out.println( "Dummy-HttpServer - received RQ :\n" + new String( out.toByteArray()));

							// Handler exceptions are caught below and printed, and nothing is
							// written back for that connection.
							byte[] rsp = messageHandler.handleMessage( out.toByteArray());
							
							System.out.println( "Dummy-HttpServer - write RSP :\n" + new String( rsp));
							outS.write( rsp);

							System.out.println( "Dummy-HttpServer - finished request");
							in.close();
							
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				};
				
				td1.start();
				
			}
			System.out.println( "Dummy-HttpServer - closing socket");
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

}

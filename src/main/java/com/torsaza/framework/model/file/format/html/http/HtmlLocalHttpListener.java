/*
 * Accept loop of the local file server: it binds a server socket on the loopback address and
 * starts one HtmlLocalHttpConnection thread for each accepted client while the file is open.
 * close() sets the stop flag and closes the socket, which ends the loop.
 */
package com.torsaza.framework.model.file.format.html.http;

import com.torsaza.framework.model.file.format.html.IKJHtmlFile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HtmlLocalHttpListener extends Thread {
	/**文件html5.0本地文件服务器*/
	private IKJHtmlFile htmlFile;
	
	private volatile boolean stop;
	
	private ServerSocket socket;
	
	public HtmlLocalHttpListener(IKJHtmlFile htmlFile, ThreadGroup tg, int port) throws IOException {
		super(tg, "html_listener");
		try {
			this.htmlFile = htmlFile;
			socket = new ServerSocket(port, 0, InetAddress.getByName(null));
			// The 15 second accept timeout wakes run() periodically so the stop flag is rechecked;
			// the timeout exception is swallowed by the loop's catch.
			socket.setSoTimeout(15*1000);
		} catch(Exception e) {
			throw e; // a port in use fails the start, HtmlLocalHttpServer.start() then returns 0
		} catch(Error e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		try {
			if(null != socket) {
				stop = true;
				interrupt();
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	/**
	 * web 服务是否启动
	 */
	public boolean isStarted(){
		// Reports true until close() is called, whether or not run() has begun.
		return !stop;
	}

	@Override
	public void run() {
		while(!stop) {
			try {
			    Socket client = socket.accept();
			    if(null != htmlFile && htmlFile.isOpen()) {
			    	new HtmlLocalHttpConnection(htmlFile, client).start();
			    } else {
			    	client.close();
			    }
			} catch(Exception e) {
			}
		}
	}
}

/*
 * Owns the start and stop of the listener thread for one IKJHtmlFile and port.
 */
package com.torsaza.framework.model.file.format.html.http;

import com.torsaza.framework.model.file.format.html.IKJHtmlFile;

public class HtmlLocalHttpServer {
	
	private HtmlLocalHttpListener listener;

	/**文件html5.0本地文件服务器*/
	private IKJHtmlFile htmlFile;
	
	private ThreadGroup listenerGroup;
	
	private int port;
	
	
	public HtmlLocalHttpServer(IKJHtmlFile htmlFile, int port) {
		this.htmlFile = htmlFile;
		
		listenerGroup = new ThreadGroup("torsaza");
		this.port = port;
	}
	
	public int getPort(){
		return port;
	}
	
	
	/**
	 * web 服务是否启动
	 */
	public boolean isStarted(){
		return (null != listener) && (listener.isStarted());
	}
	
	/**启动服务*/
	public synchronized int start() {
		// Returns the port only when a new listener was created and started; if one is already
		// running, or creating it fails, it returns 0.
		int startPort = 0;
		try {
				if( !isStarted() )
				{
					//将文件服务器和监听器关联
					listener = new HtmlLocalHttpListener(htmlFile, listenerGroup, port);
					listener.start();
					
					startPort = port;
				}
		}catch(Exception e){
			listener = null;
		}
		
		return startPort;
	}
	
	/**停止服务*/
	public void stop(){
		if(null != listener) {
			listener.close();
			try {
				// Waits up to four seconds for run() to leave its loop after close(), then drops
				// the listener so isStarted() is false and start() can bind again.
				listener.join(4000);
			} catch (InterruptedException e) {
				;
			}
			listener = null;
		}
	}

}

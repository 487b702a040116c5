/*
 * Serves one HTTP request on its own thread, answering from entries of an IKJHtmlFile. run()
 * drives process(), which reads request header lines and takes the path from each GET or POST
 * line. It picks a content type from the path's extension, then writes either a 200 response whose
 * body is streamed by htmlFile.extract or a 404 page. An exception thrown out of process() is
 * answered with a 500 page, and run() closes the socket in its finally block.
 */
package com.torsaza.framework.model.file.format.html.http;

import com.torsaza.framework.model.file.format.html.IKJHtmlFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

/**h5.0支持一个线程管理一次http请求*/
public class HtmlLocalHttpConnection extends Thread {

	/**文件html5.0本地文件服务器*/
	private IKJHtmlFile htmlFile;
	
	private Socket socket;
	
	private InputStream inputStream;
	
	private OutputStream outStream;
	
	public HtmlLocalHttpConnection(IKJHtmlFile htmlFile, Socket socket) throws IOException {
		this.socket = socket;
		this.htmlFile = htmlFile;
		
		// Both streams are taken here, so a socket that cannot supply them makes the constructor
		// throw before the thread is started.
		inputStream = socket.getInputStream();
		outStream = socket.getOutputStream();
		
	}
	
	/**
	 * Maps the text after the last dot, cut at any '#' and lower-cased, to a MIME type; for
	 * example "/img/Logo.PNG#top" gives "png" and so "image/png". A path with no dot is compared
	 * whole, and any extension not listed yields null.
	 */
	private String getContentType(String userPath){
		int pointIndex = userPath.lastIndexOf(".");
		if(pointIndex != -1){
			userPath = userPath.substring(pointIndex + 1);
		}
		
		int index = userPath.indexOf("#");
		if(index != -1){
			userPath = userPath.substring(0, index);
		}
		userPath = userPath.toLowerCase();
		
		if(userPath.equals("htm") || userPath.equals("html") || userPath.equals("xhtml") || userPath.equals("xml")){
			return "text/html";
		}else if(userPath.equals("png")){
			return "image/png";
		}else if(userPath.equals("bmp")){
			return "image/bitmap";
		}else if(userPath.equals("css")){
			return "text/css";
		}else if(userPath.equals("gif")){
			return "image/gif";
		}else if(userPath.equals("js")){
			return "application/x-javascript";
		}else if(userPath.equals("jpg") || userPath.equals("jpeg") || userPath.equals("jpe")){
			return "image/jpeg";
		}else if(userPath.equals("txt")){
			return "text/plain";
		}
		
		return null;
	}
	
	public static final String CRLF = "\r\n";
	
	private void process() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 32*1024);
		
		String line = null;
		// read request lines until the blank line that ends the header block
		while(null != (line = in.readLine()) && !(line.equals(CRLF) || line.equals(""))) {
	
			// Tokens are split on whitespace, so in "GET /index.html HTTP/1.1" the method is the
			// first token and the path the second; other header lines fail the method check and
			// are passed over.
			StringTokenizer st = new StringTokenizer(line);
			
			String token = st.nextToken();
			String method = token.toUpperCase();
			
			if(method.equals("GET") || method.equals("POST")) {
				
				token = st.nextToken();
				if(null != token){
					String filePath = token;
					// Entries are looked up with a leading slash, so "a.css" becomes "/a.css".
					if('/' != filePath.charAt(0)){
						filePath = '/' + filePath;
					}
					String contentType = getContentType(filePath);
					
					IKJHtmlFile.Entry entry = htmlFile.getEntry(filePath);
					if(null == entry) {
						send404Response(outStream);
					} else {
						sendOkResponse(outStream, entry, contentType);
					}
				}
			}
		}
		in.close();
		outStream.close();
		socket.close();
	}
	
	private void send404Response(OutputStream out) throws IOException {
		String head = "HTTP/1.1 404 File not found\r\n"
				+ "Connection: close\r\n"
				+ "Content-Type: text/html; charset=iso-8859-1\r\n"
				+ "\r\n"
				+ "<html><head><title>404 File Not Found</title></head>"
				+ "<body><h1>404 File not found</h1></body></html>"
				+ CRLF;
		out.write(head.getBytes());
	}
	
	private void send500Reponse(OutputStream out) throws IOException {
		String head = "HTTP/1.1 500 Unknown request\r\n"
				+ "Connection: close\r\n"
				+ "Content-Type: text/html; charset=iso-8859-1\r\n"
				+ "\r\n"
				+ "<html><head><title>500 Unknown thing</title></head>"
				+ "<body><h1>500 Unknown thing</h1></body></html>"
				+ CRLF;
		out.write(head.getBytes());
	}
	
	private void sendOkResponse(OutputStream out, IKJHtmlFile.Entry entry, String contentType) throws IOException {
		// Content-Length comes from the entry's recorded size rather than from what extract
		// writes, and the Content-Type line is left out when getContentType returned null.
		String head = "HTTP/1.0 200 OK\r\n"
				+ "Connection: close\r\n"
				+ "Content-Length: " + entry.htmlFileSize + "\r\n"
				+ (null == contentType ? "" : "Content-Type: " + contentType + "\r\n")
				+ "\r\n";
		out.write(head.getBytes());
		
		htmlFile.extract(entry, out);
	}

	@Override
	public void run() {
		try {
			process();
		}catch(Exception e){
			try {
				send500Reponse(outStream);
			} catch (IOException e1) {
				;
			}
		}finally{
			try {
				socket.close();
			} catch (IOException e2) {
				;
			}
		}
	}

}

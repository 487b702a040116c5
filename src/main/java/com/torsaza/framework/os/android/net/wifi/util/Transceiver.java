/*
 * Serves one HTTP exchange over raw streams for a Wi-Fi file manager. parseHead reads the request
 * header and stores the method, decoded path, Content-Length, multipart boundary and request flags
 * in instance fields. parseBody then consumes the body according to those fields, either saving an
 * uploaded file through FileUtil or running a delete, create-folder or rename action. sendmsg
 * writes the response chosen from the same fields: an XML listing, a bundled HTML page, an asset,
 * or a file's bytes. Call them in that order on one instance per request, since the flags are set
 * but never cleared.
 */
package com.torsaza.framework.os.android.net.wifi.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsaza.framework.os.android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Transceiver {
	/**
	 * Any method other than GET (matched case-insensitively) sets this false, so HEAD or PUT
	 * requests take the POST branches in parseBody and sendmsg.
	 */
	private boolean isGet = true;
	/**
	 * Request path with its query removed and URL-decoded; parseBody may append '/' and, for flash
	 * uploads, Base64-decode it.
	 */
	private String currentDir = "";
	/**
	 * Parsed from Content-Length, 0 when absent or unparsable; parseBody subtracts each part
	 * header it reads, so it then counts the bytes left for file data.
	 */
	private int content_length = 0;
	private boolean isNeedXML = false;
	/**
	 * Text after "boundary=" up to the next '\n', so a header line ending in \r\n leaves a
	 * trailing '\r' in the stored value.
	 */
	private String boundary = null;
	/**
	 * Index i here selects HEAD[i]; fileType returns 5, the multipart header, when no extension
	 * matches.
	 */
	private final String[] FType = new String[] { ".html", ".js", ".css",
			".png", ".gif" };
	/**
	 * Status and header lines without the closing blank line; callers append a Content-Length line
	 * and "\r\n\r\n".
	 */
	private final String[] HEAD = new String[] {// html
			"HTTP/1.1 200 OK\r\nConnection: keep-alive\r\n"// 保持连接
					+ "Content-Type: text/html; charset=utf-8\r\n",// 返回文本格式，utf-8
			"HTTP/1.1 200 OK\r\n" + "Content-Type: application/x-javascript\r\n"
					+ "Connection: keep-alive\n"
					+ "Accept-Ranges: bytes\r\n",// js
			"HTTP/1.1 200 OK\r\n" + "Content-Type: text/css\r\n"
					+ "Connection: keep-alive\r\n" + "Accept-Ranges: bytes\r\n",// css
			"HTTP/1.1 200 OK\r\n" + "Content-Type: image/png\r\n"
					+ "Connection: keep-alive\r\n" + "Accept-Ranges: bytes\r\n",// png
			"HTTP/1.1 200 OK\r\n" + "Content-Type: image/gif\r\n"
					+ "Connection: keep-alive\r\n"+ "Accept-Ranges: bytes\r\n",// gif
			"HTTP/1.1 200 OK\r\n" + "Content-Type: multipart/form-data\r\n"
					+ "Connection: keep-alive\r\n"+ "Accept-Ranges: bytes\r\n" };// form

	/**
	 * Entries 0 and 1 are complete headers (XML listing, bare OK page); 2 lacks the blank line so
	 * sendDirFile can append Content-Length; 3 is complete with no length.
	 */
	private final String[] RESPONSE_HEAD = new String[] {// xml
			"HTTP/1.1 200 OK\r\nConnection: close\r\n"
					+ "Content-Type: text/xml; charset=utf-8\r\n\r\n",// 返回文本格式，utf-8
			"HTTP/1.1 200 OK\r\nConnection: close\r\n"
					+ "Content-Type: text/html; charset=utf-8\r\n\r\n",// 返回文本格式，utf-8
			"HTTP/1.1 200 OK\r\nConnection: keep-alive\r\n"
					+ "Accept-Ranges: bytes\r\n",// 保持连接
			"HTTP/1.1 200 OK\r\nConnection: keep-alive\r\n"
					+ "Accept-Ranges: bytes\r\n\r\n" };// 保持连接

	/**
	 * Marks requests for app assets; isResFile looks for it anywhere in the path, and sendResFile
	 * drops everything up to its end.
	 */
	private final String android_asset_res = "/android_asset_res";
	private final String Flash_End = "\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query\r\n--";
	private Context mContext;

	public Transceiver(Context context) {
		mContext = context;
	}

	/**
	 * 解析http请求头
	 * 
	 * @param is
	 * @throws IOException
	 */
	public void parseHead(InputStream is) throws IOException {
		// Leaves the stream positioned at the first body byte, which parseBody relies on.
		byte[] temp = readHead(is);

		// 用来判断是否是上传
		String headString = new String(temp);
		// The first line is the request line, e.g. "POST /sdcard HTTP/1.1"; an empty first line
		// skips method and path parsing.
		int i = headString.indexOf('\n');

		if (i > 0) {

			String s = headString.substring(0, i).trim();
			int n = s.indexOf(' ');
			if (n > 0) {
				// 请求方式get,post
				String httpMethod = s.substring(0, n).trim().toLowerCase();

				if (httpMethod.equals("get")) {
					isGet = true;
				} else {
					isGet = false;
				}

				s = s.substring(n).trim();

				// 请求文件名路径
				String reqFile = s;

				// 去掉 HTTP 版本部分
				int m = s.indexOf("HTTP");
				// For "/sdcard/a b HTTP/1.1" m is 12, so reqFile becomes "/sdcard/a b".
				if (m > 0) {
					reqFile = s.substring(0, m).trim();
				}

				// 是否需要返回xml文件
				int j = reqFile.indexOf("?0.123456789");
				// Example: "/sdcard/?0.123456789&t=1" gives currentDir "/sdcard/" and makes
				// sendmsg answer with an XML listing.
				if (j > 0) {
					currentDir = reqFile.substring(0, j).trim();
					isNeedXML = true;
				} else {
					currentDir = reqFile;
				}

				j = currentDir.indexOf('?');
				if (j > -1) {
					currentDir = currentDir.substring(0, j).trim();
				}
				// The one-argument decode uses the platform charset and turns both "%20" and '+'
				// into spaces.
				currentDir = URLDecoder.decode(currentDir).trim();
			}
		}

		// Case-sensitive match; "Content-Length: 1234\r\n" leaves " 1234\r" before the newline,
		// which trims to 1234.
		int j = headString.indexOf("Content-Length:");
		if (j > 0) {
			String s = headString.substring(j + "Content-Length:".length());

			int k = s.indexOf("\n");
			if (k > 0) {
				// 正常数据文件内容长度
				String s2 = s.substring(0, k).trim();
				try {
					content_length = Integer.parseInt(s2);
				} catch (Exception e) {
					content_length = 0;
				}
			}
		}

		// A boundary is looked for only on non-GET requests, and parseBody treats a body as an
		// upload only when one was found.
		if (isGet == false) {
			// 是否是post请求，并且上传文件的边界值
			int postfile = headString.indexOf("boundary=");
			if (postfile > 0) {
				String s2 = headString.substring(postfile
						+ "boundary=".length());

				int i2 = s2.indexOf("\n");
				if (i2 > 0) {
					// 如果是上传文件，指定文件界限
					boundary = s2.substring(0, i2);
				}
			}
		}

		// 是否是flash上传
		int isFlash = currentDir.indexOf("$flash");
		// The text before "$flash" is kept as the path; for flash uploads it is '/' followed by a
		// Base64 directory that parseBody decodes.
		if (isFlash > -1) {
			// 当前为falsh请求,则获取当前路径
			isFlash_UpLoad = true;
			currentDir = currentDir.substring(0, isFlash);
		}
	}

	// 读取body头
	private byte[] readBodyHead(InputStream is) throws IOException {
		// Reads one multipart part header with the same stop rule as readHead: after each '\r'
		// three more bytes are read, and the loop ends only when they are "\n\r\n" or the stream
		// ends.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] end = new byte[3];
		while (true) {
			int c = is.read();

			if (c == -1) {
				break;
			} else if (c == '\r') {
				int len = readFully(is, end);
				if (len != -1) {
					if (!(end[0] == '\n' && end[1] == '\r' && end[2] == '\n')) {
						bos.write(end, 0, len);
					} else {
						bos.write(end, 0, len);
						break;
					}
				} else {
					bos.write(len);
				}
			} else {
				bos.write(c);
			}
		}

		return bos.toByteArray();
	}

	// 读取 body 中的文件名
	private String readBodyFileName(byte[] temp) {
		// For a part header with filename="C:\docs\a.txt" this returns "a.txt"; without a closing
		// quote followed by a newline it returns "temp.db", and for a null or empty header it
		// returns "".
		int index = 0;
		String fileName = "";
		if (temp != null && temp.length != 0) {
			String si = new String(temp);
			int l = si.indexOf("filename=\"");
			if (l > 0) {
				si = si.substring(l + "filename=\"".length());
				index++;
			}

			// The '\r' before each newline is not stored by readBodyHead, so the closing quote
			// sits directly before '\n' in these bytes.
			int k = si.indexOf("\"\n");
			if (k > 0) {
				si = si.substring(0, k);
				index++;
				fileName = si;
			} else {
				fileName = "temp.db";
			}

			// 去掉带反斜杠的路径前缀
			int m = si.lastIndexOf('\\');
			if (m > 0) {
				fileName = si.substring(m + 1).trim();
				index++;
			}
		}

		return fileName;
	}

	// 读满缓冲区，直到流结束
	private int readFully(InputStream is, byte[] buf) throws IOException {
		// Loops because one read may return fewer bytes; returns -1 only when nothing was read
		// into a non-empty buffer, so hitting the end after 2 of 3 bytes returns 2.
		int total = 0;
		while (total < buf.length) {
			int n = is.read(buf, total, buf.length - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		return (total == 0 && buf.length > 0) ? -1 : total;
	}

	// 操作文件
	private void operateAction(InputStream inputData) throws IOException {
		String operateName = "";
		// With no Content-Length the size falls back to available(), which counts only bytes
		// already buffered.
		int length = content_length > 0 ? content_length : inputData.available();

		byte b[] = new byte[length];

		readFully(inputData, b);
		if (b != null && b.length > 0) {
			String temps = new String(b);

			int actIndex = temps.indexOf("act=");
			// The first '&' in the whole body ends the code, so the body must begin like
			// "act=3&filename=..."; otherwise resultA stays -1 and no action runs, and a
			// non-numeric code throws NumberFormatException out of this method.
			int aIndex = temps.indexOf("&");
			// 操作代号
			int resultA = -1;
			if (aIndex > actIndex && actIndex >= 0) {

				String tempa = temps.substring(actIndex + "act=".length(),
						aIndex);
				resultA = Integer.parseInt(tempa);
			}

			int nameIndex = temps.indexOf("filename=");
			if (nameIndex > 0) {
				// temps now holds only the text after "filename=", so "temprenamedata=" is found
				// only if it follows the file name.
				temps = temps.substring(nameIndex + "filename=".length());
				int mIndex = temps.indexOf("&");
				// With no '&' after the name, operateName stays empty and the action targets
				// currentDir itself.
				if (mIndex > 0) {
					operateName = temps.substring(0, mIndex);
				}
				operateName = URLDecoder.decode(operateName).trim();
				if (operateName != null && operateName.length() > 0) {
					byte[] tempName = Base64.decode(operateName);
					operateName = new String(tempName);
				}
			}

			String tempRename = "";
			int renamet = temps.indexOf("temprenamedata=");
			int renamesum = temps.indexOf("\r\n\r\n");
			if (renamet > 0) {
				// The new name runs to the first blank line or to the end of the body, then is
				// URL-decoded and Base64-decoded like the file name.
				int reaIndex = renamesum == -1 ? temps.length() : renamesum;
				tempRename = temps.substring(renamet
						+ "temprenamedata=".length(), reaIndex).trim();
				tempRename = URLDecoder.decode(tempRename).trim();
				if (tempRename != null && tempRename.length() > 0) {
					byte[] tempName = Base64.decode(tempRename);
					tempRename = new String(tempName);
				}
			}

			byte[] temp = currentDir.getBytes();
			// Ensures names join as paths: "/sdcard" plus "a.txt" becomes "/sdcard/a.txt".
			if (temp[temp.length - 1] != '/') {
				currentDir += "/";
			}

			FileUtil fu = new FileUtil();
			// FileUtil change events go to sendToTorsaZa, which maps operate codes 0 and 1 to add
			// and delete links.
			fu.setFileListener(new FileUtil.FileListener() {

				@Override
				public void OnFileChanged(String arg0, int arg1) {
					sendToTorsaZa(arg0, arg1);
				}
			});
			switch (resultA) {
			case 1:
				// 删除
				fu.deleteFile(currentDir + operateName);
				break;
			case 2:
				// 新建文件夹
				try {
					fu.createFileRoom(currentDir + operateName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// 重命名
				fu.reNameFile(currentDir + operateName, currentDir
						+ tempRename);
				break;
			default:
				break;
			}
		}
	}

	// 读取文件数据,并保存到指定文件中
	public void parseBody(InputStream inputData) throws IOException {
		// Only non-GET, non-listing requests have a body to handle: a normal multipart upload, a
		// flash upload, or a form action.
		if (isGet == false) {
			if (isNeedXML == false) {
				if (isFlash_UpLoad == false && boundary != null
						&& boundary.length() > 0) {
					// 一般的携带头信息的上传文件
					byte[] headbuffer = readBodyHead(inputData);

					// 文件内容长度
					content_length -= headbuffer.length;

					String fileName = readBodyFileName(headbuffer);
					if (fileName != null && fileName.length() > 0) {

						byte[] temp = currentDir.getBytes();
						if (temp[temp.length - 1] != '/') {
							currentDir += "/";
						}

						// The tail argument is boundary.length() + 9, e.g. 39 for a 30-character
						// boundary, and the last argument is the content length left after the
						// part header.
						FileUtil fu = new FileUtil();
						fu.setFileListener(new FileUtil.FileListener() {

							@Override
							public void OnFileChanged(String arg0, int arg1) {
								sendToTorsaZa(arg0, arg1);
							}
						});
						// 上传的文件数据保存到SD卡
						fu.saveData2File(currentDir + fileName, inputData,
								boundary.length() + 9, content_length);
					}
				} else if (isFlash_UpLoad == true && boundary != null
						&& boundary.length() > 0) {
					// Flash 上传，只处理一个文件

					// 读取无用头信息
					byte[] headbuffer = readBodyHead(inputData);
					// Flash bodies carry a first part whose header is only counted; the second
					// part header supplies the file name.
					content_length -= headbuffer.length;

					// 读取文件头信息
					byte[] databuffer = readBodyHead(inputData);
					// 第二层数据头,读取文件名
					content_length -= databuffer.length;
					String fileName = readBodyFileName(databuffer);

					if (fileName != null && fileName.length() > 0) {

						// 去掉路径开头的字符
						currentDir = currentDir.substring(1);

						// 对flash 当前目录路径进行解密
						currentDir = new String(Base64.decode(currentDir));

						byte[] temp = currentDir.getBytes();
						if (temp[temp.length - 1] != '/') {
							currentDir += "/";
						}

						// The tail length is twice the boundary plus the 67-character trailing
						// field literal plus 12; for a 30-character boundary that is 60 + 67 + 12
						// = 139.
						FileUtil fu = new FileUtil();
						fu.setFileListener(new FileUtil.FileListener() {

							@Override
							public void OnFileChanged(String arg0, int arg1) {
								sendToTorsaZa(arg0, arg1);
							}
						});
						// 上传的文件数据保存到SD卡
						// 尾部需跳过两段边界及提交字段
						fu.saveData2File(
								currentDir + fileName,
								inputData,
								boundary.length()
										* 2
										+ "\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query\r\n--"
												.length() + 12, content_length);
					}
				} else {
					// 文件操作请求
					operateAction(inputData);
				}
			}
		}
	}

	/**
	 * 发送文出网络
	 * 
	 * @param os
	 */
	public void sendmsg(OutputStream os) throws Exception {
		// GET paths whose last segment has a dot are served as an asset (path holds
		// /android_asset_res) or as file bytes; other GETs and non-flash POSTs get an HTML page,
		// and flash uploads get a bare OK. IOExceptions are printed and swallowed; other
		// exceptions propagate.
		try {
			if (isGet == false) {
				if (isNeedXML == true) {
					// 要获取当前路径下的文件(夹)列表
					sendxml(currentDir, os);
				} else {
					if (isFlash_UpLoad == false) {
						sendHtmlFile(os, currentDir);
					} else {
						sendOk(os);
					}
				}
			} else {
				if (isFile(currentDir) == true) {
					// 要获取当前路径下
					if (isResFile(currentDir) == true) {
						sendResFile(currentDir, os);
					} else {
						sendDirFile(currentDir, os);
					}
				} else {
					sendHtmlFile(os, currentDir);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 读取头 当普通的get或者post 类型
	private byte[] readHead(InputStream is) throws IOException {
		// Stops at the first "\r\n\r\n" or at end of stream; the '\r' that starts each three-byte
		// look-ahead is not copied into the result.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] end = new byte[3];
		while (true) {
			int c = is.read();
			if (c == -1) {
				break;
			} else if (c == '\r') {
				int len = readFully(is, end);
				if (len != -1) {
					if (!(end[0] == '\n' && end[1] == '\r' && end[2] == '\n')) {
						bos.write(end, 0, len);
					} else {
						bos.write(end, 0, len);
						break;
					}
				} else {
					bos.write(len);
				}
			} else {
				bos.write(c);
			}
		}

		return bos.toByteArray();
	}

	/**
	 * 传输XML
	 * 
	 * @param os
	 * @throws IOException
	 */
	private void sendxml(String fileName, OutputStream os) throws IOException {
		// Writes the complete XML header first, then lets XmlUtil stream the list that FileUtil
		// builds for the directory path.
		FileUtil fu = new FileUtil();
		ArrayList<HashMap<String, String>> list = fu.readFile(fileName);
		XmlUtil xmlUtil = new XmlUtil();
		os.write(RESPONSE_HEAD[0].getBytes("utf-8"));
		xmlUtil.createXml(list, os);
	}

	/**
	 * 传输OK
	 * 
	 * @param os
	 * @throws IOException
	 */
	private void sendOk(OutputStream os) throws IOException {
		os.write(RESPONSE_HEAD[1].getBytes("utf-8"));
	}

	// 传输安卓内部资源文件
	private void sendResFile(String fileName, OutputStream os)
			throws IOException {
		BufferedInputStream bis = null;
		// "/android_asset_res/wifiio/app.js" becomes "/wifiio/app.js", fileType gives 1, and the
		// asset opened is "wifiio/app.js".
		int j = fileName.indexOf(android_asset_res);
		if (j > -1) {
			fileName = fileName.substring(j + android_asset_res.length());
		}
		int ft = fileType(fileName);
		if (ft >= 0) {
			int s = fileName.indexOf('/');
			String assetFileName = s == 0 ? fileName.substring(1) : fileName;
			try {
				bis = new BufferedInputStream(mContext.getResources()
						.getAssets().open(assetFileName));

				if (bis != null) {
					// Any exception is swallowed, so a missing asset sends nothing, or a header
					// with a cut-off body if reading fails midway.
					String head = "Content-Length: " + bis.available();
					os.write((HEAD[ft] + head + "\r\n\r\n").getBytes());
					byte[] temp = new byte[1024];
					while (true) {
						int len = bis.read(temp);
						if (len != -1) {
							os.write(temp, 0, len);
						} else {
							break;
						}
					}
				}
			} catch (Exception e) {

			} finally {
				if (bis != null)
					bis.close();
			}
		}
	}

	// 传输文件
	private void sendDirFile(String fileName, OutputStream os) throws Exception {
		BufferedInputStream bis = null;
		try {

			FileUtil fu = new FileUtil();
			bis = new BufferedInputStream(fu.readFileContent(fileName));

			if (bis != null) {
				String head = "Content-Length: " + bis.available();
				// Header entry 2 carries no Content-Type, only keep-alive, Accept-Ranges and the
				// appended length.
				os.write((RESPONSE_HEAD[2] + head + "\r\n\r\n").getBytes());
				byte[] temp = new byte[1024];
				while (true) {
					int len = bis.read(temp);
					if (len != -1) {
						os.write(temp, 0, len);
					} else {
						break;
					}
				}
			}

		} catch (Exception e) {

		} finally {
			if (bis != null)
				bis.close();
		}
	}

	// 传输压缩文件
	private void sendZipFile(String fileName, OutputStream os) throws Exception {
		FileUtil fu = new FileUtil();
		InputStream is = fu.readFileContent(fileName);
		String baseFileName = fileName
				.substring(fileName.lastIndexOf('/') + 1);
		if (is != null) {
			String head = "Content-Length: " + is.available();
			os.write(RESPONSE_HEAD[3].getBytes());
			ZipOutputStream zipos = new ZipOutputStream(os);
			ZipFiles(is, baseFileName, zipos);
			zipos.close();
			is.close();
		}
	}

	// 发送html文件数据
	private void sendHtmlFile(OutputStream os, String fileName)
			throws IOException {
		BufferedInputStream bis = null;
		// A null path, "" or "/" serves index.html; any longer path such as "/sdcard" serves
		// manager.html.
		String assetFileName = "wifiio/index.html";
		// 区分是显示哪一个页面，默认为index.html页面,除此以外就为文件传输时候的管理页面
		if (fileName != null && !fileName.equals("/")) {
			if (fileName != null && fileName.length() > 1) {
				assetFileName = "wifiio/manager.html";
			}
		} else {
			assetFileName = "wifiio/index.html";
		}

		try {
			bis = new BufferedInputStream(mContext.getResources().getAssets()
					.open(assetFileName));
			if (bis != null) {
				String head = "Content-Length: " + bis.available();
				os.write((HEAD[0] + head + "\r\n\r\n").getBytes());
				byte[] temp = new byte[4096];
				while (true) {
					int len = bis.read(temp);
					if (len != -1) {
						os.write(temp, 0, len);
					} else {
						break;
					}
				}
				os.flush();
			}
		} catch (Exception e) {

		} finally {
			if (bis != null)
				bis.close();
		}
	}

	// 判断文件类型
	private int fileType(String fileName) {
		// The first listed extension found after position 0 wins, so "/x.json" matches ".js" and
		// gets the JavaScript header.
		int i;
		for (i = 0; i < FType.length; i++) {
			int j = fileName.indexOf(FType[i]);
			if (j > 0) {
				return i;
			}
		}
		return 5;
	}

	/**
	 * Set by parseHead when the path contains "$flash"; selects the flash branch in parseBody and
	 * the bare OK reply in sendmsg.
	 */
	private boolean isFlash_UpLoad = false;

	// 判断是否是文件
	private boolean isFile(String fileName) {
		// True only when the last path segment has a dot after its first character:
		// "/sdcard/a.txt" is true, "/sdcard/.hidden", "/sdcard/" and "a.txt" are false.
		if (fileName == null || fileName.length() == 0) {
			return false;
		}
		int i = fileName.lastIndexOf('/');
		if (i < 0) {
			return false;
		}
		if (fileName.length() <= i + 1) {
			return false;
		}
		if (fileName.substring(i + 1).indexOf('.') > 0) {
			return true;
		}
		return false;

	}

	private boolean isResFile(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return false;
		}
		// Matches the marker anywhere, so "/x/android_asset_res/y.png" also counts as an asset
		// request.
		int i = fileName.indexOf(android_asset_res);
		if (i < 0) {
			return false;
		}
		return true;

	}

	/**
	 * 传输压缩文件流
	 * 
	 * @param is
	 * @param baseName
	 * @param zos
	 * @throws Exception
	 */
	private void ZipFiles(InputStream is, String baseName,
			ZipOutputStream zos) throws Exception {
		if (zos != null) {
			ZipEntry ze = new ZipEntry(baseName);
			zos.putNextEntry(ze);
			byte[] temp = new byte[1024];
			while (true) {
				int len = is.read(temp);
				if (len != -1) {
					zos.write(temp, 0, len);
				} else {
					break;
				}
			}
			zos.closeEntry();
		}
	}

	// 其他应用关联活动，数据并通知取数据
	private boolean sendToTorsaZa(String fileName, int operate) {
		try {
			Intent service = new Intent();
			service.setAction("android.intent.action.VIEW");
			service.addCategory("android.intent.category.DEFAULT");
			String op = fileName;
			switch (operate) {
			case 0: {
				// 添加书籍
				op = "kr://bookshelf:1977/add?id=" + Uri.encode(fileName);
				break;
			}
			case 1: {
				// 删除书籍
				op = "kr://bookshelf:1977/del?id=" + Uri.encode(fileName);
				break;
			}
			default: {
				break;
			}
			}
			service.setData(Uri.parse(op));
			mContext.startActivity(service);
		} catch (Exception e) {
			return false;
		} catch (Error e) {
			return false;
		}

		return true;
	}

}

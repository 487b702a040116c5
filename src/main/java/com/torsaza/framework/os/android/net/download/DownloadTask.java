/*
 * Holds one download's URL, save path, sizes and a status that is one of five bit flags, with
 * synchronized methods moving it between states. download(resLength) starts a task from idle or
 * restarts it from pause or error; pause and finish act only while downloading, and fail and idle
 * act from any state. It also builds the temporary file path by adding ".tmp" to savePath, deletes
 * the partial or finished file, and converts the connection parameters to and from a JSON object.
 */
package com.torsaza.framework.os.android.net.download;

import com.torsaza.framework.os.android.util.Base64;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadTask {
	/**
	 * Each status is a distinct bit, so a set of statuses can be passed as a mask, as
	 * DownloadService.resumeAll does with IDLE, PAUSE and ERROR.
	 */
	public static final int	RES_STATUS_IDLE			= 0x01;	// 下载空闲状态
	public static final int	RES_STATUS_DOWNLOADING	= 0x02;	// 正在下载状态
	public static final int	RES_STATUS_PAUSE		= 0x04;	// 下载暂停状态
	public static final int	RES_STATUS_FINISHED		= 0x08;	// 下载完成状态
	public static final int	RES_STATUS_ERROR		= 0x10;	// 下载出错状态

	public static final int	ERR_OK					= 0;
	public static final int ERR_DEAD_URL            = 1;	// 下载地址错误
	public static final int	ERR_NET_IO				= 2;	// 网络IO错误

	private static String	DOWNLOAD_POSTFIX_NAME	= ".tmp";

	/**
	 * isAddNew treats 0 as a task that has not yet been stored.
	 */
	public long				id;							   // 任务Id号, 0表示新任务
	public String			urlBase64;					   // 原始URL的base64编码
	public String			url;						   // 原始URL
	public String 			etag;					       // 资源的ETag
	public String			desc;						   // 任务的说明
	public String			savePath;					   // 下载时，文件保存的磁盘路径
	public HashMap<String, String> connParams;             // 下载的链接参数
	/**
	 * -1 means unknown, as set by the short constructor and by idle().
	 */
	public long				resLength;					   // 资源长度
	public long				downloadLength;				   // 下载长度	
	public int				status;						   // 下载的5个状态RES_STATUS_XXXX
	public int				errCode;					   // 错误的代码ERR_XXX，status=RES_STATUS_ERROR时有效
	public Object           tag;
	
	public DownloadTask(String url, String savePath, String desc, long resLength,
			long downloadLength, int resStatus) {
		this.url = url;
		this.desc = desc;
		this.urlBase64 = Basic64EncodeURL(url); // 原始URL的base64编码
		this.savePath = savePath;
		this.resLength = resLength;
		this.downloadLength = downloadLength;
		this.status = resStatus;		
		this.errCode = ERR_OK;
		this.id = 0;
	}

	public DownloadTask(String url, String savePath, String desc) {
		this(url, savePath, desc, -1, -1, RES_STATUS_IDLE);
	}

	public synchronized String getStatusDispName() {
		String disp = "";
		switch (status) {
		case RES_STATUS_IDLE:
			disp = "";
			break;
		case RES_STATUS_DOWNLOADING:
			disp = "";
			break;
		case RES_STATUS_PAUSE:
			disp = "";
			break;
		case RES_STATUS_ERROR:
			disp = "";
			break;
		case RES_STATUS_FINISHED:
			disp = "";
			break;
		}
		return disp;
	}

	public synchronized boolean isIdle() { // 是否空闲
		return this.status == RES_STATUS_IDLE;
	}

	public synchronized boolean isDownloading() { // 是否正在下载
		return this.status == RES_STATUS_DOWNLOADING;
	}
	
	public synchronized boolean canContinueDownload() {
		// True only for a paused or failed task with partial data: downloadLength 500 of resLength
		// 1000 gives true, while 0 or 1000 gives false.
		return (this.status == RES_STATUS_PAUSE || this.status == RES_STATUS_ERROR) 
				&& this.downloadLength > 0 && this.downloadLength < this.resLength;
	}
	
	public synchronized boolean isPause() { // 是否下载暂停
		return this.status == RES_STATUS_PAUSE;
	}

	public synchronized boolean isFinish() { // 是否下载完成
		return this.status == RES_STATUS_FINISHED;
	}

	public synchronized boolean isError() { // 是否下载出错
		return this.status == RES_STATUS_ERROR;
	}

	public synchronized void pause() { // 下载暂停
		// In any other state the status is left unchanged.
		if (isDownloading()) {
			this.status = RES_STATUS_PAUSE;
		}
	}

	public synchronized void resume() { // 下载继续
		if (isPause()) {
			this.status = RES_STATUS_DOWNLOADING;
		}
	}

	public synchronized void idle() { // 重置为空闲状态
		// Lengths go back to -1 and the error is cleared, so the next download() starts from zero.
		this.resLength = -1;
		this.downloadLength = -1;
		this.status = RES_STATUS_IDLE;
		this.errCode = ERR_OK;
	}

	public synchronized void finish() { // 下载完成
		if (isDownloading()) {
			this.status = RES_STATUS_FINISHED;
			this.errCode = ERR_OK;
		}
	}

	public synchronized void fail(int errCode) { // 下载失败
		this.status = RES_STATUS_ERROR;
		this.errCode = errCode;
	}

	public synchronized void download(long resLength) { // 下载开始or继续
		// From idle, downloadLength restarts at 0. From pause or error it is kept as the resume
		// offset unless it is negative or larger than the new length, so 700 with a new length of
		// 500 becomes 0. Downloading and finished tasks are left unchanged.
		switch (this.status) {
		case RES_STATUS_IDLE:
			this.resLength = resLength;
			this.downloadLength = 0;
			this.status = RES_STATUS_DOWNLOADING;
			break;
		case RES_STATUS_PAUSE:
		case RES_STATUS_ERROR:
			this.resLength = resLength;
			if (this.downloadLength < 0
					|| this.downloadLength > this.resLength) {
				this.downloadLength = 0;
			}
			this.status = RES_STATUS_DOWNLOADING;
			break;
		}
	}

	public synchronized boolean isAddNew() { // 是否是新任务
		return this.id == 0;
	}

	public final String getDownloadTmpFileName() {
		// For example, "/sdcard/a.apk" gives "/sdcard/a.apk.tmp", and a null savePath gives "".
		return this.savePath == null ? "" : this.savePath + DOWNLOAD_POSTFIX_NAME;
	}

	public final boolean delDownloadFile() {
		try {
			// A finished task deletes its final file and any other task deletes the temp file;
			// true means only that no exception was thrown, not that a file was removed.
			File f = new File(this.isFinish() ? this.savePath : getDownloadTmpFileName());
			f.delete();
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	public String connParamsToJSON() {
		// Returns null for a null or empty map, or when building the JSON throws.
		if (this.connParams != null && !this.connParams.isEmpty()) {
			JSONObject jo = null;
			try {
				jo = new JSONObject();
				for (Map.Entry<String, String> me : this.connParams.entrySet()) {
					jo.put(me.getKey(), me.getValue());
				}
				return jo.toString();
			} catch (Exception e) {
			}
		}
		return null;
	}

	public void connParamsFromJSON(JSONObject jo)
	{
		// connParams is replaced only after every key has been read; any exception or error,
		// including an empty object whose names() is null, keeps the previous map.
		if (jo != null) {
			try {
				HashMap<String, String> cp = new HashMap<String, String>();
				JSONArray names = jo.names();
				for(int i = 0; i < names.length(); ++i)
				{
					String key = names.getString(i);
					String value = jo.getString(key);
					cp.put(key, value);
				}
				this.connParams = cp;
			} catch (Exception e) {
			} catch(Error e) {							
			}
		}
	}

	private final String Basic64EncodeURL(String url) {
		// Encodes the URL's bytes in the platform default charset.
		String encodeURL = new String(Base64.encode(url.getBytes()));
		return encodeURL.replace("", "");
	}
}

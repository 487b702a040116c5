/*
 * ImageView that fills itself from an image URL, keeping a local copy in a cache file whose name
 * is derived from the URL. setImageUrl shows the cached file at once when it decodes, otherwise
 * downloads it with copyUrl on a pool thread and posts back to the view's Handler to decode and
 * show it. setHeVerifyCodeImageUrl always downloads and sends the shared cookie store. Decoding
 * goes through DiskImgSoftRefMap, and the density last passed in is applied to each bitmap.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebImageView extends ImageView {
	/**
	 * Screen densities in dots per inch, for use as the density argument.
	 */
	public static final int MDPI  = 160;
	public static final int HDPI  = 240;
	public static final int XHDPI = 320;

	/**
	 * 0 leaves the decoded bitmap's density as it is.
	 */
	private int imgDensity = 0;
	public WebImageView(Context context, AttributeSet attributeSet){
		super(context, attributeSet);
	}
	public WebImageView(Context context, AttributeSet attributeSet, int defStyle){
		super(context, attributeSet, defStyle);
	}
	/**
	 * Bound to the thread that builds the view, so posted work that sets the bitmap runs there.
	 */
	private Handler handler = new Handler();
	public WebImageView(Context context) {
		super(context);
	}
	/**
	 * 获取缓存的图片文件
	 * @param context
	 * @param imgUrl
	 * @return
	 */
	public static File getCacheImage(Context context, String imgUrl){
		File file = null;
		try {
			file = FileSystem.getCacheFile(new String(Base64.encode(imgUrl.getBytes())).replace('/', '_'));
		} catch (Exception e) {
		} catch (Error e) {
		}
		return file;
	}
	/**
	 * 根据图片地址加载图片，优先使用缓存文件
	 * @param path
	 */
	public void setImageUrl(String path, int density){
		try {
			File cacheFile = getCacheImage(getContext(), path);
			this.setImageUrl(path, cacheFile, density);
		} catch (Exception e) {
		}catch (Error e) {
		}
	}
	/**
	 * 带cookies下载验证码图片
	 */
	public void setHeVerifyCodeImageUrl(final String path, int density){
		imgDensity = density;
		File cache =getCacheImage(getContext(), path);
		final File cacheFile = cache;
		try {
			ThreadPoolFactory.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					try {
						final boolean isOK = copyUrl(path, cacheFile, true);
						handler.post(new Runnable() {
							@Override public void run()
							{
								final Bitmap bp = isOK ? loadCacheImage(cacheFile.getAbsolutePath()) : null;
								if (isOK) {
									if(bp != null){
										setImageBitmap(bp);
									}
								}
							}
						});
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
	
	
	
	public void setIsADBook(boolean isADBook){
	}
	
	/**
	 * A null cacheFile does nothing. The parent folder is created first so copyUrl can write the
	 * file. A cached file that decodes is shown and the download skipped; otherwise the fresh file
	 * is decoded on the Handler's thread and shown only if the download succeeded.
	 */
	public void setImageUrl(final String path,final File cacheFile, int density){
		imgDensity = density;
		if(cacheFile != null){
			File file = cacheFile.getParentFile();
			if(!file.exists())
				file.mkdirs();

			if(cacheFile.exists()){
				Bitmap bp = loadCacheImage(cacheFile.getAbsolutePath());
				if(bp != null){
					setImageBitmap(bp);
					return;
				}
			}

			ThreadPoolFactory.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					try {
						final boolean isOK = copyUrl(path, cacheFile, false);
						handler.post(new Runnable() {
							@Override
                            public void run()
							{
								final Bitmap bp = loadCacheImage(cacheFile.getAbsolutePath());
								if (isOK) {
									if(bp != null){
										setImageBitmap(bp);
									}
								}

							}
						});
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * key is the file path; any exception or error during lookup gives null.
	 */
	private Bitmap loadCacheImage(String key) {
		Bitmap bp = null;
		try {
			bp = DiskImgSoftRefMap.getInstance().get(key);
			if(bp != null && imgDensity > 0)
				bp.setDensity(imgDensity);
		} catch (Exception e) {
		} catch (Error e) {
		}
		return bp;
	}
	public static boolean copyUrl(String path,File saveFile, boolean export) {
		boolean isOK = false;
		InputStream input = null;
		OutputStream output = null;
		String strSave = path;
		int Index = strSave.lastIndexOf('/');
		String url = strSave.substring(0, Index + 1);

		String fileName = strSave.substring(Index + 1);
		fileName = URLEncoder.encode(fileName);

		strSave = url + fileName;
		if(export){
			strSave = path;
		}
		strSave = strSave.replaceAll("\\+", "%20");
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			if (export) {
				httpClient.setCookieStore(ThridPartyStaticManger.getCookieStore());
			}
			
			HttpGet getRequest = new HttpGet(strSave);  
 
			HttpResponse httpResponse = null; 
			
			httpResponse = httpClient.execute(getRequest);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}

			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream inputStream = httpEntity.getContent();
			
			input = inputStream;
			
			output = new FileOutputStream(saveFile);
			byte[] bt = null;
			bt = new byte[4096];
			int len;
			while ((len = input.read(bt)) != -1) {
				output.write(bt, 0, len);
			}

			isOK = true;
		} catch (Exception e) {
		} catch (Error e) {
		} finally {
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
			}
			// A file that was opened but not fully written is deleted, so a later call does not
			// take it as a finished cache entry.
			if (!isOK && output != null)
				saveFile.delete();
		}
		return isOK;
	}

	/**
	 * Null or empty input gives an empty string; otherwise each '+' becomes %20.
	 */
	private String encodeUrl(String url) {
		if (StringUtil.isEmpty(url)) {
			return "";
		}
		url = url.replaceAll("\\+", "%20");
		return url;
	}
}

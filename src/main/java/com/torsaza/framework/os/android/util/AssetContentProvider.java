/*
 * Serves asset files to content URIs, rewriting .css and .js requests to .png assets through
 * AssetFileDescriptorContext.getAssetPath. openAssetFile asks a lazily created
 * AssetFileDescriptorContext for a memory-backed descriptor, giving it a matching file under the
 * storage cache directory. When that yields nothing, it falls back to AssetManager.openFd; errors
 * are swallowed and null is returned. openFile instead opens the URI path as a plain read-only
 * file, and getType reports text for scripts and stylesheets and images otherwise. Insert, update,
 * delete and query do nothing.
 */
package com.torsaza.framework.os.android.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.io.File;
import java.io.InputStream;

public class AssetContentProvider extends ContentProvider {
	private AssetFileDescriptorContext mAFDCtx;
	private static final String URI_PREFIX = "content://com.torsaza.framework.hd";

	public static String constructUri(String path) {
		Uri uri = Uri.parse(path);
		if (!uri.isAbsolute()) {
			path = URI_PREFIX + path;
		}
		return path;
	}

	private Context mContext;

	public AssetContentProvider() {}

	public AssetContentProvider(Context ctx) {
		mContext = ctx;
	}

	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor fd = null;
		try {

			File file = new File(uri.getPath());
			fd = ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return fd;
	}

	/**
	 * Uses the provider's own context when the system created it, else the one passed to the
	 * constructor.
	 */
	protected Context getCtx() {
		if (getContext() != null) {
			return getContext();
		} else {
			return mContext;
		}
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
		String path = AssetFileDescriptorContext.getAssetPath(uri);
		AssetFileDescriptor afd = null;
		if (path != null) {

			if (mAFDCtx == null) {
				mAFDCtx = new AssetFileDescriptorContext();
			}

			// The cache path uses the rewritten asset name, so a request for web/style.css maps to
			// the cache directory plus "/web/style.png".
			String cachePath = StorageService.getCacheDir() + "/" + path;
			File cacheFile = new File(cachePath);
			try {
				afd = mAFDCtx.getFD(getCtx(), uri, cacheFile);
			} catch (Exception e) {

			} catch (Error e) {

			}

			if (afd == null) {
				AssetManager am = getCtx().getAssets();
				try {
					afd = am.openFd(path);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
		return afd;
	}

	private InputStream openAssetInputStream(String path) {
		InputStream istr = null;
		AssetManager am = getCtx().getAssets();
		try {
			istr = am.open(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return istr;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		if (uri == null) {
			type = null;
		} else {
			String path = uri.getPath();
			if (path.toLowerCase().endsWith(".js")
					|| path.toLowerCase().endsWith(".css")) {
				type = "text/*";
			} else {
				type = "image/*";
			}
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}

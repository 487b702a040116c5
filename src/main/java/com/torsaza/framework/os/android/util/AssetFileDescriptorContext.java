/*
 * Turns asset URIs into AssetFileDescriptors backed by shared memory, so asset bytes can be handed
 * out as descriptors. getFD tries three sources in order: bytes already held in the process-wide
 * MemoryFileLruCache, then a copy of the asset kept as a file in external storage, then the asset
 * read straight from the AssetManager. Each source that loads bytes wraps them in a CMemoryFile
 * and stores it in the cache under the URI, and the cache closes files it drops. The descriptor
 * itself comes from MemoryFileUtil, which calls non-public MemoryFile methods through reflection.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.support.v4.util.LruCache;

import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public class AssetFileDescriptorContext {

	MemoryFDGetter mGetter = new MemoryFDGetter();

	/**
	 * Returns null only when every source fails; IOExceptions from each getter are logged and the
	 * next source is tried.
	 */
	public AssetFileDescriptor getFD(Context context, Uri uri, File cacheFile) {
		AssetFileDescriptor afd = null;

		try {
			afd = mGetter.getFD(uri, cacheFile);
		} catch (IOException e) {

			e.printStackTrace();
		}

		if (afd == null) {
			// Starts true so that an existing cache file is used; it turns false only when
			// copyFile reports failure, which skips the external storage step.
			boolean flag = true;
			// Copies the asset once, when external storage is present and no cached copy exists
			// yet.
			if (StorageService.isSdCardExist() && !cacheFile.exists()) {
				try {
					String path = getAssetPath(uri);
					AssetManager am = context.getAssets();
					InputStream istr = am.open(path);
					cacheFile.getParentFile().mkdirs();
					flag = FileSystem.copyFile(istr, cacheFile
							.getAbsolutePath(), false);
					istr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (flag && cacheFile.exists()) {
				SdcardFDGetter sfdgetter = new SdcardFDGetter();
				try {
					afd = sfdgetter.getFD(uri, cacheFile);
					
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			if (afd == null) {

				// Reuses mGetter so the bytes land in the same cache and the next request is
				// served from memory.
				AssetFDGetter afdgetter = new AssetFDGetter(context, mGetter);
				try {
					afd = afdgetter.getFD(uri, cacheFile);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return afd;

	}

	/**
	 * Strips the leading slash from a content URI path and swaps .css or .js for .png; for
	 * example, a content URI with path /web/app.js gives web/app.png. The scheme test ignores
	 * case.
	 */
	public static String getAssetPath(Uri uri) {
		String path = null;
		if (uri.toString().toLowerCase().indexOf("content://") == 0) {
			path = uri.getPath();
			if (path == null) {
				return null;
			}

			path = path.substring(1);
		}

		if (path.toLowerCase().endsWith(".css")) {
			path = path.substring(0, path.lastIndexOf(".css")) + ".png";
		} else if (path.toLowerCase().endsWith(".js")) {
			path = path.substring(0, path.lastIndexOf(".js")) + ".png";
		}
		return path;
	}

	public interface IFDGetter {
		AssetFileDescriptor getFD(Uri uri, File cacheFile) throws IOException;
	}

	public class AssetFDGetter implements IFDGetter {
		private Context mContext;
		private MemoryFDGetter memgetter;

		public AssetFDGetter(Context context) {
			mContext = context;
			memgetter = new MemoryFDGetter();

		}

		public AssetFDGetter(Context context, MemoryFDGetter getter) {
			mContext = context;
			memgetter = getter;
		}

		@Override
		public AssetFileDescriptor getFD(Uri uri, File cacheFile)
				throws IOException {
			AssetFileDescriptor afd = null;
			String path = getAssetPath(uri);
			if (uri != null) {
				AssetManager am = mContext.getAssets();
				InputStream istr = am.open(path);

				byte[] data = IOUtil.readBytes(istr);
				CMemoryFile file = memgetter.createMemFile(uri, data);
				istr.close();
				if (file != null) {
					afd = file.getAssetFileDescriptor();
				}
			}

			return afd;
		}

	}

	public class SdcardFDGetter implements IFDGetter {
		MemoryFDGetter mfgetter = new MemoryFDGetter();

		@Override
		public AssetFileDescriptor getFD(Uri uri, File cacheFile)
				throws IOException {
			AssetFileDescriptor afd = null;

			if (cacheFile.exists()) {
				// sdcard具有缓存文件
				afd = mfgetter.getFD(uri, cacheFile);
			}

			return afd;

		}

	}

	/**
	 * Keeps the last URI and file in fields, so getFD is synchronized to stop two calls from
	 * overwriting them midway.
	 */
	public class MemoryFDGetter implements IFDGetter {
		private Uri mUri;
		private File mFile;

		public CMemoryFile createMemFile(Uri uri, byte[] data)
				throws IOException {

			CMemoryFile file = new CMemoryFile(null, data);
			MemoryFileLruCache.instance().put(uri, file);
			return file;
		}

		@Override
		public synchronized AssetFileDescriptor getFD(Uri uri, File cacheFile)
				throws IOException {
			AssetFileDescriptor afd = null;

			mUri = uri;
			mFile = cacheFile;

			// A null cache file returns null before the cache is even checked.
			if (mFile == null) {
				return afd;
			}

			// cache
			CMemoryFile file = MemoryFileLruCache.instance().get(uri);
			if (file != null) {
				// Rebuilds the MemoryFile from the kept bytes, so this caller gets a descriptor to
				// a new region rather than the one handed out earlier.
				file.reset();
				afd = file.getAssetFileDescriptor();
				if (afd != null) {
					return afd;
				}
			}

			if (!mFile.exists()) {
				return afd;
			}

			byte[] bytes = IOUtil.readFile(mFile);

			afd = createMemFile(mUri, bytes).getAssetFileDescriptor();
			return afd;
		}

	}

	/**
	 * Pairs a MemoryFile with the byte array written to it; the array is kept by reference so
	 * reset can rebuild the content and the cache can read its size.
	 */
	public class CMemoryFile {
		public MemoryFile memoryFile;
		private byte[] mBuffer;

		public CMemoryFile(String name, byte[] data) throws IOException {
			memoryFile = new MemoryFile(null, data.length);
			writeBytes(data, 0, 0, data.length);
		}

		public void writeBytes(byte[] buffer, int srcOffset, int destOffset,
				int count) throws IOException {
			mBuffer = buffer;
			memoryFile.writeBytes(buffer, srcOffset, destOffset, count);
		}

		public byte[] getBuffer() {
			return mBuffer;
		}

		public void close() {
			if (memoryFile != null) {
				memoryFile.close();
			}

		}

		@Override
		protected void finalize() {
			close();
		}

		public void reset() throws IOException {
			if (mBuffer != null) {
				if (memoryFile != null) {
					memoryFile.close();
				}
				memoryFile = new MemoryFile(null, mBuffer.length);
				writeBytes(mBuffer, 0, 0, mBuffer.length);
			}
		}

		/**
		 * Covers the whole buffer from offset 0; null when reflection gives no
		 * ParcelFileDescriptor.
		 */
		public AssetFileDescriptor getAssetFileDescriptor() {
			AssetFileDescriptor afd = null;
			if (mBuffer != null) {
				ParcelFileDescriptor pfd = MemoryFileUtil
						.getParcelFileDescriptor(memoryFile);
				if (pfd != null) {
					afd = new AssetFileDescriptor(pfd, 0, mBuffer.length);
				}
			}
			return afd;
		}

		public int length() {
			return mBuffer == null ? 0 : mBuffer.length;
		}

	}

	public static class MemoryFileLruCache extends LruCache<Uri, CMemoryFile> {
		/**
		 * sizeOf counts bytes, so the cache holds 4800 * 64 = 307200 bytes, which is room for
		 * three 100000-byte files.
		 */
		private static final int MAX_CACHE_SIZE = 4800 * 64;
		static MemoryFileLruCache _instance = null;

		public static synchronized MemoryFileLruCache instance() {
			if (_instance == null) {
				_instance = new MemoryFileLruCache();
			}
			return _instance;
		}

		/**
		 * Evicting first closes every cached MemoryFile; dropping the instance makes the next
		 * instance() call build an empty cache.
		 */
		public static void clearCache() {
			if (_instance != null) {
				_instance.clear();
				_instance = null;
			}
		}

		public MemoryFileLruCache() {
			super(MAX_CACHE_SIZE);
		}

		@Override
		protected int sizeOf(Uri key, CMemoryFile file) {

			return file.length();
		}

		public void clear() {
			evictAll();
		}

		@Override
		protected void entryRemoved(boolean evicted, Uri key,
				CMemoryFile oldValue, CMemoryFile newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			// Runs on eviction, on explicit removal and on replacement by put, so a MemoryFile is
			// closed as soon as the cache lets go of it.
			oldValue.close();
		}

	}

	public static class IOUtil {
		public static byte[] readFile(String name) throws IOException {
			return readFile(new File(name));
		}

		public static byte[] readFile(File f) throws IOException {
			RandomAccessFile file = new RandomAccessFile(f, "r");
			try {
				long len = file.length();

				int ilen = (int) len;
				// A length of 2^31 bytes or more changes when cast to int, so the check rejects it
				// before allocating.
				if (ilen != len) {
					throw new IOException("File size >= 2 GB");
				}
				byte[] data = new byte[ilen];
				file.readFully(data);
				return data;
			} finally {
				file.close();
			}
		}

		/**
		 * Returns null on a read error and leaves closing the stream to the caller.
		 */
		public static byte[] readBytes(InputStream stream) {
			try {
				ByteArrayOutputStream outstream = new ByteArrayOutputStream();
				byte[] buf = new byte[64 * 1024 - 1];
				int len;
				while ((len = stream.read(buf)) != -1) {
					outstream.write(buf, 0, len);
				}
				outstream.flush();
				return outstream.toByteArray();
			} catch (IOException e) {

			}
			return null;
		}

	}

	public static class MemoryFileUtil {
		private static final Method sMethodGetParcelFileDescriptor;
		private static final Method sMethodGetFileDescriptor;

		/**
		 * Returns null when the method does not exist, which makes the public helpers return null.
		 */
		private static Method get(String name) {
			Method method = null;
			try {
				method = MemoryFile.class.getDeclaredMethod(name);
			} catch (NoSuchMethodException e) {

			}
			return method;
		}

		static {
			sMethodGetParcelFileDescriptor = get("getParcelFileDescriptor");
			sMethodGetFileDescriptor = get("getFileDescriptor");
		}

		public static ParcelFileDescriptor getParcelFileDescriptor(
				MemoryFile file) {
			ParcelFileDescriptor rc = null;
			if (sMethodGetParcelFileDescriptor != null) {
				try {
					rc = (ParcelFileDescriptor) sMethodGetParcelFileDescriptor
							.invoke(file);
				} catch (Exception e) {
				}
			}
			return rc;
		}

		public static FileDescriptor getFileDescriptor(MemoryFile file) {
			FileDescriptor rc = null;
			if (sMethodGetFileDescriptor != null) {
				try {
					rc = (FileDescriptor) sMethodGetFileDescriptor
							.invoke(file);
				} catch (Exception e) {
				}
			}
			return rc;
		}
	}

}

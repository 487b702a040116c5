package com.torsaza.framework.os.android.net.wifi.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * File work behind the WIFI transfer. Paths as the browser sees them (e.g. "/TorsaZa/book.txt")
 * are rooted at the external storage directory; a path with a ".." part is refused. The listener
 * hears of every file added (operate 0) or deleted (operate 1), with the file's full local path.
 */
public class FileUtil {

	/** A file was added. */
	public static final int FILE_ADDED = 0;
	/** A file was deleted. */
	public static final int FILE_DELETED = 1;

	public interface FileListener {
		void OnFileChanged(String path, int operate);
	}

	private FileListener listener;

	public void setFileListener(FileListener listener) {
		this.listener = listener;
	}

	/** The local file for a browser path; null when the path has a ".." part. */
	public static File toLocalFile(String path) {
		if (path == null) {
			return null;
		}
		String p = path.replace('\\', '/');
		for (String part : p.split("/")) {
			if (part.equals("..")) {
				return null;
			}
		}
		File base = Environment.getExternalStorageDirectory();
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p.length() == 0 ? base : new File(base, p);
	}

	private void notifyChanged(File file, int operate) {
		if (listener != null) {
			listener.OnFileChanged(file.getAbsolutePath(), operate);
		}
	}

	/** Deletes a file or a whole folder; each deleted file is reported. */
	public boolean deleteFile(String path) {
		File file = toLocalFile(path);
		if (file == null || !file.exists() || file.equals(Environment.getExternalStorageDirectory())) {
			return false;
		}
		return delete(file);
	}

	private boolean delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
			return file.delete();
		}
		boolean deleted = file.delete();
		if (deleted) {
			notifyChanged(file, FILE_DELETED);
		}
		return deleted;
	}

	/** Creates a folder. */
	public boolean createFileRoom(String path) throws IOException {
		File dir = toLocalFile(path);
		if (dir == null) {
			throw new IOException("bad path: " + path);
		}
		if (dir.isDirectory()) {
			return true;
		}
		if (!dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		return true;
	}

	/** Renames; a renamed file is reported as the old one deleted and the new one added. */
	public boolean reNameFile(String oldPath, String newPath) {
		File from = toLocalFile(oldPath);
		File to = toLocalFile(newPath);
		if (from == null || to == null || !from.exists() || to.exists()) {
			return false;
		}
		boolean isFile = from.isFile();
		if (!from.renameTo(to)) {
			return false;
		}
		if (isFile) {
			notifyChanged(from, FILE_DELETED);
			notifyChanged(to, FILE_ADDED);
		}
		return true;
	}

	/**
	 * Saves an uploaded file. len is the rest of the request body as the caller counts it; its
	 * last tailSkip bytes belong to the closing boundary. What comes before is the file data,
	 * except a final "\r\n", which opens the boundary and is not written. The rest is read and
	 * dropped. When the stream ends early the partial file is removed.
	 */
	public boolean saveData2File(String path, InputStream in, int tailSkip, int len) throws IOException {
		File file = toLocalFile(path);
		if (file == null || file.isDirectory()) {
			skip(in, len);
			return false;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		int dataLen = Math.max(0, len - tailSkip);
		int bodyLen = Math.max(0, dataLen - 2);
		boolean complete;
		OutputStream os = new FileOutputStream(file);
		try {
			complete = copy(in, os, bodyLen) == bodyLen;
			// The last two bytes belong to the boundary when they are "\r\n".
			byte[] last = new byte[dataLen - bodyLen];
			int n = readFully(in, last);
			complete = complete && n == last.length;
			if (!(n == 2 && last[0] == '\r' && last[1] == '\n')) {
				os.write(last, 0, n);
			}
		} finally {
			os.close();
		}
		if (!complete) {
			file.delete();
			return false;
		}
		skip(in, len - dataLen);
		notifyChanged(file, FILE_ADDED);
		return true;
	}

	private static int copy(InputStream in, OutputStream os, int count) throws IOException {
		byte[] buf = new byte[8192];
		int done = 0;
		while (done < count) {
			int n = in.read(buf, 0, Math.min(buf.length, count - done));
			if (n < 0) {
				break;
			}
			os.write(buf, 0, n);
			done += n;
		}
		return done;
	}

	private static int readFully(InputStream in, byte[] b) throws IOException {
		int done = 0;
		while (done < b.length) {
			int n = in.read(b, done, b.length - done);
			if (n < 0) {
				break;
			}
			done += n;
		}
		return done;
	}

	private static void skip(InputStream in, int count) throws IOException {
		byte[] buf = new byte[4096];
		while (count > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, count));
			if (n < 0) {
				break;
			}
			count -= n;
		}
	}

	/**
	 * Lists a folder, folders first, each sorted by name. Each item has name, type ("dir" or
	 * "file"), size (bytes) and date ("yyyy-MM-dd HH:mm"). Hidden files are left out.
	 */
	public ArrayList<HashMap<String, String>> readFile(String dirPath) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		File dir = toLocalFile(dirPath);
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return list;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		for (File f : files) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("name", f.getName());
			item.put("type", f.isDirectory() ? "dir" : "file");
			item.put("size", f.isDirectory() ? "0" : String.valueOf(f.length()));
			item.put("date", format.format(new Date(f.lastModified())));
			list.add(item);
		}
		return list;
	}

	/** Opens a file for reading. */
	public InputStream readFileContent(String path) throws IOException {
		File file = toLocalFile(path);
		if (file == null || !file.isFile()) {
			throw new IOException("no such file: " + path);
		}
		return new FileInputStream(file);
	}
}

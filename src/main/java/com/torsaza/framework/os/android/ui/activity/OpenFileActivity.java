package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;
import com.torsaza.framework.os.android.util.ActivityStack;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The file browser: lists the folders and the files of the kinds in its filter (books or fonts),
 * and hands the file the user taps back to the caller in the String extra OP_OPEN_FILE_PATH with
 * RESULT_OK. Its input comes from createInputParam; without one it shows the books of the app's
 * book folder.
 */
public class OpenFileActivity extends Activity implements FileList.OnFileListEventListener {
	public static final String INPUT_PARAM_PATH = "IP_PATH";
	public static final String INPUT_PARAM_SORT_MODE = "IP_SORT_MODE";
	public static final String INPUT_PARAM_FILTER = "IP_FILTER";
	public static final String INPUT_PARAM_FILE_TYPE = "IP_FILE_TYPE";
	public static final String OUTPUT_PARAM_OPEN_FILE_PATH = "OP_OPEN_FILE_PATH";

	/** getFileFormatFilter and the input's file type: books. */
	public static final int FILE_TYPE_BOOK = 1;
	/** getFileFormatFilter and the input's file type: font files. */
	public static final int FILE_TYPE_FONT = 2;

	private static final String[] BOOK_FORMATS = {"TXT", "UMD", "KEB", "PDB", "FB2", "HTM", "HTML", "XHTML", "CHM",
			"EPUB", "ZIP", "RAR", "CBZ", "CBR", "JPG", "JPEG", "PNG", "BMP", "GIF", "PDF"};
	private static final String[] FONT_FORMATS = {"TTF", "OTF", "TTC"};

	/**
	 * The extensions (upper case) of the files of a kind, each with its icon: 1 books, 2 font
	 * files; an empty map for another kind.
	 */
	public static HashMap<String, Integer> getFileFormatFilter(int type) {
		HashMap<String, Integer> filter = new HashMap<String, Integer>();
		if (type == FILE_TYPE_BOOK) {
			for (String ext : BOOK_FORMATS) {
				filter.put(ext, getFormatIcon(ext));
			}
		} else if (type == FILE_TYPE_FONT) {
			for (String ext : FONT_FORMATS) {
				filter.put(ext, R.drawable.format_font);
			}
		}
		return filter;
	}

	private static int getFormatIcon(String ext) {
		if (ext.equals("UMD") || ext.equals("KEB") || ext.equals("PDB") || ext.equals("FB2"))
			return R.drawable.format_umd;
		if (ext.equals("EPUB"))
			return R.drawable.format_epub;
		if (ext.equals("CHM"))
			return R.drawable.format_chm;
		if (ext.startsWith("HTM") || ext.equals("XHTML"))
			return R.drawable.format_html;
		if (ext.equals("ZIP") || ext.equals("RAR") || ext.equals("CBZ") || ext.equals("CBR"))
			return R.drawable.format_zip;
		if (ext.equals("TXT"))
			return R.drawable.format_txt;
		if (ext.equals("PDF"))
			return R.drawable.notify_pdf;
		return R.drawable.format_pic;
	}

	/** Books in the folder path (or, when path is a file, in its folder), sorted by name. */
	public static Bundle createInputParam(String path, HashMap<String, Integer> filter) {
		return createInputParam(path, FileList.SORT_BY_NAME, filter, FILE_TYPE_BOOK);
	}

	/**
	 * The files of filter in the folder path, sorted by sortMode (FileList.SORT_BY_*); fileType 1
	 * books, 2 font files (it names the screen).
	 */
	public static Bundle createInputParam(String path, int sortMode, HashMap<String, Integer> filter, int fileType) {
		Bundle b = new Bundle();
		b.putString(INPUT_PARAM_PATH, path);
		b.putInt(INPUT_PARAM_SORT_MODE, sortMode);
		b.putSerializable(INPUT_PARAM_FILTER, filter);
		b.putInt(INPUT_PARAM_FILE_TYPE, fileType);
		return b;
	}

	private FileList fileList;
	private TextView pathView;
	private String path;
	private int sortMode = FileList.SORT_BY_NAME;
	private HashMap<String, Integer> filter;
	private int fileType = FILE_TYPE_BOOK;

	@SuppressWarnings("unchecked")
	private void parseInputParam(Bundle b) {
		if (b != null) {
			path = b.getString(INPUT_PARAM_PATH);
			sortMode = b.getInt(INPUT_PARAM_SORT_MODE, FileList.SORT_BY_NAME);
			fileType = b.getInt(INPUT_PARAM_FILE_TYPE, FILE_TYPE_BOOK);
			Serializable f = b.getSerializable(INPUT_PARAM_FILTER);
			if (f instanceof HashMap) {
				filter = (HashMap<String, Integer>) f;
			}
		}
		if (filter == null) {
			filter = getFileFormatFilter(fileType);
		}
		if (path == null || path.length() == 0) {
			StorageService.startService(this);
			path = fileType == FILE_TYPE_FONT ? StorageService.getAppFontDir() : StorageService.getBookShelfDir();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationInfo.initActivityEnv(this, 0);
		parseInputParam(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
		setContentView(R.layout.activity_open_file);
		setTitle(fileType == FILE_TYPE_FONT ? R.string.open_file_title_font : R.string.open_file_title_book);
		((TextView) findViewById(R.id.title)).setText(getTitle());
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pathView = (TextView) findViewById(R.id.path);
		fileList = (FileList) findViewById(R.id.file_list);
		fileList.init(path, filter, sortMode, this);
		ActivityStack.getInstance().pushActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putAll(createInputParam(path, fileList.getSortMode(), filter, fileType));
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onFileClick(FileList list, String filepath) {
		Intent data = new Intent();
		data.putExtra(OUTPUT_PARAM_OPEN_FILE_PATH, filepath);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onFolderChange(FileList list, String folder) {
		path = folder;
		pathView.setText(folder);
	}

	@Override
	public void onLongPress(FileList list, FileInfo file, View v) {
	}
}

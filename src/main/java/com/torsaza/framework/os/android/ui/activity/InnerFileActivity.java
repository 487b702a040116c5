/*
 * Shows a list of files packed inside one container file and returns the one the user taps. A
 * caller builds the start bundle with createInputParam, which serializes the list and stores the
 * index of the current file. parseInputParam reads that bundle back into files and curSelIndex,
 * and initList turns them into a list with icons and the current file checked. A tap stores the
 * chosen entry in selFile and finishes, and setResult then reports it to the caller.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.os.android.ui.uicontrols.BookMultiList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InnerFileActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String INPUT_PARAM_INNER_FILES = "IP_INNER_FILES";
	public static final String INPUT_PARAM_CUR_FILE    = "IP_CUR_INNER_FILE";

	public static final String OUTPUT_PARAM_CHOOSE     = "OP_CHOOSE";

	/**
	 * Returns null instead of a bundle if serializing throws an Error, such as running out of
	 * memory. The index key is only written when selFile is non-null.
	 */
	public static Bundle createInputParam(ArrayList<InnerFileInfo> files, InnerFileInfo selFile) {
		Bundle result = new Bundle();
		try {
			result.putByteArray(INPUT_PARAM_INNER_FILES, InnerFileInfo.write(files));
			if (selFile != null) {
				// Stays -1 when no entry's path matches, so initList checks no row and skips
				// setSelectionItem.
				result.putInt(INPUT_PARAM_CUR_FILE, -1);// 默认
				// Scans from the end and stops at the first case-insensitive path match, so with
				// duplicates the highest index wins: for paths [a.txt, B.TXT, b.txt] and a
				// selected b.txt, index 2 is stored.
				for (int i = (files == null ? 0 : files.size()); --i >= 0;) {
					InnerFileInfo info = files.get(i);
					if (info == null || StringUtil.isEmpty(info.innerFilePath))
						continue;
					if (selFile.innerFilePath.equalsIgnoreCase(info.innerFilePath)) {
						result.putInt(INPUT_PARAM_CUR_FILE, i);
						break;
					}
				}
			}
		} catch (java.lang.Error e) {
			result = null;
		}
		return result;
	}

	protected ArrayList<InnerFileInfo> files;
	protected BookMultiList            shelf;
	protected InnerFileInfo            selFile;
	protected int                      curSelIndex;

	@Override
	protected void parseInputParam(Bundle inParam) {
		super.parseInputParam(inParam);
		files = InnerFileInfo.read(inParam.getByteArray(INPUT_PARAM_INNER_FILES));
		// If createInputParam got a null selFile the key is absent, and Bundle.getInt then yields
		// 0, which marks the first entry as current.
		curSelIndex = inParam.getInt(INPUT_PARAM_CUR_FILE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the same keys parseInputParam reads, so the list and the current index survive a
		// state save.
		outState.putByteArray(INPUT_PARAM_INNER_FILES, InnerFileInfo.write(files));
		outState.putInt(INPUT_PARAM_CUR_FILE, curSelIndex);
	}

	@Override
	protected int setResult(Bundle result) {
		int resultCode = RESULT_CANCELED;
		// selFile is only set by onItemClick, so leaving any other way reports RESULT_CANCELED
		// with no payload.
		if (selFile != null) {
			result.putSerializable(OUTPUT_PARAM_CHOOSE, selFile);
			resultCode = RESULT_OK;
		}
		return resultCode;
	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		super.initContentView(savedInstanceState);
		shelf = new BookMultiList(this);
		shelf.setOnItemClickListener(this);
		shelf.setOnCreateContextMenuListener(this);
		setContentView(shelf);
		hideMenuButton();
		initList();
	}

	protected void initList() {
		int totalCount = 0;
		if (files != null) {
			ListDataModel books = new ListDataModel();
			Iterator<InnerFileInfo> iter = files.iterator();
			int index = 0;
			HashMap<String, Integer> FormatArrary = OpenFileActivity.getFileFormatFilter(1);
			while (iter.hasNext()) {
				InnerFileInfo item = iter.next();
				String formatName = FileInfo.getFileExeName(item.innerFilePath);
				// Extensions are upper-cased before lookup, so "txt" and "TXT" pick the same icon,
				// and a missing or unknown extension falls back to the TXT icon.
				Integer res = formatName != null ? FormatArrary.get(formatName.toUpperCase()) : null;
				if (res == null) {
					res = FormatArrary.get("TXT");
				}

				// The label is numbered from 1, for example "( 3 ) " at index 2, and the row is
				// checked when its index equals curSelIndex.
				books.add(new ListItem(getResources().getDrawable(res), item.title.toString(), null, "( " + (index + 1) + " ) ", curSelIndex == index, 0, item));
				index += 1;
			}

			this.shelf.initDataModel(books, 5, 1);
			this.shelf.showBookList();

			if (curSelIndex >= 0) {
				this.shelf.setSelectionItem(curSelIndex);
			}
			totalCount = files.size();
		}
		// totalCount stays 0 when files is null, so the title still shows a count.
		setTitle(String.format(getString(R.string.inner_file_list_dlg_title), totalCount));
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Prefers the row id over the position when the id is set and differs, so position 3 with
		// id 7 selects files.get(7).
		int pos = arg3 == -1 || arg3 == position ? position : (int) arg3;
		if (pos < 0)
			return;
		if (files == null)
			return;
		selFile = this.files.get(pos);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back control is identified by a string resource id used as its view id.
		case R.string.common_back: {
			back();
		}
			break;
		}
	}

	private void back() {
		Handler handler = new Handler();
		// close() runs 300 ms after the back press, not at once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				close();
			}
		}, 300);
	}
}

/*
 * Shows one directory as a list of its subfolders and of files whose extension is in formatFilter,
 * sorted by sortMode, with a go-to-parent row on top whenever the directory has a parent. init
 * picks a valid start folder and builds the list through initFileList. Later moves go through
 * gotoFolder, which relies on refresh and so only works once init has set curPath. navStack keeps
 * the first visible row of a directory, saved when a subfolder is entered, and gotoFolder restores
 * and drops it on return.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.PathFileInfo;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 文件列表框<br>
 * 目录的导航信息可以被记录下来. 点击进入子目录时, 会把当前列表框的导航信息记录下来, 当用户通过 gotoFolder 返回到这个目录时,
 * 列表框会自动恢复用户上一次在这个目录选择的位置，<br>
 * 如果要清除列表框记录的导航信息，请调用clearNavStack
 */
public final class FileList extends BookMultiList implements View.OnCreateContextMenuListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Sort mode values checked in initFileList. The two length modes differ only in the flag
	 * handed to sortByLength, and any other value keeps the order PathFileInfo produces.
	 */
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_LENGTH = 2;
	public static final int SORT_BY_LENGTH2 = 4;
	public static final int SORT_BY_DATE = 3;

	public interface OnFileListEventListener {
		/**
		 * 用户点击文件
		 * 
		 * @param filepath 用户点击的文件的绝对路径
		 */
		public void onFileClick(FileList fileList, String filepath);

		public void onFolderChange(FileList fileList, String filepath);

		public void onLongPress(FileList fileList, FileInfo file, View v);
	}

	private int sortMode = SORT_BY_NAME;
	private PathFileInfo curPath;
	private OnFileListEventListener onEventListener;
	private HashMap<String, Integer> navStack = new HashMap<String, Integer>();
 
	/**
	 * Directories pass unless hidden or their absolute path starts with a dot. Files pass only
	 * when their upper-cased extension is a key of formatFilter, so a null formatFilter or a name
	 * without an extension hides the file. formatFilter is read at call time, so the value init
	 * stores applies even though the field is declared below.
	 */
	private FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			boolean ret = true;
			if (pathname.isDirectory()) {
				ret = !(pathname.isHidden() || pathname.getAbsolutePath().startsWith("."));
				return ret;
			}

			String fEx = FileInfo.getFileExeName(pathname.getName());
			if (fEx != null) {
				fEx = fEx.toUpperCase();
			}

			ret = formatFilter != null && fEx != null && formatFilter.containsKey(fEx);
			return ret;
		}
	};
	private HashMap<String, Integer> formatFilter;

	public FileList(Context context) {
		this(context, null);
	}

	public FileList(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setOnCreateContextMenuListener(this);

		showBookList();
	}

	/**
	 * 初始化列表框<br>
	 * 
	 * @param folder 初始化时, <b> folder </b> 的值可能由于各种原因设置错误, <br>
	 *          此方法会检查 这个 <b> folder </b> ， 如果 <b> folder </b> 值非法，会使用外部存储根目录(无法获取时使用 /)
	 *          初始化 <br>
	 *          如果用户希望检查是否初始化成功可以在初始化后使用 getCurPathInfo().curPath 获取实际初始化的目录<br>
	 * @param formatFilter 目录中需要显示的文件类型<br>
	 * @param sortMode 文件排序方式<br>
	 *          SORT_BY_LENGTH:根据文件大小排列<br>
	 *          SORT_BY_NAME: 根据文件名排列<br>
	 * @param onListener 文件列表事件监听器，如果不需要监听列表框的一些操作信息，可以置null
	 */
	public void init(String folder, HashMap<String, Integer> formatFilter, int sortMode,
			OnFileListEventListener onListener) {
		this.sortMode = sortMode;
		this.formatFilter = formatFilter;

		setOnFileListEventListener(onListener);

		// Fallback order is folder if it is an existing directory, else the external storage root
		// if it exists, else "/". If anything throws here, such as new File(null) raising
		// NullPointerException, folder is used as given, and a null folder then falls back to
		// folderDefault.
		String initFolder = null;
		String folderDefault = "/";
		try {
			File dir = Environment.getExternalStorageDirectory();
			if (dir != null && dir.exists()) {
				folderDefault = dir.getAbsolutePath();
			}

			String folderTmp = folder;
			File folderFf = new File(folderTmp);
			if (folderFf == null || !folderFf.exists() || !folderFf.isDirectory()) {
				folderTmp = folderDefault;
			}

			initFolder = folderTmp;

		} catch (Exception e) {
			initFolder = folder;
		}

		if (initFolder == null) {
			initFolder = folderDefault;
		}

		initFileList(initFolder);
		fireOnFolderChangedEvent();
	}

	public PathFileInfo getCurPathInfo() {
		return curPath;
	}

	public int getSortMode() {
		return this.sortMode;
	}

	public HashMap<String, Integer> getFilter() {
		return formatFilter;
	}

	protected void initFileList(String folder) {
		// Kept so that a failed build can restore the previous state; gotoFolder detects that
		// failure by finding curPath still the same object it held before.
		PathFileInfo prevPath = curPath;
		try {

			folder = (fileIsExist(folder)) ? FileInfo.getFilePath(folder) : folder;
			File path = new File(folder);
			curPath = new PathFileInfo(path, fileFilter);

			switch (sortMode) {
			case SORT_BY_LENGTH:
				curPath.sortByLength(true);
				break;
			case SORT_BY_NAME:
				curPath.sortByName(false);
				break;
			case SORT_BY_DATE:
				curPath.sortByDate(true);
				break;
			case SORT_BY_LENGTH2:
				curPath.sortByLength(false);
				break;
			}

			// Row type 0 marks the parent row and type 1 the entries. The click handlers rely on
			// the parent row being the only extra row, at index 0.
			ListDataModel items = new ListDataModel();

			if (curPath.hasParent()) {
				items.add(new ListItem(getResources().getDrawable(R.drawable.action_up), getContext()
						.getString(R.string.open_file_dlg_menu_item_goto_parent), null, null, false, 0, null));
			}

			Integer fileIcon;
			String fileName;
			String fileLength;

			String fileExeName;
			Date date = new Date();
			SimpleDateFormat datef = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (int i = 0; i < curPath.files.size(); i++) {
				FileInfo info = curPath.files.get(i);
				fileIcon = R.drawable.format_dir;
				fileName = info.fileOrDir;
				fileLength = null;
				fileExeName = null;
				// A file name is split at its last dot, e.g. "notes.v2.txt" gives "notes.v2" and
				// "txt", and the icon is looked up under "TXT" in formatFilter, falling back to
				// format_txt. Directories keep format_dir and get no detail text. Files only reach
				// this loop when formatFilter is non-null, because fileFilter rejects them
				// otherwise.
				if (info.isFile) {
					fileName = info.fileOrDir;
					int idx = info.fileOrDir.lastIndexOf('.');
					if (idx != -1) {
						fileName = info.fileOrDir.substring(0, idx);
						fileExeName = info.fileOrDir.substring(idx + 1);
					}

					fileIcon = (fileExeName != null ? formatFilter.get(fileExeName.toUpperCase()) : null);
					if (fileIcon == null) {
						fileIcon = R.drawable.format_txt;
					}

					fileLength = info.formatFileLength();

				}

				String fileInfo = null;
				if (fileExeName != null) {
					fileInfo = fileExeName + "  " + (fileLength != null ? fileLength : "");
				}

				items.add(new ListItem(getResources().getDrawable(fileIcon), fileName, fileInfo, null, false, 1, null));

			}

			initDataModel(items, 2, 1);
		} catch (Exception e) {
			curPath = prevPath;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// When the adapter reports an id other than -1 that differs from position, that id is used
		// as the row index.
		if (id != -1L && id != position) {
			position = (int) id;
		}

		// With a parent row present, row 0 means go up and row n maps to files index n-1; e.g. row
		// 3 acts on files.get(2).
		if (curPath.hasParent()) {
			if (position == 0) {// 如果是返回上一级目录
				gotoParent();
				return;
			} else {
				/*
				 * position'first data index(in our program is zero)
				 */
				--position;
			}
		}

		if (position < curPath.files.size()) {
			if (curPath.files.get(position).isFile) {
				fireOnFileClickEvent(curPath.getAbsolutePath(position));
			} else {
				// Stores the current first visible row under the folder being left, so a later
				// gotoFolder back to it can scroll there again.
				navStack.put(curPath.curPath.getAbsolutePath(), ((ListView) getBookList().getListView()
						.getRefreshableView()).getFirstVisiblePosition());
				gotoFolder(curPath.getAbsolutePath(position));
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean ct = false;

		if (id != -1L && id != position) {
			position = (int) id;
		}

		// The parent row at 0 becomes -1 here and is ignored, so the method returns false and the
		// long press is not consumed.
		if (curPath.hasParent()) {
			--position;
		}

		if (position >= 0) {
			fireOnLongPress(curPath.files.get(position), view);
			ct = true;
		}

		return ct;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	public void clearNavStack() {
		navStack.clear();
	}

	public boolean gotoSdcard() {

		try {
			File dir = Environment.getExternalStorageDirectory();
			if (dir != null) {
				return gotoFolder(dir.getAbsolutePath());
			}
		} catch (Exception e) {

		}

		return false;
	}

	public boolean gotoParent() {
		boolean ret = false;
		if (curPath != null && curPath.hasParent()) {
			gotoFolder(curPath.curPath.getParent());
			ret = true;
		}

		return ret;
	}

	public boolean gotoFolder(String path) {
		boolean ret = false;
		try {
			File dir = new File(path);

			if (dir.exists() && dir.isDirectory()) {
				PathFileInfo prevPath = curPath;
				refresh(path, sortMode);
				// Same object means either initFileList failed and restored the old path, or
				// refresh was skipped because init has not run; no folder event fires then.
				if (curPath == prevPath) {
					return false;
				}
				fireOnFolderChangedEvent();
				if (navStack.containsKey(path)) {
					Integer index = navStack.get(path);
					// A saved row outside the current item count is neither applied nor removed,
					// so it stays for a later visit.
					if (index.intValue() >= 0 && index.intValue() < getListItemCount()) {
						setSelectionItem(index.intValue());
						navStack.remove(path);
					}
				}
				ret = true;
			}
		} catch (Exception e) {

		} catch (Error e) {

		}

		return ret;
	}

	/**
	 * Opens the system chooser for any image content; the pick comes back to the activity's
	 * onActivityResult under requestCode.
	 */
	public static void showImageSelector(Activity context, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		context.startActivityForResult(Intent.createChooser(intent, null), requestCode);
	}

	public void refresh() {
		if (curPath != null) {
			refresh(curPath.curPath.getAbsolutePath(), sortMode);
		}
	}

	public void refresh(int sortMode) {

		if (curPath != null) {
			refresh(curPath.curPath.getAbsolutePath(), sortMode);
		}
	}

	/**
	 * Stores sortMode for all later rebuilds. Does nothing before init has set curPath.
	 */
	public void refresh(String folder, int sortMode) {
		if (curPath != null) {
			this.sortMode = sortMode;
			initFileList(folder);
		}
	}

	public void setOnFileListEventListener(OnFileListEventListener listener) {
		onEventListener = listener;
	}

	private void fireOnFolderChangedEvent() {
		if (onEventListener != null) {
			if (curPath != null && curPath.curPath != null) {
				onEventListener.onFolderChange(this, curPath.curPath.getAbsolutePath());
			}
		}
	}

	private void fireOnFileClickEvent(String filepath) {
		if (onEventListener != null) {
			onEventListener.onFileClick(this, filepath);
		}
	}

	private void fireOnLongPress(FileInfo fi, View v) {
		if (onEventListener != null) {
			onEventListener.onLongPress(this, fi, v);
		}
	}

	private final boolean fileIsExist(String fileName) {
		File file = new File(fileName);
		return (file.isFile() && file.exists());
	}
}

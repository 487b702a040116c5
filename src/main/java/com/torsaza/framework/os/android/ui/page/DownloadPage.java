/*
 * Displays every download task held by DownloadService as a list row with a status icon, size text
 * and percent. Tapping a row opens a menu that pauses, starts, cancels or resets that task.
 * Attaching to a window registers a task observer and starts a one-second timer; detaching stops
 * both and clears the list. Observer callbacks rebuild the list when tasks are added, finished or
 * cancelled, and redraw a single row on progress, error or pause, while the timer redraws
 * downloading rows between callbacks. The tasks field and the list rows share one order, so a row
 * index is also a task index.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.download.DownloadTaskObserverBase;
import com.torsaza.framework.os.android.net.download.IDownloadTaskObserver;
import com.torsaza.framework.os.android.ui.uicontrols.BookList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.Toolbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DownloadPage extends LinearLayout implements AdapterView.OnItemClickListener, IHomeScreenPage {
	private BookList shelfList;
	/**
	 * Replaced wholesale by rebuildDownloadList; row i of shelfList was built from element i,
	 * which updateTaskStatus and onItemClick rely on.
	 */
	private Vector<DownloadTask> tasks;
	private AutoRefreshTask timeTask = new AutoRefreshTask();
	private ListView downloadList;
	private TextView mDownloadSummary;
	private Handler handler = new Handler();
	/**
	 * Task chosen by the last row tap; onCmd acts on it and then clears it.
	 */
	private DownloadTask curSelTask = null;

	public DownloadPage(Context context) {
		this(context, null);
	}

	public DownloadPage(Context context, AttributeSet set) {
		super(context, set);
		initUI(context, set);
	}

	protected void initUI(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.page_download, this, true);
		setOrientation(LinearLayout.VERTICAL);
		shelfList = (BookList) findViewById(R.id.download_list);
		downloadList = (ListView) shelfList.getListView().getRefreshableView();
		downloadList.setOnItemClickListener(this);
		mDownloadSummary = (TextView) findViewById(R.id.page_summary);

	}

	/**
	 * Only gates the timer's work; the timer itself keeps running until onDetachedFromWindow.
	 * Turning it on also rebuilds the list so it is current when the page is shown again.
	 */
	public void enableAutoRefresh(boolean b) {
		if (timeTask != null) {
			timeTask.enableAutoRefresh(b);
			if (b) {
				rebuildDownloadList();
			}
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		enableAutoRefresh(visibility == VISIBLE ? true : false);
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the service when no instance exists yet, so later calls here and in the observer
		// find one. Finished tasks are cleared before the first build so they are not listed.
		DownloadService service = DownloadService.instance();
		if (service == null) {
			service = DownloadService.startService(getContext().getApplicationContext());
		}
		service.clearAllFinishedTask();
		service.addObserver(observer);
		rebuildDownloadList();
		updateSummaryViews();
		timeTask.start();
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timeTask.stop();
		DownloadService.instance().removeObserver(observer);
		shelfList.clearAll();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the adapter row id when it is not -1 and differs from the position, e.g. position 3
		// with id 2 selects task 2; otherwise it uses the position. Out-of-range values are
		// ignored and no menu opens.
		int pos = id == -1 || id == position ? position : (int) id;
		if (pos >= 0 && pos < tasks.size()) {
			curSelTask = tasks.get(pos);

			showMenu();
		}
	}

	private void rebuildDownloadList() {
		tasks = DownloadService.instance().getAllTask();
		if (tasks != null) {
			DownloadTask task;
			ListDataModel model = new ListDataModel();
			for (int i = 0; i < tasks.size(); i++) {
				task = tasks.get(i);
				final ListItem item = new ListItem();
				model.add(updateLayoutInfo(task, item));
			}
			shelfList.initDataModel(model);
			shelfList.fill(3);
		}
	}

	protected void updateSummaryViews() {
		if (DownloadService.instance().getAllTask().size() == 0) {
			mDownloadSummary.setVisibility(View.VISIBLE);
			shelfList.setVisibility(View.GONE);
		} else {
			mDownloadSummary.setVisibility(View.GONE);
			shelfList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the row in place and returns it, so the same code serves new rows and refreshes
	 * existing ones. Sizes are whole kilobytes by integer division: 1536000 bytes shows as 1500K,
	 * and a resLength of -1 shows the unknown-length text. Percent is downloadLength * 100 /
	 * resLength, so 512000 of 2048000 gives 25.
	 */
	private ListItem updateLayoutInfo(DownloadTask task, ListItem item) {
		if (task != null && item != null) {
			Context thiz = getContext();
			final String length = task.resLength == -1 ? thiz.getString(R.string.download_page_unknown_length)
					: Long.toString(task.resLength / 1024) + "K";
			final String downloaded = Long.toString(task.downloadLength / 1024) + "K";
			int percent = 0;
			item.title = getFileName(task.desc);
			// 状态值: 1 空闲, 2 下载中, 4 暂停, 16 出错
			switch (task.status) {
			case 1:
				item.cover = thiz.getResources().getDrawable(R.drawable.down_status_idle);
				item.detail = thiz.getString(R.string.download_page_idle_status_desc) + downloaded;
				break;
			case 2:
				item.cover = thiz.getResources().getDrawable(R.drawable.down_status_download);
				percent = (int) (task.downloadLength * 100 / task.resLength);
				item.detail = thiz.getString(R.string.download_page_download_status_desc) + downloaded + "/" + length;
				break;
			case 4:
				item.cover = thiz.getResources().getDrawable(R.drawable.down_status_pause);
				percent = (int) (task.downloadLength * 100 / task.resLength);
				item.detail = thiz.getString(R.string.download_page_pause_status_desc) + downloaded;
				break;
			case 16:
				item.cover = thiz.getResources().getDrawable(R.drawable.down_status_error);
				// Only the error case guards against a non-positive length, showing 0 there.
				percent = (int) (task.resLength > 0 ? task.downloadLength * 100 / task.resLength : 0);
				if (task.errCode == 1) {
					item.detail = thiz.getString(R.string.download_page_error_status_desc1);
				} else {
					item.detail = thiz.getString(R.string.download_page_error_status_desc2) + downloaded;
				}
				break;
			// Any other status leaves cover and detail as they were and shows 0%.
			default:
				break;
			}
			// Any result outside 0..100 shows as 50. With resLength -1 and 300 bytes downloaded,
			// 300 * 100 / -1 = -30000, so the row reads 50%.
			if (percent < 0 || percent > 100) {
				percent = 50;
			}
			item.percent = percent;
			item.demo = Integer.toString(percent) + "%";
		}
		return item;
	}

	/**
	 * Finds the row by identity rather than equals, matching the same object held in tasks; a task
	 * no longer listed changes nothing.
	 */
	private void updateTaskStatus(DownloadTask updated) {
		for (int i = 0; i < tasks.size(); i++) {
			DownloadTask task = (DownloadTask) tasks.get(i);
			if (task == updated) {
				updateLayoutInfo(updated, shelfList.getListItem(i));
				shelfList.invalidateDataSet();
				break;
			}
		}
	}

	/**
	 * Timer path: refreshes only rows whose task is downloading, then invalidates the list once
	 * for all of them.
	 */
	private void updateDownloadTasksStatus() {
		if (tasks != null) {
			DownloadTask task;
			for (int i = 0; i < tasks.size(); i++) {
				task = (DownloadTask) tasks.get(i);
				if (task.isDownloading()) {
					updateLayoutInfo(task, shelfList.getListItem(i));
				}
			}
			shelfList.invalidateDataSet();
		}
	}

	/**
	 * Keeps the text after the last '/', e.g. "a/b/c.zip" gives "c.zip"; text without a slash,
	 * empty text and null come back unchanged.
	 */
	private String getFileName(String url) {
		if (url != null && url.length() > 0) {
			int index = url.lastIndexOf('/');
			if (index != -1) {
				index += 1;
				url = url.substring(index);
			}
		}
		return url;
	}

	private IDownloadTaskObserver observer = new DownloadTaskObserverBase() {

		@Override
		public void onAdd(DownloadTask task) {
			rebuildDownloadList();
			updateSummaryViews();
		}

		@Override
		public void onDownload(DownloadTask task) {
			updateTaskStatus(task);
			updateSummaryViews();
		}

		@Override
		public void onError(DownloadTask task) {
			updateTaskStatus(task);
			updateSummaryViews();
		}

		// Finished tasks are removed from the service before the rebuild, so the completed row
		// disappears and the toast names it instead.
		@Override
		public void onFinish(DownloadTask task) {
			DownloadService.instance().clearAllFinishedTask();
			rebuildDownloadList();
			updateSummaryViews();
			if (task != null && task.desc != null) {
				String text = task.desc + getContext().getString(R.string.download_page_complete);
				Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPause(DownloadTask task) {
			updateTaskStatus(task);
		}

		@Override
		public void onResume(DownloadTask task) {

		}

		@Override
		public void onCancel(DownloadTask task) {
			rebuildDownloadList();
			updateSummaryViews();
		}
	};

	/**
	 * Its own run() is not scheduled directly. start wraps it in a new TimerTask on a new Timer,
	 * since a cancelled Timer cannot be reused, and stop drops the Timer so start can make
	 * another. run() only posts to the page's Handler, and the posted runnable checks autoRefresh
	 * again because it may have changed while waiting.
	 */
	private final class AutoRefreshTask extends TimerTask {
		private Timer timer = null;
		private boolean autoRefresh = true;
		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (downloadList != null && autoRefresh) {
					updateDownloadTasksStatus();
				}
			}
		};

		public synchronized void start() {
			if (timer == null) {
				timer = new Timer();
				// First tick after one second, then every second.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						AutoRefreshTask.this.run();
					}
				}, 1000, 1000);
			}
		}

		public synchronized void stop() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		public synchronized void enableAutoRefresh(boolean enableAutoRefresh) {
			this.autoRefresh = enableAutoRefresh;
		}

		@Override
		public void run() {
			if (autoRefresh && tasks != null && tasks.size() > 0) {
				handler.post(runnable);
			}
		}
	}

	/**
	 * Offers three commands for any of the four known statuses: pause when downloading, otherwise
	 * download, then cancel and reset. The string resource ids are also the item values, and onCmd
	 * compares what it receives against them. No selection or an unknown status shows nothing.
	 */
	@Override
	public void showMenu() {
		List<Integer> idResList = new ArrayList<Integer>();
		List<Integer> iconResList = new ArrayList<Integer>();
		if (curSelTask != null) {
			switch (curSelTask.status) {
			case 1:
			case 2:
			case 4:
			case 16:
				if (curSelTask.status == 2) {
					idResList.add(R.string.download_page_pause);
					iconResList.add(R.drawable.icon_pause);
				} else {
					idResList.add(R.string.download_page_download);
					iconResList.add(R.drawable.icon_start);
				}
				idResList.add(R.string.download_page_cancel);
				iconResList.add(R.drawable.icon_delete_all);
				idResList.add(R.string.download_page_reset);
				iconResList.add(R.drawable.icon_redownload);
				break;
			default:
				break;
			}
		}

		if (!idResList.isEmpty()) {
			Toolbox.show(getContext(), R.string.download_page, idResList, iconResList, idResList,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onCmd(which);
						}
					});
		}

	}

	/**
	 * Reset returns the task to idle before rescheduling it. Cancel rebuilds at once instead of
	 * waiting for the observer. The selection is cleared after every command, matched or not.
	 */
	private void onCmd(int which) {
		int cmd = which;
		if (cmd == R.string.download_page_pause) {
			if (curSelTask != null) {
				DownloadService.instance().pauseTask(curSelTask);
			}
		} else if (cmd == R.string.download_page_download) {
			if (curSelTask != null) {
				DownloadService.instance().scheduleTask(curSelTask);
			}
		} else if (cmd == R.string.download_page_reset) {
			if (curSelTask != null) {
				curSelTask.idle();
				DownloadService.instance().scheduleTask(curSelTask);
			}
		} else if (cmd == R.string.download_page_cancel) {
			if (curSelTask != null) {
				DownloadService.instance().cancelTask(curSelTask);
				rebuildDownloadList();
			}
		} else if (cmd == R.string.download_page_download_all) {
			DownloadService.instance().resumeAll();
		} else if (cmd == R.string.download_page_pause_all) {
			DownloadService.instance().pauseAll();
		}

		curSelTask = null;

	}

	@Override
	public void onFocus() {
	}

}

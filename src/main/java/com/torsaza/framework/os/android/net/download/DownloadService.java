/*
 * Runs one process-wide download manager that holds a queue of DownloadTask objects, a thread pool
 * that runs them, and a list of observers. startService must be called with a non-null Context
 * before instance() returns anything but null. stopService pauses every task, waits for the pool's
 * threads, and then saves the queue through StorageService. The Handler given to the pool gets
 * messages whose obj is a DownloadTask and turns them into finish, error or pause events. Finish,
 * error, pause and cancel events each post a delayed pass that starts idle queued tasks while the
 * pool has room.
 */
package com.torsaza.framework.os.android.net.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public final class DownloadService {
	/**
	 * Set only by startService; it stays null until then, and stopService does not clear it.
	 */
	private static DownloadService MANAGER = null;
	private Vector<DownloadTask> queue = new Vector<DownloadTask>();
	private DownloadThreadPool threadPool = new DownloadThreadPool();
	private Context ctx = null; // 环境
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the service, so
	 * handleMessage and the delayed rescheduling run on that thread.
	 */
	private Handler handler = new Handler() { // 下载线程的UI消息处理器
		@Override
		public void handleMessage(Message msg) {
			// A task that is downloading or idle when its message arrives fires no event.
			DownloadTask dt = (DownloadTask) msg.obj;
			if (dt.isFinish()) {
				fireOnFinishEvent(dt);
			} else if (dt.isError()) {
				fireOnErrorEvent(dt);
			} else if (dt.isPause()) {
				fireOnPauseEvent(dt);
			}
		}
	};
	// 监听者
	private ArrayList<IDownloadTaskObserver> observers = new ArrayList<IDownloadTaskObserver>();

	private DownloadService(Context ctx) {
		this.ctx = ctx;
		// If StorageService is not running, the queue starts empty.
		if (StorageService.instance() != null) { // 加载持久层的下载任务
			StorageService.instance().loadAllTask(queue);
		}
	}

	public static DownloadService instance() {
		return MANAGER;
	}

	/**
	 * Later calls return the existing instance, and a null ctx before the first start leaves
	 * instance() null.
	 */
	public static DownloadService startService(Context ctx) {
		if (MANAGER == null && ctx != null) {
			MANAGER = new DownloadService(ctx);
		}
		return DownloadService.instance();
	}

	public static void stopService() {
		if (DownloadService.instance() != null) { // 停止下载服务
			// Pausing, which waits for the pool's threads, is done before the queue is saved.
			DownloadService.instance().pauseAll();
			if (StorageService.instance() != null) {
				StorageService.instance().saveAllTask(
						DownloadService.instance().queue);
			}
		}
	}

	public Vector<DownloadTask> getAllTask() {
		// Shallow copy: callers may change the list without touching the queue, but the tasks
		// themselves are shared.
		return (Vector<DownloadTask>) this.queue.clone();
	}

	public Boolean addTask(DownloadTask task) {
		for (DownloadTask dt : this.queue) {
			if (cutToken(task.url).equalsIgnoreCase(cutToken(dt.url))) {
				return false;
			}
		}
		if(task != null && task.isIdle()) {
			this.queue.add(task);
			if (task.isIdle()) {
				this.fireOnAddEvent(task);
			}
		}
		return true;
	}

	// 去除token,只留前缀
	public String cutToken(String url) {
		// Everything from the first "tk=" onward is dropped, and null or empty input gives "".
		if (StringUtil.isEmpty(url)) {
			url = "";
		} else {
			try {
				if (url.contains("tk=")) {
					url = url.substring(0, url.indexOf("tk="));
				}
			} catch (Exception e) {			
			}
		}
		return url;
	}

	public boolean launchTask(DownloadTask task) {		
		// Status is captured before launching, so an idle task is reported as a new download and
		// any other status as a resume.
		boolean isDownload = task.isIdle();
		if (this.threadPool.launch(task, this.handler)) {
			if (isDownload) {
				this.fireOnDownloadEvent(task);
			} else {
				this.fireOnResumeEvent(task);
			}
			return true;
		}
		return false;
	}
	
	public boolean cancelTask(DownloadTask task) {
		if (task != null) {
			// Steps in order: stop the thread, drop the task from the queue and storage, delete
			// its file, then notify observers, which also schedules idle tasks after one second.
			this.threadPool.pause(task); // 停止该任务的执行线程
			this.queue.remove(task); // 将其从下载队列中摘除
			StorageService.instance().removeTask(task);
			task.delDownloadFile();
			
			this.fireOnCancelEvent(task);
			
			return true;
		}
		return false;
	}

	public void pauseAll() {
		for (DownloadTask dt : this.queue) {
			this.pauseTask(dt);
		}		
		threadPool.waitAllThreadOver();
	}

	public boolean pauseTask(DownloadTask task) {
		return threadPool.pause(task);
	}

	public int scheduleTask() {  // 调度任务
		return this.startAllTask(DownloadTask.RES_STATUS_IDLE);
	}

	public int resumeAll() {
		// The mask is 0x15, and startAllTask tests status & mask > 0: a paused task gives 0x04 &
		// 0x15 = 0x04 and is launched, while a downloading one gives 0x02 & 0x15 = 0 and is
		// skipped.
		return this.startAllTask(DownloadTask.RES_STATUS_IDLE | DownloadTask.RES_STATUS_PAUSE | DownloadTask.RES_STATUS_ERROR);
	}

	public boolean scheduleTask(DownloadTask task) {
		if (task != null) {
			return this.threadPool.launch(task, this.handler);
		}
		return false;
	}

	public void clearAllFinishedTask() {
		// The index moves on only when nothing is removed, because a removal shifts the next task
		// into slot i.
		for (int i = 0; i < this.queue.size();) {
			DownloadTask task = this.queue.get(i);
			if (task != null && task.isFinish()) {
				this.queue.remove(i);
				StorageService.instance().removeTask(task);
			} else {
				i++;
			}
		}
	}
	
	public int getActiveDownloadTaskCount(){
		// ThreadGroup.activeCount is only an estimate of the live threads in the pool's group.
		return this.threadPool.threadGroup.activeCount();
	}

	// 启动队列中状态与taskStatus匹配的任务,返回启动的任务数量
	private final int startAllTask(int taskStatus) {
		int count = 0;
		// The loop stops as soon as the pool reports no room, even if matching tasks remain.
		for (Iterator<DownloadTask> iter = queue.iterator(); iter.hasNext() && this.threadPool.canLaunchNewTask();) { // 线程池未饱和
			DownloadTask task = (DownloadTask) iter.next();
			if (task != null && (task.status & taskStatus) > 0 && this.threadPool.launch(task, this.handler)) {
				++count;	
				try {   // 等20ms
					// Each successful launch blocks the calling thread for 20 ms, and that is the
					// handler's thread when autoScheduleTask triggers it.
					Thread.currentThread().sleep(20);
				} catch (InterruptedException e) {
				}
			}
		}
		return count;
	}

	// 监听者支持
	public synchronized void addObserver(IDownloadTaskObserver o) {
		if (o != null)
			this.observers.add(o);
	}

	public synchronized void removeObserver(IDownloadTaskObserver o) {
		if (o != null)
			this.observers.remove(o);
	}

	public void fireOnAddEvent(DownloadTask task) {
		for (IDownloadTaskObserver o : this.observers) {
			o.onAdd(task);
		}
	}

	// 下载事件
	public void fireOnDownloadEvent(DownloadTask task) {
		for (IDownloadTaskObserver o : this.observers) {
			o.onDownload(task);
		}
	}

	// 取消事件
	public void fireOnCancelEvent(DownloadTask task) {
		for (IDownloadTaskObserver o : this.observers) {
			o.onCancel(task);
		}
		autoScheduleTask();

	}

	// 暂停事件
	public void fireOnPauseEvent(DownloadTask task) {
		for (IDownloadTaskObserver o : this.observers) {
			o.onPause(task);
		}
		autoScheduleTask();
	}

	// 继续下载事件
	public void fireOnResumeEvent(DownloadTask task) {
		for (IDownloadTaskObserver o : this.observers) {
			o.onResume(task);
		}
	}

	// 完成事件
	public void fireOnFinishEvent(DownloadTask task) {
		try {   // 等200ms
			// This 200 ms sleep runs on the handler's thread before observers hear of the finish.
			Thread.currentThread().sleep(200);
		} catch (InterruptedException e) {
		}
		for (IDownloadTaskObserver o : this.observers) {
			o.onFinish(task);
		}
		autoScheduleTask();
	}

	// 错误事件
	public void fireOnErrorEvent(DownloadTask task) {
		for (IDownloadTaskObserver o : this.observers) {
			o.onError(task);
		}
		autoScheduleTask();
	}

	private void autoScheduleTask() {
		// scheduleTask runs 1000 ms later on the handler's thread, so each event that calls this
		// starts one pass over idle tasks.
		handler.postDelayed(new Runnable() {
			public void run() {
				DownloadService.this.scheduleTask();  // 自动调度下载任务
			}
		}, 1000);		
	}
}

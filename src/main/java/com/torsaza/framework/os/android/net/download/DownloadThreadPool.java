/*
 * Starts DownloadThread workers for download tasks and caps how many run at once through one
 * shared ThreadGroup: each thread launched joins threadGroup, and canLaunchNewTask compares the
 * group's active count with the limit. launch accepts only idle, paused or failed tasks, first
 * rewriting task.url through NBSApi for URLs it recognises, while pause only flags a downloading
 * task so its worker stops after its next read.
 */
package com.torsaza.framework.os.android.net.download;

import android.os.Handler;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.net.nbs.NBSApi;

/**
 * 资源下载线程池
 * 
 * 下载资源管理使用,要求:
 * 1. 新增任务;
 * 2. 找到合适的空闲线程执行下载任务得到通知
 */
public class DownloadThreadPool {
    private int maxThreadCount; // 最大线程数
    public ThreadGroup threadGroup; // 线程组

    public static final int MAX_THREAD_COUNT = 5; // 默认最大数

    public DownloadThreadPool(int numThreads) {
        threadGroup = new ThreadGroup("TorsaZa Downloads");
        maxThreadCount = numThreads;
    }

    public DownloadThreadPool() {
        this(MAX_THREAD_COUNT);
    }

    /**
     * 当前资源线程池是否有空闲的以提供给新的下载资源？
     */
    public boolean canLaunchNewTask() {
        return threadGroup.activeCount() < maxThreadCount;
    }

    /**
     * 获取task，并且发起一个下载任务，在下载线程池中，如果有可执行的下载线程
     * 
     * @param task:任务
     * @param handler：下载结束后消息通知的handler
     */
    public boolean launch(DownloadTask task, Handler handler) {
        if (task == null || !canLaunchNewTask())
            return false;

        if (task.isIdle() || task.isPause() || task.isError()) {
            // 只有空闲|暂停|失败（重试）的任务才能发起下载
            NBSApi nbsApi = ApplicationInfo.nbsApi;
            if (nbsApi.isNBSDownloadTask(task.url)) {
                // 更新该task的下载地址
                String url = null;
                // A recognised URL needs a NBSBookVolume tag to get a new address; without one, or
                // when getDownloadUrl returns null, the task is not started.
                if (task.tag != null && task.tag instanceof NBSBookVolume) {
                    url = nbsApi.getDownloadUrl(task.url, (NBSBookVolume) task.tag);
                }

                if (url == null) {
                    return false;
                }
                task.url = url;
            }
            // 尝试启动一个线程来下载
            new DownloadThread(task, handler, threadGroup).start();
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * 暂停某个下载任务
     */
    public boolean pause(DownloadTask task) {
        if (task == null || !task.isDownloading())
            return false;
        // DownloadThread checks this state after each read and returns without writing its
        // unflushed buffer.
        task.pause(); // 停止
        // 不能人为结束，等待IO结束
        return true;
    }

    /**
     * 对线程组中已枚举到且不再存活的线程调用join
     */
    public void waitAllThreadOver() {
        // Sized from the current count; enumerate fills at most that many slots, leaving null
        // entries if threads ended in between.
        Thread[] threads = new Thread[threadGroup.activeCount()];
        threadGroup.enumerate(threads);
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null && !threads[i].isAlive()) {
                try {
                    threads[i].join();
                }
                catch (InterruptedException e) {
                    // ignore the error
                }
            }
        }

    }

}

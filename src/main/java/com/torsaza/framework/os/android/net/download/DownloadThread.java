/*
 * Downloads one DownloadTask's resource into a temporary file on its own thread, then renames that
 * file to the task's save path once the task reports finished. run() picks one of two transports:
 * an Apache HttpClient path (download, tried up to three times by downloadWithRetryPolicy) that
 * can resume from a byte offset with Range and If-Range headers, or an HttpURLConnection path
 * (downloadHTTPDNS) that always writes from byte 0. Both copy the body through a fixed buffer that
 * is flushed only when full or at end of stream, and track written bytes in task.downloadLength.
 * When either path returns, run() posts one message with what 0 and the task to the handler.
 */
package com.torsaza.framework.os.android.net.download;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.util.AppManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/** 资源下载线程 */
public class DownloadThread extends Thread {
    private BasicHttpParams httpParams;
    private DownloadTask task;
    /**
     * Held as fields so the finally block in download can close them on every exit;
     * createHttpRequest opens a new saveFile on each attempt.
     */
    private InputStream inStream;
    private RandomAccessFile saveFile;

    private static final int RETYR_TIMES = 3; //线程出错执行重试策略，默认重试3次
    public static final int MAX_BUFFER_SIZE = 16 * 1024; // 缓冲区长度
    public static final String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; "
            + "zh-CN; rv:1.9.0.19) Gecko/2010031422 (FoxPlus) Firefox/3.0.19 (.NET CLR 3.5.30729)";

    /**
     * Byte position where writing resumes. It is forced back to 0 unless the server answered 206.
     */
    private long offset = 0;
    /**
     * Expected total size: the entity length plus the resume offset, or negative when the server
     * gives no length.
     */
    private long contentLen = 0;
    /**
     * True only when the last response's Accept-Ranges header equals bytes, ignoring case.
     */
    private boolean isRangeSupported = false;

    private Handler handler; // 消息通知器

    /**
     * Set by createHttpRequest and renamed to task.savePath in download's finally block;
     * downloadHTTPDNS uses its own local variable of the same name instead.
     */
    private File downloadFile; // 正在下载的临时文件

    public DownloadThread(DownloadTask task, Handler handler, ThreadGroup group) {
        // Joining the pool's group makes this thread count toward DownloadThreadPool's limit
        // through ThreadGroup.activeCount.
        super(group, task.url);
        this.task = task;
        this.handler = handler;
        // 初始化连接参数：超时时间
        httpParams = new BasicHttpParams();
        // Both values are in milliseconds: 60 s to connect, 120 s between reads.
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 120000);
    }

    @Override
    public void run() {
        boolean isDnsAvailable = AppManager.getInstance().isDnsAvailable;
        boolean isHttpsAvailable = AppManager.getInstance().isHttpsAvailable;
        // The HttpClient path is taken when a proxy is detected, HTTPS is on and the SDK is below
        // 19, or when the URL contains the fixed host string; every other URL goes through
        // downloadHTTPDNS, which also receives the DNS flag.
        if (ApplicationInfo.detectIfProxyExist(ApplicationInfo.appContext) && isHttpsAvailable && Build.VERSION.SDK_INT < 19) {
            downloadWithRetryPolicy(isHttpsAvailable);
        } else {
            if (task.url.contains("www.torsaza.com")) {
                downloadWithRetryPolicy(isHttpsAvailable);
            } else {
                downloadHTTPDNS(isDnsAvailable, isHttpsAvailable);
            }
        }
        // Sent exactly once, whatever the outcome; the message carries no result, so only the
        // task's own state tells finished, paused and failed apart.
        Message msg = handler.obtainMessage(0, task);
        handler.sendMessage(msg);
    }

    private void downloadWithRetryPolicy(boolean isHttpsAvailable) {
        // 本线程执行下载任务
        int i = 0; // 尝试统计
        // download returns true on finish or pause and false on HTTP errors, missing response
        // parts or exceptions, so at most three attempts run. Each failure is followed by a random
        // wait of 500 to 1000 ms; an interrupt only cuts that wait short.
        while (i < RETYR_TIMES) {
            boolean rs = download(isHttpsAvailable);
            if (rs) {
                break; // 本次下载完成退出
            }
            i++; // 重试
            try {
                sleep((long) (500 + Math.random() * 500));
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private final HttpClient createHttpClient() {
        return NBSApiExecuter.createHttpClient();
    }

    /**
     * Besides building the GET, this opens saveFile and sets offset, so download must seek and
     * close saveFile after calling it.
     */
    private final HttpUriRequest createHttpRequest(boolean isHttpsAvailable) throws FileNotFoundException {
        String url = task.url;
        if (isHttpsAvailable) {
            url = URLHelper.replaceBook2UrlWithHttps(url);
        }
        HttpUriRequest httpRequest = new HttpGet(url);
        downloadFile = new File(task.getDownloadTmpFileName()); // 本地下载的临时文件
        // Opening with rw creates the file when it is absent, so the exists check below is true
        // whenever this line succeeds.
        saveFile = new RandomAccessFile(downloadFile, "rw");

        if (downloadFile.exists()) {
            // The resume point is the smaller of recorded progress and the real file length, e.g.
            // 5000 recorded but 4096 on disk gives offset 4096, so bytes never written are fetched
            // again.
            if (task.downloadLength > downloadFile.length()) {
                offset = downloadFile.length();
            }
            else {
                offset = task.downloadLength;
            }
            if (offset > 0) {
                httpRequest.addHeader("Range", "bytes=" + offset + "-");
            }
            else {
                // A zero or negative result becomes 0 and sends no Range header, so the whole body
                // is requested.
                offset = 0;
            }
            if (task.etag != null && task.etag.length() > 0) {
                // With the stored ETag, a server whose resource changed can answer 200 with the
                // full body, which download turns into offset 0.
                httpRequest.addHeader("If-Range", task.etag);
            }
        }

        // 附带的连接参数
        if (task.connParams != null && !task.connParams.isEmpty()) {
            // Added after Range with addHeader, so a key the task also sets produces a second
            // header rather than replacing the first.
            for (Map.Entry<String, String> e : task.connParams.entrySet()) {
                httpRequest.addHeader(e.getKey(), e.getValue());
            }
        }

        return httpRequest;
    }

    /**
     * 下载一个任务资源文件，重试传输会使用http头域进行重试，需要服务器的支持。
     * 
     * @return 执行结果
     */
    private final boolean download(boolean isHttpsAvailable) {
        HttpClient httpClient = null;
        task.errCode = 0;
        try {
            httpClient = createHttpClient();
            // 重连策略
            if (httpClient instanceof DefaultHttpClient) {
                ((DefaultHttpClient) httpClient).setHttpRequestRetryHandler(retryHanlder);
            }

            // createHttpRequest runs before execute, so saveFile is already open when a request or
            // I/O exception is caught below.
            HttpResponse httpResponse = httpClient.execute(createHttpRequest(isHttpsAvailable));
            if (httpResponse == null)
                return false;// 响应空

            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine == null)
                return false;// 响应行

            // 1. 请求执行有错误返回
            int errCode = statusLine.getStatusCode();
            // Only 1xx and 4xx/5xx fail here; any status from 200 to 399 continues to the body
            // copy.
            if (errCode >= 400 || errCode < 200) {
                task.fail(errCode);
                return false;
            }

            if (httpResponse.getFirstHeader("Accept-Ranges") != null)
                isRangeSupported = httpResponse.getFirstHeader("Accept-Ranges").getValue()
                        .equalsIgnoreCase("bytes");
            // 支持断点续传 206
            if (statusLine.getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
                // 服务器不支持断点续传
                offset = 0;
            }

            // ETag
            if (httpResponse.getFirstHeader("ETag") != null)
                task.etag = httpResponse.getFirstHeader("ETag").getValue();

            // 2. 从指定的偏移处准备写数据
            saveFile.seek(offset); // 移动到偏移处
            // Progress restarts at the position writing starts from, so a 200 reply after a Range
            // request drops the earlier count.
            task.downloadLength = offset; // 已经下载的资源量

            // 3.1 开始读入资源：来自response的entiry
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity == null)
                return false;
            contentLen = httpEntity.getContentLength();
            // A known body length becomes the full size, e.g. 6000 bytes sent after offset 4096
            // gives 10096; a negative length stays as is and reaches task.download unchanged.
            if (contentLen >= 0)
                contentLen += offset;

            task.download(contentLen); // 更新资源总的大小

            inStream = new BufferedInputStream(httpEntity.getContent());

            // 3.2 读入后保存到手机flash存储器上
            byte[] buf = new byte[MAX_BUFFER_SIZE];
            int readLen = 0; // 当前读取的数据量
            int off = 0; // 累计计数
            // Reads fill buf from off onward; a full 16 KiB buffer is written and counted in one
            // go, and any remainder is written after the loop. Example: reads of 10000 then 6384
            // bytes fill the buffer, cause one 16384-byte write and reset off to 0.
            for (;;) {
                readLen = inStream.read(buf, off, buf.length - off);
                if (readLen == -1) {
                    // 资源已经到尽头
                    break;
                }
                // Checked after each read but before that read is counted, so those bytes and any
                // unflushed buffer are dropped; the next attempt resumes from downloadLength,
                // which counts only written data.
                if (task.isPause()) {
                    // 暂停
                    if (task.downloadLength < task.resLength || task.resLength == -1) {//resLength为-1时，说明此资源没有长度
                        // 资源尚未下载完：缓冲区中未写出的数据丢弃，下次从已写入处续传
                        return true;
                    }
                    // Paused when downloadLength already reaches resLength: buffered bytes are
                    // discarded and the task is still finished.
                    off = 0;
                    break;
                }

                if (readLen > 0) {
                    off += readLen;
                    if (off >= buf.length) {
                        saveFile.write(buf);
                        task.downloadLength += buf.length;
                        off = 0;
                    }
                }
            }

            if (off > 0) {
                saveFile.write(buf, 0, off);
                task.downloadLength += off;
            }
            // 如果是400+错误，这个位置不会执行到
            task.finish();
        }
        catch (Exception e) {
            // Any exception or Error marks the task failed with code 2 and returns false, letting
            // downloadWithRetryPolicy try again.
            task.fail(2);
            e.printStackTrace();
            return false;
        }
        catch (Error e) {
            task.fail(2);
            e.printStackTrace();
            return false;
        }
        finally {
            // Runs on every exit, including the pause return and failures, so the file, connection
            // manager and stream are released per attempt.
            try {
                if (saveFile != null) {
                    saveFile.close();
                }
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }

                // 下载完成后临时文件改为正式文件
                if (task.isFinish()) {
                    // Only a finished task replaces savePath: an existing file there is deleted
                    // first, then the temporary file is renamed onto it.
                    File file = new File(task.savePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    // 下载完成后临时文件改为正式文件
                    if (downloadFile != null) {
                        downloadFile.renameTo(file);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            catch (Error e) {
                e.printStackTrace();
            }
        }

        // Reached after finish or pause; both count as success so the retry loop stops.
        return true;
    }

    // 重试处理器
    private HttpRequestRetryHandler retryHanlder = new HttpRequestRetryHandler() {
        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            // Consulted by HttpClient inside one execute call: stops once executionCount reaches
            // 3, always retries NoHttpResponseException, never SSL handshake failures, and
            // otherwise retries only requests without a body, such as this GET.
            if (executionCount >= 3)
                return false;
            else if (exception instanceof NoHttpResponseException)
                return true;
            else if (exception instanceof SSLHandshakeException)
                return false;

            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            // 重连请求
            if (!(request instanceof HttpEntityEnclosingRequest))
                return true;

            return false;
        }
    };
    
    /**
     * Downloads over HttpURLConnection with up to RETYR_TIMES connects, then writes the whole body
     * from byte 0 of the temporary file. run() notifies the handler once afterwards.
     */
    public void downloadHTTPDNS(boolean isDnsAvailable, boolean isHttpsAvailable) {
        boolean supportResume = task.canContinueDownload(); // 支持断点续传
        RandomAccessFile file = null;
        task.errCode = 0;
        HttpURLConnection httpConnection = null;
        InputStream inputStream = null;
        File downloadFile = null;
        try {
            downloadFile = new File(task.getDownloadTmpFileName());
            String urlPath = task.url;
            if (isHttpsAvailable) {
                urlPath = URLHelper.replaceBook2UrlWithHttps(urlPath);
            }
            // 重试策略
            int i, resCode = 0;
            // Each try opens a fresh connection; a non-2xx status disconnects and sleeps 500 to
            // 1000 ms, and the first 2xx ends the loop.
            for (i = 0; i < RETYR_TIMES; i++) {
                if (isHttpsAvailable) {
                    httpConnection = URLHelper.openHttpsConn(isDnsAvailable, urlPath, null, null, null);
                } else {
                    httpConnection = URLHelper.openHttpConn(isDnsAvailable, urlPath, null, null, null);
                }
                resCode = httpConnection.getResponseCode();
                if (resCode < 200 || resCode >= 300) {
                    httpConnection.disconnect();
                    sleep((long) (500 + Math.random() * 500)); // 随机产生一个等待时间间隔，
                } else {
                    if (supportResume) {
                        supportResume = "bytes".equalsIgnoreCase(httpConnection.getHeaderField("Accept-Ranges"));
                        if (supportResume) {
                            supportResume = (resCode == 206);
                        }
                    }
                    // Zeroed because this path always writes from byte 0.
                    task.downloadLength = 0;
                    // Any 2xx, including 206, is collapsed to 200 so the check below separates
                    // success from three failed tries, which leave the last non-2xx code.
                    resCode = 200;
                    break;
                }
            }

            // 2. 从指定的偏移处准备写数据
            int off = 0, readLen = 0, resourceLen;
            if (resCode == 200) {
                inputStream = httpConnection.getInputStream();
                inputStream = new BufferedInputStream(inputStream);

                // HttpURLConnection reports -1 when the length is unknown, and that value reaches
                // task.download unchanged.
                resourceLen = httpConnection.getContentLength();
                task.download(resourceLen);
                // 32 KiB, twice MAX_BUFFER_SIZE; the flush logic below matches the HttpClient
                // path.
                byte[] buf = new byte[32 * 1024];

                file = new RandomAccessFile(downloadFile, "rw");
                // Existing temporary bytes are overwritten from the start.
                file.seek(0);

                off = 0; // 缓冲区起始偏移
                for (;;) {
                    readLen = inputStream.read(buf, off, buf.length - off);
                    if (readLen == -1)
                        break;// 资源已经到尽头
                    // As on the HttpClient path, resLength -1 counts as incomplete here, so
                    // pausing an unknown-length resource does not finish it. The early return
                    // still runs finally.
                    if (task.isPause()) {
                        // 暂停
                        if (task.downloadLength < task.resLength || task.resLength == -1) {
                            // 当前已经读取的数据量小于资源大小，不结束任务
                            return;
                        }
                        off = 0;
                        break;
                    }

                    if (readLen > 0) {
                        off += readLen;
                        if (off >= buf.length) {
                            file.write(buf);
                            task.downloadLength += buf.length;
                            off = 0;
                        }
                    }
                }

                // 最后写出剩余的数据
                if (off > 0) {
                    file.write(buf, 0, off);
                    task.downloadLength += off;
                }
                task.finish(); // 结束
            } else {
                // Three non-2xx responses end in code 1, distinct from code 2 for exceptions.
                task.fail(1);
            }
        } catch (Exception e) {
            // Covers I/O errors and an interrupted retry sleep; no stack trace is printed on this
            // path.
            task.fail(2);
        } finally {
            try {
                // 关闭资源
                if (file != null)
                    file.close();
                if (inputStream != null)
                    inputStream.close();

                if (httpConnection != null)
                    httpConnection.disconnect();

                // 下载完成后临时文件改为正式文件
                if (task.isFinish()) {
                    File file2 = new File(task.savePath);
                    if (file2.exists()) {
                        file2.delete();
                    }
                    // Same rename as the HttpClient path, run only when the task reports finished.
                    downloadFile.renameTo(file2);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}

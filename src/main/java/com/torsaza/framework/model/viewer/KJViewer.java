/*
 * Core of the book reader: it turns a path into an opened document, routes input and numeric
 * viewer commands, and keeps back/forward navigation and reading state. Each path is mapped to a
 * text, HTML, picture or EPUB document by its file extension, with "KOT" paths going through the
 * online book manager, and text and picture documents get a tool set. Pointer and key input goes
 * to the open document first; viewer commands go to the owner host first, then the document, then
 * this class, and redraws go back through the owner. The usual lifecycle is construct,
 * initWorkArea and loadSetting, then init, which opens a file and starts the alarm task; exit
 * releases everything and leaves the instance unusable. Two lock-guarded flags, data loading and
 * close requested, let a close request made during a load be finished by the loading code.
 */
package com.torsaza.framework.model.viewer;

import android.app.Dialog;
import android.view.KeyEvent;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.config.ViewerSettingDaoBase;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerPicDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtDefaultTool;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerDragTool;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerTxtSelTool;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridBookInfoManager;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.List;
import java.util.TimerTask;

public class KJViewer extends KJViewerEventSwitch {
    public String currentFilePath;
    public boolean isOnlineBook;
    public IDocument doc;
    public ViewerSetting setting;
    public ReadHistory readHis;
    public ReadBookNavigationStack naviStack;
    public Rect rcUpdateArea;
    public IViewerSettingDao settingDao;
    /**
     * Host that refresh, aniRefresh and onViewerCmd consult first; while it is null, refresh
     * requests are dropped and owner-driven page animation never happens.
     */
    protected IKJViewerHost owner;
    /**
     * Created on the first init and started on every init; exit stops it and sets it to null.
     */
    protected KJViewerAlarmTask alarm;
    /**
     * Shared start bookmark used by openFileImpl whenever the caller passes a null bookmark.
     */
    protected final Bookmark ZeroBm;
    private boolean backFlag;//back键是否按下
    /**
     * A single instance reused by every fireAniRefreshEvent call; only its isPlay flag changes
     * between calls.
     */
    private KJViewerAniRefreshEventArgs aniRefreshEventArgs;
    /**
     * Snapshot taken at the start of updateInfoArea and compared afterwards to decide whether an
     * info change event is needed.
     */
    private InfoArea _oldInfoArea;
    protected boolean inDataLoading;//表阅读器的数据是否加载着
    protected Object dataStatusLock;//管理需要收使用的同步对象
    protected boolean requireCloseFlag;//要求阅读器关闭
    protected Object requireCloseFlagLock;//管理需要收使用的同步对象
    public Dialog seekFilePosDialog;

    /**
     * The default DAO lets openFile work before loadSetting is called. readHis stays null until
     * loadSetting or loadReadHistory runs, and until then saveReadPos adds nothing to the history.
     */
    public KJViewer() {
        doc = null;
        setting = new ViewerSetting();
        readHis = null;
        naviStack = new ReadBookNavigationStack();
        rcUpdateArea = new Rect();
        settingDao = new ViewerSettingDaoBase();

        owner = null;
        alarm = null;
        ZeroBm = new Bookmark();
        aniRefreshEventArgs = new KJViewerAniRefreshEventArgs(this, false);
        _oldInfoArea = new InfoArea();
        backFlag = false;
        //设置数据和状态基础
        inDataLoading = false;
        dataStatusLock = new Object();
        requireCloseFlag = false;
        requireCloseFlagLock = new Object();
    }

    /**
     * Used by findAllChapter to build a throwaway viewer that reads through the given DAO.
     */
    protected KJViewer(IViewerSettingDao dao) {
        this();
        settingDao = dao;
    }

    public boolean isBackFlag() {
        return backFlag;
    }

    public void setBackFlag(boolean backFlag) {
        this.backFlag = backFlag;
    }

    //数据加载状态
    protected boolean isInDataLoading() {
        synchronized (dataStatusLock) {
            return inDataLoading;
        }
    }

    /**
     * Returns false only in the shutdown case: loading was on, it is being switched off, and a
     * close was requested meanwhile. In that case resources are released (file closed, settings
     * saved, settingDao set to null), and inDataLoading is left true. Every other call stores the
     * new state under dataStatusLock and returns true.
     */
    protected boolean setDataLoadingState(boolean state) {
        //如果阅读器要求退出并且数据加载了则表示
        //自己需要为关闭和资源释放做准备
        if (inDataLoading && !state && isRequireClose()) {
            MLog.d("RESOURCE", "@@@@@@@@@@@ release all resource in KJViewer @@@@@@@@@@@@@@@@@");
            releaseResource(true);
            return false;
        }
        synchronized (dataStatusLock) {
            MLog.d("RESOURCE", "$$$$$$$$$$ setDataLoadingState to:" + state);
            inDataLoading = state;
        }
        return true;
    }

    protected boolean isRequireClose() {
        synchronized (requireCloseFlagLock) {
            return requireCloseFlag;
        }
    }

    protected void setRequireCloseFlag(boolean close) {
        MLog.d("RESOURCE", "$$$$$$$$$$ setRequireCloseFlag");
        synchronized (requireCloseFlagLock) {
            requireCloseFlag = close;
        }
    }

    /**
     * setBlockMode only acts when a document is open, so with no document the layout changes
     * without pausing scrolling. Always returns true.
     */
    public boolean initWorkArea(Rect rc) {
        setBlockMode(true);
        setting.init(rc.left, rc.top, rc.width(), rc.height());
        fireChangeWorkAreaSizeEvent(null);
        setBlockMode(false);
        return true;
    }

    /**
     * A null path reopens the last file recorded by the DAO, if any. The result of the open is not
     * checked, so true means only that no exception or Error was thrown. An exception or Error
     * thrown before the alarm step leaves the alarm unstarted and returns false.
     */
    public boolean init(String filePath) {
        try {
            if (filePath == null) {
                String lastPath = settingDao.loadLastReadFile();
                if (lastPath != null)
                    openFile(lastPath);
            } else {
                KJFileUrl url = KJFileUrl.parse(filePath);
                String exeName = FileInfo.getFileExeName(url.filePath);

                // The extension is compared case-insensitively. An empty or null extension falls
                // through to the ordinary openFile path.
                if (!StringUtil.isEmpty(exeName) && exeName.equalsIgnoreCase("KOT"))
                    this.openOnlineFile(filePath);
                else {
                    openFile(filePath);
                    //广告
                    if (exeName != null
                            && exeName.equalsIgnoreCase("TXT")) {
                        if (ApplicationInfo.torsazaApp != null) {
                            // The advert display rule is requested only for TXT files, only when
                            // the app reference is set and only when the orientation helper
                            // returns 2.
                            if (2 == AndroidHardware.getActivityOrientation(ApplicationInfo.torsazaApp)) {
                                AdvertDisplayManager.getInstance().init(setting);
                                AdvertDisplayManager.getInstance().requestDisplayRule(ApplicationInfo.torsazaApp, this);
                            }
                        }
                    }
                    //end
                }
            }

            // A viewer that is reinitialised keeps its existing alarm task and starts it again.
            if (alarm == null) {
                alarm = new KJViewerAlarmTask(this);
            }
            alarm.start();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Order: the alarm is stopped and dropped, then the file is closed and settings saved, then
     * the navigation stack and line pool are recycled. After this, naviStack and settingDao
     * are null, so the viewer must not be reused.
     */
    public void exit(boolean saveSetting) {

        // Stopping the alarm first keeps it from driving the viewer while the document is being
        // closed.
        MLog.d("RESOURCE", "##################KJViewer exit");
        if (alarm != null) {
            alarm.stop();
            alarm = null;
        }

        releaseResource(saveSetting);
        recycle();
    }

    /**
     * Guarded by settingDao being non-null, so a second call is a no-op. This happens when
     * setDataLoadingState has already released resources and exit calls this method again. The
     * file is closed, recording the read position only when saveSetting is true, before settings
     * are saved, and the DAO is dropped last.
     */
    protected void releaseResource(boolean saveSetting) {
        MLog.d("RESOURCE", "################KJViewer releaseResource");
        if (settingDao != null)
        {
            closeFile(saveSetting);

            if (saveSetting) {
                saveSetting();
            }
            settingDao = null;
        }
    }

    //释放资源，保留其它数据
    public void recycle() {
        naviStack.stack.clear();
        naviStack.stack = null;
        naviStack = null;
        TextLinePool.recycle();
    }

    /**
     * A null argument keeps the current DAO. The full-screen startup flag from the loaded settings
     * is applied at once, which fires a screen-mode event only if the mode actually changes.
     */
    public boolean loadSetting(IViewerSettingDao dao) {
        if (dao != null)
            settingDao = dao;

        settingDao.loadSetting(setting);
        readHis = settingDao.loadReadHistory();
        setFullScreen(setting.globSetting.startupIsFullScreen);

        return true;
    }

    public void loadReadHistory() {
        if (null != settingDao)
            readHis = settingDao.loadReadHistory();
    }


    /**
     * Needs a live settingDao; after releaseResource it is null and this call throws.
     */
    public boolean saveSetting() {
        settingDao.saveSetting(setting);
        return true;
    }

    /**
     * The DAO may redirect the path, and the last bookmark is then looked up for the redirected
     * path.
     */
    public boolean asyncOpenFile(String filePath, int turnPageType) {
        boolean ret = false;
        if (settingDao == null) {
            return ret;
        }

        filePath = settingDao.getFileLastPath(filePath);
        Bookmark bmc = settingDao.loadFileLastBookmark(filePath);

        ret = asyncOpenFile(filePath, bmc, turnPageType);

        return ret;
    }

    /**
     * Calls openFile directly on the caller's thread; no other thread is used here.
     */
    public boolean asyncOpenFile(String filePath, Bookmark startBmc, int turnPageType) {
        boolean ret = openFile(filePath, startBmc, turnPageType);
        return ret;
    }

    /**
     * Turn type 109 makes aniRefresh hand the redraw to the owner instead of turning a page.
     */
    public boolean openFile(String filePath) {
        boolean ret = false;
        if (settingDao == null) {
            return ret;
        }

        filePath = settingDao.getFileLastPath(filePath);
        Bookmark bmc = settingDao.loadFileLastBookmark(filePath);
        ret = openFile(filePath, bmc, 109);
        return ret;
    }

    /**
     * BookInfoManager.filePath is set before getInstance is called. When data for readBookId is
     * already loaded, the book opens at once through openFile. Otherwise only a new callback is
     * registered: with the third-party manager when cprs is 3, or with the book manager, which is
     * also told to start loading. Returns true in every case, including when nothing is open yet.
     */
    public boolean openOnlineFile(String filePath) {
        //在线书籍
        BookInfoManager.filePath = filePath;
        BookInfoManager manager = BookInfoManager.getInstance();
        boolean isLoaded = manager.checkDataLoaded(ApplicationInfo.readBookId + "");
        if (isLoaded) {
            openFile(filePath);
        } else {
            NBSBookInfo book = manager.getCurrentBookInfo();
            if (book.cprs == 3) {
                kjViewerCallback = new KJViewerCallback();
                ThridBookInfoManager.getInstance().setViewerCallBack(manager, kjViewerCallback);
            } else {
                kjViewerCallback = new KJViewerCallback();
                manager.setViewCallback(book, kjViewerCallback);// 设置KJViewer显示回调
                manager.setViewStatus(book, 2);// 开始加载书籍
            }
        }
        return true;
    }

    /**
     * Replaced by a new instance each time openOnlineFile finds the book data not yet loaded.
     */
    public KJViewerCallback kjViewerCallback;

    /**
     * isFormat checks the document that is already open, so the start/end branches apply only when
     * a KOT book is open. Both turn types 105 and 106 call openFileStartOrEnd with gotoEnd false.
     * onPostOpenFile runs whether or not the open succeeded.
     */
    public boolean openFile(String filePath, Bookmark startBmc, int turnPageType) {
        boolean ret = false;
        // 转页请求，在书籍首页，尾页须重新打开文件
        if ((105 == turnPageType)
                && this.isFormat("KOT")) {
            ret = openFileStartOrEnd(filePath, false);
        } else if ((106 == turnPageType && this
                .isFormat("KOT"))) {
            ret = openFileStartOrEnd(filePath, false);
        } else
            ret = openFileImpl(filePath, startBmc);
        onPostOpenFile(filePath, ret, turnPageType);
        return ret;
    }

    /**
     * When the open document recognises filePath as one of its inner files, the document stays
     * open: the current position is pushed onto the navigation stack and the inner file is opened
     * in place. Otherwise the current file is closed, with its read position recorded, and a new
     * document is created from disk. A failed disk open leaves doc null. Exceptions are reported
     * as false.
     */
    public boolean openFileImpl(String filePath, Bookmark startBmc) {
        boolean ret = false;
        //判断是否需要停止工作，进入退出阅读器处理过程
        try {
            //判断是否要求阅读器退出
            if (isRequireClose())
                return ret;

            if (filePath == null)
                return ret;

            // A null bookmark is replaced with ZeroBm, so the document code always receives a
            // non-null bookmark.
            if (startBmc == null)
                startBmc = ZeroBm;

            String innerPathName = null;
            boolean isInnerPathName = false;
            if (isOpen()) {
                innerPathName = doc.getInnerFile(filePath);
                isInnerPathName = (innerPathName != null);
                if (!isInnerPathName)
                    closeFile(true);
            }

            if (isInnerPathName) {
                //保存当前书籍文件名用于上下书籍
                saveCurNavigationInfo(false);
                ret = doc.openInnerFile(innerPathName, startBmc);
            } else {
                doc = openDiskDocument(filePath, startBmc);
                ret = (doc != null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Requires the open document to be a TextDocument. With no document open, doc is null, the
     * cast call throws, and the catch returns false. The finally block clears the loading flag,
     * which may trigger the deferred release if a close was requested during the open.
     */
    public boolean openFileStartOrEnd(String filePath, boolean gotoEnd) {
        boolean ret = false;
        // Marking loading here lets a close requested in the meantime be finished by the finally
        // block rather than running while the document is mid-open.
        setDataLoadingState(true);
        try {
            //判断是否要求阅读器退出
            if (isRequireClose())
                return ret = false;

            if (filePath == null)
                return ret = false;

            String innerPathName = null;
            if (isOpen()) {
                innerPathName = doc.getInnerFile(filePath);
            }

            //保存当前书籍文件名用于上下书籍
            saveCurNavigationInfo(false);

            // innerPathName can be null when the document does not recognise the path; it is
            // passed through as null.
            ret = ((TextDocument) doc).openInnerFile(innerPathName, gotoEnd);

        } catch (Exception e) {
            e.printStackTrace();
            return ret = false;
        } finally {
            setDataLoadingState(false);
        }

        return ret;
    }

    /**
     * A failure stores the path in currentFilePath before the failure event fires, so listeners
     * can read it. Success fires a change-file event instead. Both outcomes end with aniRefresh
     * for the given turn type. Any exception here is swallowed without logging.
     */
    public void onPostOpenFile(String filePath, boolean isSuccess, int turnPageType) {
        //判断是否需要停止工作，进入退出阅读器处理过程
        setDataLoadingState(true);
        try {
            //判断是否要求阅读器退出
            if (isRequireClose())
                return;

            if (isSuccess) {
                fireChangeFileEvent(null);
            } else {
                currentFilePath = filePath;
                fireOpenFileFailedEvent(new KJViewerOpenFileFailedEventArgs(
                        filePath, this));
            }

            //翻页请求给刷新信息
            aniRefresh(turnPageType, null);
        }
        //在关闭阅读器过程产生数据异常直接过滤
        catch (Exception e) {
            return;
        } finally {
            setDataLoadingState(false);
        }

    }

    /**
     * The online book manager's callback is cleared and its status set to 3 on every call, even
     * when no document is open or the open book is a local file. Returns false only when an
     * exception is thrown.
     */
    public boolean closeFile(boolean isRecord) {
        try {
            if (doc != null) {
                if (isRecord)
                    saveReadPos(false);
                doc.close();
                doc = null;
            }


            NBSBookInfo book = BookInfoManager.getInstance().getCurrentBookInfo();
            BookInfoManager.getInstance().setViewCallback(book, null);
            BookInfoManager.getInstance().setViewStatus(book, 3);// 设置空闲

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isOpen() {
        return (doc != null) && (doc.isOpen());
    }

    /**
     * Nothing is recorded without an open document or a bookmark. History is written only for
     * documents that are not KOT and not network files, and only when readHis is loaded. Entries
     * evicted by readHis.add are deleted through the DAO before the history is saved. The position
     * is also pushed onto the navigation stack.
     */
    public void saveReadPos(boolean bDel) {
        if (!isOpen())
            return;

        BookUrl u = new BookUrl();
        u.url = (String) doc.getFullPath();
        u.lastReadBmc = doc.getBookmark();
        u.initTime();

        if (u.lastReadBmc != null) {
            if (!isFormat("KOT") && !doc.isNetFile() && (readHis != null)) {
                List<BookUrl> removedItem = readHis.add(u, true);
                settingDao.deleteReadHistory(removedItem);
                settingDao.saveReadHistory(readHis);
            }

            //保存当前书籍文件名用于上下书籍
            saveCurNavigationInfo(false);
        }
    }

    public boolean isChmFormat() {
        return isOpen() ? "CHM".equalsIgnoreCase((String) doc.getFormatName()) : false;
    }

    /**
     * Case-insensitive; gives false when no document is open or formatName is null.
     */
    public boolean isFormat(String formatName) {
        return isOpen() && formatName != null ? formatName
                .equalsIgnoreCase((String) doc.getFormatName()) : false;
    }

    /**
     * Uses a temporary viewer with no owner, so its refresh calls do nothing and its alarm is
     * never started. Only text documents (type 1) yield a chapter list; other types, or a failed
     * open, return null. The file is closed in finally without recording a read position. Like
     * every closeFile, this also resets the shared online book manager's view status.
     */
    public static List<BookmarkWithContent> findAllChapter(
            IViewerSettingDao settingDao, String filePath, char startChar,
            char endChar) {
        KJViewer v = new KJViewer(settingDao);
        List<BookmarkWithContent> ret = null;

        if (v.openFile(filePath)) {
            try {
                if (v.getDocType() == 1)
                    ret = ((TextDocument) v.doc).findAllChapter(startChar, endChar);
            } finally {
                v.closeFile(false);
            }
        }
        return ret;
    }

    /**
     * 0 means no open document. Otherwise the value is the type used by createDocument: 1 text, 2
     * HTML, 3 picture, 4 EPUB.
     */
    public int getDocType() {
        return isOpen() ? doc.getDocType() : 0;
    }

    /**
     * Builds an unopened document with a matching renderer; an unknown type gives null.
     */
    public IDocument createDocument(int documentType) {
        IDocument ret = null;
        switch (documentType) {
            case 1: {
                ret = new TextDocument(this,
                        DocumentRenderFactory.createRender(documentType));
                break;
            }
            case 2: {
                ret = new HtmlDocument(this,
                        DocumentRenderFactory.createRender(documentType));
                break;
            }
            case 3: {
                ret = new PicDocument(this,
                        DocumentRenderFactory.createRender(documentType));
                break;
            }
            case 4: {
                ret = new EpubDocument(this,
                        DocumentRenderFactory.createRender(documentType));
                break;
            }
            default: {
                break;
            }
        }
        return ret;
    }

    /**
     * A null or empty path gives null without any parsing.
     */
    public IDocument openDiskDocument(String filePath, Bookmark startBmc) {
        return StringUtil.isEmpty(filePath) ? null : createDocument(filePath,
                startBmc);
    }

    /**
     * Only picture (3) and text (1) documents get tools. The pool starts on index 0 and then
     * switches to the tool named in the global settings if a tool with that name is found. For
     * text documents, paper mode is switched on exactly when the chosen tool is named
     * "Text.DragTool". Errors and exceptions are only printed, and the document is returned even
     * when tool setup failed.
     */
    public IDocument setDocumentTool(IDocument ret, int documentType) {
        try {
            if (ret != null) {
                KJViewerToolPool toolPool = ret.getToolPool();
                switch (documentType) {
                    case 3: {
                        IKJViewerTool tools[] = {
                                new KJViewerPicDefaultTool(),
                                new AndroidKJViewerDragTool(), };
                        ret.getToolPool().init(tools, 0);

                        IKJViewerTool tool = toolPool
                                .findByName(setting.globSetting.picDefaultToolName);
                        if (tool != null) {
                            toolPool.setActiveTool(tool);
                        }
                        break;

                    }
                    case 1: {
                        IKJViewerTool tools[] = {
                                new KJViewerTxtDefaultTool(),
                                new AndroidKJViewerDragTool(),
                                new AndroidKJViewerTxtSelTool(), };
                        toolPool.init(tools, 0);

                        IKJViewerTool tool = toolPool
                                .findByName(setting.globSetting.txtDefaultToolName);
                        if (tool != null) {
                            toolPool.setActiveTool(tool);
                            AppManager.getInstance().setPaperMode("Text.DragTool".equalsIgnoreCase((String) tool.getName()));
                        }
                        break;
                    }
                }
            }

        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The outer file's extension picks the document type through KJFileFactory. An unknown type
     * leaves retDoc null. When the outer path has no extension, the extension of the inner path is
     * used instead; that branch opens only picture documents and attaches no tools.
     */
    public IDocument createDocument(String filePath, Bookmark startBmc) {
        KJFileUrl url = KJFileUrl.parse(filePath);
        String exeName = FileInfo.getFileExeName(url.filePath);

        IDocument retDoc = null;
        if (exeName != null) {
            int documentType = KJFileFactory.getDocumentType(exeName);
            switch (documentType) {
                case 1: {
                    retDoc = new TextDocument(this,
                            DocumentRenderFactory
                                    .createRender(1));
                    // A text open that fails is closed before any fallback, so the failed
                    // TextDocument holds no resources.
                    if (!((TextDocument) retDoc).openFile(filePath, startBmc,
                            exeName)) {
                        retDoc.close();
                        retDoc = null;
                        // a ZIP, RAR or UMD without text is a picture book (PicDocument opens
                        // these as themselves)
                        if (KJFileFactory.isAllPicFile(exeName)) {
                            retDoc = PicDocument.openPicDocument(this, filePath, startBmc);
                            // documentType is switched to 3 so that setDocumentTool attaches the
                            // picture tool set instead of the text tools.
                            documentType = 3;
                        }
                    }
                    break;
                }
                case 2: {
                    retDoc = HtmlDocument.openHtmlDocument(this, filePath,
                            startBmc);
                    break;
                }
                case 3: {
                    retDoc = PicDocument.openPicDocument(this, filePath,
                            startBmc);
                    break;
                }
                case 4: {
                    retDoc = EpubDocument.openHtmlDocument(this, filePath,
                            startBmc);
                    break;
                }
            }

            // Runs even when retDoc is null; setDocumentTool ignores a null document.
            retDoc = setDocumentTool(retDoc, documentType);
        } else {
            exeName = FileInfo.getFileExeName(url.innerFilePath);
            if (3 == KJFileFactory.getDocumentType(exeName)) {
                retDoc = PicDocument.openPicDocument(this, filePath,
                        startBmc);
            }
        }
        return retDoc;
    }

    /**
     * Null when no document is open.
     */
    public final String getOpenFilePath() {
        return isOpen() ? FileInfo.getFilePath((String) doc.getRealPath()) : null;
    }

    /**
     * Acts only when the mode actually changes, so no screen-mode event fires for a repeated
     * value.
     */
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen != setting.isFullScreenMode()) {
            setBlockMode(true);
            setting.enableFullScreenMode(isFullScreen);
            fireChangeScreenModeEvent(null);
            setBlockMode(false);
        }
    }

    /**
     * newSetting refers to the same object as setting, so the font is changed in place before
     * changeTxtTheme applies that object's layout to itself. Nothing happens unless needRecalcPage
     * reports that the new font requires repagination.
     */
    public void changeFont(TextFont font) {
        if (setting.txtTheme.font.needRecalcPage(font)) {
            ViewerSetting newSetting = setting;
            newSetting.txtTheme.font = font;
            newSetting.txtTheme.font.changeFontSize(font.size);
            changeTxtTheme(newSetting);
        }
    }

    public void setNormalMode() {
        if (isOpen())
            doc.setNormalMode();
    }

    public boolean isNormalMode() {
        return isOpen() ? doc.isNormalMode() : true;
    }

    /**
     * With no document open, getDocType is 0 and isNormalMode returns true, so the result is
     * false.
     */
    public boolean isAutoScrollMode() {
        boolean ret = true;
        if (getDocType() == 1) {
            ret = setting.txtSetting.isAutoScrollMode();
        } else {
            ret = !isNormalMode();
        }
        return ret;
    }

    /**
     * Has no effect while no document is open; isBlockMode reads the stored flag whatever the
     * document state.
     */
    public void setBlockMode(boolean isPause) {
        if (isOpen())
            setting.txtSetting.pauseScrollScreen(isPause);
    }

    public boolean isBlockMode() {
        return setting.txtSetting.isPauseScrollScreen();
    }

    /**
     * Only a text document can be in selection mode; any other type gives false.
     */
    public boolean isSelectionMode() {
        return (getDocType() == 1) ? ((TextDocument) doc).isSelectionMode()
                : false;
    }

    /**
     * Only the bookmark's txtPos is used. The info event and the full refresh happen only when the
     * document accepts the position.
     */
    public boolean jumpToBm(Bookmark bmc) {
        boolean ret = false;
        if (isOpen() && (bmc != null) && (doc.setCurPos(bmc.txtPos))) {
            fireChangeInfoEvent(null);
            refresh(false, null);
            ret = true;
        }
        return ret;
    }

    /**
     * Like jumpToBm: events and refresh happen only when the document accepts the percentage.
     */
    public boolean jumpToPercentage(float percentage) {
        boolean ret = false;
        if (isOpen() && (doc.setPercent(percentage))) {
            fireChangeInfoEvent(null);
            refresh(false, null);
            ret = true;
        }
        return ret;
    }

    // 当前文档跳转到制定地址
    public boolean jumpToHyperLink(HyperLink link) {
        // Works only for text documents. Unlike jumpToBm, it fires no event and requests no
        // refresh itself.
        return (link != null) && isOpen()
                && (doc.getDocType() == 1)
                && ((ITextDocument) doc).jumpToLink(link);
    }

    public HyperLink hitHyperLink(int xLcd, int yLcd) {
        return isOpen() && (doc.getDocType() == 1) ? ((ITextDocument) doc)
                .hitHyperLink(xLcd, yLcd) : null;
    }

    public IKJViewerTool getActiveTool() {
        return isOpen() ? doc.getToolPool().getActiveTool() : null;
    }

    /**
     * With no document open, the text toolbar from the settings is returned.
     */
    public int[] getActiveToolbar() {
        return isOpen() ? doc.getActiveToolbar() : setting.toolbar.txtCmds;
    }

    public int[] getActiveToolbarCandiCmds() {
        return isOpen() ? doc.getActiveToolbarCandiCmds() : null;
    }

    public void resetActiveToolbar() {
        if (isOpen())
            doc.resetActiveToolbar();
    }

    /**
     * With no document open, the text keyboard map from the settings is returned.
     */
    public Keyboard getActiveKeyboard() {
        return isOpen() ? doc.getActiveKeyboard() : setting.txtKeyboard;
    }

    public void onPointDown(int x, int y, int flags) {
        if (isOpen())
            doc.getToolPool().onPointDown(x, y, flags);
    }

    public void onPointUp(int x, int y, int flags) {
        if (isOpen())
            doc.getToolPool().onPointUp(x, y, flags);
    }

    public void onPointMove(int x, int y, int flags) {
        if (isOpen())
            doc.getToolPool().onPointMove(x, y, flags);
    }

    public void onPoint2Down(int x0, int y0, int x1, int y1, int flags) {
        if (isOpen())
            doc.getToolPool().onPoint2Down(x0, y0, x1, y1, flags);
    }

    public void onPoint2Up(int x0, int y0, int x1, int y1, int flags) {
        if (isOpen())
            doc.getToolPool().onPoint2Up(x0, y0, x1, y1, flags);
    }

    public void onPoint2Move(int x0, int y0, int x1, int y1, int flags) {
        if (isOpen())
            doc.getToolPool().onPoint2Move(x0, y0, x1, y1, flags);
    }

    /**
     * The document gets the key first. Otherwise the key only reports whether the active keyboard
     * maps it to a command (a value above 0); the command itself runs on key up. The Android digit
     * key codes are consecutive, so KEYCODE_5 reads keyNum[5].
     */
    public boolean onKeyDown(int keyCode) {
        boolean ret = true;
        if (!isOpen() || !doc.onKeyDown(keyCode)) {
            Keyboard kb = getActiveKeyboard();
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                {
                    int cmd = kb.keyNum[keyCode - KeyEvent.KEYCODE_0];
                    ret = (cmd > 0);
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_UP:
                {
                    ret = (kb.keyUp > 0);
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_DOWN:
                {
                    ret = (kb.keyDown > 0);
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                {
                    ret = (kb.keyLeft > 0);
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                {
                    ret = (kb.keyRight > 0);
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER:
                {
                    ret = (kb.keyEnter > 0);
                    break;
                }
                case KeyEvent.KEYCODE_SPACE:
                {
                    ret = (kb.keySpace > 0);
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                {
                    ret = (kb.keyVolDown > 0);
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_UP:
                {
                    ret = (kb.keyVolUp > 0);
                    break;
                }

                default: {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Runs the command mapped in the active keyboard when the document does not consume the key.
     * An unmapped key passes 0 to onViewerCmd, which returns false unless the owner or document
     * handles 0.
     */
    public boolean onKeyUp(int keyCode) {
        boolean ret = true;
        if (isOpen() && doc.onKeyUp(keyCode)) {
            return true;
        }

        Keyboard kb = getActiveKeyboard();
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            {
                int cmd = kb.keyNum[keyCode - KeyEvent.KEYCODE_0];
                ret = onViewerCmd(cmd);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                ret = onViewerCmd(kb.keyUp);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                ret = onViewerCmd(kb.keyDown);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            {
                ret = onViewerCmd(kb.keyLeft);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                ret = onViewerCmd(kb.keyRight);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            {
                ret = onViewerCmd(kb.keyEnter);
                break;
            }
            case KeyEvent.KEYCODE_SPACE:
            {
                ret = onViewerCmd(kb.keySpace);
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                ret = onViewerCmd(kb.keyVolDown);
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                ret = onViewerCmd(kb.keyVolUp);
                break;
            }

            default: {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * The document draws the dirty rectangle when one has been set, otherwise the whole work area.
     * The dirty rectangle is cleared afterwards, so the next draw covers the whole area unless
     * setDirtyRect is called again.
     */
    public void draw(IDisplay display) {
        if (!isOpen())
            return;

        Rect rcDraw = setting.workArea.area;
        Rect rcDocDraw = rcUpdateArea.isEmpty() ? rcDraw : rcUpdateArea;

        doc.draw(display, rcDraw, rcDocDraw);

        rcUpdateArea.setEmpty();
    }

    /**
     * For the redraw types 109, 105, 106, 124 and 123, the owner may take over the refresh. For
     * 116 (next page) and 117 (previous page), reaching the end or beginning fires the matching
     * event and returns with no refresh. Otherwise the owner may animate the turn itself, and if
     * it does not, the document turns the page. Any other type only refreshes.
     */
    public void aniRefresh(int turnPageType, Object arg) {
        switch (turnPageType) {
            //目标页翻页，书籍首页，尾页重新打开，前进后退刷新界面都需要重新draw页面，不需要进行刷新
            case 109:
            case 105:
            case 106:
            case 124:
            case 123:
                if (owner != null && owner.aniRefresh(turnPageType, arg))
                    return;
                break;

            // 下一页请求
            case 116:
                if (isOpen()) {
                    if (doc.isEof()) {
                        fireEndOfFileEvent(null);
                        return;
                    } else if (owner != null
                            && owner.aniRefresh(turnPageType, arg))
                        return;

                    doc.nextPage();
                }
                break;

            // 上一页请求
            case 117:
                if (isOpen()) {
                    if (doc.isBof()) {
                        fireBeginOfFileEvent(null);
                        return;
                    } else if (owner != null
                            && owner.aniRefresh(turnPageType, arg))
                        return;

                    doc.prevPage();
                }
                break;
            default:
                break;
        }

        //整个页面都必须进行刷新
        refresh(false, null);
    }

    /**
     * Does nothing while no owner is set.
     */
    public void refresh(boolean eraseBackgroud, Rect rect) {
        if (owner != null) {
            owner.refresh(eraseBackgroud, rect);
        }
    }

    /**
     * A null area marks the whole work area dirty and replaces any earlier rectangle. Otherwise
     * the first area initialises the dirty rectangle and later areas are combined into it until
     * draw clears it.
     */
    public void setDirtyRect(Rect area) {
        if (area == null) {
            rcUpdateArea.init(setting.workArea.area);
            return;
        }

        if (rcUpdateArea.isEmpty())
            rcUpdateArea.init(area);
        else
            rcUpdateArea.combine(area);
    }

    /**
     * Ignored once a close has been requested. The battery event fires only when the percentage
     * changes.
     */
    public void setBetteryLife(byte percent) {
        if (isRequireClose())
            return;

        if (setting.infoArea.getBatteryLifePercent() != percent) {
            setting.infoArea.setBatteryLifePercent(percent);
            fireChangeBatteryInfoEvent(null);
        }
    }

    /**
     * The title is cut at its first '.' and then everything up to its first backslash is dropped.
     * Example: "a\b\c.txt" becomes "a\b\c" and then "b\c". A title starting with '.' is not cut,
     * because nPos must be above 0. The title is updated only when an owner is set, and an empty
     * or null title is stored as "".
     */
    public void updateInfoArea(boolean isPowerOff, boolean isRefresh) {
        _oldInfoArea.assign(setting.infoArea);

        if (isOpen())
            setting.infoArea.setReadPercent(doc.getPercent());

        setting.infoArea.updateTime();

        if (owner != null) {
            String title = owner.getTitle();
            if (!StringUtil.isEmpty(title)) {

                int nPos = title.indexOf(".");
                if (nPos > 0) {
                    title = title.substring(0, nPos);
                }

                nPos = title.indexOf("\\");
                if (nPos >= 0 && nPos + 1 < title.length()) {

                    title = title.substring(nPos + 1);
                }
            } else {
                title = "";
            }
            setting.infoArea.setBookTitle(title);
        }

        // The info event fires only when isRefresh is set and the info area differs from the
        // snapshot taken at the start.
        if (isRefresh && (setting.infoArea.isChanged(_oldInfoArea))) {
            fireChangeInfoEvent(null);
        }
    }

    public IKJViewerHost getOwner() {
        return owner;
    }

    public void setOwner(IKJViewerHost host) {
        owner = host;
    }

    /**
     * Command 128 is sent even when no document is open, in which case the context info is simply
     * not stored.
     */
    public void showContextMenu(KJViewerContextInfo info) {
        if (isOpen()) {
            doc.setContextInfo(info);
        }
        onViewerCmd(128);
    }

    /**
     * Replaces the whole settings object, while changeTxtTheme applies the new layout into the
     * existing object.
     */
    protected void changeSetting(ViewerSetting setting) {
        this.setting = setting;
        fireChangeThemeEvent(null);
    }

    protected void changeTxtTheme(ViewerSetting newSetting) {
        setting.changeLayout(newSetting);
        fireChangeThemeEvent(null);
    }

    public void onTimer(int timerId) {
        if (isOpen())
            doc.onTimer(timerId);
    }

    /**
     * A fixed set of commands is always enabled. Navigate back (124) and forward (123) are enabled
     * only for HTML documents (type 2) with stack entries in that direction. Every other command
     * is asked of the open document, and with no document it is disabled.
     */
    public boolean viewerCmdIsEnable(int cmd)
    {
        boolean ret = false;
        switch (cmd) {
            case 102:
            case 107:
            case 109:
            case 113:
            case 119:
            case 120:
            case 125:
            case 127: {
                ret = true;
                break;
            }
            case 124: {
                if (getDocType() == 2)
                    ret = naviStack.canBack();
                break;
            }
            case 123: {
                if (getDocType() == 2)
                    ret = naviStack.canFront();
                break;
            }
            default:{
                if(isOpen() && doc.viewerCmdIsEnable(cmd)){
                    ret = true;
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Order of handling: the owner, then the open document, then this class's own handling of
     * full-screen toggle (120), back (124) and forward (123). Any other unhandled command returns
     * false.
     */
    public boolean onViewerCmd(int cmd) {
        boolean ret = true;
        if (owner != null && owner.onViewerCmd(cmd))
            return true;

        if (isOpen() && doc.onViewerCmd(cmd)) {
            return true;
        }

        switch (cmd) {
            case 120: {
                setFullScreen(!setting.isFullScreenMode());
                break;
            }
            case 124: {
                onCmd_NavigateBack();
                break;
            }

            case 123: {
                onCmd_NavigateFront();
                break;
            }
            default: {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * The current position is pushed first, so the reader can come back to it. The stack moves
     * back only after the target opens successfully. With no document open, saveCurNavigationInfo
     * returns false and the failure event fires. openFileImpl is called directly, so the KOT
     * start/end reopen branch of openFile is never taken here.
     */
    public boolean onCmd_NavigateBack() {
        if (saveCurNavigationInfo(false)) {
            BookUrl url = naviStack.getBack();
            if (url != null && openFileImpl(url.url, url.lastReadBmc)) {
                onPostOpenFile(url.url, true,
                        124);
                naviStack.goBack();
                return true;
            }
        }

        fireNavigationFailedEvent(null);
        return false;
    }

    /**
     * Mirror of onCmd_NavigateBack: the stack moves forward only after the entry opens
     * successfully.
     */
    public boolean onCmd_NavigateFront() {
        if (saveCurNavigationInfo(false)) {
            BookUrl url = naviStack.getFront();
            if (url != null && openFileImpl(url.url, url.lastReadBmc)) {
                onPostOpenFile(url.url, true,
                        123);
                naviStack.goFront();
                return true;
            }
        }

        fireNavigationFailedEvent(null);
        return false;
    }

    /**
     * Returns true whenever a document is open, even when a null bookmark meant nothing was
     * pushed.
     */
    protected boolean saveCurNavigationInfo(boolean isOnlyChapter) {
        boolean ret = false;
        if (isOpen()) {
            BookUrl url = new BookUrl();
            url.url = (String) doc.getFullPath();
            url.lastReadBmc = doc.getBookmark();

            if (url.lastReadBmc != null) {
                naviStack.push(url, isOnlyChapter);
            }

            ret = true;
        }
        return ret;
    }

    /**
     * This class returns null for every skin name.
     */
    protected String createThemeSaveDir(String skinName) {
        return null;
    }

    public void turnPageSoundPlay() {

    }


    /**
     * The same args object is reused on every call, so a listener that keeps it will see later
     * isPlay changes.
     */
    public void fireAniRefreshEvent(boolean isPlay) {
        aniRefreshEventArgs.isPlay = isPlay;
        super.fireAniRefreshEvent(aniRefreshEventArgs);
    }

    /**
     * This class creates no task and always returns null.
     */
    public TimerTask createTimerTask(long timeToFire, long period, IKJViewerTimerTaskCallback cb) {
        return null;
    }

}

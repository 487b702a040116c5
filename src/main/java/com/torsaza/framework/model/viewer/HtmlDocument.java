/*
 * Presents an HTML file, either a single page or one entry inside a composite container file, as a
 * viewer document. The static factory checks the path and builds the file object, the viewer
 * creates the document, and open hands the file's HTML URL to a render object that draws and
 * tracks position. The document registers itself as a viewer listener on construction, and close
 * removes it, unloads the render and drops the file. Most queries return an empty value while no
 * file is open. Bookmarks are cached in a list loaded on demand from the viewer's settings store
 * and written back before each inner-file switch.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.html.IKJHtmlFile;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.tool.KJViewerHtmlDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;

import java.util.List;

//=====================
// IHtmlDocument
//=====================
public class HtmlDocument extends KJViewerEventListenerBase implements IHtmlDocument {
    private KJViewerContextInfo contextInfo;
    /**
     * Set from the constructor's render argument and nulled by close; position and percent calls
     * forward to it.
     */
    protected IHtmlDocumentRender docRender;
    protected KJViewer viewer;
    /**
     * The open file; it is null before open and after close, and isOpen depends on it.
     */
    protected IKJHtmlFile htmlFile;
    /**
     * Built with this document as owner; the constructor seeds it with the default HTML tool and
     * close clears it.
     */
    protected KJViewerToolPool toolPool = new KJViewerToolPool(this);
    public KJViewerContextInfo getContextInfo(){ return contextInfo; }

    public void setContextInfo(KJViewerContextInfo info) {
        contextInfo = info;
    }
    
    /**
     * Returns 0 once close has cleared the render; setPercent likewise reports false then.
     */
    public float getPercent() {
        return null != docRender ? docRender.getPercent() : 0;
    }

    public boolean setPercent(float percent) {
        return null != docRender ? docRender.setPercent(percent) : false;
    }
    @Override
    public long getCurPos() {
        return docRender.getCurPos();
    }

    @Override
    public boolean setCurPos(long pos) {
        docRender.setCurPos(pos);
        return true;
    }

    @Override
    public long getContentLength() {
        return docRender.getContentLength();
    }

    /**
     * Lazily loaded bookmark cache for the current full path. Null means not loaded yet;
     * saveBookmarks writes it and resets it to null so the next getBookmarks reloads from the
     * store.
     */
    protected List<BookmarkWithContent> bookmarks;

    /**
     * The render argument is cast to IHtmlDocumentRender without a check, so it must implement
     * that type. The document then receives viewer events until close removes it as a listener.
     */
    public HtmlDocument(KJViewer viewer, IDocumentRender docRender) {
        this.viewer = viewer;
        this.docRender = (IHtmlDocumentRender)docRender;
        toolPool.init(new KJViewerHtmlDefaultTool());
        this.viewer.addListener(this);
    }

    /**
     * Refuses a second open on the same document, and refuses a file that is null or not yet open.
     * Otherwise it keeps the file and asks the render to load its HTML URL, positioned by the
     * optional bookmark.
     */
    public boolean open(IKJHtmlFile htmlFile, Bookmark bm) {
        boolean result;
        do {
            if (isOpen()) { //已经打开，返回false。
                result = false;
                break;
            }
            if (null == htmlFile || !htmlFile.isOpen()) {
                result = false;
                break;
            }

            this.htmlFile = htmlFile;
            docRender.loadHtml(this.htmlFile.getHtmlUrl(), bm);
            result = true;
        } while(false);
        return result;
    }

    @Override
    public CharSequence getFullPath() {
        return isOpen() ? htmlFile.getFilePath() : "";
    }

    @Override
    public CharSequence getRealPath() {
        // Prefers the composite container path and falls back to the file's own path when the file
        // reports none; the result is empty while closed.
        CharSequence realPath;
        do {
            if (!isOpen()) {
                realPath = "";
                break;
            }

            realPath = htmlFile.getCompositeFilePath();
            if (null == realPath) {
                realPath = htmlFile.getFilePath();
            }
        } while(false);

        return realPath;
    }

    @Override
    public boolean isOpen() {
        return null != htmlFile ? htmlFile.isOpen() : false;
    }
    //------------------------------------------------------------
    // 得到innerFilePath
    //------------------------------------------------------------
    @Override
    public String getInnerFile(String dstUrl) {
        // Returns the inner path of dstUrl only when the URL parses, this document is a composite
        // file, and the URL names the same container as getRealPath, compared ignoring case; every
        // other case yields null.
        String result;
        do {
            if(!isOpen() || null == dstUrl || !isCompositeFile()) {
                result = null;
                break;
            }

            KJFileUrl url = KJFileUrl.parse(dstUrl);
            if(!url.isValid()) {
                result = null;
                break;
            }

            if(!url.filePath.equalsIgnoreCase((String)getRealPath())) {
                result = null;
                break;
            }

            result = url.innerFilePath;
        } while(false);
        return result;
    }

    @Override
    public boolean close() {
        boolean result;
        do {
            if(!isOpen()) {
                result = false;
                break;
            }

            // Leaves scroll mode first, so the shared text setting and scroll-mode listeners are
            // back to normal before the file goes away.
            if(!isNormalMode()) {
                stopScroll();
            }

            // After the file is closed, the tools are cleared, the listener is detached and the
            // render is unloaded. The references are then dropped, so isOpen reports false
            // afterwards.
            htmlFile.close();
            toolPool.clear();

            //从viewer里删除自己的回调监听
            if (null != viewer) {
                viewer.removeListener(this);
            }
            if(null != docRender) {
                docRender.unload();
            }

            docRender = null;
            htmlFile = null;
            result = true;
        } while(false);
        return result;
    }

    @Override
    public CharSequence getFormatName() {
        return isOpen() ? htmlFile.getFormatName() : "";
    }

    @Override
    public int getDocType() {
        // The same type value 2 is passed to createDocument in openHtmlDocument and to the
        // neighbour-file lookups below.
        return 2;
    }

    @Override
    public boolean openPrevFile() {
        boolean result;
        do {

            if(!isOpen()) {
                result = false;
                break;
            }
            // Neighbours are looked up from the real path, so for a composite file the container's
            // siblings are searched, not its entries. The command value 105 passed to
            // asyncOpenFile is the one onViewerCmd maps back to this method.
            String curFullPath = (String)getRealPath();
            String prevPath = KJFileFactory.getPrevFile(getDocType(), curFullPath);
            if (null == prevPath) {
                result = false;
                break;
            }

            result = viewer.asyncOpenFile(prevPath, 105);
        } while(false);

        return result;
    }

    @Override
    public boolean openNextFile() {
        boolean result;

        do {
            if(!isOpen()) {
                result = false;
                break;
            }

            String curFullPath = (String)getRealPath();
            // Mirrors openPrevFile with the following file and command value 106.
            String nextPath = KJFileFactory.getNextFile(getDocType(), curFullPath);
            if (null == nextPath) {
                result = false;
                break;
            }

            result = viewer.asyncOpenFile(nextPath, 106);
        } while(false);
        return result;
    }

    @Override
    public boolean isEof() {
        // A non-composite file is never at the end in this sense; a composite file asks about the
        // position of its current entry.
        return isCompositeFile() ? htmlFile.isLastInnerFile() : false;
    }

    @Override
    public boolean isBof() {
        return isCompositeFile() ? htmlFile.isFirstInnerFile() : false;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return !isOpen() ? null : htmlFile.getInnerFiles();
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return !isOpen() ? null : htmlFile.getCurOpenInnerFile();
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return !isOpen() ? -1 : htmlFile.getCurOpenInnerFileIndex();
    }

    @Override
    public boolean openNextInnerFile() {
        boolean result;
        do {
            if(!isOpen() || !isCompositeFile()) {
                result = false;
                break;
            }

            InnerFileInfo info = htmlFile.getNextInnerFile();
            if (null == info) {
                result = false;
                break;
            }

            // Builds a container-plus-entry path and reopens it through the viewer, unlike
            // openInnerFile, which switches the entry inside this document.
            String fullPath = KJFileUrl.makePath((String)getRealPath(), info.innerFilePath);
            result = viewer.openFile(fullPath);
        } while(false);
        return result;
    }

    @Override
    public boolean openPrevInnerFile() {
        boolean result;
        do {
            if(!isOpen() || !isCompositeFile()) {
                result = false;
                break;
            }

            InnerFileInfo info = htmlFile.getPrevInnerFile();
            if (null == info) {
                result = false;
                break;
            }

            String fullPath = KJFileUrl.makePath((String)getRealPath(), info.innerFilePath);
            result = viewer.openFile(fullPath);
        } while(false);
        return result;
    }

    @Override
    public boolean openInnerFile(String innerFilePath, Bookmark bm) {
        boolean result;
        do {
            if (!isOpen() || null == innerFilePath) {
                result = false;
                break;
            }

            // Reading position and bookmarks are saved before the switch, while getFullPath still
            // returns the path from before it, so they are stored under the entry being left.
            viewer.saveReadPos(false);
            saveBookmarks(false);
            // If the file cannot switch to the entry, nothing else changes and false is returned,
            // but the saves above have already happened.
            boolean isOpen = htmlFile.openInnerFile(innerFilePath);
            if(isOpen) {
                // Drops the cached list so the next getBookmarks loads it again; entries added
                // earlier were saved before the switch.
                bookmarks = null;
                if(null != docRender) {
                    // Reloads the render with the URL of the newly selected entry, then tells
                    // listeners that the inner file changed.
                    docRender.loadHtml(htmlFile.getHtmlUrl(), bm);
                }
                viewer.fireChangeInnerFile(null);
                result = true;
                break;
            }

            result = false;
        } while(false);
        return result;
    }

    @Override
    public boolean isCompositeFile() {
        return isOpen() ? htmlFile.isCompositeFile() : false;
    }

    @Override
    public boolean isNetFile() {
        // Network content is recognised only by the format name WEBSITE, ignoring case.
        return isOpen() ? "WEBSITE".equalsIgnoreCase((String)htmlFile.getFormatName()) : false;
    }

    @Override
    public BookmarkWithContent getBookmark() {
        return isOpen() ? docRender.getBookmark() : null;
    }

    @Override
    public boolean addBookmark(BookmarkWithContent bm, boolean fireEvent) {
        boolean result;
        do {
            if (!isOpen()) {
                result = false;
                break;
            }
            // Works on the cached list and loads it if needed. The new bookmark reaches the store
            // only at the next saveBookmarks.
            List<BookmarkWithContent> bms = getBookmarks();
            if (null == bms) {
                result = false;
                break;
            }
            // Positions are compared exactly. A second bookmark at the same txtPos is rejected and
            // leaves the list unchanged.
            for(BookmarkWithContent i : bms) {
                if(i.txtPos == bm.txtPos) {
                    // a bookmark at this position already exists
                    return false;
                }
            }

            bms.add(bm);
            result = true;
        } while(false);
        return result;
    }

    @Override
    public IKJHtmlFile getIKJHtmlFile() {
        return htmlFile;
    }

    @Override
    public List<BookmarkWithContent> getChapters() {
        return null;
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return isOpen() ? htmlFile.getCompositeFileChapters() : null;
    }

    @Override
    public boolean canBuildChapters() {
        return false;
    }

    @Override
    public void setChapters(List<BookmarkWithContent> chapters) {
    }

    @Override
    public void saveChapters() {
    }

    @Override
    public void saveBookmarks(boolean fireEvent) {
        // Nothing was loaded or added since the last save, so there is nothing to write.
        if(null == bookmarks) {
            return;
        }
        // Stored under the full path; the cache is then dropped so later reads come from the
        // store.
        viewer.settingDao.saveFileBookmarks((String)getFullPath(), false, bookmarks);
        bookmarks = null;
    }

    @Override
    public List<BookmarkWithContent> getBookmarks() {
        List<BookmarkWithContent> result;
        do {
            if(!isOpen()) {
                result = null;
                break;
            }

            if(null == bookmarks) {
                bookmarks = viewer.settingDao.loadFileBookmarks((String)getFullPath(), false);
            }
            result = bookmarks;
        } while(false);

        return result;
    }

    @Override
    public boolean prevPage() {
        boolean result;
        do {
            // Reports true when there is nothing to turn to, because the file is not composite or
            // has no earlier entry. Only a failed entry switch yields false.
            if (!isOpen() || !isCompositeFile()) {
                result = true;
                break;
            }

            InnerFileInfo info = htmlFile.getPrevInnerFile();
            if (null == info) {
                result = true;
                break;
            }

            result = openInnerFile(info.innerFilePath, null);
        } while(false);
        return result;
    }

    @Override
    public boolean nextPage() {
        boolean result;
        do {
            // Same rule as prevPage: true when there is no next entry, false only if switching to
            // it fails.
            if (!isOpen() || !isCompositeFile()) {
                result = true;
                break;
            }

            InnerFileInfo info = htmlFile.getNextInnerFile();
            if (null == info) {
                result = true;
                break;
            }

            result = openInnerFile(info.innerFilePath, null);
        } while(false);

        return result;
    }

    @Override
    public void draw(IDisplay g, Rect rc, Rect invalidateRect) {
        // Uses getDocRender rather than the field, so a subclass override decides what is drawn.
        // After close there is no render and nothing is drawn.
        IDocumentRender docRender = getDocRender();
        if (null != docRender) {
            docRender.draw(g, this, rc, invalidateRect);
        }
    }

    @Override
    public byte getWidth(char ch) {
        return 0;
    }

    @Override
    public IDocumentRender getDocRender() {
        return docRender;
    }

    @Override
    public KJViewer getViewer() {
        return viewer;
    }

    @Override
    public KJViewerToolPool getToolPool() {
        return toolPool;
    }

    //------------------------------------------------------------
    // KJViewerEventListenerBase
    //------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode) {
        return false;
    }

    @Override
    public void onTimer(int timerId) {
    }

    @Override
    public int[] getActiveToolbar() {
        // Toolbar contents, candidates and defaults all come from the HTML-specific part of the
        // toolbar settings.
        return viewer.setting.toolbar.htmlCmds;
    }

    @Override
    public int[] getActiveToolbarCandiCmds() {
        return viewer.setting.toolbar.getHtmlExcludeCmds();
    }

    @Override
    public void resetActiveToolbar() {
        viewer.setting.toolbar.setDefHtmlCmds();
    }

    @Override
    public Keyboard getActiveKeyboard() {
        return viewer.setting.picKeyboard;
    }

    @Override
    public void setNormalMode() {
        if(!isNormalMode()) {
            stopScroll();
        }

    }

    @Override
    public boolean isNormalMode() {
        return viewer.setting.txtSetting.isNormalMode();
    }

    /**
     * Empty here; stopScroll and startScroll call it, so a subclass can switch page auto-scrolling
     * on or off.
     */
    protected void enableAutoScrollPage(boolean enble) {

    }

    @Override
    public void stopScroll() {
        enableAutoScrollPage(false);
        // Stopping also resets the shared text setting to normal mode, which isNormalMode reads;
        // startScroll leaves that setting unchanged.
        viewer.setting.txtSetting.setNormalMode();
        viewer.fireChangeScrollModeEvent(null);
    }

    @Override
    public void startScroll() {
        enableAutoScrollPage(true);
        viewer.fireChangeScrollModeEvent(null);
    }

    /**
     * Returns null, after closing any file object it created, in any of these cases: the path is
     * not an HTML format, a non-WEBSITE file does not exist, no file object exists for the format,
     * or either open fails.
     */
    public static IHtmlDocument openHtmlDocument(KJViewer v, String fullPath, Bookmark bm) {
        IHtmlDocument result;
        do {
            KJFileUrl url = KJFileUrl.parse(fullPath);
            String formatName;
            if (!url.isCompositeFile()) {
                formatName = FileInfo.getFileExeName(fullPath);
                if (!KJFileFactory.isAllHtmlFile(formatName)) {
                    result = null;
                    break;
                }

                boolean isFileIsExist = FileSystem.fileIsExist(fullPath);
                // Only the WEBSITE format may be opened when no local file exists at the path.
                if (!isFileIsExist && !"WEBSITE".equalsIgnoreCase(formatName)) {
                    result = null;
                    break;
                }
            } else {
                // For an entry inside a composite container, the format comes from the container
                // path and no existence check is made.
                formatName = FileInfo.getFileExeName(url.filePath);
            }

            IKJHtmlFile htmlFile = KJFileFactory.createKJHtmlFile(formatName);
            do {
                if (null == htmlFile) {
                    break;
                }
                if (!htmlFile.open(fullPath)) {
                    break;
                }

                // The viewer builds the document for type 2, and the cast assumes that type
                // produces an HtmlDocument.
                HtmlDocument doc = (HtmlDocument) v.createDocument(2);
                if (!doc.open(htmlFile, bm)) {
                    break;
                }

                result = doc;
                // Success returns from inside the inner block, so the cleanup below runs only on
                // failure.
                return result;

            } while(false);

            if (null != htmlFile) {
                htmlFile.close();
            }
            result = null;
        } while(false);

        return result;
    }

    //------------------------------------------------------------
    // IKJViewerEventListener
    //------------------------------------------------------------
    @Override
    public boolean onViewerCmd(int cmd) {
        boolean result;
        do {
            result = false;
            // Each handled command reports true even when the action it triggers does nothing; any
            // other command gives false.
            switch (cmd) {
                case 105: {
                    openPrevFile();
                    result = true;
                }
                break;

                case 106: {
                    openNextFile();
                    result = true;
                }
                break;

                case 121: {
                    onCmd_NextChapter();
                    result = true;
                }
                break;

                case 122: {
                    onCmd_PrevChapter();
                    result = true;
                }
                break;
            }
        }while(false);

        return result;
    }

    @Override
    public boolean viewerCmdIsEnable(int cmd) {
        boolean result;
        // The label lets each case leave both the switch and the loop in one step.
        few:
        do {
            result = false;
            switch (cmd) {
                // Commands in this group are enabled for any HTML document, open or not.
                case 100:
                case 104:

                case 105:
                case 106:

                case 116:
                case 117:

                case 170:
                case 171:
                    result = true;
                    break few;

                // Commands in this group are enabled only while a composite file is open.
                case 111:
                case 118:
                case 121:
                case 122:
                case 130: {
                    if (isCompositeFile()) {
                        result = true;
                    }
                }
                break few;
            }
        } while(false);
        return result;
    }
    //------------------------------------------------------------
    // KJViewerCmd
    //------------------------------------------------------------
    public boolean onCmd_NextChapter() {
        boolean result;
        do {
            // Unlike nextPage, this reports false when the file is not composite or has no further
            // entry.
            if (!isCompositeFile()) {
                result = false;
                break;
            }

            InnerFileInfo info = htmlFile.getNextInnerFile();
            result = null != info ? openInnerFile(info.innerFilePath, null) : false;
        }while(false);
        return result;
    }

    public boolean onCmd_PrevChapter() {
        boolean result;
        do {
            // Mirrors onCmd_NextChapter for the previous entry, with the same false results.
            if (!isCompositeFile()) {
                result = false;
                break;
            }

            InnerFileInfo info = htmlFile.getPrevInnerFile();
            result = null != info ? openInnerFile(info.innerFilePath, null) : false;
        }while(false);
        return result;
    }
}

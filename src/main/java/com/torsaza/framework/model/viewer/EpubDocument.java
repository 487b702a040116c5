/*
 * Connects an FBReader reading engine, taken from the AndroidEpubView render, to the viewer's
 * IDocument contract so that EPUB books can be paged, positioned, bookmarked and navigated by
 * chapter. The constructor wires the tool pool, registers the document as a viewer listener and
 * pushes the current text theme into FBReader's shared style options through init(), which
 * onChangeTheme repeats on later theme changes. open() parses the book on a worker thread but
 * blocks until it finishes. Reading positions travel as one long that packs paragraph, element and
 * character indexes; getCurPos, setCurPos, open and getBookmark all use that packing. Chapter
 * commands work on a flat, pre-order list built from the book's TOC tree.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.ZLTreeFileInfo;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerHtmlDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerDragTool;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerEpubSelTool;
import com.torsaza.framework.os.android.ui.main.AndroidEpubView;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geometerplus.android.fbreader.ProcessHyperlinkAction;
import org.geometerplus.fbreader.bookmodel.BookReadingException;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBAction;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.zlibrary.core.filesystem.ZLPhysicalFile;
import org.geometerplus.zlibrary.core.options.ZLBooleanOption;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.view.ZLTextFixedPosition;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

/**
 * Inherits default event handling from KJViewerEventListenerBase and overrides only the battery,
 * theme and work-area events it reacts to.
 */
public class EpubDocument extends KJViewerEventListenerBase implements IDocument {
    protected String epubFile;
    protected FBReaderApp epubReader;
    protected AndroidEpubView docRender;
    /**
     * Bound to this document at construction and filled in the constructor; close() clears it.
     */
    protected KJViewerToolPool toolPool = new KJViewerToolPool(this);
    /**
     * Lazy cache of the file's bookmarks: null means not yet loaded; getBookmarks fills it from
     * settingDao, and saveBookmarks writes it back and resets it to null.
     */
    protected List<BookmarkWithContent> bookmarks;
    private KJViewerContextInfo contextInfo;
    protected AndroidKJViewer viewer;
    /**
     * Assigned last in the constructor, after init() has registered the actions that use it, which
     * is why those actions check it for null.
     */
    private AndroidKJViewerEpubSelTool selPanel;

    public EpubDocument(KJViewer viewer, IDocumentRender render) {
        // Both casts require the Android implementations; any other viewer or render type throws
        // ClassCastException here.
        this.viewer = (AndroidKJViewer) viewer;

        docRender = (AndroidEpubView) render;

        // The reader is owned by the render view and shared with it; this document only drives it
        // and drops its reference in close().
        epubReader = docRender.epubReader;

        // 初始化工具池
        IKJViewerTool[] tools = {new KJViewerHtmlDefaultTool(), new AndroidKJViewerDragTool()};
        toolPool.init(tools, 0);

        // Registration is what makes the on-change callbacks below fire; close() removes it again.
        this.viewer.addListener(this);

        // Called with true here, before the reader is configured; init() calls it again with false
        // once configuration is done.
        this.viewer.changeViewBkg(docRender, true);
        // 配置阅读器
        init();
        // 选择操作工具
        selPanel = new AndroidKJViewerEpubSelTool(this);
    }

    /**
     * Registers the action ids FBReader dispatches for the menu, the selection panel and links,
     * then applies battery level, line spacing, bold, text colour and background, and finally
     * shows the book text view.
     */
    private void init() {
        // 注册动作
        epubReader.addAction("menu", new ShowMenuAction(epubReader));
        epubReader.addAction("selectionShowPanel", new SelectionShowPanelAction(epubReader));
        epubReader.addAction("selectionHidePanel", new SelectionHidePanelAction(epubReader));
        epubReader.addAction("processHyperlink", new ProcessHyperlinkAction(epubReader));

        // 电量
        final byte batteryLifePercent = viewer.setting.infoArea.getBatteryLifePercent();
        epubReader.setBatteryLevel(batteryLifePercent);

        // 行间距
        int fontSize = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue();

        // Turns the theme's row gap into FBReader's line-space option, a tenth of a percentage of
        // the font size: rowGap 6 with fontSize 20 gives (600/20 + 100)/10 = 13, and rowGap 0
        // gives 10. The float result is truncated by the int cast.
        int lineSpace = (int) (((float) (viewer.setting.txtTheme.font.rowGap * 100) / (float) fontSize + 100.0F) / 10.0F);

        ZLIntegerRangeOption lineSpaceOption = ZLTextStyleCollection.Instance().getBaseStyle().LineSpaceOption;
        int oldSpace = lineSpaceOption.getValue();

        ZLBooleanOption boldOption = ZLTextStyleCollection.Instance().getBaseStyle().BoldOption;
        // The old bold value is read before the new one is written, so the comparison below can
        // still detect a change.
        boolean oldBond = boldOption.getValue();
        boldOption.setValue(viewer.setting.txtTheme.font.isBold);

        // Relayout is paid for only when spacing or weight changed; clearTextCaches drops cached
        // line layouts, which would otherwise keep the old metrics, and repaint redraws with the
        // new ones.
        if (lineSpace != oldSpace || oldBond != viewer.setting.txtTheme.font.isBold) {
            lineSpaceOption.setValue(lineSpace);

            // 调用clearTextCaches()更改排版信息
            epubReader.clearTextCaches();
            epubReader.getViewWidget().repaint();
        }

        // 字体颜色
        epubReader.getColorProfile().RegularTextOption.setValue(new ZLColor(viewer.setting.txtTheme.font.color));

        // The colour and background are applied every time, with no cache clear, since they do not
        // change line layout.
        viewer.changeViewBkg(docRender, false);
        epubReader.showBookTextView();
    }

    @Override
    public KJViewerContextInfo getContextInfo() {
        return contextInfo;
    }

    @Override
    public void setContextInfo(KJViewerContextInfo info) {
        contextInfo = info;
    }

    @Override
    public void onChangeBatteryInfo(KJViewerEventArgs args) {
        // Mirrors the viewer's battery reading into FBReader so its own status display stays
        // current.
        final byte batteryLifePercent = viewer.setting.infoArea.getBatteryLifePercent();
        epubReader.setBatteryLevel(batteryLifePercent);

        // 是否保持屏幕常亮
        int level = ((ZLAndroidLibrary) ZLAndroidLibrary.Instance()).BatteryLevelToTurnScreenOffOption.getValue();
        // Keeps the wake lock only while the battery is above the turn-screen-off threshold:
        // threshold 50 with battery 60 holds it, battery 50 or lower releases it.
        epubReader.switchWakeLock(level < batteryLifePercent);
    }

    @Override
    public void onChangeTheme(KJViewerEventArgs args) {
        // A null or non-quick-adjustment event reapplies the whole theme exactly as init() does; a
        // quick adjustment touches only font size, and only for type 2, so every other type is
        // ignored.
        if (args == null || !(args instanceof KJViewerQuickAdjustmentEventArgs)) {
            // 行间距
            final int fontSize = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue();

            int lineSpace = (int) (((float) (viewer.setting.txtTheme.font.rowGap * 100) / (float) fontSize + 100.0F) / 10.0F);

            final ZLIntegerRangeOption lineSpaceOption = ZLTextStyleCollection.Instance().getBaseStyle().LineSpaceOption;
            final int oldSpace = lineSpaceOption.getValue();

            ZLBooleanOption boldOption = ZLTextStyleCollection.Instance().getBaseStyle().BoldOption;
            boolean oldBond = boldOption.getValue();
            boldOption.setValue(viewer.setting.txtTheme.font.isBold);

            if (lineSpace != oldSpace || oldBond != viewer.setting.txtTheme.font.isBold) {
                lineSpaceOption.setValue(lineSpace);

                // 调用clearTextCaches()更改排版信息
                epubReader.clearTextCaches();
                epubReader.getViewWidget().repaint();
            }

            // 字体颜色
            epubReader.getColorProfile().RegularTextOption.setValue(new ZLColor(viewer.setting.txtTheme.font.color));

            viewer.changeViewBkg(docRender, false);
            epubReader.showBookTextView();
        } else {
            final int type = ((KJViewerQuickAdjustmentEventArgs) args).type;
            if (type == 2) {
                // 字体大小
                final int fontSize = viewer.setting.txtTheme.font.size;
                // Font size changes line breaking, so the text caches must be cleared before
                // repainting.
                ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.setValue(fontSize);

                // 调用clearTextCaches()更改排版信息
                epubReader.clearTextCaches();
                epubReader.getViewWidget().repaint();
            }
        }
    }


    @Override
    public void onChangeWorkAreaSize(KJViewerEventArgs args) {
        // Maps the work-area gaps onto margins: pageHGap0 to left, pageHGap1 to right, pageVGap0
        // to top, pageVGap1 to bottom; showBookTextView then relays the page.
        epubReader.LeftMarginOption.setValue(viewer.setting.workArea.pageHGap0);
        epubReader.RightMarginOption.setValue(viewer.setting.workArea.pageHGap1);
        epubReader.TopMarginOption.setValue(viewer.setting.workArea.pageVGap0);
        epubReader.BottomMarginOption.setValue(viewer.setting.workArea.pageVGap1);

        epubReader.showBookTextView();
    }

    @Override
    public float getPercent() {
        // Fraction of pages read from FBReader's page position: page 5 of 20 gives 0.25. With
        // Total 0 the float division yields NaN. Requires an open document, since epubReader is
        // dereferenced unchecked.
        ZLTextView.PagePosition po = epubReader.getTextView().pagePosition();
        return (float) po.Current / po.Total;
    }

    @Override
    public boolean setPercent(float percent) {
        final ZLTextView.PagePosition po = epubReader.getTextView().pagePosition();
        // Inverse of getPercent, truncated to a whole page: Total 20 and percent 0.25 go to page
        // 5, and 0.99 goes to page 19.
        final int page = (int) (po.Total * percent);
        epubReader.getTextView().gotoPage(page);
        epubReader.showBookTextView();
        return true;
    }

    /**
     * @return 段落索引 * 10^10 + 元素索引 * 10^6 + 字符索引
     */
    @Override
    public long getCurPos() {
        // Uses the start cursor, so the position is the first word on the visible page.
        final ZLTextWordCursor cursor = epubReader.getTextView().getStartCursor();
        final int paragraphIndex = cursor.getParagraphIndex();
        final int elementIndex = cursor.getElementIndex();
        final int charIndex = cursor.getCharIndex();
        // 段落部分
        final long paragraphCodes = ((long) paragraphIndex) * 10000000000L;
        // 元素部分
        final long sentenceCodes = ((long) elementIndex) * 1000000L;
        // 字符部分
        final int wordCodes = charIndex;
        return paragraphCodes + sentenceCodes + wordCodes;
    }

    /**
     * 定位阅读坐标
     */
    @Override
    public boolean setCurPos(long proStatus) {
        // Unpacks the getCurPos encoding: 120003000007 gives paragraph 120003000007/10^10 = 12,
        // element 3000007/10^6 = 3, character 7.
        final int paragraphIndex = (int) (proStatus / 10000000000L);
        final int elementIndex = (int) (proStatus % 10000000000L / 1000000L);
        final int charIndex = (int) (proStatus % 1000000L);
        epubReader.BookTextView.gotoPosition(paragraphIndex, elementIndex, charIndex);
        epubReader.showBookTextView();
        return true;
    }

    public long getContentLength() {
        // Length is counted in laid-out pages, not characters, so it changes whenever font or
        // margins change the layout.
        return epubReader.getTextView().pagePosition().Total;
    }

    /**
     * 开始进入选择模式
     */
    public void onCmd_SelMode() {
        // Starts a selection by faking a long-press gesture across the middle line of the page,
        // from the left margin to the right text edge; press, move and release are sent in that
        // order, as a real finger would produce them.
        final FBView bookTextView = epubReader.getTextView();
        final FBView textView = bookTextView;
        if (textView == null) {
            return;
        }

        final int midY = textView.getContextHeight() / 2;

        // 选择文字信息
        final int x = textView.getLeftMargin();
        final int y = midY;

        final int x2 = textView.getContextWidth() - textView.getRightMargin();

        // 刚进入的时候有一个长按事件
        textView.onFingerLongPress(x, y);
        textView.onFingerMoveAfterLongPress(x2, y);
        textView.onFingerReleaseAfterLongPress(x2, y);
    }


    /**
     * 选择的面板显示
     */
    public class SelectionShowPanelAction extends FBAction {

        /**
         * Runs when FBReader dispatches the "selectionShowPanel" id registered in init().
         */
        public SelectionShowPanelAction(FBReaderApp fbreader) {
            super(fbreader);
        }

        @Override
        protected void run(Object... params) {
            if (selPanel != null) {
                selPanel.initFloatingPanel();
            }
        }
    }

    /**
     * 选择的面板隐藏
     */
    public class SelectionHidePanelAction extends FBAction {

        /**
         * Runs when FBReader dispatches the "selectionHidePanel" id registered in init().
         */
        public SelectionHidePanelAction(FBReaderApp fbreader) {
            super(fbreader);
        }

        @Override
        protected void run(Object... params) {
            if (selPanel != null) {
                selPanel.clearFloatingPanel();
            }
        }
    }

    /**
     * 选择的内容
     */
    public String getSelectText() {
        // After close() epubReader is null, so this returns null instead of throwing.
        if (epubReader == null || epubReader.getTextView() == null) {
            return null;
        }
        return epubReader.getTextView().getSelectedText();

    }

    public int getSelectStartY() {
        // Unlike getSelectText, these selection accessors and clearSelection have no null check
        // and need an open reader.
        return epubReader.getTextView().getSelectionStartY();
    }

    public int getSelectEndY() {
        return epubReader.getTextView().getSelectionEndY();
    }

    /**
     * 清除文字选择
     */
    public void clearSelection() {
        epubReader.getTextView().clearSelection();
    }

    /**
     * @param fullFile 文件路径
     * @param bm       要定位的阅读坐标
     */
    public boolean open(String fullFile, final Bookmark bm) {
        // An empty path fails immediately and leaves the current file unchanged.
        if (StringUtil.isEmpty(fullFile)) {
            return false;
        }

        this.epubFile = fullFile;
        // A one-element array lets the anonymous thread report failure, since captured locals must
        // be effectively final.
        final boolean[] failed = {false};

        // 解析epub
        Thread thread = new Thread() {
            @Override
            public void run() {
                ZLTextFixedPosition po = null;
                // EpubDocument.this is needed because the local epubFile shadows the field holding
                // the path.
                ZLPhysicalFile epubFile = new ZLPhysicalFile(new File(EpubDocument.this.epubFile));
                try {
                    org.geometerplus.fbreader.book.Book epubBook = new org.geometerplus.fbreader.book.Book(epubFile);

                    // Without a bookmark po stays null and the reader opens at its own default
                    // position; otherwise txtPos is unpacked exactly as in setCurPos.
                    if (bm != null) {
                        final int paragraphIndex = (int) (bm.txtPos / 10000000000L);
                        final int elementIndex = (int) (bm.txtPos % 10000000000L / 1000000L);
                        final int charIndex = (int) (bm.txtPos % 1000000L);
                        po = new ZLTextFixedPosition(paragraphIndex, elementIndex, charIndex);
                    }

                    // the title (the contents entry of the page) is known once the book is read
                    epubReader.openBook(epubBook, po, new Runnable() {
                        @Override
                        public void run() {
                            viewer.updateInfoArea(false, true);
                        }
                    });
                } catch (BookReadingException e) {
                    // Only BookReadingException sets the flag; the result is read from this array
                    // after the join.
                    failed[0] = true;
                }
            }
        };
        thread.start();
        try {
            // join makes open synchronous for the caller; if the wait is interrupted, the
            // interrupt flag is restored and the flag is returned as it stands at that moment.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return !failed[0];
    }

    @Override
    public CharSequence getFullPath() {
        return epubFile;
    }

    @Override
    public CharSequence getRealPath() {
        // epub 的真实路径就是文档的路径
        return epubFile;
    }

    @Override
    public boolean isOpen() {
        // True from construction until close(), because the reader reference is set in the
        // constructor, not by open().
        return epubReader != null;
    }

    @Override
    public String getInnerFile(String fullPath) {
        return null;
    }

    @Override
    public boolean close() {
        // Returns true only for the first call on an open document: it leaves scroll mode, closes
        // the reader window, clears tools, unregisters the listener and nulls the references,
        // after which isOpen() is false.
        boolean f = false;

        if (isOpen()) {
            f = true;

            // 返回正常模式
            if (!isNormalMode()) {
                stopScroll();
            }

            epubReader.closeWindow();

            toolPool.clear();

            if (viewer != null) {
                viewer.removeListener(this);
            }
            docRender = null;
            epubFile = null;
            epubReader = null;
        }

        return f;
    }

    @Override
    public CharSequence getFormatName() {
        return "EPUB";
    }

    @Override
    public int getDocType() {
        // The same type number openHtmlDocument passes to viewer.createDocument.
        return 4;
    }

    @Override
    public boolean openPrevFile() {
        return false;
    }

    @Override
    public boolean openNextFile() {
        return false;
    }

    @Override
    public boolean isEof() {
        final ZLTextView.PagePosition pos = epubReader.getTextView().pagePosition();
        // The end is reported only when the current page equals the total. Pages count from 1 (0
        // when nothing is laid out), so isBof requires page 1 or less.
        return pos.Current == pos.Total;
    }

    @Override
    public boolean isBof() {
        final int current = epubReader.getTextView().pagePosition().Current;
        return (current <= 1);
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return getFileInfo();
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        InnerFileInfo info = null;
        // Builds the entry the same way getFileInfo does, with the TOC paragraph index as path, so
        // it can be matched against getInnerFiles() entries.
        final TOCTree tree = epubReader.getCurrentTOCElement();
        if (tree != null) {
            info = new InnerFileInfo();
            info.title = tree.getText();
            info.innerFilePath = Integer.toString(tree.getReference().ParagraphIndex);
            info.isLeafNode = true;
        }
        return info;
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return -1;
    }

    @Override
    public boolean openInnerFile(String innerFile, Bookmark bm) {
        return false;
    }

    @Override
    public boolean openNextInnerFile() {
        return false;
    }

    @Override
    public boolean openPrevInnerFile() {
        return false;
    }

    @Override
    public boolean isCompositeFile() {
        // 可以理解为目录文件
        return true;
    }

    @Override
    public boolean isNetFile() {
        // 本地文件
        return false;
    }

    @Override
    public BookmarkWithContent getBookmark() {
        if (isOpen()) {
            // 得到当前阅读位置的书签信息
            org.geometerplus.fbreader.book.Bookmark bookmark = epubReader.createBookmark(36, false);
            if (bookmark != null) {
                String text = bookmark.getText();
                final int paragraphIndex = bookmark.getParagraphIndex();
                final int elementIndex = bookmark.getElementIndex();
                final int charIndex = bookmark.getCharIndex();
                // 段落部分
                final long paragraphCodes = ((long) paragraphIndex) * 10000000000L;
                // 元素部分
                final long sentenceCodes = ((long) elementIndex) * 1000000L;
                // 字符部分
                final int wordCodes = charIndex;

                long curPos = paragraphCodes + sentenceCodes + wordCodes;
                BookmarkWithContent bookmarkWithContent = new BookmarkWithContent(curPos, text);
                // 保存当前阅读进度
                float percent = getPercent();
                // The page fraction is stored alongside, so progress can be shown without
                // reopening the book.
                bookmarkWithContent.percent = percent;

                return bookmarkWithContent;
            }
        }

        return null;
    }

    @Override
    public boolean addBookmark(BookmarkWithContent bookmark, boolean needSave) {
        if (isOpen()) {
            // The position must be unique: a bookmark whose txtPos is already present is rejected
            // with false. Adding only changes the in-memory cache; saveBookmarks persists it.
            List<BookmarkWithContent> bookmarks = getBookmarks();
            if (bookmarks != null) {
                // 查询是否存在相同的位置
                for (BookmarkWithContent book : bookmarks) {
                    if (book.txtPos == bookmark.txtPos) {
                        return false;
                    }
                }
                bookmarks.add(bookmark);
                return true;
            }
        }
        return false;
    }

    @Override
    public List<BookmarkWithContent> getChapters() {
        return null;
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return getFileInfo();
    }

    /**
     * Flattens the book's TOC into a pre-order list by walking each item ZLTreeFileInfo exposes
     * for the root tree. Returns null, not an empty list, when that count is zero.
     */
    private List<InnerFileInfo> getFileInfo() {
        List<InnerFileInfo> tmpFileList = null;
        final TOCTree tree = epubReader.Model.TOCTree;
        ZLTreeFileInfo fileInfo = new ZLTreeFileInfo(tree);
        int cnt = fileInfo.getCount();
        if (cnt > 0) {
            tmpFileList = new ArrayList<InnerFileInfo>();
            for (int i = 0; i < cnt; i++) {
                TOCTree treeChild = (TOCTree) fileInfo.getItem(i);
                TOCTreeToFileInfo(tmpFileList, treeChild);
            }
        }
        return tmpFileList;
    }

    /**
     * Pre-order: a node is added before its subtrees, so chapter A with sections A1 and A2
     * followed by B yields A, A1, A2, B. Both branches mark the entry as a leaf, and its path is
     * the paragraph index as a string.
     */
    private void TOCTreeToFileInfo(List<InnerFileInfo> tmpFileList, TOCTree tree) {
        List<TOCTree> tocTreeList = tree.subtrees();
        int size = tocTreeList.size();
        if (size > 0) {
            InnerFileInfo fileInfo = new InnerFileInfo();
            fileInfo.title = tree.getText();
            fileInfo.innerFilePath = Integer.toString(tree.getReference().ParagraphIndex);
            fileInfo.isLeafNode = true;
            tmpFileList.add(fileInfo);

            for (int i = 0; i < size; i++) {
                TOCTree treeChild = tocTreeList.get(i);
                TOCTreeToFileInfo(tmpFileList, treeChild);
            }
        } else {
            InnerFileInfo fileInfo = new InnerFileInfo();
            fileInfo.title = tree.getText();
            fileInfo.innerFilePath = Integer.toString(tree.getReference().ParagraphIndex);
            fileInfo.isLeafNode = true;
            tmpFileList.add(fileInfo);
        }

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
    public void saveBookmarks(boolean queryFirst) {
        if (bookmarks != null) {
            // Writes the cache under the file path, then drops it so the next getBookmarks reloads
            // from storage.
            viewer.settingDao.saveFileBookmarks((String) getFullPath(), false, bookmarks);
            bookmarks = null;
        }
    }

    @Override
    public List<BookmarkWithContent> getBookmarks() {
        // 加载书签
        if (isOpen()) {
            // Loads at most once per cache lifetime; the same list object is returned and mutated
            // by addBookmark.
            if (bookmarks == null) {
                bookmarks = viewer.settingDao.loadFileBookmarks((String) getFullPath(), false);
            }
            return bookmarks;
        }
        return null;
    }

    @Override
    public boolean prevPage() {
        if (isOpen()) {
            // Page turning is delegated to FBReader's named actions; the result is true even when
            // the document is closed.
            epubReader.runAction("previousPage", new Object[]{null});
        }
        return true;
    }

    @Override
    public boolean nextPage() {
        if (isOpen()) {
            epubReader.runAction("nextPage", new Object[]{null});
        }
        return true;
    }


    @Override
    public void draw(IDisplay d, Rect rDraw, Rect rc) {
        IDocumentRender render = getDocRender();
        if (render != null) {
            render.draw(d, this, rDraw, rc);
        }
    }

    @Override
    public byte getWidth(char w) {
        return 0;
    }

    public boolean openInnerFile(String innerFile, org.geometerplus.fbreader.book.Bookmark epubBookmark) {
        return true;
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

    @Override
    public boolean onViewerCmd(int cmd) {
        boolean f = true;

        // Returns true for commands it handled, false for unknown ones; 136 is acted on but still
        // reports false.
        switch (cmd) {
            case 122: {
                onCmd_PrevChapter();
            }
            break;

            case 121: {
                onCmd_NextChapter();
            }
            break;

            case 105: {
                openPrevFile();
            }
            break;

            case 106: {
                openNextFile();
            }
            break;
            case 136: {
                f = false;
                // 切换翻页动画
                if (epubReader.PageTurningOptions.Animation_2.getValue().equals(ZLView.Animation.curl)) {
                    epubReader.PageTurningOptions.Animation_2.setValue(ZLView.Animation.slide);
                } else {
                    epubReader.PageTurningOptions.Animation_2.setValue(ZLView.Animation.curl);
                }
            }
            break;
            case 131: {
                onCmd_SelMode();
            }
            break;

            default:
                f = false;
                break;

        }

        return f;
    }

    @Override
    public boolean viewerCmdIsEnable(int cmd) {
        // The first group is always enabled; the second depends on isCompositeFile(), which this
        // class always answers true; every other command is disabled.
        boolean f = true;

        switch (cmd) {
            case 100:
            case 104:
            case 105:
            case 106:
            case 116:
            case 117:
            case 170:
            case 171:
                break;


            case 111:
            case 118:
            case 121:
            case 122:
            case 130:
                f = isCompositeFile();
                break;

            default:
                f = false;
                break;
        }

        return f;
    }


    @Override
    public boolean onKeyDown(int key) {
        // No key is handled here, so both key callbacks always return false and leave keys to the
        // viewer.
        boolean f = true;
        switch (key) {
            default:
                f = false;
                break;
        }
        return f;
    }

    @Override
    public boolean onKeyUp(int key) {
        boolean f = true;
        switch (key) {
            default:
                f = false;
                break;
        }
        return f;
    }

    @Override
    public void onTimer(int type) {
    }

    @Override
    public int[] getActiveToolbar() {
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

    /**
     * Accepts only paths whose extension is EPUB in any case; the document comes from the viewer's
     * factory for type 4, and null is returned for an empty path, another extension or a failed
     * open.
     */
    public static EpubDocument openHtmlDocument(KJViewer viewer, String fullFile, Bookmark bookmark) {
        EpubDocument bl = null;

        if (!StringUtil.isEmpty(fullFile)) {
            KJFileUrl fileUrl = KJFileUrl.parse(fullFile);
            String ext = FileInfo.getFileExeName(fileUrl.filePath);
            if (ext != null && ext.equalsIgnoreCase("EPUB")) {
                bl = (EpubDocument) viewer.createDocument(4);
                if (bl.open(fileUrl.filePath, bookmark)) {
                    return bl;
                }
                bl = null;
            }
        }

        return bl;
    }

    /**
     * Leaves auto-scroll only when the viewer's text setting says it is not already in normal
     * mode.
     */
    @Override
    public void setNormalMode() {
        if (!isNormalMode()) {
            stopScroll();
        }
    }

    @Override
    public boolean isNormalMode() {
        return viewer.setting.txtSetting.isNormalMode();
    }


    /**
     * No body here; stopScroll and startScroll call it before announcing the scroll-mode change.
     */
    protected void enableAutoScrollPage(boolean enable) {

    }

    @Override
    public void stopScroll() {
        enableAutoScrollPage(false);
        // The mode is switched before the event fires, so listeners see normal mode.
        viewer.setting.txtSetting.setNormalMode();
        viewer.fireChangeScrollModeEvent(null);
    }


    @Override
    public void startScroll() {
        enableAutoScrollPage(true);
        viewer.fireChangeScrollModeEvent(null);
    }

    /**
     * 下一章节
     */
    public boolean onCmd_NextChapter() {
        // Finds the current TOC entry in the flat list by comparing paragraph-index strings, then
        // jumps to the start of the next entry. Paragraphs [0, 40, 95] with current 40 give index
        // 1, then paragraph 95. On the last entry, or when no entry matches (index ends at size),
        // nothing moves. Returns true whenever a current TOC element exists.
        boolean f = false;

        TOCTree currentTOCElement = epubReader.getCurrentTOCElement();
        if (currentTOCElement != null) {
            String chapterIndex = Integer.toString(currentTOCElement.getReference().ParagraphIndex);
            List<InnerFileInfo> fileList = getFileInfo();
            int indexFile = 0;
            int size = fileList.size();
            for (Iterator<InnerFileInfo> iterator = fileList.iterator(); iterator.hasNext(); ) {
                InnerFileInfo innerFileInfo = iterator.next();
                if (chapterIndex.equalsIgnoreCase(innerFileInfo.innerFilePath)) {
                    break;
                }

                indexFile++;
            }
            if (indexFile >= 0 && indexFile < size - 1) {
                indexFile++;
                int chapter = Integer.parseInt(fileList.get(indexFile).innerFilePath);
                epubReader.BookTextView.gotoPosition(chapter, 0, 0);
                epubReader.showBookTextView();
            }
            f = true;
        }
        return f;
    }


    /**
     * 上一章节
     */
    public boolean onCmd_PrevChapter() {
        boolean f = false;

        TOCTree currentTOCElement = epubReader.getCurrentTOCElement();
        if (currentTOCElement != null) {
            String chapterIndex = Integer.toString(currentTOCElement.getReference().ParagraphIndex);
            List<InnerFileInfo> fileList = getFileInfo();
            int indexFile = 0;
            int size = fileList.size();
            for (Iterator<InnerFileInfo> iterator = fileList.iterator(); iterator.hasNext(); ) {
                InnerFileInfo innerFileInfo = iterator.next();
                if (chapterIndex.equalsIgnoreCase(innerFileInfo.innerFilePath)) {
                    break;
                }

                indexFile++;
            }
            // Moves back only from an entry after the first; the first entry or no match leaves
            // the position unchanged.
            if (indexFile > 0 && indexFile < size) {
                indexFile--;
                int chapter = Integer.parseInt(fileList.get(indexFile).innerFilePath);
                epubReader.BookTextView.gotoPosition(chapter, 0, 0);
                epubReader.showBookTextView();
            }
            f = true;
        }
        return f;
    }

    public class ShowMenuAction extends FBAction {

        public ShowMenuAction(FBReaderApp fbreader) {
            super(fbreader);
        }

        @Override
        protected void run(Object... params) {
            // The "menu" action id registered in init() is forwarded to the viewer as command 120.
            viewer.onViewerCmd(120);
        }
    }
}

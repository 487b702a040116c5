/*
 * Presents a plain-text or composite book as paged text. A TextStreamReader holds the read
 * position, and a TextPage holds the lines on screen. Page turns read forward or backward from the
 * stream and keep a stack of earlier page starts, so stepping back repeats exact pages. The scroll
 * modes (line, pixel, drop, drag and auto) rebuild the page line by line through autoScrollImpl.
 * Chapters, bookmarks and annotations are loaded lazily through the viewer's setting DAO. Screen
 * hit tests map coordinates to text positions for links, annotations and selection. Callers must
 * open through open, openFile or openTextDocument before navigating, and nothing may be called
 * after close.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtSelTool;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TextDocument extends KJViewerEventListenerBase implements ITextDocument {

  /**
   * Built with this document as owner; initToolPool fills it from the constructor, and close
   * clears it and sets it to null.
   */
  protected KJViewerToolPool toolPool = new KJViewerToolPool(this);
  /**
   * Its current position is where the next readNextPage starts, so most navigation sets a bookmark
   * on it before reading.
   */
  protected TextStreamReader analyzer = new TextStreamReader();
  protected KJViewer viewer;
  /**
   * Start bookmarks of pages left through nextPage. prevPage pops these first so going back shows
   * exactly the earlier pages. It is cleared whenever the position jumps or scrolling changes page
   * boundaries.
   */
  protected Stack<Bookmark> hisPages = new Stack<Bookmark>();
  /**
   * scroll pixel mode, when reach the eof, will scoll to next chapter
   **/
  public static boolean scrollToNextChapter;
  /**
   * Loaded lazily by getBookmarks and set to null after saveBookmarks, so the next read reloads
   * from storage.
   */
  protected List<BookmarkWithContent> bookmarks;
  /**
   * Either the analyzer's own chapter list or one loaded from storage; chaptersIsModified records
   * whether saveChapters must write it back.
   */
  protected List<BookmarkWithContent> chapters;
  protected Annotations annotations;
  protected IDocumentRender docRender;
  private KJViewerContextInfo contextInfo;
  protected TextPage page;
  private boolean chaptersIsModified = false;
  /**
   * Scratch bookmark overwritten by setPercent, setCurPos and the inner-file navigation, so its
   * contents must not be kept across calls.
   */
  private Bookmark bm = new Bookmark();
  private TextRange txtSelection;
  /**
   * Out-parameter for hitWord: index 0 receives the hit character's index within the returned
   * line.
   */
  private int[] hitInfo = new int[2];
  /**
   * Scratch objects reused on every hit test and scroll step; pt is overwritten by
   * calcFirstLinePos each time.
   */
  private Point pt = new Point();
  private Rect updateRect = new Rect();
  private ScrollResult sr = new ScrollResult();
  private TextAutoScrollTask autoScrollTask = null;
  private DragScrollTask dragScrollTask = null;
  /**
   * Lines read backwards for upward drag scrolling, kept so repeated small upward drags need not
   * re-read the previous page.
   */
  private PrevScrollCache scrollCache = new PrevScrollCache();
  /**
   * Cached info-area text; onChangeInfo sets it to null so getInfo rebuilds it.
   */
  private String infoStr;
  /**
   * Counts blank pixel steps taken after end of file in autoScroll; startScroll resets it, and
   * reaching 2 triggers the stop path.
   */
  private int scrollEndIndex = 0;

  private boolean txtIsInReading = false;//true正在看文本类的书文件
  /**
   * 滑屏到下一章是否停止
   */
  private boolean scrollNextChapterStop;

  /**
   * Registers as a viewer listener, which close undoes, and creates the default and selection
   * tools.
   */
  public TextDocument(KJViewer viewer, IDocumentRender drawer) {
    this.viewer = viewer;
    this.docRender = drawer;
    this.page = new TextPage();
    this.viewer.addListener(this);

    initToolPool();
  }

  public void setReadingFlag(boolean isRead) {
    txtIsInReading = isRead;
  }

  public boolean getReadingFlag() {
    return this.txtIsInReading;
  }

  /**
   * 滑屏是否停止到下一章
   *
   * @param scrollToNextChapterStop true为停止，false继续滑屏
   */
  public void setScrollNextChapterStop(boolean scrollToNextChapterStop) {
    this.scrollNextChapterStop = scrollToNextChapterStop;
  }

  public final TextPage getPage() {
    return page;
  }

  /**
   * Built lazily from the info-area setting and reused until onChangeInfo invalidates it.
   */
  public final String getInfo() {
    if (infoStr == null) {
      infoStr = viewer.setting.infoArea.toString();
    }
    return infoStr;
  }

  protected void initToolPool() {
    IKJViewerTool[] tools = {new KJViewerTxtDefaultTool(), new KJViewerTxtSelTool()};
    toolPool.init(tools, 0);
  }

  /**
   * Looks up the tool named in global settings, and falls back to "Text.PanTool" when that name is
   * not found in the pool.
   */
  public void setDefaultTool() {
    if (this.toolPool != null) {
      IKJViewerTool tool = toolPool.findByName(viewer.setting.globSetting.txtDefaultToolName);
      if (tool == null) {
        tool = toolPool.findByName("Text.PanTool"); //默认默认工具为text的PanTool
      }

      toolPool.setActiveTool(tool);
    }
  }

  @Override
  public KJViewerContextInfo getContextInfo() {
    return this.contextInfo;
  }

  @Override
  public void setContextInfo(KJViewerContextInfo info) {
    this.contextInfo = info;
  }

  @Override
  public float getPercent() {
    if (isOpen()) {
      Bookmark bm = page.getBookmark();
      if (bm != null) {
        return (float) bm.txtPos / analyzer.getTextLength();
      }
    }
    return 0;
  }

  @Override
  public boolean setPercent(float p) {
    // An exact match with the current percent returns at once. 0 goes to the start. 1 goes to the
    // end and then steps back one page, so the last full page is shown. Other values are scaled
    // and snapped by adjustBookmark: 0.5 of 10000 gives 5000 before snapping. Returns false when
    // snapping or the backward step fails.
    boolean flag = true;
    if (getPercent() == p) {
      return true;
    }

    if (p == 0.0f) {
      setCurPos(0);
    } else if (p == 1.0f) {
      setCurPos(analyzer.getTextLength());
      flag = prevPage();
    } else {
      long pos = analyzer.getTextLength();
      pos = analyzer.getTextLength();
      bm.txtPos = (long) ((float) pos * p);
      if (analyzer.adjustBookmark(bm)) {
        setCurPos(bm.txtPos);
      } else {
        flag = false;
      }
    }

    return flag;
  }

  @Override
  public long getCurPos() {
    if (isOpen()) {
      Bookmark bookmark = page.getBookmark();
      if (bookmark != null) {
        return bookmark.txtPos;
      }
    }

    return 0;
  }

  @Override
  public boolean setCurPos(long pos) {
    boolean flag = false;
    bm.txtPos = pos;

    if (isOpen() && analyzer.setBookmark(bm)) {
      page.clear();
      hisPages.clear();
      nextPage();

      flag = true;
    }

    return flag;
  }

  @Override
  public CharSequence getFullPath() {
    return analyzer.getFullPath();
  }

  @Override
  public CharSequence getRealPath() {
    return analyzer.getRealPath();
  }

  @Override
  public boolean isOpen() {
    return analyzer == null ? false : analyzer.isOpen();
  }

  @Override
  public boolean close() {
    viewer.removeListener(this);
    docRender = null;
    toolPool.clear();
    toolPool = null;

    if (!isOpen()) {
      return false;
    }

    if (!isNormalMode()) {
      stopScroll();
    }

    releaseResource();
    return true;
  }

  /**
   * Nulls the page, analyzer and viewer, so the object cannot be used again after close.
   */
  private void releaseResource() {
    page.clear();
    page = null;

    hisPages.clear();
    hisPages = null;
    txtSelection = null;
    if (bookmarks != null) {
      this.bookmarks.clear();
    }
    bookmarks = null;
    chapters = null;
    annotations = null;
    sr = null;

    docRender = null;

    scrollCache = null;

    analyzer.close();
    analyzer = null;

    viewer = null;
  }

  @Override
  public CharSequence getFormatName() {
    return analyzer.getTextFile().getFormatName();
  }

  @Override
  public int getDocType() {
    return 1;
  }

  static int lines = 0;

  /**
   * Asks the file factory for the neighbouring file of the same document type and opens it
   * asynchronously; returns false when closed or when no such file exists.
   */
  @Override
  public boolean openNextFile() {
    if (isOpen()) {
      String curfile = (String) getRealPath();
      curfile = KJFileFactory.getNextFile(getDocType(), curfile);
      if (curfile != null) {
        return viewer.asyncOpenFile(curfile, 109);
      }
    }
    return false;
  }

  @Override
  public boolean openPrevFile() {
    if (isOpen()) {
      String curfile = (String) getRealPath();
      curfile = KJFileFactory.getPrevFile(getDocType(), curfile);
      if (curfile != null) {
        return viewer.asyncOpenFile(curfile, 109);
      }
    }
    return false;
  }

  @Override
  public void saveChapters() {
    if (canBuildChapters() && chaptersIsModified) {
      IViewerSettingDao dao = viewer.settingDao;
      String fn = (String) this.getFullPath();
      List<BookmarkWithContent> cs = this.chapters;
      if (dao != null) {
        dao.saveFileBookmarks(fn, true, cs);
      }
      chaptersIsModified = false;
    }
  }

  @Override
  public void saveBookmarks(boolean isOnline) {

    if (bookmarks != null) {
      if (isOnline) {
        viewer.settingDao.saveOnlineBookMarks(ApplicationInfo.readBookId, this.bookmarks);
      } else {
        viewer.settingDao.saveFileBookmarks((String) this.getFullPath(), false, this.bookmarks);
      }
      this.bookmarks = null;
    }
  }

  @Override
  public List<InnerFileInfo> getInnerFiles() {
    if (!isOpen()) {
      return null;
    } else {
      return analyzer.getTextFile().getInnerFiles();
    }
  }

  @Override
  public InnerFileInfo getCurOpenInnerFile() {
    if (!isOpen()) {
      return null;
    } else {
      return analyzer.getTextFile().getCurOpenInnerFile();
    }
  }

  @Override
  public int getCurOpenInnerFileIndex() {
    if (!isOpen()) {
      return -1;
    } else {
      return analyzer.getTextFile().getCurOpenInnerFileIndex();
    }
  }

  @Override
  public boolean openNextInnerFile() {
    boolean flag = false;

    if (!isOpen() || isSelectionMode()) {
      return flag;
    } else if (isCompositeFile()) {
      InnerFileInfo o = analyzer.getTextFile().getNextInnerFile();
      if (o != null) {
        KJFileUrl url = new KJFileUrl((String) this.getRealPath(), o.innerFilePath);
        String fullPath = url.makeFullPath();
        if (viewer.isChmFormat() || viewer.isFormat("KOT") || viewer.isFormat("EPUB") || viewer.isFormat("EPUB2")) {
          bm.txtPos = 0;
          return viewer.asyncOpenFile(fullPath, bm, 106);
        }
        return viewer.asyncOpenFile(fullPath, 106);
      }
    } else {
      //text
      BookmarkWithContent bm = getBookmark();
      List<BookmarkWithContent> cs = getChapters();
      if (cs != null && bm != null) {
        // Takes the first chapter in list order whose start lies beyond the current page start;
        // with chapters in ascending order that is the next chapter.
        for (BookmarkWithContent cbm : cs) {
          if (cbm.txtPos > bm.txtPos) {
            getViewer().jumpToBm(cbm);
            return true;
          }
        }
      }
    }

    return flag;
  }

  @Override
  public boolean openPrevInnerFile() {
    return openPrevInnerFile(false, 105);
  }

  /**
   * For CHM and EPUB, a zeroed bookmark is passed only when sync is false; KOT always passes a
   * null bookmark; other formats pass none.
   */
  public boolean openPrevInnerFile(boolean sync, int cmdCode) {
    boolean flag = false;

    if (!isOpen() || isSelectionMode()) {
      return flag;
    } else if (isCompositeFile()) {
      InnerFileInfo o = analyzer.getTextFile().getPrevInnerFile();
      if (o != null) {
        KJFileUrl url = new KJFileUrl((String) this.getRealPath(), o.innerFilePath);
        String fullPath = url.makeFullPath();
        if (viewer.isFormat("KOT")) {
          return viewer.asyncOpenFile(fullPath, null, cmdCode);
        }
        if ((viewer.isChmFormat() || viewer.isFormat("EPUB") || viewer.isFormat("EPUB2")) && !sync) {
          bm.txtPos = 0; //chm格式不记录位置
          return viewer.asyncOpenFile(fullPath, bm, cmdCode);
        }
        return viewer.asyncOpenFile(fullPath, cmdCode);
      }
    } else {
      //text
      BookmarkWithContent bm = null;
      BookmarkWithContent temp = getBookmark();
      List<BookmarkWithContent> cs = getChapters();
      if (cs != null && temp != null) {
        // Jumps to the last chapter that starts before the current position. With chapters at 0,
        // 1000 and 5000 and the page at 3000, the loop reaches 5000 and jumps to 1000. At exactly
        // 1000 it jumps to 0. When the first chapter is already at or past the position, it jumps
        // to that chapter.
        for (BookmarkWithContent cbm : cs) {
          if (cbm.txtPos >= temp.txtPos) {
            getViewer().jumpToBm(bm == null ? cbm : bm);
            return true;
          }
          bm = cbm;
        }
        if (bm != null && temp != null && bm.txtPos < temp.txtPos) {
          getViewer().jumpToBm(bm);
          return true;
        }
      }
    }

    return flag;
  }

  @Override
  public boolean openInnerFile(String fullPath, Bookmark bm) {
    boolean flag = false;

    if (!isOpen() || fullPath == null || !isCompositeFile()) {
      return flag;
    }

    txtSelection = null;
    chapters = null;
    viewer.saveReadPos(false);
    if (analyzer.openInnerFile(fullPath, bm.txtPos)) {
      if (!isNormalMode()) {
        stopScroll();
      }
      page.clear();
      hisPages.clear();

      bookmarks = null;
      page.calcLayout(viewer.setting);
      nextPage();
      viewer.fireChangeInnerFile(null);
      flag = true;
    }

    return flag;
  }

  /**
   * When bPageEnd is set, the analyzer is placed at the entry's end and prevPage shows its last
   * page. Unlike the bookmark overload, this one does not save the read position.
   */
  public boolean openInnerFile(String fullPath, boolean bPageEnd) {
    boolean flag = false;

    if (!isOpen() || fullPath == null || !isCompositeFile()) {
      return flag;
    }

    txtSelection = null;
    chapters = null;
    if (analyzer.openInnerFile(fullPath, bPageEnd)) {
      if (!isNormalMode()) {
        stopScroll();
      }
      page.clear();
      hisPages.clear();

      bookmarks = null;
      page.calcLayout(viewer.setting);
      if (bPageEnd) {
        prevPage();
      } else {
        nextPage();
      }
      viewer.fireChangeInnerFile(null);
      flag = true;
    }

    return flag;
  }

  @Override
  public String getInnerFile(String url) {
    if (!isOpen() || url == null || !isCompositeFile()) {
      return null;
    }

    KJFileUrl fu = KJFileUrl.parse(url);
    if (!fu.isValid()) {
      return null;
    } else if (fu.filePath.equalsIgnoreCase((String) this.getRealPath())) {
      return fu.innerFilePath;
    } else {
      return null;
    }
  }

  @Override
  public boolean isCompositeFile() {
    return analyzer.getTextFile().isCompositeFile();
  }

  @Override
  public boolean isNetFile() {
    return false;
  }

  @Override
  public BookmarkWithContent getBookmark() {
    if (!isOpen()) {
      return null;
    } else {
      BookmarkWithContent bm = page.getBookmarkWithContent();
      if (bm == null) {
        bm = new BookmarkWithContent();
      }
      if (getFormatName().equals("KOT")) {
        int size = ((KJTextFileKot) getITextFile()).getOnlineResource().getItemCount();
        if (size > 0) {
          bm.percent = (float) (getCurOpenInnerFileIndex()+1) / size;
        }
        bm.mChapterName = getCurOpenInnerFile().title;
        bm.mChapterIndex = getCurOpenInnerFileIndex();
      } else {
        bm.percent = (float) bm.txtPos / analyzer.getTextLength();
      }

      return bm;
    }
  }

  @Override
  public List<BookmarkWithContent> getBookmarks() {
    if (!isOpen()) {
      return null;
    }
    if (ValueUtil.isListEmpty(bookmarks)) {
      if (viewer.isOnlineBook && ValueUtil.isNotEmpty(viewer.settingDao)) {
        this.bookmarks = viewer.settingDao.loadOnlineBookMarks(ApplicationInfo.readBookId);
      } else {
        this.bookmarks = viewer.settingDao.loadFileBookmarks((String) getFullPath(), false);
      }
    }
    return this.bookmarks;
  }

  @Override
  public List<BookmarkWithContent> getChapters() {
    if (!isOpen()) {
      return null;
    }

    List<BookmarkWithContent> cs = analyzer.getAllChapters();
    if (chapters == null) {
      if (cs != null) {
        chapters = cs;
      } else {
        if (canBuildChapters()) { //可创建章节
          chapters = viewer.settingDao.loadFileBookmarks((String) getFullPath(), true);
        }
      }
      chaptersIsModified = false;
    }
    return chapters;
  }

  @Override
  public List<InnerFileInfo> getCompositeFileChapters() {
    if (!isOpen()) {
      return null;
    }
    return analyzer.getCompositeFileChapters();
  }

  @Override
  public void setChapters(List<BookmarkWithContent> cs) {
    if (cs == null) {
      this.chapters = new ArrayList<BookmarkWithContent>();
    } else {
      this.chapters = cs;
    }
    chaptersIsModified = true;
  }

  @Override
  public boolean addBookmark(BookmarkWithContent bm, boolean checkDup) {
    if (isOpen() && bm != null) {
      List<BookmarkWithContent> bwcs = this.getBookmarks();
      if (bwcs != null) {
        for (BookmarkWithContent temp : bwcs) {
          //比较章节index和位置
          if (temp.mChapterIndex == bm.mChapterIndex && temp.txtPos == bm.txtPos) {
            return false;
          }
        }
        bwcs.add(bm);

        return true;
      }
    }

    return false;
  }

  @Override
  public boolean prevPage() {
    AdvertDisplayManager.getInstance().jumpPage(viewer, false);
    boolean flag = true;
    if (hisPages.size() > 0) {
      AdvertDisplayManager.getInstance().setIfAdPage(viewer, page);
      // 如果存在前一页历史页，则优先读取
      Bookmark bm = hisPages.peek();
      if (analyzer.setBookmark(bm)) {
        hisPages.pop();
        page.clear();
        flag = analyzer.readNextPage(this, page, viewer.setting);
        viewer.updateInfoArea(false, true);
      } else {
        flag = false;
      }
    } else {
      Bookmark bm = null;
      // An empty page has no start bookmark, so the stream's own position is used instead.
      if (page.isEmpty()) {
        bm = analyzer.getStreamCurPos();
      } else {
        bm = page.getBookmark(); // 取上一页的书签
      }

      if (bm != null && !page.isFirstPage()) {
        analyzer.setBookmark(bm);
        TextPage tm = new TextPage();
        tm.copySetting(page);
        flag = analyzer.readPrevPage(this, tm, viewer.setting);
        // 不是首页直接读取页内容, 如果从当前position向前读取页数据未能铺满一页, 那么从当前位置向后读一页数据
        if (!flag && !tm.isFull()) {
          bm.txtPos = 0;
          analyzer.setBookmark(bm);
          tm.clear();
          analyzer.readNextPage(this, tm, viewer.setting);
        }

        page.clear();
        page = tm;
        viewer.updateInfoArea(false, false);
      }
    }

    return flag;
  }

  @Override
  public boolean nextPage() {
    AdvertDisplayManager.getInstance().jumpPage(viewer, true);
    boolean flag = true;

    if (!analyzer.isEof()) {
      TextPage tm = new TextPage();
      tm.copySetting(page);

      // 记录最后一行-保留功能
      if (viewer.setting.txtSetting.isEnableSaveLastLine() && !page.isEmpty()) {
        tm.addLine(page.lines.remove((page.lines.size() - 1)));// 将page中的后一行删除并添加在例一个page的第一行
      }

      Bookmark bm = page.getBookmark();
      page.clear();

      AdvertDisplayManager.getInstance().setIfAdPage(viewer, tm); //设置广告

      // For an advert page the stream is rewound to the start of the page being left before
      // reading into it.
      if (tm.isAdvertPage) { //广告不更新记录
        analyzer.setBookmark(bm);
      }

      flag = analyzer.readNextPage(this, tm, viewer.setting);
      if (bm != null) {
        hisPages.push(bm);
      }

      page = tm;
      viewer.updateInfoArea(false, false);
    } else {
      flag = false;
    }

    return flag;
  }

  public float getNextPagePencent() {
    // Result is the start of the following page as a fraction of the text length, or 0 when
    // closed.
    TextPage tm = new TextPage();
    tm.copySetting(page);
    // Reads into a separate page, so the shown page stays as it is. The stream position is
    // restored afterwards.
    Bookmark cur = analyzer.getStreamCurPos();
    analyzer.readNextPage(this, tm, viewer.setting);
    if (cur != null) {
      analyzer.setBookmark(cur);
    }

    if (isOpen()) {
      Bookmark bm = tm.getBookmark();
      if (bm != null) {
        return (float) bm.txtPos / analyzer.getTextLength();
      }
    }
    return 0;
  }

  @Override
  public void draw(IDisplay dsp, Rect area, Rect clip) {

    //当前工具是否支持定制图纸渲染器
    IDocumentRender sketchesDrawer = null;
    IKJViewerTool curtool = toolPool.getActiveTool();
    if (curtool != null) {
      sketchesDrawer = curtool.getSketchesRender();
    }
    if (sketchesDrawer != null) { //使用当前工具定制渲染器
      sketchesDrawer.draw(dsp, this, area, clip);

    } else { //使用默认分析器渲染器渲染
      //建立超链接索引
      IKJTextFile file = null;
      if (isOpen()) {
        file = analyzer.getTextFile();
        HyperLinks hlinks = file.getHypterLinks();
        page.findLink(hlinks);
        Annotations anotates = this.getAnnotations();
        page.findAnnotation(anotates);

        page.setSelection(this.txtSelection);
      }

      //使用文档渲染器渲染分析器输出
      IDocumentRender txtDrawer = getDocRender();
      if (txtDrawer != null) {
        txtDrawer.draw(dsp, this, area, clip);
      }

      if (autoScrollTask != null) {
        synchronized (autoScrollTask) {
          autoScrollTask.isBusy = false;
        }
      }
      if (dragScrollTask != null) {
        dragScrollTask.scroll();
      }
    }
  }

  @Override
  public byte getWidth(char ch) {
    byte res = 0;
    ITextDocumentRender txrender = (ITextDocumentRender) getDocRender();
    if (txrender != null) {
      res = txrender.getWidth(ch);
    } else {
      res = (byte) viewer.setting.txtTheme.font.size;
    }
    return res;
  }

  @Override
  public IDocumentRender getDocRender() {
    return docRender;
  }

  public boolean isSketchesMode() {
    IDocumentRender sketchesDrawer = null;
    IKJViewerTool curtool = toolPool.getActiveTool();
    if (curtool != null) {
      sketchesDrawer = curtool.getSketchesRender();
    }
    return sketchesDrawer != null;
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
    return viewer.setting.toolbar.txtCmds;
  }

  @Override
  public int[] getActiveToolbarCandiCmds() {
    return viewer.setting.toolbar.getTxtExcludeCmds();
  }

  @Override
  public void resetActiveToolbar() {
    viewer.setting.toolbar.setDefTxtCmds();
  }

  @Override
  public Keyboard getActiveKeyboard() {
    return viewer.setting.txtKeyboard;
  }

  @Override
  public void stopScroll() {
    if (!scrollNextChapterStop) { //非持续滑屏情况下
      scrollToNextChapter = false;
    }

    if (!isNormalMode()) {
      enableAutoScrollPage(false);
      viewer.setting.txtSetting.setNormalMode();

      if (!scrollNextChapterStop) { //非持续滑屏情况下
        adjustPage();
      }
      viewer.fireChangeScrollModeEvent(null);

      if (viewer instanceof AndroidKJViewer && AppManager.getInstance().getPaperMode()) { //设置文本停止滑动之后切换回默认模式
        AndroidKJViewer androidKJViewer = (AndroidKJViewer) viewer;
        androidKJViewer.changePageMode(false);
      }
    }
    scrollNextChapterStop = false;
  }

  @Override
  public void startScroll() {
    scrollEndIndex = 0;

    if (viewer instanceof AndroidKJViewer && AppManager.getInstance().getPaperMode()) {//文本自动滚屏时切换翻页模式
      AndroidKJViewer androidKJViewer = (AndroidKJViewer) viewer;
      androidKJViewer.changePageMode(true);
    }

    setNormalMode();
    viewer.refresh(true, null);

    viewer.setting.txtSetting.startScroll();
    enableAutoScrollPage(true);
    viewer.fireChangeScrollModeEvent(null);
  }

  @Override
  public void setNormalMode() {
    stopScroll();
  }

  @Override
  public boolean isNormalMode() {
    return viewer.setting.txtSetting.isNormalMode();
  }

  protected void enableAutoScrollPage(boolean enable) {
    // Any existing task is stopped before a new one starts, so at most one auto-scroll task is
    // held.
    if (autoScrollTask != null) {
      autoScrollTask.stop();
      autoScrollTask = null;
    }

    if (enable) {
      autoScrollTask = new TextAutoScrollTask(this);
      autoScrollTask.start();
    }
  }

  /**
   * 用户从滚动模式切换到正常模式时,需要对溢出页面进行处理
   */
  protected final void adjustPage() {
    if (isNormalMode() && page.isScrollFull()) {
      Bookmark bm = page.getLastLineBookmark();
      while (page.lines.size() > page.maxLineCount) {
        bm = page.getLastLineBookmark();
        this.page.removeLastLine();
      }
      analyzer.setBookmark(bm);
    }
  }

  @Override
  public boolean onViewerCmd(int viewerCmdIndex) {
    switch (viewerCmdIndex) {
      case 105:
        openPrevFile();
        break;
      case 106:
        openNextFile();
        break;
      case 122:
      case 175: {
        if (viewer.isFormat("ZIP") || viewer.isFormat("RAR")) {
          jumpPrevChapter();
        } else {
          openPrevInnerFile();
        }
      }
      break;
      case 121: {
        if (viewer.isFormat("ZIP") || viewer.isFormat("RAR")) {
          jumpNextChapter();
        } else {
          openNextInnerFile();
        }
      }
      break;
      case 108:
        onCmd_AutoScroll();
        break;
      case 116:
        onCmd_NextPage();
        break;
      case 117:
        onCmd_PrevPage();
        break;
      case 114:
        onCmd_SpeedDown();
        break;
      case 115:
        onCmd_SpeedUp();
        break;
      case 131:
        onCmd_SelMode();
        break;
      default:
        return false;
    }

    return true;
  }

  @Override
  public boolean viewerCmdIsEnable(int viewerCmdIndex) {

    switch (viewerCmdIndex) {
      case 100:
      case 101:
      case 108:
      case 111:
      case 116:
      case 117:
      case 118:
      case 126:
      case 131:
        return !isSelectionMode();
      case 104:
      case 105:
      case 106:
        return true;
      case 114:
      case 115:
        return viewer.setting.txtSetting.isAutoScrollMode();
      case 121:
      case 122:
        if (!isSelectionMode()) {//不在划词模式
          List<BookmarkWithContent> chapters = getChapters();
          if (canBuildChapters() && (chapters == null || chapters.size() <= 0)) {
            //可创建章节但没有章节，不支持上下章功能
            return false;
          }
          return true;
        }
        break;
      case 123:
      case 124:
        return viewer.isFormat("CHM") || viewer.isFormat("EPUB");
      case 130:
        return !isSelectionMode() && isCompositeFile();
    }

    return false;
  }

  public void onCmd_NextPage() {
    // During pixel auto-scroll, unless a chapter-stop is pending, a next-page tap is routed to the
    // speed-down command instead of turning the page.
    if (!isSelectionMode()) {
      KJViewer viewer = this.getViewer();
      if (viewer.setting.txtSetting.isAutoScrollPixelMode() && !scrollNextChapterStop) { //像素滚屏时点击屏幕减速
        onViewerCmd(114);
      } else {
        viewer.aniRefresh(116, null);
      }
    }
  }

  /**
   * During pixel auto-scroll, a previous-page tap is routed to the speed-up command.
   */
  public void onCmd_PrevPage() {
    if (!isSelectionMode()) {
      KJViewer viewer = this.getViewer();
      if (viewer.setting.txtSetting.isAutoScrollPixelMode()) { //像素滚屏时点击屏幕加速
        onViewerCmd(115);
      } else {
        viewer.aniRefresh(117, null);
      }
    }
  }

  public void onCmd_SpeedDown() {

    if (viewer.setting.txtSetting.isAutoScrollPixelMode()) {
      viewer.setting.txtSetting.curScrollMode.scrollPixels--;
      viewer.setting.txtSetting.settingScrollMode.scrollPixels = viewer.setting.txtSetting.curScrollMode.scrollPixels;
      if (viewer.setting.txtSetting.curScrollMode.scrollPixels > viewer.setting.txtTheme.font.size) {
        viewer.setting.txtSetting.curScrollMode.scrollPixels = viewer.setting.txtTheme.font.size;
        viewer.setting.txtSetting.settingScrollMode.scrollPixels = viewer.setting.txtSetting.curScrollMode.scrollPixels;
      }

      if (viewer.setting.txtSetting.curScrollMode.scrollPixels < 1) {
        viewer.setting.txtSetting.curScrollMode.scrollPixels = 1;
        viewer.setting.txtSetting.settingScrollMode.scrollPixels = 1;
      }
    }
  }

  public void onCmd_SpeedUp() {
    // Raises the pixel step by one under the same clamp: with font size 24, a step of 24 rises to
    // 25 and is clamped back to 24.
    if (viewer.setting.txtSetting.isAutoScrollPixelMode()) {
      viewer.setting.txtSetting.curScrollMode.scrollPixels++;
      viewer.setting.txtSetting.settingScrollMode.scrollPixels = viewer.setting.txtSetting.curScrollMode.scrollPixels;

      if (viewer.setting.txtSetting.curScrollMode.scrollPixels > viewer.setting.txtTheme.font.size) {
        viewer.setting.txtSetting.curScrollMode.scrollPixels = viewer.setting.txtTheme.font.size;
        viewer.setting.txtSetting.settingScrollMode.scrollPixels = viewer.setting.txtSetting.curScrollMode.scrollPixels;
      }

      if (viewer.setting.txtSetting.curScrollMode.scrollPixels < 1) {
        viewer.setting.txtSetting.curScrollMode.scrollPixels = 1;
        viewer.setting.txtSetting.settingScrollMode.scrollPixels = 1;
      }
    }
  }

  public void onCmd_SelMode() {
    // Activates the tool named "Text.SelTool", which is the name isSelectionMode checks for.
    if (!isSelectionMode()) {
      IKJViewerTool cur = toolPool.getActiveTool();
      IKJViewerTool t = toolPool.findByName("Text.SelTool");
      if (cur != t) {
        toolPool.setActiveTool(t);
      }
    }
  }

  public void onCmd_AutoScroll() {
    // Block mode is held around the toggle so that autoScroll, which returns early in block mode,
    // takes no step while modes change. Normal and drag modes start scrolling in full screen; any
    // other mode stops it.
    if (!isSelectionMode()) {
      viewer.setBlockMode(true);
      if (viewer.isOpen()) {
        if (viewer.setting.txtSetting.isNormalMode() || viewer.setting.txtSetting.isDragPageMode()) {
          viewer.setFullScreen(true);
          startScroll();
        } else {
          stopScroll();
          viewer.refresh(true, null);
        }
      }
      viewer.setBlockMode(false);
    }
  }

  @Override
  public boolean isEof() {
    return analyzer.isEof();
  }

  @Override
  public boolean isBof() {
    if (!isOpen() || page.isEmpty()) {
      return false;
    }

    Bookmark o = this.getBookmark();
    return (o.txtPos == 0);
  }

  @Override
  public HyperLink hitHyperLink(int cursorX, int cursorY) {
    if (!isOpen()) {
      return null;
    }

    IKJTextFile txtfile = analyzer.getTextFile();
    HyperLinks hlinks = txtfile.getHypterLinks();
    if (hlinks == null) {
      return null;
    }

    hitInfo[0] = 0;
    TextLine line = hitWord(cursorX, cursorY, hitInfo);
    if (line != null) {
      return hlinks.intersect(line.textPos[hitInfo[0]]);
    } else {
      return null;
    }
  }

  @Override
  public boolean jumpToLink(HyperLink alink) {
    if (!isOpen() || alink == null || alink.urlIsEmpty() || alink.isNetworkLink()) {
      return false;
    }

    String url = alink.url;
    String fileName = FileInfo.getFilePathWithoutBookmark(url);
    //获取标签
    String tag = null;
    if (fileName.length() + 1 < url.length()) {
      tag = url.substring(fileName.length() + 1);
    }

    //定位文件
    fileName = fileName.trim();
    boolean isCrtFile = true;
    if (fileName.length() > 0) {
      //是否为当前文件的链接
      fileName = analyzer.getTextFile().getHyperLinkPath(alink);
      if (fileName == null) {
        return false;
      }
      isCrtFile = fileName.equalsIgnoreCase((String) getFullPath());
      if (!isCrtFile) {
        if (!viewer.openFile(fileName, null, 106)) {
          return false;
        }
      }
    }

    //定位到标签
    if (tag != null) {
      HyperLinks hlinks = analyzer.getTextFile().getHypterLinks();
      if (hlinks != null) {
        HyperLink targetLink = hlinks.findByName(tag);
        if (targetLink != null) {
          if (isCrtFile) {
            viewer.saveCurNavigationInfo(false);
          }
          setCurPos(targetLink.range.begin);
          if (isCrtFile) {
            viewer.saveCurNavigationInfo(true);
          }
          viewer.refresh(false, null);
        }
      }
    }

    return true;
  }

  public final TextLine hitWord(int cursorX, int cursorY, int[] info) {
    // Walks the rows from the first line's position, stepping by font height; a row is hit when
    // the cursor lies between its top and top plus font size. It then walks the characters by
    // width plus word gap. Returns null for a cursor between rows or past the end of a line.
    if (!isOpen()) {
      return null;
    }
    page.calcFirstLinePos(pt, page.lines.size(), viewer.setting);
    int h, x;
    int len = page.lines.size();
    TextFont fntTxt = viewer.setting.txtTheme.font;
    for (int i = 0; i < len; i++) {
      h = pt.y + fntTxt.size;
      if (pt.y <= cursorY && cursorY <= h) { //命中行
        x = pt.x;
        TextLine line = page.lines.get(i);
        line.index = i;
        for (info[0] = 0; info[0] < line.size; info[0]++) {
          if (x <= cursorX && cursorX <= (x + line.charWidth[info[0]] + line.wordGap)) {
            return line;
          }
          x += (int) (line.charWidth[info[0]] + line.wordGap);
        }
        break;
      }
      pt.y += fntTxt.getHeight();
    }

    return null;
  }

  //return line may be null
  public final TextLine hitWord2(int cursorX, int cursorY, int[] info) {
    if (!isOpen()) {
      return null;
    }

    page.calcFirstLinePos(pt, page.lines.size(), viewer.setting);

    int h, x;
    int len = page.lines.size();
    TextLine line = null;

    TextFont fntTxt = viewer.setting.txtTheme.font;
    for (int i = 0; i < len; i++) {
      h = pt.y + fntTxt.size;
      if (pt.y <= cursorY && cursorY <= h) { //命中行
        x = pt.x;
        line = page.lines.get(i);
        for (info[0] = 0; info[0] < line.size; info[0]++) {
          if (x <= cursorX && cursorX <= (x + line.charWidth[info[0]] + line.wordGap)) {
            return line;
          }
          x += (int) (line.charWidth[info[0]] + line.wordGap);
        }
        info[0] = line.size - 1;
        break;
      }
      pt.y += fntTxt.getHeight();
    }

    if (line != null && info[0] < 0) {
      return null;
    }
    return line;
  }

  @Override
  public TextRange selectText(int cursorX, int cursorY) {
    if (!isOpen()) {
      return null;
    }

    hitInfo[0] = 0;
    TextLine line = hitWord(cursorX, cursorY, hitInfo);
    if (line == null || line.size <= 0) {
      return null;
    }

    int begin, end;
    end = hitInfo[0];
    if (line.text[end] < 0x100) { //英文或数字
      begin = end;
      while (begin > 0) {
        char ch = line.text[begin - 1];
        if (ch >= 0x100 || TextEncoding.isSpace(ch)) {
          break;
        }
        begin--;
      }

      while (end < line.size - 1) {
        char ch = line.text[end + 1];
        if (ch >= 0x100 || TextEncoding.isSpace(ch)) {
          break;
        }
        end++;
      }
    } else { //中文
      begin = end > 0 ? end - 1 : 0;
      end = (end + 1 < line.size) ? end + 1 : end;
    }

    return new TextRange(line.textPos[begin], line.textPos[end] + 1);
  }

  @Override
  public Annotation hitAnnotation(int cursorX, int cursorY) {
    if (!isOpen()) {
      return null;
    }

    Annotations annotates = this.getAnnotations();
    if (annotates == null) {
      return null;
    }

    hitInfo[0] = 0;
    TextLine line = hitWord(cursorX, cursorY, hitInfo);
    if (line != null) {
      return annotates.intersect(line.textPos[hitInfo[0]]);
    } else {
      return null;
    }
  }

  @Override
  public Annotations getAnnotations() {
    if (!isOpen()) {
      return null;
    }

    if (annotations == null && viewer.settingDao != null) {
      annotations = viewer.settingDao.loadAnnotations((String) getFullPath());
    }

    return annotations;
  }

  @Override
  public void saveAnnotations() {
    if (annotations == null || viewer.settingDao == null) {
      return;
    }

    viewer.saveReadPos(true);
    viewer.settingDao.saveAnnotations((String) getFullPath(), annotations);
  }

  @Override
  public boolean jumpNextChapter() {
    if (!isOpen()) {
      return false;
    }

    BookmarkWithContent bm = this.getBookmark();
    List<BookmarkWithContent> cs = getChapters();
    if (cs != null && bm != null) {
      for (BookmarkWithContent cbm : cs) {
        if (cbm.txtPos > bm.txtPos) {
          getViewer().jumpToBm(cbm);
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public boolean jumpPrevChapter() {
    if (!isOpen()) {
      return false;
    }

    BookmarkWithContent bm = null;
    BookmarkWithContent temp = this.getBookmark();
    List<BookmarkWithContent> cs = getChapters();
    if (cs != null && temp != null) {
      for (BookmarkWithContent cbm : cs) {
        // Same scan as openPrevInnerFile. A position past the last chapter start jumps to that
        // last chapter.
        if (cbm.txtPos >= temp.txtPos) {
          getViewer().jumpToBm(bm == null ? cbm : bm);
          return true;
        }
        bm = cbm;
      }
      if (bm != null && bm.txtPos < temp.txtPos) {
        getViewer().jumpToBm(bm);
        return true;
      }
    }
    return false;
  }

  @Override
  public List<BookmarkWithContent> findAllChapter(char prefix, char postfix) {
    if (!isOpen() || analyzer.isEof()) {
      return null;
    }
    return analyzer.findAllChapter(prefix, postfix);
  }

  /**
   * 是否可创建章节
   *
   * @return true可以 false不可以
   */
  @Override
  public boolean canBuildChapters() {
    if (!isOpen()) {
      return false;
    }
    return getITextFile().canBuildChapters();
  }

  @Override
  public SearchResult search(Bookmark bm, String key, SearchCallback forecall) {
    return search(bm, 0, key, forecall);
  }

  @Override
  public SearchResult search(Bookmark bm, int charDelta, String key, SearchCallback forecall) {
    if (!isOpen()) {
      return SearchResult.NoFound;
    }

    analyzer.setBookmark(bm);
    if (analyzer.isEof() || charDelta < 0) {
      return SearchResult.NoFound;
    }

    return analyzer.search(charDelta, key, forecall);
  }

  @Override
  public boolean autoScroll(int lines) {
    if (!isOpen() || isNormalMode() || viewer.isBlockMode()) {
      return false;
    }

    scrollToNextChapter = true;//开启滑动到下一章:pixel模式跳到下一章不停止滑动
    boolean notifyToUI = true;
    ViewerSetting setting = viewer.setting;
    if (isEof() && setting.txtSetting.curScrollMode.scrollMode != 5
        && lines >= 0 && viewer.setting.txtSetting.isScrollPixelMode()) { //pixel模式下实现平滑过渡
      if (scrollEndIndex == 2) {//2次移动之后则跳过下一章
        scrollNextChapterStop = true;
        viewer.onViewerCmd(116);
        stopScroll();
        return true;
      }
      endPageScrollNextPixel(updateRect);
      viewer.refresh(true, updateRect);
      scrollEndIndex++;
      notifyToUI = false;
    } else {
      boolean ok = autoScrollImpl(lines, updateRect);
      switch (setting.txtSetting.curScrollMode.scrollMode) {
        case 1:
          if (ok && !setting.txtTheme.bkg.useImage) {
            viewer.refresh(true, updateRect);
            return notifyToUI;
          }
          break;
        case 4:
          viewer.refresh(true, updateRect);
          return notifyToUI;
        case 5:
          if (ok && !setting.txtTheme.bkg.useImage) {
            viewer.refresh(true, updateRect);
            return notifyToUI;
          }
          break;
        default:
          break;
      }
      viewer.refresh(true, updateRect);
    }

    return notifyToUI;
  }

  @Override
  public void startDragScroll(float arg) {
    ViewerSetting setting = viewer.setting;
    if (setting.txtSetting.isNormalMode()) {
      setting.txtSetting.setDragPageMode();
    }

    if (setting.txtSetting.isDragPageMode()) {
      stopDragScroll();
      dragScrollTask = new DragScrollTask(this, arg);
      dragScrollTask.start();
    }
  }

  @Override
  public boolean stopDragScroll() {
    if (dragScrollTask != null) {
      if (!dragScrollTask.isOver()) {
        dragScrollTask.stop();
      }
      dragScrollTask = null;
      viewer.updateInfoArea(false, true);
    } else {
      return false;
    }
    return true;
  }

  protected boolean autoScrollImpl(int lines, Rect updatearea) {
    // Dispatches one step to the handler of the current scroll mode. The update area starts as the
    // whole text area, and only the drop handler narrows it.
    if (!analyzer.isOpen() || isNormalMode()) {
      return false;
    }

    if (updatearea != null) {
      Rect area = viewer.setting.getTextArea(false);
      updatearea.init(area);
    }

    boolean ok;
    if (viewer.setting.txtSetting.isScrollPageMode()) { // 整页模式
      ok = nextPage();
    } else if (viewer.setting.txtSetting.isScrollLineMode()) { // 滚屏模式
      ok = scrollNextLine();
    } else if (viewer.setting.txtSetting.isScrollPixelMode()) {
      ok = scrollNextPixel(updatearea);
    } else if (viewer.setting.txtSetting.isDragPageMode()) {
      ok = scrollDrag(lines, updatearea);
    } else {
      ok = scrollNextDrop(updatearea);
    }

    return ok;
  }

  /**
   * History is cleared because line scrolling moves page boundaries away from the recorded starts.
   */
  protected boolean scrollNextLine() {
    if (analyzer.isEof()) {
      return false;
    }

    hisPages.clear();
    boolean ok = analyzer.readScrollNextLine(this, page, true, viewer.setting);
    viewer.updateInfoArea(false, true);
    return ok;
  }

  /**
   * page.scrollPixel fills sr. The top line is dropped once it has scrolled out, and one line is
   * prefetched while the page holds at most maxLineCount + 1 lines, leaving room for a partly
   * visible row.
   */
  public boolean scrollNextPixel(Rect updatearea) {
    if (analyzer.isEof()) {
      return false;
    }

    hisPages.clear();
    page.scrollPixel(sr, viewer.setting);
    if (sr.removeLinesCount > 0) {
      page.removeFirstLine();
    }

    if (sr.addLinesCount > 0 && page.lines.size() <= page.maxLineCount + 1) {
      // 文中中间,预取下一行
      analyzer.readScrollNextLine(this, page, false, viewer.setting);
    }

    if (updatearea != null) {
      Rect area = viewer.setting.getTextArea(false);
      updatearea.init(area);
    }
    viewer.updateInfoArea(false, true);
    return true;
  }

  // 到达文末时继续按像素滚动，并补一行空行
  public boolean endPageScrollNextPixel(Rect updatearea) {
    if (!analyzer.isEof()) {
      return false;
    }

    hisPages.clear();
    page.scrollPixel(sr, viewer.setting);
    if (sr.removeLinesCount > 0) {
      page.removeFirstLine();
    }

    page.addEmptyLine(true);


    if (sr.addLinesCount > 0 && page.lines.size() <= page.maxLineCount + 1) {
      analyzer.readScrollNextLine(this, page, false, viewer.setting);
    }

    if (updatearea != null) {
      Rect area = viewer.setting.getTextArea(false);
      updatearea.init(area);
    }
    viewer.updateInfoArea(false, true);
    return true;
  }


  /**
   * The update area covers only the row at the current offset. With a line height of 30 and an
   * offset of 75, the top is the first line's y plus 60 and the bottom is 30 lower. The bottom is
   * clamped to the text area, and the top is raised by the scroll step.
   */
  protected boolean scrollNextDrop(Rect updatearea) {
    if (analyzer.isEof()) {
      return false;
    }

    hisPages.clear();
    page.scrollDrop(sr, viewer.setting);
    if (sr.removeLinesCount > 0) {
      page.removeFirstLine();
    }

    boolean ok = true;
    if (sr.addLinesCount > 0 && page.lines.size() <= page.maxLineCount) {
      // 文中中间,预取下一行
      ok = analyzer.readScrollNextLine(this, page, false, viewer.setting);
    }

    if (updatearea != null) {
      page.calcFirstLinePos(pt, viewer.setting);
      TextFont font = viewer.setting.txtTheme.font;
      Rect area = viewer.setting.getTextArea(false);
      updatearea.top = pt.y + (viewer.setting.txtSetting.curRowOffset / font.getHeight()) * font.getHeight();
      updatearea.bottom = updatearea.top + font.getHeight();
      if (updatearea.bottom > area.bottom) {
        updatearea.bottom = area.bottom;
      }
      updatearea.top -= viewer.setting.txtSetting.settingScrollMode.scrollPixels;
    }

    viewer.updateInfoArea(false, true);
    return ok;
  }

  /**
   * Scrolling down drops lines from the top and appends lines from the stream until the page is
   * full or a read fails. Scrolling up takes lines from scrollCache, reading the previous page
   * only when the cache has too few. At the top of the text it resets the row offset and adds the
   * title.
   */
  protected boolean scrollDrag(int lines, Rect updatearea) {
    hisPages.clear();

    if (lines >= 0) {
      //向下滚动,如果已经是文章末尾,并且当前页未铺满一页,则无需处理
      if (analyzer.isEof() && page.lines.size() <= page.maxLineCount) {
        viewer.setting.txtSetting.curRowOffset = 0;
        return false;
      }
    } else {
      //向上滚动,如果已经是文章开头,并且当前页未铺满一页,则可以根据rowOffset判断是否有滚动必要
      if (page.isFirstPage() && page.lines.size() <= page.maxLineCount) {
        // The offset cannot absorb the requested upward move, so it is reset and the drag ends at
        // the top.
        if (viewer.setting.txtSetting.curRowOffset <= -lines) {
          viewer.setting.txtSetting.curRowOffset = 0;
          addTitle();
          return false;
        }
      }
    }
    page.scrollNormalDrag(lines, sr, viewer.setting);

    if (lines >= 0) {
      //释放前removeLinesCount行
      for (int i = 0; i < sr.removeLinesCount; i++) {
        if (page.lines.size() > 0) {
          page.removeFirstLine();
        }
      }
      //补充后addLinesCount行
      for (int i = 0; i < sr.addLinesCount; i++) {
        if (page.isScrollFull()) {
          break;
        }

        if (!analyzer.readScrollNextLine(this, page, false, viewer.setting)) {
          break;
        }
      }
    } else {
      //释放后removeLinesCount行
      Bookmark startcur = analyzer.getStreamCurPos();
      Bookmark tbm = page.getBookmark();
      // The cache is valid only when it leads into the current page start; otherwise it holds
      // lines for another position and is discarded.
      if (tbm == null || scrollCache.nextLinePos != tbm.txtPos) {
        scrollCache.clear();
      }

      //补充前addLinesCount行
      boolean ok = true;
      if (scrollCache.lines.size() < sr.addLinesCount) {
        if (!scrollCache.isEmpty()) {
          tbm = scrollCache.lines.get(0).bookmark;
        }
        analyzer.setBookmark(tbm);
        TextPage pgPrev = new TextPage();
        pgPrev.copySetting(page);
        ok = analyzer.readPrevPage(this, pgPrev, viewer.setting);
        if (tbm != null) {
          scrollCache.store(pgPrev, tbm.txtPos); //缓存
        }
      }

      // The page cannot receive more lines than the cache holds.
      if (scrollCache.lines.size() < sr.addLinesCount) {
        sr.addLinesCount = scrollCache.lines.size();
      }
      if (!ok) {
        if (sr.addLinesCount == 0) {
          viewer.setting.txtSetting.curRowOffset = 0;
          analyzer.setBookmark(startcur);
          addTitle();
          return false;
        }

        // After a failed backward read, no more lines are removed than are added, so the page does
        // not shrink.
        if (sr.addLinesCount < sr.removeLinesCount) {
          sr.removeLinesCount = sr.addLinesCount;
        }
      }

      //从文件缓存补齐行
      for (int i = 0; i < sr.removeLinesCount; i++) {
        if (page.lines.size() <= 0) {
          break;
        }

        // Ends on the topmost removed line, so the stream resumes forward reading there; with
        // nothing removed, the original position is restored.
        startcur = page.getLastLineBookmark();
        page.removeLastLine();
      }
      scrollCache.fill(page, sr.addLinesCount);
      analyzer.setBookmark(startcur); //重设文件位置
    }

    if (updatearea != null) {
      Rect area = viewer.setting.getTextArea(false);
      updatearea.init(area);
    }
    return true;
  }

  /**
   * Only KOT books with a non-empty chapter title get title lines. The title end index becomes the
   * blank-line count plus the number of title lines, and exceptions are ignored.
   */
  private void addTitle() {
    try {
      Rect area = viewer.setting.getTextArea(false);
      String title = analyzer.getChapterTitle(this);
      String format = (String) getFormatName();
      if (!StringUtil.isEmpty(title) && !StringUtil.isEmpty(format) && format.equalsIgnoreCase("KOT")) {
        int fontWidth = viewer.setting.txtTheme.font.getWidth();
        ArrayList<String> titleLineList = analyzer.getTitleLineArrayNew(title, area, fontWidth, viewer.setting, this);
        page.titleLineEnd = page.emptyLineEnd + titleLineList.size();

        if (!page.lines.isEmpty()) {
          dealFirstLine(titleLineList);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * 处理首行空行
   */
  private void dealFirstLine(ArrayList<String> titleLineList) {
    List<TextLine> tempList = new java.util.ArrayList<TextLine>();

    //把空行和标题行放入temp，再接上原有的行，最后写回lines
    if (page.titleLineEnd != -1) {
      if (!page.lines.isEmpty() && !page.lines.get(page.emptyLineEnd).isTitleLine) {

        //1、先把空行加进去
        int tEnd = page.titleLineEnd;
        if (tEnd == page.titleLineEnd && viewer.setting.txtTypeset.zipBlankCount != 1) {
          for (int i = 0; i < page.emptyLineEnd; i++) {
            TextLine temp1 = TextLinePool.alloc();
            tempList.add(i, temp1);
          }
        }

        //2、再把标题行加进去
        for (int i = page.emptyLineEnd; i < tEnd; i++) {
          TextLine temp1 = new TextLine();
          temp1.isTitleLine = true;
          analyzer.readTitleLine(this, page.maxLineWidth, temp1, viewer.setting, titleLineList.get(i - page.emptyLineEnd));
          temp1.whichTitleLine = i;
          tempList.add(i, temp1);
        }
        //3、标题行后面的内容再加进去
        tempList.addAll(page.titleLineEnd, page.lines);

        //4、重新加进去
        page.lines.clear();
        page.lines.addAll(tempList);
      }
    }
  }

  @Override
  public IKJTextFile getITextFile() {
    return analyzer.getTextFile();
  }

  public TextRange getSelection() {
    return txtSelection;
  }

  @Override
  public void setSelection(TextRange range) {
    if (!isOpen()) {
      return;
    }
    txtSelection = range;
  }

  /**
   * Spans from the top-left of the first selected character to the bottom-right of the last; null
   * when the selection misses the page or the start cannot be located.
   */
  public final Rect getSelectionBound(TextRange range) {
    Rect result = null;
    int[] sels = getSelectionRange(range);
    if (sels != null) {
      Rect rc1 = page.getLocation(sels[0], sels[1], viewer.setting);
      if (rc1 != null) {
        sels[0] = rc1.left;
        sels[1] = rc1.top;
      } else {
        return null;
      }

      Rect rc2 = page.getLocation(sels[2], sels[3] > 0 ? sels[3] : 0, viewer.setting);
      result = new Rect(sels[0], sels[1], rc2.right, rc2.bottom);
    }

    return result;
  }

  /**
   * @param selection
   * @return { 起始行号,数据范围始偏移量,结束行号,数据范围始偏移量}
   */
  private final int[] getSelectionRange(TextRange selection) {
    if (!isOpen() || selection == null) {
      return null;
    }

    // 取得当前页数据范围
    Bookmark pageFstBm = page.getBookmark();
    Bookmark pageLstBm = page.getLastWordBookmark();
    if (pageFstBm == null || pageLstBm == null) {
      return null;
    }

    // 取得与当前页的交集范围
    long txtBegin, txtEnd;

    if (pageFstBm.txtPos > selection.begin) {
      txtBegin = pageFstBm.txtPos;
    } else {
      txtBegin = selection.begin;
    }

    if (txtBegin > pageLstBm.txtPos) {
      txtBegin = pageLstBm.txtPos;
    }

    if (pageLstBm.txtPos + 1 < selection.end) {
      txtEnd = pageLstBm.txtPos + 1;
    } else {
      txtEnd = selection.end;
    }

    if (txtEnd < pageFstBm.txtPos) {
      txtEnd = pageFstBm.txtPos;
    }

    int lineBegin = 0, offsetBegin = 0, lineEndExclude = 0, offsetEndExclude = 0;
    boolean isFound = false;
    for (TextLine line : page.lines) {
      // 首页跳过空行区和标题行 (lines [0, titleLineEnd); a local book's page has none: -1)
      if (page.isFirstPage()) {
        if (lineBegin < page.titleLineEnd || line.isTitleLine) {
          lineBegin++;
          continue;
        }
      }

      int i = 0;
      for (; i < line.size; i++) {
        if (line.textPos[i] >= txtBegin) {
          isFound = true;
          break;
        }
      }
      offsetBegin = i;
      if (isFound) {
        break;
      }

      lineBegin++;
    }

    isFound = false;
    int i = 0;
    for (TextLine line : page.lines) {
      if (page.isFirstPage()) {
        if (lineEndExclude < page.titleLineEnd || line.isTitleLine) {
          lineEndExclude++;
          continue;
        }
      }

      for (i = 0; i < line.size; i++) {
        if (line.textPos[i] >= txtEnd) {
          // Holds the character just before the first one at or past the end, so this offset is
          // inclusive: a position of 1100 found at index 4 gives 3.
          offsetEndExclude = i > 0 ? i - 1 : 0;
          isFound = true;
          break;
        }
      }

      if (isFound) {
        break;
      }

      lineEndExclude++;
    }

    // When the selection runs past the page, the end is the last character of the last line.
    if (!isFound) {
      lineEndExclude = page.lines.size() - 1;
      offsetEndExclude = page.getLine(lineEndExclude).size;
      offsetEndExclude = offsetEndExclude > 0 ? offsetEndExclude - 1 : 0;
    }

    int[] sels = {lineBegin, offsetBegin, lineEndExclude, offsetEndExclude};
    if (sels[1] == 0) {
      for (int l = sels[0]; l < page.lines.size(); l++) {
        TextLine line = page.getLine(l);
        boolean itemFound = false;

        for (i = 0; i < line.size; i++) {
          if (!TextEncoding.isChineseSpace(line.text[i])
              && !TextEncoding.isSpace(line.text[i])) {
            itemFound = true;
            break;
          }
        }

        if (itemFound) {
          sels[0] = l;
          sels[1] = i;
          break;
        }
      }
    }

    if (sels[3] == 0 && isFound) {
      for (int l = sels[2] - 1; l >= 0; l--) {
        TextLine line = page.getLine(l);

        if (!line.isEmpty()) {
          sels[2] = l;
          sels[3] = line.size - 1;
          break;
        }
      }
    }

    return sels;
  }

  /**
   * Copies each line's characters between the start offset and the inclusive end offset, with no
   * separator between lines; returns null when nothing of the selection is on the page.
   */
  public final String getSelectText() {
    int[] sels = getSelectionRange(txtSelection);
    if (sels == null) {
      return null;
    }

    StringBuilder buf = new StringBuilder();
    TextLine line;
    int begin, endExclude;

    for (int l = sels[0]; l <= sels[2]; l++) {
      line = page.lines.get(l);
      begin = (l == sels[0]) ? sels[1] : 0;
      endExclude = (l == sels[2]) ? sels[3] + 1 : line.size;
      if (endExclude >= begin) {
        buf.append(line.text, begin, endExclude - begin);
      }
    }

    return buf.toString();
  }

  /**
   * Compares the active tool's name with "Text.SelTool", ignoring case; false once close has set
   * the pool to null.
   */
  public final boolean isSelectionMode() {
    boolean isSelMode = false;
    KJViewerToolPool supper = getToolPool();
    if (supper != null) {
      IKJViewerTool tool = supper.getActiveTool();
      isSelMode = (tool != null && "Text.SelTool".equalsIgnoreCase((String) tool.getName()));
    }
    return isSelMode;
  }

  /**
   * Estimate: the maximum line width divided by the font size gives linePerPage, that times
   * maxLineCount gives charPerPage, and the text length is divided by that and then by 2. Width
   * 600, size 30, 25 lines and 100000 characters give 100000 / 500 / 2 = 100. Returns -1 when
   * closed.
   */
  public final long calcPageCount() {
    if (!isOpen()) {
      return -1;
    }
    long lineHeight = viewer.setting.txtTheme.font.size;
    long linePerPage = page.maxLineWidth / lineHeight;
    long charPerPage = linePerPage * page.maxLineCount;
    IKJTextFile txtFile = getITextFile();
    long charCount = txtFile.getTextLength();

    return charCount / charPerPage / 2;
  }

  /**
   * Refuses when already open or when the file itself is not open. Reading starts at tbm's
   * position, or at 0 with no bookmark. Success means the first page got content or the file is
   * empty.
   */
  public boolean open(IKJTextFile file, Bookmark tbm) {
    boolean isOk = false;

    do {
      if (isOpen() || file == null || !file.isOpen()) {
        break;
      }
      TextStream txtStream = new TextStream();
      if (!txtStream.open(file)) {
        break;
      }

      if (!analyzer.open(txtStream, tbm == null ? 0 : tbm.txtPos)) {
        break;
      }
      page.calcLayout(viewer.setting);
      nextPage();

      isOk = file.getLength() < 1 || !page.isEmpty();
    } while (false);

    return isOk;
  }

  /**
   * For a composite url, the extension comes from the outer file path, while the file is opened
   * with the full url. Returns null on any failure and closes the created file in that case.
   */
  public static ITextDocument openTextDocument(KJViewer viewer, String url, Bookmark tbm) {
    ITextDocument doc = null;

    String fullPath = url;
    if (KJFileUrl.isCompositePath(url)) {
      KJFileUrl fu = KJFileUrl.parse(url);
      if (fu == null) {
        return doc;
      }
      fullPath = fu.filePath;
    }

    IKJTextFile rfile = null;
    do {
      String ext = FileInfo.getFileExeName(fullPath);
      rfile = KJFileFactory.createKJTextFile(ext);
      if (rfile == null) {
        break;
      }
      if (!rfile.open(url)) {
        break;
      }
      TextDocument txdoc = (TextDocument) viewer.createDocument(1);
      if (!txdoc.open(rfile, tbm)) {
        break;
      }

      doc = txdoc;
      viewer.setting.setNormalMode();
    } while (false);

    if (doc == null && rfile != null) {
      rfile.close();
    }
    return doc;
  }

  /**
   * The caller chooses the file type instead of taking it from the extension. The created file is
   * closed on each failure after creation. An empty file counts as failure here, unlike open.
   */
  public boolean openFile(String fullPath, Bookmark tbm, String filetype) {
    IKJTextFile rfile = null;
    boolean isOk = false;

    do {
      rfile = KJFileFactory.createKJTextFile(filetype);
      if (rfile == null) {
        break;
      }

      if (!rfile.open(fullPath)) {
        rfile.close();
        break;
      }

      TextStream txtStream = new TextStream();
      if (!txtStream.open(rfile)) {
        rfile.close();
        break;
      }
      if (!analyzer.open(txtStream, tbm == null ? 0 : tbm.txtPos)) {
        rfile.close();
        break;
      }

      page.calcLayout(viewer.setting);
      nextPage();
      viewer.setting.setNormalMode();

      isOk = !page.isEmpty();
    } while (false);

    return isOk;
  }

  @Override
  public void onChangeWorkAreaSize(KJViewerEventArgs args) {
    if (isOpen()) {
      Bookmark bm = page.getBookmark();
      page.calcLayout(viewer.setting);
      hisPages.clear();
      if (bm != null) {
        analyzer.setBookmark(bm);
        page.clear();
        nextPage();

        ViewerSetting setting = this.viewer.setting;
        if (setting.txtSetting.isScrollDropMode() || setting.txtSetting.isDragPageMode()) {
          viewer.setting.txtSetting.curRowOffset = 0;
        }
      }
      getViewer().refresh(false, null);
    }
  }

  @Override
  public void onChangeTheme(KJViewerEventArgs args) {
    onChangeWorkAreaSize(null);
  }

  @Override
  public void onChangeRotateMode(KJViewerEventArgs args) {
    onChangeWorkAreaSize(null);
  }

  /** The battery is drawn in the info strip. */
  @Override
  public void onChangeBatteryInfo(KJViewerEventArgs args) {
    onChangeInfo(args);
  }

  @Override
  public void onChangeInfo(KJViewerEventArgs args) {
    if (viewer.setting.infoAreaIsVisible()) {
      infoStr = null;
      Rect rect = viewer.setting.getTextArea(true);
      rect.top = rect.bottom - viewer.setting.workArea.pageVGap1 - viewer.setting.infoArea.height();
      viewer.refresh(false, rect);
    }
  }

  /**
   * Holds lines read backwards in text order, with the last entry directly above the page.
   * nextLinePos is the page start these lines lead into, or -1 when empty.
   */
  final class PrevScrollCache {
    public List<TextLine> lines = new ArrayList<TextLine>();
    public long nextLinePos = -1;

    public boolean isEmpty() {
      return lines.isEmpty();
    }

    public void clear() {
      // Returns each line to TextLinePool rather than simply dropping it.
      while (!lines.isEmpty()) {
        TextLine line = lines.remove(0);
        TextLinePool.free(line);
      }
      nextLinePos = -1;
    }

    /**
     * Empties pg into the front of the cache while keeping order: a cache of [c, d] and a page of
     * [a, b] become [a, b, c, d].
     */
    public void store(TextPage pg, long nextPos) {
      nextLinePos = nextPos;

      int index = pg.lines.size();
      while (!pg.lines.isEmpty()) {
        lines.add(0, pg.lines.remove(--index));
      }
    }

    /**
     * Moves up to count lines from the cache's end onto the page top, stopping when the page is
     * full. nextLinePos then follows the new page start, so the check in scrollDrag keeps the
     * cache valid. Returns the number of lines moved.
     */
    public int fill(TextPage pg, int count) {
      int i = 0;
      while (i < count && !lines.isEmpty() && !pg.isScrollFull()) {
        i++;
        pg.lines.add(0, lines.remove(lines.size() - 1));
      }

      if (isEmpty()) {
        nextLinePos = -1;
      } else {
        nextLinePos = pg.getBookmark().txtPos;
      }

      return i;
    }
  }
}

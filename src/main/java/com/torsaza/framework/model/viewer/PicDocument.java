/*
 * Presents one picture source as a viewer document: a single picture (opened through its folder),
 * a folder, or an archive of pictures. openPicDocument picks a picture-file handler from the
 * path's extension, opens it, asks the viewer for a document and binds the two through open, which
 * loads the picture through the render. Moving between pictures goes back through the viewer's
 * openFile or asyncOpenFile, with inner paths joined onto the container path. Zoom, offset and fit
 * state live in the shared ImageDisplayInfo, and each change to it is followed by a viewer refresh
 * and an info-area update. A slideshow mode runs a PicAutoScrollTask whose busy flag draw clears
 * after each render, and close undoes open and detaches the document from the viewer.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.pic.IKJPicFile;
import com.torsaza.framework.model.file.format.pic.KJPicDir;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerPicDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;

import java.util.List;

public class PicDocument extends KJViewerEventListenerBase implements IPicDocument {

    protected KJViewer viewer;
private KJViewerContextInfo contextInfo;
    protected IKJPicFile picFile;

    /**
     * Cast from the IDocumentRender given to the constructor, and set to null by close, after
     * which unloadPic returns false.
     */
    protected IPicDocumentRender docRender; 

    /**
     * Starts with the default picture tool; draw prefers the active tool's sketch render over
     * docRender.
     */
    protected KJViewerToolPool toolPool = new KJViewerToolPool(this); 

    
    /**
     * Shared display state; the zoom, offset and fit methods below act only when it reports ready.
     */
    protected ImageDisplayInfo imgInfo = new ImageDisplayInfo();
    /**
     * Reset to 2 by open, by a successful openInnerFile and by close.
     */
    protected int rotateMode = 2; 

    protected boolean isSlidePlayMode = false; 
    /**
     * Non-null only while a slideshow runs; enableSlidePlayMode replaces it and draw clears its
     * busy flag.
     */
    private PicAutoScrollTask autoScrollTask = null; 

    @Override
    public KJViewerContextInfo getContextInfo() {
        return contextInfo;
    }

    @Override
    public void setContextInfo(KJViewerContextInfo contextInfo) {
        this.contextInfo = contextInfo;
    }

    
    /**
     * Loaded lazily by getBookmarks and not cleared by close.
     */
    protected List<BookmarkWithContent> bookmarks; 

    
    /**
     * Registers as a viewer listener; close removes it, and openPicDocument removes it when open
     * fails. The render must implement IPicDocumentRender or the cast throws.
     */
    public PicDocument(KJViewer viewer, IDocumentRender docRender) {
        this.viewer = viewer;
        this.docRender = (IPicDocumentRender) docRender;

        toolPool.init(new KJViewerPicDefaultTool());

        this.viewer.addListener(this);
    }

    public float getPercent() {
        return getZoomScale();
    }

    /**
     * setZoomScale does nothing when the image is not ready, so the result also tells whether the
     * zoom was applied.
     */
    public boolean setPercent(float percent) {
        setZoomScale(percent);

        return imgInfo.isReady();
    }

    public long getCurPos() {
        return isOpen() ? picFile.getPicPos() : 0;
    }

    /**
     * pos is an index into the inner-file list, so only composite files can move. A negative or
     * unchanged pos returns false; for example pos 2 in a five-entry list opens entry 2 through
     * the viewer with a path built from the container path and its inner path.
     */
    public boolean setCurPos(long pos) {
        if (pos < 0L)
            return false;

        long oldPos = getCurPos();
        if (oldPos == pos)
            return false;

        if (isCompositeFile()) {
            List<InnerFileInfo> picLists = picFile.getInnerFiles();

            if (picLists != null && pos < picLists.size()) {
                InnerFileInfo inner = picLists.get((int) pos);
                String path = KJFileUrl.makePath((String) getRealPath(), inner.innerFilePath);
                return viewer.openFile(path);
            }
        }

        return false;
    }

    public CharSequence getFullPath() {
        return isOpen() ? picFile.getFilePath() : ""; 
    }

    /**
     * The container path, used as the base for every inner path built in this class; getFullPath
     * gives the picture file's own path.
     */
    public CharSequence getRealPath() {
        return isOpen() ? picFile.getCompositeFilePath() : ""; 
    }

    public boolean isOpen() {
        return picFile != null ? picFile.isOpen() : false;
    }

    /**
     * Returns the inner part of path only when its container matches the open container, ignoring
     * case; otherwise null.
     */
    public String getInnerFile(String path) {
        if (isOpen() && path != null && isCompositeFile()) {
            KJFileUrl url = KJFileUrl.parse(path);
            if (!url.isValid())
                return null;
            if (url.filePath.equalsIgnoreCase((String) getRealPath()))
                return url.innerFilePath;
        }
        return null;

    }

    
    /**
     * The slideshow is stopped before the file closes. unloadPic must run before docRender is
     * cleared, since it returns false once the render is null. Closing a document that is not open
     * returns false and changes nothing.
     */
    public boolean close() {
        if (isOpen()) {
            if (!isNormalMode()) {
                stopScroll(); 
            }
            picFile.close();

            unloadPic();
            docRender = null;

            toolPool.clear();
            rotateMode = 2;
            imgInfo.clear();

            if (viewer != null) {
                viewer.removeListener(this);
            }

            return true;
        }
        return false;
    }

    public CharSequence getFormatName() {
        return isOpen() ? picFile.getFormatName() : ""; 
    }

    public int getDocType() {
        return 3; 
    }

    /**
     * In a picture folder the search starts from the currently shown file rather than the folder
     * path, so the factory returns that file's neighbour; the open is asynchronous and passes 105
     * to the viewer. Returns false when there is no earlier file.
     */
    public boolean openPrevFile() {
        if (isOpen()) {
            String path = (String) getRealPath();
            if (isPicDir()) {
                KJPicDir picDir = (KJPicDir) picFile;
                path = picDir.getCurFilePath();

            }
            path = KJFileFactory.getPrevFile(getDocType(), path);
            if (path != null)
                return viewer.asyncOpenFile(path, 105);
        }

        return false; 
    }

    public boolean openNextFile() {
        if (isOpen()) {
            String path = (String) getRealPath();
            if (isPicDir()) {
                KJPicDir picDir = (KJPicDir) picFile;
                path = picDir.getCurFilePath();

            }
            path = KJFileFactory.getNextFile(getDocType(), path);
            if (path != null)
                return viewer.asyncOpenFile(path, 106);

        }
        return false; 
    }

    /**
     * Always false for files that are not composite; isBof works the same way.
     */
    public boolean isEof() {
        return isCompositeFile() ? picFile.isLastInnerFile() : false;
    }

    public boolean isBof() {
        return isCompositeFile() ? picFile.isFirstInnerFile() : false;
    }

    public List<InnerFileInfo> getCompositeFileChapters() {
        return isOpen() ? picFile.getCompositeFileChapters() : null;
    }

    public boolean canBuildChapters() {
        return false;
    }

    public List<InnerFileInfo> getInnerFiles() {
        if (!isOpen())
            return null;
        return picFile.getInnerFiles();
    }

    public InnerFileInfo getCurOpenInnerFile() {
        if (!isOpen())
            return null;
        return picFile.getCurOpenInnerFile();
    }

    public int getCurOpenInnerFileIndex() {
        if (!isOpen())
            return -1;
        return picFile.getCurOpenInnerFileIndex();
    }

    public boolean openNextInnerFile() {
        if (isOpen() && isCompositeFile()) {
            InnerFileInfo inner = picFile.getNextInnerFile();
            if (inner != null) {
                String path = KJFileUrl.makePath((String) getRealPath(), inner.innerFilePath);
                return viewer.openFile(path);
            }
        }
        return false; 
    }

    public boolean openPrevInnerFile() {
        if (isOpen() && isCompositeFile()) {
            InnerFileInfo inner = picFile.getPrevInnerFile();
            if (inner != null) {
                String path = KJFileUrl.makePath((String) getRealPath(), inner.innerFilePath);
                return viewer.openFile(path);
            }
        }
        return false; 
    }

    /**
     * picFile.openInnerFile runs only after the earlier checks pass; the picture is then loaded,
     * and only when both succeed is the rotation reset and the inner-file change announced.
     */
    public boolean openInnerFile(String path, Bookmark lastBookmark) {
        boolean bOK = false;
        if (isOpen() && path != null && isCompositeFile() && (bOK = picFile.openInnerFile(path))) {
            bOK = bOK && loadPic();
            if (bOK) {
                rotateMode = 2;
                viewer.fireChangeInnerFile(null);
            }
        }
        return bOK;
    }

    public boolean isCompositeFile() {
        return isOpen() ? picFile.isCompositeFile() : false;
    }

    public boolean isNetFile() {
        return false;
    }

    /**
     * txtPos is the picture index and percent is index over count; for example index 3 of 12 gives
     * 0.25. The content is the inner title, or "Image" plus index + 1 ("Image4") when the list is
     * missing or too short. Returns null for files that are not composite, even when open.
     */
    public BookmarkWithContent getBookmark() {
        if (isOpen()) {
            BookmarkWithContent bm = new BookmarkWithContent();
            bm.txtPos = picFile.getPicPos();
            if (picFile.getPicCount() > 0)
                bm.percent = (float) bm.txtPos / picFile.getPicCount();

            if (picFile.isCompositeFile()) {
                List<InnerFileInfo> picLists = picFile.getInnerFiles();
                if (picLists != null && bm.txtPos < picLists.size()) {
                    InnerFileInfo inner = picLists.get((int) bm.txtPos);
                    bm.setContent(inner.title);
                } else
                    bm.setContent("Image" + Long.toString(bm.txtPos + 1));
                return bm;
            }
        }
        return null;
    }

    /**
     * Appends to the list loaded by getBookmarks, in memory only; returns false when nothing is
     * open or no list could be loaded.
     */
    public boolean addBookmark(BookmarkWithContent bookmark, boolean showAddedInfo) {
        if (isOpen()) {
            List<BookmarkWithContent> bookmarks = getBookmarks();
            if (bookmarks != null) {
                bookmarks.add(bookmark);
                return true;
            }
        }
        return false;
    }

    public List<BookmarkWithContent> getChapters() {
        return null;
    }

    public void setChapters(List<BookmarkWithContent> bookmarks) {
    }

    public void saveChapters() {

    }

    public void saveBookmarks(boolean needUserConfirm) {

    }

    /**
     * Loaded from the viewer's settings store once, keyed by the full path, then served from the
     * field.
     */
    public List<BookmarkWithContent> getBookmarks() {
        if (isOpen()) {
            if (bookmarks == null) {
                String path = (String) getFullPath();
                bookmarks = viewer.settingDao.loadFileBookmarks(path, false);
            }
            return bookmarks;
        }
        return null;
    }

    /**
     * Unlike openPrevInnerFile, this opens the inner file directly rather than through the viewer,
     * and returns true when there is nothing to open; nextPage works the same way.
     */
    public boolean prevPage() {
        if (isOpen() && isCompositeFile()) {
            InnerFileInfo inner = picFile.getPrevInnerFile();
            if (inner != null)
                return openInnerFile(inner.innerFilePath, null);
        }
        return true;
    }

    public boolean nextPage() {
        if (isOpen() && isCompositeFile()) {
            InnerFileInfo inner = picFile.getNextInnerFile();
            if (inner != null)
                return openInnerFile(inner.innerFilePath, null);
        }
        return true;
    }

    /**
     * The active tool's sketch render takes precedence. Only the document-render branch clears the
     * slideshow task's busy flag, under the task's lock, marking that a frame has been drawn.
     */
    public void draw(IDisplay dc, Rect dispArea, Rect tmpArea) {
        IDocumentRender r = null;

        IKJViewerTool activeTool = this.toolPool.getActiveTool();
        if (activeTool != null) {
            r = activeTool.getSketchesRender(); 
        }

        if (r != null) {
            r.draw(dc, this, dispArea, tmpArea);
        } else {
            r = getDocRender();
            if (r != null) {
                r.draw(dc, this, dispArea, tmpArea);
            }
            if (autoScrollTask != null) {
                synchronized (autoScrollTask) {
                    autoScrollTask.isBusy = false;
                }
            }
        }
    }

    public byte getWidth(char ch) {
        return 0;
    }

    public IDocumentRender getDocRender() {
        return docRender;
    }

    public KJViewer getViewer() {
        return viewer;
    }

    public KJViewerToolPool getToolPool() {
        return toolPool;
    }

    public boolean onKeyDown(int keyCode) {
        return false;
    }

    public boolean onKeyUp(int keyCode) {
        return false;
    }

    @Override
    public void onTimer(int timerId) {

    }

    public int[] getActiveToolbar() {
        return viewer.setting.toolbar.picCmds;
    }

    public int[] getActiveToolbarCandiCmds() {
        return viewer.setting.toolbar.getPicExcludeCmds();
    }

    public void resetActiveToolbar() {
        viewer.setting.toolbar.setDefPicCmds();
    }

    public Keyboard getActiveKeyboard() {
        return viewer.setting.picKeyboard;
    }

    public void setNormalMode() {
        if (!isNormalMode())
            stopScroll();
    }

    /**
     * Any running task is stopped and dropped first, so enabling again restarts the slideshow
     * instead of starting a second task.
     */
    protected void enableSlidePlayMode(boolean enable) {
        if (autoScrollTask != null) {
            autoScrollTask.stop();
            autoScrollTask = null;
        }

        if (enable) {
            autoScrollTask = new PicAutoScrollTask(this);
            autoScrollTask.start();
        }
    }

    public boolean isNormalMode() {
        return !isSlidePlayMode;
    }

    /**
     * Also puts the text setting back into normal mode, and clears the flag before firing the
     * event so listeners see the new mode.
     */
    public void stopScroll() {
        enableSlidePlayMode(false);

        viewer.setting.txtSetting.setNormalMode();

        isSlidePlayMode = false;
        viewer.fireChangeScrollModeEvent(null);
    }

    public void startScroll() {
        enableSlidePlayMode(true);

        isSlidePlayMode = true;
        viewer.fireChangeScrollModeEvent(null);
    }

    /**
     * A single Rect is reused, so each getScreenDispArea call overwrites the previous result;
     * callers copy it (setZoomMode inits screenDispArea from it).
     */
    private Rect tmpRect = new Rect();

    public Rect getScreenDispArea(int zoomMode) {
        tmpRect.init(viewer.setting.workArea.area);
        return tmpRect;
    }

    /**
     * Resizes the display area to the new work area, then updates the info area and does a full
     * refresh.
     */
    @Override
    public void onChangeWorkAreaSize(KJViewerEventArgs args) {
        if (isOpen()) {
            imgInfo.resizeDispArea(getScreenDispArea(imgInfo.zoomMode));
            viewer.updateInfoArea(false, true);
            viewer.refresh(true, null);
        }
    }

    /**
     * Refits the image to the work area using its stored width and height.
     */
    @Override
    public void onChangeRotateMode(KJViewerEventArgs args) {
        if (isOpen()) {
            imgInfo.setBestFit(viewer.setting.workArea.area, imgInfo.imgWidth, imgInfo.imgHeight);
            viewer.updateInfoArea(false, true);
        }
    }

    /**
     * In a picture folder, 105 and 106 move within the folder unless already at the first or last
     * picture, and otherwise open the neighbouring file. Handled codes return true, others false.
     */
    public boolean onViewerCmd(int cmdCode) {
        switch (cmdCode) {
            case 105:
                if (isPicDir() && !isBof())
                    onCmd_PrevPage();
                else
                    openPrevFile();
                return true;
            case 106:
                if (isPicDir() && !isEof())
                    onCmd_NextPage();
                else
                    openNextFile();
                return true;
            case 108:
                onCmd_AutoScroll();
                return true;
            case 116:
            case 121:
                onCmd_NextPage();
                return true;
            case 117:
            case 122:
                onCmd_PrevPage();
                return true;

            case 175:
                onCmd_SetBackground();
                return true;

            case 170: 
            case 171: {
                if (imgInfo.isReady()) {
                    // zoom in / out by 10%, never below 10%
                    float scale = imgInfo.getZoomScale() + (cmdCode == 170 ? 0.100000f : -0.100000f);
                    // For example, command 171 at 0.15 gives 0.05, which is raised to 0.1; command
                    // 170 at 1.0 gives 1.1.
                    onCmd_Zoom(scale < 0.100000f ? 0.100000f : scale);
                }
            }
                return true;
            default:
                return false;
        }
    }

    /**
     * 129 and 175 are enabled only for the DIR format and 130 only for composite files; codes not
     * listed are disabled.
     */
    public boolean viewerCmdIsEnable(int cmdCode) {
        boolean bEnable = true;

        switch (cmdCode) {
            case 129:
            case 175:
                bEnable = "DIR".equalsIgnoreCase((String) getFormatName());
                break;
            case 105:
            case 106:
            case 108:
            case 116:
            case 117:
            case 170:
            case 171:
                bEnable = true;
                break;
            case 130:
                bEnable = isCompositeFile();
                break;
            default:
                bEnable = false;
        }

        return bEnable;
    }

    /**
     * Moves to whatever zoom mode ImageDisplayInfo reports as next and applies it through
     * setZoomMode.
     */
    public void onCmd_ZoomWhole() {
        if (imgInfo.isReady()) {
            int nextMode = imgInfo.getNextZoomMode();
            setZoomMode(nextMode);
        }
    }

    /**
     * Passes 117, the same code onViewerCmd maps to this method, to the animated refresh;
     * onCmd_NextPage does the same with 116.
     */
    public void onCmd_PrevPage() {
        if (isOpen()) {
            viewer.aniRefresh(117, null);
            viewer.updateInfoArea(false, false);
            viewer.fireChangeInfoEvent(null);
        }
    }

    public void onCmd_NextPage() {
        if (isOpen()) {
            viewer.aniRefresh(116, null);
            viewer.updateInfoArea(false, false);
            viewer.fireChangeInfoEvent(null);
        }
    }

    public void onCmd_Zoom(float zoomScale) {
        if (imgInfo.isReady()) {
            imgInfo.setZoomScale(zoomScale);

            viewer.refresh(false, null);
            viewer.updateInfoArea(false, true);
        }
    }

    /**
     * Works only for the DIR format: the full path is turned into an image path and becomes the
     * theme background only if that file exists.
     */
    public void onCmd_SetBackground() {
        if ("DIR".equalsIgnoreCase((String) getFormatName())) {
            String path = KJFileUrl.toImgPath((String) getFullPath());
            if (path != null) {
                if (FileSystem.fileIsExist(path)) {
                    getViewer().setting.txtTheme.bkg.setBkImage(path);
                }
            }
        }
    }

    /**
     * Toggles the slideshow inside a block-mode bracket: starting goes full screen first, stopping
     * finishes with a full refresh.
     */
    public void onCmd_AutoScroll() {
        viewer.setBlockMode(true);
        if (viewer.isOpen()) {
            if (!isSlidePlayMode) {
                viewer.setFullScreen(true);
                startScroll();
            } else {
                stopScroll();
                viewer.refresh(true,null);
            }
        }
        viewer.setBlockMode(false);
    }

    
    public void setZoomScale(float scale) {
        if (imgInfo.isReady()) {
            imgInfo.setZoomScale(scale);
            viewer.refresh(false, null);
            viewer.updateInfoArea(false, true);
        }
    }

    public float getZoomScale() {
        return imgInfo.getZoomScale();
    }

    public void offsetScreen(Point offset) {
        if (imgInfo.isReady()) {
            imgInfo.offsetScreen(offset);
            viewer.refresh(false, null);
        }
    }

    public void offsetImg(PointF offset) {
        if (imgInfo.isReady()) {
            imgInfo.imgDrawArea.offset(offset.x, offset.y);
            viewer.refresh(false, null);
        }
    }

    public boolean wholeImgInTheScreen() {
        return imgInfo.wholeImgInTheScreen();
    }

    public void setRotateMode(int rotateMode) {
        this.rotateMode = rotateMode;
    }

    public int getRotateMode() {
        return rotateMode;
    }

    public ImageDisplayInfo getImgDisplayInfo() {
        return imgInfo;
    }

    /**
     * The display area is reloaded from the work area before fitting. Modes 4 and 5 both fit to
     * the original size, and any other value only refreshes.
     */
    public void setZoomMode(int zoomMode) {
        if (imgInfo.isReady()) {
            imgInfo.screenDispArea.init(getScreenDispArea(zoomMode));

            switch (zoomMode) {
                case 1:
                    imgInfo.setBestFit();
                    break;
                case 2:
                    imgInfo.setAutoFitWidth();
                    break;
                case 3:
                    imgInfo.setAutoFitHeight(viewer.setting.picSetting.picAlignMode);
                    break;
                case 4:
                case 5:
                    imgInfo.setAutoFitOrgSize(viewer.setting.picSetting.picAlignMode);
                    break;
            }

            viewer.refresh(false, null);
            viewer.updateInfoArea(false, true);
        }
    }

    /**
     * Zero means no picture has been loaded yet while keepLastZoomScale is on.
     */
    private float lastScale = 0.f;

    /**
     * With keepLastZoomScale on, the scale in use before the load is saved and reapplied after the
     * render loads the new picture, except on the first load. For example, zooming picture A to
     * 1.5 and then opening B stores 1.5 and, after B loads, sets the zoom back to 1.5, replacing
     * whatever scale the render set.
     */
    protected boolean loadPic() {
        boolean bOK = true;
        boolean keepLastScale = viewer != null && viewer.setting.picSetting.keepLastZoomScale;
        if (keepLastScale && picFile != null) {
            boolean firstOpen = lastScale == 0;
            lastScale = getZoomScale();
            if (docRender.loadPic(this)) {
                if (!firstOpen)
                    setZoomScale(lastScale);
            } else {
                bOK = false;
            }
        } else {
            bOK = docRender.loadPic(this);
        }
        return bOK;
    }

    protected boolean unloadPic() {
        return docRender != null ? docRender.unloadPic(this) : false;
    }

    public boolean isPicDir() {
        return picFile != null && picFile.isPicDir();
    }

    public IKJPicFile getIKJPicFile() {
        return picFile;
    }

    /**
     * Binds only when this document is not yet open and the given file is already open; the
     * picture is loaded before success is reported.
     */
    public boolean open(IKJPicFile picFile, Bookmark lastBookmark) {
        if (!isOpen() && picFile != null && picFile.isOpen()) {
            this.picFile = picFile;
            if (loadPic()) {
                rotateMode = 2;
            } else
                return false;
            return true;
        }
        return false;
    }

    /**
     * A plain path must exist and have a picture extension. UMD, CBZ, CBR, ZIP and RAR keep their
     * own handler; other picture files are opened as DIR with the path rebuilt from their folder
     * and file name. In a composite URL the container's extension picks the handler, with DIR when
     * it has none.
     */
    public static IPicDocument openPicDocument(KJViewer viewer, String filePath, Bookmark lastBookmark) {
        String exeName = null;
        KJFileUrl fileUrl = KJFileUrl.parse(filePath);

        if (!fileUrl.isCompositeFile()) {
            exeName = FileInfo.getFileExeName(filePath);

            if (!FileSystem.fileIsExist(filePath)) {
                return null;
            } else if (!KJFileFactory.isAllPicFile(exeName)) {
                return null;
            } else if (!exeName.equalsIgnoreCase("UMD") && !exeName.equalsIgnoreCase("CBZ") && !exeName.equalsIgnoreCase("CBR")
                    && !exeName.equalsIgnoreCase("ZIP") && !exeName.equalsIgnoreCase("RAR")) { 
                // a single picture file is opened through its folder
                exeName = "DIR";
                filePath = KJFileUrl.makePath(FileInfo.getFilePath(filePath), FileInfo.getFileName(filePath));
            }
        } else {
            exeName = FileInfo.getFileExeName2(fileUrl.filePath);
            if (exeName == null)
                exeName = "DIR";
        }

        IKJPicFile picFile = KJFileFactory.createKJPicFile(exeName);
        if (picFile != null) {
            if (picFile.open(filePath)) {
                // 3 matches getDocType; the cast expects the viewer to return a PicDocument for
                // it.
                PicDocument picDoc = (PicDocument) viewer.createDocument(3);
                if (picDoc.open(picFile, lastBookmark))
                    return picDoc;
                // On failure the new document is detached from the viewer, and the picture file is
                // closed in every failing path.
                viewer.removeListener(picDoc);
            }
            picFile.close();
        }

        return null;
    }
}

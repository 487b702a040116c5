/*
 * Reacts to the viewer's events for an AndroidKJViewer: scroll mode changes, file changes,
 * reaching the end or start of a document, failed opens, failed navigation and theme changes. For
 * online KOT books it also decides how the next or previous chapter is reached. openNextChapter
 * and openPrevChapter queue two runnables on one Handler. The first shows a wait dialog. The
 * second runs a decision chain on the chapter: offline cache, free or keyed, third-party source,
 * batch download or end page. That chain ends by opening the inner file or by calling
 * chargingJudgment, whose key callback opens the chapter. The callbacks share progressDlg,
 * cacheflag, dateTime and exitFlag, and release() sets exitFlag and drops the handler so callbacks
 * that finish later stop at once.
 */
package com.torsaza.framework.os.android.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.HtmlDocument;
import com.torsaza.framework.model.viewer.KJViewerEventArgs;
import com.torsaza.framework.model.viewer.KJViewerEventListenerBase;
import com.torsaza.framework.model.viewer.KJViewerOpenFileFailedEventArgs;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.listener.OnDlgDimissListener;
import com.torsaza.framework.os.android.net.charge.BatchDownMenuCharge;
import com.torsaza.framework.os.android.net.charge.ChapterKeyCharge;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.charge.TempOnlineCharge;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChapterLoadUtil;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterHeReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterWoReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.activity.EndPageActivity;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.BookCacheUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.TimeLogUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.os.android.vicereading.ReadingStopReason;

/**
 * Implements OnDlgDimissListener so that the ChapterKeyCharge dialogs built in chargingJudgment
 * report their dismissal back to onDlgDismiss.
 */
public class AndroidKJViewerEventListener extends KJViewerEventListenerBase implements OnDlgDimissListener{
    /**
     * Set by setCacheInfo from the latest KeyInfo (1, 2 or 3) and copied into the chapter's flag
     * in the chargingJudgment callback.
     */
    public int cacheflag;
    /**
     * Paired with cacheflag: written by setCacheInfo and copied into the chapter's dateTime along
     * with it.
     */
    public String dateTime;
    protected AndroidKJViewer viewer;
    /**
     * Created lazily by the first runnable of openNextChapter or openPrevChapter and cleared by
     * HideDialog, so null means no wait dialog is showing; it is handed as-is to the third-party
     * managers.
     */
    private ProgressDialog progressDlg;
    /**
     * Runnables posted here run on the looper of the thread that built this listener; release()
     * sets it to null, which is why the later callbacks test it before posting.
     */
    private Handler handler = new Handler();
    /**
     * Set only by release(); every NBSApiCallback here checks it first and returns, so a charge
     * that finishes after the viewer is gone does nothing.
     */
    private boolean exitFlag;
    private boolean isShowPrg=true;

    /**
     * Takes the viewer whose doc, activity and settings all later handlers read; exitFlag starts
     * false, so callbacks act until release().
     */
    public AndroidKJViewerEventListener(AndroidKJViewer v) {
        super();
        viewer = v;
        exitFlag = false;
    }

    @Override
    public void onChangeScrollMode(KJViewerEventArgs e) {
        // The screen-timeout change and the toast run on the handler's thread rather than the
        // caller's; auto scroll passes 0, 0, while normal mode restores the user's
        // screenCanSuspend setting.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (viewer.isAutoScrollMode()) {
                    AndroidHardware.setScreenOffTimeOutNew(viewer.getActivity(), 0, 0);
                    // The tip appears only for document type 1 and only while
                    // TextDocument.scrollToNextChapter is false; onDlgDismiss resets that flag
                    // when reading stops.
                    if (viewer.getDocType() == 1 && !TextDocument.scrollToNextChapter)
                        ToastHelper.show(viewer.getActivity(), R.string.tips_auto_scroll, 1000);
                } else {
                    AndroidHardware.setScreenOffTimeOut(viewer.getActivity(), viewer.setting.globSetting.screenCanSuspend);
                }
            }
        });

    }

    @Override
    public void onChangeFile(KJViewerEventArgs e) {
        // Refreshes both info-area parts and re-applies the background through onChangeTheme,
        // which ignores its argument, so passing null is fine.
        viewer.updateInfoArea(true, true);
        onChangeTheme(null);
        return;
    }

    @Override
    public void onChangeInnerFile(KJViewerEventArgs e) {
    }

    @Override
    public void onEndOfFile(KJViewerEventArgs e) {
        // Stays false when the document type or format has no inner-file step, which sends control
        // on to the next-file logic at the end.
        boolean handled = false;

        // 针对特定文档类型进行上下文内相关翻页操作
        // 试图翻动到下一内部文件
        switch (viewer.getDocType()) {
            // For type 2 the event is always handled: either the HtmlDocument moves to its next
            // chapter, or the end tip is shown, so autoNextFile is never consulted for it.
            case 2:
                if (((HtmlDocument) viewer.doc).onCmd_NextChapter()) {
                    handled = true;
                } else {
                    ToastHelper.show(viewer.getActivity(), R.string.tips_end_of_file, 3000);
                    endOfDlg(viewer.getActivity());
                    handled = true;
                }
                break;
            // EPUB2, ZIP and RAR mark the event handled only when another inner file opened; at
            // the last one they fall through to the next-file step below.
            case 1:
                if (viewer.isFormat("EPUB2")) {
                    if (((TextDocument) viewer.doc).openNextInnerFile())
                        handled = true;
                } else if (viewer.isFormat("ZIP") || viewer.isFormat("RAR")) {
                    if (((TextDocument) viewer.doc).openNextInnerFile())
                        handled = true;
                } else if (viewer.isFormat("KOT")) {
                    // KOT always counts as handled, even when JSCatch.isJustClick() returns true
                    // and no chapter step is started.
                    if (!JSCatch.isJustClick())
                        openNextChapter();
                    handled = true;
                }
                break;
        }

        if (handled)
            return;

        // 试图翻动到下一文件
        if (viewer.setting.txtSetting.autoNextFile) {
            // Sends viewer command 121 for CHM documents and 106 for all others.
            viewer.onViewerCmd(viewer.isChmFormat() ? 121 : 106);
        } else {
            ToastHelper.show(viewer.getActivity(), R.string.tips_end_of_file, 3000);
            endOfDlg(viewer.getActivity());
        }
    }

    /**
     * The dialog runnable and the decision runnable go to the same handler with no delay, so they
     * run in that order and the dialog exists before the decision. Every branch of the decision
     * calls HideDialog except the third-party one, which takes the dialog along.
     */
    public void openNextChapter() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = viewer.getActivity();
                // Logs in first when the network is up and the user is not logged in, so the key
                // lookups below run as that user.
                if (AndroidHardware.networkIsAvailable(context) && !ApplicationInfo.nbsApi.isLogin())
                    ApplicationInfo.logined(context);
                if (null == progressDlg) {
                    CharSequence msg = context.getText(R.string.please_wait);
                    progressDlg = ProgressDialog.show(context, null, msg);
                    progressDlg.getWindow().clearFlags(6);
                    progressDlg.setCancelable(true);
                }
            }
        }, 0L);
        // These values are read on the calling thread before posting, so the decision uses the
        // chapter that was next at call time; getNextInnerFile may return null, and the branches
        // below handle that case.
        final String userId = ApplicationInfo.nbsApi.getUserName();
        final TextDocument txtDoc = (TextDocument) viewer.doc;
        final KJTextFileKot kotFile = ((KJTextFileKot) txtDoc.getITextFile());
        final OnlineResource res = kotFile.getOnlineResource();
        final OnlineResourceItem nextChapter = ((OnlineResourceItem) kotFile.getNextInnerFile());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = viewer.getActivity();
                boolean islastChapter = isLastOutnetChapter(context, kotFile, res, true);
                // Needs a next chapter that KOCFileUtil reports as offline-readable; for books
                // with cprs 1 it must also be a cached chapter according to BookCacheUtil.
                boolean couldReadOffLine = nextChapter != null && KOCFileUtil.canOfflineRead(context, userId, res.name, res.id, nextChapter.index);
                if (res.cprs == 1) {
                    if (couldReadOffLine) {
                        couldReadOffLine = BookCacheUtil.isOffChapter(context, nextChapter);
                    }
                }
                // With no next chapter there are three outcomes. At the last inner file, a batch
                // book (bookmark cprs 2) gets the end page and any other book gets a toast.
                // Without network the user is asked to turn it on. Online, a toast appears when
                // the current index is at or past itemCount-1, e.g. index 19 of 20 items.
                if (null == nextChapter) {
                    HideDialog();
                    if (kotFile.isLastInnerFile()) {
                        // 章节结束，进入该书末页
                        String user = ApplicationInfo.nbsApi.getUserName();
                        // res.id must be numeric text, since Long.parseLong throws
                        // NumberFormatException otherwise; the same holds for the later bookmark
                        // lookups.
                        BookNetMark book = StorageService.instance().getBookNetMark(user, Long.parseLong(res.id));
                        if (book != null && book.cprs == 2L) {
                            // The end page gets the book id, cover URL, name and composite file
                            // path as extras.
                            Intent intent = new Intent(context, EndPageActivity.class);
                            intent.putExtra("id", res.id);
                            intent.putExtra("coverUrl", res.coverUrl);
                            intent.putExtra("name", res.name);
                            intent.putExtra("filepath", (CharSequence) kotFile.getCompositeFilePath());
                            context.startActivity(intent);
                        } else
                        if (!isInReading()) {
                            // 在小说朗读时这个不要提示
                            ToastHelper.show(context, R.string.tips_end_of_chapter, 3000);
                        }
                    } else if (!AndroidHardware.networkIsAvailable(context)) {
                        if (isInReading()) {
                            if (!viewer.isFormat("TXT")) {
                                AndroidKJFileViewFrame frame = viewer.getFrame();
                                if (frame != null) {
                                    frame.getReadSetBar().showSetNetDlg(true, true);
                                    frame.setSelectSpeakViewOnTouchListener(false);
                                }
                            }
                        } else
                            ApplicationInfo.youNeedToOpenNet(context);
                    } else if (!AndroidHardware.networkIsAvailable(context)) {
                        if (ApplicationInfo.logined(context)) {
                        }
                    } else {
                        // 在线的情况
                        if (!isInReading()) {
                            if (kotFile.getCurOpenInnerFileIndex() >= res.getItemCount() - 1) {
                                ToastHelper.show(context, R.string.tips_end_of_chapter, 3000);
                            }
                        }
                    }
                } else if (ApplicationInfo.tempOnlineState && res.cprs != 3) {
                    HideDialog();
                    OnlineReadTip(context, res, txtDoc, nextChapter, true, ApplicationInfo.tempOnlineState);
                } else if (nextChapter.isFree() && res.cprs != 3 || nextChapter.hasKey()) {
                    HideDialog();
                    // A cached chapter opens directly; otherwise chargingJudgment still fetches
                    // its key, moving forward with cmd 106 and the cache title shown.
                    if (couldReadOffLine) {
                        txtDoc.openNextInnerFile();
                    } else {// 章节是免费或者已经购买过
                        chargingJudgment(txtDoc, res, nextChapter, true, true, 106);
                    }
                } else if (islastChapter && res.cprs != 3) {
                    HideDialog();
                    String user = ApplicationInfo.nbsApi.getUserName();
                    BookNetMark book = StorageService.instance().getBookNetMark(user, Long.parseLong(res.id));
                    if (book != null && book.cprs == 2L) {
                        if (nextChapter.index < book.downCount) {
                            // 当前章小于下载量时自动下一章(分批下载)
                            new ChapterLoadUtil(nextChapter, book, txtDoc, context).startLoad();
                        } else {
                            Intent intent = new Intent(context, EndPageActivity.class);
                            intent.putExtra("id", res.id);
                            intent.putExtra("coverUrl", res.coverUrl);
                            intent.putExtra("name", res.name);
                            intent.putExtra("filepath", (CharSequence) kotFile.getCompositeFilePath());
                            context.startActivity(intent);
                        }
                    } else {
                        chargingJudgment(txtDoc, res, nextChapter, true, true, 106);
                    }
                } else if (res.cprs == 3 && !nextChapter.hasKey()) {
                    readerThreeParty(txtDoc, res, nextChapter, true);
                } else {
                    HideDialog();
                    String user = ApplicationInfo.nbsApi.getUserName();
                    BookNetMark book = StorageService.instance().getBookNetMark(user, Long.parseLong(res.id));
                    if (book != null && book.cprs == 2L) {
                        if (nextChapter.index < book.downCount) {
                            // 当前章小于下载量时自动下一章(分批下载)
                            new ChapterLoadUtil(nextChapter, book, txtDoc, context).startLoad();
                        } else {
                            Intent intent = new Intent(context, EndPageActivity.class);
                            intent.putExtra("id", res.id);
                            intent.putExtra("coverUrl", res.coverUrl);
                            intent.putExtra("name", res.name);
                            intent.putExtra("filepath", (CharSequence) kotFile.getCompositeFilePath());
                            context.startActivity(intent);
                        }
                    } else {
                        chargingJudgment(txtDoc, res, nextChapter, true, false, 106);
                    }
                }
            }
        });
    }

    /**
     * Mirrors openNextChapter for the previous chapter, with cmdId passed on to openPrevInnerFile
     * or chargingJudgment. It has no temporary-online or last-offline branch, and a batch book
     * goes straight to the end page without a downCount check.
     */
    public void openPrevChapter(final int cmdId) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = viewer.getActivity();
                if (AndroidHardware.networkIsAvailable(context) && !ApplicationInfo.nbsApi.isLogin())
                    ApplicationInfo.logined(context);
                if (null == progressDlg) {
                    CharSequence msg = context.getText(R.string.please_wait);
                    progressDlg = ProgressDialog.show(context, null, msg);
                    progressDlg.getWindow().clearFlags(6);
                    progressDlg.setCancelable(true);
                }
            }
        }, 0L);
        final String userId = ApplicationInfo.nbsApi.getUserName();
        final TextDocument txtDoc = (TextDocument) viewer.doc;
        final KJTextFileKot kotFile = ((KJTextFileKot) txtDoc.getITextFile());
        final OnlineResource res = kotFile.getOnlineResource();
        final OnlineResourceItem prevChapter = ((OnlineResourceItem) kotFile.getPrevInnerFile());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = viewer.getActivity();
                boolean couldReadOffLine = prevChapter != null && KOCFileUtil.canOfflineRead(context, userId, res.name, res.id, prevChapter.index);
                if (res.cprs == 1) {
                    if (couldReadOffLine) {
                        couldReadOffLine = BookCacheUtil.isOffChapter(context, prevChapter);
                    }
                }
                if (null == prevChapter) {
                    HideDialog();
                    // A null previous chapter at the first inner file means the start of the book,
                    // so only a tip is shown.
                    if (kotFile.isFirstInnerFile()) {
                        // 章节到首页
                        ToastHelper.show(context, R.string.tips_begin_of_file, 3000);
                    } else if (!AndroidHardware.networkIsAvailable(context)) {
                        ApplicationInfo.youNeedToOpenNet(context);
                    } else if (ApplicationInfo.logined(context)) {
                    }
                } else if (prevChapter.isFree() && res.cprs != 3 || prevChapter.hasKey()) {
                    HideDialog();
                    if (couldReadOffLine) {
                        txtDoc.openPrevInnerFile(true, cmdId);
                    } else {// 章节是免费或者已经购买过
                        chargingJudgment(txtDoc, res, prevChapter, false, true, cmdId);
                    }
                } else if (res.cprs == 3 && !prevChapter.hasKey()) {
                    readerThreeParty(txtDoc, res, prevChapter, false);
                } else {
                    HideDialog();
                    String user = ApplicationInfo.nbsApi.getUserName();
                    BookNetMark book = StorageService.instance().getBookNetMark(user, Long.parseLong(res.id));
                    if (book != null && book.cprs == 2L) {
                        Intent intent = new Intent(context, EndPageActivity.class);
                        intent.putExtra("id", res.id);
                        intent.putExtra("coverUrl", res.coverUrl);
                        intent.putExtra("name", res.name);
                        intent.putExtra("filepath", (CharSequence) kotFile.getCompositeFilePath());
                        context.startActivity(intent);
                    } else {
                        chargingJudgment(txtDoc, res, prevChapter, false, false, cmdId);
                    }
                }
            }
        });
    }

    /**
     * The boolean carries the direction: true from openNextChapter, false from openPrevChapter. A
     * reader flag of 1 selects the Wo manager; any other value selects the He manager. Any
     * exception is only printed, which can leave progressDlg on screen.
     */
    private void readerThreeParty(final TextDocument txtDoc, final OnlineResource res, final OnlineResourceItem nextChapter, boolean isLastChapter) {
        try {
            if (ThridPartyStaticManger.getReaderFlag() == 1) {
                ChareCenterWoReaderManger.getInstance().getWoContent(txtDoc, res, nextChapter, isLastChapter, viewer, progressDlg);
            } else {
                ChareCenterHeReaderManger.getInstance().getHeReaderBookContent(txtDoc, res, nextChapter, isLastChapter, viewer, progressDlg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting progressDlg to null after dismissing lets the next chapter request create a new
     * dialog, and repeated calls do nothing.
     */
    public void HideDialog() {
        if (null != progressDlg) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }


    /**
     * Sets exitFlag before clearing the queue, so callbacks already running or arriving later
     * return early. The null token removes every pending runnable. openNextChapter and
     * openPrevChapter post to handler without a check, so they can only be used before this call.
     */
    public void release() {
        MLog.d("RESOURCE", "******AndroidKJFileViewerEventListener release");
        exitFlag = true;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * isLastChapter means forward here: the callback then calls openNextInnerFile; otherwise cmdId
     * 109 opens the chapter by path and any other value goes back through openPrevInnerFile. The
     * key request goes out through ChapterKeyCharge.downloadCacheKey, and all opening waits for
     * its callback.
     */
    private void chargingJudgment(final TextDocument txtDoc, final OnlineResource res, final OnlineResourceItem nextChapter, final boolean isLastChapter, boolean isShowfalg, final int cmdId) {
        TimeLogUtil.reset();
        ChapterKeyCharge thiscr = new ChapterKeyCharge(viewer.getActivity());
        NBSApiCallback charge = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (exitFlag) return;
                // A null result switches the viewer back to full screen; the open attempt below is
                // still posted.
                if (result == null && viewer instanceof AndroidKJViewer) {
                    viewer.setFullScreen(true);
                }
                // The key text is applied in one of two ways. Without "money" in it, the text is
                // the key, and the chapter's record is updated on a background thread. With it,
                // substring(5) drops the five characters of that word, so "moneyk1" gives key
                // "k1", and the book is added to the cloud shelf when cloudHistory lacks it.
                if (result != null && result instanceof KeyInfo) {
                    KeyInfo inf = (KeyInfo) result;
                    String vok = inf.getVok();
                    // setCacheInfo has to run before these two copies, because they read the
                    // fields it writes.
                    setCacheInfo(inf);
                    nextChapter.flag = cacheflag;
                    nextChapter.dateTime = dateTime;
                    if (vok.indexOf("money") < 0) {
                        nextChapter.setKey(vok);
                        // 购买完成，更新数据库
                        new Thread() {
                            public void run() {
                                String user = ApplicationInfo.nbsApi.getUserName();
                                if (!StringUtil.isEmpty(user) && !StringUtil.isEmpty(res.id)) {
                                    StorageService.instance().updateChapterIscp(res.id, user, nextChapter.index, false);
                                }
                            }
                        }.start();
                    } else {
                        String ky = vok.substring(5);
                        nextChapter.setKey(ky);
                        // 加入云书架
                        String fullPath = (String) viewer.doc.getFullPath();
                        final BookUrl bookUrl = new BookUrl(fullPath);
                        bookUrl.lastReadBmc = viewer.doc.getBookmark();
                        bookUrl.initTime();
                        BookUrl find = ApplicationInfo.cloudHistory.find(bookUrl);
                        if (find == null) {
                            final OnlineResource onlineResource = ((KJTextFileKot) ((TextDocument) viewer.doc).getITextFile()).getOnlineResource();
                            new Thread() {
                                public void run() {
                                    if (viewer != null)
                                        SyncUtil.addCloudBook(bookUrl, onlineResource, viewer.getActivity(), false);
                                }
                            }.start();
                        }
                    }
                }
                // A ReadingStopReason never leads to an open; with id 3 and reading active, the
                // frame shows the network dialog and turns off the speak view's touch listener.
                if (result instanceof ReadingStopReason) {
                    if (isInReading()) {
                        ReadingStopReason reason = (ReadingStopReason) result;
                        if (reason.getId() == 1) {

                        } else {
                            if (reason.getId() == 3) {
                                if (viewer instanceof AndroidKJViewer) {
                                    AndroidKJFileViewFrame frame = viewer.getFrame();
                                    if (frame != null) {
                                        frame.getReadSetBar().showSetNetDlg(true, true);
                                        frame.setSelectSpeakViewOnTouchListener(false);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (isInReading()) {
                    }
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TimeLogUtil.Log("chargingJudgment");
                                if (isLastChapter)
                                    txtDoc.openNextInnerFile();
                                else if (cmdId == 109) // a chapter chosen in the contents
                                    viewer.asyncOpenFile(KJFileUrl.makePath((String) txtDoc.getRealPath(), Integer.toString(nextChapter.index)), null, 109);
                                else
                                    txtDoc.openPrevInnerFile(true, cmdId);
                            }
                        });
                }
            }
        };
        // The subscription info carries chapter index, book id and name, chapter id and title,
        // with the book's item count as its upper bound.
        SubscribeChapterInfo info = new SubscribeChapterInfo(nextChapter.index, res.id, res.name, nextChapter.id, nextChapter.title);
        int itemCount = res.getItemCount();
        info.setMaxCount(itemCount);
        // Buy state 3 is set only for forward reading; backward and contents requests leave it
        // unset.
        if (isLastChapter)
            info.setBuyChapterState(3);
        // The chapter's current flag is passed on as the cache title only when isShowfalg is true;
        // the free, keyed and contents paths pass true.
        if (isShowfalg)
            info.setShowCacheTitle(nextChapter.flag);
        thiscr.setSubscribeInfo(info);
        // Registering this listener makes the charge dialog's dismissal reach onDlgDismiss, which
        // stops scrolling.
        thiscr.setDlgDismissListener(this);
        thiscr.downloadCacheKey(charge, false);
    }

    /**
     * A paid chapter chosen in the contents that is not in the cache file: the key check first (the
     * price dialog when it is not bought), as reading on into it; it opens once it has its key.
     */
    public void openChosenChapter(OnlineResourceItem chapter) {
        TextDocument txtDoc = (TextDocument) viewer.doc;
        // Passing false as the forward flag together with 109 makes the chargingJudgment callback
        // open the chapter through asyncOpenFile instead of stepping to a neighbour.
        chargingJudgment(txtDoc, ((KJTextFileKot) txtDoc.getITextFile()).getOnlineResource(), chapter, false, true, 109);
    }

    /**
     * Picks the cache flag in order. A user with vip days left, a key not paid by vip, and ifl not
     * 1 gives 2, dated by the user's member time. ifl 1 gives 3 with ifld or a fixed default date.
     * Anything else gives 1. For example, ivippay 0, vipday 10 and ifl 0 give 2. A null result
     * leaves both fields as they were, and any exception falls back to 1.
     */
    public void setCacheInfo(KeyInfo result) {
        if (result != null) {
            try {
                boolean ivippay = result.getIvippay() == 1;
                if (!ivippay && AppManager.getInstance().getUserInfo() != null && AppManager.getInstance().getUserInfo().vipday > 0 && result.getIfl() != 1) {
                    cacheflag = 2;
                    dateTime = AppManager.getInstance().getUserInfo().memberUnuselessTime;
                } else if (result.getIfl() == 1) {
                    cacheflag = 3;
                    dateTime = result.getIfld() == null ? "3000-01-01" : result.getIfld();
                } else {
                    cacheflag = 1;
                    dateTime = "3000-01-01";
                }
            } catch (Exception e) {
                cacheflag = 1;
                dateTime = "3000-01-01";
            }

        }
    }


    @Override
    public void onBeginOfFile(KJViewerEventArgs e) {
        boolean handled = false;

        switch (viewer.getDocType()) {
            // 试图翻动到上一内部文件
            case 2: {
                HtmlDocument doc = (HtmlDocument) viewer.doc;
                // Only a non-null HtmlDocument that actually moved back stops here; otherwise case
                // 2 continues into the format checks of case 1.
                if (doc != null && doc.onCmd_PrevChapter()) {
                    handled = true;
                    break;
                }
            }
            // 未翻页时继续按文本文档处理
            case 1:
                if (viewer.isFormat("EPUB2")) {
                    // Command 105 goes with the backward step for EPUB2, ZIP, RAR and KOT alike.
                    if (((TextDocument) viewer.doc).openPrevInnerFile(true, 105))
                        handled = true;
                } else if (viewer.isFormat("ZIP") || viewer.isFormat("RAR")) {
                    if (((TextDocument) viewer.doc).openPrevInnerFile(true, 105))
                        handled = true;
                } else if (viewer.isFormat("KOT")) {
                    if (!JSCatch.isJustClick())
                        openPrevChapter(105);
                    handled = true;
                }
                break;
        }

        if (handled)
            return;
        // Reached only when no inner-file step handled the event; unlike the end-of-file case, no
        // next-file command is tried here.
        ToastHelper.show(viewer.getActivity(), R.string.tips_begin_of_file);

    }

    @Override
    public void onOpenFileFailed(KJViewerOpenFileFailedEventArgs e) {
        // Refreshes the info area and background as a file change does, then tells the viewer the
        // open attempt is over through changeOpenFileStatus(true).
        viewer.updateInfoArea(true, true);
        onChangeTheme(null);
        opFileFailed();
    }

    private void opFileFailed() {
        viewer.changeOpenFileStatus(true);
    }

    @Override
    public void onNavigationFailed(KJViewerEventArgs e) {
        // Shakes the active view with R.anim.shake and also shows a toast, so failed navigation is
        // both seen and read.
        Animation animation = AnimationUtils.loadAnimation(viewer.getActivity(), R.anim.shake);
        viewer.getActiveView().startAnimation(animation);

        ToastHelper.show(viewer.getActivity(), R.string.tips_navigation_failed);
    }

    @Override
    public void onChangeTheme(KJViewerEventArgs e) {
        // Ignores its argument and re-applies the background of the active view, which is why
        // callers can pass null.
        viewer.changeViewBkg(viewer.getActiveView(), true);
    }

    /**
     * Returns false at the first or last inner file and when there is no current chapter.
     * Otherwise KOCFileUtil compares the current index with its neighbour in the chosen direction,
     * e.g. index 7 and 8 going forward.
     */
    private boolean isLastOutnetChapter(Context cx, KJTextFileKot kot, OnlineResource res, boolean isNextChapter) {
        boolean iscache = kot.isLastInnerFile() || kot.isFirstInnerFile();
        if (iscache)
            return false;
        OnlineResourceItem cResourceItem = (OnlineResourceItem) kot.getCurOpenInnerFile();
        if (ValueUtil.isEmpty(cResourceItem))
            return false;
        String userId = ApplicationInfo.nbsApi.getUserName();
        int index = cResourceItem.index;
        int nextIndex = isNextChapter ? (index + 1) : (index - 1);
        return KOCFileUtil.isLastOfflineRead(cx, userId, res.name, res.id, index, nextIndex);
    }

    private void OnlineReadTip(final Context cx, final OnlineResource res, final TextDocument txtDoc, final OnlineResourceItem item, final boolean isNext, final boolean isTempState) {
        // Delegates with command 106, which createBatchChapterDownCallBk only uses when moving
        // backward.
        batchChapterDown(cx, res, txtDoc, item, isNext, isTempState, 106);
    }

    private void endOfDlg(final Context context) {
    }

    /**
     * The returned callback clears tempOnlineState whatever the result. A String containing
     * "money" adds the book to the cloud shelf when cloudHistory lacks it. After that, an open in
     * the isend direction is posted for any result, null included, while the handler still exists.
     */
    private NBSApiCallback createBatchChapterDownCallBk(final TextDocument txtDoc, final boolean isend, final int cmdId) {
        return new NBSApiCallback() {

            @Override
            public void onFinished(Object result) {
                if (exitFlag) return;
                ApplicationInfo.tempOnlineState = false;
                if (result != null && result instanceof String) {
                    String vok = result.toString();
                    if (vok.indexOf("money") > -1) {
                        String fullPath = (String) viewer.doc.getFullPath();
                        final BookUrl bookUrl = new BookUrl(fullPath);
                        bookUrl.lastReadBmc = viewer.doc.getBookmark();
                        bookUrl.initTime();
                        BookUrl find = ApplicationInfo.cloudHistory.find(bookUrl);
                        if (find == null) {
                            final OnlineResource res = ((KJTextFileKot) ((TextDocument) viewer.doc).getITextFile()).getOnlineResource();
                            new Thread() {
                                public void run() {
                                    if (viewer != null)
                                        SyncUtil.addCloudBook(bookUrl, res, viewer.getActivity(), false);
                                }
                            }.start();
                        }
                    }
                }
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TimeLogUtil.Log("chargingJudgment");
                            if (isend)
                                txtDoc.openNextInnerFile();
                            else
                                txtDoc.openPrevInnerFile(true, cmdId);
                        }
                    });
            }
        };
    }

    /**
     * Stops with a prompt when offline and does nothing when not logged in. It also stops with a
     * toast when the current index is at or past itemCount-1, e.g. index 29 of 30 items. Otherwise
     * a temporary charge or the batch-download menu starts, and both report to the same callback.
     */
    private void batchChapterDown(final Context context, final OnlineResource res, final TextDocument txtDoc, final OnlineResourceItem nextChapter, final boolean isNext, boolean isTemp, final int cmdId) {
        if (!AndroidHardware.networkIsAvailable(context)) {
            ApplicationInfo.youNeedToOpenNet(context);
        } else if (!ApplicationInfo.logined(context)) {
        } else {
            KJTextFileKot file = (KJTextFileKot) txtDoc.getITextFile();
            int curOpenInnerFileIndex = file.getCurOpenInnerFileIndex();
            int itemCount = res.getItemCount();
            if (curOpenInnerFileIndex >= itemCount - 1) {
                ToastHelper.show(context, R.string.tips_end_of_chapter, 3000);
                return;
            }
            res.getItem(curOpenInnerFileIndex);
            final String bid = res.id;
            final String bn = res.name;
            final String svid = nextChapter.id;
            final String svn = nextChapter.title;
            final int soid = nextChapter.index;
            final int itemcount = itemCount;
            final NBSApiCallback callback = createBatchChapterDownCallBk(txtDoc, isNext, cmdId);
            // The temporary path first reads the remembered download count behind a WaitDialog,
            // and only its callback builds the subscription and starts the charge.
            if (isTemp) {
                final TempOnlineCharge tempCharge = new TempOnlineCharge(context);
                NBSApiCallback rememberCallback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        if (exitFlag) return;
                        ChargeRemember chargeRemember = (ChargeRemember) result;
                        // A remembered count of zero or less becomes 30 before it is used as both
                        // the default and the maximum count.
                        if (chargeRemember.num <= 0)
                            chargeRemember.num = 30;
                        tempCharge.setDefaultNum((int) chargeRemember.num);
                        SubscribeChapterInfo info = new SubscribeChapterInfo(soid, bid, bn, svid, svn);
                        info.setMaxCount((int) chargeRemember.num);
                        tempCharge.setSubscribeInfo(info);
                        tempCharge.onTempOnlineCharge(callback);
                    }
                };
                WaitDialog dialog = new WaitDialog(context, true);
                dialog.show();
                tempCharge.readDefaultDownloadNumber(bid, rememberCallback, dialog);

            } else {
                // The batch menu is bounded by the book's full item count rather than a remembered
                // number.
                SubscribeChapterInfo info = new SubscribeChapterInfo(soid, bid, bn, svid, svn);
                info.setMaxCount(itemcount);
                BatchDownMenuCharge thiscr = new BatchDownMenuCharge(context);
                thiscr.setSubscribeInfo(info);
                thiscr.onClickBatchDownMenu(callback);
            }
        }
    }

    public boolean isInReading() {
        return false;
    }

    @Override
    public void onDlgDismiss(boolean stopReading) {
        try {
            if (stopReading) {
                if (isInReading()) {
                }
            }
            if (!viewer.isNormalMode()) {
                viewer.doc.stopScroll();
            }
            // 停止时将“是否进行滚屏翻页”这一标志设为false
            if (stopReading)
                TextDocument.scrollToNextChapter = false;
        } catch (Exception e) {
        }

    }

}

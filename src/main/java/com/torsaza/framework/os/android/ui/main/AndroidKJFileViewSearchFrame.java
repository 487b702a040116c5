/*
 * Runs a search panel over a text viewer. When shown, it pushes the viewer's work area down by a
 * 48dp strip and takes a query that is typed, spoken, or passed in for resume-reading. The
 * document search runs on a background thread behind a cancellable progress dialog. Results return
 * through a main-thread Handler keyed by button id, which records each hit as a bookmark, selects
 * the matched range and positions the page. Prev and Next walk the cached bookmarks and only
 * search again when stepping past the last one while more matches may exist. Closing restores the
 * work area, clears the selection and may offer a return to the position held when the panel
 * opened.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.SearchCallback;
import com.torsaza.framework.model.viewer.SearchResult;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

public final class AndroidKJFileViewSearchFrame extends FrameLayout implements View.OnClickListener {
    private EditText content;
    /**
     * When true, onSearch searches inReadingContent instead of the edit box text; show() resets it
     * to false.
     */
    boolean resumeReadingJump;
    String inReadingContent;
    private View frame;
    private Button prev;
    private Button search;
    private Button voice;
    private Button next;
    private String searchContent;
    private KJViewer viewer;
    /**
     * Reading position when the panel opened; it is the default search start, the fallback after a
     * miss, and the position compared on dismiss.
     */
    private Bookmark fileCurBm;
    /**
     * Matches in the order found; null until a first search succeeds, and curBmIndex indexes into
     * it.
     */
    private List<Bookmark> bookmarks;
    private int curBmIndex = 0;
    /**
     * True while the last search found something, so a further search past the last bookmark may
     * still succeed; it keeps Next visible.
     */
    private boolean moreMatch = false;
    /**
     * Length of the first match's range, reused by onPrev and onNext to rebuild each cached
     * match's selection.
     */
    private int matchBytes = 0;
    /**
     * Pixel height of the strip taken from the work area; show() replaces the initial 48 with 48dp
     * in pixels, and onDismiss subtracts the same value so the area's top returns to where it was.
     */
    private int height = 48;
    private ProgressDialog msgDlg;
    /**
     * Created in a field initializer with the no-arg constructor, so it binds to the constructing
     * thread's Looper and results are handled there, not on the search thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is closed before the result is applied; msg.what tells a first
            // search from a continuation.
            if (msgDlg != null) {
                msgDlg.dismiss();
                msgDlg = null;
            }
            SearchResult result = (SearchResult) msg.obj;
            if (msg.what == R.id.search_go_btn)
                onSearchResult(result);
            else if (msg.what == R.id.search_next_btn)
                onSearchNextResult(result);
        }
    };

    private AndroidUtil.OnVoiceRecognitionResult onVoiceResult = new AndroidUtil.OnVoiceRecognitionResult() {

        @Override
        public void onResult(int id, String result) {
            // Only the voice-search request fills the box, and the recognized text is searched at
            // once.
            if (id == R.id.voice_search_btn) {
                content.setText(result);
                onSearch();
            }
        }
    };

    public AndroidKJFileViewSearchFrame(Context context) {
        this(context, null);
    }

    public AndroidKJFileViewSearchFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context, attrs);
    }

    private void initUI(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ctrl_search_panel, this, true);
        frame = findViewById(R.id.search_edit_frame);
        prev = (Button) frame.findViewById(R.id.search_prev_btn);
        search = (Button) frame.findViewById(R.id.search_go_btn);
        voice = (Button) frame.findViewById(R.id.voice_search_btn);
        next = (Button) frame.findViewById(R.id.search_next_btn);
        content = (EditText) frame.findViewById(R.id.search_src_text);
        content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch();
                    return true;
                }
                return false;
            }
        });
        OnKeyListener keyListener = new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A first Back press (repeat count 0) on these views closes the panel when the key
                // is released; both key events are reported as handled, so nothing else acts on it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getRepeatCount() == 0) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        onExit();
                    return true;
                }
                return false;
            }
        };
        // The same Back handling is shared by the edit box and all four buttons, so Back closes
        // the panel whichever of them has focus.
        content.setOnKeyListener(keyListener);
        search.setOnKeyListener(keyListener);
        voice.setOnKeyListener(keyListener);
        prev.setOnKeyListener(keyListener);
        next.setOnKeyListener(keyListener);
        updateUI();
        setClickable(true);
        setOnClickListener(this);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
        search.setOnClickListener(this);
        voice.setOnClickListener(this);
        // The panel starts hidden; show() makes it visible.
        setVisibility(GONE);
        // Network availability is checked once, at construction, to enable voice search.
        voice.setEnabled(AndroidHardware.networkIsAvailable(context));
    }

    /**
     * Acts only for document types 1 or 4 and only when the panel is not already visible, so the
     * work area is never shrunk twice. With density 2.0, height becomes 96 px and a work area with
     * top 0 moves to top 96.
     */
    public void show(KJViewer viewer) {
        resumeReadingJump = false;
        if (viewer != null && viewer.setting != null
                && (viewer.getDocType() == 1 || viewer.getDocType() == 4)) {
            if (getVisibility() != VISIBLE) {
                this.viewer = viewer;
                fileCurBm = viewer.doc.getBookmark();
                initState();
                setVisibility(VISIBLE);
                updateUI();
                showTips(R.string.tips_search_help);
                height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                        getContext().getResources().getDisplayMetrics());
                Rect tmp = new Rect(viewer.setting.workArea.area);
                tmp.top += height;
                viewer.initWorkArea(tmp);

                this.content.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) content.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The edit box has just taken focus, so the toggled soft keyboard targets it.
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Clears the query and the match list but leaves matchBytes and fileCurBm, which onDismiss and
     * the miss path handle themselves.
     */
    private void initState() {
        searchContent = null;
        bookmarks = null;
        curBmIndex = 0;
        moreMatch = false;
    }

    /**
     * Exceptions from dismissal are only printed, so the panel is hidden even if restoring the
     * viewer fails.
     */
    private void onExit() {
        try {
            onDismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setVisibility(GONE);
    }

    /**
     * The work area is restored before the final refresh. A confirm dialog appears only if the
     * document's position differs from fileCurBm. viewer and fileCurBm are nulled last, so a
     * result arriving later is ignored by onSearchResultNext's null check.
     */
    private void onDismiss() {
        if (viewer != null && viewer.setting != null && viewer.setting.workArea != null
                && viewer.setting.workArea.area != null) {
            Rect tmp = new Rect(viewer.setting.workArea.area);
            tmp.top -= height;
            viewer.initWorkArea(tmp);
        }
        initState();
        ToastHelper.cancel();
        if (fileCurBm != null && viewer != null && viewer.doc != null && viewer.doc.getBookmark() != null
                && viewer.doc.getBookmark().txtPos != fileCurBm.txtPos) {
            // Requires the panel's Context to be an Activity.
            UIFactory.showConfirmCurPosDlg((Activity) getContext(), viewer, fileCurBm);
        }
        matchBytes = 0;
        if (viewer != null && viewer.doc != null)
            ((ITextDocument) viewer.doc).setSelection(null);
        if (viewer != null)
            viewer.refresh(false, null);
        fileCurBm = null;
        viewer = null;
    }

    /**
     * Hides the keyboard first. The four buttons act, a click reported with the edit frame's id is
     * ignored, and any other click, such as on the panel's own background, closes it.
     */
    @Override
    public void onClick(View v) {
        InputMethodManager imManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imManager.hideSoftInputFromWindow(content.getWindowToken(), 0);
        int id = v.getId();
        if (id == R.id.search_go_btn) {
            onSearch();
        } else if (id == R.id.voice_search_btn) {
            AndroidUtil.voiceSearchWithInstall((Activity) getContext(), R.id.voice_search_btn);
        } else if (id == R.id.search_prev_btn) {
            onPrev();
        } else if (id == R.id.search_next_btn) {
            onNext();
        } else if (id != R.id.search_edit_frame) {
            onExit();
        }
    }

    /**
     * On a miss it clears the selection, jumps back to fileCurBm and drops the list. On a hit it
     * starts a fresh list holding that single match: begin 1200 and end 1206 give matchBytes 6 and
     * a selection from 1200 to 1206.
     */
    private void onSearchResult(SearchResult result) {
        moreMatch = result.isFind;
        if (!moreMatch) {
            matchBytes = 0;
            ((ITextDocument) viewer.doc).setSelection(null);
            showTips(R.string.tips_not_found_match_string);
            viewer.jumpToBm(fileCurBm);
            initState();
            updateUI();
            return;
        }
        bookmarks = new ArrayList<>();
        Bookmark bm = new Bookmark(result.matchBeginPos);
        bookmarks.add(bm);
        setAndAdjustPos(bm);
        curBmIndex = 0;
        ((ITextDocument) viewer.doc).setSelection(new TextRange(result.matchBeginPos, result.matchEndPos));
        matchBytes = (int) (result.matchEndPos - result.matchBeginPos);
        updateUI();
    }

    /**
     * Appends the new match; ++curBmIndex lands on it because onNext only searches when curBmIndex
     * is the last index. On a miss it returns to the last found match, and moreMatch false hides
     * Next.
     */
    private void onSearchNextResult(SearchResult result) {
        if (viewer != null) {
            ITextDocument doc = (ITextDocument) viewer.doc;
            moreMatch = result.isFind;
            if (moreMatch) {
                bookmarks.add(new Bookmark(result.matchBeginPos));
                setAndAdjustPos(bookmarks.get(++curBmIndex));
                doc.setSelection(new TextRange(result.matchBeginPos, result.matchEndPos));
            } else {
                showTips(R.string.tips_not_found_match_string);
                viewer.jumpToBm(bookmarks.get(bookmarks.size() - 1));
            }
            updateUI();
        }
    }

    public void setIsResumeReading(boolean isResumeReading){
        this.resumeReadingJump = isResumeReading;
    }

    /**
     * Searches the given text in place of the typed query; the flag stays set until show() or
     * setIsResumeReading clears it.
     */
    public void resumeToJump(String inReadingContent) {

        this.resumeReadingJump = true;

        this.inReadingContent = inReadingContent;
        onSearch();
    }

    private void onSearch() {
        searchContent = content.getText().toString();
        if(resumeReadingJump){
            searchContent = inReadingContent;
        }
        // An empty query returns before any thread or dialog is created.
        if (searchContent == null || searchContent.length() < 1)
            return;
        final SearchCallback callback = new SearchCallback();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The start is either the document's beginning, when the setting asks for it, or
                // the position held when the panel opened.
                SearchResult result = ((ITextDocument) viewer.doc).search(viewer.setting.txtSetting.isSearchFromBegin ? new Bookmark(0) : fileCurBm,
                        searchContent, callback);
                handler.sendMessage(Message.obtain(handler, R.id.search_go_btn, result));
            }
        };
        thread.start();
        Context c = getContext();
        // Cancelling the dialog, including by an outside touch, flags the callback and waits
        // briefly for the thread.
        msgDlg = ProgressDialog.show(c, null, c.getString(R.string.tips_wait_for_search), true, true, new MsgDlgCancelListener(thread,
                callback));
        msgDlg.setCanceledOnTouchOutside(true);
    }

    private void onPrev() {
        // The upper bound also guards against a list shortened by a new search.
        if (curBmIndex > 0 && curBmIndex < bookmarks.size()) {
            Bookmark bm = bookmarks.get(--curBmIndex);
            setAndAdjustPos(bm);
            ((ITextDocument) viewer.doc).setSelection(new TextRange(bm.txtPos, bm.txtPos + matchBytes));
        }
        updateUI();
    }

    private void onNext() {
        // A cached next match is reused without searching; otherwise a search runs only if the
        // viewer is open and the last search found something.
        if (curBmIndex + 1 < bookmarks.size()) {
            Bookmark bm = bookmarks.get(++curBmIndex);
            setAndAdjustPos(bm);
            ((ITextDocument) viewer.doc).setSelection(new TextRange(bm.txtPos, bm.txtPos + matchBytes));
            updateUI();
        } else if (viewer.isOpen() && moreMatch) {
            ToastHelper.cancel();
            final SearchCallback callback = new SearchCallback();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Continues from the last found bookmark, passing the query's length along
                    // with it.
                    SearchResult result = ((ITextDocument) viewer.doc).search(bookmarks.get(bookmarks.size() - 1),
                            searchContent.length(), searchContent, callback);
                    handler.sendMessage(Message.obtain(handler, R.id.search_next_btn, result));
                }
            };
            thread.start();
            Context c = getContext();
            msgDlg = ProgressDialog.show(c, null, c.getString(R.string.tips_wait_for_search), true, true,
                    new MsgDlgCancelListener(thread, callback));
            msgDlg.setCanceledOnTouchOutside(true);
        }
    }

    // Jumps to the match, then moves back so the match is shown lower on the screen
    private void setAndAdjustPos(Bookmark bm) {
        // After jumping to the match, the document is stepped back one page to see the lines
        // leading up to it.
        viewer.jumpToBm(bm);
        TextDocument doc = (TextDocument) viewer.doc;
        doc.prevPage();
        TextPage page = doc.getPage();
        int i = page.lines.size();
        // Scans the previous page from the bottom for the last line that starts before the match.
        // With 30 lines all before it, i ends at 29.
        while (--i >= 0 && page.lines.get(i).bookmark.txtPos >= bm.txtPos)
            ;
        if (i >= 0) {
            i /= 2;
            viewer.jumpToBm(page.lines.get(i).bookmark);
        }
    }

    private void showTips(int resid) {
        Activity a = (Activity) getContext();
        // Requires an Activity context; 300 is passed through unchanged to ToastHelper.
        ToastHelper.show(a, a.getString(resid), 300, Gravity.CENTER);
    }

    /**
     * Prev shows when an earlier cached match exists. Next shows when a later cached match exists
     * or another search may still find one.
     */
    private void updateUI() {
        if (bookmarks != null) {
            prev.setVisibility(curBmIndex > 0 ? VISIBLE : GONE);
            if (curBmIndex + 1 < bookmarks.size())
                next.setVisibility(VISIBLE);
            else
                next.setVisibility(moreMatch ? VISIBLE : GONE);
        } else {
            prev.setVisibility(GONE);
            next.setVisibility(GONE);
        }
    }

    /**
     * The hosting activity must forward results here; only the voice-search request code is
     * handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == R.id.voice_search_btn) {
            AndroidUtil.getVoiceRecognitionResult(getContext(), requestCode, resultCode, data, onVoiceResult);
            return;
        }
    }

    /**
     * Stops a running search when its progress dialog is cancelled.
     */
    private class MsgDlgCancelListener implements android.content.DialogInterface.OnCancelListener {
        SearchCallback callback;
        Thread thread;

        public MsgDlgCancelListener(Thread thread, SearchCallback callback) {
            this.callback = callback;
            this.thread = thread;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            try {
                // The callback is flagged first so the search can stop, then the UI thread waits
                // at most one second; an interruption is ignored.
                callback.setCancel();
                thread.join(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}

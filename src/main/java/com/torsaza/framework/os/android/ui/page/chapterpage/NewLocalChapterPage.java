/*
 * Shows a local book's chapter list, finding chapters in the text first when the book has none.
 * setInputParam chooses the path: with no chapters, not fixed and a real path, extractChapters
 * shows a working tip, scans the file on a worker thread and posts the result to onChaptersFound
 * on the main thread; otherwise showChapters runs at once. showChapters marks the chapter holding
 * the reading position and switches between the list and a no-chapters tip. A tap stores the
 * chapter in selChapter and tells the listener, which then reads it through setResult.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters of a local book. A book that has its own chapters (UMD, EPUB as text...) lists
 * them; a plain text book lists the chapters found in its text (headings 第…章, found once by
 * KJViewer.findAllChapter on a worker thread and kept with the book). The chapter being read is
 * marked; a tap returns that chapter (a BookmarkWithContent under OP_CHOOSE) to the reader.
 */
public class NewLocalChapterPage extends LinearLayout implements AdapterView.OnItemClickListener {
    /**
     * Bundle key for the chosen chapter, the same key the online chapter page uses.
     */
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";

    /**
     * Chapters in list order; may be null until set, and is replaced by a new list after a scan.
     */
    private ArrayList<BookmarkWithContent> chapters;
    private BookmarkWithContent selChapter;
    /**
     * Row of the chapter being read, or -1 when none is marked; showChapters recomputes it.
     */
    private int curIndex = -1;
    private long curPos;
    private String realPath;
    private String fullPath;

    private OnChapterListener mListener;
    private ListView listView;
    private TextView tipView;
    private final ChapterAdapter adapter = new ChapterAdapter();

    public NewLocalChapterPage(Context context) {
        this(context, null);
    }

    public NewLocalChapterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.chapter_page_local, this, true);
        listView = (ListView) findViewById(R.id.lv_chapter_list);
        tipView = (TextView) findViewById(R.id.tv_chapter_tip);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    public void setOnChapeterListener(OnChapterListener listener) {
        mListener = listener;
    }

    /**
     * chapters: the book's chapters (may be null or empty); fixed: the book cannot build chapters,
     * so none are looked for; pos: the reading position; realPath: the file to look in; fullPath:
     * the book the found chapters are kept for.
     */
    public void setInputParam(ArrayList<BookmarkWithContent> chapters, boolean fixed, long pos, String realPath, String fullPath) {
        this.chapters = chapters;
        this.curPos = pos;
        this.realPath = realPath;
        this.fullPath = fullPath;
        // A scan runs only when the book has no chapters, is not fixed and has a file to read; in
        // every other case the list passed in is shown, possibly empty.
        if ((chapters == null || chapters.isEmpty()) && !fixed && realPath != null) {
            extractChapters();
        } else {
            showChapters();
        }
    }

    public int setResult(Bundle bundle) {
        if (selChapter != null) {
            bundle.putSerializable(OUTPUT_PARAM_CHOOSE, selChapter);
            return Activity.RESULT_OK;
        }
        return Activity.RESULT_CANCELED;
    }

    private void extractChapters() {
        // The tip shows a working message and the list stays hidden until the scan posts its
        // result.
        tipView.setText(R.string.chapter_chapter_extract);
        tipView.setVisibility(VISIBLE);
        listView.setVisibility(GONE);
        // The path is copied into a local so the worker reads the value set when it started, even
        // if setInputParam runs again.
        final String path = realPath;
        // Views may only be changed on the main thread, so the result is posted to a handler on
        // the main looper.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread("find-chapters") {
            @Override
            public void run() {
                final List<BookmarkWithContent> found = KJViewer.findAllChapter(StorageService.instance(), path, '第', '章');
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        onChaptersFound(found);
                    }
                });
            }
        }.start();
    }

    private void onChaptersFound(List<BookmarkWithContent> found) {
        // A null result becomes an empty list; anything else is copied so the page holds its own
        // list.
        chapters = found == null ? new ArrayList<BookmarkWithContent>() : new ArrayList<BookmarkWithContent>(found);
        // kept with the book, so the reader's next/previous chapter and the next visit find them
        if (ApplicationInfo.doc != null && fullPath != null && fullPath.equals(ApplicationInfo.doc.getFullPath())) {
            ApplicationInfo.doc.setChapters(chapters);
            ApplicationInfo.doc.saveChapters();
        }
        showChapters();
    }

    private void showChapters() {
        // Picks the last chapter whose start is at or before the reading position: starts 0, 500
        // and 1200 with position 800 give row 1, and a position before the first start leaves -1
        // with nothing marked.
        curIndex = -1;
        int size = chapters == null ? 0 : chapters.size();
        for (int i = 0; i < size; i++) {
            if (chapters.get(i).txtPos <= curPos) {
                curIndex = i;
            }
        }
        // An empty list hides the list and shows the no-chapters tip, replacing the working
        // message.
        if (size == 0) {
            tipView.setText(R.string.chapter_none);
            tipView.setVisibility(VISIBLE);
            listView.setVisibility(GONE);
        } else {
            tipView.setVisibility(GONE);
            listView.setVisibility(VISIBLE);
        }
        // Notified before setSelection so the list knows the new row count.
        adapter.notifyDataSetChanged();
        if (curIndex >= 0) {
            listView.setSelection(curIndex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (chapters != null && position >= 0 && position < chapters.size()) {
            selChapter = chapters.get(position);
            if (mListener != null) {
                mListener.onFinish();
            }
        }
    }

    private class ChapterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chapters == null ? 0 : chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.chapter_page_new_item, parent, false);
            }
            TextView name = (TextView) view.findViewById(R.id.tv_chapter_name);
            // Each chapter's content text is shown as its title.
            name.setText(chapters.get(position).content);
            name.setTextColor(position == curIndex ? 0xff56768f : 0xff333333);
            view.findViewById(R.id.tv_chapter_state).setVisibility(GONE);
            return view;
        }
    }
}

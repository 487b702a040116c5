/*
 * Shows a two-tab screen that lists the chapters and the bookmarks of the document held in the
 * shared ApplicationInfo.doc. onCreate reads the "isOffLine" extra, loads the layout and wires the
 * tab headers. InitViewPager then builds at most one chapter page based on the document format:
 * the CHM/EPUB composite page, one of three online KOT pages chosen by resource.cprs, or the local
 * chapter page. It appends the bookmark page after it and fills that page. Every page reports
 * through the shared chapterListener. That listener lets the page at currIndex fill the result
 * bundle, sets the activity result and finishes, and finish also clears ApplicationInfo.doc.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.IHtmlDocument;
import com.torsaza.framework.model.viewer.IPicDocument;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.chapterpage.ChmChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewBookmarkPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewLocalChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewThirdPartyChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewWithoutCopyrightPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.OnChapterListener;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

public class ChapterAcitvity extends BaseActivity implements View.OnClickListener {

    private NewChapterPage chapterPage;
    private NewLocalChapterPage otherChapterPage;
    private NewBookmarkPage markPage;
    private ChmChapterPage chmChapterPage;
    private TextView textView1;
    private TextView textView2;
    private ViewPager viewPager;
    private ImageView imageView;
    /**
     * Index of the selected tab. onPageSelected updates it, setResult uses it to pick which page
     * writes the result, and it is the step count for the cursor animation.
     */
    private int currIndex = 0;

    private ImageView iv_back;
    private Context mContext;

    /**
     * Taken from the launching intent; it stays false when the intent, its extras or the key is
     * absent, because Bundle.getBoolean defaults to false.
     */
    private boolean isOffLine;
    private List<View> views;

    /**
     * Set only on the KOT path and handed to the bookmark page in parseBookmarkPage.
     */
    private boolean isOnlineBook;

    /**
     * 2 for cprs 2, 3 for cprs 3, otherwise left at 0; onDestroy checks for 3.
     */
    private int mBookType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isOffLine = bundle.getBoolean("isOffLine");
            }
        }
        mContext = this;
        // The layout must be set before InitViews and InitViewPager, because their findViewById
        // calls return null without it.
        setContentView(R.layout.activity_chapter);
        InitViews();
        InitViewPager();
    }

    private void InitViewPager() {
        // Nothing can be listed without a document, so the screen closes at once.
        if (ApplicationInfo.doc == null) {
            finish();
            return;
        }
        // isFormat compares case-insensitively and returns false when no document is open, so a
        // closed document falls through to the local-chapter branch.
        if (isFormat("CHM") || isFormat("EPUB") || isFormat("EPUB2")) {
            ArrayList<InnerFileInfo> chms = (ArrayList<InnerFileInfo>) ApplicationInfo.doc.getCompositeFileChapters();
            // An empty composite chapter list falls back to the document's inner files.
            if (ValueUtil.isListEmpty(chms)) {
                chms = (ArrayList<InnerFileInfo>) ApplicationInfo.doc.getInnerFiles();
            }
            // When both lists are null no chapter page is built, and the pager holds only the
            // bookmark page.
            if (chms != null) {
                chmChapterPage = new ChmChapterPage(this);
                chmChapterPage.setOnChapeterListener(chapterListener);
                chmChapterPage.setInputParam(chms, ApplicationInfo.doc.getCurOpenInnerFile());
            }
        } else if (isFormat("KOT")) {
            isOnlineBook = true;
            // This path casts to TextDocument, so it needs doc type 1; for any other type it
            // returns before the pager or bookmark page is set up.
            if (getDocType() != 1) {
                return;
            }
            TextDocument document = (TextDocument) ApplicationInfo.doc;
            KJTextFileKot textFileKot = (KJTextFileKot) document.getITextFile();
            OnlineResource resource = textFileKot.getOnlineResource();
            // Starts as the online item count; the offline count, the cprs 2 download count or the
            // cprs 3 volume count may replace it below.
            int resTotalCount = resource.getItemCount();

            if (isOffLine) {
                if (!StringUtil.isEmpty(resource.id)) {
                    // Integer.parseInt throws NumberFormatException if the id is not numeric, and
                    // nothing here catches it.
                    int bookId = Integer.parseInt(resource.id);
                    // The offline count is read from local storage, keyed by the numeric book id
                    // and the current user name.
                    resTotalCount = StorageService.instance().getChapterCounts(bookId, ApplicationInfo.nbsApi.getUserName());
                }
            }
            // The inner-file index is zero-based and chapter ids are one-based; for example, open
            // index 4 is passed as chapter 5.
            int curChapterId = ApplicationInfo.doc.getCurOpenInnerFileIndex() + 1;
            if (resource.cprs == 2) {
                chapterPage = new NewWithoutCopyrightPage(this);
                mBookType = 2;
                String path = (String) ApplicationInfo.doc.getFullPath();
                // For cprs 2 the total becomes the download count stored for the document's full
                // path, which overrides the offline count taken above.
                int chapterID = StorageService.instance().getDownCountFromURLByPath(path);
                resTotalCount = chapterID;
            } else if (resource.cprs == 3) {
                mBookType = 3;
                chapterPage = new NewThirdPartyChapterPage(this);
                ((NewThirdPartyChapterPage) chapterPage)
                        .setOnChapeterListener(chapterListener);
                ((NewThirdPartyChapterPage) chapterPage).setInputWOParam(resource.cprs, resource.woid, resource.cwoid, resource.cwochid, resource.heid);
                // Reader flag 1 looks up the volume set by woid, and any other flag looks it up by
                // heid. Each lookup tries the in-memory manager first and then the stored JSON. If
                // both miss, resTotalCount keeps its earlier value.
                if (ThridPartyStaticManger.getReaderFlag() == 1) {
                    ThridPartyBookVolumeSet woBookVolums = ThridPartyStaticManger.GetWoBookVolums(resource.woid);
                    if (woBookVolums == null) {
                        woBookVolums = StorageService.instance().GetBooklistJson(resource.woid);
                        if (woBookVolums != null) {
                            resTotalCount = woBookVolums.getNum();
                        }
                    } else {
                        resTotalCount = woBookVolums.getNum();
                    }
                } else {
                    ThridPartyBookVolumeSet heBookVolums = ThridPartyStaticManger.getHeBookVolumLists(resource.heid);
                    if (heBookVolums == null) {
                        heBookVolums = StorageService.instance().GetBooklistJson(resource.heid);
                        if (heBookVolums != null) {
                            resTotalCount = heBookVolums.getNum();
                        }
                    } else {
                        resTotalCount = heBookVolums.getNum();
                    }
                }
            } else {
                // For any other cprs value the offline count is read again with the same inputs as
                // above, so the result is the same.
                chapterPage = new NewChapterPage(mContext);
                chapterPage.setOnChapeterListener(chapterListener);
                if (isOffLine) {
                    if (!StringUtil.isEmpty(resource.id)) {
                        int bookId = Integer.parseInt(resource.id);
                        resTotalCount = StorageService.instance().getChapterCounts(bookId, ApplicationInfo.nbsApi.getUserName());
                    }
                }
            }
            // All three KOT page variants get the same id, one-based current chapter, total and
            // book name.
            chapterPage.setInputParam(resource.id, curChapterId, resTotalCount, resource.name);
            chapterPage.setOnChapeterListener(chapterListener);
        } else {
            ArrayList<BookmarkWithContent> chapters = (ArrayList<BookmarkWithContent>) ApplicationInfo.doc.getChapters();
            otherChapterPage = new NewLocalChapterPage(this);
            otherChapterPage.setOnChapeterListener(chapterListener);
            // The second argument is true when the document cannot build chapters. The current
            // position and both paths let the page mark where the reader is.
            otherChapterPage.setInputParam(chapters, !ApplicationInfo.doc.canBuildChapters(),
                    ApplicationInfo.doc.getCurPos(), (String) ApplicationInfo.doc.getRealPath(),
                    (String) ApplicationInfo.doc.getFullPath());
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        views = new ArrayList<View>();
        markPage = new NewBookmarkPage(mContext);
        // At most one chapter page is created. If none was, the bookmark page ends up at index 0,
        // where setResult also reads it.
        if (chapterPage != null) {
            views.add(chapterPage);
        } else if (chmChapterPage != null) {
            views.add(chmChapterPage);
        } else if (otherChapterPage != null) {
            views.add(otherChapterPage);
        }
        // The bookmark page is always added last, so it sits at index 1 whenever a chapter page
        // exists.
        views.add(markPage);
        viewPager.setAdapter(new MyViewPagerAdapter(views));
        // Tab 0 matches the initial currIndex of 0, so the cursor and the result page agree before
        // any swipe.
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Runs after the pager exists, and finishes the screen if the document has gone.
        parseBookmarkPage(markPage);
    }

    private void InitViews() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        textView1 = (TextView) findViewById(R.id.text1);
        textView2 = (TextView) findViewById(R.id.text2);
        imageView = (ImageView) findViewById(R.id.cursor);
        iv_back.setOnClickListener(this);
        // Each header carries its tab index. A tap moves the pager, and onPageSelected then
        // animates the cursor.
        textView1.setOnClickListener(new MyOnClickListener(0));
        textView2.setOnClickListener(new MyOnClickListener(1));
        img_night_model = (ImageView) findViewById(R.id.img_night_model);
        img_night_model.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_night_model.setVisibility(View.GONE);
                ApplicationInfo.setBrightness();
            }
        });
    }

    /**
     * Jumps to a fixed tab and recolours the headers at once, without waiting for the page-change
     * callback.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        public void onClick(View v) {
            viewPager.setCurrentItem(index);
            setTitleViewColor(index);
        }
    }

    /**
     * The pages are prebuilt views. instantiateItem adds the stored view and returns that same
     * view as the page key, so isViewFromObject can compare by identity.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * The left edge of the second header in pixels, used as the width of one tab step.
         */
        int offset;

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageSelected(int arg0) {
            offset = textView2.getLeft();
            // This must read currIndex before it is updated below. For example, with the second
            // header at left 360, moving from tab 0 to tab 1 slides the cursor from x 0 to x 360,
            // and setFillAfter keeps it there.
            Animation animation = new TranslateAnimation(offset * currIndex, offset * arg0, 0, 0);
            currIndex = arg0;
            animation.setFillAfter(true);
            animation.setDuration(300);
            imageView.startAnimation(animation);
            setTitleViewColor(viewPager.getCurrentItem());
        }

    }

    /**
     * Only indices 0 and 1 change colours; any other index leaves them as they are.
     */
    private void setTitleViewColor(int index) {
        if (index == 0) {
            textView1.setTextColor(mContext.getResources().getColor(R.color.theme_color_1));
            textView2.setTextColor(mContext.getResources().getColor(R.color.text_color_6));
        } else if (index == 1) {
            textView2.setTextColor(mContext.getResources().getColor(R.color.theme_color_1));
            textView1.setTextColor(mContext.getResources().getColor(R.color.text_color_6));
        }
    }

    /**
     * Works out the document's end position for the bookmark page, which depends on the doc type.
     * Any exception is printed and leaves the page without input.
     */
    private void parseBookmarkPage(NewBookmarkPage bookmarkPage) {
        if (ApplicationInfo.doc == null) {
            finish();
            return;
        }
        try {
            long lastPos = 0;
            ArrayList<BookmarkWithContent> bookmarks = (ArrayList<BookmarkWithContent>) ApplicationInfo.doc.getBookmarks();
            switch (getDocType()) {
                case 1:
                    ITextDocument textDocument = (ITextDocument) ApplicationInfo.doc;
                    lastPos = textDocument.getITextFile().getTextLength();
                    break;
                case 2:
                    IHtmlDocument htmlDocument = (IHtmlDocument) ApplicationInfo.doc;
                    lastPos = htmlDocument.getContentLength();
                    break;
                case 3:
                    IPicDocument picDocument = (IPicDocument) ApplicationInfo.doc;
                    lastPos = picDocument.getIKJPicFile().getPicCount();
                    break;
                case 4:
                    float per = ApplicationInfo.doc.getPercent();
                    // Type 4 estimates the length from the current position and the read fraction;
                    // for example, position 500 at 0.25 gives 2000.
                    lastPos = (long) (ApplicationInfo.doc.getCurPos() / per);
                    break;
                default:
                    break;
            }
            bookmarkPage.setOnChapeterListener(chapterListener);
            bookmarkPage.setInputParam(bookmarks, ApplicationInfo.doc.getBookmark(), lastPos, isOnlineBook);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isFormat(String format) {
        if (!isOpen() || format == null) {
            return false;
        }
        return format.equalsIgnoreCase((String) ApplicationInfo.doc.getFormatName());
    }

    public boolean isOpen() {
        return ApplicationInfo.doc != null && ApplicationInfo.doc.isOpen();
    }

    /**
     * Returns 0 when no document is open, which matches no case in parseBookmarkPage, so lastPos
     * stays 0.
     */
    public int getDocType() {
        return isOpen() ? ApplicationInfo.doc.getDocType() : 0;
    }

    @Override
    protected int setResult(Bundle bundle) {
        if (currIndex == 0) {
            if (chapterPage != null) {
                return chapterPage.setResult(bundle);
            } else if (chmChapterPage != null) {
                return chmChapterPage.setResult(bundle);
            } else if (otherChapterPage != null) {
                return otherChapterPage.setResult(bundle);
            } else if (markPage != null) {
                // With no chapter page the bookmark page is the only page, at index 0.
                return markPage.setResult(bundle);
            }
        } else if (currIndex == 1) {
            // Index 1 exists only when a chapter page was added first, so it is always the
            // bookmark page.
            return markPage.setResult(bundle);
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void finish() {
        // The shared document is released on every exit: the back button, a selection through
        // chapterListener, or a missing document.
        ApplicationInfo.doc = null;
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full screen is applied again on every resume.
        AndroidUtil.setGolbalFullScreeen(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBookType is 3 only when a NewThirdPartyChapterPage was built, and the instanceof check
        // guards the cast.
        if (mBookType == 3 && chapterPage instanceof NewThirdPartyChapterPage) {
            ((NewThirdPartyChapterPage) chapterPage).onDestroy();
        }
    }

    /**
     * Shared by every page. A page calls onFinish once the user has picked an entry.
     */
    private OnChapterListener chapterListener = new OnChapterListener() {
        @Override
        public void onFinish() {
            Bundle bundle = new Bundle();
            // This calls this class's one-argument setResult to fill the bundle; the two-argument
            // call below is the Activity method that returns the intent to the caller.
            int result = setResult(bundle);
            Intent date = new Intent();
            date.putExtras(bundle);
            setResult(result, date);
            finish();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled request 6, or request 7 returning code 1, while isGoback is false tells the
        // third-party page to close everything; any other result only hides its dialog.
        if (requestCode == 6 && resultCode == RESULT_CANCELED && !ThridPartyStaticManger.isGoback) {
            ((NewThirdPartyChapterPage) chapterPage).OnFinshAll();
            ThridPartyStaticManger.isGoback = false;
        } else if (requestCode == 7 && resultCode == 1 && !ThridPartyStaticManger.isGoback) {
            ((NewThirdPartyChapterPage) chapterPage).OnFinshAll();
            ThridPartyStaticManger.isGoback = false;
        } else {
            if (chapterPage instanceof NewThirdPartyChapterPage) {
                ((NewThirdPartyChapterPage) chapterPage).HideDialog();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}

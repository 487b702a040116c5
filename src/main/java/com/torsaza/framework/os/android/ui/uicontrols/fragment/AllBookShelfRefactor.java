package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.page.RecommandBookPage;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.view.FuliDialog;
import com.torsaza.framework.os.android.ui.view.MoreActionDialog;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.ReferenceUtils;

import java.util.List;
import java.util.Locale;

/**
 * The bookshelf page: the books of the signed-in user's cloud shelf (ApplicationInfo.cloudHistory,
 * rows with isCloud set) and of the reading history (ApplicationInfo.history), each the most
 * recent first, as a grid of covers or as a list (both through AllBookShelfAdapter), followed by
 * the "import books" tile (an AllBookShelfAdapter.SHELF_TYPE_TOOL item). A book opens in the
 * reader (a cloud book through ChargeCenter.BookshelfOpen), a long press offers its commands
 * (rename, details, shortcut, delete; a cloud book: details, delete from the cloud, comments, download,
 * cover, repair, chapter download). The menu starts the import, file, setting, more-option and
 * batch-manage screens, whose results the hosting Home2Activity handles, and the cloud shelf's and
 * store's commands. Menu and book commands run through AllBookShelfOperation. Above the books it hosts
 * the cloud messages, the adverts, the recommendation card or the daily sign-in (hostGuideParts), on an empty
 * shelf the recommended books; after the cloud shelf synced it tells of its books' new chapters.
 */
public class AllBookShelfRefactor extends FrameLayout implements IHomeScreenPage, SyncUtil.OnSyscRefresh {
    /** Request codes of the screens the shelf starts (Home2Activity.onActivityResult). */
    public static final int REQUEST_OPEN_FILE = 109;
    public static final int REQUEST_IMPORT = 132;
    public static final int REQUEST_SETTING = 107;
    public static final int REQUEST_MORE_OPTIONS = 169;

    private static final String PKG_ACTIVITY = "com.torsaza.framework.os.android.ui.activity.";

    /** Told when the user asks for the user centre (from the welfare dialog). */
    public interface OnBookStoreListener {
        void gotoUserCenter();
    }

    /**
     * Shows the progress of an advert's app download on the advert's shelf row: message 1 with
     * the percent in arg1, message 2 when the download failed.
     */
    public class ProgressUpdateHandler extends Handler {
        public ProgressUpdateHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            for (ListItem item : dataModel) {
                if (item.type == 98) {
                    if (msg.what == 1) {
                        item.percent = msg.arg1;
                        item.demo = msg.arg1 + "%";
                    } else if (msg.what == 2) {
                        item.percent = 0;
                        item.demo = null;
                    }
                }
            }
            invalidateShelf();
        }
    }

    private final Activity activity;
    private final GridView grid;
    private final ListView list;
    private final TextView emptyView;
    private final AllBookShelfAdapter gridAdapter;
    private final AllBookShelfAdapter listAdapter;
    private ListDataModel dataModel = new ListDataModel();
    private boolean isListStyle;
    private OnBookStoreListener storeListener;
    private final AllBookShelfOperation operation;
    private final RecommandBookPage recommend;

    public AllBookShelfRefactor(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.page_bookshelf, this, true);
        grid = (GridView) findViewById(R.id.grid);
        list = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        listAdapter = new AllBookShelfAdapter(activity, dataModel, true, false);
        list.setAdapter(listAdapter);
        gridAdapter = new AllBookShelfAdapter(activity, dataModel, false, false);
        grid.setAdapter(gridAdapter);

        float density = activity.getResources().getDisplayMetrics().density;
        int columns = (int) (AndroidUtil.getDisplayWidth(activity) / (110 * density));
        grid.setNumColumns(Math.max(3, columns));

        AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(position);
            }
        };
        grid.setOnItemClickListener(click);
        list.setOnItemClickListener(click);
        AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return showBookMenu(position);
            }
        };
        grid.setOnItemLongClickListener(longClick);
        list.setOnItemLongClickListener(longClick);
        AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                boolean fling = scrollState == SCROLL_STATE_FLING;
                (view == list ? listAdapter : gridAdapter).setFlinging(fling);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        };
        list.setOnScrollListener(scroll);
        grid.setOnScrollListener(scroll);
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        operation = new AllBookShelfOperation(activity);
        operation.setRefreshCallBack(new AllBookShelfOperation.RefreshCallBack() {
            @Override
            public void refreshShelf() {
                ApplicationInfo.loadHistory(getContext());
                refresh();
            }

            @Override
            public void refreshStyle(boolean isListStyle) {
                setListStyle(isListStyle);
            }

            @Override
            public void hideBack(boolean isHide) {
            }
        });
        // the "more" button: shelf style (kept in the settings), user centre, batch import
        findViewById(R.id.shelf_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operation.showDialog(true, (ImageButton) v);
            }
        });
        setListStyle(MoreActionDialog.isListStyle(activity));
        ApplicationInfo.nbookShelfPage = this;
        recommend = (RecommandBookPage) findViewById(R.id.shelf_recommend);
        recommend.loadingBooks();
        hostGuideParts();
    }

    /**
     * The parts above the books: the strip of cloud messages with the shelf's advert (GuideView), and the
     * recommendation card (GuideViewNew) or, when it has none to show, the daily sign-in (GuideSignView),
     * which hides once used. The adverts come through AdverInfoManager.
     */
    private void hostGuideParts() {
        final GuideView strip = (GuideView) findViewById(R.id.shelf_guide);
        final GuideViewNew card = (GuideViewNew) findViewById(R.id.shelf_commend);
        final GuideSignView sign = (GuideSignView) findViewById(R.id.shelf_sign);
        final AdverInfoManager ads = AdverInfoManager.getInstance();
        ads.preLoadAdvert(activity, AdverInfoManager.ADVERT_TYPE_BOOKSHELF_GDT, new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                strip.setAdvert(ads.getAdvertInfoByType(AdverInfoManager.ADVERT_TYPE_BOOKSHELF_GDT));
            }
        });
        strip.findViewById(R.id.iv_ad_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ads.doAdvertClick(activity, v, AdverInfoManager.ADVERT_TYPE_BOOKSHELF_GDT, new ProgressUpdateHandler());
            }
        });
        card.setRefreshListener(new GuideViewNew.OnRefreshCommend() {
            @Override
            public void onRefreshTitle(String title) {
            }

            @Override
            public void onRefreshShelf() {
                refresh();
            }

            @Override
            public void onShowSignView() {
                card.setVisibility(View.GONE);
                sign.setVisibility(View.VISIBLE);
            }
        });
        sign.setHideCallback(new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                sign.setVisibility(View.GONE);
            }
        });
        ads.preLoadAdvert(activity, AdverInfoManager.ADVERT_TYPE_SHELF, new NBSApiCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFinished(Object data) {
                card.setVisibility(View.VISIBLE);
                card.refreshData((List<AdvertInfo>) data);
            }
        });
        ads.preLoadAdvert(activity, AdverInfoManager.ADVERT_TYPE_BOOKSHELF_POP, new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                showAdvert(AdverInfoManager.ADVERT_TYPE_BOOKSHELF_POP);
            }
        });
        // the advert row among the books (refresh adds it)
        ads.preLoadAdvert(activity, AdverInfoManager.ADVERT_TYPE_BOOKSHELF_LOCALNEW, new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                refresh();
            }
        });
    }

    /**
     * Shows the advert of the kind loaded last over the shelf (the splash advert, kind 1, on a white page for three
     * seconds; the pop-up advert, kind 3, on the dimmed shelf), if one was served: a tap on it opens it
     * (AdverInfoManager.doAdvertClick), a tap beside it closes it.
     */
    public void showAdvert(final int type) {
        AdvertInfo info = AdverInfoManager.getInstance().getAdvertInfoByType(type);
        if (info == null) {
            return;
        }
        final View view = LayoutInflater.from(activity).inflate(R.layout.advert_style_has_title, this, false);
        view.setBackgroundColor(type == AdverInfoManager.ADVERT_TYPE_BOOKSHELF_SCREEN ? Color.WHITE : 0x99000000);
        ((TextView) view.findViewById(R.id.tv_title)).setText(info.getVcFstTitle());
        ((TextView) view.findViewById(R.id.tv_description)).setText(info.getVcSecTitle());
        new BitmapUtils(activity).display(view.findViewById(R.id.iv_image_Y), info.vcImgUrl);
        final Runnable close = new Runnable() {
            @Override
            public void run() {
                removeView(view);
            }
        };
        View card = view.findViewById(R.id.rylyt_adLayout_Y);
        card.setBackgroundColor(Color.WHITE);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close.run();
                AdverInfoManager.getInstance().doAdvertClick(activity, v, type, new ProgressUpdateHandler());
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close.run();
            }
        });
        addView(view);
        if (type == AdverInfoManager.ADVERT_TYPE_BOOKSHELF_SCREEN) {
            postDelayed(close, 3000);
        }
    }

    /** After the cloud shelf synced: tells which of its books have new chapters, and keeps their counts as seen. */
    @Override
    public void showUpdateDialog(List<BookNetMark> updateNetMarks) {
        String user = ApplicationInfo.nbsApi.getUserName();
        StringBuilder names = new StringBuilder();
        for (BookNetMark update : updateNetMarks) {
            BookNetMark kept = StorageService.instance().getBookNetMark(user, update.book_identity);
            kept.vct = update.vct;
            StorageService.instance().saveBookNetMark(user, kept);
            names.append(names.length() > 0 ? "\n" : "").append(update.book_name);
        }
        new AlertDialog.Builder(activity).setTitle(R.string.shelf_cloud_updates).setMessage(names)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Rebuilds the rows from ApplicationInfo.cloudHistory and history (on the UI thread). */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return;
        }
        ListDataModel model = new ListDataModel();
        addBooks(model, ApplicationInfo.cloudHistory, true);
        addBooks(model, ApplicationInfo.history, false);
        boolean empty = model.isEmpty();
        // the advert row after the books, while the shelf's advert is loaded and not deleted
        AdverInfoManager ads = AdverInfoManager.getInstance();
        if (!empty && ads.getAdvertType() != 0 && ads.getItemViewType() == 1) {
            ListItem advert = ads.addAdvert();
            advert.title = ((AdvertInfo) advert.tag).getVcFstTitle();
            advert.detail = ((AdvertInfo) advert.tag).getVcSecTitle();
            model.add(advert);
        }
        ListItem tool = new ListItem(getResources().getDrawable(R.drawable.blank_bookshelf_arrow),
                getContext().getString(R.string.TBI_Import), null, null, false, AllBookShelfAdapter.SHELF_TYPE_TOOL, null);
        model.add(tool);

        dataModel = model;
        ApplicationInfo.listModel = model;
        gridAdapter.setDataModel(model);
        listAdapter.setDataModel(model);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recommend.setVisibility(empty ? View.VISIBLE : View.GONE);
        invalidateShelf();
    }

    /** Adds the books of history, the most recent (the last) first; cloud: rows of the cloud shelf. */
    private void addBooks(ListDataModel model, ReadHistory history, boolean cloud) {
        List<BookUrl> records = history != null ? history.records : null;
        if (records != null) {
            for (int i = records.size() - 1; i >= 0; i--) {
                BookUrl bu = records.get(i);
                if (bu != null && bu.url != null) {
                    ListItem item = createBookItem(bu);
                    item.isCloud |= cloud;
                    model.add(item);
                }
            }
        }
    }

    private ListItem createBookItem(BookUrl bu) {
        KJFileUrl url = KJFileUrl.parse(bu.url);
        String path = url.filePath != null ? url.filePath : bu.url;
        String name = FileInfo.getFileName(path);
        String exe = FileInfo.getFileExeName(name);
        if (exe != null) {
            name = name.substring(0, name.length() - exe.length() - 1);
        }
        int percent = 0;
        String detail = exe != null ? exe.toUpperCase(Locale.US) : "";
        if (bu.lastReadBmc != null) {
            percent = Math.round(bu.lastReadBmc.percent * 100);
            String read = String.format(Locale.US, "%.1f%%", bu.lastReadBmc.percent * 100);
            detail = detail + "  " + getContext().getString(R.string.shelf_read_percent, read);
        }
        ListItem item = new ListItem(loadCover(bu), name, detail, null, false, 0, bu);
        item.percent = percent;
        item.isCloud = bu.netBookId > 0;
        return item;
    }

    private Drawable loadCover(BookUrl bu) {
        if (StorageService.instance() != null && bu.bookId > 0) {
            Bitmap bm = StorageService.instance().loadFaceBook(bu.bookId);
            if (bm != null) {
                return new BitmapDrawable(getResources(), bm);
            }
        }
        return getResources().getDrawable(R.drawable.shelf_cover_defalt);
    }

    private void onItemClicked(int position) {
        if (position < 0 || position >= dataModel.size()) {
            return;
        }
        ListItem item = dataModel.get(position);
        if (item.type == 98) {
            AdverInfoManager.getInstance().doAdvertClick(activity, null, AdverInfoManager.ADVERT_TYPE_BOOKSHELF_LOCALNEW,
                    new ProgressUpdateHandler());
        } else if ((item.type & AllBookShelfAdapter.SHELF_TYPE_TOOL) != 0) {
            startScreen("ImportBook2Activity", REQUEST_IMPORT);
        } else if (item.isCloud) {
            // a book of the cloud shelf opens at the chapter read last (its store data first)
            new ChargeCenter(activity).BookshelfOpen(activity, ((BookUrl) item.tag).netBookId, null, false);
        } else if (item.tag instanceof BookUrl) {
            Home2Activity.openBook(activity, ((BookUrl) item.tag).url);
        }
    }

    private void invalidateShelf() {
        gridAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    /** Shows the books as a list (true) or as a grid of covers. */
    public void setListStyle(boolean listStyle) {
        isListStyle = listStyle;
        grid.setVisibility(listStyle ? View.GONE : View.VISIBLE);
        list.setVisibility(listStyle ? View.VISIBLE : View.GONE);
    }

    public boolean isListStyle() {
        return isListStyle;
    }

    public ListDataModel getDataModel() {
        return dataModel;
    }

    /** The grid that shows the covers. */
    public GridView getGrid() {
        return grid;
    }

    public void setOnBookStoreListener(OnBookStoreListener listener) {
        storeListener = listener;
    }

    public OnBookStoreListener getOnBookStoreListener() {
        return storeListener;
    }

    /** The commands a long press on a book offers (AllBookShelfOperation.onMenuCmd ids). */
    private static final int[] BOOK_COMMANDS = {R.string.open_file_dlg_menu_item_rename_file, R.string.menu_book_detail,
            R.string.TBI_PinToStart, R.string.recent_page_delete};
    /**
     * Those of a cloud-shelf book: its store page, taking it off the cloud shelf, its comments, its
     * whole-net search page, its cover, repairing it, downloading its chapters.
     */
    private static final int[] CLOUD_BOOK_COMMANDS = {R.string.menu_book_detail, R.string.recent_page_delete,
            R.string.menu_book_comment, R.string.menu_book_download, R.string.menu_book_face_image,
            R.string.menu_book_cloud_repair, R.string.chapter_shelf_batch_down};

    /** The commands of the book at position (the advert row: its deletion); false for the import tile. */
    private boolean showBookMenu(final int position) {
        if (position >= 0 && position < dataModel.size() && dataModel.get(position).type == 98) {
            AdverInfoManager.getInstance().doAdvertLongClick(activity, new NBSApiCallback() {
                @Override
                public void onFinished(Object data) {
                    refresh();
                }
            });
            return true;
        }
        if (position < 0 || position >= dataModel.size() || !(dataModel.get(position).tag instanceof BookUrl)) {
            return false;
        }
        final boolean cloud = dataModel.get(position).isCloud;
        final int[] commands = cloud ? CLOUD_BOOK_COMMANDS : BOOK_COMMANDS;
        CharSequence[] titles = new CharSequence[commands.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getContext().getString(commands[i]);
        }
        new AlertDialog.Builder(activity).setTitle(dataModel.get(position).title)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        operation.setDatas(cloud ? ApplicationInfo.cloudHistory : ApplicationInfo.history, dataModel,
                                position, cloud);
                        operation.onMenuCmd(commands[which]);
                    }
                }).show();
        return true;
    }

    /**
     * The shelf menu: import, open a file, settings, more options, batch manage, then the cloud
     * shelf's and the store's commands (AllBookShelfOperation.onMenuCmd ids).
     */
    @Override
    public void showMenu() {
        final int[] items = {R.string.TBI_Import, R.string.shelf_open_file, R.string.shelf_settings,
                R.string.shelf_more_options, R.string.batch_manage_title, R.string.menu_cloud_bookshelf_refresh,
                R.string.menu_classic_books, R.string.menu_days_free_books, R.string.menu_discount_center,
                R.string.menu_fast_recharge, R.string.TBI_HelpUs, R.string.common_web_tel,
                R.string.menu_load_other_cloud_books};
        CharSequence[] titles = new CharSequence[items.length];
        for (int i = 0; i < items.length; i++) {
            titles[i] = getContext().getString(items[i]);
        }
        new AlertDialog.Builder(activity).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                operation.setDatas(ApplicationInfo.history, dataModel, -1, false);
                switch (which) {
                    case 0:
                        operation.onMenuCmd(R.string.TBI_Import);
                        break;
                    case 1:
                        operation.onMenuCmd(R.string.recent_page_open_sdcard);
                        break;
                    case 2:
                        operation.onMenuCmd(R.string.TBI_Menu);
                        break;
                    case 3:
                        startScreen("MoreOptionSettingActivity", REQUEST_MORE_OPTIONS);
                        break;
                    case 4:
                        // the batch screen takes the books from ApplicationInfo.listModel
                        Intent batch = new Intent();
                        batch.setClassName(activity, PKG_ACTIVITY + "BatchManageActivity");
                        batch.putExtra("isList", isListStyle);
                        activity.startActivity(batch);
                        break;
                    default:
                        operation.setDatas(ApplicationInfo.cloudHistory, dataModel, -1, true);
                        operation.onMenuCmd(items[which]);
                        break;
                }
            }
        }).show();
    }

    /** Starts one of the app's screens (package ui.activity) for a result. */
    private void startScreen(String name, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(activity, PKG_ACTIVITY + name);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The shelf is shown again: the most recent book gets its cover (a picture beside it, or its
     * own), and a signed-in user's cloud shelf is synced when it needs to be (AllBookShelfOperation).
     * The first time it shows, the welfare dialog leads to the user centre through the store listener.
     */
    @Override
    public void onFocus() {
        ApplicationInfo.nbookShelfPage = this;
        if (!"true".equals(ReferenceUtils.getString(activity, "Fuli", null))) {
            FuliDialog fuli = new FuliDialog(activity);
            fuli.setStoreListener(storeListener);
            fuli.show();
        }
        operation.refreshFaceBook();
        operation.onFocus();
    }

    /** Called by the host when the page goes away. */
    public void onDestroy() {
        if (ApplicationInfo.nbookShelfPage == this) {
            ApplicationInfo.nbookShelfPage = null;
        }
    }
}

/*
 * Shows a full-screen grid of chapter download options for a book and starts the chosen download
 * through ChargeCenter. Before show, the caller sets the book and the local chapter count with
 * setDatas, and can also set the one-tap flag. show then inflates the layout, rebuilds mOrderList
 * from chapterCount, startIndex and maxCount, and binds it to SelectAdapter. A click on a cell
 * whose subtitle is not the unsupported marker selects it and then starts either a whole-book read
 * or a batch chapter purchase from the cell's startVolume and downCount.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;

import java.io.File;
import java.util.ArrayList;

/**
 * 下载整本书的对话框
 */
public class DownloadBookDialog extends AlertDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private boolean isShowed = false;
    private View mView;
    private ImageView mBackBtn; // 返回按钮
    private TextView mTilteTv; // 标题
    private GridView gridView;
    private LayoutInflater mInflater;
    private Context mContext;
    private TextView tvTitle;
    private NBSBookInfo book;
    private int startIndex = 1; // 从书的哪里开始下载
    private SelectAdapter mAdapter;
    // 最多下载的章节
    private int maxCount;
    // 是否支持一键下载
    private boolean supportEntireDownload;
    /**
     * The grid always has four cells because of this array's length. The first three values are
     * the batch sizes on offer, and initPageParams always turns the last cell into the whole-book
     * option.
     */
    final int[] chapterCount = {100, 200, 500, (500 + 2)}; // 章节数

    /**
     * Rebuilt with new objects on every show, so any earlier selection is lost. The adapter,
     * initSelection and onItemClick all index it by grid position.
     */
    private ArrayList<SelectOrder> mOrderList = new ArrayList<SelectOrder>();

    /**
     * String flags kept in SelectOrder.status. After a click, initSelection leaves exactly one
     * order SELECTED.
     */
    public interface STATUS {
        String SELECTED = "1"; // 已选中
        String UNSELECTED = "0"; // 未选中
    }

    /**
     * Read only in onItemClick, where it chooses between a whole-book read and a batch download.
     * The grid layout is decided by book.supportEntireDownload instead.
     */
    public void setSupportEntireDownload(boolean supporEntireDownload) {
        this.supportEntireDownload = supporEntireDownload;
    }

    /**
     * Must be called before show, because initPageParams dereferences book. maxCount becomes the
     * larger of index and book.volumeCount, so it never falls below startIndex. For example, index
     * 30 with volumeCount 20 gives maxCount 30, which makes startIndex equal maxCount and disables
     * every cell.
     */
    public void setDatas(NBSBookInfo book, int index) {
        this.startIndex = index;
        if (index > book.volumeCount) {
            this.maxCount = index;
        } else {
            this.maxCount = book.volumeCount;
        }
        this.book = book;
    }

    public DownloadBookDialog(Context context) {
        this(context, R.style.Transparent);
    }

    public DownloadBookDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * One grid cell. An order whose sub equals the unsupported marker string is drawn disabled and
     * ignored on click. startVolume and downCount are filled only for the usable cells of the non
     * one-tap layout.
     */
    public class SelectOrder {
        String main; // 订单主要信息，如：一键下载802章
        String sub; // 订单次要信息，如：第1-802章
        String status = STATUS.UNSELECTED; // 是否已选中
        int startVolume; // 计费起点
        int downCount;// 下载计费的总章节数

    }

    public class Holder {
        LinearLayout layout;
        TextView subTitle;
        TextView mainTitle;
    }

    /**
     * Runs after super.show, so window size and content are applied to a dialog that is already
     * showing. The layout is inflated only once, but the views are looked up and the list rebuilt
     * on every call.
     */
    private void initView() {
        if (mView == null) {
            mView = mInflater.inflate(R.layout.dlg_download_book, null);
        }

        // 设置窗口并查找各控件
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(lp);
        // A BitmapDrawable with no bitmap draws nothing, so only the inflated layout is visible.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setCanceledOnTouchOutside(false);
        setContentView(mView);
        tvTitle = (TextView) mView.findViewById(R.id.tv_title); // 提示文字
        gridView = (GridView) mView.findViewById(R.id.gv_list); // 订单列表
        mTilteTv = (TextView) mView.findViewById(R.id.title);
        mBackBtn = (ImageView) mView.findViewById(R.id.back);
        gridView.setOnItemClickListener(this);
        mBackBtn.setOnClickListener(this);
        initPageParams();
    }

    private void initPageParams() {
        tvTitle.setText("成功找到该书，你可以下载至本地离线阅读哦~");
        // Later checks overwrite earlier text. The default hint is replaced by the local-count
        // hint when startIndex is above 1, and that in turn by the all-downloaded hint when
        // startIndex reaches maxCount.
        if (startIndex > 1) {
            tvTitle.setText("当前本地存在" + startIndex + "章，请选择下载后续章节~");
            if (startIndex == maxCount) {
                tvTitle.setText("当前已下载全部章节~");
            }
        }

        if (book.name != null) // 书名作为标题
        {
            mTilteTv.setText(book.name);
        } else {
            mTilteTv.setText("百度搜索结果");
        }
        // gird view处理
        mOrderList.clear();
        // Number of leading batch cells that may be enabled.
        int itemCount = getItemCount(chapterCount); // 需要显示的item数量
        final int length = chapterCount.length;
        // In the one-tap layout the three batch cells are always disabled. Only the last,
        // whole-book cell is offered, and it is disabled too when StorageService maps the book
        // name to a file that exists.
        if (book.supportEntireDownload) { // 如果支持真正的一键下载
            for (int i = 0; i < length; i++) {
                SelectOrder order = new SelectOrder();
                order.main = "一键下载" + chapterCount[i] + "章";
                order.sub = "不支持该章节下载数";

                if (i == length - 1) {
                    order.main = "全本下载";
                    order.sub = "";
                    // 如果本地已经存在该书，则全本下载不可选
                    String nld = StorageService.instance().findBookPathByName(book.name);
                    if (nld != null) {
                        File file = new File(nld);
                        if (file.exists()) {
                            order.sub = "不支持该章节下载数";
                        }
                    }
                }

                mOrderList.add(order);
            }
        } else { // 否则，需要显示的东西
            for (int i = 0; i < length; i++) {
                SelectOrder order = new SelectOrder();
                // Nothing is left to download, so all four cells carry the marker and stay
                // disabled.
                if (startIndex == maxCount) // 所有章节都下载了
                {
                    order.main = "一键下载" + chapterCount[i] + "章";
                    if (i == length - 1) {
                        order.main = "全本下载";
                    }
                    order.sub = "不支持该章节下载数";
                } else {
                    if (i < itemCount) {
                        int count = chapterCount[i];
                        // Caps the batch at the chapters remaining. For example, startIndex 50 and
                        // maxCount 180 leave 130, so itemCount is 2: cell 0 offers 100 and cell 1
                        // offers 130 instead of 200.
                        if (chapterCount[i] > (maxCount - startIndex)) {
                            count = maxCount - startIndex;
                        }
                        order.main = "一键下载" + count + "章";
                        order.sub = getGoodName(count);
                        order.downCount = count;
                        order.startVolume = startIndex;

                    } else {
                        order.main = "一键下载" + chapterCount[i] + "章";
                        order.sub = "不支持该章节下载数";
                    }
                    // Overrides the last cell whatever itemCount allowed, making it the enabled
                    // whole-book option. onItemClick recomputes its count by position.
                    if (i == length - 1) {
                        order.main = "全本下载";
                        order.sub = "";
                        order.downCount = maxCount;
                        order.startVolume = startIndex;
                    }
                }
                mOrderList.add(order);
            }
        }

        mAdapter = new SelectAdapter();
        gridView.setAdapter(mAdapter);
    }

    /**
     * 根据剩余章节数计算可选的item数量，不超过数组长度
     *
     * @param arrays
     * @return
     */
    int getItemCount(int[] arrays) {
        // 3 is only a starting value; every branch below assigns retval.
        int retval = 3;// 根据前面的数组来出的默认值
        int perCount = (maxCount - startIndex);
        int firlule = perCount / 502;
        // perCount is the number of chapters after startIndex. At 502 or more, num*4 is at least
        // 248, so the result is clamped to arrays.length. For example, 600 gives 75*4+2=302, which
        // becomes 4. Values 201 to 501 give 3, 101 to 200 give 2, and 100 or fewer, including
        // zero, give 1.
        if (firlule >= 1) { //说明大于等于502章
            int num = perCount / 8; //又被分成的8份
            int remain = perCount % 8;
            retval = num * 4;
            if (remain > 200) {
                retval += 4;
            } else if (remain > 100) {
                retval += 3;
            } else {
                retval += 2;
            }

        } else if (perCount > 500) {
            retval = 3;
        } else if (perCount > 200) {
            retval = 3;
        } else if (perCount > 100) {
            retval = 2;
        } else {
            retval = 1;
        }
        return retval > arrays.length ? arrays.length : retval;
    }

    /**
     * 处理订单的次要信息，如：第1-802章
     */
    private String getGoodName(int count) {
        String name = "";
        // Labels chapters startIndex+1 through startIndex+count. For example, startIndex 50 and
        // count 100 give 第51-150章, while count 1 gives just 第51章. The clamp keeps the upper end at
        // maxCount.
        int max = startIndex + count; // 从哪里结束
        if (count == 1) // 只有一章
        {
            name = "第" + (startIndex + 1) + "章";
        } else {
            if (max > maxCount) {
                max = maxCount;
            }
            name = "第" + (startIndex + 1) + "-" + max + "章";
        }
        return name;
    }

    /**
     * Binds mOrderList to the grid, reusing cell views through the Holder stored as each view's
     * tag.
     */
    private class SelectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOrderList.size();
        }

        @Override
        public Object getItem(int position) {
            return mOrderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.order_select_gridtem, null);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                holder.mainTitle = (TextView) convertView.findViewById(R.id.tv_main_title);
                holder.subTitle = (TextView) convertView.findViewById(R.id.tv_sub_title);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            SelectOrder order = mOrderList.get(position);
            if (order != null) {
                holder.mainTitle.setText(order.main);
                holder.subTitle.setText(order.sub);
                // The marker subtitle decides the look. Marker cells are disabled with the gray
                // box; all others take the selected or unselected colors and box according to
                // status.
                if (!order.sub.equals("不支持该章节下载数")) {
                    holder.layout.setEnabled(true);
                    if (order.status.equals(STATUS.SELECTED)) {
                        holder.mainTitle.setTextColor(mContext.getResources().getColor(R.color.chapter_select));
                        holder.subTitle.setTextColor(mContext.getResources().getColor(R.color.chapter_select));
                        holder.layout.setBackgroundResource(R.drawable.box_zong);
                    } else {
                        holder.mainTitle.setTextColor(mContext.getResources().getColor(R.color.chapter_unselect));
                        holder.subTitle.setTextColor(mContext.getResources().getColor(R.color.chapter_unselect));
                        holder.layout.setBackgroundResource(R.drawable.box_a);
                    }
                } else {
                    holder.layout.setEnabled(false);
                    holder.mainTitle.setTextColor(mContext.getResources().getColor(R.color.chapter_select));
                    holder.subTitle.setTextColor(mContext.getResources().getColor(R.color.chapter_select));
                    holder.layout.setBackgroundResource(R.drawable.box_gary);
                }
            }
            return convertView;
        }
    }

    @Override
    public void show() {
        if (!isShowed) {
            isShowed = true;

        }
        // Because initView follows super.show, every call reapplies the content and rebuilds the
        // list from the current setDatas values.
        super.show();
        initView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // initSelection does nothing for a disabled cell, and the same marker check below keeps
        // such a click from starting anything.
        initSelection(position);
        SelectOrder order = mOrderList.get(position);
        if (!order.sub.equalsIgnoreCase("不支持该章节下载数")) {
            // 检测网络
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            }
            if (book != null) {
                // Uses the flag from setSupportEntireDownload, so any enabled cell leads to the
                // whole-book read, whichever one was picked.
                if (supportEntireDownload) {
                    new ChargeCenter(mContext).WholeRead(book);
                    //关闭Home2Activity以上的所有界面
                    ActivityStack.getInstance().popAllActivityUntilCls(Home2Activity.class);
                    AppManager.getInstance().isFromSearchWapActivity = true;

                } else {
                    ChargeCenter chargeCenter = new ChargeCenter(mContext);
                    if (order != null) {
                        int start = order.startVolume;
                        int count = order.downCount;
                        // Position 3 is the whole-book cell, and its count runs from startVolume
                        // through maxCount inclusive. For example, start 50 and maxCount 180 give
                        // 131.
                        if (position == 3) {
                            count = maxCount - start + 1;
                        }
                        chargeCenter.batchWithoutCopyrightChapter(book, count, start, false, null);
                    }
                }
            }
        }
    }

    /**
     * 初始化订单选择状态
     */
    private void initSelection(int position) {
        // Only an enabled cell changes the selection. It becomes the single SELECTED order, every
        // other order is reset, and then the adapter redraws.
        int size = mOrderList.size();
        SelectOrder order = mOrderList.get(position);
        if (!order.sub.equalsIgnoreCase("不支持该章节下载数")) {
            for (int i = 0; i < size; i++) {
                SelectOrder orders = mOrderList.get(i);
                if (i == position) {
                    orders.status = STATUS.SELECTED;
                } else {
                    orders.status = STATUS.UNSELECTED;
                }
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) // 返回
        {
            // The back button acts only when the host is SearchWapActivity, closing both the
            // dialog and that activity. In any other host it does nothing.
            if (mContext instanceof SearchWapActivity) {
                this.dismiss();
                ((SearchWapActivity) mContext).finish();
            }
        }
    }
}

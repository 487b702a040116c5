/*
 * Builds a grid of theme thumbnails: user-saved themes first, in reverse of the order they are
 * loaded, then eight built-in templates. fill must run before clicks are handled. It sizes every
 * thumbnail from a bundled demo image, builds one ListItem per theme, and installs the page itself
 * as the grid's click and long-click handler. A click records the chosen theme id in a static
 * shared by all instances, marks only that tile, then passes the click on to any outside listener.
 * A long press on a user theme removes it from the grid at once and from storage a second later.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;
import com.torsaza.framework.os.android.ui.uicontrols.BookGrid;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

import java.util.List;

public class ThemePage extends BookGrid implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    public static final int SYS_THEME = 0;
    public static final int CUSTOM_THEME = 1;
    /**
     * Id of the selected theme, kept across page instances; a tile shows its selected marker when
     * its theme id equals this value.
     */
    public static long CUR_SEL_ID = -4;
    /**
     * Bundled backgrounds for image themes: a background resource number n in 1..4 picks element n
     * - 1.
     */
    public static final int[] PIC_THEME_RES = {
             R.drawable.theme_demo_1
            ,R.drawable.theme_demo_2
            ,R.drawable.theme_demo_3
            ,R.drawable.theme_demo_4
    };
    /**
     * Outside click listener, called after this page has handled the click itself.
     */
    protected AdapterView.OnItemClickListener itemClkListener;
    /**
     * Thumbnail size, read once from the first demo drawable; -1 until the first fill.
     */
    private int w = -1;
    private int h = -1;
    private Handler handler = new Handler();
    private KJViewer viewer;

    public ThemePage(Context context) {
        super(context);
    }

    public ThemePage(Context context, AttributeSet aSet) {
        super(context, aSet);
    }

    public ThemePage(Context context, AttributeSet attributeset, int themetype) {
        super(context, attributeset, themetype);
    }

    public void fill(KJViewer view){
        getContext().getResources();
        ListDataModel dataModel = new ListDataModel();
        // The size must be known before any item is built, since both scaled images and colour
        // shapes use it.
        if(w < 0 || h < 0){
            BitmapDrawable dialogDisplayBkImage = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.theme_demo_1);
            w = dialogDisplayBkImage.getBitmap().getWidth();
            h = dialogDisplayBkImage.getBitmap().getHeight();
        }
        this.viewer = view;
        List<Theme> customerThemes;
        if(this.viewer != null && this.viewer.settingDao != null){
            customerThemes = this.viewer.settingDao.loadAllUserThemes();
        } else {
            customerThemes = null;
        }

        // Loaded themes are added from last to first, so the last one returned is shown first;
        // themes whose image cannot be shown are skipped.
        if(customerThemes != null){
            for(int i = customerThemes.size() - 1; i >= 0; i--){
                ListItem li = createListItemByTheme(customerThemes.get(i));
                if(li != null){
                    li.bubbleStyle = CUSTOM_THEME;
                    dataModel.add(li);
                }
            }
        }
        ListItem tag = null;
        // Templates 1 through 8 always follow the user themes, so user themes take the lower
        // positions.
        for (int i = 1; i <= 8; i++) {
            tag = createListItemByTheme(Theme.getThemeTemplate(i));
            tag.bubbleStyle = SYS_THEME;
            dataModel.add(tag);
        }
        initDataModel(dataModel);
        setGravity(Gravity.CENTER);
        super.fill(3);
        // Calls go through super because this class overrides setOnItemClickListener to store an
        // outside listener; without super the page itself would never receive clicks.
        super.setOnItemClickListener(this);
        super.setOnItemLongClickListener(this);
        super.setSelector(new ColorDrawable(0));
    }

    /**
     * Returns null when an image background cannot be shown: a missing or unreadable file, a
     * failed scale, or a resource number outside 1..PIC_THEME_RES.length. Otherwise it tags the
     * item with the theme and marks it selected when its id matches CUR_SEL_ID.
     */
    private ListItem createListItemByTheme(Theme tag) {
        ListItem item = null;
        if(tag.bkg.useImage) {
            int resid = tag.bkg.getBkImageRes();
            switch (resid) {
                // -1 means the background is an image file on storage rather than a bundled
                // resource.
                case -1:
                    if(FileSystem.fileIsExist(tag.bkg.imgName))
                    {
                        Bitmap bm = ResourceManager.getAutoScaledBitmap(tag.bkg.imgName);
                        if(bm != null){
                            Bitmap scaled = ResourceManager.createScaledBitmap(bm, w, h, false);
                            if(scaled != null)
                            {
                                item = new ListItem(new BitmapDrawable(getContext().getResources(), scaled), null, false);
                            }
                            // The full-size bitmap is freed once the w×h copy exists; the item
                            // keeps only the copy.
                            bm.recycle();
                        }
                    }
                    break;

                default:
                    // Example: resource number 2 passes the range check and shows
                    // PIC_THEME_RES[1].
                    if(resid >= 1 && resid <= PIC_THEME_RES.length){
                        item = new ListItem(getContext().getResources().getDrawable(PIC_THEME_RES[resid-1]),
                                null, false);
                    }
                    break;
            }
        } else {
            item = new ListItem(createShapeDrawable(tag.bkg.bkColor), null, false);
        }
        if(item != null){
            item.tag = tag;
            item.showBm = CUR_SEL_ID == tag.id;
        }
        return item;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemclicklistener) {
        itemClkListener = itemclicklistener;
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press on any valid position is handled.
        if(position >= 0){
            ListDataModel dataModel = this.getDataModel();
            ListItem item = (ListItem)dataModel.get(position);
            // Only user themes can be deleted; built-in tiles fall through and return false.
            if(item.bubbleStyle == CUSTOM_THEME) {
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
                Theme theme = (Theme)item.tag;
                // A user item with no theme tag is deleted with id 0.
                final long themeId = (theme != null) ? theme.id : 0;
                // The tile leaves the model at once while the storage delete, grid refresh and
                // toast wait 1000 ms, letting the shake animation play.
                dataModel.remove(position);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(viewer != null && viewer.settingDao != null){
                            viewer.settingDao.clearUserTheme(themeId);
                        }
                        invalidateDataSet();
                        ToastHelper.show((Activity) getContext(), R.string.tips_delete_user_theme);
                    }
                }, 1000);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        ListDataModel dataModel = this.getDataModel();
        Theme tag = (Theme) ((ListItem) dataModel.get(i)).tag;
        CUR_SEL_ID = tag.id;
        // Clears the marker on every other tile so only the clicked one shows it.
        for (int j = 0; j < dataModel.size(); j++) {
            ListItem item = (ListItem) dataModel.get(j);
            item.showBm = j == i;
        }

        invalidateDataSet();
        if (itemClkListener != null) {
            itemClkListener.onItemClick(adapterview, view, i, l);
        }
    }

    /**
     * Rounded rectangle filled with the theme colour, sized w×h so colour tiles match image tiles.
     */
    private ShapeDrawable createShapeDrawable(int bkcolor) {
        float arr[] = {
                13F, 13F, 13F, 13F, 13F, 13F, 13F, 13F
        };
        RectF rectf = new RectF(100F, 100F, 200F, 200F);
        // Eight radii give x and y for each of the four corners; with no inset the shape is solid
        // and the inner radii have no effect.
        RoundRectShape roundrectshape = new RoundRectShape(arr, null, new float[]{
                20F, 20F, 20F, 20F, 20F, 20F, 20F, 20F
        });
        ShapeDrawable shapedrawable = new ShapeDrawable(roundrectshape);
        shapedrawable.getPaint().setColor(bkcolor);
        shapedrawable.getPaint().setAntiAlias(true);
        shapedrawable.setBounds(0, 0, w, h);
        shapedrawable.setIntrinsicWidth(w);
        shapedrawable.setIntrinsicHeight(h);
        return shapedrawable;
    }
}

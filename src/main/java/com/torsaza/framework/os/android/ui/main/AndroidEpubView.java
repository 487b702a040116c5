/*
 * Hosts an FBReader-based EPUB reader inside a FrameLayout and registers it as a document render.
 * Both constructors cast the context to an Activity and call onCreate. onCreate sets up the
 * FBReader library objects, inflates the fb_main layout and builds an FBReaderApp around its main
 * widget. Activating a KJViewer makes this view its owner and asks the widget to redraw, and
 * deactivating clears the owner. Most of the other render and host callbacks are empty or return
 * false, and the title comes from the reader's current table-of-contents entry.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.DocumentRenderFactory;
import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IDocumentRender;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.sqliteconfig.ZLSQLiteConfig;
import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageManager;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public class AndroidEpubView extends FrameLayout implements IDocumentRender, IKJViewerHost {

  public AndroidEpubView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Throws ClassCastException for any context that is not an Activity, because onCreate calls
    // Activity methods.
    this.ctx = (Activity) context;
    onCreate();
  }

  public AndroidEpubView(Context context) {
    super(context);
    this.ctx = (Activity) context;
    onCreate();
  }

  /**
   * These fields are declared after the constructors but are first assigned in onCreate, which
   * each constructor calls.
   */
  public Activity ctx;
  public RelativeLayout myRootView;
  public ZLAndroidWidget myMainView;
  public FBReaderApp epubReader;

  protected void onCreate() {
    // The three objects are not stored, so they are created only for their side effects, and they
    // come before the layout is inflated and the FBReaderApp is built.
    new ZLSQLiteConfig(ctx);
    new ZLAndroidImageManager();
    new ZLAndroidLibrary(ctx);
    // Android accepts window feature requests only before the activity's content is set, so this
    // call depends on when the view is created.
    ctx.requestWindowFeature(1);
    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot is true, so the layout's views become children of this FrameLayout and
    // findViewById below can find them.
    inflater.inflate(R.layout.fb_main, this, true);
    myRootView = (RelativeLayout) findViewById(R.id.root_view);
    myMainView = (ZLAndroidWidget) findViewById(R.id.main_view);
    ctx.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
    epubReader = new FBReaderApp(this.myMainView);
    // Register this view as the renderer for document type 4
    DocumentRenderFactory.registerRender(4, this);
    myMainView.postInvalidate();
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public void draw(IDisplay screen, IDocument doc, Rect rect, Rect drawRect) {
  }

  @Override
  public void onActived(KJViewer viewer, boolean isActived) {
    // A non-null viewer that is activated takes this view as owner, and postInvalidate queues a
    // redraw of the widget instead of drawing at once.
    if (viewer != null && isActived) {
      viewer.setOwner(this);
      myMainView.postInvalidate();
    } else if (viewer != null) {
      // A null viewer is ignored in both cases.
      viewer.setOwner(null);
    }
  }


  @Override
  public void stopFlipAnimation() {
  }
  @Override
  public void refresh(boolean delayed, Rect rect) {
  }
  @Override
  public boolean onViewerCmd(int cmdId) {
    return false;
  }
  @Override
  public boolean aniRefresh(int cmdId, Object ani) {
    return false;
  }
  @Override
  public void resetKJViewerEnv() {

  }

  @Override
  public String getTitle() {
    // Stays null when there is no reader or no current table-of-contents entry.
    String title = null;
    if(epubReader != null){
      TOCTree tree = epubReader.getCurrentTOCElement();
      if(tree != null){
        title = tree.getText();
      }
    }
    return title;
  }

  @Override
  public void setBackgroundDrawable(Drawable bkg) {
    // The background goes to the inner widget, not this layout; during the super constructor
    // myMainView is still null, so a background set then is skipped.
    if (myMainView != null) {
      myMainView.setBackgroundDrawable(bkg);
    }

  }
}

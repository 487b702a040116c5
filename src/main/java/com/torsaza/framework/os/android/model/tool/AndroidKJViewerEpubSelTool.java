/*
 * Shows a floating text toolbar over the current selection of an EPUB document and runs the action
 * picked on it. initFloatingPanel builds the toolbar and places it around the selection's vertical
 * span, and showFloatingPanel only moves and reveals a panel already built. The toolbar calls
 * onClick back with the pressed button; onClick acts on the selected text, then clears the
 * selection and hides the panel. Each call looks up the panel again through the viewer's active
 * view, and doc is always cast to EpubDocument, so the tool expects an EPUB document.
 */
package com.torsaza.framework.os.android.model.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.EpubDocument;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingPanel;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingTextToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;

import java.net.URLEncoder;

public class AndroidKJViewerEpubSelTool implements FloatingTextToolbar.OnClickListener {
	protected IDocument doc = null;
	/**
	 * Vertical span of the selection, padded by the font height; hideFloatingPanel does nothing
	 * until this has been set.
	 */
	private Rect bounds = null; 

	public AndroidKJViewerEpubSelTool(IDocument doc) {
		this.doc = doc;
	}

	public void initFloatingPanel() {
		FloatingPanel floatingPanel = getFloatingPanel();		
		if (floatingPanel != null) {
			EpubDocument epubDoc = (EpubDocument) doc;
    		bounds = new Rect();
			bounds.top = epubDoc.getSelectStartY();
			bounds.bottom = epubDoc.getSelectEndY();
			if (bounds != null) {
				// Padding by one line height keeps the toolbar off the selected text, e.g. a
				// selection from y=100 to y=140 with a 20-pixel font gives 80 to 160.
				int height = doc.getViewer().setting.txtTheme.font.getHeight();
				bounds.top -= height;
				bounds.bottom += height;
				// The same id array is passed as both titles and ids, so onClick can match each
				// button against these string resource ids.
				floatingPanel.setFloatingTextToolbar(bounds.top, 2, resTitles, resTitles, this, null);	
				floatingPanel.smartSetPos(bounds.top,bounds.bottom);
				floatingPanel.setVisibility(View.VISIBLE);
			}
		}
	}
	public void clearFloatingPanel() {
		FloatingPanel floatingPanel = getFloatingPanel();
		if (floatingPanel != null) {
			floatingPanel.clearContentView();
			floatingPanel.setVisibility(View.INVISIBLE);
		}
	}
	
	void showFloatingPanel() {
		FloatingPanel floatingPanel = getFloatingPanel();
		if (floatingPanel != null) {
			EpubDocument epubDoc = (EpubDocument) doc;
    		bounds = new Rect();
			bounds.top = epubDoc.getSelectStartY();
    		bounds.bottom = epubDoc.getSelectEndY();	
			if (bounds != null) {		
				int height = doc.getViewer().setting.txtTheme.font.getHeight();
				// Padding here is twice the line height, so a 100..140 selection with a 20-pixel
				// font becomes 60..180, wider than in initFloatingPanel.
				bounds.top -= height * 2;
				bounds.bottom += height * 2;
				floatingPanel.smartSetPos(bounds.top,bounds.bottom);
				floatingPanel.setVisibility(View.VISIBLE);
			}
		}
	}	
	void hideFloatingPanel() {
		FloatingPanel floatingPanel = getFloatingPanel();
		if (floatingPanel != null && bounds != null) {
			floatingPanel.setVisibility(View.INVISIBLE);
		}
	}		
	private Activity getActivity() {
		try {
			return ((AndroidKJViewer)doc.getViewer()).getActivity();
		}
		catch (Exception e) {
		}
		catch (Error e) {
		}
		return null;
	}
	private FloatingPanel getFloatingPanel() {
		try {
			// Any failure on the way to the panel (wrong viewer type, no active view, a parent
			// that is not the frame) yields null, and every caller then does nothing.
			AndroidKJFileViewFrame v = (AndroidKJFileViewFrame)((AndroidKJViewer)doc.getViewer()).getActiveView().getParent();
			return v.getFloatingPanel();
		}
		catch (Exception e) {
		}
		catch (Error e) {
		}
		return null;
	}
	
    /**
     * Button order on the toolbar; field initializers run before the constructor body, so this
     * array is ready before initFloatingPanel can use it.
     */
    private int[] resTitles = new int[] {R.string.anno_menu_bmark, R.string.anno_menu_share, R.string.anno_menu_copy, R.string.anno_menu_baike };

	@Override
	public void onClick(View button, Object userData) {
		EpubDocument epubDoc = (EpubDocument) doc;
		try {
			String selectedText = epubDoc.getSelectText();
				int id = button.getId();
				if (id == R.string.anno_menu_share) {
					// Share also copies the text, so it stays on the clipboard even if the share
					// sheet is dismissed.
					AndroidUtil.copyToClipboard(button.getContext(), selectedText);
					AndroidUtil.shareText(button.getContext(), selectedText);
				}
				else if (id == R.string.anno_menu_copy) {
					AndroidUtil.copyToClipboard(button.getContext(), selectedText);
				}
				else if (id == R.string.anno_menu_weibo) {
				}
				else if (id == R.string.anno_menu_bmark) {
					// The bookmark comes from the document's current position and gets the current
					// time; it is saved, with a success toast, only when addBookmark accepts it.
					BookmarkWithContent bmk = doc.getBookmark();
					bmk.mTime = System.currentTimeMillis();
					if (doc.addBookmark(bmk, false)) {
						doc.saveBookmarks(false);
						ToastHelper.show(button.getContext(), R.string.tips_add_bookmark_succeed);
					}
				}
				else if (id == R.string.anno_menu_baike) {
					final String baiduPrefix = "http://wapbaike.baidu.com/search?st=1&bd_page_type=1&bk_fr=srch&word=";
					String q = selectedText;
					// The selected text is URL-encoded as the query word and opened in whatever
					// app handles the view intent.
					String url = baiduPrefix + URLEncoder.encode(q);
					Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					Context context = button.getContext();
					context.startActivity(in);
				}
		}
		catch (Exception e) {
			// Any exception thrown by an action only produces a failure toast; the cleanup below
			// still runs.
			ToastHelper.show(button.getContext(), R.string.operation_fail);
		}
		// Runs after every button, whether or not its action worked.
		epubDoc.clearSelection();
		hideFloatingPanel();
	}
}

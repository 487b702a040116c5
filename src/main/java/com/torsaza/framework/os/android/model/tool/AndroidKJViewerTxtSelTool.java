/*
 * Selection tool for plain text documents: it lets the user drag either end of the selection by a
 * handle and shows a floating toolbar to annotate, share, copy or look up the selected text.
 * onActive loads the handle drawable, whose size sets the handle hit areas, and builds the
 * toolbar. onPointDown sorts the touch with hitTest and records the offset from the grabbed edge,
 * onPointMove and onPointUp move that end through changeSelection, and onPointUp shows the panel
 * again. Every toolbar action ends by restoring the default tool and clearing the selection, and
 * onDeactive clears the panel and drops the drawable.
 */
package com.torsaza.framework.os.android.model.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtSelTool;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingPanel;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingTextToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;

import java.net.URLEncoder;

public class AndroidKJViewerTxtSelTool extends KJViewerTxtSelTool 
	implements FloatingTextToolbar.OnClickListener {
	public static final String Name = "Text.SelTool";

	@Override
	public CharSequence getName() {
		return Name;
	}

	private Rect bounds = null;
	private BitmapDrawable indictor = null;
	/**
	 * Distance from the touch point to the grabbed selection edge, subtracted on every move so the
	 * handle does not jump to the finger.
	 */
	private Point offset = new Point();

	private static final int HIT_OUTSIDE = 0;
	private static final int HIT_INSIDE = 1;
	private static final int HIT_BEGIN = 2;
	private static final int HIT_END = 3;
	
    /**
     * Set on pointer down and read on move and up to decide which end, if any, is dragged.
     */
    private int hitArea = HIT_OUTSIDE;
	/**
	 * Scratch rectangle reused for the two handle hit boxes.
	 */
	private Rect rc = new Rect();
	/**
	 * Returns HIT_OUTSIDE whenever there is no selection or no handle drawable, that is while the
	 * tool is inactive.
	 */
	int hitTest(int x, int y) {
		TextDocument doc = (TextDocument) this.doc;
		TextRange sel = doc.getSelection();
		TextLine line = doc.hitWord(x, y, loc);
        if(sel != null && indictor != null) {
        	// A touch on a selected word counts as inside before either handle is checked; loc[0]
        	// indexes line.textPos after hitWord.
        	if(line != null && sel.in(line.textPos[loc[0]])) return HIT_INSIDE;
			Rect selectionBound = doc.getSelectionBound(sel);
			if(selectionBound != null) {
				// begin
				rc.init(selectionBound.left - indictor.getIntrinsicWidth(), selectionBound.top - indictor.getIntrinsicHeight()*2, selectionBound.left + indictor.getIntrinsicWidth(), selectionBound.top);
				if (rc.ptInRect(x, y)) {
					return HIT_BEGIN;
				}
				// end
				rc.init(selectionBound.right - indictor.getIntrinsicWidth(), selectionBound.bottom, selectionBound.right + indictor.getIntrinsicWidth(), selectionBound.bottom + indictor.getIntrinsicHeight()*2);
				if (rc.ptInRect(x, y)) {
					return HIT_END;
				}
			}
        }
		return HIT_OUTSIDE;
	}

	@Override
	public boolean onPointDown(int pid, int x, int y) {
		hideFloatingPanel();
		TextDocument doc = (TextDocument)this.doc;
		// Cleared so that the move and up events of this gesture are handled.
		isSelectedMode = false;
		hitArea = hitTest(x,y);
		switch(hitArea) {
		case HIT_INSIDE:
			break;
		case HIT_OUTSIDE:
			// Touching outside ends selection: back to the default tool, selection dropped and
			// view redrawn.
			doc.setDefaultTool();
			doc.setSelection(null);
			doc.getViewer().refresh(true,null);
			break;
		case HIT_BEGIN:
		case HIT_END:
			Rect rc = doc.getSelectionBound(doc.getSelection());
			if(hitArea == HIT_BEGIN) {
	    		// With the -1, the corrected point (x - offset) starts one pixel inside the
	    		// top-left corner; e.g. a touch at (95,180) with left 100, top 200 gives offset
	    		// (-6,-21) and a corrected point of (101,201).
	    		offset.x = x - rc.left - 1; 
		        offset.y = y - rc.top - 1;
			}
			else {
	    		// Same idea for the end handle: the corrected point starts one pixel inside the
	    		// bottom-right corner.
	    		offset.x = x - rc.right + 1; 
		        offset.y = y - rc.bottom + 1;				
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onPointMove(int pid, int x, int y) {
		if(!isSelectedMode) changeSelection(x,y);
		return true;
	}

	@Override
	public boolean onPointUp(int pid, int x, int y) {
		if(!isSelectedMode) {
			if(hitArea==HIT_OUTSIDE) {
				TextDocument doc = (TextDocument)this.doc;
				doc.setDefaultTool();
				doc.setSelection(null);
			}
			else {
				if(changeSelection(x,y)) {
					TextDocument doc = (TextDocument)this.doc;
					TextRange sel = doc.getSelection();
					// Dragging one handle past the other leaves an invalid range; it is normalized
					// and the view redrawn.
					if(sel != null && !sel.isValid()) {
						sel.normalize();
						this.doc.getViewer().refresh(true,null);
					}	
				}
				// Shown after every gesture that did not start outside the selection, even if
				// nothing moved.
				showFloatingPanel();
			}
		}
		isSelectedMode = false;
		return true;
	}

	boolean changeSelection(int x,int y) {
		switch(hitArea) {
		case HIT_BEGIN:
		case HIT_END:
			x -= offset.x; y -= offset.y;
			TextDocument doc = (TextDocument) this.doc;
			TextLine line = doc.hitWord2(x, y, loc);
            if(line != null) {
            	TextRange sel = doc.getSelection();
            	if(sel != null) {
            		// Begin takes the hit character's position and end takes one past it, so the
            		// character under the end handle is included.
            		if(hitArea == HIT_BEGIN) sel.begin = line.textPos[loc[0]]; else sel.end = line.textPos[loc[0]]+1;
            		doc.getViewer().refresh(true,null);
            		return true;
            	}
            }
			break;
		}
		return false;
	}

    void initFloatingPanel() {
    	FloatingPanel floatingPanel = getFloatingPanel();
        TextRange sel = getSelection();
    	if(floatingPanel != null && sel != null) {
    		bounds = ((TextDocument)doc).getSelectionBound(sel);
    		if(bounds != null) {
    			int height = doc.getViewer().setting.txtTheme.font.getHeight();
    			bounds.top -= height * 2;
    			bounds.bottom += height * 2;
    			// The text tool offers an annotate button where the EPUB tool has bookmark.
    			int[] resTitles = new int[] {R.string.anno_menu_add, R.string.anno_menu_share, R.string.anno_menu_copy, R.string.anno_menu_baike};
    			floatingPanel.setFloatingTextToolbar(bounds.top, 2, resTitles, resTitles, this, null);	
    			floatingPanel.smartSetPos(bounds.top,bounds.bottom);
    			floatingPanel.setVisibility(View.VISIBLE);
    		}
    	}
    }
    void clearFloatingPanel() {
    	FloatingPanel floatingPanel = getFloatingPanel();
    	if(floatingPanel != null) {
    		floatingPanel.clearContentView();
    		floatingPanel.setVisibility(View.INVISIBLE);
    	}
    }
    void showFloatingPanel() {
		FloatingPanel floatingPanel = getFloatingPanel();
		if(floatingPanel != null) {
    		TextDocument doc0 = (TextDocument)doc;
			// Bounds are recomputed from the live selection because a handle drag may have moved
			// it since the panel was built.
			bounds = doc0.getSelectionBound(doc0.getSelection());	
			if(bounds != null) {		
				int height = doc.getViewer().setting.txtTheme.font.getHeight();
				bounds.top -= height * 2;
				bounds.bottom += height * 2;
				floatingPanel.smartSetPos(bounds.top,bounds.bottom);
				floatingPanel.setVisibility(View.VISIBLE);
			}
		}
    }	
    void hideFloatingPanel() {
		FloatingPanel floatingPanel = getFloatingPanel();
		// Bounds stay null after activation until a panel has been placed, so this is a no-op
		// before then.
		if(floatingPanel != null && bounds != null) {
			floatingPanel.setVisibility(View.INVISIBLE);
		}
    }
    /**
     * Null when doc is not a TextDocument or has no selection; initFloatingPanel then shows
     * nothing.
     */
    TextRange getSelection() {
    	try {
    		return ((TextDocument)doc).getSelection();
    	}
        catch(Exception e) {
        }
        catch(Error e) {
        }
    	return null;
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
			AndroidKJFileViewFrame v = (AndroidKJFileViewFrame)((AndroidKJViewer)doc.getViewer()).getActiveView().getParent();
			return v.getFloatingPanel();
		}
		catch (Exception e) {
		}
		catch (Error e) {
		}
		return null;
	}

	@Override
	public void onClick(View button, Object userData) {
		TextDocument doc = (TextDocument) this.doc;
		try {
			String selectedText = doc.getSelectText();
			int id = button.getId();
			if (id == R.string.anno_menu_share) {
				AndroidUtil.copyToClipboard(button.getContext(), selectedText);
				AndroidUtil.shareText(button.getContext(), selectedText);
			}
			else if (id == R.string.anno_menu_copy) {
				AndroidUtil.copyToClipboard(button.getContext(), selectedText);
			}
			else if(id == R.string.anno_menu_add){
				// The new annotation covers the selected range, keeps the selected text as its
				// description and is saved at once.
				Annotations annotations = doc.getAnnotations();
				TextRange range = doc.getSelection();
				if(range != null && annotations != null) {
					Annotation annotation = new Annotation(range);
					annotation.desc = selectedText;
					annotations.add(annotation);
					doc.saveAnnotations();
				}
			}
			else if (id == R.string.anno_menu_baike) {
				final String baiduPrefix = "http://wapbaike.baidu.com/search?st=1&bd_page_type=1&bk_fr=srch&word=";
				String q = selectedText;
				String url = baiduPrefix + URLEncoder.encode(q);
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				Context context = button.getContext();
				context.startActivity(in);
			}
		}
		catch (Error e) {
		}
		catch (Exception e) {
			// Only exceptions show the failure toast; the cleanup below runs in every case.
			ToastHelper.show(button.getContext(), R.string.operation_fail);
		}
		// After any button the selection tool gives way to the default tool and the selection is
		// dropped.
		doc.setDefaultTool();
		doc.setSelection(null);
	}

    @Override
    public void onDeactive() {
    	super.onDeactive();
    	clearFloatingPanel();
		bounds = null;
    	// A null drawable makes hitTest return HIT_OUTSIDE, so the handles stop responding until
    	// onActive runs again.
    	indictor = null;
    }
    @Override
    public void onActive() {
    	super.onActive();
    	// Reset before initFloatingPanel so hideFloatingPanel cannot act on bounds left from an
    	// earlier activation.
    	bounds = null; 
    	indictor = (BitmapDrawable)((AndroidKJViewer)doc.getViewer()).getActivity().getResources()
    			.getDrawable(R.drawable.select_handle_left);
    	initFloatingPanel();
    }
}

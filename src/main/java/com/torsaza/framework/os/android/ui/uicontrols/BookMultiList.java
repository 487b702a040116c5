package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * The list control of the browsing screens (file browser, inner files, CHM chapters): a BookList
 * that shows the rows given to initDataModel. The screens built on it override setResult to hand
 * their choice back when they close.
 */
public class BookMultiList extends FrameLayout {
	private BookList bookList;

	public BookMultiList(Context context) {
		this(context, null);
	}

	public BookMultiList(Context context, AttributeSet attrs) {
		super(context, attrs);
		bookList = new BookList(context);
		addView(bookList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public BookList getBookList() {
		return bookList;
	}

	/**
	 * Sets the rows and binds them to the list in listStyle (see BookList.fill). gridStyle is the
	 * style of the book grid mode (1 the shelf's covers); every screen shows the list, so it is not
	 * used here.
	 */
	public void initDataModel(ListDataModel model, int listStyle, int gridStyle) {
		bookList.initDataModel(model);
		bookList.fill(listStyle);
	}

	/** Shows the list (with the rows of initDataModel, or the adapter a screen set on it). */
	public void showBookList() {
		bookList.setVisibility(VISIBLE);
	}

	public int getListItemCount() {
		return bookList.getListItemCount();
	}

	public ListItem getListItem(int pos) {
		return bookList.getListItem(pos);
	}

	public void setSelectionItem(int pos) {
		bookList.setSelectionItem(pos);
	}

	public void invalidateDataSet() {
		bookList.invalidateDataSet();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		bookList.getListView().setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		bookList.getListView().setOnItemLongClickListener(listener);
	}

	@Override
	public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
		bookList.getListView().setOnCreateContextMenuListener(l);
	}

	/** The screen's result when it closes; the base has none (RESULT_CANCELED). */
	public int setResult(Bundle bundle) {
		return Activity.RESULT_CANCELED;
	}
}

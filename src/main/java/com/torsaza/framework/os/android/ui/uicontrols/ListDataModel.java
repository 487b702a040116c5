package com.torsaza.framework.os.android.ui.uicontrols;

import java.util.ArrayList;

/**
 * The rows of a list or grid control (BookGrid, BookList, the shelf adapters), in display order.
 */
public class ListDataModel extends ArrayList<ListItem> {
    private static final long serialVersionUID = 1L;
}

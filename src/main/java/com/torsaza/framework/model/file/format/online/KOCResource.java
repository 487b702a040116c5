package com.torsaza.framework.model.file.format.online;

import java.util.ArrayList;
import java.util.List;

/** The content of a chapter cache file (.koc): its header and the chapters it holds, in file order. */
public class KOCResource {
	public KOCHeader head;
	public List<OnlineResourceItem> list = new ArrayList<OnlineResourceItem>();
}

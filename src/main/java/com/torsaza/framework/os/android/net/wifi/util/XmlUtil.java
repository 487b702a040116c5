/*
 * Writes each listing map as one file element whose attributes come from its entries, sorted by
 * key, with null values left out; the whole document goes to the given stream, which is flushed
 * but not closed.
 */
package com.torsaza.framework.os.android.net.wifi.util;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a folder listing (FileUtil.readFile) as the XML the transfer pages read:
 * {@code <files><file name=".." type="dir|file" size=".." date=".."/>...</files>}, in UTF-8.
 */
public class XmlUtil {

	public void createXml(ArrayList<HashMap<String, String>> list, OutputStream os) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(os, "utf-8");
		serializer.startDocument("utf-8", null);
		serializer.startTag(null, "files");
		// A null or empty list still yields a well-formed, empty files element.
		if (list != null) {
			for (HashMap<String, String> item : list) {
				serializer.startTag(null, "file");
				// Copying into a TreeMap sorts the keys, so attributes always come out as date,
				// name, size, type, whatever the HashMap's own order.
				for (Map.Entry<String, String> e : new TreeMap<String, String>(item).entrySet()) {
					if (e.getValue() != null) {
						serializer.attribute(null, e.getKey(), e.getValue());
					}
				}
				serializer.endTag(null, "file");
			}
		}
		serializer.endTag(null, "files");
		serializer.endDocument();
		// Flushes the stream so the serializer's output is pushed on to the caller, who still owns
		// and closes it.
		os.flush();
	}
}

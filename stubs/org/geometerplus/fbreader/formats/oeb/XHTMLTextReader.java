/*
 * Part of the plain FBReader stand-in (org.geometerplus.*, not served by any registry): reads one
 * XHTML page of an EPUB as plain paragraphs. Block elements (p, div, h1-h6, li, br, ...) end a
 * paragraph; white space is collapsed (kept in pre); head, script and style are skipped; links keep
 * their targets (resolved against the page: "archive:entry#id" inside the book, else as written);
 * every id becomes an anchor "page-path#id". Pictures inside text pages are left out.
 */
package org.geometerplus.fbreader.formats.oeb;

import org.geometerplus.fbreader.formats.util.MiscUtil;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Text builds up in myText, and each link is kept as a character range plus its target. flush
 * trims spaces at both ends and shifts those ranges by the trimmed lead before handing the
 * paragraph to the model. For example, "  ab " with a link over 0..5 gives "ab" with the link over
 * 0..2. A link still open carries on from offset 0 of the next paragraph. An id anchor points to
 * the paragraph about to be written. The skip depth counts every element nested in head, script or
 * style, so their end tags balance. read flushes in a finally block, so text already read is
 * written even if parsing fails.
 */
final class XHTMLTextReader extends ZLXMLReaderAdapter {
    private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList("p", "div", "h1", "h2", "h3", "h4",
            "h5", "h6", "li", "br", "hr", "blockquote", "pre", "tr", "dt", "dd", "section", "article", "header",
            "footer", "table", "ul", "ol", "dl", "body"));
    private static final Set<String> SKIPPED = new HashSet<String>(Arrays.asList("head", "script", "style"));

    private final ZLTextModel myModel;
    private final String myPath;
    private final String myPrefix;
    private final StringBuilder myText = new StringBuilder();
    private final List<int[]> myLinkRanges = new ArrayList<int[]>();
    private final List<String> myLinkTargets = new ArrayList<String>();
    private String myOpenLink;
    private int myOpenLinkStart;
    private int mySkipDepth;
    private int myPreDepth;

    XHTMLTextReader(ZLTextModel model, ZLFile page) {
        myModel = model;
        myPath = page.getPath();
        myPrefix = MiscUtil.htmlDirectoryPrefix(page);
    }

    @Override
    public boolean processNamespaces() {
        return true;
    }

    @Override
    public boolean startElementHandler(String tag, ZLStringMap attributes) {
        tag = tag.toLowerCase();
        if (mySkipDepth > 0 || SKIPPED.contains(tag)) {
            mySkipDepth++;
            return false;
        }
        if (BLOCKS.contains(tag)) {
            flush();
        }
        if ("pre".equals(tag)) {
            myPreDepth++;
        }
        String id = attributes.getValue("id");
        if (id != null) {
            myModel.addAnchor(myPath + "#" + id, myModel.getParagraphsNumber());
        }
        if ("a".equals(tag) && attributes.getValue("href") != null) {
            closeLink();
            myOpenLink = target(attributes.getValue("href"));
            myOpenLinkStart = myText.length();
        }
        return false;
    }

    @Override
    public boolean endElementHandler(String tag) {
        tag = tag.toLowerCase();
        if (mySkipDepth > 0) {
            mySkipDepth--;
            return false;
        }
        if ("a".equals(tag)) {
            closeLink();
        }
        if ("pre".equals(tag) && myPreDepth > 0) {
            myPreDepth--;
        }
        if (BLOCKS.contains(tag)) {
            flush();
        }
        return false;
    }

    @Override
    public void characterDataHandler(char[] ch, int start, int length) {
        if (mySkipDepth > 0) {
            return;
        }
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (myPreDepth > 0 && c == '\n') {
                flush();
            } else if (Character.isWhitespace(c)) {
                if (myText.length() > 0 && myText.charAt(myText.length() - 1) != ' ') {
                    myText.append(' ');
                }
            } else {
                myText.append(c);
            }
        }
    }

    @Override
    public void read(ZLFile file) throws Exception {
        try {
            super.read(file);
        } finally {
            flush();
        }
    }

    /** A link's target: inside the book as "archive:entry#id" (or "#id" on this page), else as written. */
    private String target(String href) {
        if (href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return href;
        }
        if (href.startsWith("#")) {
            return myPath + href;
        }
        int hash = href.indexOf('#');
        String file = hash < 0 ? href : href.substring(0, hash);
        String path = ZLFile.createFileByPath(myPrefix + MiscUtil.decodeHtmlReference(file)).getPath();
        return hash < 0 ? path : path + href.substring(hash);
    }

    private void closeLink() {
        if (myOpenLink != null && myText.length() > myOpenLinkStart) {
            myLinkRanges.add(new int[] {myOpenLinkStart, myText.length()});
            myLinkTargets.add(myOpenLink);
        }
        myOpenLink = null;
    }

    /** Ends the paragraph being read; an open link goes on in the next one. */
    private void flush() {
        String openLink = myOpenLink;
        closeLink();
        int length = myText.length();
        while (length > 0 && myText.charAt(length - 1) == ' ') {
            length--;
        }
        int lead = 0;
        while (lead < length && myText.charAt(lead) == ' ') {
            lead++;
        }
        if (lead < length) {
            int n = myLinkRanges.size();
            int[] starts = new int[n];
            int[] ends = new int[n];
            for (int i = 0; i < n; i++) {
                starts[i] = Math.max(0, myLinkRanges.get(i)[0] - lead);
                ends[i] = Math.min(length, myLinkRanges.get(i)[1]) - lead;
            }
            myModel.addText(myText.substring(lead, length), starts, ends, myLinkTargets.toArray(new String[n]));
        }
        myText.setLength(0);
        myLinkRanges.clear();
        myLinkTargets.clear();
        if (openLink != null) {
            myOpenLink = openLink;
            myOpenLinkStart = 0;
        }
    }
}

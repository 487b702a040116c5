/*
 * Collects the visible text and hyperlinks of an HTML document as an htmlparser NodeFilter that is
 * used only for its side effects. accept appends decoded text to a shared buffer, records each
 * link's character range in that buffer, and then returns false, so the parser's match list stays
 * empty. After a parse pass, getResult wraps the buffer and links into a RichTextModel.
 * clearResult resets both so the same filter can run a second pass.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;

import org.htmlparser.Attribute;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.HeadTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.ObjectTag;
import org.htmlparser.tags.OptionTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.Translate;

final class ExtractedTextFilter implements NodeFilter {

    /**
     * Initial capacity of 512K characters, used when the caller gives no positive size; the buffer
     * still grows past it as needed.
     */
    private static final int DEF_BUFF_SIZE = 1024 * 512;

    private static final String NEWLINE = "\r\n";

    private StringBuffer textAccumulator;
    /**
     * Link ranges are offsets into textAccumulator, so the two must be cleared and filled
     * together.
     */
    private HyperLinks links = new HyperLinks();

    public ExtractedTextFilter(int bufferSize) {
        if (bufferSize > 0) {
            this.textAccumulator = new StringBuffer(bufferSize);
        } else {
            this.textAccumulator = new StringBuffer(DEF_BUFF_SIZE);
        }
    }

    public ExtractedTextFilter() {
        this(0);
    }

    @Override
    public boolean accept(Node node) {
        if (node instanceof TextNode) {
            Node parentNode = node.getParent();
            // Text whose parent is a link is left to the LinkTag branch below, so it is appended
            // once. Text with no parent, or inside input, object, option, style, head or title
            // elements, is dropped.
            if (parentNode != null
                    && !(parentNode instanceof InputTag)
                    && !(parentNode instanceof ObjectTag)
                    && !(parentNode instanceof OptionTag)
                    && !(parentNode instanceof StyleTag)
                    && !(parentNode instanceof LinkTag)
                    && !(parentNode instanceof HeadTag)
                    && !(parentNode instanceof TitleTag)) {
                String str = Translate.decode(node.getText());
                this.textAccumulator.append(str);
            }
        } else if (node instanceof LinkTag) {
            LinkTag linkTag = (LinkTag) node;
            // The trimmed link text sets the range: with 10 characters already buffered and the
            // text "Next", the link covers 10 to 14.
            String text = Translate.decode(linkTag.getLinkText()).trim();
            HyperLink link = new HyperLink(textAccumulator.length(), textAccumulator.length() + text.length());
            link.url = linkTag.getLink();
            // The anchor name comes from the name attribute, falling back to id.
            Attribute attr = linkTag.getAttributeEx("name");
            if(attr == null) {
                attr = linkTag.getAttributeEx("id");
            }
            if(attr != null) {
                link.name = attr.getValue();
            }
            if (text.length() > 0) {
                this.textAccumulator.append(text);
            }
            // A link is recorded even when its text is empty, giving a zero-length range at the
            // current end of the buffer.
            links.add(link);
        } else if (node instanceof ParagraphTag || node instanceof TableColumn
                || node instanceof Bullet) {
            // Paragraphs, table cells and list items each add a CRLF so that blocks stay on
            // separate lines.
            this.textAccumulator.append(NEWLINE);
        }
        // Rejecting every node keeps the matched-node list empty; the result lives in this object
        // instead.
        return false;
    }

    public void clearResult() {
        if (this.textAccumulator.length() > 0)
            this.textAccumulator.delete(0, this.textAccumulator.length());
        this.links = new HyperLinks();
    }

    public RichTextModel getResult() {
        return RichTextModel.create(this.textAccumulator.toString(), links);
    }
}

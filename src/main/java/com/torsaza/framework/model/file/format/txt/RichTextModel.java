/*
 * Builds a text model by encoding a string as UTF-16LE bytes paired with a two-byte encoder, and
 * rescales hyperlink ranges from character positions to byte offsets in that array.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;

public class RichTextModel {
    public byte[] content;
    public ITextEncoding encoder;
    public HyperLinks links;

    /**
     * Returns null for null or empty text or if encoding throws. The links object is changed in
     * place: a link over characters 3 to 5 becomes bytes 6 to 10, so passing the same links again
     * doubles them once more.
     */
    public static RichTextModel create(String text, HyperLinks links) {
        try {
            if (text != null){
                int len = text.length();
                if (len > 0) {
                    RichTextModel m = new RichTextModel();
                    m.content = text.getBytes("UTF-16LE");
                    m.encoder = TextEncoding.create((byte) 2);
                    if (links != null && links.size() > 0){
                        // link ranges are in characters; content is two bytes per character
                        for (HyperLink link : links){
                            link.range.begin *= 2;
                            link.range.end *= 2;
                        }
                        m.links = links;
                    }
                    
                    return m;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}

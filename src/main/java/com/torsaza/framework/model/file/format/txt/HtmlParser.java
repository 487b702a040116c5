/*
 * Turns raw HTML bytes into a RichTextModel. The byte entry point builds an htmlparser Parser over
 * the data, guesses the character set from the bytes, and hands both to the second method, which
 * runs ExtractedTextFilter over every node. If the parser reports mid-stream that the page
 * declares another encoding, the filter is emptied and the document is parsed again in that
 * encoding. Failures end in a null result rather than an exception.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.encoding.TextEncoding;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.scanners.ScriptScanner;
import org.htmlparser.util.EncodingChangeException;

final class HtmlParser {
    public static RichTextModel parse(byte[] data) {
        RichTextModel model = null;
        if (null != data && data.length > 0) {
            InputStream is = null;
            try {
                // Sets a static htmlparser flag, so it applies to every parser in the process, not
                // just this one.
                ScriptScanner.STRICT = false;
                is = new ByteArrayInputStream(data);
                Lexer lexer = new Lexer(new Page(is, null));
                Parser parser = new Parser(lexer);
                String enc = TextEncoding.toEncodingString(TextEncoding.parseEncodingType(data, 0, data.length));
                // The byte length doubles as the filter's initial buffer capacity.
                model = parse(parser, data.length, enc);
            } catch (Exception e) {

            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return model;
    }

    public static RichTextModel parse(Parser p, int size, String enc) {
        ExtractedTextFilter filter = null;
        try {
            if (null != p) {
                if (null != enc) {
                    p.setEncoding(enc);
                }
                filter = new ExtractedTextFilter(size);
                try {
                    p.extractAllNodesThatMatch(filter);
                } catch (EncodingChangeException e) {
                    String enc2 = p.getEncoding();
                    // Text from the partial first pass is discarded before the reparse, or it
                    // would appear twice.
                    filter.clearResult();
                    p.reset();
                    // The encoding the parser switched to is read before reset and applied again
                    // after it.
                    p.setEncoding(enc2);
                    p.extractAllNodesThatMatch(filter);
                }
                return filter.getResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }
}

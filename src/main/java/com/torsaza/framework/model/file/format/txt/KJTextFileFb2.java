/*
 * Loads an FB2 XML file into a RichTextModel that the base class serves as text. open reads the
 * whole file, parses it with a DOM parser and walks the tree through getResult. The walk keeps
 * only text sitting directly inside p or v elements, one CRLF-terminated line each. Any parse
 * failure leaves the model null, and open then closes the file. FB2Handler is a SAX handler that
 * collects similar text by switching a flag on each element.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** FB2 Document Text File: .fb2 */
public class KJTextFileFb2 extends KJTextFileRichTextBase {
    public KJTextFileFb2(IRandomAccessFile file) {
        super(file);
    }

    @Override
    public CharSequence getFormatName() {
        return "FB2";
    }

    @Override
    public boolean open(String filepath) {
        boolean r = false;
        // Reopening drops the previous model and file first.
        if (isOpen()) close();
        if (file != null) {
            if (file.open(filepath)) {
                byte[] txt = readWholeFile();
                if (txt != null) {
                    model = parseFB2XML(new ByteArrayInputStream(txt));
                    if (model != null) {
                        // The encoder is taken from the parsed model, so decoding matches what the
                        // parser produced.
                        encoder = model.encoder;
                        r = true;
                    }
                }
                if (!r) close();
            }
        }
        return r;
    }

    private RichTextModel parseFB2XML(ByteArrayInputStream in ) {
        RichTextModel r = null;
        if (in != null) {
            // DOM parser
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // Turning these features off stops the parser from loading external entities;
                    // a parser that rejects them is used as it is.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // 解析器不支持这些特性时忽略
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(in);
                // The initial capacity is 512K characters; the buffer grows if the text is longer.
                StringBuffer result = new StringBuffer(1024 * 512);
                getResult( document.getDocumentElement(), result);
                String text = result.toString();
                // This line is reached only when parsing succeeded; any exception above, such as
                // one from a malformed document, leaves r null so open reports failure.
                r = RichTextModel.create(text, null);
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
        return r;
    }

    /**
     * Recursively collects text in document order. A text node counts only when its direct parent
     * element is named p or v, ignoring case. Text inside a child element of a paragraph is
     * therefore not collected. Each kept node is followed by "\r\n", and other nodes without
     * children add nothing.
     */
    private void getResult( Node node, StringBuffer out ) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            Node parent = node.getParentNode();
            if( parent != null && parent.getNodeType() == Node.ELEMENT_NODE && (parent.getNodeName().equalsIgnoreCase("p") || parent.getNodeName().equalsIgnoreCase( "v" ))){
                out.append(node.getNodeValue());
                out.append( "\r\n" );
            }

        } else if (node.hasChildNodes()) {
            NodeList childnodes = node.getChildNodes();
            for (int i = 0; i < childnodes.getLength(); i++) {
                Node item = childnodes.item(i);
                getResult( item, out );
            }
        }
    }

    /**
     * Collects character data only while findText is set. The flag starts set, so text before the
     * first element is kept. startElement sets it for p or v and clears it for any other element,
     * and endElement clears it. As a result, paragraph text that follows a closed inner element is
     * dropped.
     */
    class FB2Handler extends DefaultHandler {
        private static final int DEF_BUFF_SIZE = 1024 * 512;

        private StringBuffer textAccumulator;
        private boolean findText;

        public FB2Handler() {
            this(0);
        }

        /**
         * A size of zero or less falls back to 512K characters.
         */
        public FB2Handler(int buffsize) {
            if (buffsize > 0) {
                textAccumulator = new StringBuffer(buffsize);
            } else {
                textAccumulator = new StringBuffer(FB2Handler.DEF_BUFF_SIZE);
            }
            findText = true;
        }

        public RichTextModel getResult() {
            String rawText = textAccumulator.toString();
            return RichTextModel.create(rawText, null);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (findText) {
                textAccumulator.append(ch, start, length);
            }
            super.characters(ch, start, length);
        }

        /**
         * The error, fatal error and warning callbacks do nothing, so no exception is raised from
         * them.
         */
        @Override
        public void error(SAXParseException exception) throws SAXException {
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
            findText = localName.equalsIgnoreCase("p") || localName.equalsIgnoreCase("v");
            super.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            findText = false;
            super.endElement(uri, localName, qName);
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
        }
    }
}

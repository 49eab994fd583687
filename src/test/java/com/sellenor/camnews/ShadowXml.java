/*
 * Replaces android.util.Xml.parse under Robolectric: it builds a namespace-aware SAX reader from
 * the JDK factory, feeds the stream to the given handler, and rethrows a parser configuration
 * failure as a SAXException.
 */
package com.sellenor.camnews;

import android.util.Xml;
import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** The device's native SAX parser (expat) is not in Robolectric: Xml.parse runs on the JDK's parser. */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
            throws IOException, SAXException {
        try {
            SAXParserFactory f = SAXParserFactory.newDefaultInstance();
            f.setNamespaceAware(true);
            XMLReader reader = f.newSAXParser().getXMLReader();
            InputSource source = new InputSource(in);
            // Xml.Encoding constants are named with underscores, such as UTF_8 or ISO_8859_1, and
            // the replace turns them into the charset names UTF-8 and ISO-8859-1 that InputSource
            // expects.
            source.setEncoding(encoding.name().replace('_', '-'));
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}

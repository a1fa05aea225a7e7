/*
 * Gathers static helpers that read, write and validate XML with JAXP, SAX and StAX. They switch
 * between plain text XML and the binary FastInfoset format by the .fi or .finf extension of a
 * virtual file name. Parsers, stream readers and writers come from factories fetched through
 * getter methods. Each getter first asks a ThreadLocalCache and otherwise creates and configures a
 * new factory. On an Oracle JVM the static initializer points the JAXP system properties at
 * JDK-internal implementations, and the StAX factory getters load JDK-internal classes by name.
 * Schema validation takes the schema file name from the xsi:schemaLocation text and reuses
 * Validator instances from a pool keyed by that name.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import nl.ixvodex.util.io.LineReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class XmlUtils {
    /**
     * Null when no FastInfoset SAX parser class can be loaded; otherwise each create() call
     * returns a fresh parser.
     */
    private static final Factory<XMLReader> FAST_INFOSET_READER_FACTORY;
    private static final ThreadLocalCache<javax.xml.validation.SchemaFactory> SCHEMA_FACTORY_CACHE;
    private static final ThreadLocalCache<XMLOutputFactory> FAST_INFOSET_OUTPUT_FACTORY_CACHE;
    private static final ThreadLocalCache<XMLOutputFactory> OUTPUT_FACTORY_CACHE;
    private static final ThreadLocalCache<XMLInputFactory> FAST_INFOSET_INPUT_FACTORY_CACHE;
    private static final ThreadLocalCache<XMLInputFactory> INPUT_FACTORY_CACHE;
    private static final ThreadLocalCache<SAXParserFactory> PARSER_FACTORY_CACHE;
    /**
     * Validators keyed by schema file name; validate removes one while it is in use and caches it
     * again afterwards, so it is out of the pool during a run.
     */
    private static final Cache<String, Validator> VALIDATORS_POOL;

    static {
        // These properties are set before any factory in this class is created, and they are
        // global, so later JAXP newInstance lookups anywhere in the JVM resolve to the named
        // JDK-internal implementations.
        if (SystemUtils.ORACLE_JVM) {
            System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
            System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
            System.setProperty("javax.xml.stream.XMLOutputFactory", "com.sun.xml.internal.stream.XMLOutputFactoryImpl");
            System.setProperty("javax.xml.stream.XMLInputFactory", "com.sun.xml.internal.stream.XMLInputFactoryImpl");
        }

        FAST_INFOSET_READER_FACTORY = createDefaultFastInfosetReaderFactory();
        SCHEMA_FACTORY_CACHE = new ThreadLocalCache<javax.xml.validation.SchemaFactory>();
        FAST_INFOSET_OUTPUT_FACTORY_CACHE = new ThreadLocalCache<XMLOutputFactory>();
        OUTPUT_FACTORY_CACHE = new ThreadLocalCache<XMLOutputFactory>();
        FAST_INFOSET_INPUT_FACTORY_CACHE = new ThreadLocalCache<XMLInputFactory>();
        INPUT_FACTORY_CACHE = new ThreadLocalCache<XMLInputFactory>();
        PARSER_FACTORY_CACHE = new ThreadLocalCache<SAXParserFactory>();
        VALIDATORS_POOL = new Cache<String, Validator>();

    }

    private XmlUtils() {
    }

    /**
     * Advances the reader until it stands on a start element with the given local name; if it
     * already does, nothing moves. When the events run out first, the loop stops on the last event
     * instead of throwing, so callers must check isStartElement and the name themselves.
     */
    public static void skip(String localName, XMLStreamReader reader) throws XMLStreamException {
        while (!reader.isStartElement() || (!TextUtils.equals(reader.getLocalName(), localName))) {
            if (!reader.hasNext()) {
                break;
            }
            reader.next();
        }
    }

    public static String getSchemaName(String xmlText) {
        String schemaLocationString = getSchemaLocationString(xmlText);
        if (schemaLocationString == null)
            return null;
        return getSchemaFileName(schemaLocationString);
    }

    /**
     * The stream must support mark because only its first 1000 bytes are peeked and then reset in
     * the finally block, so the caller still reads the document from its start. The schema
     * location therefore has to appear within those bytes.
     */
    public static String getSchemaName(InputStream inputStream) throws IOException {
        if (!inputStream.markSupported())
            throw new IllegalArgumentException("!inputStream.markSupported()");
        inputStream.mark(1000);
        try {
            byte[] buffer = new byte[1000];
            // The returned count bounds the decoded text, so a document shorter than the buffer is
            // decoded only as far as it goes; ASCII keeps one character per byte.
            int length = IOUtils.tryReadFully(inputStream, buffer, 0, buffer.length);
            String firstLines = new String(buffer, 0, length, IOUtils.ASCII_CHARSET);
            return getSchemaName(firstLines);
        } finally {
            inputStream.reset();
        }
    }

    /**
     * Plain text search, not parsing: takes the first occurrence of the literal xsi:schemaLocation
     * and returns what lies between the next two double quotes. Returns null if the name or either
     * quote is missing, and an empty string for an empty value; for xsi:schemaLocation="a b.xsd"
     * the result is a b.xsd.
     */
    public static String getSchemaLocationString(String xmlText) {
        int pos = xmlText.indexOf("xsi:schemaLocation");
        if (pos == -1)
            return null;
        int startPos = xmlText.indexOf('"', pos + 1);
        if (startPos == -1)
            return null;
        int endPos = xmlText.indexOf('"', startPos + 1);
        if (endPos == -1)
            return null;
        if (endPos == startPos + 1) {
            return "";
        }

        return xmlText.substring(startPos + 1, endPos);
    }

    /**
     * Pairs the words from splitToWords in order as namespace then URL, the way xsi:schemaLocation
     * lists them. The LinkedHashMap keeps document order, and a repeated namespace keeps its last
     * URL, so "ns1 a.xsd ns2 b.xsd" gives {ns1=a.xsd, ns2=b.xsd}.
     */
    public static Map<String, String> getSchemaUrls(String xmlText) {
        String s = getSchemaLocationString(xmlText);

        String[] strings = TextUtils.splitToWords(s);
        Map<String, String> res = new LinkedHashMap<String, String>(strings.length / 2);
        for (int i = 0; i < strings.length; i += 2) {
            String nameSpace = strings[i];
            String url = strings[i + 1];
            res.put(nameSpace, url);
        }

        return res;
    }

    public static String getSchemaFileName(String schemaLocationString) {
        int startPos;
        // Starting at length - 5 skips the four characters of ".xsd" and the last character of the
        // base name, which belongs to the name in any case.
        for (startPos = schemaLocationString.length() - ".xsd".length() - 1; startPos != 0; startPos--) {
            char ch = schemaLocationString.charAt(startPos - 1);
            if (Character.isWhitespace(ch) || ch == '/' || ch == '\\')
                break;
        }
        String res = schemaLocationString.substring(startPos);
        char ch = res.charAt(0);
        if (Character.isLowerCase(ch))
            return res;
        //noinspection StringConcatenation
        return TextUtils.toLowerCase(ch) + res.substring(1);
    }

    /**
     * Returns the cached W3C XML Schema factory if present, otherwise creates and stores one; each
     * newSchema overload below goes through it.
     */
    private static javax.xml.validation.SchemaFactory getThreadLocalSchemaFactory() {
        javax.xml.validation.SchemaFactory res = SCHEMA_FACTORY_CACHE.get();
        if (res != null)
            return res;
        res = javax.xml.validation.SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        SCHEMA_FACTORY_CACHE.set(res, 8L);
        return res;
    }

    public static Schema newSchema(Source schema) throws SAXException {
        return getThreadLocalSchemaFactory().newSchema(schema);
    }

    public static Schema newSchema(File schema) throws SAXException {
        return getThreadLocalSchemaFactory().newSchema(schema);
    }

    public static Schema newSchema(URL schema) throws SAXException {
        return getThreadLocalSchemaFactory().newSchema(schema);
    }

    public static Schema newSchema(Source[] schemas) throws SAXException {
        return getThreadLocalSchemaFactory().newSchema(schemas);
    }

    /**
     * The public id carries the virtual file name into SAX error locations. A
     * ParserConfigurationException becomes an unchecked RuntimeException.
     */
    public static void parse(LineReader reader, String virtualFileName, ContentHandler saxContentHandler)
            throws SAXException, IOException {
        XMLReader xmlReader;
        try {
            xmlReader = getParserFactory().newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        xmlReader.setContentHandler(saxContentHandler);
        InputSource inputSource = new InputSource(reader);
        inputSource.setPublicId(virtualFileName);
        try {
            xmlReader.parse(inputSource);
        } catch (SAXParseException e) {
            // Moves the LineReader's line number to the error's line before rethrowing, so code
            // that reports from the reader points at the failing line.
            reader.setLineNumber(e.getLineNumber());
            throw e;
        }
    }

    private static SAXParserFactory getParserFactory() {
        SAXParserFactory res = PARSER_FACTORY_CACHE.get();
        if (res != null)
            return res;
        res = SAXParserFactory.newInstance();
        // Namespace awareness makes handlers receive namespace URIs and local names rather than
        // only qualified names.
        res.setNamespaceAware(true);
        // do not resolve external entities, parsers that do not know these features keep their defaults
        try {
            res.setFeature("http://xml.org/sax/features/external-general-entities", false);
            res.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException e) {
            //ignore
        }
        PARSER_FACTORY_CACHE.set(res, 8L);
        return res;
    }

    /**
     * Opens a buffered stream and closes it after parsing; the file's simple name, not its path,
     * selects FastInfoset or text and becomes the public id.
     */
    public static void parse(File file, ContentHandler contentHandler) throws SAXException, IOException {
        try (InputStream inputStream = FileUtils.newBufferedInputStream(file)) {
            parse(inputStream, file.getName(), contentHandler);
        }
    }

    public static boolean isFastInfoset(File file) {
        return isFastInfoset(file.getPath());
    }

    /**
     * Case-insensitive extension check: "data.FI" and "data.finf" count as FastInfoset, "data.xml"
     * does not.
     */
    public static boolean isFastInfoset(String virtualFileName) {
        String ext = FileUtils.getFileExt(virtualFileName);
        return "finf".equalsIgnoreCase(ext) || "fi".equalsIgnoreCase(ext);
    }

    public static void parse(InputStream inputStream, String virtualFileName, ContentHandler contentHandler)
            throws IOException, SAXException {
        // FastInfoset input goes to a new binary SAX reader straight from the byte stream. If no
        // reader class was found, the factory field is null and the resulting exception surfaces
        // wrapped in an IOException.
        if (isFastInfoset(virtualFileName)) {
            XMLReader reader;
            try {
                reader = FAST_INFOSET_READER_FACTORY.create();
            } catch (Exception e) {
                throw new IOException(e);
            }
            reader.setContentHandler(contentHandler);
            InputSource inputSource = new InputSource(inputStream);
            inputSource.setPublicId(virtualFileName);
            reader.parse(inputSource);
            return;
        }

        // Text input is decoded into a LineReader through AutoCharsetStreamReader, given the
        // platform default charset, and handed to the LineReader overload, which records the
        // failing line on parse errors.
        LineReader reader = new LineReader(new AutoCharsetStreamReader(inputStream, Charset.defaultCharset()), virtualFileName);
        parse(reader, virtualFileName, contentHandler);
    }

    /**
     * Replays the StAX reader's events into the SAX handler; any failure, checked or not, becomes
     * a SAXException whose message ends with a newline and the virtual file name.
     */
    public static void parse(XMLStreamReader reader, String virtualFileName, ContentHandler contentHandler) throws SAXException {
        try {
            XMLStreamReaderToContentHandler bridge = new XMLStreamReaderToContentHandler(reader, contentHandler, false, false);
            bridge.bridge();
        } catch (Exception e) {
            throw new SAXException(e.getMessage() + '\n' + virtualFileName, e);
        }
    }

    /**
     * The virtual file name both picks the FastInfoset or text factory and is passed as the system
     * id.
     */
    public static XMLStreamReader createStreamReader(InputStream inputStream, String virtualFileName)
            throws XMLStreamException {
        return getInputFactory(virtualFileName).createXMLStreamReader(virtualFileName, inputStream);
    }

    private static XMLInputFactory getInputFactory(String virtualFileName) {
        return isFastInfoset(virtualFileName) ? getFastInfosetInputFactory() : getInputFactory();
    }

    public static XMLStreamReader createStreamReader(Reader reader, String virtualFileName) throws XMLStreamException {
        return getInputFactory(virtualFileName).createXMLStreamReader(virtualFileName, reader);
    }

    public static XMLStreamWriter createIndenter(XMLStreamWriter object) {
        IndentingXMLStreamWriter res = new IndentingXMLStreamWriter(object);
        // Indents by four spaces per nesting level.
        res.setIndentStep("    ");
        return res;
    }

    public static ContentHandler asContentHandler(XMLStreamWriter writer) {
        return new ContentHandlerToXMLStreamWriter(writer);
    }

    /**
     * Text output is layered as forceCharset over the indenter over the raw writer, so any
     * writeStartDocument call declares UTF-8 whatever encoding the caller passes. The encoding of
     * the characters themselves is up to the given Writer. FastInfoset output gets neither
     * wrapper.
     */
    public static XMLStreamWriter createStreamWriter(Writer writer, String virtualFileName) throws XMLStreamException {
        Result result = new StreamResult(writer);
        result.setSystemId(virtualFileName);
        if (isFastInfoset(virtualFileName))
            return getFastInfosetOutputFactory().createXMLStreamWriter(result);
        return forceCharset(createIndenter(getOutputFactory().createXMLStreamWriter(result)), IOUtils.UTF8_CHARSET);
    }

    /**
     * Rewrites every writeStartDocument overload to carry the given charset's name and the
     * caller's version: with UTF-8, writeStartDocument("ISO-8859-1", "1.0") reaches the wrapped
     * writer as writeStartDocument("UTF-8", "1.0"). The no-argument form passes a null version.
     */
    public static XMLStreamWriter forceCharset(XMLStreamWriter writer, final Charset charset) {
        return new XmlStreamWrapper(writer) {
            public void writeStartDocument() throws XMLStreamException {
                super.writeStartDocument(charset.name(), null);
            }

            public void writeStartDocument(String version) throws XMLStreamException {
                super.writeStartDocument(charset.name(), version);
            }

            public void writeStartDocument(String encoding, String version) throws XMLStreamException {
                super.writeStartDocument(charset.name(), version);
            }
        };
    }

    /**
     * Defers each start element so that an element closed with nothing but attributes becomes a
     * self-closing tag. Starting an element only records its name, attributes are buffered, and
     * writeEndElement then emits writeEmptyElement plus the attributes. Start "a", attribute x=1,
     * end gives <a x="1"/>; start "a", characters "t", end gives <a>t</a>.
     */
    public static XMLStreamWriter createAutoEmptyElementDetector(XMLStreamWriter writer) {
        return new XmlStreamWrapper(writer) {
            // Name parts of the one element whose start tag is held back; meaningful only while
            // elementPending is true.
            boolean elementPending = false;
            String prefix = null;
            String localName = null;
            String namespaceURI = null;

            // Parallel lists: index i in all four describes one buffered attribute, in the order
            // it was written.
            List<String> attributePrefixes = new ArrayList<String>();
            List<String> attributeNameSpaces = new ArrayList<String>();
            List<String> attributeNames = new ArrayList<String>();
            List<String> attributeValues = new ArrayList<String>();

            public void writeStartElement(String localName) throws XMLStreamException {
                // A pending element followed by another start element has content, so its real
                // start tag goes out before the new one is recorded.
                if (this.elementPending)
                    writeStartElement();
                this.prefix = null;
                this.localName = localName;
                this.namespaceURI = null;
                this.elementPending = true;
            }

            public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                this.prefix = null;
                this.localName = localName;
                this.namespaceURI = namespaceURI;
                this.elementPending = true;
            }

            public void writeStartElement(String prefix, String localName, String namespaceURI)
                    throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                this.prefix = prefix;
                this.localName = localName;
                this.namespaceURI = namespaceURI;
                this.elementPending = true;
            }

            public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
                // An empty child also counts as content of the pending parent, so the parent's
                // start tag is flushed first.
                if (this.elementPending)
                    writeStartElement();
                super.writeEmptyElement(namespaceURI, localName);
            }

            public void writeEmptyElement(String prefix, String localName, String namespaceURI)
                    throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeEmptyElement(prefix, localName, namespaceURI);
            }

            public void writeEmptyElement(String localName) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeEmptyElement(localName);
            }

            public void writeEndElement() throws XMLStreamException {
                // With an element still pending nothing was written inside it, so the
                // empty-element form replaces the start and end pair, and no end element call
                // reaches the wrapped writer. Attributes follow the empty-element call because
                // StAX attaches them to the most recently opened tag.
                if (this.elementPending) {
                    if (this.namespaceURI == null)
                        super.writeEmptyElement(this.localName);
                    else if (this.prefix == null)
                        super.writeEmptyElement(this.namespaceURI, this.localName);
                    else
                        super.writeEmptyElement(this.prefix, this.localName, this.namespaceURI);
                    writeAttributes();
                    this.elementPending = false;
                } else {
                    super.writeEndElement();
                }
            }

            // Replays buffered attributes in write order, then clears the lists so the next
            // pending element starts with none.
            private void writeAttributes() throws XMLStreamException {
                int n = attributeNames.size();
                for (int i = 0; i < n; i++) {
                    if (attributeNameSpaces.get(i) == null)
                        super.writeAttribute(attributeNames.get(i), attributeValues.get(i));
                    else if (attributePrefixes.get(i) == null)
                        super.writeAttribute(attributeNameSpaces.get(i), attributeNames.get(i), attributeValues.get(i));
                    else
                        super.writeAttribute(attributePrefixes.get(i), attributeNameSpaces.get(i),
                                attributeNames.get(i), attributeValues.get(i));
                }
                attributePrefixes.clear();
                attributeNameSpaces.clear();
                attributeNames.clear();
                attributeValues.clear();
            }

            // Each buffered attribute replays through the overload it came in by: a null namespace
            // marks the two-argument one, a null prefix the three-argument one.
            public void writeAttribute(String localName, String value) throws XMLStreamException {
                // While an element is pending, attributes are only buffered; otherwise they pass
                // straight through to the wrapped writer.
                if (this.elementPending) {
                    this.attributePrefixes.add(null);
                    this.attributeNameSpaces.add(null);
                    this.attributeNames.add(localName);
                    this.attributeValues.add(value);
                } else {
                    super.writeAttribute(localName, value);
                }
            }

            public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
                    throws XMLStreamException {
                if (this.elementPending) {
                    this.attributePrefixes.add(prefix);
                    this.attributeNameSpaces.add(namespaceURI);
                    this.attributeNames.add(localName);
                    this.attributeValues.add(value);
                } else {
                    super.writeAttribute(prefix, namespaceURI, localName, value);
                }
            }

            public void writeAttribute(String namespaceURI, String localName, String value)
                    throws XMLStreamException {
                if (this.elementPending) {
                    this.attributePrefixes.add(null);
                    this.attributeNameSpaces.add(namespaceURI);
                    this.attributeNames.add(localName);
                    this.attributeValues.add(value);
                } else {
                    super.writeAttribute(namespaceURI, localName, value);
                }
            }

            // A namespace declaration flushes the start tag, so buffered attributes are written
            // before the namespace and the element is no longer written as empty.
            public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeNamespace(prefix, namespaceURI);
            }

            public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeDefaultNamespace(namespaceURI);
            }

            // Comments, processing instructions, CDATA and text are content, so each forces the
            // real start tag out before itself.
            public void writeComment(String data) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeComment(data);
            }

            public void writeProcessingInstruction(String target) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeProcessingInstruction(target);
            }

            public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeProcessingInstruction(target, data);
            }

            public void writeCData(String data) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeCData(data);
            }

            public void writeCharacters(String text) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeCharacters(text);
            }

            public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
                if (this.elementPending)
                    writeStartElement();
                super.writeCharacters(text, start, len);
            }

            // Takes no arguments, unlike the public overloads, and calls super directly, so the
            // deferral above is bypassed when the held-back tag is finally written. The order is
            // the tag, then its attributes, then clearing the flag.
            private void writeStartElement() throws XMLStreamException {
                if (this.namespaceURI == null)
                    super.writeStartElement(this.localName);
                else if (this.prefix == null)
                    super.writeStartElement(this.namespaceURI, this.localName);
                else
                    super.writeStartElement(this.prefix, this.localName, this.namespaceURI);
                writeAttributes();
                this.elementPending = false;
            }

        };
    }

    /**
     * Picks the JDK-internal class on an Oracle JVM and the standalone library class otherwise,
     * and returns null when that class cannot be loaded. The class is resolved once here; each
     * call of the returned factory reflectively builds a new reader and wraps instantiation
     * failures in RuntimeException.
     */
    @SuppressWarnings({"unchecked"})
    private static Factory<XMLReader> createDefaultFastInfosetReaderFactory() {
        String className = SystemUtils.ORACLE_JVM ? "com.sun.xml.internal.fastinfoset.sax.SAXDocumentParser" : "com.sun.xml.fastinfoset.sax.SAXDocumentParser";

        final Class<XMLReader> readerClass;
        try {
            readerClass = (Class<XMLReader>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }

        return () -> {
            try {
                return readerClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * On an Oracle JVM the factory class is loaded by name, otherwise the standard StAX lookup is
     * used. External entity support is switched off before the factory is cached, so readers it
     * creates carry that setting.
     */
    private static XMLInputFactory getInputFactory() {
        XMLInputFactory res = INPUT_FACTORY_CACHE.get();
        if (res != null)
            return res;

        if (SystemUtils.ORACLE_JVM)
            res = (XMLInputFactory) newOracleInternalFactory("com.sun.xml.internal.stream.XMLInputFactoryImpl");
        else
            res = XMLInputFactory.newFactory();

        // do not resolve external entities
        res.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        INPUT_FACTORY_CACHE.set(res, 8L);
        return res;
    }

    /**
     * Same lookup as the input side, without extra properties.
     */
    private static XMLOutputFactory getOutputFactory() {
        XMLOutputFactory res = OUTPUT_FACTORY_CACHE.get();
        if (res != null)
            return res;

        if (SystemUtils.ORACLE_JVM)
            res = (XMLOutputFactory) newOracleInternalFactory("com.sun.xml.internal.stream.XMLOutputFactoryImpl");
        else
            res = XMLOutputFactory.newFactory();

        OUTPUT_FACTORY_CACHE.set(res, 8L);
        return res;
    }

    /**
     * Chooses the JDK-internal FastInfoset StAX input factory on an Oracle JVM; otherwise calls
     * XMLInputFactory.newFactory with the library's factory id and the system class loader.
     */
    private static XMLInputFactory getFastInfosetInputFactory() {
        XMLInputFactory res = FAST_INFOSET_INPUT_FACTORY_CACHE.get();
        if (res != null)
            return res;

        if (SystemUtils.ORACLE_JVM)
            res = (XMLInputFactory) newOracleInternalFactory("com.sun.xml.internal.fastinfoset.stax.factory.StAXInputFactory");
        else
            res = XMLInputFactory.newFactory("com.sun.xml.fastinfoset.stax.factory.StAXInputFactory", ClassLoader.getSystemClassLoader());

        FAST_INFOSET_INPUT_FACTORY_CACHE.set(res, 8L);
        return res;
    }

    /**
     * Both paths write UTF-8 bytes; the text path also indents and forces a UTF-8 declaration that
     * matches the bytes the stream receives.
     */
    public static XMLStreamWriter createStreamWriter(OutputStream outputStream, String virtualFileName)
            throws XMLStreamException {
        if (isFastInfoset(virtualFileName))
            return getFastInfosetOutputFactory().createXMLStreamWriter(outputStream, "UTF-8");
        return forceCharset(createIndenter(getOutputFactory().createXMLStreamWriter(outputStream, "UTF-8")), IOUtils.UTF8_CHARSET);
    }

    /**
     * Chooses the FastInfoset StAX output factory the same way the input side chooses its factory.
     */
    private static XMLOutputFactory getFastInfosetOutputFactory() {
        XMLOutputFactory res = FAST_INFOSET_OUTPUT_FACTORY_CACHE.get();
        if (res != null)
            return res;

        if (SystemUtils.ORACLE_JVM)
            res = (XMLOutputFactory) newOracleInternalFactory("com.sun.xml.internal.fastinfoset.stax.factory.StAXOutputFactory");
        else
            res = XMLOutputFactory.newFactory("com.sun.xml.fastinfoset.stax.factory.StAXOutputFactory", ClassLoader.getSystemClassLoader());

        return res;
    }

    /**
     * The class name argument doubles as a system property key: a property with that name
     * overrides which class is loaded, otherwise the named class itself is loaded. Loading goes
     * through the system class loader and the no-argument constructor, and any failure becomes a
     * RuntimeException.
     */
    private static Object newOracleInternalFactory(String factoryId) {
        try {
            String className = System.getProperty(factoryId, factoryId);
            return ClassLoader.getSystemClassLoader().loadClass(className).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a fragment for error messages that starts with a space so it can be appended
     * directly. Each part sits in its own try because getLocalName throws when the reader is not
     * on an element, and that must not lose the location. Values of -1 and a null public id are
     * left out, giving for example " localname:item, publicId:a.xml, line:12, column:5".
     */
    public static String getXmlStreamReaderLocationInfo(XMLStreamReader reader) {
        if (reader == null) return " unknown location";
        StringBuilder s = new StringBuilder(16);
        try {
            s.append(" localname:" + reader.getLocalName());
        } catch (Exception e) {
            //ignore
        }
        try {
            Location location = reader.getLocation();
            if (location != null) {
                if (location.getPublicId() != null)
                    s.append(", publicId:" + location.getPublicId());
                if (location.getLineNumber() != -1)
                    s.append(", line:" + location.getLineNumber());
                if (location.getColumnNumber() != -1)
                    s.append(", column:" + location.getColumnNumber());
                if (location.getCharacterOffset() != -1)
                    s.append(", offset:" + location.getCharacterOffset());
            }
        } catch (Exception e) {
            //ignore
        }
        return s.toString();
    }

    /**
     * Validates the xml text against the schema named in its schema location.
     */
    public static void validate(String resource, String xmlText, SchemaFactory schemaFactory) throws Exception {
        // Fails early with a configuration error when the text names no schema location or its
        // value does not end with .xsd. The file name derived from it keys both the pool and the
        // schemaFactory lookup.
        String schemaLocationString = getSchemaLocationString(xmlText);
        if (schemaLocationString == null)
            throw new Exception("Config.Error: Can not find schema location string, for configuration: " + resource);
        if (!schemaLocationString.endsWith(".xsd"))
            throw new Exception("Config.Error: Schema location string should end with .xsd, configuration: " + resource + ' ' + schemaLocationString);

        String schemaFileName = getSchemaFileName(schemaLocationString);

        Validator validator;
        long memorySize;
        try {
            // The pool entry's memory size is read before remove takes the validator out; a pooled
            // validator is reset so that no state from its previous run remains.
            memorySize = VALIDATORS_POOL.getMemorySize(schemaFileName);
            validator = VALIDATORS_POOL.remove(schemaFileName);
            if (validator != null) {
                validator.reset();
                if (memorySize == 0) {
                    memorySize = VALIDATORS_POOL.getMemorySize(schemaFileName);
                }
            } else {
                // With no pooled validator, a new one is made from the schema, and its memory size
                // is measured over the validator and schema together.
                Schema schema = schemaFactory.getSchema(schemaFileName);
                validator = schema.newValidator();
                memorySize = MemorySizeUtils.sizeOf(validator, schema);
            }
        } catch (SAXException e) {
            // Schema loading failures surface as a plain Exception wrapping the SAXException.
            throw new Exception(e);
        }
        // The finally block caches the validator again whether validation passed or failed, but
        // only when a nonzero memory size is known; with a size of 0 it is dropped.
        try {
            // The resource name is the system id, so parse errors refer to it.
            StreamSource source = new StreamSource(new StringReader(xmlText), resource);
            try {
                validator.validate(source);
            } catch (SAXParseException e) {
                // A parse error becomes a message with the resource, the cause's message and the
                // line, plus the column when the parser reported one.
                String msg = "Xml file " + resource + " is not valid\n" + ExceptionUtils.getMessage(e) + '\n' + "line number = " + e.getLineNumber();
                if (e.getColumnNumber() != -1)
                    msg += "\ncolumn number = " + e.getColumnNumber();
                throw new Exception(msg);
            } catch (IOException | SAXException e) {
                // Other SAX and IO failures during validation are wrapped as they are.
                throw new Exception(e);
            }
        } finally {
            if (memorySize != 0) {
                VALIDATORS_POOL.cache(schemaFileName, validator, memorySize);
            }
        }
    }
}

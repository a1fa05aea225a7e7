package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nl.ixvodex.util.FileUtils;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XmlReader is the base class for accessing SAX-based xml file.
 * Deriving classes must parser-specific SAX2.0 ContentHandler and link that to this class.
 * This XmlReader can be initialized with file or inputStream.
 *
 * Deprecated: use StAX {@link XmlParser}
 */
@Deprecated
public abstract class XmlReader {
    /**
     * XML reader using SAX2.0 protocol.
     */
    private XMLReader xmlReader = null;

    /**
     * InputSource from inputStream.
     */
    private InputSource inputSource = null;

    /**
     * File of this DataSet.
     */
    private File file = null;

    /**
     * Instantiate object.
     */
    public XmlReader() {

        // Explicit null assignments. The fields already start out null.
        xmlReader = null;
        inputSource = null;
        file = null;
    }

    /**
     * Instantiate object.
     *
     * @param path the path.
     * @throws IOException                  generic IO Exception.
     * @throws SAXException                 generic XML parse exception.
     * @throws ParserConfigurationException generic XML parser configuration exception.
     */
    public XmlReader(final String path) throws IOException, SAXException, ParserConfigurationException {
        this();
        setFile(path);
    }

    /**
     * Instantiate object.
     *
     * @param file the File.
     * @throws IOException                  generic IO Exception.
     * @throws SAXException                 generic XML parse exception.
     * @throws ParserConfigurationException generic XML parser configuration exception.
     */
    public XmlReader(final File file) throws IOException, SAXException, ParserConfigurationException {
        this();
        setFile(file);
    }

    /**
     * Instantiate object.
     *
     * @param inputStream the InputStream.
     * @throws SAXException                 generic XML parse exception.
     * @throws ParserConfigurationException generic XML parser configuration exception.
     */
    public XmlReader(final InputStream inputStream) throws SAXException, ParserConfigurationException {

        // This constructor does not call this(), so the file field stays null and getFile()
        // returns null.
        setInputStream(inputStream);
    }

    /**
     * Initialize from file.
     *
     * @param file the source File.
     * @throws IOException                  generic IO Exception.
     * @throws SAXException                 generic XML parse exception.
     * @throws ParserConfigurationException generic XML parser configuration exception.
     */
    protected void setFile(final File file) throws IOException, SAXException,
            ParserConfigurationException {
        if (file == null) {
            throw new NullPointerException("argument 'file'");
        }

        this.file = file;

        // The opened stream is not closed by this class, so closing it is left to the caller.
        setInputStream(FileUtils.newBufferedInputStream(file));
    }

    /**
     * Initialize from path.
     *
     * @param path the source path.
     * @throws IOException                  generic IO Exception.
     * @throws SAXException                 generic XML parse exception.
     * @throws ParserConfigurationException generic XML parser configuration exception.
     */
    protected void setFile(final String path) throws IOException, SAXException,
            ParserConfigurationException {
        if (path == null) {
            throw new NullPointerException("argument 'path'");
        }

        setFile(new File(path));
    }

    /**
     * Initialize xmlReader from inputStream.
     *
     * @param inputStream - the XML inputStream
     * @throws SAXException                 generic XML parse exception.
     * @throws ParserConfigurationException generic XML parser configuration exception.
     */
    protected void setInputStream(final InputStream inputStream)
            throws SAXException, ParserConfigurationException {

        if (inputStream == null) {
            throw new NullPointerException("argument 'inputStream'");
        }

        // A new factory is created on each call, so each input gets its own reader and any earlier
        // content handler is dropped.
        final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Namespace awareness is enabled so content handlers receive namespace URIs and local
        // names.
        parserFactory.setNamespaceAware(true);
        // do not resolve external entities
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Turning off both kinds of external entity keeps parsing from fetching files or URLs
        // named in the document.
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        xmlReader = parserFactory.newSAXParser().getXMLReader();
        inputSource = new InputSource(inputStream);
    }

    /**
     * Set ContentHandler.
     *
     * @param contentHandler derived parser-specific SAX handler.
     */
    protected void setContentHandler(final ContentHandler contentHandler) {

        // Call this only after setInputStream or setFile, because the reader it configures is
        // created there.
        if (contentHandler == null) {
            throw new NullPointerException("argument 'contentHandler'");
        }

        if (xmlReader == null) {
            throw new NullPointerException("xmlReader not initialized");
        }

        xmlReader.setContentHandler(contentHandler);
    }

    /**
     * Parse xml file via SAX handler.
     *
     * @throws IOException  generic IO Exception.
     * @throws SAXException generic XML parse exception.
     */
    protected void parse() throws IOException, SAXException {

        if (xmlReader == null) {
            throw new NullPointerException("'xmlReader' not initialized");
        }

        if (inputSource == null) {
            throw new NullPointerException("'inputSource' not initialized");
        }

        // The input source wraps a stream, so a second parse would read from where the first one
        // stopped.
        xmlReader.parse(inputSource);
    }

    /**
     * Get ContentHandler.
     *
     * @return derived parser-specific SAX handler.
     */
    protected ContentHandler getContentHandler() {
        if (xmlReader == null) {
            throw new NullPointerException("'xmlReader' not initialized");
        }

        return xmlReader.getContentHandler();
    }

    /**
     * Get File.
     *
     * @return the File.
     */
    protected File getFile() {
        return file;
    }
}

/*
 * Reads a workspace XML file to find the most recently used workspace. The constructor parses at
 * once, with this object as the SAX handler. startElement takes the location attribute from the
 * workspaces element and the name attribute from a workspace element marked MRU. getWorkSpace
 * joins the two with the platform separator. A missing file or a parse failure leaves the fields
 * unset.
 */
package common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Title:        WorkSpaceXmlParser
 * Description:  This class parses DSD workspace xml file to get MRU
 *               DSD schema file.
 */
public class WorkSpaceXmlParser extends DefaultHandler {

    /**
     * Element and attribute names matched against the qualified names that SAX passes to
     * startElement.
     */
    private static final String WORKSPACES = "workspaces";
    private static final String WORKSPACE = "workspace";
    private static final String NAME = "name";
    private static final String LOCATION = "location";
    private static final String MRU = "MRU";

    /**
     * Filled in during parsing and stay null until a matching element is seen.
     */
    private String workspaces;
    private String workspace;

    /**
     * Creates a WorkSpaceXmlParser object and initiate parsing with given file.
     */
    public WorkSpaceXmlParser(String f) {
        // Parsing happens here, so getWorkSpace is ready as soon as the constructor returns.
        parse(f);
    }

    /**
     * Start parsing given file.
     *
     * @param f     Workspace xml file
     */
    public void parse(String f) {
        File file = new File(f);

        // A missing file is skipped silently; both fields stay null.
        if (!file.exists()) {
            return ;
        }

        try {
            // Create parser object to parse the workspace file
            // Register all callback routines in this class to SAX parser
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Parsing is non-validating, and external general and parameter entities are turned
            // off, so content referenced from outside the file is not loaded.
            spf.setValidating(false);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();

            FileInputStream sf = new FileInputStream(f);

            // Passing this registers the overridden callbacks, which fill workspaces and
            // workspace.
            parser.parse(new InputSource(sf), this);
        }
        catch (ParserConfigurationException e) {
            Object[] arguments = {e.getMessage(), f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
            JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in WorkSpaceXmlParser",
                                                         JOptionPane.ERROR_MESSAGE);
        }
        catch (SAXParseException e) {
            // SAXParseException is a subclass of SAXException, so it must be caught first to
            // report line and column.
            Object[] arguments = {e.getMessage(), new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f};
            String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);
            JOptionPane.showMessageDialog(null, result, "SAXParseException in WorkSpaceXmlParser",
                                                         JOptionPane.ERROR_MESSAGE);
        }
        catch (SAXException e) {
            Object[] arguments = {e.getMessage(), f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
            JOptionPane.showMessageDialog(null, result, "SAXException in WorkSpaceXmlParser",
                                                         JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException e) {
            Object[] arguments = {e.getMessage(), f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
            JOptionPane.showMessageDialog( null, result, "IOException in WorkSpaceXmlParser",
                                                         JOptionPane.ERROR_MESSAGE );
        }
    }

    //////////////////////////////////////////////
    // Overrided functions for XML tags
    //////////////////////////////////////////////

    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {

    }

    @Override
    public void startElement(String uri,
                             String localname,
                             String name,
                             Attributes attributes)
        throws SAXException {
        // Compares qualified names, which match plain tag names because the factory is not
        // namespace-aware by default.
        if (WORKSPACES.equals(name)) {
            // When several workspaces elements appear, the last one's location is kept; a missing
            // attribute yields null.
            workspaces = attributes.getValue(LOCATION);
        }
        else if (WORKSPACE.equals(name)) {
            // A workspace element without an MRU attribute is not treated as the MRU one.
            // If several are marked "yes" (in any case), the last one wins.
            if ("yes".equalsIgnoreCase(attributes.getValue(MRU))) {
                workspace = attributes.getValue(NAME);
            }
        }
    }

    @Override
    public void endElement(String uri, String localname, String name)
        throws SAXException {

    }

    ///////////////////////////////////////////////////
    // Error Handling
    // Users should override methods they really care
    ///////////////////////////////////////////////////

    @Override
    public void error(SAXParseException e)
        throws SAXException {

    }

    /**
     * DefaultHandler's fatalError rethrows the exception; this override and the ones for error and
     * warning just return.
     */
    @Override
    public void fatalError(SAXParseException e)
        throws SAXException {

    }

    @Override
    public void warning(SAXParseException e)
        throws SAXException {

    }

    ///////////////////////////////////////////////////
    // Accessor methods
    ///////////////////////////////////////////////////

    /**
     * Gets MRU workspace.
     */
    public String getWorkSpace() {
        // String concatenation turns an unset field into the text "null", so the result is always
        // a non-null string.
        return (workspaces + File.separator + workspace);
    }
}

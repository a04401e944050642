/*
 * Reads a code-set XML file with SAX into a table of ElementValue objects keyed by rule ID. The
 * constructor runs the whole parse, so the table is filled before getCodeSetTable is called.
 * startElement clears the shared text buffer and opens a new ElementValue at each Code tag,
 * characters collects text, and endElement passes that text to the field named by the closing tag,
 * storing the ElementValue when Code closes. Parse and I/O failures appear in an error dialog
 * rather than being thrown.
 */
package edi;

import common.Tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CodeSetParser extends DefaultHandler {
  /**
   * Tag names are compared with the qualified name given to startElement and endElement, so a tag
   * with a namespace prefix does not match.
   */
  static final String CODESET_CODE = "Code"; //$NON-NLS-1$
  static final String CODESET_ID = "ID"; //$NON-NLS-1$
  static final String CODESET_OP = "Operator"; //$NON-NLS-1$
  static final String CODESET_VALUE = "Value"; //$NON-NLS-1$
  static final String CODESET_DATAMASK = "Datamask"; //$NON-NLS-1$
  static final String CODESET_DESC = "Description"; //$NON-NLS-1$
  static final String CODESET_EXRULE = "ExtractRule"; //$NON-NLS-1$

  /**
   * Holds the text of the element being read; because it is cleared at every start tag, a closing
   * tag sees only the text after the last start tag.
   */
  private StringBuffer charvalue = new StringBuffer();
  /**
   * Set when an ID element closes and used as the key when the enclosing Code closes, so ID must
   * come before the end of its Code; a later Code with the same ID replaces the earlier entry.
   */
  private String ruleID;
  private ElementValue evalue;
  private Hashtable codesettable = new Hashtable();

  public CodeSetParser(String f) {
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setValidating(false);
      // do not resolve external entities or DTDs
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
      SAXParser parser = spf.newSAXParser();
      FileInputStream sf = new FileInputStream(f);
      parser.parse(new InputSource(sf), this);
    }
    catch (ParserConfigurationException e) {
      // Entries stored before a failure remain in the table, and the object is still created.
      Object[] arguments = {e.getMessage(), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments); //$NON-NLS-1$
      JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in CodeSetParser", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
    }
    catch (SAXParseException e) {
      // Parse errors also report position; the format arguments are message, line, column and
      // file, in that order.
      Object[] arguments = {e.getMessage(), new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments); //$NON-NLS-1$
      JOptionPane.showMessageDialog(null, result, "SAXParseException in CodeSetParser", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
    }
    catch (SAXException e) {
      Object[] arguments = {e.getMessage(), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments); //$NON-NLS-1$
      JOptionPane.showMessageDialog(null, result, "SAXException in CodeSetParser", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
    }
    catch (IOException e) {
      Object[] arguments = {e.getMessage(), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments); //$NON-NLS-1$
      JOptionPane.showMessageDialog(null, result, "IOException in CodeSetParser", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    charvalue.append(ch, start, length);
  }

  public void startElement(String uri, String localname, String name, Attributes attributes) throws SAXException {
    // Clearing here keeps text from a parent or an earlier sibling out of this element's value.
    charvalue.delete(0, charvalue.length());
    if (CODESET_CODE.equals(name)) {
      evalue = new ElementValue();
    }
  }

  public void endElement(String uri, String localname, String name) throws SAXException {
    if (CODESET_CODE.equals(name)) {
      codesettable.put(ruleID, evalue);
    }
    else if (CODESET_ID.equals(name)) {
      ruleID = charvalue.toString();
    }
    else if (CODESET_OP.equals(name)) {
      evalue.setOperator(charvalue);
    }
    else if (CODESET_VALUE.equals(name)) {
      evalue.setValue(charvalue);
    }
    else if (CODESET_DATAMASK.equals(name)) {
      evalue.setDataMask(charvalue);
    }
    else if (CODESET_DESC.equals(name)) {
      evalue.setDesc(charvalue);
    }
    else if (CODESET_EXRULE.equals(name)) {
      evalue.setIsRule(charvalue);
    }
  }

  /**
   * Recoverable errors and warnings are ignored by these empty handlers, so parsing continues past
   * them.
   */
  public void error(SAXParseException e) throws SAXException {
  }

  public void fatalError(SAXParseException e) throws SAXException {
  }

  public void warning(SAXParseException e) throws SAXException {
  }

  public Hashtable getCodeSetTable() {
    return codesettable;
  }

}

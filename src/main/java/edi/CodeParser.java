/*
 * Reads a code value library XML file with SAX into an ordered list of ElementCode objects, each
 * holding Code entries with a value and a name, and keeps the Standard attribute of the root. All
 * parsing runs in the constructor: startElement and endElement turn tags into event IDs for
 * action, which builds the current ElementCode and Code from text gathered by characters. After
 * construction, the public methods read and change that list in place by index, and getEleCodeList
 * hands out the list itself for saving.
 */
package edi;

import common.Tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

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
 * The parse class for parsing Element Code Value file(DCL). 
 */
public class CodeParser extends DefaultHandler {

  static final String CODEVALUE_ELECODE = "ElementCode";
  static final String CODEVALUE_ID = "ID";
  static final String CODEVALUE_CODE = "Code";
  static final String CODEVALUE_CODEVALUE = "CodeValue";
  static final String CODEVALUE_CODENAME = "CodeName";
  static final String CODEVALUE_STANDARD = "StandardCodes";  

  /**
   * Event IDs passed to action, one for each point in a tag's life that creates, fills or stores
   * an object.
   */
  static final byte ELECODE_START = 0;
  static final byte ELECODE_END = 1;
  static final byte CODE_START = 2;
  static final byte CODE_VALUE = 3;
  static final byte CODE_NAME = 4;
  static final byte CODE_END = 5;

  /**
   * Text received since the last start tag; it is cleared in startElement, so an end tag sees only
   * the text after the latest opening tag.
   */
  StringBuffer charvalue = new StringBuffer (); 
  String codeID;

  private Code code;
  private ElementCode elecode;

  /**
   * Element codes in file order; the indexes used by the public methods and by the editor's grid
   * rows refer to this list.
   */
  private Vector elecodeList = new Vector();

  private int codepos;

  private String standard;

  /**
   * Parses the file at path f into elecodeList; on a failure, an error dialog names the file and
   * the object keeps whatever was collected before it.
   */
  public CodeParser(String f) {		
    try {
      // use the default (non Validation) parser
      // Create a JAXP SAXParserFactory and configure it
      SAXParserFactory spf = SAXParserFactory.newInstance();

      // No DTD validation
      spf.setValidating(false);

      // Do not resolve external entities or load external DTDs
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      SAXParser parser = spf.newSAXParser();
      FileInputStream sf = new FileInputStream(f);
      parser.parse(new InputSource(sf), this);
    } catch(ParserConfigurationException e) {       
      Object[] arguments = {e.getMessage(),f};
      String result =MessageFormat.format(Tools.getResString("msg.error.in.file"),arguments);
      JOptionPane.showMessageDialog(null,result,"ParserConfigurationException in CodeParser",JOptionPane.ERROR_MESSAGE);   
    } catch (SAXParseException e) {      
      // The line and column of the parse error fill arguments {1} and {2} of the message.
      Object[] arguments = {e.getMessage(), new Integer(e.getLineNumber()),new Integer(e.getColumnNumber()),f};
      String result =MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"),arguments);
      JOptionPane.showMessageDialog(null,result,"SAXParseException in CodeParser",JOptionPane.ERROR_MESSAGE);
    } catch (SAXException e) { 
      Object[] arguments = {e.getMessage(), f};
      String result =MessageFormat.format(Tools.getResString("msg.error.in.file"),arguments);
      JOptionPane.showMessageDialog(null,result,"SAXException in CodeParser",JOptionPane.ERROR_MESSAGE);
    } catch (IOException e) {
      Object[] arguments = {e.getMessage(), f};
      String result =MessageFormat.format(Tools.getResString("msg.error.in.file"),arguments);
      JOptionPane.showMessageDialog(null,result,"IOException in CodeParser",JOptionPane.ERROR_MESSAGE);
    }
  }

  public void characters(char[] ch,int start,int length) throws SAXException {
    // SAX may deliver one text node in several calls, so chunks are appended rather than replacing
    // the buffer.
    charvalue.append(ch,start,length);
  }

  public void startElement(String uri, String localname, String name, Attributes attributes) throws SAXException {   
    // reset charvalue if there's a startElement event
    charvalue.delete(0,charvalue.length());

    if(CODEVALUE_ELECODE.equals(name)) {
      // An ElementCode tag without attributes keeps the codeID of the previous one.
      if(attributes.getLength()>0) {
        codeID = attributes.getValue(CODEVALUE_ID);
      }
      action(ELECODE_START);              
    } else if(CODEVALUE_CODE.equals(name)) {    
      action(CODE_START);
    } else if(CODEVALUE_STANDARD.equals(name)) { 
      standard = attributes.getValue("Standard");
    }
  }  

  public void endElement(String uri, String localname, String name) throws SAXException {    
    if(CODEVALUE_ELECODE.equals(name)) {    
      action(ELECODE_END);    
    } else if(CODEVALUE_CODE.equals(name)) {    
      action(CODE_END);
    } else if(CODEVALUE_CODEVALUE.equals(name)) {    
      // CodeValue and CodeName take their text at the end tag, when the buffer holds everything
      // after their start tag; for example, <CodeValue>A1</CodeValue> sets the value to A1.
      action(CODE_VALUE);
    } else if(CODEVALUE_CODENAME.equals(name)) {    
      action(CODE_NAME);
    }
  }

  public void error(SAXParseException e) throws SAXException {
    // ignored
  }

  public void fatalError(SAXParseException e) throws SAXException {
    // ignored
  }

  public void warning(SAXParseException e) throws SAXException {
    // ignored
  }

  /**
   * The dispatch assumes Code tags lie inside an ElementCode, and CodeValue and CodeName inside a
   * Code, as generateLib writes them.
   */
  private void action(byte ID) {
    switch (ID) {
      case ELECODE_START:
        elecode = new ElementCode();
        elecode.setID(codeID);
        break;
      case ELECODE_END:
        elecodeList.add(elecode);       
        break;
      case CODE_START:
        code = new Code();
        break;
      case CODE_VALUE:
        code.setValue(charvalue);
        break;
      case CODE_NAME:
        code.setName(charvalue);
        break;
      case CODE_END:
        elecode.addCode(code);
        break;
      default:
        break;
    }
  }

  /*
   * Get all code values of the element code at index
   * */
  public Object[][] getEditorValueData(int colLength,int index,boolean isappend) {
    // index must be a valid position in elecodeList, and isappend needs a colLength of at least
    // three because it fills column 2.
    ElementCode elecode = (ElementCode)elecodeList.get(index);
    Vector list = elecode.getElementCodeList();
    Object[][] data = new Object[list.size()][colLength];

    for (int i=0;i<list.size();i++) { 
      Code code = (Code)list.get(i);
      data[i][0]=code.getValue();
      data[i][1]=code.getName(); 
      if(isappend) {
        data[i][2]=Boolean.FALSE;
      }
    }    
    return data;
  }

  /**
   * Produces the same rows as getCodeData and also records in codepos the last element code whose
   * ID equals ID, or 0 when none does.
   */
  public Object[][] getCodeIdData(int colLength, String ID) {
    Object[][] data = new Object[elecodeList.size()][colLength];

    this.codepos = 0;
    for (int i=0;i<elecodeList.size();i++) {

      ElementCode elecode = (ElementCode)elecodeList.get(i); 

      data[i][0] = new Integer(i+1);

      data[i][1] = elecode.getID();

      // compareTo gives an exact, case-sensitive match; with IDs A, B, A and ID A, codepos ends as
      // 2.
      if (elecode.getID().compareTo(ID) == 0)
        codepos = i;
    }
    return data;
  }

  public Object[][] getCodeData(int colLength) {
    Object[][] data = new Object[elecodeList.size()][colLength];
    for (int j=0;j<elecodeList.size();j++) {
      ElementCode elecode = (ElementCode)elecodeList.get(j);    
      data[j][0] = new Integer(j+1);
      data[j][1] = elecode.getID();
    }
    return data;
  }

  public void setCodeData(int index,String value) {
    ElementCode elecode = (ElementCode)elecodeList.get(index);
    elecode.setID(value);
  }

  public void setCodeValue(int index,int index2,int col,String value) {
    ElementCode elecode = (ElementCode)elecodeList.get(index);
    Code code = (Code)elecode.getElementCodeList().get(index2);
    // Column 0 is the value and column 1 the name, matching getEditorValueData; any other column
    // changes nothing.
    if (col == 0) {
      code.setValue(value);
    } else if (col == 1) {
      code.setName(value);     
    }
  }

  public void addEleCode() {
    elecodeList.add(new ElementCode());
  }

  public void removeEles(int[] indexs) {
    // Element codes are collected before any is removed, so earlier removals cannot shift later
    // indexes: removing rows {0,2} from A, B, C collects A and C and leaves B.
    Vector sublist = new Vector();
    for (int i=0;i<indexs.length;i++) {
      sublist.add(elecodeList.get(indexs[i]));
    }
    elecodeList.removeAll(sublist); 
  }

  public void addCodeValue(int index) {
    ElementCode elecode = (ElementCode)elecodeList.get(index);
    elecode.addCode(new Code());
  }

  /**
   * Uses the same collect-then-remove approach as removeEles, applied to the value list of the
   * element code at index.
   */
  public void removeCodes(int index, int[] index2s) {
    ElementCode elecode = (ElementCode)elecodeList.get(index);
    Vector clist = elecode.getElementCodeList();
    Vector sublist = new Vector();
    for (int i=0;i<index2s.length;i++) {
      sublist.add(clist.get(index2s[i]));
    }
    clist.removeAll(sublist); 
  }

  public int getCodeIdPos() {
    return codepos;
  }

  public String getCodeId(int index) {
    ElementCode elecode = (ElementCode)elecodeList.get(index);
    return elecode.getID();
  }

  public String getStandard() {
    return standard;
  }

  public Vector getEleCodeList() {
    return elecodeList;
  }
}

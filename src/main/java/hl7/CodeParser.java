/*
 * Reads a code library XML file with SAX into a list of ElementCode objects, each holding Code
 * objects, then serves and edits that list for the editor grids. startElement and endElement map
 * tag names to event codes for action, which creates an ElementCode or Code at its start tag,
 * fills a Code from the text gathered in charvalue, and adds each finished object to its parent.
 * elecodeList is the master list that every editing method indexes; elecodeList2 is a display list
 * rebuilt by getCodeData and read by getEditorValueData. getCodeData must therefore run first, and
 * the two indexings agree only when opt 0 was used.
 */
package hl7;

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

public class CodeParser extends DefaultHandler {
  static final String CODEVALUE_ELECODE = "ElementCode";
  static final String CODEVALUE_TYPE = "Type";
  static final String CODEVALUE_NAME = "Name";
  static final String CODEVALUE_TABLE = "Table";
  static final String CODEVALUE_CODE = "Code";
  static final String CODEVALUE_CODEVALUE = "CodeValue";
  static final String CODEVALUE_CODENAME = "CodeName";

  /**
   * Event codes passed from the SAX callbacks to action.
   */
  static final byte ELECODE_START = 0;
  static final byte ELECODE_END = 1;
  static final byte CODE_START = 2;
  static final byte CODE_VALUE = 3;
  static final byte CODE_NAME = 4;
  static final byte CODE_END = 5;
  
  /**
   * Text of the current element; emptied at every start tag, so it holds only text read since the
   * most recent one.
   */
  StringBuffer charvalue = new StringBuffer();

  /**
   * Attributes of the last ElementCode start tag; when a later tag has no attributes, these keep
   * the previous element's values.
   */
  String codetype;
  String codename;
  String codetable;

  /**
   * Objects under construction between their start and end tags.
   */
  private Code code;
  private ElementCode elecode;

  /**
   * Master list in file order; new elements are appended and removals happen here.
   */
  private Vector elecodeList = new Vector();
  /**
   * Display list filled by getCodeData; its positions are the row numbers getEditorValueData
   * expects.
   */
  private Vector elecodeList2 = new Vector();

  /**
   * Parses the whole file during construction. On failure the error is shown in a message dialog,
   * and the list keeps the elements whose end tags were already reached.
   */
  public CodeParser(String f) {
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setValidating(false);
      // Do not resolve external entities or DTDs
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = spf.newSAXParser();

      FileInputStream sf = new FileInputStream(f);
      //construct a input source from the file
      parser.parse(new InputSource(sf), this);
    }
    catch (ParserConfigurationException e) {
        // The message and file name are the arguments of a resource pattern; parse errors also
        // pass the line and column.
        Object [] arguments = new Object[] {e.getMessage(), f};
        String result = MessageFormat.format(
            common.Tools.getResString("msg.error.in.file"), arguments);
        JOptionPane.showMessageDialog(
            null,
            result,
            "ParserConfigurationException in CodeParser",
            JOptionPane.ERROR_MESSAGE);
    }
    catch (SAXParseException e) {
        Object [] arguments = new Object[] {e.getMessage(),
            new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f};
        String result = MessageFormat.format(
            common.Tools.getResString("msg.error.line.col.in.file"), arguments);
        JOptionPane.showMessageDialog(
            null,
            result,
            "SAXParseException in CodeParser",
            JOptionPane.ERROR_MESSAGE);
    }
    catch (SAXException e) {
        Object [] arguments = new Object[] {e.getMessage(), f};
        String result = MessageFormat.format(
            common.Tools.getResString("msg.error.in.file"), arguments);
        JOptionPane.showMessageDialog(
            null,
            result,
            "SAXException in CodeParser",
            JOptionPane.ERROR_MESSAGE);
    }
    catch (IOException e) {
        Object [] arguments = new Object[] {e.getMessage(), f};
        String result = MessageFormat.format(
            common.Tools.getResString("msg.error.in.file"), arguments);
        JOptionPane.showMessageDialog(
            null,
            result,
            "IOException in CodeParser",
            JOptionPane.ERROR_MESSAGE);
    }
  }
  
  public void characters(char[] ch,int start,int length) throws SAXException{
    charvalue.append (ch, start, length);
  }
  public void startElement(String uri,String localname,String name,
                           Attributes attributes )throws SAXException{
    // Text is cleared on every start tag, so the text read just before a CodeValue or CodeName end
    // tag is that element's own text.
    charvalue.delete(0,charvalue.length());
    if(CODEVALUE_ELECODE.equals(name)){
      if(attributes.getLength () > 0){
        codetype = attributes.getValue(CODEVALUE_TYPE);
        codename = attributes.getValue(CODEVALUE_NAME);
        codetable = attributes.getValue(CODEVALUE_TABLE);
      }
      
      action(ELECODE_START);
    }
    else if(CODEVALUE_CODE.equals(name)) {
      action(CODE_START);
    }
  }

  public void endElement(String uri, String localname, String name) throws SAXException{
    if(CODEVALUE_ELECODE.equals(name)){
      action(ELECODE_END);
    }
    else if(CODEVALUE_CODE.equals(name)){
      action(CODE_END);
    }
    else if(CODEVALUE_CODEVALUE.equals(name)){
      action(CODE_VALUE);
    }
    else if(CODEVALUE_CODENAME.equals(name)){
      action(CODE_NAME);
    }
  }

  /**
   * Recoverable errors and warnings are ignored.
   */
  public void error(SAXParseException e) throws SAXException {
  }

  public void fatalError(SAXParseException e) throws SAXException {
  }

  public void warning(SAXParseException e) throws SAXException {
  }

  /**
   * For example, <Code><CodeValue>A</CodeValue><CodeName>Alpha</CodeName></Code> creates a Code,
   * sets value A and name Alpha from the text buffer, and adds the Code to the current ElementCode
   * at its end tag.
   */
  private void action(byte ID){
    switch(ID){
    case ELECODE_START:
      elecode = new ElementCode();
      elecode.setType(codetype);
      elecode.setName(codename);
      elecode.setTable(codetable);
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
    }
  }

  /**
   * index refers to the display list built by the last getCodeData call. The third column is
   * filled only when addmap is true, which needs colLength of at least 3.
   */
  public Object[][] getEditorValueData(int colLength, int index, boolean addmap)
  {
    // index must be below the size of the display list from the last getCodeData call.
    ElementCode elecode = (ElementCode)elecodeList2.get(index);
    Vector list = elecode.getElementCodeList();
    Object[][] data = new Object[list.size()][colLength];
    for (int i = 0; i < list.size(); i++)
    {
        Code code = (Code)list.get(i);
        data[i][0] = code.getValue();
        data[i][1] = code.getName();
        if (addmap) data[i][2] = Boolean.FALSE;
    }
    return data;
  }  
  
  /**
   * opt 0 copies every element, 1 only type "User", 2 only type "HL7", and any other value gives
   * an empty table. Rows are numbered from 1, so 3 elements give rows 1, 2 and 3, and colLength
   * must be at least 4.
   */
  public Object[][] getCodeData(int colLength, int opt)
  {
    elecodeList2.clear();
    if (opt == 0) //ALL
    {
      for (int i = 0; i < elecodeList.size(); i++) {
        ElementCode elecode = (ElementCode) elecodeList.get(i);
        elecodeList2.add(elecode);
      }
    }
    else if (opt == 1) //user only
    {
      for (int i = 0; i < elecodeList.size(); i++) {
        ElementCode elecode = (ElementCode) elecodeList.get(i);
        if (elecode.getType().equals("User")) {
          elecodeList2.add(elecode);
        }
      }
    }
    else if (opt == 2) //HL7 only
    {
      for (int i = 0; i < elecodeList.size(); i++) {
        ElementCode elecode = (ElementCode) elecodeList.get(i);
        if (elecode.getType().equals("HL7")) {
          elecodeList2.add(elecode);
        }
      }
    }
    Object[][] data = new Object[elecodeList2.size()][colLength];
    for (int j = 0; j < elecodeList2.size(); j++)
    {
        ElementCode elecode = (ElementCode)elecodeList2.get(j);
        data[j][0] = new Integer(j+1);
        data[j][1] = elecode.getType();
        data[j][2] = elecode.getTable();
        data[j][3] = elecode.getName();
    }    
    return data;
  }

  public void setCodeData(int index, int index2, String value) {
      // Indexes the master list; column 0, the row number, changes nothing.
      ElementCode elecode = (ElementCode)elecodeList.get(index);
      if (index2 == 1) 
          elecode.setType(value);
      else if(index2 == 2)
          elecode.setTable(value);
      else if (index2 == 3)
          elecode.setName(value);
  }

  /**
   * Returns the Table of the element at this position in the master list.
   */
  public String getCodeTable(int index)
  {
    ElementCode elecode = (ElementCode)elecodeList.get(index);
    return elecode.getTable();
  }
  
  public void addEleCode()
 {
    elecodeList.add(new ElementCode());
 }
 
  public void removeEles(int[] indexs)
  {
    // The objects are collected before any removal; for example, positions 1 and 3 of [A,B,C,D]
    // collect B and D, leaving [A,C], while removing by position one at a time would shift D to
    // position 2 first.
    Vector sublist = new Vector();
    for (int i = 0; i < indexs.length; i++)
        sublist.add(elecodeList.get(indexs[i]));
    elecodeList.removeAll(sublist);
  }
  
  public void removeCodes(int index, int[] index2s)
  {
     ElementCode elecode = (ElementCode)elecodeList.get(index);
     Vector clist = elecode.getElementCodeList();
     Vector sublist = new Vector();
     // Codes are collected first for the same reason, so later positions do not shift during
     // removal.
     for (int i = 0; i < index2s.length; i++)
        sublist.add(clist.get(index2s[i]));
     clist.removeAll(sublist);
  }

  public void setCodeValue(int index, int index2, int col, String value)
  {
    ElementCode elecode = (ElementCode)elecodeList.get(index);
    Code code = (Code)elecode.getElementCodeList().get(index2);
    // Column 0 sets the value and column 1 the name; other columns change nothing.
    if (col == 0) 
        code.setValue(value);
    else if(col== 1)
        code.setName(value);
  }
  
  /**
   * Appends a new empty Code at the end of the element's code list.
   */
  public void addCodeValue(int index) {
      ElementCode elecode = (ElementCode)elecodeList.get(index);
      elecode.addCode(new Code());
  }

  /**
   * Behaves like the one-argument form: the new Code always goes at the end of the list.
   */
  public void addCodeValue(int index, int index2) {
      ElementCode elecode = (ElementCode)elecodeList.get(index);
      elecode.addCode(new Code());
  }
  
  /**
   * Returns the live master list, so generateLib and size checks see every edit made through this
   * parser.
   */
  public Vector getEleCodeList() {
    return elecodeList;
  }

}

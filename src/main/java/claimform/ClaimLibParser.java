/*
 * Reads a library XML file with SAX during construction and turns its Record elements, with their
 * nested Field elements, into a list of Record objects. startElement clears the shared text buffer
 * and tracks Record and Field nesting depth, characters fills the buffer, and endElement passes
 * the finished text to action with a code naming the Record or Field property it sets. After
 * parsing, the table methods expose the collected records as row arrays, and getCopyRecord hands
 * out a clone of one record.
 */
package claimform;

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

public class ClaimLibParser extends DefaultHandler 
{
  /**
   * Element names compared case-sensitively with the qualified name given to the SAX callbacks.
   */
  private static final String CLAIM_TITLE = "Title";
  private static final String CLAIM_SUBJECT = "Subject";
  private static final String CLAIM_AUTHORNAME = "AuthorName";
  private static final String CLAIM_TPARTNER = "TradingPartner";
  private static final String CLAIM_VERSION = "Version";
  private static final String CLAIM_CDATE = "CreationDate";
  private static final String CLAIM_LDATE = "LastModified";
  private static final String CLAIM_ITYPE = "IndustryType";
  private static final String CLAIM_STDVERSION = "StdVersion";
  private static final String CLAIM_TRANS = "Transaction";
  private static final String CLAIM_STANDARD = "Standard";
  private static final String CLAIM_LOOP = "Loop";
  private static final String CLAIM_FIELD = "Field";
  private static final String CLAIM_RECORD = "Record";
  private static final String CLAIM_ID = "ID";
  private static final String CLAIM_NAME = "Name";
  private static final String CLAIM_MAXUSE = "MaxUse";
  private static final String CLAIM_STDREQ = "StdRequirement";
  private static final String CLAIM_CODEVALUE = "CodeValue";
  private static final String CLAIM_PICTURE = "Picture";
  private static final String CLAIM_SEQ = "Sequence";
  private static final String CLAIM_LEN = "Length";
  /**
   * Event codes for action; its switch has cases only for the REC_ and FLD_ codes, and any other
   * code does nothing.
   */
  private static final byte TRANS_START = 0;
  private static final byte TRANS_ID = 1;
  private static final byte TRANS_NAME = 2;
  private static final byte TRANS_PURPOSE = 3;
  private static final byte TRANS_GROUPID = 4;
  private static final byte TRANS_STANDARD = 5;
  private static final byte TRANS_STDVERSION = 6;
  private static final byte TRANS_END = 7;
  private static final byte DOC_SCHEMA_TITLE = 8;
  private static final byte DOC_SCHEMA_SUBJECT = 9;
  private static final byte DOC_SCHEMA_AUTHORNAME = 10;
  private static final byte DOC_SCHEMA_TPARTNER = 11;
  private static final byte DOC_SCHEMA_VERSION = 12;
  private static final byte DOC_SCHEMA_CDATE = 13;
  private static final byte DOC_SCHEMA_LDATE = 14;
  private static final byte DOC_SCHEMA_ITYPE = 15;
  private static final byte LOOP_START = 16;
  private static final byte LOOP_ID = 17;
  private static final byte LOOP_NAME = 18;
  private static final byte LOOP_REQ = 19;
  private static final byte LOOP_SEQ = 20;
  private static final byte LOOP_MAXUSE = 21;
  private static final byte LOOP_END = 22;
  private static final byte REC_START = 23;
  private static final byte REC_ID = 24;
  private static final byte REC_NAME = 25;
  private static final byte REC_REQ = 26;
  private static final byte REC_SEQ = 27;
  private static final byte REC_MAXUSE = 28;
  private static final byte REC_END = 29;
  private static final byte FLD_START = 30;
  private static final byte FLD_ID = 31;
  private static final byte FLD_NAME = 32;
  private static final byte FLD_PICTURE = 33;
  private static final byte FLD_JUST = 34;
  private static final byte FLD_LEN = 35;
  private static final byte FLD_CODEVALUE = 36;
  private static final byte FLD_END = 37;

  /**
   * Depth counters for open Record and Field elements, raised in startElement and lowered in
   * endElement.
   */
  private byte recordLevel = 0;
  private byte fldLevel = 0;
  /**
   * recflag is true inside a Record but outside any Field, and fldflag is true inside a Field. The
   * two are never both true, and both are recomputed only when an element starts.
   */
  private boolean recflag = false;
  private boolean fldflag = false;
  /**
   * Text of the element being read; it is cleared at every element start, so at a leaf element's
   * end it holds just that element's text.
   */
  private StringBuffer charvalue = new StringBuffer();
  private boolean isCharacters = false;
  private Record record;
  private Field field;
  private Vector recList = new Vector();

  /**
   * All parsing happens here. On any caught failure an error dialog is shown and the object is
   * still built, with recList holding the records completed before the failure, or none if the
   * file could not be opened.
   */
  public ClaimLibParser(String f)
  {
    try
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        // do not resolve external entities in the library file
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = spf.newSAXParser();

        FileInputStream sf = new FileInputStream(f);
        parser.parse(new InputSource(sf), this);
    }catch(ParserConfigurationException e)
    {
        // Message arguments are the exception text and then the file path; the parse-error case
        // below also passes the line and column between them.
        Object[] arguments = {e.getMessage(),f};
        String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),
arguments);
        JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in ClaimLibParser", JOptionPane.ERROR_MESSAGE);

    }catch(SAXParseException e)
    {
        Object[] arguments = {e.getMessage(),new Integer(e.getLineNumber()),new
Integer(e.getColumnNumber()),f};
        String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"),
arguments);
        JOptionPane.showMessageDialog(null, result, "SAXParseException in ClaimLibParser", JOptionPane.ERROR_MESSAGE);

    }catch(SAXException e)
    {
        Object[] arguments = {e.getMessage(),f};
        String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),
arguments);
        JOptionPane.showMessageDialog(null, result, "SAXException in ClaimLibParser", JOptionPane.ERROR_MESSAGE);
		
    }catch(IOException e)
    {
        Object[] arguments = {e.getMessage(),f};
        String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),
arguments);
        JOptionPane.showMessageDialog(null, result, "IOException in ClaimLibParser", JOptionPane.ERROR_MESSAGE);

    }
  }

  /**
   * SAX may deliver one text node in several chunks, so chunks are appended; for example "Claim"
   * then " Form" gives "Claim Form".
   */
  public void characters(char[] ch,int start,int length)throws SAXException
  {
    charvalue.append(ch,start,length);
    isCharacters = true;
  }

  public void startElement(String uri,String localname,String name,Attributes attributes)
                          throws SAXException
  {
    charvalue.delete(0,charvalue.length());

    if(CLAIM_RECORD.equals(name))
    {
      recordLevel++;
      action(REC_START);
    }
    else if(CLAIM_FIELD.equals(name))
    {
      fldLevel++;
      action(FLD_START);
    }
    // Computed after the depth change, so the Record or Field start tag itself already counts:
    // opening a Field inside a Record gives recflag false and fldflag true.
    if(recordLevel > 0 && fldLevel == 0)
      recflag = true;
    else
      recflag = false;
    if(fldLevel > 0)
	  fldflag = true;
	else
	  fldflag = false;
  }

 /**
  * When an ID or Name leaf ends, the flags set at that element's start decide whether its text
  * goes to the current Record or the current Field.
  */
 public void endElement(String uri,String localname,String name) throws SAXException
 {
    if(CLAIM_RECORD.equals(name))
    {
      recordLevel --;
      action(REC_END);
    }
    else if(CLAIM_FIELD.equals(name))
    {
      fldLevel --;
      action(FLD_END);
    }
    else if(CLAIM_ID.equals(name))
    {
      if(recflag)
        action(REC_ID);
      else if(fldflag)
        action(FLD_ID);
    }
    else if(CLAIM_NAME.equals(name))
    {
      if(fldflag)
        action(FLD_NAME);
      else if(recflag)
        action(REC_NAME);
    }
    else if(CLAIM_SEQ.equals(name))
    {
      // Sequence, StdRequirement and MaxUse are kept only at record level, and inside a Field they
      // are ignored. Picture, Length and CodeValue below are kept only inside a Field.
      if(recflag)
        action(REC_SEQ);
    }
    else if(CLAIM_STDREQ.equals(name))
    {
      if(recflag)
        action(REC_REQ);
    }
    else if(CLAIM_MAXUSE.equals(name))
    {
      if(recflag)
        action(REC_MAXUSE);
    }
    else if(CLAIM_PICTURE.equals(name))
    {
      if(fldflag)
        action(FLD_PICTURE);
    }
    else if(CLAIM_LEN.equals(name))
    {
      if(fldflag)
        action(FLD_LEN);
    }
    else if(CLAIM_CODEVALUE.equals(name))
    {
      if(fldflag)
        action(FLD_CODEVALUE);
    }
    isCharacters = false;
  }

  public void error(SAXParseException exception) throws SAXException {
  }

  public void fatalError(SAXParseException exception) throws SAXException {
  }

  public void warning(SAXParseException exception) throws SAXException {
  }

  /**
   * Applies one event to the record or field being built. A start code makes a new object, a
   * property code hands over the shared buffer, and an end code files the object: a Field goes
   * into the current Record and a Record goes into recList.
   */
  protected void action(byte ID)
  {
    switch(ID)
    {
      case REC_START:
           record = new Record();
           break;
      case REC_ID:
           // The setter receives the shared buffer itself, which is cleared at the next element
           // start.
           record.setID(charvalue);
           break;
      case REC_NAME:
           record.setName(charvalue);
           break;
      case REC_REQ:
           record.setStdRequired(charvalue);
           break;
      case REC_SEQ:
           record.setSeq(charvalue);
           break;
      case REC_MAXUSE:
           record.setMaxUse(charvalue);
           break;
      case REC_END:
           // Records are listed in the order their end tags appear.
           recList.add(record);
           break;
      case FLD_START:
           field = new Field();
           break;
      case FLD_ID:
           field.setID(charvalue);
           break;
      case FLD_NAME:
           field.setName(charvalue);
           break;
      case FLD_PICTURE:
           field.setPicture(charvalue);
           break;
      case FLD_LEN:
           field.setLength(charvalue);
           break;
      case FLD_CODEVALUE:
           field.setCodeValue(charvalue);
           break;
      case FLD_END:
           // Adds the field to the Record most recently started.
           record.addField(field);
           break;
    }
  }

  /**
   * Builds one row per record: column 0 is a 1-based row number, so the first record shows 1,
   * followed by its ID and name. colLength must be at least 3, and any further columns stay null.
   */
  public Object[][] getLibSegData(int colLength)
  {
    Object[][] data = null;
    data = new Object[recList.size()][colLength];
    for(int i = 0;i < recList.size();i++)
    {
      Record rec = (Record) recList.get(i);
      data[i][0] = new Integer(i+1);
      data[i][1] = rec.getID();
      data[i][2] = rec.getName();
    }
    return data;
  }

  /**
   * Rows list the fields of the record at the 0-based index, which is its segment row number minus
   * 1. Columns 0 to 4 take ID, name, requirement, picture and length, so colLength must be at
   * least 5.
   */
  public Object[][] getLibEleData(int colLength,int index)
  {
    Object[][] data = null;
    Record rec = (Record) recList.get(index);
    data = new Object[rec.getFldList().size()][colLength];
    for(int i = 0;i < rec.getFldList().size();i++)
    {
       Object obj = rec.getFldList().get(i);
       Field fld = (Field) obj;
       data[i][0] = fld.getID();
       data[i][1] = fld.getName();
       data[i][2] = fld.getStdRequired();
       data[i][3] = fld.getPicture();
       data[i][4] = fld.getLength();
    }

    return data;
  }

  /**
   * Returns Record.clone of the stored record rather than the instance kept in recList.
   */
  public Record getCopyRecord(int index)
  {
     Record rec = (Record) recList.get(index);
     return (Record) rec.clone();
  }
}

package claimform;

import com.datajunction.repository.ICollection;
import com.datajunction.repository.IDocument;
import com.datajunction.repository.RepositoryException;
import com.datajunction.repository.RepositoryManager;

import common.SchemaProp;
import common.Tools;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;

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
 * SAX handler plus tree editor. All parse state lives in instance fields, so one instance serves
 * one parsed document.
 */
public class ClaimParser extends DefaultHandler
{

   /**
    * Element names, compared against the qualified-name argument of the SAX callbacks. Elements
    * whose name has no constant here trigger no action.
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
   private static final String CLAIM_HEADER = "Header";
   private static final String CLAIM_DETAIL = "Detail";
   private static final String CLAIM_TRAILER = "Trailer";

   // Loop
   private static final String CLAIM_LOOP = "Loop";
   private static final String CLAIM_FIELD = "Field";
   private static final String CLAIM_RECORD = "Record";

   private static final String CLAIM_DESC = "Description";

   private static final String CLAIM_ID = "ID";
   private static final String CLAIM_NAME = "Name";

   private static final String CLAIM_MAXUSE = "MaxUse";
   private static final String CLAIM_STDREQ = "StdRequirement";
   private static final String CLAIM_CODEVALUE = "CodeValue";

   private static final String CLAIM_PICTURE = "Picture";



   private static final String CLAIM_SEQ = "Sequence";
   private static final String CLAIM_LEN = "Length";

   /**
    * Action codes for action. Each is one more than the one before, so they run 0 to 46 without
    * repeats: TRANS_END is 8, DOC_SCHEMA_TITLE 9, LOOP_START 18, REC_START 25, FLD_START 32,
    * HEADER_START 41 and TRAILER_END 46. This keeps them distinct, in byte range, and usable as
    * switch constants.
    */
   private static final byte TRANS_START = 0;
   private static final byte TRANS_ID = TRANS_START+1;
   private static final byte TRANS_NAME = TRANS_ID+1;

   private static final byte TRANS_PURPOSE = TRANS_NAME+1;
   private static final byte TRANS_GROUPID = TRANS_PURPOSE+1;
   private static final byte TRANS_STANDARD = TRANS_GROUPID+1;
   private static final byte TRANS_STDVERSION = TRANS_STANDARD+1;
   private static final byte TRANS_DESC = TRANS_STDVERSION+1;

   private static final byte TRANS_END = TRANS_DESC+1;

   //for Claim Description
   private static final byte DOC_SCHEMA_TITLE = TRANS_END+1;
   private static final byte DOC_SCHEMA_SUBJECT = DOC_SCHEMA_TITLE+1;
   private static final byte DOC_SCHEMA_AUTHORNAME = DOC_SCHEMA_SUBJECT+1;
   private static final byte DOC_SCHEMA_TPARTNER = DOC_SCHEMA_AUTHORNAME+1;
   private static final byte DOC_SCHEMA_VERSION = DOC_SCHEMA_TPARTNER+1;
   private static final byte DOC_SCHEMA_CDATE = DOC_SCHEMA_VERSION+1;
   private static final byte DOC_SCHEMA_LDATE = DOC_SCHEMA_CDATE+1;
   private static final byte DOC_SCHEMA_ITYPE = DOC_SCHEMA_LDATE+1;
   private static final byte DOC_SCHEMA_DESC = DOC_SCHEMA_ITYPE+1;

   private static final byte LOOP_START = DOC_SCHEMA_DESC+1;
   private static final byte LOOP_ID = LOOP_START+1;
   private static final byte LOOP_NAME = LOOP_ID+1;
   private static final byte LOOP_REQ = LOOP_NAME+1;
   private static final byte LOOP_SEQ = LOOP_REQ+1;
   private static final byte LOOP_MAXUSE = LOOP_SEQ+1;
   private static final byte LOOP_END = LOOP_MAXUSE+1;

   private static final byte REC_START = LOOP_END+1;
   private static final byte REC_ID = REC_START+1;
   private static final byte REC_NAME = REC_ID+1;
   private static final byte REC_REQ = REC_NAME+1;
   private static final byte REC_SEQ = REC_REQ+1;
   private static final byte REC_MAXUSE = REC_SEQ+1;
   private static final byte REC_END = REC_MAXUSE+1;

   private static final byte FLD_START = REC_END+1;
   private static final byte FLD_ID = FLD_START+1;
   private static final byte FLD_NAME = FLD_ID+1;
   private static final byte FLD_PICTURE = FLD_NAME+1;
   private static final byte FLD_JUST = FLD_PICTURE+1; //not used
   private static final byte FLD_LEN = FLD_JUST+1;
   private static final byte FLD_CODEVALUE = FLD_LEN+1;
   private static final byte FLD_REQ = FLD_CODEVALUE+1;

   private static final byte FLD_END = FLD_REQ+1;

   private static final byte HEADER_START = FLD_END+1;
   private static final byte HEADER_END = HEADER_START+1;
   private static final byte DETAIL_START = HEADER_END+1;
   private static final byte DETAIL_END = DETAIL_START+1;
   private static final byte TRAILER_START = DETAIL_END+1;
   private static final byte TRAILER_END = TRAILER_START+1;

   /**
    * Depth counters, raised on the start tag and lowered on the end tag of Transaction, Record,
    * Field and Loop. startElement derives the context flags from them.
    */
   private byte transLevel = 0; // trans level
   private byte recordLevel = 0; // record level
   private byte fldLevel = 0; // field level
   private byte loopLevel = 0; // loop level

   /**
    * transflag, loopflag, recflag and fldflag are recomputed only in startElement, and at most one
    * of them is true at a time. The section flags headerflag, detailflag and trailerflag are set
    * and cleared by their own start and end tags.
    */
   private boolean transflag = false; //trans element
   private boolean headerflag = false; //header element
   private boolean detailflag = false; //detail element
   private boolean trailerflag = false; //trailer element
   private boolean recflag = false; //record element
   private boolean fldflag = false; //field element
   private boolean loopflag = false; //loop element

   /**
    * Text gathered since the most recent start tag. At a leaf's end tag it holds that leaf's text;
    * for example, <ID>A1</ID> leaves "A1".
    */
   private StringBuffer charvalue = new StringBuffer();
   private boolean isCharacters = false;

   /**
    * Results of getDocType.
    */
   public static final int DOC_HCFA1500 = 0;
   public static final int DOC_UB92 = DOC_HCFA1500+1;

   /**
    * Objects being built. The section objects are created at their start tags and attached to
    * claimdoc at their end tags. loop, record and field each hold the most recently started
    * element of that kind.
    */
   private SchemaProp schemaprop;
   private ClaimDoc claimdoc;
   private Header header;
   private Detail detail;
   private Trailer trailer;
   private Record record;
   private Loop loop;
   private Field field;
   /**
    * Open Loops, innermost last; the last entry receives nested Loops and Records.
    */
   private LinkedList loopList;

   /**
    * Parses at construction. On any caught exception a dialog is shown and the constructor returns
    * normally, leaving claimdoc filled only as far as parsing got.
    */
   public ClaimParser(String f)
   {
      loopList = new LinkedList();
      claimdoc = new ClaimDoc();
      schemaprop = new SchemaProp();
      try
      {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         // No DTD validation; the error, fatalError and warning overrides below also keep SAX
         // problems from surfacing through the handler.
         spf.setValidating(false);
         // external entities are not resolved
         spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser parser = spf.newSAXParser();
         // This prefix is 13 characters long, and getContent cuts exactly that many.
         if (f.startsWith("xmldb:ref:///"))
         {
            byte[] content = getContent(f);
            // getContent returns null when the reference has no usable slash or the repository
            // fails. In that case nothing is parsed and claimdoc stays as constructed.
            if (content != null)
            {
               ByteArrayInputStream stream = new ByteArrayInputStream(content);
               parser.parse(new InputSource(stream), this);
            }
         }
         else
         {
            FileInputStream stream = new FileInputStream(f);
            parser.parse(new InputSource(stream), this);
         }
      }
      catch (ParserConfigurationException e)
      {
         // Each handler formats a localized message with the exception text and the file.
         // SAXParseException must be caught before SAXException because it is a subclass; Java
         // rejects a subclass catch placed after its superclass.
         Object[] arguments =
            {e.getMessage(), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in ClaimParser", JOptionPane.ERROR_MESSAGE);
      }
      catch (SAXParseException e)
      {
         Object[] arguments =
            {e.getMessage(), new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "SAXParseException in ClaimParser", JOptionPane.ERROR_MESSAGE);
      }
      catch (SAXException e)
      {
         Object[] arguments =
            {e.getMessage(), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "SAXException in ClaimParser", JOptionPane.ERROR_MESSAGE);
      }
      catch (IOException e)
      {
         Object[] arguments =
            {e.getMessage(), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "IOException in ClaimParser", JOptionPane.ERROR_MESSAGE);
      }
   }

   private byte[] getContent(String f)
   {
      byte[] content = null;
      int pos = f.lastIndexOf("/");
      if (pos <= 0)
         return null;
      String docname = f.substring(pos+1);
      String path = f.substring(13, pos);
      try
      {
         RepositoryManager rm = new RepositoryManager();
         rm.setRepositoryType("FILESYSTEM");
         String conString = "Database=";
         conString += path;
         // On RepositoryException a dialog is shown and content stays null, which the caller
         // treats as nothing to parse.
         ICollection coll = rm.Connect(conString);
         IDocument idoc = coll.getDocument(docname);
         content = idoc.getContent();
      }
      catch (RepositoryException e)
      {
         Object[] arguments =
            {e.getMessage()};
         String result = MessageFormat.format(Tools.getResString("msg.fail.conn.rep"), arguments);
         JOptionPane.showMessageDialog(null, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
      }
      return content;
   }

   /**
    * Wraps an existing ClaimDoc for the edit methods without parsing. loopList is created only by
    * the other constructor, and the parse callbacks rely on it.
    */
   public ClaimParser(ClaimDoc doc)
   {
      this.claimdoc = doc;
      schemaprop = new SchemaProp();
   }

   /**
    * A parser may deliver one element's text in several chunks, so chunks are appended to
    * charvalue rather than replacing it.
    */
   public void characters(char[] ch, int start, int length) throws SAXException
   {
      charvalue.append(ch, start, length);
      isCharacters = true;
   }

   public void startElement(String uri, String localname, String name, Attributes attributes) throws SAXException
   {
      // Because the text is cleared at every start tag, a parent element's text before its last
      // child is discarded. Only leaf text reaches the setters.
      charvalue.delete(0, charvalue.length());

      // Transaction only changes depth. Sections create their object and raise a flag. Record,
      // Field and Loop raise depth and start a new object.
      if (CLAIM_TRANS.equals(name))
         transLevel++;
      else if (CLAIM_HEADER.equals(name))
      {
         action(HEADER_START);
         headerflag = true;
      }
      else if (CLAIM_DETAIL.equals(name))
      {
         action(DETAIL_START);
         detailflag = true;
      }
      else if (CLAIM_TRAILER.equals(name))
      {
         action(TRAILER_START);
         trailerflag = true;
      }
      else if (CLAIM_RECORD.equals(name))
      {
         recordLevel++;
         action(REC_START);
      }
      else if (CLAIM_FIELD.equals(name))
      {
         fldLevel++;
         action(FLD_START);
      }
      else if (CLAIM_LOOP.equals(name))
      {
         loopLevel++;
         action(LOOP_START);
      }

      // Example: in <Loop><ID>, loopLevel is 1 and the others are 0, so loopflag is set and </ID>
      // becomes LOOP_ID. In <Loop><Record><ID>, recordLevel is 1, so recflag wins and the ID goes
      // to the record. A Field at any depth sets fldflag.
      if (transLevel > 0 && loopLevel == 0 && recordLevel == 0 && fldLevel == 0)
         transflag = true;
      else
         transflag = false;

      if (loopLevel > 0 && recordLevel == 0 && fldLevel == 0)
         loopflag = true;
      else
         loopflag = false;

      if (recordLevel > 0 && fldLevel == 0)
         recflag = true;
      else
         recflag = false;

      if (fldLevel > 0)
         fldflag = true;
      else
         fldflag = false;
   }

   /**
    * Flags are not recomputed here, so a leaf end tag is interpreted in the context of the latest
    * start tag, which is the leaf itself.
    */
   public void endElement(String uri, String localname, String name) throws SAXException
   {
      // Description elements are matched in this chain alone, at any depth. A Description anywhere
      // therefore sets the schema description.
      if (CLAIM_TITLE.equals(name))
         action(DOC_SCHEMA_TITLE);
      else if (CLAIM_SUBJECT.equals(name))
         action(DOC_SCHEMA_SUBJECT);
      else if (CLAIM_AUTHORNAME.equals(name))
         action(DOC_SCHEMA_AUTHORNAME);
      else if (CLAIM_TPARTNER.equals(name))
         action(DOC_SCHEMA_TPARTNER);
      else if (CLAIM_VERSION.equals(name))
         action(DOC_SCHEMA_VERSION);
      else if (CLAIM_CDATE.equals(name))
         action(DOC_SCHEMA_CDATE);
      else if (CLAIM_LDATE.equals(name))
         action(DOC_SCHEMA_LDATE);
      else if (CLAIM_ITYPE.equals(name))
         action(DOC_SCHEMA_ITYPE);
      else if (CLAIM_DESC.equals(name))
         action(DOC_SCHEMA_DESC);

      if (CLAIM_HEADER.equals(name))
      {
         action(HEADER_END);
         headerflag = false;
      }
      else if (CLAIM_DETAIL.equals(name))
      {
         action(DETAIL_END);
         detailflag = false;
      }
      else if (CLAIM_TRAILER.equals(name))
      {
         action(TRAILER_END);
         trailerflag = false;
      }
      else if (CLAIM_TRANS.equals(name))
         transLevel--;
      else if (CLAIM_RECORD.equals(name))
      {
         // The counter drops before the action. REC_END, LOOP_END and FLD_END read loopList, the
         // section flags and the current objects, not the counters.
         recordLevel--;
         action(REC_END);
      }
      else if (CLAIM_FIELD.equals(name))
      {
         fldLevel--;
         action(FLD_END);
      }
      else if (CLAIM_LOOP.equals(name))
      {
         loopLevel--;
         action(LOOP_END);
      }
      else if (CLAIM_ID.equals(name))
      {
         // At most one context flag is true, so the order of these checks never changes which
         // action runs. The same holds for the Name chain below, which tests fldflag first.
         if (transflag)
            action(TRANS_ID);
         else if (loopflag)
            action(LOOP_ID);
         else if (recflag)
            action(REC_ID);
         else if (fldflag)
            action(FLD_ID);
      }
      else if (CLAIM_NAME.equals(name))
      {
         if (fldflag)
            action(FLD_NAME);
         else if (transflag)
            action(TRANS_NAME);
         else if (loopflag)
            action(LOOP_NAME);
         else if (recflag)
            action(REC_NAME);
      }
      else if (CLAIM_SEQ.equals(name))
      {
         if (loopflag)
            action(LOOP_SEQ);
         else if (recflag)
            action(REC_SEQ);
      }
      else if (CLAIM_STDREQ.equals(name))
      {
         if (loopflag)
            action(LOOP_REQ);
         else if (recflag)
            action(REC_REQ);
         else if (fldflag)
            action(FLD_REQ);
      }
      else if (CLAIM_MAXUSE.equals(name))
      {
         if (loopflag)
            action(LOOP_MAXUSE);
         else if (recflag)
            action(REC_MAXUSE);
      }
      else if (CLAIM_PICTURE.equals(name))
      {
         if (fldflag)
            action(FLD_PICTURE);
      }
      else if (CLAIM_LEN.equals(name))
      {
         if (fldflag)
            action(FLD_LEN);
      }
      else if (CLAIM_CODEVALUE.equals(name))
      {
         if (fldflag)
            action(FLD_CODEVALUE);
      }
      else if (CLAIM_STANDARD.equals(name))
      {
         // Standard and StdVersion count only directly under Transaction, outside any Loop, Record
         // or Field.
         if (transflag == true)
            action(TRANS_STANDARD);
      }
      else if (CLAIM_STDVERSION.equals(name))
      {
         if (transflag == true)
            action(TRANS_STDVERSION);
      }

      isCharacters = false;
   }

   /* Parse errors and warnings are ignored */
   public void error(SAXParseException e) throws SAXException
   {
   }

   public void fatalError(SAXParseException e) throws SAXException
   {
   }
   public void warning(SAXParseException e) throws SAXException
   {
   }

   /**
    * Applies one action code to the object under construction, passing charvalue itself to the
    * setters. Codes with no case fall to default and do nothing.
    */
   protected void action(byte ID)
   {
      Loop lp;
      switch (ID)
      {
         case HEADER_START:
            header = new Header();
            break;

         case HEADER_END:
            claimdoc.setHeader(header);
            break;

         case DETAIL_START:
            detail = new Detail();
            break;

         case DETAIL_END:
            claimdoc.setDetail(detail);
            break;

         case TRAILER_START:
            trailer = new Trailer();
            break;

         case TRAILER_END:
            claimdoc.setTrailer(trailer);
            break;

            /* Transaction */
         case TRANS_NAME:
            claimdoc.setName(charvalue);
            break;

         case TRANS_ID:
            claimdoc.setID(charvalue);
            break;

            /* Doc Description */
         case DOC_SCHEMA_TITLE:
            schemaprop.setTitle(charvalue);
            break;
         case DOC_SCHEMA_SUBJECT:
            schemaprop.setSubject(charvalue);
            break;
         case DOC_SCHEMA_AUTHORNAME:
            schemaprop.setAuthorName(charvalue);
            break;
         case DOC_SCHEMA_TPARTNER:
            schemaprop.setTradingPartner(charvalue);
            break;
         case DOC_SCHEMA_VERSION:
            schemaprop.setVersion(charvalue);
            schemaprop.setNewVersion(charvalue);
            break;
         case DOC_SCHEMA_CDATE:
            schemaprop.setCreationDate(Tools.GMT2Local(charvalue.toString()));
            break;
         case DOC_SCHEMA_LDATE:
            schemaprop.setLastModified(Tools.GMT2Local(charvalue.toString()));
            break;
         case DOC_SCHEMA_ITYPE:
            schemaprop.setIndustryType(charvalue);
            break;
         case DOC_SCHEMA_DESC:
            schemaprop.setDescription(charvalue);
            break;
            /* Trans */
         case TRANS_STANDARD:
            claimdoc.setStandard(charvalue);
            break;

         case TRANS_STDVERSION:
            claimdoc.setVersion(charvalue);
            break;

         case LOOP_START:
            loop = new Loop();
            break;

         case LOOP_ID:
            loop.setID(charvalue);
            break;

         case LOOP_NAME:
            loop.setName(charvalue);
            break;

         case LOOP_REQ:
            loop.setStdRequired(charvalue);
            break;

         // A Sequence element is where a Loop is attached to its parent and pushed onto loopList.
         // Example: Header > Loop A > Loop B. A goes to header with an empty stack, giving [A]; B
         // goes to A, giving [A, B]; </B> pops back to [A]. LOOP_END pops unconditionally, so each
         // Loop needs exactly one Sequence, placed before its nested Loops and Records.
         case LOOP_SEQ:
            loop.setSeq(charvalue);
            if (loopList.size() == 0)
            {
               if (headerflag == true)
                  header.addRecord(loop);
               else if (detailflag == true)
                  detail.addRecord(loop);
               else if (trailerflag == true)
                  trailer.addRecord(loop);
            }
            else
            {
               lp = (Loop) loopList.getLast();
               lp.addRecord(loop);
            }

            loopList.addLast(loop);
            break;

         // loop is not restored when a nested Loop ends. A Loop's own MaxUse, ID, Name and
         // StdRequirement must therefore come before its nested Loops to land on it.
         case LOOP_MAXUSE:
            loop.setMaxUse(charvalue);
            break;

         case LOOP_END:
            loopList.removeLast();
            break;

         case REC_START:
            record = new Record();
            break;

         case REC_ID:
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

         // A finished record goes to the innermost open Loop, or else to the section whose flag is
         // set. With neither, it is attached nowhere.
         case REC_END:
            if (loopList.size() == 0)
            {
               if (headerflag == true)
                  header.addRecord(record);
               else if (detailflag == true)
                  detail.addRecord(record);
               else if (trailerflag == true)
                  trailer.addRecord(record);
            }
            else
            {
               lp = (Loop) loopList.getLast();
               lp.addRecord(record);
            }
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

         case FLD_REQ:
            field.setStdRequired(charvalue);
            break;

         // A field is added to the record most recently started, so Fields must sit inside a
         // Record.
         case FLD_END:
            record.addField(field);
            break;
         default:
            break;
      }
   }
/**
 * Five rows of localized label and value. The row order is ID, Name, Standard, GroupID, Version,
 * which is the index setNodeValue expects for a ClaimDoc.
 */
public Object[][] getDocProps()
{
	Object[][] data = new Object[5][2];
	data[0][0] = Tools.getResString("schema.tag.id");
	data[1][0] = Tools.getResString("schema.tag.name");
	data[2][0] = Tools.getResString("schema.tag.std");
	data[3][0] = Tools.getResString("schema.tag.groupid");
	data[4][0] = Tools.getResString("schema.tag.stdversion");
	data[0][1] = claimdoc.getID();
	data[1][1] = claimdoc.getName();
	data[2][1] = claimdoc.getStandard();
	data[3][1] = claimdoc.getGroupID();
	data[4][1] = claimdoc.getVersion();
	return data;
}
/**
 * Builds a label/value table for one tree node, or returns null for any other type. Section nodes
 * get a single row whose value repeats the label. Loop and Record rows are ID, Name, Sequence,
 * StdRequirement, MaxUse; Field adds Picture and Length in its own order, matching setNodeValue.
 */
public Object[][] getNodeValues(Object node)
{
	Object[][] data = null;
	if (node instanceof ClaimDoc)
		data = getDocProps();
	else if (node instanceof Header)
	{
		data = new Object[1][2];
		data[0][0] = Tools.getResString("schema.tag.header");
		data[0][1] = Tools.getResString("schema.tag.header");		
	}
	else if (node instanceof Detail)
	{
		data = new Object[1][2];
		data[0][0] = Tools.getResString("schema.tag.detail");
		data[0][1] = Tools.getResString("schema.tag.detail");		
	}
	else if (node instanceof Trailer)
	{
		data = new Object[1][2];
		data[0][0] = Tools.getResString("schema.tag.trailer");
		data[0][1] = Tools.getResString("schema.tag.trailer");		
	}
	else if (node instanceof Loop)
	{
		Loop loop = (Loop)node;
		data = new Object[5][2];
		data[0][0] = Tools.getResString("schema.tag.id");
		data[1][0] = Tools.getResString("schema.tag.name");
		data[2][0] = Tools.getResString("schema.tag.seq");
		data[3][0] = Tools.getResString("schema.tag.req");
		data[4][0] = Tools.getResString("schema.tag.maxuse");
		data[0][1] = loop.getID();
		data[1][1] = loop.getName();
		data[2][1] = loop.getSeq();
		data[3][1] = loop.getStdRequired();
		data[4][1] = loop.getMaxUse();		
	}
	else if (node instanceof Record)
	{
		Record rec = (Record)node;
		data = new Object[5][2];
		data[0][0] = Tools.getResString("schema.tag.id");
		data[1][0] = Tools.getResString("schema.tag.name");
		data[2][0] = Tools.getResString("schema.tag.seq");
		data[3][0] = Tools.getResString("schema.tag.req");
		data[4][0] = Tools.getResString("schema.tag.maxuse");
		data[0][1] = rec.getID();
		data[1][1] = rec.getName();
		data[2][1] = rec.getSeq();
		data[3][1] = rec.getStdRequired();
		data[4][1] = rec.getMaxUse();
	}
	else if (node instanceof Field)
	{
		Field field = (Field)node;
		data = new Object[6][2];
		data[0][0] = Tools.getResString("schema.tag.id");
		data[1][0] = Tools.getResString("schema.tag.name");
		data[2][0] = Tools.getResString("schema.tag.pic");
		data[3][0] = Tools.getResString("schema.tag.req");
		data[4][0] = Tools.getResString("schema.tag.len");
		data[5][0] = Tools.getResString("schema.tag.codevalue");
		data[0][1] = field.getID();
		data[1][1] = field.getName();
		data[2][1] = field.getPicture();
		data[3][1] = field.getStdRequired();
		data[4][1] = field.getLength();
		data[5][1] = field.getCodeValue();
	}
	return data;
}
/**
 * Writes one cell edited in a getNodeValues table back to the node. An index outside the node's
 * rows, or a node type without a table here (the sections), is ignored.
 */
public void setNodeValue(Object node, int index, String value)
{
	if (node instanceof Loop)
	{
		Loop loop = (Loop)node;
		if (index == 0)
			loop.setID(value);
		else if (index == 1)
			loop.setName(value);
		else if (index == 2)
			loop.setSeq(value);
		else if (index == 3)
			loop.setStdRequired(value);
		else if (index == 4)
			loop.setMaxUse(value);		
	}
	else if (node instanceof Record)
	{
		Record rec = (Record)node;
		if (index == 0)
			rec.setID(value);
		else if (index == 1)
			rec.setName(value);
		else if (index == 2)
			rec.setSeq(value);
		else if (index == 3)
			rec.setStdRequired(value);
		else if (index == 4)
			rec.setMaxUse(value);
	}
	else if (node instanceof Field)
	{
		Field field = (Field)node;
		if (index == 0)
			field.setID(value);
		else if (index == 1)
			field.setName(value);
		else if (index == 2)
			field.setPicture(value);
		else if (index == 3)
			field.setStdRequired(value);
		else if (index == 4)
			field.setLength(value);
		else if (index == 5)
			field.setCodeValue(value);
	}
	else if (node instanceof ClaimDoc)
	{
		ClaimDoc claimdoc = (ClaimDoc)node;
		if (index == 0)
			claimdoc.setID(value);
		else if (index == 1)
			claimdoc.setName(value);
		else if (index == 2)
			claimdoc.setStandard(value);
		else if (index == 3)
			claimdoc.setGroupID(value);
		else if (index == 4)
			claimdoc.setVersion(value);
	}
}
/**
 * Removes child from whichever list the parent type holds: records for sections and Loops, fields
 * for Records. Other parent types are ignored.
 */
public void removeNode(Object parent, Object child)
{
	if (parent instanceof Header)
	{
		Header header = (Header)parent;
		header.removeReccord(child);
	}
	else if (parent instanceof Detail)
	{
		Detail detail = (Detail)parent;
		detail.removeReccord(child);
	}
	else if (parent instanceof Trailer)
	{
		Trailer trailer = (Trailer)parent;
		trailer.removeReccord(child);
	}
	else if (parent instanceof Loop)
	{
		Loop loop = (Loop)parent;
		loop.removeRecord(child);
	}
	else if (parent instanceof Record)
	{
		Record rec = (Record)parent;
		rec.removeField(child);
	}
}
/**
 * Clears the record lists of all three sections. All three must be present, which after parsing
 * means the document had Header, Detail and Trailer elements.
 */
public void removeAllNodes()
{
	Header header = claimdoc.getHeader();
	header.getRecList().clear();
	Detail detail = claimdoc.getDetail();
	detail.getRecList().clear();
	Trailer trailer = claimdoc.getTrailer();
	trailer.getRecList().clear();
}
/**
 * Inserts child at index pos in the parent's record or field list. Other parent types are ignored.
 */
public void addNode(Object parent, Object child, int pos)
{
	if (parent instanceof Header)
	{
		Header header = (Header)parent;
		header.insertRecord(pos, child);
	}
	else if (parent instanceof Detail)
	{
		Detail detail = (Detail)parent;
		detail.insertRecord(pos, child);
	}
	else if (parent instanceof Trailer)
	{
		Trailer trailer = (Trailer)parent;
		trailer.insertRecord(pos, child);
	}
	else if (parent instanceof Loop)
	{
		Loop loop = (Loop)parent;
		loop.insertRecord(pos, child);
	}
	else if (parent instanceof Record)
	{
		Record rec = (Record)parent;
		rec.insertField(pos, child);
	}
}
   /**
 * Inserts child right after sibling, or first if sibling is null.
 */
public void addNode(Object parent, Object sibling, Object child)
{
	if (parent instanceof Header)
	{
		Header header = (Header)parent;
		// getSiblingPos gives the sibling's index, and adding one places the child just after it.
		// For example, a sibling at 2 puts the child at 3.
		if (sibling == null)
			header.insertRecord(0, child);
		else
			header.insertRecord(header.getSiblingPos(sibling)+1, child);
	}
	else if (parent instanceof Detail)
	{
		Detail detail = (Detail)parent;
		if (sibling == null)
			detail.insertRecord(0, child);
		else
			detail.insertRecord(detail.getSiblingPos(sibling)+1, child);
	}
	else if (parent instanceof Trailer)
	{
		Trailer trailer = (Trailer)parent;
		if (sibling == null)
			trailer.insertRecord(0, child);
		else
			trailer.insertRecord(trailer.getSiblingPos(sibling)+1, child);
	}
	else if (parent instanceof Loop)
	{
		Loop loop = (Loop)parent;
		if (sibling == null)
			loop.insertRecord(0, child);
		else
			loop.insertRecord(loop.getSiblingPos(sibling)+1, child);
	}
	else if (parent instanceof Record)
	{
		Record rec = (Record)parent;
		if (sibling == null)
			rec.insertField(0, child);
		else
			rec.insertField(rec.getSiblingPos(sibling)+1, child);
	}
}
public ClaimDoc getDoc()
{
   return claimdoc;
}
public SchemaProp getSchemaProp()
{
   return schemaprop;
}
/**
 * An exact, case-sensitive match on the transaction Standard text. Any other value yields 0, which
 * equals DOC_HCFA1500.
 */
public int getDocType()
{
   int type = 0;
   if (claimdoc.getStandard().toString().compareTo("HCFA1500") == 0)
      return DOC_HCFA1500;
   else if (claimdoc.getStandard().toString().compareTo("UB92") == 0)
      return DOC_UB92;

   return type;
}
}

package hl7;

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
import java.util.Hashtable;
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

public class HL7Parser extends DefaultHandler
{
   /**
    * Element names compared with the qName argument in startElement and endElement using
    * String.equals, so matching is exact and case-sensitive.
    */
   private static final String HL7_TITLE  = "Title";
   private static final String HL7_SUBJECT  = "Subject";
   private static final String HL7_AUTHORNAME  = "AuthorName";
   private static final String HL7_TPARTNER  = "TradingPartner";
   private static final String HL7_VERSION  = "Version";
   private static final String HL7_CDATE  = "CreationDate";
   private static final String HL7_LDATE  = "LastModified";
   private static final String HL7_ITYPE  = "IndustryType";
   
   private static final String HL7_STANDARD  = "Standard";
   private static final String HL7_STDVERSION  = "StdVersion";
   private static final String HL7_TRANS  = "Transaction";
   private static final String HL7_LOOP  = "Loop";
   private static final String HL7_SEGMENT  = "Segment";
   private static final String HL7_FIELD  = "Field";
   private static final String HL7_COMP  = "Component";
   private static final String HL7_SUBCOMP  = "SubComponent";
   private static final String HL7_ID  = "ID";
   private static final String HL7_NAME  = "Name";
   private static final String HL7_POSITION  = "Position";
   private static final String HL7_OPTIONALITY  = "Optionality";
   private static final String HL7_DATATYPE  = "DataType";
   private static final String HL7_MAXLEN = "MaxLength";
   private static final String HL7_MAXOCCURS = "MaxOccurs";
   private static final String HL7_MINOCCURS = "MinOccurs";
   private static final String HL7_SEQ = "Sequence";
   private static final String HL7_VALUE = "Value";
   private static final String HL7_DESC = "Description";
   private static final String HL7_REP = "Repeat";
   private static final String HL7_REORDER = "Reorder";
   
   /**
    * Codes passed to action(), grouped by node kind. START creates the node, END attaches it to
    * its parent, and the codes in between apply one child element's text. The switch only needs
    * the values to be distinct.
    */
   private static final byte LOOP_START    = 0;
   private static final byte LOOP_ID       = 1;
   private static final byte LOOP_NAME     = 2;
   private static final byte LOOP_MINOCCURS = 3;
   private static final byte LOOP_MAXOCCURS = 4;
   private static final byte LOOP_SEQUENCE = 5;
   private static final byte LOOP_END      = 6;
   
   private static final byte SEG_START     = 7;
   private static final byte SEG_ID        = 8;
   private static final byte SEG_NAME      = 9;
   private static final byte SEG_MINOCCURS = 10;
   private static final byte SEG_MAXOCCURS = 11;
   private static final byte SEG_SEQUENCE  = 12;
   private static final byte SEG_END       = 13;
   
   private static final byte FLD_START     = 14;
   private static final byte FLD_ID        = 15;
   private static final byte FLD_NAME      = 16;
   private static final byte FLD_POS       = 17;
   private static final byte FLD_OPT       = 18;
   private static final byte FLD_DATATYPE  = 19;
   private static final byte FLD_MAXLEN    = 20;
   private static final byte FLD_VALUE     = 21;
   private static final byte FLD_REP       = 22;
   private static final byte FLD_END       = 23;
   
   private static final byte COMP_START   = 24;
   private static final byte COMP_DATATYPE = 25;
   private static final byte COMP_SEQUENCE = 26;
   private static final byte COMP_NAME = 27;
   private static final byte COMP_VALUE = 28;
   private static final byte COMP_END = 29;
   
   private static final byte SUBCOMP_START   = 30;
   private static final byte SUBCOMP_DATATYPE = 31;
   private static final byte SUBCOMP_SEQUENCE = 32;
   private static final byte SUBCOMP_NAME = 33;
   private static final byte SUBCOMP_VALUE = 34;
   private static final byte SUBCOMP_END = 35;

   private static final byte TRANS_START   = 36;
   
   private static final byte TRANS_ID      = 37;
   private static final byte TRANS_NAME    = 38;
   private static final byte TRANS_STANDARD= 39;
   private static final byte TRANS_STDVERSION = 40;
   private static final byte TRANS_REORDER = 41;
   private static final byte TRANS_DESC    = 42;

   private static final byte TRANS_END     = 43;

   /**
    * Metadata codes. endElement dispatches these without checking any flag, so a Title, Subject or
    * Description closing at any depth is written to schemaprop.
    */
   private static final byte DOC_SCHEMA_TITLE = 44;
   private static final byte DOC_SCHEMA_SUBJECT = 45;
   private static final byte DOC_SCHEMA_AUTHORNAME = 46;
   private static final byte DOC_SCHEMA_TPARTNER = 47;
   private static final byte DOC_SCHEMA_VERSION = 48;
   private static final byte DOC_SCHEMA_CDATE = 49;
   private static final byte DOC_SCHEMA_LDATE = 50;
   private static final byte DOC_SCHEMA_ITYPE = 51;
   private static final byte DOC_SCHEMA_DESC = 52;

   /**
    * Depth counters, raised in startElement and lowered in endElement for their own element. Being
    * bytes, they would wrap past 127 levels of nesting.
    */
   private byte transLevel = 0;
   private byte loopLevel  = 0;
   private byte segmentLevel = 0;
   private byte fieldLevel = 0;
   private byte compLevel = 0;
   private byte subcompLevel = 0;
   
   /**
    * Recomputed from the counters at every startElement, including the start of the leaf element
    * itself, so they always describe the depth at which a leaf such as ID sits when its end tag
    * arrives.
    */
   private boolean transflag=false;
   private boolean loopflag=false;
   private boolean segflag=false;
   private boolean fldflag=false;
   private boolean compflag=false;
   private boolean subcompflag=false;
   
   /**
    * Holds the text of the element being closed: it is cleared at every startElement and appended
    * by characters. For a leaf like <ID>A01</ID> it therefore holds exactly "A01" when endElement
    * runs. Setters receive the StringBuffer object itself, not a String.
    */
   private StringBuffer charvalue = new StringBuffer();
   private boolean isCharacters = false;
   
   private SchemaProp  schemaprop;
   private HL7Doc hl7doc;
   /**
    * The one node of each kind currently being built. A new START replaces it, and the matching
    * END attaches it to the node of the enclosing kind that is current at that moment.
    */
   private Loop loop;
   private Segment segment;
   private Field field;
   private Comp comp;
   private SubComp subcomp;

   /**
    * loopList works as a stack of open Loops, with the innermost last; it decides whether a
    * finished segment or loop goes to hl7doc or into a loop. segtable maps row-number strings to
    * nodes and is filled by getSchemaSegData.
    */
   private LinkedList loopList;
   private Hashtable  segtable;
   
   /**
    * Parses the schema at f into a new tree. Failures are shown in dialogs rather than thrown, so
    * the object is still built, holding whatever part of the tree was parsed before the error.
    */
   public HL7Parser(String f)
   {
   		hl7doc = new HL7Doc();
   		schemaprop = new SchemaProp();
   		loopList = new LinkedList();
   		segtable = new Hashtable();
   		
		try
    	{	   
    		//create an instance of the SAXParserFactory
    		SAXParserFactory spf =SAXParserFactory.newInstance();
    		//turn off validation
    		spf.setValidating(false);
    		//do not resolve external entities
    		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		// setFeature can throw SAXNotRecognizedException or SAXNotSupportedException; both are
    		// SAXExceptions, so they are caught by the SAXException handler below.
    		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		//create an instance of SAXParser
    		SAXParser sp = spf.newSAXParser();
    		// Repository references are fetched through getContent. If it returns null, nothing is
    		// parsed and this constructor shows no dialog of its own.
    		if(f.startsWith("xmldb:ref:///"))
    		{
    			byte[] content = getContent(f);
    			if(content != null)
    			{
    				ByteArrayInputStream sf = new ByteArrayInputStream(content);
      				sp.parse(new InputSource(sf), this);
    			}
    		}
    		else
    		{
      			FileInputStream sf = new FileInputStream(f);
      			sp.parse(new InputSource(sf), this);
    		}   		
   		}
		catch(ParserConfigurationException e)
    	{
    		// The array fills the {0} and {1} placeholders of the resource message in order: the
    		// error text, then the file.
    		Object[] arguments = { e.getMessage(), f };
    		String result = MessageFormat.format(
        	Tools.getResString("msg.error.in.file"), arguments);
        	JOptionPane.showMessageDialog(null,result,
        	"ParserConfigurationException in HL7Parser",JOptionPane.ERROR_MESSAGE);
    	}
    	catch(SAXParseException e)
    	{
    		// This handler must stay ahead of the SAXException handler, because SAXParseException
    		// is its subclass and Java rejects a catch that can never be reached.
    		Object[] arguments = { e.getMessage(),new Integer(e.getLineNumber()), 
    		new Integer(e.getColumnNumber()), f };
    		String result = MessageFormat.format(
        	Tools.getResString("msg.error.line.col.in.file"), arguments);
        	JOptionPane.showMessageDialog(null,result,
        	"SAXParseException in HL7Parser",JOptionPane.ERROR_MESSAGE);
    	}
    	catch (SAXException e)
    	{
    		Object[] arguments = { e.getMessage(),f };
    		String result = MessageFormat.format(
        	Tools.getResString("msg.error.in.file"), arguments);
        	JOptionPane.showMessageDialog(null,result,
        	"SAXException in HL7Parser",JOptionPane.ERROR_MESSAGE);
    	}
    	catch(IOException e)
    	{
    		Object[] arguments = { e.getMessage(),f };
    		String result = MessageFormat.format(
        	Tools.getResString("msg.error.in.file"), arguments);
        	JOptionPane.showMessageDialog(null,result,
        	"IOException in HL7Parser",JOptionPane.ERROR_MESSAGE);
    	}
   }
   
   private byte [] getContent(String f) 
   {
   		byte[] content = null;
   		
   		int pos = f.lastIndexOf("/");
    	if(pos<=0) 
      		return null;       		
   		String docname = f.substring(pos+1);
   		String path = f.substring(13,pos);
   		
   		try
   		{
   			// Opens a file-system repository with the connection string "Database=<path>" and
   			// reads the document's bytes. A RepositoryException shows a dialog and leaves content
   			// null.
   			RepositoryManager rm = new RepositoryManager();
    		rm.setRepositoryType("FILESYSTEM");
    		String conString = "Database=";
    		conString += path;
    		ICollection coll = rm.Connect(conString);
    		IDocument idoc = coll.getDocument(docname);
    		content = idoc.getContent();
   		}
   		catch (RepositoryException e)
    	{
    		Object[] arguments = { e.getMessage() };
    		String result = MessageFormat.format(
        	Tools.getResString("msg.fail.conn.rep"), arguments);
        	JOptionPane.showMessageDialog(null, result,
			"RepositoryException", JOptionPane.ERROR_MESSAGE);
    	}
    	
   		return content;
   }
   
   // wraps an existing document without parsing a file
   public HL7Parser(HL7Doc doc)
   {
        hl7doc = doc;
   		// The tree comes from the caller; metadata and the row table start empty.
   		schemaprop = new SchemaProp();
   		loopList = new LinkedList();
   		segtable = new Hashtable();
   }
   
   /*Event Handlers below*/
    public void characters(char[] ch, int start, int length) throws SAXException
    {
    	charvalue.append(ch,start,length);           
       	isCharacters = true;
    }
   
   	public void startElement(String uri, String localname, String name,
  						Attributes attributes) throws SAXException
   	{
   		// Ensures the text read at the matching end tag belongs only to this element.
   		charvalue.delete(0,charvalue.length());
   		if(HL7_TRANS.equals(name)){
   			// Transaction creates no node, because its properties are written straight into
   			// hl7doc.
   			transLevel ++;
   		}   			
   		else if(HL7_LOOP.equals(name)){
   			loopLevel ++;
   			action(LOOP_START);
   		}
   		else if(HL7_SEGMENT.equals(name)){
   			segmentLevel ++;
   			action(SEG_START);
   		}
   		else if(HL7_FIELD.equals(name)){
   			fieldLevel ++;
   			action(FLD_START);
   		}
   		else if(HL7_COMP.equals(name)){
   			compLevel ++;
   			action(COMP_START);
   		}
   		else if(HL7_SUBCOMP.equals(name)){
   			subcompLevel ++;
   			action(SUBCOMP_START);
   		}
   			   			   		   		  		
   		// Example: inside Transaction > Loop > ID, transflag and loopflag are both true, and
   		// endElement tests loopflag first, so the ID goes to the loop. Inside Loop > Segment > ID,
   		// only segflag is true.
   		if(transLevel>0 && segmentLevel==0 && fieldLevel==0 && compLevel==0 && subcompLevel==0){
   			transflag=true;			
   		}	
   		else{
   			transflag=false;
   		}
   		
   		if(loopLevel>0 && segmentLevel==0 && fieldLevel==0 && compLevel==0 && subcompLevel==0){
   			loopflag=true;			
   		}	
   		else{
   			loopflag=false;
   		}
      	
      	// segflag ignores loopLevel, so a segment is recognised both at top level and inside
      	// loops.
      	if(segmentLevel>0 && fieldLevel==0 && compLevel==0 && subcompLevel==0){
   			segflag=true;			
   		}
   		else{
   			segflag=false;
   		}
   		
   		if(segmentLevel>0 && fieldLevel>0 && compLevel==0 && subcompLevel==0){
   			fldflag = true;
   		}
   		else{
   			fldflag = false;
   		}
   		
   		if(segmentLevel>0 && fieldLevel>0 && compLevel>0 && subcompLevel==0){
   			compflag = true;
   		}
   		else{
   			compflag = false;
   		}
   		
   		if(segmentLevel>0 && fieldLevel>0 && compLevel>0 && subcompLevel>0){
   			subcompflag = true;
   		}
   		else{
   			subcompflag = false;
   		}
      }
   
   /**
    * Metadata tags are tested first and without flags. The structural tags come next: they lower
    * their counter, then finish their node. Leaf tags follow and are routed by the flags in a
    * fixed priority order. An element matching none of these only resets isCharacters.
    */
   public void endElement(String uri, String localname, String name)
         			    throws SAXException
   {   
   	    if(HL7_TITLE.equals(name))
   			action(DOC_SCHEMA_TITLE);
   		else if(HL7_SUBJECT.equals(name))
   			action(DOC_SCHEMA_SUBJECT);
   		else if(HL7_AUTHORNAME.equals(name))
   			action(DOC_SCHEMA_AUTHORNAME);
   		else if(HL7_TPARTNER.equals(name))
   			action(DOC_SCHEMA_TPARTNER);
   		else if(HL7_VERSION.equals(name))
   			action(DOC_SCHEMA_VERSION);
   		else if(HL7_CDATE.equals(name))
   			action(DOC_SCHEMA_CDATE);
   		else if(HL7_LDATE.equals(name))
   			action(DOC_SCHEMA_LDATE);
   		else if(HL7_ITYPE.equals(name))
   			action(DOC_SCHEMA_ITYPE);		
   		else if(HL7_DESC.equals(name))
   			action(DOC_SCHEMA_DESC);	   			   				   			   				   		
   		else if(HL7_TRANS.equals(name)){
   			// Closing a Transaction only lowers its counter, since nothing was created at its
   			// start.
   			transLevel --;
   		}   			
   		else if(HL7_LOOP.equals(name)){
   			// The level is lowered before LOOP_END, and LOOP_END pops this loop from loopList.
   			loopLevel --;
   			action(LOOP_END);
   		}
   		else if(HL7_SEGMENT.equals(name)){
   			segmentLevel --;
   			action(SEG_END);
   		}
   		else if(HL7_FIELD.equals(name)){
   			fieldLevel --;
   			action(FLD_END);
   		}
   		else if(HL7_COMP.equals(name)){
   			compLevel --;
   			action(COMP_END);
   		}
   		else if(HL7_SUBCOMP.equals(name)){
   			subcompLevel --;
   			action(SUBCOMP_END);
   		}
   		else if(HL7_ID.equals(name)){ 
   			if(fldflag){
   				action(FLD_ID);
   			}   												
   			else if(segflag){
   				action(SEG_ID);
   			}   			
   			else if(loopflag){
   				action(LOOP_ID);   				
   			}
   			else if(transflag){
   				action(TRANS_ID);
   			}
   		}
   		else if(HL7_NAME.equals(name)){
   			// Name is also accepted for components and subcomponents, but only when none of the
   			// outer flags is set, which the flag rules guarantee inside a Component.
   			if(fldflag){
   				action(FLD_NAME);
   			}
   			else if(segflag){
   				action(SEG_NAME);
   			}   			
   			else if(loopflag){
   				action(LOOP_NAME);
   			}
   			else if(transflag){
   				action(TRANS_NAME);
   			}
   			else if(compflag){
   				action(COMP_NAME);
   			}
   			else if(subcompflag){
   				action(SUBCOMP_NAME);
   			}		
   		}
   		else if(HL7_VALUE.equals(name)){
   			// A field's Value is only taken while no Component is open; inside one, compflag or
   			// subcompflag routes it to that part.
   			if(fldflag){
   				action(FLD_VALUE);  		
   			}
   			else if(compflag){
   				action(COMP_VALUE);
   			}
   			else if(subcompflag){
   				action(SUBCOMP_VALUE);
   			}
   		}
   		else if(HL7_DATATYPE.equals(name)){
   			if(fldflag){
   				action(FLD_DATATYPE);			
   			}
   			else if(compflag){
   				action(COMP_DATATYPE);
   			}
   			else if(subcompflag){
   				action(SUBCOMP_DATATYPE);
   			}
   		}
   		else if(HL7_REP.equals(name)){
   			// Repeat is recorded only for fields; elsewhere it is ignored.
   			if(fldflag){
   				action(FLD_REP);
   			}   			
   		}
   		else if(HL7_STANDARD.equals(name)){
   			// Standard, StdVersion and Reorder apply only at transaction level, outside any
   			// segment.
   			if(transflag){
   				action(TRANS_STANDARD);
   			}   			
   		}
   		else if(HL7_STDVERSION.equals(name)){
   			if(transflag){
   				action(TRANS_STDVERSION);
   			}   			
   		}
   		else if(HL7_REORDER.equals(name)){
   			if(transflag){
   				action(TRANS_REORDER);
   			}   			
   		}
   		else if(HL7_MINOCCURS.equals(name)){
   			// Segment is tested before loop, although a segment inside a loop already has loopflag
   			// false because segmentLevel > 0.
   			if(segflag){
   				action(SEG_MINOCCURS);
   			}
   			else if(loopflag){
   				action(LOOP_MINOCCURS);
   			}
   		}
   		else if(HL7_MAXOCCURS.equals(name)){
   			if(segflag){
   				action(SEG_MAXOCCURS);
   			}
   			else if(loopflag){
   				action(LOOP_MAXOCCURS);
   			}
   		}
   		else if(HL7_SEQ.equals(name)){
   			// Fields keep their order in Position, not Sequence, so a Sequence directly under a
   			// Field matches no branch.
   			if(segflag){
   				action(SEG_SEQUENCE);
   			}
   			else if(loopflag){
   				action(LOOP_SEQUENCE);
   			}
   			else if(compflag){
   				action(COMP_SEQUENCE);
   			}
   			else if(subcompflag){
   				action(SUBCOMP_SEQUENCE);
   			}
   		}
   		else if(HL7_POSITION.equals(name)){
   			if(fldflag){
   				action(FLD_POS);
   			}   			
   		}
   		else if(HL7_OPTIONALITY.equals(name)){
   			if(fldflag){
				action(FLD_OPT);
			}
   		}
   		else if(HL7_MAXLEN.equals(name)){
   			if(fldflag){
				action(FLD_MAXLEN);
			}
   		}

   		isCharacters = false;
   }
   
   /**
    * These override DefaultHandler's error callbacks with empty bodies, so the handler itself
    * neither reports nor rethrows the exceptions passed to them.
    */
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
    * Property codes act on the current node of their kind and rely on that kind's START having run
    * first; otherwise the field is null or still points at the previous node.
    */
   protected void action(byte ID)
   {   
   	switch(ID){
	   	case LOOP_START:            			  
        		loop = new Loop();
	        	break;
    	case LOOP_ID:
	    		loop.setID(charvalue); 
    	    	break;   
       	case LOOP_NAME:
	    		loop.setName(charvalue); 
    	   		break;
       	case LOOP_MINOCCURS:
	    		loop.setMinOccurs(charvalue);  
    	   		break;    
       	case LOOP_MAXOCCURS:
	    		loop.setMaxOccurs(charvalue); 
    	    	break;
       	// A loop is attached to its parent, and pushed as the innermost open loop, only when its
       	// Sequence closes. Child segments or loops that appear before that Sequence go to the
       	// enclosing container. Each LOOP_END pops one entry, so a loop needs exactly one Sequence
       	// to keep the stack balanced; removeLast on an empty LinkedList throws
       	// NoSuchElementException.
       	case LOOP_SEQUENCE:
	    		loop.setSeq(charvalue); 
	    		
	    		if(loopList.size()==0){
	    			hl7doc.addSegment(loop);	    			  	    			   	    		
	    		}
	    		else{
	    			// Read before the push below, the last entry is the enclosing loop, not this
	    			// one.
	    			Loop lp = (Loop)loopList.getLast();
	    			lp.addSeg(loop);
	    		}
	    		
	    		loopList.addLast(loop);
    	    	break;
       	case LOOP_END:
	    		loopList.removeLast();
    	    	break;
       	case SEG_START:            			  
        		segment = new Segment();
	        	break;
    	case SEG_ID:
	    		segment.setID(charvalue); 
    	    	break;   
       	case SEG_NAME:
	    		segment.setName(charvalue); 
    	   		break;
       	case SEG_MINOCCURS:
	    		segment.setMinOccurs(charvalue);  
    	   		break;    
       	case SEG_MAXOCCURS:
	    		segment.setMaxOccurs(charvalue); 
    	    	break;
       	case SEG_SEQUENCE:
	    		segment.setSeq(charvalue); 
	    		break;
	    case SEG_END:
	    		// A finished segment goes to the innermost open loop, or to the top-level list
	    		// when no loop is open.
	    		if(loopList.size()==0){
	    			hl7doc.addSegment(segment);	    			 	    		
	    		}
	    		else{
	    			Loop lp = (Loop)loopList.getLast();
	    			lp.addSeg(segment);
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
       	case FLD_POS:
	    		field.setPosition(charvalue); 
    	   		break;
       	case FLD_OPT:
    				field.setOptionality(charvalue); 	    			
    		    	break;
       	case FLD_DATATYPE:
    				field.setDataType(charvalue);  
    		    	break;
       	case FLD_MAXLEN:
    				field.setMaxLength(charvalue);
    		    	break;
      	case FLD_VALUE:
    				field.setValue(charvalue); 
    		   		break;
       	case FLD_REP:
    				field.setRepetition(charvalue); 
    		   		break;    		   		
    	case FLD_END:
	    		// The field is added to the segment most recently started, which is the one still
	    		// open.
	    		segment.addField(field);
    	    	break;
    	case COMP_START:            			  
        		comp = new Comp();
	        	break;
    	case COMP_DATATYPE:            			  
        		comp.setDataType(charvalue);
	        	break;
    	case COMP_SEQUENCE:            			  
        		comp.setSeq(charvalue);
	        	break;
    	case COMP_NAME:            			  
        		comp.setName(charvalue);
	        	break;
    	case COMP_VALUE:            			  
        		comp.setValue(charvalue);
	        	break;
    	case COMP_END:
	    		// Components go to the current field and subcomponents to the current component,
	    		// in document order.
	    		field.addComp(comp);
    	    	break;
    	case SUBCOMP_START:            			  
        		subcomp = new SubComp();
	        	break;
    	case SUBCOMP_DATATYPE:            			  
        		subcomp.setDataType(charvalue);
	        	break;
    	case SUBCOMP_SEQUENCE:            			  
        		subcomp.setSeq(charvalue);
	        	break;
    	case SUBCOMP_NAME:            			  
        		subcomp.setName(charvalue);
	        	break;
    	case SUBCOMP_VALUE:            			  
        		subcomp.setValue(charvalue);
	        	break;
    	case SUBCOMP_END:
	    		comp.addSubComp(subcomp);
    	    	break;
    	case TRANS_ID:
	    		// Transaction properties are written directly onto the root document.
	    		hl7doc.setID(charvalue);     	    	
	    		break;   	    	
       	case TRANS_NAME:
	    		hl7doc.setName(charvalue);
    	    	break;
    	case TRANS_STANDARD:
	    		hl7doc.setStandard(charvalue);
    	    	break;   	    	
    	case TRANS_STDVERSION:
	    		hl7doc.setVersion(charvalue);     	    	
	    		break;
    	case TRANS_REORDER:
	    		hl7doc.setReorder(charvalue);     	    	
	    		break;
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
	    		// Version sets both the stored version and the new version from the same text.
	    		schemaprop.setVersion(charvalue);
	    		schemaprop.setNewVersion(charvalue);     	    	
	    		break;
	    case DOC_SCHEMA_CDATE:
	    		// The date text is passed as a String through Tools.GMT2Local before it is stored.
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
    	}
    }
 
   
	/**
	 * index is the row number of the table that getNodeValues builds for the same node type. For
	 * example, Field row 3 is Position, and index 3 sets Position. An unknown index or node type
	 * changes nothing.
	 */
	public void setNodeValue(Object node, int index, String value)
	{    	
		if(node instanceof HL7Doc){
			// The local variable shadows the hl7doc field inside this branch.
			HL7Doc hl7doc = (HL7Doc)node;
			if(index==0){
				hl7doc.setID(value);
			}
			else if(index==1){
				hl7doc.setName(value);
			}
			else if(index==2){
				hl7doc.setStandard(value);
			}
			else if(index==3){
				hl7doc.setVersion(value);
			}
			else if(index==4){
				hl7doc.setReorder(value);
			}
    	}
    	else if(node instanceof Loop){
    		Loop loop = (Loop)node;
    		if(index==0){
				loop.setID(value);
			}
			else if(index==1){
				loop.setName(value);
			}
			else if(index==2){
				loop.setSeq(value);
			}
			else if(index==3){
				loop.setMinOccurs(value);
			}
			else if(index==4){
				loop.setMaxOccurs(value);
			}
    	}
    	else if(node instanceof Segment){
    		Segment seg = (Segment)node;
    		if(index==0){
				seg.setID(value);
			}
			else if(index==1){
				seg.setName(value);
			}
			else if(index==2){
				seg.setSeq(value);
			}
			else if(index==3){
				seg.setMinOccurs(value);
			}
			else if(index==4){
				seg.setMaxOccurs(value);
			}
    	}
    	else if(node instanceof Field){    		    		
    		Field fld = (Field)node;
    		if(index==0){
				fld.setID(value);
			}
			else if(index==1){
				fld.setName(value);
			}
			else if(index==2){
				fld.setDataType(value);
			}
			else if(index==3){
				fld.setPosition(value);
			}
			else if(index==4){
				fld.setOptionality(value);
			}
			else if(index==5){
				fld.setMaxLength(value);
			}
			else if(index==6){
				fld.setRepetition(value);
			}
			else if(index==7){
				fld.setValue(value);
			}    		
    	}
    	else if(node instanceof Comp){    		    		
    		Comp comp = (Comp)node;
    		if(index==0){
				comp.setDataType(value);
			}
			else if(index==1){
				comp.setName(value);
			}			
			else if(index==2){
				comp.setSeq(value);
			}			
			else if(index==3){
				comp.setValue(value);
			}
    	}
    	else if(node instanceof SubComp){
    		SubComp subcomp = (SubComp)node;
    		if(index==0){
				subcomp.setDataType(value);
			}
			else if(index==1){
				subcomp.setName(value);
			}			
			else if(index==2){
				subcomp.setSeq(value);
			}			
			else if(index==3){
				subcomp.setValue(value);
			}
    	}
	}
	
	/**
	 * Removes child from parent's list, then renumbers sequences across the whole document,
	 * starting at 1. The one-element array lets resetSeq advance the counter in place.
	 */
	public void removeNode(Object parent, Object child)
	{
		if(parent instanceof HL7Doc){
			HL7Doc hl7doc = (HL7Doc)parent;
			hl7doc.removeSegment(child);
    	}
    	else if(parent instanceof Loop){
    		Loop loop = (Loop)parent;
    		loop.removeSeg(child);
    	}
    	else if(parent instanceof Segment){
    		Segment seg = (Segment)parent;    		
    		seg.removeField(child);
    	} 
    	else if(parent instanceof Field){    		
    		Field fld = (Field)parent;
    		fld.removeComp(child);
    	} 
    	else if(parent instanceof Comp){
    		Comp comp = (Comp)parent;
    		comp.removeSubComp(child);
    	}
    	
    	int[] count = new int[1];
    	count[0] = 1;
    	// Renumbering always starts from this parser's own document, whichever node was passed as
    	// parent.
    	this.hl7doc.resetSeq(this.hl7doc.getSegList(),count);
	}					  	
	
	/**
	 * Inserts child at index pos in parent's list, then renumbers the whole document from 1, as
	 * removeNode does.
	 */
	public void addNode(Object parent, Object child, int pos)
	{
		if(parent instanceof HL7Doc){
			HL7Doc doc = (HL7Doc)parent;			
			doc.insertSegment(pos, child);
    	}
    	else if(parent instanceof Loop){
    		Loop loop = (Loop)parent;			
			loop.insertSeg(pos, child);
    	}
    	else if(parent instanceof Segment){
    		Segment seg = (Segment)parent;    		
    		seg.insertField(pos, child);
    	} 
    	else if(parent instanceof Field){    		
    		Field fld = (Field)parent;
    		fld.insertComp(pos, child);
    	} 
    	else if(parent instanceof Comp){
    		Comp comp = (Comp)parent;
    		comp.insertSubComp(pos, child);
    	}			
    	int[] count = new int[1]; count[0] = 1;
		hl7doc.resetSeq(hl7doc.getSegList(), count);		
	}
	
	/**
	 * Inserts child directly after sibling, or at the front when sibling is null. For example, a
	 * sibling at position 2 puts the child at 3. Renumbering follows as in the other edits.
	 */
	public void addNode(Object parent, Object sibling, Object child)
	{
		if(parent instanceof Loop){
			Loop loop = (Loop)parent;			
			if(sibling==null){
				loop.insertSeg(0, child);
			}
			else if(sibling!=null){
				int index = loop.getSiblingPos(sibling);
				loop.insertSeg(index+1, child);
			}
    	}
    	else if(parent instanceof HL7Doc){
    		HL7Doc doc = (HL7Doc)parent;
	    	if(sibling==null){
				doc.insertSegment(0, child);
			}
			else if(sibling!=null){
				int index = doc.getSiblingPos(sibling);
				doc.insertSegment(index+1,child);
			}
			
    	}
    	else if(parent instanceof Segment){
    		Segment seg = (Segment)parent;
    		if(sibling==null){
				seg.insertField(0, child);
			}
			else if(sibling!=null){
				int index = seg.getSiblingPos(sibling);
				seg.insertField(index+1, child);
			}
    	} 
    	else if(parent instanceof Field){    		
    		Field fld = (Field)parent;
    		if(sibling==null){
				fld.insertComp(0, child);
			}
			else if(sibling!=null){
				int index = fld.getSiblingPos(sibling);
				fld.insertComp(index+1, child);
			}
    	} 
    	else if(parent instanceof Comp){
    		Comp comp = (Comp)parent;
    		if(sibling==null){
				comp.insertSubComp(0, child);
			}
			else if(sibling!=null){
				int index = comp.getSiblingPos(sibling);
				comp.insertSubComp(index+1, child);
			}
    	}			
    	int[] count = new int[1]; count[0] = 1;
		hl7doc.resetSeq(hl7doc.getSegList(), count);		
	}
		
	/**
	 * Returns five label/value rows, with labels from resources and uppercased except the ID
	 * label. Rows 0 to 4 match the indexes used by setNodeValue for an HL7Doc.
	 */
	public Object[][] getDocProps()
	{
		Object[][] data = new Object[5][2];		
		data[0][0] = Tools.getResString("schema.tag.id");
		data[1][0] = Tools.getResString("schema.tag.name").toUpperCase();
		data[2][0] = Tools.getResString("schema.tag.std").toUpperCase();
		data[3][0] = Tools.getResString("schema.tag.stdversion").toUpperCase();		
		data[4][0] = Tools.getResString("schema.tag.allowreorder").toUpperCase();
		data[0][1] = hl7doc.getID();
		data[1][1] = hl7doc.getName();
		data[2][1] = hl7doc.getStandard();
		data[3][1] = hl7doc.getVersion();
		data[4][1] = hl7doc.getReorder();
		return data;
	}	
	
	/**
	 * Builds the label/value table for one node, or returns null for an unknown type. A Value row
	 * appears only at leaves: a Field without components gets 8 rows instead of 7, and a Comp
	 * without subcomponents gets 4 instead of 3.
	 */
	public Object[][] getNodeValues(Object node)
	{
		Object[][] data = null;
		
		if(node instanceof HL7Doc){
			data = getDocProps();			 			 			 	
    	}
    	else if(node instanceof Loop){
    		Loop loop = (Loop)node;
    		data = new Object[5][2];			
    		data[0][0] = Tools.getResString("schema.tag.id");  			
			data[1][0] = Tools.getResString("schema.tag.name").toUpperCase(); 			
			data[2][0] = Tools.getResString("schema.tag.seq2").toUpperCase();
			data[3][0] = Tools.getResString("schema.tag.minoccurs").toUpperCase();			
			data[4][0] = Tools.getResString("schema.tag.maxoccurs").toUpperCase();
			data[0][1] = loop.getID();
			data[1][1] = loop.getName();
			data[2][1] = loop.getSeq();
			data[3][1] = loop.getMinOccurs();
			data[4][1] = loop.getMaxOccurs();
    	}
    	else if(node instanceof Segment){
    		Segment seg = (Segment)node;
    		data = new Object[5][2];			
    		data[0][0] = Tools.getResString("schema.tag.id");  			
			data[1][0] = Tools.getResString("schema.tag.name").toUpperCase(); 			
			data[2][0] = Tools.getResString("schema.tag.seq2").toUpperCase();
			data[3][0] = Tools.getResString("schema.tag.minoccurs").toUpperCase();			
			data[4][0] = Tools.getResString("schema.tag.maxoccurs").toUpperCase();
			data[0][1] = seg.getID();
			data[1][1] = seg.getName();
			data[2][1] = seg.getSeq();
			data[3][1] = seg.getMinOccurs();
			data[4][1] = seg.getMaxOccurs();
    	}
    	else if(node instanceof Field){    		
    		Field field = (Field)node;
    		if(field.getCompList().size()==0){
    			data = new Object[8][2];
    		}
    		else{
    			data = new Object[7][2];
    		}			
			data[0][0] = Tools.getResString("schema.tag.item").toUpperCase(); 			
			data[1][0] = Tools.getResString("schema.tag.name").toUpperCase(); 			
			data[2][0] = Tools.getResString("schema.tag.dt").toUpperCase(); 
			// This row is labelled with the seq2 resource but shows the field's Position.
			data[3][0] = Tools.getResString("schema.tag.seq2").toUpperCase();			
			data[4][0] = Tools.getResString("schema.tag.opt").toUpperCase(); 			
			data[5][0] = Tools.getResString("schema.tag.len2").toUpperCase();
			data[6][0] = Tools.getResString("schema.tag.repeat").toUpperCase();
			if(field.getCompList().size()==0){
				data[7][0] = Tools.getResString("schema.tag.value").toUpperCase();
			}
			data[0][1] = field.getID();
			data[1][1] = field.getName();
			data[2][1] = field.getDataType();
			data[3][1] = field.getPosition();
			data[4][1] = field.getOptionality();
			data[5][1] = field.getMaxLength();
			data[6][1] = field.getRepetition();			
			if(field.getCompList().size()==0){
				data[7][1] = field.getValue();
			}
    	}
    	else if(node instanceof Comp){    		    		
    		Comp comp = (Comp)node;
    		if(comp.getSubCompList().size()==0){
    			data = new Object[4][2];
    		}
    		else{
    			data = new Object[3][2];
    		}
    		
			data[0][0] = Tools.getResString("schema.tag.dt").toUpperCase(); 
			data[1][0] = Tools.getResString("schema.tag.name").toUpperCase(); 
			data[2][0] = Tools.getResString("schema.tag.seq2").toUpperCase(); 
			if(comp.getSubCompList().size()==0){
				data[3][0] = Tools.getResString("schema.tag.value").toUpperCase();
			}
			data[0][1] = comp.getDataType();
			data[1][1] = comp.getName();
			data[2][1] = comp.getSeq();			
			if(comp.getSubCompList().size()==0){
				data[3][1] = comp.getValue();
			}
    	}
    	else if(node instanceof SubComp){
    		SubComp subcomp = (SubComp)node;
    		data = new Object[4][2];			
			data[0][0] = Tools.getResString("schema.tag.dt").toUpperCase(); 
			data[1][0] = Tools.getResString("schema.tag.name").toUpperCase(); 
			data[2][0] = Tools.getResString("schema.tag.seq2").toUpperCase();
			data[3][0] = Tools.getResString("schema.tag.value").toUpperCase();
			data[0][1] = subcomp.getDataType();
			data[1][1] = subcomp.getName();
			data[2][1] = subcomp.getSeq();
			data[3][1] = subcomp.getValue();
    	}	
    	return data;
	}
	
	/**
	 * Returns one row per top-level entry: its 1-based number, ID and name. It casts every entry
	 * to Segment, so the list must hold no loops. colLength must be at least 3, and any extra
	 * columns stay null.
	 */
	public Object[][] getLibSegData(int colLength)
	{
		Object obj = null;
		Object[][] data = new Object[hl7doc.getSegList().size()][colLength];
		
		for(int i=0;i<hl7doc.getSegList().size();i++){
			Segment seg = (Segment)hl7doc.getSegList().get(i);						
			data[i][0] = new Integer(i+1); 
			data[i][1] = seg.getID();
			data[i][2] = seg.getName();
		}
		return data;
	}
	
	/**
	 * Flattens the tree depth-first into rows sized by getTotalCount, which must equal the number
	 * of segments and loops at every depth. Example: [MSH, Loop A [PID, PV1], OBX] gives rows 1
	 * "S.MSH", 2 "L.A", 3 "S.[A]PID", 4 "S.[A]PV1" and 5 "S.OBX". Each node gets its parent (null
	 * at top level) and 0-based row index, and segtable maps each row number, such as "2", to its
	 * node.
	 */
	public Object[][] getSchemaSegData(int colLength)
	{
		// Cleared first so that rows from an earlier, larger tree do not remain.
		segtable.clear();
		Object obj = null;
		Object[][] data = new Object[hl7doc.getTotalCount()][colLength];
		int[] count = new int[1]; count[0] = 0;
		
		for(int i=0;i<hl7doc.getSegList().size();i++){			
			obj = hl7doc.getSegList().get(i);
			if(obj instanceof Segment){
				Segment seg = (Segment)obj;
				seg.setParent(null); seg.setIndex(count[0]);
				data[count[0]][0] = new Integer(count[0]+1);
				data[count[0]][1] = "S."+seg.getID();
				data[count[0]][2] = Boolean.FALSE;
				segtable.put(data[count[0]][0].toString(),seg);
			}
			else{
				Loop loop = (Loop)obj;
				loop.setParent(null); loop.setIndex(count[0]);
				data[count[0]][0] = new Integer(count[0]+1);				
				data[count[0]][1] = "L."+loop.getID();
				data[count[0]][2] = Boolean.FALSE;
				segtable.put(data[count[0]][0].toString(),loop);
				getLoopData(loop,loop.getID(),count,data);
			}
			// Moves past this entry. getLoopData has already advanced the shared counter for every
			// node nested inside it, so the next top-level entry lands on the following free row.
			count[0]++;	
		}
		
		return data;
	}
	
	/**
	 * count is shared with the caller. It is raised before each child is written, so the children
	 * take the rows directly after their loop. lname builds the bracketed path: in Loop A > Loop
	 * B, B is shown as "L.[A]B" and its segment X as "S.[A.B]X".
	 */
	private void getLoopData(Loop loop, String lname, int[] count, Object[][] data)
	{
		Object obj = null;
		
		for(int i=0;i<loop.getSegList().size();i++){
			count[0]++;
			obj = loop.getSegList().get(i);
			if(obj instanceof Segment){
				Segment seg = (Segment)obj;
				seg.setParent(loop); seg.setIndex(count[0]);
				data[count[0]][0] = new Integer(count[0]+1);
				data[count[0]][1] = "S.["+lname+"]"+seg.getID();
				data[count[0]][2] = Boolean.FALSE;
				segtable.put(data[count[0]][0].toString(),seg);				
			}	
			else{
				Loop lp = (Loop)obj;
				lp.setParent(loop); lp.setIndex(count[0]);
				data[count[0]][0] = new Integer(count[0]+1);
				data[count[0]][1] = "L.["+lname+"]"+lp.getID();
				data[count[0]][2] = Boolean.FALSE;
				segtable.put(data[count[0]][0].toString(),lp);
				getLoopData(lp,lname+"."+lp.getID(),count,data);
			}							
		}		
	}
	
	/**
	 * Lists the fields of the top-level segment at index: ID, name, data type and maximum length
	 * in columns 0 to 3. Entries that are not Field leave their row null, and the entry at index
	 * must be a Segment.
	 */
	public Object[][] getLibFldData(int colLength, int index)
	{
		Object[][] data = null;
		Segment seg = (Segment)hl7doc.getSegList().get(index);
		
		data = new Object[seg.getFieldList().size()][colLength];
		
		Object obj = null;		
		
		for(int i=0;i<seg.getFieldList().size();i++){
			obj = seg.getFieldList().get(i);
			if(obj instanceof Field){
				Field ele = (Field)obj;										
				data[i][0] = ele.getID(); 
				data[i][1] = ele.getName();
				data[i][2] = ele.getDataType();
				data[i][3] = ele.getMaxLength();
			}
		}
		return data;
	}		

	public Segment getCopySegment(int index)
	{
		Segment seg = (Segment)hl7doc.getSegList().get(index);		
		// Returns a clone of the segment; how deep the copy goes depends on Segment.clone.
		return (Segment)seg.clone();
	}
	
	public void removeAllNodes()
	{	
		// Empties only the top-level list; schemaprop and segtable are left as they are.
		hl7doc.getSegList().clear();
	}
	
	public Hashtable getSegTable()
	{
		// Reflects the most recent getSchemaSegData call, and stays empty until that method runs.
		return segtable;
	}
	
	public HL7Doc getDoc()
	{
		return hl7doc;
	}
	
	public SchemaProp getSchemaProp()
	{
		return schemaprop;
	}
}

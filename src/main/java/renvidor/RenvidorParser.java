package renvidor;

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
 * SAX handler that builds a RenvidorDoc tree and a SchemaProp from Renvidor schema XML. The
 * document holds Loops and Segments, Loops hold Loops and Segments, Segments hold Elements and
 * Composites, and Composites hold Elements. The public methods after parsing read and edit that
 * tree.
 */
public class RenvidorParser extends DefaultHandler
{
   /**
    * Tag names are matched against the qualified name argument of the SAX callbacks; the factory
    * is not made namespace-aware, so a prefixed tag would not match any of them.
    */
   private static final String REN_TITLE = "Title";
   private static final String REN_SUBJECT = "Subject";
   private static final String REN_AUTHORNAME = "AuthorName";
   private static final String REN_TPARTNER = "TradingPartner";
   private static final String REN_VERSION = "Version";
   private static final String REN_CDATE = "CreationDate";
   private static final String REN_LDATE = "LastModified";
   private static final String REN_ITYPE = "IndustryType";
   private static final String REN_DESC = "Description";

   private static final String REN_TRANS = "Transaction";
   private static final String REN_STANDARD = "Standard";
   private static final String REN_GROUPID = "GroupID";
   private static final String REN_STDVERSION = "StdVersion";

   private static final String REN_LOOP = "Loop";
   private static final String REN_SEGMENT = "Segment";
   private static final String REN_COMPOSITE = "Composite";
   private static final String REN_ELEMENT = "Element";

   private static final String REN_ID = "ID";
   private static final String REN_NAME = "Name";
   private static final String REN_SEQ = "Sequence";
   private static final String REN_REQ = "Requirement";
   private static final String REN_COUNT = "Count";
   private static final String REN_MAXUSE = "MaxUse";
   private static final String REN_DATATYPE = "DataType";
   private static final String REN_LEN = "Length";
   private static final String REN_FV = "FV";
   private static final String REN_VALUE = "Value";

   /**
    * Text of the last leaf element; emptied at each start tag.
    */
   private StringBuffer charvalue = new StringBuffer();
   /**
    * True between the Transaction start and end tags; top-level ID, Name, Standard, GroupID and
    * StdVersion are taken only while it is set.
    */
   private boolean transflag = false;

   private SchemaProp schemaprop;
   /**
    * Root of the tree; objects opened while nodeList is empty become its direct children.
    */
   private RenvidorDoc renvidordoc;
   // Open Loop, Segment, Composite and Element objects; the last entry is the innermost one.
   private LinkedList nodeList;

   public RenvidorParser(String f)
   {
      nodeList = new LinkedList();
      renvidordoc = new RenvidorDoc();
      schemaprop = new SchemaProp();
      try
      {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         // With validation off, the handler alone decides what each tag means, and tags it does
         // not know are passed over.
         spf.setValidating(false);
         // external entities are not resolved
         spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser parser = spf.newSAXParser();
         // The prefix is 13 characters long, which is why getContent starts the repository path at
         // index 13.
         if (f.startsWith("xmldb:ref:///"))
         {
            byte[] content = getContent(f);
            // A failed repository read has already been reported by getContent, so the constructor
            // just returns, leaving an empty document and empty properties.
            if (content == null)
               return;
            ByteArrayInputStream stream = new ByteArrayInputStream(content);
            parser.parse(new InputSource(stream), this);
         }
         else
         {
            // Any other string is opened as a local file path; a missing file raises an
            // IOException, reported below.
            FileInputStream stream = new FileInputStream(f);
            parser.parse(new InputSource(stream), this);
         }
      }
      catch (ParserConfigurationException e)
      {
         // Every failure is only shown in a dialog naming the file; nothing is rethrown, so the
         // caller gets a parser whose tree holds what was built before the failure.
         Object[] arguments =
            {e.getMessage(), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in RenvidorParser", JOptionPane.ERROR_MESSAGE);
      }
      catch (SAXParseException e)
      {
         // Parse errors also pass the line and column where the parser stopped, as MessageFormat
         // arguments 1 and 2, with the file name as argument 3.
         Object[] arguments =
            {e.getMessage(), new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "SAXParseException in RenvidorParser", JOptionPane.ERROR_MESSAGE);
      }
      catch (SAXException e)
      {
         Object[] arguments =
            {e.getMessage(), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "SAXException in RenvidorParser", JOptionPane.ERROR_MESSAGE);
      }
      catch (IOException e)
      {
         Object[] arguments =
            {e.getMessage(), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "IOException in RenvidorParser", JOptionPane.ERROR_MESSAGE);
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
         // The repository is opened as a file-system repository whose database is the path part of
         // the reference.
         rm.setRepositoryType("FILESYSTEM");
         String conString = "Database=";
         conString += path;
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
    * Builds no parser; only the tree lookup and edit methods work on doc.
    */
   public RenvidorParser(RenvidorDoc doc)
   {
      // nodeList stays null here, so the SAX callbacks must not be driven through this instance.
      this.renvidordoc = doc;
      schemaprop = new SchemaProp();
   }

   /**
    * SAX may deliver one text node in several calls, so the pieces are appended and read whole at
    * the end tag.
    */
   public void characters(char[] ch, int start, int length) throws SAXException
   {
      charvalue.append(ch, start, length);
   }

   public void startElement(String uri, String localname, String name, Attributes attributes) throws SAXException
   {
      // Clearing here means an end tag sees only the text since the last start tag: for
      // <Segment><ID>N1</ID>, the ID end tag sees "N1" and not the whitespace before it.
      charvalue.delete(0, charvalue.length());
      Object node = null;
      // Transaction only sets the flag and is not pushed, so objects inside it land on the
      // document; any tag that is not a container creates nothing and is left to endElement.
      if (REN_TRANS.equals(name))
         transflag = true;
      else if (REN_LOOP.equals(name))
         node = new Loop();
      else if (REN_SEGMENT.equals(name))
         node = new Segment();
      else if (REN_COMPOSITE.equals(name))
         node = new Composite();
      else if (REN_ELEMENT.equals(name))
         node = new Element();
      if (node == null)
         return;
      // Each object goes to the end of the innermost open container, or to the document.
      if (nodeList.size() == 0)
         renvidordoc.addSegment(node);
      else
      {
         Object parent = nodeList.getLast();
         // An object opened inside an Element matches no branch, so it is attached nowhere but is
         // still pushed, which keeps the pops in step with the end tags.
         if (parent instanceof Loop)
            ((Loop)parent).addSegment(node);
         else if (parent instanceof Segment)
            ((Segment)parent).addElement(node);
         else if (parent instanceof Composite)
            ((Composite)parent).addElement(node);
      }
      // Pushed after attaching, so text tags read until its end tag are applied to this object
      // through setValue.
      nodeList.addLast(node);
   }

   public void endElement(String uri, String localname, String name) throws SAXException
   {
      // Schema property tags are tested before the open-object check, so a Title, Version or
      // Description tag is taken as a schema property wherever it appears, even inside a Segment.
      if (REN_TRANS.equals(name))
         transflag = false;
      else if (REN_LOOP.equals(name) || REN_SEGMENT.equals(name) || REN_COMPOSITE.equals(name) || REN_ELEMENT.equals(name))
         nodeList.removeLast();
      else if (REN_TITLE.equals(name))
         schemaprop.setTitle(charvalue);
      else if (REN_SUBJECT.equals(name))
         schemaprop.setSubject(charvalue);
      else if (REN_AUTHORNAME.equals(name))
         schemaprop.setAuthorName(charvalue);
      else if (REN_TPARTNER.equals(name))
         schemaprop.setTradingPartner(charvalue);
      else if (REN_VERSION.equals(name))
      {
         // The same buffer fills both values, so the current and the new version start with the
         // same text.
         schemaprop.setVersion(charvalue);
         schemaprop.setNewVersion(charvalue);
      }
      else if (REN_CDATE.equals(name))
         schemaprop.setCreationDate(Tools.GMT2Local(charvalue.toString()));
      else if (REN_LDATE.equals(name))
         schemaprop.setLastModified(Tools.GMT2Local(charvalue.toString()));
      else if (REN_ITYPE.equals(name))
         schemaprop.setIndustryType(charvalue);
      else if (REN_DESC.equals(name))
         schemaprop.setDescription(charvalue);
      else if (nodeList.size() == 0)
      {
         // Outside any open object, text tags count only inside Transaction and are dropped
         // elsewhere. StdVersion fills the document's version, since a plain Version tag is taken
         // by the schema branch above and never reaches here.
         if (!transflag)
            return;
         if (REN_ID.equals(name))
            renvidordoc.setID(charvalue);
         else if (REN_NAME.equals(name))
            renvidordoc.setName(charvalue);
         else if (REN_STANDARD.equals(name))
            renvidordoc.setStandard(charvalue);
         else if (REN_GROUPID.equals(name))
            renvidordoc.setGroupID(charvalue);
         else if (REN_STDVERSION.equals(name))
            renvidordoc.setVersion(charvalue);
      }
      else
         setValue(nodeList.getLast(), name, charvalue);
   }

   /**
    * Sets the leaf element tag on the innermost open object; tags the object does not have are
    * dropped.
    */
   private void setValue(Object node, String tag, StringBuffer value)
   {
      // value is the parser's shared charvalue, cleared at the next start tag, so each setter must
      // copy the text rather than keep the buffer.
      if (node instanceof Loop)
      {
         Loop loop = (Loop)node;
         // A Loop takes no Name, so a Name tag inside a Loop is discarded; Count is read only for
         // Loops and MaxUse only for Segments.
         if (REN_ID.equals(tag))
            loop.setID(value);
         else if (REN_SEQ.equals(tag))
            loop.setSeq(value);
         else if (REN_REQ.equals(tag))
            loop.setRequired(value);
         else if (REN_COUNT.equals(tag))
            loop.setCount(value);
      }
      else if (node instanceof Segment)
      {
         Segment seg = (Segment)node;
         if (REN_ID.equals(tag))
            seg.setID(value);
         else if (REN_NAME.equals(tag))
            seg.setName(value);
         else if (REN_SEQ.equals(tag))
            seg.setSeq(value);
         else if (REN_REQ.equals(tag))
            seg.setRequired(value);
         else if (REN_MAXUSE.equals(tag))
            seg.setMaxUse(value);
      }
      else if (node instanceof Composite)
      {
         Composite comp = (Composite)node;
         if (REN_ID.equals(tag))
            comp.setID(value);
         else if (REN_NAME.equals(tag))
            comp.setName(value);
         else if (REN_SEQ.equals(tag))
            comp.setSeq(value);
         else if (REN_REQ.equals(tag))
            comp.setRequired(value);
      }
      else if (node instanceof Element)
      {
         // Only Elements take DataType, Length, FV and Value.
         Element ele = (Element)node;
         if (REN_ID.equals(tag))
            ele.setID(value);
         else if (REN_NAME.equals(tag))
            ele.setName(value);
         else if (REN_SEQ.equals(tag))
            ele.setSeq(value);
         else if (REN_REQ.equals(tag))
            ele.setRequired(value);
         else if (REN_DATATYPE.equals(tag))
            ele.setDataType(value);
         else if (REN_LEN.equals(tag))
            ele.setLen(value);
         else if (REN_FV.equals(tag))
            ele.setFV(value);
         else if (REN_VALUE.equals(tag))
            ele.setValue(value);
      }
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
 * Rows are label and value pairs. Row order (ID, Name, Standard, GroupID, Version) is the index
 * that setNodeValue uses for a RenvidorDoc.
 */
public Object[][] getDocProps()
{
	// Labels come from the resource bundle, values straight from the document getters.
	Object[][] data = new Object[5][2];
	data[0][0] = Tools.getResString("schema.tag.id");
	data[1][0] = Tools.getResString("schema.tag.name");
	data[2][0] = Tools.getResString("schema.tag.std");
	data[3][0] = Tools.getResString("schema.tag.groupid");
	data[4][0] = Tools.getResString("schema.tag.stdversion");
	data[0][1] = renvidordoc.getID();
	data[1][1] = renvidordoc.getName();
	data[2][1] = renvidordoc.getStandard();
	data[3][1] = renvidordoc.getGroupID();
	data[4][1] = renvidordoc.getVersion();
	return data;
}
/**
 * Returns null for node types not listed. The rows hold the requirement at 2 for a Loop and at 3
 * for the others, as the editor's combo boxes expect; an Element's value is row 7.
 */
public Object[][] getNodeValues(Object node)
{
	Object[][] data = null;
	if (node instanceof RenvidorDoc)
		data = getDocProps();
	else if (node instanceof Loop)
	{
		Loop loop = (Loop)node;
		// The Loop's fourth row carries the max-use label but shows getCount; setNodeValue writes
		// row 3 back with setCount, so the two stay paired.
		data = new Object[4][2];
		data[0][0] = Tools.getResString("schema.tag.id");
		data[1][0] = Tools.getResString("schema.tag.seq");
		data[2][0] = Tools.getResString("schema.tag.req");
		data[3][0] = Tools.getResString("schema.tag.maxuse");
		data[0][1] = loop.getID();
		data[1][1] = loop.getSeq();
		// The requirement is turned into text with String.valueOf, so the table cell holds its
		// text form.
		data[2][1] = String.valueOf(loop.getRequired());
		data[3][1] = loop.getCount();
	}
	else if (node instanceof Segment)
	{
		Segment seg = (Segment)node;
		data = new Object[5][2];
		data[0][0] = Tools.getResString("schema.tag.id");
		data[1][0] = Tools.getResString("schema.tag.name");
		data[2][0] = Tools.getResString("schema.tag.seq");
		data[3][0] = Tools.getResString("schema.tag.req");
		data[4][0] = Tools.getResString("schema.tag.maxuse");
		data[0][1] = seg.getID();
		data[1][1] = seg.getName();
		data[2][1] = seg.getSeq();
		data[3][1] = String.valueOf(seg.getRequired());
		data[4][1] = seg.getMaxUse();
	}
	else if (node instanceof Composite)
	{
		Composite comp = (Composite)node;
		data = new Object[4][2];
		data[0][0] = Tools.getResString("schema.tag.id");
		data[1][0] = Tools.getResString("schema.tag.name");
		data[2][0] = Tools.getResString("schema.tag.seq");
		data[3][0] = Tools.getResString("schema.tag.req");
		data[0][1] = comp.getID();
		data[1][1] = comp.getName();
		data[2][1] = comp.getSeq();
		data[3][1] = String.valueOf(comp.getRequired());
	}
	else if (node instanceof Element)
	{
		Element ele = (Element)node;
		// Eight rows: the requirement stays at 3, followed by data type at 4, length at 5, FV at 6
		// and value at 7, the order setNodeValue follows.
		data = new Object[8][2];
		data[0][0] = Tools.getResString("schema.tag.id");
		data[1][0] = Tools.getResString("schema.tag.name");
		data[2][0] = Tools.getResString("schema.tag.seq");
		data[3][0] = Tools.getResString("schema.tag.req");
		data[4][0] = Tools.getResString("schema.tag.datatype");
		data[5][0] = Tools.getResString("schema.tag.len");
		data[6][0] = Tools.getResString("schema.tag.fixed");
		data[7][0] = Tools.getResString("schema.tag.value");
		data[0][1] = ele.getID();
		data[1][1] = ele.getName();
		data[2][1] = ele.getSeq();
		data[3][1] = String.valueOf(ele.getRequired());
		data[4][1] = ele.getDataType();
		data[5][1] = ele.getLen();
		data[6][1] = ele.getFV();
		data[7][1] = ele.getValue();
	}
	return data;
}
/**
 * index is a row from getNodeValues. Out-of-range indexes and other types are ignored.
 */
public void setNodeValue(Object node, int index, String value)
{
	// Each branch keeps the row numbers of the matching getNodeValues branch: for a Segment,
	// editing row 4 of the table calls setMaxUse.
	if (node instanceof Loop)
	{
		Loop loop = (Loop)node;
		if (index == 0)
			loop.setID(value);
		else if (index == 1)
			loop.setSeq(value);
		else if (index == 2)
			loop.setRequired(value);
		else if (index == 3)
			loop.setCount(value);
	}
	else if (node instanceof Segment)
	{
		Segment seg = (Segment)node;
		if (index == 0)
			seg.setID(value);
		else if (index == 1)
			seg.setName(value);
		else if (index == 2)
			seg.setSeq(value);
		else if (index == 3)
			seg.setRequired(value);
		else if (index == 4)
			seg.setMaxUse(value);
	}
	else if (node instanceof Composite)
	{
		Composite comp = (Composite)node;
		if (index == 0)
			comp.setID(value);
		else if (index == 1)
			comp.setName(value);
		else if (index == 2)
			comp.setSeq(value);
		else if (index == 3)
			comp.setRequired(value);
	}
	else if (node instanceof Element)
	{
		Element ele = (Element)node;
		if (index == 0)
			ele.setID(value);
		else if (index == 1)
			ele.setName(value);
		else if (index == 2)
			ele.setSeq(value);
		else if (index == 3)
			ele.setRequired(value);
		else if (index == 4)
			ele.setDataType(value);
		else if (index == 5)
			ele.setLen(value);
		else if (index == 6)
			ele.setFV(value);
		else if (index == 7)
			ele.setValue(value);
	}
	else if (node instanceof RenvidorDoc)
	{
		// Rows follow getDocProps, so row 4, the StdVersion value, goes to setVersion.
		RenvidorDoc doc = (RenvidorDoc)node;
		if (index == 0)
			doc.setID(value);
		else if (index == 1)
			doc.setName(value);
		else if (index == 2)
			doc.setStandard(value);
		else if (index == 3)
			doc.setGroupID(value);
		else if (index == 4)
			doc.setVersion(value);
	}
}
/**
 * Removes child from the list of the parent's type: a RenvidorDoc or Loop holds segment-level
 * children, a Segment or Composite element-level ones. Any other parent type is ignored.
 */
public void removeNode(Object parent, Object child)
{
	if (parent instanceof RenvidorDoc)
		((RenvidorDoc)parent).removeSegment(child);
	else if (parent instanceof Loop)
		((Loop)parent).removeSegment(child);
	else if (parent instanceof Segment)
		((Segment)parent).removeElement(child);
	else if (parent instanceof Composite)
		((Composite)parent).removeElement(child);
}
public void removeAllNodes()
{
	// Clears the list that getSegList returns; the schema properties are not touched.
	renvidordoc.getSegList().clear();
}
/**
 * pos is the index in the parent's child list.
 */
public void addNode(Object parent, Object child, int pos)
{
	// Dispatches on the parent's type as removeNode does; an unknown parent type adds nothing.
	if (parent instanceof RenvidorDoc)
		((RenvidorDoc)parent).insertSegment(pos, child);
	else if (parent instanceof Loop)
		((Loop)parent).insertSegment(pos, child);
	else if (parent instanceof Segment)
		((Segment)parent).insertElement(pos, child);
	else if (parent instanceof Composite)
		((Composite)parent).insertElement(pos, child);
}
/**
 * Inserts child right after sibling, or first if sibling is null.
 */
public void addNode(Object parent, Object sibling, Object child)
{
	if (parent instanceof RenvidorDoc)
	{
		RenvidorDoc doc = (RenvidorDoc)parent;
		// With children [A, B, C] and sibling B at position 1, child is inserted at 2, between B
		// and C; if getSiblingPos gives -1 for a sibling not in the list, child goes first, as for
		// null.
		doc.insertSegment(sibling == null ? 0 : doc.getSiblingPos(sibling)+1, child);
	}
	else if (parent instanceof Loop)
	{
		Loop loop = (Loop)parent;
		loop.insertSegment(sibling == null ? 0 : loop.getSiblingPos(sibling)+1, child);
	}
	else if (parent instanceof Segment)
	{
		Segment seg = (Segment)parent;
		seg.insertElement(sibling == null ? 0 : seg.getSiblingPos(sibling)+1, child);
	}
	else if (parent instanceof Composite)
	{
		Composite comp = (Composite)parent;
		comp.insertElement(sibling == null ? 0 : comp.getSiblingPos(sibling)+1, child);
	}
}
/**
 * Returns the same root the tree edits act on, not a copy.
 */
public RenvidorDoc getDoc()
{
   return renvidordoc;
}
/**
 * After the file constructor this holds the values read from the header tags; the RenvidorDoc
 * constructor leaves it freshly created.
 */
public SchemaProp getSchemaProp()
{
   return schemaprop;
}
}

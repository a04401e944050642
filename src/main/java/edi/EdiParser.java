package edi;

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
 * SAX handler that builds a GxmlDoc tree and a SchemaProp from the EDI schema XML written by
 * CreateEDISchema. The Transaction and Loops hold Loops and Segments, Segments hold Elements and
 * Composites, and Composites hold Elements. The public methods after parsing read and edit that
 * tree.
 */
public class EdiParser extends DefaultHandler
{
   /**
    * Tags inside the DocumentSchemaProperties block; propAction copies their text into schemaprop.
    */
   private static final String GXML_PROPS = "DocumentSchemaProperties";
   private static final String GXML_TITLE = "Title";
   private static final String GXML_SUBJECT = "Subject";
   private static final String GXML_AUTHORNAME = "AuthorName";
   private static final String GXML_TPARTNER = "TradingPartner";
   private static final String GXML_VERSION = "Version";
   private static final String GXML_CDATE = "CreationDate";
   private static final String GXML_LDATE = "LastModified";
   private static final String GXML_ITYPE = "IndustryType";
   private static final String GXML_DESC = "Description";

   /**
    * Structural tags. Transaction reuses gxmldoc itself, while the other four each create a new
    * node on the stack.
    */
   private static final String GXML_TRANS = "Transaction";
   private static final String GXML_STANDARD = "Standard";
   private static final String GXML_GROUPID = "GroupID";
   private static final String GXML_STDVERSION = "StdVersion";
   private static final String GXML_LOOP = "Loop";
   private static final String GXML_SEGMENT = "Segment";
   private static final String GXML_COMPOSITE = "Composite";
   private static final String GXML_ELEMENT = "Element";

   /**
    * Leaf tags whose text nodeAction copies into the innermost open node.
    */
   private static final String GXML_ID = "ID";
   private static final String GXML_NAME = "Name";
   private static final String GXML_USRREQ = "UsrRequirement";
   private static final String GXML_SEQ = "Sequence";
   private static final String GXML_COUNT = "Count";
   private static final String GXML_MAXUSE = "MaxUse";
   private static final String GXML_DATATYPE = "DataType";
   private static final String GXML_MINSIZE = "MinSize";
   private static final String GXML_MAXSIZE = "MaxSize";
   /**
    * StdCodes gives its reference as the IDREF attribute, which startElement reads, and not as
    * element text.
    */
   private static final String GXML_STDCODES = "StdCodes";
   private static final String GXML_IDREF = "IDREF";
   private static final String GXML_OPERATOR = "Operator";
   private static final String GXML_VALUE = "Value";
   private static final String GXML_DATAMASK = "Datamask";
   private static final String GXML_EXRULE = "ExtractRule";

   /**
    * Values returned by getDocType and passed to the renumbering in Segment and Composite.
    */
   public static final int DOC_X12 = 0;
   public static final int DOC_EDIFACT = DOC_X12+1;

   /**
    * The characters offered for the EDIFACT UNA separators, indexed by their ASCII code. Control
    * characters are shown by name. The schema and the code set store getAsciIndex of the value.
    */
   public static String[] ascichars = {
      "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR",
      "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB",
      "ESC", "FS", "GS", "RS", "US", " ", "!", "\"", "#", "$", "%", "&", "'", "(", ")", "*", "+",
      ",", "-", ".", "/", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ":", ";", "<", "=",
      ">", "?", "@", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
      "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "[", "\\", "]", "^", "_", "`", "a",
      "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s",
      "t", "u", "v", "w", "x", "y", "z", "{", "|", "}", "~", "DEL"};

   /**
    * Operator names in the order of the stored operator number; 6 is "like".
    */
   private static final String[] opNames = {"=", "<>", "<", "<=", ">", ">=", "like"};

   /**
    * Text read since the last start tag; the same buffer is passed to every setter.
    */
   private StringBuffer charvalue = new StringBuffer();
   /**
    * While this is set, every end tag goes to propAction, so no tag inside the properties block
    * reaches the tree.
    */
   private boolean propflag = false; // inside DocumentSchemaProperties
   /**
    * Set by nodeAction when an ExtractRule other than "Yes" is read. Nothing clears it, so a
    * single such element makes foundCode return true.
    */
   private boolean foundcode = false;

   private SchemaProp schemaprop;
   /**
    * Root of the tree. On a Transaction tag this same object is pushed, so the root's own leaf
    * tags land here.
    */
   private GxmlDoc gxmldoc;
   /**
    * Open Transaction, Loop, Segment, Composite and Element objects; the last is the innermost.
    */
   private LinkedList nodeList;

   public EdiParser(String f)
   {
      // The stack must exist before parsing, because every structural start tag pushes onto it.
      nodeList = new LinkedList();
      gxmldoc = new GxmlDoc();
      schemaprop = new SchemaProp();
      try
      {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         // Validation is off, so any DTD the file names is not used to check it.
         spf.setValidating(false);
         // external entities are not resolved
         spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser parser = spf.newSAXParser();
         // A repository reference is read into memory first. If getContent returns null, no parse
         // runs and the tree stays empty.
         if (f.startsWith("xmldb:ref:///"))
         {
            byte[] content = getContent(f);
            if (content != null)
               parser.parse(new InputSource(new ByteArrayInputStream(content)), this);
         }
         else
            parser.parse(new InputSource(new FileInputStream(f)), this);
      }
      catch (ParserConfigurationException e)
      {
         // Every failure is shown in a dialog and the constructor then returns normally. The
         // caller gets a parser holding whatever was built before the error.
         Object[] arguments = {e.getMessage(), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in EdiParser", JOptionPane.ERROR_MESSAGE);
      }
      catch (SAXParseException e)
      {
         // The line and column from the exception fill the extra placeholders of this message.
         Object[] arguments = {e.getMessage(), new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "SAXParseException in EdiParser", JOptionPane.ERROR_MESSAGE);
      }
      catch (SAXException e)
      {
         Object[] arguments = {e.getMessage(), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "SAXException in EdiParser", JOptionPane.ERROR_MESSAGE);
      }
      catch (IOException e)
      {
         Object[] arguments = {e.getMessage(), f};
         String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
         JOptionPane.showMessageDialog(null, result, "IOException in EdiParser", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Reads the document named after the last '/' from the collection between the 13-character
    * "xmldb:ref:///" prefix and that '/'.
    */
   private byte[] getContent(String f)
   {
      byte[] content = null;
      int pos = f.lastIndexOf("/");
      // A name with no slash past the start has no collection part, so nothing is read.
      if (pos <= 0)
         return null;
      String docname = f.substring(pos+1);
      String path = f.substring(13, pos);
      try
      {
         RepositoryManager rm = new RepositoryManager();
         // Only the file-system repository type is used, and Connect receives the collection path
         // as a Database= setting.
         rm.setRepositoryType("FILESYSTEM");
         ICollection coll = rm.Connect("Database=" + path);
         IDocument idoc = coll.getDocument(docname);
         // The whole document is read as bytes, and the constructor parses it from memory.
         content = idoc.getContent();
      }
      catch (RepositoryException e)
      {
         // A repository failure is shown to the user and null is returned. The constructor treats
         // null as nothing to parse.
         Object[] arguments = {e.getMessage()};
         String result = MessageFormat.format(Tools.getResString("msg.fail.conn.rep"), arguments);
         JOptionPane.showMessageDialog(null, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
      }
      return content;
   }

   /**
    * Works on a document built elsewhere, such as a new empty GxmlDoc with its standard set.
    */
   public EdiParser(GxmlDoc doc)
   {
      // No parsing runs here: the given document is used as is, schemaprop starts empty and
      // foundCode stays false.
      this.gxmldoc = doc;
      schemaprop = new SchemaProp();
   }

   public void characters(char[] ch, int start, int length) throws SAXException
   {
      // SAX may deliver one text run in several calls, so text is appended here and cleared only
      // at the next start tag.
      charvalue.append(ch, start, length);
   }

   public void startElement(String uri, String localname, String name, Attributes attributes) throws SAXException
   {
      // Clearing at every start tag means a leaf's end tag sees only that leaf's own text.
      charvalue.delete(0, charvalue.length());

      // StdCodes pushes nothing. It only copies its IDREF attribute onto the Element on top of the
      // stack.
      if (GXML_PROPS.equals(name))
         propflag = true;
      else if (GXML_TRANS.equals(name))
         nodeList.addLast(gxmldoc);
      else if (GXML_LOOP.equals(name))
         nodeList.addLast(new Loop());
      else if (GXML_SEGMENT.equals(name))
         nodeList.addLast(new Segment());
      else if (GXML_COMPOSITE.equals(name))
         nodeList.addLast(new Composite());
      else if (GXML_ELEMENT.equals(name))
         nodeList.addLast(new Element());
      else if (GXML_STDCODES.equals(name) && nodeList.getLast() instanceof Element)
         ((Element)nodeList.getLast()).setIdRef(attributes.getValue(GXML_IDREF));
   }

   /**
    * Structural end tags pop the stack. Any other end tag outside the properties block is a leaf:
    * it goes to nodeAction for the node on top, or is dropped when the stack is empty.
    */
   public void endElement(String uri, String localname, String name) throws SAXException
   {
      // Inside the properties block every end tag goes to propAction, including the block's own,
      // and that one clears propflag.
      if (propflag)
         propAction(name);
      else if (GXML_TRANS.equals(name))
         nodeList.removeLast();
      else if (GXML_LOOP.equals(name) || GXML_SEGMENT.equals(name) || GXML_COMPOSITE.equals(name) || GXML_ELEMENT.equals(name))
      {
         // A finished node is appended to the node that encloses it, keeping its Sequence.
         Object child = nodeList.removeLast();
         // After the pop, the enclosing node is on top. The Transaction entry stays on the stack
         // until its own end tag removes it.
         Object parent = nodeList.getLast();
         if (parent instanceof GxmlDoc)
            ((GxmlDoc)parent).addSegment(child);
         else if (parent instanceof Loop)
            ((Loop)parent).addSegment(child);
         else if (parent instanceof Segment)
            ((Segment)parent).addElement(child);
         else if (parent instanceof Composite)
            ((Composite)parent).addElement(child);
         // For a finished Loop, setParent walks its children again. They already point at it, so
         // this only repeats those links and adds the Loop's own link.
         setParent(child, parent);
      }
      else if (nodeList.size() > 0)
         nodeAction(nodeList.getLast(), name);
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
    * Each setter receives charvalue, the shared buffer that the next start tag empties.
    */
   private void propAction(String name)
   {
      if (GXML_PROPS.equals(name))
         propflag = false;
      else if (GXML_TITLE.equals(name))
         schemaprop.setTitle(charvalue);
      else if (GXML_SUBJECT.equals(name))
         schemaprop.setSubject(charvalue);
      else if (GXML_AUTHORNAME.equals(name))
         schemaprop.setAuthorName(charvalue);
      else if (GXML_TPARTNER.equals(name))
         schemaprop.setTradingPartner(charvalue);
      else if (GXML_VERSION.equals(name))
      {
         // The single Version text fills both the version and the new version fields.
         schemaprop.setVersion(charvalue);
         schemaprop.setNewVersion(charvalue);
      }
      else if (GXML_CDATE.equals(name))
         schemaprop.setCreationDate(Tools.GMT2Local(charvalue.toString()));
      else if (GXML_LDATE.equals(name))
         schemaprop.setLastModified(Tools.GMT2Local(charvalue.toString()));
      else if (GXML_ITYPE.equals(name))
         schemaprop.setIndustryType(charvalue);
      else if (GXML_DESC.equals(name))
         schemaprop.setDescription(charvalue);
   }

   /**
    * Sets the value of a leaf tag on the innermost open node.
    */
   private void nodeAction(Object node, String name)
   {
      // The node type on top of the stack picks the setter. The same tag name, such as ID,
      // therefore sets the field of whichever node is open.
      if (node instanceof GxmlDoc)
      {
         if (GXML_ID.equals(name))
            gxmldoc.setID(charvalue);
         else if (GXML_NAME.equals(name))
            gxmldoc.setName(charvalue);
         else if (GXML_STANDARD.equals(name))
            gxmldoc.setStandard(charvalue);
         else if (GXML_GROUPID.equals(name))
            gxmldoc.setGroupID(charvalue);
         else if (GXML_STDVERSION.equals(name))
            gxmldoc.setVersion(charvalue);
      }
      else if (node instanceof Loop)
      {
         // A Loop reads Count in the same place where a Segment reads MaxUse.
         Loop loop = (Loop)node;
         if (GXML_ID.equals(name))
            loop.setID(charvalue);
         else if (GXML_NAME.equals(name))
            loop.setName(charvalue);
         else if (GXML_USRREQ.equals(name))
            loop.setUsrRequired(charvalue);
         else if (GXML_SEQ.equals(name))
            loop.setSeq(charvalue);
         else if (GXML_COUNT.equals(name))
            loop.setCount(charvalue);
      }
      else if (node instanceof Segment)
      {
         Segment seg = (Segment)node;
         if (GXML_ID.equals(name))
            seg.setID(charvalue);
         else if (GXML_NAME.equals(name))
            seg.setName(charvalue);
         else if (GXML_USRREQ.equals(name))
            seg.setUsrRequired(charvalue);
         else if (GXML_SEQ.equals(name))
            seg.setSeq(charvalue);
         else if (GXML_MAXUSE.equals(name))
            seg.setMaxUse(charvalue);
      }
      else if (node instanceof Composite)
      {
         Composite comp = (Composite)node;
         if (GXML_ID.equals(name))
            comp.setID(charvalue);
         else if (GXML_NAME.equals(name))
            comp.setName(charvalue);
         else if (GXML_USRREQ.equals(name))
            comp.setUsrRequired(charvalue);
         else if (GXML_SEQ.equals(name))
            comp.setSeq(charvalue);
      }
      else if (node instanceof Element)
      {
         Element ele = (Element)node;
         // The Element's value object is fetched once. It receives Operator, Value, Datamask,
         // Description and ExtractRule.
         ElementValue val = ele.getElementValue();
         if (GXML_ID.equals(name))
            ele.setID(charvalue);
         else if (GXML_NAME.equals(name))
            ele.setName(charvalue);
         else if (GXML_USRREQ.equals(name))
            ele.setUsrRequired(charvalue);
         else if (GXML_SEQ.equals(name))
            ele.setSeq(charvalue);
         else if (GXML_DATATYPE.equals(name))
            ele.setDataType(charvalue);
         else if (GXML_MINSIZE.equals(name))
            ele.setMinSize(charvalue);
         else if (GXML_MAXSIZE.equals(name))
            ele.setMaxSize(charvalue);
         else if (GXML_OPERATOR.equals(name))
            val.setOperator(charvalue);
         else if (GXML_VALUE.equals(name))
         {
            // The EDIFACT UNA separators are stored as their index in ascichars.
            if (getDocType() == DOC_EDIFACT && isUNASeparator(ele.getID()))
            {
               // getDocType reads the root's Standard, so that tag must already have been read.
               // The index starts at -1, so text that is not a number falls through to storing the
               // raw text. Example: a stored 43 becomes ascichars[43], which is "+".
               int index = -1;
               try { index = Integer.parseInt(charvalue.toString().trim()); }
               catch (NumberFormatException e) { }
               // ascichars has 128 entries, so only 0 to 127 map to a name. Any other number is
               // kept as written.
               if (index >= 0 && index < ascichars.length)
                  val.setValue(ascichars[index]);
               else
                  val.setValue(charvalue);
            }
            else
               val.setValue(charvalue);
         }
         else if (GXML_DATAMASK.equals(name))
            val.setDataMask(charvalue);
         else if (GXML_DESC.equals(name))
            val.setDesc(charvalue);
         else if (GXML_EXRULE.equals(name))
         {
            // The check reads back what setIsRule stored and compares it case-sensitively, so
            // "yes" counts as a code value.
            val.setIsRule(charvalue);
            // A value that is not an extract rule is a code value kept in the schema.
            if (!val.getIsRule().equals("Yes"))
               foundcode = true;
         }
      }
   }

   /**
    * The comparison ignores case. una5 is not in the list, so its value is always stored as
    * written.
    */
   private static boolean isUNASeparator(String id)
   {
      String s = id.toLowerCase();
      return s.equals("una1") || s.equals("una2") || s.equals("una3") || s.equals("una4") || s.equals("una6");
   }

   /**
    * Points a Loop or Segment at the Loop that holds it (null under the document), and the nodes
    * inside a Loop at that Loop, so copies and restored nodes get their record IDs right.
    */
   private void setParent(Object child, Object parent)
   {
      // Any parent that is not a Loop, the GxmlDoc included, leaves loop null. Composites and
      // Elements are given no link.
      Loop loop = null;
      if (parent instanceof Loop)
         loop = (Loop)parent;
      if (child instanceof Segment)
         ((Segment)child).setParent(loop);
      else if (child instanceof Loop)
      {
         ((Loop)child).setParent(loop);
         // The recursion reaches nested Loops at any depth, and each child points at its immediate
         // Loop.
         Vector list = ((Loop)child).getSegList();
         for (int i = 0; i < list.size(); i++)
            setParent(list.get(i), child);
      }
   }

   /**
    * Rows are label and value pairs. Row order (ID, Name, Standard, GroupID, Version) is the index
    * that setNodeValue uses for a GxmlDoc.
    */
   public Object[][] getDocProps()
   {
      Object[][] data = new Object[5][2];
      data[0][0] = Tools.getResString("schema.tag.id");
      data[1][0] = Tools.getResString("schema.tag.name");
      data[2][0] = Tools.getResString("schema.tag.std");
      data[3][0] = Tools.getResString("schema.tag.groupid");
      data[4][0] = Tools.getResString("schema.tag.stdversion");
      data[0][1] = gxmldoc.getID();
      data[1][1] = gxmldoc.getName();
      data[2][1] = gxmldoc.getStandard();
      data[3][1] = gxmldoc.getGroupID();
      data[4][1] = gxmldoc.getVersion();
      return data;
   }

   /**
    * Rows match the editor's grid: 3 is the requirement and 4 the count or max use of a Loop or
    * Segment; an Element adds data type 4, sizes 5 and 6, operator 7, value 8, data mask 9,
    * description 10 and extract rule 11. Returns null for other node types.
    */
   public Object[][] getNodeValues(Object node)
   {
      // data stays null for any node type not handled below.
      Object[][] data = null;
      if (node instanceof GxmlDoc)
         data = getDocProps();
      else if (node instanceof Loop)
      {
         Loop loop = (Loop)node;
         // A Loop's last row shows its count under the same max-use label that a Segment uses.
         data = new Object[5][2];
         data[0][0] = Tools.getResString("schema.tag.id");
         data[1][0] = Tools.getResString("schema.tag.name");
         data[2][0] = Tools.getResString("schema.tag.seq");
         data[3][0] = Tools.getResString("schema.tag.usrreq");
         data[4][0] = Tools.getResString("schema.tag.maxuse");
         data[0][1] = loop.getID();
         data[1][1] = loop.getName();
         data[2][1] = loop.getSeq();
         // The requirement is a char, boxed so that it fits the Object grid.
         data[3][1] = new Character(loop.getUsrRequired());
         data[4][1] = loop.getCount();
      }
      else if (node instanceof Segment)
      {
         Segment seg = (Segment)node;
         data = new Object[5][2];
         data[0][0] = Tools.getResString("schema.tag.id");
         data[1][0] = Tools.getResString("schema.tag.name");
         data[2][0] = Tools.getResString("schema.tag.seq");
         data[3][0] = Tools.getResString("schema.tag.usrreq");
         data[4][0] = Tools.getResString("schema.tag.maxuse");
         data[0][1] = seg.getID();
         data[1][1] = seg.getName();
         data[2][1] = seg.getSeq();
         data[3][1] = new Character(seg.getUsrRequired());
         data[4][1] = seg.getMaxUse();
      }
      else if (node instanceof Composite)
      {
         Composite comp = (Composite)node;
         // A Composite has no size or count row, so its grid ends at row 3, the requirement.
         data = new Object[4][2];
         data[0][0] = Tools.getResString("schema.tag.id");
         data[1][0] = Tools.getResString("schema.tag.name");
         data[2][0] = Tools.getResString("schema.tag.seq");
         data[3][0] = Tools.getResString("schema.tag.usrreq");
         data[0][1] = comp.getID();
         data[1][1] = comp.getName();
         data[2][1] = comp.getSeq();
         data[3][1] = new Character(comp.getUsrRequired());
      }
      else if (node instanceof Element)
      {
         Element ele = (Element)node;
         ElementValue val = ele.getElementValue();
         // Twelve rows. Rows 7 to 11 come from the ElementValue, not from the Element.
         data = new Object[12][2];
         data[0][0] = Tools.getResString("schema.tag.id");
         data[1][0] = Tools.getResString("schema.tag.name");
         data[2][0] = Tools.getResString("schema.tag.seq");
         data[3][0] = Tools.getResString("schema.tag.usrreq");
         data[4][0] = Tools.getResString("schema.tag.datatype");
         data[5][0] = Tools.getResString("schema.tag.minsize");
         data[6][0] = Tools.getResString("schema.tag.maxsize");
         data[7][0] = Tools.getResString("schema.tag.operator");
         data[8][0] = Tools.getResString("schema.tag.value");
         data[9][0] = Tools.getResString("schema.tag.datamask");
         data[10][0] = Tools.getResString("col.title.description");
         data[11][0] = Tools.getResString("schema.tag.extractrule");
         data[0][1] = ele.getID();
         data[1][1] = ele.getName();
         data[2][1] = ele.getSeq();
         data[3][1] = new Character(ele.getUsrRequired());
         data[4][1] = ele.getDataType();
         data[5][1] = ele.getMinSize();
         data[6][1] = ele.getMaxSize();
         // The stored operator number indexes opNames directly, so it must lie between 0 and 6.
         // For example, 3 shows as "<=".
         data[7][1] = opNames[val.getOperator()];
         data[8][1] = val.getValue();
         data[9][1] = val.getDataMask();
         data[10][1] = val.getDesc();
         data[11][1] = val.getIsRule();
      }
      return data;
   }

   /**
    * index is a row from getNodeValues. Out-of-range indexes and other types are ignored.
    */
   public void setNodeValue(Object node, int index, String value)
   {
      if (node instanceof GxmlDoc)
      {
         GxmlDoc doc = (GxmlDoc)node;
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
      else if (node instanceof Loop)
      {
         Loop loop = (Loop)node;
         // Row 4 of a Loop writes the count, which is the value shown under the max-use label.
         if (index == 0)
            loop.setID(value);
         else if (index == 1)
            loop.setName(value);
         else if (index == 2)
            loop.setSeq(value);
         else if (index == 3)
            loop.setUsrRequired(value);
         else if (index == 4)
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
            seg.setUsrRequired(value);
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
            comp.setUsrRequired(value);
      }
      else if (node instanceof Element)
      {
         Element ele = (Element)node;
         ElementValue val = ele.getElementValue();
         if (index == 0)
            ele.setID(value);
         else if (index == 1)
            ele.setName(value);
         else if (index == 2)
            ele.setSeq(value);
         else if (index == 3)
            ele.setUsrRequired(value);
         else if (index == 4)
            ele.setDataType(value);
         else if (index == 5)
            ele.setMinSize(value);
         else if (index == 6)
            ele.setMaxSize(value);
         else if (index == 7)
         {
            // The operator text is looked up in opNames and its index is stored as a string. Text
            // that matches no name leaves the operator unchanged. Example: "<>" stores "1".
            for (int i = 0; i < opNames.length; i++)
               if (opNames[i].equals(value))
                  val.setOperator(String.valueOf(i));
         }
         else if (index == 8)
            val.setValue(value);
         else if (index == 9)
            val.setDataMask(value);
         else if (index == 10)
            val.setDesc(value);
         else if (index == 11)
            val.setIsRule(value);
      }
   }

   /**
    * Segments and Composites renumber their children by the document type after the removal.
    */
   public void removeNode(Object parent, Object child)
   {
      if (parent instanceof GxmlDoc)
         ((GxmlDoc)parent).removeSegment(child);
      else if (parent instanceof Loop)
         ((Loop)parent).removeSegment(child);
      else if (parent instanceof Segment)
         ((Segment)parent).removeElement(child, getDocType());
      else if (parent instanceof Composite)
         ((Composite)parent).removeElement(child, getDocType());
   }

   public void removeAllNodes()
   {
      // Empties only the root's top-level list. The root's own fields and schemaprop are kept.
      gxmldoc.getSegList().clear();
   }

   /**
    * pos is the index in the parent's child list.
    */
   public void addNode(Object parent, Object child, int pos)
   {
      if (parent instanceof GxmlDoc)
         ((GxmlDoc)parent).insertSegment(pos, child);
      else if (parent instanceof Loop)
         ((Loop)parent).insertSegment(pos, child);
      else if (parent instanceof Segment)
         ((Segment)parent).insertElement(pos, child, getDocType());
      else if (parent instanceof Composite)
         ((Composite)parent).insertElement(pos, child, getDocType());
      // Parent links are set after insertion. A Loop put back by undo or copied therefore points
      // at its new parent, and its contents point at it.
      setParent(child, parent);
   }

   /**
    * Inserts child right after sibling, or first if sibling is null.
    */
   public void addNode(Object parent, Object sibling, Object child)
   {
      // With no sibling, pos stays 0 and the child goes first. Example: a sibling at index 2 gives
      // pos 3.
      int pos = 0;
      if (sibling != null)
      {
         if (parent instanceof GxmlDoc)
            pos = ((GxmlDoc)parent).getSiblingPos(sibling)+1;
         else if (parent instanceof Loop)
            pos = ((Loop)parent).getSiblingPos(sibling)+1;
         else if (parent instanceof Segment)
            pos = ((Segment)parent).getSiblingPos(sibling)+1;
         else if (parent instanceof Composite)
            pos = ((Composite)parent).getSiblingPos(sibling)+1;
      }
      addNode(parent, child, pos);
   }

   /**
    * Returns the live tree, not a copy, so changes made through it are seen by every method here.
    */
   public GxmlDoc getDoc()
   {
      return gxmldoc;
   }

   public SchemaProp getSchemaProp()
   {
      return schemaprop;
   }

   /**
    * 1 for the standard "EDIFACT"; any other standard, "X12" included, gives 0.
    */
   public int getDocType()
   {
      // The comparison is case-sensitive, so "edifact" is treated as X12.
      if (gxmldoc.getStandard().equals("EDIFACT"))
         return DOC_EDIFACT;
      return DOC_X12;
   }

   /**
    * True when the parsed schema held element code values that are not extract rules.
    */
   public boolean foundCode()
   {
      return foundcode;
   }

   /**
    * Index of value in ascichars, or -1 when it is not there.
    */
   public int getAsciIndex(String value)
   {
      // Linear search over the 128 names. For example, "+" gives 43 and "HT" gives 9.
      for (int i = 0; i < ascichars.length; i++)
         if (ascichars[i].equals(value))
            return i;
      return -1;
   }

   /**
    * Adds to ct[0] the number of segments in list and in its loops, leaving out loops with count
    * "0" as the sample does.
    */
   public void getTotalSegCt(Vector list, int[] ct)
   {
      // ct is a one-element array so the count can grow across recursive calls. It adds to
      // whatever ct[0] already holds, and any entry that is not a Segment is taken to be a Loop.
      // Example: two segments plus a loop of three give 5, or 2 if that loop's count is "0".
      for (int i = 0; i < list.size(); i++)
      {
         Object obj = list.get(i);
         if (obj instanceof Segment)
            ct[0]++;
         else if (!((Loop)obj).getCount().equals("0"))
            getTotalSegCt(((Loop)obj).getSegList(), ct);
      }
   }
}

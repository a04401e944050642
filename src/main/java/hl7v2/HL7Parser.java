package hl7v2;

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
import java.util.TreeMap;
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

public class HL7Parser extends DefaultHandler {
	private static final String HL7_TITLE = "Title";
	private static final String HL7_SUBJECT = "Subject";
	private static final String HL7_AUTHORNAME = "AuthorName";
	private static final String HL7_TPARTNER = "TradingPartner";
	private static final String HL7_VERSION = "Version";
	private static final String HL7_CDATE = "CreationDate";
	private static final String HL7_LDATE = "LastModified";
	private static final String HL7_ITYPE = "IndustryType";

	private static final String HL7_STANDARD = "Standard";
	private static final String HL7_STDVERSION = "StdVersion";
	private static final String HL7_TRANS = "Transaction";
	private static final String HL7_GROUP = "Group";
	private static final String HL7_SEGMENT = "Segment";
	private static final String HL7_CHOICE = "Choice";
	private static final String HL7_ID = "ID";
	private static final String HL7_NAME = "Name";
	private static final String HL7_MAXOCCURS = "MaxOccurs";
	private static final String HL7_MINOCCURS = "MinOccurs";
	private static final String HL7_SEQ = "Sequence";
	private static final String HL7_DESC = "Description";

	private static final byte GROUP_START = 0;
	private static final byte GROUP_ID = 1;
	private static final byte GROUP_NAME = 2;
	private static final byte GROUP_MINOCCURS = 3;
	private static final byte GROUP_MAXOCCURS = 4;
	private static final byte GROUP_SEQUENCE = 5;
	private static final byte GROUP_END = 6;
	private static final byte CHOICE_START = 7;
	private static final byte CHOICE_ID = 8;
	private static final byte CHOICE_END = 9;
	private static final byte SEG_START = 10;
	private static final byte SEG_ID = 11;
	private static final byte SEG_NAME = 12;
	private static final byte SEG_MINOCCURS = 13;
	private static final byte SEG_MAXOCCURS = 14;
	private static final byte SEG_SEQUENCE = 15;
	private static final byte SEG_END = 16;
	private static final byte TRANS_ID = 18;
	private static final byte TRANS_NAME = 19;
	private static final byte TRANS_STANDARD = 20;
	private static final byte TRANS_STDVERSION = 21;
	private static final byte DOC_SCHEMA_TITLE = 22;
	private static final byte DOC_SCHEMA_SUBJECT = 23;
	private static final byte DOC_SCHEMA_AUTHORNAME = 24;
	private static final byte DOC_SCHEMA_TPARTNER = 25;
	private static final byte DOC_SCHEMA_VERSION = 26;
	private static final byte DOC_SCHEMA_CDATE = 27;
	private static final byte DOC_SCHEMA_LDATE = 28;
	private static final byte DOC_SCHEMA_ITYPE = 29;
	private static final byte DOC_SCHEMA_DESC = 30;

	/**
	 * Nesting depth of each element kind, counted up on start tags and down on end tags.
	 */
	private byte transLevel = 0;
	private byte groupLevel = 0;
	private byte choiceLevel = 0;
	private byte segmentLevel = 0;

	private boolean transflag = false;
	private boolean groupflag = false;
	private boolean choiceflag = false;
	private boolean segflag = false;

	private StringBuffer charvalue;

	private SchemaProp schemaprop;
	private HL7Doc hl7doc;
	private Group group;
	private Choice choice;
	private Segment segment;
	/**
	 * Stack of the groups currently open, with the innermost last.
	 */
	private LinkedList groupList;

	/**
	 * Parses the file or repository reference at once. Errors are shown in a dialog, not thrown,
	 * so after a failure the document and schema properties are left as far as parsing got.
	 */
	public HL7Parser(String f) {
		charvalue = new StringBuffer();
		hl7doc = new HL7Doc();
		schemaprop = new SchemaProp();
		groupList = new LinkedList();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			SAXParser parser = spf.newSAXParser();
			// References with this prefix are read from the file-system repository; anything else
			// is treated as a file path.
			if (f.startsWith("xmldb:ref:///")) {
				byte[] content = getContent(f);
				if (content != null) {
					ByteArrayInputStream sf = new ByteArrayInputStream(content);
					parser.parse(new InputSource(sf), this);
				}
			} else {
				FileInputStream sf = new FileInputStream(f);
				parser.parse(new InputSource(sf), this);
			}
		} catch (ParserConfigurationException e) {
			Object[] arguments = { e.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),
					arguments);
			JOptionPane.showMessageDialog(null, result,
					"ParserConfigurationException in HL7Parser",
					JOptionPane.ERROR_MESSAGE);
		} catch (SAXParseException e) {
			Object[] arguments = { e.getMessage(), new Integer(e.getLineNumber()),
					new Integer(e.getColumnNumber()), f };
			String result = MessageFormat.format(
					Tools.getResString("msg.error.line.col.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"SAXParseException in HL7Parser", JOptionPane.ERROR_MESSAGE);
		} catch (SAXException e) {
			Object[] arguments = { e.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),
					arguments);
			JOptionPane.showMessageDialog(null, result, "SAXException in HL7Parser",
					JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			Object[] arguments = { e.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),
					arguments);
			JOptionPane.showMessageDialog(null, result, "IOException in HL7Parser",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns null when the reference has no slash after its first character or when the
	 * repository call fails.
	 */
	private byte[] getContent(String f) {
		byte[] content = null;
		int pos = f.lastIndexOf("/");
		if (pos <= 0)
			return null;
		String docname = f.substring(pos + 1);
		String path = f.substring(13, pos);
		try {
			RepositoryManager rm = new RepositoryManager();
			rm.setRepositoryType("FILESYSTEM");
			String conString = "Database=";
			conString += path;
			ICollection coll = rm.Connect(conString);
			IDocument idoc = coll.getDocument(docname);
			content = idoc.getContent();
		} catch (RepositoryException e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.fail.conn.rep"),
					arguments);
			JOptionPane.showMessageDialog(null, result, "RepositoryException",
					JOptionPane.ERROR_MESSAGE);
		}
		return content;
	}

	/**
	 * Creates a parser that works on an already loaded message schema.
	 */
	public HL7Parser(HL7Doc doc) {
		charvalue = new StringBuffer();
		hl7doc = doc;
		schemaprop = new SchemaProp();
		groupList = new LinkedList();
	}

	/**
	 * Receive notification of character data inside an element.
	 * 
	 * @param ch
	 *            The characters.
	 * @param start
	 *            The start position in the character array.
	 * @param length
	 *            The number of characters to use from the character array.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ContentHandler#characters
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		/* Save the data in characters() method for future use in endElement() */
		charvalue.append(ch, start, length);
	}

	/**
	 * Receive notification of the start of an element. Clears the accumulated
	 * character data, tracks the nesting of transaction, group, choice and
	 * segment elements and creates new group, choice or segment objects.
	 * 
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no
	 *            Namespace URI or if Namespace processing is not being performed.
	 * @param localname
	 *            The local name (without prefix), or the empty string if Namespace
	 *            processing is not being performed.
	 * @param name
	 *            The qualified name (with prefix), or the empty string if
	 *            qualified names are not available.
	 * @param attributes
	 *            The attributes attached to the element. If there are no attributes,
	 *            it shall be an empty Attributes object.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ContentHandler#startElement
	 */
	public void startElement(String uri, String localname, String name,
			Attributes attributes) throws SAXException {
		// SAX may split one text node across several characters() calls, so text is accumulated
		// and cleared only here. An end tag therefore sees just the text after the latest start
		// tag.
		charvalue.delete(0, charvalue.length());

		if (HL7_TRANS.equals(name)) {
			transLevel++;
		} else if (HL7_GROUP.equals(name)) {
			groupLevel++;
			action(GROUP_START);
		} else if (HL7_CHOICE.equals(name)) {
			choiceLevel++;
			action(CHOICE_START);
		} else if (HL7_SEGMENT.equals(name)) {
			segmentLevel++;
			action(SEG_START);
		}
		// The flags are recomputed only on start tags, so an end tag sees the nesting as of the
		// latest start tag. transflag holds only directly in a transaction, outside any group or
		// segment; a choice does not clear it.
		if (transLevel > 0 && segmentLevel == 0 && groupLevel == 0)
			transflag = true;
		else
			transflag = false;
		if (groupLevel > 0)
			groupflag = true;
		else
			groupflag = false;
		if (choiceLevel > 0)
			choiceflag = true;
		else
			choiceflag = false;
		if (segmentLevel > 0)
			segflag = true;
		else
			segflag = false;
	}

	/**
	 * Receive notification of the end of an element. Stores the character data
	 * accumulated in characters() into the matching object. Elements with the
	 * same name are told apart by whether they appear in a segment, choice,
	 * group or transaction.
	 * 
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no
	 *            Namespace URI or if Namespace processing is not being performed.
	 * @param localname
	 *            The local name (without prefix), or the empty string if Namespace
	 *            processing is not being performed.
	 * @param name
	 *            The qualified name (with prefix), or the empty string if qualified
	 *            names are not available.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ContentHandler#endElement
	 */
	public void endElement(String uri, String localname, String name)
			throws SAXException {
		if (HL7_TITLE.equals(name))
			action(DOC_SCHEMA_TITLE);
		else if (HL7_SUBJECT.equals(name))
			action(DOC_SCHEMA_SUBJECT);
		else if (HL7_AUTHORNAME.equals(name))
			action(DOC_SCHEMA_AUTHORNAME);
		else if (HL7_TPARTNER.equals(name))
			action(DOC_SCHEMA_TPARTNER);
		else if (HL7_VERSION.equals(name))
			action(DOC_SCHEMA_VERSION);
		else if (HL7_CDATE.equals(name))
			action(DOC_SCHEMA_CDATE);
		else if (HL7_LDATE.equals(name))
			action(DOC_SCHEMA_LDATE);
		else if (HL7_ITYPE.equals(name))
			action(DOC_SCHEMA_ITYPE);
		else if (HL7_DESC.equals(name))
			action(DOC_SCHEMA_DESC);
		else if (HL7_TRANS.equals(name))
			transLevel--;
		else if (HL7_GROUP.equals(name)) {
			groupLevel--;
			action(GROUP_END);
		} else if (HL7_CHOICE.equals(name)) {
			choiceLevel--;
			action(CHOICE_END);
		} else if (HL7_SEGMENT.equals(name)) {
			segmentLevel--;
			action(SEG_END);
		} else if (HL7_ID.equals(name)) {
			// The innermost container wins, in the order segment, choice, group, transaction.
			// Choice is tested before group because a choice can sit inside a group.
			if (segflag)
				action(SEG_ID);
			else if (choiceflag)
				action(CHOICE_ID);
			else if (groupflag)
				action(GROUP_ID);
			else if (transflag)
				action(TRANS_ID);
		} else if (HL7_NAME.equals(name)) {
			// Choices have no name, so a Name in a choice but outside a segment goes to the
			// enclosing group or the transaction.
			if (segflag)
				action(SEG_NAME);
			else if (groupflag)
				action(GROUP_NAME);
			else if (transflag)
				action(TRANS_NAME);
		} else if (HL7_STANDARD.equals(name)) {
			// Standard and StdVersion are used only directly in a transaction.
			if (transflag)
				action(TRANS_STANDARD);
		} else if (HL7_STDVERSION.equals(name)) {
			if (transflag)
				action(TRANS_STDVERSION);
		} else if (HL7_MINOCCURS.equals(name)) {
			if (segflag)
				action(SEG_MINOCCURS);
			else if (groupflag)
				action(GROUP_MINOCCURS);
		} else if (HL7_MAXOCCURS.equals(name)) {
			if (segflag)
				action(SEG_MAXOCCURS);
			else if (groupflag)
				action(GROUP_MAXOCCURS);
		} else if (HL7_SEQ.equals(name)) {
			if (segflag)
				action(SEG_SEQUENCE);
			else if (groupflag)
				action(GROUP_SEQUENCE);
		}

	}

	/**
	 * Receive notification of a recoverable error. The error is ignored.
	 * 
	 * @param e
	 *            The error information encoded as an exception.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ErrorHandler#error
	 * @see org.xml.sax.SAXParseException
	 */
	public void error(SAXParseException e) throws SAXException {
	}

	/**
	 * Receive notification of a non-recoverable error. The error is ignored.
	 * 
	 * @param e
	 *            The error information encoded as an exception.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ErrorHandler#fatalError
	 * @see org.xml.sax.SAXParseException
	 */
	public void fatalError(SAXParseException e) throws SAXException {
	}

	/**
	 * Receive notification of a warning. The warning is ignored.
	 * 
	 * @param e
	 *            The warning information encoded as an exception.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ErrorHandler#warning
	 * @see org.xml.sax.SAXParseException
	 */
	public void warning(SAXParseException e) throws SAXException {
	}

	/**
	 * Create the objects in HL7Doc class structure based on the values filled in
	 * accumulated variable.
	 */
	protected void action(byte ID) {
		switch (ID) {
		case GROUP_START:
			// entering group
			group = new Group();
			break;
		case GROUP_ID:
			group.setID(charvalue);
			break;
		case GROUP_NAME:
			group.setName(charvalue);
			break;
		case GROUP_MINOCCURS:
			group.setMinOccurs(charvalue);
			break;
		case GROUP_MAXOCCURS:
			group.setMaxOccurs(charvalue);
			break;
		// A group is attached to its parent and pushed onto groupList only when its Sequence ends.
		// So each Group needs a Sequence before its child groups, choices and segments, or those
		// children go to the enclosing group or the document. GROUP_END pops groupList
		// unconditionally.
		case GROUP_SEQUENCE:
			group.setSeq(charvalue);
			if (groupList.size() == 0) {
				hl7doc.addSegment(group);
			} else {
				Group lp = (Group) groupList.getLast();
				lp.addSeg(group);
			}
			groupList.addLast(group);
			break;

		case GROUP_END:
			// change parent to last group
			groupList.removeLast();
			break;

		case CHOICE_START:
			choice = new Choice();
			break;
		case CHOICE_ID:
			choice.setID(charvalue);
			break;
		// A choice is attached only at its end tag, after its segments were collected into it. Its
		// parent is the innermost open group, or the document when no group is open.
		case CHOICE_END:
			if (groupList.size() == 0) {
				hl7doc.addSegment(choice);
			} else {
				Group lp = (Group) groupList.getLast();
				lp.addSeg(choice);
			}
			break;

		case SEG_START:
			// entering segment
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

		// segmentLevel has already been decremented, but the flags were last computed at the
		// latest start tag inside this segment. So choiceflag and groupflag still describe the
		// enclosing element. A segment in a choice goes to the current choice, one in a group goes
		// to the innermost open group, and otherwise it goes to the document.
		case SEG_END:
			if (choiceflag) {
				choice.addSeg(segment);
			} else if (groupflag) {
				if (groupList.size() == 0) {
					hl7doc.addSegment(segment);
				} else {
					Group lp = (Group) groupList.getLast();
					lp.addSeg(segment);
				}
			} else {

				hl7doc.addSegment(segment);

			}
			break;

		case TRANS_ID:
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
		// The read version is stored both as the current and the new version.
		case DOC_SCHEMA_VERSION:
			schemaprop.setVersion(charvalue);
			schemaprop.setNewVersion(charvalue);
			break;
		case DOC_SCHEMA_CDATE:
			// Stored dates are in GMT and are shown in local time.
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
	 * The index is the row of the table from getNodeValues or getDocProps. For groups and segments
	 * that is 0 ID, 1 name, 2 sequence, 3 min occurs, 4 max occurs; other indexes are ignored.
	 */
	public void setNodeValue(Object node, int index, String value) {
		if (node instanceof HL7Doc) {
			HL7Doc hl7doc = (HL7Doc) node;
			if (index == 0) {
				hl7doc.setID(value);
			} else if (index == 1) {
				hl7doc.setName(value);
			} else if (index == 2) {
				hl7doc.setStandard(value);
			} else if (index == 3) {
				hl7doc.setVersion(value);
			}
		} else if (node instanceof Group) {
			Group group = (Group) node;
			if (index == 0) {
				group.setID(value);
			} else if (index == 1) {
				group.setName(value);
			} else if (index == 2) {
				group.setSeq(value);
			} else if (index == 3) {
				group.setMinOccurs(value);
			} else if (index == 4) {
				group.setMaxOccurs(value);
			}
		} else if (node instanceof Choice) {
			Choice choice = (Choice) node;
			if (index == 0) {
				choice.setID(value);
			}
		} else if (node instanceof Segment) {
			Segment seg = (Segment) node;
			if (index == 0) {
				seg.setID(value);
			} else if (index == 1) {
				seg.setName(value);
			} else if (index == 2) {
				seg.setSeq(value);
			} else if (index == 3) {
				seg.setMinOccurs(value);
			} else if (index == 4) {
				seg.setMaxOccurs(value);
			}
		}
	}

	public void removeNode(Object parent, Object child) {
		if (parent instanceof HL7Doc) {
			HL7Doc hl7doc = (HL7Doc) parent;
			hl7doc.removeSegment(child);
		} else if (parent instanceof Group) {
			Group group = (Group) parent;
			group.removeSeg(child);
		} else if (parent instanceof Choice) {
			((Choice) parent).removeSeg(child);
		}
		// The counters are one-element arrays so the called method can update them. Sequence
		// numbers are rebuilt from 1 over the whole tree held in the hl7doc field, not just under
		// the given parent.
		int[] count = new int[1];
		int[] lpcount = new int[1];
		count[0] = 1;
		lpcount[0] = -1;
		hl7doc.resetSeq(hl7doc.getSegList(), count, lpcount);
	}

	public void addNode(Object parent, Object child, int pos) {
		if (parent instanceof HL7Doc) {
			((HL7Doc) parent).insertSegment(pos, child);
		} else if (parent instanceof Group) {
			((Group) parent).insertSeg(pos, child);
		} else if (parent instanceof Choice) {
			((Choice) parent).insertSegment(pos, child);
		}
		int[] count = new int[1];
		int[] lpcount = new int[1];
		count[0] = 1;
		lpcount[0] = -1;
		hl7doc.resetSeq(hl7doc.getSegList(), count, lpcount);
	}

	/**
	 * A null sibling inserts at the front, otherwise the child goes right after the sibling.
	 */
	public void addNode(Object parent, Object sibling, Object child) {
		if (parent instanceof Group) {
			Group group = (Group) parent;
			if (sibling == null) {
				group.insertSeg(0, child);
			} else {
				group.insertSeg(group.getSiblingPos(sibling) + 1, child);
			}
		} else if (parent instanceof HL7Doc) {
			HL7Doc doc = (HL7Doc) parent;
			if (sibling == null) {
				doc.insertSegment(0, child);
			} else {
				doc.insertSegment(doc.getSiblingPos(sibling) + 1, child);
			}
		}
		// Choice is exclusive of the two types above, so at most one branch inserts.
		if (parent instanceof Choice) {
			Choice choice = (Choice) parent;
			if (sibling == null) {
				choice.insertSegment(0, child);
			} else {
				choice.insertSegment(choice.getSiblingPos(sibling) + 1, child);
			}
		}
		int[] count = new int[1];
		int[] lpcount = new int[1];
		count[0] = 1;
		lpcount[0] = -1;
		hl7doc.resetSeq(hl7doc.getSegList(), count, lpcount);
	}

	/**
	 * Row order must match the indexes used by setNodeValue for a document: 0 ID, 1 name, 2
	 * standard, 3 standard version.
	 */
	public Object[][] getDocProps() {
		Object[][] data = new Object[4][2];
		data[0][0] = Tools.getResString("schema.tag.id");
		data[1][0] = Tools.getResString("schema.tag.name").toUpperCase();
		data[2][0] = Tools.getResString("schema.tag.std").toUpperCase();
		data[3][0] = Tools.getResString("schema.tag.stdversion").toUpperCase();
		data[0][1] = hl7doc.getID();
		data[1][1] = hl7doc.getName();
		data[2][1] = hl7doc.getStandard();
		data[3][1] = hl7doc.getVersion();
		return data;
	}

	/**
	 * Returns null for any other node type.
	 */
	public Object[][] getNodeValues(Object node) {
		Object[][] data = null;
		if (node instanceof HL7Doc) {
			data = getDocProps();
		} else if (node instanceof Group) {
			Group group = (Group) node;
			data = new Object[5][2];
			data[0][0] = Tools.getResString("schema.tag.id");
			data[1][0] = Tools.getResString("schema.tag.name").toUpperCase();
			data[2][0] = Tools.getResString("schema.tag.seq2").toUpperCase();
			data[3][0] = Tools.getResString("schema.tag.minoccurs").toUpperCase();
			data[4][0] = Tools.getResString("schema.tag.maxoccurs").toUpperCase();
			data[0][1] = group.getID();
			data[1][1] = group.getName();
			data[2][1] = group.getSeq();
			data[3][1] = group.getMinOccurs();
			data[4][1] = group.getMaxOccurs();
		} else if (node instanceof Choice) {
			Choice choice = (Choice) node;
			data = new Object[1][2];
			data[0][0] = Tools.getResString("schema.tag.id");
			data[0][1] = choice.getID();
		} else if (node instanceof Segment) {
			Segment seg = (Segment) node;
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
		return data;
	}

	/**
	 * Marks every segment by whether its ID is a key in seglib, descending into groups and
	 * choices.
	 */
	public void checkSegDefinition(TreeMap seglib) {
		Vector seglist = hl7doc.getSegList();
		for (int i = 0; i < seglist.size(); i++) {
			Object obj = seglist.get(i);
			if (obj instanceof Group)
				checkGroup((Group) obj, seglib);
			else if (obj instanceof Choice)
				checkChoice((Choice) obj, seglib);
			else if (obj instanceof Segment) {
				Segment seg = (Segment) obj;
				if (seglib.get(seg.getID()) != null)
					seg.setIsSegLib(true);
				else
					seg.setIsSegLib(false);
			}
		}
	}

	private void checkGroup(Group grp, TreeMap seglib) {
		Vector seglist = grp.getSegList();
		for (int i = 0; i < seglist.size(); i++) {
			// Entries that are neither Group nor Choice are cast to Segment, so a group list may
			// hold only these three types.
			if (seglist.get(i) instanceof Group)
				checkGroup((Group) seglist.get(i), seglib);
			else if (seglist.get(i) instanceof Choice)
				checkChoice((Choice) seglist.get(i), seglib);
			else {
				Segment seg = (Segment) seglist.get(i);
				if (seglib.get(seg.getID()) != null)
					seg.setIsSegLib(true);
				else
					seg.setIsSegLib(false);
			}
		}
	}

	private void checkChoice(Choice choice, TreeMap seglib) {
		Vector seglist = choice.getSegList();
		for (int i = 0; i < seglist.size(); i++) {
			// A choice is expected to hold only segments.
			Segment seg = (Segment) seglist.get(i);
			if (seglib.get(seg.getID()) != null)
				seg.setIsSegLib(true);
			else
				seg.setIsSegLib(false);
		}
	}

	/**
	 * Only the segment tree is cleared; the transaction ID, name, standard, version and schema
	 * properties remain.
	 */
	public void removeAllNodes() {
		hl7doc.getSegList().clear();
	}

	public HL7Doc getDoc() {
		return hl7doc;
	}

	public SchemaProp getSchemaProp() {
		return schemaprop;
	}

}

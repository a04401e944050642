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

public class SegLibParser extends DefaultHandler {
	// XML Tags
	private static final String GXML_MASTER = "MasterSegments";
	private static final String GXML_COMPOSITE = "Composite";
	private static final String GXML_DATATYPE = "DataType";
	private static final String GXML_ELEMENT = "Element";
	private static final String GXML_ID = "ID";
	private static final String GXML_NAME = "Name";
	private static final String GXML_MINSIZE = "MinSize";
	private static final String GXML_MAXSIZE = "MaxSize";
	private static final String GXML_MAXUSE = "MaxUse";
	private static final String GXML_SEGMENT = "Segment";
	private static final String GXML_SEQUENCE = "Sequence";
	private static final String GXML_STANDARD = "Standard";
	private static final String GXML_STDREQUIREMENT = "StdRequirement";
	private static final String GXML_USRREQUIREMENT = "UsrRequirement";
	private static final String GXML_STDCODES = "StdCodes";
	private static final String GXML_VALUE = "Value";
	private static final String GXML_DESC = "Description";

	// Segment actions
	private static final byte SEG_START = 0x00;
	private static final byte SEG_ID = 0x01;
	private static final byte SEG_NAME = 0x02;
	private static final byte SEG_STDREQUIREMENT = 0x03;
	private static final byte SEG_USRREQUIREMENT = 0x04;
	private static final byte SEG_AREA = 0x05;
	private static final byte SEG_SEQUENCE = 0x06;
	private static final byte SEG_MAXUSE = 0x07;
	private static final byte SEG_END = 0x08;

	// Element actions
	private static final byte ELE_START = 0x0a;
	private static final byte ELE_ID = 0x0b;
	private static final byte ELE_NAME = 0x0c;
	private static final byte ELE_STDREQUIREMENT = 0x0d;
	private static final byte ELE_USRREQUIREMENT = 0x0e;
	private static final byte ELE_SEQUENCE = 0x0f;
	private static final byte ELE_DATATYPE = 0x10;
	private static final byte ELE_MINSIZE = 0x11;
	private static final byte ELE_MAXSIZE = 0x12;
	private static final byte ELE_CODEREF = 0x13;
	private static final byte ELE_END = 0x14;

	// Composite actions
	private static final byte COMP_START = 0x1e;
	private static final byte COMP_ID = 0x1f;
	private static final byte COMP_NAME = 0x20;
	private static final byte COMP_STDREQUIREMENT = 0x21;
	private static final byte COMP_USRREQUIREMENT = 0x22;
	private static final byte COMP_SEQUENCE = 0x23;
	private static final byte COMP_END = 0x24;

	// Composite Element actions
	private static final byte COMP_ELE_START = 0x28;
	private static final byte COMP_ELE_ID = 0x29;
	private static final byte COMP_ELE_NAME = 0x2a;
	private static final byte COMP_ELE_STDREQUIREMENT = 0x2b;
	private static final byte COMP_ELE_USRREQUIREMENT = 0x2c;
	private static final byte COMP_ELE_SEQUENCE = 0x2d;
	private static final byte COMP_ELE_DATATYPE = 0x2e;
	private static final byte COMP_ELE_MINSIZE = 0x2f;
	private static final byte COMP_ELE_MAXSIZE = 0x30;
	private static final byte COMP_ELE_CODEREF = 0x31;
	private static final byte COMP_ELE_END = 0x32;

	private byte segmentLevel = 0; // to store the segment levels
	private byte elementLevel = 0; // to store the element levels
	private byte compositeLevel = 0; // to store the composite levels

	private boolean segflag = false; // true if parsing segment data
	private boolean eleflag = false; // true if parsing element data
	private boolean compflag = false; // true if parsing composite data

	private StringBuffer charvalue = new StringBuffer(); // to handle character
															// data

	private Vector seglist = new Vector(); // list of Segment objects
	private Segment segment; // a single Segment object
	private Composite composite; // a single Composite object
	private Element element; // a single Element object
	private String standard; // standard used for this segment library

	/**
	 * Constructs the XML parser and starts parsing the given file.
	 * 
	 * @param fileName
	 *            the XML file name
	 */
	public SegLibParser(String fileName) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws if the parser does not recognise a feature. The exception is
			// caught below, a dialog is shown and nothing is parsed.
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = spf.newSAXParser();
			FileInputStream sf = new FileInputStream(fileName);
			// Every failure ends in a dialog rather than an exception, so the object is still
			// built. seglist then holds only the segments completed before the failure, and
			// standard may still be null.
			parser.parse(new InputSource(sf), this);
		} catch (ParserConfigurationException e) {
			Object[] arguments = { e.getMessage(), fileName };
			String result = MessageFormat.format(Tools
					.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"ParserConfigurationException in SegLibParser",
					JOptionPane.ERROR_MESSAGE);
		} catch (SAXParseException e) {
			// SAXParseException must be caught before its superclass SAXException, or this clause
			// could not compile.
			Object[] arguments = { e.getMessage(),
					new Integer(e.getLineNumber()),
					new Integer(e.getColumnNumber()), fileName };
			String result = MessageFormat.format(Tools
					.getResString("msg.error.line.col.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"SAXParseException in SegLibParser",
					JOptionPane.ERROR_MESSAGE);
		} catch (SAXException e) {
			Object[] arguments = { e.getMessage(), fileName };
			String result = MessageFormat.format(Tools
					.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"SAXException in SegLibParser", JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			Object[] arguments = { e.getMessage(), fileName };
			String result = MessageFormat.format(Tools
					.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"IOException in SegLibParser", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Receives notification of character data. All values of XML data between
	 * <tag> and </tag> is stored in charvalue for further action.
	 * 
	 * @param ch
	 *            the characters
	 * @param start
	 *            the start pointer
	 * @param length
	 *            the number of characters to use
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		charvalue.append(ch, start, length);
	}

	/**
	 * Receive notification of the beginning of an element. Performs appropriate
	 * actions depending on the tag.
	 * 
	 * @param uri
	 *            The Namespace URI
	 * @param localname
	 *            The local name
	 * @param name
	 *            The element type
	 * @param attributes
	 *            The attributes attached to the element
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void startElement(String uri, String localname, String name,
			Attributes attributes) throws SAXException {
		// The buffer is cleared only here, so at an end tag it holds just the text read since the
		// most recent start tag; for a leaf tag such as ID that is the tag's own text. The same
		// StringBuffer object is passed to every setter in action, so anything that kept the
		// reference would see it change at the next tag.
		charvalue.delete(0, charvalue.length());
		if (GXML_SEGMENT.equals(name)) {
			segmentLevel++;
			action(SEG_START);
		} else if (GXML_ELEMENT.equals(name)) {
			elementLevel++;
			// compflag here is still the value from the previous start tag, which can be true just
			// after a closing Composite tag. This works only because ELE_START and COMP_ELE_START
			// both just create a new Element, so keep those two actions identical.
			if (compflag)
				action(COMP_ELE_START);
			else
				action(ELE_START);
		} else if (GXML_COMPOSITE.equals(name)) {
			compositeLevel++;
			action(COMP_START);
		} else if (GXML_MASTER.equals(name)) {
			// standard stays null when the root tag has no Standard attribute. removeNode and both
			// addNode methods call equals on it and would then throw NullPointerException.
			standard = attributes.getValue(GXML_STANDARD);
		}

		// The flags are recomputed only on start tags, after the level counters have moved. When a
		// leaf end tag arrives, the flags therefore describe its enclosing Segment, Composite or
		// Element. segflag is true only directly inside a Segment, outside any Composite or
		// Element.
		if (segmentLevel > 0 && compositeLevel == 0 && elementLevel == 0)
			segflag = true;
		else
			segflag = false;

		if (compositeLevel > 0)
			compflag = true;
		else
			compflag = false;

		if (elementLevel > 0)
			eleflag = true;
		else
			eleflag = false;
	}

	/**
	 * Receive notification of the end of an element. Performs appropriate
	 * actions depending on the tag.
	 * 
	 * @param uri
	 *            The Namespace URI
	 * @param localname
	 *            The local name
	 * @param name
	 *            The element type
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void endElement(String uri, String localname, String name)
			throws SAXException {
		if (GXML_SEGMENT.equals(name)) {
			segmentLevel--;
			action(SEG_END);
		} else if (GXML_ELEMENT.equals(name)) {
			elementLevel--;
			// compflag was set by the last start tag inside this Element, or by the Element's own
			// start tag when it is empty. It therefore tells whether the Element sits inside a
			// Composite.
			if (compflag)
				action(COMP_ELE_END);
			else
				action(ELE_END);
		} else if (GXML_COMPOSITE.equals(name)) {
			compositeLevel--;
			action(COMP_END);
		} else if (GXML_ID.equals(name)) {
			// eleflag must be tested before segflag and compflag. An Element inside a Composite
			// has both eleflag and compflag set, and testing compflag first would assign the ID to
			// the Composite.
			if (eleflag) {
				if (compflag)
					action(COMP_ELE_ID);
				else
					action(ELE_ID);
			} else if (segflag) {
				action(SEG_ID);
			} else if (compflag) {
				action(COMP_ID);
			}
		} else if (GXML_NAME.equals(name)) {
			if (eleflag) {
				if (compflag)
					action(COMP_ELE_NAME);
				else
					action(ELE_NAME);
			} else if (segflag) {
				action(SEG_NAME);
			} else if (compflag) {
				action(COMP_NAME);
			}
		} else if (GXML_SEQUENCE.equals(name)) {
			if (eleflag) {
				if (compflag)
					action(COMP_ELE_SEQUENCE);
				else
					action(ELE_SEQUENCE);
			} else if (segflag) {
				action(SEG_SEQUENCE);
			} else if (compflag) {
				action(COMP_SEQUENCE);
			}
		} else if (GXML_DATATYPE.equals(name)) {
			// DataType, MinSize and MaxSize are taken only inside an Element and ignored
			// elsewhere.
			if (eleflag) {
				if (compflag)
					action(COMP_ELE_DATATYPE);
				else
					action(ELE_DATATYPE);
			}
		} else if (GXML_MINSIZE.equals(name)) {
			if (eleflag) {
				if (compflag)
					action(COMP_ELE_MINSIZE);
				else
					action(ELE_MINSIZE);
			}
		} else if (GXML_MAXSIZE.equals(name)) {
			if (eleflag) {
				if (compflag)
					action(COMP_ELE_MAXSIZE);
				else
					action(ELE_MAXSIZE);
			}
		} else if (GXML_STDREQUIREMENT.equals(name)) {
			// Testing segflag first gives the same result as the other order, because segflag is
			// false whenever eleflag or compflag is true.
			if (segflag)
				action(SEG_STDREQUIREMENT);
			else if (eleflag) {
				if (compflag)
					action(COMP_ELE_STDREQUIREMENT);
				else
					action(ELE_STDREQUIREMENT);
			} else if (compflag)
				action(COMP_STDREQUIREMENT);
		} else if (GXML_USRREQUIREMENT.equals(name)) {
			if (eleflag) {
				if (compflag)
					action(COMP_ELE_USRREQUIREMENT);
				else
					action(ELE_USRREQUIREMENT);
			} else if (segflag) {
				action(SEG_USRREQUIREMENT);
			} else if (compflag) {
				action(COMP_USRREQUIREMENT);
			}
		} else if (GXML_MAXUSE.equals(name)) {
			// MaxUse is applied only directly inside a Segment.
			if (segflag)
				action(SEG_MAXUSE);
		}
	}

	/**
	 * Empty bodies ignore recoverable errors and warnings. The fatalError override also replaces
	 * DefaultHandler's version, which throws the exception it receives.
	 */
	public void error(SAXParseException e) throws SAXException {

	}

	public void fatalError(SAXParseException e) throws SAXException {

	}

	public void warning(SAXParseException e) throws SAXException {

	}

	/**
	 * Performs the action belonging to the given action ID on the current
	 * segment, composite or element.
	 * 
	 * @param ID
	 */
	protected void action(byte ID) {
		// The action codes are used only in this switch, so they only need to be distinct.
		switch (ID) {
		case SEG_START:
			segment = new Segment();
			break;
		case SEG_ID:
			segment.setID(charvalue);
			break;
		case SEG_NAME:
			segment.setName(charvalue);
			break;
		case SEG_STDREQUIREMENT:
			segment.setStdRequired(charvalue);
			break;
		case SEG_USRREQUIREMENT:
			segment.setUsrRequired(charvalue);
			break;
		case SEG_SEQUENCE:
			segment.setSeq(charvalue);
			break;
		case SEG_MAXUSE:
			segment.setMaxUse(charvalue);
			break;
		// A Segment joins seglist only at its end tag, while its Elements and Composites are added
		// to it as their own end tags arrive.
		case SEG_END:
			seglist.add(segment);
			break;
		case ELE_START:
			element = new Element();
			break;
		case ELE_ID:
			element.setID(charvalue);
			break;
		case ELE_NAME:
			element.setName(charvalue);
			break;
		case ELE_STDREQUIREMENT:
			element.setStdRequired(charvalue);
			break;
		case ELE_USRREQUIREMENT:
			element.setUsrRequired(charvalue);
			break;
		case ELE_SEQUENCE:
			element.setSeq(charvalue);
			break;
		case ELE_DATATYPE:
			element.setDataType(charvalue);
			break;
		case ELE_MINSIZE:
			element.setMinSize(charvalue);
			break;
		case ELE_MAXSIZE:
			element.setMaxSize(charvalue);
			break;
		// Elements and Composites are attached to the most recent Segment. One that appears before
		// any Segment start tag finds segment null and throws NullPointerException.
		case ELE_END:
			segment.addElement(element);
			break;
		case COMP_START:
			composite = new Composite();
			break;
		case COMP_ID:
			composite.setID(charvalue);
			break;
		case COMP_NAME:
			composite.setName(charvalue);
			break;
		case COMP_STDREQUIREMENT:
			composite.setStdRequired(charvalue);
			break;
		case COMP_USRREQUIREMENT:
			composite.setUsrRequired(charvalue);
			break;
		case COMP_SEQUENCE:
			composite.setSeq(charvalue);
			break;
		case COMP_END:
			segment.addElement(composite);
			break;
		case COMP_ELE_START:
			element = new Element();
			break;
		case COMP_ELE_ID:
			element.setID(charvalue);
			break;
		case COMP_ELE_NAME:
			element.setName(charvalue);
			break;
		case COMP_ELE_STDREQUIREMENT:
			element.setStdRequired(charvalue);
			break;
		case COMP_ELE_USRREQUIREMENT:
			element.setUsrRequired(charvalue);
			break;
		case COMP_ELE_SEQUENCE:
			element.setSeq(charvalue);
			break;
		case COMP_ELE_DATATYPE:
			element.setDataType(charvalue);
			break;
		case COMP_ELE_MINSIZE:
			element.setMinSize(charvalue);
			break;
		case COMP_ELE_MAXSIZE:
			element.setMaxSize(charvalue);
			break;
		// A composite element goes to the most recent Composite, which is itself attached to the
		// segment only at COMP_END.
		case COMP_ELE_END:
			composite.addElement(element);
			break;
		}
	}

	/**
	 * Returns the data to be displayed in the central table of EDIExpert.
	 * 
	 * @param colLength
	 *            the number of columns to be used
	 * @return a two-dimensional array containg the table data
	 */
	public Object[][] getLibSegData(int colLength) {
		Object obj = null;
		// Only columns 0 to 2 are filled, so colLength must be at least 3 and any further columns
		// stay null. Row numbers start at 1: the segment at index 0 shows 1.
		Object[][] data = new Object[seglist.size()][colLength];
		for (int i = 0; i < seglist.size(); i++) {
			Segment seg = (Segment) seglist.get(i);
			data[i][0] = new Integer(i + 1); // sequence number
			data[i][1] = seg.getID(); // segment id
			data[i][2] = seg.getName(); // segment name
		}
		return data;
	}

	/**
	 * Returns the data for a segment's elements/composite elements to be
	 * displayed in the table when segment is selected.
	 * 
	 * @param colLength
	 *            the number of columns to be used
	 * @param index
	 *            the index of the selected segment in the segment list
	 * @return a two-dimensional array containg the table data
	 */
	public Object[][] getLibEleData(int colLength, int index) {
		Object[][] data = null;
		Segment seg = (Segment) seglist.get(index);
		Object obj = null;
		int size = 0;
		for (int k = 0; k < seg.getElementList().size(); k++) {
			obj = seg.getElementList().get(k);
			if (obj instanceof Element)
				size++; // element count
			else
				// composite count - new row for each composite (name) +
				// each composite
				// element
				size += ((Composite) obj).getElementList().size() + 1;
		}
		data = new Object[size][colLength];
		int y = 0;
		// colLength must be at least 6. Any list entry that is not an Element is cast to
		// Composite, so a segment's list may hold only those two types.
		for (int i = 0; i < seg.getElementList().size(); i++) {
			obj = seg.getElementList().get(i);
			if (obj instanceof Element) {
				Element ele = (Element) obj;
				data[y][0] = ele.getID(); // element id
				data[y][1] = ele.getName(); // element name
				data[y][2] = ele.getSeq(); // element sequence - single digit
				data[y][3] = ele.getDataType(); // element datatype
				data[y][4] = ele.getMinSize(); // element minsize
				data[y][5] = ele.getMaxSize(); // element maxsize
				y++;
			} else {
				Composite comp = (Composite) obj;
				for (int j = 0; j < comp.getElementList().size(); j++) {
					Element ele = (Element) comp.getElementList().get(j);
					// Example: composite ID C001 with element sequence 2 and element ID 1234 gives
					// "C001.Comp_2_1234". With composite sequence 3, the sequence column shows
					// "(3,2)".
					data[y][0] = comp.getID() + ".Comp_" + ele.getSeq() + "_"
							+ ele.getID(); // comp. element id
					data[y][1] = ele.getName(); // comp. element name
					data[y][2] = "(" + comp.getSeq() + "," + ele.getSeq() + ")"; // element
																					// sequence
																					// -
																					// double
																					// digit
					data[y][3] = ele.getDataType(); // comp. element datatype
					data[y][4] = ele.getMinSize(); // comp. element minsize
					data[y][5] = ele.getMaxSize(); // comp. element maxsize
					y++;
				}
			}
		}
		return data;
	}

	/**
	 * Returns the list of possible element/composite sequence numbers for the
	 * given parent node (segment)
	 * 
	 * @param parent
	 *            segment
	 */
	public Vector getEleSeqList(Object parent) {
		Vector list = new Vector();
		// Any parent other than a Segment yields an empty list. Composite elements are listed in
		// the same "(composite,element)" form as in getLibEleData, with no entry for the Composite
		// itself.
		if (parent instanceof Segment) {
			Segment seg = (Segment) parent;
			for (int i = 0; i < seg.getElementList().size(); i++) {
				Object obj = seg.getElementList().get(i);
				if (obj instanceof Element) {
					Element ele = (Element) obj;
					list.add(ele.getSeq());
				} else {
					Composite comp = (Composite) obj;
					for (int j = 0; j < comp.getElementList().size(); j++) {
						Element ele = (Element) comp.getElementList().get(j);
						list.add("(" + comp.getSeq() + "," + ele.getSeq() + ")");
					}
				}
			}
		}
		return list;
	}

	/**
	 * To get the node values (all attribute values) of any library node (tree
	 * nodes). Attribute names of each type of node are added as the first
	 * column.
	 * 
	 * @param node
	 *            the object in the tree
	 * @return two dimensional data array
	 */
	public Object[][] getNodeValues(Object node) {
		Object[][] data = null;
		// A String node stands for the library root. For each type, the row order matches the
		// index values accepted by setNodeValue, so the two must change together. Any other node
		// type yields null.
		if (node instanceof String) {
			data = new Object[1][2];
			data[0][0] = Tools.getResString("schema.tag.std");
			data[0][1] = standard;
		} else if (node instanceof Segment) {
			Segment seg = (Segment) node;
			data = new Object[5][2]; // id, name, seq, usr_requirement, maxuse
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
		} else if (node instanceof Composite) {
			Composite comp = (Composite) node;
			data = new Object[4][2];// id, name, seq, usr_requirement
			data[0][0] = Tools.getResString("schema.tag.id");
			data[1][0] = Tools.getResString("schema.tag.name");
			data[2][0] = Tools.getResString("schema.tag.seq");
			data[3][0] = Tools.getResString("schema.tag.usrreq");
			data[0][1] = comp.getID();
			data[1][1] = comp.getName();
			data[2][1] = comp.getSeq();
			data[3][1] = new Character(comp.getUsrRequired());
		} else if (node instanceof Element) {
			Element element = (Element) node;
			data = new Object[7][2]; // id, name, seq, usr-req, datatype,
										// minsize, maxsize
			data[0][0] = Tools.getResString("schema.tag.id");
			data[1][0] = Tools.getResString("schema.tag.name");
			data[2][0] = Tools.getResString("schema.tag.seq");
			data[3][0] = Tools.getResString("schema.tag.usrreq");
			data[4][0] = Tools.getResString("schema.tag.datatype");
			data[5][0] = Tools.getResString("schema.tag.minsize");
			data[6][0] = Tools.getResString("schema.tag.maxsize");
			data[0][1] = element.getID();
			data[1][1] = element.getName();
			data[2][1] = element.getSeq();
			data[3][1] = new Character(element.getUsrRequired());
			data[4][1] = element.getDataType();
			data[5][1] = element.getMinSize();
			data[6][1] = element.getMaxSize();
		}
		return data;
	}

	/**
	 * Removes the given child object from the parent object
	 * 
	 * @param parent
	 *            object to be removed from
	 * @param child
	 *            object to be removed
	 */
	public void removeNode(Object parent, Object child) {
		// A String parent stands for the library root, whose children are the segments. The last
		// argument is 0 for "X12" and 1 for any other standard.
		if (parent instanceof String)
			seglist.remove(child);
		else if (parent instanceof Segment) {
			Segment seg = (Segment) parent;
			if (standard.equals("X12"))
				seg.removeElement(child, 0);
			else
				seg.removeElement(child, 1);
		} else if (parent instanceof Composite) {
			Composite comp = (Composite) parent;
			if (standard.equals("X12"))
				comp.removeElement(child, 0);
			else
				comp.removeElement(child, 1);
		}
	}

	/**
	 * Adds the given child object to the parent object
	 * 
	 * @param parent
	 *            object to be added to
	 * @param child
	 *            object to be added
	 * @param pos
	 *            location of the child to be added in the parent
	 */
	public void addNode(Object parent, Object child, int pos) {
		// For a root parent, pos must lie between 0 and the list size, or Vector.add throws
		// ArrayIndexOutOfBoundsException.
		if (parent instanceof String)
			seglist.add(pos, child);
		else if (parent instanceof Segment) {
			if (standard.equals("X12"))
				((Segment) parent).insertElement(pos, child, 0);
			else
				((Segment) parent).insertElement(pos, child, 1);
		} else if (parent instanceof Composite) {
			if (standard.equals("X12"))
				((Composite) parent).insertElement(pos, child, 0);
			else
				((Composite) parent).insertElement(pos, child, 1);
		}
	}

	/**
	 * Adds the given child object to the parent object. Adds the object in the
	 * right position. (for element/composite/segment adding)
	 * 
	 * @param parent
	 *            object to be added to
	 * @param sibling
	 *            the object after which the given child is to be added
	 * @param child
	 *            object to be added
	 */
	public void addNode(Object parent, Object sibling, Object child) {
		// Here the type is 1 only for "EDIFACT" and 0 for any other standard.
		int type = 0;
		if (standard.equals("EDIFACT"))
			type = 1;
		if (parent instanceof Segment) {
			Segment seg = (Segment) parent;
			if (sibling == null)
				seg.insertElement(0, child, type);
			else
				seg.insertElement(seg.getSiblingPos(sibling) + 1, child, type);

		} else if (parent instanceof Composite) {
			Composite comp = (Composite) parent;
			if (sibling == null)
				comp.insertElement(0, child, type);
			else
				comp.insertElement(comp.getSiblingPos(sibling) + 1, child, type);
		}
		// When sibling is not in the list, indexOf gives -1, so the segment is inserted at
		// position 0.
		if (parent instanceof String) {// adding segment
			seglist.add(seglist.indexOf(sibling) + 1, child);
		}
	}

	/**
	 * Modifies the value of a specific node attribute (tag properties)
	 * 
	 * @param node
	 *            the node to be modified (currently only segment/composite/
	 *            element)
	 * @param index
	 *            the attribute index in the node to be changed
	 * @param value
	 *            the new value for the attribute
	 */
	public void setNodeValue(Object node, int index, String value) {
		// Index values follow the row order of getNodeValues. Out-of-range indexes and other node
		// types are ignored. StdRequirement has no index, so it cannot be edited here.
		if (node instanceof Segment) {
			Segment seg = (Segment) node;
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
		} else if (node instanceof Composite) {
			Composite comp = (Composite) node;
			if (index == 0)
				comp.setID(value);
			else if (index == 1)
				comp.setName(value);
			else if (index == 2)
				comp.setSeq(value);
			else if (index == 3)
				comp.setUsrRequired(value);
		} else if (node instanceof Element) {
			Element element = (Element) node;
			if (index == 0)
				element.setID(value);
			else if (index == 1)
				element.setName(value);
			else if (index == 2)
				element.setSeq(value);
			else if (index == 3)
				element.setUsrRequired(value);
			else if (index == 4)
				element.setDataType(value);
			else if (index == 5)
				element.setMinSize(value);
			else if (index == 6)
				element.setMaxSize(value);
		}
	}

	/**
	 * To get a copy of a segment object out of the segment list
	 * 
	 * @param index
	 *            index of the required segment in the seglist
	 * @return copy of the Segment object
	 */
	public Segment getCopySegment(int index) {
		Segment seg = (Segment) seglist.get(index);
		return (Segment) seg.clone();
	}

	/**
	 * Returns the standard (X12/EDIFACT) used for the current segment library
	 * 
	 * @return standard used
	 */
	public String getStandard() {
		return standard;
	}

	/**
	 * To get the segment list
	 * 
	 * @return seglist
	 */
	public Vector getSegList() {
		// This is the live list, not a copy, so callers that change it change the library held
		// here.
		return seglist;
	}

}

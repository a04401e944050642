/*
 * Chooses an IDoc schema reader by sniffing the start of the file and keeps its results: the IDoc
 * type, the schema properties and the list of top-level segments. A file starting with "<?xml", or
 * a repository reference, goes to the XML parser; one starting with "BEGIN_" goes to the DEF
 * parser. The remaining methods serve a property table and a tree editor. getNodeValues and
 * setNodeValue share one row order per node type, and the addNode and removeNode methods edit
 * either the top-level list or a segment's children.
 */
package idoc;

import common.SchemaProp;
import common.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;

public class IDocXSchemaParser {
	private SchemaProp schemaprop;
	private Vector elementList;
	private String idocType = "IDOC"; // root element name

	public IDocXSchemaParser(String f) {
		File checkfile = new File(f);

		try {
			// If the file is missing, or shorter than 20 characters, the unread slots keep the
			// char value 0, so only the repository prefix can still match.
			char[] id = new char[20];

			if (checkfile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(checkfile));
				br.read(id, 0, 20);
				br.close();
			}

			if (new String(id).startsWith("<?xml") || f.startsWith("xmldb:ref:///")) {
				IDocXMLSchemaParser xmlspec = new IDocXMLSchemaParser(f);
				schemaprop = xmlspec.getSchemaProp();
				elementList = xmlspec.getElementList();
				idocType = xmlspec.getIDocType(); // get IDOC name
			} else if (new String(id).startsWith("BEGIN_")) {
				IDocDEFSchemaParser defspec = new IDocDEFSchemaParser(f);
				schemaprop = defspec.getSchemaProp();
				elementList = defspec.getElementList();
				idocType = defspec.getIDocType();
			} else {
				Object[] arguments = { f };
				String result = MessageFormat.format(Tools.getResString("msg.not.idoc.schema.file"), arguments);

				schemaprop = new SchemaProp();
				elementList = new Vector();
				JOptionPane.showMessageDialog(null, result, Tools.getResString("msg.not.idoc.schema"),
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (IOException ioe) {
			Object[] arguments = { ioe.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);

			JOptionPane.showMessageDialog(null, result, "IOException in IDocXSchemaParser", JOptionPane.ERROR_MESSAGE);
		}
	}

	/*
	 * constructor
	 */
	public IDocXSchemaParser() {
		schemaprop = new SchemaProp();
		elementList = new Vector();
	}

	/*
	 * get IDoc name
	 */
	public String toString() {
		return idocType;
	}

	public Vector getElementList() {
		return elementList;
	}

	public String getIDocType() {
		return idocType;
	}

	public SchemaProp getSchemaProp() {
		return schemaprop;
	}

	/**
	 * The row numbers must match the order used by getNodeValues: for a Segment, row 3 is use and
	 * row 4 is annotation, while for an Element row 3 is annotation. Rows outside the range and
	 * other node types are ignored.
	 */
	public void setNodeValue(Object node, int row, String value) {
		if (node instanceof Segment) {
			Segment seg = (Segment) node;

			if (row == 0) { // name
				seg.setName(value);
			} else if (row == 1) { // minOccurs
				seg.setMinOccurs(value);
			} else if (row == 2) { // maxOccurs
				seg.setMaxOccurs(value);
			} else if (row == 3) { // use
				seg.setUse(value);
			} else if (row == 4) { // annotation
				seg.setAnnotation(value);
			}
		} else if (node instanceof Element) {
			Element ele = (Element) node;

			if (row == 0) { // name
				ele.setName(value);
			} else if (row == 1) { // minOccurs
				ele.setMinOccurs(value);
			} else if (row == 2) { // maxOccurs
				ele.setMaxOccurs(value);
			} else if (row == 3) { // annotation
				ele.setAnnotation(value);
			} else if (row == 4) { // datatype
				ele.setDataType(value);
			} else if (row == 5) { // maxlen
				ele.setMaxLength(value);
			} else if (row == 6) { // fixed
				ele.setFixed(value);
			}
		}
	}

	/*
	 * get document schema properties table value
	 */
	public Object[][] getNodeValues(Object node) {
		// The parser itself, as the tree root, gets an empty table with zero rows; any other
		// object type gets null.
		Object[][] data = null;

		if (node instanceof IDocXSchemaParser) {
			/* Document schema propertie */
			data = new Object[0][2];
		} else if (node instanceof Segment) {
			/* Segment */
			Segment seg = (Segment) node;

			data = new Object[5][2];

			data[0][0] = Tools.getResString("schema.tag.name");
			data[1][0] = Tools.getResString("schema.tag.minoccurs");
			data[2][0] = Tools.getResString("schema.tag.maxoccurs");
			data[3][0] = Tools.getResString("schema.tag.use");
			data[4][0] = Tools.getResString("schema.tag.annotation");

			data[0][1] = seg.getName();
			data[1][1] = seg.getMinOccurs();
			data[2][1] = seg.getMaxOccurs();
			data[3][1] = seg.getUse();
			data[4][1] = seg.getAnnotation();
		} else if (node instanceof Element) {
			// Element
			Element ele = (Element) node;

			data = new Object[7][2];

			data[0][0] = Tools.getResString("schema.tag.name");
			data[1][0] = Tools.getResString("schema.tag.minoccurs");
			data[2][0] = Tools.getResString("schema.tag.maxoccurs");
			data[3][0] = Tools.getResString("schema.tag.annotation");
			data[4][0] = Tools.getResString("schema.tag.datatype");
			data[5][0] = Tools.getResString("schema.tag.maxlen");
			data[6][0] = Tools.getResString("schema.tag.fixed");

			data[0][1] = ele.getName();
			data[1][1] = ele.getMinOccurs();
			data[2][1] = ele.getMaxOccurs();
			data[3][1] = ele.getAnnotation();
			data[4][1] = ele.getDataType();
			data[5][1] = ele.getMaxLength();
			data[6][1] = ele.getFixed();
		}

		return data;
	}

	public void removeAllNodes() {
		elementList.clear();
	}

	/**
	 * The parser object as parent means the top-level list; a Segment parent edits that segment's
	 * children; any other parent changes nothing.
	 */
	public void removeNode(Object parent, Object node) {
		if (parent instanceof IDocXSchemaParser) {
			elementList.removeElement(node);
		} else if (parent instanceof Segment) {
			Segment seg = (Segment) parent;
			seg.removeElement(node);
		}
	}

	/**
	 * The index counts positions in the parent's list and must lie between 0 and that list's size.
	 */
	public void addNode(Object parent, Object node, int idx) {
		if (parent instanceof IDocXSchemaParser) {
			elementList.add(idx, node);
		} else if (parent instanceof Segment) {
			Segment seg = (Segment) parent;
			seg.insertSegment(idx, node);
		}
	}

	/**
	 * The node goes right after sibling; a sibling that is not found gives indexOf -1, and
	 * -1 + 1 = 0 puts the node first, as a null sibling does.
	 */
	public void addNode(Object parent, Object sibling, Object node) {
		if (parent instanceof IDocXSchemaParser) {
			elementList.add(elementList.indexOf(sibling) + 1, node);
		} else if (parent instanceof Segment) {
			Segment seg = (Segment) parent;

			if (sibling == null)
				seg.insertSegment(0, node);
			else
				seg.insertSegment(seg.getSiblingPos(sibling) + 1, node);
		}
	}
}

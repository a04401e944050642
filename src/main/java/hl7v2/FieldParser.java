/*
 * Reads a field-library XML file with SAX in the constructor and builds two sorted maps: one of
 * Field2 objects and one of DataType objects, with each DataType holding its Comp list in document
 * order. startElement clears the shared text buffer and updates nesting counters for Field,
 * Component and DT. endElement then sends each closed child element to action, which copies the
 * buffered text into the current object. Afterwards the same maps are the model that a tree editor
 * reads and changes through getNodeValues, addNode, removeNode and setNodeValue, and saveFldLib
 * writes them back out as XML in key order. Exceptions that reach the constructor are shown in a
 * dialog instead of being thrown.
 */
package hl7v2;

import common.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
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

/**
* This is the Parser for field library XML file
* It will create the field tree structure in memory.
*/
public class FieldParser extends DefaultHandler {

    // SAX XML Handling variable
    private static final String HL7_FIELD = "Field";
    private static final String HL7_COMP = "Component";
    private static final String HL7_DT = "DT";
    private static final String HL7_ID = "ID";
    private static final String HL7_NAME = "Name";
    private static final String HL7_DATATYPE = "DataType";
    private static final String HL7_SEQ = "Sequence";
    private static final String HL7_VALUE = "Value";
    private static final String HL7_TABLE = "Table";
    private static final String HL7_OPTION = "Optionality";

    // Operations
    private static final byte FLD_START = 0;
    /**
     * Operation codes handled by the switch in action: 0 to 4 for fields, 10 to 17 for components
     * and 20 to 22 for data types; they only need to be distinct switch labels.
     */
    private static final byte FLD_ID = 1;
    private static final byte FLD_VALUE = 2;
    private static final byte FLD_TABLE = 3;
    private static final byte FLD_END = 4;

    private static final byte COMP_START = 10;
    private static final byte COMP_DATATYPE = 11;
    private static final byte COMP_SEQUENCE = 12;
    private static final byte COMP_NAME = 13;
    private static final byte COMP_VALUE = 14;
    private static final byte COMP_OPTION = 15;
    private static final byte COMP_TABLE = 16;
    private static final byte COMP_END = 17;

    private static final byte DT_START = 20;
    private static final byte DT_ID = 21;
    private static final byte DT_END = 22;

    // tracking the level of the XML file
    private byte fieldLevel = 0;
    /**
     * Each counter goes up on its opening tag and down on its closing tag, but the three flags
     * below are only recomputed in startElement. After a Field closes, fldflag therefore stays
     * true until the next start tag.
     */
    private byte compLevel = 0;
    private byte DTLevel = 0;
    private boolean fldflag = false;
    private boolean compflag = false;
    private boolean DTflag = false;

    /**
     * Text between tags can arrive in several characters callbacks, so it is appended here and
     * read when the element ends; clearing it at every start tag keeps a leaf's text free of
     * earlier content.
     */
    private StringBuffer charvalue = new StringBuffer();

    // working variables
    private Field2 field;
    /**
     * Objects being filled right now; COMP_END appends comp to datatype, so a Component is
     * expected only after a DT has started.
     */
    private Comp comp;
    private DataType datatype;

    /**
     * Raw TreeMaps keyed by ID string, so iteration and the key arrays below come out in ascending
     * String order.
     */
    private TreeMap fldlib = new TreeMap();
    private TreeMap DTlib = new TreeMap();
    private long lastmodified;

    public FieldParser(String f) {
        try {
            // setFeature can fail with ParserConfigurationException or with a SAXException subtype
            // when the parser does not know a feature; both are handled by the catch blocks below.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            // Keep external entities and DTDs from being loaded
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            SAXParser parser = spf.newSAXParser();

            FileInputStream sf = new FileInputStream(f);

            parser.parse(new InputSource(sf), this);
        } catch (ParserConfigurationException e) {
            Object[] arguments = { e.getMessage(), f };
            String result =
                MessageFormat.format(Tools.getResString("msg.error.in.file"),
                        arguments);
            JOptionPane.showMessageDialog(null, result,
                    "ParserConfigurationException in FieldParser",
                    JOptionPane.ERROR_MESSAGE);
        } catch (SAXParseException e) {
            // This block must come before the SAXException one because SAXParseException is its
            // subclass; it adds the line and column to the message.
            Object[] arguments =
                { e.getMessage(), new Integer(e.getLineNumber()),
                    new Integer(e.getColumnNumber()), f };
            String result =
                MessageFormat.format(Tools
                        .getResString("msg.error.line.col.in.file"), arguments);
            JOptionPane.showMessageDialog(null, result,
                    "SAXParseException in FieldParser",
                    JOptionPane.ERROR_MESSAGE);
        } catch (SAXException e) {
            Object[] arguments = { e.getMessage(), f };
            String result =
                MessageFormat.format(Tools.getResString("msg.error.in.file"),
                        arguments);
            JOptionPane.showMessageDialog(null, result,
                    "SAXException in FieldParser", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            Object[] arguments = { e.getMessage(), f };
            String result =
                MessageFormat.format(Tools.getResString("msg.error.in.file"),
                        arguments);
            JOptionPane.showMessageDialog(null, result,
                    "IOException in FieldParser", JOptionPane.ERROR_MESSAGE);
        }

        // Read even when parsing failed; File.lastModified gives 0 for a missing file.
        this.lastmodified = new File(f).lastModified();
    }

    public long getlastModified() {
        return this.lastmodified;
    }

    public void characters(char ch[], int start, int length)
            throws SAXException {
        // Appends instead of replacing because a single text node may be delivered in several
        // pieces.
        charvalue.append(ch, start, length);
    }

    public void startElement(String uri, String localname, String name,
            Attributes attributes) throws SAXException {
        charvalue.delete(0, charvalue.length());

        // Names are compared with the qualified name argument, so a namespace prefix on an element
        // would stop it from matching.
        if (HL7_FIELD.equals(name)) {
            fieldLevel++;
            action(FLD_START);
        } else if (HL7_COMP.equals(name)) {
            compLevel++;
            action(COMP_START);
        } else if (HL7_DT.equals(name)) {
            DTLevel++;
            action(DT_START);
        }

        // The flags reflect whether a Field, Component or DT is open, and endElement uses them to
        // decide which object owns a shared child name such as ID or Table.
        if (fieldLevel > 0)
            fldflag = true;
        else
            fldflag = false;

        if (compLevel > 0)
            compflag = true;
        else
            compflag = false;

        if (DTLevel > 0)
            DTflag = true;
        else
            DTflag = false;
    }

    public void endElement(String uri, String localname, String name)
            throws SAXException {
        if (HL7_FIELD.equals(name)) {
            fieldLevel--;
            action(FLD_END);
        } else if (HL7_COMP.equals(name)) {
            compLevel--;
            action(COMP_END);
        } else if (HL7_DT.equals(name)) {
            DTLevel--;
            action(DT_END);
        } else if (HL7_ID.equals(name)) {
            // When both a Field and a DT are open, the ID goes to the field.
            if (fldflag)
                action(FLD_ID);
            else if (DTflag)
                action(DT_ID);
        } else if (HL7_NAME.equals(name)) {
            if (compflag)
                action(COMP_NAME);
        } else if (HL7_VALUE.equals(name)) {
            if (fldflag)
                action(FLD_VALUE);
        } else if (HL7_TABLE.equals(name)) {
            // Inside a Component, Table goes to the component even if a Field is also open.
            if (compflag)
                action(COMP_TABLE);
            else if (fldflag)
                action(FLD_TABLE);
        } else if (HL7_DATATYPE.equals(name)) {
            if (compflag)
                action(COMP_DATATYPE);
        } else if (HL7_SEQ.equals(name)) {
            if (compflag)
                action(COMP_SEQUENCE);
        } else if (HL7_OPTION.equals(name)) {
            if (compflag)
                action(COMP_OPTION);
        }
    }

    public void error(SAXParseException e) throws SAXException {
    }

    public void fatalError(SAXParseException e) throws SAXException {
    }

    public void warning(SAXParseException e) throws SAXException {
    }

    /**
     * Each case copies the shared buffer into the current object; the setters copy the characters,
     * so the buffer can be cleared again at the next start tag.
     */
    protected void action(byte ID) {
        switch (ID) {
            case FLD_START:
                field = new Field2();
                break;
            case FLD_ID:
                // The field is stored under its ID text the moment the ID closes. A second field
                // with the same ID, for example two with "X1", replaces the first in the map.
                fldlib.put(charvalue.toString(), field);
                field.setID(charvalue);
                break;
            case FLD_VALUE:
                field.setValue(charvalue);
                break;
            case FLD_TABLE:
                field.setTable(charvalue);
                break;
            case FLD_END:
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
            case COMP_OPTION:
                comp.setOption(charvalue);
                break;
            case COMP_TABLE:
                comp.setTable(charvalue);
                break;
            case COMP_END:
                // Appends the finished component to the current data type in document order.
                datatype.addComp(comp);
                break;

            case DT_START:
                datatype = new DataType();
                break;
            case DT_ID:
                datatype.setID(charvalue);
                // Registered once its ID is known; a later DT with the same ID replaces this
                // entry.
                DTlib.put(charvalue.toString(), datatype);
                break;
            case DT_END:
                break;

        }
    }

    /**
     * Builds rows of label and value pairs for a property table. A String node gives 1 row, a
     * Field2 gives 3, a DataType gives 1 and a Comp gives 5; any other object gives null. Row
     * indexes match the index that setNodeValue takes: for a Field2, 0 is the ID, 1 the value and
     * 2 the table; for a Comp, 0 is the data type through 4, the table.
     */
    public Object[][] getNodeValues(Object node) {
        Object[][] data = (Object[][]) null;
        if (node instanceof String) {
            data = new Object[1][2];
            data[0][0] = "Field Library";
            data[0][1] = node.toString();
        } else if (node instanceof Field2) {
            Field2 field = (Field2) node;
            data = new Object[3][2];
            data[0][0] = Tools.getResString("schema.tag.item").toUpperCase();
            data[1][0] = "Default".toUpperCase();
            data[2][0] = "Table".toUpperCase();
            data[0][1] = field.getID();
            data[1][1] = field.getValue();
            data[2][1] = field.getTable();
        } else if (node instanceof DataType) {
            DataType datatype = (DataType) node;
            data = new Object[1][2];
            data[0][0] =
                Tools.getResString("schema.tag.dt").toUpperCase();
            data[0][1] = datatype.getID();
        } else if (node instanceof Comp) {
            Comp comp = (Comp) node;
            data = new Object[5][2];
            data[0][0] = Tools.getResString("schema.tag.dt").toUpperCase();
            data[1][0] =
                Tools.getResString("schema.tag.name").toUpperCase();
            data[2][0] = Tools.getResString("schema.tag.seq2").toUpperCase();
            data[3][0] = Tools.getResString("schema.tag.opt").toUpperCase();
            data[4][0] =
                Tools.getResString("schema.tag.table").toUpperCase();

            data[0][1] = comp.getDataType();
            data[1][1] = comp.getName();
            data[2][1] = comp.getSeq();
            data[3][1] = comp.getOption();
            data[4][1] = comp.getTable();
        }
        return data;
    }

    public void addNode(Object parent, Object child, int pos) {
        // A String parent is the library root; children are keyed by their current ID without a
        // uniqueness check, so an entry with the same ID is replaced.
        if (parent instanceof String) {
            if (child instanceof Field2) {
                String key = ((Field2) child).getID();
                fldlib.put(key, child);
            } else if (child instanceof DataType) {
                String key = ((DataType) child).getID();
                DTlib.put(key, child);
            }
        } else if (parent instanceof DataType) {
            ((DataType) parent).insertComp(pos, child);
        }
    }

    // Add a new node depending on the parent level and the child type. It also
    // checks for duplicate key. If it is the case, it will create a new key.
    public void addNode(Object parent, Object sibling, Object child) {
        // Before storing, the child's ID is made unique with getUniqueKey and written back, so the
        // map key and the ID stay equal. Under a DataType, a null sibling inserts at position 0;
        // otherwise the child goes right after the sibling's position.
        if (parent instanceof String) {
            if (child instanceof Field2) {
                String key = getUniqueKey(this.fldlib, child.toString());
                Field2 fld = (Field2) child;
                fld.setID(key);
                fldlib.put(key, child);
            } else if (child instanceof DataType) {
                String key = getUniqueKey(this.DTlib, child.toString());
                DataType dtype = (DataType) child;
                dtype.setID(key);
                DTlib.put(key, child);
            }
        } else if (parent instanceof String) {
            if (child instanceof DataType) {
                String key = getUniqueKey(this.DTlib, child.toString());
                DataType dtype = (DataType) child;
                dtype.setID(key);
                DTlib.put(key, child);
            }
        } else if (parent instanceof DataType) {
            DataType dtype = (DataType) parent;
            if (sibling == null)
                dtype.insertComp(0, child);
            else
                dtype.insertComp(dtype.getSiblingPos(sibling) + 1, child);
        }
    }

    // Remove a node from the tree and update the TreeMap.
    public void removeNode(Object parent, Object child) {
        // Removal uses the object's current ID text as the key, which works because setNodeValue
        // re-keys the map whenever an ID changes.
        if (parent instanceof String) {
            if (child instanceof Field2) {
                fldlib.remove(child.toString());
            } else if (child instanceof DataType) {
                DTlib.remove(child.toString());
            }
        } else if (parent instanceof DataType) {
            DataType dtype = (DataType) parent;
            dtype.removeComp(child);
        }
    }

    public void setNodeValue(Object node, int index, String value) {
        if (node instanceof Field2) {
            Field2 fld = (Field2) node;
            if (index == 0) {
                // Moves the entry from the old ID to the new one before renaming the field,
                // keeping key and ID in step; an existing entry under the new ID is replaced.
                fldlib.put(value, fldlib.remove(fld.getID()));
                fld.setID(value);
            } else if (index == 1) {
                fld.setValue(value);
            } else if (index == 2) {
                fld.setTable(value);
            }
        } else if (node instanceof DataType) {
            DataType dtype = (DataType) node;
            if (index == 0) {
                // Same re-keying as for fields, but for the data-type map.
                DTlib.put(value, DTlib.remove(dtype.getID()));
                dtype.setID(value);
            }
        } else if (node instanceof Comp) {
            Comp comp = (Comp) node;
            if (index == 0) {
                comp.setDataType(value);
            } else if (index == 1) {
                comp.setName(value);
            } else if (index == 2) {
                comp.setSeq(value);
            } else if (index == 3) {
                comp.setOption(value);
            } else if (index == 4) {
                comp.setTable(value);
            }
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers change this parser's model.
     */
    public TreeMap getFldlib() {
        return fldlib;
    }

    /**
     * Keys come out in ascending order because the map is a TreeMap.
     */
    public Object[] getFldKeys() {
        return fldlib.keySet().toArray();
    }

    public TreeMap getDTlib() {
        return DTlib;
    }

    public Object[] getDTKeys() {
        return DTlib.keySet().toArray();
    }

    /**
     * Builds the whole document in memory: each field sits directly under MasterFields, followed
     * by one DTList with the data types. Empty Value and Table elements are left out for fields,
     * but every component element is always written. The as flag is passed through to
     * Tools.writeUTF_8File unchanged.
     */
    public void saveFldLib(String filename, boolean as) {
        StringBuffer xmlbuf = new StringBuffer();
        Field2 fld2;
        DataType dt;

        xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlbuf.append("<MasterFields Standard=\"HL7\">");

        Object[] keys = this.getFldKeys();
        for (int i = 0; i < keys.length; i++) {
            if (fldlib.containsKey(keys[i].toString())) {
                fld2 = (Field2) fldlib.get(keys[i].toString());
                xmlbuf.append("<Field>");
                xmlbuf.append("<ID>" + escapeXml(fld2.getID()) + "</ID>");

                if (fld2.getValue().length() > 0)
                    xmlbuf.append("<Value>" + escapeXml(fld2.getValue()) + "</Value>");

                if (fld2.getTable().length() > 0)
                    xmlbuf.append("<Table>" + escapeXml(fld2.getTable()) + "</Table>");

                xmlbuf.append("</Field>");
            }
        }

        keys = this.getDTKeys();
        xmlbuf.append("<DTList>");
        for (int i = 0; i < keys.length; i++) {
            if (DTlib.containsKey(keys[i].toString())) {
                dt = (DataType) DTlib.get(keys[i].toString());
                xmlbuf.append("<DT>");
                xmlbuf.append("<ID>" + escapeXml(dt.getID()) + "</ID>");
                populateDT(dt, xmlbuf);
                xmlbuf.append("</DT>");
            }
        }
        xmlbuf.append("</DTList>");
        xmlbuf.append("</MasterFields>");
        Tools.writeUTF_8File(filename, xmlbuf, as);
    }

    private void populateDT(DataType dt, StringBuffer xmlbuf) {
        Vector list = dt.getCompList();
        for (int i = 0; i < list.size(); i++) {
            // Reuses the comp field as the loop variable, so after a save comp refers to the last
            // component written.
            this.comp = (Comp) list.get(i);
            xmlbuf.append("<Component>");
            xmlbuf.append("<DataType>" + escapeXml(comp.getDataType()) + "</DataType>");
            xmlbuf.append("<Sequence>" + escapeXml(comp.getSeq()) + "</Sequence>");
            // Name is wrapped in CDATA instead of being passed through escapeXml.
            xmlbuf.append("<Name><![CDATA[" + comp.getName() + "]]></Name>");
            xmlbuf.append("<Optionality>" + escapeXml(comp.getOption())
                    + "</Optionality>");
            xmlbuf.append("<Table>" + escapeXml(comp.getTable()) + "</Table>");
            xmlbuf.append("</Component>");
        }
    }

    // Escape the XML special characters of a text value
    private static String escapeXml(String text) {
        // Replaces only &, < and >; for example, a<b&c becomes a&lt;b&amp;c. Quotes are kept,
        // which is allowed in element text, and null is returned unchanged.
        if (text == null)
            return null;
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&')
                buf.append("&amp;");
            else if (c == '<')
                buf.append("&lt;");
            else if (c == '>')
                buf.append("&gt;");
            else
                buf.append(c);
        }
        return buf.toString();
    }

    private String getUniqueKey(TreeMap map, String inikey) {
        // Appends '?' until the key is free. For example, if "A" and "A?" are both taken, the
        // result is "A??".
        StringBuffer newkey = new StringBuffer(inikey);
        while (map.containsKey(newkey.toString())) {
            newkey.append('?');
        }
        return newkey.toString();
    }

    /**
     * Expects keys in ascending order and returns the index of the first key that is at least
     * newkey. With keys A, C and E, "C" gives 1 and "D" gives 2; "F" matches nothing and gives the
     * last index, 2. An empty array gives -1.
     */
    public int getFldIndex(Object[] keys, String newkey) {
        int i = 0;
        for (i = 0; i < keys.length; i++) {
            if (keys[i].toString().compareTo(newkey) >= 0) {
                return i;
            }
        }
        return i - 1;
    }
}

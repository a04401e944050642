/*
 * Loads an HL7 code library file into a TreeMap of CodeTables keyed by table ID, lets the editor
 * read and change tables and codes, and writes the library back. Parsing happens once, in the
 * constructor. startElement creates a CodeTable and registers it in the map at once, or creates a
 * Code. endElement fills the Code's value and name and then adds it to the current table. The
 * editor then works through getNodeValues, setNodeValue, addNode and removeNode, where a String
 * parent stands for the library root. saveCodeLib writes the map out in key order.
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
 * Parser for the HL7 code library XML file, the same file and format that the old HL7 editor's
 * hl7.CodeParser reads: StandardCodes holding ElementCode elements with Type, Table and Name
 * attributes, each holding Code elements with CodeValue and CodeName. A Code may carry an IsFixed
 * attribute, which the old reader ignores. Tables are kept in a TreeMap keyed by table ID.
 */
public class CodeParser extends DefaultHandler {

    private static final String HL7_ELECODE = "ElementCode";
    private static final String HL7_TYPE = "Type";
    private static final String HL7_NAME = "Name";
    private static final String HL7_TABLE = "Table";
    private static final String HL7_CODE = "Code";
    private static final String HL7_ISFIXED = "IsFixed";
    private static final String HL7_CODEVALUE = "CodeValue";
    private static final String HL7_CODENAME = "CodeName";

    /**
     * Text of the current leaf. It is emptied at each start tag and read when CodeValue or
     * CodeName ends.
     */
    private StringBuffer charvalue = new StringBuffer();

    // working variables
    private CodeTable codetable;
    /**
     * The ElementCode and Code currently open. A Code's end tag adds it to the table opened last.
     */
    private Code code;

    private TreeMap tablelib = new TreeMap();
    /**
     * The file's modification time, recorded by the constructor and returned by getlastModified.
     */
    private long lastmodified;

    /**
     * Parses the whole file in the constructor. On an error a dialog is shown and the object is
     * still built, holding whatever tables were read before the failure.
     */
    public CodeParser(String f) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            // Keep external entities and DTDs from being loaded
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // A factory that does not recognise one of these features throws. The catches below
            // then handle it, and nothing is parsed.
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
                    "ParserConfigurationException in CodeParser",
                    JOptionPane.ERROR_MESSAGE);
        } catch (SAXParseException e) {
            Object[] arguments =
                { e.getMessage(), new Integer(e.getLineNumber()),
                    new Integer(e.getColumnNumber()), f };
            String result =
                MessageFormat.format(Tools
                        .getResString("msg.error.line.col.in.file"), arguments);
            JOptionPane.showMessageDialog(null, result,
                    "SAXParseException in CodeParser",
                    JOptionPane.ERROR_MESSAGE);
        } catch (SAXException e) {
            Object[] arguments = { e.getMessage(), f };
            String result =
                MessageFormat.format(Tools.getResString("msg.error.in.file"),
                        arguments);
            JOptionPane.showMessageDialog(null, result,
                    "SAXException in CodeParser", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            Object[] arguments = { e.getMessage(), f };
            String result =
                MessageFormat.format(Tools.getResString("msg.error.in.file"),
                        arguments);
            JOptionPane.showMessageDialog(null, result,
                    "IOException in CodeParser", JOptionPane.ERROR_MESSAGE);
        }

        // Taken after parsing, even when parsing failed. A file that does not exist gives 0.
        this.lastmodified = new File(f).lastModified();
    }

    public long getlastModified() {
        return this.lastmodified;
    }

    public void characters(char ch[], int start, int length)
            throws SAXException {
        charvalue.append(ch, start, length);
    }

    public void startElement(String uri, String localname, String name,
            Attributes attributes) throws SAXException {
        charvalue.delete(0, charvalue.length());

        // An absent attribute is skipped, so its setter is never called.
        if (HL7_ELECODE.equals(name)) {
            codetable = new CodeTable();
            if (attributes.getValue(HL7_TYPE) != null)
                codetable.setType(attributes.getValue(HL7_TYPE));
            if (attributes.getValue(HL7_TABLE) != null)
                codetable.setTable(attributes.getValue(HL7_TABLE));
            if (attributes.getValue(HL7_NAME) != null)
                codetable.setName(attributes.getValue(HL7_NAME));
            // A repeated table ID replaces the earlier table in the map.
            tablelib.put(codetable.getTable(), codetable);
        } else if (HL7_CODE.equals(name)) {
            // IsFixed is kept so that saveCodeLib can write it back.
            code = new Code();
            if (attributes.getValue(HL7_ISFIXED) != null)
                code.setIsFixed(attributes.getValue(HL7_ISFIXED));
        }
    }

    public void endElement(String uri, String localname, String name)
            throws SAXException {
        if (HL7_CODE.equals(name)) {
            // A Code joins its table only at its end tag, after CodeValue and CodeName have filled
            // it.
            codetable.addCode(code);
        } else if (HL7_CODEVALUE.equals(name)) {
            code.setValue(charvalue);
        } else if (HL7_CODENAME.equals(name)) {
            code.setName(charvalue);
        }
    }

    public void error(SAXParseException e) throws SAXException {
    }

    public void fatalError(SAXParseException e) throws SAXException {
    }

    public void warning(SAXParseException e) throws SAXException {
    }

    /**
     * Returns label/value rows for the editor table. Row order matches the index used by
     * setNodeValue: for a CodeTable, row 0 is the table ID, 1 the name and 2 the type; for a Code,
     * row 0 is the value and 1 the name. Any other node type returns null.
     */
    public Object[][] getNodeValues(Object node) {
        Object[][] data = (Object[][]) null;
        // A String node is the library root. It gets one row, which setNodeValue ignores.
        if (node instanceof String) {
            data = new Object[1][2];
            data[0][0] = "Code Library";
            data[0][1] = node.toString();
        } else if (node instanceof CodeTable) {
            CodeTable ctable = (CodeTable) node;
            data = new Object[3][2];
            data[0][0] = Tools.getResString("schema.tag.table").toUpperCase();
            data[1][0] = Tools.getResString("schema.tag.name").toUpperCase();
            data[2][0] = "Type".toUpperCase();
            data[0][1] = ctable.getTable();
            data[1][1] = ctable.getName();
            data[2][1] = ctable.getType();
        } else if (node instanceof Code) {
            Code code = (Code) node;
            data = new Object[2][2];
            data[0][0] = Tools.getResString("schema.tag.value").toUpperCase();
            data[1][0] = Tools.getResString("schema.tag.name").toUpperCase();
            data[0][1] = code.getValue();
            data[1][1] = code.getName();
        }
        return data;
    }

    /**
     * Puts back a node at a known place (undo): a table under its current ID, a code at pos of its
     * table.
     */
    public void addNode(Object parent, Object child, int pos) {
        // No clash check is made here, so a table whose ID is already in the map replaces that
        // entry.
        if (parent instanceof String) {
            if (child instanceof CodeTable) {
                String key = ((CodeTable) child).getTable();
                tablelib.put(key, child);
            }
        } else if (parent instanceof CodeTable) {
            ((CodeTable) parent).insertCode(pos, child);
        }
    }

    /**
     * Adds a new node. A table whose ID is already used gets a unique one. A code goes first in its
     * table when there is no sibling, else right after the sibling.
     */
    public void addNode(Object parent, Object sibling, Object child) {
        if (parent instanceof String) {
            if (child instanceof CodeTable) {
                // The key comes from child.toString, the same ID that removeNode uses. Example: if
                // "0001" is taken, a new table with ID "0001" becomes "0001?".
                String key = getUniqueKey(this.tablelib, child.toString());
                CodeTable ctable = (CodeTable) child;
                ctable.setTable(key);
                tablelib.put(key, child);
            }
        } else if (parent instanceof CodeTable) {
            CodeTable ctable = (CodeTable) parent;
            // getSiblingPos plus one puts the code right after its sibling. A sibling at index 4
            // puts the code at 5.
            if (sibling == null)
                ctable.insertCode(0, child);
            else
                ctable.insertCode(ctable.getSiblingPos(sibling) + 1, child);
        }
    }

    public void removeNode(Object parent, Object child) {
        if (parent instanceof String) {
            // Tables are keyed by table ID, and CodeTable.toString returns that ID.
            tablelib.remove(child.toString());
        } else if (parent instanceof CodeTable) {
            ((CodeTable) parent).removeCode(child);
        }
    }

    public void setNodeValue(Object node, int index, String value) {
        if (node instanceof CodeTable) {
            CodeTable ctable = (CodeTable) node;
            if (index == 0) {
                // The entry is moved from the old key to the new one before the ID changes.
                // An ID already used by another table gets a unique one.
                Object table = tablelib.remove(ctable.getTable());
                // The old entry was removed first, so keeping the same ID finds no clash and
                // stores it unchanged. Renaming to an ID held by another table, say "0002", gives
                // "0002?".
                value = getUniqueKey(this.tablelib, value);
                tablelib.put(value, table);
                ctable.setTable(value);
            } else if (index == 1) {
                ctable.setName(value);
            } else if (index == 2) {
                ctable.setType(value);
            }
        } else if (node instanceof Code) {
            Code code = (Code) node;
            if (index == 0) {
                code.setValue(value);
            } else if (index == 1) {
                code.setName(value);
            }
        }
    }

    public TreeMap getTableLib() {
        return tablelib;
    }

    /**
     * Keys come back in sorted order because the library is a TreeMap.
     */
    public Object[] getTableKeys() {
        return tablelib.keySet().toArray();
    }

    /**
     * Returns the first position whose key sorts at or after newkey, the last index when every
     * key sorts before it, and -1 for an empty array.
     */
    public int getTableIndex(Object[] keys, String newkey) {
        // Comparison uses String.compareTo and is case-sensitive. Example: for keys A, C, E and
        // newkey D the result is 2. For newkey F it is also 2, the last index.
        int i = 0;
        for (i = 0; i < keys.length; i++) {
            if (keys[i].toString().compareTo(newkey) >= 0) {
                return i;
            }
        }
        return i - 1;
    }

    /**
     * Writes all tables in key order, in the format the constructor and hl7.CodeParser read.
     */
    public void saveCodeLib(String filename, boolean as) {
        StringBuffer xmlbuf = new StringBuffer();
        xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlbuf.append("<StandardCodes Standard=\"HL7\">");

        Object[] keys = this.getTableKeys();
        for (int i = 0; i < keys.length; i++) {
            // The keys were taken from this same map just above, so every lookup finds its table.
            CodeTable ctable = (CodeTable) tablelib.get(keys[i].toString());
            xmlbuf.append("<ElementCode Type=\"" + escapeXml(ctable.getType()));
            xmlbuf.append("\" Table=\"" + escapeXml(ctable.getTable()));
            xmlbuf.append("\" Name=\"" + escapeXml(ctable.getName()) + "\">");
            Vector list = ctable.getElementCodeList();
            for (int j = 0; j < list.size(); j++) {
                Code code = (Code) list.get(j);
                // IsFixed is written on every Code. escapeXml calls length on its argument, so
                // every table and code field must hold a string before saving.
                xmlbuf.append("<Code " + HL7_ISFIXED + "=\"" + escapeXml(code.getIsFixed()) + "\">");
                xmlbuf.append("<CodeValue>" + escapeXml(code.getValue()) + "</CodeValue>");
                xmlbuf.append("<CodeName>" + escapeXml(code.getName()) + "</CodeName>");
                xmlbuf.append("</Code>");
            }
            xmlbuf.append("</ElementCode>");
        }
        xmlbuf.append("</StandardCodes>");
        Tools.writeUTF_8File(filename, xmlbuf, as);
    }

    // Escape the XML special characters of a text or attribute value
    private static String escapeXml(String text) {
        // Apostrophes are left as they are. That is enough here because every attribute is written
        // inside double quotes.
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&')
                buf.append("&amp;");
            else if (c == '<')
                buf.append("&lt;");
            else if (c == '>')
                buf.append("&gt;");
            else if (c == '"')
                buf.append("&quot;");
            else
                buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Appends '?' until the key is unused.
     */
    private String getUniqueKey(TreeMap map, String inikey) {
        // Example: with "0001" and "0001?" in use, "0001" becomes "0001??".
        StringBuffer newkey = new StringBuffer(inikey);
        while (map.containsKey(newkey.toString())) {
            newkey.append('?');
        }
        return newkey.toString();
    }
}

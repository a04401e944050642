/*
 * Reads a schema document with SAX, filling a SchemaProp and deciding the schema type. It handles
 * two layouts: a DocumentSchema document whose child elements carry the properties and a Standard
 * value, and an XML Schema whose first element declaration gives the title and whose documentation
 * holds '*'-separated properties. startElement sets mode flags and clears the text buffer,
 * characters accumulates text, and endElement maps a closing element to an ID that action stores
 * into schemaprop. parse makes a fresh SchemaProp but keeps every flag, counter and the type, so
 * each document needs a new instance; SchemaType and getSchemaProp are read after parse returns.
 */
import common.SchemaProp;
import common.Tools;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DocSchemaParser extends DefaultHandler
{
    /* Management of property */
    // item name
    private static final String GXML_DOCSCHEMA = "DocumentSchema";
    /**
     * Names are matched against the qualified names SAX reports; the XML Schema names are compared
     * only after an xsd: or xs: prefix has been removed.
     */
    private static final String GXML_DOCSCHEMAPROP = "DocumentSchemaProperties";
    private static final String GXML_TITLE = "Title";
    private static final String GXML_SUBJECT = "Subject";
    private static final String GXML_AUTHORNAME = "AuthorName";
    private static final String GXML_TPARTNER = "TradingPartner";
    private static final String GXML_VERSION = "Version";
    private static final String GXML_CDATE = "CreationDate";
    private static final String GXML_LDATE = "LastModified" ;
    private static final String GXML_ITYPE = "IndustryType";
    private static final String GXML_DESC = "Description";
    private static final String GXML_STANDARD = "Standard";
    private static final String SCHEMA = "schema"; //for xml schema
    private static final String VERSION = "version";   //for xml schema
    private static final String ELEMENT = "element"; //for xml schema 
    private static final String NAME = "name";   //for xml schema
    private static final String DOCUMENTATION = "documentation"; //for xml schema

    // ID
    private static final byte DOC_SCHEMA_TITLE = 0x00;
    private static final byte DOC_SCHEMA_SUBJECT  = 0x01;
    private static final byte DOC_SCHEMA_AUTHORNAME  = 0x02;
    private static final byte DOC_SCHEMA_TPARTNER  = 0x03;
    private static final byte DOC_SCHEMA_VERSION  = 0x04;
    private static final byte DOC_SCHEMA_CDATE  = 0x05;
    private static final byte DOC_SCHEMA_LDATE  = 0x06;
    private static final byte DOC_SCHEMA_ITYPE  = 0x07;
    private static final byte DOC_SCHEMA_DESC  = 0x08;
    private static final byte DOC_STANDARD  = 0x09;

    /**
     * Taken from the DocumentSchema root's Version attribute; it stays "1.0" when that attribute
     * is absent.
     */
    private String intversion = "1.0";

    /**
     * Shares the value 0x08 with DOC_SCHEMA_DESC; they do not collide because action reads this ID
     * only in XML Schema mode and DOC_SCHEMA_DESC only in DocumentSchema mode.
     */
    private static final byte DOC_SCHEMA_DOCUMENTATION  = 0x08;

    /**
     * Set by a DocumentSchema element; endElement and action test it before isxmlschemaspec, so
     * DocumentSchema handling wins when both are set.
     */
    private boolean    isedispec = false;
    private boolean    isxmlschemaspec = false;
    /**
     * True from the start to the end of DocumentSchemaProperties; a Description element outside it
     * is ignored.
     */
    private boolean    isspecprop   = false;
    /**
     * Set when the second element declaration is named IDOC; SchemaType lets it override the
     * Standard-based type.
     */
    private boolean    foundidoc   = false;  
    /**
     * Set when any element declaration is named FIXML; SchemaType uses it only when foundidoc is
     * false.
     */
    private boolean    foundfix   = false;  

    /**
     * Counts element declaration starts and is never decreased, so it numbers declarations in
     * document order rather than nesting depth: it is 1 from the first declaration until the
     * second begins.
     */
    private int elementlevel = 0; //for xml schema
    /**
     * -1 until a recognised Standard value is seen; the values are DesignerLogParser's SPEC_TYPE_
     * constants.
     */
    private int schematype = -1;
    /**
     * Cleared at every start tag and read at the matching end tag, so for a leaf element it holds
     * that element's full text.
     */
    private StringBuffer   charvalue = new StringBuffer();
    private SchemaProp   schemaprop;

    private SAXParser   parser;

    public DocSchemaParser()
    {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            // do not resolve external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser = spf.newSAXParser();
        }
        catch ( Exception e )
        {
            Object[] arguments = {e.getMessage()};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
                    
            JOptionPane.showMessageDialog(null, result,
                "Exception in DocSchemaParser", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void parse(byte[] content, String docname)
    {
        // A new SchemaProp named after docname; if parsing stops on an error, the error is shown
        // and the properties read up to then stay in place.
        schemaprop = new SchemaProp();
        schemaprop.setSchemaDocFile(docname);
        try
        {
            ByteArrayInputStream sf = new ByteArrayInputStream(content);
            // This object is the handler, so the callbacks below update its fields during the
            // call.
            parser.parse(new InputSource(sf),this);
        }
        catch ( SAXParseException e )
        {
            // The message gets the error text, its line and column, and the document name.
            Object[] arguments = {e.getMessage(),new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), docname};
            String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);

            JOptionPane.showMessageDialog(null, result,
                "SAXParseException in DocSchemaParser", JOptionPane.ERROR_MESSAGE);
        }
        catch ( SAXException e )
        {
            Object[] arguments = {e.getMessage(), docname};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);

            JOptionPane.showMessageDialog(null, result,
                "SAXException in DocSchemaParser", JOptionPane.ERROR_MESSAGE);
        }
        catch ( IOException e )
        {
            Object[] arguments = {e.getMessage(), docname};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);

            JOptionPane.showMessageDialog(null, result,
                "IOException in DocSchemaParser", JOptionPane.ERROR_MESSAGE);
        }
    }


    public void parse(String filename)
    {
        // Same as the byte-array form, but the content is read from the file path, which also
        // becomes the document file name.
        schemaprop = new SchemaProp();
        schemaprop.setSchemaDocFile(filename);
        try
        {
            FileInputStream sf = new FileInputStream(filename);
            parser.parse(new InputSource(sf),this);
        }
        catch ( SAXParseException e )
        {
            Object[] arguments = {e.getMessage(),new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), filename};
            String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);

            JOptionPane.showMessageDialog(null, result,
                "SAXParseException in DocSchemaParser", JOptionPane.ERROR_MESSAGE);
        }
        catch ( SAXException e )
        {
            Object[] arguments = {e.getMessage(), filename};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);

            JOptionPane.showMessageDialog(null, result,
                "SAXException in DocSchemaParser", JOptionPane.ERROR_MESSAGE);
        }
        catch ( IOException e )
        {
            Object[] arguments = {e.getMessage(), filename};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);

            JOptionPane.showMessageDialog(null, result,
                "IOException in DocSchemaParser", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
    * Event Handler Methods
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
    
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        // In XML Schema mode text is dropped once the third element declaration has begun;
        // documentation is only taken while elementlevel is 1, so later text is never needed.
        if(isxmlschemaspec && elementlevel > 2) return;
        charvalue.append(ch, start, length);
    }

    public void startElement( String uri, String localname,
        String name, Attributes  attributes ) throws SAXException
    {
        // The root switches on DocumentSchema mode and its Version attribute, when present, is
        // kept for HL7 version detection.
        if ( GXML_DOCSCHEMA.equals(name))
        {
            if(attributes.getValue(GXML_VERSION) != null)
                intversion = attributes.getValue(GXML_VERSION);
            isedispec = true;
        }
        if ( GXML_DOCSCHEMAPROP.equals(name))
            isspecprop = true;
            
        /*---------------- start parse xml schema -----------------------------*/ 
        if(name.startsWith("xsd:")){ // may have namspace
            name = name.substring(4);  // crop namespace
        } else if (name.startsWith("xs:")){
            name = name.substring(3);  // crop namespace
        }

        // Only the xsd: and xs: prefixes are removed, so a schema root written with any other
        // prefix does not switch on XML Schema mode.
        if(SCHEMA.equals(name)){  // for xml schema
            isxmlschemaspec = true;
        } 

        // Each declaration raises elementlevel. Example: a first declaration name="ORDERS" becomes
        // the title, a second named IDOC sets foundidoc, and one named FIXML at any position sets
        // foundfix.
        if(isxmlschemaspec && ELEMENT.equals(name)){
            elementlevel++;
            String value = attributes.getValue(NAME);
            if(value != null){
                if(elementlevel == 1)
                    schemaprop.setTitle(value);
                else if(elementlevel == 2 && value.compareTo("IDOC") == 0 )
                    foundidoc = true;
                if(value.compareTo("FIXML") == 0)
                    foundfix = true;
            }  
        }
        /*---------------- end parse xml schema -------------------------------*/ 

        charvalue.delete( 0, charvalue.length());
    }

    public void endElement( String uri, String localname, String name) throws SAXException
    {
        // Names here are compared as given, with no prefix removal, since the DocumentSchema
        // elements are matched unprefixed.
        if(isedispec == true) {
            if ( GXML_TITLE.equals(name) )
                action(DOC_SCHEMA_TITLE);
            else if ( GXML_SUBJECT.equals(name) )
                action(DOC_SCHEMA_SUBJECT);
            else if ( GXML_AUTHORNAME.equals(name) )
                action(DOC_SCHEMA_AUTHORNAME);
            else if ( GXML_TPARTNER.equals(name) )
                action(DOC_SCHEMA_TPARTNER);
            else if ( GXML_VERSION.equals(name) )
                action(DOC_SCHEMA_VERSION);
            else if ( GXML_CDATE.equals(name) )
                action(DOC_SCHEMA_CDATE);
            else if ( GXML_LDATE.equals(name) )
                action(DOC_SCHEMA_LDATE);
            else if ( GXML_ITYPE.equals(name) )
                action(DOC_SCHEMA_ITYPE);
            else if ( GXML_DESC.equals(name) && isspecprop)
                action(DOC_SCHEMA_DESC);
            else if ( GXML_STANDARD.equals(name) )
                action(DOC_STANDARD);
            else if ( GXML_DOCSCHEMAPROP.equals(name) )
                isspecprop = false;
        } else if(isxmlschemaspec == true){
            // support xml schema
            if(name.startsWith("xsd:")){ // may have namspace
                name = name.substring(4);  // crop namespace
            } else if (name.startsWith("xs:")){
                name = name.substring(3);  // crop namespace
            } 
            // The prefix is stripped again because SAX passes the qualified name; documentation
            // counts only between the first and second element declarations.
            if(elementlevel == 1 && DOCUMENTATION.equals(name))
                action(DOC_SCHEMA_DOCUMENTATION);
        }
    }

  /**
   * Main Event Handler Function
   */
    protected void action( byte ID )
    {
        // The mode picks which IDs mean anything; an ID outside the current mode's cases does
        // nothing.
        if(isedispec == true)
            switch ( ID )
            {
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
                break;
                case DOC_SCHEMA_CDATE:
                    // Date texts pass through Tools.GMT2Local before being stored; the other
                    // properties get the text buffer as collected.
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
                case DOC_STANDARD:
                    // Standard text must match exactly, case included. Example: with root
                    // Version="2.5" and Standard HL7, schematype becomes SPEC_TYPE_HL7V2 (8); with
                    // no Version attribute intversion is "1.0", giving SPEC_TYPE_HL7 (2). An
                    // unlisted value leaves schematype unchanged.
                    if(charvalue.toString().equals("X12") || charvalue.toString().equals("EDIFACT")) 
                        schematype = DesignerLogParser.SPEC_TYPE_EDI;
                    else if(charvalue.toString().equals("RENVIDOR")) 
                        schematype = DesignerLogParser.SPEC_TYPE_RENVIDOR;
                    else if(charvalue.toString().equals("HL7")) {
                        if(intversion.startsWith("2"))
                            schematype = DesignerLogParser.SPEC_TYPE_HL7V2;
                        else
                            schematype = DesignerLogParser.SPEC_TYPE_HL7;
                    }else if(charvalue.toString().equals("SWIFT")){
                        schematype = DesignerLogParser.SPEC_TYPE_SWIFT;
                    }else if(charvalue.toString().equals("HCFA1500") ||
                            charvalue.toString().equals("UB92")){
                        schematype = DesignerLogParser.SPEC_TYPE_CLAIM;
                    }else if(charvalue.toString().equals("FIX")){
                        schematype = DesignerLogParser.SPEC_TYPE_FIX;
                    } 
                break;
            } 
        else if(isxmlschemaspec == true) {
    /*---------------- support xml schema -----------------------------*/ 
            switch ( ID )
            {
                case DOC_SCHEMA_DOCUMENTATION:
                    // Splits the documentation text into subject, author, partner, version, dates,
                    // industry type and description.
                    tokeningSchemaProp(charvalue.toString());
                break;
            }
        }
    }

    /*------------------ handle xml schema ---------------------------*/
    private void tokeningSchemaProp(String values) {
         // The documentation text holds '*'-separated fields in a fixed order. "S*A*P*1.0" sets
         // subject S, author A, partner P and version 1.0, and leaves the rest unset. An empty
         // field keeps its place, so "S**P" leaves the author empty and sets partner P.
         String[] tokens = values.split("\\*", -1);
         if(tokens.length > 0)
             schemaprop.setSubject(tokens[0]);
         if(tokens.length > 1)
             schemaprop.setAuthorName(tokens[1]);
         if(tokens.length > 2)
             schemaprop.setTradingPartner(tokens[2]);
         if(tokens.length > 3)
             schemaprop.setVersion(tokens[3]);
         // The fifth and sixth fields pass through Tools.GMT2Local, as the DocumentSchema dates
         // do.
         if(tokens.length > 4)
             schemaprop.setCreationDate(Tools.GMT2Local(tokens[4]));
         if(tokens.length > 5)
             schemaprop.setLastModified(Tools.GMT2Local(tokens[5]));
         if(tokens.length > 6)
             schemaprop.setIndustryType(tokens[6]);
         if(tokens.length > 7)
             schemaprop.setDescription(tokens[7]);
    }

    // get schema type of input schema
    public int SchemaType(){
        // IDOC detection wins over FIXML, and either replaces any Standard-based type; the result
        // is also written back into schematype.
        if(foundidoc) schematype = DesignerLogParser.SPEC_TYPE_IDOC; 
        else if (foundfix) schematype = DesignerLogParser.SPEC_TYPE_FIXML;
        return schematype;
    }

    public SchemaProp getSchemaProp(){
        return schemaprop;
    }
}

package fix.flatfile;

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

public class FIXFlatParser extends DefaultHandler {
    //SAX 2
    private static final String FIX_TITLE = "Title";
    private static final String FIX_SUBJECT = "Subject";
    private static final String FIX_AUTHORNAME = "AuthorName";
    private static final String FIX_TPARTNER = "TradingPartner";
    private static final String FIX_VERSION = "Version";
    private static final String FIX_CDATE = "CreationDate";
    private static final String FIX_LDATE = "LastModified";
    private static final String FIX_ITYPE = "IndustryType";
    private static final String FIX_TRANS = "Transaction";
    private static final String FIX_FIELD = "Field";
    private static final String FIX_GROUP = "Group";
    private static final String FIX_SEQUENCE = "Sequence";
    private static final String FIX_DESC = "Description";
    private static final String FIX_STANDARD = "Standard";
    private static final String FIX_STDVERSION = "StdVersion";
    private static final String FIX_ID = "ID";
    private static final String FIX_TAG = "Tag";
    private static final String FIX_NAME = "Name";
    private static final String FIX_FORMAT = "Format";
    private static final String FIX_REQUIREMENT = "Requirement";
    private static final String FIX_VALUE = "Value";

    /**
     * Action codes passed to action; only their distinctness matters, and the gaps between the
     * field, transaction and schema groups just keep those groups apart.
     */
    private static final byte FIELD_START = 0;
    private static final byte FIELD_TAG = 1;
    private static final byte FIELD_NAME = 2;
    private static final byte FIELD_FORMAT = 3;
    private static final byte FIELD_REQUIREMENT = 4;
    private static final byte FIELD_VALUE = 5;
    private static final byte FIELD_END = 6;

    private static final byte SEQUENCE_START = 7;
    private static final byte SEQUENCE_END = 8;

    private static final byte GROUP_START = 9;
    private static final byte GROUP_END = 10;

    private static final byte TRANS_START = 50;
    private static final byte TRANS_ID = 51;
    private static final byte TRANS_NAME = 52;
    private static final byte TRANS_STANDARD = 53;
    private static final byte TRANS_STDVERSION = 54;
    private static final byte TRANS_DESC = 55;
    private static final byte TRANS_END = 56;

    private static final byte DOC_SCHEMA_TITLE = 100;
    private static final byte DOC_SCHEMA_SUBJECT = 101;
    private static final byte DOC_SCHEMA_AUTHORNAME = 102;
    private static final byte DOC_SCHEMA_TPARTNER = 103;
    private static final byte DOC_SCHEMA_VERSION = 104;
    private static final byte DOC_SCHEMA_CDATE = 105;
    private static final byte DOC_SCHEMA_LDATE = 106;
    private static final byte DOC_SCHEMA_ITYPE = 107;
    private static final byte DOC_SCHEMA_DESC = 108;


    /**
     * Nesting depth of each structural element, raised in startElement and lowered in endElement
     * before the matching action runs. The Name and field-placement rules depend on these depths.
     */
    private byte transLevel = 0;
    private byte fldLevel = 0;
    private byte groupLevel = 0;
    private byte seqLevel = 0;

    //value of a element
    private StringBuffer charvalue = new StringBuffer();

    /**
     * Receives the document-level metadata (title, subject, dates and so on) found anywhere in the
     * XML.
     */
    private SchemaProp schemaprop;

    //for FIX
    private FIXDoc fixdoc;
    private Field field;
    private Group group;
    private Sequence sequence;

    /**
     * Stack of groups that are open at the current parse position; its last element is the group
     * whose sequence receives nested items.
     */
    private LinkedList groupList;


    /**
     * Parses immediately, so the object is fully built when the constructor returns. After a
     * reported failure, fixdoc and schemaprop keep whatever was filled before the error.
     */
    public FIXFlatParser(String f) {
        groupList = new LinkedList();
        fixdoc=new FIXDoc();
        schemaprop=new SchemaProp();
        try{
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            // do not resolve external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();
            // Repository references are read into memory by getContent. A null result (bad path or
            // failed connection) ends construction quietly, leaving an empty document.
            if(f.startsWith("xmldb:ref:///")){
                byte[] content = this.getContent(f);
                if(content==null)
                    return;
                ByteArrayInputStream sf = new ByteArrayInputStream(content);
                parser.parse(new InputSource(sf), this);
            }
            else{
                FileInputStream sf = new FileInputStream(f);
                parser.parse(new InputSource(sf), this);
            }
        }

        catch(ParserConfigurationException e) {
            Object[] arguments = {e.getMessage(),f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),arguments);
             javax.swing.JOptionPane.showMessageDialog(null, result,
                    "ParserConfigurationException in FIXFlatParser", javax.swing.JOptionPane.ERROR_MESSAGE);
          }
        catch(SAXParseException e) {
            // Parse errors also carry the line and column, so they use a message pattern with four
            // arguments instead of two.
            Object[] arguments = {e.getMessage(),new Integer(e.getLineNumber()),
                                  new Integer(e.getColumnNumber()),f};
            String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"),arguments);
             javax.swing.JOptionPane.showMessageDialog(null, result,
                    "SAXParseException in FIXFlatParser", javax.swing.JOptionPane.ERROR_MESSAGE);
        }

        catch(SAXException e) {
            Object[] arguments = {e.getMessage(),f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),arguments);
            javax.swing.JOptionPane.showMessageDialog(null, result,
                    "SAXException in FIXFlatParser", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
        catch(IOException e) {
            Object[] arguments = {e.getMessage(),f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),arguments);
            javax.swing.JOptionPane.showMessageDialog(null, result,
                    "IOException in FIXFlatParser", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private byte[] getContent(String f){
        byte[] content = null;
        int pos = f.lastIndexOf("/");
        if(pos<=0)
            return null;
        String docname = f.substring(pos+1);
        String path = f.substring(13,pos);
        try{
            RepositoryManager rm = new RepositoryManager();
            rm.setRepositoryType("FILESYSTEM");
            String conString = "Database=";
            conString = conString + path;
            ICollection coll = rm.Connect(conString);
            IDocument idoc = coll.getDocument(docname);
            content = idoc.getContent();
        }
        catch(RepositoryException e){
            Object[] arguments = {e.getMessage()};
            String result = MessageFormat.format(Tools.getResString("msg.fail.conn.rep"),arguments);
            JOptionPane.showMessageDialog(null, result,"RepositoryException",JOptionPane.ERROR_MESSAGE);
        }
        return content;
    }

    /**
     * Wraps an existing document for editing without parsing anything; the schema properties start
     * empty.
     */
    public FIXFlatParser(FIXDoc doc) {

        fixdoc=doc;
        schemaprop=new SchemaProp();
    }

/*******************************************************************************
                                 SAX 2
 ******************************************************************************/
	public void characters(char[] ch, int start, int length)
            throws SAXException {

        // SAX may deliver one element's text in several chunks, so they are appended rather than
        // assigned.
        charvalue.append(ch, start, length);
    }


    public void startElement(String uri, String localname, String name, Attributes attributes)
            throws SAXException {
        // Clearing at each start tag means that, at an end tag, the buffer holds only the text
        // read since the most recent start tag. For a leaf element that is its own text.
        charvalue.delete(0,charvalue.length());
        // Only the four structural elements change depth or create objects here; every other
        // element is handled only when it closes.
        if(FIX_TRANS.equals(name)){
           transLevel++;
           action(TRANS_START);
        }
        else if(FIX_FIELD.equals(name)){
           fldLevel++;
           action(FIELD_START);
        }
        else if(FIX_GROUP.equals(name)){
           groupLevel++;
           action(GROUP_START);
        }
        else if(FIX_SEQUENCE.equals(name)){
           seqLevel++;
           action(SEQUENCE_START);
        }

   }

   public void endElement(String uri, String localname, String name)
            throws SAXException {
        // Depth is lowered before the action runs, so FIELD_END and the rest see the depth of the
        // enclosing context.
        if(FIX_TRANS.equals(name)){
           transLevel--;
           action(TRANS_END);
        }
        else if(FIX_FIELD.equals(name)){
           fldLevel--;
           action(FIELD_END);
        }
        else if(FIX_GROUP.equals(name)){
           groupLevel--;
           action(GROUP_END);
        }
        else if(FIX_SEQUENCE.equals(name)){
           seqLevel--;
           action(SEQUENCE_END);
        }
        else if(FIX_ID.equals(name)){
           action(TRANS_ID);
        }
        else if(FIX_STANDARD.equals(name)){
           action(TRANS_STANDARD);
        }
        else if(FIX_STDVERSION.equals(name)){
           action(TRANS_STDVERSION);
        }
        else if(FIX_TITLE.equals(name)){
           action(DOC_SCHEMA_TITLE);
        }
        else if(FIX_SUBJECT.equals(name)){
           action(DOC_SCHEMA_SUBJECT);
        }
        else if(FIX_AUTHORNAME.equals(name)){
           action(DOC_SCHEMA_AUTHORNAME);
        }
        else if(FIX_TPARTNER.equals(name)){
           action(DOC_SCHEMA_TPARTNER);
        }
        else if(FIX_VERSION.equals(name)){
           action(DOC_SCHEMA_VERSION);
        }
        else if(FIX_CDATE.equals(name)){
           action(DOC_SCHEMA_CDATE);
        }
        else if(FIX_LDATE.equals(name)){
           action(DOC_SCHEMA_LDATE);
        }
        else if(FIX_ITYPE.equals(name)){
           action(DOC_SCHEMA_ITYPE);
        }
        else if(FIX_DESC.equals(name)){
           action(DOC_SCHEMA_DESC);
        }

        // A separate chain from the one above, because Name needs the depth checks below and must
        // not be caught by the metadata branches.
        if(FIX_TAG.equals(name)){
           action(FIELD_TAG);
        }
        else if(FIX_NAME.equals(name)){
           // Decided by depth. A Name outside any Field, Group or Sequence belongs to the
           // transaction, and one inside a Field belongs to that field. Any other Name is dropped.
           if(fldLevel==0 && groupLevel==0 && seqLevel==0) // transaction name
             action(TRANS_NAME);
           else if(fldLevel>0) // field name; a group/sequence name is not kept
             action(FIELD_NAME);
        }
        else if(FIX_FORMAT.equals(name)){
           action(FIELD_FORMAT);
        }
        else if(FIX_VALUE.equals(name)){
           action(FIELD_VALUE);
        }
        else if(FIX_REQUIREMENT.equals(name)){
           action(FIELD_REQUIREMENT);
        }

            
   }

   /**
    * Empty bodies, so the parser's error and warning reports trigger no handling here.
    */
   public void error(SAXParseException e)
            throws SAXException {
 	}

   public void fatalError(SAXParseException e)
            throws SAXException {
	}

   public void warning(SAXParseException e)
            throws SAXException {
	}

    protected void action( byte ID )
    {
        switch(ID){
            case FIELD_START:
                 // Each Field start replaces the current field, so the Tag, Name, Format,
                 // Requirement and Value that follow fill this new object; those codes expect a
                 // Field to have started first.
                 field = new Field();
                 return;
            case FIELD_TAG:
                 field.setTag(charvalue);
                 return;
            case FIELD_NAME:
                 field.setName(charvalue);
                 return;
            case FIELD_FORMAT:
                 field.setFormat(charvalue);
                 return;
            case FIELD_REQUIREMENT:
                 field.setReq(charvalue);
                 return;
            case FIELD_VALUE:
                 field.setValue(charvalue);
                 return;
            case FIELD_END:
                 // Placement of a finished field. With no open group it goes to the document.
                 // Inside a group before its Sequence opens (for example groupLevel 1, seqLevel
                 // 0), it becomes the group's own field. Inside the Sequence (1 and 1), it is
                 // added to the group's sequence.
                 if(groupList.size()==0)
                   fixdoc.addField(field);
                 else{
                   Group gp = (Group) groupList.getLast();
                   if(groupLevel>seqLevel)
                     gp.setField(field);
                   else
                     gp.addFld2Seq(field);
                 }
                 return;
            case SEQUENCE_START:
                 // Attaches the new sequence to the group started most recently, so a Sequence
                 // element is expected inside a Group.
                 sequence = new Sequence();
                 group.setSequence(sequence);
                 return;
            case SEQUENCE_END:
                 return;
            case GROUP_START:
                 group = new Group();
                 // A top-level group joins the document directly; a nested one joins the enclosing
                 // group's sequence. It is then pushed so that later fields and groups see it as
                 // innermost.
                 if(groupList.size()==0)
                   fixdoc.addField(group);
                 else{
                   Group gp = (Group) groupList.getLast();
                   gp.addFld2Seq(group);
                 }
                 groupList.addLast(group);
                 return;
            case GROUP_END:
                 // Pops the group closed by this end tag; the enclosing one becomes the target
                 // again.
                 groupList.removeLast();
                 return;
            case TRANS_ID:
                 fixdoc.setID(charvalue);
                 return;
            case TRANS_NAME:
                 fixdoc.setName(charvalue);
                 return;
            case TRANS_STANDARD:
                 fixdoc.setStandard(charvalue);
                 return;
            case TRANS_STDVERSION:
                 fixdoc.setVersion(charvalue);
                 return;
            case DOC_SCHEMA_TITLE:
                 schemaprop.setTitle(charvalue);
                 return;
            case DOC_SCHEMA_SUBJECT:
                 schemaprop.setSubject(charvalue);
                 return;
            case DOC_SCHEMA_AUTHORNAME:
                 schemaprop.setAuthorName(charvalue);
                 return;
            case DOC_SCHEMA_TPARTNER:
                 schemaprop.setTradingPartner(charvalue);
                 return;
            case DOC_SCHEMA_VERSION:
                 // The same text is recorded both as the current version and as the new version.
                 schemaprop.setVersion(charvalue);
                 schemaprop.setNewVersion(charvalue);
                 return;
            case DOC_SCHEMA_CDATE:
                 // Creation and modification dates are passed through Tools.GMT2Local before being
                 // stored.
                 schemaprop.setCreationDate(Tools.GMT2Local(charvalue.toString()));
                 return;
            case DOC_SCHEMA_LDATE:
                 schemaprop.setLastModified(Tools.GMT2Local(charvalue.toString()));
                 return;
            case DOC_SCHEMA_ITYPE:
                 schemaprop.setIndustryType(charvalue);
                 return;
            case DOC_SCHEMA_DESC:
                 schemaprop.setDescription(charvalue);
                 return;
         }
    }

    /**
     * Rows of label and value for the transaction; the row order is the index order that
     * setNodeValue uses for a FIXDoc.
     */
    public Object[][] getDocProps(){
        Object[][] data = new Object[4][2];
        data[0][0]=Tools.getResString("schema.tag.id");
        data[1][0]=Tools.getResString("schema.tag.name");
        data[2][0]=Tools.getResString("schema.tag.std");
        data[3][0]=Tools.getResString("schema.tag.stdversion");

        data[0][1]=fixdoc.getID();
        data[1][1]=fixdoc.getName();
        data[2][1]=fixdoc.getStandard();
        data[3][1]=fixdoc.getVersion();
        return data;
    }

    /**
     * Returns a two-column table for the selected node: five editable rows for a Field, the four
     * document rows for a FIXDoc, and a single caption row for a Group or Sequence. Any other type
     * gives null.
     */
    public Object[][] getNodeValues(Object node){
        Object[][] data=null;
        if(node instanceof FIXDoc){
            data = getDocProps();
        }
        else if(node instanceof Field){
            Field fld = (Field)node;
            data = new Object[5][2];
            data[0][0]=Tools.getResString("schema.tag.tag");
            data[1][0]=Tools.getResString("schema.tag.name");
            data[2][0]=Tools.getResString("schema.tag.format");
            data[3][0]=Tools.getResString("schema.tag.req");
            data[4][0]=Tools.getResString("schema.tag.value");
            data[0][1]=fld.getTag();
            data[1][1]=fld.getName();
            data[2][1]=fld.getFormat();
            data[3][1]=fld.getReq();
            data[4][1]=fld.getValue();
        }
        else if(node instanceof Group){
            data = new Object[1][2];
            data[0][0]="";
            data[0][1]=Tools.getResString("schema.tag.group");
         }
        else if(node instanceof Sequence){
            data = new Object[1][2];
            data[0][0]="";
            data[0][1]=Tools.getResString("schema.tag.seq");
         }
        return data;
    }

    /**
     * index follows the row order of getNodeValues: for a Field, 0 is tag up to 4 value; for a
     * FIXDoc, 0 is ID up to 3 version. Other indexes and node types change nothing.
     */
    public void setNodeValue(Object node, int index, String value){
        if(node instanceof Field){
            Field fld = (Field)node;
            if(index==0)
                fld.setTag(value);
            else if(index==1)
                fld.setName(value);
            else if(index==2)
                fld.setFormat(value);
            else if(index==3)
                fld.setReq(value);
            else if(index==4)
                fld.setValue(value);
        }
        else if(node instanceof FIXDoc){
            FIXDoc fixdoc = (FIXDoc)node;
            if(index==0)
                fixdoc.setID(value);
            else if(index==1)
                fixdoc.setName(value);
            else if(index==2)
                fixdoc.setStandard(value);
            else if(index==3)
                fixdoc.setVersion(value);
        }
    }

    /**
     * Removal is applied only under a FIXDoc or a Sequence parent; other parents are left
     * untouched.
     */
    public void removeNode(Object parent, Object child){
        if(parent instanceof FIXDoc){
            FIXDoc fixdoc=(FIXDoc)parent;
            fixdoc.removeField(child);
        }
        else if(parent instanceof Sequence){
            Sequence seq = (Sequence)parent;
            seq.removeField(child);
        }
    }

    public void addNode(Object parent, Object child, int pos){
        if(parent instanceof FIXDoc){
            ((FIXDoc)parent).insertField(pos,child);
        }
        else if(parent instanceof Sequence){
            ((Sequence)parent).insertField(pos,child);
        }
    }

    /**
     * Inserts the child right after the sibling, or at the front when sibling is null. For
     * example, with a sibling at position 2, the child goes to position 3.
     */
    public void addNode(Object parent, Object sibling, Object child){
        if(parent instanceof FIXDoc){
            FIXDoc doc = (FIXDoc)parent;
            if(sibling==null){
                doc.insertField(0,child);
            }
            else{
                doc.insertField(doc.getSiblingPos(sibling)+1,child);
            }
        }
        else if(parent instanceof Sequence){
            Sequence seq = (Sequence)parent;
            if(sibling==null){
                seq.insertField(0,child);
            }
            else{
                seq.insertField(seq.getSiblingPos(sibling)+1,child);
            }
       }
    }

    /**
     * Clears the document's live list, so every top-level field and group is dropped from the
     * document itself.
     */
    public void removeAllNodes(){
        fixdoc.getfldList().clear();
    }

    public SchemaProp getSchemaprop(){
        return schemaprop;
    }

    public FIXDoc getFixDoc(){
       return fixdoc;
    }
}

/*
 * Parses an XML schema description with SAX into a tree rooted at a SwiftDoc, with Block, Repeat,
 * Choice and Field nodes below it and Option, SubField, Delimiter and Qualifier nodes below
 * fields, and fills a SchemaProp with the document properties. startElement counts how deep each
 * element kind is nested and recomputes a set of context flags. endElement turns each closing tag
 * into a byte code for action, which stores the collected text on the object being built or
 * attaches a finished object to its parent. Stacks of open blocks, repeats and options decide
 * which parent that is. After parsing, getNodeValues, setNodeValue, addNode and removeNode present
 * and edit the tree as rows of label and value keyed by node type and row index.
 */
package swift;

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
 * Serves as both the SAX content handler that builds the tree and the adapter that a property
 * table and tree editor can call to read and change nodes.
 */
public class SwiftParser extends DefaultHandler{

  /**
   * Element names compared with the qualified name SAX passes in, so a namespace prefix on an
   * element would stop it from matching.
   */
  private static final String SWIFT_TITLE = "Title";
  private static final String SWIFT_SUBJECT = "Subject";
  private static final String SWIFT_AUTHORNAME = "AuthorName";
  private static final String SWIFT_TPARTNER = "TradingPartner";
  private static final String SWIFT_VERSION = "Version";
  private static final String SWIFT_CDATE = "CreationDate";
  private static final String SWIFT_LDATE = "LastModified";
  private static final String SWIFT_ITYPE = "IndustryType";
  private static final String SWIFT_STANDARD = "Standard";
  private static final String SWIFT_STDVERSION = "StdVersion";
  private static final String SWIFT_TRANS = "Transaction";
  private static final String SWIFT_REPEAT = "Repeat";
  private static final String SWIFT_FIELD = "Field";
  private static final String SWIFT_SUBFIELD = "SubField";
  private static final String SWIFT_DELIMITER = "Delimiter";
  private static final String SWIFT_QUALIFIER = "Qualifier";
  private static final String SWIFT_OPTION = "Option";
  private static final String SWIFT_BLOCK = "Block";
  private static final String SWIFT_CHOICE = "Choice";

  private static final String SWIFT_ID = "ID";
  private static final String SWIFT_NAME = "Name";
  private static final String SWIFT_TAG = "Tag";
  private static final String SWIFT_CODE = "Code";
  private static final String SWIFT_STATUS = "Status";
  private static final String SWIFT_SEQ = "Sequence";
  private static final String SWIFT_FORMAT = "Format";
  private static final String SWIFT_DESC = "Description";


  /**
   * Codes passed to action. Each must stay distinct because action switches on them, and two equal
   * values would be a compile error for the duplicate case labels.
   */
  private static final byte REPEAT_START = 0;
  private static final byte REPEAT_ID = 1;
  private static final byte REPEAT_STATUS = 2;
  private static final byte REPEAT_END = 3;
  private static final byte FLD_START = 4;
  private static final byte FLD_TAG = 5;
  private static final byte FLD_NAME = 6;
  private static final byte FLD_STATUS = 7;
  private static final byte FLD_SEQ = 8;
  private static final byte FLD_END = 9;
  private static final byte ID_START = 10;
  private static final byte ID_ID = 11;
  private static final byte ID_SEQ = 12;
  private static final byte ID_END = 13;
  private static final byte OPT_START = 14;
  private static final byte OPT_END = 15;
  private static final byte SUBFLD_START = 16;
  private static final byte SUBFLD_FORMAT = 17;
  private static final byte SUBFLD_NAME = 18;
  private static final byte SUBFLD_SEQ = 19;
  private static final byte SUBFLD_CODE = 20;
  private static final byte SUBFLD_END = 21;
  private static final byte DLM_START = 22;
  private static final byte DLM_FORMAT = 23;
  private static final byte DLM_SEQ = 24;
  private static final byte DLM_END = 25;
  private static final byte BLOCK_START = 26;
  private static final byte BLOCK_ID = 27;
  private static final byte BLOCK_STATUS = 28;
  private static final byte BLOCK_END = 29;
  private static final byte TRANS_START = 30;
  private static final byte TRANS_ID = 31;
  private static final byte TRANS_NAME = 32;
  private static final byte TRANS_STANDARD = 33;
  private static final byte TRANS_STDVERSION = 34;
  private static final byte TRANS_DESC = 35;
  private static final byte TRANS_END = 36;
  private static final byte DOC_SCHEMA_TITLE = 37;
  private static final byte DOC_SCHEMA_SUBJECT = 38;
  private static final byte DOC_SCHEMA_AUTHORNAME = 39;
  private static final byte DOC_SCHEMA_TPARTNER = 40;
  private static final byte DOC_SCHEMA_VERSION = 41;
  private static final byte DOC_SCHEMA_CDATE = 42;
  private static final byte DOC_SCHEMA_LDATE = 43;
  private static final byte DOC_SCHEMA_ITYPE = 44;
  private static final byte DOC_SCHEMA_DESC = 45;
  private static final byte CHOICE_START = 46;
  private static final byte CHOICE_ID = 47;
  private static final byte CHOICE_STATUS = 48;
  private static final byte CHOICE_END = 49;

  /**
   * Nesting depth of each element kind. Each is raised in startElement and lowered in endElement,
   * and the flags are derived from them; a Transaction changes only its counter and starts no
   * action.
   */
  private byte transLevel = 0;
  private byte blockLevel = 0;
  private byte choiceLevel = 0;
  private byte repeatLevel = 0;
  private byte fieldLevel = 0;
  private byte optLevel = 0;
  private byte subfldLevel = 0;
  private byte dlmLevel = 0;
  private byte idLevel = 0;

  /**
   * Numeric ID of the block whose ID element closed most recently. SUBFLD_END compares it with
   * BLOCK4, and it is not reset when a block closes, so it carries over until the next block ID is
   * read.
   */
  private int block_id = 0;
  private static final int BLOCK0 = 0;
  private static final int BLOCK1 = 1;
  private static final int BLOCK2 = 2;
  private static final int BLOCK3 = 3;
  private static final int BLOCK4 = 4;
  private static final int BLOCK5 = 5;

  /**
   * Context flags recomputed on every start tag from the depth counters. endElement uses them to
   * decide which object owns a shared child element such as ID, Name, Status or Sequence. They are
   * not recomputed on end tags, so they describe the context as of the last element opened.
   */
  private boolean transflag = false;
  private boolean blockflag = false;
  private boolean choiceflag = false;
  private boolean repeatflag = false;
  private boolean fldflag = false;
  private boolean subfldflag = false;
  private boolean dlmflag = false;
  private boolean idflag = false;

  /**
   * Text of the element being read. It is emptied on each start tag, so when a leaf element closes
   * it holds exactly that leaf's text.
   */
  private StringBuffer charvalue = new StringBuffer();
  /**
   * Set when text arrives and cleared on every end tag.
   */
  private boolean isCharacters = false;
  private SwiftDoc swiftdoc;
  /**
   * Objects currently under construction. The START case for each kind creates a new one, and the
   * later cases for that kind write into it.
   */
  private Block block;
  private Choice choice;
  private Field field;
  private Repeat repeat;
  private Option option;
  private SubField subfield;
  private Delimiter delimiter;
  private Qualifier qualifier;
  /**
   * Stacks of the blocks, options and repeats that are still open. The last entry is the
   * innermost, and a nested object of the same kind attaches to it instead of to the outer parent.
   */
  private LinkedList blockList;
  private LinkedList optionList;
  private LinkedList repeatList;
  private SchemaProp schemaprop;

  /**
   * Parses the schema immediately, so when this returns the tree and schema properties are already
   * filled. A path starting with the repository prefix is loaded through getContent; any other
   * string is opened as a file. A failure of any of the caught kinds is shown in an error dialog,
   * and the constructor returns normally with whatever part of the tree was built before the
   * error.
   */
  public SwiftParser(String f){
    swiftdoc = new SwiftDoc();
    optionList = new LinkedList();
    repeatList = new LinkedList();
    schemaprop = new SchemaProp();
    blockList = new LinkedList();
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Validation and loading of external general and parameter entities are turned off, so the
      // parser does not fetch content named by entity declarations.
      spf.setValidating(false);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = spf.newSAXParser();
     if (f.startsWith("xmldb:ref:///")){
        byte[] content = getContent(f);
        // A null result means the repository read failed and was already reported, so no parse
        // runs and the document stays empty.
        if (content != null){
          ByteArrayInputStream sf=new ByteArrayInputStream(content);
          parser.parse(new InputSource(sf), this);
        }
      }else{
      FileInputStream sf = new FileInputStream(f);
      parser.parse(new InputSource(sf), this);
      }

    } catch (ParserConfigurationException e) {
      Object[] arguments = {e.getMessage(), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
      JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in SwiftParser",
                                    JOptionPane.ERROR_MESSAGE);
    } catch (SAXParseException e) {
      // The line and column come from the parse exception and fill the extra placeholders in this
      // message format. This catch must come before the SAXException catch, because
      // SAXParseException is a subclass and a later position would make it unreachable.
      Object[] arguments = {e.getMessage(), new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);
      JOptionPane.showMessageDialog(null, result, "SAXParseException in SwiftParser",
                                    JOptionPane.ERROR_MESSAGE);
    } catch (SAXException e) {
      Object[] arguments = {e.getMessage(), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
      JOptionPane.showMessageDialog(null, result, "SAXException in SwiftParser",
                                    JOptionPane.ERROR_MESSAGE);
    } catch (IOException e) {
      Object[] arguments = {e.getMessage(), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
      JOptionPane.showMessageDialog(null, result, "IOException in SwiftParser",
                                    JOptionPane.ERROR_MESSAGE);
    }
  }
  private byte[] getContent(String f){
    byte[] content = null;
    int pos = f.lastIndexOf("/");
    if (pos<=0) return null;
    String docname = f.substring(pos+1);
    // collection path lies between the "xmldb:ref:///" prefix and the document name
    String path = f.substring(13, pos);
    try {
      // Opens a file-system repository whose connection string is "Database=" followed by the
      // collection path, then reads the named document's bytes. A RepositoryException is shown in
      // a dialog and null is returned.
      RepositoryManager rm = new RepositoryManager();
      rm.setRepositoryType("FILESYSTEM");
      String conString = "Database=";
      conString += path;
      ICollection coll = rm.Connect(conString);
      IDocument idoc = coll.getDocument(docname);
      content = idoc.getContent();
    } catch (RepositoryException e) {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.getResString("msg.fail.conn.rep"), arguments);
      JOptionPane.showMessageDialog(null, result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    return content;
  }
  /**
   * Wraps an existing document without parsing. blockList, optionList and repeatList stay null
   * here; the display and editing methods below do not use them.
   */
  public SwiftParser(SwiftDoc doc){
    swiftdoc = doc;
    schemaprop = new SchemaProp();

  }

  /**
   * SAX may deliver one text node in several chunks, so the chunks are appended rather than
   * assigned.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    charvalue.append(ch, start, length);
    isCharacters = true;
  }

  /**
   * Clearing the buffer first keeps a parent's text from mixing with a child's. For an element
   * that has children, only the text after its last child's start tag remains when it closes.
   */
  public void startElement(String uri, String localname, String name, Attributes attributes) throws SAXException {
    charvalue.delete(0, charvalue.length());
    // Transaction, Block, Choice and Repeat each raise their counter. All but Transaction also
    // start an object of their kind.
    if (SWIFT_TRANS.equals(name)){
      transLevel ++ ;
    }else if (SWIFT_BLOCK.equals(name)){
      blockLevel ++;
      action(BLOCK_START);
    }else if (SWIFT_CHOICE.equals(name)){
      choiceLevel ++;
      action(CHOICE_START);
    }else if (SWIFT_REPEAT.equals(name)){
      repeatLevel ++;
      action(REPEAT_START);
    }
    // Field is tested in its own if. Because the element names differ, at most one branch in these
    // groups can match.
    if (SWIFT_FIELD.equals(name)){
      fieldLevel ++;
      action(FLD_START);
    }
    if (SWIFT_OPTION.equals(name)){
      optLevel ++;
      action(OPT_START);
    }else if (SWIFT_SUBFIELD.equals(name)){
      subfldLevel ++;
      action(SUBFLD_START);
    }else if (SWIFT_QUALIFIER.equals(name)){
      idLevel ++;
      action(ID_START);
    }else if (SWIFT_DELIMITER.equals(name)){
      dlmLevel ++;
      action(DLM_START);
    }
    // transflag holds only while directly inside a Transaction, outside any block, repeat, field,
    // subfield or delimiter. For Transaction>Block>ID, blockLevel is 1 when ID opens, so transflag
    // is false and blockflag is true, and the ID goes to the block.
    if ((transLevel > 0)&&(blockLevel == 0)&&(repeatLevel == 0)&&(fieldLevel == 0)&&(subfldLevel == 0)&&(dlmLevel == 0)){
      transflag = true;
    }else{
      transflag = false;
    }
    // blockflag is true inside a block but outside any repeat, field, subfield or delimiter.
    // choiceLevel is not part of the test, so a Choice directly in a block leaves it true.
    if ((blockLevel > 0)&&(repeatLevel == 0)&&(fieldLevel == 0)&&(subfldLevel == 0)&&(dlmLevel == 0)){
      blockflag = true;
    }else{
      blockflag = false;
    }
    // repeatflag means inside a repeat but not inside any of its fields, subfields or delimiters.
    if ((repeatLevel > 0)&&(fieldLevel == 0)&&(subfldLevel == 0)&&(dlmLevel == 0)){
      repeatflag = true;
    }else{
      repeatflag = false;
    }
    // choiceflag stays true anywhere below a Choice, including inside its fields and qualifiers.
    // That is why the ID and Status routing below also checks idflag and fldflag.
    if (choiceLevel > 0){
      choiceflag = true;
    }else{
      choiceflag = false;
    }
    // fldflag holds directly inside a field. Opening a subfield, delimiter or qualifier turns it
    // off.
    if ((fieldLevel > 0)&&(subfldLevel == 0)&&(dlmLevel == 0)&&(idLevel == 0)){
      fldflag = true;
    }else{
      fldflag = false;
    }
    if (subfldLevel > 0){
      subfldflag = true;
    }else{
      subfldflag = false;
    }
    // dlmflag and idflag each mean the innermost open child of a field is a delimiter or a
    // qualifier, with no subfield open.
    if ((fieldLevel > 0)&&(subfldLevel == 0)&&(dlmLevel > 0)&&(idLevel == 0)){
      dlmflag = true;
    }else{
      dlmflag = false;
    }
    if ((fieldLevel > 0)&&(subfldLevel == 0)&&(dlmLevel == 0)&&(idLevel > 0)){
      idflag = true;
    }else{
      idflag = false;
    }
  }

  /**
   * Closing tags do most of the work, because the text of a leaf is complete only at its end tag.
   * Document-property elements are tested first and need no context, so a Description element
   * anywhere in the input updates the schema properties.
   */
  public void endElement(String uri, String localname, String name) throws SAXException {
    if (SWIFT_TITLE.equals(name)){
      action(DOC_SCHEMA_TITLE);
    }else if (SWIFT_SUBJECT.equals(name)){
      action(DOC_SCHEMA_SUBJECT);
    }else if (SWIFT_AUTHORNAME.equals(name)){
      action(DOC_SCHEMA_AUTHORNAME);
    }else if (SWIFT_TPARTNER.equals(name)){
      action(DOC_SCHEMA_TPARTNER);
    }else if (SWIFT_VERSION.equals(name)){
      action(DOC_SCHEMA_VERSION);
    }else if (SWIFT_CDATE.equals(name)){
      action(DOC_SCHEMA_CDATE);
    }else if (SWIFT_LDATE.equals(name)){
      action(DOC_SCHEMA_LDATE);
    }else if (SWIFT_ITYPE.equals(name)){
      action(DOC_SCHEMA_ITYPE);
    }else if (SWIFT_DESC.equals(name)){
      action(DOC_SCHEMA_DESC);
    }else if (SWIFT_TRANS.equals(name)){
      // A Transaction's end only lowers its counter, because its ID, Name, Standard and StdVersion
      // are stored as they close.
      transLevel --;
    }else if (SWIFT_BLOCK.equals(name)){
      blockLevel --;
      action(BLOCK_END);
    }else if (SWIFT_REPEAT.equals(name)){
      repeatLevel --;
      action(REPEAT_END);
    }else if (SWIFT_CHOICE.equals(name)){
      choiceLevel --;
      action(CHOICE_END);
    }else if (SWIFT_FIELD.equals(name)){
      fieldLevel --;
      action(FLD_END);
    }else if (SWIFT_OPTION.equals(name)){
      optLevel --;
      action(OPT_END);
    }else if (SWIFT_QUALIFIER.equals(name)){
      idLevel --;
      action(ID_END);
    }else if (SWIFT_SUBFIELD.equals(name)){
      subfldLevel --;
      action(SUBFLD_END);
    }else if (SWIFT_DELIMITER.equals(name)){
      dlmLevel --;
      action(DLM_END);
    }else if (SWIFT_ID.equals(name)){
      if ((choiceflag)&&(!idflag)){
        action(CHOICE_ID);
      }else if (transflag){
        action(TRANS_ID);
      }else if (blockflag){
        action(BLOCK_ID);
      }else if (idflag){
        action(ID_ID);
      }else if (repeatflag){
        action(REPEAT_ID);
      }
    }else if (SWIFT_NAME.equals(name)){
      if (transflag){
        action(TRANS_NAME);
      }else if (fldflag){
        action(FLD_NAME);
      }else if (subfldflag){
        action(SUBFLD_NAME);
      }
    }else if (SWIFT_FORMAT.equals(name)){
      if (subfldflag){
        action(SUBFLD_FORMAT);
      }else if (dlmflag){
        action(DLM_FORMAT);
      }
    }else if (SWIFT_STATUS.equals(name)){
      // Inside a Choice a Status belongs to the choice unless a field is directly open, in which
      // case it goes to the field.
      if ((choiceflag)&&(!fldflag)){
        action(CHOICE_STATUS);
      }else if (fldflag){
        action(FLD_STATUS);
      }else if (repeatflag){
        action(REPEAT_STATUS);
      }else if (blockflag){
        action(BLOCK_STATUS);
      }
    }else if (SWIFT_CODE.equals(name)){
      if (subfldflag){
        action(SUBFLD_CODE);
       }
    }else if (SWIFT_STANDARD.equals(name)){
      if (transflag){
        action(TRANS_STANDARD);
      }
    }else if (SWIFT_STDVERSION.equals(name)){
      if (transflag){
        action(TRANS_STDVERSION);
      }
    }else if (SWIFT_TAG.equals(name)){
      if (fldflag){
        action(FLD_TAG);
      }
    }else if (SWIFT_SEQ.equals(name)){
      if (fldflag){
        action(FLD_SEQ);
      }else if (subfldflag){
        action(SUBFLD_SEQ);
      }else if (dlmflag){
        action(DLM_SEQ);
      }else if (idflag){
        action(ID_SEQ);
      }
    }
    // Cleared on every end tag, whether or not the element was recognised.
    isCharacters = false;
  }

  /**
   * Left empty, so recoverable errors and warnings are ignored.
   */
  public void error(SAXParseException e) throws SAXException {
  }

  /**
   * DefaultHandler's version throws the exception it receives; this empty override returns
   * instead.
   */
  public void fatalError(SAXParseException e) throws SAXException {
  }

  public void warning(SAXParseException e) throws SAXException {
  }

  /**
   * Each case assumes the matching START case has already created the object it uses. For example,
   * REPEAT_ID writes to the repeat made by REPEAT_START.
   */
  protected void action(byte ID){
    switch (ID){
      case REPEAT_START:
        repeat = new Repeat();
        break;
      case REPEAT_ID:
        repeat.setID(charvalue);
        break;
      // A Repeat is attached and pushed only when its Status closes, not when it opens. Its Status
      // must therefore come before its fields, choices and nested repeats; otherwise they look up
      // repeatList too early and attach to the enclosing repeat or block.
      case REPEAT_STATUS:
        repeat.SetStatus(charvalue);
        if (repeatList.size()==0)
          block.addFld(repeat);
        else{
          Repeat lp = (Repeat)repeatList.getLast();
          lp.addFld(repeat);
          }
        repeatList.addLast(repeat);
        break;
      case REPEAT_END:
        // Pops the innermost repeat so that later siblings attach to the enclosing repeat, or to
        // the block when none is left.
        repeatList.removeLast();
        break;
      case FLD_START:
        field = new Field();
        break;
      case FLD_NAME:
        field.setName(charvalue);
        break;
      case FLD_TAG:
        field.setTag(charvalue);
        break;
      case FLD_STATUS:
        field.setStatus(charvalue);
        break;
      case FLD_SEQ:
        field.setSeq(charvalue);
        break;
      // Fields are attached when they close. A field inside a Choice goes to the choice, otherwise
      // to the innermost open repeat, and with no open repeat to the current block.
      case FLD_END:
        if (choiceflag){
          choice.addFld(field);
        }else if (repeatList.size()==0){
          block.addFld(field);
        }else{
          Repeat lp = (Repeat)repeatList.getLast();
          lp.addFld(field);
        }
        break;
      case ID_START:
        qualifier = new Qualifier();
        break;
      case ID_ID:
        qualifier.setID(charvalue);
        break;
      case ID_SEQ:
        qualifier.setSeq(charvalue);
        break;
      case ID_END:
        // A Qualifier goes to the innermost open Option, or to the current Field when no option is
        // open.
        if (optionList.size()==0)
          field.addSubFld(qualifier);
        else
          ((Option)optionList.getLast()).addSubFld(qualifier);
        break;
      // Unlike a Repeat, an Option is attached to its parent at once, either the innermost open
      // option or the current field. It is also pushed, so nested options and the subfields,
      // delimiters and qualifiers that follow land inside it.
      case OPT_START:
        option = new Option();
        if (optionList.size()==0)
          field.addSubFld(option);
        else{
          Option opt = (Option)optionList.getLast();
          opt.addSubFld(option);
        }
        optionList.addLast(option);
        break;
      case OPT_END:
        // Pops the innermost option, returning later children to the enclosing option or to the
        // field.
        optionList.removeLast();
        break;
      case SUBFLD_START:
        subfield = new SubField();
        break;
      case SUBFLD_FORMAT:
        subfield.setFormat(charvalue);
        break;
      case SUBFLD_NAME:
        subfield.setName(charvalue);
        break;
      case SUBFLD_SEQ:
        subfield.setSeq(charvalue);
        break;
      case SUBFLD_CODE:
        subfield.setCode(charvalue);
        break;
      // Only in a block whose ID parsed as 4 are subfields attached under the open option or the
      // current field; if no field exists yet, the subfield goes to the block. In every other
      // block the subfield goes straight to the block, even when it appears inside a field.
      case SUBFLD_END:
        if (block_id == BLOCK4){
          if (field != null){
            if (optionList.size()==0){
              field.addSubFld(subfield);
            }else{
              Option opt = (Option)optionList.getLast();
              opt.addSubFld(subfield);
            }
          }else if (block != null){
            block.addFld(subfield);
          }
        }else{
          block.addFld(subfield);
        }
        break;
      case DLM_START:
        delimiter = new Delimiter();
        break;
      case DLM_FORMAT:
        delimiter.setFormat(charvalue);
        break;
      case DLM_SEQ:
        delimiter.setSeq(charvalue);
        break;
      // A delimiter goes to the innermost open option, or to the current field when no option is
      // open.
      case DLM_END:
        if (optionList.size()==0){
          field.addSubFld(delimiter);
        }else{
          Option opt = (Option) optionList.getLast();
          opt.addSubFld(delimiter);
        }
        break;
      // A top-level block is added to the document and a nested block to its enclosing block. The
      // new block is pushed so that its own nested blocks can find it.
      case BLOCK_START:
        block = new Block();
        if (blockList.size()==0){
          swiftdoc.addField(block);
        }else{
          Block bl = (Block)blockList.getLast();
          bl.addFld(block);
        }
        blockList.addLast(block);
        break;
      case BLOCK_ID:
        block.setID(charvalue);
        // An ID such as "4" gives block_id 4, which selects the field-level subfield handling;
        // text that is not a number gives 0.
        try{
          block_id = Integer.parseInt(charvalue.toString());
        }catch (NumberFormatException e){
          block_id = 0;
        }
        break;
      case BLOCK_STATUS:
        block.setStatus(charvalue);
        break;
      case BLOCK_END:
        // Popping and restoring the enclosing block as current sends later content after a nested
        // block back to the outer block. When the last block is popped, block keeps pointing at
        // that closed top-level block.
        blockList.removeLast();
        if (blockList.size()>0) block = (Block)blockList.getLast();
        break;
      // A Choice is attached only when it closes, to the innermost open repeat or else to the
      // current block. Its fields are collected into it in the meantime.
      case CHOICE_START:
        choice = new Choice();
        break;
      case CHOICE_ID:
        choice.setID(charvalue);
        break;
      case CHOICE_STATUS:
        choice.setStatus(charvalue);
        break;
      case CHOICE_END:
        if (repeatList.size()==0)
          block.addFld(choice);
        else{
          Repeat lp = (Repeat)repeatList.getLast();
          lp.addFld(choice);
        }
        break;
      // Transaction-level values are written onto the document root. Only ID, Name, Standard and
      // StdVersion are dispatched here.
      case TRANS_ID:
        swiftdoc.setID(charvalue);
        break;
      case TRANS_NAME:
        swiftdoc.setName(charvalue);
        break;
      case TRANS_STANDARD:
        swiftdoc.setStandard(charvalue);
        break;
      case TRANS_STDVERSION:
        swiftdoc.setVersion(charvalue);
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
        // The one Version value fills both the current and the new version of the schema
        // properties.
        schemaprop.setVersion(charvalue);
        schemaprop.setNewVersion(charvalue);
        break;
      case DOC_SCHEMA_CDATE:
        // Date texts are passed through Tools.GMT2Local before they are stored.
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
    }
  }


  /**
   * Builds the property table for one node as rows of label and value. The row order must match
   * the index numbers in setNodeValue. A Field under a Choice gets 4 rows with no Status;
   * elsewhere it gets 5, with Status third. A node of any other type gives null.
   */
  public Object[][] getNodeValues(Object node, Object parent){
    Object[][] data = null;
    if (node instanceof SwiftDoc){
      data = getDocProps();
    }else if (node instanceof Block){
      Block block = (Block)node;
      data = new Object[2][2];
      data[0][0] = Tools.getResString("schema.tag.id");
      data[1][0] = Tools.getResString("schema.tag.status");
      data[0][1] = block.getID();
      data[1][1] = block.getStatus();
    }else if (node instanceof Repeat){
      Repeat repeat = (Repeat) node;
      data = new Object[2][2];
      data[0][0] = Tools.getResString("schema.tag.id");
      data[1][0] = Tools.getResString("schema.tag.status");
      data[0][1] = repeat.getID();
      data[1][1] = repeat.getStatus();
    }else if (node instanceof Choice){
      Choice choice = (Choice) node;
      data = new Object[2][2];
      data[0][0] = Tools.getResString("schema.tag.id");
      data[1][0] = Tools.getResString("schema.tag.status");
      data[0][1] = choice.getID();
      data[1][1] = choice.getStatus();
    }else if (node instanceof Field){
      Field field = (Field)node;
      if (parent instanceof Choice){
        data = new Object[4][2];
        data[0][0] = Tools.getResString("schema.tag.tag");
        data[1][0] = Tools.getResString("schema.tag.name");
        data[2][0] = Tools.getResString("schema.tag.seq2");
        data[3][0] = Tools.getResString("schema.tag.format");
      
        data[0][1] = field.getTag();
        data[1][1] = field.getName();
        data[2][1] = field.getSeq();
        data[3][1] = field.getFormat();
      }else{
        data = new Object[5][2];
        data[0][0] = Tools.getResString("schema.tag.tag");
        data[1][0] = Tools.getResString("schema.tag.name");
        data[2][0] = Tools.getResString("schema.tag.status");
        data[3][0] = Tools.getResString("schema.tag.seq2");
        data[4][0] = Tools.getResString("schema.tag.format");
      
        data[0][1] = field.getTag();
        data[1][1] = field.getName();
        data[2][1] = field.getStatus();
        data[3][1] = field.getSeq();
        data[4][1] = field.getFormat();
      }
    }else if (node instanceof SubField){
      SubField subfld = (SubField)node;
      data = new Object[4][2];
      data[0][0] = Tools.getResString("schema.tag.format");
      data[1][0] = Tools.getResString("schema.tag.name");
      data[2][0] = Tools.getResString("schema.tag.seq2");
      data[3][0] = Tools.getResString("schema.tag.code");
      data[0][1] = subfld.getFormat();
      data[1][1] = subfld.getName();
      data[2][1] = subfld.getSeq();
      data[3][1] = subfld.getCode();
    }else if (node instanceof Delimiter){
      Delimiter dlm = (Delimiter)node;
      data = new Object[2][2];
      data[0][0] = Tools.getResString("schema.tag.format");
      data[1][0] = Tools.getResString("schema.tag.seq2");
      data[0][1] = dlm.getFormat();
      data[1][1] = dlm.getSeq();
    }else if (node instanceof Qualifier){
      Qualifier id = (Qualifier)node;
      data = new Object[2][2];
      data[0][0] = Tools.getResString("schema.tag.id");
      data[1][0] = Tools.getResString("schema.tag.seq2");
      data[0][1] = id.getID();
      data[1][1] = id.getSeq();
    }else if (node instanceof Option){
      // An Option shows one fixed row whose value is a resource text and not data from the option.
      data = new Object[1][2];
      data[0][0] = Tools.getResString("schema.tag.option");
      data[0][1] = Tools.getResString("schema.tag.list.optsfld");
    }
    return data;
  }

  /**
   * index is the table row from getNodeValues. For a Field under a Choice, row 2 is Seq; elsewhere
   * row 2 is Status and row 3 is Seq. The Format row of a Field has no branch here, and an index
   * that no branch matches changes nothing.
   */
  public void setNodeValue(Object node, Object parent, int index, String value){
    if (node instanceof SwiftDoc){
      SwiftDoc doc = (SwiftDoc) node;
      // Indexes 0 to 3 follow the row order of getDocProps.
      if (index==0) doc.setID(value);
      else if (index==1) doc.setName(value);
      else if (index==2) doc.setStandard(value);
      else if (index==3) doc.setVersion(value);
    }else if (node instanceof Block){
      Block block = (Block) node;
      if (index==0) block.setID(value);
      else if (index==1) block.setStatus(value);
    }else if (node instanceof Repeat){
      Repeat repeat = (Repeat) node;
      if (index==0) repeat.setID(value);
      else if (index==1) repeat.setStatus(value);
    }else if (node instanceof Choice){
      Choice choice = (Choice) node;
      if (index==0) choice.setID(value);
      else if (index==1) choice.setStatus(value);
    }else if (node instanceof Field){
      Field fld = (Field)node;
      if (parent instanceof Choice){
        if (index == 0) fld.setTag(value);
        else if (index == 1) fld.setName(value);
        else if (index == 2) fld.setSeq(value);
      }else{
        if (index == 0) fld.setTag(value);
        else if (index == 1) fld.setName(value);
        else if (index == 2) fld.setStatus(value);
        else if (index == 3) fld.setSeq(value);
      }
    }else if (node instanceof SubField){
      SubField subfld = (SubField)node;
      if (index == 0) subfld.setFormat(value);
      else if (index == 1) subfld.setName(value);
      else if (index == 2) subfld.setSeq(value);
      else if (index == 3) subfld.setCode(value);
    }else if (node instanceof Delimiter){
      Delimiter dlm = (Delimiter)node;
      if (index == 0) dlm.setFormat(value);
      else if (index == 1) dlm.setSeq(value);
    }else if (node instanceof Qualifier){
      Qualifier id = (Qualifier)node;
      if (index==0) id.setID(value);
      else if (index==1) id.setSeq(value);
    }
  }

  /**
   * Delegates to the removal method of the parent's type. A parent of any other type, including
   * Delimiter, SubField and Qualifier, leaves the tree unchanged.
   */
  public void removeNode(Object parent, Object child){
    if (parent instanceof SwiftDoc){
      SwiftDoc swiftdoc = (SwiftDoc) parent;
      swiftdoc.removeField(child);
    }else if (parent instanceof Block){
      Block block = (Block) parent;
      block.removeFld(child);
    }else if (parent instanceof Repeat){
      Repeat repeat = (Repeat)parent;
      repeat.removeFld(child);
    }else if (parent instanceof Choice){
      Choice choice = (Choice)parent;
      choice.removeFld(child);
    }else if (parent instanceof Field){
      Field fld = (Field)parent;
      fld.removeSubFld(child);
    }else if (parent instanceof Option){
      Option opt = (Option)parent;
      opt.removeSubFld(child);
    }
  }

  /**
   * Inserts the child at a given position in the parent's child list. As in removeNode, only the
   * six container types are handled.
   */
  public void addNode(Object parent, Object child, int pos){
    if (parent instanceof SwiftDoc){
      SwiftDoc doc = (SwiftDoc)parent;
        doc.insertField(pos, child);
    }else if (parent instanceof Block){
      Block block = (Block) parent;
        block.insertFld(pos, child);
    }else if (parent instanceof Repeat){
      Repeat repeat = (Repeat) parent;
        repeat.insertFld(pos, child);
    }else if (parent instanceof Choice){
      Choice choice = (Choice) parent;
        choice.insertFld(pos, child);
    }else if (parent instanceof Field){
      Field fld = (Field)parent;
        fld.insertSubFld(pos, child);
    }else if (parent instanceof Option){
      Option opt = (Option)parent;
        opt.insertSubFld(pos, child);
    }
  }
  /**
   * Inserts the child just after a sibling, or first when sibling is null. For a sibling at
   * position 2 the child goes in at 3. Which position is returned when the sibling is absent
   * depends on getSiblingPos.
   */
  public void addNode(Object parent, Object sibling, Object child){
    if (parent instanceof SwiftDoc){
      SwiftDoc doc = (SwiftDoc)parent;
      if (sibling == null) doc.insertField(0, child);
      else doc.insertField(doc.getSiblingPos(sibling)+1, child);
    }else if (parent instanceof Block){
      Block block = (Block) parent;
        if (sibling == null) block.insertFld(0, child);
        else block.insertFld(block.getSiblingPos(sibling)+1, child);
    }else if (parent instanceof Repeat){
      Repeat repeat = (Repeat) parent;
        if (sibling == null) repeat.insertFld(0, child);
        else repeat.insertFld(repeat.getSiblingPos(sibling)+1, child);
    }else if (parent instanceof Choice){
      Choice choice = (Choice) parent;
        if (sibling == null) choice.insertFld(0, child);
        else choice.insertFld(choice.getSiblingPos(sibling)+1, child);
    }else if (parent instanceof Field){
      Field fld = (Field)parent;
        if (sibling == null) fld.insertSubFld(0, child);
        else fld.insertSubFld(fld.getSiblingPos(sibling)+1, child);
    }else if (parent instanceof Option){
      Option opt = (Option)parent;
        if (sibling == null) opt.insertSubFld(0, child);
        else opt.insertSubFld(opt.getSiblingPos(sibling)+1, child);
    }

  }

  /**
   * Four rows of label and value for the document root. Their order matches the SwiftDoc indexes
   * in setNodeValue.
   */
  public Object[][] getDocProps(){
    Object[][] data = new Object[4][2];
    data[0][0] = Tools.getResString("schema.tag.id");
    data[1][0] = Tools.getResString("schema.tag.name");
    data[2][0] = Tools.getResString("schema.tag.std");
    data[3][0] = Tools.getResString("schema.tag.stdversion");
    data[0][1] = swiftdoc.getID();
    data[1][1] = swiftdoc.getName();
    data[2][1] = swiftdoc.getStandard();
    data[3][1] = swiftdoc.getVersion();
    return data;
  }

  public void removeAllNodes(){
    // Empties the root's child list; the schema properties are left as they are.
    swiftdoc.getFldList().clear();
  }

  /**
   * Returns the document root that the parse filled or the second constructor received.
   */
  public SwiftDoc getDoc(){
    return swiftdoc;
  }
  public SchemaProp getSchemaProp(){
    return schemaprop;
  }
}

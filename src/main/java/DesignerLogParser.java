/*
 * Collects the properties of schema documents in a repository collection, and works out the schema
 * type of a single document or file. Each document's bytes go to a DocSchemaParser, and its
 * SchemaProp and type are read back. The collection constructor fills schemalist through
 * getSchemaList, while the other two constructors only set schematype, plus schematitle for a
 * repository document. getData turns the list into table rows, and updateSchema, removeSchemaFile
 * and isSameFileName keep it in step with edits, matching entries by their schema document file
 * name; these rely on schemalist, which only the collection constructor or a later getSchemaList
 * call creates.
 */
import com.datajunction.repository.ICollection;
import com.datajunction.repository.IDocument;
import com.datajunction.repository.RepositoryException;

import common.SchemaProp;
import common.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;

public class DesignerLogParser {
    /**
     * One SchemaProp per recognised schema document, in the order getDocumentNames returned them,
     * followed by any that updateSchema appended.
     */
    private Vector schemalist;
    /**
     * One of the SPEC_TYPE_ values; SPEC_TYPE_NO (-1) equals DocSchemaParser's default when no
     * type is recognised.
     */
    private int schematype;
    private String schematitle;
    private ICollection coll;
    public static final byte SPEC_TYPE_NO = -1;
    public static final byte SPEC_TYPE_EDI = 0;
    public static final byte SPEC_TYPE_IDOC = 1;
    public static final byte SPEC_TYPE_HL7 = 2;
    public static final byte SPEC_TYPE_SWIFT = 3;
    public static final byte SPEC_TYPE_CLAIM = 4;
    public static final byte SPEC_TYPE_FIX = 5;
    public static final byte SPEC_TYPE_FIXML = 6;
    public static final byte SPEC_TYPE_RENVIDOR = 7;
    public static final byte SPEC_TYPE_HL7V2 = 8;

    public DesignerLogParser(ICollection coll) {
        this.coll = coll;
        getSchemaList();
    }

    public void getSchemaList() {
        // The list is replaced first, so calling this again after setCurCollection rebuilds it
        // from the new collection, and a null collection leaves it empty.
        schemalist = new Vector();
        String docnames[] = null;
        if (coll == null) return;
        try {
            docnames = coll.getDocumentNames();
        } catch (RepositoryException e) {
            Object[] arguments = {e.getMessage()};
            String result = MessageFormat.format(Tools.getResString("msg.fail.get.doc.name"), arguments);
            JOptionPane.showMessageDialog(null, result,
                    "RepositoryException", JOptionPane.ERROR_MESSAGE);
            // If the names cannot be read, the error is shown and the list stays empty.
            return;
        }
        if (docnames == null) return;
        for (int i = 0; i < docnames.length; i++) {
            // Only names ending in "ds.xml" are parsed; every other document in the collection is
            // skipped.
            if (docnames[i].endsWith("ds.xml")) { // it is doc file
                try {
                    // a fresh parser per document so no state carries over
                    DocSchemaParser parser = new DocSchemaParser();
                    IDocument idoc = coll.getDocument(docnames[i]);
                    parser.parse(idoc.getContent(), docnames[i]);
                    // A document is listed only when a type was recognised, so one whose Standard
                    // value is unknown is left out even if its properties parsed.
                    if (parser.SchemaType() > -1)
                        schemalist.add(parser.getSchemaProp());
                } catch (RepositoryException e) {
                    Object[] arguments = {e.getMessage()};
                    String result = MessageFormat.format(Tools.getResString("msg.fail.get.doc.content"), arguments);
                    JOptionPane.showMessageDialog(null, result,
                            "RepositoryException", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    // get schema type of input schema
    public DesignerLogParser(ICollection col, String subcolname) {
        // subcolname is both the document fetched and the file name stored in the parsed
        // properties. The title is kept whatever type was found; on a repository failure the type
        // is SPEC_TYPE_NO and the title stays null.
        try {
            IDocument idoc = col.getDocument(subcolname);
            DocSchemaParser parser = new DocSchemaParser();
            parser.parse(idoc.getContent(), subcolname);
            schematype = parser.SchemaType();
            schematitle = parser.getSchemaProp().getTitle();
        } catch (RepositoryException e) {
            schematype = SPEC_TYPE_NO;
            Object[] arguments = {e.getMessage()};
            String result = MessageFormat.format(Tools.getResString("msg.fail.get.doc.content"), arguments);
            JOptionPane.showMessageDialog(null, result,
                    "RepositoryException", JOptionPane.ERROR_MESSAGE);
        }
    }

    // get schema type of a existing file
    public DesignerLogParser(String filename)
    {
        // Only the first 20 characters are read, enough for the "BEGIN_" prefix test; a shorter
        // file leaves the rest of buf as zero chars, which cannot match the prefix.
        char buf[] = new char[20];
        try
        {
            File file = new File(filename);
            BufferedReader in = new BufferedReader(new FileReader(file));
            in.read(buf, 0, 20);
            in.close();
        }
        catch ( IOException e )
        {
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    "IOException in DesignerLogParser", JOptionPane.ERROR_MESSAGE);
            schematype = SPEC_TYPE_NO;
            return;
        }

        // A file starting with "BEGIN_" is taken as IDoc without any XML parsing; anything else is
        // parsed by path, giving -1 when no type is recognised.
        if(((new String(buf)).startsWith("BEGIN_"))) 
          // see if it is idoc
            schematype = SPEC_TYPE_IDOC;
        else { // it is doc file, parse it
            DocSchemaParser parser = new DocSchemaParser();
            parser.parse(filename);
            schematype = parser.SchemaType();
        }
     }
    
    public int getSchemaType()
    {
        return schematype;
    }
    
    public String getSchemaTitle() { return schematitle; }

    public void setCurCollection(ICollection collection) { coll = collection; }
    
    // input: schemaprop
    // output: row of Collection table 
    private Object[][] getRow(SchemaProp schemaprop)
    {
        // Builds one row with the same ten columns, in the same order, as getData.
        Object[][] data = new Object[1][10];
        data[0][0] = schemaprop.getSchemaDocFile();
        data[0][1] = schemaprop.getTitle();
        data[0][2] = schemaprop.getSubject();
        data[0][3] = schemaprop.getAuthorName();
        data[0][4] = schemaprop.getVersion();
        data[0][5] = schemaprop.getTradingPartner();
        data[0][6] = schemaprop.getIndustryType();
        data[0][7] = schemaprop.getCreationDate();
        data[0][8] = schemaprop.getLastModified();
        data[0][9] = schemaprop.getDescription();
        
        return data;
    }
    
    public Object[][] getData(String[] colNames)
    {
        // colNames only sets the row width; columns 0 to 9 are filled in a fixed order: document
        // file, title, subject, author, version, trading partner, industry type, creation date,
        // last modified, description.
        Object[][] data = new Object[schemalist.size()][colNames.length];
        for (int i = 0; i < schemalist.size(); i++){
            SchemaProp schemaprop = (SchemaProp)schemalist.get(i);
            data[i][0] = schemaprop.getSchemaDocFile();
            data[i][1] = schemaprop.getTitle();
            data[i][2] = schemaprop.getSubject();
            data[i][3] = schemaprop.getAuthorName();
            data[i][4] = schemaprop.getVersion();
            data[i][5] = schemaprop.getTradingPartner();
            data[i][6] = schemaprop.getIndustryType();
            data[i][7] = schemaprop.getCreationDate();
            data[i][8] = schemaprop.getLastModified();
            data[i][9] = schemaprop.getDescription();
    	}

  		return data;
    }

    //sync with schemalist in memory
    public void updateSchema(SchemaProp schprop) {
        // Matching is by exact, case-sensitive file name; a match is replaced in place so its row
        // position stays the same, otherwise the properties are appended.
        String file = schprop.getSchemaDocFile();
        for (int i = 0; i < schemalist.size(); i++){
            SchemaProp schemaprop = (SchemaProp)schemalist.get(i);
            if(file.compareTo(schemaprop.getSchemaDocFile())==0){
                schemalist.set(i, schprop);
                return;
            }
        }
        schemalist.add(schprop);
    }

    /**
    * check if filename already exist
    */
    public boolean isSameFileName(String filename) {
        // An empty list gives false.
        for (int i = 0; i < schemalist.size(); i++){
           SchemaProp schemaprop = (SchemaProp)schemalist.get(i);
           if(filename.compareTo(schemaprop.getSchemaDocFile())==0)
              return true;
           }
        return false;
    }

    //remove existing schema properties
    public void removeSchemaFile(String file){
        // Only the first entry with that file name is removed; with no match the list is
        // unchanged.
        for (int i = 0; i < schemalist.size(); i++){
            SchemaProp schemaprop = (SchemaProp)schemalist.get(i);
            if(file.compareTo(schemaprop.getSchemaDocFile())==0){
                schemalist.remove(i);
                return;
            }
        }
    }
}

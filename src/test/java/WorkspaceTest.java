/*
 * Tests reading a workspace and telling schema types apart. The schema and xsd helpers build small
 * schema documents in memory, and typeOf runs them through DocSchemaParser to get the reported
 * type. Repositories.xml is read with absolute and relative locations, and a file-system
 * collection is listed. Error dialogs for unreadable input are collected by a DialogWatcher. The
 * shipped settings and the Tools version and date rules are checked at the end.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.datajunction.repository.ICollection;
import com.datajunction.repository.RepositoryManager;

import common.DesignerSettings;
import common.Tools;
import xmldb.RepositoryXmlEnrty;
import xmldb.RepositoryXmlParser;

/** Reading a workspace, telling schema types, the shipped settings and the rules of Tools. */
public class WorkspaceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String schema(String standard, String version, String title)
    {
        // A null version leaves out the Version attribute; the tests use it to tell plain HL7 from
        // HL7 with Version 2.0.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DocumentSchema"
                + (version == null ? "" : " Version=\"" + version + "\"") + "><DocumentSchemaProperties>"
                + "<Title>" + title + "</Title><Subject>S</Subject><AuthorName>A</AuthorName>"
                + "<TradingPartner>P</TradingPartner><Version>1.2</Version>"
                + "<CreationDate>2024-01-02T03:04:05Z</CreationDate><LastModified>2024-01-02T03:04:05Z</LastModified>"
                + "<IndustryType>I</IndustryType><Description>D</Description></DocumentSchemaProperties>"
                + "<Standard>" + standard + "</Standard></DocumentSchema>";
    }

    private static String xsd(String second)
    {
        // The type of such a schema is decided by the name of the child element, IDOC or FIXML,
        // given as second.
        return "<?xml version=\"1.0\"?><xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"TOP\"><xs:annotation><xs:documentation>S**P*1.0</xs:documentation></xs:annotation>"
                + "<xs:complexType><xs:sequence><xs:element name=\"" + second + "\"/></xs:sequence></xs:complexType>"
                + "</xs:element></xs:schema>";
    }

    private static int typeOf(String content)
    {
        DocSchemaParser p = new DocSchemaParser();
        // Parses bytes held in memory; the file name goes along with them.
        p.parse(content.getBytes(), "x.ds.xml");
        return p.SchemaType();
    }

    @Test
    public void readsWorkspaceRepositoriesAndListsSchemasOfACollection() throws Exception
    {
        File ws = tmp.newFolder("ws");
        File repo = new File(ws, "repo");
        repo.mkdir();
        Files.write(new File(ws, "Repositories.xml").toPath(), ("<djrepositories>"
                + "<repository name=\"Abs\" type=\"FILESYSTEM\" server=\"\" port=\"\" location=\"" + repo + "\" MRU=\"0\"/>"
                + "<repository name=\"Rel\" type=\"FILESYSTEM\" server=\"\" port=\"\" location=\"./repo\" MRU=\"1\"/>"
                + "</djrepositories>").getBytes());
        // The second argument is the workspace folder, which the relative ./repo location resolves
        // against.
        RepositoryXmlParser rp = new RepositoryXmlParser(ws + "/Repositories.xml", ws.getPath());
        Vector entries = rp.getRepositoryEntryList();
        assertEquals(2, entries.size());
        assertEquals(1, rp.getMRU());
        // Entries are kept in file order, so index 1 is the relative one.
        RepositoryXmlEnrty rel = (RepositoryXmlEnrty) entries.get(1);
        assertEquals(repo.getCanonicalPath(), new File(rel.getLocation()).getCanonicalPath());

        Files.write(new File(repo, "order.ds.xml").toPath(), schema("X12", null, "Order").getBytes());
        Files.write(new File(repo, "notes.txt").toPath(), "not a schema".getBytes());
        Files.write(new File(repo, "other.ds.xml").toPath(), "<root/>".getBytes());
        RepositoryManager rm = new RepositoryManager();
        rm.setRepositoryType("FILESYSTEM");
        // A file-system collection is opened with a Database= connection string on the resolved
        // location.
        ICollection coll = rm.Connect("Database=" + rel.getLocation());
        DesignerLogParser lp = new DesignerLogParser(coll);
        Object[][] rows = lp.getData(new String[10]);
        // Only order.ds.xml is listed: the text file and the XML without a DocumentSchema are
        // skipped.
        assertEquals(1, rows.length);
        // Row columns used here: 0 file name, 1 title, 2 subject, 4 version and 9 description.
        assertEquals("order.ds.xml", rows[0][0]);
        assertEquals("Order", rows[0][1]);
        assertEquals("S", rows[0][2]);
        assertEquals("1.2", rows[0][4]);
        assertEquals("D", rows[0][9]);
    }

    @Test
    public void tellsTheSchemaTypeOfEachStandard()
    {
        assertEquals(DesignerLogParser.SPEC_TYPE_EDI, typeOf(schema("X12", null, "t")));
        assertEquals(DesignerLogParser.SPEC_TYPE_EDI, typeOf(schema("EDIFACT", null, "t")));
        assertEquals(DesignerLogParser.SPEC_TYPE_HL7, typeOf(schema("HL7", null, "t")));
        // HL7 with Version 2.0 is reported as HL7V2, while HL7 without the attribute is plain HL7.
        assertEquals(DesignerLogParser.SPEC_TYPE_HL7V2, typeOf(schema("HL7", "2.0", "t")));
        assertEquals(DesignerLogParser.SPEC_TYPE_SWIFT, typeOf(schema("SWIFT", null, "t")));
        assertEquals(DesignerLogParser.SPEC_TYPE_CLAIM, typeOf(schema("UB92", null, "t")));
        assertEquals(DesignerLogParser.SPEC_TYPE_FIX, typeOf(schema("FIX", null, "t")));
        assertEquals(DesignerLogParser.SPEC_TYPE_RENVIDOR, typeOf(schema("RENVIDOR", null, "t")));
        assertEquals(DesignerLogParser.SPEC_TYPE_IDOC, typeOf(xsd("IDOC")));
        assertEquals(DesignerLogParser.SPEC_TYPE_FIXML, typeOf(xsd("FIXML")));
        assertEquals(DesignerLogParser.SPEC_TYPE_NO, typeOf(schema("OTHER", null, "t")));

        DocSchemaParser p = new DocSchemaParser();
        p.parse(xsd("IDOC").getBytes(), "i.ds.xml");
        // For an xsd, the title comes from the top element's name, and the trading partner comes
        // from its annotation.
        assertEquals("TOP", p.getSchemaProp().getTitle());
        assertEquals("", p.getSchemaProp().getAuthorName());
        assertEquals("P", p.getSchemaProp().getTradingPartner());
    }

    @Test
    public void reportsAFileItCannotRead() throws Exception
    {
        File bad = tmp.newFile("bad.ds.xml");
        Files.write(bad.toPath(), "<DocumentSchema><Standard>X12".getBytes());
        File idoc = tmp.newFile("orders.def");
        Files.write(idoc.toPath(), "BEGIN_RECORD_SECTION".getBytes());
        // Collects the titles of dialogs shown while the three parsers run; finish returns them.
        DialogWatcher w = new DialogWatcher(null);
        DesignerLogParser unreadable = new DesignerLogParser(bad.getPath());
        // A missing file has to show the IOException dialog.
        new DesignerLogParser(new File(tmp.getRoot(), "none.ds.xml").getPath());
        // A .def file starting with BEGIN_RECORD_SECTION is read as IDOC.
        DesignerLogParser def = new DesignerLogParser(idoc.getPath());
        List<String> titles = w.finish();
        assertEquals(DesignerLogParser.SPEC_TYPE_NO, unreadable.getSchemaType());
        assertEquals(DesignerLogParser.SPEC_TYPE_IDOC, def.getSchemaType());
        assertTrue(titles.toString(), titles.contains("SAXParseException in DocSchemaParser"));
        assertTrue(titles.toString(), titles.contains("IOException in DesignerLogParser"));
    }

    @Test
    public void loadsTheShippedSettingsIntoTheUserFolder()
    {
        // The workspace from the settings must already hold a Repositories.xml.
        String workspace = DesignerSettings.getWorkSpace();
        assertTrue(workspace, new File(workspace, "Repositories.xml").exists());
        // The settings file is copied under the folder named by the dsd.userdata system property.
        File copy = new File(System.getProperty("dsd.userdata"),
                "DSD/DocumentSchemaDesigner/Common/Settings/designer.properties");
        assertTrue(copy.getPath(), copy.exists());
        assertEquals(200, DesignerSettings.getDivider());
        assertTrue(DesignerSettings.getStatusBar());
    }

    @Test
    public void convertsDatesAndBumpsVersions()
    {
        // The last number is raised numerically, so 2.9 becomes 2.10 and not 3.0.
        assertEquals("1.1", Tools.getNewVersion("1.0"));
        assertEquals("2.10", Tools.getNewVersion("2.9"));
        // Converting to local time and back must give the original string unchanged.
        String local = Tools.GMT2Local("2024-01-02T03:04:05Z");
        assertEquals("2024-01-02T03:04:05Z", Tools.local2GMT(local));
        // Slash-separated input is accepted as well, and a date without a time comes back with
        // 01:00:00.
        assertEquals("2024-03-07 01:00:00", Tools.GMT2Local("3/7/2024"));
        assertEquals("2024-03-07 10:11:12", Tools.GMT2Local("2024/03/07 10:11:12"));
        // Input that cannot be read still yields a 19-character timestamp.
        assertEquals(19, Tools.GMT2Local("garbage").length());
    }
}

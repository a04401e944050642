/*
 * Tests the HL7 2.x schema editor dialog and the parsers behind it. Each UI test opens
 * EditHL7SpecV2Dlg windows on the Swing event thread and drives them through File menu items, tree
 * right-click menus and grid cells. It then compares the message model and the visible tree
 * against one-line-per-node text renderings. setUp points the designer settings at per-test copies
 * of the shipped segment, field and code libraries and at a one-repository workspace in a
 * temporary folder; tearDown disposes every dialog made by open and restores the earlier library
 * settings. Modal dialogs are answered by a DialogWatcher whose queue is filled with add before
 * the step that shows them, so the add calls must follow the order the dialogs appear in. The last
 * tests call the definition, segment, field and code parsers directly for syntax, error positions
 * and save-and-reload round trips.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import common.DJGrid;
import common.DJTree;
import common.DesignerSettings;
import common.Tools;
import hl7v2.Choice;
import hl7v2.Code;
import hl7v2.CodeParser;
import hl7v2.CodeTable;
import hl7v2.Comp;
import hl7v2.DataType;
import hl7v2.Field;
import hl7v2.Field2;
import hl7v2.FieldParser;
import hl7v2.Group;
import hl7v2.HL7Doc;
import hl7v2.HL7Parser;
import hl7v2.MsgDefParser;
import hl7v2.MsgParserException;
import hl7v2.PrintSchema;
import hl7v2.SchemaLibrary;
import hl7v2.SegParser;
import hl7v2.Segment;
import hl7v2.Segment2;
import xmldb.RepositoryXmlParser;

/**
 * The HL7 2.x editor built as DsdLauncher and DJSchemaDesigner build it behind the licence check,
 * driven through its menus, popup menus, trees and grids; then the rules the jobs rest on: the
 * abstract message definition syntax and the library round trips.
 */
public class HL7V2EditorTest
{
    /**
     * The sample ADT_A01 schema, either parsed straight from this path or copied into the
     * repository first.
     */
    private static final String ADT = "src/test/resources/hl7v2/adt.ds.xml";
    /**
     * Path prefix of the shipped libraries; setUp appends .dsl.xml, .dfl.xml and .dcl.xml to it
     * for the segment, field and code libraries.
     */
    private static final String LIBS = "install/libraries/hl7v2/hl7v2";

    /** The model of adt.ds.xml. */
    private static final String ADT_TREE = "D ADT_A01 Admit HL7 2.4\n S MSH Header 1 1\n S EVN  1 1\n S PID Patient 1 1\n S NTE  0 >1\n"
            + " G G1 Visit 0 1\n  S PV1  1 1\n  S NTE  0 1\n C PV1\n  S PV1  1 1\n  S EVN  1 1\n";

    /**
     * Gives each test a fresh root folder for its workspace, repository and library copies, all
     * removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Folder of the single FILESYSTEM repository listed in Repositories.xml; copyToRepo puts
     * schemas here, and saves from the editor land here.
     */
    private File repo;
    /**
     * Answers the modal dialogs; tests queue answers with add and read its titles list to see
     * which dialogs were shown, in order.
     */
    private DialogWatcher answerer;
    /**
     * Library settings as they were before setUp replaced them, written back by tearDown.
     */
    private String[] libs;
    /**
     * Every dialog made by open, so tearDown can dispose it even when a test fails before closing
     * it.
     */
    private final List<EditHL7SpecV2Dlg> opened = new ArrayList<EditHL7SpecV2Dlg>();

    @Before
    public void setUp() throws Exception
    {
        // The workspace folder holds only Repositories.xml; the repository is a sibling folder
        // under the same temporary root.
        File ws = tmp.newFolder("ws");
        repo = tmp.newFolder("repo");
        // One repository named R whose location is the temporary repo folder, marked most recently
        // used, so repository paths made by copyToRepo resolve into it.
        Files.write(new File(ws, "Repositories.xml").toPath(), ("<djrepositories><repository name=\"R\" type=\"FILESYSTEM\""
                + " server=\"\" port=\"\" location=\"" + repo + "\" MRU=\"1\"/></djrepositories>").getBytes());
        // These launcher fields are static and shared across tests, so each setUp must point them
        // at this test's workspace again.
        DsdLauncher.dsdworkspace = ws.getPath();
        DsdLauncher.repositoryparser = new RepositoryXmlParser(ws + "/Repositories.xml", ws.getPath());
        // Fresh open-document map and new-document vector, so dialogs registered by earlier tests
        // cannot affect the checks on them here.
        DJSchemaDesigner.openobjmap = new java.util.Hashtable();
        DJSchemaDesigner.opennewvec = new Vector();
        // each test edits its own copies of the shipped libraries, loaded by the first editor
        for (String ext : new String[] { ".dsl.xml", ".dfl.xml", ".dcl.xml" })
            Files.copy(Paths.get(LIBS + ext), new File(tmp.getRoot(), "lib" + ext).toPath());
        // Keep the current settings before overwriting them; tearDown restores them from this
        // array in the same seg, fld, code order.
        libs = new String[] { DesignerSettings.getHL7SegLib(), DesignerSettings.getHL7FldLib(), DesignerSettings.getHL7CodeLib() };
        // The editor loads the libraries named here, so saves made by the tests write the
        // temporary copies and never the files under install.
        DesignerSettings.setHL7SegLib(lib(".dsl.xml"));
        DesignerSettings.setHL7FldLib(lib(".dfl.xml"));
        DesignerSettings.setHL7CodeLib(lib(".dcl.xml"));
        // The close test expects this count back at zero after closing its one dialog, so earlier
        // tests' dialogs must not be counted.
        EditHL7SpecV2Dlg.instance_count = 0;
        // Created before any dialog opens, so dialogs shown while a test builds its first editor
        // are already watched.
        answerer = new DialogWatcher(DialogWatcher.no(), 30);
    }

    @After
    public void tearDown() throws Exception
    {
        // Stop the watcher first, then dispose the dialogs on the event thread, which owns the
        // Swing components.
        answerer.finish();
        for (final EditHL7SpecV2Dlg d : opened)
            SwingUtilities.invokeAndWait(() -> d.dispose());
        // Put back the library paths the settings held before setUp.
        DesignerSettings.setHL7SegLib(libs[0]);
        DesignerSettings.setHL7FldLib(libs[1]);
        DesignerSettings.setHL7CodeLib(libs[2]);
    }

    // ------------------------------------------------------------------------------------- jobs

    @Test
    public void shippedLibrariesAreSetAndMissingOnesAreChosenBeforeNewAndOpen() throws Exception
    {
        // the shipped settings name the shipped libraries
        java.util.Properties shipped = new java.util.Properties();
        // The shipped property file must name the shipped libraries under the keys hl7seglib,
        // hl7fldlib and hl7codelib.
        shipped.load(new java.io.FileInputStream("install/designer.properties"));
        assertEquals(LIBS + ".dsl.xml", shipped.getProperty("hl7seglib"));
        assertEquals(LIBS + ".dfl.xml", shipped.getProperty("hl7fldlib"));
        assertEquals(LIBS + ".dcl.xml", shipped.getProperty("hl7codelib"));

        // missing libraries: the library dialog is shown first, as DsdLauncher does
        DesignerSettings.setHL7CodeLib(tmp.getRoot() + "/none.dcl.xml");
        // A code library path that does not exist is enough for the library check to fail.
        assertFalse(SchemaLibrary.isHL7Libs());
        // Queued answer for the library dialog: the text field showing the missing path is set to
        // the copy's path and OK is pressed.
        answerer.add(text(tmp.getRoot() + "/none.dcl.xml", lib(".dcl.xml")));
        // setVisible returns only after the queued answer has filled and confirmed the dialog, so
        // isOK can be read right after.
        SwingUtilities.invokeAndWait(() -> new SchemaLibrary(null).setVisible(true));
        assertTrue(SchemaLibrary.isOK);
        assertEquals(lib(".dcl.xml"), DesignerSettings.getHL7CodeLib());
        assertTrue(SchemaLibrary.isHL7Libs());

        // a new schema
        EditHL7SpecV2Dlg dlg = open("", new HL7Parser(new HL7Doc()));
        // An empty path with a fresh HL7Doc gives an untitled schema.
        assertEquals(Tools.getResString("frame.title.untitled.HL7"), dlg.getTitle());
        // A new document has ID HL7?, an empty name (hence the two spaces), standard HL7 and
        // version 2.3.1.
        assertEquals("D HL7?  HL7 2.3.1\n", describe(tree(dlg).getRootNode()));
        // The library copy loaded by this first editor holds 5 segments.
        assertEquals(5, segLib(dlg).getSeglib().size());

        // open from the repository
        String path = copyToRepo(ADT, "adt.ds.xml");
        // With a repository path and no parser, the dialog loads the schema from the path itself.
        EditHL7SpecV2Dlg fromRepo = open(path, null);
        // The title is the path between " - " and " (HL7)".
        assertEquals(" - " + path + " (HL7)", fromRepo.getTitle());
        assertEquals(ADT_TREE, describe(tree(fromRepo).getRootNode()));

        // File > Open reads a file as a new, untitled schema, after declining to save the new one
        answerer.add(DialogWatcher.no());
        answerer.add(DialogWatcher.file(new File(ADT).getAbsolutePath()));
        click(dlg, "menu.file.opendoc.desc");
        assertEquals(ADT_TREE, describe(tree(dlg).getRootNode()));
        // The author name comes from the schema properties stored in adt.ds.xml.
        assertEquals("Tester", parser(dlg).getSchemaProp().getAuthorName());
        // The opened file stays in the new-document vector: it is treated as a new, untitled
        // schema and not tied to its file.
        assertTrue(DsdLauncher.opennewvec.contains(dlg));
    }

    @Test
    public void messageTreeInsertPasteDeleteUndoCopyAndGridEdits() throws Exception
    {
        // Builds a message by hand; every step goes through the tree's right-click menu or the
        // message grid, never the model directly.
        final EditHL7SpecV2Dlg dlg = open("", new HL7Parser(new HL7Doc()));
        HL7Doc doc = parser(dlg).getDoc();
        // Inserting on the root node adds the first segment to the document.
        popup(dlg, tree(dlg), doc, "menu.edit.insert.seg");
        Segment seg = (Segment) doc.getSegList().get(0);
        // Message grid rows as these tests use them: row 0 is the ID, 1 the name, 3 the minimum
        // and 4 the maximum occurrence; here PID with minimum 0 gives "S PID  0 1".
        setCell(dlg, msgGrid(dlg), 0, "PID");
        setCell(dlg, msgGrid(dlg), 3, "0");
        // A group inserted from a segment's menu goes right after that segment, at index 1.
        popup(dlg, tree(dlg), seg, "menu.edit.insert.group");
        Group group = (Group) doc.getSegList().get(1);
        popup(dlg, tree(dlg), group, "menu.edit.insert.subseg");
        // The sub-choice lands before the sub-segment inserted first, which is why get(0) is the
        // choice.
        popup(dlg, tree(dlg), group, "menu.edit.insert.subchoice");
        Choice choice = (Choice) group.getSegList().get(0);
        // The second sub-segment goes in front of the first and stays selected, so the grid edit
        // names it NTE, and the built string shows NTE before Seg?.
        popup(dlg, tree(dlg), choice, "menu.edit.insert.subseg");
        popup(dlg, tree(dlg), choice, "menu.edit.insert.subseg");
        setCell(dlg, msgGrid(dlg), 0, "NTE");
        // Copying PID and pasting on the group puts a new segment after the group, at index 2.
        popup(dlg, tree(dlg), seg, "menu.edit.copy");
        popup(dlg, tree(dlg), group, "menu.edit.paste.seg");
        // Expected rendering: one line per node, indented one space per level, as "kind ID name
        // min max".
        String built = "D HL7?  HL7 2.3.1\n S PID  0 1\n G Group?  1 1\n  C Choice?\n   S NTE  1 1\n   S Seg?  1 1\n  S Seg?  1 1\n S PID  0 1\n";
        assertEquals(built, describe(doc));
        assertEquals(built, describe(tree(dlg).getRootNode()));
        // The paste makes a new object instead of sharing the copied one.
        assertNotSame(seg, doc.getSegList().get(2));
        assertTrue(dlg.getischanged());

        // a segment deleted in a choice is gone from the model; undo puts it back once
        answerer.add(DialogWatcher.yes());
        popup(dlg, tree(dlg), choice.getSegList().get(0), "menu.edit.del");
        assertEquals(1, choice.getSegList().size());
        // Undo is picked from the menu of the remaining segment and must restore the deleted one
        // in its old place in both model and tree.
        popup(dlg, tree(dlg), choice.getSegList().get(0), "menu.edit.undo");
        assertEquals(built, describe(doc));
        assertEquals(built, describe(tree(dlg).getRootNode()));

        // the lower grid edits the selected segment's fields in the segment library
        select(dlg, seg);
        assertEquals("PID", tabTitle(dlg));
        DJGrid flds = DialogWatcher.field(dlg, "segfldsGrid");
        // PID has 8 fields in the library copy.
        assertEquals(8, flds.getRowCount());
        // Row 4, column 1 of the field grid is the name of the fifth field; the edit changes the
        // Field held in the library's PID entry.
        setCell(dlg, flds, 4, 1, "Name of the patient");
        assertEquals("Name of the patient", ((Field) ((Segment2) segLib(dlg).getSeglib().get("PID")).getFieldList().get(4)).getName());

        // a double click on a segment shows it in the segment library tab
        SwingUtilities.invokeAndWait(() -> {
            JTree t = tree(dlg).getTree();
            Rectangle r = t.getPathBounds(t.getSelectionPath());
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
        });
        // Main tab 1 is the segment library, and its tree selects the clicked segment.
        assertEquals(1, ((javax.swing.JTabbedPane) DialogWatcher.field(dlg, "maintabbed")).getSelectedIndex());
        assertEquals("PID", ((DefaultMutableTreeNode) ((DJTree) DialogWatcher.field(dlg, "segLibTree")).getTree().getSelectionPath().getLastPathComponent()).toString());
    }

    @Test
    public void abstractDefinitionIsShownAndAnEditedOneExported() throws Exception
    {
        // The parser reads the ADT file straight from its path.
        final EditHL7SpecV2Dlg dlg = open("", new HL7Parser(ADT));
        // Opens the definition in a separate PrintSchema window, which showing then polls for.
        click(dlg, "menu.file.abstrcat.msg.def");
        final PrintSchema ps = showing(PrintSchema.class);
        // The ADT tree as definition text with CRLF line ends: NTE 0 >1 gives [{NTE}], the
        // optional group G1 gives a bracketed block with its inner [NTE], and the choice gives <
        // PV1|EVN >.
        assertEquals("#Standard: HL7\r\n#Version: 2.4\r\n#Message: ADT_A01\r\n#Description: Admit\r\n\r\n"
                + "MSH\r\nEVN\r\nPID\r\n[{NTE}]\r\n[\r\nPV1\r\n[NTE]\r\n]\r\n< PV1|EVN >\r\n", ps.getText());

        // a definition that does not parse is reported and the message is kept
        SwingUtilities.invokeAndWait(() -> DialogWatcher.find(ps, JTextArea.class).setText("MSH\n[PID\n"));
        // The first answer picks OK in the first dialog; the second closes the error report, whose
        // title is the second one recorded.
        answerer.add(DialogWatcher.pick("OK"));
        answerer.add(ok());
        SwingUtilities.invokeAndWait(() -> ps.exportSchema.doClick(0));
        assertEquals(Tools.getResString("msg.error"), answerer.titles.get(1));
        // After the failed export the message is still the ADT tree.
        assertEquals(ADT_TREE, describe(parser(dlg).getDoc()));

        // an edited definition replaces the message tree
        SwingUtilities.invokeAndWait(() -> DialogWatcher.find(ps, JTextArea.class).setText("# ADT\nMSH EVN\n{[PID PV1]}\n< NTE|PV1 >\n"));
        answerer.add(DialogWatcher.pick("OK"));
        SwingUtilities.invokeAndWait(() -> ps.exportSchema.doClick(0));
        // The document header keeps ADT_A01 and its name; the new group gets the ID Group1 and the
        // choice takes its first segment's ID.
        String exported = "D ADT_A01 Admit HL7 2.4\n S MSH  1 1\n S EVN  1 1\n G Group1  0 >1\n  S PID  1 1\n  S PV1  1 1\n C NTE\n  S NTE  1 1\n  S PV1  1 1\n";
        assertEquals(exported, describe(parser(dlg).getDoc()));
        assertEquals(exported, describe(tree(dlg).getRootNode()));
        assertTrue(dlg.getischanged());
        // PrintSchema is not in the opened list, so it is disposed here.
        SwingUtilities.invokeAndWait(() -> ps.dispose());
    }

    @Test
    public void schemaFromAnInstanceTakesItsSegments() throws Exception
    {
        EditHL7SpecV2Dlg dlg = open("", new HL7Parser(new HL7Doc()));
        File msg = tmp.newFile("adt.txt");
        // An HL7 message with segments separated by carriage returns: MSH, EVN, PID and PV1.
        Files.write(msg.toPath(), "MSH|^~\\&|A|B|C|D|20240101||ADT^A01|1|P|2.4\rEVN|A01|20240101\rPID|1||123||Doe^John\rPV1|1|I\r".getBytes());
        // The file chooser gets the message file, then yes answers the next question.
        answerer.add(DialogWatcher.file(msg.getPath()));
        answerer.add(DialogWatcher.yes());
        click(dlg, "menu.file.create.schema.from.instance");
        // Each segment of the instance becomes one required segment, 1 1, in an Untitled document
        // at version 2.3.1.
        String expected = "D Untitled  HL7 2.3.1\n S MSH  1 1\n S EVN  1 1\n S PID  1 1\n S PV1  1 1\n";
        assertEquals(expected, describe(parser(dlg).getDoc()));
        assertEquals(expected, describe(tree(dlg).getRootNode()));

        // a file that does not start with MSH is refused
        Files.write(msg.toPath(), "PID|1\r".getBytes());
        answerer.add(DialogWatcher.file(msg.getPath()));
        answerer.add(ok());
        click(dlg, "menu.file.create.schema.from.instance");
        assertEquals(Tools.getResString("msg.not.HL7.file"), answerer.titles.get(answerer.titles.size() - 1));
        assertEquals(expected, describe(parser(dlg).getDoc()));

        // a file that cannot be read is reported as such
        answerer.add(DialogWatcher.file(new File(tmp.getRoot(), "none.txt").getPath()));
        answerer.add(ok());
        click(dlg, "menu.file.create.schema.from.instance");
        assertEquals(Tools.getResString("msg.file.error"), answerer.titles.get(answerer.titles.size() - 1));
    }

    @Test
    public void saveSaveAsAndChangePropertiesGiveBackWhatWasSaved() throws Exception
    {
        final String path = copyToRepo(ADT, "adt.ds.xml");
        final EditHL7SpecV2Dlg dlg = open(path, null);
        // Index 4 of the ADT root list is G1, after MSH, EVN, PID and NTE.
        Group g1 = (Group) parser(dlg).getDoc().getSegList().get(4);
        select(dlg, g1);
        // Grid row 4 is the maximum occurrence, raised from 1 to >1.
        setCell(dlg, msgGrid(dlg), 4, ">1");
        // In the properties dialog the field holding ADT becomes ADT2, which is the schema title.
        answerer.add(text("ADT", "ADT2"));
        click(dlg, "menu.file.change.prop");
        assertEquals("ADT2", parser(dlg).getSchemaProp().getTitle());
        // The save result is returned through DialogWatcher.call; with the existing path the
        // schema is written back over the repository file.
        assertEquals(Boolean.TRUE, DialogWatcher.call(() -> DsdLauncher.saveDesign(dlg, path)));
        assertFalse(DsdLauncher.getModified(dlg));
        String xml = new String(Files.readAllBytes(new File(repo, "adt.ds.xml").toPath()), "UTF-8");
        // The saved file starts with the UTF-8 XML declaration and a DocumentSchema root of
        // Version 2.0.
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DocumentSchema Version=\"2.0\">"));
        assertEquals(8, new DesignerLogParser(new File(repo, "adt.ds.xml").getPath()).getSchemaType());

        // What reopening must give: the ADT tree with G1's maximum now >1.
        String saved = ADT_TREE.replace("G G1 Visit 0 1", "G G1 Visit 0 >1");
        // A second editor loads the saved file from the repository path, independent of the first.
        EditHL7SpecV2Dlg again = open(path, null);
        assertEquals(saved, describe(parser(again).getDoc()));
        assertEquals("ADT2", parser(again).getSchemaProp().getTitle());
        assertEquals("Admit", parser(again).getSchemaProp().getSubject().trim());
        // Title, subject and version are read back from the saved schema properties; the subject
        // is trimmed before comparison.
        assertEquals("1.1", parser(again).getSchemaProp().getVersion());

        // Save As asks for a name and writes a second document
        answerer.add(text("Untitled.ds.xml", "copy.ds.xml"));
        assertEquals(Boolean.TRUE, DialogWatcher.call(() -> DsdLauncher.saveDesign(again, "")));
        // The dialog's path becomes the repository reference of the new document, which reads back
        // as the saved tree.
        String copy = "xmldb:ref:///" + repo + "/copy.ds.xml";
        assertEquals(copy, DsdLauncher.getPathname(again));
        assertEquals(saved, describe(new HL7Parser(copy).getDoc()));
    }

    @Test
    public void libraryTabsInsertDeleteUndoEditAndSave() throws Exception
    {
        final EditHL7SpecV2Dlg dlg = open("", new HL7Parser(new HL7Doc()));
        // The three library trees are private fields of the dialog, read by name.
        DJTree segTree = DialogWatcher.field(dlg, "segLibTree"), fldTree = DialogWatcher.field(dlg, "fldLibTree"), codeTree = DialogWatcher.field(dlg, "codeLibTree");

        // segment library: a field inserted into PV1 and edited, then deleted and undone
        Segment2 pv1 = (Segment2) segLib(dlg).getSeglib().get("PV1");
        // Main tab 1 is the segment library; the tree menus act on nodes of the visible tab.
        tab(dlg, 1);
        // PV1 had two fields; the one inserted after field 1 becomes the third, at index 2.
        popup(dlg, segTree, pv1.getFieldList().get(1), "menu.edit.insert.fld");
        assertEquals(3, pv1.getFieldList().size());
        // Library grid row 0 is the field ID and row 5 the maximum length.
        setCell(dlg, DialogWatcher.field(dlg, "segLibGrid"), 0, "00133");
        setCell(dlg, DialogWatcher.field(dlg, "segLibGrid"), 5, "5");
        // A non-integer length is refused with msg.need.integer as the first dialog title, and the
        // length stays 5.
        setCell(dlg, DialogWatcher.field(dlg, "segLibGrid"), 5, "x");
        assertEquals("5", ((Field) pv1.getFieldList().get(2)).getMaxLength());
        assertEquals(Tools.getResString("msg.need.integer"), answerer.titles.get(0));
        // The inserted field's position is 3, matching its index 2 plus one.
        assertEquals("3", ((Field) pv1.getFieldList().get(2)).getPosition());
        // Deleting the first field leaves 00132 00133; undo puts 00131 back in front.
        popup(dlg, segTree, pv1.getFieldList().get(0), "menu.edit.del");
        assertEquals("00132 00133", ids(pv1.getFieldList()));
        popup(dlg, segTree, pv1.getFieldList().get(0), "menu.edit.undo");
        assertEquals("00131 00132 00133", ids(pv1.getFieldList()));

        // field library: a data type with a component; the component's type leads to its data type
        FieldParser fp = fldLib(dlg);
        // Main tab 2 is the field library.
        tab(dlg, 2);
        // A data type inserted after CX and named ZZ through grid row 0 is found under that key.
        popup(dlg, fldTree, fp.getDTlib().get("CX"), "menu.edit.insert.datatype");
        setCell(dlg, DialogWatcher.field(dlg, "fldLibGrid"), 0, "ZZ");
        DataType zz = (DataType) fp.getDTlib().get("ZZ");
        popup(dlg, fldTree, zz, "menu.edit.insert.component");
        // For a component, grid row 0 sets its data type, here HD.
        setCell(dlg, DialogWatcher.field(dlg, "fldLibGrid"), 0, "HD");
        assertEquals("HD", ((Comp) zz.getCompList().get(0)).getDataType());
        popup(dlg, fldTree, fp.getFldlib().get("00001"), "menu.edit.del");
        assertNull(fp.getFldlib().get("00001"));
        // Undo restores the deleted field 00001 with its value, though it is picked from the menu
        // of field 00002.
        popup(dlg, fldTree, fp.getFldlib().get("00002"), "menu.edit.undo");
        assertEquals("|", ((Field2) fp.getFldlib().get("00001")).getValue());

        // code library: a user table and code; HL7 tables and fixed codes stay
        CodeParser cp = codeLib(dlg);
        // Main tab 3 is the code library.
        tab(dlg, 3);
        CodeTable sex = (CodeTable) cp.getTableLib().get("0001");
        // Each refused delete shows one message closed by ok: the HL7 table 0001 stays the same
        // object, and its first code stays with the table still holding 4 codes.
        answerer.add(ok());
        popup(dlg, codeTree, sex, "menu.edit.del");
        answerer.add(ok());
        popup(dlg, codeTree, sex.getElementCodeList().get(0), "menu.edit.del");
        assertSame(sex, cp.getTableLib().get("0001"));
        assertEquals(4, sex.getElementCodeList().size());
        assertEquals(Tools.getResString("msg.cannot.del.hl7.code"), answerer.titles.get(answerer.titles.size() - 1));
        // A table inserted from 0001's menu is numbered 9001 and named Local through grid rows 0
        // and 1.
        popup(dlg, codeTree, sex, "menu.file.insert.table");
        setCell(dlg, DialogWatcher.field(dlg, "codeLibGrid"), 0, "9001");
        setCell(dlg, DialogWatcher.field(dlg, "codeLibGrid"), 1, "Local");
        CodeTable local = (CodeTable) cp.getTableLib().get("9001");
        // A code added to the new table gets the value X through grid row 0; deleting and undoing
        // it brings it back.
        popup(dlg, codeTree, local, "menu.file.insert.code");
        setCell(dlg, DialogWatcher.field(dlg, "codeLibGrid"), 0, "X");
        assertEquals("X", local.getElementCodeList().get(0).toString());
        popup(dlg, codeTree, local.getElementCodeList().get(0), "menu.edit.del");
        assertEquals(0, local.getElementCodeList().size());
        popup(dlg, codeTree, local, "menu.edit.undo");
        assertEquals("X", local.getElementCodeList().get(0).toString());

        // Save writes each library; Select loads another one into its tab
        click(dlg, "menu.file.save.seglib");
        click(dlg, "menu.file.save.codelib");
        assertEquals("00131 00132 00133", ids(((Segment2) new SegParser(lib(".dsl.xml")).getSeglib().get("PV1")).getFieldList()));
        assertEquals("X", ((CodeTable) new CodeParser(lib(".dcl.xml")).getTableLib().get("9001")).getElementCodeList().get(0).toString());
        File other = new File(tmp.getRoot(), "other.dcl.xml");
        // A code library with one user table, 7, holding one code.
        Files.write(other.toPath(), "<StandardCodes Standard=\"HL7\"><ElementCode Type=\"User\" Table=\"7\" Name=\"Seven\"/></StandardCodes>".getBytes());
        // The select dialog's field showing the current code library path becomes the other file's
        // path.
        answerer.add(text(lib(".dcl.xml"), other.getPath()));
        click(dlg, "menu.file.select.codevalue");
        assertEquals(other.getPath(), DesignerSettings.getHL7CodeLib());
        // The newly selected library replaces the old one in the parser and in the tab's tree,
        // which now holds only table 7.
        assertEquals("[7]", codeLib(dlg).getTableLib().keySet().toString());
        assertEquals("7", codeTree.getRootNode().getChildAt(0).toString());
    }

    @Test
    public void saveAsOfALockedFieldLibraryTakesItOverAndLeavesTheSegmentLibraryLocked() throws Exception
    {
        // another editor holds the segment and field libraries
        assertTrue(new File(lib(".dsl.xml") + ".flag").createNewFile());
        assertTrue(new File(lib(".dfl.xml") + ".flag").createNewFile());
        EditHL7SpecV2Dlg dlg = open("", new HL7Parser(new HL7Doc()));
        JMenuItem saveseg = DialogWatcher.field(dlg, "saveseg"), savefld = DialogWatcher.field(dlg, "savefld");
        javax.swing.JTabbedPane tabs = DialogWatcher.field(dlg, "maintabbed");
        // Held libraries have their save items disabled and their tab title drawn in red; tab 2 is
        // the field library.
        assertFalse(saveseg.isEnabled());
        assertFalse(savefld.isEnabled());
        assertEquals(java.awt.Color.RED, tabs.getForegroundAt(2));

        File moved = new File(tmp.getRoot(), "moved.dfl.xml");
        // Save As to a new path takes the field library over: the setting follows it, a flag is
        // made beside it and the content equals the original copy.
        answerer.add(text(lib(".dfl.xml"), moved.getPath()));
        click(dlg, "menu.file.saveas.fldlib");
        assertEquals(moved.getPath(), DesignerSettings.getHL7FldLib());
        assertTrue(new File(moved + ".flag").exists());
        assertEquals(flds(new FieldParser(lib(".dfl.xml"))), flds(new FieldParser(moved.getPath())));
        // Only the field library is freed; the segment library stays held, its tab 1 still red.
        assertTrue(savefld.isEnabled());
        assertEquals(java.awt.Color.BLACK, tabs.getForegroundAt(2));
        assertFalse(saveseg.isEnabled());
        assertEquals(java.awt.Color.RED, tabs.getForegroundAt(1));
    }

    @Test
    public void createSampleWritesAMessageFromTheSchemaAndTheLibraries() throws Exception
    {
        EditHL7SpecV2Dlg dlg = open("", new HL7Parser(ADT));
        File out = new File(tmp.getRoot(), "adt.txt");
        // The file chooser gets the output path.
        answerer.add(DialogWatcher.file(out.getPath()));
        click(dlg, "menu.file.create.sample");
        // One line per segment occurrence: MSH, EVN, PID, NTE, then G1's PV1 and NTE, then the
        // choice's first alternative PV1, seven in all.
        String[] lines = new String(Files.readAllBytes(out.toPath())).split("\r");
        assertEquals(7, lines.length);
        // Generated values repeat A or X to each field's length from the libraries, and timestamps
        // are 19991231123030.
        assertEquals("MSH|^~\\&|" + hd(59) + "|" + hd(59) + "|" + hd(59) + "|" + hd(59) + "|19991231123030|" + x(40)
                + "|AAAA^AAAA^AAAA|" + x(20) + "|A^A|AAAAAAAA", lines[0]);
        assertEquals("EVN|AAA|19991231123030", lines[1]);
        assertEquals("PV1|1111|A", lines[4]);
        // The third NTE field is filled with 65536 X characters.
        assertEquals("NTE|1111|AAAAAAAA|" + x(65536), lines[5]);
        assertEquals("PV1|1111|A", lines[6]);
    }

    @Test
    public void closeAsksToSaveTheSchemaAndEachChangedLibrary() throws Exception
    {
        final String path = copyToRepo(ADT, "adt.ds.xml");
        final EditHL7SpecV2Dlg dlg = open(path, null);
        // Registered as an open document, so closing must remove it from the map.
        DsdLauncher.openobjmap.put(path, dlg);
        select(dlg, parser(dlg).getDoc().getSegList().get(0));
        // Grid row 1 renames the selected first segment to Head, changing the schema.
        setCell(dlg, msgGrid(dlg), 1, "Head");
        tab(dlg, 3);
        CodeTable sex = (CodeTable) codeLib(dlg).getTableLib().get("0001");
        // Inserting a code into table 0001 changes the code library as well.
        popup(dlg, DialogWatcher.field(dlg, "codeLibTree"), sex, "menu.file.insert.code");
        // Two yes answers: one save question for the schema and one for the changed code library,
        // both titled msg.save.changes.
        answerer.add(DialogWatcher.yes());
        answerer.add(DialogWatcher.yes());
        SwingUtilities.invokeAndWait(() -> dlg.closeWindow());
        assertEquals(java.util.Arrays.asList(Tools.getResString("msg.save.changes"), Tools.getResString("msg.save.changes")), answerer.titles);
        assertFalse(dlg.isDisplayable());
        assertFalse(DsdLauncher.openobjmap.containsKey(path));
        // The schema was saved to the repository, and the code library copy now holds 5 codes, 4
        // plus the inserted one.
        assertEquals("Head", ((Segment) new HL7Parser(path).getDoc().getSegList().get(0)).getName());
        assertEquals(5, ((CodeTable) new CodeParser(lib(".dcl.xml")).getTableLib().get("0001")).getElementCodeList().size());
        assertEquals(0, EditHL7SpecV2Dlg.instance_count);
    }

    // ------------------------------------------------------------------------- rules and errors

    @Test
    public void messageDefinitionSyntaxOptionalRepeatingChoiceAndNesting() throws Exception
    {
        // Covers a # comment line, several segments on one line, optional, repeating, both
        // nestings, a nested group with its own repeat, and choices.
        String def = "# comment [ ignored ]\nMSH\n[EVN] {NTE} [{PID}] {[PV1]}\n[ PD1 { ROL [NK1] } ]\n{ < OBR|OBX|NTE > }\n[<ORC|RXA>]\n";
        // Validation comes first; parsing then fills the empty document.
        MsgDefParser.validateMsg(def);
        HL7Doc doc = new HL7Doc();
        MsgDefParser.parserMsg(def, doc);
        // [X] gives 0 1, {X} gives 1 >1, [{X}] and {[X]} both give 0 >1; a bracketed block becomes
        // a Group, and a choice takes its first segment's ID with each alternative 1 1.
        assertEquals("D HL7?  HL7 2.3.1\n S MSH  1 1\n S EVN  0 1\n S NTE  1 >1\n S PID  0 >1\n S PV1  0 >1\n"
                + " G Group?  0 1\n  S PD1  1 1\n  G Group?  1 >1\n   S ROL  1 1\n   S NK1  0 1\n"
                + " G Group?  1 >1\n  C OBR\n   S OBR  1 1\n   S OBX  1 1\n   S NTE  1 1\n"
                + " G Group?  0 1\n  C ORC\n   S ORC  1 1\n   S RXA  1 1\n", describe(doc));
    }

    @Test
    public void messageDefinitionErrorsNameTheLineAndPosition() throws Exception
    {
        // Positions count characters on the line up to the fault: "MSH PID]" fails at 8, the stray
        // bracket; "P$D" at 2, the $; input ending after a newline fails on the next line at
        // position 0.
        assertDefError("MSH\n[PID\n", MsgParserException.MISSING_RIGHT_BRACKET, "Line '3', Position '0'");
        assertDefError("MSH PID]", MsgParserException.MISSING_LEFT_BRACKET, "Line '1', Position '8'");
        assertDefError("MSH\n{PID", MsgParserException.MISSING_RIGHT_BRACE, "Line '2', Position '4'");
        assertDefError("}", MsgParserException.MISSING_LEFT_BRACE, "Line '1', Position '1'");
        assertDefError("< PID >", MsgParserException.NEED_MORE_THAN2_SEGMENTS, "Line '1', Position '7'");
        assertDefError("< PID|[NTE] >", MsgParserException.OPTION_NOT_ALLOWED_IN_CHOICE, "Line '1', Position '7'");
        assertDefError("< PID|NTE", MsgParserException.MISSING_RIGHT_ANGLE_BRACKET, "Line '1', Position '9'");
        assertDefError("PID >", MsgParserException.MISSING_LEFT_ANGLE_BRACKET, "Line '1', Position '5'");
        assertDefError("MSH\nP$D", MsgParserException.INVALID_CHARACTER, "Line '2', Position '2'");
    }

    @Test
    public void segmentAndFieldLibrariesReadBackWhatTheyWrite() throws Exception
    {
        // Reads the segment library copy and checks one field's ID, name, type, position,
        // optionality, length and repetition.
        SegParser sp = new SegParser(lib(".dsl.xml"));
        Segment2 pid = (Segment2) sp.getSeglib().get("PID");
        Field f = (Field) pid.getFieldList().get(5);
        assertEquals("00109 Mother's Maiden Name XPN 6 O 250 Y", f.getID() + " " + f.getName() + " " + f.getDataType() + " "
                + f.getPosition() + " " + f.getOptionality() + " " + f.getMaxLength() + " " + f.getRepetition());
        // Removing NTE and storing a name with XML special characters checks that the save writes
        // them so they read back unchanged.
        sp.getSeglib().remove("NTE");
        sp.setNodeFldValue("PID", 5, 1, "Maiden <&> name");
        File sl = new File(tmp.getRoot(), "x.dsl.xml");
        sp.saveSegLib(sl.getPath(), false);
        assertEquals(segs(sp), segs(new SegParser(sl.getPath())));

        FieldParser fp = new FieldParser(lib(".dfl.xml"));
        // Field values and table references come from the field library copy.
        assertEquals("^~\\&", ((Field2) fp.getFldlib().get("00002")).getValue());
        assertEquals("0001", ((Field2) fp.getFldlib().get("00111")).getTable());
        // Component 1 of data type MSG, rendered by its toString, with its sequence, option and
        // table.
        Comp trigger = (Comp) ((DataType) fp.getDTlib().get("MSG")).getCompList().get(1);
        assertEquals("ID-trigger event 2 O 0003", trigger + " " + trigger.getSeq() + " " + trigger.getOption() + " " + trigger.getTable());
        // Column 1 of a component is its text, here with angle brackets that the save must keep.
        fp.setNodeValue(trigger, 1, "trigger <event>");
        File fl = new File(tmp.getRoot(), "x.dfl.xml");
        fp.saveFldLib(fl.getPath(), false);
        assertEquals(flds(fp), flds(new FieldParser(fl.getPath())));
        // the segment library marks the fields the field library does not hold
        sp.insertNodeFld("PID", 0);
        sp.checkFldDefinition(fp.getFldlib());
        assertFalse(((Field) pid.getFieldList().get(0)).getIsFldLib());
        assertTrue(((Field) pid.getFieldList().get(1)).getIsFldLib());
    }

    @Test
    public void codeLibraryReadsBackWhatItWritesAndStaysReadableByTheOldEditor() throws Exception
    {
        CodeParser cp = new CodeParser(lib(".dcl.xml"));
        CodeTable t = new CodeTable();
        // 0004 already exists in the library, so the added table is renamed 0004? and the original
        // Patient class table stays under 0004.
        t.setTable("0004");
        cp.addNode("Codes", null, t);
        assertEquals("0004?", t.getTable());
        assertEquals("Patient class", ((CodeTable) cp.getTableLib().get("0004")).getName());
        cp.setNodeValue(t, 1, "Quote \" & <name>");
        Code c = new Code();
        // A code added to the new table, valued Z and named Zed.
        cp.addNode(t, null, c);
        cp.setNodeValue(c, 0, "Z");
        cp.setNodeValue(c, 1, "Zed");
        File cl = new File(tmp.getRoot(), "x.dcl.xml");
        cp.saveCodeLib(cl.getPath(), false);
        CodeParser again = new CodeParser(cl.getPath());
        assertEquals(codes(cp), codes(again));
        // Codes of HL7 tables read back as fixed, "1"; codes of the user table as "0".
        assertEquals("1", ((Code) ((CodeTable) again.getTableLib().get("0001")).getElementCodeList().get(0)).getIsFixed());
        assertEquals("0", ((Code) ((CodeTable) again.getTableLib().get("0004?")).getElementCodeList().get(0)).getIsFixed());

        // A parser from the older hl7 package reads the same saved file and finds the one user
        // table and its code.
        hl7.CodeParser old = new hl7.CodeParser(cl.getPath());
        Object[][] rows = old.getCodeData(4, 1);
        assertEquals(1, rows.length);
        assertEquals("User 0004? Quote \" & <name>", rows[0][1] + " " + rows[0][2] + " " + rows[0][3]);
        assertEquals("Zed", old.getEditorValueData(2, 0, false)[0][1]);
    }

    // ---------------------------------------------------------------------------------- helpers

    private void assertDefError(String def, int code, String where)
    {
        // Passes only when validation throws with the given error code and a message starting with
        // the line and position followed by ": ".
        try
        {
            MsgDefParser.validateMsg(def);
            fail(def);
        }
        catch (MsgParserException e)
        {
            assertEquals(def, code, e.getErrorcode());
            assertTrue(e.getMessage(), e.getMessage().startsWith(where + ": "));
        }
    }

    /**
     * Path of this test's copy of a library with the given extension.
     */
    private String lib(String ext)
    {
        return tmp.getRoot() + "/lib" + ext;
    }

    /**
     * The dialog is built and shown on the event thread; the one-slot array carries it out of the
     * lambda, and the opened list lets tearDown dispose it.
     */
    private EditHL7SpecV2Dlg open(final String path, final HL7Parser parser) throws Exception
    {
        final EditHL7SpecV2Dlg[] d = new EditHL7SpecV2Dlg[1];
        SwingUtilities.invokeAndWait(() -> { d[0] = new EditHL7SpecV2Dlg("", path, parser, true, null); d[0].setVisible(true); });
        opened.add(d[0]);
        return d[0];
    }

    private String copyToRepo(String from, String name) throws Exception
    {
        Files.copy(Paths.get(from), new File(repo, name).toPath());
        return "xmldb:ref:///" + repo + "/" + name;
    }

    /**
     * These accessors read private dialog fields by name, so renaming a field in the dialog breaks
     * them.
     */
    private hl7v2.HL7Tree tree(EditHL7SpecV2Dlg d) { return DialogWatcher.field(d, "msgTree"); }
    private HL7Parser parser(EditHL7SpecV2Dlg d) { return DialogWatcher.field(d, "msgParser"); }
    private DJGrid msgGrid(EditHL7SpecV2Dlg d) { return DialogWatcher.field(d, "msgGrid"); }
    private SegParser segLib(EditHL7SpecV2Dlg d) { return DialogWatcher.field(d, "segParser"); }
    private FieldParser fldLib(EditHL7SpecV2Dlg d) { return DialogWatcher.field(d, "fldParser"); }
    private CodeParser codeLib(EditHL7SpecV2Dlg d) { return DialogWatcher.field(d, "codeParser"); }

    /**
     * Title of the first tab in the lower tab pane, which shows the selected segment's ID.
     */
    private String tabTitle(EditHL7SpecV2Dlg d) { return DialogWatcher.<javax.swing.JTabbedPane>field(d, "tabbed2").getTitleAt(0); }

    /**
     * Switches the main tab on the event thread: 1 segment, 2 field and 3 code library in these
     * tests.
     */
    private void tab(final EditHL7SpecV2Dlg d, final int i) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> DialogWatcher.<javax.swing.JTabbedPane>field(d, "maintabbed").setSelectedIndex(i));
    }

    /**
     * Depth-first search matching user objects by identity, so an equal copy such as the pasted
     * PID is never taken for the original.
     */
    private static TreePath path(DJTree tree, Object obj)
    {
        java.util.Enumeration<?> e = tree.getRootNode().depthFirstEnumeration();
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (n.getUserObject() == obj)
                return new TreePath(n.getPath());
        }
        throw new AssertionError("not in tree: " + obj);
    }

    private void select(final EditHL7SpecV2Dlg d, final Object obj) throws Exception
    {
        // Sets the selection on the event thread, which fires the dialog's selection handling as a
        // user click would.
        SwingUtilities.invokeAndWait(() -> tree(d).getTree().setSelectionPath(path(tree(d), obj)));
    }

    /** Selects the node and picks the item labelled by the resource key from its right-click menu. */
    private static void popup(EditHL7SpecV2Dlg d, final DJTree tree, final Object obj, final String key) throws Exception
    {
        // Runs wholly on the event thread: select and scroll the node, press the right button on
        // it as a popup trigger, then read the popup the tree opened.
        SwingUtilities.invokeAndWait(() -> {
            JTree t = tree.getTree();
            TreePath p = path(tree, obj);
            t.setSelectionPath(p);
            t.scrollPathToVisible(p);
            Rectangle r = t.getPathBounds(p);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
            // The shown popup is the first element of the menu selection path.
            MenuElement[] sel = MenuSelectionManager.defaultManager().getSelectedPath();
            JPopupMenu menu = (JPopupMenu) sel[0];
            // Clearing the selection path closes the popup before the item is clicked.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            // Items are matched by their localized text, so the key must name the label exactly; a
            // disabled match fails the test.
            for (Component c : menu.getComponents())
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(Tools.getResString(key)))
                {
                    assertTrue(key, c.isEnabled());
                    ((JMenuItem) c).doClick(0);
                    return;
                }
            throw new AssertionError("no item " + key);
        });
    }

    /** Clicks the File menu item labelled by the resource key. */
    private static void click(final EditHL7SpecV2Dlg d, final String key) throws Exception
    {
        // Finds the menu bar item by localized text and clicks it on the event thread.
        SwingUtilities.invokeAndWait(() -> DialogWatcher.menuItem(d.getJMenuBar(), Tools.getResString(key)).doClick(0));
    }

    private static void setCell(EditHL7SpecV2Dlg d, DJGrid grid, int row, String value) throws Exception
    {
        // Column 1 is the value column of the message and library grids.
        setCell(d, grid, row, 1, value);
    }

    private static void setCell(EditHL7SpecV2Dlg d, final DJGrid grid, final int row, final int col, final String value) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> DialogWatcher.setCell(grid, row, col, value));
    }

    private static <T extends Window> T showing(Class<T> type) throws Exception
    {
        // Polls from the test thread, up to 100 times 30 ms, leaving the event thread free to show
        // the window.
        for (int i = 0; i < 100; i++)
        {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            Thread.sleep(30);
        }
        throw new AssertionError("no " + type);
    }

    private static String ids(List<?> l)
    {
        // Joins the items' text with single spaces, for example "00131 00132 00133".
        StringBuilder b = new StringBuilder();
        for (Object o : l)
            b.append(b.length() > 0 ? " " : "").append(o);
        return b.toString();
    }

    /**
     * A string of n X characters, made by replacing the zero chars of a new array.
     */
    private static String x(int n) { return new String(new char[n]).replace('\0', 'X'); }

    /** An HD field of 180 characters: three components of 59. */
    private static String hd(int n) { return new String(new char[n]).replace('\0', 'A') + "^" + x(n) + "^" + new String(new char[n]).replace('\0', 'A'); }

    /** One line a node, indented by depth: its kind, ID and the values the schema keeps. */
    private static String describe(Object o)
    {
        StringBuilder b = new StringBuilder();
        describe(o, "", b);
        return b.toString();
    }

    /**
     * Tree nodes recurse over their children and render their user objects; model objects recurse
     * over the segment lists of a document, group or choice, and anything else has no children.
     */
    private static void describe(Object o, String ind, StringBuilder b)
    {
        List<?> kids = new ArrayList<Object>();
        if (o instanceof DefaultMutableTreeNode)
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) o;
            b.append(ind).append(line(n.getUserObject())).append('\n');
            for (int i = 0; i < n.getChildCount(); i++)
                describe(n.getChildAt(i), ind + " ", b);
            return;
        }
        b.append(ind).append(line(o)).append('\n');
        if (o instanceof HL7Doc) kids = ((HL7Doc) o).getSegList();
        else if (o instanceof Group) kids = ((Group) o).getSegList();
        else if (o instanceof Choice) kids = ((Choice) o).getSegList();
        for (Object k : kids)
            describe(k, ind + " ", b);
    }

    /**
     * Anything not a document, group or choice is cast to Segment; an empty name leaves two spaces
     * between ID and occurrences.
     */
    private static String line(Object o)
    {
        if (o instanceof HL7Doc)
        {
            HL7Doc d = (HL7Doc) o;
            return "D " + d.getID() + " " + d.getName() + " " + d.getStandard() + " " + d.getVersion();
        }
        if (o instanceof Group)
        {
            Group g = (Group) o;
            return "G " + g.getID() + " " + g.getName() + " " + g.getMinOccurs() + " " + g.getMaxOccurs();
        }
        if (o instanceof Choice)
            return "C " + ((Choice) o).getID();
        Segment s = (Segment) o;
        return "S " + s.getID() + " " + s.getName() + " " + s.getMinOccurs() + " " + s.getMaxOccurs();
    }

    /**
     * Each segment key on a line, then each of its field rows indented by one space.
     */
    private static String segs(SegParser p)
    {
        StringBuilder b = new StringBuilder();
        for (Object k : p.getSegKeys())
        {
            b.append(k).append('\n');
            for (Object[] r : p.getNodeFldValues(k.toString()))
                b.append(' ').append(java.util.Arrays.toString(r)).append('\n');
        }
        return b.toString();
    }

    /**
     * Field rows first, then each data type's component rows prefixed by the type key.
     */
    private static String flds(FieldParser p)
    {
        StringBuilder b = new StringBuilder();
        for (Object k : p.getFldKeys())
            b.append(java.util.Arrays.deepToString(p.getNodeValues(p.getFldlib().get(k)))).append('\n');
        for (Object k : p.getDTKeys())
            for (Object c : ((DataType) p.getDTlib().get(k)).getCompList())
                b.append(k).append(' ').append(java.util.Arrays.deepToString(p.getNodeValues(c))).append('\n');
        return b.toString();
    }

    /**
     * Each table's values, then its codes indented with the fixed flag appended right after each
     * code's values.
     */
    private static String codes(CodeParser p)
    {
        StringBuilder b = new StringBuilder();
        for (Object k : p.getTableKeys())
        {
            CodeTable t = (CodeTable) p.getTableLib().get(k);
            b.append(java.util.Arrays.deepToString(p.getNodeValues(t))).append('\n');
            for (Object c : t.getElementCodeList())
                b.append(' ').append(java.util.Arrays.deepToString(p.getNodeValues(c))).append(((Code) c).getIsFixed()).append('\n');
        }
        return b.toString();
    }

    // Answers for the modal dialogs, taken in the order the dialogs show.

    private static Consumer<JDialog> ok() { return DialogWatcher.pick(0); }

    /** Replaces the text "from" with "to" and presses OK. */
    private static Consumer<JDialog> text(String from, String to)
    {
        // Every text component equal to "from" gets "to"; OK is pressed only if the dialog has a
        // button.ok button.
        return d -> {
            for (JTextComponent t : DialogWatcher.all(d, JTextComponent.class))
                if (t.getText().equals(from))
                    t.setText(to);
            AbstractButton b = DialogWatcher.button(d, "button.ok");
            if (b != null)
                b.doClick(0);
        };
    }

}

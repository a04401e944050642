/*
 * Builds the HL7 schema editor over a temporary file-system repository, the way the designer does
 * when opening a template, a file or a repository document, and drives it through menu items, tree
 * selection and grid cells on the Swing event thread. Modal dialogs the editor raises are answered
 * by handlers queued on a DialogWatcher before the click that raises them, and click then waits on
 * the watcher. Most checks render the parser's document and the editor's tree with describe, one
 * line per node, and compare them with expected text such as TEMPLATE_TREE. Class setup points the
 * three HL7 library settings at the installed libraries and restores the earlier values
 * afterwards; per-test setup rewrites the repository list and resets the launcher's static maps.
 */
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import common.DJGrid;
import common.DesignerSettings;
import common.Tools;
import hl7.CodeLibEditor;
import hl7.CodeParser;
import hl7.Comp;
import hl7.Field;
import hl7.FieldParser;
import hl7.FldLibEditor;
import hl7.HL7Doc;
import hl7.HL7Parser;
import hl7.Loop;
import hl7.SegLibEditor;
import hl7.SegParser;
import hl7.Segment;
import hl7.SubComp;
import xmldb.RepositoryXmlParser;

/**
 * The old HL7 editor built as DJSchemaDesigner and DsdLauncher build it behind the licence check,
 * driven through its menus, tree, grid and dialogs; then the rules and error paths they rest on.
 */
public class HL7EditorTest
{
    /**
     * The schema every editor here starts from; copyToRepo copies this same file under whatever
     * name it is given.
     */
    private static final String TEMPLATE = "src/test/resources/hl7/adt.ds.xml";
    /**
     * Base path without extension; the segment, field and code libraries add .dsl.xml, .dfl.xml
     * and .dcl.xml.
     */
    private static final String LIB = "install/libraries/hl7old/hl7old";

    private static final String TEMPLATE_TREE = "Doc ADT_A01 Admit HL7 2.3.1 No\n"
            + " S MSH Header 1..1 #1\n"
            + "  F 00001 Separator @1 R ST 1 N =\n  F 00002 Encoding @2 R ST 4 N =\n  F 00009 Type @3 R CM 7 N =\n"
            + "   C ID type #1 =ADT\n   C ID event #2 =\n"
            + " L L1 Patient 0..9 #2\n"
            + "  S PID Patient 1..1 #3\n   F 00106 Patient ID @1 O CX 12 Y =\n    C ST ID #1 =\n    C HD authority #2 =\n"
            + "     s IS namespace #1 =H\n     s DT since #2 =\n   F 00111 Sex @2 O IS 1 N =F\n"
            + "  S NK1 Kin 0..3 #4\n   F 00190 Name @1 O ST 3 N =\n"
            + " S EVN Event 1..1 #5\n  F 00100 Recorded @1 R TS 26 N =\n";

    /**
     * A new folder per test holds the workspace, the repository, copied libraries and written
     * samples, so no test sees another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repo;
    /**
     * Created anew in setUp and finished in tearDown; its titles list is what the tests count to
     * check which dialogs appeared.
     */
    private DialogWatcher replies;
    /**
     * Every window shown by keep or found by openLibEditor, disposed in tearDown.
     */
    private final List<Window> opened = new ArrayList<Window>();

    /**
     * Library settings in force before this class ran: index 0 segments, 1 fields, 2 codes.
     */
    private static String[] settings;

    /**
     * Reads all three settings before overwriting any, so restoreSettings can put back the values
     * that were there before.
     */
    @BeforeClass
    public static void libraries()
    {
        // the settings the editor class loads its libraries from when it loads
        settings = new String[] { DesignerSettings.getHL7SegLib(), DesignerSettings.getHL7FldLib(), DesignerSettings.getHL7CodeLib() };
        // Each setting gets the same base path with its own library extension.
        DesignerSettings.setHL7SegLib(LIB + ".dsl.xml");
        DesignerSettings.setHL7FldLib(LIB + ".dfl.xml");
        DesignerSettings.setHL7CodeLib(LIB + ".dcl.xml");
    }

    /**
     * Puts the three values back in the index order they were read in, then saves the settings.
     */
    @AfterClass
    public static void restoreSettings()
    {
        DesignerSettings.setHL7SegLib(settings[0]);
        DesignerSettings.setHL7FldLib(settings[1]);
        DesignerSettings.setHL7CodeLib(settings[2]);
        DesignerSettings.saveSettings();
    }

    /**
     * Gives each test its own workspace and repository folders and a Repositories.xml naming one
     * FILESYSTEM repository R located at repo.
     */
    @Before
    public void setUp() throws Exception
    {
        File ws = tmp.newFolder("ws");
        repo = tmp.newFolder("repo");
        Files.write(new File(ws, "Repositories.xml").toPath(), ("<djrepositories><repository name=\"R\" type=\"FILESYSTEM\""
                + " server=\"\" port=\"\" location=\"" + repo + "\" MRU=\"1\"/></djrepositories>").getBytes());
        // Both launcher statics are replaced so the repository parser reads the list just written
        // for this test.
        DsdLauncher.dsdworkspace = ws.getPath();
        DsdLauncher.repositoryparser = new RepositoryXmlParser(ws + "/Repositories.xml", ws.getPath());
        // Empty open-document map and new-document vector, so nothing opened by an earlier test
        // counts as open here.
        DJSchemaDesigner.openobjmap = new java.util.Hashtable();
        DJSchemaDesigner.opennewvec = new Vector();
        // A fresh watcher per test whose first argument is a handler that does nothing.
        replies = new DialogWatcher(d -> { }, 30);
    }

    /**
     * The watcher is finished first, then each kept window is disposed on the event thread, edt
     * waiting for each disposal.
     */
    @After
    public void tearDown() throws Exception
    {
        replies.finish();
        for (final Window w : opened)
            edt(() -> w.dispose());
    }

    // ------------------------------------------------------------------------------------- jobs

    @Test
    public void templateFileAndRepositoryOpenShowTheWholeSchema() throws Exception
    {
        // DJSchemaDesigner.newSchema from a template, DsdLauncher.openDesign of a file
        EditHL7SpecDlg fromTemplate = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), false, new String[10]));
        // Both template builds, differing in the fourth and fifth arguments, must show the
        // untitled HL7 title and the whole template tree.
        EditHL7SpecDlg fromFile = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), true, null));
        for (EditHL7SpecDlg d : new EditHL7SpecDlg[] { fromTemplate, fromFile })
        {
            assertEquals(Tools.getResString("frame.title.untitled.HL7"), d.getTitle());
            assertEquals(TEMPLATE_TREE, describe(tree(d).getRootNode()));
        }
        // DJSchemaDesigner.openSchema of a repository document
        String path = copyToRepo("adt.ds.xml");
        // With a repository path and no parser the editor loads the document itself, and its title
        // becomes name, path and (HL7).
        EditHL7SpecDlg fromRepo = keep(new EditHL7SpecDlg("ADT", path, null, false, new String[10]));
        assertEquals("ADT - " + path + " (HL7)", fromRepo.getTitle());
        // The loaded document and the tree built from it must both match the template, node for
        // node.
        assertEquals(TEMPLATE_TREE, describe(parser(fromRepo).getDoc()));
        assertEquals(TEMPLATE_TREE, describe(tree(fromRepo).getRootNode()));
        // The author name comes from the schema properties stored in the template file.
        assertEquals("Ann", parser(fromRepo).getSchemaProp().getAuthorName());
    }

    @Test
    public void treeEditsInsertImportCopyPasteDeleteAndUndo() throws Exception
    {
        // The template's top level is MSH at index 0, loop L1 at 1 and EVN at 2.
        EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), true, null));
        HL7Doc doc = parser(dlg).getDoc();
        Segment msh = (Segment) doc.getSegList().get(0);
        Loop l1 = (Loop) doc.getSegList().get(1);
        Segment evn = (Segment) doc.getSegList().get(2);

        // a loop, a segment in it, a field, a component and a subcomponent, typed on the way down
        select(dlg, doc);
        // Each insert works on the node the previous one created: a loop under the document, a
        // segment in that loop, a field in that segment; row 2 of the field's grid then takes the
        // data type CE.
        click(dlg, "menu.edit.insert.loop");
        click(dlg, "menu.edit.insert.subseg");
        click(dlg, "menu.edit.insert.fld");
        setCell(dlg, 2, "CE");
        // A loop inserted with the document selected lands at index 0, so MSH, L1 and EVN shift to
        // 1, 2 and 3.
        Segment added = (Segment) ((Loop) doc.getSegList().get(0)).getSegList().get(0);
        Field fld = (Field) added.getFieldList().get(0);
        select(dlg, added);
        select(dlg, fld);
        click(dlg, "menu.edit.insert.component");
        // Row 0 of a component's grid is its data type, here HD.
        setCell(dlg, 0, "HD");
        select(dlg, fld);
        select(dlg, fld.getCompList().get(0));
        click(dlg, "menu.edit.insert.subcomponent");
        // New loops and segments get ID L? with an empty name and 1..1; the field gets @1 and the
        // typed CE; the new component and subcomponent have no sequence yet, and the
        // subcomponent's data type is ST.
        assertEquals("L L?  1..1 #1\n S L?  1..1 #2\n  F ?  @1 O CE  N =\n   C HD  # =\n    s ST  # =\n",
                describe(doc.getSegList().get(0)));

        // import a segment and a field from the libraries: copies, placed after the selection
        select(dlg, msh);
        // The handler picks row 2 of the library list and presses OK; the copy goes after the
        // selected MSH, which now sits at index 1, so PID lands at index 2.
        replies.add(d -> { table(d).changeSelection(2, 1, false, false); ok(d); });
        click(dlg, "menu.edit.import.seg");
        Segment pid = (Segment) doc.getSegList().get(2);
        assertEquals("PID", pid.getID());
        assertEquals(6, pid.getFieldList().size());
        select(dlg, msh.getFieldList().get(0));
        // Row 1 of the field library is field 00002; it is inserted after MSH's first field, and
        // the fields behind it are renumbered, so the template's third field now reads position 4.
        replies.add(d -> { table(d).changeSelection(1, 1, false, false); ok(d); });
        click(dlg, "menu.edit.import.fld");
        Field imported = (Field) msh.getFieldList().get(1);
        assertEquals("00002 Encoding Characters @2", imported.getID() + " " + imported.getName() + " @" + imported.getPosition());
        assertEquals("4", ((Field) msh.getFieldList().get(3)).getPosition());

        // copy a segment and paste it after another: a separate deep copy
        select(dlg, evn);
        // EVN is copied and pasted after MSH at index 1, so the copy takes index 2, pushing the
        // imported PID back.
        click(dlg, "menu.edit.copy");
        select(dlg, msh);
        click(dlg, "menu.edit.paste.seg");
        Segment pasted = (Segment) doc.getSegList().get(2);
        assertNotSame(evn, pasted);
        // Sequence numbers are stripped before comparing, as the pasted segment is numbered for
        // its new place; the copy must also be a different object from EVN.
        assertEquals(describe(evn).replaceAll("#\\d+", ""), describe(pasted).replaceAll("#\\d+", ""));
        assertEquals(describe(doc), describe(tree(dlg).getRootNode()));

        // delete a segment inside a loop and one outside together, then a loop; undo restores each
        String before = describe(doc);
        // In L1, PID is at index 0 and NK1 at 1.
        Segment nk1 = (Segment) l1.getSegList().get(1);
        // Two nodes under different parents are selected together, so one delete and one undo
        // cover both.
        tree(dlg).getTree().setSelectionPaths(new TreePath[] { path(dlg, nk1), path(dlg, evn) });
        replies.add(HL7EditorTest::yes);
        click(dlg, "menu.edit.del");
        assertFalse(l1.getSegList().contains(nk1) || doc.getSegList().contains(evn));
        click(dlg, "menu.edit.undo");
        assertEquals(before, describe(doc));
        // The whole loop is deleted next, with its segments; undo must give back the same text as
        // before either delete.
        select(dlg, l1);
        replies.add(HL7EditorTest::yes);
        click(dlg, "menu.edit.del");
        click(dlg, "menu.edit.undo");
        assertEquals(before, describe(doc));
        assertEquals(before, describe(tree(dlg).getRootNode()));
        // The editor still reports a change after both undos.
        assertTrue(dlg.getIsChanged());
    }

    @Test
    public void gridEditsWriteTheRowShownAndTheValueEditorPicksCodes() throws Exception
    {
        final EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), true, null));
        HL7Doc doc = parser(dlg).getDoc();
        Segment msh = (Segment) doc.getSegList().get(0);
        select(dlg, msh);
        // Row 1 of a segment's grid is its name, and the tree label shows ID-name.
        setCell(dlg, 1, "Head");
        assertEquals("MSH-Head", node(dlg, msh).toString());

        // a right click on the value row of a field opens the value editor over the code library
        Field sex = (Field) ((Segment) ((Loop) doc.getSegList().get(1)).getSegList().get(0)).getFieldList().get(1);
        select(dlg, sex);
        // In the value editor the first text component is cleared, rows 1 and 3 of the second
        // table are ticked in column 2 and Add then OK pressed; the two ticked codes end up joined
        // by | in place of F.
        replies.add(d -> {
            DialogWatcher.all(d, JTextComponent.class).get(0).setText("");
            JTable values = DialogWatcher.all(d, JTable.class).get(1);
            values.setValueAt(Boolean.TRUE, 1, 2);
            values.setValueAt(Boolean.TRUE, 3, 2);
            button(d, "button.add").doClick(0);
            ok(d);
        });
        // Row 7 is the value row of a field without components; the right click is dispatched
        // straight to the table, and the modal value editor it opens is answered by the handler
        // queued above.
        edt(() -> {
            JTable t = grid(dlg).getTable();
            t.setRowSelectionInterval(7, 7);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, false, MouseEvent.BUTTON3));
        });
        // The chosen codes reach both the field and the grid's value column.
        assertEquals("M|U", sex.getValue());
        assertEquals("M|U", grid(dlg).getCellValueAt(7, 1));
    }

    @Test
    public void subsetKeepsTheCheckedRowsAndTheirLoopsAndAnInstanceGivesASchema() throws Exception
    {
        final EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), true, null));
        // checking PID checks its loop; NK1, MSH and EVN stay unchecked and are dropped
        replies.add(d -> {
            JTable t = table(d);
            t.changeSelection(2, 2, false, false);
            t.setValueAt(Boolean.TRUE, 2, 2);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            ok(d);
        });
        click(dlg, "menu.file.create.schema.subset");
        // Expected subset: the Doc line, then the template's lines from the L1 loop up to, but not
        // including, NK1.
        String subset = "Doc ADT_A01 Admit HL7 2.3.1 No\n" + TEMPLATE_TREE.substring(TEMPLATE_TREE.indexOf(" L L1"), TEMPLATE_TREE.indexOf("  S NK1"));
        assertEquals(subset, describe(parser(dlg).getDoc()));
        assertEquals(subset, describe(tree(dlg).getRootNode()));

        // The file chooser gets the sample instance, then Yes answers the question that follows.
        replies.add(DialogWatcher.file("src/test/resources/hl7/adt.hl7"));
        replies.add(HL7EditorTest::yes);
        click(dlg, "menu.file.create.schema.from.instance");
        // A schema built from an instance is Untitled with an empty name; segments keep the
        // instance order, every node is O and ST, and field IDs run on across segments, so PID's
        // first field is 00005 after MSH's four.
        assertEquals("Doc Untitled  HL7 2.3.1 No\n S MSH  1..1 #1\n"
                + "  F 00001 MSH field1 @1 O ST 1 N =\n  F 00002 MSH field2 @2 O ST 4 N =\n  F 00003 MSH field3 @3 O ST 1 N =\n"
                + "  F 00004 MSH field4 @4 O ST 3 N =\n   C ST MSH field4 comp1 #1 =\n   C ST MSH field4 comp2 #2 =\n"
                + " S PID  1..1 #2\n  F 00005 PID field1 @1 O ST 1 N =\n  F 00006 PID field2 @2 O ST 1 N =\n"
                + "  F 00007 PID field3 @3 O ST 5 N =\n   C ST PID field3 comp1 #1 =\n   C ST PID field3 comp2 #2 =\n"
                + "    s ST PID field3 comp2 subcomp1 #1 =\n    s ST PID field3 comp2 subcomp2 #2 =\n",
                describe(tree(dlg).getRootNode()));
    }

    @Test
    public void saveSaveAsAndPropertiesGiveBackWhatWasSaved() throws Exception
    {
        final String path = copyToRepo("adt.ds.xml");
        final EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", path, null, true, null));
        HL7Doc doc = parser(dlg).getDoc();
        // Index 2 of the top level is EVN; row 1 of its grid is renamed Evt.
        select(dlg, doc.getSegList().get(2));
        setCell(dlg, 1, "Evt");
        // In the properties dialog the text field holding ADT is set to ADT2 and OK pressed.
        replies.add(text("ADT", "ADT2"));
        click(dlg, "menu.file.change.prop");
        // saveDesign runs through DialogWatcher.call and must report TRUE.
        assertEquals(Boolean.TRUE, DialogWatcher.call(() -> DsdLauncher.saveDesign(dlg, path)));
        String saved = TEMPLATE_TREE.replace("EVN Event", "EVN Evt");
        // A second editor on the same path reads back what the save wrote.
        EditHL7SpecDlg again = keep(new EditHL7SpecDlg("", path, null, true, null));
        assertEquals(saved, describe(parser(again).getDoc()));
        assertEquals("ADT2", parser(again).getSchemaProp().getTitle());
        assertEquals("1.1", parser(again).getSchemaProp().getVersion());
        assertEquals("Ann", parser(again).getSchemaProp().getAuthorName());

        // An empty path makes saveDesign ask for a name; the proposed Untitled.ds.xml is replaced
        // by copy.ds.xml.
        replies.add(text("Untitled.ds.xml", "copy.ds.xml"));
        assertEquals(Boolean.TRUE, DialogWatcher.call(() -> DsdLauncher.saveDesign(dlg, "")));
        String copy = "xmldb:ref:///" + repo + "/copy.ds.xml";
        // After the save-as the editor's pathname is the copy's repository reference.
        assertEquals(copy, DsdLauncher.getPathname(dlg));
        assertEquals(2, new DesignerLogParser(new File(repo, "copy.ds.xml").getPath()).getSchemaType());
        assertEquals(saved, describe(parser(keep(new EditHL7SpecDlg("", copy, null, true, null))).getDoc()));
    }

    @Test
    public void librariesAreSelectedAndEditedAndSavedThroughTheirEditors() throws Exception
    {
        EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), true, null));
        // The libraries are copied into the temporary folder so edits and saves never touch the
        // installed files.
        String seg = copy(LIB + ".dsl.xml"), fld = copy(LIB + ".dfl.xml"), code = copy(LIB + ".dcl.xml");

        // Select: the setting and the editor's library follow the chosen file, a missing one unsets it
        replies.add(text(LIB + ".dsl.xml", seg));
        click(dlg, "menu.file.select.seglib");
        assertEquals(seg, DesignerSettings.getHL7SegLib());
        replies.add(text(LIB + ".dfl.xml", fld));
        click(dlg, "menu.file.select.fldlib");
        replies.add(text(LIB + ".dcl.xml", code));
        click(dlg, "menu.file.select.codevalue");
        assertEquals(code, DesignerSettings.getHL7CodeLib());
        // Pointing the segment setting at a file that does not exist makes the next import show
        // the segment library error as the latest dialog; the copy is then selected again.
        replies.add(text(seg, seg + ".missing"));
        click(dlg, "menu.file.select.seglib");
        replies.add(HL7EditorTest::yes);
        click(dlg, "menu.edit.import.seg");
        assertEquals(Tools.getResString("msg.seg.lib.error"), replies.titles.get(replies.titles.size() - 1));
        replies.add(text(seg + ".missing", seg));
        click(dlg, "menu.file.select.seglib");

        // Edit: a segment inserted after the last one, a field after the first, a code added
        final JDialog segEd = openLibEditor(dlg, "menu.file.edit.seglib", SegLibEditor.class);
        // Index 2 is the last of the library's three segments, so the new ZZ1 comes after it.
        select(segEd, ((SegParser) DialogWatcher.field(segEd, "docParser")).getSegList().get(2));
        popupClick(segEd, "menu.edit.insert.seg");
        setCell(segEd, 0, "ZZ1");
        replies.add(HL7EditorTest::yes);
        click(segEd, "menu.file.save.lib");
        click(segEd, "menu.file.exitwindow");
        Vector segs = new SegParser(seg).getSegList();
        assertEquals("MSH EVN PID ZZ1", ids(segs));

        // The first field is copied and pasted after itself as 09999, then a new field inserted
        // after that as 08888; the first 23 characters cover four five-character IDs and three
        // spaces.
        JDialog fldEd = openLibEditor(dlg, "menu.file.edit.fldlib", FldLibEditor.class);
        select(fldEd, ((FieldParser) DialogWatcher.field(fldEd, "docParser")).getFldList().get(0));
        popupClick(fldEd, "menu.edit.copy");
        popupClick(fldEd, "menu.edit.paste.fld");
        setCell(fldEd, 0, "09999");
        popupClick(fldEd, "menu.edit.insert.fld");
        setCell(fldEd, 0, "08888");
        replies.add(HL7EditorTest::yes);
        click(fldEd, "menu.file.save.lib");
        click(fldEd, "menu.file.exitwindow");
        assertEquals("00001 09999 08888 00002", ids(new FieldParser(fld).getFldList()).substring(0, 23));

        final JDialog codeEd = openLibEditor(dlg, "menu.file.edit.codevalue", CodeLibEditor.class);
        // Row 0 of the code table list is selected and a value added at row 4, after the four
        // existing values, then set to X; removing row 0 leaves M at the top.
        edt(() -> {
            DialogWatcher.all(codeEd, JTable.class).get(0).changeSelection(0, 1, false, false);
            button(((DJGrid) DialogWatcher.field(codeEd, "valueGrid")).getParent(), "button.add").doClick(0);
            JTable values = DialogWatcher.all(codeEd, JTable.class).get(1);
            values.changeSelection(4, 0, false, false);
            values.setValueAt("X", 4, 0);
            // a value removed leaves the grid
            values.changeSelection(0, 0, false, false);
            button(((DJGrid) DialogWatcher.field(codeEd, "valueGrid")).getParent(), "button.remove").doClick(0);
            assertEquals("M", values.getValueAt(0, 0));
            // a code table added, then the second one removed
            JTable types = DialogWatcher.all(codeEd, JTable.class).get(0);
            // Adding a code table makes five rows; the one at row 1 is then removed.
            button(((DJGrid) DialogWatcher.field(codeEd, "typeGrid")).getParent(), "button.add").doClick(0);
            assertEquals(5, types.getRowCount());
            types.changeSelection(1, 1, false, false);
            button(((DJGrid) DialogWatcher.field(codeEd, "typeGrid")).getParent(), "button.remove").doClick(0);
        });
        replies.add(HL7EditorTest::yes);
        click(codeEd, "menu.file.save.lib");
        click(codeEd, "menu.file.exitwindow");
        CodeParser saved = new CodeParser(code);
        // The saved library holds M, O, U and X; code tables 1 and 2 read 0076 and 0103 and the
        // third reads empty.
        assertArrayEquals(new Object[] { "M", "O", "U", "X" }, column(saved, 0));
        assertEquals("0076 0103 ", saved.getCodeTable(1) + " " + saved.getCodeTable(2) + " " + saved.getCodeTable(3));
    }

    @Test
    public void createSampleWritesOneLinePerSegment() throws Exception
    {
        // The sample is written to the file given to the chooser.
        EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), true, null));
        File out = new File(tmp.getRoot(), "sample.txt");
        replies.add(DialogWatcher.file(out.getPath()));
        click(dlg, "menu.file.create.sample");
        // Segments follow the tree order, loop members included, each ending with a carriage
        // return.
        assertEquals("MSH|^~\\&|AAA^AAA\rPID|X^A&19991231|A\rNK1|XXX\rEVN|19991231123030\r",
                new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void closeAsksToSaveOnlyWhenChanged() throws Exception
    {
        // An editor on an unchanged document is closed without any dialog and disposed.
        final String path = copyToRepo("adt.ds.xml");
        final EditHL7SpecDlg unchanged = keep(new EditHL7SpecDlg("", path, null, true, null));
        edt(() -> DsdLauncher.closeDesign(unchanged));
        assertTrue(replies.titles.isEmpty());
        assertFalse(unchanged.isDisplayable());

        final EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", path, null, true, null));
        // Registered under its path so closing must remove it from the open-document map.
        DsdLauncher.openobjmap.put(path, dlg);
        select(dlg, parser(dlg).getDoc().getSegList().get(0));
        setCell(dlg, 1, "Changed");
        assertTrue(DsdLauncher.getModified(dlg));
        // Yes answers the save question, so the renamed MSH is on disk when the close finishes.
        replies.add(HL7EditorTest::yes);
        edt(() -> DsdLauncher.closeDesign(dlg));
        assertEquals(1, replies.titles.size());
        assertFalse(dlg.isDisplayable());
        assertFalse(DsdLauncher.openobjmap.containsKey(path));
        assertEquals("MSH-Changed", new HL7Parser(path).getDoc().getSegList().get(0).toString());
    }

    // ------------------------------------------------------------------------ rules and errors

    @Test
    public void reorderStaysNoWhileTwoSegmentsShareAnID() throws Exception
    {
        // Pasting a copy of EVN after MSH leaves two top-level segments with the ID EVN.
        final EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), true, null));
        HL7Doc doc = parser(dlg).getDoc();
        select(dlg, doc.getSegList().get(2));
        click(dlg, "menu.edit.copy");
        select(dlg, doc.getSegList().get(0));
        click(dlg, "menu.edit.paste.seg");
        select(dlg, doc);
        replies.add(HL7EditorTest::ok);
        // Row 4 of the document's grid is Reorder; setting Yes brings up the duplicate-ID message,
        // and the value stays No in the document and the grid.
        edt(() -> DialogWatcher.comboEdit(grid(dlg), 4, "Yes"));
        assertEquals(Tools.getResString("msg.duplicate.seg.id.error"), replies.titles.get(0));
        assertEquals("No", doc.getReorder());
        assertEquals("No", grid(dlg).getCellValueAt(4, 1));
    }

    @Test
    public void dataTypeChoicesFollowTheDepthBelowTheNode() throws Exception
    {
        // Each case is a node, the grid row of its data type (2 for fields, 0 for components and
        // subcomponents) and the expected number of choices in that row's combo box.
        EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), true, null));
        HL7Doc doc = parser(dlg).getDoc();
        Segment msh = (Segment) doc.getSegList().get(0);
        Segment pid = (Segment) ((Loop) doc.getSegList().get(1)).getSegList().get(0);
        Field withGrandChild = (Field) pid.getFieldList().get(0);
        // Choices shrink as a node has more levels below it: a field without components offers 52,
        // one with components 41, one with subcomponents 13; a component 39 or 28, a subcomponent
        // 11.
        Object[][] cases = { { msh.getFieldList().get(0), 2, 52 }, { msh.getFieldList().get(2), 2, 41 }, { withGrandChild, 2, 13 },
                { withGrandChild.getCompList().get(0), 0, 39 }, { withGrandChild.getCompList().get(1), 0, 28 },
                { ((Comp) withGrandChild.getCompList().get(1)).getSubCompList().get(0), 0, 11 } };
        for (Object[] c : cases)
        {
            select(dlg, c[0]);
            DefaultCellEditor ed = (DefaultCellEditor) grid(dlg).getTable().getCellEditor((Integer) c[1], 1);
            assertEquals(c[0].toString(), c[2], ((JComboBox) ed.getComponent()).getItemCount());
        }
        // only a field without components has a value row
        select(dlg, msh.getFieldList().get(2));
        assertEquals(7, grid(dlg).getRowCount());
    }

    @Test
    public void theRootCannotBeDeletedAndANonHL7InstanceIsRejected() throws Exception
    {
        // Deleting the root answers two dialogs; the second one's title is the root-node message
        // and the tree stays whole.
        EditHL7SpecDlg dlg = keep(new EditHL7SpecDlg("", "", new HL7Parser(TEMPLATE), true, null));
        select(dlg, parser(dlg).getDoc());
        replies.add(HL7EditorTest::yes);
        replies.add(HL7EditorTest::yes);
        click(dlg, "menu.edit.del");
        assertEquals(Tools.getResString("msg.root.node"), replies.titles.get(1));
        assertEquals(TEMPLATE_TREE, describe(tree(dlg).getRootNode()));

        // Each attempt below adds two titles, the chooser and the message, so the messages land at
        // indexes 3, 5 and 7.
        replies.add(DialogWatcher.file(TEMPLATE));
        replies.add(HL7EditorTest::yes);
        click(dlg, "menu.file.create.schema.from.instance");
        assertEquals(Tools.getResString("msg.not.HL7.file"), replies.titles.get(3));
        assertEquals(TEMPLATE_TREE, describe(parser(dlg).getDoc()));

        // an empty file is no HL7 message either
        replies.add(DialogWatcher.file(tmp.newFile("empty.hl7").getPath()));
        replies.add(HL7EditorTest::yes);
        click(dlg, "menu.file.create.schema.from.instance");
        assertEquals(Tools.getResString("msg.not.HL7.file"), replies.titles.get(5));

        // a file that cannot be read is reported as such
        replies.add(DialogWatcher.file(new File(tmp.getRoot(), "none.hl7").getPath()));
        replies.add(HL7EditorTest::yes);
        click(dlg, "menu.file.create.schema.from.instance");
        assertEquals(Tools.getResString("msg.file.error"), replies.titles.get(7));

        // the components of a repeated field are merged across the repetitions
        File repeated = tmp.newFile("repeated.hl7");
        // PID's first field repeats with ~: A^B^C and D^E&F^G; the schema keeps three components,
        // gives the second two subcomponents from E&F, shows repetition 2 and length 13, the
        // length of the whole field text.
        Files.write(repeated.toPath(), "MSH|^~\\&|A\rPID|A^B^C~D^E&F^G\r".getBytes());
        replies.add(DialogWatcher.file(repeated.getPath()));
        replies.add(HL7EditorTest::yes);
        click(dlg, "menu.file.create.schema.from.instance");
        String tree = describe(tree(dlg).getRootNode());
        assertEquals(" S PID  1..1 #2\n  F 00004 PID field1 @1 O ST 13 2 =\n   C ST PID field1 comp1 #1 =\n"
                + "   C ST PID field1 comp2 #2 =\n    s ST PID field1 comp2 subcomp1 #1 =\n    s ST PID field1 comp2 subcomp2 #2 =\n"
                + "   C ST PID field1 comp3 #3 =\n",
                tree.substring(tree.indexOf(" S PID")));
    }

    @Test
    public void unreadableSchemaOrLibraryShowsAnErrorAndKeepsWhatWasComplete() throws Exception
    {
        // The file breaks off inside the second segment, so only MSH and its field are complete.
        File bad = tmp.newFile("bad.xml");
        Files.write(bad.toPath(), ("<MasterSegments><Segment><ID>MSH</ID><Field><ID>1</ID></Field></Segment>"
                + "<Segment><ID>PID</ID>").getBytes());
        // Four Yes handlers, one for each error dialog the four parsers below raise.
        for (int i = 0; i < 4; i++)
            replies.add(HL7EditorTest::yes);
        assertEquals("MSH", ids(new SegParser(bad.getPath()).getSegList()));
        assertEquals("1", ids(new FieldParser(bad.getPath()).getFldList()));
        assertEquals("MSH", ids(new HL7Parser(bad.getPath()).getDoc().getSegList()));
        // A code library that does not exist gives an empty list after its error dialog.
        assertEquals(0, new CodeParser(new File(tmp.getRoot(), "none.dcl.xml").getPath()).getEleCodeList().size());
        assertEquals(4, replies.titles.size());
    }

    // ------------------------------------------------------------------------------- helpers

    interface Action { void run() throws Exception; }

    /**
     * Records the window for disposal and shows it on the event thread, waiting until setVisible
     * returns.
     */
    private <T extends Window> T keep(final T w) throws Exception
    {
        opened.add(w);
        edt(() -> w.setVisible(true));
        return w;
    }

    /**
     * Always copies the template file, under the given name, and returns its repository reference.
     */
    private String copyToRepo(String name) throws Exception
    {
        Files.copy(Paths.get(TEMPLATE), new File(repo, name).toPath());
        return "xmldb:ref:///" + repo + "/" + name;
    }

    /**
     * Copies a library into the temporary folder under its own file name and returns the copy's
     * path.
     */
    private String copy(String lib) throws Exception
    {
        File f = new File(tmp.getRoot(), new File(lib).getName());
        Files.copy(Paths.get(lib), f.toPath());
        return f.getPath();
    }

    /** Opens a library editor from the HL7 editor's menu, answering the file prompt with its own setting. */
    private JDialog openLibEditor(EditHL7SpecDlg dlg, String key, Class<?> type) throws Exception
    {
        // Answers the library editor's file prompt with OK, keeping the path already set.
        replies.add(HL7EditorTest::ok);
        final String label = Tools.getResString(key);
        // Clicked with invokeLater rather than edt, since the editor is modal and invokeAndWait
        // would block until it closed.
        SwingUtilities.invokeLater(() -> DialogWatcher.menuItem(dlg.getJMenuBar(), label).doClick(0));
        // Polls about six seconds, 200 rounds of 30 ms, for a showing window of the given type.
        for (int i = 0; i < 200; i++)
        {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                {
                    opened.add(w);
                    // the editor is a modal dialog too: the answers added next are for later dialogs
                    for (int k = 0; k < 200 && !replies.seen(w); k++)
                        Thread.sleep(10);
                    return (JDialog) w;
                }
            Thread.sleep(30);
        }
        // No editor of that type appeared in time.
        throw new AssertionError("no " + type.getName());
    }

    /**
     * Runs the action on the event thread and waits; checked exceptions are wrapped, and
     * invokeAndWait rethrows anything thrown in the block as an InvocationTargetException in the
     * test thread.
     */
    private static void edt(Action a) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            try { a.run(); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /**
     * The three accessors read the editor's docParser, docTree and propGrid fields by name.
     */
    private static HL7Parser parser(Object d) { return DialogWatcher.field(d, "docParser"); }

    private static hl7.HL7Tree tree(Object d) { return DialogWatcher.field(d, "docTree"); }

    private static DJGrid grid(Object d) { return DialogWatcher.field(d, "propGrid"); }

    /**
     * Finds the tree node whose user object is obj, starting at the editor tree's root.
     */
    private static DefaultMutableTreeNode node(Object d, Object obj)
    {
        return DialogWatcher.node(tree(d).getRootNode(), obj);
    }

    private static TreePath path(Object d, Object obj) { return new TreePath(node(d, obj).getPath()); }

    private static void select(Object d, Object obj) throws Exception
    {
        // Selecting a path makes the editor show that node's grid, which setCell and the grid
        // checks then read.
        edt(() -> tree(d).getTree().setSelectionPath(path(d, obj)));
    }

    /** Clicks the menu item labelled by the resource key, as the user does. */
    private void click(Object d, String key) throws Exception
    {
        // Library editors are JDialogs; anything else is taken to be the HL7 editor.
        JMenuBar bar = d instanceof JDialog ? ((JDialog) d).getJMenuBar() : ((EditHL7SpecDlg) d).getJMenuBar();
        edt(() -> DialogWatcher.menuItem(bar, Tools.getResString(key)).doClick(0));
        // Waits on the watcher so that dialogs raised by the click have been handled before the
        // caller asserts.
        replies.await();
    }

    /** Right-clicks the selected tree node and clicks the popup item labelled by the key. */
    private void popupClick(JDialog d, String key) throws Exception
    {
        String label = Tools.getResString(key);
        edt(() -> DialogWatcher.popupClick(d, tree(d).getTree(), label));
    }

    /** Types a value into the grid's value column, as the user does. */
    private static void setCell(Object d, int row, String value) throws Exception
    {
        edt(() -> DialogWatcher.setCell(grid(d), row, 1, value));
    }

    private static void yes(JDialog d)
    {
        // Setting the option pane's value to YES closes it as if Yes were pressed.
        DialogWatcher.find(d, JOptionPane.class).setValue(JOptionPane.YES_OPTION);
    }

    /** Presses OK, or Yes where the dialog has no OK. */
    private static void ok(JDialog d)
    {
        // Takes the first button whose text equals the OK or Yes resource string; buttons without
        // text are skipped.
        for (AbstractButton b : DialogWatcher.all(d, AbstractButton.class))
            if (b.getText() != null && (b.getText().equals(Tools.getResString("button.ok")) || b.getText().equals(Tools.getResString("button.yes"))))
            {
                b.doClick(0);
                return;
            }
        // Fails with the dialog's title when it offers neither.
        throw new AssertionError("no OK in " + d.getTitle());
    }

    private static Consumer<JDialog> text(String from, String to)
    {
        // Every text component whose text equals from is set to to, then OK is pressed.
        return d -> {
            for (JTextComponent t : DialogWatcher.all(d, JTextComponent.class))
                if (t.getText().equals(from))
                    t.setText(to);
            ok(d);
        };
    }

    private static JTable table(Container d) { return DialogWatcher.all(d, JTable.class).get(0); }

    private static AbstractButton button(Container d, String key)
    {
        // Fails loudly instead of returning null.
        AbstractButton b = DialogWatcher.button(d, key);
        if (b == null)
            throw new AssertionError("no button " + key);
        return b;
    }

    private static String ids(Vector list)
    {
        StringBuilder b = new StringBuilder();
        // IDs joined by single spaces; anything that is not a Segment is read as a Field.
        for (Object o : list)
            b.append(b.length() > 0 ? " " : "").append(o instanceof Segment ? ((Segment) o).getID() : ((Field) o).getID());
        return b.toString();
    }

    private static Object[] column(CodeParser p, int col)
    {
        // getCodeData(4, 0) is called before the value rows are read from the same parser, and
        // only column col of those rows is returned.
        p.getCodeData(4, 0);
        Object[][] rows = p.getEditorValueData(2, 0, false);
        Object[] r = new Object[rows.length];
        for (int i = 0; i < rows.length; i++)
            r[i] = rows[i][col];
        return r;
    }

    /** One line a node, indented by depth: its kind and the values the schema keeps. */
    private static String describe(Object o)
    {
        StringBuilder b = new StringBuilder();
        describe(o, "", b);
        return b.toString();
    }

    /**
     * Tree nodes recurse through their children with the user object's line; model objects recurse
     * through their own lists, so a tree and a document can be compared line by line.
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
        // A SubComp matches none of these and keeps the empty list, ending the recursion.
        if (o instanceof HL7Doc) kids = ((HL7Doc) o).getSegList();
        else if (o instanceof Loop) kids = ((Loop) o).getSegList();
        else if (o instanceof Segment) kids = ((Segment) o).getFieldList();
        else if (o instanceof Field) kids = ((Field) o).getCompList();
        else if (o instanceof Comp) kids = ((Comp) o).getSubCompList();
        for (Object k : kids)
            describe(k, ind + " ", b);
    }

    /**
     * Each kind gets the letter and values TEMPLATE_TREE uses; an object of any other type falls
     * through to the SubComp cast and throws ClassCastException.
     */
    private static String line(Object o)
    {
        if (o instanceof HL7Doc)
        {
            HL7Doc d = (HL7Doc) o;
            return "Doc " + d.getID() + " " + d.getName() + " " + d.getStandard() + " " + d.getVersion() + " " + d.getReorder();
        }
        if (o instanceof Loop)
        {
            Loop l = (Loop) o;
            return "L " + l.getID() + " " + l.getName() + " " + l.getMinOccurs() + ".." + l.getMaxOccurs() + " #" + l.getSeq();
        }
        if (o instanceof Segment)
        {
            Segment s = (Segment) o;
            return "S " + s.getID() + " " + s.getName() + " " + s.getMinOccurs() + ".." + s.getMaxOccurs() + " #" + s.getSeq();
        }
        if (o instanceof Field)
        {
            Field f = (Field) o;
            return "F " + f.getID() + " " + f.getName() + " @" + f.getPosition() + " " + f.getOptionality() + " " + f.getDataType()
                    + " " + f.getMaxLength() + " " + f.getRepetition() + " =" + f.getValue();
        }
        if (o instanceof Comp)
        {
            Comp c = (Comp) o;
            return "C " + c.getDataType() + " " + c.getName() + " #" + c.getSeq() + " =" + c.getValue();
        }
        SubComp s = (SubComp) o;
        return "s " + s.getDataType() + " " + s.getName() + " #" + s.getSeq() + " =" + s.getValue();
    }
}

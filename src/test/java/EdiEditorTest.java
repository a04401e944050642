/*
 * Drives the EDI schema editor dialog through its menus, tree selection and property grid on the
 * Swing event thread, then checks the document model, the tree, the files written and the titles
 * of the dialogs that appeared. Each test builds a workspace in a temporary folder whose
 * Repositories.xml points at a filesystem repository, resets the launcher's static tables of open
 * documents, and installs a new DialogWatcher to which tests queue answers for modal dialogs in
 * the order those dialogs show. Private fields of the dialog are read by name through
 * DialogWatcher.field. describe turns a model or a tree into indented text, so either can be
 * compared with the TREE constant or with each other.
 */
import static org.junit.Assert.*;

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
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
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
import common.DesignerSettings;
import common.Tools;
import edi.CodeParser;
import edi.Composite;
import edi.EdiParser;
import edi.EdiTree;
import edi.Element;
import edi.GxmlDoc;
import edi.Loop;
import edi.SegLibParser;
import edi.Segment;
import xmldb.RepositoryXmlParser;

/**
 * The EDI editor built as DsdLauncher and DJSchemaDesigner build it behind the licence check,
 * driven through its menus, tree and grid; then the rules and error paths the jobs rest on.
 */
public class EdiEditorTest
{
    /**
     * X12 purchase order schema, read directly as a template or copied into the repository by
     * copyToRepo.
     */
    private static final String TEMPLATE = "src/test/resources/edi/po850.ds.xml";
    /**
     * EDIFACT schema whose first segment is UNA; used both as a file to open and as a source of
     * separator code values.
     */
    private static final String EDIFACT = "src/test/resources/edi/orders.ds.xml";

    /** The template as the parser must read it. */
    private static final String TREE = "Doc 850 X12 PO 4010\n"
            + " Seg ISA-Interchange 001 M 1\n  Ele I01-Qualifier 01 M ID 2-2\n  Ele I16-Separator 02 M AN 1-1\n"
            + " Seg GS-Group 002 M 1\n  Ele 479-Code 01 M ID 2-2\n"
            + " Seg ST-Header 010 M 1\n  Ele 143-Set ID 01 M ID 3-3 CD.143 =850 Yes PO\n  Ele 329-Control 02 M AN 4-4\n"
            + " Loop N1-Party 300 O 2\n  Seg N1-Name 300 O 1\n   Ele 98-Entity 01 M ID 2-3\n"
            + "   Comp C040-Ref 02 O\n    Ele 128-Qualifier 01 O AN 1-3\n"
            + " Seg SE-Trailer 900 M 1\n  Ele 96-Count 01 M N0 1-6\n"
            + " Seg GE-Group End 901 M 1\n  Ele 97-Count 01 M N0 1-6\n"
            + " Seg IEA-Interchange End 902 M 1\n  Ele I16-Count 01 M N0 1-5\n";

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the workspace,
     * repository and written files never outlive a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repo;
    /**
     * Recreated in every setUp; its titles list records each dialog seen, so assertions like
     * titles.get(2) mean "the third dialog shown".
     */
    private DialogWatcher answerer;
    /**
     * Every dialog passed through keep; tearDown disposes each one so windows do not pile up
     * across tests.
     */
    private final List<EditEdiSpecDlg> opened = new ArrayList<EditEdiSpecDlg>();

    @Before
    public void setUp() throws Exception
    {
        // The workspace holds only Repositories.xml, with one FILESYSTEM repository named R whose
        // location is the repo folder and whose server and port are empty.
        File ws = tmp.newFolder("ws");
        repo = tmp.newFolder("repo");
        Files.write(new File(ws, "Repositories.xml").toPath(), ("<djrepositories><repository name=\"R\" type=\"FILESYSTEM\""
                + " server=\"\" port=\"\" location=\"" + repo + "\" MRU=\"1\"/></djrepositories>").getBytes());
        // These are static fields, so each test must set them again or it would see another test's
        // workspace and repository parser.
        DsdLauncher.dsdworkspace = ws.getPath();
        DsdLauncher.repositoryparser = new RepositoryXmlParser(ws + "/Repositories.xml", ws.getPath());
        // Fresh tables of open and new documents, so a dialog registered by one test is not found
        // by the next; later assertions read them through DsdLauncher.
        DJSchemaDesigner.openobjmap = new java.util.Hashtable();
        DJSchemaDesigner.opennewvec = new Vector();
        // A new watcher each test keeps answers queued, but never used, by a failing test from
        // answering the next test's dialogs.
        answerer = new DialogWatcher(DialogWatcher.no(), 30);
    }

    @After
    public void tearDown() throws Exception
    {
        // The watcher is finished before any dialog is disposed.
        answerer.finish();
        // Disposal runs through invokeAndWait so Swing is touched only on the event thread and has
        // finished before the next test starts.
        for (final EditEdiSpecDlg d : opened)
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { d.dispose(); } });
    }

    // ------------------------------------------------------------------------------------- jobs

    @Test
    public void newX12AndEdifactSchemasAndNewSchemaFromTemplate() throws Exception
    {
        // as DsdLauncher.openDesign("", "EDI (X12)" / "EDI (EDIFACT)", ws) builds them
        EditEdiSpecDlg x12 = keep(new EditEdiSpecDlg("", "", new EdiParser(doc("X12")), true, null));
        // A new X12 schema shows the untitled X12 title, and row 2 of the value column holds the
        // standard.
        assertEquals(Tools.getResString("frame.title.untitled.X12"), x12.getTitle());
        assertEquals("X12", grid(x12).getCellValueAt(2, 1));
        EditEdiSpecDlg ef = keep(new EditEdiSpecDlg("", "", new EdiParser(doc("EDIFACT")), true, null));
        assertEquals(Tools.getResString("frame.title.untitled.EDIFACT"), ef.getTitle());
        // On an EDIFACT document a new segment is followed by two elements numbered 010 and 020
        // with type a and size 1-1; on X12 the same inserts give two-digit numbers and type ID, as
        // the next test shows.
        click(ef, "menu.edit.insert.seg");
        click(ef, "menu.edit.insert.element");
        click(ef, "menu.edit.insert.element");
        // replaceFirst drops the first line, the Doc header, so only the inserted segment and its
        // elements are compared.
        assertEquals(" Seg S?  1 1\n  Ele E? 010 1 a 1-1\n  Ele E? 020 1 a 1-1\n", describe(parser(ef).getDoc()).replaceFirst("^.*\\n", ""));

        // DJSchemaDesigner.newSchema from a template .ds.xml
        EditEdiSpecDlg tpl = keep(new EditEdiSpecDlg("", "", new EdiParser(TEMPLATE), false, new String[10]));
        // The parsed template must match TREE node for node, including the ST element's code
        // reference, its value 850, rule flag and description.
        assertEquals(TREE, describe(tree(tpl).getRootNode()));
        assertEquals("PO", parser(tpl).getSchemaProp().getTitle());
        assertEquals("Orders", parser(tpl).getSchemaProp().getSubject());
    }

    @Test
    public void openFromRepositoryAndOpenNewDocFromFile() throws Exception
    {
        // copyToRepo returns the repository reference; a null parser makes the dialog read the
        // schema from that path itself.
        String path = copyToRepo(TEMPLATE, "po.ds.xml");
        EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("PO", path, null, true, null));
        // The title joins the name, the path and the document kind.
        assertEquals("PO - " + path + " EDI (X12)", dlg.getTitle());
        assertEquals(TREE, describe(tree(dlg).getRootNode()));

        // File > Open new doc replaces the schema with the chosen file, as an untitled document
        answerer.add(DialogWatcher.file(new File(EDIFACT).getAbsolutePath()));
        // The file chooser is answered with the EDIFACT path queued just above.
        click(dlg, "menu.file.opennewdoc");
        assertEquals(Tools.getResString("frame.title.untitled.EDIFACT"), dlg.getTitle());
        assertEquals("", dlg.getDocPath());
        // The chosen EDIFACT file reads back with document type 1.
        assertEquals(1, parser(dlg).getDocType());
        // The regex removes every line indented two or more spaces, leaving only the Doc line and
        // top-level segments; the group ID is empty, hence the double space before D96A.
        assertEquals("Doc ORDERS EDIFACT  D96A\n Seg UNA-Advice 000 C 1\n", describe(tree(dlg).getRootNode()).replaceAll("(?m)^  .*\\n", ""));
        // The replaced document now counts as a new, unsaved one.
        assertTrue(DsdLauncher.opennewvec.contains(dlg));
    }

    @Test
    public void treeEditsInsertPasteImportDeleteUndoDeleteAllAndCopy() throws Exception
    {
        // Top-level order from TREE is ISA 0, GS 1, ST 2, N1 loop 3, SE 4, GE 5, IEA 6, which the
        // indexes below rely on.
        final EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("", "", new EdiParser(TEMPLATE), true, null));
        GxmlDoc doc = parser(dlg).getDoc();
        Loop n1 = (Loop) doc.getSegList().get(3);
        Segment st = (Segment) doc.getSegList().get(2);

        // sub-insert a loop into N1, a segment after it, a composite with a sub-element into ST
        select(dlg, n1);
        // A sub-loop goes in as the first child of N1; the segment inserted next lands after it,
        // still inside N1, before N1-Name.
        click(dlg, "menu.edit.insert.subloop");
        click(dlg, "menu.edit.insert.seg");
        select(dlg, st);
        // The composite takes position 01 in ST and pushes 143 to 02 and 329 to 03; the
        // sub-element and the element that follow both go inside the composite as 01 and 02.
        click(dlg, "menu.edit.insert.composite");
        click(dlg, "menu.edit.insert.subelement");
        click(dlg, "menu.edit.insert.element");
        assertTrue(describe(n1).startsWith("Loop N1-Party 300 O 2\n Loop L?  1 1\n Seg S?  1 1\n Seg N1-Name 300 O 1\n"));
        assertEquals(" Comp C? 01 1\n  Ele E? 01 1 ID 1-1\n  Ele E? 02 1 ID 1-1\n Ele 143-Set ID 02 M ID 3-3 CD.143 =850 Yes PO\n Ele 329-Control 03 M AN 4-4\n",
                describe(st).replaceFirst("^.*\\n", ""));
        // The inserted loop must point back to N1 as its parent.
        assertSame(n1, ((Loop) n1.getSegList().get(0)).getParent());

        // import N1 from the segment library into the document root
        select(dlg, doc);
        // In the library dialog, row 2 of its grid is selected and OK pressed; the import puts the
        // library segment at index 0 of the root, with the library's own element names.
        answerer.add(d -> { JTable t = DialogWatcher.find(d, DJGrid.class).getTable(); t.setRowSelectionInterval(2, 2); button(d, "button.ok"); });
        click(dlg, "menu.edit.import.seg");
        assertEquals("Seg N1-Name 300 O 1\n Ele 98-Entity Identifier Code 01 M ID 2-3\n Ele 93-Name 02 O AN 1-60\n", describe(doc.getSegList().get(0)));

        // copy the N1 loop and paste it after SE: a deep copy whose segments belong to the copy
        select(dlg, n1);
        click(dlg, "menu.edit.copy");
        // After the import the root has nine entries and index 5 is SE, so the pasted copy becomes
        // index 6.
        select(dlg, doc.getSegList().get(5));
        click(dlg, "menu.edit.paste.loop");
        Loop copy = (Loop) doc.getSegList().get(6);
        assertNotSame(n1, copy);
        assertEquals(describe(n1), describe(copy));
        // Index 2 of the copy is its N1-Name segment, after the inserted loop and segment; its
        // parent must be the copy, not n1.
        assertSame(copy, ((Segment) copy.getSegList().get(2)).getParent());

        // delete two nodes at once; undo puts both back where they were; delete all empties it
        String before = describe(doc);
        // Two nodes are selected at once; deleting both takes the root from nine entries to seven.
        SwingUtilities.invokeAndWait(() -> tree(dlg).getTree().setSelectionPaths(new TreePath[] { path(dlg, st), path(dlg, copy) }));
        // Yes confirms the delete prompt.
        answerer.add(DialogWatcher.yes());
        click(dlg, "menu.edit.del");
        assertFalse(doc.getSegList().contains(st));
        assertEquals(7, doc.getSegList().size());
        click(dlg, "menu.edit.undo");
        assertEquals(before, describe(doc));
        // Undo restores the tree as well as the model, and both match the text taken before the
        // delete.
        assertEquals(before, describe(tree(dlg).getRootNode()));
        // with one of its elements, a deleted segment leaves the selection on a node in the tree
        final Segment back = (Segment) doc.getSegList().get(2);
        // A segment and its own first element are deleted together.
        SwingUtilities.invokeAndWait(() -> tree(dlg).getTree().setSelectionPaths(new TreePath[] { path(dlg, back), path(dlg, back.getElementList().get(0)) }));
        answerer.add(DialogWatcher.yes());
        click(dlg, "menu.edit.del");
        // The selected node must still hang under the tree's root, i.e. not be a node detached by
        // the delete.
        assertSame(tree(dlg).getRootNode(), ((DefaultMutableTreeNode) DialogWatcher.field(dlg, "selectedNode")).getRoot());
        click(dlg, "menu.edit.undo");
        assertEquals(before, describe(doc));
        answerer.add(DialogWatcher.yes());
        // Delete all asks first; Yes clears both model and tree and marks the document changed.
        click(dlg, "menu.edit.delall");
        assertEquals(0, doc.getSegList().size());
        assertEquals(0, tree(dlg).getRootNode().getChildCount());
        assertTrue(dlg.getIsChanged());
        // delete all cannot be undone
        click(dlg, "menu.edit.undo");
        assertEquals(0, doc.getSegList().size());
    }

    @Test
    public void gridEditsWithCodeEditorMaskEditorAndConfirmedRequirement() throws Exception
    {
        final EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("", "", new EdiParser(TEMPLATE), true, null));
        GxmlDoc doc = parser(dlg).getDoc();
        // The N1-Name segment inside the N1 loop; its first element is 98.
        Segment n1 = (Segment) ((Loop) doc.getSegList().get(3)).getSegList().get(0);
        Element e98 = (Element) n1.getElementList().get(0);

        select(dlg, e98);
        // An element shows twelve property rows; rows used below are 1 name, 3 requirement, 4 data
        // type, 7 operator, 8 value, 9 data mask, 10 description.
        assertEquals(12, grid(dlg).getRowCount());
        setCell(dlg, 1, "Party code");
        // Choosing "like" in the operator row is stored as operator 6.
        comboEdit(dlg, 7, "like");
        // the value editor lists the codes of CD.98 from the code value library
        answerer.add(d -> { DialogWatcher.find(d, JTextComponent.class).setText("BY|ST"); button(d, "button.ok"); });
        // A right click on the value row opens the value editor, whose text is set to BY|ST before
        // OK.
        rightClick(dlg, 8);
        // The first dialog seen is the value editor, titled with the code ID CD.98.
        assertEquals("Edit Value - CodeID(CD.98)", answerer.titles.get(0));
        assertEquals("Party code", e98.getName());
        assertEquals(6, e98.getElementValue().getOperator());
        assertEquals("BY|ST", e98.getElementValue().getValue());
        assertEquals("like", grid(dlg).getCellValueAt(7, 1));

        // the data mask of a date is picked from the date masks
        comboEdit(dlg, 4, "DT");
        answerer.add(d -> { DialogWatcher.find(d, DJGrid.class).getTable().setRowSelectionInterval(1, 1); button(d, "button.add"); button(d, "button.ok"); });
        rightClick(dlg, 9);
        assertEquals("yymmdd", e98.getElementValue().getDataMask());

        // lowering an "M" asks first: No keeps it, Yes lowers it
        answerer.add(DialogWatcher.no());
        comboEdit(dlg, 3, "O");
        assertEquals('M', e98.getUsrRequired());
        assertEquals("M", grid(dlg).getCellValueAt(3, 1).toString());
        answerer.add(DialogWatcher.yes());
        comboEdit(dlg, 3, "O");
        assertEquals('O', e98.getUsrRequired());
        // The last dialog recorded is the requirement-change prompt answered Yes.
        assertEquals(Tools.getResString("msg.change.req"), answerer.titles.get(answerer.titles.size() - 1));
    }

    @Test
    public void saveAndSaveAsBumpTheVersionAndReopenGivesBackWhatWasSaved() throws Exception
    {
        final String path = copyToRepo(TEMPLATE, "po.ds.xml");
        final EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("", path, null, true, null));
        // Index 4 of the root is SE; row 4 of a segment's grid is its maximum use.
        Segment se = (Segment) parser(dlg).getDoc().getSegList().get(4);
        select(dlg, se);
        setCell(dlg, 4, ">5");
        // The property dialog's text field holding PO is set to PO2 and confirmed.
        answerer.add(text("PO", "PO2"));
        click(dlg, "menu.file.change.prop");
        assertEquals("PO2", parser(dlg).getSchemaProp().getTitle());
        // DialogWatcher.call runs saveDesign and hands back its Boolean result.
        assertEquals(Boolean.TRUE, DialogWatcher.call(() -> DsdLauncher.saveDesign(dlg, path)));

        EditEdiSpecDlg again = keep(new EditEdiSpecDlg("", path, null, true, null));
        // Only SE's maximum use differs from the template, now >5.
        String saved = TREE.replace("SE-Trailer 900 M 1", "SE-Trailer 900 M >5");
        assertEquals(saved, describe(parser(again).getDoc()));
        assertEquals("PO2", parser(again).getSchemaProp().getTitle());
        assertEquals("Orders", parser(again).getSchemaProp().getSubject());
        // After the save the stored version reads 1.1.
        assertEquals("1.1", parser(again).getSchemaProp().getVersion());
        // The saved file reads back as schema type 0.
        assertEquals(0, new DesignerLogParser(new File(repo, "po.ds.xml").getPath()).getSchemaType());

        // Save As asks for a name and writes a second document with the version kept
        answerer.add(text("Untitled.ds.xml", "copy.ds.xml"));
        assertEquals(Boolean.TRUE, DialogWatcher.call(() -> DsdLauncher.saveDesign(again, "")));
        String copy = "xmldb:ref:///" + repo + "/copy.ds.xml";
        assertEquals(copy, DsdLauncher.getPathname(again));
        EdiParser reread = new EdiParser(copy);
        assertEquals(saved, describe(reread.getDoc()));
        // The copy keeps version 1.1.
        assertEquals("1.1", reread.getSchemaProp().getVersion());
    }

    @Test
    public void codeSetsSaveAsLoadAndSave() throws Exception
    {
        EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("", "", new EdiParser(TEMPLATE), true, null));
        Loop n1 = (Loop) parser(dlg).getDoc().getSegList().get(3);
        // Element 128 is the first element of composite C040, the second element of N1-Name inside
        // the N1 loop.
        Element e128 = (Element) ((Composite) ((Segment) n1.getSegList().get(0)).getElementList().get(1)).getElementList().get(0);
        select(dlg, e128);
        setCell(dlg, 8, "ZZ");
        setCell(dlg, 10, "mutually defined");
        File codes = new File(tmp.getRoot(), "codes");
        // The chooser returns a path without an extension; the code set is written with .dsc.xml
        // appended.
        answerer.add(DialogWatcher.file(codes.getPath()));
        click(dlg, "menu.file.saveascodeset");
        String xml = new String(Files.readAllBytes(Paths.get(codes + ".dsc.xml")));
        // the key of an element in a composite in a loop names the loop, segment and composite
        assertTrue(xml, xml.contains("<Code><ID>L.N1.S.N1.300.C.C040.02.E.128.01</ID><Operator>0</Operator><Value><![CDATA[ZZ]]></Value>"
                + "<Datamask></Datamask><Description>mutually defined</Description><ExtractRule>No</ExtractRule></Code>"));
        // The code set holds the ZZ entry but not the 850 kept on ST's element.
        assertFalse(xml.contains("850"));

        setCell(dlg, 8, "AA");
        answerer.add(DialogWatcher.file(codes + ".dsc.xml"));
        answerer.add(DialogWatcher.yes());
        // Loading the saved code set after Yes puts ZZ back over AA and leaves ST's 850 as it was.
        click(dlg, "menu.file.loadcodeset");
        assertEquals("ZZ", e128.getElementValue().getValue());
        assertEquals("850", ((Element) ((Segment) parser(dlg).getDoc().getSegList().get(2)).getElementList().get(0)).getElementValue().getValue());

        setCell(dlg, 8, "QQ");
        answerer.add(DialogWatcher.yes());
        // Save code set writes back to the file last used, after Yes, so QQ appears in it.
        click(dlg, "menu.file.savecodeset");
        assertTrue(new String(Files.readAllBytes(Paths.get(codes + ".dsc.xml"))).contains("QQ"));
    }

    @Test
    public void createSampleWritesOneLineASegmentWithTheSegmentCount() throws Exception
    {
        EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("", "", new EdiParser(TEMPLATE), true, null));
        // a newly inserted element has no size set yet
        select(dlg, ((Loop) parser(dlg).getDoc().getSegList().get(3)).getSegList().get(0));
        click(dlg, "menu.edit.insert.element");
        File out = new File(tmp.getRoot(), "po.edi");
        answerer.add(DialogWatcher.file(out.getPath()));
        click(dlg, "menu.file.create.sample");
        String n = System.getProperty("line.separator");
        // One line per segment, fields joined by *; SE*3 counts ST, N1 and SE, and GE and IEA each
        // count one, all ended by the platform line separator.
        assertEquals("ISA*DD*:" + n + "GS*DD" + n + "ST*850*AAAA" + n + "N1*D*DDD*AAA" + n + "SE*3" + n + "GE*1" + n + "IEA*1" + n,
                new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void selectAndEditSegmentAndCodeValueLibraries() throws Exception
    {
        // The library settings outlive the test, so their values are kept here and put back in the
        // finally block.
        String seglib = DesignerSettings.getEdiSegLib(), codelib = DesignerSettings.getEdiCodeLib();
        EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("", "", new EdiParser(doc("EDIFACT")), true, null));
        try
        {
            // select the EDIFACT library: the import then offers its segments
            answerer.add(text(seglib, "install/libraries/edifact.dsl.xml"));
            click(dlg, "menu.file.select.seglib");
            assertEquals("install/libraries/edifact.dsl.xml", DesignerSettings.getEdiSegLib());
            // Row 1 of the EDIFACT library is UNH, whose second element is composite S009.
            answerer.add(d -> { DialogWatcher.find(d, DJGrid.class).getTable().setRowSelectionInterval(1, 1); button(d, "button.ok"); });
            click(dlg, "menu.edit.import.seg");
            assertEquals("UNH", ((Segment) parser(dlg).getDoc().getSegList().get(0)).getID());
            assertEquals("S009", ((Composite) ((Segment) parser(dlg).getDoc().getSegList().get(0)).getElementList().get(1)).getID());

            // the library editors save a library that reads back the same
            File sl = new File(tmp.getRoot(), "x.dsl.xml"), cl = new File(tmp.getRoot(), "x.dcl.xml");
            // Three answers in order: the path dialog is set back to the original library, the
            // library editor saves as and exits, and the chooser names the output file; the saved
            // library must read back with the same segments.
            answerer.add(text("install/libraries/edifact.dsl.xml", seglib));
            answerer.add(d -> { menu(d, "menu.file.save.as.lib"); menu(d, "menu.file.exitwindow"); });
            answerer.add(DialogWatcher.file(sl.getPath()));
            click(dlg, "menu.file.edit.seglib");
            assertEquals(describe(new SegLibParser(seglib).getSegList()), describe(new SegLibParser(sl.getPath()).getSegList()));

            // The code value editor follows the same three steps; the saved file keeps the X12
            // standard and the same rows for index 2.
            answerer.add(text(codelib, codelib));
            answerer.add(d -> { menu(d, "menu.file.save.as.lib"); menu(d, "menu.file.exitwindow"); });
            answerer.add(DialogWatcher.file(cl.getPath()));
            click(dlg, "menu.file.edit.codevalue");
            CodeParser a = new CodeParser(codelib), b = new CodeParser(cl.getPath());
            assertEquals("X12", b.getStandard());
            assertArrayEquals(a.getCodeData(2)[1], b.getCodeData(2)[1]);
            assertArrayEquals(a.getEditorValueData(2, 1, false)[1], b.getEditorValueData(2, 1, false)[1]);

            // select a code value library that is not there
            answerer.add(text(codelib, cl + ".none"));
            click(dlg, "menu.file.select.codevalue");
            assertEquals(cl + ".none", DesignerSettings.getEdiCodeLib());
        }
        finally
        {
            // text(null, ...) sets the first text field whatever it shows, since a failure inside
            // try may have left any path there.
            answerer.add(text(null, seglib));
            click(dlg, "menu.file.select.seglib");
            answerer.add(text(null, codelib));
            click(dlg, "menu.file.select.codevalue");
        }
        // The original code value library is in force again.
        assertEquals(codelib, DesignerSettings.getEdiCodeLib());
    }

    @Test
    public void closeAsksToSaveOnlyWhenChanged() throws Exception
    {
        final String path = copyToRepo(TEMPLATE, "po.ds.xml");
        final EditEdiSpecDlg unchanged = keep(new EditEdiSpecDlg("", path, null, true, null));
        // An unchanged dialog closes without any dialog and is disposed.
        SwingUtilities.invokeAndWait(() -> DsdLauncher.closeDesign(unchanged));
        assertTrue(answerer.titles.isEmpty());
        assertFalse(unchanged.isDisplayable());

        final EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("", path, null, true, null));
        // Registering under the path lets the close be checked to remove it from the open table.
        DsdLauncher.openobjmap.put(path, dlg);
        select(dlg, parser(dlg).getDoc().getSegList().get(0));
        // Renaming ISA marks the document modified, so closing asks once to save; Yes writes the
        // file.
        setCell(dlg, 1, "Envelope");
        assertTrue(DsdLauncher.getModified(dlg));
        answerer.add(DialogWatcher.yes());
        SwingUtilities.invokeAndWait(() -> DsdLauncher.closeDesign(dlg));
        assertEquals(1, answerer.titles.size());
        assertFalse(dlg.isDisplayable());
        assertFalse(DsdLauncher.openobjmap.containsKey(path));
        // The saved ISA now reads ISA-Envelope.
        assertEquals("ISA-Envelope", new EdiParser(path).getDoc().getSegList().get(0).toString());
    }

    // ------------------------------------------------------------------------------ rules

    @Test
    public void openNewDocRefusesADocumentThatIsNotEdi() throws Exception
    {
        File claim = tmp.newFile("claim.ds.xml");
        // A schema whose standard is HCFA1500 is not an EDI document.
        Files.write(claim.toPath(), "<DocumentSchema><Transaction><Standard>HCFA1500</Standard></Transaction></DocumentSchema>".getBytes());
        EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("", "", new EdiParser(TEMPLATE), true, null));
        answerer.add(DialogWatcher.no());
        answerer.add(DialogWatcher.file(claim.getPath()));
        click(dlg, "menu.file.opennewdoc");
        // The third dialog shown is the schema type error, and the loaded document stays as TREE.
        assertEquals(Tools.getResString("msg.schema.type.error"), answerer.titles.get(2));
        assertEquals(TREE, describe(parser(dlg).getDoc()));
    }

    @Test
    public void unaSeparatorsAreKeptAsAsciiIndexesAndKeptCodesAskToSaveAsNewSchema() throws Exception
    {
        final EditEdiSpecDlg dlg = keep(new EditEdiSpecDlg("", "", new EdiParser(EDIFACT), true, null));
        Segment una = (Segment) parser(dlg).getDoc().getSegList().get(0);
        // The UNA separators read back as the characters : and +.
        assertEquals(":", ((Element) una.getElementList().get(0)).getElementValue().getValue());
        assertEquals("+", ((Element) una.getElementList().get(1)).getElementValue().getValue());
        assertTrue(parser(dlg).foundCode());
        select(dlg, una.getElementList().get(1));
        // The second separator is changed to CR through the value row's combo.
        comboEdit(dlg, 8, "CR");
        parser(dlg).getSchemaProp().setAuthorName("Ann");

        // a schema holding code values is saved under a new name; OK keeps the values in it
        answerer.add(DialogWatcher.yes());
        answerer.add(text("Untitled.ds.xml", "orders.ds.xml"));
        assertEquals(Boolean.TRUE, DialogWatcher.call(() -> DsdLauncher.saveDesign(dlg, "")));
        String path = "xmldb:ref:///" + repo + "/orders.ds.xml";
        String xml = new String(Files.readAllBytes(new File(repo, "orders.ds.xml").toPath()));
        // Separators are stored as ASCII numbers: 58 for : and 13 for CR.
        assertTrue(xml, xml.contains("<Value>58</Value>") && xml.contains("<Value>13</Value>"));
        EdiParser reread = new EdiParser(path);
        assertEquals(describe(parser(dlg).getDoc()), describe(reread.getDoc()));
        // Reading back turns 13 into CR again.
        assertEquals("CR", ((Element) ((Segment) reread.getDoc().getSegList().get(0)).getElementList().get(1)).getElementValue().getValue());
    }

    @Test
    public void aCodeFileThatCannotBeWrittenIsReported() throws Exception
    {
        // as the element value cell opens the code editor
        final edi.CodeEditorDlg ed = new edi.CodeEditorDlg(null, "", "BY", false, "CD.98", new CodeParser(DesignerSettings.getEdiCodeLib()));
        // The chooser answer names a file inside a folder that does not exist, so the write fails.
        answerer.add(DialogWatcher.file(new File(tmp.getRoot(), "none/codes.txt").getPath()));
        SwingUtilities.invokeAndWait(() -> menu(ed, "menu.file.save.codefile"));
        SwingUtilities.invokeAndWait(ed::dispose);
        // The second dialog shown is the file error message.
        assertEquals(Tools.getResString("msg.file.error"), answerer.titles.get(1));
    }

    @Test
    public void unreadableSchemaShowsAnErrorAndLeavesAnEmptyDocument() throws Exception
    {
        File bad = tmp.newFile("bad.ds.xml");
        // The XML stops inside an open Segment, so the schema cannot be read.
        Files.write(bad.toPath(), "<DocumentSchema><Transaction><ID>1</ID><ChildNodes><Segment>".getBytes());
        answerer.add(DialogWatcher.yes());
        EdiParser p = new EdiParser(bad.getPath());
        // Exactly one dialog, the error, is shown; the document keeps ID 1 with no segments and no
        // code found.
        assertEquals(1, answerer.titles.size());
        assertEquals("1", p.getDoc().getID());
        assertEquals(0, p.getDoc().getSegList().size());
        assertFalse(p.foundCode());
    }

    // ------------------------------------------------------------------------------- helpers

    private EditEdiSpecDlg keep(EditEdiSpecDlg d)
    {
        // Returns its argument, so construction and registration for disposal fit in one
        // expression.
        opened.add(d);
        return d;
    }

    /**
     * A bare document with only its standard set, as a new X12 or EDIFACT schema starts.
     */
    private static GxmlDoc doc(String standard)
    {
        GxmlDoc doc = new GxmlDoc();
        doc.setStandard(standard);
        return doc;
    }

    private String copyToRepo(String from, String name) throws Exception
    {
        Files.copy(Paths.get(from), new File(repo, name).toPath());
        // The same reference form the editor and launcher use for repository documents.
        return "xmldb:ref:///" + repo + "/" + name;
    }

    private static EdiParser parser(EditEdiSpecDlg d) { return DialogWatcher.field(d, "docParser"); }

    private static EdiTree tree(EditEdiSpecDlg d) { return DialogWatcher.field(d, "docTree"); }

    private static DJGrid grid(EditEdiSpecDlg d) { return DialogWatcher.field(d, "propGrid"); }

    private static TreePath path(EditEdiSpecDlg d, Object obj)
    {
        // Finds the tree node whose user object is obj and builds the path from the root down to
        // it.
        return new TreePath(DialogWatcher.node(tree(d).getRootNode(), obj).getPath());
    }

    private static void select(final EditEdiSpecDlg d, final Object obj) throws Exception
    {
        // Selecting on the event thread fires the same listeners as a user's selection, so the
        // grid and menus follow it.
        SwingUtilities.invokeAndWait(() -> tree(d).getTree().setSelectionPath(path(d, obj)));
    }

    /** Clicks the menu item labelled by the resource key, as the user does. */
    private static void click(final EditEdiSpecDlg d, final String key) throws Exception
    {
        // The item is found by its displayed text, so a changed resource string changes what is
        // clicked.
        SwingUtilities.invokeAndWait(() -> menu(d.getJMenuBar(), key));
    }

    private static void menu(JDialog d, String key)
    {
        // Library editors and the code editor are separate dialogs with their own menu bars.
        menu(d.getJMenuBar(), key);
    }

    private static void menu(JMenuBar bar, String key)
    {
        // doClick(0) presses the item without holding it down.
        DialogWatcher.menuItem(bar, Tools.getResString(key)).doClick(0);
    }

    /** Types a value into the grid's value column, as the user does. */
    private static void setCell(final EditEdiSpecDlg d, final int row, final String value) throws Exception
    {
        // Column 1 of the grid is the value column.
        SwingUtilities.invokeAndWait(() -> DialogWatcher.setCell(grid(d), row, 1, value));
    }

    private static void comboEdit(final EditEdiSpecDlg d, final int row, final String value) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> DialogWatcher.comboEdit(grid(d), row, value));
    }

    private static void rightClick(final EditEdiSpecDlg d, final int row) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JTable t = grid(d).getTable();
            // The row must be selected before the click, since the dialog acts on the selected
            // row.
            t.setRowSelectionInterval(row, row);
            // A MOUSE_CLICKED event with button 3 at (5, 5) is dispatched to the table, as a right
            // click would arrive.
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, false, MouseEvent.BUTTON3));
        });
    }

    // Answers for the modal dialogs, taken in the order the dialogs show.

    /** Replaces the text from (null: the first text) with to and presses OK (or Yes). */
    private static Consumer<JDialog> text(String from, String to)
    {
        // With from null only the first text component is changed; otherwise each component whose
        // text equals from.
        return d -> {
            for (JTextComponent t : DialogWatcher.all(d, JTextComponent.class))
                if (from == null ? t == DialogWatcher.find(d, JTextComponent.class) : t.getText().equals(from))
                    t.setText(to);
            // Dialogs without an OK button are confirmed with Yes.
            if (!button(d, "button.ok"))
                button(d, "button.yes");
        };
    }

    private static boolean button(JDialog d, String key)
    {
        // Returns false when the dialog has no such button, letting callers try another.
        AbstractButton b = DialogWatcher.button(d, key);
        if (b == null)
            return false;
        b.doClick(0);
        return true;
    }

    /** One line a node, indented by depth: its kind, label and the values the schema keeps. */
    private static String describe(Object o)
    {
        StringBuilder b = new StringBuilder();
        describe(o, "", b);
        return b.toString();
    }

    /**
     * Tree nodes are described by their user objects and children; model objects by their own
     * child lists.
     */
    private static void describe(Object o, String ind, StringBuilder b)
    {
        if (o instanceof DefaultMutableTreeNode)
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) o;
            b.append(ind).append(line(n.getUserObject())).append('\n');
            for (int i = 0; i < n.getChildCount(); i++)
                describe(n.getChildAt(i), ind + " ", b);
            return;
        }
        List<?> kids = new ArrayList<Object>();
        // A List is not printed itself; its items are listed at the same indent.
        if (o instanceof List)
            kids = (List<?>) o;
        else
            b.append(ind).append(line(o)).append('\n');
        // Elements have no children, so the empty list ends the recursion there.
        if (o instanceof GxmlDoc) kids = ((GxmlDoc) o).getSegList();
        else if (o instanceof Loop) kids = ((Loop) o).getSegList();
        else if (o instanceof Segment) kids = ((Segment) o).getElementList();
        else if (o instanceof Composite) kids = ((Composite) o).getElementList();
        for (Object k : kids)
            describe(k, o instanceof List ? ind : ind + " ", b);
    }

    private static String line(Object o)
    {
        if (o instanceof GxmlDoc)
        {
            GxmlDoc g = (GxmlDoc) o;
            // Shows standard, group ID and version after the document's own text; an empty group
            // ID leaves a double space.
            return "Doc " + g + " " + g.getStandard() + " " + g.getGroupID() + " " + g.getVersion();
        }
        if (o instanceof Loop)
        {
            Loop l = (Loop) o;
            return "Loop " + l + " " + l.getSeq() + " " + l.getUsrRequired() + " " + l.getCount();
        }
        if (o instanceof Segment)
        {
            Segment s = (Segment) o;
            return "Seg " + s + " " + s.getSeq() + " " + s.getUsrRequired() + " " + s.getMaxUse();
        }
        if (o instanceof Composite)
            return "Comp " + o + " " + ((Composite) o).getSeq() + " " + ((Composite) o).getUsrRequired();
        Element e = (Element) o;
        String s = "Ele " + e + " " + e.getSeq() + " " + e.getUsrRequired() + " " + e.getDataType() + " " + e.getMinSize() + "-" + e.getMaxSize();
        // The code reference is added only when set.
        if (e.getIdRef().length() > 0)
            s += " " + e.getIdRef();
        // The value, rule flag and description are added only when a value is set, e.g. "=850 Yes
        // PO" on the ST element.
        if (e.getElementValue().getValue().length() > 0)
            s += " =" + e.getElementValue().getValue() + " " + e.getElementValue().getIsRule() + " " + e.getElementValue().getDesc();
        return s;
    }
}

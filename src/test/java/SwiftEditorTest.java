/*
 * Tests the SWIFT schema editor dialog from end to end. Each test builds an EditSwiftSpecDlg over
 * a parser and makes it visible on the Swing event thread through keep. It then drives the dialog
 * through menu clicks, tree selections and grid edits, each run with invokeAndWait. Before each
 * test, setUp installs a temporary workspace whose Repositories.xml points at a temporary
 * repository folder into the DsdLauncher and DJSchemaDesigner statics. Modal dialogs are answered
 * by a DialogWatcher that answer sets up before the action that opens them. Results are compared
 * as indented text from describe, which walks either the document model or the tree nodes, so both
 * can be checked against one expected string.
 */
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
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
import common.Tools;
import swift.Block;
import swift.Choice;
import swift.Delimiter;
import swift.Option;
import swift.Qualifier;
import swift.Repeat;
import swift.SubField;
import swift.SwiftDoc;
import swift.SwiftParser;
import swift.SwiftTree;
import xmldb.RepositoryXmlParser;

/**
 * The SWIFT editor built as DsdLauncher and DJSchemaDesigner build it behind the licence check,
 * driven through its menus, tree and grid; then the parser's nesting rules and error paths.
 */
public class SwiftEditorTest
{
    /**
     * Template read by most tests directly; copyToRepo copies it into the repository when a test
     * needs an xmldb reference path instead.
     */
    private static final String TEMPLATE = "src/test/resources/swift/mt103.ds.xml";

    /** The template as the parser must read it: type, label and, for fields, format, status, sequence. */
    private static final String TEMPLATE_TREE = "SwiftDoc 103\n"
            + " Block 3 O\n  Block 108 O\n   SubField 2!n-MUR seq=1 code=\n  SubField 3!a-Tail seq=2 code=ABC|DEF\n"
            + " Block 4 M\n  Field 20-Reference 4x M 1\n   SubField 4x-Ref seq=1 code=\n"
            + "  Repeat R1 O\n   Choice C1 M\n"
            + "    Field 50A-Account [/3n]CrLf2!a O 2\n     Option\n      Delimiter / 1\n      SubField 3n-Acct seq=2 code=\n"
            + "     Delimiter CrLf 3\n     SubField 2!a-BIC seq=4 code=\n"
            + "    Field 50K-Name 2*2x O 3\n     SubField 2*2x-Lines seq=1 code=\n"
            + "   Field 59-Party [[1!c]PREP]//ACCT M 4\n    Option\n     Option\n      SubField 1!c-Flag seq=1 code=\n"
            + "     Qualifier PREP 2\n    Delimiter // 3\n    Qualifier ACCT 4\n";

    /**
     * Gives each test fresh ws and repo folders and deletes them afterwards, so schemas saved by
     * one test never show up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Repository folder named in the test Repositories.xml; tests build xmldb:ref paths from it
     * and read saved files back out of it.
     */
    private File repo;
    /**
     * Watcher currently replying to modal dialogs; answer finishes the old one before starting a
     * new one, and tearDown finishes the last, so at most one replies at a time.
     */
    private DialogWatcher answerer;
    /**
     * Every dialog made visible through keep, so tearDown can dispose all of them even when a test
     * fails midway.
     */
    private final List<EditSwiftSpecDlg> opened = new ArrayList<EditSwiftSpecDlg>();

    @Before
    public void setUp() throws Exception
    {
        // The workspace file lists one FILESYSTEM repository at repo with MRU 1, so saves and
        // reopens in the tests resolve to this test's folder.
        File ws = tmp.newFolder("ws");
        repo = tmp.newFolder("repo");
        Files.write(new File(ws, "Repositories.xml").toPath(), ("<djrepositories><repository name=\"R\" type=\"FILESYSTEM\""
                + " server=\"\" port=\"\" location=\"" + repo + "\" MRU=\"1\"/></djrepositories>").getBytes());
        // The launcher statics are replaced before every test, so saveDesign and closeDesign see
        // this workspace and start with no open designs left over from an earlier test.
        DsdLauncher.dsdworkspace = ws.getPath();
        DsdLauncher.repositoryparser = new RepositoryXmlParser(ws + "/Repositories.xml", ws.getPath());
        DJSchemaDesigner.openobjmap = new java.util.Hashtable();
        DJSchemaDesigner.opennewvec = new Vector();
    }

    @After
    public void tearDown() throws Exception
    {
        // The watcher is finished first, then each kept dialog is disposed on the event thread, so
        // the next test starts with no watcher running and no dialog open.
        if (answerer != null)
            answerer.finish();
        for (final EditSwiftSpecDlg d : opened)
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { d.dispose(); } });
    }

    // ------------------------------------------------------------------------------------- jobs

    @Test
    public void newSchemaReportsSwiftAndSaveAsWritesASwiftSchemaIntoTheRepository() throws Exception
    {
        // as DsdLauncher.openDesign("", "SWIFT", ws) builds it
        final EditSwiftSpecDlg dlg = keep(new EditSwiftSpecDlg("", "", new SwiftParser(new SwiftDoc()), true, null));
        // For a new empty document, row 2 of the property grid shows the standard.
        assertEquals("SWIFT", grid(dlg).getCellValueAt(2, 1));
        // Insert Block on the root adds one block, and row 0 of its grid is the label, set to 4
        // here.
        click(dlg, "menu.edit.insert.block");
        setCell(dlg, 0, "4");
        parser(dlg).getSchemaProp().setAuthorName("Ann");

        // The save-as text dialog showing Untitled.ds.xml is answered with new.ds.xml; saveDesign
        // runs inside DialogWatcher.call and its result must be TRUE.
        answer("Untitled.ds.xml", "new.ds.xml");
        assertEquals(Boolean.TRUE, DialogWatcher.call(new Callable() { public Object call() { return DsdLauncher.saveDesign(dlg, ""); } }));

        // The saved pathname is the repository reference form, and saving clears the modified
        // flag.
        String path = "xmldb:ref:///" + repo + "/new.ds.xml";
        assertEquals(path, DsdLauncher.getPathname(dlg));
        assertFalse(DsdLauncher.getModified(dlg));
        // Reading the written file back reports schema type 3.
        assertEquals(3, new DesignerLogParser(new File(repo, "new.ds.xml").getPath()).getSchemaType());
        // A null parser with a path makes the dialog load the file; the block keeps label 4 with
        // the default status O, and the root label reads SWIFT?.
        EditSwiftSpecDlg again = keep(new EditSwiftSpecDlg("", path, null, true, null));
        assertEquals("SwiftDoc SWIFT?\n Block 4 O\n", describe(parser(again).getDoc()));
    }

    @Test
    public void templateAndFileOpenShowTheWholeSchemaInTheTree() throws Exception
    {
        // DJSchemaDesigner.newSchema from a template, and DsdLauncher.openDesign of a plain file
        EditSwiftSpecDlg fromTemplate = keep(new EditSwiftSpecDlg("", "", new SwiftParser(TEMPLATE), false, new String[10]));
        EditSwiftSpecDlg fromFile = keep(new EditSwiftSpecDlg("", "", new SwiftParser(TEMPLATE), true, null));
        for (EditSwiftSpecDlg d : new EditSwiftSpecDlg[] { fromTemplate, fromFile })
        {
            assertEquals(Tools.getResString("frame.title.untitled.SWIFT"), d.getTitle());
            assertEquals(TEMPLATE_TREE, describe(tree(d).getRootNode()));
        }
    }

    @Test
    public void treeEditsInsertPasteCopyDeleteUndoAndDeleteAll() throws Exception
    {
        // The indexes follow TEMPLATE_TREE: root child 1 is Block 4, its child 1 is Repeat R1, and
        // R1's child 1 is Field 59.
        EditSwiftSpecDlg dlg = keep(new EditSwiftSpecDlg("", "", new SwiftParser(TEMPLATE), true, null));
        SwiftDoc doc = parser(dlg).getDoc();
        Block b4 = (Block) doc.getFldList().get(1);
        Repeat r1 = (Repeat) b4.getFldList().get(1);
        swift.Field f59 = (swift.Field) r1.getFldList().get(1);

        // copy field 59 and paste it after field 20: a deep copy, shown with its nested options
        select(dlg, f59);
        click(dlg, "menu.edit.copy");
        select(dlg, b4.getFldList().get(0));
        // Pasting with field 20 selected puts the copy right after it, at index 1 of Block 4.
        click(dlg, "menu.edit.paste.fld");
        swift.Field copy = (swift.Field) b4.getFldList().get(1);
        assertNotSame(f59, copy);
        assertEquals(describe(f59), describe(copy));
        ((SubField) ((Option) ((Option) copy.getSubFldList().get(0)).getSubFldList().get(0)).getSubFldList().get(0)).setFormat("9n");
        assertEquals("[[1!c]PREP]//ACCT", f59.getFormat());

        // sub-insert an option into the copy, then a subfield, delimiter and qualifier into that option
        select(dlg, copy);
        click(dlg, "menu.edit.insert.option");
        click(dlg, "menu.edit.insert.optsubfld");
        select(dlg, copy.getSubFldList().get(0));
        click(dlg, "menu.edit.insert.optdlm");
        select(dlg, copy.getSubFldList().get(0));
        click(dlg, "menu.edit.insert.optqlf");
        setCell(dlg, 0, "QQ");
        // The field format is rebuilt from its parts: the new option gives the leading [QQ] group,
        // and the earlier 9n edit now shows inside the nested option.
        assertEquals("[QQ][[9n]PREP]//ACCT", copy.getFormat());

        // a repeat into the block, a sub-choice into it, and a field from the choice's popup and Edit menu
        select(dlg, b4);
        click(dlg, "menu.edit.insert.repeat");
        click(dlg, "menu.edit.insert.subchoice");
        popupClick(dlg, "menu.edit.insert.fld");
        select(dlg, ((Repeat) b4.getFldList().get(0)).getFldList().get(0));
        click(dlg, "menu.edit.insert.fld");
        assertEquals("Repeat R? O\n Choice C? O\n  Field F?  O \n  Field F?  O \n", describe(b4.getFldList().get(0)));
        // Model and tree must still describe identically after all the edits.
        assertEquals(describe(doc), describe(tree(dlg).getRootNode()));

        // delete two nodes at once, undo puts both back where they were, nested options shown
        String before = describe(doc);
        Object outer = f59.getSubFldList().get(0);
        // Block 3 and Field 59's outer option are selected together; the watcher answers any
        // confirmation pane with Yes.
        final TreePath[] both = { new TreePath(node(dlg, doc.getFldList().get(0)).getPath()), new TreePath(node(dlg, outer).getPath()) };
        final SwiftTree t = tree(dlg);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { t.getTree().setSelectionPaths(both); } });
        answer(null, null);
        click(dlg, "menu.edit.del");
        assertEquals(1, doc.getFldList().size());
        assertFalse(f59.getSubFldList().contains(outer));
        // Undo must restore both deleted nodes at their old positions, in the model and in the
        // tree, matching the text taken before the delete.
        click(dlg, "menu.edit.undo");
        assertEquals(before, describe(doc));
        assertEquals(before, describe(tree(dlg).getRootNode()));

        // Delete all empties both the model and the tree and marks the dialog changed.
        click(dlg, "menu.edit.delall");
        assertEquals(0, doc.getFldList().size());
        assertEquals(0, tree(dlg).getRootNode().getChildCount());
        assertTrue(dlg.getIsChanged());
    }

    @Test
    public void gridEditsWriteTheRowShownWithCombosAndTheCodeEditor() throws Exception
    {
        final EditSwiftSpecDlg dlg = keep(new EditSwiftSpecDlg("", "", new SwiftParser(TEMPLATE), true, null));
        Block b4 = (Block) parser(dlg).getDoc().getFldList().get(1);
        Repeat r1 = (Repeat) b4.getFldList().get(1);
        swift.Field f50a = (swift.Field) ((Choice) r1.getFldList().get(0)).getFldList().get(0);
        swift.Field f20 = (swift.Field) b4.getFldList().get(0);

        // a field under a choice shows tag, name, sequence, format and has no status combo
        select(dlg, f50a);
        // A field inside a choice gets 4 grid rows, and row 2 is a plain text editor for the
        // sequence, so typing 9 changes the sequence and leaves the status at O.
        assertEquals(4, grid(dlg).getRowCount());
        assertFalse(((DefaultCellEditor) grid(dlg).getTable().getCellEditor(2, 1)).getComponent() instanceof JComboBox);
        setCell(dlg, 2, "9");
        assertEquals("9", f50a.getSeq());
        assertEquals("O", f50a.getStatus());

        // elsewhere row 2 is the O/M status combo
        select(dlg, f20);
        // Field 20 is not in a choice, so it gets 5 rows, and row 2 is the O/M combo; picking O
        // changes the status and leaves the sequence at 1.
        assertEquals(5, grid(dlg).getRowCount());
        comboEdit(dlg, 2, "O");
        assertEquals("O", f20.getStatus());
        assertEquals("1", f20.getSeq());

        // a delimiter's format is picked from the separators
        select(dlg, f50a.getSubFldList().get(1));
        comboEdit(dlg, 0, "//");
        assertEquals("//", ((Delimiter) f50a.getSubFldList().get(1)).getFormat());
        assertEquals("[/3n]//2!a", f50a.getFormat());

        // a right click on a subfield's code row opens the value editor
        final SubField tail = (SubField) ((Block) parser(dlg).getDoc().getFldList().get(0)).getFldList().get(1);
        select(dlg, tail);
        // The value editor is answered by replacing the text ABC|DEF with XYZ and pressing OK.
        answer("ABC|DEF", "XYZ");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            JTable t = grid(dlg).getTable();
            // Row 3 is selected before the right-button click is dispatched on the table, so the
            // click acts on the code row.
            t.setRowSelectionInterval(3, 3);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, false, MouseEvent.BUTTON3));
        } });
        assertEquals("XYZ", tail.getCode());
        assertTrue(dlg.getIsChanged());
    }

    @Test
    public void saveAndReopenGiveBackWhatWasSavedWithChangedProperties() throws Exception
    {
        // The template is copied into the repository, so saving to this reference path writes the
        // same file that is reopened below.
        final String path = copyToRepo("mt.ds.xml");
        final EditSwiftSpecDlg dlg = keep(new EditSwiftSpecDlg("", path, null, true, null));
        assertEquals(TEMPLATE_TREE, describe(parser(dlg).getDoc()));

        // The properties dialog is answered by changing the title MT103 to MT103b.
        answer("MT103", "MT103b");
        click(dlg, "menu.file.change.prop");
        assertEquals("MT103b", parser(dlg).getSchemaProp().getTitle());
        assertEquals(Boolean.TRUE, DialogWatcher.call(new Callable() { public Object call() { return DsdLauncher.saveDesign(dlg, path); } }));

        // Reopening must give back the same tree, the changed title, the author kept from the
        // file, and version 1.1.
        EditSwiftSpecDlg again = keep(new EditSwiftSpecDlg("", path, null, true, null));
        assertEquals(TEMPLATE_TREE, describe(parser(again).getDoc()));
        assertEquals("MT103b", parser(again).getSchemaProp().getTitle());
        assertEquals("Ann", parser(again).getSchemaProp().getAuthorName());
        assertEquals("1.1", parser(again).getSchemaProp().getVersion());
        // The saved file still reads as schema type 3.
        assertEquals(3, new DesignerLogParser(new File(repo, "mt.ds.xml").getPath()).getSchemaType());
    }

    @Test
    public void createSampleWritesTheMessageFromTheSchema() throws Exception
    {
        EditSwiftSpecDlg dlg = keep(new EditSwiftSpecDlg("", "", new SwiftParser(TEMPLATE), true, null));
        File out = new File(tmp.getRoot(), "sample.txt");
        // The file chooser is answered with sample.txt in the temporary root.
        answer(null, out.getPath());
        click(dlg, "menu.file.create.sample");
        // Each field of block 4 is written on its own CRLF line, and block 4 ends with -}. Values
        // are filled in by format: 2!n becomes 11, 4x becomes XXXX, 3n becomes 111, 2!a becomes AA
        // and 1!c becomes 1. The choice writes only 50A, and the block 3 tail writes ABC.
        assertEquals("{3:{108:11}ABC}{4:\r\n:20:XXXX\r\n:50A:/111\r\nAA\r\n:59:1PREP//ACCT\r\n-}",
                new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void closeAsksToSaveOnlyWhenChanged() throws Exception
    {
        final String path = copyToRepo("mt.ds.xml");
        final EditSwiftSpecDlg unchanged = keep(new EditSwiftSpecDlg("", path, null, true, null));
        // With no change made, closing must raise no dialog at all and still dispose the dialog.
        answer(null, null);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { DsdLauncher.closeDesign(unchanged); } });
        assertTrue(answerer.titles.isEmpty());
        assertFalse(unchanged.isDisplayable());

        final EditSwiftSpecDlg dlg = keep(new EditSwiftSpecDlg("", path, null, true, null));
        // The dialog is registered as open, so closeDesign has an entry to remove.
        DsdLauncher.openobjmap.put(path, dlg);
        select(dlg, ((Block) parser(dlg).getDoc().getFldList().get(0)));
        // Relabelling Block 3 to 2 marks the design modified.
        setCell(dlg, 0, "2");
        assertTrue(DsdLauncher.getModified(dlg));
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { DsdLauncher.closeDesign(dlg); } });
        // Exactly one dialog, the save question answered Yes, appears. Reparsing the file shows
        // Block 2 as the second line, so closing saved the change.
        assertEquals(1, answerer.titles.size());
        assertFalse(dlg.isDisplayable());
        assertFalse(DsdLauncher.openobjmap.containsKey(path));
        assertEquals("Block 2 O", describe(new SwiftParser(path).getDoc()).split("\n")[1].trim());
    }

    // --------------------------------------------------------------------- parser rules

    @Test
    public void parserNestsBlocksOptionsQualifiersAndChoiceFieldsByTheOpenElements()
    {
        // a subfield after a nested block stays in the outer block; a qualifier after a closed
        // inner option goes to the open outer option; fields in a choice keep their own status
        assertEquals(TEMPLATE_TREE, describe(new SwiftParser(TEMPLATE).getDoc()));
    }

    @Test
    public void unreadableSchemaShowsAnErrorAndLeavesAnEmptyDocument() throws Exception
    {
        // One truncated schema and one file that does not exist.
        File bad = tmp.newFile("bad.ds.xml");
        Files.write(bad.toPath(), "<DocumentSchema><Transaction><ID>1</ID>".getBytes());
        for (String f : new String[] { bad.getPath(), new File(tmp.getRoot(), "missing.ds.xml").getPath() })
        {
            // A fresh watcher for each file, so the title count covers only that file's error
            // dialog.
            answer(null, null);
            SwiftParser p = new SwiftParser(f);
            assertEquals(1, answerer.titles.size());
            assertEquals(0, p.getDoc().getFldList().size());
            // Even after the error, the parser leaves an empty document whose standard is SWIFT.
            assertEquals("SWIFT", p.getDoc().getStandard());
        }
    }

    // ------------------------------------------------------------------------------- helpers

    private EditSwiftSpecDlg keep(final EditSwiftSpecDlg d) throws Exception
    {
        // Made visible with invokeAndWait, so the dialog is fully shown before the test drives it.
        opened.add(d);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { d.setVisible(true); } });
        return d;
    }

    private String copyToRepo(String name) throws Exception
    {
        // Returns the xmldb:ref form of the copy, the same form the tests compare against
        // DsdLauncher.getPathname.
        Files.copy(Paths.get(TEMPLATE), new File(repo, name).toPath());
        return "xmldb:ref:///" + repo + "/" + name;
    }

    /**
     * These three helpers read private dialog fields by name through DialogWatcher.field, so
     * renaming docParser, docTree or propGrid breaks them.
     */
    private static SwiftParser parser(EditSwiftSpecDlg d) { return DialogWatcher.field(d, "docParser"); }

    private static SwiftTree tree(EditSwiftSpecDlg d) { return DialogWatcher.field(d, "docTree"); }

    private static DJGrid grid(EditSwiftSpecDlg d) { return DialogWatcher.field(d, "propGrid"); }

    private static DefaultMutableTreeNode node(EditSwiftSpecDlg d, Object obj)
    {
        // Finds the tree node whose user object is obj, starting from the tree's root.
        return DialogWatcher.node(tree(d).getRootNode(), obj);
    }

    private static void select(final EditSwiftSpecDlg d, final Object obj) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            // Replaces the whole selection with this one node's path.
            tree(d).getTree().setSelectionPath(new TreePath(node(d, obj).getPath()));
        } });
    }

    /** Clicks the menu item labelled by the resource key, as the user does. */
    private static void click(final EditSwiftSpecDlg d, String key) throws Exception
    {
        // The label is looked up from the resource key, so the test follows whatever text the menu
        // shows; doClick(0) presses without a visible delay.
        final String label = Tools.getResString(key);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { DialogWatcher.menuItem(d.getJMenuBar(), label).doClick(0); } });
    }

    /** Right-clicks the selected tree node and clicks the popup item labelled by the key. */
    private static void popupClick(final EditSwiftSpecDlg d, String key) throws Exception
    {
        final String label = Tools.getResString(key);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { DialogWatcher.popupClick(d, tree(d).getTree(), label); } });
    }

    /** Types a value into the grid's value column, as the user does. */
    private static void setCell(final EditSwiftSpecDlg d, final int row, final String value) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { DialogWatcher.setCell(grid(d), row, 1, value); } });
    }

    private static void comboEdit(final EditSwiftSpecDlg d, final int row, final String value) throws Exception
    {
        // Chooses value in the combo editor of the grid's value column at row.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { DialogWatcher.comboEdit(grid(d), row, value); } });
    }

    /**
     * Answers the modal dialogs shown from now on: an option pane with Yes, a file chooser with
     * the file named by to, and any other dialog by replacing the text from with to and pressing OK.
     */
    private void answer(String from, String to)
    {
        // The earlier watcher is finished first, so two watchers never reply to the same dialog.
        if (answerer != null)
            answerer.finish();
        answerer = new DialogWatcher(reply(from, to), 30);
    }

    /** An option pane gets Yes, a file chooser the file to, any other dialog to for the text from and OK. */
    private static Consumer<JDialog> reply(String from, String to)
    {
        return d -> {
            JOptionPane pane = DialogWatcher.find(d, JOptionPane.class);
            JFileChooser fc = DialogWatcher.find(d, JFileChooser.class);
            if (pane != null)
            {
                // The Yes answer is stored on the pane, and disposing the dialog ends the modal
                // wait.
                pane.setValue(JOptionPane.YES_OPTION);
                d.dispose();
            }
            else if (fc != null)
            {
                fc.setSelectedFile(new File(to));
                fc.approveSelection();
            }
            else
            {
                // Only text that exactly equals from is replaced; when from is null, equals never
                // matches, so only OK is pressed.
                for (JTextComponent t : DialogWatcher.all(d, JTextComponent.class))
                    if (t.getText().equals(from))
                        t.setText(to);
                AbstractButton b = DialogWatcher.button(d, "button.ok");
                // A dialog without an OK button under that key is left untouched.
                if (b != null)
                    b.doClick(0);
            }
        };
    }

    /** One line a node, indented by depth: its kind, label and the values the schema keeps. */
    private static String describe(Object o)
    {
        StringBuilder b = new StringBuilder();
        describe(o, "", b);
        return b.toString();
    }

    private static void describe(Object o, String ind, StringBuilder b)
    {
        // Model objects of any other kind keep this empty list, so nothing is printed below them.
        List<?> kids = new ArrayList<Object>();
        if (o instanceof DefaultMutableTreeNode)
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) o;
            // Tree nodes print their user object and recurse through the tree's own children, so
            // the same text shows whether the tree mirrors the model.
            b.append(ind).append(line(n.getUserObject())).append('\n');
            for (int i = 0; i < n.getChildCount(); i++)
                describe(n.getChildAt(i), ind + " ", b);
            return;
        }
        b.append(ind).append(line(o)).append('\n');
        if (o instanceof SwiftDoc) kids = ((SwiftDoc) o).getFldList();
        else if (o instanceof Block) kids = ((Block) o).getFldList();
        else if (o instanceof Repeat) kids = ((Repeat) o).getFldList();
        else if (o instanceof Choice) kids = ((Choice) o).getFldList();
        else if (o instanceof swift.Field) kids = ((swift.Field) o).getSubFldList();
        else if (o instanceof Option) kids = ((Option) o).getSubFldList();
        for (Object k : kids)
            describe(k, ind + " ", b);
    }

    private static String line(Object o)
    {
        if (o instanceof Option)
            return "Option";
        // The simple class name plus toString, which gives lines such as Block 4.
        String s = o.getClass().getSimpleName() + " " + o;
        if (o instanceof Block) return s + " " + ((Block) o).getStatus();
        if (o instanceof Repeat) return s + " " + ((Repeat) o).getStatus();
        if (o instanceof Choice) return s + " " + ((Choice) o).getStatus();
        if (o instanceof swift.Field)
        {
            swift.Field f = (swift.Field) o;
            // For example, Field 20-Reference 4x M 1, with format, status and sequence in that
            // order.
            return s + " " + f.getFormat() + " " + f.getStatus() + " " + f.getSeq();
        }
        // An empty code prints as code= with nothing after it.
        if (o instanceof SubField) return s + " seq=" + ((SubField) o).getSeq() + " code=" + ((SubField) o).getCode();
        if (o instanceof Delimiter) return s + " " + ((Delimiter) o).getSeq();
        if (o instanceof Qualifier) return s + " " + ((Qualifier) o).getSeq();
        return s;
    }
}

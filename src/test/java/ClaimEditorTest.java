/*
 * Drives the claim specification editor through its menus, tree and property grid, then checks the
 * claim document it edits by comparing flat text dumps. Each test copies a template into a
 * temporary repository that setUpMainWindow registers, and open builds an EditClaimSpecDlg on it.
 * The test then selects tree nodes, edits grid rows and clicks menu items by resource key. Any
 * modal dialog a click will show is answered by a watcher armed with onDialog, answer or choose
 * before that click. The dump methods turn a document into nested parenthesized values, so whole
 * trees can be compared with CLAIMS or with each other.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import claimform.ClaimDoc;
import claimform.ClaimParser;
import claimform.Detail;
import claimform.Field;
import claimform.Header;
import claimform.Loop;
import claimform.Record;
import claimform.SegLibDlg;
import claimform.Trailer;
import common.DJGrid;
import common.DesignerSettings;
import common.FileInputDlg;
import common.SaveSpecDlg;
import common.Tools;
import common.ValueEditorDlg;
import xmldb.SaveDocumentDlg;

/** The claim form editor built as the main window and the launcher build it. */
public class ClaimEditorTest extends ClaimRenvidorDriver
{
    /**
     * Template that setUp copies into the repository and that some tests also parse directly from
     * disk.
     */
    static final String TEMPLATE = "src/test/resources/claim/hcfa.ds.xml";
    /**
     * Expected dump of the template: the document's own values, then H, D and T, each followed by
     * that section's records. Every node lists its grid values, each ending in a comma, and then
     * its children, so loop L1 holds record CLM and subloop L2.
     */
    static final String CLAIMS = "(NSF,Claim file,HCFA1500,,3.0,"
            + "H(HDR,Header,1,M,1,(HDR01,Type,X(3),M,3,)(HDR02,Sender,X(4),M,4,AB))"
            + "D(L1,Claims,2,M,9,(CLM,Claim,1,M,1,(CLM01,Type,X(3),M,3,)(CLM02,Charge,9(5),O,5,12))"
            + "(L2,Lines,2,O,3,(LIN,Line,1,O,1,(LIN01,Type,X(3),M,3,)(LIN02,Units,9(2),O,2,))))"
            + "T(TRL,Trailer,3,M,1,(TRL01,Type,X(3),M,3,)))";

    /**
     * Gives each test a fresh root folder, deleted afterwards, which holds the workspace's
     * Repositories.xml and the repo folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Folder of the only registered repository; saved documents land here.
     */
    File repo;
    /**
     * Repository reference to the copied template; open registers the editor under this key in
     * openobjmap.
     */
    String path;
    /**
     * Editor under test; each test reassigns it, and tearDown disposes whichever one is left.
     */
    EditClaimSpecDlg dlg;

    @Before
    public void setUp() throws Exception
    {
        repo = tmp.newFolder("repo");
        // Must run before any editor is built, because editors read the main window's static
        // registries.
        setUpMainWindow(tmp.getRoot(), repo);
        Files.copy(new File(TEMPLATE).toPath(), new File(repo, "hcfa.ds.xml").toPath());
        // Saves and reopens in the tests build references the same way: the prefix followed by the
        // absolute file path.
        path = "xmldb:ref:///" + repo + "/hcfa.ds.xml";
    }

    @After
    public void tearDown()
    {
        // Runs even when a test fails, so no editor window is left showing when the next test
        // starts.
        if (dlg != null)
            dlg.dispose();
    }

    /** As DJSchemaDesigner.openSchema opens a repository document. */
    EditClaimSpecDlg open() throws Exception
    {
        edt(() -> {
            // The path makes the editor load its document from the repository, because no parser
            // is passed.
            dlg = new EditClaimSpecDlg("Claims", path, null, false, new String[10]);
            // Registers the editor as the main window does; the exit test checks that closing
            // removes this entry.
            DJSchemaDesigner.openobjmap.put(path, dlg);
        });
        return dlg;
    }

    static ClaimDoc doc(JFrame f)
    {
        // The document is the user object of the root of the first JTree found in the window.
        return (ClaimDoc) ((DefaultMutableTreeNode) find(f.getContentPane(), JTree.class).getModel().getRoot()).getUserObject();
    }

    static String dump(ClaimDoc doc)
    {
        ClaimParser p = new ClaimParser(doc);
        // The document's own dump is "(v1,...,vn,)"; substring drops its outer parentheses but
        // keeps the trailing comma. The section letters follow directly, e.g. "(NSF,Claim
        // file,HCFA1500,,3.0,H...D...T...)". Empty sections give "...,HDT)".
        return "(" + dump(p, doc).substring(1, dump(p, doc).length() - 1) + "H" + dump(p, doc.getHeader().getRecList())
                + "D" + dump(p, doc.getDetail().getRecList()) + "T" + dump(p, doc.getTrailer().getRecList()) + ")";
    }

    /**
     * Children are dumped in list order; an empty list gives "", so an empty section shows only
     * its letter.
     */
    static String dump(ClaimParser p, List kids)
    {
        StringBuilder b = new StringBuilder();
        for (Object k : kids)
            b.append(dump(p, k));
        return b.toString();
    }

    static String dump(ClaimParser p, Object node)
    {
        StringBuilder b = new StringBuilder("(");
        // Column 1 of each grid row holds the value, the same column that edit writes to.
        for (Object[] row : p.getNodeValues(node))
            b.append(row[1]).append(',');
        // Loops and records append their children right after the last comma. A field drops that
        // comma, so the values HDR01,Type,X(3),M,3,"" give "(HDR01,Type,X(3),M,3,)".
        if (node instanceof Loop)
            b.append(dump(p, ((Loop) node).getRecList()));
        else if (node instanceof Record)
            b.append(dump(p, ((Record) node).getFldList()));
        else if (node instanceof Field)
            b.setLength(b.length() - 1);
        return b.append(')').toString();
    }

    @Test
    public void newHcfaAndUb92FromTemplateFromRepositoryAndFromFile() throws Exception
    {
        // Follows the new-schema path of the main window: an empty document with only its standard
        // set.
        for (String std : new String[] {"HCFA1500", "UB92"})
        {
            // DJSchemaDesigner.openNewSchema
            ClaimDoc d = new ClaimDoc();
            d.setStandard(std);
            edt(() -> dlg = new EditClaimSpecDlg("", "", new ClaimParser(d), false, new String[10]));
            // The title of an untitled editor comes from the resource key built from the standard.
            assertEquals(Tools.getResString("frame.title.untitled." + std), dlg.getTitle());
            assertTrue(dump(doc(dlg)).contains("," + std + ","));
            // A new document has three empty sections, so its dump ends with HDT).
            assertTrue(dump(doc(dlg)).endsWith(",HDT)"));
            dlg.dispose();
        }
        // Parser given a relative file path instead of a repository reference.
        edt(() -> dlg = new EditClaimSpecDlg("", "", new ClaimParser(TEMPLATE), false, new String[10]));
        assertEquals(CLAIMS, dump(doc(dlg)));
        dlg.dispose();

        open();
        assertEquals(path, dlg.getDocPath());
        assertEquals(CLAIMS, dump(doc(dlg)));
        dlg.dispose();

        // DsdLauncher.openDesign with a file path
        edt(() -> dlg = new EditClaimSpecDlg("", "", new ClaimParser(new File(TEMPLATE).getAbsolutePath()), true, null));
        assertEquals(CLAIMS, dump(doc(dlg)));
    }

    @Test
    public void editsTheTreeImportsRecordsAndEditsCodeValues() throws Exception
    {
        open();
        ClaimDoc d = doc(dlg);
        ClaimParser p = new ClaimParser(d);
        Header h = d.getHeader();
        select(dlg, h);
        // Inserts a record under the header, names it R0 through grid row 0, then inserts field F0
        // and sets its row 4 (the length column).
        click(dlg, "menu.edit.insert.rec");
        edit(dlg, 0, "R0");
        click(dlg, "menu.edit.insert.fld");
        edit(dlg, 0, "F0");
        edit(dlg, 4, "2");
        // The test expects the inserted record at index 0 of the header, ahead of the template's
        // HDR.
        Record r0 = (Record) h.getRecList().get(0);
        assertEquals("F0", ((Field) r0.getFldList().get(0)).getID());
        select(dlg, r0);
        click(dlg, "menu.edit.copy");
        select(dlg, d.getTrailer());
        // Pasting into the trailer must reproduce every value of the copied record.
        click(dlg, "menu.edit.paste.rec");
        assertEquals(dump(p, r0), dump(p, d.getTrailer().getRecList().get(0)));

        Detail det = d.getDetail();
        select(dlg, det);
        click(dlg, "menu.edit.insert.loop");
        edit(dlg, 0, "L9");
        click(dlg, "menu.edit.insert.subloop");
        click(dlg, "menu.edit.insert.subrec");
        Loop l9 = (Loop) det.getRecList().get(0);
        // Inserted nodes start with placeholder IDs and the values O and 1, as this dump shows.
        assertEquals("(L9,,,O,1,(L?,,,O,1,(R?,,,O,1,)))", dump(p, l9));

        // the record library: the record comes with its fields and their code values
        select(dlg, l9);
        // Armed before the click because the library dialog is modal, so the menu action blocks
        // until the dialog closes; row 1 is picked.
        onDialog(SegLibDlg.class, s -> {
            ((DJGrid) DialogWatcher.field(s, "segGrid")).getTable().setRowSelectionInterval(1, 1);
            button(s.getContentPane(), "button.ok").doClick(0);
        });
        click(dlg, "menu.edit.import.subrec");
        Record clm = (Record) l9.getRecList().get(0);
        assertEquals("CLM", clm.getID());
        // A record imported from the library brings its fields, including their code values and
        // lengths.
        assertEquals("CLM", ((Field) clm.getFldList().get(0)).getCodeValue());
        assertEquals("20", ((Field) clm.getFldList().get(1)).getLength());

        select(dlg, l9);
        click(dlg, "menu.edit.copy");
        select(dlg, det);
        click(dlg, "menu.edit.paste.loop");
        assertEquals(dump(p, l9), dump(p, det.getRecList().get(0)));

        // delete and undo put the loop back where it was
        select(dlg, l9);
        // Confirms the delete prompt that the next click shows.
        answer(JOptionPane.YES_OPTION);
        click(dlg, "menu.edit.del");
        assertFalse(det.getRecList().contains(l9));
        click(dlg, "menu.edit.undo");
        // After undo, the first two detail entries dump the same: the restored loop and the copy
        // pasted earlier.
        assertEquals(dump(p, det.getRecList().get(0)), dump(p, det.getRecList().get(1)));

        // code value editor: a right click on the code value row of a field
        Field f = (Field) r0.getFldList().get(0);
        select(dlg, f);
        // Grid table captured before the right click that opens the code value editor.
        final JTable t = find(dlg.getContentPane(), DJGrid.class).getTable();
        onDialog(ValueEditorDlg.class, v -> {
            find(v.getContentPane(), JTextArea.class).setText("ZZ");
            button(v.getContentPane(), "button.ok").doClick(0);
        });
        edt(() -> {
            // Row 5, column 1 is the code value cell of a field; a button-3 click on it opens the
            // ValueEditorDlg armed above.
            t.setRowSelectionInterval(5, 5);
            t.setColumnSelectionInterval(1, 1);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON3_MASK, 5, 5, 1, false, MouseEvent.BUTTON3));
        });
        assertEquals("ZZ", f.getCodeValue());

        select(dlg, d);
        answer(JOptionPane.YES_OPTION);
        click(dlg, "menu.edit.delall");
        // Deleting everything empties all three sections but keeps the document's own values.
        assertEquals("(NSF,Claim file,HCFA1500,,3.0,HDT)", dump(d));
    }

    @Test
    public void selectsTheRecordLibrary() throws Exception
    {
        // The library setting is persisted by saveSettings, so the finally block restores the old
        // value and saves it again.
        String hcfa = DesignerSettings.getHCFA1500RecLib();
        try
        {
            open();
            Header h = doc(dlg).getHeader();
            onDialog(FileInputDlg.class, s -> {
                set(s, "fileField", "install/libraries/none.dsl.xml");
                press(s, "yesButton");
            });
            click(dlg, "menu.file.select.rec.lib");
            assertEquals("install/libraries/none.dsl.xml", DesignerSettings.getHCFA1500RecLib());
            select(dlg, h);
            final String[] title = new String[1];
            // Matches only a plain JDialog that holds an option pane, and records its title before
            // closing it.
            onDialog(javax.swing.JDialog.class, JOptionPane.class, s -> {
                title[0] = s.getTitle();
                s.dispose();
            });
            click(dlg, "menu.edit.import.rec");
            assertEquals(Tools.getResString("msg.rec.lib"), title[0]);
            // Nothing is imported, so the header still holds only its template record.
            assertEquals(1, h.getRecList().size());

            onDialog(FileInputDlg.class, s -> {
                set(s, "fileField", DesignerSettings.getUB92RecLib());
                press(s, "yesButton");
            });
            click(dlg, "menu.file.select.rec.lib");
            onDialog(SegLibDlg.class, s -> {
                ((DJGrid) DialogWatcher.field(s, "segGrid")).getTable().setRowSelectionInterval(1, 1);
                button(s.getContentPane(), "button.ok").doClick(0);
            });
            click(dlg, "menu.edit.import.rec");
            assertEquals("Bill", ((Record) h.getRecList().get(0)).getName());
        }
        finally
        {
            DesignerSettings.setHCFA1500RecLib(hcfa);
            DesignerSettings.saveSettings();
        }
    }

    @Test
    public void savesReopensSavesAsAndChangesProperties() throws Exception
    {
        open();
        ClaimDoc d = doc(dlg);
        // Subloop L2, second entry of loop L1; its row 4 changes from 3 to 7, and row 5 of field
        // LIN02 gets 42.
        Loop l2 = (Loop) ((Loop) d.getDetail().getRecList().get(0)).getRecList().get(1);
        select(dlg, l2);
        edit(dlg, 4, "7");
        select(dlg, ((Record) l2.getRecList().get(0)).getFldList().get(1));
        edit(dlg, 5, "42");
        // Answers the properties dialog that change.prop shows, renaming the title to Claims2.
        onDialog(SaveSpecDlg.class, s -> {
            set(s, "nameField", "Claims2");
            button(s.getContentPane(), "button.ok").doClick(0);
        });
        click(dlg, "menu.file.change.prop");
        click(dlg, "menu.file.savedoc");
        // Saving clears the editor's changed flag.
        assertFalse(dlg.getIsChanged());

        // Reads the saved file back from the repository to prove the edits were written, not only
        // held in memory.
        ClaimParser back = new ClaimParser(path);
        assertEquals(dump(d), dump(back.getDoc()));
        assertTrue(dump(back.getDoc()).contains("(L2,Lines,2,O,7,"));
        assertEquals("Claims2", back.getSchemaProp().getTitle());
        // The subject keeps the name passed to the editor in open.
        assertEquals("Claims", back.getSchemaProp().getSubject());
        assertEquals("1.1", back.getSchemaProp().getVersion());

        // The save-as dialog writes copy.ds.xml into the same repository.
        onDialog(SaveDocumentDlg.class, s -> {
            set(s, "docnameField", "copy.ds.xml");
            press(s, "saveButton");
        });
        click(dlg, "menu.file.saveasdoc");
        String copy = "xmldb:ref:///" + repo + "/copy.ds.xml";
        assertEquals(copy, dlg.getDocPath());
        assertEquals(dump(d), dump(new ClaimParser(copy).getDoc()));
        // After save-as, the editor is registered under its new reference.
        assertSame(dlg, DJSchemaDesigner.openobjmap.get(copy));
    }

    @Test
    public void createsSampleThroughLoopsAndCloses() throws Exception
    {
        open();
        File sample = new File(tmp.getRoot(), "claims.txt");
        // Approves the chooser that create.sample opens, so the sample goes to a file in the
        // temporary folder.
        choose(sample);
        click(dlg, "menu.file.create.sample");
        // One CRLF-terminated line per record, padded to the field lengths: X(4) "AB" becomes "AB
        // ", 9(5) "12" becomes "00012", and LIN02, which has no code value, is filled with 99.
        assertEquals("HDRAB  \r\nCLM00012\r\nLIN99\r\nTRL\r\n", new String(Files.readAllBytes(sample.toPath())));

        click(dlg, "menu.file.exitwindow");
        assertFalse(dlg.isDisplayable());
        // Closing the window removes its entry from openobjmap.
        assertNull(DJSchemaDesigner.openobjmap.get(path));
    }

    @Test
    public void openingAnotherSchemaLeavesNothingToUndo() throws Exception
    {
        open();
        select(dlg, doc(dlg).getDetail().getRecList().get(0));
        // YES confirms the delete. NO is armed for the next option pane, which the test expects
        // opennewdoc to show before its chooser; watchers take dialogs in the order they were
        // armed.
        answer(JOptionPane.YES_OPTION);
        click(dlg, "menu.edit.del");
        answer(JOptionPane.NO_OPTION);
        choose(new File(TEMPLATE));
        click(dlg, "menu.file.opennewdoc");
        assertEquals(CLAIMS, dump(doc(dlg)));
        // Loading another document must leave no undo step from the deletion in the previous one.
        assertFalse(DialogWatcher.menuItem(dlg.getJMenuBar(), Tools.getResString("menu.edit.undo")).isEnabled());
    }

    @Test
    public void sectionsCannotBeDeleted() throws Exception
    {
        open();
        ClaimDoc d = doc(dlg);
        select(dlg, d.getHeader());
        // Two watchers in order: the first confirms the delete, and the second catches the message
        // pane that refuses it and records its title.
        answer(JOptionPane.YES_OPTION);
        final String[] title = new String[1];
        onDialog(javax.swing.JDialog.class, JOptionPane.class, s -> {
            title[0] = s.getTitle();
            s.dispose();
        });
        click(dlg, "menu.edit.del");
        assertEquals(Tools.getResString("msg.header.node"), title[0]);
        assertEquals(CLAIMS, dump(d));
    }
}

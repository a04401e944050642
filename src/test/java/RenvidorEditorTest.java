/*
 * Tests the Renvidor spec editor dialog. The tests open it empty, from the template, from a
 * repository reference and from a plain file path, then drive tree selection, menu commands and
 * grid edits, and check the resulting document model. Each test first opens the dialog through
 * open(), which registers it in DJSchemaDesigner.openobjmap under the repository path; setUp has
 * already copied the template into a temporary repository. Results are compared through dump,
 * which flattens a node subtree into a nested string, and child, which walks an index path.
 * tearDown disposes whatever dialog the test left open.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JDialog;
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

import common.DJGrid;
import common.SaveSpecDlg;
import common.Tools;
import common.ValueEditorDlg;
import renvidor.Composite;
import renvidor.Element;
import renvidor.Loop;
import renvidor.RenvidorDoc;
import renvidor.RenvidorParser;
import renvidor.Segment;
import xmldb.SaveDocumentDlg;

/** The Renvidor editor built as the main window and the launcher build it. */
public class RenvidorEditorTest extends ClaimRenvidorDriver
{
    static final String TEMPLATE = "src/test/resources/renvidor/order.ds.xml";
    /**
     * ORDER is dump applied to the template. Each parenthesised group holds one node's values
     * followed by its children: HDR holds E1 and composite C1, and C1 holds E2 and E3; loop L1
     * holds segment LIN and nested loop L2, which holds QTY.
     */
    static final String ORDER = "(ORD,Order,RENVIDOR,G1,2.1,(HDR,Header,1,M,1,(E1,Number,1,M,integer,3,F,,)"
            + "(C1,Date,2,C,(E2,Day,1,C,text,2,V,01|first,)(E3,Rate,2,C,decimal,3.1,V,,)))"
            + "(L1,2,C,9,(LIN,Line,1,M,1,(E4,Item,1,M,text,2,V,,))(L2,2,M,2,(QTY,,1,C,5,(E5,Count,1,C,integer,2,V,7,)))))";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File repo;
    /**
     * Repository reference of the copied template; it is both the parser input and the openobjmap
     * key.
     */
    String path;
    EditRenvidorSpecDlg dlg;

    @Before
    public void setUp() throws Exception
    {
        repo = tmp.newFolder("repo");
        setUpMainWindow(tmp.getRoot(), repo);
        // Saves then write to the temporary copy, so the template file under src/test stays as it
        // was.
        Files.copy(new File(TEMPLATE).toPath(), new File(repo, "order.ds.xml").toPath());
        path = "xmldb:ref:///" + repo + "/order.ds.xml";
    }

    @After
    public void tearDown()
    {
        // dlg stays null when a test fails before the dialog is built.
        if (dlg != null)
            dlg.dispose();
    }

    /** As DJSchemaDesigner.openSchema opens a repository document. */
    EditRenvidorSpecDlg open() throws Exception
    {
        edt(() -> {
            // The parser argument is null, so the dialog loads its document from path; the asserts
            // in newFromTemplateFromRepositoryAndFromFile confirm it yields ORDER.
            dlg = new EditRenvidorSpecDlg("Order", path, null, false, new String[10]);
            // Later asserts depend on this entry: save-as must move it to the new key and exit
            // must remove it.
            DJSchemaDesigner.openobjmap.put(path, dlg);
        });
        return dlg;
    }

    static RenvidorDoc doc(JFrame f)
    {
        // The document model is the user object of the root node of the first JTree in the window.
        return (RenvidorDoc) ((DefaultMutableTreeNode) find(f.getContentPane(), JTree.class).getModel().getRoot()).getUserObject();
    }

    static String dump(RenvidorDoc doc)
    {
        return dump(new RenvidorParser(doc), doc);
    }

    static String dump(RenvidorParser p, Object node)
    {
        // row[1] is the value column of each grid row, and each value is followed by a comma.
        // Empty values therefore show as adjacent commas, as in "(E0,,,C,text,4,V,,)".
        StringBuilder b = new StringBuilder("(");
        for (Object[] row : p.getNodeValues(node))
            b.append(row[1]).append(',');
        // Elements have no child list, so they fall through to an empty list and end the
        // recursion.
        List kids = node instanceof RenvidorDoc ? ((RenvidorDoc) node).getSegList()
                : node instanceof Loop ? ((Loop) node).getSegList()
                : node instanceof Segment ? ((Segment) node).getElementList()
                : node instanceof Composite ? ((Composite) node).getElementList() : List.of();
        for (Object k : kids)
            b.append(dump(p, k));
        return b.append(')').toString();
    }

    static Object child(Object parent, int... at)
    {
        Object o = parent;
        // Each index goes down one level. Composite is the fallback cast, so a path that continues
        // past an Element throws ClassCastException. For example, child(d, 0, 3, 0) is the first
        // sub-element of the fourth entry in HDR.
        for (int i : at)
            o = o instanceof RenvidorDoc ? ((RenvidorDoc) o).getSegList().get(i)
                    : o instanceof Loop ? ((Loop) o).getSegList().get(i)
                    : o instanceof Segment ? ((Segment) o).getElementList().get(i) : ((Composite) o).getElementList().get(i);
        return o;
    }

    @Test
    public void newFromTemplateFromRepositoryAndFromFile() throws Exception
    {
        edt(() -> dlg = new EditRenvidorSpecDlg("", "", new RenvidorParser(new RenvidorDoc()), false, new String[10]));
        assertEquals(Tools.getResString("frame.title.untitled.RENVIDOR"), dlg.getTitle());
        assertEquals(0, doc(dlg).getSegList().size());
        dlg.dispose();

        edt(() -> dlg = new EditRenvidorSpecDlg("", "", new RenvidorParser(TEMPLATE), false, new String[10]));
        assertEquals(ORDER, dump(doc(dlg)));
        dlg.dispose();

        open();
        assertEquals(path, dlg.getDocPath());
        assertEquals(ORDER, dump(doc(dlg)));
        dlg.dispose();

        // DsdLauncher.openDesign with a file path
        edt(() -> dlg = new EditRenvidorSpecDlg("", "", new RenvidorParser(new File(TEMPLATE).getAbsolutePath()), true, null));
        assertEquals(ORDER, dump(doc(dlg)));
    }

    @Test
    public void editsTheTreeAndTheGrid() throws Exception
    {
        open();
        RenvidorDoc d = doc(dlg);
        Segment hdr = (Segment) child(d, 0);
        select(dlg, hdr);
        click(dlg, "menu.edit.insert.element");
        // The number given to edit is the grid row. Row 0 holds the ID and row 5 the length, as
        // the dump below shows.
        edit(dlg, 0, "E0");
        edit(dlg, 5, "4");
        assertEquals("(E0,,,C,text,4,V,,)", dump(new RenvidorParser(d), child(d, 0, 0)));
        select(dlg, hdr);
        click(dlg, "menu.edit.insert.composite");
        edit(dlg, 0, "C0");
        // The new composite is inserted at index 0, ahead of E0.
        click(dlg, "menu.edit.insert.subelement");
        edit(dlg, 0, "S0");
        assertEquals("(C0,,,O,(S0,,,C,text,1,V,,))", dump(new RenvidorParser(d), child(d, 0, 0)));

        select(dlg, hdr);
        click(dlg, "menu.edit.copy");
        Loop l1 = (Loop) child(d, 1);
        select(dlg, l1);
        click(dlg, "menu.edit.paste.subseg");
        assertEquals(dump(new RenvidorParser(d), hdr), dump(new RenvidorParser(d), child(d, 1, 0)));
        // Paste inserts a copy rather than the copied segment itself: its dump is equal, but it is
        // a different object.
        assertNotSame(hdr, child(d, 1, 0));
        select(dlg, l1);
        click(dlg, "menu.edit.insert.subloop");
        edit(dlg, 0, "L9");
        click(dlg, "menu.edit.insert.subseg");
        assertEquals("(L9,,C,1,(S?,,,C,1,))", dump(new RenvidorParser(d), child(d, 1, 0)));

        // delete and undo put the element back where it was
        Object e1 = child(d, 0, 2);
        select(dlg, e1);
        // The answer is set up before the click that asks for confirmation.
        answer(JOptionPane.YES_OPTION);
        click(dlg, "menu.edit.del");
        assertEquals(3, hdr.getElementList().size());
        click(dlg, "menu.edit.undo");
        assertEquals("(E1,Number,1,M,integer,3,F,,)", dump(new RenvidorParser(d), child(d, 0, 2)));

        // value editor: a right click on the value row
        select(dlg, child(d, 0, 3, 0));
        final JTable t = find(dlg.getContentPane(), DJGrid.class).getTable();
        onDialog(ValueEditorDlg.class, v -> {
            find(v.getContentPane(), JTextArea.class).setText("02|second");
            button(v.getContentPane(), "button.ok").doClick(0);
        });
        edt(() -> {
            t.setRowSelectionInterval(7, 7);
            t.setColumnSelectionInterval(1, 1);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON3_MASK, 5, 5, 1, false, MouseEvent.BUTTON3));
        });
        assertEquals("02|second", ((Element) child(d, 0, 3, 0)).getValue());

        select(dlg, d);
        answer(JOptionPane.YES_OPTION);
        click(dlg, "menu.edit.delall");
        assertEquals(0, d.getSegList().size());
        assertTrue(dlg.getIsChanged());
    }

    @Test
    public void savesReopensSavesAsAndChangesProperties() throws Exception
    {
        open();
        RenvidorDoc d = doc(dlg);
        select(dlg, child(d, 1));
        edit(dlg, 3, "12");
        // E3 gets a value containing & and <, so the reload comparison below checks that these
        // characters survive the round trip through XML.
        select(dlg, child(d, 0, 1, 1));
        edit(dlg, 7, "5|five & <six>");
        onDialog(SaveSpecDlg.class, s -> {
            set(s, "nameField", "Order2");
            set(s, "subjField", "New subject");
            button(s.getContentPane(), "button.ok").doClick(0);
        });
        // Author and version are not entered in this dialog, yet the asserts below expect them
        // after reload.
        click(dlg, "menu.file.change.prop");
        click(dlg, "menu.file.savedoc");
        assertFalse(dlg.getIsChanged());

        RenvidorParser back = new RenvidorParser(path);
        assertEquals(dump(d), dump(back.getDoc()));
        assertEquals("12", ((Loop) child(back.getDoc(), 1)).getCount());
        assertEquals("Order2", back.getSchemaProp().getTitle());
        assertEquals("New subject", back.getSchemaProp().getSubject());
        assertEquals("Ann", back.getSchemaProp().getAuthorName());
        assertEquals("1.1", back.getSchemaProp().getVersion());

        // The save-as dialog is answered before the menu click that shows it.
        onDialog(SaveDocumentDlg.class, s -> {
            set(s, "docnameField", "copy.ds.xml");
            press(s, "saveButton");
        });
        click(dlg, "menu.file.saveasdoc");
        String copy = "xmldb:ref:///" + repo + "/copy.ds.xml";
        assertEquals(copy, dlg.getDocPath());
        assertEquals(dump(d), dump(new RenvidorParser(copy).getDoc()));
        // Save-as moves the openobjmap entry from the old key to the new path.
        assertSame(dlg, DJSchemaDesigner.openobjmap.get(copy));
        assertNull(DJSchemaDesigner.openobjmap.get(path));
    }

    @Test
    public void createsSampleAndCloses() throws Exception
    {
        open();
        File sample = new File(tmp.getRoot(), "order.txt");
        choose(sample);
        click(dlg, "menu.file.create.sample");
        // The expected text comes from the template's element lengths and values, so changing the
        // template changes it.
        assertEquals("HDR=999+01:8880'LIN=XX'QTY=7'", new String(Files.readAllBytes(sample.toPath())));

        click(dlg, "menu.file.exitwindow");
        assertFalse(dlg.isDisplayable());
        assertNull(DJSchemaDesigner.openobjmap.get(path));
    }

    @Test
    public void gridRulesForRequirementAndCounts() throws Exception
    {
        open();
        RenvidorDoc d = doc(dlg);
        Element e1 = (Element) child(d, 0, 0);
        select(dlg, e1);
        // Lowering E1 from M to C asks for confirmation: NO keeps M and YES applies C.
        answer(JOptionPane.NO_OPTION);
        edit(dlg, 3, "C");
        assertEquals('M', e1.getRequired());
        answer(JOptionPane.YES_OPTION);
        edit(dlg, 3, "C");
        assertEquals('C', e1.getRequired());

        select(dlg, child(d, 1));
        edit(dlg, 2, "M");
        edit(dlg, 3, "0");
        // Setting the loop to M with a count of 0 leaves the count at 1, so the dump begins
        // "(L1,2,M,1,".
        assertEquals("(L1,2,M,1,", dump(new RenvidorParser(d), child(d, 1)).substring(0, 10));
        select(dlg, child(d, 0));
        edit(dlg, 4, ">10");
        assertEquals(">10", ((Segment) child(d, 0)).getMaxUse());
        // An invalid max use gives "1" rather than keeping the earlier ">10".
        edit(dlg, 4, "x");
        assertEquals("1", ((Segment) child(d, 0)).getMaxUse());
    }

    @Test
    public void openNewAcceptsOnlyRenvidorFilesAndBadFilesShowAnError() throws Exception
    {
        open();
        // A claim schema is refused; OK dismisses the message and the dialog keeps its current
        // path.
        File claim = new File("src/test/resources/claim/hcfa.ds.xml").getAbsoluteFile();
        choose(claim);
        answer(JOptionPane.OK_OPTION);
        click(dlg, "menu.file.opennewdoc");
        assertEquals(path, dlg.getDocPath());

        Element e1 = (Element) child(doc(dlg), 0, 0);
        select(dlg, e1);
        edit(dlg, 1, "Renamed");
        // Answering NO discards the rename: the reloaded dump still equals ORDER.
        answer(JOptionPane.NO_OPTION);
        choose(new File(TEMPLATE).getAbsoluteFile());
        click(dlg, "menu.file.opennewdoc");
        // A file opened outside the repository leaves the document path empty, and the dialog is
        // recorded in opennewvec.
        assertEquals("", dlg.getDocPath());
        assertEquals(ORDER, dump(doc(dlg)));
        assertTrue(DJSchemaDesigner.opennewvec.contains(dlg));

        File bad = tmp.newFile("bad.ds.xml");
        // The XML is cut off inside an open Loop, so parsing fails partway.
        Files.write(bad.toPath(), "<DocumentSchema><Transaction><ID>X</ID><ChildNodes><Loop>".getBytes());
        final String[] title = new String[1];
        onDialog(JDialog.class, v -> {
            title[0] = v.getTitle();
            v.dispose();
        });
        RenvidorParser p = new RenvidorParser(bad.getPath());
        assertEquals("SAXParseException in RenvidorParser", title[0]);
        // Parsing reports the SAX error in a dialog but still returns a document whose ID was read
        // before the failure.
        assertEquals("X", p.getDoc().getID());
    }
}

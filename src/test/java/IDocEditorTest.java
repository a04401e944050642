/*
 * Tests the IDoc spec editor, EditIDocSpecDlg, built three ways: from a parser on a definition
 * file, from a parser on an XSD, or from a repository reference with no parser. setUp gives each
 * test a fresh workspace holding a copy of the XSD as orders.ds.xml. The tests drive the editor
 * through FixIDocDriver: they select tree nodes, run menu commands, edit cells and press buttons.
 * They then check the tree, the parser model behind it, and the documents written back to the
 * repository.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import common.SaveSpecDlg;
import common.SchemaProp;
import common.Tools;
import idoc.Element;
import idoc.IDocXSchemaParser;
import idoc.Segment;
import xmldb.SaveDocumentDlg;

/** IDoc editor, built as DsdLauncher and the main window build it. */
public class IDocEditorTest
{
    private static final String DEF = "src/test/resources/idoc/orders.def";
    private static final String XSD = "src/test/resources/idoc/orders.xsd";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File repo;
    private String path;

    @Before
    public void setUp() throws Exception
    {
        repo = FixIDocDriver.workspace(tmp.getRoot());
        Files.copy(new File(XSD).toPath(), new File(repo, "orders.ds.xml").toPath());
        path = FixIDocDriver.ref(repo, "orders.ds.xml");
    }

    /**
     * Joins the children's toString values with commas, for example "E1HEAD-Header,E1NEW". It
     * returns an empty string for a leaf.
     */
    private static String children(DefaultMutableTreeNode node)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < node.getChildCount(); i++)
            buf.append(i > 0 ? "," : "").append(node.getChildAt(i));
        return buf.toString();
    }

    /** Same nodes with the same properties and values, in the same order. */
    private static void assertSameTree(IDocXSchemaParser p, Vector a, Vector b)
    {
        // The size check comes first, so the index loop can never run past the end of b.
        assertEquals(a.size(), b.size());
        for (int i = 0; i < a.size(); i++)
        {
            assertEquals(Arrays.deepToString(p.getNodeValues(a.get(i))), Arrays.deepToString(p.getNodeValues(b.get(i))));
            if (a.get(i) instanceof Segment)
                assertSameTree(p, ((Segment) a.get(i)).getElementList(), ((Segment) b.get(i)).getElementList());
            else
                assertEquals(Arrays.deepToString(((Element) a.get(i)).getValueData()),
                        Arrays.deepToString(((Element) b.get(i)).getValueData()));
        }
    }

    /**
     * Each test fails after 60 seconds instead of running without end.
     */
    @Test(timeout = 60000)
    public void newSchemaFromDefinitionAndSchemaAndOpenSaved()
    {
        EditIDocSpecDlg fromDef = new EditIDocSpecDlg("", "", new IDocXSchemaParser(DEF), true, null);
        // The definition file gives three top-level nodes, the control record among them, while
        // the XSD gives only the E1HEAD header.
        assertEquals("EDI_DC-Control Record,E1HEAD-Type Definition: E2HEAD,E1ITEM-Type Definition: E2ITEM",
                children(FixIDocDriver.root(fromDef)));
        EditIDocSpecDlg fromXsd = new EditIDocSpecDlg("", "", new IDocXSchemaParser(XSD), true, null);
        assertEquals("E1HEAD-Header", children(FixIDocDriver.root(fromXsd)));
        EditIDocSpecDlg opened = new EditIDocSpecDlg("", path, null, true, null);
        // The saved copy, opened through the repository reference, must show the header's own
        // child, the ACTION element.
        assertEquals("ACTION-Action code", children((DefaultMutableTreeNode) FixIDocDriver.root(opened).getChildAt(0)));
    }

    @Test(timeout = 60000)
    public void editsTheTreeAndTheValues()
    {
        EditIDocSpecDlg dlg = new EditIDocSpecDlg("", path, null, true, null);
        FixIDocDriver.select(dlg, 0);
        FixIDocDriver.menu(dlg, "menu.edit.insert.seg");
        // The new segment is named E1NEW. Then a subsegment is added, and an element named QTY is
        // inserted in the second top-level node, copied and pasted.
        FixIDocDriver.edit(dlg, 0, 0, 1, "E1NEW");
        FixIDocDriver.menu(dlg, "menu.edit.insert.subseg");
        FixIDocDriver.select(dlg, 1);
        FixIDocDriver.menu(dlg, "menu.edit.insert.element");
        FixIDocDriver.edit(dlg, 0, 0, 1, "QTY");
        FixIDocDriver.menu(dlg, "menu.edit.copy");
        FixIDocDriver.select(dlg, 1);
        FixIDocDriver.select(dlg, 1, 0);
        FixIDocDriver.menu(dlg, "menu.edit.paste.element");
        assertEquals("E1HEAD-Header,E1NEW", children(FixIDocDriver.root(dlg)));
        // The parser's element list, read from the private docParser field, must match the tree,
        // so the edits reached the model and not only the view.
        assertEquals("[E1HEAD-Header, E1NEW]", ((IDocXSchemaParser) DialogWatcher.field(dlg, "docParser")).getElementList().toString());
        assertEquals("QTY,QTY,E?", children((DefaultMutableTreeNode) FixIDocDriver.root(dlg).getChildAt(1)));

        // 0 is JOptionPane's YES_OPTION, so the delete and delete-all confirmations below are
        // answered Yes until stop.
        DialogWatcher yes = new DialogWatcher(0);
        FixIDocDriver.select(dlg, 1, 2);
        FixIDocDriver.menu(dlg, "menu.edit.del");
        assertEquals("QTY,QTY", children((DefaultMutableTreeNode) FixIDocDriver.root(dlg).getChildAt(1)));
        // Undo must put the deleted E? node back in its old third place.
        FixIDocDriver.menu(dlg, "menu.edit.undo");
        assertEquals("QTY,QTY,E?", children((DefaultMutableTreeNode) FixIDocDriver.root(dlg).getChildAt(1)));

        // The selected ACTION element starts with the single value row [001, Change]. Add appends
        // a row that is given the code 002.
        Element action = (Element) FixIDocDriver.select(dlg, 0, 0);
        FixIDocDriver.button(dlg.getContentPane(), Tools.getResString("button.add")).doClick(0);
        FixIDocDriver.edit(dlg, 1, 1, 0, "002");
        assertEquals("[[001, Change], [002, ]]", Arrays.deepToString(action.getValueData()));
        FixIDocDriver.edit(dlg, 1, 0, 1, "Change");
        // After Remove the table holds only [002, ], so the first row was the one removed.
        FixIDocDriver.button(dlg.getContentPane(), Tools.getResString("button.remove")).doClick(0);
        assertEquals("[[002, ]]", Arrays.deepToString(action.getValueData()));
        FixIDocDriver.button(dlg.getContentPane(), Tools.getResString("button.remove.all")).doClick(0);
        assertEquals(0, action.getValueList().size());

        // Delete-all leaves the root with no children.
        FixIDocDriver.menu(dlg, "menu.edit.delall");
        yes.stop();
        assertEquals(0, FixIDocDriver.root(dlg).getChildCount());
    }

    @Test(timeout = 60000)
    public void saveAndSaveAsGiveBackTheDefinitionAndProperties()
    {
        IDocXSchemaParser def = new IDocXSchemaParser(DEF);
        EditIDocSpecDlg dlg = new EditIDocSpecDlg("", "", def, true, null);
        // The reply is registered before the menu command that opens the properties dialog. The
        // driver fills the named fields and presses OK.
        FixIDocDriver.answer(SaveSpecDlg.class, "button.ok", "nameField", "Orders", "authorField", "Ann", "descField", "Desc");
        FixIDocDriver.menu(dlg, "menu.file.change.prop");
        FixIDocDriver.answer(SaveDocumentDlg.class, "button.ok", "docnameField", "def.ds.xml");
        FixIDocDriver.menu(dlg, "menu.file.savedoc");
        FixIDocDriver.answer(SaveDocumentDlg.class, "button.ok", "docnameField", "copy.ds.xml");
        FixIDocDriver.menu(dlg, "menu.file.saveasdoc");
        // Both the saved and the saved-as documents are parsed again from the repository. Each
        // must keep the definition's tree and the entered properties.
        for (String doc : new String[] {"def.ds.xml", "copy.ds.xml"})
        {
            IDocXSchemaParser again = new IDocXSchemaParser(FixIDocDriver.ref(repo, doc));
            assertSameTree(def, def.getElementList(), again.getElementList());
            SchemaProp prop = again.getSchemaProp();
            assertEquals("Orders", prop.getTitle());
            assertEquals("Ann", prop.getAuthorName());
            // The trading partner stays empty because the dialog reply never filled that field.
            assertEquals("", prop.getTradingPartner());
            assertEquals("Desc", prop.getDescription());
            assertEquals(def.getSchemaProp().getIndustryType(), prop.getIndustryType());
        }
        // The dialog is registered in openobjmap under its document path, so closing the window
        // must remove that entry.
        DsdLauncher.openobjmap.put(dlg.getDocPath(), dlg);
        FixIDocDriver.menu(dlg, "menu.file.exitwindow");
        assertFalse(DsdLauncher.openobjmap.containsKey(dlg.getDocPath()));
    }
}

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import common.SaveSpecDlg;
import common.SchemaProp;
import common.ValueEditorDlg;
import fix.flatfile.FIXDoc;
import fix.flatfile.FIXFlatParser;
import fix.flatfile.Field;
import fix.flatfile.Group;
import xmldb.SaveDocumentDlg;

/** FIX tag=value editor, built as DsdLauncher builds it. */
public class FixFlatEditorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File repo;
    private String path;

    @Before
    public void setUp() throws Exception
    {
        repo = FixIDocDriver.workspace(tmp.getRoot());
        Files.copy(new File("src/test/resources/fix/order.ds.xml").toPath(), new File(repo, "order.ds.xml").toPath());
        path = FixIDocDriver.ref(repo, "order.ds.xml");
    }

    private static String children(DefaultMutableTreeNode node)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < node.getChildCount(); i++)
            buf.append(node.getChildAt(i)).append(' ');
        return buf.toString().trim();
    }

    @Test(timeout = 60000)
    public void newSchemaFromNothingFromTemplateAndFromRepository()
    {
        EditFIXFlatSpecDlg blank = new EditFIXFlatSpecDlg("", "", new FIXFlatParser(new FIXDoc()), true, null);
        assertEquals(0, FixIDocDriver.root(blank).getChildCount());
        // closing it with yes to saving, then cancelling the save, keeps it open
        DsdLauncher.opennewvec.add(blank);
        FixIDocDriver.answer(javax.swing.JDialog.class, null);
        FixIDocDriver.answer(SaveDocumentDlg.class, "button.cancel");
        FixIDocDriver.menu(blank, "menu.file.exitwindow");
        assertTrue(DsdLauncher.opennewvec.remove(blank));
        String template = "src/test/resources/fix/order.ds.xml";
        EditFIXFlatSpecDlg fromTemplate = new EditFIXFlatSpecDlg("", "", new FIXFlatParser(template), true, null);
        assertEquals("8-BeginString 54-Side Group 10-CheckSum", children(FixIDocDriver.root(fromTemplate)));
        EditFIXFlatSpecDlg opened = new EditFIXFlatSpecDlg("", path, null, true, null);
        assertEquals("8-BeginString 54-Side Group 10-CheckSum", children(FixIDocDriver.root(opened)));
        assertFalse(opened.getIsChanged());
    }

    @Test(timeout = 60000)
    public void editsTheTreeAndTheGrid()
    {
        EditFIXFlatSpecDlg dlg = new EditFIXFlatSpecDlg("", path, null, true, null);
        FixIDocDriver.select(dlg, 1);
        FixIDocDriver.menu(dlg, "menu.edit.insert.fld");
        FixIDocDriver.edit(dlg, 0, 0, 1, "38");
        FixIDocDriver.edit(dlg, 0, 2, 1, "Qty");
        FixIDocDriver.menu(dlg, "menu.edit.copy");
        FixIDocDriver.select(dlg, 1);
        FixIDocDriver.select(dlg, 2);
        FixIDocDriver.menu(dlg, "menu.edit.paste.fld");
        FixIDocDriver.menu(dlg, "menu.edit.insert.group");
        assertEquals("8-BeginString 54-Side 38 38 Group Group 10-CheckSum", children(FixIDocDriver.root(dlg)));
        Field copy = (Field) FixIDocDriver.select(dlg, 3);
        assertEquals("Qty", copy.getFormat());

        FixIDocDriver.answer(ValueEditorDlg.class, "button.ok", "valueField", "1=Buy");
        FixIDocDriver.edit(dlg, 0, 4, 1, "");
        javax.swing.JTable grid = FixIDocDriver.find(dlg.getContentPane(), javax.swing.JTable.class);
        for (java.awt.event.MouseListener l : grid.getMouseListeners())
            l.mouseClicked(new java.awt.event.MouseEvent(grid, java.awt.event.MouseEvent.MOUSE_CLICKED, 0,
                    java.awt.event.InputEvent.META_MASK, 1, 1, 1, false));
        assertEquals("1=Buy", copy.getValue());

        DialogWatcher yes = new DialogWatcher(JOptionPane.YES_OPTION);
        FixIDocDriver.select(dlg, 5);
        FixIDocDriver.menu(dlg, "menu.edit.del");
        assertEquals("8-BeginString 54-Side 38 38 Group 10-CheckSum", children(FixIDocDriver.root(dlg)));
        FixIDocDriver.menu(dlg, "menu.edit.undo");
        assertEquals("78-NoAllocs", ((Group) FixIDocDriver.select(dlg, 5)).getField().toString());
        FixIDocDriver.menu(dlg, "menu.edit.delall");
        yes.stop();
        assertEquals(0, FixIDocDriver.root(dlg).getChildCount());
        assertTrue(dlg.getIsChanged());
    }

    @Test(timeout = 60000)
    public void saveAndSaveAsGiveBackGroupsAndValuesWithChangedProperties() throws Exception
    {
        EditFIXFlatSpecDlg dlg = new EditFIXFlatSpecDlg("", path, null, true, null);
        FixIDocDriver.select(dlg, 2, 0);
        FixIDocDriver.edit(dlg, 0, 4, 1, "3");
        FixIDocDriver.answer(SaveSpecDlg.class, "button.ok", "descField", "Changed");
        FixIDocDriver.menu(dlg, "menu.file.change.prop");
        FixIDocDriver.menu(dlg, "menu.file.savedoc");

        FixIDocDriver.answer(SaveDocumentDlg.class, "button.ok", "docnameField", "copy.ds.xml");
        FixIDocDriver.menu(dlg, "menu.file.saveasdoc");
        for (String doc : new String[] {path, FixIDocDriver.ref(repo, "copy.ds.xml")})
        {
            EditFIXFlatSpecDlg again = new EditFIXFlatSpecDlg("", doc, null, true, null);
            DefaultMutableTreeNode root = FixIDocDriver.root(again);
            assertEquals("NewOrderSingle", ((FIXDoc) root.getUserObject()).getName());
            assertEquals("8-BeginString 54-Side Group 10-CheckSum", children(root));
            assertEquals("1=Buy|2=Sell", ((Field) FixIDocDriver.select(again, 1)).getValue());
            Group group = (Group) FixIDocDriver.select(again, 2);
            assertEquals("3", group.getField().getValue());
            assertEquals("NumInGroup", group.getField().getFormat());
            assertEquals("79-AllocAccount", group.getSequence().getFldList().get(0).toString());
        }
        SchemaProp prop = new FIXFlatParser(path).getSchemaprop();
        assertEquals("Changed", prop.getDescription());
        assertEquals("Ann", prop.getAuthorName());
        assertEquals("1.1", prop.getVersion());
        assertEquals(FixIDocDriver.ref(repo, "copy.ds.xml"), dlg.getDocPath());
    }

    @Test(timeout = 60000)
    public void changedPropertiesCountAndAFailedSaveLeavesTheSchemaChanged() throws Exception
    {
        final EditFIXFlatSpecDlg dlg = new EditFIXFlatSpecDlg("", path, null, true, null);
        FixIDocDriver.answer(SaveSpecDlg.class, "button.ok", "descField", "Buy & Sell <now>", "authorField", "");
        FixIDocDriver.menu(dlg, "menu.file.change.prop");
        assertTrue(dlg.getIsChanged());

        // without an author the save asks again; closing that dialog writes nothing
        DialogWatcher close = new DialogWatcher(JOptionPane.CLOSED_OPTION);
        assertEquals(Boolean.FALSE, DialogWatcher.call(() -> DsdLauncher.saveDesign(dlg, path)));
        close.finish();
        assertTrue(dlg.getIsChanged());
        assertEquals("Ann", new FIXFlatParser(path).getSchemaprop().getAuthorName());

        FixIDocDriver.answer(SaveSpecDlg.class, "button.ok", "authorField", "Bob");
        FixIDocDriver.menu(dlg, "menu.file.change.prop");
        assertEquals(Boolean.TRUE, DialogWatcher.call(() -> DsdLauncher.saveDesign(dlg, path)));
        assertFalse(dlg.getIsChanged());
        assertEquals("Buy & Sell <now>", new FIXFlatParser(path).getSchemaprop().getDescription());
    }

    @Test(timeout = 60000)
    public void createsSampleMessageAndCloses() throws Exception
    {
        EditFIXFlatSpecDlg dlg = new EditFIXFlatSpecDlg("", path, null, true, null);
        DsdLauncher.openobjmap.put(path, dlg);
        File sample = new File(tmp.getRoot(), "order.txt");
        FixIDocDriver.answer(javax.swing.JDialog.class, null, sample.getPath());
        FixIDocDriver.menu(dlg, "menu.file.create.sample");
        assertEquals("8=FIX.4.3\u000154=M\u000178=1\u000179=ABCD1234\u000110=017\u0001",
                new String(Files.readAllBytes(sample.toPath())));
        FixIDocDriver.menu(dlg, "menu.file.exitwindow");
        assertFalse(DsdLauncher.openobjmap.containsKey(path));
    }
}

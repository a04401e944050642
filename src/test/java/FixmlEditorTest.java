/*
 * Runs the FIXML editor dialog on a schema copied into a temporary repository and checks its tree
 * after opening, importing, inserting, renaming, deleting and saving. Each test queues
 * FixIDocDriver.answer calls for the dialogs a step will open, then clicks a menu item or edits
 * the grid. It compares the tree, flattened by tree() into names with their children in
 * parentheses, against an expected string.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import common.FileInputDlg;
import common.SaveSpecDlg;
import common.SchemaProp;
import common.ValueEditorDlg;
import fix.fixml.Attribute;
import fix.fixml.ElementTableDlg;
import fix.fixml.FIXMLMessage;
import fix.fixml.FIXMLParser;
import xmldb.SaveDocumentDlg;

/** FIXML editor, built as DsdLauncher builds it. */
public class FixmlEditorTest
{
    /**
     * The template schema; FixmlParserTest reads the same file and expects schema version 1.2 and
     * message version 4.4.
     */
    private static final String MASTER = "src/test/resources/fix/order.fixml.xsd";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File repo;
    private String path;

    /**
     * A new temporary folder per test, so each test opens an untouched order.ds.xml.
     */
    @Before
    public void setUp() throws Exception
    {
        repo = FixIDocDriver.workspace(tmp.getRoot());
        Files.copy(new File(MASTER).toPath(), new File(repo, "order.ds.xml").toPath());
        path = FixIDocDriver.ref(repo, "order.ds.xml");
    }

    /**
     * Gives the node's toString with its children space-separated in parentheses, and no
     * parentheses for a leaf. For example, a Header with one Sequence holding Sender gives
     * Header(Sequence(Sender)).
     */
    private static String tree(DefaultMutableTreeNode node)
    {
        StringBuffer buf = new StringBuffer(node.toString());
        if (node.getChildCount() > 0)
        {
            buf.append('(');
            for (int i = 0; i < node.getChildCount(); i++)
                buf.append(i > 0 ? " " : "").append(tree((DefaultMutableTreeNode) node.getChildAt(i)));
            buf.append(')');
        }
        return buf.toString();
    }

    /**
     * The template's tree: the Header's sequence holds Sender, and the single message Order holds
     * Kind and a sequence with Side.
     */
    private static final String ORDER = "FIXMLMessage(Header(Sequence(Sender)) ApplicationMessage(Choice(Order(Kind Sequence(Side)))))";

    /**
     * The 60-second timeout fails a test whose modal dialog no queued answer closes, so the run
     * does not hang.
     */
    @Test(timeout = 60000)
    public void newSchemaFromNothingFromTemplateAndFromRepository()
    {
        // An empty FIXMLMessage gives only the two fixed children, with nothing under them.
        EditFIXMLSpecDlg blank = new EditFIXMLSpecDlg("", "", new FIXMLParser(new FIXMLMessage()), true, null);
        assertEquals("FIXMLMessage(Header ApplicationMessage)", tree(FixIDocDriver.root(blank)));
        EditFIXMLSpecDlg fromTemplate = new EditFIXMLSpecDlg("", "", new FIXMLParser(MASTER), true, null);
        assertEquals(ORDER, tree(FixIDocDriver.root(fromTemplate)));
        // Opened by repository path with no parser, the dialog reads the copied file itself and
        // shows the same tree as the template.
        assertEquals(ORDER, tree(FixIDocDriver.root(new EditFIXMLSpecDlg("", path, null, true, null))));
    }

    @Test(timeout = 60000)
    public void importsAMessageFromAMasterSchema()
    {
        EditFIXMLSpecDlg dlg = new EditFIXMLSpecDlg("", "", new FIXMLParser(new FIXMLMessage()), true, null);
        // Three answers are queued before the click, because the import blocks the test thread
        // until its dialogs close. The file prompt gets MASTER and Yes, the element table gets OK
        // on its first entry, and a plain dialog gets Yes.
        FixIDocDriver.answer(FileInputDlg.class, "button.yes", "fileField", MASTER);
        FixIDocDriver.answer(ElementTableDlg.class, "button.ok");
        FixIDocDriver.answer(JDialog.class, null);
        FixIDocDriver.menu(dlg, "menu.edit.import.msg");
        assertEquals(ORDER, tree(FixIDocDriver.root(dlg)));
        // The version comes from the imported schema: 4.4, as FixmlParserTest reads it.
        assertEquals("4.4", ((FIXMLMessage) FixIDocDriver.root(dlg).getUserObject()).getVersion());
    }

    @Test(timeout = 60000)
    public void insertsRenamesWithoutClashesAndDeletes()
    {
        EditFIXMLSpecDlg dlg = new EditFIXMLSpecDlg("", path, null, true, null);
        // Path 0, 0 is the Header's Sequence, so the new element goes under it.
        FixIDocDriver.select(dlg, 0, 0);
        FixIDocDriver.menu(dlg, "menu.edit.insert.element");
        // Queued for the plain dialog that the rename to Order brings up; afterwards the new
        // element still reads ?, because Order is already an element's name.
        FixIDocDriver.answer(JDialog.class, null);
        FixIDocDriver.edit(dlg, 0, 0, 1, "Order");
        assertEquals("?", FixIDocDriver.select(dlg, 0, 0, 0).toString());
        FixIDocDriver.edit(dlg, 0, 0, 1, "Trader");
        FixIDocDriver.menu(dlg, "menu.edit.insert.att");
        // Row 1 gets the type xs:NMTOKEN and row 4 is cleared before the value editor is opened
        // from the grid.
        FixIDocDriver.edit(dlg, 0, 1, 1, "xs:NMTOKEN");
        FixIDocDriver.edit(dlg, 0, 4, 1, "");
        // Queued before the click: the value editor's valueField gets A|B, then OK.
        FixIDocDriver.answer(ValueEditorDlg.class, "button.ok", "valueField", "A|B");
        JTable grid = FixIDocDriver.find(dlg.getContentPane(), JTable.class);
        // Every mouse listener of the grid gets a click carrying META_MASK, the mask AWT uses for
        // the right button, so the grid reacts as to a right click.
        for (java.awt.event.MouseListener l : grid.getMouseListeners())
            l.mouseClicked(new java.awt.event.MouseEvent(grid, java.awt.event.MouseEvent.MOUSE_CLICKED, 0,
                    java.awt.event.InputEvent.META_MASK, 1, 1, 1, false));
        assertEquals("A|B", ((Attribute) FixIDocDriver.select(dlg, 0, 0, 0, 0)).getEnumValue());
        FixIDocDriver.menu(dlg, "menu.edit.insert.att");
        FixIDocDriver.select(dlg, 0, 0, 0);
        // The choice becomes Trader's third child, index 2, after the two attributes.
        FixIDocDriver.menu(dlg, "menu.edit.insert.choice");
        FixIDocDriver.select(dlg, 0, 0, 0, 2);
        // The element table's first entry is referenced; the expected tree shows it is
        // ApplicationMessage, whose whole subtree appears under the choice.
        FixIDocDriver.answer(ElementTableDlg.class, "button.ok");
        // Passed as literal label text rather than a resource key, since it lacks the menu.
        // prefix.
        FixIDocDriver.menu(dlg, "Referece Element");
        assertEquals("FIXMLMessage(Header(Sequence(Trader(A? A? Choice(ApplicationMessage(Choice(Order(Kind Sequence(Side))))))"
                + " Sender)) ApplicationMessage(Choice(Order(Kind Sequence(Side)))))", tree(FixIDocDriver.root(dlg)));

        // Index 1 is first the second attribute; once it is gone the choice moves up to index 1,
        // so the same path deletes both, each after a Yes to the confirmation.
        FixIDocDriver.select(dlg, 0, 0, 0, 1);
        FixIDocDriver.answer(JDialog.class, null);
        FixIDocDriver.menu(dlg, "menu.edit.del");
        FixIDocDriver.select(dlg, 0, 0, 0, 1);
        FixIDocDriver.answer(JDialog.class, null);
        FixIDocDriver.menu(dlg, "menu.edit.del");
        assertEquals("Trader(A?)", tree((DefaultMutableTreeNode) FixIDocDriver.root(dlg).getChildAt(0).getChildAt(0).getChildAt(0)));
        assertTrue(dlg.getIsChanged());
    }

    @Test(timeout = 60000)
    public void saveAndSaveAsGiveBackTreePropertiesAndVersion()
    {
        EditFIXMLSpecDlg dlg = new EditFIXMLSpecDlg("", path, null, true, null);
        // Registered as open so that the exit at the end can be checked to remove it.
        DsdLauncher.openobjmap.put(path, dlg);
        FixIDocDriver.select(dlg, 0, 0);
        FixIDocDriver.menu(dlg, "menu.edit.insert.element");
        FixIDocDriver.edit(dlg, 0, 0, 1, "Trader");
        // With no indexes the root is selected; its grid row 0 holds the message version, set here
        // to 5.0.
        FixIDocDriver.select(dlg);
        FixIDocDriver.edit(dlg, 0, 0, 1, "5.0");
        // The properties dialog gets a trading partner in partnerField before OK.
        FixIDocDriver.answer(SaveSpecDlg.class, "button.ok", "partnerField", "Acme");
        FixIDocDriver.menu(dlg, "menu.file.change.prop");
        FixIDocDriver.menu(dlg, "menu.file.savedoc");
        // Save As names the copy copy.ds.xml in the same repository.
        FixIDocDriver.answer(SaveDocumentDlg.class, "button.ok", "docnameField", "copy.ds.xml");
        FixIDocDriver.menu(dlg, "menu.file.saveasdoc");

        String saved = "FIXMLMessage(Header(Sequence(Trader Sender)) ApplicationMessage(Choice(Order(Kind Sequence(Side)))))";
        // Both the saved original and the copy are reopened and must agree on the tree, the
        // version and the untouched Kind attribute.
        for (String doc : new String[] {path, FixIDocDriver.ref(repo, "copy.ds.xml")})
        {
            DefaultMutableTreeNode root = FixIDocDriver.root(new EditFIXMLSpecDlg("", doc, null, true, null));
            assertEquals(saved, tree(root));
            assertEquals("5.0", ((FIXMLMessage) root.getUserObject()).getVersion());
            // Path from the root: ApplicationMessage, its Choice, Order, then Kind.
            Attribute kind = (Attribute) ((DefaultMutableTreeNode) root.getChildAt(1).getChildAt(0).getChildAt(0)
                    .getChildAt(0)).getUserObject();
            assertEquals("N|C", kind.getEnumValue());
            assertEquals("required", kind.getUse());
        }
        SchemaProp prop = new FIXMLParser(path).getSchemaProp();
        assertEquals("Acme", prop.getTradingPartner());
        assertEquals("Orders", prop.getSubject());
        // The schema version moves from the template's 1.2 to 1.3 with the save, while subject and
        // industry type are kept.
        assertEquals("1.3", prop.getVersion());
        assertEquals("Finance", prop.getIndustryType());

        // Closing through the menu must drop the dialog's path from openobjmap.
        FixIDocDriver.menu(dlg, "menu.file.exitwindow");
        assertFalse(DsdLauncher.openobjmap.containsKey(dlg.getDocPath()));
    }
}

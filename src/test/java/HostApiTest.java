/*
 * Checks the host-facing API that DsdControl and DsdLauncher expose to the host program. The first
 * test shows that DsdControl.openDesign stops at the licence check, with any dialog answered No.
 * The second test builds all nine spec editors on the event dispatch thread against a temporary
 * repository and puts each one into DsdControl's private designs table. It then checks that
 * DsdLauncher's modified flag, pathname, save and close calls work on each editor, and that
 * DsdControl sees the resulting saved and closed state.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import common.DesignerSettings;

/** The host API: DsdControl and DsdLauncher, at the licence check and behind it. */
public class HostApiTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void openDesignIsRefusedByTheLicenceCheck()
    {
        DialogWatcher w = new DialogWatcher(Integer.valueOf(JOptionPane.NO_OPTION));
        // Both calls share one absolute workspace path, so the two results differ only by the
        // design name, document path and schema type.
        String workspace = new File("install/workspace").getAbsolutePath();
        int created = DsdControl.openDesign("new", "", "EDI (X12)", workspace);
        int opened = DsdControl.openDesign("old", "src/test/resources/fix/order.ds.xml", "FIX", workspace);
        List<String> titles = w.finish();
        assertEquals(2, created);
        assertEquals(0, opened);
        // The refused new design is expected to be reported as closed, even though openDesign
        // returned 2 for it.
        assertTrue(DsdControl.isDesignClosed("new"));
        // A non-empty title list shows that at least one dialog was raised and answered while the
        // two calls ran.
        assertFalse(titles.isEmpty());
    }

    /**
     * The nine editors, built on designs in the repository the way DsdLauncher.openDesign's
     * repository branch builds them.
     */
    private Object[] editors(File repo) throws Exception
    {
        // The order matters: index i picks the editor class that is built on ref[i] below, and the
        // ninth entry is opened by the old HL7 editor.
        String[] docs = { "idoc/orders.xsd", "hl7v2/adt.ds.xml", "swift/mt103.ds.xml", "claim/hcfa.ds.xml",
                "fix/order.fixml.xsd", "fix/order.ds.xml", "renvidor/order.ds.xml", "edi/po850.ds.xml", "hl7/adt.ds.xml" };
        String[] ref = new String[docs.length];
        for (int i = 0; i < docs.length; i++)
        {
            // Each document is copied under the neutral name i.ds.xml, for example 3.ds.xml for
            // the claim design, so the editor must read its type from the content.
            Files.copy(new File("src/test/resources/" + docs[i]).toPath(), new File(repo, i + ".ds.xml").toPath());
            ref[i] = "xmldb:ref:///" + repo + "/" + i + ".ds.xml";
        }
        // The current HL7 library settings are saved here so they can be put back after the old
        // editor has been built.
        String[] hl7libs = { DesignerSettings.getHL7SegLib(), DesignerSettings.getHL7FldLib(), DesignerSettings.getHL7CodeLib() };
        // The last slot stays null until the library settings have been switched, because building
        // the old HL7 editor depends on them.
        Object[] built = { new EditIDocSpecDlg("", ref[0], null, true, null),
                new EditHL7SpecV2Dlg("", ref[1], null, true, null), new EditSwiftSpecDlg("", ref[2], null, true, null),
                new EditClaimSpecDlg("", ref[3], null, true, null), new EditFIXMLSpecDlg("", ref[4], null, true, null),
                new EditFIXFlatSpecDlg("", ref[5], null, true, null), new EditRenvidorSpecDlg("", ref[6], null, true, null),
                new EditEdiSpecDlg("", ref[7], null, true, null), null };
        // the old HL7 editor loads its libraries, of the old format, when its class loads
        DesignerSettings.setHL7SegLib("install/libraries/hl7old/hl7old.dsl.xml");
        DesignerSettings.setHL7FldLib("install/libraries/hl7old/hl7old.dfl.xml");
        DesignerSettings.setHL7CodeLib("install/libraries/hl7old/hl7old.dcl.xml");
        built[8] = new EditHL7SpecDlg("", ref[8], null, true, null);
        // Restoring the settings keeps later editors and tests on the current library format.
        DesignerSettings.setHL7SegLib(hl7libs[0]);
        DesignerSettings.setHL7FldLib(hl7libs[1]);
        DesignerSettings.setHL7CodeLib(hl7libs[2]);
        return built;
    }

    @Test
    public void launcherHandsOnEachEditor() throws Exception
    {
        // The private static designs table is reached by reflection, with f.get(null) because the
        // field is static. Registering each editor under "design"+i lets isDesignSaved and
        // isDesignClosed find it by key.
        Field f = DsdControl.class.getDeclaredField("designs");
        f.setAccessible(true);
        Hashtable designs = (Hashtable) f.get(null);
        final File repo = tmp.newFolder("repo");
        // Points the launcher's workspace and repository parser at the temporary folder, so saves
        // land in repo.
        DsdLauncher.dsdworkspace = tmp.getRoot().getPath();
        DsdLauncher.repositoryparser = new xmldb.RepositoryXmlParser(tmp.getRoot() + "/Repositories.xml", tmp.getRoot().getPath());
        // A one-element array lets the lambda hand its result back, since a captured local must be
        // effectively final.
        final Object[][] built = new Object[1][];
        // The editors are built on the event dispatch thread. The checked exception from editors
        // is wrapped because a Runnable cannot throw it.
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                built[0] = editors(repo);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        for (int i = 0; i < built[0].length; i++)
        {
            final Object ed = built[0][i];
            String name = ed.getClass().getName();
            String key = "design" + i;
            designs.put(key, ed);

            DsdLauncher.setModified(ed, true);
            assertTrue(name, DsdLauncher.getModified(ed));
            DsdLauncher.setModified(ed, false);
            assertFalse(name, DsdLauncher.getModified(ed));

            File doc = new File(repo, i + ".ds.xml");
            // The schema type is read before the document is deleted, so after the save the
            // rewritten file must parse back to the same type.
            int type = new DesignerLogParser(doc.getPath()).getSchemaType();
            assertEquals(name, "xmldb:ref:///" + doc, DsdLauncher.getPathname(ed));
            doc.delete();
            // Any dialog raised during the save is answered with OK.
            DialogWatcher ok = new DialogWatcher(Integer.valueOf(JOptionPane.OK_OPTION));
            final boolean[] saved = new boolean[1];
            // The save takes "design.ds.xml", yet the check below reads doc, so the save is
            // expected to rewrite the editor's own document.
            SwingUtilities.invokeAndWait(() -> saved[0] = DsdLauncher.saveDesign(ed, "design.ds.xml"));
            ok.finish();
            assertTrue(name, saved[0]);
            assertEquals(name, type, new DesignerLogParser(doc.getPath()).getSchemaType());
            assertTrue(name, DsdControl.isDesignSaved(key));
            // The saved state is expected to be reported only once: a second query right after the
            // first returns false.
            assertFalse(name, DsdControl.isDesignSaved(key));

            // Any dialog raised while the design closes is answered with No.
            DialogWatcher w = new DialogWatcher(Integer.valueOf(JOptionPane.NO_OPTION));
            SwingUtilities.invokeAndWait(() -> DsdLauncher.closeDesign(ed));
            w.finish();
            assertTrue(name, DsdControl.isDesignClosed(key));
        }
    }
}

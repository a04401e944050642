/*
 * Sets up the designer main window's static registries without building that window. Gives tests
 * helpers that run actions on the event thread, find components, click menu items, select tree
 * nodes, edit grid cells and answer modal dialogs. onDialog, called before the click that shows a
 * dialog, starts a background thread that polls the open windows. It hands a matching new dialog
 * to its action on the event thread. The shared waiting queue makes watchers take dialogs in the
 * order they were armed, and the shared taken set keeps two watchers from handling one dialog.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import common.DJGrid;
import common.Tools;
import xmldb.RepositoryXmlParser;

/**
 * Test helper for the claim and Renvidor editor tests: sets up the main window's static state as
 * its constructor would, runs editor actions on the event thread, and answers the modal dialogs
 * they open.
 */
public class ClaimRenvidorDriver
{
    /** Sets the main window's registries and a workspace whose only repository is repo. */
    static void setUpMainWindow(File ws, File repo) throws Exception
    {
        // The workspace file lists one filesystem repository located at repo; RepositoryXmlParser
        // reads it on the next lines.
        Files.write(new File(ws, "Repositories.xml").toPath(), ("<djrepositories><repository name=\"R\" type=\"FILESYSTEM\""
                + " server=\"\" port=\"\" location=\"" + repo + "\" MRU=\"1\"/></djrepositories>").getBytes());
        // Fresh tables for each test, so editors registered by an earlier test are not found.
        DJSchemaDesigner.openobjmap = new Hashtable();
        DJSchemaDesigner.opennewvec = new Vector();
        DJSchemaDesigner.repositoryparser = new RepositoryXmlParser(ws + "/Repositories.xml", ws.getPath());
        DJSchemaDesigner.selectedNode = new DefaultMutableTreeNode("");
        // The null is cast so that the constructor taking a collection is chosen.
        DJSchemaDesigner.mainParser = new DesignerLogParser((com.datajunction.repository.ICollection) null);
        DJSchemaDesigner.mainGrid = new DJGrid(new String[10], new Object[0][10]);
        DsdLauncher.openobjmap = new Hashtable();
        DsdLauncher.opennewvec = new Vector();
        // The launcher and the designer share one repository parser.
        DsdLauncher.repositoryparser = DJSchemaDesigner.repositoryparser;
        DsdLauncher.dsdworkspace = ws.getPath();
    }

    interface Action
    {
        void run() throws Exception;
    }

    static void edt(final Action a) throws Exception
    {
        final Exception[] fail = new Exception[1];
        // invokeAndWait blocks until the action finishes; it must not be called on the event
        // thread itself.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    a.run();
                }
                catch (Exception e)
                {
                    // Checked and runtime exceptions are kept and rethrown on the test thread.
                    // Errors such as AssertionError escape run and reach the caller wrapped by
                    // invokeAndWait.
                    fail[0] = e;
                }
            }
        });
        if (fail[0] != null)
            throw fail[0];
    }

    static <T> T find(Container c, Class<T> type)
    {
        return DialogWatcher.find(c, type);
    }

    /** Clicks the menu bar item labelled with the resource key; fails if there is none. */
    static void click(JFrame f, String key) throws Exception
    {
        // Items are matched by their visible label, which is looked up from the resource key.
        final JMenuItem item = item(f, Tools.getResString(key));
        if (item == null)
            throw new AssertionError("no menu item " + key);
        // A modal dialog opened by the item blocks this call until it closes, so its watcher must
        // already be armed.
        edt(() -> item.doClick(0));
    }

    static JMenuItem item(JFrame f, String text)
    {
        // Searches only the direct items of each top-level menu; submenus are skipped and their
        // items are not searched.
        for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++)
            for (Component k : f.getJMenuBar().getMenu(i).getMenuComponents())
                if (k instanceof JMenuItem && !(k instanceof JMenu) && text.equals(((JMenuItem) k).getText()))
                    return (JMenuItem) k;
        return null;
    }

    /** Selects the tree node that shows obj, as a click on it does. */
    static void select(JFrame f, Object obj) throws Exception
    {
        final JTree tree = find(f.getContentPane(), JTree.class);
        edt(() -> {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            // Nodes are compared by identity with their user object, and the first match in
            // depth-first order is selected.
            for (java.util.Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();)
            {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                if (n.getUserObject() == obj)
                {
                    tree.setSelectionPath(new TreePath(n.getPath()));
                    return;
                }
            }
            throw new AssertionError("not in tree: " + obj);
        });
    }

    /** Edits the value column of row through its cell editor, as a user does in the grid. */
    static void edit(JFrame f, final int row, final String value) throws Exception
    {
        final DJGrid grid = find(f.getContentPane(), DJGrid.class);
        edt(() -> {
            javax.swing.JTable t = grid.getTable();
            // Selects the value cell and starts its editor; combo editors get the value as their
            // selection, text editors as their text.
            t.setRowSelectionInterval(row, row);
            t.setColumnSelectionInterval(1, 1);
            t.editCellAt(row, 1);
            Component ed = t.getEditorComponent();
            if (ed instanceof javax.swing.JComboBox)
                ((javax.swing.JComboBox) ed).setSelectedItem(value);
            else
                ((javax.swing.JTextField) ed).setText(value);
            if (t.getCellEditor() != null)
                t.getCellEditor().stopCellEditing();
        });
    }

    /**
     * Runs action on the event thread on the next new dialog of class type that shows and holds a
     * component of class inner (any, if null).
     */
    static <T extends JDialog> void onDialog(final Class<T> type, final Class<?> inner, final Consumer<T> action)
    {
        // Windows open now are remembered, so only dialogs created after arming count.
        final List<Window> before = Arrays.asList(Window.getWindows());
        final Object ticket = new Object();
        // The ticket's place in the queue fixes the order in which watchers may take dialogs.
        waiting.add(ticket);
        Thread t = new Thread(() -> {
            // Polls 400 times with 25 ms pauses, about ten seconds, and then gives up.
            for (int i = 0; i < 400; i++)
            {
                for (Window w : Window.getWindows())
                {
                    // watchers take dialogs in the order they were set up
                    if (waiting.peek() == ticket && w.getClass() == type && w.isShowing() && !before.contains(w)
                            && (inner == null || find(((JDialog) w).getContentPane(), inner) != null) && taken.add(w))
                    {
                        waiting.remove(ticket);
                        // The action runs later on the event thread, which keeps pumping events
                        // while a modal dialog is showing.
                        SwingUtilities.invokeLater(() -> action.accept(type.cast(w)));
                        return;
                    }
                }
                try
                {
                    Thread.sleep(25);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
            // A watcher that found nothing removes its ticket, so later watchers are not blocked
            // behind it.
            waiting.remove(ticket);
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Tickets of armed watchers, oldest first; only the head may take a dialog.
     */
    static final java.util.Queue<Object> waiting = new java.util.concurrent.ConcurrentLinkedQueue<Object>();
    /**
     * Dialogs already claimed, compared by identity; never cleared, so a dialog is handled at most
     * once per test run.
     */
    static final java.util.Set<Window> taken = java.util.Collections.synchronizedSet(
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Window, Boolean>()));

    static <T extends JDialog> void onDialog(final Class<T> type, final Consumer<T> action)
    {
        onDialog(type, null, action);
    }

    /** Answers the next option pane with value (e.g. JOptionPane.YES_OPTION). */
    static void answer(final int value)
    {
        // Setting the option pane's value before disposing gives the code that showed it that
        // value as the answer.
        onDialog(JDialog.class, JOptionPane.class, d -> {
            find(d.getContentPane(), JOptionPane.class).setValue(Integer.valueOf(value));
            d.dispose();
        });
    }

    /** Approves the next file chooser with file. */
    static void choose(final File file)
    {
        // approveSelection closes the chooser with the file as its approved selection.
        onDialog(JDialog.class, JFileChooser.class, d -> {
            JFileChooser fc = find(d.getContentPane(), JFileChooser.class);
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /** Sets the text of a private text field of a dialog. */
    static void set(Object dlg, String field, String text)
    {
        ((javax.swing.text.JTextComponent) DialogWatcher.field(dlg, field)).setText(text);
    }

    /** Presses a button held in a private field of a dialog. */
    static void press(Object dlg, String button)
    {
        ((AbstractButton) DialogWatcher.field(dlg, button)).doClick(0);
    }

    static AbstractButton button(Container c, String key)
    {
        return DialogWatcher.button(c, key);
    }
}

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import common.Tools;
import xmldb.RepositoryXmlParser;

/**
 * Test helper for the FIX, FIXML and IDoc editors: a workspace with one file-system repository,
 * clicks on menu items, tree and grid edits, and answers to the editors' own modal dialogs.
 */
public class FixIDocDriver
{
    /** Makes ws/Repositories.xml with one repository ws/repo, as DsdLauncher.openDesign reads it. */
    static File workspace(File ws) throws Exception
    {
        File repo = new File(ws, "repo");
        repo.mkdirs();
        Files.write(new File(ws, "Repositories.xml").toPath(), ("<djrepositories><repository name=\"R\""
                + " type=\"FILESYSTEM\" server=\"\" port=\"\" location=\"" + repo + "\" MRU=\"1\"/></djrepositories>").getBytes());
        DsdLauncher.dsdworkspace = ws.getPath();
        DsdLauncher.repositoryparser = new RepositoryXmlParser(ws + "/Repositories.xml", ws.getPath());
        return repo;
    }

    static String ref(File repo, String doc)
    {
        return "xmldb:ref:///" + repo + "/" + doc;
    }

    static <T> T find(Container c, Class<T> cls)
    {
        for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents())
        {
            if (cls.isInstance(k))
                return cls.cast(k);
            if (k instanceof Container)
            {
                T t = find((Container) k, cls);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    static AbstractButton button(Container c, String text)
    {
        for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents())
        {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
                return (AbstractButton) k;
            if (k instanceof Container)
            {
                AbstractButton b = button((Container) k, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /** Clicks the menu item labelled with the resource key (or this text); fails when not offered. */
    static void menu(JFrame f, String key)
    {
        String text = key.startsWith("menu.") ? Tools.getResString(key) : key;
        for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++)
        {
            JMenuItem item = (JMenuItem) button(f.getJMenuBar().getMenu(i), text);
            if (item != null)
            {
                item.doClick(0);
                return;
            }
        }
        throw new AssertionError("no menu item " + key);
    }

    /** Selects the node reached from the root by the given child indexes and returns its object. */
    static Object select(JFrame f, int... path)
    {
        JTree tree = find(f.getContentPane(), JTree.class);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (int i : path)
            node = (DefaultMutableTreeNode) node.getChildAt(i);
        tree.setSelectionPath(new TreePath(node.getPath()));
        return node.getUserObject();
    }

    static DefaultMutableTreeNode root(JFrame f)
    {
        return (DefaultMutableTreeNode) find(f.getContentPane(), JTree.class).getModel().getRoot();
    }

    /** Types a value into the property grid (or the n-th table) as a cell edit does. */
    static void edit(JFrame f, int table, int row, int col, String value)
    {
        JTable t = find(f.getContentPane(), JTable.class);
        for (int i = 0; i < table; i++)
            t = nextTable(f.getContentPane(), t);
        t.setRowSelectionInterval(row, row);
        t.setColumnSelectionInterval(col, col);
        t.getModel().setValueAt(value, row, col);
    }

    private static JTable nextTable(Container c, JTable after)
    {
        java.util.List<JTable> all = DialogWatcher.all(c, JTable.class);
        return all.get(all.indexOf(after) + 1);
    }

    /**
     * Answers the next showing dialog of exactly this class from another thread: Yes to an option
     * pane, the file to a chooser; otherwise picks the first list entry, sets the named text fields
     * (name, value pairs) and clicks the button labelled with the key.
     */
    static void answer(final Class<?> cls, final String buttonKey, final String... fields)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                for (int n = 0; n < 800; n++)
                {
                    for (final Window w : Window.getWindows())
                    {
                        if (w.getClass() == cls && w.isShowing())
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    JFileChooser fc = find(w, JFileChooser.class);
                                    if (fc != null)
                                    {
                                        fc.setSelectedFile(new File(fields[0]));
                                        fc.approveSelection();
                                        return;
                                    }
                                    JOptionPane pane = find(w, JOptionPane.class);
                                    if (pane != null)
                                    {
                                        pane.setValue(JOptionPane.YES_OPTION);
                                        return;
                                    }
                                    for (int k = 0; k < fields.length; k += 2)
                                        ((JTextComponent) DialogWatcher.field(w, fields[k])).setText(fields[k + 1]);
                                    button(w, Tools.getResString(buttonKey)).doClick(0);
                                }
                            });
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
            }
        };
        t.setDaemon(true);
        t.start();
    }
}

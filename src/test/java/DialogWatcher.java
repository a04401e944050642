/*
 * Runs a daemon thread, started by the constructor, that polls for modal dialogs as they show. It
 * hands each one, on the event thread, to the next answer queued with add, or to the fallback when
 * none is left, and records its title. await waits until the queue is empty, and finish stops the
 * thread and returns the titles. Static helpers build common answers and find components, buttons,
 * menu items and tree nodes. Others edit grid cells, click popup items, run code on the event
 * thread and read private fields by reflection.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import common.DJGrid;

/**
 * Test helper: closes every modal dialog that the code under test shows, answering option panes
 * with the given value, and keeps the titles of the dialogs it closed. Answers added with add are
 * taken, in turn, by the dialogs that show next. Also finds the components of a type in a
 * container, menu items by their label and tree nodes by their object, and edits grid cells as
 * the user does (the last, like the popup click, on the event thread).
 */
public class DialogWatcher extends Thread
{
    /**
     * Titles in the order the dialogs were seen; guarded by its own lock because finish copies it
     * from another thread.
     */
    public final List<String> titles = new ArrayList<String>();
    /**
     * Queued answers, guarded by this watcher's lock, since add runs on the test thread and run on
     * the polling thread.
     */
    private final LinkedList<Consumer<JDialog>> answers = new LinkedList<Consumer<JDialog>>();
    private final Consumer<JDialog> fallback;
    private final long pause;
    /**
     * Identity set of dialogs already given an answer; a dialog stays showing until its answer
     * runs, and this keeps it from being answered twice.
     */
    private final java.util.Set<Window> handled = java.util.Collections.synchronizedSet(
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Window, Boolean>()));
    /**
     * Read by the polling loop and cleared by finish from another thread.
     */
    private volatile boolean running = true;

    public DialogWatcher(Object answer)
    {
        // The fallback sets answer on any option pane and closes the dialog; the pause is 50 ms.
        this(close(answer), 50);
    }

    /** Gives each dialog the next added answer, or fallback when none is left; looks every pause ms. */
    public DialogWatcher(Consumer<JDialog> fallback, long pause)
    {
        this.fallback = fallback;
        this.pause = pause;
        setDaemon(true);
        // The thread starts as soon as the watcher is built, so it sees dialogs shown by any later
        // call.
        start();
    }

    public synchronized void add(Consumer<JDialog> a)
    {
        answers.add(a);
    }

    public void run()
    {
        while (running)
        {
            for (Window w : Window.getWindows())
            {
                // handled.add is false for a dialog seen before, so each dialog takes exactly one
                // answer.
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && handled.add(w))
                {
                    final JDialog d = (JDialog) w;
                    final Consumer<JDialog> a;
                    synchronized (this)
                    {
                        synchronized (titles)
                        {
                            titles.add(d.getTitle());
                        }
                        // Recording the title and taking the answer under one lock keeps titles
                        // and answers in the same order.
                        a = answers.isEmpty() ? fallback : answers.removeFirst();
                    }
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            a.accept(d);
                        }
                    });
                }
            }
            try
            {
                Thread.sleep(pause);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /** Waits until dialogs have taken every added answer; fails when they do not show. */
    public void await() throws InterruptedException
    {
        // Up to 100 checks 30 ms apart, about three seconds, before the assertion fails.
        for (int i = 0; i < 100 && !taken(); i++)
            Thread.sleep(30);
        org.junit.Assert.assertTrue("dialogs not shown", taken());
    }

    /** Whether the watcher has already given the window its answer (or its fallback). */
    public boolean seen(Window w)
    {
        return handled.contains(w);
    }

    private synchronized boolean taken()
    {
        return answers.isEmpty();
    }

    public List<String> finish()
    {
        running = false;
        // The interrupt ends the sleep, so the loop stops without waiting a full pause.
        interrupt();
        synchronized (titles)
        {
            return new ArrayList<String>(titles);
        }
    }

    /** Sets value on the dialog's option pane, if it has one, and closes the dialog. */
    static Consumer<JDialog> close(final Object value)
    {
        return d -> {
            // The option pane is optional here, so plain dialogs are simply closed.
            JOptionPane pane = find(d, JOptionPane.class);
            if (pane != null)
                pane.setValue(value);
            d.dispose();
        };
    }

    /** No for an option pane; any other dialog is closed. */
    static Consumer<JDialog> no()
    {
        return close(JOptionPane.NO_OPTION);
    }

    /** Sets value on the dialog's option pane and closes it. */
    static Consumer<JDialog> pick(final Object value)
    {
        return d -> {
            // Unlike close, this requires an option pane in the dialog.
            find(d, JOptionPane.class).setValue(value);
            d.dispose();
        };
    }

    static Consumer<JDialog> yes()
    {
        return pick(JOptionPane.YES_OPTION);
    }

    /** Approves the dialog's file chooser with the file f. */
    static Consumer<JDialog> file(final String f)
    {
        return d -> {
            JFileChooser fc = find(d, JFileChooser.class);
            fc.setSelectedFile(new File(f));
            fc.approveSelection();
        };
    }

    /** The first component of the type in c, depth first, or null. */
    static <T> T find(Container c, Class<T> type)
    {
        List<T> l = all(c, type);
        // Search is pre-order, so a component comes before its children and the outermost match is
        // returned.
        return l.isEmpty() ? null : l.get(0);
    }

    /** All components of the type in c, depth first. */
    static <T> List<T> all(Container c, Class<T> type)
    {
        List<T> l = new ArrayList<T>();
        for (Component k : c.getComponents())
        {
            if (type.isInstance(k))
                l.add(type.cast(k));
            if (k instanceof Container)
                l.addAll(all((Container) k, type));
        }
        return l;
    }

    /** The first button in c labelled with the resource key, or null. */
    static javax.swing.AbstractButton button(Container c, String key)
    {
        String text = common.Tools.getResString(key);
        // Buttons are matched by their visible label, looked up from the resource key.
        for (javax.swing.AbstractButton b : all(c, javax.swing.AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        return null;
    }

    /** Runs c on the event thread and returns its result. */
    static Object call(final java.util.concurrent.Callable<?> c) throws Exception
    {
        final Object[] r = new Object[1];
        // Checked exceptions are wrapped in RuntimeException; invokeAndWait then reports them as
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
        return r[0];
    }

    /** The item of the menu bar's menus labelled label; fails if there is none. */
    static JMenuItem menuItem(JMenuBar bar, String label)
    {
        for (int i = 0; i < bar.getMenuCount(); i++)
        {
            JMenu m = bar.getMenu(i);
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j) != null && label.equals(m.getItem(j).getText()))
                    return m.getItem(j);
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Right-clicks the tree's selected node and clicks the popup item of window d labelled label. */
    static <W extends Window & javax.swing.RootPaneContainer> void popupClick(W d, JTree t, String label)
    {
        Rectangle r = t.getPathBounds(t.getSelectionPath());
        // A press two pixels inside the selected row's bounds, marked as a popup trigger, opens
        // the tree's popup menu.
        t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
        List<Container> roots = new ArrayList<Container>();
        // A popup may be drawn in the layered pane or in a separate window owned by d, so both are
        // searched.
        roots.add(d.getLayeredPane());
        for (Window w : d.getOwnedWindows())
            roots.add(w);
        for (Container c : roots)
            for (JMenuItem it : all(c, JMenuItem.class))
                if (it.isShowing() && label.equals(it.getText()))
                {
                    it.doClick(0);
                    // Hides the popup, which the programmatic click alone does not close.
                    it.getParent().setVisible(false);
                    return;
                }
        throw new AssertionError("no popup item " + label);
    }

    /** The node below root that shows obj, breadth first; fails if there is none. */
    static DefaultMutableTreeNode node(DefaultMutableTreeNode root, Object obj)
    {
        // Breadth first, unlike select in the driver, which goes depth first; the two differ only
        // when an object is shown by more than one node.
        Enumeration e = root.breadthFirstEnumeration();
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (n.getUserObject() == obj)
                return n;
        }
        throw new AssertionError("not in tree: " + obj);
    }

    /** Types a value into a cell of the grid. */
    static void setCell(DJGrid grid, int row, int col, String value)
    {
        grid.getTable().changeSelection(row, col, false, false);
        // Writes through the grid itself, without starting a cell editor.
        grid.setCellValueAt(value, row, col);
    }

    /** Picks a value in the combo box that edits the value column of row. */
    static void comboEdit(DJGrid grid, int row, String value)
    {
        JTable t = grid.getTable();
        t.changeSelection(row, 1, false, false);
        // Fails at once if the value cell cannot be edited.
        org.junit.Assert.assertTrue(t.editCellAt(row, 1));
        JComboBox cb = (JComboBox) ((DefaultCellEditor) t.getCellEditor(row, 1)).getComponent();
        cb.setSelectedItem(value);
        if (t.isEditing())
            t.getCellEditor().stopCellEditing();
    }

    /** The value of the field of o named name, declared in its class or a superclass. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name)
    {
        try
        {
            // Walks up from the object's class, so a field declared in a subclass wins over a
            // field of the same name in a superclass.
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            {
                for (java.lang.reflect.Field fl : c.getDeclaredFields())
                {
                    if (fl.getName().equals(name))
                    {
                        fl.setAccessible(true);
                        return (T) fl.get(o);
                    }
                }
            }
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
        throw new AssertionError("no field " + name);
    }
}

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: closes every modal dialog that the code under test shows, answering option panes
 * with the given value, and keeps the titles of the dialogs it closed.
 */
public class DialogWatcher extends Thread
{
    public final List<String> titles = new ArrayList<String>();
    private final Object answer;
    private final java.util.Set<Window> handled =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Window, Boolean>());
    private volatile boolean running = true;

    public DialogWatcher(Object answer)
    {
        this.answer = answer;
        setDaemon(true);
        start();
    }

    public void run()
    {
        while (running)
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && handled.add(w))
                {
                    final JDialog d = (JDialog) w;
                    synchronized (titles)
                    {
                        titles.add(d.getTitle());
                    }
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            JOptionPane pane = findPane(d);
                            if (pane != null)
                                pane.setValue(answer);
                            d.dispose();
                        }
                    });
                }
            }
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    private static JOptionPane findPane(java.awt.Container c)
    {
        for (java.awt.Component k : c.getComponents())
        {
            if (k instanceof JOptionPane)
                return (JOptionPane) k;
            if (k instanceof java.awt.Container)
            {
                JOptionPane p = findPane((java.awt.Container) k);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    public List<String> finish()
    {
        running = false;
        interrupt();
        synchronized (titles)
        {
            return new ArrayList<String>(titles);
        }
    }
}

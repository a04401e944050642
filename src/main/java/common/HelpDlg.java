/*
 * Help browser window that loads an HTML topic from helpfile.jar in the working directory into a
 * read-only editor pane and keeps a back/forward history. urlList holds visited URLs and listpos
 * indexes the page shown. Following a link drops entries after listpos, appends the new URL and
 * advances listpos. The toolbar buttons move listpos and reload that entry, with back disabled at
 * index 0 and forward disabled at the last entry. If the first topic cannot be loaded, the
 * constructor shows an error and returns before the toolbar or pane is added.
 */
package common;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class HelpDlg extends JFrame {
    private JEditorPane helpPane;
    private JButton back;
    private JButton forward;
    private Vector urlList;
    /**
     * Index into urlList of the page on screen; it starts at 0 with the initial topic.
     */
    private int listpos=0;

    public HelpDlg(String title, String htmlfile) {
        super(title);
		setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("images/splash.jpg")));
        urlList = new Vector();
        // Help jar is expected in the working directory
        String sPath = System.getProperty("user.dir") + "/";
        // Load and jump to the help topic
        try {
            URL url = new URL("jar:file:///" + sPath + "helpfile.jar!/" + htmlfile);
            urlList.add(url);
            helpPane = new JEditorPane(url);
        } catch (IOException e) {
            Object[] arguments = { e.getMessage() };
            String result = MessageFormat.format(Tools.getResString("msg.cannot.find.help.file"), arguments);
            JOptionPane.showMessageDialog(this,result,
                    Tools.getResString("msg.help.file.error"),
                    JOptionPane.ERROR_MESSAGE);
            // Returning here leaves the frame empty, with no toolbar and no content.
            return;
        }
        helpPane.setEditable(false);
        helpPane.setContentType("text/html");
        helpPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    JEditorPane pane = (JEditorPane) e.getSource();
                    // Links aimed at a frame are handled by the HTML document itself and are not
                    // recorded in the history.
                    if (e instanceof HTMLFrameHyperlinkEvent) {
                        HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
                        HTMLDocument doc = (HTMLDocument)pane.getDocument();
                        doc.processHTMLFrameHyperlinkEvent(evt);
                    } else {
                        try {
                            // The page loads before the history changes, so a link that fails to
                            // load leaves urlList and listpos as they were.
                            pane.setPage(e.getURL());
                        } catch (IOException exp) {
                            doError(exp);
                            return;
                        }
                        // Drop the forward history before adding the new page
                        for (int idx=urlList.size()-1;idx>listpos;idx--)
                            urlList.remove(idx);
                        urlList.add(e.getURL());
                        listpos++;
                        if (!back.isEnabled())
                            back.setEnabled(true);
                        // The new page is now the last entry, so there is nothing to go forward
                        // to.
                        forward.setEnabled(false);
                    }
                }
            }
        });

        JToolBar toolBar = getToolBar();
        toolBar.setRollover(true);
        JScrollPane scrollPane = new JScrollPane(helpPane);

        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
    }
    /**
     * Creates the back and forward buttons that the link listener and doBack/doForward enable or
     * disable; both start disabled because the history holds only the first topic.
     */
    private JToolBar getToolBar() {
        JToolBar toolBar = new JToolBar();
        back = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().
        		getImage(this.getClass().getResource("images/back.gif"))));
            back.setToolTipText("Back");
            back.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doBack();
                }
            });
            back.setEnabled(false);
        toolBar.add(back);
        forward = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().
        			getImage(this.getClass().getResource("images/forward.gif"))));
            forward.setToolTipText("Forward");
            forward.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doForward();
                }
            });
            forward.setEnabled(false);
        toolBar.add(forward);
        toolBar.setFloatable(false);
        return toolBar;
    }
    private void doError(IOException exp) {
        JOptionPane.showMessageDialog(this,"Error:"+exp.getMessage(),
        		Tools.getResString("msg.help.file.error"), JOptionPane.ERROR_MESSAGE);
    }
    /**
     * Reachable only while back is enabled, that is while listpos is above 0. It steps to the
     * previous entry and reloads it, then disables back on reaching the first entry.
     */
    private void doBack() {
        listpos--;
        try {
            URL url = (URL)urlList.get(listpos);
            helpPane.setPage(url);
        } catch (IOException exp) {
            JOptionPane.showMessageDialog(this,"Error:"+exp.getMessage(),
            		Tools.getResString("msg.help.file.error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (listpos == 0)
            back.setEnabled(false);
        forward.setEnabled(true);
    }
    /**
     * Reachable only while forward is enabled, that is while listpos is below the last index. It
     * steps to the next entry and disables forward on reaching the end.
     */
    private void doForward() {
        listpos++;
        try {
            URL url = (URL)urlList.get(listpos);
            helpPane.setPage(url);
        } catch (IOException exp) {
            JOptionPane.showMessageDialog(this,"Error:"+exp.getMessage(),"Help File Error?",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (listpos == urlList.size()-1)
            forward.setEnabled(false);
        back.setEnabled(true);
    }
}

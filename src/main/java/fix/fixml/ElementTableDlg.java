/*
 * Shows a modal picker for schema elements. The table's keys, sorted, fill a list on the left, and
 * the right pane shows a FIXMLTree of the element stored under the selected key, rebuilt each time
 * the selection changes. OK or Cancel hides the dialog and sets the shared isOK flag. The caller
 * then reads isOK and, when it is true, calls getElement for the chosen element; table values are
 * cast to Element.
 */
package fix.fixml;

import common.Tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ElementTableDlg extends JDialog
{
	private JList elenameJList;
	private FIXMLTree eleTree;
	private Hashtable eletable;
	private JSplitPane splitPane;
    private Object[] namesArray;
	/**
	 * Static, so every dialog shares it. Each dialog starts it at false, and only OK sets it to
	 * true.
	 */
	public static boolean isOK = false;

	public ElementTableDlg(Frame frame, String title,Hashtable eletable)
	{
		super(frame, title, true);
		isOK = false;
		this.eletable = eletable;
		elenameJList = createJList();
		// createJList must run first because it fills namesArray; with an empty table there is no
		// first name and this index throws.
		eleTree = createTree(namesArray[0].toString());

		JScrollPane scrollPane = new JScrollPane(elenameJList);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, scrollPane, eleTree);

        splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        splitPane.setDividerLocation(150);

        JPanel okPane = createOKPanel();

        JPanel mainPane = new JPanel();
        mainPane.setLayout(new BorderLayout());
        mainPane.add(splitPane, BorderLayout.CENTER);
        mainPane.add(okPane, BorderLayout.SOUTH);
        setContentPane(mainPane);
        this.setSize(600,500);
	}
    private JList createJList()
	{
		// Arrays.sort uses the keys' natural order, so every key must be comparable with the
		// others, as Strings are.
		namesArray = eletable.keySet().toArray();
        Arrays.sort(namesArray);

        final JList jlist = new JList(namesArray);
        // The first name is selected, as its tree is the one shown first.
        jlist.setSelectedIndex(0);
        jlist.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				String key = jlist.getSelectedValue().toString();
				splitPane.setRightComponent(createTree(key));
                // Reset after swapping the right pane so the list keeps its 150-pixel width.
                splitPane.setDividerLocation(150);
			}
		});

        return jlist;
	}

	private FIXMLTree createTree(String key)
	{
		Object obj = eletable.get(key);
		FIXMLTree tree = new FIXMLTree((Element)obj);
		tree.getTree().setSelectionRow(0);
		tree.getTree().expandRow(0);

		return tree;
	}

	private JPanel createOKPanel()
	{
		JButton okButton = new JButton(Tools.getResString("button.ok"));
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
				isOK = true;
			}
		});
		JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
				isOK = false;
			}
		});
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		contentPane.add(okButton);
		contentPane.add(cancelButton);

		Tools.equalizeButtonWidths(new JButton[]{okButton, cancelButton});

		return contentPane;
			}

	/**
	 * Reads the current list selection, which starts at the first name.
	 */
	public Element getElement()
	{
		String key = elenameJList.getSelectedValue().toString();
		Object obj = eletable.get(key);
		return (Element)obj;
	}
}

/*
 * Modal dialog that asks for a new collection name, prefilled with a generated name not found in
 * notAllowedNames. OK accepts the text only if it matches no listed name; it then hides the dialog
 * and sets the static isOK. On a conflict an error shows and the dialog stays open.
 * getCollectionName returns the field text.
 */
package xmldb;

import common.Tools;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
* Dialog to add a new collection.
* Check user inputs (name) for uniqueness.
* 
*/

public class NewCollectionDlg extends JDialog
{
	private JTextField colField;
	private String[] notAllowedNames; // the names which can not be used

	private static int iwidth = 347;
	private static int iheight = 138;
	/**
	 * Shared by all instances; the constructor resets it, and only an accepted OK click sets it
	 * true.
	 */
	public static boolean isOK = false;

	public NewCollectionDlg(Frame frame, String title, String[] notAllowedNames)
	{
		super(frame, title, true);
		isOK = false;
		// Stored before iniUI, because iniUI fills the field from getUniqueName, which reads this
		// list.
		this.notAllowedNames = notAllowedNames;
		iniUI();
		setSize(iwidth, iheight);
	}


	private void iniUI()
	{
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());

		JLabel titleLabel = 
			new JLabel(Tools.getResString("label.enter.coll.name"));
		JLabel colLabel = new JLabel(Tools.getResString("label.file.coll"));
		colField = new JTextField(getUniqueName());
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		JButton okButton = new JButton(Tools.getResString("button.ok"));
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// check name field
				if (!isUniqueName())
				{
					JOptionPane.showMessageDialog(null,
						Tools.getResString("msg.ask.reenter.coll.name"),
						Tools.getResString("msg.name.conflict"),
						JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					setVisible(false);
					isOK = true;
				}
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

		getContentPane().add(mainPanel);
		mainPanel.add(titleLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 11,
				0, 152), 9, 3));
		mainPanel.add(colLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 18,
				0, 0), 3, 2));
		mainPanel.add(colField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
				8, 0, 0, 20), 213, -1));
		mainPanel.add(buttonPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(7, 0, 2, 86), 0, -3));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		// equalize width of buttons
		Tools.equalizeButtonWidths(new JButton[]
			{ okButton, cancelButton });

	}

	/**
	 * Matching is exact and case-sensitive; a null list accepts any name, including empty text.
	 */
	private boolean isUniqueName()
	{
		if (notAllowedNames == null)
			return true;
		for (int i = 0; i < notAllowedNames.length; i++)
		{
			if (notAllowedNames[i].equals(colField.getText()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts from a localised base name and adds (2), (3) and so on from the second try; for
	 * example, if base and base(2) are taken it returns base(3). A null list returns the plain
	 * base at once.
	 */
	private String getUniqueName()
	{
		int count = 1;
		while (true)
		{
			StringBuffer name = new StringBuffer(Tools
				.getResString("dlg.title.new.coll"));
			if (count > 1)
				name.append("(" + count + ")");
			int i = 0;
			if (notAllowedNames == null)
				return name.toString();
			for (i = 0; i < notAllowedNames.length; i++)
			{
				if (notAllowedNames[i].equals(name.toString()))
				{
					break;
				}
			}
			// i equals the list length only when no entry matched the candidate.
			if (i == notAllowedNames.length)
			{
				return name.toString();
			}
			++count;
		}
	}

	public String getCollectionName()
	{
		return colField.getText();
	}

	/**
	 * Static, so the fixed height is available without an instance.
	 */
	public static int getIniHeight()
	{
		return iheight;
	}
}

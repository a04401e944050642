/*
 * Modal dialog that collects a repository's name, type, server, port and location, either
 * prefilled for editing or with a generated name for adding. The type combo's listener clears and
 * locks server and port for FILESYSTEM and unlocks them otherwise, and the find button opens a
 * directory or file chooser to match. OK accepts the input only when the location is non-empty,
 * not already used in data and present on disk; it then hides the dialog and sets the static isOK.
 * The getters read the current field contents.
 */
package xmldb;

import common.Tools;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
* Dialog to add a new repository.
* Check user inputs (name, and location).
*/

public class AddRepositoryDlg extends javax.swing.JDialog
{
	private JLabel locationLabel;
    private JTextField portField;
    private JTextField serverField;
	private JLabel portLabel;
	private JComboBox typeBox;
	private JLabel serverLabel;
	private JTextField nameField;
	private JButton okButton;
	private JLabel typeLabel;
	private JButton cancelButton;
	private JButton findButton;
	private JLabel nameLabel;
	private JTextField locationField;

	/**
	 * Only location is initialised, to an empty string; the add constructor leaves it so, and
	 * isUniqueLocation uses a non-empty location to tell editing from adding. The other values
	 * stay null when adding, and the JTextField constructors in initComponents show null as empty
	 * text.
	 */
	private String name, type, server, port, location = "";
	/**
	 * Rows describing existing repositories: column 0 holds a name compared in getUniqueName, and
	 * column 1 holds a location compared in isUniqueLocation against the field text with
	 * separators turned into '/'.
	 */
	private Object[][] data;

	private static int iwidth = 479;
	private static int iheight = 199;
	/**
	 * Static, so every instance shares it; each constructor resets it to false, and only an OK
	 * click that passes all checks sets it true.
	 */
	public static boolean isOK = false;

	private static final String[] typeNames =
		{ "FILESYSTEM" };

	/** full constructor for editing a repository with all properties */
	public AddRepositoryDlg(Frame frame, String title, String name, String type,
			String server, String port, String location, Object[][] data)
	{
		// The values are stored before initComponents because it builds the text fields from them.
		super(frame, title, true);
		isOK = false;
		this.name = name;
		this.type = type;
		this.server = server;
		this.port = port;
		this.location = location;
		this.data = data;
		initComponents();
		// set text fields
		if (type.equals("FILESYSTEM"))
		{
			portField.setEditable(false);
			serverField.setEditable(false);
		}
		else
		{
			// addItem puts the stored type after FILESYSTEM, and setSelectedItem fires the combo
			// listener, which clears server and sets port to 4080; writing server and port
			// afterwards restores the stored values.
			typeBox.addItem(type);
			typeBox.setSelectedItem(type);
			serverField.setText(server);
			portField.setText(port);
		}

		setSize(iwidth, iheight);
	}

	/** constructor for adding a new repository with less properties */
	public AddRepositoryDlg(Frame frame, String title, Object[][] data)
	{
		super(frame, title, true);
		isOK = false;
		initComponents();
		// data must be set before getUniqueName runs on the next line.
		this.data = data;  // repository nodes info
		// set to the text fields
		nameField.setText(getUniqueName()); // retrieve the unique name
		portField.setEditable(false);
		serverField.setEditable(false);
		setSize(iwidth, iheight);
	}

	private void initComponents()
	{
		JPanel mainPane = new JPanel();
		nameField = new JTextField(name);
		nameLabel = new JLabel();
		nameLabel.setText(Tools.getResString("label.name"));
		typeLabel = new JLabel();
		typeLabel.setText(Tools.getResString("label.type"));
		typeBox = new JComboBox(typeNames);
		// listener when the combo box item is changed
		typeBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JComboBox cb = (JComboBox)e.getSource();
				String typeName = (String)cb.getSelectedItem();
				// FILESYSTEM clears and locks server and port; any other type gets a default port
				// of 4080 and editable server and port fields.
				if (typeName.equals("FILESYSTEM"))
				{
					portField.setText("");
					serverField.setText("");
					portField.setEditable(false);
					serverField.setEditable(false);
				}
				else
				{
					portField.setText("4080");
					serverField.setText("");
					portField.setEditable(true);
					serverField.setEditable(true);
				}
			}
		});

		serverLabel = new JLabel();
		serverLabel.setText(Tools.getResString("label.server"));
		serverField = new JTextField(server);
		portLabel = new JLabel();
		portLabel.setText(Tools.getResString("label.port"));
		portField = new JTextField(port);

		locationLabel = new JLabel();
		locationLabel.setText(Tools.getResString("label.location"));
		locationField = new JTextField(location);
		findButton = new JButton();
		findButton.setText(Tools.getResString("label.find"));
		findButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// choose a directory for file system
				if (typeBox.getSelectedItem().toString().equals(
					"FILESYSTEM"))
				{
					selectDirectory();
				}
				else // choose a file for remote server
				{
					selectFile();
				}
			}
		});
		okButton = new JButton();
		okButton.setText(Tools.getResString("button.ok"));
		okButton.addActionListener(new ActionListener()
		{
			// Checks run in order: empty location, then a location already in data, then a path
			// that does not exist. Each failure shows an error and returns, leaving the dialog
			// open and isOK unchanged.
			public void actionPerformed(ActionEvent e)
			{
				// check location field
				if (locationField.getText().length() == 0)
				{
					JOptionPane.showMessageDialog(null,
						Tools.getResString("msg.ask.select.rep.loc"),
						Tools.getResString("msg.rep.loc.error"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}

				if (!isUniqueLocation()) // location already used
				{
					JOptionPane.showMessageDialog(null,
						Tools.getResString("msg.rep.exist.error"),
						Tools.getResString("msg.name.conflict"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				else
				{
					// check directory exist
					File f = new File(locationField.getText());
					if (!f.exists())
					{
						JOptionPane.showMessageDialog(null,
							Tools.getResString("msg.dir.not.exist"),
							Tools.getResString("msg.title.dir.not.exist"),
							JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				setVisible(false);
				isOK = true;
			}
		});
		cancelButton = new JButton();
		cancelButton.setText(Tools.getResString("button.cancel"));
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
				isOK = false;
			}
		});

		mainPane.setLayout(new GridBagLayout());
		JPanel buttonPanel = new JPanel();
		GridLayout blayout = new GridLayout(1, 2);
		blayout.setHgap(10);
		buttonPanel.setLayout(blayout);
		JPanel locationPanel = new JPanel();
		locationPanel.setLayout(new GridBagLayout());
		mainPane.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(13, 11, 0, 0), 4, 1));
		mainPane.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(13, 0, 0, 0), 210, -3));
		mainPane.add(serverLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(13, 11, 7, 0), 4, 1));
		mainPane
			.add(serverField, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(11, 0, 0, 0), 253, 0));
		mainPane.add(locationLabel, new GridBagConstraints(0, 2, 1, 1, 0.0,
			0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(13, 11, 6, 0), 4, 1));
		mainPane.add(typeBox, new GridBagConstraints(3, 0, 2, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(13, 0, 0, 11), 62, -2));
		mainPane.add(portField, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(9, 0, 0, 11), 45, 0));
		mainPane.add(portLabel, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(9,
				5, 0, 0), 4, 5));
		mainPane.add(typeLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(13,
				8, 0, 0), 1, 2));
		mainPane
			.add(locationPanel, new GridBagConstraints(1, 2, 4, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(11, 0, 0, 11), 3, 1));
		locationPanel.add(locationField, new GridBagConstraints(0, 0, 1, 1,
			1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 3, 0), 276, 3));
		locationPanel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0.0,
			0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 3, 3, 0), 3, 1));
		mainPane.add(buttonPanel, new GridBagConstraints(1, 3, 4, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10,
				235, 8, 11), 4, 1));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		// equalize width of buttons
		Tools.equalizeButtonWidths(new JButton[]
			{ okButton, cancelButton, findButton });

		setContentPane(mainPane);
	}

	/**
	 * Used for types other than FILESYSTEM; it accepts only files and puts the chosen path into
	 * the location field, which OK then checks for existence.
	 */
	private void selectFile()
	{
		String currentdir = locationField.getText();
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Choose XINDICE File");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			locationField.setText(fc.getSelectedFile().toString());
		}
	}

	private void selectDirectory()
	{
		String currentdir = locationField.getText();
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText(Tools.getResString("button.ok")); // override "Ok"
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(Tools.getResString("dlg.title.choose.xml.rep.root"));

		// Starts the chooser at the folder typed in the location field, and the filter lists only
		// directories.
		fc.setCurrentDirectory(new File(currentdir));

		//Create Filefilter
		FileFilter filter = new FileFilter()
		{
			public boolean accept(File f)
			{
				return f.isDirectory();
			}

			public String getDescription()
			{
				return Tools.getResString("file.ext.xml.rep.root");
			}
		};
		fc.setFileFilter(filter);

		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			locationField.setText(fc.getSelectedFile().toString());
		}
	}

	private String getUniqueName()
	{
		// no node
		if (data == null)
			return "xmldb0"; 
		// Tries xmldb0, xmldb1 and so on, and returns the first that equals no column-0 entry; for
		// example, with xmldb0 and xmldb1 in data it returns xmldb2. Null or empty data gives
		// xmldb0.
		int count = 0;
		while (true)
		{
			StringBuffer name = new StringBuffer("xmldb");
			name.append(count);

			int i=0;
			for (i=0; i<data.length; i++)
			{
				if (data[i][0].toString().equals(name.toString()))
					break;
			}

			// i reaches data.length only when the loop ran to the end without a break, meaning no
			// row matched.
			if (i==data.length)
				return name.toString();

			++count;
		}
	}

	private boolean isUniqueLocation()
	{
		if (data == null)
			return true;

		int i = 0;
		// While editing, a match is not a conflict if the field still holds the original location
		// unchanged, so a repository can keep its own location.
		if (location.length() > 0)  // editing
		{
			for (i = 0; i < data.length; i++)
			{
				// File.separatorChar is replaced by '/' before comparing, so a typed C:\repo
				// matches a stored C:/repo.
				if (data[i][1].toString().equals(
					locationField.getText().replace(File.separatorChar, '/'))
					&& !location.equals(locationField.getText()))
				{
					return false;
				}
			}
		}
		else
		// adding
		{
			for (i = 0; i < data.length; i++)
				if (data[i][1].toString().equals(
					locationField.getText().replace(File.separatorChar, '/')))
				{
					return false;
				}
		}
		return true;
	}

	@Override
	public String getName()
	{
		return nameField.getText();
	}

	/**
	 * Returns the selected combo entry, which can differ from the type passed to the constructor
	 * if the user changed it.
	 */
	public String getType_2()
	{
		return typeBox.getSelectedItem().toString();
	}


	public String getServer()
	{
		return serverField.getText();
	}

	public String getPort()
	{
		return portField.getText();
	}

	public String getRepositoryLocation()
	{
		return locationField.getText();
	}

	/**
	 * Static, so it returns the fixed dialog height without an instance.
	 */
	public static int getIniHeight()
	{
		return iheight;
	}

}

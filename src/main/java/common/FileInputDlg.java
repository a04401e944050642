/*
 * Modal dialog that asks for a file name, either typed into a text field or picked with a file
 * chooser filtered by extension. The constructor stores the initial name, chooser title, extension
 * and filter description, builds the layout and then sizes the window. The "..." button opens the
 * chooser and copies the chosen path into the field. Yes and No both hide the dialog and set the
 * static isOK flag, which a caller reads together with getFileName once the modal dialog closes.
 */
package common;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/** Prompt user to enter or pick a file name */
public class FileInputDlg extends JDialog  {
    // GUI components
    private JPanel contentPane;
    private JTextField fileField;
    private JLabel titleLabel;
    private JLabel nameLabel;
    private JButton fileButton;
    private JButton yesButton;
    private JButton noButton;
    private GridBagLayout layout;
    // Instance variable
	private String filename;
	private String choosertitle;
	private String fileext;
	private String filetp;
    // Const
    private static int iwidth = 371;
    private static int iheight = 143;
    /**
     * Static, so it is shared by every instance and reset to false by each constructor. Closing
     * the window without pressing Yes or No leaves it false.
     */
    public static boolean isOK = false;

    /**
     * Constructor
     * @param frame
     * @param title
     */
    public FileInputDlg(Frame frame, String title, String filename, String choosertitle, String fileext, String filetp) {
        // Modal, so showing the dialog blocks the caller until a button hides it.
        super(frame,title,true);
        isOK = false;
        this.filename = filename;
        this.choosertitle = choosertitle;
        this.filetp = filetp;
        this.fileext = fileext;
        initUI();
        // Sizing comes after initUI and uses the fixed initial size of 371 by 143, not the
        // layout's preferred size.
        this.setSize(iwidth, iheight);
    }

    private void initUI() {
        // Create components here
        contentPane = new JPanel();
        titleLabel = new JLabel();
        nameLabel = new JLabel();
        fileField = new JTextField();
        fileButton = new JButton();
        yesButton = new JButton();
        noButton = new JButton();
        layout = new GridBagLayout();
        JPanel buttonPanel = new JPanel();

        // Setup components here
        contentPane.setLayout(layout);
        titleLabel.setOpaque(false);
        titleLabel.setText(Tools.getResString("label.enter.file.name"));
        nameLabel.setPreferredSize(new Dimension(49,16));
        nameLabel.setText(Tools.getResString("label.file.name"));
        // The field starts with the name passed to the constructor; getFileName later returns
        // whatever the field holds, typed or chosen.
        fileField.setText(filename);
        fileButton.setText("...");
        fileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectFile();
            }
        });
        yesButton.setText(Tools.getResString("button.yes"));
        yesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                // Yes and No differ only in the flag they leave; both simply hide the dialog.
                isOK=true;
            }
        });
        noButton.setText(Tools.getResString("button.no"));
        noButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                isOK=false;
            }
        });
        GridLayout buttonlayout = new GridLayout(1,2);
        buttonlayout.setHgap(10);
        buttonPanel.setLayout(buttonlayout);
        buttonPanel.add(yesButton);
        buttonPanel.add(noButton);

        // Add layout
        contentPane.add(titleLabel,
                      new GridBagConstraints(0,
                                             0,
                                             2,
                                             1,
                                             0.0,
                                             0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(16, 11, 0, 33),
                                             0,
                                             6));
        contentPane.add(nameLabel,
        		new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 23, 0, 0),
                4, 3));
        // The text field spans columns 1 and 2 and takes the extra width (weightx 0.5), while the
        // "..." button sits alone in column 3.
        contentPane.add(fileField,
        		new GridBagConstraints(1, 1, 2, 1, 0.5, 0.0,
	                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
	                new Insets(0, 8, 0, 0),
	                0, 1));
        // Negative internal padding shrinks the "..." button below its natural size.
        contentPane.add(fileButton,
        		new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
	                GridBagConstraints.WEST, GridBagConstraints.NONE,
	                new Insets(0, 0, 0, 25),
	                -26, -2));
        contentPane.add(buttonPanel,
        		new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(15, 55, 10, 55),
                0, 0));
        setContentPane(contentPane);
        // Gives Yes and No the same width whatever the length of their localized labels.
        Tools.equalizeButtonWidths(
                new JButton[]{yesButton,noButton});
    }

    private void selectFile() {
    	JFileChooser fc = new JFileChooser();
    	fc.setDialogTitle(choosertitle);
    	// Preselects the name passed to the constructor, not the text currently typed in the
    	// field.
    	if (filename!=null) fc.setSelectedFile(new File(filename));
    	fc.setFileFilter(new FileFilter() {
    		@Override
    		public boolean accept(File f) {
    			// The lowercased file name is compared with fileext as given, so matching only
    			// works when fileext is lower case; for example, ".xml" matches "Schema.XML".
    			// Directories are always accepted so the user can move between folders.
    			return f.getName().toLowerCase().endsWith(fileext)
    					|| f.isDirectory();
    		}

    		@Override
    		public String getDescription() {
    			return filetp;
    		}
    	});
    	
    	// On cancel or error, the field keeps its current text.
    	int returnVal = fc.showOpenDialog(this);
    	if (returnVal == JFileChooser.APPROVE_OPTION) {
    		fileField.setText(fc.getSelectedFile().toString());
    	} 
    }

    /**
     * @return the file name entered.
     */
    public String getFileName() {
        return fileField.getText();
    }

    /**
     * Returns the fixed initial dialog height of 143.
     */
    public static int getIniHeight() { return iheight; }
}

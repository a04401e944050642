/*
 * Shows a modal dialog for choosing three library files: the segment, field and code libraries.
 * Each file path sits in a text field that starts with the value stored in DesignerSettings and
 * can be changed with a browse button that opens a file chooser. Browsing only updates the text
 * field and the remembered current directory. The three paths are written to DesignerSettings and
 * saved only when OK is pressed and every path is non-empty and names an existing file. The static
 * isOK flag reports the outcome, and isHL7Libs repeats the same existence checks on the stored
 * settings without showing the dialog.
 */
package hl7v2;

import common.DesignerSettings;
import common.Tools;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

public class SchemaLibrary extends JDialog {
    /**
     * Initial dialog size in pixels, applied in the constructor; getIniHeight exposes the height
     * to other classes.
     */
    private static int iwidth = 450;
    private static int iheight = 248;
    JTextField   segTextField = new JTextField();
    JTextField   fldTextField = new JTextField();
    JTextField   codeTextField = new JTextField();
    
    /**
     * Static, so it is shared by every instance; doOK sets it to true and doCancel sets it to
     * false, and a caller reads it after the modal dialog is hidden.
     */
    public static boolean      isOK = false;
    
    /**
     * The constructor builds and sizes the dialog but does not show it; the caller must call
     * setVisible(true), which blocks because the dialog is modal.
     */
    public SchemaLibrary(JFrame parent) {
        super(parent);
        this.setTitle(Tools.getResString("dlg.title.open.schema.libs")); //$NON-NLS-1$
       
        binit();
        this.setModal(true);
        this.setSize(SchemaLibrary.iwidth, SchemaLibrary.iheight);
    }
    
    public static int getIniHeight() { return iheight; }

    /**
     * Lays out a five-row grid. Row 0 holds the title. Rows 1 to 3 each hold a label in column 0,
     * a text field spanning columns 1 and 2 that alone takes extra width (weightx 1.0), and a
     * browse button in column 3. Row 4 holds OK in column 1 and Cancel in column 2.
     */
    private void binit() {
        JLabel titileLabel = new JLabel(Tools.getResString("label.enter.schema.lib.name")); //$NON-NLS-1$
        JLabel seglibLabel = new JLabel(Tools.getResString("label.seg.lib")); //$NON-NLS-1$
        JLabel fldlibLabel = new JLabel(Tools.getResString("label.fld.lib")); //$NON-NLS-1$
        JLabel codelibLabel = new JLabel(Tools.getResString("label.code.lib")); //$NON-NLS-1$

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        this.getContentPane().setLayout(gridBagLayout1);
        seglibLabel.setMinimumSize(new Dimension(82, 16));
        seglibLabel.setOpaque(false);
        seglibLabel.setHorizontalAlignment(SwingConstants.LEADING);
        seglibLabel.setVerticalAlignment(SwingConstants.CENTER);
        // Prefilling from the stored settings makes a reopened dialog show the last saved paths
        // rather than the last browsed ones.
        segTextField.setText(DesignerSettings.getHL7SegLib());	//path of the segment library
        fldTextField.setText(DesignerSettings.getHL7FldLib());	//path of the field library
        codeTextField.setText(DesignerSettings.getHL7CodeLib());	//path of the code library
        JButton segButton = new JButton("jButton1");
        segButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeSegLib();
            }
        });
        JButton fldButton = new JButton("jButton1");
        fldButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeFldLib();
            }
        });
        JButton codeButton = new JButton("jButton1");
        codeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeCodeLib();
            }
        });

        JButton okButton = new JButton(Tools.getResString("button.ok")); //$NON-NLS-1$
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doOK();
            }
        });
        JButton cancelButton = new JButton(Tools.getResString("button.cancel")); //$NON-NLS-1$
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	doCancel();
            }
        });

        this.getContentPane().add(seglibLabel, 
        		new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
        				GridBagConstraints.WEST, GridBagConstraints.NONE, 
        				new Insets(9, 25, 0, 0), 17, 6));
        this.getContentPane().add(segTextField, 
        		new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, 
        				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
        				new Insets(13, 0, 0, 0), 225, -1));
        // An ipadx of -50 makes the browse button 50 pixels narrower than its minimum width; the
        // same value is used for all three browse buttons so they line up.
        this.getContentPane().add(segButton, 
        		new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, 
        				GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        				new Insets(13, 0, 0, 24), -50, -1));
        this.getContentPane().add(fldTextField, 
        		new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, 
        				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
        				new Insets(16, 0, 0, 0), 225, -1));
        this.getContentPane().add(fldlibLabel, 
        		new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
        				GridBagConstraints.WEST, GridBagConstraints.NONE, 
        				new Insets(12, 25, 0, 0), 20, 6));
        this.getContentPane().add(codeTextField, 
        		new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, 
        				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
        				new Insets(13, 0, 0, 0), 225, -1));
        this.getContentPane().add(codelibLabel, 
        		new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, 
        				GridBagConstraints.WEST, GridBagConstraints.NONE, 
        				new Insets(9, 25, 0, 0), 17, 6));
        this.getContentPane().add(fldButton, 
        		new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, 
        				GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        				new Insets(16, 0, 0, 24), -50, -1));
        this.getContentPane().add(codeButton, 
        		new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0, 
        				GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        				new Insets(13, 0, 0, 24), -50, -1));
        this.getContentPane().add(titileLabel, 
        		new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, 
        				GridBagConstraints.WEST, GridBagConstraints.NONE, 
        				new Insets(25, 23, 0, 10), 11, 5));

        this.getContentPane().add(okButton, 
        		new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 
        				GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        				new Insets(22, 0, 25, 0), 28, -4));
        this.getContentPane().add(cancelButton, 
        		new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, 
        				GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        				new Insets(22, 18, 25, 38), 18, -5));
    }
    
    /**
     * Opens a chooser on the stored current directory, preselecting the saved segment library
     * rather than the text field's contents. The filter lowercases the name before testing, so
     * "A.DSL.XML" passes, and it keeps directories so the user can move between folders.
     */
    private void changeSegLib() {
    	String strsegLib = DesignerSettings.getHL7SegLib();	//the selected Segment library
	    JFileChooser fc = new JFileChooser();
	    fc.setDialogTitle(""); //$NON-NLS-1$
	    if(strsegLib != null) fc.setSelectedFile(new File(strsegLib));
	    fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
	    fc.setFileFilter(new FileFilter() {
	        public boolean accept(File f) {
	        	return f.getName().toLowerCase().endsWith(".dsl.xml") || f.isDirectory(); //$NON-NLS-1$
	        }
	        //The description of this filter
	        public String getDescription() {
	            return Tools.getResString("file.ext.seglib"); //$NON-NLS-1$
	        }
	    });
	    // The library setting is not changed here; only the text field changes, and Cancel
	    // discards it. The current directory, however, is saved at once.
	    if(fc.showOpenDialog(this)== JFileChooser.APPROVE_OPTION) {
	    	segTextField.setText(fc.getSelectedFile().toString());
	    	// Stores the chosen file's full path, not its parent folder, as the current directory
	    	// used by the next chooser.
	    	DesignerSettings.setCurrentDir(fc.getSelectedFile().toString());
	    	DesignerSettings.saveSettings();
	    }
    }
    /**
     * Same steps as changeSegLib, but for the field library, the ".dfl.xml" filter and
     * fldTextField.
     */
    private void changeFldLib() {
    	String strfldLib = DesignerSettings.getHL7FldLib();	//the selected Field library
	    JFileChooser fc = new JFileChooser();
	    fc.setDialogTitle(""); //$NON-NLS-1$
	    if(strfldLib != null) fc.setSelectedFile(new File(strfldLib));
	    fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
	    fc.setFileFilter(new FileFilter() {
	        public boolean accept(File f) {
	        	return f.getName().toLowerCase().endsWith(".dfl.xml") || f.isDirectory(); //$NON-NLS-1$
	        }
	        //The description of this filter
	        public String getDescription() {
	            return Tools.getResString("file.ext.fldlib"); //$NON-NLS-1$
	        }
	    });
	    if(fc.showOpenDialog(this)== JFileChooser.APPROVE_OPTION) {
	    	fldTextField.setText(fc.getSelectedFile().toString());
	    	DesignerSettings.setCurrentDir(fc.getSelectedFile().toString());
	    	DesignerSettings.saveSettings();
	    }
    }
    /**
     * Same steps as changeSegLib, but for the code library, the ".dcl.xml" filter and
     * codeTextField.
     */
    private void changeCodeLib() {
    	String strcodeLib = DesignerSettings.getHL7CodeLib();	//the selected Code library
	    JFileChooser fc = new JFileChooser();
	    fc.setDialogTitle(""); //$NON-NLS-1$
	    if(strcodeLib != null) fc.setSelectedFile(new File(strcodeLib));
	    fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
	    fc.setFileFilter(new FileFilter() {
	        public boolean accept(File f) {
	        	return f.getName().toLowerCase().endsWith(".dcl.xml") || f.isDirectory(); //$NON-NLS-1$
	        }
	        //The description of this filter
	        public String getDescription() {
	            return Tools.getResString("file.ext.codelib"); //$NON-NLS-1$
	        }
	    });
	    if(fc.showOpenDialog(this)== JFileChooser.APPROVE_OPTION) {
	    	codeTextField.setText(fc.getSelectedFile().toString());
	    	DesignerSettings.setCurrentDir(fc.getSelectedFile().toString());
	    	DesignerSettings.saveSettings();
	    }	
    }
    
    /**
     * Checks the segment, field and code paths in that order. The first failing path shows its own
     * warning and returns, so the dialog stays open, nothing is stored and isOK is unchanged.
     */
    private void doOK() {
    	String strfile = segTextField.getText();
    	// An empty text fails on its length before any File is built; a non-empty path to a
    	// missing file fails on exists().
    	if(strfile.length() == 0 || !(new File(strfile)).exists()) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.seglib.missing"), 
						Tools.getResString("msg.seglib.question"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			return;
    	}
    	strfile = fldTextField.getText();
    	if(strfile.length() == 0 || !(new File(strfile)).exists()) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.fldlib.missing"), 
							Tools.getResString("msg.fldlib.question"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			return;    		
    	}
    	strfile = codeTextField.getText();
    	if(strfile.length() == 0 || !(new File(strfile)).exists()) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.codelib.missing"), 
							 Tools.getResString("msg.codelib.question"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			return;    		
    	}
    	// Reached only when all three paths exist, so the settings are always replaced as a set,
    	// never one at a time.
    	DesignerSettings.setHL7SegLib(segTextField.getText());
    	DesignerSettings.setHL7FldLib(fldTextField.getText());
    	DesignerSettings.setHL7CodeLib(codeTextField.getText());
		DesignerSettings.saveSettings();
    	// Hiding the modal dialog returns control to the caller of setVisible(true). isOK is set
    	// just after, so the caller still reads the new value.
    	this.setVisible(false);
    	isOK = true;
    }
    /**
     * Leaves the library settings untouched, so paths picked with the browse buttons are dropped.
     * Any current-directory change made while browsing stays saved.
     */
    private void doCancel() {
    	this.setVisible(false);
    	isOK = false;
    }
    
    /**
     * Static check on the stored settings, not on the text fields. It returns false at the first
     * path that is null, empty or missing, and true only when all three exist. Unlike doOK, it
     * tests for null because it reads the settings directly.
     */
    public static boolean isHL7Libs() {
    	String strfile = DesignerSettings.getHL7SegLib();	//the selected Segment library
    	if(strfile == null || strfile.length() == 0 ||!(new File(strfile)).exists()) return false;
    	strfile = DesignerSettings.getHL7FldLib();	//the selected Field library
    	if(strfile == null || strfile.length() == 0 ||!(new File(strfile)).exists()) return false;
    	strfile = DesignerSettings.getHL7CodeLib();	//the selected Code library
    	if(strfile == null || strfile.length() == 0 ||!(new File(strfile)).exists()) return false;    	
    	return true;
    }
}

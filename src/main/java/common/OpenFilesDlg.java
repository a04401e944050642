/*
 * Dialog asking for either a template file path or a schema document type. A check box switches
 * between the two modes: unchecked enables the path field and its browse button, while checked
 * clears and disables them and enables the type list. OK runs the validation in doOK and Cancel
 * hides the dialog; both set the public static isOK flag, which can be read together with
 * getTplFileName and getDocType after the dialog closes. The browse chooser writes the picked path
 * into the field and records its folder in settings.
 */
package common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class OpenFilesDlg extends JDialog
{
    private JTextField               templateField;
    private JComboBox                typeBox;
    private JButton	                 templateButton;
    private JCheckBox                templateBox;

    /**
     * Fixed dialog size applied in the constructor; getIniHeight exposes the height.
     */
    private static int              iwidth = 481;
    private static int              iheight = 219;

    /**
     * Set true by OK after doOK returns and false by Cancel; it is static, so every instance
     * shares one value.
     */
    public static boolean           isOK = false;

    /**
     * Puts a prompt label on top, the template/type panel in the centre and the buttons below,
     * with a 10 pixel margin on the top and sides.
     */
    public OpenFilesDlg(JFrame frame, String strTitle, boolean bModal)
    {
        super(frame, strTitle, bModal);

        JPanel              fieldPane;
        JPanel		        buttonPane;
        JPanel              mainPane;

    	fieldPane = createTemplatePanel();
      buttonPane = createButtonPanel();

      mainPane = new JPanel();
      mainPane.setLayout(new BorderLayout());
      mainPane.add( new JLabel(Tools.getResString("label.enter.file.name")),BorderLayout.NORTH);
      mainPane.add( fieldPane, BorderLayout.CENTER);
      mainPane.add( buttonPane, BorderLayout.SOUTH);
      mainPane.setBorder( javax.swing.BorderFactory.createEmptyBorder(10,10,0,10));

 	    setContentPane(mainPane );
      setSize(iwidth,iheight);
    }


    private JPanel createButtonPanel()
    {
        JButton okButton = new JButton(Tools.getResString("button.ok"));
        okButton.addActionListener( new ActionListener()
                                {
                                    public void actionPerformed( ActionEvent ae)
                                    {
                                        // doOK decides whether the dialog hides; the flag is set
                                        // after it returns.
                                        doOK();
                                        isOK=true;
                                    }
                                }
                                );

        JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
        cancelButton.addActionListener( new ActionListener()
                                {
                                    public void actionPerformed( ActionEvent ae)
                                    {
                                        setVisible(false);
                                        isOK=false;
                                    }
                                }
                               );

        JButton help = new JButton(Tools.getResString("menu.help"));
        help.addActionListener( new ActionListener()
                                {
                                    public void actionPerformed( ActionEvent ae)
                                    {
                                    }
                                }
                               );

        JPanel contentPane = new JPanel();
        contentPane.setLayout( new FlowLayout(FlowLayout.CENTER));
        contentPane.add( okButton);
        contentPane.add( cancelButton);
        contentPane.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));

        // Gives OK and Cancel the same width so the centred row stays even.
        Tools.equalizeButtonWidths(new JButton[] { okButton,cancelButton});
        return contentPane;
    }

    /**
     * Builds a three-row grid. Row one is the mode check box spanning two columns. Row two holds a
     * label, the stretching path field and the browse button. Row three holds a label and the type
     * list, which spans the last two columns.
     */
    private JPanel createTemplatePanel()
    {
        JPanel             	templatePanel;

        JLabel           	templateLabel;
        JLabel           	typeLabel;


        GridBagLayout			gridbag;
        TitledBorder       		titledBorder;

    	templatePanel = new JPanel();

    	gridbag = new GridBagLayout();
    	templatePanel.setLayout(gridbag);
    	titledBorder = new TitledBorder(javax.swing.BorderFactory.createEtchedBorder(Color.white,new Color(165,163,151)), Tools.getResString("dlg.title.template.file"));
    	templatePanel.setBorder(titledBorder);

    	templateLabel = new JLabel(Tools.getResString("label.schema.template"));
    	typeLabel = new JLabel(Tools.getResString("label.schema.type"));

    	templateField = new JTextField();
    	// Starts disabled because the check box starts unchecked, which is template-file mode;
    	// after this, only the item listener changes it.
    	typeBox = new JComboBox();
    	typeBox.setEnabled(false);
    	// The first item added, EDIFACT, becomes the initial selection, so getDocType returns it
    	// when the list is never changed.
    	typeBox.addItem("EDIFACT");
    	typeBox.addItem("FIX");
    	typeBox.addItem("FIXML");
    	typeBox.addItem("HIPAA");
    	typeBox.addItem("HL7");
    	typeBox.addItem("IDOC");
      typeBox.addItem("HCFA1500");
      typeBox.addItem("SWIFT");
      typeBox.addItem("RENVIDOR");
      typeBox.addItem("UB92");
      typeBox.addItem("X12");

      templateButton = new JButton("...");
      templateButton.addActionListener(new ActionListener()
                                {
                                        public void actionPerformed(ActionEvent e)
                                        {
                                                selecttmplFile();
                                        }
                                }
                        );


    	templateBox = new JCheckBox(Tools.getResString("dlg.title.if.used.template.file"),false);
    	templateBox.addItemListener(new ItemListener()
                                {
                                        public void itemStateChanged(ItemEvent evt)
                                        {
                                                int st = evt.getStateChange();

                                                // unchecked: use a template file; checked: choose a schema type
                                                if (st==ItemEvent.DESELECTED)
                                                {
                                                        templateField.setEnabled(true);
                                                        templateField.setBackground (Color.white);
                                                        templateButton.setEnabled(true);
        				                        typeBox.setEnabled(false);
                                                }
                                                else
                                                {
                                                        // Clearing the text means getTplFileName returns
                                                        // nothing useful in type mode and doOK skips the
                                                        // existence check.
                                                        templateField.setText("");
                                                        templateField.setBackground(Color.lightGray);
                                                        templateField.setEnabled(false);
                                                        templateButton.setEnabled(false);
        				                        typeBox.setEnabled(true);
                                                }
                                        }
                                }
                                );




    	// Short aliases for GridBagConstraints values; the anchor 10 used below is
    	// GridBagConstraints.CENTER.
    	int in = GridBagConstraints.NONE;
        int west = GridBagConstraints.WEST;
    	int horz = GridBagConstraints.HORIZONTAL;



    	// Only the path field and the type list have an x weight of 1.0, so they take the extra
    	// width. The negative ipad values shrink the browse button below its preferred size.
    	templatePanel.add(templateBox,new GridBagConstraints(0,0,2,1,0.0,0.0,west,in,new Insets(0,8,0,91),0,0));

    	templatePanel.add(templateLabel,new GridBagConstraints(0,1,1,1,0.0,0.0,west,in,new Insets(5,8,0,0),6,3));
    	templatePanel.add(templateField,new GridBagConstraints(1,1,1,1,1.0,0.0,west,horz,new Insets(8,0,0,0),213,-1));
      templatePanel.add(templateButton,new GridBagConstraints(2,1,1,1,0.0,0.0,10,in,new Insets(8,0,0,11),-29,-4));

      templatePanel.add(typeLabel,new GridBagConstraints(0,2,1,1,0.0,0.0,west,in,new Insets(8,8,15,6),20,1));
      templatePanel.add(typeBox,new GridBagConstraints(1,2,2,1,1.0,0.0,10,horz,new Insets(7,0,15,11),195,0));


    	return templatePanel;
    }

     /**
      * Opens the chooser in the last used directory and shows folders plus .xml and .xsd files;
      * every .ds.xml name also matches the .xml test. On approve it writes the full path into the
      * field and saves its parent folder as the new current directory.
      */
     private void selecttmplFile()
    {

	JFileChooser fc = new JFileChooser();
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setDialogTitle(Tools.getResString("dlg.title.open.template.file"));
        fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
        fc.setFileFilter( new FileFilter()
                          {
                            public boolean accept(File f)
                            {
                                return f.getName().toLowerCase().endsWith(".ds.xml") ||
                                       f.getName().toLowerCase().endsWith(".xml") ||
                                       f.getName().toLowerCase().endsWith(".xsd") ||
                                       f.isDirectory();
                                
                            }

                            public String getDescription()
                            {
                                return Tools.getResString("file.ext.xml");
                            }
                          }
                        );
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
		templateField.setText(fc.getSelectedFile().toString());

		//Save Last Filename Open Dir to settings file
                DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
                DesignerSettings.saveSettings();		
        }
    }

  /**
   * Rejects a missing path only in template mode: the path is formatted into the error message's
   * placeholder and the dialog stays open. In type mode the check is skipped and the dialog hides.
   */
  private void doOK()
  {
      File tplfile = new File(templateField.getText());

      if(!tplfile.exists() && !templateBox.isSelected())
      {
          Object[] arguments = { templateField.getText() };
      	  String result = MessageFormat.format(Tools.getResString("msg.ask.reselect.schema.temp"), arguments);
          JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.schema.temp.error"), JOptionPane.ERROR_MESSAGE);
          return;
      }


      setVisible(false);
  }




  /**
   * Returns the selected item's text, or an empty string if nothing is selected. HIPAA is reported
   * as X12, so callers can't tell the two apart. The list is read whatever the check box state, so
   * in template mode this returns whatever selection the list last held.
   */
  public String getDocType()
  {
      String type = "";

      if ( typeBox.getSelectedItem() != null )
      {
          type = typeBox.getSelectedItem().toString();
      }
      if(type.equals("HIPAA"))
          type = "X12";

      return type;
  }


  /**
   * Raw field text, as typed or as set by the browse chooser; it is cleared when type mode is
   * switched on.
   */
  public String getTplFileName()
  {
      return templateField.getText();
  }


  /**
   * Only the height has a getter; the width stays internal.
   */
  public static int getIniHeight()
  {
      return iheight;
  }

}

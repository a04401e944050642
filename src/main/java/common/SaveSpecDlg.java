/*
 * Shows a SchemaProp's metadata in a modal dialog of labelled text fields and, on OK, writes the
 * edited values back into that same SchemaProp. The constructor reads every value from the
 * SchemaProp once, while it builds the fields, and nothing is copied back until doOK runs. Title,
 * subject, author, major version, trading partner, industry type and description can be edited.
 * The schema file and the two dates are display-only. The minor version is read-only and is
 * recomputed by doMajor whenever the major field loses focus. The outcome is reported through the
 * static isOK flag: the constructor resets it, OK sets it true and Cancel sets it false.
 */
package common;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class SaveSpecDlg extends JDialog
{
  /**
   * Editable fields are copied back in doOK. docschemaField, createDateField and modifiedDateField
   * are only displayed and are never read back.
   */
  private JTextField nameField, subjField, authorField, partnerField,
      docschemaField, itypeField, createDateField, modifiedDateField, descField;
  private JLabel nameLabel, subjLabel, authorLabel, versionLabel, partnerLabel,
      docschemaLabel, itypeLabel, createDateLabel, modifiedDateLabel, descLabel;
  /**
   * Together these hold the new version split at its first dot: the major part and the minor part.
   */
  private JTextField majorField, minorField;
  private JLabel majorLabel, minorLabel;

  // schema properties
  private SchemaProp schemaprop;

  /**
   * Fixed initial size passed to setSize. getIniHeight exposes the height to other code.
   */
  private static int iwidth = 481, iheight = 382;

  /**
   * Static, so every dialog instance shares one flag. Building a new dialog resets it, and closing
   * the window by its frame leaves it false because no window listener changes it.
   */
  public static boolean isOK = false;

  public SaveSpecDlg(JFrame frame, String title, SchemaProp schemaprop)
  {
    // Modal, so the caller's setVisible(true) blocks until OK or Cancel hides the dialog. The
    // caller can then read isOK.
    super(frame, title, true);
    isOK = false;
    // Must be assigned before the panels are built, because createcontentPanel and
    // createVersionPanel read every initial value from it.
    this.schemaprop = schemaprop;

    JPanel contentPane = createcontentPanel();
    JPanel buttonPane = createButtonPanel();

    JPanel mainPane = new JPanel();
    mainPane.setLayout(new GridBagLayout());
    // Each part takes a full-width row in column 0, stretched horizontally, with no vertical
    // weight.
    GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,1.0,0.0,
        GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
        new Insets(2,7,2,7),0,0);
    mainPane.add(contentPane, gbc);
    gbc.gridy++;
    mainPane.add(new JSeparator(), gbc);
    gbc.gridy++;
    mainPane.add(buttonPane, gbc);
    gbc.gridy++;
    // The last filler row has weighty 1 and absorbs all spare height. This keeps the form and
    // buttons at the top when the dialog is taller than they need.
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(0,0,0,0);
    mainPane.add(new JPanel(), gbc); // dummy

    setContentPane(mainPane);
    setSize(iwidth,iheight);
  }

  private JPanel createButtonPanel()
  {
    JButton OKButton = new JButton(Tools.getResString("button.ok"));
    OKButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doOK();
      }
    });

    JButton CancelButton = new JButton(Tools.getResString("button.cancel"));
    CancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Hides without touching schemaprop, so any edits in the fields are discarded.
        setVisible(false);
        isOK = false;
      }
    });

    // construct dialog standard button panel
    JPanel contentPane = new JPanel();
    contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.X_AXIS));
    contentPane.add(Box.createHorizontalGlue());
    contentPane.add(OKButton);
    contentPane.add(Box.createHorizontalStrut(5));
    contentPane.add(CancelButton);
    contentPane.add(Box.createHorizontalGlue());
    // Gives both buttons the same width whatever the length of their localized labels.
    Tools.equalizeButtonWidths(new JButton[]{OKButton,CancelButton});
    return contentPane;
  }

  /**
   * Builds the panel with the major and minor version fields.
   */
  private JPanel createVersionPanel()
  {
    JPanel contentPane = new JPanel();
    contentPane.setLayout(new GridBagLayout());

    majorLabel = new JLabel(Tools.getResString("label.major"));
    majorLabel.setFont(new Font(null,Font.ITALIC,10));
    // Seeded from the new version, not the current one. For example, new version "2.3" gives "2"
    // here and "3" in the minor field.
    majorField = new JTextField(getMajor(schemaprop.getNewVersion()));
    // Validation runs on focus loss only, not on each keystroke.
    majorField.addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent e)
      {
        doMajor();
      }
    });

    minorLabel = new JLabel(Tools.getResString("label.minor"));
    minorLabel.setFont(new Font(null,Font.ITALIC,10));
    minorField = new JTextField(getMinor(schemaprop.getNewVersion()));
    // Read-only, so its text changes only through doMajor.
    minorField.setEditable(false);
    // The four version cells share one row. Only the two fields carry weightx 1, so they split any
    // extra width between them.
    contentPane.add(majorLabel,new GridBagConstraints(0,0,1,1,0.0,0.0,
        GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(4,3,0,0),4,4));
    contentPane.add(majorField,new GridBagConstraints(1,0,1,1,1.0,0.0,
        GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
        new Insets(4,5,0,0),27,-4));
    contentPane.add(minorLabel,new GridBagConstraints(2,0,1,1,0.0,0.0,
        GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(4,31,0,0),13,1));
    contentPane.add(minorField,new GridBagConstraints(3,0,1,1,1.0,0.0,
        GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
        new Insets(4,0,0,0),17,-3));

    return contentPane;
  }

  private JPanel createcontentPanel()
  {
    nameLabel = new JLabel(Tools.getResString("label.title"));
    subjLabel = new JLabel(Tools.getResString("label.subject"));
    authorLabel = new JLabel(Tools.getResString("label.author"));
    versionLabel = new JLabel(Tools.getResString("label.version"));
    partnerLabel = new JLabel(Tools.getResString("label.tradingpartner"));
    itypeLabel = new JLabel(Tools.getResString("label.industrytype"));
    docschemaLabel = new JLabel(Tools.getResString("label.schemafile"));
    createDateLabel = new JLabel(Tools.getResString("label.createdate"));
    modifiedDateLabel = new JLabel(Tools.getResString("label.lastmodified"));
    descLabel = new JLabel(Tools.getResString("label.description"));

    nameField = new JTextField(schemaprop.getTitle());
    subjField = new JTextField(schemaprop.getSubject());
    authorField = new JTextField(schemaprop.getAuthorName());
    partnerField = new JTextField(schemaprop.getTradingPartner());
    itypeField = new JTextField(schemaprop.getIndustryType());
    docschemaField = new JTextField(schemaprop.getSchemaDocFile());
    docschemaField.setEditable(false);
    createDateField = new JTextField(schemaprop.getCreationDate());
    createDateField.setEditable(false);
    modifiedDateField = new JTextField(schemaprop.getLastModified());
    modifiedDateField.setEditable(false);
    descField = new JTextField(schemaprop.getDescription());

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new GridBagLayout());
    // The header label spans both columns. gridwidth is set back to 1 before the first label row.
    GridBagConstraints gbc = new GridBagConstraints(0,0,2,1,1.0,0.0,
        GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
        new Insets(3,0,3,0),0,0);
    contentPane.add(new JLabel(Tools.getResString("label.enter.following.info")),gbc);
    // Each setupColumn1 call advances gridy, so every label starts a new row and the following
    // setupColumn2 places its field on that same row.
    setupColumn1(gbc);
    gbc.gridwidth = 1;
    contentPane.add(nameLabel,gbc);
    setupColumn2(gbc);
    contentPane.add(nameField,gbc);
    setupColumn1(gbc);
    contentPane.add(subjLabel,gbc);
    setupColumn2(gbc);
    contentPane.add(subjField,gbc);
    setupColumn1(gbc);
    contentPane.add(authorLabel,gbc);
    setupColumn2(gbc);
    contentPane.add(authorField,gbc);
    setupColumn1(gbc);
    contentPane.add(versionLabel,gbc);
    setupColumn2(gbc);
    // The version row holds the nested major/minor panel in place of a single text field.
    contentPane.add(createVersionPanel(),gbc);
    setupColumn1(gbc);
    contentPane.add(partnerLabel,gbc);
    setupColumn2(gbc);
    contentPane.add(partnerField,gbc);
    setupColumn1(gbc);
    contentPane.add(itypeLabel,gbc);
    setupColumn2(gbc);
    contentPane.add(itypeField,gbc);
    setupColumn1(gbc);
    contentPane.add(docschemaLabel,gbc);
    setupColumn2(gbc);
    contentPane.add(docschemaField,gbc);
    setupColumn1(gbc);
    contentPane.add(createDateLabel,gbc);
    setupColumn2(gbc);
    contentPane.add(createDateField,gbc);
    setupColumn1(gbc);
    contentPane.add(modifiedDateLabel,gbc);
    setupColumn2(gbc);
    contentPane.add(modifiedDateField,gbc);
    setupColumn1(gbc);
    contentPane.add(descLabel,gbc);
    setupColumn2(gbc);
    contentPane.add(descField,gbc);
    return contentPane;
  }

  /**
   * Label column: starts the next row, with no horizontal stretch.
   */
  private void setupColumn1(GridBagConstraints gbc)
  {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
  }

  /**
   * Field column: same row as the label, taking all extra width.
   */
  private void setupColumn2(GridBagConstraints gbc)
  {
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
  }

  private void doOK()
  {
    schemaprop.setTitle(nameField.getText());
    schemaprop.setSubject(subjField.getText());
    schemaprop.setAuthorName(authorField.getText());
    // Joins the two parts, e.g. "3" and "0" become "3.0". setNewVersion stores "1.0" instead if
    // Float.parseFloat rejects the joined text.
    schemaprop.setNewVersion(majorField.getText()+"."+minorField.getText());
    schemaprop.setTradingPartner(partnerField.getText());
    schemaprop.setIndustryType(itypeField.getText());
    schemaprop.setDescription(descField.getText());
    setVisible(false);
    // Set only after all values have been written back, so a true flag means schemaprop already
    // holds the edits.
    isOK = true;
  }

  /**
   * Ask user to enter an integer number; on invalid input the fields are
   * reset to the new version. The minor number restarts at 0 when the
   * major number differs from the current version.
   */
  private void doMajor()
  {
    try
    {
      // The parsed value is discarded. The call only checks that the text is a valid int.
      Integer.parseInt(majorField.getText());
    }
    catch(java.lang.NumberFormatException e)
    {
      JOptionPane.showMessageDialog(null,
          Tools.getResString("msg.ask.use.int.ver"),
          Tools.getResString("msg.ver.error"),
          JOptionPane.ERROR_MESSAGE);
      // On bad input both parts are restored from the saved new version, which undoes any earlier
      // major/minor change as well.
      majorField.setText(getMajor(schemaprop.getNewVersion()));
      minorField.setText(getMinor(schemaprop.getNewVersion()));
      return;
    }

    // Compared as text against the current version, not the new one. With current version "2.5",
    // typing "2" gives minor "5", while "3" or "02" gives minor "0".
    if(majorField.getText().equals(getMajor(schemaprop.getVersion())))
      minorField.setText(getMinor(schemaprop.getVersion()));
    else
      minorField.setText("0");
  }
  /**
   * Return 1 for 1.2
   */
  private String getMajor(String version)
  {
    int idx = version.indexOf('.');
    return version.substring(0, idx);
  }
  /**
   * Return 2 for 1.2
   */
  private String getMinor(String version)
  {
    // Everything after the first dot, e.g. "1.2.3" gives "2.3".
    int idx = version.indexOf('.');
    return version.substring(idx+1);
  }

  public static int getIniHeight()
  {
    return iheight;
  }
}

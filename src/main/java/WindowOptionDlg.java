/*
 * Modal options dialog where the user picks whether a status bar is shown and which of three
 * look-and-feel codes to use. The constructor seeds both radio groups from the values passed in.
 * The OK and Cancel buttons hide the dialog and record the choice in the static isOK flag. The
 * caller then reads getStatusBar and getLookAndFeel, which report the current radio selection
 * rather than the constructor values.
 */
import common.Tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

public class WindowOptionDlg extends JDialog
{
  private JRadioButton yesstatusbox;
  private JRadioButton nostatusbox;
  private JRadioButton metalbox;
  private JRadioButton windowsbox;
  private JRadioButton motifbox;
  private boolean status;
  private int lookandfeel;

  /**
   * Shared by every instance and reset to false by each constructor; only OK sets it true, so
   * closing the window from its frame leaves it false.
   */
  public static boolean isOK = false;

  public WindowOptionDlg(JFrame frame,String title,boolean status,int lookandfeel)
  {
    // The third argument makes the dialog modal, so a caller that shows it waits until a button
    // hides it.
    super(frame, title, true);
    isOK = false;

    this.status = status;
    this.lookandfeel = lookandfeel;

    JPanel fieldPane = createFieldPanel();
    JPanel buttonPane = createButtonPanel();

    JPanel mainPane = new JPanel();
    mainPane.setLayout(new BorderLayout());
    mainPane.add(fieldPane, "Center");
    mainPane.add(buttonPane, "South");

    setContentPane(mainPane);
    // Places and sizes the dialog directly at x 153, y 145, 378 by 319 pixels, so the field
    // panel's preferred size does not decide the window size.
    setBounds(153,145,378,319);
  }

  private JPanel createButtonPanel()
  {
    JButton addButton = new JButton(Tools.getResString("button.ok"));
    addButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        WindowOptionDlg.this.setVisible(false);
        WindowOptionDlg.isOK = true;
      }
    });

    JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
    cancelButton.addActionListener(new ActionListener()
    {
       public void actionPerformed(ActionEvent e)
       {
          WindowOptionDlg.this.setVisible(false);
          WindowOptionDlg.isOK = false;
       }
    });

    //not implement
    JButton helpButton = new JButton(Tools.getResString("menu.help"));
    helpButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
      }
    });

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(addButton); 
    contentPane.add(cancelButton);
    contentPane.setBorder(new EtchedBorder());
    contentPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
    return contentPane;
  }

  private JPanel createFieldPanel()
  {
    yesstatusbox = new JRadioButton("Yes");
    nostatusbox = new JRadioButton("No");
    // One status button always starts selected and the button group keeps exactly one selected
    // afterwards, so getStatusBar returns false only when No is chosen.
    if(status)
      yesstatusbox.setSelected(true);
    else 
      nostatusbox.setSelected(true);
    ButtonGroup statusgroup = new ButtonGroup();
    statusgroup.add(yesstatusbox);
    statusgroup.add(nostatusbox);

    JPanel statusPanel = new JPanel();
    statusPanel.setLayout(new GridLayout(0, 1));
    statusPanel.add(yesstatusbox);
    statusPanel.add(nostatusbox);
    statusPanel.setBorder(BorderFactory.createTitledBorder("Status Bar"));
   
    metalbox = new JRadioButton("Metal");
    windowsbox = new JRadioButton("Windows");
    motifbox = new JRadioButton("Motif");
    // Codes map 0 to Metal, 1 to Windows and 2 to Motif; any other code leaves all three
    // unselected.
    if(this.lookandfeel == 0)
      metalbox.setSelected(true);
    else if(this.lookandfeel == 1)
      windowsbox.setSelected(true);
    else if(this.lookandfeel == 2)
      motifbox.setSelected(true);

    ButtonGroup lookandfeelgroup = new ButtonGroup();
    lookandfeelgroup.add(metalbox);
    lookandfeelgroup.add(windowsbox);
    lookandfeelgroup.add(motifbox);
    JPanel lookandfeelPanel = new JPanel();
    lookandfeelPanel.setLayout(new GridLayout(0, 1));
    lookandfeelPanel.add(metalbox);
    lookandfeelPanel.add(windowsbox);
    lookandfeelPanel.add(motifbox);
    lookandfeelPanel.setBorder(BorderFactory.createTitledBorder("Look and Feel"));

    JPanel contentPane = new JPanel();
    contentPane.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
    // One column with no fixed row count, so the two titled panels stack and share the height
    // equally.
    contentPane.setLayout(new GridLayout(0,1));
    contentPane.add(statusPanel);
    contentPane.add(lookandfeelPanel);
    contentPane.setPreferredSize(new Dimension(400, 150));
    return contentPane;
  }

  public boolean getStatusBar() {
    if(yesstatusbox.isSelected())
      return true;
    return false;
  }

  /**
   * Returns 0 whenever Windows and Motif are both unselected, so a starting code such as 5 comes
   * back as 0 (Metal) if the user changes nothing.
   */
  public int getLookAndFeel() {
    if(windowsbox.isSelected())
      return 1;
    else if(motifbox.isSelected())
      return 2;
  
    return 0;
  }
}

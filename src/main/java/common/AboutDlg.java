/*
 * Builds a modal About dialog over a parent frame with four tabs: a splash image, a read-only
 * credits text, a form of license and version details, and a read-only support text. The
 * constructor calls one private builder per tab, and each builder returns a fresh panel. It then
 * picks the tab to show and sizes the dialog, but does not make it visible, so the caller does
 * that. Every visible string is looked up by key through Tools.getResString. The version form
 * reads its values from the static License getters and from WindowsIni.
 */
package common;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class AboutDlg  extends JDialog{

	/**
	 * Fixed dialog size in pixels, applied by setSize at the end of the constructor. The dialog is
	 * never packed, so this size wins over the preferred sizes of the tab panels.
	 */
	private static int iwidth = 520;
	private static int iheight = 500;
	/**
	 * Static, so each new dialog overwrites the value stored by the previous one. The constructor
	 * chooses the tab from its parameter, not from this field.
	 */
	private static int index = 0;

	/**
	 * Passing true to super makes the dialog modal. Tabs are added in the fixed order splash,
	 * credits, version, support, so they take positions 0 to 3.
	 */
	public AboutDlg(JFrame frame, ImageIcon icon, int index){
		super(frame, "DSD Designer",true);
		JTabbedPane pane = new JTabbedPane();
		AboutDlg.index = index;
		pane.addTab(Tools.getResString("about.dlg.splash.screen"),getSplashPanel(icon));
		// This only fixes the selection while the remaining tabs are added. The call after all
		// four are in place replaces it with the requested tab.
		pane.setSelectedIndex(0);
		pane.addTab(Tools.getResString("about.dlg.credits"),getCreditsPanel());
		pane.addTab(Tools.getResString("about.dlg.version"),getVersionPanel());
		pane.addTab(Tools.getResString("about.dlg.support"),getSupportPanel());
		// An index of 0 to 3 selects that tab and -1 leaves none selected. Any other value makes
		// setSelectedIndex throw IndexOutOfBoundsException.
		pane.setSelectedIndex(index);
		JPanel pnlMain = new JPanel();
		pnlMain.setLayout(new BorderLayout());
		pnlMain.add(pane,BorderLayout.CENTER);
		this.setContentPane(pnlMain);
		this.setSize(iwidth, iheight);
	}
	//---------------------------------------------------------------
	private JPanel getSplashPanel(ImageIcon icon){
		// The panel keeps JPanel's default FlowLayout, which centres the icon label across the
		// width. The 80-pixel empty top border pushes the image down from the tab edge.
		JLabel iconLbl = null;
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(80,10, 0, 10));
		iconLbl = new JLabel(icon);
		panel.add(iconLbl, BorderLayout.CENTER);
		return panel;
	}
	//---------------------------------------------------------------
	private JPanel getCreditsPanel(){
		// The outer panel draws the lowered etched frame around the whole tab. The inner panel
		// adds a 15-pixel top gap above the text.
		JPanel outpanel = new JPanel();
		JPanel panel = new JPanel();
		JTextArea text = null;
		outpanel.setBorder( new EtchedBorder(EtchedBorder.LOWERED));
		outpanel.add(panel,BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		// 25 rows by 54 columns in 11-point Arial set the area's preferred size. Line wrap folds
		// long lines at the edge, and editing is switched off so the text is display only.
		text = new JTextArea(25,54);
		text.setLineWrap(true);
		text.setEditable(false);
		text.setFont(new Font("Arial", Font.PLAIN, 11));
		text.setBorder( new EtchedBorder(EtchedBorder.RAISED));
		panel.add(text, BorderLayout.CENTER);
		// append adds each resource string directly after the previous one with no separator. Any
		// line breaks between entries must therefore be part of the resource values themselves.
		text.append(Tools.getResString("about.dlg.pervasive.copyright"));
		text.append(Tools.getResString("about.dlg.all.rights.reserved"));
		text.append(Tools.getResString("about.dlg.all.rights.patent"));
		text.append(Tools.getResString("about.dlg.third.party.software"));
		text.append(Tools.getResString("about.dlg.third.party.xmldb1"));
		text.append(Tools.getResString("about.dlg.third.party.xmldb2"));
		text.append(Tools.getResString("about.dlg.third.party.xmldb3"));
		text.append(Tools.getResString("about.dlg.third.party.xmldb4"));
		text.append(Tools.getResString("about.dlg.third.party.xmldb5"));
		text.append(Tools.getResString("about.dlg.third.party.xercesj1"));
		text.append(Tools.getResString("about.dlg.third.party.xercesj2"));
		text.append(Tools.getResString("about.dlg.third.party.xercesj3"));
		text.append(Tools.getResString("about.dlg.third.party.xercesj4"));
		text.append(Tools.getResString("about.dlg.third.party.xercesj5"));
		return outpanel;
	}
	//---------------------------------------------------------------
	private JPanel getSupportPanel(){
		// Same nesting as the credits tab, but with a deeper 35-pixel top gap and a 20 by 50 text
		// area.
		JPanel outpanel = new JPanel();
		JPanel panel = new JPanel();
		JTextArea text = null;
		outpanel.setBorder( new EtchedBorder(EtchedBorder.LOWERED));
		outpanel.add(panel,BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(35, 0, 0, 0));
		text = new JTextArea(20,50);
		// Line wrap stays off here, so each resource line is shown unbroken rather than folded at
		// the edge.
		text.setEditable(false);
		text.setBorder( new EtchedBorder(EtchedBorder.RAISED));
		panel.add(text, BorderLayout.CENTER);
		// Entries are concatenated as in the credits tab, so the separators between them come from
		// the resource strings.
		text.append(Tools.getResString("about.dlg.support.info1"));
		text.append(Tools.getResString("about.dlg.support.info11"));
		text.append(Tools.getResString("about.dlg.support.info2"));
		text.append(Tools.getResString("about.dlg.support.info3"));
		text.append(Tools.getResString("about.dlg.support.info4"));
		text.append(Tools.getResString("about.dlg.support.info5"));
		text.append(Tools.getResString("about.dlg.support.info6"));
		return outpanel;
	}
	//---------------------------------------------------------------
	private JPanel getVersionPanel(){
		JPanel outpanel = new JPanel();
		JPanel panel = new JPanel();
		outpanel.setBorder( new EtchedBorder(EtchedBorder.LOWERED));
		outpanel.add(panel,BorderLayout.CENTER);
		JLabel productLabel = new JLabel(Tools.getResString("label.product"));
		JLabel licensenameLabel = new JLabel(Tools.getResString("label.licensename"));
		JLabel serialLabel = new JLabel(Tools.getResString("label.serial.number"));
		JLabel versionLabel = new JLabel(Tools.getResString("label.version"));
		JLabel originDateLabel = new JLabel(Tools.getResString("label.origin.date"));
		JLabel expiryLabel = new JLabel(Tools.getResString("label.expiry"));
		JLabel licLabel = new JLabel(Tools.getResString("label.license.for"));
		JLabel nameLabel= new JLabel(Tools.getResString("label.name"));
		JLabel compLabel= new JLabel(Tools.getResString("label.company"));

		// The seven columns only set a small base width. The real width comes from the ipadx of
		// 150, the horizontal fill and the weightx of 1.0 given when the field is added.
		JTextField productTextField = new JTextField(7);
		productTextField.setText(common.License.getProduct());
		productTextField.setEditable(false);

		JTextField licensenameTextField = new JTextField(7);
		licensenameTextField.setText(common.License.getLicName());
		licensenameTextField.setEditable(false);

		JTextField serialTextField = new JTextField(7);
		serialTextField.setText(common.License.getSerialNumber());
		serialTextField.setEditable(false);

		JTextField versionTextField = new JTextField(7);
		// The build version comes from the ini entry named by WindowsIni.DIV_ENRTY. An empty
		// result falls back to the fixed text 9.x.x.x, and any other value is shown as read.
		String ver = common.WindowsIni.getBuildIniFileEntry(common.WindowsIni.DIV_ENRTY);
		if("".equals(ver))
		versionTextField.setText("9.x.x.x");
		else
		versionTextField.setText(ver);
		versionTextField.setEditable(false);

		JTextField originDateTextField = new JTextField(7);
		originDateTextField.setText(common.License.getOriginDate());
		originDateTextField.setEditable(false);

		JTextField expiryTextField = new JTextField(7);
		expiryTextField.setText(common.License.getExpDate());
		expiryTextField.setEditable(false);

		JTextField nameTextField = new JTextField(7);
		nameTextField.setText(common.License.getOwner());
		nameTextField.setEditable(false);

		JTextField compTextField = new JTextField(7);
		compTextField.setText(common.License.getOrganization());
		compTextField.setEditable(false);

		GridBagLayout gridBagLayout = new GridBagLayout();
		panel.setLayout(gridBagLayout);

		// Captions use insets of 17 top, 61 left and 7 or 6 right, with internal padding of 11 by
		// 8. Value fields use 23 top, 13 left and 41 right, with 150 extra width.
		panel.add(productLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 7),11,8));
		panel.add(productTextField,new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(23, 13, 0, 41),150,0 ));
		panel.add(licensenameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 6),11,8));
		panel.add(serialLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 6),11,8));
		panel.add(versionLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 6),11,8));
		panel.add(originDateLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 6),11,8));
		panel.add(expiryLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 6),11,8));
		// Row 6 gets only a caption and no field, so it stands as a line of its own above the name
		// and company rows.
		panel.add(licLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 6),11,8));
		panel.add(nameLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 6),11,8));
		panel.add(compLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 6),11,8));
		// Fields are added after all the captions. GridBagLayout places each one by the gridx and
		// gridy in its constraint, not by the order of the add calls.
		panel.add(licensenameTextField,new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(23, 13, 0, 41),150,0 ));
		panel.add(serialTextField,new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(23, 13, 0, 41),150,0 ));
		panel.add(versionTextField,new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(23, 13, 0, 41),150,0 ));
		panel.add(originDateTextField,new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(23, 13, 0, 41),150,0 ));
		panel.add(expiryTextField,new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(23, 13, 0, 41),150,0 ));
		panel.add(nameTextField,new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(23, 13, 0, 41),150,0 ));
		panel.add(compTextField,new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(23, 13, 0, 41),150,0 ));

		JLabel copyRightLabel = new JLabel();
		String copyRightStr = new String();
		copyRightStr =  Tools.getResString("about.dlg.pervasive.copyright");
		copyRightStr += Tools.getResString("about.dlg.all.rights.reserved");
		copyRightLabel.setText(copyRightStr);
		// A gridwidth of 9 lets this label span both columns, so a long line is not squeezed into
		// the caption column.
		panel.add(copyRightLabel, new GridBagConstraints(0, 9, 9, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 61, 0, 6),11,8));
		return outpanel;
	}
	//---------------------------------------------------------------
}

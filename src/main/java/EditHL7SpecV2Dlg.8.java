import common.DesignerSettings;
import common.EditorCommon;
import common.FileInputDlg;
import common.Tools;
import hl7v2.CodeLibTree;
import hl7v2.CodeParser;
import hl7v2.FieldParser;
import hl7v2.FldLibTree;
import hl7v2.SegLibTree;
import hl7v2.SegParser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 *  The main application for HL7 segment lib and field lib
 *  editing and manipulation
 **/
public class EditHL7SpecV2Dlg
	extends JFrame
	implements EditorCommon {

	/**
	 * Tab 1 holds the segment lib, tab 2 the field lib and tab 3 the code table; the save and
	 * change methods colour those tabs by these indices.
	 */
	private JTabbedPane maintabbed;


	private SegLibTree segLibTree;
	private FldLibTree fldLibTree;
	private CodeLibTree codeLibTree;



	/**
	 * Static, so every instance of this frame shares the same parsers and the same changed and
	 * lock state.
	 */
	private static CodeParser codeParser;
	private static SegParser segParser;
	private static FieldParser fldParser;


	private static boolean issegchanged = false;
	private static boolean isfldchanged = false;
	private static boolean iscodechanged = false;

	/**
	 * True means another process already held the lib's ".flag" file when it was opened, so this
	 * instance treats the lib as read-only: its save item is disabled and its tab is shown red.
	 */
	private static boolean islockseglib = false;
	private static boolean islockfldlib = false;
	private static boolean islockcodelib = false;


	private JMenuItem saveseg;
	private JMenuItem savefld;
	private JMenuItem savecode;




	/**
	 * Save segment lib
	 */
	private void saveSegLib(boolean as) {
		// Save-as may move the lock. The rest of this method saves to whatever lib the settings
		// name, even when no dialog was shown.
		if (true == as) {
			String strsegLib = DesignerSettings.getHL7SegLib();
			final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.saveas.seglib"), strsegLib, 
				Tools.getResString("enter.seglib.file"), ".dsl.xml", Tools.getResString("file.ext.seglib"));
			// Keeps the dialog at its initial height on every resize, so only the width can
			// change.
			dlg.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					Dimension sz = dlg.getSize();
					dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
				}
			});
			dlg.setVisible(true);
			if (false == FileInputDlg.isOK)
				return;
			strsegLib = dlg.getFileName();
			// Switching to another file, or leaving a read-only lib, needs this process to own the
			// new file's lock. A target whose ".flag" exists belongs to someone else, and the save
			// is refused.
			if (true == islockseglib ||!strsegLib.equals(DesignerSettings.getHL7SegLib())) {
				if (new File(strsegLib + ".flag").exists()) {
					JOptionPane.showMessageDialog(null, strsegLib + Tools.getResString("msg.cannot.save.file.locked"), Tools.getResString("msg.file.locked"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Only delete the old flag when this process created it; a foreign lock must be
				// left in place.
				if (true != islockseglib) {
					new File(DesignerSettings.getHL7SegLib() + ".flag").delete();
				}
				
				if (false == strsegLib.endsWith("dsl.xml")) {
					strsegLib = strsegLib + ".dsl.xml";
				}
				
				DesignerSettings.setHL7SegLib(strsegLib);
				DesignerSettings.saveSettings();
				
				// If this throws, it is swallowed and the settings already point at the new file.
				try {
					File newflagfile = new File(strsegLib + ".flag");
					newflagfile.createNewFile();
					// The flag is removed when the JVM exits normally, which releases the lock.
					newflagfile.deleteOnExit();
				} catch (IOException e) {
				}
				// After a successful save-as this process owns the new file, so saving is
				// re-enabled.
				islockseglib = false;
				saveseg.setEnabled(true);
				maintabbed.setForegroundAt(1, Color.BLACK);
			}
		}
		
		
		segParser.saveSegLib(DesignerSettings.getHL7SegLib(), false);
		issegchanged = false;
	}


	/**
	 * Save code table
	 */
	private void saveCodeTable(boolean as) {
		if (true == as) {
			String strcodeLib = DesignerSettings.getHL7CodeLib();
			final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.saveas.codevalue"), strcodeLib, 
				Tools.getResString("enter.codevaluelib.file"), ".dcl.xml", Tools.getResString("file.ext.codevaluelib"));
			dlg.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					Dimension sz = dlg.getSize();
					dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
				}
			});
			dlg.setVisible(true);
			if (false == FileInputDlg.isOK)
				return;
			strcodeLib = dlg.getFileName();
			if (true == islockcodelib || !strcodeLib.equals(DesignerSettings.getHL7CodeLib())) {
				if (new File(strcodeLib + ".flag").exists()) {
					JOptionPane.showMessageDialog(null, strcodeLib + Tools.getResString("msg.cannot.save.file.locked"), Tools.getResString("msg.file.locked"), JOptionPane.ERROR_MESSAGE);
					return;
				
				}
				if (true != islockcodelib) {
					new File(DesignerSettings.getHL7CodeLib() + ".flag").delete();
				}
				
				if (false == strcodeLib.endsWith("dcl.xml")) {
					strcodeLib = strcodeLib + ".dcl.xml";
				}
				DesignerSettings.setHL7CodeLib(strcodeLib);
				
				DesignerSettings.saveSettings();
				
				try {
					File newflagfile = new File(strcodeLib + ".flag");
					newflagfile.createNewFile();
					newflagfile.deleteOnExit();
				} catch (IOException e) {
				}
				
				islockcodelib = false;
				savecode.setEnabled(true);
				maintabbed.setForegroundAt(3, Color.BLACK);
			}
		}
		codeParser.saveCodeLib(DesignerSettings.getHL7CodeLib(), false);
		iscodechanged = false;
	}

	/**
	 * Change code table
	 */
	private void changeCodeTable() {
		
		if (true == iscodechanged) {
			// Zero is JOptionPane.YES_OPTION. Answering No drops the pending changes when the new
			// lib loads.
			if (0 == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.codelib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
				saveCodeTable(false);
			}
		}
		String strcodeLib = DesignerSettings.getHL7CodeLib();
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.codevalue"), strcodeLib, 
			Tools.getResString("enter.codevaluelib.file"), ".dcl.xml", Tools.getResString("file.ext.codevaluelib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if (false == FileInputDlg.isOK)
			return;
		strcodeLib = dlg.getFileName();
		if (!new File(strcodeLib).exists()) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.open.invalid.lib.file"), Tools.getResString("msg.open.invalid.file"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Reselecting the current lib does nothing and keeps the existing lock and parser.
		if (strcodeLib.equals(DesignerSettings.getHL7CodeLib())) {
			return;
		}
		
		
		
		// Release our lock on the lib being left before trying to lock the new one.
		if (true != islockcodelib) {
			new File(DesignerSettings.getHL7CodeLib() + ".flag").delete();
		}
		
		
		try {
			File flagFile = new File(strcodeLib + ".flag");
			// createNewFile atomically returns false when the flag already exists, which means
			// another instance holds the lib. On IOException, islockcodelib keeps its previous
			// value.
			if (true == flagFile.createNewFile()) {	// user becomes the lock
				islockcodelib = false;
				flagFile.deleteOnExit();
			} else {	//the file is locked
				islockcodelib = true;
			}
		} catch (IOException e) {
		}
		
		if (true == islockcodelib) {
			savecode.setEnabled(false);
			maintabbed.setForegroundAt(3, Color.RED);
		} else {
			savecode.setEnabled(true);
			maintabbed.setForegroundAt(3, Color.BLACK);
		}
		DesignerSettings.setHL7CodeLib(strcodeLib);
		DesignerSettings.saveSettings();

		File file = new File(strcodeLib);
		
		try {
			if (file.exists()) {
				codeParser = new CodeParser(strcodeLib);
			} else {
				// A null parser is passed on to reBuildTree below.
				codeParser = null;
			}

		}
		catch (OutOfMemoryError e) {
			Object arguments[] = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
			JOptionPane.showMessageDialog(this, result, "OutOfMemoryError in changeCodeTable", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			dispose();
		}
		
		codeLibTree.reBuildTree(codeParser, strcodeLib);
		// Row 0 is the tree root; selecting and expanding it shows the freshly loaded lib.
		codeLibTree.getTree().setSelectionRow(0);
		codeLibTree.getTree().expandRow(0);
		iscodechanged = false;
	}

	/**
	 * Change seg lib
	 */
	private void changeSegLib() {
		if (true == issegchanged) {
			if (0 == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.seglib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
				saveSegLib(false);
			}
		}
		String strsegLib = DesignerSettings.getHL7SegLib();
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.seglib"), strsegLib, 
			Tools.getResString("enter.seglib.file"), ".dsl.xml", Tools.getResString("file.ext.seglib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if (false == FileInputDlg.isOK)
			return;
		strsegLib = dlg.getFileName();
		if (!new File(strsegLib).exists()) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.open.invalid.lib.file"), Tools.getResString("msg.open.invalid.file"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (strsegLib.equals(DesignerSettings.getHL7SegLib())) {
			return;
		}
		
		
		if (true != islockseglib) {
			new File(DesignerSettings.getHL7SegLib() + ".flag").delete();
		}

			try {
				File flagFile = new File(strsegLib + ".flag");
				if (true == flagFile.createNewFile()) {	// user becomes the lock
					islockseglib = false;
					flagFile.deleteOnExit();
				} else {	//the file is locked
					islockseglib = true;
				}
			} catch (IOException e) {
			}
		
		if (true == islockseglib) {
			saveseg.setEnabled(false);
			maintabbed.setForegroundAt(1, Color.RED);
		} else {
			saveseg.setEnabled(true);
			maintabbed.setForegroundAt(1, Color.BLACK);
		}
		
		DesignerSettings.setHL7SegLib(strsegLib);
		DesignerSettings.saveSettings();
		File file = new File(strsegLib);
		try {
			// With no else branch, segParser keeps its previous value if the file is missing here.
			if (file.exists()) {
				segParser = new SegParser(strsegLib);
			}
		}
		catch (OutOfMemoryError e) {
			Object arguments[] = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
			JOptionPane.showMessageDialog(this, result, "OutOfMemoryError in changeSegLib", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			dispose();
		}
		segLibTree.reBuildTree(segParser, strsegLib);
		segLibTree.getTree().setSelectionRow(0);
		segLibTree.getTree().expandRow(0);
		issegchanged = false;
	}

	/**
	 * Change field lib
	 */
	private void changeFldLib() {
		if (true == isfldchanged) {
			if (0 == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.fldlib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
				saveFldLib(false);
				isfldchanged = false;
			}
		}

		String strfldLib = DesignerSettings.getHL7FldLib();
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.fldlib"), strfldLib, 
			Tools.getResString("enter.fldlib.file"), ".dfl.xml", Tools.getResString("file.ext.fldlib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if (false == FileInputDlg.isOK)
			return;
		strfldLib = dlg.getFileName();
		if (!new File(strfldLib).exists()) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.open.invalid.lib.file"), Tools.getResString("msg.open.invalid.file"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (strfldLib.equals(DesignerSettings.getHL7FldLib())) {
			return;
		}
		
		
		if (true != islockfldlib) {
			new File(DesignerSettings.getHL7FldLib() + ".flag").delete();
		}
		
		try {
			File flagFile = new File(strfldLib + ".flag");
			if (true == flagFile.createNewFile()) {	// user becomes the lock
				islockfldlib = false;
				flagFile.deleteOnExit();
			} else {	//the file is locked
				islockfldlib = true;
			}
		} catch (IOException e) {
		}
		
		if (true == islockfldlib) {
			savefld.setEnabled(false);
			maintabbed.setForegroundAt(2, Color.RED);
		} else {
			savefld.setEnabled(true);
			maintabbed.setForegroundAt(2, Color.BLACK);
		}
		
		DesignerSettings.setHL7FldLib(strfldLib);
		DesignerSettings.saveSettings();
		File file = new File(strfldLib);
		try {
			if (file.exists()) {
				fldParser = new FieldParser(strfldLib);
			} else {
				fldParser = null;
			}

		}
		catch (OutOfMemoryError e) {
			Object arguments[] = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
			JOptionPane.showMessageDialog(this, result, "OutOfMemoryError in changeFldLib", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			dispose();
		}
		fldLibTree.reBuildTree(fldParser, strfldLib);
		fldLibTree.getTree().setSelectionRow(0);
		fldLibTree.getTree().expandRow(0);
		isfldchanged = false;
	}

	/**
	 * Returns true as soon as any character of input appears in spechar. An empty string gives
	 * false; null throws NullPointerException.
	 */
	public boolean isSpecialChar(String input) {
		char ch;
		String spechar = "~!@#$%^&*()-+";
		for (int i = 0; i < input.length(); i++) {
			ch = input.charAt(i);
			if (spechar.lastIndexOf(ch) >= 0) {
				return true;
			}
		}
		return false;
	}

}

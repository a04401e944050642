import com.datajunction.repository.ICollection;
import com.datajunction.repository.IDocument;
import com.datajunction.repository.RepositoryManager;

import common.DJGrid;
import common.DesignerSettings;
import common.EditorCommon;
import common.FileInputDlg;
import common.SaveSpecDlg;
import common.SchemaProp;
import common.Tools;

import hl7v2.Choice;
import hl7v2.CodeLibTree;
import hl7v2.CodeParser;
import hl7v2.FieldParser;
import hl7v2.FldLibTree;
import hl7v2.Group;
import hl7v2.HL7Doc;
import hl7v2.HL7Parser;
import hl7v2.HL7Tree;
import hl7v2.SegLibTree;
import hl7v2.SegParser;
import hl7v2.Segment;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * HL7 v2 schema editor window. Each instance edits one message schema and shares segment, field
 * and code libraries with the other instances.
 */
public class EditHL7SpecV2Dlg extends JFrame implements EditorCommon {
	private JTabbedPane maintabbed;
	private HL7Tree msgTree;
	private DJGrid msgGrid;
	private HL7Parser msgParser;
	private DJGrid segLibGrid;
	private DJGrid fldLibGrid;
	private DJGrid codeLibGrid;
	private SegLibTree segLibTree;
	private FldLibTree fldLibTree;
	private CodeLibTree codeLibTree;
	private DefaultMutableTreeNode selectedMsgNode;
	private DefaultMutableTreeNode selectedSegNode;
	private DefaultMutableTreeNode selectedFldNode;
	private DefaultMutableTreeNode selectedCodeNode;
	private String dsgDocPath = "";
	private boolean isnewmsg = false;	
	private boolean ismsgchanged = false;	
	private boolean isdsdcontrol;		
	/**
	 * Parsers and change flags are static, so all editor windows share one copy of each library
	 * and its unsaved state.
	 */
	private static CodeParser codeParser;
	private static SegParser segParser;
	private static FieldParser fldParser;
	private static boolean issegchanged = false;
	private static boolean isfldchanged = false;
	private static boolean iscodechanged = false;
	private static boolean islockseglib = false;	//if true, the segment library is locked by another editor
	private static boolean islockfldlib = false;
	private static boolean islockcodelib = false;
	private JMenuItem saveseg;

	// keep a count of editor instances
	static int instance_count = 0;



	/**
	* Generate document schema
	*/
	private void generateSchema(String filename, boolean as){
		// make sure an author name is set first	
		SchemaProp schemaprop = msgParser.getSchemaProp();
		// Repeats until the author name is non-empty. Cancelling the dialog abandons generation,
		// and nothing is written.
		while(schemaprop.getAuthorName().length() == 0){
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.author.req.schema.def.one"), Tools.getResString("msg.author.name.error"), JOptionPane.WARNING_MESSAGE);
			SaveSpecDlg dlg = new SaveSpecDlg(this, Tools.getResString("menu.file.change.prop"), msgParser.getSchemaProp());
			dlg.addComponentListener(new ComponentAdapter(){
				// Width may change, but height is pinned to the dialog's initial height.
				public void componentResized(ComponentEvent e){
					Dimension sz = dlg.getSize();
					dlg.setSize((int)sz.getWidth(), SaveSpecDlg.getIniHeight());
				}
			});
			dlg.setVisible(true);
			if(!SaveSpecDlg.isOK){
				JOptionPane.showMessageDialog(null, Tools.getResString("msg.schema.fail.undef.author.name"), Tools.getResString("msg.author.name.error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		StringBuffer xmlbuf = new StringBuffer();	
		HL7Doc hl7doc = msgParser.getDoc();

		xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlbuf.append("<DocumentSchema Version=\"2.0\">");

		xmlbuf.append("<DocumentSchemaProperties>");
		xmlbuf.append("<Title>" + schemaprop.getTitle() + "</Title>");
		xmlbuf.append("<Subject>" + schemaprop.getSubject() + " </Subject>");
		xmlbuf.append("<AuthorName>" + schemaprop.getAuthorName() + "</AuthorName>");
		xmlbuf.append("<TradingPartner>" + schemaprop.getTradingPartner() + "</TradingPartner>");
    	// Version rule. Save-as writes the save-as version. A plain save writes the new version if
    	// it was set to something different, otherwise a bumped version. setVersion then makes
    	// version equal newVersion, so the next plain save bumps again.
    	if(as){
			xmlbuf.append("<Version>" + schemaprop.getSaveAsVersion() + "</Version>");
			schemaprop.setVersion(schemaprop.getSaveAsVersion());
		}
		else if(schemaprop.getNewVersion().equals(schemaprop.getVersion())){
			String ver = Tools.getNewVersion(schemaprop.getVersion());
			schemaprop.setVersion(ver);
			schemaprop.setNewVersion(ver);
			xmlbuf.append("<Version>" + ver + "</Version>");
		}
		else{
			String ver = schemaprop.getNewVersion();
			schemaprop.setVersion(ver);
			xmlbuf.append("<Version>" + ver + "</Version>");
		}

		// Stored times are converted to GMT.
		xmlbuf.append("<CreationDate>" + Tools.local2GMT(schemaprop.getCreationDate()) + "</CreationDate>");
		xmlbuf.append("<LastModified>" + Tools.local2GMT(schemaprop.getLastModified()) + "</LastModified>");
		xmlbuf.append("<IndustryType>" + schemaprop.getIndustryType() + "</IndustryType>");
		xmlbuf.append("<Description>" + schemaprop.getDescription() + "</Description>");
		xmlbuf.append("</DocumentSchemaProperties>");

		// generate child nodes and their child nodes
		xmlbuf.append("<Transaction>");
		xmlbuf.append("<ID>" + hl7doc.getID() + "</ID>");
		// Only names are wrapped in CDATA. The other values are inserted as raw text.
		xmlbuf.append("<Name><![CDATA[" + hl7doc.getName() + "]]></Name>");
		xmlbuf.append("<Standard>" + hl7doc.getStandard() + "</Standard>"); 
		xmlbuf.append("<StdVersion>" + hl7doc.getVersion() + "</StdVersion>"); 
		xmlbuf.append("<ChildNodes>");
		Vector slist = hl7doc.getSegList();
		for(int i=0; i<slist.size(); i++){
			// Anything that is not a Segment or Choice is cast to Group. Any other type would
			// throw ClassCastException.
			if(slist.get(i) instanceof Segment)
				populateSegment((Segment)slist.get(i), xmlbuf);
			else if(slist.get(i) instanceof Choice)
				populateChoice((Choice)slist.get(i), xmlbuf);
			else
				populateGroup((Group)slist.get(i), xmlbuf);
		}
		xmlbuf.append("</ChildNodes>");
		xmlbuf.append("</Transaction>");
		xmlbuf.append("</DocumentSchema>");

		// save to Repository
		int pos = filename.lastIndexOf("/");
		String docname = filename.substring(pos+1);
		// Preconditions: the filename needs a '/' at index 13 or later. Otherwise substring
		// throws, and since this is before the try block, no dialog reports it. Text between index
		// 13 and the last '/' is the repository folder, and text after it is the document name.
		String path = filename.substring(13, pos);		
		try{
		    RepositoryManager rm = new RepositoryManager();
			rm.setRepositoryType("FILESYSTEM");		
			String conString = "Database=";	
			conString += path;
			ICollection coll = rm.Connect(conString);
			String[] names = coll.getCollectionNames();
			boolean found = false;
			// An existing document of that name is overwritten. Otherwise a new one is added.
			for(int i=0; i<names.length; i++)
				if(names[i].equals(docname))
					found = true;
			IDocument idoc = null;
			if(found)
				idoc = coll.getDocument(docname);
			else
				idoc = coll.AddDocument(docname); 
			// Encoded as UTF-8 to match the XML declaration.
			idoc.setContent(xmlbuf.toString().getBytes("UTF-8"));
		}
		catch (Exception e) {
			Object[] arguments = {e.getMessage()};
			String result = MessageFormat.format(Tools.getResString("msg.fail.create.document"), arguments);
			JOptionPane.showMessageDialog(this, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void populateChoice(Choice choice, StringBuffer buf){
		buf.append("<Choice>");
		buf.append("<ID>" + choice.getID() + "</ID>");
		Vector slist = choice.getSegList();
		for(int i=0; i<slist.size(); i++){
			Object obj = slist.get(i);
			// A choice only emits Segment children. Other child types are skipped.
			if(obj instanceof Segment)
				populateSegment((Segment)obj, buf);
		}
		buf.append("</Choice>");
	}

	private void populateGroup(Group group, StringBuffer buf){
		buf.append("<Group>");
		buf.append("<ID>" + group.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + group.getName() + "]]></Name>");
		buf.append("<MinOccurs>" + group.getMinOccurs() + "</MinOccurs>"); 
		buf.append("<MaxOccurs>" + group.getMaxOccurs() + "</MaxOccurs>"); 
		buf.append("<Sequence>" + group.getSeq() + "</Sequence>"); 

		Vector slist = group.getSegList();
		// Groups recurse, so nested groups and choices keep their nesting in the XML.
		for(int i=0; i<slist.size(); i++){
			Object obj = slist.get(i);
			if(obj instanceof Segment)
				populateSegment((Segment)obj, buf);
			else if(obj instanceof Group)
				populateGroup((Group)obj, buf);
			else if(obj instanceof Choice)
				populateChoice((Choice)obj, buf);
		}
		buf.append("</Group>");
	}

	private void populateSegment(Segment seg, StringBuffer buf){
		buf.append("<Segment>");
		buf.append("<ID>" + seg.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + seg.getName() + "]]></Name>");
		buf.append("<MinOccurs>" + seg.getMinOccurs() + "</MinOccurs>");
		buf.append("<MaxOccurs>" + seg.getMaxOccurs() + "</MaxOccurs>");
		buf.append("<Sequence>" + seg.getSeq() + "</Sequence>");
		buf.append("</Segment>");
	}

	/**
	*
	* Create new document schema
	*/
	public void newSchema(){
		// After the save-as prompt, ismsgchanged is cleared whatever the answer, so the second
		// prompt is skipped.
		if(isnewmsg){
       	 	if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.schema"), Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)){
        		// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(""); //force to save as
	    		else
	        		saveDocSchema(true); //force to save as	
        	}
			ismsgchanged = false;
        }
		if(ismsgchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(dsgDocPath); //save in current file
	    		else
	        		saveDocSchema(false); //save in current file
        	}
        }

		// The window always becomes an untitled new schema registered in opennewvec.
		isnewmsg = true;
		ismsgchanged = false;
		msgParser = new HL7Parser(new HL7Doc());
		SchemaProp schemaprop = msgParser.getSchemaProp();
		schemaprop.setLastModified(Tools.getCurTime());
		schemaprop.setCreationDate(Tools.getCurTime());
		// remove old schema record
		if(!isdsdcontrol){
	    	// Deregistration must use the old dsgDocPath key before it is cleared below. An
	    	// untitled editor is in opennewvec instead.
	    	if(dsgDocPath.length()>0)	
				DJSchemaDesigner.openobjmap.remove(dsgDocPath);
			else		
				DJSchemaDesigner.opennewvec.remove(this);
		}
		else{
	    	if(dsgDocPath.length()>0)	
				DsdLauncher.openobjmap.remove(dsgDocPath);
			else		
				DsdLauncher.opennewvec.remove(this);
		}

		// build tree and display document properties
		msgTree.reBuildTree(msgParser.getDoc());
		selectedMsgNode = msgTree.getRootNode();
		msgTree.getTreeModel().reload();
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getDocProps());
		dsgDocPath = "";
		setTitle(Tools.getResString("frame.title.untitled.HL7"));

		// add new record
		if(!isdsdcontrol)
			DJSchemaDesigner.opennewvec.add(this);
		else
			DsdLauncher.opennewvec.add(this);		
	}

	/**
	* Open a document schema 
	*
	*/
	private void openSchema(){
		if(isnewmsg){
       	 	if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.schema"), Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)){
        		// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(""); //force to save as
	    		else
	        		saveDocSchema(true); //force to save as	
        	}
			ismsgchanged = false;
        }
		if(ismsgchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(dsgDocPath); //save in current file
	    		else
	        		saveDocSchema(false); //save in current file
        	}
        }

		// Flags are reset before the chooser, so cancelling or rejecting a file leaves the current
		// schema flagged as new and unchanged.
		isnewmsg = true;
		ismsgchanged = false;
		final JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(Tools.getResString("dlg.title.open.new.hl7.schema"));
		fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File f){
				return (f.getName().toLowerCase().endsWith(".ds.xml") || f.isDirectory());
			}    
			public String getDescription(){
				return Tools.getResString("file.ext.schema");
			}
		});
		int retval = fc.showOpenDialog(this);
	
		if(retval != JFileChooser.APPROVE_OPTION)
			return;		
		String filename = fc.getSelectedFile().toString();
		if(!new File(filename).exists()){
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.file.not.exist"), Tools.getResString("msg.file.not.exist"), JOptionPane.ERROR_MESSAGE);
			return;
		}	
	
		// 8 is the HL7 schema type
		if(new DesignerLogParser(filename).getSchemaType() != 8){
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.not.HL7.file"), Tools.getResString("msg.schema.type.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}	

		DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
		DesignerSettings.saveSettings();

		// The old document is released before parsing so both need not be held in memory at once.
		msgParser = null;
		Runtime.getRuntime().gc();
		msgParser = new HL7Parser(filename);

		SchemaProp schemaprop = msgParser.getSchemaProp();
		// An opened schema also gets the current time as its creation date.
		schemaprop.setLastModified(Tools.getCurTime());
		schemaprop.setCreationDate(Tools.getCurTime());
		// remove old schema record
		if(!isdsdcontrol){
	    	if(dsgDocPath.length()>0)	
				DJSchemaDesigner.openobjmap.remove(dsgDocPath);
			else		
				DJSchemaDesigner.opennewvec.remove(this);
		}
		else{
	    	if(dsgDocPath.length()>0)	
				DsdLauncher.openobjmap.remove(dsgDocPath);
			else		
				DsdLauncher.opennewvec.remove(this);
		}	

		// build tree and display document properties
		msgTree.reBuildTree(msgParser.getDoc());
		selectedMsgNode = msgTree.getRootNode();
		msgTree.getTreeModel().reload();
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getDocProps());
		// The path stays empty and isnewmsg true, so an opened file is handled as untitled and
		// closing asks for save-as.
		dsgDocPath = "";
		setTitle(Tools.getResString("frame.title.untitled.HL7"));

		// add new record
		if(!isdsdcontrol)
			DJSchemaDesigner.opennewvec.add(this);
		else
			DsdLauncher.opennewvec.add(this);		
	}


	/**
	* Process reload
	*
	*/
	public void processReload(){
		// Tabs are 0 message, 1 segment, 2 field and 3 code library.
		if(maintabbed.getSelectedIndex() == 0){
			reloadMsgFldGrid();
			msgTree.getTree().requestFocusInWindow();
		}
		else if(maintabbed.getSelectedIndex() == 1){
			// if locked and the file on disk is newer, reload it
			if(islockseglib && (new File(DesignerSettings.getHL7SegLib())).lastModified() > segParser.getlastModified())
				segParser = new SegParser(DesignerSettings.getHL7SegLib());	
			// Segment definitions are rechecked against the current field library, which may have
			// changed on its own tab.
			segParser.checkFldDefinition(fldParser.getFldlib());
			segLibTree.reloadTree(segParser, DesignerSettings.getHL7SegLib(), selectedSegNode); 
			segLibGrid.clear();
			segLibGrid.updateTable(segParser.getNodeValues(selectedSegNode.getUserObject()));
			segLibTree.getTree().requestFocusInWindow();
		}
		else if(maintabbed.getSelectedIndex() == 2){
			if(islockfldlib && (new File(DesignerSettings.getHL7FldLib())).lastModified() > fldParser.getlastModified())
				fldParser = new FieldParser(DesignerSettings.getHL7FldLib());	
			fldLibTree.reloadTree(fldParser, DesignerSettings.getHL7FldLib(), selectedFldNode); 
			fldLibGrid.clear();
			fldLibGrid.updateTable(fldParser.getNodeValues(selectedFldNode.getUserObject()));
			fldLibTree.getTree().requestFocusInWindow();
		}
		else if(maintabbed.getSelectedIndex() == 3){
			if(islockcodelib && (new File(DesignerSettings.getHL7CodeLib())).lastModified() > codeParser.getlastModified())
				codeParser = new CodeParser(DesignerSettings.getHL7CodeLib());	
			codeLibTree.reloadTree(codeParser, DesignerSettings.getHL7CodeLib(), selectedCodeNode); 
			codeLibGrid.clear();
			codeLibGrid.updateTable(codeParser.getNodeValues(selectedCodeNode.getUserObject()));
			codeLibTree.getTree().requestFocusInWindow();
		}
	}


	/**
	* Ask to save pending changes, then close the window
	*/
	public void closeWindow(){
        	if(isnewmsg){
        	 if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.doc.schema"), Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)){
        		// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(dsgDocPath);
	    		else
	        		saveDocSchema(true); //force to save as	
        	    }
			ismsgchanged = false;
        	}
        		
		if(ismsgchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(dsgDocPath); //save in current file
	    		else
	        		saveDocSchema(false); //save in current file
        	}
        }

		// Library flags are shared across windows. Answering NO leaves the flag set, so the next
		// window to close asks again.
		if(issegchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.seglib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				saveSegLib(false); //save seg in current file
				issegchanged = false;
        	}
        }

		if(isfldchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.fldlib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				saveFldLib(false); //save fld in current file
				isfldchanged = false;
        	}
        }

		if(iscodechanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.codelib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				saveCodeTable(false); //save code in current file
				iscodechanged = false;
        	}
        }

		if(!isdsdcontrol){	
	    	if(dsgDocPath.length()>0)	
				DJSchemaDesigner.openobjmap.remove(dsgDocPath);
			else		
				DJSchemaDesigner.opennewvec.remove(this);
		}
		else{
	    	if(dsgDocPath.length()>0)	
				DsdLauncher.openobjmap.remove(dsgDocPath);
			else		
				DsdLauncher.opennewvec.remove(this);
			// designClosed runs only for editors hosted by DsdControl.
			DsdControl.designClosed(this);
		}

		// the last editor removes the lock files it owns
		instance_count--;
		// Only the last editor window deletes flag files, and only for libraries this process
		// holds (islock false). A flag owned by another editor is never removed.
		if(instance_count == 0){
			if(!islockseglib)	
				new File(DesignerSettings.getHL7SegLib() + ".flag").delete();
			if(!islockfldlib)	
				new File(DesignerSettings.getHL7FldLib() + ".flag").delete();
			if(!islockcodelib)	
				new File(DesignerSettings.getHL7CodeLib() + ".flag").delete();
		}	
		dispose();
		Runtime.getRuntime().gc();
	}

	/**
	*
	* Save field library
	*
	*/
	private void saveFldLib(boolean as){
		if(as){
			String strfldLib = DesignerSettings.getHL7FldLib();
			FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.saveas.fldlib"), strfldLib, Tools.getResString("enter.fldlib.file"), ".dfl.xml", Tools.getResString("file.ext.fldlib"));
			dlg.addComponentListener(new ComponentAdapter(){
				public void componentResized(ComponentEvent e){
					Dimension sz = dlg.getSize();
					dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
				}
			});
			dlg.setVisible(true);
			if(!FileInputDlg.isOK)
				return;
			strfldLib = dlg.getFileName();
			// A new lock is needed when saving under a different name, or when the current library
			// is locked by another editor and this copy must go elsewhere.
			if(islockfldlib || !strfldLib.equals(DesignerSettings.getHL7FldLib())){
				// An existing flag file means some editor holds that library, so the save is
				// refused.
				if(new File(strfldLib + ".flag").exists()){
					JOptionPane.showMessageDialog(null, strfldLib + Tools.getResString("msg.cannot.save.file.locked"), Tools.getResString("msg.file.locked"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Releases this process's lock on the old library before switching to the new
				// file.
				if(!islockfldlib)
					new File(DesignerSettings.getHL7FldLib() + ".flag").delete();
				if(!strfldLib.endsWith("dfl.xml"))
					strfldLib += ".dfl.xml";
				DesignerSettings.setHL7FldLib(strfldLib);
				DesignerSettings.saveSettings();

				// create lock file
				try{
					File newflagfile = new File(strfldLib + ".flag");
					// A failure to create the flag is ignored. deleteOnExit removes the lock even
					// if closeWindow never runs.
					newflagfile.createNewFile();	
					newflagfile.deleteOnExit();
				}
				catch(IOException e){
				}	
				// This process now owns the library, so editing is re-enabled and the tab loses
				// its locked colour.
				islockfldlib = false;
				saveseg.setEnabled(true);
				maintabbed.setForegroundAt(2, Color.BLACK);
			}
		}
		// Writes to the path in the settings, which is the new file if one was chosen above.
		fldParser.saveFldLib(DesignerSettings.getHL7FldLib(), as);
		isfldchanged = false;
	}

}

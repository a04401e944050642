import common.DJGrid;
import common.DesignerSettings;
import common.EditorCommon;
import common.Tools;
import hl7v2.Field;
import hl7v2.FieldParser;
import hl7v2.FldLibTree;
import hl7v2.Group;
import hl7v2.HL7Parser;
import hl7v2.HL7Tree;
import hl7v2.SegLibTree;
import hl7v2.SegParser;
import hl7v2.Segment;
import hl7v2.Segment2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class EditHL7SpecV2Dlg extends javax.swing.JFrame implements EditorCommon {

	private javax.swing.JMenuBar menuBar;
	private boolean ismsgchanged;
	private boolean isdsdcontrol;
	private DJGrid msgGrid;
	private HL7Tree msgTree;
	private HL7Parser msgParser;
	private DJGrid segLibGrid;
	private SegLibTree segLibTree;
	private FldLibTree fldLibTree;
	private JTabbedPane maintabbed;
	private DefaultMutableTreeNode selectedMsgNode;
	private DefaultMutableTreeNode selectedSegNode;
	private DefaultMutableTreeNode selectedFldNode;
	private Vector dellist;
	private boolean isUndo = true;
	private String dsgDocPath = "";
	private static SegParser segParser;
	private static FieldParser fldParser;
	private static boolean issegchanged = false;
	private static boolean islockseglib = false;
	private static boolean islockfldlib = false;
	private static boolean islockcodelib = false;
	private JMenuItem saveseg;
	private JMenuItem savefld;
	private JMenuItem savecode;
	static final String[] verNames = { "2.1", "2.2", "2.3", "2.3.1", "2.4", "2.5" };
	
	
	private static final String[] propNames = { Tools.getResString("col.title.name"), Tools.getResString("col.title.value") };
	
	
	private DJGrid createSegLibGrid() {
		DJGrid table = new DJGrid(propNames, segParser.getNodeValues(DesignerSettings.getHL7SegLib()));
		table.getTable().setShowGrid(true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		// set column width for display
		TableColumn column;
		// set cells of value for edit
		table.setEditColFrom(1, true);
		column = table.getTable().getColumnModel().getColumn(0);
		column.setPreferredWidth(105);
		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(315);
		TableModel model = table.getTable().getModel();
		model.addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				if (e.getType() != TableModelEvent.UPDATE)
					return;
				// find out the node
				int p = table.getSelectedRow();
				String val = table.getCellValueAt(p, 1).toString();
				if (p == 5) {
					try {
						new Integer(val);
					} catch (NumberFormatException ept) {
						JOptionPane.showMessageDialog(null, 
								Tools.getResString("msg.LEN.integer"), 
								Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
						Field fld =  (Field)selectedSegNode.getUserObject();
						table.setCellValueAt(fld.getMaxLength(), p, 1);
						return;
					}
				}
				if (p == 6) {
					if (!val.equals("Y") && !val.equals("N")) {
						try {
							new Integer(val);
						} catch (NumberFormatException ept) {
							JOptionPane.showMessageDialog(null, 
									Tools.getResString("msg.REPEAT.integer"), 
									Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
							Field fld =  (Field)selectedSegNode.getUserObject();
							table.setCellValueAt(fld.getRepetition(), p, 1);
							return;
						}
					}
				}
				segParser.setNodeValue(selectedSegNode.getUserObject(), p, table.getCellValueAt(p, 1).toString());
				segLibTree.getTreeModel().reload(selectedSegNode);
				segParser.checkFldDefinition(fldParser.getFldlib());
				issegchanged = true;
				if (p == 0) // the segment name has been changed
					if (selectedSegNode.getUserObject() instanceof Segment2) {
						processReload();
					}

			}
		});
		table.getTable().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				Object node = selectedSegNode.getUserObject();
				int row = table.getSelectedRow();
				if (node instanceof Field) {
					if (row == 2) {
						// right click the mouse!
						if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
							// show popup menu to jump to the datatype
							// definition
							showDTPopupMenu(e, 
									table.getCellValueAt(row, 1).toString());
						}
					}
				}
				if (!islockseglib) {
					if (node instanceof Field && row == 3) {
						segLibGrid.setEditColFrom(1, false); }
					else {
						segLibGrid.setEditColFrom(1, true); }
					if (node instanceof String) {
						segLibGrid.setEditColFrom(1, false); }
                } else {
                	segLibGrid.setEditColFrom(1, false); }
			}
		});
		
		return table;
	}

	private void showDTPopupMenu(MouseEvent e, final String id) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem showdt = new JMenuItem(Tools.getResString("menu.edit.goto") + "'" + id + "'");

		showdt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				maintabbed.setSelectedIndex(2); // fld
				selectedFldNode = fldLibTree.getDTNode(id);
				fldLibTree.getTree().setSelectionPath(new TreePath(selectedFldNode.getPath()));
				fldLibTree.getTree().scrollPathToVisible(new TreePath(selectedFldNode.getPath()));
			}
		});

		popup.add(showdt);
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	private DJGrid createMsgGrid() {
		final DJGrid table = new DJGrid(propNames, msgParser.getDocProps());
		table.getTable().setShowGrid(true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);

		// set column width for display
		TableColumn column;

		// set cells of value for edit
		table.setEditColFrom(1, true);

		// set combobox for version
		JComboBox cb = new JComboBox(verNames);
		DefaultCellEditor ed = new DefaultCellEditor(cb);
		table.addEditorForRow(3, 1, ed);

		column = table.getTable().getColumnModel().getColumn(0);
		column.setPreferredWidth(105);
		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(315);
		TableModel model = table.getTable().getModel();
		model.addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				if (e.getType() != TableModelEvent.UPDATE)
					return;
				// find out the node
				int p = table.getSelectedRow();
				String val = table.getCellValueAt(p, 1).toString();
				Object obj = selectedMsgNode.getUserObject();
				if (obj instanceof Segment || obj instanceof Group) {
					if (p == 0) { // ID of the node
						if (isSpecialChar(val)) {
							JOptionPane.showMessageDialog(null, Tools.getResString("msg.ID.invalid"),
								Tools.getResString("HL7.msg.invalid.character"), 
								JOptionPane.ERROR_MESSAGE);
							if (obj instanceof Segment) {
								val = ((Segment) obj).getID();
							} else if (obj instanceof Group) {
								val = ((Group) obj).getID();
							}
							table.setCellValueAt(val, p, 1);
							return;
						}
					}
					if (p == 3) { // min occurs
						try {
							new Integer(val);
						} catch (NumberFormatException ept) {
							JOptionPane.showMessageDialog(null, 
									Tools.getResString("msg.MINOCCURS.integer"), 
									Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
							if (obj instanceof Segment) {
								val = ((Segment) obj).getMinOccurs();
							} else if (obj instanceof Group) {
								val = ((Group) obj).getMinOccurs();
							}
							table.setCellValueAt(val, p, 1);
							return;
						}
					}

				}

				if (p == 4) { // max occurs
					if (!val.equals(">1")) {
						try {
							new Integer(val);
						} catch (NumberFormatException ept) {
							JOptionPane.showMessageDialog(null, 
									Tools.getResString("msg.MAXOCCURS.integer"), 
									Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
							if (obj instanceof Segment) {
								val = ((Segment) obj).getMaxOccurs();
							} else if (obj instanceof Group) {
								val = ((Group) obj).getMaxOccurs();
							}
							table.setCellValueAt(val, p, 1);
							return;
						}
					}
				}
				msgParser.setNodeValue(selectedMsgNode.getUserObject(), p, val);
				msgTree.getTreeModel().reload(selectedMsgNode);
				reloadMsgFldGrid();
				ismsgchanged = true;
			}
		});
		table.getTable().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int r = table.getSelectedRow();
				if (r == 2) {
					msgGrid.setEditColFrom(1, false);
				} else {
					msgGrid.setEditColFrom(1, true);
				}
			}
		});
		table.getTable().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.isActionKey()) {
					return;
				}

				final int r = table.getSelectedRow();
				final int c = table.getSelectedColumn();

				DefaultCellEditor ce = (DefaultCellEditor) table.getTable()
						.getCellEditor(r, c);
				Component co = ce.getComponent();

				co.addKeyListener(new KeyAdapter() {
					public void keyReleased(KeyEvent e) {
						if (e.isActionKey()) {
							return;
						}
						int rr = table.getSelectedRow();
						if (rr == 0) {
							// the segment/message name has been changed?
							msgTree.getTreeModel().reload(selectedMsgNode);
						}
					}
				});
				if (table.getTable().isCellEditable(r, c)) {
					if (co instanceof JTextField) {
						if (r == 0) {
							// the segment/message name has been changed?
							msgTree.getTreeModel().reload(selectedMsgNode);
						}
					}
				}
			}
		});

		return table;
	}

	private JToolBar getToolBar() {

		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		JButton button = null;

		button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
		button.setToolTipText(Tools.getResString("menu.file.savedoc"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// save the doc
				if (isdsdcontrol) {
					saveDocSchema(dsgDocPath);
				} else {
					saveDocSchema(false);
				}
			}
		});
		toolBar.add(button);

		button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))));
		button.setToolTipText(Tools.getResString("menu.help.topics"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Tools.showHelpTopics();
			}
		});
		toolBar.add(button);

		toolBar.setFloatable(false);

		return toolBar;
	}

	public String getDocPath() {
		return dsgDocPath;
	}

	public boolean getischanged() {
		return ismsgchanged;
	}
	public void setischanged(boolean isChanged) {
		this.ismsgchanged = isChanged;
	}
	protected void buildMenus() {
		menuBar = new JMenuBar();
		menuBar.setOpaque(true);

		buildFileMenu();
		buildHelpMenu();
		setJMenuBar(menuBar);

	}

	protected void buildFileMenu() {
		JMenu file = new JMenu(Tools.getResString("menu.file"));
		file.setMnemonic(KeyEvent.VK_F);

		JMenuItem createnew = new JMenuItem(Tools.getResString("menu.file.create.new.schema"));
		createnew.setMnemonic(KeyEvent.VK_O);

		JMenuItem openschema = new JMenuItem(Tools.getResString("menu.file.opendoc.desc"));
		openschema.setMnemonic(KeyEvent.VK_O);

		JMenuItem save = new JMenuItem(Tools.getResString("menu.file.savedoc"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
		save.setMnemonic(KeyEvent.VK_S);

		JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.saveasdoc"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/saveas.gif"))));
		saveas.setMnemonic(KeyEvent.VK_A);

		JMenuItem schemaprop = new JMenuItem(Tools.getResString("menu.file.change.prop"));
		schemaprop.setMnemonic(KeyEvent.VK_R);

		JMenuItem printschema = new JMenuItem(Tools.getResString("menu.file.abstrcat.msg.def"));
		printschema.setMnemonic(KeyEvent.VK_P);
		
		JMenuItem instance = new JMenuItem(Tools.getResString("menu.file.create.schema.from.instance"));
		instance.setMnemonic(KeyEvent.VK_C);
		
		JMenuItem changeseg = new JMenuItem(Tools.getResString("menu.file.select.seglib"));
		changeseg.setMnemonic(KeyEvent.VK_L);

		saveseg = new JMenuItem(Tools.getResString("menu.file.save.seglib"));
		JMenuItem saveasseg = new JMenuItem(Tools.getResString("menu.file.saveas.seglib"));

		JMenuItem changefld = new JMenuItem(Tools.getResString("menu.file.select.fldlib"));
		changefld.setMnemonic(KeyEvent.VK_F);

		savefld = new JMenuItem(Tools.getResString("menu.file.save.fldlib"));
		JMenuItem saveasfld = new JMenuItem(Tools.getResString("menu.file.saveas.fldlib"));

		JMenuItem changecode = new JMenuItem(Tools.getResString("menu.file.select.codevalue"));
		changecode.setMnemonic(KeyEvent.VK_C);

		savecode = new JMenuItem(Tools.getResString("menu.file.save.codelib"));
		JMenuItem saveascode = new JMenuItem(Tools.getResString("menu.file.saveas.codelib"));

		JMenuItem sample = new JMenuItem(Tools.getResString("menu.file.create.sample"));
		sample.setMnemonic(KeyEvent.VK_S);

		JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
		exit.setMnemonic(KeyEvent.VK_X);

		// add listener
		createnew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newSchema();
			}
		});
		openschema.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openSchema();
			}
		});
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// save the doc
				if (isdsdcontrol) {
					saveDocSchema(dsgDocPath);
				} else {
					saveDocSchema(false);
				}
			}
		});
		saveas.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// save the doc
				if (isdsdcontrol) {
					saveDocSchema("");
				} else {
					saveDocSchema(true);
				}
			}
		});
		schemaprop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeSchemaProp();
			}
		});
		printschema.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printSchema();
			}
		});
		instance.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createInstance();
			}
		});
		changecode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeCodeTable();
			}
		});
		savecode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveCodeTable(false);
			}
		});
		saveascode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveCodeTable(true);
			}
		});
		changeseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeSegLib();
			}
		});
		saveseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveSegLib(false);
			}
		});
		saveasseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveSegLib(true);
			}
		});
		changefld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeFldLib();
			}
		});
		savefld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveFldLib(false);
			}
		});
		saveasfld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveFldLib(true);
			}
		});
		sample.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createSample();
			}
		});
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});

		file.add(createnew);
		file.add(openschema);
		file.add(save);
		file.add(saveas);
		file.add(schemaprop);
		file.add(printschema);
		file.addSeparator();
		file.add(instance);
		file.addSeparator();
		file.add(changeseg);
		file.add(saveseg);
		file.add(saveasseg);
		file.addSeparator();
		file.add(changefld);
		file.add(savefld);
		file.add(saveasfld);
		file.addSeparator();
		file.add(changecode);
		file.add(savecode);
		file.add(saveascode);
		file.addSeparator();
		file.add(sample);
		file.addSeparator();
		file.add(exit);

		if (islockseglib) {
			saveseg.setEnabled(false);
		}
		if (islockfldlib) {
			savefld.setEnabled(false);
		}
		if (islockcodelib) {
			savecode.setEnabled(false);
		}

		menuBar.add(file);
	}

	protected void buildHelpMenu() {
		JMenu help = new JMenu(Tools.getResString("menu.help"));
		help.setMnemonic(KeyEvent.VK_H);

		JMenuItem topics = new JMenuItem(Tools.getResString("menu.help.topics"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))));
		topics.setMnemonic(KeyEvent.VK_T);
		JMenuItem about = new JMenuItem(Tools.getResString("menu.help.about"));
		about.setMnemonic(KeyEvent.VK_A);

		// add listener
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Tools.showAboutBox(0);
			}
		});
		topics.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Tools.showHelpTopics();
			}
		});

		help.add(topics);
		help.addSeparator();
		help.add(about);

		menuBar.add(help);
	}

	private void deleteMsgNode() {
		if (0 != JOptionPane.showConfirmDialog(this,
				Tools.getResString("msg.ask.del.nodes"), 
				Tools.getResString("msg.del.nodes"), JOptionPane.YES_NO_OPTION)) {
			return;
		}

		dellist.clear(); // start a new deletion list
		TreePath[] paths = msgTree.getTree().getSelectionPaths();
		int count = paths.length;
		// Check and delete the non-descendant nodes
		for (int i = 0; i < count - 1; i++) {
			// last one is especial, do it later
			DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) paths[i]
					.getLastPathComponent();
			if (!isDescendant(paths, i)) {
				deleteOneMsgNode(treenode);
			}
		}
		// Now, last one
		DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode) paths[count - 1]
				.getLastPathComponent();
		if (!isDescendant(paths, count - 1)) {
			deleteLastNode(lastnode);
		}
		if (count > 0) {
			isUndo = false;
		}
		ismsgchanged = true;
	}

	private boolean isDescendant(TreePath[] paths, int pos) {
		TreePath targetPath = paths[pos];
		int count = paths.length;
		for (int i = 0; i < count; i++) {
			if (i != pos) {
				TreePath treepath = paths[i];
				if (treepath.isDescendant(targetPath)) {
					// another selected path is an ancestor of the target
					return true;
				}
			}
		}
		return false;
	}
}

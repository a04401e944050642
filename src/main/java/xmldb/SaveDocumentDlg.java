/*
 * Modal Swing dialog that lets the user pick a collection inside a filesystem repository and a
 * name under which to save a ".ds.xml" document. The constructor parses the incoming path,
 * connects to the matching repository through RepositoryManager and fills the look-in combo box
 * and the content list. Double-clicking a sub-collection pushes the current collection onto
 * collList, and the up-level button pops it back, so `collection`, collList and recentColName must
 * change together. The Save button checks the name, asks before overwriting, hides the dialog and
 * sets isOK. The caller then reads isOK and getDocPath() once the dialog returns.
 */
package xmldb;

import com.datajunction.repository.ICollection;
import com.datajunction.repository.RepositoryException;
import com.datajunction.repository.RepositoryManager;

import common.Tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultMutableTreeNode;

public class SaveDocumentDlg extends JDialog {

  private JLabel saveinLabel;
  private JComboBox lookinBox;
  private JButton uplevelButton;
  private JButton newColButton;
  private JButton managerButton;
  private JList collectionList;
  private JLabel docnameLabel;
  private JLabel doctypeLabel;
  private JTextField docnameField;
  private JComboBox doctypeBox;
  private JButton saveButton;
  private JButton cancelButton;
  /**
   * Owner window; most error and confirmation boxes use it as their parent.
   */
  private Frame frame;
  /**
   * Collection whose contents are shown and into which the document is saved. It is null while no
   * repository is connected, and the save and new-collection actions check for that first.
   */
  private ICollection collection;

  private RepositoryXmlParser repositoryparser;
  /**
   * Protected paths, copied into a list so deleteCollection and repositoryManager can each build a
   * fresh enumeration over them. It stays null when the constructor gets no enumeration.
   */
  private ArrayList notAllowedDelList;
  /**
   * Bare document name split off the incoming path and shown in the name field.
   */
  private String docname;
  private String workspace;
  private String recentColName = "";
  /**
   * Acts as a stack of parent collections: openCollection appends and getUplevelCollection removes
   * the last one, so an empty list means the view is at a repository root.
   */
  private LinkedList collList; //Store collection object for uplevel search
  private RepositoryTree mainTree;
  /**
   * Public result flag read by the caller after the modal dialog closes; only the Save path that
   * passes every check sets it true.
   */
  public boolean isOK = false;
  /**
   * Only suffix offered in the type box; the same literal decides elsewhere whether a list entry
   * is a document or a collection.
   */
  final static String[] typeNames = {".ds.xml"};

  /**
   * Creates new SaveDocumentDlg
   */
  public SaveDocumentDlg(Frame frame, String title, String docpath,
                         RepositoryXmlParser repositoryparser,
                         Enumeration notAllowedDelPath,
                         RepositoryTree mainTree,
                         String workspace) {
    // Passing true makes the dialog modal, so the caller's setVisible(true) blocks until one of
    // the buttons hides the dialog.
    super(frame, title, true);
    this.frame = frame;
    this.repositoryparser = repositoryparser;
    if (notAllowedDelPath != null)
      notAllowedDelList = Collections.list(notAllowedDelPath);
    this.mainTree = mainTree;
    this.workspace = workspace;
    collList = new LinkedList();
    // Components must exist before the path is parsed, because extractRecentColName and
    // openCollection already fill the combo box and the list.
    initComponents();
    boolean isroot = true;
    //If from dlg.getDocPath(), then is a full path
    if( docpath.startsWith("xmldb:ref:///")){
      isroot = extractRecentColName(docpath);
      if(isroot)
        fillLookinBox(recentColName, true, false);
      else
        fillLookinBox(recentColName, false, false);
    }
    else{

      // A path without the repository prefix is taken whole as the document name, and the first
      // configured repository is used.
      docname = docpath;
      open1stRootCollection();
      //recentColName is only set when a repository exists
      if(recentColName.length() > 0)
        fillLookinBox(recentColName, true, true);
    }
    // The up-level button is enabled only when parents were pushed onto collList, which happens
    // only on the non-root path.
    if (isroot)
      uplevelButton.setEnabled(false);
    else
      uplevelButton.setEnabled(true);
    docnameField.setText(docname);
    // When no repository could be connected, `collection` is null and this call only clears the
    // list.
    fillCollectionList(collection);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    saveinLabel = new JLabel(Tools.getResString("label.look.in"));
    lookinBox = new JComboBox();
    // The renderer shows each ImageIcon's description as text, so combo entries display repository
    // URIs or collection names.
    MyCellRenderer cellrencerer = new MyCellRenderer();
    lookinBox.setRenderer(cellrencerer);
    //Add listener for activity of collection tree
    lookinBox.addActionListener(new ActionListener(){
      // Combo items are ImageIcons whose toString gives their description, so reloadCollection
      // receives the URI or name. Programmatic selection in fillLookinBox also fires this listener
      // and can reconnect.
      public void actionPerformed(ActionEvent e){
        JComboBox cb = (JComboBox)e.getSource();
        Object select = cb.getSelectedItem();
        if(select != null)
          reloadCollection(select.toString());
      }
    });
    saveinLabel.setLabelFor(lookinBox);
    JPanel boxPane = new JPanel();
    boxPane.setLayout(new GridLayout(1, 0));
    boxPane.add(lookinBox);
    boxPane.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

    // Icons are loaded as resources relative to this class's package.
    uplevelButton = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().
                                               getImage(getClass().
        getResource("images/uplevel.gif"))));
    uplevelButton.setToolTipText(Tools.getResString(
        "button.tooltip.up.one.level"));
    uplevelButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        getUplevelCollection();
      }
    });

    newColButton = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().
                                              getImage(getClass().
        getResource("images/newcol.gif"))));
    newColButton.setToolTipText(Tools.getResString(
        "button.tooltip.create.new.coll"));
    newColButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        addNewCollection();
      }
    });

    managerButton = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().
                                               getImage(getClass().
        getResource("images/manager.gif"))));
    managerButton.setToolTipText(Tools.getResString(
        "menu.file.workspacerep.desc"));
    managerButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        repositoryManager();
      }
    });

    JToolBar toolBar = new JToolBar();
    toolBar.setRollover(true);
    toolBar.setFloatable(false);
    toolBar.add(uplevelButton);
    toolBar.addSeparator();
    toolBar.add(newColButton);
    toolBar.addSeparator();
    toolBar.add(managerButton);

    JPanel lookinPane = new JPanel();
    lookinPane.setLayout(new BorderLayout());
    lookinPane.add(boxPane, "Center");
    lookinPane.add(saveinLabel, "West");
    lookinPane.add(toolBar, "East");
    lookinPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

    collectionList = new JList();
    collectionList.setCellRenderer(new MyCellRenderer());
    collectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    collectionList.setBorder(BorderFactory.createEtchedBorder());
    collectionList.addMouseListener(new MouseAdapter(){

      // A single click on a document copies its name into the name field; a collection only opens
      // on a double click.
      public void mouseClicked(MouseEvent e){
        Object selected = collectionList.getSelectedValue();
        if(selected == null)
          return;
        String filename = selected.toString();
        //If is a document, then transter it to docname field
        if(filename.endsWith(".ds.xml"))
          docnameField.setText(filename);
        else if(e.getClickCount() == 2)
          openCollection(filename);
      }

      public void mousePressed(MouseEvent e){
        // A right press opens the delete menu only for collections. It acts on the list's current
        // selection, not necessarily the row under the cursor.
        if((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0){
          Object obj = collectionList.getSelectedValue();
          if(obj == null)
            return;
          if(!obj.toString().endsWith(".ds.xml"))
            showPopupMenu(e);
        }
      }
    }
    );

    JPanel listPane = new JPanel();
    listPane.setLayout(new GridLayout(1, 0));
    JScrollPane scrollPane = new JScrollPane(collectionList);
    scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

    docnameLabel = new JLabel(Tools.getResString("label.doc.name"));
    doctypeLabel = new JLabel(Tools.getResString("label.doc.type"));
    docnameField = new JTextField();
    doctypeBox = new JComboBox(typeNames);

    saveButton = new JButton(Tools.getResString("button.ok"));
    cancelButton = new JButton(Tools.getResString("button.cancel"));

    saveButton.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(java.awt.event.ActionEvent e){
        //collection is null means there is not connected with any repository
        if (collection == null) {
          JOptionPane.showMessageDialog(frame,
                                        Tools.getResString("msg.ask.create.rep"),
                                        Tools.getResString("msg.rep.error"),
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
        // A name rejected by Tools.isSpecialChar returns silently, keeping the dialog open and
        // isOK unchanged.
        if (Tools.isSpecialChar(docnameField.getText()))
          return;
        try {
          String docname[] = collection.getDocumentNames();
          //Sort it for binarySearch()
          Arrays.sort(docname);
          int rs = Arrays.binarySearch(docname, docnameField.getText());
          if (rs >= 0) {
            Object[] arguments = {docnameField.getText()};
            String result = MessageFormat.
                format(Tools.getResString("msg.ask.existing.overwrite.schema"),
                       arguments);
            // Any answer other than Yes, including closing the box, keeps the dialog open so the
            // user can change the name.
            if ( (JOptionPane.YES_OPTION) !=
                JOptionPane.showConfirmDialog(null, result,
                                              Tools.getResString(
                "msg.override.file"), JOptionPane.
                YES_NO_OPTION)) {
              isOK = false;
              return;
            }
          }
        }
        catch (RepositoryException exp) {
          // When the document names cannot be read, the dialog closes with isOK false, so the
          // caller treats it like Cancel.
          Object[] arguments = {exp.getMessage()};
          String result = MessageFormat.format(Tools.
              getResString("msg.fail.conn.rep"), arguments);
          JOptionPane.showMessageDialog(null,
                                        result, "RepositoryException",
                                        JOptionPane.ERROR_MESSAGE);
          setVisible(false);
          isOK = false;
          return;
        }
        // This is the only place isOK becomes true, and it is reached only with a non-null
        // collection and an accepted name.
        setVisible(false);
        isOK = true;
      }
    });
    cancelButton.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(java.awt.event.ActionEvent e){
        setVisible(false);
        isOK = false;
      }
    });

    docnameLabel.setLabelFor(docnameField);
    doctypeLabel.setLabelFor(doctypeBox);
    JPanel doclabelPane = new JPanel();
    doclabelPane.setLayout(new GridLayout(2, 1));
    doclabelPane.add(docnameLabel);
    doclabelPane.add(doctypeLabel);

    JPanel docboxPane = new JPanel();
    // One GridLayout with two rows and a 5-pixel gap is shared by the field panel and the button
    // panel, so the two rows line up.
    GridLayout layout = new GridLayout(2, 1);
    layout.setVgap(5);
    docboxPane.setLayout(layout);
    docboxPane.add(docnameField);
    docboxPane.add(doctypeBox);

    JPanel docbuttonPane = new JPanel();
    docbuttonPane.setLayout(layout);
    docbuttonPane.add(saveButton);
    docbuttonPane.add(cancelButton);
    docbuttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

    JPanel docPane = new JPanel();
    docPane.setLayout(new BorderLayout());
    docPane.add(docboxPane, "Center");
    docPane.add(doclabelPane, "West");
    docPane.add(docbuttonPane, "East");
    docPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

    JPanel mainPane = new JPanel();
    mainPane.setLayout(new BorderLayout());
    mainPane.add(scrollPane, "Center");
    mainPane.add(lookinPane, "North");
    mainPane.add(docPane, "South");
    mainPane.setBorder(BorderFactory.createEmptyBorder(0, 9, 5, 9));
    this.setContentPane(mainPane);

    // Fixed initial size; the list in the centre takes whatever height the north and south panels
    // leave.
    this.setSize(552, 297);

  }

//***************************************************************
  /* If is root collection, then set icon == 'reppository',and others
   * set icon == 'opencol'
   */
  private void fillLookinBox(String colname, boolean isroot, boolean isfirst) {
    // The box is rebuilt every time. At nested level it holds one "opencol" entry named colname;
    // at root level it lists every repository as a full URI.
    lookinBox.removeAllItems();
    if (!isroot) {
      ImageIcon image = new ImageIcon(Toolkit.getDefaultToolkit().getImage(
          getClass().getResource("images/opencol.gif")));
      image.setDescription(colname);
      lookinBox.addItem(image);
    }
    else {
      Vector entries = repositoryparser.getRepositoryEntryList();
      for (int i = 0; i < entries.size(); i++) {
        RepositoryXmlEnrty entry = (RepositoryXmlEnrty) entries.get(i);
        ImageIcon image = new ImageIcon(Toolkit.getDefaultToolkit().getImage(
            getClass().getResource("images/repository.gif")));
        image.setDescription("xmldb:ref:///" + entry.getLocation());
        lookinBox.addItem(image);
        if (isfirst) {
          // On first fill, the entry whose MRU flag is the character '1' is selected. Otherwise
          // the entry equal to colname is selected, and if none matches, the first added entry
          // stays selected.
          if (entry.getMRU() == '1')
            lookinBox.setSelectedIndex(i);
        }
        else {
          if (image.getDescription().equals(colname))
            lookinBox.setSelectedIndex(i);
        }
      }
    }
  }

  /* Set first Repository of Repositories.xml of workspace as current repository
   * ,and open a connection to it. It always be called before
   * twi fillXXXX() method called
   */
  private void open1stRootCollection() {
    // With no repositories configured, both recentColName and `collection` keep their current
    // values.
    Vector entries = repositoryparser.getRepositoryEntryList();
    if (entries.size() == 0)
      return;
    String path = ( (RepositoryXmlEnrty) entries.get(0)).getLocation();
    recentColName = "xmldb:ref:///";
    recentColName += path;
    //set repository location == "xmldb:ref:///xxxxxxxxxxxx"
    try {
      RepositoryManager rm = new RepositoryManager();
      rm.setRepositoryType("FILESYSTEM");
      String conString = "Database=";
      conString += path;
      collection = (ICollection) rm.Connect(conString);
    }
    catch (RepositoryException e) {
      // On a failed connect, `collection` keeps its earlier value, which is null when called from
      // the constructor.
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.conn.rep"),
                                           arguments);
      JOptionPane.showMessageDialog(null,
                                    result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
  }

  //**************************************************
  /**
   * get all entries of Libary collection
   */
  private void fillCollectionList(ICollection coll) {
    // The list is cleared before the null check, so a null collection leaves an empty list rather
    // than stale entries.
    collectionList.setListData(new Vector()); //clear list firstly
    String collnames[] = null;
    String docnames[] = null;
    if (coll == null)
      return;
    try {
      collnames = coll.getCollectionNames(); //all collection names
      docnames = coll.getDocumentNames(); //all document names
    }
    catch (RepositoryException e) {
      // After the error box the method still shows whichever array was fetched before the failure.
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.get.col.path"),
                                           arguments);
      JOptionPane.showMessageDialog(null,
                                    result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    // Sub-collections are listed first, then documents; only documents ending in ".ds.xml" are
    // shown.
    Vector items = new Vector();
    if (collnames != null)
      for (int i = 0; i < collnames.length; i++) {
        ImageIcon image = new ImageIcon(Toolkit.getDefaultToolkit().getImage(
            getClass().getResource("images/col.gif")));
        image.setDescription(collnames[i]);
        items.add(image);
      }
    if (docnames != null)
      for (int i = 0; i < docnames.length; i++) {
        if (docnames[i].endsWith(".ds.xml")) {
          ImageIcon image = new
              ImageIcon(Toolkit.getDefaultToolkit().getImage(
                  getClass().getResource("images/file.gif")));
          image.setDescription(docnames[i]);
          items.add(image);
        }
      }
    collectionList.setListData(items);
  }

  /**
   * Extract recent collection name from a full path
   */
  private boolean extractRecentColName(String docpath) {
    String path = null;
    int pos;
    Vector entries = repositoryparser.getRepositoryEntryList();
    // Picks the first repository whose full URI is a prefix of docpath; path is reset to null on
    // each miss so it stays null when nothing matches.
    for (int i = 0; i < entries.size(); i++) {
      RepositoryXmlEnrty entry = (RepositoryXmlEnrty) entries.get(i);
      path = "xmldb:ref:///" + entry.getLocation();
      if (docpath.startsWith(path))
        break;
      path = null;
    }
    if (path == null) {
      // With no matching repository, the text after the last '/' becomes the name and the first
      // repository is used at root level.
      docname = docpath.substring(docpath.lastIndexOf('/') + 1);
      open1stRootCollection();
      return true;
    }
    pos = path.length();
    docname = docpath.substring(pos + 1);
    path = path.substring(13);
    //Connect new repository
    try {
      RepositoryManager rm = new RepositoryManager();
      rm.setRepositoryType("FILESYSTEM");
      String conString = "Database=";
      conString += path;
      collection = (ICollection) rm.Connect(conString);
    }
    catch (RepositoryException e) {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.get.col.path"),
                                           arguments);
      JOptionPane.showMessageDialog(null,
                                    result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    //If there is sub collection in doc name, trip off it
    if (docname.indexOf("/") > 0) {
      // Each leading segment is opened in turn as a sub-collection. Example: "sub/inner/a.ds.xml"
      // opens "sub" then "inner", leaves docname "a.ds.xml" and recentColName "inner". The test is
      // > 0, so a slash at index 0 is not treated as a segment.
      while (docname.indexOf("/") > 0) {
        pos = docname.indexOf("/");
        String collname = docname.substring(0, pos);
        openCollection(collname);
        docname = docname.substring(pos + 1);
        recentColName = collname;
      }
      return false;
    }
    // The document sits directly in the repository, so recentColName becomes the full URI and root
    // mode is reported.
    recentColName = "xmldb:ref:///" + path;
    return true;
  }

  /**
   * Add new collection to current collection
   */
  private void addNewCollection() {
    if (collection == null) {
      JOptionPane.showMessageDialog(frame,
                                    Tools.getResString("msg.ask.create.rep"),
                                    Tools.getResString("msg.rep.error"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    String collpath = "";
    String collnames[] = null;
    //Fill collection names,for avoid duplicate name
    try {
      collpath = collection.getPath();
      collnames = collection.getCollectionNames();
    }
    catch (RepositoryException e) {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.get.col.path"),
                                           arguments);
      JOptionPane.showMessageDialog(null,
                                    result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    NewCollectionDlg dlg = new NewCollectionDlg(frame,
                                                Tools.getResString(
                                                "dlg.title.new.coll"),
                                                collnames);
    //Listener for Fixe size.if user put a big name,resize it
    dlg.addComponentListener(new ComponentAdapter(){
      // Only the width follows a resize; the height is reset to NewCollectionDlg.getIniHeight().
      public void componentResized(ComponentEvent e){
        Dimension sz = dlg.getSize();
        dlg.setSize( (int) sz.getWidth(), NewCollectionDlg.getIniHeight());
      }
    });

    dlg.setVisible(true);
    // isOK is read as a static member of NewCollectionDlg, not from this instance.
    if (!NewCollectionDlg.isOK)
      return;
    ICollection newcoll = null;
    String newpath = "";
    try {
      // When AddCollection fails, newcoll stays null and newpath stays empty after the error box.
      newcoll = (ICollection) collection.AddCollection(dlg.getCollectionName());
      newpath = newcoll.getPath();
    }
    catch (RepositoryException e) {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.add.new.col"),
                                           arguments);
      JOptionPane.showMessageDialog(frame, result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    //If root collection changes then refresh the Libary Collection Tree

    fillCollectionList(collection);
    // The library tree is updated by finding the parent's node by its path, registering the new
    // node under its own path and inserting it as the parent's first child.
    if (mainTree != null) {
      DefaultMutableTreeNode curNode = mainTree.getPathNode(collpath);
      if (curNode == null) //Shouldn't come down this branch
        return;
      //Use objet of Collecti object
      DefaultMutableTreeNode child = new DefaultMutableTreeNode(new CollectionNode(
          newcoll,
          dlg.getCollectionName()));
      mainTree.addPathNode(newpath, child);
      mainTree.getTreeModel().insertNodeInto(child, curNode, 0);
    }
  }

  private String getUniqueName() {
    // Builds the resource title, then title(2), title(3) and so on until no list entry's text
    // equals it. Example: with the title and title(2) listed, it returns title(3).
    ListModel listmodel = collectionList.getModel();
    int count = 1;
    while (true) {
      StringBuffer name = new StringBuffer(Tools.getResString(
          "dlg.title.new.coll"));
      if (count > 1)
        name.append("(" + count + ")");
      int i = 0;
      for (i = 0;
            i < listmodel.getSize() &&
            !listmodel.getElementAt(i).toString().equals(name.toString());
            i++)
        ;
      if (i == listmodel.getSize())
        return name.toString();
      count++;
    }
  }

  private void repositoryManager() {
    // The manager dialog gets the current entries, the MRU marker and a fresh enumeration of
    // protected paths, so those paths cannot be removed there.
    SelectRepositoryDlg dlg = new SelectRepositoryDlg(frame,
        Tools.getResString("dlg.title.select.repository"),
        repositoryparser.getRepositoryData(), repositoryparser.getMRU(),
        notAllowedDelList == null ? null : Collections.enumeration(notAllowedDelList));
    dlg.setVisible(true);
    // isOK is read as a static member of SelectRepositoryDlg.
    if (!SelectRepositoryDlg.isOK)
      return;
    // The edited entries replace the parser's list, the library tree is rebuilt from them, and
    // they are written to Repositories.xml in the workspace folder.
    repositoryparser.setRepositoryEntryList(dlg.getEntries());
    //Refresh libary tree when call repository manager dlg
    if (mainTree != null)
      mainTree.reBuildTree(dlg.getEntries());
    //Create repository xml file
    String filename = workspace + File.separator + "Repositories.xml";
    repositoryparser.createRepositoryXmlFile(filename);
    //No repository left, clear the dialog
    if (dlg.getEntries().size() == 0) {
      lookinBox.removeAllItems();
      // The renderer is a reused JLabel that keeps its last text, so it is cleared explicitly.
      MyCellRenderer rcell = (MyCellRenderer) lookinBox.getRenderer();
      rcell.setText("");
      //clear collectionList
      collectionList.setListData(new Vector());
      // With `collection` null, Save and new-collection show the create-repository prompt instead
      // of touching a repository.
      collection = null;
      return;
    }
    // The repositories are re-listed with the MRU entry selected; that selection goes through the
    // combo listener and reconnects.
    fillLookinBox(recentColName, true, true);
  }

  // Test if current collection in entries
  private boolean foundEntry(Vector entries) {
    // Strips the repository prefix from the current collection's path, then checks whether any
    // entry location starts it; it returns false after a path error.
    String path = "";
    try {
      path = collection.getPath();
    }
    catch (RepositoryException e) {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.get.col.path"),
                                           arguments);
      JOptionPane.showMessageDialog(null,
                                    result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    if (path.startsWith("xmldb:ref:///"))
      path = path.substring(13);
    for (int i = 0; i < entries.size(); i++) {
      RepositoryXmlEnrty entry = (RepositoryXmlEnrty) entries.get(i);
      if (path.startsWith(entry.getLocation()))
        return true;
    }
    return false;
  }

  /**
   * Go back to the parent collection
   */
  private void getUplevelCollection() {
    // Relies on the up-level button being disabled whenever collList is empty, since removeLast on
    // an empty LinkedList throws.
    if (collection == null)
      return;
    collection = (ICollection) collList.removeLast();
    String collpath = "";
    String name = "";
    try {
      collpath = collection.getPath();
      // The display name is the last path segment after the final '/'.
      int pos = collpath.lastIndexOf('/');
      name = collpath.substring(pos + 1);
    }
    catch (RepositoryException e) {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.get.doc.path"),
                                           arguments);
      JOptionPane.showMessageDialog(frame, result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    // An empty stack means the parent is a repository root, so every repository is listed with the
    // one whose URI equals collpath selected.
    if (collList.size() == 0) {
      fillLookinBox(collpath, true, false);
      uplevelButton.setEnabled(false);
    }
    else {
      fillLookinBox(name, false, false);
      uplevelButton.setEnabled(true);
    }
    fillCollectionList(collection);
  }

//----------------------------------------------------------------------------
  /**
   * Open recent collection from repository
   * Steps: get collection path --> open the collection --> add collection to
   * collist -->set current collection
   */
  private void openCollection(String colname) {
    // On failure newcollection stays null, so the list is cleared and `collection` becomes null
    // after the error box.
    ICollection newcollection = null;
    try {
      //get sub collection
      newcollection = (ICollection) collection.getCollection(colname);
    }
    catch (RepositoryException e) {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.get.new.col"),
                                           arguments);
      JOptionPane.showMessageDialog(frame, result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    // The current collection is pushed before it is replaced, which is what lets
    // getUplevelCollection return to it.
    collList.add(collection); //add collection to linkedlist
    recentColName = colname;
    fillLookinBox(recentColName, false, false);
    fillCollectionList(newcollection);
    collection = newcollection;
    uplevelButton.setEnabled(true);
  }

/**
 * When select collection from lookinBox ,then load this collection to
 * collectionList
 */
  private void reloadCollection(String filepath){
    if(!filepath.startsWith("xmldb"))
      return;
    if(filepath.startsWith("xmldb:ref:///") ){
      String path = filepath.substring(13);
      try{
        RepositoryManager rm = new RepositoryManager();
        rm.setRepositoryType("FILESYSTEM");
        String conString = "Database=";
        conString += path;
        collection = (ICollection) rm.Connect(conString);
      } catch(RepositoryException e){
        Object[] arguments = {e.getMessage()};
        String result = MessageFormat.format(Tools.
              getResString("msg.fail.conn.rep"), arguments);
        JOptionPane.showMessageDialog(frame,
                                      result, "RepositoryException",
                                      JOptionPane.ERROR_MESSAGE);
      }
      fillCollectionList(collection);
    }

    return;
  }

  /**
   * Delete collection
   */
  private void deleteCollection(String collname) {
    String collpath = "";
    try {
      collpath = collection.getPath();
    }
    catch (RepositoryException e) {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.get.col.path"),
                                           arguments);
      JOptionPane.showMessageDialog(frame, result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    // Builds the child's full path, which is matched against the protected paths and the tree.
    collpath += "/";
    collpath += collname;
    if (notAllowedDelList != null) {
      Enumeration paths = Collections.enumeration(notAllowedDelList);
      while (paths.hasMoreElements()) {
        String path = paths.nextElement().toString();
        // A prefix match blocks deletion when any protected path lies at or under the child.
        // Example: protected ".../rep/sub/x" blocks deleting "sub", and so would a sibling named
        // "subA".
        if (path.startsWith(collpath)) {
          JOptionPane.showMessageDialog(null,
              Tools.getResString("msg.ask.cannot.modify.rep"),
              Tools.getResString("msg.cannot.modify.rep"),
              JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
    }
    // Anything but Yes cancels before the repository is touched.
    if ( ( (JOptionPane.YES_OPTION) !=
          JOptionPane.showConfirmDialog(null,
                                        Tools.getResString("msg.ask.del.col"),
                                        Tools.getResString("msg.del.col"),
                                        JOptionPane.YES_NO_OPTION)))
      return;
    try{
      collection.DeleteCollection(collname);
    } catch (RepositoryException e){
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
            getResString("msg.fail.del.col"), arguments);
      JOptionPane.showMessageDialog(frame, result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    // The list is refreshed even after a failed delete, so it shows the repository's actual state.
    fillCollectionList(collection);
    //Remove the node from colTreeModel if colTree is opened
    if (mainTree != null) {
      // The tree is only updated when it holds a node for the deleted path.
      DefaultMutableTreeNode childNode = mainTree.getPathNode(collpath);
      if (childNode == null)
        return;
      mainTree.removePathNode(collpath);
      mainTree.getTreeModel().removeNodeFromParent(childNode);
    }
  }

  /**
   * Popup menu to support delete collection
   */
  private void showPopupMenu(MouseEvent e) {
    // The menu item deletes whatever is selected in the list when it is chosen.
    JPopupMenu popup = new JPopupMenu();
    JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"));
    delete.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(java.awt.event.ActionEvent e){
        deleteCollection(collectionList.getSelectedValue().toString());
      }
    });
    popup.add(delete);
    popup.show(e.getComponent(), e.getX(), e.getY());
  }

  /*
   * Getpath and return it
   */
  public String getDocPath() {
    // Meant to be read after isOK is true, which implies a connected collection. After a path
    // error the result is just "/" plus the name.
    String path = "";
    try {
      path = collection.getPath();
    }
    catch (RepositoryException e) {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.
                                           getResString("msg.fail.get.doc.path"),
                                           arguments);
      JOptionPane.showMessageDialog(frame, result, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    return path + "/" + docnameField.getText();
  }

  /*
   * Cell render to support display both icon and path name
   */
  class MyCellRenderer
      extends JLabel
      implements ListCellRenderer {

    /**
     * The label must be opaque, or the selection background colours set below would not be
     * painted.
     */
    public MyCellRenderer() {
      setOpaque(true);
    }

    /**
     * One label instance is reused for every cell of both the combo box and the list, so colours
     * are reset on each call. Only ImageIcon values update the text and icon.
     */
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      if (isSelected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      }
      else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }

      if (value instanceof ImageIcon) {
        ImageIcon icon = (ImageIcon) value;
        setText(icon.getDescription());
        setIcon(icon);
      }
      return this;
    }
  } //End of class MyCellRenderer...
//---------------------------------------------------------------------------


}

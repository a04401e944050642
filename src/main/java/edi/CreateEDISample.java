/*
 * Writes a sample EDI file from the document tree held by an EdiParser. createSample asks for a
 * target file, then walks the top-level list of segments and loops in order. doLoop recurses into
 * nested loops, and doSegment appends one delimited segment per Segment to a shared StringBuffer,
 * using appendChar for filler text. The text is then written out, after the user confirms any
 * overwrite. createSample sets the static docParser before the walk, because doSegment reads the
 * document type and segment count from it.
 */
package edi;

import common.DesignerSettings;
import common.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Generate sample EDI document
 */
public class CreateEDISample {
    /**
     * Set by createSample and read only by doSegment, so doSegment depends on createSample having
     * assigned it first.
     */
    private static EdiParser docParser;

    /**
     *
     * @param parser EdiParser
     * @param docpath a String specify the full pathname of the document
     */
    public static void createSample(EdiParser parser, String docpath) {
    	docParser = parser;
        // The default name is the document path plus ".edi", for example "orders" gives
        // "orders.edi". An empty path falls back to "untitled.edi".
        String filename = docpath + ".edi";
        if (docpath.length() == 0)
            filename = "untitled.edi";
        JFileChooser fc = new JFileChooser();
        fc.setApproveButtonText(Tools.getResString("button.create"));
        fc.setDialogTitle(Tools.getResString("dlg.title.EDI.sample.file"));
        fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));
        fc.setSelectedFile(new File(filename));

        // Matches ".edi" case-insensitively and also accepts directories, so the user can still
        // move through folders in the chooser.
        fc.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".edi") ||
                        f.isDirectory();
            }

            //The description of this filter
            @Override
            public String getDescription() {
                return Tools.getResString("file.ext.edi");
            }
        });

        // Any result other than approve, such as cancel or an error, returns before any text is
        // built.
        int returnVal = fc.showOpenDialog(null);
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        } else {
            filename = fc.getSelectedFile().toString();
            // The chosen file's folder is stored and saved as the current directory before the
            // sample is generated.
            DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().
                                           getPath());
            DesignerSettings.saveSettings();
        }
        StringBuffer samplebuf = new StringBuffer();

        // Top-level entries are either Segment or Loop; anything that is not a Segment is cast to
        // Loop, so any other type would throw ClassCastException.
        Vector slist = parser.getDoc().getSegList();
        for (int i = 0; i < slist.size(); i++) {
            Object obj = slist.get(i);
            if (obj instanceof Segment) {
                Segment seg = (Segment) obj;
                doSegment(seg, samplebuf);
            } else {
                Loop loop = (Loop) obj;
                doLoop(loop, samplebuf);
            }
        }

        // The overwrite question and the write share one try block, so an IOException from either
        // shows the same error dialog.
        try {
            java.io.File file = new File(filename);
            if (file.exists()) {
                Object[] arguments = {filename};
                String result;
                result = java.text.MessageFormat.format(Tools.getResString(
                        "msg.ask.existing.overwrite.schema"), arguments);
                // Only JOptionPane.YES_OPTION lets the existing file be overwritten; any other
                // answer, including closing the dialog, stops it.
                if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(null, result,
                                                       Tools.
                                                       getResString(
                                                               "msg.override.file"),
                                                       JOptionPane.YES_NO_OPTION)) {
                    return;
                }
            }
            java.io.FileOutputStream output = new FileOutputStream(file);
            // getBytes() with no argument encodes with the platform default charset.
            output.write(samplebuf.toString().getBytes());
            output.close();
        } catch (IOException e) {
            Object[] arguments = {filename};
            String result = java.text.MessageFormat.format(Tools.getResString(
                    "msg.fail.write.file"), arguments);
            JOptionPane.showMessageDialog(
                    null,
                    result,
                    Tools.getResString("msg.file.error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    /**
     * A loop whose count is the string "0" is skipped together with everything nested in it. Any
     * other count emits the loop's children exactly once, in list order, recursing into inner
     * loops.
     */
    private static void doLoop(Loop loop, StringBuffer buf) {
        if (loop.getCount().equals("0"))
            return;
        Vector slist = loop.getSegList();
        for (int i = 0; i < slist.size(); i++) {
            Object obj = slist.get(i);
            if (obj instanceof Segment) {
                Segment seg = (Segment) obj;
                doSegment(seg, buf);
            } else {
                Loop lp = (Loop) obj;
                doLoop(lp, buf);
            }
        }
    }

    /**
     * Appends one segment plus its terminator to buf. The defaults are '*' between elements, ':'
     * between components and the system line separator. Document types 1 and 2 switch to '+' and
     * an apostrophe.
     */
    private static void doSegment(Segment seg, StringBuffer buf) {
        char elesep = '*';
        char compsep = ':';
        String term = System.getProperty("line.separator");
        final int MXAFLDLEN = 500;

        if (docParser.getDocType() == 1 ||
            docParser.getDocType() == 2) {
            elesep = '+';
            term = "\'";
            compsep = ':';
        }

        // Removes a suffix after the last underscore, for example "N1_2" becomes "N1". An ID that
        // starts with '_' has pos 0 and is kept whole.
        String segID = seg.getID();
        int pos = seg.getID().lastIndexOf('_');
        if (pos > 0)
            segID = seg.getID().substring(0, pos);
        buf.append(segID);
        // Only document type 2 puts "=" between the segment ID and its first element.
        if (docParser.getDocType() == 2)
            buf.append("=");

        Vector elist = seg.getElementList();
        for (int i = 0; i < elist.size(); i++) {
            /** ISA special logic */
            if (segID.equals("ISA") && (i == elist.size() - 1)) {
                buf.append("" + elesep + compsep);
                break;
            }
            /** UNA uses a fixed set of service characters */

            if (segID.equals("UNA")) {
                // For UNA the fixed five-character string replaces all elements on the first pass.
                // No separators are added, and the break ends the element loop.
                buf.append(":+,? ");
                break;
            }

            /** GE, IEA, UNZ, UNE generate 1 by default */
            if ( (segID.equals("GE") || segID.equals("IEA") || segID.equals("UNZ") || segID.equals("UNE")) && i == 0) {
                // The first element of these trailer segments is always "1", whatever value the
                // element defines.
                buf.append(elesep + "" + 1);
                continue;
            }
            /** SE, UNT generate the segment count */
            if ( (segID.equals("SE") || segID.equals("UNT")) && i == 0) {

                // getTotalSegCt fills ct[0] through this one-slot array, counting from the whole
                // document's top-level list. The result is then reduced by 4 for type 0 and by 5
                // otherwise. For example, a count of 12 gives "*8" for type 0.
                int[] ct = new int[1];
                docParser.getTotalSegCt(docParser.getDoc().getSegList(), ct);

                if (docParser.getDocType() == 0)
                    buf.append(elesep + "" + (ct[0] - 4));
                else
                    buf.append(elesep + "" + (ct[0] - 5));
                continue;
            }
            Object obj = elist.get(i);
            if (obj instanceof Element) {
                Element ele = (Element) obj;
                // A defined value takes priority over filler. When the operator is 6, only the
                // text before the first '|' is used, so "A|B" gives "A".
                if (ele.getElementValue().getValue().length() > 0) {
                    /** following element sample data will use element value if
                    defined  */
                    String val = ele.getElementValue().getValue();
                    if (ele.getElementValue().getOperator() == 6) {
                        int index = val.indexOf('|');
                        if (index > -1)
                            val = val.substring(0, index);
                    }
                    // An element marked 'N' still gets its separator, so the elements after it
                    // keep their positions. Its value is left empty.
                    if (ele.getUsrRequired() == 'N')
                        buf.append("" + elesep);
                    else
                        buf.append("" + elesep +
                                   val);
                } else { // no value defined, generate filler data
                    // Filler length is the element's maximum size capped at 500, so a maximum of
                    // 800 yields 500 characters.
                    int fldlen = ele.getMaxIntSize() > MXAFLDLEN ? MXAFLDLEN :
                            ele.getMaxIntSize();
                    if (ele.getUsrRequired() == 'N')
                        buf.append("" + elesep);
                    else
                        buf.append("" + elesep +
                                   appendChar(
                                           fldlen, ele.getDataType(),
                                           ele.getElementValue().getDataMask()));
                }
            } else {
                Composite comp = (Composite) obj;
                // A composite marked 'N' contributes one empty element position and none of its
                // components.
                if (comp.getUsrRequired() == 'N') {
                    buf.append("" + elesep);
                    continue;
                }

                Vector subelist = comp.getElementList();
                for (int j = 0; j < subelist.size(); j++) {
                    Element ele = (Element) subelist.get(j);
                    if (ele.getElementValue().getValue().length() > 0) {
                        /** comp following element use element value if defined  */
                        String val = ele.getElementValue().getValue();
                        // Inside a composite the '|' cut applies whatever the operator is.
                        int index = val.indexOf('|'); // keep only the first value of a range
                        if (index > -1)
                            val = val.substring(0, index);
                        // The first component opens the element with the element separator, and
                        // later components use the component separator. For example, values A and
                        // B give "*A:B".
                        if (j == 0) {
                            if (comp.getUsrRequired() == 'N')
                                ;
                            else if (ele.getUsrRequired() == 'N')
                                buf.append("" + elesep);
                            else
                                buf.append("" + elesep +
                                           val);
                        } else {
                            if (comp.getUsrRequired() == 'N')
                                ;
                            else if (ele.getUsrRequired() == 'N')
                                buf.append("" + compsep);
                            else
                                buf.append("" + compsep +
                                           val);
                        }
                    } else { // no value defined, generate filler data
                        int fldlen = ele.getMaxIntSize() > MXAFLDLEN ? MXAFLDLEN :
                                ele.getMaxIntSize();
                        // Filler follows the same separator rule as defined values: the element
                        // separator before the first component and the component separator before
                        // the rest.
                        if (j == 0) {
                            if (comp.getUsrRequired() == 'N')
                                ;
                            else if (ele.getUsrRequired() == 'N')
                                buf.append("" + elesep);
                            else
                                buf.append("" + elesep +
                                           appendChar(
                                                   fldlen, ele.getDataType(),
                                                   ele.getElementValue().getDataMask()));
                        } else {
                            if (comp.getUsrRequired() == 'N')
                                ;
                            else if (ele.getUsrRequired() == 'N')
                                buf.append("" + compsep);
                            else
                                buf.append("" + compsep +
                                           appendChar(
                                                   fldlen, ele.getDataType(),
                                                   ele.getElementValue().getDataMask()));
                        }
                    }

                }
            }

            // strip off trailing component separators
            while (buf.charAt(buf.length() - 1) == compsep)
                buf = buf.deleteCharAt(buf.length() - 1);
        }

        // strip off trailing element separators
        while (buf.charAt(buf.length() - 1) == elesep)
            buf = buf.deleteCharAt(buf.length() - 1);

        // The terminator is appended only after the trailing separators have been removed, so
        // empty optional elements at the end leave nothing behind, for example "NM1*A**" becomes
        // "NM1*A".
        buf.append(term);
    }

    /**
     * Returns filler text for one element. Repeating types give count copies of a fixed character,
     * for example type "R" with count 3 gives "888", and unknown types use '1'. DT and TM choose a
     * fixed literal by count. AN with either listed date mask returns a fixed date and ignores
     * count.
     */
    private static StringBuffer appendChar(int count, String type, String datamask) {
        StringBuffer buf = new StringBuffer();
        if (type.equals("ID")) {
            for (int i = 0; i < count; i++)
                buf.append('D');
        } else if (type.equals("AN")) {
            if ("yyyymmdd".equals(datamask)) {
                buf.append("19550101");
            } else if ("yyyymmdd-yyyymmdd".equals(datamask)) {
                buf.append("19550101-19550102");
            } else {
                for (int i = 0; i < count; i++)
                    buf.append('A');
            }
        } else if (type.equals("R")) {
            for (int i = 0; i < count; i++)
                buf.append('8' );
        } else if (type.equals("DT")) {
            // Only a count of exactly 8 gives the eight-digit date; every other count, including
            // 0, gives six digits.
            if (count == 8)
                buf.append("19991231");
            else
                buf.append("991231");
        } else if (type.equals("TM")) {
            // Counts 8, 7 and 6 get literals of that length; any other count falls back to four
            // digits.
            if (count == 8)
                buf.append("10303099");
            else if (count == 7)
                buf.append("1030309");
            else if (count == 6)
                buf.append("103030");
            else
                buf.append("1030");
        } else if (type.equals("B")) {
            for (int i = 0; i < count; i++)
                buf.append('B');
        } else if (type.equals("a")) {
            for (int i = 0; i < count; i++)
                buf.append('A');
        } else if (type.equals("n")) {
            for (int i = 0; i < count; i++)
                buf.append('0');
        } else if (type.equals("an")) {
            for (int i = 0; i < count; i++)
                buf.append('X');
        } else {
            for (int i = 0; i < count; i++)
                buf.append('1');
        }
        return buf;

    }

}

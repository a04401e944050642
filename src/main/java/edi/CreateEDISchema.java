/*
 * Builds an XML document schema from the parser's document tree and stores it in a file-system
 * repository. generateSchema writes a DocumentSchemaProperties block from the parser's SchemaProp,
 * settling the version number and writing it back into that SchemaProp. It then writes a
 * Transaction whose ChildNodes come from the overloaded populateSeg methods, which recurse through
 * loops and segments and hand off to populateComp and populateEle. The finished string is saved as
 * UTF-8 under the document name taken from the filename. The static docParser is set at the start,
 * because populateEle reads the document type and code state from it.
 */
package edi;

import com.datajunction.repository.ICollection;
import com.datajunction.repository.IDocument;
import com.datajunction.repository.RepositoryManager;

import common.SchemaProp;
import common.Tools;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Generate an EDI document schema and store it in the repository
 */
public class CreateEDISchema {
    /**
     * Set by generateSchema and read by populateEle, so it refers to whichever parser
     * generateSchema last received.
     */
    private static EdiParser docParser;
    /**
     *  generate a schema document from the parsed EDI document
     *  @param filename repository path of the schema document
     */
    public static void generateSchema(EdiParser parser, String filename, boolean as, boolean keepold) {

    	docParser = parser;
        SchemaProp schemaprop = docParser.getSchemaProp();

        StringBuffer gXMLbuf = new StringBuffer();
        GxmlDoc gxmldoc = docParser.getDoc();

        gXMLbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        gXMLbuf.append("<DocumentSchema>");
        gXMLbuf.append("<DocumentSchemaProperties>");
        gXMLbuf.append("<Title>" + Tools.escapeXml(schemaprop.getTitle()) + "</Title>");
        gXMLbuf.append("<Subject>" + Tools.escapeXml(schemaprop.getSubject()) +
                       "</Subject>");
        gXMLbuf.append("<AuthorName>" + Tools.escapeXml(schemaprop.getAuthorName()) +
                       "</AuthorName>");
        gXMLbuf.append("<TradingPartner>" +
                       Tools.escapeXml(schemaprop.getTradingPartner()) +
                       "</TradingPartner>");

        if (as) {
            gXMLbuf.append("<Version>" + schemaprop.getNewVersion() +
                           "</Version>");
            schemaprop.setVersion(schemaprop.getNewVersion());
        } else
        /** if old and new version are same, get a new version */
        if (schemaprop.getNewVersion().equals(schemaprop.getVersion())) {
            String ver = Tools.getNewVersion(schemaprop.getVersion());
            schemaprop.setVersion(ver);
            schemaprop.setNewVersion(ver);
            gXMLbuf.append("<Version>" + ver +
                           "</Version>");
        } else {
            String ver = schemaprop.getNewVersion();
            schemaprop.setVersion(ver);
            gXMLbuf.append("<Version>" + ver + "</Version>");

        }

        // Both dates pass through Tools.local2GMT before they are written.
        gXMLbuf.append("<CreationDate>" +
                       Tools.local2GMT(schemaprop.getCreationDate()) +
                       "</CreationDate>");
        gXMLbuf.append("<LastModified>" +
                       Tools.local2GMT(schemaprop.getLastModified()) +
                       "</LastModified>");
        gXMLbuf.append("<IndustryType>" +
                       Tools.escapeXml(schemaprop.getIndustryType()) + "</IndustryType>");
        gXMLbuf.append("<Description>" + Tools.escapeXml(schemaprop.getDescription()) +
                       "</Description>");
        gXMLbuf.append("</DocumentSchemaProperties>");

        gXMLbuf.append("<Transaction>");
        gXMLbuf.append("<ID>" + gxmldoc.getID() + "</ID>");
        gXMLbuf.append("<Name><![CDATA[" + gxmldoc.getName() + "]]></Name>");

        gXMLbuf.append("<Standard>" + gxmldoc.getStandard() +
                       "</Standard>");
        gXMLbuf.append("<GroupID>" +
                       gxmldoc.getGroupID() + "</GroupID>");
        gXMLbuf.append("<StdVersion>" + gxmldoc.getVersion() +
                       "</StdVersion>");

        // The overload of populateSeg is chosen by the static type after the cast, so each Loop
        // and Segment gets its own writer and wrapper tag.
        gXMLbuf.append("<ChildNodes>");
        Vector slist = gxmldoc.getSegList();
        for (int i = 0; i < slist.size(); i++) {
            Object segobj = slist.get(i);
            if ( segobj instanceof Loop ) {
                Loop loop = (Loop)segobj;
                gXMLbuf.append("<Loop>");
                populateSeg(loop, gXMLbuf, keepold);
                gXMLbuf.append("</Loop>");
            } else { // segment
                Segment seg = (Segment)segobj;

                gXMLbuf.append("<Segment>");
                populateSeg(seg, gXMLbuf, keepold);
                gXMLbuf.append("</Segment>");
            }
        }
        gXMLbuf.append("</ChildNodes>");
        gXMLbuf.append("</Transaction>");
        gXMLbuf.append("</DocumentSchema>");

        // docname is the text after the last '/', and path runs from index 13 up to that slash. If
        // that slash sits before index 13, substring throws StringIndexOutOfBoundsException before
        // the try block, so no dialog is shown.
        int pos = filename.lastIndexOf("/");
        String docname = filename.substring(pos + 1);
        String path = filename.substring(13, pos);

        try {
            // Connects to a file-system repository whose connection string is "Database=" followed
            // by the derived path.
            RepositoryManager rm = new RepositoryManager();
            rm.setRepositoryType("FILESYSTEM");
            String conString = "Database=";
            conString += path;
            ICollection coll = rm.Connect(conString);
            String[] names = coll.getDocumentNames();

            // The name match is exact and case-sensitive. A matching document is reopened and its
            // whole content replaced, and otherwise a new document is added.
            boolean found = false;
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(docname))
                    found = true;
            }

            IDocument idoc = null;
            if (found)
                idoc = coll.getDocument(docname);
            else
                idoc = coll.AddDocument(docname);
            // Encoding as UTF-8 matches the encoding declared in the XML header.
            idoc.setContent(gXMLbuf.toString().getBytes("UTF-8"));
        } catch (Exception e) {

            // Every failure during connect, lookup or write ends in this dialog showing the
            // exception's message. Nothing is rethrown, so the caller cannot tell that saving
            // failed.
            Object[] arguments = {e.getMessage()};
            String result = java.text.MessageFormat.format(Tools.getResString("msg.fail.create.document"), arguments);
            JOptionPane.showMessageDialog(
                    null,
                    result, "RepositoryException",
                    JOptionPane.ERROR_MESSAGE);

        }

    }

    /**
        Traverse through Schema vector and build the gXML from it
     */
    private static void populateSeg(Loop loop, StringBuffer buf,
                                    boolean keepold) {
        // Writes a loop's header fields, then its nested loops and segments directly after Count,
        // with no ChildNodes wrapper, recursing to any depth.
        buf.append("<ID>" + loop.getID() +
                   "</ID>");
        buf.append("<Name><![CDATA[" + loop.getName() +
                   "]]></Name>");
        buf.append("<UsrRequirement>" + loop.getUsrRequired() +
                   "</UsrRequirement>");
        buf.append("<Sequence>" +
                   loop.getSeq() + "</Sequence>");
        buf.append("<Count>" +
                   loop.getCount() +
                   "</Count>");

        Vector slist = loop.getSegList();
        for (int i = 0; i < slist.size(); i++) {
            Object segobj = slist.get(i);
            if ( segobj instanceof Loop ) {
                Loop lp = (Loop)segobj;
                buf.append("<Loop>");
                populateSeg(lp, buf, keepold);
                buf.append("</Loop>");
            } else { // segment
                Segment seg = (Segment)segobj;
                buf.append("<Segment>");
                populateSeg(seg, buf, keepold);
                buf.append("</Segment>");
            }
        }
    }

    private static void populateSeg(Segment seg, StringBuffer buf,
                                    boolean keepold) {
        // Writes a segment's header fields including MaxUse, then wraps its elements and
        // composites in a single ChildNodes block.
        buf.append("<ID>" + seg.getID() +
                   "</ID>");

        buf.append("<Name><![CDATA[" + seg.getName() +
                   "]]></Name>");

        buf.append("<UsrRequirement>" +
                   seg.getUsrRequired() + "</UsrRequirement>");
        buf.append("<Sequence>" +
                   seg.getSeq() +
                   "</Sequence>");

        buf.append("<MaxUse>" +
                   seg.getMaxUse() +
                   "</MaxUse>");

        buf.append("<ChildNodes>");

        Vector eList = seg.getElementList();
        for (int j = 0; j < eList.size(); j++) {
            Object obj = eList.get(j);
            if (obj instanceof Element) {
                Element ele = (Element) obj;

                buf.append("<Element>");
                populateEle(ele, buf, keepold);
                buf.append("</Element>");

            } else {
                Composite comp = (Composite) obj;
                buf.append("<Composite>");
                populateComp(comp, buf, keepold);
                buf.append("</Composite>");
            }
        }
        buf.append("</ChildNodes>");

    }

    private static void populateComp(Composite comp, StringBuffer buf,
                                     boolean keepold) {
        // Writes a composite's header fields, then its sub-elements directly without a ChildNodes
        // wrapper. Every entry is cast to Element.
        buf.append("<ID>" +
                   comp.getID() + "</ID>");
        buf.append("<Name><![CDATA[" + comp.getName() +
                   "]]></Name>");
        buf.append("<UsrRequirement>" +
                   comp.getUsrRequired() + "</UsrRequirement>");
        buf.append("<Sequence>" +
                   comp.getSeq() + "</Sequence>");

        for (int k = 0; k < comp.getElementList().size(); k++) {
            Element ele = (Element) comp.getElementList().get(k);
            buf.append("<Element>");
            populateEle(ele, buf, keepold);
            buf.append("</Element>");
        }
    }

    private static void populateEle(Element ele, StringBuffer buf,
                                    boolean keepold) {
        // Writes an element's definition. An element with both an IdRef and a written value ends
        // up with two sibling ChildNodes blocks.
        buf.append("<ID>" +
                   ele.getID() + "</ID>");
        buf.append("<Name><![CDATA[" + ele.getName() +
                   "]]></Name>");
        buf.append("<UsrRequirement>" +
                   ele.getUsrRequired() + "</UsrRequirement>");
        buf.append("<Sequence>" +
                   ele.getSeq() + "</Sequence>");
        buf.append("<DataType>" +
                   ele.getDataType() + "</DataType>");
        buf.append("<MinSize>" +
                   ele.getMinSize() + "</MinSize>");
        buf.append("<MaxSize>" +
                   ele.getMaxSize() + "</MaxSize>");

        if (ele.getIdRef().length() > 0) {
            buf.append("<ChildNodes>");
            buf.append("<StdCodes IDREF=\"" +
                       ele.getIdRef() + "\">");
            buf.append("</StdCodes>");
            buf.append("</ChildNodes>");
        }

        ElementValue val = ele.getElementValue();
        // write the value only for kept codes or extract rules
        if (docParser.foundCode() && keepold || !val.getIsRule().equals("No")) {
            if (ele.getElementValue().getValue().length() > 0 ||
                ele.getElementValue().getDataMask().length() > 0) {
                    buf.append("<ChildNodes>");
                    buf.append("<Operator>" + val.getOperator() +
                               "</Operator>");
                    // Only for document type 1, and only for IDs una1 to una4 and una6 in any
                    // letter case, the value goes through getAsciIndex instead of being written
                    // raw in CDATA.
                    if (docParser.getDocType() == 1 &&
                        (ele.getID().toLowerCase().compareTo("una1") == 0 ||
                         ele.getID().toLowerCase().compareTo("una2") == 0 ||
                         ele.getID().toLowerCase().compareTo("una3") == 0 ||
                         ele.getID().toLowerCase().compareTo("una4") == 0 ||
                         ele.getID().toLowerCase().compareTo("una6") == 0)
                            ) {
                        buf.append("<Value>" +
                                   docParser.getAsciIndex(
                                           val.getValue()) + "</Value>");
                    } else {
                        buf.append("<Value><![CDATA[" + val.getValue() + "]]></Value>");
                    }

                    buf.append(
                            "<Datamask>" + val.getDataMask() + "</Datamask>");
                    buf.append("<Description>" + val.getDesc() +
                               "</Description>");
                    buf.append("<ExtractRule>" + val.getIsRule() +
                               "</ExtractRule>");
                    buf.append("</ChildNodes>");
            }
            return;
        }
    }
}

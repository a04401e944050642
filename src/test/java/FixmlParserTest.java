/*
 * Reads FIXML schemas with FIXMLParser and checks the schema properties, the message version, and
 * the message and element tables. It also checks that an element stays in the table while another
 * element still refers to it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import common.SchemaProp;
import fix.fixml.Element;
import fix.fixml.FIXMLParser;

/** The rules the FIXML schema reader rests on. */
public class FixmlParserTest
{
    @Test
    public void readsPropertiesVersionAndMessageTree()
    {
        FIXMLParser p = new FIXMLParser("src/test/resources/fix/order.fixml.xsd");
        SchemaProp prop = p.getSchemaProp();
        assertEquals("Orders", prop.getSubject());
        assertEquals("Ann", prop.getAuthorName());
        assertEquals("", prop.getTradingPartner());
        assertEquals("1.2", prop.getVersion());
        assertEquals("1.2", prop.getNewVersion());
        assertEquals("Finance", prop.getIndustryType());
        assertEquals("desc", prop.getDescription());
        // The message version, 4.4, is kept apart from the schema's own version, 1.2.
        assertEquals("4.4", p.getMessages().getVersion());

        Element order = (Element) p.getMessageList().get(0);
        assertEquals("Order", order.getName());
        // The first attribute of Order holds its enumeration as one pipe-joined string.
        assertEquals("N|C", ((fix.fixml.Attribute) order.getAttributeList().get(0)).getEnumValue());
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aChoiceInASequenceAndAnElementUsedTwice() throws Exception
    {
        File xsd = tmp.newFile("shared.xsd");
        // Order holds Side and a choice of Buy or Sell in one sequence, and Quote refers to Side
        // as well.
        Files.write(xsd.toPath(), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"Order\"><xs:complexType><xs:sequence><xs:element ref=\"Side\"/>"
                + "<xs:choice><xs:element ref=\"Buy\"/><xs:element ref=\"Sell\"/></xs:choice></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name=\"Quote\"><xs:complexType><xs:sequence><xs:element ref=\"Side\"/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name=\"Side\"/><xs:element name=\"Buy\"/><xs:element name=\"Sell\"/></xs:schema>").getBytes());
        FIXMLParser p = new FIXMLParser(xsd.getPath());
        Element order = (Element) p.getEleTable().get("Order");
        // The choice nested in the sequence is held apart: the sequence lists only Side, and the
        // choice's two entries sit under getChoice.
        assertEquals(1, order.getSequence().getSeqList().size());
        assertEquals(2, order.getChoice().getChoiceList().size());

        // Quote still uses Side when Order lets it go
        p.removeNode(order.getSequence(), p.getEleTable().get("Side"));
        assertTrue(p.getEleTable().containsKey("Side"));
    }
}

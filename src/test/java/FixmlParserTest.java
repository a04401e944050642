import static org.junit.Assert.*;

import org.junit.Test;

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
        assertEquals("4.4", p.getMessages().getVersion());

        Element order = (Element) p.getMessageList().get(0);
        assertEquals("Order", order.getName());
        assertEquals("N|C", ((fix.fixml.Attribute) order.getAttributeList().get(0)).getEnumValue());
    }
}

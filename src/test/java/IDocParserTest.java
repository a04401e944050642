/*
 * Checks IDocXSchemaParser against two fixtures: an IDoc definition text file and an XML schema.
 * Each test builds a parser from a path and walks getElementList by position, casting each entry.
 * In that tree a Segment holds Elements and nested Segments, and an Element holds ElementValues.
 * The definition test pins annotations, listed values, occurrence and use. The schema test pins
 * the schema properties and one field's annotation, type and length.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import common.SchemaProp;
import idoc.Element;
import idoc.ElementValue;
import idoc.IDocXSchemaParser;
import idoc.Segment;

/** The rules the IDoc definition and XML schema readers rest on. */
public class IDocParserTest
{
    /**
     * Fixture paths are relative, so the tests must run with the project root as the working
     * directory.
     */
    static String res(String name)
    {
        return "src/test/resources/idoc/" + name;
    }

    @Test
    public void definitionKeepsTextLinesWithTheirFieldsAndGroupsUnderTheirFirstSegment()
    {
        // Exactly three top-level entries: the control segment, a segment whose first field is the
        // action code, and the E1ITEM group. The group's other segments must sit inside E1ITEM
        // rather than next to it at top level.
        Vector list = new IDocXSchemaParser(res("orders.def")).getElementList();
        assertEquals(3, list.size());
        Vector control = ((Segment) list.get(0)).getElementList();
        // Reading the control segment's last field checks that its annotation is still attached.
        assertEquals("Serialization", ((Element) control.get(control.size() - 1)).getAnnotation());

        Element action = (Element) ((Segment) list.get(1)).getElementList().get(0);
        assertEquals("Action code", action.getAnnotation());
        // A listed value keeps its code and its description apart: "001" in getValue and "Change"
        // in getDesc.
        ElementValue value = (ElementValue) action.getValueList().get(0);
        assertEquals("001", value.getValue());
        assertEquals("Change", value.getDesc());

        Segment item = (Segment) list.get(2);
        assertEquals("E1ITEM", item.getName());
        assertEquals("99", item.getMaxOccurs());
        assertEquals("Item number", ((Element) item.getElementList().get(0)).getAnnotation());
        // The schedule segment is reached as the second child of E1ITEM, after E1ITEM's own first
        // field.
        Segment sched = (Segment) item.getElementList().get(1);
        assertEquals("optional", sched.getUse());
        Element date = (Element) sched.getElementList().get(0);
        assertEquals("Delivery date", date.getAnnotation());
        assertEquals("date", date.getDataType());
    }

    @Test
    public void xmlSchemaReadsEightPropertiesAndKeepsFieldAnnotationAndType()
    {
        // The same parser class reads the .xsd file; the schema properties come from
        // getSchemaProp, not from the element tree.
        IDocXSchemaParser p = new IDocXSchemaParser(res("orders.xsd"));
        SchemaProp prop = p.getSchemaProp();
        assertEquals("Orders", prop.getTitle());
        assertEquals("Ann", prop.getAuthorName());
        assertEquals("", prop.getTradingPartner());
        assertEquals("2.0", prop.getVersion());
        assertEquals("2.0", prop.getNewVersion());
        assertEquals("Retail", prop.getIndustryType());
        assertEquals("Desc", prop.getDescription());

        // The first top-level segment keeps its use and its annotation from the schema.
        Segment head = (Segment) p.getElementList().get(0);
        assertEquals("optional", head.getUse());
        assertEquals("Header", head.getAnnotation());
        Element action = (Element) head.getElementList().get(0);
        assertEquals("Action code", action.getAnnotation());
        assertEquals("decimal", action.getDataType());
        assertEquals("3", action.getMaxLength());
        assertEquals("Change", ((ElementValue) action.getValueList().get(0)).getDesc());
    }
}

/*
 * Reads and writes the wsu:Timestamp of an ITK security header, keeping Id, Created and Expires as
 * Joda DateTime values. The Element constructor checks that the element exists and passes both
 * child texts through parse. parse turns a blank or unparsable value into an invalidTimeStamp
 * error. toElement writes the same three values back under a given parent. Parsing keeps the
 * offset found in the text, while toElement and toString always print in UTC.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.proxy.handler.itk.data.constants.ConstITK;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Element;

/**
 * The wsu:Timestamp of an ITK security header: its wsu:Id, wsu:Created and wsu:Expires, written
 * in UTC (e.g. 2016-07-24T10:00:00.000Z).
 */
public class ITKTimestamp {

    /**
     * Prints an ISO date-time with milliseconds, shifted to UTC: a value parsed with offset +02:00
     * at hour 12 is written at hour 10 with "Z".
     */
    private static final DateTimeFormatter FORMAT = ISODateTimeFormat.dateTime().withZoneUTC();
    /**
     * Accepts the flexible ISO forms, with or without fraction or offset, and keeps the parsed
     * offset in the DateTime instead of converting to the default zone.
     */
    private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    private String strId;
    private DateTime objCreated;
    private DateTime objExpires;

    public ITKTimestamp(String strId, DateTime objCreated, DateTime objExpires) {
        this.strId = strId;
        this.objCreated = objCreated;
        this.objExpires = objExpires;
    }

    /**
     * Reads a wsu:Timestamp element. Created and Expires must both be present and valid dates.
     */
    public ITKTimestamp(Element elemTimestamp) throws Exception {
        if (elemTimestamp == null) {
            throw ITKException.noTimeStamp(new Throwable("Element 'Security' requires the child element 'Timestamp'."));
        }
        strId = XmlInspector.getAttributeNSValue(elemTimestamp, "Id", ConstITK.NS_OasisWSU);
        objCreated = parse(XmlInspector.getContentByElementNameNS(elemTimestamp, "Created", ConstITK.NS_OasisWSU), "Created");
        objExpires = parse(XmlInspector.getContentByElementNameNS(elemTimestamp, "Expires", ConstITK.NS_OasisWSU), "Expires");
    }

    private static DateTime parse(String value, String name) throws Exception {
        // Missing and whitespace-only content are treated the same, both reported as a missing
        // child element.
        if (value == null || value.trim().length() == 0) {
            throw ITKException.invalidTimeStamp(new Throwable("Element 'Timestamp' requires the child element '" + name + "'."));
        }
        try {
            // The value is trimmed so that whitespace around the XML text does not fail the parse;
            // the error below still quotes the untrimmed text.
            return PARSER.parseDateTime(value.trim());
        } catch (IllegalArgumentException e) {
            throw ITKException.invalidTimeStamp(new Throwable("Invalid value '" + value + "' of element '" + name + "' in 'Timestamp'."));
        }
    }

    public String getId() {
        return strId;
    }

    public DateTime getCreated() {
        return objCreated;
    }

    public DateTime getExpires() {
        return objExpires;
    }

    public Element toElement(Element elemParent) {
        Element elemTimestamp = XmlCreator.appendElementNS(elemParent, ConstITK.NS_OasisWSU, ConstITK.Prefix_WSU + "Timestamp");
        // wsu:Id is optional: when null it is left out rather than written empty.
        if (strId != null) {
            XmlCreator.addAttributeNS(elemTimestamp, ConstITK.NS_OasisWSU, ConstITK.Prefix_WSU + "Id", strId);
        }
        XmlCreator.appendElementNS(elemTimestamp, ConstITK.NS_OasisWSU, ConstITK.Prefix_WSU + "Created", FORMAT.print(objCreated));
        XmlCreator.appendElementNS(elemTimestamp, ConstITK.NS_OasisWSU, ConstITK.Prefix_WSU + "Expires", FORMAT.print(objExpires));
        return elemTimestamp;
    }

    @Override
    public String toString() {
        return "ITKTimestamp [Id=" + strId
                + ", Created=" + (objCreated != null ? FORMAT.print(objCreated) : null)
                + ", Expires=" + (objExpires != null ? FORMAT.print(objExpires) : null) + "]";
    }
}

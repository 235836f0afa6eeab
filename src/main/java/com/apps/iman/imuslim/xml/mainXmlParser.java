/*
 * Reads list files with a small pull-parser loop shared by the parsers: records collects each
 * record element's child texts into a map, and parse turns those maps into mainItem entries.
 */
package com.apps.iman.imuslim.xml;

import android.util.Xml;

import com.apps.iman.imuslim.items.mainItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a list file (photo feeds or video channels):
 * {@code <items><item><title/><url/><isuser>0|1</isuser></item>...</items>}.
 */
public class mainXmlParser {

    public List<mainItem> parse(InputStream in) throws XmlPullParserException, IOException {
        List<mainItem> items = new ArrayList<>();
        for (Map<String, String> record : records(in, "item")) {
            String isuser = record.get("isuser");
            // A missing isuser counts as 0; a value that is not a number after trimming throws
            // NumberFormatException.
            items.add(new mainItem(record.get("title"), record.get("url"),
                    isuser == null ? 0 : Integer.parseInt(isuser.trim())));
        }
        return items;
    }

    /**
     * The text of each child of every recordTag element, by child name. A missing file (null
     * stream), or one cut off inside an element, fails like an unreadable one.
     */
    static List<Map<String, String>> records(InputStream in, String recordTag) throws XmlPullParserException, IOException {
        if (in == null) throw new IOException("no file to parse");
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<Map<String, String>> records = new ArrayList<>();
        Map<String, String> record = null;
        // tag is the innermost element opened and not yet closed, or null after any end tag, so
        // text between children is not stored.
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if (recordTag.equals(tag)) record = new HashMap<>();
            } else if (event == XmlPullParser.TEXT && record != null && tag != null && !parser.isWhitespace()) {
                // Text is trimmed, so <title> A </title> stores title=A; a repeated child
                // overwrites the earlier one.
                record.put(tag, parser.getText().trim());
            } else if (event == XmlPullParser.END_TAG) {
                if (recordTag.equals(parser.getName()) && record != null) {
                    records.add(record);
                    record = null;
                }
                tag = null;
            }
        }
        // A document cut off inside an element leaves open depth, for example 2 inside an unclosed
        // item, so it fails instead of returning partial records.
        if (parser.getDepth() > 0) throw new XmlPullParserException("the file ends early");
        return records;
    }
}

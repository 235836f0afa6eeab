/*
 * Collects the url value of each record that mainXmlParser.records yields for the photo tag,
 * keeping the order in which the records come, and lets any parse or read error propagate to the
 * caller.
 */
package com.apps.iman.imuslim.xml;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a photo feed: {@code <photos><photo><url/></photo>...</photos>}, giving the image URLs.
 */
public class photosXmlParser {

    public List<String> parse(InputStream in) throws XmlPullParserException, IOException {
        List<String> urls = new ArrayList<>();
        for (Map<String, String> record : mainXmlParser.records(in, "photo")) {
            urls.add(record.get("url"));
        }
        return urls;
    }
}

/*
 * Turns each audio record of the lectures list into an itemAudio of its title and URL, in file
 * order.
 */
package com.apps.iman.imuslim.xml;

import com.apps.iman.imuslim.items.itemAudio;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the lectures list: {@code <audios><audio><title/><url/></audio>...</audios>}.
 */
public class audioXmlParser {

    public List<itemAudio> parse(InputStream in) throws XmlPullParserException, IOException {
        List<itemAudio> audios = new ArrayList<>();
        for (Map<String, String> record : mainXmlParser.records(in, "audio")) {
            // A record that lacks a child gets null for that field.
            audios.add(new itemAudio(record.get("title"), record.get("url")));
        }
        return audios;
    }
}

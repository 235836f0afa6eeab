/*
 * Shows one photo feed as a grid. The feed's file name comes from the last path segment of the
 * photosUrl argument, and the file is parsed into image URLs. A tap opens fullImage with that file
 * name, the feed title and the tapped index.
 */
package com.apps.iman.imuslim.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.activity.fullImage;
import com.apps.iman.imuslim.adapters.imageAdapter;
import com.apps.iman.imuslim.xml.photosXmlParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Grid of one feed's images. The feed file is the one photoActivity downloaded, named by the last
 * segment of photosUrl; a tap opens fullImage on that file at the tapped image.
 */
public class photoFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo, container, false);
        // Without arguments or an attached activity, the empty layout is returned.
        if (getArguments() == null || getActivity() == null) return v;
        final String title = getArguments().getString("photosTitle");
        String fileName = "undefined.xml";
        // The same rule as photoActivity uses for the downloaded file's name.
        Matcher matcherUrl = Pattern.compile("https[:][/][/]dl[.]dropboxusercontent[.]com[/]s[/](.*)[/](.*)")
                .matcher(getArguments().getString("photosUrl", ""));
        // The greedy groups make group 2 the last segment: a path ending /s/abc/feed.xml gives
        // feed.xml. A URL that does not match keeps the fallback name.
        if (matcherUrl.find())
            fileName = matcherUrl.group(2);
        final String nameFile = fileName;

        List<String> urls = new ArrayList<>();
        // A read or parse failure leaves the grid empty instead of ending the screen.
        try (FileInputStream inputStream = new FileInputStream(new File(getActivity().getFilesDir(), nameFile))) {
            urls = new photosXmlParser().parse(inputStream);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        GridView gridView = (GridView) v.findViewById(R.id.gvImages);
        gridView.setAdapter(new imageAdapter(getActivity(), urls));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), fullImage.class);
                // fullImage gets the file name rather than the URLs, plus the tapped grid index,
                // which follows the feed's order.
                intent.putExtra("nameFile", nameFile);
                intent.putExtra("title", title);
                intent.putExtra("position", i);
                startActivity(intent);
            }
        });
        return v;
    }
}

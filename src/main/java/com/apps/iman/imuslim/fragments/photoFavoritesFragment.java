/*
 * Shows the image paths stored in the "favImages" preference set as a three-column grid, or one
 * placeholder cell when that set is empty. onCreateView puts the context, preferences and grid
 * into static fields, and the static refresh rebuilds the grid from them. Other code can therefore
 * call refresh without an instance, but only after onCreateView has run once. onResume refreshes
 * again, so favorites changed elsewhere appear on return. Tapping a picture starts fullImage with
 * "favorites", the favorites title and the tapped position.
 */
package com.apps.iman.imuslim.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.activity.fullImage;
import com.apps.iman.imuslim.adapters.imageAdapter;

import java.util.ArrayList;
import java.util.HashSet;

public class photoFavoritesFragment extends Fragment {

    public static SharedPreferences sp;
    @SuppressLint("StaticFieldLeak")
    static GridView gridView;
    @SuppressLint("StaticFieldLeak")
    static Context ctx;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo, container, false);
        ctx = getActivity();
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        gridView = (GridView) v.findViewById(R.id.gvImages);
        // The grid is set up and filled only when the layout contains gvImages; otherwise the view
        // is returned unfilled.
        if(gridView != null) {
            gridView.setFastScrollEnabled(true);
            refresh();
        }



        return v;
    }
    @Override
    public void onResume() {

        super.onResume();
        refresh();
    }

    public static void refresh(){

        // The set is read twice: once for the size check, and once to copy it into a list for the
        // adapter.
        if(sp.getStringSet("favImages",new HashSet<String>()).size() >0) {
            gridView.setNumColumns(3);
            gridView.setAdapter(new imageAdapter(ctx, new ArrayList<>(sp.getStringSet("favImages", new HashSet<String>()))));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(ctx, fullImage.class);
                    intent.putExtra("nameFile", "favorites");
                    intent.putExtra("title", ctx.getString(R.string.favorites));
                    intent.putExtra("position", i);
                    ctx.startActivity(intent);
                }
            });
        }else{
            ArrayList<String> no_fav = new ArrayList<>();
            no_fav.add("Нет избранных");
            gridView.setNumColumns(1);
            gridView.setAdapter(new ArrayAdapter<>(ctx, R.layout.item_for_no_favorites, no_fav));
            // The listener is replaced with a no-op because the grid is reused, so a listener left
            // from a non-empty refresh would open fullImage for the placeholder.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                }
            });
        }
    }
}

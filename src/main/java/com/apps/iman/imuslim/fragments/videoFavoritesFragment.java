/*
 * Lists favorite videos stored as a JSON array of itemVideo under the "FAVORITES_VIDEO"
 * preference, with a search box that filters the list on each keystroke. onCreateView puts the
 * context, preferences, progress bar and list into static fields, shows the progress bar and calls
 * refresh. refresh parses the JSON, installs a new adapter and hides the progress bar. Because
 * refresh is static, other code can call it once onCreateView has run. The search listener reads
 * the static adapter on every change, so it filters whatever list the latest refresh installed.
 */
package com.apps.iman.imuslim.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.adapters.videoAdapter;
import com.apps.iman.imuslim.items.itemVideo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class videoFavoritesFragment extends Fragment {
    @SuppressLint("StaticFieldLeak")
    static Context context;
    public static SharedPreferences sp;
    @SuppressLint("StaticFieldLeak")
    static ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    static videoAdapter adapter;
    @SuppressLint("StaticFieldLeak")
    static RecyclerView rv;

    private SearchView.OnQueryTextListener queryTextListener;
    private SearchView searchView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.only_recycler_view, container, false);
        context = getActivity();
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        rv = (RecyclerView) v.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        refresh();

        return v;
    }

    /**
     * Both a missing key (json null) and a stored "[]" (empty list) end in one placeholder item
     * with the "channel" mode; only a non-empty list gets the "fav" mode.
     */
    public static void refresh(){
        Gson gson = new Gson();
        String json = sp.getString("FAVORITES_VIDEO", null);

        if (json != null) {
            List<itemVideo> videos = gson.fromJson(json, new TypeToken<List<itemVideo>>(){}.getType());
            if(videos.size() == 0) {
                // The placeholder has an empty id, description and thumbnail, a null date and a
                // false flag, so it is the only row shown.
                videos.add(new itemVideo("", "Нет Избранных", "", "", null, false));
                adapter = new videoAdapter(context, videos, "channel");
            }
            else {
                adapter = new videoAdapter(context, videos,"fav");
            }
        }else{
            List<itemVideo> videos = new ArrayList<>();
            videos.add(new itemVideo("", "Нет Избранных", "", "", null, false));
            adapter = new videoAdapter(context, videos, "channel");
        }

        // A new layout manager is attached on every call, alongside the freshly built adapter.
        rv.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        rv.setLayoutManager(llm);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.only_search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Если фрагмента нет отрубаемся от поиска
        if (getActivity() == null) return;

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Without a SearchManager the method returns before any listener is made, so typing
        // filters nothing.
        if (searchManager != null) {
            searchView = (SearchView) item.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        } else {
            return;
        }
        // Назначаем обработчик для searchView
        queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                Log.i("onQueryTextSubmit", newText);
                return true;
            }

            // The adapter can be null only if the menu is built before refresh has run, so the
            // check skips filtering until a list exists.
            @Override
            public boolean onQueryTextChange(String newText) {
                // Если адаптер заполнен то фильтруем список
                if (adapter != null)
                    adapter.getFilter().filter(newText);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selecting the search item returns false, so it is not consumed here; any other item gets
        // the listener set again and is passed to the superclass.
        switch (item.getItemId()){
            case R.id.action_search:
                return false;
        }
        searchView.setOnQueryTextListener(queryTextListener);
        return super.onOptionsItemSelected(item);
    }
}

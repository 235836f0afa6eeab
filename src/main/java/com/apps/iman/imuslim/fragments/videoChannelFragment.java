package com.apps.iman.imuslim.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.adapters.videoAdapter;
import com.apps.iman.imuslim.items.itemVideo;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the uploads of one YouTube channel. The list is cached as JSON in internal storage, in a
 * file named after channelUrl.
 */
public class videoChannelFragment extends Fragment {
    private RecyclerView rv;
    private ProgressBar progressBar;
    private YouTube youtube;
    private videoAdapter adapter;
    private SearchView.OnQueryTextListener queryTextListener;
    private SearchView searchView = null;

    private AsyncRequest asyncRequest;
    private boolean asyncCancel = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.only_recycler_view, container, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Находим и показываем progressBar
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        rv = (RecyclerView) v.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        // Если не передан никакой параметр
        if(getArguments() == null || !getArguments().containsKey("channelTitle") || !getArguments().containsKey("channelUrl") || !getArguments().containsKey("isUser")){
            return v;
        }
        // The no-op initializer adds nothing to requests. Each request carries only the key set on
        // it in doInBackground.
        youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                //не добавляем никакой инормации
            }
            //указываем параметр app
        }).setApplicationName(getString(R.string.app_name)).build();

        // Если фрагмент не прикреплён к активности - выходим
        if (getActivity() == null) return v;

        // если на устройстве есть файл и не включено ручное доя принудительной проверки - то обновляем данные в RV с помощью взятых данных
        if (new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + getArguments().getString("channelUrl")).exists() &&
                !sp.getBoolean("single_check_files", false)) {
            // Если файл на устройстве есть
            // создаем Gson парсер
            Gson gson = new Gson();
            //определяем массив строк
            String strFile = null;
            // If reading fails, strFile stays null and no adapter is set, but the progress bar is
            // still hidden below.
            try {
                // считываем все строки файла в массив строк
                strFile = getStringFromFile(getActivity().getFilesDir().getAbsolutePath() + File.separator + getArguments().getString("channelUrl"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Если в файле есть строки
            if (strFile != null) {
                // парсим строки файла
                List<itemVideo> videos = gson.fromJson(strFile, new TypeToken<List<itemVideo>>(){}.getType());
                // заполняем адаптер новыми данными
                adapter = new videoAdapter(getActivity(), videos, "channel");
                rv.setAdapter(adapter);
                // устанавливаем лейаут манаджер
                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                rv.setLayoutManager(llm);
            }
            // скрываем progressBar
            progressBar.setVisibility(View.GONE);
        } else {
            // Иначе начинаем запрос
            asyncRequest = new AsyncRequest();
            // Task parameters: [0] is the channel id or username, [1] is "0" for an id and
            // anything else for a username, [2] is not read. getInt returns 0 when the value is
            // not an int.
            asyncRequest.execute(getArguments().getString("channelUrl"), String.valueOf(getArguments().getInt("isUser")), "");
        }
        return v;
    }
    // конвертер стрима в строку
    public String convertStreamToString(InputStream is) throws Exception {
        // Reads with the platform default charset. Every line gets "\n" appended, including the
        // last, so any line endings become "\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
    // читаем из файла данные
    public String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Находим menu и прописываем его в меню
        inflater.inflate(R.menu.video_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Если фрагмента нет отрубаемся от поиска
        if (getActivity() == null) return;

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // searchView is assigned only here, when a SearchManager exists; onOptionsItemSelected
            // also uses it.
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
        // обработчик нажатия на пункт меню
        switch (item.getItemId()) {
            // Forced refresh: clears the list and fetches again, ignoring the cache. A result
            // fetched whole overwrites the cache file in onPostExecute. This task is not stored in
            // asyncRequest.
            case R.id.check_upgrades:
                progressBar.setVisibility(View.VISIBLE);
                rv.setAdapter(null);

                if (getArguments() != null) {
                    AsyncRequest as = new AsyncRequest();
                    as.execute(getArguments().getString("channelUrl"), String.valueOf(getArguments().getInt("isUser")), "");
                }
                break;
            case R.id.action_search:
                // Returning false leaves the expand behaviour to the SearchView action view.
                return false;
        }
        searchView.setOnQueryTextListener(queryTextListener);
        return super.onOptionsItemSelected(item);
    }

   @Override
    public void onDestroy() {
       // Если выходим из фрагмента то заносим нужные нам значения и останавливаем поток
        if (asyncRequest != null) {
            // The flag is checked in onPostExecute, so a finished fetch does not touch the views
            // or files of a destroyed fragment.
            asyncCancel = true;
            asyncRequest.cancel(true);
            Log.e("asyncRequest", "cancel");
        }
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    private class AsyncRequest extends AsyncTask<String, Integer, String> {
       // Список видео
        List<PlaylistItem> playlistItemList = new ArrayList<>();
        // Список каналов
        List<Channel> channelsList = new ArrayList<>();
        // Строка с значением канала YouTube
        String channelUrl;

        /**
         * Makes two calls: a channel lookup to find the uploads playlist, then paging through that
         * playlist. Returns null on success, else the message that onPostExecute shows instead of
         * caching.
         */
        @Override
        protected String doInBackground(String... strings) {
            channelUrl = strings[0];
            try {
                // Запрос списка каналов с деталями содержимого
                YouTube.Channels.List channelsListRequest = youtube.channels().list("contentDetails");
                // Если масив из интовых 0 то вставляем как ID
                if (Integer.parseInt(strings[1]) == 0) {
                    channelsListRequest.setId(strings[0]);
                // Если 1 то вставляем как UserName
                } else {
                    channelsListRequest.setForUsername(strings[0]);
                }
                channelsListRequest.setKey("YOUR_YOUTUBE_API_KEY");

                // Прошу возвращаем наш ответ
                ChannelListResponse response = channelsListRequest.execute();
                // No channel answers to this id or username.
                if (response.getItems() == null || response.getItems().isEmpty()) return "Канал не найден";
                channelsList.addAll(response.getItems());

                // Список всех видео в канале
                YouTube.PlaylistItems.List playlistItemRequest = youtube.playlistItems().list("snippet,contentDetails");
                playlistItemRequest.setPlaylistId(channelsList.get(0).getContentDetails().getRelatedPlaylists().getUploads());
                // The field mask limits the response to the fields read in onPostExecute, plus
                // nextPageToken for paging.
                playlistItemRequest.setFields("items(snippet/title,snippet/description,snippet/thumbnails/default/url,snippet/publishedAt,contentDetails/videoId),nextPageToken,pageInfo");
                playlistItemRequest.setKey("YOUR_YOUTUBE_API_KEY");

                // An empty token requests the first page. The loop ends when a response has no
                // next token, and every page is held in memory before anything is shown.
                String nextToken = "";
                // Собираем все видео в канале, проходя через каждую страницу
                do {
                    Log.e("Background", " В цикле... Видео");
                    playlistItemRequest.setPageToken(nextToken);

                    // Call the API's to get a playlist list from a channel.
                    PlaylistItemListResponse playlistItemListResponse = playlistItemRequest.execute();

                    playlistItemList.addAll(playlistItemListResponse.getItems());
                    nextToken = playlistItemListResponse.getNextPageToken();
                } while (nextToken != null);
                // Если эксепшн - то выходим
            } catch (IOException e) {
                Log.e("IO", "get Channells: " + e);
                return "Не удалось загрузить видео, проверьте подключение к интернету";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            // Проверяем, не отменена ли задача
            if (!asyncCancel) {
                // прячем progressBar
                progressBar.setVisibility(View.GONE);
                // создаем массив видео Элементов
                List<itemVideo> videos = new ArrayList<>();
                // составляем итемы видео
                for (PlaylistItem item : playlistItemList) {
                    // A private or deleted video comes without a default thumbnail.
                    Thumbnail thumbnail = item.getSnippet().getThumbnails() == null ? null : item.getSnippet().getThumbnails().getDefault();
                    videos.add(new itemVideo(item.getContentDetails().getVideoId(), item.getSnippet().getTitle(), item.getSnippet().getDescription(), thumbnail == null ? null : thumbnail.getUrl(), item.getSnippet().getPublishedAt(), true));
                }

                // Конвертируем массив видеоэлементов в GSON формат
                Gson gson = new Gson();
                String json = gson.toJson(videos);

                // Если фрагмент закрыт то выходим
                if (getActivity() == null) return;
                // A failed fetch keeps the cached list and says why.
                if (error != null)
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                // Если в памяти телефона есть файл с таким названием?
                if (error == null && new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + channelUrl).exists()) {
                    // Попытка удалить файл
                    if (new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + channelUrl).delete()) {
                        Log.d("file", "removed");
                    } else {
                        Log.e("file", "dont removed");
                    }
                }
                // Пишем данные в файл
                if (error == null)
                    writeToFile(channelUrl, json);
                // Заполняем адаптер и RV новыми данными
                adapter = new videoAdapter(getActivity(), videos, "channel");
                rv.setAdapter(adapter);
                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                rv.setLayoutManager(llm);

            }
        }
    }

    // Пишем в файл
    public void writeToFile(String fileName, String data) {
        // Если фрагмент закрыт
        if (getActivity() == null) return;
        // открываем директорию для файла
        File myfile = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + fileName);
        try {
            // пишем данные в файл
            FileWriter fWriter = new FileWriter(myfile);
            fWriter.append(data);
            fWriter.flush();
            // закрываем фаил
            fWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}

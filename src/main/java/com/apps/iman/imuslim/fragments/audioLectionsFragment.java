/*
 * Shows a title-sorted list of audio lectures read from an XML file in the app's internal files
 * directory, plays them with one MediaPlayer, and lets each one be downloaded as an MP3. Tapping a
 * row builds a local or remote Uri and calls play. play replaces the player and starts the
 * Play_Track loop, which moves the seek bar and, when a track ends, may advance through playNext.
 * The playback controls, the repeat mode and the choice between the mini-player panel and the
 * floating button are kept in default SharedPreferences. Downloads go through FileDownloader into
 * its save root, show progress in a dialog and report results as notifications, and they ask for
 * the storage permission first when it is missing.
 */
package com.apps.iman.imuslim.fragments;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.adapters.audioLectionsAdapter;
import com.apps.iman.imuslim.items.itemAudio;
import com.apps.iman.imuslim.xml.audioXmlParser;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The adapter calls download through the onClickDownload interface when a row's download button is
 * pressed. It passes the lecture and the button's image so the icon can be switched once the file
 * is saved.
 */
public class audioLectionsFragment extends Fragment implements audioLectionsAdapter.onClickDownload {
    private View view;
    private ListView listView;
    private audioLectionsAdapter myAdapter;
    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;
    /**
     * Holds the most recently opened folder picker; each tap on the change-path button replaces
     * it.
     */
    FilePickerDialog dialog;
    private FloatingActionButton fabPlay;
    /**
     * Lectures as parsed and sorted by parseAudios; the adapter receives its own copy of this
     * list, made in onCreateView.
     */
    private List<itemAudio> audios;
    /**
     * Kept as a field so that both parseAudios' finally block and onDestroy can close it.
     */
    private FileInputStream inputStream;
    /**
     * The single player for the whole screen. It is null until the first successful play, and it
     * is released and set to null by play before each new track and by onDestroy.
     */
    private MediaPlayer mp;
    /**
     * Shared by the duration label and Play_Track's position label; play switches its pattern for
     * each track, so both labels use the same layout.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * Runs the Play_Track loop through post and postDelayed; onDestroy removes its pending
     * callbacks.
     */
    private Handler mHandler = new Handler();
    private ImageButton IB_play, IB_next, IB_prev, IB_repeat;
    /**
     * True means the polling loop must not repost itself; play and the resume branch of the play
     * button clear it.
     */
    private boolean stopPolling = false;
    /**
     * Holds the keys sp_repeat_mp3 (off, all or one) and SP_SHOW_FAB; it is assigned in
     * onCreateView.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Its maximum is the track duration in milliseconds, so progress values are positions that
     * seekTo takes directly.
     */
    private SeekBar seekBar;
    private TextView tvDuration;
    private TextView tvCurPosition;
    /**
     * Polls the player every 100 ms to move the seek bar and time label. stopPolling is the stop
     * signal: once it is true the runnable no longer reposts itself, so each play or resume must
     * clear it before posting.
     */
    public Runnable Play_Track = new Runnable() {

        public void run() {
            if (mp != null) {
                if (mp.isPlaying()) {
                    tvCurPosition.setText(simpleDateFormat.format(mp.getCurrentPosition()));
                    seekBar.setProgress(mp.getCurrentPosition());

                    // Looping is reapplied on every tick from the stored mode, so a tap on the
                    // repeat button affects the current track within about 100 ms. In mode one the
                    // player loops and isPlaying stays true at the end, so the end-of-track branch
                    // below never runs.
                    switch (sp.getString("sp_repeat_mp3", "off")) {
                        case "one":
                            mp.setLooping(true);
                            break;
                        default:
                            mp.setLooping(false);
                            break;
                    }

                } else {
                    // stopPolling is still false only when the track ended by itself. A pause sets
                    // stopPolling first, so a paused track skips the reset and never triggers
                    // repeat-all.
                    if (!stopPolling) {
                        seekBar.setProgress(0);
                        tvCurPosition.setText("00:00");
                        IB_play.setImageResource(R.drawable.ic_new_play);

                        stopPolling = true;
                        // Only all advances. On the last row, playNext shows its toast instead of
                        // wrapping, so repeat-all stops there. playNext leads to play, which
                        // clears stopPolling and posts this runnable again.
                        switch (sp.getString("sp_repeat_mp3", "off")) {
                            case "all":
                                playNext();
                                break;
                        }
                    }
                }
            }
            // Reposting happens outside the null check, so the loop keeps running even if mp is
            // null, until stopPolling becomes true.
            if (!stopPolling) {
                mHandler.postDelayed(Play_Track, 100L);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not run for this fragment and no search
        // field would appear.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.content_audiolections, container, false);

        listView = view.findViewById(R.id.listView);
        fabPlay = view.findViewById(R.id.fabPlay);
        // parseAudios runs synchronously here, reading and parsing the XML before the view is
        // returned.
        myAdapter = new audioLectionsAdapter(getActivity(), new ArrayList<>(parseAudios()));

        myAdapter.setClickDownload(this);

        // Single choice lets getCheckedItemPosition in playNext and playPrev find the current
        // track, which play marks with setItemChecked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(myAdapter);


        // sp and editor must be set before createMediaController and setActionsForNavigation,
        // which both read preferences.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = sp.edit();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Read when the scroll state changes and used as the target translation when the
                // button comes back.
                int scrollY = fabPlay.getScrollY();
                switch (i) {
                    case SCROLL_STATE_TOUCH_SCROLL: {
                        //hide
                        fabPlay.animate().cancel();
                        // translationYBy is relative: it moves the button 150 pixels down from its
                        // current translation while the finger drags the list.
                        fabPlay.animate().translationYBy(150);
                    }
                    break;
                    case SCROLL_STATE_FLING:
                    // A fling or the end of scrolling animates the button back to a translation
                    // equal to scrollY.
                    case SCROLL_STATE_IDLE: {
                        //show
                        fabPlay.animate().cancel();
                        fabPlay.animate().translationY(scrollY);

                    }
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });


        // Created before any play, because play and Play_Track both format with it.
        simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // The milliseconds are read in UTC, so the device's time zone does not shift them.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        createMediaController();
        setActionsForNavigation();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Uri uri;
                // The row's own lecture: while a search filters the list, positions no longer
                // index audios.
                itemAudio audio = (itemAudio) adapterView.getItemAtPosition(i);
                // The local path has the form save root, separator, title and ".mp3", the same
                // path download writes to, so a downloaded lecture plays from disk instead of from
                // its URL.
                File file = new File(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + audio.getTitle() + ".mp3");
                if (file.exists()) {
                    uri = Uri.parse(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + audio.getTitle() + ".mp3");
                } else {
                    uri = Uri.parse(audio.getUrl());
                }

                // play receives the row position and marks that row checked, so next and previous
                // move from this row.
                play(i, uri);
            }
        });


        return view;
    }

    /**
     * Binds the mini-player views, wires seeking, and chooses between the expanded panel and the
     * collapsed floating button from SP_SHOW_FAB. It reads sp, so it must run after sp is
     * assigned.
     */
    public void createMediaController() {
        IB_play = view.findViewById(R.id.pause);
        IB_next = view.findViewById(R.id.next);
        IB_prev = view.findViewById(R.id.prev);
        IB_repeat = view.findViewById(R.id.repeat);
        ImageButton hide = view.findViewById(R.id.hide);

        final RelativeLayout relLayout = view.findViewById(R.id.relLayout);
        seekBar = view.findViewById(R.id.seekbar);
        tvDuration = view.findViewById(R.id.time);
        tvCurPosition = view.findViewById(R.id.time_current);

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser leaves out the setProgress calls made by Play_Track, which
                        // would otherwise seek the player to its own position every 100 ms.
                        if (fromUser && mp != null) {
                            mp.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


        // Restores the last choice: true shows only the floating button, and false, the default,
        // shows the full panel.
        if (sp.getBoolean("SP_SHOW_FAB", false)) {
            relLayout.setVisibility(View.GONE);
            fabPlay.show();
        } else {
            relLayout.setVisibility(View.VISIBLE);
            fabPlay.hide();
        }

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hide button collapses the panel into the floating button and stores true, so
                // the screen opens collapsed next time.
                if (!fabPlay.isShown()) {
                    relLayout.setVisibility(View.GONE);
                    fabPlay.show();
                    editor.putBoolean("SP_SHOW_FAB", true).apply();

                }
            }
        });


        fabPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanding undoes the hide button and stores false.
                relLayout.setVisibility(View.VISIBLE);
                fabPlay.hide();
                editor.putBoolean("SP_SHOW_FAB", false).apply();
            }
        });

    }

    /**
     * Plays uri and marks position as the current row. The old player is released first so only
     * one plays at a time. If MediaPlayer.create returns null, mp stays null, nothing starts, and
     * the previous track has already been stopped.
     */
    public void play(int position, Uri uri) {

        if (mp != null) {
            mp.release();
            mp = null;
        }

        // Refreshes the repeat icon from the stored mode; a value other than off, all or one
        // leaves the icon unchanged.
        switch (sp.getString("sp_repeat_mp3", "off")) {
            case "off":
                IB_repeat.setImageResource(R.drawable.ic_repeat);
                break;
            case "all":
                IB_repeat.setImageResource(R.drawable.ic_repeat_pressed);
                break;
            case "one":
                IB_repeat.setImageResource(R.drawable.ic_repeat_one);
                break;
        }
        mp = MediaPlayer.create(getActivity(), uri);
        if (mp != null) {
            // The checked row is what playNext and playPrev later read through
            // getCheckedItemPosition.
            listView.setItemChecked(position, true);
            listView.setSelection(position);
            // Milliseconds are formatted as mm:ss, for example 125000 becomes "02:05", and a
            // lecture of an hour or more as H:mm:ss.
            simpleDateFormat.applyPattern(mp.getDuration() >= DateUtils.HOUR_IN_MILLIS ? "H:mm:ss" : "mm:ss");
            tvDuration.setText(simpleDateFormat.format(mp.getDuration()));
            // The maximum in milliseconds matches the values that Play_Track and the seek listener
            // exchange; a 125000 ms lecture gives a bar from 0 to 125000.
            seekBar.setMax(mp.getDuration());
            // stopPolling is cleared before posting, or the runnable would stop after its first
            // run.
            stopPolling = false;
            // The post only queues the runnable. When called on the handler's thread, its first
            // run comes after this method returns, by which time start has been called and
            // isPlaying reports true.
            mHandler.post(Play_Track);
            mp.start();

            IB_play.setImageResource(R.drawable.ic_new_pause);
        }
    }

    /**
     * Sets the repeat icon from the stored mode and attaches the click handlers of the play, next,
     * previous and repeat buttons.
     */
    public void setActionsForNavigation() {

        switch (sp.getString("sp_repeat_mp3", "off")) {
            case "off":
                IB_repeat.setImageResource(R.drawable.ic_repeat);
                break;
            case "all":
                IB_repeat.setImageResource(R.drawable.ic_repeat_pressed);
                break;
            case "one":
                IB_repeat.setImageResource(R.drawable.ic_repeat_one);
                break;
        }

        IB_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no player yet, the play button starts the first row through the same
                // item-click path as a tap.
                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.pause();
                        // stopPolling is set before the next tick sees !isPlaying. That stops the
                        // polling loop without resetting the position to 00:00.
                        stopPolling = true;
                        IB_play.setImageResource(R.drawable.ic_new_play);
                    } else {
                        if (stopPolling) {
                            stopPolling = false;
                        }
                        // Resuming posts the polling loop again, since pausing let it stop.
                        mHandler.post(Play_Track);
                        mp.start();
                        IB_play.setImageResource(R.drawable.ic_new_pause);
                    }
                } else {
                    listView.performItemClick(null, 0, 0);
                }
            }
        });

        IB_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playNext();
            }
        });

        IB_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPrev();
            }
        });


        IB_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The repeat button cycles from off to all to one and back to off, saving each
                // step; the icon set shows the new mode, not the old one.
                switch (sp.getString("sp_repeat_mp3", "off")) {
                    case "one":
                        IB_repeat.setImageResource(R.drawable.ic_repeat);
                        editor.putString("sp_repeat_mp3", "off").apply();
                        break;
                    case "all":
                        IB_repeat.setImageResource(R.drawable.ic_repeat_one);
                        editor.putString("sp_repeat_mp3", "one").apply();

                        break;
                    case "off":
                        IB_repeat.setImageResource(R.drawable.ic_repeat_pressed);
                        editor.putString("sp_repeat_mp3", "all").apply();
                        break;
                }
            }
        });

    }


    /**
     * Moves to the row after the checked one by simulating a tap, which builds the Uri and calls
     * play; with no player it starts row 0. Example: with 10 rows and row 9 checked, 9 equals 10 -
     * 1, so only the last-lecture toast appears.
     */
    public void playNext() {
        if (mp != null) {
            int position = listView.getCheckedItemPosition();
            if (position == listView.getAdapter().getCount() - 1) {
                Toast.makeText(getActivity(), getString(R.string.this_last_audiolection), Toast.LENGTH_SHORT).show();
            } else {
                position++;
                // performItemClick with a null view still calls the item click listener, which
                // resolves the row through the adapter.
                listView.performItemClick(null, position, position);
                listView.setItemChecked(position, true);
                listView.setSelection(position);
            }
        } else {
            listView.performItemClick(null, 0, 0);
            listView.setItemChecked(0, true);
            listView.setSelection(0);
        }

    }

    /**
     * Works like playNext in reverse: row 0 shows the first-lecture toast, and any other checked
     * row steps back by one. With no player it also starts row 0.
     */
    public void playPrev() {
        if (mp != null) {
            int position = listView.getCheckedItemPosition();
            if (position == 0) {
                Toast.makeText(getActivity(), getString(R.string.this_first_audiolection), Toast.LENGTH_SHORT).show();
            } else {

                position--;
                listView.performItemClick(null, position, position);
                listView.setItemChecked(position, true);
                listView.setSelection(position);
            }
        } else {
            listView.performItemClick(null, 0, 0);
            listView.setItemChecked(0, true);
            listView.setSelection(0);
        }
    }

    /**
     * Reads audioLections.xml from the app's internal files directory, parses it and sorts the
     * result by title. Without an attached activity it returns an empty list and leaves audios
     * unchanged.
     */
    private List<itemAudio> parseAudios() {
        if (getActivity() == null) {
            return new ArrayList<>();
        }
        audios = new ArrayList<>();
        File file = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "audioLections.xml");
        inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            audioXmlParser parser = new audioXmlParser();
            audios = parser.parse(inputStream);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            // An unreadable list is downloaded again on the next visit.
            file.delete();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // audios keeps this sorted order, the adapter's order while no search filters it.
        Collections.sort(audios, new Comparator<itemAudio>() {

            public int compare(itemAudio one, itemAudio other) {
                // String.compareTo orders by UTF-16 code units, so the sort is case sensitive:
                // "Zakat" sorts before "adab".
                return one.getTitle().compareTo(other.getTitle());
            }
        });

        return audios;
    }

    @Override
    public void onDestroy() {
        // Leaving the screen stops the lecture and its polling loop, which would otherwise go on
        // against the destroyed views.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        mHandler.removeCallbacks(Play_Track);
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Inflates the search item and connects its SearchView to the adapter's filter. Without an
     * activity or a search service it returns before wiring anything.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null) {
            return;
        }
        // Associate searchable configuration with the SearchView
        inflater.inflate(R.menu.only_search_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        if (searchManager == null) {
            return;
        }

        searchView = (SearchView) menuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Every change, including clearing the text, goes to the adapter's filter, so the
                // list follows the query as it is typed.
                myAdapter.getFilter().filter(s);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only logs the text; the list already reflects it through
                // onQueryTextChange.
                Log.i("onQueryTextSubmit", s);


                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returning false for the search item leaves its handling to the framework so the action view
     * can expand. Any other item attaches the query listener again before the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_search:
                return false;
            default:
                searchView.setOnQueryTextListener(queryTextListener);
                return super.onOptionsItemSelected(item);


        }
    }

    /**
     * Opens a dialog to pick the save folder and start downloading item. Without the storage
     * permission it only requests it; the dialog does not open by itself after a grant, so the
     * user must tap download again.
     */
    @Override
    public void download(final itemAudio item, final ImageView button) {

        if (getActivity() == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_download_image, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            final TextView tvSavePath = dialogView.findViewById(R.id.tvSavePath);

            Button bChangePath = dialogView.findViewById(R.id.bChangeSavePath);
            final Button bSave = dialogView.findViewById(R.id.bSave);

            bSave.setText(getString(R.string.download_audiolection));

            // The shown path is FileDownloadUtils' default save root, which is also where
            // onItemClick looks for downloaded files.
            tvSavePath.setText(getString(R.string.save_path) + " " + FileDownloadUtils.getDefaultSaveRootPath());

            bChangePath.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogProperties properties = new DialogProperties();
                    properties.selection_mode = DialogConfigs.SINGLE_MODE;
                    properties.selection_type = DialogConfigs.DIR_SELECT;
                    properties.root = new File(DialogConfigs.DEFAULT_DIR);
                    properties.extensions = null;

                    dialog = new FilePickerDialog(getActivity(), properties);

                    dialog.setDialogSelectionListener(new DialogSelectionListener() {

                        @Override
                        public void onSelectedFilePaths(String[] files) {

                            if (files.length == 0) {
                                Toast.makeText(getActivity(), getString(R.string.no_select_folder), Toast.LENGTH_LONG).show();
                            } else {
                                // Setting the library's default root changes the target of this
                                // download and of later ones, and also the folder where
                                // onItemClick looks for local copies.
                                FileDownloadUtils.setDefaultSaveRootPath(files[0]);

                                tvSavePath.setText(getString(R.string.save_path) + " " + files[0]);
                            }
                        }
                    });
                    dialog.show();
                }
            });

            bSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new progress dialog is made for each download. It cannot be dismissed with
                    // back or an outside touch, so it closes only through cancel or the listener
                    // callbacks.
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setIcon(android.R.drawable.stat_sys_upload);
                    progressDialog.setTitle(getString(R.string.downloading));
                    progressDialog.setMessage(item.getTitle());
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);

                    progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // pauseAll and clearAllTaskData act on every FileDownloader task, not
                            // only this one.
                            FileDownloader.getImpl().pauseAll();
                            FileDownloader.getImpl().clearAllTaskData();
                        }
                    });
                    String destFileName = item.getTitle();

                    // Posted as notification 1, which the later completed, paused or error
                    // notification replaces.
                    notifyMsg(getString(R.string.downloading), destFileName,
                            android.R.drawable.stat_sys_upload,
                            BitmapFactory.decodeResource(getResources(), R.drawable.ic_download_white),
                            null);

                    progressDialog.show();

                    // The target path matches the one onItemClick checks, so the finished file
                    // plays locally.
                    FileDownloader.getImpl().create(item.getUrl())
                            .setPath(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + item.getTitle() + ".mp3")
                            .setListener(new FileDownloadListener() {
                                @Override
                                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                }

                                @Override
                                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    // Maximum and progress are both in bytes; 2500000 of 10000000
                                    // bytes shows 25%.
                                    progressDialog.setMax(totalBytes);
                                    progressDialog.setProgress(soFarBytes);
                                }

                                @Override
                                protected void completed(BaseDownloadTask task) {
                                    // Once the user has left the screen there is no activity to
                                    // show the result in.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    File file = new File(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + item.getTitle() + ".mp3");
                                    Intent intent = new Intent(Intent.ACTION_VIEW);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".com.apps.iman.imuslim.provider", file), "audio/*");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        intent.setDataAndType(Uri.fromFile(file), "audio/*");
                                    }

                                    // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier
                                    // pending intent, so the notification opens the newest
                                    // download.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                                    Toast.makeText(getActivity(), getString(R.string.downloading_success), Toast.LENGTH_SHORT).show();
                                    notifyMsg(getString(R.string.download_success), null, android.R.drawable.ic_media_play, null, pendingIntent);
                                    progressDialog.dismiss();
                                    // Switches the row's button icon to the downloaded state.
                                    button.setImageResource(R.drawable.ic_downloaded);
                                }

                                @Override
                                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // Closes the progress dialog and reports the pause through
                                    // notification 1.
                                    progressDialog.dismiss();
                                    notifyMsg(getString(R.string.downloading_paused), null, android.R.drawable.stat_notify_error, null, null);
                                }

                                @Override
                                protected void error(BaseDownloadTask task, Throwable e) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // Shows the library's message after the localized error text,
                                    // then replaces the downloading notification.
                                    Toast.makeText(getActivity(), getString(R.string.downloading_error) + ":" + e.getMessage(), Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                    notifyMsg(getString(R.string.downloading_error), null, android.R.drawable.stat_notify_error, null, null);
                                }

                                @Override
                                protected void warn(BaseDownloadTask task) {

                                }

                                @Override
                                protected void started(BaseDownloadTask task) {

                                }

                                @Override
                                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                                }

                                @Override
                                protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {

                                }

                                @Override
                                protected void blockComplete(BaseDownloadTask task) {
                                }

                            })
                            .start();
                }
            });

            // The OK button only closes the chooser; a download that has started goes on with its
            // own progress dialog.
            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        } else {
            setPermission();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // 112 is the request code that makeRequest uses. Both outcomes are only logged, so after a
        // grant the user must start the download again.
        switch (requestCode) {
            case 112:
                if (grantResults.length == 0 ||
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("Разрешение", " Не дано пользователем");
                } else {
                    // Permission has been granted.
                    Log.d("Разрешение", " Дано пользователем");
                }
                break;
        }
    }

    /**
     * Called from download when the storage permission is missing. If the system suggests a
     * rationale, the user first sees an explanation dialog whose OK button requests the
     * permission; otherwise the request is made at once.
     */
    void setPermission() {
        if (getActivity() == null) {
            return;
        }
        // Check if the storage permission is already available.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted.

            Log.e("Разрешение", "Отказано");
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setMessage(getString(R.string.require_permission)).setTitle(getString(R.string.permission));
                alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeRequest();
                    }
                });

                alertDialogBuilder.create().show();
            } else {
                // Storage permission has not been granted yet. Request it directly.
                makeRequest();
            }
        }
    }

    void makeRequest() {
        if (getActivity() == null) {
            return;
        }
        // Requests the storage permission through the activity with request code 112.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                112);
    }

    /**
     * Posts a notification, always with id 1, so each call replaces the previous one. message,
     * bitmap and pendingIntent are added only when they are not null, and setAutoCancel removes
     * the notification once it is tapped.
     */
    private void notifyMsg(String title, String message, int smallIcon, Bitmap bitmap, PendingIntent pendingIntent) {
        if (getActivity() == null) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(getActivity(), "1");

        notificationBuilder.setContentTitle(title)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true);

        if (message != null) {
            notificationBuilder.setContentText(message);
        }

        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
        }

        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        if (notificationManager != null) {
            notificationManager.notify(1, notificationBuilder.build());
        }
    }
}

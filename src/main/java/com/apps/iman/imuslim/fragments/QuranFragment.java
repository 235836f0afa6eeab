/*
 * Lets the user pick a reciter in a spinner, lists one row per track of that reciter, plays a
 * chosen row with MediaPlayer and downloads single tracks to storage. onCreateView builds the row
 * labels, loads the saved reciter's track URLs from a text asset through getChtecs and
 * getAssetsFile, then wires the player controls. A row click plays the local file at root plus
 * reciter index plus "surah" plus number plus ".mp3" when it exists, else streams the URL, while
 * Play_Track polls the player every 100 ms. download writes to that same path, so the next click
 * on its row uses the local file.
 */
package com.apps.iman.imuslim.fragments;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.activity.audioActivity;
import com.apps.iman.imuslim.adapters.mp3Adapter;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the adapter's clickDownload callback so each row's download control can reach
 * download(); the adapter gets this fragment through setClickDownload every time it is rebuilt.
 */
public class QuranFragment extends Fragment implements mp3Adapter.clickDownload {
    /**
     * Key in audioActivity.sp that holds the spinner position of the chosen reciter; every read
     * here falls back to 1. The same value also goes into local file names, so changing it changes
     * which downloaded files are found.
     */
    public static String SP_QURAN_CHTEC = "QuranChtec";
    /**
     * FilesQuran holds one line of the chosen asset per entry, and entry k belongs to row k and
     * track k + 1; titles holds the row labels. getChtecs assigns a new list to FilesQuran instead
     * of filling the old one, so an adapter built earlier keeps showing the old list until a new
     * adapter is set.
     */
    FilePickerDialog dialog; private View view;mp3Adapter myAdapter;private ListView listView; List<String> FilesQuran = new ArrayList<>();List<String> titles = new ArrayList<>();
    /**
     * stopPolling == true stops the Play_Track polling loop. It is set on pause and at track end,
     * and cleared just before the loop is posted again.
     */
    private SimpleDateFormat simpleDateFormat;private SeekBar seekBar;private MediaPlayer mp;private Handler mHandler = new Handler();private ImageButton IB_play;private ImageButton IB_next;private ImageButton IB_prev;private ImageButton IB_repeat;private boolean stopPolling = false;private TextView tvDuration;private TextView tvCurPosition;private FloatingActionButton fabPlay;
    /**
     * These default preferences hold only this screen's "SP_SHOW_FAB" and "sp_repeat_mp3" keys;
     * the reciter index lives in audioActivity.sp. The editor is kept so each change can be
     * written with apply().
     */
    private SharedPreferences sp;private SharedPreferences.Editor editor;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field because createMediaController looks up its buttons
        // through it after this method has moved on.
        view = inflater.inflate(R.layout.content_quran, container, false);
        // Must run before getChtecs so titles already has its 114 labels when the extra plain
        // labels are added below.
        addTitlesQuran();
        // Single choice mode keeps one checked row, and playNext and playPrev take the current
        // track from getCheckedItemPosition, so they depend on this mode.
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);listView = (ListView) view.findViewById(R.id.listView);fabPlay = (FloatingActionButton) view.findViewById(R.id.fabPlay);listView.setFastScrollEnabled(true);listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // While a finger drags the list the FAB slides down by 150 pixels; any other scroll state,
        // fling or idle, cancels that and animates it back to a translationY equal to the FAB's
        // own getScrollY, so it reappears as soon as the finger lifts.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {int scrollY = fabPlay.getScrollY();if (i == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {fabPlay.animate().cancel();fabPlay.animate().translationYBy(150);} else {fabPlay.animate().cancel();fabPlay.animate().translationY(scrollY);}}
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {}
        });
        // Without an activity there is no context for assets or the adapter, so the view comes
        // back with no spinner entries, no list adapter and no player controls wired.
        if (getActivity() == null){return view;}
        // The spinner shows each line of namesChtecQuran.txt as one entry; the position the user
        // picks is later passed unchanged to getChtecs, whose cases go from 0 to 62.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getAssetsFile("namesChtecQuran.txt"));adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);spinner.setAdapter(adapter);
        // Restores the saved reciter before the listener is attached. Android spinners usually
        // report their initial selection after layout too, so onItemSelected can still run once
        // and rebuild the adapter for that same reciter.
        spinner.setSelection(audioActivity.sp.getInt(SP_QURAN_CHTEC,1));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is saved first because getChtecs is given the value read back from
                // the preferences, not i itself.
                audioActivity.sp_edit.putInt(SP_QURAN_CHTEC,i).apply();
                try{getChtecs(audioActivity.sp.getInt(SP_QURAN_CHTEC,1));

                }catch (Exception e){e.printStackTrace();
                }finally {
                    try{
                        // The current player belongs to the previous reciter's list and its row,
                        // so it is released before the list changes; with mp null, play/pause and
                        // next then start from row 0.
                        if (mp != null) {mp.release();mp = null;}
                        // stopPolling may still be false here, so without removing the callback the
                        // 100 ms loop would keep reposting itself.
                        if (mHandler != null) {mHandler.removeCallbacks(Play_Track);}
                        // A new adapter is needed because getChtecs put a new list object in
                        // FilesQuran and the old adapter still holds the old one. It runs in
                        // finally so the list is rebuilt even when loading the asset threw.
                        myAdapter = new mp3Adapter(getActivity(), FilesQuran, titles);myAdapter.setClickDownload(QuranFragment.this);listView.setAdapter(myAdapter);
                    }catch (IllegalStateException e){e.printStackTrace();}
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // Any exception from loading the URLs is only printed; the finally block still sets an
        // adapter, at worst over an empty list or the labels alone.
        try{
        // titles already holds the 114 labels from addTitlesQuran when this runs, so only URLs
        // past them get a plain title.
        getChtecs(audioActivity.sp.getInt(SP_QURAN_CHTEC,1));for (int i = titles.size() + 1; i <= FilesQuran.size();i++) {titles.add(getString(R.string.surah) + " " + i);}
        }catch (Exception e){e.printStackTrace();
        }finally {myAdapter = new mp3Adapter(getActivity(), FilesQuran, titles);myAdapter.setClickDownload(this);listView.setAdapter(myAdapter);}
        // sp must be assigned before createMediaController and setActionsForNavigation, because
        // both read it right away. The "mm:ss" format is reused to show durations; it reads the
        // milliseconds in UTC, so the device's time zone does not shift them.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());editor = sp.edit();simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));createMediaController();setActionsForNavigation();
        // Row clicks come both from the user and from performItemClick in the play/pause, next and
        // previous handlers, so this is the one place where a row turns into a track to play.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Uri uri;
                // The row's track number is position + 1. For reciter index 37 and row 0 the file
                // checked is the save root followed by "37surah1.mp3", the same name download()
                // writes, so a downloaded track plays from storage and the others stream from
                // FilesQuran.
                if (new File(FileDownloadUtils.getDefaultSaveRootPath() +audioActivity.sp.getInt(SP_QURAN_CHTEC, 1) + "surah" + (position + 1) + ".mp3").exists()){uri = Uri.parse(FileDownloadUtils.getDefaultSaveRootPath()+audioActivity.sp.getInt(SP_QURAN_CHTEC, 1)+"surah"+(position+1)+".mp3");
                }else {uri = Uri.parse(FilesQuran.get(position));}
                // play() also checks and scrolls to the row, but only when the player could be
                // created.
                play(position,uri);
            }
        });
        return view;
    }
    /**
     * Leaving the screen stops the track and its polling loop, which would otherwise go on
     * against the destroyed views.
     */
    @Override
    public void onDestroy() {if (mp != null){mp.release();mp = null;}mHandler.removeCallbacks(Play_Track);super.onDestroy();}
    /**
     * Binds the control bar's views, makes the seek bar drive the player, and switches between the
     * full bar and the collapsed FAB, saving the choice under "SP_SHOW_FAB". It reads sp, so sp
     * must be set before this call.
     */
    public void createMediaController(){
        IB_play = (ImageButton) view.findViewById(R.id.pause);IB_next = (ImageButton) view.findViewById(R.id.next);IB_prev = (ImageButton) view.findViewById(R.id.prev);IB_repeat = (ImageButton) view.findViewById(R.id.repeat);ImageButton IB_hide = (ImageButton) view.findViewById(R.id.hide);
        // relLayout is final because the hide and FAB click listeners below both change its
        // visibility.
        final RelativeLayout relLayout = (RelativeLayout) view.findViewById(R.id.relLayout);seekBar = (SeekBar) view.findViewById(R.id.seekbar);tvDuration = (TextView) view.findViewById(R.id.time);tvCurPosition = (TextView) view.findViewById(R.id.time_current);
        // Only user drags seek the player; Play_Track's own setProgress calls arrive with fromUser
        // false, so polling never feeds back into seekTo. A drag before any track plays is ignored
        // because mp is null.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {if(fromUser && mp!=null){mp.seekTo(progress);}}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // true means the user last collapsed the bar, so it opens with only the FAB visible; the
        // default false shows the full bar.
        if (sp.getBoolean("SP_SHOW_FAB",false)){relLayout.setVisibility(View.GONE);fabPlay.show();}else{relLayout.setVisibility(View.VISIBLE);fabPlay.hide();}
        // The isShown check makes repeated taps while the bar is already collapsed do nothing.
        IB_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {if(!fabPlay.isShown()){relLayout.setVisibility(View.GONE);fabPlay.show();editor.putBoolean("SP_SHOW_FAB",true).apply();}}
        });
        // Tapping the FAB brings the full bar back and saves false, so the next start opens with
        // the bar shown.
        fabPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {relLayout.setVisibility(View.VISIBLE);fabPlay.hide();editor.putBoolean("SP_SHOW_FAB",false).apply();}
        });
    }
    /**
     * Plays the track at uri for the given row, replacing any current player. When
     * MediaPlayer.create returns null the method does nothing more: mp stays null, the row is not
     * checked and no polling starts.
     */
    public void play(int position, Uri uri){
        // Releasing first keeps at most one player alive; the old one's polling then stops at its
        // next tick, when it finds the new player or null.
        if (mp!=null){mp.release();mp = null;}
        // The repeat icon is refreshed from the stored mode on every play; a value other than
        // "off", "all" or "one" leaves the icon as it is.
        switch (sp.getString("sp_repeat_mp3","off")){
            case "off":IB_repeat.setImageResource(R.drawable.ic_repeat);break;
            case "all":IB_repeat.setImageResource(R.drawable.ic_repeat_pressed);break;
            case "one":IB_repeat.setImageResource(R.drawable.ic_repeat_one);break;
        }
        // MediaPlayer.create returns a player that is already prepared, or null when the source
        // cannot be opened, so the duration can be read right after.
        mp = MediaPlayer.create(getActivity(), uri);
        // Durations and positions are in milliseconds. The seek bar's max is the track length, so
        // its progress maps one to one to seekTo. A track of an hour or more shows its hours too.
        if (mp!=null){listView.setItemChecked(position, true);listView.setSelection(position);simpleDateFormat.applyPattern(mp.getDuration() >= DateUtils.HOUR_IN_MILLIS ? "H:mm:ss" : "mm:ss");tvDuration.setText(simpleDateFormat.format(mp.getDuration()));seekBar.setMax(mp.getDuration());stopPolling = false;mHandler.post(Play_Track);mp.start();IB_play.setImageResource(R.drawable.ic_new_pause);}
    }
    // Refreshes the position every 100 ms; when a track ends, resets the controls and moves on in "all" repeat mode
    public Runnable Play_Track = new Runnable() {@Override public void run() {if(mp!=null){
        // The position uses the track's pattern set in play(): 125000 ms shows as 02:05.
        if (mp.isPlaying()){tvCurPosition.setText(simpleDateFormat.format(mp.getCurrentPosition()));seekBar.setProgress(mp.getCurrentPosition());
            // Looping is set on every tick, so a switch to or from "one" takes effect within 100
            // ms; with looping on, the player keeps playing and the end-of-track branch never
            // runs. That branch means a finished track because pause sets stopPolling first, and
            // the runnable posted in play() only runs after play() returns on the same thread, by
            // then past mp.start().
            if (sp.getString("sp_repeat_mp3","off").equals("one")){mp.setLooping(true);}else {mp.setLooping(false);}}else {if (!stopPolling){seekBar.setProgress(0);tvCurPosition.setText("00:00");IB_play.setImageResource(R.drawable.ic_new_play);stopPolling = true;
            // stopPolling is already true at this point, so this loop ends. playNext starts a new
            // one through play().
            if (sp.getString("sp_repeat_mp3","off").equals("all")){playNext();}
        }}}if (!stopPolling) {mHandler.postDelayed(Play_Track, 100);}}};
    /**
     * Shows the stored repeat mode and wires the play/pause, next, previous and repeat buttons; it
     * reads sp, so it runs after sp is assigned.
     */
    public void setActionsForNavigation(){
        switch (sp.getString("sp_repeat_mp3","off")){
            case "off":IB_repeat.setImageResource(R.drawable.ic_repeat);break;
            case "all":IB_repeat.setImageResource(R.drawable.ic_repeat_pressed);break;
            case "one":IB_repeat.setImageResource(R.drawable.ic_repeat_one);break;
        }
        // Toggles the current player; with no player yet it starts the first row instead.
        IB_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Resuming clears stopPolling and posts the loop again. Pressing play after a
                // track has ended calls start() on a completed player, which the MediaPlayer API
                // plays again from the beginning.
                if (mp!=null) {
                    // Setting stopPolling on pause stops the polling loop, so the seek bar and time
                    // freeze where playback stopped.
                    if (mp.isPlaying()){mp.pause();stopPolling = true;IB_play.setImageResource(R.drawable.ic_new_play);
                    }else{if (stopPolling){stopPolling = false;}mHandler.post(Play_Track);mp.start();IB_play.setImageResource(R.drawable.ic_new_pause);}
                }else{
                    // performItemClick with position 0 runs the row click listener above, so the
                    // first track plays from storage or its URL.
                    listView.performItemClick(null, 0, 0);
                }}
        });
        // Both buttons move one row through the list by clicking the neighbouring row, which goes
        // through the same play path as a user click.
        IB_next.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {playNext();}});
        IB_prev.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {playPrev();}});
        // Each tap moves the mode one step, off to all to one and back to off, saving it and
        // showing the matching icon; Play_Track reads the new value on its next tick.
        IB_repeat.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
            switch (sp.getString("sp_repeat_mp3","off")){
                case "off":IB_repeat.setImageResource(R.drawable.ic_repeat_pressed);editor.putString("sp_repeat_mp3","all").apply();break;
                case "all":IB_repeat.setImageResource(R.drawable.ic_repeat_one);editor.putString("sp_repeat_mp3","one").apply();break;
                case "one":IB_repeat.setImageResource(R.drawable.ic_repeat);editor.putString("sp_repeat_mp3","off").apply();break;
            }
        }});
    }
    /**
     * Advances from the checked row. For a list of 114 rows a checked row of 113 only shows the
     * last-track toast, while a checked row of 5 plays row 6, track 7. With no player it starts
     * row 0.
     */
    public void playNext() {
        if (mp!=null){int i = listView.getCheckedItemPosition();
            if (i == listView.getAdapter().getCount() - 1){Toast.makeText(getActivity(),getString(R.string.this_last_quran_audio),Toast.LENGTH_SHORT).show();
            }else{listView.performItemClick(null, i + 1, i + 1);listView.setItemChecked(i + 1, true);listView.setSelection(i + 1);}
        }else{listView.performItemClick(null, 0, 0);listView.setItemChecked(0, true);listView.setSelection(0);}
    }
    /**
     * Mirror of playNext: row 0 only shows the first-track toast, row 5 plays row 4, and with no
     * player row 0 starts.
     */
    public void playPrev() {
        if (mp!=null){int i = listView.getCheckedItemPosition();
            if (i == 0) {Toast.makeText(getActivity(), getString(R.string.this_first_quran_audio), Toast.LENGTH_SHORT).show();
            } else {listView.performItemClick(null, i - 1, i - 1);listView.setItemChecked(i - 1, true);listView.setSelection(i - 1);}
        } else {listView.performItemClick(null, 0, 0); listView.setItemChecked(0, true);listView.setSelection(0);}
    }
    /**
     * Builds 114 labels of the form number, spaces, "|", transliterated name, "|", translated
     * name, using entry k - 1 of both string arrays for label k, so each array needs at least 114
     * entries or an ArrayIndexOutOfBoundsException is thrown. Each line fetches both arrays from
     * the resources again.
     */
    public void addTitlesQuran(){
        // The number is padded to four characters before the bar, "1   | ", so the name columns
        // line up for one-digit numbers.
        titles.add("1   | "+getResources().getStringArray(R.array.names_surah_translite)[0]+" | "+getResources().getStringArray(R.array.names_surah_translate)[0]);
        titles.add("2   | "+getResources().getStringArray(R.array.names_surah_translite)[1]+" | "+getResources().getStringArray(R.array.names_surah_translate)[1]);
        titles.add("3   | "+getResources().getStringArray(R.array.names_surah_translite)[2]+" | "+getResources().getStringArray(R.array.names_surah_translate)[2]);
        titles.add("4   | "+getResources().getStringArray(R.array.names_surah_translite)[3]+" | "+getResources().getStringArray(R.array.names_surah_translate)[3]);
        titles.add("5   | "+getResources().getStringArray(R.array.names_surah_translite)[4]+" | "+getResources().getStringArray(R.array.names_surah_translate)[4]);
        titles.add("6   | "+getResources().getStringArray(R.array.names_surah_translite)[5]+" | "+getResources().getStringArray(R.array.names_surah_translate)[5]);
        titles.add("7   | "+getResources().getStringArray(R.array.names_surah_translite)[6]+" | "+getResources().getStringArray(R.array.names_surah_translate)[6]);
        titles.add("8   | "+getResources().getStringArray(R.array.names_surah_translite)[7]+" | "+getResources().getStringArray(R.array.names_surah_translate)[7]);
        titles.add("9   | "+getResources().getStringArray(R.array.names_surah_translite)[8]+" | "+getResources().getStringArray(R.array.names_surah_translate)[8]);
        // From 10 on the padding drops to two spaces, keeping the bar in the same column as for
        // one-digit numbers.
        titles.add("10  | "+getResources().getStringArray(R.array.names_surah_translite)[9]+" | "+getResources().getStringArray(R.array.names_surah_translate)[9]);
        titles.add("11  | "+getResources().getStringArray(R.array.names_surah_translite)[10]+" | "+getResources().getStringArray(R.array.names_surah_translate)[10]);
        titles.add("12  | "+getResources().getStringArray(R.array.names_surah_translite)[11]+" | "+getResources().getStringArray(R.array.names_surah_translate)[11]);
        titles.add("13  | "+getResources().getStringArray(R.array.names_surah_translite)[12]+" | "+getResources().getStringArray(R.array.names_surah_translate)[12]);
        titles.add("14  | "+getResources().getStringArray(R.array.names_surah_translite)[13]+" | "+getResources().getStringArray(R.array.names_surah_translate)[13]);
        titles.add("15  | "+getResources().getStringArray(R.array.names_surah_translite)[14]+" | "+getResources().getStringArray(R.array.names_surah_translate)[14]);
        titles.add("16  | "+getResources().getStringArray(R.array.names_surah_translite)[15]+" | "+getResources().getStringArray(R.array.names_surah_translate)[15]);
        titles.add("17  | "+getResources().getStringArray(R.array.names_surah_translite)[16]+" | "+getResources().getStringArray(R.array.names_surah_translate)[16]);
        titles.add("18  | "+getResources().getStringArray(R.array.names_surah_translite)[17]+" | "+getResources().getStringArray(R.array.names_surah_translate)[17]);
        titles.add("19  | "+getResources().getStringArray(R.array.names_surah_translite)[18]+" | "+getResources().getStringArray(R.array.names_surah_translate)[18]);
        titles.add("20  | "+getResources().getStringArray(R.array.names_surah_translite)[19]+" | "+getResources().getStringArray(R.array.names_surah_translate)[19]);
        titles.add("21  | "+getResources().getStringArray(R.array.names_surah_translite)[20]+" | "+getResources().getStringArray(R.array.names_surah_translate)[20]);
        titles.add("22  | "+getResources().getStringArray(R.array.names_surah_translite)[21]+" | "+getResources().getStringArray(R.array.names_surah_translate)[21]);
        titles.add("23  | "+getResources().getStringArray(R.array.names_surah_translite)[22]+" | "+getResources().getStringArray(R.array.names_surah_translate)[22]);
        titles.add("24  | "+getResources().getStringArray(R.array.names_surah_translite)[23]+" | "+getResources().getStringArray(R.array.names_surah_translate)[23]);
        titles.add("25  | "+getResources().getStringArray(R.array.names_surah_translite)[24]+" | "+getResources().getStringArray(R.array.names_surah_translate)[24]);
        titles.add("26  | "+getResources().getStringArray(R.array.names_surah_translite)[25]+" | "+getResources().getStringArray(R.array.names_surah_translate)[25]);
        titles.add("27  | "+getResources().getStringArray(R.array.names_surah_translite)[26]+" | "+getResources().getStringArray(R.array.names_surah_translate)[26]);
        titles.add("28  | "+getResources().getStringArray(R.array.names_surah_translite)[27]+" | "+getResources().getStringArray(R.array.names_surah_translate)[27]);
        titles.add("29  | "+getResources().getStringArray(R.array.names_surah_translite)[28]+" | "+getResources().getStringArray(R.array.names_surah_translate)[28]);
        titles.add("30  | "+getResources().getStringArray(R.array.names_surah_translite)[29]+" | "+getResources().getStringArray(R.array.names_surah_translate)[29]);
        titles.add("31  | "+getResources().getStringArray(R.array.names_surah_translite)[30]+" | "+getResources().getStringArray(R.array.names_surah_translate)[30]);
        titles.add("32  | "+getResources().getStringArray(R.array.names_surah_translite)[31]+" | "+getResources().getStringArray(R.array.names_surah_translate)[31]);
        titles.add("33  | "+getResources().getStringArray(R.array.names_surah_translite)[32]+" | "+getResources().getStringArray(R.array.names_surah_translate)[32]);
        titles.add("34  | "+getResources().getStringArray(R.array.names_surah_translite)[33]+" | "+getResources().getStringArray(R.array.names_surah_translate)[33]);
        titles.add("35  | "+getResources().getStringArray(R.array.names_surah_translite)[34]+" | "+getResources().getStringArray(R.array.names_surah_translate)[34]);
        titles.add("36  | "+getResources().getStringArray(R.array.names_surah_translite)[35]+" | "+getResources().getStringArray(R.array.names_surah_translate)[35]);
        titles.add("37  | "+getResources().getStringArray(R.array.names_surah_translite)[36]+" | "+getResources().getStringArray(R.array.names_surah_translate)[36]);
        titles.add("38  | "+getResources().getStringArray(R.array.names_surah_translite)[37]+" | "+getResources().getStringArray(R.array.names_surah_translate)[37]);
        titles.add("39  | "+getResources().getStringArray(R.array.names_surah_translite)[38]+" | "+getResources().getStringArray(R.array.names_surah_translate)[38]);
        titles.add("40  | "+getResources().getStringArray(R.array.names_surah_translite)[39]+" | "+getResources().getStringArray(R.array.names_surah_translate)[39]);
        titles.add("41  | "+getResources().getStringArray(R.array.names_surah_translite)[40]+" | "+getResources().getStringArray(R.array.names_surah_translate)[40]);
        titles.add("42  | "+getResources().getStringArray(R.array.names_surah_translite)[41]+" | "+getResources().getStringArray(R.array.names_surah_translate)[41]);
        titles.add("43  | "+getResources().getStringArray(R.array.names_surah_translite)[42]+" | "+getResources().getStringArray(R.array.names_surah_translate)[42]);
        titles.add("44  | "+getResources().getStringArray(R.array.names_surah_translite)[43]+" | "+getResources().getStringArray(R.array.names_surah_translate)[43]);
        titles.add("45  | "+getResources().getStringArray(R.array.names_surah_translite)[44]+" | "+getResources().getStringArray(R.array.names_surah_translate)[44]);
        titles.add("46  | "+getResources().getStringArray(R.array.names_surah_translite)[45]+" | "+getResources().getStringArray(R.array.names_surah_translate)[45]);
        titles.add("47  | "+getResources().getStringArray(R.array.names_surah_translite)[46]+" | "+getResources().getStringArray(R.array.names_surah_translate)[46]);
        titles.add("48  | "+getResources().getStringArray(R.array.names_surah_translite)[47]+" | "+getResources().getStringArray(R.array.names_surah_translate)[47]);
        titles.add("49  | "+getResources().getStringArray(R.array.names_surah_translite)[48]+" | "+getResources().getStringArray(R.array.names_surah_translate)[48]);
        titles.add("50  | "+getResources().getStringArray(R.array.names_surah_translite)[49]+" | "+getResources().getStringArray(R.array.names_surah_translate)[49]);
        titles.add("51  | "+getResources().getStringArray(R.array.names_surah_translite)[50]+" | "+getResources().getStringArray(R.array.names_surah_translate)[50]);
        titles.add("52  | "+getResources().getStringArray(R.array.names_surah_translite)[51]+" | "+getResources().getStringArray(R.array.names_surah_translate)[51]);
        titles.add("53  | "+getResources().getStringArray(R.array.names_surah_translite)[52]+" | "+getResources().getStringArray(R.array.names_surah_translate)[52]);
        titles.add("54  | "+getResources().getStringArray(R.array.names_surah_translite)[53]+" | "+getResources().getStringArray(R.array.names_surah_translate)[53]);
        titles.add("55  | "+getResources().getStringArray(R.array.names_surah_translite)[54]+" | "+getResources().getStringArray(R.array.names_surah_translate)[54]);
        titles.add("56  | "+getResources().getStringArray(R.array.names_surah_translite)[55]+" | "+getResources().getStringArray(R.array.names_surah_translate)[55]);
        titles.add("57  | "+getResources().getStringArray(R.array.names_surah_translite)[56]+" | "+getResources().getStringArray(R.array.names_surah_translate)[56]);
        titles.add("58  | "+getResources().getStringArray(R.array.names_surah_translite)[57]+" | "+getResources().getStringArray(R.array.names_surah_translate)[57]);
        titles.add("59  | "+getResources().getStringArray(R.array.names_surah_translite)[58]+" | "+getResources().getStringArray(R.array.names_surah_translate)[58]);
        titles.add("60  | "+getResources().getStringArray(R.array.names_surah_translite)[59]+" | "+getResources().getStringArray(R.array.names_surah_translate)[59]);
        titles.add("61  | "+getResources().getStringArray(R.array.names_surah_translite)[60]+" | "+getResources().getStringArray(R.array.names_surah_translate)[60]);
        titles.add("62  | "+getResources().getStringArray(R.array.names_surah_translite)[61]+" | "+getResources().getStringArray(R.array.names_surah_translate)[61]);
        titles.add("63  | "+getResources().getStringArray(R.array.names_surah_translite)[62]+" | "+getResources().getStringArray(R.array.names_surah_translate)[62]);
        titles.add("64  | "+getResources().getStringArray(R.array.names_surah_translite)[63]+" | "+getResources().getStringArray(R.array.names_surah_translate)[63]);
        titles.add("65  | "+getResources().getStringArray(R.array.names_surah_translite)[64]+" | "+getResources().getStringArray(R.array.names_surah_translate)[64]);
        titles.add("66  | "+getResources().getStringArray(R.array.names_surah_translite)[65]+" | "+getResources().getStringArray(R.array.names_surah_translate)[65]);
        titles.add("67  | "+getResources().getStringArray(R.array.names_surah_translite)[66]+" | "+getResources().getStringArray(R.array.names_surah_translate)[66]);
        titles.add("68  | "+getResources().getStringArray(R.array.names_surah_translite)[67]+" | "+getResources().getStringArray(R.array.names_surah_translate)[67]);
        titles.add("69  | "+getResources().getStringArray(R.array.names_surah_translite)[68]+" | "+getResources().getStringArray(R.array.names_surah_translate)[68]);
        titles.add("70  | "+getResources().getStringArray(R.array.names_surah_translite)[69]+" | "+getResources().getStringArray(R.array.names_surah_translate)[69]);
        titles.add("71  | "+getResources().getStringArray(R.array.names_surah_translite)[70]+" | "+getResources().getStringArray(R.array.names_surah_translate)[70]);
        titles.add("72  | "+getResources().getStringArray(R.array.names_surah_translite)[71]+" | "+getResources().getStringArray(R.array.names_surah_translate)[71]);
        titles.add("73  | "+getResources().getStringArray(R.array.names_surah_translite)[72]+" | "+getResources().getStringArray(R.array.names_surah_translate)[72]);
        titles.add("74  | "+getResources().getStringArray(R.array.names_surah_translite)[73]+" | "+getResources().getStringArray(R.array.names_surah_translate)[73]);
        titles.add("75  | "+getResources().getStringArray(R.array.names_surah_translite)[74]+" | "+getResources().getStringArray(R.array.names_surah_translate)[74]);
        titles.add("76  | "+getResources().getStringArray(R.array.names_surah_translite)[75]+" | "+getResources().getStringArray(R.array.names_surah_translate)[75]);
        titles.add("77  | "+getResources().getStringArray(R.array.names_surah_translite)[76]+" | "+getResources().getStringArray(R.array.names_surah_translate)[76]);
        titles.add("78  | "+getResources().getStringArray(R.array.names_surah_translite)[77]+" | "+getResources().getStringArray(R.array.names_surah_translate)[77]);
        titles.add("79  | "+getResources().getStringArray(R.array.names_surah_translite)[78]+" | "+getResources().getStringArray(R.array.names_surah_translate)[78]);
        titles.add("80  | "+getResources().getStringArray(R.array.names_surah_translite)[79]+" | "+getResources().getStringArray(R.array.names_surah_translate)[79]);
        titles.add("81  | "+getResources().getStringArray(R.array.names_surah_translite)[80]+" | "+getResources().getStringArray(R.array.names_surah_translate)[80]);
        titles.add("82  | "+getResources().getStringArray(R.array.names_surah_translite)[81]+" | "+getResources().getStringArray(R.array.names_surah_translate)[81]);
        titles.add("83  | "+getResources().getStringArray(R.array.names_surah_translite)[82]+" | "+getResources().getStringArray(R.array.names_surah_translate)[82]);
        titles.add("84  | "+getResources().getStringArray(R.array.names_surah_translite)[83]+" | "+getResources().getStringArray(R.array.names_surah_translate)[83]);
        titles.add("85  | "+getResources().getStringArray(R.array.names_surah_translite)[84]+" | "+getResources().getStringArray(R.array.names_surah_translate)[84]);
        titles.add("86  | "+getResources().getStringArray(R.array.names_surah_translite)[85]+" | "+getResources().getStringArray(R.array.names_surah_translate)[85]);
        titles.add("87  | "+getResources().getStringArray(R.array.names_surah_translite)[86]+" | "+getResources().getStringArray(R.array.names_surah_translate)[86]);
        titles.add("88  | "+getResources().getStringArray(R.array.names_surah_translite)[87]+" | "+getResources().getStringArray(R.array.names_surah_translate)[87]);
        titles.add("89  | "+getResources().getStringArray(R.array.names_surah_translite)[88]+" | "+getResources().getStringArray(R.array.names_surah_translate)[88]);
        titles.add("90  | "+getResources().getStringArray(R.array.names_surah_translite)[89]+" | "+getResources().getStringArray(R.array.names_surah_translate)[89]);
        titles.add("91  | "+getResources().getStringArray(R.array.names_surah_translite)[90]+" | "+getResources().getStringArray(R.array.names_surah_translate)[90]);
        titles.add("92  | "+getResources().getStringArray(R.array.names_surah_translite)[91]+" | "+getResources().getStringArray(R.array.names_surah_translate)[91]);
        titles.add("93  | "+getResources().getStringArray(R.array.names_surah_translite)[92]+" | "+getResources().getStringArray(R.array.names_surah_translate)[92]);
        titles.add("94  | "+getResources().getStringArray(R.array.names_surah_translite)[93]+" | "+getResources().getStringArray(R.array.names_surah_translate)[93]);
        titles.add("95  | "+getResources().getStringArray(R.array.names_surah_translite)[94]+" | "+getResources().getStringArray(R.array.names_surah_translate)[94]);
        titles.add("96  | "+getResources().getStringArray(R.array.names_surah_translite)[95]+" | "+getResources().getStringArray(R.array.names_surah_translate)[95]);
        titles.add("97  | "+getResources().getStringArray(R.array.names_surah_translite)[96]+" | "+getResources().getStringArray(R.array.names_surah_translate)[96]);
        titles.add("98  | "+getResources().getStringArray(R.array.names_surah_translite)[97]+" | "+getResources().getStringArray(R.array.names_surah_translate)[97]);
        titles.add("99  | "+getResources().getStringArray(R.array.names_surah_translite)[98]+" | "+getResources().getStringArray(R.array.names_surah_translate)[98]);
        // From 100 on only one space is left, the last width step of the padding.
        titles.add("100 | "+getResources().getStringArray(R.array.names_surah_translite)[99]+" | "+getResources().getStringArray(R.array.names_surah_translate)[99]);
        titles.add("101 | "+getResources().getStringArray(R.array.names_surah_translite)[100]+" | "+getResources().getStringArray(R.array.names_surah_translate)[100]);
        titles.add("102 | "+getResources().getStringArray(R.array.names_surah_translite)[101]+" | "+getResources().getStringArray(R.array.names_surah_translate)[101]);
        titles.add("103 | "+getResources().getStringArray(R.array.names_surah_translite)[102]+" | "+getResources().getStringArray(R.array.names_surah_translate)[102]);
        titles.add("104 | "+getResources().getStringArray(R.array.names_surah_translite)[103]+" | "+getResources().getStringArray(R.array.names_surah_translate)[103]);
        titles.add("105 | "+getResources().getStringArray(R.array.names_surah_translite)[104]+" | "+getResources().getStringArray(R.array.names_surah_translate)[104]);
        titles.add("106 | "+getResources().getStringArray(R.array.names_surah_translite)[105]+" | "+getResources().getStringArray(R.array.names_surah_translate)[105]);
        titles.add("107 | "+getResources().getStringArray(R.array.names_surah_translite)[106]+" | "+getResources().getStringArray(R.array.names_surah_translate)[106]);
        titles.add("108 | "+getResources().getStringArray(R.array.names_surah_translite)[107]+" | "+getResources().getStringArray(R.array.names_surah_translate)[107]);
        titles.add("109 | "+getResources().getStringArray(R.array.names_surah_translite)[108]+" | "+getResources().getStringArray(R.array.names_surah_translate)[108]);
        titles.add("110 | "+getResources().getStringArray(R.array.names_surah_translite)[109]+" | "+getResources().getStringArray(R.array.names_surah_translate)[109]);
        titles.add("111 | "+getResources().getStringArray(R.array.names_surah_translite)[110]+" | "+getResources().getStringArray(R.array.names_surah_translate)[110]);
        titles.add("112 | "+getResources().getStringArray(R.array.names_surah_translite)[111]+" | "+getResources().getStringArray(R.array.names_surah_translate)[111]);
        titles.add("113 | "+getResources().getStringArray(R.array.names_surah_translite)[112]+" | "+getResources().getStringArray(R.array.names_surah_translate)[112]);
        titles.add("114 | "+getResources().getStringArray(R.array.names_surah_translite)[113]+" | "+getResources().getStringArray(R.array.names_surah_translate)[113]);
    }
    /**
     * Maps a reciter position to its URL asset and replaces FilesQuran with that asset's lines.
     * There are 63 cases, 0 to 62; any other value leaves FilesQuran as it was, so the previous
     * list stays in use.
     */
    public void getChtecs(int i){
        switch (i){
            case 0:FilesQuran = getAssetsFile("abdulmun3im_abdulmubdi2.txt");break;
            case 1:FilesQuran = getAssetsFile("abdulazeez_al-ahmad.txt");break;
            case 2:FilesQuran = getAssetsFile("thubaity.txt");break;
            case 3:FilesQuran = getAssetsFile("abdulbaset_mujawwad.txt");break;
            case 4:FilesQuran = getAssetsFile("abdul_basit_murattal.txt");break;
            case 5:FilesQuran = getAssetsFile("abdulkareem_al_hazmi.txt");break;
            case 6:FilesQuran = getAssetsFile("abdul_muhsin_alqasim.txt");break;
            case 7:FilesQuran = getAssetsFile("abdul_wadood_haneef_rare.txt");break;
            case 8:FilesQuran = getAssetsFile("abdullaah_alee_jaabir_studio.txt");break;
            case 9:FilesQuran = getAssetsFile("abdullaah_alee_jaabir.txt");break;
            case 10:FilesQuran = getAssetsFile("abdullaah_3awwaad_al-juhaynee.txt");break;
            case 11:FilesQuran = getAssetsFile("abdullaah_basfar.txt");break;
            case 12:FilesQuran = getAssetsFile("khayat.txt");break;
            case 13:FilesQuran = getAssetsFile("abdullah_matroud.txt");break;
            case 14:FilesQuran = getAssetsFile("abdurrahmaan_as-sudays.txt");break;
            case 15:FilesQuran = getAssetsFile("abdurrashid_sufi.txt");break;
            case 16:FilesQuran = getAssetsFile("abdulrazaq_bin_abtan_al_dulaimi.txt");break;
            case 17:FilesQuran = getAssetsFile("abu_bakr_ash-shatri_tarawee7.txt");break;
            case 18:FilesQuran = getAssetsFile("adel_kalbani.txt");break;
            case 19:FilesQuran = getAssetsFile("ahmad_nauina.txt");break;
            case 20:FilesQuran = getAssetsFile("ahmed_ibn_3ali_al-3ajamy.txt");break;
            case 21:FilesQuran = getAssetsFile("akram_al_alaqmi.txt");break;
            case 22:FilesQuran = getAssetsFile("alhusaynee_al3azazee_with_children.txt");break;
            case 23:FilesQuran = getAssetsFile("huthayfi.txt");break;
            case 24:FilesQuran = getAssetsFile("ali_hajjaj_alsouasi.txt");break;
            case 25:FilesQuran = getAssetsFile("aziz_alili.txt");break;
            case 26:FilesQuran = getAssetsFile("fares.txt");break;
            case 27:FilesQuran = getAssetsFile("hamad_sinan.txt");break;
            case 28:FilesQuran = getAssetsFile("rifai.txt");break;
            case 29:FilesQuran = getAssetsFile("hatem_farid.txt");break;
            case 30:FilesQuran = getAssetsFile("ibrahim_al_akhdar.txt");break;
            case 31:FilesQuran = getAssetsFile("imad_zuhair_hafez.txt");break;
            case 32:FilesQuran = getAssetsFile("khaalid_al-qahtaanee.txt");break;
            case 33:FilesQuran = getAssetsFile("maher_256.txt");break;
            case 34:FilesQuran = getAssetsFile("mahmood_ali_albana.txt");break;
            case 35:FilesQuran = getAssetsFile("mahmood_khaleel_al-husaree_iza3a.txt");break;
            case 36:FilesQuran = getAssetsFile("masjid_quba_1434.txt");break;
            case 37:FilesQuran = getAssetsFile("mishaari_raashid_al_3afaasee.txt");break;
            case 38:FilesQuran = getAssetsFile("mohammad_altablawi.txt");break;
            case 39:FilesQuran = getAssetsFile("mohammad_ismaeel_almuqaddim.txt");break;
            case 40:FilesQuran = getAssetsFile("mostafa_ismaeel.txt");break;
            case 41:FilesQuran = getAssetsFile("muhammad_abdulkareem.txt");break;
            case 42:FilesQuran = getAssetsFile("muhammad_ayyoob_hq.txt");break;
            case 43:FilesQuran = getAssetsFile("mu7ammad_7assan.txt");break;
            case 44:FilesQuran = getAssetsFile("muhammad_jibreel.txt");break;
            case 45:FilesQuran = getAssetsFile("muhammad_siddeeq_al-minshaawee.txt");break;
            case 46:FilesQuran = getAssetsFile("minshawi_mujawwad.txt");break;
            case 47:FilesQuran = getAssetsFile("muhammad_patel.txt");break;
            case 48:FilesQuran = getAssetsFile("muhammad_alhaidan.txt");break;
            case 49:FilesQuran = getAssetsFile("mehysni.txt");break;
            case 50:FilesQuran = getAssetsFile("mustafa_al3azzawi.txt");break;
            case 51:FilesQuran = getAssetsFile("nabil_rifa3i.txt");break;
            case 52:FilesQuran = getAssetsFile("nasser_bin_ali_alqatami.txt");break;
            case 53:FilesQuran = getAssetsFile("sa3ood_al-shuraym.txt");break;
            case 54:FilesQuran = getAssetsFile("sa3d_al-ghaamidi.txt");break;
            case 55:FilesQuran = getAssetsFile("sadaqat_ali.txt");break;
            case 56:FilesQuran = getAssetsFile("sahl_yaaseen.txt");break;
            case 57:FilesQuran = getAssetsFile("salah_alhashim.txt");break;
            case 58:FilesQuran = getAssetsFile("salaah_bukhaatir.txt");break;
            case 59:FilesQuran = getAssetsFile("salahbudair.txt");break;
            case 60:FilesQuran = getAssetsFile("tawfeeq_bin_saeed-as-sawaaigh.txt");break;
            case 61:FilesQuran = getAssetsFile("wadee_hammadi_al-yamani.txt");break;
            case 62:FilesQuran = getAssetsFile("yasser_ad-dussary.txt");break;
        }
    }
    /**
     * Returns the asset's lines in order, one entry per line without line endings. With no
     * activity it returns an empty list; on an IOException it returns the lines read so far, which
     * is empty when the asset cannot be opened.
     */
    public List<String> getAssetsFile(String f) {
        if (getActivity() == null){return new ArrayList<>();}
        List<String> lines = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // InputStreamReader without a charset uses the platform default, which on Android is
            // UTF-8.
            reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(f)));
            String str;
            while ((str = reader.readLine()) != null) {
                lines.add(str);
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }finally {
            // The reader is closed in finally so the asset stream is released on both the success
            // and the failure path; a failing close is only printed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lines;
    }
    @Override
    public void download(int idSura, ImageView button, String downloadPath) {
        if (getActivity() == null){return;}
        // Without storage permission the request path runs instead and no dialog opens; the result
        // is only logged, so the user taps download again once it has been granted.
        if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_download_image, null);AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        final TextView tvSavePath = (TextView) layout.findViewById(R.id.tvSavePath);Button bChangeSavePath = (Button) layout.findViewById(R.id.bChangeSavePath);Button bDownload = (Button) layout.findViewById(R.id.bSave);
            bDownload.setText(getString(R.string.download_surah_number) + idSura);tvSavePath.setText(getString(R.string.save_path) + " " + FileDownloadUtils.getDefaultSaveRootPath());
        // The chosen folder becomes FileDownloadUtils' default save root for every later path,
        // including the one the row click handler checks, so tracks saved under the old root are
        // no longer found there.
        bChangeSavePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogProperties properties = new DialogProperties();properties.selection_mode = DialogConfigs.SINGLE_MODE;properties.selection_type = DialogConfigs.DIR_SELECT;
                properties.root = new File(DialogConfigs.DEFAULT_DIR);properties.extensions = null;dialog = new FilePickerDialog(getActivity(), properties);
                dialog.setDialogSelectionListener(new DialogSelectionListener() {@Override public void onSelectedFilePaths(String[] files) {
                    // An empty selection keeps the current root and only shows a toast; otherwise
                    // the first selected path is used, and single mode allows no more than one.
                    if (files.length==0)
                    {Toast.makeText(getActivity(), getString(R.string.no_select_folder), Toast.LENGTH_LONG).show();
                    }else{FileDownloadUtils.setDefaultSaveRootPath(files[0]);tvSavePath.setText(getString(R.string.save_path) + " " + files[0]);}
                }});dialog.show();
            }
        });
        // Each tap starts a new task for this track with its own progress dialog; the dialog
        // cannot be dismissed by touch, only by the cancel button or a listener callback.
        bDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIcon(android.R.drawable.stat_sys_upload);progressDialog.setTitle(getString(R.string.downloading));progressDialog.setMessage(getString(R.string.downloading_surah_number) + idSura);
                // The max of 100 is a placeholder; the progress callback replaces it with the
                // total size in bytes.
                progressDialog.setCancelable(false);progressDialog.setIndeterminate(false);progressDialog.setMax(100);
                    // pauseAll pauses every FileDownloader task, not just this one, and
                    // clearAllTaskData then clears the stored task data; the pause also reaches
                    // the paused() callback below.
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FileDownloader.getImpl().pauseAll();
                            FileDownloader.getImpl().clearAllTaskData();
                        }
                    });
                    // Posts a notification that the download started; it uses the same id as the
                    // later ones, so the result notification replaces it.
                    notifyMsg(getString(R.string.downloading), getString(R.string.downloading_surah_number) + idSura, android.R.drawable.stat_sys_upload, BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_upload), null);
                progressDialog.show();
                        // The target path is built when the tap happens, from the current save
                        // root and reciter index.
                        FileDownloader.getImpl().create(FilesQuran.get(idSura- 1))
                                .setPath(FileDownloadUtils.getDefaultSaveRootPath() + audioActivity.sp.getInt(SP_QURAN_CHTEC, 1) + "surah" + idSura + ".mp3")
                                .setListener(new FileDownloadListener() {
                                    @Override
                                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {}
                                    @Override
                                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {progressDialog.setMax(totalBytes);progressDialog.setProgress(soFarBytes);}
                                    @Override
                                    protected void completed(BaseDownloadTask task) {
                                        // Once the user has left the screen there is no activity
                                        // to show the result in.
                                        if (getActivity() == null){return;}
                                        // The path is built again from the current root and
                                        // reciter index, so it names the written file only when
                                        // neither changed while the download ran.
                                        File file = new File(FileDownloadUtils.getDefaultSaveRootPath() + audioActivity.sp.getInt(SP_QURAN_CHTEC, 1) + "surah" + idSura + ".mp3");Intent intent = new Intent(Intent.ACTION_VIEW);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".com.apps.iman.imuslim.provider", file), "audio/*");intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }else{intent.setDataAndType(Uri.fromFile(file), "audio/*");}
                                        // Request code 0 with FLAG_CANCEL_CURRENT cancels the
                                        // pending intent of any earlier completion, so only the
                                        // newest success notification opens its file.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                        Toast.makeText(getActivity(), getString(R.string.downloading_success), Toast.LENGTH_SHORT).show();
                                        notifyMsg(getString(R.string.downloading_success), null, android.R.drawable.ic_media_play, null, pendingIntent);
                                        // The ImageView passed in by the adapter switches to the
                                        // downloaded icon; it is only changed here, on success.
                                        progressDialog.dismiss();button.setImageResource(R.drawable.ic_downloaded);

                                    }
                                    @Override
                                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {if (getActivity() == null){return;}progressDialog.dismiss();notifyMsg(getString(R.string.downloading_paused), null, android.R.drawable.stat_notify_error, null, null);}
                                    @Override
                                    protected void error(BaseDownloadTask task, Throwable e) {if (getActivity() == null){return;}Toast.makeText(getActivity(), getString(R.string.downloading_error)+":"+e.getMessage(), Toast.LENGTH_LONG).show();progressDialog.dismiss();notifyMsg(getString(R.string.downloading_error), e.getMessage(), android.R.drawable.stat_notify_error, null, null);}
                                    @Override
                                    protected void warn(BaseDownloadTask task) {}
                                    @Override
                                    protected void blockComplete(BaseDownloadTask task) {}
                                    @Override
                                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {}
                                    @Override
                                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {}
                                    @Override
                                    protected void started(BaseDownloadTask task) {}
                                }).start();
            }
        });
        // The OK button only closes this dialog; a download already started keeps running and
        // reports through its own progress dialog and notifications.
        alertDialogBuilderUserInput.setView(layout);alertDialogBuilderUserInput.setCancelable(false).setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}});
            AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();alertDialogAndroid.show();
        } else {setPermission();}
    }
    /**
     * Request code 112 ties the permission request made in makeRequest to this callback, which
     * only logs whether the first result was granted; an empty result counts as not granted.
     */
    private static final int RC_WRITE_PERMISSION = 112;@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {switch (requestCode) {case RC_WRITE_PERMISSION:if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {Log.d("Разрешение", " Дано пользователем");} else {Log.d("Разрешение", " Не дано пользователем");}}}
    /**
     * When Android says a rationale should be shown, an explanation dialog comes first and its OK
     * button makes the request; otherwise the request is made at once. With the permission already
     * granted nothing happens.
     */
    void setPermission(){if (getActivity()==null){return;}if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        Log.e("Разрешение", "Отказано");if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)) {AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());alertDialog.setMessage(getString(R.string.require_permission)).setTitle(getString(R.string.permission));
            alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialogI, int which) {makeRequest();}});AlertDialog dialog = alertDialog.create();dialog.show();
        }else {makeRequest();}}}
    /**
     * The request goes through ActivityCompat with the hosting activity and request code 112.
     */
    void makeRequest(){if (getActivity()==null){return;}ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},RC_WRITE_PERMISSION);}
    /**
     * Builds an auto-cancelling notification on channel "1"; text, large icon and tap action are
     * set only when given, so null leaves each one out. From Android O a notification on a channel
     * that does not exist is not shown.
     */
    private void notifyMsg(String title, String msg, int logo, Bitmap largeIcon, PendingIntent pendingIntent) {
        if (getActivity()==null){return;}
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity(), "1");mBuilder.setContentTitle(title).setSmallIcon(logo).setAutoCancel(true);if (msg != null){mBuilder.setContentText(msg);}if (largeIcon != null){mBuilder.setLargeIcon(largeIcon);}if (pendingIntent != null){mBuilder.setContentIntent(pendingIntent);}
        // Every notification uses id 1, so each call replaces the previous one rather than adding
        // another.
        if (notificationManager != null) {notificationManager.notify(1, mBuilder.build());}
    }
}

/*
 * Shows a list of image URLs as swipeable pages, with a thumbnail Gallery kept on the same index,
 * and lets the user star, save or share the image on screen. onCreate builds urlsImages either
 * from the favImages preference set or by parsing an XML file in the app's files directory, then
 * initialize wires the pager and gallery to that one list. positionImage is the shared cursor: the
 * pager listener moves it and every menu action reads the URL at that index. Saving and sharing
 * need write-storage permission first. They use Picasso's bitmap when it is ready at once,
 * otherwise download the URL with FileDownloader, then open the file through a notification or a
 * share chooser.
 */
package com.apps.iman.imuslim.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.adapters.galleryAdapter;
import com.apps.iman.imuslim.adapters.pagerAdapter;
import com.apps.iman.imuslim.xml.photosXmlParser;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Expects the extras position, title and nameFile; nameFile either equals favorites or names a
 * file under getFilesDir that holds the photo XML.
 */
public class fullImage extends AppCompatActivity {

    /**
     * Assigned in initialize and read by the pager listener.
     */
    Gallery gallery;

    /**
     * Index into urlsImages of the page on screen; it starts from the position extra and follows
     * every page selection, so star, save and share all act on it.
     */
    int positionImage;
    String title;
    /**
     * Either the literal favorites or a file name relative to getFilesDir; it chooses where
     * onCreate takes urlsImages from.
     */
    String nameFile;

    /**
     * Snapshot of the favImages preference taken in onCreate; in favorites mode urlsImages is
     * copied from it, so starring or unstarring later does not add or remove pages.
     */
    List<String> favList;
    /**
     * Image URLs in page order; the pager and gallery adapters both receive this same list, so an
     * index means the same image in both.
     */
    List<String> urlsImages = new ArrayList<>();

    /**
     * Replaced with a new picker each time the change-path button is pressed.
     */
    FilePickerDialog dialog;
    /**
     * Filled by the Picasso target in save and share; each action resets it to null before
     * loading, so a bitmap left from an earlier image is never written under a new name.
     */
    Bitmap saveAndShareBitmap = null;

    Toolbar toolbar;

    /**
     * The star menu item; assigned in onCreateOptionsMenu and read again by the pager listener to
     * refresh the star after each swipe.
     */
    MenuItem favItem;

    SharedPreferences preferences;
    /**
     * Held for the activity's life; each favorite toggle writes through it with apply.
     */
    SharedPreferences.Editor preferencesEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullimage);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        if(toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_backpace);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
           }
        // The set returned by getStringSet must not be modified, so it is copied; the list order
        // follows HashSet iteration, not the order in which images were starred.
        favList = new ArrayList<>(preferences.getStringSet("favImages", new HashSet<>()));
        Intent intent = getIntent();
        // Falls back to 1, the second image, when the caller sends no position.
        positionImage = intent.getIntExtra("position", 1);
        title = intent.getStringExtra("title");
        nameFile = intent.getStringExtra("nameFile");
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        // Favorites mode shows the stored URLs directly and reads no file.
        if(nameFile.equals("favorites")) {
            urlsImages = new ArrayList<>(favList);
            initialize();
        } else {
            // The path is getFilesDir plus a separator plus nameFile, so nameFile must be a bare
            // name or a path relative to that directory.
            File file = new File(this.getFilesDir().getAbsolutePath() + File.separator + nameFile);
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            }
            // If the file was missing, the stream is null and parsing ends in the catch.
            // urlsImages then keeps the empty list from its initializer, and the screen closes
            // below.
            try{
                photosXmlParser parser = new photosXmlParser();
                // A parse error also skips this assignment and leaves the empty initial list in
                // place.
                urlsImages = parser.parse(inputStream);
            }
            catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            } finally {
                if(inputStream!=null) {
                    try {
                        inputStream.close();
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs in finally so the pager and gallery get adapters even after a read or parse
                // error; an empty list just gives empty adapters before the check below closes the
                // screen.
                initialize();
            }
            // With no image to show, the star, save and share would have nothing to act on.
            if (urlsImages.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Не удалось открыть фотографии", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void initialize() {
        // Final so the gallery click listener below can move the pager.
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        if(viewPager != null) {
            viewPager.setAdapter(new pagerAdapter(fullImage.this, urlsImages));
            // The current item is set before the listener is added, so this first jump fires no
            // onPageSelected, which would otherwise reach gallery before it is assigned below and
            // favItem before the menu exists.
            viewPager.setCurrentItem(positionImage);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Same SDK check as the one guarding the gallery assignment, so gallery is
                    // only touched when it could have been set.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        gallery.setSelection(position);
                    }
                    positionImage = position;
                    // Refreshes the star for the newly shown URL so its checked state matches the
                    // stored favorites.
                    isFav(favItem);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            gallery = (Gallery) findViewById(R.id.gallery);
            if(gallery != null) {
                // Given the same list as the pager, so gallery positions and page indexes line up
                // one to one.
                gallery.setAdapter(new galleryAdapter(fullImage.this, urlsImages));
                gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(viewPager != null) {
                            // When the tapped position differs from the current page, the pager
                            // fires onPageSelected, which updates positionImage and the star.
                            viewPager.setCurrentItem(position);
                        }
                    }
                });
                // Highlights the thumbnail for the starting page, since the pager's first jump
                // raised no page event.
                gallery.setSelection(positionImage);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Reads the stored favImages set fresh on each call and sets both the icon and the checked
     * flag from it; onOptionsItemSelected relies on that flag to choose between add and remove.
     * positionImage has to be a valid index into urlsImages here.
     */
    public void isFav(MenuItem item) {
            Set<String> favImages = new HashSet<>(preferences.getStringSet("favImages", new HashSet<>()));

            if (favImages.contains(urlsImages.get(positionImage))) {
                item.setIcon(android.R.drawable.btn_star_big_on);
                item.setChecked(true);
            } else {
                item.setIcon(android.R.drawable.btn_star_big_off);
                item.setChecked(false);
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fullimage_menu, menu);
        // Kept in a field so page changes can update the star later.
        favItem = menu.findItem(R.id.addFavorite);

        // Sets the star for the starting image as soon as the menu exists.
        isFav(favItem);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.addFavorite:
                // Copied because the stored set must not be changed in place; the copy is edited
                // and written back whole.
                Set<String> favImages = new HashSet<>(preferences.getStringSet("favImages", new HashSet<>()));

                // The checked flag, kept by isFav and by this branch, picks the action: unchecked
                // adds the current URL, checked removes it. Adding a URL that is already present,
                // or removing an absent one, leaves the set as it was.
                if(!item.isChecked()) {
                    favImages.add(urlsImages.get(positionImage));
                    item.setChecked(true);
                    item.setIcon(android.R.drawable.btn_star_big_on);
                } else {
                    favImages.remove(urlsImages.get(positionImage));
                    item.setChecked(false);
                    item.setIcon(android.R.drawable.btn_star_big_off);
                }

                // A fresh set instance is stored; apply updates the in-memory preferences at once,
                // so the next isFav call already sees the change.
                preferencesEditor.putStringSet("favImages", new HashSet<>(favImages)).apply();
                break;
            case R.id.save_fullimage:
                saveImage();
                break;
            case R.id.share_fullimage:
                shareImage();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a dialog to pick the save folder and start the save; without write-storage permission
     * it only asks for it, and the user must choose save again after granting.
     */
    public void saveImage() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //Если есть разрешение
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View promptView = layoutInflater.inflate(R.layout.layout_download_image, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final TextView tvSavePath = (TextView) promptView.findViewById(R.id.tvSavePath);
            Button btnChangeSavePath = (Button) promptView.findViewById(R.id.bChangeSavePath);
            Button btnSave = (Button) promptView.findViewById(R.id.bSave);
            // Shows the folder FileDownloader currently saves into; save and share both write
            // under this root.
            tvSavePath.setText(getString(R.string.save_path) + " " + FileDownloadUtils.getDefaultSaveRootPath());
            btnChangeSavePath.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    DialogProperties properties = new DialogProperties();

                    // Lets the picker return a single directory rather than files.
                    properties.selection_mode = DialogConfigs.SINGLE_MODE;
                    properties.selection_type = DialogConfigs.DIR_SELECT;
                    properties.root = new File(DialogConfigs.DEFAULT_DIR);
                    properties.extensions = null;

                    dialog = new FilePickerDialog(fullImage.this, properties);
                    dialog.setDialogSelectionListener(new DialogSelectionListener() {
                        @Override
                        public void onSelectedFilePaths(String[] files) {
                            if (files.length == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.no_select_folder),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Changes the default save root in FileDownloadUtils, so later
                                // saves and shares in this process also go to the chosen folder;
                                // only the first returned path is used.
                                FileDownloadUtils.setDefaultSaveRootPath(files[0]);
                                tvSavePath.setText(getString(R.string.save_path) + " " + files[0]);
                            }
                        }
                    });
                    dialog.show();
                }
            });
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posts the in-progress notification; the success or error notification below
                    // replaces it, because notifyMsg always posts under the same id.
                    notifyMsg(getString(R.string.downloading_image), getString(R.string.downloading_in_process),
                            android.R.drawable.stat_sys_upload,
                            BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_upload), null);
                    // Cleared first so the check below only sees a bitmap delivered for this URL.
                    saveAndShareBitmap = null;
                    // Picasso calls onBitmapLoaded before into returns when the image is already
                    // in its memory cache, for instance after the pager has shown it; otherwise
                    // the callback comes later and the check below takes the download branch.
                    Picasso.get().load(urlsImages.get(positionImage))
                            .into(new Target() {
                                      @Override
                                      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                          saveAndShareBitmap =  bitmap;
                                      }

                                      @Override
                                      public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                      }

                                      @Override
                                      public void onPrepareLoad(Drawable placeHolderDrawable) {
                                      }
                                  }
                            );

                    // A set field means the cached bitmap is written straight to disk as JPEG; a
                    // null one means the URL is fetched again with FileDownloader.
                    if(saveAndShareBitmap != null) {
                        Log.d("CACHE", "TRUE");
                        // Both groups are greedy, so group 2 is everything after the last slash: a
                        // URL ending in /s/abc/x/photo.jpg gives group 1 abc/x and group 2
                        // photo.jpg, which becomes the saved file name.
                        Pattern pattern = Pattern.compile("https://dl[.]dropboxusercontent[.]com/s/(.*)/(.*)");
                        Matcher matcher = pattern.matcher(
                                urlsImages.get(positionImage)
                        );
                        // Only URLs of this shape are saved; for any other URL the click ends here
                        // with no further notification.
                        if (matcher.find()) {
                            // copyFile has already shown an error toast on failure; this replaces
                            // the progress notification with an error one and stops.
                            if (!copyFile(saveAndShareBitmap,
                                    matcher.group(2),
                                    FileDownloadUtils.getDefaultSaveRootPath())) {
                                notifyMsg("Ошибка скачивания", null, android.R.drawable.stat_sys_upload_done, null, null);
                                return;
                            }
                            // Rebuilt from the same root and name that copyFile used, so it points
                            // at the file just written.
                            File file = new File(FileDownloadUtils.getDefaultSaveRootPath() +
                                    File.separator + matcher.group(2));

                            Intent imageNIntent = new Intent(Intent.ACTION_VIEW);
                            // From Android N on, file URIs handed to other apps are rejected, so a
                            // FileProvider content URI with a read grant is used instead; the
                            // authority string must equal the one the provider is declared under.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                        getApplicationContext().getPackageName() + ".com.apps.iman.imuslim.provider",
                                        file);
                                imageNIntent.setDataAndType(photoURI, "image/*");
                                imageNIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                imageNIntent.setDataAndType(Uri.fromFile(file), "image/*");
                            }
                            // Request code 0 with FLAG_CANCEL_CURRENT cancels the pending intent
                            // from any earlier save, so only the newest notification opens an
                            // image.
                            PendingIntent pending = PendingIntent.
                                    getActivity(getApplicationContext(),
                                            0,
                                            imageNIntent,
                                            PendingIntent.FLAG_CANCEL_CURRENT);

                            Toast.makeText(getApplicationContext(), "Картинка успешно сохранена",
                                    Toast.LENGTH_SHORT).show();
                            // The large icon is decoded from the saved file, so the notification
                            // shows the picture just written.
                            notifyMsg(getString(R.string.download_success), null, android.R.drawable.stat_sys_upload_done,
                                    BitmapFactory.decodeFile(file.toString()), pending);
                        }
                    } else {
                        Log.d("DOWNLOADED", "TRUE");
                        Pattern pattern = Pattern.compile("https://dl[.]dropboxusercontent[.]com/s/(.*)/(.*)");
                        final Matcher matcher = pattern.matcher(
                                urlsImages.get(positionImage)
                        );
                        if (matcher.find()) {
                            FileDownloader.getImpl().clearAllTaskData();
                            FileDownloader.getImpl().bindService();

                            // The target path is the root plus group 2, the same path completed
                            // rebuilds; matcher is final so the listener can still read group 2
                            // when the download ends.
                            FileDownloader.getImpl().create(urlsImages.get(positionImage))
                                    .setPath(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + matcher.group(2))
                                    .setListener(new FileDownloadListener() {
                                        @Override
                                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void started(BaseDownloadTask task) {

                                        }

                                        @Override
                                        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                        }

                                        @Override
                                        protected void blockComplete(BaseDownloadTask task) {

                                        }

                                        @Override
                                        protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {

                                        }

                                        @Override
                                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                            // A paused task is reported to the user as cancelled,
                                            // replacing the progress notification.
                                            notifyMsg("Скачивание отменено",
                                                    null,
                                                    android.R.drawable.stat_sys_upload_done,
                                                    null,
                                                    null);
                                        }

                                        @Override
                                        protected void completed(BaseDownloadTask task) {
                                            File file = new File(FileDownloadUtils.getDefaultSaveRootPath() +
                                                    File.separator + matcher.group(2));
                                            Intent imageNIntent = new Intent(Intent.ACTION_VIEW);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                                        getApplicationContext().getPackageName() + ".com.apps.iman.imuslim.provider",
                                                        file);
                                                imageNIntent.setDataAndType(photoURI, "image/*");
                                                imageNIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            } else {
                                                imageNIntent.setDataAndType(Uri.fromFile(file), "image/*");
                                            }
                                            PendingIntent pending = PendingIntent.
                                                    getActivity(getApplicationContext(),
                                                            0,
                                                            imageNIntent,
                                                            PendingIntent.FLAG_CANCEL_CURRENT);
                                            Toast.makeText(getApplicationContext(), "Картинка успешно сохранена", Toast.LENGTH_SHORT).show();
                                            // Same ending as the cached branch: a view intent, a
                                            // toast and a success notification that opens the file
                                            // when tapped.
                                            notifyMsg(getString(R.string.download_success), null,
                                                    android.R.drawable.stat_sys_upload_done,
                                                    BitmapFactory.decodeFile(file.toString()), pending);
                                        }

                                        @Override
                                        protected void error(BaseDownloadTask task, Throwable e) {
                                            Toast.makeText(getApplicationContext(), "Произошла ошибка:" + e.getMessage(),
                                                    Toast.LENGTH_LONG).show();
                                            // After the toast, replaces the progress notification
                                            // with an error one.
                                            notifyMsg("Ошибка скачивания", null,
                                                    android.R.drawable.stat_sys_upload_done,
                                                    null,
                                                    null);
                                        }

                                        @Override
                                        protected void warn(BaseDownloadTask task) {

                                        }
                                    }).start();
                        }
                    }
                }
            });
            // The OK button only closes the dialog; saving starts from the layout's own Save
            // button, and setCancelable(false) leaves OK as the way to close it.
            builder.setView(promptView);
            builder
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.dismiss();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            setPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles only request code 112, the one makeRequest sends; it logs the outcome and starts
        // nothing, so save or share runs on the next tap.
        switch (requestCode) {
            case 112: {
                // An empty result array, which Android returns when the request is interrupted,
                // counts as denied.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("Разрешение", " Не дано пользователем");
                } else {
                    Log.d("Разрешение", " Дано пользователем");

                }
                return;
            }
        }
    }

    /**
     * Checks the permission again and does nothing if it is granted. When Android says a rationale
     * should be shown, it explains first and requests on OK; otherwise it requests straight away.
     */
    void setPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.e("Разрешение", "Отказано");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Требуется разрешение на скачивание фото и изменение пути скачивания фотографий")
                        .setTitle("Разрешение");
                builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeRequest();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                makeRequest();
            }
        }
    }

    //Запрос разрешения
    void makeRequest() {
        // Request code 112 must match the case in onRequestPermissionsResult, where the answer
        // arrives asynchronously.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                112);
    }

    /**
     * Shares the current image through a chooser using the same two sources as saveImage, the
     * cached Picasso bitmap written as JPEG or a fresh download. Unlike saving it posts no
     * notifications, and a URL that does not match the pattern is not shared.
     */
    public void shareImage() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Matched before loading, so a URL of another shape never starts a Picasso load or a
            // download.
            Pattern pattern = Pattern.compile("https://dl[.]dropboxusercontent[.]com/s/(.*)/(.*)");
            final Matcher matcher = pattern.matcher(
                    urlsImages.get(positionImage)
            );
            if (matcher.find()) {
                saveAndShareBitmap = null;
                // As in saveImage, only a bitmap already in Picasso's memory cache arrives before
                // the check below.
                Picasso.get().load(urlsImages.get(positionImage))
                        .into(new Target() {
                                  @Override
                                  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                      saveAndShareBitmap =  bitmap;
                                  }

                                  @Override
                                  public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                  }

                                  @Override
                                  public void onPrepareLoad(Drawable placeHolderDrawable) {
                                  }
                              }
                        );

                if (saveAndShareBitmap != null) {
                    Log.d("CACHE", "TRUE");
                    // On failure copyFile has shown the error toast, and sharing stops.
                    if (!copyFile(saveAndShareBitmap,
                            matcher.group(2),
                            FileDownloadUtils.getDefaultSaveRootPath())) {
                        return;
                    }

                    // The file is written into the user's save folder, so sharing also leaves a
                    // copy there.
                    File file = new File(FileDownloadUtils.getDefaultSaveRootPath() +
                            File.separator + matcher.group(2));
                    Intent intentShare = new Intent(Intent.ACTION_SEND);
                    intentShare.setType("image/*");
                    // On N and later the shared stream is a FileProvider content URI instead of a
                    // file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                getApplicationContext().getPackageName() + ".com.apps.iman.imuslim.provider",
                                file);
                        intentShare.putExtra(Intent.EXTRA_STREAM, photoURI);
                    } else {
                        intentShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    }
                    startActivity(Intent.createChooser(intentShare, getString(R.string.share)));
                } else {
                    Log.d("DOWNLOADED", "TRUE");
                    FileDownloader.getImpl().clearAllTaskData();
                    FileDownloader.getImpl().bindService();
                    // Downloads to the same root-plus-name path that completed later rebuilds and
                    // shares.
                    FileDownloader.getImpl().create(urlsImages.get(positionImage))
                            .setPath(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + matcher.group(2))
                            .setListener(new FileDownloadListener() {
                                @Override
                                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                }

                                @Override
                                protected void started(BaseDownloadTask task) {

                                }

                                @Override
                                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                                }

                                @Override
                                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                }

                                @Override
                                protected void blockComplete(BaseDownloadTask task) {

                                }

                                @Override
                                protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {

                                }

                                @Override
                                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                                }

                                @Override
                                protected void completed(BaseDownloadTask task) {
                                    File file = new File(FileDownloadUtils.getDefaultSaveRootPath() +
                                            File.separator + matcher.group(2));
                                    Intent intentShare = new Intent(Intent.ACTION_SEND);
                                    intentShare.setType("image/*");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                                getApplicationContext().getPackageName() + ".com.apps.iman.imuslim.provider",
                                                file);
                                        intentShare.putExtra(Intent.EXTRA_STREAM, photoURI);
                                    } else {
                                        intentShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                    }
                                    // The chooser opens from the download callback once the file
                                    // is complete.
                                    startActivity(Intent.createChooser(intentShare, getString(R.string.share)));
                                }

                                @Override
                                protected void error(BaseDownloadTask task, Throwable e) {
                                    // In the share path an error shows only this toast, with no
                                    // notification.
                                    Toast.makeText(getApplicationContext(), "Произошла ошибка:" + e.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }

                                @Override
                                protected void warn(BaseDownloadTask task) {

                                }
                            }).start();
                }
            }
        }
        else {
            setPermission();
        }
    }

    /**
     * Writes JPEG at quality 100 whatever the source format, overwriting any file of the same
     * name. A failure is shown in a toast, and false tells the caller that there is no file.
     */
    private boolean copyFile(Bitmap bitmap, String fileName, String directory) {
        // Try-with-resources closes the stream on both the success and the failure path.
        try (FileOutputStream out = new FileOutputStream(
                    directory +
                            File.separator +
                            fileName)) {

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("saveBitmap", e.getMessage());
            Toast.makeText(getApplicationContext(), "Произошла ошибка:" + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Builds a notification on channel id 1 and leaves off the text, large icon or tap action when
     * each is null. Every call uses notification id 1, so it replaces whatever this method posted
     * before, and auto-cancel removes it when tapped.
     */
    private void notifyMsg(String title, String content, int smallIcon,
                           Bitmap largeIcon, PendingIntent pending) {
        NotificationManager notify_manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1");
        builder.setContentTitle(title)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true);
        if(content != null) {
            builder.setContentText(content);
        }
        if(largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if(pending != null) {
            builder.setContentIntent(pending);
        }

        // getSystemService may return null, and then nothing is posted.
        if(notify_manager != null) {
            notify_manager.notify(1, builder.build());
        }
    }

}

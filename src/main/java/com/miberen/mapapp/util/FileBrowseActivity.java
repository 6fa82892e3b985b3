/*
 * File and folder picker shown as a list, which returns the chosen path to its caller. onCreate
 * reads the intent: the action suffix picks file or folder mode, and extras give the extension
 * filter, pick flags, title, hint and start directory. It then opens the saved or starting
 * directory. openPath either lists a directory through showFiles (filter, pick icon, sort, then
 * prepend "..") or asks for confirmation. A confirmation puts the file Uri on the launching
 * intent, sets RESULT_OK and finishes. In folder mode files are hidden and a folder is chosen
 * through the long-press menu. currentDir is the shared state that navigation updates and
 * onSaveInstanceState keeps across recreation.
 */
package com.miberen.mapapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.TextFormatter;

import de.miberen.tilemapview.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileBrowseActivity extends ListActivity {

    /**
     * Intent extra holding a title string; only a value that is non-blank after trimming replaces
     * the activity title.
     */
    public static final String TITLETEXT = "com.miberen.filebrowser.TITLETEXT";
    /**
     * Where shall the browser start (extra: pathname)
     */
    public static final String START_DIR = "start.dir";

    /**
     * Determine which 'action' shall be performed on the file chosen in the filebrowser/picker (int-flags).
     * <p>Important: </p>
     * <p>The calling activity must recognice it's result to work on the returned file data. </p>
     */
    public static final String FILE_PICK_ATTR = "com.miberen.filebrowser.FILE_PICK_ATTR";

    /**
     * Bit in the FILE_PICK_ATTR flags; when it is set, choosing a folder from the long-press menu
     * is refused with a toast if the folder can't be written.
     */
    public static final int FILE_PICK_ATTR_FLAG_SELECT_FOLDERS_WRITABLE_ONLY = 0x2;

    private TextView pathView;
    /**
     * Rows of the current listing, rebuilt in place by showFiles and handed by reference to the
     * adapter; row 0 is ".." whenever currentDir has a parent.
     */
    private ArrayList<FileEntry> entries = new ArrayList<>();
    /**
     * Extension filter for file mode, compared exactly against "." plus the lowercased file
     * extension, so entries must look like ".gpx"; an empty list lets every file through.
     */
    private ArrayList<String> extensions = new ArrayList<>();
    /**
     * True only when the intent action ends with "PICK_FOLDER"; in that mode matchesFilter hides
     * all plain files.
     */
    private boolean pickFolder;
    private File currentDir;
    /**
     * Bitmask read from the FILE_PICK_ATTR extra in onCreate; it stays 0 when the extra is absent.
     */
    private int pickFlags;

    public FileBrowseActivity() {
        super();
        // Placeholder until onCreate opens the saved, requested or external-storage directory.
        currentDir = new File("/");
        pickFlags = 0;
    }

    /**
     * Climbs the parents of f until it finds one that exists, e.g. /a/b/c with only /a present
     * gives /a; if it reaches the top without a match it returns f itself.
     */
    private File findExistingParent(File f) {
        File parent = f;

        do {
            parent = parent.getParentFile();
            if (parent == null)
                return f;
        } while (!parent.exists());
        return parent;
    }

    private void navigateUp() {
        // getParent is null only at the filesystem root, so going up from there does nothing.
        if (currentDir.getParent() != null) {
            openPath(currentDir.getParentFile());
        }
    }

    /**
     * Fill the listview with the directory entries of dir
     */
    private void showFiles(File[] files) {
        // Cleared in place rather than replaced, because the adapter built below wraps this same
        // list and onListItemClick indexes into it.
        entries.clear();

        Resources res = getResources();

        // listFiles yields null for an unreadable directory; the listing then holds only the ".."
        // row, if there is one.
        if (files != null) {
            for (File file : files) {
                if (matchesFilter(file)) {
                    String fname = file.getName();
                    // Icon chosen by the first match in this order: directory, then the image, web
                    // text, package and audio extension arrays from resources, then ".gpx", then
                    // ".kml", else a generic document; every check is a case-sensitive endsWith on
                    // the name.
                    Drawable icon = file.isDirectory() ? getResources().getDrawable(R.drawable.ic_fb_folder) :
                            res.getDrawable((endsWithAny(fname, res.getStringArray(R.array.extImage)) ?
                                    R.drawable.ic_fb_image : (endsWithAny(fname, res
                                    .getStringArray(R.array.extWebText)) ? R.drawable.ic_fb_web :
                                    (endsWithAny(fname, res.getStringArray(R.array.extPackage)) ? R.drawable.ic_fb_packed :
                                            (endsWithAny(fname, res.getStringArray(R.array.extAudio)) ? R.drawable.ic_fb_audio :
                                                    (fname.endsWith(".gpx") ? R.drawable.ic_fb_gpx :
                                                            (fname.endsWith(".kml") ? R.drawable.ic_fb_kml : R.drawable.ic_fb_document)
                                                    )
                                            )
                                    )
                            ))
                    );

                    entries.add(new FileEntry(file, icon));
                }
            }
        }
        // Sorting runs before ".." is inserted, so ".." always ends up at index 0 whatever the
        // comparator returns for it.
        Collections.sort(entries);

        // The ".." row is built from a name only, so its file is null; onListItemClick recognises
        // it by that name.
        if (currentDir.getParent() != null)
            entries.add(0, new FileEntry("..", res.getDrawable(R.drawable.ic_arrow_upward_black_24dp)));

        // A new adapter is set on each listing so the view picks up the rebuilt entries.
        setListAdapter(new FileListAdapter(this, entries));
    }

    /**
     * Check if string ends with one of the strings in list
     */
    private boolean endsWithAny(String s, String[] list) {
        // Case-sensitive suffix test; an empty array never matches.
        for (String eMatch : list) {
            if (s.endsWith(eMatch))
                return true;
        }

        return false;
    }

    /**
     * Set result and finish
     */
    private void returnFile(File f) {
        // The launching intent is returned with the file Uri added, so the caller gets back the
        // extras it sent, such as FILE_PICK_ATTR.
        Intent ret = getIntent();
        ret.setData(Uri.fromFile(f));
        setResult(Activity.RESULT_OK, ret);
        finish();
    }

    /**
     * Open a folder or return the selected file.
     */
    private void openPath(File dir) {
        // The path label is updated before the type check, so it shows the file's path even while
        // its confirmation dialog is open.
        pathView.setText(dir.getAbsolutePath());

        // Anything that is not a directory, including a path that does not exist, goes to
        // confirmation instead of being listed.
        if (dir.isDirectory()) {
            // currentDir changes only for directories, so cancelling a file confirmation leaves
            // the listing where it was.
            currentDir = dir;
            showFiles(dir.listFiles());
        } else {
            confirmFile(dir);
        }
    }

    /**
     * Asks the user to confirm a choice; only the positive button calls returnFile, and the
     * negative one just closes the dialog. Folder mode shows the full path in the question, file
     * mode only the name.
     */
    private void confirmFile(final File f) {
        final DialogInterface.OnClickListener posLstnr = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnFile(f);
            }
        };
        final DialogInterface.OnClickListener negLstnr = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //nothing - finish dialog
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(pickFolder ? R.string.select : R.string.open);
        builder.setIcon(R.drawable.ic_folder_open_black_24dp);
        builder.setMessage(TextFormatter.formatAppString(this, pickFolder ? R.string
                .quest_select_0 : R.string.quest_open_file_0, new Object[]{pickFolder ? f.getAbsolutePath() : f.getName()}));
        builder.setPositiveButton(pickFolder ? R.string.select : R.string.open, posLstnr);
        builder.setNegativeButton(android.R.string.cancel, negLstnr);
        builder.create().show();
    }

    /**
     * Return true it the given file matches the current selection filter, false if not.
     */
    private boolean matchesFilter(File file) {

        // Names starting with "." are hidden, directories included, before the directory rule
        // below can apply.
        if (file != null && file.getName().startsWith("."))
            return false;

        // always return subdirs
        if (file.isDirectory()) {
            // Directories are always listed so the user can still move through folders in either
            // mode.
            return true;

        } else if (pickFolder) {
            // don't return files in folder-pick mode
            return false;
        } else if (extensions != null) {
            // An empty filter list accepts every file.
            if (extensions.size() == 0)
                return true;
            // A file without an extension fails any non-empty filter.
            String ext = FileUtils.getFileExtension(file);
            if (ext != null) {
                // e.g. "Track.GPX" becomes ".gpx" here and then matches a ".gpx" filter entry.
                ext = "." + ext.toLowerCase();
                for (String eMatch : extensions) {
                    if (ext.equals(eMatch))
                        return true;
                }
            }
            return false;
        }
        // everything matches
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Id 1 is the only item onCreateContextMenu adds, and only in folder mode.
        int itemId = item.getItemId();
        switch (itemId) {
            case 1:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info == null)
                    return true;

                // The position counts the ".." row too; the list returns the FileEntry through the
                // adapter's getItem.
                Object o = getListView().getItemAtPosition(info.position);

                if (o != null && o instanceof FileEntry) {
                    FileEntry entry = (FileEntry) o;

                    File file = entry.file;

                    // The ".." row has no file, so a long press on it selects nothing.
                    if (file != null) {

                        // The writable check applies only when the caller set that flag bit;
                        // otherwise any folder goes straight to confirmation.
                        if ((pickFlags & FILE_PICK_ATTR_FLAG_SELECT_FOLDERS_WRITABLE_ONLY) == FILE_PICK_ATTR_FLAG_SELECT_FOLDERS_WRITABLE_ONLY &&
                                !file.canWrite()) {
                            Toast.makeText(this, R.string.selected_folder_not_writable, Toast.LENGTH_SHORT).show();
                        } else {
                            confirmFile(file);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser);

        pathView = findViewById(R.id.tv_path);

        // read information about what shall be done with the chosen file
        Intent intent = getIntent();
        // The mode is decided by the suffix of the action string; any other or missing action
        // keeps the default, file mode.
        final String action = intent.getAction();
        if (action != null) {
            if (action.endsWith("PICK_FILE")) {
                pickFolder = false;
            } else if (action.endsWith("PICK_FOLDER")) {
                pickFolder = true;
            }
        }
        // Extension extras are read only in file mode, because folder mode lists no files at all.
        if (!pickFolder) {
            // from a choice list: comma separated
            String list = intent.getStringExtra("de.miberen.tilemapview.util.FILEEXT");
            // The comma list is split without trimming, so each piece is compared exactly as it
            // was sent.
            if (list != null) {
                extensions = new ArrayList<String>();
                String[] parts = list.split(",");
                for (int i = 0; i < parts.length; i++) {
                    extensions.add(parts[i]);
                }
            }

            // The string-array extra is only a fallback, used when the comma list was absent or
            // gave an empty list.
            if (extensions == null || extensions.size() == 0) {
                // use a string array
                String[] fileext = intent.getStringArrayExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY");
                if (fileext != null) {
                    extensions = new ArrayList<String>();
                    for (int i = 0; i < fileext.length; i++) {
                        extensions.add(fileext[i]);
                    }
                }
            }
        }

        // hasExtra keeps pickFlags at 0 when the caller sent no flags.
        if (intent.hasExtra(FILE_PICK_ATTR)) {
            pickFlags = intent.getIntExtra(FILE_PICK_ATTR, 0);
        }

        if (intent.hasExtra(TITLETEXT)) {
            String titleText = intent.getStringExtra(TITLETEXT);
            if (titleText != null && titleText.trim().length() > 0) {
                setTitle(titleText);
            }
        }

        String hintText = intent.getStringExtra("de.miberen.tilemapview.util.HINTTEXT");
        if (hintText != null && hintText.trim().length() > 0) {
            TextView tvHint = findViewById(R.id.tv_hint);
            tvHint.setText(hintText);
            tvHint.setVisibility(View.VISIBLE);
        }

        // On recreation the saved directory is reopened only if it still exists; otherwise nothing
        // is listed.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("current_directory");
            if (path != null) {
                File enclosingPath = new File(path);
                if (enclosingPath.exists())
                    openPath(enclosingPath);
            }
        } else {
            // The external storage root is the default start when no START_DIR extra is given.
            File firstFile = Environment.getExternalStorageDirectory();
            if (intent.hasExtra(START_DIR)) {
                File newF = new File(intent.getStringExtra(START_DIR));
                if (newF.exists()) {
                    firstFile = newF;
                } else {
                    // A START_DIR that does not exist falls back to its nearest existing ancestor,
                    // so the browser starts as close to it as possible.
                    firstFile = findExistingParent(newF);
                }
            }

            openPath(firstFile);

        }

        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Registering enables long-press on rows; onCreateContextMenu decides whether the menu
        // gets an item.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuinfo) {
        super.onCreateContextMenu(menu, v, menuinfo);
        // Only folder mode adds item 1, so in file mode a long press offers nothing and files are
        // chosen by a normal click.
        if (pickFolder)
            menu.add(0, 1, 0, pickFolder ? R.string.select : R.string.open);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The ".." row is recognised by its name, not by a null file.
        if ("..".equals(entries.get(position).name)) {
            navigateUp();
        } else {
            // The path is rebuilt from currentDir and the row name, which gives the same file the
            // row was built from.
            File f = new File(currentDir, entries.get(position).name);
            if (f != null)
                openPath(f);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the key onCreate reads back when savedInstanceState is non-null.
        outState.putString("current_directory", currentDir.getAbsolutePath());
    }

    /**
     * File-Entry for internal usage...
     */
    private static class FileEntry implements Comparable {
        /**
         * Null only for the ".." row built with the name-only constructor.
         */
        final File file;
        final String name;
        final Drawable icon;

        FileEntry(File file, Drawable icon) {
            this.file = file;
            this.name = file.getName();
            this.icon = icon;
        }

        FileEntry(String name, Drawable icon) {
            this.file = null;
            this.name = name;
            this.icon = icon;
        }

        /**
         * A leading space sorts directories before files, because a space comes before any letter
         * or digit, e.g. " maps" < "a.gpx"; lowercasing makes the order ignore case.
         */
        private String sortKey(File f) {
            if (f.isDirectory())
                return " " + f.getName().toLowerCase();
            return f.getName().toLowerCase();
        }

        /**
         * Falls back to comparing names case-insensitively whenever either side has no file, which
         * is only the ".." row.
         */
        public int compareWith(FileEntry entry) {
            // '..' is handled here through "name" and is always at position 0
            if (file == null || entry.file == null)
                return name.compareToIgnoreCase(entry.name);
            return sortKey(file).compareTo(sortKey(entry.file));
        }

        @Override
        public int compareTo(Object another) {
            // Comparable is implemented raw, so the argument is cast; only FileEntry objects are
            // ever sorted together.
            return compareWith((FileEntry) another);
        }
    }

    /**
     * Holds a row's icon and label views in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        private ImageView icon;
        private TextView label;
    }

    /**
     * Reads the activity's entries list directly, so row positions line up with onListItemClick's
     * indexes.
     */
    private static class FileListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final ArrayList<FileEntry> items;

        FileListAdapter(Context context, ArrayList<FileEntry> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // The row position serves as the item id; entries have no other stable id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Inflated with no parent, and the views are looked up once to fill the holder
                // stored as the tag.
                convertView = inflater.inflate(R.layout.listitem_file, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.iv_icon);
                holder.label = convertView.findViewById(R.id.tv_label);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView and the ImageView.
                holder = (ViewHolder) convertView.getTag();

                if (holder == null) {
                    holder = new ViewHolder();
                    convertView.setTag(holder);
                }
            }

            // Bind the data efficiently with the holder.
            holder.label.setText(items.get(position).name);
            // Icons come from the FileEntry, which got them in showFiles.
            holder.icon.setImageDrawable(items.get(position).icon);

            return convertView;
        }
    }
}

/*
 * Dialog that lets the user walk the folders under the device's storage roots and pick one.
 * onCreate reads the arguments and settles the start folder, onCreateView builds the views, and
 * every onResume calls browse, the one routine that refills the list, path label and button states
 * from the current field. Row clicks descend, Up climbs until a root and then shows the roots
 * view, and Select passes the current folder's absolute path to the listener found at attach time
 * before closing.
 */
package org.lorratec.impile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder chooser dialog: browses sub-folders from a start folder or the storage roots, goes up,
 * switches volume, makes a new folder and hands the chosen folder's path to the listener.
 */
public class FolderChooserFragment extends DialogFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String KEY_CURRENT = "FolderChooser_currentPath";

    private FolderChooserListener listener;
    private String newFolderName;
    private boolean newFolderOffered;
    private boolean showHiddenDirs;
    /** The folder shown; null is the roots view. */
    private File current;
    private final ArrayList<File> folders = new ArrayList<>();
    private AnimatedArrayAdapter adapter;
    private ListView list;
    private TextView pathView;
    private Button upButton, newFolderButton, selectButton;
    private View newFolderRow;
    private EditText newFolderEdit;

    public FolderChooserFragment() {
    }

    /**
     * Packs the options into the arguments bundle, which the framework keeps across recreation;
     * onCreate reads them back under the same keys.
     */
    public static FolderChooserFragment newInstance(String initialPath, String newFolderName, boolean offerNewFolder,
                                                    boolean showHiddenDirs) {
        FolderChooserFragment fragment = new FolderChooserFragment();
        Bundle args = new Bundle();
        args.putString("initialPath", initialPath);
        args.putString("newFolderName", newFolderName);
        args.putBoolean("flag", offerNewFolder);
        args.putBoolean("showHiddenDirs", showHiddenDirs);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Below API 23 only this variant runs; from 23 on, the framework's onAttach(Context) also
     * calls it, so the version checks make the listener lookup happen once.
     */
    @TargetApi(23)
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            resolveListener(activity);
        }
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resolveListener(getActivity());
        }
    }

    /**
     * The host activity wins over the target fragment; when neither implements the listener it
     * stays null and Select only closes the dialog.
     */
    private void resolveListener(Activity activity) {
        if (activity instanceof FolderChooserListener) {
            listener = (FolderChooserListener) activity;
        } else {
            Fragment f = getTargetFragment();
            if (f instanceof FolderChooserListener) {
                listener = (FolderChooserListener) f;
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        newFolderName = args.getString("newFolderName");
        newFolderOffered = args.getBoolean("flag");
        showHiddenDirs = args.getBoolean("showHiddenDirs");
        // Saved state takes priority, so a recreated dialog reopens on the folder last shown
        // instead of the initial path.
        String start = state != null ? state.getString(KEY_CURRENT) : args.getString("initialPath");
        if (current == null) {
            current = startFolder(start);
        }
    }

    /** The start folder, else its nearest readable ancestor inside a storage root, else the roots view. */
    private File startFolder(String start) {
        if (start == null) {
            return null;
        }
        // Climbs toward the file-system root until a folder passes all three checks; once above
        // every storage root no folder can qualify, so null results.
        for (File f = new File(start); f != null; f = f.getParentFile()) {
            if (f.isDirectory() && f.canRead() && insideRoot(f)) {
                return f;
            }
        }
        return null;
    }

    private static boolean insideRoot(File folder) {
        String path = folder.getAbsolutePath();
        for (File root : roots()) {
            String rootPath = root.getAbsolutePath();
            // The separator check keeps a longer sibling out: with root /storage/emulated/0, the
            // path /storage/emulated/01 is not inside it.
            if (path.equals(rootPath) || path.startsWith(rootPath + File.separator)) {
                return true;
            }
        }
        return false;
    }

    private static File[] roots() {
        File[] roots = FileHelper.getStorageDirs();
        // Falls back to the primary external storage folder when the helper reports no volumes, so
        // the roots view always lists at least one entry.
        return roots != null && roots.length > 0 ? roots : new File[] {Environment.getExternalStorageDirectory()};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // The title feature must be requested before content is added; the window starts not
        // focusable and the show listener clears that flag, so the edit field can take input.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.setOnShowListener(d -> window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));

        View root = inflater.inflate(R.layout.folder_chooser, container, false);
        pathView = (TextView) root.findViewById(R.id.chooserPathTv);
        upButton = (Button) root.findViewById(R.id.chooserUpButton);
        newFolderButton = (Button) root.findViewById(R.id.chooserNewFolderButton);
        selectButton = (Button) root.findViewById(R.id.chooserSelectButton);
        newFolderRow = root.findViewById(R.id.chooserNewFolderRow);
        newFolderEdit = (EditText) root.findViewById(R.id.chooserNewFolderEt);
        list = (ListView) root.findViewById(R.id.chooserList);
        list.setEmptyView(root.findViewById(R.id.chooserEmptyTv));
        adapter = new AnimatedArrayAdapter(getActivity(), 0, new ArrayList());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        for (int id : new int[] {R.id.chooserUpButton, R.id.chooserVolumesButton, R.id.chooserNewFolderButton,
                R.id.chooserCreateButton, R.id.chooserCancelButton, R.id.chooserSelectButton}) {
            root.findViewById(id).setOnClickListener(this);
        }
        newFolderButton.setVisibility(newFolderOffered ? View.VISIBLE : View.GONE);
        return root;
    }

    /** Shows folder (null: the roots view); the folder just left, if listed, is scrolled to and blinks. */
    private void browse(File folder, File left) {
        current = folder;
        folders.clear();
        ArrayList<String> names = new ArrayList<>();
        if (folder == null) {
            Collections.addAll(folders, roots());
            for (File f : folders) {
                names.add(f.getAbsolutePath());
            }
        } else {
            File[] children;
            // An unreadable folder yields null or a SecurityException; both leave the list empty
            // and the empty view shows.
            try {
                children = folder.listFiles();
            } catch (SecurityException e) {
                children = null;
            }
            if (children != null) {
                for (File f : children) {
                    // Files are skipped; a folder whose name starts with a dot is listed only when
                    // hidden folders were asked for.
                    if (f.isDirectory() && (showHiddenDirs || !f.getName().startsWith("."))) {
                        folders.add(f);
                    }
                }
            }
            // Children are ordered by name ignoring case, while the roots view keeps the helper's
            // volume order.
            Collections.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : folders) {
                names.add(f.getName());
            }
        }
        // indexOf compares File paths and gives -1 when left is null or not listed; that index is
        // also what the adapter is told to highlight.
        int leftAt = folders.indexOf(left);
        adapter.setSelectedPosition(leftAt);
        adapter.clear();
        adapter.addAll(names);
        if (leftAt >= 0) {
            list.setSelection(leftAt);
        }
        pathView.setText(folder == null ? getString(R.string.chooser_roots) : folder.getAbsolutePath());
        // The roots view has nothing to go up from, select or create in, so those buttons are
        // disabled there; any open new-folder row is hidden on every refresh.
        upButton.setEnabled(folder != null);
        selectButton.setEnabled(folder != null);
        newFolderButton.setEnabled(folder != null && folder.canWrite());
        newFolderRow.setVisibility(View.GONE);
    }

    /** Each showing reads the listing again, so folders made meanwhile appear. */
    @Override
    public void onResume() {
        super.onResume();
        browse(current, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // folders and the adapter's names are filled in the same order, so a row position indexes
        // the File list directly.
        browse(folders.get(position), null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chooserUpButton) {
            // Up is enabled only outside the roots view, so current is non-null here.
            File parent = current.getParentFile();
            boolean atRoot = false;
            for (File root : roots()) {
                atRoot |= root.getAbsolutePath().equals(current.getAbsolutePath());
            }
            // A root, a folder without parent or an unreadable parent leads to the roots view;
            // passing current as left highlights the folder just left when it is listed.
            browse(atRoot || parent == null || !parent.canRead() ? null : parent, current);
        } else if (id == R.id.chooserVolumesButton) {
            browse(null, null);
        } else if (id == R.id.chooserNewFolderButton) {
            newFolderRow.setVisibility(View.VISIBLE);
            // Prefills the default name and selects all of it, so typing replaces it at once.
            newFolderEdit.setText(newFolderName);
            newFolderEdit.selectAll();
        } else if (id == R.id.chooserCreateButton) {
            createFolder(newFolderEdit.getText().toString().trim());
        } else if (id == R.id.chooserSelectButton) {
            if (listener != null) {
                listener.onFolderChosen(current.getAbsolutePath());
            }
            dismiss();
        } else if (id == R.id.chooserCancelButton) {
            dismiss();
        }
    }

    private void createFolder(String name) {
        // Accepts only a single path element: empty, '.', '..' and anything with a slash are
        // ignored without a message.
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")) {
            return;
        }
        File folder = new File(current, name);
        // An existing folder of that name counts as success; either way the dialog then opens that
        // folder.
        if (folder.isDirectory() || folder.mkdir()) {
            browse(folder, null);
        } else {
            Toast.makeText(getActivity(), getString(R.string.chooser_create_failed, name), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Null is stored for the roots view, which onCreate turns back into the roots view.
        state.putString(KEY_CURRENT, current != null ? current.getAbsolutePath() : null);
    }
}

/*
 * Provides storage helpers for an image app: it finds writable storage roots, copies, moves and
 * restores files, saves bitmaps as PNG and runs a recycle bin on each volume, keeping MediaStore
 * image rows in step with every file change. Storage roots come from StorageVolumeLister first;
 * once that gives nothing, a shared flag switches later lookups to fallbacks that climb up from
 * app directories, scan the primary storage's top directory or parse "mount" output. A trashed
 * file gets a random holder name inside ".ImPile_trash" on its own volume, and its original path
 * is appended to the ".trash_db" text index, which findRecord, restoreFile, getAllRecords and
 * cleanRecycleBin read back through readRecords. The media-row helpers use the static resolver,
 * which stays null until setResolver is called, so that call must come before any copy, move,
 * restore, save, recycle or delete. Operations report integer codes, with 0 meaning success.
 */
package org.lorratec.impile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public final class FileHelper {

    /**
     * Case-insensitive; a line matches only if it contains "vold", then one of the listed file
     * system names, then "rw", in that order. readMountPoints uses it to keep only lines for
     * writable volumes.
     */
    private static final Pattern mountLinePattern = Pattern.compile("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4)" +
                                                                    ".*rw.*");
    /**
     * Removes the hyphens from a UUID string, turning its 36 characters into 32 hex digits for
     * trash holder names.
     */
    private static final Pattern dashPattern = Pattern.compile("-");

    /**
     * Fetched lazily by initStorageManager; volatile so a thread sees an instance another thread
     * assigned.
     */
    private static volatile StorageManager storageManager;
    /**
     * Once set to true, getStorageDirs and findStorageRoot skip the volume lister for the rest of
     * the process; nothing in this class sets it back to false.
     */
    private static volatile boolean fallbackStorageUsed = false;

    /**
     * Percent of the trash volume's total size the trash may fill before cleanRecycleBin trims
     * it.
     */
    private static volatile int reservePercent = 5;

    /**
     * Canonical path of primary storage. It is computed on the first isPrimaryStorage call and
     * reused afterwards.
     */
    private static String primaryStorageRoot;

    /**
     * The filter that listFilesFiltered passes to File.listFiles.
     */
    private static RecycleFileFilter fileFilter = new RecycleFileFilter();

    /**
     * With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates no
     * pixels. createImageDBRecord reuses this one instance on each call.
     */
    private static final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
    static {
        boundsOptions.inJustDecodeBounds = true;
    }

    /**
     * Null until setResolver runs. The insert, query, update and delete calls in the media-row
     * helpers use it without a null check.
     */
    private static ContentResolver resolver = null;

    //------------------------------------------------------------

    public static File[] listFilesFiltered(File dirFile)
    {
        // A null, unreadable or unlistable directory, or a SecurityException, yields an empty
        // array rather than null, so callers can loop over the result without checks.
        File[] res;
        try {
            if((dirFile == null) || (!dirFile.canRead()))
                res = new File[0];
            else
            {
                // listFiles returns null when the path is not a directory or an I/O error occurs;
                // that case is mapped to the empty array below.
                File[] list = dirFile.listFiles(fileFilter);
                if(list == null)
                    res = new File[0];
                else
                    res = list;
            }
        }
        catch(SecurityException ex) { res = new File[0]; }

        return res;
    }

    public static boolean canReadPath(String pathName)
    {
        boolean res = false;
        // A SecurityException leaves the result false, so denied access reads the same as
        // unreadable.
        try { res = (new File(pathName)).canRead(); } catch(SecurityException ex) {}

        return res;
    }

    public static boolean canReadFile(File dirFile)
    {
        boolean res = false;
        // Same rule as canReadPath, applied to a File the caller already holds.
        try { res = dirFile.canRead(); } catch(SecurityException ex) {}

        return res;
    }

    //--------------------------------------------------------------------------------

    public static void setResolver(ContentResolver resolver)
    {
        // Every later media-row insert, update, query and delete goes through this resolver.
        FileHelper.resolver = resolver;
    }

    //------------------------------------------------------------

    public static String getMimeType(String fileName)
    {
        // The extension is lowercased with Locale.US so that locale-specific case rules cannot
        // change the lookup key. Example: "IMG.JPG" gives "jpg". Names with no usable extension,
        // such as "README" or "photo.", skip the lookup and return null, as does an unknown
        // extension.
        String extn = getExtension(fileName).toLowerCase(Locale.US);
        String resType = null;
        if(!(extn.isEmpty()))
            resType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extn);

        return resType;
    }

    //------------------------------------------------------------

    public static boolean isMounted(File file)
    {
        boolean res;

        // Lollipop and later ask about the volume holding this file; KitKat uses getStorageState;
        // older versions cannot ask per file and report true. Read-only mounts count as mounted in
        // both checks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            String state = Environment.getExternalStorageState(file);
            res = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        }
        else
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                String state = Environment.getStorageState(file);
                res = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
            }
            else
                res = true;

        return res;
    }

    public static boolean isPrimaryStorage(File file)
    {
        boolean res = false;

        // First call only: finds and caches the primary root; later calls go straight to the
        // prefix test.
        if(primaryStorageRoot == null)
        {
            File primaryStorageDir;
            try {
                primaryStorageDir = Environment.getExternalStorageDirectory();
            } catch(Exception ex) {
                // If the platform call throws, the root is found from the app's external files
                // directory instead.
                primaryStorageDir = findStorageRoot(ImPile.getAppContext().getExternalFilesDir(null));
            }

            if(primaryStorageDir == null)
            {
                Log.e("Impile.FileHelper", "obtainPrimaryStorageRoot(): cannot find primary storage");
                // With "/" as the root, every absolute path starts with it, so every file then
                // counts as primary.
                primaryStorageDir = new File("/");
            }

            String root;
            try {
                // The canonical form resolves symlinks, so a symlinked path and its real location
                // compare equal; if that fails, the plain path is used.
                root = primaryStorageDir.getCanonicalPath();
            } catch(IOException ex) {
                root = primaryStorageDir.getPath();
            }

            primaryStorageRoot = root;
        }

        if(primaryStorageRoot != null)
        {
            String filePath;
            try {
                filePath = file.getCanonicalPath();
            } catch(Exception e) {
                filePath = file.getPath();
            }

            // A plain string prefix test. Example: root "/storage/emulated/0" and file
            // "/storage/emulated/0/DCIM/a.jpg" give true.
            res = filePath.startsWith(primaryStorageRoot);
        }

        return res;
    }

    //------------------------------------------------------------

    public static File[] getStorageDirs()
    {
        File[] resList;
        Context ctx = ImPile.getAppContext();

        // Preferred path: the volume lister's paths are returned as they are. A null or empty list
        // sets the fallback flag for good, so the lister is not asked again.
        if(!(fallbackStorageUsed))
        {
            initStorageManager();
            StorageInfo[] infoList = StorageVolumeLister.listVolumes(ctx, storageManager);
            if((infoList != null) && (infoList.length > 0))
            {
                resList = new File[infoList.length];
                for(int i = 0; i < infoList.length; i++)
                    resList[i] = infoList[i].getPath();

                return resList;
            }
            else
                fallbackStorageUsed = true;
        }

        ArrayList<File> roots = new ArrayList<File>();

        // KitKat and later: getExternalFilesDirs returns one app directory per volume, and each is
        // climbed to its topmost writable ancestor. Entries can be null for unavailable volumes;
        // findWritableRoot turns those into null, and they are skipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            File[] ctxDirs = ctx.getExternalFilesDirs(null);

            for(int i = 0; i < ctxDirs.length; i++) {
                File root = findWritableRoot(ctxDirs[i]);
                if (root != null)
                    roots.add(root);
            }

            // Adds the roots found by scanning the primary storage's parent directory. contains
            // uses File.equals, which compares path strings, so each root is added once per
            // spelling.
            File[] miscRoots = listWritableRoots();
            for(int i = 0; i < miscRoots.length; i++)
                if(!(roots.contains(miscRoots[i])))
                    roots.add(miscRoots[i]);
        }
        else
        {
            // Before KitKat only one app external directory exists, so the writable mount points
            // from the "mount" command are added to it.
            File root = findWritableRoot(ctx.getExternalFilesDir(null));
            if(root != null)
                roots.add(root);

            HashSet<String> mountPoints = readMountPoints();
            Iterator<String> iter = mountPoints.iterator();
            while(iter.hasNext())
            {
                root =  new File(iter.next());
                boolean canWrite = false;
                try {
                    // An exception during the check counts as not writable.
                    canWrite = root.canWrite();
                } catch (Exception e2) {}

                if(canWrite && !(roots.contains(root)))
                    roots.add(root);
            }
        }

        resList = roots.toArray(new File[0]);

        return resList;
    }

    private static File findStorageRoot(File srcFile)
    {
        File storRoot;

        // The flag is read once into a local, so one call uses a single path even if another
        // thread sets the flag meanwhile.
        boolean fbUsed = fallbackStorageUsed;
        if(!fbUsed)
        {
            String srcRoot;
            try {
                srcRoot = srcFile.getCanonicalPath();
            }
            catch(Exception ex) {
                srcRoot = srcFile.getPath();
            }

            // Unlike getStorageDirs, only a null list sets the fallback flag here; an empty list
            // just leads to findWritableRoot below.
            initStorageManager();
            StorageInfo[] infoList = StorageVolumeLister.listVolumes(ImPile.getAppContext(), storageManager);
            if(infoList != null) {
                String sroot;
                for (int i = 0; i < infoList.length; i++) {
                    storRoot = infoList[i].getPath();
                    try {
                        sroot = storRoot.getCanonicalPath();
                    }
                    catch(Exception ex) {
                        sroot = storRoot.getPath();
                    }

                    // The first volume whose canonical path is a prefix of the file's canonical
                    // path wins. Example: file "/storage/ABCD-1234/DCIM/a.jpg" and volume
                    // "/storage/ABCD-1234" match.
                    if(srcRoot.startsWith(sroot))
                        return storRoot;
                }
            }
            else
                fallbackStorageUsed = true;
        }

        // No volume matched, or the lister is out of use: fall back to the file's topmost writable
        // ancestor.
        storRoot = findWritableRoot(srcFile);

        return storRoot;
    }

    private static File findWritableRoot(File dirFile)
    {
        // A null start, a directory that cannot be written, or a SecurityException all lead to a
        // null result.
        boolean isErr = true;
        if(dirFile != null)
        {
            try {
                isErr = !(dirFile.canWrite());
            } catch(SecurityException ex) {}
        }

        if(isErr)
            dirFile = null;
        else
        {
            // Climbs while the parent is a writable directory. Example: from
            // "/storage/emulated/0/Android/data/pkg/files", if every parent up to
            // "/storage/emulated/0" is writable but "/storage/emulated" is not, the result is
            // "/storage/emulated/0".
            while(true)
            {
                File parent = dirFile.getParentFile();
                if(parent == null)
                    break;

                boolean parentOK = false;
                try {
                    parentOK = parent.isDirectory() && parent.canWrite();
                } catch(Exception ex) {}

                if(!parentOK)
                    break;
                else
                    dirFile = parent;
            }

            // The start may be a writable file rather than a directory; then the result is null.
            if(!(dirFile.isDirectory()))
                dirFile = null;
        }

        return dirFile;
    }

    private static File[] listWritableRoots()
    {
        File primary = null;
        try {
            // The primary directory is put first in the result with no writability check.
            primary = Environment.getExternalStorageDirectory();
        } catch(Exception ex) {}

        if(primary == null)
        {
            try {
                // Without a platform primary directory, the topmost writable ancestor of the app's
                // external files directory stands in; if that fails too, the result is empty.
                primary = findWritableRoot(ImPile.getAppContext().getExternalFilesDir(null));
            } catch(Exception ex) {}
            if(primary == null)
                return new File[0];
        }

        ArrayList<File> roots = new ArrayList<File>();
        roots.add(primary);

        File[] list = null;
        try {
            String primaryPath = primary.getPath();
            // Takes the first path segment. Example: "/storage/emulated/0" gives index 8 and so
            // "/storage". A path with no second slash gives -1, substring throws, the exception is
            // caught, and only the primary root is returned.
            int secIdx = primaryPath.indexOf("/", 1);
            String dirToScan = primaryPath.substring(0, secIdx);

            list = new File(dirToScan).listFiles();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        if(list != null)
        {
            for(int i = 0; i < list.length; i++)
            {
                boolean canWrite = false;
                File mdir = list[i];

                if(mdir != null) {
                    try {
                        // Every writable entry of that directory becomes a candidate root; an
                        // exception counts as not writable.
                        canWrite = mdir.canWrite();
                    } catch (Exception e) {
                    }
                }

                // File.equals compares paths, so an entry that spells the primary path the same
                // way is not added twice.
                if(canWrite && !(roots.contains(mdir)))
                    roots.add(mdir);
            }
        }

        File[] collector = new File[0];

        return roots.toArray(collector);
    }

    // Collects writable mount points reported by the "mount" command (pre-KitKat fallback)
    private static HashSet<String> readMountPoints()
    {
        HashSet<String> res = new HashSet<String>();
        StringBuilder output = new StringBuilder(256);

        try {
            // stderr is merged into stdout so that a single stream holds all output. The full
            // output is read only after the process has exited.
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            process.waitFor();
            InputStream stream = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while((count = stream.read(buffer)) != -1)
                output.append(new String(buffer, 0, count));
            stream.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // A failed command leaves the output empty, so the result is an empty set.
        String[] lines = output.toString().split("\n");
        for(String line : lines)
        {
            // Lines containing "asec" are dropped. Example: "/dev/block/vold/x /mnt/extSdCard vfat
            // rw,dirsync" passes the pattern; its device token contains "vold" and is dropped, and
            // "/mnt/extSdCard" is kept.
            if(!(line.toLowerCase(Locale.US).contains("asec")) && mountLinePattern.matcher(line).matches())
            {
                String[] parts = line.split(" ");
                for(String part : parts)
                {
                    if(part.startsWith("/") && !(part.toLowerCase(Locale.US).contains("vold")))
                        res.add(part);
                }
            }
        }

        return res;
    }

    private static void initStorageManager()
    {
        // Lazy and unsynchronized; two racing threads both fetch the system service and the later
        // write wins.
        if(storageManager == null)
            storageManager = (StorageManager)(ImPile.getAppContext().getSystemService(Context.STORAGE_SERVICE));
    }

    //------------------------------------------------------------

    public static File uniqueFile(File oldFile)
    {
        // The counter goes after the whole name, extension included, starting at 2. Example:
        // "a.jpg" gives "a.jpg (2)", then "a.jpg (3)", until a name is free.
        String newName = oldFile.getName() + " (";

        int idx = 2;
        File uniq;

        while(true)
        {
            // The loop ends only when a name does not exist; the check and any later use of the
            // file are separate steps.
            uniq = new File(oldFile.getParentFile(), newName + Integer.toString(idx++) + ")");
            if(!(uniq.exists()))
                break;
        }

        return uniq;
    }

    /**
     * The extension and its dot stay after the counter, any existing " (n)" is replaced, and
     * counting starts at 2. Example: for an existing "IMG (3).jpg", the first free name among
     * "IMG (2).jpg", "IMG (4).jpg", and so on is returned. A name without a dot has no extension.
     */
    private static File nextAvailableName(File dirFile)
    {
        String fileName = dirFile.getName();
        // ".nomedia" has its dot at index 0, so namePart is empty and the first result is "
        // (2).nomedia".
        int dotIdx = fileName.lastIndexOf(".");
        if(dotIdx < 0)
            dotIdx = fileName.length();
        String namePart = fileName.substring(0, dotIdx);
        // findSuffixStart cuts off any trailing " (n)", so the counter replaces it instead of
        // stacking a second one.
        String prefix = namePart.substring(0, findSuffixStart(namePart)) + " (";
        String suffixPart = fileName.substring(dotIdx);
        String suffix = ")" + suffixPart;

        int idx = 2;
        File uniq;

        while(true)
        {
            uniq = new File(dirFile.getParentFile(), prefix + Integer.toString(idx++) + suffix);
            if(!(uniq.exists()))
                break;
        }

        return uniq;
    }

    //------------------------------------------------------------

    public static int emptyTrash()
    {
        // Runs on every storage root. Roots whose trash directory is not writable, which includes
        // a missing one, are skipped and do not affect the result.
        File[] stDirs = getStorageDirs();
        boolean resOK = true;

        for(int i = 0; i < stDirs.length; i++)
        {
            File trashDir = new File(stDirs[i], ".ImPile_trash");

            try {
                if (trashDir.canWrite()) {
                    File[] files = trashDir.listFiles();
                    if (files != null)
                        for (int j = 0; j < files.length; j++)
                            resOK &= files[j].delete();

                    // The non-short-circuit & makes the directory delete run even after an earlier
                    // failure.
                    resOK = resOK & trashDir.delete();
                }
            } catch(SecurityException ex) {}
        }

        // 0 only when every delete succeeded; any failure gives 1.
        return ((resOK) ? 0 : 1);
    }

    public static int copyFile(File srcFile, File dstDir, PathResult resFile)
    {
        try {
            if(!(srcFile.exists()))
                return 10;

            // 9 means the file is already in the target directory, so no copy is made.
            if(srcFile.getParentFile().equals(dstDir))
                return 9;

            // && binds tighter than ||, so this reads: (missing and mkdirs fails) or not a
            // directory or not writable; each case returns 2.
            if (!(dstDir.exists()) && !(dstDir.mkdirs()) || !(dstDir.isDirectory()) || !(dstDir.canWrite()))
                return 2;
        } catch(SecurityException ex) {
            Log.e("Impile.FileHelper", "COPY-TO: target dir access denied");
            return 10;
        }

        File dstFile = new File(dstDir, srcFile.getName());
        boolean nameChanged = false;

        try {
            // On a name clash the copy takes the next free " (n)" name; resFile receives the final
            // path before any bytes are copied, so it is set even if the copy later fails.
            if (dstFile.exists()) {
                dstFile = nextAvailableName(dstFile);
                nameChanged = true;
            }
            if (resFile != null)
                resFile.path = dstFile.getPath();
        } catch(SecurityException ex) {
            return 2;
        }

        FileChannel inChan = null, outChan = null;
        try {
            // Opening the output first creates or truncates the destination; failing to open it
            // returns 2, any other failure returns 10.
            outChan = new FileOutputStream(dstFile).getChannel();
        } catch(FileNotFoundException ex) {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
            return 2;
        } catch(Exception ex) {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
            return 10;
        }

        try {
            inChan = new FileInputStream(srcFile).getChannel();
            long size = inChan.size();
            // The whole source is passed to one transferTo call; force(true) pushes content and
            // metadata to storage before the media row is written.
            inChan.transferTo(0, size, outChan);
            outChan.force(true);
        } catch(Exception ex) {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
            return 10;
        } finally {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
        }

        // The new row copies the source row's fields when one exists; otherwise it is built from
        // the copied file.
        copyMediaRecord(srcFile.getPath(), dstFile.getPath());

        if(nameChanged)
            ImPile.showToastRes(R.string.photo_auto_renamed, Toast.LENGTH_LONG);

        return 0;
    }

    public static int moveFile(File srcFile, File dstDir, PathResult resFile)
    {
        try {
            if(!(srcFile.exists()))
                return 10;

            if(srcFile.getParentFile().equals(dstDir))
                return 9;

            // Same checks and codes as copyFile: 10 for a missing source or denied access, 9 for
            // the same directory, 2 for an unusable target.
            if (!(dstDir.exists()) && !(dstDir.mkdirs()) || !(dstDir.isDirectory()) || !(dstDir.canWrite()))
                return 2;
        } catch(SecurityException ex) {
            return 10;
        }

        File dstFile = new File(dstDir, srcFile.getName());
        boolean nameChanged = false;

        try {
            if (dstFile.exists()) {
                dstFile = nextAvailableName(dstFile);
                nameChanged = true;
            }
            if (resFile != null)
                resFile.path = dstFile.getPath();
        } catch(SecurityException ex) {
            return 2;
        }

        // Try simple rename first
        try {
            // A rename keeps the same inode and only works within one file system; the existing
            // media row is repointed, so it keeps its fields.
            if(srcFile.renameTo(dstFile))
            {
                renameMediaRecord(srcFile.getPath(), dstFile.getPath());

                if(nameChanged)
                    ImPile.showToastRes(R.string.photo_auto_renamed, Toast.LENGTH_LONG);

                return 0;
            }
        } catch(Exception ex) {}

        FileChannel inChan = null, outChan = null;
        try {
            outChan = new FileOutputStream(dstFile).getChannel();
        } catch(FileNotFoundException ex) {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
            return 2;
        } catch(Exception ex) {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
            return 10;
        }

        try {
            inChan = new FileInputStream(srcFile).getChannel();
            long size = inChan.size();
            inChan.transferTo(0, size, outChan);
            outChan.force(true);
        } catch(Exception ex) {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
            return 10;
        } finally {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
        }

        if(nameChanged)
            ImPile.showToastRes(R.string.photo_auto_renamed, Toast.LENGTH_LONG);

        // The source is deleted only after the copy has succeeded.
        boolean res = false;
        try {
            res = srcFile.delete();
        } catch(Exception ex) {}

        // After the source is gone, its row is repointed at the destination. If the source stays,
        // the destination gets a copied row, both files keep rows, and 4 reports the partial move.
        if(res)
            renameMediaRecord(srcFile.getPath(), dstFile.getPath());
        else
        {
            copyMediaRecord(srcFile.getPath(), dstFile.getPath());
            return 4;
        }

        return 0;
    }

    public static int restoreFile(File srcFile, File dstDir, PathResult resFile)
    {
        try {
            if(!(srcFile.exists()))
                return 10;

            if(srcFile.getParentFile().equals(dstDir))
                return 9;

            // Same precondition checks and codes as copyFile and moveFile.
            if (!(dstDir.exists()) && !(dstDir.mkdirs()) || !(dstDir.isDirectory()) || !(dstDir.canWrite()))
                return 2;
        } catch(SecurityException ex) {
            return 10;
        }

        // srcFile must be a trashed file: its record is looked up in the ".trash_db" next to it,
        // and no record gives 10.
        RecycleRecord rec = findRecord(srcFile);

        if(rec == null)
            return 10;

        // Only the original file name is used; the file goes into dstDir, with a " (n)" name on a
        // clash.
        File origFile = new File(rec.path);
        String fileName = origFile.getName();
        File dstFile = new File(dstDir, fileName);
        boolean nameChanged = false;

        try {
            if (dstFile.exists()) {
                dstFile = nextAvailableName(dstFile);
                nameChanged = true;
            }
            if (resFile != null)
                resFile.path = dstFile.getPath();
        } catch(SecurityException ex) {
            return 2;
        }

        // Try simple rename first
        try {
            if(srcFile.renameTo(dstFile))
            {
                // moveToRecycle deleted the file's media row, so a fresh row is built from the
                // restored file.
                createImageDBRecord(dstFile.getPath());

                if(nameChanged)
                    ImPile.showToastRes(R.string.photo_auto_renamed, Toast.LENGTH_LONG);

                return 0;
            }
        } catch(Exception ex) {}

        FileChannel inChan = null, outChan = null;
        try {
            outChan = new FileOutputStream(dstFile).getChannel();
        } catch(FileNotFoundException ex) {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
            return 2;
        } catch(Exception ex) {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
            return 10;
        }

        try {
            inChan = new FileInputStream(srcFile).getChannel();
            long size = inChan.size();
            inChan.transferTo(0, size, outChan);
            outChan.force(true);
        } catch(Exception ex) {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
            return 10;
        } finally {
            GlUtils.closeQuietly(inChan);
            GlUtils.closeQuietly(outChan);
        }

        createImageDBRecord(dstFile.getPath());

        if(nameChanged)
            ImPile.showToastRes(R.string.photo_auto_renamed, Toast.LENGTH_LONG);

        boolean res = false;
        try {
            res = srcFile.delete();
        } catch(Exception ex) {}

        // A failed delete is only logged and 0 is still returned, because the destination is
        // complete. The stale index line is dropped later, since readRecords skips records whose
        // trash file no longer exists.
        if(!res)
            Log.e("Impile.FileHelper", "restoreImageFileFromRecycle(): recycled file delete error");

        return 0;
    }

    public static int saveBitmap(File dstDir, String fileName, Bitmap bmp)
    {
        FileOutputStream out = null;
        boolean compressOK = false;

        try {
            // 2 when the directory is missing and cannot be created.
            if(!(dstDir.exists()) && !(dstDir.mkdirs()))
                return 2;

            File outFile = new File(dstDir, fileName);
            if(outFile.exists())
                outFile = nextAvailableName(outFile);

            try {
                out = new FileOutputStream(outFile);
                // PNG is lossless, so Android ignores the quality argument of 90 for it.
                compressOK = bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                GlUtils.closeQuietly(out);
            }

            // The media row is written only after compress reported success.
            if(compressOK)
                FileHelper.createImageDBRecord(outFile.getPath());
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // 0 when compress reported success; 10 for any failure, including an exception.
        return ((compressOK) ? 0 : 10);
    }

    //------------------------------------------------------------

    public static int moveToRecycle(File srcFile, PathResult resFile)
    {
        // 3 is returned for trash-directory problems and for a failed move into the trash; 1 when
        // the source cannot be written or renamed.
        int res = 3;

        File stRoot = findStorageRoot(srcFile);
        if (stRoot != null) {
            File trashDir = new File(stRoot, ".ImPile_trash");
            try {
                // The trash directory sits on the file's own volume, so the later rename never
                // crosses file systems.
                if ((!trashDir.exists() && !trashDir.mkdirs()) || !(trashDir.isDirectory()))
                    return res;

                if (!(trashDir.canWrite()))
                    return res;

                // A ".nomedia" file keeps the Android media scanner from indexing the trashed
                // files.
                File noMedia = new File(trashDir, ".nomedia");
                if (!noMedia.exists() && !noMedia.createNewFile())
                    return res;
            } catch (Exception ex) {
                return res;
            }

            String uGen = dashPattern.matcher(UUID.randomUUID().toString()).replaceAll("");
            // Example: "IMG.jpg" becomes 32 hex digits + ".jpg"; a name without an extension keeps
            // a trailing dot.
            String holderName = uGen + '.' + getExtension(srcFile.getName());
            // The holder is first created in the source's own directory, so this first rename only
            // changes the name.
            File trashHolderFile = new File(srcFile.getParentFile(), holderName);

            boolean locked;
            try {
                if(!(srcFile.canWrite()))
                    return 1;
                // A failed first rename means the file cannot be moved, and 1 is returned with
                // nothing changed.
                locked = srcFile.renameTo(trashHolderFile);
            } catch(SecurityException ex) {
                return 1;
            }

            if (!locked)
                res = 1;
            else
            {
                String srcPath = srcFile.getPath();

                // Try rename to expected trash file
                // Make trash file with saved name
                File dstFile = new File(trashDir, holderName);
                // resFile must not be null here; its path is set before the move, so it is set
                // even when the move fails.
                resFile.path = dstFile.getPath();

                try {
                    if(!(trashHolderFile.renameTo(dstFile)))
                        throw new RuntimeException();
                } catch (Exception ex) {
                    // Moving failed - give the source file its name back
                    try {
                        if(!(trashHolderFile.renameTo(srcFile)))
                            throw new RuntimeException();
                    } catch (RuntimeException ex2) {
                        // When the rollback fails too, the media row follows the holder name, so
                        // it still points at an existing file.
                        Log.e("Impile.FileHelper", "DEL-TO-RECYCLE: Cannot restore source file name - " +
                                "updating DB record");
                        renameMediaRecord(srcPath, trashHolderFile.getPath());
                    }
                    // res is still 3 here, so a failed move into the trash returns 3.
                    return res;
                }

                // The order matters: drop the media row under the original path, append the index
                // record, then trim the bin, so the new file is already the last, protected record
                // when the bin is trimmed.
                deleteMediaRecord(srcFile.getPath());
                writeRecycleRecord(trashDir, srcPath, holderName);
                cleanRecycleBin(trashDir);
                res = 0;
            }
        }

        return res;
    }

    private static ArrayList readRecords(File trashDir, File dataFile)
    {
        // Returns null when the index cannot be read; otherwise the records in file order, which
        // can be empty.
        ArrayList res;

        ArrayList<String> recs = readLines(dataFile);
        if(recs == null)
            res = null;
        else
        {
            res = new ArrayList(recs.size());
            Iterator<String> iter = recs.iterator();

            RecycleRecord rec;
            String line;
            while(iter.hasNext())
            {
                try {
                    line = iter.next();

                    if(!(line.isEmpty()))
                    {
                        // A line that fails to parse or names a missing trash file is skipped;
                        // only that line is lost.
                        rec = RecycleRecord.parse(line);
                        File trashFile = new File(trashDir, rec.getName());

                        if((rec != null) && (trashFile.exists()))
                        {
                            // Each record kept gets the File of its trashed copy, which
                            // cleanRecycleBin later deletes through rec.file.
                            rec.attachFile(trashFile);
                            res.add(rec);
                        }
                    }
                }
                catch(Exception ex) {}
            }
        }

        return res;
    }

    private static ArrayList readLines(File srcFile)
    {
        InputStream stream = null;
        ArrayList res = null;

        try
        {
            // Anything other than a regular file, including a missing one, gives null, as does any
            // read error.
            if(srcFile.isFile())
            {
                stream = new FileInputStream(srcFile);
                // Lines are decoded as UTF-8, matching the writers in writeRecycleRecord and
                // cleanRecycleBin; empty lines are kept.
                BufferedReader Logreader = new BufferedReader(new InputStreamReader(stream, "UTF8"));
                String curLine;
                res = new ArrayList();

                while((curLine = Logreader.readLine()) != null)
                    res.add(curLine);
            }
        }
        catch(Exception e) {
            res = null;
        }
        finally {
            if(stream != null)
                GlUtils.closeQuietly(stream);
        }

        return res;
    }

    public static RecycleRecord findRecord(File imFile)
    {
        RecycleRecord res = null;

        try
        {
            if(imFile.exists()) {
                // The index is searched in imFile's own directory, so imFile must be inside a
                // trash directory.
                File trashDir = imFile.getParentFile();
                File dataFile = new File(trashDir, ".trash_db");

                if(dataFile.exists())
                {
                    String curM = imFile.getName();
                    ArrayList recs = readRecords(trashDir, dataFile);

                    if(recs != null)
                    {
                        RecycleRecord rec;
                        for (int i = 0; i < recs.size(); i++) {
                            rec = (RecycleRecord) recs.get(i);
                            // Matched by holder name; the first matching record wins.
                            if (curM.equals(rec.getName())) {
                                rec.attachFile(imFile);
                                res = rec;
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {}

        return res;
    }

    private static void writeRecycleRecord(File trashDir, String oldName, String newName)
    {
        FileOutputStream outStream = null;

        String rec = RecycleRecord.create(newName, oldName, System.currentTimeMillis());
        File recordsFile = new File(trashDir, ".trash_db");
        File tempFile = new File(trashDir, ".trash_db_temp");

        boolean doRecycle = false;

        try {
            // The index is missing but a temp copy exists: an earlier rewrite deleted the index
            // but never renamed the temp file into place, so the temp copy is promoted. If that
            // rename fails, the new record is not written.
            if (!recordsFile.exists() && tempFile.exists()) {
                if(!(tempFile.renameTo(recordsFile))) {
                    Log.e("Impile.FileHelper", "writeRecycleBinDataRecord(): Error on renaming TEMP data file");
                    return;
                }
            } else if (recordsFile.exists() && recordsFile.length() > 256*1024) {
                ArrayList data = readRecords(trashDir, recordsFile);

                if(data != null) {
                    // With no live records left, the index is simply deleted and the append below
                    // starts a new one.
                    if (data.isEmpty())
                        recordsFile.delete();
                    else {
                        PrintWriter Logwriter = null;
                        try {
                            Logwriter = new PrintWriter(tempFile, "UTF8");
                            RecycleRecord cRec;
                            for (int i = 0; i < data.size(); i++) {
                                cRec = (RecycleRecord) (data.get(i));
                                Logwriter.println(cRec.toString());
                            }
                            Logwriter.flush();
                            doRecycle = true;
                        } catch (Exception ex) {
                            Log.e("Impile.FileHelper", "writeRecycleBinDataRecord(): Write TEMP error");
                        } finally {
                            if (Logwriter != null)
                                GlUtils.closeQuietly(Logwriter);
                        }

                        // The rename runs only when the temp write finished and the old index was
                        // deleted.
                        if (doRecycle && recordsFile.delete())
                            tempFile.renameTo(recordsFile);
                    }
                }
            }

            // One line per recycle is appended, so the newest record is always last, which the
            // oldest-first sweep in cleanRecycleBin depends on.
            try {
                outStream = new FileOutputStream(recordsFile, true);
                BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(outStream, "UTF8"));
                // Auto-flush on println pushes the line through both writers, so closing only the
                // underlying stream still leaves the line in the file.
                PrintWriter printWriter = new PrintWriter(bufWriter, true);
                printWriter.println(rec);
            } catch(Exception e) {
                Log.e("Impile.FileHelper", "writeRecycleBinDataRecord(): Write DATA error");
            } finally {
                if (outStream != null)
                    GlUtils.closeQuietly(outStream);
            }
        } catch(Exception ex) {
            Log.e("Impile.FileHelper", "writeRecycleBinDataRecord(): Common error");
        }
    }

    public static int deleteFile(File destFile)
    {
        int resCode = 1;

        try {
            // 0 only when the file was deleted; its media row is removed afterwards. A failed
            // delete or an exception gives 1.
            if(destFile.delete())
            {
                deleteMediaRecord(destFile.getPath());
                resCode = 0;
            }
        } catch(Exception ex) {}

        return resCode;
    }

    /**
     * Stored as given; cleanRecycleBin multiplies it into the allowance.
     */
    public static void setReservePercent(int percent)
    {
        reservePercent = percent;
    }

    private static void cleanRecycleBin(File trashDir)
    {
        // Dividing first keeps the product small. Example: a 32,000,000,000-byte volume at 5
        // percent allows 1,600,000,000 bytes. directorySize also counts the index and ".nomedia".
        long trashFree = trashDir.getTotalSpace() / 100 * reservePercent;

        long trashSize = directorySize(trashDir);

        if(trashSize > trashFree)
        {
            // Trims down to 70 percent of the allowance. Example: allowance 1,000,000,000 and
            // trash 1,200,000,000 give a target of 1,200,000,000 - 700,000,000 = 500,000,000 bytes
            // to free.
            long spaceForFree = trashSize - (long)(trashFree * 0.7f);
            File dataFile = new File(trashDir, ".trash_db");

            ArrayList data = readRecords(trashDir, dataFile);
            RecycleRecord rec;
            File fFile;
            long freed = 0, freedCur;
            int i;

            // With one record or fewer nothing is deleted, since the last record is always kept.
            if((data != null) && (data.size() > 1)) {
                boolean adjTimeOK = false;

                // The newest record is never removed
                for (i = 0; i < (data.size() - 1); i++) {
                    rec = (RecycleRecord) data.get(i);
                    fFile = rec.file;
                    freedCur = 0;

                    try {
                        if(fFile.canWrite()) {
                            freedCur = fFile.length();
                            // Records are walked oldest first in index order; only a successful
                            // delete adds to freed, and a file that cannot be written is passed
                            // over.
                            if (fFile.delete()) freed += freedCur;
                        }
                    } catch(Exception ex) {}

                    if (freed >= spaceForFree) {
                        adjTimeOK = true;
                        break;
                    }
                }

                // When the loop ends without reaching the target, i is size-1, and the decrement
                // makes the copy below start at the last record. After a break, records up to i
                // are dropped from the index whether or not their file was deleted.
                if (!adjTimeOK)
                    i--;

                // The index is rewritten only if some bytes were freed.
                if (freed > 0) {
                    ArrayList newData = new ArrayList(data.size() - i + 1);
                    for (int j = i + 1; j < data.size(); j++)
                        newData.add(data.get(j));

                    if (!newData.isEmpty())
                    {
                        File tempFile = new File(trashDir, ".trash_db_temp");
                        PrintWriter Logwriter = null;

                        boolean doRecycle = false;
                        try {
                            Logwriter = new PrintWriter(tempFile, "UTF8");
                            RecycleRecord cRec;
                            for (int j = 0; j < newData.size(); j++) {
                                cRec = (RecycleRecord) (newData.get(j));
                                Logwriter.println(cRec.toString());
                            }
                            Logwriter.flush();
                            doRecycle = true;
                        } catch (Exception ex) {
                            Log.e("Impile.FileHelper", "cleanRecycleBin(): Write TEMP error");
                        } finally {
                            if (Logwriter != null)
                                GlUtils.closeQuietly(Logwriter);
                        }

                        if (doRecycle) {
                            // Between the delete and the rename the index is missing;
                            // writeRecycleRecord promotes the temp file if the rename does not
                            // happen.
                            dataFile.delete();
                            tempFile.renameTo(dataFile);
                        }
                    }
                }
            }
        }
    }

    public static ArrayList getAllRecords()
    {
        // Gathers records from the trash index of every storage root; roots without an index add
        // nothing.
        File[] stDirs = getStorageDirs();
        ArrayList res;
        res = new ArrayList();
        ArrayList subRecs;

        for(int i = 0; i < stDirs.length; i++)
        {
            File trashDir = new File(stDirs[i], ".ImPile_trash");
            File indexFile = new File(trashDir, ".trash_db");
            subRecs = readRecords(trashDir, indexFile);
            if(subRecs != null) res.addAll(subRecs);
        }

        // Sorted with RecycleRecord's own ordering, so the result does not depend on volume order.
        Collections.sort(res);

        return res;
    }

    //-----------------------------------------

    private static String getExtension(String fileName)
    {
        String extension = "";
        int oIdx = fileName.lastIndexOf('.');

        // Only a dot that is neither first nor last counts. Examples: "a.b.png" gives "png";
        // ".nomedia" and "photo." give "".
        if(oIdx > 0 && oIdx < (fileName.length() - 1))
            extension = fileName.substring(oIdx + 1);

        return extension;
    }

    private static String stripExtension(String fileName)
    {
        String resName;
        int oIdx = fileName.lastIndexOf('.');

        // Same dot rule as getExtension: "a.jpg" gives "a", while ".nomedia" and "photo." stay as
        // they are.
        if((oIdx > 0) && (oIdx < (fileName.length() - 1)))
            resName = fileName.substring(0, oIdx);
        else
            resName = fileName;

        return resName;
    }

    private static long directorySize(File dir)
    {
        long res = 0;

        try {
            // Sums the lengths of direct entries only; a subdirectory's length does not include
            // its contents. A missing directory or denied access gives 0.
            if(dir.isDirectory()) {
                File[] files = dir.listFiles();
                if(files != null)
                    for (int i = 0; i < files.length; i++)
                        res += files[i].length();
            }
        }
        catch(SecurityException ex) {}

        return res;
    }

    private static int findSuffixStart(String origName)
    {
        // Scans backwards for a trailing " (digits)" and returns the index of its space, or the
        // full length when none is found. Example: "IMG (3)" goes ')' at 6, '3' at 5, '(' at 4, '
        // ' at 3, and returns 3. "IMG(3)", "IMG ()" and "(3)" all return their length unchanged.
        int pos = origName.length();
        int state = 0;

        for(int i = origName.length() - 1; i >= 0; i--)
        {
            char curChr = origName.charAt(i);

            switch(state)
            {
                case 0:
                    if(curChr == ')')
                        state = 1;
                    else
                        return pos;
                    break;

                case 1:
                    if(Character.isDigit(curChr))
                        state = 2;
                    else
                        return pos;
                    break;

                case 2:
                    if(curChr == '(')
                        state = 3;
                    else if(!(Character.isDigit(curChr)))
                        return pos;
                    break;

                case 3:
                    if(curChr == ' ')
                    {
                        pos = i;
                        return pos;
                    }
                    else
                        return pos;
            }
        }

        return pos;
    }

    //-----------------------------------------

    private static void createImageDBRecord(String fullPath)
    {
        File imFile = new File(fullPath);
        File parentDir = imFile.getParentFile();
        if(parentDir == null)
            parentDir = new File("/");

        String fileName = imFile.getName();
        long fLen = 0, fModTime = 0;
        try {
            // No file means no row. If reading size or time throws, the row is still written with
            // 0 for both.
            if (imFile.exists()) {
                fLen = imFile.length();
                fModTime = imFile.lastModified();
            } else
                return; // No such file - no DB record
        }
        catch(Exception ex)
        {
            Log.e("Impile.FileHelper", "createImageDBRecord - Error on getting file size and mod date");
        }

        ContentValues imData = new ContentValues();
        imData.put(MediaStore.Images.Media.DATA, fullPath);
        imData.put(MediaStore.Images.Media.SIZE, fLen);
        imData.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        imData.put(MediaStore.Images.Media.TITLE, stripExtension(fileName));
        // MediaStore stores these dates in seconds, hence the division of the millisecond values
        // by 1000.
        imData.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis()/1000);
        imData.put(MediaStore.Images.Media.DATE_MODIFIED, fModTime/1000);
        // The bucket groups images by parent directory and uses the key that GlUtils.hashKey
        // derives from the parent path, the same as copyMediaRecord and renameMediaRecord.
        imData.put(MediaStore.Images.Media.BUCKET_ID, GlUtils.hashKey(parentDir.getPath()));
        imData.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, parentDir.getName());

        String resType = getMimeType(fileName);
        // MIME_TYPE is left out when the extension maps to no type.
        if(resType != null)
            imData.put(MediaStore.Images.Media.MIME_TYPE, resType);

        ExifInterface inf = null;
        try {
            inf = new ExifInterface(fullPath);
        } catch(IOException ex) {
            Log.w("Impile.FileHelper", "createImageDBRecord: exifInterface IOException for file " + fullPath);
        }
        // An unreadable EXIF block only drops the description, location, date taken and
        // orientation; the row is still written.
        if(inf != null) {
            resType = inf.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
            if(resType != null)
                imData.put(MediaStore.Images.Media.DESCRIPTION, resType);

            double[] locData = inf.getLatLong();
            if(locData != null)
            {
                imData.put(MediaStore.Images.Media.LATITUDE, locData[0]);
                imData.put(MediaStore.Images.Media.LONGITUDE, locData[1]);
            }
            long dateTime = inf.getDateTime();
            if(dateTime != -1)
                imData.put(MediaStore.Images.Media.DATE_TAKEN, dateTime);

            // EXIF orientation codes to rotation degrees
            int orient = inf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees; every other code, flips included,
            // becomes 0.
            switch(orient)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    resType = "90";
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    resType = "180";
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    resType = "270";
                    break;

                default:
                    resType = "0";
            }
            imData.put(MediaStore.Images.Media.ORIENTATION, Integer.valueOf(resType));
        }

        // When the bounds decode fails, BitmapFactory sets outWidth and outHeight to -1, so the
        // check keeps dimensions from a failed decode out of the row.
        BitmapFactory.decodeFile(fullPath, boundsOptions);
        if((boundsOptions.outWidth > 0) && (boundsOptions.outHeight > 0))
        {
            imData.put(MediaStore.Images.Media.WIDTH, boundsOptions.outWidth);
            imData.put(MediaStore.Images.Media.HEIGHT, boundsOptions.outHeight);
        }

        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imData);
    }

    private static void copyMediaRecord(String srcPath, String dstPath)
    {
        // Only the first row whose DATA equals the source path is used.
        Cursor imCur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                                      MediaStore.Images.Media.DATA + "=?", new String[] { srcPath }, null);
        boolean foundSrc = false;
        if(imCur != null)
        {
            try {
                if (imCur.moveToFirst()) {
                    // Prepare column indexes
                    int wSize = imCur.getColumnIndex(MediaStore.Images.Media.SIZE);
                    int wMType = imCur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                    int wDesc = imCur.getColumnIndex(MediaStore.Images.Media.DESCRIPTION);
                    int wPriv = imCur.getColumnIndex(MediaStore.Images.Media.IS_PRIVATE);
                    int wLat = imCur.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                    int wLong = imCur.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                    int wTaken = imCur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    int wOrient = imCur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    int wMagic = imCur.getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC);
                    int wW = imCur.getColumnIndex(MediaStore.Images.Media.WIDTH);
                    int wH = imCur.getColumnIndex(MediaStore.Images.Media.HEIGHT);

                    // Get data from source record
                    File imFile = new File(dstPath);
                    File parentDir = imFile.getParentFile();
                    if (parentDir == null)
                        parentDir = new File("/");
                    String fileName = imFile.getName();
                    long fModTime = 0;
                    try {
                        fModTime = imFile.lastModified();
                    } catch (Exception ex) {
                        Log.e("Impile.FileHelper", "copyImageDBRecord - Error on getting file mod date");
                    }

                    // Create destination record
                    ContentValues imData = new ContentValues();
                    imData.put(MediaStore.Images.Media.DATA, dstPath);
                    imData.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    imData.put(MediaStore.Images.Media.TITLE, stripExtension(fileName));
                    imData.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    imData.put(MediaStore.Images.Media.DATE_MODIFIED, fModTime / 1000);
                    imData.put(MediaStore.Images.Media.BUCKET_ID, GlUtils.hashKey(parentDir.getPath()));
                    imData.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, parentDir.getName());

                    // Copy media data fields from source record
                    if ((wSize != -1) && !(imCur.isNull(wSize)))
                        imData.put(MediaStore.Images.Media.SIZE, imCur.getLong(wSize));
                    if ((wMType != -1) && !(imCur.isNull(wMType)))
                        imData.put(MediaStore.Images.Media.MIME_TYPE, imCur.getString(wMType));
                    if ((wDesc != -1) && !(imCur.isNull(wDesc)))
                        imData.put(MediaStore.Images.Media.DESCRIPTION, imCur.getString(wDesc));
                    if ((wPriv != -1) && !(imCur.isNull(wPriv)))
                        imData.put(MediaStore.Images.Media.IS_PRIVATE, imCur.getInt(wPriv));
                    if ((wLat != -1) && !(imCur.isNull(wLat)))
                        imData.put(MediaStore.Images.Media.LATITUDE, imCur.getDouble(wLat));
                    if ((wLong != -1) && !(imCur.isNull(wLong)))
                        imData.put(MediaStore.Images.Media.LONGITUDE, imCur.getDouble(wLong));
                    if ((wTaken != -1) && !(imCur.isNull(wTaken)))
                        imData.put(MediaStore.Images.Media.DATE_TAKEN, imCur.getLong(wTaken));
                    if ((wOrient != -1) && !(imCur.isNull(wOrient)))
                        imData.put(MediaStore.Images.Media.ORIENTATION, imCur.getInt(wOrient));
                    if ((wMagic != -1) && !(imCur.isNull(wMagic)))
                        imData.put(MediaStore.Images.Media.MINI_THUMB_MAGIC, imCur.getLong(wMagic));
                    if ((wW != -1) && !(imCur.isNull(wW)))
                        imData.put(MediaStore.Images.Media.WIDTH, imCur.getInt(wW));
                    if ((wH != -1) && !(imCur.isNull(wH)))
                        imData.put(MediaStore.Images.Media.HEIGHT, imCur.getInt(wH));

                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imData);
                    foundSrc = true;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                if(imCur != null)
                    imCur.close();
            }
        }

        // No source row, or an exception before the insert finished, builds the row from the file
        // instead.
        if(!foundSrc)
        {
            createImageDBRecord(dstPath);
        }
    }

    private static void renameMediaRecord(String oldPath, String newPath)
    {
        File imFile = new File(newPath);
        File parentDir = imFile.getParentFile();
        if(parentDir == null)
            parentDir = new File("/");

        String fileName = imFile.getName();
        ContentValues imData = new ContentValues();
        imData.put(MediaStore.Images.Media.DATA, newPath);
        imData.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        imData.put(MediaStore.Images.Media.TITLE, stripExtension(fileName));
        imData.put(MediaStore.Images.Media.BUCKET_ID, GlUtils.hashKey(parentDir.getPath()));
        imData.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, parentDir.getName());

        // Updates only the path-derived fields of every row with the old path, so size, dates and
        // EXIF data stay as they were.
        int upd = resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imData,
                                  MediaStore.Images.Media.DATA + "=?", new String[] { oldPath });
        if(upd == 0)
            createImageDBRecord(newPath);
    }

    private static void deleteMediaRecord(String oldPath)
    {
        // Removes every row whose DATA equals the path; no row matching is not an error.
        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
                        new String[] { oldPath });
    }
}

/*
 * Stages images for upload by copying them into per-upload folders. Each UUID gets a folder under
 * an upload-queue root, and each item in it is a file named from the IUQ prefix and its position.
 * put copies a content or file URI into that folder under the current root and returns a file URI
 * to the copy. The current root is external storage when it is mounted, otherwise internal files.
 * get and purge look the folder up in both roots, external first.
 */
package com.quanolor.event.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.ImageDiskCache;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ImageUploadQueue {
    private static final String PFX = "IUQ";
    public static final String FOLDER = "upload-queue";
    private GlomperLogger log = GlomperLogger.getLogger();
    private final Context context;
    private ImageDiskCache diskCache;

    public ImageUploadQueue(Context context) {
        this.context = context;
        diskCache = new ImageDiskCache(context);
    }

    private boolean isSdCardAvailable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private File getExternalQueueDir(Context context) {
        final File queueDir = new File(Environment.getExternalStorageDirectory()
                , "Android/data/" + context.getPackageName()
                    + "/cache/" + ImageUploadQueue.FOLDER);
        if ( ! queueDir.exists() ) {
            queueDir.mkdirs();
        }
        return queueDir;
    }

    private File getInternalQueueDir(Context context) {
        final File queueDir = new File(context.getFilesDir(), ImageUploadQueue.FOLDER);
        if (!queueDir.exists()) {
            queueDir.mkdirs();
        }
        return queueDir;
    }

    /**
     * Lists the external root before the internal one; findQueueDir returns the first match in
     * this order, and purge walks both. Both roots are created here if they are missing.
     */
    public File[] getQueueDirs() {
        return new File[] { getExternalQueueDir(context), getInternalQueueDir(context) };
    }

    public File getCurrentQueueDir() {
        return isSdCardAvailable()? getExternalQueueDir(context): getInternalQueueDir(context);
    }

    private File findQueueDir(UUID id) {
        for (File file : getQueueDirs()) {
            final File dir = new File(file, id.toString());
            if (dir.exists()) {
                return dir;
            }
        }
        return null;
    }



    /**
     * Only the current root is checked. If storage availability changed since an earlier put for
     * the same id, a second folder for that id is created under the other root.
     */
    private File createOrFindQueueDir(UUID id) {
        final File dir = new File(getCurrentQueueDir(), id.toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Example: position 3 becomes IUQ3, and a negative position keeps its sign, as in IUQ-1.
     */
    private String getQueueItemName(long position) {
        return PFX + Long.toString(position);
    }

    private InputStream getUriStream(ContentResolver resolver, Uri fileUri)
            throws FileNotFoundException {
        InputStream is = null;
        final String scheme = fileUri.getScheme();

        // content URIs go through the resolver's file descriptor, which AutoCloseInputStream
        // closes together with the stream. file URIs are opened as plain paths. Any other scheme,
        // such as http, throws IllegalArgumentException, which put catches.
        if ("content".equals(scheme)) {
            final ParcelFileDescriptor descr = resolver.openFileDescriptor(fileUri, "r");
            is = new ParcelFileDescriptor.AutoCloseInputStream(descr);
        } else if ("file".equals(scheme)) {
            final File file = new File(fileUri.getSchemeSpecificPart());
            is = new FileInputStream(file);
        } else {
            throw new IllegalArgumentException("Unsupported source scheme " + scheme);
        }

        return is;
    }

    public Uri put(UUID id, long position, Uri fileUri) {
        final Uri result;
        final File queueDir = createOrFindQueueDir(id);
        final File queueItemFile = new File(queueDir, getQueueItemName(position));

        InputStream is = null;
        OutputStream os = null;

        try {
            is = getUriStream(context.getContentResolver(), fileUri);
            os = new FileOutputStream(queueItemFile);
            int nread;
            final byte[] buf = new byte[4192];

            // Copies chunk by chunk until read returns -1, writing only nread bytes each round
            // because the last read may fill only part of the buffer.
            while (-1 != (nread = is.read(buf))) {
                os.write(buf, 0, nread);
            }
            // The opaque part is the absolute path, so the URI has the form file:/path/IUQ3 with
            // no authority.
            result = new Uri.Builder().scheme("file")
                                      .encodedOpaquePart(queueItemFile.getAbsolutePath())
                                      .build();
        } catch (Exception e) {
            // On any failure the partly written item is deleted and null is returned; both streams
            // are still closed in the finally block.
            log.e(e, "Cannot place %s as %d for %s", fileUri, position, id);
            queueItemFile.delete();
            return null;
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (Exception e) {
                }
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                }
        }

        if( result != null ) {
            try {
                // The queued copy is passed to the disk cache as both arguments. An IOException
                // here is only printed, and the URI is still returned.
                diskCache.copyImage(result, result, true);
            } catch( IOException ex ) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public File get(UUID id, long position) {
        final File dir = findQueueDir(id);
        // Returns the expected file even if that position was never put; only a missing id folder
        // yields null.
        return dir != null? new File(dir, getQueueItemName(position)): null;
    }

    public void purge(final UUID id) {
        final File dir = findQueueDir(id);
        // The lookup only decides whether to purge. Once a folder is found, the id folder is
        // cleared in every root, because puts made under different storage states can leave copies
        // in either.
        if (dir != null) {
            log.d("Removing all queued files for %s", id);
            for (File queueDir : getQueueDirs()) {
                final File idDir = new File(queueDir, id.toString());
                // Each file is deleted as a filter side effect and false keeps the result empty;
                // the folder delete that follows works only once the directory is empty.
                idDir.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        pathname.delete();
                        return false;
                    }
                });
                idDir.delete();
            }
        } else {
            log.d("Upload queue, cannot purge %s, does not exist", id);
        }
    }
}

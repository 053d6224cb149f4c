/*
 * Lets an activity get an image from the camera, any gallery app, or an in-app cover gallery.
 * pickImage and pickCover show a list dialog, and the tapped index is sent to a pick method that
 * starts an activity for result. For the camera, a uniquely named temporary file is created in a
 * cache directory and given to the camera as its output. The instance keeps that file so the
 * caller can read it later with getCameraCaptureFile, and clearCahe deletes such files.
 */
package com.quanolor.event.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.ui.activities.events.EventCoverActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Random;

public class ImagePicker {

    /**
     * Request codes passed to startActivityForResult so the host activity can tell the results
     * apart; the cover gallery passes 1 instead.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 0x5610;
    public static final int REQUEST_IMAGE_PICK    = 0x5620;

    private static final GlomperLogger log = GlomperLogger.getLogger();
    private static final Random rng = new Random();
    private final Activity context;
    /**
     * Set only by pickFromCamera and held only by this instance, so the same ImagePicker must be
     * kept until the camera result is handled.
     */
    private File cameraCapture = null;

    public ImagePicker(Activity context) {
        this.context = context;
    }

    public void pickImage() {
        new AlertDialog.Builder(context)
        .setTitle(R.string.image_pick_title)
        .setItems(R.array.image_pick_sources, imagePickerListener)
        .create()
        .show();
    }
    
    public void pickCover(int coverResId) {
    	new AlertDialog.Builder(context)
        .setTitle(R.string.cover_pick_title)
        .setItems(R.array.cover_pick_sources, new CoverDilogListener(coverResId))
        .create()
        .show();
    }

    private class CoverDilogListener implements DialogInterface.OnClickListener{

    	private int coverResId;
    	public CoverDilogListener(int coverResId) {
    		this.coverResId = coverResId;
    	}
    	/**
    	 * Indices follow the order of the cover_pick_sources array: 0 cover gallery, 1 camera, 2
    	 * gallery. Any other index is only logged.
    	 */
    	public void onClick(DialogInterface dialog, int which) {
    		switch (which) {
    		case 0:  pickFromCoverGallery(coverResId); break;
    		case 1:  pickFromCamera(); break;
    		case 2:  pickFromGallery(); break;
    		default: log.w("ImagePicker: unsupported import source id %d", which);
    		}
    	}
    }

    private DialogInterface.OnClickListener imagePickerListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Indices follow image_pick_sources, so 0 is the camera and 1 the gallery, one lower
            // than in the cover dialog, which puts the cover gallery first.
            switch (which) {
            case 0:  pickFromCamera(); break;
            case 1:  pickFromGallery(); break;
            default: log.w("ImagePicker: unsupported import source id %d", which);
            }
        }
    };

    private void pickFromCoverGallery(int coverResId) {
    	Intent intent = new Intent(context, EventCoverActivity.class);
    	intent.putExtra("cover_res_id_extra", coverResId);
    	context.startActivityForResult(intent, 1);
    }
    
    public void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        context.startActivityForResult(
                        Intent.createChooser(intent,
                                context.getString(R.string.image_pick_choose_from_prompt)),
                                REQUEST_IMAGE_PICK);
    }

    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File tmpFile = getImageCaptureFile(context);
        log.d("Storing captured image as %s", tmpFile.getAbsolutePath());
        // The camera writes its full-size picture to this file URI rather than returning it in the
        // result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        Intent chooser = Intent.createChooser(intent,
                            context.getString(R.string.image_pick_take_picture));
        context.startActivityForResult(chooser, REQUEST_IMAGE_CAPTURE);

        cameraCapture = tmpFile;
    }
    public File getCameraCaptureFile() {
        return cameraCapture;
    }

    private static File getCacheDir(Context ctx) {
        File cacheDir = null;
        final String extStorState = Environment.getExternalStorageState();

        // pickFromCamera and clearCahe both resolve the directory through here, so they pick the
        // same location for a given storage state.
        if(Environment.MEDIA_MOUNTED.equals(extStorState)) {
            cacheDir = new File(Environment.getExternalStorageDirectory()
                    , "Android/data/" + ctx.getPackageName() + "/cache");
        } else {
            cacheDir = new File("/data/local/tmp");
        }

        if(! cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    public static File getImageCaptureFile(Context ctx) {
        final File cacheDir = getCacheDir(ctx);
        // The name joins the package, the current time in base 36 and a random int; at 1000 ms,
        // for example, the time part is "rs". The -camera.tmp suffix is what clearCahe matches.
        final File tmpFile = new File(cacheDir
                , ctx.getPackageName() + "-" + Long.toString(System.currentTimeMillis(), 36)
                + "-" + Integer.toString(rng.nextInt()) + "-camera.tmp");

        if(! tmpFile.exists()) {
            try {
                if( ! tmpFile.createNewFile() ) {
                    throw new IOException("File: " + tmpFile.getAbsolutePath());
                }
            } catch(IOException e) {
                // A failed creation is logged and shown as a toast, but the File is still
                // returned, so the path may not exist on disk.
                log.e("ImagePicker: Cannot create temporary image file %s", tmpFile);
                Toast.makeText(ctx, "Failed to create temporary file", Toast.LENGTH_LONG).show();
            }
        }
        return tmpFile;
    }

    public static void clearCahe(Context ctx) {
        final File cacheDir = getCacheDir(ctx);
        // The filter is used only for its side effect: matching files are deleted inside accept,
        // and returning false keeps the resulting array empty.
        cacheDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if( pathname.getName().endsWith("-camera.tmp") ) {
                    log.d("ImagePicker: removing cache entry %s", pathname.getAbsolutePath());
                    pathname.delete();
                }
                return false;
            }
        });
    }

}

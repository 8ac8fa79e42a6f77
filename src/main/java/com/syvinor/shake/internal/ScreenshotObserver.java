/*
 * Watches the media store for image changes and reports new screenshots to a listener on the main
 * thread. onChange checks that the URI is an image URI and that read permission is granted.
 * queryLatestImage then takes the newest image by date added, resolves its file path, and posts
 * the content URI only when that path mentions a screenshot.
 */
package com.syvinor.shake.internal;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.syvinor.shake.internal.ScreenshotDetector.ScreenshotListener;
import com.syvinor.shake.internal.utils.FileUtils;
import com.syvinor.shake.internal.utils.PermissionUtils;

public class ScreenshotObserver extends ContentObserver {

    /**
     * Prefix used by matchesImageUri: any changed URI starting with this string counts as an image
     * change.
     */
    private static final String imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();

    private final ContentResolver contentResolver;
    private final ScreenshotListener listener;
    private final Context context;

    // Fields which will be used to perform queries on cursor object on latest images added to media store.
    // We don't need to add all columns to the projection array since we only use these columns.
    private final String[] projection = new String[]{
            // ID of media file.
            MediaStore.Images.Media._ID,

            // File name only.
            MediaStore.Images.Media.DISPLAY_NAME,

            // Absolute path.
            MediaStore.Images.Media.DATA,

            // Time when the file was added to the media store.
            MediaStore.Images.Media.DATE_ADDED,

            MediaStore.Images.Media._ID,
    };

    private void queryLatestImage(Uri uri) {
        // Sorting by date_added descending puts the most recent image in the first row, which is
        // the only row examined.
        Cursor cursor = contentResolver.query(uri, projection, null, null, "date_added DESC");

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                if (idColumn < 0)
                    return;

                long id = cursor.getLong(idColumn);
                // Rebuilds the content URI from the row id; for example, id 42 gives the external
                // images URI followed by /42.
                Uri contentUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id);

                String filePath = FileUtils.getPathFromUri(context, contentUri);
                // A null path becomes an empty string, so it never matches.
                if (isScreenshotName(filePath != null ? filePath : "")) {
                    // Whatever thread delivered onChange, the listener is always invoked on the
                    // main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScreenshot(contentUri.toString());
                        }
                    });
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isScreenshotName(String name) {
        // Case-insensitive substring test over the whole path, so a folder name such as
        // Screenshots also matches.
        return name.toLowerCase().contains("screenshot");
    }

    public ScreenshotObserver(Context context, Handler handler, ContentResolver contentResolver, ScreenshotListener listener){
        super(handler);
        this.context = context;
        this.contentResolver = contentResolver;
        this.listener = listener;
    }

    private boolean matchesImageUri(Uri uri) {
        return uri.toString().matches(imageUri + ".*");
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        String requiredPermission;
        // API 33 and later grant image access through READ_MEDIA_IMAGES; earlier versions need
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 33) {
            requiredPermission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            requiredPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        boolean isGranted = PermissionUtils.isGranted(requiredPermission);

        // Without the permission nothing is queried, so screenshots taken during that time are not
        // reported.
        if (matchesImageUri(uri) && isGranted) {
            queryLatestImage(uri);
        }
    }
}

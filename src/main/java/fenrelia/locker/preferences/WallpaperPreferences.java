package fenrelia.locker.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import fenrelia.locker.LockscreenContext;
import fenrelia.locker.R;
import fenrelia.locker.WallpaperHelper;
import fenrelia.logger.Log;

import java.io.FileNotFoundException;

/**
 * Sets a custom lockscreen background: the user picks a picture, which is cropped and stored by
 * {@link WallpaperHelper#prepareWallpaper(Context, Bitmap, int)} where the lockscreen reads it.
 */
public class WallpaperPreferences extends Activity {
    private static final String TAG = "WallpaperPreferences";
    static final int SELECT_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No app found to pick a picture", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SELECT_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Unable to open the picture", e);
        }
        if (bitmap == null) {
            Toast.makeText(this, "Unable to read this picture", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        new AsyncSetWallpaper().execute(bitmap);
    }

    class AsyncSetWallpaper extends AsyncTask<Bitmap, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Bitmap... params) {
            return WallpaperHelper.prepareWallpaper(WallpaperPreferences.this, params[0], getResources().getInteger(R.integer.overlaycolor));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result)
                Toast.makeText(WallpaperPreferences.this, "Done", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(WallpaperPreferences.this, "This wallpaper is too large for this device", Toast.LENGTH_SHORT).show();
            ((LockscreenContext) getApplicationContext()).getBitmapCache().evictAll();
            finish();
        }
    }
}

/*
 * Builds a square JPEG from a picture chosen in the gallery or taken with the camera. On first
 * creation it starts a picker chosen by the ACTION extra, with the request code equal to that
 * action value. onActivityResult decodes the returned picture and gives it to the crop view. OK
 * passes the cropped bitmap to finishWithImage, which writes the file and returns its absolute
 * path under IMAGE_PATH_KEY. A cancelled picker or the cancel button returns RESULT_CANCELED. An
 * unreadable picture, a missing picker app or a failed write returns RESULT_OK with no path, so
 * callers should check for the extra.
 */
package com.cylelix.quiz.core.statistics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.localization.LocalizationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture from the gallery or the camera, as the "ACTION" extra says, lets the user crop it
 * square, writes it as a JPEG and returns its path in "image-path". A picture that can't be read
 * gives no path.
 */
public class ImageCropActivity extends Activity {

    public static final String ACTION_KEY = "ACTION";
    public static final String IMAGE_PATH_KEY = "image-path";
    private static final int GALLERY_ACTION = 1789;
    private static final int CAMERA_ACTION = 1664;
    private static final int JPEG_QUALITY = 90;

    private ImageCropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        cropView = (ImageCropView) findViewById(R.id.activity_image_crop_view);
        Button okButton = (Button) findViewById(R.id.activity_image_crop_ok_button);
        Button cancelButton = (Button) findViewById(R.id.activity_image_crop_cancel_button);
        okButton.setText(LocalizationManager.sharedInstance().localizedString("globals.ok"));
        cancelButton.setText(LocalizationManager.sharedInstance().localizedString("globals.cancel"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This needs a bitmap already set on the crop view, which happens only after a
                // successful onActivityResult.
                finishWithImage(cropView.croppedBitmap());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The picker is started only on first creation, so a re-created activity does not open a
        // second picker.
        if (savedInstanceState == null) {
            // Any action value other than CAMERA_ACTION, including a missing extra, opens the
            // gallery.
            int action = getIntent().getIntExtra(ACTION_KEY, GALLERY_ACTION);
            Intent picker;
            if (action == CAMERA_ACTION) {
                picker = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                picker.putExtra("android.intent.extras.CAMERA_FACING", 1);
            } else {
                picker = new Intent(Intent.ACTION_GET_CONTENT);
                picker.setType("image/*");
            }
            try {
                startActivityForResult(picker, action);
            } catch (ActivityNotFoundException e) {
                // When no app can handle the picker, the activity finishes at once with RESULT_OK
                // and no path.
                finishWithImage(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's cancellation carries straight through as this activity's cancellation.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bitmap bitmap = null;
        try {
            if (requestCode == CAMERA_ACTION) {
                // The camera result is read from the "data" extra of the returned intent, while a
                // gallery result is read as a content URI.
                bitmap = (Bitmap) data.getExtras().get("data");
            } else {
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Cannot read the picture", e);
        }
        // A null bitmap also covers a stream that BitmapFactory could not decode.
        if (bitmap == null) {
            finishWithImage(null);
        } else {
            cropView.setBitmap(bitmap);
        }
    }

    private void finishWithImage(Bitmap image) {
        Intent result = new Intent();
        if (image != null) {
            // The file name comes from StatisticsLevelFragment, so the picture lands in the same
            // app-private file every time and each result overwrites the last.
            File file = new File(getFilesDir(), StatisticsLevelFragment.TEMP_PHOTO_FILE_NAME);
            try {
                OutputStream outputStream = new FileOutputStream(file);
                image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
                outputStream.close();
                result.putExtra(IMAGE_PATH_KEY, file.getAbsolutePath());
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Cannot write the picture", e);
            }
        }
        // RESULT_OK is set even when writing failed; the missing path extra is then the only sign
        // of failure.
        setResult(RESULT_OK, result);
        finish();
    }
}

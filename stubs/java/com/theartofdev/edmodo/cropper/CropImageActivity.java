// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper),
// which no package registry serves. A small stand-in written for this project: its screen is
// built in code (a CropImageView over a "Crop" button). Crop writes the cropped image to the
// output URI (or a new file in the cache folder) and finishes with RESULT_OK and a
// CropImage.ActivityResult under CropImage.CROP_IMAGE_EXTRA_RESULT; a failure finishes with
// CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception. Back cancels.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the picked image in a CropImageView above a single Crop button, then compresses the crop
 * at quality 90 into the output URI or a new cache file and returns the result. Unlike the
 * library's screen, this stub has no action-bar menu, so it offers no rotate or flip.
 */
public class CropImageActivity extends Activity {

    // Larger pictures are decoded at a reduced size (a power-of-two step) to spare memory.
    private static final int MAX_DECODE_SIZE = 2048;

    private CropImageView cropImageView;
    private int requestedWidth;
    private int requestedHeight;
    private Bitmap.CompressFormat compressFormat;
    private Uri outputUri;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        requestedWidth = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        requestedHeight = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        compressFormat = (Bitmap.CompressFormat) intent.getSerializableExtra(CropImage.EXTRA_COMPRESS_FORMAT);
        outputUri = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT_URI);

        cropImageView = new CropImageView(this);
        cropImageView.setCropShape((CropImageView.CropShape) intent.getSerializableExtra(CropImage.EXTRA_CROP_SHAPE));
        cropImageView.setFixedAspectRatio(intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false));

        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        try {
            cropImageView.setBitmap(decode(source));
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > MAX_DECODE_SIZE || bounds.outHeight / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        in = getContentResolver().openInputStream(source);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                throw new IOException("Failed to decode image: " + source);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    private void crop() {
        try {
            Bitmap cropped = cropImageView.getCroppedImage(requestedWidth, requestedHeight);
            Uri out = outputUri;
            if (out == null) {
                String ext = compressFormat == Bitmap.CompressFormat.JPEG ? ".jpg"
                        : compressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
                out = Uri.fromFile(File.createTempFile("cropped", ext, getCacheDir()));
            }
            // A file URI is written directly; other URIs through the content resolver.
            OutputStream os = ContentResolver.SCHEME_FILE.equals(out.getScheme())
                    ? new FileOutputStream(out.getPath())
                    : getContentResolver().openOutputStream(out);
            if (os == null) {
                throw new FileNotFoundException("Cannot write to " + out);
            }
            try {
                cropped.compress(compressFormat, 90, os);
            } finally {
                os.close();
            }
            setResult(RESULT_OK, resultIntent(new CropImage.ActivityResult(out, null)));
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, resultIntent(new CropImage.ActivityResult(null, e)));
        finish();
    }

    private Intent resultIntent(CropImage.ActivityResult result) {
        Intent data = new Intent();
        data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result);
        return data;
    }
}

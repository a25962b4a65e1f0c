/*
 * Shows an image file, whose path comes in the "thumbnail" extra, in a popup window that dims what
 * lies behind it by half. The file is decoded as RGB_565 on the UI thread; if decoding fails, the
 * bitmap is null and the ImageView shows nothing.
 */
package net.melvono.bplusmangareader.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import net.melvono.bplusmangareader.R;

public class PopupImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_popup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(0.5f);
        String thumbnail = getIntent().getStringExtra("thumbnail");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(thumbnail, options);
        ImageView imageView = (ImageView) findViewById(R.id.imageViewPopup);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // State is passed to the superclass only below API 24 (N); from N on, nothing is saved
        // into the bundle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    public void closeActivity(View view) {
        finish();
    }
}

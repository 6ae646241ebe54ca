/*
 * Shows the full-size update guide image in a zoomable PhotoView, using the layout for the
 * standard mower types.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.ixtevex.dayeapp.R;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

public class UpdatePhotoActivity extends AppCompatActivity {

    private PhotoView mPhoto;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_photo);
        mPhoto = findViewById(R.id.iv_photo);
        //点击图片退出activity
        mPhoto.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                finish();
            }
        });
    }
}

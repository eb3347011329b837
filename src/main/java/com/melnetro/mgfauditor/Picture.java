package com.melnetro.mgfauditor;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Shows the picture named by the "Picture" extra (a URL or a file path) full screen, with zoom.
 */
public class Picture extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.picture);

        String sPicture = getIntent().getStringExtra("Picture");
        TouchImageView ivPicture = (TouchImageView) findViewById(R.id.ivPicture);

        // A missing or broken picture shows the no-image placeholder.
        Glide.with(this)
                .load(sPicture)
                .placeholder(R.mipmap.no_image)
                .error(R.mipmap.no_image)
                .into(ivPicture);
    }
}

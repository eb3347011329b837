/*
 * Fetches the picture at the URL passed to execute on a background thread, reads it whole into
 * memory, decodes it at a reduced sample size, and sets it on the constructor's ImageView on the
 * main thread. Any failure yields a null bitmap, which onPostExecute turns into the no-image
 * picture.
 */
package com.melnetro.mgfauditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the picture at the given URL in the background and puts it into the ImageView.
 */
@SuppressWarnings("deprecation")
public class WebImage extends AsyncTask<String, Void, Bitmap> {

    private static final int MAX_SIZE = 1024;

    private ImageView ivImage;

    public WebImage(ImageView ivImage) {
        this.ivImage = ivImage;
    }

    @Override
    protected Bitmap doInBackground(String... sUrls) {
        HttpURLConnection hucConnection = null;

        try {
            // Connecting may wait up to 10 s and each read up to 30 s; a timeout throws and ends
            // in the catch below.
            hucConnection = (HttpURLConnection) new URL(sUrls[0]).openConnection();
            hucConnection.setConnectTimeout(10000);
            hucConnection.setReadTimeout(30000);

            InputStream isImage = hucConnection.getInputStream();
            ByteArrayOutputStream baosImage = new ByteArrayOutputStream();
            byte[] bBuffer = new byte[8192];
            int iRead;

            while ((iRead = isImage.read(bBuffer)) != -1)
                baosImage.write(bBuffer, 0, iRead);

            isImage.close();

            // The bytes are kept so the same data can be decoded twice, once for size and once for
            // pixels.
            byte[] bImage = baosImage.toByteArray();

            // Large pictures are decoded at a power-of-two fraction, so neither side goes much
            // beyond MAX_SIZE pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bImage, 0, bImage.length, options);

            // Example: a 4000x3000 picture gives 4000/2 = 2000 >= 1024, so iSample becomes 2; then
            // 1000 and 750 are both below 1024, so it decodes at 2000x1500. Bytes that are not a
            // picture leave outWidth at -1, so the loop never runs.
            int iSample = 1;
            while (options.outWidth / (iSample * 2) >= MAX_SIZE || options.outHeight / (iSample * 2) >= MAX_SIZE)
                iSample *= 2;

            options = new BitmapFactory.Options();
            options.inSampleSize = iSample;

            return BitmapFactory.decodeByteArray(bImage, 0, bImage.length, options);
        } catch (Exception e) {
            Log.e("WebImage", "Download failed: " + e.toString());
        } finally {
            if (hucConnection != null)
                hucConnection.disconnect();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bmImage) {
        // A failed download or an empty URL shows the no-image picture.
        if (bmImage != null)
            ivImage.setImageBitmap(bmImage);
        else
            ivImage.setImageResource(R.mipmap.no_image);
    }
}

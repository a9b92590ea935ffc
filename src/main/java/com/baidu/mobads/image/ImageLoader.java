package com.baidu.mobads.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.baidu.mobads.utils.XAdSDKFoundationFacade;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Loads images from their URL into an ImageView, fetching off the main thread. */
public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Each call starts a new thread; the bitmap is set through the main looper because views may
     * only be changed there. An I/O failure only logs; undecodable data gives a null bitmap, which
     * clears the view.
     */
    public void loadImage(final ImageView imageView, final String url) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                main.post(() -> imageView.setImageBitmap(bitmap));
            } catch (IOException e) {
                XAdSDKFoundationFacade.getInstance().getAdLogger().i("ImageLoader", "load failed: " + url + " " + e);
            }
        }).start();
    }
}

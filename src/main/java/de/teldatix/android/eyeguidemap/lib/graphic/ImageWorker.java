package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Bitmap;

import java.util.concurrent.BlockingQueue;

/**
 * The decoding thread: it takes the queued tiles one by one, decodes each at its level and hands
 * the bitmap to the listener, until {@link #quit()}.
 */
public class ImageWorker extends Thread {

    public interface ImageResizedListener {
        void onImageDone(String key, Bitmap bitmap);
    }

    private final BlockingQueue<Tile> mQueue;
    private ImageResizedListener mListener;
    private volatile boolean mQuit;

    public ImageWorker(BlockingQueue<Tile> queue) {
        mQueue = queue;
    }

    public void setImageResizedListener(ImageResizedListener listener) {
        mListener = listener;
    }

    public void quit() {
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {
        // mQuit is volatile so that this thread sees the flag set by quit() on another thread.
        while (!mQuit) {
            try {
                final Tile tile = mQueue.take();
                final String key = tile.getKey();
                final Bitmap bitmap = tile.decode();
                // Checked again after decoding, which takes time: after a quit during decode, the
                // bitmap is dropped and not handed on.
                if (mListener != null && !mQuit) {
                    mListener.onImageDone(key, bitmap);
                }
            } catch (InterruptedException e) {
                // quit() interrupts the wait; the loop ends once mQuit is set
            }
        }
    }
}

/*
 * Shows an image gallery in a ViewPager with previous, next and auto-play controls. onCreateView
 * reads the gallery id, an optional file name and a start index from currentUri, then ConfigLoader
 * reads "<language>/<fileName>.json" in the background and builds Image entries from path plus src
 * and desc. onPostExecute installs the list and jumps to the index. Auto-play uses two main-thread
 * Handlers: runnable advances one page every AUTO_PLAY_DURATION ms and stops at the last page,
 * while progressRunnable refreshes a progress bar and seconds countdown every 50 ms as long as
 * isPlaying is set. onDestroyView drops images and pager, so later callbacks find an empty adapter
 * or a null pager.
 */
package de.teldatix.android.kaiserpfalz.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.teldatix.android.kaiserpfalz.MainActivity;
import de.teldatix.android.kaiserpfalz.R;
import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.SDCard;
import de.teldatix.android.kaiserpfalz.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageViewPagerFragment extends BaseFragment {

    private ViewPager pager;
    private ImagePagerAdapter pagerAdapter;

    private List<Image> images;
    private String fileName = "galleries";
    private ProgressBar progressBar;

    private String id;
    private int position;
    private TextView progressText;

    /**
     * Does not set isPlaying; the play button flips it right after this call, before the first
     * countdown tick 50 ms later checks it.
     */
    public void startAutoPlay() {
        handler.postDelayed(runnable, AUTO_PLAY_DURATION);
        playBtn.setImageResource(R.drawable.ic_stop_black_24dp);

        startProgress();
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(runnable);
        playBtn.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);

        stopProgress();
    }

    public void startProgress() {
        // Reference time for the countdown; runnable resets it on each page advance.
        start = System.currentTimeMillis();
        progressHandler.postDelayed(progressRunnable, 50);

        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        progressHandler.removeCallbacks(progressRunnable);

        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    private boolean isPlaying;
    private ImageButton playBtn;

    private Handler handler = new Handler();
    private Handler progressHandler = new Handler();

    /**
     * Milliseconds each page stays visible during auto-play.
     */
    public static final int AUTO_PLAY_DURATION = 8000;

    private long start;
    
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            long loopTime = System.currentTimeMillis();
             int diff = (int) (loopTime - start);

            // After 4000 ms of 8000 this gives 4000 × 200 / 8000 = 100.
            int currentProgress = (diff * 200 / AUTO_PLAY_DURATION);
            // Rounds up, so 3900 ms left shows 4 and 0 ms left shows 0.
            int remainingSeconds = (int) Math.ceil(((float)(AUTO_PLAY_DURATION - diff) / 1000));
            progressText.setText("" + remainingSeconds);

            progressBar.setProgress(currentProgress);

            // Reschedules only while playing, so clearing isPlaying ends the loop after at most
            // one more tick.
            if (isPlaying) {
                    progressHandler.postDelayed(this, 50);
            }
        }
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // pager is checked before images is used, and it is null once the view is destroyed.
            if (isPlaying && pager != null && pager.getCurrentItem() < (images.size() - 1)) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);

                // Reschedules first; if this step reached the last page, stopAutoPlay below
                // removes the pending run.
                handler.postDelayed(this, AUTO_PLAY_DURATION);

                start = System.currentTimeMillis();

                // Playback ends on arrival at the last page instead of after one more interval.
                if (pager.getCurrentItem() == (images.size() - 1)) {
                    stopAutoPlay();
                    isPlaying = false;
                }
            } else {
                stopAutoPlay();
                isPlaying = false;
            }
        }
    };

    private TextView toolbarTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //-- inflate the fragment layout
        View v = inflater.inflate(R.layout.fragment_image_viewpager, container, false);
        toolbarTextView = v.findViewById(R.id.textView);
        if (((MainActivity)getActivity()).isPopPath()) {
            Toolbar toolbar = v.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_logo_sharing_white);
            toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_color_pop));
            toolbarTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.header_pop));
            v.findViewById(R.id.extra_logo).setVisibility(View.VISIBLE);
        }

        setHasOptionsMenu(true);

        //-- create the viewpager and the adapter
        pager = v.findViewById(R.id.view_pager);

        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);

        // The adapter reports zero pages until the loader delivers the list.
        images = new ArrayList<>();
        pagerAdapter.notifyDataSetChanged();

        progressBar = v.findViewById(R.id.progress_bar);
        progressText = v.findViewById(R.id.progress_text);

        ImageView backButton = v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).navigateBack();
            }
        });

        final ImageButton prevBtn = v.findViewById(R.id.prev_btn);
        final ImageButton nextBtn = v.findViewById(R.id.next_btn);

        playBtn = v.findViewById(R.id.play_button);
        prevBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stepping back from page 0 is prevented in practice because onPageSelected
                // disables this button there.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying) {
                    stopAutoPlay();
                } else {
                    startAutoPlay();
                }
                isPlaying = !isPlaying;
            }
        });

        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int selectedPage) {
                // On the last page next and play are disabled, since auto-play has nowhere to go.
                if(selectedPage == images.size() - 1) {
                    nextBtn.setEnabled(false);
                    playBtn.setEnabled(false);
                } else {
                    nextBtn.setEnabled(true);
                    playBtn.setEnabled(true);
                }

                if(selectedPage == 0) {
                    prevBtn.setEnabled(false);
                } else {
                    prevBtn.setEnabled(true);
                }
            }

            @Override
            public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        pager.addOnPageChangeListener(listener);

        //-- get the id of the gallery
        id = currentUri.getQueryParameter("id");
        // Without a file parameter the default "galleries" file is used.
        String file = currentUri.getQueryParameter("file");
        if (file != null) fileName = file;

        //-- current gallery image position
        position = (Integer.parseInt(currentUri.getQueryParameter("index")));

        //-- load the json configuration file containing all gallery data, must be defined
        new ConfigLoader().execute();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the countdown updates, which touch views of the destroyed layout.
        progressHandler.removeCallbacks(progressRunnable);

        // With images null, getCount returns 0, so the notification empties the pager.
        images = null;

        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();

        // Later loader callbacks or timer runs that touch pager find it null once the view is gone.
        pager = null;
        pagerAdapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item navigates back, and the item is still passed on to the superclass.
        if(item.getItemId() == android.R.id.home){
            ((MainActivity)getActivity()).navigateBack();
        }
        return super.onOptionsItemSelected(item);
    }

    private class ConfigLoader extends AsyncTask<Void, Void, List<Image>> {
        private String galleryTitle;
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(getActivity());
            pd.setTitle("loading");
            pd.setMessage(Util.getString("please_wait", getActivity()));
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.show();
        }

        @Override
        protected List<Image> doInBackground(Void... params) {
            List<Image> files = new ArrayList<>();
            try {
                String locale = getResources().getConfiguration().locale.getLanguage();
                File file = SDCard.INSTANCE.getDefFile(locale + "/"+ fileName + ".json");

                JSONObject obj = Util.loadJsonObject(file);

                // The gallery sits under "galleries" then the id; a missing key throws, is logged,
                // and the images added so far are returned.
                JSONObject data = obj.getJSONObject("galleries").getJSONObject(id);
                String path = data.getString("path");

                galleryTitle = data.getString("title");

                if(data.has("images")){
                    JSONArray images = data.getJSONArray("images");
                    for (int i = 0; i < images.length(); i++) {
                        JSONObject imageData = images.getJSONObject(i);

                        // The path is prefixed as is, so "img/" and "a.jpg" become "img/a.jpg".
                        String imagePath = path + imageData.getString("src");

                        files.add(new Image(imagePath, imageData.getString("desc")));

                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            }

            // May be empty when reading failed; onPostExecute installs it either way.
            return files;
        }

        @Override
        protected void onPostExecute(List<Image> files) {
            images = files;
            // The view may be gone by now, when pager is null.
            if (pager != null) {
                pagerAdapter.notifyDataSetChanged();
                // The index is applied only after the adapter knows the new count.
                pager.setCurrentItem(position);
                // Null when the gallery could not be read.
                if (galleryTitle != null) toolbarTextView.setText(Html.fromHtml(galleryTitle));
            }
            if (pd != null) pd.dismiss();
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is built from the Image at that position.
            de.teldatix.android.kaiserpfalz.view.ImageView view = new de.teldatix.android.kaiserpfalz.view.ImageView(getContext(), images.get(position));
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            // Zero while images is null, as after onDestroyView.
            return images != null ? images.size() : 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (container != null) container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so identity decides the match.
            return view == object;
        }
    }

    /**
     * One gallery entry: the image path built from the gallery path plus src, and its description
     * text.
     */
    public class Image {
        public String src;
        public String desc;

        Image(String src, String desc){
            this.src = src;
            this.desc = desc;
        }
    }
}

/*
 * Shows two stacked images with a seek bar that fades the top one in over the bottom one, plus a
 * header and footer text. onCreateView reads the blend id from currentUri, which must be set
 * beforehand, and starts ConfigLoader. ConfigLoader reads "<language>/blend.json" from the SD card
 * in the background, picks the entry for the id and loads its start and end bitmaps at screen
 * width. On the main thread it then fills the views and closes its progress dialog.
 */
package de.teldatix.android.kaiserpfalz.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.teldatix.android.kaiserpfalz.MainActivity;
import de.teldatix.android.kaiserpfalz.R;
import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.SDCard;
import de.teldatix.android.kaiserpfalz.util.Util;

import java.io.File;

import org.json.JSONObject;

public class BlendFragment extends BaseFragment {

    private ImageView iv, iv2;
    private TextView header, footer;
    private String id;
    private DisplayMetrics metrics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //-- inflate the fragment layout
        View v = inflater.inflate(R.layout.fragment_blend, container, false);

        //-- calculate the current screen size
        metrics = new DisplayMetrics();
        // Metrics are filled before the loader starts because doInBackground reads widthPixels.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //-- get the id of the blend item
        id = currentUri.getQueryParameter("id");

        //-- load the json configuration file containing all blend data, must be defined
        new ConfigLoader().execute();

        setHasOptionsMenu(true);

        // Assigning views after execute() still works: onPostExecute is posted to the main thread,
        // which stays busy in this method until it returns.
        iv = v.findViewById(R.id.a_image);
        iv2 = v.findViewById(R.id.a_image2);
        header = v.findViewById(R.id.header);
        footer = v.findViewById(R.id.footer);

        ImageView backButton = v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).navigateBack();
            }
        });

        //-- handle the change of the current visible image via seekbar
        SeekBar seekbar = v.findViewById(R.id.seekbar);
        seekbar.setThumb(getResources().getDrawable(R.drawable.thumb));
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @SuppressLint("NewApi")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Newer APIs take a float alpha, where progress 50 gives 0.5f and 100 counts as
                // fully opaque; older ones take 0 to 255, where 50 × 2.55 = 127.5 rounds to 128.
                if(Build.VERSION.SDK_INT>=11) {
                    iv2.setAlpha(progress/100.f);
                } else {
                    final float f = 2.55f;
                    iv2.setAlpha(Math.round(progress * f));
                }

            }
        });

        // The top image starts fully transparent, so only the start image is visible until the bar
        // moves.
        if(Build.VERSION.SDK_INT>=11){
            iv2.setAlpha(0f);
        } else {
            iv2.setAlpha(0);
        }

        return v;
    }

    private class ConfigLoader extends AsyncTask<Void, Void, Void> {
        private Bitmap fromBitmap;
        private Bitmap toBitmap;
        private String headerText;
        private String footerText;
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled; it closes only in onPostExecute.
            pd = new ProgressDialog(getActivity());
            pd.setTitle("loading");
            pd.setMessage(Util.getString("please_wait", getActivity()));
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String locale = getResources().getConfiguration().locale.getLanguage();
                File file = SDCard.INSTANCE.getDefFile(locale + "/blend.json");

                JSONObject obj = Util.loadJsonObject(file);

                // A missing id throws here; the catch logs it, the fields stay null, and
                // onPostExecute skips them.
                JSONObject data = obj.getJSONObject(id);

                headerText = data.getString("header");
                footerText = data.getString("footer");

                File start = SDCard.INSTANCE.getImageFile("blend/"+data.getString("start"));
                File end = SDCard.INSTANCE.getImageFile("blend/"+data.getString("end"));

                // Both images get the screen width in pixels as their size argument.
                fromBitmap = Util.loadBitmap(start, metrics.widthPixels);
                toBitmap = Util.loadBitmap(end, metrics.widthPixels);
            } catch (Exception e) {
                Logger.log(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (!TextUtils.isEmpty(headerText)) {
                header.setText(headerText);
            }
            if (!TextUtils.isEmpty(footerText)) {
                footer.setText(footerText);
            }

            if (fromBitmap != null) {
                iv.setImageBitmap(fromBitmap);
            }
            if (toBitmap != null) {
                iv2.setImageBitmap(toBitmap);
            }
            // Keeps the fading image above the base image.
            iv2.bringToFront();
            if (pd != null) {
                pd.dismiss();
            }
        }
    }
}

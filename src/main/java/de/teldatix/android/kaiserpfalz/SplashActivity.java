/*
 * Shows an indeterminate progress bar while making sure the bundled content is unpacked to
 * storage, then hands off to MainActivity. If web/zuckerbergtor.html already exists, MainActivity
 * starts at once. Otherwise write-storage permission is obtained, sometimes after a rationale
 * dialog. InitTask then unzips R.raw.files into the data directory in the background before
 * starting MainActivity. If permission is denied, the activity finishes without starting
 * MainActivity.
 */
package de.teldatix.android.kaiserpfalz;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.SDCard;

import java.io.IOException;

public class SplashActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult to recognise this request.
     */
    private static final int REQUEST_WRITE_STORAGE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);

        // Only this one file is checked; its presence is taken to mean the content is already
        // unpacked.
        String dummyFile = "web/zuckerbergtor.html";
        if (!SDCard.INSTANCE.fileExists(dummyFile)) {
            requestExtractPermission();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private void requestExtractPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new InitTask().execute();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The request is only made after the user confirms the rationale, so the dialog
            // cannot be dismissed otherwise.
            builder.setMessage(R.string.data_permission_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                        }
                    });
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty result, as from an interrupted request, counts as a denial and closes the
            // activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new InitTask().execute();
            } else {
                finish();
            }
        }

    }

    private class InitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A failed unzip is only logged; onPostExecute still starts MainActivity, which
                // keeps polling for index.html.
                SDCard.INSTANCE.unzipRawResourceToDir(getResources(), R.raw.files, SDCard.INSTANCE.getDataDir());
            }
            catch (IOException e) {
                Logger.log(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread once the background extraction has returned.
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }
}

/*
 * Hosts one content fragment in R.id.content and moves between pages named by Uris, keeping its
 * own stack of BackStackEntry objects instead of the fragment manager's back stack. loadUrl picks
 * a fragment for a Uri through FragmentUtil. Going forward, it saves the outgoing fragment's data
 * and scroll position onto the top entry. Going back, it restores them from the top entry, then
 * swaps the new fragment in. The stack survives recreation under the "stack" key of the saved
 * state, and on a fresh start the activity polls once a second until index.html exists before
 * showing it. A text-to-speech engine speaks in the static LANG, which follows index.html or a
 * "lang" query parameter.
 */
package de.teldatix.android.kaiserpfalz;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.teldatix.android.kaiserpfalz.fragments.BaseFragment;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;
import de.teldatix.android.kaiserpfalz.fragments.MediaFragment;
import de.teldatix.android.kaiserpfalz.fragments.WebFragment;
import de.teldatix.android.kaiserpfalz.util.BackStackEntry;
import de.teldatix.android.kaiserpfalz.util.FragmentUtil;
import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.SDCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

/**
 * The main activity. Handles interaction between different views
 * (fragments) and keeps the navigation back stack.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Static and shared by all instances; written only through setLanguage and read when the
     * speech engine's language is set.
     */
    public static String LANG = "de";
    public static final String PACKAGE_NAME = "de.teldatix.android.kaiserpfalz";

    private BaseFragment currentFragment;

    /**
     * Set when pop_sprachwahl.html is loaded and cleared only when index.html is loaded, so it
     * stays true across the pages in between.
     */
    private boolean isPopPath = false;
    private TextToSpeech mTts;
    /**
     * Becomes true only after onInit reports SUCCESS; until then playTtsMessage does nothing.
     */
    private boolean ttsAvailable;
    private Handler handler = new Handler();

    private class SetLanguageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // May still be null on the first call from onCreate, because mTts is created at the
            // end of onCreate; onInit then applies LANG itself.
            if (mTts != null) {
                mTts.setLanguage(new Locale(LANG));
            }
            return null;
        }

    }

    // Waits until the web content is available, then shows the start page
    private Runnable runnable = new Runnable() {

        public void run() {
            // Reschedules itself every 1000 ms until both exist; currentFragment is the
            // WebFragment created in onCreate.
            if (SDCard.INSTANCE.getWebDir().exists() && SDCard.INSTANCE.getWebFile("index.html").exists()) {
                FragmentManager fm = getSupportFragmentManager();
                currentFragment.setCurrentUri(Uri.parse("index.html"));
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.content, currentFragment);
                fragmentTransaction.commit();
            }
            else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    private Stack<BackStackEntry> backStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so vector resources are enabled when the layout is
        // inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setLanguage("de");

        // Non-null only when the fragment manager restored a fragment after recreation.
        currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (savedInstanceState != null && savedInstanceState.containsKey("stack")) {
            Serializable stack = savedInstanceState.getSerializable("stack");
            // Both a Stack and an ArrayList are accepted; an ArrayList is copied in order, so its
            // last element becomes the top.
            if (stack instanceof Stack) {
                backStack = (Stack<BackStackEntry>) stack;
            }
            else if (stack instanceof ArrayList) {
                ArrayList<BackStackEntry> list = (ArrayList<BackStackEntry>) stack;
                backStack = new Stack<>();
                if (list != null) {
                    for (BackStackEntry bse : list) {
                        backStack.push(bse);
                    }
                }
            }
            if (currentFragment != null && currentFragment instanceof WebFragment && backStack != null) {
                loadUrl(backStack.peek().getUri(), false);
            }
        }
        else {
            backStack = new Stack<>();
        }

        // Fresh start: the index.html entry is pushed here, so the runnable only shows the page
        // and does not push again.
        if (currentFragment == null) {
            currentFragment = new WebFragment();

            BackStackEntry backStackEntry = new BackStackEntry();
            backStackEntry.setUri(Uri.parse("index.html"));
            backStack.push(backStackEntry);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            handler.post(runnable);
        }
        else if (backStack == null || backStack.isEmpty()) {
            backStack = new Stack<>();
            loadUrl(Uri.parse("index.html"), true);
        }
        // Keeps the fragment's Uri in step with the top entry.
        if (backStack != null && !backStack.empty()) {
            currentFragment.setCurrentUri(backStack.peek().getUri());
        }
        // Created last; onInit is called back later, and speech is off until then.
        mTts = new TextToSpeech(this, this);

    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Uses the content language LANG, which SetLanguageTask could not set before the
            // engine was ready.
            mTts.setLanguage(new Locale(LANG));
            ttsAvailable = true;
        }
    }

    public void playTtsMessage(String id) {
        if (ttsAvailable && id != null) {
            // The id is spoken as text, and QUEUE_FLUSH drops anything still queued or speaking.
            mTts.speak(id, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling runnable so it cannot run after the activity is destroyed.
        handler.removeCallbacks(runnable);
        if (mTts != null) {
            try {
                mTts.shutdown();
                mTts = null;
            }
            catch (IllegalArgumentException e) {
                Logger.log(e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTts != null) {
            mTts.stop();
        }
    }

    @Override
    public void onBackPressed() {
        boolean used = false;
        if (currentFragment instanceof MapFragment) {
            // The map fragment gets the first chance to handle back; only if it declines is the
            // page stack used.
            used = ((MapFragment) currentFragment).onBackPressed();
        }
        if (!used) {
            navigateBack();
        }
    }

    public void navigateBack() {
        // At least one entry always remains; back on the last entry closes the activity. Example:
        // [index, a, b] pops b and loads a with forward=false, giving [index, a].
        if (backStack.size() > 1) {
            backStack.pop();
            loadUrl(backStack.peek().getUri(), false);
        }
        else {
            finish();
        }
    }

    public void loadUrl(Uri uri, boolean forward) {
        loadUrl(uri, forward, false);
    }

    /**
     * Loads a given url into the matching fragment
     *
     * @param uri     The url to display
     * @param forward true to push a new back stack entry, false when navigating back
     * @param replace true to pop the current back stack entry first
     */
    public void loadUrl(Uri uri, boolean forward, boolean replace) {
        // Language and menu state are updated before the fragment is looked up, so they change
        // even when no fragment matches.
        String path = uri.getLastPathSegment();
        if (path != null && path.equals("pop_sprachwahl.html")) {
            isPopPath = true;
        }

        // Set language for specific language entry point html
        if (path != null && path.equals("index.html")) {
            setLanguage("de");
            // Reset menu state
            isPopPath = false;
        }
        else if (uri.getQueryParameter("lang") != null) {
            setLanguage(uri.getQueryParameter("lang"));
        }

        // Saves the outgoing page's state onto the entry it is leaving, which is still the top
        // because the new entry is pushed later.
        if (forward && !backStack.empty() && currentFragment != null) {
            currentFragment.save();
            // Save internal view state
            Bundle saveData = currentFragment.getSaveData();
            backStack.peek().setBundle(saveData);
        }

        // When no fragment matches the Uri, nothing is shown and the stack is left unchanged.
        BaseFragment newFragment = FragmentUtil.getFragmentForUri(uri);
        if (newFragment != null) {
            if (!forward) {
                // Going back, the destination entry is already on top because navigateBack popped
                // before calling.
                newFragment.setSaveData(backStack.peek().getBundle());
            }
            // Must run while currentFragment is still the outgoing fragment and before the new
            // entry is pushed.
            checkScrollPosition(forward, newFragment);

            if (newFragment instanceof MediaFragment) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (forward) {
                transaction.setCustomAnimations(android.R.anim.fade_in, R.anim.fragment_forward_exit);
            }
            else {
                transaction.setCustomAnimations(R.anim.fragment_back_enter, android.R.anim.fade_out);
            }
            transaction.replace(R.id.content, newFragment);
            currentFragment = newFragment;
            // With forward also true, the new page takes the place of the current one. Example:
            // [index, a] loading b gives [index, b].
            if (replace) {
                backStack.pop();
            }
            if (forward) {
                BackStackEntry backStackEntry = new BackStackEntry();
                backStackEntry.setUri(uri);
                backStack.push(backStackEntry);
            }
            // Committed after the stack is updated, so both agree once the transaction runs.
            transaction.commit();
        }
    }

    /**
     * Forward stores the outgoing WebFragment's scroll position in the top entry; back hands the
     * top entry's stored position to the incoming WebFragment.
     */
    private void checkScrollPosition(boolean forward, BaseFragment newFragment) {
        if (currentFragment instanceof WebFragment) {
            if (forward) {
                backStack.peek().setScrollPos(((WebFragment) currentFragment).getScrollPos());
            }
            ((WebFragment) currentFragment).setScrollPos(null);
        }
        if (!forward && newFragment instanceof WebFragment) {
            ((WebFragment) newFragment).setScrollPos(backStack.peek().getScrollPos());
        }
    }

    private void setLanguage(String lang) {
        LANG = lang;
        // The engine language is set on a background task, not on the caller's thread.
        new SetLanguageTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The whole stack is saved, and onCreate reads it back under the same key.
        savedInstanceState.putSerializable("stack", backStack);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Rewrites the top entry in place without navigating, so back returns to this Uri and the
     * stack size is unchanged.
     */
    public void setUri(Uri uri) {
        if (backStack != null && backStack.peek() != null) {
            backStack.peek().setUri(uri);
        }
    }

    public boolean isPopPath() {
        return isPopPath;
    }
}

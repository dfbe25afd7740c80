/*
 * Shows an interactive tour map with location tracking, hotspot dialogs, spoken navigation
 * instructions and a side drawer of station pages, in one of four variants chosen from the mapType
 * query parameter of the inherited currentUri. onCreateView inflates the layout once, loads the
 * drawer WebView and requests fine location permission; initMap runs either at once or from the
 * permission callback, shows a blocking spinner and starts an AsyncTask that loads maps, hotspots,
 * graph and instructions from the shared Cache before configuring the TouchImageView on the main
 * thread. After that, two listener objects drive the screen: the map adapter reacts to location
 * changes, hotspot entry and exit, taps and map switches, and the navigation adapter reacts to
 * reaching graph vertices. Those callbacks share lastHotSpotId, lastPassInstructionKey and
 * lastNavigationInstructionKey so that the same dialog or spoken message is not repeated, and
 * lastHotSpotId is carried across recreation through the save data.
 */
package de.teldatix.android.kaiserpfalz.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import de.teldatix.android.eyeguidemap.lib.graphic.MapAdapter;
import de.teldatix.android.eyeguidemap.lib.graphic.MapDefinition;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.eyeguidemap.lib.location.NavigationAdapter;
import de.teldatix.android.eyeguidemap.lib.location.RotationMode;
import de.teldatix.android.eyeguidemap.lib.navigation.LocationGraph;
import de.teldatix.android.eyeguidemap.lib.navigation.Vertex;
import de.teldatix.android.eyeguidemap.lib.util.InitialScaleType;
import de.teldatix.android.eyeguidemap.lib.util.InitialTranslation;
import de.teldatix.android.kaiserpfalz.MainActivity;
import de.teldatix.android.kaiserpfalz.R;
import de.teldatix.android.kaiserpfalz.UrlHotSpot;
import de.teldatix.android.kaiserpfalz.dialogs.Dialog;
import de.teldatix.android.kaiserpfalz.dialogs.HotSpotDialog;
import de.teldatix.android.kaiserpfalz.util.Cache;
import de.teldatix.android.kaiserpfalz.util.EyeWebClient;
import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.MapUtils;
import de.teldatix.android.kaiserpfalz.util.SDCard;
import de.teldatix.android.kaiserpfalz.util.Util;

import java.io.IOException;
import java.util.List;

/**
 * Implements Dialog.OnDismissListener so that every hotspot dialog it shows can clear openDialog
 * when it goes away.
 */
public class MapFragment extends BaseFragment implements Dialog.OnDismissListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_GPS = 100;

    /**
     * setMapType only overwrites this when the URI carries a mapType parameter, so without one the
     * previous value, initially DEFAULT, is kept.
     */
    private MapType mapType = MapType.DEFAULT;

    /**
     * Cached root view; onCreateView only inflates and wires listeners while this is null, so
     * later calls return the same instance with its existing listeners.
     */
    private View view;
    private View navigationInfo;
    private TextView goalView;
    private TextView distanceView;
    private TouchImageView mapView;

    /**
     * Toggled by the rotate menu item and starts false, so the first tap turns direction-only
     * rotation on.
     */
    private boolean rotationEnabled;

    /**
     * Spinner created in initMap and dismissed at the end of InitMapViewTask.onPostExecute.
     */
    private ProgressDialog pd;

    private DrawerLayout mDrawerLayout;
    /**
     * Hotspot dialog currently tracked as open; set when a dialog is shown from a tap or a hotspot
     * entry, cleared in onDismiss, and used by closeDialog and the delayed dismissal in
     * onHotspotsLeft.
     */
    private HotSpotDialog openDialog;

    /**
     * X position of the last ACTION_DOWN on the drawer WebView; later move, up and cancel events
     * are rewritten to this X.
     */
    private float m_downX;

    /**
     * The two instruction keys hold the id of the last spoken message so the same text is not
     * spoken twice in a row; lastHotSpotId holds the id of the last hotspot whose dialog or page
     * was opened.
     */
    private String lastPassInstructionKey, lastHotSpotId, lastNavigationInstructionKey;
    private Bundle savedInstanceState;

    /**
     * Picks the header text, drawer page, hotspot set, bottom menu resource and initial map id.
     */
    public enum MapType {DEFAULT, CAROLINGIAN, POP, RECO}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        // Restores lastHotSpotId written by save(), so a hotspot that was already opened before
        // the fragment was recreated does not pop its dialog again.
        if (getSaveData() != null) {
            lastHotSpotId = getSaveData().getString("lastHotSpotId");
        }
        // Must run before the switch below, because the header, the drawer page and the later map
        // loading all depend on mapType.
        setMapType();
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_map, container, false);
            // Lets the fragment receive onOptionsItemSelected for the home item.
            setHasOptionsMenu(true);
            TextView headerView = view.findViewById(R.id.header);
            switch (mapType) {
                case DEFAULT:
                    headerView.setText(Util.getString("tour_all_monuments", getContext()));
                    break;
                case CAROLINGIAN:
                    headerView.setText(Util.getString("karolingerroute", getContext()));
                    break;
                case POP:
                    headerView.setText(Util.getString("places_of_power", getContext()));
                    break;
                case RECO:
                    headerView.setText(Util.getString("reconstruction_original_size", getContext()));
                    break;
            }
            view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).navigateBack();
                }
            });
            navigationInfo = view.findViewById(R.id.ll_nav_info);
            goalView = view.findViewById(R.id.tv_ziel);
            distanceView = view.findViewById(R.id.tv_distance);

            // Cancelling also clears lastNavigationInstructionKey, so the first instruction of a
            // later route is spoken even if its key equals the last one.
            view.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapView.stopNavigation();
                    navigationInfo.setVisibility(View.GONE);
                    lastNavigationInstructionKey = null;
                }
            });
            view.findViewById(R.id.zoom_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapView.zoomPlus();
                }
            });
            view.findViewById(R.id.zoom_minus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapView.zoomMinus();
                }
            });
            // The drawer must be assigned before initWebView and requestGpsPermission, because the
            // web client callbacks and the bottom menu built by initMap both use it.
            mDrawerLayout = view.findViewById(R.id.drawer_layout);
            initWebView();
            requestGpsPermission();
        }
        return view;
    }

    /**
     * Loads the station list page for the current map type from the web directory on external
     * storage, runs it through translateHtml and shows it in the left drawer WebView as a string,
     * with the web directory as base URL so relative links and assets resolve there. An
     * IOException while reading is only logged and leaves the WebView without settings, content or
     * client.
     */
    private void initWebView() {
        WebView webView = view.findViewById(R.id.left_drawer);
        try {
            String url = null;
            switch (mapType) {
                case DEFAULT:
                    url = SDCard.INSTANCE.getWebDir().toURI().toString() + "/stationen.html?backstack=false";
                    break;
                case CAROLINGIAN:
                    url = SDCard.INSTANCE.getWebDir().toURI().toString() + "/stationen_karolinger.html?backstack=false";
                    break;
                case POP:
                    url = SDCard.INSTANCE.getWebDir().toURI().toString() + "/stationen_pop.html?backstack=false";
                    break;
                case RECO:
                    url = SDCard.INSTANCE.getWebDir().toURI().toString() + "/stationen_reco.html?backstack=false";
                    break;
            }
            String data = Util.readHtmlFile(url);
            data = Util.translateHtml(getActivity(), data);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

            webView.setHorizontalScrollBarEnabled(false);
            webView.loadDataWithBaseURL(SDCard.INSTANCE.getWebDir().toURI().toString(), data, "text/html", "UTF-8", "");

            // Multi-touch events are consumed by returning true, so the page never sees pinch
            // gestures; single-touch events are pinned to the down X and passed on by returning
            // false. Example: down at x=120, then a move at (300, 400) reaches the page as (120,
            // 400), so only vertical scrolling gets through.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getPointerCount() > 1) {
                        return true;
                    }
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            m_downX = event.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            event.setLocation(m_downX, event.getY());
                            break;
                    }
                    return false;
                }
            });
            EyeWebClient client = new EyeWebClient((MainActivity) getActivity());
            webView.setWebViewClient(client);
            // Link handling is delegated to EyeWebClient, whose two callbacks close the drawer and
            // open either the phases dialog or the dialog for hotspot id "21".
            client.setListener(new EyeWebClient.WebClientListener() {
                @Override
                public void onShowDialog() {
                    showDevelopingPhasesDialog();
                    mDrawerLayout.closeDrawers();
                }

                @Override
                public void onShowMuseumStation() {
                    mDrawerLayout.closeDrawers();
                    final HotSpot hotSpot = MapUtils.findHotSpotForId(getContext(), "21", mapType);
                    HotSpotDialog dialog = new HotSpotDialog();
                    dialog.setMapType(mapType);
                    dialog.setListener(new HotSpotDialog.HotspotDialogListener() {
                        @Override
                        public void navigate(String hotSpotId) {
                            try {
                                // When a route is already active, the last instruction key is
                                // reset so the new route's first instruction is spoken even if it
                                // repeats the old key.
                                if (mapView.isNavigating()) {
                                    lastNavigationInstructionKey = null;
                                }
                                mapView.navigateToHotspot(hotSpotId);
                                mapView.resetToInitialState();
                                navigationInfo.setVisibility(View.VISIBLE);
                                // The goal text uses the hotspot looked up above, not the id
                                // passed to navigate.
                                goalView.setText(Html.fromHtml(Util.getString(getContext(), "format_goal", hotSpot.getName())));
                                updateNavigationInfo();
                            } catch (IllegalAccessException e) {
                                Logger.log(e);
                            }
                        }
                    });
                    dialog.setHotSpot(hotSpot);
                    dialog.setOnDismissListener(MapFragment.this);
                    dialog.show(getFragmentManager(), dialog.getUUID());
                }
            });
        } catch (IOException e) {
            Logger.log(e);
        }
    }


    /**
     * When fine location is already granted initMap runs at once; otherwise it is deferred to
     * onRequestPermissionsResult. If the platform asks for a rationale, the request is only sent
     * after the user presses OK in the explanation dialog.
     */
    private void requestGpsPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(Util.getString("explain_location_permission", getContext()))
                        .setPositiveButton(Util.getString("ok", getContext()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
                            }
                        });
                builder.create().show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
            }
        } else {
            initMap();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Read after the user has answered: the snackbar appears only when permission was not
        // granted and the platform still reports that a rationale should be shown. For this
        // request code initMap runs in every branch, so the map loads with or without location
        // access.
        boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        switch (requestCode) {
            case REQUEST_GPS: {
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || !showRationale) {
                } else {
                    Snackbar.make(view, Util.getString(getContext(), "error_location_permission"), Snackbar.LENGTH_SHORT).show();
                }
                initMap();
            }
        }
    }

    /**
     * Shows a non-cancelable spinner that stays up until InitMapViewTask finishes, then builds the
     * bottom menu and starts the task. mapView is looked up only while null, which after onDestroy
     * sets it to null means a fresh lookup.
     */
    private void initMap() {
        pd = new ProgressDialog(getActivity());
        pd.setTitle(Util.getString("loading", getActivity()));
        pd.setMessage(Util.getString("please_wait", getActivity()));
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
        if (mapView == null) {
            mapView = view.findViewById(R.id.fragment_map_imageview);
        }
        initBottomMenu();
        new InitMapViewTask().execute();
    }

    /**
     * The callback is installed before the menu is inflated; it opens the left drawer, toggles
     * rotation, goes back or shows the phases dialog depending on the item id, and returns false
     * for every item. On devices without a compass sensor the rotate item is disabled and tinted
     * with the disabled colour.
     */
    private void initBottomMenu() {
        ActionMenuView bottomToolbar = view.findViewById(R.id.toolbar_bottom);
        final MenuBuilder menu = (MenuBuilder) bottomToolbar.getMenu();

        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (item.getItemId() == R.id.drawer) {
                    mDrawerLayout.openDrawer(Gravity.START);
                } else if (item.getItemId() == R.id.action_rotate) {
                    try {
                        // Enabling zooms to the current location, rotates by direction only and
                        // tints the icon with the secondary colour; disabling restores the
                        // untinted icon and turns rotation off.
                        rotationEnabled = !rotationEnabled;
                        if (rotationEnabled) {
                            mapView.zoomToLocation();
                            mapView.setRotationMode(RotationMode.ONLY_DIRECTION);
                            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_explore_white_24dp);
                            // mutate gives this drawable its own state, so the tint does not
                            // change other uses of the same icon resource.
                            d.mutate();
                            d.setTint(ContextCompat.getColor(getContext(), R.color.secondary));
                            item.setIcon(d);
                        } else {
                            item.setIcon(R.drawable.ic_explore_white_24dp);
                            mapView.setRotationMode(RotationMode.NOTHING);
                        }
                    } catch (IllegalAccessException e) {
                        Logger.log(e);
                    }
                } else if (item.getItemId() == android.R.id.home) {
                    getActivity().onBackPressed();
                } else if (item.getItemId() == R.id.phases1) {
                    showDevelopingPhasesDialog();
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        // DEFAULT has its own menu resource; the other three types share one.
        switch (mapType) {
            case DEFAULT:
                getActivity().getMenuInflater().inflate(R.menu.menu_map_activity, menu);
                break;
            case CAROLINGIAN:
            case POP:
            case RECO:
                getActivity().getMenuInflater().inflate(R.menu.menu_map_activity_karolinger, menu);
                break;
        }

        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            MenuItem menuItem = menu.findItem(R.id.action_rotate);
            menuItem.setEnabled(false);
            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_explore_white_24dp);
            d.mutate();
            d.setTint(ContextCompat.getColor(getContext(), R.color.btn_color_disabled));
            menuItem.setIcon(d);
        }
    }

    /**
     * Shows a fixed layout in an alert dialog whose OK button does nothing beyond closing it.
     */
    private void showDevelopingPhasesDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialog.setTitle(Util.getString("developing_phases", getContext())).setView(inflater.inflate(R.layout.dialog_developing_phases, null))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        dialog.create().show();
    }

    /**
     * Dismisses the tracked dialog only when it exists and is visible; openDialog itself is
     * cleared later through onDismiss.
     */
    private void closeDialog() {
        if (openDialog != null) {
            if (openDialog.isVisible()) {
                openDialog.dismiss();
            }
        }
    }

    /**
     * Shows a first-run hint overlay once per install, guarded by the "overlayShown" flag in the
     * default shared preferences. Tapping the first overlay swaps it for the second, which hides
     * itself after 2000 ms. The flag is written as soon as the overlay appears, so leaving without
     * tapping still counts as shown.
     */
    private void checkOverlay() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.getBoolean("overlayShown", false)) {
            final View overlay = view.findViewById(R.id.overlay);
            final View secondOverlay = view.findViewById(R.id.overlay_2);
            overlay.setVisibility(View.VISIBLE);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                    secondOverlay.setVisibility(View.VISIBLE);
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            secondOverlay.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
            });
            editor.putBoolean("overlayShown", true);
            editor.apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is null until initMap runs, and the first start of location updates happens in
        // onPostExecute.
        if (mapView != null) {
            mapView.startLocationUpdate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            // Stores the map's drawable state in the save data so the next onPostExecute can hand
            // it back through setRestoreBundle.
            addSaveData(mapView.getDrawableStateBundle());
            mapView.stopLocationUpdates();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both instruction keys so no earlier message is suppressed, then releases the
        // drawable and drops mapView, which makes onResume and onPause skip the map and initMap
        // look it up again.
        lastNavigationInstructionKey = null;
        lastPassInstructionKey = null;
        if (mapView != null) {
            mapView.setImageDrawable(null);
            mapView = null;
        }
    }

    /**
     * Speaks the pass instruction for a graph node id unless it equals the last id passed here.
     * The key is updated even when no instruction exists, so ids A, A, B, A speak A, B, A and skip
     * only the second A.
     */
    private void playPassMessage(String id) {
        String instruction = MapUtils.getPassInstruction(getActivity(), id, mapType);
        if (instruction != null) {
            if (lastPassInstructionKey == null || !id.equals(lastPassInstructionKey)) {
                getMainActivity().playTtsMessage(instruction);
            }
        }
        lastPassInstructionKey = id;
    }

    /**
     * Resolves an instruction key to text and speaks it; force bypasses the repeat check. A null
     * key is ignored and leaves lastNavigationInstructionKey unchanged, while a key without text
     * still becomes the last key.
     */
    private void playNavigationInstruction(String instructionsKey, boolean force) {
        if (instructionsKey != null) {
            String instruction = MapUtils.getNavigationInstruction(getActivity(), instructionsKey);
            if (instruction != null) {
                if (!force) {
                    if (lastNavigationInstructionKey == null || !instructionsKey.equals(lastNavigationInstructionKey)) {
                        getMainActivity().playTtsMessage(instruction);
                    }
                } else {
                    getMainActivity().playTtsMessage(instruction);
                }
            }
            lastNavigationInstructionKey = instructionsKey;
        }
    }


    /**
     * Shows the remaining distance from the current location along the current path using the
     * format_distance string; with no path or an empty one the panel is hidden instead, even right
     * after a navigate call made it visible.
     */
    private void updateNavigationInfo() {
        if (mapView.getCurrentPath() != null && !mapView.getCurrentPath().isEmpty()) {
            int distance = MapUtils.calculateDistance(mapView.getLocation(), mapView.getCurrentPath());
            distanceView.setText(Util.getString(getContext(), "format_distance", distance));
            navigationInfo.setVisibility(View.VISIBLE);
        } else {
            navigationInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Clears openDialog for any dismissed dialog, whatever its tag.
     */
    @Override
    public void onDismiss(String tag) {
        openDialog = null;
    }

    @Override
    public void save() {
        saveData.clear();
        addSaveData("lastHotSpotId", lastHotSpotId);
    }

    /**
     * Returns true when the back press was used to close the open left drawer; false lets the
     * caller handle it.
     */
    public boolean onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Loads the map data off the main thread and applies it to mapView in onPostExecute on the
     * main thread; the fields carry the results from one phase to the other.
     */
    private class InitMapViewTask extends AsyncTask<Void, Void, Void> {

        private List<MapDefinition> maps;
        private List<HotSpot> hotSpots;
        private LocationGraph graph;

        @Override
        protected Void doInBackground(Void... voids) {
            // Each map type has its own hotspot list in the cache, while maps, graph and
            // instructions are shared.
            maps = Cache.INSTANCE.getMaps();
            switch (mapType) {
                case DEFAULT:
                    hotSpots = Cache.INSTANCE.getHotSpots(getActivity());
                    break;
                case CAROLINGIAN:
                    hotSpots = Cache.INSTANCE.getHotSpotsCarolingian(getActivity());
                    break;
                case POP:
                    hotSpots = Cache.INSTANCE.getHotSpotsPop(getActivity());
                    break;
                case RECO:
                    hotSpots = Cache.INSTANCE.getHotSpotsReco(getActivity());
                    break;
            }
            graph = Cache.INSTANCE.getGraph();
            // Instructions are loaded here with the rest so this work also stays off the main
            // thread.
            Cache.INSTANCE.loadInstructions(getActivity());
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void v) {
            // Hands over the state saved in onPause, if any, before the rest of the map is
            // configured.
            mapView.setRestoreBundle(getSaveData());
            mapView.setInitialScaleType(InitialScaleType.FILL_SCREEN);
            mapView.setInitialTranslation(InitialTranslation.BOTTOM_RIGHT);
            mapView.setHotspots(hotSpots);
            mapView.setMaps(maps);
            mapView.setMapListener(mapAdapter);
            mapView.setGraph(graph);
            mapView.setNavigationListener(navigationAdapter);
            mapView.setAlwaysShowLocationCircle(true);
            // Fill and stroke share one blue and differ only in alpha, 120 against 180, so the
            // outline is more opaque than the circle.
            mapView.setLocationCircleColor(Color.argb(120, 46, 123, 255));
            mapView.setLocationCircleStrokeColor(Color.argb(180, 46, 123, 255));
            mapView.startLocationUpdate();
            mapView.setShowLocationOnMap(true);
            mapView.setMaxScale(3.0f);
            mapView.setHotSpotTextSize(26);
            // DEFAULT opens the "kaiser" map and every other type the "karolinger" map.
            switch (mapType) {
                case DEFAULT:
                    mapView.selectMapById("kaiser");
                    break;
                case CAROLINGIAN:
                case POP:
                case RECO:
                    mapView.selectMapById("karolinger");
                    break;
            }
            mapView.setLocationBitmap(R.drawable.ic_action_navigation_48dp);
            // The spinner stays until the map is fully configured.
            if (pd != null) {
                pd.dismiss();
            }

            Bundle b = getArguments();
            // A navigateTo argument starts routing to that hotspot straight away and skips the
            // first-run overlay; without it checkOverlay may show the hint.
            if (b != null && b.containsKey("navigateTo")) {
                try {
                    mapView.navigateToHotspot(b.getString("navigateTo"));
                    navigationInfo.setVisibility(View.VISIBLE);
                    goalView.setText(Html.fromHtml(Util.getString(getContext(), "format_goal", MapUtils.findHotSpotForId(getContext(), b.getString("navigateTo"), mapType).getName())));
                    updateNavigationInfo();
                } catch (IllegalAccessException e) {
                    Logger.log(e);
                }
            } else {
                checkOverlay();
            }
        }
    }

    /**
     * Maps "carolingian", "pop" and "reco" to their types and any other non-null value to DEFAULT;
     * a missing parameter leaves mapType unchanged.
     */
    public void setMapType() {
        if (currentUri.getQueryParameter("mapType") != null) {
            switch (currentUri.getQueryParameter("mapType")) {
                case "carolingian":
                    mapType = MapType.CAROLINGIAN;
                    break;
                case "pop":
                    mapType = MapType.POP;
                    break;
                case "reco":
                    mapType = MapType.RECO;
                    break;
                default:
                    mapType = MapType.DEFAULT;
                    break;
            }
        }
    }

    /**
     * Handles reaching a graph vertex. A single-entry path equal to this vertex means the
     * destination: hotspot "21" gets its instruction spoken, and any other hotspot is recorded in
     * lastHotSpotId and its URL opened with the instruction attached. Any other vertex just speaks
     * its instruction, subject to the repeat check.
     */
    private final NavigationAdapter navigationAdapter = new NavigationAdapter() {

        @Override
        public void onNodeReached(List<String> path, Vertex v) {
            String nodeId = v.getId();
            String instruction = MapUtils.getNavigationInstruction(getActivity(), nodeId, path, mapType);
            if (path.size() == 1 && path.get(0).equals(nodeId)) {
                // Cleared at the destination so instructions of the next route are not suppressed
                // by the final key of this one.
                lastNavigationInstructionKey = null;
                // Vertex "33" is looked up as hotspot "10", and further down its instruction value
                // is replaced by "goal_10".
                HotSpot hotSpot = MapUtils.findHotSpotForVertex(getContext(), nodeId.equals("33") ? "10" : nodeId, mapType);
                if (hotSpot != null) {
                    UrlHotSpot urlHotSpot = (UrlHotSpot) hotSpot;
                    if (urlHotSpot.getId().equals("21")) {
                        playNavigationInstruction(instruction, false);
                    } else {
                        lastHotSpotId = urlHotSpot.getId();
                        // DEFAULT URLs get the value as "?instruction=", the other types append it
                        // with "&instruction=". Example: URL "page.html" and value "k" under
                        // DEFAULT load "page.html?instruction=k".
                        String param = mapType == MapType.DEFAULT ? "?instruction=" : "&instruction=";
                        ((MainActivity) getActivity()).loadUrl(Uri.parse(urlHotSpot.getUrl() + param + (nodeId.equals("33") ? "goal_10" : instruction)), true);
                    }
                }
            } else {
                playNavigationInstruction(instruction, false);
            }
        }
    };

    private final MapAdapter mapAdapter = new MapAdapter() {

        @Override
        public void onLocationChanged(Location l) {
            // The distance panel is refreshed on every location update, but only while a route is
            // active.
            if (mapView.isNavigating()) {
                updateNavigationInfo();
            }
        }

        @Override
        public void onHotspotReached(List<HotSpot> hotSpotList) {
            if (!mapView.isNavigating()) {
                for (int i = 0; i < hotSpotList.size(); i++) {
                    final UrlHotSpot hotSpot = (UrlHotSpot) hotSpotList.get(i);
                    String id = hotSpot.getId();
                    // "152" is treated as "15" for the repeat check, so after either one has
                    // opened, reaching the other does not open a dialog again.
                    if (id.equals("152")) {
                        id = "15";
                    }
                    if (lastHotSpotId == null || !lastHotSpotId.equals(id)) {
                        // Any dialog still tracked is closed first, so only one dialog is kept in
                        // openDialog.
                        closeDialog();
                        if (hotSpot.getUrl() != null) {
                            HotSpotDialog dialog = new HotSpotDialog();
                            dialog.setMapType(mapType);
                            // Navigation requests from an automatically triggered dialog are
                            // ignored here.
                            dialog.setListener(new HotSpotDialog.HotspotDialogListener() {
                                @Override
                                public void navigate(String hotSpotId) {
                                }
                            });
                            dialog.setHotSpot(hotSpot);
                            dialog.setIsTriggered();
                            dialog.setIsSelfDismissing(true);
                            dialog.setLocation(70, 70);
                            dialog.setOnDismissListener(MapFragment.this);
                            dialog.show(getActivity().getSupportFragmentManager(), dialog.getUUID());
                            playPassMessage(hotSpot.getRelatedGraphNodeId());
                            openDialog = dialog;
                            lastHotSpotId = id;
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onHotspotsLeft(final List<HotSpot> hotSpotList) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (openDialog != null) {
                        for (int i = 0; i < hotSpotList.size(); i++) {
                            if (hotSpotList.get(i).getId().equals(openDialog.getUUID())) {
                                try {
                                    openDialog.dismiss();
                                } catch (Exception e) {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }, 5000);
        }

        @Override
        public void onHotspotClicked(final HotSpot hotSpot) {
            if (((UrlHotSpot) hotSpot).getUrl() != null) {
                HotSpotDialog dialog = new HotSpotDialog();
                dialog.setMapType(mapType);
                dialog.setListener(new HotSpotDialog.HotspotDialogListener() {
                    @Override
                    public void navigate(String hotSpotId) {
                        try {
                            if (mapView.isNavigating()) {
                                lastNavigationInstructionKey = null;
                            }
                            mapView.navigateToHotspot(hotSpotId);
                            mapView.resetToInitialState();
                            navigationInfo.setVisibility(View.VISIBLE);
                            goalView.setText(Html.fromHtml(Util.getString(getContext(), "format_goal", hotSpot.getName())));
                            updateNavigationInfo();
                        } catch (IllegalAccessException e) {
                            Logger.log(e);
                        }
                    }
                });
                dialog.setHotSpot(hotSpot);
                dialog.setOnDismissListener(MapFragment.this);
                dialog.show(getFragmentManager(), dialog.getUUID());
                openDialog = dialog;
            }
        }

        @Override
        public void onMapChanged() {
            // Switching maps turns off following the location.
            mapView.setFollowLocation(false);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item navigates back, and the item is still passed on to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            getMainActivity().navigateBack();
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the PDF files from the app's folder as a newest-first list with banner ads between rows,
 * plus an options menu of outside links and a rate prompt. PdfFilesLoader loads the list in the
 * background, and onLoadFinished passes it to displayFilesFromFolder, which stores it in data,
 * builds a new AdView map and a new adapter. setUpAndLoadNativeExpressAds then loads those banners
 * one at a time, each load starting the next. Multi-select rows open an ActionMode whose title
 * counts the selection, and deleting goes through the host activity, which then calls
 * finishActionMode to rescan the folder.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ConsentMainActivity;
import com.tortavio.pdfcreator.ui.tutorial.TutorialActivity;
import com.tortavio.pdfcreator.utils.FileUtils;
import com.tortavio.pdfcreator.utils.SharedPrefUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PdfFileListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<File>>,
        PdfFilesRecyclerViewAdapter.FileRecyclerViewListener, ActionMode.Callback {

    public static final String FRAGMENT_TAG = "PdfFileListFragment";
    private static final String TAG = "PdfFileListFragment";

    private static final int FILES_LOADER_ID = 87;

    private static final int REQUEST_CODE_RATE_DIALOG_FRAGMENT = 19;
    /**
     * Read from the fragment arguments in onCreate; when true, each ad request carries the "npa"
     * network extra set to "1".
     */
    public Boolean npa = false;
    public Boolean gdpr = false;

    private MainActivity activity;
    /**
     * Keys are list positions spaced MainActivity.ITEMS_PER_AD apart, starting at 0; the adapter
     * receives this same map, and loadNativeExpressAd loads banners from it.
     */
    private Map<Integer, AdView> nativeExpressAdViewMap;
    private RecyclerView recyclerView;
    private PdfFilesRecyclerViewAdapter adapter;
    private PdfFilesLoader pdfFilesLoader;
    private MenuItem rateMenuItem;
    private MenuItem gdprMenuItem;
    private View emptyTextView;
    private ActionMode actionMode;
    /**
     * The last list passed to displayFilesFromFolder; loadNativeExpressAd uses its size to end the
     * ad chain.
     */
    private List<File> data;

    /**
     * Both flags go into the argument Bundle rather than fields, so onCreate can read them back
     * when the fragment is recreated.
     */
    public static PdfFileListFragment getInstance(Boolean gdpr, Boolean npa) {
        PdfFileListFragment fragment = new PdfFileListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("npa", npa);
        bundle.putBoolean("gdpr", gdpr);
        fragment.setArguments(bundle);

        return fragment;
    }

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String LIST_BANNER_ID = "ca-app-pub-0000000000000000/1111111111";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws ClassCastException; file selection
        // and deletion are forwarded to it.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            npa = bundle.getBoolean("npa", false);
            gdpr = bundle.getBoolean("gdpr", false);
        }

        // The same loader instance is returned by onCreateLoader, so this must run before
        // reloadPDFFiles starts the loader.
        pdfFilesLoader = new PdfFilesLoader(getActivity());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears fullscreen mode that another screen may have set, so the action bar and status
        // bar show again with the list.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View view = inflater.inflate(R.layout.fragment_pdf_file_list, container, false);
        setHasOptionsMenu(true);

        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(getString(R.string.app_name));
        }
        emptyTextView = view.findViewById(R.id.emptyTextView);
        recyclerView = view.findViewById(R.id.filesListRecyclerView);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the first load once the views from onCreateView exist, since the results are
        // written into recyclerView and emptyTextView.
        reloadPDFFiles();

        // Only on a fresh start, not on recreation after rotation, so the rate dialog is not shown
        // again over itself; SharedPrefUtils decides whether it is due.
        if (savedInstanceState == null && SharedPrefUtils.isRate(getActivity())) {
            openRateDialogFragment();
        }
    }

    public void reloadPDFFiles() {
        // initLoader reuses the loader already registered under FILES_LOADER_ID, and forceLoad
        // then starts a new background scan even if a cached list exists.
        getLoaderManager().initLoader(FILES_LOADER_ID, null, this).forceLoad();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so that items the host activity may have added do not appear twice next to
        // this menu.
        menu.clear();
        inflater.inflate(R.menu.files_list_menu, menu);
        rateMenuItem = menu.findItem(R.id.action_rate);
        gdprMenuItem = menu.findItem(R.id.action_gdpr_compliance);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Relies on onCreateOptionsMenu having run first and found action_rate in the inflated
        // menu.
        rateMenuItem.setVisible(true);
        if (gdprMenuItem != null && getActivity() != null)
            gdprMenuItem.setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_pdf_manager) {
            openPdfManager();
        } else if (id == R.id.action_video) {
            openTutorialVideo();
        } else if (id == R.id.action_tutorial) {
            openTutorial();
        } else if (id == R.id.action_share_app) {
            shareApp();
        } else if (id == R.id.action_rate) {
            rate();
        } else if (id == R.id.action_contact) {
            contact();
        } else if (id == R.id.action_privacy_policy) {
            privacyPolicy();
        } else if (id == R.id.action_gdpr_compliance) {
            Intent intent = new Intent(getContext(), ConsentMainActivity.class);
            intent.putExtra("resetConsent", true);
            startActivity(intent);
        } else if (id == R.id.action_other_apps) {
            OtherAppsDialogFragment dialog = OtherAppsDialogFragment.Companion.getInstance();
            dialog.show(getActivity().getSupportFragmentManager(), OtherAppsDialogFragment.FRAGMENT_TAG);
        }

        // Returns true for every id, even ones not matched above, so the selection is always
        // treated as handled here.
        return true;
    }

    private void openPdfManager() {
        PackageManager manager = activity.getPackageManager();
        // Returns null when that package is not installed, which leads to the dialog offering its
        // store page instead.
        Intent intent = manager.getLaunchIntentForPackage("com.tortavio.pdf_manager");
        if (intent != null) {
            startActivity(intent);
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.pdf_manager_title)
                    .setMessage(getString(R.string.form_creator_message, "PDF Manager"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.tortavio.pdf_manager")));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getActivity(), R.string.no_play_store, Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void privacyPolicy() {
        startActivity(new Intent(getActivity().getBaseContext(), PrivacyPolicyActivity.class));
    }

    private void openTutorial() {
        stopRateDialog();
        startActivity(new Intent(getActivity().getBaseContext(), TutorialActivity.class));
    }

    private void openTutorialVideo() {
        stopRateDialog();
        // The app-scheme intent is tried first; if no app handles it, the catch below opens the
        // same video as a web URL.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:https://www.youtube.com/watch?v=eX3bcvoudz8&list=PL1_iSRQqQie8Z2XK07ovlISt2X0IkaZef"));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=eX3bcvoudz8&list=PL1_iSRQqQie8Z2XK07ovlISt2X0IkaZef"));
        try {
            getActivity().startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            getActivity().startActivity(webIntent);
        }
    }

    private void shareApp() {
        // Guard against a detached fragment, where getActivity() would be null and the getString
        // calls below would fail.
        if (!isAdded()) {
            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.share_app_message) + "https://play.google.com/store/apps/details?id=com.tortavio.pdfcreator" + '\n' + '\n');

        startActivity(sendIntent);
    }

    private void rate() {
        // Stops the rate counter before leaving, so a user who rates from the menu is not asked
        // again later.
        stopRateDialog();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getActivity().getPackageName())));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.no_app_store_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void contact() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", getString(R.string.email), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.email_chooser)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code set on the dialog in openRateDialogFragment, which returns its
        // choice through this callback.
        if (requestCode == REQUEST_CODE_RATE_DIALOG_FRAGMENT) {
            // A missing extra defaults to VALUE_LATER, which takes no action.
            int action = data.getIntExtra(RateDialogFragment.KEY_RATE_ACTION, RateDialogFragment.VALUE_LATER);
            switch (action) {
                case RateDialogFragment.VALUE_NO:
                    stopRateDialog();
                    break;
                case RateDialogFragment.VALUE_LATER:
                    break;
                case RateDialogFragment.VALUE_RATE:
                    // rate() also stops the counter, so after choosing to rate the dialog is not
                    // shown again.
                    rate();
                    break;
            }
        }
    }

    private void stopRateDialog() {
        SharedPrefUtils.stopRateCounter(getActivity());
    }

    private void openRateDialogFragment() {
        DialogFragment dialogFragment = RateDialogFragment.getInstance();
        // Makes this fragment the dialog's target, so the user's choice comes back to
        // onActivityResult with REQUEST_CODE_RATE_DIALOG_FRAGMENT.
        dialogFragment.setTargetFragment(this, REQUEST_CODE_RATE_DIALOG_FRAGMENT);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        dialogFragment.show(fragmentTransaction, RateDialogFragment.FRAGMENT_TAG);
    }

    /**
     * Scans the folder on the calling thread, matching PdfFilesLoader.loadInBackground;
     * finishActionMode uses it to refresh right away without the loader.
     */
    private List<File> getFilesFromFolder(Context context) {
        List<File> fileList = new LinkedList<>();
        // listFiles returns null when the folder is missing or cannot be read, which leaves an
        // empty list.
        File[] fileArray = new File(FileUtils.getPdfFolderPath(context)).listFiles();
        if (fileArray != null) {
            for (File file : fileArray) {
                String filePath = file.getAbsolutePath();
                // Takes the text after the last dot, e.g. "Report.PDF" gives "PDF", lowercased to
                // "pdf" before the compare; with no dot, lastIndexOf gives -1, so the whole path
                // is compared.
                String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
                if (extension.toLowerCase().equals(FileUtils.PDF_FILE_EXTENSION)) {
                    fileList.add(file);
                }
            }
        }
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                try {
                    // Arguments are swapped (rhs first) so the newest file sorts to the top.
                    return Long.compare(rhs.lastModified(), lhs.lastModified());
                } catch (IllegalArgumentException ex) {
                    return 1;
                }
            }
        });
        return fileList;
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, final List<File> data) {
        // Waits 100 ms before touching the views; the list is captured as final so the Runnable
        // sees this delivery's data.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayFilesFromFolder(data);
                setUpAndLoadNativeExpressAds();
            }
        }, 100);

    }

    @NonNull
    private Map<Integer, AdView> getNativeExpressViewMap(List<File> data) {
        Map<Integer, AdView> map = new HashMap<>();
        // one more key for every 7 items, as the ad rows push the last ones further down
        for (int i = 0; i <= data.size() + data.size() / 7; i += MainActivity.ITEMS_PER_AD) {
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(LIST_BANNER_ID);
            map.put(i, adView);
        }
        return map;
    }

    private void setUpAndLoadNativeExpressAds() {
        // Posted to the RecyclerView so loading starts after the new adapter is attached; any
        // exception from the first load is swallowed.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    loadNativeExpressAd(0);
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    private void loadNativeExpressAd(final int index) {
        // The chain stops at the first key not below data.size(), so with 14 files a key of 16 is
        // built but never loaded here.
        if (index >= data.size()) {
            return;
        }
        final AdView adView = nativeExpressAdViewMap.get(index);

        if (adView == null) {
            return;
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Each successful load starts the next banner, ITEMS_PER_AD positions on; a failed
                // load ends the chain, so later banners stay unloaded.
                loadNativeExpressAd(index + MainActivity.ITEMS_PER_AD);
                Log.e(FRAGMENT_TAG, "onAdLoaded: ");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        });

        try {
            AdRequest.Builder builder = new AdRequest.Builder();
            // With npa set, the "npa"="1" extra is attached through AdMobAdapter, which asks for
            // non-personalized ads.
            if (npa) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            adView.loadAd(builder.build());
        } catch (Exception e) {
            Log.e(FRAGMENT_TAG, "loadNativeExpressAd: ", e);
        }
    }

    private void displayFilesFromFolder(List<File> data) {
        // Skipped when detached, since the adapter needs a live activity.
        if (!isAdded()) {
            return;
        }
        // data and the ad map are stored before the adapter is built, because loadNativeExpressAd
        // reads both once ads start.
        this.data = data;
        nativeExpressAdViewMap = getNativeExpressViewMap(data);
        // A new adapter and ad map are built on every refresh instead of updating the old ones, so
        // earlier AdViews are no longer used by the list.
        adapter = new PdfFilesRecyclerViewAdapter(getActivity(), data, nativeExpressAdViewMap, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // INVISIBLE rather than GONE keeps the empty text's layout space whether or not it shows.
        emptyTextView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
        // The loader's list is no longer valid after a reset, so the adapter is detached rather
        // than left showing it.
        recyclerView.setAdapter(null);
    }


    @Override
    public void onFileClicked(File file, View anchorView) {
        // The file is stored on the host activity before the context menu is opened on the clicked
        // row's view.
        activity.setSelectedFile(file);
        getActivity().openContextMenu(anchorView);
    }

    @Override
    public void onFilesSelected(List<File> selectedFiles) {
        // The first selection starts the mode, and onCreateActionMode titles it "1"; later calls
        // either show the new count or, when the list is empty, finish the mode.
        if (actionMode == null) {
            initActionMode();
        } else {
            if (selectedFiles.size() == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(selectedFiles.size()));
            }
        }
    }

    private void initActionMode() {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle("1");
        mode.getMenuInflater().inflate(R.menu.file_list_action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu inflated in onCreateActionMode needs no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_delete_all) {
            // The activity receives the adapter's current selection; the mode stays open until
            // finishActionMode is called.
            activity.deleteFiles(adapter.getSelectedFiles());
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the row selection and drops the reference, so the next selection in
        // onFilesSelected starts a new mode.
        adapter.clearSelectedFiles();
        actionMode = null;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        // Reloads on the main thread straight from the folder rather than through the loader, so
        // the list shows the result of the delete at once.
        displayFilesFromFolder(getFilesFromFolder(getContext()));
        setUpAndLoadNativeExpressAds();
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        // Ignores id and args and always returns the single loader made in onCreate.
        return this.pdfFilesLoader;
    }
}

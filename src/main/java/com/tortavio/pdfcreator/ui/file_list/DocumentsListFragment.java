/*
 * Shows the saved documents as a list with banner ads mixed in, and hosts the app's overflow menu,
 * the rate prompt and a multi-select delete mode. The loader reads the documents in the
 * background, and onLoadFinished passes them to displayFilesFromFolder after a short delay. That
 * method sorts them, builds the AdView map, creates the adapter and then starts a chain of ad
 * loads. Adapter callbacks drive the action mode, whose delete item hands the selected documents
 * to the host activity. The data list and the AdView map are replaced on each load and are shared
 * by the display and ad-loading code.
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ConsentMainActivity;
import com.tortavio.pdfcreator.ui.document_editor.model.DocumentData;
import com.tortavio.pdfcreator.ui.tutorial.TutorialActivity;
import com.tortavio.pdfcreator.utils.FileUtils;
import com.tortavio.pdfcreator.utils.ParseUtils;
import com.tortavio.pdfcreator.utils.SharedPrefUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the loader callback for the document list, the adapter's click and selection listener,
 * and the callback for the selection action mode.
 */
public class DocumentsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<DocumentData>>,
    DocumentsRecyclerViewAdapter.DocumentRecyclerViewListener, ActionMode.Callback {

  public static final String FRAGMENT_TAG = DocumentsListFragment.class.getSimpleName();

  private static final String TAG = FRAGMENT_TAG;

  /**
   * Ad unit id that getAdViewsMap sets on every banner it creates.
   */
  private static final String LIST_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
  /**
   * Request code given to the rate dialog through setTargetFragment, so onActivityResult can
   * recognise its answer.
   */
  private static final int REQUEST_CODE_RATE_DIALOG_FRAGMENT = 20;
  /**
   * Loader id used for both the first load in onActivityCreated and the reload in onResume, so
   * both reach the same loader.
   */
  private static final int DOCUMENT_FILES_LOADER_ID = 88;
  /**
   * Sorted documents from the most recent load; loadNativeExpressAd uses its size to know when to
   * stop chaining ad loads.
   */
  private List<DocumentData> data;
  /**
   * AdViews keyed by list position, rebuilt on every display and shared with the adapter.
   */
  private Map<Integer, AdView> nativeExpressAdViewMap;

  private MainActivity activity;
  private RecyclerView recyclerView;
  private DocumentsRecyclerViewAdapter adapter;
  private View emptyTextView;
  private MenuItem rateMenuItem;
  private MenuItem gdprMenuItem;
  private ActionMode actionMode;
  /**
   * Created in onCreate and handed out unchanged by onCreateLoader, so the LoaderManager always
   * works with this instance.
   */
  private DocumentsLoader documentsLoader;

  /**
   * Read from the "npa" argument; when true, each ad request asks for non-personalized ads.
   */
  public Boolean npa = false;

  public Boolean gdpr = false;

  /**
   * Packs both flags into the arguments Bundle so that onCreate can read them back, including when
   * the fragment is recreated.
   */
  public static DocumentsListFragment getInstance(Boolean gdpr, Boolean npa) {
    DocumentsListFragment fragment = new DocumentsListFragment();
    Bundle args = new Bundle();
    args.putBoolean("npa", npa);
    args.putBoolean("gdpr", gdpr);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host must be a MainActivity, or this cast throws ClassCastException; later code calls
    // isFirstTime, onDocumentSelected and deleteDocumentFiles on it.
    this.activity = (MainActivity) activity;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      npa = args.getBoolean("npa", false);
      gdpr = args.getBoolean("gdpr", false);
    }
    documentsLoader = new DocumentsLoader(getActivity());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Leaves any fullscreen mode set by another screen so that the action bar shown below is
    // visible.
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    View result = inflater.inflate(R.layout.fragment_document_list, container, false);
    // Without this the menu callbacks below are never called.
    setHasOptionsMenu(true);
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setTitle(getString(R.string.app_name));
    }
    emptyTextView = result.findViewById(R.id.emptyTextView);
    recyclerView = result.findViewById(R.id.filesListRecyclerView);

    return result;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initLoader reuses the loader already registered under this id, and forceLoad starts a new
    // background read even when a cached result exists.
    getLoaderManager().initLoader(DOCUMENT_FILES_LOADER_ID, null, this).forceLoad();
    // A null state means a fresh start rather than a rotation, so the rate prompt is not shown
    // again after a configuration change.
    if (savedInstanceState == null && SharedPrefUtils.isRate(getActivity())) {
      openRateDialogFragment();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      // A null adapter means the first load has not been displayed yet, so a reload is only forced
      // when a finished list came back empty.
      if (adapter != null && adapter.isEmpty()) {
        Log.e(TAG, "onResume() called");
        getLoaderManager().initLoader(DOCUMENT_FILES_LOADER_ID, null, this).forceLoad();
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().log(e.getMessage());
    }
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
    // Clears any items already in the menu before inflating, so this fragment's items are not
    // added twice.
    menu.clear();
    inflater.inflate(R.menu.files_list_menu, menu);
    rateMenuItem = menu.findItem(R.id.action_rate);
    gdprMenuItem = menu.findItem(R.id.action_gdpr_compliance);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Both items are shown whenever they were found in the inflated menu.
    if (rateMenuItem != null)
      rateMenuItem.setVisible(true);
    if (gdprMenuItem != null && getActivity() != null) {
      gdprMenuItem.setVisible(true);
    }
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
    // Reports every item as handled, including ids that match no branch.
    return true;
  }

  private void openPdfManager() {
    PackageManager manager = activity.getPackageManager();
    // Returns null when the other app is not installed, which leads to the dialog that offers the
    // store page instead.
    Intent intent = manager.getLaunchIntentForPackage("com.tortavio.pdf_manager");
    if (intent != null) {
      startActivity(intent);
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.pdf_manager_title).setMessage(getString(R.string.form_creator_message, "PDF Manager"))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              try {
                // Fails with ActivityNotFoundException when no store app handles market links;
                // that case shows a toast.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tortavio.pdf_manager")));
              } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.no_play_store, Toast.LENGTH_LONG).show();
              }
            }
          }).setNegativeButton(android.R.string.cancel, null).show();
    }
  }

  private void openTutorialVideo() {
    // Opening the video also stops the rate counter, so the rate prompt is not shown again.
    stopRateDialog();
    // The app link is tried first, and the web link is used when no installed app can handle it.
    Intent appUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:https://www.youtube" + ".com/watch?v=eX3bcvoudz8&list=PL1_iSRQqQie8Z2XK07ovlISt2X0IkaZef"));
    Intent webUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube" + ".com/watch?v=eX3bcvoudz8&list=PL1_iSRQqQie8Z2XK07ovlISt2X0IkaZef"));
    try {
      getActivity().startActivity(appUrl);
    } catch (ActivityNotFoundException e) {
      getActivity().startActivity(webUrl);
    }
  }

  private void openTutorial() {
    stopRateDialog();
    startActivity(new Intent(getActivity().getBaseContext(), TutorialActivity.class));
  }

  private void shareApp() {
    // Returns early when detached, because getActivity would be null.
    if (!isAdded()) {
      return;
    }
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    String subject = getActivity().getString(R.string.app_name);
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    // The message is followed directly by the store link and then two blank lines.
    sharingIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.share_app_message) + "https://play.google.com/store/apps/details?id=com.tortavio.pdfcreator" + "\n\n");
    startActivity(sharingIntent);
  }

  private void rate() {
    if (!isAdded()) {
      return;
    }
    stopRateDialog();
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
    } catch (ActivityNotFoundException anfe) {
      Toast.makeText(getActivity(), R.string.no_app_store_app, Toast.LENGTH_SHORT).show();
    }
  }

  private void contact() {
    // Sends through a chooser of mail apps, with the address and subject taken from string
    // resources.
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
        "mailto", getString(R.string.email), null));
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title));
    startActivity(Intent.createChooser(emailIntent, getString(R.string.email_chooser)));
  }

  private void privacyPolicy() {
    startActivity(new Intent(getActivity().getBaseContext(), PrivacyPolicyActivity.class));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only the rate dialog reports back here. It sends its choice through the KEY_RATE_ACTION extra.
    switch (requestCode) {
      case REQUEST_CODE_RATE_DIALOG_FRAGMENT:
        // A missing extra counts as VALUE_LATER, which matches neither case below, so nothing
        // changes and the prompt can appear again.
        int rateAction = data.getIntExtra(RateDialogFragment.KEY_RATE_ACTION, RateDialogFragment.VALUE_LATER);
        switch (rateAction) {
          case RateDialogFragment.VALUE_NO:
            stopRateDialog();
            break;
          case RateDialogFragment.VALUE_RATE:
            rate();
            break;
        }
        break;
    }
  }

  private void stopRateDialog() {
    // Stops the counter kept in SharedPrefUtils that isRate checks in onActivityCreated.
    SharedPrefUtils.stopRateCounter(getActivity());
  }

  private void openRateDialogFragment() {
    if (!isAdded()) {
      return;
    }
    try {
      DialogFragment fragment = RateDialogFragment.getInstance();
      // The target fragment and request code send the dialog's answer back to onActivityResult.
      fragment.setTargetFragment(this, REQUEST_CODE_RATE_DIALOG_FRAGMENT);
      // show throws IllegalStateException when the fragment state has already been saved; that
      // exception is ignored and no dialog appears.
      fragment.show(getFragmentManager().beginTransaction(), RateDialogFragment.FRAGMENT_TAG);
    } catch (IllegalStateException ignored) {
    }
  }

  @Override
  public Loader<List<DocumentData>> onCreateLoader(int i, Bundle bundle) {
    // Always returns the same loader, whatever id or arguments are passed.
    return documentsLoader;
  }

  @Override
  public void onLoadFinished(Loader<List<DocumentData>> loader, final List<DocumentData> data) {
    // Captured in a final local so the background threads below can use it.
    final Context context = this.activity;
    // On first launch, each document that is not yet completed gets its own thread. That thread
    // reads the file again, sets completed to true and writes it back.
    if (activity.isFirstTime()) {
      for (DocumentData document : data) {
        if (!document.completed) {
          final String fileName = document.fileName;
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                DocumentData documentData = ParseUtils.documentDataFromJson(new JSONObject(FileUtils.readInternalFileContent(context, fileName)));
                documentData.completed = true;
                FileUtils.writeDocumentFile(context, fileName, ParseUtils.jsonFromDocumentData(documentData).toString());
              } catch (Exception e) {
                Log.e(TAG, "run: ", e);
              }
            }
          }).start();
        }
      }
    }

    // Displays the list 100 ms later on the current thread's looper, then starts loading ads for
    // the new map.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        displayFilesFromFolder(data);
        setUpAndLoadNativeExpressAds();
      }
    }, 100);
  }

  private void setUpAndLoadNativeExpressAds() {
    // Posting to the RecyclerView runs the first ad load after the views just attached have been
    // handled, and any exception ends the chain without loading ads.
    recyclerView.post(new Runnable() {
      @Override
      public void run() {
        try {
          loadNativeExpressAd(0);
        } catch (Exception ignored) {
        }
      }
    });
  }

  private void loadNativeExpressAd(final int index) {
    // Stops once the key passes the list size; with 16 documents the chain goes 0, then 8, then
    // 16, and ends there.
    if (index >= data.size()) {
      return;
    }

    AdView adView = nativeExpressAdViewMap.get(index);
    // A key that is not in the map also ends the chain.
    if (adView == null) {
      return;
    }

    // The next ad is requested only from onAdLoaded, so one failed load stops every ad after it.
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        // ads are placed every 8 items; load the next one once this one is ready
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
      // Adds the "npa"="1" network extra for the AdMob adapter.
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

  private void displayFilesFromFolder(List<DocumentData> data) {
    // A detached fragment has no context for the adapter, so the result is dropped.
    if (!isAdded()) {
      return;
    }

    // Sorts in place, newest first: dates 5 and 9 come out as 9 then 5, and equal dates keep their
    // order.
    Collections.sort(data, new Comparator<DocumentData>() {
      @Override
      public int compare(DocumentData o1, DocumentData o2) {
        if (o2.date < o1.date) {
          return -1;
        } else if (o2.date > o1.date) {
          return 1;
        }
        return 0;
      }
    });

    this.data = data;
    // Creates new AdViews on every load, which replaces the previous map.
    nativeExpressAdViewMap = getAdViewsMap(data);
    // Builds a new adapter on each load instead of updating the old one.
    adapter = new DocumentsRecyclerViewAdapter(getActivity(), data, nativeExpressAdViewMap, this);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    // INVISIBLE hides the empty message but keeps its space in the layout.
    emptyTextView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
  }

  private Map<Integer, AdView> getAdViewsMap(List<DocumentData> data) {
    Map<Integer, AdView> map = new HashMap<>();
    // Keys are 0, 8, 16 and so on, up to data.size() plus one for every 7 documents, as far as the
    // ad rows reach. An empty list still gets one AdView at key 0, and 16 documents get keys 0, 8
    // and 16.
    for (int index = 0; index <= data.size() + data.size() / 7; index += MainActivity.ITEMS_PER_AD) {
      AdView adView = new AdView(activity);
      adView.setAdSize(AdSize.BANNER);
      adView.setAdUnitId(LIST_BANNER_ID);
      map.put(index, adView);
    }
    return map;
  }

  @Override
  public void onLoaderReset(Loader<List<DocumentData>> loader) {
    // Drops the adapter so the list no longer holds the loader's data after a reset.
    recyclerView.setAdapter(null);
  }

  private void initActionMode() {
    // startSupportActionMode calls onCreateActionMode below, and the returned mode is kept so
    // later selection changes can update or finish it.
    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // The mode starts on the first selection, so its title starts at one.
    mode.setTitle("1");
    mode.getMenuInflater().inflate(R.menu.file_list_action_mode, menu);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returning false means the menu needs no update after it is created.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    if (item.getItemId() == R.id.action_delete_all) {
      // Deletion is left to the activity; returning false does not close the mode, and
      // finishActionMode can close it.
      activity.deleteDocumentFiles(adapter.getSelectedDocuments());
    }
    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Ending the mode, whether by the user or by finish(), clears the adapter's selection and the
    // stored reference.
    adapter.clearSelectedFiles();
    actionMode = null;
  }

  @Override
  public void onDocumentClicked(DocumentData document, View itemView) {
    activity.onDocumentSelected(document);
  }

  @Override
  public void onDocumentsSelected(List<DocumentData> documents) {
    // The first selection starts the mode, an empty selection closes it, and any other count
    // becomes the title.
    if (actionMode == null) {
      initActionMode();
    } else if (documents.size() == 0) {
      actionMode.finish();
    } else {
      actionMode.setTitle(String.valueOf(documents.size()));
    }
  }

  /**
   * Ends the selection mode if one is open, and does nothing when the fragment is detached.
   */
  public void finishActionMode(Context context) {
    if (!isAdded()) {
      return;
    }
    if (actionMode != null) {
      actionMode.finish();
    }
  }
}
